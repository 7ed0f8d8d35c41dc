/*
 * Obtains a time-limited licence from a licence server in one TCP exchange. acquireFloatingLicense
 * takes the server's host and port from LicenseDialog's setting and this system's first host ID
 * from Platform. It sends one CHECKOUT line and parses the single reply line into a
 * FloatingLicense holding the expiry date and user limit. Otherwise it throws LicenseException
 * with the server's reason or the failure.
 */
package com.velsavia.license;

import com.velsavia.platform.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A licence granted for a time by the licence server named in {@link LicenseDialog}.
 * <p>
 * The client sends the server one line, <code>CHECKOUT program version user hostId</code>, and the server
 * answers with one line: <code>GRANTED dd-MMM-yyyy maxUsers</code> or <code>DENIED reason</code>.
 */
public class FloatingLicense extends License
{
	/** How long to wait for the server, in milliseconds. */
	private static final int TIMEOUT_MS = 10000;

	/** The server that granted this licence, as <code>host:port</code>. */
	private final String server;

	/**
	 * Private, so instances come only from a GRANTED reply in acquireFloatingLicense.
	 */
	private FloatingLicense(String programName, String version, Date expiryDate, String hostId, int maxUsers, String server)
	{
		super(programName, version, expiryDate, hostId, maxUsers);
		this.server = server;
	}

	/**
	 * Asks the licence server for a floating licence.
	 *
	 * @param programName name of the program for which a licence is requested.
	 * @param version     version of the program for which a licence is requested.
	 * @return the licence the server granted.
	 * @throws LicenseException if no server is set or it cannot be reached, or the server refuses.
	 */
	public static FloatingLicense acquireFloatingLicense(String programName, String version) throws LicenseException
	{
		InetAddress host;
		try
		{
			host = LicenseDialog.getServerHost();
		}
		catch (UnknownHostException e)
		{
			// Raised when the stored host name cannot be resolved to an address.
			throw new LicenseException("unknown license server host " + e.getMessage());
		}
		if (host == null)
			throw new LicenseException("no license server is set");
		int port = LicenseDialog.getServerPort();
		// Host and port are kept as one string for error messages and for getServer.
		String server = host.getHostName() + ":" + port;

		String hostId;
		try
		{
			List<String> hostIDs = Platform.getHostIDs();
			hostId = hostIDs.get(0);
		}
		catch (IOException e)
		{
			throw new LicenseException("could not get this system's Host ID: " + e.getMessage());
		}

		String reply;
		try (Socket socket = new Socket())
		{
			// The same timeout bounds both the connect and each read, so a server that is
			// unreachable or silent fails after about ten seconds instead of blocking.
			socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			PrintWriter out = new PrintWriter(writer, true);
			// print with an explicit \n keeps the line ending the same on every platform. The
			// flush is needed because PrintWriter's autoflush acts only on println, printf and
			// format.
			out.print("CHECKOUT " + programName + " " + version + " " + System.getProperty("user.name") + " " + hostId + "\n");
			out.flush();
			// Only the first line of the reply is read; try-with-resources closes the socket once
			// it has arrived.
			reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
		catch (IOException e)
		{
			throw new LicenseException("could not reach license server " + server + ": " + e.getMessage());
		}

		if (reply == null)
			throw new LicenseException("license server " + server + " closed the connection");
		// Splitting into at most three words keeps the rest of the line in the third. For a
		// GRANTED reply with a date and a user count of 5, words[1] is the date and words[2] is 5.
		String[] words = reply.trim().split("\\s+", 3);
		if (words[0].equals("GRANTED") && words.length == 3)
		{
			try
			{
				// Locale.US makes the month abbreviation parse as English whatever the default
				// locale is.
				Date expiryDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).parse(words[1]);
				return new FloatingLicense(programName, version, expiryDate, hostId, Integer.parseInt(words[2].trim()), server);
			}
			catch (ParseException | NumberFormatException e)
			{
				throw new LicenseException("license server " + server + " sent a bad reply: " + reply);
			}
		}
		if (words[0].equals("DENIED"))
			throw new LicenseException("license server " + server + " refused: " + reply.trim().substring("DENIED".length()).trim());
		throw new LicenseException("license server " + server + " sent a bad reply: " + reply);
	}

	/**
	 * Gets the server that granted this licence.
	 *
	 * @return the server, as <code>host:port</code>.
	 */
	public String getServer()
	{
		return this.server;
	}
}
