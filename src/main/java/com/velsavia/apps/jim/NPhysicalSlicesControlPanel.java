/*
 * Holds the number of physical slices in each time point, in a spinner bounded by 1 and the
 * movie's image count. A change in the spinner first recomputes the limits of the other movie
 * controls and then redraws the movie frame. updateModel ties the spinner's maximum to the current
 * movie's image count.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel to display and change the number of physical slices in each time point of a movie.
 */
final class NPhysicalSlicesControlPanel extends JPanel
{
	/**
	 * The model of the slice count spinner.
	 */
	private final SpinnerNumberModel countModel = new SpinnerNumberModel(1, 1, 1, 1);

	/**
	 * The movie frame.
	 */
	private final MovieFrame frame;

	/**
	 * Creates the panel of a movie frame.
	 *
	 * @param frame the movie frame.
	 */
	NPhysicalSlicesControlPanel(final MovieFrame frame)
	{
		super(new GridBagLayout());
		this.frame = frame;
		this.setBorder(new TitledBorder("Slices per frame"));
		final JSpinner spinner = new JSpinner(this.countModel);
		spinner.setToolTipText("Set the number of physical slices in each movie frame");
		spinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(final ChangeEvent e)
			{
				// The limits are set first, so the redraw sees the new time count and frame range.
				NPhysicalSlicesControlPanel.this.updateLimits();
				NPhysicalSlicesControlPanel.this.frame.updateDisplay(false);
			}
		});
		GridBagConstrainer.constrain(this, spinner, 0, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Returns the number of physical slices in each time point.
	 *
	 * @return the slice count.
	 */
	int getSliceCount()
	{
		return (Integer) this.countModel.getValue();
	}

	/**
	 * Sets the number of physical slices in each time point.
	 *
	 * @param count the slice count; values outside 1 to the number of images are ignored.
	 */
	void setSliceCount(final int count)
	{
		// A count out of range leaves the spinner unchanged: 25 with 20 images is ignored.
		if (count >= 1 && count <= (Integer) this.countModel.getMaximum())
			this.countModel.setValue(count);
	}

	/**
	 * Sets the largest slice count to the number of images of the movie.
	 */
	void updateModel()
	{
		final ViewableImage movie = this.frame.getViewableImage();
		final int max = movie == null ? 1 : Math.max(1, movie.getTotalNSlices());
		this.countModel.setMaximum(max);
		// Lowering the maximum does not move the value, so a count above the new maximum is pulled
		// down to it here.
		if (this.getSliceCount() > max)
			this.countModel.setValue(max);
	}

	/**
	 * Sets the slice locations and the time points that the movie's controls offer from the slice count,
	 * and plays the movie from its first to its last time point.
	 */
	void updateLimits()
	{
		// The start frame is reset to 0 only after its range is recomputed; the end frame and the
		// slider then take the new time count.
		this.frame.physicalSlicePanel.updateLimits();
		this.frame.startFramePanel.updateFrameRange();
		this.frame.setStartFrame(0);
		this.frame.endFramePanel.refreshFromMovie();
		this.frame.frameIndicatorPanel.setFrameCount(this.frame.getTimeCount());
	}
} // NPhysicalSlicesControlPanel
