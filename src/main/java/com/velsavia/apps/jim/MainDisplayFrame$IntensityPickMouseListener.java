package com.velsavia.apps.jim;

import com.velsavia.display.NoSliceSelectedException;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;

// an inner class to deal with mouse press and clicks
final class MainDisplayFrame$IntensityPickMouseListener
        implements MouseListener
{
    final MainDisplayFrame frame;

    MainDisplayFrame$IntensityPickMouseListener(MainDisplayFrame frame)
    {
        this.frame = frame;
    } // constructor

    /**
     * Called on a double click in paint mode.
     *
     * @param e the MouseEvent.
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
        ViewableImage image = frame.getViewableImage();
        if (image == null)
            return;

        if (frame.paintMode)
        {
            // Only button 1 is handled; other buttons are ignored in paint mode.
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
            {  // mouse button 1
                switch (e.getClickCount())
                {
                    // A double click ends paint mode; single clicks do nothing here.
                    case 2:
                        // double click on an image pixel - turn off paint mode
                        frame.paintMode = false;
                        frame.readyCursors();
                        frame.roiToolkitDialog.setCursor(Cursor.getDefaultCursor());
                        frame.showStatus("paint finished");
                        frame.refreshPaint(false);
                        frame.roiToolkitDialog.updateState(false,
                            frame.getViewableImage(), Jim.getSettings(),
                            frame.maskedSlices != null);
                        // The painted pixels go to the undo buffer before being cleared, so the
                        // next paint session starts empty.
                        frame.roiToolkitDialog.setUndoPixels(frame.paintedPixels); // fill undo buffer
                        frame.paintedPixels = null;
                        break;
                    default:
                        // do nothing
                        break;
                }
            }
        }
    } // mouseClicked()

    @Override
    public void mousePressed(MouseEvent e) {}

    /**
     * Called on a mouse click in pick intensity mode.
     *
     * @param e the MouseEvent.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        ViewableImage image = frame.getViewableImage();
        if (image == null)
            return;

        // Picking happens on release, and only in intensity-pick mode.
        if (frame.intensityPickMode)
        {
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
            {  // mouse button 1
                // get a pixel value
                Point p = e.getPoint();
                try
                {
                    int currentSlice = image.getSliceAt(p);
                    Point2D.Double dataPoint = image.screenToImage(p, currentSlice);
                    int nCols = image.getNCols();
                    int nRows = image.getNRows();
                    // get the pixel value at the clicked point:
                    Object pixels = image.getPixelValue(dataPoint, currentSlice);
                    frame.roiToolkitDialog.setPickedValue(pixels, image.getPixelDataType());

                    // finish intensity pick mode
                    frame.intensityPickMode = false;
                    frame.showStatus("picked value=" + pixels);
                    frame.readyCursors();
                    frame.roiToolkitDialog.setCursor(Cursor.getDefaultCursor());
                    frame.refreshPaint(false);
                    frame.roiToolkitDialog.updateState(false,
                        frame.getViewableImage(), Jim.getSettings(),
                        frame.maskedSlices != null);
                }
                catch (SliceOutOfRangeException sle)
                {
                    frame.showStatus("click on an image pixel");
                }
                catch (NoSliceSelectedException nse)
                {
                    frame.showStatus("click on an image pixel");
                }
            }
        }
    } // mouseReleased()


    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}


} // IntensityPickMouseListener inner class
