package com.velsavia.apps.jim;
import com.velsavia.display.DisplayableImage;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PulseSequencePreferences;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.BodyPart;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.PixelOp;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.IrregularROIInProgress;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.UIScaling;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A class to hold images for display.
 * <p>
 * This is a wrapper class for {@link ReadableImage}s that holds a copy of the pixel data,
 * the image metadata and the display state of the image, split into {@link ViewableSlice}s.
 * <p>
 * There are two histograms for the display image: a conventional (non-cumulative) histogram
 * and a cumulative histogram.
 */
public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer {
	/**
	 * The background colour for displayed images.
	 */
	protected static final Color backgroundColour = Color.BLACK;

	/**
	 * The highlight colour for displayed annotations.
	 */
	private static final Color highlightColour = Color.WHITE;

	/**
	 * The color used for the annotations entered using the mouse.
	 */
	private static final Color WHITE_COLOR = Color.WHITE;

	/**
	 * The color used for the crosshair.
	 */
	private static final Color CROSSHAIR_COLOR = Color.RED;

	/**
	 * The color used for the drag rectangle.
	 */
	private static final Color DRAG_RECT_COLOR = Color.RED;

	/**
	 * The default size of the x and y dimensions of the handle square.
	 */
	private static final int BASE_HANDLE_SIZE = 11;

	/**
	 * The actual size of the x and y dimensions of the handle square to draw,
	 * scaled for the screen resolution.
	 */
	private static final int HANDLE_SIZE = UIScaling.scaleOddInt(BASE_HANDLE_SIZE);

	/**
	 * The default width and height of the image.
	 */
	static final int defaultSize = 100;

	private static final double halfValue = 0.5;

	private static final double unitValue = 1.0;

	/**
	 * The pixel data of the single-pixel slice.
	 */
	private static final byte[] ZERO_BYTES = {(byte) 0};

	/**
	 * A single-pixel slice, created with the display colour mapping.
	 */
	final ViewableSlice slice;

	//////////////////////////////////////////////////////////////////

	/**
	 * The class of the underlying {@link ReadableImage} within this {@link ViewableImage} (read only).
	 */
	private final Class<? extends ReadableImage> imageClass;

	/**
	 * The pixel data type for all the slices.
	 */
	final PixelDataType pixelDataType;

	/**
	 * The Pixel array for this ViewableImage.
	 */
	private PixArray pixArray;

	/**
	 * The native colour mapping of the underlying image, or null if it has none.
	 */
	private final ColourMapping colourMapping;

	/**
	 * The histogram of the image pixel values, suitable for display.
	 */
	protected Histogram histogram = null;

	/**
	 * The cumulative histogram of the image pixel values, suitable for display.
	 */
	Histogram cumulativeHistogram = null;

	/**
	 * The ImageDisplayFrame that displays this ViewableImage (read only).
	 */
	protected final ImageDisplayFrame displayFrame;

	private final int nDim; // the number of dimensions of the image (read only)
	private final int[] dimensions; // the dimensions of the image (read only)
	private final int imageWidth; // the width of the image in pixels (read only)
	private final int imageHeight; // the height of the image in pixels (read only)
	private final int depth; // the depth of the image (number of slices, read only)
	private final int viewWidth; // the number of frames of the image (read only)

	/**
	 * The width of a pixel, in mm, along the x dimension.
	 */
	private final float pixelWidth;

	/**
	 * The height of a pixel, in mm, along the y dimension.
	 */
	private final float pixelHeight;
	/**
	 * The width of a pixel, in mm, along the z dimension.
	 */
	private final float zSpacing;

	/**
	 * The time between the start of successive frames, or null if not known.
	 */
	private final Float zoom;

	/**
	 * The thickness of a slice.
	 */
	private final Float sliceThickness;
	private final float paneWidth; // the width of the image in mm (read only)
	private final float paneHeight; // the height of the image, in mm (read only)
	private final String sourceName; // the title of the image (read only)
	private final String patientName; // the name of the patient (read only)
	private final String patientId; // the patient ID (read only)
	private final Date patientDob; // the patient date of birth (read only)
	private final PatientSex patientSex; // the patient sex (read only)
	private final String studyId; // the study ID (read only)
	private final Date date; // the scan date
	private final MostLikePlane mostLikePlane; // the most-like plane for this image, if any.
	private final PatientPosition patientPosition; // the patient body position in the scanner
	private final Modality modality; // the scan modality
	private final BodyPart bodyPart; // the body part
	private final Laterality laterality; // the laterality
	private final String pulseSequence; // the pulse sequence, if known
	private final PulseSequencePreferences scanningSequence; // the scanning sequence, if known
	private final SequenceVariant sequenceVariant; // the sequence variant, if known
	private final Integer seriesNumber; // the series number, if known
	private final String seriesDescription; // the series description, if known
	private final Float scanTr; // the scan TR
	private final Float scanTe; // the global TE
	private final Float[] scanTes; // the per-frame or per-slice TEs, used when there is no global TE
	private final Float scanTi; // the scan TI
	private final Float flipAngle; // the scan flip angle

	/**
	 * The diffusion weightings for each frame or slice of the ViewableImage.
	 */
	private final Float[] dwbValues;

	/**
	 * The diffusion gradient vectors for each frame or slice of the ViewableImage.
	 */
	private final Vector3f[] dwGradients;

	/**
	 * The diffusion b-matrices for each frame or slice of the ViewableImage.
	 */
	private final float[][] pixelValues;
	private final RescaleUnits rescaleUnits; // the rescale units, null if unknown
	private final float intensityRescale[]; // the intensity rescale information, null if unknown
	private final Uid frameOfReferenceUid; // the frame of reference UID, null if unknown
	protected Integer selectedSlice = null; // the index of the currently selected slice, or null if not selected

	private int currentSliceIndex = 0; // the index of the currently displayed slice

	/**
	 * The ViewableSlices for this ViewableImage.
	 * Read only.
	 */
	final ViewableSlice[] slices;

	double leftEdge;
	double topEdge;
	boolean visible = true; // cleared when a pixel size or slice thickness had to be assumed
	private static boolean sliceChanged = false; // result of the last suppressible error shown while loading

	/**
	 * The currently-selected layout for this image in the viewer.
	 */
	ImageLayout layout;

	/**
	 * The image position (patient coordinates) of this image.
	 */
	private final Point3f origin;

	/**
	 * The image orientation (patient coordinates) of this image.
	 */
	private final Vector3f orientations[];

	/**
	 * The image position of each slice of this image.
	 */
	private final Point3f imagePositions[];

	/**
	 * The image orientation of each slice of this image.
	 */
	private final Vector3f imageOrientations[][];

	/**
	 * The image name, suggested for saving it.
	 * Read only.
	 */
	private final String suggestedFileName;

	String description = ""; // a string describing this image
	private String[] sliceDescriptions; // a string describing each slice of this image
	private String[] sliceDetails; // additional information about each slice of this image
	String htmlDescription = ""; // a string describing this image in HTML
	private String sliceHtmlDescriptions[]; // HTML descriptions for each slice
	private String sliceHtmlDetails[]; // HTML details for each slice
	List<ROI> pendingROIs = null; // ROIs for this image, or null
	private Point2D previousPoint = null;
	private Point2D firstPoint = null;
	private Point2D precedingPoint = null;
	private Point3d cursorPoint = null;
	private Point2D followingPoint = null;
	private Point2D followingPoint2 = null;
	private Point2D followingPoint3 = null;

	private boolean dirty;
	private IrregularROIInProgress irregularROI = null; // an irregular ROI being drawn
	private SplineROI splineROI = null; // a spline ROI being drawn
	private IrregularROI irregularROIBeingEdited = null; // an irregular ROI being edited

	/**
	 * Points to erase in an ROI.
	 */
	private ROIErasePoints erasePoints = null;

	/**
	 * The erase region width.
	 */
	int eraseWidth;

	/**
	 * A rectangle that has been dragged in the displayed image.
	 */
	private DragRectangle dragRectangle = null;

	/**
	 * Modification counter for this image.
	 */
	final AtomicInteger counter = new AtomicInteger();

	/**
	 * Flag to indicate that some data on the image have been modified.
	 */
	private boolean dataModified = false;

	/**
	 * Flag to indicate that some information on the image has been modified.
	 */
	private boolean modified = false;

	/**
	 * The profile point, or null.
	 */
	private Point2D.Double profilePoint = null;

	/**
	 * The profile point value.
	 */
	Double profileValue = null;

	/**
	 * A marker point, or null.
	 */
	private Point2D.Double markerPoint = null;

	private ReferenceView referenceViews[][] = null; // an array of reference views to other images, or null
	private final Object referenceLock = new Object(); // the lock for access to the referenceViews array
	private boolean referenceMarkersHidden = false; // flag to say whether the markers have been hidden

	/**
	 * Constructor, given a ReadableImage object,
	 * an {@link ImageLoaderWorker}, and a {@link ColourMapping} object.
	 * <p>
	 * This constructor copies what it needs from the supplied image.
	 *
	 * @param image       the image to be stored.
	 * @param worker      the ImageLoaderWorker to update, or null
	 * @param mapping     the display colour mapping to use
	 * @param resetWindow passed on when setting the window of the single-pixel slice.
	 * @param showZero    passed on when creating each slice.
	 * @param complexMode the complex mode used for the histogram.
	 * @param displayFrame     the ImageDisplayFrame to show the image in, or null.
	 * @throws InvalidImageException if the image is invalid, or there is not enough memory to load it.
	 * @throws CancelledException    if the asynchronous loading was cancelled.
	 */
	ViewableImage(final ReadableImage image,
				  final ImageLoaderWorker worker,
				  final ColourMapping mapping,
				  final boolean resetWindow,
				  final boolean showZero,
				  final ComplexMode complexMode,
				  final ImageDisplayFrame displayFrame)
			throws InvalidImageException, CancelledException {
		this.displayFrame = displayFrame;

		// Kept so that the class of the source image can still be reported after its pixels and
		// metadata have been copied into this object.
		imageClass = image.getClass(); // save this so we can retain class type of the original underlying image
		this.suggestedFileName = image.getSuggestedFileName();
		ColourMapping cm;
		// An image whose native colour mapping cannot be read is treated as having none, so
		// colourMapping may be null.
		try {
			cm = image.getNativeColourMapping();
		}
		catch (InvalidColourMappingException e) {
			cm = null;
		}
		colourMapping = cm;
		nDim = image.getNDim();
		dimensions = image.getDims();
		imageWidth = image.getNCols();
		imageHeight = image.getNRows();
		depth = image.getNSlices();
		viewWidth = image.getNFrames();
		// Pixel x-size rules: not set becomes 1.0 mm, a negative size becomes its magnitude (-0.5
		// becomes 0.5), and zero becomes 1.0 mm. Each of these clears visible. The warning is
		// shown only while no earlier warning has set sliceChanged.
		float dimSize;
		try {
			dimSize = image.getPixelXSize();
		}
		catch (ParameterNotSetException e) {
			if (!sliceChanged && this.displayFrame != null)
				sliceChanged = this.displayFrame.showSuppressibleError("pixel x-size is not set; resetting to 1.0 mm");
			dimSize = 1.0f;
			visible = false;
		}
		if (dimSize < 0.0) { // pixel sizes should always be positive
			if (!sliceChanged && this.displayFrame != null)
				sliceChanged = this.displayFrame.showSuppressibleError("invalid negative pixel x-size: " + dimSize +
						"; assuming " + (-dimSize));
			dimSize *= -1.0f;
			visible = false;
		}
		// Tested after the sign check because -0.0f is not below 0.0 but does equal 0.0f, so a
		// negative zero is caught here.
		if (dimSize == 0.0f) {
			if (!sliceChanged && this.displayFrame != null)
				sliceChanged = this.displayFrame.showSuppressibleError("invalid zero pixel x-size; assuming 1.0 mm");
			dimSize = 1.0f;
			visible = false;
		}
		pixelWidth = dimSize;
		// The y-size follows the same rules as the x-size: not set or zero becomes 1.0 mm, and a
		// negative size becomes its magnitude.
		try {
			dimSize = image.getPixelYSize();
		}
		catch (ParameterNotSetException e) {
			dimSize = 1.0f;
			if (!sliceChanged && this.displayFrame != null)
				sliceChanged = this.displayFrame.showSuppressibleError("pixel y-size is not set; resetting to 1.0 mm");
			visible = false;
		}
		if (dimSize < 0.0) { // pixel sizes should always be positive
			if (!sliceChanged && this.displayFrame != null)
				sliceChanged = this.displayFrame.showSuppressibleError("invalid negative pixel y-size: " + dimSize +
						"; assuming " + (-dimSize));
			dimSize *= -1.0f;
			visible = false;
		}
		if (dimSize == 0.0f) {
			if (!sliceChanged && this.displayFrame != null)
				sliceChanged = this.displayFrame.showSuppressibleError("invalid zero pixel y-size; assuming 1.0 mm");
			dimSize = 1.0f;
			visible = false;
		}
		pixelHeight = dimSize;
		// The z spacing comes from the pixel z-size first. If that is unset or not positive, the
		// slice thickness is used. If that is also null or not positive, 1.0 mm is used and
		// visible is cleared.
		Float zDimSize = null;
		try {
			zDimSize = image.getPixelZSize();
		}
		catch (ParameterNotSetException ignored) {
		}
		if (zDimSize == null || zDimSize <= 0.0f)
			zDimSize = image.getSliceThickness();
		if (zDimSize == null || zDimSize <= 0.0) {
			if (!sliceChanged && this.displayFrame != null) {
				String message;
				if (zDimSize == null)
					message = "unknown slice thickness; resetting to 1.0 mm";
				else
					message = "invalid slice thickness: " + zDimSize + "; resetting to 1.0 mm";
				sliceChanged = this.displayFrame.showSuppressibleError(message);
			}
			zDimSize = 1.0f;
			visible = false;
		}
		zSpacing = zDimSize;

		// Physical extent of the image in mm, for example 256 columns of 0.9375 mm give 240 mm.
		paneWidth = pixelWidth * imageWidth;
		paneHeight = pixelHeight * imageHeight;
		// zoom holds the time between frames, or null when the image does not set it.
		// getTimeBetweenFrames then throws instead of returning a value.
		Float zoom = null;
		try {
			zoom = image.getTimeBetweenFrames();
		}
		catch (ParameterNotSetException ignored) {
		}
		this.zoom = zoom;
		// Stored as reported by the image, so unlike zSpacing it may be null or not positive.
		this.sliceThickness = image.getSliceThickness();
		// One ViewableSlice is made for every 2-D slice across all frames, not just the slices of
		// one frame.
		final int nTotalSlices = this.getTotalNSlices();
		this.slices = new ViewableSlice[nTotalSlices]; // copy across slices, using the getSlice method to abstract the image type
		this.htmlDescription = image.getHTMLDescription();
		this.description = image.getDescription();
		try {
			MasterMainDisplayFrame masterIV = null;
			// masterIV is passed to each slice only when the display frame is a MainDisplayFrame
			// but not the master frame itself; in every other case it stays null.
			if (displayFrame instanceof MainDisplayFrame && !(displayFrame instanceof MasterMainDisplayFrame))
				masterIV = Jim.masterFrame;
			pixelDataType = image.getPixelDataType();
			this.pixArray = PixArray.getInstance(pixelDataType, image.getNDim(), image.getDims());
			// The buffer returned by getSlice is passed back in on the next pass so it can be
			// reused for each slice.
			Object slice = null;
			// Slices take their complex mode from the display frame when there is one. The
			// complexMode argument is used only for the histogram below.
			ComplexMode mode = ComplexMode.MAGNITUDE; // the default
			if (this.displayFrame != null) // ... but we'd rather get it from the viewer, if we have it.
				mode = this.displayFrame.complexMode;
			for (int sliceCount = 0; sliceCount < nTotalSlices; sliceCount++) {
				if (worker != null)
					worker.setSlice(sliceCount);
				slice = image.getSlice(slice, sliceCount); // get the slice pixel values
				// put them into this image's pix array
				this.pixArray.getPutSlice(slice, sliceCount, PixelOp.PUT);
				// Each slice is built from the whole pixel array together with its own slice
				// index.
				this.slices[sliceCount] = ViewableSlice.create(this.pixArray.__getPix(), pixelDataType, mapping, imageWidth, imageHeight, sliceCount, showZero, mode, masterIV);
			}
			// copy over the diffusion gradient & b values
			if (this.viewWidth > 1) { // dynamic images have gradient/b values per frame
				// With more than one frame, the diffusion values are read per frame and the arrays
				// have one entry per frame. Otherwise they are read per slice over all slices. The
				// getters index these same arrays, so the index meaning depends on this choice.
				this.dwbValues = new Float[this.viewWidth];
				this.dwGradients = new Vector3f[this.viewWidth];
				this.pixelValues = new float[this.viewWidth][];
				for (int frameCount = 0; frameCount < this.viewWidth; frameCount++) {
					this.dwbValues[frameCount] = image.getFrameDWbValue(frameCount);
					this.dwGradients[frameCount] = image.getFrameDWGradientVector(frameCount);
					this.pixelValues[frameCount] = image.getFrameDWBMatrix(frameCount);
				}
			}
			else { // otherwise gradient/b values per slice
				this.dwbValues = new Float[nTotalSlices];
				this.dwGradients = new Vector3f[nTotalSlices];
				this.pixelValues = new float[nTotalSlices][];
				for (int sliceCount = 0; sliceCount < nTotalSlices; sliceCount++) {
					this.dwbValues[sliceCount] = image.getSliceDWbValue(sliceCount);
					this.dwGradients[sliceCount] = image.getSliceDWGradientVector(sliceCount);
					this.pixelValues[sliceCount] = image.getSliceDWBMatrix(sliceCount);
				}
			}

			// copy over the slice image geometry data
			this.imagePositions = new Point3f[this.depth];
			this.imageOrientations = new Vector3f[this.depth][];
			this.sliceDescriptions = new String[this.depth];
			this.sliceHtmlDescriptions = new String[this.depth];
			// Per-slice geometry and descriptions are kept only for the slices of one frame (depth
			// entries). Geometry getters fold larger indices back into this range.
			for (int sliceCount = 0; sliceCount < this.depth; sliceCount++) {
				this.imagePositions[sliceCount] = image.getImagePositionPatient(sliceCount);
				this.imageOrientations[sliceCount] = image.getImageOrientationPatient(sliceCount);
				// The conversion is applied only when both position and orientation are known;
				// otherwise the stored values stay null.
				if (this.imagePositions[sliceCount] != null && this.imageOrientations[sliceCount] != null)
					ImageUtils.setOrientationPositionRadiological(
							this.imageOrientations[sliceCount],
							this.imagePositions[sliceCount],
							this.imageWidth,
							this.imageHeight,
							this.pixelWidth,
							this.pixelHeight);
				this.sliceDescriptions[sliceCount] = image.getDescription(sliceCount);
				this.sliceHtmlDescriptions[sliceCount] = image.getHTMLDescription(sliceCount);
			}
			// copy over the image geometry data
			this.origin = image.getImagePositionPatient();
			this.orientations = image.getImageOrientationPatient();
			if (this.origin != null && this.orientations != null)
				ImageUtils.setOrientationPositionRadiological(
						this.orientations,
						this.origin,
						this.imageWidth,
						this.imageHeight,
						this.pixelWidth,
						this.pixelHeight);
		}
		catch (OutOfMemoryError e) {
			// Only allocations inside the try block are reported this way. Running out of memory
			// later in the constructor is not converted.
			throw new InvalidImageException("not enough memory to load this image");
		}
		// Must run after every ViewableSlice exists, because the forced recompute reads each
		// slice's histogram to find the range.
		this.computeHistogram(true, complexMode); // update the histogram
		// A 1×1 byte slice holding 0, windowed from 0 to 1, built with the same display colour
		// mapping as the image slices.
		this.slice = ViewableSlice.create(ViewableImage.ZERO_BYTES, PixelDataType.BYTE, mapping, 1, 1, 0, null);
		this.slice.setWindow(0.0, 1.0, resetWindow);
		// These display calls run before the metadata fields below are assigned, so anything they
		// read from those fields still holds null.
		this.updateDisplay(true);
		this.resetProfilePoint();
		if (this.displayFrame != null) {
			this.initDisplayFrame();
			if (this.displayFrame.directionsPanel != null) {
				this.displayFrame.directionsPanel.setMostLikePlane(image.getMostLikePlane());
			}
			this.refreshDisplayFrame();

			// redisplay the MPR view if required
			if (this.displayFrame instanceof MainDisplayFrame)
				((MainDisplayFrame) displayFrame).updateMPR();
		}

		// select the initial slice
		switch (MainDisplayFrame.getInitialSlice()) {
			// The initial slice is counted over all slices of all frames.
			case FIRST:
				this.selectedSlice = 0; // first slice
				break;
			case MIDDLE:
				// Integer division picks the upper middle of an even count: 5 slices give index 2,
				// and 4 slices also give index 2.
				this.selectedSlice = this.getTotalNSlices() / 2; // middle slice
				break;
			case LAST:
				this.selectedSlice = this.getTotalNSlices() - 1; // last slice
				break;
			default:
				this.selectedSlice = null; // no slice selected
				break;
		}

		// capture metadata from the image
		this.sourceName = image.getTitle();
		this.patientName = image.getPatientName();
		this.patientId = image.getPatientID();
		this.patientDob = image.getPatientDoB();
		this.patientSex = image.getPatientSex();
		this.patientPosition = image.getPatientPosition();
		this.bodyPart = image.getBodyPart();
		this.laterality = image.getLaterality();
		this.modality = image.getModality();
		this.studyId = image.getStudyID();
		this.date = image.getScanDate();
		this.seriesNumber = image.getSeriesNumber();
		this.seriesDescription = image.getSeriesDescription();
		this.mostLikePlane = image.getMostLikePlane();
		this.pulseSequence = image.getPulseSequence();
		this.scanningSequence = image.getScanningSequence();
		this.sequenceVariant = image.getSequenceVariant();
		this.scanTr = image.getScanTR();
		this.scanTe = image.getScanTE();
		// Per-TE values are kept only when there is no global TE. Per-frame values take precedence
		// over per-slice values, and a single 2-D slice keeps none.
		if (this.scanTe == null) { // try per-frame TEs
			if (this.viewWidth > 1) { // have a dynamic image; scanTEs will be per-frame
				this.scanTes = new Float[this.viewWidth];
				for (int frameCount = 0; frameCount < this.viewWidth; frameCount++)
					this.scanTes[frameCount] = image.getScanTE(frameCount);
			}
			else if (this.depth > 1) { // have a 3D volume; scanTEs will be per-slice
				this.scanTes = new Float[this.depth];
				for (int slice = 0; slice < this.depth; slice++)
					this.scanTes[slice] = image.getScanTE(slice);
			}
			else
				this.scanTes = null;
		}
		else
			this.scanTes = null;
		this.scanTi = image.getScanTI();
		this.flipAngle = image.getFlipAngle();
		this.frameOfReferenceUid = image.getFrameOfReferenceUID();
		this.rescaleUnits = image.getRescaleUnits();
		this.intensityRescale = image.getIntensityRescale();
	}

	/**
	 * Gets the minimum pixel value.
	 *
	 * @return the minimum of the histogram.
	 */
	@Override
	public Double getMin() {
		// Relies on the histogram built in the constructor, so it is never called before
		// construction finishes.
		return histogram.getHistoMin();
	}

	/**
	 * Gets the maximum pixel value.
	 *
	 * @return the maximum of the histogram.
	 */
	@Override
	public Double getMax() {
		// The data type is passed in because the histogram maximum depends on it.
		return histogram.getHistoMax(pixelDataType);
	}

	/**
	 * Gets the pixel data. The argument is ignored.
	 *
	 * @param isScaled ignored.
	 *
	 * @return the pixel data.
	 */
	@Override
	public Object getPix(final boolean isScaled) {
		return this.getPix();
	}

	/**
	 * Gets all the pixel data.
	 *
	 * @return the pixel data.
	 *
	 */
	@Override
	public Object getPix() {
		return this.pixArray.__getPix();
	}

	@Override
	public Object getPix(final int[] indices, final int[] shape) {
		return this.pixArray.getPutPix(null, indices, shape, PixelOp.GET);
	}

	@Override
	public Object getPix(final Object data, final int[] indices, final int[] shape) {
		return this.pixArray.getPutPix(data, indices, shape, PixelOp.GET);
	}

	@Override
	public Object getPix(final int[] indices) {
		return this.pixArray.getPutPix(null, indices, PixelOp.GET);
	}

	@Override
	public PixelDataType getPixelDataType() {
		return this.pixelDataType;
	}

	@Override
	public int getNDim() {
		return nDim;
	}

	@Override
	public int[] getDims() {
		// Returns a copy so callers cannot change the stored dimensions.
		return Arrays.copyOf(this.dimensions, this.dimensions.length);
	}

	@Override
	public int getNCols() {
		return this.imageWidth;
	}

	@Override
	public int getNRows() {
		return this.imageHeight;
	}

	/**
	 * Get the depth of the image, i.e. the number of slices.
	 * If a 3D volume contains multiple frames, this method returns the number of slices per frame.
	 * To get the total number of slices, use {@link #getTotalNSlices() getTotalNSlices}.
	 *
	 * @return the number of slices
	 */
	@Override
	public int getNSlices() {
		return this.depth;
	}

	@Override
	public int getNFrames() {
		return this.viewWidth;
	}

	/**
	 * Get the overall number of slices in the ViewableImage, taking into account both its getNSlices() and getNFrames().
	 *
	 * @return the overall number of slices.
	 */
	@Override
	public int getTotalNSlices() {
		// Multiplies every dimension except the last two (rows and columns). For example, dims {3,
		// 20, 256, 256} give 60 slices, and a 2-D image gives 1.
		int total = 1;
		final int nDims = this.getNDim();
		final int dims[] = this.getDims();
		// add in the contributions for any higher dimensions
		for (int dim = 0; dim < nDims - 2; dim++)
			total *= dims[dim];
		return total;
	}

	@Override
	public float getPixelXSize() {
		return this.pixelWidth;
	}

	@Override
	public float getPixelYSize() {
		return this.pixelHeight;
	}

	@Override
	public float getPixelZSize() {
		return this.zSpacing;
	}

	/**
	 * @return the time between successive frames.
	 * @throws ParameterNotSetException if the time between frames is not known.
	 */
	@Override
	public float getTimeBetweenFrames()
			throws ParameterNotSetException {
		// zoom holds the time between frames (see the constructor), and a null value means it was
		// not known.
		if (this.zoom != null)
			return this.zoom;
		throw new ParameterNotSetException("time between frames is not known");
	}

	/**
	 * Get the slice thickness, if known.
	 *
	 * @return Slice thickness if known, else null.
	 */
	@Override
	public Float getSliceThickness() {
		return this.sliceThickness;
	}

	@Override
	public String getTitle() {
		return this.sourceName;
	}

	@Override
	public String getPatientName() {
		return this.patientName;
	}

	@Override
	public String getPatientID() {
		return this.patientId;
	}

	@Override
	public Date getPatientDoB() {
		return this.patientDob;
	}

	@Override
	public PatientSex getPatientSex() {
		return this.patientSex;
	}

	@Override
	public String getStudyID() {
		return this.studyId;
	}

	@Override
	public Date getScanDate() {
		return this.date;
	}

	@Override
	public MostLikePlane getMostLikePlane() {
		return this.mostLikePlane;
	}

	@Override
	public Point3f getImagePositionPatient() {
		// Returns a new point so callers cannot change the stored origin.
		if (this.origin != null)
			return new Point3f(this.origin);
		return null;
	}

	@Override
	public Point3f getImagePositionPatient(int slice) {
		// For multi-frame images the index runs over all frames and is reduced to the slice within
		// a frame. For example, with depth 20, index 45 maps to slice 5.
		if (this.getTotalNSlices() > this.depth)
			slice %= this.depth;
		if (this.imagePositions[slice] != null)
			return new Point3f(this.imagePositions[slice]);
		return null;
	}

	@Override
	public Vector3f[] getImageOrientationPatient() {
		if (this.orientations != null) {
			Vector3f[] copyOfOrientations = new Vector3f[this.orientations.length];
			for (int index = 0; index < this.orientations.length; index++) {
				if (this.orientations[index] != null)
					copyOfOrientations[index] = new Vector3f(this.orientations[index]);
			}
			return copyOfOrientations;
		}
		return null;
	}

	@Override
	public Vector3f[] getImageOrientationPatient(int slice) {
		if (this.getTotalNSlices() > this.depth)
			slice %= this.depth;
		if (this.imageOrientations[slice] != null) {
			// Each vector is copied, and null entries stay null in the copy.
			Vector3f[] copyOfOrientations = new Vector3f[this.imageOrientations[slice].length];
			for (int index = 0; index < this.imageOrientations[slice].length; index++) {
				if (this.imageOrientations[slice][index] != null)
					copyOfOrientations[index] = new Vector3f(this.imageOrientations[slice][index]);
			}
			return copyOfOrientations;
		}
		return null;
	}

	@Override
	public PatientPosition getPatientPosition() {
		return this.patientPosition;
	}

	@Override
	public Modality getModality() {
		return this.modality;
	}

	@Override
	public BodyPart getBodyPart() {
		return this.bodyPart;
	}

	@Override
	public Laterality getLaterality() {
		return this.laterality;
	}

	@Override
	public String getPulseSequence() {
		return this.pulseSequence;
	}

	@Override
	public PulseSequencePreferences getScanningSequence() {
		return this.scanningSequence;
	}

	@Override
	public SequenceVariant getSequenceVariant() {
		return this.sequenceVariant;
	}

	@Override
	public Integer getSeriesNumber() {
		return this.seriesNumber;
	}

	@Override
	public String getSeriesDescription() {
		return this.seriesDescription;
	}

	@Override
	public Float getScanTR() {
		return this.scanTr;
	}

	@Override
	public Float getScanTE() {
		return this.scanTe;
	}

	@Override
	public Float getScanTE(final int frameOrSlice) {
		// Null when a global TE exists or the image is a single 2-D slice. The index is per frame
		// or per slice, as chosen in the constructor.
		if (scanTes != null) {
			if (scanTes[frameOrSlice] != null)
				return scanTes[frameOrSlice];
		}
		return null;
	}

	@Override
	public Float getScanTI() {
		return this.scanTi;
	}

	@Override
	public Float getFlipAngle() {
		return this.flipAngle;
	}

	@Override
	public Float getSliceDWbValue(final int slice) {
		// Slice and frame getters read the same array. It holds per-frame values when the image
		// has more than one frame, and per-slice values otherwise.
		if (this.dwbValues != null) {
			if (this.dwbValues[slice] != null)
				return this.dwbValues[slice];
		}
		return null;
	}

	@Override
	public Float getFrameDWbValue(final int frame) {
		if (this.dwbValues != null) {
			if (this.dwbValues[frame] != null)
				return this.dwbValues[frame];
		}
		return null;
	}

	@Override
	public Vector3f getSliceDWGradientVector(final int slice) {
		if (this.dwGradients != null) {
			if (this.dwGradients[slice] != null)
				return new Vector3f(this.dwGradients[slice]);
		}
		return null;
	}

	@Override
	public Vector3f getFrameDWGradientVector(final int frame) {
		if (this.dwGradients != null) {
			if (this.dwGradients[frame] != null)
				return new Vector3f(this.dwGradients[frame]);
		}
		return null;
	}

	@Override
	public float[] getSliceDWBMatrix(final int slice) {
		// pixelValues holds the b-matrix for each frame or slice. A copy is returned so callers
		// cannot change it.
		if (this.pixelValues != null && this.pixelValues[slice] != null)
			return Arrays.copyOf(this.pixelValues[slice], this.pixelValues[slice].length);
		return null;
	}

	@Override
	public float[] getFrameDWBMatrix(final int frame) {
		if (this.pixelValues != null && this.pixelValues[frame] != null)
			return Arrays.copyOf(this.pixelValues[frame], this.pixelValues[frame].length);
		return null;
	}

	@Override
	public RescaleUnits getRescaleUnits() {
		return this.rescaleUnits;
	}

	@Override
	public float[] getIntensityRescale() {
		if (this.intensityRescale != null)
			return Arrays.copyOf(this.intensityRescale, this.intensityRescale.length);
		return null;
	}

	@Override
	public Uid getFrameOfReferenceUID() {
		return this.frameOfReferenceUid;
	}

	@Override
	public Object getSlice(final int index) {
		return this.pixArray.getPutSlice(null, index, PixelOp.GET);
	}

	@Override
	public Object getSlice(final Object slice, final int index) {
		return this.pixArray.getPutSlice(slice, index, PixelOp.GET);
	}

	/**
	 * Sets the array of pixel data for a given slice of the image.
	 *
	 * @param imageData the new image data.
	 * @param sliceNo   the slice no. (counting from 0) to set.
	 * @throws InvalidImageException If imageData is of the wrong type, or has the wrong number of pixels.
	 */
	@Override
	public void setImageData(final Object imageData, final int sliceNo)
			throws InvalidImageException {
		// Needs a display frame, because the colour mapping and complex mode for the rebuilt slice
		// are taken from it.
		this.pixArray.getPutSlice(imageData, sliceNo, PixelOp.PUT);
		final ColourMapping cm = this.displayFrame.colourMappingChooser.getSelectedColourMapping();
		final ComplexMode mode = this.displayFrame.complexMode;

		MasterMainDisplayFrame masterIV = null;
		if (this.displayFrame instanceof MainDisplayFrame && !(this.displayFrame instanceof MasterMainDisplayFrame))
			masterIV = Jim.masterFrame;

		// The window is read before the slice is replaced, so the user's window setting survives
		// the new data.
		final double wMin = this.slices[sliceNo].windowMin;
		final double wMax = this.slices[sliceNo].windowMax;

		// The rebuilt slice is created with showZero false, whatever value was used when the image
		// was loaded.
		this.slices[sliceNo] = ViewableSlice.create(this.pixArray.__getPix(), pixelDataType, cm, this.imageWidth, this.imageHeight, sliceNo, false, mode, masterIV);
		this.slices[sliceNo].windowMin = wMin;
		this.slices[sliceNo].windowMax = wMax;
		this.refreshSlice(sliceNo, true, true);
	}

	//////////////////////////////////////////////////////////////////

	/**
	 * Get the lower bound for the histogram that is accurate for a given complex mode.
	 *
	 * @param mode the complex mode (ignored if image is not complex).
	 * @return the lower bound.
	 */
	double getLowerBound(final ComplexMode mode) {
		// In phase mode the range is fixed at -π to π. Unsigned byte data always spans 0 to 255.
		// Otherwise the range comes from the histogram.
		if (pixelDataType.isComplex()) {
			if (mode == ComplexMode.PHASE)
				return -Math.PI;
		}
		if (pixelDataType == PixelDataType.UBYTE)
			return 0;
		return histogram.getHistoMin();
	}

	/**
	 * Get the upper bound for the histogram that is accurate for a given complex mode.
	 *
	 * @param mode the complex mode (ignored if image is not complex).
	 * @return the upper bound.
	 */
	double getUpperBound(final ComplexMode mode) {
		// These bounds mirror getLowerBound: π for phase mode, 255 for unsigned bytes, and
		// otherwise the histogram maximum.
		if (pixelDataType.isComplex()) {
			if (mode == ComplexMode.PHASE)
				return Math.PI;
		}
		if (pixelDataType == PixelDataType.UBYTE)
			return 255;
		return histogram.getHistoMax(pixelDataType);
	}

	/**
	 * Gets the intensity value of a given fractional level on the histogram.
	 *
	 * @param level the fractional level, which should be in the range 0.0-1.0
	 * @return the pixel value (double)
	 */
	double getLevelValue(final double level) {
		// When the ROI histogram is in use, the selected slice converts the level, so
		// selectedSlice must be set.
		if (usesROIedHistogram())
			return this.slices[selectedSlice].toDisplayValue(level);
		else
			return ViewableImage.getLevelValue(level, cumulativeHistogram, pixelDataType);
	}

	/**
	 * Gets the intensity value of a given fractional level on a cumulative histogram.
	 * <p>
	 * Note that this does not return the actual cumulative level, merely the corresponding intensity at the given fraction level.
	 * @param level     the fractional level, which should be in the range 0.0-1.0
	 * @param cumulativeHistogram the cumulative histogram
	 * @param dataType  the Pixel data type of the histogram data
	 *
	 * @return the pixel value (double)
	 */
	static double getLevelValue(final double level, final Histogram cumulativeHistogram, final PixelDataType dataType) {
		// Levels at or below 0 give the histogram minimum, and levels at or above 1 give the
		// maximum.
		if (level <= 0.0)
			return cumulativeHistogram.getHistoMin();
		else if (level >= 1.0)
			return cumulativeHistogram.getHistoMax(dataType);
		// Scans for the first bin whose cumulative count reaches the level and returns that bin's
		// lower edge. Counts are compared with a fraction, so they must run from 0 to 1. For
		// example, with minimum 0, bin width 10 and counts 0.1, 0.3, 0.6, level 0.5 gives 20. If
		// no bin reaches the level, the result is the minimum plus nBins bin widths.
		int binIndex = 0;
		final int nBins = cumulativeHistogram.getNBins();
		while (binIndex < nBins && cumulativeHistogram.getCount(binIndex) < level)
			binIndex++;
		return cumulativeHistogram.getHistoMin() + binIndex * cumulativeHistogram.getBinWidth();
	}

	/**
	 * Updates the histogram information for a complex mode, keeping the current range if there is one.
	 *
	 * @param mode the new complex mode (ignored if image is not complex).
	 * @throws InvalidImageException if the histogram cannot be updated.
	 */
	void refreshHistogram(final ComplexMode mode)
			throws InvalidImageException {
		this.computeHistogram(false, mode);
	}

	/**
	 * Updates the histogram information.
	 *
	 * @param forceRecompute true to recompute the range from the slice histograms even if a histogram already exists,
	 *                       and to update the display frame's histogram range.
	 *                       <br>
	 *                       false to reuse the range of the existing histogram, if there is one.
	 * @param mode           the complex mode
	 * @throws InvalidImageException if the histogram cannot be updated.
	 */
	void computeHistogram(final boolean forceRecompute, final ComplexMode mode)
			throws InvalidImageException {
		// Start values for the search. If no slice has a histogram, min stays Double.MAX_VALUE and
		// max stays -Double.MAX_VALUE, and these are passed on unchanged.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		// Without a forced recompute, an existing histogram keeps its range and only its contents
		// are rebuilt, for example for a new complex mode.
		if (histogram != null && !forceRecompute) {
			min = histogram.getHistoMin();
			max = histogram.getHistoMax(pixelDataType);
		}
		else {
			int nSlices = this.getTotalNSlices();
			for (int sliceCount = 0; sliceCount < nSlices; sliceCount++) {
				// Slices whose histogram is null are skipped and do not affect the range.
				final Histogram slicePDFHistogram = this.slices[sliceCount].getHistogram();
				if (slicePDFHistogram != null) {
					if (slicePDFHistogram.getHistoMin() < min)
						min = slicePDFHistogram.getHistoMin();
					if (slicePDFHistogram.getHistoMax(pixelDataType) > max)
						max = slicePDFHistogram.getHistoMax(pixelDataType);

				}
			}
		}

		this.updateHistogram(min, max, mode); // update the ViewableImage's histograms

		// The panel range changes only on a forced recompute, so refreshHistogram leaves the
		// displayed range alone.
		if (forceRecompute && this.displayFrame != null) {
			this.displayFrame.histogramPanel.setHistogramRange(min, max, pixelDataType);
		}
	}

}
