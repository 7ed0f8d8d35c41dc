package com.velsavia.dynamic;

import com.velsavia.apps.brain.ThresholdFractionPanel;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that allows the user to select a brainfinder or image mask for dynamic image analysis.
 */
public class DynamicMaskSelectorWorker$Panel extends JPanel implements PreferencesSettable {

    /**
     * Preferences key for the brain finder checkbox. It is read and written only when the brain
     * finder is allowed.
     */
    private static final String BRAIN_FINDER_PREFERENCE_NAME = "applyBrainFinder";
    /**
     * The preferences key for the apply mask image selection checkbox.
     */
     private static final String MASK_IMAGE_PREFERENCE_NAME = "maskImage";

    /**
     * The preferences key for the apply mask ROI selection checkbox.
     */
    private static final String MASK_ROIS_PREFERENCE_NAME = "maskROIs";

    /**
     * All three defaults are false, so a user with no saved preferences starts with no masking
     * selected.
     */
    static final boolean DEFAULT_BRAIN_FINDER = false;

    static final boolean DEFAULT_MASK_IMAGE = false;

    static final boolean DEFAULT_MASK_ROIS = false;

    // checkboxes
    protected final JCheckBox useBrainFinderCheckBox = new JCheckBox("Isolate brain");
    protected final ThresholdFractionPanel bTPanel;
    final JCheckBox maskImageCheckBox = new JCheckBox("Apply an image mask");
    final JCheckBox maskROIsCheckBox = new JCheckBox("Apply an ROI mask");
    final JLabel maskLabel = new JLabel("");

    // mask selection
    final InputImageSelectionPanel maskImageSelectionPanel;

    // ROI mask selection
    final ROIFileSelectionPanel roiMaskSelectionPanel;

    final boolean allowBrainFinder;

    final MessageShower messageShower;

    /*------------------------------------------------------------------------------------------------------------
    /* Constructors and initialisers
    /*----------------------------------------------------------------------------------------------------------*/

    /**
     * Constructor.
     *
     * @param messageShower For showing messages.
     * @param preferences   Saved preferences.
     */
    public DynamicMaskSelectorWorker$Panel(final MessageShower messageShower,
                                    final Preferences preferences) {

        this(messageShower,
             preferences,
             true);
    } // end of constructor

    /**
     * Constructor.
     *
     * @param messageShower  For showing messages.
     * @param preferences    Saved preferences.
     * @param allowBrainFinder true for the brain finder button to appear, false for it to be off.
     */
    public DynamicMaskSelectorWorker$Panel(final MessageShower messageShower,
                                    final Preferences preferences,
                                    final boolean allowBrainFinder) {

    // The message shower is kept so that showError() can report through the same channel as the
    // sub-panels.
    this.messageShower = messageShower;
    this.allowBrainFinder = allowBrainFinder;

    // ROI Mask selection
    this.roiMaskSelectionPanel = new ROIFileSelectionPanel(messageShower, "will mask the output image(s)");

    // image Mask selection
    this.maskImageSelectionPanel = new InputImageSelectionPanel(messageShower, true);

    // ensure that only one of the masking check boxes can be selected at any one time
    final DynamicMaskSelectorWorker$Panel$MaskActionListener maskActionListener =
        new DynamicMaskSelectorWorker$Panel$MaskActionListener(this);
    // The same listener serves all three checkboxes, so one selection change can update the
    // others.
    this.maskImageCheckBox.addActionListener(maskActionListener);
    this.maskROIsCheckBox.addActionListener(maskActionListener);

    // brain finder threshold panel
    this.bTPanel = new ThresholdFractionPanel(messageShower, preferences, 0.35f);

    // add action listeners to show/hide the thresholds on selection
    this.useBrainFinderCheckBox.addActionListener(maskActionListener);

    // When the brain finder is not allowed, its stored preference is ignored and neither its
    // checkbox nor bTPanel is ever added to the layout.
    if (allowBrainFinder) {
        // brain finder check box selection
        if (preferences.getBoolean(BRAIN_FINDER_PREFERENCE_NAME, DEFAULT_BRAIN_FINDER)) {
            // doClick() is used rather than setSelected() so that the action listener attached
            // above runs. That listener must therefore be registered before this point.
            this.useBrainFinderCheckBox.doClick();
        }

        // This runs after the preference has been applied, so the threshold panel's visibility
        // matches the restored selection.
        bTPanel.setVisible(this.useBrainFinderCheckBox.isSelected());
        useBrainFinderCheckBox.setToolTipText("<html>Select to apply <b>Brain Finder</b> to isolate the brain<br>" +
                                              "in the output image(s) (applicable to axial brain images only).<br>" +
                                              "(Cannot be used in conjunction with other masking options)");
    }

    // mask image selection
    if (preferences.getBoolean(MASK_IMAGE_PREFERENCE_NAME, DynamicMaskSelectorWorker$Panel.DEFAULT_MASK_IMAGE)) {
        // setSelected() does not fire action listeners, so the label and panel visibility are set
        // explicitly below instead.
        this.maskImageCheckBox.setSelected(true);
    }
    if (preferences.getBoolean(MASK_ROIS_PREFERENCE_NAME, DynamicMaskSelectorWorker$Panel.DEFAULT_MASK_ROIS)) {
        this.maskROIsCheckBox.setSelected(true);
    }

    // mask label visibility
    this.maskLabel.setVisible(this.maskImageCheckBox.isSelected() || this.maskROIsCheckBox.isSelected());

    // input image panel visibility
    this.maskImageSelectionPanel.setVisible(this.maskImageCheckBox.isSelected());
    this.roiMaskSelectionPanel.setVisible(this.maskROIsCheckBox.isSelected());

    maskImageCheckBox.setToolTipText("<html>Select to apply an image mask to the image(s).<br>" +
                                     "(Cannot be used in conjunction with other masking options)");
    maskROIsCheckBox.setToolTipText("<html>Select to apply a region-of-interest mask to the image(s).<br>" +
                                    "(Cannot be used in conjunction with other masking options)");

    // GUI set-up
    JPanel maskSelectionPanel = new JPanel();
    maskSelectionPanel.setLayout(new GridBagLayout());
    // The label and the three selection panels share row 0. GridBagLayout gives no space to
    // invisible components, so only the chosen mask's panel takes up width.
    GridBagConstrainer.constrain(maskSelectionPanel,
                                 this.maskLabel,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0f, 0.0f,
                                 0, 0, 0, 2);
    GridBagConstrainer.constrain(maskSelectionPanel,
                                 this.maskImageSelectionPanel,
                                 1, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0f, 0.0f,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(maskSelectionPanel,
                                 this.roiMaskSelectionPanel,
                                 2, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0f, 0.0f,
                                 0, 0, 0, 0);
    if (allowBrainFinder) {
        GridBagConstrainer.constrain(maskSelectionPanel,
                                     this.bTPanel,
                                 3, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0f, 0.0f,
                                 0, 0, 0, 0);
    }

    this.setLayout(new GridBagLayout());
    // Running column counter, so the checkboxes stay contiguous whether or not the brain finder
    // box is present. With it, the boxes take columns 0 to 2 and the filler takes column 3.
    // Without it, the boxes take columns 0 and 1 and the filler takes column 2.
    int gridx = 0;
    if (allowBrainFinder) {
        GridBagConstrainer.constrain(this,
                                     this.useBrainFinderCheckBox,
                                     gridx++, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0f, 0.0f,
                                     0, 0, 0, 5);
    }
    GridBagConstrainer.constrain(this,
                                 this.maskImageCheckBox,
                                 gridx++, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0f, 0.0f,
                                 0, 0, 0, 5);
        GridBagConstrainer.constrain(this,
                                 this.maskROIsCheckBox,
                                 gridx++, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0f, 0.0f,
                                 0, 0, 0, 5);
    // An empty panel with weightx 1 absorbs the spare width, keeping the checkboxes packed to the
    // left.
    GridBagConstrainer.constrain(this,
                                 new JPanel(),
                                 gridx++, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0f, 0.0f,
                                 0, 0, 0, 0);
    // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the selection panel spans every column
    // of row 1.
    GridBagConstrainer.constrain(this,
                                 maskSelectionPanel,
                                 0, 1,
                                 0, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0f, 0.0f,
                                 0, 0, 0, 0);
} // end of constructor

    /**
     * Sets whether the brain finder can be selected.
     *
     * @param enableBrainFinder true if the brain finder is to be enabled to be selected, false otherwise.
     */
    public void setEnableBrainFinder(final boolean enableBrainFinder) {
        // This is a no-op when the brain finder is not allowed, because those controls were never
        // laid out.
        if (this.allowBrainFinder) {
            this.useBrainFinderCheckBox.setEnabled(enableBrainFinder);
            this.bTPanel.setEnabled(enableBrainFinder);
            // Disabling also deselects the box via doClick(), so listeners see the change and
            // getBT() then returns null.
            if (!enableBrainFinder && this.useBrainFinderCheckBox.isSelected()) {
                this.useBrainFinderCheckBox.doClick(); // reverses 'selected'
            }
        }
    } // end of setEnableBrainFinder()

    /**
     * JPanel.setEnabled() does not cascade to child components, so each control is enabled or
     * disabled here explicitly.
     */
    public void setEnabled(final boolean enable) {
        super.setEnabled(enable);
        if (this.allowBrainFinder) {
            this.useBrainFinderCheckBox.setEnabled(enable);
            this.bTPanel.setEnabled(enable);
        }
        this.maskImageCheckBox.setEnabled(enable);
        this.maskROIsCheckBox.setEnabled(enable);
        this.maskLabel.setEnabled(enable);
        this.maskImageSelectionPanel.setEnabled(enable);
        this.roiMaskSelectionPanel.setEnabled(enable);

    } // end of setEnabled()

    /**
     * Queries whether the brain finder is to be used.
     *
     * @return true if this panel is enabled and the brain finder is allowed and selected.
     */
    public boolean getUseBrainFinder() {
        // All three conditions are required. A selected box on a disabled panel therefore counts
        // as not using the brain finder.
        return (this.isEnabled() &&
                this.allowBrainFinder &&
                this.useBrainFinderCheckBox.isSelected());
    } // end of getUseBrainFinder()

    /**
     * Get the T<sub>B</sub> value set in this panel.
     *
     * @return T<sub>B</sub> value, or null if there is no use of the brain finder.
     * @throws InvalidArgumentException if a valid value has not been set.
     */
    public Float getBT() throws InvalidArgumentException {
        // Returns null whenever the brain finder is not allowed or not selected. Errors from
        // reading the threshold propagate as InvalidArgumentException.
        if (this.allowBrainFinder && this.useBrainFinderCheckBox.isSelected()) {
            return this.bTPanel.getThreshold();
        } else {
            return (Float)null;
        }
    } // end of getBT()

    public void setBrainFinderToolTipText(final String text) {
        this.useBrainFinderCheckBox.setToolTipText(text);
    }

    public void setMaskImageToolTipText(final String text) {
        this.maskImageCheckBox.setToolTipText(text);
    }

    public void setMaskROIsToolTipText(final String text) {
        this.maskROIsCheckBox.setToolTipText(text);
    }

    /**
     * Gets the mask image for the output image(s).
     *
     * @return the mask image for the output image(s), or null if not set.
     * @throws InvalidArgumentException if the user has chosen to mask but not chosen an image yet.
     */
    public ReadableImage getMaskImage() throws InvalidArgumentException {
        ReadableImage maskImage = null;

        // A disabled panel or an unchecked box yields null without touching the selection panel.
        // Image errors are rethrown as InvalidArgumentException with a user-facing message.
        if (this.isEnabled() && this.maskImageCheckBox.isSelected()) {
            try {
                maskImage = this.maskImageSelectionPanel.getReadableImage();
            } catch (InvalidImageException ex) {
                throw new InvalidArgumentException("invalid mask image: " + ex.getMessage());
            } catch (UnsetImageException ex) {
                throw new InvalidArgumentException("please set the mask image");
            }
        }

        return maskImage;
    } // end of getMaskImage()

    /**
     * Gets the selected ROI mask file.
     *
     * @return The selected ROI mask file.  May be null if not set.
     * @throws InvalidArgumentException for invalid mask ROI file.
     */
    public File getROIMaskFile() throws InvalidArgumentException {
        File roiMaskFile = null;
        // Returns null unless the panel is enabled and the box is checked. The IOException is kept
        // as the cause of the rethrown exception.
        if (this.isEnabled() && this.maskROIsCheckBox.isSelected()) {
            try {
                roiMaskFile = this.roiMaskSelectionPanel.getFile();
            } catch (UnsetFileException ex) {
                throw new InvalidArgumentException("please select the mask ROI file");
            } catch (IOException ex) {
                throw new InvalidArgumentException("could not open mask ROI file: " +
                                                   ex.getMessage(), ex);
            }
        }

        return roiMaskFile;
    } // end of getROIMaskFile()

    /**
     * A LinkedList keeps registration order and keeps duplicates, so adding the same listener
     * twice stores it twice.
     */
    List<ActionListener> maskTypeSelectionActionListeners = new LinkedList<ActionListener>();

    public void addMaskTypeSelectionActionListener(final ActionListener maskAL) {
        maskTypeSelectionActionListeners.add(maskAL);
    }

    /**
     * Queries whether any of the checkboxes are selected.
     *
     * @return true if any of the checkboxes are selected; false if none are selected.
     */
    public boolean isMaskCheckBoxSelected() {
        // Reads the raw box states only. The result can be true while the panel is disabled.
        return this.useBrainFinderCheckBox.isSelected() ||
               this.maskImageCheckBox.isSelected() ||
               this.maskROIsCheckBox.isSelected();
    }

    /**
     * Deselect any selected checkboxes.
     */
    public void deselectAll() {
        // Only boxes that are currently selected are clicked. Each change therefore fires its
        // listeners once, and boxes that are already clear produce no events.
        if (this.useBrainFinderCheckBox.isSelected()) {
            this.useBrainFinderCheckBox.doClick();
        }
        if (this.maskImageCheckBox.isSelected()) {
            this.maskImageCheckBox.doClick();
        }
        if (this.maskROIsCheckBox.isSelected()) {
            this.maskROIsCheckBox.doClick();
        }
    }

    // implement PreferencesSettable interface

    /**
     * Reset the check boxes to their default values.
     * Each box is set to the opposite of its default, so that doClick() toggles it back and fires its listeners.
     */
    public void setDefaults() {
        // Example: with every default false, each box is first selected and then clicked off. Its
        // listeners fire even if the box was already clear.
        if (this.allowBrainFinder) {
            this.useBrainFinderCheckBox.setSelected(!DEFAULT_BRAIN_FINDER);
            this.useBrainFinderCheckBox.doClick();
            this.bTPanel.setDefaults();
        }
        this.maskImageCheckBox.setSelected(!DEFAULT_MASK_IMAGE);
        this.maskImageCheckBox.doClick();
        this.maskROIsCheckBox.setSelected(!DynamicMaskSelectorWorker$Panel.DEFAULT_MASK_ROIS);
        this.maskROIsCheckBox.doClick();
    } // end of setDefaults()

    /**
     * Save preferences for re-starting the application.
     *
     * @param prefs     the Preferences to save the values in.
     * @throws InvalidArgumentException if a valid value is not set.
     */
    public void savePreferences(final Preferences prefs) throws InvalidArgumentException {
        if (this.allowBrainFinder) {
            prefs.putBoolean(BRAIN_FINDER_PREFERENCE_NAME, this.useBrainFinderCheckBox.isSelected());
            // The threshold is written only while the brain finder is selected. Otherwise this
            // method leaves the stored threshold untouched.
            if (this.useBrainFinderCheckBox.isSelected()) {
                this.bTPanel.savePreferences(prefs);
            }
        }
        prefs.putBoolean(MASK_IMAGE_PREFERENCE_NAME, this.maskImageCheckBox.isSelected());
        prefs.putBoolean(MASK_ROIS_PREFERENCE_NAME, this.maskROIsCheckBox.isSelected());
    } // end of savePreferences() method

    /**
     * Delegates to the message shower given to the constructor.
     */
    public void showError(final String msg) {
        this.messageShower.showError(msg);
    }

} // end of class DynamicMaskSelectorWorker$Panel
