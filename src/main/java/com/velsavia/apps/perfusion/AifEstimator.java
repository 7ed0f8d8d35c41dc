/*
 * Scans every voxel of every slice, turns its signal into a concentration curve starting at
 * contrast arrival, and records the curve's peak value and the index of that peak. Voxels are
 * ranked by peak concentration, the top ones become candidates, and the candidates are re-ranked
 * by earliest peak. The arterial input function is the mean curve of the first nAifPixels of them.
 * Many of the parameters are taken but not read here.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AbstractDynamicFrame;
import com.velsavia.fourier.FitException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the arterial input function automatically: among the voxels whose contrast agent concentration peaks
 * highest (the candidates), those that peak earliest are arterial, and the mean of their concentration curves is
 * the arterial input function.
 */
final class AifEstimator
{
	private AifEstimator()
	{
	}

	/**
	 * Estimates the arterial input function.
	 *
	 * @param inputImages            the input images.
	 * @param outputBasename         the base name of the output images (not used).
	 * @param separateImagesPerSlice true if the time points of each slice location are contiguous.
	 * @param nSlices                the number of slice locations.
	 * @param timeBetweenImages      the time between images (s).
	 * @param nTimePoints            the number of time points.
	 * @param nSteadyStates          the number of images before a steady state is reached.
	 * @param nTruncatedFrames       the number of images left out at the end.
	 * @param contrastArrivalIndex   the index of the image at which contrast arrives.
	 * @param sequenceType           the sequence type.
	 * @param modelParams            the kind of reference image, or null.
	 * @param repetitionTime         the sequence time (s).
	 * @param flipAngle              the flip angle (radians).
	 * @param relaxivity             the arterial relaxivity.
	 * @param baselineT1             the pre-contrast T<sub>1</sub> (s).
	 * @param nCandidatePixels       the number of candidate voxels.
	 * @param nAifPixels             the number of voxels averaged.
	 * @param writeAifRoi            true to write an ROI of the voxels (not supported here).
	 * @param intensityThreshold     voxels whose baseline intensity is below this are left out, or null.
	 * @param referenceImage         the reference image (not used).
	 * @param maskImage              a mask of the voxels to search, or null.
	 * @param progName               the program's name, for messages.
	 * @param verbose                true to print what is found.
	 * @param statusListener         the window of the analysis, or null.
	 * @param worker                 the worker, polled for cancellation.
	 * @return the arterial input function.
	 * @throws InvalidImageException    if the images cannot be read.
	 * @throws InvalidArgumentException if there are too few voxels.
	 * @throws CancelledException       if the worker is cancelled.
	 */
	static ArterialInputFunction estimate(final ReadableImage[] inputImages, final String outputBasename,
										  final boolean separateImagesPerSlice, final int nSlices,
										  final float timeBetweenImages, final int nTimePoints, final int nSteadyStates,
										  final int nTruncatedFrames, final int contrastArrivalIndex,
										  final SequenceType sequenceType, final ModelParams modelParams,
										  final float repetitionTime, final float flipAngle, final float relaxivity,
										  final float baselineT1, final int nCandidatePixels, final int nAifPixels,
										  final boolean writeAifRoi, final Double intensityThreshold,
										  final ReadableImage referenceImage, final ReadableImage maskImage,
										  final String progName, final boolean verbose,
										  final AbstractDynamicFrame statusListener, final MonitorWorker worker)
			throws InvalidImageException, InvalidArgumentException, CancelledException
	{
		if (statusListener != null)
			statusListener.showStatus("finding the arterial input function ...");
		// Curves run from contrast arrival to the last image kept: 60 time points, no truncation
		// and arrival at image 10 give 50 points. The baseline averages the images from
		// nSteadyStates up to arrival, here 10 - 1 = 9 of them.
		final int nPost = nTimePoints - nTruncatedFrames - contrastArrivalIndex;
		final int nBaseline = contrastArrivalIndex - nSteadyStates;
		final List<float[]> curves = new ArrayList<>();
		final List<Float> peaks = new ArrayList<>();
		final List<Integer> peakTimes = new ArrayList<>();
		for (int slice = 0; slice < nSlices; slice++)
		{
			worker.checkCancelled();
			// Images before nSteadyStates stay null and are never read.
			final float[][] pix = new float[nTimePoints - nTruncatedFrames][];
			for (int t = nSteadyStates; t < pix.length; t++)
				pix[t] = (float[])MultiContrastAnalysisFrame.getSlicePix(slice, t, inputImages, separateImagesPerSlice,
					nSlices, maskImage, "time point", true);
			// The voxel count is taken from the first steady-state image; all images of the slice
			// must be that size.
			for (int p = 0; p < pix[nSteadyStates].length; p++)
			{
				double baseline = 0.0;
				for (int t = nSteadyStates; t < contrastArrivalIndex; t++)
					baseline += pix[t][p];
				baseline /= nBaseline;
				// Voxels with zero baseline are skipped, as are those below the intensity
				// threshold when one is given.
				if (baseline == 0.0 || (intensityThreshold != null && baseline < intensityThreshold))
					continue;
				final float[] curve = new float[nPost];
				int peakTime = 0;
				for (int i = 0; i < nPost; i++)
				{
					try
					{
						// Each post-arrival signal is converted against the voxel's baseline; any
						// FitException from that conversion counts as zero concentration.
						curve[i] = sequenceType.getConcentration(pix[contrastArrivalIndex + i][p], baseline, modelParams,
							0.0, relaxivity, baselineT1, repetitionTime, flipAngle);
					}
					catch (FitException e)
					{
						curve[i] = 0.0F;
					}
					// Only a strictly greater value moves the peak, so ties keep the earliest
					// time.
					if (curve[i] > curve[peakTime])
						peakTime = i;
				}
				curves.add(curve);
				peaks.add(curve[peakTime]);
				peakTimes.add(peakTime);
			}
		}
		// Curves from all slices share one list, and their indices line up with peaks and
		// peakTimes.
		if (curves.size() < nAifPixels)
			throw new InvalidArgumentException("too few voxels (" + curves.size() + ") to find the arterial input function");
		// the candidates: the voxels of highest peak concentration
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < curves.size(); i++)
			order.add(i);
		// The sort is descending by peak, so index 0 is the voxel of highest peak.
		order.sort((a, b) -> Float.compare(peaks.get(b), peaks.get(a)));
		// At least nAifPixels candidates are taken, and never more than there are voxels: with 100
		// candidates asked, 5 AIF voxels and 40 usable voxels, all 40 are candidates.
		final List<Integer> candidates = new ArrayList<>(order.subList(0, Math.min(Math.max(nCandidatePixels, nAifPixels),
			order.size())));
		// of those, the earliest to peak
		candidates.sort((a, b) -> peakTimes.get(a).equals(peakTimes.get(b)) ? Float.compare(peaks.get(b), peaks.get(a))
			: Integer.compare(peakTimes.get(a), peakTimes.get(b)));
		final float[] aif = new float[nPost];
		// Each of the first nAifPixels curves adds 1/nAifPixels of its value, so aif becomes their
		// mean point by point.
		for (int c = 0; c < nAifPixels; c++)
			for (int i = 0; i < nPost; i++)
				aif[i] += curves.get(candidates.get(c))[i] / nAifPixels;
		if (verbose)
			System.out.println(progName + ": arterial input function from " + nAifPixels + " of " + candidates.size() +
				" candidate voxels, peak at " + (contrastArrivalIndex + peakTimes.get(candidates.get(0))) * timeBetweenImages + " s");
		return ArterialInputFunction.create(timeBetweenImages, aif);
	}
}
