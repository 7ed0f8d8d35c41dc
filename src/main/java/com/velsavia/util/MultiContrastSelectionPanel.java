/*
 * Builds the input section of a multi-contrast tool: a multiple-image selector, a spinner for the
 * number of contrasts and a check box for the slice order. The spinner and check box start from
 * the values saved under the given preferences node. The owning frame reads the images, the count
 * and the order through the getters. The slice-location count is derived from them by
 * MultiContrastAnalysisFrame.getNSliceLocations. savePreferences and setDefaults touch only the
 * spinner and the check box, never the image list.
 */
package com.velsavia.util;

import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.image.ReadableImage;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A panel in which the user selects the images of a multi-contrast analysis (for example the time points
 * of a time series), says how many contrasts they hold, and whether the contrasts of each slice location
 * are contiguous. The number of contrasts and the slice order are kept in the tool's preferences.
 */
public class MultiContrastSelectionPanel extends JPanel
{
	/** The key of the number of contrasts in the preferences. */
	private static final String N_CONTRASTS_KEY = "nContrasts";

	/** The key of the slice order in the preferences. */
	private static final String CONTIGUOUS_CONTRASTS_KEY = "contiguousContrasts";

	/**
	 * Holds the image selection, from which the images are read on each call to getInputImages.
	 */
	private final MultipleImageSelectionPanel imagePanel;

	private final JSpinner nContrastsSpinner;

	private final JCheckBox contiguousCheckBox;

	/**
	 * Used in labels, tool tips and error messages, where an s is appended for the plural, as in
	 * "time points".
	 */
	private final String contrastName;

	/**
	 * Kept so that setDefaults can restore the count after the user has changed it.
	 */
	private final int defaultNContrasts;

	/**
	 * Creates the panel, set as saved in the preferences.
	 *
	 * @param parent            the parent of the panel's dialogs.
	 * @param contrastName      the name of a contrast, for example "time point".
	 * @param defaultNContrasts the number of contrasts by default.
	 * @param preferencesNode   the path of the tool's preferences node.
	 */
	public MultiContrastSelectionPanel(Component parent, String contrastName, int defaultNContrasts, String preferencesNode)
	{
		this.contrastName = contrastName;
		this.defaultNContrasts = defaultNContrasts;
		// Preferences are per user, read from the node whose path the caller gives.
		Preferences prefs = Preferences.userRoot().node(preferencesNode);
		this.imagePanel = new MultipleImageSelectionPanel(parent);
		// SpinnerNumberModel rejects a start value below its minimum of 1, so a saved or default
		// count of 0 or less is raised to 1 before the model is made. The maximum is
		// Integer.MAX_VALUE, so any positive count is accepted.
		this.nContrastsSpinner = new JSpinner(new SpinnerNumberModel(
			Math.max(1, prefs.getInt(N_CONTRASTS_KEY, defaultNContrasts)), 1, Integer.MAX_VALUE, 1));
		this.nContrastsSpinner.setToolTipText("The number of " + contrastName + "s in the images");
		// The slice order defaults to not contiguous, so all the slices of one contrast come
		// together unless a saved value says otherwise.
		this.contiguousCheckBox = new JCheckBox("Contiguous " + contrastName + "s",
			prefs.getBoolean(CONTIGUOUS_CONTRASTS_KEY, false));
		this.contiguousCheckBox.setToolTipText("<html>Select if all the " + contrastName +
			"s of each slice location are together;<br>clear if all the slices of each " + contrastName + " are together");

		// The image selector takes the first row across three columns. The label, the spinner and
		// the check box share the second row, and only the check box takes spare width.
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Input images"));
		GridBagConstrainer.constrain(this, this.imagePanel, 0, 0, 3, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, new JLabel("Number of " + contrastName + "s:"), 0, 1, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 5, 2, 5);
		GridBagConstrainer.constrain(this, this.nContrastsSpinner, 1, 1, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 0, 2, 5);
		GridBagConstrainer.constrain(this, this.contiguousCheckBox, 2, 1, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0, 2, 0, 2, 5);
	}

	/**
	 * Gets the images selected.
	 *
	 * @param fromHistory whether the images may come from those read before; the images selected are read.
	 * @return the images.
	 * @throws InvalidArgumentException if no image is selected, or one cannot be read.
	 */
	public ReadableImage[] getInputImages(boolean fromHistory) throws InvalidArgumentException
	{
		try
		{
			// A null or empty selection becomes an InvalidArgumentException with a message for the
			// user. An IOException from reading is wrapped with its message kept, so callers
			// handle a single exception type.
			ReadableImage[] images = this.imagePanel.getReadableImages();
			if (images == null || images.length == 0)
				throw new InvalidArgumentException("please select the input image(s)");
			return images;
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("could not read an input image: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets the number of contrasts.
	 *
	 * @return the number of contrasts.
	 */
	public int getNContrasts()
	{
		// The cast holds because the model was built from int values.
		return (Integer)this.nContrastsSpinner.getValue();
	}

	/**
	 * Tells whether the contrasts of each slice location are contiguous.
	 *
	 * @return true if the contrasts are contiguous.
	 */
	public boolean getContiguousContrasts()
	{
		return this.contiguousCheckBox.isSelected();
	}

	/**
	 * Gets the number of slice locations: the number of slices of the images selected, over the number of
	 * contrasts.
	 *
	 * @return the number of slice locations.
	 * @throws InvalidArgumentException if no image is selected, or the slices do not divide among the contrasts.
	 */
	public int getNSliceLocations() throws InvalidArgumentException
	{
		// Reads the selected images on every call, through getInputImages. It throws if none are
		// selected or if their total slice count does not divide by the spinner's count.
		return MultiContrastAnalysisFrame.getNSliceLocations(this.getInputImages(true), this.getNContrasts(),
			this.getContiguousContrasts(), this.contrastName);
	}

	/**
	 * Removes the images selected.
	 */
	public void clearFiles()
	{
		this.imagePanel.clearFiles();
	}

	/**
	 * Sets the default number of contrasts and slice order.
	 */
	public void setDefaults()
	{
		// Clamped as in the constructor, because the spinner's model rejects a value below 1.
		this.nContrastsSpinner.setValue(Math.max(1, this.defaultNContrasts));
		this.contiguousCheckBox.setSelected(false);
	}

	/**
	 * Saves the number of contrasts and the slice order.
	 *
	 * @param prefs the preferences node.
	 */
	public void savePreferences(Preferences prefs)
	{
		// Uses the same keys the constructor reads, so the saved values come back when a panel is
		// next made on the same node.
		prefs.putInt(N_CONTRASTS_KEY, this.getNContrasts());
		prefs.putBoolean(CONTIGUOUS_CONTRASTS_KEY, this.getContiguousContrasts());
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// JPanel.setEnabled does not pass on to its children, so each control is switched by hand.
		super.setEnabled(enabled);
		this.imagePanel.setEnabled(enabled);
		this.nContrastsSpinner.setEnabled(enabled);
		this.contiguousCheckBox.setEnabled(enabled);
	}
}
