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
			parentFrame.addFrame(this);
			// frameCount is read after addFrame has registered this frame; if it reads 2, this
			// frame is titled "Jim (3)". Without a parent, frameNumber keeps the value the
			// superclass gave it.
			this.frameNumber = MasterMainDisplayFrame.frameCount.get() + 1;
		}

// set frame title
		super.setTitle("Jim (" + this.frameNumber + ")");

		this.controls.layout(this, this.contrastPanel, this.zoomPanel, this.slicePanel);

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
		MainDisplayFrame$MenuExtrasActionListener menuExtrasActionListener = new MainDisplayFrame$MenuExtrasActionListener(this);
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

		MainDisplayFrame$ToolsMenuActionListener menuToolsActionListener = new MainDisplayFrame$ToolsMenuActionListener(this);
		MainDisplayFrame$OrganiseMenuActionListener menuOrganiseActionListener = new MainDisplayFrame$OrganiseMenuActionListener(this);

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
		this.imagePane.getCanvas().addMouseListener(new MainDisplayFrame$MainDisplayMouseListener(this));
		this.imagePane.getCanvas().addMouseMotionListener(new MainDisplayFrame$MainDisplayMouseMotionListener(this));
		this.imagePane.getCanvas().addMouseListener(new MainDisplayFrame$IntensityPickMouseListener(this));
		this.imagePane.getCanvas().addMouseMotionListener(new MainDisplayFrame$PaintMouseMotionListener(this));

		// Set before pack so the packed size matches the minimised or full controls.
		this.controls.setMinimal(controlsMinimised);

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

		this.addImageKeyListener(new MainDisplayFrame$ImageKeyListener(this), this);
		// Packed again after the key listener is added; pack keeps the location set above.
		this.pack();

		// set the window position to the desired location
		if (windowGeometry != null)
			windowGeometry.setLocation(this);
		// make sure the window is inside the screen
		FrameUtils.makeFullyVisible(this);

		// Runs later on the event thread, after the constructor has returned; initialControlSize
		// is handed to that task.
		SwingUtilities.invokeLater(new MainDisplayFrame$1(this, initialControlSize));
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
			Jim.masterFrame.getViewableImage().drawPointOfInterest(sharedPoint, Jim.masterFrame.imagePane.getCanvas().getGraphics());
		for (MainDisplayFrame df : Jim.masterFrame.getFrameList())
			if (df != null && df.isVisible() && df != thisFrame)
			{
				ViewableImage viewableImage = df.getViewableImage();
				if (viewableImage != null)
					viewableImage.drawPointOfInterest(sharedPoint, df.imagePane.getCanvas().getGraphics());
			}
	}

	/**
	 * Get the index (0,1,...) of the currently selected slice.
	 */
	@Override
	int getCurrentSliceIndex()
	{
		return this.controls.sliceSlider.getSliceIndex();
	}

	/**
	 * Set the current slice index.
	 */
	void setCurrentSliceIndex(int sliceIndex)
	{
		this.controls.sliceSlider.setSliceIndex(sliceIndex);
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
					this.getViewableImage().discardImageEdits();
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

			if (this.histogramDialog != null)
				this.histogramDialog.unloadImage();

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
						((MainInfoViewerFrame) this.infoViewer).setSliceInfo(selectedSliceIndex, viewableImage.getSliceDescription());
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
						((MainInfoViewerFrame) this.infoViewer).setSliceInfo(selectedSliceIndex, viewableImage.getSliceDescription());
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
					this.colourMappingControl.getSelectedColourMapping(),
					this.colourMappingControl.getInverted(),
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
				this.updateSliceState(false);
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
	 * @param sliceIndex The index of the slice to go to.
	 * @return true if successful, false otherwise.
	 */
	final boolean displaySlice(int sliceIndex)
	{
		boolean selected = false;

		ViewableImage image = this.getViewableImage();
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
				this.redraw();
				Integer sliceNumber = image.getSelectedSlice();

				// When the selection did not register as a change, the slice is redrawn
				// explicitly.
				if (image.isSliceable() && !image.isSliceChanged())
					image.redrawSlice();
				// Profiles, histogram and ROI readouts are recalculated only when the slice
				// actually changed, or when the image is not sliceable.
				if (!image.isSliceable() || !oldSliceNumber.equals(sliceNumber))
				{
					if (this.profilesDialog != null && this.profilesDialog.isVisible())
						image.updateProfiles(this.profilesDialog);
					if (this.histogramDialog != null && this.histogramDialog.isVisible())
					{
						this.histogramDialog.recalculate();
						this.histogramDialog.repaint();
					}
					this.updateROIStats();
					this.updateIntensityProfile();
					this.updateROIDetail();
				}
				this.refreshSliceDisplay();
				this.updateROIProfiles();
				this.updateMPROverlay();
			} finally
			{
				// This block runs even if drawing throws, so the controls and cursors are always
				// reset.
				this.controls.reset();

				if (this.referenceImageDialog != null)
					this.referenceImageDialog.positionWindow();
				this.refreshAfterROIChange();
				this.updateSliceState(false);
				this.readyCursors();
				// getFirstDisplayedSlice is zero-based, so index 0 is shown as "slice 1".
				this.showStatus("first displayed slice is slice " + (image.getFirstDisplayedSlice() + 1));
			}
			selected = true;
		}
		return selected;
	}

	@Override
	void refreshDisplay()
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
				this.controls.windowButton.setEnabled(!viewableImage.isWindowUniform());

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
		double[] oldScaleHL = null;

		ViewableImage viewableImage = this.getViewableImage();
		if (viewableImage != null)
			oldScaleHL = viewableImage.getScaleValues();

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
			viewableImage.prepareMPR();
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
				this.mprFrame.setDisplaySettings(this.colourMappingControl.getSelectedColourMapping(),
					this.controls.contrastControls.contrastMinAdj.getValue(),
					this.controls.contrastControls.contrastMaxAdj.getValue(),
					this.colourMappingControl.getInverted(),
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
		this.mprFrame.setContrast(this.controls.contrastControls.contrastMinAdj.getValue(),
			this.controls.contrastControls.contrastMaxAdj.getValue(),
			this.colourMappingControl.getInverted(),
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
			if (this.roiProfileDialog != null) // update display
				this.updateROIProfiles();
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
					viewableImage.setROISelection(false, this.roiToolkitDialog.isEditMode());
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
					viewableImage.setROISelection(false, this.roiToolkitDialog.isEditMode());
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
			viewableImage.setROISelection(false, this.roiToolkitDialog.isEditMode());
			// All ROIs are removed before any are added.
			for (ROI roi : roisToRemove)
				viewableImage.removeROI(roi);
			// A DuplicateROIException ends the loop, so ROIs after the duplicate are not added.
			// The edit is still recorded with the full lists.
			try
			{
				for (ROI roi : roisToAdd)
				{
					viewableImage.addROI(roi, true);
					// The per-ROI follow-up is queued to the event thread and runs after this
					// method returns.
					SwingUtilities.invokeLater(new MainDisplayFrame$2(this, roi));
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
			SwingUtilities.invokeLater(new MainDisplayFrame$3(this));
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
			List<ROI> selectedROIs = viewableImage.getSelectedROIs();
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
				TreeSet<Pixel> eventPaintedPixels = undoableAction.getPaintedPixels();
				try
				{
					TreeSet<Integer> modifiedSlices = new TreeSet<>();
					for (Pixel pixel : eventPaintedPixels)
					{
						viewableImage.paintPixel(pixel.value, new Point2D.Double(pixel.x, pixel.y), pixel.slice);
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
				List<ROI> newROIs = undoableAction.getNewROIs();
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
								viewableImage.updateSlice(sliceIndex);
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
									viewableImage.slices[sliceIndex].showROI(roi);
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
							viewableImage.updateSlice(sliceIndex);
						}
						break;

					default:
						this.showError("cannot undo " + editAction + ": not implemented");
						break;
				}
			}
			this.redraw();
			this.refreshAfterROIChange();
			this.updateROIProfiles();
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
				viewableImage.clearROIs();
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
			List<ROI> cutROIs = viewableImage.getSelectedROIs();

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
			List<ROI> deletedROIs = viewableImage.getSelectedROIs();

			if (deletedROIs.size() > 0)
			{
				viewableImage.removeSelectedROIs(); // delete them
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
			List<ROI> copiedROIs = viewableImage.getSelectedROIs();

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
		} else if (viewableImage.setROISelection(true, this.roiToolkitDialog.isEditMode()))
		{
			if (viewableImage.getSelectedROIs().size() > 0)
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
			if (viewableImage.setROISelection(false, false))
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
						pastedROIs = viewableImage.pasteROIsOnSlice(Jim.getRois(), currentSlice.intValue());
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
					List<ROI> pastedROIs = viewableImage.pasteROIsToAll(Jim.getRois());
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
				if (response != JOptionPane.CLOSED_OPTION)
				{
					int firstSlice = sliceRangePanel.getFirstSliceIndex();
					int lastSlice = sliceRangePanel.getLastSliceIndex();

					// Only the last slice is clamped: with 12 slices, a last index of 15 becomes
					// 11.
					if (lastSlice >= viewableImage.getTotalNSlices())
						lastSlice = viewableImage.getTotalNSlices() - 1;

					try
					{
						List<ROI> pastedROIs = viewableImage.pasteROIsToRange(Jim.getRois(), firstSlice, lastSlice);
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
			List<ROI> selectedROIs = viewableImage.getSelectedROIs();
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
			List<ROI> selectedROIs = viewableImage.getSelectedROIs();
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
			List<ROI> selectedROIs = viewableImage.getSelectedROIs();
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
				List<ROI> selectedROIs = viewableImage.getSelectedROIs();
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
				List<ROI> rois = viewableImage.getSelectedROIs();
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
				List<ROI> selectedROIs = viewableImage.getSelectedROIs();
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
			new MainDisplayFrame$OverlappingROISelectorWorker(this, selectedROIs).execute();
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
				List<ROI> rois = viewableImage.getROIsOnSlice(sliceNumber);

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
					this.maskSavedData.add(viewableImage.slices[sliceIndex].getData());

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
					for (int maskNumber = 0; maskNumber < this.maskedSlices.size(); maskNumber++)
					{
						int sliceNumber = this.maskedSlices.get(maskNumber).intValue();
						Object maskData = this.maskSavedData.get(maskNumber);

						// replace masked data with saved data
						viewableImage.slices[sliceNumber].setData(maskData);

						viewableImage.slices[sliceNumber].refreshImage();
						viewableImage.refreshSlice(sliceNumber, true, false);
						this.redrawSlice(sliceNumber, false);
					}
				if (this.histogramDialog != null && this.histogramDialog.isVisible())
				{
					this.histogramDialog.recalculate();
					this.histogramDialog.repaint();
				}
			} catch (InvalidImageException e)
			{
				this.showError(e.getMessage());
			} finally
			{
				this.refreshAfterROIChange();
				if (this.profilesDialog != null && this.profilesDialog.isVisible())
					viewableImage.updateProfiles(this.profilesDialog);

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
			if (this.profilesDialog != null && this.profilesDialog.isVisible() && viewableImage != null)
			{
				List<ROI> pendingROIs = viewableImage.getPendingROIs();
				// The profile line follows the mouse only on a click or when no ROIs are pending.
				if (clicked || pendingROIs == null || pendingROIs.size() == 0)
					viewableImage.dragProfileLine((int) canvasPoint.getX(), (int) canvasPoint.getY(),
						this.imagePane.getCanvas(),
						this.profilesDialog);
			}

			List<ROI> selectedROIs = viewableImage.getSelectedROIs();
			// Roaming views follow the mouse only while no ROI is selected.
			if (selectedROIs == null || selectedROIs.size() == 0)
				this.updateRoamingViews();

			// update ROI profiles
			if (this.roiProfileDialog != null)
			{
				List<ROI> pendingROIs = viewableImage.getPendingROIs();
				if (clicked || pendingROIs == null || pendingROIs.size() == 0)
					viewableImage.handleProfileClick(canvasPoint, this.imagePane.getCanvas(), this.roiProfileDialog);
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
		return viewableImage != null && viewableImage.hasROIs();
	}

	/**
	 * See if this frame has one or more ROIs currently selected.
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
		return viewableImage.hasSelectedROIs();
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
		return viewableImage.getDeletedROIs();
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
			return viewableImage.getSelectedROIs();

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
		this.updateROIProfiles();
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
			List<ROI> selectedROIs = viewableImage.getSelectedROIs();
			// With no selection, the stats cover all ROIs on the current slice.
			if (selectedROIs.size() == 0)
				selectedROIs = viewableImage.getCurrentSliceROIs();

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
					viewableImage.getScaleValues(),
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
			List<ROI> selectedROIs = viewableImage.getSelectedROIs();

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
						this.roiToolkitDialog.setIntensityProfile(intensityProfile, viewableImage.getScaleValues(),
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
			List<ROI> selectedROIs = viewableImage.getSelectedROIs();
			if (selectedROIs.size() == 0) // no ROIs selected
				selectedROIs = viewableImage.getCurrentSliceROIs();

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
			rois.addAll(viewableImage.getDeletedROIs()); // save deleted ROIs as well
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
						new MainDisplayFrame$ROIWriterWorker(roisToSave, roiStream, viewableImage.getSuggestedFileName(), allColours, this).execute();
					}
				}
			} else
			{
				PrintStream roiFileStream = new PrintStream(new FileOutputStream(roiFile.toString(), append), true);
				MainDisplayFrame$ROIWriterWorker worker = new MainDisplayFrame$ROIWriterWorker(rois, roiFileStream, viewableImage.getSuggestedFileName(), allColours, this);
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
			MainDisplayFrame$ROIStatsPrinterWorker printerWorker = new MainDisplayFrame$ROIStatsPrinterWorker(this,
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
			MainDisplayFrame$ROIIntensitiesPrinterWorker printerWorker = new MainDisplayFrame$ROIIntensitiesPrinterWorker(this,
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
		return (viewableImage != null && viewableImage.hasROIs() && viewableImage.isROIsModified());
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
		this.getViewableImage().setROISelection(false, this.roiToolkitDialog.isEditMode());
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
		this.getViewableImage().setROISelection(false, this.roiToolkitDialog.isEditMode());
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
							viewableImage.paintPixel(pixel.value, new Point2D.Double(pixel.x, pixel.y), pixel.slice);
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
					MasterMainDisplayFrame.movieFrame.setColourMapping(this.colourMappingControl.getSelectedColourMapping(),
						this.colourMappingControl.getInverted());
					try
					{
						ViewableMovie movieImage = new ViewableMovie(currentImage,
							(ImageLoaderWorker) null,
							this.colourMappingControl.getSelectedColourMapping(),
							this.colourMappingControl.getInverted(),
							this.complexMode,
							MasterMainDisplayFrame.movieFrame);
						MasterMainDisplayFrame.movieFrame.loadMovie(movieImage, this.getImageLocation(), this.colourMappingControl.getNativeColourMapping());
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
					((MainInfoViewerFrame) this.infoViewer).setSliceInfo(sliceNumber.intValue(), viewableImage.getSliceDescription());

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
		Point pressPoint = this.mousePoint;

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
					int pressSlice = viewableImage.getSliceAtPoint(pressPoint);
					Point2D slicePoint = viewableImage.toSliceCoordinates((Point2D) pressPoint, Integer.valueOf(pressSlice));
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
}
