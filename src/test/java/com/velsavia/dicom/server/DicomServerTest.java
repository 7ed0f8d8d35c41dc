/*
 * Runs a storage server in the test's own process and talks to it over loopback as a client. start
 * saves the global list of known nodes and empties it. It then creates the server on a fresh
 * temporary data directory and serves associations one after another on a background thread. stop
 * closes the server, waits for that thread and puts the list back. image builds the object that
 * echoAndStore sends and then finds again as a file under the data directory.
 */
package com.velsavia.dicom.server;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.CharacterSet;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.net.Association;
import com.velsavia.dicom.net.StorageNode;
import com.velsavia.dicom.services.ServiceProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The storage server on a loopback port: verification, storage and refusal of associations.
 */
public class DicomServerTest
{
	private DicomServer server;
	private Thread thread;
	private File dataDir;
	/**
	 * The global known nodes as they were before the test, put back by stop so later tests see
	 * them unchanged.
	 */
	private List<StorageNode> savedNodes;

	/**
	 * Make a small MR image.
	 */
	static DCMObject image(String patient, String study, String series, String instance)
			throws Exception
	{
		DCMObject obj = new DCMObject();
		String[][] values = {{"0008,0016", "1.2.840.10008.5.1.4.1.1.4"}, {"0008,0018", instance},
				{"0008,0060", "MR"}, {"0010,0010", patient}, {"0010,0020", "ID-" + patient},
				{"0020,000D", study}, {"0020,000E", series}, {"0020,0011", "1"}, {"0020,0013", "1"}};
		// Each tag is written as "gggg,eeee" in hex: characters 0 to 3 give the group and those
		// after the comma the element, so "0020,000D" becomes group 0x0020, element 0x000D.
		for (String[] v : values)
			obj.addElement(new DicomElement(AttributeTag.of(Integer.parseInt(v[0].substring(0, 4), 16),
					Integer.parseInt(v[0].substring(5), 16)), v[1], (CharacterSet[]) null));
		// Rows and columns are set through the integer constructor, giving a 2 x 2 image.
		obj.addElement(new DicomElement(AttributeTag.of(0x0028, 0x0010), 2));
		obj.addElement(new DicomElement(AttributeTag.of(0x0028, 0x0011), 2));
		return obj;
	}

	@Before
	public void start()
			throws Exception
	{
		this.savedNodes = StorageNode.getKnownNodes();
		// With an empty list the server takes the calling title TESTSCU, as echoAndStore shows;
		// refusesUnknownTitlesAndClasses fills the list to make the calling-title check refuse
		// STRANGER.
		StorageNode.setKnownNodes(Collections.<StorageNode>emptyList());
		this.dataDir = Files.createTempDirectory("dicomserver").toFile();
		this.server = DicomServer.create("JIMSTORE", 0, 10, this.dataDir, null, new ServiceProvider(null, null), null);
		this.thread = new Thread(() -> {
			try
			{
				// One association at a time: a DicomServiceException only ends that association
				// and the loop goes on, while an IOException from accept or serve ends the thread.
				while (true)
				{
					try
					{
						this.server.accept().serve(null, null);
					}
					catch (com.velsavia.dicom.DicomServiceException ignored)
					{
					}
				}
			}
			catch (IOException closed)
			{
			}
		});
		this.thread.start();
	}

	@After
	public void stop()
			throws Exception
	{
		this.server.close();
		// The join is bounded so a thread still blocked cannot hang the run, and the known nodes
		// are restored even if it has not ended.
		this.thread.join(5000);
		StorageNode.setKnownNodes(this.savedNodes);
	}

	private StorageNode node(String title)
			throws Exception
	{
		// The port is read back from the server, since it was created with port 0.
		return new StorageNode(title, "127.0.0.1", this.server.getPort());
	}

	@Test
	public void echoAndStore()
			throws Exception
	{
		Association a = Association.open("TESTSCU", this.node("JIMSTORE"), 10,
				Arrays.asList(Association.VERIFICATION, "1.2.840.10008.5.1.4.1.1.4"), Collections.<String>emptyList());
		Association.Message echo = a.request(Association.C_ECHO_RQ, Association.VERIFICATION, null, null, m -> 0);
		assertEquals(Association.SUCCESS, echo.getInt(Association.STATUS));
		// The image's SOP class in 0008,0016 is the second abstract syntax proposed in open, so a
		// context exists for it.
		assertEquals(Association.SUCCESS, a.store(image("Smith^John", "1.2.3.1", "1.2.3.1.1", "1.2.3.1.1.1")));
		a.release();
		// Stored files are laid out as study UID, then series UID, then instance UID plus ".dcm",
		// under the data directory.
		File stored = new File(this.dataDir, "1.2.3.1/1.2.3.1.1/1.2.3.1.1.1.dcm");
		assertTrue(stored.isFile());
		assertEquals("Smith^John", DCMObject.getInstance(stored).getPatientName());
	}

	@Test
	public void refusesUnknownTitlesAndClasses()
			throws Exception
	{
		try
		{
			Association.open("TESTSCU", this.node("OTHER"), 10, Arrays.asList(Association.VERIFICATION),
					Collections.<String>emptyList());
			fail("a wrong called AE title must be refused");
		}
		catch (IOException e)
		{
			// The rejection reason is checked in the text of the IOException that open throws.
			assertTrue(e.getMessage(), e.getMessage().contains("reason 7"));
		}
		// FRIEND's port is never connected to; only its title matters here.
		StorageNode.setKnownNodes(Arrays.asList(new StorageNode("FRIEND", "127.0.0.1", 11112)));
		try
		{
			Association.open("STRANGER", this.node("JIMSTORE"), 10, Arrays.asList(Association.VERIFICATION),
					Collections.<String>emptyList());
			fail("an unknown calling AE title must be refused");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("reason 3"));
		}
		Association a = Association.open("FRIEND", this.node("JIMSTORE"), 10,
				Arrays.asList("1.2.840.10008.5.1.1.20"), Collections.<String>emptyList());
		// An abstract syntax the server does not accept still lets the association open, with
		// contextFor giving -1 for it.
		assertEquals(-1, a.contextFor("1.2.840.10008.5.1.1.20"));
		a.release();
	}
}
