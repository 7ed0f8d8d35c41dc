/*
 * Lets the user set the licence server, and resolves that setting for the rest of the licence
 * code. A non-blank system property wins over the value stored in the user's preferences, so while
 * it is set the values the dialog saves are stored but not used. getServer, getServerHost and
 * getServerPort read the setting afresh on each call. The dialog is modal; after it hides,
 * wasCancelled tells whether OK stored new values.
 */
package com.velsavia.license;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The dialog in which the user names the licence server that grants floating licences, and the setting
 * it keeps: the server is <code>host[:port]</code>, from the system property {@value #serverProperty}
 * or else from the user's preferences.
 */
public class LicenseDialog extends JDialog
{
	/**
	 * Name of the Java system property that names the licence server, as <code>host[:port]</code>.
	 * It overrides the server kept in the preferences.
	 */
	public static final String serverProperty = "license.server";

	/**
	 * The port of the licence server when none is given.
	 */
	public static final int defaultPort = 7370;

	/**
	 * Key in the <code>Preferences</code> of the licence server.
	 */
	private static final String serverKey = "licenseServer";

	/** The field for the server's host name. */
	private final JTextField hostField = new JTextField(20);

	/** The field for the server's port. */
	private final JTextField portField = new JTextField(6);

	/** Set unless the user pressed OK. */
	private boolean cancelled = true;

	/**
	 * Creates the modal dialog, filled with the current server.
	 *
	 * @param owner the owner of the dialog, or null.
	 */
	public LicenseDialog(JDialog owner)
	{
		// true makes the dialog modal, so setVisible(true) blocks the caller until OK or Cancel
		// hides it.
		super(owner, "Connect to License Server", true);
		String server = getServer();
		// With no server set, the host field is empty and the port field shows defaultPort.
		this.hostField.setText(server == null ? "" : hostOf(server));
		this.portField.setText(Integer.toString(server == null ? defaultPort : portOf(server)));

		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> {
			String host = this.hostField.getText().trim();
			String port = this.portField.getText().trim();
			Preferences prefs = Preferences.userRoot().node(License.preferencesNodePath);
			// An empty host removes the stored server, so getServer falls back to null. An empty
			// port stores the host alone, which portOf later reads as defaultPort, as it does any
			// port that is not a number.
			if (host.isEmpty())
				prefs.remove(serverKey);
			else
				prefs.put(serverKey, port.isEmpty() ? host : host + ":" + port);
			// cancelled is cleared before hiding, so the caller, unblocked by setVisible(false),
			// sees the result.
			this.cancelled = false;
			this.setVisible(false);
		});
		JButton cancelButton = new JButton("Cancel");
		// Cancel only hides the dialog: cancelled stays true and the preferences are unchanged.
		cancelButton.addActionListener(e -> this.setVisible(false));

		JPanel panel = new JPanel(new GridBagLayout());
		// Labels sit in column 0, the fields span columns 1 and 2, and OK and Cancel sit side by
		// side in row 2. Only the host field and OK's column take extra width.
		GridBagConstrainer.constrain(panel, new JLabel("License server:"), 0, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 5, 5, 5, 5);
		GridBagConstrainer.constrain(panel, this.hostField, 1, 0, 2, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 5, 5, 5, 5);
		GridBagConstrainer.constrain(panel, new JLabel("Port:"), 0, 1, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 5, 5, 5, 5);
		GridBagConstrainer.constrain(panel, this.portField, 1, 1, 2, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 5, 5, 5, 5);
		GridBagConstrainer.constrain(panel, okButton, 1, 2, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 0.0, 5, 5, 5, 5);
		GridBagConstrainer.constrain(panel, cancelButton, 2, 2, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 5, 5, 5, 5);
		this.setContentPane(panel);
		this.pack();
		this.setLocationRelativeTo(owner);
	}

	/**
	 * Tells whether the user closed the dialog without pressing OK.
	 *
	 * @return true if the dialog was cancelled.
	 */
	public boolean wasCancelled()
	{
		return this.cancelled;
	}

	/**
	 * Gets the licence server that is set, as <code>host[:port]</code>.
	 *
	 * @return the server, or null if none is set.
	 */
	static String getServer()
	{
		String server = System.getProperty(serverProperty);
		// A blank value counts as unset at both levels, and the result is trimmed.
		if (server == null || server.trim().isEmpty())
			server = Preferences.userRoot().node(License.preferencesNodePath).get(serverKey, null);
		return (server == null || server.trim().isEmpty()) ? null : server.trim();
	}

	/**
	 * Gets the address of the licence server that is set.
	 *
	 * @return the server's address, or null if no server is set.
	 * @throws UnknownHostException if the server's host cannot be found.
	 */
	public static InetAddress getServerHost() throws UnknownHostException
	{
		String server = getServer();
		// getByName resolves the host name, which may need a name lookup, and throws
		// UnknownHostException when that fails.
		return server == null ? null : InetAddress.getByName(hostOf(server));
	}

	/**
	 * Gets the port of the licence server that is set.
	 *
	 * @return the server's port.
	 */
	static int getServerPort()
	{
		String server = getServer();
		return server == null ? defaultPort : portOf(server);
	}

	/**
	 * Everything before the final colon is the host, so lic:8000 gives lic, and a value with no
	 * colon is all host.
	 */
	private static String hostOf(String server)
	{
		int colon = server.lastIndexOf(':');
		return colon < 0 ? server : server.substring(0, colon);
	}

	/**
	 * Returns the number after the last colon, or defaultPort when there is no colon or that text
	 * is not an integer: host:8000 gives 8000, and host:abc gives defaultPort.
	 */
	private static int portOf(String server)
	{
		int colon = server.lastIndexOf(':');
		try
		{
			return colon < 0 ? defaultPort : Integer.parseInt(server.substring(colon + 1).trim());
		}
		catch (NumberFormatException e)
		{
			return defaultPort;
		}
	}
}
