/*
 * Adapts the multi-contrast analysis window to time series: each contrast is called a "time
 * point", and the plot's horizontal axis is labelled in seconds. Concrete dynamic windows supply
 * the rest.
 */
package com.velsavia.dynamic;

import com.velsavia.display.ImageViewer;
import com.velsavia.util.MultiContrastAnalysisFrame;

/**
 * The base of the windows that analyse dynamic (time-series) images: the contrasts of the input images are time
 * points.
 */
public abstract class AbstractDynamicFrame extends MultiContrastAnalysisFrame
{
	/**
	 * @param imageViewer       the viewer whose image is analysed, or null.
	 * @param title             the title of the window.
	 * @param defaultNContrasts the number of time points by default.
	 * @param preferencesNode   the path of the tool's preferences node.
	 */
	protected AbstractDynamicFrame(final ImageViewer imageViewer, final String title, final int defaultNContrasts,
								   final String preferencesNode)
	{
		super(imageViewer, title, "time point", defaultNContrasts, preferencesNode);
	}

	/**
	 * Matches the models' dT, which is given in seconds.
	 */
	@Override
	public String getXAxisLabel()
	{
		return "time (s)";
	}
}
