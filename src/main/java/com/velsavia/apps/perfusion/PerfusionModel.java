package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.fourier.DecompositionException;
import com.velsavia.fourier.FitException;
import com.velsavia.fourier.NumericalSettings;
import com.velsavia.fourier.SingularValueDecomposition;
import com.velsavia.fourier.TrapezoidIntegrator;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.WritableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Perfusion model (Ostergaard model) that finds the tissue residue function by deconvolving
 * the tissue concentration curve with the arterial input function, using singular-value decomposition.
 */
class PerfusionModel extends AbstractDynamicContrastModel
{
  /**
   * The blood density in g/mL.
   */
  private final static float bloodDensity = 1.04f;

  /**
   * SVD threshold, as a percentage of the largest singular value.
   */
  private final float svdThreshold;

  /**
   * Temporary workspace for convolution matrix.
   */
  private float[][] convolutionMatrix = (float[][])null;

  /**
   * Temporary work space.
   */
  private float[][] leftSingularVectors = (float[][])null;

  /**
   * Temporary work space.
   */
  private float[] singularValues = null;

  /**
   * Temporary work space.
   */
  private float[][] rightSingularVectors = (float[][])null;

  /**
   * The area under the AIF.
   */
  private double aifArea;

  /**
   * Constructor
   *
   * @param svdThreshold the threshold to use in Singular Value Decomposition (between 0 and 100%).
   * @throws InvalidArgumentException if the SVD threshold is invalid.
   */
  PerfusionModel(final float svdThreshold)
          throws InvalidArgumentException
  {
    // The four parameter names and units are in the same order as the CBF, CBV, MTT and TTP values
    // passed to FitResult at the end of fit, so the two lists must change together.
    super("Perfusion", "Ostergaard model",
          new String[]{"CBF", "CBV", "MTT", "TTP"},
          new String[]{"ml/100g/min", "%", "s", "s"});

    // The threshold must lie strictly between 0 and 100 percent. Both ends are rejected, so the
    // cut-off in decompose is always a proper fraction of the largest singular value.
    if (svdThreshold <= 0.0f)
      throw new InvalidArgumentException("invalid SVD percentage threshold: " +
                                         "must be greater than 0");

    if (svdThreshold >= 100.0f)
      throw new InvalidArgumentException("invalid SVD percentage threshold: " +
                                         "must be less than 100%");

    this.svdThreshold = svdThreshold;
  }

  /**
   * Fits the model to voxel data.
   * <p>
   * The tissue concentration curve is deconvolved with the arterial input function, using the
   * singular-value decomposition of the convolution matrix, to give the residue function.
   *
   * @param concentrations          the concentrations of the contrast agent at each time point.
   *                                The caller promises not to modify this object.
   * @param x                       the x position of the voxel.
   * @param y                       the y position of the voxel.
   * @param slice                   the slice position of the voxel, starting at zero.
   * @param autoCorrelationEstimate the auto-correlation estimate (not used by this model).
   * @param worker                  worker that can be used to monitor whether the user has requested
   *                                cancellation of the fit.
   * @return the fit result.
   * @throws FitException       if the fit fails.
   * @throws CancelledException if it detects that the user has cancelled the fit process.
   */
  @Override
  public FitResult fit(float[] concentrations,
                       final int x,
                       final int y,
                       final int slice,
                       final AutoCorrelationEstimate autoCorrelationEstimate,
                       final MonitorWorker worker)
          throws FitException, CancelledException
  {
    // When the curve is longer than maxTimePoints, it is trimmed by copying. The caller's array is
    // never written to, either way.
    int nImages = concentrations.length;

    // trim the concentrations to the maximum number of time points allowed by the model:
    if (nImages > maxTimePoints)
    {
      nImages = maxTimePoints;
      concentrations = Arrays.copyOf(concentrations, nImages);
    }

    final float dt = getDt();

    // synchronized block to calculate the convolution matrix and its SVD
    // if it hasn't been done yet:
    synchronized (this)
    {
      // The convolution matrix and its SVD are built once per model instance, from the first
      // voxel's dt and length, and then reused for every later voxel. The lock makes sure only one
      // thread builds them.
      if (convolutionMatrix == null)
      {
        // not calculated yet - do it now:
        final double[] aifs = aifModel.getConcentrations(dt);
        aifArea = aifModel.getArea(dt, nImages);

        // prepare for SVD:
        convolutionMatrix = new float[nImages][nImages];
        leftSingularVectors = new float[nImages][nImages];
        singularValues = new float[nImages];
        rightSingularVectors = new float[nImages][nImages];

        if (worker != null)
          if (worker.isCancelled())
            throw new CancelledException();

        // work out the singular value decomposition of the matrix
        try
        {
          // The workspace arrays were just allocated and are still all zero. decompose depends on
          // that, because it accumulates into them and fills only the lower triangle.
          decompose(aifs, nImages, svdThreshold, convolutionMatrix, leftSingularVectors, singularValues, rightSingularVectors);
        }
        catch (InvalidArgumentException iae)
        {
          // The decomposition failure is rethrown as a FitException, so callers only have to
          // handle the exception types that fit declares.
          throw new FitException("singular-value decomposition failed: " + iae.getMessage());
        }
      }
    }

    // work out time to peak:
    float timeToPeak = 0.0f;
    // A later voxel may have more time points than the voxel that set the matrix size. It is
    // clamped so every index stays inside the cached arrays.
    if (nImages > this.leftSingularVectors.length)
      nImages = this.leftSingularVectors.length;

    // TTP is the index of the first strict maximum, times dt. Ties keep the earlier point, and a
    // peak at index 0 gives 0 s. For example, a peak at index 5 with dt = 2 s gives 10 s.
    float peak = concentrations[0];

    for (int i = 1; i < nImages; i++)
    {
      if (concentrations[i] > peak)
      {
        peak = concentrations[i];
        timeToPeak = (float)i;
      }
    }
    timeToPeak *= dt;

    // now work out coefficients = uT*C
    final float coefficients[] = new float[nImages];
    // These are the coefficients U^T C / w. A singular value that decompose zeroed gives a zero
    // coefficient, which makes this a truncated pseudo-inverse and avoids dividing by zero.
    for (int i = 0; i < nImages; i++)
    {
      float sum = 0.0f;
      if (singularValues[i] != 0.0)
      {
        for (int j = 0; j < nImages; j++)
          sum += leftSingularVectors[j][i] * concentrations[j];
        sum = sum / singularValues[i];
      }

      coefficients[i] = sum;
    }

    if (worker != null)
      if (worker.isCancelled())
        throw new CancelledException();

    // get the residue function as flow = v * coefficients
    final float flow[] = new float[nImages];
    // flow = V * coefficients is the deconvolved residue function, scaled by flow.
    for (int i = 0; i < nImages; i++)
    {
      float sum = 0.0f;
      for (int j = 0; j < nImages; j++)
        sum += rightSingularVectors[i][j] * coefficients[j];
      flow[i] = sum;
    }

    // The area under the tissue curve divided by the area under the AIF gives the CBV value that
    // is returned.
    final float cbv = (float)((float)TrapezoidIntegrator.integrate(concentrations, dt) / aifArea);

    float sum = 0.0f;
    // work out MTT from the residue function:
    float maxFlow = flow[0];
    // The sum is the first moment of the drop in the residue function, using mid-interval times of
    // i - 0.5 samples. Dividing by the peak flow normalises it, and multiplying by dt converts it
    // to seconds. For example, if flow falls from 1 to 0 between samples 3 and 4 with dt = 2 s,
    // MTT = 1 * 3.5 * 2 / 1 = 7 s.
    for (int i = 1; i < nImages; i++)
    {
      sum += (flow[i - 1] - flow[i]) * ((float)i - 0.5f);
      if (flow[i] > maxFlow)
        maxFlow = flow[i];
    }

    float mtt;
    // A peak flow that is not positive gives MTT 0 instead of a division by zero or a negative
    // scale.
    if (maxFlow > 0.0f)
      mtt = sum * (dt / maxFlow);
    else
      mtt = 0.0f;


    // return a baseline (zero or NaN) result if evaluation failed
    final float[] fittedCs = new float[nImages];
    // A negative CBV or MTT counts as a failed fit. Depending on the numerical settings, every
    // output and fitted value is either NaN or zero.
    if (cbv < 0.0f || mtt < 0.0f)
    {
      if (NumericalSettings.isNaNOnFailure())
      {
        Arrays.fill(fittedCs, Float.NaN);
        return new FitResult(this, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, fittedCs);
      }
      else
        return new FitResult(this, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, fittedCs);
    }

    float cbf = 0.0f;
    // CBF = CBV / MTT. When MTT is 0, CBF stays 0 instead of becoming infinite.
    if (mtt != 0)
      cbf = cbv / mtt;

    // fitted data is defined by  C_tis = A * x:

    float sumSquaredError = 0.0f;
    // The fitted curve is the convolution matrix times the residue function. The last value in
    // FitResult is the RMS difference from the measured curve.
    for (int i = 0; i < nImages; i++)
    {
      fittedCs[i] = 0.0f;
      for (int j = 0; j < nImages; j++)
        fittedCs[i] += convolutionMatrix[i][j] * flow[j];

      float diff = fittedCs[i] - concentrations[i];
      sumSquaredError += diff * diff;
    }

    final float meanSquaredError = sumSquaredError / (float)nImages;

    if (worker != null)
      if (worker.isCancelled())
        throw new CancelledException();

    // CBF is scaled by 60 (seconds to minutes), by 100 (per 100 g) and by the blood density. For
    // example, 0.01 gives 0.01 * 6000 * 1.04 = 62.4.
    return new FitResult(this,
                         cbf * 100f * 60f * bloodDensity,  // CBF
                         cbv,                              // CBV
                         mtt,                              // MTT
                         timeToPeak,                       // TTP
                         (float)Math.sqrt(meanSquaredError),
                         fittedCs);
  }

  /**
   * Find out whether this model corrects for auto-correlation.
   *
   * @return false: this model does not correct for auto-correlation.
   */
  @Override
  public boolean getCorrectAutoCorrelation()
  {
    return false;
  }

  /**
   * Initialize the Singular Value Decomposition.
   * <p>
   * This is done fresh for every new arterial input function.
   *
   * @param aif       the arterial input function (C_bl).
   * @param nTimes    the number of time points.
   * @param threshold the threshold for SVD (between 0 and 100 percent).
   */
  private static void decompose(final double aif[],
                                final int nTimes,
                                final float threshold,
                                final float[][] tempMatrix,
                                final float[][] tempInverse,
                                final float[] tempArray,
                                final float[][] tempProduct)
          throws InvalidArgumentException
  {
    // All workspaces must be nTimes by nTimes, and w must have length nTimes. A mismatch is a
    // programming error, so it is not reported as invalid input.
    if (tempMatrix.length != nTimes)
      throw new InternalError("mismatch between number of time points in AIF and a array length");
    if (tempMatrix[0].length != nTimes)
      throw new InternalError("mismatch between number of time points in AIF and a[0] array length");
    if (tempInverse.length != nTimes)
      throw new InternalError("mismatch between number of time points in AIF and u array length");
    if (tempInverse[0].length != nTimes)
      throw new InternalError("mismatch between number of time points in AIF and u[0] array length");
    if (tempArray.length != nTimes)
      throw new InternalError("mismatch between number of time points in AIF and w array length");
    if (tempProduct.length != nTimes)
      throw new InternalError("mismatch between number of time points in AIF and v array length");
    if (tempProduct[0].length != nTimes)
      throw new InternalError("mismatch between number of time points in AIF and v[0] array length");

    // set up the lower-triangular convolution matrix, tempMatrix, weighting
    // neighbouring AIF samples in the ratio 1:4:1
    for (int j = 0; j < nTimes; j++)
    {
      // Row j, column i holds aif[j - i], so the matrix is lower triangular and constant along
      // each diagonal. Each entry is a 1:4:1 blend of neighbouring samples divided by 6. For
      // example, a constant AIF of 6 gives 6 wherever both neighbours exist.
      for (int i = 0; i <= j; i++)
      {
        // This assignment only happens when there is a lower neighbour. Otherwise the += below
        // relies on the entry already being zero.
        if (j - i - 1 > 0)
          tempMatrix[j][i] = (float)aif[j - i - 1];

        tempMatrix[j][i] += 4.0 * aif[j - i];

        if (j - i + 1 < nTimes)
          tempMatrix[j][i] += aif[j - i + 1];

        tempMatrix[j][i] /= 6.0f; // weight to take account of Simpson's rule
      }
    }

    // copy the lower triangle of the matrix, and pass the result to the decomposition routines
    for (int j = 0; j < nTimes; j++)
    {
      // tempInverse is passed to the decomposition and then read as the left singular vectors in
      // fit. The matrix is therefore copied into it, which keeps tempMatrix intact for building
      // the fitted curve. Its upper triangle stays zero from allocation.
      for (int i = 0; i <= j; i++)
      {
        tempInverse[j][i] = tempMatrix[j][i];
      }
    }

    try
    {
      SingularValueDecomposition.decompose(tempInverse,
                                           tempArray,
                                           tempProduct);
    }
    catch (DecompositionException e)
    {
      throw new InvalidArgumentException("singular value decomposition of AIF failed: " + e.getMessage());
    }

    // now find the maximum singular value:
    float maxW = Float.NEGATIVE_INFINITY;
    // Absolute values are used, so the cut-off is relative to the largest singular value in
    // magnitude.
    for (int i = 0; i < nTimes; i++)
      if (StrictMath.abs(tempArray[i]) > maxW)
        maxW = StrictMath.abs(tempArray[i]);

    // now zero the singular values below the threshold
    maxW = maxW * threshold / 100f;    // convert the percentage threshold to a fraction

    // Singular values below the fraction of the maximum set by threshold are zeroed. For example,
    // with a maximum of 50 and a threshold of 20%, values below 10 are dropped, and fit then skips
    // them.
    for (int i = 0; i < nTimes; i++)
    {
      if (StrictMath.abs(tempArray[i]) < maxW)
      {
        tempArray[i] = 0.0f;
      }
    }
  }

  /**
   * For testing only.
   */
  public static void main(String[] args)
  {
    // This is a self-contained check. It builds a synthetic data set with known CBF and MTT, runs
    // the full worker on it, and exits with a failure status on any error.
    Platform.init("PerfusionModel", (License)null);
    final float svdThreshold = 0.1f;    // %
    final int nSlices = 500;
    final int nCandidatePixels = 0;
    final int nBaseline = 10;
    final float timeStep = 0.2f;
    final Float endTime = (float)(nSlices - nBaseline - 1) * timeStep;
    final float arrivalTime = 3f;
    final float T1_ab = 40f;
    final float TR = 100f;
    final float T10 = 100f;
    final float haematocrit = 0.0f;
    final float brainBloodVolume = 0.0f;

    final float brainCBF = 0.006410257f;
    final float brainMTT = 8f; // secs

    // These are the expected values. Compare them with the output maps.
    System.out.println("CBV=" + brainCBF * brainMTT * 100f + "%");
    System.out.println("MTT=" + brainMTT + " s");
    System.out.println("CBF=" + brainCBF * 100f * 60f + " mls blood / 100g tissue / minute");

    final String baseName = "testPerfusionMath";
    final String AIFFileName = baseName + ".aif";
    final boolean writeTumourROI = true;
    final float preContrastSignal = 1000f;

    final WritableImage[] input_image = new WritableImage[1];

    try
    {
      input_image[0] = new Analyze75Image((short)2, (short)2, (short)nSlices, (short)1, ANZPixFormat.FLOAT);
      input_image[0].setPixelSpacing(new Float[]{1.01f, 1.01f, 1.01f});
    }
    catch (InvalidImageException e)
    {
      System.err.println("ERROR: " + e.getMessage() + ".");
      e.printStackTrace();
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }
    catch (IOException e)
    {
      System.err.println("ERROR: " + e.getMessage() + ".");
      e.printStackTrace();
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }

    // Each time point is stored as one slice of a 2x2 image. The AIF is (t - arrival)^3 * exp(-t /
    // 1.5) after arrival and 0 before it. The residue function is exp(-t / MTT).
    final float[] aif = new float[nSlices];
    final float[] response = new float[nSlices];
    try (final PrintStream output_response = new PrintStream(new FileOutputStream(new File(AIFFileName))))
    {
      try (final PrintStream output_response2 = new PrintStream(new FileOutputStream(new File(baseName + "Response"))))
      {
        for (int i = 0; i < nSlices; i++)
        {
          final float time = (float)i * timeStep;

          final float cBl;
          if (time < arrivalTime)
            cBl = 0f;
          else
            cBl = (float)(StrictMath.pow(time - arrivalTime, 3) * StrictMath.exp(-time / 1.5));

          aif[i] = cBl;

          response[i] = (float)StrictMath.exp(-time / brainMTT);

          // now work out the theoretical tissue concentration:
          float C_tis_contrast = 0.0f;
          // The tissue curve is CBF times the discrete convolution of the AIF with the residue
          // function, using step timeStep.
          for (int j = 0; j <= i; j++)
            C_tis_contrast += brainCBF * aif[j] * response[i - j] * timeStep;

          output_response.println(time + " " + aif[i]);

          output_response2.println(time + " " + C_tis_contrast);

          // The signal falls exponentially with concentration from the pre-contrast level, to
          // match SequenceType.T2, which is passed to the worker below.
          final float index = preContrastSignal *
                              (float)StrictMath.exp(-T1_ab * (C_tis_contrast * T10) / 1000f);

          float[] img_val = new float[]{index, index, index, index};
          try
          {
            input_image[0].putSlice(img_val, i);
          }
          catch (InvalidImageException e)
          {
            System.err.println("ERROR: " + e.getMessage() + ".");
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
          }
        }
      }
    }
    catch (FileNotFoundException e)
    {
      System.err.println("ERROR: " + e.getMessage() + ".");
      e.printStackTrace();
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }

    try
    {
      input_image[0].write(baseName);
    }
    catch (InvalidImageException e)
    {
      System.err.println("ERROR: " + e.getMessage() + ".");
      e.printStackTrace();
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }
    catch (IOException e)
    {
      System.err.println("ERROR: " + e.getMessage() + ".");
      e.printStackTrace();
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }

    try
    {

      final PerfusionWorker perfusionWorker = new PerfusionWorker(input_image,
                                                                  baseName,
                                                                  writeTumourROI,
                                                                  nSlices,
                                                                  nCandidatePixels,
                                                                  timeStep,
                                                                  arrivalTime,
                                                                  endTime,
                                                                  SequenceType.T2,
                                                                  T1_ab,
                                                                  TR,
                                                                  T10,
                                                                  haematocrit,
                                                                  brainBloodVolume,
                                                                  (Double)null,
                                                                  0,
                                                                  (String)null,
                                                                  AIFFileName,
                                                                  0,
                                                                  0,
                                                                  false,
                                                                  svdThreshold,
                                                                  false,        // do not write the AIF ROI
                                                                  (Float)null,
                                                                  (WritableImage)null,
                                                                  (File)null,
                                                                  false,
                                                                  0.0f,
                                                                  false,
                                                                  false);

      perfusionWorker.execute();
      try
      {
        ExitStatus exitStatus = perfusionWorker.get();
        switch (exitStatus)
        {
          case NORMAL:
            break;

          case CANCELLED_BY_USER:
            System.err.println("ERROR: cancelled.");
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            break;

          default:
            System.err.println("ERROR: " + perfusionWorker.errorMessage);
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            break;
        }
      }
      catch (InterruptedException e)
      {
        System.err.println("Interrupted");
      }
      catch (CancellationException e)
      {
        System.err.println("Cancelled");
      }
      catch (ExecutionException e)
      {
        System.err.println("ERROR: " + e.getMessage());
        e.printStackTrace();
        System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
    }
    catch (InvalidArgumentException e)
    {
      System.err.println("ERROR: " + e.getMessage());
      e.printStackTrace();
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }
    finally
    {
      // The image is closed whatever the outcome, and a failure to close does not change the exit
      // status.
      try
      {
        input_image[0].close();
      }
      catch (InvalidImageException | IOException e)
      {
        // do nothing
      }
    }

    System.exit(ExitStatus.NORMAL.getStatus());
  }
}
