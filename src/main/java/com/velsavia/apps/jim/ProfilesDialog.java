/*
 * Plots the intensity profile of a frame's image along a line through the profile point, with the
 * line's position and the pixel value at that point shown below the plot. The orientation buttons
 * and the normalised box are read back through getOrientation and isNormalised. Each change to
 * them asks the frame to recompute its profiles and repaint its display. setProfile and
 * setPixelValue then put the results on screen.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.plot.PlotPanel;
import com.velsavia.plot.XYPlot;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The dialog that plots the intensity profile of a frame's image along a horizontal or vertical
 * line through the profile point.
 */
final class ProfilesDialog extends JDialog
{
	/**
	 * The orientations of the profile line.
	 */
	static final int HORIZONTAL = 0;
	/**
	 * getOrientation returns one of these two values.
	 */
	static final int VERTICAL = 1;

	private final ImageDisplayFrame frame;
	private final PlotPanel plotPanel = new PlotPanel();
	private final JRadioButton horizontalButton = new JRadioButton("Horizontal", true);
	private final JRadioButton verticalButton = new JRadioButton("Vertical");
	private final JCheckBox normalisedBox = new JCheckBox("Normalised positions");
	private final JLabel positionLabel = new JLabel(" ");
	private final JLabel valueLabel = new JLabel(" ");

	/**
	 * Creates the dialog of a frame.
	 *
	 * @param frame the frame.
	 */
	ProfilesDialog(final ImageDisplayFrame frame)
	{
		super(frame, "Profiles" + frame.getTitleSuffix());
		this.frame = frame;
		// The group makes the two orientations exclusive; Horizontal starts selected.
		final ButtonGroup group = new ButtonGroup();
		group.add(this.horizontalButton);
		group.add(this.verticalButton);
		final ActionListener update = new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// The profiles are recomputed before the display is repainted, so the repaint
				// shows the line for the new settings.
				ProfilesDialog.this.frame.updateProfiles();
				ProfilesDialog.this.frame.repaintDisplay();
			}
		};
		this.horizontalButton.addActionListener(update);
		this.verticalButton.addActionListener(update);
		this.normalisedBox.addActionListener(update);
		final JPanel controls = new JPanel();
		controls.add(this.horizontalButton);
		controls.add(this.verticalButton);
		controls.add(this.normalisedBox);
		controls.add(this.positionLabel);
		controls.add(this.valueLabel);
		this.getContentPane().add(this.plotPanel, BorderLayout.CENTER);
		this.getContentPane().add(controls, BorderLayout.SOUTH);
		this.pack();
	}

	/**
	 * @return {@link #HORIZONTAL} or {@link #VERTICAL}.
	 */
	int getOrientation()
	{
		// Only the vertical button is tested, so any state in which it is not selected reports
		// HORIZONTAL.
		return this.verticalButton.isSelected() ? VERTICAL : HORIZONTAL;
	}

	/**
	 * @return true if profile positions are shown in normalised units.
	 */
	boolean isNormalised()
	{
		return this.normalisedBox.isSelected();
	}

	/**
	 * Plots a profile.
	 *
	 * @param position    where the line crosses the image.
	 * @param spanStart   the position of the first value.
	 * @param spanEnd     the position of the last value.
	 * @param values      the values along the line.
	 * @param windowMin   the lowest value of the slice's contrast window.
	 * @param windowMax   the highest value of the slice's contrast window.
	 * @param dataType    the pixel data type.
	 * @param complexMode the complex mode.
	 */
	void setProfile(final float position, final double spanStart, final double spanEnd, final double[] values,
		final double windowMin, final double windowMax, final PixelDataType dataType, final ComplexMode complexMode)
	{
		// The plot is cleared first, so a null or empty value array leaves an empty plot instead
		// of the previous profile, while the position label below is still updated.
		this.plotPanel.clear();
		if (values != null && values.length > 0)
			this.plotPanel.addSeries(new XYPlot(spanStart, spanEnd, values, null, null), dataType, complexMode);
		// A horizontal line lies at a fixed y, so its label shows y; a vertical one shows x. For
		// example, position 12.5 on a horizontal profile reads "y = 12.5".
		this.positionLabel.setText((this.getOrientation() == HORIZONTAL ? "y = " : "x = ") + position);
	}

	/**
	 * Shows the value of the pixel at the profile point.
	 *
	 * @param value the value, or null to clear it.
	 */
	void setPixelValue(final Object value)
	{
		// A single space rather than empty text keeps the label's height, so the control row does
		// not change size.
		this.valueLabel.setText(value == null ? " " : "value = " + value);
	}

	/**
	 * Redraws the profile lines.
	 */
	void refreshLines()
	{
		this.repaintProfile();
	}

	/**
	 * Removes the profile.
	 */
	void clearProfile()
	{
		// The pixel value label is left as it is; only the plot and the position are removed.
		this.plotPanel.clear();
		this.positionLabel.setText(" ");
	}

	/**
	 * Repaints the profile.
	 */
	void repaintProfile()
	{
		this.plotPanel.repaint();
	}
}
