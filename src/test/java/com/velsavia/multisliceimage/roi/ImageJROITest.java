/*
 * Builds ImageJ ROI files byte by byte and reads them as ROIs. roi writes the 64-byte header at
 * fixed offsets, shorts packs big-endian coordinates, and zip stores the files as entries of one
 * archive. The first test reads one ROI of each type and checks the conversion to millimetres,
 * with an origin at the image centre, against worked values; it then runs the class's main in a
 * child JVM on the same archive. The second test checks that a short entry is refused and that
 * ROI.getROIs recognises a single ImageJ file.
 */
package com.velsavia.multisliceimage.roi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * ImageJ ROI files, made by the format's description (a 64-byte big-endian header starting
 * "Iout", then the coordinates), are read from a ZIP archive as ROIs of a 20 x 20 image of
 * 0.5 mm pixels.
 */
public class ImageJROITest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns an ImageJ ROI: header with type and bounds, then extra bytes.
	 */
	private static byte[] roi(int type, int top, int left, int bottom, int right, int version, int subtype, byte[] extra,
							  int nCoordinates)
	{
		// ByteBuffer is big-endian by default, as the format requires.
		ByteBuffer b = ByteBuffer.allocate(64 + extra.length);
		b.put("Iout".getBytes());
		// The absolute puts below leave the position at 4, after "Iout", so position(64) is needed
		// before the extra bytes are appended.
		b.putShort(4, (short)version);
		b.put(6, (byte)type);
		b.putShort(8, (short)top);
		b.putShort(10, (short)left);
		b.putShort(12, (short)bottom);
		b.putShort(14, (short)right);
		b.putShort(16, (short)nCoordinates);
		// The subtype goes at offset 48; the text entry below sets it to 1.
		b.putShort(48, (short)subtype);
		b.position(64);
		b.put(extra);
		return b.array();
	}

	/**
	 * Coordinates are stored as big-endian shorts relative to the ROI's left and top.
	 */
	private static byte[] shorts(int... values)
	{
		ByteBuffer b = ByteBuffer.allocate(2 * values.length);
		for (int v : values)
			b.putShort((short)v);
		return b.array();
	}

	private File zip(String[] names, byte[][] entries) throws IOException
	{
		// The archive always gets the same name, so each test can call zip only once.
		File file = this.folder.newFile("rois.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			for (int i = 0; i < names.length; i++)
			{
				out.putNextEntry(new ZipEntry(names[i]));
				out.write(entries[i]);
				out.closeEntry();
			}
		}
		return file;
	}

	@Test
	public void imageJRoisAreRead() throws Exception
	{
		byte[] lineRoi = roi(3, 0, 0, 0, 0, 227, 0, new byte[0], 0);
		// A line ROI keeps its end points as floats from offset 18: x1 = 2, y1 = 4, x2 = 8, y2 =
		// 12 pixels. At 0.5 mm these differ by 3 and 4 mm, giving the length of 5 checked below.
		ByteBuffer.wrap(lineRoi).putFloat(18, 2.0F).putFloat(22, 4.0F).putFloat(26, 8.0F).putFloat(30, 12.0F);
		ByteBuffer text = ByteBuffer.allocate(16 + 4);
		// The text length, 2, goes at offset 12 and the two UTF-16 characters follow from offset
		// 16.
		text.putInt(8, 0).putInt(12, 2).putChar(16, 'h').putChar(18, 'i');
		// points.roi has two coordinates and yields two Markers, so oval and text come one index
		// later; notes.txt adds no ROI, giving 7 in all.
		File file = zip(new String[] { "0003-0010-0020.roi", "poly.roi", "line.roi", "points.roi", "oval.roi", "text.roi", "notes.txt" },
			new byte[][] {
				roi(1, 2, 4, 6, 10, 227, 0, new byte[0], 0),
				roi(0, 10, 10, 14, 14, 227, 0, shorts(0, 4, 0, 0, 0, 4), 3),
				lineRoi,
				roi(10, 5, 5, 6, 6, 227, 0, shorts(0, 1, 0, 1), 2),
				roi(2, 0, 0, 4, 8, 227, 0, new byte[0], 0),
				roi(1, 0, 0, 4, 4, 227, 1, text.array(), 0),
				"not a ROI".getBytes() });
		List<ROI> rois = ImageJROI.getFromZip(file, 0.5F, 0.5F, 20, 20);
		assertEquals(7, rois.size());

		RectangularROI rect = (RectangularROI)rois.get(0);
		assertEquals(-3.0, rect.getX(), 1e-9);     // (4 - 10) * 0.5
		assertEquals(3.0, rect.getWidth(), 1e-9);
		// The name's first field, 3, comes back as slice index 2.
		assertEquals(2, rect.getSlice());
		assertEquals("0003-0010-0020", rect.getAnnotation());

		IrregularROI poly = (IrregularROI)rois.get(1);
		assertEquals(3, poly.getNPoints());
		assertEquals(2.0, poly.getSquareArea(), 1e-9);   // legs of 4 pixels, 2 mm
		// poly.roi's name carries no slice, so it stays on slice 0.
		assertEquals(0, poly.getSlice());

		LineROI l = (LineROI)rois.get(2);
		assertEquals(Math.hypot(3.0, 4.0), l.getLength(), 1e-6);

		assertTrue(rois.get(3) instanceof Marker && rois.get(4) instanceof Marker);
		// The second point is at left 5 + 1 = 6 pixels, and (6 - 10) * 0.5 = -2.
		assertEquals(-2.0, ((Marker)rois.get(4)).getX(), 1e-9);

		EllipticalROI oval = (EllipticalROI)rois.get(5);
		// Bounds 8 pixels wide and 4 high give semi-axes of 4 and 2 pixels, so 2 and 1 mm.
		assertEquals(2.0, oval.getA(), 1e-9);
		assertEquals(1.0, oval.getB(), 1e-9);

		Text t = (Text)rois.get(6);
		assertEquals("hi", t.getAnnotation());

		// the class's self-check reads the same archive, in its own JVM as it exits
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), ImageJROI.class.getName(),
			file.getPath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is the message, so a failure shows what the child printed.
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("Got Text \"hi\"") && out.contains("*** PASSED ***"));
	}

	@Test
	public void filesThatAreNotImageJRoisAreRefused() throws Exception
	{
		try
		{
			ImageJROI.getFromZip(zip(new String[] { "a.roi" }, new byte[][] { "too short".getBytes() }), 1.0F, 1.0F, 8, 8);
			fail("read a short file");
		}
		catch (IOException e)
		{
			// The message has to name the cause, a file too short to hold the header.
			assertTrue(e.getMessage().contains("too short"));
		}
		File plain = this.folder.newFile("b.roi");
		try (FileOutputStream out = new FileOutputStream(plain))
		{
			out.write(roi(1, 0, 0, 2, 2, 227, 0, new byte[0], 0));
		}
		// ROI.getROIs knows an ImageJ ROI file by its first bytes
		assertEquals(RectangularROI.class, ROI.getROIs(plain, 1.0F, 1.0F, 8, 8).get(0).getClass());
	}
}
