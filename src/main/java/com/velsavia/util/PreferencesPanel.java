/*
 * Puts a defaults button and a save button at the right of a strip. Save writes the owner's
 * settings to the named node under the user preferences root, and defaults asks the owner to reset
 * them. Outcomes are shown only when the owner also shows messages; otherwise both actions,
 * including a failed save, pass without any message.
 */
package com.velsavia.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A panel of buttons that save a tool's settings to its preferences node, or reset them to their defaults.
 */
public class PreferencesPanel extends JPanel
{
	private final JButton saveButton = new JButton("Save settings");

	private final JButton defaultsButton = new JButton("Default settings");

	/**
	 * Creates the panel.
	 *
	 * @param owner           the tool whose settings are saved; its messages are shown if it shows messages.
	 * @param preferencesNode the path of the tool's preferences node.
	 */
	public PreferencesPanel(final PreferencesSettable owner, final String preferencesNode)
	{
		this.saveButton.setToolTipText("Save these settings, to be used next time");
		this.defaultsButton.setToolTipText("Reset these settings to their defaults");
		this.saveButton.setMargin(ComponentUtils.NULL_INSETS);
		this.defaultsButton.setMargin(ComponentUtils.NULL_INSETS);
		this.saveButton.addActionListener(e -> {
			try
			{
				// The node path is looked up from the user root on each click, and the node is
				// created if it does not exist.
				owner.savePreferences(Preferences.userRoot().node(preferencesNode));
				if (owner instanceof MessageShower)
					((MessageShower)owner).showStatus("settings saved");
			}
			catch (InvalidArgumentException iae)
			{
				if (owner instanceof MessageShower)
					((MessageShower)owner).showError("settings not saved: " + iae.getMessage());
			}
		});
		this.defaultsButton.addActionListener(e -> {
			owner.setDefaults();
			if (owner instanceof MessageShower)
				((MessageShower)owner).showStatus("default settings set");
		});
		this.setLayout(new GridBagLayout());
		// An empty panel takes all the spare width and so pushes the two buttons to the right
		// edge.
		GridBagConstrainer.constrain(this, new JPanel(), 0, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.defaultsButton, 1, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 2);
		GridBagConstrainer.constrain(this, this.saveButton, 2, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 2);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Disabling a JPanel does not disable its children, so the buttons are switched here as
		// well.
		super.setEnabled(enabled);
		this.saveButton.setEnabled(enabled);
		this.defaultsButton.setEnabled(enabled);
	}
}
