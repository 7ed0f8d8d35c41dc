package com.velsavia.apps.jim;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

final class MinimalImageDisplayDialog$PagingKeyListener implements KeyListener
{
	final MinimalImageDisplayDialog dialog;

	MinimalImageDisplayDialog$PagingKeyListener(MinimalImageDisplayDialog dialog)
	{
		this.dialog = dialog;
	}

	public void keyReleased(final KeyEvent keyEvent)
	{
		// no action required

	} // keyReleased()


	public void keyTyped(final KeyEvent keyEvent)
	{
		// Keys typed into text components or menu items are left to those components, and Control
		// combinations are ignored.
		if (keyEvent.getComponent() instanceof JTextComponent ||
			keyEvent.getComponent() instanceof JMenuItem)
			// leave keys typed into text fields and menus alone
			return;

		if (keyEvent.isControlDown())
			return;

		switch (AcceleratorMapping.resolveKey(keyEvent.getKeyChar()))
		{
			case 'N':
			case 'n':
				dialog.changeSlice(1);
				break;
			case 'P':
			case 'p':
				dialog.changeSlice(-1);
				break;
		} // switch on key
	} // keyTyped()


	public void keyPressed(final KeyEvent keyEvent)
	{
		final int keyCode = keyEvent.getKeyCode();
		// Checks the focus owner rather than the event source, and only JTextField, unlike
		// keyTyped.
		if (dialog.getFocusOwner() instanceof JTextField)
			// leave keys pressed in text fields alone
			return;

		switch (keyCode)
		{
			case KeyEvent.VK_PAGE_DOWN:
				dialog.changeSlice(1);
				break;
			case KeyEvent.VK_PAGE_UP:
				dialog.changeSlice(-1);
				break;
			// Moving back by the current index lands on slice 0.
			case KeyEvent.VK_HOME:
				if (dialog.viewableImage != null)
					dialog.changeSlice(-dialog.viewableImage.getSliceIndex());
				break;
			// Moves to the last slice: with 20 slices at index 5 the step is 20 - 5 - 1 = 14,
			// reaching index 19.
			case KeyEvent.VK_END:
				if (dialog.viewableImage != null)
					dialog.changeSlice(dialog.viewableImage.getTotalNSlices() -
									   dialog.viewableImage.getSliceIndex() - 1);
				break;
		} // switch on key

	} // keyPressed()


} // class PagingKeyListener
