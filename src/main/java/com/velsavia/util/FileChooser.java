/*
 * Swing file choosers that start in a given directory or the working directory, may filter by
 * extensions, and may preselect a file by name. The base constructor does the shared setup;
 * LoadChooser makes an open dialog, and SaveChooser makes a save dialog that, on approval, appends
 * the first extension to a name lacking all of them. setSelectedFile(String) resolves a bare name
 * against the current directory, so a preselected file lands in the starting directory.
 */
package com.velsavia.util;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser for files of given extensions, opening in the working directory. Its two kinds are
 * {@link LoadChooser} and {@link SaveChooser}.
 */
public abstract class FileChooser extends JFileChooser
{
	/**
	 * Creates the chooser.
	 *
	 * @param extensions  the extensions of the files shown, or null for all files.
	 * @param description the description of the files.
	 * @param fileName    the file selected at first, or null.
	 * @param directory   the directory shown at first, or null for the working directory.
	 */
	FileChooser(String[] extensions, String description, String fileName, File directory)
	{
		// The directory is given to the JFileChooser constructor so that it is current before the
		// preselected name below is resolved against it.
		super(directory != null ? directory : new File(System.getProperty("user.dir")));
		// A null or empty extension array keeps the default accept-all filter, and then the
		// description is unused.
		if (extensions != null && extensions.length > 0)
			this.setFileFilter(new FileNameExtensionFilter(description, extensions));
		if (fileName != null)
			this.setSelectedFile(fileName);
	}

	/**
	 * Selects a file by its name, in the current directory unless the name has a directory.
	 *
	 * @param name the file's name.
	 */
	public void setSelectedFile(String name)
	{
		File file = new File(name);
		// A bare name such as "scan.roi" becomes a file in the current directory; a name with any
		// parent, relative or absolute, is used as it is.
		this.setSelectedFile(file.getParent() == null ? new File(this.getCurrentDirectory(), name) : file);
	}

	/**
	 * A chooser of a file to read.
	 */
	public static class LoadChooser extends FileChooser
	{
		/**
		 * Creates a chooser of any file.
		 */
		public LoadChooser()
		{
			this(null, null, null, null);
		}

		/**
		 * Creates the chooser.
		 *
		 * @param extensions  the extensions of the files shown.
		 * @param description the description of the files.
		 * @param fileName    the file selected at first, or null.
		 * @param directory   the directory shown at first, or null for the working directory.
		 */
		public LoadChooser(String[] extensions, String description, String fileName, File directory)
		{
			super(extensions, description, fileName, directory);
			this.setDialogType(JFileChooser.OPEN_DIALOG);
		}
	}

	/**
	 * A chooser of a file to write: a name chosen without one of the extensions gets the first of them.
	 */
	public static class SaveChooser extends FileChooser
	{
		private final String[] extensions;

		/**
		 * Creates the chooser.
		 *
		 * @param extensions  the extensions of the files shown.
		 * @param description the description of the files.
		 * @param fileName    the file selected at first, or null.
		 */
		public SaveChooser(String[] extensions, String description, String fileName)
		{
			this(extensions, description, fileName, null);
		}

		/**
		 * Creates the chooser.
		 *
		 * @param extensions  the extensions of the files shown.
		 * @param description the description of the files.
		 * @param fileName    the file selected at first, or null.
		 * @param directory   the directory shown at first, or null for the working directory.
		 */
		public SaveChooser(String[] extensions, String description, String fileName, File directory)
		{
			super(extensions, description, fileName, directory);
			this.extensions = extensions;
			this.setDialogType(JFileChooser.SAVE_DIALOG);
		}

		@Override
		public void approveSelection()
		{
			File file = this.getSelectedFile();
			// Without extensions there is nothing to append, so the selection is approved
			// unchanged.
			if (file != null && this.extensions != null && this.extensions.length > 0)
			{
				boolean hasExtension = false;
				for (String extension : this.extensions)
					hasExtension |= file.getName().endsWith("." + extension);
				if (!hasExtension)
					this.setSelectedFile(new File(file.getPath() + "." + this.extensions[0]));
			}
			// The new selection is set before approving, so getSelectedFile() afterwards returns
			// the name with its extension.
			super.approveSelection();
		}
	}
}
