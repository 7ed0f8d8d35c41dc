package com.velsavia.apps.jim;
import com.velsavia.display.DisplayableImage;
import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.IrregularROIInProgress;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/*******************************************************************************************
 * A viewable image made up of a number of <code>ViewableSlice</code>s.
 *
 */
public class ViewableImage
  implements DisplayableImage, ReadableImage, InfoStorer
{
  protected static final Color backgroundColour = Color.BLACK;
  private static final Color highlightColour = Color.WHITE;
  private static final Color WHITE_COLOR = Color.WHITE;
  /**
   * The handle size is scaled for the display and kept odd, so a handle can be centred on a pixel.
   */
  private static final int HANDLE_SIZE = UIScaling.scaleOddInt(11);

  static final int defaultSize = 100;

  final ViewableSlice slice;
  final PixelDataType pixelDataType;
  private final ColourMapping colourMapping;
  protected Histogram histogram = null;
  Histogram cumulativeHistogram = null;
  protected final ImageDisplayFrame displayFrame;

  // image parameters
  private final int[] dimensions;
  private final int imageWidth;
  private final int imageHeight;
  private final float pixelWidth;
  private final float pixelHeight;
  private final Date date;
  private final float[][] pixelValues;
  protected Integer selectedSlice = null;
  /**
   * The slice index of the first slice in the display.
   */
  private int currentSliceIndex = 0;
  final ViewableSlice[] slices;
  private static boolean initialised = false;
  /**
   * The layout.
   */
  ImageLayout layout;
  private final Point3f origin;
  private final Vector3f[] orientations;

  List<ROI> pendingROIs = null;
  /**
   * An irregular ROI in progress.
   */
  private IrregularROIInProgress irregularROI = null;
  /**
   * A spline ROI in progress.
   */
  private SplineROI splineROI = null;
  /**
   * The points of an ROI erase in progress.
   */
  private ROIErasePoints erasePoints = null;
  /**
   * Half the width in pixels of the erase line.
   */
  int eraseWidth;
  /**
   * The rectangle currently marked out with a drag operation.
   */
  private DragRectangle dragRectangle = null;
  Double profileValue = null;

  /**
   * The reference views to draw on the slices.
   */
  private ReferenceView[][] referenceViews = null;
  private boolean referenceMarkersHidden = false;

  /**
   * Builds the histogram of the whole image by combining the histograms of the slices
   * into bins spanning the given range, together with the normalised cumulative histogram.
   *
   * @throws InvalidImageException if the bins cannot be calculated.
   */
  private void updateHistogram(double histoMin, double histoMax, ComplexMode complexMode)
    throws InvalidImageException
  {
    // set up bins to accommodate every slice
    Histogram.BinSpec binSpec = Histogram.calcBins(histoMin, histoMax, this.pixelDataType, complexMode);
    final double newHistoMin = binSpec.min;
    final double binWidth = binSpec.binWidth;
    final double[] combHistArray = new double[binSpec.nBins];

    // compute combined histogram massaged to the new bins
    final int nSlices = this.getTotalNSlices();
    for (int slice = 0; slice < nSlices; slice++)
    {
      final Histogram h = this.slices[slice].getHistogram();
      if (h != null)
      {
        final double oldHistoMin = h.getHistoMin();
        final double oldBinWidth = h.getBinWidth();
        final int oldHistNumBins = h.getNBins();

        for (int bin = 0; bin < oldHistNumBins; bin++)
        {
          final double value = oldHistoMin + bin * oldBinWidth;

          try
          {
            // Each old bin is placed by its lower edge into the new bins. For example, with a new
            // minimum of 0.0 and a bin width of 2.0, an old bin starting at 5.0 goes to new bin
            // (int) 2.5 = 2. Bins that fall outside the new range are dropped by the empty catch,
            // so counts below histoMin or at or above the top of the range are not counted.
            combHistArray[(int) ((value - newHistoMin) / binWidth)] += h.getCount(bin);
          } catch (ArrayIndexOutOfBoundsException e)
          {
          }
        }
      }
    }
    this.histogram = new Histogram(combHistArray,
                                   newHistoMin,
                                   binWidth);
    this.cumulativeHistogram = this.histogram.getCumulativeHistogram();

    // scale the cumulative histogram
    this.cumulativeHistogram.scale(1.0 / cumulativeHistogram.getCount(cumulativeHistogram.getNBins() - 1));

  }

  /**
   * Gets the scale of the selected slice, or of the first slice if no slice is selected.
   */
  float getScale()
  {
    if (isSliceSelected())
    {
      return this.slices[this.selectedSlice].scale;
    }
    else
    {
      return this.slices[0].scale;
    }
  }

  /**
   * Get the scale of a slice.
   *
   * @param sliceIndex the index of the slice.
   * @return a scaling factor for the slice.
   */
  float getScale(int sliceIndex)
  {
    return this.slices[sliceIndex].scale;
  }

  /**
   * Sets the scale of the selected slice. Or all the slices if no slice selected.
   *
   * @param scale  The new scaling factor.
   * @param force  If true, set the scale for all the slices.
   *               If false, either set the scale of the selected slice (if any),
   *               or all the slices if no slice is selected.
   */
  void setScale(float scale, boolean force)
  {
    if (isSliceSelected() && !force)
    {
      // force overrides the selection, so every slice gets the new scale.
      this.slices[this.selectedSlice].scale = scale;
    }
    else
    {
      final int nSlices = this.getTotalNSlices();
      for (int slice = 0; slice < nSlices; slice++)
      {
        this.slices[slice].scale = scale;
      }
    }
    // A scale of 1 or less also resets the window through setWindow(0.0, 0.0, force) before
    // redisplaying.
    if (scale <= 1.0f)
      this.setWindow(0.0, 0.0, force);
    this.redisplay(false);
  }

  /**
   * Copies the scale of the selected slice (if any) to all the other slices.
   */
  void copySelectedScale()
  {
    if (this.isSliceSelected())
    {
      final int nSlices = this.getTotalNSlices();
      for (int slice = 0; slice < nSlices; slice++)
      {
        // This includes the selected slice itself, which is set to its own value.
        this.slices[slice].scale = this.slices[this.selectedSlice].scale;
      }
    }
  }

  /**
   * Return true if the scale is uniform.
   */
  boolean isScaleUniform()
  {
    // This needs at least one slice. The scales are compared for exact float equality, so a tiny
    // rounding difference counts as not uniform.
    float scale = this.slices[0].scale;
    int nSlices = this.getTotalNSlices();
    for (int slice = 1; slice < nSlices; slice++)
    {
      if (this.slices[slice].scale != scale)
        return false;
    }
    return true;
  }

  /**
   * Gets the window level of the selected slice, or of the first slice if no slice is selected.
   */
  double getWindowLevel()
  {
    if (isSliceSelected())
    {
      // The window level is kept in the slice's offsetX.
      final double offset = this.slices[this.selectedSlice].offsetX;
      return offset;
    }
    else
    {
      final double offset = this.slices[0].offsetX;
      return offset;
    }
  }

  /**
   * Get the window level of a slice.
   *
   * @param sliceIndex the index of the slice.
   * @return the window level.
   */
  double getWindowLevel(int sliceIndex)
  {
    return this.slices[sliceIndex].offsetX;
  }

  /**
   * Gets the window width of the selected slice, or of the first slice if no slice is selected.
   */
  double getWindowWidth()
  {
    if (isSliceSelected())
    {
      // The window width is kept in the slice's offsetY.
      return this.slices[this.selectedSlice].offsetY;
    }
    else
    {
      return this.slices[0].offsetY;
    }
  }

  /**
   * Get the window width of a slice.
   *
   * @param sliceIndex  the index of the slice.
   * @return the window width.
   */
  double getWindowWidth(int sliceIndex)
  {
    return this.slices[sliceIndex].offsetY;
  }

  /**
   * Copies the window of the selected slice (if any) to all the other slices.
   */
  void copySelectedWindow()
  {
    if (this.isSliceSelected())
    {
      final double offsetX = this.slices[this.selectedSlice].offsetX;
      final double offsetY = this.slices[this.selectedSlice].offsetY;

      final int nSlices = this.getTotalNSlices();
      for (int slice = 0; slice < nSlices; slice++)
      {
        this.slices[slice].offsetX = offsetX;
        this.slices[slice].offsetY = offsetY;
      }
    }
  }

  /**
   * Return true if the window is uniform.
   */
  boolean isWindowUniform()
  {
    double offsetX = this.slices[0].offsetX;
    double offsetY = this.slices[0].offsetY;
    int nSlices = this.getTotalNSlices();
    for (int slice = 1; slice < nSlices; slice++)
    {
      if ((this.slices[slice].offsetX != offsetX) || (this.slices[slice].offsetY != offsetY))
        return false;
    }
    return true;
  }

  /**
   * Paints a group of slices of the image in a given Graphics object.
   *
   * @param graphics a Graphics object to use for the painting.
   * @param panel    the panel into which we are painting.
   */
  void paintSlices(Graphics graphics, LayoutPanel panel)
  {
    try
    {
      final Rectangle clipBounds = graphics.getClipBounds();

      int layoutSlices = 0;
      if (this.layout != null)
        layoutSlices = this.layout.getNPanes();
      this.layout = panel.getLayout();
      if (this.layout == null)
        return;

      int nCols = this.layout.getNCols();
      int nRows = this.layout.getNRows();
      final int nSlices = this.getTotalNSlices();

      // check the currentSliceIndex is the same as the selected slice index,
      // in the special case of a single tiled slice
      if (nRows == 1 && nCols == 1)
      {
        if (this.isSliceSelected())
        {
          this.currentSliceIndex = this.selectedSlice;
        }
        else
        {
          this.currentSliceIndex = 0;
          this.selectedSlice = 0;
        }
      }

      // check the mapping of the currently selected slice to the new layout
      final int newLayoutSlices = this.layout.getNPanes();
      // layoutSlices is the pane count of the layout used for the previous paint, or 0 on the
      // first paint. A change in pane count moves the first displayed slice to the selected slice
      // and refreshes the MPR, profile and statistics views that depend on it.
      if (layoutSlices != newLayoutSlices)
      {
        if (this.isSliceSelected())
        {
          // ensure the currentSliceIndex is mapped to the newly selected slice
          this.currentSliceIndex = this.selectedSlice;
          // If every slice now fits in the layout, or the selected index is past the last slice,
          // the display starts from the first slice.
          if (newLayoutSlices >= nSlices ||
              (this.currentSliceIndex >= nSlices))
            this.currentSliceIndex = 0;
        }
        else
          this.currentSliceIndex = 0;

        if (this.displayFrame != null)
        {
          // slice has changed - update the MPR slice if possible
          if (this.displayFrame instanceof MainDisplayFrame)
          {
            MainDisplayFrame mainDisplayFrame = (MainDisplayFrame) this.displayFrame;
            mainDisplayFrame.mprPanel.update();
            mainDisplayFrame.updateMPROverlay();
          }

          // re-calculate and re-draw profile if open
          if (this.displayFrame.profileDialog != null &&
              this.displayFrame.profileDialog.isVisible())
          {
            ViewableImage target = this.displayFrame.getViewableImage();
            if (target != null)
              target.updateProfile(this.displayFrame.profileDialog);
          }

          // update and re-draw statistics if open
          if (this.displayFrame.statisticsDialog != null &&
              this.displayFrame.statisticsDialog.isVisible())
          {
            this.displayFrame.statisticsDialog.update();
            this.displayFrame.statisticsDialog.repaint();
          }
        }
      }

      // adjust each slice's scale so that the scaled image width is a whole number of pixels
      for (int slice = 0; slice < nSlices; ++slice)
      {
        float scale = this.slices[slice].scale;
        // This rounds the scaled image width to a whole number of pixels and then recomputes the
        // scale from it. For example, a width of 256 at scale 0.3 gives 853.33, which rounds to
        // 853, so the scale becomes 256 / 853 = 0.30012. The scaled width is then exact, and the
        // scale may drift slightly from what was set.
        int scaledImageXSize = (int) Math.round((double) (this.imageWidth / scale));
        float newScale = (float) this.imageWidth / scaledImageXSize;
        this.slices[slice].scale = newScale;
      }

      // clear the overlays of the slices before the first displayed slice
      for (int i = 0; i < this.currentSliceIndex; i++)
        this.slices[i].clearOverlay();

      // render each slice
      int x = 0;
      int y = 0;

      boolean interpolate = false;
      if (this.displayFrame != null)
        interpolate = this.displayFrame.isInterpolating();
      ComplexMode complexMode = ComplexMode.MAGNITUDE;
      if (this.displayFrame != null)
        complexMode = this.displayFrame.complexMode;

      // clear the overlays of any slices outside the displayed range
      for (int i = 0; i < this.currentSliceIndex; i++)
        slices[i].clearOverlay();
      for (int i = this.currentSliceIndex + newLayoutSlices; i < nSlices; i++)
        slices[i].clearOverlay();

      // The loop stops at whichever comes first: the number of panes or the last slice.
      for (int slice = this.currentSliceIndex; slice < (this.currentSliceIndex + newLayoutSlices) && slice < nSlices; slice++)
      {
        Rectangle sliceRect = this.getSliceBoundsOnScreen(Integer.valueOf(slice));
        if (sliceRect != null)
        {
          // A null clip means the whole panel is being repainted, so every slice is drawn.
          if (clipBounds == null ||                                           // got the whole image to repaint
              sliceRect.intersects(clipBounds))                               // or this slice needs repainting
          {
            x = (int) sliceRect.getX();
            y = (int) sliceRect.getY();

            // paint in the background around the slice for padding, if any
            Rectangle fullSliceRect = this.getSliceRectangle(Integer.valueOf(slice));
            Insets insets = this.computeInsets(slice, fullSliceRect);
            graphics.setPaintMode();
            graphics.setColor(panel.getBackground());
            // The left and right bands take the full pane height. The top and bottom bands are
            // only as wide as the gap between them, so the corners are painted once.
            if (insets.left > 0)
              graphics.fillRect(x, y, insets.left, this.layout.getPaneHeight());                                              // left band
            if (insets.right > 0)
              graphics.fillRect(x + this.layout.getPaneWidth() - insets.right, y, insets.right, this.layout.getPaneHeight());           // right band
            if (insets.top > 0)
              graphics.fillRect(x + insets.left, y, this.layout.getPaneWidth() - insets.left - insets.right, insets.top);    // top band
            if (insets.bottom > 0)
              graphics.fillRect(x + insets.left, y + this.layout.getPaneHeight() - insets.bottom, this.layout.getPaneWidth() - insets.left - insets.right, insets.bottom); // bottom band

            // the top-left corner of the actual slice
            int sliceX = x + insets.left;
            int sliceY = y + insets.top;

            int sliceWidth = this.layout.getPaneWidth() - insets.left - insets.right;
            int sliceHeight = this.layout.getPaneHeight() - insets.top - insets.bottom;
            this.paintSlice(graphics,
                            panel,
                            this.slices[slice],
                            interpolate,
                            complexMode,
                            fullSliceRect,
                            sliceY,
                            sliceX,
                            sliceWidth,
                            sliceHeight);

            // check for any overlay(s)
            if (this.displayFrame != null &&
                this.displayFrame.overlayDialog != null &&
                this.displayFrame.overlayDialog.isVisible())
            {
              int nOverlays = this.displayFrame.overlayDialog.getNOverlays();
              for (int i = 0; i < nOverlays; i++)
              {
                try
                {
                  // get the overlay slice, if any, for this slice
                  ViewableSlice overlaySlice = this.displayFrame.overlayDialog.getOverlay(i).getSlice(this.imageWidth, this.imageHeight,
                                                                                   nSlices,
                                                                                   this.pixelWidth, this.pixelHeight,
                                                                                   slice);
                  if (overlaySlice != null)
                  {
                    this.paintSlice(graphics,
                                    panel,
                                    overlaySlice,
                                    interpolate,
                                    this.displayFrame.complexMode,
                                    fullSliceRect,
                                    sliceY,
                                    sliceX,
                                    sliceWidth,
                                    sliceHeight);
                  }
                } catch (InvalidImageException e)
                {
                  // do nothing
                }
              }
            }

            // draw the mask, if any
            if (this.displayFrame != null)
            {
              boolean overlayPreserveIntensity = false;
              boolean overlayInterpolateOutline = false;
              if (this.displayFrame instanceof MainDisplayFrame)
              {
                overlayPreserveIntensity = ((MainDisplayFrame) this.displayFrame).isPreservingIntensity();
                overlayInterpolateOutline = ((MainDisplayFrame) this.displayFrame).isInterpolatingOutline();
              }

              Overlay overlay =
                      this.slices[slice].getOverlay(this.displayFrame,
                                                    this.layout.getPaneWidth(), this.layout.getPaneHeight(),
                                                    fullSliceRect,
                                                    sliceWidth,
                                                    sliceHeight,
                                                    insets.left, insets.top,
                                                    this.imageWidth, this.imageHeight,
                                                    this.pixelWidth, this.pixelHeight,
                                                    overlayPreserveIntensity,
                                                    overlayInterpolateOutline);
              if (overlay != null)
                graphics.drawImage(overlay.image,
                                   x,
                                   y,
                                   this.layout.getPaneWidth(),
                                   this.layout.getPaneHeight(),
                                   panel);
            }

            // set the clip to only allow drawing on this slice
            Rectangle drawingClip = new Rectangle(x,
                                                  y,
                                                  this.layout.getPaneWidth(),
                                                  this.layout.getPaneHeight());
            // Later drawing is limited to this pane, and still to the requested repaint area when
            // there is one.
            if (clipBounds != null)
              graphics.setClip(clipBounds.intersection(drawingClip));
            else
              graphics.setClip(new Rectangle(drawingClip));

            // draw any lines and boxes
            this.drawDividers(graphics, slice, fullSliceRect, sliceWidth, sliceHeight, sliceX, sliceY);

            // draw the cuboid outline, if any
            this.drawCuboidOutline(graphics, slice);

            // draw any reference view lines
            if (this.referenceViews != null)
              this.drawReferenceViews(graphics, slice, panel);

            // draw any ROIs
            if (this.displayFrame != null)
            {
              if (this.irregularROI != null && slice == this.irregularROI.getSlice())
                this.irregularROI.draw(graphics, fullSliceRect, sliceWidth, sliceHeight, sliceX, sliceY,
                                       this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight, false);
              if (this.splineROI != null && slice == this.splineROI.getSlice())
                this.splineROI.draw(graphics, fullSliceRect, sliceWidth, sliceHeight, sliceX, sliceY,
                                    this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight, false);

              this.drawMovingHandleLine(graphics, slice);

              graphics.setPaintMode();
              if (this.pendingROIs != null)
              {
                for (ROI r : this.pendingROIs)
                {
                  if (slice == r.getSlice())
                    r.draw(graphics, fullSliceRect, sliceWidth, sliceHeight, sliceX, sliceY,
                           this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight, false);
                }
              }

              // copy the ROIs to all other image panes
              if (this.displayFrame instanceof MasterMainDisplayFrame &&
                  LinkState.LinkStateButton.Main.getInstance().isSelected() &&
                  ROILockButton.isLocked())
              {
                MasterMainDisplayFrame masterDisplayFrame = (MasterMainDisplayFrame) this.displayFrame;
                List<MainDisplayFrame> displayFrames = masterDisplayFrame.getFrameList();
                for (MainDisplayFrame mainDisplayFrame : displayFrames)
                {
                  ViewableImage viewableImage = mainDisplayFrame.getViewableImage();
                  if (viewableImage != null)
                  {
                    int targetSlice = slice;
                    // A linked frame showing a single pane gets the ROIs on the slice it currently
                    // shows, not on the slice index of this image.
                    if (mainDisplayFrame.getImagePanel().getLayoutPanel().getLayout().getNPanes() == 1)
                      targetSlice = viewableImage.currentSliceIndex;

                    if (this.pendingROIs != null)
                    {
                      List<ROI> copiedROIs = new LinkedList<ROI>();
                      for (ROI r : this.pendingROIs)
                      {
                        // Each linked frame gets its own clones, so moving a ROI to another slice
                        // there does not change the ROIs here.
                        ROI targetROI = r.clone();
                        targetROI.setSlice(targetSlice);
                        copiedROIs.add(targetROI);
                      }
                      viewableImage.pendingROIs = copiedROIs;
                    }
                    else if (!mainDisplayFrame.isInteractiveMode())
                      viewableImage.pendingROIs = null;
                    if (this.irregularROI != null)
                    {
                      viewableImage.irregularROI = irregularROI.clone();
                      viewableImage.irregularROI.setSlice(targetSlice);
                    }
                    else
                      viewableImage.irregularROI = null;
                    mainDisplayFrame.repaintSlice(targetSlice, true);
                  }
                }
              }

              // decorate the selected slice
              if (this.selectedSlice != null && slice == this.selectedSlice)
              {
                // draw the profile line, if on
                if (this.displayFrame.profileDialog != null && this.displayFrame.profileDialog.isVisible())
                {
                  drawProfileLine(graphics, this.displayFrame.profileDialog);
                }

                // draw the current ROI, if on
                if (this.displayFrame.currentROIDialog != null && this.displayFrame.currentROIDialog.isVisible())
                {
                  this.drawCurrentROI(graphics);
                }

                // draw the highlight box round the selected slice
                if (!(this.displayFrame instanceof MovieFrame))
                {
                  graphics.setColor(panel.getBackground());
                  // In XOR mode, drawing the same rectangle again removes the box and restores the
                  // pixels underneath.
                  graphics.setXORMode(ViewableImage.highlightColour);
                  graphics.drawRect(x, y,
                                    this.layout.getPaneWidth() - 1,
                                    this.layout.getPaneHeight() - 1);
                }
              }

              // draw the erase line
              graphics.setPaintMode();
              if (this.erasePoints != null && slice == this.erasePoints.slice)
              {
                int nPoints = this.erasePoints.size();
                int nLineSegments = nPoints - 1;
                for (int i = 0; i < nLineSegments; i++)
                {
                  Point2D.Double point1 = (Point2D.Double) this.erasePoints.get(i);
                  Point2D.Double point2 = (Point2D.Double) this.erasePoints.get(i + 1);
                  Point2D relPoint1 = this.toSliceRelativeWrapped(point1, slice);
                  Point2D relPoint2 = this.toSliceRelativeWrapped(point2, slice);
                  Graphics2D g2d = (Graphics2D) graphics;
                  g2d.setColor(WHITE_COLOR);
                  // eraseWidth is half the line width, so the stroke is twice as wide. Round caps
                  // and joins make consecutive segments run together without gaps.
                  g2d.setStroke(new BasicStroke(this.eraseWidth * 2,
                                                BasicStroke.CAP_ROUND,
                                                BasicStroke.JOIN_ROUND));
                  g2d.drawLine((int) relPoint1.getX(), (int) relPoint1.getY(),
                               (int) relPoint2.getX(), (int) relPoint2.getY());
                }
              }

              // draw any drag rectangle
              if (this.dragRectangle != null && slice == this.dragRectangle.slice)
              {
                this.drawDragRectangle(graphics);
              }
            }
            // The panel's original clip is put back. If it was null, this removes any clip.
            graphics.setClip(clipBounds); // restore clipBounds
          }
        }
      }
      // The drag rectangle is updated once, after every slice has been drawn.
      if (this.displayFrame != null)
        this.updateDragRectangle(this.displayFrame.getDragState(), graphics);

      graphics.setPaintMode();

      // draw the band on the right hand side
      x += this.layout.getPaneWidth(); // move x over to where the band starts
      // x is the left edge of the last slice painted, or 0 if none was painted. Moving one pane
      // right gives the start of the unused area. For example, with panes 100 wide, 3 columns, an
      // x offset of 10 and the last slice at x = 110, x becomes 210 and the band is 300 - 210 + 10
      // = 100 wide.
      int whitewidth = this.layout.getPaneWidth() * nCols - x + this.layout.getXOffset();
      if (clipBounds == null ||
          clipBounds.intersects(new Rectangle(x, y,
                                              whitewidth, this.layout.getPaneHeight())))
      {
        // The band is filled by stretching the image of this.slice over it, rather than by filling
        // a rectangle with a colour.
        graphics.drawImage(this.slice.getImage(false, null),
                           x, y,
                           whitewidth, this.layout.getPaneHeight(),
                           panel);
      }

      // draw the band below, to complete the bottom left square
      y += this.layout.getPaneHeight(); // move y down to where the band starts
      // The lower band runs the full width of all columns, from the layout's x offset, down to the
      // bottom of the last row.
      int whiteheight = this.layout.getPaneHeight() * nRows - y + this.layout.getYOffset();
      whitewidth = this.layout.getPaneWidth() * nCols;
      if (clipBounds == null ||
          clipBounds.intersects(new Rectangle(this.layout.getXOffset(), y,
                                              whitewidth, whiteheight)))
      {
        graphics.drawImage(this.slice.getImage(false, null),
                           this.layout.getXOffset(), y,
                           whitewidth, whiteheight,
                           panel);
      }
    } catch (InvalidColourMappingException e)
    {
      // With assertions disabled, a colour mapping failure leaves the paint unfinished without any
      // message.
      assert false : e.getMessage();
    } catch (OutOfMemoryError ome)
    {
      // show an error in the status bar but carry on
      if (this.displayFrame != null)
        this.displayFrame.showStatus("out of memory");
    }
  } // paintSlices()

  /**
   * Paints one slice of the image in a graphics object.
   *
   * @param graphics       The Graphics object to draw into.
   * @param panel          The panel containing the graphics.
   * @param slice          The slice to draw.
   * @param interpolate    Whether to interpolate the image.
   * @param complexMode    The complex mode.
   * @param fullSliceRect  Rectangle describing the full-sized slice (which may be larger than the visible part of the slice).
   * @param panelY         the y-position of the top-left corner in the panel to paint the slice into.
   * @param panelX         the x-position of the top-left corner in the panel to paint the slice into.
   * @param panelWidth     the width in pixels in the panel to paint the slice into.
   * @param panelHeight    the height in pixels in the panel to paint the slice into.
   */
  void paintSlice(final Graphics graphics,
                  LayoutPanel panel,
                  final ViewableSlice slice,
                  final boolean interpolate,
                  final ComplexMode complexMode,
                  final Rectangle fullSliceRect,
                  final int panelY,
                  final int panelX,
                  final int panelWidth,
                  final int panelHeight)
  {
    try
    {
      // we need to access the Graphics2D object to enable interpolation
      Graphics2D g2d = (Graphics2D) graphics;
      Object oldInterpolationHints = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
      Object newInterpolationHints = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
      if (interpolate)
      {
        // This reaches into displayFrame without a null check. paintSlices only passes interpolate
        // as true when displayFrame is non-null.
        newInterpolationHints = this.displayFrame.preferences.getRenderingInterpolationType().getRenderingHint();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, newInterpolationHints);

        graphics.drawImage(slice.getImage(interpolate, complexMode),
                           panelX,                        // screen x-position
                           panelY,                        // screen y-position
                           panelX + panelWidth,           // screen x-position
                           panelY + panelHeight,          // screen y-position
                           (int) fullSliceRect.getX() * 2,                // local x-position
                           (int) fullSliceRect.getY() * 2,                // local y-position
                           (int) (fullSliceRect.getX() + fullSliceRect.getWidth()) * 2,  // local x-position
                           (int) (fullSliceRect.getY() + fullSliceRect.getHeight()) * 2, // local y-position
                           panel);
      }
      else
      {
        // interpolation is off
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.drawImage(slice.getImage(interpolate, complexMode),
                           panelX,                                         // screen x-position
                           panelY,                                         // screen y-position
                           panelX + panelWidth,                            // screen x-position
                           panelY + panelHeight,                           // screen y-position
                           (int) fullSliceRect.getX(),                     // local x-position
                           (int) fullSliceRect.getY(),                     // local y-position
                           (int) (fullSliceRect.getX() + fullSliceRect.getWidth()),  // local x-position
                           (int) (fullSliceRect.getY() + fullSliceRect.getHeight()), // local y-position
                           panel);
      }
      // The previous interpolation hint is put back so that later drawing on the same Graphics is
      // not affected. A hint that was unset (null) is left as it was set here.
      if (oldInterpolationHints != null)
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolationHints);
    } catch (InvalidColourMappingException e)
    {
      // With assertions disabled, a colour mapping failure leaves the slice unpainted without any
      // message.
      assert false : e.getMessage();
    }
  } // paintSlice()


  /**
   * Update the layout from a LayoutPanel.
   *
   * @param panel The LayoutPanel.
   */
  void updateLayout(LayoutPanel panel)
  {
    this.layout = panel.getLayout();
  }

  /**
   * Handle a mouse click in a single slice or layout.
   *
   * @param point The mouse click event point (in window coordinates).
   * @param panel The panel within which the image will be displayed.
   * @param extendSelection Whether to allow multiple slice selection.
   */
  void handleClick(final Point point,
                          LayoutPanel panel,
                          boolean extendSelection)
  {
    if (this.layout != null)
    {
      final int nCols = this.layout.getNCols();
      final int nRows = this.layout.getNRows();

      // handle the special case of a single tiled slice
      if (nRows == 1 && nCols == 1)
      {
        if (this.selectedSlice == null)
          this.selectedSlice = 0;

        return;
      }

      // Panes of zero size would cause a division by zero when working out the row and column.
      if (this.layout.getPaneWidth() == 0 || this.layout.getPaneHeight() == 0)
        return; // got zero sized panes: don't try clicking

      int px = (int) point.getX();
      int col = (px - this.layout.getXOffset()) / this.layout.getPaneWidth();
      // The offset is tested for being non-negative, not just the column. Integer division
      // truncates towards zero, so a click 50 pixels left of the offset with 100-pixel panes would
      // otherwise give column 0.
      if ((px - this.layout.getXOffset()) >= 0 && col < nCols)
      {
        int py = (int) point.getY();
        int row = (py - this.layout.getYOffset()) / this.layout.getPaneHeight();
        if ((py - this.layout.getYOffset()) >= 0 && row < nRows)
        {
          // mouse click found in this image
          int currentSelectedCol = -1;
          int currentSelectedRow = -1;
          Point currentSelection = this.findSelectedPoint(this.layout);
          if (currentSelection != null)
          {
            currentSelectedCol = (int) currentSelection.getX();
            currentSelectedRow = (int) currentSelection.getY();
            // clear the old point
            this.displayFrame.redrawSelection(true);
          }

          // Clicking the slice that is already selected, without extending the selection,
          // deselects it.
          if (!extendSelection &&
              row == currentSelectedRow && col == currentSelectedCol)
          {
            // deselect the slice
            ((MainDisplayFrame) this.displayFrame).setSelectedSlice((Integer) null);
          }
          else
          {
            // select the clicked slice
            Integer newSlice = row * nCols + col + this.currentSliceIndex;
            ((MainDisplayFrame) this.displayFrame).setSelectedSlice(newSlice);
          }
        }
        // selectedSlice is unboxed in the loops below, so these loops need a slice to be selected.
        if (extendSelection && this.displayFrame instanceof MainDisplayFrame)
        {
          // deselect the ROIs on all slices other than the selected one
          ((MainDisplayFrame) this.displayFrame).setCurrentSliceIndex(1);
          for (int slice = 0; slice < this.selectedSlice; slice++)
            this.slices[slice].selectAllROIs(false, true);
          for (int slice = this.selectedSlice + 1; slice < this.getTotalNSlices(); slice++)
            this.slices[slice].selectAllROIs(false, true);
        }
      }
    }
  } // handleClick()

  /**
   * Handle a key press.
   *
   * @param event The KeyEvent.
   */
  void handleKeyEvent(final KeyEvent event)
  {
    // find out which arrow was pressed
    int deltaX = 0;
    int deltaY = 0;
    switch (event.getKeyCode())
    {
      case KeyEvent.VK_LEFT:
        deltaX = -1;
        break;
      case KeyEvent.VK_UP:
        deltaY = -1;
        break;
      case KeyEvent.VK_RIGHT:
        deltaX = 1;
        break;
      case KeyEvent.VK_DOWN:
        deltaY = 1;
        break;
    }

    if (this.layout == null)
      return;

    // number of rows and columns
    final int nCols = this.layout.getNCols();
    final int nRows = this.layout.getNRows();

    int row = -1;
    int col = -1;
    Point currentSelection = this.findSelectedPoint(this.layout);
    if (currentSelection != null)
    {
      // something is currently selected - move the box
      // the clipping (below) will stop it going over the edges
      col = (int) currentSelection.getX() + deltaX;
      row = (int) currentSelection.getY() + deltaY;
      // Moving right past the last column wraps to the first column of the next row. On the last
      // row it stays in the last column.
      if (col >= nCols)
      {
        // wrap to the start of the next row, or stop at the last column
        if (row < (nRows - 1))
        {
          col = 0;
          row++;
        }
        else
        {
          col = nCols - 1;
        }
      }
      // Moving left past the first column wraps to the last column of the previous row. On the
      // first row it stays in the first column.
      if (col < 0)
      {
        // wrap to end of last row, or stop at the first column
        if (row > 0)
        {
          col = (int) (nCols - 1);
          row--;
        }
        else
        {
          col = 0;
        }
      }
      if (row < 0)
        row = 0;
      if (row >= nRows)
        row = nRows - 1;
    }
    else
    {
      // nothing currently selected - set the box to an appropriate start point
      switch (event.getKeyCode())
      {
        case KeyEvent.VK_LEFT:
        case KeyEvent.VK_UP:
          // go to the end
          row = nRows - 1;
          col = nCols - 1;
          // If the last pane would be past the last slice, the selection goes to the last slice
          // instead. For example, with 2 rows, 3 columns, display starting at 0 and 4 slices, pane
          // 5 becomes column 0 of row 1, which is slice 3.
          if ((row * nCols) + col + this.currentSliceIndex >= this.getTotalNSlices())
          {
            // we're overflowing
            col = this.getTotalNSlices() - this.currentSliceIndex - (row * nCols) - 1;
          }
          break;
        case KeyEvent.VK_RIGHT:
        case KeyEvent.VK_DOWN:
          // start at the first slice
          row = 0;
          col = 0;
          break;
      }
    }
    // move the slice selection on
    Integer newSelectedSlice = row * nCols + col + this.currentSliceIndex;
    // An index outside the image only repaints the current selection, and no new slice is
    // selected.
    if (newSelectedSlice < 0 || newSelectedSlice >= this.getTotalNSlices())
      this.repaintSelection();
    else
      ((MainDisplayFrame) this.displayFrame).setSelectedSlice(newSelectedSlice);

  } // handleKeyEvent()

  /**
   * Sets the slice to show as selected by the permanent rectangle.
   *
   * @param sliceIndex the slice number to select (from 0 upwards) or null
   *                   if no slice is to be selected.
   * @throws NoSliceSelectedException if the required slice number is outside the range of slices.
   */
  void setSelectedSlice(Integer sliceIndex)
          throws NoSliceSelectedException
  {

    // null is allowed and means no selection. Any other index must lie within [0, total slices -
    // 1].
    if (sliceIndex != null &&
        (sliceIndex < 0 || sliceIndex >= this.getTotalNSlices()))
      throw new NoSliceSelectedException("slice " + sliceIndex + " is out of range [0:" + (this.getTotalNSlices() - 1) + "]");

    // The old selection is kept so its direction can be compared with the new one if the new slice
    // is off screen.
    Integer oldSelectedSlice = this.selectedSlice;

    // unselect the currently selected slice, if any
    Point selectedPoint = this.findSelectedPoint(this.layout); // get the current selected point
    // The old box has to be cleared before selectedSlice changes. findSelectedPoint and
    // redrawSelection work from the current selection.
    if (selectedPoint != null)
    {
      // clear the current selected point
      this.unselectSlice(this.selectedSlice);
      this.displayFrame.redrawSelection(true);
    }

    // now set the new selected point
    this.selectedSlice = sliceIndex;
    selectedPoint = this.findSelectedPoint(this.layout);
    if (selectedPoint != null)
    {
      // we got a visible selected point - draw it
      this.displayFrame.redrawSelection(true);
    }
    else
    {
      // selected slice is off-screen - update current slice index
      if (this.selectedSlice != null)
      {
        // Moving backwards puts the selected slice in the last pane of the display. For example,
        // with 6 panes, selecting slice 10 starts the display at 5.
        if ((oldSelectedSlice != null) &&
            (this.selectedSlice <= oldSelectedSlice))
        {
          // selection has changed, and we're moving backwards in slices - make the selected slice the last one in the display
          this.currentSliceIndex = this.selectedSlice - this.getNDisplayedSlices() + 1;
        }
        else
        {
          // moving forwards in slices
          this.currentSliceIndex = this.selectedSlice;
          // Moving forwards puts the selected slice first, but the display is not allowed to run
          // past the last slice. For example, with 20 slices and 6 panes, selecting 17 starts the
          // display at 14, not 17.
          if (this.currentSliceIndex + this.getNDisplayedSlices() > this.getTotalNSlices())
            // limit the last displayed slice to the number of slices
            this.currentSliceIndex = this.getTotalNSlices() - this.getNDisplayedSlices();
        }

        // A backward move near the start can give a negative index, for example slice 3 with 6
        // panes gives -2, so it is clamped to 0.
        if (this.currentSliceIndex < 0)
          this.currentSliceIndex = 0;

        // ROIs on slices that are no longer displayed are deselected.
        for (int i = 0; i < this.currentSliceIndex; i++)
          this.slices[i].selectAllROIs(false, true);
        for (int i = this.currentSliceIndex + this.getNDisplayedSlices(); i < this.getTotalNSlices(); i++)
          this.slices[i].selectAllROIs(false, true);
      }

      if (this.displayFrame != null)
        this.displayFrame.refreshDisplay(true);
    }

    if (this.displayFrame != null)
    {
      if (this.displayFrame.profileDialog != null &&
          this.displayFrame.profileDialog.isVisible())
      {
        updateProfile(this.displayFrame.profileDialog); // re-calculate and re-draw profile
      }

      this.redisplay(false);

      if (this.displayFrame instanceof MainDisplayFrame)
      {
        MainDisplayFrame mainDisplayFrame = (MainDisplayFrame) this.displayFrame;
        mainDisplayFrame.updateMPROverlay();
        // if there is a reference image dialog, tell it to update itself
        if (mainDisplayFrame.referenceImageDialog != null)
          mainDisplayFrame.referenceImageDialog.update();
      }

      // update and re-draw statistics if open
      if (this.displayFrame.statisticsDialog != null &&
          this.displayFrame.statisticsDialog.isVisible())
      {
        this.displayFrame.statisticsDialog.update();
        this.displayFrame.statisticsDialog.repaint();
      }

      if (this.selectedSlice != null)
        this.displayFrame.showStatus("slice " + Integer.toString(this.selectedSlice + 1) + " selected");
      else
        this.displayFrame.showStatus("no slice selected");
    }
  } // setSelectedSlice()

  /**
   * Repaints the area of the selected slice, if any.
   */
  void repaintSelection()
  {
    Integer selectedSlice = this.getSelectedSlice();
    if (selectedSlice != null)
    {
      // Only the selected slice's bounds are repainted, not the whole panel.
      Rectangle r = this.getSliceBounds(selectedSlice);
      if (r != null)
        this.displayFrame.imagePanel.getLayoutPanel().repaint(r);
    }

  } // repaintSelection()

}
