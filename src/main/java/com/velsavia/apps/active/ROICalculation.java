package com.velsavia.apps.active;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.util.MonitorWorker;

/**
 * A calculation on propagated ROIs, such as a measure of their areas over time. Calculations are
 * plug-ins: ROIPropagate creates a calculation class with a public constructor (CommandLine, boolean pdf,
 * boolean verbose), and reads its extra command-line options from its static method getCalcOptions().
 */
public abstract class ROICalculation
{
	/**
	 * Performs the calculation.
	 *
	 * @param images the input images.
	 * @param rois   the propagated ROIs, indexed by slice, time point and ROI.
	 * @param worker the worker to check for cancellation and report progress to.
	 * @return the results, as text, or null if there are none to show.
	 * @throws Exception if the calculation fails; its message is reported.
	 */
	public abstract String calculate(ReadableImage[] images, SplineROI[][][] rois, MonitorWorker worker)
		throws Exception;
}
