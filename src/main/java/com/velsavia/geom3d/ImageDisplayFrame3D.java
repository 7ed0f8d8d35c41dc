package com.velsavia.geom3d;

import com.velsavia.display.ImageViewer;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PictureWriterThread;
import com.velsavia.util.UIScaling;
import com.velsavia.video.VideoRecorderDialog;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * <code>ImageDisplayFrame3D</code> displays images in 3D. You can read one or more
 * image files via the Load menu items.
 * <p>
 * If the ImageDisplayFrame is shown standalone, then an
 * {@link com.velsavia.display.ImageViewer ImageViewer} should not be supplied as an argument
 * to the constructor. In this case, images should be loaded via the Load
 * menu items in the ImageDisplayFrame3D window.
 * <p>
 * If the ImageDisplayFrame is called from an ImageViewer then the ImageViewer should
 * be supplied as an argument to the constructor. In this case, images are
 * loaded through the ImageViewer menu options.
 * <p>
 * <b>Note:</b> support for 3D display is unavailable unless the Java3D package is properly
 * installed.
 * <p>
 */

public class ImageDisplayFrame3D extends JFrame implements MessageShower {
  private static final int SPLIT_PANE_DIVIDER_SIZE = UIScaling.scaleInt(2); // in pixels

  /**
   * This one constant is both the menu label and the action command tested in the listener, so the
   * two cannot drift apart.
   */
  private static final String SET_VIEW_MENU_STRING = "Set view ...";

  private final ImageViewer displayer;

  private final JPanel displayPanel = new JPanel(); // the inner panel for the canvas and controls

  ImageDisplayCanvas3D imageDisplayCanvas3D; // the display canvas
  ControlPanel3D controlPanel3D; // the control panel for thre display canvas

  /**
   * A JPanel in which the user can place custom panels. A custom frame, if used, may want to
   * place some of its controls on this panel.
   */
  public final JPanel userPanel;

  protected final JTextField statusText = new JTextField(); // status indicator

  private final JButton resetViewButton = new JButton("Reset View");
  public final DoneButton doneButton;

  SetViewDialog setViewDialog = null;

  /**
   * Adds and removals synchronize on this list itself.
   */
  final List<ThreeDObjectDialog> imageSelectionDialogs = new LinkedList<ThreeDObjectDialog>();
  VideoRecorderDialog cineDialog = null;

  /**
   * This flag is true when the user has indicated that they
   * wish to quit from the viewer.
   */
  public boolean quitMe = false;

  /**
   * This is static, so the message from the latest failed canvas creation is shared by every
   * frame. It is the text shown in the error panel.
   */
  private static String java3DErrorMessage = "No suitable 3-D graphics environment found";

  // constructors

  /**
   * Creates a standalone viewer, not connected to an ImageViewer.
   */
  public ImageDisplayFrame3D() {
    this(null);
  } // empty constructor


  /**
   * Main constructor.
   *
   * @param displayer an {@link com.velsavia.display.ImageViewer ImageViewer} from which this
   *                  {@link ImageDisplayFrame3D ImageDisplayFrame3D} was called.
   *                  If displayed standalone, then null can be supplied
   *                  (default) so that images can be loaded from this frame.
   */
  public ImageDisplayFrame3D(final ImageViewer displayer) {
    this(displayer, "3-D Image Viewer", false);
  } // main constructor


  /**
   * Constructor for subclassing.
   *
   * @param displayer    an {@link com.velsavia.display.ImageViewer ImageViewer} from which this
   *                     {@link ImageDisplayFrame3D ImageDisplayFrame3D} was called.
   *                     If displayed standalone, then null can be supplied
   *                     (default) so that images can be loaded from this frame.
   * @param title        the title to give to this frame.
   * @param hasUserPanel true if there should be an extra panel for custom controls.
   */
  public ImageDisplayFrame3D(final ImageViewer displayer, final String title, final boolean hasUserPanel) {
    super(title);
    this.setIconImages(Jim3DIcon.getIconImages());

    this.displayer = displayer;

    // set up menu bar
    JMenuBar menuBar = new JMenuBar(); // the menu bar
    JMenu fileMenu = new JMenu("File"); // File menu
    JMenu viewMenu = new JMenu("View"); // View menu

    // listener for the menu buttons
    ActionListener menuBarListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each test below is separate. A command that matches none of them does nothing.
        String actionCommand = e.getActionCommand(); // which menu option has been selected?

        if (actionCommand.equals("Screen shot ...")) { // screen shot
          if (imageDisplayCanvas3D != null) {
            try {
              // create a Robot to get a screen shot
              Robot robot = new Robot();
              // work out where the canvas is on the screen
              java.awt.Point canvasPos = imageDisplayCanvas3D.getLocationOnScreen();
              // work out how big the canvas is
              Rectangle canvasBounds = imageDisplayCanvas3D.getBounds();

              // The rectangle is the canvas area in screen coordinates. The Robot reads screen
              // pixels, so anything overlapping the canvas on screen is captured too.
              BufferedImage image = robot.createScreenCapture(new Rectangle((int) canvasPos.getX(),
                                                                            (int) canvasPos.getY(),
                                                                            canvasBounds.width,
                                                                            canvasBounds.height));

              // set up a PictureWriterThread to write the image to disk
              PictureWriterThread pictureWriterThread = new PictureWriterThread(ImageDisplayFrame3D.this,
                                                                                image,
                                                                                "ThreeDScreenCapture");
              // set thread priority to low, so that we don't interfere with other processing.
              pictureWriterThread.setPriority(Thread.MIN_PRIORITY);
              // The file is written on its own thread, so the event thread is not held up by disk
              // output.
              pictureWriterThread.start();
            } catch (CancelledException ce) {
              showStatus("cancelled");
            } catch (AWTException | IOException e1) {
              // The failure is shown both in the status bar and in a dialog.
              showStatus(e1.getMessage());
              showError("screen capture failed: " + e1.getMessage());
            }
          } else
            showError("3-D display support is not installed");
        }

        if (actionCommand.equals("Record cine ...")) { // record video
          if (imageDisplayCanvas3D != null) {
            // The dialog is created once and reused, so its settings persist between openings.
            if (cineDialog == null) // not created yet
              cineDialog = new VideoRecorderDialog(ImageDisplayFrame3D.this);
            cineDialog.setVisible(true);
          } else
            showError("3-D display support is not installed");
        }

        // This stays null for the screen shot, cine and Set view commands, so only the load
        // commands register a dialog.
        ThreeDObjectDialog dialog = null; // any image selection dialog

        if (actionCommand.equals("Orthogonal Planes"))
          dialog = new OrthoPlanesSelectionDialog(ImageDisplayFrame3D.this);
        else if (actionCommand.equals("Iso-Surface"))
          dialog = new IsoSurfaceSelectionDialog(ImageDisplayFrame3D.this);
        else if (actionCommand.equals("from ROIs"))
          dialog = new ROISelectionDialog(ImageDisplayFrame3D.this);
        else if (actionCommand.equals("from VRML file"))
          dialog = new VRMLGeometrySelectionDialog(ImageDisplayFrame3D.this);
        else if (actionCommand.equals(SET_VIEW_MENU_STRING))
          showSetViewDialog();

        // Every new dialog is kept, so closing the frame can later ask each one to unload its
        // image.
        if (dialog != null) {
          // ensure we don't change the imageLoadDialogs list while we're looping
          // over it in setVisible()
          synchronized (imageSelectionDialogs) {
            imageSelectionDialogs.add(dialog);
          }
          dialog.setVisible(true);
        }
      } // method actionPerformed
    }; // class MenuBarListener

    // Load orthogonal planes
    JMenuItem orthoMenuItem = new JMenuItem("Load Orthogonal Planes ...");
    orthoMenuItem.setActionCommand("Orthogonal Planes");
    orthoMenuItem.addActionListener(menuBarListener);
    fileMenu.add(orthoMenuItem);

    // Load iso-surface
    JMenuItem isoSurfaceMenuItem = new JMenuItem("Load Iso-Surface ...");
    isoSurfaceMenuItem.setActionCommand("Iso-Surface");
    isoSurfaceMenuItem.addActionListener(menuBarListener);
    fileMenu.add(isoSurfaceMenuItem);

    // Load from ROIs
    JMenuItem roisMenuItem = new JMenuItem("Load from ROIs ...");
    roisMenuItem.setActionCommand("from ROIs");
    roisMenuItem.addActionListener(menuBarListener);
    fileMenu.add(roisMenuItem);

    // Load from VRML file
    JMenuItem vrmlMenuItem = new JMenuItem("Load from VRML file ...");
    vrmlMenuItem.setActionCommand("from VRML file");
    vrmlMenuItem.addActionListener(menuBarListener);
    fileMenu.add(vrmlMenuItem);

    // a separator
    fileMenu.add(new JSeparator());

    // add screen shot menu item
    JMenuItem screenShotItem = new JMenuItem("Screen shot ...", (int) 'S');
    // No action command is set here, so Swing uses the item text "Screen shot ...". The listener
    // compares against exactly that text.
    screenShotItem.addActionListener(menuBarListener);
    fileMenu.add(screenShotItem);

    // add record cine menu item
    JMenuItem recordCineItem = new JMenuItem("Record cine ...", (int) 'M');
    // The action command is the item text "Record cine ...", so the label and the listener test
    // must match.
    recordCineItem.addActionListener(menuBarListener);
    fileMenu.add(recordCineItem);

    // set view item
    JMenuItem setViewItem = new JMenuItem(SET_VIEW_MENU_STRING);
    setViewItem.addActionListener(menuBarListener);
    viewMenu.add(setViewItem);

    menuBar.add(fileMenu);
    menuBar.add(viewMenu);

    this.setJMenuBar(menuBar);


    // set up panels for controls and image
    displayPanel.setLayout(new GridBagLayout()); // Layout Manager for the displayPanel

    // set up the image canvas
    try {
      // A null configuration means no suitable 3-D mode was found. The canvas then stays null and
      // the error panel is shown instead.
      GraphicsConfiguration gc = this.getPreferredConfiguration();
      if (gc != null)
        imageDisplayCanvas3D = new ImageDisplayCanvas3D(this, gc);
      else
        java3DErrorMessage = "3-D Graphics Configuration not found";
    } catch (java.lang.UnsatisfiedLinkError ule) {
      // The lower-cased message is matched on fragments. "jogl" must be tested before "ogl",
      // because "ogl" is also a substring of "jogl".
      String message = ule.getMessage().toLowerCase();
      if (message.contains("jogl"))
        java3DErrorMessage = "Java3D/OpenGL (jogl) is not installed correctly (unsatisfied link)";
      else if (message.contains("ogl"))
        java3DErrorMessage = "Java3D or OpenGL is not installed (unsatisfied link)";
      else
        java3DErrorMessage = "3-D graphics environment is not installed: " + ule.getMessage() + " (unsatisfied link)";

      this.showError(java3DErrorMessage);
      imageDisplayCanvas3D = null;
    } catch (NullPointerException npe) {
      // The canvas stays null here, and the error panel shows this message.
      java3DErrorMessage = "3-D graphics card not detected";
    } catch (NoClassDefFoundError ncdfe) {
      String message = ncdfe.getMessage().toLowerCase();
      if (message.contains("mousewheelzoom")) {
        // old version of Java 3D has been found
        java3DErrorMessage =
            "Latest version of Java 3D is not installed correctly\n" +
            "(class expected in latest release not found)\n" +
            "Please install the latest version from http://java3d.java.net/binary-builds.html";
        java3DErrorMessage = ncdfe.getMessage();
      } else if (message.contains("j3d"))
        java3DErrorMessage = "Java 3D is not installed correctly (Java3D class not found)";
      else if (message.contains("opengl"))
        java3DErrorMessage = "Java3D/OpenGL (jogl) is not installed correctly (OpenGL class not found)";
      else
        java3DErrorMessage = "3-D graphics environment is not installed: " + ncdfe.getMessage() + " (class not found)";

      imageDisplayCanvas3D = null;
    } catch (SecurityException se) {
      // incorrect version of Java 3D has been found
      if (se.getMessage().toLowerCase().contains("jogl"))
        java3DErrorMessage = "Incorrect version of jogl has been found. Please install from Jim distribution.";
      else
        java3DErrorMessage = "Incorrect version of Java 3D has been found. Please install from Jim distribution.";
      imageDisplayCanvas3D = null;
    } catch (Error e) {
      // This catch must stay after the UnsatisfiedLinkError and NoClassDefFoundError catches,
      // because those are subclasses of Error. Here "j3d" and "opengl" are tested before "ogl",
      // which also matches "opengl".
      String message = e.getMessage().toLowerCase();
      if (message.contains("j3d"))
        java3DErrorMessage = "Java 3D or Java OpenGL (jogl) is not installed correctly (" + e.getClass().getSimpleName() + ")";
      else if (message.contains("opengl"))
        java3DErrorMessage = "Java3D/OpenGL (jogl) is not installed correctly (" + e.getClass().getSimpleName() + ")";
      else if (message.contains("ogl"))
        java3DErrorMessage = "Java3D/OpenGL is not installed (" + e.getClass().getSimpleName() + ")";
      else
        java3DErrorMessage =
            "3-D graphics environment is not installed: " + e.getMessage() + " (" + e.getClass().getSimpleName() + ")";
      imageDisplayCanvas3D = null;
    }

    // The control panel is built even when 3-D support failed, so it receives a null canvas in
    // that case.
    controlPanel3D = new ControlPanel3D(imageDisplayCanvas3D); // set up the image controller

    // add the control panel and the image canvas to the inner panel
    GridBagConstrainer.constrain(displayPanel,
                                 controlPanel3D,
                                 0, 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // Either the canvas or the error panel takes the cell below the controls that grows with the
    // frame.
    if (imageDisplayCanvas3D != null)
      GridBagConstrainer.constrain(displayPanel,
                                   imageDisplayCanvas3D,
                                   0, GridBagConstraints.RELATIVE, 1, 1,
                                   GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                   1.0, 1.0,
                                   0, 0, 0, 0);
    else {
      // a panel explaining the error
      ErrorPanel errorPanel = new ErrorPanel(java3DErrorMessage);
      GridBagConstrainer.constrain(displayPanel,
                                   errorPanel,
                                   0, GridBagConstraints.RELATIVE, 1, 1,
                                   GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                   1.0, 1.0,
                                   0, 0, 0, 0);
    }

    statusText.setEditable(false); // editable by program only
    statusText.setBackground(Color.white); // background is always white

    resetViewButton.setMargin(com.velsavia.util.ComponentUtils.NULL_INSETS);
    resetViewButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The button stays active without a canvas, so the click must be ignored when 3-D
            // support is missing.
            if (imageDisplayCanvas3D != null)
              imageDisplayCanvas3D.resetView();
          }
        }
    );
    resetViewButton.setToolTipText("Reset to a standard view");

    doneButton = new DoneButton(this, "Done", "Finish with 3-D viewer");

    // a panel for the status indicator and the close button
    JPanel statusPanel = new JPanel();
    statusPanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(statusPanel,
                                 statusText,
                                 0, 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(statusPanel,
                                 resetViewButton,
                                 1, 0, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.EAST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(statusPanel,
                                 doneButton,
                                 2, 0, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.EAST,
                                 0.0, 0.0,
                                 0, 0, 0, 2);

    // add the display panel to the content pane
    // that contains the user panel
    Container thisContentPane = this.getContentPane();
    thisContentPane.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(thisContentPane,
                                 displayPanel,
                                 0, 0, 1, 1,
                                 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                 1.0, 1.0,
                                 0, 0, 0, 0);
    // add the user panel, if requested
    if (hasUserPanel) {
      // userPanel is final, so both branches must assign it. It is null when no user panel was
      // requested.
      userPanel = new JPanel();
      userPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(thisContentPane,
                                   userPanel,
                                   1, 0, 1, 1,
                                   GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                   0.5, 1.0,
                                   0, 0, 0, 0);
    } else
      userPanel = null;
    // add the status panel below the other two panels
    GridBagConstrainer.constrain(thisContentPane,
                                 statusPanel,
                                 0, GridBagConstraints.RELATIVE, 0, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    // set the frame to the size required to contain
    // the above panels
    this.pack();

    // set current status
    showStatus();

    // if there's no displayer, center the window on the screen
    // otherwise position in top left
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The size is read after pack(), so centring uses the final frame size. For example, a
    // 1920-pixel-wide screen and an 800-pixel frame give x = 560.
    Dimension frameSize = this.getSize();
    if (displayer == null)
      // position in middle of screen
      this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    else
      // position in top left
      this.setLocation(0, 0);

    // This runs after positioning, so it acts on the chosen location.
    FrameUtils.makeFullyVisible(this);
  } // constructor


  /**
   * Gets the Component connected with this MessageShower.
   * Is useful if another class is asked to show status,
   * so that it can access this frame to set the cursor.
   *
   * @return A Component for this ImageDisplayFrame3D.
   */
  public Component getParentComponent() {
    return this;
  } // method getParentComponent


  /**
   * Clear the status output.
   */
  public void showStatus() {
    this.showStatus("");
  } // method showStatus


  /**
   * Output text to the status window.
   *
   * @param status the status message.
   */
  public void showStatus(final String status) {
    // Every status gets this prefix, so showStatus() with no argument leaves just "3-D: ".
    this.statusText.setText("3-D: " + status);
  } // method showStatus


  /**
   * Shows an error message
   *
   * @param errorMessage the error message.
   */
  public void showError(final String errorMessage) {
    // emit a beep
    Beep.boop();
    // show the error message
    JOptionPane.showMessageDialog(this,
                                  "Error: " + errorMessage + ".",
                                  "Error!",
                                  JOptionPane.ERROR_MESSAGE);
  } // method showError


  /**
   * Shows a multi-line error message.
   *
   * @param errorMessage the lines of the error message to be shown in the message box.
   *                     This must not be null.
   */
  public void showError(final String[] errorMessage) {
    // emit a beep
    Beep.boop();
    // show the error message
    errorMessage[0] = "Error: " + errorMessage[0];
    // This changes the caller's array: the first line gains "Error: " and the last line gains a
    // full stop. With a single line, both changes apply to the same element. The array must hold
    // at least one line.
    errorMessage[errorMessage.length - 1] += ".";
    JOptionPane.showMessageDialog(this,
                                  errorMessage,
                                  "Error!",
                                  JOptionPane.ERROR_MESSAGE);
    // Only the first line, already prefixed, goes to the status bar.
    this.showStatus("ERROR: " + errorMessage[0] + " ...");
  } // method showError()


  public boolean showSuppressibleError(final String errorMessage) {
    return ImageOrganiserFrame.showSuppressibleError(this, errorMessage);
  } // showSuppressibleError


  /**
   * Sets busy cursors
   */
  public void busyCursors() {
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  } // busyCursors


  /**
   * Sets ready cursors
   */
  public void readyCursors() {
    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  } // readyCursors


  /**
   * Set visibility of this frame.
   *
   * @param visible if true, then the frame is displayed, otherwise it is hidden.
   */
  public void setVisible(boolean visible) {
    // The unload question is asked only when the frame was opened from an ImageViewer and at least
    // one object dialog is registered. A standalone frame hides without asking.
    if (!visible && displayer != null && imageSelectionDialogs.size() > 0) {
      // when closing the display, check the user wishes to remove the images.
      int chosen = JOptionPane.showConfirmDialog(this,
                                                 "Do you want to unload the images?",
                                                 "Unload images from 3-D display?",
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE);
      // Answering No, or closing the prompt, returns early. The frame then stays visible and
      // quitMe stays false.
      if (chosen != JOptionPane.YES_OPTION)
        return;
      else // OK to unload, so tell all of the image load dialogs to unload
        for (ThreeDObjectDialog dialog : imageSelectionDialogs)
          dialog.unloadImage();
    }

    super.setVisible(visible);
    // Any hide marks the viewer for quitting. Showing the frame again never clears quitMe.
    if (!visible)
      // closing the frame indicates we wish to quit from the display
      this.quitMe = true;
  } // setVisible


  /**
   * Remove an image load dialog from this frame, because the user has requested that this dialog
   * should be closed.
   *
   * @param dialog the dialog to be removed.
   */
  void removeDialog(ThreeDObjectDialog dialog) {
    // ensure we don't change the imageLoadDialogs list while we're looping over it in setVisible()
    synchronized (this.imageSelectionDialogs) {
      // Dialogs are matched by identity. Returning straight after remove means the loop never
      // continues over the changed list, which would throw ConcurrentModificationException.
      for (ThreeDObjectDialog daDialog : this.imageSelectionDialogs)
        if (daDialog == dialog) {
          imageSelectionDialogs.remove(daDialog);
          return;
        }
    }

  } // removeDialog


  /**
   * Set the canvas size to the given dimensions.
   * Input dimensions are automatically increased to
   * accommodate the controls panel.
   *
   * @param x the required x-dimension in pixels.
   * @param y the required y-dimension in pixels.
   */
  public void setCanvasSize(final int x, final int y) {
    // Example: x = 400 and y = 300 with a 50-pixel control panel give a display panel of 400 by
    // 350.
    int extraForControlPanel = this.controlPanel3D.getSize().height;
    this.displayPanel.setSize(x, y + extraForControlPanel);
    this.displayPanel.setPreferredSize(new Dimension(x, y + extraForControlPanel));
    this.pack();
  } // setCanvasSize


  /**
   * Show the Set View dialog.
   */
  void showSetViewDialog() {
    // The dialog is created on first use and then reused, so it keeps its state between openings.
    if (this.setViewDialog == null) // not created yet
      this.setViewDialog = new SetViewDialog(this);
    setViewDialog.setVisible(true);
  } // showSetViewDialog


  /**
   * Gets this image display frame's ImageDisplayCanvas3D.
   *
   * @return a reference to this image display frame's ImageDisplayCanvas3D.
   * May be null if java3D is not installed in this computer.
   */
  public ImageDisplayCanvas3D getCanvas3D() {
    return this.imageDisplayCanvas3D;
  } // getCanvas3D()


  /**
   * Set the cut-out in the display, according to what is in the ControlPanel3D.
   */
  void setCutOut() {
    // This does nothing when 3-D support failed to load.
    if (this.imageDisplayCanvas3D != null)
      this.imageDisplayCanvas3D.setCutOut(this.controlPanel3D.getCutOutPoint(), this.controlPanel3D.getCutOutType());
  } // setCutOut()


  /**
   * Get the preferred configuration for this machine, with stereo as requested by the
   * j3d.stereo system property.
   *
   * @return either the preferred configuration, or null if 3D support is unavailable.
   */
  private GraphicsConfiguration getPreferredConfiguration() {
    // get the current graphics device for this frame
    GraphicsDevice gDev = this.getGraphicsConfiguration().getDevice();

    // create the 3D template configuration
    GraphicsConfigTemplate3D gct3D = new GraphicsConfigTemplate3D();

    // set the stereo property from the system's properties
    String javaVariables = System.getProperty("j3d.stereo"); // get system's properties

    // Only the exact upper-case values REQUIRED or PREFERRED change stereo. Any other value, or an
    // unset property, keeps the template default.
    if (javaVariables != null) {
      if (javaVariables.equals("REQUIRED"))
        gct3D.setStereo(GraphicsConfigTemplate3D.REQUIRED);
      else if (javaVariables.equals("PREFERRED"))
        gct3D.setStereo(GraphicsConfigTemplate3D.PREFERRED);
    }

    // This may return null when no configuration fits the template. The constructor treats null as
    // missing 3-D support.
    return gDev.getBestConfiguration(gct3D);
  } // getPreferredConfiguration()


} // class ImageDisplayFrame3D
