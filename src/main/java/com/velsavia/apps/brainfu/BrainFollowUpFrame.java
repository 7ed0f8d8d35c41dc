/*
 * Builds the Brain Follow-Up window and starts a BrainFUWorker in the background. The window
 * collects a grid of input images (time points by contrast), the registration iteration count,
 * brain-extraction options, an optional template image and an output base name. Each option starts
 * from a value stored in one user-preference node, read through static getters. savePreferences
 * writes the current values back through matching setters, and setDefaults puts the controls back
 * to the same fallback values. Small listener classes keep panel enabling and visibility in step
 * with the checkboxes and the grid's column count. With an owner viewer, setResultNames stores the
 * names of the last results, and reviewResults shows a chosen difference image next to two time
 * points.
 */
package com.velsavia.apps.brainfu;

import com.velsavia.apps.brain.ThresholdFractionPanel;
import com.velsavia.apps.jim.Jim;
import com.velsavia.apps.jim.LinkState;
import com.velsavia.apps.jim.MainDisplayFrame;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageGrid;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.OutputImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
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
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A class for the brain follow-up window.  Calculates difference images between time points.
 */
public class BrainFollowUpFrame extends ImageOrganiserFrame implements PreferencesSettable
{
    /**
     * Keys for the stored grid size; both getters fall back to 2, which for time points equals
     * MIN_COLUMNS.
     */
    public static final String PREF_N_TIME_POINTS = "nTimePoints";
    public static final String PREF_N_CONTRASTS = "nContrasts";

    /**
     * The parameter key used to store the number of iterations.
     */
    private static final String PREF_N_ITER = "nIter";

    /**
     * The parameter key used to store the specify an intial registration template image flag
     */
    public static final String PREF_SPECIFY_TEMPLATE = "specifyTemplate";

    /**
     * The parameter key used to store the name of the template image.
     */
    public static final String PREF_TEMPLATE_NAME = "templateName";

    /**
     * The parameter key used to store the perform brain extraction flag.
     */
    public static final String PREF_USE_BRAIN_FINDER = "useBrainFinder";

    /**
     * The parameter key used to store the flag to "mask difference images".
     */
    private static final String PREF_MASK_DIFFERENCE_IMAGES = "maskDifferenceImages";

    /**
     * The parameter key used to store the flag to calculate the magnitude difference images.
     */
    private static final String PREF_MAGNITUDE_DIFFERENCE_IMAGES = "magnitudeDifferenceImages";

    /**
     * The parameter key to store the write the template image flag.
     */
    private static final String PREF_WRITE_TEMPLATE = "writeTemplate";

    /**
     * The parameter key to store the write the transforms flag.
     */
    private static final String PREF_WRITE_TRANSFORMS = "writeTransforms";

    /**
     * Like every getter here, reads the "com/velsavia/apps/brainfu" node under the user preference
     * root, the same node the constructor hands to the image grid and threshold panel, and returns
     * the fallback when nothing is stored.
     */
    static int getNTimePoints()
    {
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getInt(PREF_N_TIME_POINTS, 2);
    }

    /**
     * The setters write straight to that node; savePreferences calls them with the current control
     * values.
     */
    static void setNTimePoints(int nTimePoints)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putInt(PREF_N_TIME_POINTS, nTimePoints);
    }

    static int getNContrasts()
    {
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getInt(PREF_N_CONTRASTS, 2);
    }

    static void setNContrasts(int nContrasts)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putInt(PREF_N_CONTRASTS, nContrasts);
    }

    /**
     * The stored count seeds iterationSpinner, whose model accepts only 1 to 3; SpinnerNumberModel
     * throws IllegalArgumentException when given a starting value outside that range, so anything
     * stored here must stay within it.
     */
    static int getNIter()
    {
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getInt(PREF_N_ITER, 2);
    }

    static void setNIter(int nIter)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putInt(PREF_N_ITER, nIter);
    }

    /**
     * The key is a literal in both getter and setter rather than a constant, so a rename has to
     * change both.
     */
    static boolean getReverseSlices()
    {
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean("reverseSlices", false);
    }

    static void setReverseSlices(boolean reverseSlices)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean("reverseSlices", reverseSlices);
    }

    static boolean getUseBrainFinder()
    {
        // The DEFAULT_ constants are compile-time constants, so using them here and in the field
        // initializers ahead of their declaration gets their declared values.
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(PREF_USE_BRAIN_FINDER, DEFAULT_USE_BRAIN_FINDER);
    }

    static void setUseBrainFinder(boolean useBrainFinder)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(PREF_USE_BRAIN_FINDER, useBrainFinder);
    }

    /**
     * Stored under the key "bT", with 0.5 as the fallback.
     */
    static float getBrainThreshold()
    {
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getFloat("bT", 0.5F);
    }

    static void setBrainThreshold(float threshold)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putFloat("bT", threshold);
    }

    static boolean getSpecifyTemplate()
    {
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(PREF_SPECIFY_TEMPLATE, DEFAULT_SPECIFY_TEMPLATE);
    }

    static void setSpecifyTemplate(boolean specifyTemplate)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(PREF_SPECIFY_TEMPLATE, specifyTemplate);
    }

    /**
     * Returns the stored template path, or an empty string when none was saved; the constructor
     * presets a file only for a non-empty name.
     */
    static String getTemplateName()
    {
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").get(PREF_TEMPLATE_NAME, "");
    }

    static void setTemplateName(String templateName)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").put(PREF_TEMPLATE_NAME, templateName);
    }

    static boolean getMaskDifferenceImages()
    {
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(PREF_MASK_DIFFERENCE_IMAGES, DEFAULT_MASK_DIFFERENCE_IMAGES);
    }

    static void setMaskDifferenceImages(boolean maskDifferenceImages)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(PREF_MASK_DIFFERENCE_IMAGES, maskDifferenceImages);
    }

    static boolean getMagnitudeDifferenceImages()
    {
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(PREF_MAGNITUDE_DIFFERENCE_IMAGES, DEFAULT_MAGNITUDE_DIFFERENCE_IMAGES);
    }

    static void setMagnitudeDifferenceImages(boolean magnitudeDifferenceImages)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(PREF_MAGNITUDE_DIFFERENCE_IMAGES, magnitudeDifferenceImages);
    }

    static boolean getWriteTemplate()
    {
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(PREF_WRITE_TEMPLATE, DEFAULT_WRITE_TEMPLATE);
    }

    static void setWriteTemplate(boolean writeTemplate)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(PREF_WRITE_TEMPLATE, writeTemplate);
    }

    static boolean getWriteTransforms()
    {
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(PREF_WRITE_TRANSFORMS, DEFAULT_WRITE_TRANSFORMS);
    }

    static void setWriteTransforms(boolean writeTransforms)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(PREF_WRITE_TRANSFORMS, writeTransforms);
    }

    /**
     * MIN_COLUMNS doubles as the number of time points reviewResults compares and as the count
     * above which the iteration and template panels are shown.
     */
    private static final int MIN_COLUMNS = 2;
    private static final int MIN_ROWS = 1;
    public static final boolean DEFAULT_USE_BRAIN_FINDER = true;
    public static final boolean DEFAULT_SPECIFY_TEMPLATE = false;
    private static final boolean DEFAULT_MASK_DIFFERENCE_IMAGES = true;
    private static final boolean DEFAULT_MAGNITUDE_DIFFERENCE_IMAGES = true;
    private static final boolean DEFAULT_WRITE_TEMPLATE = false;
    private static final boolean DEFAULT_WRITE_TRANSFORMS = false;

    /**
     * Upper limits handed to the image grid for time points (columns) and contrasts (rows).
     */
    private static final int MAX_COLUMNS = 10;
    private static final int MAX_ROWS = 5;

    /**
     * Columns are time points and rows are contrasts; its column count drives
     * updateSetupVisibility, getTemplateImage and the checks in doIt and reviewResults.
     */
    private final ImageGrid imageGrid;                           // the input images table

    // iteration panel
    private final JPanel iterationPanel = new JPanel();          // contains the setup for the number of iterations
    /**
     * Starts at the stored count, steps by 1 between 1 and 3; setDefaults puts it back to 2,
     * matching the getter's fallback.
     */
    private final JSpinner iterationSpinner = new JSpinner(new SpinnerNumberModel(getNIter(), 1, 3, 1)); // to enter the number of iterations

    // initial brain extraction panel
    final JCheckBox useBrainFinderCheck = new JCheckBox("Use Brain Finder to extract the brain in the registration target image",
            getUseBrainFinder());
    /**
     * Package-private, like the other unmodified fields here, because the listener classes in this
     * package read them; BrainExtractionCheckListener enables this panel only while
     * useBrainFinderCheck is selected.
     */
    final ThresholdFractionPanel brainExtractionPanel;           // to set the brain extraction threshold fraction

    // template panel
    private final JPanel templatePanel = new JPanel();
    private final JCheckBox reverseSlicesCheck = new JCheckBox("Slices are in reverse order relative to template",
            getReverseSlices());                                 // for reversing the slice order
    /**
     * Enabled only while specifyTemplateCheck is selected: at construction directly, and later
     * through TemplateCheckListener.
     */
    final InputImageSelectionPanel templateImagePanel;           // for the template image
    final JCheckBox specifyTemplateCheck = new JCheckBox("Specify initial registration target image", getSpecifyTemplate()); // select this to specify a template, rather than one being calculated

    // base output image name
    private final OutputImageSelectionPanel outputBasePanel;     // for specifying the base for the difference image name(s)

    // output mask flag
    final JCheckBox maskDifferenceCheck = new JCheckBox("Mask the difference images using the brain mask found",
            getMaskDifferenceImages()); // specifies whether the output image(s) are to be masked

    // magnitude output image checkbox
    private final JCheckBox magnitudeDifferenceCheck = new JCheckBox("Calculate the magnitude (absolute value) difference images",
            getMagnitudeDifferenceImages());             // select to calculate difference between time points as an absolute value

    // write template image checkbox
    private final JCheckBox writeTemplateCheck = new JCheckBox("Write the final registration target image to disk",
            getWriteTemplate());                                 // specifies whether to write out the final template image

    // write transforms checkbox
    private final JCheckBox writeTransformsCheck = new JCheckBox("Write the final registration transforms to disk",
            getWriteTransforms());                               // specifies whether to write out the final transforms

    /**
     * Null when the frame has no owner; otherwise it stays disabled until setResultNames receives
     * both name arrays.
     */
    private final JButton reviewButton;                          // invoked to review the results
    /**
     * Indexed [contrast][time point]; reviewResults compares the length of its second dimension
     * with the current column count before using it.
     */
    private String[][] roiNames;                                 // the names of the ROIs that were analysed by contrast, time point
    /**
     * Indexed [contrast][pair index], where the pair index comes from BrainFUWorker.pairIndex for
     * the two chosen time points and the total time-point count.
     */
    private String[][] differenceImageNames;                     // the names of the difference images that were created by contrast, then pair of time points

    /**
     * The constructor.
     */
    public BrainFollowUpFrame()
    {
        // The cast selects the ImageViewer overload; a null owner leaves out the review controls
        // and centres the window.
        this((ImageViewer)null);
    }

    /**
     * The constructor.
     *
     * @param owner the ImageViewer instance that owns this tool.
     */
    public BrainFollowUpFrame(ImageViewer owner)
    {
        // The third argument is the same preference path used by all the static getters and
        // setters.
        super(owner, "Brain Follow-Up", "com/velsavia/apps/brainfu");
        this.setIconImages(QFatWindow.getIconImages());

        // The same node is passed to the image grid and to the threshold panel, so their settings
        // are stored alongside this frame's keys.
        Preferences prefs = Preferences.userRoot().node("com/velsavia/apps/brainfu");

        // create the image grid
        this.imageGrid = new ImageGrid(this, prefs,
                getNTimePoints(), MIN_COLUMNS, MAX_COLUMNS, MIN_COLUMNS,
                getNContrasts(), MIN_ROWS, MAX_ROWS, MIN_ROWS,
                owner != null, owner != null);

        // Labels match the layout used throughout: columns are time points, rows are contrasts.
        this.imageGrid.setColumnLabel("Time Point");
        this.imageGrid.setRowLabel("Contrast");
        this.imageGrid.setBorder(new TitledBorder("Input images"));
        // Review selection controls are set up only when there is an owner viewer to show results
        // in.
        if (owner != null)
        {
            this.imageGrid.setRowSelectionLabel("<html>Select<br>for Review");
            this.imageGrid.setColumnSelectionLabel("<html>Select for Review");
            this.imageGrid.setRowSelectionToolTipText("<html>Click to select this image contrast for review");
            this.imageGrid.setColumnSelectionToolTipText("<html>Select if you want to review this image time point<br>when analysis is complete");
            // Preselects the first two time points and caps the selection at two, because
            // reviewResults compares exactly two time points.
            this.imageGrid.selectColumn(0);
            this.imageGrid.selectColumn(1);
            this.imageGrid.setMaximumColumnsSelectable(2);
        }
        // Re-runs updateSetupVisibility whenever time points are added or removed.
        this.imageGrid.addNColumnsChangeActionListener(new ColumnCountListener(this));

        // action buttons
        this.setActionDescription("brain follow-up");
        // doItButton, doneButton, statusText and bottomPanel are not declared in this class and
        // come from ImageOrganiserFrame.
        this.doItButton.setText("Apply");
        this.doItButton.setToolTipText("Do the brain follow-up analysis");
        this.doneButton.setToolTipText("Finish with Brain Follow-Up");

        // set up the main panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        // The grid goes into a panel that becomes the scrollable content, so a large grid scrolls
        // instead of enlarging the window.
        GridBagConstrainer.constrain(mainPanel,
                this.imageGrid,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        this.setScrollableContent(mainPanel);

        // template image panel
        this.specifyTemplateCheck.setToolTipText("Select if you want to provide your own registration target template image");
        // The listener handles later clicks only; the next lines set the starting enable state of
        // the template panel.
        this.specifyTemplateCheck.addActionListener(new TemplateCheckListener(this));
        this.templateImagePanel = new InputImageSelectionPanel(this);
        this.templateImagePanel.setBorder(new TitledBorder("Template image"));
        this.templateImagePanel.setEnabled(this.specifyTemplateCheck.isSelected());
        String templateName = getTemplateName();
        // A stored path is preset only when it is non-null and non-empty; the file itself is not
        // read until doIt asks for the template.
        if (templateName != null && !templateName.isEmpty())
            this.templateImagePanel.setFile(new File(templateName));

        // tool tips
        this.useBrainFinderCheck.setToolTipText("<html>Select to use brain extraction when forming<br>the registration target image.");
        this.maskDifferenceCheck.setToolTipText("Select if you want to mask the output images using the brain mask");
        this.magnitudeDifferenceCheck.setToolTipText("<html>Select if you want to calculate the magnitude (absolute value)<br>" +
                "of the difference between time points, rather than the signed value.");
        this.reverseSlicesCheck.setToolTipText("<html>Select if the image slices are in reverse order relative to the template image.<br>" +
                "The built-in template image has slice numbers increasing from most-inferior to most-superior.");
        this.writeTemplateCheck.setToolTipText("Select if you want to write the final registration target image to disk");
        this.writeTransformsCheck.setToolTipText("Select if you want to write the final registration transforms to disk");

        // lay out the template panel
        this.templatePanel.setLayout(new GridBagLayout());
        // Template panel rows, top to bottom: the specify checkbox, the template image chooser,
        // then the write-template and write-transforms checkboxes.
        GridBagConstrainer.constrain(this.templatePanel,
                this.specifyTemplateCheck,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.templatePanel,
                this.templateImagePanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.templatePanel,
                this.writeTemplateCheck,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.templatePanel,
                this.writeTransformsCheck,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // the brain extraction panel
        this.brainExtractionPanel = new ThresholdFractionPanel(this, prefs);
        // Starting enable states follow the checkbox; BrainExtractionCheckListener updates both
        // controls on each later click.
        this.brainExtractionPanel.setEnabled(this.useBrainFinderCheck.isSelected());
        this.maskDifferenceCheck.setEnabled(this.useBrainFinderCheck.isSelected());
        this.useBrainFinderCheck.addActionListener(new BrainExtractionCheckListener(this));

        // the iteration panel
        this.iterationPanel.setLayout(new GridBagLayout());
        this.iterationSpinner.setToolTipText("<html>Set the number of iterations of registration<br>to the patient-specfic template.");
        // Label, spinner, then an empty filler in one row.
        GridBagConstrainer.constrain(this.iterationPanel,
                new JLabel("Number of registration iterations"),
                0, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 5);
        GridBagConstrainer.constrain(this.iterationPanel,
                this.iterationSpinner,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        // The filler has weight 1.0 and takes the spare width, so the label and spinner stay at
        // the left edge.
        GridBagConstrainer.constrain(this.iterationPanel,
                new JPanel(),
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // the brain extraction panel
        JPanel brainExtractionPanel = new JPanel();
        // This local panel has the same name as the field; in the calls below,
        // this.brainExtractionPanel is the ThresholdFractionPanel placed in column 1 beside the
        // checkbox, with a filler in column 2 and the mask checkbox on the next row.
        brainExtractionPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(brainExtractionPanel,
                this.useBrainFinderCheck,
                0, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(brainExtractionPanel,
                this.brainExtractionPanel,
                1, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 20, 0, 20);
        GridBagConstrainer.constrain(brainExtractionPanel,
                new JPanel(),
                2, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 20, 0, 0);
        GridBagConstrainer.constrain(brainExtractionPanel,
                this.maskDifferenceCheck,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);

        // output base file name panel
        this.outputBasePanel = new OutputImageSelectionPanel(this);
        // The output base name is read and checked only in getOutputBaseName when doIt runs.
        this.outputBasePanel.setBorder(new TitledBorder("Base name for difference images"));
        this.outputBasePanel.setImageButtonToolTipText("Click to select the output image base name");
        this.outputBasePanel.setToolTipText("Enter the base name for the output difference image(s)");

        // Stays null without an owner, and the null check further down then leaves the review row
        // out of the layout.
        JPanel reviewPanel = null;
        if (owner != null)
        {
            this.reviewButton = new JButton("Review Last Results");
            this.reviewButton.setMargin(ComponentUtils.NULL_INSETS);
            this.reviewButton.setToolTipText("Click to review the last computed results");
            // Stays disabled until setResultNames has stored both name arrays.
            this.reviewButton.setEnabled(false);
            this.reviewButton.addActionListener(new ReviewButtonListener(this));

            reviewPanel = new JPanel();
            reviewPanel.setLayout(new GridBagLayout());
            // The filler goes first with all the horizontal weight, pushing the review button to
            // the right edge.
            GridBagConstrainer.constrain(reviewPanel,
                    new JPanel(),
                    0, 0,
                    1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
            GridBagConstrainer.constrain(reviewPanel,
                    this.reviewButton,
                    GridBagConstraints.RELATIVE, 0,
                    1, 1,
                    GridBagConstraints.NONE, GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0, 0, 5);
        }
        else
            this.reviewButton = null;

        //======== begin laying out GUI ========
        final Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());
        // Only the scroll pane has vertical weight, so extra window height goes to the image grid;
        // the other panels stack below it in this order at their preferred heights.
        GridBagConstrainer.constrain(contentPane,
                this.getScrollPane(),
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.WEST,
                1.0, 1.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                this.iterationPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                brainExtractionPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                this.magnitudeDifferenceCheck,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                this.reverseSlicesCheck,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                this.templatePanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                this.outputBasePanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        if (reviewPanel != null)
        {
            GridBagConstrainer.constrain(contentPane,
                    reviewPanel,
                    0, GridBagConstraints.RELATIVE,
                    1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        }
        // The inherited bottom panel sits in the last row, anchored to the bottom.
        GridBagConstrainer.constrain(contentPane,
                this.bottomPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
                1.0, 0.0,
                0, 0, 0, 0);
        //======== end laying out GUI ========

        // adjust visibility of panels
        this.updateSetupVisibility();

        // Packs after visibility has been set, so hidden panels do not count toward the size read
        // just below.
        this.pack();

        // position the window: centred at the top without an owner, otherwise at the bottom right
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = getSize();
        // Example with a 1920x1080 screen and a 600x800 window: with no owner the window goes to
        // (660, 25); with an owner it goes to (1320, 240), 40 pixels above the bottom edge.
        if (owner == null)
            this.setLocation((screenSize.width - size.width) / 2, 25);
        else
            this.setLocation(screenSize.width - size.width, screenSize.height - size.height - 40);

        // Runs after the location is set, so it acts on the final position.
        FrameUtils.makeFullyVisible(this);

        this.showStatus();
    }

    /**
     * Resets the grid, spinner and checkboxes to the same fallbacks the static getters use, such
     * as 2 iterations and reverse slices off; the template and output name panels are not touched
     * here, and nothing is written until savePreferences.
     */
    @Override
    public void setDefaults()
    {
        super.setDefaults();
        this.imageGrid.setDefaults();   // sets image grids to defaults
        this.iterationSpinner.setValue(2);
        this.useBrainFinderCheck.setSelected(DEFAULT_USE_BRAIN_FINDER);
        this.brainExtractionPanel.setDefaults();
        this.maskDifferenceCheck.setSelected(DEFAULT_MASK_DIFFERENCE_IMAGES);
        this.magnitudeDifferenceCheck.setSelected(DEFAULT_MAGNITUDE_DIFFERENCE_IMAGES);
        this.reverseSlicesCheck.setSelected(false);
        this.specifyTemplateCheck.setSelected(DEFAULT_SPECIFY_TEMPLATE);
        this.writeTemplateCheck.setSelected(DEFAULT_WRITE_TEMPLATE);
        this.writeTransformsCheck.setSelected(DEFAULT_WRITE_TRANSFORMS);
        this.showStatus("defaults set");
    }

    /**
     * The grid and threshold panel write to the prefs passed in, while every other option goes
     * through the static setters to the fixed brainfu node.
     */
    @Override
    public void savePreferences(Preferences prefs) throws InvalidArgumentException
    {
        super.savePreferences(prefs);

        this.imageGrid.savePreferences(prefs);

        // Stores the spinner value, which is always within 1 to 3, so the next SpinnerNumberModel
        // built from it accepts it.
        setNIter(getRegistrationIterations());

        setUseBrainFinder(this.useBrainFinderCheck.isSelected());
        // The threshold is saved only while brain extraction is on; a threshold changed with the
        // box off leaves the stored one as it was.
        if (this.useBrainFinderCheck.isSelected())
            this.brainExtractionPanel.savePreferences(prefs);
        setMaskDifferenceImages(this.maskDifferenceCheck.isSelected());
        setMagnitudeDifferenceImages(this.magnitudeDifferenceCheck.isSelected());

        setReverseSlices(isReverseSlices());

        setSpecifyTemplate(this.specifyTemplateCheck.isSelected());
        // The template name is saved only with the box on and an image set; an unset image is
        // ignored, so the previously stored name stays.
        if (this.specifyTemplateCheck.isSelected())
        {
            try
            {
                setTemplateName(this.templateImagePanel.getImageName());
            }
            catch (UnsetImageException e)
            {
                // just ignore
            }
        }
        setWriteTemplate(this.writeTemplateCheck.isSelected());
        setWriteTransforms(this.writeTransformsCheck.isSelected());

        this.showStatus("settings saved.");
    }

    @Override
    public void showStatus(String statusString)
    {
        // A null status shows just the "Follow-up: " prefix.
        if (statusString != null)
            this.statusText.setText("Follow-up: " + statusString);
        else
            this.statusText.setText("Follow-up: ");
    }

    @Override
    public void doIt() throws InvalidArgumentException
    {
        // Disables the grid and shows busy cursors; the finally block reverses this on every path,
        // including the early return and exceptions.
        this.busyCursors();

        try
        {   // fire up a new BrainFUWorker object to run in the background

            // The input images are read first, so an input image problem is reported before the
            // template is read. getTemplateImage shows its own error and returns null, and then no
            // worker is started.
            ReadableImage[][] inputImages = getInputImages();
            ReadableImage templateImage = getTemplateImage();
            // Uses the same test as getTemplateImage, so a null template stops the run only when a
            // template was required and already reported; with two time points or the box off,
            // null goes to the worker.
            if (templateImage == null && this.imageGrid.getNCols() != MIN_COLUMNS &&
                    this.specifyTemplateCheck.isSelected())
                return;
            // Arguments are evaluated left to right, so a bad threshold is reported before a bad
            // output name; both throw InvalidArgumentException, which is not caught here and
            // leaves doIt after the finally block has run.
            BrainFUWorker worker = new BrainFUWorker(
                    this,
                    inputImages,
                    templateImage,
                    getExtractionThreshold(),
                    getRegistrationIterations(),
                    this.isReverseSlices(),
                    this.getOutputBaseName(),
                    this.isMaskDifferenceImages(),
                    this.isMagnitudeDifferenceImages(),
                    this.isWriteTemplate(),
                    this.isWriteTransforms());
            // The background run starts before it is registered with the frame.
            worker.execute();     // starts the worker thread
            this.addActionWorker(worker);
            this.showStatus("analysis started ...");
        }
        catch (UnsetImageException ue)
        {
            // Each caught failure is shown both in the status line and as an error message, and no
            // worker is started.
            this.showStatus(ue.getMessage());
            this.showError(ue.getMessage());
        }
        catch (InvalidImageException ie)
        {
            this.showStatus(ie.getMessage());
            this.showError(ie.getMessage());
        }
        catch (IOException e)
        {
            this.showStatus(e.getMessage());
            this.showError(e.getMessage());
        }
        finally
        {
            this.readyCursors();
        }
    }

    /**
     * Gets the input images from the ImageGrid
     *
     * @throws InvalidImageException if at least one of the images in the grid is invalid.
     * @throws UnsetImageException   if at least one of the images in the grid is unset.
     */
    ReadableImage[][] getInputImages()
            throws InvalidImageException, UnsetImageException
    {
        // Delegates to the grid, which throws when any cell is unset or cannot be read as an
        // image.
        return this.imageGrid.getReadableImages();
    }

    /**
     * Gets the optional user-specified template image from the template image panel.
     *
     * @return The optional user-specified template image, or null.
     */
    ReadableImage getTemplateImage()
    {
        // Reads a template only when the time-point count is not two and the box is ticked; in
        // every other case it returns null without showing anything.
        if (this.imageGrid.getNCols() != MIN_COLUMNS &&
                this.specifyTemplateCheck.isSelected())
        {
            try
            {
                // Returns as soon as the image is read; both failures below fall through to return
                // null.
                return this.templateImagePanel.getReadableImage();
            }
            catch (UnsetImageException e)
            {
                // Errors are shown here and swallowed, so callers see only null and must not
                // report the failure again.
                this.showError("please specify the registration target template image to use");
            }
            catch (InvalidImageException e)
            {
                this.showError("invalid registration target template image: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Three cases raise the same InvalidArgumentException with the same status: an unset field, a
     * null or blank path, and a path that is an existing directory. For example "  " trims to
     * empty and is rejected, while "out/scan" is returned unchanged when it is not a directory.
     * The directory test checks the file system at call time.
     */
    String getOutputBaseName() throws InvalidArgumentException
    {

        File outputBaseFile = null;
        try
        {
            outputBaseFile = this.outputBasePanel.getFile();
        }
        catch (UnsetImageException e)
        {
            this.showStatus("set output image(s) base name");
            throw new InvalidArgumentException("please set base name for difference image(s)");
        }

        if (outputBaseFile == null ||
                outputBaseFile.toString().trim().equals(""))
        {
            this.showStatus("set output image(s) base name");
            throw new InvalidArgumentException("please set base name for difference image(s)");
        }

        if (outputBaseFile.isDirectory())
        {
            this.showStatus("set output image(s) base name");
            throw new InvalidArgumentException("please set base name for difference image(s)");
        }

        return outputBaseFile.toString();
    }

    /**
     * For getting the threshold for brain extraction.
     *
     * @return The threshold for brain extraction, or null if brain extraction is not used.
     */
    private Float getExtractionThreshold() throws InvalidArgumentException
    {
        // A boxed Float, so the worker gets null when brain extraction is off and the panel's
        // threshold otherwise; the panel may throw InvalidArgumentException for a bad entry.
        if (this.useBrainFinderCheck.isSelected())
            return this.brainExtractionPanel.getThreshold();
        return null;
    }

    private int getRegistrationIterations()
    {
        // A SpinnerNumberModel built from int values returns Integer, so the cast holds;
        // setDefaults also stores an Integer through autoboxing.
        return (Integer)this.iterationSpinner.getValue();
    }

    private boolean isReverseSlices()
    {
        return this.reverseSlicesCheck.isSelected();
    }

    private boolean isMaskDifferenceImages()
    {
        return this.maskDifferenceCheck.isSelected();
    }

    private boolean isMagnitudeDifferenceImages()
    {
        return this.magnitudeDifferenceCheck.isSelected();
    }

    private boolean isWriteTemplate()
    {
        return this.writeTemplateCheck.isSelected();
    }

    private boolean isWriteTransforms()
    {
        return this.writeTransformsCheck.isSelected();
    }

    /**
     * Shows the iteration and template panels only when there are more than two time points.
     */
    final void updateSetupVisibility()
    {
        // The strict greater-than means two time points hide both panels and three or more show
        // them; the method is final because the constructor calls it.
        boolean showExtraPanels = this.imageGrid.getNCols() > MIN_COLUMNS;
        this.iterationPanel.setVisible(showExtraPanels);
        this.templatePanel.setVisible(showExtraPanels);
    }

    /**
     * Stores the results for review
     *
     * @param roiNames             the names of the ROI images, by contrast, then time point
     * @param differenceImageNames the names of the difference images, by contrast, then pair of time points
     */
    synchronized void setResultNames(String[][] roiNames, String[][] differenceImageNames)
    {
        // Synchronized on the frame like reviewResults, so a review never sees one new array and
        // one old one.
        this.roiNames = roiNames;
        this.differenceImageNames = differenceImageNames;

        // The button is only ever enabled here, and only when both arrays are non-null; a later
        // call with null leaves it as it was.
        if (this.reviewButton != null &&
                roiNames != null && differenceImageNames != null)
            this.reviewButton.setEnabled(true);
    }

    /**
     * Reviews the results of the last analysis, if available.
     */
    synchronized void reviewResults()
    {
        // Checks run in order: a contrast row is selected, at least two time points are selected,
        // then the stored results still fit the current setup; each failure shows an error and
        // returns before anything is displayed.
        Integer reviewContrast = this.imageGrid.getSelectedRow();
        List<Integer> reviewColumns = this.imageGrid.getSelectedColumns();

        if (reviewContrast == null)
        {
            this.showError("please select an image contrast to review");
            return;
        }

        if (reviewColumns == null || reviewColumns.size() < MIN_COLUMNS)
        {
            this.showError("please select two time points to review");
            return;
        }
        if (reviewColumns.size() > MIN_COLUMNS)
            this.showError("please select only two time points to review");

        // a paranoid check
        if (reviewContrast >= this.differenceImageNames.length || reviewContrast >= this.roiNames.length)
        {
            this.showError("number of contrasts in setup has changed since analysis was performed - please redo analysis before review");
            return;
        }
        for (Integer timePoint : reviewColumns)
        {
            if (timePoint > this.roiNames[0].length)
            {
                this.showError("number of time points in setup has changed since analysis was performed - please redo analysis before review");
                return;
            }
        }
        // Beyond the index checks, the stored time-point count must equal the current column
        // count, because the pair index below is computed from that count.
        int nTimePoints = this.imageGrid.getNCols();
        if (nTimePoints != this.roiNames[0].length)
        {
            this.showError("number of time points in setup has changed since analysis was performed - please redo analysis before review");
            return;
        }

        try
        {
            // Uses the first two selected columns; their pair index among nTimePoints selects the
            // difference image name for this contrast.
            int pairIndex = BrainFUWorker.pairIndex(reviewColumns.get(0), reviewColumns.get(1), nTimePoints);

            ReadableImage differenceImage = ImageUtils.getReadableImage(this.differenceImageNames[reviewContrast][pairIndex]);
            double imageMax;
            double imageMin;
            Histogram histo = Histogram.newInstance(differenceImage);
            // Chooses the display window from the histogram. With a minimum of exactly zero the
            // window runs from the peak position to the 98% cumulative intensity. Otherwise it is
            // symmetric about zero: for example, 2% at -30 and 98% at 50 give a max of (30 + 50) /
            // 2 = 40 and a min of -40.
            if (histo.getHistoMin() == 0.0D)
            {
                imageMin = histo.getPeakPosition(true);
                imageMax = histo.getCumulativeIntensity(0.98f, true);
            }
            else
            {
                imageMax = (Math.abs(histo.getCumulativeIntensity(0.02f, true)) + Math.abs(histo.getCumulativeIntensity(0.98f, true))) / 2.0D;
                imageMin = -imageMax;
            }

            // The difference image goes to the master frame before any ROI image is loaded; a
            // failure to read it returns before the display frames are touched.
            Jim.masterFrame.displayImage(differenceImage);
            Jim.masterFrame.setContrast(imageMin, imageMax);
        }
        catch (InvalidImageException ie)
        {
            this.showError("could not display difference image: " + ie.getMessage());
            return;
        }

        // make sure there are at least two display frames
        while (Jim.masterFrame.frames.size() < MIN_COLUMNS)
        {
            // Creates and shows display frames until the master frame lists at least two, so
            // frames 0 and 1 exist for the loop below.
            MainDisplayFrame df = new MainDisplayFrame(Jim.masterFrame);
            df.setVisible(true);
        }

        // show the two selected time points
        for (int i = 0; i < 2; i++)
        {
            // Frame i gets the ROI image of the i-th selected time point for the reviewed
            // contrast; for example, selected columns [0, 2] load roiNames[c][0] into frame 0 and
            // roiNames[c][2] into frame 1.
            Jim.masterFrame.frames.get(i).loadImage(this.roiNames[reviewContrast][reviewColumns.get(i)], true, false);
            Jim.masterFrame.frames.get(i).showROIToolkit();
        }

        // turn on cursor link
        LinkState.LinkStateButton.Main.setLinkState(LinkState.LINKED_BIDIRECTIONAL);
    }

    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        // Clears only when hiding and the frame is still hidden after the superclass call, and
        // only when the global preference asks for input fields to be cleared on close.
        if (!visible && !this.isVisible())
        {   // if now not visible...

            if (Util.getPreferredClearInputFieldOnToolClose())
                // clear all the images
                this.imageGrid.clearAllImages();
        }
    }

    @Override
    public void busyCursors()
    {
        // The null check covers any call made before the constructor has assigned imageGrid; the
        // grid stays disabled until readyCursors.
        if (this.imageGrid != null)
            this.imageGrid.setEnabled(false);

        super.busyCursors();
    }

    @Override
    public void readyCursors()
    {
        // Mirrors busyCursors: re-enables the grid, then restores the inherited cursors.
        if (this.imageGrid != null)
            this.imageGrid.setEnabled(true);

        super.readyCursors();
    }

}
