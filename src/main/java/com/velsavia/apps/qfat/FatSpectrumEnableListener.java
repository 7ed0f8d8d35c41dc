package com.velsavia.apps.qfat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener to enable the spectrum file selector
 * when the defaultSpectrumCheckbox check box is deselected.
 */
class FatSpectrumEnableListener implements ActionListener
{
	final QFatFrame parent;


	/**
	 * Constructor
	 */
	FatSpectrumEnableListener(QFatFrame parent)
	{
		this.parent = parent;
	}


	/**
	 * Not triggered by setSelected, so code that sets the box directly must update the selector
	 * itself.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		this.parent.spectrumFileSelector.setEnabled(!this.parent.defaultSpectrumCheckbox.isSelected());
	}

} // end of class FatSpectrumEnableListener
