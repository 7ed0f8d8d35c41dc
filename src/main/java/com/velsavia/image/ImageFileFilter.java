/*
 * Decides whether a file belongs to an image format, serving both Swing choosers and java.io file
 * listings through one accept method. The filter's class picks which test runs. UNC files are
 * tested by letting UNCImage inspect the file. Analyze and NIfTI files are tested by
 * case-insensitive extension. DICOM files are tested by extension or by reading four bytes at
 * offset 128.
 */
package com.velsavia.image;

import com.velsavia.multisliceimage.Analyze.ANZHeader;
import com.velsavia.multisliceimage.Analyze.ANZImage;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCImage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Accepts the files of image formats: UNC images (by their contents), Analyze 7.5 (.hdr, .img), NIfTI (.nii) and
 * DICOM (.dcm, or "DICM" after the 128-byte preamble), compressed (.gz) where the format allows. A filter for one
 * image class accepts that class's files only; all filters accept folders, so that a chooser can open them.
 */
public class ImageFileFilter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter
{
	/**
	 * Accepts the files of all image formats.
	 */
	public static final ImageFileFilter INSTANCE = new ImageFileFilter(null);

	/**
	 * Null means every format; any class other than the three named in accept falls through to the
	 * DICOM test.
	 */
	private final Class<? extends WritableImage> imageClass;

	/**
	 * @param imageClass the image class whose files are accepted; null for all image formats.
	 */
	public ImageFileFilter(final Class<? extends WritableImage> imageClass)
	{
		this.imageClass = imageClass;
	}

	/**
	 * @return the image class whose files are accepted; null for all image formats.
	 */
	public Class<? extends WritableImage> getImageClass()
	{
		return this.imageClass;
	}

	@Override
	public boolean accept(final File f)
	{
		if (f.isDirectory())
			return true;
		if (this.imageClass == null)
			return isUNC(f) || isAnalyze(f) || isNifti(f) || isDicom(f);
		if (this.imageClass == UNCImage.class)
			return isUNC(f);
		if (this.imageClass == Analyze75Image.class)
			return isAnalyze(f);
		if (this.imageClass == NIFTIImage.class)
			return isNifti(f);
		// Reached for every class that is not UNC, Analyze 7.5 or NIfTI.
		return isDicom(f);
	}

	@Override
	public String getDescription()
	{
		if (this.imageClass == null)
			return "All images";
		return ImageUtils.getWritableImageCommonName(this.imageClass) + " images";
	}

	private static boolean isUNC(final File f)
	{
		return f.isFile() && UNCImage.isUNCImage(f);
	}

	private static boolean endsWith(final File f, final String... extensions)
	{
		// The name and each extension are both lower-cased, so "scan.HDR" matches ".hdr" and the
		// reverse.
		final String name = f.getName().toLowerCase();
		for (String extension : extensions)
			if (name.endsWith(extension.toLowerCase()))
				return true;
		return false;
	}

	private static boolean isAnalyze(final File f)
	{
		return endsWith(f, ANZHeader.EXTENSION, ANZHeader.COMPRESSED_EXTENSION, ANZImage.EXTENSION,
						ANZImage.COMPRESSED_EXTENSION);
	}

	private static boolean isNifti(final File f)
	{
		return endsWith(f, NIFTIImage.EXTENSION, NIFTIImage.COMPRESSED_EXTENSION);
	}

	private static boolean isDicom(final File f)
	{
		// The extension alone is enough for .dcm; such a file is not opened.
		if (endsWith(f, ".dcm"))
			return true;
		// The marker needs 132 bytes, 128 of preamble plus 4, so shorter files and non-files are
		// rejected without being opened.
		if (!f.isFile() || f.length() < 132)
			return false;
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
		{
			final byte[] magic = new byte[4];
			raf.seek(128);
			raf.readFully(magic);
			return magic[0] == 'D' && magic[1] == 'I' && magic[2] == 'C' && magic[3] == 'M';
		}
		catch (IOException e)
		{
			// A file that cannot be read counts as not DICOM rather than breaking the listing.
			return false;
		}
	}
}
