/*
 * Maps each surface fidelity to a voxel budget, and supplies a radio-button panel whose selection
 * is read back as a Fidelity.
 */
package com.velsavia.geom3d;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * The fidelity of a surface: the number of voxels that an image is resampled to before the surface
 * is made from it.
 */
public enum Fidelity
{
	/**
	 * Each step doubles the edge of the cube, so the voxel count grows eightfold: LOW is 32,768
	 * voxels, EXTRA_HIGH 16,777,216.
	 */
	LOW(32 * 32 * 32),
	MEDIUM(64 * 64 * 64),
	HIGH(128 * 128 * 128),
	EXTRA_HIGH(256 * 256 * 256);

	/**
	 * The number of voxels.
	 */
	private final int nVoxels;

	Fidelity(final int nVoxels)
	{
		this.nVoxels = nVoxels;
	}

	/**
	 * @return the number of voxels that the image is resampled to.
	 */
	public int getNVoxels()
	{
		return this.nVoxels;
	}

	@Override
	public String toString()
	{
		// Gives button labels such as "extra high" for EXTRA_HIGH.
		return this.name().toLowerCase().replace('_', ' ');
	}

	/**
	 * A panel of radio buttons to choose a fidelity; medium at first.
	 */
	public static class Panel extends JPanel
	{
		/**
		 * Indexed by ordinal, so each button sits at its constant's position.
		 */
		private final JRadioButton[] buttons = new JRadioButton[Fidelity.values().length];

		/**
		 * Creates the panel.
		 */
		public Panel()
		{
			this.setBorder(new TitledBorder("Surface fidelity"));
			final ButtonGroup group = new ButtonGroup();
			for (Fidelity fidelity : Fidelity.values())
			{
				// The ButtonGroup allows one selection at a time, and MEDIUM starts selected.
				final JRadioButton button = new JRadioButton(fidelity.toString(), fidelity == MEDIUM);
				this.buttons[fidelity.ordinal()] = button;
				group.add(button);
				this.add(button);
			}
		}

		/**
		 * @return the fidelity chosen.
		 */
		public Fidelity getFidelity()
		{
			for (Fidelity fidelity : Fidelity.values())
				if (this.buttons[fidelity.ordinal()].isSelected())
					return fidelity;
			// Reached only if no button is selected.
			return MEDIUM;
		}

		/**
		 * Adds a listener told when another fidelity is chosen.
		 *
		 * @param listener the listener.
		 */
		public void addActionListener(final ActionListener listener)
		{
			// Every button gets the listener, so any change of choice fires it.
			for (JRadioButton button : this.buttons)
				button.addActionListener(listener);
		}
	}
}
