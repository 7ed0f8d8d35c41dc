/*
 * STAND-IN: this is not the licence server of the product. It stands for the outside licence server that
 * grants floating licences (see com.velsavia.license.FloatingLicense), which cannot be had. It speaks the
 * client's one-line protocol and ALWAYS REFUSES: it grants no licence to any program, whatever it is asked.
 */
package com.velsavia.license.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A licence server that refuses every request. It listens on this machine only.
 * Start it with <code>java com.velsavia.license.server.LicenseServer [port]</code>, and point the client at
 * it with <code>-Dlicense.server=localhost:port</code>.
 */
public final class LicenseServer implements Runnable
{
	private final ServerSocket serverSocket;

	/**
	 * Opens the server's socket on this machine.
	 *
	 * @param port the port, or 0 for any free port.
	 * @throws IOException if the socket cannot be opened.
	 */
	public LicenseServer(int port) throws IOException
	{
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/**
	 * Gets the port the server listens on.
	 *
	 * @return the port.
	 */
	public int getPort()
	{
		return this.serverSocket.getLocalPort();
	}

	/**
	 * Answers requests until the socket is closed.
	 */
	@Override
	public void run()
	{
		while (!this.serverSocket.isClosed())
		{
			try (Socket socket = this.serverSocket.accept())
			{
				String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
				String[] words = request == null ? new String[0] : request.trim().split("\\s+");
				if (words.length >= 3 && words[0].equals("CHECKOUT"))
					out.print("DENIED no floating license for " + words[1] + " v. " + words[2] + " is available on this server\n");
				else
					out.print("DENIED bad request\n");
				out.flush();
			}
			catch (IOException e)
			{
				// the socket was closed, or a client went away: go on until closed
			}
		}
	}

	/**
	 * Stops the server.
	 *
	 * @throws IOException if the socket cannot be closed.
	 */
	public void close() throws IOException
	{
		this.serverSocket.close();
	}

	/**
	 * Runs the server.
	 *
	 * @param args the port, 7370 if not given.
	 * @throws IOException if the socket cannot be opened.
	 */
	public static void main(String[] args) throws IOException
	{
		LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 7370);
		System.out.println("License server stand-in (refuses every request) listening on port " + server.getPort());
		server.run();
	}
}
