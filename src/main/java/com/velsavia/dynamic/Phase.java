package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.e.Expression;
import com.velsavia.e.ExpressionParser;
import com.velsavia.e.Parameter;
import com.velsavia.e.ParseException2;
import java.util.LinkedList;
import java.util.List;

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

	/**
	 * Class defining a correlate phase with a step onset and duration.
	 */

	static class BlockPhase extends Phase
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

	/**
	 * Class defining a correlate Phase specified by a function of time.
	 */
	static class FunctionPhase extends Phase
	{
	    /**
	     * The parsed formula, evaluated once per sample.
	     */
	    final Expression function;
	    private final Parameter tParam;

	    /**
	     * Main constructor for a correlate Phase specified by a function of time.
	     *
	     * @param onset         initial onset of the correlate Phase (scan numbers start at 1).
	     * @param expressionStr the function, containing a variable 't' representing epoch times (time in seconds),
	     *                      or scan number.
	     *
	     * @throws InvalidArgumentException if <i>expressionStr</i> cannot be parsed.
	     */
	    FunctionPhase(float onset,
	                  String expressionStr) throws InvalidArgumentException
	    {
	        super(onset);

	        // parse the function
	        ExpressionParser expParser = new ExpressionParser();
	        List<Parameter> paramList = new LinkedList<Parameter>();
	        // The formula's variable is "t". This Parameter is kept in tParam so getDesign can set it
	        // before each evaluation.
	        Parameter t_Param = new Parameter("t", 0.0);
	        paramList.add(t_Param);
	        expParser.setParameters(paramList);  // set parameters
	        try
	        {
	            this.function = expParser.parse(expressionStr);
	        }
	        catch (ParseException2 e)
	        {
	            // Parse failures are reported with the formula text and the parser's message.
	            throw new InvalidArgumentException("invalid formula \"" + expressionStr + "\"" + ": " + e.getMessage());
	        }
	        this.tParam = t_Param;
	    }

	    /**
	     * Gets an array of design values for this correlate Phase.
	     *
	     * @param nScans         number of scans in an acquisition.
	     * @param epochTUnits    number of time units (time in seconds of each epoch) between acquisition events.
	     * @param tUnits         units of time (scans or epochs).
	     * @param noiseElimMatrix      optional noise elimination matrix for the associated correlate
	     * @return the array of design values.
	     * @throws InvalidArgumentException if any of the arguments are invalid.
	     */
	    @Override
	    float[] getDesign(final Integer nScans,
	                      final Float epochTUnits,
	                      final GLMCorrelates.TUnits tUnits,
	                      final float[] noiseElimMatrix)
	        throws InvalidArgumentException
	    {
	        // Validates the arguments and returns a zero-filled array of nScans elements.
	        float[] result = super.getDesign(nScans, epochTUnits, tUnits);

	        // set up array
	        if (tUnits == GLMCorrelates.TUnits.SCAN)
	        {
	            for (int i = 0; i < result.length; i++)
	            {
	                // For an integer onset, u first reaches 0 at index onset - 1. For example, onset 3
	                // gives u = -1 at index 1 and u = 0 at index 2.
	                final float u = (float)i - this.onset + 1;  // counting from scan zero (i.e. time t=0)
	                if (u >= 0.0f)
	                {
	                    // Each evaluation reads tParam, so every sample overwrites it before
	                    // evaluating.
	                    this.tParam.setValue(u);  // set the value of the parameter
	                    result[i] = (float)this.function.evaluate();
	                }
	                else
	                    result[i] = 0.0f;
	            }
	        }
	        else
	        {  // time units
	            for (int i = 0; i < result.length; i++)
	            {
	                // t is measured from the onset. For example, with epoch 2 and onset 3, index 1
	                // gives t = -1 (value 0) and index 2 gives t = 1.
	                final float t = (float)i * epochTUnits - this.onset;
	                if (t >= 0.0f)
	                {
	                    this.tParam.setValue(t);   // set the value of the parameter
	                    result[i] = (float)this.function.evaluate();
	                }
	                else
	                    result[i] = 0.0f;
	            }
	        }

	        // The same truncated convolution as in BlockPhase: terms past the last scan are dropped.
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
	     * Gets the XML element for this correlate Phase, to be added to a Document.
	     *
	     * @param doc the XML Document.
	     *
	     * @return the XML element containing element for this Phase.
	     */
	    @Override
	    Element getElement(final Document doc)
	    {
	        final Element phaseElement = doc.createElement("Phase");
	        Element functionPhaseElement = doc.createElement("FunctionPhase");
	        phaseElement.appendChild(functionPhaseElement);
	        functionPhaseElement.setAttribute("Onset", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.onset));
	        // Written from the parsed Expression's string form, which the panel also displays.
	        functionPhaseElement.setAttribute("Formula", this.function.toString());

	        return phaseElement;
	    }

	}

	/**
	 * Defines a Repeating Block phase.
	 */
	static class RepeatingBlockPhase extends Phase
	{
	  /**
	   * <code>true</code> if the period starts with rest.
	   */
	  final boolean restFirst;

	  /**
	   * Rest period duration, in scans/seconds.
	   */
	  final float restDuration;

	  /**
	   * Stimulus duration, in scans/seconds.
	   */
	  final float stimulusDuration;

	  /**
	   * Creates a RepeatingBlockPhase with specified parameters.
	   * <p/>
	   * All parameters must be set, or an InvalidArgumentException will be thrown.
	   *
	   * @param restDuration     duration of the rest period in image scans.
	   * @param stimulusDuration duration of the stimulus period in image scans.
	   * @param restFirst        <code>true</code> if the period starts with rest.
	   */
	  RepeatingBlockPhase(final int restDuration, final int stimulusDuration,
	                      final boolean restFirst)
	          throws InvalidArgumentException
	  {
	    // The scan onset is 1-based. With rest first, the stimulus starts one scan after the rest
	    // period; otherwise it starts at scan 1. For example, rest 10 gives onset 11. This is computed
	    // before the durations are checked, because the super call must come first.
	    super(restFirst ? (restDuration + 1) : 1);

	    this.restFirst = restFirst;

	    if (restDuration < 1)
	      throw new InvalidArgumentException("invalid rest-period duration (" + restDuration + ")");
	    this.restDuration = restDuration;

	    if (stimulusDuration < 1)
	      throw new InvalidArgumentException("invalid stimulus duration (" + stimulusDuration + ")");
	    this.stimulusDuration = stimulusDuration;
	  } // constructor


	  /**
	   * Creates a RepeatingBlockPhase with specified parameters.
	   * <p/>
	   * All parameters must be set, or an InvalidArgumentException will be thrown.
	   *
	   * @param restFirst        <code>true</code> if the period starts with rest.
	   * @param restDuration     duration of the rest period, in seconds.
	   * @param stimulusDuration duration of the stimulus period, in seconds.
	   */
	  RepeatingBlockPhase(final boolean restFirst,
	                      final float restDuration,
	                      final float stimulusDuration)
	          throws InvalidArgumentException
	  {
	    // The time onset is 0-based, in seconds. With rest first, the stimulus starts at restDuration;
	    // otherwise it starts at 0.
	    super(restFirst ? restDuration : 0f);

	    this.restFirst = restFirst;

	    // The seconds form also requires at least 1 for each duration, so a 0.5-second period is
	    // rejected.
	    if (restDuration < 1)
	      throw new InvalidArgumentException("invalid rest-period duration (" + restDuration + ")");
	    this.restDuration = restDuration;

	    if (stimulusDuration < 1)
	      throw new InvalidArgumentException("invalid stimulus duration (" + stimulusDuration + ")");
	    this.stimulusDuration = stimulusDuration;
	  } // constructor


	  @Override
	  Element getElement(final Document doc)
	  {
	    // Durations are written with four decimal places in both unit modes. In scan mode, 10 becomes
	    // a decimal string rather than an integer.
	    final Element result = doc.createElement("RepeatingBlock");

	    result.setAttribute("RestFirst", Boolean.toString(this.restFirst));
	    result.setAttribute("RestDuration", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.restDuration));
	    result.setAttribute("StimulusDuration", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.stimulusDuration));

	    return result;
	  } // getElement() method


	  @Override
	  float[] getDesign(final Integer nTimePoints,
	                    final Float timeBetweenImages,
	                    final GLMCorrelates.TUnits tUnits,
	                    final float[] hrf)
	          throws InvalidArgumentException
	  {
	    float[] result = super.getDesign(nTimePoints, timeBetweenImages, tUnits);

	    if (tUnits == GLMCorrelates.TUnits.SCAN)
	    {
	      if (nTimePoints == null)
	        throw new InvalidArgumentException("the number of time points has not been set");

	      // At least one full rest-plus-stimulus cycle must fit in the time points.
	      if (nTimePoints < this.restDuration + this.stimulusDuration)
	        throw new InvalidArgumentException("invalid number of time points (" + nTimePoints + ") for this block design");

	      for (int t = 0; t < result.length; t++)
	      {
	        // repeat the block design if we have enough time
	        int reducedTime = t % (int)(this.restDuration + this.stimulusDuration);
	        // Example: rest 10, stimulus 5, rest first, so onset 11. Within each 15-scan cycle,
	        // positions 10 to 14 get 1.0. With stimulus first (onset 1), positions 0 to 4 get 1.0.
	        if (reducedTime >= (this.onset - 1) &&
	                reducedTime < (this.onset - 1) + this.stimulusDuration)
	          result[t] = 1.0f;
	      } // for
	    } // if
	    else // seconds
	    {
	      if (timeBetweenImages == null)
	        throw new InvalidArgumentException("time between images has not been set");
	      if (timeBetweenImages <= 0f)
	        throw new InvalidArgumentException("invalid time between images (" + timeBetweenImages + ")");

	      // currentTime is the position within one cycle and wraps at restDuration + stimulusDuration.
	      // Samples that partly overlap a stimulus edge get a fractional value. Example: onset 0,
	      // stimulus 5, rest 10, 2 s between images: times 0 and 2 give 1.0, time 4 gives (5-4)/2 =
	      // 0.5, times 6 to 12 give 0, and time 14 gives (14-13)/2 = 0.5.
	      float currentTime = 0f;
	      for (int t = 0; t < result.length; t++)
	      {
	        if (currentTime >= this.onset)
	        {
	          if (currentTime < this.onset + this.stimulusDuration - timeBetweenImages)
	          {
	            result[t] = 1.0f;
	          }
	          else if (currentTime < this.onset + this.stimulusDuration)
	          {
	            result[t] = (this.onset + this.stimulusDuration - currentTime) / timeBetweenImages;
	          }
	          else if (currentTime < this.onset + this.stimulusDuration + this.restDuration - timeBetweenImages)
	          {
	            result[t] = 0.0f;
	          }
	          else if (currentTime < this.onset + this.stimulusDuration + this.restDuration)
	          {
	            result[t] = (currentTime -
	                    (this.onset + this.stimulusDuration + this.restDuration - timeBetweenImages)) /
	                         timeBetweenImages;
	          }
	        } // if
	        currentTime += timeBetweenImages;
	        if (currentTime >= this.restDuration + this.stimulusDuration)
	          currentTime -= this.restDuration + this.stimulusDuration;
	      } // for
	    } // else

	    // convolve with the HRF
	    if (hrf != null)
	    {
	      // This is a causal convolution. Each sample spreads forward over hrf.length samples, and
	      // contributions past the end of the series are dropped, so the output keeps its length.
	      final float temp[] = new float[nTimePoints];
	      for (int t = 0; t < result.length; t++)
	      {
	        for (int hrft = 0; hrft < hrf.length; hrft++)
	        {
	          if ((t + hrft) < result.length)
	            temp[t + hrft] += result[t] * hrf[hrft];
	        } // for
	      } // for
	      result = temp;
	    } // if

	    return result;
	  } // getDesign() method


	} // RepeatingBlockPhase class
}
