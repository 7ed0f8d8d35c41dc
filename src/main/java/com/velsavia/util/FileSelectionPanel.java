package com.velsavia.util;

import com.velsavia.io.UnsetFileException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileView;

/**
 * A panel to allow the selection and maintenance of a named File.
 */
public class FileSelectionPanel extends JPanel
{

	/**
	 * Used for showing status.
	 */
	private final MessageShower messageShower;

	/**
	 * The list of possible extensions which the file being selected might have, excluding a dot.
	 * If the file must have only one extension, this must have a single element.
	 * If the file can be of two types, this must have two elements.
	 */
	private final String[] extensions;

	/**
	 * The icon to use to signify that the file is of the type specified.
	 */
	final ImageIcon icon;

	/**
	 * A description of the type of file to be selected.
	 */
	final String fileTypeDescription;

	/**
	 * A simple description of the file use.
	 */
	private final String useDescription;

	/**
	 * The button to select the file.
	 */
	final JButton fileSelectButton;

	/**
	 * Whether an existing (load) or non-existing (save) file is to be selected.
	 */
	final boolean load;

	/**
	 * The file name field.
	 */
	final JTextField fileNameField = new JTextField(10);

	/**
	 * Our own copy of the file chooser to use.
	 */
	JFileChooser fileChooser = null;

	/**
	 * A file filter for folders and the specified file type.
	 */
	final FolderOrFileFilter fileFilter;


	/**
	 * Creates a FileSelectionPanel for the selection of a File.
	 *
	 * @param messageShower      use to show messages.
	 * @param extensions         the possible extensions of the file (excluding the dot) which we can select.
	 * @param icon               icon for the file type.
	 * @param fileTypeDescription descriptive title for the file type.
	 * @param useDescription     a description of what the file is used for, shown in tool tips and messages.
	 * @param load               true to load an existing file; false to save a new file.
	 */
	public FileSelectionPanel(final MessageShower messageShower,
							  final String[] extensions,
							  final ImageIcon icon,
							  final String fileTypeDescription,
							  final String useDescription,
							  final boolean load)
	{
		this.messageShower = messageShower;
		this.extensions = extensions;
		this.icon = icon;
		this.fileTypeDescription = fileTypeDescription;
		this.useDescription = useDescription;
		this.load = load;
		// fileSelectButton must exist before setToolTipText below, because the override uses it.
		// The label joins the extensions, e.g. {"nii","img"} gives "Select nii,img File".
		this.fileSelectButton = new JButton("Select " + String.join(",", extensions) + " File");
		this.fileSelectButton.setMargin(ComponentUtils.NULL_INSETS);
		this.setToolTipText(useDescription);
		this.setLayout(new GridBagLayout());

		// The change-listener list is still empty here. The field is filled with user.dir, which
		// is a directory, so getFile treats it as unset.
		this.setFile((File) null); // will set the file name

		GridBagConstrainer.constrain(this,
				fileNameField,
				0, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
				fileSelectButton,
				1, 0,
				1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);

		fileSelectButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent ev)
			{
				showDialog(load);
			}
		});

		this.fileNameField.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent ev)
			{
				// Fires even if the typed file is missing. notifyListeners validates before
				// calling listeners.
				notifyListeners(); // a file name has been set
			}
		});

		this.fileFilter = new FolderOrFileFilter(fileTypeDescription, extensions);
		// Deferred to the event dispatch thread, so drops are not possible until it runs.
		this.setupDropTargets();
	}


	/**
	 * Set up for files to be dropped onto the file name field or button,
	 * to edit the contents.
	 * This is done later on the event dispatch thread.
	 */
	private void setupDropTargets()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Make file name field and button a potential drop target for dragged file and folders onto the component itself.
				final FileDropTargetListener listener = new FileDropTargetListener(FileSelectionPanel.this);
				// Each DropTarget attaches itself to its component, so the locals need not be
				// kept.
				final DropTarget fileNameFieldDropTarget = new DropTarget(fileNameField, listener);
				final DropTarget buttonDropTarget = new DropTarget(fileSelectButton, listener);
			}
		});
	}


	/**
	 * Show a dialog to select the file, and if a file was selected (i.e. the dialog did not get cancelled),
	 * set the file name field to the new file.
	 *
	 * @param loading true to offer an existing file to be loaded; false to offer a file
	 *                which can be saved.
	 */
	final void showDialog(final boolean loading)
	{
		File directory = new File(System.getProperty("user.dir"));
		final File currentValue = new File(fileNameField.getText().trim());
		if (currentValue != null && currentValue.isDirectory() && currentValue.exists())
			directory = currentValue;
		else
		{
			final File parent = currentValue.getParentFile();
			if (parent != null && parent.exists())
				directory = parent;
		}

		// Recreate the file chooser if its current directory no longer exists.
		if (this.fileChooser != null && !this.fileChooser.getCurrentDirectory().exists())
			this.fileChooser = null;

		if (this.fileChooser == null)
		{
			if (loading)
				this.fileChooser = new FileChooser.LoadChooser(this.extensions, this.fileTypeDescription, (String) null, directory);
			else
				this.fileChooser = new FileChooser.SaveChooser(this.extensions, this.fileTypeDescription, (String) null, directory);
			this.fileChooser.setFileView(new MyFileView(this));
		}

		final int result = this.fileChooser.showDialog(this, "Select " + String.join(",", extensions) + " File");

		// Any result other than approve, including an error, is reported as "cancelled".
		if (result == JFileChooser.APPROVE_OPTION)
			this.setFile(this.fileChooser.getSelectedFile());
		else if (this.messageShower != null)
			this.messageShower.showStatus("cancelled");
	}


	/**
	 * Set the file name field to the chosen file name.
	 *
	 * @param file the File from the file chooser, or null to set the current working directory.
	 */
	public void setFile(final File file)
	{
		if (file == null)
			this.setFile(new File(System.getProperty("user.dir")));
		else
		{
			try
			{
				// Canonical form resolves ".." and links. If that fails with an IOException, the
				// absolute path is used instead.
				this.fileNameField.setText(file.getCanonicalPath());
			}
			catch (IOException e)
			{
				this.fileNameField.setText(file.getAbsolutePath());
			}
			if (this.messageShower != null)
				this.messageShower.showStatus(String.join(",", extensions) + " file set");
			// Only an existing file, or any file in save mode, notifies listeners here. Pressing
			// Enter in the field notifies regardless, leaving the check to getFile.
			if (file.exists() || !this.load)
				notifyListeners(); // a file name has been set
		}
	}


	/**
	 * Pass on a change event about this panel to any listeners.
	 */
	final void notifyListeners()
	{
		try
		{
			// Called only to validate. Listeners are told only when the current name passes
			// getFile's checks for load or save.
			this.getFile();
			final ChangeEvent ev = new ChangeEvent(this);
			for (ChangeListener listener : this.changeListeners)
				listener.stateChanged(ev);
		}
		catch (FileNotFoundException e)
		{
			Beep.boop();
			JOptionPane.showMessageDialog(this,
					"Error: " + e.getMessage() + ".",
					"Error!",
					JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException | UnsetFileException e1)
		{
			// No Op.
		}
	}


	/**
	 * Get the File, checking that it is usable.
	 *
	 * @return the File, if set.
	 * @throws UnsetFileException if the File has not been set (i.e. it is not a File but a Directory)
	 * @throws FileNotFoundException if load was set and the file does not exist or cannot be read
	 * @throws IOException if load was not set and the file is not writable
	 */
	public File getFile()
		throws UnsetFileException, IOException
	{
		final File file = new File(this.fileNameField.getText().trim());
		// A directory, including the user.dir default set by the constructor, counts as "not yet
		// chosen".
		if (file.isDirectory())
			throw new UnsetFileException("please set the " + String.join(",", extensions) + " file that " + this.useDescription);
		if (this.load)
		{
			if (!file.exists())
				throw new FileNotFoundException("the file does not exist");
			if (!file.canRead())
				throw new FileNotFoundException(String.join(",", extensions) + " file that " + this.useDescription + " cannot be read");
		}
		else if (file.exists() && !file.canWrite())
			throw new IOException("file that " + this.useDescription + " is not writable");

		// store this directory
		if (file.getParentFile() != null && file.getParentFile().exists())
			System.setProperty("user.dir", file.getParentFile().getAbsolutePath());

		return file;
	}


	/**
	 * Sets the tool tip text for the file name field and button.
	 *
	 * @param text the tool tip text, excluding any HTML tags - they will be added automatically.
	 */
	@Override
	public void setToolTipText(final String text)
	{
		// HTML is added here, so callers pass plain text that is shown after a line break.
		this.fileNameField.setToolTipText("<html>Shows the current " + String.join(",", extensions) + " file that<br>" + text);
		this.fileSelectButton.setToolTipText("<html>Click to select the " + String.join(",", extensions) + " file that<br>" + text);
	}


	/**
	 * The list of ChangeListeners.
	 */
	private final List<ChangeListener> changeListeners = new LinkedList<>();


	/**
	 * Adds a ChangeListener to this file selection panel.
	 *
	 * @param cl the object that is to be informed of any ChangeEvents that happen to this panel.
	 */
	public void addChangeListener(final ChangeListener cl)
	{
		// Duplicates are kept, so a listener added twice is notified twice. Remove drops one
		// occurrence.
		this.changeListeners.add(cl);
	}


	/**
	 * Removes a ChangeListener from this file selection panel.
	 *
	 * @param cl the object that is no longer to be informed of any ChangeEvents that happen to
	 *           this panel.
	 */
	public void removeChangeListener(final ChangeListener cl)
	{
		this.changeListeners.remove(cl);
	}


	/**
	 * Overrides the setEnabled() method to ensure that all components are enabled or
	 * disabled as required.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		// JPanel does not pass enabled state to its children, so both are set explicitly.
		this.fileNameField.setEnabled(enabled);
		this.fileSelectButton.setEnabled(enabled);
	}


	/**
	 * Accept single folders or files (or a list containing one) that are dragged onto the
	 * file name field or button,
	 * and set the contents as if the File or Directory had been selected.
	 */
	final static class FileDropTargetListener extends DropTargetAdapter
	{

		/**
		 * The FileSelectionPanel to act upon.
		 */
		final private FileSelectionPanel fileSelectionPanel;


		/**
		 * Create a selection listener for the FileSelectionPanel to act upon.
		 *
		 * @param fileSelectionPanel the file selection panel.
		 */
		public FileDropTargetListener(final FileSelectionPanel fileSelectionPanel)
		{
			this.fileSelectionPanel = fileSelectionPanel;
		}

		@Override
		public void dragEnter(DropTargetDragEvent event)
		{
			// Any drag is accepted up front. Whether the data is usable is decided only in drop.
			event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		}


		@Override
		public void dragOver(DropTargetDragEvent event)
		{
			event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		}


		@Override
		public void drop(DropTargetDropEvent event)
		{
			boolean setFile = false;
			try
			{
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				final Transferable tr = event.getTransferable();
				try
				{
					// see if it is a string file name
					final String fileAsString = (String) tr.getTransferData(DataFlavor.stringFlavor);
					try (final BufferedReader reader = new BufferedReader(new StringReader(fileAsString)))
					{
						final String line = reader.readLine();
						if (line != null)
						{
							// The line must be a URL. A bare path throws MalformedURLException, an
							// IOException, which ends the drop unset without trying the file list.
							// Only %20 is decoded: "file:/data/My%20Scans/a.img" becomes "/data/My
							// Scans/a.img".
							final String filePathString = new URL(line).getFile().replaceAll("%20", " ");
							if (filePathString.length() > 0)
							{
								this.fileSelectionPanel.setFile(new File(filePathString));
								setFile = true;
							}
						}
					}
				}
				catch (UnsupportedFlavorException e) // not a string
				{
					// see if it is a list of files, or a single file
					final List<?> fileListFlavor = (List<?>) (tr.getTransferData(DataFlavor.javaFileListFlavor));
					if (fileListFlavor != null && fileListFlavor.size() > 0)
					{
						this.fileSelectionPanel.setFile((File) fileListFlavor.get(0));
						setFile = true;
					}
				}
			}
			catch (UnsupportedFlavorException e)
			{
				// do nothing
			}
			catch (IOException e)
			{
				// do nothing
			}
			finally
			{
				// Always signals completion. It succeeds only if a file was passed to setFile.
				event.dropComplete(setFile);
			}
		}

	} // class FileDropTargetListener


	class MyFileView extends FileView
	{

		final FileSelectionPanel fileSelectionPanel;


		MyFileView(FileSelectionPanel fileSelectionPanel)
		{
			super();
			this.fileSelectionPanel = fileSelectionPanel;
		}

		@Override
		public String getTypeDescription(final File file)
		{
			// Null lets the chooser use its default description for folders.
			if (file.isDirectory())
				return null;

			// Files matching the filter are labelled with this panel's file type description.
			if (this.fileSelectionPanel.fileFilter.accept(file))
				return this.fileSelectionPanel.fileTypeDescription;

			return null;
		}


		@Override
		public Icon getIcon(final File file)
		{
			if (file.isDirectory())
				return null;

			// Matching files get the type icon only if one was supplied. Otherwise the chooser's
			// default is used.
			if (this.fileSelectionPanel.icon != null && this.fileSelectionPanel.fileFilter.accept(file))
				return this.fileSelectionPanel.icon;

			return null;
		}

	} // class MyFileView

} // class FileSelectionPanel
