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
import com.velsavia.display.NoSliceSelectedException;
import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import com.velsavia.multisliceimage.roi.DuplicateROIException;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.MonitorWorker;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import javax.swing.JOptionPane;
import com.velsavia.multisliceimage.roi.CentreHandle;
import com.velsavia.multisliceimage.roi.EastHandle;
import com.velsavia.multisliceimage.roi.EditableOutlineROI;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.EndHandle;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.NorthEastHandle;
import com.velsavia.multisliceimage.roi.NorthHandle;
import com.velsavia.multisliceimage.roi.NorthWestHandle;
import com.velsavia.multisliceimage.roi.ROIPreferencesDialog;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.SouthEastHandle;
import com.velsavia.multisliceimage.roi.SouthHandle;
import com.velsavia.multisliceimage.roi.SouthWestHandle;
import com.velsavia.multisliceimage.roi.StretchableROI;
import com.velsavia.multisliceimage.roi.WestHandle;
import java.awt.Shape;
import java.util.ArrayList;
import com.velsavia.multisliceimage.roi.ANegativeHandle;
import com.velsavia.multisliceimage.roi.APositiveHandle;
import com.velsavia.multisliceimage.roi.AxisHandle;
import com.velsavia.multisliceimage.roi.BPositiveHandle;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.multisliceimage.roi.VertexHandle;
import com.velsavia.platform.Platform;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.multisliceimage.roi.HollowROI;
import com.velsavia.multisliceimage.roi.Marker;
import java.awt.Stroke;
import com.velsavia.geom3d.Cuboid;
import com.velsavia.apps.particle.EdgeMode;
import com.velsavia.apps.particle.Particle2;
import com.velsavia.apps.particle.ThresholdExpression;
import com.velsavia.plot.TableSeparator;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.StatsComparator;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.util.BitSet;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.Iterator;
import javax.vecmath.Point3i;
import com.velsavia.dicom.DCMImage;
import com.velsavia.display.DisplayableImageException;
import com.velsavia.image.ImageWriter;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.util.InfoList;
import com.velsavia.util.InfoListException;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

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
	public float getPixelZSize() throws ParameterNotSetException {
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
		final ColourMapping cm = this.displayFrame.colourMappingSelector.getSelectedColourMapping();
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
			final ControlPanel controls = this.displayFrame.controls;
			if (controls != null && min <= max) {
				controls.contrastAdjuster.contrastMinAdj.reset(min, max, controls.contrastAdjuster.contrastMinAdj.getValue(), pixelDataType);
				controls.contrastAdjuster.contrastMaxAdj.reset(min, max, controls.contrastAdjuster.contrastMaxAdj.getValue(), pixelDataType);
			}
		}
	}
  private static boolean initialised = false;


  /**
   * Builds the histogram of the whole image by combining the histograms of the slices
   * into bins spanning the given range, together with the normalised cumulative histogram.
   *
   * @throws InvalidImageException if the bins cannot be calculated.
   */
  private void updateHistogram(double histoMin, double histoMax, ComplexMode complexMode)
    throws InvalidImageException
  {
    // set up bins to accommodate every slice
    Histogram.BinSpec binSpec = Histogram.calcBins(histoMin, histoMax, this.pixelDataType, complexMode);
    final double newHistoMin = binSpec.min;
    final double binWidth = binSpec.binWidth;
    final double[] combHistArray = new double[binSpec.nBins];

    // compute combined histogram massaged to the new bins
    final int nSlices = this.getTotalNSlices();
    for (int slice = 0; slice < nSlices; slice++)
    {
      final Histogram h = this.slices[slice].getHistogram();
      if (h != null)
      {
        final double oldHistoMin = h.getHistoMin();
        final double oldBinWidth = h.getBinWidth();
        final int oldHistNumBins = h.getNBins();

        for (int bin = 0; bin < oldHistNumBins; bin++)
        {
          final double value = oldHistoMin + bin * oldBinWidth;

          try
          {
            // Each old bin is placed by its lower edge into the new bins. For example, with a new
            // minimum of 0.0 and a bin width of 2.0, an old bin starting at 5.0 goes to new bin
            // (int) 2.5 = 2. Bins that fall outside the new range are dropped by the empty catch,
            // so counts below histoMin or at or above the top of the range are not counted.
            combHistArray[(int) ((value - newHistoMin) / binWidth)] += h.getCount(bin);
          } catch (ArrayIndexOutOfBoundsException e)
          {
          }
        }
      }
    }
    this.histogram = new Histogram(combHistArray,
                                   newHistoMin,
                                   binWidth);
    this.cumulativeHistogram = this.histogram.getCumulativeHistogram();

    // scale the cumulative histogram
    this.cumulativeHistogram.scale(1.0 / cumulativeHistogram.getCount(cumulativeHistogram.getNBins() - 1));

  }

  /**
   * Gets the scale of the selected slice, or of the first slice if no slice is selected.
   */
  float getScale()
  {
    if (isSliceSelected())
    {
      return this.slices[this.selectedSlice].scale;
    }
    else
    {
      return this.slices[0].scale;
    }
  }

  /**
   * Get the scale of a slice.
   *
   * @param sliceIndex the index of the slice.
   * @return a scaling factor for the slice.
   */
  float getScale(int sliceIndex)
  {
    return this.slices[sliceIndex].scale;
  }

  /**
   * Sets the scale of the selected slice. Or all the slices if no slice selected.
   *
   * @param scale  The new scaling factor.
   * @param force  If true, set the scale for all the slices.
   *               If false, either set the scale of the selected slice (if any),
   *               or all the slices if no slice is selected.
   */
  void setScale(float scale, boolean force)
  {
    if (isSliceSelected() && !force)
    {
      // force overrides the selection, so every slice gets the new scale.
      this.slices[this.selectedSlice].scale = scale;
    }
    else
    {
      final int nSlices = this.getTotalNSlices();
      for (int slice = 0; slice < nSlices; slice++)
      {
        this.slices[slice].scale = scale;
      }
    }
    // A scale of 1 or less also resets the window through setWindow(0.0, 0.0, force) before
    // redisplaying.
    if (scale <= 1.0f)
      this.setWindow(0.0, 0.0, force);
    this.redisplay(false);
  }

  /**
   * Copies the scale of the selected slice (if any) to all the other slices.
   */
  void copySelectedScale()
  {
    if (this.isSliceSelected())
    {
      final int nSlices = this.getTotalNSlices();
      for (int slice = 0; slice < nSlices; slice++)
      {
        // This includes the selected slice itself, which is set to its own value.
        this.slices[slice].scale = this.slices[this.selectedSlice].scale;
      }
    }
  }

  /**
   * Return true if the scale is uniform.
   */
  boolean isScaleUniform()
  {
    // This needs at least one slice. The scales are compared for exact float equality, so a tiny
    // rounding difference counts as not uniform.
    float scale = this.slices[0].scale;
    int nSlices = this.getTotalNSlices();
    for (int slice = 1; slice < nSlices; slice++)
    {
      if (this.slices[slice].scale != scale)
        return false;
    }
    return true;
  }

  /**
   * Gets the window level of the selected slice, or of the first slice if no slice is selected.
   */
  double getWindowLevel()
  {
    if (isSliceSelected())
    {
      // The window level is kept in the slice's offsetX.
      return this.slices[this.selectedSlice].offsetX;
    }
    else
    {
      return this.slices[0].offsetX;
    }
  }

  /**
   * Get the window level of a slice.
   *
   * @param sliceIndex the index of the slice.
   * @return the window level.
   */
  double getWindowLevel(int sliceIndex)
  {
    return this.slices[sliceIndex].offsetX;
  }

  /**
   * Gets the window width of the selected slice, or of the first slice if no slice is selected.
   */
  double getWindowWidth()
  {
    if (isSliceSelected())
    {
      // The window width is kept in the slice's offsetY.
      return this.slices[this.selectedSlice].offsetY;
    }
    else
    {
      return this.slices[0].offsetY;
    }
  }

  /**
   * Get the window width of a slice.
   *
   * @param sliceIndex  the index of the slice.
   * @return the window width.
   */
  double getWindowWidth(int sliceIndex)
  {
    return this.slices[sliceIndex].offsetY;
  }

  /**
   * Copies the window of the selected slice (if any) to all the other slices.
   */
  void copySelectedWindow()
  {
    if (this.isSliceSelected())
    {
      final double offsetX = this.slices[this.selectedSlice].offsetX;
      final double offsetY = this.slices[this.selectedSlice].offsetY;

      final int nSlices = this.getTotalNSlices();
      for (int slice = 0; slice < nSlices; slice++)
      {
        this.slices[slice].offsetX = offsetX;
        this.slices[slice].offsetY = offsetY;
      }
    }
  }

  /**
   * Return true if the window is uniform.
   */
  boolean isWindowUniform()
  {
    double offsetX = this.slices[0].offsetX;
    double offsetY = this.slices[0].offsetY;
    int nSlices = this.getTotalNSlices();
    for (int slice = 1; slice < nSlices; slice++)
    {
      if ((this.slices[slice].offsetX != offsetX) || (this.slices[slice].offsetY != offsetY))
        return false;
    }
    return true;
  }

  /**
   * Paints a group of slices of the image in a given Graphics object.
   *
   * @param graphics a Graphics object to use for the painting.
   * @param panel    the panel into which we are painting.
   */
  void paintSlices(Graphics graphics, LayoutPanel panel)
  {
    try
    {
      final Rectangle clipBounds = graphics.getClipBounds();

      int layoutSlices = 0;
      if (this.layout != null)
        layoutSlices = this.layout.getNPanes();
      this.layout = panel.getLayout();
      if (this.layout == null)
        return;

      int nCols = this.layout.getNCols();
      int nRows = this.layout.getNRows();
      final int nSlices = this.getTotalNSlices();

      // check the currentSliceIndex is the same as the selected slice index,
      // in the special case of a single tiled slice
      if (nRows == 1 && nCols == 1)
      {
        if (this.isSliceSelected())
        {
          this.currentSliceIndex = this.selectedSlice;
        }
        else
        {
          this.currentSliceIndex = 0;
          this.selectedSlice = 0;
        }
      }

      // check the mapping of the currently selected slice to the new layout
      final int newLayoutSlices = this.layout.getNPanes();
      // layoutSlices is the pane count of the layout used for the previous paint, or 0 on the
      // first paint. A change in pane count moves the first displayed slice to the selected slice
      // and refreshes the MPR, profile and statistics views that depend on it.
      if (layoutSlices != newLayoutSlices)
      {
        if (this.isSliceSelected())
        {
          // ensure the currentSliceIndex is mapped to the newly selected slice
          this.currentSliceIndex = this.selectedSlice;
          // If every slice now fits in the layout, or the selected index is past the last slice,
          // the display starts from the first slice.
          if (newLayoutSlices >= nSlices ||
              (this.currentSliceIndex >= nSlices))
            this.currentSliceIndex = 0;
        }
        else
          this.currentSliceIndex = 0;

        if (this.displayFrame != null)
        {
          // slice has changed - update the MPR slice if possible
          if (this.displayFrame instanceof MainDisplayFrame)
          {
            MainDisplayFrame mainDisplayFrame = (MainDisplayFrame) this.displayFrame;
            mainDisplayFrame.updateMPR();
            mainDisplayFrame.updateMPROverlay();
          }

          // re-calculate and re-draw profile if open
          if (this.displayFrame.profileDialog != null &&
              this.displayFrame.profileDialog.isVisible())
          {
            ViewableImage target = this.displayFrame.getViewableImage();
            if (target != null)
              target.updateProfile(this.displayFrame.profileDialog);
          }

          // update and re-draw statistics if open
          if (this.displayFrame.statisticsDialog != null &&
              this.displayFrame.statisticsDialog.isVisible())
          {
            this.displayFrame.statisticsDialog.recalculate();
            this.displayFrame.statisticsDialog.repaint();
          }
        }
      }

      // adjust each slice's scale so that the scaled image width is a whole number of pixels
      for (int slice = 0; slice < nSlices; ++slice)
      {
        float scale = this.slices[slice].scale;
        // This rounds the scaled image width to a whole number of pixels and then recomputes the
        // scale from it. For example, a width of 256 at scale 0.3 gives 853.33, which rounds to
        // 853, so the scale becomes 256 / 853 = 0.30012. The scaled width is then exact, and the
        // scale may drift slightly from what was set.
        int scaledImageXSize = (int) Math.round((double) (this.imageWidth / scale));
        float newScale = (float) this.imageWidth / scaledImageXSize;
        this.slices[slice].scale = newScale;
      }

      // clear the overlays of the slices before the first displayed slice
      for (int i = 0; i < this.currentSliceIndex; i++)
        this.slices[i].clearOverlay();

      // render each slice
      int x = 0;
      int y = 0;

      boolean interpolate = false;
      if (this.displayFrame != null)
        interpolate = this.displayFrame.isInterpolating();
      ComplexMode complexMode = ComplexMode.MAGNITUDE;
      if (this.displayFrame != null)
        complexMode = this.displayFrame.complexMode;

      // clear the overlays of any slices outside the displayed range
      for (int i = 0; i < this.currentSliceIndex; i++)
        slices[i].clearOverlay();
      for (int i = this.currentSliceIndex + newLayoutSlices; i < nSlices; i++)
        slices[i].clearOverlay();

      // The loop stops at whichever comes first: the number of panes or the last slice.
      for (int slice = this.currentSliceIndex; slice < (this.currentSliceIndex + newLayoutSlices) && slice < nSlices; slice++)
      {
        Rectangle sliceRect = this.getSliceBoundsOnScreen(Integer.valueOf(slice));
        if (sliceRect != null)
        {
          // A null clip means the whole panel is being repainted, so every slice is drawn.
          if (clipBounds == null ||                                           // got the whole image to repaint
              sliceRect.intersects(clipBounds))                               // or this slice needs repainting
          {
            x = (int) sliceRect.getX();
            y = (int) sliceRect.getY();

            // paint in the background around the slice for padding, if any
            Rectangle fullSliceRect = this.getSliceRectangle(Integer.valueOf(slice));
            Insets insets = this.computeInsets(slice, fullSliceRect);
            graphics.setPaintMode();
            graphics.setColor(panel.getBackground());
            // The left and right bands take the full pane height. The top and bottom bands are
            // only as wide as the gap between them, so the corners are painted once.
            if (insets.left > 0)
              graphics.fillRect(x, y, insets.left, this.layout.getPaneHeight());                                              // left band
            if (insets.right > 0)
              graphics.fillRect(x + this.layout.getPaneWidth() - insets.right, y, insets.right, this.layout.getPaneHeight());           // right band
            if (insets.top > 0)
              graphics.fillRect(x + insets.left, y, this.layout.getPaneWidth() - insets.left - insets.right, insets.top);    // top band
            if (insets.bottom > 0)
              graphics.fillRect(x + insets.left, y + this.layout.getPaneHeight() - insets.bottom, this.layout.getPaneWidth() - insets.left - insets.right, insets.bottom); // bottom band

            // the top-left corner of the actual slice
            int sliceX = x + insets.left;
            int sliceY = y + insets.top;

            int sliceWidth = this.layout.getPaneWidth() - insets.left - insets.right;
            int sliceHeight = this.layout.getPaneHeight() - insets.top - insets.bottom;
            this.paintSlice(graphics,
                            panel,
                            this.slices[slice],
                            interpolate,
                            complexMode,
                            fullSliceRect,
                            sliceY,
                            sliceX,
                            sliceWidth,
                            sliceHeight);

            // check for any overlay(s)
            if (this.displayFrame != null &&
                this.displayFrame.overlayDialog != null &&
                this.displayFrame.overlayDialog.isVisible())
            {
              int nOverlays = this.displayFrame.overlayDialog.getNOverlays();
              for (int i = 0; i < nOverlays; i++)
              {
                try
                {
                  // get the overlay slice, if any, for this slice
                  ViewableSlice overlaySlice = this.displayFrame.overlayDialog.getOverlay(i).getSlice(this.imageWidth, this.imageHeight,
                                                                                   nSlices,
                                                                                   this.pixelWidth, this.pixelHeight,
                                                                                   slice);
                  if (overlaySlice != null)
                  {
                    this.paintSlice(graphics,
                                    panel,
                                    overlaySlice,
                                    interpolate,
                                    this.displayFrame.complexMode,
                                    fullSliceRect,
                                    sliceY,
                                    sliceX,
                                    sliceWidth,
                                    sliceHeight);
                  }
                } catch (InvalidImageException e)
                {
                  // do nothing
                }
              }
            }

            // draw the mask, if any
            if (this.displayFrame != null)
            {
              boolean overlayPreserveIntensity = false;
              boolean overlayInterpolateOutline = false;
              if (this.displayFrame instanceof MainDisplayFrame)
              {
                overlayPreserveIntensity = ((MainDisplayFrame) this.displayFrame).isPreservingIntensity();
                overlayInterpolateOutline = ((MainDisplayFrame) this.displayFrame).isInterpolatingOutline();
              }

              Overlay overlay =
                      this.slices[slice].getOverlay(this.displayFrame,
                                                    this.layout.getPaneWidth(), this.layout.getPaneHeight(),
                                                    fullSliceRect,
                                                    sliceWidth,
                                                    sliceHeight,
                                                    insets.left, insets.top,
                                                    this.imageWidth, this.imageHeight,
                                                    this.pixelWidth, this.pixelHeight,
                                                    overlayPreserveIntensity,
                                                    overlayInterpolateOutline);
              if (overlay != null)
                graphics.drawImage(overlay.image,
                                   x,
                                   y,
                                   this.layout.getPaneWidth(),
                                   this.layout.getPaneHeight(),
                                   panel);
            }

            // set the clip to only allow drawing on this slice
            Rectangle drawingClip = new Rectangle(x,
                                                  y,
                                                  this.layout.getPaneWidth(),
                                                  this.layout.getPaneHeight());
            // Later drawing is limited to this pane, and still to the requested repaint area when
            // there is one.
            if (clipBounds != null)
              graphics.setClip(clipBounds.intersection(drawingClip));
            else
              graphics.setClip(new Rectangle(drawingClip));

            // draw any lines and boxes
            this.drawDividers(graphics, slice, fullSliceRect, sliceWidth, sliceHeight, sliceX, sliceY);

            // draw the cuboid outline, if any
            this.drawCuboidOutline(graphics, slice);

            // draw any reference view lines
            if (this.referenceViews != null)
              this.drawReferenceViews(graphics, slice, panel);

            // draw any ROIs
            if (this.displayFrame != null)
            {
              if (this.irregularROI != null && slice == this.irregularROI.getSlice())
                this.irregularROI.draw(graphics, fullSliceRect, sliceWidth, sliceHeight, sliceX, sliceY,
                                       this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight, false);
              if (this.splineROI != null && slice == this.splineROI.getSlice())
                this.splineROI.draw(graphics, fullSliceRect, sliceWidth, sliceHeight, sliceX, sliceY,
                                    this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight, false);

              this.drawMovingHandleLine(graphics, slice);

              graphics.setPaintMode();
              if (this.pendingROIs != null)
              {
                for (ROI r : this.pendingROIs)
                {
                  if (slice == r.getSlice())
                    r.draw(graphics, fullSliceRect, sliceWidth, sliceHeight, sliceX, sliceY,
                           this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight, false);
                }
              }

              // copy the ROIs to all other image panes
              if (this.displayFrame instanceof MasterMainDisplayFrame &&
                  LinkState.LinkStateButton.Main.getInstance().isSelected() &&
                  ROILockButton.isLocked())
              {
                MasterMainDisplayFrame masterDisplayFrame = (MasterMainDisplayFrame) this.displayFrame;
                List<MainDisplayFrame> displayFrames = masterDisplayFrame.getFrameList();
                for (MainDisplayFrame mainDisplayFrame : displayFrames)
                {
                  ViewableImage viewableImage = mainDisplayFrame.getViewableImage();
                  if (viewableImage != null)
                  {
                    int targetSlice = slice;
                    // A linked frame showing a single pane gets the ROIs on the slice it currently
                    // shows, not on the slice index of this image.
                    if (mainDisplayFrame.getImagePanel().getLayoutPanel().getLayout().getNPanes() == 1)
                      targetSlice = viewableImage.currentSliceIndex;

                    if (this.pendingROIs != null)
                    {
                      List<ROI> copiedROIs = new LinkedList<ROI>();
                      for (ROI r : this.pendingROIs)
                      {
                        // Each linked frame gets its own clones, so moving a ROI to another slice
                        // there does not change the ROIs here.
                        ROI targetROI = r.clone();
                        targetROI.setSlice(targetSlice);
                        copiedROIs.add(targetROI);
                      }
                      viewableImage.pendingROIs = copiedROIs;
                    }
                    else if (!mainDisplayFrame.isInteractiveMode())
                      viewableImage.pendingROIs = null;
                    if (this.irregularROI != null)
                    {
                      viewableImage.irregularROI = irregularROI.clone();
                      viewableImage.irregularROI.setSlice(targetSlice);
                    }
                    else
                      viewableImage.irregularROI = null;
                    mainDisplayFrame.repaintSlice(targetSlice, true);
                  }
                }
              }

              // decorate the selected slice
              if (this.selectedSlice != null && slice == this.selectedSlice)
              {
                // draw the profile line, if on
                if (this.displayFrame.profileDialog != null && this.displayFrame.profileDialog.isVisible())
                {
                  drawProfileLine(graphics, this.displayFrame.profileDialog);
                }

                // draw the current ROI, if on
                if (this.displayFrame.currentROIDialog != null && this.displayFrame.currentROIDialog.isVisible())
                {
                  this.drawCurrentROI(graphics);
                }

                // draw the highlight box round the selected slice
                if (!(this.displayFrame instanceof MovieFrame))
                {
                  graphics.setColor(panel.getBackground());
                  // In XOR mode, drawing the same rectangle again removes the box and restores the
                  // pixels underneath.
                  graphics.setXORMode(ViewableImage.highlightColour);
                  graphics.drawRect(x, y,
                                    this.layout.getPaneWidth() - 1,
                                    this.layout.getPaneHeight() - 1);
                }
              }

              // draw the erase line
              graphics.setPaintMode();
              if (this.erasePoints != null && slice == this.erasePoints.roiIndex)
              {
                int nPoints = this.erasePoints.size();
                int nLineSegments = nPoints - 1;
                for (int i = 0; i < nLineSegments; i++)
                {
                  Point2D.Double point1 = (Point2D.Double) this.erasePoints.get(i);
                  Point2D.Double point2 = (Point2D.Double) this.erasePoints.get(i + 1);
                  Point2D relPoint1 = this.toSliceRelativeWrapped(point1, slice);
                  Point2D relPoint2 = this.toSliceRelativeWrapped(point2, slice);
                  Graphics2D g2d = (Graphics2D) graphics;
                  g2d.setColor(WHITE_COLOR);
                  // eraseWidth is half the line width, so the stroke is twice as wide. Round caps
                  // and joins make consecutive segments run together without gaps.
                  g2d.setStroke(new BasicStroke(this.eraseWidth * 2,
                                                BasicStroke.CAP_ROUND,
                                                BasicStroke.JOIN_ROUND));
                  g2d.drawLine((int) relPoint1.getX(), (int) relPoint1.getY(),
                               (int) relPoint2.getX(), (int) relPoint2.getY());
                }
              }

              // draw any drag rectangle
              if (this.dragRectangle != null && slice == this.dragRectangle.dragHandle)
              {
                this.drawDragRectangle(graphics);
              }
            }
            // The panel's original clip is put back. If it was null, this removes any clip.
            graphics.setClip(clipBounds); // restore clipBounds
          }
        }
      }
      // The drag rectangle is updated once, after every slice has been drawn.
      if (this.displayFrame != null)
        this.updateDragRectangle(this.displayFrame.getDragState(), graphics);

      graphics.setPaintMode();

      // draw the band on the right hand side
      x += this.layout.getPaneWidth(); // move x over to where the band starts
      // x is the left edge of the last slice painted, or 0 if none was painted. Moving one pane
      // right gives the start of the unused area. For example, with panes 100 wide, 3 columns, an
      // x offset of 10 and the last slice at x = 110, x becomes 210 and the band is 300 - 210 + 10
      // = 100 wide.
      int whitewidth = this.layout.getPaneWidth() * nCols - x + this.layout.getXOffset();
      if (clipBounds == null ||
          clipBounds.intersects(new Rectangle(x, y,
                                              whitewidth, this.layout.getPaneHeight())))
      {
        // The band is filled by stretching the image of this.slice over it, rather than by filling
        // a rectangle with a colour.
        graphics.drawImage(this.slice.getImage(false, null),
                           x, y,
                           whitewidth, this.layout.getPaneHeight(),
                           panel);
      }

      // draw the band below, to complete the bottom left square
      y += this.layout.getPaneHeight(); // move y down to where the band starts
      // The lower band runs the full width of all columns, from the layout's x offset, down to the
      // bottom of the last row.
      int whiteheight = this.layout.getPaneHeight() * nRows - y + this.layout.getYOffset();
      whitewidth = this.layout.getPaneWidth() * nCols;
      if (clipBounds == null ||
          clipBounds.intersects(new Rectangle(this.layout.getXOffset(), y,
                                              whitewidth, whiteheight)))
      {
        graphics.drawImage(this.slice.getImage(false, null),
                           this.layout.getXOffset(), y,
                           whitewidth, whiteheight,
                           panel);
      }
    } catch (InvalidColourMappingException e)
    {
      // With assertions disabled, a colour mapping failure leaves the paint unfinished without any
      // message.
      assert false : e.getMessage();
    } catch (OutOfMemoryError ome)
    {
      // show an error in the status bar but carry on
      if (this.displayFrame != null)
        this.displayFrame.showStatus("out of memory");
    }
  } // paintSlices()

  /**
   * Paints one slice of the image in a graphics object.
   *
   * @param graphics       The Graphics object to draw into.
   * @param panel          The panel containing the graphics.
   * @param slice          The slice to draw.
   * @param interpolate    Whether to interpolate the image.
   * @param complexMode    The complex mode.
   * @param fullSliceRect  Rectangle describing the full-sized slice (which may be larger than the visible part of the slice).
   * @param panelY         the y-position of the top-left corner in the panel to paint the slice into.
   * @param panelX         the x-position of the top-left corner in the panel to paint the slice into.
   * @param panelWidth     the width in pixels in the panel to paint the slice into.
   * @param panelHeight    the height in pixels in the panel to paint the slice into.
   */
  void paintSlice(final Graphics graphics,
                  LayoutPanel panel,
                  final ViewableSlice slice,
                  final boolean interpolate,
                  final ComplexMode complexMode,
                  final Rectangle fullSliceRect,
                  final int panelY,
                  final int panelX,
                  final int panelWidth,
                  final int panelHeight)
  {
    try
    {
      // we need to access the Graphics2D object to enable interpolation
      Graphics2D g2d = (Graphics2D) graphics;
      Object oldInterpolationHints = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
      Object newInterpolationHints = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
      if (interpolate)
      {
        // This reaches into displayFrame without a null check. paintSlices only passes interpolate
        // as true when displayFrame is non-null.
        newInterpolationHints = this.displayFrame.getInterpolation();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, newInterpolationHints);

        graphics.drawImage(slice.getImage(interpolate, complexMode),
                           panelX,                        // screen x-position
                           panelY,                        // screen y-position
                           panelX + panelWidth,           // screen x-position
                           panelY + panelHeight,          // screen y-position
                           (int) fullSliceRect.getX() * 2,                // local x-position
                           (int) fullSliceRect.getY() * 2,                // local y-position
                           (int) (fullSliceRect.getX() + fullSliceRect.getWidth()) * 2,  // local x-position
                           (int) (fullSliceRect.getY() + fullSliceRect.getHeight()) * 2, // local y-position
                           panel);
      }
      else
      {
        // interpolation is off
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.drawImage(slice.getImage(interpolate, complexMode),
                           panelX,                                         // screen x-position
                           panelY,                                         // screen y-position
                           panelX + panelWidth,                            // screen x-position
                           panelY + panelHeight,                           // screen y-position
                           (int) fullSliceRect.getX(),                     // local x-position
                           (int) fullSliceRect.getY(),                     // local y-position
                           (int) (fullSliceRect.getX() + fullSliceRect.getWidth()),  // local x-position
                           (int) (fullSliceRect.getY() + fullSliceRect.getHeight()), // local y-position
                           panel);
      }
      // The previous interpolation hint is put back so that later drawing on the same Graphics is
      // not affected. A hint that was unset (null) is left as it was set here.
      if (oldInterpolationHints != null)
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolationHints);
    } catch (InvalidColourMappingException e)
    {
      // With assertions disabled, a colour mapping failure leaves the slice unpainted without any
      // message.
      assert false : e.getMessage();
    }
  } // paintSlice()


  /**
   * Update the layout from a LayoutPanel.
   *
   * @param panel The LayoutPanel.
   */
  void updateLayout(LayoutPanel panel)
  {
    this.layout = panel.getLayout();
  }

  /**
   * Handle a mouse click in a single slice or layout.
   *
   * @param point The mouse click event point (in window coordinates).
   * @param panel The panel within which the image will be displayed.
   * @param extendSelection Whether to allow multiple slice selection.
   */
  void handleClick(final Point point,
                          LayoutPanel panel,
                          boolean extendSelection)
  {
    if (this.layout != null)
    {
      final int nCols = this.layout.getNCols();
      final int nRows = this.layout.getNRows();

      // handle the special case of a single tiled slice
      if (nRows == 1 && nCols == 1)
      {
        if (this.selectedSlice == null)
          this.selectedSlice = 0;

        return;
      }

      // Panes of zero size would cause a division by zero when working out the row and column.
      if (this.layout.getPaneWidth() == 0 || this.layout.getPaneHeight() == 0)
        return; // got zero sized panes: don't try clicking

      int px = (int) point.getX();
      int col = (px - this.layout.getXOffset()) / this.layout.getPaneWidth();
      // The offset is tested for being non-negative, not just the column. Integer division
      // truncates towards zero, so a click 50 pixels left of the offset with 100-pixel panes would
      // otherwise give column 0.
      if ((px - this.layout.getXOffset()) >= 0 && col < nCols)
      {
        int py = (int) point.getY();
        int row = (py - this.layout.getYOffset()) / this.layout.getPaneHeight();
        if ((py - this.layout.getYOffset()) >= 0 && row < nRows)
        {
          // mouse click found in this image
          int currentSelectedCol = -1;
          int currentSelectedRow = -1;
          Point currentSelection = this.findSelectedPoint(this.layout);
          if (currentSelection != null)
          {
            currentSelectedCol = (int) currentSelection.getX();
            currentSelectedRow = (int) currentSelection.getY();
            // clear the old point
            this.displayFrame.redrawSelection(true);
          }

          // Clicking the slice that is already selected, without extending the selection,
          // deselects it.
          if (!extendSelection &&
              row == currentSelectedRow && col == currentSelectedCol)
          {
            // deselect the slice
            ((MainDisplayFrame) this.displayFrame).applySelectedSlice((Integer) null);
          }
          else
          {
            // select the clicked slice
            Integer newSlice = row * nCols + col + this.currentSliceIndex;
            ((MainDisplayFrame) this.displayFrame).applySelectedSlice(newSlice);
          }
        }
        // selectedSlice is unboxed in the loops below, so these loops need a slice to be selected.
        if (extendSelection && this.displayFrame instanceof MainDisplayFrame)
        {
          // deselect the ROIs on all slices other than the selected one
          ((MainDisplayFrame) this.displayFrame).setCurrentSliceIndex(1);
          for (int slice = 0; slice < this.selectedSlice; slice++)
            this.slices[slice].selectAllROIs(false, true);
          for (int slice = this.selectedSlice + 1; slice < this.getTotalNSlices(); slice++)
            this.slices[slice].selectAllROIs(false, true);
        }
      }
    }
  } // handleClick()

  /**
   * Handle a key press.
   *
   * @param event The KeyEvent.
   */
  void handleKeyEvent(final KeyEvent event)
  {
    // find out which arrow was pressed
    int deltaX = 0;
    int deltaY = 0;
    switch (event.getKeyCode())
    {
      case KeyEvent.VK_LEFT:
        deltaX = -1;
        break;
      case KeyEvent.VK_UP:
        deltaY = -1;
        break;
      case KeyEvent.VK_RIGHT:
        deltaX = 1;
        break;
      case KeyEvent.VK_DOWN:
        deltaY = 1;
        break;
    }

    if (this.layout == null)
      return;

    // number of rows and columns
    final int nCols = this.layout.getNCols();
    final int nRows = this.layout.getNRows();

    int row = -1;
    int col = -1;
    Point currentSelection = this.findSelectedPoint(this.layout);
    if (currentSelection != null)
    {
      // something is currently selected - move the box
      // the clipping (below) will stop it going over the edges
      col = (int) currentSelection.getX() + deltaX;
      row = (int) currentSelection.getY() + deltaY;
      // Moving right past the last column wraps to the first column of the next row. On the last
      // row it stays in the last column.
      if (col >= nCols)
      {
        // wrap to the start of the next row, or stop at the last column
        if (row < (nRows - 1))
        {
          col = 0;
          row++;
        }
        else
        {
          col = nCols - 1;
        }
      }
      // Moving left past the first column wraps to the last column of the previous row. On the
      // first row it stays in the first column.
      if (col < 0)
      {
        // wrap to end of last row, or stop at the first column
        if (row > 0)
        {
          col = nCols - 1;
          row--;
        }
        else
        {
          col = 0;
        }
      }
      if (row < 0)
        row = 0;
      if (row >= nRows)
        row = nRows - 1;
    }
    else
    {
      // nothing currently selected - set the box to an appropriate start point
      switch (event.getKeyCode())
      {
        case KeyEvent.VK_LEFT:
        case KeyEvent.VK_UP:
          // go to the end
          row = nRows - 1;
          col = nCols - 1;
          // If the last pane would be past the last slice, the selection goes to the last slice
          // instead. For example, with 2 rows, 3 columns, display starting at 0 and 4 slices, pane
          // 5 becomes column 0 of row 1, which is slice 3.
          if ((row * nCols) + col + this.currentSliceIndex >= this.getTotalNSlices())
          {
            // we're overflowing
            col = this.getTotalNSlices() - this.currentSliceIndex - (row * nCols) - 1;
          }
          break;
        case KeyEvent.VK_RIGHT:
        case KeyEvent.VK_DOWN:
          // start at the first slice
          row = 0;
          col = 0;
          break;
      }
    }
    // move the slice selection on
    Integer newSelectedSlice = row * nCols + col + this.currentSliceIndex;
    // An index outside the image only repaints the current selection, and no new slice is
    // selected.
    if (newSelectedSlice < 0 || newSelectedSlice >= this.getTotalNSlices())
      this.repaintSelection();
    else
      ((MainDisplayFrame) this.displayFrame).applySelectedSlice(newSelectedSlice);

  } // handleKeyEvent()

  /**
   * Sets the slice to show as selected by the permanent rectangle.
   *
   * @param sliceIndex the slice number to select (from 0 upwards) or null
   *                   if no slice is to be selected.
   * @throws NoSliceSelectedException if the required slice number is outside the range of slices.
   */
  void setSelectedSlice(Integer sliceIndex)
          throws NoSliceSelectedException
  {

    // null is allowed and means no selection. Any other index must lie within [0, total slices -
    // 1].
    if (sliceIndex != null &&
        (sliceIndex < 0 || sliceIndex >= this.getTotalNSlices()))
      throw new NoSliceSelectedException("slice " + sliceIndex + " is out of range [0:" + (this.getTotalNSlices() - 1) + "]");

    // The old selection is kept so its direction can be compared with the new one if the new slice
    // is off screen.
    Integer oldSelectedSlice = this.selectedSlice;

    // unselect the currently selected slice, if any
    Point selectedPoint = this.findSelectedPoint(this.layout); // get the current selected point
    // The old box has to be cleared before selectedSlice changes. findSelectedPoint and
    // redrawSelection work from the current selection.
    if (selectedPoint != null)
    {
      // clear the current selected point
      this.unselectSlice(this.selectedSlice);
      this.displayFrame.redrawSelection(true);
    }

    // now set the new selected point
    this.selectedSlice = sliceIndex;
    selectedPoint = this.findSelectedPoint(this.layout);
    if (selectedPoint != null)
    {
      // we got a visible selected point - draw it
      this.displayFrame.redrawSelection(true);
    }
    else
    {
      // selected slice is off-screen - update current slice index
      if (this.selectedSlice != null)
      {
        // Moving backwards puts the selected slice in the last pane of the display. For example,
        // with 6 panes, selecting slice 10 starts the display at 5.
        if ((oldSelectedSlice != null) &&
            (this.selectedSlice <= oldSelectedSlice))
        {
          // selection has changed, and we're moving backwards in slices - make the selected slice the last one in the display
          this.currentSliceIndex = this.selectedSlice - this.getNDisplayedSlices() + 1;
        }
        else
        {
          // moving forwards in slices
          this.currentSliceIndex = this.selectedSlice;
          // Moving forwards puts the selected slice first, but the display is not allowed to run
          // past the last slice. For example, with 20 slices and 6 panes, selecting 17 starts the
          // display at 14, not 17.
          if (this.currentSliceIndex + this.getNDisplayedSlices() > this.getTotalNSlices())
            // limit the last displayed slice to the number of slices
            this.currentSliceIndex = this.getTotalNSlices() - this.getNDisplayedSlices();
        }

        // A backward move near the start can give a negative index, for example slice 3 with 6
        // panes gives -2, so it is clamped to 0.
        if (this.currentSliceIndex < 0)
          this.currentSliceIndex = 0;

        // ROIs on slices that are no longer displayed are deselected.
        for (int i = 0; i < this.currentSliceIndex; i++)
          this.slices[i].selectAllROIs(false, true);
        for (int i = this.currentSliceIndex + this.getNDisplayedSlices(); i < this.getTotalNSlices(); i++)
          this.slices[i].selectAllROIs(false, true);
      }

      if (this.displayFrame != null)
        this.displayFrame.refreshDisplay(true);
    }

    if (this.displayFrame != null)
    {
      if (this.displayFrame.profileDialog != null &&
          this.displayFrame.profileDialog.isVisible())
      {
        updateProfile(this.displayFrame.profileDialog); // re-calculate and re-draw profile
      }

      this.redisplay(false);

      if (this.displayFrame instanceof MainDisplayFrame)
      {
        MainDisplayFrame mainDisplayFrame = (MainDisplayFrame) this.displayFrame;
        mainDisplayFrame.updateMPROverlay();
        // if there is a reference image dialog, tell it to update itself
        if (mainDisplayFrame.referenceImageDialog != null)
          mainDisplayFrame.referenceImageDialog.positionWindow();
      }

      // update and re-draw statistics if open
      if (this.displayFrame.statisticsDialog != null &&
          this.displayFrame.statisticsDialog.isVisible())
      {
        this.displayFrame.statisticsDialog.recalculate();
        this.displayFrame.statisticsDialog.repaint();
      }

      if (this.selectedSlice != null)
        this.displayFrame.showStatus("slice " + Integer.toString(this.selectedSlice + 1) + " selected");
      else
        this.displayFrame.showStatus("no slice selected");
    }
  } // setSelectedSlice()

  /**
   * Repaints the area of the selected slice, if any.
   */
  void repaintSelection()
  {
    Integer selectedSlice = this.getSelectedSlice();
    if (selectedSlice != null)
    {
      // Only the selected slice's bounds are repainted, not the whole panel.
      Rectangle r = this.getSliceBounds(selectedSlice);
      if (r != null)
        this.displayFrame.imagePane.repaint(r);
    }

  } // repaintSelection()
    protected static final Color BACKGROUND_COLOUR = Color.BLACK;
    private static final Color TEXT_COLOUR = Color.WHITE;
    private static final Color BORDER_COLOUR = Color.WHITE;
    private static final Color SELECTED_BORDER_COLOUR = Color.RED;

    /**
     * The unscaled marker size.
     */
    private static final int BASE_MARKER_SIZE = 11;

    /**
     * The marker size, scaled for the user interface.
     */
    private static final int MARKER_SIZE = UIScaling.scaleOddInt(BASE_MARKER_SIZE);

    static final int MAX_PERCENT = 100;
    private static final double HALF_PIXEL = 0.5;

    /**
     * The minimum value for the image window.
     */
    double windowMin;

    /**
     * The maximum value for the image window.
     */
    double windowMax;


    int imageIndex;

    /**
     * Get the slice index of the currently selected slice.
     *
     * @return the slice index of the currently selected slice, NOT the slice number. <br>
     * Returns null if no slice is selected, or the no slice in the image has the selected index.
     * @see #getCurrentSliceIndex()
     */
    @Override
    public Integer getSliceIndex()
    {
        if (this.selectedSlice != null &&
                this.selectedSlice >= 0 &&
                this.selectedSlice < this.getTotalNSlices())
            return this.selectedSlice;
        else
            return null;
    }

    /**
     * Get the window range for the currently selected slice or the whole image.
     *
     * @return a double[] containing the minimum and maximum window values, or null if there
     * is not a consistent window range for the image.
     */
    double[] getWindowRange()
    {
        // The result is null when the selected slice is out of range, and when no slice is
        // selected and the slices differ in window.
        double[] range = null;
        if (this.isSliceSelected())
        {
            int i = this.selectedSlice;
            if (i < this.getTotalNSlices() && i >= 0)
                range = new double[]{this.slices[i].windowMin, this.slices[i].windowMax};
        }
        else
        {
            if (this.hasUniformWindow())
                range = new double[]{this.slices[0].windowMin, this.slices[0].windowMax};
        }
        return range;
    }

    /**
     * Set the image window using the image histogram.
     *
     * @param redraw whether to apply the window to all slices, even when a slice is selected.
     */
    void setAutoWindow(boolean redraw)
    {
        double minVal, maxVal;
        // Colour channels span 0 to 255 and binary data spans 0 to 1, so no histogram is consulted
        // for those types.
        if (this.pixelDataType.isColourType())
        {
            minVal = 0.0;
            maxVal = 255.0;
        }
        else if (this.pixelDataType == PixelDataType.BINARY)
        {
            minVal = 0.0;
            maxVal = 1.0;
        }
        else
        {
            minVal = this.getLevelValue(0.02);
            maxVal = this.getLevelValue(0.98);
            // When the median is 0, the 98th percentile can also fall in the zero background and
            // leave a window with no width. The 99.9th percentile reaches further into the nonzero
            // tail.
            if (this.getLevelValue(0.5) == 0.0)
                maxVal = this.getLevelValue(0.999);

            // Integer data can only hold whole values, so the percentile bounds are rounded to the
            // nearest whole value.
            if (this.pixelDataType.isIntegerType() ||
                    this.pixelDataType == PixelDataType.UINT ||
                    this.pixelDataType == PixelDataType.LONG ||
                    this.pixelDataType == PixelDataType.ULONG)
            {
                minVal = Math.round(minVal);
                maxVal = Math.round(maxVal);
            }
            // Rounding can make min and max equal, for example 3.4 and 3.6 both become 3 or 4.
            // Widening by 1 keeps a nonzero window width, but only while that stays within the
            // histogram maximum for the data type.
            if (maxVal == minVal && this.histogram != null && maxVal < this.histogram.getHistoMax(this.pixelDataType))
                maxVal += 1.0;

        }
        this.setWindow(minVal, maxVal, redraw);
    }

    /**
     * Set the image window.
     *
     * @param minVal the new minimum value portrayed.
     * @param maxVal the new maximum value portrayed.
     */
    void setWindow(double minVal, double maxVal)
    {
        this.setWindow(minVal, maxVal, false);
    }

    /**
     * Set the image window.
     *
     * @param minVal the new minimum value portrayed.
     * @param maxVal the new maximum value portrayed.
     * @param redraw if true the window is applied to all slices, even when a slice is selected.
     */
    void setWindow(double minVal, double maxVal, boolean redraw)
    {
        this.windowMin = minVal;
        this.windowMax = maxVal;
        int nSlices = this.getTotalNSlices();
        // The image-level window is always stored. It is pushed to every slice when nothing is
        // selected, when redraw is set, or when the stored selection is past the last slice.
        // Otherwise only the selected slice takes it.
        if (this.selectedSlice == null || redraw || this.selectedSlice >= nSlices)
        {
            for (int slice = 0; slice < nSlices; slice++)
            {
                this.slices[slice].setWindow(minVal, maxVal);
            }
        }
        else
        {
            if (this.selectedSlice < nSlices)
                this.slices[this.selectedSlice].setWindow(minVal, maxVal);
        }
    }

    /**
     * Set an offset value for this image.
     *
     * @param offsetHorizontal the horizontal offset value.
     * @param offsetVertical   the vertical offset value.
     * @param redraw           whether to apply the offsets to all slices, even when a slice is selected.
     */
    void setWindowValues(final double offsetHorizontal,
                         final double offsetVertical,
                         final boolean redraw)
    {
        // round to a multiple of 1/131072
        final double lowerFloat = Math.round(offsetHorizontal * 131072.0) / 131072.0;
        final double upperFloat = Math.round(offsetVertical * 131072.0) / 131072.0;

        // With a valid selection and no redraw, only the selected slice moves. Otherwise every
        // slice gets the same offsets.
        if (this.isSliceSelected() && !redraw)
        {
            this.slices[this.selectedSlice].offsetX = lowerFloat;
            this.slices[this.selectedSlice].offsetY = upperFloat;
        }
        else
        {
            int nSlices = this.getTotalNSlices();
            for (int i = 0; i < nSlices; i++)
            {
                this.slices[i].offsetX = lowerFloat;
                this.slices[i].offsetY = upperFloat;
            }
        }
        this.redisplay(false);
    }

    /**
     * Whether the slices can be stepped through one by one.
     *
     * @return true if the image has more than one slice.
     */
    boolean isSliceable()
    {
        return this.getTotalNSlices() > 1;
    }

    /**
     * Gets the slice drawn at a point of the display.
     *
     * @param p the point, on the display panel.
     * @return the slice index.
     * @throws SliceOutOfRangeException if no slice is drawn there.
     */
    int getSliceAt(final Point p)
        throws SliceOutOfRangeException
    {
        return this.sliceIndexAt(p);
    }

    /**
     * The number of ROI tasks working on this image; the frame counts them in and out.
     */
    final java.util.concurrent.atomic.AtomicInteger roiTaskCount = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Whether the selected slice changed since this was last asked.
     *
     * @return true if another slice, or none, is selected now.
     */
    boolean isSliceChanged()
    {
        final boolean changed = !java.util.Objects.equals(this.selectedSlice, this.reportedSlice);
        this.reportedSlice = this.selectedSlice;
        return changed;
    }

    /**
     * The selected slice when isSliceChanged was last asked.
     */
    private Integer reportedSlice = null;

    /**
     * Redraws the image in its frame.
     *
     * @param redrawROIs true to redraw the ROIs too.
     */
    void redisplay(final boolean redrawROIs)
    {
        if (this.displayFrame != null)
            this.displayFrame.redisplay(redrawROIs);
    }

    /**
     * Makes every slice draw its pixels again, and redraws the image.
     *
     * @param all true to redraw every slice of the frame.
     */
    void updateDisplay(final boolean all)
    {
        for (ViewableSlice viewableSlice : this.slices)
            if (viewableSlice != null)
                viewableSlice.markDirty();
        this.redisplay(false);
    }

    /**
     * Sets the controls of the frame to this image.
     */
    private void initDisplayFrame()
    {
        this.displayFrame.updateControlStates();
    }

    /**
     * Redraws the frame.
     */
    private void refreshDisplayFrame()
    {
        this.displayFrame.refreshDisplay();
    }

    /**
     * Gets the number of slices the layout shows at once.
     *
     * @return the number of slices shown, 1 before the image is laid out.
     */
    int getNDisplayedSlices()
    {
        return this.layout == null ? 1 : this.layout.getNSlicesShown();
    }

    /**
     * Gets the number of slices a page step moves by: the slices the layout shows at once.
     *
     * @return the paging increment.
     */
    int getPagingIncrement()
    {
        return this.getNDisplayedSlices();
    }

    /**
     * Whether a slice index lies in the image.
     *
     * @param sliceIndex the slice index.
     * @return true if the image has that slice.
     */
    boolean isSliceValid(final int sliceIndex)
    {
        return sliceIndex >= 0 && sliceIndex < this.getTotalNSlices();
    }

    /**
     * Gets the selected slice.
     *
     * @return the index of the selected slice, or null if no slice is selected.
     */
    Integer getSelectedSlice()
    {
        return this.selectedSlice;
    }

    /**
     * Pans the slices.
     *
     * @param x      the pan across, as a fraction of the image width.
     * @param y      the pan down, as a fraction of the image height.
     * @param redraw whether to pan all slices, even when a slice is selected.
     */
    void setPan(final double x, final double y, final boolean redraw)
    {
        this.setWindowValues(x, y, redraw);
    }

    /**
     * Is a slice currently selected?
     *
     * @return true if a slice is currently selected.
     */
    boolean isSliceSelected()
    {
        return this.selectedSlice != null &&
                this.selectedSlice >= 0 &&
                this.selectedSlice < this.getTotalNSlices();
    }

    /**
     * Whether you can move the slice index by the specified number.
     *
     * @param increment the desired increment.
     * @return true if you can move the slice index by the specified number, without
     * going outside the range for the image.
     */
    boolean canMoveSlice(int increment)
    {
        int newIndex = this.currentSliceIndex;
        // The top-left index may reach the last slice, leaving the later cells of the layout
        // empty. For example, with 10 slices, from index 8 an increment of 1 is allowed but 2 is
        // not.
        return (this.currentSliceIndex + increment >= 0 &&
                (this.currentSliceIndex + increment < this.getTotalNSlices()));
    }

    /**
     * Move the current slice index by the specified number.
     *
     * @param increment the desired increment.
     * @return true if successful.
     */
    boolean moveSlice(int increment)
    {
        boolean result = false;
        if (this.canMoveSlice(increment))
        {
            this.currentSliceIndex += increment;
            result = true;
            if (this.layout != null)
            {
                // update the selected slice
                int nVisibleSlices = this.layout.getVisibleCount();

                // With one visible cell, the selection always follows the displayed slice, even if
                // nothing was selected before.
                if (nVisibleSlices == 1)
                    this.selectedSlice = this.currentSliceIndex;
                else if (this.selectedSlice != null)
                {
                    // only move the selection if there was something already selected
                    if (this.selectedSlice + increment < 0)
                        this.selectedSlice = 0;
                    else if (this.selectedSlice + increment >= this.getTotalNSlices())
                        this.selectedSlice = this.getTotalNSlices() - 1;
                    else
                        this.selectedSlice = this.selectedSlice + increment;
                }

                // Example: with 4 visible slices and the top-left index moving from 3 to 5, slices
                // 3 and 4 scroll off the start, and their ROIs are deselected.
                if (increment > 0)
                {
                    // deselect the slices that have moved off the start of the layout
                    for (int i = this.currentSliceIndex - increment; i < this.currentSliceIndex; i++)
                    {
                        this.slices[i].selectAllROIs(false, true);
                    }
                }
                else
                {
                    // deselect the slices that have moved off the end of the layout
                    for (int bottomSliceIndex = this.currentSliceIndex + nVisibleSlices;
                         bottomSliceIndex < this.currentSliceIndex + nVisibleSlices - increment;
                         bottomSliceIndex++)
                    {
                        // Slices past the end of the view may not exist near the last slice, so
                        // indices beyond the array are skipped. Moving forward needs no such test,
                        // because the indices there are all below the new current index.
                        if (bottomSliceIndex < this.slices.length)
                            this.slices[bottomSliceIndex].selectAllROIs(false, true);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get the slice index of the slice, if any, at the specified point.
     *
     * @param imagePoint a Point, indicating a point on the screen.
     * @return the slice index of the slice at the specified point. Slices are counted from 0.
     * @throws SliceOutOfRangeException if there is no slice at the specified point.
     */
    int sliceIndexAt(Point imagePoint)
            throws SliceOutOfRangeException
    {
        // A zero cell width or height would divide by zero below, so it counts as no slice at the
        // point.
        if (this.layout == null ||
                this.layout.getCellWidth() == 0 ||
                this.layout.getCellHeight() == 0)
            throw new SliceOutOfRangeException();
        int nRows = this.layout.getRowCount();
        int nCols = this.layout.getColumnCount();
        int sliceCol = 0, sliceRow = 0;
        int x = (int) imagePoint.getX();
        if (this.layout.getCellWidth() > 0)
            sliceCol = (x - this.layout.getOffsetX()) / this.layout.getCellWidth();
        // Integer division truncates toward zero, so a point up to one cell left of the layout
        // still gives column 0. For example, -40 / 100 is 0. The sign of the raw offset is checked
        // separately so such points are rejected rather than mapped to the first column.
        if (x - this.layout.getOffsetX() < 0 || sliceCol >= nCols)
            throw new SliceOutOfRangeException();

        int y = (int) imagePoint.getY();
        if (this.layout.getCellHeight() > 0)
            sliceRow = (y - this.layout.getOffsetY()) / this.layout.getCellHeight();
        // Same truncation rule as for columns: a point just above the layout would give row 0, so
        // the sign of the unscaled offset decides.
        if (y - this.layout.getOffsetY() < 0 || sliceRow >= nRows)
            throw new SliceOutOfRangeException();

        // Cells are numbered row by row from the top-left cell. For example, with 3 columns, row 1
        // and column 2 give offset 5, which is added to the index of the slice in the top-left
        // cell.
        int sliceOffset = sliceRow * nCols + sliceCol;
        int sliceIndex = sliceOffset + this.currentSliceIndex;
        if (sliceIndex < this.getTotalNSlices())
            return sliceIndex;
        throw new SliceOutOfRangeException();
    }

    /**
     * Get the image value at the specified (image) point and slice.
     *
     * @param imagePoint the point in the image to use.
     * @param sliceIndex the slice index to use.
     * @param mode       the semantics to apply when computing the value at this point.
     * @return the image pixel at the specified (image) point.
     * @throws SliceOutOfRangeException if the point is outside the range of the slice,
     *                                  or the slice index is outside the range of the image.
     */
    double getValueAt(final Point2D imagePoint, final int sliceIndex, final ComplexMode mode)
            throws SliceOutOfRangeException
    {
        if (sliceIndex < 0 || sliceIndex >= this.getTotalNSlices())
            throw new SliceOutOfRangeException();

        // Casting truncates toward zero, so coordinates between -1 and 0 become 0 and pass the
        // bounds test as the first row or column.
        int x = (int) imagePoint.getX();
        int y = (int) imagePoint.getY();
        if (x < 0 || x >= this.imageWidth || y < 0 || y >= this.imageHeight)
            throw new SliceOutOfRangeException();

        return this.slices[sliceIndex].getValue(x, y, mode);
    }

    /**
     * Get the raw image pixel at the specified (image) point and slice.
     *
     * @param imagePoint the point in the image to use.
     * @param sliceIndex the index of the slice to use.
     * @return the raw image pixel at the specified point and slice.
     * @throws SliceOutOfRangeException if the point is outside the range of the slice,
     *                                  or the slice is outside the range of the image.
     */
    Object getPixelAt(final Point2D imagePoint, final int sliceIndex)
            throws SliceOutOfRangeException
    {
        if (sliceIndex < 0 || sliceIndex >= this.getTotalNSlices())
            throw new SliceOutOfRangeException();

        int x = (int) imagePoint.getX();
        int y = (int) imagePoint.getY();
        if (x < 0 || x >= this.imageWidth || y < 0 || y >= this.imageHeight)
            throw new SliceOutOfRangeException();

        return this.slices[sliceIndex].getRawValue(x, y);
    }

    /**
     * Set the image pixel at the specified (image) point and slice.
     *
     * @param imagePixel the new image pixel.
     * @param imagePoint the point in the image to use.
     * @param sliceIndex the slice to use.
     * @throws SliceOutOfRangeException if the point is outside the range of the slice,
     *                                  or the slice is outside of the range for the image.
     */
    void setPixelAt(final Object imagePixel, final Point2D imagePoint, final int sliceIndex)
            throws SliceOutOfRangeException
    {
        if (sliceIndex < 0 || sliceIndex >= this.getTotalNSlices())
            throw new SliceOutOfRangeException();

        int x = (int) imagePoint.getX();
        int y = (int) imagePoint.getY();
        if (x < 0 || x >= this.imageWidth || y < 0 || y >= this.imageHeight)
            throw new SliceOutOfRangeException();

        this.slices[sliceIndex].setPixel(imagePixel, x, y);
    }

    /**
     * Get a rectangular array of values from the image.
     *
     * @param sliceIndex the index of the slice to use.
     * @param x1         the x-coordinate of the top left corner of the region to be considered.
     * @param y1         the y-coordinate of the top left corner of the region to be considered.
     * @param width      the width of the region to be considered
     * @param height     the height of the region to be considered
     * @param mode       the complex mode to use for complex data.
     * @return an array of pixel intensities.
     * @throws SliceOutOfRangeException if the sliceIndex is out of range.
     */
    private double[] getValuesAt(int sliceIndex, int x1, int y1, int width, int height, ComplexMode mode)
            throws SliceOutOfRangeException
    {
        if (sliceIndex < 0 || sliceIndex >= this.getTotalNSlices())
            throw new SliceOutOfRangeException();

        return this.slices[sliceIndex].getValues(x1, y1, width, height, mode);
    }


    /**
     * Is the selected slice currently visible?
     *
     * @return true if the selected slice is currently visible.
     */
    boolean isSelectedSliceVisible()
    {
        // Example: with the top-left index 4 and 6 visible cells, slices 4 to 9 count as visible.
        return (this.isSliceSelected() &&
                this.selectedSlice >= this.currentSliceIndex &&
                this.selectedSlice < this.currentSliceIndex + this.getVisibleSliceCount());
    }

    /**
     * Get the index of the current slice.
     *
     * @return the index of the current slice.
     */
    int getCurrentSliceIndex()
    {
        return this.currentSliceIndex;
    }

    /**
     * Select slice ROI at point.
     *
     * @param point       a Point where a slice is thought to lie
     * @param multiSelect whether multiselection is enabled
     * @param syncSlices  whether slice selection is synchronized
     * @param syncGroups  whether ROI group selection is synchronized
     * @return true if a slice ROI was selected at the specified point
     */
    boolean selectROIAt(final Point point, final boolean multiSelect, final boolean syncSlices, final boolean syncGroups)
    {
        boolean result = false;
        for (int slice = this.currentSliceIndex;
             slice < this.currentSliceIndex + this.getVisibleSliceCount() && slice < this.getTotalNSlices();
             slice++)
        {
            Point2D sliceRelativePoint;
            try
            {
                sliceRelativePoint = this.toSlicePoint(point, slice);
            }
            catch (NoSliceSelectedException e)
            {
                // With no slice-relative point, a point far outside any slice is used. The slice
                // still takes part in this pass, but nothing can lie under the point.
                sliceRelativePoint = new Point2D.Double(Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
            List<ROI> selected = this.slices[slice].selectROIAt(
                    new Point((int) sliceRelativePoint.getX(), (int) sliceRelativePoint.getY()),
                    multiSelect, syncSlices, syncGroups);

            if (selected.size() > 0)
            {
                if (!multiSelect)
                {
                    // deselect all the other slices
                    for (int sliceNumber = this.currentSliceIndex;
                         sliceNumber < this.currentSliceIndex + this.getVisibleSliceCount() &&
                                 sliceNumber < this.getTotalNSlices();
                         sliceNumber++)
                    {
                        if (sliceNumber != slice)
                            this.slices[sliceNumber].selectAllROIs(false, syncSlices);
                    }
                }
                // propagate the ROI group selection to other slices
                this.propagateGroupState(selected);
            }

            // the result is true if a slice ROI was selected on any of the slices
            result |= selected.size() > 0;
        }
        return result;
    }

    /**
     * Select (or deselect) all slice ROIs.
     *
     * @param select     whether the slices should be selected or not.
     * @param syncGroups whether ROI group selection is synchronized
     * @return true if any ROIs changed state as a result of this call.
     */
    boolean selectAllROIs(boolean select, boolean syncGroups)
    {
        boolean result = false;
        // If selectedSlice is past the last slice, no slice index matches it, so every slice is
        // deselected.
        if (this.selectedSlice != null && select)
        {
            // select all ROIs on all slices, but ensure that only the selected slice is selected
            for (int slice = 0; slice < this.getTotalNSlices(); slice++)
            {
                List<ROI> selected;
                if (slice == this.selectedSlice)
                    selected = this.slices[slice].selectAllROIs(true, syncGroups);
                else
                    selected = this.slices[slice].selectAllROIs(false, syncGroups);
                // selectAllROIs is called before the OR is evaluated, so short-circuiting never
                // skips a slice.
                result = result || selected.size() > 0;
                this.propagateGroupState(selected);
            }
        }
        else
        {
            // propagate the selection to all slices
            for (int slice = 0; slice < this.getTotalNSlices(); slice++)
            {
                List<ROI> selected = this.slices[slice].selectAllROIs(select, syncGroups);
                result = result || selected.size() > 0;
                this.propagateGroupState(selected);
            }
        }
        this.displayFrame.refreshFrame(true);
        return result;
    }

    /**
     * Step through the selection of the selected slice.
     *
     * @param nSteps       the number of ROIs to step the selection by.
     * @param fromSetSlice true if the request to step comes from setting the slice.
     *
     * @return true if any ROIs changed state.
     */
    boolean stepSelection(int nSteps, boolean fromSetSlice)
    {
        boolean result = false;
        if (this.isSliceSelected())
        {
            List<ROI> selected = this.slices[this.selectedSlice].stepSelection(nSteps, fromSetSlice);
            this.propagateGroupState(selected);
            result = selected.size() > 0;
        }
        return result;
    }

    /**
     * Synchronize the state of the front end of the display with changed group state.
     *
     * @param roi the ROI whose state has been changed.
     */
    void applyROIState(ROI roi)
    {
        List<ROI> roiList = new LinkedList<>();
        roiList.add(roi);
        this.propagateGroupState(roiList);
    }

    /**
     * Propagate the state of the specified ROI group to all ROIs that are in the same group.
     *
     * @param rois a list of ROIs. Those that are in the same group will need synchronizing.
     */
    private void propagateGroupState(List<ROI> rois)
    {
        for (ROI roi : rois)
        {
            Uid groupUid = roi.getGroupUid();
            if (groupUid != null)
            {
                // this ROI is in an ROI group
                ROIState newState = roi.getState();
                // Every group member matches, including the originating ROI itself, so its own
                // slice is redrawn too. The cost is the number of changed ROIs times all ROIs in
                // the image.
                for (ROI groupROI : this.getROIs())
                {
                    if (groupUid.equals(groupROI.getGroupUid()))
                    {
                        groupROI.setState(newState);
                        //redraw the slice that has this in it
                        int roiSlice = groupROI.getSlice();
                        this.displayFrame.setSliceAndRedraw(roiSlice, true);
                    } // if
                } // for
            } // if
        } // for
    } // propagateGroupState()

    /**
     * Select all ROIs that are connected to the supplied ROI by intersecting ROIs in adjacent slices.
     *
     * @param roi             the ROI connected ROIs will be found for.
     * @param alreadySelected a list of ROIs already selected - this method will not select these ROIs.
     * @param worker          the MonitorWorker used to check for cancellation of this query.
     * @return the group of selected ROIs, including those already selected.
     */
    List<ROI> selectConnectedROIs(ROI roi, List<ROI> alreadySelected, MonitorWorker worker)
    {
        // This is a depth-first search through neighbouring slices. Each newly found ROI is set to
        // SELECTED before recursing, so the isSelected test stops any ROI from being visited
        // twice. alreadySelected is changed in place and also returned. The recursion depth grows
        // with the length of the chain of connected ROIs.
        List<ROI> justSelected = new LinkedList<>();

        int slice = roi.getSlice();
        if (slice - 1 >= 0)
        {
            // find all ROIs in the previous slice that intersect with the ROI
            for (ROI selectMe : this.slices[slice - 1].getROIs())
            {
                if (!selectMe.isSelected() &&                // not already selected
                        !alreadySelected.contains(selectMe) && // not for this selection episode
                        roi.intersects(selectMe))            // intersects with the originating ROI
                {
                    selectMe.setState(ROIState.SELECTED);    // select it
                    justSelected.add(selectMe);              // add to list
                }
            } // for

            if (worker != null)
                worker.checkCancelled("Selecting in slice " + Integer.toString(slice));
        }

        if (slice + 1 < this.getTotalNSlices())
        {
            // find all ROIs in the next slice that intersect with the ROI
            for (ROI selectMe : this.slices[slice + 1].getROIs())
            {
                if (!selectMe.isSelected() &&                // not already selected
                        !alreadySelected.contains(selectMe) && // not from this selection episode
                        roi.intersects(selectMe))            // intersects with the originating ROI
                {
                    selectMe.setState(ROIState.SELECTED);    // select it
                    justSelected.add(selectMe);              // add to list
                }
            } // for

            if (worker != null)
                worker.checkCancelled("Selecting in slice " + Integer.toString(slice + 2));
        }

        // The new ROIs must be added before recursing, so deeper calls do not select them again.
        alreadySelected.addAll(justSelected);

        for (ROI selectMe : justSelected)
        {
            alreadySelected = this.selectConnectedROIs(selectMe, alreadySelected, worker);
        } // for

        // propagate the group state change across all slices
        this.propagateGroupState(alreadySelected);

        return alreadySelected;
    } // selectConnectedROIs()

    /**
     * Get a list of all non-deleted ROIs in this image.
     *
     * @return a list of all non-deleted ROIs in this image.
     */
    @Override
    public List<ROI> getROIs()
    {
        List<ROI> result = new LinkedList<>();
        int totalNSlices = this.getTotalNSlices();
        for (int slice = 0; slice < totalNSlices; slice++)
        {
            result.addAll(this.slices[slice].getROIs());
        }
        return result;
    } // getROIs()

    /**
     * Get a list of all non-deleted ROIs in the specified slice.
     *
     * @param sliceIndex the index of the slice to be considered.
     * @return a list of all non-deleted ROIs in the specified slice.
     */
    List<ROI> getSliceROIs(int sliceIndex)
    {
        return this.slices[sliceIndex].getROIs();
    }

    /**
     * Get a list of all deleted ROIs.
     *
     * @return a List of all deleted ROIs.
     */
    public List<ROI> getAllDeletedROIs()
    {
        List<ROI> result = new LinkedList<>();
        int totalNSlices = this.getTotalNSlices();
        for (int slice = 0; slice < totalNSlices; slice++)
        {
            result.addAll(this.slices[slice].getDeletedROIs());
        }
        return result;
    }

    /**
     * Get all selected ROIs in this image.
     *
     * @return a (possibly empty) list of selected ROIs in this image.
     */
    List<ROI> getAllSelectedROIs()
    {
        List<ROI> result = new LinkedList<>();
        for (int slice = 0; slice < this.getTotalNSlices(); slice++)
        {
            result.addAll(this.getSliceSelectedROIs(slice));
        }
        return result;
    }

    /**
     * Get all selected (non-deleted) ROIs in the specified slice.
     *
     * @param sliceIndex the index of the slice to be considered.
     * @return a (possibly empty) list of non-deleted selected ROIs in the specified slice.
     */
    List<ROI> getSliceSelectedROIs(int sliceIndex)
    {
        return this.slices[sliceIndex].getSelectedROIs();
    }

    /**
     * Get all the (non-deleted) ROIs in the selected slice.
     *
     * @return a (possibly empty) list of the ROIs in the selected slice,
     * or null if no slice is selected.
     */
    List<ROI> getSelectedSliceROIs()
    {
        if (this.isSliceSelected())
            return this.getSliceROIs(this.selectedSlice);
        else
            return null;
    }

    /**
     * Get all selected ROIs that are marked as deleted in this image.
     *
     * @return a (possibly empty) list of selected ROIs that are marked as deleted in this image.
     */
    List<ROI> getAllSelectedDeletedROIs()
    {
        List<ROI> result = new LinkedList<>();
        for (int slice = 0; slice < this.getTotalNSlices(); slice++)
        {
            result.addAll(this.slices[slice].getSelectedDeletedROIs());
        }
        return result;
    }

    /**
     * Does this image have any ROIs at all?
     *
     * @return true if this image has any ROIs at all.
     */
    boolean hasAnyROIs()
    {
        int totalNSlices = this.getTotalNSlices();
        for (int slice = 0; slice < totalNSlices; slice++)
        {
            if (this.slices[slice].hasAnyROIs())
                return true;
        }
        return false;
    }

    /**
     * Does this image have any ROIs at all?
     *
     * @return true if this image has any ROIs.
     */
    boolean hasROIsInAnySlice()
    {
        int totalNSlices = this.getTotalNSlices();
        for (int slice = 0; slice < totalNSlices; slice++)
            if (this.slices[slice].hasROIs())
                return true;
        return false;
    }

    /**
     * Get the ROI handle at the specified point.
     *
     * @param imagePoint the point to test.
     * @return the handle at the specified point, or null if no handle is at that point.
     */
    Handle getHandleAt(final Point imagePoint)
    {
        // A point outside every cell, or with no slice-relative position, gives null rather than
        // an exception.
        try
        {
            int sliceIndex = this.sliceIndexAt(imagePoint);
            Point2D sliceRelativeCoords = this.toSlicePoint(imagePoint, sliceIndex);
            return this.slices[sliceIndex].getHandleAt(
                    new Point((int) sliceRelativeCoords.getX(), (int) sliceRelativeCoords.getY()));
        }
        catch (NoSliceSelectedException nssEx)
        {
            return null;
        }
        catch (SliceOutOfRangeException e)
        {
            return null;
        }
    }

    /**
     * Get the number of visible slices.
     *
     * @return the number of visible slices.
     */
    int getVisibleSliceCount()
    {
        // The count is 0 when the image is not in a layout.
        int nVisibleSlices = 0;
        if (this.layout != null)
            nVisibleSlices = this.layout.getVisibleCount();
        return nVisibleSlices;
    }

    /**
     * Does this ViewableImage have a uniform window - i.e. do all slices have the same window?
     *
     * @return true if all slices have the same window.
     */
    boolean hasUniformWindow()
    {
        // At least one slice is needed, since slice 0 is read unconditionally.
        double min = this.slices[0].windowMin;
        double max = this.slices[0].windowMax;
        int nSlices = this.getTotalNSlices();
        for (int i = 1; i < nSlices; i++)
        {
            if (this.slices[i].windowMin != min || this.slices[i].windowMax != max)
                return false;
        }
        return true;
    }

    /**
     * Set the colour mapping for this image.
     *
     * @param mapping the colour mapping to apply.
     * @param redraw  whether to immediately redraw the image.
     */
    void setColourMapping(ColourMapping mapping, boolean redraw)
    {
        int nSlices;
        // apply the same mapping to all slices
        this.slice.setColourMapping(mapping, redraw);
        // The shared slice always keeps a fixed window of 0 to 1, whatever the image window is.
        this.slice.setWindow(0.0, 1.0, redraw);

        nSlices = this.getTotalNSlices();
        for (int i = 0; i < nSlices; i++)
        {
            this.slices[i].setColourMapping(mapping, redraw);
            // Each slice's own window is reapplied so the new mapping is rendered with it.
            this.slices[i].setWindow(this.slices[i].windowMin, this.slices[i].windowMax, redraw);
        }
    }

    /**
     * Refresh all the window levels.
     *
     * @param showMessage passed on to each slice when its window is set.
     * @param complexMode the complex mode - this may be needed for complex images.
     */
    void refreshWindow(boolean showMessage, ComplexMode complexMode)
    {
        int nSlices = this.getTotalNSlices();
        for (int i = 0; i < nSlices; i++)
        {
            // For complex data shown as phase, the window is fixed at -pi to pi. The stored window
            // is used otherwise.
            if (this.pixelDataType.isComplex() && complexMode == ComplexMode.PHASE)
                this.slices[i].setWindow(-Math.PI, Math.PI, showMessage);
            else
                this.slices[i].setWindow(this.slices[i].windowMin, this.slices[i].windowMax, showMessage);
        }
    }

    /**
     * Get the HTML-formatted description of the slice.
     *
     * @return A description of the slice, formatted in HTML
     * for display in a JLabel.
     */
    String getHtmlDescription()
    {
        // The prefix makes a JLabel render the text as HTML.
        return "<html>" + this.htmlDescription;
    }


	/**
	 * Returns a desciption of the image.
	 *
	 * @return the description of the image.
	 */
	@Override
	public String getDescription()
	{
		return this.description;
	}

    /**
     * Get an HTML-formatted description of the current slice.
     *
     * @return an HTML-formatted description of current slice.
     */
    String getSliceHtmlDescription()
    {
        if (this.isSliceSelected())
        {
            // When there are more slices than depth positions, descriptions exist per position and
            // repeat for each block of depth slices. For example, with depth 10, slice 23 uses
            // description 3.
            if (this.getTotalNSlices() > this.depth)
                return "<html>" + this.sliceHtmlDescriptions[this.selectedSlice % this.depth];
            else
                return "<html>" + this.sliceHtmlDescriptions[this.selectedSlice];
        }
        else
            return "<html>No slice selected.";
    }

    /**
     * Add an ROI to the specified slice.
     *
     * @param roi          the ROI to be added.
     * @param forceAdd     whether to mark the image as modified.
     * @throws DuplicateROIException if the ROI is identical to one that has already been added, unless it is deleted.
     * @throws ROIException          if no slice is selected for an ROI without a slice,
     *                               or the ROI is outside the range of the slice number.
     */
    void addROI(ROI roi, boolean forceAdd)
            throws DuplicateROIException, ROIException
    {
        int sliceIndex = roi.getSlice();
        // A negative slice number marks an ROI with no slice yet. It then takes the currently
        // selected slice, which is only range-checked against the top below.
        if (sliceIndex < 0)
        {
            if (this.selectedSlice == null)
                throw new ROIException("you must select a slice first");
            else // assign the roi to the selected slice
                sliceIndex = this.selectedSlice;
        }

        if (sliceIndex >= this.getTotalNSlices())
            throw new ROIException("slice number for ROI is outside the range for this image");

        // clear any overlays on this slice
        this.clearSliceOverlay(sliceIndex);

        // An identical live ROI is an error. A deleted copy is allowed through to the next check
        // instead.
        if (this.slices[sliceIndex].containsROI(roi) && !roi.isDeleted()) // ok to add a deleted ROI
            throw new DuplicateROIException();

        // don't add deleted ROI if ROI already on this slice - note duplicates already ruled out above
        if (roi.isDeleted() &&
                (this.slices[sliceIndex].containsROI(roi) || this.slices[sliceIndex].containsDeletedROI(roi)))
            return;

        // The slice is only written back once every check has passed, so a rejected ROI keeps its
        // original slice number.
        roi.setSlice(sliceIndex);

        boolean intensityCorrection = false;
        boolean splineInterpolation = false;
        if (this.displayFrame instanceof MainDisplayFrame)
        {
            intensityCorrection = ((MainDisplayFrame) this.displayFrame).isPreservingIntensity();
            splineInterpolation = ((MainDisplayFrame) this.displayFrame).isInterpolatingOutline();
        }
        this.slices[sliceIndex].addROI(roi,
                this.pixelWidth,
                this.pixelHeight,
                intensityCorrection,
                splineInterpolation);
        // loadROIs passes false, so loading from a file does not mark the image as modified. User
        // edits and pastes pass true.
        if (forceAdd)
            this.modified = true;
    }

    /**
     * Paste ROIs onto a particular slice.
     *
     * @param roiList    the list of ROIs (each with assigned slice number) to paste.
     * @param sliceIndex the slice index to paste the ROIs onto.
     * @return the list of ROIs that were successfully added.
     * @throws ROIException if any of the ROIs to be pasted are outside this image slice.
     * @throws CancelledException that may be thrown if the user requests that pasting is cancelled
     *                            when there is a duplicate ROI.
     */
    List<ROI> pasteROIsToSlice(List<ROI> roiList, int sliceIndex)
            throws ROIException, CancelledException
    {
        List<ROI> result = new LinkedList<>();
        if (roiList != null)
        {
            for (ROI roi : roiList)
            {
                try
                {
                    // Copies are added, so the ROIs in roiList keep their own slice numbers.
                    ROI roiCopy = roi.getCopy();
                    roiCopy.setSlice(sliceIndex);
                    this.addROI(roiCopy, true);
                    result.add(roiCopy);
                }
                catch (DuplicateROIException dre_ex)
                {
                    Object[] options = {"OK", "Cancel further pastes"};
                    int reply = JOptionPane.showOptionDialog(this.displayFrame,
                            "Slice " + (sliceIndex + 1) + " already contains an identical ROI. An ROI has not been added.",
                            "Note!",
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            options,
                            options[0]);
                    // Option index 1 is "Cancel further pastes". Choosing "OK" (0) or closing the
                    // dialog (-1) continues with the next ROI.
                    switch (reply)
                    {
                        case 1: // cancel further pastes
                            // The exception carries the ROIs added so far, so a caller can keep
                            // the partial result.
                            throw new CancelledException("paste cancelled", result);
                        default: // continue with other pastes
                            break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Paste ROIs onto a range of slices.
     *
     * @param roiList      the list of ROIs (each with assigned slice number) to paste. The ROIs pasted are copies.
     * @param firstSliceIndex the first slice index to paste the ROIs onto (indexing starts from 0).
     * @param lastSliceIndex the last slice index to paste the ROIs onto (indexing starts from 0).
     * @throws ROIException if any of the ROIs to be pasted are outside this image slice.
     * @throws CancelledException that may be thrown if the user requests that pasting is cancelled
     *                            when there is a duplicate ROI.
     * @return the list of ROIs that were successfully added. These are copies of the ROIs in roiList,
     * with new slice numbers.
     */
    List<ROI> pasteROIsToSlices(List<ROI> roiList, int firstSliceIndex, int lastSliceIndex)
            throws ROIException, CancelledException
    {
        List<ROI> result = new LinkedList<>();
        // A null roiList makes every pass add nothing, and the result is empty.
        for (int i = firstSliceIndex; i <= lastSliceIndex; i++)
            if (roiList != null)
            {
                for (ROI roi : roiList)
                {
                    try
                    {
                        ROI roiCopy = roi.getCopy();
                        roiCopy.setSlice(i);
                        this.addROI(roiCopy, true);
                        result.add(roiCopy);
                    }
                    catch (DuplicateROIException dre_ex)
                    {
                        Object[] options = {"OK", "Cancel further pastes"};
                        int reply = JOptionPane.showOptionDialog(this.displayFrame,
                                "Slice " + (i + 1) + " already contains an identical ROI. An ROI has not been added.",
                                "Note!",
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null,
                                options,
                                options[0]);
                        switch (reply)
                        {
                            case 1: // cancel further pastes
                                // The carried list holds the ROIs added on all slices up to this
                                // point in the range.
                                throw new CancelledException("paste cancelled", result);
                            default: // continue with other pastes
                                break;
                        }
                    }
                }
            }

        return result;
    }

    /**
     * Paste the supplied list of ROIs to all slices.
     *
     * @param roiList the list of ROIs to paste.
     * @return the list of ROIs that were successfully added.
     * @throws ROIException if any of the ROIs to be pasted are outside this image slice.
     */
    List<ROI> pasteROIsToAllSlices(List<ROI> roiList)
            throws ROIException
    {
        List<ROI> result = new LinkedList<>();
        int nSlices = this.getTotalNSlices();
        try
        {
            for (int s = 0; s < nSlices; s++)
            {
                // Each slice's result is added only after that slice finishes. If a slice is
                // cancelled, its partial list comes from the exception instead.
                List<ROI> sliceResult = this.pasteROIsToSlice(roiList, s);
                result.addAll(sliceResult);
            }
        }
        catch (CancelledException cEx)
        {
            // pasting was cancelled, but still need to return previously pasted ROIs
            result.addAll((List<ROI>) cEx.getUserObject());
        }
        return result;
    }

    /**
     * Load ROIs from the specified XML file.
     *
     * @param file the File to load.
     * @return the number of ROIs loaded.
     * @throws ROIException if there was a problem loading the ROIs.
     * @throws IOException  if there was a problem reading the file, or if one or more ROIs were
     *                      outside the slice range or the field of view of this image.
     */
    int loadROIs(File file)
            throws ROIException, IOException
    {
        List<ROI> lrois;
        int totalROIs = 0;
        try
        {
            lrois = ROI.getROIs(file, this.pixelWidth, this.pixelHeight, this.imageWidth, this.imageHeight);
        }
        catch (IOException ioEx)
        {
            throw ioEx;
        } // try to read XML to find ROIs

        boolean slicesOutOfRange = false;
        boolean roiOutsideFov = false;
        Rectangle2D.Double fov = new Rectangle2D.Double(0.0, 0.0, this.imageWidth, this.imageHeight);
        // A null list from the file means nothing to load, and it is not treated as an error.
        if (lrois == null)
        {
            return 0;
        }

        // The count drops for out-of-range and deleted ROIs only. ROIs rejected as duplicates and
        // radial dividers still count, whether or not they were added.
        totalROIs = lrois.size(); // number of ROIs to load (before checking for duplicates)
        // becomes 1 ("OK to All") once duplicates should no longer be reported
        int duplicateAction = JOptionPane.CLOSED_OPTION;

        // check that ROIs in the file are not out of range of this image
        int nSlices = this.getTotalNSlices();
        for (ROI roi : lrois)
        {
            int roiSlice = roi.getSlice();
            if (roiSlice < 0 || roiSlice >= nSlices)
            {
                slicesOutOfRange = true;
                totalROIs--;
                continue;
            }

            // A radial divider is not added as an ROI. It is dropped without notice unless the
            // radial divider dialog is showing.
            if (roi instanceof RadialDivider)
            {
                // this is a radial divider - it is only loaded if the radial divider dialog is open
                if (this.displayFrame != null && this.displayFrame instanceof MainDisplayFrame)
                {
                    MainDisplayFrame mdf = (MainDisplayFrame) this.displayFrame;
                    if (mdf.cardiacDialog != null && mdf.cardiacDialog.isVisible())
                    { // this is a radial divider, and the radial divider dialog is open, so add to that dialog
                        mdf.cardiacDialog.addRadialDivider((RadialDivider) roi, roiSlice);
                    }
                }
            }
            else
            {
                // not a radial divider
                try
                {
                    this.addROI(roi, false);
                    if (roi.isDeleted())
                        totalROIs--;

                    // The field-of-view test runs after the ROI has been added, so an ROI outside
                    // the image is kept but reported.
                    Rectangle2D roiBTR = roi.getBoundingRectangle(imageWidth, imageHeight, pixelWidth, pixelHeight);
                    // give a zero-size ROI a minimal extent so that the intersection test works
                    if (roiBTR.getWidth() == 0.0)
                        roiBTR.setRect(roiBTR.getX(), roiBTR.getY(), Float.MIN_VALUE, roiBTR.getHeight());
                    if (roiBTR.getHeight() == 0.0)
                        roiBTR.setRect(roiBTR.getX(), roiBTR.getY(), roiBTR.getWidth(), Float.MIN_VALUE);
                    if (!fov.intersects(roiBTR))
                        roiOutsideFov = true;
                }
                catch (DuplicateROIException e_dup_roi)
                {
                    if (duplicateAction != 1)
                    {
                        Object[] options = {"OK", "OK to All"};
                        // "OK" returns 0 and "OK to All" returns 1. Closing the dialog returns -1,
                        // so the next duplicate is reported again.
                        duplicateAction = JOptionPane.showOptionDialog(this.displayFrame,
                                "Duplicate ROI not added to slice " + (roiSlice + 1),
                                "ROI not added",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.INFORMATION_MESSAGE,
                                null,
                                options,
                                options[0]);
                    }
                } // ROI list exception
            } // not a radial divider
        }

        String message = null;
        if (slicesOutOfRange)
            message = "one or more ROIs were in slices outside the range for this image, and was not added";
        if (roiOutsideFov)
        {
            if (message != null)
                message = message + "\n";
            else
                message = "";
            message = message + "one or more ROIs is entirely outside the field of view and will not be visible";
        }
        // The exception is thrown after every valid ROI has already been added, so those ROIs stay
        // on the image and the count is not returned.
        if (slicesOutOfRange || roiOutsideFov)
            throw new IOException(message);
        else
            return totalROIs;
    } // loadROIs()

    /**
     * Delete the selected slice ROIs on all slices.
     */
    void deleteSelectedROIs()
    {
        for (int slice = 0; slice < this.getTotalNSlices(); slice++)
        {
            this.slices[slice].deleteSelectedROIs();
            this.clearSliceOverlay(slice);
        }
        this.modified = true;
    }

    /**
     * Delete the specified ROI from the dataset.
     *
     * @param roi the ROI to be deleted.
     */
    void deleteROI(ROI roi)
    {
        // The ROI's slice number must be a valid index into slices.
        this.slices[roi.getSlice()].deleteROI(roi);
        clearSliceOverlay(roi.getSlice());
        this.modified = true;
    }

    /**
     * Clear all ROIs.
     */
    void clearAllROIs()
    {
        int nSlices = this.getTotalNSlices();
        for (int slice = 0; slice < nSlices; slice++)
        {
            this.clearSliceROIs(slice);
        }
    }

    /**
     * Clear all ROIs on the specified slice.
     *
     * @param slice the index of the slice to be cleared, counting from 0.
     */
    void clearSliceROIs(int slice)
    {
        this.slices[slice].clearROIs();
        // also clear the cached overlay
        this.clearSliceOverlay(slice);
        this.modified = true;
    }

    /**
     * Clear overlays (forcing regeneration).
     */
    void clearAllOverlays()
    {
        int nSlices = this.getTotalNSlices();
        for (int slice = 0; slice < nSlices; slice++)
        {
            this.slices[slice].clearOverlay();
        }
    }

    /**
     * Clear the overlay on the specified slice
     *
     * @param slice the index of the slice to be cleared.
     */
    void clearSliceOverlay(int slice)
    {
        // Only the upper bound is checked, so an index past the end is ignored.
        if (slice < this.slices.length)
            this.slices[slice].clearOverlay();
    }
    /**
     * In case we're drawing more than one moving line for linked images.
     */
    private java.awt.geom.Point2D precedingPoint3 = null;
    /**
     * Neighbours of the vertex being moved, up to three on each side, in normalised coordinates.
     * Second and third neighbours are set only for splines.
     */
    private java.awt.geom.Point2D precedingPoint2 = null;



    void refreshSelectedSlice() {
        final int nSlices = this.getTotalNSlices();
        // The stored selection is checked against the current slice count, because it can refer to
        // a slice that no longer exists.
        if (this.selectedSlice != null && this.selectedSlice < nSlices) {
            this.slices[this.selectedSlice].clearOverlay();
        } // if
    } // refreshSelectedSlice()




    /**
     * Sets the pending ROIs to the selected ROIs.
     *
     * @param selectedROIs ROIs selected for editing.
     * @return true if the method executed successfully.
     */
    boolean applyPendingROIs(List<ROI> selectedROIs) {
        if (this.pendingROIs != null) {
            for (int i = 0; i < selectedROIs.size(); i++) {
                // Precondition: pendingROIs must hold at least as many entries as selectedROIs, in
                // the same order. Each selected ROI takes the state of the pending ROI at the same
                // index.
                selectedROIs.get(i).set(this.pendingROIs.get(i));
            }
            // Pending ROIs are consumed once applied, so a second call returns false.
            this.pendingROIs = null;
            this.modified = true;
            return true;
        }
        return false;
    } // applyPendingROIs()






    /**
     * Sets the pending rotation to the rotatable ROI.
     *
     * @param rotatableROI ROI selected for editing.
     * @return true if the method executed successfully.
     */
    boolean applyPendingRotation(RotatableROI rotatableROI) {
        // Only a single pending rotatable ROI is accepted. Only its angle is copied; position and
        // size of the target are unchanged.
        if (this.pendingROIs != null &&
                this.pendingROIs.size() == 1 &&
                this.pendingROIs.get(0) instanceof RotatableROI) {
            rotatableROI.setTheta(((RotatableROI) this.pendingROIs.get(0)).getTheta());
            this.pendingROIs = null;
            this.modified = true;
            return true;
        }
        return false;
    } // applyPendingRotation()




    void captureHandlePoints(final Graphics g,
                             final Point p,
                             final ROI selectedROI,
                             final Handle handle) {
        final int selectedSlice = selectedROI.getSlice();

        // see if we need to erase the previous moving line
        this.drawMovingHandleLine(g, selectedSlice);

        try {
            final int newSlice = this.getSliceAt(p);

            // check if the point is on the same slice as the ROI
            if (newSlice == selectedROI.getSlice()) {
                // Precondition: the selected ROI must be an EditableOutlineROI, or this cast
                // throws ClassCastException.
                final EditableOutlineROI editableOutlineROI = (EditableOutlineROI) selectedROI;
                final Handle precedingHandle = editableOutlineROI.getPrecedingVisibleHandle(handle);
                final Handle followingHandle = editableOutlineROI.getFollowingVisibleHandle(handle);

                java.awt.geom.Point2D precedingPointV = null;
                java.awt.geom.Point2D precedingPointV2 = null;
                java.awt.geom.Point2D precedingPointV3 = null;
                java.awt.geom.Point2D followingPointV = null;
                java.awt.geom.Point2D followingPointV2 = null;
                java.awt.geom.Point2D followingPointV3 = null;

                // All neighbour points are cleared before capture. A handle that is missing now,
                // such as an end of an open outline, then leaves no stale point from an earlier
                // drag.
                this.precedingPoint = null;
                this.precedingPoint2 = null;
                this.precedingPoint3 = null;
                this.followingPoint = null;
                this.followingPoint2 = null;
                this.followingPoint3 = null;

                // Splines need up to three neighbouring handles on each side to shape the curve
                // near the moving vertex. Straight outlines need only the nearest one on each
                // side.
                this.dirty = (editableOutlineROI instanceof SplineROI);
                try {
                    if (precedingHandle != null) { // get the handle location
                        precedingPointV = toSliceCoordinatesOnSlice(
                                precedingHandle.getLocation(),
                                newSlice);
                        this.precedingPoint = toNormalisedPoint(precedingPointV);
                        if (this.dirty) {
                            final Handle precedingHandle2 = editableOutlineROI.getPrecedingVisibleHandle(precedingHandle);
                            if (precedingHandle2 != null) {
                                precedingPointV2 = toSliceCoordinatesOnSlice(precedingHandle2.getLocation(), newSlice);
                                this.precedingPoint2 = toNormalisedPoint(precedingPointV2);
                                final Handle precedingHandle3 = editableOutlineROI.getPrecedingVisibleHandle(precedingHandle2);
                                // Neighbours are chained: the third is fetched only when the
                                // second exists. So precedingPoint3 is never set without
                                // precedingPoint2 and precedingPoint.
                                if (precedingHandle3 != null) {
                                    precedingPointV3 = toSliceCoordinatesOnSlice(precedingHandle3.getLocation(), newSlice);
                                    this.precedingPoint3 = toNormalisedPoint(precedingPointV3);
                                } // if 3rd handle
                            } // if 2nd handle
                        } // if dirty
                    } // if previous handle
                } catch (NoSliceSelectedException nsse) {
                    // no point in this slice
                } // try past the first point

                // the moving point, at the mouse pointer location on the slice
                try {
                    final java.awt.geom.Point2D cursorPointOnSlice = this.toPaneFromPointOnSlice(p, newSlice);
                    // The cursor is kept in pane coordinates, with the slice index in z.
                    // drawMovingHandleLine draws only when its slice argument equals this z.
                    this.cursorPoint = new Point3d(cursorPointOnSlice.getX(), cursorPointOnSlice.getY(), newSlice);
                } catch (NoSliceSelectedException nsse) {
                    // no point in this slice
                } // try past the moving point

                try {
                    if (followingHandle != null) { // get the handle location
                        followingPointV = toSliceCoordinatesOnSlice(followingHandle.getLocation(), newSlice);
                        this.followingPoint = toNormalisedPoint(followingPointV);
                        if (this.dirty) {
                            final Handle followingHandle2 = editableOutlineROI.getFollowingVisibleHandle(followingHandle);
                            if (followingHandle2 != null) {
                                followingPointV2 = toSliceCoordinatesOnSlice(followingHandle2.getLocation(), newSlice);
                                this.followingPoint2 = toNormalisedPoint(followingPointV2);
                                final Handle followingHandle3 = editableOutlineROI.getFollowingVisibleHandle(followingHandle2);
                                if (followingHandle3 != null) {
                                    followingPointV3 = toSliceCoordinatesOnSlice(followingHandle3.getLocation(), newSlice);
                                    this.followingPoint3 = toNormalisedPoint(followingPointV3);
                                } // if 3rd handle
                            } // if 2nd handle
                        } // if dirty
                    } // if following handle
                } catch (NoSliceSelectedException nsse) {
                    // no point in this slice
                } // try past the following handles
            } // if this ROI's slice
        } catch (SliceOutOfRangeException soore) {
            // point not on a slice
        }

        // draw the new moving handle line
        this.drawMovingHandleLine(g, selectedSlice);
    } // captureHandlePoints()

    /**
     * XOR-draws the line (or spline) through the vertex being moved, and passes the
     * moving points on to linked images.
     */
    void drawMovingHandleLine(final Graphics g,
                              int slice) {
        if (this.cursorPoint != null) {
            if (slice == (int) this.cursorPoint.z) {

                // see if the moving point lies within the current viewable image
                final java.awt.geom.Point2D originPointOnPane = findPointForSlice(this.layout, slice);
                if (originPointOnPane != null) {
                    final int originX = (int) originPointOnPane.getX();
                    final int originY = (int) originPointOnPane.getY();

                    g.setColor(ROIState.SELECTED.getDrawColor((byte) 0));
                    // XOR mode makes a second identical draw restore the original pixels.
                    // captureHandlePoints relies on this to erase the previous line.
                    g.setXORMode(java.awt.Color.GRAY);

                    // set the graphics clip to only allow paint in the single slice area
                    final Shape origClip = g.getClip();
                    // Clipping to this slice's cell keeps the line out of neighbouring cells in a
                    // multi-slice layout. The original clip is restored afterwards.
                    g.setClip(getColumnX(originX),
                            getRowY(originY),
                            this.layout.getCellWidth(),
                            this.layout.getCellHeight());

                    // draw the new moving handle line
                    final java.awt.geom.Point2D movingPointSliceV = toSliceRelativeFromPane(new java.awt.geom.Point2D.Double(this.cursorPoint.x, this.cursorPoint.y), slice);

                    final java.awt.Graphics2D g2 = (java.awt.Graphics2D) g;
                    g2.setStroke(new BasicStroke(UIScaling.getScaledLineThickness()));

                    // index of the moving point in the spline point list
                    int cursorIndex = 3;
                    if (this.dirty) {
                        final java.util.List<java.awt.geom.Point2D> pointList = new java.util.LinkedList<java.awt.geom.Point2D>();
                        if (this.precedingPoint3 == null) {
                            cursorIndex = 2;
                        } else {
                            pointList.add(toSliceRelativeFromPane(this.precedingPoint3, slice));
                        } // if third point

                        if (this.precedingPoint2 == null) {
                            cursorIndex = 1;
                        } else {
                            pointList.add(toSliceRelativeFromPane(this.precedingPoint2, slice));
                        } // if second point

                        if (this.precedingPoint == null) {
                            cursorIndex = 0;
                        } else {
                            pointList.add(toSliceRelativeFromPane(this.precedingPoint, slice));
                        } // if first point


                        // add the cursor point
                        pointList.add(movingPointSliceV);

                        if (this.followingPoint != null) {
                            pointList.add(toSliceRelativeFromPane(this.followingPoint, slice));
                        }
                        if (this.followingPoint2 != null) {
                            pointList.add(toSliceRelativeFromPane(this.followingPoint2, slice));
                        }
                        if (this.followingPoint3 != null) {
                            pointList.add(toSliceRelativeFromPane(this.followingPoint3, slice));
                        }

                        // With all six neighbours present, size is 7 and the cursor sits at index
                        // 3.
                        final int size = pointList.size();

                        // update the x and y arrays and the distance (theta) array
                        final double[] x = new double[size];
                        final double[] y = new double[size];
                        // theta is the cumulative chord length along the points and is used as the
                        // spline parameter. For example, (0,0), (3,4), (6,8) give theta = 0, 5,
                        // 10.
                        final double[] theta = new double[size];
                        theta[0] = 0.0;
                        for (int pointIndex = 0; pointIndex < size; pointIndex++) {
                            x[pointIndex] = pointList.get(pointIndex).getX();
                            y[pointIndex] = pointList.get(pointIndex).getY();

                            if (pointIndex != 0) {
                                final double dx = x[pointIndex] - x[pointIndex - 1];
                                final double dy = y[pointIndex] - y[pointIndex - 1];
                                theta[pointIndex] = theta[pointIndex - 1] +
                                        Math.sqrt(dx * dx + dy * dy);
                            } // if
                        } // for

                        try {
                            // use the splines class to interpolate a value
                            final com.velsavia.fourier.CubicSpline xSpline =
                                    com.velsavia.fourier.CubicSpline.createSpline(theta, x);
                            final com.velsavia.fourier.CubicSpline ySpline =
                                    com.velsavia.fourier.CubicSpline.createSpline(theta, y);

                            // If every point coincides, theta is all zeros and nothing is drawn.
                            if (theta[size - 1] > 0.0) { // if non-zero distance across widget

                                if (cursorIndex > 0) { // draw spline between preceding point and the moving point

                                    double lastCurvedX = x[cursorIndex];
                                    double lastCurvedY = y[cursorIndex];
                                    // Each segment is drawn as 100 straight pieces. A segment of
                                    // chord length 5 gives steps of 0.05 in theta.
                                    final double curveSpacing = (theta[cursorIndex] - theta[cursorIndex - 1]) / 100.0;
                                    // Two coincident consecutive points give zero spacing. Without
                                    // this check the loop counter would never change and the loop
                                    // would not end.
                                    if (curveSpacing > 0.0) {
                                        // The loop walks backwards from the cursor to the
                                        // preceding point. The first piece therefore starts
                                        // exactly at the moving point.
                                        for (double i = theta[cursorIndex] - curveSpacing;
                                             i >= theta[cursorIndex - 1];
                                             i -= curveSpacing) {

                                            final double curvedX = xSpline.evaluate(i);
                                            final double curvedY = ySpline.evaluate(i);

                                            g2.draw(new java.awt.geom.Line2D.Double(lastCurvedX,
                                                    lastCurvedY,
                                                    curvedX,
                                                    curvedY));
                                            lastCurvedX = curvedX;
                                            lastCurvedY = curvedY;
                                        } // for
                                    } // if
                                } // if preceding points

                                // Only drawn when at least one following point exists after the
                                // cursor.
                                if (cursorIndex < theta.length - 1) { // draw spline between moving point and following point
                                    double lastCurvedX = x[cursorIndex];
                                    double lastCurvedY = y[cursorIndex];
                                    final double curveSpacing = (theta[cursorIndex + 1] - theta[cursorIndex]) / 100.0;
                                    if (curveSpacing > 0.0) {
                                        for (double i = theta[cursorIndex] + curveSpacing;
                                             i <= theta[cursorIndex + 1];
                                             i += curveSpacing) {

                                            final double curvedX = xSpline.evaluate(i);
                                            final double curvedY = ySpline.evaluate(i);

                                            g2.draw(new java.awt.geom.Line2D.Double(lastCurvedX,
                                                    lastCurvedY,
                                                    curvedX,
                                                    curvedY));
                                            lastCurvedX = curvedX;
                                            lastCurvedY = curvedY;
                                        } // for
                                    } // if curve spacing large enough
                                } // if drawing following spline
                            } // if zero distance
                        } catch (IllegalArgumentException iae) {
                            // the spline could not be built; just continue
                        } // try
                    } else {
                        if (this.precedingPoint != null) {
                            final java.awt.geom.Point2D viewPrecedingPoint = toSliceRelativeFromPane(
                                    this.precedingPoint, slice);
                            g.drawLine((int) viewPrecedingPoint.getX(), (int) viewPrecedingPoint.getY(),
                                    (int) movingPointSliceV.getX(), (int) movingPointSliceV.getY());
                        } // if previous handle
                        if (this.followingPoint != null) {
                            final java.awt.geom.Point2D viewFollowingPoint = toSliceRelativeFromPane(
                                    this.followingPoint, slice);
                            g.drawLine((int) movingPointSliceV.getX(), (int) movingPointSliceV.getY(),
                                    (int) viewFollowingPoint.getX(), (int) viewFollowingPoint.getY());
                        } // if following handle
                    } // if dirty

                    // reset the clip
                    g.setClip(origClip);


                    // see if we're supposed to be linked to other images to draw the moving line
                    if (this.displayFrame instanceof MasterMainDisplayFrame &&
                            LinkState.LinkStateButton.Main.getInstance().isLinked() &&
                            ROILockButton.isLocked()) {
                        for (final MainDisplayFrame otherFrame : ((MasterMainDisplayFrame) this.displayFrame).getFrameList()) {
                            final ViewableImage otherImage = otherFrame.getViewableImage();
                            if (otherImage != null) {
                                final int otherSlice = otherImage.currentSliceIndex;
                                // When the other frame shows a single slice, the line is mirrored
                                // onto whatever slice it shows. Otherwise it is mirrored only if
                                // that frame's current slice matches.
                                if (otherFrame.getImagePanel().getLayoutPanel().getLayout().getNSlicesShown() == 1) {
                                    slice = otherSlice;
                                }
                                if (otherSlice == slice) {
                                    // The neighbour points are shared with the other image rather
                                    // than copied. The cursor is copied so that its z can be set
                                    // to the other image's slice.
                                    otherImage.precedingPoint = this.precedingPoint;
                                    otherImage.precedingPoint2 = this.precedingPoint2;
                                    otherImage.precedingPoint3 = this.precedingPoint3;
                                    otherImage.cursorPoint = new Point3d(this.cursorPoint);
                                    otherImage.cursorPoint.z = slice;
                                    otherImage.followingPoint = this.followingPoint;
                                    otherImage.followingPoint2 = this.followingPoint2;
                                    otherImage.followingPoint3 = this.followingPoint3;
                                } else {
                                    // Clears the points of images not on this slice, so their
                                    // redraw shows no moving line.
                                    otherImage.precedingPoint = null;
                                    otherImage.precedingPoint2 = null;
                                    otherImage.precedingPoint3 = null;
                                    otherImage.cursorPoint = null;
                                    otherImage.followingPoint = null;
                                    otherImage.followingPoint2 = null;
                                    otherImage.followingPoint3 = null;
                                } // if otherSlice == slice
                                otherFrame.setSliceLinkedRedraw(otherSlice, false);
                            } // if
                        } // for
                    } // if
                } // if original slice point not null
            } // if on the selected slice
        } // if moving point not null
    } // drawMovingHandleLine()

    void applyVertexMove(final EditableOutlineROI selectedROI,
                         final Handle handle,
                         final boolean snapToPixel) {
        if (this.cursorPoint != null) {
            try {
                // The move is applied only if a cursor point was captured on the ROI's slice. A
                // failed move is reported and leaves modified unchanged.
                selectedROI.moveVertex(new Point2D.Double(cursorPoint.x, cursorPoint.y),
                        handle,
                        this.imageWidth,
                        this.imageHeight,
                        this.pixelWidth,
                        this.pixelHeight,
                        snapToPixel);
                this.modified = true;
            } catch (ROIException e) {
                displayFrame.showError(e.getMessage());
            }// try

        } // if one on the selected slice

        // The points are cleared whether or not the move succeeded, so the next drag starts with
        // no line to erase.
        this.followingPoint3 = null;
        this.followingPoint2 = null;
        this.followingPoint = null;
        this.precedingPoint3 = null;
        this.precedingPoint2 = null;
        this.precedingPoint = null;
        this.cursorPoint = null;
        if (this.displayFrame instanceof MasterMainDisplayFrame &&
                LinkState.LinkStateButton.Main.getInstance().isLinked() &&
                ROILockButton.isLocked()) {
            for (final MainDisplayFrame otherFrame : ((MasterMainDisplayFrame) this.displayFrame).getFrameList()) {
                final ViewableImage otherImage = otherFrame.getViewableImage();
                if (otherImage != null) {
                    // A non-null cursor marks an image that received a mirrored moving line. Only
                    // those images are cleared and redrawn.
                    if (otherImage.cursorPoint != null) { // this image is one we've drawn on
                        final int otherSlice = (int) otherImage.cursorPoint.z;
                        otherImage.precedingPoint = null;
                        otherImage.precedingPoint2 = null;
                        otherImage.precedingPoint3 = null;
                        otherImage.cursorPoint = null;
                        otherImage.followingPoint = null;
                        otherImage.followingPoint2 = null;
                        otherImage.followingPoint3 = null;
                        otherFrame.setSliceLinkedRedraw(otherSlice, false);
                    } // if
                } // if
            } // for
        } // if
    } // applyVertexMove()

    public void setModified(boolean modified) {
        this.modified = modified;
    }


    /**
     * Handles moving ROIs with a mouse drag.
     *
     * @param g            the Graphics to use for XOR mode drawing.
     * @param p            the mouse pointer location, in pane coordinates.
     * @param selectedROIs a list of selectedROIs being dragged/moved.
     * @param clickedOn    the handle that was clicked on.
     * @param slice        the original slice of the roi being moved.
     * @param snapToPixel  whether to snap to pixel locations.
     */
    void drawMovingROIs(final Graphics g,
                        final java.awt.Point p,
                        final List<ROI> selectedROIs,
                        final Handle clickedOn,
                        final int slice,
                        final boolean snapToPixel) {
        if (selectedROIs.size() > 0) {
            try {
                // calculate the x and y values of the point on the slice and clamp them to the slice area
                final java.awt.geom.Point2D pointOnSlice = this.toSliceDisplayPoint(p.getX(), p.getY(), slice, false);
                int x = (int) pointOnSlice.getX();
                int y = (int) pointOnSlice.getY();
                // Clamps the pointer to the cell, from 0 to cellWidth - 1 and 0 to cellHeight - 1.
                // A drag that leaves the slice then still yields a point on it.
                if (x < 0) {
                    x = 0;
                }
                if (y < 0) {
                    y = 0;
                }
                if (x >= layout.getCellWidth()) {
                    x = layout.getCellWidth() - 1;
                }
                if (y >= layout.getCellHeight()) {
                    y = layout.getCellHeight() - 1;
                }
                pointOnSlice.setLocation(x, y);

                if (snapToPixel) {
                    final java.awt.geom.Point2D sliceCoordPoint = this.convertToSlice(x, y, slice, true);
                    double sliceX = sliceCoordPoint.getX();
                    double sliceY = sliceCoordPoint.getY();
                    if (sliceX < 0) {
                        sliceX = 0.0;
                    }
                    if (sliceY < 0) {
                        sliceY = 0.0;
                    }
                    // Clamps to the image in slice coordinates, from 0 to imageWidth - 1, before
                    // snapping.
                    if (sliceX >= this.imageWidth) {
                        sliceX = this.imageWidth - 1;
                    }
                    if (sliceY >= this.imageHeight) {
                        sliceY = this.imageHeight - 1;
                    }
                    sliceCoordPoint.setLocation(sliceX, sliceY);

                    if ((clickedOn instanceof CentreHandle) ||
                            ROIPreferencesDialog.getPreferredSnapCentre()) {
                        // snap x & y to pixel centres
                        sliceCoordPoint.setLocation(Math.floor(sliceCoordPoint.getX()) + 0.5,
                                Math.floor(sliceCoordPoint.getY()) + 0.5);

                    } else { // snap x & y to pixel corners
                        // Corner snapping: 3.7 becomes 4 and 3.2 becomes 3.
                        sliceCoordPoint.setLocation(Math.round(sliceCoordPoint.getX()),
                                Math.round(sliceCoordPoint.getY()));
                    } // if

                    // now convert back to pane coordinates
                    pointOnSlice.setLocation(this.toPaneOnSliceWrapped(sliceCoordPoint, slice));
                } // if snap to pixel


                // now examine the type of handle that was clicked on
                if ((selectedROIs.size() > 1) || (clickedOn instanceof CentreHandle)) {
                    drawPendingROIs(g, offsetROIs(selectedROIs, pointOnSlice, clickedOn));
                } else { // exactly one ROI selected
                    final ROI roi = selectedROIs.get(0);
                    if (roi instanceof EllipticalROI) {
                        this.dragEllipticalAxisHandle(g, pointOnSlice, (EllipticalROI) roi, clickedOn);
                    } else if (roi instanceof LineROI) {
                        this.drawMovingLineROI(g, pointOnSlice, (LineROI) roi, clickedOn);
                    } else if (roi instanceof StretchableROI) {
                        this.drawMovingStretchableROI(g, pointOnSlice, (StretchableROI) roi, clickedOn, snapToPixel);
                    } else {
                        drawPendingROIs(g, offsetROIs(selectedROIs, pointOnSlice, clickedOn));
                    }
                } // if
            } catch (NoSliceSelectedException nsse) {
                nsse.printStackTrace();
                // Here the slice is expected to be on view. With assertions disabled, the drag is
                // simply ignored.
                assert false : nsse.getMessage();
            }
        } // if going to draw something
    } // drawMovingROIs()

    /**
     * Return with all the ROIs offset to new locations, in slice-relative coordinates.
     *
     * @param roiList   the ROIs to offset.
     * @param na        the new location on the slice, in pane coordinates.
     * @param clickedOn the handle that was clicked on.
     */
    private List<ROI> offsetROIs(final List<ROI> roiList,
                                 final java.awt.geom.Point2D na,
                                 final Handle clickedOn) {

        // The moves are applied to clones, so the selected ROIs are unchanged until
        // applyPendingROIs copies the pending state back.
        final List<ROI> retList = new ArrayList<ROI>(roiList.size());
        for (final ROI roi : roiList) {
            retList.add(roi.clone());
        } // for

        for (final ROI roi : retList) {
            final int slice = roi.getSlice();
            // calculate the top left and bottom right points of the slice as mapped into the image pane coordinate space
            final java.awt.geom.Point2D topLeft = this.toPaneOnSliceWrapped(new java.awt.geom.Point2D.Double(0, 0), slice);
            final java.awt.geom.Point2D bottomRight = this.toPaneOnSliceWrapped(new java.awt.geom.Point2D.Double(this.imageWidth, this.imageHeight), slice);

            final int greyLeft = (int) topLeft.getX();
            final int greyTop = (int) topLeft.getY();
            // The one-pixel inset keeps the moved ROI strictly inside the slice area.
            final int greyRight = (int) bottomRight.getX() - 1; // -1 to ensure it fits within the grey area
            final int greyBottom = (int) bottomRight.getY() - 1;

            // The offset is measured from the clicked handle to the pointer, in pane pixels,
            // truncated to whole pixels.
            final int leftDelta = (int) (na.getX() - clickedOn.getX());
            final int topDelta = (int) (na.getY() - clickedOn.getY());

            // The bounds are taken over the whole original list, not just this ROI. The group is
            // therefore clamped as one block and keeps its relative layout.
            final Rectangle2D bounds = ROI.getBoundingRectangle(roiList, this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight);
            final Point2D sliceViewBoundsTopLeft =
                    this.toSliceRelativePoint(bounds.getX(), bounds.getY(), slice);
            final Point2D sliceViewBoundsBottomRight =
                    this.toSliceRelativePoint(bounds.getX() + bounds.getWidth(),
                            bounds.getY() + bounds.getHeight(),
                            slice);
            // the displayed rectangle only has the displayed bounds size
            final java.awt.geom.Rectangle2D displayedBoundsRect =
                    new java.awt.geom.Rectangle2D.Double(sliceViewBoundsTopLeft.getX(),
                            sliceViewBoundsTopLeft.getY(),
                            sliceViewBoundsBottomRight.getX() - sliceViewBoundsTopLeft.getX(),
                            sliceViewBoundsBottomRight.getY() - sliceViewBoundsTopLeft.getY());
            double newLeft = displayedBoundsRect.getX() + leftDelta;
            double newTop = displayedBoundsRect.getY() + topDelta;
            final double width = displayedBoundsRect.getWidth();
            final double height = displayedBoundsRect.getHeight();

            // ensure that the ROI is not dragged outside the visible slice region
            if (newLeft < greyLeft) {
                newLeft = greyLeft;
            } // if left position less than grey area
            if (newTop < greyTop) {
                newTop = greyTop;
            } // if top position less than grey area
            // If the block is wider than the slice area, the right-edge check wins and the block
            // may extend past the left edge.
            if (newLeft + width > greyRight) {
                newLeft = greyRight - width;
            } // if right position bigger than grey area
            if (newTop + height > greyBottom) {
                newTop = greyBottom - height;
            } // if bottom position bigger than grey area

            // now do the move
            final double zoom = this.getSliceZoom(slice);
            // Pane offsets are divided by the zoom to get slice coordinates. At zoom 2, a 10-pixel
            // drag moves the ROI by 5.
            roi.move((newLeft - displayedBoundsRect.getX()) / zoom,
                    (newTop - displayedBoundsRect.getY()) / zoom);
        } // for

        return retList;
    } // offsetROIs()


    /**
     * Handles moving a StretchableROI with a mouse drag at a mouse location.
     * The new ROI location/size is stored in the pending ROIs, ready for redraw.
     *
     * @param g                   the Graphics to use for XOR mode drawing.
     * @param na                  the mouse pointer location, in pane coordinates.
     * @param stretchableROI      the StretchableROI being dragged/moved.
     * @param snappedViewLocation the handle that was clicked on.
     * @param snapToPixel         whether to snap the size to whole pixels.
     */
    void drawMovingStretchableROI(final Graphics g,
                                  final java.awt.geom.Point2D na,
                                  final StretchableROI stretchableROI,
                                  final Handle snappedViewLocation,
                                  final boolean snapToPixel) {
        // A null displayed bounds means the ROI is not shown, so there is nothing to drag.
        final java.awt.geom.Rectangle2D displayedBounds =
                stretchableROI.getDisplayedBounds2D();
        if (displayedBounds != null) {
            final int slice = ((ROI) stretchableROI).getSlice();
            // calculate the top left and bottom right points of the slice as mapped into the image pane coordinate space
            final java.awt.geom.Point2D topLeft =
                    this.toPaneOnSliceWrapped(new java.awt.geom.Point2D.Double(0, 0), slice);
            final java.awt.geom.Point2D bottomRight =
                    this.toPaneOnSliceWrapped(new java.awt.geom.Point2D.Double(this.imageWidth,
                            this.imageHeight), slice);

            // the slice area, in pane coordinates
            final int pasteLeft = (int) topLeft.getX();
            final int pasteTop = (int) topLeft.getY();
            final int pasteRight = (int) bottomRight.getX() - 1; // -1 to ensure it fits within the grey area
            final int pasteBottom = (int) bottomRight.getY() - 1;

            // displayed bounds are those of the stretchable roi displayed on the view slice
            final double boundsLeft = displayedBounds.getX();
            final double boundsTop = displayedBounds.getY();
            final double boundsWidth = displayedBounds.getWidth();
            final double boundsHeight = displayedBounds.getHeight();
            double newLeft = boundsLeft;
            double newTop = boundsTop;
            double newWidth = boundsWidth;
            double newHeight = boundsHeight;

            final double naX = na.getX();
            final double naY = na.getY();

            if (snappedViewLocation instanceof CentreHandle) {
                // move must be limited to the bounds of the slice area
                final double deltaX = naX - (boundsLeft + newWidth / 2);
                final double deltaY = naY - (boundsTop + newHeight / 2);
                newLeft = boundsLeft + deltaX;
                newTop = boundsTop + deltaY;

                if (newLeft < pasteLeft) {
                    newLeft = pasteLeft;
                } // if left position less than grey area
                if (newTop < pasteTop) {
                    newTop = pasteTop;
                } // if top position less than grey area
                if (newLeft + newWidth > pasteRight) {
                    newLeft = pasteRight - newWidth;
                } // if right position bigger than grey area
                if (newTop + newHeight > pasteBottom) {
                    newTop = pasteBottom - newHeight;
                } // if bottom position bigger than grey area

            } else if (snappedViewLocation instanceof NorthWestHandle) {
                newLeft = naX;
                newTop = naY;
                newWidth = boundsLeft + boundsWidth - newLeft;
                newHeight = boundsTop + boundsHeight - newTop;

            } else if (snappedViewLocation instanceof NorthEastHandle) {
                newTop = naY;
                newWidth = naX - newLeft;
                newHeight = boundsTop + boundsHeight - newTop;

            } else if (snappedViewLocation instanceof SouthEastHandle) {
                newWidth = naX - newLeft;
                newHeight = naY - boundsTop;

            } else if (snappedViewLocation instanceof SouthWestHandle) {
                newLeft = naX;
                newWidth = boundsLeft + boundsWidth - newLeft;
                newHeight = naY - boundsTop;
                // newTop is left equal to boundsTop, so the top edge stays fixed.
                newTop = naY - newHeight;

            } else if (snappedViewLocation instanceof NorthHandle) {
                newTop = naY;
                newHeight = boundsTop + boundsHeight - newTop;

            } else if (snappedViewLocation instanceof EastHandle) {
                newWidth = naX - newLeft;

            } else if (snappedViewLocation instanceof SouthHandle) {
                newHeight = naY - newTop;

            } else if (snappedViewLocation instanceof WestHandle) {
                newLeft = naX;
                newWidth = boundsLeft + boundsWidth - newLeft;

            } else {
                assert false : "don't know how to move handle " + snappedViewLocation.toString() +
                        " in drawMovingROI() method.";
                return;
            }

            // make sure the ROI is still bounded by the slice area
            if (newLeft < pasteLeft) {
                newWidth = newWidth - (pasteLeft - newLeft);
                newLeft = pasteLeft;
            }
            if (newLeft + newWidth < pasteLeft) {
                newWidth = pasteLeft - newLeft;
            }
            if (newLeft > pasteRight) {
                newWidth = newWidth - (pasteRight - newLeft);
                newLeft = pasteRight;
            }
            if (newLeft + newWidth > pasteRight) {
                // A zero-width box is moved onto the right edge instead of given a negative width.
                if (newWidth == 0.0) {
                    newLeft = pasteRight;
                } else {
                    newWidth = pasteRight - newLeft;
                }
            } // if right position bigger than grey area

            if (newTop < pasteTop) {
                newHeight = newHeight - (pasteTop - newTop);
                newTop = pasteTop;
            }
            if (newTop + newHeight < pasteTop) {
                newHeight = pasteTop - newTop;
            }
            if (newTop > pasteBottom) {
                newHeight = newHeight - (pasteBottom - newTop);
                newTop = pasteBottom;
            } // if top position bigger than grey area
            if (newTop + newHeight > pasteBottom) {
                if (newHeight == 0.0) {
                    newTop = pasteBottom;
                } else {
                    newHeight = pasteBottom - newTop;
                }
            } // if bottom position bigger than grey area

            final double zoom = this.getSliceZoom(slice);
            if (snapToPixel) {
                final double widthEquivPixels = newWidth / zoom / this.pixelWidth;
                // if it's very close to a round value, snap it to that rounded size
                if (Math.abs(Math.round(widthEquivPixels) - widthEquivPixels) < 0.0001) {
                    newWidth = Math.round(widthEquivPixels) * zoom * this.pixelWidth;
                }

                final double heightEquivPixels = newHeight / zoom / this.pixelHeight;
                // if it's very close to a round value, snap it to that rounded size
                if (Math.abs(Math.round(heightEquivPixels) - heightEquivPixels) < 0.0001) {
                    newHeight = Math.round(heightEquivPixels) * zoom * this.pixelHeight;
                }
            } // if snap to pixel

            // shift of the centre, in slice coordinates
            final double xDelta = (newLeft + newWidth / 2 - (boundsLeft + boundsWidth / 2)) / zoom;
            final double yDelta = (newTop + newHeight / 2 - (boundsTop + boundsHeight / 2)) / zoom;

            // now do the changes to the stretchable roi
            final java.util.List<ROI> updatedROIList = new java.util.ArrayList<ROI>(1);
            // The change goes to a clone, which is only shown as pending. The original ROI changes
            // only when the pending ROI is applied.
            final StretchableROI adjustedROI = (StretchableROI) ((ROI) stretchableROI).clone();
            adjustedROI.move(xDelta, yDelta, newWidth / boundsWidth, newHeight / boundsHeight);
            ((ROI) adjustedROI).setSlice(slice);
            updatedROIList.add((ROI) adjustedROI);
            this.drawPendingROIs(g, updatedROIList);
        } // if displayed bounds
    } // drawMovingStretchableROI()


    void drawPendingROIs(final Graphics g,
                         final List<ROI> roiList) {
        // The list becomes the pending state that applyPendingROIs or applyPendingRotation later
        // applies. Only the slices holding these ROIs are redrawn.
        this.pendingROIs = roiList;
        if (roiList != null) {
            for (final ROI drawMovingROI : roiList) {
                this.displayFrame.redrawSlice(drawMovingROI.getSlice(), true);
            } // for
        } else {
            // A null list clears the pending state, so every slice is redrawn to remove any drawn
            // pending ROI.
            this.displayFrame.redrawAllSlices();
        }
    } // drawPendingROIs()


    /**
     * Handles moving a LineROI with a mouse drag.
     *
     * @param g               the Graphics to use for XOR mode drawing.
     * @param na              the mouse pointer location, in pane coordinates.
     * @param lineROI         the LineROI being dragged.
     * @param clickedOnHandle the handle that was clicked on.
     */
    void drawMovingLineROI(final Graphics g,
                           final java.awt.geom.Point2D na,
                           final LineROI lineROI,
                           final Handle clickedOnHandle) {
        try {
            if (clickedOnHandle instanceof EndHandle) {
                // The dragged end moves to the pointer, while the opposite end stays where it was.
                final java.awt.geom.Point2D newEnd1 = this.toNormalisedPoint(toSliceCoordinatesOnSlice(na, lineROI.getSlice()));
                // If the pointer position cannot be converted to a point on the ROI's slice, the
                // previous pending line is left unchanged.
                if (newEnd1 != null) {
                    // draw the new temporary ROI
                    final EndHandle endHandle = (EndHandle) clickedOnHandle;
                    final java.awt.geom.Point2D newEnd2 = lineROI.getOppositeEnd(endHandle);
                    final java.util.List<ROI> updatedROIList = new java.util.ArrayList<ROI>(1);
                    final LineROI newEndROI = new LineROI(newEnd1.getX(),
                            newEnd1.getY(),
                            newEnd2.getX(),
                            newEnd2.getY(),
                            lineROI.getUserColour(),
                            ROIState.SELECTED);
                    // The new line is drawn on the original line's slice and in the selected
                    // state, so it shows as the ROI being edited.
                    newEndROI.setSlice(lineROI.getSlice());
                    updatedROIList.add(newEndROI);
                    this.drawPendingROIs(g, updatedROIList);
                } // if not outside slice grey area
            } else {
                assert false : "unexpected handle type: " + clickedOnHandle;
            } // if on end handle
        } catch (NoSliceSelectedException | ROIException nsse) {
            // ignore
        }
    } // drawMovingLineROI()


  /**
   * Resize an ellipse ROI by dragging one of its axis handles to a new position.
   *
   * @param g        the Graphics.
   * @param newPoint final position of the axis handle.
   * @param ellipse  the ROI being resized.
   * @param handle   the handle being dragged.
   */
  void dragEllipticalAxisHandle(final Graphics g,
                                final Point2D newPoint,
                                final EllipticalROI ellipse,
                                final Handle handle) {

    // If no slice is selected or the ellipse cannot be built, no preview is drawn for that
    // movement and the event is otherwise ignored.
    try {
      if (handle instanceof AxisHandle) {
        int slice = ellipse.getSlice();
        // get the pen position on the slice
        Point2D penPos = newPoint;

        double theta = ellipse.getTheta();

        Point2D centrePix = ellipse.getCentrePix(this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight);
        Point2D centreOnSlice = toPaneOnSliceWrapped(centrePix, slice);

        // the origin of the axis on the slice is the handle position reflected
        // through the centre

        double centreToHandleX = handle.getX() - centreOnSlice.getX();
        double centreToHandleY = handle.getY() - centreOnSlice.getY();
        // The axis origin is the handle reflected through the centre, which is the opposite end of
        // the same axis. That end stays fixed while this handle is dragged.
        Point2D axisOriginOnSlice = new Point2D.Double(centreOnSlice.getX() - centreToHandleX, centreOnSlice.getY() - centreToHandleY);

        // phi is the angle of the origin-centre line on the slice

        double phi = Math.atan2(centreOnSlice.getY() - axisOriginOnSlice.getY(), centreOnSlice.getX() - axisOriginOnSlice.getX());

        // mu is the angle of the origin-pen position line on the slice

        double mu = Math.atan2(penPos.getY() - axisOriginOnSlice.getY(), penPos.getX() - axisOriginOnSlice.getX());

        // new diameter is the origin-penpos distance projected onto the axis:
        // sqrt( (ox-px)^2 + (oy-py)^2 ) * cos(mu - phi)

        double diam = Math.sqrt((penPos.getX() - axisOriginOnSlice.getX()) * (penPos.getX() - axisOriginOnSlice.getX())
            + (penPos.getY() - axisOriginOnSlice.getY()) * (penPos.getY() - axisOriginOnSlice.getY())) * Math.cos((mu - phi));

        // convert diameter to a radius
        // and put back into pixel coordinates to find the change

        double newA, newB;
        Point2D.Double originOnSlice = toSliceCoordinatesOnSlice(axisOriginOnSlice, slice);

        if (handle instanceof APositiveHandle || handle instanceof ANegativeHandle) {
          newB = ellipse.getB();
          if (handle instanceof APositiveHandle) {
            // Half the projected diameter, measured along the axis from the fixed origin, is the
            // new centre rather than the pen position, and penPos is reused to hold it. A handles
            // lie along theta and B handles lie at a right angle to it. The negative handles
            // measure from the other side.
            penPos = new Point2D.Double(axisOriginOnSlice.getX() + (diam / 2d) * Math.cos(theta), axisOriginOnSlice.getY() + (diam / 2d) * Math.sin(theta));
          } else {
            penPos = new Point2D.Double(axisOriginOnSlice.getX() - (diam / 2d) * Math.cos(theta), axisOriginOnSlice.getY() - (diam / 2d) * Math.sin(theta));
          }
          penPos = toSliceCoordinatesOnSlice(penPos, slice);

          // The origin-to-new-centre vector is converted to slice coordinates and scaled by pixel
          // size to give the new semi-axis in real-world units. Example: 5 pixels along x with
          // pixelWidth 0.5 gives newA 2.5.
          double len = (penPos.getX() - originOnSlice.getX()) * this.pixelWidth;
          double wid = (penPos.getY() - originOnSlice.getY()) * this.pixelHeight;
          newA = Math.sqrt(len * len + wid * wid);
        } else {

          // BPositiveHandle or BNegativeHandle

          newA = ellipse.getA();
          if (handle instanceof BPositiveHandle) {
            penPos = new Point2D.Double(axisOriginOnSlice.getX() - (diam / 2d) * Math.sin(theta), axisOriginOnSlice.getY() + (diam / 2d) * Math.cos(theta));
          } else {
            penPos = new Point2D.Double(axisOriginOnSlice.getX() + (diam / 2d) * Math.sin(theta), axisOriginOnSlice.getY() - (diam / 2d) * Math.cos(theta));
          }
          penPos = toSliceCoordinatesOnSlice(penPos, slice);
          double len = (penPos.getX() - originOnSlice.getX()) * this.pixelWidth;
          double wid = (penPos.getY() - originOnSlice.getY()) * this.pixelHeight;
          newB = Math.sqrt(len * len + wid * wid);
        }

        // The centre moves by the shift from the old centre to the new one, in real-world units.
        // The ellipse therefore changes only on the dragged side, and the opposite end stays where
        // it was.
        double displacementX = (penPos.getX() - centrePix.getX()) * this.pixelWidth;
        double displacementY = (penPos.getY() - centrePix.getY()) * this.pixelHeight;
        // The resized ellipse is only drawn as a pending preview, and the ROI passed in is left
        // unchanged.
        List<ROI> r = new java.util.ArrayList<ROI>(1);
        ROI newROI = new EllipticalROI(ellipse.getCentre().getX() + displacementX,
            ellipse.getCentre().getY() + displacementY,
            newA, newB, theta, ellipse.getUserColour(), ROIState.SELECTED);
        newROI.setSlice(ellipse.getSlice());
        r.add(newROI);
        drawPendingROIs(g, r);
      } else {
        assert false : "unexpected handle type: " + handle;
      }
    } catch (NoSliceSelectedException e) {
      // don't do anything
    } catch (ROIException e) {
      // don't do anything
    }
  }


  /**
   * Draws the ROIs without any pending ROIs.
   *
   * @param g the Graphics.
   */
  void drawROIs(Graphics g) {

    // Passing null draws the existing ROIs with no pending ones.
    this.drawPendingROIs(g, (List<ROI>) null);
  }


  /**
   * Rotate a rotatable ROI by dragging a handle.
   *
   * @param g        the Graphics.
   * @param newPoint current position of the handle.
   * @param roi      the rotatable ROI.
   * @param handle   the handle being dragged.
   * @return the new rotation of the ROI in radians.
   */
  double rotateROIByHandle(Graphics g, Point newPoint, RotatableROI roi, Handle handle) {

    int slice = ((ROI) roi).getSlice();
    Point2D roiCentre = roi.getCentre();
    Point2D sliceViewCentre = toSliceRelativeWrapped(fromNormalisedPoint(roiCentre), slice);
    double roiCentreX = sliceViewCentre.getX();
    double roiCentreY = sliceViewCentre.getY();
    // convert handle centre to pixel coordinates
    Point handleCentre = handle.getLocation();
    Point2D hc = toPaneOnSlice(handleCentre.getX(), handleCentre.getY(), slice);
    // When the handle is not on the slice, the method returns 0 rather than the current rotation
    // and sets no pending ROI.
    if (hc == null)
      return 0.0d;

    double dTheta = 0.0d;
    if (!(handle instanceof CentreHandle)) {
      // angle of the handle about the centre
      double diffAngle = Math.atan2(hc.getY() - roiCentreY, hc.getX() - roiCentreX);
      // angle of the new position about the centre
      double newPosAngle = Math.atan2(newPoint.getY() - roiCentreY, newPoint.getX() - roiCentreX);
      // The rotation is the change in angle about the ROI centre from the handle's present
      // position to the pointer. A CentreHandle gives no rotation.
      dTheta = newPosAngle - diffAngle;
    }
    double newTheta = roi.getTheta() + dTheta;
    // Each bound is corrected at most once, by one full turn. For example, 3.5 becomes 3.5 - 6.283
    // = -2.783.
    if (newTheta > Math.PI)
      // put theta in range -pi < theta <= pi
      newTheta -= 2d * Math.PI;
    if (newTheta < -Math.PI)
      // put theta in range -pi < theta <= pi
      newTheta += 2d * Math.PI;

    // A clone is rotated so that the ROI passed in keeps its old angle. The clone replaces all
    // pending ROIs as the only preview.
    RotatableROI r = (RotatableROI) ((ROI) roi).clone();
    r.setTheta(newTheta);
    this.pendingROIs = new java.util.LinkedList<ROI>();
    this.pendingROIs.add((ROI) r);
    // force slice redraw
    this.displayFrame.repaintSlice(slice, true);

    return newTheta;
  }


  /**
   * Enter a Text ROI, and process a keystroke.
   * <p>
   * When the user clicks on the image, this must be notified, and the character
   * parameter set to null.  A ROI is then set up, ready for the user to type
   * in the text.  The ROI is <i>not</i> added to the current MainDisplayFrame list of ROIs.
   * Note that only one text ROI is allowed at a time.
   * <p>
   * When the user types a character, an updated ROI is created, which must be added
   * to the list of ROIs, and re-displayed.
   * <p>
   * If the user types a 'return' character (i.e. characters 13 or/and 10),
   * the text annotation is ended, and the text ROI is added to the model.
   *
   * @param mdf       the current MainDisplayFrame .
   * @param g         the Graphics.
   * @param point     the clicked point, or null if the user typed a character.
   * @param snap      if true, snap Text ROI centre to nearest pixel centre.
   * @param character the latest character typed by the user, or null if the user clicked
   *                  on the image (starting a new text ROI).
   * @return the Text ROI that has been added to the MainDisplayFrame
   * ROI list, or null if nothing has yet been added to the
   * MainDisplayFrame list.
   * @throws NoSliceSelectedException if text entry was cancelled, nothing was entered,
   *                                  or the click was outside the image.
   */
  Text enterText(final MainDisplayFrame mdf,
                 final Graphics g,
                 final Point point,
                 final boolean snap,
                 final Character character)
      throws NoSliceSelectedException {

    List<ROI> roiDisplayList = null;
    Text newText = null;

    try {
      if (point != null) { // clicked on image, point in pane coordinates

        // if we are entering text already, finish it off;
        // otherwise create a new one
        if (this.pendingROIs != null) { // got one
          // Only one text ROI is pending at a time, so the first entry is the one being typed. A
          // click while one is pending ends it rather than starting another at the new point.
          Text previousROI = ((Text) this.pendingROIs.get(0));

          // An empty annotation is discarded instead of added, and the exception lets the caller
          // beep.
          if (previousROI.getAnnotation().length() > 0) { // has some text to add
            // The finally clears the pending text even if addROI throws, so a failed add cannot
            // leave it open for more typing.
            try {
              mdf.addROI(previousROI);
              return previousROI; // we just added
            } finally {
              this.pendingROIs = null;
            }
          } else {
            this.pendingROIs = null;
            throw new NoSliceSelectedException("cancelled"); // so that the caller beeps
          }
        } else { // no pending ROI yet. Create a blank one
          // Either failure to locate the click clears any pending text and is reported as a click
          // outside the image.
          try {
            Integer slice = getSliceAt(point);
            // now find the corresponding point in the image
            Point2D imagePoint = toSlicePoint(point, slice);
            Point2D imagePosition = toSliceCoordinatesOnSlice(imagePoint, slice);
            if (snap) {
              // Text snapping always rounds to whole coordinates and does not consult the
              // centre-snap preference used for line and outline ROIs.
              imagePosition = new Point2D.Double(Math.round(imagePosition.getX()),
                  Math.round(imagePosition.getY()));
            }
            newText = (Text) Text.getInstance(imagePosition, snap, this.imageWidth, this.imageHeight,
                this.pixelWidth, this.pixelHeight,
                mdf.roiToolkitDialog.getROIColour(), ROIState.EDITABLE);
            newText.setSlice(slice);
          } catch (SliceOutOfRangeException sore) {
            this.pendingROIs = null;
            throw new NoSliceSelectedException("clicked outside the image"); // so that the caller beeps
          } catch (NoSliceSelectedException nssex) {
            this.pendingROIs = null;
            throw new NoSliceSelectedException("clicked outside the image"); // so that the caller beeps
          }
        }
      } else { // keypress - point == null
        // check that we have a character
        if (character == null) {
          this.pendingROIs = null;
          throw new NoSliceSelectedException("cancelled"); // so that the caller beeps
        }

        // modify existing text ROI - check we have one
        if (this.pendingROIs == null || this.pendingROIs.size() <= 0) {
          // Typing before any click is rejected and leaves pendingROIs as it is.
          throw new NoSliceSelectedException("click on image before typing text"); // so that the caller beeps
        }
        Text previousROI = ((Text) this.pendingROIs.get(0));

        // Either 13 (carriage return) or 10 (line feed) ends the annotation. In a CR LF pair the
        // second character finds no pending text and is rejected as typing before a click.
        if (character.charValue() == (char) 13 || character.charValue() == (char) 10) {
          // user has ended annotation
          if (previousROI.getAnnotation().length() > 0) { // has some text to add
            try {
              mdf.addROI(previousROI);
              return previousROI; // we just added
            } finally {
              this.pendingROIs = null;
            }
          } else {
            this.pendingROIs = null;
            throw new NoSliceSelectedException("no text entered"); // so that the caller beeps
          }
        }

        // OK, we really do have a text ROI ready for some text annotation

        newText = previousROI.clone();
        String annotation = newText.getAnnotation();
        // Character 8 (backspace) removes the last character. On an empty annotation it falls
        // through to the control-character test and is dropped, as are all other control
        // characters.
        if (character.charValue() == (char) 8 && annotation.length() > 0)
          newText.setAnnotation(annotation.substring(0, annotation.length() - 1));
        else if (!Character.isISOControl(character)) // don't add non-printable characters
          newText.setAnnotation(annotation + character);
        mdf.showStatus("text entered: \"" + newText.getAnnotation() + "\"");
      }
    } finally {

      // Every path, including exceptions, ends by drawing. After an add or a cancel, newText is
      // null and no pending ROI is drawn.
      if (newText != null) {
        roiDisplayList = new java.util.ArrayList<ROI>(1);
        roiDisplayList.add(newText);
      }
      this.drawPendingROIs(g, roiDisplayList);
    }

    // This is reached only for a newly clicked or edited text, and nothing has yet been added to
    // the frame.
    return null;
  }


  /**
   * Define a LineROI by one or more clicks, finishing when finish is true.
   *
   * @param mdf    the MainDisplayFrame containing this ViewableImage.
   * @param g      the Graphics.
   * @param point  the current mouse position, in pane coordinates;
   *               if point is null, the ROI definition has been cancelled.
   * @param snap   if true, snap the clicked point to the nearest pixel centre.
   * @param finish if true, the user has finished defining the ROI.
   * @throws CancelledException if the LineROI definition has been cancelled.
   */
  void defineLineROIClick(final MainDisplayFrame mdf,
                          final Graphics g,
                          final Point point,
                          final boolean snap,
                          final boolean finish)
      throws CancelledException {

    // A null point cancels: the pending line is dropped and the frame is redrawn before the
    // exception is thrown.
    if (point == null) { // cancelled
      this.pendingROIs = null;
      mdf.redraw();
      throw new CancelledException("cancelled");
    }

    if (finish) {
      ROI newROI = null;
      // Finishing needs exactly one pending LineROI. Otherwise nothing is added and only a status
      // message is shown. The added copy is built in the EDITABLE state with the toolkit's current
      // colour.
      if (this.pendingROIs != null && this.pendingROIs.size() == 1 && this.pendingROIs.get(0) instanceof LineROI) {
        LineROI lastRoi = (LineROI) this.pendingROIs.get(0);
        // The finally clears pendingROIs even if addROI throws.
        try {
          newROI = new LineROI(lastRoi.getX1(),
              lastRoi.getY1(),
              lastRoi.getX2(),
              lastRoi.getY2(),
              mdf.roiToolkitDialog.getROIColour(),
              ROIState.EDITABLE);
          newROI.setSlice(lastRoi.getSlice());
          mdf.addROI((LineROI) newROI);
        } finally {
          this.pendingROIs = null;
        }
      } else {
        mdf.showStatus("line ROI not defined");
      }
    } else {
      Point2D startPoint, endPoint;
      int slice;

      try {
        slice = getSliceAt(point);
        endPoint = toPaneCoordinatesOnSlice(point, slice);
      } catch (SliceOutOfRangeException e) {
        mdf.showStatus("move mouse inside the slice");
        return;
      } catch (NoSliceSelectedException e) {
        mdf.showStatus("move mouse inside the slice");
        return;
      }

      if (snap) {
        // Centre snapping puts the point on a pixel centre, so 3.7 becomes 3.5. Otherwise the
        // point is rounded to a whole number, so 3.7 becomes 4.
        if (ROIPreferencesDialog.getPreferredSnapCentre()) { // round to nearest [x.5, y.5]
          endPoint = new Point2D.Double(Math.floor(endPoint.getX()) + 0.5,
              Math.floor(endPoint.getY()) + 0.5);
        } else {
          endPoint = new Point2D.Double(Math.round(endPoint.getX()),
              Math.round(endPoint.getY()));
        }
      }

      LineROI startROI = null;
      if (this.pendingROIs == null) { // first time here
        // On the first click the line runs from the click to itself. Later calls keep its start
        // and move only the end.
        startROI = (LineROI) LineROI.getInstance(endPoint, endPoint,
            this.imageWidth, this.imageHeight,
            this.pixelWidth, this.pixelHeight,
            mdf.roiToolkitDialog.getROIColour(), ROIState.NORMAL);
        startROI.setSlice(slice);
      } else {
        startROI = (LineROI) this.pendingROIs.get(0);
        // If the pointer moves to another slice, the started line is kept but no preview is shown
        // until the pointer returns.
        if (startROI.getSlice() != slice) {  // the mouse has moved on to another slice
          mdf.showStatus("move mouse inside the slice");
          return;
        }
      }
      // The start point is the pending line's first end, which is stored in normalised form. It is
      // converted back before the preview is built from the start to the current pointer.
      startPoint = fromNormalisedPoint(new Point2D.Double(startROI.getX1(), startROI.getY1()));
      List<ROI> r = new java.util.ArrayList<ROI>(1);
      ROI newROI = LineROI.getInstance(startPoint, endPoint,
          this.imageWidth, this.imageHeight,
          this.pixelWidth, this.pixelHeight,
          mdf.roiToolkitDialog.getROIColour(), ROIState.SELECTED);
      newROI.setSlice(slice);
      r.add(newROI);
      mdf.showStatus("defining line, length=" +
          LocaleIndependentFormats.THREE_DP_FORMAT.format(((LineROI) newROI).getLength()) + " mm");
      this.drawPendingROIs(g, r);
    }
  }


  /**
   * Start editing an irregular ROI after clicking on the given handle.
   *
   * @param roi    the IrregularROI to be edited.
   * @param handle the VertexHandle that was clicked on.
   * @param mdf    the main display frame
   * @return true if the editing was started.
   */
  boolean startVertexEdit(final IrregularROI roi,
                          final VertexHandle handle,
                          final MainDisplayFrame mdf) {

    Handle[] handles = roi.getHandles();
    if (handles != null) {
      // Find the handle position

      int handleIndex = 0;
      int pos = -1;
      for (Handle h : handles) {
        // Handles are matched by identity, and a handle's index in the array is taken as the index
        // of its vertex.
        if (handle == h) {
          pos = handleIndex;
          break;
        }
        handleIndex++;
      }
      if (pos < 0)
        return false;

      // Set up a "points to insert" array
      // starting from pos+1, going round the end of the array, and ending just before pos,
      // so that the clicked vertex is left out.

      Point2D[] oldPoints = roi.getVertices();

      // The clicked vertex is left out, and the remaining vertices are rotated so the list starts
      // just after it. The gap then opens where the clicked vertex was, and new points can be
      // added there at either end. Example: 5 vertices with pos 2 give the order 3, 4, 0, 1.
      double[] xVals = new double[oldPoints.length - 1];
      double[] yVals = new double[oldPoints.length - 1];

      int i = 0;
      for (int j = pos + 1; j < oldPoints.length; j++) {
        xVals[i] = oldPoints[j].getX();
        yVals[i] = oldPoints[j].getY();
        i++;
      }
      for (int j = 0; j < pos; j++) {
        xVals[i] = oldPoints[j].getX();
        yVals[i] = oldPoints[j].getY();
        i++;
      }

      try {
        this.irregularROI = new IrregularROIInProgress(xVals, yVals, roi.getUserColour());
        this.irregularROI.setSlice(roi.getSlice());
      } catch (ROIException e) {
        // shouldn't ever reach here
        throw new InternalError(e.getMessage());
      }
      mdf.repaintSlice(roi.getSlice(), true);
      // The original ROI is kept so that a cancel in defineIrregularROI can add it back.
      this.irregularROIBeingEdited = roi;
      return true;
    } else {
      return false;
    }
  }


  /**
   * Adds a point to an IrregularROI being defined, without finishing it.
   * Any exceptions are ignored.
   *
   * @param roiClass     the class of ROI to define.
   * @param mdf          the MainDisplayFrame to update the display.
   * @param g            the Graphics.
   * @param point        the current mouse position, in pane coordinates, or null to cancel.
   * @param handleSelect if true, the user is selecting an end handle to remove points.
   * @param snap         if true, snap any clicked point to the nearest pixel centre.
   */
  void defineIrregularROIClick(final Class roiClass,
                               final MainDisplayFrame mdf,
                               final Graphics g,
                               final Point point,
                               final boolean handleSelect,
                               final boolean snap) {

    // All three exceptions are swallowed, including a cancel, so this method never reports
    // failure.
    try {
      this.defineIrregularROI(roiClass, mdf, g, point, handleSelect, snap, false);
    } catch (ROIException e) {
      // don't do anything
    } catch (NoSliceSelectedException e) {
      // don't do anything
    } catch (CancelledException e) {
      // don't do anything
    }
  }


  /**
   * Defines an IrregularROI point by point.
   * <p>
   * A new point is inserted at the start or appended at the end of the ROI, whichever end is closer.
   * If handleSelect is true, points are removed from the nearer end while the click is close to it.
   * When finish is true, the ROI is created and passed to the MainDisplayFrame, replacing
   * the ROI being edited, if any.
   * <p>
   * If the definition is cancelled while an existing irregular ROI is being edited,
   * the original ROI is put back.
   *
   * @param roiClass     the class of ROI to define.
   * @param mdf          the MainDisplayFrame.
   * @param g            the Graphics.
   * @param point        the current mouse position, in pane coordinates, or null to cancel.
   * @param handleSelect if true, the user is selecting an end handle to remove points.
   * @param snap         if true, snap any clicked point to the nearest pixel centre.
   * @param finish       if true, the user has finished defining the ROI.
   * @throws NoSliceSelectedException if the mouse has been clicked outside the image.
   * @throws ROIException             if the ROI being defined is illegal.
   * @throws CancelledException       if the definition was cancelled.
   */
  void defineIrregularROI(final Class roiClass,
                          final MainDisplayFrame mdf,
                          final Graphics g,
                          final Point point,
                          boolean handleSelect,
                          final boolean snap,
                          final boolean finish)
      throws NoSliceSelectedException, ROIException, CancelledException {

    if (point == null) {
      this.irregularROI = null;
      // Cancelling while editing puts the original ROI back, in the EDIT_OUTLINE state, before the
      // frame is redrawn.
      if (this.irregularROIBeingEdited != null) {
        this.irregularROIBeingEdited.setState(ROIState.EDIT_OUTLINE);
        try {
          // add the old ROI back
          this.addROI(this.irregularROIBeingEdited, false);
        } catch (DuplicateROIException e) {
          // this shouldn't happen
        }
        this.irregularROIBeingEdited = null;
      }
      mdf.redraw();
      throw new CancelledException("cancelled");
    }

    // Finishing takes precedence over handle selection.
    if (finish && handleSelect)
      // can't both be TRUE
      // NOTE: This can happen if a double-click happens within the deletion region!
      handleSelect = false;

    int slice;
    Point2D.Double imagePosition;
    try {
      slice = getSliceAt(point);
      imagePosition = toPaneCoordinatesOnSlice(point, slice);
    } catch (SliceOutOfRangeException sore) {
      // Only a finish outside the image abandons the ROI. An ordinary click outside leaves it in
      // progress.
      if (finish) {
        mdf.redraw();
        this.irregularROI = null;
      }
      throw new NoSliceSelectedException("clicked outside the image"); // so that the caller beeps
    } catch (NoSliceSelectedException nssex) {
      if (finish) {
        mdf.redraw();
        this.irregularROI = null;
      }
      throw new NoSliceSelectedException("clicked outside the image"); // so that the caller beeps
    }

    // round to the nearest pixel centre?
    if (snap && !handleSelect) { // don't do this if we're trying to select a particular handle
      if (ROIPreferencesDialog.getPreferredSnapCentre())
        // round to nearest 0.5, 0.5
        imagePosition = new Point2D.Double(Math.floor(imagePosition.getX()) + 0.5,
            Math.floor(imagePosition.getY()) + 0.5);
      else
        // round to nearest integer
        imagePosition = new Point2D.Double(Math.round(imagePosition.getX()),
            Math.round(imagePosition.getY()));
    }

    Point2D newPoint = toNormalisedPoint(imagePosition);

    if (this.irregularROI == null) { // have not got far yet
      // Finishing before any point exists is reported as an exception so that the caller beeps.
      if (finish)
        throw new NoSliceSelectedException("finished on first point");

      // A handle-selection click with no ROI in progress does nothing.
      if (!handleSelect) { // this is the first point of the new ROI
        this.irregularROI = new IrregularROIInProgress(new double[]{newPoint.getX()},
            new double[]{newPoint.getY()},
            mdf.roiToolkitDialog.getROIColour());
        this.irregularROI.setSlice(slice);
        this.repaintBetween(newPoint, newPoint, slice);
      }
    } else { // got at least one point already
      // Later points must lie on the same slice as the first one.
      if (slice != this.irregularROI.getSlice())
        // force a new click on the same slice
        throw new NoSliceSelectedException("click inside the slice");

      Point2D firstPoint = this.irregularROI.getVertex(0);
      Point2D lastPoint = this.irregularROI.getVertex(this.irregularROI.getNPoints() - 1);

      Point2D handlePoint;
      boolean insertMode;

      // find the point closest to the current mouse position

      if (firstPoint.distance(newPoint) < lastPoint.distance(newPoint) / 1.5) { // start is actually closest to the handle
        insertMode = true;
        handlePoint = firstPoint;
      } else { // end is closest
        insertMode = false;
        handlePoint = lastPoint;
      }
      Point2D handlePointPane = toSliceRelativeFromPane(handlePoint, slice);

      // Points are removed from the chosen end for as long as that end lies within CLICK_TOLERANCE
      // of the click in pane coordinates, and each removed segment is repainted. A single click
      // can therefore remove several points.
      if (handleSelect) { // if handle selection, delete segments from the start or end
        // until we are far enough away from them

        while (handlePointPane.distance(point) < Platform.CLICK_TOLERANCE &&
            this.irregularROI.getNPoints() > 0) {
          if (this.irregularROI.getNPoints() > 1) {
            if (insertMode) {
              this.repaintBetween(handlePoint, this.irregularROI.getVertex(1), slice);
              handlePoint = this.irregularROI.getVertex(1);
            } else {
              this.repaintBetween(handlePoint, this.irregularROI.getVertex(this.irregularROI.getNPoints() - 2), slice);
              handlePoint = this.irregularROI.getVertex(this.irregularROI.getNPoints() - 2);
            }
            handlePointPane = toSliceRelativeFromPane(handlePoint, slice);
          } else { // if one left, delete it
            this.repaintBetween(handlePoint, handlePoint, slice);
          }
          if (insertMode)
            this.irregularROI.removeFirstVertex();
          else
            this.irregularROI.removeLastVertex();
        }
        // Removing every point abandons the ROI, so the next click starts a new one.
        if (this.irregularROI.getNPoints() == 0)
          this.irregularROI = null;
      } else { // append or insert a point into the current ROI
        // A point closer than half the mean pixel size to the chosen end is not added. For
        // example, pixel sizes 1.0 and 0.5 give a limit of 0.375. A finish still goes ahead at
        // such a point, and the finishing point itself is never added.
        if (handlePoint.distance(newPoint) >= 0.5 * (this.pixelWidth + this.pixelHeight) / 2.0 || // don't append identical point
            finish) { // still finish if we have an identical point

          if (!finish) { // not finishing, just inserting/appending a point
            if (insertMode)
              this.irregularROI.insertVertex(newPoint);
            else
              this.irregularROI.appendVertex(newPoint);
          } else {
            // replacing the edited ROI in the roi collection
            // is performed by replaceROI()
            try {
              // first we must convert the list of points to the type expected by the new ROI
              Point2D[] oldVertices = this.irregularROI.getVertices();
              List<Point2D> newVertices = new java.util.ArrayList<Point2D>(oldVertices.length);
              for (int i = 0; i < oldVertices.length; i++)
                newVertices.add(new Point2D.Double(oldVertices[i].getX(), oldVertices[i].getY()));

              ROI newROI;
              // CurvedLineROI is tested by exact class first. Any other class assignable to
              // IrregularROI produces a plain IrregularROI.
              if (roiClass == CurvedLineROI.class) {
                newROI = new CurvedLineROI(newVertices, ROIState.EDIT_OUTLINE);
              } else if (IrregularROI.class.isAssignableFrom(roiClass)) {
                newROI = new IrregularROI(newVertices, ROIState.EDIT_OUTLINE);
              } else {
                throw new InternalError("couldn't create ROI of class " + roiClass.getSimpleName());
              }
              // For a newly drawn ROI, irregularROIBeingEdited is null when it is passed to
              // replaceROI.
              newROI.setSlice(slice);
              newROI.setUserColour(mdf.roiToolkitDialog.getROIColour());

              // new ROI is ready to add to the model.  Pass it on.
              mdf.addROIWithOutline(newROI, this.irregularROIBeingEdited);
            } finally {
              // Both in-progress fields are cleared even if building or replacing the ROI throws,
              // so a failed finish leaves nothing half edited.
              this.irregularROI = null;
              this.irregularROIBeingEdited = null;
            }
          }
          this.repaintBetween(handlePoint, newPoint, slice);
        }
      }
    }
  }


  /**
   * Adds a point to a SplineROI being defined, without finishing it.
   * Errors are shown in the status bar.
   *
   * @param mdf          the MainDisplayFrame to update the display.
   * @param g            the Graphics.
   * @param point        the current mouse position, in pane coordinates, or null to cancel.
   * @param handleSelect if true, the user is selecting an end handle to remove points.
   * @param snap         if true, snap any clicked point to the nearest pixel centre.
   */
  void defineSplineROIClick(final MainDisplayFrame mdf,
                            final Graphics g,
                            final Point point,
                            final boolean handleSelect,
                            final boolean snap) {

    // Exceptions are shown in the status bar instead of reaching the caller.
    try {
      this.defineSplineROI(mdf, g, point, handleSelect, snap, false, false);
    } catch (ROIException e) {
      mdf.showStatus(e.getMessage());
    } catch (CancelledException e) {
      mdf.showStatus(e.getMessage());
    }
  }


  /**
   * Defines a SplineROI point by point.
   * <p>
   * A new knot point is inserted at the start or appended at the end of the ROI, whichever end is closer.
   * If handleSelect is true, knot points are removed from the nearer end while the click is close to it.
   * When finish is true, the ROI is added to the MainDisplayFrame, either closed or as an open spline.
   *
   * @param mdf          the MainDisplayFrame to update the display.
   * @param g            the Graphics.
   * @param point        the current mouse position, in pane coordinates, or null to cancel.
   * @param handleSelect if true, the user is selecting an end handle to remove points.
   * @param snap         if true, snap any clicked point to the nearest pixel centre.
   * @param closed       if true, the closed curve ROI should be defined, otherwise an open curve.
   * @param finish       if true, the user has finished defining the ROI.
   * @throws ROIException       if the ROI being defined is illegal.
   * @throws CancelledException if the definition was cancelled.
   */
  void defineSplineROI(final MainDisplayFrame mdf,
                       final Graphics g,
                       final Point point,
                       boolean handleSelect,
                       final boolean snap,
                       final boolean closed,
                       final boolean finish)
      throws ROIException, CancelledException {

    if (point == null) {
      this.splineROI = null;
      mdf.redraw();
      throw new CancelledException("cancelled");
    }

    int slice;
    Point2D.Double imagePosition;
    try {
      slice = getSliceAt(point);
      imagePosition = toPaneCoordinatesOnSlice(point, slice);
    } catch (SliceOutOfRangeException sore) {
      // A click outside the image is ignored silently, and any spline in progress is kept.
      return;
    } catch (NoSliceSelectedException nssex) {
      return;
    }
    if (finish && handleSelect) {
      // can't both be TRUE
      // NOTE: This can happen if a double-click happens within the deletion region!
      handleSelect = false;
    }

    try {

      // round to the nearest pixel centre?
      if (snap && !handleSelect) { // don't do this if we're trying to select a particular handle
        if (ROIPreferencesDialog.getPreferredSnapCentre())
          // round to nearest 0.5, 0.5
          imagePosition = new Point2D.Double(Math.floor(imagePosition.getX()) + 0.5,
              Math.floor(imagePosition.getY()) + 0.5);
        else
          // round to nearest integer
          imagePosition = new Point2D.Double(Math.round(imagePosition.getX()),
              Math.round(imagePosition.getY()));
      }

      Point2D newPoint = this.toNormalisedPoint(imagePosition);

      if (this.splineROI == null) { // have not got far yet
        // Finishing before any knot exists counts as a cancel.
        if (finish)
          throw new CancelledException("cancelled");

        if (!handleSelect) { // this is the first point of the new ROI
          this.splineROI = new SplineROI(new double[]{newPoint.getX()},
              new double[]{newPoint.getY()},
              false,
              mdf.roiToolkitDialog.getROIColour(),
              ROIState.EDIT_OUTLINE,
              false);
          this.splineROI.setSlice(slice);
        }
      } else { // got at least one point already
        // A click on another slice is reported, but the spline stays in progress.
        if (slice != this.splineROI.getSlice()) {
          // force a new click on the same slice
          mdf.showStatus("click inside the slice");
        } else {
          Point2D firstKnotPoint = this.splineROI.getKnotPoint(0);
          Point2D lastKnotPoint = this.splineROI.getKnotPoint(this.splineROI.getNPoints() - 1);

          Point2D handlePoint;
          boolean insertMode;

          // find the point closest to the current mouse position

          if (firstKnotPoint.distance(newPoint) < lastKnotPoint.distance(newPoint) / 1.5) { // start is actually closest to the handle
            insertMode = true;
            handlePoint = firstKnotPoint;
          } else { // end is closest
            insertMode = false;
            handlePoint = lastKnotPoint;
          }
          Point2D handlePointPane = toSliceRelativeFromPane(handlePoint, slice);

          if (handleSelect) { // if handle selection, delete segments from the start or end
            // until we are far enough away from them

            while (handlePointPane.distance(point) < Platform.CLICK_TOLERANCE &&
                this.splineROI.getNPoints() > 0) {
              if (this.splineROI.getNPoints() > 1) {
                if (insertMode) {
                  this.repaintBetween(handlePoint, this.splineROI.getKnotPoint(1), slice);
                  handlePoint = this.splineROI.getKnotPoint(1);
                } else {
                  this.repaintBetween(handlePoint, this.splineROI.getKnotPoint(this.splineROI.getNPoints() - 2), slice);
                  handlePoint = this.splineROI.getKnotPoint(this.splineROI.getNPoints() - 2);
                }
                handlePointPane = toSliceRelativeFromPane(handlePoint, slice);

              } else { // if one left, delete it
                this.repaintBetween(handlePoint, handlePoint, slice);
              }
              if (insertMode)
                this.splineROI.removeFirstKnotPoint();
              else
                this.splineROI.removeLastKnotPoint();
            }
            if (this.splineROI.getNPoints() == 0)
              this.splineROI = null;
          } else { // append or insert a point into the current ROI
            // The minimum spacing here is the full mean pixel size, twice the spacing used for
            // irregular ROIs. For example, pixel sizes 1.0 and 0.5 give 0.75.
            if (handlePoint.distance(newPoint) >= 1.0 * (this.pixelWidth + this.pixelHeight) / 2.0 || // don't append identical point
                finish) { // still finish if we have an identical point

              if (!finish) { // not finishing, just inserting/appending a point
                // we have to create a new SplineROI with the arrays of points,
                // with space for the new point at the start or end

                Point2D[] K = this.splineROI.getKnotPoints();

                // A new SplineROI is built from arrays one element longer. When inserting, the old
                // knots are shifted by one. Example: with 3 knots, an insert puts the new point at
                // index 0 and the old knots at 1 to 3.
                double[] kx = new double[K.length + 1];
                double[] ky = new double[K.length + 1];
                int shift = 0;
                if (insertMode) { // insert new point at start
                  kx[0] = newPoint.getX();
                  ky[0] = newPoint.getY();
                  shift = 1;
                } else { // append new point at end
                  kx[K.length] = newPoint.getX();
                  ky[K.length] = newPoint.getY();
                }
                // copy across all the old points
                for (int i = 0; i < K.length; i++) {
                  kx[i + shift] = K[i].getX();
                  ky[i + shift] = K[i].getY();
                }
                splineROI = new SplineROI(kx, ky, false, mdf.roiToolkitDialog.getROIColour(), ROIState.EDIT_OUTLINE, false);
                splineROI.setSlice(slice);

              } else {
                try {
                  // close it, or make it into an OpenSplineROI, and add to the model
                  if (closed) {
                    // A closed spline is the same object closed in place. An open spline is copied
                    // into an OpenSplineROI, and its slice is set explicitly.
                    this.splineROI.close();
                    mdf.addROI(this.splineROI);
                  } else {
                    OpenSplineROI openROI = new OpenSplineROI(this.splineROI);
                    openROI.setSlice(this.splineROI.getSlice());
                    mdf.addROI(openROI);
                  }
                } finally {
                  // The in-progress spline is cleared even if adding it fails.
                  this.splineROI = null;
                }
              }
            }
          }
        }
      }
    } finally {
      // The slice is repainted on every exit from the try, including exceptions.
      if (mdf != null)
        mdf.repaintSlice(slice, true);
    }
  }

	/**
	 * Repaints a rectangle between two points on a pane.<br>
	 * We do some symmetric extra repainting of 3 io coors, in order to clean up edge effects.
	 *
	 * @param point1     The top left point.
	 * @param point2     The bottom right point.
	 * @param sliceIndex the index of the slice.
	 */
	private void repaintBetween(Point2D point1, Point2D point2, int sliceIndex)
	{
		Point2D io1 = this.toSliceRelativeFromPane(point1, sliceIndex); // convert to io coors
		Point2D io2 = this.toSliceRelativeFromPane(point2, sliceIndex); // convert to io coors
		int x1 = (int) io1.getX();
		int y1 = (int) io1.getY();
		int x2 = (int) io2.getX();
		int y2 = (int) io2.getY();
		// Width and height are made non-negative, with x1 and y1 moved to the smaller coordinate,
		// so the points may arrive in any order.
		int w = x2 - x1;
		if(w < 0)
		{
			w *= -1;
			x1 = x2;
		}
		int h = y2 - y1;
		if(h < 0)
		{
			h *= -1;
			y1 = y2;
		}
		// Pads the area by 3 on every side. For example, points (10,20) and (4,25) give x1=4, w=6,
		// y1=20, h=5, so the repaint area is Rectangle(1,17,12,11).
		Rectangle repaintRect = new Rectangle(x1 - 3, y1 - 3, w + 6, h + 6);
		this.displayFrame.displayPanel.getLayoutPanel().repaint(repaintRect);
	}

	/**
	 * Deletes points from an irregular ROI, using the collected erase points.
	 *
	 * @param roi          The ROI to erase points from.
	 * @param eraseXRadius The "x" radius of the erase tool, in pixels.
	 * @return a <code>List</code> of (perhaps new) ROI's from erasing points.
	 */
	List<ROI> eraseROIPoints(IrregularROI roi, int eraseXRadius)
	{
		Rectangle bounds = this.getSliceRectangle(roi.getSlice());
		// Diameter of the erase tool, scaled by pixelWidth and the ratio of slice rectangle width
		// to layout slice width. For example, radius 5, pixelWidth 0.8, bounds width 256 and slice
		// width 512 give 2*5*0.8*0.5 = 4.0.
		float pixelErd = (float) (2 * eraseXRadius * pixelWidth * bounds.getWidth() / this.layout.getSliceWidth());
		// that gives the diameter of the erase tool
		final List<IrregularROI> irregularROIs;
		// The finally block restores the cursors and drops the collected track even if erasePoints
		// throws, so the next eraseAt always starts a fresh track.
		try
		{
			this.displayFrame.busyCursors();
			irregularROIs = roi.erasePoints(this.erasePoints, pixelErd, imageWidth, imageHeight, this.pixelWidth, this.pixelHeight);
		}
		finally
		{
			this.displayFrame.readyCursors();
			this.erasePoints = null;
		}

		final List<ROI> results = new LinkedList<ROI>();
		// Copies the elements because a List<IrregularROI> cannot be returned as a List<ROI>.
		for(ROI irregularROI : irregularROIs)
		{
			results.add(irregularROI);
		}
		return results;
	}

	/**
	 * Erases ROI points at the specified point.
	 *
	 * @param g        the Graphics object in which to draw the erase track.
	 * @param point    the pixel in the ViewableSlice to erase at.<br>
	 *                 If null, deselect the erase tool.
	 * @param eraseROI the radius of the erase tool, in pixels.
	 * @throws NoSliceSelectedException if the mouse has moved outside of the slice on which the
	 *                                  erase was started, or outside the image.
	 */
	void eraseAt(Graphics g, Point point, int eraseROI)
		throws NoSliceSelectedException
	{
		// Stored before the null check, so repainting uses the latest width even when erasing
		// ends.
		this.eraseWidth = eraseROI;

		// A null point ends erasing: the track is discarded and the frame is told the erase is
		// done.
		if(point == null)
		{
			this.erasePoints = null;
			this.displayFrame.eraseDone();
			return;
		}

		// so we have something to erase

		Graphics2D g2D = (Graphics2D) g;

		try
		{
			g2D.setColor(WHITE_COLOR);
			// The stroke width is the erase diameter (twice the radius). Round caps make the
			// single-point start below draw as a dot.
			g2D.setStroke(new BasicStroke(eraseROI * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			final int sliceIndex = this.getSliceAt(point);
			final Point2D.Double mmPosition = this.toMMPosition(this.toSliceCoordinatesOnSlice(point, sliceIndex), sliceIndex);
			// The first point starts a new track tied to the slice under the mouse. Later points
			// must stay on that slice.
			if(this.erasePoints == null)
			{
				this.erasePoints = new ROIErasePoints(mmPosition, sliceIndex);
				// do a single point to mark the start of the line
				g2D.drawLine((int) Math.round(point.getX()), (int) Math.round(point.getY()),
				             (int) Math.round(point.getX()), (int) Math.round(point.getY())
				);
			}
			else
			{   // we are erasing after a drag
				// Leaving the starting slice aborts the erase with an exception rather than mixing
				// slices in one track.
				if(sliceIndex != this.erasePoints.roiIndex)
				{
					throw new NoSliceSelectedException("mouse moved outside slice");
				}

				Point2D prevPoint = this.erasePoints.get(this.erasePoints.size() - 1);
				Point2D imageCoord = this.toSliceRelativeWrapped(prevPoint, this.erasePoints.roiIndex);
				// We won't draw anything unless we've moved at least half a pixel.
				if(prevPoint.distance(mmPosition) < 0.5 * (this.pixelWidth + this.pixelHeight) / 2.0)
				{
					return;
				}

				// find out where was the coordinate of the previous screen point
				final Point2D prevScreenPoint = this.toPaneOnSlice((int) imageCoord.getX(), (int) imageCoord.getY(), this.erasePoints.roiIndex);
				// A point is recorded only when the previous point maps back onto the pane.
				// Otherwise it is neither drawn nor added.
				if(prevScreenPoint != null)
				{
					g2D.drawLine((int) prevScreenPoint.getX(), (int) prevScreenPoint.getY(), (int) point.getX(), (int) point.getY());
					this.erasePoints.add(mmPosition);
				}
			}
		}
		catch(SliceOutOfRangeException e)
		{
			throw new NoSliceSelectedException("erase outside image");
		}
	}

	/**
	 * Called to update the drag rectangle, when dragging in the image.<br>
	 * If point is null, the drag is complete, and the ROIs inside the rectangle are selected.
	 *
	 * @param point the point on the current pane, pixel coordinates, which is null if the drag is complete.
	 * @param g     the appropriate Graphics object.
	 */
	void updateDragRectangle(Point point, Graphics g)
	{
		// need to remove the old one from the display
		this.drawDragRectangle(g);

		if(point != null)
		{
			try
			{
				int sliceIndex = this.getSliceAt(point);
				// so the mouse is dragging inside an image
				Point2D paneCoord = this.toPaneCoordinatesOnSlice(point, sliceIndex);
				// The first point anchors a zero-sized rectangle on the slice under the mouse.
				if(this.dragRectangle == null)
				{
					this.dragRectangle =
						new DragRectangle(this, paneCoord.getX(), paneCoord.getY(), 0.0, 0.0, sliceIndex);
				}
				else
				{   // being dragged
					// Dragging into another slice leaves the rectangle as it was on the anchor
					// slice.
					if(sliceIndex == this.dragRectangle.dragHandle)
					{
						// haven't dragged into different slice
						this.dragRectangle.setRect(
							this.dragRectangle.getX(),
							this.dragRectangle.getY(),
							paneCoord.getX() - this.dragRectangle.getX(),
							paneCoord.getY() - this.dragRectangle.getY()
						);
					}
				}
			}
			catch(NoSliceSelectedException | SliceOutOfRangeException e)
			{
			} // carry on
		}
		else
		{   // The mouse button was released - deal with the dragged rectangle
			// Rectangle2D.contains returns false for any rectangle with a negative width or
			// height, so a drag up or to the left must be normalised before the selection tests.
			if(this.dragRectangle != null)
			{
				// normalize the rectangle, so height and width positive
				double x = this.dragRectangle.getX();
				double y = this.dragRectangle.getY();
				double w = this.dragRectangle.getWidth();
				double h = this.dragRectangle.getHeight();
				if(w < 0)
				{
					x += w;
					w *= -1;
				}
				if(h < 0)
				{
					y += h;
					h *= -1;
				}
				this.dragRectangle.setRect(x, y, w, h);

				// this is used to select any ROI's in the slice that are
				// inside the drag rectangle.
				List<ROI> ROIs = this.slices[this.dragRectangle.dragHandle].getROIs();
				// A null list means the slice has no ROIs, so nothing is selected or repainted.
				if(ROIs != null)
				{
					// first get hold of the ROI toolkit, if there is one,
					// so we can see which ROI mode we're in
					ROIToolkitDialog roiToolkitDialog = null;
					if(this.displayFrame instanceof MainDisplayFrame)
					{
						roiToolkitDialog = ((MainDisplayFrame) this.displayFrame).roiToolkitDialog;
					}

					for(ROI roi : ROIs)
					{
						boolean selectThisROI = false;
						/*
						 * Note that the drag rectangle is in pixel positions, not mm
						 * positions.
						 */
						if(roi instanceof Marker)
						{
							Marker marker = (Marker) roi;
							if(this.dragRectangle.contains(new Point2D.Double(
								ROI.mmPosToPix(marker.getX(), this.pixelWidth, this.imageWidth),
								ROI.mmPosToPix(marker.getY(), this.pixelHeight, this.imageHeight)
							)))
							{
								selectThisROI = true;
							}
						}
						else if(roi instanceof LineROI)
						{
							LineROI lroi = (LineROI) roi;
							if(this.dragRectangle.contains(new Point2D.Double(
								ROI.mmPosToPix(lroi.getX1(), this.pixelWidth, this.imageWidth),
								ROI.mmPosToPix(lroi.getY1(), this.pixelHeight, this.imageHeight)
							)))
							{
								if(this.dragRectangle.contains(new Point2D.Double(
									ROI.mmPosToPix(lroi.getX2(), this.pixelWidth, this.imageWidth),
									ROI.mmPosToPix(lroi.getY2(), this.pixelHeight, this.imageHeight)
								)))
								{
									selectThisROI = true;
								}
							}
						}
						else
						{
							// Any other ROI is selected only when its whole bounding rectangle
							// lies inside the rectangle.
							if(this.dragRectangle.contains(roi.getBoundingRectangle(imageWidth, imageHeight,
							                                                        this.pixelWidth, this.pixelHeight)))
							{
								selectThisROI = true;
							}
						}

						if(selectThisROI)
						{
							// in edit mode, make the ROI editable rather than just selected
							if(roiToolkitDialog != null && roiToolkitDialog.isEditMode())
							{
								roi.setState(ROIState.EDITABLE);
							}
							else
							{
								roi.setState(ROIState.SELECTED);
							}
							this.applyROIState(roi);
						}
					}

					// repaint the slice in the display
					this.slices[this.dragRectangle.dragHandle].clearOverlay();
					Rectangle sliceBounds = this.getSliceBounds(this.dragRectangle.dragHandle);
					if(sliceBounds != null)
					{
						this.displayFrame.displayPanel.getLayoutPanel().repaint(sliceBounds);
					}

					// the following code propagates this drag rectangle to the linked frames
					if(this.displayFrame instanceof MasterMainDisplayFrame)
					{
						if(LinkState.LinkStateButton.Main.getInstance().isSelected())
						{
							if(ROILockButton.isLocked())
							{
								// the ROI Lock is set, so carry on propagating the edit
								// to each of the linked frames
								for(MainDisplayFrame frame : ((MasterMainDisplayFrame) this.displayFrame).getFrameList())
								{
									frame.selectROIsInSlice(this.dragRectangle.dragHandle, true);
								}
							}
						}
					}
				}
			}
			// Cleared whether or not anything was selected, so the drawDragRectangle call below
			// draws nothing and the XOR erase at the top of this method is the last trace of the
			// rectangle.
			this.dragRectangle = null;
		}

		// and draw the new one
		this.drawDragRectangle(g);
	}

	/**
	 * Finishes drawing a drag rectangle.<br>
	 * Removes it from the display and clears the drag rectangle.
	 *
	 * @param g the appropriate Graphics object.
	 */
	void finishDragRectangle(Graphics g)
	{
		try
		{
			// The finally block clears the rectangle even if drawing it throws, so a failed erase
			// cannot leave a stale drag.
			this.drawDragRectangle(g);
		}
		finally
		{
			this.dragRectangle = null;
		}
	}

	/**
	 * Draws the drag rectangle.<br>
	 * Will do nothing if the rectangle variable is null.
	 *
	 * @param g the appropriate Graphics object.
	 */
	private void drawDragRectangle(Graphics g)
	{

		// maybe nothing to do
		if(this.dragRectangle != null)
		{
			Graphics2D g2D = (Graphics2D) g;
			g2D.setColor(DRAG_RECT_COLOR);
			g2D.setXORMode(Color.GRAY);

			Stroke tmpStroke = g2D.getStroke();
			// One-pixel line with a dash pattern of 5 on and 4 off.
			g2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f,
			                              new float[]{5.0f, 4.0f}, 0.0f));

			// normalize the rectangle from coords that may be negative
			double x = this.dragRectangle.getX();
			double y = this.dragRectangle.getY();
			double w = this.dragRectangle.getWidth();
			double h = this.dragRectangle.getHeight();
			// Only the local copies are normalised. The stored rectangle keeps its anchor corner,
			// so later drags still grow from the original press point.
			if(w < 0)
			{
				x += w;
				w *= -1;
			}
			if(h < 0)
			{
				y += h;
				h *= -1;
			}
			Point2D sliceCoord = this.toPaneOnSliceWrapped(new Point2D.Double(x, y), this.dragRectangle.dragHandle), paneCoord = null;
			paneCoord = this.toPaneOnSliceWrapped(new Point2D.Double(x + w, y + h), this.dragRectangle.dragHandle);
			// Nothing is drawn unless both corners map onto the pane.
			if((sliceCoord != null) && (paneCoord != null))
			{
				g2D.draw(new Rectangle2D.Double(sliceCoord.getX(), sliceCoord.getY(),
				                                paneCoord.getX() - sliceCoord.getX(), paneCoord.getY() - sliceCoord.getY()));

			}
			g2D.setStroke(tmpStroke);
		}
	}

	/**
	 * Joins ROIs, where possible.<br>
	 * Only valid when the ROIs are in the same slice.
	 *
	 * @param params the ROIs to join.
	 * @return the joined ROIs.
	 * @throws ROIException if the ROIs are in different slices, or cannot be joined.
	 */
	List<ROI> joinROIs(List<ROI> params)
		throws ROIException
	{
		// params must hold at least one ROI; an empty list fails at get(0).
		int theSlice = params.get(0).getSlice();
		for(int i = 1; i < params.size(); i++)
		{
			if(params.get(i).getSlice() != theSlice)
			{
				throw new ROIException("cannot join ROIs in that are in different image slices");
			}
		}

		final List<ROI> newParams;
		try
		{
			this.displayFrame.busyCursors();
			newParams = ROI.join(params);
			// After joining, the first result becomes the selected ROI and every result is put
			// back on the original slice.
			if(newParams.size() > 0)
			{
				// make the first ROI the selected one afterwards
				newParams.get(0).setState(ROIState.SELECTED);
				for(ROI roi : newParams)
				{
					roi.setSlice(theSlice);
				}
			}
		}
		finally
		{
			this.displayFrame.readyCursors();
		}
		return newParams;
	}


	/**
	 * Makes a HollowROI.<br>
	 * Only valid when ROIs are all in the same image slice.
	 *
	 * @param params the ROIs to make a hollow ROI from.
	 * @return a <code>LinkedList</code> holding the new hollow ROI.
	 * @throws ROIException if there are fewer than two ROIs, or the ROIs are in different slices.
	 */
	List<ROI> makeHollowROI(List<ROI> params)
		throws ROIException
	{
		// Fewer than two ROIs cannot form a hollow ROI. Every ROI must be on the same slice, and
		// the result is made editable on that slice.
		if(params.size() < 2)
		{
			throw new ROIException("cannot make a hollow ROI from one ROI");
		}

		// do a sanity check on the ROI slices
		int theSlice = params.get(0).getSlice();
		for(int i = 1; i < params.size(); i++)
		{
			if(theSlice != params.get(i).getSlice())
			{
				throw new ROIException("can only make a hollow from ROIs that are in the same slice");
			}
		}

		final List<ROI> newParams;
		try
		{
			this.displayFrame.busyCursors();
			newParams = new LinkedList<ROI>();
			HollowROI hROI = new HollowROI(params, ROIState.EDITABLE);
			hROI.setSlice(theSlice);
			newParams.add(hROI);
		}
		finally
		{
			this.displayFrame.readyCursors();
		}

		return newParams;
	}

	/**
	 * Moves the profile line to the mouse point.
	 *
	 * @param x              the x position of the mouse.
	 * @param y              the y position of the mouse.
	 * @param paintPane      the panel to repaint.
	 * @param profilesDialog the dialog for the profile.
	 */
	void dragProfileLine(int x, int y, LayoutPanel paintPane, final ProfilesDialog profilesDialog)
	{
		Point mousePoint = new Point(x, y);
		// we don't allow the profile line to move if are trying to click on an ROI handle
		if(this.getHandleAt(mousePoint) == null &&
		   this.pendingROIs == null && // check there are no pending ROIs
		   this.cursorPoint == null)
		{
			try
			{
				Point2D thisPoint = this.toPaneCoordinates(mousePoint);
				Rectangle sliceBounds = this.getSliceBounds(this.selectedSlice);
				if(sliceBounds != null)
				{   // non-null if the display exists

					// get our frame bounds
					Rectangle selectedFrame = this.getSelectedRectangle();
					// profilePoint is kept in normalised form, so it is converted back to find
					// where the old line was drawn.
					Point2D previousPaneCoord = this.fromNormalisedPoint(this.profilePoint);
					switch(profilesDialog.getOrientation())
					{
						// Orientation 0 is a horizontal line at fixed y. A 2-pixel band around the
						// old y is repainted across the slice.
						case 0:
						{
							// repaint the old profile line
							Point2D ioPos = this.toSliceRelativePoint(selectedFrame.getX(), previousPaneCoord.getY(), this.selectedSlice);
							if(ioPos != null)
							{
								Point2D wrappedPos = this.wrapPointToPane(ioPos);
								if(wrappedPos != null)
								{
									paintPane.repaint(new Rectangle(
										(int) sliceBounds.getX(), (int) wrappedPos.getY() - 1,
										(int) sliceBounds.getWidth(), 2));
								}
							}

							// constrain y to lie within our frame
							double selectedFrameX0 = selectedFrame.getY();
							double selectedFrameX1 = selectedFrameX0 + selectedFrame.getHeight();
							if(thisPoint.getY() < selectedFrameX0)
							{
								thisPoint.setLocation(thisPoint.getX(), selectedFrameX0);
							}
							if(thisPoint.getY() > selectedFrameX1)
							{
								thisPoint.setLocation(thisPoint.getX(), selectedFrameX1);
							}

							// The new line is repainted at the raw mouse y, before clamping.
							paintPane.repaint(new Rectangle(
								(int) sliceBounds.getX(), y, (int) sliceBounds.getWidth(), 1));
							break;
						}
						// Orientation 1 is a vertical line at fixed x. This mirrors case 0 with
						// the axes swapped.
						case 1:
						{
							// repaint the old profile line
							Point2D ioPos = this.toSliceRelativePoint(previousPaneCoord.getX(), selectedFrame.getY(), this.selectedSlice);
							if(ioPos != null)
							{
								Point2D wrappedPos = this.wrapPointToPane(ioPos);
								if(wrappedPos != null)
								{
									paintPane.repaint(new Rectangle(
										(int) wrappedPos.getX() - 1, (int) sliceBounds.getY(),
										2, (int) sliceBounds.getHeight()));
								}
							}

							// constrain x to lie within selected frame
							double selectedFrameY0 = selectedFrame.getX();
							double selectedFrameY1 = selectedFrameY0 + selectedFrame.getWidth();
							if(thisPoint.getX() < selectedFrameY0)
							{
								thisPoint.setLocation(selectedFrameY0, thisPoint.getY());
							}
							if(thisPoint.getX() > selectedFrameY1)
							{
								thisPoint.setLocation(selectedFrameY1, thisPoint.getY());
							}

							paintPane.repaint(new Rectangle(x, (int) sliceBounds.getY(), 1, (int) sliceBounds.getHeight()));
							break;
						}
						default:
							break;
					}
					// Stored in normalised form, matching what fromNormalisedPoint expects
					// elsewhere.
					this.profilePoint = this.toNormalisedPoint(thisPoint);
				}
				// Profiles are updated even when the slice bounds are unavailable.
				displayFrame.updateProfiles();
			}
			catch(NoSliceSelectedException e)
			{
			} // do nothing
		}
	}

	/**
	 * Initializes the profile point to the origin.
	 */
	void resetProfilePoint()
	{
		this.profilePoint = new Point2D.Double(0.0, 0.0);
	}

	/**
	 * Draws the profile line.
	 *
	 * @param g              the Graphics object in which to draw, in pane coordinates.
	 * @param profilesDialog the dialog for the profile.
	 */
	void drawProfileLine(Graphics g, ProfilesDialog profilesDialog)
	{
		if(this.profilePoint != null)
		{
			{
				// Gray XOR red, so drawing the line again erases it.
				g.setColor(Color.GRAY);
				g.setXORMode(CROSSHAIR_COLOR);

				// The drawable area is the overlap of the layout slice cell and the image extent,
				// in slice-relative coordinates.
				Point2D sliceTopLeftIOCoord = this.toSliceRelativePoint(0, 0, this.selectedSlice);
				Point2D sliceBottomRightIOCoord = this.toSliceRelativePoint(this.imageWidth, this.imageHeight, this.selectedSlice);

				// get io coors of the slice
				int ioMinX = 0, ioMinY = 0, ioMaxX = this.layout.getSliceWidth() - 1, ioMaxY = this.layout.getSliceHeight() - 1;
				// clip the slice boundaries to the layout
				if(sliceTopLeftIOCoord.getX() > ioMinX)
				{
					ioMinX = (int) sliceTopLeftIOCoord.getX();
				}
				if(sliceTopLeftIOCoord.getY() > ioMinY)
				{
					ioMinY = (int) sliceTopLeftIOCoord.getY();
				}

				if(sliceBottomRightIOCoord.getX() < ioMaxX)
				{
					ioMaxX = (int) sliceBottomRightIOCoord.getX();
				}
				if(sliceBottomRightIOCoord.getY() < ioMaxY)
				{
					ioMaxY = (int) sliceBottomRightIOCoord.getY();
				}

				// convert back to pane on selected slice coordinates
				Point2D paneOnSelectedTopLeftCoord = this.toPaneOnSelected(ioMinX, ioMinY);
				Point2D paneOnSelectedBottomRightCoord = this.toPaneOnSelected(ioMaxX, ioMaxY);
				if(paneOnSelectedTopLeftCoord != null && paneOnSelectedBottomRightCoord != null)
				{
					Point2D previousPointIO = this.toSliceRelativeWrapped(this.fromNormalisedPoint(this.profilePoint), this.selectedSlice);
					int coord;
					switch(profilesDialog.getOrientation())
					{
						case 0:
							coord = (int) previousPointIO.getY(); // get y in slice relative coordinates
							// The line is drawn only when it falls inside the slice cell. It is
							// offset by ioMinY because the top-left pane corner corresponds to
							// ioMinY; for example, top-left y 110, ioMinY 10 and coord 40 give
							// pane y 140.
							if(coord >= 0 && coord < this.layout.getSliceHeight())
							{
								g.drawLine(
									(int) paneOnSelectedTopLeftCoord.getX(),
									(int) (paneOnSelectedTopLeftCoord.getY() + coord - ioMinY),
									(int) paneOnSelectedBottomRightCoord.getX(),
									(int) (paneOnSelectedTopLeftCoord.getY() + coord - ioMinY));
							}
							break;
						case 1:
							coord = (int) previousPointIO.getX(); // get x in slice relative coordinates
							if(coord >= 0 && coord < this.layout.getSliceWidth())
							{
								g.drawLine(
									(int) (paneOnSelectedTopLeftCoord.getX() + coord - ioMinX),
									(int) paneOnSelectedTopLeftCoord.getY(),
									(int) (paneOnSelectedTopLeftCoord.getX() + coord - ioMinX),
									(int) paneOnSelectedBottomRightCoord.getY());
							}
							break;
					}
				}

				// and draw the profile marker
				this.drawProfileMarker(g, profilesDialog);
			}
		}
	}

	/**
	 * Repaints the area around the profile marker line.
	 *
	 * @param paintPane      the panel to repaint.
	 * @param profilesDialog the dialog for the profile.
	 */
	void repaintProfileMarker(LayoutPanel paintPane, ProfilesDialog profilesDialog)
	{
		Point markerPoint = this.getProfileMarkerPoint(profilesDialog);
		// NB the above method also sets the profileValue to null if appropriate
		if(markerPoint != null)
		{
			switch(profilesDialog.getOrientation())
			{
				case 0:
					// Repaints a 3-pixel-wide strip covering the twin marker lines at x-1 and x+1.
					// With the unscaled handle size of 11, the strip runs from y-5 to y+5, which
					// matches the drawn lines.
					paintPane.repaint(new Rectangle((int) markerPoint.getX() - 1, (int) markerPoint.getY() - (HANDLE_SIZE) / 2, 3, (HANDLE_SIZE)));
					break;
				case 1:
					paintPane.repaint(new Rectangle((int) markerPoint.getX() - (HANDLE_SIZE) / 2, (int) markerPoint.getY() - 1, (HANDLE_SIZE), 3));
					break;
			}
		}
		// Cleared unconditionally, so after a repaint no marker is considered present until
		// setProfileValue supplies a new position.
		this.profileValue = null;
	}

	Point2D getProfilePoint()
	{
		// This returns pixel coordinates, or null when no profile point is set.
		if (this.profilePoint != null)
			return this.fromNormalisedPoint(this.profilePoint);

		return null;
	}

	/**
	 * Sets the profile point.
	 *
	 * @param point the new profile point.
	 */
	void setProfilePoint(Point2D.Double point)
	{
		this.profilePoint = point;
	}

	/**
	 * Sets the position of the profile marker.
	 *
	 * @param paintPane       the panel to repaint.
	 * @param currentPosition the current position on the appropriate axis.
	 * @param profilesDialog  the dialog for the profile.
	 */
	void setProfileValue(LayoutPanel paintPane, double currentPosition, ProfilesDialog profilesDialog)
	{
		// Erases the previous marker first; this also sets profileValue to null, so the new value
		// must be assigned after this call.
		this.repaintProfileMarker(paintPane, profilesDialog); // make sure the last marker was erased
		if(this.displayFrame.isProfileNormalised())
		{
			Point2D imagePoint = null;
			switch(profilesDialog.getOrientation())
			{
				case 0:
					imagePoint = this.fromNormalisedPoint(new Point2D.Double(currentPosition, 0.0));
					currentPosition = imagePoint.getX();
					break;
				case 1:
					imagePoint = this.fromNormalisedPoint(new Point2D.Double(0.0, currentPosition));
					currentPosition = imagePoint.getY();
					break;
			}
		}
		this.profileValue = currentPosition;
		Point markerPoint = this.getProfileMarkerPoint(profilesDialog);
		// NB the above method also sets the profileValue to null if appropriate
		if(markerPoint != null)
		{
			switch(profilesDialog.getOrientation())
			{
				case 0:
					paintPane.repaint(new Rectangle((int) markerPoint.getX() - 1, (int) markerPoint.getY() - (HANDLE_SIZE) / 2, 3, (HANDLE_SIZE)));
					break;
				case 1:
					paintPane.repaint(new Rectangle((int) markerPoint.getX() - (HANDLE_SIZE) / 2, (int) markerPoint.getY() - 1, (HANDLE_SIZE), 3));
					break;
			}
		}
	}

	/**
	 * Draws the profile marker line.
	 *
	 * @param g              the Graphics object in which to draw, in pane coordinates.
	 * @param profilesDialog the dialog for the profile.
	 */
	private void drawProfileMarker(Graphics g, ProfilesDialog profilesDialog)
	{
		Point markerPoint = this.getProfileMarkerPoint(profilesDialog);
		// NB the above method also sets the profileValue to null if appropriate
		if(markerPoint != null)
		{
			g.setColor(Color.GRAY);
			g.setXORMode(CROSSHAIR_COLOR);
			switch(profilesDialog.getOrientation())
			{
				case 0:
					// Draw twin markers on either side of the profile line.
					g.drawLine((int) markerPoint.getX() - 1, (int) markerPoint.getY() - HANDLE_SIZE / 2,
					           (int) markerPoint.getX() - 1, (int) markerPoint.getY() + HANDLE_SIZE / 2);
					g.drawLine((int) markerPoint.getX() + 1, (int) markerPoint.getY() - HANDLE_SIZE / 2,
					           (int) markerPoint.getX() + 1, (int) markerPoint.getY() + HANDLE_SIZE / 2);
					break;
				case 1:
					// Draw twin markers on either side of the profile line.
					g.drawLine((int) markerPoint.getX() - HANDLE_SIZE / 2, (int) markerPoint.getY() - 1,
					           (int) markerPoint.getX() + HANDLE_SIZE / 2, (int) markerPoint.getY() - 1);
					g.drawLine((int) markerPoint.getX() - HANDLE_SIZE / 2, (int) markerPoint.getY() + 1,
					           (int) markerPoint.getX() + HANDLE_SIZE / 2, (int) markerPoint.getY() + 1);
					break;
			}
		}
	}

	/**
	 * Returns the point at which to draw the profile marker.
	 *
	 * @return the location, in pane coordinates, of the profile marker point.
	 * <code>null</code> if we can't draw the profile marker.
	 */
	private Point getProfileMarkerPoint(ProfilesDialog profilesDialog)
	{
		if(this.profileValue != null)
		{
			{
				// first work out layout coordinates of [0, 0]
				Point2D ulhcoSelectedSlice = this.toPaneOnSelected(0.0, 0.0);
				if(ulhcoSelectedSlice != null)
				{
					Point2D origin = null;
					if(this.profilePoint != null)
					{
						Point2D currentPosition = this.fromNormalisedPoint(this.profilePoint);
						switch(profilesDialog.getOrientation())
						{
							case 0:
								// Adding 0.49 before the floor below rounds the position nearly to
								// the nearest pixel instead of always down; in image units 12.6
								// becomes 13.09, while 12.5 becomes 12.99.
								origin = this.toSliceRelativePoint(this.profileValue + 0.49, currentPosition.getY(), this.selectedSlice);
								break;
							case 1:
								origin = this.toSliceRelativePoint(currentPosition.getX(), this.profileValue + 0.49, this.selectedSlice);
								break;
							default:
								assert false : "bad ProfilesDialog orientation";
						}
						// The marker is returned only inside the slice cell; otherwise this falls
						// through to the null return.
						int imageX = (int) Math.floor(origin.getX());
						int imageY = (int) Math.floor(origin.getY());
						if((imageX >= 0) && (imageX < this.layout.getSliceWidth()) &&
						   (imageY >= 0) && (imageY < this.layout.getSliceHeight()))
						{   // we are within the image bounds
							return new Point((int) (ulhcoSelectedSlice.getX() + (imageX)), (int) (ulhcoSelectedSlice.getY() + (imageY)));
						}
					}
				}   // end if(ulhcoSelectedSlice != null)
			}
		} // end if(profileValue != null)
		// Every path that cannot place the marker clears profileValue as a side effect. Callers
		// rely on this to know there is no marker left to repaint.
		this.profileValue = null;
		return (Point) null;
	}

	/**
	 * Runs the profile updater.
	 */
	void updateProfile(ProfilesDialog profilesDialog)
	{
		if((this.profilePoint != null) && (profilesDialog != null))
		{
			int ap = profilesDialog.getOrientation();
			if(this.isSliceSelected())
			{
				// The isSliceSelected check guarantees selectedSlice is non-null here, so unboxing
				// is safe.
				int currentSlice = selectedSlice;

				// get a region to consider - this is the selected frame rectangle
				Rectangle selectedFrame = this.getSelectedRectangle();

				if(selectedFrame != null)
				{
					// get coords of region in io coordinates
					int selRegionMinX = (int) selectedFrame.getX();
					int selRegionMinY = (int) selectedFrame.getY();
					int selRegionWidth = (int) selectedFrame.getWidth();
					int selRegionHeight = (int) selectedFrame.getHeight();

					// clip the region to the image
					if(selRegionMinX < 0)
					{
						selRegionWidth += selRegionMinX;
						selRegionMinX = 0;
					}
					if(selRegionMinY < 0)
					{
						selRegionHeight += selRegionMinY;
						selRegionMinY = 0;
					}
					if((selRegionMinX + selRegionWidth) > this.imageWidth)
					{
						selRegionWidth = this.imageWidth - selRegionMinX;
					}
					if((selRegionMinY + selRegionHeight) > this.imageHeight)
					{
						selRegionHeight = this.imageHeight - selRegionMinY;
					}

					// generate selection rectangle for profile
					Rectangle profileSelection = new Rectangle(selRegionMinX, selRegionMinY, selRegionWidth, selRegionHeight);
					if(profileSelection != null)
					{
						boolean inSlice = profilesDialog.isNormalised();
						Point2D.Double onSlice = this.fromNormalisedPoint(this.profilePoint);
						Point2D.Double spanStart;
						Point2D.Double spanEnd;
						Point2D.Double actual = new Point2D.Double(this.profilePoint.getX(), this.profilePoint.getY());
						// With normalised profiles the span runs between pixel centres; a width of
						// 100 from x=0 gives 0.5 to 99.5 before normalising. Otherwise the span is
						// the first and last pixel index, 0 to 99, and actual is converted out of
						// normalised form.
						if(inSlice)
						{
							// get the span of the profile over the selection region
							spanStart = new Point2D.Double(profileSelection.getX() + 0.5, profileSelection.getY() + 0.5);
							spanEnd = new Point2D.Double(profileSelection.getX() + profileSelection.getWidth() - 0.5, profileSelection.getY() + profileSelection.getHeight() - 0.5);

							// and normalize them
							spanStart = this.toNormalisedPoint(spanStart);
							spanEnd = this.toNormalisedPoint(spanEnd);
						}
						else
						{
							// get the span of the profile over the selection region
							spanStart = new Point2D.Double(profileSelection.getX(), profileSelection.getY());
							spanEnd = new Point2D.Double(profileSelection.getX() + profileSelection.getWidth() - 1.0, profileSelection.getY() + profileSelection.getHeight() - 1.0);
							actual = this.fromNormalisedPoint(actual);
						}

						try
						{
							switch(ap)
							{
								case 0:
								{
									double[] profileData = this.getProfileData(currentSlice,
									                                           ap,
									                                           (int) onSlice.getY(),
									                                           (int) profileSelection.getX(),
									                                           (int) profileSelection.getWidth(),
									                                           this.displayFrame.complexMode);

									// and render it
									profilesDialog.setProfile(
										(float) actual.getY(),        // the position of the profile in the image
										spanStart.getX(),                // the minimum profile position in the span
										spanEnd.getX(),                // the maximum profile position in the span
										profileData,
										this.slices[currentSlice].windowMin,            // slice min, max for comparison
										this.slices[currentSlice].windowMax,            // slice min, max for comparison
										this.pixelDataType,
										this.displayFrame.complexMode
									);
									break;

								}
								case 1:
								{
									double[] profileData = this.getProfileData(currentSlice,
									                                           ap,
									                                           (int) onSlice.getX(),
									                                           (int) profileSelection.getY(),
									                                           (int) profileSelection.getHeight(),
									                                           this.displayFrame.complexMode);

									// and render it
									profilesDialog.setProfile(
										(float) actual.getX(),        // the position of the profile in the image
										spanStart.getY(),                // the minimum profile position in the span
										spanEnd.getY(),                // the maximum profile position in the span
										profileData,
										this.slices[currentSlice].windowMin,            // slice min, max for comparison
										this.slices[currentSlice].windowMax,            // slice min, max for comparison
										this.pixelDataType,
										this.displayFrame.complexMode
									);
									break;
								}
							}
						}
						catch(SliceOutOfRangeException e)
						{
							// A slice out of range clears the profile instead of showing stale
							// data.
							profilesDialog.clearProfile();
						}
					}
				}
			}
			else
			{   // no slice is selected
				// The dialog repaints below whether or not a profile was set.
				profilesDialog.clearProfile();
			}

			// tell the profiles dialog to do the repainting
			profilesDialog.repaintProfile();
		}
	}

	/**
	 * Disables the profile line.
	 *
	 * @param paintPane      the panel on which the profile is drawn.
	 * @param profilesDialog the dialog for the profile.
	 */
	void clearProfile(LayoutPanel paintPane, ProfilesDialog profilesDialog)
	{
		// The dialog may be null; the display is repainted regardless.
		if(profilesDialog != null)
		{
			profilesDialog.clearProfile();
			profilesDialog.repaintProfile();
		}
		this.displayFrame.repaintDisplay();
	}

	/**
	 * Draws the cursor if desired.
	 *
	 * @param g the graphics context on which to draw.
	 */
	void drawProfileCursor(final Graphics g)
	{
		if (this.profilePoint != null)
		{
			try
			{
				if (false)
				{
					// keeps the handler below reachable for the compiler
					throw (NoSliceSelectedException) null;
				}
				// get the pane coordinates corresponding to the profile point
				// translating the normalised profile point into a relative coordinate for the selected slice.
				final Point2D originPoint = this.toPaneOnSelected(0D, 0D);
				final Point2D farPoint = this.toPaneOnSelected(this.layout.getPaneWidth() - 1,
															   this.layout.getPaneHeight() - 1);
				// The cursor position is relative to the selected slice, so the pane origin is
				// added below to get panel coordinates.
				final Point2D cursorPane = this.toPaneOnSliceWrapped(fromNormalisedPoint(profilePoint), this.selectedSlice);
				if (originPoint != null &&
					farPoint != null &&
					cursorPane != null)
				{
					g.setColor(Color.GRAY);
					// Drawing in XOR mode means that drawing the same lines again erases them and
					// restores the image underneath.
					g.setXORMode(ImageDisplayFrame.xorColor);
					final int cursorX = (int) (cursorPane.getX() + originPoint.getX());
					final int cursorY = (int) (cursorPane.getY() + originPoint.getY());
					switch (this.displayFrame.orthogonalViewsDialog.getCursorType())
					{
						case NONE:
							break;

						case CROSS_HAIR:
							// The cross hair is two parallel lines on each axis, one pixel either
							// side of the centre. A gap is left around the centre point, and each
							// arm reaches CursorType.size/2 from it.
							g.drawLine(cursorX - 1, cursorY - CursorType.size / 2, // up
									   cursorX - 1, cursorY - 2);
							g.drawLine(cursorX - 1, cursorY + 2, // down
									   cursorX - 1, cursorY + CursorType.size / 2);
							g.drawLine(cursorX + 1, cursorY - CursorType.size / 2, // up
									   cursorX + 1, cursorY - 2);
							g.drawLine(cursorX + 1, cursorY + 2, // down
									   cursorX + 1, cursorY + CursorType.size / 2);
							g.drawLine(cursorX - CursorType.size / 2, cursorY - 1, // left
									   cursorX - 1, cursorY - 1);
							g.drawLine(cursorX + 1, cursorY - 1, // right
									   cursorX + CursorType.size / 2, cursorY - 1);
							g.drawLine(cursorX - CursorType.size / 2, cursorY + 1, // left
									   cursorX - 1, cursorY + 1);
							g.drawLine(cursorX + 1, cursorY + 1, // right
									   cursorX + CursorType.size / 2, cursorY + 1);
							break;

						default:
							// draw a horizontal and vertical line across the images
							g.drawLine((int) originPoint.getX(), cursorY,
									   (int) farPoint.getX(), cursorY);
							g.drawLine(cursorX, (int) originPoint.getY(),
									   cursorX, (int) farPoint.getY());
					}
				}
			}
			catch (final NoSliceSelectedException e)
			{
				// do nothing
			}

		}
		return;
	}

	/**
	 * Moves the profile point to the mouse position, kept inside the selected rectangle.
	 *
	 * @param p          the current mouse position.
	 * @param ovp        the LayoutPanel on which the mouse action occurred.
	 * @param ovd        the OrthogonalViewsDialog
	 */
	void dragProfilePoint(final Point p,
						  final LayoutPanel ovp,
						  final OrthogonalViewsDialog ovd)
	{
		// Dragging moves the profile point only when the mouse is not on a handle, no ROIs are
		// pending and no linked cursor is set. This keeps those interactions from competing for
		// the drag.
		if (getHandleAt(p) == null &&
			this.pendingROIs == null &&
			this.cursorPoint == null)
		{
			try
			{
				final Point2D pointPane = this.toPaneCoordinates(p);
				final Rectangle sliceRect = this.getSliceBounds(this.selectedSlice);
				if (sliceRect != null)
				{
					final Rectangle viewRect = this.getSelectedRectangle();
					final double left = viewRect.getX();
					final double right = left + viewRect.getWidth();
					final double top = viewRect.getY();
					final double bottom = top + viewRect.getHeight();
					// The point is clamped to the selected rectangle before being normalised, so
					// the stored profile point never lies outside the visible view.
					if (pointPane.getX() < left)
						pointPane.setLocation(left, pointPane.getY());
					if (pointPane.getX() > right)
						pointPane.setLocation(right, pointPane.getY());
					if (pointPane.getY() < top)
						pointPane.setLocation(pointPane.getX(), top);
					if (pointPane.getY() > bottom)
						pointPane.setLocation(pointPane.getX(), bottom);
					// The point is stored in normalised form and converted back to pixel
					// coordinates on every read.
					this.profilePoint = this.toNormalisedPoint(pointPane);
					// Only the selected slice's area is repainted, not the whole panel.
					ovp.repaint(new Rectangle((int) sliceRect.getX(), (int) sliceRect.getY(),
											  (int) sliceRect.getWidth(), (int) sliceRect.getHeight()));
					this.displayFrame.profileMoved();
				}
			}
			catch (final NoSliceSelectedException e)
			{
				// no slice selected: leave the profile point where it is
			}

		}
	}

	/**
	 * Creates the (rotated) slices, and sends them to the OrthogonalViewsDialog for painting.
	 *
	 * @param forceRedraw if true, repaint everything.
	 */
	void updateOrthogonalViews(final boolean forceRedraw)
	{
		final OrthogonalViewsDialog ovd = this.displayFrame.orthogonalViewsDialog;

		// Nothing is built or updated unless the dialog is showing and a profile point exists.
		if (ovd != null &&
			ovd.isVisible() &&
			this.profilePoint != null)
		{
			final int nSlices = this.displayFrame.getNSlices();
			final int step = this.displayFrame.getSliceStep();
			final int index = this.displayFrame.getSliceIndex();
			final boolean contiguous = this.displayFrame.isContiguous();

			try
			{
				final int totalNSlices = getTotalNSlices();

				final ImageOverlayDialog overlayDialog = this.displayFrame.overlayDialog;
				final ColourMapping colourMapping = displayFrame.colourMappingSelector.getSelectedColourMapping();

				/* width * height: the number of pixels in one slice */
				final int singleVolumeLength = this.imageWidth * this.imageHeight;
				/* width * (number of slices) pixels, used for the side view */
				final Object orthogSidePixels = this.pixelDataType.getPixels(null, this.imageWidth * nSlices);
				/* height * (number of slices) pixels, used for the top view */
				final Object orthogTopPixels = this.pixelDataType.getPixels(null, this.imageHeight * nSlices);
				// the same for overlays
				Object[] orthogSideOverlaysPixels = null;
				Object[] orthogTopOverlaysPixels = null;
				PixelDataType[] orthogOverlaysDataType = null;
				ColourMapping[] orthogOverlaysColourMapping = null;
				float[] orthogOverlaysOpacity = null;
				boolean[] orthogOverlaysUseThreshold = null;
				if (overlayDialog != null)
				{
					final int nOverlays = this.displayFrame.overlayDialog.getNOverlays();
					orthogSideOverlaysPixels = new Object[nOverlays];
					orthogTopOverlaysPixels = new Object[nOverlays];
					orthogOverlaysDataType = new PixelDataType[nOverlays];
					orthogOverlaysColourMapping = new ColourMapping[nOverlays];
					orthogOverlaysOpacity = new float[nOverlays];
					orthogOverlaysUseThreshold = new boolean[nOverlays];
					for (int i = 0; i < nOverlays; i++)
					{
						try
						{
							final ImageOverlayDialog.OverlayImagePanel panel = overlayDialog.getOverlayPanel(i);
							// An overlay is used only when a matching image is returned. If it
							// returns null or throws, that overlay's entries stay null, and every
							// later loop skips it by those null checks.
							if (panel.getOverlayImage(this.imageWidth,
													  this.imageHeight,
													  totalNSlices,
													  this.pixelWidth,
													  this.pixelHeight,
													  totalNSlices - 1) != null)
							{
								orthogOverlaysDataType[i] = panel.getPixelDataType();
								orthogOverlaysColourMapping[i] = panel.getColourMapping();
								orthogOverlaysOpacity[i] = panel.getOpacity();
								orthogOverlaysUseThreshold[i] = panel.usesThreshold();
								orthogSideOverlaysPixels[i] = orthogOverlaysDataType[i].getPixels(null, this.imageWidth * nSlices);
								orthogTopOverlaysPixels[i] = orthogOverlaysDataType[i].getPixels(null, this.imageHeight * nSlices);
							}
						}
						catch (final InvalidImageException e)
						{
							// don't include the overlay
						}
					}
				}
				final MostLikePlane orthogonalPlane = ovd.getPlane();
				final boolean flipZ = ovd.isFlipped();
				ViewableSlice[] orthogOverlays = null;
				ViewableSlice[] orthogOverlaysAlt = null;
				Object[] overlaySlicePixels = null;
				// This stays 0 when there is no overlay dialog, so all overlay loops below do
				// nothing.
				int nOverlays = 0;
				if (orthogOverlaysDataType != null)
				{
					nOverlays = orthogOverlaysDataType.length;
					orthogOverlays = new ViewableSlice[nOverlays];
					orthogOverlaysAlt = new ViewableSlice[nOverlays];
					overlaySlicePixels = new Object[nOverlays];
				}
				// The cursor is converted once to pixel coordinates. Its truncated x and y select
				// the column and row that are cut.
				final Point2D cursorPt = this.fromNormalisedPoint(this.profilePoint);

				// we've now got to convert from native location to viewer location, which
				// may be flipped from native geometry
				ViewableSlice orthogSide;
				int i;
				int sliceNumber;
				int offset;
				if (orthogonalPlane == MostLikePlane.SAGITTAL)
				{
					// get the pixels for the side view side
					final Object slicePixels = this.pixelDataType.getPixels(null, 1);
					for (int j = 0; j < nOverlays; j++)
					{
						if (orthogOverlaysDataType[j] != null)
							overlaySlicePixels[j] = orthogOverlaysDataType[j].getPixels(null, 1);
					}
					for (i = 0; i < nSlices; i++)
					{
						// Contiguous layouts take a block of nSlices consecutive slices starting
						// at index*nSlices. Otherwise every step-th slice starting at index is
						// taken. For example, index=1 and nSlices=10 gives slices 10..19
						// contiguously, or 1, 4, 7... with step=3.
						if (contiguous)
							sliceNumber = index * nSlices + i;
						else
							sliceNumber = i * step + index;
						int startPos;
						final int y = (int) cursorPt.getY();
						// Slices outside the image, or a cursor row outside it, copy nothing, so
						// that strip of the view keeps the buffer's initial contents.
						if (sliceNumber >= 0 &&
							sliceNumber < totalNSlices &&
							y >= 0 &&
							y < this.imageHeight)
						{
							// This is the start of row y inside slice sliceNumber. For example,
							// with a 256x256 image, slice 2 and y=10 it is 2*65536+10*256=133632.
							// It is advanced by one per column below.
							startPos = sliceNumber * singleVolumeLength + y * this.imageWidth;
							for (int j = 0; j < this.imageWidth; j++)
							{
								// grab pixels (as an array) from the current PixelSet
								this.pixelDataType.copyPixels(this.getPix(), startPos, slicePixels);
								for (int k = 0; k < nOverlays; k++)
								{
									if (orthogOverlaysDataType[k] != null)
										orthogOverlaysDataType[k].copyPixels(overlayDialog.getOverlayPanel(k).getPix(),
																			 startPos,
																			 overlaySlicePixels[k]);
								}
								// copy the current slice pixels into position to form an orthogonal view
								if (flipZ)
								{
									// The side-view buffer is nSlices wide and imageWidth high, so
									// image column j becomes row j and slice i becomes column i.
									// For example, with nSlices=4, j=2 and i=1 the pixel goes to
									// 2*4+1=9, or to 2*4+(4-1-1)=10 when flipped.
									this.pixelDataType.copyPixels(slicePixels, orthogSidePixels, j * nSlices +
																								 (nSlices - 1 - i));
									for (int k = 0; k < nOverlays; k++)
									{
										if (orthogSideOverlaysPixels[k] != null)
											orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																				 orthogSideOverlaysPixels[k],
																				 j * nSlices + (nSlices - 1 - i));
									}
								}
								else
								{
									this.pixelDataType.copyPixels(slicePixels, orthogSidePixels, j * nSlices + i);
									for (int k = 0; k < nOverlays; k++)
									{
										if (orthogSideOverlaysPixels[k] != null)
											orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																				 orthogSideOverlaysPixels[k],
																				 j * nSlices + i);
									}
								}
								startPos++;
							}
						}
					}
					// render the orthogonal views
					orthogSide = ViewableSlice.create(orthogSidePixels, this.pixelDataType,
													  colourMapping,
													  nSlices,
													  this.imageWidth,
													  0,
													  this.displayFrame.complexMode);
					if (orthogSideOverlaysPixels != null)
						for (int j = 0; j < nOverlays; j++)
						{
							if (orthogSideOverlaysPixels[j] != null)
								orthogOverlays[j] =
									ViewableSlice.create(orthogSideOverlaysPixels[j],
														 orthogOverlaysDataType[j],
															 orthogOverlaysColourMapping[j],
															 nSlices,
															 this.imageWidth,
															 0,
															 true,
															 ComplexMode.DEFAULT_COMPLEX_MODE);
						}
				}
				else
				{
					// coronal or axial
					// get the pixels for the side view side, which will be the top if axial.
					final Object slicePixels = this.pixelDataType.getPixels(null, this.imageWidth);
					if (orthogOverlaysDataType != null)
					{
						for (int j = 0; j < nOverlays; j++)
						{
							if (orthogOverlaysDataType[j] != null)
								overlaySlicePixels[j] = orthogOverlaysDataType[j].getPixels(null,
																								this.imageWidth);
						}
					}
					for (i = 0; i < nSlices; i++)
					{
						if (contiguous)
							sliceNumber = index * nSlices + i;
						else
							sliceNumber = i * step + index;
						final int y = (int) cursorPt.getY();
						// The offset may point outside the pixel data here. It is only used after
						// the range check below.
						offset = sliceNumber * singleVolumeLength + y * this.imageWidth;
						if (sliceNumber >= 0 &&
							sliceNumber < totalNSlices &&
							y >= 0 &&
							y < this.imageHeight)
						{
							// grab pixels (as an array) from the current PixelSet
							this.pixelDataType.copyPixels(this.getPix(), offset, slicePixels);
							if (orthogOverlaysDataType != null)
							{
								for (int j = 0; j < nOverlays; j++)
								{
									if (orthogOverlaysDataType[j] != null)
										orthogOverlaysDataType[j].copyPixels(overlayDialog.getOverlayPanel(j).getPix(),
																			 offset,
																			 overlaySlicePixels[j]);
								}
							}
							// copy the current slice pixels into position to form an orthogonal view
							if (orthogonalPlane == MostLikePlane.CORONAL)
							{
								if (flipZ)
								{
									this.pixelDataType.copyPixels(slicePixels, orthogSidePixels,
																  (nSlices - 1 - i) * this.imageWidth);
									if (orthogSideOverlaysPixels != null)
									{
										for (int j = 0; j < nOverlays; j++)
										{
											if (orthogOverlaysDataType[j] != null)
												orthogOverlaysDataType[j].copyPixels(overlaySlicePixels[j],
																					 orthogSideOverlaysPixels[j],
																					 (nSlices - 1 - i) * this.imageWidth);
										}
									}
								}
								else
								{
									this.pixelDataType.copyPixels(slicePixels, orthogSidePixels, i * this.imageWidth);
									if (orthogSideOverlaysPixels != null)
									{
										for (int j = 0; j < nOverlays; j++)
										{
											if (orthogOverlaysDataType[j] != null)
												orthogOverlaysDataType[j].copyPixels(overlaySlicePixels[j],
																					 orthogSideOverlaysPixels[j],
																					 i * this.imageWidth);
										}
									}
								}
							}
							else if (flipZ)
							{
								// For AXIAL the side view also places rows opposite to CORONAL:
								// flipZ keeps slice order and no flip reverses it. Both cases must
								// be changed together with the CORONAL branch above.
								this.pixelDataType.copyPixels(slicePixels,
															  orthogSidePixels,
															  i * this.imageWidth);
								if (orthogSideOverlaysPixels != null)
								{
									for (int j = 0; j < nOverlays; j++)
									{
										if (orthogOverlaysDataType[j] != null)
											orthogOverlaysDataType[j].copyPixels(overlaySlicePixels[j],
																				 orthogSideOverlaysPixels[j],
																				 i * this.imageWidth);
									}
								}
							}
							else
							{
								this.pixelDataType.copyPixels(slicePixels,
															  orthogSidePixels,
															  (nSlices - 1 - i) * this.imageWidth);
								if (orthogSideOverlaysPixels != null)
								{
									for (int j = 0; j < nOverlays; j++)
									{
										if (orthogOverlaysDataType[j] != null)
											orthogOverlaysDataType[j].copyPixels(overlaySlicePixels[j],
																				 orthogSideOverlaysPixels[j],
																				 (nSlices - 1 - i) * this.imageWidth);
									}
								}
							}
						}
					}
					// render the orthogonal views
					orthogSide = ViewableSlice.create(orthogSidePixels, this.pixelDataType,
													  colourMapping,
													  this.imageWidth,
													  nSlices,
													  0,
													  this.displayFrame.complexMode);
					if (orthogSideOverlaysPixels != null)
						for (int k = 0; k < nOverlays; k++)
						{
							if (orthogOverlaysDataType[k] != null)
								orthogOverlays[k] =
									ViewableSlice.create(orthogSideOverlaysPixels[k],
														 orthogOverlaysDataType[k],
															 orthogOverlaysColourMapping[k],
															 this.imageWidth,
															 nSlices,
															 0,
															 true,
															 ComplexMode.DEFAULT_COMPLEX_MODE);
						}
				}
				// The base views use the main contrast sliders. Overlays use their own panel
				// sliders but share the main inverted flag.
				orthogSide.setWindow(this.displayFrame.controls.contrastAdjuster.contrastMinAdj.getValue(),
									 this.displayFrame.controls.contrastAdjuster.contrastMaxAdj.getValue(),
									 this.displayFrame.colourMappingSelector.getInverted());
				if (orthogOverlays != null)
				{
					for (int j = 0; j < nOverlays; j++)
					{
						if (orthogOverlays[j] != null)
						{
							final ImageOverlayDialog.OverlayImagePanel panel = overlayDialog.getOverlayPanel(j);
							orthogOverlays[j].setWindow(panel.contrastControls.contrastMinAdj.getValue(),
														panel.contrastControls.contrastMaxAdj.getValue(),
														this.displayFrame.colourMappingSelector.getInverted(),
														orthogOverlaysOpacity[j],
														orthogOverlaysUseThreshold[j]);
						}
					}
				}

				// now the orthogonal view from above
				final Object slicePixels = this.pixelDataType.getPixels(null, 1);
				if (orthogOverlaysDataType != null)
				{
					for (int j = 0; j < nOverlays; j++)
					{
						if (orthogOverlaysDataType[j] != null)
							overlaySlicePixels[j] = orthogOverlaysDataType[j].getPixels(null, 1);
					}
				}
				for (i = 0; i < nSlices; i++)
				{
					if (contiguous)
						sliceNumber = index * nSlices + i;
					else
						sliceNumber = i * step + index;
					final int x = (int) cursorPt.getX();
					// This points at column x of row 0 in slice sliceNumber. Adding imageWidth on
					// each pass walks down that column one row at a time.
					offset = sliceNumber * singleVolumeLength + x;
					if (sliceNumber >= 0 &&
						sliceNumber < totalNSlices &&
						x >= 0 &&
						x < this.imageWidth)
					{

						for (int j = 0; j < this.imageHeight; j++)
						{
							// grab pixels (as an array) from the current PixelSet
							this.pixelDataType.copyPixels(this.getPix(),
														  offset,
														  slicePixels);
							if (orthogOverlaysDataType != null)
							{
								for (int k = 0; k < nOverlays; k++)
								{
									if (orthogOverlaysDataType[k] != null)
										orthogOverlaysDataType[k].copyPixels(overlayDialog.getOverlayPanel(k).getPix(),
																			 offset,
																			 overlaySlicePixels[k]);
								}
							}
							// copy the current slice pixels into position to form an orthogonal view
							if (orthogonalPlane == MostLikePlane.AXIAL)
							{
								if (flipZ)
								{
									// For AXIAL the top buffer is imageHeight wide and nSlices
									// high. Here flipZ writes slice i to row i, and the unflipped
									// branch reverses it to row nSlices-1-i. This is the opposite
									// of the SAGITTAL and CORONAL placements.
									this.pixelDataType.copyPixels(slicePixels, orthogTopPixels,
																  i * this.imageHeight + j);
									if (orthogTopOverlaysPixels != null)
									{
										for (int k = 0; k < nOverlays; k++)
										{
											if (orthogOverlaysDataType[k] != null)
												orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																					 orthogTopOverlaysPixels[k],
																					 i * this.imageHeight + j);
										}
									}
								}
								else
								{
									this.pixelDataType.copyPixels(slicePixels, orthogTopPixels,
																  (nSlices - 1 - i) * this.imageHeight + j);
									if (orthogTopOverlaysPixels != null)
									{
										for (int k = 0; k < nOverlays; k++)
										{
											if (orthogOverlaysDataType[k] != null)
												orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																					 orthogTopOverlaysPixels[k],
																					 (nSlices - 1 - i) * this.imageHeight + j);
										}
									}
								}
							}
							else if (flipZ)
							{
								// For SAGITTAL and CORONAL the top buffer is nSlices wide and
								// imageHeight high. Image row j becomes buffer row j and slice i
								// becomes a column, reversed when flipZ is set.
								this.pixelDataType.copyPixels(slicePixels,
															  orthogTopPixels,
															  j * nSlices + (nSlices - 1 - i));
								if (orthogTopOverlaysPixels != null)
								{
									for (int k = 0; k < nOverlays; k++)
									{
										if (orthogOverlaysDataType[k] != null)
											orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																				 orthogTopOverlaysPixels[k],
																				 j * nSlices +
																				 (nSlices - 1 - i));
									}
								}
							}
							else
							{
								this.pixelDataType.copyPixels(slicePixels,
															  orthogTopPixels,
															  j * nSlices + i);
								if (orthogTopOverlaysPixels != null)
								{
									for (int k = 0; k < nOverlays; k++)
									{
										if (orthogOverlaysDataType[k] != null)
											orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																				 orthogTopOverlaysPixels[k],
																				 j * nSlices + i);
									}
								}
							}
							offset += this.imageWidth;
						}
					}
				}
				// render the orthogonal views
				ViewableSlice orthogTop;
				// The width and height given here must match the buffer layout used when filling:
				// imageHeight by nSlices for AXIAL, nSlices by imageHeight otherwise.
				if (orthogonalPlane == MostLikePlane.AXIAL)
				{
					orthogTop = ViewableSlice.create(orthogTopPixels, this.pixelDataType,
													 colourMapping, this.imageHeight,
													 nSlices, 0,
													 this.displayFrame.complexMode);
					if (orthogTopOverlaysPixels != null)
						for (int j = 0; j < nOverlays; j++)
						{
							if (orthogOverlaysDataType[j] != null)
								orthogOverlaysAlt[j] =
									ViewableSlice.create(orthogTopOverlaysPixels[j],
														 orthogOverlaysDataType[j],
															 orthogOverlaysColourMapping[j],
															 this.imageHeight,
															 nSlices,
															 0,
															 true,
															 ComplexMode.DEFAULT_COMPLEX_MODE);
						}
				}
				else
				{
					orthogTop =
							ViewableSlice.create(orthogTopPixels, this.pixelDataType,
												 colourMapping, nSlices,
												 this.imageHeight, 0,
												 this.displayFrame.complexMode);
					if (orthogTopOverlaysPixels != null)
						for (int j = 0; j < nOverlays; j++)
						{
							if (orthogOverlaysDataType[j] != null)
								orthogOverlaysAlt[j] =
									ViewableSlice.create(orthogTopOverlaysPixels[j],
														 orthogOverlaysDataType[j],
															 orthogOverlaysColourMapping[j],
															 nSlices,
															 this.imageHeight,
															 0,
															 true,
															 ComplexMode.DEFAULT_COMPLEX_MODE);
						}
				}
				orthogTop.setWindow(this.displayFrame.controls.contrastAdjuster.contrastMinAdj.getValue(),
									this.displayFrame.controls.contrastAdjuster.contrastMaxAdj.getValue(),
									this.displayFrame.colourMappingSelector.getInverted());
				if (orthogOverlaysAlt != null)
				{
					for (int j = 0; j < nOverlays; j++)
					{
						final ImageOverlayDialog.OverlayImagePanel panel = overlayDialog.getOverlayPanel(j);
						if (orthogOverlaysAlt[j] != null)
						{
							orthogOverlaysAlt[j].setWindow(panel.contrastControls.contrastMinAdj.getValue(),
														   panel.contrastControls.contrastMaxAdj.getValue(),
														   this.displayFrame.colourMappingSelector.getInverted(),
														   orthogOverlaysOpacity[j],
														   orthogOverlaysUseThreshold[j]);
						}
					}
				}
				ovd.setSlices(orthogSide,
							  orthogTop,
							  orthogOverlays,
							  orthogOverlaysAlt,
							  this.pixelWidth,
							  this.pixelHeight,
							  this.zSpacing,
							  (float) cursorPt.getX(),
							  (float) cursorPt.getY(),
							  this.displayFrame.getInterpolation(),
							  ViewableImage.backgroundColour,
							  forceRedraw);
				ovd.setPlane(orthogonalPlane);
			}
			catch (final InvalidImageException e)
			{
				// With assertions disabled the failure is silently dropped. The dialog is still
				// told to update with whatever it held before.
				assert false : e.getMessage(); // programming error
			}
			ovd.updateDisplay();
		}
	}

	void initProfilePoint()
	{
		// An existing profile point is kept. Only a missing one is set to the normalised origin.
		if (this.profilePoint == null)
			this.profilePoint = new Point2D.Double(0.0D, 0.0D);

	}

	void setProfileX(int xPos)
	{
		if (this.profilePoint != null)
		{
			// The current point is converted to pixels, one coordinate is replaced and the result
			// is normalised again. The other coordinate is therefore kept in pixel terms.
			final Point2D current = this.fromNormalisedPoint(profilePoint);
			this.profilePoint = this.toNormalisedPoint(new Point2D.Double((double) xPos, current.getY()));
			// The orthogonal views are rebuilt with a forced redraw, since the cutting line has
			// moved.
			this.updateOrthogonalViews(true);
			final Rectangle sliceRect = this.getSliceBounds(this.selectedSlice);
			// The image panel is repainted only when the selected slice has bounds.
			if (sliceRect != null)
				this.displayFrame.imagePane.repaint(sliceRect);

		}
	}

	void setProfileY(int yPos)
	{
		if (this.profilePoint != null)
		{
			final Point2D current = this.fromNormalisedPoint(profilePoint);
			// The current point is converted to pixels, only the row is replaced, and the result
			// is normalised again.
			this.profilePoint = this.toNormalisedPoint(new Point2D.Double(current.getX(), (double) yPos));
			this.updateOrthogonalViews(true);
			final Rectangle sliceRect = this.getSliceBounds(this.selectedSlice);
			if (sliceRect != null)
				this.displayFrame.imagePane.repaint(sliceRect);

		}
	}

	Point2D.Double getNormalisedProfilePoint()
	{
		if (this.profilePoint != null)
			return new Point2D.Double(this.profilePoint.getX(), this.profilePoint.getY());

		return null;
	}

	/**
	 * Draws the linked cursor if desired, and reports the pixel value under it.
	 *
	 * @param g         the graphics context on which to draw.
	 * @param cursorPt  the normalised cursor point in image coordinates.
	 */
	void drawLinkedCursor(final Point3d cursorPt,
						  final Graphics g)
	{
		if (cursorPt != null)
			if (this.layout != null)
			{
				// The slice is taken from the truncated z coordinate of the cursor.
				int sliceIndex = (int) cursorPt.z;
				LinkState linkState;
				if (this.displayFrame instanceof MovieFrame)
					linkState = LinkState.LinkStateButton.Movie.getLinkState();
				else
					linkState = LinkState.LinkStateButton.Main.getLinkState();

				// Do we show the linked cursor in this display frame?
				if (!linkState.isLinked())
					return;

				// With a single pane the cursor is always drawn on the displayed slice, whatever
				// its z.
				if (this.layout.getNPanes() == 1)
				{
					sliceIndex = this.currentSliceIndex; // if there is only one slice in layout then show the cursor on that one
				}
				if (this.displayFrame instanceof MainDisplayFrame)
				{
					// The main display draws nothing when the cursor's slice is outside the image
					// or not among the slices currently laid out, that is outside
					// [currentSliceIndex, currentSliceIndex + number of panes).
					if (sliceIndex < 0 ||
						sliceIndex < this.currentSliceIndex ||
						sliceIndex >= getTotalNSlices() ||
						sliceIndex >= (this.currentSliceIndex + this.layout.getNPanes()))
					{
						return;
					}
				}
				else if (this.displayFrame instanceof MovieFrame)
					sliceIndex = this.currentSliceIndex;

				final Rectangle rect = this.getSliceBoundsOnScreen(sliceIndex);

				// first make a 2D point, to translate it between slice and pane coordinates
				final Point2D.Double pt = new Point2D.Double(cursorPt.x, cursorPt.y);
				// translate normalised coordinates into pixel coordinates
				final Point2D normalisedPt = this.fromNormalisedPoint(pt);
				// tranlate to pane coordinates relative to the relevant slice

				final Point2D sliceXY = this.toSliceRelativeFromPane(pt, sliceIndex);
				final int x = (int) Math.round(sliceXY.getX());
				final int y = (int) Math.round(sliceXY.getY());

				// draw the cursor
				g.setColor(Color.GRAY);
				g.setXORMode(ImageDisplayFrame.xorColor);

				CursorType ct;
				if (this.displayFrame instanceof MovieFrame)
					ct = CursorType.LinkedCursorButton.getMovieType();
				else
					ct = CursorType.LinkedCursorButton.getDisplayType();


				switch (ct)
				{
					case NONE:
						break;

					case CROSS_HAIR:
						g.drawLine(x - 1, y - CursorType.size / 2, // up
								   x - 1, y - 2);
						g.drawLine(x - 1, y + 2, // down
								   x - 1, y + CursorType.size / 2);
						g.drawLine(x + 1, y - CursorType.size / 2, // up
								   x + 1, y - 2);
						g.drawLine(x + 1, y + 2, // down
								   x + 1, y + CursorType.size / 2);
						g.drawLine(x - CursorType.size / 2, y - 1, // left
								   x - 1, y - 1);
						g.drawLine(x + 1, y - 1, // right
								   x + CursorType.size / 2, y - 1);
						g.drawLine(x - CursorType.size / 2, y + 1, // left
								   x - 1, y + 1);
						g.drawLine(x + 1, y + 1, // right
								   x + CursorType.size / 2, y + 1);
						break;

					default:
						// draw a horizontal and vertical line
						g.drawLine((int) rect.getX(), y,
								   (int) (rect.getX() + rect.getWidth()), y);
						g.drawLine(x, (int) rect.getY(),
								   x, (int) (rect.getY() + rect.getHeight()));
				}

				try
				{
					double value = this.getValueAt(this.fromNormalisedPoint(normalisedPt), sliceIndex, this.displayFrame.complexMode);
					// With sub-pixel display the raw cursor coordinates are reported. Otherwise
					// the pixel coordinates are floored to whole pixel indices.
					if (this.displayFrame.showsSubPixelPosition())
						this.displayFrame.showCursorValue(sliceIndex, cursorPt.x, cursorPt.y,
														  value, this.pixelDataType);
					else
						this.displayFrame.showCursorValue(sliceIndex, (int) Math.floor(normalisedPt.getX()),
														  (int) Math.floor(normalisedPt.getY()),
														  value, this.pixelDataType);
				}
				catch (final SliceOutOfRangeException e)
				{
					// no value to show
				}
			}
	}

	/**
	 * Causes the 3D geometry of the corresponding pixelset to be shown in the MPR Viewer, if appropriate.
	 */
	void notifyMPRFrame()
	{
		if (this.displayFrame instanceof MainDisplayFrame)
		{
			final MPRFrame mpr = ((MainDisplayFrame) this.displayFrame).mprFrame;
			if (mpr != null)
			{
				Cuboid cuboid = null;
				// A cuboid is built only for 3-D images with more than one slice. Otherwise null
				// is passed to the MPR frame.
				if (getNDim() == 3 && this.depth > 1)
					cuboid = new Cuboid(0.0f, 0.0f, 0.0f,
										new Vector3f(this.pixelWidth, 0.0f, 0.0f),
										new Vector3f(0.0f, this.pixelHeight, 0.0f),
										new Vector3f(0.0f, 0.0f, this.zSpacing),
										this.imageWidth / 2,
										this.imageHeight / 2,
										this.depth / 2);

				mpr.showCuboid(cuboid);
			}
		}
	}

    private boolean statusFlag;

    /**
     * Draws the radial ROI dividers for a slice, if the divider dialog is showing.
     */
    void drawDividers(Graphics g,
                      int index,
                      Rectangle stationaryROI,
                      int singleZoom,
                      int zoomIncrement,
                      int translateX,
                      int translateY) {
        if (this.displayFrame instanceof MainDisplayFrame) {
            MainDisplayFrame mainDF = (MainDisplayFrame) this.displayFrame;
            // Dividers appear only while the divider dialog exists and is visible.
            if (mainDF.cardiacDialog != null && mainDF.cardiacDialog.isVisible()) {
                RadialDivider seg = mainDF.getRadialDivider(index);
                if (seg != null) {
                    // The colour index depends on both the slice index and the total slice count.
                    int colourI = mainDF.cardiacDialog.getColourIndex(index, this.getTotalNSlices());
                    List<ROI> rois = this.getSliceROIs(index);
                    // Dividers are drawn only when the slice holds more than one ROI.
                    if (rois != null && rois.size() > 1) {
                        try {
                            seg.draw(g, index, colourI, stationaryROI, singleZoom, zoomIncrement, translateX, translateY,
                                    this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight, rois);
                        } catch (ROIException e) {
                            // A divider failure is reported in the status line, and the rest of
                            // the paint carries on.
                            this.displayFrame.showStatus(e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a projected cuboid for a slice.
     * <p>
     * The projected edges of the cuboid are drawn with solid lines and the edges behind the slice with dashed lines.
     * It also paints the Cartesian coordinate axes with a small disc at the terminus so we can see their direction.
     *
     * @param g     the Graphics object to paint to.
     * @param index the slice index to paint for.
     */
    void drawCuboidOutline(final Graphics g,
                           final int index) {
        if (this.displayFrame instanceof MainDisplayFrame) {
            MainDisplayFrame mainDisplayFrame = (MainDisplayFrame) this.displayFrame;
            MPRFrame mprFrame = mainDisplayFrame.mprFrame;
            if (mprFrame != null) {
                Cuboid cuboid = mprFrame.getCuboid();
                // The same boxed slice index is passed to every toPanePoint call below.
                Integer sliceIndex = index;
                if (cuboid != null) {
                    Graphics2D g2d = (Graphics2D) g;

                    g2d.setColor(MPRPanel.CUBOID_COLOUR);

                    // draw the slice outline
                    Stroke prevStroke = g2d.getStroke();
                    g2d.setStroke(new BasicStroke(1.0F,
                                                  BasicStroke.CAP_BUTT,
                                                  BasicStroke.JOIN_BEVEL,
                                                  1.0F));
                    // project this slice on to a plane with the view normal
                    for (Line2D edge : cuboid.getProjectedEdgesWRTZ(1.5707964F,
                                                                    1.5707964F,
                                                                    (index - (this.depth - 1.0F) / 2.0F) * this.zSpacing,
                                                                    false)) {
                        // Each edge end passes through three mappings: from the unit square to
                        // image pixels, then onto this slice's position in the pane, then to pane
                        // coordinates.
                        Point2D solidUnitSquareP1 = edge.getP1();
                        Point2D solidUnitSquareP2 = edge.getP2();
                        Point2D solidImagePixelP1 = fromNormalisedPoint(solidUnitSquareP1);
                        Point2D solidImagePixelP2 = fromNormalisedPoint(solidUnitSquareP2);
                        Point2D solidImagePaneP1 = this.toPaneOnSliceWrapped(solidImagePixelP1, index);
                        Point2D solidImagePaneP2 = this.toPaneOnSliceWrapped(solidImagePixelP2, index);
                        Point2D solidPaneP1 = this.toPanePoint(solidImagePaneP1, sliceIndex);
                        Point2D solidPaneP2 = this.toPanePoint(solidImagePaneP2, sliceIndex);
                        // An edge is drawn only when both of its ends map to a pane point. An edge
                        // with either end null is dropped.
                        if (solidPaneP1 != null && solidPaneP2 != null) {
                            g2d.draw(new Line2D.Float(solidPaneP1, solidPaneP2));
                        }
                    }

                    // draw the "behind slices" using dash lines
                    List<Line2D> behindLines = cuboid.getProjectedEdgesWRTZ(1.5707964F,
                                                                1.5707964F,
                                                                (index - (this.depth - 1.0F) / 2.0F) * this.zSpacing,
                                                                true);
                    g2d.setStroke(new BasicStroke(1.0F,
                                                  BasicStroke.CAP_BUTT,
                                                  BasicStroke.JOIN_BEVEL,
                                                  1.0F,
                                                  new float[]{4.0F, 2.0F},
                                                  0.0F));
                    for (Line2D edge : behindLines) {
                        Point2D dashUnitSquareP1 = edge.getP1();
                        Point2D dashUnitSquareP2 = edge.getP2();
                        Point2D dashImagePixelP1 = fromNormalisedPoint(dashUnitSquareP1);
                        Point2D dashImagePixelP2 = fromNormalisedPoint(dashUnitSquareP2);
                        Point2D dashImagePaneP1 = this.toPaneOnSliceWrapped(dashImagePixelP1, index);
                        Point2D dashImagePaneP2 = this.toPaneOnSliceWrapped(dashImagePixelP2, index);
                        Point2D dashPaneP1 = this.toPanePoint(dashImagePaneP1, sliceIndex);
                        Point2D dashPaneP2 = this.toPanePoint(dashImagePaneP2, sliceIndex);

                        if (dashPaneP1 != null && dashPaneP2 != null) {
                            g2d.draw(new Line2D.Float(dashPaneP1, dashPaneP2));
                        }
                    }

                    // Restores the caller's stroke before the axis discs are filled, so later
                    // drawing on g does not inherit the dashed stroke.
                    g2d.setStroke(prevStroke);

                    // compute xyz coordinate axes and draw as discs in appropriate colours
                    Point3f[] cuboidCorners = cuboid.getCorners();
                    for (int i = 0; i < 3; i++) {
                        // After the add and the scale(0.5) below, axisPoint is the midpoint of the
                        // edge from corner 0 to the chosen corner. For example, corners (0,0,0)
                        // and (10,0,0) give (5,0,0).
                        Point3d axisPoint = new Point3d(cuboidCorners[0]); // one corner of cuboid;
                        switch (i) {
                            case 0: {
                                axisPoint.add(new Point3d(cuboidCorners[4])); // to X point, the axis end
                                g2d.setColor(MPRPanel.X_AXIS_COLOUR);
                                break;
                            }
                            case 1: {
                                axisPoint.add(new Point3d(cuboidCorners[1])); // to Y point, the axis end
                                g2d.setColor(MPRPanel.Y_AXIS_COLOUR);
                                break;
                            }
                            case 2: {
                                axisPoint.add(new Point3d(cuboidCorners[2])); // to Z point, the axis end
                                g2d.setColor(MPRPanel.Z_AXIS_COLOUR);
                                break;
                            }
                        }

                        // we are only interested in the coordinate "end" points for display, not the direction
                        axisPoint.scale(0.5);

                        Point2D normalisedViewPoint = Cuboid.projectToView(1.5707964F, 1.5707964F, axisPoint);
                        Point2D paneViewPoint = this.toPaneOnSliceWrapped(fromNormalisedPoint(normalisedViewPoint), index);
                        // translate back to screen coordinates ...
                        Point2D screenViewPoint = this.toPanePoint(paneViewPoint,
                                sliceIndex); // draw a circle centred there

                        if (screenViewPoint != null) {
                            // The disc is 6 pixels wide times the UI scale, and it is centred by
                            // subtracting half the diameter. At a scale of 2, the diameter is 12
                            // and the disc's corner lies 6 up and 6 left of the point.
                            float diameter = 6.0F * UIScaling.getUIScale();
                            g2d.fill(new Ellipse2D.Float((float) screenViewPoint.getX() - diameter / 2.0F,
                                    (float) screenViewPoint.getY() - diameter / 2.0F,
                                    diameter,
                                    diameter));
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the reference views.
     *
     * @param rvs            the new array of reference views.
     * @param isForcedHidden whether the reference alert marker is hidden.
     */
    void setReferenceViews(ReferenceView[][] rvs, boolean isForcedHidden) {
        // make sure all the reference views have the selected one at the end
        if (rvs != null) {
            for (ReferenceView[] rvsi : rvs) {
                if (rvsi != null) {
                    ReferenceView selected = null;
                    // Only the first selected view in each row is moved, by swapping it with the
                    // last entry. drawReferenceViews paints a row in array order, so the selected
                    // view is painted last and lies on top. The caller's arrays are reordered in
                    // place.
                    for (int j = 0; j < rvsi.length; j++) {
                        if (rvsi[j] != null && rvsi[j].isSelected()) {
                            // we have found the selected view, so swap it to the end
                            ReferenceView tmp = rvsi[rvsi.length - 1];
                            rvsi[rvsi.length - 1] = rvsi[j];
                            rvsi[j] = tmp;
                            break;
                        }
                    }
                }
            }
        }
        // The views and the hidden flag are replaced together under the same lock that
        // drawReferenceViews holds while painting. A paint therefore never sees new views with the
        // old flag, or the reverse.
        synchronized (this.referenceLock) {
            this.referenceViews = rvs;
            this.referenceMarkersHidden = isForcedHidden;
            // With no display frame, the views are stored but nothing is repainted.
            if (this.displayFrame != null)
                this.displayFrame.repaintImage(false);
        }
    }

    /**
     * Draws any extra graphics outside the image pane.
     *
     * @param g     the Graphics context that we can draw with.
     * @param index the slice index number.
     * @param lp    the layout panel we can use to paint over.
     */
    private void drawReferenceViews(Graphics g,
                                    int index,
                                    LayoutPanel lp) {
        synchronized (this.referenceLock) {
            // draw a red line to our reference slices
            if (this.referenceViews != null) {
                // The index is reduced modulo the number of view rows. With 3 rows, slice index 7
                // uses row 1.
                int viewIndex = index % this.referenceViews.length; // index is cyclical, wrap to number of slices we have
                if (this.referenceViews[viewIndex] != null) {
                    Graphics2D g2d = (Graphics2D) g;
                    // Antialiasing is switched on for the shared Graphics and is still on after
                    // this method returns.
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    for (ReferenceView rv : this.referenceViews[viewIndex]) {
                        if (rv != null) {
                            g2d.setColor(rv.getColour());
                            g2d.setPaintMode();
                            Point2D rvp1 = rv.getStartPoint();
                            Point2D rvp2 = rv.getEndPoint();
                            switch (rv.getType()) {
                                case LINE:
                                    Point2D p1 = toSliceRelativeFromPane(rvp1, index);
                                    Point2D p2 = toSliceRelativeFromPane(rvp2, index);
                                    if (p1 != null && p2 != null)
                                        g2d.draw(new Line2D.Float(p1, p2));
                                    break;
                                case BOX:
                                    // we draw a higher and lower thickness line
                                    Vector3f boxYVector = rv.getBoxVector();
                                    if (boxYVector != null && rvp1 != null && rvp2 != null) {
                                        // offset by the box vector one way
                                        rvp1.setLocation(rvp1.getX() + boxYVector.x, rvp1.getY() + boxYVector.y);
                                        rvp2.setLocation(rvp2.getX() + boxYVector.x, rvp2.getY() + boxYVector.y);
                                        Point2D p1a = toSliceRelativeFromPane(rvp1, index);
                                        Point2D p2a = toSliceRelativeFromPane(rvp2, index);
                                        // then by the box vector the other way
                                        rvp1.setLocation(rvp1.getX() - 2 * boxYVector.x, rvp1.getY() - 2 * boxYVector.y);
                                        rvp2.setLocation(rvp2.getX() - 2 * boxYVector.x, rvp2.getY() - 2 * boxYVector.y);
                                        Point2D p1b = toSliceRelativeFromPane(rvp1, index);
                                        Point2D p2b = toSliceRelativeFromPane(rvp2, index);
                                        if (p1a != null && p2a != null && p1b != null && p2b != null) {
                                            g2d.draw(new Line2D.Float(p1a, p2a));
                                            g2d.draw(new Line2D.Float(p1b, p2b));

                                            // also draw a couple of side lines
                                            g2d.draw(new Line2D.Float(p1a, p1b));
                                            g2d.draw(new Line2D.Float(p2a, p2b));
                                        }
                                    }
                                    break;
                                case PLANE:
                                    IrregularROI pl = rv.getPlane();
                                    // step through vertices
                                    if (pl != null) {
                                        // A plane outline is taken as four vertices, and i==3
                                        // joins back to vertex 0 to close the quadrilateral.
                                        for (int i = 0; i < 4; i++) {
                                            Point2D plp1 = pl.getVertex(i);
                                            Point2D plp2 = null;
                                            if (i == 3)
                                                plp2 = pl.getVertex(0);
                                            else
                                                plp2 = pl.getVertex(i + 1);
                                            Point2D p1a = toSliceRelativeFromPane(plp1, index);
                                            Point2D p2a = toSliceRelativeFromPane(plp2, index);
                                            if (p1a != null && p2a != null)
                                                g2d.draw(new Line2D.Float(p1a, p2a));
                                        }
                                    }
                                    // also draw a line for the specific slice in question
                                    if (rv.isSelected() && rvp1 != null && rvp2 != null) {
                                        Point2D p1a = toSliceRelativeFromPane(rvp1, index);
                                        Point2D p2a = toSliceRelativeFromPane(rvp2, index);
                                        if (p1a != null && p2a != null)
                                            g2d.draw(new Line2D.Float(p1a, p2a));
                                    }
                                    break;
                                default:
                                    assert false : "unimplemented reference line type";
                            } // switch
                        }

                        // The marker is drawn at a fixed spot for every entry in the row, so
                        // repeated draws land on top of each other.
                        if (!this.referenceMarkersHidden) {
                            // now add the alert icon on the panel (not the pane) top left corner
                            Font fnt = g2d.getFont();
                            Shape clip = g2d.getClip();
                            Dimension paneSize = lp.getSize();
                            int paneHeight = paneSize.height;
                            // The font height is one eighth of the panel height, and the glyph is
                            // centred at x = height/16. For a 400-pixel panel, the font is 50
                            // high, x = 25 - charWidth/2 and the baseline y = 50.
                            int heightFont = paneHeight / 8;
                            Font alertFnt = new Font((String) null, Font.BOLD, heightFont);
                            FontMetrics fm = lp.getFontMetrics(alertFnt);
                            char alertChar = '!';
                            int charWidth = fm.charsWidth(new char[]{alertChar}, 0, 1);
                            int charHeight = heightFont;
                            int xpos = (paneHeight / 16) - charWidth / 2;
                            int ypos = charHeight;
                            g2d.setFont(alertFnt);
                            // Clearing the clip lets the marker be drawn on the layout panel
                            // outside the image pane. The font and clip are restored afterwards,
                            // but the red colour is not.
                            g2d.setClip(null);
                            g2d.setColor(Color.RED);
                            char alertString[] = {alertChar};
                            g2d.drawString(new String(alertString), xpos, ypos);
                            g2d.setFont(fnt);
                            g2d.setClip(clip);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the total number of ROIs in this image.
     *
     * @return Total number of ROIs.
     */
    int getTotalNROIs() {
        // Assumes slices holds at least getTotalNSlices() entries.
        int nROIs = 0;
        int nSlices = this.getTotalNSlices();
        for (int i = 0; i < nSlices; i++) {
            nROIs += this.slices[i].getROIs().size();
        }
        return nROIs;
    }

    /**
     * Groups ROIs that lie within the same connected component of the union of all the ROIs.
     * Each connected component forms one ROI group.
     *
     * @param rois          the list of ROIs to group.
     * @param worker        if not null, this is notified of progress and allows the operation to be cancelled.
     * @param removeGrouped if true, each ROI that lies within a group is given that group's UID.
     * @return the number of ROI groups found.
     */
    int groupROIs(final List<ROI> rois,
                  final MonitorWorker worker,
                  final boolean removeGrouped) {
        final int nSlices = this.getTotalNSlices();

        // create an image containing all the voxels marked as ROIs in this image
        List<ROI> roisToBeRetained = null;
        if (removeGrouped) {
            roisToBeRetained = new ArrayList<>();
            roisToBeRetained.addAll(rois); // remaining ROIs will be used to identify ROI group affiliations
        }

        // create a binary NIFTI image the same size as this one
        try (WritableImage labelImage = ImageUtils.getWritableImage(this, NIFTIImage.class, nSlices, PixelDataType.BINARY)) {
            // One buffer, one slice of binary pixels in size (imageWidth*imageHeight), is reused
            // for every slice. Each slice's mask is written out with putSlice before the next
            // slice overwrites it.
            Object sliceBuffer = PixelDataType.BINARY.getPixels(null, this.imageWidth * this.imageHeight);
            BitSet sliceMask = new BitSet(this.imageWidth * this.imageHeight);
            // sliceMask is all ones and zeroBitSet all zeros. They are the two fill patterns for
            // the reused buffer.
            sliceMask.set();
            BitSet zeroBitSet = new BitSet(this.imageWidth * this.imageHeight);
            zeroBitSet.clear();
            for (int sliceIndex = 0; sliceIndex < nSlices; sliceIndex++) {
                if (worker != null)
                    worker.checkCancelled();

                // initialise the slice buffer to all ones
                PixelDataType.BINARY.setPixels(sliceMask,
                        sliceBuffer);
                // then unset the voxels that are not on ROIs
                List<ROI> roisForSlice = new LinkedList<>();
                for (ROI roi : rois) {
                    if (roi.getSlice() == sliceIndex)
                        roisForSlice.add(roi);
                }
                if (roisForSlice.size() > 0) {
                    // Clears every pixel outside the union of this slice's ROIs, so the buffer
                    // ends up as the binary mask of those ROIs.
                    ROI.getStats(roisForSlice,
                            sliceBuffer,
                            PixelDataType.BINARY,
                            this.imageWidth,
                            this.imageHeight,
                            0, // slice offset is zero
                            this.pixelWidth,
                            this.pixelHeight,
                            CombineMode.UNION,
                            MaskAction.MASK_OUTSIDE,
                            MaskMode.HALF,
                            0.0,
                            ComplexMode.MAGNITUDE);
                } else {
                    // otherwise zero the pixels
                    PixelDataType.BINARY.setPixels(zeroBitSet,
                            sliceBuffer);
                }
                labelImage.putSlice(sliceBuffer,
                        sliceIndex);
            }

            // Voxels with values greater than zero (the ROI voxels of the binary label image) are
            // the ones collected into particles.
            ThresholdExpression thresholdExpression = ThresholdExpression.parse("GT 0");

            // record the binary image in voxel coords to a Particle ...
            Particle2 allROIParticles = new Particle2(thresholdExpression,
                    (List) null,
                    false,
                    labelImage.getPix(true),
                    PixelDataType.BINARY,
                    ComplexMode.MAGNITUDE,
                    this.imageWidth,
                    this.imageHeight,
                    nSlices,
                    0);

            // Building the particle image can take time, so cancellation is checked again before
            // the grouping loop.
            if (worker != null) {
                worker.checkCancelled();
            }

            int nGroups = 0;
            // Each bit still set marks a voxel of a connected component not yet counted. A group
            // is grown from that seed and then cleared with andNot, so later voxels of the same
            // component are skipped. nGroups therefore counts components, not voxels.
            for (int i = 0; i < allROIParticles.size(); i++) {
                if (allROIParticles.get(i)) {
                    if (worker != null) {
                        worker.checkCancelled();
                    }

                    nGroups++;

                    // Splits the linear voxel index into column ii, row j and slice k, with each
                    // slice holding imageWidth*imageHeight voxels. For a 4x3 image, i=29 gives
                    // k=29/12=2, j=(29-24)/4=1 and ii=29-24-4=1.
                    int k = i / (this.imageWidth * this.imageHeight);
                    int j = (i - k * this.imageWidth * this.imageHeight) / this.imageWidth;
                    int ii = i - (k * this.imageWidth * this.imageHeight) - (j * this.imageWidth);

                    // Grows the connected component that contains the seed voxel (ii, j, k) out of
                    // the remaining set voxels of allROIParticles.
                    Particle2 roiGroup = new Particle2(new Point3i(ii, j, k),
                            thresholdExpression,
                            (short) nSlices,
                            allROIParticles,
                            PixelDataType.BINARY,
                            null,
                            EdgeMode.EDGE,
                            this.imageWidth,
                            this.imageHeight,
                            nSlices,
                            0,
                            null);

                    // Only ROIs on the group's slices are tested. An ROI whose mask overlaps the
                    // group takes the group UID and is removed from roisToBeRetained, so it is
                    // never tested against a later group and receives at most one group UID.
                    if (removeGrouped) {
                        // A fresh Uid is made for each group, so ROIs in different components
                        // never share a group UID.
                        Uid groupUID = new Uid("ROI Group UID"); // to identify this particular unique group

                        if (worker != null) {
                            worker.checkCancelled("ROI group " + Integer.toString(nGroups));
                        }

                        int startSlice = roiGroup.getFirstSlice();
                        int endSlice = roiGroup.getLastSlice();
                        // A negative first or last slice means the group covers no slice, so the
                        // ROI loop is skipped.
                        if (startSlice >= 0 && endSlice >= 0) {
                            // now remove the ROIs that are in this particle from our ROI list
                            for (int ss = startSlice; ss <= endSlice; ss++) {
                                for (Iterator<ROI> roiIt = roisToBeRetained.iterator();
                                     roiIt.hasNext(); ) {
                                    ROI roi = roiIt.next();
                                    if (ss == roi.getSlice()) {
                                        BitSet sliceIntersection = roiGroup.getSliceBitSet(ss);
                                        // MASK_OUTSIDE clears the group's bits outside this ROI.
                                        // Whatever stays set is the overlap between the ROI and
                                        // the group on this slice.
                                        roi.getStats(sliceIntersection, // the group's slice is used as the pixel buffer
                                                PixelDataType.BINARY,
                                                this.imageWidth,
                                                this.imageHeight,
                                                0, // slice offset is zero, as we have computed the ROI stats in the BitSet, so there is no need to index the pixel array
                                                this.pixelWidth,
                                                this.pixelHeight,
                                                MaskAction.MASK_OUTSIDE, // in the ROI, we need to see where the logical is set, i.e. 1
                                                MaskMode.ANY,
                                                0.0,
                                                (PrintStream) null, // no print
                                                false,
                                                ComplexMode.MAGNITUDE);
                                        // A non-empty overlap is enough to place the ROI in this
                                        // group. How much of the ROI overlaps plays no part.
                                        if (sliceIntersection.cardinality() > 0) {
                                            // intersection of roiGroup and roi is non-zero
                                            roi.setGroupUid(groupUID);
                                            // remove this ROI, as it has a group affiliation
                                            roiIt.remove();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // remove this ROI group and continue identifying ROI groups in the remainder of the Particle
                    allROIParticles.andNot(roiGroup);
                }
            }
            return nGroups;
        } catch (InvalidImageException | IOException | ParseException e) {
            // The method declares no checked exceptions, so image, I/O and expression-parse
            // failures are rethrown as ROIException, keeping the message and the cause.
            throw new ROIException(e.getMessage(), e);
        }
    }

    /**
     * Prints a list of all ROI statistics to a PrintStream.
     * <p>
     * The order of the ROIs is chosen by the sort type.
     *
     * @param stream          the PrintStream to print to.
     * @param title           a title for the statistics; it is not printed.
     * @param sortType        the statistic by which the ROIs are sorted.
     * @param printColour     whether to print colour information to the table.
     * @param printAnnotation whether to print annotations to the table.
     * @param printSlice      whether to print the slice number.
     * @param printArea       whether to print area and volume.
     * @param printMean       whether to print mean intensity.
     * @param printStdDev     whether to print standard deviation of intensity.
     * @param printMin        whether to print minimum intensity.
     * @param printMax        whether to print maximum intensity.
     * @param printMedian     whether to print median intensity.
     * @param printLineLength whether to print line length.
     * @param printPerimeter  whether to print perimeter.
     * @param printMinFeret   whether to print the minimum Feret diameter.
     * @param printMaxFeret   whether to print the maximum Feret diameter.
     * @param complexMode     the complex mode to use.
     * @param worker          if not null, this is notified of progress and allows the operation to be cancelled.
     */
    void writeStatistics(final PrintStream stream,
                         final String title,
                         final StatsType sortType,
                         final boolean printColour,
                         final boolean printAnnotation,
                         final boolean printSlice,
                         final boolean printArea,
                         final boolean printMean,
                         final boolean printStdDev,
                         final boolean printMin,
                         final boolean printMax,
                         final boolean printMedian,
                         final boolean printLineLength,
                         final boolean printPerimeter,
                         final boolean printMinFeret,
                         final boolean printMaxFeret,
                         final ComplexMode complexMode,
                         final MonitorWorker worker) {
        // get all the ROIs from the image
        int nSlices = this.getTotalNSlices();
        List<ROI> allStats = new ArrayList<>();
        for (int i = 0; i < nSlices; i++) {
            List<ROI> roisi = this.slices[i].getROIs();
            // Slices whose ROI list is null contribute nothing.
            if (roisi != null) {
                allStats.addAll(roisi);
            }
        }

        // sort them by the requested statistic
        Object allPixels = this.pixArray.__getPix();
        // Collections.sort is stable, so ROIs with equal statistics keep their slice-by-slice
        // order.
        Collections.sort(allStats, new StatsComparator(sortType,
                allPixels,
                this.pixelDataType,
                this.imageWidth,
                this.imageHeight,
                this.pixelWidth,
                this.pixelHeight,
                complexMode));

        // print them out
        printStatistics(allStats,
                stream,
                allPixels,
                this.pixelDataType,
                this.imageWidth,
                this.imageHeight,
                this.pixelWidth,
                this.pixelHeight,
                this.zSpacing,
                printColour,
                printAnnotation,
                printSlice,
                printArea,
                printMean,
                printStdDev,
                printMin,
                printMax,
                printMedian,
                printLineLength,
                printPerimeter,
                printMinFeret,
                printMaxFeret,
                complexMode,
                worker);
    }

    /**
     * Prints ROI statistics to a PrintStream for multiple ROIs.
     * <p>
     * If any area or intensity statistics are requested, a line of cumulative totals for all the ROIs,
     * preceded by a hash character, is printed first. Then a heading line is printed, followed by the statistics
     * of each ROI, with columns separated by the preferred table separator.
     *
     * @param rois            the ROIs to print statistics for.
     * @param stream          the PrintStream to print to.
     * @param pixArr          the Object containing the pixel array.
     * @param pixelDataType   the PixelDataType of the pixels in pixArr.
     * @param nCols           the number of columns in the image (i.e. the width).
     * @param nRows           the number of rows in the image (i.e. the height).
     * @param pixelWidth      the pixel width.
     * @param pixelHeight     the pixel height.
     * @param zSpacing        the slice separation.
     * @param printColour     whether to print colour information to the table.
     * @param printAnnotation whether to print annotations to the table.
     * @param printSlice      whether to print the slice number.
     * @param printArea       whether to print area and volume.
     * @param printMean       whether to print mean intensity.
     * @param printStdDev     whether to print standard deviation of intensity.
     * @param printMin        whether to print minimum intensity.
     * @param printMax        whether to print maximum intensity.
     * @param printMedian     whether to print median intensity.
     * @param printLineLength whether to print line length.
     * @param printPerimeter  whether to print perimeter.
     * @param printMinFeret   whether to print the minimum Feret diameter.
     * @param printMaxFeret   whether to print the maximum Feret diameter.
     * @param complexMode     the complex mode to use.
     * @param worker          if not null, this is notified of progress and allows the operation to be cancelled.
     */
    public static void printStatistics(final List<ROI> rois,
                                       final PrintStream stream,
                                       final Object pixArr,
                                       final PixelDataType pixelDataType,
                                       final int nCols,
                                       final int nRows,
                                       final float pixelWidth,
                                       final float pixelHeight,
                                       final float zSpacing,
                                       final boolean printColour,
                                       final boolean printAnnotation,
                                       final boolean printSlice,
                                       final boolean printArea,
                                       final boolean printMean,
                                       final boolean printStdDev,
                                       final boolean printMin,
                                       final boolean printMax,
                                       final boolean printMedian,
                                       final boolean printLineLength,
                                       final boolean printPerimeter,
                                       final boolean printMinFeret,
                                       final boolean printMaxFeret,
                                       final ComplexMode complexMode,
                                       final MonitorWorker worker) {
        // Each ROI's statistics may be computed twice: once for the cumulative line and once for
        // its own row. The progress range is sized for both passes, so 5 ROIs give steps 0 to 9.
        int nOperations = rois.size() * 2; // we have to compute stats for each ROI twice - once for computing cumulative stats, and once for printing each stat individually
        if (worker != null)
            worker.setAction("Writing statistics ...", 0, nOperations - 1);

        int nDone = 0;

        // The cumulative line is printed only when an area or intensity column is requested, and
        // it starts with "#".
        if (printArea || printMean || printStdDev || printMin || printMax || printMedian) {
            List<ROIStats> statsList = new LinkedList<>();
            for (ROI roi : rois) {
                if (worker != null) {
                    worker.checkCancelled("Writing statistics ...", nDone++);
                }
                statsList.add(roi.getStats(pixArr,
                        pixelDataType,
                        nCols,
                        nRows,
                        roi.getSlice() * nCols * nRows, // offset into pixel array
                        pixelWidth,
                        pixelHeight,
                        complexMode));
            }
            ROIStats cumulativeStats = ROIStats.getCumulativeStats(statsList, pixelDataType);
            stream.println("# Cumulative totals for all ROIs");
            stream.print("# ");
            if (printArea) {
                stream.print("Area=" +
                        LocaleIndependentFormats.SIX_DP_FORMAT.format(cumulativeStats.area));
                // Volume is the summed area multiplied by the slice spacing. An area of 12.5 with
                // a spacing of 2 gives 25.
                stream.print(" Volume=" +
                        LocaleIndependentFormats.SIX_DP_FORMAT.format(cumulativeStats.area * zSpacing));
            }
            // The intensity values also require pixel data. With a null pixArr, only the area
            // values can be printed.
            if (cumulativeStats.validIntensityStats) {
                if (printMean && pixArr != null) {
                    stream.print(" Mean=" +
                            LocaleIndependentFormats.getPixelValueString(cumulativeStats.mean, pixelDataType, complexMode));
                }
                if (printStdDev && pixArr != null) {
                    stream.print(" StdDev=" +
                            LocaleIndependentFormats.getPixelValueString(cumulativeStats.stddev, pixelDataType, complexMode));
                }
                if (printMin && pixArr != null) {
                    stream.print(" Min=" +
                            LocaleIndependentFormats.getPixelValueString(cumulativeStats.min, pixelDataType, complexMode));
                }
                if (printMax && pixArr != null) {
                    stream.print(" Max=" +
                            LocaleIndependentFormats.getPixelValueString(cumulativeStats.max, pixelDataType, complexMode));
                }
                if (printMedian && pixArr != null) {
                    // If the median cannot be computed, it is printed as N/A and the rest of the
                    // line still follows.
                    try {
                        stream.print(" Median=" +
                                LocaleIndependentFormats.getPixelValueString(cumulativeStats.getMedian(), pixelDataType, complexMode));
                    } catch (ROIException e) {
                        stream.print(" Median=N/A");
                    }
                }
            }
            stream.println();
        }

        // The separator is read once and used both for the heading and for every ROI row.
        String separator = TableSeparator.loadPreference().separator;
        List<String> headingStrings = new LinkedList<>();
        // The heading starts with "#", like the cumulative line, and its columns follow the same
        // flag order passed to printStats for each row.
        stream.print("# ");
        if (printColour)
            headingStrings.add("Colour");
        if (printAnnotation)
            headingStrings.add("Annotation");
        if (printSlice)
            headingStrings.add("Slice");
        if (printArea) {
            headingStrings.add("Area");
        }
        // The intensity headings use the same pixArr != null test as the cumulative values, so the
        // heading omits those columns when there are no pixels.
        if (printMean && pixArr != null) {
            headingStrings.add("Mean");
        }
        if (printStdDev && pixArr != null) {
            headingStrings.add("StdDev");
        }
        if (printMin && pixArr != null) {
            headingStrings.add("Min");
        }
        if (printMax && pixArr != null) {
            headingStrings.add("Max");
        }
        if (printMedian && pixArr != null) {
            headingStrings.add("Median");
        }
        if (printLineLength) {
            headingStrings.add("Length");
        }
        if (printPerimeter) {
            headingStrings.add("Perimeter");
        }
        if (printMinFeret) {
            headingStrings.add("MinFeret");
        }
        if (printMaxFeret) {
            headingStrings.add("MaxFeret");
        }
        stream.println(String.join(separator, headingStrings));

        for (ROI roi : rois) {
            if (worker != null) {
                worker.checkCancelled("Writing statistics ..." + nDone++);
            }
            roi.printStats(stream,
                    pixArr,
                    nCols,
                    nRows,
                    pixelWidth,
                    pixelHeight,
                    pixelDataType,
                    complexMode,
                    printColour,
                    printAnnotation,
                    printSlice,
                    printArea,
                    printMean,
                    printStdDev,
                    printMin,
                    printMax,
                    printMedian,
                    printLineLength,
                    printPerimeter,
                    printMinFeret,
                    printMaxFeret,
                    separator);
        }

        if (worker != null)
            worker.done();
    }

    /**
     * Prints intensity values for all the pixels in ROIs.
     * <p>
     * A header line is printed first, then the pixels of each ROI, each ROI being followed by a line holding "&amp;".
     *
     * @param stream          the PrintStream to print to.
     * @param title           a title for the intensities; it is not printed.
     * @param printAnnotation if true, print annotations as well.
     * @param printSlice      whether to print the slice number.
     * @param worker          the worker that is notified of progress and allows the operation to be cancelled.
     */
    void writeIntensities(final PrintStream stream,
                          final String title,
                          final boolean printAnnotation,
                          final boolean printSlice,
                          final MonitorWorker worker) {
        final int nSlices = this.getTotalNSlices();

        int nDone = 0;
        Object sourceSlice = null;
        stream.println("# x y intensity");
        for (int i = 0; i < nSlices; i++) {
            List<ROI> roisi = this.slices[i].getROIs();
            // The slice's pixels are fetched on their own, so the offset passed to getStats below
            // is zero.
            sourceSlice = this.pixArray.getPutSlice(null, i, PixelOp.GET);
            if (roisi != null) {
                if (printSlice) {
                    stream.println("# Slice " + (i + 1));
                }
                for (int j = 0; j < roisi.size(); j++) {
                    ROI roi = roisi.get(j);
                    if (printAnnotation) {
                        String annotation = roi.getAnnotation();
                        if (annotation != null)
                            stream.println("# " + annotation);
                        else
                            stream.println("# <No Annotation>");
                    }
                    // print pixels within the ROI
                    roi.getStats(sourceSlice,
                            this.pixelDataType,
                            this.imageWidth,
                            this.imageHeight,
                            0, // offset
                            this.pixelWidth,
                            this.pixelHeight,
                            MaskAction.NONE,
                            MaskMode.HALF,
                            0.0,
                            stream,
                            this.displayFrame.useWorldCoordinates(),
                            this.displayFrame.complexMode);
                    // Each ROI's pixel listing ends with a line holding "&".
                    stream.println("&");
                }
            }
            // Progress counts ROIs rather than slices, so each message reports the running number
            // of ROIs written.
            nDone += this.slices[i].getROIs().size();
            worker.checkCancelled("Intensities for " + nDone + " ROIs written", nDone);
        }
    }

    
	/**
	 * Computes the margins around an image slice on the pane at the current image layout, given a suggested image size.
	 *
	 * @param sliceIndex The sliceIndex of the image slice to compute the margins for.
	 * @param size    the intended size of the slice on the pane.
	 * @return an Insets object containing the margins to use.
	 */
	Insets computeInsets(final int sliceIndex, final Rectangle size)
	{

		// we compute each margin in turn
		int w1=0, w2=0, h1=0, h2=0; // the default
		// required image size in pixels
		final double paneZoom = this.getSliceZoom(sliceIndex);
		// Image pixels are converted to screen pixels through physical size. For example, 50
		// columns × 2.0 units × 1.5 pixels per unit = 150.
		final int wd = (int)Math.round( (float)size.getWidth() * this.pixelWidth * paneZoom );
		final int ht = (int)Math.round( (float)size.getHeight() * this.pixelHeight  * paneZoom );
		final int wd2 = this.layout.getCellWidth() - wd;
		final int ht2 = this.layout.getCellHeight() - ht;
		// Margins are added only when the image is smaller than the cell. Otherwise all margins
		// stay 0.
		if ( wd2 > 0 ) {
			w1 = wd2/2;
			// The right margin takes the remainder, so an odd leftover pixel goes right. For
			// example, cell 201 and image 150 give 25 on the left and 26 on the right.
			w2 = this.layout.getCellWidth() - w1 - wd;
		}
		if ( ht2 > 0 ) {
			h1 = ht2/2;
			h2 = this.layout.getCellHeight() - h1 - ht;
		}

		// return the margins
		return new Insets(h1, w1, h2, w2);

	} // end of computeInsets() method


	/**
	 * Gets the x-co-ordinate of a given image column.
	 *
	 * @param col column number starting from 0.
	 * @return the x-co-ordinate on the pane in pixels.
	 */
	int getColumnX(final int col)
	{
		// For example, x offset 5, cell width 100 and column 2 give 205.
		return this.layout.getXOffset() + col*this.layout.getCellWidth();
	} // end of getColumnX() method


	/**
	 * Gets the y-co-ordinate of a given image row.
	 *
	 * @param row row number starting from 0.
	 * @return the y-co-ordinate on the pane in pixels.
	 */
	int getRowY(final int row)
  {
    return this.layout.getYOffset() + row * this.layout.getCellHeight();
  }



	/**
	 * Gets the rectangle that a slice encompasses, as a rectangle with origin and dimensions relative to the left hand
	 * edge and top of the slice.
	 *
	 * @return the selected rectangle in slice coordinates.
	 */
	Rectangle getSelectedRectangle()
	{
        // With nothing selected, a displayed single-slice image falls back to slice 0. Otherwise
        // there is no selection rectangle.
        if (this.isSliceSelected())
            return this.getSliceRectangle(this.selectedSlice);
        else if (this.getTotalNSlices() == 1 && this.displayFrame != null)
            return this.getSliceRectangle(0);
        return (Rectangle)null;
	}

	/**
	 * Gets the rectangle of a given slice that actually contains the image data, as a rectangle with origin and dimensions
	 * relative to the left hand edge and top of the slice.
	 *
	 * @param s the slice index.
	 * @return the rectangle for the slice, or null if the slice is not visible.
	 */
	Rectangle getSliceRectangle(final Integer s)
	{
		if ( this.layout == null || s == null )
			return (Rectangle)null;
		final int sliceIndex = s;

		if ( sliceIndex < 0 || sliceIndex >= this.getTotalNSlices() )
			return (Rectangle)null;

		// get the number of pixels to take at this sliceIndex
		final double paneZoom = this.getSliceZoom(sliceIndex);
		final double q = paneZoom*this.pixelWidth;
		final double r = paneZoom*this.pixelHeight;
		// get the width of the image needed in pixels to fill up the available pane
		int w = (int)Math.round(this.layout.getCellWidth()/q);
		// At low zoom the whole image fits, so the width is capped at the image size. It is also
		// kept at least 1 so callers dividing by the rectangle width never divide by zero. For
		// example, a cell of 300 with q 2.0 gives 150 columns.
		if ( w > this.imageWidth )
			w = this.imageWidth;
		if ( w < 1 )
			w = 1;
		int h = (int)Math.round(this.layout.getCellHeight()/r);
		if ( h > this.imageHeight )
			h = this.imageHeight;
		if ( h < 1 )
			h = 1;
		// work out the top left corner of the selection
		int x = 0, y = 0;
		// Only when the scale exceeds 1 is part of the image cropped. Otherwise the rectangle
		// starts at the image origin.
		if ( this.getScale(sliceIndex) > 1.0f ) {
			// offset the rectangle from the centre of the slice
            final double windLevX = this.getWindowLevel(sliceIndex) * this.imageWidth;
            final double windLevY = this.getWindowWidth(sliceIndex) * this.imageHeight;
			// Centres the visible part. For example, 256 columns with 150 visible gives an offset
			// of 53.
			final double dx = (this.imageWidth - w)/2.0;
			final double dy = (this.imageHeight - h)/2.0;
			x = (int)Math.round(dx + windLevX);
			if ( x < 0 )
				x = 0;
			y = (int)Math.round(dy + windLevY);
			if ( y < 0 )
				y = 0;
		}

		return new Rectangle(x, y, w, h);

	} // end of getSliceRectangle() method


	/**
	 * Compute the actual zoom of this slice, given the pane layout. There are some rounding errors in this computation,
	 * so flooring and rounding techniques are employed to try to equalise the rounding errors applied to both the image
	 * dimensions (slice height and width) and the dimensions of the layout area.
	 *
	 * @param sliceIndex index of slice to compute the pane zoom for.
	 * @return the actual zoom.
	 */
	private double getSliceZoom(final int sliceIndex)
	{
		// get the number of pixels to take at this sliceIndex
		final double nominalZoom = this.getScale(sliceIndex);
		// q and r are screen pixels per image pixel at the nominal scale. The layout must be set
		// before this is called.
		final double q = nominalZoom*this.layout.getCellWidth()/this.imageWidth;
		final double r = nominalZoom*this.layout.getCellHeight()/this.imageHeight;
		// The zoom is screen pixels per physical unit. Below a nominal scale of 1 the displayed
		// extent is rounded to whole screen pixels and divided by the physical size. For example,
		// scale 0.5, cell width 300 and 256 columns of width 1 give 150 pixels, so the zoom is
		// 150/256. The axis with fewer cell pixels per pane unit is the limiting one.
		if ( nominalZoom < 1 ) {
			// need to make sure zoom is consistently rounded on a logical dimension
			if ( this.layout.getCellWidth()/this.paneWidth < this.layout.getCellHeight()/this.paneHeight ) {
				// will drop columns, so pixel height and width must be properly rounded
				return (double)((int)Math.round(this.imageWidth*q))/(this.imageWidth*this.pixelWidth);
			}
			else {
				// pixel height and width must be properly rounded
				return (double)((int)Math.round(this.imageHeight*r))/(this.imageHeight*this.pixelHeight);
			}
		}
		else {
			// need to make sure zoom is consistently rounded on an actual (layout) dimension
			if ( this.layout.getCellWidth()/this.paneWidth < this.layout.getCellHeight()/this.paneHeight ) {
				// will drop columns, so pixel height and width must be properly rounded
				final int w = (int)Math.ceil(this.layout.getCellWidth()/q);
				// When zoomed in, the number of whole columns that fit is rounded up so the cell
				// is always fully covered, and the zoom is then recomputed from that count. For
				// example, nominal scale 1.5, cell width 300 and image width 256 give q = 1.7578
				// and 300/q = 170.67, so 171 columns. With a pixel width of 1 the zoom becomes
				// 300/171 = 1.754 screen pixels per unit.
				return (double)this.layout.getCellWidth()/(w*this.pixelWidth);
			}
			else { // will drop rows, so pixel height and width must be properly rounded
				final int h = (int)Math.ceil(this.layout.getCellHeight()/r);
				return (double)this.layout.getCellHeight()/(h*this.pixelHeight);
			}
		}

	} // end of getSliceZoom() method


    /*
    * InfoList access methods.
    */
	@Override
	public InfoList getInfoList()
	{
		// The image's info list is parsed from its HTML description on every call. A parse failure
		// yields an empty list instead of an exception.
		try
		{
			return new InfoList(this.htmlDescription);
		}
		catch (InfoListException e)
		{
			return new InfoList(); // dodgy!
		}
	}

	/**
	 * Per-frame lists are always empty, and all the setters and put methods below discard what
	 * they are given. Only the HTML descriptions supply info.
	 */
	@SuppressWarnings("EmptyMethod")
	@Override
	public InfoList getInfoList(int sliceIndex, int frameIndex)
	{
		return new InfoList();
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void appendInfoList(InfoList info)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void appendInfoList(InfoList info, int sliceIndex, int frameIndex)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void setInfoList(InfoList info)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void setInfoList(final InfoList info, final int frameNums, final int frameIdx)
	{
	}

	@Override
	public InfoList getSliceInfoList(int sliceIndex)
	{
		try
		{
			// The slice index is used directly and is not wrapped by depth as it is in
			// getHTMLDescription.
			return new InfoList( this.sliceHtmlDescriptions[sliceIndex]);
		}
		catch (InfoListException e)
		{
			return new InfoList(); // dodgy!
		}
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void setSliceInfoList(InfoList info, int sliceIndex)
		  {
		  }

	@SuppressWarnings("EmptyMethod")
	@Override
	public InfoList getFrameInfoList(int frameIndex)
	{
		return new InfoList();
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void setFrameInfoList(InfoList info, int frameNum)
	{
	}

	// we are only interested in info lists
	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String name, String value)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String name, int value)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String name, float value)
	{
	}

	/**
	 * Lookups go through a freshly parsed list, so they see the current htmlDescription.
	 */
	@Override
	public String getInfo(String name) throws InfoNotFoundException
	{
		return getInfoList().getInfo(name);
	}

	@Override
	public String getInfo(String name, int frameNum, int frameIdx) throws InfoNotFoundException
	{
		return getInfoList(frameNum, frameIdx).getInfo(name);
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String infoName, String infoValue, int frameNum, int frameIdx)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String infoName, int infoValue, int frameNum, int frameIdx)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String infoName, float infoValue, int frameNum, int frameIdx)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putSliceInfo(InfoList info, int frameNum)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putSliceInfo(String infoName, String infoValue, int frameNum)
	{
	}


	@Override
	public String getSliceInfo(String name, int frameNum) throws InfoNotFoundException
	{
		return getSliceInfoList(frameNum).getInfo(name);
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putFrameInfo(InfoList info, int frameNum)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putFrameInfo(String name, String value, int frameNum)
	{
	}


	/**
	 * There is no per-frame information, so every lookup throws.
	 */
	@Override
	public String getFrameInfo(String name, int frameNum) throws InfoNotFoundException
	{
		// we have no info lists currently
		throw new InfoNotFoundException(name + " not found for frame" + frameNum);
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void removeInfo(String name)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void removeInfo(String name, int frameNums, int frameIdx)
	{
	}

  /**
   * Gets a byte array serialisation of the ROI information describing objects in this viewable image.
   *
   * @return a byte array, or null if no ROIs objects were available.
   */
  public byte[] getROIFileBytes() throws IOException
  {
    List<ROI> roiList = this.getROIs();
    final List<ROI> extraROIs = this.getAllDeletedROIs();
    // The extra ROIs are appended to the list returned by getROIs, so the written set is both
    // lists in that order.
    if (roiList != null) {
      roiList.addAll(extraROIs);
    } else {
      roiList = extraROIs;
    }
    // only write if there are ROIs
    if (roiList != null && roiList.size() > 0) {
      try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
        // The writer is closed before toByteArray is called, so any characters it still buffers
        // reach byteStream. Reading the bytes inside this block could return them incomplete. The
        // OutputStreamWriter uses the platform default charset.
        try (final Writer roiWriter = new OutputStreamWriter(byteStream)) {
          ROI.write(roiList,
                    roiWriter,
                    this.getSuggestedFileName(),
                    this.pixArray.__getPix(),
                    this.imageWidth,
                    this.imageHeight,
                    this.pixelWidth,
                    this.pixelHeight,
                    this.pixelDataType,
                    ComplexMode.MAGNITUDE);
        }
        return byteStream.toByteArray();
      }
    } else {
      // Null means there was nothing to write, and writeImage then leaves the ROI modified flag
      // unchanged.
      return null;
    }
  } // end of getROIFileBytes() method


	/**
	 * Writes this viewable image to an image file.
	 *
	 * @param writerClass    the WritableImage class to use to write the image.
	 * @param filename       the filename of the image to write.
	 * @param outputDataType the desired pixel data type of the file.
	 * @param dum            the ImageDisplayFrame into which any dialogs should be posted.
	 * @throws java.io.IOException if there was a problem writing the image.
	 */
	public synchronized void writeImage(Class<? extends WritableImage> writerClass,
																		String filename,
																		PixelDataType outputDataType,
																		ImageDisplayFrame dum)
		throws IOException
	{
    byte[] roiFileBytes = null;
    // ROIs travel with the image only for DICOM output. Other writers get null ROI bytes.
    if (writerClass == DCMImage.class) { // only DICOM images get the ROIs written with them
      // get the roi file contents as a byte array
      roiFileBytes = this.getROIFileBytes();
    }
		ImageWriter.write(this, filename, writerClass, outputDataType, dum.complexMode, true, dum, roiFileBytes);
		// This is reached only if ImageWriter.write returns normally, so a failed write leaves
		// both modified flags set.
		this.dataModified = false;
		// The ROI modified flag is cleared only when ROI bytes were actually written alongside the
		// image.
		if (roiFileBytes != null) {
      this.modified = false;
    }
	} // end of writeImage() method


	/**
	 * Gets the Class of the image as a ReadableImage.
	 *
	 * @return the class of this image as a ReadableImage.
	 */
	@Override
	public Class<? extends ReadableImage> getImageClass()
	{
		return this.imageClass;
	}


	/**
	 * Converts a given point on the pane to an absolute pixel on the selected slice.
	 *
	 * @param p the point on the image pane.
	 * @return the point in the slice coordinates.
	 * @throws NoSliceSelectedException if a slice has not been selected, or if the point given
	 *                                  is not contained within a pane.
	 */
	Point2D.Double toPaneCoordinates(final Point2D p)
		throws NoSliceSelectedException
	{
		return this.toSliceCoordinates(this.toSliceDisplayPoint(p.getX(), p.getY(), this.getSliceIndex(),
																														true));
	} // end of toPaneCoordinates() method


	/**
	 * Converts a given point on a given slice pane to an absolute pixel on that slice.
	 *
	 * @param p  the point on the pane.
	 * @param s the slice sliceIndex of the slice in question.
	 * @return the corresponding point in the slice image coordinates.
	 * @throws NoSliceSelectedException if the point is not contained within a pane.
	 */
	Point2D.Double toPaneCoordinatesOnSlice(final Point2D p, final Integer s)
		throws NoSliceSelectedException
	{
		return this.toSliceCoordinatesOnSlice(this.toSliceDisplayPoint(p.getX(), p.getY(), s, true), s);
	} // end of toPaneCoordinatesOnSlice() method


	/**
	 * Converts a given point on the image pane on the selected slice to an absolute pixel on the
	 * selected slice.
	 *
	 * @param xp x-co-ordinate on the image display.
	 * @param yp y-co-ordinate on the image display.
	 * @return the point in the slice coordinates.
	 * @throws NoSliceSelectedException if a slice has not been selected, or if the point given
	 *                                  is not contained within a pane.
	 */
	Point2D.Double toImageCoordinates(final double xp, final double yp)
		throws NoSliceSelectedException
	{
		return this.toSliceCoordinates(this.toSliceDisplayPoint(xp, yp, this.getSliceIndex(), true));
	} // end of toImageCoordinates() method


	/**
	 * Converts a given point on the image pane on a given slice to an absolute pixel on the selected slice.
	 *
	 * @param xp x-co-ordinate on the image display.
	 * @param yp y-co-ordinate on the image display.
	 * @param s the slice sliceIndex of the slice in question.
	 * @return the point in the slice coordinates.
	 * @throws com.velsavia.display.NoSliceSelectedException if a slice has not been selected, or if the point given
	 *                                  is not contained within a pane.
	 */
	Point2D.Double toSliceImageCoordinates(final double xp, final double yp, final Integer s)
		throws NoSliceSelectedException
	{
		if ( this.layout == null )
			throw new NoSliceSelectedException("image layout not yet set");

		// find the absolute pixel taking into account where the clicked point is
		final Point2D pt = this.toSliceDisplayPoint(xp, yp, s, true);

		// The cell bounds are half-open, so a point on the right or bottom edge of the cell is
		// rejected.
		if ( pt.getX() < 0 ||
				 pt.getX() >= this.layout.getCellWidth() ||
				 pt.getY() < 0 ||
				 pt.getY() >= this.layout.getCellHeight() )
			throw new NoSliceSelectedException("point (" + pt.getX() + "," + pt.getY() +
																				 ") is outside the pane");

		return this.toSliceCoordinatesOnSlice(pt, s);

	} // end of toSliceImageCoordinates() method


	/**
	 * Converts a given point on the pane of the selected slice to an absolute pixel on the selected slice in slice
	 * coordinates.
	 *
	 * @param p the x- and y-coordinates of the point on the pane, on the currently selected slice.
	 * @return the point converted to slice coordinates.
	 * @throws NoSliceSelectedException if the point is not contained within a pane.
	 */
	Point2D.Double toSliceCoordinates(final Point2D p)
		throws NoSliceSelectedException
	{
		return this.toSliceCoordinatesOnSlice(p, this.getSliceIndex());
	} // end of toSliceCoordinates() method


	/**
	 * Converts a given point on the pane of a given slice to an absolute pixel on that slice in slice coordinates.
	 *
	 * @param p the x and y-coordinates of the point on the pane, on the given slice.
	 * @param s the sliceIndex of the slice in question.
	 * @return the point converted to slice coordinates.
	 * @throws NoSliceSelectedException if the point is not contained within a pane.
	 */
	Point2D.Double toSliceCoordinatesOnSlice(final Point2D p, final Integer s)
		throws NoSliceSelectedException
	{
		return this.convertToSlice(p.getX(), p.getY(), s, false);

	} // end of toSliceCoordinatesOnSlice() method

    private Point2D.Double convertToSlice(final double xp,
                                          final double yp,
                                          final Integer s,
                                          final boolean allowWrapped)
            throws NoSliceSelectedException
    {
        if ( s == null )
            throw new NoSliceSelectedException("no image slice selected");

        // get the bounds of the pane
        final Rectangle sliceRect = this.getSliceRectangle(s);
        if ( sliceRect == null )
            throw new NoSliceSelectedException("slice " + s.toString() +
                    " is not visible");

        // find out whereabouts we are in the selected slice
        final Insets insets = this.computeInsets(s,sliceRect);
        // scale up according to zoom
        final double width = this.layout.getCellWidth() - insets.left - insets.right;
        final double height = this.layout.getCellHeight() - insets.top - insets.bottom;
        // Image pixels per screen pixel within the drawn area, which is the cell less its margins.
        double xFrac = sliceRect.getWidth()/width;
        double yFrac = sliceRect.getHeight()/height;
        // Takes off the left margin, scales to image pixels and adds the rectangle origin. For
        // example, a rectangle at x 53 and 150 wide in a 300-pixel cell with no margins maps xp
        // 100 to 53 + 0.5 × 100 = 103.
        double xAbs = sliceRect.getX() + xFrac*(xp - insets.left);
        double yAbs = sliceRect.getY() + yFrac*(yp - insets.top);
        // toSliceCoordinatesOnSlice passes false, so any point outside the image makes it throw
        // rather than return out-of-range pixels.
        if ( !allowWrapped && (xAbs < 0 || xAbs >= this.imageWidth ||
                yAbs < 0 || yAbs >= this.imageHeight) )
            throw new NoSliceSelectedException("pixel (" +
                    LocaleIndependentFormats.TWO_DP_FORMAT.format(xAbs) + "," +
                    LocaleIndependentFormats.TWO_DP_FORMAT.format(yAbs) +
                    ") is outside slice boundary");

        return new Point2D.Double(xAbs, yAbs);
    } // end of convertToSlice() method


	/**
	 * Translates a point on the pane into a point relative to the cell of the selected slice.
	 *
	 * @param p point on the pane.
	 * @return the point relative to the selected slice's cell.
	 * @throws NoSliceSelectedException if no slice is selected, or if it is scrolled off screen.
	 */
	protected Point2D toSliceCoords(final Point2D p)
		throws NoSliceSelectedException
	{
		if ( ! this.isSliceSelected() )
			throw new NoSliceSelectedException("no slice is selected");

		return this.toSlicePoint(p, this.getSliceIndex());
	} // end of toSliceCoords() method


	/**
	 * Translates a point on the pane into a point relative to the cell of a given slice.
	 *
	 * @param p the point on the pane.
	 * @param s the slice of the point.
	 * @return the point relative to the slice's cell.
	 * @throws NoSliceSelectedException if the point is not within the slice's cell, or the slice is not on screen.
	 */
	protected Point2D toSlicePoint(final Point2D p, final int s)
		throws NoSliceSelectedException
	{
		if ( this.layout == null )
			throw new NoSliceSelectedException("image layout not yet set");

		// find this slice on the current layout
		final Point thisPoint = this.findPointForSlice(this.layout, s);
		if ( thisPoint != null ) {
			// slice is visible - get the slice details
			final int col = (int)thisPoint.getX();
			final int row = (int)thisPoint.getY();
			final int c = this.getColumnX(col);
			int x = (int)p.getX();
			// Truncates to whole pane pixels and accepts the half-open cell range [c, c +
			// cellWidth).
			if ( x >= c && x < c + this.layout.getCellWidth() ) {
				final int r = this.getRowY(row);
				final int y = (int)p.getY();
				if ( y >= r && y < r + this.layout.getCellHeight() )
					return new Point(x - c, y - r);
				else
					throw new NoSliceSelectedException("point outside selected row");
			}
			else
				throw new NoSliceSelectedException("point outside selected column");
		}
		else
			throw new NoSliceSelectedException("slice is not on screen");

	} // end of toSlicePoint() method


	/**
	 * Translates a point on the pane into a point relative to the cell of a given slice.
	 *
	 * @param xp     the x-co-ordinate of the point on the pane.
	 * @param yp     the y-co-ordinate of the point on the pane.
	 * @param s the slice of the point.
	 * @param restrictToDisplayed if true, the slice must lie within the displayed slice range.
	 * @return the point relative to the slice's cell.
	 * @throws com.velsavia.display.NoSliceSelectedException if the point is not displayed for any reason.
	 */
	protected Point2D toSliceDisplayPoint(final double xp,
																				final double yp,
																				final Integer s,
																				final boolean restrictToDisplayed)
		throws NoSliceSelectedException
	{
		if ( s == null )
			throw new NoSliceSelectedException("invalid slice");
		int curSlice = s.intValue();
		if ( curSlice < 0 || curSlice >= this.getTotalNSlices() )
			throw new NoSliceSelectedException("invalid slice");
		if ( this.layout == null )
			throw new NoSliceSelectedException("image layout not set");

		int cols = this.layout.getNCols();
		int rows = this.layout.getNRows();

		// find the column and row of the slice's cell
		int col = 0;
		int row = 0;
		// Walks from the first displayed slice to the target, wrapping to the next row every cols
		// cells. For example, 4 columns, first slice 10 and target 15 give column 1 and row 1. A
		// target before the first displayed slice never enters the loop and so maps to cell (0,0).
		for ( int i=this.currentSliceIndex; i<curSlice; i++ ) {
			col++;
			if ( col >= cols ) {
				col = 0;
				row++;
			}
			// With restrictToDisplayed false, rows past the grid are allowed, giving pane points
			// below the visible layout.
			if ( row >= rows && restrictToDisplayed )
				throw new NoSliceSelectedException("point outside displayed slice range");
		}
		final int c = this.getColumnX(col);
		final int r = this.getRowY(row);
		return new Point2D.Double(xp-c, yp-r);

	} // end of toSliceDisplayPoint() method


	/**
	 * Wraps a point on the pane into a single cell of the current layout.
	 *
	 * @param x the x co-ord of the point on the pane.
	 * @param y the y co-ord of the point on the pane.
	 * @return the wrapped point.
	 */
	protected Point2D wrapToPane(double x, double y)
	{
		// wrap into the visible pane
		x -= this.layout.getXOffset();
		// Removes the layout offset and then whole cells, like a modulo for non-negative input.
		// For example, x 255 with offset 10 and cell width 100 gives 45. Points left of or above
		// the offset stay negative.
		y -= this.layout.getYOffset();

		// subtract whole cells
		while ( x >= this.layout.getCellWidth() )
			x -= this.layout.getCellWidth();
		while ( y >= this.layout.getCellHeight() )
			y -= this.layout.getCellHeight();

		return new Point2D.Double(x, y);
	} // end of wrapToPane() method


	/**
	 * Finds the pane coordinates of a point relative to the cell of the selected slice.
	 *
	 * @param p   point relative to the selected slice's cell.
	 * @return the point on the pane, or null if the point is not visible.
	 */
	protected Point2D wrapPointToPane(Point2D p)
	{
		return this.toPaneOnSelected(p.getX(), p.getY());
	}


	/**
	 * Scrolling can cause cursors to be moved off the visible screen. This method finds out where such a cursor may
	 * be.
	 *
	 * @param pt  point relative to the slice's cell.
	 * @param s the slice of the point.
	 * @return the point on the pane, or null if the slice is not on screen.
	 */
	protected Point2D toPanePoint(final Point2D pt, final Integer s)
	{
		return this.toPaneOnSlice(pt.getX(), pt.getY(), s);

	} // end of toPanePoint() method


	/**
	 * Finds the pane coordinates of a point on the selected slice.
	 *
	 * @param x the x-co-ordinate of the point relative to the slice's cell.
	 * @param y the y-co-ordinate of the point relative to the slice's cell.
	 * @return the point on the pane, or (Point2D)null if the point is not visible.
	 */
	protected Point2D toPaneOnSelected(final double x, final double y )
	{
		return this.toPaneOnSlice(x, y, this.getSliceIndex());

	} // end of toPaneOnSelected() method


	/**
	 * Finds the pane coordinates of a point on a given slice.
	 *
	 * @param x the x-co-ordinate of the point relative to the slice's cell.
	 * @param y the y-co-ordinate of the point relative to the slice's cell.
	 * @param s the slice of the point.
	 * @return the point on the pane, or (Point2D)null if the point is not visible.
	 */
	protected Point2D toPaneOnSlice(final double x, final double y, final Integer s)
	{
		if ( s != null ) {
			final int sliceIndex = s;
			// find this slice on the current layout
			final Point thisPoint = this.findPointForSlice(this.layout, sliceIndex);
			if ( thisPoint != null ) {
				// slice is visible - get the slice details
				final int col = this.getColumnX((int)thisPoint.getX());
				final int row = this.getRowY((int)thisPoint.getY());

				// Inverse of toSlicePoint: adds the origin of the slice's cell back on.
				return new Point2D.Double(x + col, y + row);
			}
		}

		return (Point2D)null;

	} // end of toPaneOnSlice() method


	/**
	 * Converts a point in absolute slice coordinates to a point relative to the slice's cell.
	 *
	 * @param p the point in absolute slice coordinates.
	 * @param s the slice of the point.
	 * @return the point relative to the slice's cell, or null if the slice is not visible.
	 */
	private Point2D toPaneOnSliceWrapped(final Point2D p,
																			 final Integer s)
	{
		return this.toSliceRelativePoint(p.getX(), p.getY(), s);
	} // end of toPaneOnSliceWrapped() method


	/**
	 * Converts a point on an absolute slice to the relative click point on that slice.
	 *
	 * @param x        the x-co-ordinate of the point on the slice, in slice coordinates.
	 * @param y        the y-co-ordinate of the point on the slice, in slice coordinates.
	 * @param s the slice of the point.
	 * @return the slice-relative point on the pane, in slice coordinates, or (Point2D)null if the point is not in a valid position.
	 */
	private Point2D toSliceRelativePoint(final double x, final double y, final Integer s)
	{
		// get the bounds of the pane for this slice
		final Rectangle sliceRect = this.getSliceRectangle(s);
		if ( sliceRect == null ) // slice is not visible
			return (Point2D)null;

		final Insets sliceInsets = this.computeInsets(s,sliceRect);
        final double col = x - sliceRect.getX();
		final double row = y - sliceRect.getY();
		final double w = this.layout.getCellWidth() - sliceInsets.left - sliceInsets.right;
		final double h = this.layout.getCellHeight() - sliceInsets.top - sliceInsets.bottom;
		// Screen pixels per image pixel, which inverts convertToSlice. The pixel at x 103 in the
		// example there maps back to (103 - 53) × 2 + 0 = 100.
		final double sw = w/sliceRect.getWidth();
		final double sh = h/sliceRect.getHeight();
		final double xp = col*sw + sliceInsets.left;
		final double yp = row*sh + sliceInsets.top;

		return new Point2D.Double(xp, yp);
	} // end of toSliceRelativePoint() method


	/**
	 * Finds the pane coordinates of a point given in absolute slice coordinates.
	 *
	 * @param p  the slice point, in absolute slice coordinates.
	 * @param s the slice of the point.
	 * @return the point on the pane.
	 */
	private Point2D toSliceRelativeWrapped(final Point2D p, final Integer s)
	{
		final Point2D pt = this.toSliceRelativePoint(p.getX(), p.getY(), s);
		return this.toPanePoint(pt, s);

	} // end of toSliceRelativeWrapped() method

	/**
	 * Converts a point on the pane of the selected slice to a normalised point.
	 *
	 * @param p a point on the pane, on the current slice.
	 * @return the normalised point.
	 */
	Point2D.Double toPaneFromPoint(Point p)
		throws NoSliceSelectedException
	{
		// get the point in slice coordinates
		final Point2D pt = this.toPaneCoordinates(p);
		return this.toNormalisedPoint(pt);

	} // end of toPaneFromPoint() method


	/**
	 * Converts a point on the pane of a given slice to a normalised point.
	 *
	 * @param p  a point on the pane.
	 * @param s the slice of the point.
	 * @return a Point2D object.
	 */
	Point2D.Double toPaneFromPointOnSlice(Point p, Integer s)
		throws NoSliceSelectedException
	{
		// get the point in slice coordinates
		final Point2D pt = this.toPaneCoordinatesOnSlice(p, s);
		return this.toNormalisedPoint(pt);

	} // end of toPaneFromPointOnSlice() method


	/**
	 * Converts a normalised point to a point on the pane.
	 *
	 * @param p the normalised point.
	 * @param s the sliceIndex of the slice on which the point lies.
	 * @return the point on the pane.
	 */
	Point2D toSliceRelativeFromPane(Point2D p, final Integer s)
	{
		// convert to absolute slice coordinates
		p = this.fromNormalisedPoint(p);
		// convert to pane coordinates
		return this.toSliceRelativeWrapped(p, s);
	} // end of toSliceRelativeFromPane() method


	/**
	 * Converts a point in absolute slice coordinates to a point in normalised coordinates.
	 *
	 * @param p a point in absolute slice coordinates.
	 * @return the normalised point.
	 */
	Point2D.Double toNormalisedPoint(Point2D p)
	{
		// Normalised coordinates are physical units measured from the image centre. With 256
		// columns and pane width 230.4, x 128 maps to 0 and x 0 maps to -115.2.
		double x = p.getX();
		x /= this.imageWidth;
		x -= 0.5;
		x *= this.paneWidth;

		double y = p.getY();
		y /= this.imageHeight;
		y -= 0.5;
		y *= this.paneHeight;

		return new Point2D.Double(x, y);

	} // end of toNormalisedPoint() method

	/**
	 * Converts a point in normalised coordinates to a point on the absolute slice.
	 *
	 * @param p a point in normalised coordinates.
	 * @return the point in absolute slice coordinates.
	 */
	Point2D.Double fromNormalisedPoint(Point2D p)
	{
		// Exact inverse of toNormalisedPoint, so a round trip returns the same pixel position.
		double x = p.getX();
		x /= this.paneWidth;
		x += 0.5;
		x *= this.imageWidth;

		double y = p.getY();
		y /= this.paneHeight;
		y += 0.5;
		y *= this.imageHeight;

		return new Point2D.Double(x, y);

	} // end of fromNormalisedPoint() method


	/**
	 * Gets the suggested file name.
	 *
	 * @return the suggested file name.
	 */
	@Override
	public String getSuggestedFileName()
	{
		return this.suggestedFileName;
	}


	/**
	 * Gets the native colour mapping.
	 *
	 * @return the colour mapping of the image.
	 */
	@Override
	public ColourMapping getNativeColourMapping()
	{
		return this.colourMapping;
	}

	/**
	 * Returns whether the image is currently visible on the pane.
	 *
	 * @return true if visible.
	 */
	boolean isVisible()
	{
		return this.visible;
	}


	/**
	 * Returns a desciption of a particular slice.
	 *
	 * @param sliceIndex the index of the slice to get the description for (0 for a single slice image).
	 * @return the description of the slice.
	 */
	@Override
	public String getDescription(int sliceIndex)
	{
		// When several volumes are loaded, descriptions repeat per volume. With depth 20 and 60
		// slices, slice 45 uses description 5. The array must hold at least depth entries.
		if ( this.getTotalNSlices() > this.depth )
			return this.sliceDescriptions[sliceIndex%this.depth]; // multiple volumes: index of the slice within its volume
		else
			return this.sliceDescriptions[sliceIndex];

	} // end of getDescription() method (single argument version)

	/**
	 * Returns an HTML desciption of the image.
	 *
	 * @return the HTML description of the image.
	 */
	@Override
	public String getHTMLDescription()
	{
		return this.htmlDescription;
	}


	/**
	 * Returns an HTML desciption of a particular slice.
	 *
	 * @param sliceIndex the index of the slice to get the description for.
	 * @return the HTML description of the slice.
	 */
	@Override
	public String getHTMLDescription(int sliceIndex)
	{
		if ( this.getTotalNSlices() > this.depth )
			return this.sliceHtmlDescriptions[sliceIndex%this.depth]; // multiple volumes: index of the slice within its volume
		else
			return this.sliceHtmlDescriptions[sliceIndex];

	} // end of getHTMLDescription() method (single argument version)


	/**
	 * Returns whether the ROI information associated with the image has been modified since it was last written
	 * with the image.
	 *
	 * @return true if the ROIs have been modified.
	 */
	boolean isROIsModified()
	{
		return this.modified;
	}

	/**
	 * Selects a slice of the current image, removing any mask from it.
	 *
	 * @param sliceIndex the index of the slice to select.
	 */
	@Override
	public void selectSlice(int sliceIndex)
	{
		// Selecting a slice removes its mask.
		this.slices[sliceIndex].clearMask();
	}


	/**
	 * Selects a slice and shows it in the first pane, as far as the slices after it fill the layout.
	 *
	 * @param sliceIndex the index of the slice.
	 */
	void showSliceFirst(final int sliceIndex)
	{
		try
		{
			this.setSelectedSlice(sliceIndex);
		}
		catch (NoSliceSelectedException e)
		{
			return;
		}
		this.currentSliceIndex = Math.max(0, Math.min(sliceIndex, this.getTotalNSlices() - this.getNDisplayedSlices()));
	}


	/**
	 * Apply a mask to the current pixel data.
	 *
	 * @param sliceIndex the index of the slice to mask.
	 * @param mask      the mask to apply to the slice.
	 */
	@Override
	public void applyMask(int sliceIndex, BitSet mask)
		throws DisplayableImageException
	{
		this.slices[sliceIndex].setMask(mask);
	}


	/**
	 * Unselects a slice of the current image.
	 *
	 * @param sliceIndex the index of the slice to unselect.
	 */
	@Override
	public void unselectSlice(int sliceIndex)
	{
		// Cached slice data is updated before the refresh recomputes its histogram. Errors go to
		// the frame rather than to the caller.
		this.slices[sliceIndex].updateCachedData();
		try
		{
			this.refreshSlice(sliceIndex, true, true);
		}
		catch (InvalidImageException e)
		{
			this.displayFrame.showError(e.getMessage());
		}
	} // end of unselectSlice() method


	/**
	 * Update all details of this viewable image. If there are several slices,
	 * the histogram and statistics of all slices will be redone. The display will be repainted.
	 * It is only necessary for a containing program to call this method if the underlying pixel
	 * data has changed.
	 *
	 * @param updateStatsOnly update the statistics only.
	 * @param modified        whether or not this is a modification, rather than a replacement.
	 * @throws InvalidImageException if the image could not be updated.
	 */
	void refreshAll(final boolean updateStatsOnly,
									final boolean modified)
		throws InvalidImageException
	{
		// The flag is set before any work, so it stays set even if the refresh throws.
		if ( modified )
			this.dataModified = true;
		// update cached info
		final int nSlices = this.getTotalNSlices();
		boolean changed = false;
		for ( int i=0; i<nSlices; i++ ) {
			changed = changed || this.slices[i].computeHistogram(this.displayFrame.complexMode,
																													 updateStatsOnly);
			// Every slice is marked dirty so that all of them are redrawn, not just the selected
			// one.
			this.slices[i].markDirty();
		}

		this.updateHistogramPanel(changed, this.displayFrame.complexMode);

		// update the displays
		if ( this.isSliceSelected() ) {
			// Only the selected slice gets a full refreshSlice, which also updates the profile and
			// object histogram. Without a selection, only the object histogram is refreshed.
			int sliceIndex = this.selectedSlice;
			if ( sliceIndex >= 0 && sliceIndex < this.getTotalNSlices() ) {
				this.refreshSlice(sliceIndex, updateStatsOnly, modified);
			}
		}
		else if ( this.displayFrame.objectHistogramFrame != null && this.displayFrame.objectHistogramFrame.isVisible() ) {
			this.displayFrame.objectHistogramFrame.recalculate();
			this.displayFrame.objectHistogramFrame.repaint();
		}

		// Repaints last, after all histograms have been recomputed.
		this.displayFrame.updateDisplay(true);

	} // end of refreshAll() method


	/**
	 * Completely updates a particular slice of this image. If the profile for the slice is visible, it will be
	 * redone. The display will be repainted.
	 *
	 * @param sliceIndex      the index of the slice to update.
	 * @param updateStatsOnly if true, only the slice statistics will be updated.
	 * @param modified        whether or not this is a modification, rather than a replacement.
	 * @throws InvalidImageException if the slice could not be updated.
	 */
	void refreshSlice(final int sliceIndex, boolean updateStatsOnly,boolean modified)
		throws InvalidImageException
	{
		if ( modified )
			this.dataModified = true;
		// update cached data and displayed images
		final boolean changed = this.slices[sliceIndex].computeHistogram(this.displayFrame.complexMode,
																																		 updateStatsOnly);
		this.slices[sliceIndex].markDirty();
		this.displayFrame.updateSlice(sliceIndex, false);

		// The null check comes first because comparing the Integer with an int unboxes it.
		if ( this.selectedSlice != null &&
				 this.selectedSlice == sliceIndex &&
				 this.displayFrame.profileDialog != null && this.displayFrame.profileDialog.isVisible() )
			this.updateProfile(this.displayFrame.profileDialog);

		// update the object histogram if necessary
		if ( this.displayFrame.objectHistogramFrame != null && this.displayFrame.objectHistogramFrame.isVisible() ) {
			this.displayFrame.objectHistogramFrame.recalculate();
			this.displayFrame.objectHistogramFrame.repaint();
		}

		// now update the histogram panel and parameters if visible
		this.updateHistogramPanel(changed, this.displayFrame.complexMode);

	} // end of refreshSlice() method


	/**
	 * Tells whether any of the data of this image has been modified (rather than replaced).
	 *
	 * @return true if the pixel data has been modified since the image was load, created or saved.
	 */
	boolean isDataModified() // don't display to user
	{
		return this.dataModified;
	}


	/**
	 * Clears the 'data modified' flag of this image.
	 */
	void clearDataModified()
	{
		this.dataModified = false;
	}


	/**
	 * Find out if the selected slice lies within a given pane layout, and if so, which one.
	 *
	 * @param layout the image pane layout.
	 * @return the Point coordinates of the slice relative to the top left corner of the selection, or
	 *         null if the selected slice is not within the pane.
	 */
	Point findSelectedPoint(ImageLayout layout)
	{
		if ( this.selectedSlice == null )
			return (Point)null;
		else
			return this.findPointForSlice(layout, (int)this.selectedSlice);
	} // end of findSelectedPoint() method


	/**
	 * Find a particular slice within a given slice pane layout, and if so, which one.
	 *
	 * @param layout     the pane layout.
	 * @param sliceIndex the index of the slice on the pane.
	 * @return the column and row of the slice's cell, or
	 *         null if the slice is not within the pane.
	 */
	Point findPointForSlice(ImageLayout layout, int sliceIndex)
	{
		if ( layout == null )
			return (Point)null;

		final int rows = layout.getNRows();
		final int cols = layout.getNCols();

		// Slices before the first displayed slice are never on screen.
		final int offset = sliceIndex - this.currentSliceIndex;
		if ( offset < 0 )
			return (Point)null;

		// find the column and row of the slice's cell
		int row = 0;
		int col = 0;
		// This gives col = offset % cols and row = offset / cols.
		for ( int i=0; i<offset; i++ ) {
			col++;
			if ( col >= cols ) {
				col = 0;
				row++;
			}
		}
		// Offsets past the last row are scrolled off the bottom.
		if ( row >= rows )
			return (Point)null;

		return new Point(col, row);
	} // end of findPointForSlice() method


	/**
	 * Gets the pane coordinates of the selection, if the selected slice is displayed on the pane.
	 *
	 * @param s the slice to find the pane coordinates of.
	 * @return a Rectangle object containing the co-ordinates in pixels. The size and position
	 *         are those used by the fillRect() method of the Graphics class. Null if the slice is not
	 *         visible.
	 */
	Rectangle getSliceBounds(Integer s)
	{
		if ( this.layout == null )
			return (Rectangle)null;

		if ( s != null )
			return this.getSliceBoundsOnScreen(s);

		// A null slice gives the bounds of the whole grid of cells.
		return new Rectangle(this.layout.getXOffset(),
												 this.layout.getYOffset(),
												 this.layout.getNCols() * this.layout.getCellWidth(),
												 this.layout.getNRows() * this.layout.getCellHeight());
	} // end of getSliceBounds() method


	/**
	 * Gets the pane coordinates of a given slice.
	 *
	 * @param s the slice sliceIndex to find the pane boundary of.
	 * @return a Rectangle object containing the coordinates in pixels. The size and position
	 *         are those used by the fillRect() method of the Graphics class. Null if slice is not visible.
	 */
	Rectangle getSliceBoundsOnScreen(Integer s)
	{
		if ( s == null )
			return (Rectangle)null;

		// first, check if this is a valid slice
		int sliceIndex = s;
		// The layout must already be set. getSliceBounds checks this before calling.
		if ( sliceIndex < this.currentSliceIndex ||
				 sliceIndex >= this.currentSliceIndex + this.layout.getNSlicesShown() )
			return (Rectangle)null;

		Point p = this.findPointForSlice(this.layout, sliceIndex);
		if ( p != null ) // slice exists in the current layout
			return new Rectangle(this.getColumnX((int)p.getX()), this.getRowY((int)p.getY()),
													 this.layout.getCellWidth(), this.layout.getCellHeight());
		else
			return (Rectangle)null;
	} // end of getSliceBoundsOnScreen() method


	/**
	 * Disposes of the pixel data of this image.
	 */
	@Override
	public void disposeImageData()
	{
		// After this, isOpen returns false. getROIFileBytes and getCopy read pixArray, so they
		// need the image open.
		this.pixArray = null;

	} // end of disposeImageData() method


	/**
	 * Releases any resources associated with this image.
	 */
	@Override
	public void close()
	{
		this.disposeImageData();
	} // end of close() method


	/**
	 * Returns whether the image is open (i.e. has had its associated data read), or is closed (has had its associated
	 * data freed).
	 *
	 * @return true if the pixel data is present.
	 */
	@Override
	public boolean isOpen()
	{
		return !(this.pixArray == null);
	} // end of isOpen() method


	/**
	 * Returns a copy of this ReadableImage.
	 *
	 * @return a copy of this image.
	 */
	@Override
	public ReadableImage getCopy()
		throws IOException
	{
		try {
			final ViewableImage theClone = (ViewableImage)super.clone();
			// Apart from the pixel array, all fields, including slices and layout, are shared with
			// the original by the field-by-field clone.
			theClone.pixArray = this.pixArray.clone();
			return theClone;
		} catch (final CloneNotSupportedException ex) {
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Returns the image header, or <code>&lt;none&gt;</code> if the image doesn't have one.
	 *
	 * @return always "&lt;none&gt;".
	 */
	@Override
	public String getNativeHeader()
	{
		return "<none>";
	}

	/**
	 * Defines a rectangular region of points with an associated drag handle.
	 */
	static class DragRectangle extends Rectangle2D.Double
	{
	    /**
	     * Instantiates a new drag handles rectangle.
	     *
	     * @param viewableImage the image that this rectangle belongs to.
	     * @param x             top-left x.
	     * @param y             top-left y.
	     * @param w             width.
	     * @param h             height.
	     * @param dragHandle    Drag handle associated with this rectangle.
	     */
	    DragRectangle(ViewableImage viewableImage,
	                                double x,
	                                double y,
	                                double w,
	                                double h,
	                                int dragHandle)
	    {
	        // The bounds are in the same coordinates as the points tested against them.
	        super(x,
	              y,
	              w,
	              h);
	        this.viewableImage = viewableImage;
	        // The handle is stored with the bounds, so a point found inside this rectangle identifies
	        // which handle to drag.
	        this.dragHandle = dragHandle;
	    } // constructor


	    // fields

	    /**
	     * The associated drag handle.
	     */
	    final int dragHandle;

	    /**
	     * The image that this rectangle belongs to.
	     */
	    final ViewableImage viewableImage;


	} // DragRectangle

	/**
	 * Tells whether the selected slice uses its own histogram, restricted by its ROI mask.
	 *
	 * @return true if a slice is selected and it has a mask.
	 */
	boolean usesROIedHistogram()
	{
		return this.isSliceSelected() && this.slices[this.selectedSlice].mask != null;
	}

	/**
	 * Recomputes the image histogram and the range of the contrast controls when a slice histogram has changed.
	 *
	 * @param changed whether any slice histogram changed.
	 * @param mode    the complex mode.
	 * @throws InvalidImageException if the histogram cannot be updated.
	 */
	private void updateHistogramPanel(final boolean changed, final ComplexMode mode)
		throws InvalidImageException
	{
		if (changed)
			this.computeHistogram(true, mode);
	}

	/**
	 * Draws the selected ROIs of the selected slice, for the current ROI dialog.
	 *
	 * @param g the Graphics.
	 */
	private void drawCurrentROI(final Graphics g)
	{
		this.drawROIs(g);
	}

	/**
	 * Tells whether the magnification is fixed: no slice is selected and the slices differ in scale.
	 *
	 * @return true if the magnify-in button should be disabled.
	 */
	boolean isHighlightFixed()
	{
		return !this.isSliceSelected() && !this.isScaleUniform();
	}

	/**
	 * Selects the ROIs of the slice next to the selected slice, and deselects the ROIs of all other slices.
	 *
	 * @param sliceOffset the offset of the slice from the selected slice, e.g. -1 or +1.
	 * @param editable    true if the selected ROIs are to be editable.
	 * @return true if any ROIs changed state.
	 */
	boolean applySliceSelection(final int sliceOffset, final boolean editable)
	{
		final int target = this.selectedSlice + sliceOffset;
		if (target < 0 || target >= this.getTotalNSlices())
			return false;
		boolean result = false;
		for (int slice = 0; slice < this.getTotalNSlices(); slice++) {
			final List<ROI> changed = this.slices[slice].selectAllROIs(slice == target, editable);
			result = result || changed.size() > 0;
			this.propagateGroupState(changed);
		}
		return result;
	}

	/**
	 * Redraws every slice of the display from its pixels.
	 *
	 * @param g the Graphics of the display.
	 */
	void resetSliceDisplay(final Graphics g)
	{
		for (ViewableSlice viewableSlice : this.slices)
			viewableSlice.markDirty();
		if (g != null && this.displayFrame != null)
			this.paintSlices(g, this.displayFrame.imagePane);
	}

	/**
	 * Cancels a pending rotation of an ROI.
	 */
	void cancelRotation()
	{
		this.pendingROIs = null;
	}

	/**
	 * Refreshes the ROI selection after an ROI task has been cancelled.
	 *
	 * @param select        whether the ROIs are selected (if true) or deselected (if false).
	 * @param keepSelection if true, the current selection is kept.
	 */
	void refreshSelection(final boolean select, final boolean keepSelection)
	{
		if (!keepSelection)
			this.selectAllROIs(select, false);
		else
			this.displayFrame.refreshFrame(true);
	}

	/**
	 * Converts a point in slice pixel coordinates to millimetres.
	 *
	 * @param p          the point in slice pixel coordinates.
	 * @param sliceIndex the slice of the point.
	 * @return the point in mm.
	 */
	Point2D.Double toMMPosition(final Point2D p, final int sliceIndex)
	{
		return new Point2D.Double(p.getX() * this.pixelWidth, p.getY() * this.pixelHeight);
	}

	/**
	 * Gets the pixel values along a row or column of a slice.
	 *
	 * @param sliceIndex  the slice.
	 * @param orientation 0 for a row, 1 for a column.
	 * @param position    the row (orientation 0) or column (orientation 1).
	 * @param start       the first column or row.
	 * @param length      the number of values.
	 * @param complexMode the complex mode.
	 * @return the values.
	 * @throws SliceOutOfRangeException if the slice is not in the image.
	 */
	private double[] getProfileData(final int sliceIndex, final int orientation, final int position, final int start,
	                                final int length, final ComplexMode complexMode)
		throws SliceOutOfRangeException
	{
		if (sliceIndex < 0 || sliceIndex >= this.getTotalNSlices())
			throw new SliceOutOfRangeException();
		if (orientation == 0)
			return this.slices[sliceIndex].getValues(start, position, length, 1, complexMode);
		return this.slices[sliceIndex].getValues(position, start, 1, length, complexMode);
	}

	/**
	 * Tells whether the image has per-slice information to show.
	 *
	 * @return true if there are slice descriptions.
	 */
	boolean hasMdhInformation()
	{
		return this.sliceHtmlDescriptions != null && this.sliceHtmlDescriptions.length > 0;
	}

	/**
	 * Gets the information of the selected slice.
	 *
	 * @return the HTML description of the selected slice.
	 */
	String getMdhInformation()
	{
		return this.getSliceHtmlDescription();
	}

	/**
	 * An array list of {@link Point2D}s from an ROI being edited on the image.
	 * It has an associated ROI index ({@link #roiIndex}).
	 */
	static class ROIErasePoints extends ArrayList<Point2D>
	{
	    /**
	     * Constructor sets the initial point and ROI index.
	     *
	     * @param p        the first point.
	     * @param roiIndex the index of the associated ROI.
	     */
	    ROIErasePoints(Point2D p, int roiIndex)
	    {
	        // The list is never empty after construction, and its first point is p.
	        this.add(p);
	        this.roiIndex = roiIndex;
	    } // constructor


	    /**
	     * Index of the associated ROI.
	     */
	    final int roiIndex;


	} // ROIErasePoints

} // class ViewableImage
