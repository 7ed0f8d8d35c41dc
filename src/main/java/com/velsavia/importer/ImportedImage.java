/*
 * Builds in-memory images from a set of imported files. readFiles reads every file and makes an
 * Entry for each slice and frame. It groups the entries by matrix size, in the order the sizes
 * were first seen, and passes each group to makeImage. makeImage orders the group by time point
 * and by distance along the first slice's normal, chooses 2D, 3D or 4D dimensions and copies the
 * pixels, coercing them where the type differs. It then copies patient, scan and geometry details
 * from the first slice's image, and keeps that slice's file for getSource and printInfo.
 */
package com.velsavia.importer;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.util.InfoList;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * An image made in memory from the images of a group of imported files: a 3D stack of slices, or
 * a 4D image with a frame for each time point, with the pixel sizes, orientation and details of
 * the first file.
 */
public class ImportedImage extends UNCImage
{
	/** The file that the first slice came from. */
	private File source;

	/**
	 * The rank passed to the superclass is the length of dims: 2 for one slice, 3 for a stack, 4
	 * for time frames of stacks.
	 */
	private ImportedImage(final UNCPixFormat format, final int[] dims)
	{
		super(format, dims.length, dims);
	}

	/** One image (slice) of a file. */
	private static final class Entry
	{
		final ImportableImage image;
		final File file;
		final int index;
		final int time;
		final Point3f position;
		final Vector3f[] orientation;

		Entry(final ImportableImage image, final File file, final int index)
		{
			this.image = image;
			this.file = file;
			this.index = index;
			// Time, position and orientation are read once here, so sorting in makeImage needs no
			// further calls on the image for each comparison.
			this.time = image.getTemporalPosition(index);
			this.position = image.getImagePositionPatient(index);
			this.orientation = image.getImageOrientationPatient(index);
		}

		/** Returns the distance of the slice along a normal, or 0 if its position is unknown. */
		float along(final Vector3f normal)
		{
			// Gives the dot product of the position with the normal: position (0, 0, 12.5) and
			// normal (0, 0, 1) give 12.5. Every slice with no known position gives 0, so such
			// slices compare equal.
			return (this.position == null || normal == null) ? 0.0f : normal.dot(new Vector3f(this.position));
		}
	}

	/**
	 * Reads the files and makes one image of each group of slices that share a matrix size.
	 * Slices are put in order of time point and of position along the slice normal (file order
	 * where positions are not known).
	 *
	 * @param files     the image files.
	 * @param split     FOUR_D for a frame for each time point, if every time point has the same
	 *                  number of slices; otherwise all slices go in one 3D stack.
	 * @param anonymise if true, the patient's name is not kept.
	 * @param worker    the worker that the reading reports to, or null.
	 * @return the images made.
	 * @throws IOException           if a file cannot be read.
	 * @throws InvalidImageException if a file is not an image of a known format.
	 */
	public static List<ImportedImage> readFiles(final File[] files, final TimePointSplit split, final boolean anonymise,
												final MonitorWorker worker)
			throws IOException, InvalidImageException
	{
		Map<String, List<Entry>> groups = new LinkedHashMap<>();
		for (File file : files)
		{
			ImportableImage image = ImageImporter.readImageFile(file, worker, true);
			// Each frame of each slice is one entry: a file with 20 slices and 3 frames gives
			// indices 0 to 59, and a file with no frames counts as one frame.
			int n = image.getNSlices() * Math.max(1, image.getNFrames());
			// The key is columns by rows, such as "256x192", so files of different sizes go into
			// separate images.
			String size = image.getNCols() + "x" + image.getNRows();
			for (int i = 0; i < n; i++)
				groups.computeIfAbsent(size, k -> new ArrayList<>()).add(new Entry(image, file, i));
		}
		List<ImportedImage> images = new ArrayList<>();
		for (List<Entry> group : groups.values())
			images.add(makeImage(group, split, anonymise));
		return images;
	}

	private static ImportedImage makeImage(final List<Entry> entries, final TimePointSplit split, final boolean anonymise)
			throws IOException, InvalidImageException
	{
		// The first entry in file order supplies the pixel type, size, details and orientation for
		// the whole image; a group always holds at least one entry.
		Entry first = entries.get(0);
		ImportableImage image = first.image;
		Vector3f normal = null;
		if (first.orientation != null)
		{
			normal = new Vector3f();
			// The normal is the cross product of the row and column direction cosines; without an
			// orientation it stays null and along() gives 0 for every slice.
			normal.cross(first.orientation[0], first.orientation[1]);
		}
		final Vector3f sliceNormal = normal;
		TreeMap<Integer, List<Entry>> times = new TreeMap<>();
		for (Entry entry : entries)
			times.computeIfAbsent(entry.time, k -> new ArrayList<>()).add(entry);
		Comparator<Entry> byPosition = Comparator.comparingDouble(e -> e.along(sliceNormal));
		List<Entry> ordered = new ArrayList<>();
		boolean sameSize = true;
		for (List<Entry> timePoint : times.values())
		{
			// List.sort is stable, so slices at equal distances, or with no known position, keep
			// file order.
			timePoint.sort(byPosition);
			ordered.addAll(timePoint);
			// Every time point is checked against the first one's slice count; a single mismatch
			// rules out 4D.
			sameSize &= timePoint.size() == times.firstEntry().getValue().size();
		}
		int nRows = image.getNRows();
		int nCols = image.getNCols();
		boolean fourD = split == TimePointSplit.FOUR_D && times.size() > 1 && sameSize;
		// Example: 3 time points of 20 slices give 60 entries, nSlices 20 and dims {3, 20, rows,
		// cols}; without 4D the same entries give {60, rows, cols}, and a single slice gives a 2D
		// image.
		int nSlices = fourD ? ordered.size() / times.size() : ordered.size();
		int[] dims = fourD ? new int[]{times.size(), nSlices, nRows, nCols}
				: (nSlices > 1 ? new int[]{nSlices, nRows, nCols} : new int[]{nRows, nCols});

		PixelDataType sourceType = image.getPixelDataType();
		// The format follows the first file's pixel type; slices from files of another type are
		// coerced to it below.
		UNCPixFormat format = UNCPixFormat.getInstance(sourceType);
		ImportedImage result = new ImportedImage(format, dims);
		result.source = first.file;
		for (int slice = 0; slice < ordered.size(); slice++)
		{
			Entry entry = ordered.get(slice);
			Object pixels = entry.image.getSlice(entry.index);
			PixelDataType entryType = entry.image.getPixelDataType();
			if (format.getPixelDataType() != entryType)
				pixels = entryType.coerce(pixels, format.getPixelDataType(), true);
			// ordered holds all slices of one time point before those of the next, so the running
			// index steps through the frames in order.
			result.putSlice(pixels, slice);
			InfoList info = entry.image.getInfoList(entry.index, anonymise);
			if (info != null)
				result.setSliceInfoList(info, slice);
		}
		// Caches are cleared only after the copy, since one image supplies many entries that may
		// come later in the list.
		for (Entry entry : ordered)
			entry.image.clearPixCache();

		String name = anonymise ? Patient.ANONYMOUS_NAME : image.getPatientName();
		if (name != null)
			result.setPatientName(name);
		if (image.getPatientID() != null)
			result.setPatientID(image.getPatientID());
		result.setPatientSex(image.getPatientSex());
		result.setStudyID(image.getStudyID());
		result.setSeriesNumber(image.getSeriesNumber());
		result.setSeriesDescription(image.getSeriesDescription());
		result.setScanTR(image.getScanTR());
		result.setScanTI(image.getScanTI());
		result.setScanTE(image.getScanTE(first.index));
		result.setFlipAngle(image.getFlipAngle(first.index));
		result.setIntensityRescale(image.getIntensityRescale());
		// Holds x, y, z and time spacing; entries left null are not set. The first missing size
		// ends the try block, so any size after it stays null as well.
		Float[] spacing = new Float[4];
		try
		{
			spacing[0] = image.getPixelXSize();
			spacing[1] = image.getPixelYSize();
			spacing[2] = image.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			// the sizes that are set are kept
		}
		// A measured spacing replaces the stored z size: the first two slices at 10.0 and 12.5
		// along the normal give 2.5. In 4D both slices belong to the first time point, since
		// nSlices > 1.
		if (nSlices > 1 && sliceNormal != null && ordered.get(0).position != null && ordered.get(1).position != null)
			spacing[2] = Math.abs(ordered.get(1).along(sliceNormal) - ordered.get(0).along(sliceNormal));
		if (fourD)
		{
			try
			{
				spacing[3] = image.getTimeBetweenFrames();
			}
			catch (ParameterNotSetException e)
			{
				// time between frames not known
			}
		}
		result.setPixelSpacing(spacing);
		if (first.orientation != null)
			result.setImageOrientationPositionPatient(first.orientation, ordered.get(0).position, true);
		return result;
	}

	/** Returns the file that the first slice came from. */
	public File getSource()
	{
		return this.source;
	}

	/**
	 * Prints the name, size and pixel type of the image as written.
	 *
	 * @param imageName the name that the image was written to.
	 * @param err       the stream to print to, or null.
	 */
	public void printInfo(final String imageName, final PrintStream err)
	{
		if (err == null)
			return;
		StringBuilder size = new StringBuilder();
		// Joins the dims with "x": {3, 20, 256, 256} prints as "3x20x256x256".
		for (int dim : this.getDims())
			size.append(size.length() == 0 ? "" : "x").append(dim);
		err.println("wrote " + imageName + ": " + size + " " + this.getPixelDataType() + " from " + this.source);
	}

	@Override
	public String getImageTypeName()
	{
		return "Imported";
	}
}
