package com.velsavia.apps.jim;

import com.velsavia.dicom.Uid;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.WritableImage;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.util.prefs.Preferences;

import javax.media.j3d.Transform3D;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.SingularMatrixException;
import javax.vecmath.Vector3f;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The dialog that displays a reference image, which may or may not show information about the location
 * of slices in another image.
 */
class ReferenceImageDisplayDialog extends MinimalImageDisplayDialog
{
    /**
     * The key for storing whether to show the location of the slice.
     */
    private static final String showLocationKey = "showReferenceLocation";

    /**
     * The default value for placing the location of the slice of the reference image onto the axes of the
     * main image.
     */
    private static final boolean showLocationDefault = false;

    /**
     * Cosine of 1 degree.
     */
    private static final double cosOneDegree = Math.cos(Math.PI / 180.0);

    /**
     * Cosine of 30 degrees.
     */
    private static final double cosThirtyDegrees = Math.cos(Math.PI / 6.0);

    /**
     * The vector along the z-axis.
     */
    private static final Vector3f zAxis = new Vector3f(0.0f, 0.0f, 1.0f);

    // instance variables

    private final JRadioButtonMenuItem boxModeItem = new JRadioButtonMenuItem("Slice box display ", ReferenceView.DisplayMode.BOX_ICON);
    private final JRadioButtonMenuItem lineModeItem = new JRadioButtonMenuItem("Slice centre display ", ReferenceView.DisplayMode.LINE_ICON);

    /**
     * State indicating whether the location of the slice of the reference image to be shown on the axes of the
     * main image.
     */
    final JCheckBox showLocationCheckBox = new JCheckBox("Show location of reference image");

    /**
     * Path of the user Preferences node that holds both the show-location flag and the display
     * mode. The listeners use it too, so choices persist per node.
     */
    final String prefsNode;

    /**
     * Stores whether to show the location of the reference image on the main image or not.
     *
     * @param state true to show the location, false otherwise.
     */
    static void storeShowLocation(final boolean state,
                                  final String prefsNode)
    {
        // node() creates the node if it does not exist. There is no flush() here, so the
        // Preferences implementation decides when the value reaches the backing store.
        Preferences prefs = Preferences.userRoot().node(prefsNode);
        prefs.putBoolean(showLocationKey, state);
    }

    /**
     * Returns the last stored value of whether to show the location of the reference image on the main image or not.
     *
     * @return true to show the location, false otherwise.
     */
    private static boolean loadShowLocation(final String prefsNode)
    {
        Preferences prefs = Preferences.userRoot().node(prefsNode);
        // Falls back to showLocationDefault (false) when the key has never been stored for this
        // node.
        return prefs.getBoolean(showLocationKey, showLocationDefault);
    }

    /**
     * Creates a Reference Image Display Dialog.
     *
     * @param parentFrame the parent frame.
     */
    ReferenceImageDisplayDialog(final ImageDisplayFrame parentFrame,
                                final String prefsNode)
    {
        // The dialog starts with no image. positionWindow copes with a missing reference image by
        // doing nothing but repainting.
        super(parentFrame, (WritableImage) null);
        this.setTitle("Reference Image");
        this.prefsNode = prefsNode;

        // The mode is read before the menu items are selected. Only BOX and LINE are handled; if
        // neither item ends up selected, updateViews draws in LINE mode.
        final ReferenceView.DisplayMode displayMode = ReferenceView.DisplayMode.loadPreferredMode(prefsNode);

        // Line mode is listed first in the View menu. The shared ButtonGroup keeps at most one
        // item selected. updateViews checks only boxModeItem, so any other state is treated as
        // LINE.
        this.viewMenu.add(this.lineModeItem);
        this.viewMenu.add(this.boxModeItem);

        ButtonGroup displayModeGroup = new ButtonGroup();
        displayModeGroup.add(this.lineModeItem);
        displayModeGroup.add(this.boxModeItem);

        switch (displayMode)
        {
            case BOX:
                this.boxModeItem.setSelected(true);
                break;
            case LINE:
                this.lineModeItem.setSelected(true);
                break;
        }

        // layout the status panel
        this.showLocationCheckBox.setSelected(ReferenceImageDisplayDialog.loadShowLocation(prefsNode));
        // Each listener redraws first and then saves the new choice under prefsNode.
        // Updates the views and stores whether to show the location of the reference image on the main image or not.
        this.showLocationCheckBox.addActionListener(new ActionListener()
        {
            final ReferenceImageDisplayDialog dialog = ReferenceImageDisplayDialog.this;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Redraws first, then persists the state the check box reports after the click.
                this.dialog.positionWindow();
                ReferenceImageDisplayDialog.storeShowLocation(this.dialog.showLocationCheckBox.isSelected(),
                        this.dialog.prefsNode);
            }
        });
        boxModeItem.addActionListener(new ActionListener()
        {
            final ReferenceImageDisplayDialog dialog = ReferenceImageDisplayDialog.this;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                this.dialog.positionWindow();
                // Runs when the box item is chosen. Redraws, then records BOX as the preferred mode.
                ReferenceView.DisplayMode.savePreferredMode(ReferenceView.DisplayMode.BOX, this.dialog.prefsNode);
            }
        });
        lineModeItem.addActionListener(new ActionListener()
        {
            final ReferenceImageDisplayDialog dialog = ReferenceImageDisplayDialog.this;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                this.dialog.positionWindow();
                // Runs when the centre item is chosen. Redraws, then records LINE as the preferred mode.
                ReferenceView.DisplayMode.savePreferredMode(ReferenceView.DisplayMode.LINE, this.dialog.prefsNode);
            }
        });
        // The check box has zero weight and keeps its preferred size at column 0. The filler panel
        // after it takes weightx 1.0 and absorbs all spare width.
        GridBagConstrainer.constrain(this.statusPanel,
                                     this.showLocationCheckBox,
                                     0, 0, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        // place a filler panel to make the views panel stick left
        GridBagConstrainer.constrain(this.statusPanel,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE, 0, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
    }

    /**
     * Shows the given status, marked as coming from the reference image.
     */
    @Override
    public void showStatus(String status)
    {
        // A null status clears the field rather than showing "Ref: null".
        if (status != null)
            this.statusField.setText("Ref: " + status);
        else
            this.statusField.setText("");
    }

    /**
     * After a load, recompute the outlines on both displays for the new reference image.
     */
    @Override
    public void doPostLoad()
    {
        this.positionWindow();
    }

    @Override
    public boolean unloadImage()
    {
        // Outlines are refreshed only when the superclass actually unloaded the image. Otherwise
        // nothing changes and false is returned.
        if (super.unloadImage())
        {
            this.positionWindow();
            return true;
        }
        else
            return false;
    } // unloadImage

    /**
     * Change the slice shown in the image display.
     *
     * @param direction the change in slice number.
     */
    @Override
    protected void changeSlice(final int direction)
    {
        super.changeSlice(direction);
        // A zero step leaves the slice unchanged. Skipping the update avoids recomputing every
        // pair of reference and main slices.
        if (direction != 0) // slice number has changed
            this.positionWindow();
    } // changeSlice

    /**
     * Updates the reference views shown in this dialog and in the main image display.
     */
    void positionWindow()
    {
        // Works in two passes. Main-image slices are always drawn onto this reference image.
        // Reference slices are drawn onto the main image only when the check box is selected.
        ViewableImage mainImage = parentFrame.getViewableImage();

        /*
          If the reference image has orientation information, and the main image has orientation
          information stored with each slice, then draw the position of the slices of the main image
          on the reference image, and optionally the position of the reference image on the main image.
         */
        updateViews(mainImage,
                    this.viewableImage,
                    this,
                    this.imagePanel);

        if (this.showLocationCheckBox.isSelected())
        {
            updateViews(this.viewableImage, // main image
                        mainImage, // reference image
                        this,
                        parentFrame.scrollableDisplay.getLayoutPanel());
        }
        else // unregister the reference image
        {
            // Passing a null main image makes updateViews clear the reference views held by the
            // main image, removing its outlines.
            updateViews(null,
                        mainImage, // reference image
                        this,
                        parentFrame.scrollableDisplay.getLayoutPanel());
        }
    } // positionWindow


    /**
     * Private method to update this display dialog's references to the OTHER series. One image is the main
     * image, the other is a reference image.
     *
     * @param mainImage      the 'main' viewable image.
     * @param referenceImage the 'reference' viewable image.
     * @param refDialog      the dialog in which to display status messages.
     * @param layoutPanel    the layout panel to repaint.
     */
    private static void updateViews(ViewableImage mainImage, ViewableImage referenceImage,
                                    ReferenceImageDisplayDialog refDialog, LayoutPanel layoutPanel)
    {
        // A null reference image means nothing is registered, but the layout panel is still
        // repainted. refRegions is indexed [referenceSlice][mainImageSlice], and a null entry
        // draws nothing for that pair.
        if (referenceImage != null)
        {
            // register the main image with the reference image
            int referenceNSlices = referenceImage.getNSlices();
            if (mainImage != null)
            {
                ReferenceView[][] refRegions = new ReferenceView[referenceNSlices][];

                // find out if the images are in the same frame of reference
                Uid mainFrameOfRefUID = mainImage.getFrameOfReferenceUID();
                Uid otherFrameOfRefUID = referenceImage.getFrameOfReferenceUID();
                // False if either UID is missing. Outlines are still computed when the frames
                // differ; only the flag passed to setReferenceViews changes.
                boolean sameFrame = (mainFrameOfRefUID != null && otherFrameOfRefUID != null &&
                                     mainFrameOfRefUID.equals(otherFrameOfRefUID));

                ReferenceView.DisplayMode displayMode;
                // The mode is read once per call and shared by every line-style view built below.
                if (refDialog.boxModeItem.isSelected())
                    displayMode = ReferenceView.DisplayMode.BOX;
                else
                    displayMode = ReferenceView.DisplayMode.LINE;

                for (int referenceSlice = 0; referenceSlice < referenceNSlices; referenceSlice++)
                {
                    // Each row has one entry per main slice. A reference slice without position or
                    // orientation leaves its row entirely null.
                    refRegions[referenceSlice] = new ReferenceView[mainImage.getNSlices()];
                    Point3f referenceImagePosition = referenceImage.getImagePositionPatient(referenceSlice);
                    Vector3f[] referenceImageOrientation = referenceImage.getImageOrientationPatient(referenceSlice);
                    try
                    {
                        if ((referenceImagePosition != null) &&
                            (referenceImageOrientation != null))
                        {
                            int nCols = referenceImage.getNCols();
                            int nRows = referenceImage.getNRows();
                            float resX = referenceImage.getPixelXSize();
                            float resY = referenceImage.getPixelYSize();
                            Vector3f colDirection = new Vector3f(referenceImageOrientation[0]);
                            // Half the span between the first and last pixel centres. For example,
                            // 256 columns at 0.5 mm give 255 * 0.5 / 2 = 63.75 mm. The image
                            // position is the first pixel's centre.
                            colDirection.scale(resX * ((float) (nCols - 1)) / 2.0f);
                            Vector3f rowDirection = new Vector3f(referenceImageOrientation[1]);
                            rowDirection.scale(resY * ((float) (nRows - 1)) / 2.0f);
                            // work out the vector from the referenceImagePosition in the direction of the centre of the slice
                            Vector3f centreDirection = new Vector3f(colDirection);
                            centreDirection.add(rowDirection);
                            // work out the slice normal vector by taking the cross product of the orientation vectors
                            Vector3f sliceNormal = new Vector3f();
                            // The normal has unit length only if the two orientation vectors are
                            // unit length and orthogonal.
                            sliceNormal.cross(referenceImageOrientation[0], referenceImageOrientation[1]);
                            // work out the centre of the slice
                            Vector3f referenceImageCentre = new Vector3f(referenceImagePosition);
                            referenceImageCentre.add(centreDirection);
                            // construct a transform to take us from the patient's coordinate system
                            // to one where the origin is the reference image centre and the orientation is such
                            // that the columns and rows follow increasing x and y values
                            Matrix3f rotationMatrix = new Matrix3f();
                            rotationMatrix.setRow(0, referenceImageOrientation[0]);
                            rotationMatrix.setRow(1, referenceImageOrientation[1]);
                            // The rows are the reference axes. Multiplying a patient-space vector
                            // by this matrix gives its components along column, row and normal, so
                            // z becomes the distance from the reference plane.
                            rotationMatrix.setRow(2, sliceNormal);
                            // first translate
                            Transform3D translation = new Transform3D();
                            translation.setTranslation(referenceImageCentre);
                            // The inverse of "move to the centre" moves the reference centre to
                            // the origin. Points are always translated first and then rotated, so
                            // the reference plane becomes z = 0.
                            translation.invert();
                            // now rotate
                            Transform3D rotation = new Transform3D();
                            rotation.setRotation(rotationMatrix);
                            // check what the centre is now
                            Point3f shiftedRIC = new Point3f(referenceImageCentre);
                            translation.transform(shiftedRIC);
                            rotation.transform(shiftedRIC);

                            // get some characteristics of the main image so we know how many slices it has and its resolution
                            int nCols2 = mainImage.getNCols();
                            int nRows2 = mainImage.getNRows();
                            float resX2 = mainImage.getPixelXSize();
                            float resY2 = mainImage.getPixelYSize();
                            // get the current main image slice
                            Integer mainImageSliceNumber = mainImage.getSliceIndex();
                            // Wraps the current slice number into 0..nSlices-1. For example, 25
                            // with 20 slices becomes 5.
                            if (mainImageSliceNumber != null)
                                mainImageSliceNumber = mainImageSliceNumber % mainImage.getNSlices();
                            // and its slice thickness if known
                            Float mainImageSliceThickness = mainImage.getSliceThickness();
                            // Thickness is taken from the header first, then the pixel z size,
                            // then 1.0. It is used only for the half-thickness vector smn.
                            if (mainImageSliceThickness == null) // slice thickness not given in the header
                            {
                                try
                                {
                                    mainImageSliceThickness = mainImage.getPixelZSize();
                                }
                                catch (ParameterNotSetException pnse)
                                {
                                }
                            }
                            if (mainImageSliceThickness == null)
                                mainImageSliceThickness = 1.0f;
                            for (int mainImageSlice = 0; mainImageSlice < mainImage.getNSlices(); mainImageSlice++)
                            {
                                Point3f mainImagePosition = mainImage.getImagePositionPatient(mainImageSlice);
                                Vector3f[] mainImageOrientation = mainImage.getImageOrientationPatient(mainImageSlice);
                                if ((mainImagePosition != null) &&
                                    (mainImageOrientation != null))
                                {
                                    // get the slice normal for this main image slice
                                    Vector3f mainImageSliceNormal = new Vector3f();
                                    // A stored, non-zero third orientation vector is preferred.
                                    // Otherwise the normal is the cross product of the in-plane
                                    // vectors. Both are normalized below.
                                    if (mainImageOrientation.length >= 3 &&
                                        mainImageOrientation[2] != null &&
                                        mainImageOrientation[2].length() != 0.0f)
                                    {
                                        mainImageSliceNormal.set(mainImageOrientation[2]);
                                    }
                                    else // this doesn't have a normal
                                    {
                                        mainImageSliceNormal.cross(mainImageOrientation[0], mainImageOrientation[1]);
                                    }
                                    mainImageSliceNormal.normalize();
                                    // rotate to the reference plane of reference
                                    rotation.transform(mainImageSliceNormal);
                                    Vector3f smn = new Vector3f(mainImageSliceNormal);
                                    // Half-thickness along the normal; for example, a 5 mm slice
                                    // gives a vector 2.5 mm long.
                                    smn.scale(mainImageSliceThickness * 0.5f);
                                    // get the slice corners and rotate them
                                    Point3f[] corners = new Point3f[5];
                                    // bottom left corner
                                    corners[0] = new Point3f(mainImagePosition);
                                    Vector3f colOffset = new Vector3f(mainImageOrientation[0]);
                                    Vector3f rowOffset = new Vector3f(mainImageOrientation[1]);
                                    // Here the full span is used, not half, because the corners
                                    // are built from the first pixel centre rather than from the
                                    // slice centre.
                                    colOffset.scale(resX2 * ((float) (nCols2 - 1)));
                                    rowOffset.scale(resY2 * ((float) (nRows2 - 1)));
                                    // bottom right corner
                                    corners[1] = new Point3f(corners[0]);
                                    corners[1].add(colOffset);
                                    // top right corner
                                    corners[2] = new Point3f(corners[1]);
                                    corners[2].add(rowOffset);
                                    // top left corner
                                    corners[3] = new Point3f(corners[2]);
                                    // corners[4] repeats corners[0], so the edge loop below can
                                    // use corner + 1 to close the rectangle.
                                    corners[3].sub(colOffset);
                                    // bottom left corner again
                                    corners[4] = new Point3f(corners[0]);
                                    // now rotate all the corners
                                    for (Point3f corner : corners)
                                    {
                                        // Same order as for the centre, translate then rotate.
                                        // Each corner's z is now its signed distance from the
                                        // reference plane.
                                        translation.transform(corner);
                                        rotation.transform(corner);
                                    }
                                    // is this the selected slice in the main dialog?
                                    boolean selectedSlice = false;
                                    if (mainImageSliceNumber != null && mainImageSliceNumber == mainImageSlice)
                                        selectedSlice = true;
                                    // now what is the intersection of this slice with the z=0 layer?
                                    Point3f p0 = null;
                                    Point3f p1 = null;
                                    // iterate along each line
                                    for (int corner = 0; corner < 4; corner++)
                                    {
                                        // is the line going through 0?
                                        if (((corners[corner].z <= 0.0f) && (corners[corner + 1].z >= 0.0f)) ||
                                            ((corners[corner + 1].z <= 0.0f) && (corners[corner].z >= 0.0f)))
                                        {
                                            // the line gets to 0 somewhere, but where?
                                            float ratio;
                                            if (corners[corner + 1].z != corners[corner].z)
                                            {
                                                // Linear interpolation to z = 0. For example, z from
                                                // -2 to 6 gives a ratio of 2 / 8 = 0.25.
                                                ratio = (0.0f - corners[corner].z) / (corners[corner + 1].z - corners[corner].z);
                                            }
                                            else
                                            {
                                                // Reached only when both ends lie on z = 0, so the
                                                // start corner is taken as the crossing.
                                                ratio = 0.0f;
                                            }
                                            // Only the first two crossings are kept. A corner
                                            // lying exactly on z = 0 is found by both of its
                                            // edges.
                                            if (p0 == null)
                                            {
                                                p0 = new Point3f();
                                                p0.interpolate(corners[corner], corners[corner + 1], ratio);
                                            }
                                            else if (p1 == null)
                                            {
                                                p1 = new Point3f();
                                                p1.interpolate(corners[corner], corners[corner + 1], ratio);
                                            }
                                        }
                                    }
                                    // The slice is more than 30 degrees from parallel, so it is
                                    // drawn as its crossing line. A view is created only if two
                                    // crossings were found.
                                    if (Math.abs(mainImageSliceNormal.dot(zAxis)) < cosThirtyDegrees) // tilted by more than 30 degrees
                                    {
                                        if (p0 != null &&
                                            p1 != null)
                                            refRegions[referenceSlice][mainImageSlice] =
                                                new ReferenceView(p0, p1,
                                                                  selectedSlice, // is this the selected slice?
                                                                  displayMode,
                                                                  smn);
                                    }
                                    else // within 30 degrees of the reference plane: draw the slice outline
                                    {
                                        // The projection onto the reference plane keeps x and y of
                                        // the four rotated corners and discards z.
                                        float[] x = {corners[0].x, corners[1].x, corners[2].x, corners[3].x};
                                        float[] y = {corners[0].y, corners[1].y, corners[2].y, corners[3].y};
                                        // cos 1 degree is about 0.99985. Above it, the crossing
                                        // points are dropped and only the outline remains. Between
                                        // 1 and 30 degrees the outline is drawn along with any
                                        // crossing line.
                                        if (mainImageSliceNormal.dot(zAxis) > cosOneDegree) // less than a 1 degree rotation - draw the outline only
                                        {
                                            p0 = null;
                                            p1 = null;
                                        }
                                        refRegions[referenceSlice][mainImageSlice] = new ReferenceView(x, y, p0, p1,
                                                                                                       selectedSlice);
                                    }
                                }
                                else
                                {
                                    // Written once for each main slice lacking geometry. It always
                                    // goes to the reference dialog's status field, whichever image
                                    // is the main one here.
                                    refDialog.showStatus("main image does not have geometry info");
                                }
                            } // for each main image slice
                        } //if (referenceImagePosition != null && referenceImageOrientation != null)
                    } // try
                    catch (SingularMatrixException e)
                    {
                        // A singular transform discards the whole row for this reference slice.
                        refRegions[referenceSlice] = null;
                    }
                } // for each reference image slice

                // populate the reference image with reference views
                referenceImage.setReferenceViews(refRegions, sameFrame);
            }
            else // no main image specified - blank it out
            {
                // Clears any reference views previously registered on this image.
                referenceImage.setReferenceViews(
                    (ReferenceView[][]) null, false); // register with this image to nothing
            }
        }
        // Repaints even when nothing was registered, so stale outlines disappear.
        layoutPanel.repaint();
    }
}
