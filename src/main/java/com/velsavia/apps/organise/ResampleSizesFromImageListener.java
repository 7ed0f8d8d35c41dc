package com.velsavia.apps.organise;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/**
 * An action listener for updating the pixel sizes fields in a ResampleFrame when an input image is specified.
 */
final class ResampleSizesFromImageListener implements ActionListener
{
    final ResampleFrame frame;


    /**
     * Create an action listener for updating the pixel sizes fields in a ResampleFrame when an input image is
     * specified.
     * @param frame the frame holding the fields.
     */
    ResampleSizesFromImageListener(final ResampleFrame frame)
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
            frame.nRows = null;
            frame.nSlices = null;
            frame.nFrames = null;
            // The pixel sizes are cleared as well, because each one is only assigned if the image
            // has it set.
            frame.pixelXSize = null;
            frame.pixelYSize = null;
            frame.pixelZSize = null;
            frame.timeBetweenFrames = null;
            frame.nCols = input.getNCols();
            frame.nRows = input.getNRows();
            if (frame.nRows.intValue() == 1) frame.nRows = null;
            frame.nSlices = input.getNSlices();
            if (frame.nSlices.intValue() == 1) frame.nSlices = null;
            frame.nFrames = input.getNFrames();
            if (frame.nFrames.intValue() == 1) frame.nFrames = null;
            // Each size is read in its own try, so a ParameterNotSetException for one leaves only
            // that one null; the rest are still read.
            try
            {
                frame.pixelXSize = input.getPixelXSize();
            }
            catch (ParameterNotSetException ex)
            {
                // don't worry
            }
            try
            {
                frame.pixelYSize = input.getPixelYSize();
            }
            catch (ParameterNotSetException ex)
            {
                // don't worry
            }
            try
            {
                frame.pixelZSize = input.getPixelZSize();
            }
            catch (ParameterNotSetException ex)
            {
                // don't worry
            }
            try
            {
                frame.timeBetweenFrames = input.getTimeBetweenFrames();
            }
            catch (ParameterNotSetException ex)
            {
                // don't worry
            }

            // now update the display
            frame.yField.setText("");
            // Together with the y field above, this blanks the higher axes so those beyond nDim
            // show nothing from an earlier image.
            frame.zField.setText("");
            frame.tField.setText("");
            final int nDim = input.getNDim();
            // With matrixSizeButton selected the fields hold counts. Otherwise they hold physical
            // sizes, matching the labels ResampleFieldsListener sets when pixelSizeButton is
            // selected.
            if (frame.matrixSizeButton.isSelected())
            {
                if (nDim > 0) frame.xField.setText(frame.nCols == null ? "" : frame.nCols.toString());
                if (nDim > 1) frame.yField.setText(frame.nRows == null ? "" : frame.nRows.toString());
                if (nDim > 2) frame.zField.setText(frame.nSlices == null ? "" : frame.nSlices.toString());
                if (nDim > 3) frame.tField.setText(frame.nFrames == null ? "" : frame.nFrames.toString());
            }
            else // we want to preserve pixel sizes
            {
                // For example, nDim 2 fills x and y with pixel sizes and leaves z and t blank; an
                // unset size also shows blank.
                if (nDim > 0) frame.xField.setText(frame.pixelXSize == null ? "" : frame.pixelXSize.toString());
                if (nDim > 1) frame.yField.setText(frame.pixelYSize == null ? "" : frame.pixelYSize.toString());
                if (nDim > 2) frame.zField.setText(frame.pixelZSize == null ? "" : frame.pixelZSize.toString());
                if (nDim > 3) frame.tField.setText(frame.timeBetweenFrames == null ? "" : frame.timeBetweenFrames.toString());
            }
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

} // ResampleSizesFromImageListener class
