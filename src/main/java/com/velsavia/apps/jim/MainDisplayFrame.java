package com.velsavia.apps.jim;

import com.velsavia.apps.active.RoiPropagatorFrame;
import com.velsavia.apps.algebra.ActionFrame;
import com.velsavia.apps.cord.CordFinderFrame;
import com.velsavia.apps.fitter.StatusReporter;
import com.velsavia.apps.fuzzy.MSLesionFinderFrame;
import com.velsavia.apps.mask.MaskingFrame;
import com.velsavia.apps.organise.ResampleFrame;
import com.velsavia.apps.organise.InterleaveOptions;
import com.velsavia.apps.organise.SliceExtractorFrame;
import com.velsavia.apps.organise.ImageConcatenatorFrame;
import com.velsavia.apps.organise.ComplexConverterFrame;
import com.velsavia.apps.organise.RGBConverterFrame;
import com.velsavia.apps.organise.DeMosaicFrame;
import com.velsavia.apps.organise.DimensionalityChangerFrame;
import com.velsavia.apps.particle.AnalysisWindow;
import com.velsavia.apps.perfusion.AnalysisFrame;
import com.velsavia.apps.perfusion.DceMriFrame;
import com.velsavia.apps.register.TimeSeriesRegisterFrame;
import com.velsavia.apps.uniformity.UniformityCorrectionFrame;
import com.velsavia.dicom.Uid;
import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.filter.MorphologicalOperator;
import com.velsavia.geom3d.ImageDisplayFrame3D;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.ContourMode;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.ContourWorker;
import com.velsavia.multisliceimage.roi.DuplicateROIException;
import com.velsavia.multisliceimage.roi.EditableOutlineROI;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.InteractionType;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.LinearROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.MorphologicalOperationWorker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIEditAction;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIPreferencesDialog;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.platform.Platform;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FileUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PictureWriterThread;
import com.velsavia.util.RecentImagesMenu;
import com.velsavia.util.UIScaling;
import com.velsavia.util.WindowGeometry;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.util.MonitorWorker;
import javax.swing.ProgressMonitor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import com.velsavia.multisliceimage.roi.InsertionPointHandle;
import com.velsavia.multisliceimage.roi.VertexHandle;
import com.velsavia.util.LocaleIndependentFormats;
import java.awt.event.MouseMotionListener;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.apps.fuzzy.FuzzyConnectWorker;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.multisliceimage.roi.SplineROI;
import java.awt.event.KeyListener;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import com.velsavia.util.IndeterminateProgressMonitor;
import java.util.Iterator;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * A frame that displays one image, and from which the analysis tools and the ROI Toolkit are launched.
 */
public class MainDisplayFrame extends ImageDisplayFrame implements CanAddROIToFrame
{
	/**
	 * Both keys name entries under the user preference node "/com/velsavia/apps/jim"; the setters
	 * write them and the static block below reads them.
	 */
	private static final String slaveWindowGeometryKey = "slaveWindowGeometry";
	private static final String selectedSliceKey = "selectedSlice";

	static final int defaultWidth = 384;
	static final int defaultHeight = 384;

	public static final WindowGeometry defaultGeometry;

	public static final SelectedSlice defaultSelectedSlice = SelectedSlice.NONE;

	/**
	 * Static initialisers run in textual order, so this block must stay above the slaveGeometry
	 * field, whose initialiser copies defaultGeometry. Moved below it, slaveGeometry would start
	 * as null. The string takes the form "WIDTHxHEIGHT" of the scaled sizes, e.g. "384x384" when
	 * UIScaling.scaleInt leaves 384 unchanged.
	 */
	static
	{
		try
		{
			defaultGeometry = new WindowGeometry(Integer.toString(UIScaling.scaleInt(defaultWidth)) +
				"x" + Integer.toString(UIScaling.scaleInt(defaultHeight)),
				UIScaling.scaleInt(defaultWidth), UIScaling.scaleInt(defaultHeight));
		} catch (InvalidArgumentException e)
		{
			// The geometry string is built here from two integers, so an InvalidArgumentException
			// is treated as a program error and class loading fails with InternalError.
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * The diffusion analysis frame.
	 */
	static com.velsavia.apps.diffusion.DiffusionFrame diffusionDialog = null;
	/**
	 * The ROIToolkit dialog.
	 */
	ROIToolkitDialog roiToolkitDialog = null;
	/**
	 * The MPR frame.
	 */
	MPRFrame mprFrame = null;
	/**
	 * The reference image dialog.
	 */
	ReferenceImageDisplayDialog referenceImageDialog = null;

	/**
	 * The geometry of newly created (slave) display windows.
	 */
	private static WindowGeometry slaveGeometry = defaultGeometry;

	public static WindowGeometry getSlaveGeometry()
	{
		return slaveGeometry;
	}

	public static void setSlaveGeometry(WindowGeometry slaveGeometry)
	{
		MainDisplayFrame.slaveGeometry = slaveGeometry;
		// The geometry is kept in memory and also written to the preference node, so later
		// sessions start new frames with it.
		java.util.prefs.Preferences preferences = Preferences.userRoot().node("/com/velsavia/apps/jim");
		preferences.put(MainDisplayFrame.slaveWindowGeometryKey, MainDisplayFrame.slaveGeometry.toString());
	}
	private static SelectedSlice initialSlice = defaultSelectedSlice;

	public static SelectedSlice getInitialSlice()
	{
		return initialSlice;
	}

	public static void setInitialSlice(SelectedSlice selectedSlice)
	{
		MainDisplayFrame.initialSlice = selectedSlice;
		java.util.prefs.Preferences preferences = Preferences.userRoot().node("/com/velsavia/apps/jim");
		preferences.put(MainDisplayFrame.selectedSliceKey, selectedSlice.toString());
	}
	// read the stored preferences
	static
	{
		// This block runs after the initialisers of slaveGeometry and initialSlice, so the stored
		// values replace their defaults. Both come from the same preference node that
		// setSlaveGeometry and setInitialSlice write to.
		java.util.prefs.Preferences preferences = Preferences.userRoot().node("/com/velsavia/apps/jim");
		String geometryString = preferences.get(MainDisplayFrame.slaveWindowGeometryKey, defaultGeometry.toString());
		try
		{
			// The stored text is what WindowGeometry.toString produced in setSlaveGeometry.
			// Parsing here uses the unscaled 384 by 384 sizes, not the scaled ones given to
			// defaultGeometry.
			MainDisplayFrame.slaveGeometry = new WindowGeometry(geometryString, defaultWidth, defaultHeight);
		} catch (InvalidArgumentException e)
		{
			// A stored geometry that no longer parses falls back to the default instead of failing
			// class loading.
			MainDisplayFrame.slaveGeometry = defaultGeometry;
		}
		MainDisplayFrame.initialSlice = SelectedSlice.fromLabel(preferences.get(MainDisplayFrame.selectedSliceKey, defaultSelectedSlice.toString()));
	}
	// menu items
	private final JMenuItem screenShotItem = new JMenuItem("Screen shot ...", KeyEvent.VK_S),
		referenceImageItem = new JMenuItem(MainDisplayFrame.referenceImageTitle, KeyEvent.VK_R),
		gotoSliceItem = new JMenuItem(MainDisplayFrame.gotoSliceTitle, KeyEvent.VK_G);
	/**
	 * These constants are static, so they are set before any instance fields such as
	 * referenceImageItem and gotoSliceItem read them, even though they are declared later.
	 */
	private static final String referenceImageTitle = "Reference Image";
	private static final String gotoSliceTitle = "Goto Slice ...";
	private static final String sliceExtractorTitle = "Slice Extractor";
	private static final String imageConcatenatorTitle = "Image Concatenator";
	private static final String imageInterleaverTitle = "Image Interleaver";
	private static final String dimensionalityChangerTitle = "Image Dimensionality Changer";
	private static final String toRGBTitle = "To RGB";
	private static final String toComplexTitle = "To Complex";
	private static final String deMosaicTitle = "De-Mosaic";
	private static final String imageResamplerTitle = "Image Resampler";
	private static final String mprTitle = "Multi-Planar Reconstruction";
	private static final String roiAnalysisTitle = "ROI Analysis";
	private static final String roiPropagationTitle = "ROI Propagation";
	private static final String particleAnalysisTitle = "Particle Analysis";
	private static final String fuzzyConnectionsTitle = "Fuzzy Connections";
	private static final String maskerTitle = "Masker";
	private static final String imageAlgebraTitle = "Image Algebra";
	private static final String leastSquaresFitterTitle = "Image Least-Squares Fitter";
	private static final String dynamicAnalysisTitle = "Dynamic Analysis";
	private static final String imageRegistrationTitle = "Image Registration";
	private static final String timeSeriesRegistrationTitle = "Time Series Registration";
	private static final String uniformityCorrectionTitle = "Uniformity Correction";
	private static final String movieTitle = "Movie";
	private static final String dtiAnalysisTitle = "DTI Analysis";
	private static final String viewer3DTitle = "3-D Viewer";
	private static final String brainFinderTitle = "Brain Finder";
	private static final String brainFollowUpTitle = "Brain Follow-Up";
	private static final String brainAtrophyTitle = "Brain Atrophy";
	private static final String cordFinderTitle = "Cord Finder";
	private static final String brainPerfusionTitle = "Brain Perfusion";
	private static final String dceMriTitle = "DCE-MRI";
	private static final String msLesionFinderTitle = "MS Lesion Finder";
	private static final String cardiacAnalysisTitle = "Cardiac Segmental Analysis";
	private static final String fatWaterTitle = "Quantitative Fat/Water Separation";
	/**
	 * The GoToSlice dialog.
	 */
	private GotoSliceDialog gotoSliceDialog = null;
	/**
	 * The SliceExtractor dialog.
	 */
	private SliceExtractorFrame sliceExtractorDialog = null;
	/**
	 * The ImageConcatenator dialog.
	 */
	private ImageConcatenatorFrame imageConcatenatorDialog = null;
	/**
	 * The ImageInterleaver dialog.
	 */
	private InterleaveOptions imageInterleaverDialog = null;
	/**
	 * The DimensionalityChanger dialog.
	 */
	private DimensionalityChangerFrame dimensionalityDialog = null;
	/**
	 * The RGBConverter dialog.
	 */
	private RGBConverterFrame rgbDialog = null;
	/**
	 * The ComplexConverter dialog.
	 */
	private ComplexConverterFrame complexDialog = null;
	/**
	 * The De-Mosaicing dialog.
	 */
	private DeMosaicFrame deMosaicDialog = null;
	/**
	 * The Resampling dialog.
	 */
	private ResampleFrame resamplerDialog = null;
	/**
	 * The Masker frame.
	 */
	private MaskingFrame maskerDialog = null;
	/**
	 * The ImageAlgebra dialog.
	 */
	private ActionFrame imageAlgebraDialog = null;
	/**
	 * The least-squares fitter dialog.
	 */
	private StatusReporter fitterDialog = null;
	/**
	 * The Image registration dialog.
	 */
	private com.velsavia.apps.register.RegisterFrame registrationDialog = null;
	/**
	 * The time series registration dialog.
	 */
	private TimeSeriesRegisterFrame timeSeriesDialog = null;
	/**
	 * The ROI propagation dialog.
	 */
	private RoiPropagatorFrame activeContourDialog = null;
	/**
	 * The Dynamic Analysis dialog.
	 */
	private com.velsavia.apps.dynamic.AnalysisFrame dynamicDialog = null;
	/**
	 * The uniformity correction dialog.
	 */
	private UniformityCorrectionFrame uniformityDialog = null;
	/**
	 * The particle analysis dialog.
	 */
	private AnalysisWindow particleDialog = null;
	/**
	 * The fuzzy connections dialog.
	 */
	com.velsavia.apps.fuzzy.FuzzyConnectorFrame fuzzyDialog = null;
	/**
	 * The Brain Finder dialog.
	 */
	private com.velsavia.apps.brain.BrainFinderFrame brainFinderDialog = null;
	/**
	 * The Cord Finder dialog.
	 */
	private CordFinderFrame cordFinderDialog = null;
	/**
	 * The brain perfusion dialog.
	 */
	private AnalysisFrame perfusionDialog = null;
	/**
	 * The DCE-MRI dialog.
	 */
	private DceMriFrame dceDialog = null;
	/**
	 * The MS Lesion Finder dialog.
	 */
	private MSLesionFinderFrame msLesionDialog = null;
	/**
	 * The 3-D viewer.
	 */
	static ImageDisplayFrame3D viewer3D = null;
	/**
	 * The Cardiac analysis frame.
	 */
	com.velsavia.apps.cardiac.CardiacSegmentalAnalysisFrame cardiacDialog = null;

	/**
	 * The QFat analysis window.
	 */
	com.velsavia.apps.qfat.QFatFrame fatWaterDialog = null;

	/**
	 * The "Process" and "Toolkits" menus.
	 */
	JMenu processMenu = new JMenu("Process"), toolkitsMenu = new JMenu("Toolkits");
	/**
	 * The current interactive ROI, or null if not in interactive mode.
	 */
	ROI interactionROI = null;
	/**
	 * The class of ROI to create, or null if not in interactive mode.
	 */
	Class roiClassToCreate = null;
	/**
	 * The current interaction type.
	 */
	InteractionType interactionType;
	/**
	 * When true in interactive mode, and intensity pick is off, readyCursors shows
	 * Platform.overrideCursor. cancelROIAction clears it.
	 */
	boolean cursorOverride = false;
	/**
	 * The last handle which was clicked on.
	 */
	Handle lastHandle = null;
	/**
	 * The last ROI which was clicked on.
	 */
	ROI lastROI = null;
	/**
	 * In the MOUSE_PLUS_DELTA, MOUSE_MINUS_DELTA and FIXED contour modes, contourAtPoint seeds
	 * from this point instead of the live mouse point.
	 */
	Point lastPoint = null;
	Point lastClickPoint = null;
	/**
	 * Whether the ROIs are locked by another task.
	 */
	private boolean roisLocked = false;
	/**
	 * Flag to indicate whether we're in intensity pick mode.
	 */
	boolean intensityPickMode = false;
	/**
	 * Flag to indicate whether we're in paint mode.
	 */
	boolean paintMode = false;

	/**
	 * A counter of the background tasks currently working with the ROIs.
	 */
	private final AtomicInteger busyTaskCount = new AtomicInteger();
	/**
	 * The list of slices which have been modified because of a mask operation.
	 */
	List<Integer> maskedSlices = null;
	/**
	 * Saved slice data in the case of a mask, so that the mask can be undone.
	 */
	private List<Object> maskSavedData = null;
	/**
	 * The pixels that have been painted. Null if not in paint mode.
	 */
	TreeSet<Pixel> paintedPixels = null;
	/**
	 * The small button to minimise the controls.
	 */
	final MinimiseButton minimiseButton;
	/**
	 * The active contour worker.
	 */
	ContourWorker contourWorker = null;
	/**
	 * Shared by all frames: the frame that last set the shared point of interest.
	 * getPointOfInterest returns null in that frame, so only the other frames draw the point.
	 */
	private static MainDisplayFrame pointSourceFrame = null;
	/**
	 * The morphological operation worker for dilating and eroding ROIs.
	 */
	MorphologicalOperationWorker morphWorker = null;

	/////////////////////////// constructors ///////////////////////

	public MainDisplayFrame(MasterMainDisplayFrame parentFrame)
	{
		this(parentFrame, MainDisplayFrame.slaveGeometry, (WindowGeometry) null, false);
	}

	MainDisplayFrame(WindowGeometry geometry, WindowGeometry intialControlSize)
	{
		this((MasterMainDisplayFrame) null, geometry, intialControlSize, false);
	}

	MainDisplayFrame(MasterMainDisplayFrame parentFrame, WindowGeometry windowGeometry, WindowGeometry initialControlSize, boolean controlsMinimised)
	{
		// super must be the first statement, so a null geometry is replaced inline with the stored
		// slave geometry.
		super(parentFrame, (windowGeometry == null ? MainDisplayFrame.slaveGeometry : windowGeometry));

		if (parentFrame != null)
		{
			parentFrame.refreshOtherFrames(this);
			// frameCount is read after addFrame has registered this frame; if it reads 2, this
			// frame is titled "Jim (3)". Without a parent, frameNumber keeps the value the
			// superclass gave it.
			this.frameNumber = MasterMainDisplayFrame.frameCount.get() + 1;
		}

// set frame title
		super.setTitle("Jim (" + this.frameNumber + ")");

		this.controls.buildControls(this, this.zoomInButton, this.zoomOutButton, this.fitToWindowButton);

		// Each toolbar button goes into row 0 at gridx RELATIVE, so the buttons appear left to
		// right in the order they are added.
		GridBagConstrainer.constrain(this.toolbar,
			new LinkState.LinkStateButton.Main(this),
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this.toolbar,
			new ROILockButton(this),
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this.toolbar,
			new CursorType.LinkedCursorButton(this),
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

// set the close button appropriately
		this.closeButton.setText("Close");
		this.closeButton.setToolTipText("Close display");

// add the screen shot and reference image functions
		MainDisplayFrame.MenuExtrasActionListener menuExtrasActionListener = new MainDisplayFrame.MenuExtrasActionListener(this);
		this.referenceImageItem.addActionListener(menuExtrasActionListener);

		this.screenShotItem.addActionListener(menuExtrasActionListener);
		// Disabled until an image is loaded; loadImage enables it and unloadImage disables it
		// again.
		this.screenShotItem.setEnabled(false);

// add the "Screen shot" menu item before "Close"
		int index = 0, numItems = this.fileMenu.getMenuComponentCount();
		for (; index < numItems; index++)
		{
			JMenuItem item = this.fileMenu.getItem(index);
			if (item != null && item.equals(this.closeMenuItem))
				break;
		}
		this.fileMenu.insert(this.screenShotItem, index);

// add "Reference Image" menu item before the anchor item
		int menuItemIndex = 0;
		// As with Close, if the anchor item is not found, Reference Image is added at the end of
		// the View menu.
		numItems = this.viewMenu.getMenuComponentCount();
		for (; menuItemIndex < numItems; menuItemIndex++)
		{
			JMenuItem item = this.viewMenu.getItem(menuItemIndex);
			if (item != null && item.equals(this.viewAnchorItem))
				break;
		}
		this.viewMenu.insert(this.referenceImageItem, menuItemIndex);

// add the "Goto Slice" menu item, and add listeners
		this.gotoSliceItem.addActionListener(menuExtrasActionListener);
		// Like the screen shot item, this is enabled only while an image is loaded.
		this.gotoSliceItem.setEnabled(false);
		this.viewMenu.add(this.gotoSliceItem);

		MainDisplayFrame.ToolsMenuActionListener menuToolsActionListener = new MainDisplayFrame.ToolsMenuActionListener(this);
		MainDisplayFrame.OrganiseMenuActionListener menuOrganiseActionListener = new MainDisplayFrame.OrganiseMenuActionListener(this);

// make the "Organise" menu
		JMenu organiseMenu = new JMenu("Organise");
		organiseMenu.setMnemonic(KeyEvent.VK_O);

		JMenuItem menuItem = new JMenuItem(MainDisplayFrame.sliceExtractorTitle);
		menuItem.addActionListener(menuOrganiseActionListener);
		menuItem.setMnemonic(KeyEvent.VK_S);
		organiseMenu.add(menuItem);

		menuItem = new JMenuItem(MainDisplayFrame.imageConcatenatorTitle);
		menuItem.addActionListener(menuOrganiseActionListener);
		menuItem.setMnemonic(KeyEvent.VK_C);
		organiseMenu.add(menuItem);

		menuItem = new JMenuItem(MainDisplayFrame.imageInterleaverTitle);
		menuItem.addActionListener(menuOrganiseActionListener);
		menuItem.setMnemonic(KeyEvent.VK_N);
		organiseMenu.add(menuItem);

		menuItem = new JMenuItem(MainDisplayFrame.dimensionalityChangerTitle);
		menuItem.addActionListener(menuOrganiseActionListener);
		menuItem.setMnemonic(KeyEvent.VK_D);
		organiseMenu.add(menuItem);

		menuItem = new JMenuItem(MainDisplayFrame.toRGBTitle);
		menuItem.addActionListener(menuOrganiseActionListener);
		menuItem.setMnemonic(KeyEvent.VK_G);
		organiseMenu.add(menuItem);

		menuItem = new JMenuItem(MainDisplayFrame.toComplexTitle);
		menuItem.addActionListener(menuOrganiseActionListener);
		menuItem.setMnemonic(KeyEvent.VK_O);
		organiseMenu.add(menuItem);

		menuItem = new JMenuItem(MainDisplayFrame.deMosaicTitle);
		menuItem.addActionListener(menuOrganiseActionListener);
		menuItem.setMnemonic(KeyEvent.VK_E);
		organiseMenu.add(menuItem);

		organiseMenu.addSeparator();

		menuItem = new JMenuItem(MainDisplayFrame.imageResamplerTitle);
		menuItem.addActionListener(menuOrganiseActionListener);
		menuItem.setMnemonic(KeyEvent.VK_R);
		organiseMenu.add(menuItem);

		menuItem = new JMenuItem(MainDisplayFrame.mprTitle);
		menuItem.addActionListener(menuOrganiseActionListener);
		menuItem.setMnemonic(KeyEvent.VK_M);
		organiseMenu.add(menuItem);

		this.menuBar.add(organiseMenu);

// make the "Process" menu

		this.processMenu.setMnemonic(KeyEvent.VK_P);

		menuItem = new JMenuItem(MainDisplayFrame.particleAnalysisTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_P);
		this.processMenu.add(menuItem);

		// Fuzzy Connections
		menuItem = new JMenuItem(MainDisplayFrame.fuzzyConnectionsTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_Z);
		this.processMenu.add(menuItem);

		// Masker
		menuItem = new JMenuItem(MainDisplayFrame.maskerTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_K);
		this.processMenu.add(menuItem);

		this.processMenu.addSeparator();

		// Image Algebra
		menuItem = new JMenuItem(MainDisplayFrame.imageAlgebraTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_A);
		this.processMenu.add(menuItem);

		// least-squares fitter
		menuItem = new JMenuItem(MainDisplayFrame.leastSquaresFitterTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_Q);
		this.processMenu.add(menuItem);

		// uniformity correction
		menuItem = new JMenuItem(MainDisplayFrame.uniformityCorrectionTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_U);
		this.processMenu.add(menuItem);

		this.processMenu.addSeparator();

		// image registration
		menuItem = new JMenuItem(MainDisplayFrame.imageRegistrationTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_G);
		this.processMenu.add(menuItem);

		// time series registration
		menuItem = new JMenuItem(MainDisplayFrame.timeSeriesRegistrationTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_T);
		this.processMenu.add(menuItem);

		// ROI propagation
		menuItem = new JMenuItem(MainDisplayFrame.roiPropagationTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_O);
		this.processMenu.add(menuItem);

		// dynamic analysis
		menuItem = new JMenuItem(MainDisplayFrame.dynamicAnalysisTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_L);
		this.processMenu.add(menuItem);

		this.menuBar.add(this.processMenu);

// make the "Toolkits" menu
		this.toolkitsMenu.setMnemonic(KeyEvent.VK_T);

		// ROI Toolkit
		menuItem = new JMenuItem(MainDisplayFrame.roiAnalysisTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_R);
		this.toolkitsMenu.add(menuItem);

		this.toolkitsMenu.addSeparator();

		// brain finder
		menuItem = new JMenuItem(MainDisplayFrame.brainFinderTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_B);
		this.toolkitsMenu.add(menuItem);

		// brain follow-up
		menuItem = new JMenuItem(MainDisplayFrame.brainFollowUpTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_N);
		this.toolkitsMenu.add(menuItem);

		// brain atrophy
		menuItem = new JMenuItem(MainDisplayFrame.brainAtrophyTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_A);
		this.toolkitsMenu.add(menuItem);

		// MS lesion finder
		menuItem = new JMenuItem(MainDisplayFrame.msLesionFinderTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_L);
		this.toolkitsMenu.add(menuItem);

		// cord finder
		menuItem = new JMenuItem(MainDisplayFrame.cordFinderTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_C);
		this.toolkitsMenu.add(menuItem);

		this.toolkitsMenu.addSeparator();

		// perfusion
		menuItem = new JMenuItem(MainDisplayFrame.brainPerfusionTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_F);
		this.toolkitsMenu.add(menuItem);

		// DCE-MRI
		menuItem = new JMenuItem(MainDisplayFrame.dceMriTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_D);
		this.toolkitsMenu.add(menuItem);

		this.toolkitsMenu.addSeparator();

		// cardiac analysis
		menuItem = new JMenuItem(MainDisplayFrame.cardiacAnalysisTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_S);
		this.toolkitsMenu.add(menuItem);

		// QFat analysis
		menuItem = new JMenuItem(MainDisplayFrame.fatWaterTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_Q);
		this.toolkitsMenu.add(menuItem);

		this.toolkitsMenu.addSeparator();

		// movies
		menuItem = new JMenuItem(MainDisplayFrame.movieTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_M);
		this.toolkitsMenu.add(menuItem);

		// 3-D viewer
		menuItem = new JMenuItem(MainDisplayFrame.viewer3DTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_3);
		this.toolkitsMenu.add(menuItem);

		// DTI menu item
		menuItem = new JMenuItem(MainDisplayFrame.dtiAnalysisTitle);
		menuItem.addActionListener(menuToolsActionListener);
		menuItem.setMnemonic(KeyEvent.VK_I);
		this.toolkitsMenu.add(menuItem);

		this.menuBar.add(this.toolkitsMenu);

// create a minimise Controls button
		this.minimiseButton = new MinimiseButton(this.controls);
		// An empty panel with weightx 1.0 takes up the spare width, pushing the minimise button to
		// the east edge.
		GridBagConstrainer.constrain(this.bottomPanel,
			new JPanel(),
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this.bottomPanel,
			minimiseButton,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.EAST,
			0.0, 0.0,
			0, 0, 0, 2);

// add the mouse listeners for ROIs, painting and intensity picking
		this.imagePane.getCanvas().addMouseListener(new MainDisplayFrame.MainDisplayMouseListener(this));
		this.imagePane.getCanvas().addMouseMotionListener(new MainDisplayFrame.MainDisplayMouseMotionListener(this));
		this.imagePane.getCanvas().addMouseListener(new MainDisplayFrame.IntensityPickMouseListener(this));
		this.imagePane.getCanvas().addMouseMotionListener(new MainDisplayFrame.PaintMouseMotionListener(this));

		// Set before pack so the packed size matches the minimised or full controls.
		this.controls.setMinimised(controlsMinimised);

		// position the frame
		this.pack();
		Dimension frameSize = this.getSize();
		if (this.parentFrame == null)
			FrameUtils.centreComponent(this, (JFrame) null);
		else // centre in parent frame, but add some random jitter
		{
			Point parentLoc = this.parentFrame.getLocation();
			Dimension parentSize = this.parentFrame.getSize();
			// Math.random() * 20.0 lies in [0, 20), so the cast gives 0..19 and the offset is
			// -10..9 pixels on each axis. This keeps successive frames from landing exactly on top
			// of each other. Example: a parent at x 100 with width 800 and a frame width of 400
			// gives x between 290 and 309.
			this.setLocation(parentLoc.x + (parentSize.width - frameSize.width) / 2
					+ (int) (Math.random() * 20.0) - 10,
				parentLoc.y + (parentSize.height - frameSize.height) / 2
					+ (int) (Math.random() * 20.0) - 10);
		}

		this.addImageKeyListener(new MainDisplayFrame.ImageKeyListener(this), this);
		// Packed again after the key listener is added; pack keeps the location set above.
		this.pack();

		// set the window position to the desired location
		if (windowGeometry != null)
			windowGeometry.setLocation(this);
		// make sure the window is inside the screen
		FrameUtils.makeFullyVisible(this);

		// Runs later on the event thread, after the constructor has returned; initialControlSize
		// is handed to that task.
		// runnable to construct an info viewer
		SwingUtilities.invokeLater(new Runnable()
		{
			final WindowGeometry geometry = initialControlSize;
			final MainDisplayFrame frame = MainDisplayFrame.this;

			public void run()
			{
				// The viewer is stored on the frame only when this runs, so it stays null until then.
				this.frame.infoViewer = new MainInfoViewerFrame(this.frame, this.geometry);
			} // run()
		});
	}

	/////////////////////////// methods ///////////////////////

	/**
	 * Sets the point of interest and the frame from which it originated.
	 *
	 * @param point            The point of interest.
	 * @param pointSourceFrame The frame from which it originated.
	 */
	static void setPointSource(Point3d point, MainDisplayFrame pointSourceFrame)
	{
		// The first call runs while sharedPoint and pointSourceFrame still hold the previous
		// values; the second runs after both are updated. Other frames are thus drawn with the old
		// point and then with the new one, so keep both assignments between the two calls.
		refreshOtherFrames(pointSourceFrame);
		sharedPoint = point;
		MainDisplayFrame.pointSourceFrame = pointSourceFrame;
		refreshOtherFrames(pointSourceFrame);
	}

	/**
	 * Gets the current point of interest.
	 *
	 * @return The current point of interest, if this MainDisplayFrame did not source it; otherwise null.
	 */
	@Override
	Point3d getPointOfInterest()
	{
		if (this == MainDisplayFrame.pointSourceFrame)
			return null;
		else
			return sharedPoint;
	}

	/**
	 * Draws the point of interest in all the visible display frames other than the given one.
	 *
	 * @param thisFrame The frame which will not be refreshed.
	 */
	private static void refreshOtherFrames(MainDisplayFrame thisFrame)
	{
		// Does nothing until the master frame exists. The master frame is drawn separately from
		// getFrameList(), and hidden frames or frames without an image are skipped.
		if (Jim.masterFrame == null)
			return;

		if (Jim.masterFrame != thisFrame && Jim.masterFrame.getViewableImage() != null)
			Jim.masterFrame.getViewableImage().drawLinkedCursor(sharedPoint, Jim.masterFrame.imagePane.getCanvas().getGraphics());
		for (MainDisplayFrame df : Jim.masterFrame.getFrameList())
			if (df != null && df.isVisible() && df != thisFrame)
			{
				ViewableImage viewableImage = df.getViewableImage();
				if (viewableImage != null)
					viewableImage.drawLinkedCursor(sharedPoint, df.imagePane.getCanvas().getGraphics());
			}
	}

	/**
	 * Get the index (0,1,...) of the currently selected slice.
	 */
	@Override
	int getCurrentSliceIndex()
	{
		return super.getCurrentSliceIndex();
	}

	/**
	 * Set the current slice index.
	 */
	void setCurrentSliceIndex(int sliceIndex)
	{
		this.displaySlice(sliceIndex - this.getCurrentSliceIndex());
	}

	/**
	 * Set this frame visible or invisible.
	 * <p/>
	 * If this frame is set to be invisible, setVisible(false) will be called on any dialog windows which are currently visible.
	 *
	 * @param showIt Whether to set this frame visible or invisible.
	 */
	@Override
	public void setVisible(boolean showIt)
	{
		// Hiding this frame is the close path. Each open dialog is asked to hide, and the first
		// one that stays visible keeps this frame open as well, leaving the dialogs after it
		// untouched.
		if (!showIt) // check for dialog frames
		{
			// check for busy tasks
			if (this.hasBusyTasks())
			{
				// hasBusyTasks counts beginROITask calls not yet matched by endROITask.
				this.showError("background tasks are running. Stop these or wait for them to complete");
				this.showStatus("background tasks are running");
				return;
			}

			if (this.sliceExtractorDialog != null)
			{
				this.sliceExtractorDialog.setVisible(false);
				if (this.sliceExtractorDialog.isVisible())
					return;
			}

			if (this.imageConcatenatorDialog != null)
			{
				this.imageConcatenatorDialog.setVisible(false);
				if (this.imageConcatenatorDialog.isVisible())
					return;
			}

			if (this.imageInterleaverDialog != null)
			{
				this.imageInterleaverDialog.setVisible(false);
				if (this.imageInterleaverDialog.isVisible())
					return;
			}

			if (this.dimensionalityDialog != null)
			{
				this.dimensionalityDialog.setVisible(false);
				if (this.dimensionalityDialog.isVisible())
					return;
			}

			if (this.rgbDialog != null)
			{
				this.rgbDialog.setVisible(false);
				if (this.rgbDialog.isVisible())
					return;
			}

			if (this.complexDialog != null)
			{
				this.complexDialog.setVisible(false);
				if (this.complexDialog.isVisible())
					return;
			}

			if (this.deMosaicDialog != null)
			{
				this.deMosaicDialog.setVisible(false);
				if (this.deMosaicDialog.isVisible())
					return;
			}

			if (this.resamplerDialog != null)
			{
				this.resamplerDialog.setVisible(false);
				if (this.resamplerDialog.isVisible())
					return;
			}

			// While the particle analysis worker runs, closing is refused; the dialog is not
			// hidden by this check.
			if (this.particleDialog != null && this.particleDialog.worker != null && !this.particleDialog.worker.isDone())
			{
				JOptionPane.showMessageDialog(this, new String[]{"Particle analysis is in progress. ",
					"Cancel or wait for completion before quitting."});
				return;
			}

			if (this.fuzzyDialog != null)
			{
				this.fuzzyDialog.setVisible(false);
				if (this.fuzzyDialog.isVisible())
					return;
			}

			if (this.maskerDialog != null)
			{
				this.maskerDialog.setVisible(false);
				if (this.maskerDialog.isVisible())
					return;
			}

			if (this.imageAlgebraDialog != null)
			{
				this.imageAlgebraDialog.setVisible(false);
				if (this.imageAlgebraDialog.isVisible())
					return;
			}

			if (this.fitterDialog != null)
			{
				this.fitterDialog.setVisible(false);
				if (this.fitterDialog.isVisible())
					return;
			}

			if (this.uniformityDialog != null)
			{
				this.uniformityDialog.setVisible(false);
				if (this.uniformityDialog.isVisible())
					return;
			}

			if (this.registrationDialog != null)
			{
				this.registrationDialog.setVisible(false);
				if (this.registrationDialog.isVisible())
					return;
			}

			if (this.timeSeriesDialog != null)
			{
				this.timeSeriesDialog.setVisible(false);
				if (this.timeSeriesDialog.isVisible())
					return;
			}

			if (this.activeContourDialog != null)
			{
				this.activeContourDialog.setVisible(false);
				if (this.activeContourDialog.isVisible())
					return;
			}

			if (this.dynamicDialog != null)
			{
				this.dynamicDialog.setVisible(false);
				if (this.dynamicDialog.isVisible())
					return;
			}

			if (this.brainFinderDialog != null)
			{
				this.brainFinderDialog.setVisible(false);
				if (this.brainFinderDialog.isVisible())
					return;
			}

			if (this.cordFinderDialog != null)
			{
				this.cordFinderDialog.setVisible(false);
				if (this.cordFinderDialog.isVisible())
					return;
			}

			if (this.msLesionDialog != null)
			{
				this.msLesionDialog.setVisible(false);
				if (this.msLesionDialog.isVisible())
					return;
			}

			if (this.perfusionDialog != null)
			{
				this.perfusionDialog.setVisible(false);
				if (this.perfusionDialog.isVisible())
					return;
			}

			if (this.dceDialog != null)
			{
				this.dceDialog.setVisible(false);
				if (this.dceDialog.isVisible())
					return;
			}

			// diffusionDialog is static and shared by all frames, so closing any frame hides it.
			if (MainDisplayFrame.diffusionDialog != null)
			{
				MainDisplayFrame.diffusionDialog.setVisible(false);
				if (MainDisplayFrame.diffusionDialog.isVisible())
					return;
			}

			if (this.roiToolkitDialog != null)
			{
				this.roiToolkitDialog.setVisible(false);
				if (this.roiToolkitDialog.isVisible())
					return;
			}

			// Unsaved ROI changes keep the frame open; this method shows no prompt for them.
			if (hasUnsavedROIChanges()) // if changed unsaved ROIs
				return;

			if (this.hasUnsavedImageEdits()) // if it has unsaved edits
			{
				Object[] options = {"Discard Edits", "Cancel"};
				JOptionPane optionPane = new JOptionPane("Attention: Image has been edited",
					JOptionPane.WARNING_MESSAGE,
					JOptionPane.YES_NO_OPTION,
					(Icon) null,
					options,
					options[1]);
				JDialog dialog = optionPane.createDialog(this, "Warning!");
				dialog.pack();
				dialog.setVisible(true);
				// getValue is null when the dialog is closed without a choice, which counts as
				// Cancel.
				if (optionPane.getValue() == null || ((String) optionPane.getValue()).equals((String) options[1]))
					return;
				// After "Discard Edits" is chosen, the edits are dropped from the viewable image
				// before the frame is removed.
				if (this.getViewableImage() != null)
					this.getViewableImage().clearDataModified();
			}

			// Only a MasterMainDisplayFrame parent is told to drop this frame; the instanceof test
			// also excludes null.
			if (this.parentFrame != null && this.parentFrame instanceof MasterMainDisplayFrame)
				((MasterMainDisplayFrame) this.parentFrame).scheduleFrameRemoval(this);
			RecentImagesMenu.removeMenu(this.recentMenuKey);
		}

		// Reached when showing, or when hiding has passed every check above.
		super.setVisible(showIt);
	}

	/**
	 * Unload the displayed image from memory.
	 * <p/>
	 * The user will be queried if any ROIs or edits will be lost.
	 *
	 * @return true if the image was closed; false otherwise.
	 */
	@Override
	public boolean unloadImage()
	{
		// if there's something to unload
		if (this.getViewableImage() != null)
		{
			// The checks below run in sequence. Some of them also stop or reset a tool
			// (clearResults, stopWork, stopAll, the cardiac and histogram unloadImage) before
			// later checks that can still return false.
			if (this.particleDialog != null)
			// if we are busy doing particle analysis, don't let the user quit
			{
				if (this.particleDialog.worker != null && !this.particleDialog.worker.isDone())
				{
					Beep.boop();
					JOptionPane.showMessageDialog(this, new String[]{"Particle analysis is in progress. ",
						"Cancel or wait for completion before unloading image."});
					return false;
				}
				this.particleDialog.clearResults();
			}
			if (this.fuzzyDialog != null && this.fuzzyDialog.hasActionWorkers())
			{
				Beep.boop();
				JOptionPane.showMessageDialog(this, new String[]{"Fuzzy connections task is in progress. ",
					"Cancel or wait for completion before unloading image."});
				return false;
			}
			if (this.msLesionDialog != null && this.msLesionDialog.hasActionWorkers())
			{
				Beep.boop();
				JOptionPane.showMessageDialog(this, new String[]{"MS lesion finding task is in progress. ",
					"Cancel or wait for completion before unloading image."});
				return false;
			}
			if (this.brainFinderDialog != null)
			{
				if (this.brainFinderDialog.hasActionWorkers())
				{
					Beep.boop();
					JOptionPane.showMessageDialog(this, new String[]{
						"Brain Finder is in progress. Cancel or wait for completion before unloading image."});
					return false;
				}
				this.brainFinderDialog.stopWork();
			}
			// brainFUFrame is static and owned by the master frame, so a running Brain Follow-Up
			// blocks unloading in every frame.
			if (MasterMainDisplayFrame.brainFUFrame != null)
			{
				if (MasterMainDisplayFrame.brainFUFrame.hasActionWorkers())
				{
					Beep.boop();
					JOptionPane.showMessageDialog(this, new String[]{
						"Brain Follow-Up is in progress. Cancel or wait for completion before unloading image."});
					return false;
				}
			}
			if (this.cordFinderDialog != null)
			{
				if (this.cordFinderDialog.hasActionWorkers())
				{
					Beep.boop();
					JOptionPane.showMessageDialog(this, new String[]{
						"Cord Finder is in progress. Cancel or wait for completion before unloading image."});
					return false;
				}
				this.cordFinderDialog.stopAll();
			}
			if (this.cardiacDialog != null)
			{
				if (this.cardiacDialog.hasActionWorkers())
				{
					Beep.boop();
					JOptionPane.showMessageDialog(this, new String[]{
						"Cardiac Segmental Analysis is in progress. Cancel or wait for completion before unloading image."});
					return false;
				}
				this.cardiacDialog.unloadImage();
			}

			if (this.statisticsDialog != null)
				this.statisticsDialog.unloadImage();

			// check for unsaved ROIs
			if (this.hasUnsavedROIChanges())
			{
				Beep.boop();
				Object[] options = {"Discard ROIs", "Cancel Image Unload"};
				if (JOptionPane.showOptionDialog(this,
					new String[]{"ROIs have not been saved!"},
					"Image Load Query",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[1]) != JOptionPane.YES_OPTION)
					return false; // user has cancelled
				// The user chose to discard the ROIs, so any ROI lock is released.
				this.setROIsLocked(false);
			}

			// check for unsaved edits to the image data
			if (this.hasUnsavedImageEdits())
			{
				Beep.boop();
				String[] options = {"Discard image edits", "Cancel Image Unload"};
				if (JOptionPane.showOptionDialog(this,
					"Image has been edited!",
					"Image Load Query",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[1]) != JOptionPane.YES_OPTION)
					return false; // user has cancelled
			}

			// cancel any ROI actions
			this.cancelROIAction();
			// forget masked slices
			this.maskedSlices = null;
			// Once the saved slice data is dropped, masks applied to this image can no longer be
			// undone.
			this.maskSavedData = null;
			// disable screen shots until image is reloaded
			this.screenShotItem.setEnabled(false);

			// disable "Go to slice ..." until image is reloaded
			this.gotoSliceItem.setEnabled(false);
			if (this.gotoSliceDialog != null)
				this.gotoSliceDialog.setEnabled(false);

			// check whether we need to clear the ROI Toolkit
			if (this.roiToolkitDialog != null)
			{
				this.roiToolkitDialog.reset();
				this.updateROIStats();
				this.updateIntensityProfile();
				this.updateROIDetail();
				if (this.fitterDialog != null)
					this.fitterDialog.reset();
				if (this.dynamicDialog != null)
					this.dynamicDialog.unloadImage();
				if (this.perfusionDialog != null)
					this.perfusionDialog.unloadImage();
				if (this.dceDialog != null)
					this.dceDialog.unloadImage();
				if (this.timeSeriesDialog != null)
					this.timeSeriesDialog.unloadImage();
				if (this.cardiacDialog != null)
					this.cardiacDialog.unloadImage();
			}

			// The finally block runs whether super.unloadImage returns true, returns false or
			// throws, so the controls, reference image and MPR frame always reflect the outcome.
			try
			{
				return super.unloadImage();
			} finally
			{
				this.controls.reset();

				if (this.referenceImageDialog != null)
					this.referenceImageDialog.positionWindow();
				if (this.mprFrame != null)
				{
					this.mprFrame.reset();
					if (this.overlayDialog != null)
						this.mprFrame.refreshOverlay();
					this.updateMPR();
				}
			}
		}

		// With no image loaded there is nothing to refuse, so the unload counts as done.
		return true;
	}

	/**
	 * Loads a new image into the display.
	 *
	 * @param image  the image to load.
	 * @param loader The image loader worker from which the image was retrieved, or null.
	 * @return the result of loading the image in the superclass.
	 */
	@Override
	public boolean loadImage(final ReadableImage image, final ImageLoaderWorker loader)
	{
		// The superclass loads first. Everything below reads the resulting viewable image, which
		// is null if the load failed.
		boolean loaded = super.loadImage(image, loader);

		final ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null)
		{
			// The slice is chosen while holding the image's lock, the same lock setROIsLocked
			// takes.
			synchronized (viewableImage)
			{
				final int nSlices = viewableImage.getTotalNSlices();

				int selectedSliceIndex = -1;

				// check whether we should link frames
				LinkState linkState = LinkState.LinkStateButton.Main.getLinkState();

				ViewableImage masterImage = Jim.masterFrame.getViewableImage();
				// Linking applies only to frames other than the master, and only while the master
				// shows an image with a selected slice.
				if (linkState.isLinked() &&
					!(this instanceof MasterMainDisplayFrame) &&
					masterImage != null &&
					masterImage.getSelectedSlice() != null) // linked state
				{
					Integer slice = masterImage.getSelectedSlice();

					if (slice != null)
					{
						// The master's slice is clamped to this image: if the master is on index 9
						// and this image has 5 slices, index 4 is selected.
						if (slice >= nSlices)
							selectedSliceIndex = nSlices - 1;
						else
							selectedSliceIndex = slice;

						// synchronise the slice
						this.setCurrentSliceIndex(Jim.masterFrame.getCurrentSliceIndex());

						// set the same scale
						this.setScale(masterImage.getScale(), true);

						// set the same pan
						viewableImage.setPan(Jim.masterFrame.getZoomControl().getPanX(),
							Jim.masterFrame.getZoomControl().getPanY(),
							true);
					}
				} else
				{
					// it's not a linked image: use the preferred initial slice
					if (MainDisplayFrame.initialSlice == SelectedSlice.FIRST)
						selectedSliceIndex = 0;
					else if (MainDisplayFrame.initialSlice == SelectedSlice.MIDDLE)
						selectedSliceIndex = nSlices / 2;
					else if (MainDisplayFrame.initialSlice == SelectedSlice.LAST)
						selectedSliceIndex = nSlices - 1;
				}

				// This is also false for LAST on an image with zero slices.
				if (selectedSliceIndex >= 0)
				{
					this.selectSlice(Integer.valueOf(selectedSliceIndex));
					if (this.infoViewer != null && this.infoViewer.isVisible())
						((MainInfoViewerFrame) this.infoViewer).setSliceInfo(selectedSliceIndex, viewableImage.getSliceHtmlDescription());
				}
			}
		}

		this.controls.reset();

		this.updateControlStates();

		if (viewableImage != null)
		{
			if (viewableImage.isSliceChanged())
			{
				Integer selectedSliceIndex = viewableImage.getSelectedSlice();
				if (selectedSliceIndex != null)
				{
					if (this.infoViewer != null && this.infoViewer instanceof MainInfoViewerFrame)
						((MainInfoViewerFrame) this.infoViewer).setSliceInfo(selectedSliceIndex, viewableImage.getSliceHtmlDescription());
				}
			}

			// update control information that depends on image state
			if (this.roiToolkitDialog != null)
				this.roiToolkitDialog.refreshState();
			// Screen shots and Goto Slice are enabled only with an image loaded, matching their
			// disabling in unloadImage.
			this.screenShotItem.setEnabled(true);

			this.gotoSliceItem.setEnabled(true);
			if (this.gotoSliceDialog != null)
				this.gotoSliceDialog.setEnabled(true);

			if (this.mprFrame != null)
			{
				this.mprFrame.reset();
				this.updateMPR();
			}
			if (this.referenceImageDialog != null)
				this.referenceImageDialog.positionWindow();
			if (this.cardiacDialog != null)
				this.cardiacDialog.updateSliceLocations();
		}

		// Returns the superclass result, although the follow-up steps above have already run.
		return loaded;
	}

	/**
	 * Overrides the superclass hook with no action.
	 */
	@Override
	public void doPostLoad()
	{

	}

	/**
	 * Creates a ViewableImage from a ReadableImage.
	 *
	 * @param image  ReadableImage to create from.
	 * @param loader may be null
	 * @return a new ViewableImage, or null if an error occurred or the load was cancelled.
	 */
	@Override
	ViewableImage createViewableImage(ReadableImage image, ImageLoaderWorker loader)
	{
		ViewableImage viewableImage = null;

		// A null image gives a null result with no message. InvalidImageException and
		// CancelledException are reported and also give null.
		if (image != null)
			try
			{
				viewableImage = new ViewableImage(image, loader,
					this.colourMappingSelector.getSelectedColourMapping(),
					this.colourMappingSelector.getInverted(),
					false,
					complexMode,
					this);
			} catch (InvalidImageException e)
			{
				this.showError("cannot load image: " + e.getMessage());
				this.showStatus("cannot load image");
			} catch (CancelledException e)
			{
				this.showStatus("image load cancelled");
			}

		return viewableImage;
	}

	/**
	 * Gets the currently selected slice.
	 *
	 * @return The current slice index, or null if there is no slice currently selected.
	 */
	@Override
	public Integer getSelectedSlice()
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
			return viewableImage.getSelectedSlice();

		return null;
	}

	/**
	 * Go to a particular slice, and in linked frames as well.
	 *
	 * @param sliceIndex The index of the slice to go to.
	 */
	final void selectSlice(Integer sliceIndex)
	{
		// This frame changes first. Other frames follow only when linking is bidirectional, or
		// when linking is one-way and this is the master frame.
		this.applySelectedSlice(sliceIndex);

		LinkState linkState = LinkState.LinkStateButton.Main.getLinkState();

		// set all other linked frames to this slice
		if (linkState == LinkState.LINKED_BIDIRECTIONAL ||
			(linkState == LinkState.LINKED && this == Jim.masterFrame))
		{
			// The master frame is updated through Jim.masterFrame, separately from the loop over
			// the frames list.
			if (!(this instanceof MasterMainDisplayFrame))
				Jim.masterFrame.applySelectedSlice(sliceIndex);
			// The loop holds the frames list's lock, so code that locks the same list cannot
			// change it during iteration.
			synchronized (Jim.masterFrame.frames)
			{
				for (MainDisplayFrame mainFrame : Jim.masterFrame.frames)
					if (mainFrame != this)
						mainFrame.applySelectedSlice(sliceIndex);
			}
		}
	}

	/**
	 * Go to a particular slice in this frame only.
	 *
	 * @param sliceIndex The index of the slice to go to.
	 */
	final void applySelectedSlice(Integer sliceIndex)
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null)
			try
			{
				// A NoSliceSelectedException leaves this frame unchanged and is not reported.
				viewableImage.setSelectedSlice(sliceIndex);
				this.refreshSliceDisplay();
			} catch (NoSliceSelectedException e)
			{
				// do nothing
			}
	}

	/**
	 * Display a particular slice, linking frames if necessary.
	 *
	 * @param sliceIndex The index of the slice to go to.
	 * @return true if successful, false otherwise.
	 */
	protected boolean displaySliceLinked(int sliceIndex)
	{
		boolean selected = this.displaySlice(sliceIndex);

		// Other frames follow only if this frame accepted the index. Each uses displaySlice, which
		// skips an index that is not valid for its own image.
		if (selected)
		{
			// check whether we should link frames
			LinkState linkState = LinkState.LinkStateButton.Main.getLinkState();

			if (linkState == LinkState.LINKED_BIDIRECTIONAL ||
				(linkState == LinkState.LINKED && this == Jim.masterFrame))
			{
				if (!(this instanceof MasterMainDisplayFrame))
					Jim.masterFrame.displaySlice(sliceIndex);
				if (selected)
					synchronized (Jim.masterFrame.frames)
					{
						for (MainDisplayFrame mainFrame : Jim.masterFrame.frames)
							if (mainFrame != this)
								mainFrame.displaySlice(sliceIndex);
					}
			}
		}

		return selected;
	}

	/**
	 * Display a particular slice.
	 *
	 * @param sliceIndex The step from the first displayed slice to the slice to go to.
	 * @return true if successful, false otherwise.
	 */
	final boolean displaySlice(int sliceIndex)
	{
		boolean selected = false;

		ViewableImage image = this.getViewableImage();
		if (image != null)
			sliceIndex += image.getCurrentSliceIndex();
		// A missing image or an out-of-range index returns false with no change to the display or
		// cursor.
		if (image != null && image.isSliceValid(sliceIndex))
		{
			this.busyCursors();
			try
			{
				Integer oldSliceNumber = image.getSelectedSlice();

				// select the slice
				image.selectSlice(sliceIndex);
				image.showSliceFirst(sliceIndex);
				this.redraw();
				Integer sliceNumber = image.getSelectedSlice();

				// When the selection did not register as a change, the slice is redrawn
				// explicitly.
				if (image.isSliceable() && !image.isSliceChanged())
					image.redisplay(false);
				// Profiles, histogram and ROI readouts are recalculated only when the slice
				// actually changed, or when the image is not sliceable.
				if (!image.isSliceable() || oldSliceNumber == null || !oldSliceNumber.equals(sliceNumber))
				{
					if (this.profileDialog != null && this.profileDialog.isVisible())
						image.updateProfile(this.profileDialog);
					if (this.statisticsDialog != null && this.statisticsDialog.isVisible())
					{
						this.statisticsDialog.recalculate();
						this.statisticsDialog.repaint();
					}
					this.updateROIStats();
					this.updateIntensityProfile();
					this.updateROIDetail();
				}
				this.refreshSliceDisplay();
				this.updateIntensityProfile();
				this.updateMPROverlay();
			} finally
			{
				// This block runs even if drawing throws, so the controls and cursors are always
				// reset.
				this.controls.reset();

				if (this.referenceImageDialog != null)
					this.referenceImageDialog.positionWindow();
				this.refreshAfterROIChange();
				this.refreshSliceDisplay();
				this.readyCursors();
				// getFirstDisplayedSlice is zero-based, so index 0 is shown as "slice 1".
				this.showStatus("first displayed slice is slice " + (image.getCurrentSliceIndex() + 1));
			}
			selected = true;
		}
		return selected;
	}

	@Override
	public void refreshDisplay()
	{
		super.refreshDisplay();
		this.controls.refresh();
	}

	/**
	 * Updates the pan, and copies the pan to all linked frames.
	 * This does nothing if no image is loaded.
	 */
	@Override
	void updatePan(boolean zoomLocked)
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null)
		{
			super.updatePan(zoomLocked);

			// The window button is enabled only when the image's window is not uniform.
			if (viewableImage.isSliceable())
				this.controls.linkButton.setEnabled(!viewableImage.isWindowUniform());

			// copy the pan information to all linked frames
			double panX = this.getZoomControl().getPanX();
			double panY = this.getZoomControl().getPanY();
			LinkState linkState = LinkState.LinkStateButton.Main.getLinkState();
			// This is the same linking rule as in selectSlice: bidirectional, or one-way from the
			// master frame.
			if (linkState == LinkState.LINKED_BIDIRECTIONAL ||
				(linkState == LinkState.LINKED && this == Jim.masterFrame))
			{
				if (!(this instanceof MasterMainDisplayFrame))
				{
					ViewableImage masterFrameViewable = Jim.masterFrame.getViewableImage();
					if (masterFrameViewable != null)
					{
						// Sync is switched off before the pan is pushed and back on afterwards;
						// keep these calls paired.
						Jim.masterFrame.getZoomControl().setSyncEnabled(false);
						Jim.masterFrame.getZoomControl().setPanX(panX);
						Jim.masterFrame.getZoomControl().setPanY(panY);
						masterFrameViewable.setPan(panX, panY, zoomLocked);
						Jim.masterFrame.getZoomControl().setSyncEnabled(true);
					}
				}
				synchronized (Jim.masterFrame.frames)
				{
					for (MainDisplayFrame mainDisplayFrame : Jim.masterFrame.frames)
					{
						ViewableImage mainViewableImage = mainDisplayFrame.getViewableImage();
						// Frames without an image are skipped.
						if (mainDisplayFrame != this && mainViewableImage != null)
						{
							mainDisplayFrame.getZoomControl().setSyncEnabled(false);
							mainDisplayFrame.getZoomControl().setPanX(panX);
							mainDisplayFrame.getZoomControl().setPanY(panY);
							mainViewableImage.setPan(panX, panY, zoomLocked);
							mainDisplayFrame.getZoomControl().setSyncEnabled(true);
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean isOverlayEnabled()
	{
		return this.controls.overlayCheckBox.isSelected();
	}

	@Override
	protected boolean isGridShown()
	{
		return this.controls.gridCheckBox.isSelected();
	}

	/**
	 * Redisplay the current image.
	 *
	 * @param redrawROIs If true, the ROIs are redrawn.
	 */
	@Override
	void redisplay(boolean redrawROIs)
	{
		// When the grid is shown, ROIs are redrawn even if redrawROIs is false.
		super.redisplay(redrawROIs || this.isGridShown());
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
			this.controls.zoomButton.setEnabled(!viewableImage.isHighlightFixed());
		this.updateROIStats();
		this.updateIntensityProfile();
		this.updateMPROverlay();
	}

	@Override
	protected void updateControlStates()
	{
		super.updateControlStates();
		this.controls.updateEnabledState();
		double[] oldScaleHL = null;

		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
			oldScaleHL = viewableImage.getWindowRange();

		// No image or no scale values disables zoom; otherwise zoom is allowed unless the
		// highlight is fixed.
		if (oldScaleHL == null) // disable zoom
			this.controls.zoomButton.setEnabled(false);
		else
			this.controls.zoomButton.setEnabled(!viewableImage.isHighlightFixed());
	}

	/**
	 * Saves a screen shot of the current frame.
	 */
	private void saveScreenshot()
	{
		try
		{
			// The writer's constructor can throw CancelledException or IOException before any
			// thread starts. The capture itself runs on a minimum-priority thread.
			PictureWriterThread pictureWriterThread =
				new PictureWriterThread(this, this.getZoomControl().getCanvas(), this.getImageLocation());
			pictureWriterThread.setPriority(Thread.MIN_PRIORITY);
			pictureWriterThread.start();
		} catch (CancelledException e) // user has cancelled
		{
			this.showStatus("cancelled");
		} catch (IOException e)
		{
			this.showStatus(e.getMessage());
			this.showError("screen capture failed: " + e.getMessage());
		}
	}

	/**
	 * Show a reference image.
	 */
	void showReferenceImage()
	{
		try
		{
			this.busyCursors();
			// The dialog is created once and then reused. The busy cursor covers its creation, and
			// the finally block restores the cursor even if creation throws.
			if (this.referenceImageDialog == null) // frame not yet created
				this.referenceImageDialog = new ReferenceImageDisplayDialog(this, "/com/velsavia/apps/jim");
			this.referenceImageDialog.setVisible(true);
		} finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Show the GoToSlice dialog.
	 * The dialog is reused if it is already open.
	 */
	private void showGotoSliceDialog()
	{
		try
		{
			this.busyCursors();
			if (this.gotoSliceDialog == null) // frame not yet created
				this.gotoSliceDialog = new GotoSliceDialog(this);
			this.gotoSliceDialog.setVisible(true);
		} finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Show the Slice Extractor dialog.
	 * The dialog is reused if it is already open.
	 */
	void showSliceExtractor()
	{
		if (this.sliceExtractorDialog == null)
			this.sliceExtractorDialog = new SliceExtractorFrame(this);
		// setState(Frame.NORMAL) restores the frame if the user iconified it, so setVisible brings
		// it back into view. The show methods below follow the same create-once pattern.
		this.sliceExtractorDialog.setState(Frame.NORMAL);
		this.sliceExtractorDialog.setVisible(true);
	}

	/**
	 * Show the Image Concatenator frame.
	 * The frame is reused if it is already open.
	 */
	void showImageConcatenator()
	{
		if (this.imageConcatenatorDialog == null)
			this.imageConcatenatorDialog = new ImageConcatenatorFrame(this);
		this.imageConcatenatorDialog.setState(Frame.NORMAL);
		this.imageConcatenatorDialog.setVisible(true);
	}

	/**
	 * Show the Image Interleaver Dialog.
	 * The dialog is reused if it is already open, otherwise it is created.
	 */
	void showImageInterleaver()
	{
		if (this.imageInterleaverDialog == null)
			this.imageInterleaverDialog = new InterleaveOptions(this);
		this.imageInterleaverDialog.setState(Frame.NORMAL);
		this.imageInterleaverDialog.setVisible(true);
	}

	/**
	 * Show the Image Dimensionality Changer Dialog.
	 * The dialog is reused if it is already open, otherwise it is created.
	 */
	void showDimensionalityChanger()
	{
		if (this.dimensionalityDialog == null)
			this.dimensionalityDialog = new DimensionalityChangerFrame(this);
		this.dimensionalityDialog.setState(Frame.NORMAL);
		this.dimensionalityDialog.setVisible(true);
	}

	/**
	 * Show the Image to RGB dialog.
	 * The dialog is reused if it is already open, otherwise it is created.
	 */
	void showRGBConverter()
	{
		if (this.rgbDialog == null)
			this.rgbDialog = new RGBConverterFrame(this);
		this.rgbDialog.setState(Frame.NORMAL);
		this.rgbDialog.setVisible(true);
	}

	/**
	 * Show the Complex converter dialog.
	 * The dialog is reused if it is already open, otherwise it is created.
	 */
	void showComplexConverter()
	{
		if (this.complexDialog == null)
			this.complexDialog = new ComplexConverterFrame(this);
		this.complexDialog.setState(Frame.NORMAL);
		this.complexDialog.setVisible(true);
	}

	/**
	 * Show the De-Mosaic Dialog.
	 * The dialog is reused if it is already open, otherwise it is created.
	 */
	void showDeMosaic()
	{
		if (this.deMosaicDialog == null)
			this.deMosaicDialog = new DeMosaicFrame(this);
		this.deMosaicDialog.setState(Frame.NORMAL);
		this.deMosaicDialog.setVisible(true);
	}

	/**
	 * Show the ImageResampler Dialog.
	 * The dialog is reused if it is already open.
	 */
	void showResampler()
	{
		if (this.resamplerDialog == null)
			this.resamplerDialog = new ResampleFrame(this);
		this.resamplerDialog.setState(Frame.NORMAL);
		this.resamplerDialog.setVisible(true);
	}

	/**
	 * Show the MPR frame.
	 * The frame is created if necessary.
	 */
	void showMPR()
	{
		if (this.mprFrame == null)
			this.mprFrame = new MPRFrame(this);
		// The frame is reset on every call, including when it already exists.
		this.mprFrame.reset();
		if (this.overlayDialog != null)
			this.mprFrame.refreshOverlay();
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
		{
			// The image is prepared for MPR before the display settings are pushed to the frame.
			viewableImage.notifyMPRFrame();
			this.updateMPR();
		}
		this.mprFrame.setVisible(true);
		// Turned on last, after the frame is visible; enableMPRUpdates then calls updateMPR once
		// more.
		enableMPRUpdates(true);
	}

	/**
	 * Forget the MPR frame.
	 */
	void clearMPR()
	{
		synchronized (this.mprFrame)
		{
			this.mprFrame = null;
		}
		this.enableMPRUpdates(false);
	}

	/**
	 * Update the MPR frame with the latest display settings.
	 * <p/>
	 * If mprFrame does not exist, this does nothing.
	 */
	void updateMPR()
	{
		if (this.mprFrame != null)
		{
			this.mprFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (this.getViewableImage() != null)
			{
				ColourMapping overlayMapping = null;
				double overlayMin = 0.0D;
				double overlayMax = 0.0D;
				boolean overlayLocked = false;
				float overlayContrast = 0.0F;
				// Without a visible overlay that has at least one panel, the overlay is passed as
				// absent: null mapping, range 0 to 0, not visible.
				boolean overlayVisible = false;
				// we need the first overlay (hence getOverlayPanel(0))
				if (this.overlayDialog != null && this.overlayDialog.isVisible() && this.overlayDialog.getOverlayCount() > 0)
				{
					// Only the first overlay panel's settings reach the MPR frame.
					ImageOverlayDialog.OverlayImagePanel oip = this.overlayDialog.getOverlayPanel(0);
					overlayMapping = oip.getColourMapping();
					overlayMin = oip.contrastControls.contrastMinAdj.getValue();
					overlayMax = oip.contrastControls.contrastMaxAdj.getValue();
					overlayLocked = oip.isOverlayLocked();
					overlayContrast = oip.getOverlayScale();
					overlayVisible = oip.isOverlayVisible();
				}
				this.mprFrame.setDisplaySettings(this.colourMappingSelector.getSelectedColourMapping(),
					this.controls.contrastAdjuster.contrastMinAdj.getValue(),
					this.controls.contrastAdjuster.contrastMaxAdj.getValue(),
					this.colourMappingSelector.getInverted(),
					overlayMapping,
					overlayMin,
					overlayMax,
					overlayLocked,
					overlayContrast,
					overlayVisible,
					complexMode,
					ComplexMode.DEFAULT_COMPLEX_MODE);
			} else
				this.mprFrame.clearImage();
		}
	}

	/**
	 * Update the contrast and overlay settings in the MPR frame.
	 */
	void updateMPROverlay()
	{
		// Both an MPR frame and an image are required; without either, nothing happens.
		if (this.mprFrame == null || this.getViewableImage() == null)
			return;
		double overlayMin = 0.0D;
		double overlayMax = 0.0D;
		boolean overlayLocked = false;
		float overlayContrast = 0.0F;

		if (this.overlayDialog != null && this.overlayDialog.isVisible() && this.overlayDialog.getOverlayCount() > 0)
		{
			ImageOverlayDialog.OverlayImagePanel oip = this.overlayDialog.getOverlayPanel(0);
			overlayMin = oip.contrastControls.contrastMinAdj.getValue();
			overlayMax = oip.contrastControls.contrastMaxAdj.getValue();
			overlayLocked = oip.isOverlayLocked();
			overlayContrast = oip.getOverlayScale();
		}
		this.mprFrame.setContrast(this.controls.contrastAdjuster.contrastMinAdj.getValue(),
			this.controls.contrastAdjuster.contrastMaxAdj.getValue(),
			this.colourMappingSelector.getInverted(),
			overlayMin,
			overlayMax,
			overlayLocked,
			overlayContrast);
	}

	/**
	 * Show the ROIToolkit dialog.
	 */
	@Override
	public void showROIToolkit()
	{
		this.openROIToolkit((String) null);
	}

	/**
	 * Show the ROIToolkit dialog.
	 *
	 * @param roiFileName The name of a ROI file to load, or null for none.
	 */
	void openROIToolkit(String roiFileName)
	{
		if (this.roiToolkitDialog == null)
		{
			this.roiToolkitDialog = new ROIToolkitDialog(this);
			this.roiToolkitDialog.pack();
			this.roiToolkitDialog.setVisible(true);
		} else
		{
			if (!this.roiToolkitDialog.isVisible())
				this.roiToolkitDialog.setVisible(true);
			this.roiToolkitDialog.toFront();
		}

		// ROIs are loaded only after the toolkit exists, because loadROIs reports through
		// roiToolkitDialog.
		if (roiFileName != null) // load the ROIs
			this.loadROIs(new File(roiFileName));
	}

	/**
	 * Updates the ROI toolkit from the frame's image and ROIs.
	 */
	void refreshROIToolkitState()
	{
		if (this.roiToolkitDialog != null)
			this.roiToolkitDialog.refreshState();
	}

	/**
	 * Returns the ROI toolkit of this frame, creating it if need be.
	 *
	 * @return the ROI toolkit.
	 */
	ROIToolkitDialog getRoiToolkit()
	{
		if (this.roiToolkitDialog == null)
		{
			this.roiToolkitDialog = new ROIToolkitDialog(this);
			this.roiToolkitDialog.pack();
		}
		return this.roiToolkitDialog;
	}

	/**
	 * Show the Brain Finder frame.
	 * The frame is reused if it is already open, else created.
	 */
	void showBrainFinder()
	{
		if (this.brainFinderDialog == null)
		{
			this.brainFinderDialog = new com.velsavia.apps.brain.BrainFinderFrame(this);
			this.brainFinderDialog.pack();
		}
		this.brainFinderDialog.setState(Frame.NORMAL);
		this.brainFinderDialog.setVisible(true);
		// The ROI Toolkit opens as well, as it also does in showCordFinder, showActiveContour and
		// showCardiacAnalysis.
		this.showROIToolkit();
	}

	/**
	 * Show the Brain Follow-Up Frame.
	 * The frame is reused if it is already open, otherwise it is created.
	 */
	void showBrainFollowUp()
	{
		// brainFUFrame is static and created with the master frame as owner, so all frames share
		// one Brain Follow-Up window. brainAtrophyFrame below works the same way.
		if (MasterMainDisplayFrame.brainFUFrame == null)
		{
			MasterMainDisplayFrame.brainFUFrame = new com.velsavia.apps.brainfu.BrainFollowUpFrame(Jim.masterFrame);
			MasterMainDisplayFrame.brainFUFrame.pack();
		}
		MasterMainDisplayFrame.brainFUFrame.setState(Frame.NORMAL);
		MasterMainDisplayFrame.brainFUFrame.setVisible(true);
	}

	/**
	 * Show the Brain Atrophy Frame.
	 * The frame is reused if it is already open, otherwise it is created.
	 */
	void showBrainAtrophy()
	{
		if (MasterMainDisplayFrame.brainAtrophyFrame == null)
		{
			MasterMainDisplayFrame.brainAtrophyFrame = new com.velsavia.apps.brainatrophy.BrainAtrophyFrame(Jim.masterFrame);
			MasterMainDisplayFrame.brainAtrophyFrame.pack();
		}
		MasterMainDisplayFrame.brainAtrophyFrame.setState(Frame.NORMAL);
		MasterMainDisplayFrame.brainAtrophyFrame.setVisible(true);
	}

	/**
	 * Show the Cord Finder frame.
	 * The frame is reused if it is already open, else created.
	 */
	void showCordFinder()
	{
		if (this.cordFinderDialog == null)
		{
			this.cordFinderDialog = new CordFinderFrame(this);
			this.cordFinderDialog.pack();
		}
		this.cordFinderDialog.setState(Frame.NORMAL);
		this.cordFinderDialog.setVisible(true);
		this.showROIToolkit();
	}

	/**
	 * Show the brain perfusion frame.
	 * The frame is reused if it is already open.
	 */
	void showBrainPerfusion()
	{
		if (this.perfusionDialog == null)
			this.perfusionDialog = new AnalysisFrame(this);
		this.perfusionDialog.setState(Frame.NORMAL);
		this.perfusionDialog.setVisible(true);
	}

	/**
	 * Show the DCE-MRI frame.
	 * The frame is reused if it is already open.
	 */
	void showDCEMRI()
	{
		if (this.dceDialog == null)
			this.dceDialog = new DceMriFrame(this);
		this.dceDialog.setState(Frame.NORMAL);
		this.dceDialog.setVisible(true);
	}

	/**
	 * Show the Particle Analysis frame.
	 * The dialog is reused if it is already open.
	 */
	void showParticleAnalysis()
	{
		if (this.particleDialog == null)
			this.particleDialog = new AnalysisWindow(this);
		this.particleDialog.setState(Frame.NORMAL);
		this.particleDialog.setVisible(true);
	}

	/**
	 * Show the Fuzzy Connections frame.
	 * The dialog is reused if it is already open.
	 */
	void showFuzzyConnections()
	{
		if (this.fuzzyDialog == null)
			this.fuzzyDialog = new com.velsavia.apps.fuzzy.FuzzyConnectorFrame(this);
		this.fuzzyDialog.setState(Frame.NORMAL);
		this.fuzzyDialog.setVisible(true);
	}

	/**
	 * Show the MS Lesion Finder frame.
	 * The dialog is reused if it is already open.
	 */
	void showMSLesionFinder()
	{
		if (this.msLesionDialog == null)
			this.msLesionDialog = new MSLesionFinderFrame(this);
		this.msLesionDialog.setState(Frame.NORMAL);
		this.msLesionDialog.setVisible(true);
	}

	/**
	 * Show the Masker frame.
	 * The frame is reused if it is already open.
	 */
	void showMasker()
	{
		if (this.maskerDialog == null) // frame not yet created
			this.maskerDialog = new MaskingFrame(this);
		this.maskerDialog.setState(Frame.NORMAL);
		this.maskerDialog.setVisible(true);
	}

	/**
	 * Show the ImageAlgebra frame.
	 * The frame is reused if it is already open.
	 */
	void showImageAlgebra()
	{
		if (this.imageAlgebraDialog == null) // frame not yet created
			this.imageAlgebraDialog = new ActionFrame(this);
		this.imageAlgebraDialog.setState(Frame.NORMAL);
		this.imageAlgebraDialog.setVisible(true);
	}

	/**
	 * Show the least-squares fitter frame.
	 * The frame is reused if it is already open.
	 */
	void showLeastSquaresFitter()
	{
		if (this.fitterDialog == null) // frame not yet created
			this.fitterDialog = new StatusReporter(this);
		this.fitterDialog.setState(Frame.NORMAL);
		this.fitterDialog.setVisible(true);
	}

	/**
	 * Show the Dynamic Analysis frame.
	 * The frame is reused if it is already open.
	 */
	void showDynamicAnalysis()
	{
		if (this.dynamicDialog == null) // frame not yet created
			this.dynamicDialog = new com.velsavia.apps.dynamic.AnalysisFrame(this);
		this.dynamicDialog.setState(Frame.NORMAL);
		this.dynamicDialog.setVisible(true);
	}

	/**
	 * Show the image registration dialog.
	 * The dialog is reused if it is already open.
	 */
	void showImageRegistration()
	{
		if (this.registrationDialog == null) // frame not yet created
			this.registrationDialog = new com.velsavia.apps.register.RegisterFrame(this);
		this.registrationDialog.setState(Frame.NORMAL);
		this.registrationDialog.setVisible(true);
	}

	/**
	 * Show the time series registration dialog.
	 * The dialog is reused if it is already open.
	 */
	void showTimeSeriesRegistration()
	{
		if (this.timeSeriesDialog == null) // frame not yet created
			this.timeSeriesDialog = new TimeSeriesRegisterFrame(this);
		this.timeSeriesDialog.setState(Frame.NORMAL);
		this.timeSeriesDialog.setVisible(true);
	}

	/**
	 * Show the ROI propagation frame.
	 * The frame is reused if it is already open.
	 */
	void showActiveContour()
	{
		if (this.activeContourDialog == null) // frame not yet created
			this.activeContourDialog = new RoiPropagatorFrame(this);
		this.activeContourDialog.setState(Frame.NORMAL);
		this.activeContourDialog.setVisible(true);
		this.showROIToolkit();

	}

	/**
	 * Show the Uniformity Correction frame.
	 * The frame is reused if it is already open.
	 */
	void showUniformityCorrection()
	{
		if (this.uniformityDialog == null) // frame not yet created
			this.uniformityDialog = new UniformityCorrectionFrame(this);
		this.uniformityDialog.setState(Frame.NORMAL);
		this.uniformityDialog.setVisible(true);
	}

	/**
	 * Show the cardiac analysis frame.
	 * The frame is reused if it is already open.
	 */
	void showCardiacAnalysis()
	{
		if (this.cardiacDialog == null) // frame not yet created
			this.cardiacDialog = new com.velsavia.apps.cardiac.CardiacSegmentalAnalysisFrame(this);
		this.cardiacDialog.setState(Frame.NORMAL);
		this.cardiacDialog.setVisible(true);
		this.showROIToolkit();
	}

	/**
	 * Shows the QFat frame.
	 */
	void showFatWaterSeparation()
	{
		if (this.fatWaterDialog == null) // frame not yet created
			this.fatWaterDialog = new com.velsavia.apps.qfat.QFatFrame(this);
		this.fatWaterDialog.setState(Frame.NORMAL);
		this.fatWaterDialog.setVisible(true);
	}

	/**
	 * Sets whether the MPR updates are enabled; when enabled, the MPR frame and ROI profiles are updated.
	 */
	@Override
	public void enableMPRUpdates(boolean enabled)
	{
		super.enableMPRUpdates(enabled);
		if (enabled)
		{
			if (this.mprFrame != null) // update display
				this.updateMPR();
			if (this.roiToolkitDialog != null) // update display
				this.updateIntensityProfile();
		}
	}


	/**
	 * Refresh the display in this frame and in all linked frames.
	 *
	 * @param replotROIs If true, the ROIs are replotted.
	 */
	@Override
	final void refresh(boolean replotROIs)
	{
		refreshThisFrame(replotROIs); // refresh this frame
		LinkState linkState = LinkState.LinkStateButton.Main.getLinkState();
		// refresh other frames
		if (linkState == LinkState.LINKED_BIDIRECTIONAL ||
			(linkState == LinkState.LINKED && this == Jim.masterFrame))
		{
			if (!(this instanceof MasterMainDisplayFrame))
				Jim.masterFrame.refreshThisFrame(replotROIs);
			synchronized (Jim.masterFrame.frames)
			{
				for (MainDisplayFrame mainFrame : Jim.masterFrame.frames)
					if (mainFrame != this)
						mainFrame.refreshThisFrame(replotROIs);
			}
		}
	}

	/**
	 * Refresh the display in this frame only.
	 *
	 * @param replotROIs If true, the ROIs are replotted.
	 */
	void refreshThisFrame(boolean replotROIs)
	{
		super.refresh(replotROIs);
	}


	/**
	 * Redraw a slice in this frame only.
	 */
	void redrawSliceOnly(int sliceIndex, boolean replotROIs)
	{
		super.redrawSlice(sliceIndex, replotROIs);
	}

	/**
	 * Redraw the image, via the master frame.
	 */
	@Override
	public void redraw()
	{
		Jim.masterFrame.redraw();
	}

	/**
	 * Redraw the image, via the master frame.
	 *
	 * @param replotROIs If true, the ROIs are replotted.
	 */
	public void redraw(int sliceIndex, boolean replotROIs)
	{
		Jim.masterFrame.redraw(sliceIndex, replotROIs);
	}

	/**
	 * Add a list of ROIs to this frame.
	 *
	 * @param rois The ROIs to add.
	 * @throws ROIException if the ROIs could not be added.
	 */
	@Override
	public void addROIs(List<ROI> rois)
		throws ROIException
	{
		// shows ROIToolkit dialog if not yet shown
		if (this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
			this.showROIToolkit();

		// The toolkit was shown above, so roiToolkitDialog is non-null in every branch. A null or
		// empty list is only reported. A single ROI goes through addROI, which also checks edit
		// mode, slice range and field of view.
		if (rois == null || rois.size() <= 0)
		{
			this.roiToolkitDialog.setMessage("no ROIs added");
			this.showStatus("no ROIs added");
		} else if (rois.size() == 1)
			this.addROI(rois.get(0));
		else if (this.isROIsLocked())
		{
			this.showError("another task is currently working with ROIs. You cannot add ROIs");
			this.roiToolkitDialog.setMessage("ROI creation disabled");
			this.showStatus("ROI creation disabled");
		} else
		{
			// The multi-ROI path adds each ROI as given, without the edit-mode, slice-range or
			// field-of-view checks that addROI applies.
			ViewableImage viewableImage = this.getViewableImage();

			if (viewableImage == null) // no image is loaded
			{
				this.showError("cannot add ROI: no image is loaded");
				this.roiToolkitDialog.setMessage("no image is loaded");
				this.showStatus("no image is loaded");
			} else
			{
				try
				{
					this.busyCursors();
					viewableImage.selectAllROIs(false, this.roiToolkitDialog.isEditMode());
					for (ROI roi : rois)
					{
						try
						{
							// A duplicate is dropped without notice and the loop moves on to the
							// next ROI.
							viewableImage.addROI(roi, true);
						} catch (DuplicateROIException e)
						{
							// do nothing: ROI discarded
						}
					}

					// record the action
					this.roiToolkitDialog.recordEdit(ROIEditAction.ADD, null, rois);
					this.roiToolkitDialog.setMessage("ROIs added");
					this.showStatus("ROIs added");
				} finally
				{
					// The finally block redraws and refreshes even when adding throws.
					this.redraw();
					this.refreshAfterROIChange();
					this.readyCursors();
				}
			}
		}
	}

	/**
	 * Add an ROI to this frame.
	 *
	 * @param roi The ROI to add.
	 * @return true if the ROI could be added, false otherwise.
	 */
	@Override
	public boolean addROI(ROI roi)
	{
		return addROIWithOutline(roi, null);
	}

	/**
	 * Add an ROI to this frame, optionally replacing the outline of an existing irregular ROI.
	 *
	 * @param roi             The roi to add.
	 * @param originalOutline The ROI whose outline is to be replaced by that of the new ROI, or null to add the ROI.
	 * @return true if the ROI was added.
	 */
	boolean addROIWithOutline(ROI roi, IrregularROI originalOutline)
	{
		// shows ROIToolkit dialog if not yet shown
		if (this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
			this.showROIToolkit();
		// Every branch below reports through roiToolkitDialog, which the call above has created.
		if (!this.roiToolkitDialog.isEditMode()) // the ROI Toolkit is not in edit mode
		{
			this.showError("ROI Toolkit is in edit mode");
			this.roiToolkitDialog.setMessage("ROI Toolkit is in edit mode");
		} else if (this.isROIsLocked())
		{
			this.showError("another task is currently working with ROIs. You cannot add an ROI");
			this.roiToolkitDialog.setMessage("adding ROIs disabled");
		} else
		{
			ViewableImage viewableImage = this.getViewableImage();

			if (viewableImage == null) // no image is loaded
			{
				this.showError("cannot add ROI: no image is loaded");
				this.roiToolkitDialog.setMessage("no image is loaded");
			} else
			{
				try
				{
					this.busyCursors();
					viewableImage.selectAllROIs(false, this.roiToolkitDialog.isEditMode());
					try
					{
						// put the ROI on the selected slice if its slice is out of range
						Integer sliceIndex = roi.getSlice();
						// An ROI whose slice lies outside 0..nSlices-1 is moved to the selected
						// slice. With no selected slice, the add is refused.
						if (sliceIndex < 0 || sliceIndex >= viewableImage.getTotalNSlices())
						{
							if (viewableImage.isSliceable())
								sliceIndex = viewableImage.getSelectedSlice();
							if (sliceIndex == null)
							{
								this.showError("please select an image slice before adding an ROI");
								this.roiToolkitDialog.setMessage("select a slice");
								return false;
							}
							roi.setSlice(sliceIndex);
						}

						// check the ROI intersects the FOV
						Rectangle2D.Double fov = new Rectangle2D.Double(0.0D, 0.0D, viewableImage.getNCols(), viewableImage.getNRows());
						// The field of view spans 0..nCols by 0..nRows, in the same units as the
						// bounding rectangle.
						Rectangle2D bounds = roi.getBoundingRectangle(viewableImage.getNCols(), viewableImage.getNRows(),
							viewableImage.getPixelXSize(), viewableImage.getPixelYSize());
						// fudge bounds to cope with zero width or height ROIs
						if (bounds.getWidth() == 0.0D)
							bounds.setRect(bounds.getX(), bounds.getY(), Float.MIN_VALUE, bounds.getHeight());
						if (bounds.getHeight() == 0.0D)
							bounds.setRect(bounds.getX(), bounds.getY(), bounds.getWidth(), Float.MIN_VALUE);
						// Rectangle2D.intersects returns false when either rectangle has a zero or
						// negative width or height. A horizontal or vertical line ROI is accepted
						// only because of the Float.MIN_VALUE size set above.
						if (!fov.intersects(bounds))
							throw new ROIException("ROI is outside Field of View");

						// add the ROI
						List<ROI> newRois = new LinkedList<>();
						// When an outline is replaced, the existing ROI object keeps its identity.
						// A clone of its old state goes into the undo record, then set(roi) copies
						// the new shape into it.
						if (originalOutline != null)
						{
							List<ROI> oldRois = new LinkedList<>();
							originalOutline.setSlice(sliceIndex);
							oldRois.add(originalOutline.clone());
							originalOutline.set(roi);
							newRois.add(originalOutline);
							viewableImage.addROI(originalOutline, true);
							this.roiToolkitDialog.recordEdit(ROIEditAction.EDIT_OUTLINE, oldRois, newRois);
						} else
						{
							newRois.add(roi);
							viewableImage.addROI(roi, true);
							this.roiToolkitDialog.recordEdit(ROIEditAction.ADD, null, newRois);
						}
						this.redrawSlice(sliceIndex, true); // draw it on screen

						if (roi instanceof RotatableROI)
							this.showStatus(roi.getDescription() + " ROI added; drag handles to resize; shift-drag to rotate");
						else
							this.showStatus(roi.getDescription() + " ROI added; drag handles to reshape");

						// The finally block still runs after this return.
						return true;
					} catch (ROIException e)
					{
						this.showError("problem adding ROI: " + e.getMessage());
						this.showStatus("ROI not added");
					} catch (DuplicateROIException e)
					{
						this.showError("this slice contains an identical ROI; ROI not added");
						this.showStatus("ROI not added");
					}
				} finally
				{
					this.refreshAfterROIChange();
					this.readyCursors();
				}
			}
		}

		return false;
	}

	/**
	 * Remove a list of ROIs from this frame and add a new list of ROIs, all in one action.
	 *
	 * @param roisToRemove The list of rois to remove.
	 * @param roisToAdd    The list of rois to add.
	 * @param action       The ROIEditAction to record.
	 * @throws ROIException if the ROIs could not be exchanged.
	 */
	@Override
	public void exchangeROIs(List<ROI> roisToRemove, List<ROI> roisToAdd, ROIEditAction action)
		throws ROIException
	{
		// shows ROIToolkit dialog if not yet shown
		if (this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
			this.showROIToolkit();

		// Unlike addROI, exchangeROIs reports failures by throwing ROIException to the caller.
		if (!this.roiToolkitDialog.isEditMode()) // the ROI Toolkit is not in edit mode
		{
			this.showError("ROI Toolkit is in edit mode");
			throw new ROIException("ROI Toolkit is in edit mode");
		}

		if (this.isROIsLocked())
			throw new ROIException("another task is currently working with ROIs. You cannot change ROIs");

		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage == null) // no image is loaded
			throw new ROIException("cannot change ROIs: no image is loaded");

		try
		{
			viewableImage.selectAllROIs(false, this.roiToolkitDialog.isEditMode());
			// All ROIs are removed before any are added.
			for (ROI roi : roisToRemove)
				viewableImage.deleteROI(roi);
			// A DuplicateROIException ends the loop, so ROIs after the duplicate are not added.
			// The edit is still recorded with the full lists.
			try
			{
				for (ROI roi : roisToAdd)
				{
					viewableImage.addROI(roi, true);
					// The per-ROI follow-up is queued to the event thread and runs after this
					// method returns.
					// runnable to set the slice to slice containing ROI
					SwingUtilities.invokeLater(new Runnable()
					{
						final ROI addedROI = roi;
						final MainDisplayFrame frame = MainDisplayFrame.this;

						public void run()
						{
							// Shows the slice that holds the ROI, passing true to the linked redraw.
							this.frame.setSliceLinkedRedraw(this.addedROI.getSlice(), true);
						} // run()
					});
				}
			} catch (DuplicateROIException e)
			{
				// do nothing: ROI discarded
			}
			// record the action
			this.roiToolkitDialog.recordEdit(action, roisToRemove, roisToAdd);
			this.showStatus("ROIs changed");
		} finally
		{
			// This is queued even when removing, adding or recording throws.
			// runnable to render a volume
			SwingUtilities.invokeLater(new Runnable()
			{
				final MainDisplayFrame frame = MainDisplayFrame.this;

				/**
				 * Only delegates; the rendering itself is done by doVolumeRender.
				 */
				public void run()
				{
					this.frame.doVolumeRender();
				} // run()
			});
		}
	}

	/**
	 * Preview some ROIs.
	 * <p/>
	 * If pendingROIs is null, then the normal ROIs are drawn.
	 *
	 * @param pendingROIs The ROIs to preview.
	 */
	@Override
	public void previewROIs(List<ROI> pendingROIs)
	{
		if (this.isROIsLocked())
			this.showStatus("ROI creation disabled");
		else
		{
			ViewableImage viewableImage = this.getViewableImage();

			if (viewableImage == null) // no image is loaded
				this.showStatus("no image is loaded");
			else // preview the ROIs
			{
				if (pendingROIs != null)
					viewableImage.drawPendingROIs(this.getZoomControl().getCanvas().getGraphics(), pendingROIs);
				else
					viewableImage.drawROIs(this.getZoomControl().getCanvas().getGraphics());
			}
		}
	}

	/**
	 * Set the user colour of all currently selected ROIs, and of the ROIs in their groups.
	 */
	void setUserColourSelected(byte userColour)
	{
		final ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null)
		{
			List<ROI> selectedROIs = viewableImage.getAllSelectedROIs();
			if (selectedROIs.size() > 0)
			{
				// A TreeSet collects each group UID once, so each group is recoloured once however
				// many of its members are selected.
				TreeSet<Uid> groupUids = new TreeSet<>();
				for (ROI roi : selectedROIs)
				{
					roi.setUserColour(userColour);
					Uid groupUid = roi.getGroupUid();
					if (groupUid != null)
						groupUids.add(groupUid);
				}

				for (Uid groupUid : groupUids)
					this.applyColour(userColour, groupUid);

				// Marking the image modified makes the colour change count as unsaved.
				viewableImage.setModified(true);
				this.redraw();
			}
		} else
			this.showStatus("no image is loaded");
	}

	/**
	 * Apply a colour to all of the ROIs in a group.
	 *
	 * @param userColour The colour to apply.
	 * @param groupUid   The group UID of the ROIs to apply the colour to.
	 */
	private void applyColour(byte userColour, Uid groupUid)
	{
		// getROIs throws only when no image is loaded, in which case nothing is recoloured.
		try
		{
			List<ROI> rois = this.getROIs();
			for (ROI roi : rois)
			{
				Uid thisGroupUid = roi.getGroupUid();
				if (thisGroupUid != null && thisGroupUid.equals(groupUid))
					roi.setUserColour(userColour);
			}
		} catch (ROIException e)
		{
			// do nothing
		}
	}

	/**
	 * Set the annotation of all of the ROIs in a group.
	 *
	 * @param annotation The annotation to apply.
	 * @param groupUid   The group UID of the ROIs to apply the annotation to.
	 */
	void applyAnnotation(String annotation, Uid groupUid)
	{
		try
		{
			List<ROI> rois = this.getROIs();
			for (ROI roi : rois)
			{
				Uid thisGroupUid = roi.getGroupUid();
				if (thisGroupUid != null && thisGroupUid.equals(groupUid))
					roi.setAnnotation(annotation);
			}
		} catch (ROIException e)
		{
			// do nothing
		}
	}

	/**
	 * Group ROIs in a background worker.
	 */
	void groupROIs()
	{
		if (this.getViewableImage() != null)
			try
			{
				VOIGroupWorker vgw = new VOIGroupWorker(this);
				this.showStatus("grouping ROIs ...");
				this.roiToolkitDialog.setMessage("grouping ROIs ...");
				vgw.execute();
			} catch (InvalidArgumentException e)
			{
				this.showError(e.getMessage());
				this.showStatus(e.getMessage());
				this.roiToolkitDialog.setMessage(e.getMessage());
			}
		else
		{
			this.showError("no ROIs to group");
			this.showStatus("no ROIs to group");
			this.roiToolkitDialog.setMessage("no image is loaded");
		}
	}

	/**
	 * Undo a ROI action.
	 *
	 * @param undoableAction The ROI action to undo.
	 */
	void undoROIAction(UndoableAction undoableAction)
	{
		// The action's lock is held for the whole undo.
		synchronized (undoableAction)
		{
			ROIEditAction editAction = undoableAction.getEditAction();
			ViewableImage viewableImage = this.getViewableImage();

			if (editAction == ROIEditAction.PAINT)
			{
				// Each recorded pixel value is written back at its position and slice. The TreeSet
				// of slices ensures each touched slice is refreshed once, however many pixels it
				// holds.
				TreeSet<Pixel> eventPaintedPixels = undoableAction.getOverPaintedPixels();
				try
				{
					TreeSet<Integer> modifiedSlices = new TreeSet<>();
					for (Pixel pixel : eventPaintedPixels)
					{
						viewableImage.setPixelAt(pixel.value, new Point2D.Double(pixel.column, pixel.row), pixel.slice);
						modifiedSlices.add(pixel.slice);
					}
					for (Integer sliceIndex : modifiedSlices)
						viewableImage.refreshSlice(sliceIndex.intValue(), false, true);
				} catch (SliceOutOfRangeException | InvalidImageException e)
				{
					// do nothing
				}
			} else
			{
				List<ROI> originalROIs = undoableAction.getOriginalROIs();
				List<ROI> newROIs = undoableAction.getEditedROIs();
				Integer currentSlice = viewableImage.getSelectedSlice();
				switch (editAction)
				{
					case ADD:
					case DELETE:
					case CUT:
					case PASTE:
					case ERASE:
					case JOIN:
					case GROUP:
					case MAKE_HOLLOW:
					case MORPHOLOGICAL_OP:
						// first remove the new ROIs, if any
						if (newROIs != null)
							for (int roiNumber = 0; roiNumber < newROIs.size(); roiNumber++)
							{
								ROI roi = newROIs.get(roiNumber);
								int sliceIndex = roi.getSlice();
								viewableImage.slices[sliceIndex].removeROI(roi);
								viewableImage.clearSliceOverlay(sliceIndex);
							}
						// now add the original ROIs, if any
						if (originalROIs != null)
							for (int roiNumber = 0; roiNumber < originalROIs.size(); roiNumber++)
							{
								ROI roi = originalROIs.get(roiNumber);
								int sliceIndex = roi.getSlice();
								// Restored ROIs come back selected if they lie on the current
								// slice, and in the normal state otherwise.
								roi.setState(ROIState.NORMAL);
								if (currentSlice != null && currentSlice == sliceIndex)
									roi.setState(ROIState.SELECTED);
								try
								{
									viewableImage.slices[sliceIndex].addROI(roi,
										viewableImage.getPixelXSize(),
										viewableImage.getPixelYSize(),
										this.isPreservingIntensity(),
										this.isInterpolatingOutline());
									viewableImage.slices[sliceIndex].forgetDeletedROI(roi);
								} catch (ROIException e)
								{
									// The assertion only fires when assertions are enabled;
									// otherwise a failed re-add is skipped without notice.
									assert false : "in MainDisplayFrame.undoROIAction: " + e.getMessage();
								}
							}
						break;

					case MOVE:
					case FLIP:
					case ROTATE:
					case EDIT_OUTLINE:
					case SMOOTH:
						// These edits changed the ROIs in place, so newROIs.get(i) must be the
						// edited object whose pre-edit copy is originalROIs.get(i). Unequal sizes
						// break that pairing, so the undo is refused.
						if (newROIs.size() != originalROIs.size())
						{
							this.showError("cannot undo " + editAction + ": number of original ROIs is not same as number of edited ROIs");
							// Returning here skips the redraw and status message below.
							return;
						}
						for (int roiNumber = 0; roiNumber < newROIs.size(); roiNumber++)
						{
							ROI oldROI = originalROIs.get(roiNumber);
							ROI newROI = newROIs.get(roiNumber);
							int sliceIndex = oldROI.getSlice();

							// On the current slice the ROI stays editable (or in outline edit for
							// EDIT_OUTLINE); on other slices it returns to normal.
							if (currentSlice != null && currentSlice == sliceIndex)
							{
								if (editAction == ROIEditAction.EDIT_OUTLINE)
									newROI.setState(ROIState.EDIT_OUTLINE);
								else
									newROI.setState(ROIState.EDITABLE);
							} else
								newROI.setState(ROIState.NORMAL);
							// The saved shape is copied back into the live ROI object rather than
							// replacing the object, so other references to it stay valid.
							newROI.set(oldROI);
							viewableImage.clearSliceOverlay(sliceIndex);
						}
						break;

					default:
						this.showError("cannot undo " + editAction + ": not implemented");
						break;
				}
			}
			this.redraw();
			this.refreshAfterROIChange();
			this.updateIntensityProfile();
		}
		this.showStatus(undoableAction.getEditAction().toString() + " undone");
	}

	/**
	 * Get the JFrame for this canvas.
	 *
	 * @return This frame.
	 */
	@Override
	public JFrame getFrame()
	{
		return this;
	}

	/**
	 * Unload the current ROIs from this frame, querying the user about changed ROIs.
	 *
	 * @return true if the ROIs were unloaded, false otherwise.
	 */
	@Override
	public boolean unloadROIs()
	{
		return this.unloadROIs(this.roiToolkitDialog, false);
	}

	/**
	 * Unload the current ROIs from this frame.
	 *
	 * @param discardOnly If true, unloads without querying user for changed ROIs.
	 * @return true if the ROIs were unloaded, false otherwise.
	 */
	@Override
	public boolean unloadROIs(boolean discardOnly)
	{
		return this.unloadROIs(this.roiToolkitDialog, discardOnly);
	}

	/**
	 * Unload the current ROIs from this frame.
	 *
	 * @param component   The parent component for the query dialog.
	 * @param discardOnly If true, unloads without querying user for changed ROIs.
	 * @return true if the ROIs were unloaded, false otherwise.
	 */
	@Override
	public boolean unloadROIs(Component component, boolean discardOnly)
	{
		// With no ROIs there is nothing to ask about, and only the toolkit's list is cleared.
		if (this.hasUnsavedROIs())
		{
			// discardOnly skips the question even when the ROIs have changed.
			if (!discardOnly && this.hasUnsavedROIChanges())
			{
				// ROIs have changed
				Object[] options = {"Unload", "Cancel"};
				JOptionPane optionPane = new JOptionPane("Attention: ROIs have been changed",
					JOptionPane.WARNING_MESSAGE,
					JOptionPane.YES_NO_OPTION,
					(Icon) null,
					options,
					options[1]);
				JDialog dlg = optionPane.createDialog(component, "Warning!");
				dlg.pack();
				dlg.setVisible(true);
				// Closing the dialog counts as Cancel.
				if (optionPane.getValue() == null || ((String) optionPane.getValue()).equals((String) options[1]))
					return false;
			}

			// throw ROIs away
			ViewableImage viewableImage = this.getViewableImage();
			if (viewableImage != null)
			{
				viewableImage.clearAllROIs();
				this.redraw(); // erase ROIs on screen
				this.refreshAfterROIChange();
			}
		}

		if (this.roiToolkitDialog != null) // clear the dialog
			this.roiToolkitDialog.clearROIs();

		return true;
	}

	/**
	 * Cut currently selected ROIs to clipboard.
	 */
	void cutROIs()
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null && this.roiToolkitDialog != null && this.roiToolkitDialog.isVisible())
		{
			if (!this.roiToolkitDialog.isEditMode()) // the ROI Toolkit is not in edit mode
			{
				this.showError("ROI Toolkit is in edit mode");
				this.roiToolkitDialog.setMessage("ROI Toolkit is in edit mode");
				return;
			} else if (this.isROIsLocked())
			{
				this.showError("another task is currently working with ROIs. You cannot cut ROIs");
				this.showStatus("ROI cutting disabled");
				return;
			}
			List<ROI> cutROIs = viewableImage.getAllSelectedROIs();

			if (cutROIs.size() > 0)
			{
				// The selected list itself goes to the clipboard, whereas copyROIs adds getCopy()
				// of each ROI.
				Jim.setRois(cutROIs);
				// deleteROIs records its own DELETE edit before the CUT edit below is recorded.
				this.deleteROIs(); // cut them
				this.roiToolkitDialog.recordEdit(ROIEditAction.CUT, cutROIs, null); // record the action
				this.refreshAfterROIChange();
				this.redraw();
				this.showStatus("ROI(s) cut to clipboard");
			} else
			{
				Beep.boop();
				this.showStatus("no selected ROIs to cut");
			}
		} else
			this.showStatus("invalid action");
	}

	/**
	 * Delete currently selected ROIs.
	 */
	void deleteROIs()
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null && this.roiToolkitDialog != null && this.roiToolkitDialog.isVisible())
		{
			if (!this.roiToolkitDialog.isEditMode()) // the ROI Toolkit is not in edit mode
			{
				this.showError("ROI Toolkit is in edit mode");
				this.roiToolkitDialog.setMessage("ROI Toolkit is in edit mode");
				return;
			} else if (this.isROIsLocked())
			{
				this.showError("another task is currently working with ROIs. You cannot delete ROIs");
				this.showStatus("ROI deletion disabled");
				return;
			}

			// delete the selected ROIs
			List<ROI> deletedROIs = viewableImage.getAllSelectedROIs();

			if (deletedROIs.size() > 0)
			{
				viewableImage.deleteSelectedROIs(); // delete them
				this.roiToolkitDialog.recordEdit(ROIEditAction.DELETE, deletedROIs, null); // record the action
				this.refreshAfterROIChange();
				this.redraw();
				this.showStatus("ROI(s) deleted");
			} else
			{
				Beep.boop();
				this.showStatus("no selected ROIs to delete");
			}
		} else
			this.showStatus("invalid action");
	}

	/**
	 * Copy currently selected ROIs to clipboard.
	 */
	void copyROIs()
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage == null || this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
		{
			Beep.boop();
			this.showStatus("invalid action");
		} else
		{
			List<ROI> copiedROIs = viewableImage.getAllSelectedROIs();

			if (copiedROIs.size() > 0)
			{
				// The clipboard is emptied first, so a copy replaces its contents. An empty
				// selection leaves the clipboard empty.
				Jim.setRois(null);
				for (ROI roi : copiedROIs)
					Jim.addRoi(roi.getCopy());
				this.showStatus("ROI(s) copied to clipboard");
			} else
			{
				Jim.setRois(null);
				this.showStatus("no ROIs to copy");
			}
		}
	}

	/**
	 * Select all ROIs.
	 */
	void selectAllROIs()
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage == null || this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
		{
			Beep.boop();
			this.showStatus("invalid action");
		} else if (viewableImage.selectAllROIs(true, this.roiToolkitDialog.isEditMode()))
		{
			if (viewableImage.getAllSelectedROIs().size() > 0)
			{
				this.refreshAfterROIChange();
				this.redraw();
				this.showStatus("selected all ROIs");
			}
		} else
		{
			this.showStatus("no ROIs to select");
		}
	}

	/**
	 * Deselect all ROIs.
	 */
	void deselectAllROIs()
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null && this.roiToolkitDialog != null && this.roiToolkitDialog.isVisible())
		{
			// Passes false for the edit-mode flag regardless of the toolkit's mode.
			if (viewableImage.selectAllROIs(false, false))
			{
				this.redraw();
				this.refreshAfterROIChange();
				this.showStatus("ROIs deselected");
			}
		} else
		{
			this.showStatus("invalid action");
		}
	}

	/**
	 * Paste ROIs from clipboard to currently selected slice.
	 */
	void pasteROIs()
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage == null || this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
			this.showStatus("invalid action");
		else if (Jim.getRois() == null || Jim.getRois().size() == 0)
		{
			Beep.boop();
			this.showStatus("no ROIs to paste");
		} else if (!this.roiToolkitDialog.isEditMode()) // the ROI Toolkit is not in edit mode
		{
			this.showError("ROI Toolkit is in view mode");
			this.roiToolkitDialog.setMessage("ROI Toolkit is in view mode");
		} else if (this.isROIsLocked())
		{
			this.showError("another task is currently working with ROIs. You cannot paste ROIs");
			this.showStatus("ROI paste disabled");
		} else
		{
			try
			{
				this.busyCursors();
				Integer currentSlice = viewableImage.getSelectedSlice();
				if (currentSlice != null)
				{
					List<ROI> pastedROIs = null;

					try
					{
						pastedROIs = viewableImage.pasteROIsToSlice(Jim.getRois(), currentSlice.intValue());
					} catch (ROIException e)
					{
						this.showError("problem pasting ROI: " + e.getMessage());
						this.roiToolkitDialog.setMessage("problem pasting ROI");
					} catch (CancelledException e)
					{
						// get the rois pasted so far
						pastedROIs = (List<ROI>) e.getUserObject();
					}

					// After a cancelled paste, the ROIs pasted so far come from the exception's
					// user object. They are still recorded, so undo removes them.
					if (pastedROIs != null && pastedROIs.size() > 0)
						this.roiToolkitDialog.recordEdit(ROIEditAction.PASTE, null, pastedROIs); // record the action
					this.refresh(true);
					this.refreshAfterROIChange();
					this.showStatus("ROI(s) pasted");
				} else
				{
					Beep.boop();
					this.showStatus("you must select a slice to paste ROIs");
				}
			} finally
			{
				this.readyCursors();
			}
		}
	}

	/**
	 * Paste ROIs from clipboard to all slices.
	 */
	void pasteROIsToAllSlices()
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage == null || this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
			this.showStatus("invalid action");
		else if (Jim.getRois() == null || Jim.getRois().size() == 0)
		{
			Beep.boop();
			this.showStatus("no ROIs to paste");
		} else if (!this.roiToolkitDialog.isEditMode()) // the ROI Toolkit is not in edit mode
		{
			this.showError("ROI Toolkit is in edit mode");
			this.roiToolkitDialog.setMessage("ROI Toolkit is in edit mode");
		} else if (this.isROIsLocked())
		{
			this.showError("another task is currently working with ROIs. You cannot paste ROIs");
			this.showStatus("ROI paste disabled");
		} else
		{
			try
			{
				this.busyCursors();
				try
				{
					List<ROI> pastedROIs = viewableImage.pasteROIsToAllSlices(Jim.getRois());
					if (pastedROIs != null && pastedROIs.size() > 0)
						this.roiToolkitDialog.recordEdit(ROIEditAction.PASTE, null, pastedROIs);
				} catch (ROIException e)
				{
					this.showError("problem pasting ROI: " + e.getMessage());
				}
				this.redraw();
				this.showStatus("ROI(s) pasted to all slices");
			} finally
			{
				this.refreshAfterROIChange();
				this.readyCursors();
			}
		}
	}

	/**
	 * Paste ROIs from clipboard to a slice range chosen by the user.
	 */
	void pasteROIsToSliceRange()
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage == null || this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
			this.showStatus("invalid action");
		else if (Jim.getRois() == null || Jim.getRois().size() == 0)
		{
			Beep.boop();
			this.showStatus("no ROIs to paste");
		} else if (!this.roiToolkitDialog.isEditMode()) // the ROI Toolkit is not in edit mode
		{
			this.showError("ROI Toolkit is in edit mode");
			this.roiToolkitDialog.setMessage("ROI Toolkit is in edit mode");
		} else if (this.isROIsLocked())
		{
			this.showError("another task is currently working with ROIs. You cannot paste ROIs");
			this.showStatus("ROI paste disabled");
		} else
		{
			try
			{
				this.busyCursors();
				SliceRangePanel sliceRangePanel = new SliceRangePanel(viewableImage);
				int response = JOptionPane.showOptionDialog(this.roiToolkitDialog,
					sliceRangePanel,
					"ROI paste slice range",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					null,
					null);
				if (response == JOptionPane.OK_OPTION)
				{
					int firstSlice = sliceRangePanel.getFirstSliceIndex();
					int lastSlice = sliceRangePanel.getLastSliceIndex();

					// Only the last slice is clamped: with 12 slices, a last index of 15 becomes
					// 11.
					if (lastSlice >= viewableImage.getTotalNSlices())
						lastSlice = viewableImage.getTotalNSlices() - 1;

					try
					{
						List<ROI> pastedROIs = viewableImage.pasteROIsToSlices(Jim.getRois(), firstSlice, lastSlice);
						if (pastedROIs != null && pastedROIs.size() > 0)
							this.roiToolkitDialog.recordEdit(ROIEditAction.PASTE, null, pastedROIs);
					} catch (ROIException e)
					{
						this.showError("problem pasting ROIs: " + e.getMessage());
					}
					this.redraw();
					// The status uses one-based slice numbers, so indices 0 to 4 appear as "1:5".
					this.showStatus("ROI(s) pasted to slices " + (firstSlice + 1) + ":" + (lastSlice + 1));
				} else
				{
					this.roiToolkitDialog.setMessage("cancelled");
					this.showStatus("cancelled");
				}
			} catch (CancelledException e)
			{
				this.roiToolkitDialog.setMessage("cancelled");
				this.showStatus("cancelled");
			} finally
			{
				this.refreshAfterROIChange();
				this.readyCursors();
			}
		}
	}

	/**
	 * Group selected ROIs.
	 */
	void groupSelectedROIs()
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage == null || this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
		{
			Beep.boop();
			this.showStatus("invalid action");
		} else
		{
			List<ROI> selectedROIs = viewableImage.getAllSelectedROIs();
			if (selectedROIs.size() > 1)
			{
				// The clones taken before grouping form the undo record, because group changes the
				// selected ROIs themselves. At least two ROIs are needed.
				List<ROI> originalROIs = new ArrayList<>(selectedROIs.size());
				for (ROI roi : selectedROIs)
				{
					ROI copy = roi.clone();
					originalROIs.add(copy);
				}
				ROI.group(selectedROIs);
				this.roiToolkitDialog.recordEdit(ROIEditAction.GROUP, originalROIs, selectedROIs);
				this.refreshAfterROIChange();
				this.showStatus("ROIs grouped");
			} else if (selectedROIs.size() == 1)
				this.showStatus("only 1 ROI selected");
			else
				this.showStatus("no ROIs group");
		}
	}

	/**
	 * Ungroup selected ROIs.
	 */
	void ungroupROIs()
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage == null || this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
		{
			Beep.boop();
			this.showStatus("invalid action");
		} else
		{
			List<ROI> selectedROIs = viewableImage.getAllSelectedROIs();
			if (selectedROIs.size() > 0)
			{
				// ungroup returns a count; zero means none of the selected ROIs was in a group.
				int nUngroupedSlices = ROI.ungroup(selectedROIs);
				if (nUngroupedSlices > 0)
				{
					this.refreshAfterROIChange();
					this.showStatus("ROIs ungrouped");
				} else
					this.showStatus("no ROI groups selected");
			} else
				this.showStatus("no ROIs to ungroup");
		}
	}

	/**
	 * Flip the selected ROIs.
	 *
	 * @param axis Which axis to flip around (0=horizontal, otherwise vertical).
	 */
	void flipROIs(int axis)
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage == null || this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
		{
			this.showStatus("invalid action");
		} else
		{
			List<ROI> selectedROIs = viewableImage.getAllSelectedROIs();
			if (selectedROIs.size() > 0)
			{
				// All selected ROIs flip about the centre of their combined bounding rectangle, so
				// the selection is mirrored as a whole rather than each ROI about its own centre.
				// For example, a rectangle starting at x 10 with width 20 gives a centre x of 20
				// before normalisation.
				Rectangle2D mrb = ROI.getBoundingRectangle(selectedROIs, viewableImage.getNCols(), viewableImage.getNRows(),
					viewableImage.getPixelXSize(), viewableImage.getPixelYSize());
				Point2D.Double roiCentre = viewableImage.toNormalisedPoint(
					new Point2D.Double(mrb.getX() + mrb.getWidth() / 2.0D, mrb.getY() + mrb.getHeight() / 2.0D));

				List<ROI> originalROIs = new LinkedList<>();
				for (ROI roi : selectedROIs)
				{
					// Each clone is taken before the state change and flip, for the undo record.
					originalROIs.add(roi.clone());
					// ROIs in outline edit keep that state.
					if (roi.getState() != ROIState.EDIT_OUTLINE)
						roi.setState(ROIState.EDITABLE);
				}
				for (ROI roi : selectedROIs)
					if (axis == 0)
						roi.flipHorizontal(roiCentre);
					else
						roi.flipVertical(roiCentre);

				this.roiToolkitDialog.recordEdit(ROIEditAction.FLIP, originalROIs, selectedROIs);
				if (selectedROIs.size() == 1)
					this.showStatus("ROI flipped");
				else
					this.showStatus("ROIs flipped");
				// Cleared so no handle or ROI remembered from before the flip is reused.
				this.lastHandle = null;
				this.lastROI = null;

				this.refreshAfterROIChange();
				this.redraw();
			} else
				this.showStatus("no ROIs to flip");
		}
	}

	/**
	 * Apply a morphological operation - dilate or erode - to the selected ROIs.
	 *
	 * @param op The morphological operation to apply.
	 */
	void applyMorphologicalOp(MorphologicalOperator.Op op)
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null && this.roiToolkitDialog != null && this.roiToolkitDialog.isVisible())
		{
			// check whether there is a Morphological worker running at the moment
			if (this.morphWorker != null && !this.morphWorker.isDone())
			{
				Beep.boop();
				this.showStatus("busy");
			} else
			{
				List<ROI> selectedROIs = viewableImage.getAllSelectedROIs();
				if (selectedROIs.size() > 0)
				{
					// calculate the distance to erode or dilate
					double distance = ROIPreferencesDialog.getPreferredErodeDilateFraction() *
						(viewableImage.getPixelXSize() + viewableImage.getPixelYSize()) / 2.0F;
					if (op == MorphologicalOperator.Op.ERODE)
						distance *= -1.0D;

					try
					{
						this.busyCursors();
						this.morphWorker = new MorphologicalOperationWorker(this, selectedROIs, distance);
						this.morphWorker.execute();
					} finally
					{
						// The cursor is restored as soon as the worker starts, not when it
						// finishes.
						this.readyCursors();
					}
				} else
				{
					Beep.boop();
					this.showStatus("no ROIs to " + op.toString());
				}
			}
		} else
			this.showStatus("invalid action");
	}

	/**
	 * Activate the selected ROIs for editing their outlines.
	 */
	void editROIOutlines()
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null && this.roiToolkitDialog != null && this.roiToolkitDialog.isVisible())
		{
			if (!this.roiToolkitDialog.isEditMode())
			{
				this.showError("you can only edit ROI outlines when in Edit mode");
				this.roiToolkitDialog.setMessage("change to edit mode to perform this action");
			} else if (this.isROIsLocked())
			{
				this.showError("another task is currently working with ROIs. You cannot edit ROIs");
				this.showStatus("ROI creation disabled");
			} else
			{
				List<ROI> rois = viewableImage.getAllSelectedROIs();
				for (ROI roi : rois)
				{
					// Only EditableOutlineROI instances enter outline edit. Other ROIs are
					// skipped, with a message only when a single ROI is selected.
					if (roi instanceof EditableOutlineROI)
					{
						roi.setState(ROIState.EDIT_OUTLINE);
						this.roiToolkitDialog.setImage(viewableImage, Jim.getRois());
						try
						{
							this.busyCursors();
							this.redraw();
							this.showStatus("click and drag handles; shift-click to delete; Ctrl-click to insert");
						} finally
						{
							this.readyCursors();
						}
					} else if (rois.size() == 1)
					{
						Beep.boop();
						this.showStatus("cannot edit the outline of " + roi.getDescription() + " ROIs");
					}
				}
			}
		} else
			this.showStatus("invalid action");
	}

	/**
	 * Perform an edit on the selected ROIs.
	 *
	 * @param actionName the name of the action to perform
	 */
	void performROIEdit(String actionName)
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null && this.roiToolkitDialog != null && this.roiToolkitDialog.isVisible())
		{
			if (!this.roiToolkitDialog.isEditMode())
			{
				this.showError("you can only modify ROIs when in Edit mode");
				this.roiToolkitDialog.setMessage("change to edit mode to perform this action");
			} else if (this.isROIsLocked())
			{
				this.showError("another task is currently working with ROIs. You cannot edit ROIs");
				this.showStatus("ROI change disabled");
			} else
			{
				List<ROI> selectedROIs = viewableImage.getAllSelectedROIs();
				int nSelectedROIs = selectedROIs.size();

				if (nSelectedROIs > 0)
				{
					// Action names are compared as exact strings.
					if (actionName.equals("Erase"))
					{
						// Erasing needs exactly one selected IrregularROI.
						if (nSelectedROIs == 1)
						{
							ROI selectedROI = selectedROIs.get(0);
							if (selectedROI instanceof IrregularROI) // set ready to use the eraser
							{
								this.interactionType = InteractionType.ERASE;
								this.setInteractionROI(selectedROI);
								this.showStatus("click, hold and draw to erase; double-click to finish; Esc to cancel");
							} else
							{
								Beep.boop();
								this.showStatus("can only use eraser with Irregular ROIs");
							}
						} else
						{
							Beep.boop();
							this.showStatus("can only erase with one Irregular ROI selected");
						}
						this.refreshAfterROIChange();
					} else if (actionName.equals("Smooth Outline"))
					{
						int nSmoothable = 0;
						for (ROI roi : selectedROIs)
							if (roi instanceof IrregularROI)
								nSmoothable++;
						if (nSmoothable == 0)
						{
							Beep.boop();
							this.showStatus("invalid action");
							return;
						}

						// Any running interaction is cancelled before smoothing starts.
						this.cancelROIAction();
						this.showStatus("smoothing in progress ... please wait");

						// Only IrregularROI instances are smoothed; other ROIs in the selection
						// are left unchanged.
						for (ROI roi : selectedROIs)
							if (roi instanceof IrregularROI)
								((IrregularROI) roi).makeConvex(this, viewableImage.getPixelXSize(), viewableImage.getPixelYSize(),
									this.roiToolkitDialog.smoothingFactor);

						this.refreshAfterROIChange();
					} else if (nSelectedROIs > 1 && (actionName.equals("WaistedJoin") || actionName.equals("MakeHollow")))
					{
						// The clones are both the input to joinROIs or makeHollowROI and the list
						// that exchangeROIs removes.
						List<ROI> originalROIs = new LinkedList<>();
						for (ROI roi : selectedROIs)
							originalROIs.add(roi.clone());
						try
						{
							if (actionName.equals("WaistedJoin"))
								this.exchangeROIs(originalROIs, viewableImage.joinROIs(originalROIs), ROIEditAction.JOIN);
							else if (actionName.equals("MakeHollow"))
								this.exchangeROIs(originalROIs, viewableImage.makeHollowROI(originalROIs), ROIEditAction.MAKE_HOLLOW);

						} catch (ROIException e)
						{
							this.showError(e.getMessage());
						}
						this.redraw();
						this.refreshAfterROIChange();
					} else if (actionName.equals("SelectAcrossSlices"))
					{
						if (nSelectedROIs > 0)
							selectOverlappingROIs(selectedROIs);
					}
				} else // no ROIs selected
				{
					Beep.boop();
					this.showStatus("no ROIs selected");
				}
			}
		} else
		{
			Beep.boop();
			this.showStatus("invalid action");
		}
	}

	/**
	 * Select all ROIs that overlap the given selected ROIs in adjacent slices.
	 *
	 * @param selectedROIs the list of ROIs that are already selected.
	 */
	void selectOverlappingROIs(List<ROI> selectedROIs)
	{
		if (selectedROIs.size() > 0)
		{
			// Selection runs in a background worker, so this method returns before it completes.
			new MainDisplayFrame.OverlappingROISelectorWorker(this, selectedROIs).execute();
			this.showStatus("selecting overlapping ROIs in adjacent slices ...");
		} else
		{
			Beep.boop();
			this.showStatus("select one or more ROIs before selecting overlapping ROIs in adjacent slices");
			this.roiToolkitDialog.setMessage("select one or more ROIs before selecting overlapping ROIs in adjacent slices");
		}
	}


	/**
	 * Select the ROIs in the given slices.
	 *
	 * @param selectSliceIndex The option for selecting slices.
	 */
	void selectSliceROIs(int selectSliceIndex)
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage == null || this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
		{
			this.showStatus("invalid action");
		} else if (!viewableImage.isSliceable())
		{
			this.showStatus("select a slice first");
		} else
		{
			if (viewableImage.applySliceSelection(selectSliceIndex, this.roiToolkitDialog.isEditMode()))
				this.refresh(true);
			this.refreshAfterROIChange();
		}
	}

	/**
	 * Apply the ROI masks to all slices that contain ROIs.
	 *
	 * @param maskMode         How to apply the masking on the slice data.
	 * @param maskGaussianFWHM The mask value parameter.
	 * @param combineMode      How to combine the masks for all ROIs in the slice.
	 * @throws ROIException If there was a problem applying the mask.
	 */
	void applyMaskToSlices(MaskAction maskMode, double maskGaussianFWHM, CombineMode combineMode)
		throws ROIException
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null)
		{
			int nSlices = viewableImage.getTotalNSlices();

			// Each slice with at least one ROI is masked separately and empty slices are
			// untouched. An ROIException stops the loop, leaving the earlier slices already
			// masked.
			for (int sliceNumber = 0; sliceNumber < nSlices; sliceNumber++)
			{
				List<ROI> rois = viewableImage.getSliceROIs(sliceNumber);

				if (rois.size() > 0)
					this.maskImage(rois.get(0).getSlice(), rois, maskMode, maskGaussianFWHM, combineMode);
			}
		} else
			throw new ROIException("there is no image currently displayed");
	}

	/**
	 * Mask a slice of the current image with the given ROIs.
	 *
	 * @param sliceIndex       The index of the slice to mask (from zero to nSlices-1).
	 * @param rois             The ROIs in the slice.
	 * @param maskAction       How to apply the masking on the slice data.
	 * @param maskGaussianFWHM The mask value parameter.
	 * @param combineMode      How to combine the masks for all ROIs in the slice.
	 * @throws ROIException If there was a problem applying the mask.
	 */
	@Override
	public void maskImage(int sliceIndex, List<ROI> rois, MaskAction maskAction, double maskGaussianFWHM, CombineMode combineMode)
		throws ROIException
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null)
		{
			if (rois == null || rois.size() <= 0)
				throw new ROIException("there are no ROIs in this slice");
			try
			{
				// maskedSlices and maskSavedData are parallel lists. Entry i of maskSavedData
				// holds the data saved before slice maskedSlices.get(i) was masked, and both lists
				// are created together.
				if (this.maskedSlices == null || this.maskSavedData == null)
				{
					this.maskedSlices = new LinkedList<>();
					this.maskSavedData = new LinkedList<>();
				}
				this.busyCursors();

				try
				{
					this.maskedSlices.add(Integer.valueOf(sliceIndex));

					// store the contents, so that the mask can be undone
					this.maskSavedData.add(viewableImage.slices[sliceIndex].getPixelsCopy());

					int nCols = viewableImage.getNCols();
					int nRows = viewableImage.getNRows();

					// A slice's pixel offset is nCols * nRows * sliceIndex; for a 256 × 256 image,
					// slice 3 starts at 196608. The same offset is used for the ROI stats and
					// intensity profiles below.
					ROI.getStats(rois,
						viewableImage.getPix(),
						viewableImage.getPixelDataType(),
						nCols,
						nRows,
						nCols * nRows * sliceIndex,
						viewableImage.getPixelXSize(),
						viewableImage.getPixelYSize(),
						combineMode,
						maskAction,
						MaskMode.HALF,
						maskGaussianFWHM,
						complexMode);
					viewableImage.refreshSlice(sliceIndex, true, true);
					this.redrawSlice(sliceIndex, false);
					// Masking assumes the ROI Toolkit has been created.
					this.roiToolkitDialog.undoMaskButton.setEnabled(true);

					if (this.mprFrame != null)
					{
						this.mprFrame.reset();
						this.updateMPR();
					}
				} catch (InvalidImageException e)
				{
					throw new ROIException(e.getMessage(), e);
				}
			} finally
			{
				this.refreshAfterROIChange();
				this.readyCursors();
			}
		} else
			throw new ROIException("there is no image currently displayed");
	}

	/**
	 * Undo the masking actions.
	 */
	void undoMask()
	{
		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null)
			try
			{
				this.busyCursors();
				if (this.maskedSlices != null)
					for (int maskNumber = this.maskedSlices.size() - 1; maskNumber >= 0; maskNumber--)
					{
						int sliceNumber = this.maskedSlices.get(maskNumber).intValue();
						Object maskData = this.maskSavedData.get(maskNumber);

						// replace masked data with saved data
						viewableImage.slices[sliceNumber].setPixelsFrom(maskData);

						viewableImage.slices[sliceNumber].markDirty();
						viewableImage.refreshSlice(sliceNumber, true, false);
						this.redrawSlice(sliceNumber, false);
					}
				if (this.statisticsDialog != null && this.statisticsDialog.isVisible())
				{
					this.statisticsDialog.recalculate();
					this.statisticsDialog.repaint();
				}
			} catch (InvalidImageException e)
			{
				this.showError(e.getMessage());
			} finally
			{
				this.refreshAfterROIChange();
				if (this.profileDialog != null && this.profileDialog.isVisible())
					viewableImage.updateProfile(this.profileDialog);

				if (this.mprFrame != null)
				{
					this.mprFrame.reset();
					this.updateMPR();
				}

				this.readyCursors();
				// The lists are cleared and the undo button disabled even when restoring failed,
				// so a set of masks can be undone at most once.
				this.maskedSlices = null;
				this.maskSavedData = null;
				this.roiToolkitDialog.undoMaskButton.setEnabled(false);
			}
		else
			Beep.boop();
	}

	/**
	 * Update the profiles and roaming views for a point selected on the canvas.
	 * <p/>
	 * Does nothing in interactive mode.
	 *
	 * @param canvasPoint point in canvas coordinates
	 * @param clicked     if true, the frame has just been clicked
	 */
	@Override
	void updatePointSelection(Point canvasPoint, boolean clicked)
	{
		if (!this.isInteractiveMode())
		{
			ViewableImage viewableImage = this.getViewableImage();

			// update profile
			if (this.profileDialog != null && this.profileDialog.isVisible() && viewableImage != null)
			{
				List<ROI> pendingROIs = viewableImage.pendingROIs;
				// The profile line follows the mouse only on a click or when no ROIs are pending.
				if (clicked || pendingROIs == null || pendingROIs.size() == 0)
					viewableImage.dragProfileLine((int) canvasPoint.getX(), (int) canvasPoint.getY(),
						this.imagePane,
						this.profileDialog);
			}

			List<ROI> selectedROIs = viewableImage.getAllSelectedROIs();
			// Roaming views follow the mouse only while no ROI is selected.
			if (selectedROIs == null || selectedROIs.size() == 0)
				this.updateRoamingViews();

			// update ROI profiles
			if (this.roiToolkitDialog != null)
			{
				List<ROI> pendingROIs = viewableImage.pendingROIs;
				if (clicked || pendingROIs == null || pendingROIs.size() == 0)
					this.updateIntensityProfile();
			}
		}
	}

	/**
	 * See if this frame has any ROIs.
	 *
	 * @return true if the image has ROIs.
	 */
	boolean hasUnsavedROIs()
	{
		ViewableImage viewableImage = this.getViewableImage();
		return viewableImage != null && viewableImage.hasROIsInAnySlice();
	}

	/**
	 * See if the image in this frame has ROIs.
	 *
	 * @throws ROIException if there is no image loaded
	 */
	@Override
	public boolean hasCurrentROIs()
		throws ROIException
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage == null)
			throw new ROIException("no image is loaded");
		return viewableImage.hasROIsInAnySlice();
	}

	/**
	 * Get the current ROIs on this frame.
	 *
	 * @throws ROIException if there is no image loaded
	 */
	@Override
	public List<ROI> getROIs()
		throws ROIException
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage == null)
			throw new ROIException("no image is loaded");
		return viewableImage.getROIs();
	}

	/**
	 * Get the ROIs on a particular slice.
	 *
	 * @param sliceIndex The slice index, from 0 to nSlices-1
	 * @return the ROIs in that slice (may be an empty list)
	 */
	@Override
	public List<ROI> getROIs(int sliceIndex)
	{
		List<ROI> rois = new LinkedList<>();
		ViewableImage viewableImage = this.getViewableImage();
		// An invalid index or a missing image gives an empty list, never null.
		if (viewableImage != null && sliceIndex >= 0 && sliceIndex < viewableImage.getTotalNSlices())
			rois = viewableImage.slices[sliceIndex].getROIs();
		return rois;
	}

	/**
	 * Get the ROIs that have been deleted.
	 */
	@Override
	public List<ROI> getDeletedROIs()
		throws ROIException
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage == null)
			throw new ROIException("no image is loaded");
		return viewableImage.getAllDeletedROIs();
	}

	/**
	 * Get the deleted ROIs on a particular slice.
	 *
	 * @param slice The slice index, from 0 to nSlices-1
	 */
	@Override
	public List<ROI> getDeletedROIs(int slice)
		throws ROIException
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage == null)
			throw new ROIException("no image is loaded");
		if (slice < 0 || slice >= viewableImage.getTotalNSlices())
			throw new ROIException("invalid slice number: " + slice);
		return viewableImage.slices[slice].getDeletedROIs();
	}

	/**
	 * Get the currently selected ROIs on this frame.
	 *
	 * @return the selected ROIs, or an empty list if no image is loaded.
	 */
	@Override
	public List<ROI> getSelectedROIs()
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
			return viewableImage.getAllSelectedROIs();

		return new LinkedList<>();
	}

	/**
	 * Get the output for saving the current ROIs.
	 *
	 * @return A byte array representing the current ROIs, or null if no image is loaded.
	 * @throws IOException If there was a problem writing out the ROI output.
	 */
	@Override
	public byte[] getROIOutput()
		throws IOException
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
			return viewableImage.getROIFileBytes();

		return null;
	}

	boolean isInterpolatingOutline()
	{
		return (this.roiToolkitDialog != null && this.roiToolkitDialog.isInterpolating());
	}

	boolean isPreservingIntensity()
	{
		return (this.roiToolkitDialog != null && this.roiToolkitDialog.isPreserving());
	}

	/**
	 * Refresh anything that may be affected by the ROIs being changed.
	 */
	private void refreshAfterROIChange()
	{
		this.updateROIStats();
		this.updateIntensityProfile();
		this.updateROIDetail();
		this.updateIntensityProfile();
		this.updateRoamingViews();
		// update the ROI Toolkit
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null && this.roiToolkitDialog != null)
		{
			this.roiToolkitDialog.setImage(viewableImage, Jim.getRois());
			this.roiToolkitDialog.setMessage(Integer.toString(viewableImage.getTotalNROIs()) + " ROIs total");
		}
	}

	/**
	 * Update the ROI stats in the ROI Toolkit.
	 * <p/>
	 * This does nothing if the ROIToolkit is not visible.
	 */
	void updateROIStats()
	{
		if (this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
			return;
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
		{
			// get selected ROIs, or if no ROIs selected, get all the ROIs in the selected slice
			List<ROI> selectedROIs = viewableImage.getAllSelectedROIs();
			// With no selection, the stats cover all ROIs on the current slice.
			if (selectedROIs.size() == 0)
				selectedROIs = viewableImage.getSelectedSliceROIs();

			if (selectedROIs.size() > 0)
			{
				PixelDataType dataType = viewableImage.getPixelDataType();
				float pixelXSize = viewableImage.getPixelXSize();
				float pixelYSize = viewableImage.getPixelYSize();

				// calculate ROI statistics, if enabled
				ROIStats roiStats = null;
				// sliceNumber becomes null as soon as the ROIs span more than one slice.
				Integer sliceNumber = selectedROIs.get(0).getSlice();
				if (this.roiToolkitDialog.isStatsEnabled())
					try
					{
						int nCols = viewableImage.getNCols();
						int nRows = viewableImage.getNRows();
						List<ROIStats> allROIStats = new LinkedList<>();
						for (ROI roi : selectedROIs)
						{
							int z = roi.getSlice();
							if (sliceNumber != null && sliceNumber.intValue() != z)
								sliceNumber = null;
							ROIStats thisROIStats = roi.getStats(viewableImage.getPix(), dataType, nCols, nRows,
								nCols * nRows * z, pixelXSize, pixelYSize, complexMode);
							if (thisROIStats != null)
								allROIStats.add(thisROIStats);
						}
						// ROIs whose stats are null are left out of the cumulative figures.
						roiStats = ROIStats.getCumulativeStats(allROIStats, dataType);
					} catch (InvalidImageException e)
					{
						Beep.boop();
						this.showStatus(e.getMessage());
						this.showError(e.getMessage());
					}

				// This is also called with null stats when stats are disabled or failed, so the
				// toolkit still lists the ROIs.
				this.roiToolkitDialog.setROIStats(selectedROIs,
					roiStats,
					sliceNumber,
					viewableImage.getWindowRange(),
					pixelXSize,
					pixelYSize,
					dataType,
					complexMode);
				return;
			}
		}
		this.roiToolkitDialog.clearROIStats();
	}

	/**
	 * Update the ROI intensity profile for a single selected linear ROI.
	 */
	void updateIntensityProfile()
	{
		if (this.roiToolkitDialog == null ||
			this.roiToolkitDialog.intensityProfilePanel == null ||
			!this.roiToolkitDialog.intensityProfilePanel.isVisible())
			return;

		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
		{
			List<ROI> selectedROIs = viewableImage.getAllSelectedROIs();

			// A profile is shown only for a single selected LinearROI; in every other case it is
			// cleared.
			if (selectedROIs.size() == 1)
			{
				ROI selectedROI = selectedROIs.get(0);
				int nCols = viewableImage.getNCols();
				int nRows = viewableImage.getNRows();
				int sliceOffset = nCols * nRows * selectedROI.getSlice();

				// if appropriate, get the pixel intensity profile along the line
				if (selectedROI instanceof LinearROI)
				{
					try
					{
						Point2D[] intensityProfile = ((LinearROI) selectedROI).getIntensityProfile(
							viewableImage.getPix(),
							viewableImage.getPixelDataType(),
							nCols,
							nRows,
							sliceOffset,
							viewableImage.getPixelXSize(),
							viewableImage.getPixelYSize(),
							complexMode);
						this.roiToolkitDialog.setIntensityProfile(intensityProfile, viewableImage.getWindowRange(),
							viewableImage.getPixelDataType(), complexMode);
					} catch (InvalidImageException e)
					{
						Beep.boop();
						this.showStatus(e.getMessage());
						this.showError(e.getMessage());
					}
					return;
				}
			}
		}
		this.roiToolkitDialog.clearIntensityProfile();
	}

	/**
	 * Update the ROIToolkit widgets that display detail of a single selected ROI.
	 * This does nothing if the ROIToolkit is not visible.
	 */
	void updateROIDetail()
	{
		if ((this.roiToolkitDialog == null) || (!this.roiToolkitDialog.isVisible()))
			return;

		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage != null)
		{
			// get selected ROIs, or if no ROIs selected, get all the ROIs in the selected slice
			List<ROI> selectedROIs = viewableImage.getAllSelectedROIs();
			if (selectedROIs.size() == 0) // no ROIs selected
				selectedROIs = viewableImage.getSelectedSliceROIs();

			// Detail is shown only when exactly one ROI is involved: one selected, or none
			// selected and exactly one on the current slice.
			if (selectedROIs.size() == 1)
			{
				ROI roi = selectedROIs.get(0);
				this.roiToolkitDialog.setROIDetail(roi);
				return;
			}
		}

		this.roiToolkitDialog.setROIDetail((ROI) null);
	}

	/**
	 * Update the roaming responses of the analysis frames that are visible.
	 */
	void updateRoamingViews()
	{
		if (this.fitterDialog != null && this.fitterDialog.isVisible())
			this.fitterDialog.refreshFit(true);
		if (this.dynamicDialog != null && this.dynamicDialog.isVisible())
			this.dynamicDialog.updateRoamingResponse(true);
		if (this.perfusionDialog != null && this.perfusionDialog.isVisible())
			this.perfusionDialog.updateRoamingResponse(true);
		if (this.dceDialog != null && this.dceDialog.isVisible())
			this.dceDialog.updateRoamingResponse(true);
		if (this.timeSeriesDialog != null && this.timeSeriesDialog.isVisible())
			this.timeSeriesDialog.updateRoamingResponse(true);
		if (this.cardiacDialog != null && this.cardiacDialog.isVisible())
			this.cardiacDialog.updateRoamingResponse(true);
	}

	/**
	 * Load an ROI file into the current viewable image.
	 *
	 * @param roiFile The ROI file to load.
	 */
	void loadROIs(File roiFile)
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage == null)
		{
			this.showError("can't load ROIs - no image loaded");
			this.roiToolkitDialog.setMessage("no image loaded");
		} else
		{
			if (!roiFile.exists())
			{
				this.showError("ROI file " + roiFile.toString() + " does not exist");
				this.roiToolkitDialog.setMessage("ROI file does not exist");
			} else if (!roiFile.canRead())
			{
				this.showError("ROI file " + roiFile.toString() + " cannot be read");
				this.roiToolkitDialog.setMessage("ROI file cannot be read");
			} else
			{
				try
				{
					this.busyCursors();
					// The file name is recorded in the toolkit before loading, so it stays set
					// even if the load fails.
					this.roiToolkitDialog.setRoiFile(roiFile.toString());
					int nROIs = viewableImage.loadROIs(roiFile);
					if (nROIs > 0)
					{
						if (nROIs == 1)
							this.roiToolkitDialog.setMessage("one ROI loaded from " + roiFile.getName());
						else
							this.roiToolkitDialog.setMessage(Integer.toString(nROIs)
								+ " ROIs loaded from " + roiFile.getName());
					} else
					{
						this.showError("no ROIs loaded from " + roiFile.getName());
						this.roiToolkitDialog.setMessage("no ROIs loaded");
					}
				} catch (IOException e)
				{
					this.showError("problem loading ROIs: " + e.getMessage());
					this.roiToolkitDialog.setMessage("problem loading ROIs");
				} catch (ROIException e)
				{
					this.showError("problem loading ROIs: " + e.getMessage());
					this.roiToolkitDialog.setMessage("problem loading ROIs");
				} finally
				{
					this.redraw(); // redraw ROIs on screen
					this.refreshAfterROIChange();
					this.readyCursors();
				}
			}
		}
	}

	/**
	 * Save the displayed ROIs to a given file.
	 *
	 * @param roiFile    The file to save the ROIs to.
	 * @param allColours If true, the ROIs of each colour are saved to a separate file.
	 * @param overwrite  If true, the user is not queried about an existing file, and it is overwritten.
	 * @return The ROI file if the save was started, or null otherwise.
	 */
	File saveROIs(File roiFile, boolean allColours, boolean overwrite)
	{
		try
		{
			// Used only to check that the name is valid; the canonical path itself is discarded.
			roiFile.getCanonicalPath();
		} catch (IOException e)
		{
			this.showError("invalid file name \"" + roiFile.getAbsolutePath() + "\": " + e.getMessage());
			this.roiToolkitDialog.setMessage("save of ROIs failed");
			return null;
		}

		// Per-colour saves never prompt and always start new files, because append stays false.
		if (allColours)
			overwrite = true;

		boolean append = false;

		// query the user if the file already exists
		if (!overwrite && roiFile.exists())
		{
			// On Windows only Overwrite and Cancel are offered; on other platforms Append is a
			// third choice.
			if (Platform.isWindows())
			{
				Object[] winOptions = {"Overwrite", "Cancel"};
				int result = JOptionPane.showOptionDialog(this.roiToolkitDialog,
					"Warning: ROI file " + roiFile.getName() + " already exists",
					"Select an option",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,  // no custom icon
					winOptions,
					winOptions[0]);
				switch (result)
				{
					case 0:
						break;
					default:
						return null; // user has cancelled
				}
			} else
			{
				Object[] unixOptions = {"Overwrite", "Append", "Cancel"};
				int result = JOptionPane.showOptionDialog(this.roiToolkitDialog,
					"Warning: ROI file " + roiFile.getName() + " already exists",
					"Select an option",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,  // no custom icon
					unixOptions,
					unixOptions[0]);
				switch (result)
				{
					case 0: // Overwrite
						break;
					case 1: // Append
						append = true;
						break;
					default:
						return null; // user has cancelled
				}
			}
		}

		try
		{
			this.busyCursors();

			ViewableImage viewableImage = this.getViewableImage();
			List<ROI> rois = viewableImage.getROIs();
			// Deleted ROIs are saved along with the live ones.
			rois.addAll(viewableImage.getAllDeletedROIs()); // save deleted ROIs as well
			// While the cardiac frame is visible, one radial divider per slice location is saved
			// with the ROIs.
			if (this.cardiacDialog != null && this.cardiacDialog.isVisible())
			{
				viewableImage.getTotalNSlices();
				try
				{
					int nLocations = this.cardiacDialog.countSliceLocations();
					for (int location = 0; location < nLocations; location++)
						rois.add(this.cardiacDialog.getDivider(location));
				} catch (InvalidArgumentException e)
				{
					this.showError(e.getMessage());
					this.showStatus(e.getMessage());
					return null;
				}
			}
			if (allColours)
			{
				// write each colour to a separate file
				for (byte colour = 0; colour < 9; colour++)
				{
					List<ROI> roisToSave = new LinkedList<>();
					for (ROI roi : rois)
						if (roi.getUserColour() == colour)
							roisToSave.add(roi);
					if (roisToSave.size() > 0)
					{
						String roiFileName = FileUtils.addSuffix(roiFile.toString(), "_C" + Byte.toString(colour));
						// The stream is handed to the worker and not closed here; autoflush
						// flushes it on each println.
						PrintStream roiStream = new PrintStream(new FileOutputStream(roiFileName, append), true);
						new MainDisplayFrame.ROIWriterWorker(roisToSave, roiStream, viewableImage.getSuggestedFileName(), allColours, this).execute();
					}
				}
			} else
			{
				PrintStream roiFileStream = new PrintStream(new FileOutputStream(roiFile.toString(), append), true);
				MainDisplayFrame.ROIWriterWorker worker = new MainDisplayFrame.ROIWriterWorker(rois, roiFileStream, viewableImage.getSuggestedFileName(), allColours, this);
				// The modified flag is cleared when the write starts, before the worker finishes.
				if (!allColours)
					viewableImage.setModified(false);
				worker.execute();
			}
			this.showStatus("save of ROIs in progress ...");
		} catch (IOException e)
		{
			this.showError("save of ROIs failed: " + e.getMessage());
			this.roiToolkitDialog.setMessage("save of ROIs failed");
			return null;
		} finally
		{
			this.readyCursors();
		}

		// The name passed in is returned even in per-colour mode, where the files written carry
		// colour suffixes.
		return roiFile;
	}


	/**
	 * Get the radial divider with a given index from the cardiac analysis frame.
	 *
	 * @param index the index of the divider.
	 * @return the RadialDivider, or null if the cardiac analysis frame is not visible.
	 */
	RadialDivider getRadialDivider(int index)
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null && this.cardiacDialog != null && this.cardiacDialog.isVisible())
			return this.cardiacDialog.getDivider(index, viewableImage.getTotalNSlices());
		else
			return null;
	}

	/**
	 * Saves the current ROI statistics to a file.
	 *
	 * @param statsFile          The file to save to.
	 * @param useStandardDivider The type of statistics to write.
	 * @param dumpPixelData      If true, also write the optional histogram, profile and summary output.
	 */
	void saveROIStats(File statsFile, StatsType useStandardDivider, boolean dumpPixelData)
	{
		boolean append = false;

		// Unlike saveROIs, Append is offered on every platform.
		if (statsFile.exists())
		{
			Object[] unixOptions = {"Overwrite", "Append", "Cancel"};
			int result = JOptionPane.showOptionDialog(this.roiToolkitDialog,
				"Warning: Stats file " + statsFile.getName() + " already exists",
				"Select an option",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,  // no custom icon
				unixOptions,
				unixOptions[0]);
			switch (result)
			{
				case 0: // Overwrite
					append = false;
					break;

				case 1: // Append
					append = true;
					break;

				default:
					return; // user has cancelled save
			}
		}


		try
		{
			this.busyCursors();

			PrintStream statsStream;
			try
			{
				statsStream = new PrintStream(new FileOutputStream(statsFile.getAbsolutePath(), append), true);
			} catch (IOException e)
			{
				this.showError("write of ROI stats failed: " + e.getMessage());
				this.roiToolkitDialog.setMessage("write of ROI stats failed");
				this.showStatus("write of ROI stats failed");
				return;
			}

			// These defaults apply only when there is no toolkit. Histogram, profile and summary
			// output also require dumpPixelData.
			boolean doMean = true;
			boolean doCount = true;
			boolean doStdDev = true;
			boolean doMin = true;
			boolean doMax = true;
			boolean doSum = true;
			boolean doArea = true;
			boolean doVolume = true;
			boolean doRange = false;
			boolean doMedian = true;
			boolean doHistogram = false;
			boolean doProfile = false;
			boolean doStdDevSlice = false;
			if (this.roiToolkitDialog != null)
			{
				doMean = this.roiToolkitDialog.statsOptions.isMeanShown();
				doCount = this.roiToolkitDialog.statsOptions.isCountShown();
				doStdDev = this.roiToolkitDialog.statsOptions.isStdDevShown();
				doMin = this.roiToolkitDialog.statsOptions.isMinShown();
				doMax = this.roiToolkitDialog.statsOptions.isMaxShown();
				doSum = this.roiToolkitDialog.statsOptions.isSumShown();
				doArea = this.roiToolkitDialog.statsOptions.isAreaShown();
				doVolume = this.roiToolkitDialog.statsOptions.isVolumeShown();
				doRange = this.roiToolkitDialog.statsOptions.isRangeShown();
				doMedian = this.roiToolkitDialog.statsOptions.isMedianShown();
				doHistogram = dumpPixelData && this.roiToolkitDialog.statsOptions.isHistogramShown();
				doProfile = dumpPixelData && this.roiToolkitDialog.statsOptions.isProfileShown();
				doStdDevSlice = dumpPixelData && this.roiToolkitDialog.statsOptions.isSummaryShown();
			}
			MainDisplayFrame.ROIStatsPrinterWorker printerWorker = new MainDisplayFrame.ROIStatsPrinterWorker(this,
				this.getViewableImage(),
				statsStream,
				useStandardDivider,
				doMean,
				doCount,
				doStdDev,
				doMin,
				doMax,
				doSum,
				doArea,
				doVolume,
				doRange,
				doMedian,
				doHistogram,
				doProfile,
				doStdDevSlice,
				statsFile.getName());
			this.showStatus("write of ROI statistics in progress ...");
			printerWorker.execute();
		} finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Saves the current ROI intensities to a file.
	 *
	 * @param intensitiesFile The file to save to.
	 */
	void saveROIIntensities(File intensitiesFile)
	{
		boolean append = false;

		if (intensitiesFile.exists())
		{
			Object[] unixOptions = {"Overwrite", "Append", "Cancel"};
			int result = JOptionPane.showOptionDialog(this.roiToolkitDialog,
				"Warning: Intensities file " + intensitiesFile.getName() + " already exists",
				"Select an option",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,  // no custom icon
				unixOptions,
				unixOptions[0]);
			switch (result)
			{
				case 0: // Overwrite
					append = false;
					break;

				case 1: // Append
					append = true;
					break;

				default:
					return; // user has cancelled save
			}
		}


		try
		{
			this.busyCursors();

			PrintStream intensitiesStream;
			try
			{
				intensitiesStream = new PrintStream(new FileOutputStream(intensitiesFile.getAbsolutePath(), append), true);
			} catch (IOException e)
			{
				this.showError("write of ROI intensities failed: " + e.getMessage());
				this.roiToolkitDialog.setMessage("write of ROI intensities failed");
				this.showStatus("write of ROI intensities failed");
				return;
			}

			// These defaults apply only when there is no toolkit.
			boolean doCount = true;
			boolean doStdDev = true;
			if (this.roiToolkitDialog != null)
			{
				doCount = this.roiToolkitDialog.statsOptions.isCountShown();
				doStdDev = this.roiToolkitDialog.statsOptions.isStdDevShown();
			}
			MainDisplayFrame.ROIIntensitiesPrinterWorker printerWorker = new MainDisplayFrame.ROIIntensitiesPrinterWorker(this,
				this.getViewableImage(),
				intensitiesStream,
				doCount,
				doStdDev,
				intensitiesFile.getName());
			this.showStatus("write of ROI intensities in progress ...");
			printerWorker.execute();
		} finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Run the ROI totaliser.
	 */
	void runROITotaliser()
	{
		if (this.getViewableImage() != null)
			try
			{
				ROITotaliserWorker vgw = new ROITotaliserWorker(this);
				this.showStatus("totaliser in progress ...");
				this.roiToolkitDialog.setMessage("totaliser in progress ...");
				vgw.execute();
			} catch (InvalidArgumentException e)
			{
				this.showError(e.getMessage());
				this.showStatus(e.getMessage());
				this.roiToolkitDialog.setMessage(e.getMessage());
			}
		else
		{
			this.showError("no ROIs to totalise");
			this.showStatus("no ROIs to totalise");
			this.roiToolkitDialog.setMessage("no image is loaded");
		}
	}

	/**
	 * See if the ROIs are changed and unsaved.
	 *
	 * @return true if ROIs are changed and unsaved.
	 */
	boolean hasUnsavedROIChanges()
	{
		ViewableImage viewableImage = this.getViewableImage();
		// ROIs must be present as well as modified, so an image whose ROIs have all been removed
		// does not count.
		return (viewableImage != null && viewableImage.hasROIsInAnySlice() && viewableImage.isROIsModified());
	}

	/**
	 * See if this image is changed and unsaved.
	 *
	 * @return true if this image has unsaved edits.
	 */
	boolean hasUnsavedImageEdits()
	{
		ViewableImage viewableImage = this.getViewableImage();
		return (viewableImage != null && viewableImage.isDataModified());
	}

	/**
	 * Enters or leaves interactive mode: while interacting, the File and Tools menus are disabled.
	 *
	 * @param interactive true when an interaction starts, false when it ends.
	 */
	void setInteractive(boolean interactive)
	{
		this.fileMenu.setEnabled(!interactive);
		this.toolsMenu.setEnabled(!interactive);
	}

	/**
	 * Prepares the frame for the typing of a text ROI.
	 */
	void prepareTextEntry()
	{
		this.imagePane.getCanvas().requestFocus();
		this.showStatus("type text - press <Enter> to finish; Esc to cancel");
	}

	/**
	 * Re-renders the volume in the 3D viewer, if it is open, after the ROIs have changed.
	 */
	void doVolumeRender()
	{
		if (MainDisplayFrame.viewer3D != null && MainDisplayFrame.viewer3D.isVisible())
			MainDisplayFrame.viewer3D.getCanvas3D().repaint();
	}

	/**
	 * Selects or deselects all the ROIs in a slice, and redraws the slice.
	 *
	 * @param sliceIndex the index of the slice.
	 * @param select     true to select the ROIs, false to deselect them.
	 */
	void selectROIsInSlice(int sliceIndex, boolean select)
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null && sliceIndex >= 0 && sliceIndex < viewableImage.getTotalNSlices())
		{
			boolean editable = this.roiToolkitDialog != null && this.roiToolkitDialog.isEditMode();
			for (ROI roi : viewableImage.slices[sliceIndex].selectAllROIs(select, editable))
				viewableImage.applyROIState(roi);
			viewableImage.slices[sliceIndex].clearOverlay();
			this.redrawSlice(sliceIndex, false);
		}
	}

	boolean isInteractiveMode()
	{
		return (this.interactionROI != null ||
			this.roiClassToCreate != null ||
			this.intensityPickMode ||
			this.paintMode);
	}

	/**
	 * Gets the class of the ROI currently being interacted with or created.
	 *
	 * @return The class of the current ROI, or null if none.
	 */
	private Class getCurrentROIClass()
	{
		if (this.interactionROI != null)
			return this.interactionROI.getClass();
		else
			return this.roiClassToCreate;
	}

	/**
	 * Sets the ROI to interact with.
	 *
	 * @param interactionROI The interactive ROI, or null to finish or cancel the interaction.
	 */
	private void setInteractionROI(ROI interactionROI)
	{
		// Clearing roiClassToCreate ensures at most one of interactionROI and roiClassToCreate is
		// set.
		this.roiClassToCreate = null;
		this.interactionROI = interactionROI;
		if (interactionROI == null)
			this.readyCursors();
		else
			this.busyCursorsForROIs();

		this.controls.reset();

		final boolean interacting = (interactionROI != null);
		this.setInteractive(interacting);
		if (this.roiToolkitDialog != null)
			this.roiToolkitDialog.setEditState(interacting, this.getViewableImage(), Jim.getRois(), this.maskedSlices != null);
	}

	/**
	 * Start the interactive creation of a new ROI.
	 * <p/>
	 * The ROI creation can be cancelled with the cancelROIAction() method.
	 *
	 * @param roiClassToCreate The class of the ROI to create.
	 */
	void startCreatingROI(Class<? extends ROI> roiClassToCreate)
	{
		this.interactionROI = null;
		this.roiClassToCreate = roiClassToCreate;
		try
		{
			// getDeclaredMethod finds only methods declared by the class itself, not inherited
			// ones. Every ROI class passed here must therefore declare its own
			// getCreateInteractionType.
			Method method = roiClassToCreate.getDeclaredMethod("getCreateInteractionType", (Class[]) null);
			// The method is invoked as a static method, so the target object passed to invoke is
			// ignored.
			this.interactionType = (InteractionType) method.invoke(roiClassToCreate, (Object[]) null);
		} catch (NoSuchMethodException e)
		{
			throw new InternalError("couldn't invoke getCreateInteractionType on " +
				roiClassToCreate.getSimpleName() + ": " +
				e.getMessage());
		} catch (InvocationTargetException e)
		{
			throw new InternalError("couldn't invoke getCreateInteractionType on " +
				roiClassToCreate.getSimpleName() + ": " +
				e.getMessage());
		} catch (IllegalAccessException e)
		{
			throw new InternalError("couldn't invoke getCreateInteractionType on " +
				roiClassToCreate.getSimpleName() + ": " +
				e.getMessage());
		}

		// interactionType must be set above before this switch runs.
		switch (this.interactionType)
		{
			// CLICK is accepted only for ContourROI and Marker. Any other class with that
			// interaction type raises InternalError.
			case CLICK:
				// this is used by ContourROI and Marker
				if (roiClassToCreate.equals(ContourROI.class))
				{
					if (this.roiToolkitDialog != null)
						switch (this.roiToolkitDialog.getContourMode())
						{
							case EDGE_SEEKING:
								this.showStatus("click on an edge on the selected slice; Esc to cancel");
								break;
							case UNDER_MOUSE:
							case FIXED:
								this.showStatus("click on the selected slice at the contour start point; Esc to cancel");
								break;
							case MOUSE_MINUS_DELTA:
								this.showStatus("click mouse in interior of hyperintense feature to be contoured; Esc to cancel");
								break;
							case MOUSE_PLUS_DELTA:
								this.showStatus("click mouse in interior of hypointense feature to be contoured; Esc to cancel");
								break;
							default:
								this.showStatus("unknown contour mode: " + this.roiToolkitDialog.getContourMode());
								break;
						}
				} else if (roiClassToCreate.equals(Marker.class))
					this.showStatus("click on the image; Esc to cancel");
				else
					throw new InternalError("cannot handle ROI " + roiClassToCreate.getName() + " in createROIInteractive(ROI)");
				break;

			case CLICK_TYPE:
				this.showStatus("click on the image and type text; <Enter> to finish; Esc to cancel");
				break;

			case CLICK_DRAG:
				this.showStatus("click, hold and drag to define; Esc to cancel");
				break;

			case CLICK_OUTLINE:
				this.showStatus("click or trace points around the shape; Esc to cancel");
				break;

			case CLICK_POINTS:
				this.showStatus("click on points around the shape; Esc to cancel");
				break;

			default:
				this.showStatus("I can't help you: I don't know what your're trying to do");
				break;
		}

		this.busyCursorsForROIs();
		this.controls.reset();
		this.setInteractive(true);
		// ROI creation expects the ROI Toolkit to exist.
		this.roiToolkitDialog.setEditState(true, this.getViewableImage(), Jim.getRois(), this.maskedSlices != null);
	}

	/**
	 * Start intensity pick interaction mode.
	 * Use cancelROIAction() to finish.
	 */
	void startIntensityPick()
	{
		// An image and the ROI Toolkit are both expected here. Any existing ROI selection is
		// cleared.
		this.setCursor(Platform.pickCursor);
		this.roiToolkitDialog.setCursor(Platform.pickCursor);
		this.intensityPickMode = true;
		this.setInteractive(true);
		this.getViewableImage().selectAllROIs(false, this.roiToolkitDialog.isEditMode());
		this.roiToolkitDialog.setEditState(true, this.getViewableImage(), Jim.getRois(), this.maskedSlices != null);
		this.showStatus("click to pick intensity from image");
		this.roiToolkitDialog.setMessage("click to pick intensity from image");
	}

	/**
	 * Start painting interaction mode.
	 * Use cancelROIAction() to finish.
	 */
	void startPainting()
	{
		this.setCursor(Platform.getBrushCursor(this.roiToolkitDialog.getBrushSize()));
		this.roiToolkitDialog.setCursor(Platform.getBrushCursor(this.roiToolkitDialog.getBrushSize()));
		this.paintMode = true;
		// A new set is created for each painting session; cancelROIAction writes its pixels back.
		this.paintedPixels = new TreeSet<>();
		this.setInteractive(true);
		this.getViewableImage().selectAllROIs(false, this.roiToolkitDialog.isEditMode());
		this.roiToolkitDialog.setEditState(true, this.getViewableImage(), Jim.getRois(), this.maskedSlices != null);
		this.showStatus("paint on image; double-click to finish; Esc to cancel");
		this.roiToolkitDialog.setMessage("paint on image; double-click to finish; Esc to cancel");
	}

	/**
	 * Cancel any current interactive action.
	 */
	void cancelROIAction()
	{
		ViewableImage viewableImage = this.getViewableImage();

		// Nothing happens unless an image is loaded and some interaction is active.
		if (viewableImage != null && this.isInteractiveMode())
		{
			this.cursorOverride = false;

			Graphics g = this.getZoomControl().getCanvas().getGraphics();

			try
			{
				if (this.interactionType == InteractionType.CLICK)
				{
					if (this.contourWorker != null && !this.contourWorker.isDone())
					{
						// After cancel(true), get() waits for the worker to end, and a
						// CancellationException is the expected result.
						this.contourWorker.cancel(true);
						try
						{
							this.contourWorker.get();
						} catch (InterruptedException e)
						{
							this.showStatus("interrupted");
						} catch (CancellationException e)
						{
							this.showStatus("cancelled");
						} catch (ExecutionException e)
						{
							this.showStatus(e.getMessage());
						}
					}
					viewableImage.drawROIs(g);
				} else if (this.interactionType == InteractionType.CLICK_TYPE)
					viewableImage.enterText(this, g, (Point) null, false, (Character) null);
				else if (this.interactionType == InteractionType.CLICK_DRAG)
					viewableImage.defineLineROIClick(this, g, null, false, false);
				else if (this.interactionType == InteractionType.CLICK_OUTLINE)
					viewableImage.defineIrregularROIClick(this.getCurrentROIClass(), this, g, null, false, false);
				else if (this.interactionType == InteractionType.CLICK_POINTS)
					viewableImage.defineSplineROIClick(this, g, null, false, false);
				else if (this.interactionType == InteractionType.ERASE)
					viewableImage.eraseAt(g, (Point) null, 0);
				else if (this.paintMode && this.paintedPixels != null)
					try
					{
						// For painting, each recorded pixel value is written back and every
						// touched slice is refreshed once.
						TreeSet<Integer> modifiedSlices = new TreeSet<>();
						for (Pixel pixel : this.paintedPixels)
						{
							viewableImage.setPixelAt(pixel.value, new Point2D.Double(pixel.column, pixel.row), pixel.slice);
							modifiedSlices.add(pixel.slice);
						}
						for (Integer sliceIndex : modifiedSlices)
							viewableImage.refreshSlice(sliceIndex.intValue(), true, true);
					} catch (SliceOutOfRangeException | InvalidImageException e)
					{
						// do nothing
					}
			} catch (ROIException e)
			{
				// do nothing
			} catch (NoSliceSelectedException e)
			{
				// do nothing
			} catch (CancelledException e)
			{
				// do nothing
			} finally
			{
				// The finally block clears every interaction flag even when an exception was
				// swallowed above, so the frame always leaves interactive mode.
				// setInteractionROI(null) runs before paintMode and intensityPickMode are cleared,
				// which is why readyCursors is called again afterwards to pick the default cursor.
				this.redraw();
				this.setInteractionROI((ROI) null);
				this.roiClassToCreate = null;
				this.interactionType = null;
				this.paintMode = false;
				this.intensityPickMode = false;
				this.readyCursors();
				if (this.roiToolkitDialog != null)
					this.readyCursors();
			}
			this.showStatus("action cancelled");
		}
	}

	boolean isCursorOverride()
	{
		return this.cursorOverride;
	}


	/**
	 * Lock or unlock the ROIs, and set the ROI Toolkit's edit state accordingly.
	 *
	 * @param lock If true, lock the ROIs; if false unlock them.
	 */
	@Override
	public void setROIsLocked(boolean lock)
	{
		ViewableImage viewableImage = this.getViewableImage();

		// With no image loaded the call is ignored and the lock flag keeps its old value,
		// including when beginROITask calls it.
		if (viewableImage == null)
			return;

		// This is the same lock loadImage holds while choosing the initial slice.
		synchronized (viewableImage)
		{
			this.roisLocked = lock;
			if (this.roiToolkitDialog != null)
				if (lock)
					this.roiToolkitDialog.setEditState(lock, null, null, this.maskedSlices != null);
				else
					this.roiToolkitDialog.setEditState(lock, viewableImage, Jim.getRois(), this.maskedSlices != null);
		}
	}

	/**
	 * See if ROIs are locked.
	 *
	 * @return true iff ROIs are currently locked.
	 */
	boolean isROIsLocked()
	{
		return this.roisLocked;
	}

	/**
	 * Mark the start of a background task that works with the ROIs, locking them.
	 */
	void beginROITask()
	{
		// The ROIs are locked before the task is counted. endROITask does not unlock; that is left
		// to a later setROIsLocked(false). Because the frame and the image each keep a count, each
		// begin must be matched by exactly one end while the same image is loaded.
		this.setROIsLocked(true);
		this.busyTaskCount.incrementAndGet();

		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
			viewableImage.roiTaskCount.incrementAndGet();
	}

	/**
	 * Mark the end of a background task that works with the ROIs.
	 */
	void endROITask()
	{
		// The frame's count feeds hasBusyTasks, which setVisible(false) checks before closing.
		this.busyTaskCount.decrementAndGet();

		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
			viewableImage.roiTaskCount.decrementAndGet();
	}

	/**
	 * See if there are background tasks working with the ROIs.
	 *
	 * @return true if there is a busy task.
	 */
	boolean hasBusyTasks()
	{
		return this.busyTaskCount.get() > 0;
	}

	/////////////////////////// MovieFrame ///////////////////////

	/**
	 * Open the Movie Frame.
	 * <p/>
	 * Only one movie frame is created. The user is offered to view the current image as a movie
	 * if the movie frame has no image, shows a different image, or the current image has been edited.
	 */
	void showMovie()
	{
		if (MasterMainDisplayFrame.movieFrame == null) // frame not yet created
			MasterMainDisplayFrame.movieFrame = new MovieFrame(this);

		ViewableImage currentImage = this.getViewableImage();
		// && binds tighter than ||. The user is therefore asked when the movie frame has no image,
		// when both image locations are known and differ, or when the current image has been
		// edited. If this frame has no image, the question is never asked.
		if (currentImage != null &&
			(MasterMainDisplayFrame.movieFrame.getViewableImage() == null ||
				this.getImageLocation() != null &&
					MasterMainDisplayFrame.movieFrame.getImageLocation() != null &&
					!this.getImageLocation().equals(MasterMainDisplayFrame.movieFrame.getImageLocation()) ||
				currentImage != null && currentImage.isDataModified()))
			switch (JOptionPane.showConfirmDialog(this, "Do you want to view the current image as a movie?"))
			{
				case JOptionPane.YES_OPTION:
					MasterMainDisplayFrame.movieFrame.setColourMapping(this.colourMappingSelector.getSelectedColourMapping(),
						this.colourMappingSelector.getInverted());
					try
					{
						ViewableMovie movieImage = new ViewableMovie(currentImage,
							(ImageLoaderWorker) null,
							this.colourMappingSelector.getSelectedColourMapping(),
							this.colourMappingSelector.getInverted(),
							this.complexMode,
							MasterMainDisplayFrame.movieFrame);
						MasterMainDisplayFrame.movieFrame.loadMovie(movieImage, this.getImageLocation(), this.colourMappingSelector.getNativeColourMapping());
					} catch (InvalidImageException e)
					{
						this.showError("image could not be loaded: " + e.getMessage());
						this.showStatus("image could not be loaded");
						return;
					} catch (CancelledException e) // user has cancelled
					{
						this.showStatus("image load cancelled");
						return;
					}
					break;
				// NO shows the movie frame with whatever it already holds. Cancel or closing the
				// dialog returns without showing it.
				case JOptionPane.NO_OPTION:
					break;
				default:
					return;
			}
		MasterMainDisplayFrame.movieFrame.setState(Frame.NORMAL);
		MasterMainDisplayFrame.movieFrame.setVisible(true);
		MasterMainDisplayFrame.movieFrame.repaint();
	}

	/**
	 * Open the DTI analysis frame.
	 * The frame is reused if it is already open.
	 */
	void showDiffusion()
	{
		// diffusionDialog is static, so all frames share one window, owned by the first frame that
		// opened it.
		if (MainDisplayFrame.diffusionDialog == null) // frame not yet created
			MainDisplayFrame.diffusionDialog = new com.velsavia.apps.diffusion.DiffusionFrame(this);
		MainDisplayFrame.diffusionDialog.setState(Frame.NORMAL);
		MainDisplayFrame.diffusionDialog.setVisible(true);
	}

	/**
	 * Open the 3D viewer.
	 * The frame is reused if it is already open.
	 */
	void show3DViewer()
	{
		// viewer3D is static, so all frames share one viewer, owned by the first frame that opened
		// it.
		if (MainDisplayFrame.viewer3D == null) // frame not yet created
			MainDisplayFrame.viewer3D = new ImageDisplayFrame3D(this);
		MainDisplayFrame.viewer3D.setState(Frame.NORMAL);
		MainDisplayFrame.viewer3D.setVisible(true);
	}

	@Override
	void showDisclaimer()
	{
		new DisclaimerDialog(this);
	}

	/**
	 * Set the colour mapping, and update the MPR frame.
	 *
	 * @param colourMapping The colour mapping to set.
	 * @param invert        True if the colour mapping should be inverted, false otherwise.
	 */
	@Override
	public void setColourMapping(ColourMapping colourMapping, boolean invert)
	{
		super.setColourMapping(colourMapping, invert);
		if (this.mprFrame != null)
		{
			// The overlay contrast is pushed to the MPR frame before the colour mapping.
			this.updateMPROverlay();
			this.mprFrame.setColourMapping(colourMapping, invert);
		}
	}

	@Override
	public void overlayChanged()
	{
		super.overlayChanged();
		if (this.mprFrame != null)
		{
			this.mprFrame.refreshOverlay();
			this.updateMPROverlay();
		}
	}

	@Override
	public void reportStatus(String status)
	{
		super.reportStatus(status);
		// Every status report also refreshes the ROI stats.
		this.updateROIStats();
	}

	/**
	 * Refresh the display after the displayed slice has changed.
	 */
	void refreshSliceDisplay()
	{
		this.refreshDisplay();
		this.updateControlStates();

		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
		{
			viewableImage.resetSliceDisplay(this.imagePane.getCanvas().getGraphics());
			final boolean sliceChanged = viewableImage.isSliceChanged();
			final Integer sliceNumber = viewableImage.getSelectedSlice();
			if (sliceNumber != null)
			{
				// The status message appears only when the slice actually changed, and uses a
				// one-based number.
				if (sliceChanged)
					this.showStatus("slice " + (sliceNumber.intValue() + 1) + " selected");
				if (this.particleDialog != null)
					this.particleDialog.exportButton.setEnabled(true);
				if (this.infoViewer != null && this.infoViewer.isVisible() && this.infoViewer instanceof MainInfoViewerFrame)
					((MainInfoViewerFrame) this.infoViewer).setSliceInfo(sliceNumber.intValue(), viewableImage.getSliceHtmlDescription());

				this.updateMPROverlay();
			} else
			{
				this.showStatus("no slice selected");
				if (this.particleDialog != null)
					this.particleDialog.exportButton.setEnabled(false);
				// With no slice selected, the info viewer gets slice 0 and no description.
				if (this.infoViewer != null && this.infoViewer.isVisible() && this.infoViewer instanceof MainInfoViewerFrame)
					((MainInfoViewerFrame) this.infoViewer).setSliceInfo(0, null);
			}

			if (this.referenceImageDialog != null && this.referenceImageDialog.isVisible())
				this.referenceImageDialog.positionWindow();

		}
	}

	/**
	 * Update the image and clipboard ROIs shown in the ROI Toolkit.
	 */
	void refreshImageState()
	{
		if (this.roiToolkitDialog != null)
			this.roiToolkitDialog.setImage(this.getViewableImage(), Jim.getRois());

	}

	/**
	 * Set the cursor appropriate to the current interaction mode.
	 */
	@Override
	public void readyCursors()
	{
		Cursor setCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		// The interactive cursors have a priority order: intensity pick, then override, then paint
		// brush, then the general interaction cursor. Outside interactive mode the default cursor
		// is used.
		if (this.isInteractiveMode())
		{
			if (this.intensityPickMode)
				setCursor = Platform.pickCursor;
			else if (this.isCursorOverride())
				setCursor = Platform.overrideCursor;
			else if (this.paintMode)
				setCursor = Platform.getBrushCursor(this.roiToolkitDialog.getBrushSize());
			else
				setCursor = Platform.interactionCursor;
		}
		this.setCursor(setCursor);
		if (this.roiToolkitDialog != null)
			this.roiToolkitDialog.setCursor(setCursor);
	}

	/**
	 * Set the cursor to busy.
	 */
	@Override
	public void busyCursors()
	{
		super.busyCursors();
		if (this.roiToolkitDialog != null)
			this.roiToolkitDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}


	@Override
	public void busyCursorsForROIs()
	{
		super.busyCursorsForROIs();
		if (this.roiToolkitDialog != null)
			this.roiToolkitDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	@Override
	public void busyCursorsForOverlay()
	{
		super.busyCursorsForOverlay();
		if (this.roiToolkitDialog != null)
			this.roiToolkitDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Start contouring from the mouse point, or from the last pressed point in the click-based contour modes.
	 *
	 * @param singleShot If true, the contouring is not persistent.
	 */
	final void contourAtPoint(boolean singleShot)
	{
		Point pressPoint = this.lastMousePoint;

		ViewableImage viewableImage = this.getViewableImage();

		if (viewableImage == null || this.roiToolkitDialog == null || !this.roiToolkitDialog.isVisible())
		{
			Beep.boop();
			this.showStatus("invalid action");
		} else
		{
			ContourMode contourMode = this.roiToolkitDialog.getContourMode();
			// In these click-based modes the last recorded point is the seed; the other modes use
			// the current mouse point.
			if ((contourMode == ContourMode.MOUSE_PLUS_DELTA ||
				contourMode == ContourMode.MOUSE_MINUS_DELTA ||
				contourMode == ContourMode.FIXED) &&
				this.lastPoint != null)
				pressPoint = this.lastPoint;

			if (pressPoint == null)
			{
				Beep.boop();
				this.showStatus("move mouse inside selected slice");
			} else
			{
				try
				{
					int pressSlice = viewableImage.getSliceAt(pressPoint);
					Point2D slicePoint = viewableImage.toSliceCoordinatesOnSlice((Point2D) pressPoint, Integer.valueOf(pressSlice));
					// The seed is truncated to whole slice coordinates, e.g. (12.7, 30.2) on slice
					// 4 gives (12, 30, 4).
					Point3i seedPoint = new Point3i((int) slicePoint.getX(), (int) slicePoint.getY(), pressSlice);
					if (this.contourWorker != null && !this.contourWorker.isDone())
					{
						// nothing to do if the running worker already has this seed point
						if (this.contourWorker.getSeedPoint().equals(seedPoint))
							return;

						// A running worker with a different seed is cancelled and waited for
						// before a new one starts.
						this.contourWorker.cancel(true);
						try
						{
							this.contourWorker.get();
						} catch (InterruptedException e)
						{
							this.showStatus("interrupted");
						} catch (CancellationException e)
						{
							this.showStatus("cancelled");
						} catch (ExecutionException e)
						{
							this.showStatus(e.getMessage());
						}
					}

					// erase any existing contours
					viewableImage.drawROIs(this.imagePane.getCanvas().getGraphics());

					boolean doPersistent = this.roiToolkitDialog.isContourPersistent();
					// A single-shot contour is never persistent.
					if (singleShot)
						doPersistent = false;

					try
					{
						ContourWorker worker = new ContourWorker(seedPoint,
							viewableImage,
							this.complexMode,
							this.roiToolkitDialog.getContourMode(),
							this.roiToolkitDialog.getContourWidth(),
							this.roiToolkitDialog.getContourMinValue(),
							this.roiToolkitDialog.getContourMaxValue(),
							this.roiToolkitDialog.getContourStep(),
							this.roiToolkitDialog.getContourSmoothness(),
							this.roiToolkitDialog.isContourClosed(),
							ROIPreferencesDialog.getPreferredSnapCentre(),
							this,
							doPersistent);
						// Only a persistent worker is kept in contourWorker, where later calls and
						// cancelROIAction can cancel it. A single-shot worker is not tracked, and
						// the interaction ends straight after it starts.
						if (doPersistent)
							this.contourWorker = worker;
						worker.execute();
						if (!doPersistent)
							this.cancelROIAction();
						this.showStatus("contouring started ...");
					} catch (InvalidImageException e)
					{
						Beep.boop();
						this.showStatus(e.getMessage());
						this.showError(e.getMessage());
					}
				} catch (SliceOutOfRangeException | NoSliceSelectedException e)
				{
					// redisplay the ROIs to erase any existing contours
					viewableImage.drawROIs(this.imagePane.getCanvas().getGraphics());
					this.showStatus("move mouse inside an image slice");
				}
			}
		}
	}

	/**
	 * Scale the image in this frame and in linked frames.
	 */
	@Override
	void setScale(float scale, boolean keepImageCentred)
	{
		// This uses the same linking rule as selectSlice.
		this.setScaleLocal(scale, keepImageCentred); // scale this frame's display
		LinkState linkState = LinkState.LinkStateButton.Main.getLinkState();
		// scale other frames
		if (linkState == LinkState.LINKED_BIDIRECTIONAL ||
			(linkState == LinkState.LINKED && this == Jim.masterFrame))
		{
			if (!(this instanceof MasterMainDisplayFrame))
				Jim.masterFrame.setScaleLocal(scale, keepImageCentred);
			synchronized (Jim.masterFrame.frames)
			{
				for (MainDisplayFrame mainFrame : Jim.masterFrame.frames)
					if (mainFrame != this)
						mainFrame.setScaleLocal(scale, keepImageCentred);
			}
		}
	}

	/**
	 * Scale this frame's image, redrawing if keepImageCentred is true.
	 */
	final void setScaleLocal(float scale, boolean keepImageCentred)
	{
		super.setScale(scale, keepImageCentred);
		// The image is redrawn only when it is kept centred.
		if (keepImageCentred)
		{
			try
			{
				this.busyCursors();
				this.redraw();
			} finally
			{
				this.readyCursors();
			}
		}
	}

	/**
	 * Set the window minimum in this frame and in linked frames.
	 */
	@Override
	void setWindowMin(float windowMin)
	{
		this.setWindowMinLocal(windowMin);
		LinkState linkState = LinkState.LinkStateButton.Main.getLinkState();
		if (linkState == LinkState.LINKED_BIDIRECTIONAL ||
			(linkState == LinkState.LINKED && this == Jim.masterFrame))
		{
			if (!(this instanceof MasterMainDisplayFrame))
				Jim.masterFrame.setWindowMinLocal(windowMin);
			synchronized (Jim.masterFrame.frames)
			{
				for (MainDisplayFrame mainFrame : Jim.masterFrame.frames)
					if (mainFrame != this)
						mainFrame.setWindowMinLocal(windowMin);
			}
		}
	}

	/**
	 * Set the window minimum for this frame only.
	 */
	final void setWindowMinLocal(float minWindow)
	{
		super.setWindowMin(minWindow);
	}

	/**
	 * Set the window maximum in this frame and in linked frames.
	 */
	@Override
	void setWindowMax(float max)
	{
		this.setWindowMaxLocal(max);
		LinkState linkState = LinkState.LinkStateButton.Main.getLinkState();
		if (linkState == LinkState.LINKED_BIDIRECTIONAL ||
			(linkState == LinkState.LINKED && this == Jim.masterFrame))
		{
			if (!(this instanceof MasterMainDisplayFrame))
				Jim.masterFrame.setWindowMaxLocal(max);
			synchronized (Jim.masterFrame.frames)
			{
				for (MainDisplayFrame mainFrame : Jim.masterFrame.frames)
					if (mainFrame != this)
						mainFrame.setWindowMaxLocal(max);
			}
		}
	}

	/**
	 * Set the window maximum for this frame only.
	 */
	final void setWindowMaxLocal(float max)
	{
		super.setWindowMax(max);
	}

	/**
	 * Refresh the image data in this frame and in linked frames.
	 */
	void refreshImageData()
	{
		refreshImageDataLocal();
		LinkState linkState = LinkState.LinkStateButton.Main.getLinkState();
		if (linkState == LinkState.LINKED_BIDIRECTIONAL ||
			(linkState == LinkState.LINKED && this == Jim.masterFrame))
		{
			if (!(this instanceof MasterMainDisplayFrame))
				Jim.masterFrame.refreshImageDataLocal();
			synchronized (Jim.masterFrame.frames)
			{
				for (MainDisplayFrame mainFrame : Jim.masterFrame.frames)
					if (mainFrame != this)
						mainFrame.refreshImageDataLocal();
			}
		}
	}

	/**
	 * Refresh the image data in this frame only.
	 */
	final void refreshImageDataLocal()
	{
		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
		{
			try
			{
				this.busyCursors();
				// Scale and window are copied from the selected slice before the display is
				// refreshed.
				viewableImage.copySelectedScale();
				viewableImage.copySelectedWindow();
				this.refreshDisplay();
				this.redraw();
			} finally
			{
				this.readyCursors();
			}
		}
	}

	/**
	 * Implementation of a SwingWorker to print out ROI statistics.
	 */
	static class ROIStatsPrinterWorker extends MonitorWorker {
		/**
		 * Construct a worker to print out ROI statistics.
		 *
		 * @param image      the ViewableImage that the ROIs refer to.
		 * @param stream     the PrintStream to write the ROI stats to.
		 * @param type       the statistics type to use.
		 * @param withHeader if a header should be written out.
		 * @param withDesc   true if a description should be written out.
		 * @param perSlice   true if the ROIs are drawn per slice.
		 * @param fileName   the name of the file to write out to.
		 */
		ROIStatsPrinterWorker(final MainDisplayFrame frame,
													final ViewableImage image,
													final PrintStream stream,
													final StatsType type,
													final boolean withHeader,
													final boolean withDesc,
													final boolean perSlice,
													final boolean printROIname,
													final boolean printNVoxels,
													final boolean printFJacc,
													final boolean printArea,
													final boolean printPerimeter,
													final boolean pNCentrX,
													final boolean pNCentrY,
													final boolean pMinX,
													final boolean pMinY,
													final boolean pMaxX,
													final String fileName) {
			// The progress monitor is parented on the ROI toolkit dialog.
			super(frame.roiToolkitDialog, "ROIStatsPrinter");
			this.frame = frame;
			// The description is captured at construction, so later changes in the frame do not alter the
			// output.
			this.description = this.frame.getDescription();
			this.image = image;
			this.stream = stream;
			this.statsType = type;
			this.withHeader = withHeader;
			this.withDesc = withDesc;
			this.perSlice = perSlice;
			this.printROIname = printROIname;
			this.printNVoxels = printNVoxels;
			this.printFJacc = printFJacc;
			this.printArea = printArea;
			this.printPerimeter = printPerimeter;
			this.pNCentrX = pNCentrX;
			this.pNCentrY = pNCentrY;
			this.pMinX = pMinX;
			this.pMinY = pMinY;
			this.pMaxX = pMaxX;
			this.fileName = fileName;

			// The ROI total sets the maximum of the progress monitor, which starts at 0.
			final int nROIs = image.getTotalNROIs();

			this.monitor =
							new ProgressMonitor(frame.roiToolkitDialog,
											"Writing ROI stats for " + this.description,
											"Stats for 0 ROI calculated",
											0,
											nROIs);
			// This is paired with endROITask in done(), which runs on every outcome.
			frame.beginROITask();
		}

		@Override
		public ExitStatus doInBackground() {
			try {
				// The complex mode is read from the frame at run time, on the background thread. All other
				// settings were fixed at construction.
				this.image.writeStatistics(this.stream,
								this.description,
								this.statsType,
								this.withHeader,
								this.withDesc,
								this.perSlice,
								this.printROIname,
								this.printNVoxels,
								this.printFJacc,
								this.printArea,
								this.printPerimeter,
								this.pNCentrX,
								this.pNCentrY,
								this.pMinX,
								this.pMinY,
								this.pMaxX,
								this.frame.complexMode,
								this);
				// PrintStream hides IOExceptions, so checkError is the only way a failed write is detected
				// here.
				if (this.stream.checkError()) {
					if (this.fileName != null) {
						this.errorMessage = "problem writing ROI stats to " + this.fileName;
					} else {
						this.errorMessage = "problem writing ROI stats";
					}

					return ExitStatus.IO_ERROR;
				}
			} catch (CancelledException ce) {
				return ExitStatus.CANCELLED_BY_USER;
			} catch (Throwable t) {
				// Any failure other than cancellation is reported and ends as INTERNAL_ERROR, with its text
				// kept for done().
				ErrorReporter.report(t);
				this.errorMessage = t.toString();
				return ExitStatus.INTERNAL_ERROR;
			} finally {
				// The stream is closed on every path. The caller must not use it after handing it over.
				this.stream.close();
			}
			return ExitStatus.NORMAL;
		}

		@Override
		public void done() {
			frame.endROITask();
			final ViewableImage image = frame.getViewableImage();
			// ROIs are unlocked when the frame shows another image or none, or when this image has no ROIs
			// left.
			if ((image == null) || !this.image.equals(image) ||
							((this.image.roiTaskCount).get() < 1)) {
				frame.setROIsLocked(false);
			}
			frame.roiToolkitDialog.setStatusText("ROI stats written");
			frame.showStatus("ROI stats written");
			super.done();
			// The error appears only in a dialog. The status bar keeps saying the stats were written.
			if (this.errorMessage != null) {
				frame.showError("ERROR: " + this.errorMessage);
			}
		}

		final MainDisplayFrame frame;
		ViewableImage    image;
		PrintStream      stream;
		StatsType        statsType;
		boolean          withHeader;
		boolean          withDesc;
		boolean          perSlice;
		boolean          printROIname;
		boolean          printNVoxels;
		boolean          printFJacc;
		boolean          printArea;
		boolean          printPerimeter;
		boolean          pNCentrX;
		boolean          pNCentrY;
		boolean          pMinX;
		boolean          pMinY;
		boolean          pMaxX;
		String           fileName;
		String           description;
	}

	/**
	 * Opens the tool frames of the Process and Toolkits menus.
	 */
	final static class ToolsMenuActionListener implements ActionListener {
		/**
		 * The frame whose menus these are.
		 */
		private final MainDisplayFrame frame;

		/**
		 * Construct an ActionListener that deals with the Process and Toolkits menus.
		 *
		 * @param frame the MainDisplayFrame that this ActionListener is for.
		 */
		ToolsMenuActionListener(final MainDisplayFrame frame) {
			this.frame = frame;
		}

		/**
		 * Opens the tool named by the menu item's text.
		 */
		@Override
		public void actionPerformed(final ActionEvent event) {
			final String command = event.getActionCommand();

			if (command.equals(MainDisplayFrame.particleAnalysisTitle))
				this.frame.showParticleAnalysis();

			else if (command.equals(MainDisplayFrame.fuzzyConnectionsTitle))
				this.frame.showFuzzyConnections();

			else if (command.equals(MainDisplayFrame.maskerTitle))
				this.frame.showMasker();

			else if (command.equals(MainDisplayFrame.imageAlgebraTitle))
				this.frame.showImageAlgebra();

			else if (command.equals(MainDisplayFrame.leastSquaresFitterTitle))
				this.frame.showLeastSquaresFitter();

			else if (command.equals(MainDisplayFrame.uniformityCorrectionTitle))
				this.frame.showUniformityCorrection();

			else if (command.equals(MainDisplayFrame.imageRegistrationTitle))
				this.frame.showImageRegistration();

			else if (command.equals(MainDisplayFrame.timeSeriesRegistrationTitle))
				this.frame.showTimeSeriesRegistration();

			else if (command.equals(MainDisplayFrame.roiPropagationTitle))
				this.frame.showActiveContour();

			else if (command.equals(MainDisplayFrame.dynamicAnalysisTitle))
				this.frame.showDynamicAnalysis();

			else if (command.equals(MainDisplayFrame.roiAnalysisTitle))
				this.frame.showROIToolkit();

			else if (command.equals(MainDisplayFrame.brainFinderTitle))
				this.frame.showBrainFinder();

			else if (command.equals(MainDisplayFrame.brainFollowUpTitle))
				this.frame.showBrainFollowUp();

			else if (command.equals(MainDisplayFrame.brainAtrophyTitle))
				this.frame.showBrainAtrophy();

			else if (command.equals(MainDisplayFrame.msLesionFinderTitle))
				this.frame.showMSLesionFinder();

			else if (command.equals(MainDisplayFrame.cordFinderTitle))
				this.frame.showCordFinder();

			else if (command.equals(MainDisplayFrame.brainPerfusionTitle))
				this.frame.showBrainPerfusion();

			else if (command.equals(MainDisplayFrame.dceMriTitle))
				this.frame.showDCEMRI();

			else if (command.equals(MainDisplayFrame.cardiacAnalysisTitle))
				this.frame.showCardiacAnalysis();

			else if (command.equals(MainDisplayFrame.fatWaterTitle))
				this.frame.showFatWaterSeparation();

			else if (command.equals(MainDisplayFrame.movieTitle))
				this.frame.showMovie();

			else if (command.equals(MainDisplayFrame.viewer3DTitle))
				this.frame.show3DViewer();

			else if (command.equals(MainDisplayFrame.dtiAnalysisTitle))
				this.frame.showDiffusion();
		}
	} // class ToolsMenuActionListener

	/**
	 * ActionListener that deals with the Organise menu.
	 */
	final static class OrganiseMenuActionListener implements ActionListener {
		/**
		 * Construct an ActionListener that deals with the Organise menu.
		 *
		 * @param frame the MainDisplayFrame that this ActionListener is for.
		 */
		OrganiseMenuActionListener(final MainDisplayFrame frame) {
			super();
			this.frame = frame;
		}

		/**
		 * Responds to events arising from the Organise menu.
		 */
		@Override
		public void actionPerformed(final ActionEvent event) {
			// Commands are matched on the exact menu text. An unmatched command is silently ignored, so a
			// menu item that is renamed here or in the menu stops working without any error.
			final String command = event.getActionCommand();

			if (command.equals("Slice Extractor"))
				this.frame.showSliceExtractor();

			else if (command.equals("Image Concatenator"))
				this.frame.showImageConcatenator();

			else if (command.equals("Image Interleaver"))
				this.frame.showImageInterleaver();

			else if (command.equals("Image Dimensionality Changer"))
				this.frame.showDimensionalityChanger();

			else if (command.equals("De-Mosaic"))
				this.frame.showDeMosaic();

			else if (command.equals("To RGB"))
				this.frame.showRGBConverter();

			else if (command.equals("To Complex"))
				this.frame.showComplexConverter();

			else if (command.equals("Image Resampler"))
				this.frame.showResampler();

			else if (command.equals("Multi-Planar Reconstruction"))
				this.frame.showMPR();
		}

		final MainDisplayFrame frame;

	}

	/**
	 * ActionListener that deals with the Extras menu.
	 */
	final static class MenuExtrasActionListener implements ActionListener {
		public MenuExtrasActionListener(final MainDisplayFrame frame) {
			super();
			// The frame field is not final, unlike in the other listeners.
			this.frame = frame;
		}
		/**
		 * Responds to events arising from the Extras menu.
		 *
		 * @param event the event.
		 */
		@Override
		public void actionPerformed(final ActionEvent event) {
			String command = event.getActionCommand();
			// Commands are matched on the exact menu text. Any other command throws InternalError, so
			// every new Extras item needs a branch here.
			if (command.equals("Screen shot ..."))
				frame.saveScreenshot();
			else if (command.equals("Reference Image"))
				frame.showReferenceImage();
			else if (command.equals("Goto Slice ..."))
				frame.showGotoSliceDialog();
			else
				throw new InternalError("command " + command + " not implemented");
		}

		MainDisplayFrame frame;
	}

	// an inner class to deal with mouse press and clicks
	final static class IntensityPickMouseListener
			implements MouseListener
	{
		final MainDisplayFrame frame;

		IntensityPickMouseListener(MainDisplayFrame frame)
		{
			this.frame = frame;
		} // constructor

		/**
		 * Called on a double click in paint mode.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseClicked(MouseEvent e)
		{
			ViewableImage image = frame.getViewableImage();
			if (image == null)
				return;

			if (frame.paintMode)
			{
				// Only button 1 is handled; other buttons are ignored in paint mode.
				if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
				{  // mouse button 1
					switch (e.getClickCount())
					{
						// A double click ends paint mode; single clicks do nothing here.
						case 2:
							// double click on an image pixel - turn off paint mode
							frame.paintMode = false;
							frame.readyCursors();
							frame.roiToolkitDialog.setCursor(Cursor.getDefaultCursor());
							frame.showStatus("paint finished");
							frame.refresh(false);
							frame.roiToolkitDialog.setEditState(false,
								frame.getViewableImage(), Jim.getRois(),
								frame.maskedSlices != null);
							// The painted pixels go to the undo buffer before being cleared, so the
							// next paint session starts empty.
							frame.roiToolkitDialog.setUndoPixels(frame.paintedPixels); // fill undo buffer
							frame.paintedPixels = null;
							break;
						default:
							// do nothing
							break;
					}
				}
			}
		} // mouseClicked()

		@Override
		public void mousePressed(MouseEvent e) {}

		/**
		 * Called on a mouse click in pick intensity mode.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseReleased(MouseEvent e)
		{
			ViewableImage image = frame.getViewableImage();
			if (image == null)
				return;

			// Picking happens on release, and only in intensity-pick mode.
			if (frame.intensityPickMode)
			{
				if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
				{  // mouse button 1
					// get a pixel value
					Point p = e.getPoint();
					try
					{
						int currentSlice = image.getSliceAt(p);
						Point2D.Double dataPoint = image.toSliceCoordinatesOnSlice(p, currentSlice);
						int nCols = image.getNCols();
						int nRows = image.getNRows();
						// get the pixel value at the clicked point:
						Object pixels = image.getPixelAt(dataPoint, currentSlice);
						frame.roiToolkitDialog.setPickedValue(pixels, image.getPixelDataType());

						// finish intensity pick mode
						frame.intensityPickMode = false;
						frame.showStatus("picked value=" + pixels);
						frame.readyCursors();
						frame.roiToolkitDialog.setCursor(Cursor.getDefaultCursor());
						frame.refresh(false);
						frame.roiToolkitDialog.setEditState(false,
							frame.getViewableImage(), Jim.getRois(),
							frame.maskedSlices != null);
					}
					catch (SliceOutOfRangeException sle)
					{
						frame.showStatus("click on an image pixel");
					}
					catch (NoSliceSelectedException nse)
					{
						frame.showStatus("click on an image pixel");
					}
				}
			}
		} // mouseReleased()

		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}

	} // IntensityPickMouseListener inner class

	/**
	 * Implementation of a SwingWorker to print out ROI intensities.
	 */
	static class ROIIntensitiesPrinterWorker extends MonitorWorker {
		/**
		 * Construct a worker to print out ROI intensities.
		 *
		 * @param image      the ViewableImage that the ROIs refer to.
		 * @param stream     the PrintStream to write the ROI intensities to.
		 * @param withDesc   true if a description should be written out.
		 * @param persliceOn true if the ROIs are drawn per slice.
		 * @param fileName   the name of the file to be written.
		 */
		ROIIntensitiesPrinterWorker(final MainDisplayFrame frame,
																final ViewableImage image,
																final PrintStream stream,
																final boolean withDesc,
																final boolean persliceOn,
																final String fileName) {
			// The progress monitor is parented on the ROI toolkit dialog.
			super(frame.roiToolkitDialog, "ROIIntensitiesPrinter");
			this.frame = frame;
			// The description is captured now, so later changes in the frame do not alter the output.
			this.description = this.frame.getDescription();
			this.image = image;
			this.stream = stream;
			this.withHeader = withDesc;
			this.perSlice = persliceOn;
			this.fileName = fileName;

			// The ROI total sets the maximum of the progress monitor.
			int nROIs = image.getTotalNROIs();

			this.monitor =
							new ProgressMonitor(frame.roiToolkitDialog,
											"Writing ROI intensities for " + this.description,
											"Intensities for 0 ROIs written",
											0, nROIs);
			// This is paired with endROITask in done(), which runs whatever the outcome.
			frame.beginROITask();
		}

		@Override
		public ExitStatus doInBackground() {
			try {
				this.image.writeIntensities(this.stream,
								this.description,
								this.withHeader,
								this.perSlice,
								this);
				// PrintStream never throws IOException, so checkError is the only sign that a write failed.
				if (this.stream.checkError()) {
					if (this.fileName != null) {
						this.errorMessage = "problem writing ROI intensties to " +
										this.fileName;
					} else {
						this.errorMessage = "problem writing ROI intensities";
					}

					return ExitStatus.IO_ERROR;
				}
			} catch (ROIException re) {
				if (this.fileName != null) {
					this.errorMessage = "problem writing ROI intensties to " +
									this.fileName + ": " + re.getMessage();
				} else {
					this.errorMessage = "problem writing ROI intensities: " +
									re.getMessage();
				}

				return ExitStatus.IO_ERROR;
			} catch (CancelledException ce) {
				return ExitStatus.CANCELLED_BY_USER;
			} catch (Throwable t) {
				ErrorReporter.report(t);
				this.errorMessage = t.toString();
				return ExitStatus.INTERNAL_ERROR;
			} finally {
				// The stream is closed on every path, including cancel and errors. This worker owns it once
				// it has been constructed.
				this.stream.close();
			}
			return ExitStatus.NORMAL;
		}

		@Override
		public void done() {
			frame.endROITask();
			final ViewableImage image = frame.getViewableImage();

			// ROIs are unlocked when the frame no longer shows this image or the image has no ROIs left.
			// Otherwise the lock is kept.
			if ((image == null) || !this.image.equals(image) ||
							((this.image.roiTaskCount).get() < 1)) {
				frame.setROIsLocked(false);
			}

			// These messages are set before the error check. On failure the status bar is then overwritten
			// with the error.
			frame.roiToolkitDialog.setStatusText("ROI intensities written");
			frame.showStatus("ROI intensities written");
			super.done();

			if (this.errorMessage != null) {
				frame.showStatus(this.errorMessage);
				frame.showError("Error: " + this.errorMessage);
			}

		}

		final MainDisplayFrame frame;
		ViewableImage    image;
		PrintStream      stream;
		boolean          withHeader;
		boolean          perSlice;
		String           fileName;
		String           description;
	}

	/**
	 * Deals with drag events in the main display frame.
	 */
	final static class MainDisplayMouseMotionListener implements MouseMotionListener {

		/**
		 * Construct a MainDisplayMouseMotionListener for a MainDisplayFrame.
		 *
		 * @param frame the Frame that this MainDisplayMouseMotionListener is for.
		 */
		MainDisplayMouseMotionListener(final MainDisplayFrame frame) {
			// The listener keeps this frame for its whole life and reads the frame's mode, handle and ROI
			// fields on every event.
			this.frame = frame;
		}

		/**
		 * Invoked when a mouse button is pressed on an image canvas and then dragged.
		 *
		 * @param event the MouseEvent.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void mouseDragged(final MouseEvent event) {
			final ViewableImage image = frame.getViewableImage();

			if (image == null) return;

			if (frame.intensityPickMode || frame.paintMode) return; // do nothing in intensity pick or paint mode

			// mouse events can still be fired even if left mouse is not pressed
			if ((event.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) return;

			// Fetched once per event. It is used by the ERASE case and by both branches that drag existing
			// ROIs.
			final List<ROI> selectedROIs = image.getAllSelectedROIs();
			final Point point = event.getPoint();

			if (frame.isInteractiveMode()) {
				// act according to the current interaction type
				try {
					switch (frame.interactionType) {
						case CLICK:
							// This is for contour ROIs, when the
							// contour is specified when the image is clicked.
							if (frame.roiClassToCreate == ContourROI.class &&
											frame.roiToolkitDialog.isContourSelected()) {
								// Intensity increment event - this is vertical movement with
								// mouse drag
								ContourMode contourMode = frame.roiToolkitDialog.getContourMode();
								if (contourMode == ContourMode.MOUSE_PLUS_DELTA ||
												contourMode == ContourMode.MOUSE_MINUS_DELTA ||
												contourMode == ContourMode.FIXED) {

									// A null lastClickPoint marks the first drag event. That event only records the
									// reference point and leaves the threshold unchanged.
									if (frame.lastClickPoint == null) // first drag point
									{
										frame.lastClickPoint = point;
									} else // an up or down increment drag event
									{
										// vertical distance dragged since the last point
										final int dy = (int) (frame.lastClickPoint.getY() - point.getY());
										if (dy != 0) {
											// increment the contour threshold by an appropriate
											// amount
											final double range = image.getMax() - image.getMin();
											// Each pixel of vertical drag moves the delta by 1/2000 of the intensity
											// range. With a range of 1000 and dy = 10, the step is 0.5 * 10 = +5.
											double newThreshold =
															frame.roiToolkitDialog.getContourDelta() +
																			(range / 2000) * dy;
											// Clamped to the range 0 to the image maximum.
											if (newThreshold < 0) newThreshold = 0;
											if (newThreshold > image.getMax())
												newThreshold = image.getMax();
											frame.roiToolkitDialog.setContourDelta(newThreshold);
										}
										// The reference advances on every event, so dy is the step since the previous
										// event, not since the drag began. The contour is redrawn even when dy is 0.
										frame.lastClickPoint = point;
										frame.contourAtPoint(false);
									}
								}
							}
							break;
						case CLICK_DRAG:
							try {
								image.defineLineROIClick(frame,
												frame.imagePane.getCanvas().getGraphics(),
												point,
												frame.roiToolkitDialog.isFilled(),
												false);
							} catch (ROIException re) {
								// On an ROIException the partly drawn ROI is dropped without a message. On cancel it
								// is dropped and the reason is shown.
								frame.setInteractionROI(null);
							} catch (CancelledException ce) {
								frame.setInteractionROI(null);
								frame.showStatus(ce.getMessage());
							}
							break;
						case ERASE:
							try {
								// Erasing only acts when the first selected ROI lies in the slice under the pointer.
								// A pointer outside every slice is ignored.
								if ((selectedROIs.size() > 0) &&
												((selectedROIs.get(0)).getSlice() ==
																image.getSliceAt(point))) {
									image.eraseAt(frame.imagePane.getCanvas().getGraphics(),
													point,
													UIScaling.scaleInt(frame.roiToolkitDialog.getEraseSize()));
								}
							} catch (SliceOutOfRangeException e) {
								// just don't do anything
							}
							break;
						case CLICK_OUTLINE:
							// Holding Shift during the drag is passed on as a flag.
							image.defineIrregularROIClick(frame.roiClassToCreate,
											frame,
											frame.imagePane.getCanvas().getGraphics(),
											point,
											(event.getModifiers() &
															MouseEvent.SHIFT_MASK) != 0,
											frame.roiToolkitDialog.isFilled());
							break;
					}
				} catch (NoSliceSelectedException e) {
					// Any case that needs a slice under the pointer ends here when there is none. The
					// interaction itself stays active.
					frame.showStatus("click inside the selected slice; Esc to cancel");
				}
			} else // we are dragging an existing ROI
			{
				if (frame.lastHandle != null) // we have selected a handle to drag
				{
					// Insertion point handles are only dragged as divider points while the cardiac dialog is
					// visible. Otherwise they fall through to the ordinary handle drag, which needs a selected
					// ROI.
					if (frame.lastHandle instanceof InsertionPointHandle &&
									frame.cardiacDialog != null && frame.cardiacDialog.isVisible()) {
						// we are dragging an insertion point for an RV sector divider
						final int slice = ((InsertionPointHandle) frame.lastHandle).getSlice();
						final int tSize = image.getTotalNSlices();
						final RadialDivider rvDivider = frame.cardiacDialog.getDivider(slice, tSize);
						// A null divider means this slice has none, and the drag is ignored.
						if (rvDivider != null) {
							rvDivider.setTheta(point, frame.cardiacDialog.getTheta(slice, tSize));
							image.setModified(true);
							frame.redraw();
						}
					} else if (selectedROIs.size() > 0) // only can drag when we have a ROI selected
					{
						if (frame.lastHandle instanceof VertexHandle) {
							image.captureHandlePoints(frame.imagePane.getCanvas().getGraphics(),
											point,
											frame.lastROI,
											frame.lastHandle);
						} else // no vertex selected: firstROI must have been the handle
						{

							// Every selected ROI is reset to SELECTED before it is moved or rotated.
							for (final ROI roi : selectedROIs)
								roi.setState(ROIState.SELECTED);
							final int nSelectedROIs = selectedROIs.size();
							// keep rotating ROI?
							final boolean keepRotating = event.isShiftDown();
							// Rotation needs exactly one selected ROI that is rotatable, with Shift held. In any
							// other case all selected ROIs move together.
							if ((nSelectedROIs == 1) &&
											frame.lastROI instanceof RotatableROI &&
											keepRotating) {
								final double deltaTheta = image.rotateROIByHandle(frame.imagePane.getCanvas().getGraphics(),
												point, (RotatableROI) frame.lastROI, frame.lastHandle);
								// The angle is converted from radians to degrees. For example, PI/2 is shown as
								// 90.0000.
								frame.showStatus("rotating ROI: theta=" +
												LocaleIndependentFormats.FOUR_DP_FORMAT.format(deltaTheta * 180.0 / Math.PI) +
												" degrees");
							} else {
								// The slice of the ROI whose handle was grabbed is passed as the reference slice for
								// the move.
								image.drawMovingROIs(frame.imagePane.getCanvas().getGraphics(),
												point,
												selectedROIs,
												frame.lastHandle,
												frame.lastROI.getSlice(),
												frame.roiToolkitDialog.isFilled());
								if (nSelectedROIs == 1)
									frame.showStatus("moving ROI");
								else
									frame.showStatus("moving ROIs");
							}
						}
					}
				} else // we have not selected a handle
				{
					try {
						// The selection rectangle is only drawn when the slice under the pointer holds ROIs. A
						// pointer off every slice does nothing.
						if (image.getSliceROIs(image.getSliceAt(point)).size() > 0) // only
							// draw
							// selection
							// rectangle if we have ROIs
							// in the slice
							image.updateDragRectangle(point,
											frame.imagePane.getCanvas().getGraphics());
					} catch (SliceOutOfRangeException e) {
					}
				}
			}
		}

		/**
		 * Invoked when a mouse is moved on an image canvas.
		 *
		 * @param event the MouseEvent.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void mouseMoved(final MouseEvent event) {
			ViewableImage image = frame.getViewableImage();

			if (image == null) return;

			// act according to the current interaction type
			if (frame.isInteractiveMode() && (frame.interactionType != null)) {
				switch (frame.interactionType) {
					case CLICK:
						// this is for contour ROIs, when the contour is specified when the image is clicked.
						if ((frame.roiClassToCreate == ContourROI.class) &&
										frame.roiToolkitDialog.isContourSelected()) {
							// In CLICK mode the contour follows the pointer even with no button pressed.
							frame.contourAtPoint(false);
						}
						break;
					default:
				}
			}
		}

		final MainDisplayFrame frame;

	}

	/**
	 * Handles mouse events on the main panel of the display: creating, selecting, moving, rotating and
	 * editing ROIs with the left mouse button.
	 */
	final static class MainDisplayMouseListener implements MouseListener {
		/**
		 * The display this listener acts on. All tool, selection and drag state is read from and kept
		 * in it.
		 */
		final MainDisplayFrame frame;

		MainDisplayMouseListener(final MainDisplayFrame frame) {
			this.frame = frame;
		}

		/**
		 * Single left clicks advance the current interactive ROI tool. Double-clicks either finish an
		 * ROI, reopen an irregular ROI at a vertex, or select all ROIs and change the displayed slice.
		 * Clicks are ignored while no image is loaded.
		 */
		@Override
		public void mouseClicked(final MouseEvent e) {
			final ViewableImage image = this.frame.getViewableImage();
			if (image == null) {
				return;
			}

			if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) { // it's a left-button click
				final Point p = e.getPoint();
				switch (e.getClickCount()) {
					case 1: // single click
						if ((this.frame.roiToolkitDialog != null && this.frame.roiToolkitDialog.isVisible()) && this.frame.isInteractiveMode() && !this.frame.intensityPickMode && !this.frame.paintMode) // interactive, ROI Toolkit Dialog visible and neither pick nor paint mode enabled
						{
							if (this.frame.interactionType == InteractionType.CLICK_DRAG) {
								this.frame.showStatus("click, hold and drag to define the line; Esc to cancel");
							} else if (this.frame.interactionType == InteractionType.CLICK_TYPE) {
								this.frame.showStatus("type text - press <Enter> to finish; Esc to cancel");
								// add the label & get it back
								try {
									// The layout panel takes focus before text entry starts, so the
									// keys typed next reach it.
									this.frame.imagePane.requestFocus();
									this.frame.prepareTextEntry();
									if (image.enterText(this.frame,
											this.frame.imagePane.getGraphics(),
											e.getPoint(), false, (Character) null) != null) { // text creation succeeded
										this.frame.cancelROIAction();
										this.frame.showStatus("text added");
									}
								} catch (final ROIException ile) {
									this.frame.cancelROIAction();
									this.frame.showStatus("text creation failed: " + ile.getMessage());
								} catch (final NoSliceSelectedException nsse) {
									this.frame.cancelROIAction();
									this.frame.showStatus("text creation failed: " + nsse.getMessage());
								}
							} else if (this.frame.interactionType == InteractionType.CLICK_POINTS) {
								image.defineSplineROIClick(this.frame,
										this.frame.imagePane.getGraphics(),
										e.getPoint(),
										((e.getModifiers() & MouseEvent.SHIFT_MASK) !=
												0),
										this.frame.roiToolkitDialog.isFilled());
								this.frame.showStatus("double-click to finish; Esc to cancel");
							} else if (this.frame.interactionType == InteractionType.ERASE) {
								this.frame.showStatus("press and draw to erase; double-click to finish; Esc to cancel");
							}
						}
						break;
					case 2: // double-click
						if (this.frame.isInteractiveMode() && !this.frame.intensityPickMode && !this.frame.paintMode) // interactive and neither pick nor paint mode enabled
						{
							// The slice under the click is looked up first, so that a failed or
							// cancelled finish can re-select that slice. A click outside the image
							// returns before the interaction ROI is cleared.
							int sliceIndex = -1;
							try {
								sliceIndex = image.getSliceAt(p);
							} catch (final SliceOutOfRangeException ex) {
								if (this.frame.isInteractiveMode()) {
									Beep.boop();
									this.frame.showStatus("clicked outside the image - ignored");
								}
								return;
							}
							try {
								if (this.frame.interactionType == InteractionType.CLICK_OUTLINE) {
									final boolean fromEvent = true;
									try {
										this.frame.busyCursors();
										this.frame.showStatus("computing ROI statistics ...");
										image.defineIrregularROI(this.frame.getCurrentROIClass(), this.frame,
												this.frame.imagePane.getGraphics(), e.getPoint(),
												((e.getModifiers() & MouseEvent.SHIFT_MASK) != 0),
												this.frame.roiToolkitDialog.isFilled(), fromEvent);
										this.frame.showStatus("ROI added; drag handles to reshape; shift-drag to rotate");
									} catch (final ROIException ile) {
										this.frame.showError(ile.getMessage());
										this.frame.showStatus(ile.getMessage());
										this.frame.applySelectedSlice(sliceIndex);
									} catch (final NoSliceSelectedException nsse) {
										this.frame.showStatus("definition of ROI cancelled");
										this.frame.applySelectedSlice(sliceIndex);
									} catch (final CancelledException ce) {
										this.frame.showStatus("definition of ROI cancelled");
										this.frame.applySelectedSlice(sliceIndex);
									} finally {
										this.frame.readyCursors();
									}
								} else if (this.frame.interactionType == InteractionType.CLICK_POINTS) {
									// Only an OpenSplineROI is finished as an open curve. Every other
									// ROI class is closed when the points are finished.
									final boolean closed = (this.frame.getCurrentROIClass() != OpenSplineROI.class);
									final boolean fromEvent = true;
									try {
										this.frame.busyCursors();
										this.frame.showStatus("computing ROI statistics ...");
										image.defineSplineROI(this.frame, // our status and mouse listener
												this.frame.imagePane.getGraphics(), // the graphics object on which the contour is drawn
												e.getPoint(), // the user's last click position
												(e.getModifiers() & MouseEvent.SHIFT_MASK) !=
														0,
												this.frame.roiToolkitDialog.isFilled(), // filled ROI
												closed, // true for a closed ROI
												fromEvent);
										this.frame.showStatus("ROI added; drag handles to reshape; shift-drag to rotate");
									} catch (final ROIException ile) {
										this.frame.showError(ile.getMessage());
										this.frame.showStatus(ile.getMessage());
										this.frame.applySelectedSlice(sliceIndex);
									} catch (final CancelledException ce) {
										this.frame.showStatus("definition of ROI cancelled");
										this.frame.applySelectedSlice(sliceIndex);
									} finally {
										this.frame.readyCursors();
									}
								} else if (this.frame.interactionType == InteractionType.ERASE) {
									this.frame.showStatus("erase finished");
								}
							} finally {
								// The interaction ROI is cleared after every double-click finish,
								// whether it succeeded, failed or was cancelled.
								this.frame.setInteractionROI(null);
							}
						} else {
							if ((this.frame.roiToolkitDialog != null && this.frame.roiToolkitDialog.isVisible())) // we're interacting with ROIs
							{
								// if there's only one ROI selected, it's an irregular ROI, and the double-click was on a vertex point then activate it
								final List<ROI> rois = image.getROIs();
								if (rois.size() == 1) {
									final ROI iROI = rois.get(0);
									if (iROI instanceof IrregularROI) {
										final IrregularROI irregularROI = (IrregularROI) iROI;
										// A CurvedLineROI is never reopened this way. Locked ROIs and
										// handles that are not vertices are also skipped.
										if (!(irregularROI instanceof CurvedLineROI)) {
											// double-click not on a CurvedLineRoi
											int sliceIndex = -1;
											try {
												sliceIndex = image.getSliceAt(p);
											} catch (final SliceOutOfRangeException ex) {
												Beep.boop();
												this.frame.showStatus("double-click outside the image - ignored");
												return;
											}
											final Handle h = image.getHandleAt(e.getPoint());
											if (!this.frame.isROIsLocked() && h != null && h instanceof VertexHandle) {
												final VertexHandle vh = (VertexHandle) h;
												try {
													this.frame.busyCursors();
													this.frame.selectSlice(sliceIndex);
													// On success the ROI is taken off its slice and
													// becomes the interaction ROI for outline tracing.
													// The return keeps the select-all step below from
													// running.
													if (image.startVertexEdit(irregularROI, vh, this.frame)) { // it worked ok
														// remove the ROI from the slice
														image.slices[sliceIndex].removeROI(iROI);
														// switch to outline contouring
														this.frame.interactionType = InteractionType.CLICK_OUTLINE;
														this.frame.setInteractionROI(iROI);
														this.frame.showStatus("Irregular ROI opened; click to trace points; double-click to finish; Esc to cancel");
														return; // make sure we don't fall through
													}
													// couldn't open the ROI, so fall back to selecting all ROIs
												} finally {
													this.frame.readyCursors();
												}
											}
										}
									}
								}
							}

							// User has double-clicked away from a vertex, so select all ROIs.
							if (this.frame.roiToolkitDialog != null && this.frame.roiToolkitDialog.isVisible()) {
								// Linked displays are refreshed only when selectAll reports a change.
								// Graphics attributes are updated either way.
								if (image.selectAllROIs(false, this.frame.roiToolkitDialog.isAllSlices())) {
									this.frame.refreshLinked(true);
								}
								this.frame.redisplay(true);
							}

							boolean singleSlicePlease = e.isShiftDown(); // display single slice if SHIFT key down
							// When the current slice index is 1, the clicked slice is not displayed; a
							// Shift double-click then sets the navigator back to index 0.
							if (this.frame.getCurrentSliceIndex() != 1) {
								image.handleClick(e.getPoint(), this.frame.imagePane, singleSlicePlease);
							} else if (singleSlicePlease) {
								this.frame.setCurrentSliceIndex(0);
							}
							this.frame.refreshSliceDisplay(); // existing index will display new slices
						}
						break;
					default:
						// do nothing if it's more than two clicks
				} // switch
			} // if left-button click
		} // mouseClicked()

		/**
		 * The press is ignored when there is no image, in pick or paint mode, for buttons other than
		 * the left, or while the ROI toolkit dialog is hidden. In interactive mode it starts the
		 * current tool. Otherwise it grabs a handle, edits an outline vertex, changes the selection or
		 * starts a drag rectangle.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			final ViewableImage image = this.frame.getViewableImage();
			if (image == null) {
				return;
			}

			if (this.frame.intensityPickMode || this.frame.paintMode) {
				return;
			}

			if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) { // not a left-button press
				return;
			}

			if (this.frame.roiToolkitDialog == null || !this.frame.roiToolkitDialog.isVisible()) {
				return; // not interacting with ROIs
			}

			// lastPoint is recorded only after the guards above, so a rejected press leaves it
			// unchanged. mouseReleased uses it as the start of the drag.
			this.frame.lastPoint = e.getPoint();

			if (this.frame.isInteractiveMode()) { // it's interactive mode
				switch (this.frame.interactionType) {
					case CLICK_DRAG:
						try {
							// continueLine false starts a new line at the press point. mouseReleased
							// calls dragLine again with true to complete it.
							image.defineLineROIClick(this.frame,
									this.frame.imagePane.getGraphics(),
									this.frame.lastPoint, // the passed-in paint point
									this.frame.roiToolkitDialog.isFilled(), // filled ROI
									false); // continueLine -- starting, so false

							this.frame.showStatus("hold and drag to define; Esc to cancel");
						} catch (final ROIException ile) {
							this.frame.showError("could not create Line ROI: " + ile.getMessage());
							this.frame.showStatus("could not create Line ROI");
							return;
						} catch (final CancelledException ce) {
							this.frame.showStatus(ce.getMessage());
							return;
						}
						break;
					case CLICK_OUTLINE:
						image.defineIrregularROIClick(this.frame.getCurrentROIClass(),
								this.frame,
								this.frame.imagePane.getGraphics(),
								this.frame.lastPoint,
								(e.getModifiers() & MouseEvent.SHIFT_MASK) !=
										0,
								this.frame.roiToolkitDialog.isFilled());
						this.frame.showStatus("double-click to finish; Esc to cancel");
						return; // state remains unchanged
					case ERASE:
						try {

							final List<ROI> rois = image.getROIs(); // the selected ROIs
							// Erasing starts only when the first selected ROI lies on the slice under
							// the press; otherwise the press does nothing. A press outside any slice,
							// or with no slice selected, only shows the instruction.
							if (rois.size() > 0 && rois.get(0).getSlice() ==
									image.getSliceAt(this.frame.lastPoint)) { // the ROI is on the clicked slice
								image.eraseAt(this.frame.imagePane.getGraphics(),
										this.frame.lastPoint,
										UIScaling.scaleInt(this.frame.roiToolkitDialog.getLineWidth()));
								this.frame.showStatus("double-click to finish; Esc to cancel");
								return; // state remains unchanged
							}
						} catch (final NoSliceSelectedException nsse) {
							this.frame.showStatus("draw to erase the selected ROI; Esc to cancel");
							return; // state remains unchanged
						} catch (final SliceOutOfRangeException soore) {
							this.frame.showStatus("draw to erase the selected ROI; Esc to cancel");
							return; // state remains unchanged
						}
						break; // state remains unchanged
					default: // nothing to do!
				} // switch
			} else { // not interactive
				final boolean shiftDown = e.isShiftDown();
				final boolean controlDown = e.isControlDown();
				int sliceIndex = -1;
				try {
					sliceIndex = image.getSliceAt(this.frame.lastPoint);
				} catch (final SliceOutOfRangeException ex) {
					return;
				}
				final List<ROI> rois = image.getROIs();
				// determine whether there was a handle under the mouse click
				Handle h = image.getHandleAt(this.frame.lastPoint);
				// Only selected ROIs on the clicked slice are searched. The first one whose handles
				// include h, compared by equals, owns it.
				if (h != null) { // close to a handle - find the selected ROI on this slice that owns it
					ROI handleROI = null;
					for (final ROI roi : rois) {
						if (roi.getSlice() != sliceIndex) {
							continue;
						}
						final Handle[] handles = roi.getHandles();
						if (handles != null) {
							for (final Handle handle : handles) {
								if (h.equals(handle)) {
									handleROI = roi;
									break;
								}
							}
						}
						if (handleROI != null) {
							break;
						}
					}
					if (handleROI != null && !this.frame.isROIsLocked()) {
						// Because && binds tighter than ||, the handle is grabbed for dragging when
						// neither Shift nor Ctrl is held, or when the owning ROI is not in
						// EDIT_OUTLINE state. Only a Shift or Ctrl press on an outline being edited
						// goes on to delete or insert vertices.
						if (!shiftDown && !controlDown || handleROI.getState() != ROIState.EDIT_OUTLINE) {
							this.frame.lastHandle = h;
							this.frame.lastROI = handleROI;
							this.frame.showStatus("grabbed handle");
							return;
						}
						// editing an outline: Shift-click deletes a vertex, Ctrl-click inserts vertices
						final List<ROI> oldROIs = new LinkedList<>();
						// The snapshot is cloned before the vertex change, so the undo record keeps
						// the outline as it was. newROIs holds the same ROI object after the change.
						oldROIs.add(handleROI.clone());
						try {
							// The cast relies on an ROI in EDIT_OUTLINE state being an
							// EditableOutlineROI. With Shift held, deleteVertex is tried first.
							// insertTwoVertices is tried only when Ctrl is held and either Shift is up
							// or the deletion returned false.
							if (shiftDown && ((EditableOutlineROI) handleROI).deleteVertex(h)
									|| controlDown && ((EditableOutlineROI) handleROI).insertTwoVertices(h)) {
								final List<ROI> newROIs = new LinkedList<>();
								newROIs.add(handleROI);
								this.frame.roiToolkitDialog.addEditAction(ROIEditAction.EDIT_OUTLINE,
										oldROIs, newROIs);
								try {
									this.frame.busyCursors();
									this.frame.selectSlice(sliceIndex);
									if (shiftDown) {
										this.frame.showStatus("point deleted; Shift-click to delete; Ctrl-click to insert");
									} else {
										this.frame.showStatus("point inserted; Shift-click to delete; Ctrl-click to insert");
									}
								} finally {
									this.frame.readyCursors();
								}
								return;
							}
							Beep.boop();
							if (shiftDown) {
								this.frame.showStatus("cannot delete this point");
								return;
							}
							this.frame.showStatus("cannot insert points");
							return;
						} catch (final ROIException ile) {
							this.frame.showStatus(ile.getMessage());
							this.frame.showError(ile.getMessage());
							return;
						}
					}
					// Reached when the ROIs are locked, or when no selected ROI on the clicked slice
					// owns the handle under the press. Both cases report the change as disabled and
					// grab nothing.
					this.frame.showStatus("ROI change disabled");
					this.frame.showError("you can't alter ROIs: another task is working with ROIs");
					return;
				}
				// not close to an ROI handle, so check for exterior regions
				if (this.frame.cardiacDialog != null && this.frame.cardiacDialog.isVisible()) {

					// check for exterior region handles
					final int nIntervals = image.getTotalNSlices();
					// Divider handles are looked up only when no ROI handle was under the press and
					// the cardiac dialog is showing. nIntervals is the total slice count of the image.
					final RadialDivider divider = this.frame.cardiacDialog.getDivider(sliceIndex,
							nIntervals);
					if (divider != null) {
						final int dividerIndex = this.frame.cardiacDialog.getDividerIndex(sliceIndex, nIntervals);
						h = divider.getHandleUnder(this.frame.lastPoint, dividerIndex);
						if (h != null) {
							this.frame.showStatus("radial divider handle grabbed");
						}
					}
				}
				if (h != null) { // close to a handle
					// A handle found here sets lastHandle but not lastROI.
					this.frame.lastHandle = h;
				} else { // no handle - check whether an ROI was selected
					try {
						this.frame.busyCursors();
						final boolean added = image.selectROIAt(this.frame.lastPoint,
								shiftDown,
								this.frame.roiToolkitDialog.isAllSlices(),
								this.frame.roiToolkitDialog.isAddToSelection());
						boolean deselectedAll = false;
						// A press that selects nothing de-selects all ROIs. The display is redrawn
						// only when one of these calls changed the selection.
						if (!added) { // no ROI was selected at the click
							deselectedAll = image.selectAllROIs(false,
									this.frame.roiToolkitDialog.isAllSlices()); // de-select them
						}
						if (added || deselectedAll) { // ROI under the click was added or deselected all
							if (!this.frame.isROIsLocked()) {
								this.frame.redraw();
								this.frame.redisplay(true);
								this.frame.showStatus("selection changed");
							} else {
								this.frame.showError("you can't alter ROIs: another task is working with ROIs");
								this.frame.showStatus("ROI change disabled");
							}
						} else { // selection unchanged, so check if we need to show a drag rectangle
							final int nROIsOnSlice = image.getSliceROIs(sliceIndex).size();
							// A drag rectangle is started only when the slice has ROIs. mouseReleased
							// clears it when no handle was grabbed.
							if (nROIsOnSlice > 0) { // some ROIs on slice
								// start dragging a rectangle for selecting ROIs
								image.updateDragRectangle(this.frame.lastPoint,
										this.frame.imagePane.getGraphics());
							}
						}
					} finally {
						this.frame.readyCursors();
					}
				}
			} // non-interactive mode
		}

		/**
		 * Only left-button releases are handled. In interactive mode this finishes the current tool
		 * action. Otherwise it completes a vertex move, rotation or move of the selected ROIs, or
		 * clears the drag rectangle.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			final ViewableImage image = this.frame.getViewableImage();
			if (image == null) {
				return;
			}

			if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) { // not a left-button release
				return;
			}
			final Point p = e.getPoint(); // current point

			if (this.frame.isInteractiveMode() && !this.frame.paintMode && !this.frame.intensityPickMode &&
					this.frame.interactionType != null) {
				switch (this.frame.interactionType) {
					case CLICK:
						try {
							// For Text, the release only prompts; the text itself is created by the
							// single click in mouseClicked.
							if (this.frame.roiClassToCreate == Text.class) {
								this.frame.showStatus("type text - press <Enter> to finish; Esc to cancel");
							} else if (this.frame.roiClassToCreate == Marker.class) {
								final int sliceIndex = image.getSliceAt(p);
								int nCols = image.getNCols();
								int nRows = image.getNRows();
								// The marker is built at the image position of the release on that
								// slice, and its slice index is set before it is added.
								final ROI newMarker = Marker.getInstance(image.toSliceImageCoordinates(p.getX(), p.getY(),
										sliceIndex),
										this.frame.roiToolkitDialog.isFilled(),
										nCols, nRows,
										image.getPixelXSize(),
										image.getPixelYSize(),
										this.frame.roiToolkitDialog.getColour(),
										ROIState.EDITABLE);
								newMarker.setSlice(sliceIndex);
								this.frame.addROI(newMarker);
							} else if (this.frame.roiClassToCreate == ContourROI.class) {
								this.frame.contourAtPoint(true); // perform the contour
								// lastClickPoint is cleared once the contour has been requested.
								this.frame.lastClickPoint = null; // forget the last click point
							} else { // never get here
								this.frame.showError("couldn't create " + this.frame.getCurrentROIClass().getSimpleName());
								this.frame.showStatus("couldn't create " + this.frame.getCurrentROIClass().getSimpleName());
								return;
							}
						} catch (final NoSliceSelectedException nsse) {
							this.frame.showStatus("click mouse inside image");
						} catch (final SliceOutOfRangeException soore) {
							this.frame.showStatus("click mouse inside image");
						} finally {
							this.frame.readyCursors();
							this.frame.setInteractionROI(null);
						}
						break;
					case CLICK_DRAG:
						try {
							image.defineLineROIClick(this.frame,
									this.frame.imagePane.getGraphics(),
									p, // the passed-in paint point
									this.frame.roiToolkitDialog.isFilled(), // filled ROI
									true); // continueLine -- started, so true
						} catch (final ROIException ile) {
							this.frame.cancelROIAction();
							this.frame.showError("could not create Line ROI: " + ile.getMessage());
							this.frame.showStatus("could not create Line ROI: " + ile.getMessage());
						} catch (final CancelledException ce) {
							this.frame.showStatus(ce.getMessage());
						} finally {
							this.frame.setInteractionROI(null);
						}
						break;
					case ERASE:
						final List<ROI> oldRois = new LinkedList<>();
						oldRois.add(this.frame.interactionROI);
						final int interactionSlice = this.frame.interactionROI.getSlice(); // which slice the ROI was selected on
						// The erase runs on a clone so the original stays intact for the equality
						// test, for removal from its slice and for the undo record in oldRois. The
						// interaction ROI must be non-null and an IrregularROI here.
						final IrregularROI erasedROI = (IrregularROI) this.frame.interactionROI.clone();
						// The clone is given the slice the original was selected on.
						erasedROI.setSlice(interactionSlice);
						final List<ROI> newROIs = image.eraseROIPoints(
								erasedROI,
								UIScaling.scaleInt(this.frame.roiToolkitDialog.getLineWidth()));
						final boolean changed = !erasedROI.equals(this.frame.interactionROI);

						// add the erased ROIs, replacing the erased one
						if (changed) {
							// The original is removed before its pieces are added. Each piece is added
							// on its own, so a failing or duplicate piece is reported without stopping
							// the rest.
							image.slices[interactionSlice].removeROI(this.frame.interactionROI);
							for (final ROI newROI : newROIs) {
								try {
									image.addROI(newROI, true);
								} catch (final ROIException ile) {
									this.frame.showError(ile.getMessage());
								} catch (final DuplicateROIException dre) {
									this.frame.showError("this slice contains an identical ROI; ROI not added");
									this.frame.showStatus("ROI not added");
								}
							}
							this.frame.roiToolkitDialog.addEditAction(ROIEditAction.ERASE,
									oldRois,
									newROIs);
							this.frame.showStatus("ROI changed");
						}

						// Erasing can leave zero, one or several ROIs. Only a single survivor carries
						// on as the interaction ROI; in every other case the interaction ROI is
						// cleared.
						if (newROIs == null || newROIs.size() != 1) {
							this.frame.setInteractionROI(null);
						}
						if (newROIs != null) {
							if (newROIs.size() == 1) {
								// always retain selection status of erased ROI
								newROIs.get(0).setState(this.frame.interactionROI.getState());
								this.frame.interactionROI = newROIs.get(0);
							}
						}

						this.frame.selectSlice(interactionSlice);
						this.frame.redisplay(true);
						break;
					default:
						// do nothing
				}
				// The interactive path resets lastPoint and returns here; lastHandle and lastROI are
				// left as they are.
				this.frame.lastPoint = null;
				return;
			}

			final List<ROI> rois = image.getROIs(); // get all the ROIs to be moved
			try {
				this.frame.busyCursors();
				// A move needs a handle grabbed at press time, a non-empty selection, and a release
				// point different from the press point. A press and release at the same point only
				// clears the drag rectangle. mousePressed sets lastPoint before it ever sets
				// lastHandle.
				if (this.frame.lastHandle != null &&
						rois.size() > 0 &&
						!this.frame.lastPoint.equals(p)) { // we were in a handle of an ROI, and dragged it to somewhere else
					final List<ROI> oldROIs = new LinkedList<>();
					for (final ROI roi : rois) {
						// Each ROI is cloned before its state is changed, so the undo record keeps the
						// original states. ROIs in EDIT_OUTLINE keep that state so outline editing
						// carries on after the drag.
						oldROIs.add(roi.clone());
						if (roi.getState() !=
								ROIState.EDIT_OUTLINE) // if we're editing outline we want to keep that state
						{
							roi.setState(ROIState.EDITABLE);
						}
					}

					// A single vertex is moved only when the grabbed handle is a vertex of an ROI in
					// EDIT_OUTLINE state. Every other drag moves or rotates the whole selection.
					if (this.frame.lastHandle instanceof VertexHandle &&
							this.frame.lastROI != null &&
							this.frame.lastROI.getState() ==
									ROIState.EDIT_OUTLINE) { // we were editing an editable outline ROI and dragged a vertex
						image.applyVertexMove((EditableOutlineROI) this.frame.lastROI,
								this.frame.lastHandle,
								this.frame.roiToolkitDialog.isFilled());
						this.frame.roiToolkitDialog.addEditAction(ROIEditAction.EDIT_OUTLINE,
								oldROIs, rois);
						image.drawROIs(this.frame.imagePane.getGraphics());
						this.frame.showStatus("point shifted; Shift-click to delete; Ctrl-click to insert");
					} else { // drag of an ROI
						// Handle Shift key for rotation of single ROI
						final boolean shiftDown = e.isShiftDown();
						// Rotation needs exactly one selected ROI, a rotatable last-grabbed ROI and
						// Shift held at release. Otherwise the whole selection is moved.
						if (rois.size() == 1 &&
								this.frame.lastROI instanceof RotatableROI &&
								shiftDown) { // shift key down and last ROI was rotatable
							final RotatableROI roi = (RotatableROI) this.frame.lastROI;
							if (image.applyPendingRotation(roi)) {
								this.frame.roiToolkitDialog.addEditAction(ROIEditAction.ROTATE,
										oldROIs, rois);
								// theta is converted from radians to degrees for display; for example,
								// theta = π/4 shows as 45.0000 degrees.
								this.frame.showStatus("ROI rotated; " +
										"theta=" +
										LocaleIndependentFormats.FOUR_DP_FORMAT.format(
												(roi.getTheta() * 180.0 / Math.PI)) +
										" degrees");
							} else { // rotation cancelled or failed
								image.drawROIs(this.frame.imagePane.getGraphics());
								this.frame.showStatus("ROI rotation cancelled");
							}
						} else { // shift key not down
							if (image.applyPendingROIs(rois)) {
								this.frame.roiToolkitDialog.addEditAction(ROIEditAction.MOVE,
										oldROIs, rois);
								if (rois.size() == 1) {
									this.frame.showStatus("ROI moved");
								} else {
									this.frame.showStatus("ROIs moved");
								}
							} else { // move cancelled
								this.frame.cancelROIAction();
								image.drawROIs(this.frame.imagePane.getGraphics());
								this.frame.showStatus("cancelled");
							}
						}
					}
					// make sure we show the slices of the changed ROIs
					for (final ROI iROI : rois) {
						this.frame.selectSlice(iROI.getSlice());
					}
				} else { // we weren't moving any ROIs - perhaps it was a drag rectangle
					// clear the drag rectangle
					image.updateDragRectangle((Point) null,
							this.frame.imagePane.getGraphics());
				}
			} finally {
				// These resets run on every path, so the next press starts with no grabbed handle or
				// ROI.
				this.frame.redisplay(true);
				this.frame.lastHandle = null;
				this.frame.lastROI = null;
				this.frame.readyCursors();
			}

			this.frame.lastPoint = null;
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		/**
		 * Leaving the panel cancels a running contour and removes any drag rectangle and eraser marker
		 * from the display.
		 */
		@Override
		public void mouseExited(MouseEvent e) {
			// cancel(true) allows the running contour to be interrupted. After the cancel, get() is
			// expected to end with CancellationException. Interruption and execution failures are
			// ignored so that the display cleanup below still runs.
			if (this.frame.contourWorker != null && !this.frame.contourWorker.isDone()) {
				this.frame.contourWorker.cancel(true);
				try {
					this.frame.contourWorker.get(); // wait for contour worker to finish
				} catch (final InterruptedException ie) {
				} catch (final ExecutionException ee) {
				} catch (final CancellationException e2) { // as expected
					this.frame.showStatus("cancelled");
				}
			} // a cancellable operation was in progress
			final ViewableImage image = this.frame.getViewableImage();
			if (image != null) {
				// clear any drag rectangle and eraser marker that may be on display
				image.drawROIs(this.frame.imagePane.getGraphics());
				image.finishDragRectangle(this.frame.imagePane.getGraphics());
				try {
					image.eraseAt(this.frame.imagePane.getGraphics(),
							null, 0); // this erases the eraser marker
				} catch (final NoSliceSelectedException nsse) {
				}
			}
		}

	}

	// an inner class to deal with key presses (Escape)
	final static class ImageKeyListener
		implements KeyListener
	{
		final MainDisplayFrame frame;

		ImageKeyListener(MainDisplayFrame frame)
		{
			this.frame = frame;
		} // constructor

		@Override
		public void keyTyped(KeyEvent e)
		{
			// Keys typed into text fields or menu items must not double as image shortcuts.
			if (e.getComponent() instanceof JTextComponent || e.getComponent() instanceof JMenuItem)
				return; // don't do anything if we're typing into a text component or menu item

			// Ctrl combinations are left to keyPressed, which handles the Ctrl+letter ROI shortcuts.
			if (e.isControlDown())
				return; // we're dealing with a Ctrl accelerator key

			ViewableImage image = frame.getViewableImage();
			// The cases below match the resolved character, not the raw key character.
			char key = AcceleratorMapping.resolveKey(e.getKeyChar());

			if (!frame.isInteractiveMode())
			{
				// Outside interactive mode, single letters act as shortcuts; unmatched keys do nothing
				// here, but the display is still refreshed below.
				switch (key)
				{
					// Upper-case N and P step by the slice stride; lower-case n and p step by one
					// slice.
					case 'N':
						if (image != null)
							frame.displaySliceLinked(image.getPagingIncrement());
						break;
					case 'P':
						if (image != null)
							frame.displaySliceLinked(-image.getPagingIncrement());
						break;
					case 'c':
						if (image != null && frame.roiToolkitDialog != null &&
							frame.roiToolkitDialog.isVisible())
						{
							// Contour creation must be started before contourAtPoint, so the contour
							// is made as a ContourROI.
							frame.startCreatingROI(ContourROI.class);
							// automatically create a contour here:
							frame.contourAtPoint(false);
						}
						else
							frame.showStatus("invalid action");
						break;
					case 'f':
						if (image != null &&
							frame.roiToolkitDialog != null && frame.roiToolkitDialog.isVisible() &&
							frame.fuzzyDialog != null && frame.fuzzyDialog.isVisible())
						{
							// The seed comes from the mouse position, so nothing starts until the
							// mouse has been over the image.
							if (frame.lastMousePoint == null)
							{
								Beep.boop();
								frame.showStatus("move mouse inside image");
							}
							else
							{
								// have a seed point and the fuzzy dialog is visible - start the fuzzy connect worker
								try
								{
									int currentSlice = image.getSliceAt(frame.lastMousePoint);
									Point2D.Double dataPoint = image.toSliceCoordinatesOnSlice(frame.lastMousePoint,
										currentSlice);
									// Images with no slice thickness set are given 1.0, so fuzzy
									// connection still runs in 3D.
									float pixelZSize = 1.0f;
									try
									{
										pixelZSize = image.getPixelZSize();
									}
									catch (ParameterNotSetException e1)
									{
										pixelZSize = 1.0f;  // just in case
									}
									// create a seed marker at the point of interest on the current slice:
									Marker marker = (Marker) Marker.getInstance(dataPoint,
										false,
										image.getNCols(),
										image.getNRows(),
										image.getPixelXSize(),
										image.getPixelYSize(),
										frame.roiToolkitDialog.getMarkerShape(),
										ROIState.NORMAL);
									// The marker is built in-plane only; its slice must be set here or
									// the seed lands on the wrong slice.
									marker.setSlice(currentSlice);
									List<ROI> markers = new LinkedList<ROI>();
									markers.add(marker);
									// create the fuzzy connect object:
									try
									{
										// The frame is passed last as the observer that receives the
										// results.
										FuzzyConnectWorker worker =
											new FuzzyConnectWorker(markers,
												image.getPix(),
												image.getPixelDataType(),
												image.getNCols(),
												image.getNRows(),
												image.getTotalNSlices(),
												image.getPixelXSize(),
												image.getPixelYSize(),
												pixelZSize,
												frame.fuzzyDialog.getThreshold(),
												frame.fuzzyDialog.isConnect3D(),
												frame.fuzzyDialog.getIntensityRelations(),
												frame.fuzzyDialog.isFillHoles(),
												false,
												false,
												frame.fuzzyDialog,
												frame);  // observer to worry about results
										frame.showStatus("fuzzy connection started ...");
										worker.execute();
									}
									catch (InvalidArgumentException iae)
									{
										Beep.boop();
										frame.showError(iae.getMessage());
										frame.showStatus(iae.getMessage());
									}
									catch (InvalidImageException iie)
									{
										Beep.boop();
										frame.showError(iie.getMessage());
										frame.showStatus(iie.getMessage());
									}
								}
								catch (SliceOutOfRangeException e1)
								{
									Beep.boop();
									frame.showStatus("move mouse inside image");
								}
								catch (NoSliceSelectedException e1)
								{
									Beep.boop();
									frame.showStatus("move mouse inside image");
								}
								catch (ROIException e1)
								{
									Beep.boop();
									frame.showStatus(e1.getMessage());
								}
							}
						}
						else
						{
							Beep.boop();
							frame.showStatus("invalid action");
						}
						break;
					case 'm':
					case 't':
						// needs a point of interest
						if (image != null && frame.roiToolkitDialog != null &&
							frame.roiToolkitDialog.isVisible() && frame.lastMousePoint != null)
						{
							try
							{
								int currentSlice = image.getSliceAt(frame.lastMousePoint);
								Point2D.Double dataPoint = image.toSliceCoordinatesOnSlice(frame.lastMousePoint,
									currentSlice);
								// Both keys need the mouse slice and point; 't' places text there, and
								// 'm' drops a marker.
								if (key == 't')
								{
									// CLICK_TYPE sends later keystrokes to the text-input branch of
									// interactive mode.
									frame.interactionType = InteractionType.CLICK_TYPE;
									frame.startCreatingROI(Text.class);
									try
									{
										frame.showStatus("type text - press <Enter> to finish; Esc to cancel");

										// The canvas needs the focus so the following typed characters
										// reach this listener.
										frame.imagePane.getCanvas().requestFocus();  // get the focus
										frame.busyCursorsForOverlay();

									/*
									 * Add the new Text ROI to the ROI set, and redraw it.
									 */
										image.enterText(frame,
											frame.imagePane.getCanvas().getGraphics(),
											frame.lastMousePoint, false, null);
									}
									catch (ROIException e2)
									{
										frame.cancelROIAction();
										frame.showStatus("text creation failed: " + e2.getMessage());
									}
									catch (NoSliceSelectedException e2)
									{
										frame.cancelROIAction();
										frame.showStatus("text creation failed: " + e2.getMessage());
									}
								}
								else if (key == 'm')
								{
									ROI marker = Marker.getInstance(dataPoint,
										frame.roiToolkitDialog.getNewROIFlag(),
										image.getNCols(),
										image.getNRows(),
										image.getPixelXSize(),
										image.getPixelYSize(),
										frame.roiToolkitDialog.getMarkerShape(),
										ROIState.EDITABLE);
									marker.setSlice(currentSlice);
									frame.addROI(marker);
								}
							}
							catch (SliceOutOfRangeException e1)
							{
								Beep.boop();
								frame.showStatus("mouse is outside image");
							}
							catch (NoSliceSelectedException e1)
							{
								Beep.boop();
								frame.showStatus("mouse is outside image: " + e1.getMessage());
							}
						}
						else
						{
							Beep.boop();
							frame.showStatus("invalid action");
						}
						break;
					case 'i':
						if (image != null && frame.roiToolkitDialog != null &&
							frame.roiToolkitDialog.isVisible())
						{
							frame.startCreatingROI(IrregularROI.class);
						}
						else
						{
							Beep.boop();
							frame.showStatus("invalid action");
						}
						break;
					// Refresh works with no image and no toolkit open.
					case 'a':
						frame.refreshImageState();
						break;
					case 'o':
						if (image != null && frame.roiToolkitDialog != null &&
							frame.roiToolkitDialog.isVisible())
						{
							frame.startCreatingROI(OpenSplineROI.class);
						}
						else
						{
							frame.showStatus("invalid action");
						}
						break;
					case 's':
						if (image != null && frame.roiToolkitDialog != null &&
							frame.roiToolkitDialog.isVisible())
						{
							frame.startCreatingROI(SplineROI.class);
						}
						else
						{
							frame.showStatus("invalid action");
						}
						break;
					case 'v':
						if (image != null && frame.roiToolkitDialog != null &&
							frame.roiToolkitDialog.isVisible())
						{
							frame.startCreatingROI(CurvedLineROI.class);
						}
						else
						{
							Beep.boop();
							frame.showStatus("invalid action");
						}
						break;
					// Single-slice steps need no image or toolkit check here.
					case 'n':
						frame.displaySliceLinked(1);
						break;
					case 'p':
						frame.displaySliceLinked(-1);
						break;
					case 'w':
						// The button is only clicked when enabled, so its own handler and state rules
						// apply.
						if (image != null && frame.roiToolkitDialog != null &&
							frame.roiToolkitDialog.isVisible() &&
							frame.roiToolkitDialog.smoothButton.isEnabled())
							frame.roiToolkitDialog.smoothButton.doClick();
						else
							frame.showStatus("invalid action");
						break;
					case 'e':
						if (image != null && frame.roiToolkitDialog != null &&
							frame.roiToolkitDialog.isVisible() &&
							frame.roiToolkitDialog.editButton.isEnabled())
							frame.roiToolkitDialog.editButton.doClick();
						else
							frame.showStatus("invalid action");
						break;
				}
				// Runs after every key in this mode, matched or not.
				frame.refreshDisplay(true);
			}
			else // interaction mode
			{
				// check for text input
				if (frame.interactionType == InteractionType.CLICK_TYPE)
				{
					frame.showStatus("type text - press <Enter> to finish; Esc to cancel");
					try
					{
						if (image.enterText(frame,
							frame.imagePane.getCanvas().getGraphics(),
							null,
							false, // the new Text ROI is not selected
						    e.getKeyChar()) != null)
						{
							frame.cancelROIAction();
							frame.showStatus("text added");
						}
					}
					catch (ROIException e1)
					{
						frame.cancelROIAction();
						frame.showStatus("text creation failed: " + e1.getMessage());
					}
					catch (NoSliceSelectedException e1)
					{
						frame.cancelROIAction();
						frame.showStatus("text creation failed: " + e1.getMessage());
					}
				}
				// check for finishing contour by typing z
				else if (frame.roiClassToCreate == ContourROI.class && key == 'z')
				{
					frame.contourAtPoint(true);
					frame.lastClickPoint = null;
				}
				else if (frame.interactionType == InteractionType.CLICK_OUTLINE && key == 'z')
				{
					// Create outline ROI from point on a contour.
					try
					{
						frame.busyCursors();
						frame.showStatus("computing ROI statistics ...");
						// first create the normal ROI
						frame.getViewableImage().defineIrregularROI(
							frame.getCurrentROIClass(),
							frame,
							frame.imagePane.getCanvas().getGraphics(),
							frame.lastMousePoint,
							false, // the new ROI is not selected
							frame.roiToolkitDialog.getNewROIFlag(),
							false); // create a RegionROI by contouring
						// now get it to draw its outlines
						frame.getViewableImage().defineIrregularROI(
							frame.getCurrentROIClass(),
							frame,
							frame.imagePane.getCanvas().getGraphics(),
							frame.lastMousePoint,
							false, // the new ROI is not selected
							frame.roiToolkitDialog.getNewROIFlag(),
							true); // show outline ROIs
						frame.showStatus("ROI added; drag handles to reshape; shift-drag to rotate");
					}
					catch (final ROIException ROIe)
					{
						frame.showError(ROIe.getMessage());
						frame.showStatus(ROIe.getMessage());
						frame.redraw();  // get rid of any temporary drawing
						return;
					}
					catch (final NoSliceSelectedException ne)
					{
						frame.showStatus("definition of ROI cancelled");
						frame.redraw();  // get rid of any temporary drawing
						return;
					}
					catch (final CancelledException ce)
					{
						frame.showStatus("definition of ROI cancelled");
						frame.redraw();  // get rid of any temporary drawing
						return;
					}
					finally
					{
						frame.showStatus(null);
						frame.readyCursors();
					}
				}
				// check for finishing normal ROIs by typing z
				else if (frame.interactionType == InteractionType.CLICK_POINTS && key == 'z')
				{
					/*
					 * Create a region ROI from the points clicked on an image.
					 */
					final boolean filled = frame.getCurrentROIClass() != OpenSplineROI.class;
					try
					{
						frame.busyCursors();
						frame.showStatus("computing ROI statistics ...");
						image.defineSplineROI(frame,
							frame.imagePane.getCanvas().getGraphics(), // the canvas Graphics
							frame.lastMousePoint,
							false, // the new ROI is not selected
							frame.roiToolkitDialog.getNewROIFlag(),
							filled,                  // whether to initially create 'filled' ROI
							false);                  // just create normal ROI
						image.defineSplineROI(frame,
							frame.imagePane.getCanvas().getGraphics(), // the canvas Graphics
							frame.lastMousePoint,
							false, // the new ROI is not selected
							frame.roiToolkitDialog.getNewROIFlag(),
							filled,                  // whether to initially create 'filled' ROI
							true);       // output outline ROIs
						frame.showStatus("ROI added; drag handles to reshape; shift-drag to rotate");
					}
					catch (final ROIException ROIe)
					{
						frame.showError(ROIe.getMessage());
						frame.showStatus(ROIe.getMessage());
						frame.redraw();
						return;
					}
					catch (final CancelledException ce)
					{ // Indicates contouring by clicks was interrupted
						frame.showStatus("definition of ROI cancelled");
						frame.redraw();
						return;
					}
					finally
					{
						frame.showStatus(null);
						frame.readyCursors();
					}
				}
				else  // just an erroneous key press
				{
					Beep.boop();
					frame.showStatus("invalid key typed during interaction; Esc to cancel interaction");
				}
			}
		} // keyTyped()

		@Override
		public void keyPressed(KeyEvent e)
		{
			// Every key-press action, Esc included, needs a loaded image.
			ViewableImage image = frame.getViewableImage();
			if (image != null)
			{
				int keyCode = e.getKeyCode();
				if (keyCode == KeyEvent.VK_ESCAPE)
				{
					frame.cancelROIAction(); // handle Esc key
				}
				else if (keyCode == KeyEvent.VK_SHIFT)
				{
					if (frame.isInteractiveMode() &&
						frame.interactionType == InteractionType.CLICK_OUTLINE)
					{
						// The override flag is set together with the shift cursor; keyReleased clears
						// both.
						frame.setCursor(Platform.outlineShiftCursor);
						frame.cursorOverride = true;
					}
				}
				else if (!frame.isInteractiveMode() ||
					frame.interactionType != InteractionType.CLICK_TYPE)
				{
					// cursor navigation
					boolean inTextField = frame.getFocusOwner() instanceof JTextField;
					if (!frame.isInteractiveMode())
					{
						switch (keyCode)
						{
							case KeyEvent.VK_UP:
							case KeyEvent.VK_DOWN:
							case KeyEvent.VK_LEFT:
							case KeyEvent.VK_RIGHT:
								if (!inTextField)
									image.handleKeyEvent(e);
								break;
							case KeyEvent.VK_PAGE_UP:
								if (!inTextField)
									frame.displaySliceLinked(-1);
								break;
							case KeyEvent.VK_PAGE_DOWN:
								if (!inTextField)
									frame.displaySliceLinked(1);
								break;
							case KeyEvent.VK_HOME:
								if (!inTextField)
								{
									if (image != null)
										frame.displaySliceLinked(-image.getCurrentSliceIndex());
								}
								break;
							case KeyEvent.VK_END:
								if (!inTextField)
								{
									if (image != null)
										frame.displaySliceLinked(image.getTotalNSlices() -
											image.getCurrentSliceIndex() - 1);
								}
								break;
							// Ctrl+A / Ctrl+C / Ctrl+D etc. for ROI toolkit
							default:
								// Ctrl shortcuts act only while the ROI toolkit is visible.
								if (frame.roiToolkitDialog != null &&
									frame.roiToolkitDialog.isVisible() &&
									e.isControlDown())
								{
									switch (keyCode)
									{
										case KeyEvent.VK_A:
											frame.selectAllROIs();
											break;
										case KeyEvent.VK_C:
											frame.copyROIs();
											break;
										case KeyEvent.VK_D:
											frame.applyMorphologicalOp(MorphologicalOperator.Op.DILATE);
											break;
										case KeyEvent.VK_E:
											frame.applyMorphologicalOp(MorphologicalOperator.Op.ERODE);
											break;
										case KeyEvent.VK_O:
											frame.editROIOutlines();
											break;
										case KeyEvent.VK_G:
											frame.groupSelectedROIs();
											break;
										case KeyEvent.VK_S:
											frame.roiToolkitDialog.saveROIs(false);
											break;
										case KeyEvent.VK_T:
											frame.performROIEdit("Smooth Outline");
											break;
										case KeyEvent.VK_U:
											frame.ungroupROIs();
											break;
										case KeyEvent.VK_V:
											frame.pasteROIs();
											break;
										case KeyEvent.VK_X:
											frame.cutROIs();
											break;
										case KeyEvent.VK_Z:
											frame.roiToolkitDialog.undo();
											break;
									}
								}
						}
					}
					else  // interactive mode
					{
						Beep.boop();
						frame.showStatus("invalid key pressed during interaction; Esc to cancel interaction");
					}
				}
				// Refreshes after every press while an image is loaded, even when no action matched.
				frame.refreshDisplay(true);

			}
			else
				frame.showStatus("no image is loaded");
		} // keyPressed()

		@Override
		public void keyReleased(KeyEvent e)
		{
			if (e.getKeyCode() == KeyEvent.VK_SHIFT)
			{
				if (frame.isInteractiveMode() &&
					frame.interactionType == InteractionType.CLICK_OUTLINE)
				{
					// Shift released: the plain outline cursor comes back and the override is cleared.
					frame.setCursor(Platform.outlineCursor);
					frame.cursorOverride = false;
				}
				// cancel rotation of ROI (if it was in progress)
				else if (frame.lastHandle != null)
				{
					ViewableImage image = frame.getViewableImage();
					if (image != null)
					{
						image.cancelRotation();
						if (frame.lastROI != null && frame.lastROI instanceof
							RotatableROI)
						{
							image.drawROIs(frame.imagePane.getCanvas().getGraphics());
							frame.lastHandle = null;
							frame.lastROI = null;
							frame.showStatus("ROI rotation cancelled");
						}
					}
				}
			}
		} // keyReleased()

	} // ImageKeyListener inner class

	/**
	 * Implementation of a SwingWorker to select overlapping ROIs methodically.
	 */
	static class OverlappingROISelectorWorker extends MonitorWorker {
		/**
		 * Construct a worker to select overlapping ROIs.
		 *
		 * @param rois the rois to look for overlapping ROIs for.
		 */
		OverlappingROISelectorWorker(final MainDisplayFrame frame, final List rois) {
			super(frame.displayPanel, "Jim");

			this.frame = frame;
			this.rois = rois;
			// The selection starts with the given ROIs, so they remain selected even when nothing overlaps
			// them.
			this.selected.addAll(this.rois);
		}

		@Override
		public ExitStatus doInBackground() {
			this.indeterminateMonitor =
							new IndeterminateProgressMonitor(frame.displayPanel,
											"Selecting overlapping ROIs",
											"Selecting overlapping ROIs");
			try {
				final ViewableImage image = frame.getViewableImage();
				if (image != null) {
					@SuppressWarnings("unchecked") final Iterator<ROI> it = rois.iterator();
					while (it.hasNext()) {
						final ROI aROI = it.next();
						// Each call replaces the selection with its result, and that result is passed into the
						// next call. The worker is passed in as well.
						this.selected = image.selectConnectedROIs(aROI, this.selected, this);
						// Cancellation is checked after each ROI has been processed.
						this.checkCancelled();
					}
				}
			} catch (CancelledException e) {
				return ExitStatus.CANCELLED_BY_USER;
			} finally {
				// The progress monitor is closed only when the run was not cancelled.
				if (!this.isCancelled()) {
					(this.indeterminateMonitor).close();
				}
			}
			return ExitStatus.NORMAL;
		}

		/**
		 * Deal with the completion of the ROI selection process.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void done() {
			final String text;
			if (this.isCancelled()) {
				// re-select all ROIs in this list of which the selection was based
				final ViewableImage image = frame.getViewableImage();
				if (image != null) {
					// On cancel the image's selection is refreshed, then each ROI that seeded the run is
					// marked SELECTED and added back to the image.
					image.refreshSelection(false, this.frame.roiToolkitDialog.isKeepSelection());
					final Iterator<ROI> it = rois.iterator();
					while (it.hasNext()) {
						final ROI aROI = it.next();
						aROI.setState(ROIState.SELECTED);
						try {
							image.addROI(aROI, false);
						} catch (ROIException e) {
							// do nothing
						} catch (DuplicateROIException e) {
							// do nothing: ROI already present
						}
					}
				}
				text = "cancelled";
			} else {
				text = Integer.toString(this.selected.size()) + " ROIs selected";
			}

			frame.showStatus(text);
			frame.roiToolkitDialog.setStatusText(text);
			// This runs on both outcomes.
			frame.enableMPRUpdates(false);
			frame.updateControlStates();
		}

		final MainDisplayFrame frame;
		private final List<ROI>        rois;
		private       List<ROI>        selected = new LinkedList<ROI>();
	}

	/**
	 * Deals with drag events in paint mode.
	 */
	final static class PaintMouseMotionListener implements MouseMotionListener {

		/**
		 * Construct a PaintMouseMotionListener for a MainDisplayFrame.
		 *
		 * @param frame the Frame that this PaintMouseMotionListener is for.
		 */
		PaintMouseMotionListener(final MainDisplayFrame frame) {
			this.frame = frame;
		}

		/**
		 * Invoked when a mouse button is pressed on an image canvas and then dragged. Paints the pixels under the brush.
		 *
		 * @param event the MouseEvent.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void mouseDragged(final MouseEvent event) {
			// Checked before fetching the image, so drags outside paint mode return at once.
			if (!this.frame.paintMode) return;

			ViewableImage image = this.frame.getViewableImage();

			if (image == null) return;

			if (!this.frame.paintMode) return; // only do paint stuff in paint mode

			// mouse events can still be fired even if left mouse is not pressed
			if ((event.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) return;

			final Point p = event.getPoint();
			final int x = (int) p.getX();
			final int y = (int) p.getY();
			try {
				final int sliceIndex = image.getSliceAt(p);
				final int paintSize = UIScaling.scaleInt(this.frame.roiToolkitDialog.getEraseSize());
				final Integer sliceBoxed = sliceIndex;
				final Point2D pPane = new Point(x, y);
				// The brush is a square of plus or minus paintSize screen pixels around the pointer, mapped
				// to pixel coordinates on the slice. Only the ellipse inscribed in that square is painted.
				final Point2D centre = image.toPaneCoordinatesOnSlice(pPane, sliceBoxed);
				final Point2D lowerBound = image.toPaneCoordinatesOnSlice(new Point(x - paintSize, y - paintSize), sliceBoxed);
				final Point2D upperBound = image.toPaneCoordinatesOnSlice(new Point(x + paintSize, y + paintSize), sliceBoxed);
				final Point2D voxelLowerBound;
				final Point2D voxelUpperBound;
				final Point2D voxelCentre;
				// If the brush spans less than one image pixel on either axis, both axes are widened to
				// whole pixel edges. For example, 3.2 to 3.6 becomes 3 to 4, with the centre at 3.5.
				if ((upperBound.getX() - lowerBound.getX() < 1.0) ||
								(upperBound.getY() - lowerBound.getY() < 1.0)) {
					// paint brush size is less than a pixel - set whole pixel
					final double xMin = Math.floor(lowerBound.getX());
					final double yMin = Math.floor(lowerBound.getY());
					final double xMax = Math.ceil(upperBound.getX());
					final double yMax = Math.ceil(upperBound.getY());
					voxelLowerBound = new Point2D.Double(xMin, yMin);
					voxelUpperBound = new Point2D.Double(xMax, yMax);
					voxelCentre = new Point2D.Double((xMin + xMax) / 2, (yMin + yMax) / 2);
				} else {
					voxelLowerBound = lowerBound;
					voxelUpperBound = upperBound;
					voxelCentre = centre;
				}
				// These are the squared semi-axes of the brush ellipse.
				final double xRadius2 = (voxelCentre.getX() - voxelLowerBound.getX()) *
								(voxelCentre.getX() - voxelLowerBound.getX());
				final double yRadius2 = (voxelCentre.getY() - voxelLowerBound.getY()) *
								(voxelCentre.getY() - voxelLowerBound.getY());
				// Points are sampled on a 0.1-pixel grid, so one image pixel can be hit many times within
				// one event.
				final double sub_pixel = 0.1; // pixel subdivision level for paint.
				// add on the painted pixels
				final Object paintValue = this.frame.roiToolkitDialog.getPaintValue();
				for (double x_point = voxelLowerBound.getX(); x_point < voxelUpperBound.getX(); x_point += sub_pixel) {
					for (double y_point = voxelLowerBound.getY(); y_point < voxelUpperBound.getY(); y_point += sub_pixel) {
						// The inside test is (dx²/a²) + (dy²/b²) < 1. It is strict, so points on the boundary
						// are not painted.
						if (((x_point - voxelCentre.getX()) *
										(x_point - voxelCentre.getX())) / xRadius2 +
										((y_point - voxelCentre.getY()) *
														(y_point - voxelCentre.getY())) / yRadius2 < 1) {
							try {
								final Point2D.Double imagePoint = new Point2D.Double(x_point, y_point);
								final Object oldValue = image.getPixelAt(imagePoint, sliceIndex);
								// The old value is recorded before it is overwritten. Records are only appended, so
								// the earliest record for a pixel holds its value from before painting.
								this.frame.paintedPixels.add(new Pixel(oldValue, (int) imagePoint.getX(), (int) imagePoint.getY(), sliceIndex));
								image.setPixelAt(paintValue, imagePoint, sliceIndex);
							} catch (SliceOutOfRangeException e) {
								// only pixels in displayed slice are available for painting
							}
						}
					}
				}
				// The slice is refreshed once, after all pixels for this event have been set.
				image.refreshSlice(sliceIndex, true, true);
				this.frame.showStatus("painting: double-click to finish; Esc to cancel");
			} catch (NoSliceSelectedException | SliceOutOfRangeException ignored) {
			} catch (InvalidImageException ignored) {
			}
		}

		/**
		 * Does nothing.
		 */
		@Override
		public void mouseMoved(final MouseEvent ignored) {
		}

		final MainDisplayFrame frame;

	}

	/**
	 * Implementation of a SwingWorker to asynchronously write ROIs to a file.
	 */
	static class ROIWriterWorker extends MonitorWorker {
		/**
		 * Construct an ROIWriterWorker.
		 *
		 * @param rois        a copy of the list of ROIs.
		 * @param stream      a PrintStream to write to.
		 * @param fileName    the name of the file for saving the ROIs in.
		 * @param keepChanges if true, leave the image's modified state unchanged when the write fails.
		 * @param frame       the Frame that this is working for (for progress monitor).
		 */
		ROIWriterWorker(final List<ROI> rois,
										final PrintStream stream,
										final String fileName,
										final boolean keepChanges,
										final MainDisplayFrame frame) {
			super(frame.roiToolkitDialog, "Jim");

			OutputStreamWriter s;
			try {
				// UTF-8 is required on every Java platform, so the default charset fallback is not expected
				// to run.
				s = new OutputStreamWriter(stream, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				s = new OutputStreamWriter(stream);
			}
			this.writer = s;
			this.rois = rois;
			this.fileName = fileName;
			this.keepModified = keepChanges;
			this.frame = frame;
			// The image and complex mode are captured now, so the save uses the image that was shown when
			// it started, even if the frame switches images.
			this.image = frame.getViewableImage();
			this.complexMode = frame.complexMode;
			// This is paired with endROITask in the finally block of doInBackground, not in done().
			frame.beginROITask();

			// The ROI count sets the maximum of the progress monitor.
			this.nRois = rois.size();
			this.monitor =
							new ProgressMonitor(frame,
											"Saving ROIs ...",
											"Written 0 ROIs",
											0,
											this.nRois);
		}

		@Override
		public ExitStatus doInBackground() {
			try {
				final Object pix = this.image.getPix();
				final int nCols = this.image.getNCols();
				final int nRows = this.image.getNRows();
				final float pixelXSize = this.image.getPixelXSize();
				final float pixelYSize = this.image.getPixelYSize();
				final PixelDataType pixelDataType = this.image.getPixelDataType();
				// update the statistics on the ROIs
				int roiNum = 0;
				for (ROI roi : rois) {
					final int slice = roi.getSlice();
					// This is the offset of the slice's first pixel in the flat pixel array. For example,
					// slice 2 of a 256 × 256 image starts at 2 * 65536 = 131072.
					final int sliceOffset = slice * nCols * nRows;
					// Statistics are recomputed from the current pixels before writing, so the saved file
					// matches the image as it is now.
					roi.getStats(this.image.getPix(),
									pixelDataType,
									nCols,
									nRows,
									sliceOffset,
									pixelXSize,
									pixelYSize,
									this.complexMode);
					// The progress message counts ROIs from 1.
					this.checkCancelled("Calculated " + Integer.toString(roiNum + 1) + " ROIs", roiNum);
					roiNum++;
				}
				ROI.write(this.rois,
								this.writer,
								this.image.getSuggestedFileName(),
								pix,
								nCols,
								nRows,
								pixelXSize,
								pixelYSize,
								pixelDataType,
								this.complexMode);
			} catch (IOException e) {
				// Only this path sets errorMessage, so only an IOException makes done() show an error.
				this.errorMessage = "save of ROIs failed: " + e.getMessage();
				if (frame.roiToolkitDialog != null)
					frame.roiToolkitDialog.resetToolkit();
			} catch (Throwable t) {
				// Other failures are reported and shown in the status bar, and the toolkit is reset.
				ErrorReporter.report(t);
				this.frame.showStatus(t.toString());
				if (frame.roiToolkitDialog != null)
					frame.roiToolkitDialog.resetToolkit();
			} finally {
				// Closing the writer also closes the underlying stream. A failure to close is ignored.
				try {
					this.writer.close();
				} catch (IOException e) {
				}

				// The ROI task ends and the lock may be released here on the background thread, on every
				// outcome.
				frame.endROITask();
				final ViewableImage image = frame.getViewableImage();
				if ((image == null) || !this.image.equals(image) ||
								((this.image.roiTaskCount).get() < 1)) {
					frame.setROIsLocked(false);
				}
			}
			return null;
		}

		@Override
		public void done() {
			super.done();

			if (this.errorMessage != null) {
				this.frame.showError(this.errorMessage);
				this.frame.showStatus(this.errorMessage);
				if (frame.roiToolkitDialog != null) {
					frame.roiToolkitDialog.setStatusText(this.errorMessage);
				}
				// After a failed write the image is marked modified again unless keepModified was requested.
				if (!this.keepModified) {
					final ViewableImage image = this.frame.getViewableImage();
					if (image != null && image.equals(this.image)) {
						image.setModified(true);
					}
				}
			} else {
				frame.showStatus("saving ROIs done");
				if (frame.roiToolkitDialog != null) {
					frame.roiToolkitDialog.setStatusText("ROIs written");
				}
			}
		}

		private final ComplexMode     complexMode;
		private final Writer          writer;
		private       List<ROI>       rois;
		private final String          fileName;
		private final MainDisplayFrame frame;

		/**
		 * Whether to leave the image's modified state alone when writing the ROIs fails.
		 */
		private final boolean keepModified;

		private final int nRois;

		/**
		 * The ViewableImage to which the ROIs are being saved.
		 */
		private final ViewableImage image;
	}

}
