package com.velsavia.apps.jim;

import com.velsavia.util.GridBagConstrainer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel to display and change the number of the physical slice that is being viewed.
 * <p>
 * This consists of a Spinner containing the physical slice number. Changing the spinner
 * changes the physical slice in the displays.
 */
final class PhysicalSliceControlPanel extends JPanel
{
	private final SpinnerNumberModel sliceModel;
	private final JSpinner spinner;
	final MovieFrame frame;

	/**
	 * Looks after the slice number spinner.
	 */
	public PhysicalSliceControlPanel(final MovieFrame frame)
	{
		super();
		this.frame = frame;

		// The spinner shows 1-based slice numbers; updateLimits() raises the maximum once a movie
		// is known.
		this.sliceModel = new SpinnerNumberModel(1, 1, 1, 1);
		this.spinner = new JSpinner(this.sliceModel);

		this.setBorder(new TitledBorder("Slice"));
		this.spinner.setAlignmentX(Component.CENTER_ALIGNMENT);
		this.spinner.setToolTipText("Set the physical slice to display");
		this.spinner.addChangeListener(new PhysicalSliceControlPanel.PhysicalSliceChangeListener(this));

		this.setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(this, this.spinner, 0, 0, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Sets the limits of the spinner to be from 1 to the number of physical slices
	 * of the image being viewed.
	 */
	void updateLimits()
	{	
		int sliceCount = this.frame.getPhysicalSliceCount();
		int oldValue = (Integer)this.spinner.getValue();
		// The maximum is raised or lowered first, so the clamp below can set the value to the new
		// last slice.
		this.sliceModel.setMaximum(sliceCount);
		if (oldValue > sliceCount)
			this.sliceModel.setValue(sliceCount);

		this.setEnabled(this.frame.getViewableImage() != null);
	} // end of updateLimits() method

	/**
	 * Gets the index of the current physical slice.
	 *
	 * @return the index of the physical slice being displayed, starting from 0.
	 */
	int getSliceIndex()
	{
		// This converts the 1-based spinner value to a 0-based index, so spinner value 1 is index
		// 0.
		return ((Integer)this.sliceModel.getValue()).intValue() - 1;
	}

	/**
	 * Sets the index of the current physical slice.
	 * <p>An index outside the valid range, or equal to the current index, is ignored.
	 *
	 * @param index a 0-based index for a physical slice in the movie.
     */
	void setSliceIndex(int index)
	{
		// The maximum is a slice count, so a valid 0-based index is below it. For example, with 10
		// slices, indices 0 to 9 are accepted.
		if (index < ((Integer)this.sliceModel.getMaximum()).intValue() && index >= 0 && this.getSliceIndex() != index)
		{
		    this.sliceModel.setValue(index + 1);
			this.frame.setSliceIndex(index);
		}
	}

	// updates the physical slice number on the display when the spinner changes

	final static class PhysicalSliceChangeListener
		implements ChangeListener
	{
		final PhysicalSliceControlPanel panel;

		PhysicalSliceChangeListener(PhysicalSliceControlPanel panel)
		{
			// The panel supplies both the frame and the current 0-based index.
			this.panel = panel;
		}

		// called when the spinner has changed
		@Override
		public void stateChanged(ChangeEvent e)
		{
			// tell the display panels that the slice has changed
			this.panel.frame.setSliceIndex(this.panel.getSliceIndex());
		}
	}

} // end of PhysicalSliceControlPanel class
