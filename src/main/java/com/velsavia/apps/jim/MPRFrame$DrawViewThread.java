package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

import java.awt.Cursor;

/**
 * A thread to draw the MPR view into the MPRPanels.
 * <p>
 * The drawing can be stopped with cancel().
 */
final class MPRFrame$DrawViewThread extends Thread
{
    /**
     * Checked after each interpolation step; once set, run() returns without drawing into the
     * panels, and the finally block still runs.
     */
    private boolean cancelled = false;
    final MPRFrame frame;

    MPRFrame$DrawViewThread(MPRFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Allows others to request the thread to stop.
     */
    void cancel()
    {
        this.cancelled = true;
    }


    @Override
    public void run()
    {
        // Every return path below passes through the finally block, which re-enables the frame.
        frame.setEnabled(false); // don't let the user press anything: they have to wait
        // A view cuboid is set while dragging without redrawing, so it takes priority over the
        // resampling cuboid.
        Cuboid cuboidToDraw = frame.viewCuboid != null ? frame.viewCuboid : frame.resamplingCuboid; // draw view cuboid if any, else resampling cuboid
        try
        {
            // With nothing to resample, the panels are cleared rather than left showing stale
            // slices.
            if ((frame.floatInterpolator == null && frame.byteInterpolator == null) || cuboidToDraw == null)
            {
                for(MPRPanel panel : frame.mprPanels)
                {
                    panel.clear();
                }
                frame.cuboidPanel.reset();
                frame.showStatus("no resampling volume defined");
                return;
            }

            ViewableImage vi = frame.imageViewer.getDisplayedImage();
            // With no displayed image, nothing is drawn and the status is not set to ready, but
            // the finally block still runs.
            if (vi != null) // sanity check
            {
                PixelDataType pdt = vi.getPixelDataType();
                PixelDataType ovType = null;
                // The overlay pixel type is taken from the first entry of origin.
                if (frame.imageViewer.origin != null && frame.imageViewer.origin.getCount() > 0)
                    ovType = frame.imageViewer.origin.get(0).getDataType(); // overlay pixel data type
                try
                {
                    float[] planePoints = null;
                    float[] backgroundPlanePoints = null;
                    ViewableSlice[] slices = new ViewableSlice[3];
                    ViewableSlice[] backgroundSlices = new ViewableSlice[3];
                    ViewableSlice[] overlaySlices = new ViewableSlice[3];
                    int nPixelsX, nPixelsY;
                    // These are the cuboid's sample counts along its three axes; each plane is
                    // sized by two of them.
                    int nCols = cuboidToDraw.getNCols(), nRows = cuboidToDraw.getNRows(), nSlices = cuboidToDraw.getNSlices();

                    // produce interpolations on each plane of the resampling (or viewing) cuboid once:
                    nPixelsX = 0;
                    nPixelsY = 0;
                    // Plane sizes per view: XY is nCols by nRows, YZ is nSlices by nRows, XZ is
                    // nCols by nSlices. A 256x256x100 cuboid gives a 100x256 YZ plane and a
                    // 200x512 background plane.
                    for (int iView = 0; iView < 3; iView++)
                    {
                        switch (iView)
                        {
                            case 0: // XY plane
                                planePoints = cuboidToDraw.getXYPlane();
                                backgroundPlanePoints = cuboidToDraw.getBackgroundXYPlane(); // plane double the size
                                nPixelsX = nCols;
                                nPixelsY = nRows;
                                break;

                            case 1: // YZ plane
                                planePoints = cuboidToDraw.getYZPlane();
                                backgroundPlanePoints = cuboidToDraw.getBackgroundYZPlane(); // plane double the size
                                nPixelsX = nSlices;
                                nPixelsY = nRows;
                                break;

                            case 2: // XZ plane
                                planePoints = cuboidToDraw.getXZPlane();
                                backgroundPlanePoints = cuboidToDraw.getBackgroundXZPlane(); // plane double the size
                                nPixelsX = nCols;
                                nPixelsY = nSlices;
                                break;

                            default:
                                assert (false) : "invalid switch in case: " + iView;
                                break;
                        }

                        // If both interpolators exist, the float one is used.
                        if (frame.floatInterpolator != null)  // we have a background interpolator
                        {
                            // resample two planes: one exactly where the slice is, and one at double the size:
                            float[] pxBuf = frame.floatInterpolator.interpolate(planePoints, (float[]) null);
                            // The background plane has twice the pixels in each direction, so it
                            // costs four times the samples of the exact plane.
                            float[] pxBackgroundBuf = frame.floatInterpolator.interpolate(backgroundPlanePoints, (float[]) null);
                            if (cancelled)
                                return;
                            // the images are floats so we'll make floating point views of them:
                            PixelDataType theType = PixelDataType.FLOAT;
                            // Complex data keeps the COMPLEX type, so complexMode decides how it
                            // is shown.
                            if (pdt.isComplex())
                                theType = PixelDataType.COMPLEX;
                            slices[iView] = ViewableSlice.create(pxBuf, theType, frame.shadesOfGrey, nPixelsX, nPixelsY, 0, false, frame.complexMode);
                            // The panels show the double-size background slices, while the
                            // exact-size slices go to the cuboid panel.
                            backgroundSlices[iView] = ViewableSlice.create(pxBackgroundBuf, theType, frame.shadesOfGrey, nPixelsX * 2, nPixelsY * 2, 0, false, frame.complexMode);
                        }
                        else if (frame.byteInterpolator != null)
                        {
                            // resample two planes: one exactly where the slice is, and one at double the size:
                            byte[] pxBuf = frame.byteInterpolator.interpolate(planePoints, (byte[]) null);
                            byte[] pxBackgroundBuf = frame.byteInterpolator.interpolate(backgroundPlanePoints, (byte[]) null);
                            if (cancelled)
                                return;
                            slices[iView] = ViewableSlice.create(pxBuf, pdt, frame.shadesOfGrey, nPixelsX, nPixelsY, 0, false, (ComplexMode) null);
                            backgroundSlices[iView] = ViewableSlice.create(pxBackgroundBuf, pdt, frame.shadesOfGrey, nPixelsX * 2, nPixelsY * 2, 0, false, (ComplexMode) null);
                        }
                        if (cancelled)
                            return;
                        // Both slices use the same window, so the panel and cuboid views match in
                        // contrast.
                        if (slices[iView] != null)
                            slices[iView].setWindow(frame.min, frame.max, frame.windowFunction);
                        if (backgroundSlices[iView] != null)
                            backgroundSlices[iView].setWindow(frame.min, frame.max, frame.windowFunction);
                        if (cancelled)
                            return;

                        if (frame.overlayFloatInterpolator != null || frame.overlayByteInterpolator != null)
                        {
                            // resample the overlay if there is one,
                            // at the same size as the background slice, so the alignment is exact
                            if (frame.overlayFloatInterpolator != null)
                            {
                                // Only the double-size plane is resampled for the overlay, because
                                // it is shown only in the panels, over the background slices.
                                float[] ovBackgroundBuf = frame.overlayFloatInterpolator.interpolate(backgroundPlanePoints, (float[]) null);
                                if (cancelled)
                                    return;
                                // the images are floats so we'll make floating point views of them:
                                PixelDataType theType = PixelDataType.FLOAT;
                                if (ovType.isComplex())
                                    theType = PixelDataType.COMPLEX;
                                overlaySlices[iView] = ViewableSlice.create(ovBackgroundBuf, theType, frame.ovShadesOfGrey, nPixelsX * 2, nPixelsY * 2, 0, true, frame.ovComplexMode);
                            }
                            else if (frame.overlayByteInterpolator != null)
                            {
                                byte[] ovPxBuf = frame.overlayByteInterpolator.interpolate(backgroundPlanePoints, (byte[]) null);
                                if (cancelled)
                                    return;
                                overlaySlices[iView] = ViewableSlice.create(ovPxBuf, ovType, frame.ovShadesOfGrey, nPixelsX * 2, nPixelsY * 2, 0, true, (ComplexMode) null);
                            }
                            if (cancelled)
                                return;
                            if (overlaySlices[iView] != null)
                                overlaySlices[iView].setWindow(frame.ovMin, frame.ovMax, frame.windowFunction, frame.ovThreshold, frame.ovColourMap); // set up the overlay presentation parameters
                        } // end if there is an overlay
                        if (cancelled)
                            return;
                    } // end of loop over different views

                    // now draw into the MPRPanels:
                    float pxSize0 = cuboidToDraw.getPixelXSize(), pxSize1 = cuboidToDraw.getPixelYSize(), pxSize2 = cuboidToDraw.getPixelZSize();
                    // Pixel sizes are paired with the plane axes used above: view 1 runs
                    // horizontally along the cuboid's z axis, so it takes pxSize2.
                    float pxSize0Background = 0F, pxSize1Background = 0F;
                    for (int i = 0; i < 3; i++)
                    {
                        // A busy panel is skipped and keeps its previous slices, but the cuboid
                        // panel below is still updated.
                        if (!frame.mprPanels[i].isBusy())
                        {
                            // pixel sizes along the horizontal and vertical axes of this view:
                            switch (i)
                            {
                                case 0:
                                    pxSize0Background = pxSize0;
                                    pxSize1Background = pxSize1;
                                    break;
                                case 1:
                                    pxSize0Background = pxSize2;
                                    pxSize1Background = pxSize1;
                                    break;
                                case 2:
                                    pxSize0Background = pxSize0;
                                    pxSize1Background = pxSize2;
                                    break;
                            }
                            frame.mprPanels[i].setSlices(backgroundSlices[i], overlaySlices[i], pxSize0Background, pxSize1Background);
                        }
                    } // for each view
                    frame.cuboidPanel.showSlices(cuboidToDraw, slices);
                }
                catch (InvalidImageException e)
                {
                    frame.showError(e.getMessage());
                    frame.showStatus(e.getMessage());
                    return;
                }
                catch (OutOfMemoryError e)
                {
                    frame.showError("not enough memory - too many pixels");
                    frame.showStatus("not enough memory");
                    return;
                }
                // Reached only when all three views were built without being cancelled.
                frame.showStatus("ready");
            } // end if the ViewableImage is not null
        }
        finally
        {
            // Cleared on every exit, so the frame never sees a finished thread as still drawing.
            frame.drawViewThread = null;  // no views currently being drawn
            frame.setEnabled(true);
            frame.repaint();
            // The cursor is reset on the frame and on every panel, however run() ends.
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            for(MPRPanel panel : frame.mprPanels)
            {
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    } // end of run() method

} // end of DrawViewThread inner class
