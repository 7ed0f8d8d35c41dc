package com.velsavia.apps.picture;

import com.velsavia.apps.picture.io.source.ByteArraySource;
import com.velsavia.apps.picture.io.source.FileSource;
import com.velsavia.apps.picture.io.source.PictureSource;
import com.velsavia.apps.picture.io.source.StreamSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Static methods for reading pictures and their properties, using the
 * ImageDecoder for the picture's format.
 */

public abstract class PictureDecoder {
  /** Reads the properties of a picture from a byte array.
   * @param name the name of the byte array, used in exception messages.
   * @param bytes the byte array.
   * @throws PictureFormatException if the image format is not supported.
   */
  public static PictureInfo readPicture(final String name, final byte[] bytes) 
  throws PictureFormatException, IOException {
    // The name comes first here but second in the stream overload.
    return readPicture(new ByteArraySource(name, bytes));
  }
  
  /** Reads the properties of a picture from a stream.
   * @param name the name of the stream, used in exception messages.
   * @param is the input stream.
   * @throws PictureFormatException if the image format is not supported.
   */
  public static PictureInfo readPicture(final InputStream is, final String name) 
  throws PictureFormatException, IOException {
    return readPicture(new StreamSource(is, name));
  }
  
  /** Reads the properties of a picture from a byte array.
   * @param bytes the byte array.
   * @throws PictureFormatException if the image format is not supported.
   */
  public static PictureInfo readPicture(final byte[] bytes) 
  throws PictureFormatException, IOException {
    return readPicture(new ByteArraySource(bytes));
  }
  
  /** Reads the properties of a picture from a File.
   * @param file the file.
   * @throws PictureFormatException if the image format is not supported.
   */
  public static PictureInfo readPicture(final File file)
  throws PictureFormatException, IOException {
    return readPicture(new FileSource(file));
  }

  /** 
   * Reads the properties of a picture from the specified PictureSource.
   * @param src the PictureSource.
   * @return an PictureInfo object to extract data from.
   * @throws PictureFormatException if the image format is not supported.
   */
  private static PictureInfo readPicture(final PictureSource src) 
  throws PictureFormatException, IOException {
    // Even a recognised format can fail here, since createReader has decoders only for TIFF and
    // the PNM family.
    ImageDecoder decoder = PictureDecoder.findDecoder(src);
    return decoder.readPicture(src);
  }

  /**
   * Find an ImageDecoder to decode a given PictureSource.
   * 
   * <p> 
   * 
   * First of all, we use the image's first two bytes (the magic bytes) to try to work out the image type. If this fails,
   * then we use it's filename - as a last resort. If that fails then we give up and throw an PictureFormatException.
   * @param src the PictureSource whose type we want to figure out.
   * @throws PictureFormatException if the image format is not supported.
   * @return an ImageDecoder for the specified PictureSource.
   */
  private final static ImageDecoder findDecoder(PictureSource src)
  throws PictureFormatException {
    // work out the format from the magic bytes
    PictureFormat pictureFormat = null; // actual picture format

    // Magic bytes take precedence; the name is consulted only when they fail.
    try {
      pictureFormat = PictureFormat.detectFormat(src);
    } catch (PictureFormatException e1) {
      // couldn't find the format by the magic bytes - try by name
      String name = src.getName();

      // With a name, an unrecognised one throws from formatFromName; with no name the format stays
      // null and the generic exception below is thrown.
      if (name != null)
        pictureFormat = PictureFormat.formatFromName(name);
    }

    // try to create the decoder for the picture format 
    if (pictureFormat != null)
      return pictureFormat.createReader(); 
    else
      throw new PictureFormatException("can't read this format");

  } // end of findDecoder() method


  /**
   * Read images from an InputStream.
   * @param is the InputStream containing the image(s).
   * @param streamName the InputStream name, used for exception messages.
   * @return an ArrayList of BufferedImages.
   * @throws PictureFormatException if the image format is not supported.
   */
  public static ArrayList<BufferedImage> readImages(final InputStream is, final String streamName)
  throws PictureFormatException, IOException {
    return readImages(new StreamSource(is, streamName));
  }
  

  /**
   * Read images from a byte[] array.
   * @param byteArray the byte[] bytes containing the image(s).
   * @return an ArrayList of BufferedImages.
   * @throws PictureFormatException if the image format is not supported.
   */
  public static ArrayList<BufferedImage> readImages(final byte[] byteArray)
  throws PictureFormatException, IOException {
    return readImages(new ByteArraySource(byteArray));
  }


  /**
   * Read images from a File.
   * @param file the File containing the image(s).
   * @return an ArrayList of BufferedImages.
   * @throws PictureFormatException if the image format is not supported.
   */
  public static ArrayList<BufferedImage> readImages(final File file)
  throws PictureFormatException, IOException {
    return readImages(new FileSource(file));
  }


  /**
   * Read a BufferedImages from a PictureSource.
   * @param src the PictureSource containing images.
   * @return an ArrayList of BufferedImages.
   * @throws PictureFormatException if the image format is not supported.
   * @throws IOException if an IO problem occurs.
   */
  private final static ArrayList<BufferedImage> readImages(final PictureSource src) 
  throws PictureFormatException, IOException {
    // Uses the same format lookup as readPicture, so both fail alike on unsupported input.
    ImageDecoder decoder = PictureDecoder.findDecoder(src);
    return decoder.readImages(src);
  }

}
