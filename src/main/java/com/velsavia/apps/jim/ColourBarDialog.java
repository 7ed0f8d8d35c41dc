/*
 * Shows a frame's colour bar, with radio buttons that switch it between horizontal and vertical.
 * The bar takes the frame's colour mapping and, when an image is loaded, its window range and
 * pixel type once at construction. Later mapping changes reach it through the colourBarPanel
 * field, which the frame updates. The orientation field is the only record of the choice, and
 * getOrientation reads it back.
 */
package com.velsavia.apps.jim;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * The dialog that shows the colour bar of a frame's image: its colour mapping, with the values of
 * the contrast window, across or down.
 */
final class ColourBarDialog extends JDialog
{
	/**
	 * The orientation of the bar: SwingConstants.HORIZONTAL or SwingConstants.VERTICAL.
	 */
	private int orientation = SwingConstants.HORIZONTAL;

	/**
	 * The bar.
	 */
	final ColourBarPanel colourBarPanel;

	/**
	 * Creates the colour bar of a frame's image.
	 *
	 * @param frame the frame.
	 */
	ColourBarDialog(final ImageDisplayFrame frame)
	{
		super(frame, "Colour Bar" + frame.getTitleSuffix());
		// The bar starts with the mapping the frame holds at this moment.
		this.colourBarPanel = new ColourBarPanel(this, frame.colourMapping, false);
		final ViewableImage image = frame.getViewableImage();
		if (image != null)
			this.colourBarPanel.setRange(image.windowMin, image.windowMax, image.getPixelDataType(), frame.complexMode);
		final JRadioButton across = new JRadioButton("Horizontal", true);
		final JRadioButton down = new JRadioButton("Vertical");
		final ButtonGroup group = new ButtonGroup();
		group.add(across);
		group.add(down);
		final ActionListener turn = new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// One listener serves both buttons and reads the selection, not the event source.
				// The ButtonGroup keeps exactly one of the two selected.
				ColourBarDialog.this.orientation = down.isSelected() ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL;
				// The panel is resized for the new orientation before it repaints.
				ColourBarDialog.this.colourBarPanel.setSizeForOrientation(ColourBarDialog.this.orientation);
				ColourBarDialog.this.colourBarPanel.repaint();
			}
		};
		across.addActionListener(turn);
		down.addActionListener(turn);
		final JPanel buttons = new JPanel();
		buttons.add(across);
		buttons.add(down);
		this.getContentPane().add(this.colourBarPanel, BorderLayout.CENTER);
		this.getContentPane().add(buttons, BorderLayout.SOUTH);
		// pack sizes the dialog around the bar's preferred size for the horizontal start.
		this.pack();
		this.setLocationRelativeTo(frame);
	}

	/**
	 * @return SwingConstants.HORIZONTAL or SwingConstants.VERTICAL.
	 */
	int getOrientation()
	{
		return this.orientation;
	}
}
