package com.velsavia.display;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;

import javax.swing.JFrame;

/**
 * ImageViewer is the interface to the classes that know how to display images to the user.
 */
public interface ImageViewer extends CanLoadImage
{
    /**
     * Gets the JFrame associated with the ImageViewer.
     */
    public JFrame getFrame();

    /**
     * Gets the DisplayableImage that the ImageViewer is displaying.
     */
    public DisplayableImage getDisplayableImage();

    /**
     * Gets the ReadableImage that the ImageViewer has loaded.
     */
    public ReadableImage getImage();

    /**
     * Gets the slice index of the slice currently being viewed.
     */
    public Integer getSliceIndex();

    /**
     * Set the ImageViewer's cursors to indicate that the program is busy.
     */
    public void busyCursors();

    /**
     * Sets the ImageViewer's cursors to indicate that the program is idle.
     */
    public void readyCursors();

    /**
     * Returns a Marker object representing any currently set markers.
     *
     * @return a Marker object representing any markers placed over the image.
     * @throws com.velsavia.multisliceimage.roi.ROIException if there was a problem in creating the Marker.
     */
    public Marker getMarker()
            throws ROIException;

    /**
     * Sets whether the ImageViewer is busy.
     *
     * @param isBusy whether or not the ImageViewer is busy.
     */
    public void setBusy(boolean isBusy);

    /**
     * Refreshes the ImageViewer following any internal state changes.
     */
    public void refreshView();

    /**
     * Redraws the display.
     */
    public void redraw();

    /**
     * Show non-modal status message.
     */
    public void showStatus(String message);

    /**
     * Show non-modal error message.
     */
    public void showError(String message);

    /**
     * Display a ReadableImage.
     *
     * @param image the ReadableImage to display.
     */
    public void displayImage(ReadableImage image);


    /**
     * Unloads a displayed image and clears the display.
     *
     * @return whether the viewer actually unloaded an image.
     */
    public boolean unloadImage();

    /**
     * Display a ReadableImage using a specified ImageLoaderWorker.
     *
     * @param image  the ReadableImage to display.
     * @param worker an ImageLoaderWorker to read the image.
     * @throws CancelledException if the user has cancelled the operation.
     */
    public void displayImage(ReadableImage image,
                             ImageLoaderWorker worker)
            throws CancelledException;


    /**
     * Returns <code>true</code> if an image is loaded.
     */
    public boolean isLoaded();

    /**
     * Gets the viewer title.
     */
    public String getTitle();

    /**
     * Returns whether a slice is selected.
     *
     * @return <code>true</code> if a slice is selected, otherwise <code>false</code>.
     */
    public boolean isSliceSelected();

    /**
     * Enables or disables slice selection.
     *
     * @param doEnableSliceSelect whether slice selection is enabled.
     */
    public void setSliceEnabled(boolean doEnableSliceSelect);

    /**
     * Refreshes the display of the image being displayed.
     */
    public void refreshDisplay();

    /**
     * Turns on or off the updating of any multi-planar reconstruction views of the image as it changes.
     *
     * @param enabled true to update the views.
     */
    public void enableMPRUpdates(boolean enabled);

    /**
     * Sets the image for this viewer.
     *
     * @param workingImage the image.
     */
    public void setImage(ReadableImage workingImage);

    /**
     * Tells the viewer whether the tool now running saves its results to disk rather than to the viewer.
     * The viewer shows whatever image it is given either way, so by default it ignores this.
     *
     * @param saveToDisk true while such a tool runs.
     */
    public default void setSaveToDisk(boolean saveToDisk)
    {
    }

    /**
     * Locks or unlocks the regions of interest shown, so that the user can't change them while a tool
     * works on them. A viewer that doesn't edit regions of interest ignores this.
     *
     * @param locked true to lock them.
     */
    public default void setROIsLocked(boolean locked)
    {
    }
}
