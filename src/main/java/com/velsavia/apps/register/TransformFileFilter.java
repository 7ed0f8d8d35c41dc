package com.velsavia.apps.register;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A filter for the registration transform files - i.e. registration transform parameter (RTP) files.
 *
 */
public class TransformFileFilter extends FileFilter
{
    static final public String EXTENSION = "rtp";

    /**
     * Empty constructor.
     */
	TransformFileFilter()
    {
    } // constructor

    public String getDescription()
    {
        return "Registration Transform Parameter Files";
    } // getDescription

    public boolean accept(File f)
    {
        // Directories are accepted so the user can navigate into them.
        if (f.isDirectory())
            return true;

        String name = f.getAbsolutePath();
        if (name == null)
            return false;

        // Lower-cased with Locale.US so the match ignores case in any default locale; for example
        // "A.RTP" matches.
        String ufn = name.toLowerCase(Locale.US);

        if (ufn.endsWith(EXTENSION))
            return true;

        return false;
    } // accept()
} // class TransformFileFilter
