/*
 * Builds two intensity sliders and three buttons and wires them to a ChangeableContrast owner. A
 * settled change of either slider makes the owner set the contrast from the sliders, and Auto
 * calls the owner's autoContrast. Expand and Reset get no listener here; the display adds their
 * actions. The panel starts disabled, and setEnabled switches the sliders and the three buttons
 * together.
 */
package com.velsavia.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * The contrast controls of an image display: sliders for the intensities shown darkest and brightest, and
 * buttons for automatic contrast and for widening and resetting the sliders' range.
 */
public class ContrastAdjusterPanel extends JPanel
{
	/** The slider of the intensity shown darkest. */
	public final IntensitySliderPanel contrastMinAdj;

	/** The slider of the intensity shown brightest. */
	public final IntensitySliderPanel contrastMaxAdj;

	/** Sets the contrast from the image's intensities. */
	public final JButton autoContrastButton = new JButton("Auto");

	/** Widens the sliders' range; its action is set by the display. */
	public final JButton expandContrastRangeButton = new JButton("Expand");

	/** Resets the sliders' range; its action is set by the display. */
	public final JButton resetContrastRangeButton = new JButton("Reset");

	/** The panel of the buttons, to which a display may add its own. */
	public final JPanel buttonsPanel = new JPanel(new GridBagLayout());

	/**
	 * Creates vertical contrast controls.
	 *
	 * @param owner the display whose contrast the controls set.
	 */
	public ContrastAdjusterPanel(ChangeableContrast owner)
	{
		// Gives vertical sliders with the buttons shown.
		this(owner, SwingConstants.VERTICAL, false);
	}

	/**
	 * Creates the contrast controls.
	 *
	 * @param owner       the display whose contrast the controls set.
	 * @param orientation the sliders' orientation, <code>SwingConstants.HORIZONTAL</code> or
	 *                    <code>VERTICAL</code>.
	 * @param minimised   true to show the sliders only.
	 */
	public ContrastAdjusterPanel(final ChangeableContrast owner, int orientation, boolean minimised)
	{
		this.contrastMinAdj = new IntensitySliderPanel("Min", null, orientation);
		this.contrastMaxAdj = new IntensitySliderPanel("Max", null, orientation);
		this.contrastMinAdj.setToolTipText("The intensity shown darkest");
		this.contrastMaxAdj.setToolTipText("The intensity shown brightest");
		this.autoContrastButton.setToolTipText("Set the contrast from the image's intensities");
		this.expandContrastRangeButton.setToolTipText("Widen the range of the sliders");
		this.resetContrastRangeButton.setToolTipText("Reset the range of the sliders");
		// Each button loses its margin and takes the next cell of row 0 in the buttons panel, from
		// left to right.
		for (JButton button : new JButton[] {this.autoContrastButton, this.expandContrastRangeButton, this.resetContrastRangeButton})
		{
			button.setMargin(ComponentUtils.NULL_INSETS);
			GridBagConstrainer.constrain(this.buttonsPanel, button, GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 0, 0, 0, 2);
		}

		// Both sliders call the same setContrastFromSliders, so moving either one applies the
		// window. Events for which isAdjusting is true, and changes made while no image is loaded,
		// are skipped.
		this.contrastMinAdj.addChangeListener(e -> {
			if (!this.contrastMinAdj.isAdjusting() && owner.isImageLoaded())
				owner.setContrastFromSliders();
		});
		this.contrastMaxAdj.addChangeListener(e -> {
			if (!this.contrastMaxAdj.isAdjusting() && owner.isImageLoaded())
				owner.setContrastFromSliders();
		});
		// Unlike the sliders, Auto calls the owner without checking that an image is loaded.
		this.autoContrastButton.addActionListener(e -> owner.autoContrast());

		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Contrast"));
		// Horizontal sliders are stacked in rows 0 and 1 and stretch across; vertical sliders sit
		// side by side in columns 0 and 1 and stretch down. The buttons panel takes row 2 across
		// both columns.
		boolean horizontal = orientation == SwingConstants.HORIZONTAL;
		int fill = horizontal ? GridBagConstraints.HORIZONTAL : GridBagConstraints.VERTICAL;
		GridBagConstrainer.constrain(this, this.contrastMinAdj, 0, 0, 1, 1,
			fill, GridBagConstraints.CENTER, horizontal ? 1.0 : 0.0, horizontal ? 0.0 : 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.contrastMaxAdj, horizontal ? 0 : 1, horizontal ? 1 : 0, 1, 1,
			fill, GridBagConstraints.CENTER, horizontal ? 1.0 : 0.0, horizontal ? 0.0 : 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.buttonsPanel, 0, 2, 2, 1,
			GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 0, 0, 0, 0);
		this.setMinimised(minimised);
		// The panel starts disabled, so the controls do nothing until a caller calls
		// setEnabled(true).
		this.setEnabled(false);
	}

	/**
	 * Shows only the sliders, or the buttons too.
	 *
	 * @param minimised true to show the sliders only.
	 */
	public void setMinimised(boolean minimised)
	{
		// Hides the whole buttons panel, including any buttons a display added to it.
		this.buttonsPanel.setVisible(!minimised);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// The panel's own enabled state does not reach its children, so each control is switched
		// one by one; buttons a display adds to buttonsPanel are not touched here.
		super.setEnabled(enabled);
		this.contrastMinAdj.setEnabled(enabled);
		this.contrastMaxAdj.setEnabled(enabled);
		this.autoContrastButton.setEnabled(enabled);
		this.expandContrastRangeButton.setEnabled(enabled);
		this.resetContrastRangeButton.setEnabled(enabled);
	}
}
