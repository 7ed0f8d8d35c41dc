package com.velsavia.apps.organise;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/**
 * An action listener to add the dimensions from an input image to the current resample frame fields.
 */
final class ResampleDimensionsFromImageListener implements ActionListener
{
    final ResampleFrame frame;

    /**
     * Create an action listener for updating the current resample frame dimensions fields with those from an image.
     * @param frame the frame holding the fields.
     */
    ResampleDimensionsFromImageListener(final ResampleFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The busy cursor is restored in the finally block whatever happens.
        frame.busyCursors();
        try (final ReadableImage input = frame.inputImagePanel.getReadableImage())
        { // okay, we've got an input file
            // try and read the dimensions from the image
            frame.nCols = null;
            // All counts are cleared before reading, so a failure part way leaves them null rather
            // than holding an earlier image's values.
            frame.nRows = null;
            frame.nSlices = null;
            frame.nFrames = null;
            frame.nCols = input.getNCols();
            frame.nRows = input.getNRows();
            // A dimension of 1 is stored as null and shown as an empty field.
            if (frame.nRows.intValue() == 1) frame.nRows = null;
            frame.nSlices = input.getNSlices();
            if (frame.nSlices.intValue() == 1) frame.nSlices = null;
            frame.nFrames = input.getNFrames();
            if (frame.nFrames.intValue() == 1) frame.nFrames = null;

            // now update the display
            frame.nRowsField.setText("");
            frame.nSlicesField.setText("");
            frame.nFramesField.setText("");
            final int nDim = input.getNDim();
            // Only fields for axes the image has are written. The fields beyond nDim were blanked
            // above, so they show nothing from an earlier image.
            if (nDim > 0) frame.nColsField.setText(frame.nCols == null ? "" : frame.nCols.toString());
            if (nDim > 1) frame.nRowsField.setText(frame.nRows == null ? "" : frame.nRows.toString());
            if (nDim > 2) frame.nSlicesField.setText(frame.nSlices == null ? "" : frame.nSlices.toString());
            if (nDim > 3) frame.nFramesField.setText(frame.nFrames == null ? "" : frame.nFrames.toString());
        }
        catch (UnsetImageException ex)
        {
            frame.showError("please set the input image");
        }
        catch (InvalidImageException | IOException ex)
        {
            frame.showError("couldn't open input image: " + ex.getMessage());
        }
        finally
        {
            frame.readyCursors();
        }
    } // actionPerformed() method

} // ResampleDimensionsFromImageListener class
