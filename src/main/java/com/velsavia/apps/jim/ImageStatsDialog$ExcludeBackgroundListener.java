package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

/**
 * A listener for the 'Exclude background' ImageStatsDialog checkbox.
 */
final class ImageStatsDialog$ExcludeBackgroundListener implements ActionListener
{
	final ImageStatsDialog dialog;

	ImageStatsDialog$ExcludeBackgroundListener(ImageStatsDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
    public void actionPerformed(final ActionEvent e)
	{
		// recompute the statistics and histogram with the new setting
		this.dialog.updateStats();
		this.dialog.repaint();
		final Preferences nodeRoot = Preferences.userRoot();
		final Preferences jimNode = nodeRoot.node("/com/velsavia/apps/jim");
		// This key must equal EXCLUDE_ZERO_KEY in ImageStatsDialog so the next dialog opens with
		// this choice. It is saved after the statistics have been recomputed.
		jimNode.putBoolean("excludeZero", this.dialog.excludeBackgroundCheckBox.isSelected());
	}
}
