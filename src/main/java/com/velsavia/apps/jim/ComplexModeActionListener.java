package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action performed when a specific complex mode is selected.
 *
 */
final class ComplexModeActionListener
	implements ActionListener
{
	// Private data
	private final ImageDisplayFrame frame;
	/**
	 * Each listener carries one fixed mode, so each selectable mode needs its own instance.
	 */
	private final ComplexMode mode;


	/**
	 * Sole constructor.
	 *
	 * @param frame the image display frame associated with this action listener.
	 * @param mode  the mode to change the image data to when this action is performed.
	 */
	public ComplexModeActionListener(ImageDisplayFrame frame, ComplexMode mode)
	{
		this.frame = frame;
		this.mode = mode;
	} // constructor


	/**
	 * Called when the action is performed, to change the complex mode.
	 *
	 * @param event the event.
	 */
	public void actionPerformed(ActionEvent event)
	{
		// The mode is applied to the frame whatever the event's source or command.
		this.frame.setComplexMode(mode);
	} // actionPerformed() method


} // ComplexModeActionListener class
