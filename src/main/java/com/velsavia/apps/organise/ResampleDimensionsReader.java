/*
 * Fills a ResampleFrame's from/to range fields with the full extent of the input image, one pair
 * for each axis the image has. The image is opened, read and closed within one action, and the
 * busy cursor is shown for the whole time.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/**
 * An action listener to read the dimensions of an input image.
 */
final class ResampleDimensionsReader implements ActionListener
{
    final ResampleFrame frame;

    /**
     * Create an action listener for reading the dimensions of an input image selected in a ResampleFrame.
     * @param frame the frame holding the fields.
     */
    ResampleDimensionsReader(final ResampleFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        frame.busyCursors();
        try (final ReadableImage input = frame.inputImagePanel.getReadableImage())
        {
            // Axes of length 1 become null, so their To field is left blank. The column count is
            // never nulled. For a 256 x 256 image with nDim 2, columns and rows read 1 to 256, and
            // the slice and frame fields stay blank.
            Integer nCols = input.getNCols(),
                    nRows = input.getNRows(),
                    nSlices = input.getNSlices(),
                    nFrames = input.getNFrames();
            if (nRows.intValue() == 1) nRows = null;
            if (nSlices.intValue() == 1) nSlices = null;
            if (nFrames.intValue() == 1) nFrames = null;
            // Every field except the column pair is cleared first, so an axis beyond nDim shows
            // nothing left over from an earlier image. The column fields are rewritten whenever
            // nDim is above 0.
            frame.rowFromField.setText("");
            frame.rowToField.setText("");
            frame.sliceFromField.setText("");
            frame.sliceToField.setText("");
            frame.frameFromField.setText("");
            frame.frameToField.setText("");
            final int nDim = input.getNDim();
            if (nDim > 0)
            {
                frame.colFromField.setText("1");
                frame.colToField.setText(nCols == null ? "" : nCols.toString());
            }
            if (nDim > 1)
            {
                frame.rowFromField.setText("1");
                frame.rowToField.setText(nRows == null ? "" : nRows.toString());
            }
            if (nDim > 2)
            {
                frame.sliceFromField.setText("1");
                frame.sliceToField.setText(nSlices == null ? "" : nSlices.toString());
            }
            if (nDim > 3)
            {
                frame.frameFromField.setText("1");
                frame.frameToField.setText(nFrames == null ? "" : nFrames.toString());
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
            // Runs on success and on each error path, so the busy cursor does not stay after a
            // failed read.
            frame.readyCursors();
        }
    } // actionPerformed() method

} // ResampleDimensionsReader class
