/*
 * Opens a listening socket and produces one ConnectionHandler for each accepted connection. The
 * caller loops on accept and then runs serve on each handler, on whatever thread it chooses. The
 * server holds the settings that every handler reads: AE title, timeout, data directory, database,
 * service provider and message stream. close stops listening without affecting connections already
 * accepted.
 */
package com.velsavia.dicom.server;

import com.velsavia.dicom.DicomException2;
import com.velsavia.dicom.db.DatabaseConnector;
import com.velsavia.dicom.services.ServiceProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A DICOM storage server: it listens on a TCP port for associations of remote application
 * entities, and hands each one to a {@link ConnectionHandler}.
 */
public final class DicomServer
{
	/** The AE title of the server. */
	final String title;
	/** The timeout of a connection (seconds). */
	final int timeout;
	/** The directory where received images are stored. */
	final File dataDir;
	/** The database where received images are entered, or null. */
	final DatabaseConnector database;
	/** The services provided. */
	final ServiceProvider serviceProvider;
	/** Where to report; may be null. */
	final PrintStream messageStream;

	/**
	 * This is bound in create before the server object exists, so every server has an open port
	 * until close.
	 */
	private final ServerSocket serverSocket;

	private DicomServer(String title, ServerSocket serverSocket, int timeout, File dataDir, DatabaseConnector database,
						ServiceProvider serviceProvider, PrintStream messageStream)
	{
		this.title = title;
		this.serverSocket = serverSocket;
		this.timeout = timeout;
		this.dataDir = dataDir;
		this.database = database;
		this.serviceProvider = serviceProvider;
		this.messageStream = messageStream;
	}

	/**
	 * Create a server listening on a port.
	 *
	 * @param title           the AE title of the server.
	 * @param port            the TCP port; 0 for any free port.
	 * @param timeout         the timeout of a connection (seconds).
	 * @param dataDir         the directory where received images are stored.
	 * @param database        the database where received images are entered, or null.
	 * @param serviceProvider the services provided.
	 * @param messageStream   where to report; may be null.
	 * @return the server.
	 * @throws DicomException2 if the port can't be opened.
	 */
	public static DicomServer create(String title, int port, int timeout, File dataDir, DatabaseConnector database,
									 ServiceProvider serviceProvider, PrintStream messageStream)
			throws DicomException2
	{
		try
		{
			// A port of 0 lets the system pick a free port; the log shows the real port through
			// getLocalPort, which getPort also returns.
			ServerSocket serverSocket = new ServerSocket(port);
			if (messageStream != null)
				messageStream.println(title + ": listening on port " + serverSocket.getLocalPort());
			return new DicomServer(title, serverSocket, timeout, dataDir, database, serviceProvider, messageStream);
		}
		catch (IOException e)
		{
			// A bind failure, such as a port already in use, comes out as DicomException2, and no
			// server is created.
			throw new DicomException2("could not listen on port " + port + ": " + e.getMessage());
		}
	}

	/**
	 * Wait for the next connection.
	 *
	 * @return the handler of the connection.
	 * @throws IOException if the server is closed, or the connection fails.
	 */
	public ConnectionHandler accept()
			throws IOException
	{
		// This blocks until a connection arrives; after close, it throws instead.
		Socket socket = this.serverSocket.accept();
		// The timeout is in seconds and setSoTimeout takes milliseconds, so 30 gives 30000; a
		// timeout of 0 means reads never time out.
		socket.setSoTimeout(this.timeout * 1000);
		// The handler only stores the socket; nothing is read until its serve is called.
		return new ConnectionHandler(this, socket);
	}

	/**
	 * Get the port the server listens on.
	 *
	 * @return the port.
	 */
	public int getPort()
	{
		return this.serverSocket.getLocalPort();
	}

	/**
	 * Stop listening.
	 *
	 * @throws IOException if the port can't be closed.
	 */
	public void close()
			throws IOException
	{
		this.serverSocket.close();
	}
}
