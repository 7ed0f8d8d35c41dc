package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * The number of samples along an image axis has changed by action on the keyboard.
 */
final class MPRFrame$NSamplesChangeListener implements ActionListener
{
    final MPRFrame frame;

    MPRFrame$NSamplesChangeListener(MPRFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        if (frame.resamplingCuboid != null)
        {
            // The event source must be an VelsaviaFormattedTextField, or the cast throws.
            JTextField field = (VelsaviaFormattedTextField) actionEvent.getSource();
            int[] n = frame.resamplingCuboid.getNSamples();
            // Events from a field that is not one of nSamplesFields change nothing.
            for (int i = 0; i < frame.nSamplesFields.length; i++)
                if (field == frame.nSamplesFields[i])
                {
                    String nStr = field.getText().trim(); // get the number of samples
                    // Empty text restores the current count and leaves the cuboid unchanged.
                    if (nStr == null || nStr.length() <= 0)
                        field.setText(Integer.toString(n[i])); // replace with old value
                    else
                        try
                        {
                            n[i] = Integer.parseInt(nStr); // read in value
                            // A zero or negative count is reported, and both the cuboid and the
                            // field text stay as they were.
                            if (n[i] <= 0)
                            {
                                frame.showError("illegal non-positive number of " + MPRFrame.sampleNames[i]);
                                return;
                            }
                            else // sensible number
                            {
                                Cuboid resamplingCuboidClone = frame.resamplingCuboid.clone(); // get a clone of the cuboid
                                resamplingCuboidClone.setNSamples(i, n[i]); // set the appropriate value
                                // The product is taken in long so that it cannot wrap as an int.
                                // For example, 2048x2048x1024 is 2^32, which is rejected.
                                long nTotalSamples = 1L;
                                for (int nSample : n)
                                    nTotalSamples *= nSample; // check that the total number of samples is still OK
                                // The check comes before setResamplingCuboid, so a rejected count
                                // leaves the frame's cuboid untouched.
                                if (nTotalSamples > (long) Integer.MAX_VALUE)
                                {
                                    frame.showError("too many " + MPRFrame.sampleNames[i]);
                                    return;
                                }

                                frame.setResamplingCuboid(resamplingCuboidClone);
                                frame.updateCuboidFields();
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            frame.showError("illegal number of " + MPRFrame.sampleNames[i] + ": " + nStr);
                        }
                    // Only one field can match, so the loop stops after handling it.
                    return;
                } // end if it was this one
        } // end if the resampling cuboid is not null
    } // end actionPerformed() method
} // end NSamplesChangeListener inner class
