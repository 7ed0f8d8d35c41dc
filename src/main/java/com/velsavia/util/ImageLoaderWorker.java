package com.velsavia.util;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

/**
 * A worker class extending {@link SwingWorker} to load a single image file or image URL.
 */
public class ImageLoaderWorker extends SwingWorker<Void, Integer>
{
	/**
	 * A string that parses as a URL is reduced to its path part. Only "%20" is turned back into a
	 * space; other percent escapes stay as they are.
	 */
	public static ImageLoaderWorker getInstance(CanLoadImage canLoadImage, String imageFileOrURL, boolean setUserDir)
		throws CancelledException, FileNotFoundException
	{		
		try
		{
			URL imageURL = new URL(imageFileOrURL);
   	  String filePath = imageURL.getFile();
   	  imageFileOrURL = filePath.replaceAll("%20", " ");
   	  if (imageFileOrURL.length() == 0)
   			throw new FileNotFoundException("cannot load image from " + imageURL);
   	}
		catch (MalformedURLException e)
		{
		}
		
		// A string that is not a URL is used as a file path unchanged.
		return new ImageLoaderWorker(canLoadImage, new File(imageFileOrURL), setUserDir);
	}
	
  private   CanLoadImage canLoadImage; 	 // the parent image loader who will act on this worker.
  private   ReadableImage readableImage = null; // the ReadableImage which will be loaded.
  private   File imageFile              = null; // the File object to be loaded.
  private   int totalNSlices      = 0;    // total number of slices in the image
  private final boolean         setUserDir;           // if true, set the "user.dir" property to the parent directory of the loaded image 
	private   boolean             loadSuccessful  = false;
	private   String              errorMessage    = null;
  private CancellableThread.Flag cancelFlag = new CancellableThread.Flag();
  private final ProgressMonitor monitor;
 
  /**
	 * Constructor, initialised with a canLoader, and the file of an image to load.
	 *
	 * @param canLoadImage   the GUI which will perform the image loading.
	 * @param imageFile      the image file to load.
	 * @param setUserDir     if true, set the "user.dir" property to the parent directory of the loaded image
	 *
	 * @throws FileNotFoundException if the image file does not exist or is a directory.
	 */
	public ImageLoaderWorker(final CanLoadImage canLoadImage, final File imageFile, boolean setUserDir)
		throws CancelledException, FileNotFoundException
	{		
		// Both file checks run before unloadImage(), so a missing file or a directory leaves the
		// current image loaded.
		if (!imageFile.exists())
			throw new FileNotFoundException(imageFile.toString() + ": no such image");
		
		if (imageFile.isDirectory())
			throw new FileNotFoundException(imageFile.toString() + " is a directory");
		
		this.imageFile = imageFile;
		
		// ensure current image unloaded
		if (canLoadImage.unloadImage())
		{
	  	// Fields are only assigned once the loader agrees to unload. A refusal throws
	  	// CancelledException and no worker is built.
	  	this.canLoadImage = canLoadImage;
	    this.monitor = new ProgressMonitor(this.canLoadImage.getParentComponent(),
                                         "Loading image ...",
	                                        "Opening image ...",
	                                        0, 1);
			this.canLoadImage.showStatus("opening image " + imageFile.getName());
	    this.setUserDir = setUserDir;
		}
		else
			throw new CancelledException("current image not unloaded");
	}
	
	/**
	 * Constructor, initialised with a loader, and a particular sub-class of {@link com.velsavia.image.ReadableImage},
	 * rather than an image file.
	 *
	 * @param canLoadImage   the GUI which will perform the image loading.
	 * @param readableImage  the ReadableImage which will be loaded.
	 */
	public ImageLoaderWorker(final CanLoadImage canLoadImage, final ReadableImage readableImage)
		throws CancelledException
	{
		// ensure current image unloaded
		if (canLoadImage.unloadImage())
		{
	  	this.canLoadImage = canLoadImage;
			// A null image is accepted here. doInBackground() then records no error message, and
			// done() reports "unknown cause".
			this.readableImage = readableImage;
	    this.monitor = new ProgressMonitor(this.canLoadImage.getParentComponent(),
                                         "Loading image ...",
	                                        "Opening image ...",
	                                        0, 1);
			if (this.readableImage != null)
				this.canLoadImage.showStatus("opening image " + this.readableImage.getSuggestedFileName());
			// An image given directly has no file, so there is no parent directory to record.
			this.setUserDir = false;
		}
		else
			throw new CancelledException("current image not unloaded");
	}
	
	/**
	 * The main image loading method.
	 */
	@Override
	public Void doInBackground()
	{	
	  // readableImage is only null here when the file constructor was used, or when a null image
	  // was passed in.
	  if (this.readableImage == null) // then we opened from a file 
		{
	  	if (this.imageFile != null)
	  	{
	  		try
		  	{
		  		this.readableImage = ImageUtils.getReadableImage(this.imageFile);
			  }
			  catch (InvalidImageException invE)
			  {
				  // Each failure returns at once and leaves the message for done() to show on the
				  // event thread.
				  this.errorMessage = this.imageFile.getName() + ": not a loadable image";
				  return null;
			  }
		  	catch (OutOfMemoryError e)
		  	{
				  this.errorMessage = "not enough memory to load image";
			  	return null;
		  	}
		  	catch (Throwable t)
		  	{
				  ErrorReporter.report(t);
				  this.errorMessage = t.toString();
				  return null;
		  	}
			}
		}
	  	
  	if (this.readableImage != null)
  	{
  		try
    	{	
    		// The monitor's range changes from the placeholder 0..1 to the real slice count, so
    		// setSlice() progress is scaled against it.
    		this.totalNSlices = this.readableImage.getTotalNSlices();

    		if (this.monitor != null)
    			this.monitor.setMaximum(this.totalNSlices); // the slice index is zero-based
    		// Cleared before loading so that only a failure during loadImage() leaves a message
    		// behind.
    		this.errorMessage = null; // no useable image loaded yet
  			// The loader gets this worker so it can call setSlice() for progress. That is also how
  			// a cancel requested on the event thread reaches this thread, as a CancelledException.
  			if (this.canLoadImage.loadImage(this.readableImage, this))
    		{	
  				// deal with integrated ROIs
  				if (this.canLoadImage instanceof CanAddROIToFrame)
  					{ // if this image contains ROI objects, load them to the current frame
  						CanAddROIToFrame canAddROIToFrame = (CanAddROIToFrame)this.canLoadImage;

  						try
  						{
  							// A null list means the image holds no ROIs. An ROI failure only
  							// updates the status line; the image stays loaded and the load still
  							// counts as successful.
  							List newROIs = this.readableImage.getROIs(); 
  					        	
  							if (newROIs != null)
  								canAddROIToFrame.addROIs(newROIs);
  						}
  						catch (IOException ioE)
					{
								this.canLoadImage.showStatus("could not load ROIs: " + ioE.getMessage());
					}
					catch (ROIException roiE)
					{
						this.canLoadImage.showStatus("could not load ROIs: " + roiE.getMessage());
					}
  					}
  				if (this.imageFile != null)
  	    		RecentImagesMenu.addImage(this.imageFile.toString());
  	    	
  	    	// Only set after loadImage() returns true; done() reports failure for every other
  	    	// path.
  	    	this.loadSuccessful = true;
  	    	this.canLoadImage.showStatus("loaded " + Integer.toString(this.totalNSlices) + (this.totalNSlices == 1 ? " slice" : " slices"));
  	    }
  	    else
  	    	this.errorMessage = "could not load image";
  	   }
  	  	catch (CancelledException canE)
  	  	{			
 				this.errorMessage = canE.getMessage();
  	  	}
  	  	catch (OutOfMemoryError outE)
  	  	{	  			
 				this.errorMessage = "not enough memory";
  	  	}
  	  	catch (Throwable t)
  	  	{
				  ErrorReporter.report(t);
  	  	}
  	  	finally
  	  	{
  	  		try
  	  		{
  	  			// Runs after every outcome once readableImage is non-null, including success and
  	  			// cancellation. Errors on close are ignored.
  	  			this.readableImage.close();
  	  		}
  	  		catch (InvalidImageException | IOException e)
  	  		{
  	  			// do nothing
  	  		}
  	  	}
  	}
	  	else
	  	{
	  		if (this.imageFile != null)
	  			this.errorMessage = this.imageFile.getName() + ": not a loadable image or file not found";
			}
	  	
  	// Runs whether or not the load succeeded, as long as a file was given.
  	if (this.setUserDir && this.imageFile != null) // set the "user.dir" property to the parent directory of the loaded image
		{
  		File parentDir = this.imageFile.getParentFile();
  		if (parentDir != null && parentDir.exists())
  		{
  			String parentPath = null;
				try
				{
					// The canonical path is preferred. If it cannot be resolved, the absolute path
					// is used instead.
					parentPath = parentDir.getCanonicalPath();
				}
				catch (IOException e)
				{
					parentPath = parentDir.getAbsolutePath();
				}
    		System.setProperty("user.dir", parentPath);
			}
		}

		return null;
	}
	
	/**
	 * Gets the image file being loaded.
	 *
	 * @return the image file, or null if the image was given without one.
	 */
	public File getImageFile()
	{
		return this.imageFile;
	}

	/**
	 * Sets the slice being loaded.
	 *
	 * @param sliceIndex the slice being loaded.
	 */
	public void setSlice(int sliceIndex)
		throws CancelledException
	{
		// The flag is set by process() on the event thread. Throwing here is how a cancel stops
		// the load started by loadImage().
		if (this.cancelFlag.isSet())
			throw new CancelledException();
		
		this.publish(new Integer[] {sliceIndex});
	}
	
	/**
	 * Receives data chunks from the doInBackground method. Invoked on the event dispatching thread. 
	 */
	@Override
	protected void process(List<Integer> sliceIndices) 
	{
    // Only the last published index matters, because publishes are coalesced. Adding 1 turns the
    // zero-based index into a count; for example, index 4 shows "Loaded slice 5" and progress 5.
    int latestSliceIndex = sliceIndices.get(sliceIndices.size() - 1) + 1; // slice indices start at zero
    
		// Covers both the monitor's Cancel button and cancel() on this worker. Once the flag is
		// set, the next setSlice() call throws.
		if (this.monitor.isCanceled() || this.isCancelled())
		{
			this.cancelFlag.set();
			this.monitor.close();
		}
		else
		{
  		this.monitor.setNote("Loaded slice " + Integer.toString(latestSliceIndex));
      this.monitor.setProgress(latestSliceIndex); // the slice index is zero-based
		}
	}

	/**
	 * Called afer image loading complete.
	 */
	@Override
	public void done()
	{
		// An error dialog still follows below if a message was recorded, including after
		// cancellation.
		if (this.isCancelled())
			this.canLoadImage.showStatus("image load cancelled");
	  else if (!this.loadSuccessful) // not cancelled, but also not successful 
  	{
  		if (this.errorMessage != null)
  			this.canLoadImage.showStatus("image load failed: " + this.errorMessage);
  		else
  			this.canLoadImage.showStatus("image load failed (unknown cause)");
  	}
		
		this.monitor.close(); // close the progress monitor
		if (this.errorMessage != null)
			this.canLoadImage.showError(this.errorMessage);

		// Called after every outcome: success, failure and cancellation.
		this.canLoadImage.doPostLoad();

		// References are dropped so the finished worker does not keep the loader, the image or the
		// file reachable.
		this.canLoadImage = null;
		this.readableImage = null;
		this.imageFile = null;
	}
	

}
