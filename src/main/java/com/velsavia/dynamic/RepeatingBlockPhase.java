package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Defines a Repeating Block phase.
 */
class RepeatingBlockPhase extends Phase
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
