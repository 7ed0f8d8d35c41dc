/*
 * Keeps image information as an insertion-ordered map of names to string values and converts it
 * between three forms: a zero-terminated UTF-8 byte layout read by the stream constructor and
 * written by write, text lines from toString, and HTML from toHTML, both of which the text
 * constructor parses. No path stores a null value, so a null lookup means an absent name.
 * iterator() hands out InfoItem copies, and anonymise edits the map in place by matching
 * normalised names.
 */
package com.velsavia.util;

import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.platform.Platform;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A list of named items of information about an image, in the order they were first put. Putting an item
 * with a name already present replaces its value.
 * <p>
 * In a file, each item is written as its name and its value, each ended by a zero byte, and the list is
 * ended by one more zero byte. As text, each item is a line <code>name: value</code>; as HTML, the lines
 * are separated by <code>&lt;br&gt;</code>.
 */
public class InfoList implements Iterable<InfoItem>, Cloneable
{
	/** The line break of the HTML form. */
	private static final String HTML_LINE_BREAK = "<br>";

	/** The items, by name. */
	private LinkedHashMap<String, String> items = new LinkedHashMap<>();

	/**
	 * Creates an empty list.
	 */
	public InfoList()
	{
	}

	/**
	 * Creates a list from its text or HTML form: each line <code>name: value</code> or
	 * <code>name=value</code> gives an item, and other lines are skipped.
	 *
	 * @param text the text or HTML.
	 * @throws InfoListException if there is no text.
	 */
	public InfoList(String text) throws InfoListException
	{
		// Null is refused, but an empty text gives an empty list.
		if (text == null)
			throw new InfoListException("no information to read");
		// Lines split at <br>, <br/> or <br /> in any case, or at LF or CRLF, so both the text and
		// HTML forms give one item per line.
		for (String line : text.split("(?i)<br\\s*/?>|\\r?\\n"))
		{
			// Tags are stripped before entities are decoded, so an escaped "&lt;b&gt;" survives as
			// "<b>"; &amp; is decoded last so "&amp;lt;" yields "&lt;" and not "<".
			line = line.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
			int colon = line.indexOf(':');
			int equals = line.indexOf('=');
			// The line splits at whichever of ':' and '=' comes first, so "Size=3:4" gives name
			// "Size" and value "3:4".
			int split = colon < 0 ? equals : (equals < 0 ? colon : Math.min(colon, equals));
			// A separator at index 0 or none at all gives no name, so the line is skipped.
			if (split > 0)
				this.items.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
		}
	}

	/**
	 * Reads a list from a file, as {@link #write(DataOutput)} writes it.
	 *
	 * @param in the file's stream, at the start of the list.
	 * @throws IOException if the list cannot be read.
	 */
	public InfoList(DataInputStream in) throws IOException
	{
		String name;
		// The extra zero byte that write puts after the last item reads as an empty name and ends
		// the loop; a stream ending sooner makes readByte throw EOFException.
		while (!(name = readString(in)).isEmpty())
			this.items.put(name, readString(in));
	}

	private static String readString(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte b;
		while ((b = in.readByte()) != 0)
			bytes.write(b);
		// The zero terminator is consumed but not kept, and the bytes are decoded as UTF-8 to
		// match write.
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Writes this list to a file or stream at its current position.
	 *
	 * @param out the file or stream.
	 * @throws IOException if the list cannot be written.
	 */
	public void write(DataOutput out) throws IOException
	{
		for (Map.Entry<String, String> item : this.items.entrySet())
		{
			out.write(item.getKey().getBytes(StandardCharsets.UTF_8));
			out.writeByte(0);
			out.write(item.getValue().getBytes(StandardCharsets.UTF_8));
			out.writeByte(0);
		}
		// This final zero is the end marker; an empty list is written as this one byte.
		out.writeByte(0);
	}

	/**
	 * Puts an item, replacing the value of an item with the same name.
	 *
	 * @param name  the name.
	 * @param value the value; its string form is kept.
	 */
	public void putInfo(String name, Object value)
	{
		// A null value is stored as "", so getInfo then returns "" instead of throwing.
		this.items.put(name, value == null ? "" : value.toString());
	}

	/**
	 * Gets the value of an item.
	 *
	 * @param name the name.
	 * @return the value.
	 * @throws InfoNotFoundException if there is no item of this name.
	 */
	public String getInfo(String name) throws InfoNotFoundException
	{
		String value = this.items.get(name);
		if (value == null)
			throw new InfoNotFoundException(name + " not found");
		return value;
	}

	/**
	 * Removes an item, if present.
	 *
	 * @param name the name.
	 */
	public void removeInfo(String name)
	{
		this.items.remove(name);
	}

	/**
	 * Puts all the items of another list into this one.
	 *
	 * @param other the other list.
	 */
	public void append(InfoList other)
	{
		// Names already here keep their position but take the other list's values; new names go at
		// the end in the other list's order.
		this.items.putAll(other.items);
	}

	/**
	 * Removes all the items.
	 */
	public void clear()
	{
		this.items.clear();
	}

	/**
	 * Removes or replaces the items that identify the patient. The patient's name, ID and date of birth and
	 * the study ID are replaced by the given values, or removed where none is given; the patient's age is
	 * removed if it is to be de-identified; the names of physicians and operators and the institution are
	 * removed. The other arguments concern the image, not its information list.
	 *
	 * @param patientName      the new patient name, or null.
	 * @param projectName      the project name.
	 * @param patientDoB       the new date of birth, or null.
	 * @param patientAgeDeID   true if the patient's age is to be removed.
	 * @param patientID        the new patient ID, or null.
	 * @param studyID          the new study ID, or null.
	 * @param barcode          the barcode.
	 * @param shiftDates       whether dates are shifted.
	 * @param clinicalHistory  the clinical history.
	 * @param comments         the comments.
	 * @param bodyPartExamined the body part examined.
	 * @param softwareVersion  the software version.
	 * @param createdBy        who created the image.
	 * @param editedBy         who edited the image.
	 * @param note             a note.
	 * @param keepNames        whether names are kept.
	 */
	public void anonymise(String patientName, String projectName, Date patientDoB, boolean patientAgeDeID,
						  String patientID, String studyID, String barcode, boolean shiftDates,
						  String clinicalHistory, String comments, String bodyPartExamined, String softwareVersion,
						  String createdBy, String editedBy, String note, boolean keepNames)
	{
		// Formatted with the pattern yyyyMMdd; Locale.US keeps the digits ASCII whatever the
		// default locale.
		String dob = patientDoB == null ? null : new SimpleDateFormat("yyyyMMdd", Locale.US).format(patientDoB);
		for (Iterator<Map.Entry<String, String>> itr = this.items.entrySet().iterator(); itr.hasNext();)
		{
			Map.Entry<String, String> item = itr.next();
			// Names are lower-cased and stripped to letters and digits, so "Patient Name",
			// "PATIENT_NAME" and "patientName" all match "patientname".
			String key = item.getKey().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
			String replacement = item.getValue();
			// The tests use contains and run in order, so any name holding one of these words is
			// affected and the first match decides the replacement.
			if (key.contains("patientname"))
				replacement = patientName;
			else if (key.contains("patientid"))
				replacement = patientID;
			else if (key.contains("birth"))
				replacement = dob;
			else if (key.contains("studyid"))
				replacement = studyID;
			else if ((key.contains("patientage") && patientAgeDeID)
				|| key.contains("physician") || key.contains("operator") || key.contains("institution"))
				replacement = null;
			// A null replacement, from a missing new value or a field to drop, removes the item
			// through the iterator, the one way to remove during this loop without a
			// ConcurrentModificationException.
			if (replacement == null)
				itr.remove();
			else
				item.setValue(replacement);
		}
	}

	/**
	 * Iterates over the items, in the order they were first put.
	 *
	 * @return the iterator.
	 */
	@Override
	public Iterator<InfoItem> iterator()
	{
		// The items are copied into a new list, so the iterator is a snapshot: changes to this
		// list while iterating are not seen, and its remove() touches only the copy.
		List<InfoItem> list = new ArrayList<>();
		for (Map.Entry<String, String> item : this.items.entrySet())
			list.add(new InfoItem(item.getKey(), item.getValue()));
		return list.iterator();
	}

	/**
	 * Copies this list.
	 *
	 * @return the copy.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public InfoList clone()
	{
		try
		{
			InfoList copy = (InfoList)super.clone();
			// super.clone() copies only the map reference, so the map is cloned too; its keys and
			// values are immutable strings, so the two lists become independent.
			copy.items = (LinkedHashMap<String, String>)this.items.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			// This class implements Cloneable, so super.clone() cannot throw here.
			throw new InternalError(e);
		}
	}

	/**
	 * Gets the HTML form: one line <code>name: value</code> an item, the name in bold.
	 *
	 * @return the HTML.
	 */
	public String toHTML()
	{
		StringBuilder html = new StringBuilder();
		for (Map.Entry<String, String> item : this.items.entrySet())
			html.append("<b>").append(escape(item.getKey())).append("</b>: ").append(escape(item.getValue())).append(HTML_LINE_BREAK);
		return html.toString();
	}

	private static String escape(String text)
	{
		// & is replaced first so that the entities made for < and > are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Gets the text form: one line <code>name: value</code> an item.
	 *
	 * @return the text.
	 */
	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> item : this.items.entrySet())
			text.append(item.getKey()).append(": ").append(item.getValue()).append(Platform.LINE_SEPARATOR);
		return text.toString();
	}
}
