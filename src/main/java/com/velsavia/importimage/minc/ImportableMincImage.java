/*
 * Reads MINC 1 images by parsing the NetCDF classic header itself. The constructor checks the
 * magic bytes, then readHeader records the dimension names and lengths and each variable's
 * dimensions, attributes, type and data offset. setGeometry uses these to set the matrix size,
 * slice and frame counts, pixel sizes, orientation and position, and setPixelDataType picks the
 * pixel type. readPixels, called at construction or later, reads the whole image variable as
 * doubles and splits it into slices, scaling them to floats when image-max and image-min are
 * present.
 */
package com.velsavia.importimage.minc;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.importer.ImportableFileImage;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The importer's reader of MINC 1 images, which are NetCDF classic files: the "image" variable
 * holds the voxels, its last dimension running fastest (columns), then rows, slices and, where
 * present, time. The dimension variables (xspace, yspace, zspace, time) give the steps, starts and
 * direction cosines in MINC world co-ordinates (x to the right, y anterior, z superior). Where the
 * file has image-max and image-min variables, voxel values are scaled from the valid range to the
 * real range and read as floats.
 */
public class ImportableMincImage extends ImportableFileImage
{
	/**
	 * Tags and type codes of the NetCDF classic header.
	 */
	private static final int NC_DIMENSION = 10;
	private static final int NC_VARIABLE = 11;
	private static final int NC_ATTRIBUTE = 12;
	private static final int NC_BYTE = 1;
	private static final int NC_CHAR = 2;
	private static final int NC_SHORT = 3;
	private static final int NC_INT = 4;
	private static final int NC_FLOAT = 5;
	private static final int NC_DOUBLE = 6;

	/** A NetCDF variable: its dimensions, attributes, type and the offset of its data. */
	private static final class Variable
	{
		/**
		 * Indices into dimNames and dimLengths, slowest-varying dimension first.
		 */
		int[] dimIds;
		Map<String, Object> attributes;
		int type;
		/**
		 * Byte offset of the variable's data from the start of the file.
		 */
		long begin;
	}

	/**
	 * Indexed by dimension id, in the order readHeader found the dimensions.
	 */
	private final List<String> dimNames = new ArrayList<>();
	private final List<Integer> dimLengths = new ArrayList<>();
	private final Map<String, Variable> variables = new HashMap<>();
	private Variable image;
	/**
	 * False only when the image's signtype attribute is "unsigned".
	 */
	private boolean signed;
	/**
	 * True when both the image-max and image-min variables exist.
	 */
	private boolean scaled;

	/**
	 * Reads the header of a MINC file.
	 *
	 * @param file       the file.
	 * @param readPixels whether to read the voxels now.
	 * @throws InvalidImageException if the file is not a MINC 1 image that can be read.
	 * @throws IOException           if the file cannot be read.
	 */
	public ImportableMincImage(final File file, final Boolean readPixels)
			throws InvalidImageException, IOException
	{
		super(file);
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			byte[] magic = new byte[4];
			raf.readFully(magic);
			// The fourth byte is the format version: 1 uses 32-bit data offsets and 2 uses 64-bit
			// ones, as readHeader reads them.
			if (magic[0] != 'C' || magic[1] != 'D' || magic[2] != 'F' || (magic[3] != 1 && magic[3] != 2))
				throw new InvalidImageException(file + " is not a MINC (NetCDF) image");
			this.readHeader(raf, magic[3] == 2);
		}
		catch (EOFException e)
		{
			// A file shorter than its header claims is reported as an invalid image, not as an I/O
			// failure.
			throw new InvalidImageException(file + " is not a complete MINC image", e);
		}
		this.image = this.variables.get("image");
		if (this.image == null || this.image.dimIds.length < 2)
			throw new InvalidImageException(file + " has no MINC image variable");
		for (int dimId : this.image.dimIds)
			if (this.dimLengths.get(dimId) == 0)
				throw new InvalidImageException("MINC images with record dimensions are not read");
		// setGeometry sets the counts that readPixels needs, and setPixelDataType sets the type
		// that toSlice switches on, so both must run before the pixels are read.
		this.setGeometry();
		this.setPixelDataType();
		this.seriesDescription = file.getName();
		if (readPixels)
			this.readPixels();
	}

	private void readHeader(final RandomAccessFile raf, final boolean offsets64)
			throws IOException, InvalidImageException
	{
		raf.readInt(); // number of records
		int tag = raf.readInt();
		int n = raf.readInt();
		// An absent list is written as tag 0 and count 0, so any tag other than NC_DIMENSION
		// leaves the lists empty.
		if (tag == NC_DIMENSION)
			for (int i = 0; i < n; i++)
			{
				this.dimNames.add(readName(raf));
				this.dimLengths.add(raf.readInt());
			}
		readAttributes(raf); // global attributes
		tag = raf.readInt();
		n = raf.readInt();
		if (tag == NC_VARIABLE)
			for (int i = 0; i < n; i++)
			{
				String name = readName(raf);
				Variable variable = new Variable();
				variable.dimIds = new int[raf.readInt()];
				for (int d = 0; d < variable.dimIds.length; d++)
					variable.dimIds[d] = raf.readInt();
				variable.attributes = readAttributes(raf);
				variable.type = raf.readInt();
				raf.readInt(); // vsize
				// In version 1 the offset is an unsigned 32-bit value; masking keeps offsets above
				// 2^31 positive, so a stored -1 becomes 4294967295.
				variable.begin = offsets64 ? raf.readLong() : raf.readInt() & 0xffffffffL;
				this.variables.put(name, variable);
			}
	}

	private static String readName(final RandomAccessFile raf)
			throws IOException
	{
		byte[] bytes = new byte[raf.readInt()];
		raf.readFully(bytes);
		// Names are padded to a multiple of 4 bytes: a 5-byte name is followed by 3 pad bytes and
		// a 4-byte name by none.
		raf.skipBytes((4 - bytes.length % 4) % 4);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Reads an attribute list: text attributes as Strings, numeric ones as double arrays. */
	private static Map<String, Object> readAttributes(final RandomAccessFile raf)
			throws IOException, InvalidImageException
	{
		Map<String, Object> attributes = new HashMap<>();
		int tag = raf.readInt();
		int n = raf.readInt();
		if (tag != NC_ATTRIBUTE)
			return attributes;
		for (int i = 0; i < n; i++)
		{
			String name = readName(raf);
			int type = raf.readInt();
			int count = raf.readInt();
			// typeSize throws for an unknown type, which ends the read as an invalid image.
			byte[] bytes = new byte[count * typeSize(type)];
			raf.readFully(bytes);
			raf.skipBytes((4 - bytes.length % 4) % 4);
			if (type == NC_CHAR)
				attributes.put(name, new String(bytes, StandardCharsets.UTF_8).trim());
			else
			{
				// A wrapped ByteBuffer is big-endian, the byte order NetCDF uses.
				ByteBuffer b = ByteBuffer.wrap(bytes);
				double[] values = new double[count];
				for (int v = 0; v < count; v++)
					values[v] = readValue(b, type);
				attributes.put(name, values);
			}
		}
		return attributes;
	}

	private static int typeSize(final int type)
			throws InvalidImageException
	{
		switch (type)
		{
			case NC_BYTE:
			case NC_CHAR:
				return 1;
			case NC_SHORT:
				return 2;
			case NC_INT:
			case NC_FLOAT:
				return 4;
			case NC_DOUBLE:
				return 8;
			default:
				throw new InvalidImageException("invalid NetCDF type " + type);
		}
	}

	private static double readValue(final ByteBuffer b, final int type)
	{
		switch (type)
		{
			case NC_BYTE:
			case NC_CHAR:
				// Bytes are read signed, from -128 to 127; unsigned() adds 256 later where the
				// image is unsigned.
				return b.get();
			case NC_SHORT:
				return b.getShort();
			case NC_INT:
				return b.getInt();
			case NC_FLOAT:
				return b.getFloat();
			default:
				return b.getDouble();
		}
	}

	/** Returns the double values of a variable's attribute, or null. */
	private static double[] values(final Variable variable, final String name)
	{
		if (variable == null)
			return null;
		Object value = variable.attributes.get(name);
		// A missing attribute gives null, and so does a text attribute of that name.
		return value instanceof double[] ? (double[]) value : null;
	}

	/**
	 * Sets the size, pixel sizes, orientation and position from the image's dimensions and their
	 * variables.
	 */
	private void setGeometry()
	{
		int nDims = this.image.dimIds.length;
		String[] names = new String[nDims];
		for (int d = 0; d < nDims; d++)
			names[d] = this.dimNames.get(this.image.dimIds[d]);
		// The last dimension varies fastest, so it gives the column count and the one before it
		// the row count.
		this.nCols = this.dimLengths.get(this.image.dimIds[nDims - 1]);
		this.nRows = this.dimLengths.get(this.image.dimIds[nDims - 2]);
		List<String> spatial = new ArrayList<>();
		// Walks from the fastest dimension to the slowest: the first spatial dimension found gives
		// the x size, the second y, and the third z and the slice count. time gives the frame
		// count and the time step wherever it stands.
		for (int d = nDims - 1; d >= 0; d--)
		{
			if (names[d].equals("time"))
			{
				this.nFrames = this.dimLengths.get(this.image.dimIds[d]);
				double[] step = values(this.variables.get("time"), "step");
				if (step != null)
					this.timeBetweenFrames = (float) step[0];
			}
			else if (spatial.size() < 3)
			{
				spatial.add(names[d]);
				if (spatial.size() == 3)
					this.nSlices = this.dimLengths.get(this.image.dimIds[d]);
			}
		}
		// A single slice has no slice dimension, so zspace is added to supply a slice axis, step
		// and start; if there is no zspace variable the axis defaults to (0, 0, 1) with size 1.
		if (spatial.size() < 3 && !spatial.contains("zspace"))
			spatial.add("zspace"); // a single slice
		Vector3f[] axes = new Vector3f[3];
		float[] sizes = new float[3];
		Vector3f origin = new Vector3f();
		for (int a = 0; a < 3 && a < spatial.size(); a++)
		{
			Variable variable = this.variables.get(spatial.get(a));
			double[] cosines = values(variable, "direction_cosines");
			Vector3f axis = cosines != null ? new Vector3f((float) cosines[0], (float) cosines[1], (float) cosines[2])
					: defaultAxis(spatial.get(a));
			double[] step = values(variable, "step");
			double[] start = values(variable, "start");
			float s = step != null ? (float) step[0] : 1.0f;
			Vector3f scaledStart = new Vector3f(axis);
			// The start is scaled along the cosine before the step's sign is applied, so origin
			// sums start times cosine: starts -90, -126 and -72 on unit axes give (-90, -126,
			// -72).
			scaledStart.scale(start != null ? (float) start[0] : 0.0f);
			origin.add(scaledStart);
			sizes[a] = Math.abs(s);
			// A negative step reverses the axis so it points along increasing index, while the
			// size keeps the magnitude: step -2 gives size 2 and a reversed axis.
			axis.scale(Math.signum(s) == 0 ? 1.0f : Math.signum(s));
			// Negating x and y turns MINC's right and anterior into DICOM's left and posterior; z
			// is the same in both.
			axes[a] = new Vector3f(-axis.x, -axis.y, axis.z); // to DICOM left, posterior, superior
		}
		this.pixelXSize = sizes[0];
		this.pixelYSize = sizes[1];
		this.pixelZSize = sizes[2];
		// Orientation and position are set only when a third axis was found.
		if (axes[2] != null)
		{
			this.orientation = axes;
			// Applies the same sign change as the axes: origin (-90, -126, -72) becomes position
			// (90, 126, -72).
			this.position = new Point3f(-origin.x, -origin.y, origin.z);
		}
	}

	private static Vector3f defaultAxis(final String name)
	{
		if (name.equals("xspace"))
			return new Vector3f(1, 0, 0);
		if (name.equals("yspace"))
			return new Vector3f(0, 1, 0);
		return new Vector3f(0, 0, 1);
	}

	private void setPixelDataType()
			throws InvalidImageException
	{
		this.signed = !"unsigned".equals(this.image.attributes.get("signtype"));
		this.scaled = this.variables.containsKey("image-max") && this.variables.containsKey("image-min");
		// Scaled images are always read as FLOAT, whatever the stored type.
		if (this.scaled)
		{
			this.pixelDataType = PixelDataType.FLOAT;
			return;
		}
		switch (this.image.type)
		{
			case NC_BYTE:
				this.pixelDataType = this.signed ? PixelDataType.BYTE : PixelDataType.UBYTE;
				break;
			case NC_SHORT:
				this.pixelDataType = this.signed ? PixelDataType.SHORT : PixelDataType.USHORT;
				break;
			case NC_INT:
				// INT is chosen whether the image is signed or not.
				this.pixelDataType = PixelDataType.INT;
				break;
			case NC_FLOAT:
			case NC_DOUBLE:
				this.pixelDataType = PixelDataType.FLOAT;
				break;
			default:
				throw new InvalidImageException("MINC image of NetCDF type " + this.image.type + " is not read");
		}
	}

	/** Reads the values of a whole variable as doubles. */
	private double[] readVariable(final RandomAccessFile raf, final Variable variable, final int count)
			throws IOException, InvalidImageException
	{
		// The variable is read whole from its data offset; count is in values, not bytes.
		byte[] bytes = new byte[count * typeSize(variable.type)];
		raf.seek(variable.begin);
		raf.readFully(bytes);
		ByteBuffer b = ByteBuffer.wrap(bytes);
		double[] values = new double[count];
		for (int i = 0; i < count; i++)
			values[i] = readValue(b, variable.type);
		return values;
	}

	@Override
	protected void readPixels()
			throws IOException, InvalidImageException
	{
		int sliceSize = this.nCols * this.nRows;
		int nImages = this.nSlices * this.nFrames;
		Object[] pages = new Object[nImages];
		try (RandomAccessFile raf = new RandomAccessFile(this.file, "r"))
		{
			// The image variable holds nSlices times nFrames slices, read in one pass with the
			// slowest dimension first.
			double[] voxels = this.readVariable(raf, this.image, sliceSize * nImages);
			double[] scale = null;
			if (this.scaled)
			{
				Variable max = this.variables.get("image-max");
				Variable min = this.variables.get("image-min");
				// image-max and image-min with no dimensions hold one value for the whole image;
				// otherwise one value is read for each slice and frame.
				int n = max.dimIds.length == 0 ? 1 : nImages;
				double[] imageMax = this.readVariable(raf, max, n);
				double[] imageMin = this.readVariable(raf, min, n);
				double[] range = values(this.image, "valid_range");
				// Without valid_range, the stored type's full range is used: 0 to 255 for unsigned
				// bytes, 0 to 1 for float types.
				double validMin = range != null ? range[0] : this.typeMin();
				double validMax = range != null ? range[1] : this.typeMax();
				scale = new double[]{validMin, validMax};
				for (int i = 0; i < nImages; i++)
				{
					int m = n == 1 ? 0 : i;
					float[] slice = new float[sliceSize];
					for (int p = 0; p < sliceSize; p++)
					{
						double v = this.unsigned(voxels[i * sliceSize + p]);
						// Maps the valid range linearly onto the real range: with valid 0 to 255,
						// real 0 to 1000 and a stored 51, (51 - 0) / 255 × 1000 + 0 = 200.
						slice[p] = (float) ((v - scale[0]) / (scale[1] - scale[0]) * (imageMax[m] - imageMin[m]) + imageMin[m]);
					}
					pages[i] = slice;
				}
			}
			else
				for (int i = 0; i < nImages; i++)
					pages[i] = this.toSlice(voxels, i * sliceSize, sliceSize);
		}
		this.slices = pages;
	}

	/** Returns a stored value as unsigned, for an unsigned image. */
	private double unsigned(final double v)
	{
		if (this.signed || v >= 0)
			return v;
		// Adds 2 to the power of the type's width: a byte read as -1 becomes 255 and a short read
		// as -2 becomes 65534.
		return v + (this.image.type == NC_BYTE ? 256.0 : this.image.type == NC_SHORT ? 65536.0 : 4294967296.0);
	}

	/** Returns the least stored value of the image's type, as the default valid minimum. */
	private double typeMin()
	{
		// Float types and unsigned types start at 0.
		if (this.image.type == NC_FLOAT || this.image.type == NC_DOUBLE || !this.signed)
			return 0.0;
		return this.image.type == NC_BYTE ? Byte.MIN_VALUE : this.image.type == NC_SHORT ? Short.MIN_VALUE : Integer.MIN_VALUE;
	}

	/** Returns the greatest stored value of the image's type, as the default valid maximum. */
	private double typeMax()
	{
		if (this.image.type == NC_FLOAT || this.image.type == NC_DOUBLE)
			return 1.0;
		if (this.image.type == NC_BYTE)
			return this.signed ? Byte.MAX_VALUE : 255.0;
		if (this.image.type == NC_SHORT)
			return this.signed ? Short.MAX_VALUE : 65535.0;
		return this.signed ? Integer.MAX_VALUE : 4294967295.0;
	}

	private Object toSlice(final double[] voxels, final int offset, final int n)
	{
		switch (this.pixelDataType)
		{
			case BYTE:
			case UBYTE:
			{
				byte[] slice = new byte[n];
				for (int p = 0; p < n; p++)
					slice[p] = (byte) voxels[offset + p];
				return slice;
			}
			case SHORT:
			case USHORT:
			{
				short[] slice = new short[n];
				for (int p = 0; p < n; p++)
					slice[p] = (short) voxels[offset + p];
				return slice;
			}
			case INT:
			{
				int[] slice = new int[n];
				for (int p = 0; p < n; p++)
					slice[p] = (int) voxels[offset + p];
				return slice;
			}
			default:
			{
				float[] slice = new float[n];
				for (int p = 0; p < n; p++)
					slice[p] = (float) voxels[offset + p];
				return slice;
			}
		}
	}

	@Override
	public String getImageTypeName()
	{
		return "MINC";
	}
}
