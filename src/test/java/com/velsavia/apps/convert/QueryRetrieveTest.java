/*
 * Starts a storage server thread on a free loopback port, with a database in a temporary folder,
 * and restores the known nodes and database settings afterwards. The tests write small MR images
 * with DicomElement and send them with sendFiles. They then query the study tree through
 * ConverterFrame, fetch the series with C-GET into a folder, and move it with C-MOVE to the
 * application's own StorageServer. Moves depend on the process-wide list of known StorageNodes,
 * which the test changes between retrievals. One test holds a raw socket open to show a query
 * still gets an answer.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.CharacterSet;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.db.DatabaseConnector;
import com.velsavia.dicom.net.StorageNode;
import com.velsavia.dicom.services.ServiceProvider;
import com.velsavia.importer.SeriesNodeInfo;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Send, query and retrieve between the project's own client and its own storage server, with
 * the database enabled, on loopback ports.
 */
public class QueryRetrieveTest
{
	/**
	 * These statics carry the server and the settings it replaced from startRemote to stopRemote,
	 * so the test's nodes and database do not leak to other tests.
	 */
	private static File work;
	private static ServerThread remote;
	private static StorageNode remoteNode;
	private static List<StorageNode> savedNodes;
	private static String oldName;
	private static File oldDirectory;
	private static boolean oldEnabled;

	/**
	 * Binding port 0 lets the system pick an unused port, and the socket is closed on return so
	 * that the caller can bind that number.
	 */
	static int freePort()
			throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * Write a small MR image of a series to a file.
	 */
	static File image(File dir, String series, int number)
			throws Exception
	{
		DCMObject obj = new DCMObject();
		// The tags are SOP class and instance UID, modality, patient name and ID, study UID,
		// series UID, series number and instance number; the SOP class is MR Image Storage, and
		// each instance UID is the series UID plus the number.
		String[][] values = {{"0008,0016", "1.2.840.10008.5.1.4.1.1.4"}, {"0008,0018", series + "." + number},
				{"0008,0060", "MR"}, {"0010,0010", "Grey^Eve"}, {"0010,0020", "EVE1"}, {"0020,000D", "1.7.1"},
				{"0020,000E", series}, {"0020,0011", "1"}, {"0020,0013", Integer.toString(number)}};
		for (String[] v : values)
			obj.addElement(new DicomElement(AttributeTag.of(Integer.parseInt(v[0].substring(0, 4), 16),
					Integer.parseInt(v[0].substring(5), 16)), v[1], (CharacterSet[]) null));
		File file = new File(dir, series + "." + number + ".dcm");
		obj.write(file.getPath(), Uid.EXPLICIT_VR_LITTLE_ENDIAN);
		return file;
	}

	@BeforeClass
	public static void startRemote()
			throws Exception
	{
		work = Files.createTempDirectory("qr").toFile();
		savedNodes = StorageNode.getKnownNodes();
		// The known nodes start empty; sendQueryAndRetrieve sets them when it needs a move
		// destination.
		StorageNode.setKnownNodes(new ArrayList<StorageNode>());
		DatabaseConnector current = DatabaseConnector.getInstance(null);
		oldName = current.databaseName;
		oldDirectory = current.databaseDir;
		oldEnabled = DatabaseConnector.isDatabaseEnabled();
		// The database is pointed at a new folder and name under the temporary directory, so the
		// server's index starts empty.
		DatabaseConnector.setDatabaseDirectory(new File(work, "db"));
		DatabaseConnector.setDatabaseName("QRDB");
		File remoteData = new File(work, "remote");
		remoteData.mkdirs();
		int port = freePort();
		// The remote server has the AE title REMOTE and stores what it receives in remoteData;
		// remoteNode is how the client reaches it.
		remote = new ServerThread("REMOTE", port, 20, remoteData, true, null, null, null,
				new ServiceProvider(null, null), null, false);
		remote.start();
		remoteNode = new StorageNode("REMOTE", "127.0.0.1", port);
	}

	@AfterClass
	public static void stopRemote()
			throws Exception
	{
		// The remote server thread and the local StorageServer started by sendQueryAndRetrieve are
		// stopped before the saved nodes and database settings are put back.
		remote.interrupt();
		remote.server.close();
		StorageServer.stop();
		StorageNode.setKnownNodes(savedNodes);
		DatabaseConnector.setDatabaseDirectory(oldDirectory);
		DatabaseConnector.setDatabaseName(oldName);
		DatabaseConnector.setDatabaseEnabled(oldEnabled);
	}

	@Test(timeout = 10000)
	public void answersWhileAnotherAssociationIsOpen()
			throws Exception
	{
		// The idle connection never negotiates, and the query on a second connection must still
		// return 0 matches within the 10 s timeout.
		try (Socket idle = new Socket("127.0.0.1", remoteNode.port))
		{
			assertEquals(0, ConverterFrame.query(remoteNode, "JIMQR", "nobody", "", new DefaultMutableTreeNode()));
		}
	}

	@Test
	public void sendQueryAndRetrieve()
			throws Exception
	{
		File source = new File(work, "source");
		source.mkdirs();
		List<File> files = new ArrayList<File>(Arrays.asList(image(source, "1.7.1.1", 1), image(source, "1.7.1.1", 2)));
		files.add(new File(work, "not-dicom.txt"));
		Files.write(files.get(2).toPath(), "text".getBytes());
		assertEquals("2 image(s) sent to REMOTE, 1 file(s) skipped", DicomSendFrame.sendFiles("JIMSEND", remoteNode, files));

		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		// The wildcard matches the patient name that image() writes, and the answer tree holds
		// study, then series, under the root.
		assertEquals(1, ConverterFrame.query(remoteNode, "JIMQR", "grey*", "", root));
		DefaultMutableTreeNode seriesNode = (DefaultMutableTreeNode) root.getChildAt(0).getChildAt(0);
		final SeriesNodeInfo series = (SeriesNodeInfo) seriesNode.getUserObject();
		assertEquals("1.7.1.1", series.getSeriesInstanceUID().toString());
		assertEquals(0, ConverterFrame.query(remoteNode, "JIMQR", "nobody", "", new DefaultMutableTreeNode()));

		// C-GET into the Query/Retrieve window's data directory
		final ConverterFrame[] frame = new ConverterFrame[1];
		// The frame is created on the event thread and then used from the test thread.
		SwingUtilities.invokeAndWait(() -> frame[0] = ConverterFrame.getInstance());
		File getDir = new File(work, "get");
		getDir.mkdirs();
		frame[0].dataDirectory = getDir;
		frame[0].remoteNodePanel.setStorageNode(remoteNode);
		DatabaseConnector.setDatabaseEnabled(false);
		ImageGetWorker get = new ImageGetWorker(frame[0], series, false);
		// Status 0 means success, and both images land in a folder made of the study UID and the
		// series UID.
		assertEquals(0, get.retrieve().getInt(com.velsavia.dicom.net.Association.STATUS));
		assertEquals(2, new File(getDir, "1.7.1/1.7.1.1").list().length);

		// C-MOVE to this application's storage server, which the remote node must know
		File moveDir = new File(work, "move");
		moveDir.mkdirs();
		// The local storage server gets a folder, a free port and the title JIMSTORE before it is
		// started.
		StorageServer.setDataDirectory(moveDir);
		StorageServer.setPort(freePort());
		StorageServer.setTitle("JIMSTORE");
		StorageServer.start(false, null, false);
		// The known-node list is process-wide, so the remote server also resolves the move
		// destination JIMSTORE from it.
		StorageNode.setKnownNodes(Arrays.asList(new StorageNode("JIMSTORE", "127.0.0.1", StorageServer.getPort()),
				new StorageNode("JIMQR", "127.0.0.1", 104), new StorageNode("REMOTE", "127.0.0.1", remoteNode.port)));
		ImageMoveWorker move = new ImageMoveWorker(frame[0], series, false);
		assertEquals(0, move.retrieve().getInt(com.velsavia.dicom.net.Association.STATUS));
		assertEquals(2, new File(moveDir, "1.7.1/1.7.1.1").list().length);

		// a move to a destination the remote node does not know is refused
		StorageNode.setKnownNodes(Arrays.asList(new StorageNode("JIMQR", "127.0.0.1", 104)));
		// With JIMSTORE gone from the list, the move fails with status 0xA801, the DICOM status
		// for an unknown move destination.
		assertEquals(0xA801, move.retrieve().getInt(com.velsavia.dicom.net.Association.STATUS));
	}
}
