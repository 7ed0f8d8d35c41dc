package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Listener for the "Analyse" button on the {@link CardiacSegmentalAnalysisFrame}.
 */
class AnalyseListener
        implements ActionListener
{
	final CardiacSegmentalAnalysisFrame frame;

	AnalyseListener(CardiacSegmentalAnalysisFrame frame)
	{
		this.frame = frame;
	} // Constructor

	/**
	 * The listener for the "Analyse" button.
	 * Carries out the specified segmental analysis.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Errors are reported by the frame itself; the analysis runs on a worker once started.
		this.frame.runSegmentalAnalysis();
	} // actionPerformed() method
} // AnalyseListener class
