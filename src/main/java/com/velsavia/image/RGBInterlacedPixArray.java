package com.velsavia.image;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An array of pixels for an RGBInterlacedImage.
 */
final class RGBInterlacedPixArray extends BytePixArray
{
  /**
   * Constructor for when an array of data is not supplied.
   *
   * @param nDim   number of dimensions.
   * @param dims   size in pixels along each dimension.
   */
  RGBInterlacedPixArray(int nDim, int[] dims)
  {
    // The cast makes the call resolve to the Object constructor; a bare null would match the more
    // specific DataInputStream constructor instead.
    this((byte[])null, nDim, dims);
  }

  /**
   * Constructor for when an array of data is supplied.
   *
   * @param pixels pixel data.
   * @param nDim   number of dimensions.
   * @param dims   size in pixels along each dimension.
   */
  RGBInterlacedPixArray(Object pixels, int nDim, int[] dims)
  {
    // Every constructor fixes the pixel type as RGB_INTERLACED, so the pixels are always held in a
    // byte array.
    super(pixels, nDim, dims, PixelDataType.RGB_INTERLACED);
  }

  /**
   * Constructor for when pixels are to be read from a DataInputStream.
   *
   * @param dataInputStream an input stream containing the pixel data.
   * @param nDim            number of dimensions.
   * @param dims            size in pixels along each dimension.
   */
  RGBInterlacedPixArray(DataInputStream dataInputStream, int nDim, int[] dims)
          throws IOException
  {
    super(dataInputStream, nDim, dims, PixelDataType.RGB_INTERLACED);
  }

  /**
   * Constructor for when pixels are to be read from a RandomAccessFile.
   *
   * @param randomAccessFile    a file containing the pixel data.
   * @param nDim                number of dimensions.
   * @param offset              offset in the RandomAccessFile to the first byte of pixel data.
   * @param dims                size in pixels along each dimension.
   */
  RGBInterlacedPixArray(RandomAccessFile randomAccessFile, int nDim, int offset, int[] dims)
          throws IOException
  {
    super(randomAccessFile, nDim, offset, dims, PixelDataType.RGB_INTERLACED);
  }

  /**
   * Calculates the histogram of the pixel luminance.
   * <p>
   * The luminance of each pixel, offset by the minimum, gives its bin; values beyond the last bin
   * are counted in the last bin.
   * <p>
   * @param nBins number of bins in the histogram calculation.
   *
   * @return an array of counts per bin.
   *
   * @throws InvalidImageException if the minimum and maximum of the pixels cannot be obtained.
   */
  @Override
  public int[] getHisto(int nBins)
          throws InvalidImageException
  {

    int[] histo;      // histogram of the slice
    int[] minMax;	  // min max values of the slice

    // Bins start at the minimum, and each bin is one luminance unit wide. With a minimum of 10, a
    // luminance of 12 falls in bin 2. With 5 bins, a luminance of 30 gives 20, which is clamped to
    // bin 4.
    minMax = this.getMinMax();
    histo = new int[nBins];
    int lastBin = histo.length - 1;
    byte[] bytePixels = (byte[])this.pixels;
    // Each pixel is read as three consecutive bytes: red at 3p, green at 3p+1 and blue at 3p+2.
    for (int p = 0; p < this.npixels; p++)
    {
      // offset the luminance by the minimum
      int bin =
           PixelDataType.toLuminance(bytePixels[3*p], bytePixels[3*p+1], bytePixels[3*p+2]) - minMax[0];

      // clamp any outliers into the last bin
      if (bin > lastBin)
        bin = lastBin;
      histo[bin]++;
    } // for

    return histo;

  } // getHisto()

  @Override
  public Object getPutPix(Object pixels, int[] coords, int[] dims, PixelOp pixelOp)
  {
    // A null array is passed on to SubPixArray. Any array that is not a byte[] is rejected before
    // any copying is done.
    if (pixels != null && !(pixels instanceof byte[]))
      throw new IllegalArgumentException("array is of wrong type for " +
                                         this.dataType + " image");
    SubPixArray subPixArray = new SubPixArray(pixels, this, coords, dims, pixelOp);
    return subPixArray.getPixels();
  } // getPutPix()

  @Override
  public Object getPutPix(Object pixel, int[] coords, PixelOp op)
  {
    // The offset counts array elements, not pixels: the pixel index is multiplied by the elements
    // per pixel for this data type.
    int offset = PixArray.pixOffset(coords, this.nDim, this.dims) *
                 this.dataType.getArrayElementsPerPixel();
    Color c;
    if (op == PixelOp.PUT)
    {
      if (!(pixel instanceof Color))
        throw new IllegalArgumentException("cannot put " + pixel.getClass() + " pixel to a " + this.dataType + " image - use java.awt.Color");
      // A non-Color pixel has already been rejected above, so this cast cannot fail.
      c = (Color)pixel;
      ((byte[])this.pixels)[offset++] = (byte)(c.getRed() & 0xff);
      ((byte[])this.pixels)[offset++] = (byte)(c.getGreen() & 0xff);
      ((byte[])this.pixels)[offset] = (byte)(c.getBlue() & 0xff);
    }
    else
    {
      // Java bytes are signed, so each byte is masked to give 0..255, the range the Color
      // constructor accepts. For example, a byte of -1 becomes 255.
      int r = ((byte[])this.pixels)[offset++] & 0xff;
      int g = ((byte[])this.pixels)[offset++] & 0xff;
      int b = ((byte[])this.pixels)[offset] & 0xff;
      c = new Color(r, g, b);
    }

    // For a PUT this is the caller's own Color object. For a get it is a new Color built from the
    // stored bytes.
    return c;

  } // getPutPix()

  static Object getPutPix(Object pixel,
                          int[] coords,
                          RandomAccessFile randomAccessFile,
                          int nDim,
                          int offset,
                          int[] dims,
                          PixelOp op)
          throws IOException
  {
    // The seek leaves the file pointer at the first byte of the pixel. The three reads or writes
    // below then step forward one byte at a time, so their order must stay red, green, blue.
    // The seek is outside the try, so its IOException is not wrapped.
    PixArray.seekToPix(coords, randomAccessFile, offset, PixelDataType.RGB_INTERLACED, nDim, dims);

    Color c;
    try
    {
      if (op == PixelOp.PUT)
      {
        if (!(pixel instanceof Color))
          throw new IllegalArgumentException("cannot put " + pixel.getClass() + " pixel to a " + PixelDataType.RGB_INTERLACED + " image - use java.awt.Color");
        c = (Color)pixel;
        randomAccessFile.writeByte((byte)(c.getRed() & 0xff));
        randomAccessFile.writeByte((byte)(c.getGreen() & 0xff));
        randomAccessFile.writeByte((byte)(c.getBlue() & 0xff));
      }
      else
      {
        int r = randomAccessFile.readByte() & 0xff;
        int g = randomAccessFile.readByte() & 0xff;
        int b = randomAccessFile.readByte() & 0xff;
        c = new Color(r, g, b);
      }
    }
    catch (IOException ex)
    {
      // The original exception is kept as the cause.
      throw new IOException("I/O Error in method getPutPix()", ex);
    }
    return c;

  } // getPutPix()

  /**
   * Resamples a byte array of image data.
   *
   * @param factor        factor by which to downsize the image.
   * @param inputPixels   original pixel array data. If not RGB interlaced byte array, bad things may happen.
   * @param outputPixels  existing byte array to re-use for output. If null or of the wrong size,
   *                      a new array will be allocated internally.
   * @param intp          image interpolation type
   * @param subSampleType image sub-sampling type
   *
   * @return a byte array of re-sized image data.
   */
  static Object resample(double factor, Object inputPixels, Object outputPixels, InterpolationType intp, SubSampleType subSampleType)
  {
    byte[] input = (byte[])inputPixels;
    // Holds one colour plane at a time: one byte per pixel, input.length / 3 bytes.
    byte[] channel = new byte[input.length / 3];

    // The pixel count is divided by the factor and rounded up. For example, 10 pixels with a
    // factor of 3 give ceil(3.33) = 4 output pixels, so the output needs 12 bytes.
    int outCol = (int)StrictMath.ceil(input.length / 3 / factor);
    byte[] output = null;
    // The caller's array is reused only if it is a byte[] of exactly outCol * 3 elements.
    // Otherwise a new array is allocated.
    if (outputPixels == null || !(outputPixels instanceof byte[]) || ((byte[])outputPixels).length != outCol * 3)
      output = new byte[outCol*3];
    else
      output = (byte[])outputPixels;

    byte[] oChannel = new byte[outCol];

    // col selects the channel: 0 is red, 1 is green, 2 is blue.
    for (int col = 0; col < 3; col++) // loop over each channel
    {
      for (int p = 0; p < channel.length; p++)
        channel[p] = input[3*p+col]; // extract the channel

      // re-sample it
      oChannel =(byte[])UBytePixArray.resample(factor, channel, oChannel, intp, subSampleType);
      // The channel's resampled bytes go back to every third element, starting at the channel's
      // own byte within each pixel.
      for (int p = 0; p < outCol; p++)
        output[3*p+col] = oChannel[p]; // put the re-sampled channel back in the output array
    } // for

    return output;
  } // resample()

} // class RGBInterlacedPixArray
