package com.velsavia.disease;

import com.velsavia.util.BitSet;
import com.velsavia.util.InvalidArgumentException;

/**
 * A class to hold Gaussian Mixture Model parameters.
 */
class GaussianMixtureModel
{
  /**
   * Means and variances start at zero because the constructor accumulates sums into them before
   * dividing.
   */
  double gmMean = 0.0D;
  double wmMean = 0.0D;
  double csfMean = 0.0D;
  double gmVariance = 0.0D;
  double wmVariance = 0.0D;
  double csfVariance = 0.0D;
  final double gmWeight;
  final double wmWeight;
  final double csfWeight;

  /**
   * The constructor.
   * <p>
   * @param image     the image data to calculate the Gaussian mixture model from.
   * @param mask      the pixels to exclude from the calculation. If mask == null, the whole image is included.
   * @param gmMask    a mask of the grey matter pixels in the mask.
   * @param wmMask    a mask of the white matter pixels in the mask.
   * @param csfMask   a mask of the CSF pixels in the mask.
   * @throws InvalidArgumentException   if any tissue class contains no pixels.
   */
  GaussianMixtureModel(final float[] image,
                       final BitSet mask,
                       final BitSet gmMask,
                       final BitSet wmMask,
                       final BitSet csfMask)
          throws InvalidArgumentException
  {
    int nGMPixels = 0;
    int nWMPixels = 0;
    int nCSFPixels = 0;
    final int nPixels = image.length;

    for (int i = 0; i < nPixels; i++)
    {
      if (!Float.isNaN(image[i]) && !Float.isInfinite(image[i]))
      {
        if (mask == null || !mask.get(i)) // if we're not masking, or the voxel is not masked out
        {
          // A pixel set in several tissue masks counts only for the first of GM, WM, CSF.
          if (gmMask.get(i))              // grey matter pixel
          {
            this.gmMean += (double) image[i];
            nGMPixels++;
          }
          else if (wmMask.get(i))         // white matter pixel
          {
            this.wmMean += (double) image[i];
            nWMPixels++;
          }
          else if (csfMask.get(i))        // CSF pixel
          {
            this.csfMean += (double) image[i];
            nCSFPixels++;
          }
        }
      }
    }

    // These checks come before the divisions, so no mean or weight is ever taken over an empty
    // class.
    if (nGMPixels == 0)
      throw new InvalidArgumentException("no GM pixels in mask");
    if (nWMPixels == 0)
      throw new InvalidArgumentException("no WM pixels in mask");
    if (nCSFPixels == 0)
      throw new InvalidArgumentException("no CSF pixels in mask");

    this.gmMean /= (double) nGMPixels;
    this.wmMean /= (double) nWMPixels;
    this.csfMean /= (double) nCSFPixels;

    // Weights are class fractions of the counted pixels and sum to one; for example 600 GM, 300 WM
    // and 100 CSF pixels give 0.6, 0.3 and 0.1.
    this.gmWeight = (double) nGMPixels / (nGMPixels + nWMPixels + nCSFPixels);
    this.wmWeight = (double) nWMPixels / (nGMPixels + nWMPixels + nCSFPixels);
    this.csfWeight = (double) nCSFPixels / (nGMPixels + nWMPixels + nCSFPixels);

    // Variances need the final means, so this pass must follow the mean division. It repeats the
    // finite, mask and class tests so each variance covers the same pixels as its mean.
    for (int i = 0; i < nPixels; i++)
    {
      if (!Float.isNaN(image[i]) && !Float.isInfinite(image[i])
              && (mask == null || !mask.get(i))) // not in mask
      {
        if (gmMask.get(i))                       // grey matter pixel
        {
          this.gmVariance += ((double) image[i] - this.gmMean) * ((double) image[i] - this.gmMean);
        }
        else if (wmMask.get(i))                  // white matter pixel
        {
          this.wmVariance += ((double) image[i] - this.wmMean) * ((double) image[i] - this.wmMean);
        }
        else if (csfMask.get(i))                 // CSF pixel
        {
          this.csfVariance += ((double) image[i] - this.csfMean) * ((double) image[i] - this.csfMean);
        }
      }
    }

    // This divides by n, not n − 1. A class whose pixels are all equal gets zero variance, and
    // gaussian then returns NaN for it.
    this.gmVariance /= (double) nGMPixels;
    this.wmVariance /= (double) nWMPixels;
    this.csfVariance /= (double) nCSFPixels;
  }

  /**
   * Gets the density of the mixture model for a particular intensity value.
   * @param intensity  the intensity value.
   */
  double density(final float intensity)
  {
    return gaussian(intensity, this.gmMean, this.gmVariance, this.gmWeight) +
            gaussian(intensity, this.wmMean, this.wmVariance, this.wmWeight) +
            gaussian(intensity, this.csfMean, this.csfVariance, this.csfWeight);
  }

  /**
   * Gets the density in grey matter for a particular intensity value.
   * @param intensity  the intensity value.
   */
  private double gmComponent(final float intensity)
  {
    return gaussian(intensity, this.gmMean, this.gmVariance, 1.0D);
  }

  /**
   * Gets the density in white matter for a particular intensity value.
   * @param intensity  the intensity value.
   */
  private double wmComponent(final float intensity)
  {
    return gaussian(intensity, this.wmMean, this.wmVariance, 1.0D);
  }

  /**
   * The square root of 2 pi, the normalising constant of a Gaussian.
   */
  private static final double SQRT_TWO_PI = StrictMath.sqrt(2.0D * StrictMath.PI);

  private double gaussian(final float intensity, final double mean,
                          final double variance, final double weight)
  {
    final double x = (double) intensity - mean;
    // For intensity at the mean, variance 1 and weight 1, this is 1/sqrt(2π), about 0.3989.
    return weight * StrictMath.exp(-0.5D * x * x / variance) / Math.sqrt(variance) / SQRT_TWO_PI;
  }

  @Override
  public String toString()
  {
    return "GaussianMixtureModel" +
            " GM mu=" + this.gmMean +
            " sig=" + Math.sqrt(this.gmVariance) +
            " f=" + this.gmWeight +
            " WM mu=" + this.wmMean +
            " sig=" + Math.sqrt(this.wmVariance) +
            " f=" + this.wmWeight +
            " CSF mu=" + this.csfMean +
            " sig=" + Math.sqrt(this.csfVariance) +
            " f=" + this.csfWeight;
  }

}
