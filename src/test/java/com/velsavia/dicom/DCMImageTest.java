/*
 * Writes DICOM files byte by byte in each transfer syntax, with or without a file preamble, and
 * checks that DCMImage reads back the same small MR image. element, text and us build single data
 * elements, dataSet lays out the whole MR data set, and file wraps it in the 128-byte preamble and
 * meta information. Other tests cover an element of a VR the reader does not know, a text file
 * that must be refused, and images that DCMImage writes from its own kind and from an image seen
 * only through ReadableImage.
 */
package com.velsavia.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads DICOM files written byte by byte and by the project's own writer.
 */
public class DCMImageTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The pixels of the hand-written 2 x 3 image. */
	private static final short[] PIXELS = {1, 2, 3, 400, 500, -1};

	/** Writes one element: explicit VR unless vr is null. */
	private static void element(ByteArrayOutputStream out, ByteOrder order, int group, int elem, String vr, byte[] value)
	{
		// These VRs take the long explicit form, two reserved zero bytes and then a 4-byte length;
		// every other VR has a 2-byte length.
		boolean longForm = vr != null && (vr.equals("OB") || vr.equals("OW") || vr.equals("SQ") || vr.equals("UN") || vr.equals("UC"));
		// 12 bytes is the longest header (tag 4, VR 2, reserved 2, length 4); only the bytes up to
		// position are written out.
		ByteBuffer b = ByteBuffer.allocate(12 + value.length).order(order);
		// Group and element are each written in the chosen byte order, which is how tags appear in
		// a big-endian data set.
		b.putShort((short)group).putShort((short)elem);
		if (vr == null)
			b.putInt(value.length);
		else
		{
			b.put(vr.getBytes(StandardCharsets.US_ASCII));
			if (longForm)
				b.putShort((short)0).putInt(value.length);
			else
				b.putShort((short)value.length);
		}
		b.put(value);
		out.write(b.array(), 0, b.position());
	}

	private static byte[] text(String s)
	{
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] us(ByteOrder order, int v)
	{
		return ByteBuffer.allocate(2).order(order).putShort((short)v).array();
	}

	/** Writes the data set of a 2-row, 3-column MR image, with or without VRs. */
	private static byte[] dataSet(ByteOrder order, boolean explicit)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Elements go in ascending tag order, with pixel data last.
		element(out, order, 0x0008, 0x0016, explicit ? "UI" : null, text(Uid.MR_IMAGE_STORAGE + "\0"));
		element(out, order, 0x0008, 0x0018, explicit ? "UI" : null, text("1.2.3.4\0"));
		element(out, order, 0x0008, 0x0020, explicit ? "DA" : null, text("20240131"));
		element(out, order, 0x0008, 0x0060, explicit ? "CS" : null, text("MR"));
		element(out, order, 0x0010, 0x0010, explicit ? "PN" : null, text("Doe^John"));
		element(out, order, 0x0010, 0x0020, explicit ? "LO" : null, text("P123"));
		element(out, order, 0x0020, 0x000D, explicit ? "UI" : null, text("1.2.3.5\0"));
		// Row direction (0, 1, 0) and column direction (0, 0, -1), as checkHandWritten expects.
		element(out, order, 0x0020, 0x0037, explicit ? "DS" : null, text("0\\1\\0\\0\\0\\-1"));
		element(out, order, 0x0028, 0x0002, explicit ? "US" : null, us(order, 1));
		element(out, order, 0x0028, 0x0004, explicit ? "CS" : null, text("MONOCHROME2 "));
		element(out, order, 0x0028, 0x0010, explicit ? "US" : null, us(order, 2));
		element(out, order, 0x0028, 0x0011, explicit ? "US" : null, us(order, 3));
		// Row spacing comes first, then column spacing, so 0.5 mm becomes the Y size and 0.75 mm
		// the X size.
		element(out, order, 0x0028, 0x0030, explicit ? "DS" : null, text("0.5\\0.75"));
		element(out, order, 0x0028, 0x0100, explicit ? "US" : null, us(order, 16));
		element(out, order, 0x0028, 0x0101, explicit ? "US" : null, us(order, 16));
		// Pixel representation 1 marks the pixels as signed, so they read as SHORT and -1 stays
		// -1.
		element(out, order, 0x0028, 0x0103, explicit ? "US" : null, us(order, 1));
		ByteBuffer pixels = ByteBuffer.allocate(PIXELS.length * 2).order(order);
		// The short view writes PIXELS into the backing array in the buffer's byte order.
		pixels.asShortBuffer().put(PIXELS);
		element(out, order, 0x7FE0, 0x0010, explicit ? "OW" : null, pixels.array());
		return out.toByteArray();
	}

	/** Writes a file: the data set, after a preamble and meta information naming the syntax if one is given. */
	private File file(byte[] dataSet, Uid preambleSyntax) throws IOException
	{
		File f = this.folder.newFile();
		try (FileOutputStream os = new FileOutputStream(f))
		{
			if (preambleSyntax != null)
			{
				// 128 zero bytes, then the DICM marker.
				os.write(new byte[128]);
				os.write(text("DICM"));
				ByteArrayOutputStream meta = new ByteArrayOutputStream();
				// Padded with a null to an even length when the UID text is odd.
				byte[] ts = text(preambleSyntax + (preambleSyntax.toString().length() % 2 == 0 ? "" : "\0"));
				// Meta information is explicit VR little endian whatever syntax the data set uses;
				// the group length 8 + ts.length is the size of the one element after it: tag 4,
				// VR 2, length 2 and the value.
				element(meta, ByteOrder.LITTLE_ENDIAN, 0x0002, 0x0000, "UL",
					ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(8 + ts.length).array());
				element(meta, ByteOrder.LITTLE_ENDIAN, 0x0002, 0x0010, "UI", ts);
				os.write(meta.toByteArray());
			}
			os.write(dataSet);
		}
		return f;
	}

	private static void checkHandWritten(DCMImage image) throws Exception
	{
		assertEquals(3, image.getNCols());
		assertEquals(2, image.getNRows());
		assertEquals(PixelDataType.SHORT, image.getPixelDataType());
		// Sizes are compared with tolerance 0, so the spacing strings must parse to exactly these
		// floats.
		assertArrayEquals(PIXELS, (short[])image.getPix());
		assertEquals(0.75f, image.getPixelXSize(), 0f);
		assertEquals(0.5f, image.getPixelYSize(), 0f);
		Vector3f[] iop = image.getImageOrientationPatient();
		assertEquals(new Vector3f(0, 1, 0), iop[0]);
		assertEquals(new Vector3f(0, 0, -1), iop[1]);
		assertEquals("Doe^John", image.getPatientName());
		assertEquals("P123", image.getPatientID());
		assertEquals("1.2.3.5", image.getStudyInstanceUID().toString());
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20240131"), image.getStudyDateTime());
		assertEquals(Modality.MAGNETIC_RESONANCE, image.getModality());
	}

	@Test
	public void readsFilesInEachTransferSyntaxWithAndWithoutPreamble() throws Exception
	{
		checkHandWritten(DCMImage.getInstance(this.file(dataSet(ByteOrder.LITTLE_ENDIAN, true), Uid.EXPLICIT_VR_LITTLE_ENDIAN).getPath(), "r"));
		// A big-endian data set under the big-endian syntax, while its meta information stays
		// little endian.
		checkHandWritten(DCMImage.getInstance(this.file(dataSet(ByteOrder.BIG_ENDIAN, true), Uid.EXPLICIT_VR_BIG_ENDIAN).getPath(), "r"));
		checkHandWritten(DCMImage.getInstance(this.file(dataSet(ByteOrder.LITTLE_ENDIAN, false), Uid.IMPLICIT_VR_LITTLE_ENDIAN).getPath(), "r"));
		// without a preamble, the transfer syntax is found by trying each in turn
		checkHandWritten(DCMImage.getInstance(this.file(dataSet(ByteOrder.LITTLE_ENDIAN, false), null).getPath(), "r"));
		checkHandWritten(DCMImage.getInstance(this.file(dataSet(ByteOrder.LITTLE_ENDIAN, true), null).getPath(), "r"));
	}

	@Test
	public void readsElementsOfValueRepresentationsItDoesNotKnow() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(dataSet(ByteOrder.LITTLE_ENDIAN, true));
		// Added after the pixel data in group 7FE1 in the long form, so the reader must use the
		// 4-byte length to step past it and still return the same image.
		element(out, ByteOrder.LITTLE_ENDIAN, 0x7FE1, 0x1010, "UC", text("note"));
		checkHandWritten(DCMImage.getInstance(this.file(out.toByteArray(), Uid.EXPLICIT_VR_LITTLE_ENDIAN).getPath(), "r"));
	}

	@Test
	public void refusesFilesHoldingNoDicomImage() throws Exception
	{
		File f = this.folder.newFile();
		try (FileOutputStream os = new FileOutputStream(f))
		{
			os.write(text("this is not a DICOM file at all"));
		}
		try
		{
			// Only DicomException counts; any other exception escapes and fails the test.
			DCMImage.getInstance(f.getPath(), "r");
			fail("a text file was read as DICOM");
		}
		catch (DicomException expected)
		{
		}
	}

	@Test
	public void writesAndReadsBackMultiFrameImages() throws Exception
	{
		Date dob = new SimpleDateFormat("yyyyMMdd").parse("19700215");
		DCMImage image = DCMImage.newInstance(4, 3, 2, 3, PixelDataType.USHORT, Modality.MAGNETIC_RESONANCE, BodyPart.BRAIN,
			Laterality.LEFT, "Doe^Jane", "ID9", PatientPosition.FFS, dob, "S1", 7, MostLikePlane.AXIAL, null);
		short[] pixels = new short[4 * 3 * 2 * 3];
		// i * 1000 passes 32767 from i = 33, and the cast keeps the low 16 bits; the array check
		// compares shorts, so the wrapped values still match.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (short)(i * 1000);
		image.putPix(pixels, false);
		image.setPixelSpacing(new Float[]{0.5f, 0.25f, 2f});
		image.setImageOrientationPositionPatient(new Vector3f[]{new Vector3f(1, 0, 0), new Vector3f(0, 1, 0)},
			new Point3f(10, 20, 30), false);
		image.setScanTE(0.025f);
		image.setScanTR(2.5f);
		image.setFrameDWbValue(1000f, 2);
		File f = new File(this.folder.getRoot(), "multi.dcm");
		image.write(f.getPath());

		DCMImage read = DCMImage.getInstance(f.getPath(), "r");
		// Four dimensions as read back; the last index runs fastest in the flat pixel array.
		assertArrayEquals(new int[]{3, 2, 3, 4}, read.getDims());
		assertArrayEquals(pixels, (short[])read.getPix());
		// From {0,0,1,0} to {0,0,1,3} covers flat indices 4 to 7, hence 4000 to 7000.
		assertArrayEquals(new short[]{4000, 5000, 6000, 7000}, (short[])read.getPix(new int[]{0, 0, 1, 0}, new int[]{0, 0, 1, 3}));
		// Flat index ((2 * 2 + 1) * 3 + 1) * 4 + 1 = 65; 65000 was stored as the short -536 and
		// reads back as the unsigned 65000.
		assertEquals(65000, read.getPix(new int[]{2, 1, 1, 1}));
		assertEquals(0.5f, read.getPixelXSize(), 0f);
		assertEquals(0.25f, read.getPixelYSize(), 0f);
		assertEquals(2f, read.getPixelZSize(), 0f);
		// One slice on from (10, 20, 30), along the normal (1, 0, 0) x (0, 1, 0) = (0, 0, 1), at
		// the 2 mm Z spacing.
		assertEquals(new Point3f(10, 20, 32), read.getImagePositionPatient(1));
		assertEquals(new Point3f(10, 20, 30), read.getImagePositionPatient(4));
		assertEquals(new Point3f(10, 20, 30), read.getImagePositionPatient());
		assertEquals(0.025f, read.getScanTE(), 1e-6f);
		assertEquals(2.5f, read.getScanTR(), 1e-6f);
		assertEquals(1000f, read.getFrameDWbValue(2), 0f);
		// A frame with no b-value set gives null.
		assertNull(read.getFrameDWbValue(1));
		// Written as a multi-frame image, it reads back as the enhanced kind of MR.
		assertEquals(Modality.ENHANCED_MAGNETIC_RESONANCE, read.getModality());
		assertEquals(BodyPart.BRAIN, read.getBodyPart());
		assertEquals(Laterality.LEFT, read.getLaterality());
		assertEquals(PatientPosition.FFS, read.getPatientPosition());
		assertEquals(dob, read.getPatientDoB());
		assertEquals("S1", read.getStudyID());
		assertEquals(Integer.valueOf(7), read.getSeriesNumber());
		assertEquals(image.getInstanceUID(), read.getInstanceUID());
		// The written file must also pass the DICOM image file filter.
		assertTrue(DicomFileFilters.IMAGE.accept(f));
	}

	@Test
	public void writesImagesOfOtherFormatsAsDicom() throws Exception
	{
		DCMImage source = DCMImage.newInstance(2, 2, 2, 1, PixelDataType.FLOAT, Modality.COMPUTED_TOMOGRAPHY, null,
			null, "A^B", "1", PatientPosition.HFP, null, "S", 3, null, null);
		// Negative, fractional and large values that float holds exactly, so the check can use
		// tolerance 0.
		float[] pixels = {-1.5f, 0f, 2.25f, 1e6f, 5f, 6f, 7f, 8f};
		source.putPix(pixels, false);
		source.setPixelSpacing(new Float[]{0.8f, 0.9f, 3f});
		source.setImageOrientationPositionPatient(new Vector3f[]{new Vector3f(0, 1, 0), new Vector3f(0, 0, -1)},
			new Point3f(-5, 0, 0), false);
		// an image of another format, seen only through ReadableImage
		ReadableImage other = (ReadableImage)Proxy.newProxyInstance(ReadableImage.class.getClassLoader(),
			new Class<?>[]{ReadableImage.class}, (proxy, method, args) -> method.invoke(source, args));
		File f = new File(this.folder.getRoot(), "other.dcm");
		new DCMImage(other, false, null, null).write(f.getPath());

		DCMImage read = DCMImage.getInstance(f.getPath(), "r");
		assertEquals(PixelDataType.FLOAT, read.getPixelDataType());
		assertArrayEquals(pixels, (float[])read.getPix(), 0f);
		// CT likewise reads back as the enhanced kind.
		assertEquals(Modality.ENHANCED_COMPUTED_TOMOGRAPHY, read.getModality());
		assertEquals(PatientPosition.HFP, read.getPatientPosition());
		assertEquals("A^B", read.getPatientName());
		assertEquals(0.9f, read.getPixelYSize(), 0f);
		// -5 plus 3 mm along the normal (0, 1, 0) x (0, 0, -1) = (-1, 0, 0) gives -8.
		assertEquals(new Point3f(-8, 0, 0), read.getImagePositionPatient(1));
		assertEquals(new Vector3f(0, 0, -1), read.getImageOrientationPatient()[1]);
	}
}
