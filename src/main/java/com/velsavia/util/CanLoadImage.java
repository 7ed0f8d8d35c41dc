package com.velsavia.util;

import com.velsavia.image.ReadableImage;

/**
 * Something into which an {@link ImageLoaderWorker} loads an image, and which shows the worker's messages.
 */
public interface CanLoadImage extends MessageShower
{
	/**
	 * Loads an image read by a loader worker.
	 *
	 * @param image        the image.
	 * @param loaderWorker the worker that read it.
	 * @return true if the image was loaded.
	 * @throws CancelledException if the user cancelled the load.
	 */
	boolean loadImage(ReadableImage image, ImageLoaderWorker loaderWorker) throws CancelledException;

	/**
	 * Tells whether an image is being loaded.
	 *
	 * @return true while a load is in progress.
	 */
	boolean isLoadInProgress();

	/**
	 * Unloads the current image, asking the user first if needed.
	 *
	 * @return true if there is no image loaded any more, so a new one may be loaded.
	 */
	boolean unloadImage();

	/**
	 * Does what follows the load of an image, once the worker has finished.
	 */
	void doPostLoad();
}
