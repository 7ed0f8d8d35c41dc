package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIEditAction;

import java.util.List;
import java.util.TreeSet;

/**
 * Supports undo of a ROI action in JIM.
 */
class UndoableAction
{

    /**
     * Construct an undoable action.
     *
     * @param editAction   The ROIEditAction to be undone.
     * @param originalROIs the original ROIs.
     * @param editedROIs   the edited ROIs.
     */
    UndoableAction(final ROIEditAction editAction,
                   final List<ROI> originalROIs,
                   final List<ROI> editedROIs)
    {
        // The lists are kept as given. Either may be null, which toString counts as zero ROIs.
        this.editAction = editAction;
        this.originalROIs = originalROIs;
        this.editedROIs = editedROIs;
        this.overPaintedPixels = null;
    } // constructor


    /**
     * Construct an undoable action for image painting.
     *
     * @param overPaintedPixels the pixels that were over-painted.
     */
    UndoableAction(final TreeSet<Pixel> overPaintedPixels)
    {
        // Paint actions carry only pixels, so both ROI getters return null for them.
        this.editAction = ROIEditAction.PAINT;
        this.overPaintedPixels = overPaintedPixels;
        this.originalROIs = null;
        this.editedROIs = null;
    } // constructor


    /**
     * Get the ROI edit action that can be undone by this UndoableAction.
     *
     * @return the ROI edit action to be used to undo the action.
     */
    ROIEditAction getEditAction()
    {
        return this.editAction;
    } // getEditAction()


    /**
     * Get the original ROIs.
     *
     * @return the original ROIs.
     */
    List<ROI> getOriginalROIs()
    {
        return this.originalROIs;
    } // getOriginalROIs()


    /**
     * Get the edited ROIs.
     *
     * @return the edited ROIs.
     */
    List<ROI> getEditedROIs()
    {
        return this.editedROIs;
    } // getEditedROIs()


    /**
     * Get the over-painted pixels.
     *
     * @return a set of over-painted pixels.
     */
    TreeSet<Pixel> getOverPaintedPixels()
    {
        return this.overPaintedPixels;
    } // getOverPaintedPixels()


    /**
     * Get the String representation of this object.
     *
     * @return a String of the form 'ROIEditAction XXX' where XXX is the edit action, followed by counts of the
     * affected pixels or ROIs.
     */
    public String toString()
    {
        // The PAINT branch requires a non-null pixel set. Only the ROI lists are checked for null.
        return "ROIEditAction " +
                this.editAction.toString() +
                (this.editAction == ROIEditAction.PAINT ?
                        "; #overPaintedPixels=" + this.overPaintedPixels.size() :
                        "; #originalROIs=" + (this.originalROIs == null ? "0" : Integer.toString(this.originalROIs.size())) +
                                "; #editedROIs=" + (this.editedROIs == null ? "0" : Integer.toString(this.editedROIs.size())));
    } // toString()


    // private fields

    /**
     * The edit action that can be undone.
     */
    private final ROIEditAction editAction;

    /**
     * The original ROIs.
     */
    private final List<ROI> originalROIs;

    /**
     * The edited ROIs.
     */
    private final List<ROI> editedROIs;

    /**
     * The pixels that were over-painted.
     */
    private final TreeSet<Pixel> overPaintedPixels;


}
