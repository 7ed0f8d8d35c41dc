package com.velsavia.apps.mask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * An action listener for the threshold checkbox and the mask type selection.
 */
final class ThresholdActionListener implements ActionListener
{
	/**
	 * The panel whose threshold components are updated.
	 */
	final ThresholdMaskPanel thresholdPanel;
	/**
	 * The panel whose checkbox and mask selector are examined.
	 */
	private final ThresholdMaskPanel maskPanel    ;


	/**
	 * Constructs an ActionListener for a ThresholdMaskPanel.
	 */
	ThresholdActionListener( final ThresholdMaskPanel thresholdPanel,
							 final ThresholdMaskPanel maskPanel )
	{
		// ThresholdMaskPanel passes itself as both arguments, so both fields refer to the same
		// panel there.
		this.thresholdPanel = thresholdPanel;
		this.maskPanel = maskPanel;
	} // constructor


	/**
	 * Deal with an action event.
	 */
	public void actionPerformed( ActionEvent e )
	{
		// Every registered source must be a JCheckBox, or this cast throws ClassCastException.
		JCheckBox source = ( JCheckBox ) e.getSource();

		// Toggling the threshold checkbox either way clears the mask selection. Turning it on
		// therefore leaves the threshold as the only choice.
		if ( source == maskPanel.applyThresholdCheckBox )
		{
			this.thresholdPanel.thresholdLabel.setVisible( this.maskPanel.applyThresholdCheckBox.isSelected() );
			this.thresholdPanel.thresholdField.setVisible( this.maskPanel.applyThresholdCheckBox.isSelected() );
			this.maskPanel.maskSelectorPanel.deselectAll();
		}
		else
		{
			// Picking a mask type while a threshold is applied turns the threshold off and hides
			// its field. Picking one with no threshold applied changes nothing here.
			if ( this.thresholdPanel.applyThresholdCheckBox.isSelected() && this.maskPanel.maskSelectorPanel.isMaskCheckBoxSelected() )
			{
				this.thresholdPanel.applyThresholdCheckBox.setSelected( false );
				this.thresholdPanel.thresholdLabel.setVisible( false );
				this.thresholdPanel.thresholdField.setVisible( false );
			}
		}
	} // actionPerformed()
} // class ThresholdActionListener
