package com.velsavia.dynamic;

import com.velsavia.dynamic.Phase.RepeatingBlockPhase;
import com.velsavia.dynamic.Phase.FunctionPhase;
import com.velsavia.dynamic.Phase.BlockPhase;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Base class for a panels defining Phases.
 * <p>
 * Derived classes should set
 * <ul>
 * <li>the label for the duration field
 * <li>the units for both the onset and duration fields
 * <li>the tool tips for both fields
 * </ul>
 * depending on the tUnits.
 */
abstract class PhasePanel extends JPanel
{
    private JLabel onsetUnitsLabel = new JLabel("");
    private final JLabel onsetLabel = new JLabel("Onset at ");
    private final JTextField onsetField = new JTextField(4);

    /**
     * Subclasses add their own fields here. Its layout is set in both constructors.
     */
    protected final JPanel phaseSpecPanel = new JPanel();  // holds phase-specific components
    private final JButton deletePhaseButton = new JButton("Delete Phase");
    /**
     * Null when built by the RepeatingBlockPhasePanel constructor.
     */
    protected final Correlate.Panel correlatePanel;  // parent Correlate Panel
    protected final GLMCorrelates.TUnits tUnits; // correlate units - scans or epochs
    /**
     * Zero-based, so user messages show phaseNumber + 1.
     */
    protected final int phaseNumber;  // number of this phase; numbers start at zero.

    /**
     * A special constructor for a RepeatingBlockPhasePanel
     *
     * @param tUnits units of time - scans or epochs.
     */
    protected PhasePanel(GLMCorrelates.TUnits tUnits)
    {
        // Only phaseSpecPanel is laid out, with no onset field, onset labels or delete button.
        // correlatePanel stays null and phaseNumber is 0.
        this.phaseSpecPanel.setLayout(new GridBagLayout());
        this.tUnits = tUnits;
        this.correlatePanel = null;
        this.phaseNumber = 0;
        this.setLayout(new GridBagLayout());

        // add all the stuff
        GridBagConstrainer.constrain(this,
                                     this.phaseSpecPanel,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 2);
    }

    /**
     * Constructor.
     *
     * @param correlatePanel The containing Correlate.Panel.
     * @param tUnits         units of time - scans or epochs.
     * @param phaseNumber    number of this Phase; numbers start at zero.
     */
    protected PhasePanel(final Correlate.Panel correlatePanel,
                      final GLMCorrelates.TUnits tUnits,
                      final int phaseNumber)
    {
        this.phaseSpecPanel.setLayout(new GridBagLayout());
        this.correlatePanel = correlatePanel;
        this.tUnits = tUnits;
        this.phaseNumber = phaseNumber;
        this.setLayout(new GridBagLayout());

        // set some properties for the components
        this.deletePhaseButton.setMargin(ComponentUtils.NULL_INSETS);
        this.deletePhaseButton.setToolTipText("Delete this phase from the correlate");
        this.deletePhaseButton.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent ae)
                    {
                        // PhasePanel.this is the panel being deleted, not the listener.
                        correlatePanel.deletePhase(PhasePanel.this);
                    }
                });

        // add all the stuff
        GridBagConstrainer.constrain(this,
                                     this.onsetLabel,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 2);
        // The units label sits between "Onset at " and the field, so the row reads e.g. "Onset at
        // scan [ ]".
        GridBagConstrainer.constrain(this,
                                     this.onsetUnitsLabel,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 5);

        // Weight 0.25 against phaseSpecPanel's 1.0 gives the onset field a smaller share of spare
        // width.
        GridBagConstrainer.constrain(this,
                                     this.onsetField,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                     0.25, 0.0,
                                     0, 0, 0, 2);


        GridBagConstrainer.constrain(this,
                                     this.phaseSpecPanel,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 2);

        // A left inset of 20 separates the button from the phase fields.
        GridBagConstrainer.constrain(this,
                                     this.deletePhaseButton,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 20, 0, 0);

        // set some specific properties for the components
        switch(tUnits)
        {
            case SCAN:
                // set the onset units to scans
                this.onsetUnitsLabel.setText("scan");
                this.onsetField.setToolTipText("<html>Enter the onset scan number for this phase<br>" +
                   "<b>N.B.</b> first scan is scan number 1");
                break;
            case TIME:
                this.onsetUnitsLabel.setText("time");
                this.onsetField.setToolTipText("<html>Enter the onset time (in seconds) for this phase<br>" +
                   "<b>N.B.</b> first scan starts at t=0");
                break;
            default:
                // Only SCAN and TIME are handled; other values are a programming error.
                throw new InternalError("unknown tUnits: " + tUnits);
        }
    }

    /**
     * Gets a representation of the Phase for this PhasePanel.
     *
     * @return a representation of the Phase.
     * @throws InvalidArgumentException if the user phase specification is not complete and correct.
     */
    abstract Phase getPhase()
        throws InvalidArgumentException;

    /**
     * Set the values of all fields in the PhasePanel from a Phase.
     *
     * @param phase The Phase to set the PhasePanel fields from.
     */
    abstract void setPhase(final Phase phase);

    /**
     * Returns the onset as a float in either unit. There is no range check here; range checks
     * happen in the Phase constructors.
     */
    float getOnset() throws InvalidArgumentException
    {
        final String onsetText = this.onsetField.getText();
        switch(tUnits)
        {
            // A scan onset must parse as an int, so "2.5" is rejected here even though the result
            // is a float.
            case SCAN:
                // enter an onset in scans
                if (onsetText == null || onsetText.trim().isEmpty())
                    throw new InvalidArgumentException("enter the onset scan number for phase "
                                                    + (this.phaseNumber + 1));
                int onsetScans;
                try
                {
                    onsetScans = Integer.parseInt(onsetText);
                }
                catch (NumberFormatException e)
                {
                    throw new InvalidArgumentException("enter an integer onset scan number for phase "
                                                    + (this.phaseNumber + 1));
                }
                return (float)onsetScans;

            case TIME:
                // enter a onset in time units
                if (onsetText == null || onsetText.trim().isEmpty())
                    throw new InvalidArgumentException("enter the onset time for phase "
                                                    + (this.phaseNumber + 1));
                try
                {
                    // Any float text is passed on; negative values are rejected later by Phase.
                    return Float.parseFloat(onsetText);
                }
                catch (NumberFormatException e)
                {
                    throw new InvalidArgumentException("enter an onset time for phase "
                                                    + (this.phaseNumber + 1));
                }
            default:
                throw new InternalError("unknown TUnits: " + tUnits);
        }
    }


    void setOnset(final Phase phase)
    {
        switch(tUnits)
        {
            case SCAN:
                // Truncated to int for display, since scan onsets are whole numbers.
                this.onsetField.setText(Integer.toString((int)phase.onset));
                break;
            case TIME:
                // Uses four decimals, matching the XML format.
                this.onsetField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(phase.onset));
                break;
            default:
                throw new InternalError("unknown TUnits: " + tUnits);
        }
    }

    /**
     * Creates a new instance of a PhasePanel, of the type associated with a Correlate design,
     * with default values.
     *
     * @param correlatePanel The containing Correlate.Panel.
     * @param tUnits         units of time - scans or epochs.
     * @param phaseNumber    number of this Phase; numbers start at zero.
     * @param design         the correlate design, which may be repeating or aperiodic.
     * @param repeatingBlockPhaseStr - the string to use in the repeating block phase title.
     */
    static PhasePanel newInstance(final Correlate.Panel correlatePanel,
                                  final GLMCorrelates.TUnits tUnits,
                                  final int phaseNumber,
                                  final Correlate.Design design,
                                  final String repeatingBlockPhaseStr)
    {
        // BLOCK_REPEATING ignores correlatePanel and phaseNumber, because that panel uses the
        // special constructor.
        switch(design)
        {
            case BLOCK_REPEATING:
                return new RepeatingBlockPanel(tUnits, repeatingBlockPhaseStr);
            case BLOCK_IRREGULAR:
                return new BlockPhasePanel(correlatePanel, tUnits, phaseNumber);
            case FUNCTION:
                return new FunctionPhasePanel(correlatePanel, tUnits, phaseNumber);
            default:
                throw new InternalError("unimplemented correlate design " + design);
        }
    }

    /**
     * Creates a new instance of a PhasePanel, using the correlate panel, TUnits, phase number and phase given.
     *
     * @param correlatePanel The containing Correlate.Panel.
     * @param tUnits         units of time - scans or epochs.
     * @param phaseNumber    number of this Phase; numbers start at zero.
     * @param phase          the initial Phase for the PhasePanel.
     * @param repeatingBlockPhaseStr - the string to use in the repeating block phase title.
     */
    static PhasePanel newInstance(final Correlate.Panel correlatePanel,
                                  final GLMCorrelates.TUnits tUnits,
                                  final int phaseNumber,
                                  final Phase phase,
                                  final String repeatingBlockPhaseStr)
    {
        PhasePanel result;

        // The instanceof tests run in this order, so RepeatingBlockPhase is matched before
        // BlockPhase.
        if (phase instanceof RepeatingBlockPhase)
            result = new RepeatingBlockPanel(tUnits, repeatingBlockPhaseStr);
        else if (phase instanceof BlockPhase)
            result = new BlockPhasePanel(correlatePanel, tUnits, phaseNumber);
        else if (phase instanceof FunctionPhase)
            result = new FunctionPhasePanel(correlatePanel, tUnits, phaseNumber);
        else
            throw new InternalError("unimplemented Phase type " + phase.getClass().getName());

        // configure the PhasePanel with the phase
        result.setPhase(phase);

        return result;
    }

}
