/*
 * Keeps a slider that counts from 1 in step with the movie's time point, which counts from 0. The
 * player calls setFrame to move the thumb. The slider's listener calls setFrameIndex on the frame
 * only while the user is dragging, so neither direction feeds back into the other.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel with a slider that shows the time point of a movie, and moves the movie to the time
 * point the user drags it to.
 */
final class MovieFrameIndicatorPanel extends JPanel
{
	/**
	 * The slider of the time points, counting from 1.
	 */
	private final JSlider slider = new JSlider(1, 1, 1);

	/**
	 * The movie frame.
	 */
	private final MovieFrame frame;

	/**
	 * Creates the panel of a movie frame.
	 *
	 * @param frame the movie frame.
	 */
	MovieFrameIndicatorPanel(final MovieFrame frame)
	{
		super(new GridBagLayout());
		this.frame = frame;
		this.setBorder(new TitledBorder("Frame"));
		this.slider.setToolTipText("Go to a movie frame");
		// The slider value counts from 1 and the frame index from 0, hence the subtraction of one:
		// a thumb at 3 shows time point 2.
		this.slider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(final ChangeEvent e)
			{
				// only the user's drags move the movie
				if (MovieFrameIndicatorPanel.this.slider.getValueIsAdjusting())
					MovieFrameIndicatorPanel.this.frame.setFrameIndex(MovieFrameIndicatorPanel.this.slider.getValue() - 1);
			}
		});
		GridBagConstrainer.constrain(this, this.slider, 0, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Sets the number of time points.
	 *
	 * @param count the number of time points.
	 */
	void setFrameCount(final int count)
	{
		// A count of 0 or less still leaves a range of 1 to 1.
		this.slider.setMaximum(Math.max(1, count));
	}

	/**
	 * Shows a time point.
	 *
	 * @param frameIndex the time point, from 0.
	 */
	void setFrame(final int frameIndex)
	{
		// Updates during a drag are dropped, so the player does not pull the thumb away from under
		// the user.
		if (!this.slider.getValueIsAdjusting())
			this.slider.setValue(frameIndex + 1);
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		// JPanel does not pass enabling on to its children, so the slider is set directly.
		this.slider.setEnabled(enabled);
	}
} // MovieFrameIndicatorPanel
