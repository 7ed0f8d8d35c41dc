package com.velsavia.disease;

import com.lowagie.text.DocumentException;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.fourier.FitException;
import com.velsavia.fourier.MatrixSolver;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.LinearROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.stream.IntStream;

/**
 * Tissue classification of registered T1-w (and optionally FLAIR) images into GM/WM/CSF/OTHER using an
 * Expectation-Maximisation algorithm with a Gaussian mixture model, a-priori tissue probability images,
 * bias field estimation and optional Markov Random Field (MRF) regularisation.
 * <p>
 * Optionally, lesion volumes are computed from lesion ROIs, and for multiple time-points the change in GM volume
 * is estimated using the Jacobian integration method.
 */
public class MRFEMClassifier extends MonitorWorker
{
   /**
    * The key for the MRF strength.
    */
   public static final String mrfStrengthKey = "mrfStrength";

   /**
    * The lower bound applied to the log bias field when correcting the images.
    */
   private final static float logHalf = (float)Math.log(0.5);

   /**
    * The number of tissue classes.
    */
   private final static int classCount = 4;

   /**
    * The index of the GM PBIs.
    */
   static final int gmIndex = 0;

   /**
    * The index of the WM PBIs.
    */
   static final int wmIndex = 1;

   /**
    * The index of the CSF PBIs.
    */
   static final int csfIndex = 2;

   /**
    * The index of the other PBIs.
    */
   static final int otherIndex = 3;

   private final static int firstIndex = 0;

   private final static int secondIndex = 1;

   /**
    * The GM colour in the output class images.
    */
   private final static Color grayColor = Color.GRAY;

   /**
    * The WM colour in the output class images.
    */
   private final static Color whiteColor = Color.WHITE;

   /**
    * The CSF colour in the output class images.
    */
   private final static Color lightBlueColor = new Color(170, 221, 229);

   /**
    * The lesion colour in the output class images.
    */
   private final static Color lesionColor = new Color(255, 0, 0);

   /**
    * The threshold for the total prior probability; below this we do not use this pixel.
    */
   private final static float minPriorSum = 0.01f;

   /**
    * Maximum number of classes.
    */
   private final static int maxClasses = 4;

   /**
    * The maximum number of pixels kept in the valid mask used for fitting.
    */
   private final static int maxSeedPixels = 1024 * 1024 / 10;

   /**
    * Mininum number of iterations.
    * The algorithm will not terminate before this number of iterations have been performed.
    */
   private final static int minIterations = 10;

   /**
    * Maximum number of iterations.
    * The algorithm will not loop more than this number of iterations.
    */
   private final static int maxIterations = 150;

   private final static double thresholdSigma = 3.0;

   /**
    * The default in-plane blur (sigma).
    */
   public final static float defaultInPlaneBlur = 5.0f;

   /**
    * The default blur (sigma) in the slice-select direction.
    */
   public final static float defaultSliceBlur = 10.0f;

   /**
    * The floor term used when computing the responsibilities.
    */
   private final static double exponentialFloor = Math.exp(-4.5);

   /**
    * The convergence tolerance.
    * The algorithm will stop iterating when the relative change in the log-likelihood
    * falls below this tolerance.
    */
   private final static double convergenceTolerance = 1e-4;

   /**
    * The relative change in the log-likelihood below which the responsibilities are also updated in each iteration.
    */
   private final static double minDelta = 1e-3;

   /**
    * Initial value of the log-likelihood change.
    */
   private final static float initialSentinel = 1.0e9f;

   /**
    * The frame whose desktop we will use for error messages etc.
    * Set to null if running on the command line.
    */
   private final ImageOrganiserFrame organiserFrame;

   /**
    * Number of image channels (one for T1-w only, two with FLAIR).
    */
   final int channelCount;

   /**
    * The number of T1-weighted images to be classified (similarly, number of FLAIR images).
    */
   final int timePointCount;

   /**
    * The number of columns (x-dimension).
    */
   final int nCols;

   /**
    * The number of rows (y-dimension).
    */
   final int nRows;

   /**
    * The number of slices (z-dimension).
    */
   final int nSlices;

   /**
    * The number of pixels per slice.
    */
   final int slicePixels;

   /**
    * The total number of pixels.
    */
   final int pixelCount;

   /**
    * The pixel width (x-dimension).
    */
   final float pixelWidth;

   /**
    * The pixel height (y-dimension).
    */
   final float pixelHeight;

   /**
    * The pixel depth (z-dimension).
    */
   final float pixelDepth;

   /**
    * Observations (log pixel values).
    * First index is the pixel index, second is the channel index.
    */
   final float[][] observations;

   /**
    * The probability of a voxel being a-priori in each tissue class.
    * First index is the class index, the second index is the pixel index.
    */
   final float[][] priors;

   /**
    * The probabilities of each voxel belonging to each tissue.
    * First index is the time-point index, second index is the tissue index, third index is the pixel index.
    */
   final float[][][] probabilities;

   /**
    * The blurred LV probabilities, indexed by pixel.
    */
   private final float[] lvProbabilities;

   /**
    * The MRF regularisation strength. MRF smoothing is applied if this is positive.
    */
   private final float mrfStrength;

   /**
    * The lesion threshold.
    */
   private final float lesionThreshold;

   /**
    * The Jacobian determinants images.
    * First index is the Jacobian determinants image index (one less than the number of time-points).
    * Second index is the pixel index. Set to null if we are doing a single time-point.
    */
   private final float[][] jacobianDets;

   /**
    * The responsibilities of each class.
    * First index is the class index, the second index is the pixel index.
    */
   final float[][] responsibilities;

   /**
    * The bias fields.
    * First index is the channel index, second is the pixel index.
    */
   float[][] biasField;

   /**
    * The means of the Gaussians for each class.
    * First index is the class index, second index is the channel index.
    */
   final double[][] classMeans;

   /**
    * The covariance matrices of the Gaussians for each class.
    * First index is the class index.
    */
   final double[][][] classCovariances;

   /**
    * The determinants of the covariance matrices of the Gaussians for each class.
    */
   private final double[] classDeterminants;

   /**
    * The inverse of the covariance matrices of the Gaussians for each class.
    */
   private final double[][][] classInvCovariances;

   /**
    * The mask of brain voxels, where the sum of the GM, WM and CSF priors exceeds minPriorSum.
    */
   private final BitSet brainMask;

   /**
    * The masks of pixels inside the brain that have positive, finite values in all inputs and are not lesion,
    * for each time-point.
    */
   final BitSet[] validMasks;

   /**
    * The intersection of the brain mask and all the validMasks, randomly reduced to at most maxSeedPixels pixels.
    */
   final BitSet validMask;

   /**
    * The ROIs for each time-point.
    * First index is the time-point index.
    */
   private final ROI[][] rois;

   /**
    * The masks of lesion pixels for each time-point.
    * First index is the time-point index.
    */
   private final BitSet[] lesionMasks;

   /**
    * The input T1-weighted images for each time-point.
    */
   private final ReadableImage[] t1wImages;

   /**
    * The input FLAIR images we are classifying for each time-point (null if no FLAIR).
    */
   private final ReadableImage[] flairImages;

   /**
    * Output probability images for each time-point (if the images are not written to disk).
    * First index is the time-point index, second index is the class index.
    */
   private final WritableImage[][] probabilityImages;

   /**
    * Output bias-corrected images for each time-point (if the images are not written to disk).
    * First index is the time-point index, second index is the channel index.
    */
   private final WritableImage[][] biasCorrectedImages;

   /**
    * The normalisation factor applied to the Gaussian distribution, (2*pi)^channelCount.
    */
   private final double gaussianNormaliser;

   /**
    * Whether the probability images and bias-corrected images and segmented images should be written to disk or not.
    */
   private final boolean writeImages;

   /**
    * The progress monitor job (normally this).
    */
   private final MonitorWorker progressWorker;

   /**
    * If true, generate report
    */
   private final boolean generateReport;

   /**
    * The name of the output report PDF file.
    */
   private final String outputBaseName;

   /**
    * Whether to close the input images.
    */
   private final boolean closeInputImages;

   /**
    * The title of the classification report
    */
   private final String reportTitle;

   /**
    * Whether to write progress reports to stdout.
    */
   private final boolean verbose;

   /**
    * The weights applied to adjacent probabilities in the 2D plane in the MRF algorithm, if we are using MRF.
    */
   private final float[][] neighbourWeightsXY;

   /**
    * The weights applied to adjacent probabilities in the z-axis in the MRF algorithm, if we are using MRF.
    */
   private final float[][] neighbourWeightsZ;

   /**
    * Smoothed probabilities, see {@link #smoothPosteriors(int)}.
    * First index is the class index, the second index is the pixel index.
    */
   private final float[][] smoothedProbabilities;

   /**
    * The lines for the report.
    */
   final List<String> reportLines = new LinkedList<String>();

   /**
    * The lesion volumes for each time-point in the GM (in ml).
    */
   float[] gmLesionVolumes;

   /**
    * The lesion volumes in WM for each time-point (in ml).
    */
   float[] wmLesionVolumes;

   /**
    * The total lesion volumes for each time-point (in ml).
    */
   float[] totalLesionVolumes;

   /**
    * The GM volumes for each time-point (in ml).
    */
   float[] gmVolumes;

   /**
    * The WM volumes for each time-point (in ml).
    */
   float[] wmVolumes;

   /**
    * The CSF volumes for each time-point (in ml).
    */
   float[] csfVolumes;

   /**
    * The change in GM volumes by the Jacobian integration method for the GM voxels, for each time-point.
    */
   float[] volumeChanges;

   /**
    * The classified images.
    * One for each time-point.
    */
   WritableImage[] classImages = null;


   /**
    * Creates a new classifier.
    *
    * @param frame            the frame whose desktop we will use for error messages, etc.
    * @param progName         the program name.
    * @param t1wImages        the input T1-weighted images to be classified (one or more).
    * @param flairImages      the input FLAIR images, one per T1-weighted image (may be null).
    * @param gmPriorImage     the GM a-priori probability image.
    * @param wmPriorImage     the WM a-priori probability image.
    * @param csfPriorImage    the CSF a-priori probability image.
    * @param lvProbabilityImage the LV probability image.
    * @param jacobianImages   the Jacobian determinants images, one between each pair of successive time-points.
    * @param mrfStrength      the MRF regularisation strength.
    * @param lesionThreshold  the lesion threshold.
    * @param rois             lists of lesion ROIs, per time-point (null if no lesions).
    * @param generateReport   if true, generate PDF classification report.
    * @param writeImages      if true, write the output images to disk; otherwise keep them in memory.
    * @param progressWorker   if not null, a worker on which to monitor progress.
    * @param closeInputImages if true, close the input images automatically on completion.
    * @param outputBaseName   the base name for the output PDF report.
    * @param reportTitle      the title of the classification report.
    * @param verbose          if true, write progress information to the console.
    * @throws InvalidImageException    if any of the images are unusable.
    * @throws InvalidArgumentException if any parameters are invalid.
    * @throws IOException              if there is a problem accessing the probability images.
    */
   public MRFEMClassifier(ImageOrganiserFrame frame,
                          final String progName,
                          final ReadableImage[] t1wImages,
                          final ReadableImage[] flairImages,
                          final ReadableImage gmPriorImage,
                          final ReadableImage wmPriorImage,
                          final ReadableImage csfPriorImage,
                          final ReadableImage lvProbabilityImage,
                          final ReadableImage[] jacobianImages,
                          final float mrfStrength,
                          final ROI[][] rois,
                          final float lesionThreshold,
                          final boolean generateReport,
                          final boolean writeImages,
                          final MonitorWorker progressWorker,
                          final boolean closeInputImages,
                          final String outputBaseName,
                          final String reportTitle,
                          final boolean verbose)
         throws InvalidImageException, InvalidArgumentException, IOException
   {
      super(frame, progName);
      this.organiserFrame = frame;
      // Progress and cancellation go through this worker unless another is given.
      this.progressWorker = (progressWorker == null) ? this : progressWorker;
      this.closeInputImages = closeInputImages;
      this.outputBaseName = outputBaseName;
      this.reportTitle = reportTitle;
      this.verbose = verbose;
      this.t1wImages = t1wImages;
      // The T1-w images set the time-point count and, from the first one, the image grid.
      this.timePointCount = t1wImages.length;
      for (ReadableImage t1wImage : t1wImages) // check the T1-w images are all 3D
      {
         if (t1wImage.getNDim() > 3)
            throw new InvalidImageException("cannot handle " + t1wImage.getNDim() + "-dimensional T1-w images");
      }
      this.flairImages = flairImages;
      // FLAIR images must pair one-to-one with T1-w images; with FLAIR the model has two channels.
      if (flairImages != null && flairImages.length != timePointCount)
         throw new InvalidArgumentException("number of FLAIR images must equal the number of T1-w images");
      // note that FLAIR checks are below

      if (flairImages == null)
      {
         this.channelCount = 1;
      }
      else
      {
         this.channelCount = 2;

         for (ReadableImage flairImage : flairImages) // check the FLAIR images are all 3D
         {
            if (flairImage.getNDim() > 3)
               throw new InvalidImageException("cannot handle " + flairImage.getNDim() + "-dimensional FLAIR images");
         }
      }
      // This is 2*pi, about 6.283, for T1-w only, and 4*pi^2, about 39.48, with FLAIR. It is
      // always used under a square root together with a covariance determinant.
      this.gaussianNormaliser = Math.pow(2.0 * Math.PI, channelCount);

      this.nCols = t1wImages[0].getNCols();
      this.nRows = t1wImages[0].getNRows();
      this.nSlices = t1wImages[0].getNSlices();
      this.slicePixels = nCols * nRows;
      this.pixelCount = nCols * nRows * nSlices;

      // get the prior images
      PixelDataType type1 = gmPriorImage.getPixelDataType();
      PixelDataType type2 = wmPriorImage.getPixelDataType();
      PixelDataType type3 = csfPriorImage.getPixelDataType();
      if (type1 != PixelDataType.UBYTE)
         throw new InvalidArgumentException("GM prior image does not have expected data type " + PixelDataType.UBYTE);
      if (type2 != PixelDataType.UBYTE)
         throw new InvalidArgumentException("WM prior image does not have expected data type " + PixelDataType.UBYTE);
      if (type3 != PixelDataType.UBYTE)
         throw new InvalidArgumentException("CSF prior image does not have expected data type " + PixelDataType.UBYTE);

      PixelDataType type4 = lvProbabilityImage.getPixelDataType();
      if (type4 != PixelDataType.UBYTE)
         throw new InvalidArgumentException("LV probability image does not have expected data type " + PixelDataType.UBYTE);
      // All four pixel arrays are read before the images may be closed; the size checks below use
      // these arrays only.
      Object pixels1 = gmPriorImage.getPix(true);
      Object pixels2 = wmPriorImage.getPix(true);
      Object pixels3 = csfPriorImage.getPix(true);
      Object pixels4 = lvProbabilityImage.getPix(true);
      if (closeInputImages)
      {
         gmPriorImage.close();
         wmPriorImage.close();
         csfPriorImage.close();
         lvProbabilityImage.close();
      }
      if (type1.getNPixels(pixels1) != pixelCount)
         throw new InvalidArgumentException("mismatch in number of pixels in GM prior; expected " + pixelCount +
                                            ", got " + type1.getNPixels(pixels1));
      if (type2.getNPixels(pixels2) != pixelCount)
         throw new InvalidArgumentException("mismatch in number of pixels in WM prior; expected " + pixelCount +
                                            ", got " + type2.getNPixels(pixels2));
      if (type3.getNPixels(pixels3) != pixelCount)
         throw new InvalidArgumentException("mismatch in number of pixels in CSF prior; expected " + pixelCount +
                                            ", got " + type3.getNPixels(pixels3));
      if (type4.getNPixels(pixels4) != pixelCount)
         throw new InvalidArgumentException("mismatch in number of pixels in LV probability; expected " + pixelCount +
                                            ", got " + type4.getNPixels(pixels4));
      priors = new float[classCount][];
      priors[0] = new float[pixelCount]; // gmIndex
      priors[1] = new float[pixelCount]; // wmIndex
      priors[2] = new float[pixelCount]; // csfIndex
      priors[3] = new float[pixelCount]; // otherIndex

      lvProbabilities = new float[pixelCount];

      // convert prior data into float arrays in the range 0 .. 1
      for (int i = 0; i < pixelCount; i++)
      {
         // Priors arrive as 0..255 bytes. Dividing by 255 maps 255 to 1.0 and 128 to about 0.502;
         // the clamps catch anything outside that range.
         priors[0][i] = (float)(type1.getDoubleValue(pixels1, i) / 255.0f);
         if (priors[0][i] < 0.0f)
            priors[0][i] = 0.0f;
         if (priors[0][i] > 1.0f)
            priors[0][i] = 1.0f;

         priors[1][i] = (float)(type2.getDoubleValue(pixels2, i) / 255.0f);
         if (priors[1][i] < 0.0f)
            priors[1][i] = 0.0f;
         if (priors[1][i] > 1.0f)
            priors[1][i] = 1.0f;

         priors[2][i] = (float)(type3.getDoubleValue(pixels3, i) / 255.0f);
         if (priors[2][i] < 0.0f)
            priors[2][i] = 0.0f;
         if (priors[2][i] > 1.0f)
            priors[2][i] = 1.0f;

         // OTHER takes what is left: GM 0.5, WM 0.3 and CSF 0.1 give 0.1. If the three already sum
         // above 1, OTHER is 0, so the four priors can then sum to more than 1.
         priors[3][i] = 1.0f - priors[0][i] - priors[1][i] - priors[2][i];
         if (priors[3][i] < 0.0f)
            priors[3][i] = 0.0f;
         if (priors[3][i] > 1.0f)
            priors[3][i] = 1.0f;

         // The LV probabilities get the same 0..1 scaling and are blurred below.
         lvProbabilities[i] = (float)(type4.getDoubleValue(pixels4, i) / 255.0f);
         if (lvProbabilities[i] < 0.0f)
            lvProbabilities[i] = 0.0f;
         if (lvProbabilities[i] > 1.0f)
            lvProbabilities[i] = 1.0f;
      }

      if (timePointCount > 1)
      {
         // There is one Jacobian image per pair of successive time-points. Three time-points take
         // two images: index 0 for 1 to 2, index 1 for 2 to 3.
         this.jacobianDets = new float[timePointCount - 1][pixelCount];
         for (int i = 0; i < timePointCount - 1; i++)
         {
            PixelDataType type = jacobianImages[i].getPixelDataType();
            Object pixels = jacobianImages[i].getPix(true);
            if (type.getNPixels(pixels) != pixelCount)
               throw new InvalidArgumentException("mismatch in number of pixels in Jacobian determinants image; expected "
                                                  + pixelCount + ", got " + type.getNPixels(pixels));
            // convert Jacobian data into float arrays
            for (int j = 0; j < pixelCount; j++)
            {
               jacobianDets[i][j] = (float)type.getDoubleValue(pixels, j);
            }
         }
      }
      else
      {
         this.jacobianDets = null;
      }

      // get the pixel sizes
      float pixelWidth = 1.0f;
      // Pixel sizes default to 1 mm when the first T1-w image does not set them. They drive the
      // voxel volume, the MRF weights, the blur and the ROI geometry. Only the first T1-w image is
      // consulted; all inputs are taken to share its grid.
      try
      {
         pixelWidth = t1wImages[0].getPixelXSize();
      }
      catch (ParameterNotSetException ex)
      {
      }
      this.pixelWidth = pixelWidth;

      float pixelHeight = 1.0f;
      try
      {
         pixelHeight = t1wImages[0].getPixelYSize();
      }
      catch (ParameterNotSetException ex)
      {
      }
      this.pixelHeight = pixelHeight;

      float pixelDepth = 1.0f;
      try
      {
         pixelDepth = t1wImages[0].getPixelZSize();
      }
      catch (ParameterNotSetException ex)
      {
      }
      this.pixelDepth = pixelDepth;

      // blur the LV probabilities
      float[] sigmas = {defaultInPlaneBlur, defaultInPlaneBlur, defaultInPlaneBlur};

      // All three sigmas use the in-plane value, including the slice direction. The blurred map
      // spreads nonzero LV probability beyond the raw LV, which widens the area where the
      // CSF/OTHER swap in doInBackground can apply.
      GaussianBlurFilter blurFilter = GaussianBlurFilter.newInstance(new float[]{this.pixelWidth,
                                                                                 this.pixelHeight,
                                                                                 this.pixelDepth},
                                                                     sigmas);
      blurFilter.filterInPlace(lvProbabilities, PixelDataType.FLOAT, nCols, nRows, nSlices);

      // allocate memory
      this.observations = new float[this.pixelCount][this.channelCount];
      // Probabilities are kept for every time-point because volumes and output images are produced
      // only after all time-points have been classified.
      this.probabilities = new float[this.timePointCount][classCount][pixelCount];
      this.responsibilities = new float[classCount][pixelCount];

      // allocate memory for class parameters
      this.classMeans = new double[classCount][this.channelCount];
      this.classCovariances = new double[classCount][this.channelCount][this.channelCount];
      this.classDeterminants = new double[classCount];
      this.classInvCovariances = new double[classCount][this.channelCount][this.channelCount];

      // allocate memory for results
      this.generateReport = generateReport;
      this.writeImages = writeImages;
      // In memory mode the outputs are kept in these arrays; when images are written to disk the
      // arrays stay null.
      if (writeImages)
      {
         this.probabilityImages = null;
         this.biasCorrectedImages = null;
      }
      else
      {
         this.probabilityImages = new WritableImage[this.timePointCount][classCount];
         this.biasCorrectedImages = new WritableImage[this.timePointCount][this.channelCount];
      }

      // set up for MRF if necessary
      this.mrfStrength = mrfStrength;
      if (mrfStrength > 0.0f)
      {
         // allocate the weight arrays
         this.neighbourWeightsXY = new float[classCount][classCount];
         this.neighbourWeightsZ = new float[classCount][classCount];

         for (int i = 0; i < classCount; i++)
         {
            for (int j = 0; j < classCount; j++)
            {
               if (i == j) // on-diagonal elements mean we continue to stay in the same state
               {
                  this.neighbourWeightsXY[i][j] = 0.0f;
                  this.neighbourWeightsZ[i][j] = 0.0f;
               }
               else // off-diagonal elements mean we change to a different state
               {
                  // Off-diagonal weights scale with the inverse pixel spacing, so closer
                  // neighbours weigh more. Strength 0.3 with 1 mm in-plane pixels and 3 mm slices
                  // gives 0.3 in-plane and 0.1 between slices. Zero on the diagonal means agreeing
                  // neighbours carry no weight.
                  this.neighbourWeightsXY[i][j] = mrfStrength / ((pixelWidth + pixelHeight) / 2.0f);
                  this.neighbourWeightsZ[i][j] = mrfStrength / pixelDepth;
               }
            }
         }

         // allocate the smoothed probabilities arrays
         this.smoothedProbabilities = new float[classCount][pixelCount];
      }
      else // no MRF
      {
         // Null weight arrays are the flag that MRF is off; the iteration loop tests
         // neighbourWeightsXY for null.
         this.neighbourWeightsXY = this.neighbourWeightsZ = this.smoothedProbabilities = null;
      }

      // extract the lesion ROI masks, if requested
      this.lesionThreshold = lesionThreshold;
      this.lesionMasks = new BitSet[this.timePointCount];
      for (int i = 0; i < this.timePointCount; i++)
      {
         if (rois != null)
         {
            try
            {
               // ROIs are rasterised once here; countRoiAreas later adds more pixels to these
               // masks.
               this.lesionMasks[i] = this.roisToMask(rois[i]);
            }
            catch (ROIException ex)
            {
               throw new InvalidArgumentException(ex.getMessage(), ex);
            }
         }
         else
            this.lesionMasks[i] = null;
      }
      this.rois = rois;

      // create the mask for the brain, and the masks of where we can sample
      this.brainMask = new BitSet(this.pixelCount);

      this.validMasks = new BitSet[this.timePointCount];
      for (int i = 0; i < this.timePointCount; i++)
         this.validMasks[i] = new BitSet(this.pixelCount);

      this.validMask = new BitSet(this.pixelCount);

      // allocate the bias field array
      biasField = new float[channelCount][pixelCount];

   } // constructor


   /**
    * Runs the classification for all time-points.
    */
   @Override
   public ExitStatus doInBackground()
   {
      try
      {
         // get monitor goodies
         if (this.organiserFrame != null && this.progressWorker == this)
            this.progressWorker.indeterminateMonitor = new IndeterminateProgressMonitor(this.organiserFrame, "Classifying ...", "E-M Classification");

         for (int pixel = 0; pixel < pixelCount; pixel++)
         {
            float priorSum = 0.0f;
            for (int tissue = 0; tissue < 3; tissue++)
            {
               // The constructor clamps priors to 0..1, so this only fires if the priors are
               // changed between construction and the run.
               if ((priors[tissue][pixel] < 0.0f) || (priors[tissue][pixel] > 1.0f))
                  throw new InternalError("for class " + tissue + ", prior=" + priors[tissue][pixel]);
               priorSum += priors[tissue][pixel];
            }
            // With UBYTE priors scaled by 255, the three raw values must add up to at least 3
            // (3/255, about 0.0118). A sum of 2 (about 0.0078) falls outside the brain. OTHER is
            // not counted.
            if (priorSum > minPriorSum)
               brainMask.set(pixel);
         } // loop over pixels
         // Each time-point mask starts as a copy of the brain mask; pixels are then only ever
         // cleared from it.
         for (int timePointIndex = 0; timePointIndex < this.timePointCount; timePointIndex++)
         {
            // initialise
            this.validMasks[timePointIndex] = new BitSet(this.pixelCount); // where to start

            // include these pixels that are inside the brain
            this.validMasks[timePointIndex].or(this.brainMask);

            // exclude pixels with non-positive values or non-finite values
            for (int channelIndex = 0; channelIndex < channelCount; channelIndex++)
            {
               float[] pixels = this.t1wImages[timePointIndex].getPixelDataType().getPixelsAsFloat(this.t1wImages[timePointIndex].getPix(true));
               for (int i = 0; i < this.pixelCount; i++)
               {
                  // Only strictly positive, finite values stay in the mask, because the
                  // observations are their natural logs.
                  if ((pixels[i] <= 0.0f) ||
                      (Float.isInfinite(pixels[i])) ||
                      (Float.isNaN(pixels[i])))
                     this.validMasks[timePointIndex].clear(i);
               }
               if (channelCount == 2)
               {
                  pixels = this.flairImages[timePointIndex].getPixelDataType().getPixelsAsFloat(this.flairImages[timePointIndex].getPix(true));
                  for (int i = 0; i < this.pixelCount; i++)
                  {
                     if ((pixels[i] <= 0.0f) ||
                         (Float.isInfinite(pixels[i])) ||
                         (Float.isNaN(pixels[i])))
                        this.validMasks[timePointIndex].clear(i);
                  }
               }
            } // channel loop

            // exclude lesion pixels
            if (this.lesionMasks[timePointIndex] != null)
            {
               for (int i = 0; i < this.pixelCount; i++)
               {
                  if (this.lesionMasks[timePointIndex].get(i))
                     this.validMasks[timePointIndex].clear(i);
               }
            }
         } // time-point loop

         // create the global valid mask
         this.validMask.or(this.brainMask);
         // validMask keeps only pixels usable at every time-point: the brain mask ANDed with each
         // per-time-point mask.
         for (int timePointIndex = 0; timePointIndex < this.timePointCount; timePointIndex++)
            this.validMask.and(this.validMasks[timePointIndex]);

         // limit the size of the valid mask by removing pixels at random
         Random random = new Random(1L);
         // The fixed seed means the same inputs always thin the mask to the same pixels.
         // maxSeedPixels is 1024*1024/10 = 104857 pixels.
         int validMaskCardinality = this.validMask.cardinality();
         // Indices are drawn across the whole volume. Draws that miss the mask are simply
         // repeated, so the loop ends with exactly maxSeedPixels pixels set.
         while (validMaskCardinality > this.maxSeedPixels)
         {
            int i = random.nextInt(this.pixelCount);
            if (this.validMask.get(i))
            {
               this.validMask.clear(i);
               validMaskCardinality--;
            }
         } // while

         this.progressWorker.checkCancelled();

         // classify each time-point
         for (int timePointIndex = 0; timePointIndex < this.timePointCount; timePointIndex++)
         {
            try
            {
               if (this.verbose)
               {
                  if (timePointCount > 1)
                     System.out.println(this.getProgName() + ": classifying time-point " + (timePointIndex + 1));
                  else
                     System.out.println(this.getProgName() + ": classifying.");
               }

               float[] pixels = this.t1wImages[timePointIndex].getPixelDataType().getPixelsAsFloat(this.t1wImages[timePointIndex].getPix(true));
               // Log intensities turn a multiplicative bias field into an additive offset.
               // Non-positive pixels give -Infinity or NaN here; they were cleared from
               // validMasks, which computePosteriors checks.
               for (int i = 0; i < this.pixelCount; i++)
                  observations[i][0] = (float)Math.log(pixels[i]);

               if (channelCount == 2)
               {
                  pixels = this.flairImages[timePointIndex].getPixelDataType().getPixelsAsFloat(this.flairImages[timePointIndex].getPix(true));
                  if (pixels.length != this.pixelCount)
                     throw new InvalidImageException("mismatch in number of pixels in FLAIR image");
                  for (int i = 0; i < this.pixelCount; i++)
                     observations[i][1] = (float)Math.log(pixels[i]);
               }

               // initialise the bias fields
               for (int channelIndex = 0; channelIndex < channelCount; channelIndex++)
                  Arrays.fill(biasField[channelIndex], 0.0f);

               progressWorker.checkCancelled("Classifying ...");

               double lastLogLikelihood = Double.MAX_VALUE;
               // This starts above minDelta, so the first iteration fits the Gaussians to the
               // initial responsibilities of 1.0 rather than recomputing them. Responsibilities
               // are only recomputed once the relative change drops below minDelta; until then the
               // Gaussians and bias fields are refitted against the previous responsibilities.
               double logLikelihoodDelta = initialSentinel;

               // loop until convergence reached -- note that we do at least one iteration.
               int iterationCount = 0;

               // initialise the probabilities to the priors, and the responsibilities inside the valid mask
               for (int classIndex = 0; classIndex < classCount; classIndex++)
               {
                  for (int i = 0; i < pixelCount; i++)
                  {
                     probabilities[timePointIndex][classIndex][i] = priors[classIndex][i];
                     // The responsibilities array is shared by all time-points, and only pixels
                     // inside this time-point's mask are reset. Outside the mask, values from an
                     // earlier time-point remain (zero for the first).
                     if (validMasks[timePointIndex].get(i))
                        responsibilities[classIndex][i] = 1.0f;
                  } // loop over pixels
               } // class loop

               if (this.verbose)
                  System.out.print(this.getProgName() + ": iterating ");
               // The loop always runs at least minIterations and at most maxIterations passes.
               while (
                     iterationCount < maxIterations &&
                     ((iterationCount < minIterations) || (logLikelihoodDelta > convergenceTolerance))
                     )
               {
                  if (this.verbose && (iterationCount % 2 == 0))
                     System.out.print(".");
                  progressWorker.checkCancelled("E-M iteration " + (iterationCount + 1));

                  // update the parameters of the Gaussians
                  updateClassParameters(timePointIndex);

                  progressWorker.checkCancelled();

                  // if we've got close to termination, update the responsibilities as well
                  if (logLikelihoodDelta < minDelta)
                  {
                     // update the responsibilities
                     computePosteriors(timePointIndex);
                     progressWorker.checkCancelled();
                  }

                  // apply the MRF smoothing, if enabled
                  if (this.neighbourWeightsXY != null)
                     smoothPosteriors(timePointIndex);

                  // update the parameters of the bias fields
                  updateBiasField(timePointIndex);

                  // The relative change below is measured against the previous iteration.
                  // lastLogLikelihood starts at Double.MAX_VALUE, so the first value is a huge
                  // negative number, and the second iteration therefore always recomputes the
                  // responsibilities. After minIterations, any change at or below the tolerance
                  // ends the loop, including a fall in the likelihood.
                  progressWorker.checkCancelled();

                  // check the overall likelihood for convergence of the algorithm
                  double logLikelihood = computeLogLikelihood(timePointIndex);

                  // calculate change in log-likelihood
                  logLikelihoodDelta = (logLikelihood - lastLogLikelihood) / Math.abs(logLikelihood);

                  lastLogLikelihood = logLikelihood;

                  iterationCount++;
               } // iterations

               if (this.verbose)
                  System.out.println(" converged.");

               /* Final update of the posteriors, since the EM step updates the parameters of the
                * class Gaussians using the latest responsibilities.
                */
               computePosteriors(timePointIndex);

               progressWorker.checkCancelled(); // do a final check before writing output

               // where the LV probability is non-zero and OTHER is the most probable class,
               // swap the CSF and OTHER probabilities
               for (int i = 0; i < this.pixelCount; i++)
               {
                  // The swap applies only where the blurred LV probability is nonzero and OTHER
                  // strictly beats all three tissues; a tie with any of them leaves the pixel
                  // alone. Example: CSF 0.1 and OTHER 0.7 become CSF 0.7 and OTHER 0.1, so the
                  // pixel is then classed as CSF.
                  if (lvProbabilities[i] > 0.0f &&
                      this.probabilities[timePointIndex][otherIndex][i] > 0.0f &&
                      this.probabilities[timePointIndex][otherIndex][i] > this.probabilities[timePointIndex][gmIndex][i] &&
                      this.probabilities[timePointIndex][otherIndex][i] > this.probabilities[timePointIndex][wmIndex][i] &&
                      this.probabilities[timePointIndex][otherIndex][i] > this.probabilities[timePointIndex][csfIndex][i])
                  {
                     // swap the CSF and other probabilities
                     float tempProb = this.probabilities[timePointIndex][csfIndex][i];
                     this.probabilities[timePointIndex][csfIndex][i] = this.probabilities[timePointIndex][otherIndex][i];
                     this.probabilities[timePointIndex][otherIndex][i] = tempProb;
                  }
               } // for
            } // try classify

            catch (FitException ex) // fit exception during classification
            {
               // The run ends at the first time-point that fails, with its message kept in
               // errorMessage.
               this.errorMessage = ex.getMessage();
               return ExitStatus.NUMERICAL_ERROR;
            }
            catch (InvalidImageException ex)
            {
               this.errorMessage = ex.getMessage();
               return ExitStatus.INVALID_IMAGE_ERROR;
            }

            // update and write the bias-corrected images
            for (int channelIndex = 0; channelIndex < channelCount; channelIndex++)
            {
               ReadableImage outputTemplate;
               if (channelIndex == 0)
                  outputTemplate = this.t1wImages[timePointIndex];
               else
                  outputTemplate = this.flairImages[timePointIndex];

               try
               {
                  WritableImage newImage = ImageUtils.getWritableImage(outputTemplate);
                  PixelDataType type = outputTemplate.getPixelDataType();
                  float[] pixels = type.getPixelsAsFloat(outputTemplate.getPix(true));
                  for (int pixel = 0; pixel < pixelCount; pixel++)
                  {
                     if (pixels[pixel] > 0.0f)
                     {
                        // The correction divides each positive pixel by exp(bias). A bias below
                        // log(0.5) is clamped, so no pixel is more than doubled: a pixel of 100
                        // with a bias of log(0.25) becomes 200, not 400. Non-positive pixels are
                        // left as they are because their log is undefined.
                        if (biasField[channelIndex][pixel] < logHalf)
                           pixels[pixel] = (float)Math.exp(Math.log(pixels[pixel]) - logHalf);
                        else
                           pixels[pixel] = (float)Math.exp(Math.log(pixels[pixel]) - biasField[channelIndex][pixel]);
                     }
                  }
                  // The corrected floats are converted back to the template's pixel data type.
                  newImage.putPix(PixelDataType.FLOAT.coerce(pixels, type, true), true);
                  if (this.writeImages)
                  {
                     addAuditInfo(newImage);
                     // The image is written with a "bc" prefix on the input's name. In memory mode
                     // it is kept open instead, for getBiasCorrectedImages.
                     newImage.write(ImageName.addPrefix(outputTemplate.getSuggestedFileName(), "bc"));
                     newImage.close();
                  }
                  else
                  {
                     biasCorrectedImages[timePointIndex][channelIndex] = newImage;
                  }
               }
               catch (InvalidImageException | IOException ex)
               {
                  this.errorMessage = "could not create bias-corrected image: " + ex.getMessage();
                  return ExitStatus.IMAGE_CREATE_ERROR;
               }
            } // loop over channels
         } // time-points

         // Volumes, class images and report lines are only produced when the input images are to
         // be closed; otherwise the volume arrays stay null. computeVolumes also changes the
         // probabilities (lesion pixels, CSF pruning, hole filling). It runs before the
         // probability images are written below, so those images carry the changes.
         if (this.closeInputImages)
         {
            if (this.organiserFrame != null)
               this.organiserFrame.showStatus("calculating volumes ...");
            computeVolumes(this.rois, this.lesionMasks);
         }
      }
      catch (CancelledException ex)
      {
         this.errorMessage = "cancelled";
         return ExitStatus.CANCELLED_BY_USER;
      }
      catch (Throwable ex) // catch all Exceptions and Errors at the top level so we can write something useful to the console.
      {
         ex.printStackTrace();
         return ExitStatus.INTERNAL_ERROR;
      }

      for (int timePointIndex = 0; timePointIndex < this.timePointCount; timePointIndex++)
      {
         Class<? extends WritableImage> writableImageClass = ImageUtils.getWritableImageClass(this.t1wImages[timePointIndex].getClass());

         // write the probability images if requested
         for (int classIndex = 0; classIndex < classCount; classIndex++)
         {
            try
            {
               WritableImage outputImage = ImageUtils.getWritableImage(this.t1wImages[timePointIndex],
                                                                       writableImageClass,
                                                                       this.nSlices,
                                                                       PixelDataType.FLOAT);
               outputImage.putPix(probabilities[timePointIndex][classIndex], true);
               if (this.writeImages)
               {
                  String fileName = ImageName.addSuffix(this.t1wImages[timePointIndex].getSuggestedFileName(), "_p" + tissueName(classIndex));
                  addAuditInfo(outputImage);
                  outputImage.write(fileName);
                  outputImage.close();
                  if (this.verbose)
                     System.out.println(this.getProgName() + ": " + tissueName(classIndex) + " probability image written to " + fileName);
               }
               else  // just store the images in an array
                  probabilityImages[timePointIndex][classIndex] = outputImage;
            }
            catch (IOException | InvalidImageException ex)
            {
               this.errorMessage = ex.getMessage();
               return ExitStatus.IMAGE_WRITE_ERROR;
            }
         } // probability image loop
      } // time-point loop

      // generate the classification report for the command-line classifier (organiser frame report is written in done())
      if (this.organiserFrame == null) // ie. command line
         writeReport();

      return ExitStatus.NORMAL;

   } // doInBackground method


   /**
    * Done -- close the progress monitor if we have one.
    */
   @Override
   public void done()
   {
      super.done();
      // In the GUI the report is written here, and only when not cancelled and the inputs are
      // closed, which matches when computeVolumes ran. The command-line report is written at the
      // end of doInBackground.
      if (!this.isCancelled())
      {
         if (this.closeInputImages)
         {
            if (this.progressWorker.indeterminateMonitor != null)
               this.progressWorker.indeterminateMonitor.close();
            if (this.organiserFrame != null)
               writeReport();
         }
      }
   }


   /**
    * Update the parameters of the Gaussians.
    * <p>
    * This method also fits the bias fields, via {@link #applyBiasCorrection(int)}.
    *
    * @throws FitException if there was a numerical problem.
    */
   private void updateClassParameters(int timePointIndex)
           throws FitException
   {
      // some of these calcs are expensive -- parallel-ise them across the available cores.
      int availableProcessors = Runtime.getRuntime().availableProcessors();
      int regionSize = pixelCount / availableProcessors; // the number of pixels imposed on each thread
      Thread thisThread;
      // Each phase gets its own pool, which is shut down and waited on (up to 10 minutes) before
      // its sums are read, because the next phase depends on them.
      ExecutorService taskExecutor = Executors.newFixedThreadPool(availableProcessors);

      // This array is indexed channel first, unlike observations; the same array goes to every
      // worker in this method.
      float[][] correctedObservations = new float[channelCount][pixelCount];

      for (int threadIndex = 0; threadIndex < availableProcessors; threadIndex++)
      {
         thisThread = new ResidualWorker(this,
                                         threadIndex,
                                         availableProcessors,
                                         timePointIndex,
                                         correctedObservations);
         thisThread.setUncaughtExceptionHandler(ErrorReporter.UNCAUGHT_HANDLER);
         taskExecutor.submit(thisThread);
      } // for each thread
      taskExecutor.shutdown();
      try
      {
         taskExecutor.awaitTermination(10L * 60L, TimeUnit.SECONDS);
      }
      catch (InterruptedException ex)
      {
      }

      // loop over classes and update the Gaussians
      for (int classIndex = 0; classIndex < classCount; classIndex++)
      {
         // calculate weighted mean
         for (int channelIndex = 0; channelIndex < channelCount; channelIndex++)
         {
            // DoubleAdder lets all worker threads add into one sum without locking.
            DoubleAdder denominator = new DoubleAdder(); // sum of responsibilities
            DoubleAdder numerator = new DoubleAdder(); // weighted sum of corrected observations

            // calculate the sums of observation values and weighted observation values
            taskExecutor = Executors.newFixedThreadPool(availableProcessors);
            for (int threadIndex = 0; threadIndex < availableProcessors; threadIndex++)
            {
               thisThread = new WeightSumWorker(this,
                                                threadIndex,
                                                availableProcessors,
                                                timePointIndex,
                                                classIndex,
                                                correctedObservations,
                                                channelIndex,
                                                numerator,
                                                denominator);
               thisThread.setUncaughtExceptionHandler(ErrorReporter.UNCAUGHT_HANDLER);
               taskExecutor.submit(thisThread);
            } // start the threads
            taskExecutor.shutdown();
            try
            {
               taskExecutor.awaitTermination(10L * 60L, TimeUnit.SECONDS);
            }
            catch (InterruptedException ex)
            {
            }
            // If this class has no weight, the previous mean is kept (zero before any update).
            if (denominator.doubleValue() > 0.0)
               classMeans[classIndex][channelIndex] = numerator.doubleValue() / denominator.doubleValue();

         } // channel loop

         // calculate the covariance
         taskExecutor = Executors.newFixedThreadPool(availableProcessors);
         // Only the upper triangle, j >= i, is summed. The lower entries stay null and are
         // mirrored in below; with two channels that is [0][0], [0][1] and [1][1].
         DoubleAdder[][] numerators = new DoubleAdder[channelCount][channelCount];
         for (int i = 0; i < channelCount; i++)
         {
            for (int j = i; j < channelCount; j++)
               numerators[i][j] = new DoubleAdder();
         }
         DoubleAdder denominator = new DoubleAdder();
         for (int threadIndex = 0; threadIndex < availableProcessors; threadIndex++)
         {
            thisThread = new CovarianceWorker(this,
                                              threadIndex * regionSize,
                                              availableProcessors,
                                              timePointIndex,
                                              classIndex,
                                              correctedObservations,
                                              numerators,
                                              denominator);
            thisThread.setUncaughtExceptionHandler(ErrorReporter.UNCAUGHT_HANDLER);
            taskExecutor.submit(thisThread);
         } // for each thread
         taskExecutor.shutdown();
         try
         {
            taskExecutor.awaitTermination(10L * 60L, TimeUnit.SECONDS);
         }
         catch (InterruptedException ex)
         {
         }
         // complete the upper half of the covariance matrix
         for (int i = 0; i < channelCount; i++)
         {
            for (int j = i; j < channelCount; j++)
            {
               // A class with no weight gets an all-zero covariance and so a zero determinant,
               // which classDensity treats as zero density.
               if (denominator.doubleValue() != 0.0)
                  classCovariances[classIndex][i][j] = numerators[i][j].doubleValue() / denominator.doubleValue();
               else
                  classCovariances[classIndex][i][j] = 0.0;
               classCovariances[classIndex][j][i] = classCovariances[classIndex][i][j];
            }
         } // calcing upper half of covariance matrix

         // calculate the determinant of the covariance
         classDeterminants[classIndex] = MatrixSolver.determinant(classCovariances[classIndex]);

         // invert a copy of the covariance matrix
         for (int i = 0; i < channelCount; i++)
            classInvCovariances[classIndex][i] = Arrays.copyOf(classCovariances[classIndex][i], channelCount);
         // The determinant was taken from the original matrix. The inverse is computed in place on
         // a copy, so classCovariances keeps the matrix itself.
         try
         {
            MatrixSolver.invert(classInvCovariances[classIndex]);
         }
         catch (FitException ex)
         {
            // Any inversion failure is reported as a problem with the priors; doInBackground turns
            // it into NUMERICAL_ERROR. The bias fields are fitted after all classes are updated,
            // using the new means and covariances.
            throw new FitException("check the input priors");
         }

      } // class loop

      // fit the bias fields
      applyBiasCorrection(timePointIndex);

   } // updateClassParameters method


   /**
    * Update the parameters of the bias fields.
    */
   private void updateBiasField(int timePointIndex)
   {
      // some of these calcs are expensive -- parallel-ise them across the available cores.
      int availableProcessors = Runtime.getRuntime().availableProcessors();
      int regionSize = pixelCount / availableProcessors; // the number of pixels imposed on each thread
      ExecutorService taskExecutor = Executors.newFixedThreadPool(availableProcessors);

      // Runs one PosteriorWorker per available core, each given its thread index and the core
      // count.
      for (int threadIndex = 0; threadIndex < availableProcessors; threadIndex++)
      {
         Thread thisThread = new PosteriorWorker(this,
                                                 threadIndex,
                                                 availableProcessors,
                                                 timePointIndex);
         thisThread.setUncaughtExceptionHandler(ErrorReporter.UNCAUGHT_HANDLER);
         taskExecutor.submit(thisThread);
      } // for each thread
      taskExecutor.shutdown();
      try
      {
         taskExecutor.awaitTermination(10L * 60L, TimeUnit.SECONDS);
      }
      catch (InterruptedException ex)
      {
      }

   } // updateBiasField method


   /**
    * Update the responsibilities.
    * This method sets the responsibility for each pixel in the valid mask for each class.
    * <p/>
    * NOTE: before calling this, you must have run {@link #updateClassParameters(int)}, as that method
    * calculates the class parameters we use here.
    * @param timePointIndex the time-point index.
    */
   private void computePosteriors(final int timePointIndex)
   {
      final double[] exponentFactors = new double[classCount];
      // With a zero determinant this factor is infinite. It is only used when the density is
      // positive, and classDensity returns 0 for a zero determinant.
      for (int classIndex = 0; classIndex < classCount; classIndex++)
         exponentFactors[classIndex] = exponentialFloor / Math.sqrt(gaussianNormaliser * classDeterminants[classIndex]);

      // Each pixel writes only its own entries, so the parallel loop needs no locking. Pixels
      // outside the mask keep their current responsibilities.
      IntStream.range(0, pixelCount).parallel().forEach(pixel ->
                                                        {
                                                           if (validMasks[timePointIndex].get(pixel)) // calculate Responsibilities
                                                           {
                                                              for (int classIndex = 0; classIndex < classCount; classIndex++)
                                                              {
                                                                 double density = classDensity(classIndex, pixel);
                                                                 // Dividing the density by itself plus
                                                                 // exponentFactors cancels the normalising term. That
                                                                 // leaves exp(-q/2) / (exp(-q/2) + exp(-4.5)) for
                                                                 // Mahalanobis distance q. The responsibility is 0.5
                                                                 // at q = 9 (three standard deviations), about 0.989
                                                                 // at q = 0 and about 0.011 at q = 18. Each class is
                                                                 // scored on its own, so the four responsibilities of
                                                                 // a pixel need not sum to 1.
                                                                 if (density > 0.0)
                                                                    responsibilities[classIndex][pixel] = (float)(density / (density + exponentFactors[classIndex]));
                                                                 else
                                                                    responsibilities[classIndex][pixel] = 0.0f;
                                                              }
                                                           }
                                                        });
   }


   /**
    * Smooth the posterior probabilities using the MRF neighbour weights.
    *
    * @param timePointIndex the time-point index.
    */
   private void smoothPosteriors(int timePointIndex)
   {
      // Smoothed values are read from smoothedProbabilities and copied back over this time-point's
      // probabilities below. That scratch array is reused every iteration.
      PosteriorUpdater.updatePosteriors3DMasked(this.probabilities[timePointIndex],
                                                this.neighbourWeightsXY,
                                                this.neighbourWeightsZ,
                                                this.smoothedProbabilities,
                                                this.validMasks[timePointIndex],
                                                this.nCols,
                                                this.nRows,
                                                this.nSlices);

      IntStream.range(0, pixelCount).parallel().forEach(pixel ->
                                                        {
                                                           for (int classIndex = 0; classIndex < classCount; classIndex++)
                                                              this.probabilities[timePointIndex][classIndex][pixel] = this.smoothedProbabilities[classIndex][pixel];
                                                        });

   } // smoothPosteriors method

   private void applyBiasCorrection(int timePointIndex)
           throws FitException
   {
      // fit the bias fields for each channel separately
      ExecutorService taskExecutor = Executors.newFixedThreadPool(channelCount);
      // There is one thread per channel, so the T1-w and FLAIR fields are fitted at the same time.
      for (int channelIndex = 0; channelIndex < channelCount; channelIndex++)
      {
         Thread thisThread = new FieldFitWorker(this, timePointIndex, channelIndex);
         thisThread.setUncaughtExceptionHandler(ErrorReporter.UNCAUGHT_HANDLER);
         taskExecutor.submit(thisThread);
      } // channel loop
      taskExecutor.shutdown();
      try
      {
         taskExecutor.awaitTermination(10L * 60L, TimeUnit.SECONDS);
      }
      catch (InterruptedException ex)
      {
      }

      // errorMessage is the inherited field; a non-null value after the fits is raised as a
      // FitException.
      if (errorMessage != null)
         throw new FitException(errorMessage);

   } // applyBiasCorrection method


   /**
    * Returns the log-likelihood of the data given the model.
    *
    * @param timePointIndex         index of the time-point (session).
    * @return The log-likelihood.
    */
   private double computeLogLikelihood(int timePointIndex)
   {
      // Workers add into one DoubleAdder, which is read only after the pool has finished.
      DoubleAdder sum = new DoubleAdder();

      // some of these calcs are expensive -- parallel-ise them across the available cores.
      int availableProcessors = Runtime.getRuntime().availableProcessors();
      int regionSize = pixelCount / availableProcessors; // the number of pixels imposed on each thread
      ExecutorService taskExecutor = Executors.newFixedThreadPool(availableProcessors);

      float[][] correctedObservations = new float[channelCount][pixelCount];
      for (int threadIndex = 0; threadIndex < availableProcessors; threadIndex++)
      {
         Thread thisThread = new LikelihoodWorker(this,
                                                  threadIndex,
                                                  availableProcessors,
                                                  timePointIndex,
                                                  sum);
         thisThread.setUncaughtExceptionHandler(ErrorReporter.UNCAUGHT_HANDLER);
         taskExecutor.submit(thisThread);
      } // for each thread
      taskExecutor.shutdown();
      try
      {
         taskExecutor.awaitTermination(10L * 60L, TimeUnit.SECONDS);
      }
      catch (InterruptedException ex)
      {
      }

      return sum.doubleValue();

   } // computeLogLikelihood method


   /**
    * The Gaussian density for the given class (but excluding the prior term).
    *
    * @param classIndex  the class index.
    * @param voxelIndex1 the voxel index.
    * @return the probability density.
    */
   double classDensity(int classIndex,
                       int voxelIndex1)
   {
      // Observations are log intensities, so the bias field is subtracted rather than divided out.
      // The density is exp(-q/2) / sqrt((2*pi)^channelCount * det), with q = delta' * inverse
      // covariance * delta. One-channel example: mean 5.0, variance 0.04 and corrected observation
      // 5.2 give delta 0.2, q 1, and density exp(-0.5) / sqrt(2*pi*0.04), about 1.21.
      double[] delta = new double[channelCount];
      for (int channelIndex = 0; channelIndex < channelCount; channelIndex++)
         delta[channelIndex] = observations[voxelIndex1][channelIndex] - this.biasField[channelIndex][voxelIndex1] - classMeans[classIndex][channelIndex];

      double temp1 = MatrixSolver.dot(delta, MatrixSolver.multiply(classInvCovariances[classIndex], delta));

      // a zero determinant gives zero density
      if (classDeterminants[classIndex] != 0.0)
         return Math.exp(-0.5 * temp1) / Math.sqrt(this.gaussianNormaliser * classDeterminants[classIndex]);
      else
         return 0.0;

   } // classDensity method


   /**
    * The log of the Gaussian density for the given class (but excluding the prior term).
    *
    * @param classIndex  the class index.
    * @param voxelIndex1 the voxel index.
    * @return The log of the probability density.
    */
   final double classLogDensity(int classIndex,
                                int voxelIndex1)
   {
      // Uses the same delta and q as classDensity but returns the log of the density, so values
      // can be added rather than multiplied.
      double[] delta = new double[channelCount];
      for (int channelIndex = 0; channelIndex < channelCount; channelIndex++)
         delta[channelIndex] = observations[voxelIndex1][channelIndex] - this.biasField[channelIndex][voxelIndex1] - classMeans[classIndex][channelIndex];

      double temp1 = MatrixSolver.dot(delta, MatrixSolver.multiply(classInvCovariances[classIndex], delta));

      // a zero determinant gives zero
      if (classDeterminants[classIndex] != 0.0)
         return -0.5 * temp1 - 0.5 * (Math.log(this.gaussianNormaliser * classDeterminants[classIndex]));
      else
         return 0.0;

   } // classLogDensity method


   /**
    * Return a short name for the tissue for the given index.
    * @param classIndex the tissue index.
    * @return the name of the tissue.
    */
   private final static String tissueName(int classIndex)
   {
      // Any index other than GM, WM or CSF maps to OTHER.
      switch (classIndex)
      {
         case gmIndex:
            return "GM";
         case wmIndex:
            return "WM";
         case csfIndex:
            return "CSF";
         default:
            return "OTHER";
      } // switch
   } // tissueName method


   /**
    * Converts ROIs into a pixel mask.
    *
    * @param rois the lesion ROIs.
    * @return the mask.
    */
   private BitSet roisToMask(final ROI[] rois) throws ROIException
   {
      BitSet mask = new BitSet(pixelCount);
      for (ROI roi : rois)
         rasteriseRoi(roi, mask);

      return mask;

   } // roisToMask method


   /**
    * Sets the indices of the appropriate pixels corresponding to a single ROI.
    *
    * @param roi  the ROI.
    * @param mask the mask.
    */
   private void rasteriseRoi(final ROI roi, final BitSet mask) throws ROIException
   {
      // Deleted ROIs contribute nothing to the mask.
      if (roi.isDeleted())
         return;

      int s = roi.getSlice();
      // Pixel index = slice * slicePixels + row * nCols + col. With 256 x 256 slices, slice 2, row
      // 10 and column 5 give 131072 + 2560 + 5 = 133637.
      int sliceOffset = s * slicePixels; // offset into the array of all pixels for this slice
      int row, col;

      if (roi instanceof Marker)
      {
         Marker marker = (Marker)roi;
         col = (int)ROI.mmPosToPix(marker.getX(), this.pixelWidth, this.nCols);
         row = (int)ROI.mmPosToPix(marker.getY(), this.pixelHeight, this.nRows);
         mask.set(sliceOffset + row * this.nCols + col);

         return;
      }

      // for remaining ROIs, we calculate the start and end indices:
      if (roi instanceof LineROI)
      {
         LineROI lineROI = (LineROI)roi;
         double x1 = lineROI.getX1();
         double y1 = lineROI.getY1();
         double x2 = lineROI.getX2();
         double y2 = lineROI.getY2();
         int c1 = (int)ROI.mmPosToPix(x1, this.pixelWidth, this.nCols);
         int r1 = (int)ROI.mmPosToPix(y1, this.pixelHeight, this.nRows);
         int c2 = (int)ROI.mmPosToPix(x2, this.pixelWidth, this.nCols);
         int r2 = (int)ROI.mmPosToPix(y2, this.pixelHeight, this.nRows);
         int cStart, rStart, cEnd, rEnd;
         // The endpoints are ordered so the loops below cover the bounding box whichever way the
         // line was drawn.
         if (c2 < c1)
         {
            cStart = c2;
            cEnd = c1;
         }
         else
         {
            cStart = c1;
            cEnd = c2;
         }
         if (r2 < r1)
         {
            rStart = r2;
            rEnd = r1;
         }
         else
         {
            rStart = r1;
            rEnd = r2;
         }
         for (row = rStart; row <= rEnd; row++)
         {
            for (col = cStart; col <= cEnd; col++)
            {
               // Each pixel in the box is tested as a unit square in pixel coordinates; only
               // pixels the line actually crosses are set.
               double intLength = lineROI.getIntersectionLength(new Rectangle2D.Double(col,
                                                                                       row,
                                                                                       1.0, 1.0),
                                                                this.nCols, this.nRows,
                                                                this.pixelWidth, this.pixelHeight);
               if (intLength > 0.0)
                  mask.set(sliceOffset + row * this.nCols + col);
            } // for col
         } // for row
      } // LineROI

      else if (roi instanceof CurvedLineROI)
      {
         CurvedLineROI curvedLineROI = (CurvedLineROI)roi;
         Point2D[] vertices = curvedLineROI.getVertices();
         // Each pair of consecutive vertices becomes a straight LineROI on the same slice; fewer
         // than two vertices adds nothing.
         for (int i = 1; i < vertices.length; i++)
         {
            LineROI roiLine = new LineROI(vertices[i - 1].getX(), vertices[i - 1].getY(),
                                          vertices[i].getX(), vertices[i].getY());
            roiLine.setSlice(s);
            rasteriseRoi(roiLine, mask);
         }

         return;
      }

      else if (roi instanceof OpenSplineROI)
      {
         // A spline is rasterised through its irregular curved-line form.
         CurvedLineROI irregROI = ((OpenSplineROI)roi).toIrregular();
         irregROI.setSlice(s);
         rasteriseRoi(irregROI, mask);

         return;
      } // OpenSplineROI

      else // polygon, etc.
      {
         BitSet sliceROIMask = new BitSet(slicePixels);
         // Area ROIs are filled through getStats into a per-slice binary mask, taking inside
         // pixels by the HALF rule, then shifted by the slice offset.
         roi.getStats(sliceROIMask,
                      PixelDataType.BINARY,
                      this.nCols,
                      this.nRows,
                      0,
                      this.pixelWidth,
                      this.pixelHeight,
                      MaskAction.MASK_INSIDE,
                      MaskMode.HALF,
                      1.0, // irrelevant for binary data
                      (PrintStream)null,
                      false,
                      null);
         // convert ROI pixel indices to an overall index in the image
         for (int i = 0; i < slicePixels; i++)
            if (sliceROIMask.get(i))
               mask.set(sliceOffset + i);

         return;
      } // other ROIs

   } // rasteriseRoi method


   /**
    * Computes the lesion and tissue volumes and writes the classified images.
    *
    * @param rois               the ROIs for each time-point.
    * @param internalLesionMask the lesion masks for each time-point.
    */
   private void computeVolumes(final ROI[][] rois,
                               final BitSet[] internalLesionMask)
   {
      final boolean doLesions = (rois != null);

      // calculate the voxel volume of the registered image pixels
      double voxelVolume = this.pixelWidth * this.pixelHeight * this.pixelDepth;

      // tissue volumes at each time-point
      this.gmVolumes = new float[this.timePointCount];
      this.wmVolumes = new float[this.timePointCount];
      this.csfVolumes = new float[this.timePointCount];

      // lesion volumes -- only create the array if there are lesion ROIs
      if (doLesions)
      {
         this.gmLesionVolumes = new float[this.timePointCount];
         this.wmLesionVolumes = new float[this.timePointCount];
         this.totalLesionVolumes = new float[this.timePointCount];
      }
      this.classImages = new WritableImage[this.timePointCount];

      float[] roiAreas;
      for (int timePointIndex = 0; timePointIndex < this.timePointCount; timePointIndex++)
      {
         if (this.timePointCount > 1)
         {
            this.reportLines.add("At time-point " + Integer.toString(timePointIndex + 1));
         }

         // create the classified images
         Class<? extends WritableImage> writableImageClass = ImageUtils.getWritableImageClass(this.t1wImages[0].getClass());
         PixelDataType outputStorageType;
         // Packed colour for UNC, RGB by plane for Analyze and its subclasses, interlaced RGB
         // otherwise. The format is chosen from the first T1-w image.
         if (writableImageClass == UNCImage.class)
            outputStorageType = UNCPixFormat.COLORPACKED.getPixelDataType();
         else if (ANZImage.class.isAssignableFrom(writableImageClass))
            outputStorageType = PixelDataType.RGB_BY_PLANE;
         else
            outputStorageType = PixelDataType.RGB_INTERLACED;
         try
         {
            this.classImages[timePointIndex] = ImageUtils.getWritableImage(this.t1wImages[timePointIndex],
                                                                           writableImageClass,
                                                                           this.nSlices,
                                                                           outputStorageType);
         }
         catch (InvalidImageException ex)
         {
            throw new InternalError(ex.getMessage(), ex);
         }

         // go through each time-point calculating the lesion areas in each GM/WM (for all slices)
         double gmLesionArea = 0.0;
         double wmLesionArea = 0.0;
         if (doLesions)
         {
            if (rois[timePointIndex] != null)
            {
               for (int k = 0; k < nSlices; k++)
               {
                  int sliceStartIndex = k * slicePixels;

                  // extract the areas of the ROIs on this slice
                  for (ROI roi : rois[timePointIndex])
                  {
                     // Markers and linear ROIs enclose no area, so they add nothing to the lesion
                     // volumes, although rasteriseRoi already put them in the lesion masks.
                     if (roi.getSlice() == k &&
                         !(roi instanceof Marker) &&
                         !(roi instanceof LinearROI))
                     {
                        // countRoiAreas also forces lesion probabilities and sets mask bits, so it
                        // must run before the pruning, the hole filling and the class counts
                        // below.
                        roiAreas = countRoiAreas(roi, timePointIndex);
                        wmLesionArea += roiAreas[0];
                        gmLesionArea += roiAreas[1];
                     }
                  } // for
               }
            } // if there are ROIs on this time-point
         } // if there are lesion ROIs somewhere

         // prune the CSF and fill holes in the GM/WM
         if (verbose)
            if (timePointCount > 1)
            {
               System.out.print(this.getProgName() + ": pruning CSF for time-point " + (timePointIndex + 1) + " ...");
            }
            else
            {
               System.out.print(this.getProgName() + ": pruning CSF ...");
            }
         // pruneCsf and fillHoles change the probabilities in place, so the counts and the written
         // probability images use the changed values.
         RegionRefiner.pruneCsf(this.probabilities[timePointIndex],
                                this.validMasks[timePointIndex],
                                this.nCols,
                                this.nRows,
                                this.nSlices,
                                this.progressWorker);
         if (verbose)
            System.out.println(" done.");

         if (verbose)
            if (timePointCount > 1)
            {
               System.out.print(this.getProgName() + ": filling holes in GM/WM for time-point " + (timePointIndex + 1) + "...");
            }
            else
            {
               System.out.print(this.getProgName() + ": filling holes in GM/WM ...");
            }
         RegionRefiner.fillHoles(this.probabilities[timePointIndex],
                                 this.nCols,
                                 this.nRows,
                                 this.nSlices,
                                 this.progressWorker);
         if (verbose)
            System.out.println(" done.");

         // calculate the classification volumes
         //
         // there are 4 tissue classes: 0 (gm), 1 (wm), 2 (csf), 3 (other)
         // other is ignored
         byte[] saveTissueArray = new byte[this.slicePixels * 3];
         int gmCount = 0;
         int wmCount = 0;
         int csfCount = 0;
         int firstGmSlice = -1;
         int lastGmSlice = -1;
         for (int k = 0; k < this.nSlices; k++)
         {
            int sliceStartIndex = k * this.slicePixels;
            // count the number of pixels in each class for this slice
            // leave other out
            for (int i = 0; i < this.slicePixels; i++)
            {
               int pixelIndex = sliceStartIndex + i;
               Color color = Color.BLACK;

               // Only brain-mask pixels are classed. Because of >=, ties go to GM, then WM, then
               // CSF. A pixel where OTHER is highest, or where all probabilities are zero, stays
               // black and is not counted.
               if (this.brainMask.get(pixelIndex))
               {
                  if (this.probabilities[timePointIndex][gmIndex][pixelIndex] > 0.0f &&
                      this.probabilities[timePointIndex][gmIndex][pixelIndex] >= this.probabilities[timePointIndex][wmIndex][pixelIndex] &&
                      this.probabilities[timePointIndex][gmIndex][pixelIndex] >= this.probabilities[timePointIndex][csfIndex][pixelIndex] &&
                      this.probabilities[timePointIndex][gmIndex][pixelIndex] >= this.probabilities[timePointIndex][otherIndex][pixelIndex])
                  {
                     gmCount++;
                     color = MRFEMClassifier.grayColor;
                     if (firstGmSlice == -1)
                        firstGmSlice = k;
                     lastGmSlice = k;
                  }
                  else if (this.probabilities[timePointIndex][wmIndex][pixelIndex] > 0.0f &&
                           this.probabilities[timePointIndex][wmIndex][pixelIndex] >= this.probabilities[timePointIndex][gmIndex][pixelIndex] &&
                           this.probabilities[timePointIndex][wmIndex][pixelIndex] >= this.probabilities[timePointIndex][csfIndex][pixelIndex] &&
                           this.probabilities[timePointIndex][wmIndex][pixelIndex] >= this.probabilities[timePointIndex][otherIndex][pixelIndex])
                  {
                     wmCount++;
                     color = MRFEMClassifier.whiteColor;
                  }
                  else if (this.probabilities[timePointIndex][csfIndex][pixelIndex] > 0.0f &&
                           this.probabilities[timePointIndex][csfIndex][pixelIndex] >= this.probabilities[timePointIndex][gmIndex][pixelIndex] &&
                           this.probabilities[timePointIndex][csfIndex][pixelIndex] >= this.probabilities[timePointIndex][wmIndex][pixelIndex] &&
                           this.probabilities[timePointIndex][csfIndex][pixelIndex] >= this.probabilities[timePointIndex][otherIndex][pixelIndex])
                  {
                     csfCount++;
                     color = lightBlueColor;
                  }
               } // if in brain

               // mark lesions in red -- colour overrides other colours.
               if (lesionMasks[timePointIndex] != null)
               {
                  // Lesion pixels are red even outside the brain mask, and are still counted in
                  // whatever tissue won above.
                  if (lesionMasks[timePointIndex].get(pixelIndex))
                     color = lesionColor;
               }

               // Each slice is built as interlaced RGB triplets and converted to the storage type
               // when it is put into the image.
               saveTissueArray[i * 3 + 0] = (byte)(color.getRed() & 0xff);
               saveTissueArray[i * 3 + 1] = (byte)(color.getGreen() & 0xff);
               saveTissueArray[i * 3 + 2] = (byte)(color.getBlue() & 0xff);

            } // pixel loop

            // write the slice to the classified image
            try
            {
               classImages[timePointIndex].putSlice(PixelDataType.RGB_INTERLACED.coerce(saveTissueArray, outputStorageType, true), k);
            }
            catch (InvalidImageException ex)
            {
               throw new InternalError(ex.getMessage(), ex);
            }

         }  // slice loop

         // write the classified image
         try
         {
            addAuditInfo(classImages[timePointIndex]);
            this.classImages[timePointIndex].write(ImageName.addSuffix(this.t1wImages[timePointIndex].getSuggestedFileName(), "_Classes"));

            // for the PDF report, we crop the images aggressively and reduce the number of slices
            if ((lastGmSlice - firstGmSlice) > 12)
            {
               // The full class image was written above, so the file keeps every slice; only the
               // copy held for the report is cropped. This happens only when GM spans more than 12
               // slices: two slices are trimmed at each end of the GM range, then the result is
               // resampled to 12 slices. GM over slices 20 to 100 gives 77 slices (22 to 98),
               // resampled to 12.
               int[][] cuts = {{firstGmSlice + 2, lastGmSlice - 2,},
                               {0, this.nRows - 1,},
                               {0, this.nCols - 1,},
               };
               classImages[timePointIndex] = ImageUtils.crop(classImages[timePointIndex],
                                                             cuts,
                                                             null,
                                                             false);
               int[] n = {12, this.nRows, this.nCols};
               classImages[timePointIndex] = ImageUtils.reSample(classImages[timePointIndex],
                                                                 n,
                                                                 InterpolationType.LINEAR,
                                                                 SubSampleType.NN,
                                                                 null,
                                                                 false);
            }

         }
         catch (InvalidArgumentException | InvalidImageException | IOException | CancelledException ex)
         {
            throw new InternalError(ex.getMessage(), ex);
         }


         // add the image names to the report
         if (this.flairImages == null)
            reportLines.add("For image: " + this.t1wImages[timePointIndex].getSuggestedFileName());
         else
         {
            reportLines.add("For images: ");
            reportLines.add(this.t1wImages[timePointIndex].getSuggestedFileName());
            reportLines.add(this.flairImages[timePointIndex].getSuggestedFileName());
         }

         double totalCount =gmCount + wmCount + csfCount;

         if (doLesions)
         {
            // Lesion areas are in mm^2; times the slice depth in mm gives mm^3, and /1000 gives
            // ml. 150 mm^2 with 3 mm slices is 0.45 ml.
            this.gmLesionVolumes[timePointIndex] = (float)(gmLesionArea * this.pixelDepth / 1000.0);

            this.wmLesionVolumes[timePointIndex] = (float)(wmLesionArea * this.pixelDepth / 1000.0);

            this.totalLesionVolumes[timePointIndex] = this.gmLesionVolumes[timePointIndex] + this.wmLesionVolumes[timePointIndex];

            reportLines.add("GM lesion volume=" + LocaleIndependentFormats.THREE_DP_FORMAT.format(this.gmLesionVolumes[timePointIndex]) + " ml");
            reportLines.add("WM lesion volume=" + LocaleIndependentFormats.THREE_DP_FORMAT.format(this.wmLesionVolumes[timePointIndex]) + " ml");
            reportLines.add("Total lesion volume=" + LocaleIndependentFormats.THREE_DP_FORMAT.format(this.totalLesionVolumes[timePointIndex]) + " ml");
         }

         // voxelVolume is in mm^3. 1 x 1 x 1.5 mm voxels and 400000 GM voxels give 600 ml.
         this.gmVolumes[timePointIndex] = (float)(gmCount * voxelVolume / 1000.0); // to ml
         this.wmVolumes[timePointIndex] = (float)(wmCount * voxelVolume / 1000.0); // ditto
         this.csfVolumes[timePointIndex] = (float)(csfCount * voxelVolume / 1000.0); // ditto

         reportLines.add("GM volume=" + LocaleIndependentFormats.ONE_DP_FORMAT.format(this.gmVolumes[timePointIndex]) + " ml");
         reportLines.add("WM volume=" + LocaleIndependentFormats.ONE_DP_FORMAT.format(this.wmVolumes[timePointIndex]) + " ml");
         reportLines.add("CSF volume=" + LocaleIndependentFormats.ONE_DP_FORMAT.format(this.csfVolumes[timePointIndex]) + " ml");
         // IC is GM + WM + CSF. With 600, 450 and 150 ml: IC 1200, BPF 0.875, GMF 0.5, WMF 0.375.
         // An empty classification gives IC 0 and NaN fractions.
         float icVolume = this.gmVolumes[timePointIndex] + this.wmVolumes[timePointIndex] + this.csfVolumes[timePointIndex];
         reportLines.add("IC volume=" + LocaleIndependentFormats.ONE_DP_FORMAT.format(icVolume) + " ml");
         reportLines.add("BPF=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format((this.gmVolumes[timePointIndex] + this.wmVolumes[timePointIndex]) / icVolume));
         reportLines.add("GMF=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.gmVolumes[timePointIndex] / icVolume));
         reportLines.add("WMF=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.wmVolumes[timePointIndex] / icVolume));

      } // time-point loop

      // calculate the change in GM volume between time-points
      this.volumeChanges = null; // assume there are none yet
      if (this.timePointCount > 1)
      {
         // mask of voxels classed as GM at any time-point except the last
         BitSet centralBrainMask = new BitSet(this.pixelCount);
         // This is the union, over all but the last time-point, of pixels where GM strictly wins,
         // which is stricter than the >= used for the class image. The same mask is used for every
         // pair of time-points.
         for (int timePointIndex = 0; timePointIndex < this.timePointCount - 1; timePointIndex++)
         {
            for (int i = 0; i < this.pixelCount; i++)
            {
               if (this.probabilities[timePointIndex][gmIndex][i] > 0.0f &&
                   this.probabilities[timePointIndex][gmIndex][i] > this.probabilities[timePointIndex][wmIndex][i] &&
                   this.probabilities[timePointIndex][gmIndex][i] > this.probabilities[timePointIndex][csfIndex][i] &&
                   this.probabilities[timePointIndex][gmIndex][i] > this.probabilities[timePointIndex][otherIndex][i])
                  centralBrainMask.set(i);
            }
         } // time-point loop
         final int centralBrainSlice0Size = centralBrainMask.cardinality();

         this.volumeChanges = new float[this.timePointCount - 1];

         for (int timePointIndex = 0; timePointIndex < this.timePointCount - 1; timePointIndex++)
         {
            // calculate the mean Jacobian determinant over the mask
            double jacobianSum = 0.0;
            for (int i = 0; i < pixelCount; i++)
            {
               if (centralBrainMask.get(i))
                  jacobianSum += jacobianDets[timePointIndex][i];
            }
            // Each determinant is the earlier time-point's volume over the later one's, as the
            // earlier image is registered onto the later. The change is the mask's size over the
            // determinants' sum, minus 1: a mean of 1.015 gives -0.0148, shown as -1.4778% in the
            // report line. An empty mask gives 0/0 = NaN.
            this.volumeChanges[timePointIndex] = (float)((centralBrainSlice0Size / jacobianSum) - 1.0);
            reportLines.add("Change in GM volume (Jacobian integration method) time-point " + Integer.toString(timePointIndex + 1) +
                            " to " + Integer.toString(timePointIndex + 2) + "=" +
                            LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.volumeChanges[timePointIndex] * 100.0f) + "%");
         } // change calculation loop
      } // second time-point loop

      if (this.organiserFrame != null)
         this.organiserFrame.showStatus("volumes calculated");
   } // computeVolumes method

   private void writeReport()
   {
      // generate the report
      ReportGenerator reportGenerator = null;
      try
      {
         File fPDF = new File(this.outputBaseName + ".pdf");
         // On the command line the report lines always go to the console, and a PDF is made only
         // if generateReport is set. In the GUI, getInstance returning null means the user
         // cancelled.
         if (this.organiserFrame == null) // commmand line
         {
            for (String line : this.reportLines)
               System.out.println(this.getProgName() + ": " + line);

            if (this.generateReport)
               reportGenerator = new PdfReportGenerator(this.reportTitle,
                                                        fPDF);
         } // command line application
         else // organiser frame
         {
            reportGenerator = ReportGenerator.getInstance(this.organiserFrame,
                                                          this.reportLines,
                                                          this.reportTitle,
                                                          this.outputBaseName);
            if (reportGenerator == null)
               this.organiserFrame.showStatus("report cancelled");
         } // organiser frame

         if (reportGenerator != null)
         {
            if (this.organiserFrame != null)
               this.organiserFrame.showStatus("writing report ...");
            this.addReportTables(reportGenerator,
                                 this.gmLesionVolumes,
                                 this.wmLesionVolumes,
                                 this.totalLesionVolumes,
                                 this.gmVolumes,
                                 this.wmVolumes,
                                 this.csfVolumes,
                                 this.volumeChanges,
                                 this.classImages);

            // close all the classification images
            for (ReadableImage outputImage : this.classImages)
            {
               // Class images are closed only when a report was made, after it has been generated.
               try
               {
                  outputImage.close();
               }
               catch (InvalidImageException ex)
               {
               }
            }

            if (this.organiserFrame != null)
               this.organiserFrame.showStatus("report created");
            else
               System.out.println(this.getProgName() + ": report written to " + fPDF.toString());
         }
      }

      catch (IOException | DocumentException ex)
      {
         // Report failures are kept in errorMessage only; the exit status already chosen is not
         // changed.
         this.errorMessage = "could not create report: " + ex.getMessage();
      }
   } // writeReport method

   /**
    * Format the results into tables, and add to the report.
    *
    * @param reportGenerator  the report generator.
    * @param gmLesionVolumes  the GM lesion volumes, per time-point, in ml (may be null).
    * @param wmLesionVolumes  the WM lesion volumes, per time-point, in ml (may be null).
    * @param totalLesionVolumes  the total lesion volumes, per time-point, in ml (may be null).
    * @param gmVolumes        the GM volumes, per time-point, in ml.
    * @param wmVolumes        the WM volumes, per time-point, in ml.
    * @param csfVolumes       the CSF volumes, per time-point, in ml.
    * @param volumeChanges    the change in GM volume between time-points by the Jacobian integration method.
    * @param classImages      classification images.
    */
   private void addReportTables(final ReportGenerator reportGenerator,
                                final float[] gmLesionVolumes,
                                final float[] wmLesionVolumes,
                                final float[] totalLesionVolumes,
                                final float[] gmVolumes,
                                final float[] wmVolumes,
                                final float[] csfVolumes,
                                final float[] volumeChanges,
                                final ReadableImage[] classImages) throws DocumentException
   {
      // create time-series names
      String[] timeSeriesNames = new String[this.timePointCount];
      if (this.timePointCount > 1)
      {
         for (int seriesIndex = 0; seriesIndex < this.timePointCount; seriesIndex++)
            timeSeriesNames[seriesIndex] = "Time-point " + Integer.toString(seriesIndex + 1);
      }
      else
         timeSeriesNames[0] = "Cross-sectional data";

      // classification table
      int classNameCount = 7; // GM, WM, CSF, IC, BPF, GMF, WMF
      // classNames and the rows filled below must stay in the same order; the lesion rows come
      // first when present.
      if (totalLesionVolumes != null)
         classNameCount += 3; // GM lesion vol, WM lesion vol, Total lesion vol

      String[] classNames = new String[classNameCount];
      int k = 0;
      if (totalLesionVolumes != null)
      {
         classNames[0] = "GM lesion volume / ml";
         classNames[1] = "WM lesion volume / ml";
         classNames[2] = "Total lesion volume / ml";
         k = 3;
      }
      classNames[k + 0] = "GM volume / ml";
      classNames[k + 1] = "WM volume / ml";
      classNames[k + 2] = "CSF volume / ml";
      classNames[k + 3] = "IC volume / ml";
      classNames[k + 4] = "BPF";
      classNames[k + 5] = "GMF";
      classNames[k + 6] = "WMF";

      // add the algorithm parameters
      reportGenerator.addParagraph("MRF Strength=" + LocaleIndependentFormats.THREE_DP_FORMAT.format(this.mrfStrength));
      if (totalLesionVolumes != null)
         reportGenerator.addParagraph("Lesion threshold=" + LocaleIndependentFormats.THREE_DP_FORMAT.format(this.lesionThreshold));

      // add information on the pixel sizes
      reportGenerator.addParagraph("Registered images pixel width=" +
                                   LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.pixelWidth) + " mm");
      reportGenerator.addParagraph("Registered images pixel height=" +
                                   LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.pixelHeight) + " mm");
      reportGenerator.addParagraph("Registered images pixel depth=" +
                                   LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.pixelDepth) + " mm");

      // table of classification values;
      // add image names above the table
      String[][] classValues = new String[classNameCount][this.timePointCount];
      for (int timePointIndex = 0; timePointIndex < this.timePointCount; timePointIndex++)
      {
         if (this.timePointCount > 1)
            reportGenerator.addParagraph("For time-point " + Integer.toString(timePointIndex + 1));

         if (this.flairImages == null)
            reportGenerator.addParagraph("Image: " + this.t1wImages[timePointIndex].getSuggestedFileName());
         else
         {
            reportGenerator.addParagraph("Images: ");
            reportGenerator.addParagraph(this.t1wImages[timePointIndex].getSuggestedFileName());
            reportGenerator.addParagraph(this.flairImages[timePointIndex].getSuggestedFileName());
         }

         int rowIndex = 0;
         if (totalLesionVolumes != null)
         {
            classValues[rowIndex++][timePointIndex] = LocaleIndependentFormats.THREE_DP_FORMAT.format(gmLesionVolumes[timePointIndex]);
            classValues[rowIndex++][timePointIndex] = LocaleIndependentFormats.THREE_DP_FORMAT.format(wmLesionVolumes[timePointIndex]);
            // The total lesion row is recomputed here as GM plus WM.
            classValues[rowIndex++][timePointIndex] = LocaleIndependentFormats.THREE_DP_FORMAT.format(gmLesionVolumes[timePointIndex] +
                                                                                                           wmLesionVolumes[timePointIndex]);
         } // lesion volume rows
         classValues[rowIndex++][timePointIndex] = LocaleIndependentFormats.ONE_DP_FORMAT.format(gmVolumes[timePointIndex]);
         classValues[rowIndex++][timePointIndex] = LocaleIndependentFormats.ONE_DP_FORMAT.format(wmVolumes[timePointIndex]);
         classValues[rowIndex++][timePointIndex] = LocaleIndependentFormats.ONE_DP_FORMAT.format(csfVolumes[timePointIndex]);
         float icVolume = gmVolumes[timePointIndex] + wmVolumes[timePointIndex] + csfVolumes[timePointIndex];
         classValues[rowIndex++][timePointIndex] = LocaleIndependentFormats.ONE_DP_FORMAT.format(icVolume);
         classValues[rowIndex++][timePointIndex] = LocaleIndependentFormats.FOUR_DP_FORMAT.format((gmVolumes[timePointIndex] +
                                                                                                      wmVolumes[timePointIndex]) / icVolume);
         classValues[rowIndex++][timePointIndex] = LocaleIndependentFormats.FOUR_DP_FORMAT.format(gmVolumes[timePointIndex] / icVolume);
         classValues[rowIndex++][timePointIndex] = LocaleIndependentFormats.FOUR_DP_FORMAT.format(wmVolumes[timePointIndex] / icVolume);

      } // time-point loop

      reportGenerator.addParagraph(" "); // add some blank space
      reportGenerator.addTable("Volumes", timeSeriesNames, classNames, classValues);

      // add details of the volume change calculations
      if (this.timePointCount > 1)
      {
         String[][] changeValues = new String[this.timePointCount - 1][1];
         String[] changeNames = new String[]{"Change in GM Volume"};
         String[] changeSeries = new String[this.timePointCount - 1];
         for (int timePointIndex = 0; timePointIndex < this.timePointCount - 1; timePointIndex++)
         {
            changeSeries[timePointIndex] = "Time-point " + Integer.toString(timePointIndex + 1) +
                                           " to " + Integer.toString(timePointIndex + 2);
            changeValues[timePointIndex][0] = LocaleIndependentFormats.FOUR_DP_PERCENTAGE_FORMAT.format(volumeChanges[timePointIndex]);

         } // series volume change loop

         reportGenerator.addTable("Jacobian integration method", changeNames, changeSeries, changeValues);
      } // add the changes

      // add the classified images, unless the report is text only
      if (reportGenerator.getReportType() != ReportGenerator.ReportType.TEXT) // not text only
      {
         for (int timePointIndex = 0; timePointIndex < this.timePointCount; timePointIndex++)
         {
            String suffix = "";
            if (this.timePointCount > 1)
               suffix = " at time-point " + (timePointIndex + 1);
            reportGenerator.addImage(classImages[timePointIndex],
                                     "Tissue classes" + suffix);
         }
      }

      reportGenerator.generateReport();

   } // addReportTables method


   /**
    * Count the areas of a lesion ROI in WM and GM, and mark the lesion pixels.
    *
    * @param roi          the lesion ROI.
    * @param timePointIndex the time-point index.
    * @return an array of the areas, in order: WM, GM.
    */
   private float[] countRoiAreas(ROI roi,
                                 int timePointIndex)
   {
      // Same pixel index layout as rasteriseRoi.
      int sliceOffset = roi.getSlice() * this.nCols * this.nRows;
      float pixelArea = this.pixelWidth * this.pixelHeight;
      float[] areas = {0.0f, 0.0f};

      // calculate ROI bounds
      Rectangle2D boundingRectangle = roi.getBoundingRectangle(nCols, nRows, pixelWidth, pixelHeight);
      // The bounding box is truncated at the start and rounded up at the end, so partly covered
      // edge pixels are included.
      int startCol = (int)(boundingRectangle.getX());
      int startRow = (int)(boundingRectangle.getY());
      int endCol = (int)StrictMath.ceil(boundingRectangle.getX() + boundingRectangle.getWidth());
      int endRow = (int)StrictMath.ceil(boundingRectangle.getY() + boundingRectangle.getHeight());
      try
      {
         // calculate area of intersection of this one pixel and roi
         for (int r = startRow; r < endRow; r++)
         {
            double y1 = ROI.pixPosToMm(r, this.nRows, this.pixelHeight);
            for (int c = startCol; c < endCol; c++)
            {
               // Each pixel becomes a pixel-sized rectangle in mm, which is intersected with the
               // ROI; the areas of all intersection pieces are summed in mm^2.
               double x1 = ROI.pixPosToMm(c, this.nCols, this.pixelWidth);
               // calculate interesection area
               List<ROI> intersection = new RectangularROI(x1,
                                                           y1,
                                                           this.pixelWidth,
                                                           this.pixelHeight).intersect(roi);
               if (intersection != null && intersection.size() > 0)
               {
                  double area = 0.0;
                  for (ROI intersectionRoi : intersection)
                  {
                     ROIStats roiStats = intersectionRoi.getStats(null,
                                                                  null,
                                                                  this.nCols,
                                                                  this.nRows,
                                                                  0,
                                                                  this.pixelWidth,
                                                                  this.pixelHeight,
                                                                  null);
                     if (roiStats != null)
                        area += roiStats.area;
                  } // ROI loop
                  int i = sliceOffset + r * this.nCols + c; // index of pixel
                  // The tissue comes from the priors, not the classification: WM if its prior is
                  // strictly higher, otherwise GM, so ties count as GM.
                  if (this.priors[wmIndex][i] > this.priors[gmIndex][i])
                  {
                     areas[0] = (float)(areas[0] + area);
                     // A pixel at least half covered is forced to certain tissue and added to the
                     // lesion mask; with 1 x 1 mm pixels, 0.5 mm^2 is enough. Smaller partial
                     // areas still add to the lesion area.
                     if (area >= 0.5 * pixelArea)
                     {
                        this.probabilities[timePointIndex][gmIndex][i] = 0.0f;
                        this.probabilities[timePointIndex][wmIndex][i] = 1.0f;
                        this.probabilities[timePointIndex][csfIndex][i] = 0.0f;
                        this.probabilities[timePointIndex][otherIndex][i] = 0.0f;

                        this.lesionMasks[timePointIndex].set(i);
                     }
                  }
                  else
                  {
                     areas[1] = (float)(areas[1] + area);
                     if (area >= 0.5 * pixelArea)
                     {
                        this.probabilities[timePointIndex][gmIndex][i] = 1.0f;
                        this.probabilities[timePointIndex][wmIndex][i] = 0.0f;
                        this.probabilities[timePointIndex][csfIndex][i] = 0.0f;
                        this.probabilities[timePointIndex][otherIndex][i] = 0.0f;

                        this.lesionMasks[timePointIndex].set(i);
                     }
                  }
               } // if there is some intersection
            } // x loop
         } // y loop

         return areas;
      }
      catch (ROIException ex)
      {
         throw new InternalError(ex.getMessage(), ex); // shouldn't ever be here
      }
   } // countRoiAreas method


   /**
    * Retrieves the probability images.
    * This is an array of probability images for each time-point and each tissue:
    * First index is the time-point index, second is the tissue index (gmIndex, wmIndex, etc).
    * Only set if the images are not written to disk.
    *
    * @return the probability images.
    */
   public WritableImage[][] getProbabilityImages()
   {
      // This is null when writeImages is set.
      return this.probabilityImages;
   } // getProbabilityImages method


   /**
    * Retrieves the bias-corrected images.
    * This is an array of bias-corrected images.
    * First index is the time-point index, second is the channel index.
    * Only set if the images are not written to disk.
    *
    * @return the bias-corrected images.
    */
   public WritableImage[][] getBiasCorrectedImages()
   {
      return this.biasCorrectedImages;
   } // getBiasCorrectedImages method


   /**
    * Retrieves the brain mask array.
    *
    * @return the brain mask array.  Index is pixel index.
    */
   public BitSet getBrainMask()
   {
      // Returns the field itself, so changes a caller makes affect this classifier.
      return this.brainMask;
   } // getBrainMask method


   /**
    * Add audit information to an image file.
    *
    * @param newImage the image to add the information to.
    */
   private void addAuditInfo(WritableImage newImage)
   {
      try
      {
         // The lesion threshold is recorded only when lesion ROIs were given.
         newImage.appendAuditInfo("MRF Strength", Float.toString(this.mrfStrength));
         if (this.rois != null)
            newImage.appendAuditInfo("Lesion threshold", Float.toString(this.lesionThreshold));
         StringBuilder auditInfo = new StringBuilder();
         for (int i = 0; i < t1wImages.length; i++)
         {
            auditInfo.append(t1wImages[i].getSuggestedFileName());
            if (i < t1wImages.length - 1)
               auditInfo.append(",");
         }
         newImage.appendAuditInfo("T1-w input images", auditInfo.toString());
         if (this.flairImages != null)
         {
            auditInfo = new StringBuilder();
            for (int i = 0; i < flairImages.length; i++)
            {
               auditInfo.append(this.flairImages[i].getSuggestedFileName());
               if (i < flairImages.length - 1)
                  auditInfo.append(",");
            }
            newImage.appendAuditInfo("FLAIR input images", auditInfo.toString());
         }
      }
      catch (IOException ex)
      {
      }
   } // addAuditInfo method


} // MRFEMClassifier class
