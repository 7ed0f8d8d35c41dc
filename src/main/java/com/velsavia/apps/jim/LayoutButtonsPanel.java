/*
 * A row of four buttons, each of which sets the frame's image pane to a square grid of its size
 * and then redraws the frame. setEnabled passes the enabled state on to every button, and
 * setMinimised hides or shows the whole row.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The buttons that choose the grid of panes a frame shows its slices in: 1 x 1 to 4 x 4.
 */
final class LayoutButtonsPanel extends JPanel
{
	/**
	 * The grid sizes offered.
	 */
	private static final int[] SIZES = {1, 2, 3, 4};

	/**
	 * Creates the buttons of a frame.
	 *
	 * @param frame the frame.
	 */
	LayoutButtonsPanel(final ImageDisplayFrame frame)
	{
		super(new GridLayout(1, SIZES.length));
		this.setBorder(new TitledBorder("Layout"));
		for (final int size : SIZES)
		{
			final JButton button = new JButton(size + "x" + size);
			button.setMargin(ComponentUtils.NULL_INSETS);
			// Example: size 3 gives "Show 9 slices", and size 1 uses the singular.
			button.setToolTipText("Show " + size * size + (size == 1 ? " slice" : " slices"));
			button.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					// Each listener keeps its own loop value of size, so the 3x3 button always
					// sets a 3 x 3 grid.
					frame.imagePane.setGrid(size, size);
					frame.redrawImage(false);
				}
			});
			this.add(button);
		}
	}

	/**
	 * Hides the buttons when the controls are minimised.
	 *
	 * @param minimise true to hide them.
	 */
	void setMinimised(final boolean minimise)
	{
		this.setVisible(!minimise);
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		// Disabling a Swing container does not disable its children, so each button is set in
		// turn.
		for (Component button : this.getComponents())
			button.setEnabled(enabled);
	}
}
