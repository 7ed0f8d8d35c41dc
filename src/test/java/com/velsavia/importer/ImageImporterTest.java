/*
 * Writes GE Genesis, MINC 1 and TIFF files byte by byte in a temporary folder, and writes DICOM
 * through DCMImage. Each test reads them back through ImageImporter.readImageFile and checks the
 * image class, size, spacing and pixels. The tree tests scan mixed folders with
 * SeriesTree.scanFiles, or read a hand-built DICOMDIR, and count acquisition nodes. Some then
 * convert the selected leaves into one image with convertTreeToImage. ramp fills pixels with
 * distinct values, so any misplaced slice or offset shows up as a mismatch.
 */
package com.velsavia.importer;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Modality;
import com.velsavia.genesis.header.ImportableNiftiImage;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.importimage.minc.ImportableMincImage;
import com.velsavia.importimage.tiff.ImportableTiffImage;
import com.velsavia.multisliceimage.UNC.UNCImage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Reads DICOM, GE Genesis, MINC and TIFF files made by their specifications through the importer, and
 * imports a series from a folder of mixed files.
 */
public class ImageImporterTest
{
	/**
	 * JUnit makes a new folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes a GE Genesis file: the IMGF pixel data header, an MR image header and 16-bit pixels. */
	static File genesis(final File file, final int imageNumber, final short[] pixels, final int nCols, final int nRows)
			throws IOException
	{
		// The first 2048 bytes are headers, and the 16-bit pixels follow. ByteBuffer is big-endian
		// by default, and the indexed puts leave its position unchanged.
		ByteBuffer b = ByteBuffer.allocate(2048 + 2 * pixels.length); // big-endian
		// Offset 4 holds 2048, where the pixels are written below, followed by the columns, the
		// rows and the 16 bits per pixel.
		b.putInt(0, 0x494d4746).putInt(4, 2048).putInt(8, nCols).putInt(12, nRows).putInt(16, 16).putInt(20, 1);
		// Offset 148 points at 156, where the image header below begins.
		b.putInt(148, 156).putInt(152, 1022);
		int h = 156; // the image header: series and image numbers, slice thickness, matrix, pixel size
		// Series number 7 is what genesisFileIsReadWithItsSizeAndPixels reads back. The image
		// number orders files of one series.
		b.putShort(h + 10, (short) 7).putShort(h + 12, (short) imageNumber).putFloat(h + 26, 5.0f);
		// The second pixel size, 0.75, is the one checked as the pixel Y size.
		b.putShort(h + 30, (short) nCols).putShort(h + 32, (short) nRows).putFloat(h + 50, 0.5f).putFloat(h + 54, 0.75f);
		for (int i = 0; i < pixels.length; i++)
			b.putShort(2048 + 2 * i, pixels[i]);
		Files.write(file.toPath(), b.array());
		return file;
	}

	/**
	 * Writes a NetCDF name: its length, its ASCII bytes, then zero bytes up to a multiple of 4.
	 * For example, "image" (5 bytes) gets 3 padding bytes and "zspace" gets 2.
	 */
	private static void name(final DataOutputStream d, final String name)
			throws IOException
	{
		d.writeInt(name.length());
		d.write(name.getBytes(StandardCharsets.US_ASCII));
		for (int i = name.length(); i % 4 != 0; i++)
			d.write(0);
	}

	/**
	 * DataOutputStream writes each value as a big-endian 8-byte double, after the name, the type
	 * and the count.
	 */
	private static void doubleAttribute(final DataOutputStream d, final String name, final double... values)
			throws IOException
	{
		name(d, name);
		d.writeInt(6); // NC_DOUBLE
		d.writeInt(values.length);
		for (double v : values)
			d.writeDouble(v);
	}

	/**
	 * Writes a MINC 1 (NetCDF classic) file: dimensions zspace, yspace and xspace, their variables
	 * with steps and starts, and a signed 16-bit image variable with a valid range or, if scaled,
	 * image-max and image-min variables that map the 16-bit range onto itself.
	 */
	static File minc(final File file, final short[] voxels, final int nx, final int ny, final int nz, final boolean scaled)
			throws IOException
	{
		String[] dims = {"zspace", "yspace", "xspace"};
		int[] lengths = {nz, ny, nx};
		double[] steps = {3.0, 2.0, 1.5};
		byte[] header = null;
		// Variable offsets depend on the header's length, which is unknown until it is written.
		// Pass one uses begin 0 just to measure the header. Every field has a fixed width, so pass
		// two has the same length and writes the true offsets.
		for (int pass = 0; pass < 2; pass++)
		{
			int begin = header == null ? 0 : header.length;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bytes);
			d.write(new byte[]{'C', 'D', 'F', 1});
			// The record count is 0, since no dimension is a record dimension.
			d.writeInt(0);
			d.writeInt(10); // NC_DIMENSION
			d.writeInt(3);
			for (int i = 0; i < 3; i++)
			{
				name(d, dims[i]);
				d.writeInt(lengths[i]);
			}
			d.writeInt(0); // no global attributes
			d.writeInt(0);
			d.writeInt(11); // NC_VARIABLE
			// Three coordinate variables and image, plus image-max and image-min when scaled.
			d.writeInt(scaled ? 6 : 4);
			for (int i = 0; i < 3; i++)
			{
				name(d, dims[i]);
				d.writeInt(0); // a scalar
				d.writeInt(12); // NC_ATTRIBUTE
				d.writeInt(2);
				doubleAttribute(d, "step", steps[i]);
				// The starts are 0, -10 and -20 for z, y and x.
				doubleAttribute(d, "start", -10.0 * i);
				d.writeInt(6);
				d.writeInt(8);
				// Type double, 8 bytes, and one double each at begin, begin + 8 and begin + 16.
				d.writeInt(begin + 8 * i);
			}
			for (int i = 0; scaled && i < 2; i++)
			{
				name(d, i == 0 ? "image-max" : "image-min");
				d.write(new byte[12]); // a scalar, no attributes
				d.writeInt(6);
				d.writeInt(8);
				// image-max sits at begin + 24 and image-min at begin + 32, after the three
				// coordinate doubles.
				d.writeInt(begin + 24 + 8 * i);
			}
			name(d, "image");
			d.writeInt(3);
			for (int i = 0; i < 3; i++)
				d.writeInt(i);
			d.writeInt(12);
			// With scaling, signtype is the only attribute. Without scaling, valid_range is added.
			d.writeInt(scaled ? 1 : 2);
			name(d, "signtype");
			d.writeInt(2); // NC_CHAR
			d.writeInt(8);
			// Eight characters are already a multiple of 4, so no padding follows.
			d.write("signed__".getBytes(StandardCharsets.US_ASCII));
			if (!scaled)
				doubleAttribute(d, "valid_range", -32768, 32767);
			d.writeInt(3); // NC_SHORT
			d.writeInt(2 * voxels.length);
			// The voxels start after 24 bytes of coordinate doubles, or 40 with image-max and
			// image-min.
			d.writeInt(begin + (scaled ? 40 : 24));
			header = bytes.toByteArray();
		}
		ByteBuffer b = ByteBuffer.allocate(header.length + (scaled ? 40 : 24) + 2 * voxels.length);
		b.put(header);
		for (int i = 0; i < 3; i++)
			b.putDouble(0.0);
		if (scaled)
			b.putDouble(32767.0).putDouble(-32768.0);
		for (short v : voxels)
			b.putShort(v);
		Files.write(file.toPath(), b.array());
		return file;
	}

	/** Writes an uncompressed little-endian TIFF file with a page of 16-bit grey pixels per slice. */
	static File tiff(final File file, final short[][] pages, final int width, final int height)
			throws IOException
	{
		// An IFD holds a 2-byte count, nine 12-byte entries and a 4-byte next offset: 114 bytes.
		int ifdSize = 2 + 9 * 12 + 4;
		int pageBytes = 2 * width * height;
		// After the 8-byte header, each page is its IFD followed by its pixels.
		ByteBuffer b = ByteBuffer.allocate(8 + pages.length * (ifdSize + pageBytes)).order(ByteOrder.LITTLE_ENDIAN);
		// "II" marks little-endian, then 42, then the first IFD's offset, 8.
		b.put(new byte[]{'I', 'I', 42, 0}).putInt(8);
		for (int p = 0; p < pages.length; p++)
		{
			// For 16 x 16 pages, pageBytes is 512, so page 1's IFD is at 8 + 626 = 634 and its
			// data at 748.
			int ifd = 8 + p * (ifdSize + pageBytes);
			int data = ifd + ifdSize;
			b.position(ifd);
			b.putShort((short) 9);
			// TIFF tags: width, length, 16 bits per sample, compression 1 (none), photometric 1,
			// strip offset, one sample per pixel, rows per strip and strip byte count. Type 3 is
			// SHORT and type 4 is LONG.
			int[][] entries = {{256, 3, width}, {257, 3, height}, {258, 3, 16}, {259, 3, 1}, {262, 3, 1},
					{273, 4, data}, {277, 3, 1}, {278, 3, height}, {279, 4, pageBytes}};
			for (int[] e : entries)
			{
				b.putShort((short) e[0]).putShort((short) e[1]).putInt(1);
				// A SHORT value fills the first half of the 4-byte value field, and a zero short
				// pads it.
				if (e[1] == 3)
					b.putShort((short) e[2]).putShort((short) 0);
				else
					b.putInt(e[2]);
			}
			// Chains each page to the next IFD, right after this page's data. A 0 ends the chain
			// at the last page.
			b.putInt(p + 1 < pages.length ? data + pageBytes : 0);
			for (short v : pages[p])
				b.putShort(v);
		}
		Files.write(file.toPath(), b.array());
		return file;
	}

	/**
	 * Yields start, start + 3, start + 6, and so on. For example, ramp(12, -5) runs from -5 to 28.
	 */
	private static short[] ramp(final int n, final int start)
	{
		short[] values = new short[n];
		for (int i = 0; i < n; i++)
			values[i] = (short) (start + 3 * i);
		return values;
	}

	@Test
	public void genesisFileIsReadWithItsSizeAndPixels()
			throws Exception
	{
		short[] pixels = ramp(12, -5);
		ImportableImage image = ImageImporter.readImageFile(genesis(this.folder.newFile("I.001"), 1, pixels, 4, 3), null, true);
		assertTrue(image instanceof ImportableNiftiImage);
		assertEquals(4, image.getNCols());
		assertEquals(3, image.getNRows());
		assertEquals(0.75f, image.getPixelYSize(), 0.0f);
		assertEquals(Integer.valueOf(7), image.getSeriesNumber());
		// 12 pixels fill the single 4 x 3 slice.
		assertArrayEquals(pixels, (short[]) image.getSlice(0));
	}

	@Test
	public void theSamePatientReadFromTwoFilesHashesAlike()
			throws Exception
	{
		DCMImage dicom = DCMImage.newInstance(16, 8, 1, 1, PixelDataType.SHORT, Modality.MAGNETIC_RESONANCE, BodyPart.BRAIN,
											  null, "Doe^Jane", "ID9", null, null, "S1", 4, MostLikePlane.AXIAL, null);
		// 16 x 8 gives 128 zero pixels.
		dicom.putPix(new short[128], false);
		File first = this.folder.newFile("a.dcm");
		dicom.write(first.getPath());
		File second = new File(this.folder.getRoot(), "b.dcm");
		// Files.copy throws if the target exists, so the second file is not pre-created with
		// newFile.
		Files.copy(first.toPath(), second.toPath());
		Patient a = new Patient(ImageImporter.readImageFile(first, null, false));
		Patient b = new Patient(ImageImporter.readImageFile(second, null, false));
		// Reading identical bytes from two paths must give equal Patients with equal hash codes.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
	}

	@Test
	public void mincFileIsReadWithItsSizeSpacingAndVoxels()
			throws Exception
	{
		// 512 voxels, running from -700 up to 833.
		short[] voxels = ramp(16 * 8 * 4, -700);
		ImportableImage image = ImageImporter.readImageFile(minc(this.folder.newFile("brain.mnc"), voxels, 16, 8, 4, false), null, true);
		assertTrue(image instanceof ImportableMincImage);
		assertEquals(16, image.getNCols());
		assertEquals(8, image.getNRows());
		assertEquals(4, image.getNSlices());
		assertEquals(1.5f, image.getPixelXSize(), 0.0f);
		// The x and z spacings come from the step attributes of xspace and zspace.
		assertEquals(3.0f, image.getPixelZSize(), 0.0f);
		for (int s = 0; s < 4; s++)
		{
			short[] slice = (short[]) image.getSlice(s);
			// Slice s is voxels 128 * s to 128 * s + 127, because z varies slowest.
			for (int i = 0; i < 128; i++)
				assertEquals(voxels[128 * s + i], slice[i]);
		}
	}

	@Test
	public void scaledMincVoxelsWithoutAValidRangeKeepTheTypeRange()
			throws Exception
	{
		short[] voxels = ramp(16 * 8 * 4, -700);
		ImportableImage image = ImageImporter.readImageFile(minc(this.folder.newFile("scaled.mnc"), voxels, 16, 8, 4, true), null, true);
		// Scaled voxels are read as floats, and each must equal its stored short within 1e-3.
		float[] slice = (float[]) image.getSlice(1);
		for (int i = 0; i < 128; i++)
			assertEquals(voxels[128 + i], slice[i], 1e-3f);
	}

	@Test
	public void tiffStackIsReadPageBySlice()
			throws Exception
	{
		short[][] pages = {ramp(256, 0), ramp(256, 1000), ramp(256, 2000)};
		ImportableImage image = ImageImporter.readImageFile(tiff(this.folder.newFile("stack.tif"), pages, 16, 16), null, true);
		assertTrue(image instanceof ImportableTiffImage);
		assertEquals(3, image.getNSlices());
		for (int s = 0; s < 3; s++)
			assertArrayEquals(pages[s], (short[]) image.getSlice(s));
	}

	@Test
	public void unknownAndTinyFilesAreRejected()
			throws Exception
	{
		File text = this.folder.newFile("notes.txt");
		// 2000 zero bytes, and a file that holds only the 4-byte TIFF signature, must both raise
		// InvalidImageException.
		Files.write(text.toPath(), new byte[2000]);
		File tiny = this.folder.newFile("tiny.tif");
		Files.write(tiny.toPath(), new byte[]{'I', 'I', 42, 0});
		for (File file : new File[]{text, tiny})
		{
			try
			{
				ImageImporter.readImageFile(file, null, false);
				fail(file + " was read as an image");
			}
			catch (InvalidImageException e)
			{
				// expected
			}
		}
	}

	@Test
	public void seriesTreeListsTheSeriesOfAMixedFolderAndImportsTheSelectedOne()
			throws Exception
	{
		File dir = this.folder.newFolder("mixed");
		// I.002 is written before I.001, so the import must order by image number, not by file
		// order.
		genesis(new File(dir, "I.002"), 2, ramp(12, 100), 4, 3);
		genesis(new File(dir, "I.001"), 1, ramp(12, 0), 4, 3);
		minc(new File(dir, "brain.mnc"), ramp(512, 0), 16, 8, 4, false);
		tiff(new File(dir, "stack.tif"), new short[][]{ramp(256, 0), ramp(256, 9)}, 16, 16);
		Files.write(new File(dir, "notes.txt").toPath(), new byte[2000]);

		DefaultMutableTreeNode root = new DefaultMutableTreeNode("All studies");
		SeriesTree.scanFiles(root, new File[]{dir}, null, null, false);
		List<DefaultMutableTreeNode> leaves = new ArrayList<>();
		int acquisitions = 0;
		// Walks the whole tree, counting acquisition nodes and collecting the Genesis leaves.
		for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); )
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node.getUserObject() instanceof AcquisitionRecord)
				acquisitions++;
			// The cast requires every leaf to hold an ImageFileNode, so the text file must add no
			// leaf.
			if (node.isLeaf() && ((ImageFileNode) node.getUserObject()).getFile().getName().startsWith("I."))
				leaves.add(node);
		}
		assertEquals(3, acquisitions); // the Genesis series, the MINC file and the TIFF file
		assertEquals(2, leaves.size());

		TreePath[] selected = {new TreePath(leaves.get(0).getPath()), new TreePath(leaves.get(1).getPath())};
		ReadableImage image = ImageImporter.convertTreeToImage(root, UNCImage.class, TimePointSplit.FOUR_D,
															   ImageOverwriteBehaviour.DEFAULT, false, false, selected, null, null);
		assertTrue(image instanceof ImportedImage);
		assertEquals(3, image.getNDim());
		// The dimensions come slices first: 2 slices, 3 rows, 4 columns.
		assertArrayEquals(new int[]{2, 3, 4}, java.util.Arrays.copyOf(image.getDims(), 3));
		// Slice 0 is image number 1's ramp from 0, although its file was written second.
		assertArrayEquals(ramp(12, 0), (short[]) image.getSlice(0));
		assertArrayEquals(ramp(12, 100), (short[]) image.getSlice(1));
	}

	@Test
	public void dicomFilesAreImportedThroughTheSeriesTree()
			throws Exception
	{
		File dir = this.folder.newFolder("dicom");
		DCMImage dicom = DCMImage.newInstance(16, 8, 3, 1, PixelDataType.SHORT, Modality.MAGNETIC_RESONANCE, BodyPart.BRAIN,
											  null, "Doe^Jane", "ID9", null, null, "S1", 4, MostLikePlane.AXIAL, null);
		short[] pixels = ramp(16 * 8 * 3, 5);
		dicom.putPix(pixels, false);
		dicom.write(new File(dir, "series.dcm").getPath());

		DefaultMutableTreeNode root = new DefaultMutableTreeNode("All studies");
		SeriesTree.scanFiles(root, new File[]{dir}, null, null, false);
		// The folder holds a single file, so its first leaf is the one series.
		DefaultMutableTreeNode leaf = root.getFirstLeaf();
		ReadableImage image = ImageImporter.convertTreeToImage(root, UNCImage.class, TimePointSplit.FOUR_D,
															   ImageOverwriteBehaviour.DEFAULT, false, false,
															   new TreePath[]{new TreePath(leaf.getPath())}, null, null);
		assertArrayEquals(new int[]{3, 8, 16}, java.util.Arrays.copyOf(image.getDims(), 3));
		// Slice 1 is pixels 128 to 255 of the 16 x 8 x 3 ramp.
		assertArrayEquals(java.util.Arrays.copyOfRange(pixels, 128, 256), (short[]) image.getSlice(1));
	}

	/** Writes the explicit VR little endian element (group,element) with a short-length VR. */
	private static void element(final ByteBuffer b, final int group, final int element, final String vr, final String value)
	{
		// DICOM values must have even length, so "IMAGE" is padded to "IMAGE ".
		String even = value.length() % 2 == 0 ? value : value + " ";
		// Group and element are little-endian shorts, followed by the two-letter VR and a 2-byte
		// length.
		b.putShort((short) group).putShort((short) element).put(vr.getBytes(StandardCharsets.US_ASCII));
		b.putShort((short) even.length()).put(even.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void dicomDirFilesAreAddedToTheTree()
			throws Exception
	{
		File sub = this.folder.newFolder("media", "G");
		genesis(new File(sub, "I.001"), 1, ramp(12, 0), 4, 3);
		genesis(new File(sub, "I.002"), 2, ramp(12, 9), 4, 3);
		ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		// A 128-byte zero preamble comes before "DICM".
		b.position(128);
		b.put("DICM".getBytes(StandardCharsets.US_ASCII));
		// (0004,1220) is the record sequence: VR SQ, 2 reserved bytes and an undefined length of
		// -1.
		b.putShort((short) 4).putShort((short) 0x1220).put("SQ".getBytes(StandardCharsets.US_ASCII)).putShort((short) 0).putInt(-1);
		for (String id : new String[]{"G\\I.001", "G\\I.002"})
		{
			// Each record is an item of undefined length that ends with an item delimiter. It
			// holds the record type and the file ID, relative to the DICOMDIR's folder.
			b.putShort((short) 0xfffe).putShort((short) 0xe000).putInt(-1);
			element(b, 4, 0x1430, "CS", "IMAGE");
			element(b, 4, 0x1500, "CS", id);
			b.putShort((short) 0xfffe).putShort((short) 0xe00d).putInt(0);
		}
		// The sequence delimiter closes the record sequence.
		b.putShort((short) 0xfffe).putShort((short) 0xe0dd).putInt(0);
		File dicomDir = new File(this.folder.getRoot(), "media/DICOMDIR");
		// Only the bytes written, up to the buffer's position, are saved.
		Files.write(dicomDir.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));

		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		DicomDirReader.readDicomDir(root, dicomDir, null);
		// The leaves' parent is the acquisition, which must count both referenced images.
		DefaultMutableTreeNode acquisition = (DefaultMutableTreeNode) root.getFirstLeaf().getParent();
		assertEquals(2, ((AcquisitionRecord) acquisition.getUserObject()).getImageCount());
	}
}
