/*
 * Forwards a button press to loadXml of the editor it was built with; the event itself is not
 * examined.
 */
package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls loadXml() of the gradient editor when its button is pressed.
 */
class LoadXmlListener implements ActionListener
{
	private final GradientEditorDialog owner;

	LoadXmlListener(final GradientEditorDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		this.owner.loadXml();
	}
}
