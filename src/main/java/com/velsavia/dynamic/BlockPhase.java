package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class defining a correlate phase with a step onset and duration.
 */

class BlockPhase extends Phase
{
    /**
     * Duration is in the same units as onset: a whole number of scans, or seconds.
     */
    final float duration;

    /**
     * Main constructor for a phase with onset and duration specified as acquisition scan numbers.
     *
     * @param onset    initial onset of the Phase (scan numbers start at 1).
     * @param duration duration of the Phase (number of scans).
     *
     * @throws InvalidArgumentException if <i>onset</i> or <i>duration</i> are invalid.
     */
    BlockPhase(int onset, int duration) throws InvalidArgumentException
    {
        super(onset);

        // A scan duration must cover at least one scan.
        if (duration < 1)
            throw new InvalidArgumentException("invalid correlate duration (" + duration + ")");

        this.duration = (float)duration;
    }

    /**
     * Main constructor for a phase with onset and duration specified in epoch time units.
     *
     * @param onset    initial onset of the Phase.
     * @param duration duration of the Phase.
     *
     * @throws InvalidArgumentException if <i>onset</i> or <i>duration</i> are invalid.
     */
    BlockPhase(float onset, float duration) throws InvalidArgumentException
    {
        super(onset);

        if (duration <= 0)
            throw new InvalidArgumentException("invalid correlate duration (" + duration + ")");

        this.duration = duration;
    }

    /**
     * Gets an array of design values for this Phase.
     *
     * @param nScans         number of scans in an acquisition.
     * @param epochTUnits    time between acquisition events (time in seconds of each epoch)- only allowed if <i>tUnits</i>
     *                       is <i>TIME</i>.
     * @param tUnits         design units (scans, or time).
     * @param noiseElimMatrix      optional noise elimination matrix for the associated correlate
     * @return the array of design values.
     * @throws InvalidArgumentException if an argument is invalid.
     */
    @Override
    float[] getDesign(final Integer nScans,
                      final Float epochTUnits,
                      final GLMCorrelates.TUnits tUnits,
                      final float[] noiseElimMatrix)
        throws InvalidArgumentException
    {
        // Validates nScans, units and epoch, and returns a zero-filled array of nScans elements.
        // Only the samples inside the phase are set below.
        float[] result = super.getDesign(nScans, epochTUnits, tUnits);

        if (tUnits == GLMCorrelates.TUnits.SCAN)
        {
            if (nScans < 1)
                throw new InvalidArgumentException("invalid number of time points ("
                                                + nScans
                                                + ")");

            if (onset > nScans)
                throw new InvalidArgumentException("invalid scan number for correlate onset ("
                                                + onset
                                                + ")");

            // The last covered scan is onset + duration - 1. For example, onset 3 and duration 4
            // end at scan 6, so nScans must be at least 6.
            if ((onset + duration - 1) > nScans)
                throw new InvalidArgumentException("invalid scan number for correlate termination ("
                                                + (onset + duration - 1)
                                                + ")");

            for (int i = 0; i < result.length; i++)
            {
                // Index i is scan i + 1. With onset 3 and duration 4 the bounds are 2 and 6, which
                // sets indices 2 to 5, i.e. scans 3 to 6.
                if ((i >= Math.round(onset - 1)) &&
                    (i < Math.round(onset + duration - 1)))
                    result[i] = 1.0f;
            }

        }
        else
        {  // time units
            if (epochTUnits == null)
                throw new InvalidArgumentException("time between images has not been set");

            if (epochTUnits <= 0)
                throw new InvalidArgumentException("invalid time between images ("
                                                + epochTUnits
                                                + ")");

            // set up array
            float time = 0;
            for (int i = 0; i < result.length; i++)
            {
                // Samples starting before the onset keep the zero from allocation. From the onset
                // the value is 1 while a whole epoch fits before the end. Then it is the fraction
                // of the last epoch still inside, then 0. For example, with epoch 2, onset 3 and
                // duration 4 (end 7), time 4 gives 1, time 6 gives 0.5 and time 8 gives 0.
                if (time >= onset)
                {
                    if (time < (onset - epochTUnits))
                        result[i] = 0.0f;

                    else if (time < onset)
                        result[i] = (((time - onset) - epochTUnits) /
                                     epochTUnits);  // fade in from time-epochTUnits to time

                    else if (time < (onset + duration - epochTUnits))
                        result[i] = 1.0f;

                    else if (time < (onset + duration))
                        result[i] =  (onset + duration - time) / epochTUnits;

                    else
                        result[i] = 0.0f;
                }

                // time is the start of sample i, i * epochTUnits, built up by repeated addition.
                time += epochTUnits;
            }
        }

        // Convolves the design with the matrix and drops terms past the last scan. For example,
        // {0, 1, 1, 0} with {0.5, 0.5} gives {0, 0.5, 1, 0.5}. An empty matrix gives all zeros.
        if (noiseElimMatrix != null)
        {
            final float[] newresult = new float[nScans];
            for (int i = 0; i < result.length; i++)
            {
                for (int j = 0; j < noiseElimMatrix.length; j++)
                {
                    if (i + j < result.length)
                        newresult[i + j] += result[i] * noiseElimMatrix[j];
                    // ignore IRF outwith range
                }
            }
            result = newresult;
        }

        return result;
    }


    /**
     * Gets the XML element for this Phase, to be added to a Document.
     *
     * @param doc the XML Document.
     *
     * @return the XML element containing element for this Phase.
     */
    @Override
    Element getElement(final Document doc)
    {
        final Element phaseElement = doc.createElement("Phase");
        Element blockPhaseElement = doc.createElement("BlockPhase");
        phaseElement.appendChild(blockPhaseElement);
        // Values are written with four decimal places, so finer onset or duration values are not
        // kept in the XML.
        blockPhaseElement.setAttribute("Onset", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.onset));
        blockPhaseElement.setAttribute("Duration", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.duration));

        return phaseElement;
    }

}
