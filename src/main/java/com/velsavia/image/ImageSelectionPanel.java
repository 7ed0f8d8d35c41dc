/*
 * Holds the shared parts of a panel for choosing one image file: the folder and file fields, the
 * chooser button and the commit listeners. Subclasses supply showFileChooser. getFile reads the
 * file field, resolving a relative name against the working directory. setFile, the chooser and
 * the return key all end in notifyCommitListeners, while the setText methods change only the
 * fields.
 */
package com.velsavia.image;

import com.velsavia.io.UnsetImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;
import com.velsavia.util.RecentImagesMenu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel for choosing one image file: text fields for its folder and file name, and a button that shows a file
 * chooser. Listeners hear when the choice is committed (by the chooser, by pressing return in the file field, or
 * by {@link #setFile(File)}). A right click on the file field offers the recently used images.
 */
public abstract class ImageSelectionPanel extends JPanel
{
	/**
	 * Shows messages for this panel.
	 */
	final MessageShower parentComponent;

	/**
	 * The file chooser, made when first needed.
	 */
	ImageFileChooser imageChooser = null;

	/**
	 * The image class whose files the chooser shows at first; null for all images.
	 */
	final Class<? extends WritableImage> imageClass;

	/**
	 * This directory resolves relative names in getFile, and setFile moves it to the chosen file's
	 * folder.
	 */
	private File workingDirectory;
	private final JLabel folderLabel = new JLabel("Folder: ");
	private final JLabel fileLabel = new JLabel("File: ");
	private final JTextField folderField = new JTextField(20);
	private final JTextField fileField = new JTextField(20);
	private final JButton imageButton = new JButton("Select...");
	/**
	 * Listeners are told in the order they were added.
	 */
	private final List<ChangeListener> commitListeners = new LinkedList<>();

	/**
	 * @param parentComponent shows messages for this panel.
	 * @param workingDirectory the folder in which the chooser starts (null for the current folder).
	 * @param imageClass      the image class whose files the chooser shows at first; null for all images.
	 * @param compact         if true, the folder is not shown, only the file name.
	 */
	ImageSelectionPanel(final MessageShower parentComponent, final File workingDirectory,
						final Class<? extends WritableImage> imageClass, final boolean compact)
	{
		this.parentComponent = parentComponent;
		this.workingDirectory = workingDirectory;
		this.imageClass = imageClass;
		this.setLayout(new GridBagLayout());
		// A compact panel has no folder row, so the file row is row 0.
		int row = 0;
		if (!compact)
		{
			// The folder field is read-only, so only setFile or setFolderText can change it.
			this.folderField.setEditable(false);
			GridBagConstrainer.constrain(this, this.folderLabel, 0, row, 1, 1, GridBagConstraints.NONE,
										 GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, this.folderField, 1, row++, 2, 1, GridBagConstraints.HORIZONTAL,
										 GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		}
		GridBagConstrainer.constrain(this, this.fileLabel, 0, row, 1, 1, GridBagConstraints.NONE,
									 GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.fileField, 1, row, 1, 1, GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.imageButton, 2, row, 1, 1, GridBagConstraints.NONE,
									 GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		this.imageButton.addActionListener(e -> this.showFileChooser(this.imageButton));
		// Pressing return in the file field commits whatever has been typed.
		this.fileField.addActionListener(e -> this.notifyCommitListeners());
		this.fileField.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(final MouseEvent e)
			{
				// The popup shows only when the panel is enabled.
				if (e.isPopupTrigger() && ImageSelectionPanel.this.isEnabled())
					new RecentImagesMenu.RecentImagesPopupMenu(ImageSelectionPanel.this).show(e.getComponent(),
																							  e.getX(), e.getY());
			}
		});
	}

	/**
	 * Shows a file chooser, and sets the folder and file fields from the chosen file.
	 *
	 * @param component the button that summoned the chooser.
	 */
	abstract void showFileChooser(JButton component);

	/**
	 * Gets the chosen file.
	 *
	 * @return the file: the file name, in the folder if the name is not absolute.
	 * @throws UnsetImageException if no file name is set.
	 */
	public File getFile()
			throws UnsetImageException
	{
		// Surrounding spaces are trimmed, and a blank name counts as no choice.
		final String name = this.fileField.getText().trim();
		if (name.length() == 0)
			throw new UnsetImageException("no image selected");
		final File file = new File(name);
		// An absolute name, or a panel with no working directory, uses the name as it is.
		// Otherwise, folder data and name a.img give data/a.img.
		if (file.isAbsolute() || this.workingDirectory == null)
			return file;
		return new File(this.workingDirectory, name);
	}

	/**
	 * Chooses a file, and tells the listeners.
	 *
	 * @param file the file; null to clear the choice.
	 */
	public void setFile(final File file)
	{
		// Null only clears the text, and no listeners are told.
		if (file == null)
		{
			this.setFileText("");
			return;
		}
		// The file is made absolute so that even a bare relative name has a parent folder.
		final File absolute = file.getAbsoluteFile();
		if (absolute.getParentFile() != null)
		{
			// Later relative names, and the chooser's start folder, now follow the chosen file.
			this.setWorkingDirectory(absolute.getParentFile());
			this.setFolderText(absolute.getParent());
		}
		this.setFileText(absolute.getName());
		// The listeners are told last, so getFile already returns the new file when they run.
		this.notifyCommitListeners();
	}

	/**
	 * @return the path of the chosen image.
	 * @throws UnsetImageException if no image is chosen.
	 */
	public String getImageName()
			throws UnsetImageException
	{
		return this.getFile().getPath();
	}

	/**
	 * @param listener a listener to hear when the choice of image is committed.
	 */
	public void addFileChangeCommitListener(final ChangeListener listener)
	{
		this.commitListeners.add(listener);
	}

	/**
	 * Tells the listeners that the choice of image is committed.
	 */
	void notifyCommitListeners()
	{
		// A single event, with this panel as its source, goes to every listener.
		final ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : this.commitListeners)
			listener.stateChanged(event);
	}

	/**
	 * @return the folder in which the chooser starts.
	 */
	public File getWorkingDirectory()
	{
		return this.workingDirectory;
	}

	/**
	 * @param directory the folder in which the chooser starts.
	 */
	public void setWorkingDirectory(final File directory)
	{
		this.workingDirectory = directory;
	}

	/**
	 * @param text the text of the folder field.
	 */
	public void setFolderText(final String text)
	{
		this.folderField.setText(text);
	}

	/**
	 * @param text the text of the file field.
	 */
	public void setFileText(final String text)
	{
		this.fileField.setText(text);
	}

	/**
	 * @param text the label of the folder field.
	 */
	public void setFolderLabel(final String text)
	{
		this.folderLabel.setText(text);
	}

	/**
	 * @param text the label of the file field.
	 */
	public void setFileLabel(final String text)
	{
		this.fileLabel.setText(text);
	}

	/**
	 * @param text the tool tip of the folder field.
	 */
	public void setFolderToolTipText(final String text)
	{
		this.folderField.setToolTipText(text);
	}

	/**
	 * @param text the tool tip of the file field.
	 */
	public void setFileToolTipText(final String text)
	{
		this.fileField.setToolTipText(text);
	}

	/**
	 * @param text the tool tip of the button that shows the chooser.
	 */
	public void setImageButtonToolTipText(final String text)
	{
		this.imageButton.setToolTipText(text);
	}

	@Override
	public void setToolTipText(final String text)
	{
		super.setToolTipText(text);
		// The tip is also set on the file field, so hovering over the field shows it.
		this.setFileToolTipText(text);
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		// Disabling also blocks the popup menu, because the mouse handler checks isEnabled.
		super.setEnabled(enabled);
		this.fileField.setEnabled(enabled);
		this.folderField.setEnabled(enabled);
		this.imageButton.setEnabled(enabled);
	}
}
