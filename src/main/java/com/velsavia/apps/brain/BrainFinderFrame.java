package com.velsavia.apps.brain;

import com.velsavia.display.DisplayableImage;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.template.WeightingPanel;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * GUI class for Brain Finder.
 */
public final class BrainFinderFrame extends ImageOrganiserFrame
	implements PreferencesSettable
	{
	/**
	 * Key for doUnicorr preference.
	 */
	private static final String doUnicorrKey = "doUnicorr";

	/**
	 * Key for classic algorithm preference.
	 */
	final static String classicKey = "classic";

	/**
	 * Key for enhanced algorithm preference.
	 */
	final static String enhancedKey = "enhanced";

	/**
	 * Key for writeVRML preference.
	 */
	private static final String writeVrmlKey = "writeVRML";

	/**
	 * Key for fitGreyWhite preference.
	 */
	private static final String fitGreyWhiteKey = "fitGreyWhite";

	/**
	 * Key for setInitialGuesses preference.
	 */
	private static final String setInitialGuessesKey = "setInitialGuesses";

	/**
	 * Key for doManualThreshold preference.
	 */
	private static final String doManualThresholdKey = "doManualThreshold";

	/**
	 * Key for createImages preference.
	 */
	private static final String createImagesKey = "createImages";

	/**
	 * Key for bpfThreshold preference.
	 */
	private static final String bpfThresholdKey = "bpfT";

	// default preference values
	static final boolean DEFAULT_DO_UNICORR = true;
	static final boolean DEFAULT_ENHANCED = false;
	static final boolean DEFAULT_WRITE_VRML = false;
	static final boolean DEFAULT_FIT_GREY_WHITE = false;
	static final boolean DEFAULT_SET_INITIAL_GUESSES = false;
	static final boolean DEFAULT_DO_MANUAL_THRESHOLD = false;
	static final boolean DEFAULT_CREATE_IMAGES = false;

	/**
	 * Default value for BPF threshold fraction = 0.5
	 */
	static final float DEFAULT_BPF_FRACTION = 0.5f;

	/**
	 * The maximum value of the JSlider
	 */
	private static final int MAX_SLIDER_VALUE = 100;

	/**
	 * The Input image Panel which prompts for, and holds, the name of the input image.
	 * <p>
	 * If a displayable image is supplied from the Image Viewer, instead of an input image,
	 * <code>imageSelectionPanel</code> is null.
	 */
	private final InputImageSelectionPanel imageSelectionPanel;
	// GUI components
	/**
	 * Check box showing whether uniformity correction is selected.
	 */
	private final JCheckBox unicorrCheckBox = new JCheckBox("Perform uniformity correction");
	/**
	 * Components to select between the classic and mark 2 algorithms.
	 */
	private final JTabbedPane algorithmTabs;
	/**
	 * Panel for 'classic' algorithm components.
	 */
	private final JPanel classicPanel = new JPanel();
	/**
	 * For selecting the peak threshold fraction
	 */
	private final ThresholdFractionPanel classicSettings;
	/**
	 * Check box showing whether enhanced brain extraction is selected.
	 */
	private final JCheckBox enhancedCheckBox = new JCheckBox("Enhanced brain extraction");
	/**
	 * Panel for Mark 2 settings.
	 */
	private final JPanel mark2Panel = new JPanel();
	/**
	 * For selecting the Mark 2 settings.
	 */
	private final WeightingPanel mark2Settings;
	/**
	 * Check box showing whether VRML is selected.
	 */
	private final JCheckBox vrmlCheckBox = new JCheckBox("Write brain shape to a VRML (virtual reality modelling language) file");
	/**
	 * Check box showing whether grey and white matter should be fitted to separate peaks.
	 */
	final JCheckBox greyWhiteCheckBox = new JCheckBox("Fit grey and white matter as separate peaks");
	/**
	 * Check Box to decide whether initial guesses should be set manually.
	 */
	final JCheckBox initialGuessCheckBox = new JCheckBox("Set initial guesses for peak locations manually");
	/**
	 * Panel for peak guess text fields.
	 */
	final PeakGuessPanel peakGuessPanel = new PeakGuessPanel();
	/**
	 * Check box showing whether manual threshold selection is selected.
	 */
	final JCheckBox manualThresholdCheckBox = new JCheckBox("Manual threshold selection");
	/**
	 * Label showing 'Threshold'.
	 */
	final JLabel thresholdLabel = new JLabel("Threshold: ");
	/**
	 * Contains user input for manual CSF/brain threshold.
	 */
	final JTextField thresholdField = new JTextField(6);
	/**
	 * Check box showing whether new images should be created.
	 */
	private final JCheckBox createImagesCheckBox = new JCheckBox("Create images of CSF and brain");
	/**
	 * Button to start brain finding.
	 */
	private final JButton findBrainButton = new JButton("Find Brain");
	/**
	 * Button to request that the ROI is used to mask the image, thereby leaving just the brain.
	 */
	private final JButton maskBrainButton = new JButton("Mask Brain");
	/**
	 * Subpanel for BPF threshold slider.
	 */
	final JPanel bpfPanel = new JPanel();
	/**
	 * The slider showing the the CSF/brain threshold selection as a percentage
	 */
	final JSlider bpfSlider = new JSlider(0, MAX_SLIDER_VALUE);
	/**
	 * The text field showing the CSF/brain threshold selection
	 */
	JTextField bpfTextField = new JTextField();
	/**
	 * Button to start BPF calculation.
	 */
	private final JButton calculateBpfButton = new JButton("Calculate BPF");

	/**
	 * Constructor for a stand-alone Brain Finder frame.
	 */
	public BrainFinderFrame()
		{
		// The cast selects the viewer constructor; a null viewer means stand-alone mode, which
		// shows the input image selection panel instead.
		this((ImageViewer)null);
		}

	/**
	 * Constructor for Brain Finder frame to run from the Image Viewer.
	 *
	 * @param imageDisplayer the ImageViewer being used for display.
	 */
	public BrainFinderFrame(ImageViewer imageDisplayer)
		{
		// use superclass to lay out the basic frame
		super("Brain Finder",
			  "/com/velsavia/apps/brain");

		// The slice index of the viewer is put in the title only when the frame runs from the
		// Image Viewer.
		if (imageDisplayer != null)
			this.setTitle("Brain Finder (" + imageDisplayer.getSliceIndex() + ")");

		this.setActionDescription("Brain finding");

		this.doneButton.setToolTipText("Finish with Brain Finder");

		this.setIconImages(ApplicationIcons.getIconImages());
		this.imageDisplayer = imageDisplayer;

		// get the preferences node
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/brain");

		// These literal defaults repeat the DEFAULT_* constants and must be kept equal to them by
		// hand.
		boolean doUnicorr = prefs.getBoolean(BrainFinderFrame.doUnicorrKey, true);
		boolean writeVRML = prefs.getBoolean(BrainFinderFrame.writeVrmlKey, false);
		boolean fitGreyWhite = prefs.getBoolean(BrainFinderFrame.fitGreyWhiteKey, false);
		boolean setInitialGuesses = prefs.getBoolean(BrainFinderFrame.setInitialGuessesKey, false);
		boolean createImages = prefs.getBoolean(BrainFinderFrame.createImagesKey, false);
		boolean doManualThreshold = prefs.getBoolean(BrainFinderFrame.doManualThresholdKey, false);
		float bpfFraction = prefs.getFloat(BrainFinderFrame.bpfThresholdKey, DEFAULT_BPF_FRACTION);

		// get container for all components and layout
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		// create the panel for image selection
		JPanel inputPanel = new JPanel();
		inputPanel.setBorder(new TitledBorder("Input image"));
		inputPanel.setLayout(new GridBagLayout());
		// Both branches must assign imageSelectionPanel because it is final; it is null only when
		// a viewer is attached.
		if (this.imageDisplayer == null)
			{
			this.imageSelectionPanel = new InputImageSelectionPanel(this);
			GridBagConstrainer.constrain(inputPanel,
										 this.imageSelectionPanel,
										 GridBagConstraints.RELATIVE, 0,
										 1, 1,
										 GridBagConstraints.HORIZONTAL,
										 GridBagConstraints.CENTER,
										 1.0, 0.0,
										 0, 0, 0, 0);
			}
		else
			this.imageSelectionPanel = null;

		// create the button panel
		this.findBrainButton.setMargin(ComponentUtils.NULL_INSETS);
		this.findBrainButton.setToolTipText("Find the brain in this image");
		this.findBrainButton.addActionListener(new ComputeActionListener(this));

		// The Mask Brain button is only wired up, and only added to the layout further down, when
		// a viewer is attached.
		if (this.imageDisplayer != null)
			{
			this.maskBrainButton.setMargin(ComponentUtils.NULL_INSETS);
			this.maskBrainButton.setToolTipText("Mask out everything except the brain");
			this.maskBrainButton.addActionListener(new ResetActionListener(this));
			}

		this.calculateBpfButton.setMargin(ComponentUtils.NULL_INSETS);
		this.calculateBpfButton.setToolTipText("Calculate the brain paranchyma fraction");
		this.calculateBpfButton.addActionListener(new CancelActionListener(this));

		this.doneButton.setText("Done");
		this.doneButton.setToolTipText("Finish with this tool");
		this.doneButton.setMargin(ComponentUtils.NULL_INSETS);
		this.doneButton.addActionListener(new OpenActionListener(this));

		//	create the brain finding panel
		JPanel brainFindingPanel = new JPanel();
		brainFindingPanel.setBorder(new TitledBorder("Brain finding"));
		brainFindingPanel.setLayout(new GridBagLayout());

		this.unicorrCheckBox.setSelected(doUnicorr);
		this.unicorrCheckBox.setToolTipText("Select to perform a uniformity (bias field) correction");

		this.enhancedCheckBox.setSelected(BrainFinderWorker3.getEnhancedPreference());
		this.enhancedCheckBox.setToolTipText("Select to use enhanced brain extraction");

		this.vrmlCheckBox.setSelected(writeVRML);
		this.vrmlCheckBox.setToolTipText("<html>Select if you want the 3-D shape of the brain to<br>" +
			"be written to a VRML (Virtual Reality Modeling Language)<br>" +
			"file that can later be loaded into the 3-D viewer");

		// The listener is added before doClick() because doClick() fires action listeners while
		// setSelected() does not; this way the listener sees the restored preference just as it
		// would a user click.
		this.greyWhiteCheckBox.addActionListener(new FlagToggleListener(this));
		// The box starts unselected so that the doClick() below toggles it to selected, never back
		// off.
		this.greyWhiteCheckBox.setSelected(false);
		if (fitGreyWhite)
			this.greyWhiteCheckBox.doClick();
		this.greyWhiteCheckBox.setToolTipText("Select if the image has separate grey and white matter peaks");

		JPanel algorithmPanel = new JPanel();
		algorithmPanel.setLayout(new GridBagLayout());

		// create the 'classic' settings panel
		this.classicPanel.setLayout(new GridBagLayout());
		this.classicSettings = new ThresholdFractionPanel(this, prefs);
		GridBagConstrainer.constrain(this.classicPanel,
									 classicSettings,
									 0, GridBagConstraints.RELATIVE,
									 2, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 2, 0, 0);
		GridBagConstrainer.constrain(this.classicPanel,
									 this.enhancedCheckBox,
									 0, GridBagConstraints.RELATIVE,
									 3, 1,
									 0,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);

		// create the 'Mark 2' settings panel
		this.mark2Panel.setLayout(new GridBagLayout());
		this.mark2Settings = new WeightingPanel(prefs);
		GridBagConstrainer.constrain(this.mark2Panel,
									 this.mark2Settings,
									 0, GridBagConstraints.RELATIVE,
									 2, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 2, 0, 0);

		// create the algorithm selection tabbed panel
		this.algorithmTabs = new JTabbedPane();
		algorithmTabs.add("Classic", this.classicPanel);
		algorithmTabs.add("Mark 2", this.mark2Panel);
		algorithmTabs.setBorder(new TitledBorder("Algorithm Selection"));
		// On first use, with no stored key, the Classic tab is selected.
		if (prefs.getBoolean(BrainFinderFrame.classicKey, true))
			algorithmTabs.setSelectedComponent(this.classicPanel);
		else
			algorithmTabs.setSelectedComponent(this.mark2Panel);


		// add all components to group panel
		GridBagConstrainer.constrain(algorithmPanel,
									 this.unicorrCheckBox,
									 0, 0,
									 1, 1,
									 0,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(algorithmPanel,
									 new JPanel(),
									 1, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(brainFindingPanel,
									 algorithmPanel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 2);

		GridBagConstrainer.constrain(brainFindingPanel,
									 this.algorithmTabs,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 2, 0, 0);
		GridBagConstrainer.constrain(brainFindingPanel,
									 this.vrmlCheckBox,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 0,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		// <RELATIVE> placement leaves spaces for buttons which are not shown
		GridBagConstrainer.constrain(buttonPanel,
			/* component   = */ new JPanel(),
			/* grid x      = */ 0,
			/* grid y      = */ 0,
			/* gridwidth   = */ 1,
			/* gridheight  = */ 1,
			/* fill        = */ GridBagConstraints.HORIZONTAL,
			/* anchor      = */ GridBagConstraints.CENTER,
			/* weightx     = */ 1.0,
			/* weighty     = */ 0.0,
			/* top pad     = */ 0,
			/* left pad    = */ 0,
			/* bottom pad  = */ 0,
			/* right pad   = */ 0);
		GridBagConstrainer.constrain(buttonPanel,
			/* component   = */ this.findBrainButton,
			/* grid x      = */ GridBagConstraints.RELATIVE,
			/* grid y      = */ 0,
			/* gridwidth   = */ 1,
			/* gridheight  = */ 1,
			/* fill        = */ 0,
			/* anchor      = */ GridBagConstraints.CENTER,
			/* weightx     = */ 0.0,
			/* weighty     = */ 0.0,
			/* top pad     = */ 5,
			/* left pad    = */ 5,
			/* bottom pad  = */ 5,
			/* right pad   = */ 5);
		GridBagConstrainer.constrain(buttonPanel,
			/* component   = */ new JPanel(),
			/* grid x      = */ GridBagConstraints.RELATIVE,
			/* grid y      = */ 0,
			/* gridwidth   = */ 1,
			/* gridheight  = */ 1,
			/* fill        = */ GridBagConstraints.HORIZONTAL,
			/* anchor      = */ GridBagConstraints.CENTER,
			/* weightx     = */ 1.0,
			/* weighty     = */ 0.0,
			/* top pad     = */ 0,
			/* left pad    = */ 0,
			/* bottom pad  = */ 0,
			/* right pad   = */ 0);
		if (this.imageDisplayer != null)
			{
			GridBagConstrainer.constrain(buttonPanel,
				/* component   = */ this.maskBrainButton,
				/* grid x      = */ GridBagConstraints.RELATIVE,
				/* grid y      = */ 0,
				/* gridwidth   = */ 1,
				/* gridheight  = */ 1,
				/* fill        = */ GridBagConstraints.NONE,
				/* anchor      = */ GridBagConstraints.EAST,
				/* weightx     = */ 0.0,
				/* weighty     = */ 0.0,
				/* top pad     = */ 10,
				/* left pad    = */ 0,
				/* bottom pad  = */ 10,
				/* right pad   = */ 0);
			GridBagConstrainer.constrain(buttonPanel,
				/* component   = */ new JPanel(),
				/* grid x      = */ GridBagConstraints.RELATIVE,
				/* grid y      = */ 0,
				/* gridwidth   = */ 1,
				/* gridheight  = */ 1,
				/* fill        = */ GridBagConstraints.HORIZONTAL,
				/* anchor      = */ GridBagConstraints.CENTER,
				/* weightx     = */ 1.0,
				/* weighty     = */ 1.0,
				/* top pad     = */ 0,
				/* left pad    = */ 0,
				/* bottom pad  = */ 0,
				/* right pad   = */ 0);
			}
		GridBagConstrainer.constrain(brainFindingPanel,
									 new JPanel(),
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.CENTER,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(brainFindingPanel,
									 buttonPanel,
									 0, GridBagConstraints.RELATIVE,
									 4, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// As with the grey/white box, the listener must be registered before doClick() so that it
		// runs for a preference restored as selected.
		this.initialGuessCheckBox.addActionListener(new SettingsToggleListener(this));
		this.initialGuessCheckBox.setSelected(false);
		if (setInitialGuesses)
			this.initialGuessCheckBox.doClick();
		this.initialGuessCheckBox.setToolTipText("<html>Select if want to set the initial guesses for the CSF and brain<br>" +
			"peak positions manually");
		// After doClick() the box is set straight to the preference value, and the peak guess
		// panel is then enabled from that final state, not from whatever the listener left.
		this.initialGuessCheckBox.setSelected(setInitialGuesses);
		this.peakGuessPanel.setEnabled(this.initialGuessCheckBox.isSelected());

		// create the BPF calculation panel
		JPanel bpfCalcPanel = new JPanel();

		// set the threshold value read from the preferences
		this.setBpfFraction(bpfFraction);

		this.bpfPanel.setBorder(new TitledBorder("BPF CSF/brain threshold fraction"));
		this.bpfPanel.setLayout(new GridBagLayout());
		this.bpfSlider.setOrientation(JSlider.HORIZONTAL);
		this.bpfSlider.setPaintLabels(false);
		this.bpfSlider.setPaintTicks(false);
		// The slider listener is attached only after setBpfFraction() has loaded the preference
		// value, so that initial setValue() call is not seen by ThresholdSliderListener.
		this.bpfSlider.addChangeListener(new ThresholdSliderListener(this));
		this.bpfTextField.addActionListener(new ThresholdApplyListener(this));
		this.bpfSlider.setToolTipText("Set the threshold between the CSF and brain peaks");
		this.bpfTextField.setToolTipText("Set the threshold between the CSF and brain peaks");
		GridBagConstrainer.constrain(this.bpfPanel,
									 this.bpfSlider,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.bpfPanel,
									 this.bpfTextField,
									 1, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.EAST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		bpfCalcPanel.setLayout(new GridBagLayout());
		bpfCalcPanel.setBorder(new TitledBorder("BPF calculation"));

		GridBagConstrainer.constrain(bpfCalcPanel,
									 this.greyWhiteCheckBox,
									 0, 0,
									 1, 1,
									 0,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);

		GridBagConstrainer.constrain(bpfCalcPanel,
			/* Component   = */ this.initialGuessCheckBox,
			/* grid x      = */ 0,
			/* grid y      = */ GridBagConstraints.RELATIVE,
			/* gridwidth   = */ 1,
			/* gridheight  = */ 1,
			/* fill        = */ 0,
			/* anchor      = */ GridBagConstraints.WEST,
			/* weightx     = */ 0.0,
			/* weighty     = */ 0.0,
			/* top pad     = */ 0,
			/* left pad    = */ 0,
			/* bottom pad  = */ 0,
			/* right pad   = */ 0);

		GridBagConstrainer.constrain(bpfCalcPanel,
			/* Component   = */ this.peakGuessPanel,
			/* grid x      = */ 0,
			/* grid y      = */ GridBagConstraints.RELATIVE,
			/* gridwidth   = */ 1,
			/* gridheight  = */ 1,
			/* fill        = */ GridBagConstraints.HORIZONTAL,
			/* anchor      = */ GridBagConstraints.WEST,
			/* weightx     = */ 1.0,
			/* weighty     = */ 0.0,
			/* top pad     = */ 0,
			/* left pad    = */ 0,
			/* bottom pad  = */ 0,
			/* right pad   = */ 0);

		// panel for threshold selection
		JPanel thresholdPanel = new JPanel();
		thresholdPanel.setLayout(new GridBagLayout());

		// Registered before doClick() so that ManualThresholdListener runs when the saved
		// preference is true.
		this.manualThresholdCheckBox.addActionListener(new ManualThresholdListener(this));
		this.manualThresholdCheckBox.setSelected(false);
		if (doManualThreshold)
			this.manualThresholdCheckBox.doClick();
		// The label and field are enabled straight from the preference, so they match the box even
		// when it stays unselected and no listener has run.
		this.thresholdLabel.setEnabled(doManualThreshold);
		this.thresholdField.setEnabled(doManualThreshold);
		this.manualThresholdCheckBox.setToolTipText("Select to manually set the CSF/brain threshold");
		this.thresholdField.setToolTipText("Enter the CSF/brain threshold here");

		GridBagConstrainer.constrain(thresholdPanel,
									 this.manualThresholdCheckBox,
									 0, 0,
									 1, 1,
									 0,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(thresholdPanel,
									 this.thresholdLabel,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 0,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(thresholdPanel,
									 this.thresholdField,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		this.createImagesCheckBox.setSelected(createImages);
		this.createImagesCheckBox.setToolTipText("Select if you want to create images of the CSF and brain");

		// add these to the bpf calculation panel
		GridBagConstrainer.constrain(bpfCalcPanel,
									 thresholdPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(bpfCalcPanel,
									 this.bpfPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(bpfCalcPanel,
									 this.createImagesCheckBox,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 0,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(bpfCalcPanel,
									 new JPanel(),
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.CENTER,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(bpfCalcPanel,
									 this.calculateBpfButton,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 0,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 0);

		// remove DoItButton from bottom panel since we won't be using it explicitly
		this.bottomPanel.remove(this.doItButton);

		// add components to main panel
		if (this.imageDisplayer == null)
			GridBagConstrainer.constrain(contentPane,
										 inputPanel,
										 0, GridBagConstraints.RELATIVE,
										 1, 1,
										 GridBagConstraints.HORIZONTAL,
										 GridBagConstraints.CENTER,
										 1.0, 0.0,
										 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
									 brainFindingPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.CENTER,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
									 bpfCalcPanel,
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
									 GridBagConstraints.SOUTH,
									 1.0, 0.0,
									 0, 0, 0, 0);

		this.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		// A stand-alone frame is centred on the screen; for example a 600x800 frame on a 1920x1080
		// screen is placed at (660, 140).
		if (this.imageDisplayer == null)
			this.setLocation((screenSize.width - frameSize.width) / 2,
							 (screenSize.height - frameSize.height) / 2);
		else
			this.setLocation(25, 50);

		FrameUtils.makeFullyVisible(this);
		}

	/**
	 * Hide the frame and flag it to quit.
	 */
	final void close()
		{
		this.setVisible(false);
		this.quitMe = true;
		}

	/**
	 * Set default widget values.
	 */
	@Override
	public void setDefaults()
		{
		super.setDefaults();

		this.unicorrCheckBox.setSelected(true);

		// Only the settings on the tab currently shown are reset; the other tab keeps its current
		// values.
		if (algorithmTabs.getSelectedComponent() == classicPanel)
			{
			this.classicSettings.setDefaults();
			this.enhancedCheckBox.setSelected(false);
			}
		else
			{
			this.mark2Settings.setDefaults();
			}
		this.vrmlCheckBox.setSelected(false);
		// setSelected() fires no ActionEvent, so the listeners added in the constructor for these
		// boxes are not run by this reset.
		this.greyWhiteCheckBox.setSelected(false);
		this.initialGuessCheckBox.setSelected(false);
		this.createImagesCheckBox.setSelected(false);
		this.manualThresholdCheckBox.setSelected(false);
		this.setBpfFraction(DEFAULT_BPF_FRACTION);
		this.showStatus("defaults set");
		}

	/**
	 * Save preferences. This method overrides the <code>savePreferences</code>
	 * method of the superclass.
	 *
	 * @param prefs The Preferences (node) in which to save the preferences.
	 * @throws InvalidArgumentException if one of the arguments in this frame is invalid.
	 */
	@Override
	public void savePreferences(Preferences prefs)
		throws InvalidArgumentException
		{
		super.savePreferences(prefs);

		// The classic key records which tab was showing, and only that tab's settings are saved;
		// the enhanced flag is stored only while Classic is selected.
		if (algorithmTabs.getSelectedComponent() == classicPanel)
			{
			prefs.putBoolean(BrainFinderFrame.classicKey, true);
			this.classicSettings.savePreferences(prefs);
			prefs.putBoolean(BrainFinderFrame.enhancedKey, this.enhancedCheckBox.isSelected());
			}
		else
			{
			prefs.putBoolean(BrainFinderFrame.classicKey, false);
			mark2Settings.savePreferences(prefs);
			}

		// This throws if the fraction is invalid, after the algorithm settings above have already
		// been written, so none of the checkbox settings below are saved on that path.
		Float bpfThreshold = this.getBpfThreshold();

		prefs.putBoolean(BrainFinderFrame.doUnicorrKey,
						 this.unicorrCheckBox.isSelected());
		prefs.putBoolean(BrainFinderFrame.writeVrmlKey,
						 this.vrmlCheckBox.isSelected());
		prefs.putBoolean(BrainFinderFrame.fitGreyWhiteKey,
						 this.greyWhiteCheckBox.isSelected());
		prefs.putBoolean(BrainFinderFrame.setInitialGuessesKey,
						 this.initialGuessCheckBox.isSelected());
		prefs.putBoolean(BrainFinderFrame.createImagesKey,
						 this.createImagesCheckBox.isSelected());
		prefs.putBoolean(BrainFinderFrame.doManualThresholdKey,
						 this.manualThresholdCheckBox.isSelected());
		// The fraction is null when manual thresholding is selected; the previously stored
		// fraction is then left in the preferences unchanged.
		if (bpfThreshold != null)
			prefs.putFloat(BrainFinderFrame.bpfThresholdKey, bpfThreshold);

		this.showStatus("settings saved");
		}

	/**
	 * Carry out the brain finding.
	 */
	final void startBrainFinding()
		{
		ReadableImage inputImage = null;
		File roiFile = null;
		DisplayableImage displayableImage = null;

		if (this.imageDisplayer == null)
			{
			try
				{
				inputImage = this.imageSelectionPanel.getReadableImage();
				}
			catch (UnsetImageException e)
				{
				this.showStatus("set input image");
				this.showError("please set the input image");
				return;
				}
			catch (InvalidImageException e)
				{
				this.showStatus("couldn't open input image");
				this.showError("could not open input image: " + e.getMessage());
				return;
				}
			// get the name of the ROI file
			roiFile = new File(ImageName.addExtension(inputImage.getSuggestedFileName(), ".roi"));
			}
		else
			{
			displayableImage = this.imageDisplayer.getDisplayableImage();
			if (displayableImage == null)
				{
				this.showError("please load an image in the display");
				return;
				}
			}

		boolean doUnicorr = this.unicorrCheckBox.isSelected();

		// create a worker thread to do the brain finding
		BrainFinderWorker worker = null;
		try
			{
			// setBusy() is inside the try so that every return below passes through the finally
			// block and the frame is not left disabled.
			this.setBusy();

			if (algorithmTabs.getSelectedComponent() == classicPanel)
				{
				// we are using the 'classic' algorithm
				float threshold;
				try
					{
					// check that the threshold is valid
					threshold = this.classicSettings.getThreshold();
					}
				catch (InvalidArgumentException invalidArg)
					{
					this.showStatus(invalidArg.getMessage());
					this.showError(invalidArg.getMessage());
					return;
					}

				// create a worker thread to do the brain-finding
				if (inputImage != null)
					worker = new BrainFinderWorker3(this,
						this.imageDisplayer, inputImage, roiFile,
						doUnicorr,
						threshold,
						this.isEnhancedSelected(),
						true,
						this.isVrmlSelected());
				else
					worker = new BrainFinderWorker3(this,
						this.imageDisplayer, displayableImage, doUnicorr,
						threshold,
						this.isEnhancedSelected(),
						true,
						this.isVrmlSelected());
				}
			else
				{
				// we are using the 'Mark 2' algorithm
				if (inputImage != null)
					worker = new BrainFinderWorker2(this,
						inputImage, roiFile,
						doUnicorr,
						this.mark2Settings.getSelectedWeighting(),
						this.isVrmlSelected());
				else
					worker = new BrainFinderWorker2(this,
						this.imageDisplayer, displayableImage, doUnicorr,
						this.mark2Settings.getSelectedWeighting(),
						this.isVrmlSelected());
				}

			// disable everything and add the worker to the list
			this.setEnabled(false);
			// The worker is registered before execute() so that stopWork() can reach it while it
			// runs.
			this.addActionWorker(worker);

			// execute the worker, which will clear up and set everything ready at the end
			this.showStatus("brain finding started ...");
			worker.execute();
			}
		catch (InvalidArgumentException | InvalidImageException e)
			{
			this.showError(e.getMessage());
			}
		catch (AlreadyProcessedException e)
			{
			this.showStatus(e.getMessage());
			}
		finally
			{
			// The frame is made ready here whenever no worker was created, including every early
			// return after setBusy(); it is left busy only when a viewer is attached and a worker
			// exists, since that worker restores the ready state when it ends.
			if (this.imageDisplayer != null && worker != null)
				; // the Worker will tidy up
			else
				this.setReady();
			}
		}

	/**
	 * Calculate Brain Parenchyma Fraction using BPF Algorithm
	 */
	final void startBpfCalculation()
		{
		ReadableImage inputImage = null;
		File roiFile = null;
		DisplayableImage displayableImage = null;
		BPFWorker worker = null;

		try
			{
			// Unlike startBrainFinding(), the image is read after setBusy(), so an unset or
			// unreadable image also passes through the finally block, which restores the ready
			// state.
			this.setBusy();

			// create a BPF worker thread to do the calculation
			if (this.imageDisplayer == null)
				{
				try
					{
					inputImage = this.imageSelectionPanel.getReadableImage();
					}
				catch (UnsetImageException e)
					{
					this.showStatus("set input image");
					this.showError("please set the input image");
					return;
					}
				catch (InvalidImageException e)
					{
					this.showStatus("couldn't open input image");
					this.showError("could not open input image: " + e.getMessage());
					return;
					}
				// get the name of the ROI file
				roiFile = new File(ImageName.addExtension(inputImage.getSuggestedFileName(), ".roi"));
				try
					{
					worker = new BPFWorker(null, this, inputImage, roiFile);
					}
				catch (InvalidArgumentException iae)
					{
					this.showError(iae.getMessage());
					return;
					}
				}
			else
				{
				displayableImage = this.imageDisplayer.getDisplayableImage();
				if (displayableImage == null)
					{
					this.showError("please load an image in the display");
					return;
					}
				try
					{
					worker = new BPFWorker(null, this, displayableImage, this.imageDisplayer);
					}
				catch (InvalidArgumentException iae)
					{
					this.showError(iae.getMessage());
					return;
					}
				}

			// add the worker to the list
			this.addActionWorker(worker);

			// execute the worker, which will clear up and set everything ready at the end
			this.showStatus("BPF calculation started ...");
			worker.execute();
			}
		finally
			{
			if (this.imageDisplayer != null && worker != null)
				; // the Worker will tidy up
			else
				this.setReady();
			}
		}

	/**
	 * Mask the image using the ROI that is already defined.
	 * The image must already have an ROI defined.
	 */
	final void startMasking()
		{
		// With no viewer attached this method does nothing at all, not even a status message.
		if (this.imageDisplayer != null)
			{
			// masking only possible if the imageDisplayer is running in the ImageViewer
			MaskingWorker worker = null;

			try
				{
				this.setBusy();

				// This check is inside the try, so returning here still reaches the finally block,
				// which calls setReady() because no worker exists.
				if (this.imageDisplayer.getDisplayableImage() == null)
					{
					this.showError("please load an image in the display");
					return;
					}
				try
					{
					// The viewer must also implement CanAddROIToFrame; any other ImageViewer makes
					// this cast throw ClassCastException.
					if (!((CanAddROIToFrame)this.imageDisplayer).hasCurrentROIs())
						{
						this.showError("image currently has no ROIs so cannot be masked");
						return;
						}
					}
				catch (ROIException e)
					{
					this.showError(e.getMessage());
					return;
					}

				// create a MaskingWorker thread to do the masking
				try
					{
					worker = new MaskingWorker(this, this.imageDisplayer);
					}
				catch (InvalidArgumentException iae)
					{
					this.showError(iae.getMessage());
					return;
					}

				// add the worker to the list
				this.addActionWorker(worker);

				// execute the worker, which will clear up and set everything ready at the end
				this.showStatus("masking started ...");
				worker.execute();
				}
			finally
				{
				if (this.imageDisplayer != null && worker != null)
					; // the Worker will tidy up
				else
					this.setReady();
				}
			}
		}

	/**
	 * Not used: the actions of this frame are started from its own buttons.
	 */
	@Override
	public void doIt()
		{

		}

	/**
	 * Disable all frame items if <code>!enabled</code>. Overrides superclass
	 * method.
	 *
	 * @param enabled true to enable, false to disable.
	 */
	@Override
	public void setEnabled(boolean enabled)
		{
		// The selection panel is null when a viewer is attached, so it is only enabled or disabled
		// in stand-alone mode.
		if (this.imageSelectionPanel != null)
			this.imageSelectionPanel.setEnabled(enabled);
		this.findBrainButton.setEnabled(enabled);
		this.calculateBpfButton.setEnabled(enabled);
		if (this.maskBrainButton != null)
			this.maskBrainButton.setEnabled(enabled);
		this.bpfSlider.setEnabled(enabled);
		this.bpfTextField.setEnabled(enabled);
		this.doneButton.setEnabled(enabled);

		if (this.imageDisplayer != null)
			this.imageDisplayer.setSliceEnabled(enabled);
		}

	/**
	 * Return value of the enhanced Brain Extraction checkbox.
	 *
	 * @return True if the 'Enhanced Brain Extraction' checkbox is selected.
	 */
	boolean isEnhancedSelected()
		{
		return this.enhancedCheckBox.isSelected();
		}

	/**
	 * Return value of the VRML checkbox.
	 *
	 * @return True if the 'write VRML' checkbox is selected.
	 */
	boolean isVrmlSelected()
		{
		return this.vrmlCheckBox.isSelected();
		}

	/**
	 * Returns the name of the file containing the image to be processed.
	 *
	 * @return ImageName of input image.
	 * @throws UnsetImageException if no input image has been specified.
	 */
	String getImageName()
		throws UnsetImageException
		{
		return this.imageSelectionPanel.getImageName();
		}

	/**
	 * Tell whether grey and white matter signals are to be fitted separately.
	 *
	 * @return True if grey and white matter are to be fitted separately.
	 */
	boolean isGreyWhiteSelected()
		{
		return this.greyWhiteCheckBox.isSelected();
		}

	/**
	 * Get initial guesses for the peak positions.
	 *
	 * @return array of initial guess values, or null if initial guesses are not set manually.
	 * @throws InvalidArgumentException if an initial guess value is invalid.
	 */
	float[] getInitialGuesses()
		throws InvalidArgumentException
		{
		// Null, not an empty array, signals that initial guesses are not set manually.
		if (this.initialGuessCheckBox.isSelected())
			return this.peakGuessPanel.getInitialGuess();
		else
			return null;
		}

	/**
	 * Tell whether new images should be created.
	 *
	 * @return True if new images are to be created.
	 */
	boolean isCreateImagesSelected()
		{
		return this.createImagesCheckBox.isSelected();
		}

	/**
	 * Returns the name of the csf image to be written.
	 *
	 * @return ImageName of image containing just the CSF.
	 * @throws InvalidArgumentException if no input image has been specified.
	 */
	String getCsfImageName()
		throws InvalidArgumentException
		{
		String input_in = null;

		// Null is returned when image creation is not selected, without looking at the input
		// image.
		if (this.createImagesCheckBox.isSelected())
			{
			try
				{
				input_in = this.imageSelectionPanel.getImageName();
				}

			catch (UnsetImageException uie)
				{
				throw new InvalidArgumentException("no input image");
				}
			return ImageName.addSuffix(input_in.toString(), "CSF");
			}

		return null;
		}

	/**
	 * Returns the name of the brain image to be written.
	 *
	 * @return ImageName of the image containing just the brain.
	 * @throws InvalidArgumentException if no input image has been specified.
	 */
	String getBrainImageName()
		throws InvalidArgumentException
		{
		String input_in = null;

		if (this.createImagesCheckBox.isSelected())
			{
			try
				{
				input_in = this.imageSelectionPanel.getImageName();
				}

			catch (UnsetImageException uie)
				{
				throw new InvalidArgumentException("no input image");
				}

			// With separate grey/white fitting the brain image holds grey matter and is given the
			// suffix "GM" instead of "Brain".
			if (this.isGreyWhiteSelected())
				return ImageName.addSuffix(input_in.toString(), "GM");
			else
				return ImageName.addSuffix(input_in.toString(), "Brain");
			}

		return null;
		}

	/**
	 * Returns the name of the file containing the white matter mask to be written.
	 *
	 * @return ImageName of image containing just the white matter.
	 * @throws InvalidArgumentException if no input image has been specified.
	 */
	String getWmImageName()
		throws InvalidArgumentException
		{
		String input_in = null;

		if (this.createImagesCheckBox.isSelected()
			&&
			this.isGreyWhiteSelected())
			{
			try
				{
				input_in = this.imageSelectionPanel.getImageName();
				}

			catch (UnsetImageException uie)
				{
				throw new InvalidArgumentException("no input image");
				}
			// A white matter name exists only when both image creation and separate grey/white
			// fitting are selected; otherwise null is returned.
			return ImageName.addSuffix(input_in, "WM");
			}

		return null;
		}

	/**
	 * Tell whether the the user wants to set the CSF/brain threshold manually.
	 *
	 * @return The manual CSF/brain threshold, as a Float, or null if manual threshold selection was not selected.
	 * @throws InvalidArgumentException if the return from the threshold field was not a valid floating point number.
	 */
	Float getManualThreshold()
		throws InvalidArgumentException
		{
		if (this.manualThresholdCheckBox.isSelected())
			{
			try
				{
				// Surrounding whitespace is ignored; empty text fails to parse and is reported as
				// an invalid threshold.
				return Float.parseFloat(this.thresholdField.getText().trim());
				}
			catch (NumberFormatException e)
				{
				throw new InvalidArgumentException("invalid CSF/brain threshold value");
				}
			}
		else
			return null;
		}

	/**
	 * Gets the BPF Threshold fraction from the BPF text field.
	 *
	 * @return The BPF Threshold fraction, or null if manual threshold selection is selected.
	 * @throws InvalidArgumentException if the BPF Threshold fraction is not a valid floating point number.
	 */
	public Float getBpfThreshold()
		throws InvalidArgumentException
		{
		// With manual thresholding selected this returns null before the text field is examined,
		// so an invalid fraction in the field is ignored.
		if (this.manualThresholdCheckBox.isSelected())
			return null;
		else
			{
			// Text that is empty after trimming is an error here, not a fall-back to the default
			// fraction.
			if (!this.bpfTextField.getText()
				.trim()
				.equals(""))
				{
				float bpfThreshold;
				try
					{
					bpfThreshold = Float.parseFloat(this.bpfTextField.getText()
						.trim());
					// Both 0 and 1 are accepted; only values outside that closed range are
					// rejected.
					if (bpfThreshold < 0.0f)
						throw new InvalidArgumentException("BPF threshold fraction must not be negative");
					if (bpfThreshold > 1.0f)
						throw new InvalidArgumentException("BPF threshold fraction must not be greater than 1");
					// Reading the threshold also writes it back to the slider and text field, so
					// the text is reformatted; for example " .25 " becomes "0.25" and the slider
					// moves to 25.
					this.setBpfFraction(bpfThreshold);
					return bpfThreshold;
					}
				catch (NumberFormatException e)
					{
					this.showStatus("invalid threshold value");
					throw new InvalidArgumentException("invalid BPF threshold fraction value: " + this.bpfTextField.getText()
						.trim());
					}
				}
			else
				throw new InvalidArgumentException("please specify BPF threshold fraction (between 0 and 1 inclusive)");
			}
		}

	/**
	 * Sets the BPF slider to the given fraction (between 0.0 and 1.0 inclusive).
	 *
	 * @param fraction the BPF threshold fraction to set.
	 */
	void setBpfFraction(float fraction)
		{
		// truncate it if it's out of bounds
		if (fraction > 1.0f)
			fraction = 1.0f;
		if (fraction < 0.0f)
			fraction = 0.0f;

		// set the slider value (an integer)
		int sliderValue = Math.round(fraction * 100.0f);
		// The slider's range is 0 to MAX_SLIDER_VALUE (100), so these limits must match that
		// constant.
		if (sliderValue > 100)
			sliderValue = 100;
		if (sliderValue < 0)
			sliderValue = 0;
		this.bpfSlider.setValue(sliderValue);

		// set the corresponding value in the associated text field
		this.bpfTextField.setText(Float.toString(fraction));
		}

	/**
	 * Stop any running workers and flag this frame to quit.
	 */
	public void stopWork()
		{
		this.stopActionWorkers();
		// Workers are stopped before the frame is flagged to quit.
		this.quitMe = true;
		this.showStatus("");
		}

	/**
	 * Sets the main frame and ImageViewer (if present) to busy cursors and disables components.
	 */
	public void setBusy()
		{
		// disable the main frame
		this.setEnabled(false);
		// setEnabled() is overridden in this class, so only the components it lists are disabled.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (this.imageDisplayer != null)
			this.imageDisplayer.busyCursors();
		}

	/**
	 * Sets the main frame and ImageViewer (if present) to ready cursors and enables components.
	 */
	public void setReady()
		{
		// enable the main frame
		this.setEnabled(true);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if (this.imageDisplayer != null)
			this.imageDisplayer.readyCursors();
		}

	/**
	 * Sets the text on the bottom status text label to blank.
	 */
	@Override
	public void showStatus()
		{
		this.showStatus("");
		}

	/**
	 * Sets the text on the bottom status text label.
	 *
	 * @param status - status String for frame.
	 */
	@Override
	public void showStatus(String status)
		{
		// Every status message is shown with the prefix "Brain Finder: ".
		this.statusText.setText("Brain Finder: " + status);
		}
	}
