/*
 * Fits a tensor model to every voxel of a diffusion series on a background thread and writes four
 * float images named after the first input. The constructor checks the b-matrices against the
 * number of weightings. doInBackground then reads all pixels, fits voxel by voxel slice by slice,
 * and writes the FA, MD, eigenvector and tensor images. done reports the outcome to the window,
 * which also takes its default tractography input from outputNames.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.display.DisplayableImage;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Fits a diffusion tensor ({@link DiffusionTensor}) to the signals of each voxel of a diffusion series, and
 * writes beside the input the images of fractional anisotropy (suffix _FA), mean diffusivity (_MD), the
 * principal eigenvector (_V1, three frames x, y, z) and the tensor (_DT, six frames Dxx, Dxy, Dxz, Dyy, Dyz,
 * Dzz, for tractography). Voxels whose mean signal is below the threshold are left zero.
 */
class DiffusionFitterWorker extends MonitorWorker
{
	private final DiffusionFrame frame;
	private final ImageViewer viewer;
	private final ReadableImage[] images;
	private final int nWeightings;
	private final boolean contiguous;
	private final float[][] bMatrices;
	private final float threshold;

	/** The names of the images written: FA, MD, V1 and DT. */
	final String[] outputNames = new String[4];

	/**
	 * Creates a fitter.
	 *
	 * @param frame       the diffusion window, or null.
	 * @param viewer      the viewer to show the FA image in, or null.
	 * @param images      the series: one image for each weighting, or one holding all weightings.
	 * @param nWeightings the number of weightings, for a single image.
	 * @param contiguous  whether the weightings of each slice location of a single image are together.
	 * @param spec        the gradients; its b-matrices (in s/mm2) are needed.
	 * @param threshold   the mean signal below which voxels are not fitted.
	 * @throws InvalidArgumentException if the b-matrices are missing or don't match the series.
	 */
	DiffusionFitterWorker(final DiffusionFrame frame, final ImageViewer viewer, final ReadableImage[] images,
		final Integer nWeightings, final boolean contiguous, final GradientSpec spec, final float threshold)
		throws InvalidArgumentException
	{
		super(frame, "Diffusion tensor");
		this.frame = frame;
		this.viewer = viewer;
		this.images = images;
		this.contiguous = contiguous;
		this.threshold = threshold;
		this.bMatrices = spec.getBMatrices();
		if (this.bMatrices == null)
			throw new InvalidArgumentException("the b-matrices are needed to fit the tensors");
		// With one image, the count comes from the caller, or from the b-matrices when it is null,
		// and in that case the next check always passes. With several images, each image is one
		// weighting: 3 images with 7 b-matrices fail with "there are 7 b-matrices for 3 diffusion
		// weightings".
		this.nWeightings = images.length == 1 ? (nWeightings == null ? this.bMatrices.length : nWeightings) : images.length;
		if (this.nWeightings != this.bMatrices.length)
			throw new InvalidArgumentException("there are " + this.bMatrices.length + " b-matrices for " +
				this.nWeightings + " diffusion weightings");
		// The count check runs first, so this only rejects fewer than seven matching b-matrices,
		// and it does so before any pixels are read.
		if (this.nWeightings < 7)
			throw new InvalidArgumentException("at least 7 diffusion weightings are needed to fit a tensor");
	}

	/**
	 * Counts the slices of each weighting of a series.
	 *
	 * @param images      the series: one image for each weighting, or one holding all weightings.
	 * @param nWeightings the number of weightings.
	 * @param contiguous  whether the weightings of each slice location of a single image are together (not used: the
	 *                    count is the same either way).
	 * @return the number of slices of each weighting.
	 * @throws InvalidImageException if the slices can't be shared equally between the weightings.
	 */
	static short countSlices(final ReadableImage[] images, final int nWeightings, final boolean contiguous)
		throws InvalidImageException
	{
		// Several images must all have the same slice count, and that count is then the number of
		// slices per weighting.
		if (images.length > 1)
		{
			for (ReadableImage image : images)
				if (image.getTotalNSlices() != images[0].getTotalNSlices())
					throw new InvalidImageException("the images of the diffusion weightings have different numbers of slices");
			return (short) images[0].getTotalNSlices();
		}
		int total = images[0].getTotalNSlices();
		// A single image holds all the weightings, so its slices must divide evenly. 140 slices
		// with 7 weightings gives 20, while 141 slices are rejected. A count of zero or less is
		// rejected before the modulo is taken.
		if (nWeightings <= 0 || total % nWeightings != 0)
			throw new InvalidImageException(total + " slices can't be shared between " + nWeightings + " diffusion weightings");
		return (short) (total / nWeightings);
	}

	@Override
	public ExitStatus doInBackground()
	{
		try
		{
			int nCols = this.images[0].getNCols(), nRows = this.images[0].getNRows();
			int nSlices = countSlices(this.images, this.nWeightings, this.contiguous);
			int area = nCols * nRows, volume = area * nSlices;
			float[][] signals = new float[this.images.length][];
			for (int i = 0; i < this.images.length; i++)
				signals[i] = this.images[i].getPixelDataType().getPixelsAsFloat(this.images[i].getPix(true));
			// Outputs with several frames are stored frame by frame: component k of a voxel sits
			// at k × volume + voxel.
			float[] fa = new float[volume], md = new float[volume], v1 = new float[3 * volume], dt = new float[6 * volume];
			TensorSignalModel model = new TensorSignalModel(this.bMatrices);
			float[] qs = new float[this.nWeightings];
			for (int s = 0; s < nSlices; s++)
			{
				// Cancellation is noticed only between slices, and the CancelledException lands in
				// the catch below.
				this.checkCancelled("fitting slice " + (s + 1) + " of " + nSlices);
				for (int p = 0; p < area; p++)
				{
					float mean = 0.0f;
					for (int w = 0; w < this.nWeightings; w++)
					{
						// Finds the slice that holds weighting w at location s. With several
						// images, it is slice s of image w. In a contiguous single image it is s ×
						// nWeightings + w, so s = 2 and w = 3 with 7 weightings gives 17.
						// Otherwise all slices of a weighting come together as w × nSlices + s, so
						// 20 slices gives 62.
						int slice = this.images.length > 1 ? s : this.contiguous ? s * this.nWeightings + w : w * nSlices + s;
						qs[w] = signals[this.images.length > 1 ? w : 0][slice * area + p];
						mean += qs[w] / this.nWeightings;
					}
					// Voxels below the threshold stay zero in every output. So do voxels with a
					// mean of zero or less, even when the threshold is negative.
					if (mean < this.threshold || mean <= 0.0f)
						continue;
					// The signals are copied because qs is overwritten for the next voxel.
					DiffusionTensor tensor = new DiffusionTensor(null, qs.clone(), model);
					// Voxels where no model could be fitted also stay zero.
					if (tensor.isZero())
						continue;
					int voxel = s * area + p;
					fa[voxel] = tensor.fractionalAnisotropy();
					md[voxel] = tensor.trace() / 3.0f;
					float[] d = {tensor.getDxx(), tensor.getDxy(), tensor.getDxz(), tensor.getDyy(), tensor.getDyz(), tensor.getDzz()};
					// Entry 1 of what TractPoint.eigen returns for the six elements is written as
					// the _V1 vector.
					double[] e1 = TractPoint.eigen(d)[1];
					for (int k = 0; k < 3; k++)
						v1[k * volume + voxel] = (float) e1[k];
					for (int k = 0; k < 6; k++)
						dt[k * volume + voxel] = d[k];
				}
			}
			String[] suffixes = {"_FA", "_MD", "_V1", "_DT"};
			float[][] data = {fa, md, v1, dt};
			int[] frames = {1, 1, 3, 6};
			WritableImage faImage = null;
			// a displayed image is written in the class it was read from, as ImageUtils.getWritableImage does
			Class<?> source = this.images[0] instanceof DisplayableImage ?
				((DisplayableImage) this.images[0]).getImageClass() : this.images[0].getClass();
			for (int i = 0; i < 4; i++)
			{
				// Each output is a four-dimensional float image of frames, slices, rows and
				// columns. It uses the image class found above when that class is writable, and
				// the preferred class otherwise.
				WritableImage out = ImageUtils.getWritableImage(this.images[0], WritableImage.class.isAssignableFrom(source) ?
					source.asSubclass(WritableImage.class) : ImageUtils.getPreferredImageClass(), 4,
					new int[] {frames[i], nSlices, nRows, nCols}, PixelDataType.FLOAT);
				out.setIntensityRescale(new float[] {1.0f, 0.0f});
				out.putPix(data[i], true);
				// The name returned by write is kept. The fourth one, for _DT, is what
				// DiffusionFrame.track falls back to.
				this.outputNames[i] = out.write(ImageName.addSuffix(ImageName.removeExtension(
					this.images[0].getSuggestedFileName()), suffixes[i]));
				// Only the FA image stays open, so it can be displayed; the others are closed once
				// written.
				if (i == 0)
					faImage = out;
				else
					out.close();
			}
			// Without a viewer the FA image is closed as well, so no output stays open.
			if (this.viewer != null)
				this.viewer.displayImage(faImage);
			else
				faImage.close();
			return ExitStatus.NORMAL;
		}
		catch (CancelledException e)
		{
			this.errorMessage = "tensors not fitted: cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (InvalidImageException | IOException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
	}

	@Override
	public void done()
	{
		super.done();
		if (this.frame == null)
			return;
		this.frame.readyCursors();
		this.frame.removeActionWorker(this);
		try
		{
			// get rethrows whatever escaped doInBackground: an unchecked exception arrives wrapped
			// in ExecutionException, and a cancelled worker arrives as CancellationException.
			// Failures caught inside doInBackground have already set errorMessage.
			this.get();
		}
		catch (ExecutionException e)
		{
			this.errorMessage = "tensors not fitted: " + e.getCause();
		}
		catch (InterruptedException | CancellationException e)
		{
			this.errorMessage = "tensors not fitted: cancelled";
		}
		if (this.errorMessage != null)
		{
			this.frame.showStatus(this.errorMessage);
			this.frame.showError(this.errorMessage);
		}
		else
			this.frame.showStatus("tensors fitted");
	}
}
