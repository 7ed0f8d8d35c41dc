/*
 * Holds the items of an SQ element, gives access to items and to elements within them, and writes
 * them back out. When the sequence comes from a stream, the reader passes the header byte count so
 * getReadLength can add it to each item's own count. write first measures each item by writing it
 * to a null stream, then writes the item tag, a 4-byte length in the transfer syntax's byte order,
 * and the item itself.
 */
package com.velsavia.dicom;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The value of a DICOM sequence (SQ) element: a list of items, each a DICOM object.
 */
public class Sequence
{
	/**
	 * The items, in stream order; index 0 is the first item.
	 */
	private final List<DCMObject> items;
	/** The number of bytes of item and delimiter headers read, when read from a stream. */
	private final long headerLength;

	/**
	 * Creates a sequence of items read from a stream.
	 *
	 * @param items        the items.
	 * @param headerLength the number of bytes of item and delimiter headers read.
	 */
	Sequence(List<DCMObject> items, long headerLength)
	{
		// The list is copied into a new ArrayList, so later changes to the caller's list do not
		// reach this sequence.
		this.items = new ArrayList<>(items);
		this.headerLength = headerLength;
	}

	/**
	 * Creates a sequence of items.
	 *
	 * @param items the items.
	 */
	public Sequence(List<DCMObject> items)
	{
		// Built in memory, so no header bytes were read and getReadLength counts the items alone.
		this(items, 0);
	}

	/**
	 * Gets the number of items.
	 *
	 * @return the number of items.
	 */
	public int size()
	{
		return this.items.size();
	}

	/**
	 * Gets an item.
	 *
	 * @param index the index of the item.
	 * @return the item.
	 */
	public DCMObject getItem(int index)
	{
		return this.items.get(index);
	}

	/**
	 * Looks up an element in an item.
	 *
	 * @param tag   the tag of the element.
	 * @param index the index of the item.
	 * @return the element, or null if the item or the element is missing.
	 */
	public DicomElement getElement(AttributeTag tag, int index)
	{
		// An index out of range gives null rather than throwing, unlike getItem.
		if (index < 0 || index >= this.items.size())
			return null;
		return this.items.get(index).lookupElement(tag);
	}

	/**
	 * Gets the number of bytes read to build this sequence: the item and delimiter headers and
	 * the items themselves.
	 *
	 * @return the number of bytes read.
	 */
	long getReadLength()
	{
		// Headers plus each item's own byte count. For example, 16 header bytes and two items of
		// 100 and 60 bytes give 176.
		long length = this.headerLength;
		for (DCMObject item : this.items)
			length += item.getBytesRead();
		return length;
	}

	/**
	 * Writes the items, each with a defined length, in the default transfer syntax.
	 *
	 * @param os the stream.
	 * @return the number of bytes written.
	 * @throws IOException if the items cannot be written.
	 */
	public long write(OutputStream os) throws IOException
	{
		return this.write(os, Uid.DEFAULT);
	}

	/**
	 * Writes the items, each with a defined length. Item tags are written little-endian, as they
	 * are read.
	 *
	 * @param os the stream, or null only to count the bytes.
	 * @param ts the transfer syntax.
	 * @return the number of bytes written.
	 * @throws IOException if the items cannot be written.
	 */
	public long write(OutputStream os, Uid ts) throws IOException
	{
		// With a null stream every byte goes nowhere, yet the count is still returned, so a caller
		// can size the sequence before writing it.
		OutputStream out = os == null ? OutputStream.nullOutputStream() : os;
		long written = 0;
		for (DCMObject item : this.items)
		{
			// Each item is written twice: once to a null stream to learn its length for the
			// header, then for real below.
			long itemLength = item.write(OutputStream.nullOutputStream(), ts);
			// The item tag is always little-endian, whatever the transfer syntax.
			written += AttributeTag.ITEM.write(out, ByteOrder.LITTLE_ENDIAN);
			byte[] len = new byte[4];
			for (int i = 0; i < 4; i++)
			{
				// For a length of 0x0102, little-endian gives bytes 02 01 00 00 and big-endian
				// gives 00 00 01 02. Only the low 32 bits of the length are kept.
				int shift = ts.byteOrder() == ByteOrder.LITTLE_ENDIAN ? 8 * i : 8 * (3 - i);
				len[i] = (byte)(itemLength >> shift);
			}
			out.write(len);
			// Counts the 4 length bytes; the tag's bytes were counted from its own write call.
			written += 4;
			written += item.write(out, ts);
		}
		return written;
	}

	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder("Sequence of " + this.items.size() + " item(s)");
		for (int i = 0; i < this.items.size(); i++)
			s.append("; item ").append(i + 1).append(": ").append(this.items.get(i).toString().trim().replace("\n", "; "));
		return s.toString();
	}
}
