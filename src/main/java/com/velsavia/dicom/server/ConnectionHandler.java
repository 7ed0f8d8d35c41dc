/*
 * Runs one association from request to release. It reads the association request from the socket,
 * and either rejects it over the AE titles or accepts the presentation contexts that the service
 * provider supports. It then reads messages one at a time and answers each by its command field.
 * Stores, finds and retrieves go to the server's ServiceProvider, together with its data directory
 * and database. A C-MOVE opens a second association to a known node, while a C-GET sends the
 * images back on the same one. The socket is closed when serve ends, whatever the outcome.
 */
package com.velsavia.dicom.server;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomServiceException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.net.Association;
import com.velsavia.dicom.net.StorageNode;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static com.velsavia.dicom.net.Association.*;

/**
 * Serves one association accepted by a {@link DicomServer}: C-ECHO, C-STORE, C-FIND, C-MOVE and C-GET.
 * <p>
 * An association is refused when it calls another AE title than the server's, or, when the
 * server knows a list of nodes, when its calling AE title is not one of them. Presentation
 * contexts of SOP classes that the service provider does not support are refused.
 */
public final class ConnectionHandler
{
	private final DicomServer server;
	private final Socket socket;

	ConnectionHandler(DicomServer server, Socket socket)
	{
		this.server = server;
		this.socket = socket;
	}

	private void log(String message)
	{
		if (this.server.messageStream != null)
			this.server.messageStream.println(this.server.title + ": " + message);
	}

	/**
	 * Serve the association until it is released or aborted.
	 *
	 * @param sopClass       if not null, the only SOP class accepted.
	 * @param transferSyntax if not null, the only transfer syntax accepted.
	 * @throws DicomServiceException if the association fails.
	 */
	public void serve(Uid sopClass, Uid transferSyntax)
			throws DicomServiceException
	{
		// This stays null until the request has been read, so the catch block only aborts an
		// association that exists.
		Association association = null;
		try
		{
			association = Association.readRequest(this.socket);
			if (!refused(association))
			{
				// A context is accepted when the provider supports its SOP class and, if serve was
				// given a SOP class, when it equals that class.
				association.accept(c -> this.server.serviceProvider.supports(c)
						&& (sopClass == null || sopClass.toString().equals(c)));
				// This runs after accept: each context whose transfer syntax differs from the
				// required one has it set to null.
				if (transferSyntax != null)
					restrictTransferSyntax(association, transferSyntax.toString());
				this.log("association accepted from " + association.getRemoteTitle());
				Association.Message message;
				while ((message = association.receive()) != null)
					this.dispatch(association, message);
				this.log("association released by " + association.getRemoteTitle());
			}
		}
		catch (IOException e)
		{
			if (association != null)
				association.abort();
			throw new DicomServiceException("association failed: " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				// The socket is closed in every case, whether the association was refused,
				// released or failed; an error while closing is ignored so that it can't replace
				// the original exception.
				this.socket.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	/**
	 * Refuse the association if its called or calling AE title is not accepted.
	 *
	 * @return true if it was refused.
	 */
	private boolean refused(Association association)
			throws IOException
	{
		String called = association.getCalledTitle();
		if (!called.equals(this.server.title))
		{
			this.log("association refused: called AE title \"" + called + "\" is not recognised");
			association.reject(1, 1, 7);
			return true;
		}
		// An empty known list lets any calling title in; this check reads the preferences twice.
		if (!StorageNode.getKnownNodes().isEmpty() && StorageNode.findKnownNode(association.getRemoteTitle()) == null)
		{
			this.log("association refused: calling AE title \"" + association.getRemoteTitle() + "\" is not known");
			association.reject(1, 1, 3);
			return true;
		}
		return false;
	}

	private static void restrictTransferSyntax(Association association, String transferSyntax)
	{
		for (String[] context : association.getContexts())
			if (context[1] != null && !context[1].equals(transferSyntax))
				context[1] = null;
	}

	private void dispatch(Association association, Association.Message request)
			throws IOException
	{
		// Responses reuse the request's command field with the RESPONSE bit ORed in, and answer
		// its message ID.
		int field = request.getInt(COMMAND_FIELD);
		int id = request.getInt(MESSAGE_ID);
		String sopClass = request.getString(AFFECTED_SOP_CLASS);
		switch (field)
		{
			case C_ECHO_RQ:
				this.log("C-ECHO from " + association.getRemoteTitle());
				association.send(request.context, response(field, id, sopClass, SUCCESS), null);
				break;
			case C_STORE_RQ:
				// A C-STORE without a data set gets UNABLE_TO_PROCESS without reaching the
				// provider; the reply echoes the affected SOP instance UID.
				int status = request.dataSet == null ? UNABLE_TO_PROCESS
						: this.server.serviceProvider.store(request.dataSet, this.server.dataDir, this.server.database);
				association.send(request.context, command(AFFECTED_SOP_CLASS, sopClass, COMMAND_FIELD, field | RESPONSE,
						RESPONDED_MESSAGE_ID, id, STATUS, status,
						AFFECTED_SOP_INSTANCE, request.getString(AFFECTED_SOP_INSTANCE)), null);
				break;
			case C_FIND_RQ:
				this.find(association, request);
				break;
			case C_MOVE_RQ:
			case C_GET_RQ:
				this.retrieve(association, request);
				break;
			// A cancel gets no reply, and it can't stop a running find or retrieve, because each
			// request is served to its end before the next message is read.
			case C_CANCEL_RQ:
				break;
			default:
				this.log("unsupported command " + Integer.toHexString(field));
				association.send(request.context, response(field, id, sopClass, UNABLE_TO_PROCESS), null);
		}
	}

	private static java.util.Map<Integer, Object> response(int field, int id, String sopClass, int status)
	{
		return command(AFFECTED_SOP_CLASS, sopClass, COMMAND_FIELD, field | RESPONSE, RESPONDED_MESSAGE_ID, id,
				STATUS, status);
	}

	private void find(Association association, Association.Message request)
			throws IOException
	{
		int id = request.getInt(MESSAGE_ID);
		String sopClass = request.getString(AFFECTED_SOP_CLASS);
		List<DCMObject> matches;
		try
		{
			// A provider exception is logged and treated like a missing identifier, so the
			// requester gets a single UNABLE_TO_PROCESS response.
			matches = request.dataSet == null ? null : this.server.serviceProvider.find(request.dataSet, this.server.database);
		}
		catch (Exception e)
		{
			this.log("C-FIND failed: " + e.getMessage());
			matches = null;
		}
		if (matches == null)
		{
			association.send(request.context, response(C_FIND_RQ, id, sopClass, UNABLE_TO_PROCESS), null);
			return;
		}
		// One PENDING response per match carries that match as its data set, followed by a final
		// SUCCESS without one; with no matches, only SUCCESS is sent.
		for (DCMObject match : matches)
			association.send(request.context, response(C_FIND_RQ, id, sopClass, PENDING), match);
		association.send(request.context, response(C_FIND_RQ, id, sopClass, SUCCESS), null);
	}

	/**
	 * Serve a C-MOVE, by sending the images to the move destination on a new association, or a
	 * C-GET, by sending them on this association.
	 */
	private void retrieve(Association association, Association.Message request)
			throws IOException
	{
		int field = request.getInt(COMMAND_FIELD);
		int id = request.getInt(MESSAGE_ID);
		String sopClass = request.getString(AFFECTED_SOP_CLASS);
		List<DCMObject> images = new ArrayList<DCMObject>();
		try
		{
			// Every image is read into memory before any is sent, so one unreadable file or a
			// database error ends the request with UNABLE_TO_PROCESS and nothing sent.
			for (File file : this.server.serviceProvider.retrieveFiles(request.dataSet, this.server.database))
				images.add(DCMObject.getInstance(file));
		}
		catch (Exception e)
		{
			this.log("retrieve failed: " + e.getMessage());
			association.send(request.context, response(field, id, sopClass, UNABLE_TO_PROCESS), null);
			return;
		}
		Association target = association;
		if (field == C_MOVE_RQ)
		{
			String destination = request.getString(MOVE_DESTINATION);
			StorageNode node = StorageNode.findKnownNode(destination);
			if (node == null)
			{
				this.log("C-MOVE refused: unknown destination \"" + destination + "\"");
				association.send(request.context, response(field, id, sopClass, REFUSED_MOVE_DESTINATION), null);
				return;
			}
			try
			{
				// With no images, no association is opened and target stays null; the send loop
				// then does not run, so the null is never used.
				target = images.isEmpty() ? null : Association.openForStorage(this.server.title, node, this.server.timeout, images);
			}
			catch (IOException e)
			{
				this.log("C-MOVE failed: " + e.getMessage());
				association.send(request.context, response(field, id, sopClass, UNABLE_TO_PROCESS), null);
				return;
			}
		}
		int completed = 0, failed = 0;
		for (DCMObject image : images)
		{
			int status;
			try
			{
				status = target.store(image);
			}
			catch (IOException e)
			{
				this.log("could not send image: " + e.getMessage());
				status = UNABLE_TO_PROCESS;
			}
			if (status == SUCCESS)
				completed++;
			else
				failed++;
			// Pending responses stop at the last image. With 3 images where the first fails, the
			// pending responses report (completed 0, failed 1, remaining 2) and then (1, 1, 1),
			// and the final response carries (2, 1).
			int remaining = images.size() - completed - failed;
			if (remaining > 0)
				association.send(request.context, command(AFFECTED_SOP_CLASS, sopClass, COMMAND_FIELD, field | RESPONSE,
						RESPONDED_MESSAGE_ID, id, STATUS, PENDING, REMAINING, remaining, COMPLETED, completed,
						FAILED, failed, WARNING, 0), null);
		}
		// Only an association opened here is released; the requesting one stays open for further
		// messages.
		if (target != null && target != association)
			target.release();
		this.log((field == C_MOVE_RQ ? "C-MOVE" : "C-GET") + ": " + completed + " sent, " + failed + " failed");
		// SUCCESS needs no failures, which includes the case of no images at all; any failure
		// gives WARNING_SUBOPS.
		association.send(request.context, command(AFFECTED_SOP_CLASS, sopClass, COMMAND_FIELD, field | RESPONSE,
				RESPONDED_MESSAGE_ID, id, STATUS, failed == 0 ? SUCCESS : WARNING_SUBOPS, COMPLETED, completed,
				FAILED, failed, WARNING, 0), null);
	}
}
