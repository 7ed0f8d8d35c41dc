package com.velsavia.apps.perfusion;

import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;

/**
 * Class that performs perfusion analysis in a background thread.
 */
public class PerfusionWorker extends AbstractDynamicWorker
{
  /**
   * The model name.
   */
  private final static String modelName = "Perfusion";

  /**
   * Create a new perfusion worker specifying input and output images (command-line interface).
   *
   * @param timeSeriesImages the input images.
   * @param outputBasename   the basename for the output images.
   * @param writeROI         true if an ROI is to be written out.
   * @param nBaseline        the number of slices to use for baseline signal.
   * @param nCandidatePixels the number of candidate pixels defining the
   *                         number of voxels in ROI to be processed, or zero to do all voxels.
   * @param timeStep         the time between successive images.
   * @param arrivalTime      the arrival time of the contrast agent bolus.
   * @param endTime          the end time.
   * @param sequenceType     the type of acquisition sequence.
   * @param relaxivity       the contrast agent relaxivity.
   * @param repetitionTime   the repetition time.
   * @param t10              the pre-contrast T<sub>1</sub>.
   * @param haematocrit      the haematocrit.
   * @param brainBloodVolume the brain blood volume.
   * @param relativeCBV      the relative CBV, or null.
   * @param neighbourhoodSize the neighbourhood size.
   * @param aifROIName       the name of a ROI file that defines an ROI in which the
   *                         arterial input function is to be determined, or null.
   * @param brainROIFilename the second file name used by the analysis.
   * @param minCurveResponses the minimum number of curve responses.
   * @param minCurveVariation the minimum curve variation.
   * @param verbose          if true, some output will be written to the terminal as the model is fitted.
   * @param svdThreshold     the threshold to use in Singular Value Decomposition (between 0 and 100%).
   * @param writeAIFROI      if true, write the AIF ROI file out.
   * @param registrationDeltaT the registration time step, or null.
   * @param overlayImage     the image to overlay parameter data on.
   * @param outputCorregisterNii the output co-registration file.
   * @param writeBrainROI    if true, write the brain ROI.
   * @param brainFinderParam the brain finder parameter.
   * @param useGPU           use GPU processing if possible.
   * @param showDebugWindow  if true, show a window displaying information for debugging.
   * @throws InvalidArgumentException    if any of the arguments is invalid.
   */
  PerfusionWorker(final ReadableImage[] timeSeriesImages,
                  final String outputBasename,
                  final boolean writeROI,
                  final int nBaseline,
                  final int nCandidatePixels,
                  final float timeStep,
                  final float arrivalTime,
                  final java.lang.Float endTime,
                  final SequenceType sequenceType,
                  final float relaxivity,
                  final float repetitionTime,
                  final float t10,
                  final float haematocrit,
                  final float brainBloodVolume,
                  final java.lang.Double relativeCBV,
                  final int neighbourhoodSize,
                  final String aifROIName,
                  final String brainROIFilename,
                  final int minCurveResponses,
                  final int minCurveVariation,
                  final boolean verbose,
                  final float svdThreshold,
                  final boolean writeAIFROI,
                  final Float registrationDeltaT,
                  final ReadableImage overlayImage,
                  final File outputCorregisterNii,
                  final boolean writeBrainROI,
                  final float brainFinderParam,
                  final boolean useGPU,
                  final boolean showDebugWindow)
          throws InvalidArgumentException
  {
    // This is the command-line form. There is no AnalysisFrame and there are no model-specific
    // parameters. An invalid SVD threshold is caught when the PerfusionModel is built, and it
    // propagates as InvalidArgumentException before the worker exists. The threshold is also
    // passed on to the superclass.
    super(modelName,
          timeSeriesImages,
          (AnalysisFrame)null,
          outputBasename,
          (String)null,

          (String)null,
          (String)null,
          writeROI,
          nBaseline,
          nCandidatePixels,
          timeStep,
          arrivalTime,
          endTime,
          sequenceType,
          (ModelParams)null,             // model-specific parameters
          (ReadableImage)null,
          relaxivity,
          90.0f,
          repetitionTime,
          t10,
          haematocrit,
          brainBloodVolume,
          relativeCBV,
          new PerfusionModel(svdThreshold),
          neighbourhoodSize,
          aifROIName,
          (String)null,             // no model-specific parameter image
          brainROIFilename,
          minCurveResponses,
          minCurveVariation,
          verbose,
          false,
          svdThreshold,
          writeAIFROI,
          registrationDeltaT,
          overlayImage,
          outputCorregisterNii,
          writeBrainROI,
          brainFinderParam,
          useGPU,
          showDebugWindow);
  }

  /**
   * Create a new perfusion worker specifying input and output images (GUI).
   *
   * @param analysisFrame the AnalysisFrame that is managing this worker.
   * @param nBaseline     the number of slices to use for baseline signal.
   * @param modelParams   the model-specific parameters.
   * @param svdThreshold  the threshold to use in Singular Value Decomposition (between 0 and 100%).
   * @throws InvalidArgumentException    if any of the arguments is invalid.
   */
  PerfusionWorker(final com.velsavia.apps.perfusion.AnalysisFrame analysisFrame,
                  final String outputBasename,
                  final boolean writeROI,
                  final int nBaseline,
                  final int nCandidatePixels,
                  final float timeStep,
                  final float arrivalTime,
                  final java.lang.Float endTime,
                  final SequenceType sequenceType,
                  final ModelParams modelParams,
                  final float relaxivity,
                  final float repetitionTime,
                  final float t10,
                  final float haematocrit,
                  final float brainBloodVolume,
                  final java.lang.Double relativeCBV,
                  final int neighbourhoodSize,
                  final String aifROIName,
                  final String brainROIFilename,
                  final int minFittableResponses,
                  final int minCurveVariation,
                  final boolean useGPU,
                  final boolean verbose,
                  final float svdThreshold,
                  final boolean writeAIFROI,
                  final Float registrationDeltaT,
                  final ReadableImage overlayImage,
                  final File outputCorregisterNii,
                  final boolean writeBrainROI,
                  final float brainFinderParam)
          throws InvalidArgumentException
  {
    // This is the GUI form. The images come as null here, and the AnalysisFrame and model
    // parameters are passed in. PerfusionModel applies the same threshold check as the
    // command-line form, and the last two superclass flags are always false.
    super(modelName,
          (ReadableImage[])null,    // images not specified
          analysisFrame,
          outputBasename,
          (String)null,

          (String)null,
          (String)null,
          writeROI,
          nBaseline,
          nCandidatePixels,
          timeStep,
          arrivalTime,
          endTime,
          sequenceType,
          modelParams,
          (ReadableImage)null,
          relaxivity,
          90.0f,
          repetitionTime,
          t10,
          haematocrit,
          brainBloodVolume,
          relativeCBV,
          new PerfusionModel(svdThreshold),
          neighbourhoodSize,
          aifROIName,
          (String)null,             // no model-specific parameter image
          brainROIFilename,
          minFittableResponses,
          minCurveVariation,
          useGPU,
          verbose,
          svdThreshold,
          writeAIFROI,
          registrationDeltaT,
          overlayImage,
          outputCorregisterNii,
          writeBrainROI,
          brainFinderParam,
          false,
          false);
  }

  /**
   * Perform any processing on the output images specific to the class which
   * extended AbstractDynamicWorker.  Here this adds subclass-specific detail to the audit trail.
   *
   * @param illegalImages the output image(s) to be processed.
   */
  @Override
  void setOutputImages(final WritableImage[] illegalImages)
  {
    // An IOException stops the loop, so the remaining images get no audit entries. With assertions
    // disabled the failure is otherwise silent.
    try
    {
      // An empty array adds nothing. Every element must be non-null.
      for (int i = 0; i < illegalImages.length; i++)
      {
        // Each entry is added once per image, in the same order on every image.
        illegalImages[i].appendAuditInfo(
                "Class that created this image",
                PerfusionWorker.class.getName());
        illegalImages[i].appendAuditInfo("Echo_Time", Float.toString(repetitionTime * 1000.0f) + "ms");
        illegalImages[i].appendAuditInfo("Tissue_Haematocrit", Float.toString(arterialHaematocrit));
        illegalImages[i].appendAuditInfo("SVD_Threshold", Float.toString(brainFinderParam) + "%");
      }
    }
    catch (IOException we)
    {
      assert false : we.getMessage();
    }
  }
}
