package com.velsavia.apps.organise;

import com.velsavia.dicom.DCMImage;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.ImageFileChooser.SaveChooser;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Beep;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

/**
 * De-mosaics volumes in a background thread.
 */
public class DeMosaicWorker extends MonitorWorker
				{
	private final ReadableImage[] images;
	private final String outputName;
	private final OutputType outputType;
	private final MosaicSpec mosaicSpec;
	private final MessageShower messageShower;
	private final ImageViewer imageStore;
	private final boolean writeOutput;
	private final boolean verbose;
	private final short mosaicCols;
	private final short mosaicRows;
	private final short slicesPerMosaic;
	private final short totalSlices;
	private final int nOutputImages;
	private final PixelDataType pixelDataType;


	/**
	 * Constructor.
	 *
	 * @param images	The image to de-mosaic.
	 * @param outputType	Output image type following de-mosaic.
	 * @param mosaicSpec	specification of the mosaics.
	 * @param messageShower	Where to display messages and progress bars.
	 * @param imageStore	Where the de-mosaiced image should be stored.
	 * @param writeOutput	Write the de-mosaiced image to disk, or store it in the ImageViewer object.
	 *
	 * @throws CancelledException if the user cancelled the operation
	 * @throws InvalidArgumentException if the arguments are invalid
	 */
	public DeMosaicWorker(ReadableImage[] images, OutputType outputType, MosaicSpec mosaicSpec,
	                      MessageShower messageShower, ImageViewer imageStore, boolean writeOutput)
					throws CancelledException, InvalidArgumentException
		{
		// GUI form: no output name, so the user is prompted if output is written. There are no
		// slice indices and no verbose output.
		this(images, null, outputType, mosaicSpec, null, messageShower, imageStore, writeOutput, false);
		}


	/**
	 * <p>Constructor with arguments that are suitable for the command line application.
	 *
	 * <p>The de-mosaic is always saved to a file, never to an ImageViewer.
	 *
	 * @param images        The images to de-mosaic.
	 * @param outputName    Optional name to save the de-mosaiced image. If null is given, the user will be prompted
	 *                      for a file name.
	 * @param outputType    the desired output image type.
	 * @param mosaicSpec    the specification of the mosaics.
	 * @param sliceIndices	slice indices; currently unused.
	 * @param verbose       If true, output diagnostics to stdout.
	 *
	 * @throws CancelledException       if the user cancelled the operation
	 * @throws InvalidArgumentException if the arguments are invalid
	 */
	DeMosaicWorker(ReadableImage[] images, String outputName, OutputType outputType, MosaicSpec mosaicSpec,
	                             int[] sliceIndices, boolean verbose)
			throws CancelledException, InvalidArgumentException
		{
		// Command-line form: always writes to disk and has no messageShower or viewer.
		this(images, outputName, outputType, mosaicSpec, sliceIndices, null, null, true, verbose);
		}

	/**
	 * <p>Full constructor, all arguments specified.
	 *
	 * @param images        The images to de-mosaic.
	 * @param outputName    Optional name to save the de-mosaiced image. If null is given and the output is
	 *                      to be written to disk, the user will be prompted for a file name.
	 * @param outputType    the desired output image type.
	 * @param mosaicSpec    the specification of the mosaics.
	 * @param sliceIndices	slice indices; currently unused.
	 * @param messageShower Optional place to show progress during the de-mosaic operation.
	 * @param imageStore    The ImageViewer where the de-mosaiced image will be displayed. Can be null if
	 * <code>writeOutput</code> is true.
	 * @param writeOutput   Write the de-mosaiced image to disk, or display the image in the ImageViewer object.
	 * @param verbose       If true, output diagnostics to stdout.
	 *
	 * @throws CancelledException       if the user cancelled the operation
	 * @throws InvalidArgumentException if the arguments are invalid
	 */
	DeMosaicWorker(ReadableImage[] images, String outputName, OutputType outputType, MosaicSpec mosaicSpec,
	               int[] sliceIndices, MessageShower messageShower, ImageViewer imageStore,
	               boolean writeOutput, boolean verbose)
					throws CancelledException, InvalidArgumentException
		{
		// With no messageShower, the worker has no parent component.
		super(messageShower == null ? null : messageShower.getParentComponent(), "DeMosaic");

		this.images = images;
		this.outputType = outputType;
		this.mosaicSpec = mosaicSpec;
		this.messageShower = messageShower;
		this.imageStore = imageStore;
		this.verbose = verbose;

		this.checkImages(this.images);

		// These fields hold the width and height of one tile in pixels, not the tile counts. For
		// example, 384 columns with 6 tiles across gives 64. The local variables mosaicCols and
		// mosaicRows in doInBackground are the tile counts instead.
		this.mosaicCols = (short)(images[0].getNCols() / mosaicSpec.getColumns());
		this.mosaicRows = (short)(images[0].getNRows() / mosaicSpec.getRows());
		this.slicesPerMosaic = mosaicSpec.getSlicesPerMosaic();
		// The slice count is accumulated in a short, so the total across all inputs must stay at
		// or below 32767.
		short totalSlices = 0;
		for (ReadableImage image : this.images)
			{
			totalSlices += image.getTotalNSlices();
			}
		this.totalSlices = totalSlices;


		// The integer division above truncates, so a mosaic whose size is not an exact multiple of
		// the tile count is rejected here.
		if (this.mosaicCols * mosaicSpec.getColumns() != images[0].getNCols())
			throw new InvalidArgumentException("infeasible number of mosaic columns");
		if (this.mosaicRows * mosaicSpec.getRows() != images[0].getNRows())
			throw new InvalidArgumentException("infeasible number of mosaic rows");
		// One output image per input mosaic, i.e. per timepoint. Otherwise a single image receives
		// every extracted slice.
		if (outputType == OutputType.THREE_D_ONE_PER_TIMEPOINT)
			this.nOutputImages = totalSlices;
		else
			this.nOutputImages = 1;

		// Output of one image per timepoint is always written to disk, whatever the writeOutput
		// argument says, so imageStore is not used for that type.
		this.writeOutput = writeOutput || (outputType == OutputType.THREE_D_ONE_PER_TIMEPOINT);
		this.pixelDataType = images[0].getPixelDataType();

		// The chooser and warning dialogs are parented on messageShower, or have no parent when
		// there is no messageShower.
		if (this.writeOutput && outputName == null)
			{
			String suggestedFileName = images[0].getSuggestedFileName();
			File dir = null;
			if (suggestedFileName != null)
				dir = new File(suggestedFileName).getParentFile();
			SaveChooser chooser =
							new SaveChooser(ImageUtils.getWritableImageClass(images[0].getClass()),
								dir == null ? null : dir.getAbsolutePath());
			chooser.setDialogTitle("Output image base name");

			// show the chooser
			if (chooser.showDialog(messageShower == null ? null : messageShower.getParentComponent())
							!= JFileChooser.APPROVE_OPTION)
				throw new CancelledException("cancelled");

			File file = chooser.getSelectedFile();
			File testFile;
			// When there are several outputs, only the first numbered file (suffix "1") is tested
			// for existence. The numbering matches createOutputImage.
			if (this.nOutputImages > 1)
				{
				testFile = new File(ImageName.addSuffix(file, Integer.toString(1)));
				}
			else
				testFile = file;

			if (testFile.isFile() && testFile.exists())
				{
				Beep.boop();
				Object[] options = {"Overwrite", "Cancel"};
				JOptionPane pane = new JOptionPane("Attention: output image(s) already exist",
								   JOptionPane.WARNING_MESSAGE,
								   JOptionPane.YES_NO_OPTION,
								   null,
								   options,
								   options[1]);
				JDialog dialog = pane.createDialog(messageShower == null ? null : messageShower.getParentComponent(),
								   "Warning!");
				dialog.pack();
				dialog.setVisible(true);
				// A null value means the dialog was closed without a choice, and that is treated
				// as Cancel.
				if ((pane.getValue() == null) ||
								((String)pane.getValue()).equals(options[1]))
					throw new CancelledException("cancelled");
				}

			// The unsuffixed base name is kept here. Per-image suffixes are added in
			// createOutputImage.
			outputName = file.toString();
			}
		this.outputName = outputName;
		}


	/**
	 * Every input must match the first in number of dimensions, in each dimension and in pixel
	 * data type. A null or empty array is rejected. The constructor calls this before it reads
	 * images[0].
	 */
	void checkImages(ReadableImage[] images)
		throws InvalidArgumentException
	    {
		 if (images == null)
			 throw new InvalidArgumentException("no images to change");
		 int nImagesInVolume = images.length;
		 if (nImagesInVolume < 1)
			 throw new InvalidArgumentException("need at least 1 image to de-mosaic");
		 int nDim = images[0].getNDim();
		 int[] dims = images[0].getDims();
		 PixelDataType pixelDataType = images[0].getPixelDataType();
		 for (int i = 1; i < nImagesInVolume; i++)
			 {
			 if (images[i].getNDim() != nDim)
				 throw new InvalidArgumentException("input image " + (i + 1) + " has different dimensionality (" +
								 images[i].getNDim() + ") from first image (" + nDim + ")");
			 int[] iDims = images[i].getDims();
			 for (int j = 0; j < nDim; j++)
				 if (iDims[j] != dims[j])
					 throw new InvalidArgumentException("input image " + (i + 1) + " has dimension " + (j + 1) +
									 " (" + iDims[j] + ") different from first image (" + dims[j] + ")");
			 if (images[i].getPixelDataType() != pixelDataType)
				 throw new InvalidArgumentException("input image " + (i + 1) + " has different pixel data type (" +
								 images[i].getPixelDataType() + ") from first image (" + pixelDataType + ")");
			 }
		}


	/**
	 * Performs the de-mosaic in a background thread.
	 *
	 * @return the exit status: NORMAL indicates normal completion.
	 */
	@Override
	public ExitStatus doInBackground()
		{
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		int progress = 0;	  // number of slices processed so far
		// Holds the most recent info read from an InfoStorer input. It is copied only when it is
		// non-null.
		InfoList infoList = null; // info from volume (e.g. NIFTI)
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		if (this.messageShower != null)
			this.monitor = new ProgressMonitor(this.messageShower.getParentComponent(),
				"Processing frames ", "", 0, this.totalSlices - 1);
		Twiddler twiddler = null;
		if (this.verbose)
			{
			System.out.print(this.getProgName() + ": ");
			twiddler = new Twiddler();
			}

		WritableImage outputImage = null;
		int mosaicCols = this.mosaicSpec.getColumns();
		int mosaicRows = this.mosaicSpec.getRows();
		try
			{
			// Reused as the buffer for each getSlice call, so successive mosaics can share one
			// array.
			Object planes = null;
			int imageIndex = 0;
			int iSlice = 0;

			for (int iInputImage = 0; iInputImage < this.images.length; iInputImage++)
				{
				int totalNSlices = this.images[iInputImage].getTotalNSlices();
				for (int iOrigSlice = 0; iOrigSlice < totalNSlices; iOrigSlice++)
					{
					// A new output image is started at the beginning and again after each
					// completed image has been written and set to null. When the result is not
					// written to disk, it is never reset, so one image collects every slice.
					if (outputImage == null)
						{
						outputImage = this.createOutputImage(imageIndex, this.nOutputImages, this.images[iInputImage]);
						imageIndex++;
						iSlice = 0;
						}

					// report progress and see if we've been cancelled
					progress++;
					try
						{
						this.checkCancelled("Processing mosaic " + Integer.toString(progress), progress);
						}
					catch (CancelledException e)
						{
						return ExitStatus.CANCELLED_BY_USER;
						}
					if (twiddler != null)
						twiddler.twiddle();

					// get the next mosaic
					try
						{
						planes = this.images[iInputImage].getSlice(planes, iOrigSlice);
						if (this.images[iInputImage] instanceof InfoStorer)
							{
							try
								{
								// Cleared first so that, if the lookup throws, this mosaic does
								// not carry the previous mosaic's info.
								infoList = null; // just in case
								infoList = ((InfoStorer)this.images[iInputImage]).getSliceInfoList(iOrigSlice);
								}
							catch (IndexOutOfBoundsException e)
								{
								}
							}
						}
					catch (InvalidImageException e)
						{
						this.errorMessage = "problem getting mosaic " + (iOrigSlice + 1) + " for input image " +
										(iInputImage + 1) + ": " + e.getMessage();
						return ExitStatus.INVALID_IMAGE_ERROR;
						}

					try
						{
						// min and max run over all mosaics feeding the current output image and
						// are reset once it is complete. Binary and RGB types use fixed ranges.
						// Other types leave them unset, so setMinMax is skipped.
						if (this.pixelDataType == PixelDataType.BINARY)
							{
							min = 0;
							max = 1;
							}
						else
							if (this.pixelDataType == PixelDataType.BYTE)
								{
								byte[] pixels = (byte[])planes;
								for (int iPixel = 0; iPixel < pixels.length; iPixel++)
									{
									if (pixels[iPixel] < min)
										min = pixels[iPixel];
									if (pixels[iPixel] > max)
										max = pixels[iPixel];
									}
								}
							else
								if (this.pixelDataType == PixelDataType.UBYTE)
									{
									byte[] pixels = (byte[])planes;
									for (int iPixel = 0; iPixel < pixels.length; iPixel++)
										{
										// Masked so that byte values 128 to 255 are read as
										// unsigned rather than negative.
										int ubyte = pixels[iPixel] & 0xFF;
										if (ubyte < min)
											min = ubyte;
										if (ubyte > max)
											max = ubyte;
										}
									}
								else
									if (this.pixelDataType == PixelDataType.SHORT)
										{
										short[] pixels = (short[]) planes;
										for (int iPixel = 0; iPixel < pixels.length; iPixel++)
											{
											if (pixels[iPixel] < min)
												min = pixels[iPixel];
											if (pixels[iPixel] > max)
												max = pixels[iPixel];
											}
										}
									else
										if (this.pixelDataType == PixelDataType.USHORT)
											{
											short[] pixels = (short[]) planes;
											for (int iPixel = 0; iPixel < pixels.length; iPixel++)
												{
												// Masked so that the range is 0 to 65535 rather than
												// signed.
												int ushort = pixels[iPixel] & 0xFFFF;
												if (ushort < min)
													min = ushort;
												if (ushort > max)
													max = ushort;
												}
											}
										else
											if (this.pixelDataType == PixelDataType.INT)
												{
												int[] pixels = (int[]) planes;
												for (int iPixel = 0; iPixel < pixels.length; iPixel++)
													{
													if (pixels[iPixel] < min)
														min = pixels[iPixel];
													if (pixels[iPixel] > max)
														max = pixels[iPixel];
													}
												}
											else
												if (this.pixelDataType == PixelDataType.RGB_INTERLACED ||
														this.pixelDataType == PixelDataType.RGB_BY_PLANE ||
														this.pixelDataType == PixelDataType.COLOURPACKED)
												{
												min = 0;
												max = 255;
												}

						// copy the info list
						if (outputImage instanceof InfoStorer)
							if (infoList != null)
								{
								// The mosaic's info goes to the output slice that receives this
								// mosaic's first extracted tile.
								try
									{
									((InfoStorer)outputImage).setSliceInfoList(infoList, iSlice);
									}
								catch (IndexOutOfBoundsException e)
									{
									}
								}

						// now extract the slices and paste them into the output image
						for (Integer sliceToExtract : this.mosaicSpec.getSliceOrder())
							{
							// Tiles are taken in the order given by the spec, and each one fills
							// the next consecutive output slice.
							Object plane = extractSlice(planes, this.pixelDataType, sliceToExtract,
										mosaicCols, mosaicRows,
										this.mosaicCols, this.mosaicRows);
							outputImage.putSlice(plane, iSlice);
							iSlice++;
							}

						}
					catch (InvalidImageException e)
						{
						this.errorMessage = "problem putting slice " + (iSlice + 1) +
										" to output image: " + e.getMessage();
						return ExitStatus.INVALID_IMAGE_ERROR;
						}

					// Complete when iSlice reaches the output's slice count. For one image per
					// timepoint, that happens after every mosaic.
					if (iSlice == outputImage.getTotalNSlices())
						{
						// output image is complete - fill out any information
						try
							{
							ImageUtils.set3DBlockParameters(outputImage);
							}
						catch (InvalidImageException e)
							{
							// ignore
							}
						if (min != Integer.MAX_VALUE && max != Integer.MIN_VALUE)
							{
							try
								{
								outputImage.setMinMax(min, max);
								}
							catch (InvalidImageException e)
								{
								// ignore
								}
							min = Integer.MAX_VALUE;
							max = Integer.MIN_VALUE;
							}
						// write the image to disk
						if (this.writeOutput)
							{
							try
								{
								outputImage.write(outputImage.getSuggestedFileName());
								outputImage.close();
								outputImage = null;
								}
							catch (InvalidImageException | IOException e)
								{
								this.errorMessage = "problem closing output image: " + e.getMessage();
								return ExitStatus.IMAGE_WRITE_ERROR;
								}
							}
						}
					}

				// close the current input image
				try
					{
					this.images[iInputImage].close();
					}
				catch (InvalidImageException | IOException e)
					{
					// ignore - we're finished with it
					}
				}
			}

		catch (InvalidArgumentException e)
			{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
			}
		catch (OutOfMemoryError e)
			{
			this.errorMessage = "not enough memory - contact support for information about " +
											"how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
			}
		catch (Throwable e)
			{
			// Unexpected failures are reported as well as being returned as an internal error.
			ErrorReporter.report(e);
			this.errorMessage = e.toString();
			return ExitStatus.INTERNAL_ERROR;
			}
		finally	// try to close the output file if we can - but only if necessary
			{
			if (twiddler != null)
				twiddler.done();
			// Still set only if the last image was not completed and written, or when the image is
			// kept for the viewer. A partial image is written if output was requested or the run
			// was cancelled.
			if (outputImage != null)
				{
				if (this.writeOutput || this.isCancelled())
					try
						{
						outputImage.write(outputImage.getSuggestedFileName());
						outputImage.close();
						}
					catch (InvalidImageException e)
						{
						this.errorMessage = "problem closing output image: " + e.getMessage();
						// A return from finally replaces any status already returned from the try
						// block, including CANCELLED_BY_USER.
						return ExitStatus.INVALID_IMAGE_ERROR;
						}
					catch (IOException e)
						{
						this.errorMessage = "problem closing output image: " + e.getMessage();
						return ExitStatus.INVALID_IMAGE_ERROR;
						}
				else // store in image store
					{
					// Displayed only if the viewer agrees to unload its current image.
					outputImage.setSuggestedFileName("DeMosaicedImage");
					if (this.imageStore.unloadImage())
						this.imageStore.displayImage(outputImage);
					}
				}
			}

		// finished
		return ExitStatus.NORMAL;
		} // doInBackground()


	/**
	 * Called when the background operation is finished normally or
	 * was cancelled.
	 * <p>
	 * It removes itself from the running workers list, displays
	 * a completion message and error dialog if appropriate.
	 */
	@Override
	public void done()
		{
		if (this.messageShower != null)
			{
			this.messageShower.showStatus("de-mosaic done");

			// Removes this worker from the organiser frame's list of running workers.
			if (this.messageShower instanceof ImageOrganiserFrame)
				((ImageOrganiserFrame)this.messageShower).removeActionWorker(this);
			}

		super.done();

		// Errors are shown only when there is a messageShower. On the command line, errorMessage
		// is left for the caller.
		if (this.errorMessage != null)
			if (this.messageShower != null)
				this.messageShower.showError(this.getProgName() + ": " + this.errorMessage);
		} // done()


	/**
	 * Creates a new output image of the correct dimensions, orientation and data type.
	 *
	 * @param iOutputImage	index of the output image (starting at 0).
	 * @param nOutputImages	the number of output images.
	 * @param templateImage the input image, used to get sizes, pixel widths, orientation, etc.
	 *
	 * @throws InvalidArgumentException if the image cannot be created.
	 * @throws IOException	if an I/O error occurs
	 */
	private WritableImage createOutputImage(int iOutputImage, int nOutputImages, ReadableImage templateImage)
		throws InvalidArgumentException, IOException
		{
		String outputImageName = this.outputName;
		// Numbered from 1, matching the existence check made in the constructor.
		if (nOutputImages > 1)
			outputImageName = ImageName.addSuffix(this.outputName, Integer.toString(iOutputImage + 1));
		WritableImage outputImage = null;
		try
			{
			if (templateImage instanceof UNCImage)
				{
				// An existing UNC image of the same name is deleted first. If it still exists
				// afterwards, creation fails rather than overwriting it.
				if (outputImageName != null && ImageUtils.imageExists(outputImageName, UNCImage.class))
					{
					ImageUtils.deleteImage(outputImageName, UNCImage.class);
					if (ImageUtils.imageExists(outputImageName, UNCImage.class))
						throw new InvalidArgumentException("the image " + outputImageName + " cannot be overwritten");
					}
				try
					{
					int nDim;
					int[] dims;
					switch (this.outputType)
						{
						case THREE_D:
							nDim = 3;
							// UNC dims run from slowest to fastest: slices, rows, columns. All
							// mosaics are stacked as one volume, e.g. 32 tiles x 100 mosaics =
							// 3200 slices.
							dims = new int[]{this.slicesPerMosaic * this.totalSlices, this.mosaicRows, this.mosaicCols};
							break;
						case THREE_D_ONE_PER_TIMEPOINT:
							nDim = 3;
							dims = new int[]{this.slicesPerMosaic, this.mosaicRows, this.mosaicCols};
							break;
						case FOUR_D:
							nDim = 4;
							// Four-dimensional: totalSlices frames, each holding slicesPerMosaic
							// slices.
							dims = new int[]{this.totalSlices, this.slicesPerMosaic, this.mosaicRows, this.mosaicCols};
							break;
						default:
							throw new InternalError("unimplemented output type: " + this.outputType);
						}
						outputImage = new UNCImage(UNCPixFormat.getInstance(this.pixelDataType), nDim, dims);
					}
				catch (UNCException e)
					{
					throw new InvalidArgumentException(e.getMessage(), e);
					}
				}
			else
				if (templateImage instanceof Analyze75Image)
					{
					try
						{
						switch (this.outputType)
							{
							case THREE_D:
								// The Analyze, NIFTI and DICOM constructors take columns, rows,
								// slices and frames, the reverse of the UNC order.
								outputImage = new Analyze75Image(this.mosaicCols, this.mosaicRows,
												(short)(this.slicesPerMosaic * this.totalSlices),
												(short)1,
												ANZPixFormat.getInstance(this.pixelDataType));
								break;
							case THREE_D_ONE_PER_TIMEPOINT:
								outputImage = new Analyze75Image(this.mosaicCols, this.mosaicRows,
												this.slicesPerMosaic,
												(short)1,
												ANZPixFormat.getInstance(this.pixelDataType));
								break;
							case FOUR_D:
								outputImage = new Analyze75Image(this.mosaicCols, this.mosaicRows,
												this.slicesPerMosaic,
												this.totalSlices,
												ANZPixFormat.getInstance(this.pixelDataType));
								break;
							default:
								throw new InternalError("unimplemented output type: " + this.outputType);
							}
						}
					catch (ANZException e)
						{
						throw new InvalidArgumentException(e.getMessage(), e);
						}
					}
				else
					if (templateImage instanceof NIFTIImage)
						{
						try
							{
							switch (this.outputType)
								{
								case THREE_D:
									outputImage = new NIFTIImage(this.mosaicCols, this.mosaicRows,
												(short)(this.slicesPerMosaic * this.totalSlices),
												(short)1,
												ANZPixFormat.getInstance(this.pixelDataType));
									break;
								case THREE_D_ONE_PER_TIMEPOINT:
									outputImage = new NIFTIImage(this.mosaicCols, this.mosaicRows,
												this.slicesPerMosaic,
												(short)1,
												ANZPixFormat.getInstance(this.pixelDataType));
									break;
								case FOUR_D:
									outputImage = new NIFTIImage(this.mosaicCols, this.mosaicRows,
												this.slicesPerMosaic,
												this.totalSlices,
												ANZPixFormat.getInstance(this.pixelDataType));
									break;
								default:
									throw new InternalError("unimplemented output type: " + this.outputType);
								}
							}
						catch (ANZException e)
							{
							throw new InvalidArgumentException(e.getMessage(), e);
							}
						}
					else
						if (templateImage instanceof DCMImage)
							{
							try
								{
								switch (this.outputType)
									{
									case THREE_D:
										outputImage =
														new DCMImage(templateImage,
																this.mosaicCols, this.mosaicRows,
																(short)(this.slicesPerMosaic * this.totalSlices), 1,
																this.pixelDataType);
										break;
									case THREE_D_ONE_PER_TIMEPOINT:
										outputImage =
														new DCMImage(templateImage,
																this.mosaicCols, this.mosaicRows,
																this.slicesPerMosaic, 1,
																this.pixelDataType);
										break;
									case FOUR_D:
										outputImage =
														new DCMImage(templateImage,
																this.mosaicCols, this.mosaicRows,
																this.slicesPerMosaic, this.totalSlices,
																this.pixelDataType);
										break;
									default:
										throw new InternalError("unimplemented output type: " + this.outputType);
									}
								}
							catch (CancelledException e)
								{
								throw new InvalidArgumentException(e.getMessage(), e);
								}
							}
						else
							throw new InvalidArgumentException("cannot create a " + templateImage.getClass().getName() + " image");
			}
		catch (InvalidImageException e)
			{
			throw new InvalidArgumentException(e.getMessage(), e);
			}
		catch (IOException e)
			{
			throw new InvalidArgumentException(e.getMessage(), e);
			}

		outputImage.setSuggestedFileName(outputImageName);

		// copy some parameters
		if (outputImage instanceof InfoStorer)
			((InfoStorer)outputImage).setInfoList(((InfoStorer)templateImage).getInfoList());
		// Pixel sizes default to 1 when the template has none set.
		float pixelXSize = 1;
		try
			{
			pixelXSize = templateImage.getPixelXSize();
			}
		catch (ParameterNotSetException e)
			{
			}
		float pixelYSize = 1;
		try
			{
			pixelYSize = templateImage.getPixelYSize();
			}
		catch (ParameterNotSetException e)
			{
			}
		float pixelZSize = 1;
		try
			{
			pixelZSize = templateImage.getPixelZSize();
			}
		catch (ParameterNotSetException e)
			{
			}
		outputImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize, pixelZSize});
		// Orientation and position come from the template mosaic, not from the individual tiles.
		outputImage.setImageOrientationPositionPatient(
						templateImage.getImageOrientationPatient(),
						templateImage.getImagePositionPatient(),
						false);
		outputImage.appendAuditInfo("Vendor", "Example_Imaging_Co");
		outputImage.appendAuditInfo("Class that created this image", this.getClass().getName());
		outputImage.appendAuditInfo("Build version", Build.getVersion());
		outputImage.appendAuditInfo("Mosaic spec", this.mosaicSpec.toString());
		// Input file names are joined with commas, using "<unknown>" for any unnamed input.
		StringBuilder inputFileNames = this.images[0].getSuggestedFileName() == null ?
						new StringBuilder("<unknown>") : new StringBuilder(this.images[0].getSuggestedFileName());
		for (int i = 1; i < this.images.length; i++)
			{
			if (this.images[i].getSuggestedFileName() == null)
				inputFileNames.append(",<unknown>");
			else
				inputFileNames.append("," + this.images[i].getSuggestedFileName());
			}
		outputImage.appendAuditInfo("Input images", inputFileNames.toString());

		return outputImage;
		} // createOutputImage()


	/**
	 * Extract a slice from a mosaic volume.
	 *
	 * @param mosaic the mosaic volume.
	 * @param pixelDataType data type to extract.
	 * @param sliceNumber the slice number to extract (starting at 0).
	 * @param nMosaicCols the number of mosaic columns
	 * @param nMosaicRows the number of mosaic rows
	 * @param sliceCols the number of columns in the slice
	 * @param sliceRows the number of rows in the slice
	 *
	 * @return the extracted slice
	 */
	private static Object extractSlice(final Object mosaic,
                                       final PixelDataType pixelDataType,
                                       int sliceNumber,
                                       int nMosaicCols, int nMosaicRows,
                                       int sliceCols, int sliceRows)
					{

		// The mosaic is a grid of tiles stored row by row, nMosaicCols tiles across. Tile n sits
		// at grid column n % nMosaicCols and grid row n / nMosaicCols. For example, with 4 tiles
		// across, 64x64 tiles and sliceNumber 6, that is grid column 2, row 1, and the offset is
		// 4*64*(1*64) + 2*64 = 16512.
		int mosaicX = sliceNumber % nMosaicCols;
		int mosaicY = sliceNumber / nMosaicCols;
		int offset = nMosaicCols * sliceCols * (mosaicY * sliceRows) + mosaicX * sliceCols;
		Object slicePixels = pixelDataType.getPixels(null, sliceCols);
		Object planePixels = pixelDataType.getPixels(null, (sliceCols * sliceRows));

		for (int iRow = 0; iRow < sliceRows; iRow++)
			{
			// Reads one tile row (sliceCols pixels) from the mosaic at offset, reusing the
			// slicePixels buffer for each row.
			slicePixels = pixelDataType.copyPixels(mosaic, offset, slicePixels);
			// Places that row at row iRow of the output plane.
			pixelDataType.copyPixels(slicePixels, planePixels, iRow * sliceCols);
			// Moves down one full mosaic row, which is nMosaicCols * sliceCols pixels (256 in the
			// example above).
			offset += (nMosaicCols * sliceCols);
			}

		return planePixels;
		} // extractSlice()


	} // class DeMosaicWorker
