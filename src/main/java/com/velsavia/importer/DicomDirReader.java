/*
 * Finds the image files that a DICOMDIR lists and hands them to the tree scanner. readDicomDir
 * reads the whole file into memory, and readFileIds walks its data elements in order, gathering
 * each Referenced File ID. Each ID is resolved against the DICOMDIR's own folder before
 * SeriesTree.scanFiles adds the files, and a cancelled scan is rethrown as an IOException.
 */
package com.velsavia.importer;

import com.velsavia.util.CancelledException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Reads a DICOMDIR file (a DICOM media directory, stored in explicit VR little endian) and adds the
 * image files that its directory records refer to to an import tree.
 */
public final class DicomDirReader
{
	/** The tag of Referenced File ID (0004,1500): the path of a file, its components split by '\'. */
	private static final int REFERENCED_FILE_ID = 0x00041500;

	/** The value representations whose length takes four bytes after two reserved ones. */
	private static final List<String> LONG_VRS = Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC",
			"UN", "UR", "UT", "UV");

	private DicomDirReader()
	{
	}

	/**
	 * Reads a DICOMDIR and adds the files that it refers to, below its folder, to the tree.
	 *
	 * @param tree     the root of the import tree.
	 * @param dicomDir the DICOMDIR file.
	 * @param err      receives the names of files that are not images, if not null.
	 * @throws IOException if the DICOMDIR cannot be read or is not a DICOM file.
	 */
	public static void readDicomDir(final DefaultMutableTreeNode tree, final File dicomDir, final PrintStream err)
			throws IOException
	{
		List<File> files = new ArrayList<>();
		for (String id : readFileIds(Files.readAllBytes(dicomDir.toPath())))
			files.add(new File(dicomDir.getAbsoluteFile().getParentFile(), id.trim().replace('\\', File.separatorChar)));
		try
		{
			SeriesTree.scanFiles(tree, files.toArray(new File[0]), null, err, err != null);
		}
		catch (CancelledException e)
		{
			throw new IOException("reading of " + dicomDir + " cancelled", e);
		}
	}

	/**
	 * Returns the Referenced File IDs of a DICOMDIR's contents, walking into sequences and items.
	 */
	static List<String> readFileIds(final byte[] bytes)
			throws IOException
	{
		// The first 128 bytes are the preamble and bytes 128 to 131 must read "DICM". Elements
		// start at byte 132, and the file meta group there is parsed the same way as the rest.
		if (bytes.length < 132 || !new String(bytes, 128, 4, StandardCharsets.US_ASCII).equals("DICM"))
			throw new IOException("not a DICOM file");
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		b.position(132);
		List<String> ids = new ArrayList<>();
		while (b.remaining() >= 8)
		{
			// The group sits in the high 16 bits and the element in the low 16, each stored little
			// endian, so the bytes 04 00 00 15 give 0x00041500.
			int tag = (b.getShort() & 0xffff) << 16 | (b.getShort() & 0xffff);
			// Group FFFE holds the item and delimiter tags, which carry no VR. Only their 4-byte
			// length is read, so the elements inside an item are read next as ordinary elements.
			if ((tag >>> 16) == 0xfffe)
			{
				b.getInt(); // item and delimiter lengths: the item's elements follow
				continue;
			}
			String vr = new String(new byte[]{b.get(), b.get()}, StandardCharsets.US_ASCII);
			long length;
			// For these VRs, two reserved bytes follow the VR and the length takes 4 bytes, read
			// as unsigned; every other VR has a 2-byte length.
			if (LONG_VRS.contains(vr))
			{
				b.getShort();
				length = b.getInt() & 0xffffffffL;
			}
			else
				length = b.getShort() & 0xffff;
			// A sequence's value is not skipped: its items are walked next, whether its length is
			// defined or undefined.
			if (vr.equals("SQ"))
				continue; // the sequence's items follow
			// The check keeps the array and the read inside the buffer; one overlong element stops
			// the whole read.
			if (length > b.remaining())
				throw new IOException("DICOMDIR element length " + length + " runs past the end of the file");
			byte[] value = new byte[(int) length];
			b.get(value);
			if (tag == REFERENCED_FILE_ID)
				ids.add(new String(value, StandardCharsets.US_ASCII));
		}
		return ids;
	}
}
