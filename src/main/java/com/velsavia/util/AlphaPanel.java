/*
 * Wraps a slider of 0 to 100 steps and exposes it as an opacity from 0 to 1. Listeners registered
 * here are told once a slider change settles, and setEnabled carries through to the slider.
 */
package com.velsavia.util;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

/**
 * A panel with a slider for the opacity (alpha) of what is shown, from 0 (transparent) to 1 (opaque).
 */
public class AlphaPanel extends JPanel
{
	/** The number of slider steps from transparent to opaque. */
	private static final int STEPS = 100;

	private final JSlider slider;

	private final List<AlphaChangeListener> listeners = new ArrayList<>();

	/**
	 * Creates the panel, opaque.
	 *
	 * @param orientation the slider's orientation, <code>SwingConstants.HORIZONTAL</code> or
	 *                    <code>VERTICAL</code>.
	 */
	public AlphaPanel(int orientation)
	{
		super(new BorderLayout());
		// The slider starts at the top step, fully opaque.
		this.slider = new JSlider(orientation, 0, STEPS, STEPS);
		this.slider.setToolTipText("Opacity: left is transparent, right is opaque");
		this.add(new JLabel("Opacity"), orientation == SwingConstants.HORIZONTAL ? BorderLayout.WEST : BorderLayout.NORTH);
		this.add(this.slider, BorderLayout.CENTER);
		this.slider.addChangeListener(e -> {
			// Events are skipped while the user is still dragging, so listeners get one call when
			// the knob is released. A change made through setAlpha also reaches them, because the
			// slider reports it with adjusting false.
			if (!this.slider.getValueIsAdjusting())
				for (AlphaChangeListener listener : this.listeners)
					listener.alphaChanged(new ChangeEvent(this));
		});
	}

	/**
	 * Gets the opacity.
	 *
	 * @return the opacity, from 0 to 1.
	 */
	public float getAlpha()
	{
		// A slider value of 37 gives 0.37.
		return this.slider.getValue() / (float)STEPS;
	}

	/**
	 * Sets the opacity.
	 *
	 * @param alpha the opacity, from 0 to 1.
	 */
	public void setAlpha(float alpha)
	{
		// An alpha of 0.374 becomes 37.4 and rounds to 37; the slider's model clamps values
		// outside 0 to 1 to the ends of its range.
		this.slider.setValue(Math.round(alpha * STEPS));
	}

	/**
	 * Adds a listener told when the user changes the opacity.
	 *
	 * @param listener the listener.
	 */
	public void addAlphaChangeListener(AlphaChangeListener listener)
	{
		this.listeners.add(listener);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Disabling the panel does not disable its children, so the slider is switched as well.
		this.slider.setEnabled(enabled);
	}

	/**
	 * Told when the opacity changes.
	 */
	public interface AlphaChangeListener
	{
		/**
		 * The opacity has changed.
		 *
		 * @param e the event, whose source is the panel.
		 */
		void alphaChanged(ChangeEvent e);
	}
}
