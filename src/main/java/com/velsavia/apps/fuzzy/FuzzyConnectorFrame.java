package com.velsavia.apps.fuzzy;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.ImageSelectionGroupPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIFileChooser;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * Main entry point to the Fuzzy Connector tool.
 */
public class FuzzyConnectorFrame extends ImageOrganiserFrame implements PreferencesSettable
{
	/**
	 * The panel containing the input image files to connect.
	 */
	ImageSelectionGroupPanel inputImagesPanel;

	/**
	 * The panel containing the threshold slider.
	 */
	final JPanel thresholdPanel = new JPanel();

	/**
	 * Holds the name of the seed input ROI file.
	 */
	final ROIFileSelectionPanel seedFilePanel;

	/**
	 * The panel containing the Fuzzy Connector options.
	 */
	final JPanel optionsPanel = new JPanel();

	/**
	 * The scale factor we use for the threshold slider.
	 */
	private static final int thresholdScale = 1000;

	/**
	 * The threshold slider.
	 */
	private final JSlider thresholdSlider = new JSlider(1, thresholdScale - 1);

	/**
	 * The threshold field.
	 */
	private JTextField thresholdField = new JTextField();

	/**
	 * Radio button specifying that seed ROIs come from the image.
	 */
	private final JRadioButton imageSourceButton = new JRadioButton("image");

	/**
	 * Radio button specifying that seed ROIs come from an ROI file.
	 */
	final JRadioButton roiFileButton = new JRadioButton("ROI file");

	/**
	 * Checkbox to allow all ROIs to act cooperatively as one seed.
	 */
	final JCheckBox combineSeedsBox = new JCheckBox("Combine all ROIs as one seed");

	/**
	 * Checkbox to do the connection in 3D.
	 */
	final JCheckBox connect3DBox = new JCheckBox("Connect in 3-D");

	/**
	 * Checkbox to fill the holes in the fuzzy connected feature.
	 */
	final JCheckBox fillHolesBox = new JCheckBox("Fill holes in features");

	/**
	 * Checkbox to write out the result as a VRML file.
	 */
	final JCheckBox vrmlOutputBox = new JCheckBox("Write fuzzy-connected features to VRML file");

	/**
	 * A FuzzyConnector used to calculate the fuzzy affinities and do the connection.
	 */
	FuzzyConnector connector = new FuzzyConnector();

	/**
	 * Constructs a Fuzzy Connector frame, with no image viewer.
	 */
	public FuzzyConnectorFrame()
	{
		// Without an image viewer there is no image displayer, so seed ROIs can only come from an
		// ROI file and the output always goes to a file.
		this(null);
	}

	/**
	 * Constructs a Fuzzy Connector frame associated with an image viewer.
	 *
	 * @param imageViewer the associated image viewer.
	 */
	public FuzzyConnectorFrame(ImageViewer imageViewer)
	{
		this(imageViewer, "Fuzzy Connector", "com/velsavia/apps/fuzzy");
	}

	/**
	 * Constructs a Fuzzy frame associated with an image viewer.
	 *
	 * @param imageViewer   the associated image viewer. Null if none.
	 * @param title         the frame's title.
	 * @param pathToIcons   the path to the icon image directory.
	 */
	FuzzyConnectorFrame(ImageViewer imageViewer, String title, String pathToIcons)
	{
		// construct the superclass
		super(imageViewer, title, pathToIcons);

		// set our icons
		this.setIconImages(FuzzyConnectorIcons.getIcons());

		// set the actionDescription string
		this.setActionDescription("fuzzy connections");

		// set the doItButton text
		this.doItButton.setText("Connect");

		// set the doItButton tool tip text
		this.doItButton.setToolTipText("Find the connected feature");

		// set the doneButton tool tip text
		this.doneButton.setToolTipText("Finish with Fuzzy Connector");

		// construct the panel with which the user specifies the input images
		// instantiate an ImageSelectionGroupPanel with an IntensityRelation.PanelGenerator
		this.inputImagesPanel = new ImageSelectionGroupPanel(this,
															 1, // always need at least one image
															 new IntensityRelation.PanelGenerator(),
															 0.0);

		// The image count must be set before the intensity relations, because
		// setIntensityRelations fills one relation into each input panel that exists at that
		// moment.
		this.inputImagesPanel.setBorder(new javax.swing.border.TitledBorder("Input image(s)"));

		this.inputImagesPanel.setNImages(FuzzyConnectWorker.getNInputImages());

		// set the currently saved input relations
		this.setIntensityRelations(FuzzyConnectWorker.getIntensityRelations());

		// set up the threshold slider
		this.thresholdSlider.setOrientation(JSlider.HORIZONTAL);
		this.thresholdSlider.setPaintLabels(false);
		this.thresholdSlider.setPaintTicks(false);
		// The stored threshold is applied before the listeners are attached, so this first setting
		// does not go through the slider and field listeners.
		this.setThreshold(FuzzyConnectWorker.getThetaX());
		this.thresholdSlider.addChangeListener(new ThresholdSliderListener(this));
		this.thresholdField.addActionListener(new ThresholdFieldListener(this));
		this.thresholdSlider.setToolTipText("Set the fuzzy threshold value");
		this.thresholdField.setToolTipText("Set the fuzzy threshold value");
		this.thresholdPanel.setBorder(new javax.swing.border.TitledBorder("Fuzzy threshold"));
		this.thresholdPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this.thresholdPanel,
									 this.thresholdSlider,
									 0, 0,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding
		GridBagConstrainer.constrain(this.thresholdPanel,
									 this.thresholdField,
									 1, 0,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.EAST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding

		// set up the connection options
		JLabel seedFileLabel = new JLabel("Seeds ROI file: ");
		// seedFilePanel must exist before roiFileButton.doClick() below, because
		// SeedSourceListener shows or hides this panel and packs the frame.
		this.seedFilePanel = new ROIFileSelectionPanel(this,
													   "contains the ROIs to be used as seeds");
		this.optionsPanel.setBorder(new javax.swing.border.TitledBorder("Connection options"));
		this.optionsPanel.setLayout(new GridBagLayout());
		// set up the seed selection group
		ButtonGroup seedGroup = new ButtonGroup();
		seedGroup.add(this.imageSourceButton);
		seedGroup.add(this.roiFileButton);
		// set up the action listeners
		SeedSourceListener ssl = new SeedSourceListener(this);
		this.imageSourceButton.addActionListener(ssl);
		this.roiFileButton.addActionListener(ssl);
		// doClick fires SeedSourceListener at once, showing seedFilePanel and packing the frame
		// before the layout is complete.
		this.roiFileButton.doClick(); // choose ROI file by default
		JPanel seedSourcePanel = new JPanel();
		seedSourcePanel.setLayout(new GridBagLayout());
		// allow seeds to come from the image
		if (this.imageDisplayer != null)
		{
			// The image/ROI-file choice is offered only when there is an image displayer. Without
			// one, getSeedROIs ignores the buttons and always reads the ROI file.
			GridBagConstrainer.constrain(seedSourcePanel,
										 new JLabel("Get seed ROIs from: "),
										 GridBagConstraints.RELATIVE, 0,   // gridx, gridy
										 1, 1,   // gridwidth, gridheight
										 GridBagConstraints.NONE,
										 GridBagConstraints.WEST,
										 0.0, 0.0, // weightx, weighty
										 0, 0, 0, 0); // top, left, bottom, right padding
			GridBagConstrainer.constrain(seedSourcePanel,
										 this.roiFileButton,
										 GridBagConstraints.RELATIVE, 0,   // gridx, gridy
										 1, 1,   // gridwidth, gridheight
										 GridBagConstraints.NONE,
										 GridBagConstraints.WEST,
										 0.0, 0.0, // weightx, weighty
										 0, 0, 0, 0); // top, left, bottom, right padding
			GridBagConstrainer.constrain(seedSourcePanel,
										 this.imageSourceButton,
										 GridBagConstraints.RELATIVE, 0,   // gridx, gridy
										 1, 1,   // gridwidth, gridheight
										 GridBagConstraints.NONE,
										 GridBagConstraints.WEST,
										 0.0, 0.0, // weightx, weighty
										 0, 0, 0, 0); // top, left, bottom, right padding
			// The filler takes all spare width, which keeps the label and radio buttons packed to
			// the left.
			GridBagConstrainer.constrain(seedSourcePanel,
										 new JPanel(),  // filler panel
										 GridBagConstraints.RELATIVE, 0,   // gridx, gridy
										 1, 1,   // gridwidth, gridheight
										 GridBagConstraints.BOTH,
										 GridBagConstraints.WEST,
										 1.0, 1.0, // weightx, weighty
										 0, 0, 0, 0); // top, left, bottom, right padding
		}
		else
			this.roiFileButton.setSelected(true); // force ROI file selection
		// Row 1 holds the seed file selector below the row of source buttons, which may be empty.
		GridBagConstrainer.constrain(seedSourcePanel,
									 seedFileLabel,
									 0, 1,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding
		GridBagConstrainer.constrain(seedSourcePanel,
									 this.seedFilePanel,
									 1, 1,   // gridx, gridy
									 GridBagConstraints.REMAINDER, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding
		// The check boxes start from the settings stored in FuzzyConnectWorker, not from the
		// defaults in setDefaults.
		this.combineSeedsBox.setSelected(FuzzyConnectWorker.getCombineROIs());
		this.connect3DBox.setSelected(FuzzyConnectWorker.getConnect3D());
		this.fillHolesBox.setSelected(FuzzyConnectWorker.getFillHoles());
		this.vrmlOutputBox.setSelected(FuzzyConnectWorker.getWriteVRML());
		this.combineSeedsBox.setToolTipText("Select to connect from a single seed made by combining all ROIs");
		this.connect3DBox.setToolTipText("Select to connect in three dimensions");
		this.fillHolesBox.setToolTipText("Select to fill holes in the fuzzy-connected feature");
		this.vrmlOutputBox.setToolTipText("<html>Select to write a VRML (virtual reality modelling language)<br> file of the fuzzy-connected feature");
		GridBagConstrainer.constrain(this.optionsPanel,
									 seedSourcePanel,
									 0, 0,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding
		GridBagConstrainer.constrain(this.optionsPanel,
									 this.combineSeedsBox,
									 0, 1,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding
		GridBagConstrainer.constrain(this.optionsPanel,
									 this.connect3DBox,
									 0, 2,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding
		GridBagConstrainer.constrain(this.optionsPanel,
									 this.fillHolesBox,
									 0, 3,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding
		GridBagConstrainer.constrain(this.optionsPanel,
									 this.vrmlOutputBox,
									 0, 4,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding

		// set up the frame
		this.getContentPane().setLayout(new GridBagLayout());
		// reset some defaults
		this.loadResultButton.setToolTipText("Select if you want to load the resulting ROIs to the image");
		this.loadResultButton.setText("Load resulting ROIs");
		this.saveToDiskButton.setToolTipText("Select if you want to save the resulting ROIs to disk");
		this.saveToDiskButton.setText("Save resulting ROIs to disk");

		// Only the scroll pane row has a vertical weight of 1.0, so the input image list takes any
		// extra height when the frame is resized.
		this.setScrollableContent(this.inputImagesPanel);

		GridBagConstrainer.constrain(this.getContentPane(),
									 this.outputPanel,
									 0, 0,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding

		GridBagConstrainer.constrain(this.getContentPane(),
									 this.getScrollPane(),
									 0, 1,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.BOTH,
									 GridBagConstraints.CENTER,
									 1.0, 1.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding
		GridBagConstrainer.constrain(this.getContentPane(),
									 this.thresholdPanel,
									 0, 2,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // padding
		// Row 3 is left empty here. MSLesionFinderFrame puts its prior weight panel there, between
		// the threshold and the options.
		GridBagConstrainer.constrain(this.getContentPane(),
									 this.optionsPanel,
									 0, 4,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // padding
		GridBagConstrainer.constrain(this.getContentPane(),
									 this.bottomPanel,
									 0, 5,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.SOUTH,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // padding

		// locate the frame in the centre of the screen, or in top left if there is an image displayer
		this.pack();
		// The frame is centred when it stands alone, or placed near the top left when it works
		// with a viewer, and then moved if needed so it stays fully on screen.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		if (imageViewer == null)
			this.setLocation((screenSize.width - frameSize.width) / 2,
							 (screenSize.height - frameSize.height) / 2);
		else
			this.setLocation(10, 10);
		/* Now, if necessary, move the location so that the whole frame is visible
		   on the screen. */
		FrameUtils.makeFullyVisible(this);

	} // constructor

	/**
	 * Gets the threshold value from the threshold field.
	 *
	 * @return th Theta_X value.
	 * @throws InvalidArgumentException if the threshold is not valid.
	 */
	public float getThreshold()
	throws InvalidArgumentException
	{
		// Blank text is an error, not a default value.
		if (!this.thresholdField.getText().trim().equals(""))
		{
			try
			{
				// The value must lie strictly between 0 and 1. Exactly 0 or 1 is rejected.
				float th = Float.parseFloat(this.thresholdField.getText().trim());
				if (th <= 0.0f)
					throw new InvalidArgumentException("fuzzy threshold must be greater than 0");
				if (th >= 1.0f)
					throw new InvalidArgumentException("fuzzy threshold must be less than 1");
				// This writes the value back in Float.toString form and moves the slider to match.
				this.setThreshold(th);

				return th;
			}
			catch (NumberFormatException e)
			{
				// A non-numeric entry is reported on the status line as well as in the thrown
				// exception.
				this.showStatus("invalid theta X value");
				throw new InvalidArgumentException("invalid fuzzy threshold value: " +
												   this.thresholdField.getText().trim());
			}
		}
		else // no threshold value
		{
			// This message also states the allowed range, which the other errors do not.
			throw new InvalidArgumentException("please specify fuzzy threshold (between 0 and 1 exclusive)");
		}
	} // getThreshold()

	/**
	 * Sets the threshold field value.
	 *
	 * @param value the threshold value.
	 */
	void setThreshold(float value)
	{
		// limit the value
		if (value > ((float) (thresholdScale - 1)) / ((float) thresholdScale))
			value = ((float) (thresholdScale - 1)) / ((float) thresholdScale);
		if (value < 1.0f / ((float) thresholdScale))
			value = 1.0f / ((float) thresholdScale);

		// Rounding quantises the slider only. For 0.1234 the slider goes to 123, but the field
		// below keeps 0.1234.
		int intVal = Math.round(value * ((float) thresholdScale));
		if (intVal > (thresholdScale - 1))
			intVal = thresholdScale - 1;
		if (intVal < 1)
			intVal = 1;
		// Moving the slider calls ThresholdSliderListener, which calls this method again with the
		// quantised value, such as 0.123. That inner call leaves the slider where it is, so no
		// further event is fired.
		this.thresholdSlider.setValue(intVal);
		// This line runs after the slider's nested update, so the field ends up showing the
		// caller's value rather than the slider's thousandths.
		this.thresholdField.setText(Float.toString(value));
	} // setThreshold()


	/**
	 * Determines whether all the ROIs are to be used as a single seed.
	 *
	 * @return boolean, true if all ROIs are used as one seed, and false if multiple seed
	 * ROIs are allowed.
	 */
	boolean isCombineSeeds()
	{
		return this.combineSeedsBox.isSelected();
	} // isCombineSeeds()

	/**
	 * Gets the intensity relations for the input images.
	 *
	 * @return an array of intensity relations, one for each input image.
	 */
	public IntensityRelation[] getIntensityRelations()
	{
		// One relation is returned per user component, in panel order. Each component is cast to
		// the panel type made by IntensityRelation.PanelGenerator.
		Component[] components = this.inputImagesPanel.getUserComponents();
		IntensityRelation[] relations = new IntensityRelation[components.length];
		int nRel = 0;
		for (Component component : components)
			relations[nRel++] = ((IntensityRelation.PanelGenerator.Panel) component).getIntensityRelation();

		return relations;
	} // getIntensityRelations()

	/**
	 * Sets the intensity relations for the input images.
	 *
	 * @param relations an array of intensity relations, one for each input image.
	 */
	void setIntensityRelations(IntensityRelation[] relations)
	{
		// A null array leaves every panel unchanged. If the array is short, the remaining panels
		// keep their current relations, and any extra entries are ignored.
		Component[] components = this.inputImagesPanel.getUserComponents();
		int nRel = 0;
		for (Component component : components)
		{
			if (relations != null)
				if (relations.length > nRel)
					((IntensityRelation.PanelGenerator.Panel) component).setIntensityRelation(relations[nRel++]);
		}
	} // setIntensityRelations()

	/**
	 * Determines whether we should connect in 3D.
	 *
	 * @return true if we should connect in 3D.
	 */
	public boolean isConnect3D()
	{
		return this.connect3DBox.isSelected();

	} // isConnect3D()

	/**
	 * Determines whether we should fill in any holes in the feature.
	 *
	 * @return true if we should fill in any holes in the feature.
	 */
	public boolean isFillHoles()
	{
		return this.fillHolesBox.isSelected();

	} // isFillHoles()

	/**
	 * Determines whether we should write a VRML (virtual reality modelling language) file of the
	 * fuzzy-connected feature.
	 *
	 * @return true if we should write a VRML file of the fuzzy-connected feature.
	 */
	public boolean isVrmlOutput()
	{
		return this.vrmlOutputBox.isSelected();

	} // isVrmlOutput()

	// implement the PreferencesSettable interface
	/**
	 * Sets the tool defaults.
	 */
	public void setDefaults()
	{
		// The image count is reset before the relations, so that the relations reach every panel.
		this.inputImagesPanel.setNImages(1); // 1 images by default

		try
		{
			// A ParseException is ignored here, and the panels then keep their current relations.
			this.setIntensityRelations(IntensityRelation.parseRelations(""));
		}
		catch (ParseException e)
		{
			// will not happen
		}
		this.setThreshold(0.5f); // default is 0.5
		this.combineSeedsBox.setSelected(false); // don't combine ROIs into one seed by default
		this.connect3DBox.setSelected(false); // don't do 3D operation by default
		this.fillHolesBox.setSelected(true); // fill holes in the feature, by default
		this.vrmlOutputBox.setSelected(false); // don't write a VRML file by default
		this.showStatus("defaults set");
	} // setDefaults()

	/**
	 * Saves the tool settings from this frame to the class static fields.
	 *
	 * @param prefs the Preferences to be stored.
	 * @throws InvalidArgumentException if one or more of the fields in this frame have invalid content.
	 */
	public void savePreferences(Preferences prefs)
	throws InvalidArgumentException
	{
		// The prefs object is passed only to the superclass. The tool settings are stored in
		// FuzzyConnectWorker's static fields.
		super.savePreferences(prefs);

		FuzzyConnectWorker.setNInputImages(this.inputImagesPanel.getNImages());
		FuzzyConnectWorker.setIntensityRelations(this.getIntensityRelations());
		FuzzyConnectWorker.setCombineROIs(this.combineSeedsBox.isSelected());
		FuzzyConnectWorker.setConnect3D(this.connect3DBox.isSelected());
		FuzzyConnectWorker.setFillHoles(this.fillHolesBox.isSelected());
		FuzzyConnectWorker.setWriteVRML(this.vrmlOutputBox.isSelected());
		// The threshold is read last. If it is invalid, the exception is thrown after every other
		// setting above has already been stored.
		FuzzyConnectWorker.setThetaX(this.getThreshold());
		this.showStatus("settings saved");
	} // savePreferences()

	// implement the ImageOrganiserFrame abstract class

	/**
	 * Checks the current settings and runs the Fuzzy Connector.
	 *
	 * @throws InvalidArgumentException if there is an invalid setting for the Fuzzy parameters.
	 */
	public void doIt()
	throws InvalidArgumentException
	{
		// Disables the whole frame while the settings are gathered. The finally block re-enables
		// it as soon as the worker has been started, not when the worker finishes.
		this.busyCursors();
		this.showStatus("checking input images ...");
		ReadableImage[] inputImages = null;
		try
		{
			// The images are opened before the remaining arguments are checked. The arguments are
			// evaluated left to right, so the output file dialog appears only after the seeds and
			// threshold have been accepted.
			inputImages = this.getInputImages();
			FuzzyConnectWorker worker =
				new FuzzyConnectWorker(this.connector,
									   this.getSeedROIs(),
									   inputImages,
									   this.getThreshold(),
									   this.isConnect3D(),
									   this.getIntensityRelations(),
									   this.isFillHoles(),
									   this.isCombineSeeds(),
									   this.isVrmlOutput(),
									   null,
									   null,
									   0.5f,
									   this.getOutputFileName(),
									   this,
									   (CanAddROIToFrame) this.imageDisplayer,
									   true,
									   false,
									   null);
			this.addActionWorker(worker);
			// spawn the task
			worker.execute();
		}
		catch (Throwable e)
		{
			// If any later step fails, the images opened above are closed again, and errors while
			// closing are ignored.
			if (inputImages != null)
				for (ReadableImage inputImage : inputImages)
				{
					// close the images
					try
					{
						inputImage.close();
					}
					catch (InvalidImageException ex)
					{
						// not much we can do
					}
					catch (IOException ex)
					{
						// not much we can do
					}
				}
			// Every failure, including a runtime error or a cancelled file dialog, reaches the
			// caller as an InvalidArgumentException.
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		finally
		{
			this.readyCursors();
		}

	} // doIt()

	/**
	 * Gets the seed ROIs from the ROI text field or the image, as appropriate.
	 *
	 * @return a List of seed ROIs.
	 * @throws InvalidArgumentException if there is an invalid setting for the
	 *                                  seed ROI source.
	 */
	List<ROI> getSeedROIs()
	throws InvalidArgumentException
	{
		// Reads the ROI file whenever there is no displayer, even if the image source button is
		// selected.
		if (this.imageDisplayer == null || this.roiFileButton.isSelected()) // if no image, or want ROI file
		{
			try
			{
				return this.seedFilePanel.getROIs();
			}
			catch (UnsetFileException e)
			{
				this.showStatus(e.getMessage());
				// A missing, unset or unreadable seed file is shown on the status line and then
				// thrown again as an InvalidArgumentException.
				throw new InvalidArgumentException(e.getMessage(), e);
			}
			catch (FileNotFoundException e)
			{
				this.showStatus(e.getMessage());
				throw new InvalidArgumentException(e.getMessage(), e);
			}
			catch (IOException e)
			{
				this.showStatus(e.getMessage());
				throw new InvalidArgumentException(e.getMessage(), e);
			}
		}
		else // want seed ROIs from image
		{
			try
			{
				List<ROI> imageROIs = ((CanAddROIToFrame) this.imageDisplayer).getROIs();
				// Image seeds must include at least one ROI.
				if (imageROIs.size() == 0)
					throw new InvalidArgumentException("no ROIs are currently defined");
				return imageROIs;
			}
			catch (ROIException e)
			{
				// ROI errors from the displayer are passed on without updating the status line.
				throw new InvalidArgumentException(e.getMessage(), e);
			}
		}
	} // getSeedROIs()

	/**
	 * Gets the input images specified in the Fuzzy frame.
	 *
	 * @return an array of images to be connected.
	 * @throws InvalidArgumentException if there is an invalid setting for the
	 *                                  input images.
	 */
	ReadableImage[] getInputImages()
	throws InvalidArgumentException
	{
		// Returns one image per slot in panel order. The first slot that fails stops the loop.
		int nInputImages = this.inputImagesPanel.getNImages();
		ReadableImage[] inputImages = new ReadableImage[nInputImages];
		int nImage = 0;
		while (nImage < nInputImages)
		{
			try
			{
				inputImages[nImage] = this.inputImagesPanel.getReadableImage(nImage);
				// nImage advances only after a successful read, so messages use a 1-based slot
				// number. For example, an unset first slot gives "input image 1 not set".
				nImage++;
			}
			catch (UnsetImageException e)
			{
				throw new InvalidArgumentException("input image " + (nImage + 1) + " not set");
			}
			catch (InvalidImageException e)
			{
				throw new InvalidArgumentException("could not read input image " + (nImage + 1) +
												   ": " + e.getMessage(), e);
			}
		}

		return inputImages;
	} // getInputImages()

	/**
	 * Gets the name of the output ROI file.
	 *
	 * @return output file name, or null if no output file expected.
	 * @throws InvalidArgumentException if there is an invalid output file name.
	 */
	String getOutputFileName()
	throws InvalidArgumentException
	{
		String outputFileName = null;
		// A file dialog is shown when there is no displayer or when saving to disk is selected.
		// Otherwise null is returned, and the results go only to the displayer.
		if (this.imageDisplayer == null || this.saveToDiskButton.isSelected())
		{
			// ask for an output ROI file name
			ROIFileChooser fileChooser = new ROIFileChooser(true, (String) null);
			// Cancelling the dialog throws "cancelled", which stops doIt before any worker starts.
			int state = fileChooser.showDialog(this, "Select Output ROI File");
			if (state != JFileChooser.APPROVE_OPTION)
				throw new InvalidArgumentException("cancelled");
			outputFileName = fileChooser.getSelectedFile().getPath();
		}
		return outputFileName;
	} // getOutputFileName()

	@Override
	public void setVisible(boolean flag)
	{
		super.setVisible(flag);
		// The inputs are cleared only when the frame is being hidden and the user preference asks
		// for input fields to be cleared on tool close.
		if (!flag && !this.isVisible()) // if we are hiding ...
			if (Util.getPreferredClearInputFieldOnToolClose()) // ... and we are configured to clear the input

			{
				this.seedFilePanel.setFile((File) null);
				this.inputImagesPanel.clearAllImages();
			}
	} // setVisible()

	/**
	 * Sets the text associated with the status label.
	 */
	public void showStatus(String text)
	{
		// A null text leaves just the "Fuzzy: " prefix.
		if (text != null)
			this.statusText.setText("Fuzzy: " + text);
		else
			this.statusText.setText("Fuzzy: ");
	} // showStatus()

	/**
	 * Set the cursors to busy while we are working.
	 */
	public void busyCursors()
	{
		super.busyCursors();
		// Disabling the frame makes it ignore user input while a run is being set up.
		this.setEnabled(false);
	}

	/**
	 * Set the cursors back to ready after we are done.
	 */
	public void readyCursors()
	{
		super.readyCursors();
		this.setEnabled(true); // enable the GUI
	}

	/**
	 * Enables/disables the frame.
	 *
	 * @param enabled true if the GUI is to be enabled, false if it is to be disabled.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// The frame's own setEnabled call is followed by explicit calls on these panels.
		this.inputImagesPanel.setEnabled(enabled);
		this.optionsPanel.setEnabled(enabled);
		this.thresholdPanel.setEnabled(enabled);
	}

} // class FuzzyConnectorFrame
