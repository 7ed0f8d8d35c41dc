package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;
import com.velsavia.image.InvalidColourMappingException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.vecmath.Point3d;

/**
 * A panel for painting all three views from an MPR in one view.
 */
final class ThreePlanePanel extends JPanel
{
    /**
     * Float copies of the angle constants keep the yaw and pitch arithmetic in float without casts
     * at every use.
     */
    private static final float PI = (float)Math.PI;
    private static final float HALF_PI = 0.5f * PI;
    private static final float QUARTER_PI = 0.5f * HALF_PI;


    /**
     * Create a panel with default sizes.
     *
     * @param mainFrame        the JIM frame that created this ThreePlanePanel.
     * @param mprFrame         the MPR frame that created this ThreePlanePanel.
     */
    ThreePlanePanel(final ImageDisplayFrame mainFrame,
                    final MPRFrame mprFrame)
    {
        // Delegates with the default sizes, which become the preferred size until the panel is
        // laid out.
        this(mainFrame,
             mprFrame,
             MPRPanel.getDefaultWidth(),
             MPRPanel.getDefaultHeight());
    } // constructor


    /**
     * Create a panel with specific sizes.
     *
     * @param mainFrame        the JIM frame that created this ThreePlanePanel.
     * @param mprFrame         the MPR frame that created this ThreePlanePanel.
     * @param panelWidth       the desired panel width in pixels.
     * @param panelHeight      the desired panel height in pixels.
     */
    ThreePlanePanel(final ImageDisplayFrame mainFrame,
                    final MPRFrame mprFrame,
                    final int panelWidth,
                    final int panelHeight)
    {
        this.mainFrame = mainFrame;
        this.mprFrame = mprFrame;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;

        this.setBackground(MPRPanel.BACKGROUND_COLOUR);
        this.setOpaque(true);

        // add mouse listeners
        this.addMouseListener(new MouseRotateMouseListener());
        this.addMouseMotionListener(new MouseRotateDragListener());
        this.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    } // constructor


    /**
     * Show a status message.
     *
     * @param message the message to be shown.
     */
    public void showStatus(String message)
    {
        this.mprFrame.showStatus(message);
    } // showStatus()


    /**
     * Clear the status window.
     */
    public void clearStatus()
    {
        this.mprFrame.showStatus();
    } // clearStatus()


    /**
     * Get the preferred (and initial) size of this panel when it is constructed.
     * <p>
     * Note that, once this panel is constructed, the actual size of it
     * may be changed.
     *
     * @return the preferred size.
     */
    public Dimension getPreferredSize()
    {
        return new Dimension(this.panelWidth, this.panelHeight);
    } // getPreferredSize()


    /**
     * Redraw the contents of the ThreePlanePanel.
     *
     * @param g   the Graphics object to use.
     */
    public void paintComponent(Graphics g)
    {
        // paint the background
        super.paintComponent(g);

        // paint everything else
        Dimension panelSize = this.getSize();
        // Uses the current size rather than the panelWidth and panelHeight fields, which only give
        // the preferred size and can differ once the panel has been resized.
        int panelWidth = (int)panelSize.getWidth();
        int panelHeight = (int)panelSize.getHeight();
        Graphics2D g2d = (Graphics2D)g;
        try
        {
            // Nothing is drawn until setSlices has supplied all three slices, and nothing after
            // clearSlices. The volume is set together with the slices.
            if (this.firstSlice == null || this.thirdSlice == null || this.secondSlice == null)
                return;

            // show a black background
            g2d.setColor(Color.BLACK);
            g2d.fillRect(0, 0, panelWidth, panelHeight);

            Point2D p1 = new Point2D.Float();
            Point2D p2 = new Point2D.Float();
            Point2D p3 = new Point2D.Float();
            Point2D p4 = new Point2D.Float();

            // draw the first slice
            // project the image axes to a view at the right yaw and pitch
            float scale = this.getFitScale();
            // Each vector is one voxel step along an image axis in physical units, so non-cubic
            // voxels project with the right aspect ratio.
            Point3d[] vectors = new Point3d[]
            {
                new Point3d(this.volume.getPixelXSize(), 0.0, 0.0), // x-axis
                new Point3d(0.0, this.volume.getPixelYSize(), 0.0), // y-axis
                new Point3d(0.0, 0.0, this.volume.getPixelZSize())  // z-axis
            };
            // Each projected vector is the on-screen displacement for one voxel step along that
            // axis, scaled so the whole volume fits the panel.
            Point2D[] projectedVectors = Cuboid.projectToView(this.yaw, this.pitch, vectors);
            for (Point2D vector : projectedVectors)
                vector.setLocation(vector.getX() * scale, vector.getY() * scale);
            float ay1 = (float)projectedVectors[0].getX();
            float by1 = (float)projectedVectors[0].getY();
            float ax1 = (float)projectedVectors[1].getX();
            float bx1 = (float)projectedVectors[1].getY();
            // The offset centres the projected nCols x nRows rectangle in the panel. For example,
            // with panelWidth 400, ay1 = 2, ax1 = 0 and 100 columns, Kx = 0.5 * (400 - 200) = 100,
            // so columns 0..100 land on x 100..300.
            float Kx = 0.5f * (panelWidth - ay1 * this.volume.getNCols() - ax1 * this.volume.getNRows());
            float Ky = 0.5f * (panelHeight - by1 * this.volume.getNCols() - bx1 * this.volume.getNRows());
            // Columns map along (ay1, by1) and rows along (ax1, bx1). Both transform matrix
            // columns come from the projected axes.
            AffineTransform transform = new AffineTransform(ay1, by1, ax1, bx1, Kx, Ky);

            p1.setLocation(0.0, 0.0);
            p2.setLocation(this.volume.getNCols(), 0.0);
            p3.setLocation(this.volume.getNCols(), this.volume.getNRows());
            p4.setLocation(0.0, this.volume.getNRows());
            transform.transform(p1, p1);
            transform.transform(p2, p2);
            transform.transform(p3, p3);
            transform.transform(p4, p4);
            // The rounded outline of the first slice is used both as its clip and as its border.
            Polygon s1Polygon = new Polygon(); // used later
            s1Polygon.addPoint((int)Math.round(p1.getX()),
                               (int)Math.round(p1.getY()));
            s1Polygon.addPoint((int)Math.round(p2.getX()),
                               (int)Math.round(p2.getY()));
            s1Polygon.addPoint((int)Math.round(p3.getX()),
                               (int)Math.round(p3.getY()));
            s1Polygon.addPoint((int)Math.round(p4.getX()),
                               (int)Math.round(p4.getY()));
            // draw the first slice at the correct location
            if (transform.getDeterminant() != 0.0f)
            {
                // This is reached only with an invertible transform. A zero determinant means the
                // plane is seen edge-on and has no area, so only its border is drawn.
                g2d.setClip(new Area(s1Polygon));
                g2d.drawImage(this.firstSlice.getImage(false,
                                                       this.mainFrame.complexMode),
                              transform, null);
            }
            // draw the labelled borders
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(MPRPanel.BORDER_COLOUR);
            g2d.draw(s1Polygon);

            // The slider runs along the middle row, from column 0 to the last column.
            float p1_sliderX1 = 0.0f;
            float p1_sliderY = (float)this.volume.getNRows() / (float)2.0;
            float p1_sliderX2 = (float)this.volume.getNCols();
            p1.setLocation(p1_sliderX1, p1_sliderY);
            p2.setLocation(p1_sliderX2, p1_sliderY);
            transform.transform(p1, p1);
            transform.transform(p2, p2);
            Line2D.Float sliderSegment1 = new Line2D.Float(p1, p2);
            g2d.setColor(MPRPanel.SLIDER_COLOUR);
            g2d.draw(sliderSegment1);

            // This segment along the middle column is only computed here. It is drawn at the end,
            // once the third slice's band is known and can be excluded by the clip.
            float p1_sliderX = (float)this.volume.getNCols() / (float)2.0;
            float p1_sliderY1 = 0.0f;
            float p1_sliderY2 = (float)this.volume.getNRows();
            p1.setLocation(p1_sliderX, p1_sliderY1);
            p2.setLocation(p1_sliderX, p1_sliderY2);
            transform.transform(p1, p1);
            transform.transform(p2, p2);
            Line2D phaseSegment1 = new Line2D.Float(p1, p2);

            // This band is the half of the first slice between the middle row and the last row.
            // When yaw is negative it is the half between the middle row and row 0.
            Point2D[] p = new Point2D[4];
            p[0] = new Point2D.Float(0.0f,
                                     (float)this.volume.getNRows() / (float)2.0);
            p[1] = new Point2D.Float((float)this.volume.getNCols(),
                                     (float)this.volume.getNRows() / (float)2.0);
            float z1Offset2 = (float)this.volume.getNRows() / (float)2.0;
            if (this.yaw < 0.0f) z1Offset2 *= -1.0f;
            p[2] = new Point2D.Float((float)p[1].getX(), (float)p[1].getY() + z1Offset2);
            p[3] = new Point2D.Float((float)p[0].getX(), (float)p[0].getY() + z1Offset2);
            Polygon b1Polygon = new Polygon();
            for (Point2D aP : p)
            {
                transform.transform(aP, aP);
                b1Polygon.addPoint((int)Math.round(aP.getX()), (int)Math.round(aP.getY()));
            }
            // XOR with the whole panel leaves the panel area outside that half-slice, plus any
            // part of the half-slice lying outside the panel.
            Area view_minus_z1Polygon = new Area(new Rectangle(0, 0, panelWidth, panelHeight));
            view_minus_z1Polygon.exclusiveOr(new Area(b1Polygon));

            // This band is the half of the first slice between the middle column and the last
            // column. When yaw is outside (-HALF_PI, HALF_PI] it is the half between the middle
            // column and column 0.
            p[0] = new Point2D.Float((float)this.volume.getNCols() / (float)2.0, 0.0f);
            p[1] = new Point2D.Float((float)this.volume.getNCols() / (float)2.0, (float)this.volume.getNRows());
            float z2Offset2 = (float)this.volume.getNCols() / (float)2.0;
            if (this.yaw > +HALF_PI || this.yaw <= -HALF_PI) z2Offset2 *= -1.0f;
            p[2] = new Point2D.Float((float)p[1].getX() + z2Offset2, (float)p[1].getY());
            p[3] = new Point2D.Float((float)p[0].getX() + z2Offset2, (float)p[0].getY());
            Polygon b1VerticalPoly = new Polygon();
            for (Point2D aP : p)
            {
                transform.transform(aP, aP);
                b1VerticalPoly.addPoint((int)Math.round(aP.getX()), (int)Math.round(aP.getY()));
            }
            // add the slice polygon
            Polygon slice1Polygon = new Polygon();
            slice1Polygon.addPoint((int)Math.round(projectedVectors[0].getX()), (int)Math.round(projectedVectors[0].getY()));
            view_minus_z1Polygon.add(new Area(slice1Polygon));


            // draw the third slice
            ay1 = (float)projectedVectors[0].getX();
            by1 = (float)projectedVectors[0].getY();
            // The z axis is negated, so the slice index runs against the projected z direction.
            // The second slice uses -z the same way, so the two planes meet consistently.
            ax1 = -(float)projectedVectors[2].getX();
            bx1 = -(float)projectedVectors[2].getY();
            Kx = 0.5f * (panelWidth - ay1 * this.volume.getNCols() - ax1 * this.volume.getNSlices());
            Ky = 0.5f * (panelHeight - by1 * this.volume.getNCols() - bx1 * this.volume.getNSlices());
            transform.setTransform(ay1, by1, ax1, bx1, Kx, Ky);

            p1.setLocation(0.0, 0.0);
            p2.setLocation(this.volume.getNCols(), 0.0);
            p3.setLocation(this.volume.getNCols(), this.volume.getNSlices());
            p4.setLocation(0.0, this.volume.getNSlices());
            transform.transform(p1, p1);
            transform.transform(p2, p2);
            transform.transform(p3, p3);
            transform.transform(p4, p4);
            Polygon s3Polygon = new Polygon();
            s3Polygon.addPoint((int)Math.round(p1.getX()),
                               (int)Math.round(p1.getY()));
            s3Polygon.addPoint((int)Math.round(p2.getX()),
                               (int)Math.round(p2.getY()));
            s3Polygon.addPoint((int)Math.round(p3.getX()),
                               (int)Math.round(p3.getY()));
            s3Polygon.addPoint((int)Math.round(p4.getX()),
                               (int)Math.round(p4.getY()));
            // The third slice is skipped when pitch sits at a clamp limit or yaw is exactly 0 or
            // PI, compared exactly as floats. Otherwise it is clipped to exclude the first slice's
            // half-band, so that half appears in front of it.
            if (this.pitch < +HALF_PI && this.pitch > -HALF_PI && this.yaw != 0.0f && this.yaw != PI)
            {
                Area detectedArea = new Area(view_minus_z1Polygon);
                detectedArea.intersect(new Area(s3Polygon));
                g2d.setClip(detectedArea);
                g2d.drawImage(this.thirdSlice.getImage(false,
                                                       this.mainFrame.complexMode),
                              transform, null);
            }
            g2d.setColor(MPRPanel.BORDER_COLOUR);
            g2d.draw(s3Polygon);
            // z2Offset2 is reused so this band extends to the same side as the first slice's
            // vertical band.
            p[0] = new Point2D.Float((float)this.volume.getNCols() / (float)2.0, 0.0f);
            p[1] = new Point2D.Float((float)this.volume.getNCols() / (float)2.0, (float)this.volume.getNSlices());
            p[2] = new Point2D.Float((float)p[1].getX() + z2Offset2, (float)p[1].getY());
            p[3] = new Point2D.Float((float)p[0].getX() + z2Offset2, (float)p[0].getY());
            // This starts as the union of both vertical half-bands. It becomes the panel minus
            // that union once XORed with the panel below.
            Area view_minus_z2Polygon = new Area(b1VerticalPoly);
            Polygon b2VerticalPoly = new Polygon();
            for (Point2D aP : p)
            {
                transform.transform(aP, aP);
                b2VerticalPoly.addPoint((int)Math.round(aP.getX()), (int)Math.round(aP.getY()));
            }
            view_minus_z2Polygon.add(new Area(b2VerticalPoly));

            // draw the second slice
            ay1 = (float)-projectedVectors[2].getX();
            by1 = (float)-projectedVectors[2].getY();
            ax1 = (float)projectedVectors[1].getX();
            bx1 = (float)projectedVectors[1].getY();
            // This centres the nSlices x nRows rectangle in the panel, as for the first slice.
            Kx = 0.5f * (panelWidth - ay1 * this.volume.getNSlices() - ax1 * this.volume.getNRows());
            Ky = 0.5f * (panelHeight - by1 * this.volume.getNSlices() - bx1 * this.volume.getNRows());
            transform.setTransform(ay1, by1, ax1, bx1, Kx, Ky);

            p1.setLocation(0.0, 0.0);
            p2.setLocation(this.volume.getNSlices(), 0.0);
            p3.setLocation(this.volume.getNSlices(), this.volume.getNRows());
            p4.setLocation(0.0, this.volume.getNRows());
            transform.transform(p1, p1);
            transform.transform(p2, p2);
            transform.transform(p3, p3);
            transform.transform(p4, p4);
            Polygon s2Polygon = new Polygon();
            s2Polygon.addPoint((int)Math.round(p1.getX()),
                               (int)Math.round(p1.getY()));
            s2Polygon.addPoint((int)Math.round(p2.getX()),
                               (int)Math.round(p2.getY()));
            s2Polygon.addPoint((int)Math.round(p3.getX()),
                               (int)Math.round(p3.getY()));
            s2Polygon.addPoint((int)Math.round(p4.getX()),
                               (int)Math.round(p4.getY()));
            view_minus_z2Polygon.exclusiveOr(new Area(new Rectangle(0, 0, panelWidth, panelHeight)));
            // The second slice is skipped when pitch is at a clamp limit or yaw is exactly
            // +HALF_PI or -HALF_PI. It is clipped to stay out of both vertical half-bands.
            if (this.pitch < +HALF_PI && this.pitch > -HALF_PI && this.yaw != +HALF_PI && this.yaw != -HALF_PI)
            {
                Area detectedArea = new Area(view_minus_z2Polygon);
                detectedArea.intersect(new Area(s2Polygon));
                g2d.setClip(detectedArea);
                g2d.drawImage(this.secondSlice.getImage(false,
                                                        this.mainFrame.complexMode),
                              transform, null);
            }
            g2d.setColor(MPRPanel.BORDER_COLOUR);
            g2d.draw(s2Polygon);
            // The slider runs along the middle row of the second slice, from slice 0 to the last
            // slice.
            float p3_sliderX1 = 0.0f;
            float p3_sliderY = (float)this.volume.getNRows() / (float)2.0;
            float p3_sliderX2 = (float)this.volume.getNSlices();
            p1.setLocation(p3_sliderX1, p3_sliderY);
            p2.setLocation(p3_sliderX2, p3_sliderY);
            transform.transform(p1, p1);
            transform.transform(p2, p2);
            Line2D sliderSegment3 = new Line2D.Float(p1, p2);
            g2d.setColor(MPRPanel.SLIDER_COLOUR);
            g2d.draw(sliderSegment3);

            // clip the phase segment of the first slice to outside the band of the third slice
            Area view_minus_s2Polygon = new Area(b2VerticalPoly);
            // phaseSegment1 was computed with the first slice's transform. Drawing it last under
            // this clip hides the part crossing the third slice's band.
            view_minus_s2Polygon.exclusiveOr(new Area(new Rectangle(0, 0, panelWidth, panelHeight)));
            g2d.setClip(view_minus_s2Polygon);
            g2d.setColor(MPRPanel.SLIDER_COLOUR);
            g2d.draw(phaseSegment1);

            // clear the clip region
            g2d.setClip(null);

        }
        catch (InvalidColourMappingException e)
        {
            // With assertions disabled the exception is ignored, and painting stops at the slice
            // that failed.
            assert false : e.getMessage();
        }

    } // paintComponent()


    /**
     * Set up the sub-panels with the images they represent.
     *
     * @param volume    the volume to display.
     * @param vSlices   array of ViewableSlice objects to be displayed.
     */
    synchronized void setSlices(Cuboid volume,
                                ViewableSlice[] vSlices)
    {
        // vSlices must hold at least three entries. Index 1 is the second slice and index 2 the
        // third.
        this.volume = volume;
        this.firstSlice = vSlices[0];
        this.thirdSlice = vSlices[2];
        this.secondSlice = vSlices[1];
    } // setSlices()


    /**
     * Set the yaw for this view.
     * <p>
     * Also causes a repaint().
     * Will transform the yaw value into the range (-PI, PI].
     *
     * @param yaw    the view yaw in radians.
     */
    private void setYaw(float yaw)
    {
        // Wraps into (-PI, PI]. For example, 3.5 becomes 3.5 - 2*PI, about -2.78, and -PI becomes
        // +PI.
        while (yaw > PI)
            yaw -= 2.0f * PI;
        while (yaw <= -PI)
            yaw += 2.0f * PI;
        this.yaw = yaw;
        this.repaint();
    } // setYaw()


    /**
     * Set the pitch for this view.
     * <p>
     * Also causes a repaint().
     * Will transform the pitch value into a value -+HALF_PI inclusive.
     *
     * @param pitch    the view pitch in radians.
     */
    final void setPitch(float pitch)
    {
        // Pitch is clamped, not wrapped, so a drag past vertical stops at ±HALF_PI and the view
        // never flips over.
        if (pitch > HALF_PI) pitch = HALF_PI;
        if (pitch < -HALF_PI) pitch = -HALF_PI;
        this.pitch = pitch;
        this.repaint();
    } // setPitch()


    /**
     * Remove the slices from the panel - reverts to clear background.
     */
    synchronized void clearSlices()
    {
        this.firstSlice = null;
        this.thirdSlice = null;
        this.secondSlice = null;
    } // clearSlices()


    /**
     * Get the initial scale factor for the current panel size.
     *
     * @return the scale factor so that entire volume is displayed in panel.
     */
    float getFitScale()
    {
        // The scale uses the volume's diagonal length, so the volume fits at any yaw and pitch.
        // For example, 256 x 256 x 100 at 1 mm gives L ≈ 375.6, and a 400 x 300 panel gives 300 /
        // 375.6 ≈ 0.80 pixels per mm. A panel with zero size gives a scale of 0.
        int panelWidth = this.getWidth();
        int panelHeight = this.getHeight();
        // compute the scaling factor to fit slice into panel
        float imageXL = this.volume.getNCols() * this.volume.getPixelXSize();
        float imageYL = this.volume.getNRows() * this.volume.getPixelYSize();
        float imageZL = this.volume.getNSlices() * this.volume.getPixelZSize();
        float L = (float)Math.sqrt(imageXL * imageXL + imageYL * imageYL + imageZL * imageZL);
        float scale;
        if (panelWidth < panelHeight)
            scale = (float)(panelWidth) / L;
        else
            scale = (float)(panelHeight) / L;
        return scale;
    } // getFitScale()


    /**
     * Get the yaw value for the View in the threePlanePanel.
     *
     * @return the yaw value in radians.
     */
    float getYaw()
    {
        return this.yaw;
    } // getYaw()


    /**
     * Get the pitch value for the View in the threePlanePanel.
     *
     * @return the pitch value in radians.
     */
    float getPitch()
    {
        return this.pitch;
    } // getPitch()


    // private inner classes

    /**
     * Mouse listener for when rotation is required - done by dragging the mouse.
     */
    private class MouseRotateDragListener implements MouseMotionListener
    {
        /**
         * Called when the user drags the mouse.
         * <p>
         * Changes the yaw and pitch of the view in proportion to the drag.
         * <p>
         * Required by the {@link MouseMotionListener} interface.
         *
         * @param me details of the associated mouse event.
         */
        public void mouseDragged(MouseEvent me)
        {
            if (ThreePlanePanel.this.lastMousePoint != null)
            {
                // One pixel of drag turns the view by one degree: horizontal drag changes yaw and
                // vertical drag changes pitch.
                float dx = (float)(me.getX() - ThreePlanePanel.this.lastMousePoint.getX());
                float dy = (float)(me.getY() - ThreePlanePanel.this.lastMousePoint.getY());
                ThreePlanePanel.this.setYaw(ThreePlanePanel.this.getYaw() + dx * PI / 180.0f);
                ThreePlanePanel.this.setPitch(ThreePlanePanel.this.getPitch() + dy * PI / 180.0f);
            }
                // This runs on every drag event, so each change is measured from the previous
                // event and not from the press point.
                ThreePlanePanel.this.lastMousePoint = me.getPoint();
        } // mouseDragged()


        /**
         * Called when the user moves the mouse while not dragging.
         * <p>
         * Does nothing.
         * <p>
         * Required by the {@link MouseMotionListener} interface.
         *
         * @param me details of the associated mouse event.
         */
        public void mouseMoved(MouseEvent me)
        {
            // do nothing
        } // mouseMoved()


    } // MouseRotateDragListener

    /**
     * The mouse listener for movement based on the mouse button being pressed or not.
     */
    private class MouseRotateMouseListener implements MouseListener
    {
        /**
         * Called when the user presses a mouse button.
         * Required by the MouseListener interface
         *
         * @param me the mouse event.
         */
        public void mousePressed(MouseEvent me)
        {
            // Setting the point on press means the first drag measures from here.
            ThreePlanePanel.this.lastMousePoint = me.getPoint();
        } // mousePressed()


        /**
         * Called when the user releases a mouse button.
         * Required by the MouseListener interface.
         *
         * @param me the mouse event.
         */
        public void mouseReleased(MouseEvent me)
        {
            // Clearing the point makes the next drag event only record a start point, so a new
            // drag causes no jump.
            ThreePlanePanel.this.lastMousePoint = null;
        } // mouseReleased()


        /**
         * Called when the mouse enters the Component
         * Required by the MouseListener interface
         *
         * @param me the mouse event.
         */
        public void mouseEntered(MouseEvent me)
        {
            // do nothing
        } // mouseEntered()


        /**
         * Called when the mouse exits the Component.
         * Required by the MouseListener interface
         *
         * @param me the mouse event.
         */
        public void mouseExited(MouseEvent me)
        {
            // Clearing the point on exit stops a drag that re-enters the panel from jumping by the
            // distance moved outside it.
            ThreePlanePanel.this.lastMousePoint = null;
        } // mouseExited()


        /**
         * Called when the mouse is clicked.  Required by the MouseListener interface.
         *
         * @param me the mouse event.
         */
        public void mouseClicked(MouseEvent me)
        {
            // don't do anything
        } // mouseClicked()


    } // MouseRotateMouseListener


    // private fields
    /**
     * The volume to display.
     */
    private Cuboid volume = null;

    /**
     * The first slice.
     */
    private ViewableSlice firstSlice = null;

    /**
     * The third slice.
     */
    private ViewableSlice thirdSlice = null;

    /**
     * The second slice.
     */
    private ViewableSlice secondSlice = null;

    /**
     * The default width of the panel in pixels.
     */
    private int panelWidth = MPRPanel.getDefaultWidth();

    /**
     * The default height of the panel in pixels.
     */
    private int panelHeight = MPRPanel.getDefaultHeight();

    /**
     * The main JIM frame that created this ThreePlanePanel.
     */
    private final ImageDisplayFrame mainFrame;

    /**
     * The MPR frame that created this ThreePlanePanel.
     */
    private final MPRFrame mprFrame;

    /**
     * The view yaw in radians.
     */
    private float yaw = QUARTER_PI;

    /**
     * The view pitch in radians.
     */
    private float pitch = QUARTER_PI;

    /**
     * The last point picked by the mouse.
     * Used for rotation drags.
     */
    Point lastMousePoint = null;


}
