/*
 * Shows one row with a checkbox that switches a haemodynamic response function on or off, a small
 * plot of the current curve, and a button that opens a modal editor for its seven parameters. The
 * checkbox state is stored under a per-panel Preferences node and restored on construction. The
 * parameters live in the hrfParams field: the editor rewrites it through setHRFParams, and plot()
 * redraws from it. The static getHRF samples the curve as a difference of two gamma densities
 * normalised to unit sum; it drives the preview and can serve any caller needing the kernel at a
 * given sample spacing. Changes reach registered ActionListeners, and user toggles of the checkbox
 * also reach ChangeListeners.
 */
package com.velsavia.dynamic;

import com.velsavia.fourier.GammaDistribution;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.plot.PlotPanel;
import com.velsavia.plot.XYPlot;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * To display and modify Haemodynamic Response Function parameters.
 */
class HRFPanel extends JPanel {

    /**
     * Key within the node named by preferencesNodeName under which the checkbox state is saved; an
     * absent key falls back to DEFAULT_USE_HRF, so a node with no saved value starts with the HRF
     * off.
     */
    private static final String USE_HRF_PREFERENCE_NAME = "useHRF";
    private static final boolean DEFAULT_USE_HRF = false;

    /**
     * Unscaled plot size in pixels; UIScaling.scaleInt adapts both values to the display scale
     * when the PlotPanel is built.
     */
    private static final int DESIGN_WIDTH = 128;
    private static final int DESIGN_HEIGHT = 48;

    /**
     * Frame that owns the editor dialog; the dialog blocks the application while open and is
     * centred on this frame.
     */
    final AbstractDynamicFrame parentFrame;

    /**
     * Sole record of whether an HRF is in use: getHRFParams reads the selection state rather than
     * a separate flag.
     */
    final JCheckBox useHRFCheckBox = new JCheckBox("Use HRF");
    /**
     * Preview of the current curve, filled and repainted by plot().
     */
    private final PlotPanel hrfGraphPanel = new PlotPanel(UIScaling.scaleInt(DESIGN_WIDTH), UIScaling.scaleInt(DESIGN_HEIGHT));
    /**
     * Enabled only while the checkbox is selected; this is set at construction and on each user
     * toggle.
     */
    final JButton editButton = new JButton("Edit HRF Params");

    /**
     * Path of the Preferences node, resolved against the user root; it is read once in the
     * constructor and written again on each user toggle, so panels built with different paths keep
     * separate flags.
     */
    final String preferencesNodeName;

    /**
     * Kept even while the checkbox is cleared, so ticking it again restores the last parameters;
     * the editor seeds its fields from this value when it opens.
     */
    HRFParams hrfParams = HRFParams.DEFAULT;

    /**
     * Called in registration order, with no removal shown. They hear user toggles, parameter edits
     * from the editor, setHRFParams calls and resets to defaults.
     */
    final List<ActionListener> actionListeners = new LinkedList<>();
    /**
     * ChangeListeners hear only user toggles of the checkbox, not parameter changes.
     */
    final List<ChangeListener> changeListeners = new LinkedList<>();

    HRFPanel(final AbstractDynamicFrame parentFrame,
             final String preferencesNodeName) {
        super();

        this.parentFrame = parentFrame;
        this.preferencesNodeName = preferencesNodeName;

        // The saved flag is read before the listener is attached. It sets both the checkbox and,
        // just below, the edit button's initial enabled state.
        final Preferences preferences = Preferences.userRoot().node(preferencesNodeName);

        // use HRF
        this.useHRFCheckBox.setSelected(preferences.getBoolean(USE_HRF_PREFERENCE_NAME,
                                                               DEFAULT_USE_HRF));
        this.useHRFCheckBox.setToolTipText("Select if you want to specify a haemodynamic response function");
        // Runs on user clicks only, because setSelected from code raises no ActionEvent. In order,
        // it syncs the edit button, persists the new state so the next panel built on this node
        // starts the same, forwards the original click event to the ActionListeners, and then
        // sends a ChangeEvent whose source is the checkbox.
        this.useHRFCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                final boolean selected = useHRFCheckBox.isSelected();
                editButton.setEnabled(selected);
                Preferences.userRoot().node(preferencesNodeName).putBoolean(USE_HRF_PREFERENCE_NAME, selected);
                for (ActionListener a : actionListeners)
                    a.actionPerformed(event);
                final ChangeEvent changeEvent = new ChangeEvent(useHRFCheckBox);
                for (ChangeListener l : changeListeners)
                    l.stateChanged(changeEvent);
            }
        });

        // edit button
        this.editButton.setEnabled(this.useHRFCheckBox.isSelected());
        this.editButton.setToolTipText("Click to edit the parameters for the haemodynamic response function specification");
        this.editButton.setMargin(ComponentUtils.NULL_INSETS);
        // A fresh dialog is built on each click and seeded from the current hrfParams. This panel
        // is passed as both owner and hrfPanel. Because the dialog is application-modal,
        // setVisible blocks here until Done hides it; edits made meanwhile reach this panel
        // through ParameterActionListener.
        this.editButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                final HRFEditDialog hrfEditDialog = new HRFEditDialog(HRFPanel.this, parentFrame, HRFPanel.this);
                hrfEditDialog.setVisible(true);
            }
        });

        // The three components share row 0 and take RELATIVE columns, so they appear left to right
        // in the order added: checkbox, plot, button. Only the plot has non-zero weights and BOTH
        // fill, so it takes all the spare space.
        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this,
                                     this.useHRFCheckBox,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.hrfGraphPanel,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     1.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.editButton,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 5);
        // Draws the initial curve whatever the checkbox state, so the preview shows even while the
        // HRF is off.
        this.plot();
    } // constructor

    public void addActionListener(final ActionListener l) {
        this.actionListeners.add(l);
    }

    public void addChangeListener(final ChangeListener l) {
        this.changeListeners.add(l);
    }

    /**
     * To set the HRF parameters.
     *
     * @param parameters the HRF parameters to set.
     *                   If there are no parameters (i.e. <code>null</code> is passed),
     *                   the HRF is deselected.
     */
    void setHRFParams(final HRFParams parameters) {
        // Null only clears the checkbox; hrfParams and the plot keep their previous values, so
        // re-selecting restores them. Setting the checkbox from code fires no ActionEvent, so this
        // method changes neither the edit button's enabled state nor the stored preference, and it
        // does not call the ChangeListeners.
        if (parameters == null) {
            this.useHRFCheckBox.setSelected(false);
        } else {
            this.useHRFCheckBox.setSelected(true);
            this.hrfParams = parameters;
            this.plot();
        }
        // Each call, the null case included, ends by giving every ActionListener a new event with
        // command HRFParamsChanged and this panel as source.
        for (ActionListener l : this.actionListeners)
            l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "HRFParamsChanged"));
    }

    /**
     * To get the HRF parameters.
     *
     * @return  the HRF parameters, or <code>null</code> if the HRF has not been selected.
     */
    HRFParams getHRFParams() {
        // Returns the stored parameters only while the checkbox is ticked, so callers read null as
        // "no HRF" even though hrfParams is kept.
        if (this.useHRFCheckBox.isSelected())
            return this.hrfParams;
        else
            return (HRFParams)null;
    }

    /**
     * To set the parameters to the defaults.
     */
    void setDefaults() {
        // Leaves the checkbox untouched. Resetting while the HRF is off therefore changes only the
        // preview and what getHRFParams will return once the box is ticked.
        this.hrfParams = HRFParams.DEFAULT;
        this.plot();
        for (ActionListener l : this.actionListeners)
            l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "HRFParamsChanged"));
    }

    /**
     * Samples the curve at kernelLength/100 seconds so the preview has about 100 points whatever
     * the kernel length. For example, kernelLength 32 gives 0.32 s steps. The x axis of the plot
     * runs from 0 to kernelLength.
     */
    void plot() {
        if (this.hrfParams != null) {
            try {
                final float deltaTSeconds = ((float)this.hrfParams.kernelLength) / 100.0F;

                final float[] hrf = getHRF(this.hrfParams,
                                           deltaTSeconds);
                final XYPlot hrfData = new XYPlot(0.0,
                                                  this.hrfParams.kernelLength,
                                                  hrf,
                                                  LocaleIndependentFormats.SIX_DP_FORMAT,
                                                  LocaleIndependentFormats.SIX_DP_FORMAT);
                // The samples are drawn as real FLOAT data with no complex mode.
                this.hrfGraphPanel.addSeries(
                        hrfData,
                        PixelDataType.FLOAT,
                        (ComplexMode)null);
            } catch (InvalidArgumentException e) {
                // A non-positive kernelLength makes the spacing non-positive, which getHRF
                // rejects; that, or an InvalidArgumentException from XYPlot, surfaces as an
                // InternalError rather than a checked exception.
                throw new InternalError("invalid HRF kernel length: " + this.hrfParams.kernelLength);
            }
        } else {
            // With no parameters the plot is emptied instead of drawn.
            this.hrfGraphPanel.clear();
        }
        // Repaints in both branches so the new or cleared curve shows at once.
        this.hrfGraphPanel.repaint();
    } // plot

    /**
     * Haemodynamic Response Function calculation.
     * Uses a difference of two Gamma functions to model the HRF.
     * The result is normalised to unit sum.
     * @param HRF                        the HRF parameters to use
     * @param timeBetweenImagesInSeconds the time between images in seconds
     */
    public static float[] getHRF(final HRFParams HRF,
                                 final float timeBetweenImagesInSeconds)
            throws InvalidArgumentException {
        // Null parameters give a null array rather than an exception; only the sample spacing is
        // validated here.
        if (HRF != null) {
            // A zero or negative spacing would make the sample count below meaningless, so it is
            // rejected before the array is sized.
            if (timeBetweenImagesInSeconds <= 0.0F)
                throw new InvalidArgumentException("invalid time between images (" +
                                                           timeBetweenImagesInSeconds +
                                                           "): must be positive in order to compute the haemodynamic reponse function");
            // The sample count is kernelLength divided by the sample spacing, minus the onset in
            // samples, then rounded. With kernelLength 32, dt 0.32 and onset 0 this gives round(100.0) = 100
            // samples. Math.round returns a long, so the cast to int is needed. A negative count
            // makes array creation throw NegativeArraySizeException, which the throws clause does
            // not cover.
            final float[] returnArray = new float[(int)Math.round((HRF.kernelLength /
                                                              (double)timeBetweenImagesInSeconds) - HRF.onset /
                                                              (double)timeBetweenImagesInSeconds)];
            // Sample pos sits at pos × spacing seconds, shifted back by the onset. With
            // kernelLength 32, spacing 0.32 and onset 2, the count is round(100 − 6.25) = 94.
            // Samples 0 to 6 (up to 1.92 s) fall before onset and stay zero, and sample 7 lands at
            // t = 0.24.
            for (int pos = 0; pos < returnArray.length; pos++) {
                // time since onset, kept as a double for the gamma function
                final double t = pos * timeBetweenImagesInSeconds -
                        HRF.onset;
                if (t < 0.0)
                    returnArray[pos] = 0.0F;
                else {
                    // Subtract the undershoot Gamma, divided by the
                    // response:undershoot ratio, from the response Gamma;
                    // the whole thing is normalised to unit sum afterwards.
                    returnArray[pos] = (float)GammaDistribution.pdf(HRF.responseDelay * HRF.responseDispersion,
                                                                    HRF.responseDispersion,
                                                                    t);
                    // Both densities are called with delay × dispersion as the first argument,
                    // dispersion as the second, and t. A responseUndershootRatio of 0 divides by
                    // zero here, making the affected samples infinite or NaN, and the
                    // normalisation below carries that through.
                    returnArray[pos] -=
                            (float)GammaDistribution.pdf(HRF.undershootDelay * HRF.undershootDispersion,
                                                         HRF.undershootDispersion,
                                                         t) /
                                    HRF.responseUndershootRatio;
                }
            }

            // normalise the hrf to have unity sum
            double total = 0.0;
            // The sum is accumulated in double to limit rounding across the float samples. Scaling
            // to unit sum keeps a signal's overall level when it is convolved with this kernel.
            for (final float f : returnArray)
                total += f;
            // A zero sum leaves the array unscaled instead of dividing by zero. This happens when
            // every sample precedes onset, when the two gammas cancel, or when onset equals
            // kernelLength so the array is empty. A negative sum, where the undershoot dominates,
            // flips the sign of every sample.
            if (total != 0.0)
                for (int pos = 0; pos < returnArray.length; pos++)
                    returnArray[pos] /= (float)total;
            return returnArray;
        } else {
            return (float[])null;
        }
    } // getHRF


    /**
     * A popup dialog for the user to edit the various parameters for the haemodynamic response function.
     */
    static class HRFEditDialog extends JDialog {
        /**
         * One field per HRFParams component, each seeded from the panel's parameters when the
         * dialog opens. An action from any of them rebuilds the whole parameter set from all
         * seven.
         */
        final VelsaviaFormattedTextField responseDelayTextField;
        final VelsaviaFormattedTextField responseDispersionTextField;
        final VelsaviaFormattedTextField undershootDelayTextField;
        final VelsaviaFormattedTextField undershootDispersionTextField;
        final VelsaviaFormattedTextField responseUndershootRatioTextField;
        final VelsaviaFormattedTextField onsetTextField;
        final VelsaviaFormattedTextField kernelLengthTextField;
        /**
         * The edit button passes the same panel as both hrfPanel and owner.
         * ParameterActionListener writes new parameters to hrfPanel and relays events to owner's
         * listeners.
         */
        final HRFPanel hrfPanel;

        private final JButton setDefaultsButton = new JButton("Set Defaults");
        private final JButton doneButton = new JButton("Done");

        final HRFPanel owner;

        HRFEditDialog(final HRFPanel owner,
                      final AbstractDynamicFrame parentFrame,
                      final HRFPanel hrfPanel) {
            // Application-modal: the rest of the application is blocked while the dialog is open,
            // and the opener's setVisible(true) returns only after Done.
            super(parentFrame, "Haemodynamic Response Editor", Dialog.ModalityType.APPLICATION_MODAL);

            this.owner = owner;
            this.hrfPanel = hrfPanel;

            this.setLayout(new GridBagLayout());

            // Fields start from the panel's current hrfParams, not from the defaults, so reopening
            // the editor shows the last applied values.
            this.responseDelayTextField = new VelsaviaFormattedTextField(hrfPanel.hrfParams.responseDelay);
            this.responseDelayTextField.setToolTipText("Enter the response delay in seconds");
            this.responseDispersionTextField = new VelsaviaFormattedTextField(hrfPanel.hrfParams.responseDispersion);
            this.responseDispersionTextField.setToolTipText("Enter the response dispersion");
            this.undershootDelayTextField = new VelsaviaFormattedTextField(hrfPanel.hrfParams.undershootDelay);
            this.undershootDelayTextField.setToolTipText("Enter the undershoot delay in seconds");
            this.undershootDispersionTextField = new VelsaviaFormattedTextField(hrfPanel.hrfParams.undershootDispersion);
            this.undershootDispersionTextField.setToolTipText("Enter the undershoot dispersion");
            this.responseUndershootRatioTextField = new VelsaviaFormattedTextField(hrfPanel.hrfParams.responseUndershootRatio);
            this.responseUndershootRatioTextField.setToolTipText("Enter the ratio of the size of the response to the size of the undershoot");
            this.onsetTextField = new VelsaviaFormattedTextField(hrfPanel.hrfParams.onset);
            this.onsetTextField.setToolTipText("Enter the onset delay in seconds");
            this.kernelLengthTextField = new VelsaviaFormattedTextField(hrfPanel.hrfParams.kernelLength);
            this.kernelLengthTextField.setToolTipText("Enter the length of the HRF convolution kernel in seconds");

            final JPanel paramPanel = new JPanel();
            paramPanel.setLayout(new GridBagLayout());
            
            // Labels fill column 0, rows 0 to 6, in the same order the fields are placed in column
            // 1 further down.
            GridBagConstrainer.constrain(paramPanel,
                                         new JLabel("Response delay (seconds)"),
                                         0,
                                         0,
                                         1,
                                         1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0,
                                         0.0,
                                         0, 0, 0, 0);
            
            GridBagConstrainer.constrain(paramPanel,
                                         new JLabel("Response dispersion"),
                                         0,
                                         1,
                                         1,
                                         1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(paramPanel,
                                         new JLabel("Undershoot delay (seconds)"),
                                         0,
                                         2,
                                         1,
                                         1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(paramPanel,
                                         new JLabel("Undershoot dispersion"),
                                         0,
                                         3,
                                         1,
                                         1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(paramPanel,
                                         new JLabel("Ratio response:undershoot"),
                                         0,
                                         4,
                                         1,
                                         1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(paramPanel,
                                         new JLabel("Onset (seconds)"),
                                         0,
                                         5,
                                         1,
                                         1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(paramPanel,
                                         new JLabel("Kernel length (seconds)"),
                                         0,
                                         6,
                                         1,
                                         1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0,
                                         0.0,
                                         0, 0, 0, 0);

            // All seven fields share one scaled preferred width so the column lines up.
            final int fieldWidth = UIScaling.scaleInt(80);
            this.responseDelayTextField.setPreferredWidth(fieldWidth);
            this.responseDispersionTextField.setPreferredWidth(fieldWidth);
            this.undershootDelayTextField.setPreferredWidth(fieldWidth);
            this.undershootDispersionTextField.setPreferredWidth(fieldWidth);
            this.responseUndershootRatioTextField.setPreferredWidth(fieldWidth);
            this.onsetTextField.setPreferredWidth(fieldWidth);
            this.kernelLengthTextField.setPreferredWidth(fieldWidth);

            // A single listener instance serves all seven fields, since each event rebuilds the
            // full parameter set. The dialog is passed twice: as the source of field values and as
            // the parent for error messages.
            final ParameterActionListener parameterActionListener = new ParameterActionListener(this,
                                                                                                this.hrfPanel,
                                                                                                this);
            this.responseDelayTextField.addActionListener(parameterActionListener);
            this.responseDispersionTextField.addActionListener(parameterActionListener);
            this.undershootDelayTextField.addActionListener(parameterActionListener);
            this.undershootDispersionTextField.addActionListener(parameterActionListener);
            this.responseUndershootRatioTextField.addActionListener(parameterActionListener);
            this.onsetTextField.addActionListener(parameterActionListener);
            this.kernelLengthTextField.addActionListener(parameterActionListener);

            // Each field sits in column 1 beside its label; weightx 1.0 with HORIZONTAL fill lets
            // the fields widen with the dialog while the labels keep their size.
            GridBagConstrainer.constrain(paramPanel,
                                         this.responseDelayTextField,
                                         1,
                                         0,
                                         1,
                                         1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(paramPanel,
                                         this.responseDispersionTextField,
                                         1,
                                         1,
                                         1,
                                         1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(paramPanel,
                                         this.undershootDelayTextField,
                                         1,
                                         2,
                                         1,
                                         1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(paramPanel,
                                         this.undershootDispersionTextField,
                                         1,
                                         3,
                                         1,
                                         1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(paramPanel,
                                         this.responseUndershootRatioTextField,
                                         1,
                                         4,
                                         1,
                                         1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(paramPanel,
                                         this.onsetTextField,
                                         1,
                                         5,
                                         1,
                                         1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(paramPanel,
                                         this.kernelLengthTextField,
                                         1,
                                         6,
                                         1,
                                         1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0,
                                         0.0,
                                         0, 0, 0, 0);

            this.setDefaultsButton.setMargin(ComponentUtils.NULL_INSETS);
            this.setDefaultsButton.setToolTipText("Revert to the default HRF parameter settings");
            // Writes the default values into the fields for display, then resets the panel itself
            // through setDefaults. The panel's parameters therefore come from HRFParams.DEFAULT,
            // and the checkbox is left as it is.
            this.setDefaultsButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent event) {
                    responseDelayTextField.setValue(HRFParams.DEFAULT.responseDelay);
                    responseDispersionTextField.setValue(HRFParams.DEFAULT.responseDispersion);
                    undershootDelayTextField.setValue(HRFParams.DEFAULT.undershootDelay);
                    undershootDispersionTextField.setValue(HRFParams.DEFAULT.undershootDispersion);
                    responseUndershootRatioTextField.setValue(HRFParams.DEFAULT.responseUndershootRatio);
                    onsetTextField.setValue(HRFParams.DEFAULT.onset);
                    kernelLengthTextField.setValue(HRFParams.DEFAULT.kernelLength);
                    hrfPanel.setDefaults();
                }
            });

            this.doneButton.setMargin(ComponentUtils.NULL_INSETS);
            this.doneButton.setToolTipText("Finish with the HRF parameter settings");
            // Only hides the dialog. Parameters were applied as each field fired, so there is
            // nothing to commit here.
            this.doneButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent event) {
                    setVisible(false);
                }
            });

            // now a sub-panel for the buttons
            final JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());
            // An empty filler panel with weightx 1.0 takes the free width, pushing the two buttons
            // to the right edge.
            GridBagConstrainer.constrain(buttonPanel,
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
            GridBagConstrainer.constrain(buttonPanel,
                                         this.setDefaultsButton,
                                         GridBagConstraints.RELATIVE,
                                         0,
                                         1,
                                         1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.EAST,
                                         0.0,
                                         0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel,
                                         this.doneButton,
                                         GridBagConstraints.RELATIVE,
                                         0,
                                         1,
                                         1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.EAST,
                                         0.0,
                                         0.0,
                                         0, 0, 0, 0);

            // The parameter grid on top takes spare space in both directions; the button row
            // beneath stretches only horizontally.
            final Container contentPane = this.getContentPane();
            contentPane.setLayout(new GridBagLayout());
            GridBagConstrainer.constrain(contentPane,
                                         paramPanel,
                                         0,
                                         0,
                                         1,
                                         1,
                                         GridBagConstraints.BOTH,
                                         GridBagConstraints.CENTER,
                                         1.0,
                                         1.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(contentPane,
                                         buttonPanel,
                                         0,
                                         1,
                                         1,
                                         1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.CENTER,
                                         1.0,
                                         0.0,
                                         0, 0, 0, 0);
            // Packing before centring gives the dialog its final size before its position is
            // computed.
            this.pack();

            FrameUtils.centreComponent(this, parentFrame);
        }

        /**
         * Action listener for the various HRF parameter fields.
         */
        static class ParameterActionListener implements ActionListener {

            /**
             * The dialog and hrfDialog fields receive the same dialog from the construction shown.
             * Values are read through dialog, and error boxes are parented to hrfDialog.
             */
            private final HRFPanel hrfPanel;
            private final HRFEditDialog hrfDialog;
            private final HRFEditDialog dialog;

            ParameterActionListener(final HRFEditDialog dialog,
                                    final HRFPanel hrfPanel,
                                    final HRFEditDialog hrfDialog) {
                this.dialog = dialog;
                this.hrfPanel = hrfPanel;
                this.hrfDialog = hrfDialog;
            }

            /**
             * An action from any field re-reads all seven values, so an edit to one field also
             * commits whatever the others currently hold.
             */
            public void actionPerformed(final ActionEvent event) {
                try {
                    // getValue returns Object; each value is cast to Double and unboxed so
                    // HRFParams receives primitive doubles.
                    final double responseDelay = (Double)this.dialog.responseDelayTextField.getValue();
                    final double responseDispersion = (Double)this.dialog.responseDispersionTextField.getValue();
                    final double undershootDelay = (Double)this.dialog.undershootDelayTextField.getValue();
                    final double undershootDispersion = (Double)this.dialog.undershootDispersionTextField.getValue();
                    final double responseUndershootRatio = (Double)this.dialog.responseUndershootRatioTextField.getValue();
                    final double onset = (Double)this.dialog.onsetTextField.getValue();
                    final double kernelLength = (Double)this.dialog.kernelLengthTextField.getValue();
                    // setHRFParams ticks the checkbox, replots and already sends a
                    // HRFParamsChanged event. The loop below then relays the field's own event, so
                    // the owner's listeners hear twice per edit.
                    this.hrfPanel.setHRFParams(new HRFParams(responseDelay,
                                                             responseDispersion,
                                                             undershootDelay,
                                                             undershootDispersion,
                                                             responseUndershootRatio,
                                                             onset,
                                                             kernelLength));
                    // relay through to caller
                    for (ActionListener l : this.dialog.owner.actionListeners)
                        l.actionPerformed(event);
                } catch (InvalidArgumentException e) {
                    // When HRFParams rejects the values, the message is shown over the dialog.
                    // setHRFParams is never reached, so the panel keeps its previous parameters
                    // and no listener is told.
                    JOptionPane.showMessageDialog(this.hrfDialog,
                                                  "Error: " + e.getMessage() + ".",
                                                  "Error in HRF parameters",
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
        } // ParameterActionListener
    } // HRFEditDialog

} // HRFPanel
