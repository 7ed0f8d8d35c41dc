package com.velsavia.apps.cord;

import com.velsavia.display.DisplayableImage;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIFileChooser;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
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
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A class for the Cord Finder frame.
 */
public final class CordFinderFrame extends ImageOrganiserFrame
                                   implements PreferencesSettable
{
  /**
   * Keys for the Java Preferences.
   */
  private static final String CORD_DIAMETER_KEY = "cordDiameter";
  private static final String N_COEFFS_KEY = "nCoeffs";
  private static final String POLY_ORDER_KEY = "polyOrder";
  private static final String HYPOINTENSE_KEY = "hypointense";
  private static final String UNFOLDED_IMAGE_KEY = "unfoldedImage";
  private static final String FULL_FOV_UNFOLDED_IMAGE_KEY = "fullFoVUnfoldedImage";
  private static final String WRITE_VRML_KEY = "writeVRML";

  // below are the GUI components

  private final InputImageSelectionPanel inputImagePanel;   // lets the user select the input multiSlice image
  private final ROIFileSelectionPanel roiFileSelectionPanel;   // lets the user select the file with marker ROIs
  private final JTextField diameterField = new JTextField();
  /**
   * Range is 1 to 32, starting at 32. getNCoeffs relies on the model holding Integer values.
   */
  private final JSpinner nCoeffsSpinner = new JSpinner(new SpinnerNumberModel(32, 1, 32, 1));
  /**
   * Range is 0 to 12, starting at 12.
   */
  private final JSpinner polyOrderSpinner = new JSpinner(new SpinnerNumberModel(12, 0, 12, 1));
  private final JCheckBox hypointenseCheckBox = new JCheckBox("Cord is hypointense to CSF");
  private final JTextField firstSliceField = new JTextField(4);
  private final JTextField lastSliceField = new JTextField(4);
  private final JButton findCordButton = new JButton("Find Cord");
  private final JButton calculateButton = new JButton("Calculate");
  private final JCheckBox unfoldCheckBox = new JCheckBox("Create an unfolded image of the spinal cord");
  private final JCheckBox fullFoVCheckBox = new JCheckBox("Unfolded image should have full field-of-view");
  private final JCheckBox vrmlCheckBox = new JCheckBox("Write cord shape to a VRML (virtual reality modelling language) file");

  private String outputRoiFileName = null;         // last chosen output ROI file name

  /**
   * Constructor - creates the form.
   */
  public CordFinderFrame()
  {
    // Passing a null viewer gives standalone mode with its own input image panel.
    this((ImageViewer)null);
  }

  /**
   * Constructor - creates the form.
   */
  public CordFinderFrame(ImageViewer imageDisplayer)
  {
    super("Cord Finder", "/com/velsavia/apps/cord");
    if (imageDisplayer != null)
      this.setTitle("Cord Finder (" + imageDisplayer.getTitle() + ")");
    this.setActionDescription("Cord finding");
    this.doneButton.setToolTipText("Finish with Cord Finder");

    this.setIconImages(CordIconProvider.getIcons());

    // A null viewer means standalone mode. This field decides whether the input image panel exists
    // and which worker constructor is used.
    this.imageDisplayer = imageDisplayer;

    // get the preferences
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/cord");
    // These fallback values must match those in setDefaults: 8.0 mm diameter, 32 coefficients and
    // order 12.
    float cordDiameter = prefs.getFloat(CORD_DIAMETER_KEY, 8.0F);
    int nCoeffs = prefs.getInt(N_COEFFS_KEY, 32);
    int polyOrder = prefs.getInt(POLY_ORDER_KEY, 12);
    boolean hypointense = prefs.getBoolean(HYPOINTENSE_KEY, false);
    boolean unfoldedImage = prefs.getBoolean(UNFOLDED_IMAGE_KEY, false);
    boolean fullFoVUnfoldedImage = prefs.getBoolean(FULL_FOV_UNFOLDED_IMAGE_KEY, false);
    boolean writeVMRL = prefs.getBoolean(WRITE_VRML_KEY, false);

    // set up the content pane
    Container contentPane = this.getContentPane();
    contentPane.setLayout(new GridBagLayout());

    // the main panel that lets the user choose the image
    JPanel imageSelectionPanel = new JPanel();
    imageSelectionPanel.setBorder(new TitledBorder("Axial cord image"));
    imageSelectionPanel.setLayout(new GridBagLayout());

    // set up the ROI file selection panel
    this.roiFileSelectionPanel = new ROIFileSelectionPanel(this, "contains the centroid Marker ROIs");
    this.roiFileSelectionPanel.setBorder(new TitledBorder("Centroid Marker ROIs"));
    this.roiFileSelectionPanel.setToolTipText("contains the marker ROIs that mark the centroids of the cord");

    // set up the input image selection - but only if this is a standalone application
    if (this.imageDisplayer == null)
    {
      // inputImagePanel is null in ImageDisplay mode. Every use of it must be guarded or reached
      // only in standalone mode.
      this.inputImagePanel = new InputImageSelectionPanel(this);
      GridBagConstrainer.constrain(imageSelectionPanel,
                                   this.inputImagePanel,
                                   GridBagConstraints.RELATIVE, 0,    // gridx, gridy
                                   1, 1,                   // gridwidth, gridheight
                                   GridBagConstraints.HORIZONTAL,   // fill
                                   GridBagConstraints.CENTER,       // anchor
                                   1.0, 0.0,               // weightx, weighty
                                   0, 0, 0, 0);            // insets
    }
    else // applet in ImageDisplay
    {
      this.inputImagePanel = null;
    }

    // the button to start the cord finding
    this.findCordButton.setMargin(ComponentUtils.NULL_INSETS);
    this.findCordButton.setToolTipText("Find the spinal cord in this image");
    this.findCordButton.addActionListener(new FindButtonListener(this));

    // the button to start the calculation of cord area
    this.calculateButton.setMargin(ComponentUtils.NULL_INSETS);
    this.calculateButton.setToolTipText("Calculate the spinal cord area and volume");
    this.calculateButton.addActionListener(new CalculateButtonListener(this));

    // the main panel that lets the user choose the options
    JPanel optionsPanel = new JPanel();
    optionsPanel.setBorder(new TitledBorder("Cord finding settings"));
    optionsPanel.setLayout(new GridBagLayout());

    // a label to go with the diameter field
    JLabel diameterLabel = new JLabel("Nominal cord diameter:");
    diameterLabel.setToolTipText("Set the nominal cord diameter");

    // the diameter field
    this.diameterField.setText(Float.toString(cordDiameter));
    this.diameterField.setToolTipText("<html>The nominal cord diameter<br>(used initialise the cord model)");

    // a panel to lay out the diameter label and field
    JPanel diameterPanel = new JPanel();
    diameterPanel.setLayout(new GridBagLayout());

    GridBagConstrainer.constrain(diameterPanel,
                                 diameterLabel,
                                 0, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL, // fill
                                 GridBagConstraints.WEST,        // anchor
                                 1.0, 0.0,                       // weightx, weighty
                                 0, 0, 0, 5);

    GridBagConstrainer.constrain(diameterPanel,
                                 this.diameterField,
                                 1, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL, // fill
                                 GridBagConstraints.WEST,        // anchor
                                 1.0, 0.0,                       // weightx, weighty
                                 0, 0, 0, 0);

    GridBagConstrainer.constrain(diameterPanel,
                                 new JLabel("mm"),
                                 2, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.NONE,       // fill
                                 GridBagConstraints.WEST,        // anchor
                                 0.0, 0.0,                       // weightx, weighty
                                 0, 0, 0, 0);

    // This filler has the largest weight and takes most of the spare width, so the diameter field
    // does not stretch across the row.
    GridBagConstrainer.constrain(diameterPanel,
                                 new JPanel(),
                                 3, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL, // fill
                                 GridBagConstraints.WEST,        // anchor
                                 2.0, 0.0,                       // weightx, weighty
                                 0, 0, 0, 0);

    // the cord hypointense check box
    this.hypointenseCheckBox.setSelected(hypointense);
    this.hypointenseCheckBox.setToolTipText("<html>Select if this is a T<sub><smaller>2</smaller></sub>-weighted image<br>" +
                                            "and the cord is hypointense to the CSF");

    this.firstSliceField.setToolTipText("<html>To output cord outline ROIs over a specific slice range, enter the first<br>" +
                                        " slice on which to output ROIs here.<br>" +
                                        "Leave blank to output starting at the first slice where a Marker is placed.");
    this.lastSliceField.setToolTipText("<html>To output cord outline ROIs over a specific slice range, enter the last<br>" +
                                       " slice on which to output ROIs here.<br>" +
                                       "Leave blank to output ending at the last slice where a Marker is placed.");

    this.unfoldCheckBox.setSelected(unfoldedImage);
    this.unfoldCheckBox.setToolTipText("<html>Select if you want an unfolded image of the cord to be created");

    this.fullFoVCheckBox.setSelected(fullFoVUnfoldedImage);
    this.fullFoVCheckBox.setToolTipText("<html>Select if you want an unfolded image of the cord to be written<br>" +
                                        "with the full FoV in the A-P and L-R directions");
    this.unfoldCheckBox.addActionListener(new UnfoldCheckListener(this));
    // setSelected fires no ActionEvent, so the listener above will not run for the restored state.
    // The enabled state is synced by hand here.
    this.updateFullFoVEnabled();

    this.vrmlCheckBox.setSelected(writeVMRL);
    this.vrmlCheckBox.setToolTipText("<html>Select if you want the 3-D shape of the cord to<br>" +
                                    "be written to a VRML (Virtual Reality Modeling Language)<br>" +
                                    "file that can later be loaded into the 3-D viewer");

    // set up spinners
    this.nCoeffsSpinner.setValue(nCoeffs);
    this.nCoeffsSpinner.setToolTipText("<html>The number of coefficients that set the<br>" +
                                       "allowed complexity of the cord outline shape");

    JPanel nCoeffPanel = new JPanel();
    nCoeffPanel.setLayout(new GridBagLayout());

    GridBagConstrainer.constrain(nCoeffPanel,
                                 new JLabel("Number of shape coefficients:"),
                                 0, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL, // fill
                                 GridBagConstraints.WEST,        // anchor
                                 1.0, 0.0,                       // weightx, weighty
                                 0, 0, 0, 5);

    GridBagConstrainer.constrain(nCoeffPanel,
                                 this.nCoeffsSpinner,
                                 1, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL, // fill
                                 GridBagConstraints.WEST,        // anchor
                                 0.5, 0.0,                       // weightx, weighty
                                 0, 0, 0, 0);

    this.polyOrderSpinner.setValue(polyOrder);
    this.polyOrderSpinner.setToolTipText("<html>The order of the polynomial variation of the<br>" +
                                         "shape coefficients along the cord");

    JPanel polyOrderPanel = new JPanel();
    polyOrderPanel.setLayout(new GridBagLayout());

    GridBagConstrainer.constrain(polyOrderPanel,
                                 new JLabel("Order of longitutudinal variation:"),
                                 0, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.NONE,       // fill
                                 GridBagConstraints.WEST,        // anchor
                                 1.0, 0.0,                       // weightx, weighty
                                 0, 0, 0, 5);

    GridBagConstrainer.constrain(polyOrderPanel,
                                 this.polyOrderSpinner,
                                 1, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL, // fill
                                 GridBagConstraints.WEST,        // anchor
                                 0.5, 0.0,                       // weightx, weighty
                                 0, 0, 0, 0);


    // set up the panel with the first and last slice fields
    JPanel sliceRangePanel = new JPanel();

    sliceRangePanel.setLayout(new GridBagLayout());

    GridBagConstrainer.constrain(sliceRangePanel,
                                 new JLabel("First slice for output ROIs:"),
                                 0, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.NONE,       // fill
                                 GridBagConstraints.WEST,        // anchor
                                 1.0, 0.0,                       // weightx, weighty
                                 0, 0, 0, 5);               // insets

    GridBagConstrainer.constrain(sliceRangePanel,
                                 this.firstSliceField,
                                 1, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL, // fill
                                 GridBagConstraints.WEST,        // anchor
                                 0.5, 0.0,                       // weightx, weighty
                                 0, 0, 0, 0);               // insets

    GridBagConstrainer.constrain(sliceRangePanel,
                                 new JLabel("Last slice for output ROIs:"),
                                 2, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.NONE,       // fill
                                 GridBagConstraints.WEST,        // anchor
                                 1.0, 0.0,                       // weightx, weighty
                                 0, 10, 0, 5);               // insets

    GridBagConstrainer.constrain(sliceRangePanel,
                                 this.lastSliceField,
                                 3, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL, // fill
                                 GridBagConstraints.WEST,        // anchor
                                 0.5, 0.0,                       // weightx, weighty
                                 0, 0, 0, 0);               // insets

    // add all the options
    GridBagConstrainer.constrain(optionsPanel,
                                 this.roiFileSelectionPanel,
                                 0, 0,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.BOTH,         // fill
                                 GridBagConstraints.CENTER,       // anchor
                                 1.0, 1.0,               // weightx, weighty
                                 0, 0, 0, 0);            // insets


    GridBagConstrainer.constrain(optionsPanel,
                                 diameterPanel,
                                 0, 1,               // gridx, gridy
                                 1, 1,               // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL,   // fill
                                 GridBagConstraints.WEST,         // anchor
                                 1.0, 0.0,                        // weightx, weighty
                                 0, 0, 0, 0);                     // insets

    GridBagConstrainer.constrain(optionsPanel,
                                 nCoeffPanel,
                                 0, 2,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL,   // fill
                                 GridBagConstraints.WEST,         // anchor
                                 1.0, 0.0,                        // weightx, weighty
                                 0, 0, 0, 0);                     // insets

    GridBagConstrainer.constrain(optionsPanel,
                                 polyOrderPanel,
                                 0, 3,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL,   // fill
                                 GridBagConstraints.WEST,         // anchor
                                 1.0, 0.0,                        // weightx, weighty
                                 0, 0, 0, 0);                     // insets

    GridBagConstrainer.constrain(optionsPanel,
                                 this.hypointenseCheckBox,
                                 0, 4,                   // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.NONE,       // fill
                                 GridBagConstraints.WEST,        // anchor
                                 0.0, 0.0,                       // weightx, weighty
                                 0, 0, 0, 0);                     // insets

    GridBagConstrainer.constrain(optionsPanel,
                                 sliceRangePanel,
                                 0, 5,               // gridx, gridy
                                 1, 1,               // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL,   // fill
                                 GridBagConstraints.WEST,         // anchor
                                 0.0, 0.0,                        // weightx, weighty
                                 0, 0, 0, 0);                     // insets


    // This empty panel takes the spare height, pushing the Find Cord button to the bottom of the
    // options panel.
    GridBagConstrainer.constrain(optionsPanel,
                                 new JPanel(),
                                 0, 6,               // gridx, gridy
                                 1, 1,               // gridwidth, gridheight
                                 GridBagConstraints.BOTH,         // fill
                                 GridBagConstraints.WEST,         // anchor
                                 1.0, 1.0,                        // weightx, weighty
                                 0, 0, 0, 0);                     // insets

    // the button to start the cord finding
    GridBagConstrainer.constrain(optionsPanel,
                                 this.findCordButton,
                                 0, 7,               // gridx, gridy
                                 1, 1,               // gridwidth, gridheight
                                 GridBagConstraints.NONE,         // fill
                                 GridBagConstraints.CENTER,       // anchor
                                 0.0, 0.0,                        // weightx, weighty
                                 0, 0, 0, 0);                     // insets

    // the cord area/volume calculation panel
    JPanel areaPanel = new JPanel();
    areaPanel.setLayout(new GridBagLayout());
    areaPanel.setBorder(new TitledBorder("Calculation of cord area/volume"));

    // the checkbox to request unfolding of the image
    GridBagConstrainer.constrain(areaPanel,
                                 this.unfoldCheckBox,
                                 0, 0,               // gridx, gridy
                                 1, 1,               // gridwidth, gridheight
                                 GridBagConstraints.NONE,     // fill
                                 GridBagConstraints.WEST,     // anchor
                                 0.0, 0.0,                    // weightx, weighty
                                 0, 0, 0, 0);                 // insets

    // The left inset of 20 indents this box under the unfold box it depends on.
    GridBagConstrainer.constrain(areaPanel,
                                 this.fullFoVCheckBox,
                                 0, 1,               // gridx, gridy
                                 1, 1,               // gridwidth, gridheight
                                 GridBagConstraints.NONE,     // fill
                                 GridBagConstraints.WEST,     // anchor
                                 0.0, 0.0,                    // weightx, weighty
                                 0, 20, 0, 0);                 // insets

    // the checkbox to request the cord shape to be written to a VRML file
    GridBagConstrainer.constrain(areaPanel,
                                 this.vrmlCheckBox,
                                 0, 2,               // gridx, gridy
                                 1, 1,               // gridwidth, gridheight
                                 GridBagConstraints.NONE,        // fill
                                 GridBagConstraints.WEST,        // anchor
                                 0.0, 0.0,                       // weightx, weighty
                                 0, 0, 0, 0);                    // insets

    // This empty panel takes the spare height, keeping the Calculate button at the bottom.
    GridBagConstrainer.constrain(areaPanel,
                                 new JPanel(),
                                 0, 3,               // gridx, gridy
                                 1, 1,               // gridwidth, gridheight
                                 GridBagConstraints.BOTH,         // fill
                                 GridBagConstraints.CENTER,       // anchor
                                 1.0, 1.0,                        // weightx, weighty
                                 0, 0, 0, 0);                     // insets

    GridBagConstrainer.constrain(areaPanel,
                                 this.calculateButton,
                                 0, 4,           // gridx, gridy
                                 1, 1,              // gridwidth, gridheight
                                 GridBagConstraints.NONE,         // fill
                                 GridBagConstraints.CENTER,       // anchor
                                 0.0, 0.0,                     // weightx, weighty
                                 0, 0, 0, 0);                     // insets

    // doIt is empty. Work is started only by the Find Cord and Calculate buttons, so the inherited
    // Do-it button is removed.
    this.bottomPanel.remove(this.doItButton); // get rid of the Do-it Button

    // pack into the main area
    if (this.imageDisplayer == null)
      GridBagConstrainer.constrain(contentPane,
                                   imageSelectionPanel,
                                   0, GridBagConstraints.RELATIVE,    // gridx, gridy
                                   1, 1,                   // gridwidth, gridheight
                                   GridBagConstraints.HORIZONTAL,   // fill
                                   GridBagConstraints.CENTER,       // anchor
                                   1.0, 0.0,               // weightx, weighty
                                   0, 0, 0, 0);            // insets
    // RELATIVE gridy stacks the rows in the order added. In ImageDisplay mode the image selection
    // row is skipped.
    GridBagConstrainer.constrain(contentPane,
                                 optionsPanel,
                                 0, GridBagConstraints.RELATIVE,    // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.BOTH,         // fill
                                 GridBagConstraints.CENTER,       // anchor
                                 1.0, 1.0,               // weightx, weighty
                                 0, 0, 0, 0);            // insets

    GridBagConstrainer.constrain(contentPane,
                                 areaPanel,
                                 0, GridBagConstraints.RELATIVE,    // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.BOTH,         // fill
                                 GridBagConstraints.CENTER,       // anchor
                                 1.0, 1.0,               // weightx, weighty
                                 0, 0, 0, 0);            // insets

    // add the bottom panel
    GridBagConstrainer.constrain(contentPane,
                                 this.bottomPanel,
                                 0, GridBagConstraints.RELATIVE,    // gridx, gridy
                                 1, 1,                   // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL,   // fill
                                 GridBagConstraints.CENTER,       // anchor
                                 1.0, 0.0,               // weightx, weighty
                                 1, 1, 1, 1);            // insets

    // pack must come before getSize so that centring uses the real frame size. For example, a
    // 1920x1080 screen and a 600x800 frame give location (660, 140).
    this.pack();

    // set location
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = this.getSize();
    // A standalone frame is centred on the screen. Inside ImageDisplay it is placed near the top
    // left instead.
    if (this.imageDisplayer == null)
      this.setLocation((screenSize.width-frameSize.width)/2,(screenSize.height-frameSize.height)/2);
    else
      this.setLocation(25, 50); // just in from the top, left corner
    FrameUtils.makeFullyVisible(this);
  }

  /**
   * Method that we must override.
   */
  public void doIt()
  {
  }

  /**
   * Starts finding the cord.
   */
  final void findCord()
  {
    // Exactly one of these two is set, according to whether imageDisplayer is null.
    ReadableImage readableImage = null;     // if we are not an ImagePlugin, this is the open input image
    DisplayableImage displayableImage = null;    // if we are an ImagePlugin, this is the open input image

    // get the input image
    if (this.imageDisplayer == null)  // stand alone application
    {
      try
      {
        readableImage = inputImagePanel.getReadableImage();
      } catch (UnsetImageException ex)
      {
        this.showStatus("set input image");
        this.showError("set the input image");
        return;
      }
      catch (InvalidImageException ex)
      {
        this.showStatus("couldn't open input image");
        this.showError("could not open input image: " + ex.getMessage());
        return;
      }
    }
    else // we are in ImageDisplay
    {
      // In ImageDisplay mode the image comes from the viewer, and there may be none loaded.
      displayableImage = this.imageDisplayer.getDisplayableImage();
      if (displayableImage == null)
      {
        this.showError("load an image in the display");
        return;
      }
    }

    File roiFile;
    try
    {
      roiFile = this.roiFileSelectionPanel.getFile();
      if (roiFile == null)
        this.showError("set the name for the ROI file that contains the cord centroid markers");
    }
    catch (UnsetFileException ex)
    {
      this.showError("set the name for the ROI file that contains the cord centroid markers");
      return;
    }
    catch (FileNotFoundException e)
    {
      this.showError("ROI file containing centroid Marker ROIs not found");
      return;
    }
    catch (IOException e)
    {
      this.showError("ROI file containing centroid Marker ROIs: " + e.getMessage());
      return;
    }

    List<ROI> centreRois;
    // Try-with-resources closes the stream on every path, including the early return for an empty
    // file.
    try (FileInputStream roisIs = new FileInputStream(roiFile))
    {
      centreRois = ROI.getROIs(roisIs);
      // A file that parses but holds no ROIs is rejected, so the worker always gets at least one
      // marker.
      if (centreRois == null || centreRois.size() == 0)
      {
        this.showError("marker ROI file contains no ROIs");
        return;
      }
    }
    catch (FileNotFoundException e)
    {
      this.showError("could not read cord marker ROIs from " + roiFile + ": file not found");
      return;
    }
    catch (IOException e)
    {
      this.showError("could not read cord marker ROIs from " + roiFile + ": " + e.getMessage());
      return;
    }

    CordFinder3 cordFinder = null;
    try
    {
      this.busyCursors();

      // create the cord finding worker
      if (readableImage != null) // we are not an ImagePlugin: get the image from the file
      {
        // Arguments are evaluated left to right. Bad slice fields are therefore reported before
        // the output file dialog opens, but a bad diameter is reported only after the user has
        // picked a file. Cancelling the dialog throws InvalidArgumentException("cancelled"), which
        // the catch below shows as an error.
        cordFinder = new CordFinder3(this,  // Cord finder frame
                                    readableImage,
                                    centreRois,
                                    this.getFirstSlice(),
                                    this.getLastSlice(),
                                    this.chooseOutputRoiFile(),
                                    this.getCordRadius(),
                                    this.hypointenseCheckBox.isSelected(),
                                    this.getNCoeffs(),
                                    this.getPolyOrder(),
                                    false);
      }
      else // we were called from ImageDisplay: get the image from the ImageDisplay
      {
        cordFinder = new CordFinder3(this, // Cord finder frame
                                    displayableImage,
                                    centreRois,
                                    this.getFirstSlice(),
                                    this.getLastSlice(),
                                    this.imageDisplayer,
                                    this.getCordRadius(),
                                    this.hypointenseCheckBox.isSelected(),
                                    this.getNCoeffs(),
                                    this.getPolyOrder());
      }

      // Disabling the controls here stops a second worker from starting on the same frame. In
      // ImageDisplay mode it also passes the save-to-disk choice to the viewer before the worker
      // runs.
      this.setEnabled(false);
      this.addActionWorker(cordFinder);
      this.showStatus("cord finding started ...");
      cordFinder.execute();
    }
    catch (Throwable t)
    {
      // The image opened above is closed here when no worker got going. Close failures are ignored
      // so the original error is the one reported.
      if (readableImage != null)
      {
        try
        {
          readableImage.close();
        }
        catch (InvalidImageException | IOException e)
        {
          // do nothing
        }
      }

      // An AlreadyProcessedException has already been shown to the user, so showing its message
      // again would duplicate it.
      if (t instanceof AlreadyProcessedException)
      {
        // already reported - do nothing
      }
      else
      {
        this.showError(t.getMessage());
      }
    }
    finally
    {
      // in the case of an ImagePlugin, the cursors are left busy while the
      // worker runs, *unless* the worker never started.

      if (this.imageDisplayer == null || cordFinder == null)
        this.readyCursors();
    }
  }


  /**
   * Method that causes the cord area to be calculated.
   */
  final void calculateCordArea()
  {
    CordFinder2 cordCalculator = null;
    try
    {
      this.busyCursors();

      // create the cord calculation worker
      if (this.imageDisplayer != null)    // we are in ImageDisplay
      {
        DisplayableImage displayableImage = this.imageDisplayer.getDisplayableImage();
        if (displayableImage == null)
        {
          this.showError("load an image in the display");
          return;
        }
        // In ImageDisplay mode the outline ROIs are not read from a file here; the viewer is
        // passed instead.
        cordCalculator = new CordFinder2(this,  // Cord finder frame
                                         displayableImage,
                                         this.imageDisplayer,
                                         this.isUnfoldedImageSelected(),
                                         this.isFullFoVSelected(),
                                         this.isVrmlSelected());
      }
      else  // get the image and the ROIs from files
      {

        // first get the image
        ReadableImage readableImage;
        try
        {
          readableImage = this.inputImagePanel.getReadableImage();
        }
        catch (UnsetImageException ex)
        {
          this.showStatus("set input image");
          this.showError("set the input image");
          return;
        }
        catch (InvalidImageException ex)
        {
          this.showStatus("couldn't open input image");
          this.showError("could not open input image: " + ex.getMessage());
          return;
        }

        // then get the cord outline ROIs
        List<ROI> rois;
        try
        {
          rois = this.chooseCordOutlineRois();
        }
        catch (CancelledException e)
        {
          this.showStatus("cancelled");
          return;
        }

        cordCalculator = new CordFinder2(this,  // Cord finder frame
                                         readableImage,
                                         rois,
                                         false,
                                         this.isUnfoldedImageSelected(),
                                         this.isFullFoVSelected(),
                                         this.isVrmlSelected(),
                                         false,
                                         false);
      }

      // start the area calculation
      this.setEnabled(false);
      this.addActionWorker(cordCalculator);
      this.showStatus("cord calculation started ...");
      cordCalculator.execute();
    }

    catch (InvalidArgumentException ex)
    {
      this.showError(ex.getMessage());
    }

    finally
    {
      // in the case of an ImagePlugin, the cursors are left busy while the
      // worker runs, *unless* the worker never started.

      if (this.imageDisplayer == null || cordCalculator == null)
        this.readyCursors();
    }
  }

  /**
   * Method that let's the user choose an output ROI file.
   */
  private String chooseOutputRoiFile()
    throws InvalidArgumentException
  {
    String outputRoiPathName = null;
    // In ImageDisplay mode no dialog is shown and null is returned. outputRoiFileName is then
    // reset to null too.
    if (this.imageDisplayer == null)
    {
      ROIFileChooser fileChooser = new ROIFileChooser(true, (String)null);
      int status = fileChooser.showDialog(this, "Select Output ROI File");
      // Cancelling throws InvalidArgumentException, not CancelledException, so findCord shows
      // "cancelled" as an error rather than as a status message.
      if (status != JFileChooser.APPROVE_OPTION)
        throw new InvalidArgumentException("cancelled");
      outputRoiPathName = fileChooser.getSelectedFile().getPath();
    }
    // The remembered name becomes the starting file in chooseCordOutlineRois, so a calculation can
    // follow a find without browsing again.
    this.outputRoiFileName = outputRoiPathName;
    return outputRoiPathName;
  }

  /**
   * Method that let's the user choose cord outline ROI file.
   */
  private List<ROI> chooseCordOutlineRois()
    throws CancelledException, InvalidArgumentException
  {
    List<ROI> rois = null;

    ROIFileChooser fileChooser = new ROIFileChooser(false, this.outputRoiFileName);
    int status = fileChooser.showDialog(this, "Select Cord Outline ROI File");
    // Unlike chooseOutputRoiFile, cancelling here throws CancelledException, which
    // calculateCordArea reports only as a status.
    if (status != JFileChooser.APPROVE_OPTION)
      throw new CancelledException("cancelled");

    String outputRoiPathName = fileChooser.getSelectedFile().getPath();
    try (FileInputStream roisIs = new FileInputStream(outputRoiPathName))
    {
      rois = ROI.getROIs(roisIs);
      // A null list and an empty list are both treated as an error. Calculation never starts
      // without outline ROIs.
      if (rois == null || rois.size() == 0)
        throw new InvalidArgumentException("cord outline ROI file contains no ROIs");
    }
    catch (FileNotFoundException e)
    {
      throw new InvalidArgumentException("could not read cord outline ROIs from " + outputRoiPathName + ": file not found");
    }
    catch (IOException e)
    {
      throw new InvalidArgumentException("could not read cord outline ROIs from " + outputRoiPathName + ": " + e.getMessage());
    }

    return rois;
  } // chooseCordOutlineRois

  /**
   * Disables/enables options in the form.
   */
  public void setEnabled(boolean enabled)
  {
    // This does not call super.setEnabled, so the frame itself stays usable. Only the listed
    // controls change. inputImagePanel is null in ImageDisplay mode, hence the check.
    if (this.inputImagePanel != null)  // standalone, not oem
      this.inputImagePanel.setEnabled(enabled);

    this.findCordButton.setEnabled(enabled);
    this.calculateButton.setEnabled(enabled);

    if (this.imageDisplayer != null) // we are in ImageDisplay
    {
      // Re-enabling, which ends a run, resets the viewer's save-to-disk flag to false. The flag is
      // therefore only set while a worker runs.
      if (enabled == false)
        this.imageDisplayer.setSaveToDisk(this.saveToDiskButton.isSelected());
      else
        this.imageDisplayer.setSaveToDisk(false);
    }
  }

  /**
   * Get the cord radius from the radius input field.
   * @return The cord radius in mm
   * @throws InvalidArgumentException if the diameter string field does not contain a valid cord diameter.
   */
  float getCordRadius()
          throws InvalidArgumentException
  {
    String fieldString = this.diameterField.getText();
    if (fieldString == null)
      throw new InvalidArgumentException("enter the nominal cord diameter in mm");
    fieldString = fieldString.trim();
    if (fieldString.length() == 0)
      throw new InvalidArgumentException("enter the nominal cord diameter in mm");

    float radius;
    try
    {
      radius = Float.parseFloat(fieldString);
      // Zero and negative diameters are rejected. A non-numeric string falls through to the
      // NumberFormatException handler.
      if (radius <= 0.0)
         throw new InvalidArgumentException("invalid nominal cord diameter: must be positive");
    }
    catch (NumberFormatException e)
    {
      throw new InvalidArgumentException("invalid nominal cord diameter: " + fieldString);
    }

    // The field holds a diameter but the worker takes a radius. For example, "8.0" becomes 4.0 mm.
    return radius/2.0F;
  } // getCordRadius()

  /**
   * Get the number of shape coefficients from the N Coeffs spinner.
   * @return The number of shape coefficients set by the spinner.
   */
  int getNCoeffs()
  {
    // The spinner model was built with int values, so it holds an Integer. setDefaults uses
    // Integer.valueOf to keep this cast valid.
    return ((Integer)this.nCoeffsSpinner.getValue()).intValue();
  } // getNCoeffs()

  /**
   * Get the order of the polynomial variation from the polyOrderSpinner.
   *  @return The order of the polynomial variation by slice set by the spinner.
   */
  int getPolyOrder()
  {
    // Values are Integers in the range 0 to 12, set by the spinner model.
    return ((Integer)this.polyOrderSpinner.getValue()).intValue();
  } // getPolyOrder()

  /**
   * Get the first slice for which cord outline ROIs are to be output.
   * This is set in the first slice field.
   */
  Integer getFirstSlice()
    throws InvalidArgumentException
  {
    String sliceStr = this.firstSliceField.getText();
    if (sliceStr == null)
      return (Integer)null;
    sliceStr = sliceStr.trim();
    if (sliceStr.length() == 0)
      return (Integer)null;
    try
    {
      // Blank input means no limit and gives null. Values must be at least 1, and numbers outside
      // the int range fail to parse and are reported as invalid. No check against the last slice
      // is made here.
      Integer firstSlice = Integer.valueOf(sliceStr);
      if (firstSlice.intValue() <= 0)
        throw new InvalidArgumentException("first cord ROI slice must be positive");
      return firstSlice;
    }
    catch (NumberFormatException e)
    {
      throw new InvalidArgumentException("invalid first cord ROI slice: " + sliceStr);
    }
  } // getFirstSlice()

  /**
   * Get the last slice for which cord outline ROIs are to be output.
   * This is set in the last slice field.
   */
  Integer getLastSlice()
    throws InvalidArgumentException
  {
    String sliceStr = this.lastSliceField.getText();
    if (sliceStr == null)
      return (Integer)null;
    sliceStr = sliceStr.trim();
    if (sliceStr.length() == 0)
      return (Integer)null;
    try
    {
      // Blank input gives null, meaning output ends at the last marker slice. Otherwise the value
      // must be at least 1; it is not compared with the first slice here.
      Integer lastSlice = Integer.valueOf(sliceStr);
      if (lastSlice.intValue() <= 0)
        throw new InvalidArgumentException("last cord ROI slice must be positive");
      return lastSlice;
    }
    catch (NumberFormatException e)
    {
      throw new InvalidArgumentException("invalid last cord ROI slice: " + sliceStr);
    }
  } // getLastSlice()

  /**
   * Whether the image is to be unfolded (a user option).
   */
  boolean isUnfoldedImageSelected()
  {
    return this.unfoldCheckBox.isSelected();
  } // isUnfoldedImageSelected()

  /**
   * Whether the unfolded image is to have the full FoV in the A-P and L-R directions.
   */
  boolean isFullFoVSelected()
  {
    return this.fullFoVCheckBox.isSelected();
  } // isFullFoVSelected()

  /**
   * Enables the full FoV check box only when the unfold check box is selected.
   */
  final void updateFullFoVEnabled()
  {
    // Full FoV only applies to an unfolded image, so it is greyed out while unfolding is off.
    this.fullFoVCheckBox.setEnabled(this.unfoldCheckBox.isSelected());
  }

  /**
   * Whether the cord shape is to be written to a VRML file (a user option).
   */
  boolean isVrmlSelected()
  {
    return this.vrmlCheckBox.isSelected();
  } // isVrmlSelected()

  /**
   * Get the image name from the input image panel.
   */
  String getImageName()
          throws UnsetImageException
  {
    // inputImagePanel is null in ImageDisplay mode, so this is only usable in standalone mode.
    return this.inputImagePanel.getImageName();
  } // getImageName()


  /**
   * Stops any running workers and marks the frame to quit.
   */
  public void stopAll()
  {
    this.stopActionWorkers();
    // quitMe is set after the workers are told to stop.
    this.quitMe = true;
    this.showStatus("");
  } // stopAll()


  /**
   * Set the defaults for the form.
   */
  public void setDefaults()
  {
    super.setDefaults();

    this.diameterField.setText(Float.toString(8.0F));
    // Integer.valueOf keeps the spinner value an Integer, as getNCoeffs and getPolyOrder cast it.
    this.nCoeffsSpinner.setValue(Integer.valueOf(32));
    this.polyOrderSpinner.setValue(Integer.valueOf(12));
    this.hypointenseCheckBox.setSelected(false);
    this.firstSliceField.setText("");
    this.lastSliceField.setText("");
    this.unfoldCheckBox.setSelected(false);
    this.fullFoVCheckBox.setSelected(false);
    this.vrmlCheckBox.setSelected(false);
    this.showStatus("defaults set");
  }

  /**
   * Save the settings to Java Preferences.
   */
  public void savePreferences(Preferences prefs)
          throws InvalidArgumentException
  {
    super.savePreferences(prefs);

    // The diameter is recomputed from the field through getCordRadius, so an invalid field throws
    // before any of this form's keys are written. For example, "8.0" gives radius 4.0, which is
    // stored as 8.0.
    prefs.putFloat(CORD_DIAMETER_KEY, this.getCordRadius()*2.0F);
    prefs.putInt(N_COEFFS_KEY, this.getNCoeffs());
    prefs.putInt(POLY_ORDER_KEY, this.getPolyOrder());
    prefs.putBoolean(HYPOINTENSE_KEY, this.hypointenseCheckBox.isSelected());
    prefs.putBoolean(UNFOLDED_IMAGE_KEY, this.unfoldCheckBox.isSelected());
    prefs.putBoolean(FULL_FOV_UNFOLDED_IMAGE_KEY, this.fullFoVCheckBox.isSelected());
    prefs.putBoolean(WRITE_VRML_KEY, this.vrmlCheckBox.isSelected());
    this.showStatus("settings saved");
  }

  /**
   * Resets the field status and sets the panel visible.
   *
   * @param visible  true to visible the panel, false to hide it.
   */
  public void setVisible(boolean visible)
  {
    super.setVisible(visible);

    // The frame counts as closed only if it is still hidden after super.setVisible. The input
    // fields are cleared only then, and only when the user preference asks for it.
    if (!visible && !this.isVisible()) // we've become invisible
    {
      if (Util.getPreferredClearInputFieldOnToolClose()) // we have preference to clear input field on tool close
      {
        if (this.inputImagePanel != null)
        {
          this.inputImagePanel.setFile((File)null);
        }
        // The ROI panel exists in both modes, so it is cleared without a null check.
        this.roiFileSelectionPanel.setFile((File)null);
      }
    }
  } // setVisible()

  /**
   * Shows a status message.
   *
   * @param text the message to show.
   */
  public void showStatus(String text)
  {
    // Every status message carries the tool name as a prefix.
    this.statusText.setText("Cord Finder: " + text);
  }
}
