package com.velsavia.util;

import com.velsavia.plot.CursorListener;
import com.velsavia.plot.ReadoutType;
import com.velsavia.plot.XYPlot;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.util.List;

/**
 * The panel for displaying roaming response curves for the MultiContrastAnalysisFrame.
 */
public final class RoamingResponseDialog extends CursorListener
{
	/**
	 * Name of the roaming response preferences node.
	 */
	private static final String PREFERENCES_NODE_NAME = "/com/velsavia/util/RoamingResponse";

	/**
	 * Key for the preference for multiROIMode.
	 */
	private static final String MODE_PREFERENCE_NAME = "multiROIMode";

	/**
	 * The parent frame.
	 */
	private final MultiContrastAnalysisFrame parentFrame;

	/**
	 * A panel for getting the multiROIMode.
	 */
	final RoamingResponseDialog$MultiROIPlotMode$Panel plotModePanel = new RoamingResponseDialog$MultiROIPlotMode$Panel();

	/**
	 * Create a RoamingResponseDialog.
	 *
	 * @param parentFrame         the parent frame containing the image panels where the ROI's are to be drawn and used.
	 */
	RoamingResponseDialog(MultiContrastAnalysisFrame parentFrame)
	{
		super("Roaming Response",
			  parentFrame,
			  null,
			  false,
			  true);

		this.parentFrame = parentFrame;

		graphPanel.setYLabel("Intensity");
		this.setReadout(ReadoutType.XY,
						"Time point=",
						"Intensity=",
						null,	  // don't show a third label
						null);	  // don't show a fourth label
		this.setDoneButtonToolTipText("Finish with roaming response");

		// The dialog sits 10 pixels right of the parent's right edge and 20 below its top. A
		// parent at (100, 50) that is 800 wide gives (910, 70).
		Dimension parentSize = parentFrame.getSize();
		Point parentPos = parentFrame.getLocation();
		int x = (int)(parentPos.getX() + parentSize.getWidth() + 10.0);
		int y = (int)(parentPos.getY() + 20.0);

		// build the extras panel
		this.extrasPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this.extrasPanel, plotModePanel,
									 0, 0,	  // x, y
									 1, 1,	  // width, height
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,	   // weight x, y
									 0, 0, 0, 0);  // padding - top, left, bottom, right

		this.setLocation(x, y);

		// Called after setLocation so it works on the final position beside the parent.
		FrameUtils.makeFullyVisible(this);

	} // RoamingResponseDialog constructor



	/**
	 * Set the data sets to be displayed.
	 *
	 * @param dataSets  the data sets to be displayed.
	 */

	public void setDataSets(List<XYPlot> dataSets)
	{
		// Only the first series is added with an explicit data type and a null complex mode; the
		// rest use the shorter form.
		int i = 0;
		for (XYPlot dataSet : dataSets)
		{
			if (i == 0)
				graphPanel.addSeries(dataSet, PixelDataType.FLOAT, (ComplexMode)null);
			else
				graphPanel.addSeries(dataSet);
			++i;
		}
		// The graph is rescaled once, after every series is added, so the range covers all of
		// them.
		this.setVisibleRange();	  // rescale graph

		// set x axis label
		graphPanel.setXLabel(this.parentFrame.getXAxisLabel());


	} // setDataSets()


	/**
	 * Clear all data sets.
	 */
	public void setDataSets()
	{
		// The label is set again after clearing, because the parent's x-axis label may have
		// changed.
		graphPanel.clear();
		// set x axis label
		graphPanel.setXLabel(this.parentFrame.getXAxisLabel());
	} // setDataSets()


	/**
	 * Set frame to be visible and capable of getting user input.
	 */
	public void setVisible(boolean visible)
	{
		// Hiding clears the graph, so old curves are not shown when the dialog is opened again.
		if (visible == false)
			this.setDataSets();

		super.setVisible(visible);
	}

} // RoamingResponseDialog
