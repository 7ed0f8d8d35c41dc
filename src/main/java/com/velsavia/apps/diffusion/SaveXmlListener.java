/*
 * Forwards a button press to saveXml of the editor it was built with; the event itself is not
 * examined.
 */
package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls saveXml() of the gradient editor when its button is pressed.
 */
class SaveXmlListener implements ActionListener
{
	private final GradientEditorDialog owner;

	SaveXmlListener(final GradientEditorDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		this.owner.saveXml();
	}
}
