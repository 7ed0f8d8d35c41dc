package com.velsavia.video;

import com.velsavia.util.InvalidArgumentException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.media.Format;
import javax.media.format.VideoFormat;

import lombok.SneakyThrows;

/**
 * A container for an encoded frame.
 */
class EncodedFrame
{
    /**
     * The image held by this frame (the previous image if the image hasn't
     * changed since the previous frame), or null once the frame has been encoded.
     */
    BufferedImage image;

    /**
     * The encoded size of the frame.
     */
    private int encodedSize = 0;

    /**
     * The video format.
     */
    private final Format format;

    /**
     * The time stamp for this frame.
     */
    final long timeStamp;

    /**
     * Constructor.
     * <p>
     * If the image data has changed since the previous frame, or there is no
     * previous frame, the image is stored.  Else the previous image is stored.
     *
     * @param image      the encoded image.
     * @param lastImage  the previous image, or null for the first frame.
     * @param width      the required image width in pixels.
     * @param height     the required image height in pixels.
     * @param format     the video format.
     * @param timeStamp  the time stamp for this frame.
     */
    @SneakyThrows
    EncodedFrame(final BufferedImage image,
                 final BufferedImage lastImage,
                 final int width,
                 final int height,
                 final Format format,
                 final long timeStamp)
    {
        this.timeStamp = timeStamp;
        // Every frame must match the size fixed for the source. A resized source window makes this
        // throw instead of queuing a mismatched frame.
        if (image.getWidth() != width || image.getHeight() != height)
            throw new InvalidArgumentException("window size changed");
        this.format = format;
        
        try
        {
	        if (lastImage != null)
	        {
	            // Both images are copied out as sample arrays and compared in order, and the scan
	            // stops at the first difference.
	            final int[] pixels = image.getData().getPixels(0, 0, width, height, (int[])null);
	            final int[] lastPixels = lastImage.getData().getPixels(0, 0, width, height, (int[])null);
	            final int nPixels = pixels.length;
	
	            boolean sameImage = true;
	            for (int pixel = 0; pixel < nPixels; pixel++)
	            {
	                if (pixels[pixel] != lastPixels[pixel])
	                {
	                    sameImage = false;
	                    break;
	                }
	
	            }
	
	            // Unchanged frames share the previous image object, so repeated frames do not keep
	            // extra copies.
	            if (sameImage) // re-use previous image
	            {
	                this.image = lastImage;
	                return;
	            }
	        }
	
	        this.image = image;
        }
        catch (OutOfMemoryError e)
        {
        	// Running out of memory while copying pixels is reported as an
        	// InvalidArgumentException rather than an Error.
        	throw new InvalidArgumentException("out of memory");
        }
    }

    /**
     * Gets the encoded frame.
     *
     * @param buff a byte array to encode into.  If null, or too small, a new byte array will be created.
     * @return the encoded frame.
     */
    @SneakyThrows
    byte[] encode(final byte[] buff)
    {
        try (final ByteArrayOutputStream stream = new ByteArrayOutputStream())
        {
            // The encoding is chosen by the format's encoding name, ignoring case; anything other
            // than JPEG is written as raw 15-bit RGB.
            if (this.format.getEncoding().equalsIgnoreCase(VideoFormat.JPEG))
                ImageIO.write(this.image, "jpeg", stream);
            else
                VideoDataSource.writeRawFrame(
                        this.image,
                        stream);
            final byte[] frame = stream.toByteArray();
            // The image is released after encoding, so encode must be called only once per frame.
            this.image = null; // ensure that any encoded image is not kept in memory

            this.encodedSize = frame.length;
            // A supplied array is reused only if it can hold the whole frame. Bytes past the
            // encoded size keep old contents, so callers must use getEncodedSize.
            if (buff == null || buff.length < this.encodedSize)
            {
                return frame;     // create new byte array
            }
            else
            {
                // copy encoded image in to the supplied byte array
                for (int i = 0; i < frame.length; i++)
                {
                    buff[i] = frame[i];
                }
                return buff;
            }
        }
    }

    /**
     * Gets the encoded size of the frame in bytes.
     *
     * @return the encoded size.
     */
    int getEncodedSize()
    {
        return this.encodedSize;
    }
}
