package com.velsavia.util;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.plot.CursorListener;
import com.velsavia.plot.ReadoutType;
import com.velsavia.plot.XYPlot;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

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
	final MultiROIPlotMode.Panel plotModePanel = new MultiROIPlotMode.Panel();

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


	/**
	 * The modes that the Roaming Response frame can operate in relation to multiple ROI's.
	 */
	public enum MultiROIPlotMode
	{
		/**
		 * Average over all selected ROI's.
		 */
		AVERAGE("Average over all selected ROIs", "plot the average for all selected ROIs"),

		/**
		 * Plot the parameters for all ROI's individually.
		 */
		INDIVIDUAL("Individual ROIs", "plot each selected ROI individually");

		/**
		 * The default MultiROIPlotMode.
		 */
		static final MultiROIPlotMode DEFAULT = AVERAGE;

		/**
		 * The label to display on the mode button.
		 */
		final String buttonLabel;

		/**
		 * A short description of what the mode does.
		 */
		final String description;

		MultiROIPlotMode(String buttonLabel, String description)
		{
			this.buttonLabel = buttonLabel;
			this.description = description;
		} // constructor

		/**
		 * Get the preferred ROI plot mode from Preferences.
		 *
		 * @return the mode from Preferences, or the default if the preferences have not been set before.
		 */
		static MultiROIPlotMode getPreferredMode()
		{
			// The node path and key repeat the constants in RoamingResponseDialog as literals. Both
			// must change together, or the setting is read and written in different places.
			Preferences prefs = Preferences.userRoot().node("/com/velsavia/util/RoamingResponse"); // user preferences

			// find the mode from Preferences
			// we use the default mode as the default value
			String modeStr = prefs.get("multiROIMode", DEFAULT.toString());
			try
			{
				// The stored value must be an exact constant name, because valueOf is case-sensitive.
				// "AVERAGE" loads, but "Average" or a renamed constant falls back to DEFAULT.
				return MultiROIPlotMode.valueOf(modeStr);
			}
			catch (IllegalArgumentException e)
			{
				return DEFAULT;
			}
		} // getPreferredMode()

		/**
		 * Save the preferred mode, so it will be used as the default the next time.
		 *
		 * @param mode the plot mode.
		 */
		static void savePreferredMode(MultiROIPlotMode mode)
		{
			Preferences prefs = Preferences.userRoot().node("/com/velsavia/util/RoamingResponse"); // user preferences
			// toString is not overridden, so the constant name, e.g. "INDIVIDUAL", is stored, which is
			// the form getPreferredMode reads back.
			prefs.put("multiROIMode", mode.toString());

		} // savePreferredMode


		/**
		 * A GUI panel for getting information from the user on
		 * the MultiROIPlotMode.
		 */
		public static class Panel extends JPanel
		{
			/**
			 * List of ActionListeners to inform when anything happens.
			 */
			final List<ActionListener> registeredListeners = new LinkedList<ActionListener>();

			/**
			 * The buttons for selecting the MultiROIPlotMode.
			 */
			private final JRadioButton[] buttons = new JRadioButton[MultiROIPlotMode.values().length];

			/**
			 * Construct a MultiROIPlotModePanel
			 */
			public Panel()
			{
				super();

				this.setLayout(new GridBagLayout());
				this.setBorder(new TitledBorder("ROI plot mode"));

				int row = 0;
				// button group for radio buttons
				ButtonGroup buttonGroup = new ButtonGroup();

				// The preference is read only once, at construction. Later saves do not change which
				// button this panel preselects.
				MultiROIPlotMode preferredMode = MultiROIPlotMode.getPreferredMode();

				// One shared listener serves all buttons. It saves the mode and forwards the event to
				// registeredListeners.
				PlotModeActionListener actionListener = new PlotModeActionListener(this);

				// Buttons are filled in declaration order, so each button's index in the array equals its
				// mode's ordinal.
				for (MultiROIPlotMode mode : MultiROIPlotMode.values())
				{
					this.buttons[row] = new JRadioButton(mode.buttonLabel);
					this.buttons[row].setMargin(new Insets(0, 5, 0, 5)); // reduce inter-radio button distance
					this.buttons[row].setToolTipText("Select to " + mode.description);
					// The command is the enum name, since toString is not overridden, and
					// getMultiROIPlotMode passes it back to valueOf.
					this.buttons[row].setActionCommand(mode.toString());
					// The ButtonGroup keeps the buttons mutually exclusive, so at most one is selected.
					buttonGroup.add(this.buttons[row]);
					GridBagConstrainer.constrain(this, this.buttons[row],
												 0, row,		 // gridx, gridy
												 1, 1,			 // gridwidth, gridheight
												 GridBagConstraints.NONE,
												 GridBagConstraints.WEST,
												 0.0, 0.0,		 // weightx, weighty
												 0, 0, 0, 0);	 // padding - top, left, bottom, right

					// pick one as default
					if (mode == preferredMode)
						this.buttons[row].setSelected(true);

					// setSelected fires no ActionEvent, so the preselected mode is neither saved again nor
					// forwarded.
					this.buttons[row].addActionListener(actionListener);

					++row;

				} // for...

				// add filler panel to avoid vertical centering
				JPanel fillerPanel = new JPanel();
				// The filler takes all spare space (weights 1.0), which keeps the buttons packed at the
				// top left.
				GridBagConstrainer.constrain(this, fillerPanel,
											 0, row,		 // gridx, gridy
											 1, 1,			 // gridwidth, gridheight
											 GridBagConstraints.BOTH,
											 GridBagConstraints.WEST,
											 1.0, 1.0,		 // weightx, weighty
											 0, 0, 0, 0);	 // padding - top, left, bottom, right
			} // constructor


			/**
			 * Add an ActionListener to be informed if anything on this panel is clicked.
			 *
			 * @param l the ActionListener to add.
			 */
			public void addActionListener(ActionListener l)
			{
				this.registeredListeners.add(l);
			} // addActionListener()


			/**
			 * Remove an ActionListener so it doesn't tell us about events.
			 *
			 * @param l the ActionListener to remove.
			 */
			public void removeActionListener(ActionListener l)
			{
				this.registeredListeners.remove(l);
			} // removeActionListener()


			/**
			 * Get the currently-selected MultiROIPlotMode from GUI buttons.
			 *
			 * @return the currently-selected mode.
			 */
			public MultiROIPlotMode getMultiROIPlotMode()
			{
				// DEFAULT is returned if no button is selected or its command names no mode.
				for (JRadioButton button : this.buttons)
				{
					if (button.isSelected())
					{
						// this is the one that has been selected
						try
						{
							return MultiROIPlotMode.valueOf(button.getActionCommand());
						}
						catch (IllegalArgumentException e)
						{
						} // try
					} // if
				} // for...
				return MultiROIPlotMode.DEFAULT; // we should never get to this
			} // getMultiROIPlotMode()


			/**
			 * Enable/disable the buttons.
			 */
			public void setEnabled(boolean val)
			{
				for (JRadioButton jRadioButton : this.buttons)
				{
					jRadioButton.setEnabled(val);
				}
			} // setEnabled()


			/**
			 * A listener for when the plot mode is changed, so we can send it on.
			 */
			static class PlotModeActionListener implements ActionListener
			{
				private final Panel panel;

				PlotModeActionListener(Panel panel)
				{
					this.panel = panel;
				} // constructor

				/**
				 * The mode is saved before listeners are told, so a listener that calls getPreferredMode sees
				 * the new value. Listeners get the radio button's own event, whose action command is the mode
				 * name.
				 */
				public void actionPerformed(ActionEvent ae)
				{
					// store the new mode
					MultiROIPlotMode.savePreferredMode(panel.getMultiROIPlotMode());

					// Listeners run in the order they were added, once for each time they were added.
					for (ActionListener listener : panel.registeredListeners)
					{
						listener.actionPerformed(ae);	// pass on the action
					}
				} // actionPerformed()

			} // class Panel.PlotModeActionListener
		} // class MultiROIPlotModePanel
	} // enum MultiROIPlotMode
} // RoamingResponseDialog
