package com.velsavia.image;

import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.PulseSequencePreferences;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.multisliceimage.Analyze.ANZImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIHeader;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InfoItem;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Class used to save an image to file.
 * 
 */

public abstract class ImageWriter
{
	/**
	 * Private constructor to prevent abstract class being instantiated.
	 */
	private ImageWriter()
	{
	}

	/**
	 * Saves an image to file.
	 * The image will be saved in the same class as the input image.
	 * @param image the image to be saved.
	 * @param fileName the name of the file to save the image to.
	 * @param compressed whether or not the image should be compressed (only DICOM images will be compressed).
	 * @throws CancelledException   if the user cancelled the saving.
	 * @throws IOException if there was a problem trying to save the image.
	 * @return the actual location of the saved file.
	 */
	static public String write(final WritableImage image,
							   final String fileName,
							   final boolean compressed)
	{
		return write(image, fileName, image.getClass(), compressed);
	}

	/**
	 * Saves an image to file.
	 * @param image the image to be saved.
	 * @param fileName the name of the file to save the image to (may be null to get file name from user).
	 * @param imageClass the class of image to save as.
	 * @param compressed whether or not the image should be compressed (only DICOM images will be compressed).
	 * @throws CancelledException   if the user cancelled the saving.
	 * @throws IOException if there was a problem trying to save the image.
	 * @return the actual location of the saved file.
	 */
	static public String write(final ReadableImage image,
							   final String fileName,
							   final Class<? extends WritableImage> imageClass,
							   final boolean compressed)
	{
		return write(image, fileName, imageClass, image.getPixelDataType(), ComplexMode.MAGNITUDE,
			compressed, (Component)null, (byte[])null);
	}

	/**
	 * Saves an image to file.
	 * The image will be saved in the same class as the input image.
	 *
	 * @param image the image to be saved.
	 * @param fileName the name of the file to save the image to (may be null to get file name from user).
	 * @param receiver the component to use for alerting the user.
	 * @param compressed whether or not the image should be compressed (only DICOM images will be compressed).
	 * @throws CancelledException   if the user cancelled the saving, or didn't specify a filename.
	 * @throws IOException if there was a problem trying to save the image.
	 * @return the actual location of the saved file.
	 */
	static public String write(final WritableImage image,
							   final String fileName,
							   final boolean compressed,
							   final Component receiver)
	{
		return write(image, fileName, image.getClass(), image.getPixelDataType(), ComplexMode.MAGNITUDE,
			compressed, receiver, (byte[])null);
	}

	/**
	 * Saves an image to file.
	 *
	 * @param image the image to be saved.
	 * @param fileName the name of the file to save the image to (may be null to get file name from user).
	 * @param imageClass the class of image to save as.
	 * @param pixelDataType the data type in which to save the image.
	 * @param workMode the mode of working for complex images.
	 * @param receiver the component to use for alerting the user.
	 * @param compressed whether or not the image should be compressed (only DICOM images will be compressed).
	 * @param extraBytes  extra bytes used when the image is saved in DICOM format.
	 * @throws CancelledException if the user cancelled the saving, or didn't specify a filename.
	 * @throws IOException        if there was a problem trying to save the image.
	 * @return the actual location of the saved file.
	 */
	static public synchronized String write(final ReadableImage image,
							   final String fileName,
							   final Class<? extends WritableImage> imageClass,
							   final PixelDataType pixelDataType,
							   final ComplexMode workMode,
							   final boolean compressed,
							   final Component receiver,
							   final byte[] extraBytes)
	{
		// The method is synchronized on ImageWriter.class, so only one save of any image runs at a
		// time. Any Throwable, including the checked CancelledException and IOException, is
		// rethrown unchanged by the catch at the end.
		try
		{
			// get the output file name
			String outFileName = userSelectImageFileName(fileName, image.getSuggestedFileName(), imageClass, receiver);

			// check the range of the final pixel data type
			double scalingFactor = 1.0;
			// The range check is made only for single-element pixels and never for DICOM output,
			// so for those cases scalingFactor stays 1.0.
			if (image.getPixelDataType().getArrayElementsPerPixel() == 1 && imageClass != DCMImage.class)
			{
				Histogram histogram = Histogram.newInstance(image);
				double imageMin = histogram.getHistoMin();
				double imageMax = histogram.getHistoMax(image.getPixelDataType());

				double outputMin = pixelDataType.getRangeMin();
				double outputMax = pixelDataType.getRangeMax();

				// special case: trying to save in an unsigned format with signed input data:
				// set all <0 values to zero, and keep all positive values
				if (outputMin == 0.0d && imageMin < 0.0d)
				{
					// Clipping negatives is reported but not asked about. Setting imageMin to 0
					// stops the negatives from also triggering the lose-data test below, and
					// imageMax is clamped so an all-negative image counts as all zero.
					JOptionPane.showMessageDialog(receiver,
						"Negative pixel values will be clipped",
						"Save As warning", JOptionPane.WARNING_MESSAGE);
					imageMin = 0.0d;
					if (imageMax < 0.0d)
						imageMax = 0.0d;
				}

				// if the image min or max data would be lost, warn user or automatically rescale
				if (imageMin < outputMin || (imageMax * (histogram.getNBins() - 2)) / histogram.getNBins() > outputMax)
				{
					// The max test above uses imageMax*(nBins-2)/nBins, so a small overshoot is
					// tolerated. With 100 bins, imageMax 260 gives 254.8, which passes an output
					// max of 255.
					boolean rescale = false;

					// if we're there, we're going to lose some data

					if (Platform.isCommandLine()) // command-line version
					{
						System.err.println("WARNING: the data range for the new image cannot store the full " +
								"range of intensities. Data will be rescaled.");
						rescale = true;
					}
					else // graphical version
					{
						String[] options = {"Clip", "Rescale", "Cancel"};
						// The returned index follows the options array: YES_OPTION (0) is "Clip"
						// and NO_OPTION (1) is "Rescale". Closing the dialog returns CLOSED_OPTION
						// and is treated as Cancel.
						switch (JOptionPane.showOptionDialog(receiver,
														 new String[] { "The data range for the new image cannot",
																		"store the full range of intensities.", "",
																		"Do you want to:" },
														 "Save As warning",
														 JOptionPane.YES_NO_CANCEL_OPTION,
														 JOptionPane.WARNING_MESSAGE,
														 null,
														 options,
														 options[0]))
						{
							case JOptionPane.YES_OPTION:			// clip
								break;
							case JOptionPane.NO_OPTION: 			// rescale
								rescale = true;
								break;
							default:						// Cancel
								throw new CancelledException("save cancelled");
						}
					}

					// scalingFactor only ever shrinks from 1.0 and the smaller of the two ratios
					// wins. For example, imageMin -200 and outputMin -128 give 0.64, imageMax 1000
					// and outputMax 255 give 0.255, and the result is 0.255.
					if (rescale)
					{
						if (imageMin < 0.0d && outputMin < 0.0d)
						{
							double minScale = outputMin / imageMin;
							if (minScale < scalingFactor)
								scalingFactor = minScale;
						}

						if (imageMax > 0.0d)
						{
							double maxScale = outputMax / imageMax;
							if (maxScale < scalingFactor)
								scalingFactor = maxScale;
						}
						if (Platform.isCommandLine())
							System.err.println("WARNING: scaling factor=" + scalingFactor);
					}

				} // if the image min or max data would be lost

			} // check the range of the final pixel data type

			String outputFileName = null;

			// if the image class hasn't changed and the pixel type hasn't changed, just do a straight write
			if (imageClass.equals(image.getClass()) && pixelDataType == image.getPixelDataType())
			{
				// imageClass extends WritableImage, so an equal class means the source can write
				// itself. scalingFactor is not applied on this path.
				outputFileName = ((WritableImage) image).write(outFileName);
			}
			else // changed image class or pixel data type
			{
				WritableImage img = null;
				PixelDataType newPixelDataType = null;

				int nDim = image.getNDim();
				int[] dims = image.getDims();

				int nCols = image.getNCols();
				int nRows = image.getNRows();
				int nSlices = image.getNSlices();
				int nFrames = image.getNFrames();

				// create the new image to the correct class
				if (imageClass == UNCImage.class)
				{
					// UNC dims run slowest-varying first (frames, slices, rows, cols). Images of
					// more than 4 dims are copied as they stand into the 10-slot array.
					int[] newDims = new int[10];
					int newNDim;
					if (nDim > 4)
					{
						newNDim = nDim;
						for (int i = 0; i < nDim; i++)
							newDims[i] = dims[i];
					}
					else if (nFrames > 1)
					{
						newNDim = 4;
						newDims[0] = nFrames;
						newDims[1] = nSlices;
						newDims[2] = nRows;
						newDims[3] = nCols;
					}
					else if (nSlices > 1)
					{
						newNDim = 3;
						newDims[0] = nSlices;
						newDims[1] = nRows;
						newDims[2] = nCols;
					}
					else
					{
						newNDim = 2;
						newDims[0] = nRows;
						newDims[1] = nCols;
					}
					UNCPixFormat pixFormat = UNCPixFormat.getInstance(pixelDataType);
					// The UNC format may map the requested type to another one. Pixels are coerced
					// to the format's type, not to pixelDataType.
					newPixelDataType = pixFormat.getPixelDataType();
					img = new UNCImage(outFileName,
						pixFormat,
						newNDim,
						newDims);
				}
				else if (imageClass == NIFTIImage.class || imageClass == Analyze75Image.class)
				{
					// create an ANZ/NIFTI image as required
					ANZPixFormat pixFormat = ANZPixFormat.getInstance(pixelDataType);
					newPixelDataType = pixFormat.getPixelDataType();
					// ANZ/NIFTI dims run fastest-varying first (cols, rows, slices, frames, ...),
					// and each is narrowed to short.
					Short[] imageDims = new Short[nDim];
					// ANZ images cannot handle >7 dimensions
					imageDims[0] = (short)nCols;
					imageDims[1] = (short) nRows;
					if (nDim > 2)
					{
						imageDims[2] = (short)nSlices;
						if (nDim > 3)
						{
							imageDims[3] = (short)nFrames;
							if (nDim > 4)
							{
								imageDims[4] = (short)dims[4];
								if (nDim > 5)
								{
									imageDims[5] = (short)dims[5];
									if (nDim > 6)
									{
										imageDims[6] = (short)dims[6];
										if (nDim > 7)
											throw new InvalidImageException("cannot save a " + nDim +
												"-dimensional image in " + NIFTIImage.class.getSimpleName() + " format");
									}
								}
							}
						}
					}
					if (imageClass == NIFTIImage.class)
						img = new NIFTIImage(outFileName, pixFormat, imageDims);
					else
						img = new Analyze75Image(outFileName, pixFormat, imageDims);
				}
				else if (imageClass == DCMImage.class)
				{
					try
					{
						// A DICOM image is built straight from the source, and its own pixel type
						// becomes the coerce target.
						img = new DCMImage(image, compressed, receiver, extraBytes);
					}
					catch (InvalidArgumentException iae)
					{
						throw new InvalidImageException(iae.getMessage());
					}
					newPixelDataType = img.getPixelDataType();
				}
				else
					throw new IOException("cannot save as " + imageClass.getSimpleName());

				// set resolution and other relevant info in the output image
				img.appendAuditInfo("Vendor", "Example_Vendor_Co");
				img.appendAuditInfo("Build version", Build.getVersion());
				img.appendAuditInfo("Class that created this image", ImageWriter.class.getName());

				if (img instanceof MultiSliceImage)
					((MultiSliceImage) img).setTitle(image.getTitle());

				// set the pixel spacing
				Float[] pixelSpacing = new Float[4];

				try
				{
					// The slots hold x, y, z and time between frames. Any size that is not set
					// stays null.
					pixelSpacing[0] = image.getPixelXSize();
				}
				catch (ParameterNotSetException p)
				{
				}
				try
				{
					pixelSpacing[1] = image.getPixelYSize();
				}
				catch (ParameterNotSetException p)
				{
				}
				try
				{
					pixelSpacing[2] = image.getPixelZSize();
				}
				catch (ParameterNotSetException p)
				{
				}

				// This covers both NIFTI and Analyze75 output.
				if (ANZImage.class.isAssignableFrom(imageClass))
				{
					// unset or zero x and y pixel sizes default to 1
					if (pixelSpacing[0] == null || pixelSpacing[0] == 0.0f)
						pixelSpacing[0] = 1.0f;
					if (pixelSpacing[1] == null || pixelSpacing[1] == 0.0f)
						pixelSpacing[1] = 1.0f;
				}
				if (imageClass == Analyze75Image.class)
				{
					// unset or zero z pixel size falls back to the slice thickness
					if (pixelSpacing[2] == null || pixelSpacing[2] == 0.0f)
						pixelSpacing[2] = image.getSliceThickness();
				}

				try
				{
					pixelSpacing[3] = image.getTimeBetweenFrames();
					// Negative frame times are stored as 0.
					if (pixelSpacing[3] < 0)
						pixelSpacing[3] = 0.0f;
				}
				catch (ParameterNotSetException p)
				{
				}

				img.setPixelSpacing(pixelSpacing);

				if (img.getPatientName() == null && image.getPatientName() != null)
					img.setPatientName(image.getPatientName());
				if (img.getPatientID() == null && image.getPatientID() != null)
					img.setPatientID(image.getPatientID());
				if (img.getPatientDoB() == null && image.getPatientDoB() != null)
					img.setPatientDoB(image.getPatientDoB());
				if (img.getPatientSex() == null)
					img.setPatientSex(image.getPatientSex());
				if (img.getScanDate() == null && image.getScanDate() != null)
					img.setScanDate(image.getScanDate());
				if (img.getModality() == null && image.getModality() != null)
					img.setModality(image.getModality());
				if (img.getPatientPosition() == null && image.getPatientPosition() != null)
					img.setPatientPosition(image.getPatientPosition());

				PulseSequencePreferences scanningSequence = image.getScanningSequence();
				if (img.getScanningSequence() == null && scanningSequence != null)
					img.setScanningSequence(scanningSequence);

				SequenceVariant sequenceVariant = image.getSequenceVariant();
				if (img.getSequenceVariant() == null && sequenceVariant != null)
					img.setSequenceVariant(sequenceVariant);

				// scan parameters
				if (image.getScanTR() != null)
					img.setScanTR(image.getScanTR());
				if (image.getScanTI() != null)
					img.setScanTI(image.getScanTI());
				if (image.getFlipAngle() != null)
					img.setFlipAngle(image.getFlipAngle());

				// find a TE
				Float te = image.getScanTE();
				if (te != null)
					img.setScanTE(te);
				else
				{
					// With one frame, TE is looked up per slice; otherwise it is looked up per
					// frame using the frame index.
					if (nFrames == 1)
					{
						for (int slice = 0; slice < nSlices; slice++)
						{
							if (image.getScanTE(slice) != null)
								img.setScanTE(image.getScanTE(slice), slice);
						}
					}
					else
					{
						for (int frame = 0; frame < nFrames; frame++)
						{
							if (image.getScanTE(frame) != null)
								img.setScanTE(image.getScanTE(frame), frame);
						}
					}
				}

				// set the slice/frame DWI information
				// first the location-dependent b-value, b-GradientVector and B-Matrix
				if (nFrames == 1)
				{
					// DWI values are per slice only for single-frame images, and per frame
					// otherwise.
					for (int slice = 0; slice < nSlices; slice++)
					{
						Float sliceDWbValue = image.getSliceDWbValue(slice);
						if (sliceDWbValue != null)
							img.setSliceDWbValue(sliceDWbValue, slice);

						Vector3f sliceDWGradientVector = image.getSliceDWGradientVector(slice);
						if (sliceDWGradientVector != null)
							img.setSliceDWGradientVector(sliceDWGradientVector, slice);

						float[] sliceDWBMatrix = image.getSliceDWBMatrix(slice);
						if (sliceDWBMatrix != null)
							img.setSliceDWBMatrix(sliceDWBMatrix, slice);
					}
				}
				// otherwise the frame-dependent b-value, b-GradientVector and B-Matrix
				else
				{
					for (int frame = 0; frame < nFrames; frame++)
					{
						Float frameDWbValue = image.getFrameDWbValue(frame);
						if (frameDWbValue != null)
							img.setFrameDWbValue(frameDWbValue, frame);

						Vector3f frameDWGradientVector = image.getFrameDWGradientVector(frame);
						if (frameDWGradientVector != null)
							img.setFrameDWGradientVector(frameDWGradientVector, frame);

						float[] frameDWBMatrix = image.getFrameDWBMatrix(frame);
						if (frameDWBMatrix != null)
							img.setFrameDWBMatrix(frameDWBMatrix, frame);
					}
				}

				Float sliceThickness = image.getSliceThickness();
				if (sliceThickness == null)
				{
					try
					{
						// Slice thickness falls back to the z pixel size and may still be null
						// when neither is set.
						sliceThickness = image.getPixelZSize();
					}
					catch (ParameterNotSetException pnse)
					{
					}
				}
				img.setSliceThickness(sliceThickness);

				img.setFrameOfReferenceUID(image.getFrameOfReferenceUID());

				Vector3f[] imageOrientationPatient = image.getImageOrientationPatient();
				Point3f imagePositionPatient = image.getImagePositionPatient();

				// if FSL-compatible NIFTI is preferred, then set the image geometry information if it wasn't already set
				if (imageClass == NIFTIImage.class && NIFTIHeader.getPreferredFSLCompatibleNIFTI())
				{
					// The axial default fills in geometry only for FSL-compatible NIFTI; other
					// outputs may keep null orientation.
					if (imageOrientationPatient == null)
						imageOrientationPatient = MostLikePlane.AXIAL.getImageOrientationPatient();
					if (imagePositionPatient == null)
					{
						// make up a position such that the image is centred on the origin
						float pixelXSize = 1.0f;
						float pixelYSize = 1.0f;
						float pixelZSize = 1.0f;
						try
						{
							pixelXSize = image.getPixelXSize();
						}
						catch (ParameterNotSetException e)
						{
						}
						try
						{
							pixelYSize = image.getPixelYSize();
						}
						catch (ParameterNotSetException e)
						{
						}
						try
						{
							pixelZSize = image.getPixelZSize();
						}
						catch (ParameterNotSetException e)
						{
						}
						// The position centres the volume on the origin. For example, 256 columns
						// of 1.0 give x = -127.5.
						imagePositionPatient = new Point3f(-pixelXSize * (nCols-1)/2.0f,
															-pixelYSize * (nRows-1)/2.0f,
															-pixelZSize * (nSlices-1)/2.0f);
					}
				}

				// This is integer division, giving the number of nSlices-sized volumes in the
				// source.
				int nVolumes = image.getTotalNSlices() / nSlices;
				boolean orientZNegative = false; // if true, then the slice order is reversed in the output image

				// set the image orientation and position first
				if (imageOrientationPatient != null)
				{
					Point3f imagePosPatient = null;
					if (imagePositionPatient != null)
						imagePosPatient = new Point3f(imagePositionPatient);
					// Copies are taken because the normal may be negated below, which must not
					// alter the source's vectors.
					Vector3f[] imageOrientPatient = new Vector3f[imageOrientationPatient.length];
					for (int i = 0; i < imageOrientationPatient.length; i++)
						imageOrientPatient[i] = new Vector3f(imageOrientationPatient[i]);

					// deal with case where all slice positions are the same
					boolean samePositions = false;
					// When every slice of a single volume shares one position, no orientation or
					// position is set at all. The per-slice branch below is skipped too, because
					// imageOrientationPatient is not null.
					if (nVolumes == 1 && nSlices > 1)
					{
						samePositions = true;
						Point3f firstImPos = image.getImagePositionPatient(0);
						for (int s = 1; s < nSlices; s++)
						{
							if (!firstImPos.equals(image.getImagePositionPatient(s)))
							{
								samePositions = false;
								break;
							}
						}
					}
					if (!samePositions)
					{
						// get the most likely plane orientation
						MostLikePlane mostLikePlane = MostLikePlane.getInstance(imageOrientPatient);
						Vector3f[] planeOrientation = mostLikePlane.getImageOrientationPatient();

						// check if the orientation-axes normal (third element) is in the same general direction as the plane orientation
						if (imageOrientPatient.length > 2 && imageOrientPatient[2].dot(planeOrientation[2]) < 0.0f)
						{
							// The normal is flipped to match the most likely plane. The origin
							// then moves to the last slice, and the slices are written in reverse.
							imageOrientPatient[2].scale(-1.0f);
							imagePosPatient = image.getImagePositionPatient(nSlices - 1);
							orientZNegative = true;
						}

						img.setImageOrientationPositionPatient(imageOrientPatient,
																	 imagePosPatient,
																	 false);
						// note: the image orientation-normal and originally supplied imageOrientationPatient[2]
						// could still be anti-parallel
						Vector3f[] verifiedImageOrientationPatient = img.getImageOrientationPatient();
						// The output may re-derive its normal. If that normal ends up opposite to
						// the source normal, the slice order is reversed too.
						if (verifiedImageOrientationPatient != null &&
							verifiedImageOrientationPatient.length > 2 &&
							new Vector3f(verifiedImageOrientationPatient[2]).dot(new Vector3f(imageOrientationPatient[2])) < 0.0f)
							orientZNegative = true;
					}
				}

				// Per-slice geometry is copied only when there is no whole-image orientation.
				if (imageOrientationPatient == null)
				{
					// set the image orientation and position for individual slices
					for (int s = 0; s < nSlices; s++)
					{
						Vector3f[] imageOrientationPatientSlice = image.getImageOrientationPatient(s);
						if (imageOrientationPatientSlice != null)
							img.setImageOrientationPatient(imageOrientationPatientSlice, s);
						Point3f imagePositionPatientSlice = image.getImagePositionPatient(s);
						if (imagePositionPatientSlice != null)
							img.setImagePositionPatient(imagePositionPatientSlice, s);
					}
				}

				if (image.getRescaleUnits() != null)
					img.setRescaleUnits(image.getRescaleUnits());

				try
				{
					// This never runs. It makes the try block able to throw the checked
					// InvalidImageException, which keeps the catch clause legal for the compiler.
					if (false)
						throw (InvalidImageException) null;
					float[] intensityRescale = image.getIntensityRescale();
					if (intensityRescale != null)
						img.setIntensityRescale(intensityRescale);
				}
				catch (InvalidImageException iie)
				{
				}

				try
				{
					if (image.getNativeColourMapping() != null)
						img.setNativeColourMapping(image.getNativeColourMapping());
				}
				catch (InvalidColourMappingException icme)
				{
				}

				// copy the image- and slice-information from the input image to the output image
				if (image instanceof InfoStorer && img instanceof InfoStorer)
				{
					InfoStorer inStorer = (InfoStorer) image;
					InfoStorer outStorer = (InfoStorer) img;
					InfoList infoList = inStorer.getInfoList();
					if (infoList != null)
					{
						Iterator<InfoItem> infoIterator = infoList.iterator();
						while (infoIterator.hasNext())
						{
							InfoItem infoItem = infoIterator.next();
							outStorer.putInfo(infoItem.getName(), infoItem.getValue());
						}
					}
					InfoList sliceInfoList;

					if (nSlices > 1)
					{
						for (int j = 0; j < nVolumes; j++)
						{
							// With orientZNegative the output index runs backwards inside each
							// volume. For example, with nSlices 3, volume 1 maps input slices
							// 3,4,5 to output slices 5,4,3.
							int sOut = j * nSlices;
							if (orientZNegative)
								sOut += (nSlices - 1);
							int sIn = j * nSlices;
							for (int s = 0; s < nSlices; s++)
							{
								// copy slice information
								try
								{
									sliceInfoList = inStorer.getSliceInfoList(sIn);
									if (sliceInfoList != null)
										outStorer.putSliceInfo(sliceInfoList, sOut);
								}
								catch (IndexOutOfBoundsException e)
								{
								}
								sIn++;
								if (orientZNegative)
									sOut--;
								else
									sOut++;
							}
						}
					} // if multi-slice image
					if (nFrames > 1)
					{
						for (int f = 0; f < nFrames; f++)
						{
							// copy frame information
							sliceInfoList = inStorer.getFrameInfoList(f);
							if (sliceInfoList != null)
								outStorer.putFrameInfo(sliceInfoList, f);
						}
					}
				}

				// now copy the image data, keeping track of the min and max
				int minSeenVal = Integer.MAX_VALUE;
				int maxSeenVal = Integer.MIN_VALUE;
				try
				{
					PixelDataType crntPixelDataType = image.getPixelDataType();

					Object tmpSlice = crntPixelDataType.getPixels(null, nCols * nRows);
					boolean firstRealSlice = true;

					for (int v = 0; v < nVolumes; v++)
					{
						int sIn = v * nSlices;
						int sOut = sIn;
						if (orientZNegative)
							sOut += (nSlices - 1);
						for (int s = 0; s < nSlices; s++)
						{
							tmpSlice = image.getSlice(sIn);
							// Scaling is done in the input type before conversion, and only when a
							// rescale picked a factor below 1.
							if (scalingFactor < 1.0d)
								crntPixelDataType.scale(tmpSlice, scalingFactor);

							// Pixels are converted to newPixelDataType, the output's type, which
							// can differ from the requested pixelDataType.
							tmpSlice = crntPixelDataType.coerce(tmpSlice, newPixelDataType, workMode, firstRealSlice);

							img.putSlice(tmpSlice, sOut);
							try
							{
								// The min and max are taken from the converted data and truncated
								// to int. A slice whose histogram fails is simply left out.
								Histogram histogram = new Histogram(tmpSlice, newPixelDataType);
								if (histogram.getHistoMin() < minSeenVal)
									minSeenVal = (int) histogram.getHistoMin();
								if (histogram.getHistoMax(newPixelDataType) > maxSeenVal)
									maxSeenVal = (int) histogram.getHistoMax(newPixelDataType);
							}
							catch (InvalidImageException e)
							{ // do nothing
							}
							sIn++;
							if (orientZNegative)
								sOut--;
							else
								sOut++;
						}
					}
				}
				catch (IllegalArgumentException e)
				{
					throw new IOException("image could not be saved: " + e.getMessage());
				}
				// setMinMax is called only if at least one slice histogram succeeded.
				if (minSeenVal != Integer.MAX_VALUE && maxSeenVal != Integer.MIN_VALUE)
				{
					try
					{
						img.setMinMax(minSeenVal, maxSeenVal);
					}
					catch (InvalidImageException e)
					{
					}
				}

				img.setSuggestedFileName(outFileName);
				// Only DICOM output is written by calling write here. The other classes were
				// created with outFileName, and the name returned for them is the suggested one
				// set just above.
				if (imageClass == DCMImage.class)
					outputFileName = img.write(outFileName);
				else
					outputFileName = img.getSuggestedFileName();
				img.close();

			} // changed image class or pixel data type

			return outputFileName;
		}
		catch (Throwable t)
		{
			// sneakyThrow never returns; the throw keyword only satisfies the compiler.
			throw sneakyThrow(t);
		}

	} // write

	/**
	 * Opens up a selection dialog and gets the image file name from the user.
	 * @param fileName specified user image file name or null if file name is to be got from user.
	 * @param suggestedFileName suggested default image file name, or null if no default is to be offered to the user.
	 * @param imageClass the class of the image, e.g. ANZImage.
	 * @param receiver the component to use for setting the location of any dialogs,
	 * or null if centred.
	 *
	 * @throws IOException if a selected image file already exists and cannot be overwritten.
	 * @throws CancelledException   if the user pressed the 'cancel' button.
	 */
	static public String userSelectImageFileName(final String fileName,
												 final String suggestedFileName,
												 final Class<? extends WritableImage> imageClass,
												 final Component receiver)
		throws CancelledException, IOException
	{
		File outFile = null;
		if (fileName == null)
		{
			ImageFileChooser.SaveChooser fc = new ImageFileChooser.SaveChooser(imageClass, suggestedFileName);
			int returnVal = fc.showDialog(receiver);
			if (returnVal != JFileChooser.APPROVE_OPTION)
				throw new CancelledException("cancelled");

			outFile = fc.getSelectedFile();
			if (outFile == null)
				throw new CancelledException("no output image name specified");
		}
		else
			outFile = new File(fileName);

		// The overwrite check applies only to UNC output when the overwrite preference is off.
		// With no receiver there is no prompt, so an existing file ends in the IOException below.
		if (imageClass == UNCImage.class && outFile.exists() && !UNCImage.getPreferredOverwrite())
		{
			// image already exists - ask user to overwrite
			if (receiver != null)
			{
				switch (JOptionPane.showConfirmDialog(receiver, "Image exists. Overwrite?",
													  "Save As warning",
													  JOptionPane.YES_NO_OPTION))
				{
					case JOptionPane.YES_OPTION:
						ImageUtils.deleteImage(outFile.getAbsolutePath(), imageClass);
						break;
					default:       // cancel
						throw new CancelledException("save cancelled");
				}
			}
			// Reached after a YES whose deletion left the file, or when no receiver could ask.
			if (outFile.exists())
				throw new IOException(outFile + " exists and cannot be overwritten");
		}

		try
		{
			// The canonical path resolves symbolic links and relative parts; the absolute path is
			// used if that fails.
			return outFile.getCanonicalPath(); // avoids symbolic link names and gives full pathname
		}
		catch (IOException e)
		{
			return outFile.getAbsolutePath(); // fallback
		}
	}

	/**
	 * Rethrows any Throwable without it having to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		// The unchecked cast is erased and does no check at run time. T is inferred as
		// RuntimeException at the call site, so checked exceptions pass through undeclared.
		throw (T) thrown;
	}

} // class ImageWriter
