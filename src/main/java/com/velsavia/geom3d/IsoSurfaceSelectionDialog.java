/*
 * Turns a chosen volume image into an iso-surface shown in the parent 3-D frame, and lets the user
 * tune it. A committed image selection or a fidelity change starts an ImageLoaderWorker with this
 * dialog as its CanLoadImage, and loadImage receives the image: it resamples it, fits the
 * threshold slider to its histogram, builds an IsoSurfaceGenerator and calls update. update
 * cancels any running IsoSurfaceLoaderThread and starts a new one, which computes the surface at
 * the slider's threshold, swaps it into the canvas and stores the returned branch group. Colour,
 * shininess, opacity and fill-mode changes act on that stored group from short-lived background
 * threads, and the File menu saves its geometry as VRML. The fields imageBranchGroup,
 * isoSurfaceGenerator, computedThreshold and imageLoaderWorker are shared between the Swing thread
 * and these workers.
 */
package com.velsavia.geom3d;

import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.importer.ImportedImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.AlphaPanel;
import com.velsavia.util.AlphaPanel.AlphaChangeListener;
import com.velsavia.util.Beep;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ColorSelectionButton;
import com.velsavia.util.ColorSelectionButton.ColorChangeListener;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IntensitySliderPanel;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import com.velsavia.util.CancellableThread;
import java.awt.Color;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.util.FileChooser;
import java.io.File;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.TriangleArray;
import javax.swing.JFileChooser;

/**
 * A dialog that allows the user to select an iso-surface.
 * The dialog simply loads the iso-surface generated from the selected image.
 * It also allows the user to change the rendering fidelity of the iso-surface,
 * and allows the threshold to be changed.
 */
public class IsoSurfaceSelectionDialog extends ThreeDObjectDialog
  implements CanLoadImage, MessageShower {

  /**
   * Defaults for the surface material: DEFAULT_COLOUR seeds the colour button and
   * DEFAULT_SHININESS gives the spinner its starting value.
   */
  static final Color3f DEFAULT_COLOUR = new Color3f(0.8f, 0.8f, 0.8f);
  static final int DEFAULT_SHININESS = 32;
  static final float DEFAULT_TRANSPARENCY = 0.0f;
  static final int DEFAULT_POLYGON_FILL_MODE = PolygonAttributes.POLYGON_FILL;
  static final String DESCRIPTION = "Iso-Surface";

  private static final String SAVE_TO_VRML_MENU_STRING = "Save to VRML file ...";


  /**
   * Disabled at construction, whenever a loader thread is created and on unload;
   * IsoSurfaceLoaderThread enables it only after a surface has been placed in the canvas.
   */
  JMenuItem saveVRMLMenuItem = new JMenuItem(SAVE_TO_VRML_MENU_STRING);
  protected final ImageDisplayFrame3D parentFrame;

  // file screen
  protected final InputImageSelectionPanel inputImageSelectionPanel;
  /**
   * Its action events go to FidelityListener, which reloads the current image at the newly chosen
   * voxel budget.
   */
  protected final Fidelity.Panel fidelityPanel = new Fidelity.Panel();
  protected final JCheckBox cutOutCheckBox = new JCheckBox("Cut away");
  protected final JPanel optionalItemsPanel = new JPanel();
  /**
   * Starts with no button and a value of zero; loadImage resets its range and value from each
   * image's histogram, and every change calls update through ThresholdChangeListener.
   */
  protected final IntensitySliderPanel thresholdSliderPanel =
    new IntensitySliderPanel("Threshold", (JButton)null, 0);

  // display screen
  private final JTextField statusText = new JTextField(" ");
  /**
   * Built with 0 and then set to 1.0 in the constructor; wherever it is read, the value passed on
   * to the canvas is 1 minus this alpha.
   */
  protected final AlphaPanel alphaPanel = new AlphaPanel(0);
  protected final ColorSelectionButton colorButton =
    new ColorSelectionButton(DEFAULT_COLOUR.get());
  /**
   * Integer model from 1 to 128 in steps of 1, starting at 32; getShininess converts the Integer
   * value to float.
   */
  private final JSpinner shininessSpinner = new JSpinner(new SpinnerNumberModel(
    DEFAULT_SHININESS, 1, 128, 1));
  protected final JRadioButton fillButton = new JRadioButton("Fill");
  protected final JRadioButton wireFrameButton = new JRadioButton("Wire frame");
  protected final JRadioButton pointsButton = new JRadioButton("Points");

  // buttons
  protected final DoneButton doneButton; // closes the dialog and unloads the iso-surface

  /**
   * Root of the displayed surface in the parent canvas; null until the first
   * IsoSurfaceLoaderThread stores the group returned by replaceGeometry, and the appearance
   * listeners do nothing while it is null.
   */
  BranchGroup imageBranchGroup = null;
  /**
   * Suggested file name of the loaded image; when it is non-null, setFidelity keeps the slider
   * threshold, and it also supplies the default VRML file name.
   */
  String currentImageName = null;
  /**
   * Built by loadImage from the resampled image and cleared by unloadImage; update and the loader
   * thread constructor both require it to be non-null.
   */
  IsoSurfaceGenerator isoSurfaceGenerator = null;
  /**
   * One loader thread is kept here; update and unloadImage cancel and join it before replacing or
   * clearing state.
   */
  private IsoSurfaceLoaderThread isoSurfaceLoaderThread = null;
  /**
   * Threshold carried over when the same image is reloaded at a different fidelity; set by
   * setFidelity, cleared by ImageChangedListener, and used by loadImage in place of the histogram
   * default.
   */
  Float computedThreshold = null;
  /**
   * Latest background image load; each new load first waits for this one to finish, and
   * isLoadInProgress resets it to null once it is done.
   */
  ImageLoaderWorker imageLoaderWorker = null;

  /**
   * Constructor.
   *
   * @param frame the parent ImageDisplayFrame3D to set up the dialog for.
   */
  IsoSurfaceSelectionDialog(final ImageDisplayFrame3D frame) {
    this(frame, "Iso-Surface Selector");
  }

  /**
   * Subclass constructor.
   *
   * @param parentFrame the parent frame to show the dialog for.
   * @param dialogName  the name of this dialog.
   */
  protected IsoSurfaceSelectionDialog(final ImageDisplayFrame3D parentFrame,
                                      final String dialogName) {
    super(parentFrame, dialogName);
    this.parentFrame = parentFrame;

    // The panel receives this dialog as its CanLoadImage, and its commit events start a load
    // through the ImageChangedListener registered below.
    this.inputImageSelectionPanel = new InputImageSelectionPanel(this);
    this.cutOutCheckBox.setToolTipText("Select to cut away this 3-D object");
    this.thresholdSliderPanel.setToolTipText("Set the surface intensity threshold");
    this.colorButton.setToolTipText("Click to select a new surface colour");
    this.shininessSpinner.setToolTipText("Sets the surface shininess");
    this.fillButton.setToolTipText("Show as a filled (solid) object");
    this.wireFrameButton.setToolTipText("Show as a wire frame");
    this.pointsButton.setToolTipText("Show as a points clould");

    // make the menu
    JMenu menu = new JMenu("File");
    JMenuBar bar = new JMenuBar();
    // Stays disabled until a surface exists to save.
    saveVRMLMenuItem.setEnabled(false);
    saveVRMLMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        IsoSurfaceSelectionDialog.this.saveToVRML();
      }
    });
    menu.add(saveVRMLMenuItem);
    bar.add(menu);
    this.setJMenuBar(bar);

    // Fully opaque at start, so the first surface is built with transparency 0.
    this.alphaPanel.setAlpha(1.0f);
    this.alphaPanel.addAlphaChangeListener(new AlphaChangeListener() {
      public void alphaChanged(final ChangeEvent e) {
        if (IsoSurfaceSelectionDialog.this.imageBranchGroup != null) {
          // Transparency is applied off the Swing thread at minimum priority; the try/finally
          // restores the cursors even if setTransparency throws.
          Thread t = new Thread() {
            public void run() {
              if (parentFrame.imageDisplayCanvas3D != null) {
                try {
                  IsoSurfaceSelectionDialog.this.busyCursors();
                  // The value handed to setTransparency is 1 minus the alpha: alpha 0.25 gives
                  // 0.75, and the initial alpha 1.0 gives 0.
                  float opacity =
                    1.0f - IsoSurfaceSelectionDialog.this.alphaPanel.getAlpha();
                  parentFrame.imageDisplayCanvas3D.setTransparency(
                    IsoSurfaceSelectionDialog.this.imageBranchGroup,
                    opacity);
                  IsoSurfaceSelectionDialog.this.showStatus(
                    "opacity set");
                } finally {
                  IsoSurfaceSelectionDialog.this.readyCursors();
                }
              }
            }
          };

          t.setPriority(Thread.MIN_PRIORITY);
          t.start();
        }
      }
    });
    // Colour and shininess changes both start a MaterialSetterThread, which reads both controls
    // afresh, so either change reapplies the whole material.
    this.colorButton.addColorChangeListener(new ColorChangeListener() {
      public void colorChanged(final ChangeEvent e) {
        if (IsoSurfaceSelectionDialog.this.imageBranchGroup != null) {
          MaterialSetterThread t = new MaterialSetterThread(IsoSurfaceSelectionDialog.this);
          t.setPriority(Thread.NORM_PRIORITY);
          t.start();
        }
      }
    });
    this.shininessSpinner.addChangeListener(new ChangeListener() {
      public void stateChanged(final ChangeEvent e) {
        if (IsoSurfaceSelectionDialog.this.imageBranchGroup != null) {
          MaterialSetterThread t = new MaterialSetterThread(IsoSurfaceSelectionDialog.this);
          t.setPriority(Thread.NORM_PRIORITY);
          t.start();
        }
      }
    });
    // The button group lets only one of the three modes be selected; fill is selected first, so
    // getFillMode starts at POLYGON_FILL.
    ButtonGroup polyBG = new ButtonGroup();
    polyBG.add(this.fillButton);
    polyBG.add(this.wireFrameButton);
    polyBG.add(this.pointsButton);
    this.fillButton.setSelected(true);
    // One listener serves all three radio buttons; it ignores which one was clicked and asks
    // getFillMode for the current selection.
    ActionListener al = new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        if (IsoSurfaceSelectionDialog.this.imageBranchGroup != null) {
          Thread t = new Thread() {
            public void run() {
              if (parentFrame.imageDisplayCanvas3D != null) {
                try {
                  IsoSurfaceSelectionDialog.this.busyCursors();
                  parentFrame.imageDisplayCanvas3D.setPolyAttributes(
                    IsoSurfaceSelectionDialog.this.imageBranchGroup,
                    IsoSurfaceSelectionDialog.this.getFillMode());
                  IsoSurfaceSelectionDialog.this.showStatus(
                    "fill mode set");
                } finally {
                  IsoSurfaceSelectionDialog.this.readyCursors();
                }
              }
            }
          };

          t.setPriority(Thread.NORM_PRIORITY);
          t.start();
        }
      }
    };
    this.fillButton.addActionListener(al);
    this.wireFrameButton.addActionListener(al);
    this.pointsButton.addActionListener(al);

    // the appearance panel
    JPanel appearancePanel = new JPanel();
    appearancePanel.setLayout(new GridBagLayout());
    appearancePanel.setBorder(new TitledBorder("Appearance"));
    // Colour label, colour button, shininess label and spinner share row 0, each RELATIVE entry
    // placed after the previous one.
    GridBagConstrainer.constrain(appearancePanel,
                                 new JLabel("Colour:"),
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(appearancePanel,
                                 this.colorButton,
                                 GridBagConstraints.RELATIVE,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(appearancePanel,
                                 new JLabel("Shininess: "),
                                 GridBagConstraints.RELATIVE,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 5,
                                 0,
                                 5);
    GridBagConstrainer.constrain(appearancePanel, this.shininessSpinner,
                                 GridBagConstraints.RELATIVE,
                                 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0, 0, 0, 0, 0);
    // An empty filler with weightx 1.0 takes a share of the spare width at the end of the row.
    GridBagConstrainer.constrain(appearancePanel,
                                 new JPanel(),
                                 GridBagConstraints.RELATIVE,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.EAST,
                                 1.0,
                                 0.0,
                                 0, 0, 0, 0);

    // the render mode panel
    JPanel renderPanel = new JPanel();
    renderPanel.setLayout(new GridBagLayout());
    renderPanel.setBorder(new TitledBorder("Render mode"));

    // Toggling only tells the parent frame to apply its cut-out; the checkbox state is read back
    // through getCutAway.
    this.cutOutCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        IsoSurfaceSelectionDialog.this.parentFrame.setCutOut();
      }
    });
    // gridx RELATIVE with gridy 0 places the checkbox and the three radio buttons side by side in
    // one row, with a filler panel last.
    GridBagConstrainer.constrain(renderPanel, cutOutCheckBox, GridBagConstraints.
                                 RELATIVE,
                                 0, 1, 1,
                                 GridBagConstraints.REMAINDER,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0, 0, 0, 0, 0);

    GridBagConstrainer.constrain(renderPanel, this.fillButton,
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.REMAINDER,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(renderPanel, this.wireFrameButton,
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.REMAINDER,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(renderPanel, this.pointsButton,
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.REMAINDER,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(renderPanel, new JPanel(),
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.EAST,
                                 1.0, 0.0, 0, 0, 0, 0);

    // Committed input-image changes and every threshold change are routed to the static listener
    // classes below, which call back into this dialog.
    this.inputImageSelectionPanel.addFileChangeCommitListener(
      new ImageChangedListener(this));
    this.thresholdSliderPanel.addChangeListener(new ThresholdChangeListener(this));
    this.statusText.setEditable(false);

    // buttons and status text
    this.doneButton = new DoneButton(this, "Done",
                                     "Close and unload the iso-surface");
    // The status text stretches across the width, with the Done button anchored to its right.
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(buttonPanel,
                                 this.statusText,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(buttonPanel,
                                 this.doneButton,
                                 GridBagConstraints.RELATIVE,
                                 0, 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.EAST,
                                 0.0, 0.0, 0, 0, 0, 2);

    Container contentPane = this.getContentPane();
    contentPane.setLayout(new GridBagLayout());

    this.fidelityPanel.addActionListener(new FidelityListener(this));

    // compose the content pane
    this.optionalItemsPanel.setLayout(new GridBagLayout());
    // Fidelity and threshold controls are stacked in optionalItemsPanel, with gridy RELATIVE
    // placing each below the last.
    GridBagConstrainer.constrain(this.optionalItemsPanel,
      this.fidelityPanel,
      0, GridBagConstraints.RELATIVE, 1, 1,
      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
      0, 0, 0, 0);
    GridBagConstrainer.constrain(this.optionalItemsPanel,
      this.thresholdSliderPanel,
      0, GridBagConstraints.RELATIVE, 1, 1,
      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
      0, 0, 0, 0);

    // The content pane stacks, from top to bottom: image selection, optional items, opacity,
    // appearance, render mode, a vertical filler and the button row.
    GridBagConstrainer.constrain(contentPane,
                                 this.inputImageSelectionPanel,
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.
                                 HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(contentPane, this.optionalItemsPanel,
      0,
      GridBagConstraints.RELATIVE,
      1,
      1,
      GridBagConstraints.
      HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
      0, 0, 0, 0);
    GridBagConstrainer.constrain(contentPane,
                                 this.alphaPanel,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.
                                 HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(contentPane,
                                 appearancePanel,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.
                                 HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(contentPane, renderPanel,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.
                                 HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
                                 0, 0, 0, 0);
    // This is the only filler with weighty 1.0, so extra height collects here and the button row
    // stays at the bottom.
    GridBagConstrainer.constrain(contentPane, new JPanel(),
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.WEST,
                                 1.0,
                                 1.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(contentPane,
                                 buttonPanel,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.
                                 HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
                                 0, 0, 0, 0);

    // pack sizes the dialog from its layout before it is positioned.
    this.pack();

    // place it to the right of its parent
    Point parentTopLeft = parentFrame.getLocation();
    Dimension parentSize = parentFrame.getSize();
    // The left edge goes at the parent's right edge and the top at a random point within the
    // parent's height: a parent at (100, 50) sized 400 by 300 gives x 500 and y between 50 and
    // 350.
    this.setLocation((int)(parentTopLeft.getX() + parentSize.getWidth()),
                     (int)(parentTopLeft.getY() +
                           Math.random() * parentSize.getHeight()));
    FrameUtils.makeFullyVisible(this);
    // Leaves only the "Iso: " prefix in the status field.
    this.showStatus("");
  }

  boolean getCutAway() {
    return this.cutOutCheckBox.isSelected();
  }

  /**
   * Spinner values are Integers from the number model, so 32 becomes 32.0f.
   */
  float getShininess() {
    return ((Integer)this.shininessSpinner.getValue()).floatValue();
  }

  /**
   * Maps the selected radio button to a Java 3D polygon mode; when neither fill nor wire frame is
   * selected, it returns POLYGON_POINT.
   */
  int getFillMode() {
    if (this.fillButton.isSelected())
      return PolygonAttributes.POLYGON_FILL;
    else if (this.wireFrameButton.isSelected())
      return PolygonAttributes.POLYGON_LINE;
    else
      return PolygonAttributes.POLYGON_POINT;
  }

  /**
   * Reloads the current input image so that loadImage resamples it at the panel's new fidelity.
   * When an image is already loaded, its slider value is kept in computedThreshold so the reloaded
   * surface uses the same level; otherwise the histogram default applies.
   */
  void setFidelity() {
    this.showStatus("resampling image to give " + this.fidelityPanel.getFidelity() +
                    " surface fidelity");
    try {
      this.busyCursors();
      if (this.currentImageName != null) // we've already loaded an image
        this.computedThreshold = (float)this.thresholdSliderPanel.getValue();
      else
        this.computedThreshold = null;

      // Blocks the calling thread until an unfinished earlier load completes, so the new load does
      // not overlap it; interruption and cancellation are ignored, and a failed load is reported.
      if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone()) {
        try {
          this.imageLoaderWorker.get();
        }
        catch (InterruptedException e) {
          // do nothing
        }
        catch (CancellationException e) {
          // do nothing
        }
        catch (ExecutionException e) {
          this.showError(e.getMessage());
        }
      }
      // getReadableImage can throw the unset, invalid or cancelled exceptions caught below, in
      // which case no new worker is started.
      this.imageLoaderWorker = new
        ImageLoaderWorker(this, this.inputImageSelectionPanel.getReadableImage());
      this.imageLoaderWorker.execute();
    } catch (UnsetImageException e) {
      this.showError(e.getMessage());
    } catch (InvalidImageException e) {
      this.showError(e.getMessage());
    } catch (CancelledException e) {
      this.showStatus("image load cancelled");
    } finally {
        this.readyCursors();
    }

  }

  /**
   * Hiding waits for any running image load, unloads the surface and removes this dialog from the
   * parent frame before hiding it; showing goes straight to the superclass.
   */
  public void setVisible(boolean visible) {
    // just hide or show the frame
    if (visible == false) { // we are planning to make the dialog not visible
      // make sure the image loading has finished
      if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone()) {
        try {
          this.imageLoaderWorker.get();
        }
        catch (InterruptedException e) {
          // do nothing
        }
        catch (CancellationException e) {
          // do nothing
        }
        catch (ExecutionException e) {
          this.showError(e.getMessage());
        }
      }

      if (!this.unloadImage())
        return;

      this.parentFrame.removeDialog(this);
    }

    super.setVisible(visible);
  }

  /**
   * Update the display using the specified user settings.
   */
  private void update() {
    // Does nothing before an image has been loaded. Otherwise it cancels and joins the running
    // loader, so only one thread writes imageBranchGroup at a time, then starts a new loader at
    // the slider's threshold with 0 smoothing iterations.
    if (this.isoSurfaceGenerator != null) {
      if (this.isoSurfaceLoaderThread != null && this.isoSurfaceLoaderThread.isAlive()) {
        this.isoSurfaceLoaderThread.cancel();
        try {
          this.isoSurfaceLoaderThread.join();
        }
        catch (InterruptedException e) {
        }
      }
      try {
        this.isoSurfaceLoaderThread = new
          IsoSurfaceLoaderThread(this, (float)this.thresholdSliderPanel.getValue(), 0);
        this.isoSurfaceLoaderThread.setPriority(Thread.NORM_PRIORITY);
        this.isoSurfaceLoaderThread.start();
      }
      catch (InvalidArgumentException e) {
        this.showError(e.getMessage());
      }
    }
  }

  /**
   * Cancels and waits for any surface build, forgets the image and generator, disables VRML
   * saving, and removes the displayed surface when both the group and the canvas exist. It is
   * called at the start of loadImage and before the dialog is hidden.
   */
  public boolean unloadImage() {
    if (this.isoSurfaceLoaderThread != null && this.isoSurfaceLoaderThread.isAlive()) {
      this.isoSurfaceLoaderThread.cancel();
      try {
        this.isoSurfaceLoaderThread.join();
      }
      catch (InterruptedException e) {
      }
    }

    this.currentImageName = null;
    this.isoSurfaceGenerator = null;
    this.saveVRMLMenuItem.setEnabled(false);
    // now remove and delete the 3-D object from the universe
    if (this.imageBranchGroup != null && this.parentFrame.imageDisplayCanvas3D != null)
      this.parentFrame.imageDisplayCanvas3D.removeImageObject(this.imageBranchGroup);
    return true;
  }

  /**
   * Save the current 3-D object to a VRML file.
   * The saving is done in a background thread.
   */
  final void saveToVRML() {
    // There is nothing to save before a surface has been displayed.
    if (this.imageBranchGroup == null)
      return;
    // Expects the displayed group's first child to be a BranchGroup whose first child is the
    // Shape3D holding the surface geometry.
    Shape3D shape3D = (Shape3D)((BranchGroup)this.imageBranchGroup.getChild(0)).getChild(0);
    try {
      Geometry geom = shape3D.getGeometry();
      // The saver's constructor shows the file chooser on the current thread and throws
      // CancelledException unless the user approves, so a thread exists only once a file has been
      // chosen.
      Thread t = new VRMLSaverThread(this, geom, this);
      // The writing itself then runs at minimum priority.
      t.setPriority(Thread.MIN_PRIORITY);
      this.showStatus("saving to VRML file ...");
      t.start();
    }
    catch (CancelledException e) {
      this.showStatus("cancelled");
    }
  }

  /**
   * Loads an image from the given image source, then displays it.
   *
   * @return true if the image is successfully loaded, otherwise false.
   * If false, may do a popup dialog explaining why.
   */
  public boolean loadImage(final ReadableImage image, final ImageLoaderWorker loaderWorker) {
    // Clears any previous surface and generator first, so a failure below leaves nothing
    // displayed.
    this.unloadImage();
    try {
      this.busyCursors();
      // Stored as the default VRML file name and as the sign that an image is loaded.
      this.currentImageName = image.getSuggestedFileName();
      if (image instanceof ImportedImage)  // if it came from the importer, we need to set this for the input file selection panel
        this.inputImageSelectionPanel.loadImage(image, loaderWorker);

      // get the resampled image as a Histogrammable image
      ReadableImage histogrammableImage = (ReadableImage)ImageUtils.autoResample(image,
        this.fidelityPanel.getFidelity().getNVoxels(),
        SubSampleType.BY_AVERAGING, true, false);
      // The image has been resampled by averaging to the fidelity's voxel count, and the histogram
      // of that resampled image, not the original, supplies the slider's minimum, maximum and
      // default.
      Histogram histogram = Histogram.newInstance(histogrammableImage);
      PixelDataType type = histogrammableImage.getPixelDataType();
      double min = histogram.getHistoMin();
      double max = histogram.getHistoMax(type);
      double defaultThreshold = histogram.getCumulativeIntensity(0.75f, true);

      // use the previously set threshold if there is one, otherwise the 75th percentile of the histogram
      if (this.computedThreshold != null) // we've loaded a new image with a different (higher or lower) resolution
        this.thresholdSliderPanel.reset(min, max,
                                        this.computedThreshold.floatValue(),
                                        type);
      else
        this.thresholdSliderPanel.reset(min, max, defaultThreshold, type);

      // The slider is enabled only after its range has been set from the histogram.
      this.thresholdSliderPanel.setEnabled(true);

      // The generator works on the resampled image; update then starts the background build, so
      // returning true means the generator exists, not that the surface is already displayed.
      this.isoSurfaceGenerator = new IsoSurfaceGenerator(histogrammableImage, this);
      this.update();

      return true;
    }
    catch (InvalidImageException e) {
      // Errors here are shown by the parent frame rather than this dialog, and the method returns
      // false.
      this.parentFrame.showError(e.getMessage());
    }
    catch (InstantiationException e) {
      this.parentFrame.showError(e.getMessage());
    }
    catch (CancelledException e) {
      this.parentFrame.showStatus("cancelled");
    }
    finally {
        this.readyCursors();
    }
    return false;
  }

  /**
   * Does nothing; loadImage already starts the surface build.
   */
  public void doPostLoad() {
  }

  /**
   * Reports whether a background image load is still running, and drops the reference to a
   * finished worker so later checks stop at the null test.
   */
  public boolean isLoadInProgress() {
    if (this.imageLoaderWorker == null || this.imageLoaderWorker.isDone()) {
      this.imageLoaderWorker = null;
      return false;
    }
    return true;
  }

  /**
   * Sets the wait cursor on both this dialog and the parent frame; each busy call in this file is
   * paired with readyCursors in a finally block.
   */
  public void busyCursors() {
    this.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
    this.parentFrame.busyCursors();
  }

  public void readyCursors() {
    this.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
    this.parentFrame.readyCursors();
  }

  /**
   * Show an error message.
   *
   * @param msg The error message.
   */
  public void showError(final String msg) {
    // Beeps, then shows a modal error box whose message is prefixed with "Error: " and ends with a
    // full stop.
    Beep.boop();
    JOptionPane.showMessageDialog(this,
        "Error: " + msg + ".",
        "Error!",
        JOptionPane.ERROR_MESSAGE);
  }


  /**
   * Report an error to the user, unless they have requested not to be bothered for this error type.
   *
   * @param msg the error message to report.
   * @return true if the user desires to suppress further reports of this error & the error was suppressed.
   */
  public boolean showSuppressibleError(final String msg) {
    // Delegates to ImageOrganiserFrame with this dialog as the parent.
    return ImageOrganiserFrame.showSuppressibleError(this, msg);
  }

  /**
   * Show an error message.
   *
   * @param msgs An array of error message lines, which make up the message to be printed.
   */
  public void showError(final String[] msgs) {
    // Edits the caller's array in place and needs at least one element: {"a", "b"} becomes
    // {"Error: a", "b."}, and a one-line {"x"} becomes "Error: x.".
    Beep.boop();
    msgs[0] = "Error: " + msgs[0];
    msgs[msgs.length - 1] = msgs[msgs.length - 1] + ".";
    JOptionPane.showMessageDialog(this,
        msgs,
        "Error!",
        JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Poke out a status message.
   * This method just updates the status text field
   *
   * @param msg the status message
   */
  public void showStatus(final String msg) {
    // Every status line carries the "Iso: " prefix; the field is read-only to the user.
    this.statusText.setText("Iso: " + msg);
  }

  /**
   * The dialog itself is the parent for message boxes.
   */
  public Component getParentComponent() {
    return this;
  }

	/**
	 * Passes state changes on to the dialog.
	 */
	static class ThresholdChangeListener
	        implements ChangeListener {
	    /**
	     * Dialog whose update runs on each slider change.
	     */
	    final IsoSurfaceSelectionDialog dialog;
	    ThresholdChangeListener(IsoSurfaceSelectionDialog dialog) {
	        this.dialog = dialog;
	    }
	    @Override
	    public void stateChanged(ChangeEvent e) {
	        // Every state change recomputes the surface; the event itself is not used.
	        dialog.update();
	    }
	}

	/**
	 * Sets the fidelity when an action is performed.
	 */
	static class FidelityListener
	        implements ActionListener {
	    final IsoSurfaceSelectionDialog dialog;
	    FidelityListener(IsoSurfaceSelectionDialog dialog) {
	        this.dialog = dialog;
	    }
	    @Override
	    public void actionPerformed(ActionEvent e) {
	        // Runs on the thread delivering the action, which setFidelity may block while an
	        // earlier load finishes.
	        dialog.setFidelity();
	    }
	}

	/**
	 * Handles the situation where the input image panel changes.
	 */
	final static class ImageChangedListener
	        implements ChangeListener {
	    final IsoSurfaceSelectionDialog dialog;
	    ImageChangedListener(IsoSurfaceSelectionDialog dialog) {
	        this.dialog = dialog;
	    }
	    /**
	     * Resets the carried threshold so the new image starts at its histogram default, waits for
	     * an unfinished load, then starts a fresh worker on the panel's current image.
	     */
	    public void stateChanged(ChangeEvent event) {
	        try {
	            // new image: forget any pre-computed threshold
	            dialog.computedThreshold = null;

	            if (dialog.imageLoaderWorker != null)
	            {
	                // wait for any previous load to finish
	                if (!dialog.imageLoaderWorker.isDone()) {
	                    try {
	                        dialog.imageLoaderWorker.get(); // might throw exceptions
	                    } catch (InterruptedException | CancellationException ie) {
	                        // ignored
	                    } catch (ExecutionException ee) {
	                        // A failed earlier load is reported, but the new load still starts.
	                        dialog.showError(ee.getMessage());
	                    }
	                }
	            }
	            dialog.imageLoaderWorker = new ImageLoaderWorker(dialog, dialog.inputImageSelectionPanel.getReadableImage());
	            dialog.imageLoaderWorker.execute();
	        } catch (UnsetImageException ue) {
	            // An unset or invalid selection is reported and no worker starts; a cancelled
	            // selection only updates the status.
	            dialog.showError(ue.getMessage());
	        } catch (InvalidImageException ie) {
	            dialog.showError(ie.getMessage());
	        } catch (CancelledException ce) {
	            dialog.showStatus("image load cancelled");
	        }
	    }
	}

	/**
	 * A Thread to load the 3D graphics in the iso-surface algorithm.
	 */
	final static class IsoSurfaceLoaderThread extends CancellableThread {
	    private final IsoSurfaceSelectionDialog selectionDialog;
	    /**
	     * Threshold level and number of smoothing passes handed to setLevel; update passes 0
	     * iterations.
	     */
	    private final float level;
	    private final int nSmoothingIterations;

	    /**
	     * Creates an object which, when launched, will load the 3D graphics in the iso-surface algorithm.
	     *
	     * @param level                 the iso-surface level to choose.
	     * @param nSmoothingIterations  the number of smoothing iterations to perform.
	     * @throws InvalidArgumentException if no image is loaded.
	     */
	    IsoSurfaceLoaderThread(IsoSurfaceSelectionDialog selectionDialog,
	                                                            final float level,
	                                                            final int nSmoothingIterations)
	            throws InvalidArgumentException {
	        this.setName(this.getClass().getSimpleName());
	        // Throws before any state changes, so a missing generator leaves the save menu item as
	        // it was.
	        if (selectionDialog.isoSurfaceGenerator == null)
	            throw new InvalidArgumentException("no image is loaded");
	        this.level = level;
	        this.nSmoothingIterations = nSmoothingIterations;
	        this.selectionDialog = selectionDialog;

	        // prevent VRML save while we are constructing the surface
	        selectionDialog.saveVRMLMenuItem.setEnabled(false);
	    }

	    /**
	     * Builds the iso-surface and replaces the displayed geometry.
	     */
	    @Override
	    public void run() {
	        //  set the new ISO surface level and shape it to graphics
	        if (selectionDialog.parentFrame.imageDisplayCanvas3D != null) {
	            // Nothing happens without a canvas; otherwise the cursors stay busy until the
	            // finally block.
	            selectionDialog.busyCursors();
	            try {
	                // The inherited flag is handed to both long steps, setLevel and
	                // replaceGeometry; a CancelledException from either is reported as cancelled
	                // in the status line.
	                selectionDialog.isoSurfaceGenerator.setLevel(this.level,
	                        this.nSmoothingIterations,
	                        this.flag);
	                // set any cut-out
	                CutOutType cutOutType = selectionDialog.parentFrame.controlPanel3D.getCutOutType();
	                if (!selectionDialog.cutOutCheckBox.isSelected())
	                    cutOutType = CutOutType.NONE;
	                // get material properties
	                Color c = selectionDialog.colorButton.getColor();
	                // getRGBColorComponents gives red, green and blue in the 0 to 1 range that
	                // Color3f takes.
	                float[] colorArray = c.getRGBColorComponents(null);
	                Color3f color = new Color3f(colorArray[0], colorArray[1], colorArray[2]);
	                float shininess = selectionDialog.getShininess();
	                // Same conversion as the alpha listener: alpha 0.25 becomes transparency 0.75.
	                float transparency = 1.0f - selectionDialog.alphaPanel.getAlpha();
	                int fillMode = selectionDialog.getFillMode();
	                // add a new scene graph
	                selectionDialog.imageBranchGroup = selectionDialog.parentFrame.imageDisplayCanvas3D.replaceGeometry(
	                        selectionDialog.imageBranchGroup,
	                        selectionDialog.isoSurfaceGenerator,
	                        color,
	                        shininess,
	                        transparency,
	                        fillMode,
	                        this.flag);
	                // Reached only when setLevel and replaceGeometry both returned without an
	                // exception; the stored group is the one that later colour, opacity and fill
	                // changes act on.
	                selectionDialog.saveVRMLMenuItem.setEnabled(true);
	            } catch (InvalidImageException e) {
	                // An image error is shown only in the status line, not in a dialog, and leaves
	                // saving disabled.
	                selectionDialog.showStatus(e.getMessage());
	            } catch (CancelledException ce) {
	                selectionDialog.showStatus("cancelled");
	            } finally {
	                selectionDialog.readyCursors();
	            }
	        }
	    }

	}

	/**
	 * A Thread to set the the material in the 3D graphics.
	 */
	static class MaterialSetterThread extends Thread {
	    final IsoSurfaceSelectionDialog dialog;

	    MaterialSetterThread(IsoSurfaceSelectionDialog dialog) {
	        super();
	        this.dialog = dialog;
	    }
	    /**
	     * Set the the material.
	     */
	    @Override
	    public void run() {
	        // Does nothing without a canvas; the listeners start this thread only once a surface
	        // branch group exists.
	        if (dialog.parentFrame.imageDisplayCanvas3D != null) {
	            try {
	                dialog.busyCursors();
	                // get material properties
	                Color c = dialog.colorButton.getColor();
	                float[] colorArray = c.getRGBColorComponents(null);
	                float shininess = dialog.getShininess();
	                // Colour and shininess are read when the thread runs, so each of several rapid
	                // changes applies the settings current at that moment.
	                dialog.parentFrame.imageDisplayCanvas3D.setMaterial(dialog.imageBranchGroup,
	                        new Color3f(colorArray[0], colorArray[1], colorArray[2]),
	                        shininess);
	                dialog.showStatus("material set");
	            } finally {
	                dialog.readyCursors();
	            }

	        }
	    }

	}

	/**
	 * A Thread to save the 3D graphics in VRML format.
	 */
	static class VRMLSaverThread extends Thread {
	    final Geometry geometry;
	    final File vrmlFile;
	    /**
	     * Parent for the file chooser and receiver of write errors; saveToVRML passes this dialog
	     * both here and as selectionDialog.
	     */
	    final IsoSurfaceSelectionDialog dialog;
	    final IsoSurfaceSelectionDialog selectionDialog;

	    /**
	     * Creates an object which, when launched, will save the 3D graphics in VRML format to the specified File.
	     *
	     * @param geometry the Geometry element to save.
	     * @param dialog   the parent Dialog, used to construct the save file choosing dialog.
	     * @throws CancelledException if the user cancelled the file choosing dialog.
	     */
	    VRMLSaverThread(IsoSurfaceSelectionDialog selectionDialog, Geometry geometry, IsoSurfaceSelectionDialog dialog)
	            throws CancelledException {
	        super();
	        this.selectionDialog = selectionDialog;
	        this.setName(this.getClass().getSimpleName());
	        // Accepts the wrl extension in lower and upper case, and proposes the image's
	        // suggested name with a wrl extension.
	        FileChooser chooser = new FileChooser.SaveChooser(new String[]{"wrl".toLowerCase(),
	                "wrl".toUpperCase()},
	                "Virtual Reality Modelling",
	                ImageName.addExtension(selectionDialog.currentImageName, "wrl".toLowerCase()));
	        // Only an approved choice sets the file; any other result throws CancelledException,
	        // so a cancelled chooser produces no thread.
	        if (chooser.showSaveDialog(dialog) == JFileChooser.APPROVE_OPTION)
	            this.vrmlFile = chooser.getSelectedFile();
	        else throw new CancelledException("cancelled");
	        this.geometry = geometry;
	        this.dialog = dialog;
	    }

	    /**
	     * Save the 3D graphics in VRML format.
	     */
	    @Override
	    public void run() {
	        // try-with-resources closes the writer on every path, including the return for an
	        // unsupported type.
	        try (VRMLWriter vrmlWriter = new VRMLWriter(this.vrmlFile)) {
	            // Only indexed and plain triangle arrays can be written, each through its own VRML
	            // writer.
	            if (this.geometry instanceof IndexedTriangleArray) {
	                vrmlWriter.writeVRML(new IndexedTriangleArrayVRMLWriter((IndexedTriangleArray) this.geometry));
	            } else if (this.geometry instanceof TriangleArray) {
	                vrmlWriter.writeVRML(new TriangleArrayVRMLWriter((TriangleArray) this.geometry));
	            } else {
	                // An unsupported geometry type is reported as an error, and no success status
	                // is shown.
	                this.selectionDialog.showError("saving VRML file failed: cannot save " + this.geometry.getClass().getSimpleName() + " to VRML");
	                return;
	            }
	        } catch (IOException ioe) {
	            // A write failure is reported, and the success status is skipped.
	            dialog.showError("saving VRML file failed: " + ioe.getMessage());
	            return;
	        }
	        // Reached only after a supported geometry was written without an IOException.
	        this.selectionDialog.showStatus("saved to VRML file");
	    }

	}
}
