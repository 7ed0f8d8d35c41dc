/*
 * Edits one irregular block phase. The inherited row supplies the onset field and the delete
 * button, and this panel adds a duration field with a units label inside phaseSpecPanel. getPhase
 * combines the onset from PhasePanel.getOnset with the parsed duration into a BlockPhase and
 * reports missing or unparseable input as InvalidArgumentException. setPhase does the reverse
 * through setOnset and the duration field. The tUnits value fixed at construction decides, in
 * every method, whether the numbers are whole scans or seconds.
 */
package com.velsavia.dynamic;

import com.velsavia.dynamic.Phase.BlockPhase;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A Panel for a correlate Phase based on a block with onset and duration.
 */
class BlockPhasePanel extends PhasePanel
{
    private JLabel durationUnitsLabel = new JLabel("");
    private final JLabel durationLabel = new JLabel("duration");
    private final JTextField durationField = new JTextField(4);

    /**
     * Constructor.
     *
     * @param correlatePanel The correlate Panel containing this phase panel.
     * @param tUnits         units of time - scans or epochs.
     * @param phaseNumber    number of this phase (starting at zero).
     */
    BlockPhasePanel(final Correlate.Panel correlatePanel, final GLMCorrelates.TUnits tUnits, int phaseNumber)
    {
        super(correlatePanel, tUnits, phaseNumber);

        // add specific components
        GridBagConstrainer.constrain(phaseSpecPanel,
                                     this.durationLabel,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 20, 0, 2);

        // Weight 1.0 with horizontal fill lets the duration field take the spare width of the row,
        // and each RELATIVE column places a component after the one added before it, so the order
        // of these calls is the display order.
        GridBagConstrainer.constrain(phaseSpecPanel,
                                     this.durationField,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 2);
        GridBagConstrainer.constrain(phaseSpecPanel,
                                     this.durationUnitsLabel,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);

        // set some specific properties for the components
        switch(tUnits)
        {
            case SCAN:
                // set the duration units to scans
                this.durationUnitsLabel.setText("scans");
                this.durationField.setToolTipText("<html>Enter the duration (number of scans) of this phase");
                break;
            case TIME:
                this.durationUnitsLabel.setText("seconds");
                this.durationField.setToolTipText("<html>Enter the duration (in seconds) for this phase");
                break;
            // Only SCAN and TIME are handled, and any other TUnits value makes construction fail
            // with an InternalError.
            default:
                throw new InternalError("unknown tUnits: " + tUnits);
        }
    }

    @Override
    BlockPhase getPhase() throws InvalidArgumentException
    {
        // The onset is parsed first, so a bad onset is reported before any problem with the
        // duration.
        final float onset = super.getOnset();
        final String durationText = this.durationField.getText();
        switch(tUnits)
        {
            case SCAN:
                // enter a duration in scans
                if (durationText == null || durationText.trim().isEmpty())
                    throw new InvalidArgumentException("enter the integer phase duration for phase "
                                                    + (this.phaseNumber + 1));

                int durationScans;
                try
                {
                    // Integer.parseInt does not strip spaces, so text such as " 4" passes the
                    // emptiness check above but is rejected here with the integer-duration
                    // message.
                    durationScans = Integer.parseInt(durationText);
                }
                catch (NumberFormatException e)
                {
                    // phaseNumber counts from zero, so the message for phase index 0 reads "phase
                    // 1".
                    throw new InvalidArgumentException("enter an integer duration for phase "
                                                    + (this.phaseNumber + 1));
                }
                // onset is a float, so this call resolves to BlockPhase(float, float) with
                // durationScans widened. That constructor rejects a negative onset and a duration
                // of zero or less, so a typed "0" fails here.
                return new BlockPhase(onset,
                                      durationScans);
            case TIME:
                // enter a duration in time units
                if (durationText == null || durationText.trim().isEmpty())
                    throw new InvalidArgumentException("enter the phase duration (in seconds) for phase "
                                                    + (this.phaseNumber + 1));
                float duration;
                try
                {
                    duration = Float.parseFloat(durationText);
                }
                catch (NumberFormatException e)
                {
                    throw new InvalidArgumentException("enter a duration (in seconds) for phase "
                                                    + (this.phaseNumber + 1));
                }
                return new BlockPhase(onset, duration);
            default:
                throw new InternalError("unknown TUnits: " + tUnits);
        }
    }

    @Override
    void setPhase(final Phase phase)
    {
        super.setOnset(phase);
        // A non-BlockPhase argument throws ClassCastException here, and the Phase-based
        // newInstance only passes BlockPhase values to this panel.
        final BlockPhase blockPhase = (BlockPhase)phase;  // cast
        switch(tUnits)
        {
            case SCAN:
                // The int cast truncates toward zero, so a stored duration of 3.0 shows as "3",
                // which getPhase parses back in SCAN mode.
                this.durationField.setText(Integer.toString((int)blockPhase.duration));
                break;
            case TIME:
                // The same formatter that Phase uses for its XML attributes writes the duration,
                // and getPhase reads this text back with Float.parseFloat.
                this.durationField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(blockPhase.duration));
                break;
            default:
                throw new InternalError("unknown TUnits: " + tUnits);
        }
    }

}
