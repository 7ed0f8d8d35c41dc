/*
 * Lays out a cost-function combo box, an edge-matching check box and an ROI file selector in a
 * three-row grid. It restores the first two from preferences and shows the selector only while the
 * box is ticked. getROIs reads the ROI file only when edge matching is ticked; otherwise it
 * returns null, which is how callers learn that edge matching is off. Settings are saved and reset
 * through the PreferencesSettable methods, and errors are passed on to the owner.
 */
package com.velsavia.apps.register;

import com.velsavia.io.UnsetFileException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel to choose the registration cost function, and whether the registration matches the edges given by
 * ROIs drawn on the fixed image.
 */
public class EdgeMatchingPanel extends JPanel implements PreferencesSettable
{
	/** The shower of error messages. */
	private final MessageShower owner;

	/** The cost function choice. */
	private final JComboBox<CostFunction> costFunctionCombo = new JComboBox<CostFunction>(CostFunction.values());

	/** Selects edge matching. */
	private final JCheckBox edgeMatchingCheck = new JCheckBox("Match the edges of ROIs");

	/** The file of ROIs for edge matching. */
	private final ROIFileSelectionPanel roiFileSelector;

	/**
	 * Constructor.
	 *
	 * @param owner      the shower of error messages.
	 * @param prefs      the preferences from which the settings are restored.
	 * @param timeSeries true if the ROIs are drawn on one time point of a time series.
	 */
	public EdgeMatchingPanel(final MessageShower owner, final Preferences prefs, final boolean timeSeries)
	{
		this.owner = owner;
		// The selector's prompt says whether the ROIs were drawn on one time point or on the fixed
		// image.
		this.roiFileSelector = new ROIFileSelectionPanel(owner, timeSeries
			? "contains the edge ROIs, drawn on one time point"
			: "contains the edge ROIs, drawn on the fixed image");
		this.costFunctionCombo.setSelectedItem(CostFunction.fromPreferences(prefs, CostFunction.DEFAULT_COST_FUNCTION));
		this.edgeMatchingCheck.setSelected(CostFunction.loadEdgeMatching(prefs, false));
		// Visibility is set here from the restored state because the listener below runs only on
		// later user clicks, not on setSelected.
		this.roiFileSelector.setVisible(this.edgeMatchingCheck.isSelected());
		this.edgeMatchingCheck.addActionListener(e -> this.roiFileSelector.setVisible(this.edgeMatchingCheck.isSelected()));

		this.setBorder(new TitledBorder("Cost function"));
		this.setLayout(new GridBagLayout());
		// The label and combo box share the first row, and the check box and file selector each
		// span both columns in the rows below.
		GridBagConstrainer.constrain(this, new JLabel("Cost function "), 0, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.costFunctionCombo, 1, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.edgeMatchingCheck, 0, 1, 2, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.roiFileSelector, 0, 2, 2, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * @return the selected cost function.
	 */
	public CostFunction getCostFunction()
	{
		return (CostFunction) this.costFunctionCombo.getSelectedItem();
	}

	/**
	 * Reads the ROIs for edge matching.
	 *
	 * @return the ROIs, or null if edge matching is not selected.
	 * @throws UnsetFileException if the ROI file is not set.
	 * @throws IOException        if the ROIs can not be read.
	 */
	public List<ROI> getROIs()
		throws UnsetFileException, IOException
	{
		// The file is read only when the box is ticked, so its exceptions arise only then.
		return this.edgeMatchingCheck.isSelected() ? this.roiFileSelector.getROIs() : null;
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		// Disabling a Swing container does not disable its children, so each control is switched
		// separately.
		super.setEnabled(enabled);
		this.costFunctionCombo.setEnabled(enabled);
		this.edgeMatchingCheck.setEnabled(enabled);
		this.roiFileSelector.setEnabled(enabled);
	}

	@Override
	public void savePreferences(final Preferences prefs)
	{
		// Only the cost function and the check box state are stored; the ROI file choice is not
		// saved by this method.
		CostFunction.storePreferences(this.getCostFunction(), this.edgeMatchingCheck.isSelected(), prefs);
	}

	@Override
	public void setDefaults()
	{
		this.costFunctionCombo.setSelectedItem(CostFunction.DEFAULT_COST_FUNCTION);
		// setSelected fires no action event, so the selector is hidden directly on the next line
		// to match the unticked box.
		this.edgeMatchingCheck.setSelected(false);
		this.roiFileSelector.setVisible(false);
	}

	@Override
	public void showError(final String message)
	{
		// Errors are not shown by this panel; they go straight to the owner given at construction.
		this.owner.showError(message);
	}
}
