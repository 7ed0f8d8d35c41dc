/*
 * Builds a Swing window for propagating ROIs through a time series and then running a calculation
 * on the propagated ROIs. The images come either from files picked in a contrast selection panel
 * or from an image already shown in an ImageViewer. The constructor reads saved settings from a
 * preferences node, lays out the panels and attaches the button and checkbox listeners. Those
 * listeners call propagate() and calculate(), which check the input, report problems on the status
 * line, disable the frame and start a background worker. Whether imageDisplayer is null decides
 * which input panel exists and which branch each method takes, and savePreferences writes the
 * settings back to the same node.
 */
package com.velsavia.apps.active;

import com.velsavia.display.DisplayableImage;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIFileChooser;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.plugin.PluginMenu;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.ContiguousPanel;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastSelectionPanel;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A Swing frame for propagating ROIs through a time series of images, and for performing
 * calculations on the propagated ROIs.
 */
public final class RoiPropagatorFrame extends ImageOrganiserFrame implements PreferencesSettable
   {
   /**
    * Debugging flag.
    */
   private static final boolean verbose = false;

   /**
    * The default shape coefficients.
    */
   private static final int DEFAULT_SHAPE_COEFFS = 32;

   /**
    * Strict mode flag passed to the ROI propagator.
    */
   private static final boolean strictMode = false;

   /**
    * The default number of time coefficients.
    */
   private static final int DEFAULT_TIME_COEFFS = 5;

   // preferences
   private static final String SHAPE_COEFFS_PREF = "setShapeCoeffs";
   /**
    * These keys are stored under the "/com/velsavia/apps/active" preferences node, so renaming one
    * makes values already saved by users unreachable.
    */
   private static final String N_SHAPE_COEFFS_PREF = "nShapeCoeffs";
   /**
    * Holds whether the periodic checkbox was selected; the constructor reads it to pick the time
    * spinner's upper limit.
    */
   private static final String PERIODIC_PREF = "periodic";
   private static final String TIME_COEFFS_PREF = "setTimeCoeffs";
   private static final String N_TIME_COEFFS_PREF = "nTimeCoeffs";

   /**
    * The contrast selection panel.
    */
   public final MultiContrastSelectionPanel contrastSelectionPanel;

   /**
    * Contiguous panel (for single image with contiguous slices or timepoints).
    */
   private final ContiguousPanel contiguousPanel;

   /**
    * The marker ROI selection panel.
    */
   private final ROIFileSelectionPanel roiFileSelectionPanel;

   /**
    * JCheckBox and components for the nShapeCoeffs parameter.
    */
   final JCheckBox shapeCoeffsCheckBox = new JCheckBox("Manually set number of shape coefficients");
   /**
    * Label and spinner are enabled together with shapeCoeffsCheckBox, both here at construction
    * and later by ShapeCoeffsToggleListener; the spinner allows 2 to 128 in steps of 1 and starts
    * at DEFAULT_SHAPE_COEFFS.
    */
   final JLabel shapeCoeffsLabel = new JLabel("Number of shape coefficients:");
   final JSpinner shapeCoeffsSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_SHAPE_COEFFS, 2, 128, 1));

   /**
    * JCheckBox and components for the nTimeCoeffs parameter.
    */
   final JCheckBox timeCoeffsCheckBox = new JCheckBox("Manually set number of time coefficients");
   /**
    * Like the shape controls, this label and the spinner below follow timeCoeffsCheckBox through
    * TimeCoeffsToggleListener.
    */
   final JLabel timeCoeffsLabel = new JLabel("Number of time coefficients:");
   /**
    * Toggling this runs PeriodicToggleListener, which raises the spinner maximum to 64 when
    * selected, or clamps the value and the maximum to 12 when cleared.
    */
   final JCheckBox periodicCheckBox = new JCheckBox("Changes are periodic with time");
   /**
    * Not built inline because its maximum depends on the saved periodic setting, which is only
    * known inside the constructor.
    */
   final JSpinner timeCoeffsSpinner;

   /**
    * The "propagate ROIs" button.
    */
   private final JButton propagateButton = new JButton("Propagate ROIs");

   /**
    * The calculation panel.
    */
   private final CalculationPanel calculationPanel;

   /**
    * The "calculate" button.
    */
   private final JButton calculateButton = new JButton("Calculate");

   /**
    * The propagated ROIs.
    */
   SplineROI[][][] propagatedROIs;

   /**
    * Set by chooseOutputFile, and null when working on a displayed image; readPropagatedROIs uses
    * it as the starting path of its file chooser.
    */
   private String outputROIPath = null;

   /**
    * Creates a ROI propagation frame that works on images read from files.
    */
   public RoiPropagatorFrame()
      {
      // A null viewer selects file mode: images come from the contrast selection panel, and the
      // user is asked for an output ROI file.
      this((ImageViewer)null);
      }

   /**
    * Creates a ROI propagation frame, with the tool operating on an already loaded image.
    *
    * @param imageDisplayer The ImageDisplayer currently displaying a ROI-ed image.
    */
   public RoiPropagatorFrame(final ImageViewer imageDisplayer)
      {
      // The preferences path passed here is the same node read below and later written by
      // savePreferences.
      super("ROI Propagation", "/com/velsavia/apps/active");

      // With a viewer, the title carries the viewed image's title instead of the default one.
      if (imageDisplayer != null)
         this.setTitle("ROI Propagator (" + imageDisplayer.getTitle() + ")");

      final JMenuBar menuBar = new JMenuBar();
      // The plugin menu is given the same preferences node path as the frame.
      menuBar.add(new PluginMenu(SelectableROICalculation.class, this, "/com/velsavia/apps/active"));
      this.setJMenuBar(menuBar);

      this.setActionDescription("ROI propagation");

      /*
      Set up an icon.
       */
      this.doneButton.setToolTipText("Finish with ROI Propagator");
      this.setIconImages(AppIcons.getIconImages());

      // Must be assigned before the panels are built, because the input panel setup and the final
      // placement branch on this field.
      this.imageDisplayer = imageDisplayer;

      // Each read supplies a default, so a first run with no saved settings starts with both
      // manual checkboxes off, periodic off and the default coefficient counts.
      final Preferences preferences = Preferences.userRoot().node("/com/velsavia/apps/active");
      boolean shapeCoeffsSpinnerEnabled = preferences.getBoolean(SHAPE_COEFFS_PREF, false);
      this.shapeCoeffsCheckBox.setSelected(shapeCoeffsSpinnerEnabled);
      this.shapeCoeffsCheckBox.setToolTipText("<html>Select to set the number of ROI shape coefficients manually.<br>If unselected, the number will be calculated automatically from the input ROI shape.");
      this.shapeCoeffsSpinner.setEnabled(shapeCoeffsSpinnerEnabled);
      this.shapeCoeffsSpinner.setToolTipText("<html>The number of coefficients that determine the allowed complexity<br>of the ROI outline shape.<br>Setting a lower number results in smoother ROIs.");
      // The label's enabled state mirrors the checkbox, so the spinner and its label always start
      // in the same state.
      this.shapeCoeffsLabel.setEnabled(this.shapeCoeffsCheckBox.isSelected());
      // The value is only read here; it is applied to the spinner once the listeners are attached.
      final int nShapeCoeffsVal = preferences.getInt(N_SHAPE_COEFFS_PREF, DEFAULT_SHAPE_COEFFS);

      boolean timeCoeffsSpinnerEnabled = preferences.getBoolean(TIME_COEFFS_PREF, false);
      this.timeCoeffsCheckBox.setSelected(timeCoeffsSpinnerEnabled);
      this.timeCoeffsCheckBox.setToolTipText("<html>Select to set the number of time coefficients manually.<br>If unselected, the number will be equal to the number of time points.");
      final boolean periodic = preferences.getBoolean(PERIODIC_PREF, false);
      this.periodicCheckBox.setSelected(periodic);
      this.periodicCheckBox.setToolTipText("<html>Select if this is a periodic time series and the images cover one period.");
      // Example: with periodic saved as true the spinner accepts 1 to 64, otherwise 1 to 12,
      // matching the limits PeriodicToggleListener applies when the box is toggled later.
      if (periodic)
         this.timeCoeffsSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_TIME_COEFFS, 1, 64, 1));
      else
         this.timeCoeffsSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_TIME_COEFFS, 1, 12, 1));
      this.timeCoeffsSpinner.setEnabled(timeCoeffsSpinnerEnabled);
      this.timeCoeffsLabel.setEnabled(this.timeCoeffsCheckBox.isSelected());
      // The saved time coefficient count is applied to the spinner further down, after the
      // spinner's listeners and layout are set up.
      final int nTimeCoeffsVal = preferences.getInt(N_TIME_COEFFS_PREF, DEFAULT_TIME_COEFFS);

      final Container contentPane = this.getContentPane();
      contentPane.setLayout(new GridBagLayout());

      // panel to hold the input images
      JPanel inputPanel = new JPanel();
      // This panel is only added to the window in file mode; with a viewer it is built but never
      // shown.
      inputPanel.setBorder(new TitledBorder("Input image(s)"));
      inputPanel.setLayout(new GridBagLayout());

      // ROI file of markers panel
      this.roiFileSelectionPanel = new ROIFileSelectionPanel(this, "contains the ROIs to propagate");
      this.roiFileSelectionPanel.setBorder(new TitledBorder("ROIs to propagate"));
      this.roiFileSelectionPanel.setToolTipText("contains the ROIs that will be propagated");

      // panel for series of volume images
      if (this.imageDisplayer == null)
         {
         // Exactly one of contrastSelectionPanel and contiguousPanel is created. propagate(),
         // calculate(), setEnabled() and setVisible() rely on that, dereferencing each panel only
         // in the mode where it exists.
         this.contrastSelectionPanel = new MultiContrastSelectionPanel(this,
                                                                       "time point",
                                                                       DEFAULT_TIME_COEFFS,
                                                                       "/com/velsavia/apps/active");

         GridBagConstrainer.constrain(inputPanel,
                                      this.contrastSelectionPanel,
                                      GridBagConstraints.RELATIVE, 0,
                                      1, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.CENTER,
                                      1.0, 0.0,
                                      0, 0, 0, 0);

         // Kept null in file mode so the final field is assigned on every path.
         this.contiguousPanel = null;
         }
      else
         {
         this.contrastSelectionPanel = null;
         // In viewer mode this panel tells whether slices or time points are contiguous in the
         // single displayed image; it is given the same preferences node as the frame.
         this.contiguousPanel = new ContiguousPanel("time point", this, preferences);
         GridBagConstrainer.constrain(inputPanel,
                                      this.contiguousPanel,
                                      GridBagConstraints.RELATIVE, 0,
                                      1, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.CENTER,
                                      1.0, 0.0,
                                      0, 0, 0, 0);
         }

      this.propagateButton.setMargin(ComponentUtils.NULL_INSETS);
      this.propagateButton.setToolTipText("Propagate the ROIs");
      // The listener just forwards the click to propagate().
      this.propagateButton.addActionListener(new PropagateListener(this));

      this.calculateButton.setMargin(ComponentUtils.NULL_INSETS);
      this.calculateButton.setToolTipText("Perform the selected calculation on the propagated ROIs");
      // The listener just forwards the click to calculate().
      this.calculateButton.addActionListener(new CalculateListener(this));

      // panel to hold the control panel stuff
      JPanel controlPanel = new JPanel();
      controlPanel.setLayout(new GridBagLayout());

      this.shapeCoeffsCheckBox.setSelected(shapeCoeffsSpinnerEnabled);
      this.shapeCoeffsCheckBox.addActionListener(new ShapeCoeffsToggleListener(this));
      // Sets the value loaded from preferences now that the spinner exists, so a saved manual
      // count reappears even if the checkbox is off.
      this.shapeCoeffsSpinner.setValue(nShapeCoeffsVal);
      // Replaces the tooltip set earlier in the constructor.
      this.shapeCoeffsSpinner.setToolTipText("<html>The number of coefficients that set the<br>allowed complexity of the ROI shape.<br>Setting a lower number results in smoother ROI shapes.");
      JPanel nShapeCoeffsPanel = new JPanel();
      nShapeCoeffsPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(nShapeCoeffsPanel,
                                   this.shapeCoeffsCheckBox,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(nShapeCoeffsPanel,
                                   this.shapeCoeffsLabel,
                                   0, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 10, 0, 5);
      GridBagConstrainer.constrain(nShapeCoeffsPanel,
                                   this.shapeCoeffsSpinner,
                                   1, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   0.5, 0.0,
                                   0, 0, 0, 0);

      // Attached before the saved time count is applied; setValue does not fire action events, so
      // the listener does not run during construction.
      this.periodicCheckBox.addActionListener(new PeriodicToggleListener(this));
      this.timeCoeffsCheckBox.setSelected(timeCoeffsSpinnerEnabled);
      this.timeCoeffsCheckBox.addActionListener(new TimeCoeffsToggleListener(this));
      // The saved count is written into the spinner whose limit was already chosen from the
      // periodic setting.
      this.timeCoeffsSpinner.setValue(nTimeCoeffsVal);
      this.timeCoeffsSpinner.setToolTipText("<html>The number of coefficients that determine the smoothness<br>of the change in ROI outline shape over time.<br>Setting a lower number causes more smoothing over time.");
      JPanel nTimeCoeffsPanel = new JPanel();
      nTimeCoeffsPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(nTimeCoeffsPanel,
                                   this.periodicCheckBox,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(nTimeCoeffsPanel,
                                   this.timeCoeffsCheckBox,
                                   0, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(nTimeCoeffsPanel,
                                   this.timeCoeffsLabel,
                                   0, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 10, 0, 5);
      GridBagConstrainer.constrain(nTimeCoeffsPanel,
                                   this.timeCoeffsSpinner,
                                   1, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   0.5, 0.0,
                                   0, 0, 0, 0);

      // controlPanel in a scrollpane
      // scrollpane panel
      JPanel scrollPanel = new JPanel();
      scrollPanel.setLayout(new GridBagLayout());
      // The control rows sit in a scroll pane so a small screen can still reach all of them.
      JScrollPane scrollPane = new JScrollPane(scrollPanel);

      // input images are only needed when not working on a displayed image
      if (this.imageDisplayer == null)
         GridBagConstrainer.constrain(scrollPanel,
                                      inputPanel,
                                      0, GridBagConstraints.RELATIVE,
                                      1, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.CENTER,
                                      1.0, 0.0,
                                      0, 0, 0, 0);

      GridBagConstrainer.constrain(scrollPanel,
                                   this.roiFileSelectionPanel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.CENTER,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(scrollPanel,
                                   nShapeCoeffsPanel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(scrollPanel,
                                   nTimeCoeffsPanel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      // The scroll pane is the only control-panel child with a vertical weight, so it takes any
      // extra height above the propagate button.
      GridBagConstrainer.constrain(controlPanel,
                                   scrollPane,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.BOTH,
                                   GridBagConstraints.CENTER,
                                   1.0, 1.0,
                                   0, 0, 0, 0);

      GridBagConstrainer.constrain(controlPanel,
                                   this.propagateButton,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.CENTER,
                                   0.0, 0.0,
                                   0, 0, 0, 0);

      // Holds the calculation chosen by the user; calculate() asks it for the calculation, and
      // setDefaults() and savePreferences() pass through to it.
      this.calculationPanel = new CalculationPanel(this, "/com/velsavia/apps/active");
      final JPanel calculationsPanel = new JPanel();
      calculationsPanel.setLayout(new GridBagLayout());
      calculationsPanel.setBorder(new TitledBorder("Propagated ROI Calculations"));
      GridBagConstrainer.constrain(calculationsPanel,
                                   this.calculationPanel,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.BOTH,
                                   GridBagConstraints.CENTER,
                                   1.0, 1.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(calculationsPanel,
                                   this.calculateButton,
                                   0, 1,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.CENTER,
                                   0.0, 0.0,
                                   0, 0, 0, 0);

      // The inherited do-it button is removed, because doIt() is empty and the propagate and
      // calculate buttons start the work instead.
      this.bottomPanel.remove(this.doItButton);
      // The control panel and the calculations panel both have vertical weight 1.0, so they share
      // extra height equally, while the bottom panel keeps its natural height.
      GridBagConstrainer.constrain(contentPane,
                                   controlPanel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.BOTH,
                                   GridBagConstraints.CENTER,
                                   1.0, 1.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(contentPane,
                                   calculationsPanel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.BOTH,
                                   GridBagConstraints.CENTER,
                                   1.0, 1.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(contentPane,
                                   this.bottomPanel,
                                   0, GridBagConstraints.RELATIVE,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.CENTER,
                                   1.0, 0.0,
                                   1, 1, 1, 1);

      // Packing first gives the real frame size that the centring below needs.
      this.pack();
      final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      final Dimension size = this.getSize();
      // Example: on a 1920x1080 screen a 600x800 frame in file mode is placed at (660, 140); in
      // viewer mode it always goes to (25, 50).
      if (this.imageDisplayer == null)
         this.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
      else
         this.setLocation(25, 50);

      FrameUtils.makeFullyVisible(this);

      } // constructor

   /**
    * Dummy implementation of doIt().
    */
   @Override
   public void doIt()
      {

      } // doIt()


   /**
    * Normally called by pressing the propagate button.
    */
   final void propagate()
      {
      // Only one of images and displayableImage is filled, depending on the mode; later steps test
      // images for null to pick the ROIPropagator constructor.
      ReadableImage[] images = null;
      DisplayableImage displayableImage = null;
      Integer nContrasts;
      boolean contiguousContrasts;

      if (this.imageDisplayer == null)
         try
            {
            // Any InvalidArgumentException from the panel stops propagation before the ROI file is
            // touched.
            images = this.contrastSelectionPanel.getInputImages(true);
            nContrasts = this.contrastSelectionPanel.getNContrasts();
            contiguousContrasts = this.contrastSelectionPanel.getContiguousContrasts();
            }
         catch (InvalidArgumentException iae)
            {
            this.showStatus("set input image(s)");
            this.showError(iae.getMessage());
            return;
            }
      else
         {
         // In viewer mode the number of contrasts is the frame count of the displayed image.
         displayableImage = this.imageDisplayer.getDisplayableImage();
         if (displayableImage == null)
            {
            this.showError("please load an image in the display");
            return;
            }
         nContrasts = displayableImage.getNFrames();
         // Contrasts, meaning time points, count as contiguous exactly when the panel reports that
         // slices are not contiguous.
         contiguousContrasts = !this.contiguousPanel.getContiguousSlices(); // timepoints
         }

      // read in the marker ROIs
      List<ROI> markerROIs = null;
      File markerROIFile = null;
      try
         {
         // A null file and an UnsetFileException both give the same message, so either way of
         // leaving the field empty is handled alike.
         markerROIFile = this.roiFileSelectionPanel.getFile();
         if (markerROIFile == null)
            {
            this.showError("please set the name for the ROI file that contains the ROIs to propagate");
            return;
            }
         }
      catch (UnsetFileException ufe)
         {
         this.showError("please set the name for the ROI file that contains the ROIs to propagate");
         return;
         }
      catch (FileNotFoundException fnfe)
         {
         this.showError("ROI file containing the ROIs to propagate not found");
         return;
         }
      catch (IOException ioe)
         {
         this.showError("ROI file containing the ROIs to propagate: " + ioe.getMessage());
         return;
         }
      // try-with-resources closes the stream on every exit, including the early return when the
      // file holds no ROIs.
      try (FileInputStream fis = new FileInputStream(markerROIFile))
         {
         markerROIs = ROI.getROIs(fis);
         // A null list and an empty list are both rejected, so the propagator always gets at least
         // one marker ROI.
         if (markerROIs == null || markerROIs.size() == 0)
            {
            this.showError("marker ROI file contains no ROIs");
            return;
            }
         } // try...
      catch (FileNotFoundException fnfe)
         {
         this.showError("could not read input ROIs from " + markerROIFile + ": file not found");
         return;
         }
      catch (IOException ioe)
         {
         this.showError("could not read input ROIs from " + markerROIFile + ": " + ioe.getMessage());
         return;
         }


      // Stays null until a constructor succeeds; the finally block checks it to decide whether to
      // restore the cursors.
      ROIPropagator roiPropagator = null;
      try
         {
         // read the boolean parameters
         this.busyCursors();
         final boolean periodic = this.periodicCheckBox.isSelected();

         // images is non-null only in file mode, so this picks the file-based constructor, which
         // also needs an output ROI file path.
         if (images != null)
            roiPropagator = new ROIPropagator(this,
                                              images,
                                              nContrasts,
                                              contiguousContrasts,
                                              markerROIs,
                                              this.chooseOutputFile(),
                                              getNShapeCoeffs(),
                                              periodic,
                                              getNTimeCoeffs(),
                                              strictMode);
         else
            roiPropagator = new ROIPropagator(this,
                                              displayableImage,
                                              markerROIs,
                                              this.imageDisplayer,
                                              nContrasts,
                                              contiguousContrasts,
                                              getNShapeCoeffs(),
                                              periodic,
                                              getNTimeCoeffs());
         // The frame is disabled while the worker runs, and registering the worker lets quit()
         // stop it through stopActionWorkers().
         this.setEnabled(false);
         this.addActionWorker(roiPropagator);
         this.showStatus("ROI propagation started ...");
         // execute() returns straight away; the propagation itself continues in the background.
         roiPropagator.execute();  // start the background process

         } // try
      catch (Throwable t)
         {
         // close input images
         if (images != null)
            for (ReadableImage image : images)
               try
                  {
                  // Close failures are ignored, so every image still gets its close attempt and
                  // the original error is still reported.
                  image.close();
                  }
               catch (InvalidImageException | IOException e)
                  {
                  // not much we can do here - swallow it
                  }

         // An AlreadyProcessedException ends propagation quietly, with no error shown.
         if (t instanceof AlreadyProcessedException)
            return;

         this.showError(t.getMessage());
         }
      finally
         {
         // The cursors are restored here in every case except viewer mode with a constructed
         // worker.
         if (this.imageDisplayer == null || roiPropagator == null) // i.e. no worker thread yet
            this.readyCursors();
         }

      } // propagate()


   /**
    * Normally called by the calculate button.
    */
   final void calculate()
      {
      // Stays null until the worker is built; the finally block tests it in the same way as
      // propagate().
      CalculationWorker calculationWorker = null;
      try
         {
         // read the calculation properties
         this.busyCursors();
         // The calculation is read before the ROIs, so an invalid calculation setting is reported
         // through the InvalidArgumentException catch before any ROI checks run.
         ROICalculation calculation = this.calculationPanel.getCalculation();

         // read the propagated ROIs from the displayed image
         if (this.imageDisplayer != null)
            {
            // get ROIs from the image
            final DisplayableImage displayableImage = this.imageDisplayer.getDisplayableImage();
            // Without a displayed image the ROIs cannot be read, so the method stops and the
            // finally block resets the cursors.
            if (displayableImage == null)
               {
               this.showError("no image is loaded");
               return;
               }
            // Example: an image with 1 frame and 20 slices is treated as 20 time points of a
            // single slice, so nContrasts becomes 20 and nSlices becomes 1.
            int nContrasts = displayableImage.getNFrames();
            int nSlices = displayableImage.getNSlices();
            if (nContrasts == 1)
               {
               // can only be a single time series
               nContrasts = displayableImage.getNSlices();
               nSlices = 1;
               }

            // read existing ROIs from the image
            boolean contiguousContrasts = !this.contiguousPanel.getContiguousSlices();
            // The viewer must implement CanAddROIToFrame for this cast; a ClassCastException is
            // not among the exceptions caught below.
            List<ROI> roiList = ((CanAddROIToFrame)this.imageDisplayer).getROIs();
            if (roiList == null || roiList.size() == 0)
               {
               this.showError("image has no ROIs");
               return;
               }
            // The result is indexed as [slice][time point][roi], which is how the checks below
            // walk it; no MonitorWorker is passed, so no progress is reported.
            propagatedROIs = ROIPropagator.sortROIs(roiList, nContrasts, nSlices, contiguousContrasts, (MonitorWorker)null);
            if (propagatedROIs == null)
               {
               this.showError("ROIs have not yet been propagated");
               return;
               }
            // sanity checks
            for (int s = 0; s < nSlices; s++)
               {
               // The ROI count at the first time point of each slice is the reference that every
               // other time point in that slice must match.
               final int tCount = propagatedROIs[s].length;
               if (tCount == 0)
                  {
                  this.showError("image has no ROIs");
                  return;
                  }
               // A null first entry gives a reference count of 0, which the t = 0 pass then
               // reports as a time point with no ROIs.
               final int nROIs = propagatedROIs[s][0] == null ? 0 : propagatedROIs[s][0].length;
               for (int t = 0; t < tCount; t++)
                  {
                  if (propagatedROIs[s][t] == null)
                     {
                     this.showError("slice " + (s + 1) + ", time point " + (t + 1) + " does not have the correct number of ROIs (" + nROIs + "), it has none");
                     return;
                     }
                  if (propagatedROIs[s][t].length != nROIs)
                     {
                     this.showError("slice " + (s + 1) + ", time point " + (t + 1) + " does not have the correct number of ROIs (" + nROIs + "), it has " + propagatedROIs[s][t].length);
                     return;
                     }
                  for (int roi = 0; roi < nROIs; roi++)
                     {
                     if (propagatedROIs[s][t][roi] == null)
                        {
                        this.showError("time point " + (t + 1) + " does not have the correct number of ROIs (" + nROIs + "), it has " + Integer.toString(roi + 1));
                        return;
                        }
                     // Each ROI gets a flat slice index. Example with tCount 10 and nSlices 3, s =
                     // 1, t = 4: contiguous gives 1*10+4 = 14, interleaved gives 4*3+1 = 13.
                     if (contiguousContrasts)
                        propagatedROIs[s][t][roi].setSlice((s * tCount) + t);
                     else
                        propagatedROIs[s][t][roi].setSlice((t * nSlices) + s);
                     }
                  }
               }

            } // if getting ROIs from image

         // In file mode the branch above is skipped and the worker gets the propagatedROIs field
         // as it stands.
         calculationWorker = new CalculationWorker(this,
                                                   propagatedROIs,
                                                   calculation,
                                                   this.imageDisplayer);

         // As in propagate(), the frame is disabled and the worker is registered so quit() can
         // stop it.
         this.setEnabled(false);
         this.addActionWorker(calculationWorker);
         this.showStatus("ROI calculation started ...");
         calculationWorker.execute();  // start the background process
         } // try
      catch (InvalidArgumentException iae)
         {
         // Each checked failure is shown to the user, and the finally block still restores the
         // cursors because no worker was started.
         this.showError(iae.getMessage());
         return;
         }
      catch (InvalidImageException iie)
         {
         this.showError(iie.getMessage());
         return;
         }
      catch (ROIException re)
         {
         this.showError(re.getMessage());
         return;
         }
      catch (CancelledException wie)
         {
         // A cancel is only shown on the status line and is not treated as an error.
         this.showStatus("cancelled");
         return;
         }
      finally
         {
         // Same rule as propagate(): the cursors stay busy only in viewer mode once a worker
         // exists.
         if (this.imageDisplayer == null || calculationWorker == null) // i.e. no worker thread yet
            this.readyCursors();
         }

      } // calculate()


   /**
    * Gets the output ROI file path from the user, if required.
    *
    * @return the output ROI file path, or null if working on a displayed image.
    * @throws InvalidArgumentException if the output file name could not be set.
    */
   private String chooseOutputFile()
           throws InvalidArgumentException
      {
      // In viewer mode no dialog is shown and the method stores and returns null.
      String outputROIPath = null;
      if (this.imageDisplayer == null)
         {
         // request output file name for new ROIs
         ROIFileChooser outputROIFileChooser = new ROIFileChooser(true, (String)null);
         // Any answer other than approve, including closing the dialog, is treated as a cancel and
         // thrown as an InvalidArgumentException with the message "cancelled".
         if (outputROIFileChooser.showDialog(this, "Select Output ROI File") == JFileChooser.APPROVE_OPTION)
            outputROIPath = outputROIFileChooser.getSelectedFile().getPath();
         else // cancelled
            throw new InvalidArgumentException("cancelled");
         }
      // The chosen path is stored so readPropagatedROIs can open its chooser at the file just
      // written.
      this.outputROIPath = outputROIPath;
      return outputROIPath;

      } // chooseOutputFile()


   /**
    * Read in the ROIs from file the user chooses.
    *
    * @return the list of input ROIs.
    * @throws InvalidArgumentException if there was a problem reading the ROIs from the file.
    * @throws CancelledException       if the user cancelled the operation.
    */
   private List<ROI> readPropagatedROIs()
           throws CancelledException, InvalidArgumentException
      {
      String roiPath;

      // The chooser starts at the last output path, or with none if chooseOutputFile has not
      // stored one.
      ROIFileChooser propagatedROIFileChooser = new ROIFileChooser(false, this.outputROIPath);
      // Cancelling here throws CancelledException rather than InvalidArgumentException, so callers
      // can tell a cancel from a read failure.
      if (propagatedROIFileChooser.showDialog(this, "Select propagated ROI File") == JFileChooser.APPROVE_OPTION)
         roiPath = propagatedROIFileChooser.getSelectedFile().getPath();
      else // cancelled
         throw new CancelledException("cancelled");

      // read the ROIs
      List<ROI> roiList = null;
      // try-with-resources closes the file even when the empty-list check throws.
      try (FileInputStream fis = new FileInputStream(roiPath))
         {
         roiList = ROI.getROIs(fis);
         if (roiList == null || roiList.size() == 0)
            throw new InvalidArgumentException("propagated ROI file contains no ROIs");
         } // try...
      catch (FileNotFoundException fnfe)
         {
         // Read failures are wrapped in InvalidArgumentException with the path in the message, so
         // callers only need to show the message.
         throw new InvalidArgumentException("could not read propagated ROIs from " + roiPath + ": file not found");
         }
      catch (IOException ioe)
         {
         throw new InvalidArgumentException("could not read propagated ROIs from " + roiPath + ": " + ioe.getMessage());
         }

      return roiList;

      } // readPropagatedROIs()


   /**
    * Enable or disable the frame.
    *
    * @param enable true to enable, false to disable.
    */
   @Override
   public void setEnabled(boolean enable)
      {
      // The contrast panel exists only in file mode, so it is skipped in viewer mode.
      if (this.contrastSelectionPanel != null)
         this.contrastSelectionPanel.setEnabled(enable);

      this.propagateButton.setEnabled(enable);
      this.calculateButton.setEnabled(enable);

      // In viewer mode the viewer's slice control is also switched: disabling the frame enables it
      // exactly when saveToDiskButton is selected, and enabling the frame turns it off.
      if (this.imageDisplayer != null)
         {
         if (!enable)
            {
            this.imageDisplayer.setSliceEnabled(this.saveToDiskButton.isSelected());
            }
         else
            this.imageDisplayer.setSliceEnabled(false);
         }
      } // setEnabled()


   /**
    * Get the number of shape coefficients set in the frame.
    *
    * @return the number of shape coefficients, or null if the user wishes them calculated from the ROI.
    */
   Integer getNShapeCoeffs()
      {
      // Example: with the checkbox cleared this returns null even if the spinner shows 40, and the
      // propagator then derives the count from the input ROI shape.
      if (this.shapeCoeffsCheckBox.isSelected())
         return (Integer)this.shapeCoeffsSpinner.getValue();

      return null;
      }


   /**
    * Get the number of time coefficients set in the frame.
    *
    * @return the number of time coefficients, or null if there will be one per time point.
    */
   Integer getNTimeCoeffs()
      {
      // Null here means one time coefficient per time point, regardless of the spinner value.
      if (this.timeCoeffsCheckBox.isSelected())
         return (Integer)this.timeCoeffsSpinner.getValue();

      return null;
      }


   /**
    * Clear up resources allocated while processing, ready to quit.
    */
   public void quit()
      {
      // Workers registered by propagate() and calculate() are stopped before the quit flag is set.
      this.stopActionWorkers();
      this.quitMe = true;
      this.showStatus("");

      } // quit()


   /**
    * Set default values for the various fields in the frame.
    */
   @Override
   public void setDefaults()
      {
      // Resets the inherited fields first, then this frame's controls, then the calculation panel.
      super.setDefaults();
      this.shapeCoeffsCheckBox.setSelected(false);
      this.shapeCoeffsSpinner.setValue(DEFAULT_SHAPE_COEFFS);
      this.timeCoeffsCheckBox.setSelected(false);
      this.periodicCheckBox.setSelected(false);
      // The spinner is reset to DEFAULT_TIME_COEFFS, which fits under both the periodic and the
      // non-periodic maximum.
      this.timeCoeffsSpinner.setValue(DEFAULT_TIME_COEFFS);
      this.calculationPanel.setDefaults();
      this.showStatus("defaults set");

      } // setDefaults()


   /**
    * Save the settings of all the panels in the dialog.
    *
    * @param preferences Preferences to store the settings in.
    * @throws InvalidArgumentException if there was a problem reading from a panel (should never happen here)
    */
   @Override
   public void savePreferences(final Preferences preferences)
           throws InvalidArgumentException
      {
      // Counts are only written when their checkbox is selected, so a count saved earlier is kept
      // while the manual setting is off.
      super.savePreferences(preferences);
      preferences.putBoolean(SHAPE_COEFFS_PREF, this.shapeCoeffsCheckBox.isSelected());
      // getNShapeCoeffs returns a non-null value here because the checkbox is selected, so
      // unboxing it for putInt has a value.
      if (this.shapeCoeffsCheckBox.isSelected())
         preferences.putInt(N_SHAPE_COEFFS_PREF, this.getNShapeCoeffs());
      preferences.putBoolean(PERIODIC_PREF, this.periodicCheckBox.isSelected());
      preferences.putBoolean(TIME_COEFFS_PREF, this.timeCoeffsCheckBox.isSelected());
      // Same rule as for the shape count: the time count is stored only when set manually.
      if (this.timeCoeffsCheckBox.isSelected())
         preferences.putInt(N_TIME_COEFFS_PREF, this.getNTimeCoeffs());
      // The calculation panel saves into the same preferences node as the frame.
      this.calculationPanel.savePreferences(preferences);
      this.showStatus("settings saved");

      } // savePreferences()


   /**
    * Show or hide this Component depending on the value of parameter visible.
    *
    * @param visible true to show, false to hide.
    */
   @Override
   public void setVisible(boolean visible)
      {
      super.setVisible(visible);
      // The fields are cleared only if the frame really ended up hidden after the superclass call,
      // and only when the user preference asks for it.
      if (!visible)
         if (!this.isVisible())
            {
            if (Util.getPreferredClearInputFieldOnToolClose())
               {
               // In viewer mode there is no contrast panel, so only the ROI file field is cleared.
               if (this.contrastSelectionPanel != null)
                  this.contrastSelectionPanel.clearFiles();
               this.roiFileSelectionPanel.setFile((File)null);
               }
            }
      }


   /**
    * Sets the status line at the bottom of this dialog.
    *
    * @param statusString The new text in the status line.
    */
   @Override
   public void showStatus(final String statusString)
      {
      // Every status message gets this prefix; for example showStatus("cancelled") shows "ROI
      // Propagate: cancelled".
      this.statusText.setText("ROI Propagate: " + statusString);

      } // showStatus()


   } // RoiPropagatorFrame class
