package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomServiceException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.server.ConnectionHandler;

/**
 * A connection to a DICOM Association.
 */
class ConnectionThread extends Thread
{
	final ConnectionHandler connection;

	final ServerThread owner;

	ConnectionThread(final ServerThread owner, final ConnectionHandler connection)
	{
		super();
		this.owner = owner;
		this.connection = connection;
	}

	@Override
	public void run()
	{
		// serve an application
		try
		{
			// Both UID arguments are null. A DicomServiceException ends only this association, and
			// the server loop carries on.
			connection.serve((Uid) null, (Uid) null);
		}
		catch (DicomServiceException dse)
		{
			// the association failed; nothing more to do
		}
	}
}
