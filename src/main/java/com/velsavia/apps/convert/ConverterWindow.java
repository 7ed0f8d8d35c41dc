/*
 * Shows the Storage Server's settings, lets the user start and stop the server, and shows its
 * messages. Field initialisers copy the current values from StorageServer, DatabaseConnector and
 * the stored preferences into plain fields, and each value gets a read-only text field or label
 * beside it. The constructor lays these out as rows of label, value and optional button, then adds
 * the start button, the output area, the status field and Close. toggleServer starts the server
 * with the window's database and logging flags, or stops it. saveSettings writes the plain fields
 * back to preferences and to StorageServer.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.db.DatabaseConnector;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The window of the DICOM Storage Server: its settings, starting and stopping it, and its messages.
 */
public class ConverterWindow extends JFrame
{
	/**
	 * The initialisers run in declaration order, so each value field must be assigned before the
	 * text field or label that reads it; swapping the pairs would read a null or zero value.
	 */
	File dataDirectory = StorageServer.getDataDirectory();
	final JTextField dataDirectoryField = field(this.dataDirectory.getPath());
	int port = StorageServer.getPort();
	final JTextField portField = field(Integer.toString(this.port));
	int timeout = StorageServer.getTimeout();
	final JTextField timeoutField = field(Integer.toString(this.timeout));
	boolean databaseEnabled = DatabaseConnector.isDatabaseEnabled();
	final JLabel databaseLabel = new JLabel(this.databaseEnabled ? "Enabled" : "Disabled");
	/**
	 * The three database lines each call getInstance(null) and read databaseName, databaseDir and
	 * port from the result.
	 */
	String databaseName = DatabaseConnector.getInstance(null).databaseName;
	final JTextField databaseNameField = field(this.databaseName);
	final JButton databaseNameButton = new JButton("Change ...");
	final JTextField databaseDirectoryField = field(DatabaseConnector.getInstance(null).databaseDir.getPath());
	final JButton databaseDirectoryButton = new JButton("Change ...");
	int databasePort = DatabaseConnector.getInstance(null).port;
	final JTextField databasePortField = field(Integer.toString(this.databasePort));
	final JButton databasePortButton = new JButton("Change ...");
	/**
	 * Reads the same "logging" key that saveSettings writes, defaulting to enabled when the key is
	 * not stored.
	 */
	boolean loggingEnabled = StorageServer.PREFS.getBoolean("logging", true);
	final JLabel loggingLabel = new JLabel(this.loggingEnabled ? "Enabled" : "Disabled");
	/**
	 * debugStatus runs during field initialisation, before the constructor body, and asks
	 * DicomDebugDialog for its current state.
	 */
	final JLabel debugLabel = new JLabel(this.debugStatus());

	/**
	 * The server's messages, while logging is enabled.
	 */
	final JTextArea outputArea = new JTextArea(12, 60);

	/**
	 * The button text starts as "Start server"; toggleServer switches it after each successful
	 * start or stop.
	 */
	private final JButton startButton = new JButton("Start server");
	private final JTextField statusField = new JTextField();

	/**
	 * Make the window.
	 */
	public ConverterWindow()
	{
		super("DICOM Storage Server");
		this.setIconImages(ConverterIcons.getImages());
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.outputArea.setEditable(false);
		this.statusField.setEditable(false);
		Container pane = this.getContentPane();
		pane.setLayout(new GridBagLayout());
		// addRow returns the next free row, so each call places its row directly under the
		// previous one.
		int row = 0;
		// The AE title row gets a null button, and addRow then leaves the third column empty.
		row = this.addRow(pane, row, "AE title: ", field(StorageServer.getTitle()), null);
		row = this.addRow(pane, row, "Image storage directory: ", this.dataDirectoryField, button(new DataDirectoryAction(this)));
		row = this.addRow(pane, row, "Port: ", this.portField, button(new PortAction(this)));
		row = this.addRow(pane, row, "Timeout (seconds): ", this.timeoutField, button(new TimeoutAction(this)));
		// Toggle rows pass their own button text; the single-argument button overload labels a
		// button "Change ...".
		row = this.addRow(pane, row, "Database storage: ", this.databaseLabel, button(new DatabaseToggleAction(this), "Toggle"));
		this.databaseNameButton.addActionListener(new DatabaseNameAction(this));
		row = this.addRow(pane, row, "Database name: ", this.databaseNameField, this.databaseNameButton);
		this.databaseDirectoryButton.addActionListener(e -> this.chooseDatabaseDirectory());
		row = this.addRow(pane, row, "Database directory: ", this.databaseDirectoryField, this.databaseDirectoryButton);
		this.databasePortButton.addActionListener(new DatabasePortAction(this));
		row = this.addRow(pane, row, "Database port: ", this.databasePortField, this.databasePortButton);
		row = this.addRow(pane, row, "Logging: ", this.loggingLabel, button(new LoggingToggleAction(this), "Toggle"));
		row = this.addRow(pane, row, "Debug logging: ", this.debugLabel, button(new DebugLoggingAction(this), "Set ..."));
		// These six controls are enabled only when database storage was enabled when the window
		// was built.
		for (java.awt.Component c : new java.awt.Component[] {this.databaseNameField, this.databaseNameButton,
				this.databaseDirectoryField, this.databaseDirectoryButton, this.databasePortField, this.databasePortButton})
			c.setEnabled(this.databaseEnabled);
		this.startButton.addActionListener(e -> this.toggleServer());
		// The start button and the output area span all three columns; the output area alone gets
		// weight 1.0 both ways, so it takes up any extra space when the window is resized.
		GridBagConstrainer.constrain(pane, this.startButton, 0, row++, 3, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 4, 0, 4, 0);
		GridBagConstrainer.constrain(pane, new JScrollPane(this.outputArea), 0, row++, 3, 1,
				GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> this.dispose());
		// The status field spans the label and value columns, leaving the button column for Close,
		// which is anchored east.
		GridBagConstrainer.constrain(pane, this.statusField, 0, row, 2, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(pane, closeButton, 2, row, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		this.pack();
		this.setLocationRelativeTo(null);
		// The first status reflects whether the server is already running when the window opens.
		this.showStatus(StorageServer.isRunning() ? "server running" : "server stopped");
	}

	/**
	 * Every value field is read-only with 30 columns, so values change only through the buttons
	 * beside them.
	 */
	private static JTextField field(String text)
	{
		JTextField field = new JTextField(text, 30);
		field.setEditable(false);
		return field;
	}

	private static JButton button(ActionListener listener)
	{
		return button(listener, "Change ...");
	}

	private static JButton button(ActionListener listener, String text)
	{
		JButton button = new JButton(text);
		button.addActionListener(listener);
		return button;
	}

	/**
	 * Lays out three columns: the label (column 0), the value (column 1, which alone stretches
	 * horizontally) and an optional button (column 2). Worked example: a call with row 4 fills row
	 * 4 and returns 5.
	 */
	private int addRow(Container pane, int row, String label, java.awt.Component value, java.awt.Component button)
	{
		GridBagConstrainer.constrain(pane, new JLabel(label), 0, row, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 2);
		GridBagConstrainer.constrain(pane, value, 1, row, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 2);
		if (button != null)
			GridBagConstrainer.constrain(pane, button, 2, row, 1, 1,
					GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		return row + 1;
	}

	private void chooseDatabaseDirectory()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select the database directory");
		// Only an approved choice changes DatabaseConnector and the field; closing the dialog or
		// cancelling just reports "cancelled".
		if (chooser.showDialog(this, "Select directory") == JFileChooser.APPROVE_OPTION)
		{
			DatabaseConnector.setDatabaseDirectory(chooser.getSelectedFile());
			this.databaseDirectoryField.setText(chooser.getSelectedFile().getPath());
			this.showStatus("database directory set to " + chooser.getSelectedFile());
		}
		else
			this.showStatus("cancelled");
	}

	/**
	 * Start the server with the settings shown, or stop it.
	 */
	void toggleServer()
	{
		// When the server is running this method stops it and returns without touching the
		// settings; otherwise it starts the server.
		if (StorageServer.isRunning())
		{
			StorageServer.stop();
			this.startButton.setText("Start server");
			this.showStatus("server stopped");
			return;
		}
		try
		{
			// The output area receives server messages only while logging is enabled; otherwise
			// null is passed.
			StorageServer.start(this.databaseEnabled, this.loggingEnabled ? this.outputArea : null, false);
			this.startButton.setText("Stop server");
			this.showStatus("server " + StorageServer.getTitle() + " listening on port " + StorageServer.getPort());
		}
		catch (Exception e)
		{
			// A failed start leaves the button on "Start server" and reports the exception's
			// message in a dialog and the status field.
			this.showError(e.getMessage());
		}
	}

	/**
	 * Save the settings shown, and pass them to the server for its next start.
	 */
	void saveSettings()
	{
		// Writes the window's plain fields, not the text in the fields, under the keys that are
		// read back when the window is built; logging is only stored, while the other three values
		// are also passed to StorageServer.
		StorageServer.PREFS.put("dataDirectory", this.dataDirectory.getPath());
		StorageServer.PREFS.putInt("port", this.port);
		StorageServer.PREFS.putInt("timeout", this.timeout);
		StorageServer.PREFS.putBoolean("logging", this.loggingEnabled);
		StorageServer.setDataDirectory(this.dataDirectory);
		StorageServer.setPort(this.port);
		StorageServer.setTimeout(this.timeout);
	}

	/**
	 * Describe the state of the debug logging of the DICOM protocol.
	 *
	 * @return "Enabled" or "Disabled".
	 */
	String debugStatus()
	{
		// The label text is computed once, at construction, so it stays the same until something
		// sets debugLabel again.
		return com.velsavia.dicom.DicomDebugDialog.isDebugLogging() ? "Enabled" : "Disabled";
	}

	/**
	 * Show a message in the status field.
	 *
	 * @param message the message.
	 */
	void showStatus(String message)
	{
		// The prefix marks every message as coming from the Storage Server.
		this.statusField.setText("Storage Server: " + message);
	}

	/**
	 * Show an error in a dialog and in the status field.
	 *
	 * @param message the error.
	 */
	void showError(String message)
	{
		// A modal dialog blocks until dismissed, and the same message then stays in the status
		// field.
		JOptionPane.showMessageDialog(this, "Error: " + message + ".", "Error!", JOptionPane.ERROR_MESSAGE);
		this.showStatus("ERROR: " + message);
	}
}
