package com.velsavia.apps.mask;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.util.BitSet;

/**
 * Static methods to threshold images.
 */
public class ImageThresholder
{
  /**
   * Threshold an image to produce a binary image.
   *
   * @param image     The image to threshold.
   * @param threshold The threshold value to use, or null to set every non-zero voxel.
   * @return the binary image, or null if image is null.
   */
  public static WritableImage threshold(final ReadableImage image,
                                        final Double threshold)
  {
    WritableImage result = null;
    if (image != null)
    {
      Object pix;
      final PixelDataType pixelDataType = image.getPixelDataType();
      pix = image.getPix(true);  // get the voxel data

      final int nPixels = pixelDataType.getNPixels(pix);
      // The result is a BINARY image of class NIFTIImage with the input's total slice count.
      result = ImageUtils.getWritableImage(image,
                                           NIFTIImage.class,
                                           image.getTotalNSlices(),
                                           PixelDataType.BINARY);

      BitSet bits = new BitSet(nPixels);
      for (int i = 0; i < nPixels; i++)
      { // for each voxel i
        // With no threshold, a voxel is set if its value is anything but 0.0; NaN counts as
        // non-zero and is set.
        if (threshold == null)
        { // no threshold: set every non-zero voxel
          if (pixelDataType.getDoubleValue(pix, i) != 0.0)
            bits.set(i);
        }
        else
        { // set voxels at or above the threshold
          // The comparison is inclusive: with a threshold of 100, a voxel of 100 is set and one of
          // 99.9 is not. NaN voxels are never set here.
          if (pixelDataType.getDoubleValue(pix, i) >= threshold)
            bits.set(i);
        }
      }
      result.putPix(bits, true);
    }

    // A null input image gives a null result.
    return result;
  }

}
