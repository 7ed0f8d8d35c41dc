package com.velsavia.apps.picture;

import com.velsavia.apps.picture.io.source.PictureSource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A decoder of the pictures of one format.
 */
public interface ImageDecoder
{
	/**
	 * Reads the properties of the (first) picture in a source.
	 *
	 * @param src the source.
	 * @return the properties.
	 * @throws PictureFormatException if the data is not a picture this decoder can read.
	 * @throws IOException if the data can't be read.
	 */
	PictureInfo readPicture(PictureSource src) throws PictureFormatException, IOException;

	/**
	 * Reads all the pictures in a source.
	 *
	 * @param src the source.
	 * @return the pictures, in the order they are stored.
	 * @throws PictureFormatException if the data is not a picture this decoder can read.
	 * @throws IOException if the data can't be read.
	 */
	ArrayList<BufferedImage> readImages(PictureSource src) throws PictureFormatException, IOException;
}
