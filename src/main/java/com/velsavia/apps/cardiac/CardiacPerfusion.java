package com.velsavia.apps.cardiac;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.apps.perfusion.AbstractDynamicContrastResult;
import com.velsavia.apps.perfusion.ArterialInputFunction;
import com.velsavia.apps.perfusion.DCEMRI;
import com.velsavia.apps.perfusion.DCEMRIModel;
import com.velsavia.apps.perfusion.FermiModel;
import com.velsavia.apps.perfusion.OneCmptModel;
import com.velsavia.apps.perfusion.Perfusion;
import com.velsavia.fourier.CubicSpline;
import com.velsavia.fourier.FitException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.plot.CursorListener;
import com.velsavia.plot.DataTable;
import com.velsavia.plot.ReadoutType;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.TextReportGenerator;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Calculates DCE-MRI cardiac perfusion within cardiac segments.
 */
class CardiacPerfusion extends SelectableSegmentalAnalysis implements SegmentalAnalysis 
{
	/**
	 * The preference name for specifying the precontrast blood T1.
	 */
	private final static String SPECIFY_BLOOD_T1_PREFERENCE_NAME = "specifyBloodT1";

	/**
	 * The preference name for the preferred blood T1 (in milliseconds).
	 */
	private final static String BLOOD_T1_MILLIS_PREFERENCE_NAME = "bloodT1ms";

	/**
	 * The preference name for TRec.
	 */
	private final static String TREC_MILLIS_PREFERENCE_NAME = "tRec";

	/**
	 * The preference name for flip angle.
	 */
	private final static String FLIP_ANGLE_PREFERENCE_NAME = "flipAngle";

	/**
	 * The preference name for number of lines of k-space.
	 */
	private final static String N_LINES_PREFERENCE_NAME = "nLines";

	/**
	 * The preference name for the frame at contrast arrival.
	 */
	private final static String FRAME_AT_CONTRAST_ARRIVAL_PREFERENCE_NAME = "arrivalFrame";

	/**
	 * The preference name for the preferred perfusion model.
	 */
	private final static String MODEL_PREFERENCE_NAME = "model";

	/**
	 * The preference name for the preferred arterial input function minimum.
	 */
	private final static String FRAME_AT_AIF_MIN_PREFERENCE_NAME = "aifMinFrame";

	/**
	 * The preference name for the preferred specified lag option.
	 */
	private final static String SPECIFY_LAG_PREFERENCE_NAME = "specifyLag";

	private final static int MAX_BLOOD_T1_MILLIS = 3000; // maximum blood T1 in milliseconds

	private final static int MAX_TREC_MILLIS = 3000; // maximum TRec value in milliseconds

	private final static int MAX_DT_MILLIS = 10000; // maximum dt between images in milliseconds

	private final static int MAX_FRAME = 1000; // maximum frame number

	private final static boolean DEFAULT_SPECIFY_BLOOD_T1 = true; // whether to specify blood T1 as default

	private final static boolean DEFAULT_SPECIFY_LAG = false; // whether to specify lag as default


	private final static int DEFAULT_BLOOD_T1_MILLIS = 1435; // default blood T1 value in milliseconds

	private final static int DEFAULT_TREC_MILLIS = 100; // default TRec value

	private final static int DEFAULT_FLIP_ANGLE = 15; // default flip angle in degrees

	private final static int DEFAULT_N_LINES = 64; // default number of lines

	private final static int DEFAULT_DT_MILLIS = 1000; // default dt value in milliseconds

	private final static int DEFAULT_FRAME_AT_CONTRAST_ARRIVAL = 8; // default value for frame number at contrast arrival

	final static Class<? extends DCEMRIModel> DEFAULT_MODEL_CLASS = OneCmptModel.class; // default model to use

	private final static int DEFAULT_FRAME_AT_AIF_MIN = 30; // default value for frame at AIF Min (for Fermi model only)

	private final static int DEFAULT_N_FRAMES_TISSUE_LAG = 1; // default number of frames of lag between AIF and tissue

	private final static boolean DEFAULT_CORRECT_SATURATION = false; // default for saturation correction

	private final static int MAX_LAG = 6; // maximum lag for image set

	private final static Option BLOOD_T1_OPTION;

	private final static Option INTENSITY_CAL_FACTOR_OPTION;

	private final static Option RECOVERY_TIME_OPTION;

	public final static Option PERFUSION_MODEL_OPTION;

	final static Option AIF_MINIMUM_IMAGE_NUMBER_OPTION;

	private final static Option CORRECT_SATURATION_OPTION;

	private final static Option ALPHA_OPTION;

	public final static Option N_LINES_OPTION;

	private final static Option PERFUSION_OPTIONS[]; // all the Cardiac perfusion options

	static 
	{
		// OptionBuilder keeps static state. Each group of settings must be followed directly by
		// its create call, which resets the builder for the next option.
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specify the pre-contrast blood T1 (longitudinal relaxation time) in milliseconds.");
		OptionBuilder.withLongOpt("blood-t1");
		OptionBuilder.withArgName("T1");
		BLOOD_T1_OPTION = OptionBuilder.create("1");
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specify the intensity calbration factor.");
		OptionBuilder.withLongOpt("intensity-cal");
		OptionBuilder.withArgName("factor");
		INTENSITY_CAL_FACTOR_OPTION = OptionBuilder.create("f");
		// The option is cloned so that this class's copy can be changed without altering the
		// shared DCEMRI option.
		RECOVERY_TIME_OPTION = (Option)(DCEMRI.TREC_OPTION).clone();
		try
		{
			OptionBuilder.hasArg(true);
			OptionBuilder.withDescription("Use the specified perfusion model (default: " +
										  DEFAULT_MODEL_CLASS.newInstance().getModelDescription() +
										  "). Must be one of: '" +
										  OneCmptModel.newInstance().getOptionSpecifier() +
										  "' (" +
										  OneCmptModel.newInstance().getModelDescription() +
										  "); '" +
										  FermiModel.newInstance().getOptionSpecifier() +
										  "' (" +
										  FermiModel.newInstance().getModelDescription() +
										  ").");
			OptionBuilder.withLongOpt("model");
			OptionBuilder.withArgName("model");
			PERFUSION_MODEL_OPTION = OptionBuilder.create("m");
		}
		catch(InstantiationException e)
		{
			// Both model classes are instantiated directly. A reflection failure here means the
			// classes themselves are broken, not the user input.
			throw new InternalError(e.getMessage());
		}
		catch(IllegalAccessException e)
		{
			throw new InternalError(e.getMessage());
		}
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the time-point at which the first " +
									  "minimum in concentration occurrs in the AIF after " +
									  "the first-pass peak (first time point is indexed " +
									  "1). (Needed for the " +
									  "Fermi" +
									  " residue function model).");
		OptionBuilder.withLongOpt("min-aif");
		OptionBuilder.withArgName("integer");
		OptionBuilder.withType(1);
		AIF_MINIMUM_IMAGE_NUMBER_OPTION = OptionBuilder.create("I");
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Apply a correction due to signal saturation. If this option is not " +
									  "selected, the contrast agent concentration is assumed to " +
									  "be proportional to the change in signal intensity.");
		OptionBuilder.withLongOpt("saturation-correction");
		OptionBuilder.withArgName("factor");
		CORRECT_SATURATION_OPTION = OptionBuilder.create("s");
		// Only the clone's description is replaced, so DCEMRI.FLIP_ANGLE_OPTION keeps its own.
		ALPHA_OPTION = (Option)(DCEMRI.FLIP_ANGLE_OPTION).clone();
		ALPHA_OPTION.setDescription("Specifies the excitation pulse flip angle for the saturation-recovery " +
									"Snapshot-FLASH pulse sequence in degrees. " +
									"Required for saturation correction.");
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the number of lines of k-space from the saturation pulse " +
									  "to the centre of k-space. " +
									  "Required for saturation correction.");
		OptionBuilder.withLongOpt("n-lines");
		OptionBuilder.withArgName("nlines");
		OptionBuilder.withType(0);
		N_LINES_OPTION = OptionBuilder.create("N");
		PERFUSION_OPTIONS = new Option[]{BLOOD_T1_OPTION,
										 INTENSITY_CAL_FACTOR_OPTION,
										 RECOVERY_TIME_OPTION,
										 PERFUSION_MODEL_OPTION,
										 Perfusion.CONTRAST_ARRIVAL_OPTION,
										 AIF_MINIMUM_IMAGE_NUMBER_OPTION,
										 Perfusion.TISSUE_LAG_OPTION,
										 CORRECT_SATURATION_OPTION,
										 ALPHA_OPTION,
										 N_LINES_OPTION,
										 CommonOptions.DELTA_T,
										};
	} // static

	@Override
	public String getAnalysisName()
	{
		return "Cardiac Perfusion";
	} // getAnalysisName

	@Override
	public String getAnalysisDescription()
	{
		return "cardiac perfusion";
	} // getAnalysisDescription
	
	
	public static String getOptionName()
	{
		return "perfusion";
	} // getOptionName
	
	public static Option[] getAnalysisOptions()
	{
		return PERFUSION_OPTIONS;
	}

	private final Double bloodR1; // the blood R1, if T1 is specified - either bloodR1, or intensityCalibrationFactor is not null
	private Double intensityCalibrationFactor; // the intensity calibration factor (if known) - either  bloodR1, or intensityCalibrationFactor is not null

	private CubicSpline intensityCalibrationSpline = null; // Spline for conversion of R1 to intensity

	private CubicSpline r1CalibrationSpline = null; // Spline for conversion of intensity to R1

	private ReadableImage[] inputImages; // input images
	private int[] bestLags; // the best lag between tissue and arterial curves

	DataTable perfusionDataSets[] = null; // the final perfusion values (one data table per slice)
	private final List<String> info = new LinkedList<String>(); // information to be written to the reports

	private final Float tRec; // TRec value (saturation recovery time)

	private final float dt; // the time increment between frames in seconds
	private final int frameAtContrastArrival; // the image frame number at which contrast arrives (zero-indexed)

	private final Class<? extends DCEMRIModel> perfusionModelClass; // class for perfusion model to use

	private final Integer frameAtAIFMin; // the frame number at the first minimum after the first-pass peak in the AIFs
	// (required for the Fermi model)

	private final Integer nFramesTissueLag; // the number of frames of lag between tissue curve and AIF (zero = no lag)

	private final boolean correctSaturation; // correct for saturation, or not

	private final double flipAngleRadians; // excitation pulse flip angle (in radians) for saturation correction

	private final int nLines; // the number of lines of k-space between the saturation pulse and centre of k-space

	private static final double MAX_R1 = 100D; // maximum R1 value for which to create look-up table

	public CardiacPerfusion()
	{
		// This constructor uses the defaults: the blood T1 is given and the factor is null, with
		// saturation correction off.
		this(false,
			 1,
			 false,
			 Double.valueOf(DEFAULT_BLOOD_T1_MILLIS),
			 null, // intensityCalibrationFactor - we're using T1
			 Integer.valueOf(DEFAULT_TREC_MILLIS),
			 Integer.valueOf(DEFAULT_DT_MILLIS),
			 DEFAULT_FRAME_AT_CONTRAST_ARRIVAL,
			 DEFAULT_MODEL_CLASS,
			 Integer.valueOf(DEFAULT_FRAME_AT_AIF_MIN),
			 Integer.valueOf(DEFAULT_N_FRAMES_TISSUE_LAG),
			 DEFAULT_CORRECT_SATURATION,
			 Math.PI * DEFAULT_FLIP_ANGLE / 180.0,
			 DEFAULT_N_LINES
			) ;
	} // constructor


	/**
	 * Constructor for command line use.
	 */
	public CardiacPerfusion(final CommandLine commandLine,
							final Boolean doPDF,
							final Integer verbosity,
							final Boolean contiguousROIs,
							final Boolean cmd)
	  throws InvalidArgumentException
	{
		super(doPDF.booleanValue(), verbosity, contiguousROIs.booleanValue(), cmd);

		// set the delta t value
		if (commandLine.hasOption(CommonOptions.DELTA_T.getOpt()))
		{
			try
			{
				// The value is read in milliseconds. Values of 10 or less are rejected as probably
				// given in seconds. 1000 ms becomes 1.0 s.
				float tmpDT = (Float.valueOf(commandLine.getOptionValue(CommonOptions.DELTA_T.getOpt()))).floatValue();
				if (tmpDT <= 0.0f)
					throw new InvalidArgumentException("invalid time between images (must be positive)");
				if (tmpDT <= 10.0f)
					throw new InvalidArgumentException("infeasibly short short time between images; specify in milliseconds");
				dt = tmpDT / 1000.0f;
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid time between images: " + e.getMessage(), e);
			}
		}
		else
			throw new InvalidArgumentException("time between images must be specified with option -" + CommonOptions.DELTA_T.getOpt());

		correctSaturation = commandLine.hasOption(CORRECT_SATURATION_OPTION.getOpt());
		if (correctSaturation)
		{
			// set the blood T1 value, if there is one
			if (commandLine.hasOption(BLOOD_T1_OPTION.getOpt()))
			{
				try
				{
					final double T1val = (Double.valueOf(commandLine.getOptionValue(BLOOD_T1_OPTION.getOpt()))).doubleValue();
					if (T1val <= 0)
						throw new InvalidArgumentException("invalid blood T1 value (must be positive)");
					if (T1val <= 10)
						throw new InvalidArgumentException("infeasibly short blood T1 value; specify in milliseconds");
					if (T1val > 10000)
						throw new InvalidArgumentException("infeasibly large blood T1 value (" + T1val + " ms");
					// For example, 1435 ms gives 1000 / 1435 ≈ 0.697 s^-1.
					this.bloodR1 = Double.valueOf(1D / (T1val / 1000D)); // convert to s to obtain R1 in s^-1
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid blood T1 value: " + e.getMessage(), e);
				}
			}
			else
				this.bloodR1 = null;

			// set the intensity calibration factor, if there is one
			if (commandLine.hasOption(INTENSITY_CAL_FACTOR_OPTION.getOpt()))
				try
				{
					this.intensityCalibrationFactor = Double.parseDouble(commandLine.getOptionValue(INTENSITY_CAL_FACTOR_OPTION.getOpt()));
					if (intensityCalibrationFactor <= 0.0)
						throw new InvalidArgumentException("invalid intensity calibration factor (must be positive)");
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid intensity calibration factor: " + e.getMessage(), e);
				}
			else
				this.intensityCalibrationFactor = null;

			// Saturation correction needs exactly one of blood T1 and the calibration factor. The
			// factor is later derived from the T1 when only the T1 is given.
			if ((this.bloodR1 == null) && (this.intensityCalibrationFactor == null))
				throw new InvalidArgumentException("you must specify either the pre-contrast blood T1 " +
												   "or the intensity calibration factor");
			else if ((this.bloodR1 != null) && (this.intensityCalibrationFactor != null))
				throw new InvalidArgumentException("you may specify either the pre-contrast blood T1 " +
												   "or the intensity calibration factor, but not both");



			// set the saturation time
			if (commandLine.hasOption(RECOVERY_TIME_OPTION.getOpt()))
			{
				try
				{
					final float tRecVal = Float.parseFloat(commandLine.getOptionValue(RECOVERY_TIME_OPTION.getOpt()));
					if (tRecVal <= 0.0f)
						throw new InvalidArgumentException("invalid recovery time (must be positive)");
					if (tRecVal < 3.0f)
						throw new InvalidArgumentException("infeasibly short recovery time; specify in milliseconds");
					// The recovery time is entered in milliseconds and stored in seconds. Values
					// under 3 ms are rejected.
					this.tRec = Float.valueOf(tRecVal / 1000.0f); // convert to s
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid recovery time: " + e.getMessage(), e);
				}
			}
			else
				throw new InvalidArgumentException("in order to correct saturation you must specify the sequence recovery time with option -" +
												   RECOVERY_TIME_OPTION.getOpt());
			
			if (commandLine.hasOption(ALPHA_OPTION.getOpt()))
			{
				try
				{
					final float alpha = Float.parseFloat(commandLine.getOptionValue(ALPHA_OPTION.getOpt()));
					if (alpha <= 0.0f)
						throw new InvalidArgumentException("invalid flip angle (must be positive)");
					if (alpha < 1.0f)
						throw new InvalidArgumentException("infeasibly low flip angle; specify in degrees");
					// The flip angle is entered in degrees and stored in radians. For example, 15
					// degrees is about 0.262.
					this.flipAngleRadians = alpha * Math.PI / 180.0;
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid flip angle: " + e.getMessage(), e);
				}
			}
			else
				throw new InvalidArgumentException("in order to correct saturation you must specify the excitation pulse flip angle with option -" +
												   ALPHA_OPTION.getOpt());

			// set the number of lines
			if (commandLine.hasOption(N_LINES_OPTION.getOpt()))
				try
				{
					this.nLines = Integer.parseInt(commandLine.getOptionValue(N_LINES_OPTION.getOpt()));
					if (this.nLines <= 0)
						throw new InvalidArgumentException("invalid number of k-space lines (must be positive)");
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid number of k-space lines: " + e.getMessage(), e);
				}
			else
				throw new InvalidArgumentException("in order to correct saturation you must specify the number of k-space lines to the " +
												   "centre of k-space with option -" + N_LINES_OPTION.getOpt());
		} // if we're correcting for signal saturation
		else
		{
			if (commandLine.hasOption(BLOOD_T1_OPTION.getOpt()) && cmd)
				System.err.println("WARNING: ignoring blood T1 value; saturation correction " +
								   "is not being performed.");
			if (commandLine.hasOption(INTENSITY_CAL_FACTOR_OPTION.getOpt()) && cmd)
				System.err.println("WARNING: ignoring intensity calibration factor; saturation correction " +
								   "is not being performed.");
			if (commandLine.hasOption(RECOVERY_TIME_OPTION.getOpt()))
				System.err.println("WARNING: ignoring recovery time; saturation correction " +
								   "is not being performed.");
			if (commandLine.hasOption(ALPHA_OPTION.getOpt()))
				System.err.println("WARNING: ignoring flip angle; saturation correction " +
								   "is not being performed.");
			if (commandLine.hasOption(N_LINES_OPTION.getOpt()))
				System.err.println("WARNING: ignoring number of lines; saturation correction " +
								   "is not being performed.");
			// When not correcting, these values are placeholders and are never read for
			// correction.
			this.bloodR1 = null;
			this.intensityCalibrationFactor = null;
			this.tRec = null;
			this.flipAngleRadians = 0D;
			this.nLines = 0;
		}

		// set the frame number at contrast arrival
		if (commandLine.hasOption(Perfusion.CONTRAST_ARRIVAL_OPTION.getOpt()))
		{
			try
			{
				// subtract one because frame numbers given by the user are one-indexed
				this.frameAtContrastArrival = Integer.parseInt(commandLine.getOptionValue(Perfusion.CONTRAST_ARRIVAL_OPTION.getOpt())) - 1;
				// The test applies to the zero-indexed frame, so at least two frames are left for
				// the pre-contrast mean.
				if (this.frameAtContrastArrival <= 1)
					throw new InvalidArgumentException("invalid frame number for contrast arrival (must be at least 2)");
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid frame number for contrast arrival: " + e.getMessage(), e);
			}
		}
		else
			throw new InvalidArgumentException("you must specify the frame number for contrast arrival with option -" +
											   Perfusion.CONTRAST_ARRIVAL_OPTION.getOpt());

		// set the number of frames lag between tissue and AIF
		if (commandLine.hasOption(Perfusion.TISSUE_LAG_OPTION.getOpt()))
			try
			{
				this.nFramesTissueLag = Integer.parseInt(commandLine.getOptionValue(Perfusion.TISSUE_LAG_OPTION.getOpt()));
				// Lags from 0 to MAX_LAG inclusive are accepted.
				if (this.nFramesTissueLag < 0)
					throw new InvalidArgumentException("number of frames of lag must be positive");
				if (this.nFramesTissueLag > MAX_LAG)
					throw new InvalidArgumentException("number of frames of lag must be less than " + MAX_LAG);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid number of frames of lag: " + e.getMessage(), e);
			}
		else
			this.nFramesTissueLag = null;
		// The perfusion model selected
		if (commandLine.hasOption(PERFUSION_MODEL_OPTION.getOpt()))
			this.perfusionModelClass = this.getPerfusionModelClass(commandLine.getOptionValue(PERFUSION_MODEL_OPTION.getOpt()));
		else
			this.perfusionModelClass = DEFAULT_MODEL_CLASS;
		if (this.perfusionModelClass == FermiModel.class)
		{
			// for the Fermi model, we need the location of minimum concentration in the AIF
			if (!commandLine.hasOption(AIF_MINIMUM_IMAGE_NUMBER_OPTION.getOpt()))
			{
				try
				{
					throw new InvalidArgumentException("for the " +
					                                   (FermiModel.class.newInstance().getModelDescription() +
													   " you must specify the frame number for the AIF mimimum " +
					                                   "after the peak" +
													   " with option -" + AIF_MINIMUM_IMAGE_NUMBER_OPTION.getOpt()));
				}
				catch (InstantiationException e)
				{
					throw new InternalError(e.getMessage());
				}
				catch (IllegalAccessException e)
				{
					throw new InternalError(e.getMessage());
				}
			}
			try
			{
				// subtract one because frame numbers given by the user are one-indexed
				this.frameAtAIFMin = Integer.parseInt(commandLine.getOptionValue(AIF_MINIMUM_IMAGE_NUMBER_OPTION.getOpt())) - 1;
				// The AIF minimum must lie more than two frames after arrival, so getDeltaR1 has
				// enough post-contrast points.
				if (this.frameAtAIFMin.intValue() <= this.frameAtContrastArrival + 2)
					throw new InvalidArgumentException("frame number at AIF minimum is not far enough beyond contrast arrival");
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid frame number at AIF minimum: " + e.getMessage(), e);
			}
		}
		else
			this.frameAtAIFMin = null;
	} // constructor

	/**
	 * Constructor for GUI.
	 */
	public CardiacPerfusion(final boolean doPDF,
							final int verbosity,
							final boolean contiguousROIs,
							final Double bloodT1Millis,
							final Double intensityCalibrationFactor,
							final Integer tRecMillis,
							final Integer dtMillis,
							final int frameAtContrastArrival,
							final Class<? extends DCEMRIModel> perfusionModelClass,
							final Integer frameAtAIFMin,
							final Integer nFramesTissueLag,
							final boolean correctSaturation,
							final double flipAngleRadians,
							final int nLines)
	{
		super(doPDF, Integer.valueOf(verbosity), contiguousROIs, false);
		// A given blood T1 takes precedence, and any calibration factor passed with it is
		// discarded. T1, TRec and dt are converted from milliseconds to seconds, and none of them
		// is range-checked here.
		if (bloodT1Millis != null)
		{
			this.bloodR1 = Double.valueOf(1D / (bloodT1Millis.doubleValue() / 1000D)); // convert to s to obtain R1 in /s
			this.intensityCalibrationFactor = null;

		}
		else
		{
			this.bloodR1 = null;
			this.intensityCalibrationFactor = intensityCalibrationFactor;
		}
		if (tRecMillis == null)
			this.tRec = null;
		else
			this.tRec = Float.valueOf(tRecMillis.floatValue() / 1000.0f); // convert to s
		this.dt = dtMillis.floatValue() / 1000.0f; // convert to s
		this.perfusionModelClass = perfusionModelClass;
		this.frameAtAIFMin = frameAtAIFMin;
		this.frameAtContrastArrival = frameAtContrastArrival;
		this.nFramesTissueLag = nFramesTissueLag;
		this.correctSaturation = correctSaturation;
		this.flipAngleRadians = flipAngleRadians;
		this.nLines = nLines;
	} // constructor


	private Class<? extends DCEMRIModel> getPerfusionModelClass(final String modelName) throws InvalidArgumentException
	{
		// Model names are matched ignoring case, and the option specifiers that the help offers exactly. Any
		// other name is rejected.
		if (modelName.equalsIgnoreCase(OneCmptModel.newInstance().getModelName()) ||
			modelName.equals(OneCmptModel.newInstance().getOptionSpecifier()))
			return OneCmptModel.class;
		else if (modelName.equalsIgnoreCase(FermiModel.newInstance().getModelName()) ||
				 modelName.equals(FermiModel.newInstance().getOptionSpecifier()))
			return FermiModel.class;
		else
			throw new InvalidArgumentException("unrecognised cardiac perfusion model (" + modelName + "); must be either " +
											   OneCmptModel.newInstance().getModelName() +
											   " or " +
											   FermiModel.newInstance().getModelName());
	} // getPerfusionModelClass


	@Override
	public void doAnalysis(final CardiacSegmentalAnalysisFrame frame,
						   final RadialDivider[] dividers,
						   final Integer splitPolarPlot,
						   final ROI[][][] rois,
						   final ReadableImage[] inputImages,
						   final boolean contiguousROIs,
						   final int nTimePoints,
						   final int nSlices,
						   final int nROIs,
						   final float startFrac,
						   final float stopFrac,
						   final MonitorWorker worker)
	  throws CancelledException,
	  InvalidArgumentException
	{
		this.inputImages = inputImages; // save the input image data for later

		DataTable[] slicePerfusions = null; // the signal curves and fits (one data table per slice)

		try
		{
			final DataTable segmentalIntensities[] = Intensities.getIntensities(frame,
																 dividers,
																 splitPolarPlot,
																 rois,
																 inputImages,
																 contiguousROIs,
																 nTimePoints,
																 nSlices,
																 nROIs,
																 startFrac,
																 stopFrac,
																 worker);

			slicePerfusions = new DataTable[segmentalIntensities.length];

			// arrays to hold the best lags per slice
			this.perfusionDataSets = new DataTable[segmentalIntensities.length];
			this.bestLags = new int[segmentalIntensities.length];

			// for each slice ...
			int sliceIndex = 0;
			// Each slice needs exactly one ROI... row as its AIF. If a slice has none, the first
			// ROI row found in another slice is used.
			for (DataTable intensityDataSet : segmentalIntensities)
			{
				// if a frame number was not specified for the AIF minimum concentration, use the last frame
				int frameAtAIFMinVal = nTimePoints - 1;
				if (this.frameAtAIFMin != null)
					frameAtAIFMinVal = this.frameAtAIFMin.intValue();

				// look for the AIF row in the data set. This will be a row labelled ROIn, n=1,2,3..
				int aifROICount = 0; // count to check we haven't got more than one AIF curve
				double aifCurve[] = null; // the aif curve
				final int nRows = intensityDataSet.getRowCount();
				for (int rowIndex = 0; rowIndex < nRows; rowIndex++)
				{
					// get the item
					final String rowLabel = intensityDataSet.getRowLabel(rowIndex);
					if (rowLabel.startsWith("ROI"))
					{
						aifROICount++; // that's another Cardiac pool ROI found
						aifCurve = intensityDataSet.getRow(rowIndex);
					}
				} // for rows
				if (aifROICount > 1)
					throw new InvalidArgumentException("for slice " +
													   (sliceIndex + 1) +
													   ", you may only provide one ROI for the " +
													   "arterial input function");
				else if (aifROICount == 0)
				{
					// look for an AIF curve in the other slices, if there is one.
					for (DataTable s : segmentalIntensities)
					{
						if (s != intensityDataSet) // if it's another slice
						{
							final int nRows2 = s.getRowCount();
							// look for the AIF row in this data set. This will be a row labelled ROIn, n=1,2,3..
							for (int rowIndex = 0; rowIndex < nRows2; rowIndex++)
								if (s.getRowLabel(rowIndex).startsWith("ROI"))
									if (aifCurve == null)
										aifCurve = s.getRow(rowIndex);
						} // if it's another slice
					} // for each other slice
				} // if no ROI for this slice
				if (aifCurve == null)
					throw new InvalidArgumentException("for slice " +
													   (sliceIndex + 1) +
													   ", there are no ROIs for the arterial input function");

				// fit the data to find the best estimate of lag
				float minRMS = Float.MAX_VALUE;
				// With saturation correction on, this must run before getDeltaR1, which depends on
				// the splines and factor it sets.
				if (this.correctSaturation)
					this.setPsi(aifCurve, this.tRec, Double.valueOf(this.flipAngleRadians), Integer.valueOf(this.nLines));

				float[] aifDeltaR1 = this.getDeltaR1(aifCurve, this.getSPre(aifCurve), frameAtAIFMinVal, 0,
						this.correctSaturation, this.flipAngleRadians, this.nLines);
				final ArterialInputFunction arterialInput = ArterialInputFunction.create(this.dt,
																						 aifDeltaR1);
				// A lag given by the user is used as is. Otherwise lags 0 to MAX_LAG - 1 are tried
				// and the one with the lowest pooled RMS is kept for the slice.
				if (this.nFramesTissueLag != null)
					this.bestLags[sliceIndex] = this.nFramesTissueLag.intValue();
				else
				for (int lag = 0; lag < MAX_LAG; lag++)
				{
					if (worker != null)
						worker.checkCancelled("Estimating lag ...");
					// fit the exchange models to the data
					final float rms = this.fitAll(this.perfusionModelClass,
											 frameAtAIFMinVal,
											 lag,
											 arterialInput,
											 intensityDataSet,
											 null,
											 null,
											 worker);
					if (rms < minRMS)
					{
						minRMS = rms;
						this.bestLags[sliceIndex] = lag;
					}
				} // for all lags
				// now recalculate table and fit values using the best lag
				int nDataPoints = intensityDataSet.getColumnCount() - this.frameAtContrastArrival - this.bestLags[sliceIndex] + 1;
				if (this.frameAtAIFMin != null)
				{
					// no more points than up to the AIF minimum
					final int nAIFPoints = this.frameAtAIFMin.intValue() - this.frameAtContrastArrival + 1 + 1;
					if (nAIFPoints < nDataPoints)
						nDataPoints = nAIFPoints;
				}
				final String columnLabels[] = new String[nDataPoints]; // the column labels

				for (int i = 0; i < nDataPoints; i++)
					columnLabels[i] = Integer.toString(i + 1);
				// The AIF row is trimmed so that it has no more values than the table has columns.
				if (nDataPoints < aifDeltaR1.length)
					aifDeltaR1 = Arrays.copyOf(aifDeltaR1, nDataPoints);
				DataTable sliceDataSet;
				if (this.correctSaturation)
					sliceDataSet = new DataTable("Slice " + (sliceIndex + 1) + " Delta R1",
						"Time point->", columnLabels, LocaleIndependentFormats.THREE_DP_FORMAT);
				else
					sliceDataSet = new DataTable("Slice " + (sliceIndex + 1) + " Delta S",
						"Time point->", columnLabels, LocaleIndependentFormats.THREE_DP_FORMAT);

				// write the AIF signal data
				sliceDataSet.addRow("AIF", aifDeltaR1, Color.BLACK);
				this.perfusionDataSets[sliceIndex] = new DataTable("Slice " + (sliceIndex + 1),
					"Segment", new String[]{"Perfusion (ml/min/ml)"},
					LocaleIndependentFormats.THREE_DP_FORMAT);

				// now re-evaluate with the best lag
				if (worker != null)
					worker.checkCancelled("Calculating perfusion ...");
					// This second pass, with the best lag, is the only one that fills the slice
					// and perfusion tables.
					this.fitAll(this.perfusionModelClass,
											 frameAtAIFMinVal,
											 this.bestLags[sliceIndex],
											 arterialInput,
											 intensityDataSet,
											 sliceDataSet,
											 this.perfusionDataSets[sliceIndex],
											 worker);

					slicePerfusions[sliceIndex] = sliceDataSet;
					sliceIndex++;
			} // for each segmental intensity dataset

			// if asked for, plot the data
			if (frame != null)
			{
				try
				{
					sliceIndex = 1;
					for (DataTable sliceDataSet : slicePerfusions)
					{
						final CursorListener sliceGraphFrame = new CursorListener("Slice " + sliceIndex, frame, null, true, true);
						sliceGraphFrame.graphPanel.setXLabel("Time point");
						if (this.correctSaturation)
							sliceGraphFrame.graphPanel.setYLabel("Delta R1");
						else
							sliceGraphFrame.graphPanel.setYLabel("Delta S");
						sliceGraphFrame.setReadout(ReadoutType.X_ONLY,
												   "Time point=",
												   null,
												   null,
												   null);
						// plot
						sliceGraphFrame.graphPanel.addDataSeriesSet(sliceDataSet);
						FrameUtils.centreComponent(sliceGraphFrame, frame);

						// move to a position so as not to obscure
						final Point location = sliceGraphFrame.getLocation();
						// Each slice window is shifted 10 pixels further so the plots cascade
						// instead of stacking.
						location.translate(sliceIndex * 10, sliceIndex * 10);
						sliceGraphFrame.setLocation(location);
						FrameUtils.makeFullyVisible(sliceGraphFrame);

						sliceGraphFrame.setVisible(true);
						sliceIndex++;
					}
				}
				catch (Exception e)
				{
					frame.showError("could not plot graphs: " + e.getMessage());
					frame.showStatus("could not plot graphs");
					e.printStackTrace();
				}
			} // if we're plotting
		}
		finally
		{
			// The progress monitor is closed whether the analysis finished, failed or was
			// cancelled.
			if (worker != null && worker.indeterminateMonitor != null)
				worker.indeterminateMonitor.close();
		}


		// Both values are non-null only when the factor was calculated from the blood T1. Both
		// constructors leave the factor null when a T1 is given.
		if (this.bloodR1 != null && this.intensityCalibrationFactor != null)
			this.info.add("Calculated intensity calibration factor=" +
							LocaleIndependentFormats.SIX_DP_FORMAT.format(this.intensityCalibrationFactor));
	} // doAnalysis


	@Override
	public void reportAnalysis(final CardiacSegmentalAnalysisFrame frame)
	{
		try
		{
			ReportGenerator reportGenerator = null;
			// Reports are named after the first input image with "_perfusion" added. doAnalysis
			// must have run first so that inputImages is set.
			String fileNamePrefix = ImageName.addSuffix(this.inputImages[0].getSuggestedFileName(),
														"_" + CardiacPerfusion.getOptionName());
			if (frame == null) // command-line
			{
				if (this.pdfReport)
				{
					// As in doAnalysis, both values being set means the factor was calculated, not
					// supplied.
					if (this.verbose && this.bloodR1 != null && this.intensityCalibrationFactor != null)
						System.out.println("CardiacSegment: calculated intensity calibration factor=" +
											LocaleIndependentFormats.SIX_DP_FORMAT.format(this.intensityCalibrationFactor));
					reportGenerator = new PdfReportGenerator(this.getAnalysisName(),
																   new File(ImageName.addExtension(fileNamePrefix, ".pdf")));
				}
				else
					reportGenerator = new TextReportGenerator(this.getAnalysisName(),
															  System.out);
			} // if command-line
			else
			{
				reportGenerator = ReportGenerator.getInstance(frame, this.info, this.getAnalysisName(), fileNamePrefix);
				if (reportGenerator == null)
					frame.showStatus("report generation cancelled");
			}

			if (reportGenerator != null)
				this.writePerfusionReport(frame,
										  reportGenerator,
										  this.inputImages,
										  this.perfusionDataSets,
										  this.bestLags,
										  this.info);
		}
		catch (IOException | DocumentException e)
		{
			if (frame != null)
			{
				frame.showError("could not create report: " + e.getMessage());
				frame.showStatus("could not create report");
			}
			else
				System.err.println("WARNING: could not create report: " + e.getMessage() + ".");
		}
	} // reportAnalysis


	/**
	 * Fits all curves for the given data set. If the sliceDataSet and perfusionDataSet are non-null,
	 * their contents will be updated. This method runs the fits in multiple threads.
	 *
	 * @param perfusionModelClass the class defining the perfusion model to use.
	 * @param frameAtAIFMinVal    the frame number for the arterial input function minimum.
	 * @param currentLag          the lag to use
	 * @param ArterialInputFunction    object defining the arterial input function
	 * @param intensityDataSet    table of contrast intensity in ROIs
	 * @param sliceDataSet        if non-null, this data table will be updated with fitted curves
	 * @param perfusionDataSet    if non-null, this data table will be updated with the perfusion values
	 * @param worker              the worker task to report progress back to.
	 * @return the rms error
	 * @throws InvalidArgumentException if data points are too few, or a bad argument is given for the ROI.
	 */
	private float fitAll(final Class<? extends DCEMRIModel> perfusionModelClass,
								final int frameAtAIFMinVal,
								final int currentLag,
								final ArterialInputFunction ArterialInputFunction,
								final DataTable intensityDataSet,
								final DataTable sliceDataSet,
								final DataTable perfusionDataSet,
								final MonitorWorker worker)
	  throws CancelledException,
	  InvalidArgumentException
	{
		float rms = 0.0f;

		float rmsSum = 0.0f;
		int nFitPoints = 0;

		final int nROIs = intensityDataSet.getRowCount();
		final List<ModelFitThread> modelFitList = new ArrayList<ModelFitThread>(nROIs);
		for (int i = 0; i < nROIs; i++)
		{
			final String label = intensityDataSet.getRowLabel(i);
			// Rows labelled ROI... hold the arterial input curve. Only the other rows, the
			// segments, are fitted.
			if (!label.startsWith("ROI"))
			{
				final double intensityTACurve[] = intensityDataSet.getRow(i);
				try
				{
					final ModelFitThread modelFitThread = new ModelFitThread(this,
																		   label,
																		   perfusionModelClass,
																		   ArterialInputFunction,
																		   this.dt,
																		   intensityTACurve,
																		   frameAtAIFMinVal,
																		   currentLag,
																		   this.correctSaturation,
																		   this.flipAngleRadians,
																		   this.nLines,
																		   worker);
					// All fits are started before any is joined, so they run concurrently. Results
					// are then collected in row order.
					modelFitThread.start();
					modelFitList.add(modelFitThread);
				}
				catch (FitException e)
				{
					// A failed fit adds a huge error, so this lag cannot beat one where every
					// curve fitted.
					rmsSum += Float.MAX_VALUE; // make large so that there is no improvement
				}
			}
		}

		// report back
		try
		{

			for (ModelFitThread modelFitThread : modelFitList)
			{
				if (worker != null)
					worker.checkCancelled("Calculating perfusion ... ");

				try
				{
					modelFitThread.join();
				}
				catch (InterruptedException e)
				{
					System.err.println(" interrupted!");
				}
				final AbstractDynamicContrastResult perfusionFitResult = modelFitThread.getResult();
				if (perfusionFitResult != null)
				{
					final float[] perfusionFittedCurve = perfusionFitResult.getFittedCurve();
					final float threadRMSerror = perfusionFitResult.getRMSError();
					final float[] deltaR1 = modelFitThread.getDeltaR1();
					// Each curve's RMS is squared and weighted by its point count, so rmsSum is
					// the total squared error. The sqrt below then gives a pooled RMS over every
					// fitted point.
					rmsSum += threadRMSerror * threadRMSerror * deltaR1.length;
					nFitPoints += deltaR1.length;
					// Callers pass sliceDataSet and perfusionDataSet together or not at all,
					// because both are written under this one test.
					if (sliceDataSet != null)
					{
						sliceDataSet.addRow(modelFitThread.label, deltaR1, Color.RED);

						sliceDataSet.addRow(modelFitThread.label + "fit",
											perfusionFittedCurve,
											Color.GREEN);
						// The first fitted variable is reported as the perfusion value.
						perfusionDataSet.addRow(modelFitThread.label,
												new float[]{perfusionFitResult.getFittedVarValues()[0]},
												Color.BLACK); // set the perfusion values
					}
				}
				else
					rmsSum += Float.MAX_VALUE; // make large so that there is no improvement

			} // for each model fit thread

			rms = (float)Math.sqrt((double)(rmsSum / (float)nFitPoints));
		}
		catch (CancelledException e)
		{
			// On cancellation every started fit is cancelled before the exception is passed on, so
			// no threads keep running.
			for (ModelFitThread modelFitThread : modelFitList)
			{
				modelFitThread.cancel();
			} // for each model fit thread
			throw e;
		}

		return rms;
	} // fitAll


	/**
	 * Writes the Cardiac perfusion report.
	 */
	private void writePerfusionReport(CardiacSegmentalAnalysisFrame frame,
									  final ReportGenerator reportGenerator,
									  final ReadableImage[] inputImages,
									  final DataTable[] dataSets,
									  final int[] bestLags,
									  final List<String> info)
	{
		// write the results
		try
		{
			final Font bigBoldFont = new Font();
			bigBoldFont.setStyle(Font.BOLD);
			reportGenerator.addImageInfo(inputImages[0]);
			reportGenerator.addParagraph(" ");

			// add the information strings
			super.addInfo(info);
			// These lines are appended to the shared info list, so they follow anything already
			// added to it.
			info.add("Time between image frames=" +
					 LocaleIndependentFormats.NO_DP_FORMAT.format(this.dt * 1000.0f) + " ms");
			info.add("Image frame at contrast arrival=" +
					 Integer.toString(this.frameAtContrastArrival + 1));
			if (this.correctSaturation)
			{
				// A set T1 together with a set factor means the factor came from the T1. Otherwise
				// the factor was supplied by the user.
				if (this.bloodR1 != null && this.intensityCalibrationFactor != null)
					info.add("Assumed pre-contrast blood T1=" +
							 LocaleIndependentFormats.NO_DP_FORMAT.format((1D / this.bloodR1.doubleValue()) * 1000D) + " ms");
				else if (this.intensityCalibrationFactor != null)
					info.add("Supplied intensity calibration factor=" +
							 LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.intensityCalibrationFactor));
				info.add("TRec (saturation recovery time)=" +
						 LocaleIndependentFormats.NO_DP_FORMAT.format(this.tRec.floatValue() * 1000.0f) + " ms");
				info.add("Flip angle=" +
						 LocaleIndependentFormats.NO_DP_FORMAT.format((this.flipAngleRadians * 180D / Math.PI)) + " degrees");
				info.add("Number of lines to centre of k-space=" +
						 Integer.toString(this.nLines));
			}
			info.add("Perfusion model=" + this.perfusionModelClass.getSimpleName());
			if (this.frameAtAIFMin != null)
				info.add("Image frame at first-pass minimum=" + Integer.toString(this.frameAtAIFMin.intValue() + 1));
			if (this.nFramesTissueLag != null)
				info.add("Lag between AIF and arrival in myocardium=" + Integer.toString(this.nFramesTissueLag.intValue()));
			else
			{
				// These are the per-slice lags chosen in doAnalysis by the lowest pooled RMS.
				final int nSlices = dataSets.length;
				for (int sliceIndex = 0; sliceIndex < nSlices; sliceIndex++)
					info.add("Fitted lag between AIF and arrival in myocardium for slice " +
							 (sliceIndex + 1) + "=" +
							 bestLags[sliceIndex] +
							 ((bestLags[sliceIndex] == 1) ? " frame" : " frames"));
			}
			for (String infoItem : info)
				reportGenerator.addParagraph(infoItem);


			for (DataTable composedDataSet : dataSets)
			{
				reportGenerator.addParagraph(" ");
				reportGenerator.addTable(composedDataSet);
			}

			reportGenerator.addParagraph(" ");
			reportGenerator.generateReport();
			if (frame != null)
				frame.showStatus("report written");
		}
		catch (com.lowagie.text.DocumentException e)
		{
			if (frame != null)
			{
				frame.showError("problem writing report: " + e.getMessage());
				frame.showStatus("report has not been saved");
			}
			else
				System.err.println("WARNING: problem writing report: " + e.getMessage() + ".");
		}
	} // writePerfusionReport


	/**
	 * Creates and returns a parameter panel for this analysis.
	 */
	@Override
	public SegmentalAnalysis.SpecifierPanel getSpecifierPanel(final CardiacSegmentalAnalysisFrame frame,
															  final String tooltip)
	{
		return new PerfusionSettingsPanel(frame, tooltip);
	}


	/**
	 * Sets the calibration value Psi from pre-contrast intensity. Previous calibration splines
	 * will be lost.
	 */
	private void setPsi(final double S[],
					    final Float tRec,
					    final Double flipAngle,
					    final Integer nLines)
	 throws InvalidArgumentException
	{
		this.createCalibrations(tRec, flipAngle, nLines);
		final double preContrastIntensity = this.getSPre(S);

		// The factor is only computed while it is still null. A factor supplied by the user, or
		// one calculated from the first slice's AIF, is kept for all later slices. Only the
		// splines are rebuilt on each call.
		if (this.intensityCalibrationFactor == null)
			this.intensityCalibrationFactor = Double.valueOf(preContrastIntensity / this.intensityCalibrationSpline.evaluate(bloodR1.doubleValue())); // calibrate the intensity

	} // setPsi

	/**
	 * Gets a pre-contrast intensity estimate from the concentration time course.
	 * @param S the concentration time course in arbitrary units.
	 * @return the pre-contrast intensity.
	 * @throws InvalidArgumentException if there were too few points prior to contrast arrival, or the specified
	 * time point for contrast arrival is not within the concentration time course.
	 */
	final double getSPre(final double[] S)
	  throws InvalidArgumentException
	{
		// The pre-contrast mean needs at least one frame before arrival, and the arrival frame
		// must lie inside the curve.
		if (this.frameAtContrastArrival < 1)
			throw new InvalidArgumentException("not enough time points pre-contrast");
		if (this.frameAtContrastArrival >= S.length)
			throw new InvalidArgumentException("image frame for contrast arrival (" +
											   (this.frameAtContrastArrival + 1) +
											   ") is beyond the last frame (" +
											   S.length + ")");

		double S0 = 0.0D;
		for (int n = 0; n < this.frameAtContrastArrival; n++)
			S0 += S[n];
		// This is the mean of frames 0 to arrival - 1. For example, arrival 7 averages the first 7
		// frames.
		return S0 / (double)this.frameAtContrastArrival;

	} // getSPre


	/**
	 * Gets the change in R1 for the concentration time course.
	 * @param S the concentration time course in arbitrary units.
	 * @param S0 the pre-contrast intensity.
	 * @param aifFrameAtMinValue the end frame of R1 values.
	 * @return the R1 values.
	 * @throws InvalidArgumentException if there are too few data points between contrast arrival
	 * and aifFrameAtMinValue.
	 */
	final float[] getDeltaR1(final double[] S,
							 final double S0,
							 final int aifFrameAtMinValue,
							 final int indexVal,
							 final boolean correctSaturation,
							 final double flipAngle,
							 final int nLines) 
	 throws InvalidArgumentException
	{
		// At least two post-contrast frames must lie between contrast arrival and the end frame.
		// The Fermi check in the command-line constructor (AIF minimum more than arrival + 2)
		// always passes this test.
		if ((aifFrameAtMinValue - this.frameAtContrastArrival) < 2) // need to fit at least two points
			throw new InvalidArgumentException("not enough time points post-contrast");
		// The result has a leading zero followed by the samples from the arrival frame onward,
		// hence the two extra values. With arrival 7 and end frame 29, nValues is 24: Cp[0] is 0
		// and Cp[1..23] come from S[7..29].
		int nValues = aifFrameAtMinValue - this.frameAtContrastArrival + 1 + 1;
		// This shortens the curve when it would run past the end of S. The last index read is
		// arrival + nValues - 2 + indexVal. With S.length 20, arrival 7 and indexVal 0, nValues
		// becomes 14 and the last read is S[19].
		if ((this.frameAtContrastArrival + (nValues - 1) + indexVal) > S.length)
			nValues = S.length - this.frameAtContrastArrival + 1 - indexVal;

		final float Cp[] = new float[nValues];
		Cp[0] = 0.0F;
		double preContrastR1 = 0.0;
		// Intensities are divided by the calibration factor before the inverse spline is used, so
		// setPsi must already have run. Otherwise the spline and factor are null.
		if (correctSaturation)
			preContrastR1 = r1CalibrationSpline.evaluate(S0 / this.intensityCalibrationFactor.doubleValue());
		for (int n = 1; n < nValues; n++)
		{
			if (correctSaturation)
			{
				// check we've not dropped below pre-contrast signal level
				if (S[this.frameAtContrastArrival + (n - 1) + indexVal] < S0)
					Cp[n] = 0.0F;
				else
				{
					final double R1 = r1CalibrationSpline.evaluate(S[this.frameAtContrastArrival + (n - 1) + indexVal] /
																   this.intensityCalibrationFactor.doubleValue());
					// The calibration table only covers R1 up to MAX_R1, so brighter signals
					// cannot be converted and the whole analysis stops.
					if (R1 > MAX_R1)
						throw new InvalidArgumentException("correction for signal saturation is not possible for this data - " +
										"signal intensity (" + S[this.frameAtContrastArrival + (n - 1) + indexVal] +
										") exceeds maximum possible intensity for calibration (" +
										(this.intensityCalibrationSpline.evaluate(MAX_R1) * this.intensityCalibrationFactor.doubleValue()) +
										")");
					Cp[n] = (float)(R1 - preContrastR1); // delta R1 is used as a surrogate for contrast agent concentration
				}
			}
			else // not correcting for signal saturation
				Cp[n] = (float)S[this.frameAtContrastArrival + (n - 1) + indexVal] - (float)S0; // a surrogate for contrast agent concentration

			// Negative differences are clamped so the concentration surrogate is never below zero.
			if (Cp[n] < 0.0F)
				Cp[n] = 0.0F;
		} // for
		return Cp;
	} // getDeltaR1


	/**
	 * Prepares the splines for calculating intensity calibrations from R1
	 * values and vice-versa.
	 */
	private void createCalibrations(final Float tRec, final Double flipAngle, final Integer nLines)
	{
		// This gives 101 points, R1 = 0, 1, ..., 100 s^-1, with a step of 1.
		final int nCalibrationValues = (int)(MAX_R1 + 1D); // number of calibration points - one per R1 between 0 and MAX_R1
		double R1Points[] = new double[nCalibrationValues];
		double signalPoints[] = new double[nCalibrationValues];
		final double increment = MAX_R1 / (double)(nCalibrationValues - 1); // increment in R1 between points
		for (int r = 0; r < nCalibrationValues; r++)
		{
			R1Points[r] = r * increment;
			signalPoints[r] = getSRSignal(R1Points[r], tRec, flipAngle, nLines);
		}
		intensityCalibrationSpline = CubicSpline.create(R1Points, signalPoints);
		// The axes are swapped here, so this spline maps normalised signal back to R1. It is the
		// inverse of intensityCalibrationSpline.
		r1CalibrationSpline = CubicSpline.create(signalPoints, R1Points);
	} // createCalibrations


	private static double getSRSignal(final double R1,
								 final Float tRec,	
								 final Double flipAngle,
								 final Integer nLines)
	{
		// beta is the relaxation over one of the nLines intervals that make up tRec. For example,
		// tRec 0.1 s, 64 lines and R1 1 s^-1 give exp(-0.0015625).
		final double beta = StrictMath.exp(-1D * (tRec.floatValue() / nLines.intValue()) * R1);
		final double alphaBeta = beta * StrictMath.cos(flipAngle.doubleValue());
		// This is the closed form of the geometric series over nLines - 1 excitations. At R1 = 0,
		// beta is 1 and the signal is 0.
		double signal = (1D - beta) * (1D - StrictMath.pow(alphaBeta, nLines.intValue() - 1)) / (1D - alphaBeta);
		return signal;
	}

	public static void main(String args[])
	{
		// The test T1s are in seconds. For each, this prints a header with the steady-state ratio
		// and then the recovery curve. The curve uses tRec = n·TR with n lines, so each interval
		// stays one TR, and "&" separates the curves.
		final double T1s[] = new double[]{1.628D, 1.0D, 0.1D};
		final double flipAngleDegs = 10D;
		final float tRec = 0.1f;
		final int nIntervals = 75;
		final float TR = tRec / (float)nIntervals;
		double flipAngle = flipAngleDegs * Math.PI / 180D;
		for (double T1 : T1s)
		{
			System.out.println("# TR=" + TR +
							   " TR/T1=" + TR/T1 +
							    " sig=" +
							                 ((1D - Math.exp(-TR / T1)) /
											  (1D - Math.cos(flipAngle) * Math.exp(-TR / T1))));
			for (int n = 1; n <= nIntervals; n++)

			System.out.println(n * TR + " " + CardiacPerfusion.getSRSignal(1D/T1, Float.valueOf(TR*n), Double.valueOf(flipAngle), Integer.valueOf(n)));
			System.out.println("&");
		}
		System.exit(0);
	} // main
} // class CardiacPerfusion
