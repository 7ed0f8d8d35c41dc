package com.velsavia.disease;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.BitSet;

/**
 * Normalises field intensities for segmentation.
 */
public class IntensityNormaliser
{
	/**
	 * Five landmarks are taken from a 512-bin histogram: the minimum, 5th percentile, peak, 95th
	 * percentile and maximum.
	 */
	private static final int HISTOGRAM_BINS = 512;
	private static final float LOW_PERCENTILE = 0.05f;
	private static final float HIGH_PERCENTILE = 0.95f;
	private final BitSet mask;
	private final float meanMin;
	private final float meanLowPercentile;
	private final float meanPeak;
	private final float meanHighPercentile;
	private final float meanMax;

	/**
	 * Constructor. Takes an array of images in the same space, makes a histogram with each, and accumulates percentile values
	 * and intensity limits for subsequent normalisation.
	 *
	 * @param images array of images, which all MUST be in the same space; must be at least one image in the array
	 * @param mask   images are only used within the mask; must not be null.
	 * @throws InvalidImageException if the number of voxels in an image doesn't match the mask.
	 */
	public IntensityNormaliser(final ReadableImage[] images,
	                           final BitSet mask)
			throws InvalidImageException
	{
		// With an empty images array, every mean below is 0/0, which is NaN.
		final int nImages = images.length;
		// The voxel count comes from the mask, so the mask must have one bit per voxel of every
		// image.
		final int nVoxels = mask.size();
		this.mask = mask;
		float sumMin = 0.0f;
		float sumLowPercentile = 0.0f;
		float sumPeak = 0.0f;
		float sumHighPercentile = 0.0f;
		float sumMax = 0.0f;
		for(int img = 0; img < nImages; img++)
		{
			float[] pixels = images[img].getPixelDataType().getPixelsAsFloat(images[img].getPix(true));
			// The array is sized for every voxel, but only the first nMasked entries are filled
			// and passed to the Histogram.
			float[] maskedPixels = new float[nVoxels];
			float min = Float.MAX_VALUE;
			float max = -Float.MAX_VALUE;
			if(pixels.length != nVoxels)
				throw new InvalidImageException("mismatched numbers of pixels");

			// If the mask selects no voxels, min and max keep their starting values of MAX_VALUE
			// and -MAX_VALUE.
			int nMasked = 0;
			for(int i = 0; i < nVoxels; i++)
				if(mask.get(i))
				{
					if(pixels[i] < min)
						min = pixels[i];
					if(pixels[i] > max)
						max = pixels[i];
					maskedPixels[nMasked] = pixels[i];
					nMasked++;
				}

			Histogram hist = new Histogram(maskedPixels,
			                               0,
			                               nMasked,
			                               PixelDataType.FLOAT,
			                               min,
			                               max,
			                               HISTOGRAM_BINS,
			                               (ComplexMode) null);

			// Every image counts equally. The means become the reference landmarks that
			// normalise() maps each image onto.
			sumMin += min;
			sumLowPercentile += hist.getCumulativeIntensity(LOW_PERCENTILE, true);
			sumPeak += hist.getPeakPosition(true);
			sumHighPercentile += hist.getCumulativeIntensity(HIGH_PERCENTILE, true);
			sumMax += max;
		}

		this.meanMin = sumMin / nImages;
		this.meanLowPercentile = sumLowPercentile / nImages;
		this.meanPeak = sumPeak / nImages;
		this.meanHighPercentile = sumHighPercentile / nImages;
		this.meanMax = sumMax / nImages;
	}

	/**
	 * Normalise an image to the percentiles and min/max intensities estimated at construction time.
	 * This must be in the same image space as the images that were used to create the object.
	 *
	 * @param image the image to normalise
	 * @return a copy of the input image with all voxels (inside and outside the mask) normalised
	 * @throws InvalidImageException in the event that a valid pixel array cannot be read from {@code image}
	 */
	public WritableImage normalise(ReadableImage image)
			throws InvalidImageException
	{
		// The mask is applied by voxel index, so this image must be in the same space as the
		// images given to the constructor.
		float[] pixels = image.getPixelDataType().getPixelsAsFloat(image.getPix(true));
		int nVoxels = pixels.length;
		float[] maskedPixels = new float[nVoxels];

		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		int nMasked = 0;
		for(int i = 0; i < nVoxels; i++)
			if(this.mask.get(i))
			{
				if(pixels[i] < min)
					min = pixels[i];
				if(pixels[i] > max)
					max = pixels[i];
				maskedPixels[nMasked] = pixels[i];
				nMasked++;
			}

		Histogram hist = new Histogram(maskedPixels,
		                               0,
		                               nMasked,
		                               PixelDataType.FLOAT,
		                               min,
		                               max,
		                               HISTOGRAM_BINS,
		                               (ComplexMode) null);

		final double lowPercentile = hist.getCumulativeIntensity(LOW_PERCENTILE, true);
		final double peak = hist.getPeakPosition(true);
		final double highPercentile = hist.getCumulativeIntensity(HIGH_PERCENTILE, true);

		float[] filteredPixels = null;
		// Piecewise-linear map from this image's landmarks onto the reference means. Example:
		// image 5th percentile 50 and peak 150, reference 100 and 300: v = 100 maps to 100 +
		// (50/100) × 200 = 200.
		for(int i = 0; i < nVoxels; i++)
		{
			final float v = pixels[i];
			float newValue;
			// Values from 0 up to min are scaled in proportion, so 0 stays 0 unless min is 0. Boundaries are
			// inclusive, so a value equal to a landmark maps exactly onto its reference.
			if((v >= 0.0f) && (v <= min))
			{
				newValue = (min == 0.0f) ? this.meanMin : ((v / min) * this.meanMin);
			}
			else if((v >= min) && (v <= lowPercentile))
			{
				newValue = (float) (this.meanMin + (v - min) / (lowPercentile - min) *
						(this.meanLowPercentile - this.meanMin));
			}
			else if((v >= lowPercentile) && (v <= peak))
			{
				newValue = (float) (this.meanLowPercentile + (v - lowPercentile) / (peak - lowPercentile) *
						(this.meanPeak - this.meanLowPercentile));
			}
			else if((v >= peak) && (v <= highPercentile))
			{
				newValue = (float) (this.meanPeak + (v - peak) / (highPercentile - peak) *
						(this.meanHighPercentile - this.meanPeak));
			}
			else
			{
				newValue = (float) (this.meanHighPercentile + (v - highPercentile) / (max - highPercentile) *
						(this.meanMax - this.meanHighPercentile));
			}
			// The pixel array is overwritten in place, and every voxel is mapped, inside the mask
			// or not.
			pixels[i] = newValue;
		}

		// The result is a new FLOAT image with the same slice count, carrying over the source's
		// suggested file name.
		WritableImage newImage = ImageUtils.getWritableImage(image, ImageUtils.getWritableImageClass(image.getClass()),
		                                                     image.getTotalNSlices(), PixelDataType.FLOAT);
		newImage.setSuggestedFileName(image.getSuggestedFileName());
		newImage.putPix(pixels, true);
		return newImage;
	}
}
