package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to handle when the template checkbox is selected or deselected.
 */
class TemplateEnableListener implements ActionListener
{
	/**
	 * The parent BrainAtrophyFrame.
	 */
	final BrainAtrophyFrame frame;

	/**
	 * Constructor.
	 * 
	 * @param parent the parent frame.
	 */
	TemplateEnableListener(BrainAtrophyFrame parent)
	{
		this.frame = parent;
	}

	/** Enables the template panel when the template checkbox is selected. */
	public void actionPerformed(ActionEvent e)
    {
        // Only enables or disables the panel. Its visibility is governed separately by the number
        // of time points.
        this.frame.templatePanel.setEnabled(this.frame.templateCheckBox.isSelected());
	}
}
