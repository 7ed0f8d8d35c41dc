package com.velsavia.apps.picture;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter that accepts picture files in the supported formats.
 */
public class PictureFileFilter
        extends FileFilter {

    private final static String NAME = "Pictures";

    /**
     * Shared instance; the private constructor stops other instances being made outside this
     * class.
     */
    public final static PictureFileFilter INSTANCE = new PictureFileFilter();

    private PictureFileFilter() {
    }


    /**
     * Get the description of this file filter.
     *
     * @return "Pictures"
     */
    public String getDescription() {

        return PictureFileFilter.NAME;
    }


    /**
     * Return the format description of the file, or a message saying that it is not a supported picture.
     *
     * @param f The file to check.
     */
    public static String describeFile(File f) {
        // Any failure, including a missing or unreadable file, yields this fixed message instead
        // of an exception.
        try {
            return PictureFormat.detectFormat(f).getDescription();
        } catch (PictureFormatException e) {
            return "not a supported picture";
        }
    }


    /**
     * Whether to accept this file or not.
     *
     * @param f The file to check.
     * @return true if it's a directory or a file in a recognised picture format, false otherwise.
     */
    public boolean accept(File f) {
        // Directories are accepted so the chooser can still navigate into them.
        if (f.isDirectory())
            return true;

        try {
            PictureFormat format = PictureFormat.detectFormat(f);
            return format != null;
        } catch (PictureFormatException e) {
            return false;
        }
    }


    /**
     * Strips the extension from a filename.
     *
     * @param filename a filename.
     * @return the filename with its extension removed.
     */
    static String stripExtension(String filename) {
        filename.toLowerCase();
        // The name must contain a dot: with none, i is -1 and substring throws.
        int i = filename.lastIndexOf(".");
        return filename.substring(0, i);
    }


}
