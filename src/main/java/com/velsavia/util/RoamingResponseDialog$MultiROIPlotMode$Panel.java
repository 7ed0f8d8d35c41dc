package com.velsavia.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A GUI panel for getting information from the user on
 * the MultiROIPlotMode.
 */
public class RoamingResponseDialog$MultiROIPlotMode$Panel extends JPanel
{
	/**
	 * List of ActionListeners to inform when anything happens.
	 */
	final List<ActionListener> registeredListeners = new LinkedList<ActionListener>();

	/**
	 * The buttons for selecting the MultiROIPlotMode.
	 */
	private final JRadioButton[] buttons = new JRadioButton[RoamingResponseDialog$MultiROIPlotMode.values().length];

	/**
	 * Construct a MultiROIPlotModePanel
	 */
	public RoamingResponseDialog$MultiROIPlotMode$Panel()
	{
		super();

		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("ROI plot mode"));

		int row = 0;
		// button group for radio buttons
		ButtonGroup buttonGroup = new ButtonGroup();

		// The preference is read only once, at construction. Later saves do not change which
		// button this panel preselects.
		RoamingResponseDialog$MultiROIPlotMode preferredMode = RoamingResponseDialog$MultiROIPlotMode.getPreferredMode();

		// One shared listener serves all buttons. It saves the mode and forwards the event to
		// registeredListeners.
		RoamingResponseDialog$MultiROIPlotMode$Panel$PlotModeActionListener actionListener = new RoamingResponseDialog$MultiROIPlotMode$Panel$PlotModeActionListener(this);

		// Buttons are filled in declaration order, so each button's index in the array equals its
		// mode's ordinal.
		for (RoamingResponseDialog$MultiROIPlotMode mode : RoamingResponseDialog$MultiROIPlotMode.values())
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
	public RoamingResponseDialog$MultiROIPlotMode getMultiROIPlotMode()
	{
		// DEFAULT is returned if no button is selected or its command names no mode.
		for (JRadioButton button : this.buttons)
		{
			if (button.isSelected())
			{
				// this is the one that has been selected
				try
				{
					return RoamingResponseDialog$MultiROIPlotMode.valueOf(button.getActionCommand());
				}
				catch (IllegalArgumentException e)
				{
				} // try
			} // if
		} // for...
		return RoamingResponseDialog$MultiROIPlotMode.DEFAULT; // we should never get to this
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

} // class MultiROIPlotModePanel
