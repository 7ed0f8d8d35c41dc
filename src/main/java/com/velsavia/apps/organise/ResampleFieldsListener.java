/*
 * Switches the x, y, z and t fields of a ResampleFrame between two meanings, pixel sizes or matrix
 * dimensions, depending on whether pixelSizeButton is selected. Each switch relabels the fields,
 * resets their tooltips and refills them from the values the frame holds. Text typed in one mode
 * is therefore replaced when the mode changes, and nothing is saved back to the frame.
 */
package com.velsavia.apps.organise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for changing between resampling to a different size or a different resolution.
 */
final class ResampleFieldsListener implements ActionListener
{
    /**
     * The frame whose labels, fields and stored values are read and rewritten; it is set once at
     * construction.
     */
    final ResampleFrame frame;


    /**
     * Construct a listener for changing the meaning of the fields in the resample frame.
     * @param frame the frame holding the fields.
     */
    ResampleFieldsListener(final ResampleFrame frame)
    {

        this.frame = frame;
    }


    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // Pixel-size mode: the fields show pixelXSize, pixelYSize, pixelZSize and
        // timeBetweenFrames.
        if (this.frame.pixelSizeButton.isSelected()) // we want to preserve the pixel sizes
        {
            this.frame.xField.setToolTipText("Enter the width of a pixel in the resampled image");
            this.frame.yField.setToolTipText("Enter the height of a pixel in the resampled image");
            this.frame.zField.setToolTipText("Enter the depth of a pixel in the resampled image");
            this.frame.tField.setToolTipText("Enter the time between frames in the resampled image");
            this.frame.xLabel.setText("Horizontal pixel size");
            this.frame.yLabel.setText("Vertical pixel size");
            this.frame.zLabel.setText("Slice thickness");
            this.frame.tLabel.setText("Time between frames");
            // A null stored value, such as a size the input image did not set, shows as an empty
            // field rather than the text null.
            this.frame.tField.setText(this.frame.timeBetweenFrames == null ? "" : this.frame.timeBetweenFrames.toString());
            this.frame.zField.setText(this.frame.pixelZSize == null ? "" : this.frame.pixelZSize.toString());
            this.frame.yField.setText(this.frame.pixelYSize == null ? "" : this.frame.pixelYSize.toString());
            this.frame.xField.setText(this.frame.pixelXSize == null ? "" : this.frame.pixelXSize.toString());
            // These tooltips are set after the field text, and they are the ones left on the
            // fields when this branch finishes.
            this.frame.xField.setToolTipText("Set the horizontal pixel size in the resampled image");
            this.frame.yField.setToolTipText("Set the vertical pixel size in the resampled image");
            this.frame.zField.setToolTipText("Set the slices thickness in the resampled image");
            this.frame.tField.setToolTipText("Set the time between frames in the resampled image");
        }
        else // we don't care about pixel sizes
        {
            // Matrix-size mode: the fields show the stored column, row, slice and frame counts.
            this.frame.xField.setToolTipText("Enter the number of columns of the resampled image");
            this.frame.yField.setToolTipText("Enter the number of rows of the resampled image");
            this.frame.zField.setToolTipText("Enter the number of slices of the resampled image");
            this.frame.tField.setToolTipText("Enter the number of frames of the resampled image");
            this.frame.xLabel.setText("Number of columns:");
            this.frame.yLabel.setText("Number of rows:");
            this.frame.zLabel.setText("Number of slices:");
            this.frame.tLabel.setText("Number of frames:");
            // The image listeners store a count of 1 as null, and a null count shows as an empty
            // field. A 2D image therefore leaves the slice and frame fields blank.
            this.frame.tField.setText(this.frame.nFrames == null ? "" : this.frame.nFrames.toString());
            this.frame.zField.setText(this.frame.nSlices == null ? "" : this.frame.nSlices.toString());
            this.frame.yField.setText(this.frame.nRows == null ? "" : this.frame.nRows.toString());
            this.frame.xField.setText(this.frame.nCols == null ? "" : this.frame.nCols.toString());
            this.frame.xField.setToolTipText("Set the number of columns in the resampled image");
            this.frame.yField.setToolTipText("Set the number of rows in the resampled image");
            this.frame.zField.setToolTipText("Set the number of slices in the resampled image");
            this.frame.tField.setToolTipText("Set the number of frames in the resampled image");
        }
    }
}
