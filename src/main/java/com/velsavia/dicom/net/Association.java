/*
 * Implements both ends of a DICOM association over a plain socket. open sends an A-ASSOCIATE-RQ
 * and reads the answer; readRequest parses an incoming request, which the caller then answers with
 * accept or reject. The contexts map filled during negotiation is used by every later step:
 * contextFor picks the context for a SOP class, and send and receive encode and decode data sets
 * in that context's transfer syntax. sendFragments splits DIMSE messages into P-DATA PDUs and
 * receive reassembles them; store, find and request build the C-STORE, C-FIND, C-MOVE and C-GET
 * exchanges on top. release, abort and reject all end by closing the socket.
 */
package com.velsavia.dicom.net;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.Uid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A DICOM association (the upper layer protocol of DICOM Part 8) over a socket, for either side,
 * with the DIMSE messages of DICOM Part 7 that it carries: a command set, encoded in Implicit VR
 * Little Endian, and an optional data set in the transfer syntax of its presentation context.
 */
public final class Association
{
	/** The DICOM application context name. */
	static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
	/** The UID that identifies this implementation. */
	static final String IMPLEMENTATION_UID = "1.2.826.0.1.3680043.9.7642.1";
	/** Implicit VR Little Endian. */
	public static final String IMPLICIT_LE = "1.2.840.10008.1.2";
	/** Explicit VR Little Endian. */
	public static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
	/** The Verification SOP class. */
	public static final String VERIFICATION = "1.2.840.10008.1.1";
	/** Query/Retrieve SOP classes: patient root and study root find, move and get. */
	public static final String PATIENT_FIND = "1.2.840.10008.5.1.4.1.2.1.1";
	public static final String PATIENT_MOVE = "1.2.840.10008.5.1.4.1.2.1.2";
	public static final String PATIENT_GET = "1.2.840.10008.5.1.4.1.2.1.3";
	public static final String STUDY_FIND = "1.2.840.10008.5.1.4.1.2.2.1";
	public static final String STUDY_MOVE = "1.2.840.10008.5.1.4.1.2.2.2";
	public static final String STUDY_GET = "1.2.840.10008.5.1.4.1.2.2.3";

	/** The storage SOP classes proposed for C-GET: CT, MR, enhanced MR, secondary capture, PET, NM, US. */
	public static final String[] STORAGE_CLASSES = {"1.2.840.10008.5.1.4.1.1.2", "1.2.840.10008.5.1.4.1.1.4",
			"1.2.840.10008.5.1.4.1.1.4.1", "1.2.840.10008.5.1.4.1.1.7", "1.2.840.10008.5.1.4.1.1.128",
			"1.2.840.10008.5.1.4.1.1.20", "1.2.840.10008.5.1.4.1.1.6.1"};

	/** DIMSE command fields. */
	public static final int C_STORE_RQ = 0x0001, C_GET_RQ = 0x0010, C_FIND_RQ = 0x0020, C_MOVE_RQ = 0x0021,
			C_ECHO_RQ = 0x0030, C_CANCEL_RQ = 0x0FFF, RESPONSE = 0x8000;

	/** Command element tags (group 0000). */
	public static final int AFFECTED_SOP_CLASS = 0x0002, COMMAND_FIELD = 0x0100, MESSAGE_ID = 0x0110,
			RESPONDED_MESSAGE_ID = 0x0120, MOVE_DESTINATION = 0x0600, PRIORITY = 0x0700, DATA_SET_TYPE = 0x0800,
			STATUS = 0x0900, AFFECTED_SOP_INSTANCE = 0x1000, REMAINING = 0x1020, COMPLETED = 0x1021, FAILED = 0x1022,
			WARNING = 0x1023;

	/** Status codes. */
	public static final int SUCCESS = 0x0000, PENDING = 0xFF00, CANCEL = 0xFE00, WARNING_SUBOPS = 0xB000,
			NO_SUCH_CLASS = 0x0122, REFUSED_MOVE_DESTINATION = 0xA801, UNABLE_TO_PROCESS = 0xC000,
			OUT_OF_RESOURCES = 0xA700;

	/** The command elements that have the US value representation. */
	private static final int[] US_TAGS = {COMMAND_FIELD, MESSAGE_ID, RESPONDED_MESSAGE_ID, PRIORITY, DATA_SET_TYPE,
			STATUS, REMAINING, COMPLETED, FAILED, WARNING, 0x1031};

	/** The data set type value meaning no data set follows. */
	private static final int NO_DATA_SET = 0x0101;

	/** The largest P-DATA-TF PDU that is sent. */
	private static final int MAX_PDU = 16384;

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;

	/** The AE title of this side, and of the peer. */
	String localTitle, remoteTitle;

	/**
	 * The presentation contexts: for each odd ID, its abstract syntax and the transfer syntax
	 * (null if it was not accepted).
	 */
	final Map<Integer, String[]> contexts = new LinkedHashMap<Integer, String[]>();

	/** The SOP classes for which the requester asked to take the SCP role. */
	final List<String> scpRoles = new ArrayList<String>();

	/**
	 * Request message IDs start at 1 and only grow, through the synchronized nextMessageID.
	 */
	private int nextMessageID = 1;

	/**
	 * The largest PDU that the peer receives (0 for no limit).
	 */
	private int peerMaxPdu = 0;

	/**
	 * Titles and contexts are left empty here and filled in by open or readRequest.
	 */
	Association(Socket socket)
			throws IOException
	{
		this.socket = socket;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = socket.getOutputStream();
	}

	/**
	 * Open an association with a remote application entity.
	 *
	 * @param callingTitle   the AE title of this side.
	 * @param node           the remote node.
	 * @param timeout        the connection and read timeout (seconds).
	 * @param abstractSyntax the abstract syntaxes to propose, each with both little endian transfer syntaxes.
	 * @param scpRoles       the SOP classes for which this side offers the SCP role (for C-GET).
	 * @return the open association.
	 * @throws IOException if the node can't be reached, or it rejects the association.
	 */
	public static Association open(String callingTitle, StorageNode node, int timeout, List<String> abstractSyntax,
								   List<String> scpRoles)
			throws IOException
	{
		Socket socket = new Socket();
		// The timeout in seconds is turned into milliseconds for both the connect and every later
		// read, so 30 gives 30000 ms and a silent peer makes reads fail instead of block.
		socket.connect(new InetSocketAddress(node.host, node.port), timeout * 1000);
		socket.setSoTimeout(timeout * 1000);
		Association a = new Association(socket);
		a.localTitle = callingTitle;
		a.remoteTitle = node.aeTitle;
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		item(items, 0x10, ascii(APPLICATION_CONTEXT));
		// Presentation context IDs must be odd, so they run 1, 3, 5 in proposal order. Each
		// context is recorded with a null transfer syntax until the answer accepts it.
		int id = 1;
		for (String syntax : abstractSyntax)
		{
			ByteArrayOutputStream pc = new ByteArrayOutputStream();
			// A context item's value starts with the ID and three reserved bytes, followed by the
			// abstract syntax sub-item and both transfer syntaxes, Explicit proposed before
			// Implicit.
			pc.write(new byte[] {(byte) id, 0, 0, 0});
			item(pc, 0x30, ascii(syntax));
			item(pc, 0x40, ascii(EXPLICIT_LE));
			item(pc, 0x40, ascii(IMPLICIT_LE));
			item(items, 0x20, pc.toByteArray());
			a.contexts.put(id, new String[] {syntax, null});
			id += 2;
		}
		item(items, 0x50, userInfo(scpRoles));
		// The header carries the node's title as the called title and ours as the calling title.
		a.writePdu(0x01, associateHeader(node.aeTitle, callingTitle, items.toByteArray()));

		int type = a.readPduType();
		byte[] pdu = a.readPduBody();
		// A reject body is a reserved byte followed by result, source and reason, the same layout
		// that reject writes.
		if (type == 0x03)
			throw new IOException("association rejected by " + node + " (result " + pdu[1] + ", source " + pdu[2]
					+ ", reason " + pdu[3] + ")");
		if (type != 0x02)
			throw new IOException("unexpected PDU type " + type + " from " + node);
		// Items start at body offset 68: two bytes of protocol version, two reserved bytes, two
		// 16-byte AE titles and 32 reserved bytes, exactly what associateHeader writes.
		for (Item pc : items(pdu, 68))
		{
			if (pc.type == 0x50)
				a.readMaxPdu(pc);
			// In an accepted context item (result byte value[2] equal to 0), the first byte is the
			// ID and the sub-items begin at offset 4. An ID we did not propose finds no context
			// and is skipped.
			if (pc.type == 0x21 && pc.value[2] == 0)
			{
				String[] context = a.contexts.get(pc.value[0] & 0xFF);
				for (Item ts : items(pc.value, 4))
					if (context != null && ts.type == 0x40)
						context[1] = string(ts.value);
			}
		}
		return a;
	}

	/**
	 * Read an association request from a peer, as the acceptor. The caller answers it with
	 * {@link #accept} or {@link #reject}.
	 *
	 * @param socket the accepted socket.
	 * @return the association, with the peer's titles and the proposed contexts.
	 * @throws IOException if the request can't be read.
	 */
	public static Association readRequest(Socket socket)
			throws IOException
	{
		Association a = new Association(socket);
		int type = a.readPduType();
		byte[] pdu = a.readPduBody();
		if (type != 0x01)
			throw new IOException("expected an A-ASSOCIATE-RQ, received PDU type " + type);
		// In a request the called title (bytes 4 to 20) names this side, and the calling title
		// (bytes 20 to 36) names the peer.
		a.localTitle = string(java.util.Arrays.copyOfRange(pdu, 4, 20));
		a.remoteTitle = string(java.util.Arrays.copyOfRange(pdu, 20, 36));
		for (Item item : items(pdu, 68))
		{
			if (item.type == 0x20)
			{
				String abstractSyntax = null;
				List<String> transferSyntaxes = new ArrayList<String>();
				for (Item sub : items(item.value, 4))
				{
					if (sub.type == 0x30)
						abstractSyntax = string(sub.value);
					else if (sub.type == 0x40)
						transferSyntaxes.add(string(sub.value));
				}
				// Explicit VR Little Endian wins when both syntaxes are offered. A context with
				// neither keeps a null transfer syntax, which accept answers with result 4.
				String chosen = transferSyntaxes.contains(EXPLICIT_LE) ? EXPLICIT_LE
						: transferSyntaxes.contains(IMPLICIT_LE) ? IMPLICIT_LE : null;
				// The ID byte is read unsigned, so IDs above 127 stay positive keys.
				a.contexts.put(item.value[0] & 0xFF, new String[] {abstractSyntax, chosen});
			}
			else if (item.type == 0x50)
			{
				a.readMaxPdu(item);
				for (Item sub : items(item.value, 0))
				{
					if (sub.type == 0x54)
					{
						// A role item holds a two-byte big-endian UID length, the UID, an SCU byte
						// and an SCP byte. With a 26-byte UID the SCP byte sits at index 29; only
						// roles with that byte set to 1 are kept, and the length check skips short
						// items.
						int len = ((sub.value[0] & 0xFF) << 8) | (sub.value[1] & 0xFF);
						if (sub.value.length >= len + 4 && sub.value[len + 3] == 1)
							a.scpRoles.add(string(java.util.Arrays.copyOfRange(sub.value, 2, 2 + len)));
					}
				}
			}
		}
		return a;
	}

	/**
	 * Read the peer's maximum PDU length from its user information item.
	 */
	private void readMaxPdu(Item userInfo)
	{
		// The maximum-length sub-item is a four-byte big-endian value, so 00 00 40 00 reads as
		// 16384. Zero, or no such sub-item, leaves peerMaxPdu at 0, and then only MAX_PDU limits
		// sending.
		for (Item sub : items(userInfo.value, 0))
			if (sub.type == 0x51 && sub.value.length == 4)
				this.peerMaxPdu = ((sub.value[0] & 0xFF) << 24) | ((sub.value[1] & 0xFF) << 16) | ((sub.value[2] & 0xFF) << 8)
						| (sub.value[3] & 0xFF);
	}

	/**
	 * Accept the association, with the contexts whose abstract syntax is supported.
	 *
	 * @param supported tells which abstract syntaxes are supported; other contexts are rejected.
	 * @throws IOException if the answer can't be sent.
	 */
	public void accept(java.util.function.Predicate<String> supported)
			throws IOException
	{
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		item(items, 0x10, ascii(APPLICATION_CONTEXT));
		for (Map.Entry<Integer, String[]> context : this.contexts.entrySet())
		{
			String[] syntaxes = context.getValue();
			// Result 0 means the context is accepted.
			int result = 0;
			if (syntaxes[0] == null || !supported.test(syntaxes[0]))
				result = 3; // abstract syntax not supported
			else if (syntaxes[1] == null)
				result = 4; // transfer syntaxes not supported
			// Rejected contexts lose their transfer syntax in the shared map, so contextFor and
			// send never pick them; their answer item still carries a transfer syntax sub-item
			// naming IMPLICIT_LE.
			if (result != 0)
				syntaxes[1] = null;
			ByteArrayOutputStream pc = new ByteArrayOutputStream();
			// byteValue keeps the low 8 bits of the ID, matching the single byte it was read from.
			pc.write(new byte[] {context.getKey().byteValue(), 0, (byte) result, 0});
			item(pc, 0x40, ascii(result == 0 ? syntaxes[1] : IMPLICIT_LE));
			item(items, 0x21, pc.toByteArray());
		}
		// Every SCP role the requester asked for is echoed back with SCU 0 and SCP 1, so all
		// requested roles are granted.
		item(items, 0x50, userInfo(this.scpRoles));
		// The answer repeats the request's called and calling titles in the same order.
		this.writePdu(0x02, associateHeader(this.localTitle, this.remoteTitle, items.toByteArray()));
	}

	/**
	 * Reject the association, and close it.
	 *
	 * @param result 1 for a permanent rejection, 2 for a transient one.
	 * @param source the source of the rejection (1: service user).
	 * @param reason the reason (for the service user: 3 calling AE title, 7 called AE title not recognised).
	 * @throws IOException if the answer can't be sent.
	 */
	public void reject(int result, int source, int reason)
			throws IOException
	{
		// The four-byte body is reserved, result, source and reason; the socket is closed right
		// after sending.
		this.writePdu(0x03, new byte[] {0, (byte) result, (byte) source, (byte) reason});
		this.close();
	}

	/**
	 * Returns the accepted presentation context for an abstract syntax.
	 *
	 * @param abstractSyntax the abstract syntax UID.
	 * @return the presentation context ID, or -1 if none was accepted.
	 */
	public int contextFor(String abstractSyntax)
	{
		// The map keeps insertion order, so the first accepted context for the syntax wins; after
		// open that is the one with the lowest ID.
		for (Map.Entry<Integer, String[]> context : this.contexts.entrySet())
			if (abstractSyntax.equals(context.getValue()[0]) && context.getValue()[1] != null)
				return context.getKey();
		return -1;
	}

	/**
	 * A DIMSE message: its command set, presentation context and optional data set.
	 */
	public static final class Message
	{
		/** The presentation context of the message. */
		public final int context;
		/** The command elements, by element number. */
		public final Map<Integer, Object> command;
		/** The data set, or null. */
		public final DCMObject dataSet;

		Message(int context, Map<Integer, Object> command, DCMObject dataSet)
		{
			this.context = context;
			this.command = command;
			this.dataSet = dataSet;
		}

		/** Returns an integer command element, or -1 if it is absent. */
		public int getInt(int tag)
		{
			Object value = this.command.get(tag);
			// A string value gives -1, just as an absent one does.
			return value instanceof Integer ? (Integer) value : -1;
		}

		/** Returns a string command element, or null if it is absent. */
		public String getString(int tag)
		{
			Object value = this.command.get(tag);
			return value == null ? null : value.toString();
		}
	}

	/**
	 * Make a command set.
	 *
	 * @param elements pairs of element number and value (Integer or String).
	 * @return the command set.
	 */
	public static Map<Integer, Object> command(Object... elements)
	{
		Map<Integer, Object> command = new TreeMap<Integer, Object>();
		// Arguments must come in pairs, so an odd count fails on the missing value. A null value
		// drops the element, which lets request pass a null move destination for C-FIND and C-GET.
		// The TreeMap keeps elements in ascending tag order, the order in which encodeCommand
		// writes them.
		for (int i = 0; i < elements.length; i += 2)
			if (elements[i + 1] != null)
				command.put((Integer) elements[i], elements[i + 1]);
		return command;
	}

	/**
	 * Returns a new message ID for a request.
	 *
	 * @return the message ID.
	 */
	public synchronized int nextMessageID()
	{
		// Post-increment: the first request gets 1, the next one 2.
		return this.nextMessageID++;
	}

	/**
	 * Send a DIMSE message.
	 *
	 * @param context the presentation context ID.
	 * @param command the command set; its data set type is set here.
	 * @param dataSet the data set, or null.
	 * @throws IOException if the message can't be sent.
	 */
	public synchronized void send(int context, Map<Integer, Object> command, DCMObject dataSet)
			throws IOException
	{
		// This changes the caller's map: NO_DATA_SET (0x0101) when no data set follows, 0x0000
		// otherwise. receive uses this value to decide whether to wait for data fragments.
		command.put(DATA_SET_TYPE, dataSet == null ? NO_DATA_SET : 0x0000);
		// The method is synchronized, so the command and data fragments of one message are written
		// together and can't interleave with another thread's send.
		this.sendFragments(context, true, encodeCommand(command));
		if (dataSet != null)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The data set is written in the transfer syntax accepted for this context, so the
			// context must have been accepted.
			dataSet.write(bytes, Uid.fromString(this.contexts.get(context)[1], true));
			this.sendFragments(context, false, bytes.toByteArray());
		}
	}

	private void sendFragments(int context, boolean isCommand, byte[] data)
			throws IOException
	{
		int offset = 0;
		// The do-while sends at least one PDV, so an empty payload still goes out as a single
		// zero-length last fragment.
		do
		{
			// Recomputed for each fragment; the smaller of our cap and the peer's announced limit
			// applies.
			int maxPdu = this.peerMaxPdu > 0 ? Math.min(MAX_PDU, this.peerMaxPdu) : MAX_PDU;
			// Six bytes of the PDU body go to the PDV's 4-byte length, context ID and control
			// byte. With a 16384 limit each fragment carries 16378 bytes, so a 40000-byte data set
			// goes as 16378, 16378 and 7244.
			int length = Math.min(maxPdu - 6, data.length - offset);
			boolean last = offset + length == data.length;
			ByteArrayOutputStream pdv = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(pdv);
			// The PDV length also counts the context and control bytes, hence the +2.
			d.writeInt(length + 2);
			d.writeByte(context);
			// Control bit 0 marks a command fragment, and bit 1 marks the last fragment of its
			// command or data set.
			d.writeByte((isCommand ? 1 : 0) | (last ? 2 : 0));
			d.write(data, offset, length);
			this.writePdu(0x04, pdv.toByteArray());
			offset += length;
		}
		while (offset < data.length);
	}

	/**
	 * Receive the next DIMSE message.
	 *
	 * @return the message, or null if the peer released the association (which is then answered and closed).
	 * @throws IOException if the peer aborted, or the message can't be read.
	 */
	public Message receive()
			throws IOException
	{
		// Command and data fragments collect separately until each one's last flag arrives. One
		// PDU may hold several PDVs, and one message may span several PDUs.
		ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
		Map<Integer, Object> command = null;
		int context = 0;
		while (true)
		{
			int type = this.readPduType();
			byte[] pdu = this.readPduBody();
			if (type == 0x05)
			{
				// An A-RELEASE-RQ is answered with an A-RELEASE-RP of four reserved bytes before
				// closing, and null tells the caller the peer ended the association.
				this.writePdu(0x06, new byte[4]);
				this.close();
				return null;
			}
			if (type == 0x07)
			{
				this.close();
				throw new IOException("association aborted by " + this.remoteTitle);
			}
			if (type != 0x04)
				throw new IOException("unexpected PDU type " + type);
			DataInputStream pdvs = new DataInputStream(new ByteArrayInputStream(pdu));
			while (pdvs.available() > 0)
			{
				int length = pdvs.readInt();
				context = pdvs.readUnsignedByte();
				int header = pdvs.readUnsignedByte();
				// length includes the two header bytes just read, so the payload is length - 2
				// bytes.
				byte[] data = new byte[length - 2];
				pdvs.readFully(data);
				boolean last = (header & 2) != 0;
				if ((header & 1) != 0)
				{
					commandBytes.write(data);
					if (last)
					{
						command = decodeCommand(commandBytes.toByteArray());
						// A command flagged NO_DATA_SET completes the message at once; otherwise
						// reading goes on until the last data fragment.
						if (command.get(DATA_SET_TYPE) != null && ((Integer) command.get(DATA_SET_TYPE)) == NO_DATA_SET)
							return new Message(context, command, null);
					}
				}
				else
				{
					dataBytes.write(data);
					// Data fragments that arrive before a complete command are kept, but they
					// can't finish a message.
					if (last && command != null)
					{
						String[] syntaxes = this.contexts.get(context);
						try
						{
							// The data set is decoded with the context's transfer syntax, or with
							// IMPLICIT_LE when the context ID is unknown; a DicomException is
							// rethrown as an IOException.
							return new Message(context, command, new DCMObject(new ByteArrayInputStream(dataBytes.toByteArray()),
									Uid.fromString(syntaxes == null ? IMPLICIT_LE : syntaxes[1], true)));
						}
						catch (DicomException e)
						{
							throw new IOException("invalid data set: " + e.getMessage(), e);
						}
					}
				}
			}
		}
	}

	/**
	 * Open an association to send images by C-STORE, with a presentation context for each of their SOP classes.
	 *
	 * @param callingTitle the AE title of this side.
	 * @param node         the node to send to.
	 * @param timeout      the connection and read timeout (seconds).
	 * @param images       the images to send.
	 * @return the open association.
	 * @throws IOException if the node can't be reached, or it rejects the association.
	 */
	public static Association openForStorage(String callingTitle, StorageNode node, int timeout, List<DCMObject> images)
			throws IOException
	{
		// Each distinct SOP class among the images gets one context, in first-seen order. Images
		// without a SOP class UID get none, so store later throws for them.
		List<String> classes = new ArrayList<String>();
		for (DCMObject image : images)
		{
			String sopClass = getString(image, AttributeTag.SOP_CLASS_UID);
			if (sopClass != null && !classes.contains(sopClass))
				classes.add(sopClass);
		}
		// An empty role list means the user information carries no role items.
		return open(callingTitle, node, timeout, classes, new ArrayList<String>());
	}

	/**
	 * Send an image by C-STORE, and wait for the answer.
	 *
	 * @param image the image.
	 * @return the status of the answer.
	 * @throws IOException if the image has no accepted presentation context, or the exchange fails.
	 */
	public int store(DCMObject image)
			throws IOException
	{
		String sopClass = getString(image, AttributeTag.SOP_CLASS_UID);
		int context = sopClass == null ? -1 : this.contextFor(sopClass);
		if (context < 0)
			throw new IOException("SOP class " + sopClass + " not accepted by " + this.remoteTitle);
		int id = this.nextMessageID();
		this.send(context, command(AFFECTED_SOP_CLASS, sopClass, COMMAND_FIELD, C_STORE_RQ, MESSAGE_ID, id,
				PRIORITY, 0, AFFECTED_SOP_INSTANCE, getString(image, AttributeTag.SOP_INSTANCE_UID)), image);
		Message response = this.receive();
		// The reply must be a C-STORE response, command field 0x8001; a release or any other
		// command is an error. Its status is returned as is, so the caller judges warnings and
		// failures.
		if (response == null || response.getInt(COMMAND_FIELD) != (C_STORE_RQ | RESPONSE))
			throw new IOException("no C-STORE response from " + this.remoteTitle);
		return response.getInt(STATUS);
	}

	/**
	 * Query the peer by C-FIND.
	 *
	 * @param sopClass   the query SOP class (patient root or study root find).
	 * @param identifier the query identifier, with its Query/Retrieve Level.
	 * @return the matches.
	 * @throws IOException if the query fails, or the peer answers with a failure status.
	 */
	public List<DCMObject> find(String sopClass, DCMObject identifier)
			throws IOException
	{
		List<DCMObject> matches = new ArrayList<DCMObject>();
		// Each pending response carries one match; request ignores the handler's return value for
		// responses.
		Message response = this.request(C_FIND_RQ, sopClass, identifier, null, m -> {
			if (m.dataSet != null)
				matches.add(m.dataSet);
			return SUCCESS;
		});
		int status = response.getInt(STATUS);
		// Only SUCCESS is accepted as the final status; any other status, CANCEL included, throws
		// and discards the collected matches.
		if (status != SUCCESS)
			throw new IOException("C-FIND failed with status 0x" + Integer.toHexString(status));
		return matches;
	}

	/**
	 * Send a C-FIND, C-MOVE or C-GET request, and wait for its final response. Pending responses,
	 * and the C-STORE requests that a C-GET brings on this association, go to a handler.
	 *
	 * @param field       C_FIND_RQ, C_MOVE_RQ or C_GET_RQ.
	 * @param sopClass    the SOP class of the request.
	 * @param identifier  the identifier.
	 * @param destination the move destination, for C-MOVE.
	 * @param handler     gets each pending response and C-STORE request, and returns the status
	 *                    to answer a C-STORE with.
	 * @return the final response.
	 * @throws IOException if the exchange fails.
	 */
	public Message request(int field, String sopClass, DCMObject identifier, String destination,
						   java.util.function.ToIntFunction<Message> handler)
			throws IOException
	{
		int context = this.contextFor(sopClass);
		if (context < 0)
			throw new IOException("SOP class " + sopClass + " not accepted by " + this.remoteTitle);
		int id = this.nextMessageID();
		// command drops MOVE_DESTINATION when destination is null, and the priority is always 0.
		this.send(context, command(AFFECTED_SOP_CLASS, sopClass, COMMAND_FIELD, field, MESSAGE_ID, id, PRIORITY, 0,
				MOVE_DESTINATION, destination), identifier);
		while (true)
		{
			Message m = this.receive();
			if (m == null)
				throw new IOException("association released by " + this.remoteTitle + " during the request");
			// During a C-GET the peer sends C-STORE requests on this association. Each one is
			// answered with the handler's status, echoing its SOP class, instance and message ID
			// so the peer can match the response.
			if (m.getInt(COMMAND_FIELD) == C_STORE_RQ)
			{
				int status = handler.applyAsInt(m);
				this.send(m.context, command(AFFECTED_SOP_CLASS, m.getString(AFFECTED_SOP_CLASS),
						COMMAND_FIELD, C_STORE_RQ | RESPONSE, RESPONDED_MESSAGE_ID, m.getInt(MESSAGE_ID), STATUS, status,
						AFFECTED_SOP_INSTANCE, m.getString(AFFECTED_SOP_INSTANCE)), null);
			}
			else if (m.getInt(COMMAND_FIELD) == (field | RESPONSE))
			{
				// PENDING and 0xFF01 responses go to the handler and the loop continues; any other
				// status ends the exchange and is returned unchecked.
				int status = m.getInt(STATUS);
				if (status != PENDING && status != 0xFF01)
					return m;
				handler.applyAsInt(m);
			}
			else
				throw new IOException("unexpected command 0x" + Integer.toHexString(m.getInt(COMMAND_FIELD)));
		}
	}

	private static String getString(DCMObject dcmObject, AttributeTag tag)
	{
		return com.velsavia.dicom.services.ServiceProvider.getString(dcmObject, tag);
	}

	/**
	 * Release the association, as the requester.
	 *
	 * @throws IOException if the release fails.
	 */
	public void release()
			throws IOException
	{
		try
		{
			// The A-RELEASE-RQ body is four reserved bytes, and one reply PDU is read whatever its
			// type. The finally block closes the socket even if the read fails or times out.
			this.writePdu(0x05, new byte[4]);
			this.readPduType();
			this.readPduBody();
		}
		finally
		{
			this.close();
		}
	}

	/**
	 * Abort the association.
	 */
	public void abort()
	{
		try
		{
			// A failure to send is ignored so that the socket is always closed.
			this.writePdu(0x07, new byte[4]);
		}
		catch (IOException ignored)
		{
		}
		this.close();
	}

	void close()
	{
		try
		{
			this.socket.close();
		}
		catch (IOException ignored)
		{
		}
	}

	/** Returns the AE title that the requester called. */
	public String getCalledTitle()
	{
		// After readRequest this is the title the peer addressed; after open it is our own calling
		// title.
		return this.localTitle;
	}

	/** Returns the presentation contexts: for each, its abstract syntax and accepted transfer syntax (or null). */
	public java.util.Collection<String[]> getContexts()
	{
		return this.contexts.values();
	}

	/** Returns the AE title of the peer. */
	public String getRemoteTitle()
	{
		return this.remoteTitle;
	}

	/** Returns the host address of the peer. */
	public String getRemoteHost()
	{
		return this.socket.getInetAddress().getHostAddress();
	}

	// PDU encoding

	private synchronized void writePdu(int type, byte[] body)
			throws IOException
	{
		// The PDU header is a type byte, a reserved byte and a four-byte big-endian length
		// (DataOutputStream writes big-endian), followed by the body. Flushing makes the peer
		// receive each PDU at once.
		DataOutputStream d = new DataOutputStream(this.out);
		d.writeByte(type);
		d.writeByte(0);
		d.writeInt(body.length);
		d.write(body);
		d.flush();
	}

	private int readPduType()
			throws IOException
	{
		int type = this.in.read();
		if (type < 0)
			throw new EOFException("connection closed by peer");
		// The reserved byte is read and dropped, leaving the stream at the length field, so
		// readPduType must always come right before readPduBody.
		this.in.readUnsignedByte();
		return type;
	}

	private byte[] readPduBody()
			throws IOException
	{
		int length = this.in.readInt();
		// The 64 MiB bound is checked before allocating, so a corrupt length can't demand a huge
		// array.
		if (length < 0 || length > 64 * 1024 * 1024)
			throw new IOException("invalid PDU length " + length);
		byte[] body = new byte[length];
		this.in.readFully(body);
		return body;
	}

	private static byte[] associateHeader(String called, String calling, byte[] items)
			throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Protocol version 1 as two big-endian bytes, followed by two reserved bytes.
		b.write(new byte[] {0, 1, 0, 0});
		b.write(aeTitle(called));
		b.write(aeTitle(calling));
		b.write(new byte[32]);
		b.write(items);
		return b.toByteArray();
	}

	private static byte[] userInfo(List<String> scpRoles)
			throws IOException
	{
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		// 16384 >> 8 is 64, giving the bytes 00 00 40 00, which read back as 16384. This encoding
		// holds only while MAX_PDU is a multiple of 256 below 65536.
		item(info, 0x51, new byte[] {0, 0, (byte) (MAX_PDU >> 8), 0});
		item(info, 0x52, ascii(IMPLEMENTATION_UID));
		for (String sopClass : scpRoles)
		{
			byte[] uid = ascii(sopClass);
			ByteArrayOutputStream role = new ByteArrayOutputStream();
			// The UID length comes first as two big-endian bytes, which is how readRequest parses
			// it.
			role.write(uid.length >> 8);
			role.write(uid.length);
			role.write(uid);
			role.write(0); // SCU role
			role.write(1); // SCP role
			item(info, 0x54, role.toByteArray());
		}
		return info.toByteArray();
	}

	private static void item(ByteArrayOutputStream b, int type, byte[] value)
			throws IOException
	{
		b.write(type);
		b.write(0);
		// The item length is two big-endian bytes, so a value must stay under 65536 bytes;
		// write(int) keeps only the low byte of each shift.
		b.write(value.length >> 8);
		b.write(value.length);
		b.write(value);
	}

	/**
	 * An item of an association PDU.
	 */
	private static final class Item
	{
		final int type;
		final byte[] value;

		Item(int type, byte[] value)
		{
			this.type = type;
			this.value = value;
		}
	}

	private static List<Item> items(byte[] data, int offset)
	{
		List<Item> items = new ArrayList<Item>();
		while (offset + 4 <= data.length)
		{
			// Each item is a type byte, a reserved byte and a two-byte big-endian length. A value
			// cut short by the end of the data is clipped to what is there, and a tail under four
			// bytes is ignored.
			int length = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
			items.add(new Item(data[offset] & 0xFF, java.util.Arrays.copyOfRange(data, offset + 4,
					Math.min(data.length, offset + 4 + length))));
			offset += 4 + length;
		}
		return items;
	}

	private static byte[] ascii(String s)
	{
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] aeTitle(String title)
	{
		// Titles are padded with spaces to 16 bytes, and longer titles are cut to 16.
		byte[] b = new byte[16];
		java.util.Arrays.fill(b, (byte) ' ');
		byte[] t = ascii(title);
		System.arraycopy(t, 0, b, 0, Math.min(16, t.length));
		return b;
	}

	private static String string(byte[] b)
	{
		// NUL bytes become spaces before trimming, so both NUL and space padding disappear.
		return new String(b, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
	}

	// command set encoding, Implicit VR Little Endian

	static byte[] encodeCommand(Map<Integer, Object> command)
			throws IOException
	{
		ByteArrayOutputStream elements = new ByteArrayOutputStream();
		for (Map.Entry<Integer, Object> e : command.entrySet())
		{
			byte[] value;
			if (e.getValue() instanceof Integer)
			{
				// Integers are written as two little-endian bytes, the US form; bits above 16 are
				// dropped.
				int v = (Integer) e.getValue();
				value = new byte[] {(byte) v, (byte) (v >> 8)};
			}
			else
			{
				String s = e.getValue().toString();
				// UID elements are padded to even length with a NUL, and other strings with a
				// space.
				boolean uid = e.getKey() == AFFECTED_SOP_CLASS || e.getKey() == 0x0003 || e.getKey() == AFFECTED_SOP_INSTANCE
						|| e.getKey() == 0x1001;
				if (s.length() % 2 != 0)
					s += uid ? "\0" : " ";
				value = ascii(s);
			}
			writeElement(elements, e.getKey(), value);
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// The group length element (0000,0000) holds the byte count of all the elements after it,
		// as four little-endian bytes, and comes before them.
		int length = elements.size();
		writeElement(all, 0x0000, new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
		all.write(elements.toByteArray());
		return all.toByteArray();
	}

	private static void writeElement(ByteArrayOutputStream b, int element, byte[] value)
	{
		// Each element is group 0000 in two bytes, the element number little endian, a four-byte
		// little-endian length, then the value. MESSAGE_ID 5 becomes 00 00 10 01 02 00 00 00 05
		// 00.
		b.write(0);
		b.write(0);
		b.write(element);
		b.write(element >> 8);
		int n = value.length;
		b.write(n);
		b.write(n >> 8);
		b.write(n >> 16);
		b.write(n >> 24);
		b.write(value, 0, n);
	}

	static Map<Integer, Object> decodeCommand(byte[] data)
			throws IOException
	{
		Map<Integer, Object> command = new TreeMap<Integer, Object>();
		int offset = 0;
		// A tail shorter than an 8-byte element header is ignored.
		while (offset + 8 <= data.length)
		{
			int group = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
			int element = (data[offset + 2] & 0xFF) | ((data[offset + 3] & 0xFF) << 8);
			int length = (data[offset + 4] & 0xFF) | ((data[offset + 5] & 0xFF) << 8) | ((data[offset + 6] & 0xFF) << 16)
					| ((data[offset + 7] & 0xFF) << 24);
			offset += 8;
			// Only group 0000 is allowed, and a length running past the data stops decoding with
			// an error instead of reading beyond the array.
			if (group != 0 || length < 0 || offset + length > data.length)
				throw new IOException("invalid command set");
			// The group length element is skipped, and its value is not checked.
			if (element != 0x0000)
			{
				boolean us = false;
				for (int tag : US_TAGS)
					us |= tag == element;
				// A US tag with a 2-byte value becomes an Integer. Everything else, including a US
				// tag of another length, becomes a trimmed string, for which Message.getInt
				// returns -1.
				if (us && length == 2)
					command.put(element, (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
				else
					command.put(element, string(java.util.Arrays.copyOfRange(data, offset, offset + length)));
			}
			offset += length;
		}
		return command;
	}
}
