/*
 * Checks the data dictionary and the value representations. printAll's output is captured by
 * swapping System.out, and entries are looked up in the standard dictionary and in a vendor's own.
 * Each kind of element is written under three transfer syntaxes and read back through a
 * PushbackInputStream. Values that break a representation's rules must throw
 * ElementValueException. The self-checks of ValueRepresentation and Modality run in child Java
 * processes whose exit status must be zero.
 */
package com.velsavia.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The data dictionary, the value representations and the self-checks of ValueRepresentation and
 * Modality.
 */
public class DicomDictionaryTest
{
	@Test
	public void printsEveryVendorsDictionary()
	{
		// System.out is replaced only for the call and restored in finally, so a failure inside
		// printAll cannot leave later output going into the buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes each println reach the byte buffer before it is read.
		System.setOut(new PrintStream(bytes, true));
		try
		{
			DicomDictionary.printAll(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		String out = bytes.toString();
		assertTrue(out.contains("(0010,0010) VR=Person Name VM=1 Patient's Name"));
		assertTrue(out.contains("(0008,0005) VR=Code String VM=[1..N] Specific Character Set"));
		assertTrue(out.contains("(0029,1020) VR=Other, Byte VM=1 CSA Series Header Info"));
		// A vendor without a private dictionary is still listed, followed by an indented "No
		// dictionary" line after the platform's line separator.
		assertTrue(out.contains("For manufacturer Bruker BioSpin:" + System.lineSeparator() + "  No dictionary"));
	}

	@Test
	public void resolvesTagsByVendorAndGroupLength()
	{
		// The entry gives the VR and the lowest multiplicity; pixel spacing needs two values,
		// which is also why three values are refused further down.
		DicomDictionaryEntry entry = DicomDictionary.getDicomDictionary().findEntry(AttributeTag.PIXEL_SPACING);
		assertSame(ValueRepresentation.DECIMAL_STRING, entry.vr);
		assertEquals(2, entry.minMultiplicity);
		// The vendor tag is unknown to the standard dictionary and is found only through that
		// vendor's dictionary, while forManufacturer gives null for a vendor that has none.
		assertNull(DicomDictionary.getDicomDictionary().findEntry(AttributeTag.ASCCONV_DATA));
		assertSame(ValueRepresentation.OTHER_BYTE, DicomDictionary.forManufacturer(Vendor.SIEMENS).findEntry(AttributeTag.ASCCONV_DATA).vr);
		// Element 0000 is the group length, given as unsigned long even in the odd group 0009.
		assertSame(ValueRepresentation.UNSIGNED_LONG, DicomDictionary.getDicomDictionary().findEntry(AttributeTag.of(0x0009, 0)).vr);
		assertNull(DicomDictionary.forManufacturer(Vendor.BRUKER));
		// parse reads the tag from the start of a printed dictionary line and returns the shared
		// constant, hence assertSame.
		assertSame(AttributeTag.STUDY_DATE, AttributeTag.parse("(0008,0020) VR=Date VM=1 Study Date"));
	}

	/** Writes an element and reads it back with the same transfer syntax. */
	private static DicomElement roundTrip(DicomElement e, Uid ts) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		e.write(out, ts);
		// The length computed before writing must equal the bytes actually written under the same
		// transfer syntax.
		assertEquals(e.getLength(ts), out.size());
		PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream(out.toByteArray()), 4);
		return new DicomElement(in, ts, Vendor.DICOM, null, null);
	}

	@Test
	public void writesAndReadsEachValueRepresentation() throws Exception
	{
		List<DicomElement> elements = new ArrayList<>();
		elements.add(new DicomElement(AttributeTag.PATIENT_NAME, "Doe^Jo", null));
		elements.add(new DicomElement(AttributeTag.IMAGE_ORIENTATION_PATIENT, "1\\0\\0\\0\\-1\\0", null));
		elements.add(new DicomElement(AttributeTag.SERIES_NUMBER, "12", null));
		elements.add(new DicomElement(AttributeTag.STUDY_DATE, "20231130", null));
		elements.add(new DicomElement(AttributeTag.STUDY_TIME, "235959.5", null));
		elements.add(new DicomElement(AttributeTag.SOP_CLASS_UID, Uid.CT_IMAGE_STORAGE));
		elements.add(new DicomElement(AttributeTag.ROWS, 512));
		// The value is above Integer.MAX_VALUE, so an unsigned 32-bit value must keep it through a
		// long.
		elements.add(new DicomElement(AttributeTag.IN_STACK_POSITION_NUMBER, 4000000000L));
		elements.add(new DicomElement(AttributeTag.DIFFUSION_GRADIENT_ORIENTATION, new float[]{0.5f, -1f, 2f}));
		elements.add(new DicomElement(AttributeTag.PIXEL_DATA, new short[]{1, -2, 3}));
		elements.add(new DicomElement(AttributeTag.ALTERNATE_PIXEL_DATA, new float[]{1.5f, -2f}));
		elements.add(new DicomElement(AttributeTag.PIXEL_DATA, new byte[]{1, 2, 3}));
		List<DCMObject> items = new ArrayList<>();
		DCMObject item = new DCMObject();
		item.replaceElement(new DicomElement(AttributeTag.CODE_MEANING, "Brain", null));
		items.add(item);
		elements.add(new DicomElement(AttributeTag.ANATOMIC_REGION_SEQUENCE, new Sequence(items)));
		// Each element is written and read back under implicit and explicit VR and under both byte
		// orders.
		for (Uid ts : new Uid[]{Uid.EXPLICIT_VR_LITTLE_ENDIAN, Uid.IMPLICIT_VR_LITTLE_ENDIAN, Uid.EXPLICIT_VR_BIG_ENDIAN})
			for (DicomElement e : elements)
			{
				DicomElement read = roundTrip(e, ts);
				// Three cases are compared by part. The sequence is compared through its item's
				// text, odd-length byte pixel data through their first three bytes, and short
				// pixel data under implicit VR as little-endian bytes: 1 becomes 1,0 and -2
				// becomes -2,-1.
				if (e.tag == AttributeTag.ANATOMIC_REGION_SEQUENCE)
					assertEquals("Brain", ((Sequence)read.getValues()[0]).getElement(AttributeTag.CODE_MEANING, 0).getValueString(null));
				else if (e.tag == AttributeTag.PIXEL_DATA && e.vr == ValueRepresentation.OTHER_BYTE)
					// an odd number of bytes gains a pad byte
					assertArrayEquals(e.getByteValues(), java.util.Arrays.copyOf(read.getByteValues(), 3));
				else if (e.tag == AttributeTag.PIXEL_DATA && ts.isImplicitVr())
					// implicit VR pixel data are read as bytes, in the order of the transfer syntax
					assertArrayEquals(new byte[]{1, 0, -2, -1, 3, 0}, read.getByteValues());
				else
					assertEquals(e + " in " + ts.getName(), e, read);
			}
		// These round trips check the getters: the large count comes back as a long, and the fifth
		// orientation value as the float -1.
		assertEquals(4000000000L, (long)roundTrip(elements.get(7), Uid.DEFAULT).getLongValue());
		assertEquals(-1f, roundTrip(elements.get(1), Uid.DEFAULT).getFloatValues()[4], 0f);
	}

	@Test
	public void refusesValuesThatTheirRepresentationForbids()
	{
		// Each pair is a VR code and a value it must refuse: lower case in a code string, 30
		// February, hour 25, a decimal with two points, a fraction as an integer string, a letter
		// in a UID, 70000 above the unsigned short limit of 65535, and an age with an unknown unit
		// letter.
		String[][] bad = {{"CS", "lower"}, {"DA", "20230230"}, {"TM", "256000"}, {"DS", "1.5.5"}, {"IS", "1.5"},
			{"UI", "1.2.x"}, {"US", "70000"}, {"AS", "12X"}};
		for (String[] b : bad)
		{
			try
			{
				ValueRepresentation.fromCode(b[0]).parseValues(b[1], null);
				fail(b[0] + " accepted \"" + b[1] + "\"");
			}
			catch (ElementValueException expected)
			{
			}
			catch (DicomException e)
			{
				// Any other DicomException means a different check failed, so the test fails with
				// that exception as its cause.
				throw new AssertionError(e);
			}
		}
		try
		{
			new DicomElement(AttributeTag.PIXEL_SPACING, "1\\2\\3", null);
			fail("three values accepted for a VM of 2");
		}
		catch (MultiplicityException expected)
		{
		}
		catch (ElementValueException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Runs a class's main method in its own JVM, as its self-check exits on failure. */
	private static String runMain(Class<?> c) throws Exception
	{
		// The child JVM uses the test's own Java home and class path, and runs headless so that
		// AWT classes can load without a display. Its error output is merged into the output that
		// is read.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), c.getName()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The full output is the failure message, so a nonzero exit shows what the self-check
		// printed.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void selfChecksOfValueRepresentationAndModalityPass() throws Exception
	{
		assertTrue(runMain(ValueRepresentation.class).contains("VR: *** PASSED ***"));
		String modality = runMain(Modality.class);
		assertTrue(modality.contains(Modality.class.getName() + ": *** PASSED ***"));
		// Modality's self-check also prints an HTML table, which must pair the MR storage
		// description with its UID.
		assertTrue(modality.contains("Magnetic resonance storage SOP class</td><td>" + Uid.MR_IMAGE_STORAGE));
	}
}
