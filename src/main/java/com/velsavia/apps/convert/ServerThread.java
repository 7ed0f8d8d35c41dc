package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomException2;
import com.velsavia.dicom.DicomInitException;
import com.velsavia.dicom.db.DatabaseConnector;
import com.velsavia.dicom.server.ConnectionHandler;
import com.velsavia.dicom.server.DicomServer;
import com.velsavia.dicom.services.ServiceProvider;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.JTextAreaOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JTextArea;

/**
 * A Thread which listens for connection requests from remote
 * DICOM Application Entities.
 *
 */
class ServerThread extends Thread
{
	// Private fields

	DicomServer server;

	private final ServiceProvider serviceProvider;

	/**
	 * This flag is checked only between passes of the accept loop. A stop therefore takes effect
	 * only after the current accept returns.
	 */
	boolean stopRequested = false;

	/**
	 * The database manager responsible for putting files into the database.
	 */
	private final DatabaseConnector databaseManager;

	/**
	 * Constructor.
	 * @param title the server title
	 * @param port the TCP port at which the server is listening.
	 * @param timeout server timeout (seconds).
	 * @param dataDir the directory in which to store images.
	 * @param databaseEnabled true to enable database storage.
	 * @param databaseName the database name to use.
	 * @param databaseDirectory database directory.
	 * @param databasePort the TCP port at which the database server is listening.
	 * @param serviceProvider the ServiceProvider to use.
	 * @param outputPane where to send output to.
	 * @param verbose true to send output to standard output when there is no output pane.
	 * @throws DicomException2 if the server could not be created.
	 * @throws DicomInitException if the server could not be initialised.
	 * @throws InvalidArgumentException for unacceptable parameters.
	 */
	ServerThread(final String title,
				 final int port,
				 final int timeout,
				 final File dataDir,
				 final boolean databaseEnabled,
				 final String databaseName,
				 final File databaseDirectory,
				 final Integer databasePort,
				 final ServiceProvider serviceProvider,
				 final JTextArea outputPane,
				 final boolean verbose)
	  throws DicomException2, DicomInitException, InvalidArgumentException
	{
		super();
		this.setName(this.getClass().getSimpleName());

		// Each static setting is changed only when its argument is non-null. A null keeps whatever
		// value was set before.
		if (databaseName != null)
			DatabaseConnector.setDatabaseName(databaseName);
		if (databaseDirectory != null)
			DatabaseConnector.setDatabaseDirectory(databaseDirectory);
		if (databasePort != null)
			DatabaseConnector.setDatabasePort(databasePort);
		if (dataDir != null)
			StorageServer.setDataDirectory(dataDir);

		// Output goes to the text pane if there is one, else to standard output when verbose, and
		// otherwise the stream stays null.
		PrintStream messageStream = null;
		if (outputPane != null)
			messageStream = new PrintStream(new JTextAreaOutputStream(outputPane));
		else if (verbose)
			messageStream = System.out;

		// construct the database interface if required
		if (databaseEnabled)
		{
			// An InstantiationException is rethrown as DicomInitException, so no thread exists
			// without its database manager.
			try
			{
				this.databaseManager = DatabaseConnector.createDatabaseManager(messageStream);
			}
			catch (InstantiationException e)
			{
				throw new DicomInitException("error creating Database Manager: " + e.getMessage());
			}
		}
		else
			this.databaseManager = null;

		// construct the server socket
		this.server = DicomServer.create(title,
										 port,
										 timeout,
										 dataDir,
										 databaseManager,
										 serviceProvider,
										 messageStream);
		// This is reached only if server creation did not throw.
		this.serviceProvider = serviceProvider;
	}

	@Override
	public void run()
	{
		try
		{
			// The listener runs one step above minimum priority.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 1);

			while (!stopRequested)
			{
				try
				{
					// start() is called, so each association is served in its own thread and the
					// next accept does not wait for serve to return.
					synchronized (this)
					{
						// wait for the next incoming association
						ConnectionHandler connection = this.server.accept();
						ConnectionThread connectionThread = new ConnectionThread(this, connection);
						connectionThread.setUncaughtExceptionHandler(ErrorReporter.handler);
						connectionThread.start();        // serve this application in its own thread
					}
				}
				catch (IOException e)
				{
					// ignore and keep listening
				}
			}
			try
			{
				// Errors on close are ignored because the thread is ending anyway.
				this.server.close();
			}
			catch (IOException e)
			{
				// don't care
			}
		}
		finally
		{
			// The reference is cleared in finally, so it is null after run ends, even on an
			// unchecked exception.
			this.server = null;
		}
	}

	/**
	 * Interrupt the server thread.
	 * We use a stopRequested flag which is checked by the main server loop.
	 */
	@Override
	public void interrupt()
	{
		// This does not call Thread.interrupt. A thread blocked in accept is not woken and stops
		// only once that accept returns or throws.
		this.stopRequested = true;
	}

}
