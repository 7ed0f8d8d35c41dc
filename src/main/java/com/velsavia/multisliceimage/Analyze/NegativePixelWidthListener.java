package com.velsavia.multisliceimage.Analyze;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Class to listen for checkbox events from Analyze header displays.
 */
class NegativePixelWidthListener
        implements ActionListener
{
    private final JCheckBox doNotShowCheckBox;
    private final Analyze75Header header;


    NegativePixelWidthListener(final Analyze75Header header,
                               final JCheckBox doNotShowCheckBox)
    {
        this.header = header;
        this.doNotShowCheckBox = doNotShowCheckBox;
    } // constructor


    /**
     * Runs on every action from the checkbox; a ticked "do not show" box saves false, so the
     * negative pixel width warning is not shown next time.
     */
    public void actionPerformed(ActionEvent e)
    {
        // save whether we should warn next time or not:
        final boolean preferredWarnWarnNegativePixelWidth = !this.doNotShowCheckBox.isSelected();
        Analyze75Header.savePreferredWarnNegativePixelWidth(preferredWarnWarnNegativePixelWidth);
    } // actionPerformed()

} // class NegativePixelWidthListener
