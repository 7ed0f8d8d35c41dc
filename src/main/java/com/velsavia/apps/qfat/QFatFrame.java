/*
 * Builds and drives the settings window for fat/water separation of multi-echo images, restoring
 * every control from a user preferences node and writing them back in savePreferences. The
 * constructor assembles one sub-panel per setting group and stacks them above the scrollable image
 * selection panel and the inherited bottom button panel. Three check boxes gate companion inputs
 * through listeners that read this frame's package-visible fields. On Apply, doIt validates the
 * field strength, echo times and fat spectrum, then hands them with the spinner and check box
 * values to a QFatWorker. setDefaults and savePreferences mirror the constructor's defaults and
 * keys, so a key or default changed in one place must be changed in the others.
 */
package com.velsavia.apps.qfat;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SingleOrMultipleInputImageSelectionPanel;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.TextFileIcon;
import com.velsavia.util.Util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Class to generate a user interface for the quantitative chemical shift fat imaging program.
 */
public final class QFatFrame extends ImageOrganiserFrame
{
	/**
	 * Preference keys; values read under these names in the constructor are written back under the
	 * same names in savePreferences.
	 */
	private static final String GET_B0_FROM_IMAGE_KEY    = "getB0FromImage";
	private static final String B0_KEY                   = "B0";
	private static final String GET_ECHO_TIMES_FROM_IMAGE_KEY = "getEchoTimesFromImage";
	private static final String ECHO_TIMES_KEY           = "echoTimes";
	
	private static final String DELTA_B_SEARCH_RANGE_KEY = "deltaBSearchRange";
	private static final String MIN_T2_KEY               = "minT2";
	private static final String MAX_T2_KEY               = "maxT2";
	private static final String USE_DEFAULT_SPECTRUM_KEY = "useDefaultSpectrum"; // check box selection status
	private static final String SPECTRUM_FILE_KEY        = "spectrumFile";
	private static final String TWO_D_KEY				 = "twoD";
	private static final String MAGNITUDE_FITTING_KEY    = "magnitudeFitting";
	private static final String REVERSE_ASSIGNMENTS_KEY  = "reverseAssignments";
	private static final String ZERO_BACKGROUND_KEY      = "zeroBackground";

	/**
	 * Fallback values used when a preference key is absent; setDefaults repeats the same choices
	 * by hand.
	 */
	private static final boolean DEFAULT_GET_B0_FROM_IMAGE         = true;
	private static final boolean DEFAULT_GET_ECHO_TIMES_FROM_IMAGE = true;
	private static final boolean DEFAULT_USE_DEFAULT_SPECTRUM      = true;
	private static final boolean DEFAULT_TWO_D                     = false;
	private static final boolean DEFAULT_MAGNITUDE_FITTING         = false;
	private static final boolean DEFAULT_REVERSE_ASSIGNMENTS       = false;
	private static final boolean DEFAULT_ZERO_BACKGROUND           = false;

	// private instance variables
	private final SingleOrMultipleInputImageSelectionPanel imageSelectionPanel;	

	/**
	 * These controls are package-visible because the enable listeners read and toggle them through
	 * their parent reference.
	 */
	final JCheckBox getB0Checkbox = new JCheckBox("Get the B0 field strength from the image");
	final JLabel b0Label = new JLabel("B0:");
	final JTextField b0Field = new JTextField(5);
	final JLabel teslaLabel = new JLabel("Tesla");

	final JCheckBox echoTimesCheckbox = new JCheckBox("Get the echo times from the image");
	final JLabel echoTimesLabel = new JLabel("Echo times:");
	final JTextField echoTimesField = new JTextField(20);
	final JLabel echoTimesUnitLabel = new JLabel("ms");

	/**
	 * Holds a Double in parts per million, limited by its model to 0.1..12.
	 */
	private final JSpinner deltaBSpinner;

	/**
	 * Both spinners hold Integer milliseconds; the values are divided by 1000 to give seconds when
	 * passed to the worker or saved.
	 */
	final JSpinner minT2Spinner;
	final JSpinner maxT2Spinner;

	final JCheckBox defaultSpectrumCheckbox = new JCheckBox("Use default fat spectrum");
	final FileSelectionPanel spectrumFileSelector;

	/**
	 * Reads its own settings from the preferences node in the constructor and writes them back in
	 * savePreferences.
	 */
	private final SmoothnessPanel smoothnessPanel;

	/**
	 * Holds an Integer count in millions of nodes, from 1 to 20.
	 */
	private final JSpinner maxNodesSpinner;

	private final JCheckBox twoDCheckbox = new JCheckBox("Process slice-by-slice, rather than in 3-D");
	private final JCheckBox magnitudeFittingCheckbox = new JCheckBox("Perform hybrid complex/magnitude fitting");
	private final JCheckBox reverseAssignmentsCheckbox = new JCheckBox("Reverse fat/water assignments");
	private final JCheckBox zeroBackgroundCheckbox = new JCheckBox("Zero the image background");

	/**
	 * Creates the fat/water separation frame, with no viewer.
	 */
	public QFatFrame()
	{
		// With no viewer, the frame is centred horizontally on the screen instead of being placed
		// relative to a viewer frame.
		this(null);
	}

	public QFatFrame(ImageViewer viewer)
	{
		// The same preferences path is passed to the superclass, the Preferences lookup and the
		// image selection panel.
		super(viewer, "Fat/water separation", "/com/velsavia/apps/qfat");

		// set the icon image used when the frame is minimised
		this.setIconImages(IconLibrary.getIcons());

		// get the preferences node
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/qfat");

		// create the image selection panel
		this.imageSelectionPanel = new SingleOrMultipleInputImageSelectionPanel(this, "/com/velsavia/apps/qfat");

		this.setActionDescription("fat/water separation");

		this.doItButton.setText("Apply");
		this.doItButton.setToolTipText("Perform fat/water separation");
		this.doneButton.setToolTipText("Finish with fat/water separation");

		JMenuBar menubar = new JMenuBar();

		// create and populate the B0 panel
		JPanel b0Panel = new JPanel();
		b0Panel.setLayout(new GridBagLayout());
		B0EnableListener b0EnableListener = new B0EnableListener(this);
		this.getB0Checkbox.addActionListener(b0EnableListener);
		this.getB0Checkbox.setToolTipText("<html>Select if you want to read the B<sub>0</sub> field<br>strength from the image header");
		// retrieve preference value
		if (!this.getB0Checkbox.isSelected())
			this.b0Field.setText(prefs.get(B0_KEY, ""));
		JPanel b0FieldPanel = new JPanel();
		b0FieldPanel.setLayout(new GridBagLayout());
		this.b0Field.setToolTipText("<html>Enter the B<sub>0</sub> field strength in Teslas");
		GridBagConstrainer.constrain(b0FieldPanel,
				this.b0Label,
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 20, 0, 0);
		GridBagConstrainer.constrain(b0FieldPanel,
				this.b0Field,
				1, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(b0FieldPanel,
				this.teslaLabel,
				2, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		// setSelected does not fire an ActionEvent, so the listener is not triggered here and the
		// enabled state of the field, label and unit label is set directly to match the restored
		// selection.
		boolean b = prefs.getBoolean(GET_B0_FROM_IMAGE_KEY, DEFAULT_GET_B0_FROM_IMAGE);
		this.getB0Checkbox.setSelected(b);
		this.b0Label.setEnabled(!b);
		this.b0Field.setEnabled(!b);
		this.teslaLabel.setEnabled(!b);
		GridBagConstrainer.constrain(b0Panel,
				this.getB0Checkbox,
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(b0Panel,
				b0FieldPanel,
				0, 1,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		// An empty filler panel spanning both rows with weight 1.0 takes up spare space, keeping
		// the check box and field row pinned to the left.
		GridBagConstrainer.constrain(b0Panel,
				new JPanel(),
				1, 0,
				1, 2,
				GridBagConstraints.BOTH,
				GridBagConstraints.WEST,
				1.0, 1.0,
				0, 5, 0, 0);

		// create and populate the echo times panel
		JPanel echoTimesPanel = new JPanel();
		echoTimesPanel.setLayout(new GridBagLayout());
		EchoTimesEnableListener echoTimesEnableListener = new EchoTimesEnableListener(this);
		this.echoTimesCheckbox.addActionListener(echoTimesEnableListener);
		this.echoTimesCheckbox.setToolTipText("<html>Select if you want to read the echo times from the image header");
		JPanel echoTimesFieldPanel = new JPanel();
		echoTimesFieldPanel.setLayout(new GridBagLayout());
		this.echoTimesField.setToolTipText("<html>Enter the echo times as a comma-separated list, in milliseconds");
		GridBagConstrainer.constrain(echoTimesFieldPanel,
				this.echoTimesLabel,
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 20, 0, 0);
		GridBagConstrainer.constrain(echoTimesFieldPanel,
				this.echoTimesField,
				1, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(echoTimesFieldPanel,
				this.echoTimesUnitLabel,
				2, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		// Same pattern as the B0 group: the restored selection is applied to the enabled states by
		// hand, because setSelected does not notify the listener.
		b = prefs.getBoolean(GET_ECHO_TIMES_FROM_IMAGE_KEY, DEFAULT_GET_ECHO_TIMES_FROM_IMAGE);
		this.echoTimesCheckbox.setSelected(b);
		this.echoTimesLabel.setEnabled(!b);
		this.echoTimesField.setEnabled(!b);
		// The saved echo times text is restored whether or not the box is ticked, so it reappears
		// when the user unticks it.
		this.echoTimesField.setText(prefs.get(ECHO_TIMES_KEY, ""));
		this.echoTimesUnitLabel.setEnabled(!b);
		GridBagConstrainer.constrain(echoTimesPanel,
				this.echoTimesCheckbox,
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(echoTimesPanel,
				echoTimesFieldPanel,
				0, 1,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(echoTimesPanel,
				new JPanel(),
				1, 0,
				1, 2,
				GridBagConstraints.BOTH,
				GridBagConstraints.WEST,
				1.0, 1.0,
				0, 5, 0, 0);

		/* Panel for the B0 inhomogeneity search range */
		double d = prefs.getDouble(DELTA_B_SEARCH_RANGE_KEY, 6.0);
		// The stored range is clamped to the spinner's own bounds before building the model, since
		// a SpinnerNumberModel given an out-of-range value is invalid; for example a stored 15.0
		// becomes 12.0.
		if (d < 0.10000000149011612)
			d = 0.10000000149011612;
		if (d > 12.0)
			d = 12.0;
		// create and populate the B0 inhomogeneity search range panel
		deltaBSpinner = new JSpinner(new SpinnerNumberModel(d, 0.10000000149011612, 12.0, 0.1));
		this.deltaBSpinner.setToolTipText("<html>Set the search range for B<sub>0</sub>inhomogeneity,<br>in parts per million"); // tool tip
		JPanel deltaBPanel = new JPanel();
		deltaBPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(deltaBPanel,
				new JLabel("<html>&Delta;B search range: &plusmn;"),
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(deltaBPanel,
				this.deltaBSpinner,
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(deltaBPanel,
				new JLabel("PPM"),
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(deltaBPanel,
				new JPanel(),
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 5, 0, 0);

		/* panel for the T2* search range */
		d = prefs.getDouble(MIN_T2_KEY, 10.0e-3);
		// T2* limits are stored in seconds, and the defaults are 10 ms and 500 ms.
		double dd = prefs.getDouble(MAX_T2_KEY, 500.0e-3);
		// Both limits are clamped to 0.001..3.0 s, matching the spinners' 1..3000 ms bounds, and
		// then the minimum is lowered to the maximum if it exceeds it; for example min 0.8 and max
		// 0.5 give 500 ms in both spinners.
		if (d < 0.001)
			d = 0.001;
		if (d > 3.0)
			d = 3.0;
		if (dd < 0.001)
			dd = 0.001;
		if (dd > 3.0)
			dd = 3.0;
		if (d > dd)
			d = dd;
		// spinner values are in milliseconds
		this.minT2Spinner =
				new JSpinner(new SpinnerNumberModel(new Integer((int)(d*1e3)),
						new Integer(1),
						new Integer(3000),
						new Integer(1)));
		this.minT2Spinner.setToolTipText("<html>Set the minimum T<sub>2</sub>* value in the search range");
		this.maxT2Spinner =
				new JSpinner(new SpinnerNumberModel(new Integer((int)(dd*1e3)),
						new Integer(1),
						new Integer(3000),
						new Integer(1)));
		this.maxT2Spinner.setToolTipText("<html>Set the maximum T<sub>2</sub>* value in the search range");
		// ensure the two T2 spinners work together
		SpinnerRangeListener spinnerRangeListener = new SpinnerRangeListener(this);
		// The same listener instance receives changes from both spinners.
		this.minT2Spinner.addChangeListener(spinnerRangeListener);
		this.maxT2Spinner.addChangeListener(spinnerRangeListener);
		// configure the panel
		JPanel t2Panel = new JPanel();
		t2Panel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(t2Panel,
				new JLabel("<html>T<sub>2</sub>* search range minimum:"),
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(t2Panel,
				this.minT2Spinner,
				1, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(t2Panel,
				new JLabel("ms"),
				2, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(t2Panel,
				new JLabel("<html>T<sub>2</sub>* search range maximum:"),
				0, 1,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(t2Panel,
				this.maxT2Spinner,
				1, 1,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(t2Panel,
				new JLabel("ms"),
				2, 1,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(t2Panel,
				new JPanel(),
				3, 0,
				1, 2,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 5, 0, 0);

		/* Panel for the fat image spectrum */
		JPanel spectrumPanel = new JPanel();
		spectrumPanel.setLayout(new GridBagLayout());
		FatSpectrumEnableListener fatSpectrumEnableListener = new FatSpectrumEnableListener(this);
		this.defaultSpectrumCheckbox.addActionListener(fatSpectrumEnableListener);
		this.defaultSpectrumCheckbox.setToolTipText("<html>Select to use the default fat spectrum, which consists of the<br>following peaks:<br>" +
				FatSpectrum.DEFAULT_SPECTRUM.getPeaksDescription());
		// The selection is restored before the file selector is enabled or disabled below, because
		// setSelected does not fire the listener.
		this.defaultSpectrumCheckbox.setSelected(prefs.getBoolean(USE_DEFAULT_SPECTRUM_KEY, DEFAULT_USE_DEFAULT_SPECTRUM));
		this.spectrumFileSelector =
				new FileSelectionPanel(this, new String[]{"txt"}, new TextFileIcon(),
						"fat spectrum file",
						"contains the details of the fat spectral peaks",
						true);
		// A stored file path is restored only when the default spectrum is not in use; a blank or
		// whitespace-only stored path leaves the selector with no file.
		if (!this.defaultSpectrumCheckbox.isSelected())
		{
			String s = prefs.get(SPECTRUM_FILE_KEY, "");
			if (!s.trim().isEmpty())
				this.spectrumFileSelector.setFile(new File(s));
			else
				this.spectrumFileSelector.setFile((File)null);
		}
		this.spectrumFileSelector.setEnabled(!this.defaultSpectrumCheckbox.isSelected());
		GridBagConstrainer.constrain(spectrumPanel,
				this.defaultSpectrumCheckbox,
				0, 0,
				2, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(spectrumPanel,
				new JLabel("Spectrum file:"),
				0, 1,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(spectrumPanel,
				this.spectrumFileSelector,
				1, 1,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);

		/* panel for the B0 field smoothness */
		int i = prefs.getInt("nNodesMillions", 5);
		if (i < 1)
			i = 1;
		if (i > 20)
			i = 20;
		this.smoothnessPanel = new SmoothnessPanel(prefs);
		JPanel smoothnessHolderPanel = new JPanel();
		smoothnessHolderPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(smoothnessHolderPanel,
				new JLabel("<html>B<sub>0</sub> field smoothness:"),
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(smoothnessHolderPanel,
				this.smoothnessPanel,
				1, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(smoothnessHolderPanel,
				new JPanel(),
				2, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 5, 0, 0);

		this.maxNodesSpinner =
				new JSpinner(new SpinnerNumberModel(i,
						1, 20,
						1));
		this.maxNodesSpinner.setToolTipText("<html>Set the maximum number of graph nodes in the B<sub>0</sub> inhomogeneity<br>optimisation search");
		JPanel maxNodesPanel = new JPanel();
		maxNodesPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(maxNodesPanel,
				new JLabel("<html>Max. nodes in B<sub>0</sub> inhomogeneity search:"),
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(maxNodesPanel,
				this.maxNodesSpinner,
				1, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(maxNodesPanel,
				new JLabel("million"),
				2, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 5, 0, 0);
		GridBagConstrainer.constrain(maxNodesPanel,
				new JPanel(),
				3, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);

		// These four options have no dependent controls, so restoring their selection needs no
		// extra enabling.
		this.twoDCheckbox.setSelected(prefs.getBoolean(TWO_D_KEY, DEFAULT_TWO_D));
		this.twoDCheckbox.setToolTipText("<html>Select to process the image slice-by-slice, rather than<br>taking advantage of 3-D continuity of the B<sub>0</sub> inhomogeneity");
		this.magnitudeFittingCheckbox.setSelected(prefs.getBoolean(MAGNITUDE_FITTING_KEY, DEFAULT_MAGNITUDE_FITTING));
		this.magnitudeFittingCheckbox.setToolTipText("<html>Select to perform a hybrid phase-sensitive/magnitude fitting<br>in order to improve robustness to phase errors caused by eddy-currents");
		this.reverseAssignmentsCheckbox.setSelected(prefs.getBoolean(REVERSE_ASSIGNMENTS_KEY, DEFAULT_REVERSE_ASSIGNMENTS));
		this.reverseAssignmentsCheckbox.setToolTipText("<html>Select if water and fat are completely mis-assigned");
		this.zeroBackgroundCheckbox.setSelected(prefs.getBoolean(ZERO_BACKGROUND_KEY, DEFAULT_ZERO_BACKGROUND));
		this.zeroBackgroundCheckbox.setToolTipText("<html>Select to automatically threshold out the background noise");

		// The image selection panel is placed inside the inherited scroll pane, which is later
		// added to the content pane with both weights at 1.0 so it gets all spare space when the
		// window is resized.
		this.setScrollableContent(this.imageSelectionPanel);

		// get a content pane
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(contentPane,
				b0Panel,
				0, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
		// RELATIVE as the row places each panel in the next row below the one added before it, so
		// the order of these calls sets the order of the rows on screen.
		GridBagConstrainer.constrain(contentPane,
				echoTimesPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
				deltaBPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				2, 0, 2, 0);
		GridBagConstrainer.constrain(contentPane,
				t2Panel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				2, 0, 2, 0);
		GridBagConstrainer.constrain(contentPane,
				spectrumPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
				smoothnessHolderPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				2, 0, 2, 0);
		GridBagConstrainer.constrain(contentPane,
				maxNodesPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				2, 0, 2, 0);
		GridBagConstrainer.constrain(contentPane,
				this.twoDCheckbox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				2, 0, 2, 0);
		GridBagConstrainer.constrain(contentPane,
				this.magnitudeFittingCheckbox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				2, 0, 2, 0);
		GridBagConstrainer.constrain(contentPane,
				this.reverseAssignmentsCheckbox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				2, 0, 2, 0);
		GridBagConstrainer.constrain(contentPane,
				this.zeroBackgroundCheckbox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				2, 0, 2, 0);
		GridBagConstrainer.constrain(contentPane,
				this.getScrollPane(),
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

		this.setJMenuBar(menubar);
		// pack must run before the size is read below, because the frame's size comes from the
		// preferred sizes of its laid-out contents.
		this.pack();

		// position the frame
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		// Without a viewer the frame is centred horizontally, 25 pixels from the top; for example
		// a 1920-pixel-wide screen and a 600-pixel-wide frame give x = 660.
		if (viewer == null)
		{
			this.setLocation((screenSize.width - frameSize.width) / 2, 25);
		}
		else
		{
			// With a viewer, the horizontal position is computed from the viewer frame's location
			// and width together with the screen and frame widths; the vertical position is still
			// 25.
			Point viewerLocation = viewer.getFrame().getLocation();
			Dimension viewerSize = viewer.getFrame().getSize();
			this.setLocation(
					(int)(screenSize.width - (viewerLocation.getX() + viewerSize.width - frameSize.width)) / 2,
					25);
		}
		// Called after the frame has been positioned, since either branch above can produce a
		// location that is partly off screen.
		FrameUtils.makeFullyVisible(this);

		this.showStatus();

	} // end of constructor

	/**
	 * Every message is prefixed with the tool name; a null message shows the prefix alone.
	 */
	@Override
	public void showStatus(final String statusMessage)
	{
		if (statusMessage != null)
			this.statusText.setText("QFat: " + statusMessage);
		else
			this.statusText.setText("QFat: ");
	} // end of showStatus()

	@Override
	public void doIt()
			throws InvalidArgumentException
	{
		// The matching readyCursors call sits in the finally block, so the image selection panel
		// is re-enabled even when validation or worker creation throws.
		this.busyCursors();
		try
		{
			// All three inputs are validated before any input images are fetched, so a bad field
			// strength, echo list or spectrum file throws without any images having been obtained.
			Double b0Field = this.getB0Field();
			float[] echoTimes = this.getEchoTimes();
			FatSpectrum fatSpectrum = this.getFatSpectrum();

			// get the input images and create a worker
			ReadableImage[] inputImages = this.imageSelectionPanel.getInputImages();
			try
			{
				// The T2* spinners hold milliseconds and are passed in seconds; for example 500
				// becomes 0.5f.
				QFatWorker worker =
						new QFatWorker(inputImages,
								this,
								this.imageDisplayer,
								b0Field,
								echoTimes,
								fatSpectrum,
								(Double)this.deltaBSpinner.getValue(),
								this.smoothnessPanel.getSmoothness(),
								((Integer)this.maxNodesSpinner.getValue()).intValue(),
								((Integer)this.minT2Spinner.getValue()) / 1000.0f,
								((Integer)this.maxT2Spinner.getValue()) / 1000.0f,
								this.magnitudeFittingCheckbox.isSelected(),
								this.reverseAssignmentsCheckbox.isSelected(),
								this.twoDCheckbox.isSelected(),
								this.zeroBackgroundCheckbox.isSelected(),
								false);
				this.addActionWorker(worker); // let the superclass do all the worrying for us
				this.showStatus("fat/water separation started ...");
				worker.execute(); // start the work
			}
			catch (Throwable t)
			{
				// If building or starting the worker fails, every input image is closed so none
				// stays open; errors from closing are ignored, and the original failure is
				// rethrown as an InvalidArgumentException.
				if (inputImages != null)
				{
					for (ReadableImage image : inputImages)
					{
						try
						{
							image.close();
						}
						catch (InvalidImageException e)
						{
						}
						catch (IOException e)
						{
						}
					}
				}
				throw new InvalidArgumentException(t.getMessage(), t);
			}
		}
		finally
		{
			this.readyCursors();
		}

	} // end of doIt()

	/**
	 * Returns null when the field strength is to be read from the image. Otherwise it parses the
	 * text in Tesla, rejects values that are not positive or are below 0.01, and returns the
	 * proton Larmor frequency in Hz, for example 1.5 T gives 63.864e6 Hz. Empty or non-numeric
	 * text raises NumberFormatException, which is reported as an InvalidArgumentException.
	 */
	Double getB0Field()
			throws InvalidArgumentException
	{
		if (this.getB0Checkbox.isSelected())
			return null;
		else
		{
			try
			{
				Double result = Double.valueOf(this.b0Field.getText());
				if (result <= 0.0)
					throw new InvalidArgumentException("invalid non-positive field strength: " + result);
				if (result < 0.01)
					throw new InvalidArgumentException("infeasibly small field strength: " + result);
				// convert from Tesla to the proton Larmor frequency in Hz
				return result*42.576e6;
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid field strength: " + e.getMessage());
			}
		}
	} // end of getB0Field() method

	/**
	 * Returns null when the echo times are to be read from the image. Otherwise the
	 * comma-separated list is parsed with 0 and 3000 ms passed as limits, and each value is
	 * converted to seconds, so "2.3, 4.6" becomes 0.0023 and 0.0046. Parse and range failures are
	 * both reported as InvalidArgumentException.
	 */
	float[] getEchoTimes()
			throws InvalidArgumentException
	{
		if (this.echoTimesCheckbox.isSelected())
			return null;
		else
		{
			String s = this.echoTimesField.getText();
			try
			{
				FloatListParser parser = new FloatListParser(s);
				float[] result = parser.getList(0.0f, 3000.0f);
				// turn ms to seconds
				for (int i = 0; i < result.length; i++)
					result[i] /= 1000.0f;
				return result;
			}
			catch (InvalidArgumentException ex)
			{
				throw new InvalidArgumentException("invalid echo times: " + ex.getMessage());
			}
			catch (ParseException ex)
			{
				throw new InvalidArgumentException("invalid echo times: " + ex.getMessage());
			}
		}
	} // end of getEchoTimes() method

	/**
	 * With the default box ticked, or with no file chosen, the built-in spectrum is returned; a
	 * chosen file is parsed, and read, format or content errors are reported as
	 * InvalidArgumentException.
	 */
	FatSpectrum getFatSpectrum()
			throws InvalidArgumentException
	{
		if (this.defaultSpectrumCheckbox.isSelected())
			return FatSpectrum.DEFAULT_SPECTRUM;
		else
		{
			try
			{
				return FatSpectrum.fromFile(this.spectrumFileSelector.getFile());
			}
			catch (UnsetFileException ex)
			{
				return FatSpectrum.DEFAULT_SPECTRUM; // default spectrum
			}
			catch (InvalidArgumentException ex)
			{
				throw new InvalidArgumentException("could not read fat spectrum: " + ex.getMessage());
			}
			catch (IOException ex)
			{
				throw new InvalidArgumentException("could not read fat spectrum: " + ex.getMessage());
			}
			catch (ParseException ex)
			{
				throw new InvalidArgumentException("could not read fat spectrum: " + ex.getMessage());
			}
		}
	} // getFatSpectrum()


	/**
	 * Input files are cleared only when the frame was asked to hide and is in fact hidden after
	 * the superclass call, and only if the user preference for clearing inputs on tool close is
	 * set.
	 */
	@Override
	public void setVisible(boolean show)
	{
		super.setVisible(show);
		if (!show && !this.isVisible())
		{
			if (Util.getPreferredClearInputFieldOnToolClose())
				this.imageSelectionPanel.clearFiles();
		}
	} // end of setVisible()

	/**
	 * The image selection panel is frozen while work is set up, so the chosen inputs cannot change
	 * underneath doIt.
	 */
	@Override
	public void busyCursors()
	{
		// Freeze the input and output fields while thinking
		this.imageSelectionPanel.setEnabled(false);
		super.busyCursors();
	} // end of busyCursors()

	@Override
	public void readyCursors()
	{
		// Unfreeze the input and output fields
		this.imageSelectionPanel.setEnabled(true);
		super.readyCursors();
	} // end of readyCursors()


	/**
	 * doClick is used instead of setSelected so the enable listeners run and the dependent fields,
	 * labels and file selector are disabled to match. The spinner values 6.0 ppm, 10 ms, 500 ms
	 * and 5 million are the same defaults the constructor uses when no preference is stored.
	 */
	@Override
	public void setDefaults()
	{
		if (!this.getB0Checkbox.isSelected())
			this.getB0Checkbox.doClick();
		if (!this.echoTimesCheckbox.isSelected())
			this.echoTimesCheckbox.doClick();
		this.deltaBSpinner.setValue(new Double(6.0));
		this.minT2Spinner.setValue(new Integer(10));
		this.maxT2Spinner.setValue(new Integer(500));
		if (!this.defaultSpectrumCheckbox.isSelected())
			this.defaultSpectrumCheckbox.doClick();
		this.smoothnessPanel.resetToDefault();
		this.maxNodesSpinner.setValue(new Integer(5));
		this.twoDCheckbox.setSelected(false);
		this.magnitudeFittingCheckbox.setSelected(false);
		this.reverseAssignmentsCheckbox.setSelected(false);
		this.zeroBackgroundCheckbox.setSelected(false);

		this.showStatus("defaults set");
	} // end of setDefaults() method


	@Override
	public void savePreferences(Preferences prefs) throws InvalidArgumentException
	{
		// The field strength and echo times are validated before anything is written, so invalid
		// text throws and leaves the node untouched. Each is checked only when it is entered by
		// hand, and it is stored as the raw text the user typed, not as the converted value.
		Double b0Field = null;
		if (!this.getB0Checkbox.isSelected())
			b0Field = this.getB0Field();
		float[] echoTimes = null;
		if (!this.echoTimesCheckbox.isSelected())
			echoTimes = this.getEchoTimes();
		if (b0Field != null)
			prefs.put(B0_KEY, this.b0Field.getText());
		if (echoTimes != null)
			prefs.put(ECHO_TIMES_KEY, this.echoTimesField.getText());
		prefs.putBoolean(GET_B0_FROM_IMAGE_KEY, this.getB0Checkbox.isSelected());
		prefs.putDouble(DELTA_B_SEARCH_RANGE_KEY, ((Double)this.deltaBSpinner.getValue()).doubleValue());
		prefs.putDouble(MIN_T2_KEY, ((Integer)this.minT2Spinner.getValue()) / 1000.0);
		prefs.putDouble(MAX_T2_KEY, ((Integer)this.maxT2Spinner.getValue()) / 1000.0);
		prefs.putInt("nNodesMillions", ((Integer)this.maxNodesSpinner.getValue()).intValue());
		prefs.putBoolean(GET_ECHO_TIMES_FROM_IMAGE_KEY, this.echoTimesCheckbox.isSelected());
		prefs.putBoolean(USE_DEFAULT_SPECTRUM_KEY, this.defaultSpectrumCheckbox.isSelected());
		// The spectrum file is stored only if it can be read as a spectrum; no file chosen stores
		// an empty path. This check runs even when the default spectrum is selected. A failure
		// here throws after the keys above have already been written.
		try
		{
			File f = this.spectrumFileSelector.getFile();
			// throws an exception if cannot be read
			FatSpectrum.fromFile(f);
			prefs.put(SPECTRUM_FILE_KEY, f.toString());
		}
		catch (UnsetFileException ex)
		{
			prefs.put(SPECTRUM_FILE_KEY, "");
		}
		catch (InvalidArgumentException ex)
		{
			throw new InvalidArgumentException("could not save fat spectrum: " + ex.getMessage());
		}
		catch (IOException ex)
		{
			throw new InvalidArgumentException("could not save fat spectrum: " + ex.getMessage());
		}
		catch (ParseException ex)
		{
			throw new InvalidArgumentException("could not save fat spectrum: " + ex.getMessage());
		}
		// The smoothness panel writes its own keys into the same node.
		this.smoothnessPanel.savePreferences(prefs);
		prefs.putBoolean(QFatFrame.TWO_D_KEY, this.twoDCheckbox.isSelected());
		prefs.putBoolean(QFatFrame.MAGNITUDE_FITTING_KEY, this.magnitudeFittingCheckbox.isSelected());
		prefs.putBoolean(QFatFrame.REVERSE_ASSIGNMENTS_KEY, this.reverseAssignmentsCheckbox.isSelected());
		prefs.putBoolean(QFatFrame.ZERO_BACKGROUND_KEY, this.zeroBackgroundCheckbox.isSelected());
		this.showStatus("settings saved");
	} // end of savePreferences() method


} // end of QFatFrame class
