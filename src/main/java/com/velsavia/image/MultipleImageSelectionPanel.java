package com.velsavia.image;

import com.velsavia.platform.ErrorReporter;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageDropTargetListener;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.MessageShower;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A <CODE>JPanel</CODE> extension that will allow users to select one or more input images.
 */
public class MultipleImageSelectionPanel extends JPanel implements CanLoadImage
{
	/**
	 * Parent component, for GUI features.
	 */
	Component parentComponent;

	/**
	 * The current working directory.
	 */
	File currentWorkingDirectory = new File(System.getProperty("user.dir"));

	/**
	 * Files with this image class are displayed.
	 */
	Class<? extends WritableImage> imageClassToFilter = null;

	/**
	 * Data model for image input files list.
	 */
	final DefaultListModel<SelectedImagePanel> listModel = new DefaultListModel<SelectedImagePanel>();

	/**
	 * List of image input files.
	 */
	final JList<SelectedImagePanel> imagesList = new JList<SelectedImagePanel>(this.listModel);

	/**
	 * Title for image input files list;
	 */
	private final JLabel listTitleLabel = new JLabel("Input images:");

	/**
	 * Button to select a new set of input files.
	 */
	private final JButton selectImagesButton = new JButton("Select Image(s)");

	/**
	 * Button to add images to input files list.
	 */
	private final JButton addImagesButton = new JButton("Add Image(s)");

	/**
	 * Button to remove images from input files list.
	 */
	final JButton removeAllButton = new JButton("Remove All");

	/**
	 * Button to remove images from input files list.
	 */
	final JButton removeSelectedButton = new JButton("Remove Selected");

	/**
	 * Button to move selected files up the list of input files.
	 */
	final JButton upButton = new JButton("Move Up");

	/**
	 * Button to move selected files down the list of input files.
	 */
	final JButton downButton = new JButton("Move Down");

	/**
	 * List of registered change listeners.
	 */
	private List<ChangeListener> changeListeners = null;

	/**
	 * The initial size of this component.
	 */
	private Dimension initialSize = null;

	/**
	 * Keeps track of whether or not an image is currently being loaded.
	 */
	private AtomicBoolean loadInProgress = new AtomicBoolean();

	/**
	 * Constructor.
	 */
	public MultipleImageSelectionPanel()
	{
		// With no parent, status and error messages go nowhere until setParentComponent is called.
		this((Component)null);
	} // constructor (with no parentComponent)

	/**
	 * Constructor.
	 *
	 * @param parentComponent the Component of the parent component, for GUI features.
	 */
	public MultipleImageSelectionPanel(Component parentComponent)
	{
		// Components are built first; showNImages runs only after the parent is stored so that the
		// initial count reaches its status line.
		this.initComponents();
		this.parentComponent = parentComponent;

		this.showNImages();
	} // constructor

	/**
	 * Sets up the parent component for the purpose of locating error dialogs.
	 *
	 * @param parentComponent the parent component for this panel, for locating error dialogs.
	 */
	public void setParentComponent(Component parentComponent)
	{
		this.parentComponent = parentComponent;
	} // setParentComponent()

	/**
	 * Initializes GUI components.
	 */
	private void initComponents()
	{
		this.setLayout(new GridBagLayout());

		// left subpanel happens here
		JScrollPane pane = new JScrollPane(this.imagesList);
		// Ten visible rows set the list's preferred height inside the scroll pane.
		this.imagesList.setVisibleRowCount(10);

		// right subpanel happens here
		this.selectImagesButton.setToolTipText("Click to select a new set of images");
		this.addImagesButton.setToolTipText("Click to add images to the list");
		this.removeAllButton.setToolTipText("Click to remove all images from the list");
		// Buttons start disabled because the list starts empty with nothing selected.
		this.removeAllButton.setEnabled(false);
		this.removeSelectedButton.setToolTipText("Click to remove the selected images from the list");
		this.removeSelectedButton.setEnabled(false);
		this.upButton.setToolTipText("<html>Click to move the selected images <b>up</b> the list");
		this.upButton.setEnabled(false);
		this.downButton.setToolTipText("<html>Click to move the selected <b>down</b> the list");
		this.downButton.setEnabled(false);
		this.selectImagesButton.setMargin(ComponentUtils.NULL_INSETS);
		this.addImagesButton.setMargin(ComponentUtils.NULL_INSETS);
		this.removeAllButton.setMargin(ComponentUtils.NULL_INSETS);
		this.removeSelectedButton.setMargin(ComponentUtils.NULL_INSETS);
		this.upButton.setMargin(ComponentUtils.NULL_INSETS);
		this.downButton.setMargin(ComponentUtils.NULL_INSETS);

		this.imagesList.addListSelectionListener(new ImagesListSelectionListener());
		this.selectImagesButton.addActionListener(new SelectImagesActionListener());
		this.addImagesButton.addActionListener(new AddImagesActionListener());
		this.removeAllButton.addActionListener(new RemoveAllActionListener());
		this.removeSelectedButton.addActionListener(new RemoveSelectedActionListener());
		this.upButton.addActionListener(new MoveUpActionListener());
		this.downButton.addActionListener(new MoveDownActionListener());

		this.setLayout(new GridBagLayout());
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(panel,
									 this.listTitleLabel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel,
									 pane,
									 0, 1,
									 1, 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.CENTER,
									 1.0, 1.0,
									 0, 0, 0, 0);

		JPanel panel1 = new JPanel();
		panel1.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(panel1,
									 new JPanel(),
									 1, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel1,
									 this.selectImagesButton,
									 1, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.NORTH,
									 0.0, 0.0,
									 2, 2, 2, 2);
		GridBagConstrainer.constrain(panel1,
									 this.addImagesButton,
									 1, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.NORTH,
									 0.0, 0.0,
									 2, 2, 2, 2);
		GridBagConstrainer.constrain(panel1,
									 this.removeAllButton,
									 1, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.NORTH,
									 0.0, 0.0,
									 2, 2, 2, 2);
		GridBagConstrainer.constrain(panel1,
									 this.removeSelectedButton,
									 1, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.NORTH,
									 0.0, 0.0,
									 2, 2, 2, 2);
		GridBagConstrainer.constrain(panel1,
									 this.upButton,
									 1, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.NORTH,
									 0.0, 0.0,
									 2, 2, 2, 2);
		GridBagConstrainer.constrain(panel1,
									 this.downButton,
									 1, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.NORTH,
									 0.0, 0.0,
									 2, 2, 2, 2);
		GridBagConstrainer.constrain(panel1,
									 new JPanel(),
									 1, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
									 panel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.NORTHWEST,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
									 panel1,
									 1, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 0);

		this.setupDropTargets();
	} // initComponents()

	/**
	 * Returns the number of selected images.
	 *
	 * @see #getReadableImage(int)
	 */
	public int getNImages()
	{
		// listModel is the lock for the list's contents across the listeners, the worker's done()
		// and these getters. The lock is reentrant, so the getters can call each other while
		// holding it.
		synchronized(this.listModel)
		{
			return this.listModel.getSize();
		}
	} // getNImages()

	/**
	 * Gets the <CODE>ReadableImage</CODE> object for a selected image as a <CODE>ReadableImage</CODE>.
	 *
	 * @param i index of the image, numbered from zero.
	 * @return The selected image.
	 * @throws IndexOutOfBoundsException if the index is more than or equal to the number of images, as returned by the
	 *                                   {@link #getNImages()} method.
	 * @throws IOException               if an error occurs reading image.
	 */
	public ReadableImage getReadableImage(int i)
		throws IOException
	{
		synchronized(this.listModel)
		{
			// Valid indices run from 0 to getNImages() - 1.
			if (i >= this.getNImages() || i < 0) // throw exception addressing outside list
				throw new IndexOutOfBoundsException("invalid image index: " + i);

			SelectedImagePanel selectedImage =
				this.listModel.getElementAt(i);

			return selectedImage.getReadableImage();
		}
	} // getReadableImage()

	/**
	 * Gets the <CODE>ReadableImage</CODE> object for all selected images.
	 *
	 * @return an array containing the selected images, or null if no images selected.
	 * @throws IOException if an error occurs reading the images.
	 */
	public ReadableImage[] getReadableImages()
		throws IOException
	{
		synchronized(this.listModel)
		{
			int nImages = this.getNImages();
			// An empty list gives null rather than an empty array.
			if (nImages < 1)
				return (ReadableImage[])null; // return the null array

			ReadableImage[] images = new ReadableImage[nImages];
			// The lock is held across all reads, so the count and the entries agree for code that
			// also locks listModel.
			for (int i = 0; i < nImages; i++)
				images[i] = this.getReadableImage(i);

			return images;
		}
	} // getReadableImages()

	/**
	 * Set the working directory to one specified externally.
	 * <p>
	 * The working directory is where the next load will happen in the file chooser.
	 *
	 * @param file if this is a directory, it will be selected.  Otherwise, the file's parent will be
	 *             set as the working directory.  If null, the working directory will be set to null.
	 * @see #getWorkingDirectory()
	 */
	void setWorkingDirectory(File file)
	{
		if (file != null)
		{
			// A plain file's parent becomes the directory; File.getParentFile gives null for a
			// name with no parent part, which leaves the working directory null.
			if (file.isDirectory())
				this.currentWorkingDirectory = file;
			else
				this.currentWorkingDirectory = file.getParentFile();
		}
		else
			this.currentWorkingDirectory = null;
	} // setWorkingDirectory()

	/**
	 * Get the current working directory.
	 * <p>
	 * The working directory is where the next load will happen in the file chooser.
	 *
	 * @return the current working directory.
	 * @see #setWorkingDirectory(File)
	 */
	public File getWorkingDirectory()
	{
		return this.currentWorkingDirectory;
	} // getWorkingDirectory

	/**
	 * Show only files of this class in the file selection dialog.
	 *
	 * @param imageClass only files holding images of this class will be shown in the file dialog
	 *                   (if this is null, no filtering happens).
	 */
	public void setImageFilterClass(Class<? extends WritableImage> imageClass)
	{
		this.imageClassToFilter = imageClass;
	} // setImageFilterClass

	/**
	 * Get the currently selected image filter class.
	 *
	 * @see #setImageFilterClass(Class)
	 */
	public Class getImageFilterClass()
	{
		return this.imageClassToFilter;
	} // getImageFilterClass()

	ImageFileChooser.LoadChooser imageChooser = null;

	/**
	 * Recursively add files (and subdirectories) to the list of files to add.
	 *
	 * @param name the path of a file or directory to add files from.  If this is a file,
	 *             the file is added if it is of the correct type.  If this is a directory,
	 *             the files in it are added recursively.
	 * @param pm   the ProgressMonitor for this operation.
	 * @throws CancelledException if the progress monitor is cancelled during scanning.
	 */
	final TreeSet<String> addFile(String name,
								  IndeterminateProgressMonitor pm)
		throws CancelledException
	{
		// The cancel check runs on every file and directory visited, so a deep tree stops promptly
		// once the user cancels.
		File file = new File(name);
		if (pm != null)
			if (pm.isCanceled())
				throw new CancelledException();

		TreeSet<String> filesToAdd = new TreeSet<String>();
		if (file.isDirectory())
		{
			File[] fileArray = file.listFiles();
			for (int i = 0; i < fileArray.length; i++)
				// start again with this file, which may be a directory
				filesToAdd.addAll(addFile(fileArray[i].getAbsolutePath(), pm));
		}
		else
		{
			// With no chooser yet, for example when files arrive by addFiles or a drop before any
			// dialog, every plain file is accepted; otherwise the chooser's current filter
			// decides.
			if (this.imageChooser == null ||
				this.imageChooser.getFileFilter().accept(file))
				filesToAdd.add(name);
		}
		this.showNImages(); // update list of files read

		return filesToAdd;
	} // addFile() method

	/**
	 * Register a ChangeListener.<p>
	 * The ChangeListener will be notified when the list of selected files changes in some way.
	 *
	 * @param changeListener the listener to be registered.
	 * @see #removeChangeListener
	 */
	public void addChangeListener(ChangeListener changeListener)
	{
		// The listener list is created lazily and set back to null when the last listener is
		// removed, so notifying with none registered does nothing.
		if (this.changeListeners == null)
			this.changeListeners = new LinkedList<ChangeListener>();

		this.changeListeners.add(changeListener);
	} // addChangeListener

	/**
	 * Remove a ChangeListener.
	 *
	 * @param changeListener the listener to be removed.
	 * @see #addChangeListener
	 */
	public void removeChangeListener(ChangeListener changeListener)
	{
		if (this.changeListeners != null)
		{
			this.changeListeners.remove(changeListener);
			if (this.changeListeners.size() < 1)
				this.changeListeners = null;
		}
	} // removeChangeListener

	/**
	 * Notify listeners of a change.
	 *
	 * @see #addChangeListener
	 */
	final void notifyChangeListeners()
	{
		if (this.changeListeners != null)
		{
			ChangeEvent changeEvent = new ChangeEvent(this);
			// Listeners run in the order they were registered, all sharing one event.
			for (ChangeListener changeListener : this.changeListeners)
				changeListener.stateChanged(changeEvent);
		}
	} // notifyChangeListeners()

	/**
	 * Gets the title that is currently attached to the images list.
	 *
	 * @see #setTitle(String)
	 */
	public String getTitle()
	{
		return this.listTitleLabel.getText();
	} // getTitle() method

	/**
	 * Sets the title that is currently attached to the images list.
	 *
	 * @param title the title for the set of image slices.
	 * @see #getTitle()
	 */
	public void setTitle(String title)
	{
		if (title != null)
			this.listTitleLabel.setText(title);
		else
			this.listTitleLabel.setText("");
	} // setTitle() method

	/**
	 * Remove all image files.
	 */
	public void clearFiles()
	{
		synchronized(this.listModel)
		{
			this.listModel.removeAllElements();
			// Only Remove All is handled here; the other buttons follow the selection listener.
			this.removeAllButton.setEnabled(false);

			this.notifyChangeListeners();
			this.showNImages();
		}
	} // clearFiles method

	/**
	 * Gets the preferred initial size of the panel.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		// The first non-zero preferred size is cached and returned from then on, so the panel does
		// not grow as entries are added. A 0 by 0 answer, as can happen before layout, is not
		// cached.
		if (this.initialSize == null)
		{
			Dimension panelSize = super.getPreferredSize();
			if (panelSize.getWidth() != 0d && panelSize.getHeight() != 0d)
				this.initialSize = panelSize;

			return panelSize;
		}
		else
			return this.initialSize;
	} // getPreferredSize()

	/**
	 * Adds a list of files.
	 *
	 * @param files the list of files to add.
	 */
	public void addFiles(java.util.List<File> files)
	{
		// The caller's list is copied into an array, so the worker does not share it.
		File[] fileArray = files.toArray(new File[0]);
		MultipleImageSelectionPanel.AddFilesWorker worker =
			new MultipleImageSelectionPanel.AddFilesWorker(this, fileArray);
		worker.execute();
	} // addFiles()

	/**
	 * Displays the current number of input images in the status line of the parent component.
	 */
	final void showNImages()
	{
		if (this.parentComponent != null)
			if (this.parentComponent instanceof MessageShower)
			{
				MessageShower ms = (MessageShower)this.parentComponent;
				// For example, 0 gives "no input images", 1 gives "1 input image", and 5 gives "5
				// input images".
				int nImages = this.listModel.getSize();
				if (nImages == 0)
					ms.showStatus("no input images");
				else if (nImages == 1)
					ms.showStatus("1 input image");
				else
					ms.showStatus(Integer.toString(nImages) + " input images");
			}
	} // showNImages()

	/**
	 * Listener for selecting images.
	 */
	class SelectImagesActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (currentWorkingDirectory != null)
				if (!currentWorkingDirectory.exists())
					currentWorkingDirectory = null; // current directory no longer exists - reset

			// A fresh chooser is built for each Select and also becomes the one that Add reuses
			// and that addFile filters with.
			imageChooser = new ImageFileChooser.LoadChooser(currentWorkingDirectory,
															imageClassToFilter);
			imageChooser.setMultiSelectionEnabled(true);
			// Any selection left from an earlier dialog is cleared.
			imageChooser.setSelectedFiles(null);
			if (imageChooser.showDialog((Component)e.getSource()) == JFileChooser.APPROVE_OPTION)
			{
				File[] selFilesArray = imageChooser.getSelectedFiles();
				if (selFilesArray != null)
					if (selFilesArray.length != 0)
					{
						// The filter type the user settled on is kept for later choosers.
						imageClassToFilter = imageChooser.getImageFilterAsClass();

						// The list is emptied before the worker starts, so Select replaces the
						// list while Add appends to it.
						clearFiles();

						MultipleImageSelectionPanel.AddFilesWorker worker =
							new MultipleImageSelectionPanel.AddFilesWorker(MultipleImageSelectionPanel.this,
																		   selFilesArray);
						worker.execute();
					}
			}
		} // actionPerformed()
	} // SelectImagesActionListener class

	/**
	 * Listener for adding images.
	 */
	class AddImagesActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// If the directory has vanished, the cached chooser is dropped and the working
				// directory falls back to user.dir.
				if (currentWorkingDirectory == null || !currentWorkingDirectory.exists())
				{
					imageChooser = null; // need to reset chooser - directory has changed name
					currentWorkingDirectory = new File(System.getProperty("user.dir"));
						                                   // reset current directory to user's
				}

				if (imageChooser == null)
				{
					imageChooser = new ImageFileChooser.LoadChooser(currentWorkingDirectory,
																	imageClassToFilter);
					imageChooser.setMultiSelectionEnabled(true);
				}
				else // reuse existing chooser
					imageChooser.rescanCurrentDirectory();

				if (imageChooser.showDialog((Component)e.getSource()) == JFileChooser.APPROVE_OPTION)
				{
					File[] selFilesArray = imageChooser.getSelectedFiles();
					if (selFilesArray != null)
						if (selFilesArray.length != 0)
						{
							MultipleImageSelectionPanel.AddFilesWorker worker =
								new MultipleImageSelectionPanel.AddFilesWorker(MultipleImageSelectionPanel.this,
																			   selFilesArray);
							worker.execute();
						}
				}
			}
			finally
			{
				// The worker has only been started here, so this reflects the list before the add;
				// done() sets the button again afterwards.
				synchronized(listModel)
				{
					removeAllButton.setEnabled(listModel.getSize() > 0);
				}
			}
		} // actionPerformed()
	} // AddImagesActionListener class

	/**
	 * Removes all images from list.
	 */
	class RemoveAllActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			clearFiles();
		} // actionPerformed()
	} // RemoveAllActionListener class

	/**
	 * Removes selected images from input files list.
	 */
	class RemoveSelectedActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			int index = -1;
			try
			{
				// Each pass removes the lowest selected row; the JList selection model shifts the
				// remaining selected indices down to follow their items, so the loop ends once
				// nothing is selected. For example, with rows {1,3} selected, row 1 goes first,
				// the selection becomes {2}, and row 2 goes next.
				while ((index = imagesList.getSelectedIndex()) >= 0)
					synchronized(listModel)
					{
						listModel.removeElementAt(index);
					}
			}
			finally
			{
				synchronized(listModel)
				{
					removeAllButton.setEnabled(listModel.getSize() > 0);
				}
				notifyChangeListeners();
				showNImages();
			}
		} // actionPerformed()
	} // RemoveSelectedActionListener class

	/**
	 * Listener to move selected images up in list.
	 */
	private class MoveUpActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			synchronized(listModel)
			{
				try
				{
					int[] selectedIndices = imagesList.getSelectedIndices();
					if (selectedIndices != null)
					{
						// If any selected item is already at the top, the whole block stays put so
						// that the relative spacing is kept; the finally clause still runs on this
						// return.
						for (int i = 0; i < selectedIndices.length; i++)
						   if (selectedIndices[i] < 1)
							  return; // can't move top list elements
						// Indices from getSelectedIndices are ascending, so moving each item up in
						// turn never disturbs an item still waiting to move. For example, {2,3}
						// moves row 2 to 1 and then row 3 to 2.
						for (int i = 0; i < selectedIndices.length; i++)
						{
							int fromIndex = selectedIndices[i];
							SelectedImagePanel img = listModel.getElementAt(fromIndex);
							// Removing an element also drops it from the selection, so the
							// selection is rebuilt afterwards.
							listModel.removeElementAt(fromIndex);
							listModel.insertElementAt(img, fromIndex - 1);
						}

						// restore selection
						for (int i = 0; i < selectedIndices.length; i++)
						{
							// Each kept index is shifted by one to follow its item, e.g. {2,3}
							// becomes {1,2}; the last call leaves the whole shifted set selected.
							selectedIndices[i]--;
							imagesList.setSelectedIndices(selectedIndices);
						}

						notifyChangeListeners();
					}
				}
				finally
				{
					removeAllButton.setEnabled(listModel.getSize() > 0);
				}
			}
		} // actionPerformed()
	} // MoveUpActionListener

	/**
	 * Listener to move selected images down in list.
	 */
	private class MoveDownActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			synchronized(listModel)
			{
				try
				{
					int nImages = getNImages();

					int[] selectedIndices = imagesList.getSelectedIndices();
					if (selectedIndices != null)
					{
						// If any selected item is already last, nothing moves; the check compares
						// against the count taken under the same lock.
						for (int i = selectedIndices.length - 1; i >= 0; i--)
						   if (selectedIndices[i] >= nImages - 1)
							  return; // can't move bottom list elements
						// This walks from the highest index down so that each item is moved before
						// the one above it takes its place. For example, {1,2} in a list of four
						// moves row 2 to 3 first, then row 1 to 2.
						for (int i = selectedIndices.length - 1; i >= 0; i--)
						{
							int fromIndex = selectedIndices[i];
							SelectedImagePanel img = listModel.getElementAt(fromIndex);
							listModel.removeElementAt(fromIndex);
							listModel.insertElementAt(img, fromIndex + 1);
						}

						// restore selection
						for (int i = 0; i < selectedIndices.length; i++)
						{
							// Same as moving up, shifted the other way: {1,2} becomes {2,3}.
							selectedIndices[i]++;
							imagesList.setSelectedIndices(selectedIndices);
						}

						notifyChangeListeners();
					}
				}
				finally
				{
					removeAllButton.setEnabled(listModel.getSize() > 0);
				}

			}
		} // actionPerformed()
	} // MoveDownActionListener

	/**
	 * Responds to selection of an image in the list of images.
	 */
	class ImagesListSelectionListener implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			int[] selectedIndices = imagesList.getSelectedIndices();
			// All three buttons depend only on there being a selection; the move listeners check
			// the list ends themselves.
			removeSelectedButton.setEnabled(selectedIndices != null &&
												selectedIndices.length != 0);
			upButton.setEnabled(selectedIndices != null &&
									selectedIndices.length != 0);
			downButton.setEnabled(selectedIndices != null &&
									  selectedIndices.length != 0);
		} // valueChanged()
	} // ImagesListSelectionListener class

	/**
	 * Thread for adding files in the background.
	 */
	private class AddFilesWorker
		extends SwingWorker<TreeSet<String>, Object>
	{
		/**
		 * The files to add.
		 */
		private final File[] inputFiles;

		/**
		 * The set of files to add.
		 */
		private TreeSet<String> filesToAdd = new TreeSet<String>();

		/**
		 * The indeterminate progress monitor.
		 */
		private final IndeterminateProgressMonitor pm;

		/**
		 * The panel.
		 */
		private final MultipleImageSelectionPanel panel;

		/**
		 * Constructor.
		 */
		AddFilesWorker(MultipleImageSelectionPanel panel, File[] inputFiles)
		{
			// The constructor runs on the caller's thread; with no parent set, the parent steps
			// are skipped.
			this.panel = panel;
			this.inputFiles = inputFiles;

			// temporarily disable parent
			if (this.panel.parentComponent != null)
			{
				this.panel.parentComponent.setEnabled(false);
				this.panel.parentComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}

			// The worker owns this monitor; addFile polls it for cancellation, and done() closes
			// it.
			this.pm = new IndeterminateProgressMonitor(this.panel,
													   "Selecting images ...",
													   "Multiple image selection");
		} // constructor

		/**
		 * This is called off the EDT.
		 */
		@Override
		public TreeSet<String> doInBackground()
		{
			// A cancel, by flag or by the monitor, yields null, which done() takes as "add
			// nothing". Any other failure is reported, and the names gathered so far are still
			// returned and added.
			try
			{
				for (File inputFile : this.inputFiles)
				{
					if (this.isCancelled())
					{
						this.filesToAdd = null;
						break;
					}
					String inputFilename = inputFile.getAbsolutePath();
					// The TreeSet merges the results of every input and sorts them by absolute
					// path, so the list comes out in path order rather than the order the files
					// were picked, and a file reached twice is added once.
					this.filesToAdd.addAll(this.panel.addFile(inputFilename, this.pm));
				}
			}
			catch (CancelledException e)
			{
				this.filesToAdd = null;
			}
			catch (Throwable t)
			{
				ErrorReporter.reportError(t);
			}

			return this.filesToAdd;
		} // doInBackground()

		/**
		 * This is executed on the EDT.
		 */
		@Override
		public void done()
		{
			// re-enable the parent
			this.pm.close();
			// The parent is re-enabled before the list is touched, so this also happens on cancel
			// or error.
			if (this.panel.parentComponent != null)
			{
				this.panel.parentComponent.setEnabled(true);
				this.panel.parentComponent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

			if (this.filesToAdd != null)
			{
				synchronized (this.panel.listModel)
				{
					MessageShower ms = null;
					if (this.panel.parentComponent != null)
						if (this.panel.parentComponent instanceof MessageShower)
							ms = (MessageShower)this.panel.parentComponent;

					for (String s : this.filesToAdd)
					{
						this.panel.listModel.addElement(new SelectedImagePanel(new File(s)));
					}
					this.panel.removeAllButton.setEnabled(this.panel.listModel.getSize() > 0);
					// Clearing the selection after indices change means valueChanged resets the
					// remove and move buttons.
					this.panel.imagesList.clearSelection();
					this.panel.showNImages();
				}
				// Listeners are told once per batch, after the lock is released.
				this.panel.notifyChangeListeners();
			}
		} // done()
	} // AddFilesWorker class

	/**
	 * Returns the parent component.
	 *
	 * @return the parent component, or null if there is none.
	 */
	@Override
	public Component getParentComponent()
	{
		return this.parentComponent;
	} // getParentComponent()

	/**
	 * Called to switch the parent component to the busy state.
	 */
	@Override
	public void busyCursors()
	{	if (this.parentComponent != null)
			if (this.parentComponent instanceof MessageShower)
				((MessageShower)this.parentComponent).busyCursors();
	} // busyCursors()

	/**
	 * Called to switch the parent component back to the ready state.
	 */
	@Override
	public void readyCursors()
	{
		if (this.parentComponent != null)
			if (this.parentComponent instanceof MessageShower)
				((MessageShower)this.parentComponent).readyCursors();
	} // readyCursors()

	/**
	 * Called to show the status.
	 *
	 * @param status the message to show in the status area.
	 */
	@Override
	public void showStatus(String status)
	{
		if (this.parentComponent != null)
			if (this.parentComponent instanceof MessageShower)
				((MessageShower)this.parentComponent).showStatus(status);
	} // showStatus()

	/**
	 * Called to show an error.
	 *
	 * @param errMessage the message to show in the error dialog.
	 */
	@Override
	public void showError(String errMessage)
	{
		if (this.parentComponent != null)
			if (this.parentComponent instanceof MessageShower)
				((MessageShower)this.parentComponent).showError(errMessage);
	} // showError()

	/**
	 * Called to show an error.
	 *
	 * @param errMessages the messages to show as a <code>String[]</code> in the error dialog.
	 */
	@Override
	public void showError(String[] errMessages)
	{
		if (this.parentComponent != null)
			if (this.parentComponent instanceof MessageShower)
				((MessageShower)this.parentComponent).showError(errMessages);
	} // showError()

	/**
	 * Called by the ImageLoaderWorker to load an image.
	 * <p>
	 * This method should not be called by calling components.
	 *
	 * @param image        the image to load.
	 * @param loaderWorker the ImageLoaderWorker to load the image.
	 * @return true if the image was loaded, false if not.
	 */
	@Override
	public synchronized boolean loadImage(ReadableImage image,
										  ImageLoaderWorker loaderWorker)
	{
		// Images from an ImageLoaderWorker are appended one per call. If the entry cannot be
		// built, false is returned and the list is left as it was.
		try
		{
			// add this image
			this.listModel.addElement(new SelectedImagePanel(image));

			return true;
		}
		catch (InvalidImageException badImg)
		{
			// image could not be added
		}
		catch (IOException ioe)
		{
			// image could not be read
		}
		finally
		{
			// This runs on both success and failure.
			this.removeAllButton.setEnabled(this.listModel.size() > 0);
		}

		return false;
	} // loadImage()

	/**
	 * Called when the component involved in the load wants to test if the load is still in progress.
	 *
	 * @return true if an image load is still in progress.
	 * @see #loadImage(ReadableImage,ImageLoaderWorker)
	 */
	@Override
	public synchronized boolean isLoadInProgress()
	{
		return this.loadInProgress.get();
	} // isLoadInProgress()

	/**
	 * Called by an ImageLoader to unload the image.
	 * <p>
	 * This method should not be called by calling components.
	 *
	 * @return if the image has been unloaded from the component.
	 */
	@Override
	public synchronized boolean unloadImage()
	{
		// Nothing is held apart from the list entries, so unloading always reports success.
		return true;
	} // unloadImage()

	/**
	 * Called when an image load has been completed.
	 *
	 * @see #loadImage(ReadableImage,ImageLoaderWorker)
	 */
	@Override
	public synchronized void doPostLoad()
	{
		// don't need to do anything here
	} // doPostLoad()

	/**
	 * Set up the drop target to allow files to be dropped onto this panel.
	 */
	private void setupDropTargets()
	{
		// The drop target is set up on the event thread after construction has finished.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Dropped images come back through this panel's CanLoadImage methods.
				ImageDropTargetListener dropTargetListener = new ImageDropTargetListener(MultipleImageSelectionPanel.this);
				// Constructing the DropTarget attaches it to this panel, so the reference need not
				// be kept.
				DropTarget dropTarget = new DropTarget(MultipleImageSelectionPanel.this, dropTargetListener);
			}
		});
	} // setupDropTargets()

}
