package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The pixel size along an image axis has changed by action on the keyboard.
 */
final class MPRFrame$PixelSizeChangeListener implements ActionListener
{
    final MPRFrame frame;

    MPRFrame$PixelSizeChangeListener(MPRFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        if (frame.resamplingCuboid != null)
        {
            VelsaviaFormattedTextField field = (VelsaviaFormattedTextField) actionEvent.getSource();
            float[] size = frame.resamplingCuboid.getPixelSizes();
            for (int i = 0; i < frame.pixelSizeFields.length; i++)
                if (field == frame.pixelSizeFields[i])
                {
                    String sizeStr = field.getText().trim(); // get the pixel size
                    // Empty text restores the current pixel size and leaves the cuboid unchanged.
                    if (sizeStr == null || sizeStr.length() <= 0)
                        field.setText(Float.toString(size[i])); // replace with old value
                    else
                        try
                        {
                            // Only this axis's entry changes; the other axes keep their current
                            // sizes when the whole array is set below.
                            size[i] = Float.parseFloat(sizeStr); // read in value
                            // A zero or negative size is reported and leaves the cuboid unchanged.
                            if (size[i] <= 0F)
                            {
                                frame.showError("illegal non-positive pixel size");
                                return;
                            }
                            else // sensible pixel size
                            {
                                Cuboid resamplingCuboidClone = frame.resamplingCuboid.clone(); // get a clone of the cuboid
                                resamplingCuboidClone.setPixelSizes(size); // set the appropriate values
                                long nTotalSamples = 1L;
                                // The counts are read after setPixelSizes, so the check applies to
                                // the counts at the new size.
                                int[] n = resamplingCuboidClone.getNSamples();
                                for (int nSample : n)
                                    nTotalSamples *= nSample; // check that the total number of samples is still OK
                                // The total grows as sizes shrink: halving the size on all three
                                // axes multiplies the total number of samples by 8.
                                if (nTotalSamples > (long) Integer.MAX_VALUE)
                                {
                                    frame.showError("pixel size too small - try reducing the Field of View first");
                                    return;
                                }

                                frame.setResamplingCuboid(resamplingCuboidClone);
                                frame.updateCuboidFields();
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            frame.showError("illegal pixel size: " + sizeStr);
                        }
                    return;
                } // end if it was this one
        } // end if the resampling cuboid is not null
    } // end actionPerformed() method
} // end PixelSizeChangeListener inner class
