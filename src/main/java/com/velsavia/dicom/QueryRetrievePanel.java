/*
 * Edits the DICOM Query/Retrieve preferences: whether to use C-MOVE instead of C-GET, whether
 * C-MOVE retrievals saved to disk go to an external Storage Server, and the internal and external
 * Storage Server nodes. Both check-boxes carry listeners that call updateEnabledStates, which
 * disables every control that depends on a cleared box. loadSettings reads from DicomPreferences
 * and saveSettings writes back to it. resetSettings clears the controls without saving, and both
 * the load and reset paths end by recomputing the enabled states.
 */
package com.velsavia.dicom;

import com.velsavia.dicom.net.StorageNode;
import com.velsavia.dicom.net.StorageNodePanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A panel that allows you to set the preferences for using the Query-Retrieve tool.
 */
class QueryRetrievePanel extends JPanel
{
	private final PreferencesSettable preferences;
	private final JCheckBox useCMoveBox = new JCheckBox("Use C-MOVE, not C-GET in Query-Retrieve operations");
	private final JCheckBox externalStorageBox = new JCheckBox("Use an external Storage Server for C-MOVE operations, when saving to disk");
	private final StorageNodePanel internalStorageNodePanel = new StorageNodePanel(false);
	private final StorageNodePanel externalStorageNodePanel = new StorageNodePanel(true);


	/**
	 * Constructs the panel.
	 *
	 * @param preferences the preferences to be set using the panel.
	 */
	QueryRetrievePanel(final PreferencesSettable preferences)
	{
		this.preferences = preferences;

		this.setBorder(new javax.swing.border.TitledBorder("DICOM Query/Retrieve preferences"));

		this.internalStorageNodePanel.setBorder(new javax.swing.border.TitledBorder("Internal Storage Server node configuration"));
		this.externalStorageNodePanel.setBorder(new javax.swing.border.TitledBorder("External Storage Server node configuration"));

		this.useCMoveBox.setToolTipText("<html>Use C-MOVE operations to transfer images from remote nodes during.<br>Query-Retrieve. This allows you, when saving images to disk, to transfer images<br>to a DICOM Storage Server, either running locally or remotely." +
			"Also, if Query-Retieve us failing, using C-MOVE instead of C-GET may solve the problem.");
		this.useCMoveBox.addActionListener(new QueryRetrieveToggleListener(this));

		this.externalStorageBox.setToolTipText("<html>If you select this option, when retrieving images with Query-Retrieve, and <br>save to disk, the images will be sent to an external Storage Server already running<br>either locally or remotely.<br>" +
			"Retrieving images to a Storage Server in this way comes into effect only when you<br>select \"Save to disk\" in the Query-Retrieve tool.");
		this.externalStorageBox.addActionListener(new StorageServerToggleListener(this));

		this.setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(this, this.useCMoveBox,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this, this.externalStorageBox,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this, this.internalStorageNodePanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this, this.externalStorageNodePanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0,
			0, 0, 0, 0);

		// read in settings last to set appropriate enabled states for buttons
		this.loadSettings();
	} // constructor


	/**
	 * Update enabled states of fields and controls.
	 */
	final void updateEnabledStates()
	{
		// Enabled states form a hierarchy. With C-MOVE cleared, everything below it is disabled
		// whatever the external box holds. With C-MOVE set, the external box and the internal node
		// panel are enabled, and the external node panel is enabled only if the external box is
		// also set. For example, C-MOVE on and external off leaves only the external node panel
		// disabled.
		if (this.useCMoveBox.isSelected())
		{
			this.externalStorageBox.setEnabled(true);
			this.internalStorageNodePanel.setEnabled(true);
			if (this.externalStorageBox.isSelected())
				this.externalStorageNodePanel.setEnabled(true);
			else
				this.externalStorageNodePanel.setEnabled(false);
		}
		else
		{
			this.externalStorageBox.setEnabled(false);
			this.internalStorageNodePanel.setEnabled(false);
			this.externalStorageNodePanel.setEnabled(false);
		}
	} // updateEnabledStates()


	/**
	 * Load settings from the permanent store into the panel.
	 **/
	public void loadSettings()
	{
		this.useCMoveBox.setSelected(DicomPreferences.getUseCMove());
		this.externalStorageBox.setSelected(DicomPreferences.getUseExternalStorageServer());
		this.internalStorageNodePanel.setStorageNode(DicomPreferences.getInternalStorageNode());
		this.externalStorageNodePanel.setStorageNode(DicomPreferences.getExternalStorageNode());
		// This call is needed because setSelected does not fire ActionEvents, so the toggle
		// listeners do not run when values are loaded programmatically.
		this.updateEnabledStates();
	} // loadSettings()


	/**
	 * Save the settings to the permanent store.
	 * The settings are checked for validity.
	 */
	public void saveSettings()
	{
		// The two flags are stored first and unconditionally, before any node is checked, so they
		// are written even when a node is then rejected.
		DicomPreferences.setUseCMove(this.useCMoveBox.isSelected());
		DicomPreferences.setUseExternalStorageServer(this.externalStorageBox.isSelected());

		// Nodes are validated and stored only when C-MOVE is selected, and the external node only
		// when the external box is also selected. Otherwise the node panels are ignored and the
		// stored nodes are left as they were.
		if (this.useCMoveBox.isSelected())
		{
			try
			{
				StorageNode internalStorageNode = this.internalStorageNodePanel.getStorageNode();
				// A null node means the panel holds no configuration, while an invalid one throws
				// InvalidArgumentException. In either case an error is shown and the stored node
				// is not changed.
				if (internalStorageNode == null)
					this.showError("the internal Storage Server node must be configured when using C-MOVE");
				else
					DicomPreferences.setInternalStorageNode(internalStorageNode);
			}
			catch (InvalidArgumentException e)
			{
				this.showError("invalid internal Storage Server node: " + e.getMessage());
			}

			if (this.externalStorageBox.isSelected())
			{
				try
				{
					StorageNode externalStorageNode = this.externalStorageNodePanel.getStorageNode();
					if (externalStorageNode == null)
						this.showError("the external Storage Server node is not configured");
					else
						DicomPreferences.setExternalStorageNode(externalStorageNode);
				}
				catch (InvalidArgumentException e)
				{
					this.showError("invalid external Storage Server node: " + e.getMessage());
				}
			}
		}
	} // saveSettings()


	/**
	 * Set to factory default values.
	 * Does not save the new values - you must call saveSettings() or revertSettings() afterwards.
	 */
	/** Shows an error through the preferences window, when it can show messages. */
	private void showError(final String message)
	{
		// The preferences object is used only here; if it cannot show messages, the error is
		// dropped without being reported.
		if (this.preferences instanceof MessageShower)
			((MessageShower) this.preferences).showError(message);
	}


	/**
	 * Clears both check-boxes and both node panels, then recomputes enabled states, which disables
	 * every control below the C-MOVE box; nothing is saved until saveSettings is called.
	 */
	public void resetSettings()
	{
		this.useCMoveBox.setSelected(false);
		this.externalStorageBox.setSelected(false);
		this.internalStorageNodePanel.setStorageNode((StorageNode)null);
		this.externalStorageNodePanel.setStorageNode((StorageNode)null);
		this.updateEnabledStates();
	} // resetSettings()


} // class QueryRetrievePanel
