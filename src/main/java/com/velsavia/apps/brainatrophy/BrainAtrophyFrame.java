/*
 * Builds the Swing window that collects the settings for a brain atrophy analysis and starts that
 * analysis as a background worker. Input images sit in a grid with time points as columns and
 * contrasts as rows (T1-weighted, FLAIR), and grid size changes drive which option panels are
 * shown. Listeners in the same package read the package-private fields and call the
 * update*Visibility and setThresholdDisplay methods. Settings persist through static getters and
 * setters on one fixed Preferences node. doIt gathers every setting through the private getters
 * and hands them to a BrainAtrophyWorker.
 */
package com.velsavia.apps.brainatrophy;

import com.velsavia.disease.DiseaseType;
import com.velsavia.disease.DiseaseTypePanel;
import com.velsavia.apps.brain.ThresholdFractionPanel;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.ImageGrid;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.OutputImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * The BrainAtrophyFrame is a class for the Brain Atrophy GUI.
 */
public class BrainAtrophyFrame extends ImageOrganiserFrame
        implements PreferencesSettable
{
    /** Preference key for lesion segmentation. */
    private static final String LESION_SEGMENTATION_KEY = "doLesionSegmentation";

    /** The default number of time points. */
    private static final int DEFAULT_TIME_POINTS = 2;

    /** The minimum number of images for width and height of the input image grids. */
    private static final int MIN_GRID_SIZE = 1;

    /** The initial brain threshold. */
    private static final float DEFAULT_BRAIN_THRESHOLD = 0.35F;

    /** The default setting for the lesion segmentation checkBox. */
    private static final boolean DEFAULT_DO_LESION_SEGMENTATION = false;

    /**
     * Upper limit on time point columns, passed to the ImageGrid; at least one column is required.
     */
    private static final int MAX_GRID_COLUMNS = 10;

    /**
     * Upper limit on contrast rows; only rows 0 and 1 get labels (T1-weighted and FLAIR).
     */
    private static final int MAX_GRID_ROWS = 2;

    /** The MRF strength slider scale factor. */
    private static final int SLIDER_SCALE = 1000;

    /** The lesion threshold slider scale factor. */
    private static final int THRESHOLD_SLIDER_SCALE = 1000;

    /**
     * The input image grid.
     */
    private final ImageGrid imageGrid;

    /**
     * Get the N time points preference.
     *
     * @return the stored N time points value.
     */
    static int getNTimePoints()
    {
        // Each preference accessor opens the same fixed node on every call rather than caching it,
        // so values written by one accessor are seen at once by the others; a missing key yields
        // the default given here (2 time points).
        return Preferences.userRoot().node("com/velsavia/apps/brainatrophy")
                          .getInt("nTimePoints", DEFAULT_TIME_POINTS);
    }

    /**
     * Set the N time points preference.
     *
     * @param n time points to store.
     */
    static void setNTimePoints(int n)
    {
        // Writes to the fixed node, not to the Preferences object passed to savePreferences.
        Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putInt("nTimePoints", n);
    }

    /**
     * Get the N contrasts preference.
     *
     * @return the stored N contrasts value.
     */
    static int getNContrasts()
    {
        // Two contrasts by default, matching the two labelled rows.
        return Preferences.userRoot().node("com/velsavia/apps/brainatrophy")
                          .getInt("nContrasts", 2);
    }

    /**
     * Set the N contrasts preference.
     *
     * @param n contrasts to store.
     */
    static void setNContrasts(int n)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putInt("nContrasts", n);
    }

    /**
     * Get the use Brain Finder preference.
     *
     * @return the stored use Brain Finder value.
     */
    static boolean getUseBrainFinder()
    {
        // Brain Finder is on unless the user has stored otherwise, matching setDefaults.
        return Preferences.userRoot().node("com/velsavia/apps/brainatrophy")
                          .getBoolean("useBrainFinder", true);
    }

    /**
     * Set the use Brain Finder preference.
     *
     * @param b Brain Finder selection to store.
     */
    static void setUseBrainFinder(boolean b)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putBoolean("useBrainFinder", b);
    }

    /**
     * Get the brain intensity threshold preference.
     *
     * @return the stored brain intensity threshold preference.
     */
    static float getBrainThreshold()
    {
        // The threshold is stored under the short key "bT", with 0.35 as the default.
        return Preferences.userRoot().node("com/velsavia/apps/brainatrophy")
                          .getFloat("bT", DEFAULT_BRAIN_THRESHOLD);
    }

    /**
     * Set the brain intensity threshold preference.
     *
     * @param t brain intensity threshold to store.
     */
    static void setBrainThreshold(float t)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putFloat("bT", t);
    }

    /**
     * Get the specify template preference.
     *
     * @return the stored specify template value.
     */
    static boolean getSpecifyTemplate()
    {
        // Defaults to false, which matches what setDefaults selects.
        return Preferences.userRoot().node("com/velsavia/apps/brainatrophy")
                          .getBoolean("specifyTemplate", false);
    }

    /**
     * Set the specify template preference.
     *
     * @param b specify template option to store.
     */
    static void setSpecifyTemplate(boolean b)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putBoolean("specifyTemplate", b);
    }

    /**
     * Get the template image name preference.
     *
     * @return the stored the template image name preference.
     */
    static String getTemplateName()
    {
        // An empty string means no template was ever stored; the constructor then leaves the
        // template panel unset.
        return Preferences.userRoot().node("com/velsavia/apps/brainatrophy")
                          .get("templateName", "");
    }

    /**
     * Set the template image name preference.
     *
     * @param s template image name to store.
     */
    static void setTemplateName(String s)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainatrophy").put("templateName", s);
    }

    /**
     * Get the MRF Strength setting from the preferences.
     *
     * @return the stored MRF strength setting.
     */
    static float getMrfStrength()
    {
        // Default 5.0 matches the 5 * SLIDER_SCALE that setDefaults puts on the slider; the value
        // must lie in 0 to 10 to fit the slider range.
        return Preferences.userRoot().node("com/velsavia/apps/brainatrophy")
                          .getFloat("mrfStrength", 5.0F);
    }

    /**
     * Set the MRF Strength setting in the preferences.
     *
     * @param f MRF strength setting to save.
     */
    static void setMrfStrength(float f)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putFloat("mrfStrength", f);
    }

    /**
     * Get the lesion segmentation checkBox setting from the preferences.
     *
     * @return true if the lesion segmentation checkBox is set.
     */
    static boolean getDoLesionSegmentation()
    {
        // Read when the lesion checkbox is created, so its initial tick comes from here.
        return Preferences.userRoot().node("com/velsavia/apps/brainatrophy")
                          .getBoolean(LESION_SEGMENTATION_KEY, DEFAULT_DO_LESION_SEGMENTATION);
    }

    /**
     * Set the lesion segmentation checkBox preference.
     *
     * @param b whether to do lesion segmentation.
     */
    static void setDoLesionSegmentation(boolean b)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putBoolean(LESION_SEGMENTATION_KEY, b);
    }

    /**
     * Get the lesion classification threshold setting from the preferences.
     *
     * @return stored lesion classification setting.
     */
    static float getLesionThreshold()
    {
        // Default 0.42 is the same fraction that setDefaults restores.
        return Preferences.userRoot().node("com/velsavia/apps/brainatrophy")
                          .getFloat("lesionThreshold", 0.42F);
    }

    /**
     * Set the lesion classification threshold preference.
     *
     * @param f the lesion classification threshold.
     */
    static void setLesionThreshold(float f)
    {
        // Only called from savePreferences when the classification stage is selected.
        Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putFloat("lesionThreshold", f);
    }

    /**
     * The checkBox to select whether Brain Finder is used to extract the brain.
     */
    final JCheckBox brainFinderCheckBox = new JCheckBox("Use Brain Finder to extract the brain in the T1-weighted image",
                                                        getUseBrainFinder());

    /**
     * Holds the Brain Finder checkbox and extraction panel; hidden when the grid is a single image
     * (one column and one row).
     */
    private final JPanel brainFinderPanel = new JPanel();

    /**
     * Enabled only while brainFinderCheckBox is ticked, both at construction and through
     * BrainFinderEnableListener.
     */
    final ThresholdFractionPanel brainExtractionPanel;

    /**
     * Initial tick comes from the stored preference; the template controls are shown only with
     * more than two time points.
     */
    final JCheckBox templateCheckBox = new JCheckBox("Specify initial registration target image",
            getSpecifyTemplate());

    /**
     * Enabled only while templateCheckBox is ticked, via TemplateEnableListener.
     */
    final InputImageSelectionPanel templatePanel;

    /**
     * Wraps the lesion checkbox and its settings; shown only when the grid has more than one row.
     */
    private final JPanel lesionOptionsPanel = new JPanel();

    /**
     * Toggling this shows or hides lesionSettingsPanel and repacks the frame through
     * LesionEnableListener.
     */
    final JCheckBox lesionCheckBox = new JCheckBox("Perform lesion segmentation", getDoLesionSegmentation());

    /**
     * Contains both stage radio buttons and the classification controls; visible only while the
     * lesion checkbox is ticked.
     */
    final JPanel lesionSettingsPanel = new JPanel();

    /**
     * Always starts selected; the stage choice is not read from or written to preferences.
     */
    private final JRadioButton registrationRadio = new JRadioButton("Stage 1: Registration");

    /**
     * When selected, the threshold controls and disease type panel are enabled, and doIt runs
     * classification rather than registration only.
     */
    final JRadioButton classificationRadio = new JRadioButton("Stage 2: Classification");

    /**
     * Integer slider whose value is the MRF strength times SLIDER_SCALE, so 0 to 10000 represents
     * 0.0 to 10.0.
     */
    private final JSlider mrfSlider;

    /**
     * One major tick per whole unit of strength (1000 slider steps).
     */
    private static final int MAJOR_TICK_SPACING = SLIDER_SCALE;

    /**
     * Titled panel holding the threshold slider and its text field side by side.
     */
    final JPanel thresholdPanel;

    /**
     * Value 0 to 1000 is read as a fraction by dividing by THRESHOLD_SLIDER_SCALE, though
     * setThresholdDisplay never sets more than 999.
     */
    final JSlider thresholdSlider;

    /**
     * Text mirror of the slider; pressing Enter reapplies the typed value through
     * ThresholdFieldListener.
     */
    JTextField thresholdField;

    /**
     * Supplies the disease type handed to the worker; enabled only in the classification stage.
     */
    final DiseaseTypePanel classPanel;

    /**
     * The chosen file's path is used as the base name for all output images.
     */
    private final OutputImageSelectionPanel outputPanel;

    /**
     * Constructor for the Brain Atrophy Frame.
     */
    public BrainAtrophyFrame()
    {
        // A null viewer makes the frame centre itself near the top of the screen instead of
        // placing itself at the origin.
        this((ImageViewer) null);
    }

    /**
     * Constructor for the Brain Atrophy Frame.
     *
     * @param viewer The image viewer associated with this frame.
     */
    public BrainAtrophyFrame(ImageViewer viewer)
    {
        // The title and the preferences path passed here match the node used by the static
        // accessors.
        super(viewer, "Brain Atrophy", "com/velsavia/apps/brainatrophy");

        // add the radio buttons to a button group so that only one stage can be selected
        ButtonGroup g = new ButtonGroup();
        // The group makes the two stage buttons mutually exclusive; one listener handles both so
        // the controls update whichever button is pressed.
        g.add(registrationRadio);
        g.add(classificationRadio);
        // Registration is selected before the classification controls are enabled further down, so
        // they start disabled.
        registrationRadio.setSelected(true);
        StageChangeListener l = new StageChangeListener(this);
        registrationRadio.addActionListener(l);
        classificationRadio.addActionListener(l);

        // The stored strength is scaled to the slider's integer range, e.g. 5.0F becomes 5000; a
        // stored value outside 0 to 10 does not fit the range the slider model accepts.
        this.mrfSlider = new JSlider(0, 10 * SLIDER_SCALE, (int) (getMrfStrength() * SLIDER_SCALE));
        // Ticks come every SLIDER_SCALE steps, and each gets its own label below.
        this.mrfSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);
        Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
        // Runs for i = 0 through 10, placing the labels "0" to "10" at slider values 0, 1000, ...
        // 10000.
        for (int i = 0; i <= 10.0F; i++)
            labelTable.put(i * SLIDER_SCALE, new JLabel(Integer.toString(i)));
        this.mrfSlider.setLabelTable(labelTable);
        this.mrfSlider.setPaintLabels(true);
        this.thresholdPanel = new JPanel();
        // Starts at the midpoint 500 until setThresholdDisplay applies the stored lesion threshold
        // further down.
        this.thresholdSlider = new JSlider(0, THRESHOLD_SLIDER_SCALE);
        // Must exist before setThresholdDisplay runs, since that method writes to both the slider
        // and this field.
        this.thresholdField = new JTextField();
        this.setIconImages(BrainAtrophyIcons.getIconImages());

        // input images panel
        // N.B. title is set below
        final Preferences prefs = Preferences.userRoot().node("com/velsavia/apps/brainatrophy");
        // Columns start at the stored number of time points and rows at the stored number of
        // contrasts, bounded by MIN_GRID_SIZE and the column and row maxima.
        this.imageGrid = new ImageGrid(this, prefs,
                                       getNTimePoints(), MIN_GRID_SIZE, MAX_GRID_COLUMNS, MAX_GRID_ROWS, getNContrasts(),
                                       1, 2, 1, false, false);
        this.imageGrid.setColumnLabel("Time Point");
        this.imageGrid.setRowLabel("T1-weighted", 0);
        this.imageGrid.setRowLabel("FLAIR", 1);
        this.imageGrid.setBorder(new TitledBorder("Input images"));
        // Changes to grid size reach the option panels only through these two listeners, which
        // call the update*Visibility methods.
        this.imageGrid.addNColumnsChangeActionListener(new NColumnsChangeListener(this));
        this.imageGrid.addNRowsChangeActionListener(new NRowsChangeListener(this));

        // buttons etc.
        this.setActionDescription("brain atrophy");
        // The inherited Apply button triggers doIt.
        this.doItButton.setText("Apply");
        this.doItButton.setToolTipText("Do the brain atrophy analysis");
        this.doneButton.setToolTipText("Finish with Brain Atrophy");

        // whole of top panel
        JPanel topPanel = new JPanel();
        // The grid and a stretching filler fill the scrollable area, so only the input images
        // scroll while the options stay fixed below.
        topPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(topPanel, this.imageGrid, 0, GridBagConstraints.RELATIVE, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);

        // an empty panel to take the rest of the space in the scroll pane
        GridBagConstrainer.constrain(topPanel, new JPanel(), 0, GridBagConstraints.RELATIVE, 1, 1,
                    GridBagConstraints.BOTH, GridBagConstraints.WEST,
                    1.0, 1.0,
                    0, 0, 0, 0);
        // The top panel becomes the scroll pane's content; the scroll pane itself is placed in the
        // content pane later.
        this.setScrollableContent(topPanel);

        // template panel
        this.templateCheckBox.setToolTipText("<html>Select if you want to provide your own registration target template image.<br>" +
                                               "(Applicable only if you have more than 2 time points)");
        // The listener only enables or disables the template panel; whether it is shown depends on
        // the number of time points.
        this.templateCheckBox.addActionListener(new TemplateEnableListener(this));
        this.templatePanel = new InputImageSelectionPanel(this);
        this.templatePanel.setBorder(new TitledBorder("Template image"));
        // Starts enabled only if the stored checkbox state was ticked.
        this.templatePanel.setEnabled(this.templateCheckBox.isSelected());
        // A stored non-empty name is loaded back into the panel as a file.
        String templateName = getTemplateName();
        if (templateName != null && !templateName.isEmpty())
            this.templatePanel.setFile(new File(templateName));
        //... and put it in a panel
        JPanel middlePanel = new JPanel();
        // The template checkbox goes above the template selection panel, both stretching
        // horizontally.
        middlePanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(middlePanel, this.templateCheckBox, 0, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        GridBagConstrainer.constrain(middlePanel, this.templatePanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);

        // Brain Finder panel
        this.brainFinderCheckBox.setToolTipText("<html>Select to use brain extraction when<br>" +
                                                  "registering images. May improve registration quality.");
        // Reads its own settings from the same preferences node.
        this.brainExtractionPanel = new ThresholdFractionPanel(this, prefs);
        // Sets the enabled state once here, because the listener added next only reacts to later
        // clicks.
        this.brainExtractionPanel.setEnabled(this.brainFinderCheckBox.isSelected());
        this.brainFinderCheckBox.addActionListener(new BrainFinderEnableListener(this));
        // The checkbox sits at column 0, the extraction panel at column 1 with 20-pixel side
        // insets, and a half-weight filler at column 2 keeps the panel from taking all the spare
        // width.
        this.brainFinderPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this.brainFinderPanel, this.brainFinderCheckBox, 0, 0, 1, 1,
                    GridBagConstraints.NONE, GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0, 0, 0);
        GridBagConstrainer.constrain(this.brainFinderPanel, this.brainExtractionPanel, 1, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 20, 0, 20);
        GridBagConstrainer.constrain(this.brainFinderPanel, new JPanel(), 2, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    0.5, 0.0,
                    0, 0, 0, 0);

        // MRF regularisation
        JPanel mrfPanel = new JPanel();
        // A label, the slider at its preferred width, and a stretching filler keep the slider
        // packed to the left.
        mrfPanel.setLayout(new GridBagLayout());
        this.mrfSlider.setToolTipText("<html>Set the strength of Markov Random Field regularisation for<br>" +
                                          "tissue classification. A higher value will lead to fewer inter-class jumps<br>" +
                                          "between adjacent pixels, and smoother class maps.");
        GridBagConstrainer.constrain(mrfPanel, new JLabel("MRF regularisation strength:"), 0, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(mrfPanel, this.mrfSlider, 1, 0, 1, 1,
                    GridBagConstraints.NONE, GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0, 0, 0);
        // and an empty panel to take up remaining room
        GridBagConstrainer.constrain(mrfPanel, new JPanel(), 2, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);

        // lesion segmentation panel
        this.lesionCheckBox.setToolTipText("<html>Select to do lesion segmentation<br>");
        // The initial visibility is set directly because the listener fires only on user actions.
        this.lesionCheckBox.addActionListener(new LesionEnableListener(this));
        this.lesionSettingsPanel.setVisible(this.lesionCheckBox.isSelected());
        // stage radio buttons
        this.registrationRadio.setToolTipText("<html>Select to perform the image registration steps<br>" +
                                                  "prior to marking lesions on the registered FLAIR images.");
        // The stage panel gets only the registration button; the classification button goes in
        // classificationPanel beside the disease type selector.
        this.classificationRadio.setToolTipText("<html>Select to perform the tissue classification<br>" +
                                                  "after having marked lesions on the registered FLAIR images.");
        JPanel stagePanel = new JPanel();
        stagePanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(stagePanel, this.registrationRadio, 0, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        // threshold panel
        this.setThresholdDisplay(getLesionThreshold());
        // The slider and the field share one row of this panel, each with horizontal weight 1.0.
        this.thresholdPanel.setBorder(new TitledBorder("Lesion threshold fraction"));
        this.thresholdPanel.setLayout(new GridBagLayout());
        this.thresholdSlider.setOrientation(SwingConstants.HORIZONTAL);
        this.thresholdSlider.setPaintLabels(false);
        this.thresholdSlider.setPaintTicks(false);
        // Each slider change calls setThresholdDisplay, which keeps the text field in step.
        this.thresholdSlider.addChangeListener(new ThresholdSliderListener(this));
        this.thresholdField.addActionListener(new ThresholdFieldListener(this));
        this.thresholdSlider.setToolTipText("Set the threshold for lesion selection");
        this.thresholdField.setToolTipText("Set the threshold for lesion selection");
        //... disease type panel
        this.classPanel = new DiseaseTypePanel(this, prefs);
        // The slider goes at column 0 and the text field at column 1.
        GridBagConstrainer.constrain(this.thresholdPanel, this.thresholdSlider, 0, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        GridBagConstrainer.constrain(this.thresholdPanel, this.thresholdField, 1, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        // Row 0 holds the classification button and disease type panel; row 1 holds the threshold
        // panel.
        JPanel classificationPanel = new JPanel();
        classificationPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(classificationPanel, this.classificationRadio, 0, 0, 1, 1,
                    GridBagConstraints.NONE, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        GridBagConstrainer.constrain(classificationPanel, this.classPanel, 1, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the threshold panel spans the rest
        // of row 1.
        GridBagConstrainer.constrain(classificationPanel, this.thresholdPanel, 0, 1, 0, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        // Same enabling rule StageChangeListener applies, done here once for the starting stage.
        this.thresholdPanel.setEnabled(this.classificationRadio.isSelected());
        this.thresholdSlider.setEnabled(this.classificationRadio.isSelected());
        this.thresholdField.setEnabled(this.classificationRadio.isSelected());
        this.classPanel.setEnabled(this.classificationRadio.isSelected());
        // The stage panel (registration button) sits above the classification panel.
        this.lesionSettingsPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this.lesionSettingsPanel, stagePanel, 0, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        GridBagConstrainer.constrain(this.lesionSettingsPanel, classificationPanel, 0, 1, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        //... and all of this into the lesion options panel
        this.lesionOptionsPanel.setLayout(new GridBagLayout());
        // The checkbox is anchored top-left so it stays level with the first row when the settings
        // panel beside it appears.
        GridBagConstrainer.constrain(this.lesionOptionsPanel, this.lesionCheckBox, 0, 0, 1, 1,
                    GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                    0.0, 0.0,
                    0, 0, 0, 0);
        GridBagConstrainer.constrain(this.lesionOptionsPanel, this.lesionSettingsPanel, 1, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        // and an empty panel to take up remaining room
        GridBagConstrainer.constrain(this.lesionOptionsPanel, new JPanel(), 2, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);

        // output image selection panel
        this.outputPanel = new OutputImageSelectionPanel(this);
        // The chosen file's path becomes the base name passed to the worker.
        this.outputPanel.setBorder(new TitledBorder("Base name for output images"));
        this.outputPanel.setImageButtonToolTipText("Click to select the output image base name");
        this.outputPanel.setToolTipText("Enter the base name for the output images");

        // content pane
        Container contentPane = this.getContentPane();
        // Only the scroll pane has vertical weight, so it takes any extra height while the option
        // panels and bottom panel keep their preferred heights.
        contentPane.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(contentPane, this.getScrollPane(), 0, GridBagConstraints.RELATIVE, 1, 1,
                    GridBagConstraints.BOTH, GridBagConstraints.WEST,
                    1.0, 1.0,
                    0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, this.brainFinderPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, middlePanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, mrfPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, this.lesionOptionsPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, this.outputPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        // and the bottom panel below the scroll pane remains at its preferred size
        GridBagConstrainer.constrain(contentPane, this.bottomPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
                    1.0, 0.0,
                    0, 0, 0, 0);

        // Runs after every panel exists and before pack, so pack sizes the frame for only the
        // panels the stored grid size shows.
        this.updateTemplateVisibility();
        this.updateBrainFinderVisibility();
        this.updateLesionPanelVisibility();

        // Must come before reading the size for positioning.
        this.pack();

        // centre horizontally near the top of the screen
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // With no viewer the frame is centred horizontally 25 pixels below the top; otherwise it
        // goes at the origin.
        final Dimension d = this.getSize();
        if (viewer == null)
            this.setLocation((screenSize.width - d.width) / 2, 25);
        else
            this.setLocation(0, 0);
        // Then moved if needed so all of the frame lies on the screen.
        FrameUtils.makeFullyVisible(this);

        this.showStatus();
    }

    /**
     * Resets Brain Finder to on, the template off and the MRF strength to 5.0; the lesion
     * threshold (0.42) and disease type are reset only while the lesion checkbox is ticked. The
     * grid, lesion checkbox and stage buttons are left as they are.
     */
    @Override
    public void setDefaults()
    {
        super.setDefaults();
        this.brainFinderCheckBox.setSelected(true);
        this.brainExtractionPanel.setDefaults();
        this.templateCheckBox.setSelected(false);
        this.mrfSlider.setValue(5 * SLIDER_SCALE);
        if (this.lesionCheckBox.isSelected())
        {
            this.setThresholdDisplay(0.42F);
            this.classPanel.setDefaults();
        }

        this.showStatus("defaults set");
    }

    /**
     * The grid and sub-panels write to the given prefs, while the static setters write to the
     * fixed node. Extraction settings are saved only when Brain Finder is ticked, the template
     * name only when the template box is ticked and an image is set, and the lesion settings only
     * when the lesion checkbox is enabled.
     */
    @Override
    public void savePreferences(Preferences prefs)
            throws InvalidArgumentException
    {
        super.savePreferences(prefs);

        this.imageGrid.savePreferences(prefs);
        setUseBrainFinder(this.brainFinderCheckBox.isSelected());
        if (this.brainFinderCheckBox.isSelected())
            this.brainExtractionPanel.savePreferences(prefs);
        setSpecifyTemplate(this.templateCheckBox.isSelected());
        if (this.templateCheckBox.isSelected())
        {
            // An unset template image leaves the previously stored name in place.
            try
            {
                setTemplateName(this.templatePanel.getImageName());
            }
            catch (UnsetImageException e)
            {
                // oh well, never mind
            }
        }
        setMrfStrength(this.getMrfStrengthFromSlider());
        // Within this block the threshold is saved only in the classification stage, so a
        // registration-stage save keeps the earlier stored threshold.
        if (this.lesionCheckBox.isEnabled())
        {
            setDoLesionSegmentation(this.lesionCheckBox.isSelected());
            if (this.classificationRadio.isSelected())
                setLesionThreshold(this.getLesionThresholdFraction());
            this.classPanel.savePreferences(prefs);
        }
        this.showStatus("settings saved.");
    }

    /**
     * Every message gets the "Atrophy: " prefix; null shows the bare prefix.
     */
    @Override
    public void showStatus(String theStatus)
    {
        if (theStatus != null)
            this.statusText.setText("Atrophy: " + theStatus);
        else
            this.statusText.setText("Atrophy: ");
    }

    /**
     * The busy cursor goes on before the settings are read. Arguments are evaluated in order, so
     * the first getter that fails decides the error shown. The three image and IO exceptions are
     * shown as status and error dialogs, while InvalidArgumentException from the template, brain
     * extraction or output name getters propagates to the caller. The finally block restores the
     * cursors on both paths.
     */
    @Override
    public void doIt()
            throws InvalidArgumentException
    {
        this.busyCursors(); // may take some time before we start the action worker
        // get input and output image names from the dialog
        try
        {
            // getTemplateImage and getBrainExtractionValue may pass null, which means that step is
            // not requested.
            BrainAtrophyWorker worker = new BrainAtrophyWorker(
                    this,
                    this.getInputImages(),
                    this.getTemplateImage(),
                    this.getBrainExtractionValue(),
                    this.getMrfStrengthFromSlider(),
                    this.isTwoRowLesionClassification(),
                    this.getLesionThresholdFraction(),
                    this.getClassifierSettings(),
                    this.isRegistrationOnlyMode(),
                    this.getOutputBaseName());
            // The worker is started first and then registered with the frame.
            worker.execute(); // start the background worker
            this.addActionWorker(worker);
            this.showStatus("analysis started ...");
        }
        catch (UnsetImageException e)
        {
            this.showStatus(e.getMessage());
            this.showError(e.getMessage());
            return;
        }
        catch (InvalidImageException e)
        {
            this.showStatus(e.getMessage());
            this.showError(e.getMessage());
            return;
        }
        catch (IOException e)
        {
            this.showStatus(e.getMessage());
            this.showError(e.getMessage());
            return;
        }
        finally
        {
            this.readyCursors();
        }

        // if we get here then the action worker is running in the background
    }

    /**
     * Returns one image per grid cell; an empty or unreadable cell ends doIt with the exception
     * message.
     */
    ReadableImage[][] getInputImages()
            throws InvalidImageException, UnsetImageException
    {
        return this.imageGrid.getReadableImages();
    }

    /**
     * A template is used only with more than two time points and the box ticked, matching when
     * updateTemplateVisibility shows it; otherwise null. An unset image becomes an
     * UnsetImageException with a prompt, and an invalid one becomes an InvalidArgumentException.
     */
    ReadableImage getTemplateImage()
            throws UnsetImageException, InvalidArgumentException
    {
        if (this.imageGrid.getNCols() > 2 && this.templateCheckBox.isSelected())
        {
            try
            {
                return this.templatePanel.getReadableImage();
            }
            catch (UnsetImageException e)
            {
                throw new UnsetImageException("please specify the registration target template image to use");
            }
            catch (InvalidImageException e)
            {
                throw new InvalidArgumentException("invalid registration target template image: " + e.getMessage());
            }
        }
        else
            return (ReadableImage) null;
    }

    /**
     * An unset panel, a null or blank path, or an existing directory all lead to the same status
     * and InvalidArgumentException, e.g. a name of "  " trims to "" and is rejected. Otherwise the
     * path string is returned unchanged.
     */
    String getOutputBaseName()
            throws InvalidArgumentException
    {
        File outputImageFile = null;
        try
        {
            outputImageFile = this.outputPanel.getFile();
        }
        catch (UnsetImageException e)
        {
            // no output image specified
            this.showStatus("set output image(s) base name");
            throw new InvalidArgumentException("please set base name for output images");
        }
        // check the name is not empty and is not a directory
        if (outputImageFile == null || outputImageFile.toString().trim().equals(""))
        {
            this.showStatus("set output image(s) base name");
            throw new InvalidArgumentException("please set base name for output images");
        }
        else if (outputImageFile.isDirectory())
        {
            this.showStatus("set output image(s) base name");
            throw new InvalidArgumentException("please set base name for output images");
        }
        else
            return outputImageFile.toString();
    }

    /**
     * Returns the extraction threshold only when the grid has more than one image and Brain Finder
     * is ticked, the same condition under which updateBrainFinderVisibility shows the panel; e.g.
     * a 1x1 grid gives null.
     */
    private Float getBrainExtractionValue()
            throws InvalidArgumentException
    {
        if ((this.imageGrid.getNRows() > MIN_GRID_SIZE || this.imageGrid.getNCols() > MIN_GRID_SIZE) &&
                this.brainFinderCheckBox.isSelected())
            return this.brainExtractionPanel.getThreshold();
        else
            return (Float) null;
    }

    /**
     * True only for a two-row grid with lesion segmentation ticked and the classification stage
     * selected.
     */
    private boolean isTwoRowLesionClassification()
    {
        return this.imageGrid.getNRows() == 2 &&
                this.lesionCheckBox.isSelected() &&
                this.classificationRadio.isSelected();
    }

    /**
     * True when the grid has more than one row, lesion segmentation is ticked and classification
     * is not selected. For example, 2 rows, lesion ticked and Registration selected gives true,
     * while Classification gives false, so this and isTwoRowLesionClassification are never both
     * true.
     */
    private boolean isRegistrationOnlyMode()
    {
        return this.imageGrid.getNRows() != 1 &&
                this.lesionCheckBox.isSelected() &&
                !(this.lesionCheckBox.isSelected() && this.classificationRadio.isSelected());
    }

    /**
     * Float division undoes the scaling, e.g. 5000 gives 5.0.
     */
    private float getMrfStrengthFromSlider()
    {
        return (float) this.mrfSlider.getValue() / SLIDER_SCALE;
    }

    /**
     * e.g. a slider value of 420 gives 0.42.
     */
    final float getLesionThresholdFraction()
    {
        return (float) this.thresholdSlider.getValue() / THRESHOLD_SLIDER_SCALE;
    }

    private DiseaseType getClassifierSettings()
    {
        return this.classPanel.getSelectedType();
    }

    /**
     * Clamps the fraction to 0 to 0.999, then rounds fraction * 1000 and clamps again to 0 to 999.
     * For example 0.4237 gives 424, 1.5 gives 999 and -0.2 gives 0.
     */
    void setThresholdDisplay(float fraction)
    {
        if (fraction > 0.999F)
            fraction = 0.999F;
        if (fraction < 0.0F)
            fraction = 0.0F;
        int intValue = Math.round(fraction * 1000.0F);
        if (intValue >= 1000)
            intValue = 999;
        if (intValue < 0)
            intValue = 0;
        // This fires ThresholdSliderListener, which calls this method again with value/1000; that
        // inner call sets the same integer, so no further event fires and the recursion stops.
        this.thresholdSlider.setValue(intValue);
        // Written after the slider so the field shows the clamped fraction given to this call
        // rather than the one the slider listener wrote.
        this.thresholdField.setText(LocaleIndependentFormats.THREE_DP_FORMAT.format(fraction));
    }

    /**
     * Template controls appear only with more than two time points, the same test getTemplateImage
     * applies.
     */
    final void updateTemplateVisibility()
    {
        boolean visible = this.imageGrid.getNCols() > 2;
        this.templateCheckBox.setVisible(visible);
        this.templatePanel.setVisible(visible);
    }

    /**
     * Shown for any grid larger than a single image.
     */
    final void updateBrainFinderVisibility()
    {
        this.brainFinderPanel.setVisible(this.imageGrid.getNCols() > 1 || this.imageGrid.getNRows() > 1);
    }

    /**
     * Lesion options need a second (FLAIR) row.
     */
    final void updateLesionPanelVisibility()
    {
        boolean visible = this.imageGrid.getNRows() > 1;
        this.lesionOptionsPanel.setVisible(visible);
    }

    /**
     * The images are cleared only after a real hide, when the frame reports itself not visible and
     * the global preference asks for input fields to be cleared on close.
     */
    @Override
    public void setVisible(boolean flag)
    {
        super.setVisible(flag);
        if (!flag && !this.isVisible() && Util.getPreferredClearInputFieldOnToolClose())
            this.imageGrid.clearAllImages();
    }

    /**
     * Checks imageGrid for null because an overriding method can run before the constructor has
     * assigned the field.
     */
    @Override
    public void busyCursors()
    {
        if (this.imageGrid != null)
            this.imageGrid.setEnabled(false);
        super.busyCursors();
    }

    @Override
    public void readyCursors()
    {
        // Re-enables the grid that busyCursors disabled, with the same null check.
        if (this.imageGrid != null)
            this.imageGrid.setEnabled(true);
        super.readyCursors();
    }
}
