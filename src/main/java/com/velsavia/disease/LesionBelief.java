package com.velsavia.disease;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;

/**
 * To find focal lesions in an intensity image, given tissue probability
 * estimation images in an atlas space.
 * <p>
 * We look for focal areas of bright intensity that match atlas white matter areas.
 */
public class LesionBelief
{
  /**
   * Number of voxels in the volume.
   */
  private final int nVoxels;

  /**
   * Image dimensions.
   */
  private final int nCols;
  private final int nRows;
  private final int nSlices;

  /**
   * Intensity image.
   */
  private final float[] intensities;

  /**
   * Grey matter, white matter and CSF probability images in native space (0 - 1 range inclusive).
   */
  private final float[] gmPrior;
  private final float[] wmPrior;
  private final float[] csfPrior;

  /**
   * Conversion factor to convert a Gaussian FWHM to a sigma.
   */
  private final static double SIGMA_FACTOR = StrictMath.sqrt(2.0D * StrictMath.log(2.0D));

  /**
   * Pixels cannot be lesions unless their white matter prior probability is higher than this.
   */
  private static final float BELIEF_THRESHOLD = 0.2f;

  private final GaussianMixtureModel model;  // Gaussian mixture model of the image

  /**
   * The set of pixels that could be lesions.
   */
  private final BitSet lesionCandidates;

  /**
   * An array of weightings per slice.
   */
  private final float[] sliceWeights;

  /**
   * The constructor.
   * @param image     the intensity image to find lesions in.
   * @param gmPrior      the grey matter probability image in image space.
   * @param wmPrior      the white matter probability image in image space.
   * @param csfPrior     the CSF probability image in image space.
   * @param gmProbability      the grey matter probability image.
   * @param wmProbability      the white matter probability image.
   * @param csfProbability     the CSF probability image.
   * @param nCols     the number of columns of each slice of the image.
   * @param nRows     the number of rows of each slice of the image.
   * @param nSlices   the number of slices to process.
   * @throws InvalidArgumentException     if a tissue class has no pixels, or no slice contains brain.
   */
  public LesionBelief(final float[] image,
                      final float[] gmPrior,
                      final float[] wmPrior,
                      final float[] csfPrior,
                      final float[] gmProbability,
                      final float[] wmProbability,
                      final float[] csfProbability,
                      final int nCols,
                      final int nRows,
                      final int nSlices)
          throws InvalidArgumentException

  {
    this.intensities = image;

    this.gmPrior = gmPrior;
    this.wmPrior = wmPrior;
    this.csfPrior = csfPrior;

    this.nCols = nCols;
    this.nRows = nRows;
    this.nSlices = nSlices;
    this.nVoxels =  nCols * nRows * nSlices;

    // The model is built before the slice weights, so an empty tissue class throws before a volume
    // without brain is detected.
    BitSet gmMask = new BitSet(this.nVoxels);
    BitSet wmMask = new BitSet(this.nVoxels);
    BitSet csfMask = new BitSet(this.nVoxels);
    this.lesionCandidates = new BitSet(this.nVoxels);
    BitSet brainMask = new BitSet(this.nVoxels);

    // A voxel is brain only if both the priors and the probabilities sum to more than 0.5. All
    // seven arrays need at least nVoxels values.
    for (int i = 0; i < this.nVoxels; i++)
    {
      // weed out pixels that aren't part of the brain.
      if ((gmPrior[i] + wmPrior[i] + csfPrior[i]) > 0.5f && (gmProbability[i] + wmProbability[i] + csfProbability[i]) > 0.5f)
      {
        // A brain voxel joins a class only when that class strictly leads in both priors and
        // probabilities. Ties or disagreement leave it in brainMask but outside the mixture model.
        brainMask.set(i);
        // assign this pixel to be GM/WM/CSF based on the priors and the probabilities
        if ((gmPrior[i] > wmPrior[i]) &&
                (gmPrior[i] > csfPrior[i]) &&
                (gmProbability[i] > wmProbability[i]) &&
                (gmProbability[i] > csfProbability[i]))
          gmMask.set(i);
        else if ((wmPrior[i] > gmPrior[i]) &&
                (wmPrior[i] > csfPrior[i]) &&
                (wmProbability[i] > gmProbability[i]) &&
                (wmProbability[i] > csfProbability[i]))
          wmMask.set(i);
        else if ((csfPrior[i] > gmPrior[i]) &&
                (csfPrior[i] > wmPrior[i]) &&
                (csfProbability[i] > gmProbability[i]) &&
                (csfProbability[i] > wmProbability[i]))
          csfMask.set(i);

        // Candidates depend only on the WM prior, not on the class assigned above.
        if (wmPrior[i] > BELIEF_THRESHOLD)
          this.lesionCandidates.set(i); // it's a lesion candidate
      }
    }

    // calculate the Gaussian mixture model from the pixels assigned to a tissue class
    this.model = new GaussianMixtureModel(image,
                                          null,
                                          gmMask,
                                          wmMask,
                                          csfMask);

    // calculate weights per slice, so the lesion beliefs become lower for slices at the
    // inferior and superior ends of the volume
    this.sliceWeights = computeSliceWeights(brainMask);
  }

  /**
   * Gets the belief image for grey matter lesions.
   * @return   an array of floats containing the GM lesion image (from zero to +ve infinity).
   */
  public float[] gmLesionBelief()
  {
    float[] beliefImage = new float[this.nVoxels];

    int nxy = this.nCols * this.nRows;

    for (int i = 0; i < this.nVoxels; i++)
    {
      // Voxels are stored slice by slice, so the index divided by the slice area gives the slice.
      final int slice = i / nxy;
      // NaN intensities fail this test, and voxels not brighter than the GM mean keep belief zero.
      if (this.intensities[i] > this.model.gmMean)
      {
        // brighter than mean grey matter: this may be a grey matter lesion
        final double deviation = this.intensities[i] - this.model.gmMean;
        beliefImage[i] = this.gmPrior[i];
        beliefImage[i] *= (float) (1.0D - StrictMath.exp(-(0.5D * deviation * deviation / this.model.gmVariance)));
        beliefImage[i] *= this.sliceWeights[slice];
      }
    }

    return beliefImage;
  }

  /**
   * Gets the belief image for white matter lesions.
   * @return   an array of floats containing the WM lesion image (from zero to +ve infinity).
   */
  public float[] wmLesionBelief()
  {
    float[] beliefImage = new float[this.nVoxels];

    int nxy = this.nCols * this.nRows;
    final double sigma = StrictMath.sqrt(this.model.wmVariance);
    // The threshold sits SIGMA_FACTOR / 2, about 0.589 standard deviations, above the WM mean; WM
    // mean 100 and sigma 10 give about 105.9.
    final double threshold = this.model.wmMean + sigma * SIGMA_FACTOR / 2.0D;

    for (int i = 0; i < this.nVoxels; i++)
    {
      final int slice = i / nxy;
      if (this.lesionCandidates.get(i) && this.intensities[i] > threshold)
      {
        // bright inside brain: this may be white matter lesion
        final double deviation = this.intensities[i] - threshold;
        // Deviation is measured from the threshold, so belief rises from zero there. With sigma
        // 10, an intensity 10 above threshold gives the WM prior times about 0.393 times the slice
        // weight.
        beliefImage[i] = this.wmPrior[i];
        beliefImage[i] *= (float) (1.0D - StrictMath.exp(-0.5 * deviation * deviation / this.model.wmVariance));
        beliefImage[i] *= this.sliceWeights[slice];
      }
    }

    return beliefImage;
  }

  /**
   * Calculates a weight per slice, which is one for the central slices and falls
   * to zero at the most inferior and superior brain slices.
   * <p>
   * @param brainMask   mask of which pixels are part of the brain.
   * @return the array of weights.
   * <p>
   * @throws InvalidArgumentException  if no slices contain brain.
   */
  private float[] computeSliceWeights(final BitSet brainMask)
          throws InvalidArgumentException
  {
    // find the most inferior slice
    int inferiorSlice = -1;
    int nxy = this.nCols * this.nRows;
    // The outer test stops after the first slice holding brain, giving the lowest such index.
    for (int slice = 0; slice < this.nSlices && inferiorSlice == -1; slice++)
    {
      int sliceStart = slice * nxy;
      for (int i = 0; i < nxy; i++)
      {
        if (brainMask.get(sliceStart + i))
        {
          inferiorSlice = slice;
        }
      }
    }
    if (inferiorSlice == -1)
      throw new InvalidArgumentException("could not find the most inferior brain slice");

    // find the most superior slice
    int superiorSlice = -1;
    for (int slice = this.nSlices - 1; slice >= 0 && superiorSlice == -1; slice--)
    {
      int sliceStart = slice * nxy;
      for (int i = 0; i < nxy; i++)
      {
        if (brainMask.get(sliceStart + i))
        {
          superiorSlice = slice;
        }
      }
    }
    if (superiorSlice == -1)
      throw new InvalidArgumentException("could not find the most superior brain slice");

    final int brainSlices = superiorSlice - inferiorSlice;
    // For example, inferior slice 10 and superior slice 36 give a span of 26, rampStart about 20
    // and rampEnd about 31. Weights are zero below slice 10 and about 0.866 at slice 15. They are
    // about 1 from slices 20 to 31, about 0.917 at slice 33, and zero from slice 36 up.
    final float rampStart = inferiorSlice + 0.3846154f * brainSlices;
    final float rampEnd = inferiorSlice + 0.8076923f * brainSlices;

    float[] weights = new float[this.nSlices];
    for (int slice = 0; slice < this.nSlices; slice++)
    {
      // Each ramp branch is reached only when its denominator is positive, so a zero-length ramp
      // never divides by zero. When inferior and superior coincide, every weight is zero and so
      // are all beliefs.
      if (slice < inferiorSlice)
        weights[slice] = 0.0f;
      else if (slice < rampStart)
        weights[slice] = (float) Math.sqrt(1.0D - (slice - rampStart) * (slice - rampStart) / (rampStart - inferiorSlice) / (rampStart - inferiorSlice));
      else if (slice < rampEnd)
        weights[slice] = 1.0f;
      else if (slice < superiorSlice)
        weights[slice] = (float) Math.sqrt(1.0D - (slice - rampEnd) * (slice - rampEnd) / (superiorSlice - rampEnd) / (superiorSlice - rampEnd));
      else
        weights[slice] = 0.0f;
    }

    return weights;
  }

  public static void main(String[] args)
  {
    // load the input images and write the lesion belief images
    ReadableImage intensityImage = null;
    WritableImage outputImage = null;
    ReadableImage gmProbabilityImage = null;
    ReadableImage wmProbabilityImage = null;
    ReadableImage csfProbabilityImage = null;
    ReadableImage gmPriorImage = null;
    ReadableImage wmPriorImage = null;
    ReadableImage csfPriorImage = null;
    int nCols = 0;
    int nRows = 0;
    int nSlices = 0;

    try
    {
      // arguments: intensity image, GM prior image, WM prior image, CSF prior image,
      // GM probability image, WM probability image, CSF probability image
      intensityImage = ImageUtils.getReadableImage(args[0]);
      outputImage = ImageUtils.getWritableImage(intensityImage);
      // Dimensions come from the intensity image only, so the other images must have at least as
      // many voxels.
      nCols = intensityImage.getNCols();
      nRows = intensityImage.getNRows();
      nSlices = intensityImage.getNSlices();
      float[] image = intensityImage.getPixelDataType().getPixelsAsFloat(intensityImage.getPix(true));
      intensityImage.close();

      gmPriorImage = ImageUtils.getReadableImage(args[1]);
      float[] gmPrior = gmPriorImage.getPixelDataType().getPixelsAsFloat(gmPriorImage.getPix(true));
      gmPriorImage.close();

      wmPriorImage = ImageUtils.getReadableImage(args[2]);
      float[] wmPrior = wmPriorImage.getPixelDataType().getPixelsAsFloat(wmPriorImage.getPix(true));
      wmPriorImage.close();

      csfPriorImage = ImageUtils.getReadableImage(args[3]);
      float[] csfPrior = csfPriorImage.getPixelDataType().getPixelsAsFloat(csfPriorImage.getPix(true));

      // convert the unsigned values of the prior images to the 0 to 1 range
      for (int i = 0; i < nCols * nRows * nSlices; i++)
      {
        // Stored prior values 0 to 255 map to 0 to 1; for example 128 becomes about 0.502. The
        // probability images are not rescaled.
        gmPrior[i] /= 255.0f;
        wmPrior[i] /= 255.0f;
        csfPrior[i] /= 255.0f;
      }

      gmProbabilityImage = ImageUtils.getReadableImage(args[4]);
      float[] gmProbability = gmProbabilityImage.getPixelDataType().getPixelsAsFloat(gmProbabilityImage.getPix(true));
      gmProbabilityImage.close();

      wmProbabilityImage = ImageUtils.getReadableImage(args[5]);
      float[] wmProbability = wmProbabilityImage.getPixelDataType().getPixelsAsFloat(wmProbabilityImage.getPix(true));
      wmProbabilityImage.close();

      csfProbabilityImage = ImageUtils.getReadableImage(args[6]);
      float[] csfProbability = csfProbabilityImage.getPixelDataType().getPixelsAsFloat(csfProbabilityImage.getPix(true));
      csfProbabilityImage.close();

      LesionBelief lesionBelief = new LesionBelief(image, gmPrior, wmPrior, csfPrior, gmProbability, wmProbability, csfProbability, nCols, nRows, nSlices);
      // Each belief image is put into the one output before its own named write.
      outputImage.putPix(lesionBelief.wmLesionBelief(), true);
      outputImage.write("WMLesionBelief");
      outputImage.putPix(lesionBelief.gmLesionBelief(), true);
      outputImage.write("GMLesionBelief");
      outputImage.close();
    }
    catch (InvalidArgumentException | InvalidImageException e)
    {
      // An empty tissue class or a volume without brain exits with the invalid-image status.
      System.err.println(e.getMessage());
      System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
    }
    catch (IOException e)
    {
      System.err.println(e.getMessage());
      System.exit(ExitStatus.IO_ERROR.getStatus());
    }
    catch (CancelledException e)
    {
      System.err.println("cancelled");
      System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
    }
  }

}
