/*
 * Edits a phase whose values come from a formula. The inherited row supplies the onset field and
 * the delete button, and this panel adds one formula text field. getPhase pairs the parsed onset
 * with the raw formula text and leaves parsing to the FunctionPhase constructor. setPhase writes
 * the phase's onset and expression text back into the fields.
 */
package com.velsavia.dynamic;

import com.velsavia.dynamic.Phase.FunctionPhase;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A Panel for a correlate Phase specified by a formula.
 */
class FunctionPhasePanel extends PhasePanel
{
    private final JLabel formulaLabel = new JLabel("formula");
    private final JTextField formulaField = new JTextField(10);

    /**
     * Constructor.
     *
     * @param correlatePanel The correlate Panel containing this phase panel.
     * @param tUnits         units of time - scans or epochs.
     * @param phaseNumber    number of this phase (starting at zero).
     */
    FunctionPhasePanel(final Correlate.Panel correlatePanel, final GLMCorrelates.TUnits tUnits, int phaseNumber)
    {
        super(correlatePanel, tUnits, phaseNumber);

        // add specific components
        GridBagConstrainer.constrain(this.phaseSpecPanel,
                                     this.formulaLabel,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 20, 0, 4);

        GridBagConstrainer.constrain(this.phaseSpecPanel,
                                     this.formulaField,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 2);

        // An empty panel fills the third cell of the row, the cell where BlockPhasePanel places
        // its units label.
        GridBagConstrainer.constrain(this.phaseSpecPanel,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);

        // set some specific properties for the components
        switch(tUnits)
        {
            case SCAN:
                this.formulaField.setToolTipText("<html>Enter the formula of this phase");
                break;
            case TIME:
                this.formulaField.setToolTipText("<html>Enter the formula for this phase");
                break;
            default:
                throw new InternalError("unknown tUnits: " + tUnits);
        }
    }

    @Override
    FunctionPhase getPhase() throws InvalidArgumentException
    {
        final String expressionStr = this.formulaField.getText();
        // getOnset runs before the formula check, so an onset problem is reported first.
        final float onset = super.getOnset();
        if (expressionStr == null || expressionStr.trim().isEmpty())
            throw new InvalidArgumentException("enter the generating formula for phase "
                                            + (this.phaseNumber + 1));
        // FunctionPhase parses the text with a single variable t and turns a parse failure into an
        // InvalidArgumentException that quotes the formula, so syntax errors reach the caller from
        // this call.
        return new FunctionPhase(onset, expressionStr);
    }

    @Override
    void setPhase(final Phase phase)
    {
        super.setOnset(phase);
        // Any other Phase type throws ClassCastException here, and the Phase-based newInstance
        // only sends a FunctionPhase to this panel.
        final FunctionPhase functionPhase = (FunctionPhase)phase;  // cast
        // getPhase reparses this expression text on the next read, building a fresh FunctionPhase
        // from it.
        this.formulaField.setText(functionPhase.function.toString());
    }

}
