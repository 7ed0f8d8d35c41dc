package com.velsavia.apps.picture;

import com.velsavia.apps.picture.io.source.PictureSource;
import com.velsavia.apps.picture.pnm.PnmDecoder;
import com.velsavia.apps.picture.tiff.TiffDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This enumeration lists supported picture formats.
 */
public enum PictureFormat {

    // Picture formats
    JPEG("JPEG Picture", new String[]{"jpg", "jpeg"}),
    GIF("GIF Picture", new String[]{"gif"}),
    TIFF("TIFF Picture", new String[]{"tif", "tiff"}),
    BMP("Windows Bitmap", new String[]{"bmp"}),
    PNG("PNG Picture", new String[]{"png"}),
    PSD("Photoshop Picture", new String[]{"psd"}),
    // Formats for PNM images
    PNM("Portable Anymap", new String[]{"pnm"}),
    /**
     * detectFormat and formatFromName never return PNM; only PBM, PGM and PPM come from them.
     */
    PBM("Portable Bitmap", new String[]{"pbm"}),
    PGM("Portable Graymap", new String[]{"pgm"}),
    PPM("Portable Pixmap", new String[]{"ppm"});


    PictureFormat(final String description,
                  final String[] extensions) {

        this.description = description;
        this.extensions = extensions;

    } // end of constructor


    /**
     * Detect the PictureFormat of a File.
     *
     * @throws PictureFormatException    if the File is not in a supported format.
     */
    public static PictureFormat detectFormat(final File file)
            throws PictureFormatException {
        // The stream is closed here, and a missing or unreadable file is reported as an
        // unrecognised picture rather than as an IOException.
        try (FileInputStream fis = new FileInputStream(file)) {
            return PictureFormat.detectFormat(fis);
        } catch (IOException e) {
            throw new PictureFormatException(file.toString() + ": not a recognised picture");
        }
    }

    /**
     * Detect the PictureFormat of the data in a PictureSource.
     *
     * @throws PictureFormatException    if the PictureSource is not in a supported format.
     */
    public static PictureFormat detectFormat(final PictureSource pictureSource)
            throws PictureFormatException {
        // The stream obtained here is not closed by this method; it is left to the source.
        InputStream is;
        try {
            is = pictureSource.getStream(0);
        } catch (IOException e) {
            // if the name is not null, throw a PictureFormatException nominating this file
            String name = pictureSource.getName();
            // The source name, when present, goes into the message so the user can tell which
            // input failed.
            if (name != null)
                throw new PictureFormatException(name + " is not a recognised picture");
            else // name is null
                throw new PictureFormatException("not a recognised picture");
        }

        return PictureFormat.detectFormat(is);
    }


    /**
     * Detects the format of the image file given the file's InputStream.
     * <p>
     * The magic bytes at the start of the File are used to determine which format to use.
     * <p>
     * If this function is unable to match the magic bytes, it throws a PictureFormatException.
     * <p>
     * Note that this method does not close the InputStream when finished.
     *
     * @param is The InputStream from the File to determine the format of.
     * @return The format of the file
     * @throws PictureFormatException if the file is in an unsupported format
     */
    public static PictureFormat detectFormat(final InputStream is)
            throws PictureFormatException {
        try {
            // Only the first two bytes are checked, and they are consumed, so a caller that reuses
            // the stream must allow for the two bytes read.
            int firstByte = is.read();
            int secondByte = is.read();
            if (firstByte < 0 || secondByte < 0) // unexpected end of stream
                throw new PictureFormatException("not a recognised picture");
            firstByte &= 0xFF; // no negative values required
            secondByte &= 0xFF; // no negative values required

            // GIF image
            if (firstByte == 0x47 && secondByte == 0x49)
                return GIF;

            // PNG image
            if (firstByte == 0x89 && secondByte == 0x50)
                return PNG;

            // JPEG image
            if (firstByte == 0xFF && secondByte == 0xD8)
                return JPEG;

            // Windows bitmap (BMP) image
            if (firstByte == 0x42 && secondByte == 0x4D)
                return BMP;

            // TIFF image
            if ((firstByte == 0x4D && secondByte == 0x4D) ||
                    (firstByte == 0x49 && secondByte == 0x49))
                return TIFF;

            // PSD image
            if (firstByte == 0x38 && secondByte == 0x42)
                return PSD;

            // PBM images
            if ((firstByte == 0x50 && secondByte == 0x31) ||
                    (firstByte == 0x50 && secondByte == 0x34))
                return PBM;

            // PGM images
            if ((firstByte == 0x50 && secondByte == 0x32) ||
                    (firstByte == 0x50 && secondByte == 0x35))
                return PGM;

            // PPM images
            if ((firstByte == 0x50 && secondByte == 0x33) ||
                    (firstByte == 0x50 && secondByte == 0x36))
                return PPM;

        } catch (IOException e) {
            // A read failure is reported the same way as an unknown format.
            throw new PictureFormatException("not a recognised picture");
        }
        // Reached when two bytes were read but matched no known pair.
        throw new PictureFormatException("not a recognised picture");
    } // end of detectFormat method


    /**
     * Detect the PictureFormat of a image, based on its name.
     *
     * @return the format if we can identify it from the name.
     * @throws PictureFormatException if the format cannot be identified from the name.
     */
    public static PictureFormat formatFromName(final String name)
            throws PictureFormatException {
        // A null name throws NullPointerException.
        String upperCaseName = name.toUpperCase();

        // Matching is by substring anywhere in the upper-cased name, and the first test to match
        // wins: "photo.png.jpg" gives JPEG, and "TIF" also matches "TIFF".
        if (upperCaseName.indexOf("JPEG") >= 0 ||
                upperCaseName.indexOf("JPG") >= 0)
            return JPEG;

        if (upperCaseName.indexOf("GIF") >= 0)
            return GIF;

        if (upperCaseName.indexOf("TIF") >= 0)
            return TIFF;

        if (upperCaseName.indexOf("BMP") >= 0)
            return BMP;

        if (upperCaseName.indexOf("PNG") >= 0)
            return PNG;

        if (upperCaseName.indexOf("PSD") >= 0)
            return PSD;

        if (upperCaseName.indexOf("PBM") >= 0)
            return PBM;

        if (upperCaseName.indexOf("PGM") >= 0)
            return PGM;

        if (upperCaseName.indexOf("PPM") >= 0)
            return PPM;

        // No test matches PNM, so this method never returns it.
        throw new PictureFormatException("not a recognised picture");
    }


    /**
     * Writes image file format description to a String.
     *
     * @return Description of this image file format.
     */
    // Public instance method
    public String getDescription() {

        return description;

    } // end of getDescription() method

    /**
     * Creates an ImageDecoder for this format.
     * <p>
     * Throws a PictureFormatException if we can't do this (maybe the format is not supported).
     *
     * @return the created decoder.
     * @throws PictureFormatException if pictures of this format cannot be read.
     */
    public ImageDecoder createReader()
            throws PictureFormatException {
        // Only TIFF and the PNM family have decoders; JPEG, GIF, BMP, PNG and PSD always throw
        // here.
        switch (this) {
            case TIFF:
                return new TiffDecoder();
            case PBM:
            case PGM:
            case PPM:
            case PNM:
                return new PnmDecoder();
            default:
                throw new PictureFormatException("cannot read " + this.description + " pictures");
        }
    }


    // Private instance fields
    private final String description;
    private final String[] extensions; // List of filename suffixes used for this format

} // end of PictureFormat enum
