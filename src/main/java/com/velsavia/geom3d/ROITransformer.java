package com.velsavia.geom3d;

import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.fourier.FitException;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * This class transforms ROIs from the space of one image into the space of
 * another, given an affine transform. The ROIs on each slice of the source
 * are drawn as a mask into an image in the source space. This image
 * is transformed using the supplied affine transform into the target space.
 * Finally, contour ROIs are extracted from each slice of the transformed image,
 * so that the resulting ROIs correspond to the slices in the target space.
 */
public class ROITransformer implements AutoCloseable
{
	/** The untransformed source data in a WritableImage. */
	private final WritableImage untransformedImage;

	/** The transform. */
	private final AffineTransform3D affineTransform;

	/** The target data in transformed space as a WritableImage. */
	private WritableImage transformedImage;

	/** This is the worker that invoked us. */
	private final MonitorWorker parentWorker;

	/**
	 * Constructor.
	 *
	 * @param untransformedImage The image in the source space.
	 * @param affineTransform    The affine transform from the source space to the target space.
	 * @param transformedImage   the target image within which output will be embedded.
	 * @param parentWorker       the parent worker which invoked us.
	 */
	public ROITransformer(final ReadableImage untransformedImage,
						  final AffineTransform3D affineTransform,
						  final ReadableImage transformedImage,
						  final MonitorWorker parentWorker)
	{
		// get the untransformed data into a WritableImage
		this.untransformedImage =
			ImageUtils.getWritableImage(untransformedImage,
				ImageUtils.getWritableImageClass(untransformedImage.getClass()),
				untransformedImage.getNSlices(),
				PixelDataType.FLOAT);

		// clear the untransformed image
		int nPixels = this.untransformedImage.getNCols() * this.untransformedImage.getNRows();
		int nSlices = this.untransformedImage.getNSlices();
		// Every slice of both working images is overwritten with zeros. Slices that get no ROI
		// mask later therefore stay empty.
		float[] blankSlice = new float[nPixels];
		for (int s = 0; s < nSlices; s++)
			this.untransformedImage.putSlice(blankSlice, s);

		// set the transform
		this.affineTransform = new AffineTransform3D(affineTransform);

		// get the target image into a float WritableImage
		this.transformedImage =
			ImageUtils.getWritableImage(
				transformedImage,
				ImageUtils.getWritableImageClass(transformedImage.getClass()),
				transformedImage.getNSlices(),
				PixelDataType.FLOAT);

		// clear the transformed image
		nPixels = this.transformedImage.getNCols() * this.transformedImage.getNRows();
		nSlices = this.transformedImage.getNSlices();
		blankSlice = new float[nPixels];
		for (int s = 0; s < nSlices; s++)
			this.transformedImage.putSlice(blankSlice, s);

		this.parentWorker = parentWorker;
	}

	/**
	 * Transforms the ROIs into the transformed image data space.
	 * <p>
	 * Markers are transformed directly. The other ROIs are drawn as a mask image, which is transformed,
	 * and contour ROIs are then extracted from the transformed image.
	 *
	 * @param sourceROIs The input ROIs.
	 * @return a list of transformed ROIs (never null)
	 * @throws FitException               if a numerical problem occurs in performing the transform.
	 * @throws CancelledException         if the transformation is cancelled.
	 * @throws IOException                if an I/O error occurs during the transformation.
	 */
	public List<ROI> transform(final List<ROI> sourceROIs)
		throws FitException, CancelledException, IOException
	{

		List<ROI> nonMarkerROIs = new LinkedList<ROI>();
		List<ROI> transformedROIs = new LinkedList<ROI>();
		// first deal with any Markers in the ROI list
		for (ROI roi : sourceROIs)
		{
			// Markers are transformed as single points rather than drawn into the mask. They come
			// first in the result, ahead of the contour ROIs.
			if (roi instanceof Marker)
				transformedROIs.add(this.transformMarker((Marker) roi));
			else
				nonMarkerROIs.add(roi);
		}

		transformedROIs.addAll(this.transformROIs(nonMarkerROIs));

		return transformedROIs;
	}

	/**
	 * Transform a marker into the co-ordinates in the transformed space.
	 *
	 * @param marker the marker to transform.
	 * @return the marker in the co-ordinates of the transformed image.
	 */
	private Marker transformMarker(Marker marker)
	{
		// find the co-ordinate of our marker in the source image
		double x = marker.getX();
		double y = marker.getY();

		// convert the centre of the marker's slice to a z position in mm
		double z;
		int sourceSlice = marker.getSlice();
		int nSourceSlices = this.untransformedImage.getNSlices();
		// An unset slice thickness is taken as 1.0. Positions are then computed as if each slice
		// were 1 unit thick.
		float sourceZPixSize = 1.0F;
		try
		{
			sourceZPixSize = this.untransformedImage.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			// not set; set it to 1.0F and hope for the best
		}
		// Adding 0.5 places the marker at the centre of its slice. For example, slice 3 is
		// converted from pixel position 3.5.
		z = ROI.pixPosToMm((float) sourceSlice + 0.5F, nSourceSlices, sourceZPixSize);

		// transform the marker
		float[] sourceCoords = new float[3];
		sourceCoords[0] = (float) x;
		sourceCoords[1] = (float) y;
		sourceCoords[2] = (float) z;
		float[] targetCoords = new float[3];
		this.affineTransform.transform(sourceCoords, targetCoords);

		// now work out the target slice
		int nTargetSlices = this.transformedImage.getNSlices();
		float targetZPixSize = 1.0F;
		try
		{
			targetZPixSize = this.transformedImage.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			// not set; set it to 1.0F and hope for the best
		}

		// Flooring turns the continuous position into a slice index. The index is not clamped, so
		// a marker mapped outside the target volume gets a slice below 0 or at or above
		// nTargetSlices.
		int targetSlice = (int) Math.floor(ROI.mmPosToPix(targetCoords[2], targetZPixSize, nTargetSlices));

		Marker result = new Marker(targetCoords[0], targetCoords[1]);
		result.setSlice(targetSlice);
		return result;
	}

	/**
	 * Transforms a list of ROIs to the transformed space.
	 *
	 * @param inputROIs the input ROI list.
	 * @return the transformed ROI list.
	 * @throws FitException       if a numerical problem occurs in performing the transform.
	 * @throws CancelledException if the transformation is cancelled.
	 * @throws IOException                if an I/O error occurs during the transformation.
	 */
	private List<ROI> transformROIs(List<ROI> inputROIs) throws FitException, CancelledException, IOException
	{
		// draw the ROIs on each slice to give a 3-D mask image
		int nCols = this.untransformedImage.getNCols();
		int nRows = this.untransformedImage.getNRows();
		final int nSourceSlices = this.untransformedImage.getNSlices();
		float sourcePixelXSize = 1.0F;
		float sourcePixelYSize = 1.0F;
		try
		{
			sourcePixelXSize = this.untransformedImage.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
			// not set; set it to 1.0F and hope for the best
		}
		try
		{
			sourcePixelYSize = this.untransformedImage.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
			// not set; set it to 1.0F and hope for the best
		}
		for (int s = 0; s < nSourceSlices; s++)
		{
			List<ROI> sroiList = new LinkedList<ROI>();
			// Only ROIs whose slice matches s are drawn, so ROIs with a slice outside 0 to
			// nSourceSlices-1 never reach the mask.
			for (ROI roi : inputROIs)
				if (roi.getSlice() == s)
					sroiList.add(roi);
			float[] slice = new float[nCols * nRows];
			if (sroiList.size() > 0)
			{ // not all slices will contain ROIs
				// Starting from 1.0 everywhere, getStats masks the pixels outside the union of
				// this slice's ROIs, with a soft edge. The result is a mask that is 1 inside and
				// falls to 0 outside.
				for (int i = 0; i < nCols * nRows; i++)
					slice[i] = 1.0F;
				// use ROI.getStats to soft-mask the slice outside the ROIs
				ROI.getStats(sroiList, // the ROI list to draw
					slice,
					PixelDataType.FLOAT,
					nCols, // these are the image columns
					nRows, // these are the image rows
					0,
					sourcePixelXSize, // pixel x size
					sourcePixelYSize, // pixel y size
					CombineMode.UNION,
					MaskAction.MASK_OUTSIDE_SOFT,
					MaskMode.HALF,
					0.0,
					ComplexMode.MAGNITUDE);
			}
			// Every source slice is written, including the all-zero ones without ROIs.
			this.untransformedImage.putSlice(slice, s);
		}


		// transform the source image into the target image
		try
		{
			// The mask is resampled into the target grid with the given affine transform and
			// linear interpolation. The parent worker, which may be null, is passed through.
			final RegisterWorker registerWorker = new RegisterWorker(
				this.transformedImage,
				this.untransformedImage,
				null,
				false,
				false,
				null,
				null,
				0.001F,
				InterpolationType.LINEAR,
				false,
				false,
				false,
				this.affineTransform,
				1.0F,
				false,
				null,
				this.parentWorker,
				false);
			registerWorker.execute();
			try
			{
				// execute() runs the worker in the background, and get() blocks until it has
				// finished.
				switch (registerWorker.get())
				{
					case NORMAL:
						break;
					case CANCELLED_BY_USER:
						throw new CancelledException(registerWorker.errorMessage);
					case NUMERICAL_ERROR:
						throw new FitException(registerWorker.errorMessage);
					case INVALID_ARGUMENT:
						// This is converted to an InternalError by the outer catch below.
						throw new InvalidArgumentException(registerWorker.errorMessage);
					case IO_ERROR:
						throw new IOException(registerWorker.errorMessage);
					case NON_SPECIFIC_ERROR:
						throw new InternalError(registerWorker.errorMessage);
					case INTERNAL_ERROR:
						throw new InternalError(registerWorker.errorMessage);
					default:
						throw new InternalError("affine transform failed: " + registerWorker.errorMessage);
				}
			}
			catch (InterruptedException e)
			{ // the register worker was interrupted, so act as if it was cancelled
				// An interruption while waiting is reported as a cancellation, like a user cancel.
				throw new CancelledException("interrupted");
			}
			catch (CancellationException e)
			{
				throw new CancelledException("interrupted");
			}
			catch (ExecutionException e)
			{
				throw new InternalError(e.getMessage());
			}

			// use the registered image as the transformed image
			this.transformedImage = registerWorker.getRegisteredImage();
		}
		catch (InvalidArgumentException e)
		{ // should not happen
			throw new InternalError(e.getMessage(), e);
		}

		// now get the ROIs back out of the transformed image
		float targetPixelXSize = 1.0F;
		try
		{
			targetPixelXSize = this.transformedImage.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
			// not set; set it to 1.0F and hope for the best
		}
		float targetPixelYSize = 1.0F;
		try
		{
			targetPixelYSize = this.transformedImage.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
			// not set; set it to 1.0F and hope for the best
		}
		int nTargetCols = this.transformedImage.getNCols();
		int nTargetRows = this.transformedImage.getNRows();
		int nTargetSlices = this.transformedImage.getNSlices();
		List<ROI> result = new LinkedList<ROI>();
		// Contours are traced at 0.5, halfway between the mask's inside value of 1 and outside
		// value of 0. This is where the interpolated boundary crosses.
		for (int s = 0; s < nTargetSlices; s++) {
			// get the slice pixel data
			final Object data = this.transformedImage.getSlice(s);

			// get the contour ROIs at half intensity on this slice
			List<ROI> sliceROIs = ContourROI.getInstances(
				data,
				PixelDataType.FLOAT,
				ComplexMode.MAGNITUDE,
				null,
				0,
				nTargetCols,  // number of columns
				nTargetRows,  // number of rows
				targetPixelXSize,
				targetPixelYSize,
				(byte) 0,
				0.5D,
				IntensityRelation.HYPERINTENSE,
				false,
				false);
			// Contours come from a single 2-D slice, so each must be tagged with its target slice
			// index.
			for (ROI roi : sliceROIs)
				roi.setSlice(s);
			result.addAll(sliceROIs);
		}

		return result;
	}

	/**
	 * Closes the working images.
	 */
	@Override
	public void close()
	{
		// Each image is closed separately and errors are ignored, so a failure on the first still
		// lets the second be closed.
		try
		{
			this.untransformedImage.close();
		}
		catch (Exception e)
		{
			// nothing to do
		}

		try
		{
			this.transformedImage.close();
		}
		catch (Exception e)
		{
			// nothing to do
		}
	}

	/**
	 * Test main method.
	 */
	public static void main(String argv[])
	{
		try
		{
			// Arguments are the source image, the affine transform file, the target image and the
			// output ROI file, in that order.
			ReadableImage untransformedImage = ImageUtils.getReadableImage(argv[0]);
			// read the transform
			AffineTransform3D t = new AffineTransform3DParser(new FileInputStream(argv[1])).getAffineTransform();
			ReadableImage transformedImage = ImageUtils.getReadableImage(argv[2]);
			// The source ROIs are read from the source image name with a ".roi" extension. They
			// are read as a 256 by 256 grid with 1.0 pixel sizes, whatever the image's real size.
			List<ROI> untransformedROIs = ROI.getROIs(new File(ImageName.addExtension(argv[0], ".roi")),
				1.0F,
				1.0F,
				256,
				256);
			// A null parent worker is passed because there is no monitoring worker here.
			List<ROI> transformedROIs =
				new ROITransformer(untransformedImage, t, transformedImage, null)
					.transform(untransformedROIs);
			try (FileWriter outputWriter = new FileWriter(argv[3]))
			{
				ROI.write(transformedROIs, outputWriter, ROITransformer.class.getSimpleName(), null, 256, 256, 1.0F, 1.0F, null, null);
			}
		}
		catch (InvalidImageException ex)
		{
			System.err.println(ROITransformer.class.getSimpleName() + ": ERROR: " + ex.getMessage());
			System.exit(-1);
		}
		catch (ParseException ex)
		{
			System.err.println(ROITransformer.class.getSimpleName() + ": ERROR: " + ex.getMessage());
			System.exit(-1);
		}
		catch (IOException ex)
		{
			System.err.println(ROITransformer.class.getSimpleName() + ": ERROR: " + ex.getMessage());
			System.exit(-1);
		}
		catch (FitException e)
		{
			System.err.println(ROITransformer.class.getSimpleName() + ": ERROR: " + e.getMessage());
			System.exit(-1);
		}
		catch (CancelledException e)
		{
			System.err.println(ROITransformer.class.getSimpleName() + ": ERROR: " + e.getMessage());
			System.exit(-1);
		}

	}
}
