package com.velsavia.apps.cardiac;

import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A row of controls for the number of cylindric segments in a slice.
 */
class SliceSegmentsRow extends JPanel
{
	/**
	 * This is fixed at construction and is the suffix of this row's preference key. It equals the
	 * row's list position, because rows are only added or removed at the end.
	 */
	private final int sliceIndex;
	private final JSpinner segmentsSpinner;
	final RadialDivider divider;
	final SliceSegmentsPanel panel;

	SliceSegmentsRow(final SliceSegmentsPanel panel,
					 final Preferences preferences,
					 final int index)
	{
		super();
		this.panel = panel;
		this.setLayout(new GridBagLayout());
		this.sliceIndex = index;
		// The initial count comes from preferences and defaults to DEFAULT_SEGMENTS. A stored
		// value outside MIN_SEGMENTS..MAX_SEGMENTS makes the model constructor throw.
		this.segmentsSpinner = new JSpinner(new SpinnerNumberModel(panel.readSegments(preferences, index),
				SliceSegmentsPanel.MIN_SEGMENTS,
				SliceSegmentsPanel.MAX_SEGMENTS,
				1));
		this.segmentsSpinner.setToolTipText("Set the number of cardiac segments for slice " +
				Integer.toString(index+1));
		Integer splitPercent = this.panel.owner.getSplitPercent();
		boolean counterClockwise = this.panel.owner.counterClockwiseCheckBox.isSelected();
		// The divider is built after the spinner, so getSegments() already returns the stored
		// count. Counter-clockwise and split percent are read from the owner only at this point.
		this.divider = new RadialDivider(index, this.getSegments(),
				SliceSegmentsPanel.START_THETA, counterClockwise, splitPercent);
		GridBagConstrainer.constrain(this,
									 new JLabel("Number of segments for slice " + Integer.toString(index+1) + ":"),
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 4);
		GridBagConstrainer.constrain(this,
									 this.segmentsSpinner,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.EAST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		this.segmentsSpinner.addChangeListener(new SegmentsSpinnerListener(this, panel));
	}

	/**
	 * Get the current number of segments set up in the row.
	 *
	 * @return the number of segments specified in the row spinner.
	 */
	final int getSegments()
	{
		return (Integer)this.segmentsSpinner.getValue();
	}

	/**
	 * Set the number of segments displayed in the row.
	 *
	 * @param segments the number of segments to set.
	 */
	void setSegments(int segments)
	{
		// The divider is updated directly as well as through the spinner, because the spinner's
		// listener fires only when the value actually changes.
		this.segmentsSpinner.setValue(segments);
		this.divider.setNSegments(segments);
	}

	/**
	 * Set the theta of the segmental divider in the slice that this row refers to.
	 *
	 * @param theta the angle of the divider in radians.
	 */
	void setTheta(double theta)
	{
		this.divider.setTheta(theta);
	}

	void setCounterClockwise(final boolean counterClockwise)
	{
		this.divider.setCounterClockwiseSegments(counterClockwise);
	}

	RadialDivider getDivider()
	{
		return this.divider;
	}

	/**
	 * Reset the number of segments in a row to the default number
	 */
	final void resetSegments()
	{
		// A change in value notifies SegmentsSpinnerListener, which brings the divider's segment
		// count into line.
		this.segmentsSpinner.setValue(SliceSegmentsPanel.DEFAULT_SEGMENTS);
	}

	void saveSegments(final Preferences preferences)
	{
		this.panel.writeSegments(preferences, this.sliceIndex, this.getSegments());
	}
}
