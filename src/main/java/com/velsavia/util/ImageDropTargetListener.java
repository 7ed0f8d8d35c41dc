package com.velsavia.util;

import com.velsavia.apps.convert.ConverterFrame;
import com.velsavia.apps.convert.ImageConversionWorker;
import com.velsavia.apps.convert.ImageGetWorker;
import com.velsavia.apps.convert.ImageMoveWorker;
import com.velsavia.dicom.DicomPreferences;
import com.velsavia.dicom.DicomServiceException;
import com.velsavia.dicom.DicomFileFilters;
import com.velsavia.dicom.services.ServiceProvider;
import com.velsavia.importer.ImageTransferData;
import com.velsavia.importer.NodeTransferData;
import com.velsavia.importer.SeriesNodeInfo;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.platform.PlatformUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

/**
 * A Drag-and-drop listener for image files and images from hierarchy trees.
 * <p>
 * The listener accepts drag-and-drop of image files, or of image and node transfer data.
 * <p>
 * If a single file is accepted, it is loaded into the supplied {@link CanLoadImage} target.
 * <p>
 * If multiple files are accepted, the supplied image target must be a {@link com.velsavia.image.MultipleImageSelectionPanel}.
 * <p>
 * The class handles both string (URL list) and file list drop flavors.
 *
 */
public final class ImageDropTargetListener extends DropTargetAdapter
{
	/** A filter for DICOM image files. */
	private static final DicomFileFilters DICOM_IMAGE_FILTER = DicomFileFilters.IMAGE;

	private final CanLoadImage canLoadImage;    // The target to which the dropped images should be added
	/**
	 * When true, canLoadImage is a MultipleImageSelectionPanel; drop() casts to it on that
	 * assumption.
	 */
	private final boolean acceptMultipleImages; // Whether multiple images are accepted (or just one)

	/** A worker for retrieving images using the DICOM C-GET service. */
	private ImageGetWorker getWorker = null;

	/** A worker for retrieving images using the DICOM C-MOVE service. */
	private ImageMoveWorker moveWorker = null;

	/**
	 * Creates a new ImageDropTargetListener which accepts one image.
	 * <p>
	 * Any image dropped on the target will load it into the supplied image selection panel
	 *
	 * @param canLoadImage the image selection panel to which to add the image.
	 */
	public ImageDropTargetListener(final CanLoadImage canLoadImage)
	{
		this.canLoadImage = canLoadImage;
		this.acceptMultipleImages = false;
	} // ImageDropTargetListener()

	/**
	 * Creates a new ImageDropTargetListener which accepts multiple images.
	 *
	 * @param multipleImageSelectionPanel the image selection panel to which to add the images.
	 */
	public ImageDropTargetListener(final MultipleImageSelectionPanel multipleImageSelectionPanel)
	{
		this.canLoadImage = multipleImageSelectionPanel;
		this.acceptMultipleImages = true;
	} // ImageDropTargetListener()

	/**
	 * Accept a drag, or reject it.
	 *
	 * @param event the drop target event.
	 */
	public void dragEnter(DropTargetDragEvent event)
	{
		// The content is not inspected here; any drag is accepted and unsuitable data is handled
		// in drop().
		if (PlatformUtils.acceptsAnyDrop())
		{
			event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		}
		else
		{
			if (accept(event))
				event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
			else
				event.rejectDrag();
		}
	} // dragEnter()

	/**
	 * Accept a drag, or reject it.
	 *
	 * @param event the drop target event.
	 */
	public void dragOver(DropTargetDragEvent event)
	{
		// Same rule as dragEnter, applied again each time the drag moves over the target.
		if (PlatformUtils.acceptsAnyDrop())
		{
			event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		}
		else
		{
			if (accept(event))
				event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
			else
				event.rejectDrag();
		}
	} // dragOver()

	/**
	 * Do the drop.
	 *
	 * @param event the drop event.
	 */
	public void drop(DropTargetDropEvent event)
	{
		// The drop is accepted before its content is examined; the real outcome goes to
		// dropComplete in the finally block.
		event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		boolean dropSuccess = false;
		try
		{
			// Paired with readyCursors in the finally block, so every exit path restores the
			// cursors.
			this.canLoadImage.busyCursors();
			final Transferable transferable = event.getTransferable();
			// When both file flavors are offered, the string (URL list) form is used.
			if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor) ||
				transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				final List<File> fileList = new LinkedList<>(); // this will hold the list of files
				if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor))
				{
					final String s = (String) transferable.getTransferData(DataFlavor.stringFlavor);
					if (s != null)
					{
						try (BufferedReader bufferedReader = new BufferedReader(new StringReader(s)))
						{
							// convert the String into a list of files
							final List<String> urlList = new LinkedList<>();
							String line;
							// Each line of the string is taken as one URL.
							while ((line = bufferedReader.readLine()) != null) {
								urlList.add(line);
							} // while URLs to read

							for (String urlString : urlList)
							{
								// A line that is not a valid URL throws MalformedURLException, an
								// IOException, which ends the whole drop with an error message.
								URL url = new URL(urlString);
								String path = url.getFile();
								// Only "%20" is decoded: "file:/tmp/My%20Scan.dcm" gives "/tmp/My
								// Scan.dcm", but other escapes stay as they are.
								String fixedPath = path.replaceAll("%20", " "); // fix the path
								if (fixedPath.length() > 0)
									fileList.add(new File(fixedPath)); // append file to list
							} // for each URL in list
						} // try
					} // if not null
				} // if this is a data flavour we support
				else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				{
					final List fileObjects = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
					if (fileObjects != null)
					{
						for (Object fileObject : fileObjects)
						{
							final File f = (File) fileObject;
							fileList.add(f);
						} // for each file object
					}
				} // else file list supported

				// An empty list leaves dropSuccess false.
				if (fileList != null && fileList.size() > 0)
				{
					if (this.acceptMultipleImages)
					{
						((MultipleImageSelectionPanel) this.canLoadImage).addFiles(fileList);
					}
					else
					{
						// In single-image mode only the first file is loaded; any others are
						// ignored.
						ImageLoaderWorker imageLoaderWorker = new ImageLoaderWorker(this.canLoadImage, fileList.get(0), false);
						imageLoaderWorker.execute();
					}
					// Success means the work was handed off, not that loading has finished.
					dropSuccess = true;
				}
			}
			else if (transferable.isDataFlavorSupported(NodeTransferData.IMAGE_FLAVOR))
			{
				// image transfer data: convert it in a separate worker
				final ImageTransferData td = (ImageTransferData) transferable.getTransferData(NodeTransferData.IMAGE_FLAVOR);
				if (td != null)
				{
					ImageConversionWorker worker = new ImageConversionWorker(td, this.canLoadImage, false);
					worker.execute();
					dropSuccess = true;
				}
			}
			else if (transferable.isDataFlavorSupported(NodeTransferData.NODE_FLAVOR))
			{
				// node transfer data: retrieve the series described by the node's user object
				NodeTransferData td = (NodeTransferData) transferable.getTransferData(NodeTransferData.NODE_FLAVOR);
				Object userObject = td.getUserObject();
				if (userObject instanceof SeriesNodeInfo)
				{
					try
					{
						SeriesNodeInfo seriesNodeInfo = (SeriesNodeInfo) userObject;
						// Only one retrieve at a time: a new one starts only when neither worker
						// exists or both have finished.
						if ((this.getWorker == null || this.getWorker.isDone()) && (this.moveWorker == null || this.moveWorker.isDone()))
						{
							PrintStream infoStream = null;
							// get the ConverterFrame instance
							final ConverterFrame converterFrame = ConverterFrame.getInstance();

							// Output is appended to the log file; if it cannot be opened, the
							// retrieve still runs with a null stream.
							if (converterFrame.logFile != null)
							{
								try
								{
									infoStream = new PrintStream(new FileOutputStream(converterFrame.logFile, true));
								}
								catch (IOException e)
								{
									this.canLoadImage.showError("could not write to log file; logging disabled");
								}
							}

							// get a ServiceProvider object
							ServiceProvider serviceProvider = new ServiceProvider(this.canLoadImage, infoStream);
							// Registered with the frame before a worker is created for it.
							converterFrame.setServiceProvider(serviceProvider);

							// are we using the C-MOVE service?
							if (DicomPreferences.useMoveService())
							{
								// create an image move worker instance, which will run in a separate thread:
								this.moveWorker = new ImageMoveWorker(converterFrame, seriesNodeInfo, true);
								// Attached before execute(), so the provider already holds the
								// worker when its thread starts.
								serviceProvider.setWorker(moveWorker);

								// start move in a separate thread
								this.moveWorker.execute();
							}
							else // use the C-GET service
							{
								// create an image get worker instance, which will run in a separate thread:
								this.getWorker = new ImageGetWorker(converterFrame, seriesNodeInfo, true);
								serviceProvider.setWorker(getWorker);

								// start get in a separate thread
								this.getWorker.execute();
							}
						}
						else
							this.canLoadImage.showError("an image retrieve is already in progress");
					}
					catch (UnknownHostException e)
					{
						this.canLoadImage.showError("unknown host \"" + e.getMessage() + "\"");
					}
					catch (InvalidArgumentException e)
					{
						this.canLoadImage.showError(e.getMessage());
					}
					catch (DicomServiceException dse)
					{
						this.canLoadImage.showError(dse.getMessage());
					}
				} // if userObject is an instance of SeriesNodeInfo
			}
		} // try
		catch (UnsupportedFlavorException e)
		{
			// user dropped something which is not accepted
			if (this.canLoadImage != null)
				this.canLoadImage.showStatus("invalid drop target");
		}
		catch (IOException e) {
			if (this.canLoadImage != null)
				this.canLoadImage.showError(e.getMessage());
			e.printStackTrace();
		}
		catch (CancelledException e)
		{
			this.canLoadImage.showStatus("image load cancelled");
		}
		finally
		{
			this.canLoadImage.readyCursors();
			// Always called, so the drop is reported as complete even after an exception.
			event.dropComplete(dropSuccess);
		}
	} // drop()

	/**
	 * Determine whether a DropTargetEvent contains an acceptable series of images.
	 *
	 * @param event the drop event.
	 * @return true if the event contains:
	 * <ul>
	 * <li> a single valid image file, when an image selection panel which accepts a single image is supplied; <li> multiple valid image files, when an image selection panel which
	 * accepts multiple images is supplied; <li> zero valid image files.
	 * </ul>
	 */
	private boolean accept(DropTargetDragEvent event)
	{
		try
		{
			final Transferable transferable = event.getTransferable();
			final List<File> fileList = new LinkedList<>(); // this will hold the list of files
			try
			{
				// The string flavor is tried first; an UnsupportedFlavorException falls back to
				// the Java file list.
				final String s = (String) transferable.getTransferData(DataFlavor.stringFlavor);
				if (s != null)
				{
					try (BufferedReader bufferedReader = new BufferedReader(new StringReader(s)))
					{
						// we have a string representation of the files:
						// convert the String into a list of files
						final List<String> urlList = new LinkedList<>();
						String line;
						while ((line = bufferedReader.readLine()) != null)
						{
							urlList.add(line);
						} // while URLs to read

						for (String urlString : urlList)
						{
							// A malformed URL is an IOException and rejects the drag.
							URL url = new URL(urlString);
							String path = url.getFile();
							String fixedPath = path.replaceAll("%20", " "); // fix the path
							if (fixedPath.length() > 0)
								fileList.add(new File(fixedPath)); // append file to list
						} // for each URL in list
					} // try
				} // if not null
			}
			catch (UnsupportedFlavorException uf)
			{
				// not a string flavor: try a Java list of files
				final List fileObjects = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
				if (fileObjects != null)
				{
					for (Object fileObject : fileObjects)
					{
						final File f = (File) fileObject;
						fileList.add(f);
					} // for each file object
				}
			} // catch

			// Several files are rejected when only one image is accepted.
			if (fileList.size() > 1 & !this.acceptMultipleImages)
				// dragging multiple images when only a single image is accepted.
				return false;

			// return true if all of the dropped Files are image files
			for (File file : fileList) {
				// Every file must be an image; an empty list passes, so a drag carrying no files
				// is accepted.
				if (!ImageUtils.isImage(file))
					return false;
			}
			return true;
		}
		catch (
		  UnsupportedFlavorException e)
		{
			// Data offered in neither flavor is rejected.
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	} // accept()

} // class ImageDropTargetListener
