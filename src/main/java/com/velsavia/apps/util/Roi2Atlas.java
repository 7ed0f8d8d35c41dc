package com.velsavia.apps.util;

import com.velsavia.apps.particle.Particle2;
import com.velsavia.apps.particle.ThresholdExpression;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.vecmath.Point2d;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * An application to generate an atlas image from an ROI file.
 * All ROIs must be annotated.
 * <p>
 * Each distinct (normalised) annotation is given its own label value in the atlas image.
 */
public class Roi2Atlas
{
	public static void main(String[] args)
	{
		Platform.init(true);
		new Roi2Atlas(args);
	}

	/**
	 * True if the annotation starts with "left " or "right ".
	 */
	static boolean isLeftOrRight(String annotation)
	{
		return (startsWithLeft(annotation) || startsWithRight(annotation));
	}

	/**
	 * True if the annotation starts with "left".
	 */
	static boolean startsWithLeft(String annotation)
	{
		// The match is case-sensitive and needs the trailing space, so "left hippocampus" matches
		// but "lefthand" and "Left hippocampus" do not.
		return (annotation.startsWith("left "));
	}

	/**
	 * True if the annotation starts with "right".
	 */
	static boolean startsWithRight(String annotation)
	{
		return (annotation.startsWith("right "));
	}

	/**
	 * Strip the left or right name from the annotation.
	 */
	static String stripSide(String annotation)
	{
		// For example "right caudate" becomes "caudate". Text without a side prefix comes back
		// unchanged.
		if (annotation.startsWith("left "))
			return annotation.substring("left ".length(), annotation.length());
		else if (annotation.startsWith("right "))
			return annotation.substring("right ".length(), annotation.length());
		else
			return annotation;
	}

	/**
	 * Normalise the annotation tidily.
	 */
	private static String normaliseAnnotation(String a)
	{
		// The caller must pass text with a non-space character. Runs of whitespace collapse to one
		// space, and "l", "L" or "left" at the start become "Left". Only the first letter of each
		// word is raised, e.g. "  r   caudate nucleus" becomes "Right Caudate Nucleus".
		String[] chunks = a.trim().split("\\s+");
		if (chunks[0].equalsIgnoreCase("Left") || chunks[0].equalsIgnoreCase("L"))
			chunks[0] = "Left";
		if (chunks[0].equalsIgnoreCase("Right") || chunks[0].equalsIgnoreCase("R"))
			chunks[0] = "Right";
		for (int i = 0; i < chunks.length; i++)
		{
			char firstC = chunks[i].charAt(0);
			chunks[i] = Character.toUpperCase(firstC) + chunks[i].substring(1, chunks[i].length());
		}
		StringBuilder sb = new StringBuilder(chunks[0]);
		for (int i = 1; i < chunks.length; i++)
			sb.append(" " + chunks[i]);
		return sb.toString();
	}

	/**
	 * The name of this program.
	 */
	private static final String programName = "Roi2Atlas";

	/**
	 * Given as -f or --fill-holes. When set, buildRoiMask fills holes in each slice mask, and the
	 * dilation loop then labels those pixels.
	 */
	static private final Option fillHolesOption = OptionBuilder.hasArg(false).
		withDescription("Fill holes between ROIs and assign a label from " +
			"the nearest ROI.")
		.withLongOpt("fill-holes")
		.create("f");

	/**
	 * The Options object to encapsulate allowed command line options.
	 */
	private static final Options options;

	static
	{
		options = new Options();
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(fillHolesOption);
	}

	/**
	 * Bool to fill the holes.
	 */
	private boolean fillHoles = false;

	/**
	 * The input image.
	 */
	private ReadableImage image;

	/**
	 * The number of columns in the input image.
	 */
	private final int nCols;

	/**
	 * The number of rows in the input image.
	 */
	private final int nRows;

	/**
	 * The number of slices in the input image.
	 */
	private final int nSlices;

	/**
	 * The width of pixels in the images, in mm.
	 */
	private float pixelWidth = 1.00f;

	/**
	 * The height of pixels in the images, in mm.
	 */
	private float pixelHeight = 1.00f;

	/**
	 * The ROI file name.
	 */
	private String roiFileName;

	/**
	 * The Roi2Atlas constructor.
	 *
	 * @param commandLineArgs the command line arguments.
	 */
	private Roi2Atlas(String[] commandLineArgs)
	{
		CommonOptions.checkForDuplicateOptions(options);
		// Each error in parseCommandLine exits, so image and roiFileName are set once this
		// returns.
		this.parseCommandLine(commandLineArgs);

		int nDim = this.image.getNDim();
		// Every offset below assumes a cols by rows by slices layout, so only images up to three
		// dimensions are accepted.
		if (nDim > 3)
		{
			System.err.println(programName + ": ERROR: cannot handle " + nDim + "-dimensional images.");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}
		this.nCols = this.image.getNCols();
		this.nRows = this.image.getNRows();
		this.nSlices = this.image.getNSlices();

		try
		{
			// The pixel sizes must be known before the ROIs are read, because getROIs takes them
			// to place ROIs on the pixel grid.
			this.pixelWidth = this.image.getPixelXSize();
		} catch (ParameterNotSetException e)
		{
			System.err.println(programName + ": ERROR: image does not have pixel width set.");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}
		PixelDataType pixelDataType = this.image.getPixelDataType();
		float[] pixels = null;
		try
		{
			pixels = pixelDataType.getPixelsAsFloat(this.image.getPix(true)); // get 3D pixels
		} catch (InvalidImageException e)
		{
			System.err.println(programName + ": ERROR: could not get image pixel values: " + e.getMessage() + ".");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}
		try
		{
			this.pixelHeight = this.image.getPixelYSize();
		} catch (ParameterNotSetException e)
		{
			System.err.println(programName + ": ERROR: image does not have pixel height set.");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}
		float pixelArea = this.pixelWidth * this.pixelHeight;

		// read in ROIs
		List roiList = null;
		try
		{
			roiList = ROI.getROIs(new File(this.roiFileName),
				this.pixelWidth,
				this.pixelHeight,
				this.nCols,
				this.nRows);
		} catch (IOException e)
		{
			System.err.println(programName + ": ERROR: could not read ROIs: " + e.getMessage() + ".");
			System.exit(ExitStatus.ROI_ERROR.getStatus());
		}

		// drop deleted ROIs, and unannotated ROIs that cover less than 20% of a pixel or are rectangular
		for (Iterator it = roiList.iterator(); it.hasNext(); )
		{
			ROI r = (ROI)it.next();
			if (r.isDeleted())
			{
				// remove deleted ROIs, we definitely don't want them
				it.remove();
				continue;
			}
			String a = r.getAnnotation();
			// Unannotated ROIs that are not tiny or rectangular are kept here, so the next loop
			// can report them as errors.
			if ((a == null) || (a.trim().length() == 0))
			{
				ROIStats stats = r.getStats(null, pixelDataType, nCols, nRows, 0,
					this.pixelWidth, this.pixelHeight, (ComplexMode)null);
				// Twenty percent of one pixel, e.g. 0.5 mm by 0.5 mm pixels give a 0.05 sq. mm
				// threshold.
				if (stats.area < (0.2f * pixelArea))
				{
					Point2d centroid = r.getCentroid();
					System.err.println(programName +
						": WARNING: ignoring tiny unannotated ROI in slice " + (r.getSlice() + 1) +
						" with area " + LocaleIndependentFormats.FOUR_DP_FORMAT.format(stats.area) + " sq. mm. at x=" +
						LocaleIndependentFormats.TWO_DP_FORMAT.format(centroid.getX()) + "mm, y=" +
						LocaleIndependentFormats.TWO_DP_FORMAT.format(centroid.getY()) + "mm.");
					it.remove();
				} else if (r instanceof RectangularROI)
				{
					// ignore rectangular unannotated ROIs
					System.err.println(programName +
						": WARNING: ignoring rectangular unannotated ROI in slice " + (r.getSlice() + 1));
					it.remove();
				}
			}
		}

		boolean problems = false;
		// keep annotation labels for later
		Set<String> labelSet = new TreeSet<String>(new AnnotationComparator());
		// This runs after the clean-up pass, so any unannotated ROI still here is one that was
		// neither tiny nor rectangular.
		for (Iterator it = roiList.iterator(); it.hasNext(); )
		{
			ROI r = (ROI)it.next();
			String a = r.getAnnotation();
			if ((a == null) || (a.trim().isEmpty()))
			{
				Point2d centroid = r.getCentroid();
				ROIStats stats = r.getStats(null, pixelDataType, nCols, nRows, 0,
					this.pixelWidth, this.pixelHeight, (ComplexMode)null);
				System.err.println(programName + ": ERROR: ROI in slice " + (r.getSlice() + 1) +
					" with centoid at x=" +
					LocaleIndependentFormats.TWO_DP_FORMAT.format(centroid.getX()) + "mm, y=" +
					LocaleIndependentFormats.TWO_DP_FORMAT.format(centroid.getY()) + "mm, and area=" +
					LocaleIndependentFormats.FOUR_DP_FORMAT.format(stats.area) +
					" sq. mm. is not annotated.");
				problems = true;
			} else
			{
				// normalise the annotation - this tidies up the annotation significantly
				String normA = normaliseAnnotation(a);
				r.setAnnotation(normA);
				labelSet.add(normA);
			}
		}
		if (problems)
		{
			System.err.println(programName + ": ERROR: all ROIs must be annotated.");
			System.exit(ExitStatus.ROI_ERROR.getStatus());
		}
		// Labels run from 1 to labelSet.size() and are stored as shorts, with 0 meaning
		// "unlabelled", so the largest label must fit in a short. This test allows at most 32766
		// distinct annotations.
		if (labelSet.size() >= Short.MAX_VALUE)
		{
			System.err.println(programName + ": ERROR: too many annotations; max=" + Short.MAX_VALUE);
			System.exit(ExitStatus.ROI_ERROR.getStatus());
		}
		// The label number written to the atlas is the position in this sorted order plus one, the
		// same number printed in the table below.
		String[] labels = labelSet.toArray(new String[labelSet.size()]);

		// print out the labels
		System.out.println("Label\tRegion");
		for (int i = 0; i < labels.length; i++)
			System.out.println(Integer.toString(i + 1) + "\t" + labels[i]);

		// sort by slice
		ROI[][] rois = new ROI[this.nSlices][];
		// Each ROI goes only into the slice whose index it reports. An ROI with a slice outside 0
		// to nSlices-1 is in no slice and labels nothing.
		for (int j = 0; j < nSlices; j++)
		{
			List roisInSlice = new LinkedList();
			for (Object aRoiList : roiList)
			{
				ROI r = (ROI)aRoiList;
				if (r.getSlice() == j)
					roisInSlice.add(r);
			}
			rois[j] = (ROI[])roisInSlice.toArray(new ROI[0]);
		}

		// create a mask which identifies pixels inside ROIs
		BitSet roiMask = this.buildRoiMask(rois, this.fillHoles);

		// create the atlas image
		WritableImage atlasImage = null;
		try
		{
			atlasImage = ImageUtils.getWritableImage(this.image,
				ImageUtils.getWritableImageClass(this.image.getClass()),
				this.nSlices,
				PixelDataType.SHORT);
		} catch (InvalidImageException e)
		{
			System.err.println(programName + ": ERROR: could not create atlas image: " + e.getMessage() + ".");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}
		// Java fills new arrays with zeros, so pixels outside the mask stay unlabelled (0) in the
		// atlas.
		short[] atlasPixels = new short[this.nCols * this.nRows * this.nSlices];

		// now process each slice
		for (int s = 0; s < this.nSlices; s++)
		{
			// Starts non-zero so every slice gets at least one pass. The loop ends only when every
			// masked pixel in the slice has a non-zero label.
			int nUnprocessed = 1;
			int pass = 0;
			// do more than one pass, dilating the ROIs until every masked pixel is labelled
			while (nUnprocessed > 0)
			{
				// Reset on each pass. It steps through slice s row by row, matching the index
				// k*nCols*nRows + j*nCols + i used in labelPixel.
				int pixelOffset = s * nCols * nRows;
				nUnprocessed = 0;
				if (pass == 0)
					System.out.println(programName + ": processing slice " + Integer.toString(s + 1));
				else
					System.out.println(programName + ": reprocessing slice " + Integer.toString(s + 1));
				for (int j = 0; j < nRows; j++)
				{
					for (int i = 0; i < nCols; i++)
					{
						// A label of zero marks a pixel as still to be done, so pixels labelled in
						// an earlier pass keep their label and only the leftovers meet the dilated
						// ROIs.
						if (roiMask.get(pixelOffset) && (atlasPixels[pixelOffset] == 0)) // pixel is inside an ROI, and not labelled
						{
							try
							{
								atlasPixels[pixelOffset] = labelPixel(pixels,
									i, j, s, nCols, nRows, this.pixelWidth, this.pixelHeight,
									rois[s],
									labels);
								if (atlasPixels[pixelOffset] == 0)
									nUnprocessed++;
							} catch (ROIException e)
							{
								System.err.println(programName + ": ERROR: could not process pixel " + i + "," + j + "," + s + ": " + e.getMessage() + ".");
								System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
							}
						}
						pixelOffset++;
					} // next column
				} // next row
				if (nUnprocessed > 0)
				{
					System.out.print(programName + ": number of unassigned pixels=" + nUnprocessed + ", dilating ROIs ...");
					List dilatedRois = new LinkedList();
					for (ROI r : rois[s])
					{
						// we've failed to assign some pixels, but there are pixels inside the ROIs
						// so they should be assigned another label - therefore dilate the ROIs
						String a = r.getAnnotation();
						// Grows each ROI by the mean pixel size, e.g. 0.8 mm by 1.2 mm pixels give
						// a 1.0 mm step per pass.
						List newRois = r.dilate((this.pixelWidth + this.pixelHeight) / 2.0f); // dilate by average of the 2 sizes
						for (Iterator it = newRois.iterator(); it.hasNext(); )
						{
							ROI ri = (ROI)it.next();
							// The dilated ROIs must carry the normalised annotation, because
							// labelOfRoi finds labels by annotation.
							ri.setAnnotation(a);
						}
						dilatedRois.addAll(newRois);
					}
					rois[s] = (ROI[])dilatedRois.toArray(new ROI[0]);
					for (ROI r : rois[s])
						r.setSlice(s);
					System.out.println(" done.");
				}
				pass++;
			}
		}

		// write out the atlas image
		String atlasFileName = ImageName.addSuffix(this.image.getSuggestedFileName(), "_atlas");
		try
		{
			// The pixels must be put into the image before it is written.
			atlasImage.putPix(atlasPixels, true);
			atlasImage.write(atlasFileName);
			System.out.println(programName + ": atlas written to " + atlasFileName);
			atlasImage.close();
		} catch (InvalidImageException e)
		{
			System.err.println(programName + ": ERROR: could not write atlas image: " + e.getMessage() + ".");
			System.exit(ExitStatus.IMAGE_WRITE_ERROR.getStatus());
		} catch (IOException e)
		{
			System.err.println(programName + ": ERROR: could not write atlas image: " + e.getMessage() + ".");
			System.exit(ExitStatus.IMAGE_WRITE_ERROR.getStatus());
		}

		// finish
		try
		{
			// The atlas has already been written, so a failure to close the input is ignored.
			this.image.close();
		} catch (InvalidImageException | IOException e)
		{
		}
	}

	/**
	 * Build a BitSet where pixels inside ROIs are true, and all those outside are false.
	 *
	 * @param rois the array of ROI sets in each slice.
	 * @param fill if true, fill holes between ROIs.
	 * @return a BitSet with pixels inside ROIs set to true.
	 */
	private BitSet buildRoiMask(ROI[][] rois, boolean fill)
	{
		// Bit index is s*nCols*nRows plus the offset within the slice, the same layout as the
		// atlas pixels.
		BitSet roiMask = new BitSet(this.nCols * this.nRows * nSlices);
		int nPixelsInSlice = this.nCols * this.nRows;

		try
		{
			for (int s = 0; s < this.nSlices; s++)
			{
				// create the stats mask
				BitSet statsMask = new BitSet(this.nCols * this.nRows);
				List l = new LinkedList();
				for (ROI r : rois[s])
					l.add(r);
				ROI.getStats(l, statsMask,
					PixelDataType.BINARY,
					this.nCols,
					this.nRows,
					0, // slice is ignored
					this.pixelWidth,
					this.pixelHeight,
					CombineMode.UNION,
					MaskAction.MASK_INSIDE,
					MaskMode.ANY,
					1.0,
					(ComplexMode)null);
				// now fill holes if requested
				Particle2 part = new Particle2(ThresholdExpression.parse("GT 0"),
					(List)null,
					false,   // flood
					statsMask,   // mask
					PixelDataType.BINARY,   // maskDataType
					(ComplexMode)null,   // complexMode
					this.nCols,
					this.nRows,
					1,   // nSlices
					0);  // slice
				if (fill)
					part.fillHoles((MonitorWorker)null); // ignore feedback
				// finally update the BitSet
				int pixelOffset = s * nPixelsInSlice;
				for (int i = 0; i < nPixelsInSlice; i++)
					if (part.get(i))
						roiMask.set(pixelOffset + i);
			}
			return roiMask;
		} catch (ParseException e)   // shouldn't happen
		{
			// The threshold expression is a constant, so a parse failure, or a cancel without a
			// monitor, is treated as an internal error.
			throw new InternalError(e.getMessage());
		} catch (CancelledException e)   // shouldn't happen
		{
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Find the label to assign to a pixel.
	 *
	 * @param pixels    the image pixel values, as floats.
	 * @param i         the pixel position.
	 * @param j         the pixel position.
	 * @param k         the pixel position.
	 * @param nCols     the number of columns in pixels.
	 * @param nRows     the number of rows in pixels.
	 * @param pixWidth  the width of pixels, in mm.
	 * @param pixHeight the height of pixels, in mm.
	 * @param rois      the ROIs in the slice.
	 * @param labels    the pixel label values.
	 * @return the label to assign to the pixel, or zero if none.
	 * @throws ROIException if an error occurred.
	 */
	static short labelPixel(float[] pixels,
		int i, int j, int k,
		int nCols, int nRows,
		float pixWidth, float pixHeight,
		ROI[] rois,
		String[] labels) throws ROIException
	{
		// get the pixel value
		float pix = pixels[k * nCols * nRows + j * nCols + i];

		// get a rectangularROI for the current pixel
		RectangularROI pixROI = new RectangularROI(ROI.pixPosToMm(i, nCols, pixWidth),
			ROI.pixPosToMm(j, nRows, pixHeight),
			pixWidth,
			pixHeight);
		List intersectingROIs = new LinkedList();
		List fractionOfROICovered = new LinkedList();
		// see if the pixel ROI intersects with any ROIs
		for (ROI r : rois)
		{
			List intersections = pixROI.intersect(r);
			// A null or empty list means the pixel does not overlap this ROI.
			if ((intersections != null) && (intersections.size() > 0)) // if pixROI intersects with ROI r
			{
				double totalArea = 0.0;
				for (Object intersection : intersections)
				{
					ROI intersectionROI = (ROI)intersection;
					// get the stats for each intersectionROI in turn
					ROIStats roiStats = intersectionROI.getStats(null,
						(PixelDataType)null,   // image data type is ignored
						nCols,
						nRows,
						0,   // slice is ignored
						pixWidth,
						pixHeight,
						(ComplexMode)null);
					if (roiStats != null)
						totalArea += roiStats.area;
				}
				// ROIs that only touch the pixel with zero area are not counted.
				if (totalArea > 0.0) // if any of the intersections have non-zero areas
				{
					// The fraction is of the ROI's own area, not of the pixel's area. So a small
					// ROI can win over a large one: 0.5 of a 2 sq. mm ROI gives 0.25, while 0.6 of
					// a 10 sq. mm ROI gives only 0.06.
					double fraction = totalArea / r.getStats(null, (PixelDataType)null, nCols, nRows, 0, pixWidth, pixHeight, (ComplexMode)null).area;
					intersectingROIs.add(r);
					fractionOfROICovered.add(fraction);
				}
			}
		}
		// now set the pixel value
		if (intersectingROIs.size() > 0)
		{
			// With only one overlapping ROI its label is used, however small the overlap.
			if (intersectingROIs.size() == 1)
				return Roi2Atlas.labelOfRoi((ROI)intersectingROIs.get(0), labels);
			else // more than one intersection - must deal with more than one ROI here
			{
				// find the ROI with the greatest fraction covering pixROI
				int index = 0;
				double maxFraction = (Double)fractionOfROICovered.get(0);
				for (int l = 1; l < intersectingROIs.size(); l++)
				{
					// Strict comparison, so on a tie the ROI met first in the slice's ROI array
					// keeps the pixel.
					if ((Double)fractionOfROICovered.get(l) > maxFraction)
					{
						maxFraction = (Double)fractionOfROICovered.get(l);
						index = l;
					}
				}
				return Roi2Atlas.labelOfRoi((ROI)intersectingROIs.get(index), labels);
			}
		}
		return 0;
	}


	/**
	 * Convert the ROI into an appropriate pixel value.
	 *
	 * @param r      the ROI.
	 * @param labels the pixel label values.
	 * @return the appropriate label value for the ROI, or zero if none can be found.
	 */
	private static short labelOfRoi(ROI r, String[] labels)
	{
		for (int i = 0; i < labels.length; i++)
		{
			// Uses exact string equality against the normalised annotations stored at
			// setAnnotation, not the comparator that built the label set.
			if (labels[i].equals(r.getAnnotation()))
				return (short)(i + 1);
		}
		return 0;
	}

	/**
	 * Parse the command line for options.
	 *
	 * @param args the command line arguments.
	 */
	private void parseCommandLine(String[] args)
	{
		final CommandLineParser parser = new GnuParser();
		try
		{
			// parse the command line arguments
			CommandLine line = parser.parse(options, args);

			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(programName, options, "image roiFile");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
			if (line.hasOption(fillHolesOption.getOpt()))
				this.fillHoles = true;

			String[] argVals = line.getArgs();

			// Exactly two positional arguments are needed: the image, then the ROI file.
			if ((argVals == null) || (argVals.length < 2))
			{
				System.err.println(programName + ": ERROR: not enough arguments.");
				CommonOptions.printUsage(programName, options, "image roiFile");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			// check number of arguments
			if (argVals.length > 2)
			{
				System.err.println(programName + ": ERROR: too many arguments.");
				CommonOptions.printUsage(programName, options, "image roiFile");
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			// read in image name
			try
			{
				this.image = ImageUtils.getReadableImage(argVals[0]); // get Image
			} catch (InvalidImageException e)
			{
				System.err.println(programName + ": ERROR: could not read image: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
			}
			// check the ROI file name
			this.roiFileName = argVals[1];
		} catch (UnrecognizedOptionException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(programName, options, "image roiFile");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		} catch (org.apache.commons.cli.ParseException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(programName, options, "image roiFile");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	}
}
