package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class defining an abstract phase in a correlate design.
 */
abstract class Phase
{
    /*
     * Protected fields
     */

    /**
     * Onset of the phase.  Either time (float) or a scan number (integer-valued float) within a (repeating) acquisition.
     * The time t=0 is defined as the start of the first acquisition scan.  The first acquisition scan is scan number 1,
     * corresponding to images (if any) with a time value between zero and
     * <i>t<sub>b</sub></i>.
     */
    protected final float onset;

    /**
     * Main constructor, for an onset specified as a scan number.
     *
     * @param onset initial onset scan after t=0 (scan numbers start at 1).
     *
     * @throws InvalidArgumentException if <i>onset</i> is invalid.
     */
    protected Phase(int onset) throws InvalidArgumentException
    {
        // Scan numbers start at 1, so negative and zero onsets are both rejected. Each case has
        // its own message.
        if (onset < 0)
            throw new InvalidArgumentException("invalid negative correlate onset scan number (" + onset + ")");
        if (onset == 0)
            throw new InvalidArgumentException("invalid correlate onset scan number (zero)");
        this.onset = onset;
    }

    /**
     * Main constructor, for an onset specified in epoch time units.
     *
     * @param onset initial onset time after t=0.
     */
    protected Phase(float onset) throws InvalidArgumentException
    {
        // A time onset of zero is allowed, since t=0 is the start of the first scan.
        if (onset < 0)
            throw new InvalidArgumentException("invalid negative correlate onset time");
        this.onset = onset;
    }

    /**
     * Default constructor.
     */
    protected Phase()
    {
        // Sets onset to 0 without the scan-number checks of the int constructor.
        this.onset = 0;
    }

    /**
     * Gets the XML element for this Phase, to be added to a Document.
     *
     * @param doc the XML Document.
     *
     * @return the XML element containing element for this Phase.
     */
    abstract Element getElement(Document doc);

    /**
     * Gets an array of design values for this Phase.
     *
     * @param nScans         number of scans in an acquisition.
     * @param epochTUnits    time (in seconds) between acquisition events - only supply this value if <i>tUnits</i>
     *                       is <i>TUnits.TIME</i>.
     * @param tUnits         design units - scans or epochs.
     * @param noiseElimMatrix      optional noise elimination matrix for the associated correlate
     * @return the array of design values.
     * @throws InvalidArgumentException of an argument is invalid.
     */
    abstract float[] getDesign(final Integer nScans,
                               final Float epochTUnits,
                               final GLMCorrelates.TUnits tUnits,
                               final float[] noiseElimMatrix)
        throws InvalidArgumentException;

    /*
     * Protected methods.
     */

    /**
     * Creates the array for a design.
     *
     * @param nScans      number of scans (time-points).
     * @param epochs      time (in seconds) between images - only allowed if <i>tUnits</i>
     *                    is <i>TUnits.TIME</i>.
     * @param tUnits      scan or epoch time units.
     * @return the array of design values.
     * @throws InvalidArgumentException if any of the arguments are invalid.
     */
    protected float[] getDesign(final Integer nScans,
                                final Float epochs,
                                final GLMCorrelates.TUnits tUnits)
        throws InvalidArgumentException
    {
        // Checked before anything unboxes nScans, including the array length at the end.
        if (nScans == null)
            throw new InvalidArgumentException("number of time points is not set");

        // Only scan units check nScans against 1 and the onset against nScans. Time units check
        // only the time between images.
        if (tUnits == GLMCorrelates.TUnits.SCAN)
        {
            if (nScans < 1)
                throw new InvalidArgumentException("invalid number of time points ("
                                                + nScans
                                                + ")");

            // An onset equal to nScans is accepted, because that is the last scan.
            if (onset > nScans)
                throw new InvalidArgumentException("invalid scan number for correlate onset ("
                                                + onset
                                                + ")");

        }
        else
        {  // time units
            // Checked before the comparison below unboxes epochs.
            if (epochs == null)
                throw new InvalidArgumentException("time between images has not been set");

            if (epochs <= 0)
                throw new InvalidArgumentException("invalid time between images ("
                                                + epochs
                                                + ")");
        }

        // set up array
        return new float[nScans];
    }
}
