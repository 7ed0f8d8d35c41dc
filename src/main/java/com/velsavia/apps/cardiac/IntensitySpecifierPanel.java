package com.velsavia.apps.cardiac;

import java.util.prefs.Preferences;

import javax.swing.JLabel;

/**
 * A very simple panel that says that we extract mean intensities from the cardiac segments.
 */
class IntensitySpecifierPanel extends SegmentalAnalysis.SpecifierPanel
{
	IntensitySpecifierPanel(CardiacSegmentalAnalysisFrame frame, String title)
	{
		super(frame);
		// The panel has no settings, so the defaults and preferences methods below have nothing to
		// reset or store.
		this.add(new JLabel("Extracts mean intensity from each segment"));
	}

	public Intensities createIntensities()
	{
		return new Intensities();
	}

	/**
	 * Set all of the parameters in this dialog to default values.
	 */
	public void setDefaults()
	{
	}

	/**
	 * Save the current preferences to persistent store.
	 *
	 * @param preferences the java.util.prefs.Preferences object to be saved.
	 */
	public void savePreferences(final Preferences preferences)
	{
	}

	/**
	 * Display an error dialog.
	 *
	 * @param msg the error message string to be displayed.
	 */
	public void showError(final String msg)
	{
		this.parentFrame.showError(msg);
	}

	@Override
	public SegmentalAnalysis getAnalysis()
	{
		// Each call builds a new Intensities object through createIntensities, so no analysis
		// state carries over between calls.
		return this.createIntensities();
	}
}
