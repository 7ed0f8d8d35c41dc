/*
 * Paints its current colour as a square icon and opens a modal colour chooser when clicked. A new,
 * different colour is stored and repainted, and every listener is told, in the order added, with
 * the button as the event source.
 */
package com.velsavia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;

/**
 * A button showing a colour, that lets the user choose another.
 */
public class ColorSelectionButton extends JButton
{
	/** The size of the colour swatch, in pixels. */
	private static final int SWATCH_SIZE = 16;

	private Color color;

	private final List<ColorChangeListener> listeners = new ArrayList<>();

	/**
	 * Creates the button.
	 *
	 * @param color the colour shown at first.
	 */
	public ColorSelectionButton(Color color)
	{
		this.color = color;
		this.setIcon(new Icon()
		{
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				// The icon reads the field at every paint, so a repaint is all it takes to show a
				// new colour.
				g.setColor(ColorSelectionButton.this.color);
				g.fillRect(x, y, SWATCH_SIZE, SWATCH_SIZE);
				g.setColor(Color.BLACK);
				// drawRect covers one pixel more than its width and height, so size minus one
				// keeps the outline inside the 16-pixel square.
				g.drawRect(x, y, SWATCH_SIZE - 1, SWATCH_SIZE - 1);
			}

			@Override
			public int getIconWidth()
			{
				return SWATCH_SIZE;
			}

			@Override
			public int getIconHeight()
			{
				return SWATCH_SIZE;
			}
		});
		this.addActionListener(e -> {
			// showDialog blocks until the dialog closes and returns null if the user cancels.
			Color chosen = JColorChooser.showDialog(this, "Choose colour", this.color);
			// Cancelling, or choosing the same colour again, changes nothing and fires no event.
			if (chosen != null && !chosen.equals(this.color))
			{
				this.color = chosen;
				this.repaint();
				for (ColorChangeListener listener : this.listeners)
					listener.colorChanged(new ChangeEvent(this));
			}
		});
	}

	/**
	 * Gets the colour.
	 *
	 * @return the colour.
	 */
	public Color getColor()
	{
		return this.color;
	}

	/**
	 * Adds a listener told when the user chooses another colour.
	 *
	 * @param listener the listener.
	 */
	public void addColorChangeListener(ColorChangeListener listener)
	{
		this.listeners.add(listener);
	}

	/**
	 * Told when the colour changes.
	 */
	public interface ColorChangeListener
	{
		/**
		 * The colour has changed.
		 *
		 * @param e the event, whose source is the button.
		 */
		void colorChanged(ChangeEvent e);
	}
}
