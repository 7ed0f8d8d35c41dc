package com.velsavia.multisliceimage.roi;

import java.awt.Component;
import java.util.List;

/**
 * A frame that shows an image with ROIs, to which tools add the ROIs they make, and from which
 * they take the ROIs drawn.
 */
public interface CanAddROIToFrame
{
	/**
	 * Adds ROIs to the image.
	 *
	 * @throws ROIException if they can't be added.
	 */
	void addROIs(List<ROI> rois) throws ROIException;

	/**
	 * Returns the ROIs of the image.
	 *
	 * @throws ROIException if there is no image.
	 */
	List<ROI> getROIs() throws ROIException;

	/**
	 * Returns the ROIs of a slice of the image.
	 */
	List<ROI> getROIs(int sliceIndex);

	/**
	 * Returns the selected slice, or null.
	 */
	Integer getSelectedSlice();

	/**
	 * Returns true if the image has ROIs.
	 *
	 * @throws ROIException if there is no image.
	 */
	boolean hasCurrentROIs() throws ROIException;

	/**
	 * Removes the ROIs of the image, asking first if they should be saved.
	 *
	 * @param component   the component over which to ask.
	 * @param discardOnly if true, the ROIs are discarded without asking.
	 * @return false if the user cancelled.
	 */
	boolean unloadROIs(Component component, boolean discardOnly);
}
