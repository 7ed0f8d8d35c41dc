/*
 * Writes NIfTI-1 images through NIFTIImage in one-file, header-and-image-pair and gzip forms,
 * chosen by two system properties. Each image is read back with mode "r", and the test compares
 * dimensions, spacing, pixels, intent, info and orientation. Other tests corrupt a written info
 * list, or pass missing files, a bad mode and zero-filled headers, and expect an exception.
 * clearProperties removes both properties after each test, so no form leaks into the next.
 */
package com.velsavia.multisliceimage.Analyze;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import com.velsavia.util.InfoList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Writes NIfTI-1 images in each of their forms and reads them back.
 */
public class NIFTIImageTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearProperties()
	{
		// System properties are shared by the whole JVM, so they are cleared after every test.
		System.clearProperty(NIFTIImage.ONE_FILE_PROPERTY_KEY);
		System.clearProperty(NIFTIImage.COMPRESSED_PROPERTY_KEY);
	}

	/**
	 * Values differ by slice and pixel and are multiples of 0.5, so they round-trip exactly. For
	 * example, slice 2, pixel 3 gives 194.5.
	 */
	private static float[] slice(final int n, final int index)
	{
		float[] pixels = new float[n];
		for (int i = 0; i < n; i++)
			pixels[i] = index * 100.0f + i * 0.5f - 7.0f;
		return pixels;
	}

	/**
	 * Writes a 4D image (4 columns, 3 rows, 2 slices, 3 frames) with pixel sizes, an oblique
	 * orientation, an intent and an info item, in the form that the properties choose, and
	 * checks what is read back.
	 */
	private void roundTrip4D(final boolean oneFile, final boolean compressed, final String expectedFile)
			throws Exception
	{
		// The form of the written files follows these properties, as expectedFile shows.
		System.setProperty(NIFTIImage.ONE_FILE_PROPERTY_KEY, Boolean.toString(oneFile));
		System.setProperty(NIFTIImage.COMPRESSED_PROPERTY_KEY, Boolean.toString(compressed));
		// 4 columns, 3 rows, 2 slices and 3 frames.
		NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short) 4, (short) 3, (short) 2, (short) 3);
		image.setPixelSpacing(new Float[]{1.5f, 2.0f, 3.0f, 0.5f});
		// The rows are unit length and orthogonal. The third is the cross product of the first
		// two: (0.6, 0.8, 0) x (0, 0, -1) = (-0.8, 0.6, 0).
		Vector3f[] orientation = {new Vector3f(0.6f, 0.8f, 0), new Vector3f(0, 0, -1), new Vector3f(-0.8f, 0.6f, 0)};
		Point3f position = new Point3f(10, -20, 30);
		image.setImageOrientationPositionPatient(orientation, position, true);
		image.setIntent(NIFTIIntent.TTEST);
		image.setIntentParameters(12.0f, 0.0f, 0.0f);
		image.putInfo("Operator", "test");
		// 6 slices are 2 slices times 3 frames, each with 12 pixels (4 x 3).
		for (int s = 0; s < 6; s++)
			image.putSlice(slice(12, s), s);
		// The base path has no extension, and writing adds the one for the chosen form.
		String base = new File(this.folder.getRoot(), "brain").getPath();
		image.write(base);
		image.close();
		assertTrue(new File(this.folder.getRoot(), expectedFile).exists());

		try (NIFTIImage read = new NIFTIImage(base, "r"))
		{
			// Dimensions come back frames first: 3 frames, 2 slices, 3 rows, 4 columns.
			assertArrayEquals(new int[]{3, 2, 3, 4}, read.getDims());
			assertEquals(1.5f, read.getPixelXSize(), 1e-6f);
			assertEquals(2.0f, read.getPixelYSize(), 1e-6f);
			assertEquals(3.0f, read.getPixelZSize(), 1e-6f);
			// The fourth spacing, 0.5, returns as the time between frames.
			assertEquals(0.5f, read.getTimeBetweenFrames(), 1e-6f);
			for (int s = 0; s < 6; s++)
				assertArrayEquals(slice(12, s), (float[]) read.getSlice(s), 0.0f);
			assertEquals(NIFTIIntent.TTEST, read.getIntent());
			assertEquals(12.0f, read.getIntentParameters()[0], 0.0f);
			assertEquals("test", read.getInfo("Operator"));
			Vector3f[] o = read.getImageOrientationPatient();
			for (int i = 0; i < 3; i++)
				assertTrue(o[i] + " != " + orientation[i], o[i].epsilonEquals(orientation[i], 1e-4f));
			assertTrue(read.getImagePositionPatient().epsilonEquals(position, 1e-3f));
		}
	}

	@Test
	public void oneFile4DImageReadsBackEqual()
			throws Exception
	{
		this.roundTrip4D(true, false, "brain.nii");
	}

	@Test
	public void compressedOneFileImageReadsBackEqual()
			throws Exception
	{
		this.roundTrip4D(true, true, "brain.nii.gz");
	}

	@Test
	public void compressedHeaderImagePairReadsBackEqual()
			throws Exception
	{
		this.roundTrip4D(false, true, "brain.hdr.gz");
	}

	@Test
	public void headerImagePair3DReadsBackEqual()
			throws Exception
	{
		System.setProperty(NIFTIImage.ONE_FILE_PROPERTY_KEY, "false");
		System.setProperty(NIFTIImage.COMPRESSED_PROPERTY_KEY, "false");
		// 5 columns, 4 rows, 3 slices, which read back as {3, 4, 5}.
		NIFTIImage image = new NIFTIImage(ANZPixFormat.SHORT, (short) 5, (short) 4, (short) 3);
		image.setPixelSpacing(new Float[]{0.9f, 0.9f, 4.0f});
		short[][] slices = new short[3][20];
		for (int s = 0; s < 3; s++)
		{
			for (int i = 0; i < 20; i++)
				slices[s][i] = (short) (s * 1000 - i * 37);
			image.putSlice(slices[s], s);
		}
		String base = new File(this.folder.getRoot(), "t1").getPath();
		image.write(base);
		image.close();
		assertTrue(new File(base + ".hdr").exists() && new File(base + ".img").exists());
		try (NIFTIImage read = new NIFTIImage(base + ".hdr", "r"))
		{
			assertArrayEquals(new int[]{3, 4, 5}, read.getDims());
			assertEquals(4.0f, read.getPixelZSize(), 1e-6f);
			for (int s = 0; s < 3; s++)
				assertArrayEquals(slices[s], (short[]) read.getSlice(s));
		}
	}

	/**
	 * An info list whose element number lies far past the image's slices is refused when the
	 * header is read, rather than sized into an array.
	 */
	@Test
	public void sliceInfoPastTheLastSliceIsRefused()
			throws Exception
	{
		// An uncompressed single file lets the info text be edited in place.
		System.setProperty(NIFTIImage.ONE_FILE_PROPERTY_KEY, "true");
		System.setProperty(NIFTIImage.COMPRESSED_PROPERTY_KEY, "false");
		NIFTIImage image = new NIFTIImage(ANZPixFormat.SHORT, (short) 2, (short) 2, (short) 3);
		for (int s = 0; s < 3; s++)
			image.putSlice(new short[4], s);
		InfoList info = new InfoList();
		// Twelve characters leave room to drop nine below, offsetting the nine digits the element
		// number gains.
		info.putInfo("Echo", "xxxxxxxxxxxx");
		image.putSliceInfo(info, 2);
		String base = new File(this.folder.getRoot(), "info").getPath();
		image.write(base);
		image.close();
		File file = new File(base + ".nii");
		// ISO-8859-1 maps each byte to one character and back, so the binary parts survive the
		// edit.
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		// the same length, with the element number of slice 2 made 2147483000
		text = text.replace("Element=\"2\"", "Element=\"2147483000\"").replace(">xxxxxxxxxxxx<", ">xxx<");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		try
		{
			// Opening must throw ANZException. The close only runs if it wrongly succeeds.
			new NIFTIImage(file.getPath(), "r").close();
			fail("an info list for slice 2147483000 of 3 was read");
		}
		catch (ANZException e)
		{
			// expected
		}
	}

	@Test
	public void openingRejectsMissingFilesBadModesAndNonNiftiHeaders()
			throws Exception
	{
		String missing = new File(this.folder.getRoot(), "missing").getPath();
		try
		{
			// Either FileNotFoundException or ANZException counts as a rejection.
			new NIFTIImage(missing, "r");
			fail("a missing image was opened");
		}
		catch (FileNotFoundException | ANZException e)
		{
			// expected
		}
		try
		{
			// Mode "w" must be refused with ANZException.
			new NIFTIImage(missing, "w");
			fail("an invalid mode was accepted");
		}
		catch (ANZException e)
		{
			// expected
		}
		File junk = this.folder.newFile("junk.nii");
		try (FileOutputStream out = new FileOutputStream(junk))
		{
			// 400 zero bytes do not form a valid NIfTI header.
			out.write(new byte[400]);
		}
		try
		{
			new NIFTIImage(junk.getPath(), "r");
			fail("a file with no valid header was opened");
		}
		catch (ANZException e)
		{
			// expected
		}
	}
}
