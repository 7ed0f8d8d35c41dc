package com.velsavia.apps.cardiac;

import java.util.List;

/**
 * An abstract class of all the selectable SegmentalAnalysis classes
 */
public abstract class SelectableSegmentalAnalysis implements SegmentalAnalysis
{

	/**
	 * The constructor for GUI analysis.
	 */
	public SelectableSegmentalAnalysis()
	{
		// GUI defaults: nTimePoints starts at 0 and all flags are false.
		this.contiguousTimes = false;
		this.nTimePoints = 0;
		this.pdfReport = false;
		this.verbose = false;
	}

	/**
	 * The constructor for command-line analysis.
	 *
	 * @param contiguousTimes true if the input stacks have contiguous time points, otherwise time points are interleaved.
	 * @param nTimePoints     the number of time points in the images.
	 * @param pdfReport       if true, output a PDF report.
	 * @param verbose         if true, verbose mode.
	 */
	public SelectableSegmentalAnalysis(boolean contiguousTimes,
									   Integer nTimePoints,
									   boolean pdfReport,
									   boolean verbose)
	{
		this.contiguousTimes = contiguousTimes;
		// Stored as given, so it may be null if the caller passes null.
		this.nTimePoints = nTimePoints;
		this.pdfReport = pdfReport;
		this.verbose = verbose;
	}

	/**
	 * The output are to be PDF?
	 */
	protected final boolean pdfReport;

	/**
	 * Verbose output?
	 */
	protected final boolean verbose;

	/**
	 * The images have contiguous time point groups?
	 * If false, they will have interleaved time point groups.
	 */
	protected final boolean contiguousTimes;

	/**
	 * The number of images of the same location, but with a different time point.
	 */
	protected final Integer nTimePoints;

	/**
	 * Gets an instance of a SegmentalAnalysis.
	 * Each derived class must provide its own version of this method.
	 */
	public static SegmentalAnalysis getInstance()
	{
		// A static method cannot be overridden, only hidden: each subclass must declare its own
		// static getInstance(), and calling this one always throws.
		throw new InternalError("getInstance() method must be overridden");
	}

	/**
	 * Gets a specifier panel for GUI specification of the this analysis method.
	 *
	 * @param parentFrame the CardiacSegmentalAnalysisFrame within which the panel will be displayed.
	 * @param prefsName   the name of the user preferences node in which default settings are to be found and saved.
	 * @return our specifier panel.
	 */
	public abstract SegmentalAnalysis.SpecifierPanel getSpecifierPanel(CardiacSegmentalAnalysisFrame parentFrame,
																	   String prefsName);

	/**
	 * Adds information about the analysis parameters to the List.
	 * This is used to allow the appending of parameters suitable for an info text file, to say how
	 * the analysis was performed.
	 *
	 * @param messageLines the List of Strings to append to.
	 */
	@Override
	public void addInfo(List<String> messageLines)
	{
		// Records only the time-point ordering; other settings have to be added by subclasses.
		messageLines.add("Contiguous time points=" + this.contiguousTimes);
	}

} // end of SelectableSegmentalAnalysis class
