/*
 * Holds the settings of the application's single DICOM storage server in static fields, and starts
 * and stops its ServerThread. The title and port come from the internal storage node of the DICOM
 * preferences when there is one, and stored preferences can override the port and timeout. The
 * setters change only these fields, which the next start reads. Every method synchronises on the
 * class, so start, stop and the setters never interleave, and at most one server thread is kept.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomException2;
import com.velsavia.dicom.DicomInitException;
import com.velsavia.dicom.DicomPreferences;
import com.velsavia.dicom.net.StorageNode;
import com.velsavia.dicom.services.ServiceProvider;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JTextArea;


/**
 * The DICOM storage server of this application: its settings, and starting and stopping it.
 */
public final class StorageServer
{
	/**
	 * Preferences node of the server settings.
	 */
	static final Preferences PREFS = Preferences.userRoot().node("/com/velsavia/apps/convert/StorageServer");

	/**
	 * The internal Storage Server node of the DICOM preferences, or null: it gives the AE title, and the port
	 * until one is set in the server's window.
	 */
	private static final StorageNode INTERNAL_NODE = DicomPreferences.getInternalStorageNode();

	/**
	 * With no internal node the title is JIMSTORE and the port is 11112 unless a port is stored;
	 * the timeout defaults to 30 seconds and the data directory to the working directory.
	 */
	private static String title = INTERNAL_NODE == null ? "JIMSTORE" : INTERNAL_NODE.aeTitle;
	private static int port = PREFS.getInt("port", INTERNAL_NODE == null ? 11112 : INTERNAL_NODE.port);
	private static int timeout = PREFS.getInt("timeout", 30);
	private static File dataDirectory = new File(PREFS.get("dataDirectory", System.getProperty("user.dir")));

	/**
	 * The running server, or null.
	 */
	private static ServerThread serverThread = null;

	private StorageServer()
	{
	}

	static synchronized String getTitle()
	{
		return title;
	}

	static synchronized int getPort()
	{
		return port;
	}

	static synchronized int getTimeout()
	{
		return timeout;
	}

	static synchronized File getDataDirectory()
	{
		return dataDirectory;
	}

	/**
	 * Set the AE title of the server, for its next start.
	 */
	static synchronized void setTitle(String newTitle)
	{
		title = newTitle;
	}

	/**
	 * Set the directory where received images are stored.
	 */
	static synchronized void setDataDirectory(File directory)
	{
		dataDirectory = directory;
	}

	/**
	 * Set the port of the server, for its next start.
	 */
	static synchronized void setPort(int newPort)
	{
		port = newPort;
	}

	/**
	 * Set the timeout of connections (seconds), for its next start.
	 */
	static synchronized void setTimeout(int newTimeout)
	{
		timeout = newTimeout;
	}

	/**
	 * Start the server with the current settings.
	 *
	 * @param databaseEnabled true to enter received images in the database.
	 * @param output          where to show messages, or null.
	 * @param verbose         true to write messages to standard output when there is no output area.
	 * @return the server thread.
	 * @throws DicomException2          if the port can't be opened.
	 * @throws DicomInitException       if the database can't be opened.
	 * @throws InvalidArgumentException if a setting is not valid.
	 */
	static synchronized ServerThread start(boolean databaseEnabled, JTextArea output, boolean verbose)
			throws DicomException2, DicomInitException, InvalidArgumentException
	{
		// Stopping first closes any previous server's port, so a restart on the same port can bind
		// it again, and the old thread is not left running without a reference.
		stop();
		serverThread = new ServerThread(title, port, timeout, dataDirectory, databaseEnabled, null, null, null,
				new ServiceProvider(null, null), output, verbose);
		serverThread.start();
		return serverThread;
	}

	/**
	 * Stop the server, if it runs.
	 */
	static synchronized void stop()
	{
		if (serverThread != null)
		{
			// the thread stops once its accept returns, which closing the port makes it do at once
			serverThread.interrupt();
			try
			{
				if (serverThread.server != null)
					serverThread.server.close();
			}
			catch (IOException ignored)
			{
			}
			// The field is cleared without waiting for the thread to end, so isRunning reports
			// false at once.
			serverThread = null;
		}
	}

	/**
	 * Returns whether the server runs.
	 *
	 * @return true if it runs.
	 */
	static synchronized boolean isRunning()
	{
		// A thread that has ended by itself counts as not running, since isAlive is checked as
		// well.
		return serverThread != null && serverThread.isAlive();
	}
}
