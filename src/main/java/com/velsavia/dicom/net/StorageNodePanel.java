/*
 * Edits one storage node through three text fields, laid out in rows of label and field, and
 * converts between their text and a StorageNode. For an internal node the host is fixed to
 * localhost and is never overwritten, so only the title and port come from the user.
 * getStorageNode leaves all validation to the StorageNode constructor, and treats a blank title
 * and port as no node at all.
 */
package com.velsavia.dicom.net;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel to configure a {@link StorageNode}: AE title, host and port.
 */
public final class StorageNodePanel extends JPanel
{
	private final JTextField titleField = new JTextField(16);
	private final JTextField hostField = new JTextField(16);
	private final JTextField portField = new JTextField(6);

	/**
	 * @param external true for a node on another machine, whose host can be edited; an internal
	 *                 node runs on this machine.
	 */
	public StorageNodePanel(boolean external)
	{
		super(new GridBagLayout());
		if (!external)
		{
			// The fixed host is set here and kept by setStorageNode, which skips a host field that
			// can't be edited.
			this.hostField.setText("localhost");
			this.hostField.setEditable(false);
		}
		int gridy = 0;
		// Each row puts its label in column 0 without stretching and its field in column 1 with
		// weightx 1.0, so only the fields widen with the panel; gridy counts the rows 0 to 2.
		for (Object[] row : new Object[][] {{"AE title: ", this.titleField}, {"Host: ", this.hostField},
				{"Port: ", this.portField}})
		{
			GridBagConstrainer.constrain(this, new JLabel((String) row[0]), 0, gridy, 1, 1,
					GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, (JTextField) row[1], 1, gridy++, 1, 1,
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		}
	}

	/**
	 * Show a node in the panel.
	 *
	 * @param node the node, or null to clear the panel.
	 */
	public void setStorageNode(StorageNode node)
	{
		this.titleField.setText(node == null ? "" : node.aeTitle);
		if (this.hostField.isEditable())
			this.hostField.setText(node == null ? "" : node.host);
		this.portField.setText(node == null ? "" : Integer.toString(node.port));
	}

	/**
	 * Get the node in the panel.
	 *
	 * @return the node, or null if the panel is empty.
	 * @throws InvalidArgumentException if the values are not a valid node.
	 */
	public StorageNode getStorageNode()
			throws InvalidArgumentException
	{
		// Only the title and port decide emptiness, because an internal panel's host always holds
		// localhost; a panel with only a host typed in still returns null.
		if (this.titleField.getText().trim().length() == 0 && this.portField.getText().trim().length() == 0)
			return null;
		try
		{
			// The title and host are passed untrimmed because the constructor trims them; the port
			// is trimmed here because Integer.parseInt would reject surrounding spaces.
			return new StorageNode(this.titleField.getText(), this.hostField.getText(),
					Integer.parseInt(this.portField.getText().trim()));
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid port \"" + this.portField.getText() + "\"");
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// JPanel.setEnabled does not pass the state on to child components, so each field is set
		// as well.
		super.setEnabled(enabled);
		this.titleField.setEnabled(enabled);
		this.hostField.setEnabled(enabled);
		this.portField.setEnabled(enabled);
	}
}
