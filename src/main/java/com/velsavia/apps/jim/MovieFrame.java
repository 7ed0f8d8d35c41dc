package com.velsavia.apps.jim;

import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.DuplicateROIException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIFileChooser;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;
import com.velsavia.util.WindowGeometry;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.vecmath.Point3d;

/**
 * The Movie Frame.
 */
public class MovieFrame extends ImageDisplayFrame
{

  private static final String movieWindowDimensionKey = "movieWindowDimension";
  static final int defaultWidth = 384;
  static final int defaultHeight = 384;
  /**
   * The default geometry of the movie window, based on the default width and height.
   */
  public static final WindowGeometry defaultGeometry = new WindowGeometry(UIScaling.scaleInt(defaultWidth),
                                                                          UIScaling.scaleInt(defaultHeight));
  /**
   * The lead MovieFrame, or <code>null</code> if not set yet.
   */
  static MovieFrame leadFrame = null;
  /**
   * A linked list of all active MovieFrames other than the lead MovieFrame.
   */
  static final List<MovieFrame> movieFrames = new LinkedList<MovieFrame>();

  /**
   * An AtomicInteger that delivers successive integers to be frame numbers.
   */
  public static final AtomicInteger frameCounter = new AtomicInteger();

  private final static String loadMovieLabel = "Load Movie from Stack ...";
  private final static String exportGifLabel = "Export Animated GIF ...";
  private final static String loadRoisLabel = "Load ROIs ...";
  private final static String unloadRoisLabel = "Unload ROIs";

  private final JMenuItem loadMovieMenuItem = new JMenuItem(loadMovieLabel, KeyEvent.VK_S);
  final JMenuItem exportGifMenuItem = new JMenuItem(exportGifLabel, KeyEvent.VK_P);
  final JMenuItem loadRoisMenuItem = new JMenuItem(loadRoisLabel, KeyEvent.VK_R);
  final JMenuItem unloadRoisMenuItem = new JMenuItem(unloadRoisLabel, KeyEvent.VK_U);
  /**
   * The dialog for loading a movie stack from a multi-slice image.
   */
  LoadStackDialog loadStackDialog = null;
  /**
   * The dialog for exporting a movie.
   */
  ExportMovieDialog exportMovieDialog = null;

  /**
   * This is set to <code>true</code> when this frame, having no parent frame, is hidden.
   */
  boolean mainClosed = false;
  /**
   * The reverse button.
   */
  final ReverseButton reverseButton = new ReverseButton();

  /**
   * The stop button.
   */
  final StopButton stopButton = new StopButton();

  /**
   * The start button.
   */
  final StartButton startButton = new StartButton();

  /**
   * The yo-yo button.
   */
  final YoYoButton yoyoButton = new YoYoButton();

  /**
   * The panel that allows selection of the number of physical slices per time point.
   */
  final NPhysicalSlicesControlPanel physicalSlicesPanel;

  /**
   * The slider panel to select slices.
   */
  final PhysicalSliceControlPanel physicalSlicePanel;

  /**
   * The panel that allows selection of the starting frame index.
   */
  final StartFrameControlPanel startFramePanel;
  /**
   * The panel that allows selection of the end frame index.
   */
  final EndFrameControlPanel endFramePanel;
  /**
   * The button which selects whether the slices are contiguous or times are.
   */
  final JRadioButton slicesRadio = new JRadioButton("Slices");
  /**
   * The other button which selects whether the times are contiguous.
   */
  private final JRadioButton timesRadio = new JRadioButton("Times");

  /**
   * The panel that enables selection of the frame rate at which the movie is playing.
   */
  final SpeedControl speedControl = new SpeedControl();
  /**
   * The panel that controls editing of the current movie frame.
   */
  final MovieFrameIndicatorPanel frameIndicatorPanel;

  /**
   * The thread which plays the movies.
   */
  final MoviePlayerThread moviePlayerThread;

  /**
   * The ROI file chooser.
   *
   * @see #loadRois
   */
  private ROIFileChooser roiFileChooser = null;

  /**
   * The saved size for the MovieFrame.
   *
   * @see #getSavedGeometry
   * @see #setSavedGeometry
   */
  private static WindowGeometry savedGeometry = defaultGeometry;

  /**
   * Gets the saved geometry for a movie frame.  This is the geometry that is set to be
   * the geometry for all new MovieFrames.
   *
   * @return The saved geometry for movie frames.
   * @see #setSavedGeometry(WindowGeometry geometry)
   */
  public static WindowGeometry getSavedGeometry()
  {
    return savedGeometry;
  }

  /**
   * Sets the saved geometry for a movie frame.  This is the geometry that will be set for all new MovieFrames.
   *
   * @param geometry the new movie window geometry.
   * @see #getSavedGeometry()
   */
  public static void setSavedGeometry(WindowGeometry geometry)
  {
    MovieFrame.savedGeometry = geometry;
    // The new geometry is kept in user preferences as well as in the field. Only frames built
    // after this call use it.
    Preferences.userRoot().node("/com/velsavia/apps/jim").put(movieWindowDimensionKey, geometry.toString());
  }

  /**
   * This block must stay below the defaultGeometry declaration, because it reads defaultGeometry
   * during class initialisation. A stored string that WindowGeometry cannot parse falls back to
   * the default.
   */
  static
  {
    String savedDimension = Preferences.userRoot().node("/com/velsavia/apps/jim").get(movieWindowDimensionKey, defaultGeometry.toString());
    try
    {
      savedGeometry = new WindowGeometry(savedDimension, UIScaling.scaleInt(defaultWidth),
                                         UIScaling.scaleInt(defaultHeight));
    }
    catch (InvalidArgumentException iae)  // if this fails, just set default parameters
    {
      savedGeometry = MovieFrame.defaultGeometry;
    }
  }

  /**
   * The MovieFrame that currently owns the shared point.
   */
  private static MovieFrame pointOwnerFrame = null;

  /**
   * Constructor.
   *
   * @param parentFrame the parent frame (may be <code>null</code>).
   */
  MovieFrame(final ImageDisplayFrame parentFrame)
  {
    this(parentFrame, MovieFrame.savedGeometry, false, (WindowGeometry) null, (String) null);
  }

  /**
   * Constructor.
   *
   * @param parentFrame              the parent frame (may be <code>null</code>).
   * @param geometry                 the window geometry, or <code>null</code> to use previously saved geometry data.
   * @param openInfoWindow           <code>true</code> if the info window should be opened after construction.
   * @param infoGeometry             the geometry of the Info window (may be <code>null</code>).
   * @param overlayImageNameAndRange If not <code>null</code>, this is the name of the image to load
   *                                 as an overlay.
   */
  MovieFrame(final ImageDisplayFrame parentFrame,
             final WindowGeometry geometry,
             final boolean openInfoWindow,
             final WindowGeometry infoGeometry,
             final String overlayImageNameAndRange)
  {
    // A null geometry means the shared saved geometry is used.
    super(parentFrame, (geometry == null ? MovieFrame.savedGeometry : geometry));

    this.setTitle("Jim - The Movie (" + frameNumber + ")");

    this.setIconImages(JMovieIcon.getImages());

    // do other stuff that depends on whether this is the main window or not
    if (parentFrame == null || parentFrame instanceof MainDisplayFrame) // we are the main window
    {
      // Every frame with no parent or a MainDisplayFrame parent takes number 1 and replaces any
      // earlier lead frame. Such frames are never added to movieFrames.
      frameNumber = 1;
      MovieFrame.leadFrame = this;
      // set the save-preferences menu item
      savePreferencesMenuItem.setSelected(savePreferences);

      ImageDisplayFrame.MenuActionListener menuListener = new ImageDisplayFrame.MenuActionListener(this);
      JMenuItem spawnMenuItem = new JMenuItem("Spawn", UIScaling.scaleImage(spawnIcon));
      spawnMenuItem.setMnemonic(KeyEvent.VK_W);
      spawnMenuItem.addActionListener(menuListener);
      // If the main-window item is not found, the index stays at the item count, so Spawn and its
      // separator go at the end of the File menu.
      int nFileItems = fileMenu.getMenuComponentCount();
      int mainWindowIndex = nFileItems;
      for (int i = 0; i < nFileItems; i++)
      { // find the main window menu item
        JMenuItem menuItem = fileMenu.getItem(i);
        if ((menuItem != null) && menuItem.equals(mainWindowMenuItem))
        {
          mainWindowIndex = i;
          break;
        }
      }
      fileMenu.insert(spawnMenuItem, mainWindowIndex);
      fileMenu.insertSeparator(mainWindowIndex + 1);

      // add the Help menu only if there is no parent window
      if (parentDisplayFrame == null) // we are the only window
      {
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        JMenuItem aboutItem = new JMenuItem("About", KeyEvent.VK_A);
        aboutItem.addActionListener(menuListener);
        helpMenu.add(aboutItem);

        JMenuItem disclaimerItem = new JMenuItem("Disclaimer", KeyEvent.VK_D);
        disclaimerItem.addActionListener(menuListener);
        helpMenu.add(disclaimerItem);

        menuBar.add(Box.createHorizontalGlue());
        menuBar.add(helpMenu);
      } // we are the only window
    }
    else // we are just a movie window
    {
      synchronized (movieFrames)
      {
        movieFrames.add(this); // enter me on the list of movie frames
        // The lead frame is always number 1, so the first non-lead frame gets counter value 1 plus
        // 1, which is 2. Adding to the list and taking a number share one lock with getMovieFrames
        // and setVisible.
        frameNumber = frameCounter.incrementAndGet() + 1; // increment count of movie frames
      }
    } // end movie frame specific stuff

    if (parentDisplayFrame != null)
    {
      exitButton.setText("Close");
      exitButton.setToolTipText("Close Movie");
    }
    else
    {
      exitButton.setText("Exit");
      exitButton.setToolTipText("Exit JMovie");
    }

    // add items to the menus

    // add the load movie item beneath the load image item
    MovieMenuActionListener movieActionListener = new MovieMenuActionListener();
    this.exportGifMenuItem.addActionListener(movieActionListener);
    this.exportGifMenuItem.setEnabled(false);
    // The load-movie item is inserted only if the load-image item is found; otherwise it is not
    // added to the menu at all.
    int nFileItems = fileMenu.getMenuComponentCount();
    for (int i = 0; i < nFileItems; i++)
    { // find the load image menu item
      JMenuItem menuItem = fileMenu.getItem(i);
      if ((menuItem != null) && menuItem.equals(loadImageMenuItem))
      {
        this.loadMovieMenuItem.addActionListener(movieActionListener);
        fileMenu.insert(this.loadMovieMenuItem, i + 1); // add underneath load image item
        break;
      }
    }

    // add the export GIF item above the save item
    nFileItems = fileMenu.getMenuComponentCount();
    // If the Save item is not found, the export item goes at the end of the File menu.
    int index = nFileItems;
    for (int i = 0; i < nFileItems; i++)
    { // find the save menu item
      JMenuItem menuItem = fileMenu.getItem(i);
      if ((menuItem != null) && menuItem.equals(saveMenuItem))
      {
        index = i;
        break;
      }
    }
    fileMenu.insert(this.exportGifMenuItem, index); // add above the save item

    this.loadRoisMenuItem.addActionListener(movieActionListener);
    this.loadRoisMenuItem.setEnabled(false);
    this.unloadRoisMenuItem.addActionListener(movieActionListener);
    this.unloadRoisMenuItem.setEnabled(false);
    int nToolsItems = toolsMenu.getMenuComponentCount();
    int toolsIndex = nToolsItems;
    for (int i = 0; i < nToolsItems; i++)
    { // find the ROI menu item
      JMenuItem menuItem = toolsMenu.getItem(i);
      if ((menuItem != null) && menuItem.equals(roiMenuItem))
      {
        toolsIndex = i; // save the index
        break;
      }
    }
    // Load and unload are placed straight after the ROI item, in that order.
    toolsMenu.insert(this.loadRoisMenuItem, toolsIndex + 1);
    toolsMenu.insert(this.unloadRoisMenuItem, toolsIndex + 2);

    // GridBagConstrain the tool panel
    GridBagConstrainer.constrain(toolPanel,
                                 firstToolComponent,
                                 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(toolPanel,
                                 secondToolComponent,
                                 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(toolPanel, thirdToolComponent,
                                 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(toolPanel, new LinkState.LinkStateButton.Movie(this),
                                 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(toolPanel, new CursorType.LinkedCursorButton(this),
                                 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
                                 0, 0, 0, 0);

    // add the start, stop and reverse buttons
    final JPanel playControlPanel = new JPanel();
    playControlPanel.setLayout(new GridBagLayout());
    // Empty panels with weight 1.0 on both sides take up the spare width, which keeps the play
    // buttons centred.
    GridBagConstrainer.constrain(playControlPanel, new JPanel(), 0, 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(playControlPanel, this.reverseButton,
                                 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(playControlPanel, this.stopButton,
                                 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(playControlPanel, this.startButton,
                                 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(playControlPanel, this.yoyoButton,
                                 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(playControlPanel, new JPanel(),
                                 GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0, 0, 0, 0, 0);
    this.slicesRadio.setToolTipText("Select if the slices are contiguous in the image file, with sequential time points");
    this.timesRadio.setToolTipText("Select if the time points for one slice are contiguous in the image file");
    this.slicesRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        refreshViews();
      }
    });
    ButtonGroup contiguousButtonGroup = new ButtonGroup();
    contiguousButtonGroup.add(this.slicesRadio);
    contiguousButtonGroup.add(this.timesRadio);
    // Slices-contiguous is the starting mode. isContiguous and every index formula test only
    // slicesRadio.
    this.slicesRadio.setSelected(true);
    final JPanel contiguousModePanel = new JPanel();
    contiguousModePanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(contiguousModePanel, new JLabel("Contiguous"), 0, 0, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(contiguousModePanel, this.slicesRadio, 1, 0, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(contiguousModePanel, this.timesRadio, 2, 0, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                 0.0, 0.0, 0, 0, 0, 0);

    // add the rest of the components
    this.physicalSlicesPanel = new NPhysicalSlicesControlPanel(this);
    this.physicalSlicePanel = new PhysicalSliceControlPanel(this);
    this.startFramePanel = new StartFrameControlPanel(this);
    this.endFramePanel = new EndFrameControlPanel(this);
    this.frameIndicatorPanel = new MovieFrameIndicatorPanel(this);
    final JPanel moviePanel = new JPanel();
    moviePanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(moviePanel, playControlPanel, 0, 0, 2, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(moviePanel, contiguousModePanel,
                                 0, GridBagConstraints.RELATIVE, 2, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(moviePanel, this.physicalSlicesPanel,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(moviePanel, this.physicalSlicePanel,
                                 1, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(moviePanel, this.startFramePanel,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(moviePanel, this.endFramePanel,
                                 1, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(moviePanel, this.speedControl,
                                 0, GridBagConstraints.RELATIVE, 2, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(moviePanel, this.frameIndicatorPanel,
                                 0, GridBagConstraints.RELATIVE, 2, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0, 0, 0, 0, 0);

    GridBagConstrainer.constrain(controlPanel, moviePanel, 0, GridBagConstraints.RELATIVE, 2, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0, 0, 0, 0, 0);

    // The frame is packed first so that getSize returns the real size used for placement below.
    pack();
    Dimension frameDimension = this.getSize();

    // put the frame in the centre of the screen, near the top left corner, or near the centre of the parent
    if (parentDisplayFrame == null) // we are the only window
    {
      FrameUtils.centreComponent(this, (JFrame) null);
    }
    else
    {
      if (parentDisplayFrame instanceof MainDisplayFrame) // the parent is the main display frame
      {
        // The frame is placed an eighth of the free screen space in from the top-left corner. With
        // a 1920-wide screen and a 400-wide frame, x = (1920 - 400) / 8 = 190.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        this.setLocation((screenSize.width - frameDimension.width) / 8,
                         (screenSize.height - frameDimension.height) / 8);
      }
      else // centre on the parent, with a small random offset
      {
        Point parentLocation = parentDisplayFrame.getLocation();
        Dimension parentDimension = parentDisplayFrame.getSize();
        // The random part is (int)(Math.random() * 20) - 10, which lies in -10 to 9 pixels. Frames
        // spawned from the same parent therefore do not land exactly on top of each other.
        this.setLocation(parentLocation.x + (parentDimension.width - frameDimension.width) / 2 +
                         (int) (Math.random() * 20.0) - 10,
                         parentLocation.y + (parentDimension.height - frameDimension.height) / 2 +
                         (int) (Math.random() * 20.0) - 10);
      }
    }

    // create the movie player thread
    this.moviePlayerThread = new MoviePlayerThread(this);
    this.moviePlayerThread.setPriority(Thread.NORM_PRIORITY);
    MovieButtonActionListener movieButtonActionListener = new MovieButtonActionListener(this.moviePlayerThread);
    this.reverseButton.addActionListener(movieButtonActionListener);
    this.stopButton.addActionListener(movieButtonActionListener);
    this.startButton.addActionListener(movieButtonActionListener);
    this.yoyoButton.addActionListener(movieButtonActionListener);

    // make sure the buttons are correctly enabled
    this.reverseButton.setEnabled(false);
    this.stopButton.setEnabled(false);
    this.startButton.setEnabled(false);
    this.yoyoButton.setEnabled(false);

    // create the Info Viewer window (but don't necessarily display it yet)
    infoViewer = new InfoViewerFrame(this, infoGeometry);

    this.pack(); // pack the frame before displaying
    // An explicit geometry is applied after packing, so it overrides the computed placement.
    if (geometry != null)
      geometry.setLocation(this);
    if (openInfoWindow)
    {
      this.infoMenuItem.doClick(); // click the Info menu button, which displays the Info viewer
      if (infoGeometry != null)
        infoGeometry.setLocation(infoViewer);
    }

    // make sure the frame is fully visible
    FrameUtils.makeFullyVisible(this);

    if (overlayImageNameAndRange != null)
    {
      this.showOverlayImage(); // display the overlay panel

      try
      {
        // A failed or cancelled overlay load is reported in the overlay frame, and construction of
        // this frame continues.
        ReadableImage image = ImageUtils.getReadableImage(overlayImageNameAndRange);

        // load the overlay

        this.overlayDialog.loadOverlay(image, null);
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

    // The player thread is started only after every panel, button and listener it was built with
    // exists.
    moviePlayerThread.start();
  }


  @Override
  int getFrameType()
  {
    return 1;
  }

  /**
   * Returns to the caller a List containing all active MovieFrames other than the lead MovieFrame.
   *
   * @return A List of the active MovieFrames.
   */
  static List<MovieFrame> getMovieFrames()
  {
    // The list is copied under the lock, so callers can iterate without holding it. Frames added
    // or removed later do not appear in the copy.
    List<MovieFrame> result = new LinkedList<MovieFrame>();
    synchronized (movieFrames)
    {
      result.addAll(movieFrames);
    }

    return result;
  }

  /**
   * Sets the zoom factor for the displayed image.
   *
   * @param zoomFactor    zoom factor (values < 1 will reduce the image size).
   * @param saveZoomLevel set to true if the zoom button setting should be saved as the default for this image.
   */
  @Override
  void setZoom(float zoomFactor, boolean saveZoomLevel)
  {
    ViewableImage image = this.getViewableImage();
    // Zoom is passed on to the other frames only when it actually changed, linking is on, and this
    // is the lead frame. The other frames are never the lead, so their own setZoom calls do not
    // pass it on again.
    if (image != null)
    {
      float oldZoomFactor = image.getScale();
      super.setZoom(zoomFactor, saveZoomLevel);

      if (oldZoomFactor != image.getScale() &&
          LinkState.LinkStateButton.Movie.getLinkState().isLinked() && this == MovieFrame.leadFrame)
      {
        // also change the zoom factor in the other group movies
        for (MovieFrame movieFrame : movieFrames)
          movieFrame.setZoom(zoomFactor, saveZoomLevel);
      }
    }
  }

  /**
   * Set the fitToWindow flag for displayed images.
   *
   * @param fitToWindow if true then images are transformed so that their size fits in the display pane.
   */
  @Override
  void setFitToWindow(boolean fitToWindow)
  {
    ViewableImage image = this.getViewableImage();
    if (image != null)
    {
      double oldWindowLevel = image.getWindowLevel();
      double oldWindowWidth = image.getWindowWidth();
      super.setFitToWindow(fitToWindow);

      double newWindowLevel = image.getWindowLevel();
      double newWindowWidth = image.getWindowWidth();
      // The lead frame's new window level and width are copied into each linked frame before that
      // frame's own setFitToWindow runs. This only happens when the level or width changed,
      // linking is on, and this is the lead frame.
      if ((oldWindowLevel != newWindowLevel || oldWindowWidth != newWindowWidth) &&
          LinkState.LinkStateButton.Movie.getLinkState().isLinked() && this == MovieFrame.leadFrame)
      {
        // also change the window/level in the other group movies
        for (MovieFrame movieFrame : movieFrames)
        {
          if (movieFrame.getViewableImage() != null)
            movieFrame.getViewableImage().setWindow(newWindowLevel, newWindowWidth, true);
          movieFrame.setFitToWindow(fitToWindow);
        }
      }
    }
  }

  /**
   * Sets the position of the pointer.
   *
   * @param pos         the new pointer position, or <code>null</code> to clear the point.
   * @param frameSource the source MovieFrame.
   */
  static void setSharedPoint(final Point3d pos, final MovieFrame frameSource)
  {
    // The first repaint draws with the old shared point and the second with the new one. Keep both
    // calls around the assignment; moving the assignment changes which point each pass draws.
    MovieFrame.repaintAll(frameSource);
    ImageDisplayFrame.sharedPoint = pos;
    pointOwnerFrame = frameSource;
    MovieFrame.repaintAll(frameSource);
  }

  /**
   * Gets the shared point.
   *
   * @return The shared point, or null if this frame set it.
   */
  @Override
  Point3d getSharedPoint()
  {
    // Only the frame that last set the shared point gets null here; every other frame gets the
    // point.
    if (this != pointOwnerFrame)
      return ImageDisplayFrame.sharedPoint;
    else
      return null;
  }

  /**
   * Repaint pointer in all movie frames.
   *
   * @param frameSource the movie frame setting up the linked pointer.
   */
  private static void repaintAll(final MovieFrame frameSource)
  {
    // When the lead frame has an image and is the source, only the other listed frames are drawn.
    // Otherwise the lead frame is drawn as well, and the source frame is skipped in the list.
    if (frameSource == MovieFrame.leadFrame && frameSource.getViewableImage() != null)
    {
      // This is the lead MovieFrame with an image loaded.
      // Repaint all the other movie frames with the location in their own image system.
      for (MovieFrame movieFrame : movieFrames)
      {
        if (movieFrame != null && movieFrame != frameSource)
        {
          ViewableImage movieFrameImage = movieFrame.getViewableImage();
          if (movieFrameImage != null)
            movieFrameImage.drawLinkedCursor(ImageDisplayFrame.sharedPoint,
                                        movieFrame.imagePane.getGraphics());
        }
      }
    }
    else
    { // is not the lead MovieFrame, or the lead MovieFrame does not have an image loaded - repaint everything regardless.
      if (MovieFrame.leadFrame.getViewableImage() != null)
        MovieFrame.leadFrame.getViewableImage().drawLinkedCursor(ImageDisplayFrame.sharedPoint,
                                                            MovieFrame.leadFrame.imagePane.getGraphics());
      for (MovieFrame movieFrame : movieFrames)
      {
        if (movieFrame != null && movieFrame != frameSource)
        {
          ViewableImage movieFrameImage = movieFrame.getViewableImage();
          if (movieFrameImage != null)
            movieFrameImage.drawLinkedCursor(ImageDisplayFrame.sharedPoint,
                                        movieFrame.imagePane.getGraphics());
        }
      }
    }
  }

  /**
   * Displays the load movie dialog.
   */
  void showLoadStackDialog()
  {
    if (this.loadStackDialog == null)
    { // the load movie dialog hasn't been created yet
      this.loadStackDialog = new LoadStackDialog(this);
    }
    this.loadStackDialog.setLocationRelativeTo(this);

    // show the dialog
    this.loadStackDialog.setVisible(true);
  }

  /**
   * Loads ROIs from a file and adds them to the current image.
   */
  void loadRois()
  {
    final ViewableImage image = this.getViewableImage();
    if (image != null)
    {
      // check the roi Chooser is up-to-date
      if (this.roiFileChooser != null)
        if (!this.roiFileChooser.getCurrentDirectory().exists())
          this.roiFileChooser = null;
      // clear the current directory if it doesn't exist any more
      // create a new roiFileChooser if necessary
      if (this.roiFileChooser == null)
        this.roiFileChooser = new ROIFileChooser(false, image.getSuggestedFileName());
      else
        this.roiFileChooser.rescanCurrentDirectory();

      int returnVal = this.roiFileChooser.showDialog(this, "Load");
      // Any result other than approval, such as cancel or a dialog error, is reported as a
      // cancelled load.
      if (returnVal == JFileChooser.APPROVE_OPTION)
      {
        File roiFile = this.roiFileChooser.getSelectedFile(); // get selected file

        // The chosen file is checked for existence and readability before any reading, so those
        // cases get their own messages.
        if (!roiFile.exists())
        {
          this.showError("ROI file " + roiFile.toString() + " does not exist");
          this.showStatus("ROI file does not exist");

          return;
        }

        if (!roiFile.canRead())
        {
          this.showError("ROI file " + roiFile.toString() + " cannot be read");
          this.showStatus("ROI file cannot be read");

          return;
        }

        try
        { // get all the ROIs from the file
          this.busyCursors(); // set busy cursor
          // ROIs are read using this image's pixel sizes and column and row counts.
          List<ROI> rois = ROI.getROIs(roiFile,
                                       image.getPixelXSize(),
                                       image.getPixelYSize(),
                                       image.getNCols(),
                                       image.getNRows());

          // filter out the deleted ROIs
          Iterator<ROI> roiIterator = rois.iterator();
          while (roiIterator.hasNext())
          {
            ROI roi = roiIterator.next();
            if (roi.isDeleted())
              roiIterator.remove(); // remove deleted ROIs
          }
          // check if all the ROIs are on one time point
          boolean onAllSlices = false;
          int commonIndex = -1;
          for (ROI roi : rois)
          {
            int roiSliceIndex = roi.getSlice();
            int physicalSliceIndex;
            // Both branches compute the time point an ROI sits on, whatever the variable name
            // says. With slices contiguous the image index is time * nPhysicalSlices + slice, so
            // dividing gives the time point: with 3 slices per time point, index 7 is time point
            // 2. With times contiguous the index is slice * nTimes + time, so the remainder gives
            // it: with 10 time points, index 23 is time point 3.
            if (this.slicesRadio.isSelected())
              physicalSliceIndex = roiSliceIndex / this.getPhysicalSliceCount();
            else
              physicalSliceIndex = roiSliceIndex % this.getTimeCount();
            // The first ROI fixes the common time point. onAllSlices becomes true as soon as any
            // ROI lies on a different time point. With no ROIs, commonIndex stays -1 and
            // onAllSlices stays false, so the replication branch runs over an empty list and adds
            // nothing.
            if (commonIndex == -1)
              commonIndex = physicalSliceIndex;
            else
              if (physicalSliceIndex != commonIndex)
                onAllSlices = true;
          }

          // If the ROIs span more than one time point, each is added only where the file put it.
          // If they all share one time point, each is copied to its physical slice in every time
          // point.
          if (onAllSlices)
          { // not all ROIs were loaded from the same time point
            for (ROI roi : rois)
            { // load each ROI onto the slice as loaded from
              try
              {
                image.addROI(roi,
                             false);
              }
              catch (DuplicateROIException roie)
              { // ignore this ROI
              }
            }
          } // not all ROIs were loaded from the same time point
          else
          { // all ROIs were loaded from the same time point
            // load into all time points
            for (ROI roi : rois)
            {
              int roiSlice = roi.getSlice();
              int physicalSliceIndex, timeIndex;  // find out the physical slice, and which time point this was
              if (this.slicesRadio.isSelected())
              {
                // This splits the ROI's image index into physical slice and time point, using the
                // contiguity mode. With slices contiguous and 3 slices per time point, index 7 is
                // physical slice 1 at time point 2.
                physicalSliceIndex = roiSlice % this.getPhysicalSliceCount();
                timeIndex = roiSlice / this.getPhysicalSliceCount();
              }
              else
              {
                physicalSliceIndex = roiSlice / this.getTimeCount();
                timeIndex = roiSlice % this.getTimeCount();
              }

              for (int t = 0; t < getTimeCount(); t++)
              { // load to this physical slice in each time point
                // A separate clone goes to each time point, including the one the ROI came from,
                // so no two time points share an ROI object. The ROI read from the file is never
                // added itself.
                ROI thisROI = roi.clone();
                if (this.slicesRadio.isSelected())
                  thisROI.setSlice(t * this.getPhysicalSliceCount() + physicalSliceIndex);
                else
                  thisROI.setSlice(physicalSliceIndex * this.getTimeCount() + t);
                try
                {
                  // If a matching ROI already exists at that index, addROI throws
                  // DuplicateROIException and only that copy is skipped; the loop carries on.
                  image.addROI(thisROI, false);
                }
                catch (DuplicateROIException roie)
                { // ignore this ROI
                }
              } // load in this time point
            }
          } // all ROIs loaded from the same time point

          // The count is the number of non-deleted ROIs read from the file. It is not the number
          // added, which can be larger after replication or smaller after duplicates are skipped.
          int nROIsLoaded = rois.size();
          if (nROIsLoaded > 0)
          {
            if (nROIsLoaded == 1)
              this.showStatus("one ROI loaded from " + roiFile.getName());
            else
              this.showStatus(Integer.toString(nROIsLoaded) + " ROIs loaded from " + roiFile.getName());
            this.unloadRoisMenuItem.setEnabled(true);
          }
          else
          {
            this.showError("no ROIs loaded from " + roiFile.getName());
            this.showStatus("no ROIs loaded");
          }
        }
        catch (IOException ioe)
        {
          this.showError("problem loading ROIs: " + ioe.getMessage());
          this.showStatus("problem loading ROIs");

          return;
        }
        catch (ROIException roie)
        {
          this.showError("problem loading ROIs: " + roie.getMessage());
          this.showStatus("problem loading ROIs");

          return;
        }
        finally
        {
          // The finally block also runs on the early returns in the catch blocks, so the menus are
          // updated and the busy cursor is cleared on every path out of the try.
          this.updateMenuStatus();  // update status on menu
          this.readyCursors();  // set ready cursor
        }
      } // user selected a file
      else
      {
        this.showStatus("load of ROIs cancelled.");
      }
      return;
    }
  }

  /**
   * Unloads ROIs from the current image.
   */
  void unloadRois()
  {
    final ViewableImage image = this.getViewableImage();
    if (image != null)
    {
      image.clearAllROIs();
      this.updateMenuStatus();
      this.loadRoisMenuItem.setEnabled(true);
    }
  }

  /**
   * Shows the export movie dialog.
   */
  void showExportDialog()
  {
    if (this.getViewableImage() == null)
    {
      this.showError("no movie is loaded");
    }
    else
    {
      if (this.exportMovieDialog == null)
      { // the export movie dialog hasn't been created yet
        this.exportMovieDialog = new ExportMovieDialog(this);
      }
      this.exportMovieDialog.setLocationRelativeTo(this);

      // show the dialog
      this.exportMovieDialog.setVisible(true);
    }
  }

  /**
   * Exports a movie to an animated GIF image file.
   *
   * @param animateForwardThenBack Whether the movie should animate forwards, then backwards.
   * @param frameDelay             The delay between frames.
   * @param reduceBy               The reduction factor.
   */
  void exportAnimatedGif(boolean animateForwardThenBack,
                         int frameDelay,
                         double reduceBy)
  {
    final ViewableImage image = this.getViewableImage();
    if (image != null)
    {
      synchronized (image)
      {
        new AnimatedGIFWriterWorker(this, animateForwardThenBack, frameDelay, reduceBy, getImageName()).execute();
      }
    }
    else
    {
      this.showError("no image is loaded");
    }
  }

  @Override
  void showDisclaimer()
  {
    new DisclaimerDialog(this);
  }

  /**
   * Sets the movie frame.
   *
   * @param newFrame the new image index.
   */
  void setPosition(final int newFrame)
  {
    if (this.moviePlayerThread != null)
    {
      moviePlayerThread.setImageIndex(newFrame);
    }
  }

  /**
   * Sets the movie frame.
   *
   * @param newFrame the new time point index.
   */
  void setFrameIndex(final int newFrame)
  {
    final int currentSlice = this.getPhysicalSlice();
    final int nTimePoints = this.getTimeCount();
    // Only values above the last time point are clamped. With 10 time points, a request of 12
    // becomes 9. Negative values are passed through unchanged.
    int frameIndex = (newFrame >= nTimePoints) ? (nTimePoints - 1) : newFrame;

    int newImageIndex;
    if (this.slicesRadio.isSelected())
    { // the slices are contiguous
      // With 3 slices per time point, time point 9 on slice 1 gives index 9 * 3 + 1 = 28.
      newImageIndex = frameIndex * this.getPhysicalSliceCount() + currentSlice;
    }
    else
    { // times are contiguous
      newImageIndex = currentSlice * nTimePoints + frameIndex;
    }

    if (this.moviePlayerThread != null)
    {
      moviePlayerThread.setImageIndex(newImageIndex);
    }
  }

  /**
   * Gets the number of slices per time point.
   *
   * @return The number of slices per time point.
   */
  @Override
  int getPhysicalSliceCount()
  {
    return this.physicalSlicesPanel.getSliceCount();
  }

  /**
   * Gets the number of time points in the movie.
   *
   * @return The number of time points, or 1 if no movie is loaded.
   */
  @Override
  int getTimeCount()
  {
    ViewableImage image = this.getViewableImage();
    // This uses integer division, so any extra slices are dropped: 31 slices at 3 per time point
    // gives 10 time points. With no image it returns 1.
    if (image != null)
      return image.getTotalNSlices() / this.getPhysicalSliceCount();
    else // no image loaded
      return 1;
  }

  /**
   * Gets the selected slice index.
   *
   * @return The physical slice index.
   */
  @Override
  int getPhysicalSlice()
  {
    return this.physicalSlicePanel.getSliceIndex();
  }

  /**
   * Gets the current frame index for the movie.
   *
   * @return The frame index.
   */
  @Override
  int getFrameIndex()
  {
    if (this.moviePlayerThread != null)
      return this.moviePlayerThread.frameIndex;
    else
      return 0;
  }

  /**
   * Sets the time point.  Does nothing if there is no movie player thread.
   *
   * @param timeIndex the time point index.
   */
  void setTimeIndex(final int timeIndex)
  {
    if (this.moviePlayerThread != null)
    {
      // Only the time index is stored. The image index is not recomputed, and the view is
      // refreshed only while paused.
      moviePlayerThread.frameIndex = timeIndex;
      if (moviePlayerThread.paused)
      {
        this.refreshViews();
      }
    }
  }

  /**
   * Sets the number of slices per time point.
   *
   * @param nPhysicalSlices the new number of slices per time point.
   */
  void setPhysicalSlice(final int nPhysicalSlices)
  {
    // Despite the name, this sets the number of physical slices per time point, not the selected
    // slice.
    this.physicalSlicesPanel.setSliceCount(nPhysicalSlices);
    if (moviePlayerThread.paused)
      this.refreshViews();
  }

  /**
   * Sets the slice index.
   *
   * @param sliceIndex the new slice index.
   */
  void setSliceIndex(final int sliceIndex)
  {
    int theSliceIndex = sliceIndex;
    // The index is clamped into the range 0 to slice count minus 1 before it is used.
    if (theSliceIndex < 0)
      theSliceIndex = 0;
    if (theSliceIndex >= this.getPhysicalSliceCount())
      theSliceIndex = this.getPhysicalSliceCount() - 1;

    // The panel is written to only when the value actually differs.
    if (theSliceIndex != this.physicalSlicePanel.getSliceIndex())
    {
      this.physicalSlicePanel.setSliceIndex(theSliceIndex);
    }

    if (this.moviePlayerThread != null)
    {
      moviePlayerThread.sliceIndex = theSliceIndex;
      final int imageIndex;
      if (this.slicesRadio.isSelected())
        imageIndex = moviePlayerThread.frameIndex * this.getPhysicalSliceCount() + moviePlayerThread.sliceIndex;
      else
        imageIndex = moviePlayerThread.sliceIndex * this.getTimeCount() + moviePlayerThread.frameIndex;

      final ViewableImage image = this.getViewableImage();
      if (image != null)
      {
        try
        {
          // The player index is moved only if the image accepts the slice. If
          // NoSliceSelectedException is thrown, the player keeps its old index and nothing is
          // reported.
          image.setSelectedSlice(imageIndex);
          // now set the frame index
          this.moviePlayerThread.setImageIndex(imageIndex);
        }
        catch (NoSliceSelectedException nsse)
        {
        }

        // A repaint is requested here only while paused; while playing, nothing is redrawn from
        // this method.
        if (moviePlayerThread.paused)
        {
          this.imagePane.repaint();
          this.refreshViews();
        }
      }

    }
  }

  /**
   * Refreshes the views and displays of an image.
   * Updates the pixel position / value boxes, the histogram and the line profiles
   * where these are displayed.
   */
  final void refreshViews()
  {
    this.updateDisplay(false);
    // The histogram is updated only when the viewer is open and the player has a current frame.
    if (this.statisticsDialog != null && this.statisticsDialog.isVisible()
        && this.moviePlayerThread.currentFrame != null) // the histogram viewer is open
      this.statisticsDialog.recalculate();
    if (this.profileDialog != null && this.profileDialog.isVisible()) // the profiler viewer is open
    {
      this.profileDialog.refreshLines();  // repaint all the lines as well
      this.profileDialog.repaint();
    }
  }

  @Override
  boolean isContiguous()
  {
    return this.slicesRadio.isSelected();
  }

  /**
   * Gets the start frame for a movie.
   *
   * @return The start frame for a movie.
   */
  int getStartFrame()
  {
    return this.startFramePanel.getStartFrameIndex();
  }

  /**
   * Sets the start frame for a movie.
   *
   * @param startFrameIndex The frame number for the start of a movie.
   */
  void setStartFrame(int startFrameIndex)
  {
    this.startFramePanel.setStartFrame(startFrameIndex);
  }

  /**
   * Gets the end frame for a movie.
   *
   * @return The end frame for a movie.
   */
  int getEndFrame()
  {
    return this.endFramePanel.getFrameIndex();
  }

  /**
   * Sets the end frame for a movie.
   *
   * @param frameIndex The frame number for the end of a movie.
   */
  void setEndFrame(int frameIndex)
  {
    this.endFramePanel.setFrameIndex(frameIndex);
  }

  /**
   * Load an image (or volume) from input.
   *
   * @param image            The ReadableImage to load.
   * @param imageLoaderFrame The ImageLoaderWorker that is loading the image, or {@code null} if none
   *                         was used.
   * @return <code>true</code> if the image load succeeded.
   */
  @Override
  public boolean loadImage(final ReadableImage image,
                           final ImageLoaderWorker imageLoaderFrame)
  {
    // The movie is paused and the play buttons disabled before the load starts. doPostLoad enables
    // them again once an image is present.
    this.moviePlayerThread.pause(); // pause the current movie (if one is loaded)

    this.startButton.setEnabled(false);
    this.reverseButton.setEnabled(false);
    this.yoyoButton.setEnabled(false);

    boolean success = super.loadImage(image, imageLoaderFrame);

    // tell the movie player what is the loaded movie
    moviePlayerThread.setMovie((ViewableMovie) this.getViewableImage());

    return success;
  }

  @Override
  public void doPostLoad()
  {
    // enable or disable the buttons according to whether an image is loaded

    final ViewableImage image = this.getViewableImage();
    reverseButton.setEnabled(image != null);
    stopButton.setEnabled(false);
    startButton.setEnabled(image != null);
    yoyoButton.setEnabled(image != null);
    frameIndicatorPanel.setEnabled(image != null);
    this.exportGifMenuItem.setEnabled(image != null);
    this.loadRoisMenuItem.setEnabled(image != null);
    this.updateControlStates();
    // the movie plays from its first to its last frame, at any of its slice locations
    this.physicalSlicesPanel.updateModel();
    this.physicalSlicesPanel.updateLimits();
    // the player plays the slice location that the spinner names
    this.setSliceIndex(this.getPhysicalSlice());
  }

  @Override
  void updateDisplay(boolean updatePointer)
  {
    final ViewableImage image = this.getViewableImage();
    if (image != null && moviePlayerThread != null)
    {
      int sliceIndex = moviePlayerThread.sliceIndex;
      int frameIndex = moviePlayerThread.frameIndex;
      int imageIndex;
      // This is the same image-index formula as setSliceIndex and setFrameIndex. It must stay in
      // step with them and with the contiguity radio buttons.
      if (this.isContiguous())
        imageIndex = this.getPhysicalSliceCount() * frameIndex + sliceIndex;
      else
        imageIndex = sliceIndex * this.getTimeCount() + frameIndex;
      if (cursorPoint != null)
      {
        // refresh the displayed point and pixel value for the current image index
        final int x = (int) cursorPoint.getX();
        final int y = (int) cursorPoint.getY();
        try
        {
          Point2D p = image.toSliceImageCoordinates(x, y, imageIndex);
          double xd = p.getX();
          double yd = p.getY();
          double newPixVal = image.getValueAt(new Point2D.Double(xd, yd), imageIndex, valueDisplayMode);
          Point2D.Double normPoint = image.toNormalisedPoint(new Point2D.Double(xd, yd));

          // The shared point's z is the image index of the frame currently shown, and x and y are
          // normalised coordinates.
          if (updatePointer)
            MovieFrame.setSharedPoint(new Point3d(normPoint.getX(),
                                                  normPoint.getY(),
                                                  (double) imageIndex), this);

          if (this.showsSubPixelPosition())
            showPixelInfo(imageIndex, normPoint.getX(), normPoint.getY(),
                          newPixVal, image.getPixelDataType());
          else
            showPixelInfo(imageIndex, (int) Math.floor(xd), (int) Math.floor(yd),
                          newPixVal, image.getPixelDataType());

          // set the slice index text fields
          sliceField.setText(Integer.toString(imageIndex + 1));
          // Returning here keeps the pixel fields that were just filled. Every other path falls
          // through and clears them.
          return;
        }
        catch (SliceOutOfRangeException spe)
        {
          // set the slice index text fields
          sliceField.setText(Integer.toString(imageIndex + 1));
        }
        catch (NoSliceSelectedException nsse)
        {
          // set the slice index text fields
          sliceField.setText(Integer.toString(imageIndex + 1));
        }
      }
      else
      {
        // set the slice index text fields
        sliceField.setText(Integer.toString(imageIndex + 1));
      }
    }
    else
    {
      // set the slice index text fields
      sliceField.setText("");
    }
    xField.setText("");
    yField.setText("");
    valueField.setText("");

    // When no pixel could be shown, the shared point is cleared as well.
    if (updatePointer)
      MovieFrame.setSharedPoint(null, this);

    // clear the value in the profile viewer
    if (this.profileDialog != null)
      this.profileDialog.setPixelValue(null);
  }

  @Override
  ViewableImage createViewableImage(final ReadableImage readableImage,
                                    final ImageLoaderWorker imageLoaderFrame)
  {
    // The result stays null if the image is invalid or the load is cancelled; the cause is shown
    // to the user.
    ViewableMovie result = null;
    if (readableImage != null)
    {
      try
      {
        result = new ViewableMovie(readableImage, imageLoaderFrame, colourMappingSelector.getSelectedColourMapping(),
                                   colourMappingSelector.getInverted(), valueDisplayMode, this);
      }
      catch (InvalidImageException ivie)
      {
        showError("invalid input in file: " + ivie.getMessage());
      }
      catch (CancelledException cle)
      {
        showStatus("image load cancelled");
      }
    }

    return result;
  }

  /**
   * Load a movie into the current movie window.
   *
   * @param movie          the movie to load
   * @param sourceName     the source from which the movie has been loaded
   * @param nativeColorMap the native colour mapping for the movie
   */
  void loadMovie(final ViewableMovie movie,
                 final String sourceName,
                 final ColourMapping nativeColorMap)
  {
    // pause the current movie (if one is loaded) and remove the references to the movie
    this.moviePlayerThread.pause();
    this.setViewableImage(movie);
    this.currentFile = sourceName == null ? null : new File(sourceName);
    this.setImageName(sourceName);
    // now the movie has been loaded, it is safe to select the native colour map
    colourMappingSelector.setNativeColourMapping(nativeColorMap);
    if (nativeColorMap != null)
      this.setColourMapping(nativeColorMap, colourMappingSelector.getInverted());

    ViewableImage newlyLoadedMovie = this.getViewableImage();
    if (newlyLoadedMovie != null) // movie load has finished
    {
      try
      {
        this.autoContrast();  // set the contrast automatically
        this.updateMenuStatus(); // enable the image menus
        // update the info viewer's text pane if necessary
        if (this.infoViewer.isVisible())
          this.infoViewer.setInfoText(newlyLoadedMovie.htmlDescription,
                                       newlyLoadedMovie.getDescription());
        this.viewMenu.setEnabled(true); // enable the View menu
        this.saveMenuItem.setEnabled(true); // enable the Save menu item
        this.loadRoisMenuItem.setEnabled(true); // enable the ROI loading menu item
        this.closeMenuItem.setEnabled(true); // enable the Close menu item
      }
      catch (OutOfMemoryError e)
      {
        this.showError("not enough memory to display " + sourceName);
        this.showStatus("load failed");
      }
      finally
      {
        this.readyCursors(); // restore the cursors.
      }
    }
    // The player is always given the result, even when it is null, so it never keeps the previous
    // movie.
    moviePlayerThread.setMovie((ViewableMovie) newlyLoadedMovie);
    // The play buttons and frame indicator are enabled only when a movie is present; stop always
    // starts out disabled.
    reverseButton.setEnabled(newlyLoadedMovie != null);
    stopButton.setEnabled(false);
    startButton.setEnabled(newlyLoadedMovie != null);
    yoyoButton.setEnabled(newlyLoadedMovie != null);
    frameIndicatorPanel.setEnabled(newlyLoadedMovie != null);

    // now set the components
    if (newlyLoadedMovie != null)
    {
      final int totalMovieSlices = newlyLoadedMovie.getTotalNSlices();
      final int nSlicesPerTime = newlyLoadedMovie.getNSlices();
      // The slice-count model is updated before the slice count and frame count are set from the
      // new movie.
      physicalSlicesPanel.updateModel();
      // If the per-time slice count equals the total, the movie has one slice per time point, and
      // the frame count is the total slice count.
      if (nSlicesPerTime == totalMovieSlices) // one slice per time point
      {
        this.setPhysicalSlice(1); // set physical slice count
        this.frameIndicatorPanel.setFrameCount(totalMovieSlices); // max will be total number of slices
        this.setPhysicalSlice(1);
      }
      else // more than one physical slice per time point
      {
        // With several slices per time point, slices-contiguous mode is forced. The frame count is
        // the total divided by the slices per time point: 60 slices at 4 per time point gives 15
        // frames.
        this.slicesRadio.setSelected(true);
        this.setPhysicalSlice(nSlicesPerTime);
        this.frameIndicatorPanel.setFrameCount(totalMovieSlices / nSlicesPerTime);
      }
      this.doPostLoad();
    }
    else // no image loaded
    {
      // With no movie, the frame count is set to 1.
      this.frameIndicatorPanel.setFrameCount(1); // set max to 1
    }
  }

  /**
   * Updates the colour mapping in this and all the other movie frames.
   */
  void refreshColourMapping()
  {
    this.setColourMapping(colourMappingSelector.getSelectedColourMapping(), colourMappingSelector.getInverted());
    // Each linked frame reapplies its own selected mapping, not this frame's.
    for (MovieFrame movieFrame : movieFrames)
    {
      movieFrame.setColourMapping(movieFrame.colourMappingSelector.getSelectedColourMapping(),
                                  movieFrame.colourMappingSelector.getInverted());
    }
  }

  /**
   * Unloads the image and sets the buttons and slider to a suitable state.
   *
   * @return <code>true</code> if the unload succeeded
   */
  @Override
  public boolean unloadImage()
  {
    if (super.unloadImage())  // image was successfully unloaded
    {
      // The player is told there is no movie, and the export and ROI items are disabled until the
      // next load.
      this.moviePlayerThread.setMovie((ViewableMovie) null);
      this.exportGifMenuItem.setEnabled(false);
      this.loadRoisMenuItem.setEnabled(false);
      this.unloadRoisMenuItem.setEnabled(false);
      this.loadStackDialog = null; // force recreation of the load stack dialog
      this.roiFileChooser = null;  // force recreation of the roi chooser
      // Called after the movie has been removed, so the slice field and pixel fields are emptied.
      this.updateDisplay(false);
      return true;
    }
    return false;
  }

  @Override
  public void showStatus(final String message)
  {
    // Every status message from this frame carries the "Movie: " prefix.
    this.statusBar.setText("Movie: " + message);
  }

  /**
   * Overrides JFrame method.  Stops the movie if the window is hidden.
   *
   * @param b if true, the window is shown, otherwise it is hidden.
   */
  @Override
  public void setVisible(boolean b)
  {
    // Hiding a frame always pauses its movie first.
    if (!b)  // make invisible
    {
      // stop the movie
      this.moviePlayerThread.pause();

      if (parentDisplayFrame == null)
      {
        // mainClosed is set only for a frame that has no parent.
        this.mainClosed = true;
      }
      else if (parentDisplayFrame instanceof MovieFrame)
      {
        // un-list me from the list of movie frames
        synchronized (movieFrames)
        {
          // Only frames whose parent is a MovieFrame are taken off the list, matched by identity,
          // first match only.
          ListIterator<MovieFrame> slit = movieFrames.listIterator();
          while (slit.hasNext())
          {
            MovieFrame movieFrame = slit.next();
            if (movieFrame == this)
            {
              slit.remove();
              break;
            }
          }
        }
      }
    }  // make invisible

    // all other work as before
    super.setVisible(b);
  }


}
