package com.velsavia.apps.cardiac;

import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A panel that allows specification of the number of slices and the number of segments in each slice.
 * <p>
 * Contains controls to allow manual setting of the number of slices,
 * and a list of {@link SliceSegmentsRow} objects that specify the number of cardiac segments in each slice.
 */
class SliceSegmentsPanel extends JPanel implements PreferencesSettable
{
	/**
	 * The key for use in Jim preferences relating to manual setting of the number of slices.
	 */
	private static final String MANUAL_SLICES_KEY = "setNSlicesManually";
	/**
	 * The default Boolean value for manually set slices in preferences.
	 */
	private static final boolean DEFAULT_MANUAL_SLICES = false;
	/**
	 * The key for use in Jim preferences relating to the number of slices when set manually.
	 */
	private static final String N_SLICES_KEY = "nSlices";
	/**
	 * The minimum number of slices.
	 */
	private static final int MIN_SLICES = 1;
	/**
	 * The maximum number of slices.
	 */
	private static final int MAX_SLICES = 32;
	/**
	 * A reference to the analysis frame.
	 */
	final CardiacSegmentalAnalysisFrame frame;
	/**
	 * The check box for specifying manual setting of the slice number.
	 */
	final JCheckBox manualSlicesCheckBox = new JCheckBox("Manually set number of slice locations");
	/**
	 * The label for the slices spinner.
	 */
	final JLabel slicesLabel = new JLabel("Number of slice locations:");
	/**
	 * A spinner that allows specification of the number of slices.
	 */
	final JSpinner slicesSpinner;
	/**
	 * A panel containing one row of controls per slice.
	 */
	private final JPanel segmentsPanel = new JPanel();
	/**
	 * The cardiac segment specifiers for each slice.
	 */
	List<SliceSegmentsRow> rows = new LinkedList<SliceSegmentsRow>();
	/**
	 * A reference to the preferences store.
	 */
	private final Preferences preferences;
	/**
	 * The key for use in Jim preferences relating to the number of segments.
	 */
	private static final String N_SEGMENTS_KEY = "nSegments";
	/**
	 * The minimum number of segments.
	 */
	static final int MIN_SEGMENTS = 1;
	/**
	 * The maximum number of segments.
	 */
	static final int MAX_SEGMENTS = 32;
	/**
	 * Default number of cylindric segments.
	 */
	static final int DEFAULT_SEGMENTS = 8;
	/**
	 * The divider ROI angle for the first segment.
	 */
	static final double START_THETA = -2.356194496154785;
	/**
	 * The owner frame supplies split percent, the counter-clockwise check box, the analysis and
	 * slice-location updates. It is held separately from frame, although the constructor accepts
	 * both.
	 */
	final CardiacSegmentalAnalysisFrame owner;

	/*------------------------------------------------------------------ Constructors --*/

	/**
	 * Constructor.
	 *
	 * @param owner      the owner frame.
	 * @param frame      reference to the calling frame.
	 * @param preferences reference to the preferences for the app
	 */
	SliceSegmentsPanel(CardiacSegmentalAnalysisFrame owner, final CardiacSegmentalAnalysisFrame frame,
					   final Preferences preferences)
	{
		super();
		this.owner = owner;
		this.manualSlicesCheckBox.setToolTipText("<html>Select if you want to manually set the number of slice locations in the image.<br>Do this if <b>Jim</b> does not set the number of slices correctly.");

		this.frame = frame;
		this.preferences = preferences;
		this.setBorder(new TitledBorder("Number of Cardiac Segments"));
		this.setLayout(new GridBagLayout());

		JPanel sliceCountPanel = new JPanel();
		sliceCountPanel.setLayout(new GridBagLayout());
		// The initial count comes from preferences and falls back to MIN_SLICES. A stored value
		// outside 1..32 makes the SpinnerNumberModel constructor throw IllegalArgumentException.
		this.slicesSpinner = new JSpinner(new SpinnerNumberModel(this.readSlices(preferences), MIN_SLICES, MAX_SLICES, 1));
		this.slicesSpinner.setToolTipText("Set the number of physical slice locations");
		// This spinner gets two change listeners. This one refreshes the roaming response, and the
		// one added at the end of the constructor updates slice locations.
		this.slicesSpinner.addChangeListener(new SliceCountListener(this, owner));

		this.segmentsPanel.setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(sliceCountPanel,
									 this.slicesLabel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 4);
		GridBagConstrainer.constrain(sliceCountPanel,
									 this.slicesSpinner,
									 1, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(""));
		panel.setLayout(new GridBagLayout());
		// The saved choice is read before the enable state is applied below, so the label and
		// spinner start out matching it.
		manualSlicesCheckBox.setSelected(readManualSlices(preferences));
		manualSlicesCheckBox.addActionListener(new ManualSlicesActionListener(this, owner));
		GridBagConstrainer.constrain(panel,
									 this.manualSlicesCheckBox,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel,
									 sliceCountPanel,
									 0, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 4);


		GridBagConstrainer.constrain(this,
									 panel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// RELATIVE places the per-slice rows below the check-box panel, spanning two columns.
		GridBagConstrainer.constrain(this,
									 this.segmentsPanel,
									 0, GridBagConstraints.RELATIVE,
									 2, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// The label and spinner are only editable while manual setting is selected.
		// ManualSlicesToggleListener keeps them in step afterwards.
		this.slicesLabel.setEnabled(this.manualSlicesCheckBox.isSelected());
		this.slicesSpinner.setEnabled(this.manualSlicesCheckBox.isSelected());

		// listeners
		this.manualSlicesCheckBox.addActionListener(new ManualSlicesToggleListener(this, owner));
		this.slicesSpinner.addChangeListener(new SlicesSpinnerListener(this, owner));
	}

	/**
	 * Find the radial divider ROI that can handle a slice with a given index.
	 *
	 * @param sliceIndex the index of the slice of interest in the image.
	 * @param nSlices    the number of slices in the image.
	 * @return a {@link RadialDivider} object, or null if none was found that can be used
	 * for a slice with the specified index.
	 */
	RadialDivider findDivider(final int sliceIndex, final int nSlices)
	{
		Integer index = this.indexFor(sliceIndex, nSlices);
		if (index != null)
		{
			return this.getDivider(index);
		}
		else
		{
			return (RadialDivider)null;
		}
	}

	/**
	 * Throws IndexOutOfBoundsException unless row is below rowCount(). findDivider only passes an
	 * index that indexFor has checked.
	 */
	RadialDivider getDivider(final int row)
	{
		return this.rows.get(row).getDivider();
	}

	/**
	 * Set the divider ROI for a particular slice.
	 *
	 * @param divider    the divider ROI to set.
	 * @param sliceIndex the index of the slice.
	 */
	void setDivider(final RadialDivider divider, final int sliceIndex)
	{
		// A divider for a slice beyond the current rows grows the list until sliceIndex exists.
		// For example, sliceIndex 3 with 2 rows gives 4 rows.
		if (sliceIndex >= this.rowCount())
		{
			// resize the number of slice rows
			this.setSliceCount(sliceIndex+1, true); // manually set
		}
		// Values are copied into the row's own divider rather than keeping the passed object, so
		// getDivider keeps returning the same instance.
		this.rows.get(sliceIndex).setTheta(divider.getTheta());
		this.rows.get(sliceIndex).setSegments(divider.getNSegments());
		this.frame.imageDisplayer.setBusy(false);
	}

	/**
	 * Set the theta of a divider.
	 *
	 * @param theta      the angle of the divider in radians.
	 * @param sliceIndex the index of the slice in the image.
	 * @param nSlices    the number of slices in the image.
	 */
	void setTheta(final double theta, final int sliceIndex, final int nSlices)
	{
		// Silently ignored when indexFor gives null, that is, when there are no rows or more rows
		// than image slices.
		Integer index = this.indexFor(sliceIndex, nSlices);
		if (index != null)
		{
			this.rows.get(index).setTheta(theta);
		}
	}

	/**
	 * Set the counter-clockwise segment numbering flag.
	 *
	 * @param counterClockwise if true, segments are numbered counter-clockwise.
	 * @param sliceIndex       the index of the slice in the image.
	 * @param nSlices          the number of slices in the image.
	 */
	void setCounterClockwise(final boolean counterClockwise,
							 final int sliceIndex,
							 final int nSlices)
	{
		Integer index = this.indexFor(sliceIndex, nSlices);
		if (index != null)
		{
			this.rows.get(index).setCounterClockwise(counterClockwise);
		}
	}

	/**
	 * Get the associated index for a given slice in the displayed image.
	 *
	 * @param sliceIndex the slice index in the displayed image.
	 * @param nSlices    the total number of slices in the displayed image.
	 * @return the index of the corresponding row of spinners, or null, if it cannot be obtained.
	 */
	Integer indexFor(final int sliceIndex, final int nSlices)
	{
		// Image slices map to rows in equal blocks of nSlices / rowCount, using integer division.
		// With 10 image slices and 3 rows the blocks are 3 wide: slices 0-2 go to row 0, 3-5 to
		// row 1 and 6-8 to row 2. Slice 9 gives index 3, which has no row, so null is returned.
		if (this.rows.size() > 0)
		{
			int segmentalSlices = this.rowCount();
			// Requiring rowCount <= nSlices keeps the block size at least 1, so the division is
			// never by zero. An nSlices of zero or less yields null.
			if (segmentalSlices > 0 && segmentalSlices <= nSlices)
			{
				int index = sliceIndex / (nSlices / segmentalSlices);
				if (index < this.rows.size())
					return index;
			}
		}

		return (Integer)null;
	}

	/**
	 * Get the total number of rows (one row per slice).
	 *
	 * @return the total number of cardiac segment rows.
	 */
	int rowCount()
	{
		return this.rows.size();
	}

	/**
	 * Set the number of slice location rows displayed by the panel.
	 *
	 * @param sliceCount number of slice locations.
	 * @param manual     if true, has been set manually.
	 */
	void setSliceCount(final int sliceCount,
					   final boolean manual)
	{
		// when set manually, the spinner holds the slice count
		int theSliceCount = sliceCount;
		// With manual setting on, the spinner holds the count. A manual call writes sliceCount
		// into it, and any other call ignores sliceCount and uses the spinner value.
		if (this.manualSlicesCheckBox.isSelected())
		{
			if (manual)
			{
				// A changed value notifies the spinner's change listeners, so the roaming response
				// and slice locations are refreshed as well.
				this.slicesSpinner.setValue(theSliceCount);
			}
			else
			{
				theSliceCount = (Integer)this.slicesSpinner.getValue();
			}
		}

		int originalSliceCount = this.rows.size();

		// Each new row takes the current list size as its index, so it reads and later saves the
		// preference key for its own position.
		while (this.rows.size() < theSliceCount)
		{
			SliceSegmentsRow segmentSpecifier = new SliceSegmentsRow(this, this.preferences, this.rows.size());
			this.rows.add(segmentSpecifier);
			GridBagConstrainer.constrain(this.segmentsPanel,
										 segmentSpecifier,
										 0, GridBagConstraints.RELATIVE,
										 1, 1,
										 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
										 1.0, 0.0,
										 0, 0, 0, 0);
		}

		// remove trailing rows if necessary
		while (this.rows.size() > theSliceCount)
		{
			// Rows are removed from the end only, so the remaining rows keep their indices and
			// preference keys. The component is detached while the list still holds its reference.
			this.segmentsPanel.remove(this.rows.get(this.rows.size()-1));
			this.rows.remove(this.rows.size()-1);
		}

		// The frame is repacked only when the row count actually changed. A count of zero or less
		// removes every row.
		if (theSliceCount != originalSliceCount)
		{
			this.frame.pack();
			this.frame.repaint();
			this.frame.imageDisplayer.setBusy(false);
		}
	}

	/*----------------------------------------------------------- PreferencesSettable interface --*/

	/**
	 * Set all of the parameters in this dialog to default values.
	 */
	public void setDefaults()
	{
		this.manualSlicesCheckBox.setSelected(DEFAULT_MANUAL_SLICES);
		this.slicesSpinner.setValue(MIN_SLICES);

		// Per-row segment counts are reset only while an analysis exists.
		if (owner.analysis != null)
		{
			for (SliceSegmentsRow row : this.rows)
			{
				row.resetSegments();
			}
		}
	}

	/**
	 * Save the current preferences to persistent store.
	 *
	 * @param preferences the java.util.prefs.Preferences object to be saved.
	 */
	public void savePreferences(final Preferences preferences)
	{
		// manually set slices
		preferences.putBoolean(MANUAL_SLICES_KEY, this.manualSlicesCheckBox.isSelected());
		preferences.putInt(N_SLICES_KEY, (Integer)this.slicesSpinner.getValue());

		// Each row writes its count under its own indexed key, and only while an analysis exists.
		if (owner.analysis != null)
		{
			for (SliceSegmentsRow row : this.rows)
			{
				row.saveSegments(preferences);
			}
		}
	}

	/*-------------------------------------------- utility methods --*/

	/**
	 * Display an error dialog.
	 *
	 * @param message the error message string to be displayed.
	 */
	public void showError(final String message)
	{
		this.frame.showError(message);
	}

	private boolean readManualSlices(Preferences preferences)
	{
		return preferences.getBoolean(MANUAL_SLICES_KEY, DEFAULT_MANUAL_SLICES);
	}

	private int readSlices(Preferences preferences)
	{
		return preferences.getInt(N_SLICES_KEY, MIN_SLICES);
	}

	int readSegments(Preferences preferences, int index)
	{
		// The key is the base name followed by the row index, so row 2 uses "nSegments2". A row
		// with no stored value gets DEFAULT_SEGMENTS.
		return preferences.getInt(N_SEGMENTS_KEY + Integer.toString(index), DEFAULT_SEGMENTS);
	}

	void writeSegments(Preferences preferences, int index, int nSegments)
	{
		preferences.putInt(N_SEGMENTS_KEY + Integer.toString(index), nSegments);
	}
}
