/*
 * Writes an information list to a file, reads it back, and rebuilds it from its HTML form,
 * comparing each copy through toString. Putting a key a second time is expected to replace the
 * earlier value. Anonymising is expected to replace the patient name, keep items that do not
 * identify anyone, and remove the referring physician.
 */
package com.velsavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velsavia.multisliceimage.InfoNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Image information lists as images keep them: in a file, as HTML, and anonymised.
 */
public class InfoListTest
{
	private static InfoList sample()
	{
		InfoList list = new InfoList();
		list.putInfo("Patient_Name", "Doe^Jane");
		list.putInfo("slice_thickness", 1.5f);
		list.putInfo("echo <time>", 30);
		// The second value replaces the first, so the list reads back "2.0" for this key.
		list.putInfo("slice_thickness", 2.0f);
		return list;
	}

	@Test
	public void fileAndHtmlFormsReadBack() throws Exception
	{
		File file = File.createTempFile("info", ".unc");
		file.deleteOnExit();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			sample().write(out);
			// An empty list written after the first checks that reading stops at the end of each
			// list.
			new InfoList().write(out);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		InfoList read = new InfoList(in);
		assertEquals(sample().toString(), read.toString());
		assertEquals("2.0", read.getInfo("slice_thickness"));
		// The stream is now positioned after the first list, so this read gets the empty one.
		assertEquals("", new InfoList(in).toString());
		assertEquals(sample().toString(), new InfoList(sample().toHTML()).toString());
	}

	@Test
	public void anonymiseReplacesOrRemovesIdentifyingItems() throws Exception
	{
		InfoList list = sample();
		list.putInfo("Referring physician", "Dr Who");
		// The first argument is the replacement name; the physician entry is expected to be gone
		// afterwards, so getInfo must throw.
		list.anonymise("Anonymous", null, null, true, null, null, null, false, null, null, null, null, null, null, null, false);
		assertEquals("Anonymous", list.getInfo("Patient_Name"));
		assertEquals("30", list.getInfo("echo <time>"));
		try
		{
			list.getInfo("Referring physician");
			fail("the physician was kept");
		}
		catch (InfoNotFoundException expected)
		{
		}
	}
}
