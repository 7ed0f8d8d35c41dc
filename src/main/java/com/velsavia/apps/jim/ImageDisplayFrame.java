/*
 * A base window that holds at most one ViewableImage and routes menu, button, mouse, wheel and key
 * actions to it through its layout panel. Loading starts an ImageLoaderWorker.
 * loadImage(ReadableImage, loader), part of ImageViewer, turns a read image into a ViewableImage,
 * installs it in the viewport, the pane and the menus, then queues auto contrast. Zoom is kept in
 * the zoom field and pushed to the image's scale, while pan lives in the viewport and the pane.
 * Nearly every redraw method ends in redrawImage, and many accessors are aliases, so helpers and
 * subclasses can use either name.
 */
package com.velsavia.apps.jim;

import com.velsavia.apps.convert.ImageConverterFrame;
import com.velsavia.apps.picture.ConverterDialog;
import com.velsavia.dicom.db.DatabaseManagerFrame;
import com.velsavia.display.DisplayableImage;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ChangeableContrast;
import com.velsavia.util.ColourScalesMenu;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.image.ImageFileChooser;
import com.velsavia.image.ImageUtils;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.RecentImagesMenu;
import com.velsavia.util.WindowGeometry;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;


import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.platform.Platform;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.event.MouseListener;
import com.velsavia.platform.ErrorReporter;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;
import javax.vecmath.Point3d;

/**
 * The base of the image display frames: a frame with a menu bar, a tool bar, a scrollable
 * display of the image slices, a control panel and a status bar, that loads, shows, zooms and
 * pans a {@link ViewableImage}.
 */
public class ImageDisplayFrame extends JFrame implements ImageViewer, ChangeableContrast
{
	/**
	 * The zoom step of the zoom in and out actions.
	 */
	static final float ZOOM_STEP = 1.25f;

	/**
	 * The colour to draw in XOR mode.
	 */
	static final Color xorColor = Color.WHITE;

	/**
	 * The icon of the Spawn menu items.
	 */
	static final ImageIcon spawnIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	/**
	 * The file chooser shared by the frames to load images.
	 */
	private static ImageFileChooser loadChooser = null;

	/**
	 * The point shared between linked displays, or null.
	 */
	static Point3d sharedPoint = null;

	/**
	 * The frame that created this one, or null.
	 */
	final ImageDisplayFrame parentFrame;

	/**
	 * The frame that created this one, or null.
	 */
	final ImageDisplayFrame parentDisplayFrame;

	/**
	 * The number of this frame, shown in its title.
	 */
	int frameNumber = 1;

	/**
	 * The image shown, or null.
	 */
	private ViewableImage viewableImage = null;

	/**
	 * The file of the image shown, or null.
	 */
	File currentFile = null;

	/**
	 * The complex mode to display complex images in.
	 */
	ComplexMode complexMode = ComplexMode.MAGNITUDE;

	/**
	 * The colour mapping used for new images.
	 */
	ColourMapping colourMapping = ColourMapping.MONOCHROME2;

	/**
	 * How values are shown.
	 */
	ComplexMode valueDisplayMode = ComplexMode.MAGNITUDE;

	/**
	 * The last point of a zoom drag, or null.
	 */
	Point zoomDragPoint = null;

	/**
	 * The last point of a scroll drag, or null.
	 */
	Point scrollDragPoint = null;

	/**
	 * The last position of the mouse on the image, or null.
	 */
	Point lastMousePoint = null;

	/**
	 * The last pixel under the mouse, or null.
	 */
	Point2D cursorPoint = null;

	/**
	 * The menus.
	 */
	final JMenuBar menuBar = new JMenuBar();
	/**
	 * The menus are filled in the constructor. Every field initialiser, including those written
	 * after the constructor, runs before its body, so these menus already exist there.
	 */
	final JMenu fileMenu = new JMenu("File");
	final JMenu viewMenu = new JMenu("View");
	final JMenu optionsMenu = new JMenu("Options");
	final JMenu toolsMenu = new JMenu("Tools");

	/**
	 * The menu items that subclasses find or change.
	 */
	final JMenuItem loadImageMenuItem = new JMenuItem("Load ...", KeyEvent.VK_L);
	final JMenuItem saveMenuItem = new JMenuItem("Save As ...", KeyEvent.VK_S);
	final JMenuItem mainWindowMenuItem = new JMenuItem("Unload", KeyEvent.VK_U);
	final JMenuItem closeItem = new JMenuItem("Close", KeyEvent.VK_C);
	/**
	 * closeMenuItem, dicomItemsAnchor and spawnItemAnchor are second names for items above, not
	 * separate items. A change made through either name changes the same menu item.
	 */
	final JMenuItem closeMenuItem = this.closeItem;
	final JMenuItem dicomItemsAnchor = this.mainWindowMenuItem;
	final JMenuItem spawnItemAnchor = this.closeItem;
	final JMenuItem roiMenuItem = new JMenuItem("Image Stats", KeyEvent.VK_I);
	final JMenuItem viewAnchorItem = new JMenuItem("Zoom ...", KeyEvent.VK_Z);
	final JCheckBoxMenuItem interpolatedItem = new JCheckBoxMenuItem("Interpolated");
	final JMenuItem interpolatedDependent = new JMenuItem("Profiles", KeyEvent.VK_P);
	final JMenuItem infoMenuItem = new JMenuItem("Info", KeyEvent.VK_F);
	final JCheckBoxMenuItem savePreferencesMenuItem = new JCheckBoxMenuItem("Save Preferences");
	/**
	 * Starts true. The Save Preferences check box is not added to any menu in this class.
	 */
	boolean savePreferences = true;

	/**
	 * The tool bar along the top, and its first tool slots.
	 */
	final JPanel toolbar = new JPanel(new GridBagLayout());
	/**
	 * toolPanel is another name for toolbar. The three tool components start as empty panels.
	 */
	final JPanel toolPanel = this.toolbar;
	final JComponent firstToolComponent = new JPanel();
	final JComponent secondToolComponent = new JPanel();
	final JComponent thirdToolComponent = new JPanel();

	/**
	 * The zoom buttons.
	 */
	final JButton zoomInButton = new JButton("+");
	final JButton zoomOutButton = new JButton("-");
	final JButton fitToWindowButton = new JButton("1:1");

	/**
	 * The panel along the bottom and its status line.
	 */
	final JPanel bottomPanel = new JPanel(new GridBagLayout());
	final JLabel statusBar = new JLabel(" ");

	/**
	 * Shows the plane that the displayed image lies most like.
	 */
	final DirectionsPanel directionsPanel = new DirectionsPanel();

	/**
	 * A dialog that shows the current ROI, or null if there is none.
	 */
	JDialog currentROIDialog = null;

	/**
	 * The close button.
	 */
	final JButton closeButton = new JButton("Exit");
	/**
	 * exitButton is another name for closeButton, so both names reach one button whose click
	 * closes the frame.
	 */
	final JButton exitButton = this.closeButton;

	/**
	 * The scrolling display of the slices, and its layout panel.
	 */
	final ScrollableDisplay scrollableDisplay;
	/**
	 * displayPanel is the same object as scrollableDisplay, and imagePane is that display's layout
	 * panel. All three are set in the constructor before any listener uses them.
	 */
	final ScrollableDisplay displayPanel;
	final LayoutPanel imagePane;

	/**
	 * The placement of the slices in the display.
	 */
	final ImageLayout viewport = new ImageLayout();

	/**
	 * The control panel, and the panels its parts stand in.
	 */
	final ControlPanel controls;
	/**
	 * controlPanel is another name for controls. The three panels below start empty for the
	 * control panel and subclasses to fill.
	 */
	final ControlPanel controlPanel;
	final JPanel contrastPanel = new JPanel(new GridBagLayout());
	final JPanel zoomPanel = new JPanel(new GridBagLayout());
	final JPanel slicePanel = new JPanel(new GridBagLayout());

	/**
	 * The fields that show the pixel under the cursor.
	 */
	final JTextField sliceField = new JTextField(4);
	/**
	 * Filled by showCursorValue as the mouse moves or clicks over the image.
	 */
	final JTextField xField = new JTextField(5);
	final JTextField yField = new JTextField(5);
	final JTextField valueField = new JTextField(10);

	/**
	 * The colour mapping menu.
	 */
	final ColourScalesMenu colourMappingSelector = new ColourScalesMenu(new ActionListener()
	{
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			ImageDisplayFrame.this.setColourMapping(ImageDisplayFrame.this.colourMappingSelector.getSelectedColourMapping(),
				ImageDisplayFrame.this.colourMappingSelector.getInverted());
		}
	});

	/**
	 * The colour bar, or null.
	 */
	ColourBarDialog colourBarDialog = null;

	/**
	 * The information viewer, or null.
	 */
	InfoViewerFrame infoViewer = null;

	/**
	 * The tool dialogs this frame opened, or null.
	 */
	ImageStatsDialog statisticsDialog = null;
	ImageOverlayDialog overlayDialog = null;
	OrthogonalViewsDialog orthogonalViewsDialog = null;
	ProfilesDialog profileDialog = null;
	HistogramDialog objectHistogramFrame = null;
	/**
	 * aboutDialog is static, so one about box is shared by all frames.
	 */
	static AboutDialog aboutDialog = null;

	/**
	 * The size of this frame, for new frames.
	 */
	private final WindowGeometry geometry;

	/**
	 * The frames that save, export and convert the image, or null.
	 */
	ImageOrganiserFrame saveAsFrame = null;
	ImageOrganiserFrame exportFrame = null;
	ImageOrganiserFrame convertFrame = null;

	/**
	 * Creates a display frame.
	 *
	 * @param parentFrame the frame that creates this one, or null.
	 * @param geometry    the size and place of the frame, or null.
	 */
	ImageDisplayFrame(final ImageDisplayFrame parentFrame, final WindowGeometry geometry)
	{
		// The title "Jim" is replaced by the frame name and image name once an image loads.
		super("Jim");
		this.parentFrame = parentFrame;
		this.parentDisplayFrame = parentFrame;
		this.geometry = geometry;
		// The close box does nothing by itself. The window listener below routes it through
		// closeItem, so closing hides the frame rather than disposing it.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// the image display
		this.scrollableDisplay = new ScrollableDisplay(this, geometry);
		this.displayPanel = this.scrollableDisplay;
		this.imagePane = this.scrollableDisplay.getLayoutPanel();
		this.controls = new ControlPanel(this);
		this.controlPanel = this.controls;

		// the menus
		final ImageDisplayFrame.MenuActionListener menuListener = new ImageDisplayFrame.MenuActionListener(this);
		this.fileMenu.setMnemonic(KeyEvent.VK_F);
		this.addItem(this.fileMenu, this.loadImageMenuItem, menuListener);
		// recentMenuKey is declared after the constructor but, as a field initialiser, is created
		// before this body runs.
		this.fileMenu.add(this.recentMenuKey);
		this.addItem(this.fileMenu, new JMenuItem("Reload", KeyEvent.VK_R), menuListener);
		this.addItem(this.fileMenu, this.mainWindowMenuItem, menuListener);
		this.fileMenu.addSeparator();
		this.addItem(this.fileMenu, this.saveMenuItem, menuListener);
		final JMenu fastSaveMenu = new JMenu("Fast Save");
		this.fileMenu.add(fastSaveMenu);
		// fastSaveMenu is final and set only here. setFastSaveFileSet fills it later.
		this.fastSaveMenu = fastSaveMenu;
		this.addItem(this.fileMenu, new JMenuItem("Manage Fast Save Lists ..."), menuListener);
		this.fileMenu.addSeparator();
		this.addItem(this.fileMenu, this.closeItem, menuListener);

		this.viewMenu.setMnemonic(KeyEvent.VK_V);
		this.addItem(this.viewMenu, this.viewAnchorItem, menuListener);
		// Interpolation starts on, so Profiles can be enabled once an image loads.
		this.interpolatedItem.setSelected(true);
		this.addItem(this.viewMenu, this.interpolatedItem, menuListener);
		this.addItem(this.viewMenu, this.interpolatedDependent, menuListener);
		this.addItem(this.viewMenu, new JMenuItem("Ortho Views", KeyEvent.VK_O), menuListener);
		// Info and Colour Bar get their own listeners. Their labels have no branch in
		// MenuActionListener, so adding them through addItem would throw when chosen.
		this.infoMenuItem.addActionListener(new InfoButton.InfoButtonActionListener(this));
		this.viewMenu.add(this.infoMenuItem);
		final JMenuItem colourBarItem = new JMenuItem("Colour Bar", KeyEvent.VK_B);
		colourBarItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				ImageDisplayFrame.this.showColourBar();
			}
		});
		this.viewMenu.add(colourBarItem);
		this.addItem(this.viewMenu, new JMenuItem("Overlay Image", KeyEvent.VK_V), menuListener);
		final JMenu paneMenu = new JMenu("Pane Shape");
		for (PaneAspectRatio ratio : PaneAspectRatio.values())
		{
			final JMenuItem item = new JMenuItem(ratio.toString());
			// Each Pane Shape item carries its own ratio in its listener, rather than being
			// dispatched by label.
			item.addActionListener(new ImageDisplayFrame.PaneShapeActionListener(this, ratio));
			paneMenu.add(item);
		}
		this.viewMenu.add(paneMenu);

		this.toolsMenu.setMnemonic(KeyEvent.VK_T);
		this.addItem(this.toolsMenu, this.roiMenuItem, menuListener);

		this.optionsMenu.setMnemonic(KeyEvent.VK_O);
		this.optionsMenu.add(this.colourMappingSelector);
		this.optionsMenu.addSeparator();
		for (ComplexMode mode : ComplexMode.values())
		{
			// Only the item for the current complex mode, MAGNITUDE at the start, begins selected.
			// The button group keeps one selected afterwards.
			final JRadioButtonMenuItem item = new JRadioButtonMenuItem(mode.toString(), mode == this.complexMode);
			item.addActionListener(new ComplexModeActionListener(this, mode));
			this.complexModeGroup.add(item);
			this.optionsMenu.add(item);
		}

		this.menuBar.add(this.fileMenu);
		this.menuBar.add(this.viewMenu);
		this.menuBar.add(this.optionsMenu);
		this.menuBar.add(this.toolsMenu);
		this.setJMenuBar(this.menuBar);

		// the zoom and pan listeners of the image
		final Component canvas = this.imagePane.getCanvas();
		// Two mouse listeners and two motion listeners share the canvas, and each receives every
		// event. A left-button drag therefore reaches applyPoint from both motion listeners.
		canvas.addMouseListener(new ImageDisplayFrame.ImageZoomScrollMouseListener(this));
		canvas.addMouseMotionListener(new ImageDisplayFrame.ImageZoomScrollMouseMotionListener(this));
		canvas.addMouseListener(new ImageDisplayFrame.ImageDisplayMouseListener(this));
		canvas.addMouseMotionListener(new ImageDisplayFrame.ImageDisplayMouseMotionListener(this));
		canvas.addMouseWheelListener(new ImageDisplayFrame.MouseZoomListener(this));
		// an image file dropped on the display is loaded into it
		new java.awt.dnd.DropTarget(canvas, new com.velsavia.util.ImageDropTargetListener(this));
		// Walks the frame's component tree as it stands now. Components added later do not get the
		// listener, and keys typed in them are not handled.
		this.addImageKeyListener(new ImageDisplayFrame.ZoomScrollKeyListener(this), this);

		// the zoom buttons
		this.zoomInButton.addActionListener(new ActionListener()
		{
			final ImageDisplayFrame owner = ImageDisplayFrame.this;

			/**
			 * Zooms the owning frame in by one step per action.
			 */
			@Override
			public void actionPerformed(ActionEvent e)
			{
				this.owner.zoomIn();
			}
		});
		this.zoomOutButton.addActionListener(new ActionListener()
		{
			final ImageDisplayFrame owner = ImageDisplayFrame.this;

			/**
			 * Zooms the owning frame out by one step per action.
			 */
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				this.owner.zoomOut();
			}
		});
		this.fitToWindowButton.addActionListener(new ActionListener()
		{
			final ImageDisplayFrame owner = ImageDisplayFrame.this;

			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// Resets zoom to 1 and pan to 0,0. Does nothing until an image pane exists.
				if (this.owner.imagePane != null)
				{
					this.owner.setZoom(1.0f, this.owner.isLinkedZoom());
					this.owner.imagePane.setPan(0.0, 0.0, this.owner.isLinkedZoom());
				}
			}
		});
		GridBagConstrainer.constrain(this.zoomPanel, this.zoomInButton, 0, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.zoomPanel, this.zoomOutButton, 1, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.zoomPanel, this.fitToWindowButton, 2, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);

		// the close button and status line
		this.closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// The button clicks the menu item, so Exit, File > Close and the close box all end
				// in the same hide.
				ImageDisplayFrame.this.closeItem.doClick();
			}
		});
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent e)
			{
				ImageDisplayFrame.this.closeItem.doClick();
			}
		});
		// RELATIVE places each component just after the previous one in its row.
		GridBagConstrainer.constrain(this.toolbar, this.zoomPanel, GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.bottomPanel, this.statusBar, 0, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 2, 0, 2);
		GridBagConstrainer.constrain(this.bottomPanel, this.directionsPanel, GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 2, 0, 2);
		GridBagConstrainer.constrain(this.bottomPanel, this.closeButton, GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);

		// the frame's layout: tool bar, display, controls, status
		final Container pane = this.getContentPane();
		pane.setLayout(new GridBagLayout());
		// Grid: the toolbar across both columns at the top, the display at the left taking all
		// spare space, the controls down the right, and the status panel across the bottom.
		GridBagConstrainer.constrain(pane, this.toolbar, 0, 0, 2, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(pane, this.scrollableDisplay, 0, 1, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(pane, this.controls, 1, 1, 1, 1,
			GridBagConstraints.VERTICAL, GridBagConstraints.NORTH, 0.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(pane, this.bottomPanel, 0, 2, 2, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		// pack first, so the frame has its size before the saved geometry places it.
		this.pack();
		if (geometry != null)
			geometry.setLocation(this);
	}

	/**
	 * The menu of the recent images.
	 */
	final RecentImagesMenu recentMenuKey = new RecentImagesMenu(this);

	/**
	 * The Fast Save menu.
	 */
	private final JMenu fastSaveMenu;

	/**
	 * The complex mode menu items.
	 */
	private final ButtonGroup complexModeGroup = new ButtonGroup();

	/**
	 * The fast save list in use, or null.
	 */
	private FastSaveFileSet fastSaveFileSet = null;

	/**
	 * The zoom of the display.
	 */
	private float zoom = 1.0f;

	/**
	 * Adds a menu item with a listener to a menu.
	 */
	private void addItem(final JMenu menu, final JMenuItem item, final ActionListener listener)
	{
		item.addActionListener(listener);
		menu.add(item);
	}

	/**
	 * Adds a key listener to a component and all the components inside it.
	 *
	 * @param listener  the key listener.
	 * @param component the component.
	 */
	void addImageKeyListener(final KeyListener listener, final Component component)
	{
		// Recurses into every child of a Container. Every Swing component is a Container, so the
		// whole subtree is reached.
		component.addKeyListener(listener);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				this.addImageKeyListener(listener, child);
	}

	/**
	 * Adds a key listener to a component and all the components inside it.
	 *
	 * @param listener  the key listener.
	 * @param component the component.
	 */
	static void addKeyListenerRecursively(final KeyListener listener, final Component component)
	{
		// The same walk as addImageKeyListener, callable without a frame.
		component.addKeyListener(listener);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				ImageDisplayFrame.addKeyListenerRecursively(listener, child);
	}

	/////////////////////////// loading ///////////////////////

	/**
	 * Loads an image file or URL in the background.
	 *
	 * @param imageFileName the image file name or URL.
	 * @param setUserDir    true to make the image's folder the current one.
	 * @param showErrors    true to show an error dialog when the image cannot be opened.
	 */
	public void loadImage(final String imageFileName, final boolean setUserDir, final boolean showErrors)
	{
		// A null name becomes a null file, which loadFile ignores.
		this.loadFile(imageFileName == null ? null : new File(imageFileName), setUserDir, showErrors);
	}

	/**
	 * Loads an image file in the background.
	 *
	 * @param file       the image file.
	 * @param setUserDir true to make the image's folder the current one.
	 * @param showErrors true to show an error dialog when the image cannot be opened.
	 */
	void loadFile(final File file, final boolean setUserDir, final boolean showErrors)
	{
		if (file == null)
			return;
		try
		{
			// The worker's constructor may throw before anything changes, so currentFile and
			// loadInProgress are set only after it succeeds.
			final ImageLoaderWorker worker = new ImageLoaderWorker(this, file, setUserDir);
			this.currentFile = file;
			this.loadInProgress = true;
			worker.addPropertyChangeListener(new PropertyChangeListener()
			{
				@Override
				public void propertyChange(final PropertyChangeEvent e)
				{
					// The worker fires property changes for progress and state. Only a change seen
					// after it has finished clears the flag.
					if (worker.isDone())
						ImageDisplayFrame.this.loadInProgress = false;
				}
			});
			worker.execute();
		}
		catch (FileNotFoundException e)
		{
			// The status line always gets the message. The dialog appears only when showErrors is
			// true.
			if (showErrors)
				this.showError(e.getMessage());
			this.showStatus(e.getMessage());
		}
		catch (CancelledException e)
		{
			// A cancelled load leaves currentFile and the shown image as they were.
			this.showStatus("image load cancelled");
		}
	}

	/**
	 * Asks the user for an image file and loads it.
	 */
	void loadImageDialog()
	{
		// One chooser is created lazily and shared by all frames, so each frame's load dialog
		// opens where the last load left off.
		if (ImageDisplayFrame.loadChooser == null)
			ImageDisplayFrame.loadChooser = new ImageFileChooser.LoadChooser();
		if (ImageDisplayFrame.loadChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			this.loadFile(ImageDisplayFrame.loadChooser.getSelectedFile(), true, true);
	}

	/**
	 * Loads an image handed over already opened.
	 *
	 * @param image the image.
	 * @return true if the image was loaded.
	 */
	public boolean loadImage(final ReadableImage image)
	{
		return this.loadImage(image, (ImageLoaderWorker) null);
	}

	@Override
	public boolean loadImage(final ReadableImage image, final ImageLoaderWorker loader)
	{
		// Returns false and keeps the current image when no ViewableImage can be built.
		// createViewableImage has already reported why.
		final ViewableImage newImage = this.createViewableImage(image, loader);
		if (newImage == null)
			return false;
		// Clearing imageName makes the title fall back to the file name.
		this.imageName = null;
		// an image loaded from a file (menu, recent images, a drop) names the frame's file
		if (loader != null && loader.getImageFile() != null)
			this.currentFile = loader.getImageFile();
		this.setViewableImage(newImage);
		// Set after the image is installed, giving for example "Jim (2) - head.dcm".
		this.setTitle(this.getFrameName() + " - " + this.getImageName());
		// a new image starts with the contrast set from its intensities
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Queued so auto contrast runs on the event thread after the current event has
				// finished, with the new image already installed.
				ImageDisplayFrame.this.autoContrast();
			}
		});
		return true;
	}

	/**
	 * Creates the viewable form of a loaded image.
	 *
	 * @param image  the image.
	 * @param loader the loader of the image, or null.
	 * @return the viewable image, or null if it cannot be made.
	 */
	ViewableImage createViewableImage(final ReadableImage image, final ImageLoaderWorker loader)
	{
		if (image == null)
			return null;
		try
		{
			// The new image takes the frame's current colour mapping and complex mode.
			return new ViewableImage(image, loader, this.colourMapping, false, false, this.complexMode, this);
		}
		catch (InvalidImageException e)
		{
			// Errors are reported here, so callers only test the result for null.
			this.showError("cannot load image: " + e.getMessage());
		}
		catch (CancelledException e)
		{
			this.showStatus("image load cancelled");
		}
		return null;
	}

	@Override
	public void doPostLoad()
	{
		// Work after loading is a single repaint.
		this.redrawImage(false);
	}

	@Override
	public boolean unloadImage()
	{
		// currentFile is kept, so Reload still reloads the last file after an unload. The title
		// drops the image part.
		this.viewableImage = null;
		this.imagePane.setImage(null);
		this.setTitle(this.getFrameName());
		this.imagePane.repaint();
		return true;
	}

	@Override
	public Component getParentComponent()
	{
		return this;
	}

	/////////////////////////// the image ///////////////////////

	/**
	 * Returns the image shown.
	 *
	 * @return the image, or null.
	 */
	public ViewableImage getViewableImage()
	{
		return this.viewableImage;
	}

	/**
	 * Returns the image shown.
	 *
	 * @return the image, or null.
	 */
	ViewableImage getCurrentImage()
	{
		return this.viewableImage;
	}

	/**
	 * Returns the image shown.
	 *
	 * @return the image, or null.
	 */
	ViewableImage getLoadedImage()
	{
		return this.viewableImage;
	}

	/**
	 * Returns the image shown.
	 *
	 * @return the image, or null.
	 */
	@Override
	public ViewableImage getImage()
	{
		return this.viewableImage;
	}

	/**
	 * Returns the name of the image shown.
	 *
	 * @return the file name of the image, or "no image".
	 */
	String getImageName()
	{
		// Precedence: a name given by setImageName, then the file's name, then "no image".
		if (this.imageName != null)
			return this.imageName;
		return this.currentFile == null ? "no image" : this.currentFile.getName();
	}

	/**
	 * Sets the name of the image shown, for an image that came from no file.
	 *
	 * @param name the name.
	 */
	void setImageName(final String name)
	{
		this.imageName = name;
		// The title is refreshed at once, for example "Jim (1) - result".
		this.setTitle(this.getFrameName() + " - " + this.getImageName());
	}

	/**
	 * The name of the image shown, if it came from no file, or null.
	 */
	private String imageName = null;

	/**
	 * Shows an image made elsewhere.
	 *
	 * @param image the image, or null.
	 */
	void setViewableImage(final ViewableImage image)
	{
		this.viewableImage = image;
		// The image goes to the viewport and the pane before the menus are updated. Passing null
		// disables Save As and Image Stats.
		this.viewport.setImage(image);
		this.imagePane.setImage(image);
		this.updateMenuStatus();
	}

	/**
	 * Enables the menu items that need an image when there is one.
	 */
	void updateMenuStatus()
	{
		final boolean loaded = this.viewableImage != null;
		this.saveMenuItem.setEnabled(loaded);
		this.roiMenuItem.setEnabled(loaded);
		// Profiles needs both an image and interpolation switched on.
		this.interpolatedDependent.setEnabled(loaded && this.interpolatedItem.isSelected());
	}

	/**
	 * Returns where the image shown came from.
	 *
	 * @return the path of the image file, or null.
	 */
	String getImageLocation()
	{
		return this.currentFile == null ? null : this.currentFile.getPath();
	}

	/**
	 * Returns where the image shown came from.
	 *
	 * @return the path of the image file, or null.
	 */
	String getImageSource()
	{
		return this.getImageLocation();
	}

	/**
	 * Returns a short description of the image shown.
	 *
	 * @return the description.
	 */
	String getDescription()
	{
		return this.viewableImage == null ? "" : this.viewableImage.getDescription();
	}

	/**
	 * Returns the name of this frame.
	 *
	 * @return the name, with its number.
	 */
	String getFrameName()
	{
		// frameNumber starts at 1, giving "Jim (1)".
		return "Jim (" + this.frameNumber + ")";
	}

	/**
	 * Returns the suffix of the titles of this frame's dialogs.
	 *
	 * @return the suffix.
	 */
	String getTitleSuffix()
	{
		// For example, " (Jim (1))" is appended to dialog titles.
		return " (" + this.getFrameName() + ")";
	}

	/**
	 * Returns the panel the image is drawn in.
	 *
	 * @return the layout panel.
	 */
	LayoutPanel getCurrentView()
	{
		return this.imagePane;
	}

	/**
	 * Returns the scrolling display of the image.
	 *
	 * @return the display.
	 */
	ScrollableDisplay getImagePanel()
	{
		return this.scrollableDisplay;
	}

	/**
	 * Returns the scrolling display of the image.
	 *
	 * @return the display.
	 */
	ScrollableDisplay getDisplayPanel()
	{
		return this.scrollableDisplay;
	}

	/**
	 * Returns the number of slices of the image.
	 *
	 * @return the number of slices, 0 without an image.
	 */
	int getNSlices()
	{
		// getTotalNSlices counts every stored slice, across all time points.
		return this.viewableImage == null ? 0 : this.viewableImage.getTotalNSlices();
	}

	/**
	 * Returns the number of slices of one time point; 1 for a plain display.
	 *
	 * @return the number of physical slices.
	 */
	int getPhysicalSliceCount()
	{
		// Here all slices form one time point, so the physical count equals the total.
		return this.getNSlices();
	}

	/**
	 * Returns the number of time points; 1 for a plain display.
	 *
	 * @return the number of time points.
	 */
	int getTimeCount()
	{
		return 1;
	}

	/**
	 * Returns the physical slice shown.
	 *
	 * @return the slice index.
	 */
	int getPhysicalSlice()
	{
		// getSliceIndex gives the selected slice, or the first slice shown, or null without an
		// image, which becomes 0.
		return this.getSliceIndex() == null ? 0 : this.getSliceIndex();
	}

	/**
	 * Returns the time point shown; 0 for a plain display.
	 *
	 * @return the time index.
	 */
	int getFrameIndex()
	{
		return 0;
	}

	/**
	 * Returns the step between the slices shown; 1 for a plain display.
	 *
	 * @return the slice step.
	 */
	int getSliceStep()
	{
		// When slices are not stored contiguously, those of one time point lie getTimeCount apart.
		// For example, 10 time points give a step of 10.
		return this.isContiguous() ? 1 : this.getTimeCount();
	}

	/**
	 * Whether the slices of one time point are stored next to each other.
	 *
	 * @return true for a plain display.
	 */
	boolean isContiguous()
	{
		return true;
	}

	/**
	 * The kind of frame, for the linked displays.
	 *
	 * @return 0 for a plain display.
	 */
	int getFrameType()
	{
		return 0;
	}

	/**
	 * The point shared between linked displays.
	 *
	 * @return the point, or null.
	 */
	Point3d getSharedPoint()
	{
		// Always null here, unlike getPointOfInterest, which reads the static point shared by all
		// frames.
		return null;
	}

	/**
	 * The point of interest shared between linked displays.
	 *
	 * @return the point, or null.
	 */
	Point3d getPointOfInterest()
	{
		return ImageDisplayFrame.sharedPoint;
	}

	/**
	 * Returns the panel that zooms and pans the image.
	 *
	 * @return the layout panel.
	 */
	LayoutPanel getZoomControl()
	{
		return this.imagePane;
	}

	/**
	 * Whether pixels are interpolated when zoomed.
	 *
	 * @return true if interpolation is on.
	 */
	boolean isInterpolating()
	{
		return this.interpolatedItem.isSelected();
	}

	/**
	 * Returns the interpolation hint of the drawing.
	 *
	 * @return the rendering hint value.
	 */
	Object getInterpolation()
	{
		// Follows the Interpolated menu item: bilinear when ticked, nearest neighbour otherwise.
		return this.isInterpolating() ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
			: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
	}

	/**
	 * Whether positions are shown with fractions of a pixel.
	 *
	 * @return false for a plain display.
	 */
	boolean showsSubPixelPosition()
	{
		return false;
	}

	/**
	 * Whether positions are shown in world coordinates.
	 *
	 * @return false for a plain display.
	 */
	boolean useWorldCoordinates()
	{
		return false;
	}

	/**
	 * Whether profiles are normalised.
	 *
	 * @return false for a plain display.
	 */
	boolean isProfileNormalised()
	{
		return false;
	}

	/////////////////////////// zoom and pan ///////////////////////

	/**
	 * Whether zoom and pan are linked across the slices.
	 *
	 * @return true if the zoom link button is down.
	 */
	boolean isLinkedZoom()
	{
		// The null test covers calls made before the control panel has built its zoom link button.
		return this.controls.zoomLinkButton != null && this.controls.zoomLinkButton.isSelected();
	}

	/**
	 * Sets the zoom of the display.
	 *
	 * @param zoomFactor the zoom, 1 for one screen pixel a pixel.
	 * @param linked     true to zoom every slice.
	 */
	void setZoom(final float zoomFactor, final boolean linked)
	{
		// The stored zoom is what zoomInBy and zoomOutBy multiply. setScale alone leaves it
		// unchanged, so the next step would start from the old value.
		this.zoom = zoomFactor;
		this.setScale(zoomFactor, linked);
	}

	/**
	 * Sets the scale of the image.
	 *
	 * @param scale            the scale.
	 * @param keepImageCentred true to scale every slice about its centre.
	 */
	void setScale(final float scale, final boolean keepImageCentred)
	{
		// Without an image the scale is dropped, but the pane still repaints.
		if (this.viewableImage != null)
			this.viewableImage.setScale(scale, keepImageCentred);
		this.redrawImage(false);
	}

	/**
	 * Pans the image to the pan of the view.
	 *
	 * @param zoomLocked true to pan every slice.
	 */
	void updatePan(final boolean zoomLocked)
	{
		// Copies the viewport's pan into the pane.
		this.imagePane.setPan(this.viewport.getPanX(), this.viewport.getPanY(), zoomLocked);
	}

	/**
	 * Sets the lowest value of the contrast window.
	 *
	 * @param windowMin the value.
	 */
	void setWindowMin(final float windowMin)
	{
		if (this.viewableImage != null)
			this.setContrast(windowMin, this.viewableImage.windowMax);
	}

	/**
	 * Sets the highest value of the contrast window.
	 *
	 * @param windowMax the value.
	 */
	void setWindowMax(final float windowMax)
	{
		if (this.viewableImage != null)
			this.setContrast(this.viewableImage.windowMin, windowMax);
	}

	/**
	 * @return the first slice shown.
	 */
	int getCurrentSliceIndex()
	{
		return this.viewableImage == null ? 0 : this.viewableImage.getCurrentSliceIndex();
	}

	/**
	 * @return true if an overlay is shown on the image.
	 */
	protected boolean isOverlayEnabled()
	{
		// An overlay counts only when its dialog exists, is visible and holds at least one
		// overlay.
		return this.overlayDialog != null && this.overlayDialog.isVisible() && this.overlayDialog.getNOverlays() > 0;
	}

	/**
	 * @return true if a grid is drawn over the image; a plain display draws none.
	 */
	protected boolean isGridShown()
	{
		return false;
	}

	/**
	 * Redraws the image.
	 *
	 * @param redrawROIs true to redraw the ROIs too.
	 */
	void redisplay(final boolean redrawROIs)
	{
		this.redrawImage(false);
	}

	/**
	 * Redraws the image.
	 *
	 * @param replotROIs true to redraw the ROIs too.
	 */
	void refresh(final boolean replotROIs)
	{
		this.redrawImage(false);
	}

	/**
	 * Enables the controls and menu items that need an image.
	 */
	protected void updateControlStates()
	{
		this.updateMenuStatus();
		final boolean loaded = this.viewableImage != null;
		// Only zoom out and the 1:1 button follow the image. The zoom in button and the contrast
		// adjuster are handled apart.
		this.zoomOutButton.setEnabled(loaded);
		this.fitToWindowButton.setEnabled(loaded);
		this.controls.contrastAdjuster.setEnabled(loaded);
	}

	/**
	 * Turns the updates of the multi-planar reconstruction on or off.
	 *
	 * @param enabled true to update it with the display.
	 */
	public void enableMPRUpdates(final boolean enabled)
	{
		this.mprUpdatesEnabled = enabled;
	}

	/**
	 * Whether the multi-planar reconstruction follows the display.
	 */
	boolean mprUpdatesEnabled = false;

	/**
	 * Called when an overlay changed: redraws the image.
	 */
	public void overlayChanged()
	{
		this.redrawImage(false);
	}

	/**
	 * Shows a status message.
	 *
	 * @param status the message.
	 */
	public void reportStatus(final String status)
	{
		this.showStatus(status);
	}

	/**
	 * Shows the busy cursor while an overlay is worked on.
	 */
	public void busyCursorsForOverlay()
	{
		this.busyCursors();
	}

	/**
	 * Shows a slice and redraws.
	 *
	 * @param sliceIndex the slice.
	 * @param linked     true to move the linked displays too.
	 */
	public void setSliceLinkedRedraw(final int sliceIndex, final boolean linked)
	{
		this.applySliceLinkedRedraw(sliceIndex, linked);
	}

	/**
	 * Shows a slice in this frame and redraws.
	 *
	 * @param sliceIndex the slice.
	 * @param linked     true to move the linked displays too.
	 */
	void applySliceLinkedRedraw(final int sliceIndex, final boolean linked)
	{
		// linked is passed on to setSliceAndRedraw, which does not read it in this class.
		this.setSliceAndRedraw(sliceIndex, linked);
	}

	/**
	 * Removes the overlays drawn on the image.
	 */
	public void clearOverlays()
	{
		this.redrawImage(false);
	}

	/**
	 * Makes the image fit the window, or not.
	 *
	 * @param fitToWindow true to fit the image to the window.
	 */
	void setFitToWindow(final boolean fitToWindow)
	{
		// false leaves the zoom as it is. true resets it to 1 for every slice.
		if (fitToWindow)
			this.setZoom(1.0f, true);
	}

	/**
	 * Zooms in by one step.
	 */
	void zoomIn()
	{
		this.zoomInBy(ImageDisplayFrame.ZOOM_STEP);
	}

	/**
	 * Zooms out by one step.
	 */
	void zoomOut()
	{
		this.zoomOutBy(ImageDisplayFrame.ZOOM_STEP);
	}

	/**
	 * Zooms in by a factor.
	 *
	 * @param factor the factor.
	 */
	void zoomInBy(final float factor)
	{
		// Steps compound. From 1, two zoom-ins give 1.25 then 1.5625, and one zoom-out divides
		// back to 1.25.
		this.setZoom(this.zoom * factor, this.isLinkedZoom());
	}

	/**
	 * Zooms out by a factor.
	 *
	 * @param factor the factor.
	 */
	void zoomOutBy(final float factor)
	{
		this.setZoom(this.zoom / factor, this.isLinkedZoom());
	}

	/**
	 * Scrolls the display across.
	 *
	 * @param fraction the fraction of the image width to scroll by; negative is to the left.
	 */
	void scrollHorizontal(final float fraction)
	{
		// The fraction is added to the viewport's pan. For example, 0 plus 0.1 for a small step
		// right. The pane then receives the pan the viewport holds afterwards.
		this.viewport.setOffsetX(this.viewport.getPanX() + fraction);
		this.imagePane.setPan(this.viewport.getPanX(), this.viewport.getPanY(), this.isLinkedZoom());
	}

	/**
	 * Scrolls the display up or down.
	 *
	 * @param fraction the fraction of the image height to scroll by; negative is upwards.
	 */
	void scrollVertical(final float fraction)
	{
		this.viewport.setOffsetY(this.viewport.getPanY() + fraction);
		this.imagePane.setPan(this.viewport.getPanX(), this.viewport.getPanY(), this.isLinkedZoom());
	}

	/**
	 * Sets the shape of the panes the slices are drawn in.
	 *
	 * @param aspectRatio the shape.
	 */
	void setAspectRatio(final PaneAspectRatio aspectRatio)
	{
		this.imagePane.setAspectRatio(aspectRatio);
		this.redrawImage(false);
	}

	/**
	 * Sets the complex mode of the display.
	 *
	 * @param mode the complex mode.
	 */
	void setComplexMode(final ComplexMode mode)
	{
		this.complexMode = mode;
		// The value fields follow the display mode, so both change together before the repaint.
		this.valueDisplayMode = mode;
		this.redrawImage(false);
	}

	/**
	 * Whether every slice has the same contrast.
	 */
	boolean contrastLinked = true;

	/**
	 * Links the contrast of the slices, or not.
	 *
	 * @param linked true to give every slice the same contrast.
	 */
	void linkContrast(final boolean linked)
	{
		// The flag is read by setContrast and autoContrast. The current windows change only at the
		// next contrast call.
		this.contrastLinked = linked;
		this.redrawImage(false);
	}

	/**
	 * Shows the pixel under a point of the canvas.
	 *
	 * @param canvasPoint the point.
	 * @param clicked     true if the mouse was clicked there.
	 */
	void applyPoint(final Point canvasPoint, final boolean clicked)
	{
		this.updatePointSelection(canvasPoint, clicked);
	}

	/**
	 * Shows the pixel under a point of the canvas, and selects its slice when clicked.
	 *
	 * @param canvasPoint the point.
	 * @param clicked     true if the mouse was clicked there.
	 */
	void updatePointSelection(final Point canvasPoint, final boolean clicked)
	{
		if (this.viewableImage == null)
			return;
		final int slice;
		final Point2D imagePoint;
		try
		{
			// The point must fall inside a slice. Outside, the lookup throws and the method
			// returns, leaving the fields as they were.
			slice = this.imagePane.sliceAt(canvasPoint);
			imagePoint = this.imagePane.toImageCoords(canvasPoint, slice);
		}
		catch (SliceOutOfRangeException | NoSliceSelectedException e)
		{
			return;
		}
		// cursorPoint keeps the exact fractional image position, while the fields show whole
		// pixels.
		this.cursorPoint = imagePoint;
		// Floor rather than a cast, so 12.7 gives 12 and -0.3 gives -1 instead of 0.
		final int x = (int) Math.floor(imagePoint.getX());
		final int y = (int) Math.floor(imagePoint.getY());
		try
		{
			final double value = this.viewableImage.getValueAt(imagePoint, slice, this.complexMode);
			this.showCursorValue(slice, x, y, value, this.viewableImage.getPixelDataType());
		}
		catch (IndexOutOfBoundsException | SliceOutOfRangeException e)
		{
			// A point beyond the pixel data clears only the value. The slice and position fields
			// keep their last text.
			this.valueField.setText("");
		}
		// A click selects the slice under the mouse in this frame only.
		if (clicked)
			this.setSliceAndRedraw(slice, false);
	}

	/**
	 * Shows the slice, place and value of a pixel.
	 */
	void showCursorValue(final int slice, final int x, final int y, final double value, final PixelDataType dataType)
	{
		// The slice is shown counting from 1, so index 0 reads as 1.
		this.sliceField.setText(Integer.toString(slice + 1));
		this.xField.setText(Integer.toString(x));
		this.yField.setText(Integer.toString(y));
		this.valueField.setText(LocaleIndependentFormats.getValueString(value, dataType, this.valueDisplayMode));
	}

	/**
	 * Shows the slice, place and value of a point between pixels.
	 */
	void showCursorValue(final int slice, final double x, final double y, final double value, final PixelDataType dataType)
	{
		this.sliceField.setText(Integer.toString(slice + 1));
		// Two decimals, so 3.14159 shows as 3.14.
		this.xField.setText(String.format("%.2f", x));
		this.yField.setText(String.format("%.2f", y));
		this.valueField.setText(LocaleIndependentFormats.getValueString(value, dataType, this.valueDisplayMode));
	}

	/**
	 * Shows the slice, place and value of a pixel.
	 */
	void showPixelInfo(final int slice, final int x, final int y, final double value, final PixelDataType dataType)
	{
		this.showCursorValue(slice, x, y, value, dataType);
	}

	/**
	 * Shows the slice, place and value of a point between pixels.
	 */
	void showPixelInfo(final int slice, final double x, final double y, final double value, final PixelDataType dataType)
	{
		this.showCursorValue(slice, x, y, value, dataType);
	}

	/////////////////////////// drawing ///////////////////////

	/**
	 * Redraws the image.
	 */
	public void redraw()
	{
		this.redrawImage(false);
	}

	/**
	 * Redraws the image.
	 *
	 * @param quick true when only the overlays changed.
	 */
	void redrawImage(final boolean quick)
	{
		// Every redraw path in this class ends in this one repaint of the layout panel. quick is
		// not read here, and Swing merges repaint requests made before the next paint.
		this.imagePane.repaint();
	}

	/**
	 * Redraws the image and what follows it.
	 *
	 * @param linked true to redraw the linked displays too.
	 */
	void refreshLinked(final boolean linked)
	{
		this.redrawImage(false);
	}

	/**
	 * Redraws the image.
	 *
	 * @param all true to redraw every slice.
	 */
	void refreshDisplay(final boolean all)
	{
		this.redrawImage(false);
	}

	/**
	 * Redraws the frame.
	 *
	 * @param all true to redraw every slice.
	 */
	void refreshFrame(final boolean all)
	{
		this.redrawImage(false);
	}

	/**
	 * Redraws the display.
	 *
	 * @param all true to redraw every slice.
	 */
	void updateDisplay(final boolean all)
	{
		this.redrawImage(false);
	}

	/**
	 * Redraws every slice.
	 */
	void redrawAllSlices()
	{
		this.redrawImage(false);
	}

	/**
	 * Redraws the selected slice.
	 *
	 * @param quick true when only the overlays changed.
	 */
	void redrawSelection(final boolean quick)
	{
		this.redrawImage(quick);
	}

	/**
	 * Repaints the display.
	 */
	void repaintDisplay()
	{
		this.imagePane.repaint();
	}

	/**
	 * Repaints the image.
	 *
	 * @param quick true when only the overlays changed.
	 */
	void repaintImage(final boolean quick)
	{
		this.imagePane.repaint();
	}

	/**
	 * Repaints a slice.
	 *
	 * @param sliceIndex the slice.
	 * @param quick      true when only the overlays changed.
	 */
	void repaintSlice(final int sliceIndex, final boolean quick)
	{
		this.imagePane.repaint();
	}

	/**
	 * Redraws a slice.
	 *
	 * @param sliceIndex the slice.
	 * @param quick      true when only the overlays changed.
	 */
	void redrawSlice(final int sliceIndex, final boolean quick)
	{
		this.repaintSlice(sliceIndex, quick);
	}

	/**
	 * Repaints a slice.
	 *
	 * @param sliceIndex the slice.
	 * @param quick      true when only the overlays changed.
	 */
	void updateSlice(final int sliceIndex, final boolean quick)
	{
		this.repaintSlice(sliceIndex, quick);
	}

	/**
	 * Shows a slice and redraws.
	 *
	 * @param sliceIndex the slice.
	 * @param linked     true to move the linked displays too.
	 */
	void setSliceAndRedraw(final int sliceIndex, final boolean linked)
	{
		if (this.viewableImage != null)
			try
			{
				// A failed selection puts the exception's message in the status bar. The repaint
				// happens either way.
				this.viewableImage.setSelectedSlice(sliceIndex);
			}
			catch (NoSliceSelectedException e)
			{
				this.showStatus(e.getMessage());
			}
		this.redrawImage(false);
	}

	/**
	 * Called when the profile point moves: updates the profiles and the orthogonal views.
	 */
	void profileMoved()
	{
		// Profiles first, then the orthogonal views, which update only when an image is loaded.
		this.updateProfiles();
		if (this.viewableImage != null)
			this.viewableImage.updateOrthogonalViews(false);
	}

	/**
	 * Redraws the profiles, if shown.
	 */
	void updateProfiles()
	{
		// Runs only once the profile dialog has been created and an image is loaded.
		if (this.profileDialog != null && this.viewableImage != null)
			this.viewableImage.updateProfile(this.profileDialog);
	}

	/**
	 * Called when an erase ends: redraws the image.
	 */
	void eraseDone()
	{
		this.redrawImage(false);
	}

	/**
	 * Returns where the mouse is during a drag on the image.
	 *
	 * @return the last mouse position on the image, or null.
	 */
	Point getDragState()
	{
		return this.lastMousePoint;
	}

	/////////////////////////// cursors and messages ///////////////////////

	/**
	 * Shows the busy cursor.
	 */
	public void busyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Shows the busy cursor while ROIs are worked on.
	 */
	public void busyCursorsForROIs()
	{
		this.busyCursors();
	}

	/**
	 * Shows the normal cursor.
	 */
	public void readyCursors()
	{
		this.setCursor(Cursor.getDefaultCursor());
	}

	@Override
	public void showStatus(final String message)
	{
		// A null or empty message becomes a space, so the label keeps one line of height.
		this.statusBar.setText(message == null || message.isEmpty() ? " " : message);
	}

	@Override
	public void showError(final String message)
	{
		// Wrapping the message in an array lets both overloads share one dialog call.
		this.showError(new String[]{message});
	}

	/**
	 * Shows an error of several lines.
	 *
	 * @param messages the lines.
	 */
	@Override
	public void showError(final String[] messages)
	{
		// JOptionPane shows each element of an array message on its own line.
		JOptionPane.showMessageDialog(this, messages, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows an error that the user may choose not to see again.
	 *
	 * @param message the message.
	 * @return true if the error was shown.
	 */
	@Override
	public boolean showSuppressibleError(final String message)
	{
		// Suppression matches the exact message text and lasts only as long as this frame. A
		// suppressed message returns false without a dialog.
		if (this.suppressedErrors.contains(message))
			return false;
		final JCheckBox suppress = new JCheckBox("Don't show this again");
		// The check box is part of the message, so the user ticks it in the error dialog itself.
		JOptionPane.showMessageDialog(this, new Object[]{message, suppress}, "Error", JOptionPane.ERROR_MESSAGE);
		if (suppress.isSelected())
			this.suppressedErrors.add(message);
		return true;
	}

	/**
	 * The errors the user chose not to see again.
	 */
	private final Set<String> suppressedErrors = new HashSet<String>();

	/////////////////////////// the dialogs ///////////////////////

	/**
	 * Shows the zoom dialog of a frame.
	 *
	 * @param frame the frame.
	 */
	static void showZoomDialog(final ImageDisplayFrame frame)
	{
		// Prefills the current zoom. Cancel returns null and changes nothing, and text that is not
		// a number, such as "abc", shows an error.
		final String answer = JOptionPane.showInputDialog(frame, "Zoom factor:", Float.toString(frame.zoom));
		if (answer != null)
			try
			{
				frame.setZoom(Float.parseFloat(answer.trim()), frame.isLinkedZoom());
			}
			catch (NumberFormatException e)
			{
				frame.showError(answer + " is not a zoom factor");
			}
	}

	/**
	 * Shows the about box of a frame.
	 *
	 * @param frame the frame.
	 */
	static void showAbout(final ImageDisplayFrame frame)
	{
		// The about box is static, so all frames share one until aboutDialogClosed clears it and
		// the next call makes a new one.
		if (ImageDisplayFrame.aboutDialog == null)
			ImageDisplayFrame.aboutDialog = new AboutDialog(frame, Jim.license);
		ImageDisplayFrame.aboutDialog.setVisible(true);
	}

	/**
	 * Called when the about box closes.
	 */
	static void aboutDialogClosed()
	{
		ImageDisplayFrame.aboutDialog = null;
	}

	/**
	 * Shows the disclaimer.
	 */
	void showDisclaimer()
	{
		new DisclaimerDialog(this).setVisible(true);
	}

	/**
	 * Shows the image statistics.
	 */
	void showImageStats()
	{
		// Each tool dialog is made once per frame and reused, so showing it again keeps its state.
		if (this.statisticsDialog == null)
			this.statisticsDialog = new ImageStatsDialog(this);
		this.statisticsDialog.setVisible(true);
	}

	/**
	 * Shows the profiles.
	 */
	void showProfiles()
	{
		if (this.profileDialog == null)
			this.profileDialog = new ProfilesDialog(this);
		this.profileDialog.setVisible(true);
		// Updated after showing, so the dialog fills from the current profile point.
		this.updateProfiles();
	}

	/**
	 * Shows the orthogonal views.
	 */
	void showOrthoViews()
	{
		if (this.orthogonalViewsDialog == null)
			this.orthogonalViewsDialog = new OrthogonalViewsDialog(this);
		this.orthogonalViewsDialog.setVisible(true);
		// profileMoved updates both the profiles and the orthogonal views.
		this.profileMoved();
	}

	/**
	 * Shows the overlay image dialog.
	 */
	void showOverlayImage()
	{
		if (this.overlayDialog == null)
			this.overlayDialog = new ImageOverlayDialog(this);
		this.overlayDialog.setVisible(true);
	}

	/**
	 * Shows the image converter.
	 */
	void showImageConverter()
	{
		ImageConverterFrame.getInstance(this).setVisible(true);
	}

	/**
	 * Shows the raw data converter.
	 */
	void showRawDataConverter()
	{
		this.showStatus("the raw data converter runs from the command line");
	}

	/**
	 * Shows the picture converter.
	 */
	void showPictureConverter()
	{
		new ConverterDialog().setVisible(true);
	}

	/**
	 * Shows the DICOM query and retrieve window.
	 */
	void showDicomQueryRetrieve()
	{
		// Query/retrieve and the file manager open the same window, with System.out as its output
		// stream.
		DatabaseManagerFrame.getInstance(System.out).setVisible(true);
	}

	/**
	 * Shows the image anonymiser.
	 */
	void showImageAnonymiser()
	{
		this.showStatus("images are anonymised by the Image Converter");
	}

	/**
	 * Shows the file manager.
	 */
	void showFileManager()
	{
		DatabaseManagerFrame.getInstance(System.out).setVisible(true);
	}

	/////////////////////////// fast saves ///////////////////////

	/**
	 * Saves the image of a frame, asking for the file and format where they are not given.
	 *
	 * @param frame      the frame.
	 * @param fileName   the file to save to, or null to ask.
	 * @param fileClass  the class of the image format, or null to ask.
	 * @param extended   true to log a fast save in the folder of the file.
	 */
	static void saveFileSet(final ImageDisplayFrame frame, final String fileName, final Class fileClass,
		final boolean extended)
	{
		if (frame.getViewableImage() == null)
		{
			frame.showError("no image to save");
			return;
		}
		// Fast saves go beside the loaded file. With no file, folder is null, and new File(null,
		// name) resolves against the working directory.
		final File folder = frame.currentFile == null ? null : frame.currentFile.getParentFile();
		// a fast save: the image is written beside the file it came from
		File file = fileName == null ? null : new File(folder, fileName);
		Class imageClass = fileClass;
		if (fileName == null)
		{
			// Save As: the user chooses the file and its format
			final ImageFileChooser.SaveChooser chooser = new ImageFileChooser.SaveChooser(folder);
			// Cancelling the chooser saves nothing.
			if (chooser.showDialog(frame) != JFileChooser.APPROVE_OPTION)
				return;
			file = chooser.getSelectedFile();
			// With no format filter chosen, the preferred image class is used.
			imageClass = chooser.getImageFilterAsClass() == null ? ImageUtils.getPreferredImageClass() : chooser.getImageFilterAsClass();
		}
		try
		{
			// Written with the image's own pixel data type.
			frame.getViewableImage().writeImage(imageClass, file.getPath(), frame.getViewableImage().getPixelDataType(), frame);
			// The log is opened in append mode in the saved file's folder, so each logged save
			// adds one line, written only after the image itself.
			if (extended)
				try (java.io.PrintStream log = new java.io.PrintStream(new java.io.FileOutputStream(new File(file.getAbsoluteFile().getParentFile(), FastSaveFileSet.LOG_FILE_NAME), true)))
				{
					log.println(frame.getImageLocation() + " saved as " + file.getPath());
				}
			frame.showStatus("saved as " + file.getPath());
		}
		catch (IOException e)
		{
			// Only the file name goes into the message, not the whole path.
			frame.showError("could not save as " + file.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Shows the manager of the fast save lists of a frame.
	 *
	 * @param frame the frame.
	 */
	static void manageFastSaveLists(final ImageDisplayFrame frame)
	{
		new FastSaveFileSet.ManageFastSavesDialog(frame).setVisible(true);
	}

	/**
	 * Sets the fast save list in use, and fills the Fast Save menu from it.
	 *
	 * @param fileSet the list.
	 */
	void setFastSaveFileSet(final FastSaveFileSet fileSet)
	{
		this.fastSaveFileSet = fileSet;
		// The menu is rebuilt from scratch, so a null set leaves Fast Save empty.
		this.fastSaveMenu.removeAll();
		if (fileSet == null)
			return;
		// One listener serves every item and takes the save name and format from the item that
		// fired.
		final ActionListener listener = new ActionListener()
		{
			final ImageDisplayFrame owner = ImageDisplayFrame.this;

			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// The source must be a FastSaveMenuItem or the cast throws. Its file name and class choose
				// the save target.
				final FastSaveFileSet.FastSaveMenuItem menuItem = (FastSaveFileSet.FastSaveMenuItem) e.getSource();
				// FastSaveFileSet.isLogging decides whether the save is logged.
				ImageDisplayFrame.saveFileSet(this.owner, menuItem.getSaveName(), menuItem.getFormat(), FastSaveFileSet.isLogging());
			}
		};
		for (FastSaveFileSet.FastSaveFile file : fileSet.getFiles())
		{
			final FastSaveFileSet.FastSaveMenuItem item = new FastSaveFileSet.FastSaveMenuItem(file);
			item.addActionListener(listener);
			this.fastSaveMenu.add(item);
		}
	}

	@Override
	public void setVisible(final boolean visible)
	{
		super.setVisible(visible);
		// Hiding needs no extra work. Showing queues toFront for after the current event, so it
		// follows the window's own showing.
		if (visible)
			// Brings the frame to the front.
			SwingUtilities.invokeLater(new Runnable()
			{
				final ImageDisplayFrame owner = ImageDisplayFrame.this;

				@Override
				public void run()
				{
					// Raises the owning frame above other windows when run.
					this.owner.toFront();
				}
			});
	}

	/////////////////////////// contrast and colour ///////////////////////

	@Override
	public boolean isImageLoaded()
	{
		return this.viewableImage != null;
	}

	@Override
	public void setContrast(final double min, final double max)
	{
		if (this.viewableImage == null)
			return;
		// contrastLinked tells the image whether one window applies to all slices.
		this.viewableImage.setWindow(min, max, this.contrastLinked);
		this.redrawImage(false);
	}

	@Override
	public void setContrastFromSliders()
	{
		// Reads both sliders, so the window matches what they show.
		this.setContrast(this.controls.contrastAdjuster.contrastMinAdj.getValue(),
			this.controls.contrastAdjuster.contrastMaxAdj.getValue());
	}

	@Override
	public void autoContrast()
	{
		if (this.viewableImage == null)
			return;
		// The image chooses its own window first. The sliders are then reset to span the image's
		// bounds for the current complex mode, with their knobs at the new window ends.
		this.viewableImage.setAutoWindow(this.contrastLinked);
		final double[] range = this.viewableImage.getWindowRange();
		// A null range leaves the sliders alone, but the image still repaints.
		if (range != null)
		{
			final double lower = this.viewableImage.getLowerBound(this.complexMode);
			final double upper = this.viewableImage.getUpperBound(this.complexMode);
			final PixelDataType type = this.viewableImage.getPixelDataType();
			this.controls.contrastAdjuster.contrastMinAdj.reset(lower, upper, range[0], type);
			this.controls.contrastAdjuster.contrastMaxAdj.reset(lower, upper, range[1], type);
		}
		this.redrawImage(false);
	}

	@Override
	public void setColourMapping(final ColourMapping mapping, final boolean inverted)
	{
		// Stored first, so images loaded later use it too.
		this.colourMapping = mapping;
		if (this.viewableImage != null)
			this.viewableImage.setColourMapping(mapping, true);
		// The colour bar gets the mapping with the inversion flag. It otherwise sees the mapping
		// only when first made.
		if (this.colourBarDialog != null)
			this.colourBarDialog.colourBarPanel.setColourMapping(mapping, inverted);
		this.redrawImage(false);
	}

	@Override
	public ColourScalesMenu getColourScalesMenu()
	{
		return this.colourMappingSelector;
	}

	@Override
	public void showColourBar()
	{
		// One colour bar per frame. It reads the window range only when first made.
		if (this.colourBarDialog == null)
			this.colourBarDialog = new ColourBarDialog(this);
		this.colourBarDialog.setVisible(true);
	}

	/////////////////////////// the image viewer ///////////////////////

	@Override
	public boolean isLoadInProgress()
	{
		return this.loadInProgress;
	}

	/**
	 * Whether an image is being loaded.
	 */
	volatile boolean loadInProgress = false;

	@Override
	public JFrame getFrame()
	{
		return this;
	}

	@Override
	public DisplayableImage getDisplayableImage()
	{
		return this.viewableImage;
	}

	@Override
	public Integer getSliceIndex()
	{
		if (this.viewableImage == null)
			return null;
		final Integer selected = this.viewableImage.getSelectedSlice();
		// The selected slice wins. Without one, the first slice shown is reported.
		return selected != null ? selected : Integer.valueOf(this.viewableImage.getCurrentSliceIndex());
	}

	/**
	 * Returns the marker of the display; a plain display holds none.
	 *
	 * @return null.
	 */
	@Override
	public Marker getMarker()
		throws ROIException
	{
		return null;
	}

	@Override
	public void setBusy(final boolean isBusy)
	{
		if (isBusy)
			this.busyCursors();
		else
			this.readyCursors();
	}

	@Override
	public void refreshView()
	{
		this.redrawImage(false);
	}

	@Override
	public void refreshDisplay()
	{
		this.redrawImage(false);
	}

	@Override
	public void displayImage(final ReadableImage image)
	{
		// The boolean from loadImage is dropped. Failures have already been reported there.
		this.loadImage(image, (ImageLoaderWorker) null);
	}

	@Override
	public void displayImage(final ReadableImage image, final ImageLoaderWorker worker)
		throws CancelledException
	{
		this.loadImage(image, worker);
	}

	@Override
	public void setImage(final ReadableImage workingImage)
	{
		this.loadImage(workingImage, (ImageLoaderWorker) null);
	}

	@Override
	public boolean isLoaded()
	{
		return this.viewableImage != null;
	}

	@Override
	public boolean isSliceSelected()
	{
		return this.viewableImage != null && this.viewableImage.getSelectedSlice() != null;
	}

	@Override
	public void setSliceEnabled(final boolean doEnableSliceSelect)
	{
		// Only stored here, as sliceSelectEnabled.
		this.sliceSelectEnabled = doEnableSliceSelect;
	}

	/**
	 * Whether the user may select slices.
	 */
	boolean sliceSelectEnabled = true;

	/**
	 * The drag half of zoom and scroll handling. It reads and updates the drag start points that
	 * ImageZoomScrollMouseListener sets on press and clears on release or exit.
	 */
	final static class ImageZoomScrollMouseMotionListener
	implements MouseMotionListener {

		ImageZoomScrollMouseMotionListener(final ImageDisplayFrame $owner) {
			this.owner = $owner;
		}

		final ImageDisplayFrame owner;

		/**
		 * Mouse dragged. (Used to apply zoom, scroll and point.)
		 * Button 1 applies the point, button 2 zooms and button 3 scrolls.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseDragged(MouseEvent e) {
			if (this.owner.imagePane != null) {
				// During a drag, getModifiers reports which buttons are held.
				final int modifiers = e.getModifiers();
				final int currentX = e.getX();
				final int currentY = e.getY();
				// Buttons are tested independently, so a drag with several buttons held applies point,
				// zoom and scroll together.
				if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
					this.owner.applyPoint(e.getPoint(), false);
				}
				if ((modifiers & InputEvent.BUTTON2_MASK) != 0) { // zoom
					int dy = 0;
					// Zoom needs a selected slice or linked zoom/scroll. Otherwise only the status
					// line changes.
					if (!this.owner.imagePane.hasSelectedSlice() && !this.owner.imagePane.isLinkedZoomScroll()) {
						this.owner.showStatus("cannot zoom: select a slice or link zoom/scroll first");
					}
					else {
						if (this.owner.zoomDragPoint != null) {
							// Only the sign of the vertical motion counts. Each event zooms by a fixed
							// 1.05, whatever the distance. Down zooms in and up zooms out, reversed on
							// Mac.
							dy = (currentY - (int)this.owner.zoomDragPoint.getY());
							// Mac reverses the direction, as for the wheel.
							final boolean invert = Platform.isMac();
							if (dy > 0) {
								if (invert)
								// zoom out
								{
									this.owner.zoomOutBy(1.05f);
								}
								else
								// zoom in
								{
									this.owner.zoomInBy(1.05f);
								}
							}
							else if (dy < 0) {
								if (invert)
								// zoom in
								{
									this.owner.zoomInBy(1.05f);
								}
								else
								// zoom out
								{
									this.owner.zoomOutBy(1.05f);
								}
							}
						}
						// Reset each event so the next delta is incremental. The first event after a
						// press with no point only records it.
						this.owner.zoomDragPoint = e.getPoint();
					}
				}
				if ((modifiers & InputEvent.BUTTON3_MASK) != 0) { // scroll
					// With no recorded start, this event only stores the position below.
					if (this.owner.scrollDragPoint != null) {
						Point2D imageDragPoint = null;
						Point2D imageCurrentPoint = null;
						// Converts both screen points to image coordinates. A failure leaves them
						// null, so no scroll happens.
						if (this.owner.imagePane.hasSelectedSlice()) {
							try {
								imageDragPoint = this.owner.imagePane.toImageCoords(this.owner.scrollDragPoint);
								imageCurrentPoint = this.owner.imagePane.toImageCoords(e.getPoint());
							}
							catch (NoSliceSelectedException exTNS) {
								// do nothing
							}
							// Linked frames are refreshed even when the conversion failed and no
							// scroll follows.
							this.owner.refreshLinked(true);
						}
						else if (this.owner.imagePane.isLinkedZoomScroll() && this.owner.imagePane.isZoomable()) {
							Integer sliceNumber = null;
							try {
								sliceNumber = this.owner.imagePane.sliceAt(e.getPoint());
								Point2D screenDragPoint = this.owner.imagePane.toScreenPoint(this.owner.scrollDragPoint.getX(), this.owner.scrollDragPoint.getY(), sliceNumber, true);
								imageDragPoint = this.owner.imagePane.toImagePoint(screenDragPoint, sliceNumber);
								Point2D screenCurrentPoint = this.owner.imagePane.toScreenPoint(currentX, currentY, sliceNumber, true);
								imageCurrentPoint = this.owner.imagePane.toImagePoint(screenCurrentPoint, sliceNumber);
							}
							catch (SliceOutOfRangeException exSRO) {
								// do nothing
							}
							catch (NoSliceSelectedException exTNS) {
								// do nothing
							}
							this.owner.redraw();
						}
						else {
							this.owner.showStatus("cannot scroll: select a slice or link zoom/scroll first");
						}
						if ((imageDragPoint != null) && (imageCurrentPoint != null)) { // image drag point and current point calculated successfully
							final double incrementX = imageCurrentPoint.getX() - imageDragPoint.getX();
							final double incrementY = imageCurrentPoint.getY() - imageDragPoint.getY();

							final Rectangle displayBounds = this.owner.imagePane.getDisplayBounds();
							final double offsetX = this.owner.viewport.getOffsetX();
							final double offsetY = this.owner.viewport.getOffsetY();
							// Offsets are fractions of the image size, so the increment is divided by
							// the column or row count. For example, an increment of 64 across 256
							// columns lowers the X offset by 0.25.
							double xScroll = offsetX - (incrementX / this.owner.imagePane.getNCols());
							double yScroll = offsetY - (incrementY / this.owner.imagePane.getNRows());

							// The viewport gets the pane's column and row counts, the display size
							// rounded to whole pixels, and the new offsets.
							this.owner.viewport.updateViewport(this.owner.imagePane.getNCols(),
															   this.owner.imagePane.getNRows(),
							 (int)Math.round(displayBounds.getWidth()),
							 (int)Math.round(displayBounds.getHeight()),
							 xScroll, yScroll, true);
						}
					}
					// Recorded even when scrolling was refused, so the next event measures from here.
					this.owner.scrollDragPoint = e.getPoint();
				}
			}
		}

		/**
		 * Mouse moved. (Not used.)
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseMoved(MouseEvent e) {
		}

	} // class ImageDisplayFrame.ImageZoomScrollMouseMotionListener

	/**
	 * Records the middle and right button drag starts on press, and clears them on release or
	 * exit.
	 */
	final static class ImageZoomScrollMouseListener
	implements MouseListener {

		ImageZoomScrollMouseListener(final ImageDisplayFrame $owner) {
			this.owner = $owner;
		}

		final ImageDisplayFrame owner;

		/**
		 * Mouse clicked. (Not used.)
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
		}

		/**
		 * Pressed.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			// The middle and right buttons each record their own drag start, and both may be set at
			// once. Drags measure from these points.
			if ((e.getModifiers() & InputEvent.BUTTON2_MASK) != 0) {
				this.owner.zoomDragPoint = e.getPoint();
			}
			if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
				this.owner.scrollDragPoint = e.getPoint();
			}
		}

		/**
		 * Mouse released.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			// Clearing both points means the next drag starts fresh instead of jumping from a stale
			// point.
			this.owner.zoomDragPoint = null;
			this.owner.scrollDragPoint = null;
		}

		/**
		 * Mouse entered.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {
		}

		/**
		 * Mouse exited.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseExited(MouseEvent e) {
			// Leaving the canvas clears both starts, so a drag that leaves and comes back measures
			// afresh. Its first event back only records its point.
			this.owner.zoomDragPoint = null;
			this.owner.scrollDragPoint = null;
		}
	} // class ImageDisplayFrame.ImageZoomScrollMouseListener

	/**
	 * The listener for every item added through addItem, dispatching on the command text.
	 */
	final static class MenuActionListener
	implements ActionListener {

		MenuActionListener(final ImageDisplayFrame $owner) {
			this.owner = $owner;
		}

		final ImageDisplayFrame owner;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Dispatch matches exact command strings. A menu label with no matching branch reaches the
			// InternalError at the end.
			final String command = e.getActionCommand();

			if (command.equals("Load ...")) {
				this.owner.loadImageDialog();
			}

			else if (command.equals("Reload")) {
				// With no current file, loadFile returns without doing anything.
				this.owner.loadFile(this.owner.currentFile, true, true);
			}

			else if (command.equals("Image Converter ...")) {
				this.owner.showImageConverter();
			}

			else if (command.equals("Raw Data Converter ...")) {
				this.owner.showRawDataConverter();
			}

			else if (command.equals("Picture Converter ...")) {
				this.owner.showPictureConverter();
			}

			else if (command.equals("DICOM Query/Retrieve ...")) {
				this.owner.showDicomQueryRetrieve();
			}

			else if (command.equals("Image Anonymiser ...")) {
				this.owner.showImageAnonymiser();
			}

			else if (command.equals("Unload")) {
				// The result of unloadImage is not used.
				this.owner.unloadImage();
			}

			else if (command.equals("File Manager ...")) {
				this.owner.showFileManager();
			}

			else if (command.equals("Save As ...")) {
				// Null name and class mean no fast-save preset, unlike fast-save items, which supply
				// both.
				ImageDisplayFrame.saveFileSet(this.owner, (String)null, (Class)null, false);
			}

			else if (command.equals("Manage Fast Save Lists ...")) {
				ImageDisplayFrame.manageFastSaveLists(this.owner);
			}

			else if (command.equals("Spawn")) {
				// Only master main frames and movie frames spawn a copy. Other frame types ignore
				// Spawn.
				if (this.owner instanceof MasterMainDisplayFrame) {
					// The copy is built from the master frame and shown at once.
					new MainDisplayFrame((MasterMainDisplayFrame)this.owner).setVisible(true);
				}
				else if (this.owner instanceof MovieFrame) {
					final MovieFrame movieFrame = new MovieFrame((MovieFrame)this.owner);
					movieFrame.setVisible(true);
				}
			}

			else if (command.equals("Interpolated")) {
				// Repaints the canvas, so the drawing picks up the new interpolation hint.
				this.owner.getCurrentView().getCanvas().repaint();
				// Dependent controls are enabled only while Interpolated is ticked.
				this.owner.interpolatedDependent.setEnabled(this.owner.interpolatedItem.isSelected());
			}

			else if (command.equals("Zoom ...")) {
					ImageDisplayFrame.showZoomDialog(this.owner);
			}

			else if (command.equals("Profiles")) {
				this.owner.showProfiles();
			}

			else if (command.equals("Ortho Views")) {
				this.owner.showOrthoViews();
			}

			else if (command.equals("Overlay Image")) {
				this.owner.showOverlayImage();
			}

			else if (command.equals("Image Stats")) {
				this.owner.showImageStats();
			}

			else if (command.equals("Exit") || command.equals("Close")) {
				// The close button and the window's close box click the close item, whose listener
				// hides the frame: hiding is the close path.
				this.owner.setVisible(false);
			}

			else if (command.equals("About")) {
				ImageDisplayFrame.showAbout(this.owner);
			}

			else if (command.equals("Disclaimer")) {
				this.owner.showDisclaimer();
			}

			else if (command.equals("Error Console")) {
				ErrorReporter.showConsole();
			}

			else {
				// Unknown commands fail loudly instead of being silently ignored.
				throw new InternalError(command + " not implemented");
			}

		}

	} // class ImageDisplayFrame.MenuActionListener

	/**
	 * One listener per Pane Shape item, each holding its own ratio.
	 */
	final static class PaneShapeActionListener
	implements ActionListener {

		PaneShapeActionListener(final ImageDisplayFrame $owner,
												  final PaneAspectRatio aspectRatio) {
			this.owner = $owner;
			this.aspectRatio = aspectRatio;
		}

		private final PaneAspectRatio aspectRatio;
		final ImageDisplayFrame owner;

		@Override
		public void actionPerformed(final ActionEvent e) {
			// This frame always changes first.
			this.owner.setAspectRatio(this.aspectRatio);
			// With main-frame linking selected, the master pushes the same ratio to every listed
			// frame. Other frames change only themselves.
			if ((this.owner instanceof MasterMainDisplayFrame) &&
				(LinkState.LinkStateButton.Main.getInstance().isSelected())) {
				for (MainDisplayFrame frame : ((MasterMainDisplayFrame)this.owner).getFrameList()) {
					frame.setAspectRatio(this.aspectRatio);
				}
			}

		}

	} // class ImageDisplayFrame.PaneShapeActionListener

	/**
	 * Wheel zoom that tries to keep the image point under the cursor in place.
	 */
	final static class MouseZoomListener
	implements MouseWheelListener {

		MouseZoomListener(final ImageDisplayFrame $owner) {
			this.owner = $owner;
		}

		final ImageDisplayFrame owner;

		/**
		 * Called when the mouse wheel is rotated.
		 *
		 * @param e the MouseWheelEvent.
		 */
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			Point windowPoint = e.getPoint();

			// Wheel zoom needs an image pane plus a selected slice or linked zoom/scroll. Otherwise
			// the wheel is ignored.
			if ((this.owner.imagePane != null) &&
				(this.owner.imagePane.hasSelectedSlice() || this.owner.imagePane.isLinkedZoomScroll())) {

				Integer sliceNumber = null;
				try {
					// sliceNumber stays null when the pointer is outside every slice.
					sliceNumber = this.owner.imagePane.sliceAt(windowPoint);
				}
				catch (SliceOutOfRangeException exSORO) {
				}  // probably outside the images
				Point2D imageZoomAnchorPoint = null;
				double imageXFraction = 0.0, imageYFraction = 0.0;
				try {
					// Keeps the anchor's fractional place in the display bounds, so it can stay under
					// the cursor after zooming. For example, x 150 in bounds starting at 100 with
					// width 200 gives 0.25.
					imageZoomAnchorPoint = this.owner.imagePane.toImageCoords(windowPoint, sliceNumber); // where the mouse is pointing
					// The fractions need an anchor. If toImageCoords throws, the anchor stays null
					// and both fractions stay 0.
					Rectangle imageBounds = this.owner.imagePane.getDisplayBounds(); // the bounds of the image currently (probably panned)
					imageXFraction = (imageZoomAnchorPoint.getX() - imageBounds.getX()) / imageBounds.getWidth();
					imageYFraction = (imageZoomAnchorPoint.getY() - imageBounds.getY()) / imageBounds.getHeight();
				}
				catch (NoSliceSelectedException exTNSS) {
				}

				// on a Mac, the zoom direction of the mouse wheel is inverted
				boolean inverted = Platform.isMac();
				// A rotation of 0, as fine-grained wheels can report, zooms neither way.
				if (e.getWheelRotation() > 0)
				// wheel rotated towards the user
				{
					// Each event zooms one step whatever its rotation size, so a rotation of 3
					// still zooms by 1.25 once.
					if (inverted) {
						this.owner.zoomOut();
					}
					else {
						this.owner.zoomIn();
					}
				}
				else if (e.getWheelRotation() < 0)
				// wheel rotated away from the user
				{
					if (inverted) {
						this.owner.zoomIn();
					}
					else {
						this.owner.zoomOut();
					}
				}
				// work out the current pan and offsets from the new zoom
				if (imageZoomAnchorPoint != null) {
					// find out the new image bounds
					Rectangle imageBounds = this.owner.imagePane.getDisplayBounds(); // the bounds of the image currently (probably panned)
					if (imageBounds != null) {
						// Places the new bounds so the anchor keeps its fraction. With 0.25 and a new
						// width of 400, the left edge is the anchor minus 100.
						double newImageX = imageZoomAnchorPoint.getX() - (imageXFraction * imageBounds.getWidth());
						double newImageY = imageZoomAnchorPoint.getY() - (imageYFraction * imageBounds.getHeight());
						// now we can work out the panning factors
						float newXPan = ((float)(newImageX + imageBounds.getWidth() / 2.0) / this.owner.imagePane.getNCols()) - 0.5f;
						float newYPan = ((float)(newImageY + imageBounds.getHeight() / 2.0) / this.owner.imagePane.getNRows()) - 0.5f;
						// Pan is the bounds centre over the image size, minus 0.5, so 0 means centred.
						// The pane and viewport get the same values.
						this.owner.imagePane.setPan(newXPan, newYPan, this.owner.isLinkedZoom());
						this.owner.viewport.setOffsetX(newXPan);
						this.owner.viewport.setOffsetY(newYPan);
					}
				}
				// A selected slice refreshes linked frames. The linked-layout case redraws only this
				// frame.
				if (this.owner.imagePane.hasSelectedSlice()) {
					this.owner.refreshLinked(true);
				}
				else {
					this.owner.redraw();
				}
			}
		}

	} // class ImageDisplayFrame.MouseZoomListener

	/**
	 * Left-drag point updates and cursor tracking. Its redraws pass the quick flag.
	 */
	final static class ImageDisplayMouseMotionListener
	implements MouseMotionListener {

		ImageDisplayMouseMotionListener(final ImageDisplayFrame $owner) {
			this.owner = $owner;
		}

		final ImageDisplayFrame owner;

		/**
		 * Mouse dragged. (Used to apply point.)
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseDragged(MouseEvent e) {
			// A left-drag applies the point with flag false, as a press does, then records the new
			// position and redraws.
			if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				if (this.owner.imagePane != null) {
					this.owner.applyPoint(e.getPoint(), false);
					this.owner.lastMousePoint = e.getPoint();
					// Quick redraw, since only the cursor position changed.
					this.owner.redrawImage(true);
				}
			}
		}

		/**
		 * Mouse moved.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseMoved(MouseEvent e) {
			// Every move records the cursor and redraws, even when there is no image pane.
			this.owner.lastMousePoint = e.getPoint();
			// Quick redraw on each move, so drawing that follows the cursor stays current.
			this.owner.redrawImage(true);
		}

	} // class ImageDisplayFrame.ImageDisplayMouseMotionListener

	/**
	 * Keyboard zoom and scroll. It is attached to every component the frame has at construction.
	 */
	final static class ZoomScrollKeyListener
	implements KeyListener {

		ZoomScrollKeyListener(final ImageDisplayFrame $owner) {
			this.owner = $owner;
		}

		final ImageDisplayFrame owner;

		/**
		 * Key typed.
		 * For zoom/scroll operations, use "u", "d", "l", "r" (upper case for larger steps),
		 * "+", "-" and "=".
		 * Does nothing if the component is a JTextComponent or JMenuItem, or if Alt, Meta
		 * or Control is held down.
		 *
		 * @param e the KeyEvent.
		 */
		@Override
		public void keyTyped(KeyEvent e) {

			// don't do anything if we're editing in a dialog or popup menu
			if (e.getComponent() instanceof JTextComponent || e.getComponent() instanceof JMenuItem)
			{;
			}
			// ignore keys typed with a modifier held down
			else if (e.isAltDown() || e.isMetaDown() || e.isControlDown())
			{;
			}
			// ignore keys in a main display frame that is in interactive mode
			else if ((this.owner instanceof MainDisplayFrame) && ((MainDisplayFrame)this.owner).isInteractiveMode()) {;
			}
			else {
				// Keys pass through AcceleratorMapping first, so the cases name resolved characters,
				// not necessarily the ones typed.
				switch (AcceleratorMapping.resolveKey(e.getKeyChar())) {
					case 'u': // scroll up a little
						// Small steps are 0.1 and large steps 0.8, negative for up and left.
						this.owner.scrollVertical(-0.1f);
						break;
					case 'd': // scroll down a little
						this.owner.scrollVertical(0.1f);
						break;
					case 'l': // scroll left a little
						this.owner.scrollHorizontal(-0.1f);
						break;
					case 'r': // scroll right a little
						this.owner.scrollHorizontal(0.1f);
						break;
					case 'U': // scroll up
						this.owner.scrollVertical(-0.80f);
						break;
					case 'D': // scroll down
						this.owner.scrollVertical(0.80f);
						break;
					case 'L': // scroll left
						this.owner.scrollHorizontal(-0.80f);
						break;
					case 'R': // scroll right
						this.owner.scrollHorizontal(0.80f);
						break;
					// '+' and '-' use the same 1.25 step as the zoom buttons.
					case '+': // zoom in
						this.owner.zoomIn();
						break;
					case '-': // zoom out
						this.owner.zoomOut();
						break;
					case '=': // remove zoom
						// Without an image pane the pan reset is skipped, but zoom still returns to 1.
						if (this.owner.imagePane != null) {
							this.owner.imagePane.setPan(0.0, 0.0, this.owner.isLinkedZoom());
						}
						// Zoom goes back to 1 after the pan reset, with the same link setting.
						this.owner.setZoom(1.0f, this.owner.isLinkedZoom());
						break;
					default: // ignore
						break;
				}

				// Redraws after every accepted key, including ones the switch ignores.
				this.owner.redrawImage(false);
			}
		}

		/**
		 * Key pressed. (Not used.)
		 *
		 * @param e the KeyEvent.
		 */
		@Override
		public void keyPressed(KeyEvent e) {
		}

		/**
		 * Key released. (Not used.)
		 *
		 * @param e the KeyEvent.
		 */
		@Override
		public void keyReleased(KeyEvent e) {
		}

	} // class ImageDisplayFrame.ZoomScrollKeyListener

	/**
	 * Left-button point selection. A click also selects the slice, while a press only updates the
	 * readout.
	 */
	final static class ImageDisplayMouseListener
	implements MouseListener {

		ImageDisplayMouseListener(final ImageDisplayFrame $owner) {
			this.owner = $owner;
		}

		final ImageDisplayFrame owner;

		/* ------------------- mouse events in canvas -------------------------- */

		/**
		 * Mouse clicked. (Used to apply point.)
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only a single left-button click applies the point, and only once an image pane exists. A
			// click passes true while a press passes false, so one click calls applyPoint twice with
			// different flags.
			if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				switch (e.getClickCount()) {
					case 1:
						if (this.owner.imagePane != null) {
							this.owner.applyPoint(e.getPoint(), true);
						}
						break;
					default:
					}
			}
		}

		/**
		 * Pressed.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				// A press with a click count of 2 or more, as in a double click, is ignored.
				switch (e.getClickCount()) {
					case 1:
						if (this.owner.imagePane != null) {
							this.owner.applyPoint(e.getPoint(), false);
						}
						break;
					default:
					}
			}
		}

		/**
		 * Mouse released.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
		}

		/**
		 * Mouse entered.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {
			// Tracks the cursor for redraws. It is cleared again on exit.
			this.owner.lastMousePoint = e.getPoint();
		}

		/**
		 * Mouse exited.
		 *
		 * @param e the MouseEvent.
		 */
		@Override
		public void mouseExited(MouseEvent e) {
			// Clears the tracked point and the shared point for main or movie frames, then redraws
			// without them.
			this.owner.lastMousePoint = null;
			if (this.owner instanceof MainDisplayFrame) {
				// These static helpers clear the point shared with linked frames. Other frame
				// types have none to clear.
				MainDisplayFrame.setPointSource((Point3d)null, (MainDisplayFrame)this.owner);
			}
			else if (this.owner instanceof MovieFrame) {
				MovieFrame.setSharedPoint((Point3d)null, (MovieFrame)this.owner);
			}
			// Quick redraw, so drawing tied to the cursor disappears.
			this.owner.redrawImage(true);
		}
	} // class ImageDisplayFrame.ImageDisplayMouseListener


	/**
	 * A label naming the plane (axial, coronal or sagittal) that the image lies most like.
	 */
	static final class DirectionsPanel extends JLabel
	{
		/**
		 * Shows the plane.
		 *
		 * @param plane the plane, or null if it is not known.
		 */
		void setMostLikePlane(final com.velsavia.image.MostLikePlane plane)
		{
			// A null plane clears the label.
			this.setText(plane == null ? "" : plane.toString());
		}
	}
}
