/*
 * Checks that the preferences dialog persists its settings. The test reads the stored values, then
 * flips the clear-input setting and changes the recent-images count through the dialog's own
 * widgets and presses Save. It then opens a fresh dialog to see the saved values shown again, and
 * presses Defaults to see the default come back. All Swing work runs on the event thread through
 * invokeAndWait, and the finally block writes the original values back so the stored preferences
 * are left as they were found.
 */
package com.velsavia.util.prefs;

import static org.junit.Assert.assertEquals;

import com.velsavia.util.RecentImagesMenu;
import com.velsavia.util.Util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The preferences window: a setting changed and saved there is kept and shown again on the next open.
 */
public class PreferencesDialogTest
{
	/**
	 * Searches the component tree depth-first for the first button whose text equals text exactly,
	 * looking inside nested containers, and returns null if no button matches.
	 */
	private static AbstractButton button(Container container, String text)
	{
		for (Component component : container.getComponents())
		{
			if (component instanceof AbstractButton && text.equals(((AbstractButton)component).getText()))
				return (AbstractButton)component;
			if (component instanceof Container)
			{
				AbstractButton found = button((Container)component, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void savedSettingIsReadBackOnNextOpen() throws Exception
	{
		final boolean clear = Util.getPreferredClearInputFieldOnToolClose();
		final int nRecent = RecentImagesMenu.getPreferredNRecentImages();
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				PreferencesDialog dialog = new PreferencesDialog(null);
				dialog.setVisible(true);
				dialog.generalPanel.clearInputCheckBox.setSelected(!clear);
				// Picks a value that surely differs from the stored one (a stored 7 gives 8,
				// anything else gives 7), so reading it back later proves a save happened.
				dialog.generalPanel.nRecentImagesSpinner.setValue(nRecent == 7 ? 8 : 7);
				button(dialog.getContentPane(), "Save").doClick();
				dialog.dispose();
			});
			// Read through Util rather than from the disposed dialog, so this checks what was
			// stored.
			assertEquals(!clear, Util.getPreferredClearInputFieldOnToolClose());
			SwingUtilities.invokeAndWait(() -> {
				PreferencesDialog dialog = new PreferencesDialog(null);
				assertEquals(!clear, dialog.generalPanel.clearInputCheckBox.isSelected());
				assertEquals(nRecent == 7 ? 8 : 7, dialog.generalPanel.nRecentImagesSpinner.getValue());
				button(dialog.getContentPane(), "Defaults").doClick();
				// Only the checkbox is compared with its default after Defaults.
				assertEquals(Util.DEFAULT_CLEAR_INPUT_FIELD_ON_TOOL_CLOSE, dialog.generalPanel.clearInputCheckBox.isSelected());
				dialog.dispose();
			});
		}
		finally
		{
			// Runs even when an assertion fails, because the test changes the real stored
			// settings.
			Util.savePreferredClearInputFieldOnToolClose(clear);
			RecentImagesMenu.savePreferences(nRecent);
		}
	}
}
