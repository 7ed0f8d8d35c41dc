package com.velsavia.apps.jim;
import com.velsavia.display.DisplayableImage;
import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.dicom.Uid;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.DuplicateROIException;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.UIScaling;
import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer
{
    protected static final Color BACKGROUND_COLOUR = Color.BLACK;
    private static final Color TEXT_COLOUR = Color.WHITE;
    private static final Color BORDER_COLOUR = Color.WHITE;
    private static final Color SELECTED_BORDER_COLOUR = Color.RED;

    /**
     * The unscaled marker size.
     */
    private static final int BASE_MARKER_SIZE = 11;

    /**
     * The marker size, scaled for the user interface.
     */
    private static final int MARKER_SIZE = UIScaling.scaleOddInt(11);

    static final int MAX_PERCENT = 100;
    private static final double HALF_PIXEL = 0.5;

    /**
     * A slice used to apply the colour mapping with a fixed window.
     */
    final ViewableSlice slice;

    /**
     * The pixel data type in the image.
     */
    final PixelDataType pixelDataType;

    /**
     * The image histogram.
     */
    protected Histogram histogram = null;

    /**
     * The frame containing this image.
     */
    protected final ImageDisplayFrame displayFrame;

    /**
     * The width of the image in pixels.
     */
    private final int imageWidth;

    /**
     * The height of the image in pixels.
     */
    private final int imageHeight;

    /**
     * The depth of the image in pixels.
     */
    private final int depth;

    /**
     * The image pixel width.
     */
    private final float pixelWidth;

    /**
     * The image pixel height.
     */
    private final float pixelHeight;

    /**
     * The selected slice number, counting from 0.
     */
    protected Integer selectedSlice = null;

    /**
     * The index of the slice shown in the top left cell of the layout.
     */
    private int currentSliceIndex = 0;

    /**
     * The viewable slices of this image.
     */
    final ViewableSlice[] slices;

    /**
     * The minimum value for the image window.
     */
    double windowMin;

    /**
     * The maximum value for the image window.
     */
    double windowMax;

    /**
     * Whether the image is visible, rather than hidden.
     */
    boolean visible = true;

    /**
     * The containing ImageLayout, if the image is currently in one. Otherwise it's null.
     */
    ImageLayout layout;

    /**
     * One-line description of this image.
     */
    String description = "";

    /**
     * HTML-formatted description of this image.
     */
    String htmlDescription = "";

    /**
     * List of HTML description of slice parameters.
     */
    private String[] sliceHtmlDescriptions;

    /**
     * A list of pending ROIs.
     */
    List<ROI> pendingROIs = null;

    int imageIndex;

    /**
     * A counter.
     */
    final AtomicInteger counter = new AtomicInteger();

    /**
     * Whether anything has been modified since it was last saved.
     */
    private boolean modified = false;

    /**
     * The current image value, if any.
     */
    Double profileValue = null;

    /**
     * Get the slice index of the currently selected slice.
     *
     * @return the slice index of the currently selected slice, NOT the slice number. <br>
     * Returns null if no slice is selected, or the no slice in the image has the selected index.
     * @see #getCurrentSliceIndex()
     */
    @Override
    public Integer getSliceIndex()
    {
        if (this.selectedSlice != null &&
                this.selectedSlice >= 0 &&
                this.selectedSlice < this.getTotalNSlices())
            return this.selectedSlice;
        else
            return null;
    }

    /**
     * Get the window range for the currently selected slice or the whole image.
     *
     * @return a double[] containing the minimum and maximum window values, or null if there
     * is not a consistent window range for the image.
     */
    double[] getWindowRange()
    {
        // The result is null when the selected slice is out of range, and when no slice is
        // selected and the slices differ in window.
        double[] range = null;
        if (this.isSliceSelected())
        {
            int i = this.selectedSlice;
            if (i < this.getTotalNSlices() && i >= 0)
                range = new double[]{this.slices[i].windowMin, this.slices[i].windowMax};
        }
        else
        {
            if (this.hasUniformWindow())
                range = new double[]{this.slices[0].windowMin, this.slices[0].windowMax};
        }
        return range;
    }

    /**
     * Set the image window using the image histogram.
     *
     * @param redraw whether to apply the window to all slices, even when a slice is selected.
     */
    void setAutoWindow(boolean redraw)
    {
        double minVal, maxVal;
        // Colour channels span 0 to 255 and binary data spans 0 to 1, so no histogram is consulted
        // for those types.
        if (this.pixelDataType.isColourType())
        {
            minVal = 0.0;
            maxVal = 255.0;
        }
        else if (this.pixelDataType == PixelDataType.BINARY)
        {
            minVal = 0.0;
            maxVal = 1.0;
        }
        else
        {
            minVal = this.getPercentileValue(0.02);
            maxVal = this.getPercentileValue(0.98);
            // When the median is 0, the 98th percentile can also fall in the zero background and
            // leave a window with no width. The 99.9th percentile reaches further into the nonzero
            // tail.
            if (this.getPercentileValue(0.5) == 0.0)
                maxVal = this.getPercentileValue(0.999);

            // Integer data can only hold whole values, so the percentile bounds are rounded to the
            // nearest whole value.
            if (this.pixelDataType.isIntegerType() ||
                    this.pixelDataType == PixelDataType.UINT ||
                    this.pixelDataType == PixelDataType.LONG ||
                    this.pixelDataType == PixelDataType.ULONG)
            {
                minVal = Math.round(minVal);
                maxVal = Math.round(maxVal);
            }
            // Rounding can make min and max equal, for example 3.4 and 3.6 both become 3 or 4.
            // Widening by 1 keeps a nonzero window width, but only while that stays within the
            // histogram maximum for the data type.
            if (maxVal == minVal && this.histogram != null && maxVal < this.histogram.getHistoMax(this.pixelDataType))
                maxVal += 1.0;

        }
        this.setWindow(minVal, maxVal, redraw);
    }

    /**
     * Set the image window.
     *
     * @param minVal the new minimum value portrayed.
     * @param maxVal the new maximum value portrayed.
     */
    void setWindow(double minVal, double maxVal)
    {
        this.setWindow(minVal, maxVal, false);
    }

    /**
     * Set the image window.
     *
     * @param minVal the new minimum value portrayed.
     * @param maxVal the new maximum value portrayed.
     * @param redraw if true the window is applied to all slices, even when a slice is selected.
     */
    void setWindow(double minVal, double maxVal, boolean redraw)
    {
        this.windowMin = minVal;
        this.windowMax = maxVal;
        int nSlices = this.getTotalNSlices();
        // The image-level window is always stored. It is pushed to every slice when nothing is
        // selected, when redraw is set, or when the stored selection is past the last slice.
        // Otherwise only the selected slice takes it.
        if (this.selectedSlice == null || redraw || this.selectedSlice >= nSlices)
        {
            for (int slice = 0; slice < nSlices; slice++)
            {
                this.slices[slice].setWindow(minVal, maxVal);
            }
        }
        else
        {
            if (this.selectedSlice < nSlices)
                this.slices[this.selectedSlice].setWindow(minVal, maxVal);
        }
    }

    /**
     * Set an offset value for this image.
     *
     * @param offsetHorizontal the horizontal offset value.
     * @param offsetVertical   the vertical offset value.
     * @param redraw           whether to apply the offsets to all slices, even when a slice is selected.
     */
    void setWindowValues(final double offsetHorizontal,
                         final double offsetVertical,
                         final boolean redraw)
    {
        // round to a multiple of 1/131072
        final double lowerFloat = Math.round(offsetHorizontal * 131072.0) / 131072.0;
        final double upperFloat = Math.round(offsetVertical * 131072.0) / 131072.0;

        // With a valid selection and no redraw, only the selected slice moves. Otherwise every
        // slice gets the same offsets.
        if (this.isSliceSelected() && !redraw)
        {
            this.slices[this.selectedSlice].offsetX = lowerFloat;
            this.slices[this.selectedSlice].offsetY = upperFloat;
        }
        else
        {
            int nSlices = this.getTotalNSlices();
            for (int i = 0; i < nSlices; i++)
            {
                this.slices[i].offsetX = lowerFloat;
                this.slices[i].offsetY = upperFloat;
            }
        }
        this.updateWindowDisplay(false);
    }

    /**
     * Is a slice currently selected?
     *
     * @return true if a slice is currently selected.
     */
    boolean isSliceSelected()
    {
        return this.selectedSlice != null &&
                this.selectedSlice >= 0 &&
                this.selectedSlice < this.getTotalNSlices();
    }

    /**
     * Whether you can move the slice index by the specified number.
     *
     * @param increment the desired increment.
     * @return true if you can move the slice index by the specified number, without
     * going outside the range for the image.
     */
    boolean canMoveSlice(int increment)
    {
        int newIndex = this.currentSliceIndex;
        // The top-left index may reach the last slice, leaving the later cells of the layout
        // empty. For example, with 10 slices, from index 8 an increment of 1 is allowed but 2 is
        // not.
        return (this.currentSliceIndex + increment >= 0 &&
                (this.currentSliceIndex + increment < this.getTotalNSlices()));
    }

    /**
     * Move the current slice index by the specified number.
     *
     * @param increment the desired increment.
     * @return true if successful.
     */
    boolean moveSlice(int increment)
    {
        boolean result = false;
        if (this.canMoveSlice(increment))
        {
            this.currentSliceIndex += increment;
            result = true;
            if (this.layout != null)
            {
                // update the selected slice
                int nVisibleSlices = this.layout.getVisibleCount();

                // With one visible cell, the selection always follows the displayed slice, even if
                // nothing was selected before.
                if (nVisibleSlices == 1)
                    this.selectedSlice = this.currentSliceIndex;
                else if (this.selectedSlice != null)
                {
                    // only move the selection if there was something already selected
                    if (this.selectedSlice + increment < 0)
                        this.selectedSlice = 0;
                    else if (this.selectedSlice + increment >= this.getTotalNSlices())
                        this.selectedSlice = this.getTotalNSlices() - 1;
                    else
                        this.selectedSlice = this.selectedSlice + increment;
                }

                // Example: with 4 visible slices and the top-left index moving from 3 to 5, slices
                // 3 and 4 scroll off the start, and their ROIs are deselected.
                if (increment > 0)
                {
                    // deselect the slices that have moved off the start of the layout
                    for (int i = this.currentSliceIndex - increment; i < this.currentSliceIndex; i++)
                    {
                        this.slices[i].selectAllROIs(false, true);
                    }
                }
                else
                {
                    // deselect the slices that have moved off the end of the layout
                    for (int bottomSliceIndex = this.currentSliceIndex + nVisibleSlices;
                         bottomSliceIndex < this.currentSliceIndex + nVisibleSlices - increment;
                         bottomSliceIndex++)
                    {
                        // Slices past the end of the view may not exist near the last slice, so
                        // indices beyond the array are skipped. Moving forward needs no such test,
                        // because the indices there are all below the new current index.
                        if (bottomSliceIndex < this.slices.length)
                            this.slices[bottomSliceIndex].selectAllROIs(false, true);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get the slice index of the slice, if any, at the specified point.
     *
     * @param imagePoint a Point, indicating a point on the screen.
     * @return the slice index of the slice at the specified point. Slices are counted from 0.
     * @throws SliceOutOfRangeException if there is no slice at the specified point.
     */
    int sliceIndexAt(Point imagePoint)
            throws SliceOutOfRangeException
    {
        // A zero cell width or height would divide by zero below, so it counts as no slice at the
        // point.
        if (this.layout == null ||
                this.layout.getCellWidth() == 0 ||
                this.layout.getCellHeight() == 0)
            throw new SliceOutOfRangeException();
        int nRows = this.layout.getRowCount();
        int nCols = this.layout.getColumnCount();
        int sliceCol = 0, sliceRow = 0;
        int x = (int) imagePoint.getX();
        if (this.layout.getCellWidth() > 0)
            sliceCol = (x - this.layout.getOffsetX()) / this.layout.getCellWidth();
        // Integer division truncates toward zero, so a point up to one cell left of the layout
        // still gives column 0. For example, -40 / 100 is 0. The sign of the raw offset is checked
        // separately so such points are rejected rather than mapped to the first column.
        if (x - this.layout.getOffsetX() < 0 || sliceCol >= nCols)
            throw new SliceOutOfRangeException();

        int y = (int) imagePoint.getY();
        if (this.layout.getCellHeight() > 0)
            sliceRow = (y - this.layout.getOffsetY()) / this.layout.getCellHeight();
        // Same truncation rule as for columns: a point just above the layout would give row 0, so
        // the sign of the unscaled offset decides.
        if (y - this.layout.getOffsetY() < 0 || sliceRow >= nRows)
            throw new SliceOutOfRangeException();

        // Cells are numbered row by row from the top-left cell. For example, with 3 columns, row 1
        // and column 2 give offset 5, which is added to the index of the slice in the top-left
        // cell.
        int sliceOffset = sliceRow * nCols + sliceCol;
        int sliceIndex = sliceOffset + this.currentSliceIndex;
        if (sliceIndex < this.getTotalNSlices())
            return sliceIndex;
        throw new SliceOutOfRangeException();
    }

    /**
     * Get the image value at the specified (image) point and slice.
     *
     * @param imagePoint the point in the image to use.
     * @param sliceIndex the slice index to use.
     * @param mode       the semantics to apply when computing the value at this point.
     * @return the image pixel at the specified (image) point.
     * @throws SliceOutOfRangeException if the point is outside the range of the slice,
     *                                  or the slice index is outside the range of the image.
     */
    double getValueAt(final Point2D imagePoint, final int sliceIndex, final ComplexMode mode)
            throws SliceOutOfRangeException
    {
        if (sliceIndex < 0 || sliceIndex >= this.getTotalNSlices())
            throw new SliceOutOfRangeException();

        // Casting truncates toward zero, so coordinates between -1 and 0 become 0 and pass the
        // bounds test as the first row or column.
        int x = (int) imagePoint.getX();
        int y = (int) imagePoint.getY();
        if (x < 0 || x >= this.imageWidth || y < 0 || y >= this.imageHeight)
            throw new SliceOutOfRangeException();

        return this.slices[sliceIndex].getValue(x, y, mode);
    }

    /**
     * Get the raw image pixel at the specified (image) point and slice.
     *
     * @param imagePoint the point in the image to use.
     * @param sliceIndex the index of the slice to use.
     * @return the raw image pixel at the specified point and slice.
     * @throws SliceOutOfRangeException if the point is outside the range of the slice,
     *                                  or the slice is outside the range of the image.
     */
    Object getPixelAt(final Point2D imagePoint, final int sliceIndex)
            throws SliceOutOfRangeException
    {
        if (sliceIndex < 0 || sliceIndex >= this.getTotalNSlices())
            throw new SliceOutOfRangeException();

        int x = (int) imagePoint.getX();
        int y = (int) imagePoint.getY();
        if (x < 0 || x >= this.imageWidth || y < 0 || y >= this.imageHeight)
            throw new SliceOutOfRangeException();

        return this.slices[sliceIndex].getRawValue(x, y);
    }

    /**
     * Set the image pixel at the specified (image) point and slice.
     *
     * @param imagePixel the new image pixel.
     * @param imagePoint the point in the image to use.
     * @param sliceIndex the slice to use.
     * @throws SliceOutOfRangeException if the point is outside the range of the slice,
     *                                  or the slice is outside of the range for the image.
     */
    void setPixelAt(final Object imagePixel, final Point2D imagePoint, final int sliceIndex)
            throws SliceOutOfRangeException
    {
        if (sliceIndex < 0 || sliceIndex >= this.getTotalNSlices())
            throw new SliceOutOfRangeException();

        int x = (int) imagePoint.getX();
        int y = (int) imagePoint.getY();
        if (x < 0 || x >= this.imageWidth || y < 0 || y >= this.imageHeight)
            throw new SliceOutOfRangeException();

        this.slices[sliceIndex].setPixel(imagePixel, x, y);
    }

    /**
     * Get a rectangular array of values from the image.
     *
     * @param sliceIndex the index of the slice to use.
     * @param x1         the x-coordinate of the top left corner of the region to be considered.
     * @param y1         the y-coordinate of the top left corner of the region to be considered.
     * @param width      the width of the region to be considered
     * @param height     the height of the region to be considered
     * @param mode       the complex mode to use for complex data.
     * @return an array of pixel intensities.
     * @throws SliceOutOfRangeException if the sliceIndex is out of range.
     */
    private double[] getValuesAt(int sliceIndex, int x1, int y1, int width, int height, ComplexMode mode)
            throws SliceOutOfRangeException
    {
        if (sliceIndex < 0 || sliceIndex >= this.getTotalNSlices())
            throw new SliceOutOfRangeException();

        return this.slices[sliceIndex].getValues(x1, y1, width, height, mode);
    }


    /**
     * Is the selected slice currently visible?
     *
     * @return true if the selected slice is currently visible.
     */
    boolean isSelectedSliceVisible()
    {
        // Example: with the top-left index 4 and 6 visible cells, slices 4 to 9 count as visible.
        return (this.isSliceSelected() &&
                this.selectedSlice >= this.currentSliceIndex &&
                this.selectedSlice < this.currentSliceIndex + this.getVisibleSliceCount());
    }

    /**
     * Get the index of the current slice.
     *
     * @return the index of the current slice.
     */
    int getCurrentSliceIndex()
    {
        return this.currentSliceIndex;
    }

    /**
     * Select slice ROI at point.
     *
     * @param point       a Point where a slice is thought to lie
     * @param multiSelect whether multiselection is enabled
     * @param syncSlices  whether slice selection is synchronized
     * @param syncGroups  whether ROI group selection is synchronized
     * @return true if a slice ROI was selected at the specified point
     */
    boolean selectROIAt(final Point point, final boolean multiSelect, final boolean syncSlices, final boolean syncGroups)
    {
        boolean result = false;
        for (int slice = this.currentSliceIndex;
             slice < this.currentSliceIndex + this.getVisibleSliceCount() && slice < this.getTotalNSlices();
             slice++)
        {
            Point2D sliceRelativePoint;
            try
            {
                sliceRelativePoint = this.getSliceRelativePoint(point, slice);
            }
            catch (NoSliceSelectedException e)
            {
                // With no slice-relative point, a point far outside any slice is used. The slice
                // still takes part in this pass, but nothing can lie under the point.
                sliceRelativePoint = new Point2D.Double(Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
            List<ROI> selected = this.slices[slice].selectROIAt(
                    new Point((int) sliceRelativePoint.getX(), (int) sliceRelativePoint.getY()),
                    multiSelect, syncSlices, syncGroups);

            if (selected.size() > 0)
            {
                if (!multiSelect)
                {
                    // deselect all the other slices
                    for (int sliceNumber = this.currentSliceIndex;
                         sliceNumber < this.currentSliceIndex + this.getVisibleSliceCount() &&
                                 sliceNumber < this.getTotalNSlices();
                         sliceNumber++)
                    {
                        if (sliceNumber != slice)
                            this.slices[sliceNumber].selectAllROIs(false, syncSlices);
                    }
                }
                // propagate the ROI group selection to other slices
                this.propagateGroupState(selected);
            }

            // the result is true if a slice ROI was selected on any of the slices
            result |= selected.size() > 0;
        }
        return result;
    }

    /**
     * Select (or deselect) all slice ROIs.
     *
     * @param select     whether the slices should be selected or not.
     * @param syncGroups whether ROI group selection is synchronized
     * @return true if any ROIs changed state as a result of this call.
     */
    boolean selectAllROIs(boolean select, boolean syncGroups)
    {
        boolean result = false;
        // If selectedSlice is past the last slice, no slice index matches it, so every slice is
        // deselected.
        if (this.selectedSlice != null && select)
        {
            // select all ROIs on all slices, but ensure that only the selected slice is selected
            for (int slice = 0; slice < this.getTotalNSlices(); slice++)
            {
                List<ROI> selected;
                if (slice == this.selectedSlice)
                    selected = this.slices[slice].selectAllROIs(true, syncGroups);
                else
                    selected = this.slices[slice].selectAllROIs(false, syncGroups);
                // selectAllROIs is called before the OR is evaluated, so short-circuiting never
                // skips a slice.
                result = result || selected.size() > 0;
                this.propagateGroupState(selected);
            }
        }
        else
        {
            // propagate the selection to all slices
            for (int slice = 0; slice < this.getTotalNSlices(); slice++)
            {
                List<ROI> selected = this.slices[slice].selectAllROIs(select, syncGroups);
                result = result || selected.size() > 0;
                this.propagateGroupState(selected);
            }
        }
        this.displayFrame.refreshFrame(true);
        return result;
    }

    /**
     * Step through the selection of the selected slice.
     *
     * @param nSteps       the number of ROIs to step the selection by.
     * @param fromSetSlice true if the request to step comes from setting the slice.
     *
     * @return true if any ROIs changed state.
     */
    boolean stepSelection(int nSteps, boolean fromSetSlice)
    {
        boolean result = false;
        if (this.isSliceSelected())
        {
            List<ROI> selected = this.slices[this.selectedSlice].stepSelection(nSteps, fromSetSlice);
            this.propagateGroupState(selected);
            result = selected.size() > 0;
        }
        return result;
    }

    /**
     * Synchronize the state of the front end of the display with changed group state.
     *
     * @param roi the ROI whose state has been changed.
     */
    void applyROIState(ROI roi)
    {
        List<ROI> roiList = new LinkedList<>();
        roiList.add(roi);
        this.propagateGroupState(roiList);
    }

    /**
     * Propagate the state of the specified ROI group to all ROIs that are in the same group.
     *
     * @param rois a list of ROIs. Those that are in the same group will need synchronizing.
     */
    private void propagateGroupState(List<ROI> rois)
    {
        for (ROI roi : rois)
        {
            Uid groupUid = roi.getGroupUid();
            if (groupUid != null)
            {
                // this ROI is in an ROI group
                ROIState newState = roi.getState();
                // Every group member matches, including the originating ROI itself, so its own
                // slice is redrawn too. The cost is the number of changed ROIs times all ROIs in
                // the image.
                for (ROI groupROI : this.getROIs())
                {
                    if (groupUid.equals(groupROI.getGroupUid()))
                    {
                        groupROI.setState(newState);
                        //redraw the slice that has this in it
                        int roiSlice = groupROI.getSlice();
                        this.displayFrame.setSliceAndRedraw(roiSlice, true);
                    } // if
                } // for
            } // if
        } // for
    } // propagateGroupState()

    /**
     * Select all ROIs that are connected to the supplied ROI by intersecting ROIs in adjacent slices.
     *
     * @param roi             the ROI connected ROIs will be found for.
     * @param alreadySelected a list of ROIs already selected - this method will not select these ROIs.
     * @param worker          the MonitorWorker used to check for cancellation of this query.
     * @return the group of selected ROIs, including those already selected.
     */
    List<ROI> selectConnectedROIs(ROI roi, List<ROI> alreadySelected, MonitorWorker worker)
    {
        // This is a depth-first search through neighbouring slices. Each newly found ROI is set to
        // SELECTED before recursing, so the isSelected test stops any ROI from being visited
        // twice. alreadySelected is changed in place and also returned. The recursion depth grows
        // with the length of the chain of connected ROIs.
        List<ROI> justSelected = new LinkedList<>();

        int slice = roi.getSlice();
        if (slice - 1 >= 0)
        {
            // find all ROIs in the previous slice that intersect with the ROI
            for (ROI selectMe : this.slices[slice - 1].getROIs())
            {
                if (!selectMe.isSelected() &&                // not already selected
                        !alreadySelected.contains(selectMe) && // not for this selection episode
                        roi.intersects(selectMe))            // intersects with the originating ROI
                {
                    selectMe.setState(ROIState.SELECTED);    // select it
                    justSelected.add(selectMe);              // add to list
                }
            } // for

            if (worker != null)
                worker.checkCancelled("Selecting in slice " + Integer.toString(slice));
        }

        if (slice + 1 < this.getTotalNSlices())
        {
            // find all ROIs in the next slice that intersect with the ROI
            for (ROI selectMe : this.slices[slice + 1].getROIs())
            {
                if (!selectMe.isSelected() &&                // not already selected
                        !alreadySelected.contains(selectMe) && // not from this selection episode
                        roi.intersects(selectMe))            // intersects with the originating ROI
                {
                    selectMe.setState(ROIState.SELECTED);    // select it
                    justSelected.add(selectMe);              // add to list
                }
            } // for

            if (worker != null)
                worker.checkCancelled("Selecting in slice " + Integer.toString(slice + 2));
        }

        // The new ROIs must be added before recursing, so deeper calls do not select them again.
        alreadySelected.addAll(justSelected);

        for (ROI selectMe : justSelected)
        {
            alreadySelected = this.selectConnectedROIs(selectMe, alreadySelected, worker);
        } // for

        // propagate the group state change across all slices
        this.propagateGroupState(alreadySelected);

        return alreadySelected;
    } // selectConnectedROIs()

    /**
     * Get a list of all non-deleted ROIs in this image.
     *
     * @return a list of all non-deleted ROIs in this image.
     */
    @Override
    public List<ROI> getROIs()
    {
        List<ROI> result = new LinkedList<>();
        int totalNSlices = this.getTotalNSlices();
        for (int slice = 0; slice < totalNSlices; slice++)
        {
            result.addAll(this.slices[slice].getROIs());
        }
        return result;
    } // getROIs()

    /**
     * Get a list of all non-deleted ROIs in the specified slice.
     *
     * @param sliceIndex the index of the slice to be considered.
     * @return a list of all non-deleted ROIs in the specified slice.
     */
    List<ROI> getSliceROIs(int sliceIndex)
    {
        return this.slices[sliceIndex].getROIs();
    }

    /**
     * Get a list of all deleted ROIs.
     *
     * @return a List of all deleted ROIs.
     */
    public List<ROI> getAllDeletedROIs()
    {
        List<ROI> result = new LinkedList<>();
        int totalNSlices = this.getTotalNSlices();
        for (int slice = 0; slice < totalNSlices; slice++)
        {
            result.addAll(this.slices[slice].getDeletedROIs());
        }
        return result;
    }

    /**
     * Get all selected ROIs in this image.
     *
     * @return a (possibly empty) list of selected ROIs in this image.
     */
    List<ROI> getAllSelectedROIs()
    {
        List<ROI> result = new LinkedList<>();
        for (int slice = 0; slice < this.getTotalNSlices(); slice++)
        {
            result.addAll(this.getSliceSelectedROIs(slice));
        }
        return result;
    }

    /**
     * Get all selected (non-deleted) ROIs in the specified slice.
     *
     * @param sliceIndex the index of the slice to be considered.
     * @return a (possibly empty) list of non-deleted selected ROIs in the specified slice.
     */
    List<ROI> getSliceSelectedROIs(int sliceIndex)
    {
        return this.slices[sliceIndex].getSelectedROIs();
    }

    /**
     * Get all the (non-deleted) ROIs in the selected slice.
     *
     * @return a (possibly empty) list of the ROIs in the selected slice,
     * or null if no slice is selected.
     */
    List<ROI> getSelectedSliceROIs()
    {
        if (this.isSliceSelected())
            return this.getSliceROIs(this.selectedSlice);
        else
            return null;
    }

    /**
     * Get all selected ROIs that are marked as deleted in this image.
     *
     * @return a (possibly empty) list of selected ROIs that are marked as deleted in this image.
     */
    List<ROI> getAllSelectedDeletedROIs()
    {
        List<ROI> result = new LinkedList<>();
        for (int slice = 0; slice < this.getTotalNSlices(); slice++)
        {
            result.addAll(this.slices[slice].getSelectedDeletedROIs());
        }
        return result;
    }

    /**
     * Does this image have any ROIs at all?
     *
     * @return true if this image has any ROIs at all.
     */
    boolean hasAnyROIs()
    {
        int totalNSlices = this.getTotalNSlices();
        for (int slice = 0; slice < totalNSlices; slice++)
        {
            if (this.slices[slice].hasAnyROIs())
                return true;
        }
        return false;
    }

    /**
     * Does this image have any ROIs at all?
     *
     * @return true if this image has any ROIs.
     */
    boolean hasROIsInAnySlice()
    {
        int totalNSlices = this.getTotalNSlices();
        for (int slice = 0; slice < totalNSlices; slice++)
            if (this.slices[slice].hasROIs())
                return true;
        return false;
    }

    /**
     * Get the ROI handle at the specified point.
     *
     * @param imagePoint the point to test.
     * @return the handle at the specified point, or null if no handle is at that point.
     */
    Handle getHandleAt(final Point imagePoint)
    {
        // A point outside every cell, or with no slice-relative position, gives null rather than
        // an exception.
        try
        {
            int sliceIndex = this.sliceIndexAt(imagePoint);
            Point2D sliceRelativeCoords = this.getSliceRelativePoint(imagePoint, sliceIndex);
            return this.slices[sliceIndex].getHandleAt(
                    new Point((int) sliceRelativeCoords.getX(), (int) sliceRelativeCoords.getY()));
        }
        catch (NoSliceSelectedException nssEx)
        {
            return null;
        }
        catch (SliceOutOfRangeException e)
        {
            return null;
        }
    }

    /**
     * Get the number of visible slices.
     *
     * @return the number of visible slices.
     */
    int getVisibleSliceCount()
    {
        // The count is 0 when the image is not in a layout.
        int nVisibleSlices = 0;
        if (this.layout != null)
            nVisibleSlices = this.layout.getVisibleCount();
        return nVisibleSlices;
    }

    /**
     * Does this ViewableImage have a uniform window - i.e. do all slices have the same window?
     *
     * @return true if all slices have the same window.
     */
    boolean hasUniformWindow()
    {
        // At least one slice is needed, since slice 0 is read unconditionally.
        double min = this.slices[0].windowMin;
        double max = this.slices[0].windowMax;
        int nSlices = this.getTotalNSlices();
        for (int i = 1; i < nSlices; i++)
        {
            if (this.slices[i].windowMin != min || this.slices[i].windowMax != max)
                return false;
        }
        return true;
    }

    /**
     * Set the colour mapping for this image.
     *
     * @param mapping the colour mapping to apply.
     * @param redraw  whether to immediately redraw the image.
     */
    void setColourMapping(ColourMapping mapping, boolean redraw)
    {
        int nSlices;
        // apply the same mapping to all slices
        this.slice.setColourMapping(mapping, redraw);
        // The shared slice always keeps a fixed window of 0 to 1, whatever the image window is.
        this.slice.setWindow(0.0, 1.0, redraw);

        nSlices = this.getTotalNSlices();
        for (int i = 0; i < nSlices; i++)
        {
            this.slices[i].setColourMapping(mapping, redraw);
            // Each slice's own window is reapplied so the new mapping is rendered with it.
            this.slices[i].setWindow(this.slices[i].windowMin, this.slices[i].windowMax, redraw);
        }
    }

    /**
     * Refresh all the window levels.
     *
     * @param showMessage passed on to each slice when its window is set.
     * @param complexMode the complex mode - this may be needed for complex images.
     */
    void refreshWindow(boolean showMessage, ComplexMode complexMode)
    {
        int nSlices = this.getTotalNSlices();
        for (int i = 0; i < nSlices; i++)
        {
            // For complex data shown as phase, the window is fixed at -pi to pi. The stored window
            // is used otherwise.
            if (this.pixelDataType.isComplex() && complexMode == ComplexMode.PHASE)
                this.slices[i].setWindow(-Math.PI, Math.PI, showMessage);
            else
                this.slices[i].setWindow(this.slices[i].windowMin, this.slices[i].windowMax, showMessage);
        }
    }

    /**
     * Get the HTML-formatted description of the slice.
     *
     * @return A description of the slice, formatted in HTML
     * for display in a JLabel.
     */
    String getHtmlDescription()
    {
        // The prefix makes a JLabel render the text as HTML.
        return "<html>" + this.htmlDescription;
    }

    /**
     * Get a textual description of this image.
     *
     * @return a description of this image
     */
    String getDescription()
    {
        return this.description;
    }

    /**
     * Get an HTML-formatted description of the current slice.
     *
     * @return an HTML-formatted description of current slice.
     */
    String getSliceHtmlDescription()
    {
        if (this.isSliceSelected())
        {
            // When there are more slices than depth positions, descriptions exist per position and
            // repeat for each block of depth slices. For example, with depth 10, slice 23 uses
            // description 3.
            if (this.getTotalNSlices() > this.depth)
                return "<html>" + this.sliceHtmlDescriptions[this.selectedSlice % this.depth];
            else
                return "<html>" + this.sliceHtmlDescriptions[this.selectedSlice];
        }
        else
            return "<html>No slice selected.";
    }

    /**
     * Add an ROI to the specified slice.
     *
     * @param roi          the ROI to be added.
     * @param forceAdd     whether to mark the image as modified.
     * @throws DuplicateROIException if the ROI is identical to one that has already been added, unless it is deleted.
     * @throws ROIException          if no slice is selected for an ROI without a slice,
     *                               or the ROI is outside the range of the slice number.
     */
    void addROI(ROI roi, boolean forceAdd)
            throws DuplicateROIException, ROIException
    {
        int sliceIndex = roi.getSlice();
        // A negative slice number marks an ROI with no slice yet. It then takes the currently
        // selected slice, which is only range-checked against the top below.
        if (sliceIndex < 0)
        {
            if (this.selectedSlice == null)
                throw new ROIException("you must select a slice first");
            else // assign the roi to the selected slice
                sliceIndex = this.selectedSlice;
        }

        if (sliceIndex >= this.getTotalNSlices())
            throw new ROIException("slice number for ROI is outside the range for this image");

        // clear any overlays on this slice
        this.clearSliceOverlay(sliceIndex);

        // An identical live ROI is an error. A deleted copy is allowed through to the next check
        // instead.
        if (this.slices[sliceIndex].containsROI(roi) && !roi.isDeleted()) // ok to add a deleted ROI
            throw new DuplicateROIException();

        // don't add deleted ROI if ROI already on this slice - note duplicates already ruled out above
        if (roi.isDeleted() &&
                (this.slices[sliceIndex].containsROI(roi) || this.slices[sliceIndex].containsDeletedROI(roi)))
            return;

        // The slice is only written back once every check has passed, so a rejected ROI keeps its
        // original slice number.
        roi.setSlice(sliceIndex);

        boolean intensityCorrection = false;
        boolean splineInterpolation = false;
        if (this.displayFrame instanceof MainDisplayFrame)
        {
            intensityCorrection = ((MainDisplayFrame) this.displayFrame).isPreservingIntensity();
            splineInterpolation = ((MainDisplayFrame) this.displayFrame).isInterpolatingOutline();
        }
        this.slices[sliceIndex].addROI(roi,
                this.pixelWidth,
                this.pixelHeight,
                intensityCorrection,
                splineInterpolation);
        // loadROIs passes false, so loading from a file does not mark the image as modified. User
        // edits and pastes pass true.
        if (forceAdd)
            this.modified = true;
    }

    /**
     * Paste ROIs onto a particular slice.
     *
     * @param roiList    the list of ROIs (each with assigned slice number) to paste.
     * @param sliceIndex the slice index to paste the ROIs onto.
     * @return the list of ROIs that were successfully added.
     * @throws ROIException if any of the ROIs to be pasted are outside this image slice.
     * @throws CancelledException that may be thrown if the user requests that pasting is cancelled
     *                            when there is a duplicate ROI.
     */
    List<ROI> pasteROIsToSlice(List<ROI> roiList, int sliceIndex)
            throws ROIException, CancelledException
    {
        List<ROI> result = new LinkedList<>();
        if (roiList != null)
        {
            for (ROI roi : roiList)
            {
                try
                {
                    // Copies are added, so the ROIs in roiList keep their own slice numbers.
                    ROI roiCopy = roi.getCopy();
                    roiCopy.setSlice(sliceIndex);
                    this.addROI(roiCopy, true);
                    result.add(roiCopy);
                }
                catch (DuplicateROIException dre_ex)
                {
                    Object[] options = {"OK", "Cancel further pastes"};
                    int reply = JOptionPane.showOptionDialog(this.displayFrame,
                            "Slice " + (sliceIndex + 1) + " already contains an identical ROI. An ROI has not been added.",
                            "Note!",
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            options,
                            options[0]);
                    // Option index 1 is "Cancel further pastes". Choosing "OK" (0) or closing the
                    // dialog (-1) continues with the next ROI.
                    switch (reply)
                    {
                        case 1: // cancel further pastes
                            // The exception carries the ROIs added so far, so a caller can keep
                            // the partial result.
                            throw new CancelledException("paste cancelled", result);
                        default: // continue with other pastes
                            break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Paste ROIs onto a range of slices.
     *
     * @param roiList      the list of ROIs (each with assigned slice number) to paste. The ROIs pasted are copies.
     * @param firstSliceIndex the first slice index to paste the ROIs onto (indexing starts from 0).
     * @param lastSliceIndex the last slice index to paste the ROIs onto (indexing starts from 0).
     * @throws ROIException if any of the ROIs to be pasted are outside this image slice.
     * @throws CancelledException that may be thrown if the user requests that pasting is cancelled
     *                            when there is a duplicate ROI.
     * @return the list of ROIs that were successfully added. These are copies of the ROIs in roiList,
     * with new slice numbers.
     */
    List<ROI> pasteROIsToSlices(List<ROI> roiList, int firstSliceIndex, int lastSliceIndex)
            throws ROIException, CancelledException
    {
        List<ROI> result = new LinkedList<>();
        // A null roiList makes every pass add nothing, and the result is empty.
        for (int i = firstSliceIndex; i <= lastSliceIndex; i++)
            if (roiList != null)
            {
                for (ROI roi : roiList)
                {
                    try
                    {
                        ROI roiCopy = roi.getCopy();
                        roiCopy.setSlice(i);
                        this.addROI(roiCopy, true);
                        result.add(roiCopy);
                    }
                    catch (DuplicateROIException dre_ex)
                    {
                        Object[] options = {"OK", "Cancel further pastes"};
                        int reply = JOptionPane.showOptionDialog(this.displayFrame,
                                "Slice " + (i + 1) + " already contains an identical ROI. An ROI has not been added.",
                                "Note!",
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null,
                                options,
                                options[0]);
                        switch (reply)
                        {
                            case 1: // cancel further pastes
                                // The carried list holds the ROIs added on all slices up to this
                                // point in the range.
                                throw new CancelledException("paste cancelled", result);
                            default: // continue with other pastes
                                break;
                        }
                    }
                }
            }

        return result;
    }

    /**
     * Paste the supplied list of ROIs to all slices.
     *
     * @param roiList the list of ROIs to paste.
     * @return the list of ROIs that were successfully added.
     * @throws ROIException if any of the ROIs to be pasted are outside this image slice.
     */
    List<ROI> pasteROIsToAllSlices(List<ROI> roiList)
            throws ROIException
    {
        List<ROI> result = new LinkedList<>();
        int nSlices = this.getTotalNSlices();
        try
        {
            for (int s = 0; s < nSlices; s++)
            {
                // Each slice's result is added only after that slice finishes. If a slice is
                // cancelled, its partial list comes from the exception instead.
                List<ROI> sliceResult = this.pasteROIsToSlice(roiList, s);
                result.addAll(sliceResult);
            }
        }
        catch (CancelledException cEx)
        {
            // pasting was cancelled, but still need to return previously pasted ROIs
            result.addAll((List<ROI>) cEx.getUserObject());
        }
        return result;
    }

    /**
     * Load ROIs from the specified XML file.
     *
     * @param file the File to load.
     * @return the number of ROIs loaded.
     * @throws ROIException if there was a problem loading the ROIs.
     * @throws IOException  if there was a problem reading the file, or if one or more ROIs were
     *                      outside the slice range or the field of view of this image.
     */
    int loadROIs(File file)
            throws ROIException, IOException
    {
        List<ROI> lrois;
        int totalROIs = 0;
        try
        {
            lrois = ROI.getROIs(file, this.pixelWidth, this.pixelHeight, this.imageWidth, this.imageHeight);
        }
        catch (IOException ioEx)
        {
            throw ioEx;
        } // try to read XML to find ROIs

        boolean slicesOutOfRange = false;
        boolean roiOutsideFov = false;
        Rectangle2D.Double fov = new Rectangle2D.Double(0.0, 0.0, this.imageWidth, this.imageHeight);
        // A null list from the file means nothing to load, and it is not treated as an error.
        if (lrois == null)
        {
            return 0;
        }

        // The count drops for out-of-range and deleted ROIs only. ROIs rejected as duplicates and
        // radial dividers still count, whether or not they were added.
        totalROIs = lrois.size(); // number of ROIs to load (before checking for duplicates)
        // becomes 1 ("OK to All") once duplicates should no longer be reported
        int duplicateAction = JOptionPane.CLOSED_OPTION;

        // check that ROIs in the file are not out of range of this image
        int nSlices = this.getTotalNSlices();
        for (ROI roi : lrois)
        {
            int roiSlice = roi.getSlice();
            if (roiSlice < 0 || roiSlice >= nSlices)
            {
                slicesOutOfRange = true;
                totalROIs--;
                continue;
            }

            // A radial divider is not added as an ROI. It is dropped without notice unless the
            // radial divider dialog is showing.
            if (roi instanceof RadialDivider)
            {
                // this is a radial divider - it is only loaded if the radial divider dialog is open
                if (this.displayFrame != null && this.displayFrame instanceof MainDisplayFrame)
                {
                    MainDisplayFrame mdf = (MainDisplayFrame) this.displayFrame;
                    if (mdf.cardiacDialog != null && mdf.cardiacDialog.isVisible())
                    { // this is a radial divider, and the radial divider dialog is open, so add to that dialog
                        mdf.cardiacDialog.addRadialDivider((RadialDivider) roi, roiSlice);
                    }
                }
            }
            else
            {
                // not a radial divider
                try
                {
                    this.addROI(roi, false);
                    if (roi.isDeleted())
                        totalROIs--;

                    // The field-of-view test runs after the ROI has been added, so an ROI outside
                    // the image is kept but reported.
                    Rectangle2D roiBTR = roi.getBoundingRectangle(imageWidth, imageHeight, pixelWidth, pixelHeight);
                    // give a zero-size ROI a minimal extent so that the intersection test works
                    if (roiBTR.getWidth() == 0.0)
                        roiBTR.setRect(roiBTR.getX(), roiBTR.getY(), Float.MIN_VALUE, roiBTR.getHeight());
                    if (roiBTR.getHeight() == 0.0)
                        roiBTR.setRect(roiBTR.getX(), roiBTR.getY(), roiBTR.getWidth(), Float.MIN_VALUE);
                    if (!fov.intersects(roiBTR))
                        roiOutsideFov = true;
                }
                catch (DuplicateROIException e_dup_roi)
                {
                    if (duplicateAction != 1)
                    {
                        Object[] options = {"OK", "OK to All"};
                        // "OK" returns 0 and "OK to All" returns 1. Closing the dialog returns -1,
                        // so the next duplicate is reported again.
                        duplicateAction = JOptionPane.showOptionDialog(this.displayFrame,
                                "Duplicate ROI not added to slice " + (roiSlice + 1),
                                "ROI not added",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.INFORMATION_MESSAGE,
                                null,
                                options,
                                options[0]);
                    }
                } // ROI list exception
            } // not a radial divider
        }

        String message = null;
        if (slicesOutOfRange)
            message = "one or more ROIs were in slices outside the range for this image, and was not added";
        if (roiOutsideFov)
        {
            if (message != null)
                message = message + "\n";
            else
                message = "";
            message = message + "one or more ROIs is entirely outside the field of view and will not be visible";
        }
        // The exception is thrown after every valid ROI has already been added, so those ROIs stay
        // on the image and the count is not returned.
        if (slicesOutOfRange || roiOutsideFov)
            throw new IOException(message);
        else
            return totalROIs;
    } // loadROIs()

    /**
     * Delete the selected slice ROIs on all slices.
     */
    void deleteSelectedROIs()
    {
        for (int slice = 0; slice < this.getTotalNSlices(); slice++)
        {
            this.slices[slice].deleteSelectedROIs();
            this.clearSliceOverlay(slice);
        }
        this.modified = true;
    }

    /**
     * Delete the specified ROI from the dataset.
     *
     * @param roi the ROI to be deleted.
     */
    void deleteROI(ROI roi)
    {
        // The ROI's slice number must be a valid index into slices.
        this.slices[roi.getSlice()].deleteROI(roi);
        clearSliceOverlay(roi.getSlice());
        this.modified = true;
    }

    /**
     * Clear all ROIs.
     */
    void clearAllROIs()
    {
        int nSlices = this.getTotalNSlices();
        for (int slice = 0; slice < nSlices; slice++)
        {
            this.clearSliceROIs(slice);
        }
    }

    /**
     * Clear all ROIs on the specified slice.
     *
     * @param slice the index of the slice to be cleared, counting from 0.
     */
    void clearSliceROIs(int slice)
    {
        this.slices[slice].clearROIs();
        // also clear the cached overlay
        this.clearSliceOverlay(slice);
        this.modified = true;
    }

    /**
     * Clear overlays (forcing regeneration).
     */
    void clearAllOverlays()
    {
        int nSlices = this.getTotalNSlices();
        for (int slice = 0; slice < nSlices; slice++)
        {
            this.slices[slice].clearOverlay();
        }
    }

    /**
     * Clear the overlay on the specified slice
     *
     * @param slice the index of the slice to be cleared.
     */
    void clearSliceOverlay(int slice)
    {
        // Only the upper bound is checked, so an index past the end is ignored.
        if (slice < this.slices.length)
            this.slices[slice].clearOverlay();
    }

} // class ViewableImage
