package com.velsavia.multisliceimage.Analyze;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Class to listen for checkbox events from Analyze header warnings.
 */
class NegativePixelHeightListener
        implements ActionListener
{
    private final JCheckBox doNotShowCheckBox;
    private final Analyze75Header header;


    NegativePixelHeightListener(final Analyze75Header header,
                                final JCheckBox doNotShowCheckBox)
    {
        this.header = header;
        this.doNotShowCheckBox = doNotShowCheckBox;
    } // constructor


    /**
     * Runs on every action from the checkbox; a ticked "do not show" box saves false, so the
     * negative pixel height warning is not shown next time.
     */
    public void actionPerformed(ActionEvent e)
    {
        // save whether to warn or not next time:
        final boolean preferredWarnNegativePixelHeight = !this.doNotShowCheckBox.isSelected();
        Analyze75Header.savePreferredWarnNegativePixelHeight(preferredWarnNegativePixelHeight);
    } // actionPerformed()

} // class NegativePixelHeightListener
