package com.velsavia.apps.convert;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.importer.ImageImporter;
import com.velsavia.importer.ImageOverwriteBehaviour;
import com.velsavia.importer.ImportCountException;
import com.velsavia.importer.ImportException;
import com.velsavia.importer.ImportSelection;
import com.velsavia.importer.TimePointSplit;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MonitorWorker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * To retrieve and import image files.
 * <p>
 * Invokes methods from {@link ImageImporter}
 * to import the images selected for import.
 */
public class ImageConversionWorker extends MonitorWorker
{
	/**
	 * Null when built from an ImportSelection. Only the tree-path constructor supplies a frame, a
	 * log file and save-to-disk mode.
	 */
	private final ImageConverterFrame imageConverter; // the parent frame
	private final CanLoadImage imageLoader;

	private final DefaultMutableTreeNode rootNode; // the root node of the tree

	private final TreePath[] paths; // the tree paths
	private final Class<? extends WritableImage> imageClass; // class to convert images to
	private final boolean reportProgress;
	private final boolean verbose;

	private PrintStream logStream = null; // the open log file OutputStream
	private PrintStream logWriter = null; // same stream as logStream

	private boolean logging = false; // is logging selected?
	private final boolean saveToDisk; // are the images to be saved to disk?

	/**
	 * Stays -1 unless convertImages returns, so done() shows a count only after a completed save
	 * to disk.
	 */
	private int imageCount = -1; // number of created images

	/**
	 * Instantiate a new ImageConversionWorker, for retrieving and saving to disk.
	 *
	 * @param imageConverter   the parent frame.
	 * @param imageLoader      the imageLoader used to load the imported images.
	 * @param paths            the tree paths.
	 * @param imageClass       the class to convert images to.
	 * @param reportProgress   true if to report progress during the import.
	 * @param verbose          true if to report verbose information during the import.
	 */
	ImageConversionWorker(ImageConverterFrame imageConverter,
						  ImageViewer imageLoader,
						  TreePath[] paths,
						  Class<? extends WritableImage> imageClass,
						  boolean reportProgress,
						  boolean verbose)
	{
		super(imageConverter, "Converter");

		this.imageConverter = imageConverter; // the parent frame
		this.imageLoader = imageLoader;
		// The frame's root node and mode are read once here. Later changes in the frame do not
		// affect this worker.
		this.rootNode = imageConverter.rootNode; // root node of the tree

		this.paths = paths;
		this.imageClass = imageClass;
		this.reportProgress = reportProgress;
		this.verbose = verbose;

		// save to disk if specified
		saveToDisk = !this.imageConverter.loadResultButton.isSelected();
		if (this.imageConverter.logFile != null)
		{
			// try to create the log file
			try
			{
				// Same append-mode logging as in Bruker2DicomWorker. A failure leaves logging off
				// and the conversion proceeds.
				logStream = new PrintStream(new FileOutputStream(this.imageConverter.logFile, true));
				logWriter = logStream;
				logging = true;
			}
			catch (IOException e)
			{
				this.imageConverter.showError("could not write to log file; logging disabled");
			}
		}
	}

	/**
	 * Instantiate a new ImageConversionWorker when loading an image by an {@link ImportSelection} instance.
	 * <p>
	 * From this the tree paths are constructed.
	 *
	 * @param sourceNode  the source selection.
	 * @param imageLoader the imageLoader used to load the imported image.
	 * @param verbose     true if to report verbose information during the import.
	 */
	public ImageConversionWorker(ImportSelection sourceNode,
								 CanLoadImage imageLoader,
								 boolean verbose)
	{
		// This constructor has no parent frame and no log file and never saves to disk. It only
		// loads the selection into imageLoader.
		super((ImageOrganiserFrame) null, // no parent frame
			  "Converter");

		this.imageConverter = null;
		this.imageLoader = imageLoader;

		// find the root node of the tree
		DefaultMutableTreeNode rootNode = sourceNode.node;
		int level = 1;
		// Walks up to the tree root, which ImageImporter receives together with the paths.
		while (rootNode.getParent() != null)
		{
			rootNode = (DefaultMutableTreeNode) rootNode.getParent();
			level++;
		}
		this.rootNode = rootNode;

		// build the Path array
		this.paths = new TreePath[sourceNode.node.getLeafCount()];

		// now search for leaves under the sourceNode
		Enumeration leaves = sourceNode.node.depthFirstEnumeration();
		// getLeafCount and the isLeaf test count the same leaves, so the array is filled exactly.
		// For example, a study node with two series of three images gives six paths, and a
		// selected leaf gives one path to itself.
		int count = 0;
		while (leaves.hasMoreElements())
		{
			DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) leaves.nextElement();
			if (leaf.isLeaf())
			{
				TreeNode[] pathToRoot = leaf.getPath();
				this.paths[count] = new TreePath(pathToRoot);
				count++;
			}
		}

		// set up the other parameters
		this.imageClass = null;
		this.reportProgress = sourceNode.reportProgress;
		this.verbose = verbose;
		this.saveToDisk = false;
	}

	/**
	 * Creates the images object in a background thread.
	 *
	 * @return an ExitStatus.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		Thread.currentThread().setPriority(4);

		try
		{
			Preferences importerPrefs = Preferences.userRoot().node("/com/velsavia/importimage");

			// Only the tree-path constructor can set saveToDisk, so imageConverter is non-null on
			// this branch.
			if (saveToDisk)
			{
				this.monitor = new ProgressMonitor(this.imageConverter,
												   "Converting images",
												   "Converted 0 images",
												   0,
												   1);
				this.imageCount = ImageImporter.convertTreeBranch(this.rootNode,
															  this.imageClass,
															  TimePointSplit.getPreference(importerPrefs),
															  ImageOverwriteBehaviour.getPreference(importerPrefs),
															  this.reportProgress,
															  this.verbose,
															  false,
															  this.paths,
															  this.imageConverter.dataDirectory,
															  imageConverter,
															  logWriter,
															  logStream,
															  this,
															  logging);
			}
			else
			{
				// On the load path imageCount stays -1, so done() shows no count dialog. The
				// loaded image is handed to a separate worker for imageLoader.
				ReadableImage image = ImageImporter.convertTreeToImage(this.rootNode,
															  this.imageClass,
															  TimePointSplit.getPreference(importerPrefs),
															  ImageOverwriteBehaviour.getPreference(importerPrefs),
															  this.reportProgress,
															  false,
															  this.paths,
															  this,
															  this.imageConverter);
				(new ImageLoaderWorker(this.imageLoader, image)).execute();
			}
		}
		catch (ImportCountException e)
		{
			// Count errors map to NON_SPECIFIC_ERROR and other import failures map to IO_ERROR.
			// Both prefix the message with "can't create image".
			this.errorMessage = "can't create image: " + e.getMessage();
			return ExitStatus.NON_SPECIFIC_ERROR;
		}
		catch (ImportException e)
		{
			this.errorMessage = "can't create image: " + e.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (CancelledException e)
		{
			// Cancellation sets no message and leaves imageCount at -1, so done() reports nothing.
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError oome)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			ErrorReporter.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// close the log file
			if (this.logStream != null)
			{
				// The log is closed on every exit, including the error returns above.
				this.logStream.close();
				this.logStream = null;
				this.logWriter = null;
			}
		}

		return ExitStatus.NORMAL;
	}

	/**
	 * Complete tasks in the EDT after the image has been loaded (or not).
	 */
	@Override
	public void done()
	{
		if (imageConverter != null)
			imageConverter.removeActionWorker(this);

		super.done(); // finish off the progress monitor

		// report any errors to the screen
		if (this.errorMessage != null)
		{
			if (this.imageConverter != null)
			{
				this.imageConverter.showStatus(this.errorMessage);
				this.imageConverter.showError(this.errorMessage);
			}
			else
			{
				// Without a frame there is nowhere to show the error. It goes to standard error
				// only in save-to-disk mode.
				if (this.saveToDisk)
				{
					System.err.println(this.getProgName()
							+ ": ERROR: "
							+ this.errorMessage
							+ ".");
				}
			}
		}
		else
		{
			// display a message indicating number of images created
			if (this.imageCount >= 0) // only if the import was not cancelled
			{
				// Reached only after a completed save, which always has a frame. Zero means
				// failure; 1 gives "Created 1 image" and 7 gives "Created 7 images".
				String countMessage;
				if (this.imageCount == 0)
				{
					countMessage = "No images were created. Image conversion failed.";
				}
				else
				{
					if (this.imageCount == 1)
						countMessage = "Created 1 image. Image conversion complete.";
					else
						countMessage = "Created " + this.imageCount + " images. Image conversion complete.";
				}
				JOptionPane.showMessageDialog(this.imageConverter,
											  countMessage);
				this.imageConverter.showStatus(countMessage);
			}
		}
	}
}
