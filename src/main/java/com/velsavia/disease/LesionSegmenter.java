package com.velsavia.disease;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.BitSet;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Contains code to segment lesions.
 */
public class LesionSegmenter
{
   /**
    * Command-line option key to read the lesion threshold.
    */
   public static final String LESION_THRESHOLD_KEY = "lesionThreshold";

   /**
    * Command-line option to read the lesion threshold.
    */
   public static final Option LESION_THRESHOLD_OPTION;

   /**
    * The default value of the lesion threshold.
    */
   public static final float DEFAULT_LESION_THRESHOLD = 0.42f;

   /**
    * The maximum acceptable value of the lesion threshold.
    */
   public static final float MAX_LESION_THRESHOLD = 0.999f;

   /**
    * OptionBuilder collects its settings in static state, and create() builds the option from them
    * and then resets them. Every setting must therefore come before create(). This initialiser
    * runs once, when the class is loaded.
    */
   static
   {
      OptionBuilder.hasArg(true);
      OptionBuilder.isRequired(false);
      OptionBuilder.withDescription("Specify the threshold for lesion selection. " +
                                          "Min: 0; Max: 0.999; Default: 0.42. A lower value results in bigger lesions.");
      OptionBuilder.withLongOpt("lesion-threshold");
      OptionBuilder.withArgName("threshold");
      LESION_THRESHOLD_OPTION = OptionBuilder.create("lt");
   }

   /**
    * The minimum area of a contour ROI (in mm<sup>2</sup>) to be considered a lesion.
    */
   private static final float MIN_CONTOUR_AREA = 0.75f;

   /**
    * The number of histogram bins to consider when estimating the intensity distribution.
    */
   private static final int HISTOGRAM_BINS = 128;

   /**
    * The radius of the neighbourhood around a voxel to consider.
    */
   private static final int NEIGHBOUR_RADIUS = 3;

   /**
    * The weight given to the mask-smoothed image when updating the prior scales.
    */
   private static final float BLEND_FACTOR = 0.01f;

   /**
    * Grows lesions from the markers in a list of ROIs, adds them to the other non-deleted ROIs,
    * and combines the ROIs in each slice morphologically.
    *
    * @return the combined ROIs.
    * @throws InvalidImageException if the input images are inconsistent.
    * @throws InvalidArgumentException if a grown lesion covers more than half of the mask in its slice,
    *                                  or if a bad value was given.
    */
   public static List<ROI> editROIs(ReadableImage flairImage,
                                    ReadableImage t1Image,
                                    BitSet mask,
                                    float lesionThreshold,
                                    ReadableImage firstWM,
                                    ReadableImage firstGM,
                                    ReadableImage firstCSF,
                                    ReadableImage secondWM,
                                    ReadableImage secondGM,
                                    ReadableImage secondCSF,
                                    short[] priorScales,
                                    DiseaseType diseaseType,
                                    List<ROI> roisToEdit,
                                    MonitorWorker worker,
                                    String taskDescription,
                                    boolean verbose
   )
      throws InvalidImageException, InvalidArgumentException
   {
      // sort out the ROIs
      List<ROI> noroisToEdit = roisToEdit.parallelStream().filter(roi -> !roi.isDeleted())
                                         .collect(Collectors.toList());
      // Markers are the seed points; every other non-deleted ROI is kept as it is and merged
      // later. Deleted ROIs are dropped from both lists and never reach the result.
      List<Marker> markers = noroisToEdit.parallelStream()
                                         .filter(roi -> roi instanceof Marker).map(marker -> (Marker)marker)
                                         .collect(Collectors.toList());
      List<ROI> contourROIs = noroisToEdit.parallelStream()
                                          .filter(roi -> !(roi instanceof Marker)).collect(Collectors.toList());
      List<ROI> returnROIs;
      // Dimensions come from the first image; the mask bits and every ROI slice index are taken to
      // use the same voxel layout.
      int nCols = flairImage.getNCols();
      int nRows = flairImage.getNRows();
      int nSlices = flairImage.getNSlices();
      // Without markers nothing is grown, and the existing ROIs are only combined slice by slice.
      if (markers.size() > 0)
      {
         List<ROI> segmentedLesions = segmentLesions(flairImage, t1Image, mask,
                                                     lesionThreshold, firstWM, firstGM, firstCSF,
                                                     secondWM, secondGM, secondCSF,
                                                     priorScales, diseaseType,
                                                     markers, worker, taskDescription, verbose);
         for (ROI lesion : segmentedLesions)
         {
            int slice = lesion.getSlice();
            // Bits from slice × nCols × nRows up to, but not including, the next slice's start
            // cover one slice. On a 256 × 256 image, slice 2 spans bits 131072 to 196607. Their
            // cardinality is the number of mask voxels in that slice.
            int nMaskPixels = mask.get(slice * nCols * nRows, (slice + 1) * nCols * nRows).cardinality();
            // Area is computed with unit pixel sizes and compared with half the slice's mask-voxel
            // count. With 4000 mask voxels, any lesion whose area is above 2000 aborts the whole
            // edit, and no ROIs are returned.
            if (lesion.getStats(null, (PixelDataType)null, nCols, nRows, 0, 1.0f, 1.0f, (ComplexMode)null).area >
                (float)nMaskPixels / 2)
            {
               throw new InvalidArgumentException("lesion threshold too low: propagated lesion too big");
            }
         }
         // contourROIs is a list built above, so adding the lesions here leaves the caller's
         // roisToEdit untouched.
         contourROIs.addAll(segmentedLesions);
      }
      // re-create ROIs with morphological filters
      returnROIs = new LinkedList<>();
      // ROIs are combined only with others in the same slice, and each result is given the slice
      // it came from.
      for (int slice = 0; slice < nSlices; slice++)
      {
         if (worker != null)
         {
            worker.checkCancelled("Editing ROIs ...");
         }
         // select the ROIs in this slice
         List<ROI> sliceLesions = new LinkedList<>();
         for (ROI lesion : contourROIs)
         {
            if (lesion.getSlice() == slice)
            {
               sliceLesions.add(lesion);
            }
         }
         List<ROI> newROIs = ROI.addMorphological(sliceLesions);
         for (ROI newROI : newROIs)
         {
            newROI.setSlice(slice);
         }
         returnROIs.addAll(newROIs);
      }
      return returnROIs;
   }

   /**
    * Segments lesions, given one or more 'seed points'.
    * <p>
    * The second image is normalised by the intensity at the 98th percentile within the mask, and the
    * prior scales are blended with a mask-smoothed image. The seeds are spread to neighbouring voxels,
    * and, if more than two seed voxels result, the lesions are grown: each voxel in the neighbourhood
    * of a lesion voxel that is not yet part of a lesion, but where both segmentations classify tissue,
    * gets a lesion probability from its prior scale, the WM (or GM) lesion belief, the Gamma CDF of the
    * lesion intensities and the mixture model density. Voxels whose probability exceeds the lesion
    * threshold are added to the lesions, until no more voxels are added. GM lesions are grown as well
    * only for vascular disease.
    * </p>
    * <p>
    * When the lesions are fully grown, this function then computes {@link ContourROI}s from each
    * axial slice. ROIs smaller than {@link #MIN_CONTOUR_AREA} mm<sup>2</sup> are deleted.
    * </p>
    *
    * @param intensityImage  The image that gives the dimensions and pixel sizes.
    * @param t1Image         The image that is normalised and used to grow the lesions.
    * @param mask            A <code>BitSet</code> containing bits set true or false to indicate whether or not the
    *                        voxel should be considered as part of the brain.
    * @param lesionThreshold The lesion threshold (between 0 and 1).
    * @param firstWM         A ReadableImage indicating the result of the WM segmentation
    *                        from the first brain segmentation.
    * @param firstGM         A ReadableImage indicating the result of the GM segmentation
    *                        from the first brain segmentation.
    * @param firstCSF        A ReadableImage indicating the result of the CSF segmentation
    *                        from the first brain segmentation.
    * @param secondWM        A ReadableImage indicating the result of the WM segmentation
    *                        from the second brain segmentation.
    * @param secondGM        A ReadableImage indicating the result of the GM segmentation
    *                        from the second brain segmentation.
    * @param secondCSF       A ReadableImage indicating the result of the CSF segmentation
    *                        from the second brain segmentation.
    * @param priorScales     An array of desired scales of the priors, one for each voxel.
    *                        Each number should be &gt;= 0 and &le; 32767.
    * @param diseaseType     The disease type.
    * @param markers         The seed points.
    * @param worker          A {@link MonitorWorker}  to handle the interaction with the
    *                        user interface. Can be <code>null</code>.
    * @param taskDescription A short <code>String</code> description of the task, displayed to the user.
    * @param verbose         If <code>true</code>, text progress information is printed to
    *                        <code>System.out</code>.
    * @return a list of {@link ContourROI}s containing the lesions that were found.
    * @throws InvalidImageException if the input images are inconsistent.
    * @throws InvalidArgumentException if a bad value was given.
    */
   private static List<ROI> segmentLesions(ReadableImage intensityImage,
                                           ReadableImage t1Image,
                                           BitSet mask,
                                           float lesionThreshold,
                                           ReadableImage firstWM,
                                           ReadableImage firstGM,
                                           ReadableImage firstCSF,
                                           ReadableImage secondWM,
                                           ReadableImage secondGM,
                                           ReadableImage secondCSF,
                                           short[] priorScales,
                                           DiseaseType diseaseType,
                                           List<Marker> markers,
                                           MonitorWorker worker,
                                           String taskDescription,
                                           boolean verbose
   )
      throws InvalidImageException, InvalidArgumentException
   {
      // The dimensions of intensityImage define the voxel layout for every array below, including
      // the mask, the segmentations and priorScales: index = slice × nCols × nRows + row × nCols +
      // column.
      int nCols = intensityImage.getNCols();
      int nRows = intensityImage.getNRows();
      int nSlices = intensityImage.getNSlices();
      int nVoxels = nCols * nRows * nSlices;
      // A size that is not set stays at 1 mm, so marker positions and ROI areas are then computed
      // as though pixels were 1 mm across.
      float flairXSize = 1.0f, flairYSize = 1.0f, flairZSize = 1.0f; // initialise to default

      try
      {
         flairXSize = intensityImage.getPixelXSize();
      }
      catch (ParameterNotSetException e)
      {
         // do nothing - leave as default value
      }

      try
      {
         flairYSize = intensityImage.getPixelYSize();
      }
      catch (ParameterNotSetException e)
      {
         // do nothing - leave as default value
      }

      try
      {
         flairZSize = intensityImage.getPixelZSize();
      }
      catch (ParameterNotSetException e)
      {
         // do nothing - leave as default value
      }

      // get WM, GM, CSF images from the first segmentation
      float[] wm = firstWM.getPixelDataType().getPixelsAsFloat(firstWM.getPix(true));
      float[] gm = firstGM.getPixelDataType().getPixelsAsFloat(firstGM.getPix(true));
      float[] csf = firstCSF.getPixelDataType().getPixelsAsFloat(firstCSF.getPix(true));

      // get WM, GM, CSF images from the second segmentation
      float[] t1wm = secondWM.getPixelDataType().getPixelsAsFloat(secondWM.getPix(true));
      float[] t1gm = secondGM.getPixelDataType().getPixelsAsFloat(secondGM.getPix(true));
      float[] t1csf = secondCSF.getPixelDataType().getPixelsAsFloat(secondCSF.getPix(true));

      if (worker != null)
      {
         worker.checkCancelled("Segmenting ...");
      }
      // Only the first segmentation is rescaled from 0..255 to 0..1, so 255 becomes 1.0 and 51
      // becomes 0.2. The second segmentation arrays are used as they were read.
      for (int i = 0; i < nVoxels; i++)
      {
         wm[i] /= 255.0f;
         gm[i] /= 255.0f;
         csf[i] /= 255.0f;
      }

      // normaliseImage overwrites the priors array in place, so it is given a copy and the
      // caller's priorScales stays unchanged.
      if (worker != null)
      {
         worker.checkCancelled("Getting lesions ...");
      }

      // copy the prior scales, which are updated during normalisation
      short[] tissuePriors = Arrays.copyOf(priorScales, priorScales.length);

      // normalise the image, and update the new priors
      float[] normalisedFLAIRImage = normaliseImage(t1Image, tissuePriors, nCols, nRows, nSlices, // updates tissuePriors
                                                    wm, gm, csf, t1wm, t1gm, t1csf, mask,
                                                    flairXSize, flairYSize, flairZSize,
                                                    worker, taskDescription, verbose);

      if (worker != null)
      {
         worker.checkCancelled("Creating lesion ROIs ...");
      }

      // find the lesion voxels that the user has added
      BitSet lesionMask = new BitSet(nVoxels);
      // Probabilities start at zero everywhere. A seed gets 1.0, which is above any threshold up
      // to MAX_LESION_THRESHOLD.
      float[] lesionPDImage = new float[nVoxels]; // lesion probabilities
      int sliceSize = nCols * nRows;
      for (ROI markerROI : markers)
      {
         if (markerROI instanceof Marker)
         {
            Marker marker = (Marker)markerROI;
            // Marker millimetre positions are converted to pixel indices and truncated. On a 256 ×
            // 256 slice, x = 10 and y = 20 in slice 3 give index 3 × 65536 + 20 × 256 + 10 =
            // 201738.
            int x = (int)ROI.mmPosToPix(marker.getX(), flairXSize, nCols);
            int y = (int)ROI.mmPosToPix(marker.getY(), flairYSize, nRows);
            int z = marker.getSlice();
            lesionMask.set(z * sliceSize + x + y * nCols);
            lesionPDImage[z * sliceSize + x + y * nCols] = 1.0f;
         }
      }

      // spread the seeds to neighbouring voxels, twice
      for (int iteration = 0; iteration < 2; iteration++)
      {
         spreadLesionSeeds(lesionMask, lesionPDImage, tissuePriors, normalisedFLAIRImage,
                           nCols, nRows, nSlices);
      }

      // count up the number of seed lesion voxels
      int nUserLesionVoxels = 0;
      // spreadLesionSeeds marks only lesionPDImage. This pass copies every voxel with a nonzero
      // probability into lesionMask and counts them.
      for (int index = 0; index < nVoxels; index++)
      {
         if (lesionPDImage[index] > 0.0f)
         {
            nUserLesionVoxels++;
            lesionMask.set(index);
         }
      }

      // grow the lesions from the seed voxels
      if (nUserLesionVoxels > 2)
      {
         // compute the tissue belief (lesion vs non-lesion) image for GM and WM lesions
         Twiddler twiddler = null;
         // Growth runs only with more than two seed voxels. Otherwise the contours are built from
         // the seeds and their spread alone.
         LesionBelief brainTissuePosteriors = new LesionBelief(normalisedFLAIRImage, gm, wm, csf, t1gm, t1wm, t1csf,
                                                               nCols, nRows, nSlices);
         float[] wmLesionBeliefImage = brainTissuePosteriors.wmLesionBelief();
         float[] gmLesionBeliefImage = brainTissuePosteriors.gmLesionBelief();
         float[] lesionBeliefImage = null;
         int nLesionTypes = 1;
         BitSet tMask = new BitSet(nVoxels);
         BitSet pdMask = new BitSet(nVoxels);
         BitSet csfMask = new BitSet(nVoxels);
         BitSet allTypesMask = new BitSet(nVoxels);
         // classify the voxels where both segmentations agree on the dominant tissue
         for (int i = 0; i < nVoxels; i++)
         {
            // A voxel takes part only if both segmentations give a total above 0.5. It goes into
            // tMask, pdMask or csfMask only when both agree on a strictly dominant tissue; on a
            // tie or a disagreement it is in allTypesMask alone. Only voxels in allTypesMask can
            // be grown into.
            if (t1wm[i] + t1gm[i] + t1csf[i] > 0.5 &&
                wm[i] + gm[i] + csf[i] > 0.5)
            {
               if (t1wm[i] > t1gm[i] &&
                   t1wm[i] > t1csf[i] &&
                   wm[i] > gm[i] &&
                   wm[i] > csf[i])
               {
                  tMask.set(i);
               }
               else if (t1gm[i] > t1wm[i] &&
                        t1gm[i] > t1csf[i] &&
                        gm[i] > wm[i] &&
                        gm[i] > csf[i])
               {
                  pdMask.set(i);
               }
               else if (t1csf[i] > t1wm[i] &&
                        t1csf[i] > t1gm[i] &&
                        csf[i] > wm[i] &&
                        csf[i] > gm[i])
               {
                  csfMask.set(i);
               }
               allTypesMask.set(i);
            }
         }

         // Pass 0 grows WM lesions. Vascular disease adds pass 1 for GM lesions, which starts from
         // the lesion mask left by the WM pass.
         if (diseaseType == DiseaseType.VASCULAR_DISEASE)
         {
            nLesionTypes++;
         }
         for (int lesionType = 0; lesionType < nLesionTypes; lesionType++)
         {
            if (verbose)
            {
               if (lesionType == 0)
               {
                  System.out.print(taskDescription + ": propagating WM lesions ");
               }
               else
               {
                  System.out.print(taskDescription + ": propagating GM lesions ");
               }
               // The twiddler exists only when verbose, and every twiddle() call is guarded by the
               // same flag.
               twiddler = new Twiddler();
            }
            // Each pass refits both intensity models to the current lesion voxels and scores their
            // neighbours. The mask only grows and is bounded by nVoxels, so the loop ends once a
            // pass adds nothing.
            int nLesionVoxels = lesionMask.cardinality();
            int nLesionVoxelsPrev;
            do
            {
               nLesionVoxelsPrev = nLesionVoxels; // how many lesion voxels we had at the last iteration, if any
               if (verbose)
               {
                  twiddler.twiddle();
               }

               // get the list of lesion voxels
               int[] lesionVoxelIndices = new int[lesionMask.cardinality()];
               // At this point nLesionVoxels equals the mask cardinality, set before the loop or
               // at the end of the previous pass, so both arrays hold one entry per lesion voxel.
               float[] flairValues = new float[nLesionVoxels];
               int voxelIndex = lesionMask.nextSetBit(0);
               for (int i = 0; voxelIndex >= 0; i++, voxelIndex = lesionMask.nextSetBit(voxelIndex + 1))
               {
                  lesionVoxelIndices[i] = voxelIndex;
                  flairValues[i] = normalisedFLAIRImage[voxelIndex];
               }

               // model the intensity profile in normalised space
               GammaPDF flairPDF = new GammaPDF(flairValues);

               GaussianMixtureModel flairMixtureModel =
                  new GaussianMixtureModel(normalisedFLAIRImage, lesionMask, tMask, pdMask, csfMask);

               int[][] neighbourhoodIndices =
                  NeighbourhoodIndexer.neighbourIndices(lesionVoxelIndices, nCols, nRows, nSlices,
                                                        1,
                                                        NEIGHBOUR_RADIUS);
               // The index list is fixed for the pass, so voxels added now spread further only in
               // the next pass. A neighbour already in the mask is skipped. A rejected neighbour
               // may be scored again from another lesion voxel, but its value depends only on that
               // voxel and this pass's models, so the result is the same.
               for (int lesionVoxelNum = 0; lesionVoxelNum < lesionVoxelIndices.length; lesionVoxelNum++)
               {
                  for (int neighbourVoxelIndex : neighbourhoodIndices[lesionVoxelNum])
                  {
                     if (!lesionMask.get(neighbourVoxelIndex) &&
                         allTypesMask.get(neighbourVoxelIndex))
                     {
                        double c1Density;

                        // lesion probability = prior scale * lesion belief * CDF / mixture density
                        double priorProbability;
                        switch (lesionType)
                        {
                           case 0:
                              priorProbability = wmLesionBeliefImage[neighbourVoxelIndex];
                              break;
                           case 1:
                              priorProbability = gmLesionBeliefImage[neighbourVoxelIndex];
                              break;
                           default:
                              throw new InternalError("unexpected case in switch: " + lesionType);
                        }

                        double flairPDFProbability =
                           flairPDF.cdf(normalisedFLAIRImage[neighbourVoxelIndex]);
                        c1Density = flairMixtureModel.density(normalisedFLAIRImage[neighbourVoxelIndex]);

                        // tissuePriors run from 0 to 32767, so the first factor lies between 0 and
                        // 0.5. Example: prior 32767, belief 0.8, CDF 0.6 and density 0.4 give 0.5
                        // × 0.8 × 0.6 / 0.4 = 0.6, which passes the default threshold of 0.42.
                        lesionPDImage[neighbourVoxelIndex] =
                           ((float)tissuePriors[neighbourVoxelIndex] / Short.MAX_VALUE / 2) *
                           (float)(priorProbability * flairPDFProbability / c1Density);
                        // A zero density with a nonzero numerator makes the value infinite, and
                        // this cap turns it into 1.
                        if (lesionPDImage[neighbourVoxelIndex] > 1.0f)
                        {
                           lesionPDImage[neighbourVoxelIndex] = 1.0f;
                        }
                        // The test is strict: a probability equal to lesionThreshold is stored but
                        // does not join the mask. Values below the threshold stay in lesionPDImage
                        // as well.
                        if (lesionPDImage[neighbourVoxelIndex] > lesionThreshold)
                        {
                           lesionMask.set(neighbourVoxelIndex);
                        }
                     }
                  }
               }
               nLesionVoxels = lesionMask.cardinality();
            }
            while (nLesionVoxelsPrev != nLesionVoxels);

            // finish the progress display
            if (twiddler != null)
            {
               twiddler.done();
            }
         }
      }

      // Generate ROIs for each slice from the lesion probability image
      List<ROI> lesionROIs = new LinkedList<ROI>();
      for (int slice = 0; slice < nSlices; slice++)
      {
         // Contours are drawn from lesionPDImage, not from lesionMask, around values above
         // lesionThreshold.
         List<ROI> sliceROIs = ContourROI.getInstances(lesionPDImage, PixelDataType.FLOAT, (ComplexMode)null,
                                                       (BitSet)null, slice,
                                                       nCols, nRows, flairXSize, flairYSize, (byte)0,
                                                       lesionThreshold, IntensityRelation.HYPERINTENSE,
                                                       false, false);

         // remove small ROIs
         for (Iterator<ROI> it = sliceROIs.iterator(); it.hasNext(); )
         {
            // Area uses the real pixel sizes, so it is in mm². With 0.5 mm pixels one pixel covers
            // 0.25 mm², and an ROI of exactly three pixels' area (0.75) is kept because the test
            // is strict.
            if (it.next().getStats(null, (PixelDataType)null, nCols, nRows, 0, flairXSize, flairYSize,
                                   (ComplexMode)null).area < MIN_CONTOUR_AREA)
            {
               it.remove(); // this ROI is too small
            }
         }
         lesionROIs.addAll(sliceROIs); // keep the ROI that we have left
      }

      return lesionROIs;
   } // segmentLesions()

   /**
    * Marks as lesion the neighbours of the current lesion voxels whose intensity weighted by the
    * prior scale exceeds that of the lesion voxel.
    *
    * @param lesionMask    a <code>BitSet</code> indicating the current lesion voxels.
    * @param lesionPDImage the lesion probabilities, set to 1 for each marked neighbour.
    * @param priorScales   the prior scales, one for each voxel.
    * @param flairImage    the normalised image.
    * @param nCols         the number of columns in the image.
    * @param nRows         the number of rows in the image.
    * @param nSlices       the number of slices in the image.
    * @throws InvalidArgumentException if a bad argument was given.
    */
   private static void spreadLesionSeeds(BitSet lesionMask,
                                         float[] lesionPDImage,
                                         short[] priorScales,
                                         float[] flairImage,
                                         int nCols,
                                         int nRows,
                                         int nSlices)
      throws InvalidArgumentException
   {
      // Snapshot of the current lesion voxels; lesionMask itself is never changed in this method.
      int[] lesionVoxelIndices = new int[lesionMask.cardinality()];
      int voxelIndex = lesionMask.nextSetBit(0);
      for (int i = 0; voxelIndex >= 0; i++, voxelIndex = lesionMask.nextSetBit(voxelIndex + 1))
      {
         lesionVoxelIndices[i] = voxelIndex;
      }
      // for all lesion voxels in this iteration
      int[][] neighbourhoodIndices =
         NeighbourhoodIndexer.neighbourIndices(lesionVoxelIndices, nCols, nRows, nSlices,
                                               1,
                                               NEIGHBOUR_RADIUS);
      for (int lesionVoxelNum = 0; lesionVoxelNum < lesionVoxelIndices.length; lesionVoxelNum++)
      {
         // compute likelihood
         int centreVoxelIndex = lesionVoxelIndices[lesionVoxelNum];
         // The raw short priors are used on both sides, so the comparison does not depend on their
         // scale. Example: a centre of 1.2 × 16000 = 19200 is beaten by a neighbour of 1.0 × 20000
         // = 20000, which is then marked.
         float centreLesionProbability = flairImage[centreVoxelIndex] * priorScales[centreVoxelIndex];
         // for all neighbours
         for (int neighbourIndex : neighbourhoodIndices[lesionVoxelNum])
         {
            // compute likelihood
            float neighbourProbability = flairImage[neighbourIndex] * priorScales[neighbourIndex];
            // Strictly greater: a neighbour equal to or below the centre keeps whatever
            // probability it already had.
            if (neighbourProbability > centreLesionProbability)
            {
               lesionPDImage[neighbourIndex] = 1.0f;
            }
         }
      }
   } // spreadLesionSeeds()

   /**
    * Normalises an image by the intensity at the 98th percentile of the voxels within a mask.
    * <p>
    * This method also updates the prior scales in place, blending them with an image smoothed
    * from the tissue segmentations.
    * </p>
    *
    * @param flairImage   the image to normalise.
    * @param priorScales  an array of desired scales of the priors, one for each voxel.
    *                     Each number should be &gt;= 0 and &le; 32767.
    * @param nCols        the number of columns in the image.
    * @param nRows        the number of rows in the image.
    * @param nSlices      the number of slices in the image.
    * @param firstWM      a float array of pixel data containing the first White Matter image.
    * @param firstGM      a float array of pixel data containing the first Grey Matter image.
    * @param firstCSF     a float array of pixel data containing the first Cerebro-Spinal Fluid image.
    * @param secondWM     a float array of pixel data containing the second White Matter image.
    * @param secondGM     a float array of pixel data containing the second Grey Matter image.
    * @param secondCSF    a float array of pixel data containing the second Cerebro-Spinal Fluid image.
    * @param priorsMask   the mask of voxels used to find the normalising intensity.
    * @param xSize        the X-dimension pixels size, in mm.
    * @param ySize        the Y-dimension pixels size, in mm.
    * @param zSize        the Z-dimension pixels size, in mm.
    * @param worker A {@link MonitorWorker} to handle interaction with the
    *                     user interface. Can be <code>null</code>.
    * @param taskDescription A short <code>String</code> description of the task, displayed to the user.
    * @param verbose      Whether to print progress information.
    * @return the normalised pixel values.
    * @throws InvalidImageException  if there was a problem with the image.
    */
   private static float[] normaliseImage(ReadableImage flairImage,
                                         short[] priorScales,
                                         int nCols,
                                         int nRows,
                                         int nSlices,
                                         float[] firstWM,
                                         float[] firstGM,
                                         float[] firstCSF,
                                         float[] secondWM,
                                         float[] secondGM,
                                         float[] secondCSF,
                                         BitSet priorsMask,
                                         float xSize,
                                         float ySize,
                                         float zSize,
                                         MonitorWorker worker,
                                         String taskDescription,
                                         boolean verbose
   )
      throws InvalidImageException
   {
      // flairData is the array that is returned, and it is divided in place below.
      float[] flairData = flairImage.getPixelDataType().getPixelsAsFloat(flairImage.getPix(true));

      // do brain mask
      int nVoxels = nCols * nRows * nSlices;
      // Only voxels in priorsMask feed the histogram. Its range runs from 0 to the largest masked
      // intensity, and because max starts at 0 it never ends below 0.
      int nBrainVoxels = priorsMask.cardinality();
      float[] flairBrain = new float[nBrainVoxels];
      int brainIndex = 0;
      double max = 0.0D;
      for (int i = 0; i < nVoxels; i++)
      {
         if (priorsMask.get(i))
         {
            flairBrain[brainIndex] = flairData[i];
            if (flairBrain[brainIndex] > max)
            {
               max = flairBrain[brainIndex];
            }
            brainIndex++;
         }
      }

      // get intensity of pixel at 98th percentile within brain
      Histogram flairHistogram = new Histogram(flairBrain, 0, nBrainVoxels,
                                               PixelDataType.FLOAT,
                                               0.0,
                                               max,
                                               HISTOGRAM_BINS, (ComplexMode)null);

      // Despite its name, this is the intensity at which the cumulative histogram of the masked
      // voxels reaches 98%, taken from HISTOGRAM_BINS bins.
      double meanIntensity = flairHistogram.getCumulativeIntensity(0.98f, false);

      // scale the image by that intensity
      int nWMVoxels = 0;
      for (int i = 0; i < nVoxels; i++)
      {
         // Every voxel is divided, in or out of the mask. With a percentile intensity of 800, 400
         // becomes 0.5, and the brightest 2% of masked voxels end up above 1.
         flairData[i] /= meanIntensity;
      }

      BitSet wmMask = new BitSet(nVoxels); // mask of maximal WM voxels
      for (int i = 0; i < nVoxels; i++)
      {
         if (firstWM[i] > 0 &&
             firstWM[i] > firstGM[i] &&
             firstWM[i] > firstCSF[i])
         {
            wmMask.set(i);
         }
      }

      if (worker != null)
      {
         worker.checkCancelled();
      }
      // The smoothed image is blended below as a value on the same 0..1 scale as priorScales /
      // 32767.
      float[] priorsSmoothedFLAIR = new MaskSmoother(firstWM, firstGM, firstCSF,
                                                     secondWM, secondGM, secondCSF,
                                                     nCols, nRows, nSlices,
                                                     xSize, ySize, zSize).smooth();
      for (int i = 0; i < nVoxels; i++)
      {
         // Keeps 99% of the old scale and adds 1% of the smoothed value. Example: prior 32767
         // (1.0) and smoothed 0.2 give 0.99 + 0.002 = 0.992, which is stored as 32504 after
         // truncation.
         float newScaleF = (float)priorScales[i] / Short.MAX_VALUE * (1.0f - BLEND_FACTOR) +
                           priorsSmoothedFLAIR[i] * BLEND_FACTOR;
         // The clamps keep the value within 0..32767, so the cast to short cannot wrap.
         if (newScaleF < 0.0f)
         {
            priorScales[i] = 0;
         }
         else if (newScaleF > 1.0f)
         {
            priorScales[i] = Short.MAX_VALUE;
         }
         else
         {
            priorScales[i] = (short)(newScaleF * Short.MAX_VALUE); // update the priors
         }
      }

      return flairData;
   } // normaliseImage()

} // LesionSegmenter
