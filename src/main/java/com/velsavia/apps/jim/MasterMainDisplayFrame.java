package com.velsavia.apps.jim;

import com.velsavia.apps.brainatrophy.BrainAtrophyFrame;
import com.velsavia.apps.brainfu.BrainFollowUpFrame;
import com.velsavia.apps.convert.ConverterFrame;
import com.velsavia.apps.convert.ConverterWindow;
import com.velsavia.apps.convert.DicomSendFrame;
import com.velsavia.apps.fuzzy.FuzzyConnector;
import com.velsavia.apps.fuzzy.MSLesion;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;
import com.velsavia.util.WindowGeometry;
import com.velsavia.util.prefs.PreferencesDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The MasterMainDisplayFrame class is responsible for displaying a main Jim window.
 * There will always be a master frame, which may spawn child ones.
 */
public final class MasterMainDisplayFrame extends MainDisplayFrame
{
	/**
	 * These must stay equal, ignoring case, to the matching entries in toolNames, or those listed
	 * tools will no longer launch from the startup list.
	 */
	private static final String mprLabel = "MPR";
	private static final String orthoLabel = "Ortho";
	private static final String statsLabel = "Stats";
	private static final String referenceLabel = "Reference";
	/**
	 * The default width of the Jim Display Frame.
	 */
	private static final int DEFAULT_WIDTH = 512;

	/**
	 * The default height of the Jim Display Frame.
	 */
	private static final int DEFAULT_HEIGHT = 512;

	/**
	 * Key for the window geometry in the Java preferences.
	 */
	private static final String WINDOW_GEOMETRY_KEY = "windowGeometry";

	/**
	 * The default window geometry of the Jim Display Frame.
	 */
	public static final WindowGeometry DEFAULT_GEOMETRY;

	static
	{
		try
		{
			// The geometry string has the form "WxH", built from the scaled 512 by 512 defaults. A
			// scaled value of 512 gives "512x512".
			DEFAULT_GEOMETRY = new WindowGeometry(Integer.toString(UIScaling.scaleInt(DEFAULT_WIDTH)) + "x" + Integer.toString(UIScaling.scaleInt(DEFAULT_HEIGHT)),
				UIScaling.scaleInt(DEFAULT_WIDTH), UIScaling.scaleInt(DEFAULT_HEIGHT));
		}
		catch (InvalidArgumentException e)
		{
			// A static final field must be assigned, and a checked exception cannot leave a static
			// initialiser, so a failure to build the default is fatal to class loading.
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Names of the launchable tools in an array.
	 */
	static final String[] toolNames = new String[] {"Algebra", "BrainFinder", "BrainFU", "BrainAtrophy", "CardiacSegment", "Converter", "StorageServer", "QueryRetrieve",
		"Anonymise", "CordFinder",
		"DiffusionFitter", "Dynamic", "Fitter", FuzzyConnector.class.getSimpleName(), MSLesion.class.getSimpleName(),
		"Masker", "SliceExtractor", "Concatenator", "Interleaver", "DimChanger", "DeMosaic", "Resample",
		"ROIPropagate", "Particle", "Perfusion", "DCEMRI",
		"RawConverter", "PictureConverter", "Register", "TSRegister",
		"Unicorr", "MPR", "Ortho", "Stats", "Reference"};

	/**
	 * Names of the launchable tools in a String.
	 */
	static final String toolNamesText;

	static
	{
		// Sorts the shared array in place, so after class initialisation toolNames is in String
		// order, e.g. "DCEMRI" before "DeMosaic" because 'C' sorts before 'e'.
		Arrays.sort(toolNames);
		// Joins the sorted names with "; " and no trailing separator, e.g. {"A", "B"} gives "A;
		// B".
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < toolNames.length; i++)
		{
			builder.append(toolNames[i]);
			if (i != toolNames.length - 1)
				builder.append("; ");
		}
		toolNamesText = builder.toString();
	}

	private final static String PREFERENCES_MENU_TEXT = "Preferences ...";

	final static String STORAGE_SERVER_MENU_TEXT = "DICOM Storage Server ...";
	final static String DICOM_SEND_MENU_TEXT = "DICOM Send ...";

	/**
	 * The DICOM storage server menu item.
	 */
	private final JMenuItem storageServerItem = new JMenuItem(STORAGE_SERVER_MENU_TEXT, KeyEvent.VK_S);
	/**
	 * The DICOM send menu item.
	 */
	private final JMenuItem dicomSendItem = new JMenuItem(DICOM_SEND_MENU_TEXT, KeyEvent.VK_E);
	/**
	 * The frame for controlling the storage server.
	 */
	private ConverterWindow storageServerFrame = null;
	/**
	 * The current DICOM send dialog.
	 */
	private DicomSendFrame dicomSendFrame = null;

	/**
	 * True if this window has been closed.
	 */
	boolean closed = false;

	/**
	 * The list of all Jim frames (excluding this one) currently open.
	 */
	public final List<MainDisplayFrame> frames = new LinkedList<MainDisplayFrame>();

	public static final AtomicInteger frameCount = new AtomicInteger();

	/**
	 * The current dynamic viewer.
	 */
	static MovieFrame movieFrame = null;

	/**
	 * The current BrainFU dialog.
	 */
	static BrainFollowUpFrame brainFUFrame = null;

	/**
	 * The current BrainAtrophy dialog.
	 */
	static BrainAtrophyFrame brainAtrophyFrame = null;

	private static WindowGeometry currentGeometry = DEFAULT_GEOMETRY;

	/**
	 * Runs after currentGeometry was set to DEFAULT_GEOMETRY. A stored value that cannot be parsed
	 * leaves the default in place instead of failing.
	 */
	static // load preferences
	{
		String geometryPref = Preferences.userRoot().node("/com/velsavia/apps/jim").get(WINDOW_GEOMETRY_KEY, DEFAULT_GEOMETRY.toString());
		try
		{
			currentGeometry = new WindowGeometry(geometryPref, UIScaling.scaleInt(DEFAULT_WIDTH), UIScaling.scaleInt(DEFAULT_HEIGHT));
		}
		catch (InvalidArgumentException e)
		{
			currentGeometry = DEFAULT_GEOMETRY;
		}
	}

	public static WindowGeometry getWindowGeometry()
	{
		return currentGeometry;
	}

	/**
	 * The geometry must not be null, because its string form is written to the user preferences
	 * and read back at the next class load.
	 */
	public static void setWindowGeometry(WindowGeometry geometry)
	{
		currentGeometry = geometry;
		Preferences.userRoot().node("/com/velsavia/apps/jim").put(WINDOW_GEOMETRY_KEY, currentGeometry.toString());
	}

	/**
	 * Construct the main Jim window.
	 *
	 * @param geometry                the geometry for the main window, or null to use the default.
	 * @param autoStart               true if the image window is to be automatically started.
	 * @param geometrySecondaryFrames the geometry for the secondary frames (not the main window), or null to use the defaults.
	 * @param overlayImageFile        if not null, load this file as an overlay.
	 * @param turbo                   if true, turn turbo-charging on.
	 * @param toolsToLaunch           a (possibly empty) list of tools to launch on startup.
	 */
	MasterMainDisplayFrame(final WindowGeometry geometry,
		final boolean autoStart,
		final WindowGeometry geometrySecondaryFrames,
		final String overlayImageFile,
		final boolean turbo,
		final List<String> toolsToLaunch)
	{
		// call MainDisplayFrame constructor
		super(geometry == null ? currentGeometry : geometry, geometrySecondaryFrames);
		this.frameNumber = 1;

		// now add some items to the menus
		MenuActionListener menuListener = new MenuActionListener(this);

		// relabel the close item for exiting the application
		closeItem.setText("Exit");
		closeItem.setToolTipText("Exit Jim");

		// add a listener for the DICOM entries
		MasterMenuActionListener masterMenuListener = new MasterMenuActionListener();
		this.storageServerItem.addActionListener(masterMenuListener);
		this.dicomSendItem.addActionListener(masterMenuListener);

		// add an item to spawn another frame
		JMenuItem spawnItem = new JMenuItem("Spawn", UIScaling.scaleImage(spawnIcon));
		spawnItem.setMnemonic(KeyEvent.VK_W);
		spawnItem.addActionListener(menuListener);

		// Walk a snapshot of the File menu while inserting into the live menu. After each
		// insertion index is advanced, so it keeps pointing just past the component being
		// examined.
		int index = 0;
		Component[] c = fileMenu.getMenuComponents();
		for (Component cmp : c)
		{
			index++;
			if (cmp.equals(this.dicomItemsAnchor))   // insert the DICOM items following this item
			{
				fileMenu.add(this.storageServerItem, index++);
				fileMenu.add(this.dicomSendItem, index++);
			}
			if (cmp.equals(this.spawnItemAnchor))  // insert the spawn item and a separator before this item
			{
				// The spawn item goes in front of the anchor, which shifts to index. The separator
				// is then inserted at index, giving the order spawn item, separator, anchor.
				fileMenu.insert(spawnItem, index - 1);
				fileMenu.insertSeparator(index);
			}
		}

		this.savePreferencesMenuItem.setSelected(this.savePreferences);
		// add display characteristics menu item to Options menu
		JMenuItem opt = new JMenuItem("Display Characteristics ...");
		this.optionsMenu.add(opt);
		opt.addActionListener(new DisplayCharacteristicActionListener());

		// add the Preferences... menu item to the Tools menu
		this.toolkitsMenu.addSeparator();
		opt = new JMenuItem(PREFERENCES_MENU_TEXT);
		opt.addActionListener(new MasterToolsMenuActionListener());
		opt.setMnemonic(KeyEvent.VK_R);
		this.toolkitsMenu.add(opt);

		// add a help menu
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		opt = new JMenuItem("About", KeyEvent.VK_A);
		opt.addActionListener(menuListener);
		helpMenu.add(opt);
		opt = new JMenuItem("Disclaimer", KeyEvent.VK_D);
		opt.addActionListener(menuListener);
		helpMenu.add(opt);
		helpMenu.addSeparator();
		JMenuItem errorsMenuItem = new JMenuItem("Error Console", KeyEvent.VK_E);
		errorsMenuItem.addActionListener(menuListener);
		helpMenu.add(errorsMenuItem);
		// add the help menu to the menu bar
		this.menuBar.add(Box.createHorizontalGlue());
		this.menuBar.add(helpMenu);

		this.controls.setMinimised(turbo);

		// set the overall size of the window
		this.pack();
		// When no geometry was given, the superclass already used the stored geometry. Here only
		// an explicit geometry moves the packed frame.
		if (geometry != null)
		{
			geometry.setLocation(this);
		}

		// start the viewer if required
		if (autoStart)
		{
			// The secondary frame is positioned only after the viewer has been started by this
			// click.
			// Queued after the info viewer that the MainDisplayFrame constructor queues.
			SwingUtilities.invokeLater(() ->
			{
				this.infoMenuItem.doClick();

				// now if we have a secondary frame location, position the secondary frame
				if (geometrySecondaryFrames != null && this.infoViewer != null)
				{
					geometrySecondaryFrames.setLocation(this.infoViewer);
				}
			});
		}
		FrameUtils.makeFullyVisible(this);

		// load overlay image if asked for
		if (overlayImageFile != null)
		{
			// The overlay frame is shown before loading so that a load failure or cancellation can
			// be reported in it.
			this.showOverlayImage();
			try
			{
				ReadableImage ovImage = ImageUtils.getReadableImage(overlayImageFile);
				this.overlayDialog.loadOverlay(ovImage, null);
			}
			catch (InvalidImageException e)
			{
				this.overlayDialog.showError("could not load overlay: " + e.getMessage());
			}
			catch (CancelledException e)
			{
				this.overlayDialog.showStatus("image load cancelled");
			}
		}

		// toolsToLaunch must not be null. Names match case-insensitively, so "mpr" launches MPR. A
		// name listed twice is shown twice. An unknown name only trips the assertion when
		// assertions are enabled; otherwise it is ignored.
		for (String tool : toolsToLaunch)
		{
			if (tool.equalsIgnoreCase("Anonymise"))
			{
				this.showImageAnonymiser();
			}
			else if (tool.equalsIgnoreCase("Algebra"))
			{
				this.showImageAlgebra();
			}
			else if (tool.equalsIgnoreCase("BrainFinder"))
			{
				this.showBrainFinder();
			}
			else if (tool.equalsIgnoreCase("BrainFU"))
			{
				this.showBrainFollowUp();
			}
			else if (tool.equalsIgnoreCase("BrainAtrophy"))
			{
				this.showBrainAtrophy();
			}
			else if (tool.equalsIgnoreCase("CardiacSegment"))
			{
				this.showCardiacAnalysis();
			}
			else if (tool.equalsIgnoreCase("Concatenator"))
			{
				this.showImageConcatenator();
			}
			else if (tool.equalsIgnoreCase("Converter"))
			{
				this.showImageConverter();
			}
			else if (tool.equalsIgnoreCase("CordFinder"))
			{
				this.showCordFinder();
			}
			else if (tool.equalsIgnoreCase("DCEMRI"))
			{
				this.showDCEMRI();
			}
			else if (tool.equalsIgnoreCase("DeMosaic"))
			{
				this.showDeMosaic();
			}
			else if (tool.equalsIgnoreCase("DimChanger"))
			{
				this.showDimensionalityChanger();
			}
			else if (tool.equalsIgnoreCase("DiffusionFitter"))
			{
				this.showDiffusion();
			}
			else if (tool.equalsIgnoreCase("Dynamic"))
			{
				this.showDynamicAnalysis();
			}
			else if (tool.equalsIgnoreCase("Fitter"))
			{
				this.showLeastSquaresFitter();
			}
			else if (tool.equalsIgnoreCase(FuzzyConnector.class.getSimpleName()))
			{
				this.showFuzzyConnections();
			}
			else if (tool.equalsIgnoreCase("Interleaver"))
			{
				this.showImageInterleaver();
			}
			else if (tool.equalsIgnoreCase(MSLesion.class.getSimpleName()))
			{
				this.showMSLesionFinder();
			}
			else if (tool.equalsIgnoreCase("Masker"))
			{
				this.showMasker();
			}
			else if (tool.equalsIgnoreCase("Particle"))
			{
				this.showParticleAnalysis();
			}
			else if (tool.equalsIgnoreCase("Perfusion"))
			{
				this.showBrainPerfusion();
			}
			else if (tool.equalsIgnoreCase("QFat"))
			{
				this.showFatWaterSeparation();
			}
			else if (tool.equalsIgnoreCase("QueryRetrieve"))
			{
				this.showDicomQueryRetrieve();
			}
			else if (tool.equalsIgnoreCase("ROIPropagate"))
			{
				this.showActiveContour();
			}
			else if (tool.equalsIgnoreCase("RawConverter"))
			{
				this.showRawDataConverter();
			}
			else if (tool.equalsIgnoreCase("PictureConverter"))
			{
				this.showPictureConverter();
			}
			else if (tool.equalsIgnoreCase("Register"))
			{
				this.showImageRegistration();
			}
			else if (tool.equalsIgnoreCase("Resample"))
			{
				this.showResampler();
			}
			else if (tool.equalsIgnoreCase("SliceExtractor"))
			{
				this.showSliceExtractor();
			}
			else if (tool.equalsIgnoreCase("StorageServer"))
			{
				this.showStorageServer();
			}
			else if (tool.equalsIgnoreCase("TSRegister"))
			{
				this.showTimeSeriesRegistration();
			}
			else if (tool.equalsIgnoreCase("Unicorr"))
			{
				this.showUniformityCorrection();
			}
			else if (tool.equalsIgnoreCase(mprLabel))
			{
				this.showMPR();
			}
			else if (tool.equalsIgnoreCase(orthoLabel))
			{
				this.showOrthoViews();
			}
			else if (tool.equalsIgnoreCase(statsLabel))
			{
				this.showImageStats();
			}
			else if (tool.equalsIgnoreCase(referenceLabel))
			{
				this.showReferenceImage();
			}
			else
			{
				assert false : "launching " + tool + " is not implemented";
			}
		}
	}

	/**
	 * Set whether this frame is "active" (doing computations) or not.
	 *
	 * @param b true if this frame should be made "active".
	 */
	@Override
	public void setBusy(boolean b)
	{
		// The DICOM menu items are unavailable while this frame is busy.
		super.setBusy(b);
		this.storageServerItem.setEnabled(!b);
		this.dicomSendItem.setEnabled(!b);
	}

	/**
	 * Checks whether the DICOM send dialog is currently sending data to a storage service.
	 *
	 * @return true if data is being sent.
	 */
	public final boolean isDicomSendActive()
	{
		// False when no send dialog has been created yet.
		return this.dicomSendFrame != null && this.dicomSendFrame.isSending();
	}

	/**
	 * Show the display characteristics dialog.
	 */
	final void showDisplayCharacteristics()
	{
		(new DisplayCharacteristicsDialog(this)).setVisible(true);
	}

	/**
	 * Show the storage server frame.
	 */
	final void showStorageServer()
	{
		// Created on first use and reused afterwards, so reopening shows the same window.
		if (this.storageServerFrame == null)
		{
			this.storageServerFrame = new ConverterWindow();
		}
		this.storageServerFrame.setVisible(true);
	}

	/**
	 * Show the DICOM send dialog.
	 */
	final void showDicomSend()
	{
		// Created on first use and reused afterwards.
		if (this.dicomSendFrame == null)
			this.dicomSendFrame = new DicomSendFrame(this);
		this.dicomSendFrame.setVisible(true);
	}

	/**
	 * Update colour mapping for all Jim frames.
	 */
	void updateColourMapping()
	{
		// Each frame applies the mapping selected in its own options menu.
		this.setColourMapping(this.colourMappingSelector.getSelectedColourMapping(), this.colourMappingSelector.getInverted());
		synchronized (this.frames)
		{
			for (MainDisplayFrame frame : this.frames)
			{
				frame.setColourMapping(frame.colourMappingSelector.getSelectedColourMapping(), frame.colourMappingSelector.getInverted());
			}
		}
		if (movieFrame != null)
			movieFrame.refreshColourMapping();
	}

	/**
	 * Gets a list of all the MainDisplayFrames in this application.
	 *
	 * @return the list (possibly empty)
	 */
	public List<MainDisplayFrame> getFrameList()
	{
		// Returns a copy, so callers can iterate without holding the lock on frames.
		List<MainDisplayFrame> frameList = new LinkedList<MainDisplayFrame>();
		synchronized (this.frames)
		{
			frameList.addAll(this.frames);
		}
		return frameList;
	}

	/**
	 * Add a frame to the list of Jim frames and count it.
	 *
	 * @param frame the frame to be added to the list.
	 */
	public void refreshOtherFrames(final MainDisplayFrame frame)
	{
		// Adding and counting happen under one lock. Removal below does not decrement frameCount.
		synchronized (this.frames)
		{
			this.frames.add(frame);
			MasterMainDisplayFrame.frameCount.incrementAndGet();
		}
	}

	/**
	 * Schedule the removal of an item from the list of Jim frames.
	 *
	 * @param frame the frame to be removed from the list.
	 */
	void scheduleFrameRemoval(final MainDisplayFrame frame)
	{
		// Removal is deferred to the event queue. A frame closed from inside one of the loops over
		// frames in this class is then not removed while that loop is still iterating.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (frames)
				{
					frames.remove(frame);
					frame.dispose();
				}
			}
		});
	}

	/**
	 * The DICOM send dialog is notified only when a non-null image actually loaded.
	 */
	@Override
	public boolean loadImage(final ReadableImage image, final ImageLoaderWorker imageLoader)
	{
		boolean ok = super.loadImage(image, imageLoader);
		// if we are able to load this image, and a DICOM Send dialog is open,
		// then notify it about the loaded image
		if (image != null && ok && this.dicomSendFrame != null)
			this.dicomSendFrame.notifyImageLoaded();

		return ok;
	}

	@Override
	public boolean unloadImage()
	{
		// Notifies only when the superclass really unloaded the image.
		if (super.unloadImage())
		{
			// notify the DICOM Send dialog, if it exists and is open
			if (this.dicomSendFrame != null)
				this.dicomSendFrame.notifyImageUnloaded();
			return true;
		}
		else
			return false; // image was not unloaded
	}

	/**
	 * Redraw frames.
	 */
	@Override
	public void redraw()
	{
		// MPR updates are enabled on this frame and on every other open Jim frame.
		this.enableMPRUpdates(true);
		synchronized (this.frames)
		{
			for (MainDisplayFrame frame : this.frames)
			{
				frame.enableMPRUpdates(true);
			}
		}
	}

	@Override
	public void setSliceLinkedRedraw(final int dim,
		final boolean enable)
	{
		// The same dimension and flag are applied to this frame and all others.
		this.applySliceLinkedRedraw(dim, enable);

		synchronized (this.frames)
		{
			for (MainDisplayFrame frame : this.frames)
			{
				frame.applySliceLinkedRedraw(dim, enable);
			}
		}
	}

	@Override
	public void clearOverlays()
	{
		// init the colour model
		Overlay.initColorModels();
		if (this.roiToolkitDialog != null)
		{
			this.roiToolkitDialog.clearOverlays();
		}
		// now clear the overlays of all other Jim frames
		synchronized (this.frames)
		{
			for (MainDisplayFrame frame : this.frames)
			{
				if (frame.roiToolkitDialog != null)
				{
					frame.roiToolkitDialog.clearOverlays();
				}
			}
		}
	}

	/**
	 * Closing the master asks each subordinate window to hide and aborts the exit if any of them
	 * stays visible. Windows already hidden earlier in the sequence stay hidden.
	 */
	@Override
	public void setVisible(boolean vis)
	{
		if (!vis) // closing Jim
		{
			String[] buttonText = {"Quit anyway", "Cancel"};

			// but first check firstly if we are sending an image...
			if (this.isDicomSendActive())
			{
				JOptionPane jop = new JOptionPane(new String[] {"Attention: an image is being sent to a DICOM server.", "Quitting will abort the send."},
					JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttonText, buttonText[1]);
				JDialog dialog = jop.createDialog(this, "Warning!");
				dialog.pack();
				dialog.setVisible(true);

				// A null value means the dialog was dismissed without choosing a button, which is
				// treated like Cancel.
				if (jop.getValue() == null || jop.getValue().equals(buttonText[1]))
					return;
			}
			// now check if we have any conversion workers in progress - if so, warn user
			boolean sure = false;
			if (this.saveAsFrame != null && this.saveAsFrame.hasActionWorkers())
				sure = true;
			if (this.exportFrame != null && this.exportFrame.hasActionWorkers())
				sure = true;
			if (this.convertFrame != null && this.convertFrame.hasActionWorkers())
				sure = true;
			synchronized (this.frames)
			{
				for (MainDisplayFrame frame : this.frames)
				{
					if (frame.saveAsFrame != null && frame.saveAsFrame.hasActionWorkers())
						sure = true;
					if (frame.exportFrame != null && frame.exportFrame.hasActionWorkers())
						sure = true;
					if (frame.convertFrame != null && frame.convertFrame.hasActionWorkers())
						sure = true;
				}
			}
			// The static movieFrame is checked separately from the list below, and null entries in
			// that list are skipped.
			if (movieFrame != null)
			{
				if (movieFrame.saveAsFrame != null && movieFrame.saveAsFrame.hasActionWorkers())
					sure = true;
				if (movieFrame.exportFrame != null && movieFrame.exportFrame.hasActionWorkers())
					sure = true;
				if (movieFrame.convertFrame != null && movieFrame.convertFrame.hasActionWorkers())
					sure = true;
			}
			for (MovieFrame movie : MovieFrame.getMovieFrames())
			{
				if (movie != null)
				{
					if (movie.saveAsFrame != null && movie.saveAsFrame.hasActionWorkers())
						sure = true;
					if (movie.exportFrame != null && movie.exportFrame.hasActionWorkers())
						sure = true;
					if (movie.convertFrame != null && movie.convertFrame.hasActionWorkers())
						sure = true;
				}
			}
			if (sure)
			{
				JOptionPane jop = new JOptionPane(new String[] {"Attention: image conversion is in progress.", "Quitting will abort the conversion."},
					JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttonText, buttonText[1]);
				JDialog optionDialog = jop.createDialog(this, "Warning!");
				optionDialog.pack();
				optionDialog.setVisible(true);

				if (jop.getValue() == null || jop.getValue().equals(buttonText[1]))
					return;
			}
			// close the storage server window if open
			if (this.storageServerFrame != null)
			{
				this.storageServerFrame.setVisible(vis);
				if (this.storageServerFrame.isVisible())
					return;
			}
			// close converter if open
			ConverterFrame converterWindow = ConverterFrame.getInstance();
			if (converterWindow != null)
			{
				converterWindow.setVisible(vis);
				if (converterWindow.isVisible())
					return;
			}
			// close DICOM send dialog if open
			if (this.dicomSendFrame != null)
			{
				this.dicomSendFrame.setVisible(vis);
				if (this.dicomSendFrame.isVisible())
					return;
			}
			// close brain follow-up window if open
			if (brainFUFrame != null)
			{
				brainFUFrame.setVisible(false);
				if (brainFUFrame.isVisible())
					return;
			}
			// close brain atrophy window if open
			if (brainAtrophyFrame != null)
			{
				brainAtrophyFrame.setVisible(false);
				if (brainAtrophyFrame.isVisible())
					return;
			}
			// if there are any remaining non-master Jim frames, then close those first
			synchronized (this.frames)
			{
				for (MainDisplayFrame frame : this.frames)
				{
					frame.setVisible(vis);
					if (frame.isVisible())
						return;
				}
			}
		}
		// closed becomes true only if the frame really ended up hidden.
		super.setVisible(vis);
		if (!vis && !this.isVisible())
		{
			// the master frame has been closed
			this.closed = true;
		}
	}

	@Override
	void refreshROIToolkitState()
	{
		if (this.roiToolkitDialog != null)
		{
			// Each child frame refreshes its own ROI toolkit. This frame is not in frames, so it
			// is not refreshed twice.
			this.roiToolkitDialog.refreshState();
		}
		// and update all associated Jim Frame ROI Tools
		synchronized (this.frames)
		{
			for (MainDisplayFrame frame : this.frames)
			{
				frame.refreshROIToolkitState();
			}
		}
	}

	/**
	 * Listen for display preferences.
	 */
	final private class MasterToolsMenuActionListener implements ActionListener
	{
		public void actionPerformed(final ActionEvent ae)
		{
			String arg = ae.getActionCommand();

			// The action command defaults to the item's text, so this test depends on the item
			// keeping PREFERENCES_MENU_TEXT as its label.
			if (arg.equals(MasterMainDisplayFrame.PREFERENCES_MENU_TEXT))
			{
				new PreferencesDialog(MasterMainDisplayFrame.this).setVisible(true);
			}
		}
	} // class MasterToolsMenuActionListener

	/**
	 * Listen for display characteristic menu items -- there is only one in this case.
	 */
	final private class DisplayCharacteristicActionListener implements ActionListener
	{
		public void actionPerformed(final ActionEvent ae)
		{
			showDisplayCharacteristics();
		}
	}

	/**
	 * Listen for DICOM menu items in a separate private class.
	 */
	final private class MasterMenuActionListener implements ActionListener
	{
		public void actionPerformed(final ActionEvent ae)
		{
			String arg = ae.getActionCommand();

			// Matching relies on the menu items' text equalling these constants; relabelling an
			// item without changing the constant would stop it responding.
			if (arg.equals(DICOM_SEND_MENU_TEXT))
				showDicomSend();
			else if (arg.equals(STORAGE_SERVER_MENU_TEXT))
				showStorageServer();

		}
	}
}
