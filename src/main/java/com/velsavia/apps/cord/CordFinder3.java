package com.velsavia.apps.cord;

import com.velsavia.filter.SobelFilter;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.fourier.FourierTransform1D;
import com.velsavia.fourier.InverseFourierTransform1D;
import com.velsavia.fourier.ForwardFourierTransform1D;
import com.velsavia.fourier.FitException;
import com.velsavia.fourier.PolyFitter;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

/**
 * Worker that finds the outline of the spinal cord in an image, starting from Markers placed on the cord.
 */
public final class CordFinder3 extends MonitorWorker
{
	/** Maximum number of sub-iterations. */
	private static final int MAX_SUB_ITERATIONS = 1000;

	/** Conversion factor from millimetres to metres. */
	private static final float MM_TO_M = 1.0e-3f;

	static final float unusedScaleA = 4.0f;

	/** Unused. */
	private static final float unusedScaleL = 4.0f;

	/** Step size for sampling the gradient force. */
	private static final float STEP_SIZE = 0.05f;

	static final int unusedCountB = 32;
	static final int unusedCountC = 32;
	static final int unusedCountD = 12;
	static final int unusedCountE = 12;

	/** Factor to control the rate at which the contour centre moves towards the Marker spline. */
	private static final float UPDATE_FACTOR = 0.8f;
	/** Unused. */
	private static final float unusedOneO = 1.0f;
	/** Unused. */
	private static final float unusedOneP = 1.0f;

	/** Number of points to define the contour. */
	static final int N_POINTS = 64;

	/** List of angular samplings for the points; starting at -pi. */
	static final double[] angles = new double[N_POINTS];

	/** Lookup table for cosine of angles. */
	static final double[] cosTable = new double[N_POINTS];

	/** Lookup table for sine of angles. */
	static final double[] sinTable = new double[N_POINTS];

	// initialize the sin, cos and theta tables
	static
	{
		// create the theta lookup table starting at -PI
		// there are N_POINTS values of theta which are evenly spaced
		// by 2*PI/N_POINTS
		double stepAngle = 2 * StrictMath.PI / N_POINTS;
		for (int i = 0; i < N_POINTS; i++)
		{
			// The angles run from -pi up to pi - 2*pi/N_POINTS in steps of pi/32. pi itself is
			// excluded so that the first and last points are not the same.
			angles[i] = -StrictMath.PI + i * stepAngle;
			cosTable[i] = StrictMath.cos(angles[i]);
			sinTable[i] = StrictMath.sin(angles[i]);
		}
	}

	/** Parent display if we are running interactively. */
	private final com.velsavia.display.ImageViewer
			roiOwner;

	/** Parent frame if we are running interactively. */
	private final ImageOrganiserFrame frame;

	/** Pixels. */
	private Object pixels;

	/** Pixel type for processing. */
	private final PixelDataType pixelType;

	/** Number of rows in slices. */
	private final int nRows;

	/** Number of columns in slices. */
	private final int nCols;

	/** Number of slices. */
	private final int nSlices;

	/** Width of a pixel in the x dimension. */
	private final float pixelWidth;

	/** Width of a pixel in the y dimension. */
	private final float pixelHeight;

	/** Width of a voxel in the z dimension. */
	private final float sliceThickness;

	/** Verbose mode? */
	private final boolean verbose;

	/** list of Markers. */
	private final List<ROI> markers;

	/** first slice to process (zero-based, inclusive). */
	private final Integer firstSlice;

	/** last slice to process (zero-based, inclusive). */
	private final Integer lastSlice;

	/** minimum slice we have had a Marker on. */
	private int minSlice;

	/** maximum slice we have had a Marker on. */
	private int maxSlice;

	/** Radius of initial spline (mm). */
	private final float initialRadius;

	/** Squared distance threshold for convergence. */
	private double scaleSq;

	/** Do we use a forward image, or a reverse one. */
	private final boolean forward;

	/** Maximum number of coefficients. */
	private final int maxCoeffs;

	/** Polynomial order. */
	private int polyOrder;

	/** list of ROIs, one per slice, to output. */
	private final List<ROI> outputRois = new LinkedList<ROI>();

	/** Writer to write ROIs to. */
	private final Writer roiWriter;

	/**
	 * A utility class for finding the cord in a 3D image.
	 *
	 * @param image     the image to process.
	 * @param markerArg the list of Markers to position the initial ellipse.
	 * @param first     the first slice to process (1 to image.getNSlices(), inclusive), or null for default (the first slice
	 *                  with a Marker).
	 * @param last      the last slice to process (1 to image.getNSlices(), inclusive), or null for default (the last slice
	 *                  with a Marker).
	 * @param roiFile   the output ROI file.
	 * @param radius    the initial radius.
	 * @param forward   true for the forward ROI, false for the reverse ROI.
	 * @param coeffs    the number of coefficients to fit.
	 * @param order     the polynomial order to fit.
	 * @param verbose   verbose mode?
	 * @throws com.velsavia.util.AlreadyProcessedException if the output ROI file already exists.
	 * @throws com.velsavia.util.InvalidArgumentException  if there was a problem with one of the parameters.
	 */
	CordFinder3(ReadableImage image,
	            List<ROI> markerArg,
	            Integer first,
	            Integer last,
	            String roiFile,
	            float radius,
	            boolean forward,
	            int coeffs,
	            int order,
	            boolean verbose)
			throws AlreadyProcessedException, InvalidArgumentException
	{
		this(null, image, markerArg, first, last, roiFile, radius, forward, coeffs, order, verbose);
	}

	/**
	 * A utility class for finding the cord in a 3D image.
	 * If frame is null, then this worker will run under the command-line. If frame is non-null, it will run under a GUI.
	 *
	 * @param frameArg   parent frame, or null for running under the command line.
	 * @param image      the image to process.
	 * @param markerArg  the list of Markers to position the initial ellipse.
	 * @param first      the first slice to process (1 to image.getNSlices(), inclusive), or null for default (the first slice
	 *                   with a Marker).
	 * @param last       the last slice to process (1 to image.getNSlices(), inclusive), or null for default (the last slice
	 *                   with a Marker).
	 * @param roiFile    the output ROI file.
	 * @param radius     the initial radius.
	 * @param forward    true for the forward ROI, false for the reverse ROI.
	 * @param coeffs     the number of coefficients to fit.
	 * @param order      the polynomial order to fit.
	 * @param verbose    verbose mode?
	 * @throws com.velsavia.util.AlreadyProcessedException if the output ROI file already exists.
	 * @throws com.velsavia.util.InvalidArgumentException  if there was a problem with one of the parameters.
	 */
	CordFinder3(ImageOrganiserFrame frameArg,
	            ReadableImage image,
	            List<ROI> markerArg,
	            Integer first,
	            Integer last,
	            String roiFile,
	            float radius,
	            boolean forward,
	            int coeffs,
	            int order,
	            boolean verbose)
			throws AlreadyProcessedException, InvalidArgumentException
	{
		super(frameArg, "CordFinder");

		// Under the command line an existing file stops processing with AlreadyProcessedException.
		// Under the GUI the user is asked whether to overwrite it. Closing the dialog gives a null
		// value, which is treated as Cancel.
		if ((new File(roiFile)).exists())
		{
			if (frameArg == null)
			{
				System.out.println(this.getProgName() + ": output ROI file " + roiFile + " already exists.");
				System.out.println(this.getProgName() + ": skipping cord finding; using ROIs from file.");
				throw new AlreadyProcessedException("ROI file " + roiFile + " already exists");
			}
			// ask user if they want to overwrite the file
			Object[] options = {"Overwrite ROIs", "Cancel"};
			JOptionPane optionPane =
					new JOptionPane(new String[]{"ROI file already exists and may contain",
					                             "the cord outline or other ROIs."},
							JOptionPane.ERROR_MESSAGE,
							JOptionPane.OK_CANCEL_OPTION,
							null,
							options,
							options[1]);
			JDialog dialog = optionPane.createDialog(frameArg, "ROI File Exists!");
			dialog.pack();
			dialog.setVisible(true);
			if (optionPane.getValue() == null ||
					((String) optionPane.getValue()).equals("Cancel"))
				throw new AlreadyProcessedException("ROI file " + roiFile + " already exists");

			// delete ROI file
			(new File(roiFile)).delete();
		}

		// Slice numbers are converted from one-based to zero-based here. Null keeps the default,
		// which is the Marker range.
		if (first != null)
			this.firstSlice = first - 1;
		else
			this.firstSlice = null;
		if (last != null)
			this.lastSlice = last - 1;
		else
			this.lastSlice = null;
		this.initialRadius = radius;
		// This is the squared convergence distance, (radius / 1000)^2. For example, a radius of 4
		// gives 1.6e-5, so a point moving more than 0.004 keeps the iteration going.
		this.scaleSq = StrictMath.pow(radius * MM_TO_M, 2.0D);
		this.forward = forward;
		this.maxCoeffs = coeffs;
		this.polyOrder = order;
		this.verbose = verbose;
		this.frame = frameArg; // null for command line
		this.roiOwner = null;

		this.markers = markerArg;

		try
		{
			this.roiWriter = CordFinder3.createRoiWriter(roiFile);

			this.pixelType = image.getPixelDataType();
			if (this.pixelType.getArrayElementsPerPixel() != 1)
				throw new InvalidArgumentException(this.getProgName() + " doesn't work with " + this.pixelType.toString() + " images");
			this.nCols = image.getNCols();
			this.nRows = image.getNRows();
			this.nSlices = image.getNSlices();
			this.pixelWidth = image.getPixelXSize();
			this.pixelHeight = image.getPixelYSize();
			this.sliceThickness = image.getPixelZSize();

			this.pixels = image.getPix(true); // get array representation of pixels
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (ParameterNotSetException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
	} // constructor

	/**
	 * Run CordFinder under the GUI.
	 * This constructor also sets up a <em>Jim</em> ROI owner and frame.
	 *
	 * @param frameArg      parent frame.
	 * @param image         the image to process.
	 * @param markerList    the list of Markers to position the initial ellipse.
	 * @param first         the first slice to process (1 to image.getNSlices(), inclusive), or null for default (the first
	 *                      slice with a Marker).
	 * @param last          the last slice to process (1 to image.getNSlices(), inclusive), or null for default (the last slice
	 *                      with a Marker).
	 * @param owner         an object implementing CanAddROIToFrame that this worker will load any ROIs into after it has
	 *                      finished.
	 * @param radius        the initial radius.
	 * @param forward       true for the forward ROI, false for the reverse ROI.
	 * @param coeffs        the number of coefficients to fit.
	 * @param order         the polynomial order to fit.
	 * @throws com.velsavia.util.InvalidArgumentException if there was a problem with one of the parameters.
	 */
	CordFinder3(ImageOrganiserFrame frameArg,
	            com.velsavia.display.DisplayableImage image,
	            List<ROI> markerList,
	            Integer first,
	            Integer last,
	            com.velsavia.display.ImageViewer owner,
	            float radius,
	            boolean forward,
	            int coeffs,
	            int order)
			throws InvalidArgumentException
	{
		super(frameArg, "CordFinder");

		if (owner instanceof CanAddROIToFrame)
			if (!((CanAddROIToFrame) owner).unloadROIs(frameArg, false))
				throw new InvalidArgumentException("cannot proceed without unloading current ROIs");

		this.frame = frameArg; // null for command line
		this.roiOwner = owner;
		this.initialRadius = radius;
		this.scaleSq = StrictMath.pow(radius * MM_TO_M, 2.0D);
		this.forward = forward;
		this.maxCoeffs = coeffs;
		this.polyOrder = order;
		this.verbose = false;

		if (this.roiOwner instanceof CanAddROIToFrame)
			if (!((CanAddROIToFrame) this.roiOwner).unloadROIs(this.frame, false))
				throw new InvalidArgumentException("cannot proceed without unloading current ROIs");

		try
		{
			this.nSlices = image.getTotalNSlices();
			this.nCols = image.getNCols();
			this.nRows = image.getNRows();
			try
			{
				this.pixelWidth = image.getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{
				throw new InvalidArgumentException("pixel width is is unset");
			}
			try
			{
				this.pixelHeight = image.getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{
				throw new InvalidArgumentException("pixel height is unset");
			}
			try
			{
				this.sliceThickness = image.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
				throw new InvalidArgumentException("slice thickness is unset");
			}
			this.pixelType = image.getPixelDataType();
			if (this.pixelType.getArrayElementsPerPixel() != 1)
				throw new InvalidArgumentException(this.getProgName() + " doesn't work with " + this.pixelType.toString() + " images");
			this.pixels = this.pixelType.copyPixels(image.getPix(true)); // get array representation of pixels
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}

		this.markers = markerList;

		if (first != null)
			this.firstSlice = first - 1;
		else
			this.firstSlice = null;
		if (last != null)
			this.lastSlice = last - 1;
		else
			this.lastSlice = null;

		this.roiWriter = null;
	}

	/**
	 * This method creates a writer to write out ROIs to, if an output ROI file was specified.
	 *
	 * @param roiFile name of the output ROI file.
	 * @return Writer  to write out ROIs.
	 * @throws com.velsavia.util.InvalidArgumentException if a writer could not be created for ROIs.
	 */
	private static Writer createRoiWriter(String roiFile)
			throws InvalidArgumentException
	{
		OutputStreamWriter writer = null;

		if (roiFile != null) // specified an output ROI file
		{
			File roiFileObject = new File(roiFile);
			try
			{
				// Called only for the IOException it throws on a path that cannot be resolved; the
				// returned path is discarded.
				roiFileObject.getCanonicalPath();
				try
				{
					writer = new OutputStreamWriter(new FileOutputStream(roiFileObject), "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					// If UTF-8 is unavailable, the writer falls back to the platform default
					// encoding.
					writer = new OutputStreamWriter(new FileOutputStream(roiFileObject));
				}
			}
			catch (FileNotFoundException e)
			{
				throw new InvalidArgumentException("couldn't create ROI file: " + e.getMessage(), e);
			}
			catch (IOException e)
			{
				throw new InvalidArgumentException("couldn't create ROI file: " + e.getMessage(), e);
			}
		}
		return writer;
	}

	/**
	 * The main part of the algorithm to define the initial spline.
	 *
	 * @return the exit status.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// The worker runs one level below normal priority so that foreground threads get
		// precedence.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		// report the image size
		if (verbose)
			System.out.println(this.getProgName() + ": processing a " + this.nCols + "x" +
					this.nRows + "x" + this.nSlices + " image.");
		if (this.frame != null)
			this.frame.showStatus("processing a " + this.nCols + "x" +
					this.nRows + "x" + this.nSlices + " image.");

		try
		{
			// check the Markers are valid
			Iterator<ROI> markerIt = markers.iterator();
			while (markerIt.hasNext())
			{
				ROI roi = markerIt.next();
				// Deleted Markers are removed from the caller's list in place. Text ROIs are
				// rejected even when they are Markers.
				if (roi.isDeleted())
				{
					markerIt.remove();
				}
				else if ((roi instanceof Marker) && !(roi instanceof Text))
					;
				else
				{
					errorMessage = "invalid ROI for cord marker: must be a Marker type ROI";
					return ExitStatus.INVALID_ARGUMENT;
				}
			}

			// get list of slices and marker positions on each slice
			double[] slices = new double[markers.size()];
			double[] xPos = new double[markers.size()];
			double[] yPos = new double[markers.size()];
			int i = 0;
			// Starting minSlice and maxSlice at opposite extremes lets the first Marker set both
			// of them.
			minSlice = this.nSlices;
			maxSlice = 0;
			for (ROI roi : markers)
			{
				int slice = roi.getSlice();
				if (slice > this.nSlices)
				{
					errorMessage = "invalid ROI in cord marker: slice " + Integer.toString(slice + 1) +
							" is outside the range of slices for this image";
					return ExitStatus.INVALID_ARGUMENT;
				}
				xPos[i] = ((Marker) roi).getX();
				yPos[i] = ((Marker) roi).getY();
				slices[i] = slice;

				if (slice < minSlice)
					minSlice = slice;
				if (slice > maxSlice)
					maxSlice = slice;

				// check there isn't more than one Marker on any slice
				for (int j = 0; j < i; j++)
				{
					// Each slice may carry at most one Marker, because the splines need a single
					// position per slice.
					if (slices[j] == slices[i])
					{
						errorMessage = "invalid ROI in cord marker: slice " + Integer.toString(slice + 1) +
								" contains more than one Marker";
						return ExitStatus.INVALID_ARGUMENT;
					}
				}
				i++;
			} // while going through Markers

			// check that the first and last slices are OK
			if (firstSlice != null && lastSlice != null &&
					firstSlice > lastSlice)
			{
				errorMessage = "first slice for outputting cord outline" +
						" must not be greater than the last slice";
				return ExitStatus.INVALID_ARGUMENT;
			}
			if (firstSlice != null)
			{
				if (firstSlice < 0)
				{
					errorMessage = "first slice for outputting cord outline must be positive";
					return ExitStatus.INVALID_ARGUMENT;
				}
				if (firstSlice >= this.nSlices)
				{
					errorMessage = "first slice for outputting cord outline" +
							" may not be more than the number of image slices";
					return ExitStatus.INVALID_ARGUMENT;
				}
			}
			if (lastSlice != null)
			{
				if (lastSlice <= 0)
				{
					errorMessage = "last slice for outputting cord outline must be positive";
					return ExitStatus.INVALID_ARGUMENT;
				}
				if (lastSlice >= this.nSlices)
				{
					errorMessage = "last slice for outputting cord outline" +
							" may not be more than the number of image slices";
					return ExitStatus.INVALID_ARGUMENT;
				}
			}

			// The outline can only be propagated between Marker slices, so the requested output
			// range must lie inside the Marker range.
			if (firstSlice != null && minSlice > firstSlice)
			{
				errorMessage = "please place a Marker at or below slice " +
						(firstSlice + 1) + " so that the cord outline can be propagated to the first slice you specified for the cord outline";
				return ExitStatus.INVALID_ARGUMENT;
			}
			if (lastSlice != null && maxSlice < lastSlice)
			{
				errorMessage = "please place a Marker at or above slice " +
						(lastSlice + 1) + " so that the cord outline can be propagated to the last slice you specified for the cord outline";
				return ExitStatus.INVALID_ARGUMENT;
			}

			if (verbose)
				System.out.println(this.getProgName() + ": finding cord between slices " +
						Integer.toString(minSlice + 1) + " and " +
						Integer.toString(maxSlice + 1) + ".");
			if (this.frame != null)
				this.frame.showStatus("finding cord between slices " +
						Integer.toString(minSlice + 1) + " and " +
						Integer.toString(maxSlice + 1));

			// fit splines to Marker positions
			com.velsavia.fourier.CubicSpline markerXSpline = com.velsavia.fourier.CubicSpline.create(slices, xPos);
			com.velsavia.fourier.CubicSpline markerYSpline = com.velsavia.fourier.CubicSpline.create(slices, yPos);

			// create the spline functions
			double[] xEvs = new double[maxSlice - minSlice + 1];
			double[] yEvs = new double[maxSlice - minSlice + 1];
			for (i = 0; i <= maxSlice - minSlice; i++)
			{
				xEvs[i] = markerXSpline.evaluate(minSlice + i);
				yEvs[i] = markerYSpline.evaluate(minSlice + i);
			}
			com.velsavia.fourier.SplineEvaluator xSpline = new com.velsavia.fourier.SplineEvaluator(minSlice,
					maxSlice,
					xEvs,
					false);
			com.velsavia.fourier.SplineEvaluator ySpline = new com.velsavia.fourier.SplineEvaluator(minSlice,
					maxSlice,
					yEvs,
					false);

			// create the zero position array
			double[][] zeroPositions = new double[maxSlice - minSlice + 1][N_POINTS];
			i = 0;
			for (int slice = minSlice; slice <= maxSlice; slice++)
			{
				Arrays.fill(zeroPositions[i], initialRadius);
				i++;
			}

			// check if we have more than one slice - if only one slice we cannot fit a polynomial
			if (polyOrder > maxSlice - minSlice)
			{
				polyOrder = maxSlice - minSlice;
				if (this.frame != null)
					this.frame.showStatus("WARNING: not enough slices; polynomial order reduced to " + polyOrder + ".");
				else
					System.out.println(this.getProgName() + ": WARNING: not enough slices; polynomial order reduced to " + polyOrder + ".");
			}

			float[] xGradientVals;
			float[] yGradientVals;
			float[] zGradientVals;

			// copy the pixels for filtering
			xGradientVals = this.pixelType.getPixelsAsFloat(this.pixels);
			yGradientVals = this.pixelType.getPixelsAsFloat(this.pixels);
			zGradientVals = this.pixelType.getPixelsAsFloat(this.pixels);

			// Flipping the sign of all three filters reverses the gradient direction, so the
			// reverse ROI is attracted to edges of the opposite polarity.
			int lambda = 1; // Sobel filters produce steepest positive gradients on the right.
			if (!this.forward)
				lambda = -1;

			SobelFilter xFilter;
			SobelFilter yFilter;
			SobelFilter zFilter;
			// A single slice has no z neighbours, so 2D filters are used and the z gradient is set
			// to zero below.
			if (this.nSlices == 1) // only one slice
			{
				xFilter = SobelFilter.new2DXInstance(this.pixelWidth);
				yFilter = SobelFilter.new2DYInstance(this.pixelHeight);
				zFilter = null;
			}
			else
			{
				xFilter = SobelFilter.new3DXInstance(this.pixelWidth);
				yFilter = SobelFilter.new3DYInstance(this.pixelHeight);
				zFilter = SobelFilter.new3DZInstance(this.sliceThickness);
				zFilter.scale(lambda);
			}
			xFilter.scale(lambda);
			yFilter.scale(lambda);

			// create gradient images
			if (verbose)
				System.out.print(this.getProgName() + ": creating gradient images .");
			if (this.frame != null)
			{
				this.frame.showStatus("creating gradient images .");
				this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
						this.getProgName() + ": creating x-gradient image ...",
						"Finding cord outline");
			}
			xFilter.filterInPlace(xGradientVals, PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices, this, false);
			if (verbose) System.out.print(".");

			if (this.frame != null)
			{
				this.checkCancelled(this.getProgName() + ": creating y-gradient image ...");
				this.frame.showStatus("creating gradient image ..");
			}
			this.checkCancelled(1);
			yFilter.filterInPlace(yGradientVals, PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices, this, false);
			if (verbose)
				System.out.print(".");

			if (this.frame != null)
			{
				this.checkCancelled(this.getProgName() + ": creating z-gradient image ...");
				this.frame.showStatus("creating gradient images ...");
			}
			this.checkCancelled(2);
			if (zFilter != null)
				zFilter.filterInPlace(zGradientVals, PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices, this, false);
			else
				Arrays.fill(zGradientVals, 0.0f);
			if (verbose)
				System.out.println(" done.");

			// iterate, smoothing as we go
			// the number of shape coefficients being fitted is increased by two at each stage
			// (and sticks at maxCoeffs), and the polynomial order is incremented at each stage
			// until it reaches polyOrder.
			if (this.frame != null)
				this.frame.showStatus("iterating ...");

			// Normalisation must happen before the interpolators are built, because they sample
			// these arrays.
			normalizeGradients(xGradientVals, yGradientVals, zGradientVals);

			VolumeInterpolator xInterpolator, yInterpolator, zInterpolator;
			try
			{
				xInterpolator = VolumeInterpolator.getInstance(xGradientVals,
						PixelDataType.FLOAT,
						this.nCols,
						this.nRows,
						this.nSlices,
						this.pixelWidth,
						this.pixelHeight,
						this.sliceThickness,
						BoundaryCondition.FIXED,
						0.0f,
						InterpolationType.LINEAR);
				yInterpolator = VolumeInterpolator.getInstance(yGradientVals,
						PixelDataType.FLOAT,
						this.nCols,
						this.nRows,
						this.nSlices,
						this.pixelWidth,
						this.pixelHeight,
						this.sliceThickness,
						BoundaryCondition.FIXED,
						0.0f,
						InterpolationType.LINEAR);
				zInterpolator = VolumeInterpolator.getInstance(zGradientVals,
						PixelDataType.FLOAT,
						this.nCols,
						this.nRows,
						this.nSlices,
						this.pixelWidth,
						this.pixelHeight,
						this.sliceThickness,
						BoundaryCondition.FIXED,
						0.0f,
						InterpolationType.LINEAR);
			}
			catch (InstantiationException e)
			{
				throw new InternalError(e.getMessage());
			}

			this.checkCancelled(3);

			// compute the initial contour centre points
			Point2d[] contourPoints = new Point2d[this.nSlices];
			i = 0;
			for (int slice = minSlice; slice <= maxSlice; slice++)
			{
				contourPoints[i] = new Point2d(markerXSpline.evaluate(slice),
						markerYSpline.evaluate(slice));
				i++;
			}


			// iterate
			int stage = 0;
			int nParams = -1;
			int order = -1;
			int iteration = 0;
			// This is the progress-bar range, the larger of maxCoeffs/2 and polyOrder. For
			// example, maxCoeffs 8 and polyOrder 6 give 6.
			int maxStages = this.maxCoeffs / 2;
			if (this.polyOrder > maxStages)
				maxStages = this.polyOrder;
			if (this.monitor != null)
				this.monitor = new ProgressMonitor(this.frame,
						this.getProgName() + ": iterating ...",
						"",
						0,
						maxStages);
			boolean moreIterationsNeeded = true;
			// Each stage raises the order by one until it reaches polyOrder, and raises nParams by
			// two (1, 3, 5, ...) until it reaches maxCoeffs. An even maxCoeffs gets a final step
			// of one. For example, maxCoeffs 6 and polyOrder 2 give the stages (order, nParams) =
			// (0,1), (1,3), (2,5), (2,6).
			while ((nParams < this.maxCoeffs) || (order < this.polyOrder))
			{
				this.checkCancelled("Stage " + Integer.toString(stage + 1) + " ...",
						stage);
				if (order < this.polyOrder)
					order++; // increment order in a stepwise manner up to polyOrder

				if (nParams < this.maxCoeffs - 1)
					nParams += 2; // increment the number of affected parameters by two up to maxCoeffs
				else if (nParams < this.maxCoeffs)
					nParams += 1; // increment the number of affected parameters by one up to maxCoeffs

				// iterate at this stage
				Twiddler twiddler = null;
				if (verbose)
				{
					System.out.print(this.getProgName() +
							": stage " + Integer.toString(stage + 1) +
							", n coeff=" + nParams + ", order=" + order + " ");
					twiddler = new Twiddler();
				}

				int subIterations = 0;
				// A stage ends after MAX_SUB_ITERATIONS passes even if it has not converged, and
				// the next stage starts from wherever the contour has reached.
				while (++subIterations <= CordFinder3.MAX_SUB_ITERATIONS)
				{
					moreIterationsNeeded = CordFinder3.iterateStage(nParams,
							order,
							false,
							this.minSlice,
							this.maxSlice,
							this.nSlices,
							this.sliceThickness,
							zeroPositions,
							contourPoints,
							markerXSpline,
							markerYSpline,
							xSpline,
							ySpline,
							this.initialRadius,
							xInterpolator,
							yInterpolator,
							zInterpolator,
							1.0f,
							this.scaleSq);
					if (!moreIterationsNeeded)
						break;

					if (twiddler != null)
						twiddler.twiddle();
					this.checkCancelled();
				} // while iterating
				if (twiddler != null)
					twiddler.done("done (after " + Integer.toString(subIterations) + " sub-iterations).");
				iteration += subIterations;
				stage++;
			} // while iterating stages

			// close progress monitor
			if (this.monitor != null)
				this.monitor.close();

			if (verbose)
				System.out.println(this.getProgName() + ": completed after a total of " +
						iteration + " iterations.");

			// write out ROIs
			this.writeRois(contourPoints, zeroPositions);
			return ExitStatus.NORMAL;
		}
		catch (IOException e)
		{
			errorMessage = "could not write ROIs: " + e.getMessage();
			return ExitStatus.ROI_ERROR;
		}
		catch (ROIException e)
		{
			errorMessage = "could not write ROIs: " + e.getMessage();
			return ExitStatus.ROI_ERROR;
		}
		catch (InvalidImageException e)
		{
			errorMessage = "could not Sobel filter input image: " + e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (CancelledException e)
		{
			errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError e)
		{
			errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Error e)
		{
			e.printStackTrace();
			errorMessage = e.getClass() + ": " + e.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			errorMessage = e.getClass() + ": " + e.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// The pixel reference is released whatever the outcome; writeRois has already used it
			// by this point.
			this.pixels = null;
		}
	} // main part of doInBackground() method

	/**
	 * The done method. Called by the Event Dispatch Thread once doInBackground() is finished.
	 */
	@Override
	public void done()
	{
		if (this.frame != null)
		{
			if (this.roiOwner != null) // we were running on an image in Jim
				this.roiOwner.setBusy(false);
			this.frame.removeActionWorker(this);
			if (this.roiOwner != null)  // we were running on an image in Jim
				this.frame.readyCursors();
			this.frame.setEnabled(true);
			this.frame.showStatus("cord found");
		}

		super.done(); // tidies up

		// The found ROIs are handed to the viewer only when there is no error message and the run
		// was not cancelled.
		if (this.errorMessage == null)
		{
			if (!this.isCancelled())
			{
				if (this.roiOwner != null)
				{
					if (this.roiOwner instanceof CanAddROIToFrame)
					{
						try
						{
							((CanAddROIToFrame) this.roiOwner).addROIs(outputRois);
						}
						catch (ROIException e)
						{
							this.frame.showError(e.getMessage());
							return;
						}
					}
				}

				if (this.frame != null)
				{
					if (this.frame instanceof CordFinderFrame)
					{
						Beep.boop();
						JOptionPane.showMessageDialog(this.frame,
								new String[]{"Cord has been found. Please review the cord",
										"outline before calculating the cord volume."},
								"Cord found",
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			} // if not cancelled
		}      // if no error message
		else
		{
			if (this.frame != null)
			{
				this.frame.showStatus(this.errorMessage);
				this.frame.showError(this.errorMessage);
			}
		}
	} // done() method

	/**
	 * This method writes out ROIs to an ROI file.
	 *
	 * @param contourPoints centre points of the contours.
	 * @param zeroPositions the radial distance of each contour point, from the contour spine, in mm.
	 * @throws IOException if there was an error writing to the ROI file.
	 */
	private void writeRois(Point2d[] contourPoints,
	                       double[][] zeroPositions)
			throws IOException
	{
		double[] xPoints = new double[N_POINTS];
		double[] yPoints = new double[N_POINTS];

		// copy the contour centre positions, for each slice instance
		double[] xPositions = new double[this.maxSlice - this.minSlice + 1];
		double[] yPositions = new double[this.maxSlice - this.minSlice + 1];

		for (int i = 0; i <= this.maxSlice - this.minSlice; i++)
		{
			xPositions[i] = contourPoints[i].x;
			yPositions[i] = contourPoints[i].y;
		}

		int startSlice = this.minSlice;
		int endSlice = this.maxSlice;
		// Output is clipped to the intersection of the requested range and the Marker range. Rows
		// are indexed by slice - minSlice.
		if (this.firstSlice != null && this.firstSlice > startSlice)
			startSlice = this.firstSlice;
		if (this.lastSlice != null && this.lastSlice < endSlice)
			endSlice = this.lastSlice;

		if (this.verbose)
			System.out.println(this.getProgName() + ": outputting cord outline" +
					" between slices " + Integer.toString(startSlice + 1) + " and " +
					Integer.toString(endSlice + 1) + ".");

		// write out ROIs
		Twiddler twiddler = null;
		if (this.verbose)
		{
			System.out.print(this.getProgName() + ": writing ROIs ");
			twiddler = new Twiddler();
		}

		for (int slice = startSlice; slice <= endSlice; slice++)
		{
			if (twiddler != null)
				twiddler.twiddle();
			for (int i = 0; i < N_POINTS; i++)
			{
				double radius = zeroPositions[slice - this.minSlice][i];
				xPoints[i] = contourPoints[slice - this.minSlice].x + radius * CordFinder3.cosTable[i];
				yPoints[i] = contourPoints[slice - this.minSlice].y + radius * CordFinder3.sinTable[i];
			}
			IrregularROI roi = new IrregularROI(xPoints, yPoints, N_POINTS, ROIState.NORMAL);
			roi.setSlice(slice);
			this.outputRois.add(roi);
		} // for each slice
		if (this.roiWriter != null)
		{
			ROI.write(this.outputRois,
					this.roiWriter,
					"CordFinder",
					this.pixels,
					this.nCols,
					this.nRows,
					this.pixelWidth,
					this.pixelHeight,
					this.pixelType,
					(ComplexMode) null);
			this.roiWriter.close();
		}

		if (twiddler != null)
			twiddler.done();
	} // writeRois() method

	/**
	 * Divides the vectors by the range of their lengths.
	 *
	 * @param x x-components of vectors.
	 * @param y y-components of vectors.
	 * @param z z-components of vectors.
	 */
	public static void normalizeGradients(float[] x,
	                                      float[] y,
	                                      float[] z)
	{
		int nVoxels = x.length;

		// -Float.MAX_VALUE is used for the starting maximum because Float.MIN_VALUE is the
		// smallest positive float, not the most negative one.
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < nVoxels; i++)
		{
			float length = (float) StrictMath.sqrt(x[i] * x[i] +
					y[i] * y[i] +
					z[i] * z[i]);
			if (length < min)
				min = length;
			if (length > max)
				max = length;
		}
		// The divisor is the spread of lengths, not the maximum. For example, lengths from 2 to 10
		// give a scale of 8, so a vector of length 10 ends up with length 1.25. If every vector
		// has the same length, the scale is zero and the float divisions produce infinities or
		// NaN.
		float scale = max - min;
		for (int i = 0; i < nVoxels; i++)
		{
			x[i] /= scale;
			y[i] /= scale;
			z[i] /= scale;
		}
	} // normalizeGradients() method


	/**
	 * Execute one stage of the iterations.
	 *
	 * @param nCoeffs            number of coefficients to fit to.
	 * @param maxOrder           polynomial order for fitting weights.
	 * @param realOnly           true for a minimal active contour (only real coefficients), false to allow the contour to be compact
	 *                           by using imaginary coefficients.
	 * @param firstSlice         first slice to process.
	 * @param lastSlice          last slice to process.
	 * @param nSlices            number of slices.
	 * @param sliceSeparation    the separation of the image slices (mm).
	 * @param contours           the contour radii, one array per slice.
	 * @param centrelines        the centreline points.
	 * @param xSpline            x-position Marker spline.
	 * @param ySpline            y-position Marker spline.
	 * @param xSplineFunction    x-position spline function.
	 * @param ySplineFunction    y-position spline function.
	 * @param initialRadius      the radius of the circle assumed for cord size normalization.
	 * @param xInterpolator      the x-gradient interpolator
	 * @param yInterpolator      the y-gradient interpolator.
	 * @param zInterpolator      the z-gradient interpolator.
	 * @param weight             vector weight.
	 * @param scaleSq            squared distance threshold for convergence.
	 * @return true if further iterations are needed, false if the contour has converged.
	 */
	@SneakyThrows
	public static boolean iterateStage(int nCoeffs,
	                                   int maxOrder,
	                                   boolean realOnly,
	                                   int firstSlice,
	                                   int lastSlice,
	                                   int nSlices,
	                                   float sliceSeparation,
	                                   double[][] contours,
	                                   Point2d[] centrelines,
	                                   com.velsavia.fourier.CubicSpline xSpline,
	                                   com.velsavia.fourier.CubicSpline ySpline,
	                                   com.velsavia.fourier.SplineEvaluator xSplineFunction,
	                                   com.velsavia.fourier.SplineEvaluator ySplineFunction,
	                                   float initialRadius,
	                                   VolumeInterpolator xInterpolator,
	                                   VolumeInterpolator yInterpolator,
	                                   VolumeInterpolator zInterpolator,
	                                   float weight,
	                                   double scaleSq)
	{
		// compute the contour points prior to updating
		Point2d[][] previousPoints = new Point2d[lastSlice - firstSlice + 1][N_POINTS];
		// The points are recorded before updating so that the convergence test at the end compares
		// the final positions with this snapshot.
		for (int slice = 0; slice <= lastSlice - firstSlice; slice++)
		{
			for (int i = 0; i < N_POINTS; i++)
				previousPoints[slice][i] = new Point2d(centrelines[slice].x + contours[slice][i] * CordFinder3.cosTable[i],
						centrelines[slice].y + contours[slice][i] * CordFinder3.sinTable[i]);
		}
		// compute the new contour and update, using multiple threads

		double[][] newContours = new double[lastSlice - firstSlice + 1][N_POINTS];
		int processorCount = Runtime.getRuntime().availableProcessors();
		try
		{
			// One task per slice. Each task writes only its own row of newContours, while contours
			// stays unchanged until every task has finished. As a result, all slices see the same
			// previous radii regardless of thread scheduling.
			ExecutorService executor = Executors.newFixedThreadPool(processorCount);
			for (int slice = firstSlice; slice <= lastSlice; slice++)
			{
				VectorUpdater vectorUpdater = new VectorUpdater(slice,
						firstSlice,
						nSlices,
						contours,
						newContours[slice - firstSlice],
						initialRadius,
						sliceSeparation,
						centrelines,
						xSplineFunction,
						ySplineFunction,
						xInterpolator,
						yInterpolator,
						zInterpolator);
				vectorUpdater.setUncaughtExceptionHandler(ErrorReporter.HANDLER);
				executor.submit(vectorUpdater);
			}
			executor.shutdown();
			executor.awaitTermination(30L, TimeUnit.MINUTES);
		}
		catch (InterruptedException e)
		{
			throw new CancelledException("cord finding was interrupted because it was taking too long");
		}

		// update the contours with the calculated new positions
		for (int i = 0; i < contours.length; i++)
			for (int j = 0; j < contours[i].length; j++)
				contours[i][j] = newContours[i][j];

		// now fit the AC parameters to the contours
		CordFinder3.fitCoefficients(nCoeffs,
				maxOrder,
				realOnly,
				firstSlice,
				lastSlice,
				nSlices,
				sliceSeparation,
				contours,
				centrelines,
				xSplineFunction,
				ySplineFunction,
				initialRadius,
				xInterpolator,
				yInterpolator,
				zInterpolator);

		CordFinder3.updateContour(firstSlice,
				lastSlice,
				centrelines,
				contours,
				initialRadius,
				xSpline,
				ySpline,
				xSplineFunction,
				ySplineFunction,
				weight);

		// now see if the contour points have moved significantly
		Point2d p = new Point2d(); // reuse this point for efficiency
		// Convergence requires every point on every slice to move no more than sqrt(scaleSq). The
		// first point that moves further ends the check and asks for another sub-iteration.
		for (int slice = 0; slice < lastSlice - firstSlice + 1; slice++)
		{
			for (int i = 0; i < N_POINTS; i++)
			{
				p.set(centrelines[slice].x + contours[slice][i] * CordFinder3.cosTable[i],
						centrelines[slice].y + contours[slice][i] * CordFinder3.sinTable[i]);
				if (p.distanceSquared(previousPoints[slice][i]) > scaleSq)
					return true;
			}
		}
		return false;
	} // iterateStage() method

	/**
	 * Fit the Active Contour coefficients, by fitting weighted polynomials to the real and imaginary components
	 * separately.
	 *
	 * @param nCoeffs         number of coefficients to fit to.
	 * @param maxOrder        polynomial order for fitting.
	 * @param realOnly        true for a minimal active contour (only real coefficients), false to allow the contour to be compact
	 *                        by using imaginary coefficients.
	 * @param firstSlice      first slice to process.
	 * @param lastSlice       last slice to process.
	 * @param nSlices         number of slices.
	 * @param sliceSeparation the separation of the image slices (mm).
	 * @param contours        the contour radii, one array per slice.
	 * @param centrelines     the centreline points.
	 * @param xSpline         x-position spline function.
	 * @param ySpline         y-position spline function.
	 * @param initialRadius   the initial radius, used to detect unstable fits.
	 * @param xInterpolator   the x-gradient interpolator
	 * @param yInterpolator   the y-gradient interpolator.
	 * @param zInterpolator   the z-gradient interpolator.
	 * @throws com.velsavia.util.InvalidArgumentException if the fit was unstable.
	 */
	private static void fitCoefficients(int nCoeffs,
	                                    int maxOrder,
	                                    boolean realOnly,
	                                    int firstSlice,
	                                    int lastSlice,
	                                    int nSlices,
	                                    float sliceSeparation,
	                                    double[][] contours,
	                                    Point2d[] centrelines,
	                                    com.velsavia.fourier.SplineEvaluator xSpline,
	                                    com.velsavia.fourier.SplineEvaluator ySpline,
	                                    float initialRadius,
	                                    VolumeInterpolator xInterpolator,
	                                    VolumeInterpolator yInterpolator,
	                                    VolumeInterpolator zInterpolator)
			throws InvalidArgumentException
	{
		int nContours = lastSlice - firstSlice + 1;

		// transform the radii to the frequency domain and fix high frequency coefficients to 0,
		// then update the radii with inverse transforms.  This has a smoothing effect and filters
		// high frequency instabilities.
		DoubleComplex[][] c = new DoubleComplex[nSlices][];
		boolean[] fixedCoeffs = null;

		for (int slice = 0; slice < nContours; slice++)
		{
			FourierTransform1D FourierTransform1D = new ForwardFourierTransform1D(contours[slice]);
			FourierTransform1D.transform(false);
			c[slice] = FourierTransform1D.getResult();
			// The mask is rebuilt for every slice but comes out the same each time, because every
			// transform has the same length. The fitting loop below therefore uses the mask from
			// the last slice for all slices.
			fixedCoeffs = new boolean[c[slice].length];
			// Keeps the lowest nCoeffs/2 frequencies and their negative-frequency partners at the
			// top of the array, and zeroes everything between. For example, with 64 points and
			// nCoeffs 5, indices 3 to 60 are zeroed and 0, 1, 2, 62 and 63 survive. With nCoeffs 1
			// only index 0, the mean radius, survives, which gives a circle.
			for (int j = (nCoeffs / 2) + 1; j < c[slice].length - nCoeffs / 2; j++)
			{
				c[slice][j] = new DoubleComplex();
				fixedCoeffs[j] = true;
			}

			// if realOnly, set all imaginary parts to zero
			if (realOnly)
				for (int j = 0; j < c[slice].length; j++)
					c[slice][j] = new DoubleComplex(c[slice][j].getReal(), 0.0);
		}

		double[] orders = new double[nContours];
		double[] rCoeffAtOrder = new double[nContours];
		double[] iCoeffAtOrder = new double[nContours];

		double[] weights = new double[nContours];
		int i = 0;
		for (int slice = firstSlice; slice <= lastSlice; slice++)
		{
			// The polynomial abscissa is the slice offset from firstSlice (0, 1, 2, ...), matching
			// the rFitter.evaluate(slice) calls below. The weights come from the sigmoid response,
			// so slices with a stronger outward edge response pull the fit harder.
			orders[i] = i;
			weights[i] = CordFinder3.sigmoidResponse(slice,
					firstSlice,
					lastSlice,
					nSlices,
					sliceSeparation,
					contours,
					centrelines,
					xSpline,
					ySpline,
					xInterpolator,
					yInterpolator,
					zInterpolator);
			i++;
		}

		// fit weighted polynomial to real and imaginary parts of each set of coefficients,
		// with weights depending on the region sigmoid response
		PolyFitter rFitter, iFitter;
		try
		{
			// Each surviving Fourier coefficient is treated as a function of slice position and
			// replaced by a weighted polynomial fit of order maxOrder. This is what smooths the
			// cord shape along its length. Zeroed coefficients are left at zero.
			for (int coeff = 0; coeff < c[0].length; coeff++)
			{
				if (!fixedCoeffs[coeff])
				{
					// set up get coefficient value at this order
					for (int slice = 0; slice <= lastSlice - firstSlice; slice++)
					{
						rCoeffAtOrder[slice] = c[slice][coeff].getReal();
						iCoeffAtOrder[slice] = c[slice][coeff].getImag();
					}

					// now fit real and imaginary parts with weighted polynomials
					rFitter = new PolyFitter(maxOrder,
							orders,
							rCoeffAtOrder,
							weights);
					iFitter = new PolyFitter(maxOrder,
							orders,
							iCoeffAtOrder,
							weights);

					// put the fitted coefficients back into the coefficient arrays
					for (int slice = 0; slice <= lastSlice - firstSlice; slice++)
							c[slice][coeff] = new DoubleComplex(rFitter.evaluate(slice),
									iFitter.evaluate(slice));
				} // if not a fixed coefficient
			} // for each coefficient
		} // try
		catch (FitException e)
		{
			throw new InvalidArgumentException("instability detected: reduce number of shape coefficients or polynomial order");
		}

		// now calculate the contours from the modified coefficients
		for (int slice = 0; slice < nContours; slice++)
		{
			FourierTransform1D FourierTransform1D = new InverseFourierTransform1D(c[slice]);
			FourierTransform1D.transform(false);
			c[slice] = FourierTransform1D.getResult();
			for (int pt = 0; pt < N_POINTS; pt++)
			{
				// Taking the modulus keeps every radius non-negative and discards any imaginary
				// residue from the inverse transform. A radius above ten times the initial radius
				// is treated as divergence; for example, an initial radius of 4 gives a limit of
				// 40.
				contours[slice][pt] = c[slice][pt].getMod();
				if (contours[slice][pt] > 10f * initialRadius)
					throw new InvalidArgumentException("instability detected: reduce number of shape coefficients or polynomial order");
			}
		}
	} // fitCoefficients() method

	/**
	 * Updates the contours by moving each centre to the contour centroid, resampling the contour at regular angles
	 * about that centroid, and then moving the centre towards the Marker spline.
	 *
	 * @param firstSlice      first slice to process.
	 * @param lastSlice       last slice to process.
	 * @param centrelines     the centreline points.
	 * @param contours        the contour radii, one array per slice.
	 * @param initialRadius   the initial radius of the cord.
	 * @param xSpline         x-position Marker spline.
	 * @param ySpline         y-position Marker spline.
	 * @param xSplineFunction x-position spline function.
	 * @param ySplineFunction y-position spline function.
	 * @param weight          vector weight.
	 */
	@SneakyThrows
	private static void updateContour(int firstSlice,
	                                  int lastSlice,
	                                  Point2d[] centrelines,
	                                  double[][] contours,
	                                  float initialRadius,
	                                  com.velsavia.fourier.CubicSpline xSpline,
	                                  com.velsavia.fourier.CubicSpline ySpline,
	                                  com.velsavia.fourier.SplineEvaluator xSplineFunction,
	                                  com.velsavia.fourier.SplineEvaluator ySplineFunction,
	                                  float weight)
	{
		double[] xPoints = new double[N_POINTS];
		double[] yPoints = new double[N_POINTS];

		// Three extra entries: index 0 holds the wrapped copy below -pi, indices 1 to N_POINTS
		// hold the contour points, and the last two hold wrapped copies above pi.
		double[] newTheta = new double[N_POINTS + 3];
		double[] newR = new double[N_POINTS + 3];

		for (int slice = 0; slice <= lastSlice - firstSlice; slice++)
		{
			// convert to Cartesian coordinates on the local axes
			for (int i = 0; i < N_POINTS; i++)
			{
				double r = contours[slice][i];
				xPoints[i] = r * CordFinder3.cosTable[i];
				yPoints[i] = r * CordFinder3.sinTable[i];
			}

			// The centroid is computed in axes centred on the current centre point. Adding it
			// therefore moves the centre onto the contour's own centroid before the radii are
			// re-expressed about the new centre.
			Point2d c = CordFinder3.centroid(xPoints, yPoints);
			centrelines[slice].add(new Point2d(c.x, c.y));

			// convert the contour points to polar coordinates relative to the centroid
			double maxAngle = -Double.MAX_VALUE;
			double minAngle = Double.MAX_VALUE;
			int maxAngleIndex = -1;
			int minAngleIndex = -1;
			for (int i = 0; i < N_POINTS; i++)
			{
				double r = contours[slice][i];
				// The offsets are taken from the centroid c, which is in the old local axes. The
				// new radii and angles are therefore relative to the moved centre.
				double dx = r * CordFinder3.cosTable[i] - c.x;
				double dy = r * CordFinder3.sinTable[i] - c.y;
				if (dx != 0.0 && dy != 0.0)
					newTheta[i + 1] = StrictMath.atan2(dy, dx);
				else
					newTheta[i + 1] = CordFinder3.angles[i];
				newR[i + 1] = StrictMath.sqrt(dx * dx + dy * dy);
				if (newTheta[i + 1] > maxAngle)
				{
					maxAngle = newTheta[i + 1];
					maxAngleIndex = i + 1;
				}
				if (newTheta[i + 1] < minAngle)
				{
					minAngle = newTheta[i + 1];
					minAngleIndex = i + 1;
				}
			}
			// Both indices stay -1 only when every angle is NaN, since a comparison with NaN is
			// always false. That happens, for example, when the centroid is NaN because the
			// contour has zero area.
			if (maxAngleIndex == -1 ||
					minAngleIndex == -1)
				throw new InvalidArgumentException("failed to converge");

			// wrap the ends around so that the spline covers the full circle
			newTheta[0] = maxAngle - StrictMath.PI - StrictMath.PI;
			newR[0] = newR[maxAngleIndex];
			newTheta[N_POINTS + 1] = minAngle + StrictMath.PI + StrictMath.PI;
			newR[N_POINTS + 1] = newR[minAngleIndex];
			newTheta[N_POINTS + 2] = newTheta[minAngleIndex + 1] + StrictMath.PI + StrictMath.PI;
			newR[N_POINTS + 2] = newR[minAngleIndex + 1];

			// fit a spline of radius as a function of angle, to resample the contour at the regular angles
			com.velsavia.fourier.CubicSpline resampleSpline = com.velsavia.fourier.CubicSpline.create(newTheta, newR);

			// relabel the contour points using the spline function evaluated at the regularly spaced CordFinder3.angles
			for (int i = 0; i < N_POINTS; i++)
				contours[slice][i] = resampleSpline.evaluate(CordFinder3.angles[i]);

			// now update the centroid to move gradually towards the spine
			Vector2d vector = CordFinder3.correctionVector(slice + firstSlice,
					firstSlice,
					centrelines,
					initialRadius,
					xSpline,
					ySpline,
					weight);
			// Only 80% of the correction is applied on each pass. In the example above, the centre
			// moves 0.8 toward the spline rather than 1.
			vector.scale(CordFinder3.UPDATE_FACTOR);
			centrelines[slice].add(vector);
		} // for each slice

		// update the spline functions
		double[] x = new double[lastSlice - firstSlice + 1];
		double[] y = new double[lastSlice - firstSlice + 1];
		for (int i = 0; i <= lastSlice - firstSlice; i++)
		{
			x[i] = centrelines[i].x;
			y[i] = centrelines[i].y;
		}
		// The spline evaluators get the new centres so that later surface-normal and
		// gradient-direction calculations follow the moved centreline.
		xSplineFunction.update(x);
		ySplineFunction.update(y);
	} // updateContour() method

	/**
	 * Returns a vector to add to the contour centroid, at the given slice.
	 * The vector will try to re-centre the contour within the fitted spine.
	 *
	 * @param slice         the slice.
	 * @param firstSlice    the first slice for which the contour vectors are being changed.
	 * @param centroids     points at the centroid of each segmented contour.
	 * @param initialRadius the initial radius of the spine (mm).
	 * @param xSpline       x-position Cubic spline function.
	 * @param ySpline       y-position Cubic spline function.
	 * @param weight        the weight to apply.
	 * @return the vector to add to the contour centroid, at the given slice.
	 */
	private static Vector2d correctionVector(int slice,
	                                         int firstSlice,
	                                         Point2d[] centroids,
	                                         float initialRadius,
	                                         com.velsavia.fourier.CubicSpline xSpline,
	                                         com.velsavia.fourier.CubicSpline ySpline,
	                                         float weight)
	{
		Point2d centroid = centroids[slice - firstSlice];
		double x = xSpline.evaluate(slice);
		double y = ySpline.evaluate(slice);
		Vector2d vector = new Vector2d(x - centroid.x, y - centroid.y);
		// After scaling, the vector's length is 4 * weight * d^2 / initialRadius^2, where d is the
		// distance to the Marker spline. Small offsets are therefore pulled weakly and large ones
		// strongly. For example, initialRadius 4, d 2 and weight 1 give a length of 1. A zero
		// offset gives a zero vector.
		vector.scale(vector.length() * weight * 4.0D / initialRadius / initialRadius);
		return vector;
	}

	/**
	 * Calculates the gradient force at index i on the contour of the given slice.
	 *
	 * @param slice           the slice instance.
	 * @param firstSlice      first slice that we are processing.
	 * @param nSlices         total number of image slices.
	 * @param i               the position index
	 * @param thicknessSlices the separation of the images slices (mm)
	 * @param centrelines     centreline points.
	 * @param contours        the contour radii, one array per slice.
	 * @param weightD         the weight to apply.
	 * @param xSpline         the x-position spline function.
	 * @param ySpline         the y-position spline function.
	 * @param xInterpolator   the x-gradient interpolator
	 * @param yInterpolator   the y-gradient interpolator.
	 * @param zInterpolator   the z-gradient interpolator.
	 * @return the gradient force.
	 */
	static float gradientForce(int slice,
	                           int firstSlice,
	                           int nSlices,
	                           int i,
	                           float thicknessSlices,
	                           Point2d[] centrelines,
	                           double[][] contours,
	                           float weightD,
	                           com.velsavia.fourier.SplineEvaluator xSpline,
	                           com.velsavia.fourier.SplineEvaluator ySpline,
	                           VolumeInterpolator xInterpolator,
	                           VolumeInterpolator yInterpolator,
	                           VolumeInterpolator zInterpolator)
			throws InvalidImageException, InvalidArgumentException
	{

		// get the position on the spine, in mm
		double sliceMM = ROI.pixPosToMm(slice + 0.5, nSlices, thicknessSlices);
		Point3d spinePoint = new Point3d(centrelines[slice - firstSlice].x,
				centrelines[slice - firstSlice].y,
				sliceMM);

		// get offset vector to the contour point
		double r = contours[slice - firstSlice][i];
		Vector3d offset = new Vector3d(r * cosTable[i],
				r * sinTable[i],
				0.0D);

		// get the position on the contour
		Point3d position = new Point3d(spinePoint);
		position.add(offset);
		// A zero radius leaves the offset at zero, so every sample falls on the spine point.
		if (offset.length() > 0.0)
		{
			offset.normalize();
			offset.scale(weightD * CordFinder3.STEP_SIZE);
		}

		// calculate the local surface normal
		Vector3d surfaceNormal = CordFinder3.surfaceNormal(spinePoint,
				position,
				xSpline,
				ySpline,
				thicknessSlices);

		// move the position 2 steps inwards
		position.sub(offset);
		position.sub(offset);

		// sample image gradient at points starting 2 steps inwards and going outwards at 1 step sizes,
		// skipping the contour point itself
		Vector3d imageGradient;
		float gradientForce = 0.0f;
		for (int k = -2; k <= 2; k++)
		{
			if (k != 0)
			{
				imageGradient = CordFinder3.sampleGradient(position,
						xInterpolator,
						yInterpolator,
						zInterpolator);
				gradientForce += (float) imageGradient.dot(surfaceNormal) * StrictMath.signum((double) k);
			}
			position.add(offset);
		}
		return gradientForce * 1f;
	} // gradientForce() method

	/**
	 * Returns the local 3D gradient direction on the initial spline at the given position.  This will be a unit vector in
	 * the local slope direction of the Marker spline.
	 *
	 * @param z               the z position, in mm.
	 * @param xSpline         the x-position spline function.
	 * @param ySpline         the y-position spline function.
	 * @param thicknessSlices the separation of the images slices (mm)
	 * @return the local 3D gradient direction.
	 */
	static Vector3d gradientDirection(double z,
	                                  com.velsavia.fourier.SplineEvaluator xSpline,
	                                  com.velsavia.fourier.SplineEvaluator ySpline,
	                                  float thicknessSlices)
	{
		// The spline derivative is per slice. Dividing by the slice thickness gives a slope per
		// mm, to match the z component of 1. For example, 0.5 per slice with 2 mm slices gives
		// 0.25.
		double dx_dz = xSpline.derivative(z) / thicknessSlices;
		double dy_dz = ySpline.derivative(z) / thicknessSlices;
		Vector3d gradientDirection = new Vector3d(dx_dz, dy_dz, 1.0D);
		if (gradientDirection.length() > 0.0D)
			gradientDirection.normalize();
		return gradientDirection;
	} // gradientDirection() method

	/**
	 * Returns the local surface normal direction at p1 on the surface that passes through spine point p0.
	 * This will be a unit vector that is perpendicular to the local surface.
	 * The algorithm constructs consecutive cross products, to get a vector perpendicular to the spine direction and the input vector.
	 *
	 * @param p0              the cord spine position, in mm.
	 * @param p1              the surface point to calculate the local normal at.
	 * @param xSpline         the x-position spline function.
	 * @param ySpline         the y-position spline function.
	 * @param thicknessSlices the separation of the images slices (mm)
	 * @return the local 3D surface normal vector.
	 */
	static Vector3d surfaceNormal(Point3d p0,
	                              Point3d p1,
	                              com.velsavia.fourier.SplineEvaluator xSpline,
	                              com.velsavia.fourier.SplineEvaluator ySpline,
	                              float thicknessSlices)
	{
		// get the local spine tangent direction at p0
		Vector3d spineDirection = CordFinder3.gradientDirection(p0.z,
				xSpline,
				ySpline,
				thicknessSlices);

		// get the local radial direction from the spine to p1
		Vector3d radialDirection = new Vector3d(p1);
		radialDirection.sub(p0);

		// construct vector perpendicular to the spine direction vector and the radial direction vector
		Vector3d perpVector = new Vector3d();
		// Crossing the radial direction with the spine direction gives a vector tangential to the
		// contour. Crossing the spine direction with that vector then gives the part of the radial
		// direction that is perpendicular to the spine.
		perpVector.cross(radialDirection, spineDirection);
		// A zero-length cross product means the radius is zero or lies along the spine, so no
		// surface normal is defined and the spine direction is returned instead.
		if (perpVector.length() == 0.0D)
			// the radial direction is parallel to the spine direction
			return spineDirection;

		// construct vector perpendicular to the spine direction vector and the perpendicular vector
		Vector3d surfaceNormal = new Vector3d();
		surfaceNormal.cross(spineDirection, perpVector);
		// The sign is chosen so that the normal always points outward, away from the spine.
		if (surfaceNormal.dot(radialDirection) < 0.0D)
			surfaceNormal.scale(-1.0D);
		surfaceNormal.normalize();
		return surfaceNormal;
	} // surfaceNormal() method

	/**
	 * Returns the sigmoidal response for a slice, calculated from the average over the contour points of the
	 * image gradient component along the surface normal.
	 *
	 * @param sliceNumber        slice number.
	 * @param firstSliceNumber   first slice number being processed.
	 * @param lastSliceNumber    last slice number being processed.
	 * @param totalNumberOfSlice number of slices.
	 * @param thicknessSlices    thickness of slices (mm).
	 * @param zeroPositions      the radial distance of each contour point.
	 * @param spineCoords        positions of points on the spine.
	 * @param xSpline            x-position spline function.
	 * @param ySpline            y-position spline function.
	 * @param xInterpolator      the x-gradient interpolator
	 * @param yInterpolator      the y-gradient interpolator.
	 * @param zInterpolator      the z-gradient interpolator.
	 * @return the sigmoidal response.
	 */
	private static float sigmoidResponse(int sliceNumber,
	                                     int firstSliceNumber,
	                                     int lastSliceNumber,
	                                     int totalNumberOfSlice,
	                                     float thicknessSlices,
	                                     double[][] zeroPositions,
	                                     Point2d[] spineCoords,
	                                     com.velsavia.fourier.SplineEvaluator xSpline,
	                                     com.velsavia.fourier.SplineEvaluator ySpline,
	                                     VolumeInterpolator xInterpolator,
	                                     VolumeInterpolator yInterpolator,
	                                     VolumeInterpolator zInterpolator)
	{
		// get the position on the spine, in mm
		double z = ROI.pixPosToMm(sliceNumber + 0.5,
				totalNumberOfSlice,
				thicknessSlices);
		Point3d spinePoint = new Point3d(spineCoords[sliceNumber - firstSliceNumber].x,
				spineCoords[sliceNumber - firstSliceNumber].y,
				z);

		// sum the normal gradient component over the contour
		Vector3d radialVector = new Vector3d();
		Point3d positionPoint = new Point3d();
		double sum = 0.0D;
		for (int i = 0; i < N_POINTS; i++)
		{
			// calculate the position on the contour, given the position on the spine and the radial vector
			double r = zeroPositions[sliceNumber - firstSliceNumber][i];
			radialVector.set(r * cosTable[i],
					r * sinTable[i],
					0.0D);
			positionPoint.set(spinePoint);
			positionPoint.add(radialVector);

			// calculate the local surface normal
			Vector3d surfaceNormal = CordFinder3.surfaceNormal(spinePoint,
					positionPoint,
					xSpline,
					ySpline,
					thicknessSlices);

			// sample the 3D gradient at the position on the contour
			Vector3d imageIntensity = CordFinder3.sampleGradient(positionPoint,
					xInterpolator,
					yInterpolator,
					zInterpolator);
			sum += (float) imageIntensity.dot(surfaceNormal);

		}
		// The sigmoid maps the average normal gradient to the range 0 to 1. An average of 0 gives
		// 0.5, and an average of 2 gives about 0.88.
		double averageIntensity = sum / N_POINTS;

		// compute and re-weight sigmoid between 0.0f (large negative av. intensity) and 1.0f (large positive av. intensity)
		return (float) (1.0D / (1.0D + StrictMath.exp(-averageIntensity)));
	} // sigmoidResponse() method

	/**
	 * Sample a volume image, using the x, y and z interpolators, at a given position.
	 *
	 * @param position      the position to sample the volume at, in real-world co-ordinates (mm).
	 * @param xInterpolator the volume interpolator for the x-component.
	 * @param yInterpolator the volume interpolator for the y-component.
	 * @param zInterpolator the volume interpolator for the z-component.
	 * @return the image value vector.
	 */
	protected static Vector3d sampleGradient(Point3d position,
	                                         VolumeInterpolator xInterpolator,
	                                         VolumeInterpolator yInterpolator, VolumeInterpolator zInterpolator)
	{
		float[] fPosition = new float[3];
		fPosition[0] = (float) position.x;
		fPosition[1] = (float) position.y;
		fPosition[2] = (float) position.z;
		float[] fValue = new float[1];
		// The single-element output array is reused, so each value is read out before the next
		// interpolate call overwrites it.
		xInterpolator.interpolate(fPosition, fValue);
		float xGradient = fValue[0];
		yInterpolator.interpolate(fPosition, fValue);
		float yGradient = fValue[0];
		zInterpolator.interpolate(fPosition, fValue);
		float zGradient = fValue[0];

		return new Vector3d(xGradient, yGradient, zGradient);
	} // sampleGradient(Point3d, VolumeInterpolator, VolumeInterpolator, VolumeInterpolator) method

	/**
	 * Calculates the centroid of a polygon, given the x and y coordinates of its vertices.
	 *
	 * @param x the x-coordinates of the vertices.
	 * @param y the y-coordinates of the vertices.
	 * @return a Point2d at the centroid.
	 */
	static Point2d centroid(double[] x, double[] y)
	{
		int n = x.length;

		double cx = 0.0, cy = 0.0;
		double a = CordFinder3.signedArea(x, y);

		for (int i = 0; i < n; i++)
		{
			int i1 = (i + 1) % n;
			double factor = (x[i] * y[i1] - x[i1] * y[i]);
			cx += (x[i] + x[i1]) * factor;
			cy += (y[i] + y[i1]) * factor;
		}

		// This is the standard polygon centroid formula, sum((x_i + x_{i+1}) * cross_i) / (6 * A).
		// For example, the unit square (0,0), (1,0), (1,1), (0,1) has A = 1 and centroid (0.5,
		// 0.5). A zero-area polygon makes the division produce infinities or NaN.
		return new Point2d(cx / (6 * a), cy / (6 * a));
	}

	/**
	 * Calculate the signed area of a polygon, given arrays of the x and y coordinates of the vertices.
	 * The sign depends on the order in which the vertices are listed.
	 *
	 * @param x the x coordinates of the vertices.
	 * @param y the y coordinates of the vertices.
	 * @return the signed area enclosed in a polygon with the given vertices.
	 */
	public static double signedArea(double[] x,
	                                double[] y)
	{
		int nVertices = x.length;
		double area = 0.0D;

		for (int i = 0; i < nVertices; i++)
		{
			int i1 = (i + 1) % nVertices;
			// This is the shoelace sum. Vertices listed counter-clockwise give a positive area, as
			// the contours here do for positive radii, since they run through increasing angles. A
			// clockwise listing gives a negative area.
			area = area + (x[i] * y[i1]) - (y[i] * x[i1]);
		}
		return area / 2.0D;
	}

} // Class CordFinder3
