/*
 * A modal dialog around a LabelWidthsPanel. OK saves the panel's values, repaints the owning frame
 * so its trees pick up the new widths, and closes. Defaults only resets the panel, and Cancel
 * closes without saving.
 */
package com.velsavia.apps.convert;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The preferences dialog of the converter frames: the label widths of the series trees.
 */
final class PreferencesDialog2 extends JDialog
{
	PreferencesDialog2(ConvertBaseFrame frame)
	{
		super(frame, "Preferences", true);
		final LabelWidthsPanel widthsPanel = new LabelWidthsPanel();
		JButton okButton = new JButton("OK");
		// Saving comes before repaint, so the frame redraws with the new widths.
		okButton.addActionListener(e -> {
			widthsPanel.savePreferences();
			frame.repaint();
			this.dispose();
		});
		JButton defaultsButton = new JButton("Defaults");
		// The default values are stored only if OK is pressed afterwards.
		defaultsButton.addActionListener(e -> widthsPanel.resetDefaults());
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> this.dispose());
		JPanel buttons = new JPanel();
		buttons.add(okButton);
		buttons.add(defaultsButton);
		buttons.add(cancelButton);
		this.getContentPane().add(widthsPanel, BorderLayout.CENTER);
		this.getContentPane().add(buttons, BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(frame);
	}
}
