package com.velsavia.multisliceimage.roi;

import java.awt.Component;
import java.io.IOException;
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
	 *
	 * @throws ROIException if there is no image.
	 */
	List<ROI> getROIs(int sliceIndex) throws ROIException;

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
	/**
	 * Adds a ROI to the image.
	 *
	 * @return true if it was added.
	 */
	boolean addROI(ROI roi);

	/**
	 * Replaces ROIs by others, as one edit that can be undone.
	 *
	 * @throws ROIException if the ROIs can't be exchanged.
	 */
	void exchangeROIs(List<ROI> roisToRemove, List<ROI> roisToAdd, ROIEditAction action) throws ROIException;

	/**
	 * Shows ROIs that are not yet added; null shows the image's own ROIs.
	 */
	void previewROIs(List<ROI> pendingROIs);

	/**
	 * Returns the selected ROIs.
	 */
	List<ROI> getSelectedROIs();

	/**
	 * Returns the ROIs marked deleted.
	 *
	 * @throws ROIException if there is no image.
	 */
	List<ROI> getDeletedROIs() throws ROIException;

	/**
	 * Returns the ROIs of a slice marked deleted.
	 *
	 * @throws ROIException if there is no image.
	 */
	List<ROI> getDeletedROIs(int slice) throws ROIException;

	/**
	 * Masks a slice of the image with ROIs.
	 *
	 * @throws ROIException if the slice can't be masked.
	 */
	void maskImage(int sliceIndex, List<ROI> rois, MaskAction maskAction, double maskGaussianFWHM,
				   CombineMode combineMode) throws ROIException;

	/**
	 * Returns the ROIs as written to a ROI file.
	 *
	 * @throws IOException if they can't be written.
	 */
	byte[] getROIOutput() throws IOException;

	/**
	 * Locks or unlocks the ROIs against editing.
	 */
	void setROIsLocked(boolean lock);

	/**
	 * Shows the ROI toolkit.
	 */
	void showROIToolkit();

	/**
	 * Shows the busy cursors of ROI work.
	 */
	void busyCursorsForROIs();

	/**
	 * Removes the ROIs of the image, asking first if they should be saved.
	 *
	 * @return false if the user cancelled.
	 */
	boolean unloadROIs();

	/**
	 * Removes the ROIs of the image.
	 *
	 * @param discardOnly if true, the ROIs are discarded without asking.
	 * @return false if the user cancelled.
	 */
	boolean unloadROIs(boolean discardOnly);
}
