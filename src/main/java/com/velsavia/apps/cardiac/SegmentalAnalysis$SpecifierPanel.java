package com.velsavia.apps.cardiac;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import javax.swing.JPanel;

/**
 * An abstract class for specifying specifications for these tasks.
 */
public abstract class SegmentalAnalysis$SpecifierPanel extends JPanel implements PreferencesSettable
{
	/** The parent frame of the SpecifierPanel, for GUI apps only. */
	protected final CardiacSegmentalAnalysisFrame parentFrame;


	/**
	 * General constructor for this class.
	 *
	 * @param parentFrame the parent frame.
	 */
	protected SegmentalAnalysis$SpecifierPanel(final CardiacSegmentalAnalysisFrame parentFrame)
	{
		// Final, so it is set once here and never replaced; subclasses always refer to the frame
		// the panel was created for.
		this.parentFrame = parentFrame;

	} // SpecifierPanel()


	/**
	 * Get the SegmentalAnalysis task that we have specified.
	 *
	 * @return the SegmentalAnalysis task.
	 *
	 * @throws InvalidArgumentException if the analysis cannot be specified.
	 */
	public abstract SegmentalAnalysis getAnalysis()
		throws InvalidArgumentException;


} // SpecifierPanel abstract class.
