/*
 * A slider panel mapping an integer slider position to an intensity as min plus position times
 * step, with the current intensity in a label beside it. reset sets min, step and the number of
 * positions for a new range and type, and getValue and the label share that mapping. Outside
 * listeners added through addChangeListener receive the slider's own events.
 */
package com.velsavia.util;

import com.velsavia.image.PixelDataType;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

/**
 * A labelled slider for an intensity between a minimum and a maximum; integer pixel types step by whole
 * intensities. It shows its value beside it.
 */
public class IntensitySliderPanel extends JPanel
{
	/** The number of slider steps for floating-point intensities. */
	private static final int STEPS = 1000;

	private final JSlider slider;

	private final JLabel valueLabel = new JLabel();

	private double min = 0.0;

	private double step = 1.0 / STEPS;

	private PixelDataType dataType = PixelDataType.FLOAT;

	/**
	 * Creates the panel, over the range 0 to 1.
	 *
	 * @param label       the label.
	 * @param button      a button placed at the end of the slider, or null.
	 * @param orientation the slider's orientation, <code>SwingConstants.HORIZONTAL</code> or
	 *                    <code>VERTICAL</code>.
	 */
	public IntensitySliderPanel(String label, JButton button, int orientation)
	{
		super(new BorderLayout());
		// Until reset is called the panel covers 0 to 1 in STEPS positions, matching the initial
		// min and step.
		this.slider = new JSlider(orientation, 0, STEPS, 0);
		boolean horizontal = orientation == SwingConstants.HORIZONTAL;
		this.add(new JLabel(label), horizontal ? BorderLayout.WEST : BorderLayout.NORTH);
		this.add(this.slider, BorderLayout.CENTER);
		JPanel end = new JPanel(new BorderLayout());
		end.add(this.valueLabel, BorderLayout.CENTER);
		if (button != null)
			end.add(button, BorderLayout.EAST);
		this.add(end, horizontal ? BorderLayout.EAST : BorderLayout.SOUTH);
		this.slider.addChangeListener(e -> this.showValue());
		this.showValue();
	}

	/**
	 * Sets the range and the value.
	 *
	 * @param min      the lowest intensity.
	 * @param max      the highest intensity.
	 * @param value    the intensity the slider is set to.
	 * @param dataType the pixel data type of the image.
	 */
	public void reset(double min, double max, double value, PixelDataType dataType)
	{
		this.min = min;
		this.dataType = dataType;
		// A max below min is treated as an empty range.
		double range = Math.max(max - min, 0.0);
		int nSteps = STEPS;
		if (dataType != null && dataType.isIntegerType() && range < STEPS)
			nSteps = Math.max((int)Math.round(range), 1);
		// An empty range gets a step of 1.0 so that the division below is never by zero.
		this.step = range > 0.0 ? range / nSteps : 1.0;
		this.slider.setMaximum(nSteps);
		// The value goes to the nearest position; JSlider clamps positions outside 0 to nSteps, so
		// a value outside the range lands at an end.
		this.slider.setValue((int)Math.round((value - min) / this.step));
		// Called directly because setValue fires no event when the position is unchanged, though
		// step or type may have changed.
		this.showValue();
	}

	/**
	 * Gets the intensity the slider is set to.
	 *
	 * @return the intensity.
	 */
	public double getValue()
	{
		return this.min + this.slider.getValue() * this.step;
	}

	/**
	 * Adds a listener told when the slider moves.
	 *
	 * @param listener the listener.
	 */
	public void addChangeListener(ChangeListener listener)
	{
		this.slider.addChangeListener(listener);
	}

	/**
	 * Tells whether the user is still dragging the slider.
	 *
	 * @return true while the slider is being dragged.
	 */
	boolean isAdjusting()
	{
		return this.slider.getValueIsAdjusting();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		this.slider.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text)
	{
		super.setToolTipText(text);
		this.slider.setToolTipText(text);
	}

	private void showValue()
	{
		this.valueLabel.setText(LocaleIndependentFormats.getShortPixelValueString(this.getValue(), this.dataType, null));
	}
}
