package com.velsavia.apps.jim;

import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.DuplicateROIException;
import com.velsavia.multisliceimage.roi.EditableOutlineROI;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.InteractionType;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIEditAction;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.multisliceimage.roi.VertexHandle;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Handles mouse events on the main panel of the display: creating, selecting, moving, rotating and
 * editing ROIs with the left mouse button.
 */
final class MainDisplayFrame$MainDisplayMouseListener implements MouseListener {
    /**
     * The display this listener acts on. All tool, selection and drag state is read from and kept
     * in it.
     */
    final MainDisplayFrame frame;

    MainDisplayFrame$MainDisplayMouseListener(final MainDisplayFrame frame) {
        this.frame = frame;
    }

    /**
     * Single left clicks advance the current interactive ROI tool. Double-clicks either finish an
     * ROI, reopen an irregular ROI at a vertex, or select all ROIs and change the displayed slice.
     * Clicks are ignored while no image is loaded.
     */
    @Override
    public void mouseClicked(final MouseEvent e) {
        final ViewableImage image = this.frame.getViewableImage();
        if (image == null) {
            return;
        }

        if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) { // it's a left-button click
            final Point p = e.getPoint();
            switch (e.getClickCount()) {
                case 1: // single click
                    if ((this.frame.roiToolkitDialog != null && this.frame.roiToolkitDialog.isVisible()) && this.frame.isInteractiveMode() && !this.frame.intensityPickMode && !this.frame.paintMode) // interactive, ROI Toolkit Dialog visible and neither pick nor paint mode enabled
                    {
                        if (this.frame.interactionType == InteractionType.CLICK_DRAG) {
                            this.frame.showStatus("click, hold and drag to define the line; Esc to cancel");
                        } else if (this.frame.interactionType == InteractionType.CLICK_TYPE) {
                            this.frame.showStatus("type text - press <Enter> to finish; Esc to cancel");
                            // add the label & get it back
                            try {
                                // The layout panel takes focus before text entry starts, so the
                                // keys typed next reach it.
                                this.frame.panelHolder.getLayoutPanel().requestFocus();
                                this.frame.prepareTextEntry();
                                if (image.addTextAt(this.frame,
                                        this.frame.panelHolder.getLayoutPanel().getGraphics(),
                                        e.getPoint(), false, (Character) null) != null) { // text creation succeeded
                                    this.frame.cancelROIAction();
                                    this.frame.showStatus("text added");
                                }
                            } catch (final ROIException ile) {
                                this.frame.cancelROIAction();
                                this.frame.showStatus("text creation failed: " + ile.getMessage());
                            } catch (final NoSliceSelectedException nsse) {
                                this.frame.cancelROIAction();
                                this.frame.showStatus("text creation failed: " + nsse.getMessage());
                            }
                        } else if (this.frame.interactionType == InteractionType.CLICK_POINTS) {
                            image.addClickedPoint(this.frame,
                                    this.frame.panelHolder.getLayoutPanel().getGraphics(),
                                    e.getPoint(),
                                    ((e.getModifiers() & MouseEvent.SHIFT_MASK) !=
                                            0),
                                    this.frame.roiToolkitDialog.isFilled());
                            this.frame.showStatus("double-click to finish; Esc to cancel");
                        } else if (this.frame.interactionType == InteractionType.ERASE) {
                            this.frame.showStatus("press and draw to erase; double-click to finish; Esc to cancel");
                        }
                    }
                    break;
                case 2: // double-click
                    if (this.frame.isInteractiveMode() && !this.frame.intensityPickMode && !this.frame.paintMode) // interactive and neither pick nor paint mode enabled
                    {
                        // The slice under the click is looked up first, so that a failed or
                        // cancelled finish can re-select that slice. A click outside the image
                        // returns before the interaction ROI is cleared.
                        int sliceIndex = -1;
                        try {
                            sliceIndex = image.getSliceIndexAt(p);
                        } catch (final SliceOutOfRangeException ex) {
                            if (this.frame.isInteractiveMode()) {
                                Beep.boop();
                                this.frame.showStatus("clicked outside the image - ignored");
                            }
                            return;
                        }
                        try {
                            if (this.frame.interactionType == InteractionType.CLICK_OUTLINE) {
                                final boolean fromEvent = true;
                                try {
                                    this.frame.busyCursors();
                                    this.frame.showStatus("computing ROI statistics ...");
                                    image.finishOutline(this.frame.getROIClass(), this.frame,
                                            this.frame.panelHolder.getLayoutPanel().getGraphics(), e.getPoint(),
                                            ((e.getModifiers() & MouseEvent.SHIFT_MASK) != 0),
                                            this.frame.roiToolkitDialog.isFilled(), fromEvent);
                                    this.frame.showStatus("ROI added; drag handles to reshape; shift-drag to rotate");
                                } catch (final ROIException ile) {
                                    this.frame.showError(ile.getMessage());
                                    this.frame.showStatus(ile.getMessage());
                                    this.frame.selectSlice(sliceIndex, false);
                                } catch (final NoSliceSelectedException nsse) {
                                    this.frame.showStatus("definition of ROI cancelled");
                                    this.frame.selectSlice(sliceIndex, false);
                                } catch (final CancelledException ce) {
                                    this.frame.showStatus("definition of ROI cancelled");
                                    this.frame.selectSlice(sliceIndex, false);
                                } finally {
                                    this.frame.readyCursors();
                                }
                            } else if (this.frame.interactionType == InteractionType.CLICK_POINTS) {
                                // Only an OpenSplineROI is finished as an open curve. Every other
                                // ROI class is closed when the points are finished.
                                final boolean closed = (this.frame.getROIClass() != OpenSplineROI.class);
                                final boolean fromEvent = true;
                                try {
                                    this.frame.busyCursors();
                                    this.frame.showStatus("computing ROI statistics ...");
                                    image.finishClickedPoints(this.frame, // our status and mouse listener
                                            this.frame.panelHolder.getLayoutPanel().getGraphics(), // the graphics object on which the contour is drawn
                                            e.getPoint(), // the user's last click position
                                            (e.getModifiers() & MouseEvent.SHIFT_MASK) !=
                                                    0,
                                            this.frame.roiToolkitDialog.isFilled(), // filled ROI
                                            closed, // true for a closed ROI
                                            fromEvent);
                                    this.frame.showStatus("ROI added; drag handles to reshape; shift-drag to rotate");
                                } catch (final ROIException ile) {
                                    this.frame.showError(ile.getMessage());
                                    this.frame.showStatus(ile.getMessage());
                                    this.frame.selectSlice(sliceIndex, false);
                                } catch (final CancelledException ce) {
                                    this.frame.showStatus("definition of ROI cancelled");
                                    this.frame.selectSlice(sliceIndex, false);
                                } finally {
                                    this.frame.readyCursors();
                                }
                            } else if (this.frame.interactionType == InteractionType.ERASE) {
                                this.frame.showStatus("erase finished");
                            }
                        } finally {
                            // The interaction ROI is cleared after every double-click finish,
                            // whether it succeeded, failed or was cancelled.
                            this.frame.setInteractionROI(null);
                        }
                    } else {
                        if ((this.frame.roiToolkitDialog != null && this.frame.roiToolkitDialog.isVisible())) // we're interacting with ROIs
                        {
                            // if there's only one ROI selected, it's an irregular ROI, and the double-click was on a vertex point then activate it
                            final List<ROI> rois = image.getROIs();
                            if (rois.size() == 1) {
                                final ROI iROI = rois.get(0);
                                if (iROI instanceof IrregularROI) {
                                    final IrregularROI irregularROI = (IrregularROI) iROI;
                                    // A CurvedLineROI is never reopened this way. Locked ROIs and
                                    // handles that are not vertices are also skipped.
                                    if (!(irregularROI instanceof CurvedLineROI)) {
                                        // double-click not on a CurvedLineRoi
                                        int sliceIndex = -1;
                                        try {
                                            sliceIndex = image.getSliceIndexAt(p);
                                        } catch (final SliceOutOfRangeException ex) {
                                            Beep.boop();
                                            this.frame.showStatus("double-click outside the image - ignored");
                                            return;
                                        }
                                        final Handle h = image.getHandleAt(e.getPoint());
                                        if (!this.frame.isROIsLocked() && h != null && h instanceof VertexHandle) {
                                            final VertexHandle vh = (VertexHandle) h;
                                            try {
                                                this.frame.busyCursors();
                                                this.frame.selectSlice(sliceIndex, true);
                                                // On success the ROI is taken off its slice and
                                                // becomes the interaction ROI for outline tracing.
                                                // The return keeps the select-all step below from
                                                // running.
                                                if (image.reopenIrregularROI(irregularROI, vh, this.frame)) { // it worked ok
                                                    // remove the ROI from the slice
                                                    image.slices[sliceIndex].removeROI(iROI);
                                                    // switch to outline contouring
                                                    this.frame.interactionType = InteractionType.CLICK_OUTLINE;
                                                    this.frame.setInteractionROI(iROI);
                                                    this.frame.showStatus("Irregular ROI opened; click to trace points; double-click to finish; Esc to cancel");
                                                    return; // make sure we don't fall through
                                                }
                                                // couldn't open the ROI, so fall back to selecting all ROIs
                                            } finally {
                                                this.frame.readyCursors();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // User has double-clicked away from a vertex, so select all ROIs.
                        if (this.frame.roiToolkitDialog != null && this.frame.roiToolkitDialog.isVisible()) {
                            // Linked displays are refreshed only when selectAll reports a change.
                            // Graphics attributes are updated either way.
                            if (image.selectAll(false, this.frame.roiToolkitDialog.isAllSlices())) {
                                this.frame.refreshLinked(true);
                            }
                            this.frame.updateGraphicsAttributes();
                        }

                        boolean singleSlicePlease = e.isShiftDown(); // display single slice if SHIFT key down
                        // When the current slice index is 1, the clicked slice is not displayed; a
                        // Shift double-click then sets the navigator back to index 0.
                        if (this.frame.getCurrentSliceIndex() != 1) {
                            image.displaySliceAt(e.getPoint(), this.frame.panelHolder.getLayoutPanel(), singleSlicePlease);
                        } else if (singleSlicePlease) {
                            this.frame.sliceNavigator.model.setIndex(0);
                        }
                        this.frame.refreshSliceDisplay(); // existing index will display new slices
                    }
                    break;
                default:
                    // do nothing if it's more than two clicks
            } // switch
        } // if left-button click
    } // mouseClicked()

    /**
     * The press is ignored when there is no image, in pick or paint mode, for buttons other than
     * the left, or while the ROI toolkit dialog is hidden. In interactive mode it starts the
     * current tool. Otherwise it grabs a handle, edits an outline vertex, changes the selection or
     * starts a drag rectangle.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        final ViewableImage image = this.frame.getViewableImage();
        if (image == null) {
            return;
        }

        if (this.frame.intensityPickMode || this.frame.paintMode) {
            return;
        }

        if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) { // not a left-button press
            return;
        }

        if (this.frame.roiToolkitDialog == null || !this.frame.roiToolkitDialog.isVisible()) {
            return; // not interacting with ROIs
        }

        // lastPoint is recorded only after the guards above, so a rejected press leaves it
        // unchanged. mouseReleased uses it as the start of the drag.
        this.frame.lastPoint = e.getPoint();

        if (this.frame.isInteractiveMode()) { // it's interactive mode
            switch (this.frame.interactionType) {
                case CLICK_DRAG:
                    try {
                        // continueLine false starts a new line at the press point. mouseReleased
                        // calls dragLine again with true to complete it.
                        image.dragLine(this.frame,
                                this.frame.panelHolder.getLayoutPanel().getGraphics(),
                                this.frame.lastPoint, // the passed-in paint point
                                this.frame.roiToolkitDialog.isFilled(), // filled ROI
                                false); // continueLine -- starting, so false

                        this.frame.showStatus("hold and drag to define; Esc to cancel");
                    } catch (final ROIException ile) {
                        this.frame.showError("could not create Line ROI: " + ile.getMessage());
                        this.frame.showStatus("could not create Line ROI");
                        return;
                    } catch (final CancelledException ce) {
                        this.frame.showStatus(ce.getMessage());
                        return;
                    }
                    break;
                case CLICK_OUTLINE:
                    image.traceOutline(this.frame.getROIClass(),
                            this.frame,
                            this.frame.panelHolder.getLayoutPanel().getGraphics(),
                            this.frame.lastPoint,
                            (e.getModifiers() & MouseEvent.SHIFT_MASK) !=
                                    0,
                            this.frame.roiToolkitDialog.isFilled());
                    this.frame.showStatus("double-click to finish; Esc to cancel");
                    return; // state remains unchanged
                case ERASE:
                    try {

                        final List<ROI> rois = image.getROIs(); // the selected ROIs
                        // Erasing starts only when the first selected ROI lies on the slice under
                        // the press; otherwise the press does nothing. A press outside any slice,
                        // or with no slice selected, only shows the instruction.
                        if (rois.size() > 0 && rois.get(0).getSlice() ==
                                image.getSliceIndexAt(this.frame.lastPoint)) { // the ROI is on the clicked slice
                            image.eraseAt(this.frame.panelHolder.getLayoutPanel().getGraphics(),
                                    this.frame.lastPoint,
                                    UIScaling.scaleInt(this.frame.roiToolkitDialog.getLineWidth()));
                            this.frame.showStatus("double-click to finish; Esc to cancel");
                            return; // state remains unchanged
                        }
                    } catch (final NoSliceSelectedException nsse) {
                        this.frame.showStatus("draw to erase the selected ROI; Esc to cancel");
                        return; // state remains unchanged
                    } catch (final SliceOutOfRangeException soore) {
                        this.frame.showStatus("draw to erase the selected ROI; Esc to cancel");
                        return; // state remains unchanged
                    }
                    break; // state remains unchanged
                default: // nothing to do!
            } // switch
        } else { // not interactive
            final boolean shiftDown = e.isShiftDown();
            final boolean controlDown = e.isControlDown();
            int sliceIndex = -1;
            try {
                sliceIndex = image.getSliceIndexAt(this.frame.lastPoint);
            } catch (final SliceOutOfRangeException ex) {
                return;
            }
            final List<ROI> rois = image.getROIs();
            // determine whether there was a handle under the mouse click
            Handle h = image.getHandleAt(this.frame.lastPoint);
            // Only selected ROIs on the clicked slice are searched. The first one whose handles
            // include h, compared by equals, owns it.
            if (h != null) { // close to a handle - find the selected ROI on this slice that owns it
                ROI handleROI = null;
                for (final ROI roi : rois) {
                    if (roi.getSlice() != sliceIndex) {
                        continue;
                    }
                    final Handle[] handles = roi.getHandles();
                    if (handles != null) {
                        for (final Handle handle : handles) {
                            if (h.equals(handle)) {
                                handleROI = roi;
                                break;
                            }
                        }
                    }
                    if (handleROI != null) {
                        break;
                    }
                }
                if (handleROI != null && !this.frame.isROIsLocked()) {
                    // Because && binds tighter than ||, the handle is grabbed for dragging when
                    // neither Shift nor Ctrl is held, or when the owning ROI is not in
                    // EDIT_OUTLINE state. Only a Shift or Ctrl press on an outline being edited
                    // goes on to delete or insert vertices.
                    if (!shiftDown && !controlDown || handleROI.getState() != ROIState.EDIT_OUTLINE) {
                        this.frame.lastHandle = h;
                        this.frame.lastROI = handleROI;
                        this.frame.showStatus("grabbed handle");
                        return;
                    }
                    // editing an outline: Shift-click deletes a vertex, Ctrl-click inserts vertices
                    final List<ROI> oldROIs = new LinkedList<>();
                    // The snapshot is cloned before the vertex change, so the undo record keeps
                    // the outline as it was. newROIs holds the same ROI object after the change.
                    oldROIs.add(handleROI.clone());
                    try {
                        // The cast relies on an ROI in EDIT_OUTLINE state being an
                        // EditableOutlineROI. With Shift held, deleteVertex is tried first.
                        // insertTwoVertices is tried only when Ctrl is held and either Shift is up
                        // or the deletion returned false.
                        if (shiftDown && ((EditableOutlineROI) handleROI).deleteVertex(h)
                                || controlDown && ((EditableOutlineROI) handleROI).insertTwoVertices(h)) {
                            final List<ROI> newROIs = new LinkedList<>();
                            newROIs.add(handleROI);
                            this.frame.roiToolkitDialog.addEditAction(ROIEditAction.EDIT_OUTLINE,
                                    oldROIs, newROIs);
                            try {
                                this.frame.busyCursors();
                                this.frame.selectSlice(sliceIndex, true);
                                if (shiftDown) {
                                    this.frame.showStatus("point deleted; Shift-click to delete; Ctrl-click to insert");
                                } else {
                                    this.frame.showStatus("point inserted; Shift-click to delete; Ctrl-click to insert");
                                }
                            } finally {
                                this.frame.readyCursors();
                            }
                            return;
                        }
                        Beep.boop();
                        if (shiftDown) {
                            this.frame.showStatus("cannot delete this point");
                            return;
                        }
                        this.frame.showStatus("cannot insert points");
                        return;
                    } catch (final ROIException ile) {
                        this.frame.showStatus(ile.getMessage());
                        this.frame.showError(ile.getMessage());
                        return;
                    }
                }
                // Reached when the ROIs are locked, or when no selected ROI on the clicked slice
                // owns the handle under the press. Both cases report the change as disabled and
                // grab nothing.
                this.frame.showStatus("ROI change disabled");
                this.frame.showError("you can't alter ROIs: another task is working with ROIs");
                return;
            }
            // not close to an ROI handle, so check for exterior regions
            if (this.frame.cardiacDialog != null && this.frame.cardiacDialog.isVisible()) {

                // check for exterior region handles
                final int nIntervals = image.getTotalNSlices();
                // Divider handles are looked up only when no ROI handle was under the press and
                // the cardiac dialog is showing. nIntervals is the total slice count of the image.
                final RadialDivider divider = this.frame.cardiacDialog.getDivider(sliceIndex,
                        nIntervals);
                if (divider != null) {
                    final int dividerIndex = this.frame.cardiacDialog.getDividerIndex(sliceIndex, nIntervals);
                    h = divider.getHandleUnder(this.frame.lastPoint, dividerIndex);
                    if (h != null) {
                        this.frame.showStatus("radial divider handle grabbed");
                    }
                }
            }
            if (h != null) { // close to a handle
                // A handle found here sets lastHandle but not lastROI.
                this.frame.lastHandle = h;
            } else { // no handle - check whether an ROI was selected
                try {
                    this.frame.busyCursors();
                    final boolean added = image.selectROIAt(this.frame.lastPoint,
                            shiftDown,
                            this.frame.roiToolkitDialog.isAllSlices(),
                            this.frame.roiToolkitDialog.isAddToSelection());
                    boolean deselectedAll = false;
                    // A press that selects nothing de-selects all ROIs. The display is redrawn
                    // only when one of these calls changed the selection.
                    if (!added) { // no ROI was selected at the click
                        deselectedAll = image.selectAll(false,
                                this.frame.roiToolkitDialog.isAllSlices()); // de-select them
                    }
                    if (added || deselectedAll) { // ROI under the click was added or deselected all
                        if (!this.frame.isROIsLocked()) {
                            this.frame.redraw();
                            this.frame.updateGraphicsAttributes();
                            this.frame.showStatus("selection changed");
                        } else {
                            this.frame.showError("you can't alter ROIs: another task is working with ROIs");
                            this.frame.showStatus("ROI change disabled");
                        }
                    } else { // selection unchanged, so check if we need to show a drag rectangle
                        final int nROIsOnSlice = image.getROIsOnSlice(sliceIndex).size();
                        // A drag rectangle is started only when the slice has ROIs. mouseReleased
                        // clears it when no handle was grabbed.
                        if (nROIsOnSlice > 0) { // some ROIs on slice
                            // start dragging a rectangle for selecting ROIs
                            image.updateDragRectangle(this.frame.lastPoint,
                                    this.frame.panelHolder.getLayoutPanel().getGraphics());
                        }
                    }
                } finally {
                    this.frame.readyCursors();
                }
            }
        } // non-interactive mode
    }

    /**
     * Only left-button releases are handled. In interactive mode this finishes the current tool
     * action. Otherwise it completes a vertex move, rotation or move of the selected ROIs, or
     * clears the drag rectangle.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        final ViewableImage image = this.frame.getViewableImage();
        if (image == null) {
            return;
        }

        if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) { // not a left-button release
            return;
        }
        final Point p = e.getPoint(); // current point

        if (this.frame.isInteractiveMode() && !this.frame.paintMode && !this.frame.intensityPickMode &&
                this.frame.interactionType != null) {
            switch (this.frame.interactionType) {
                case CLICK:
                    try {
                        // For Text, the release only prompts; the text itself is created by the
                        // single click in mouseClicked.
                        if (this.frame.roiClassToCreate == Text.class) {
                            this.frame.showStatus("type text - press <Enter> to finish; Esc to cancel");
                        } else if (this.frame.roiClassToCreate == Marker.class) {
                            final int sliceIndex = image.getSliceIndexAt(p);
                            int nCols = image.getNCols();
                            int nRows = image.getNRows();
                            // The marker is built at the image position of the release on that
                            // slice, and its slice index is set before it is added.
                            final ROI newMarker = Marker.getInstance(image.toImagePosition(p,
                                    sliceIndex),
                                    this.frame.roiToolkitDialog.isFilled(),
                                    nCols, nRows,
                                    image.getPixelXSize(),
                                    image.getPixelYSize(),
                                    this.frame.roiToolkitDialog.getColour(),
                                    ROIState.EDITABLE);
                            newMarker.setSlice(sliceIndex);
                            this.frame.addROI(newMarker);
                        } else if (this.frame.roiClassToCreate == ContourROI.class) {
                            this.frame.contourAtPoint(true); // perform the contour
                            // lastClickPoint is cleared once the contour has been requested.
                            this.frame.lastClickPoint = null; // forget the last click point
                        } else { // never get here
                            this.frame.showError("couldn't create " + this.frame.getROIClass().getSimpleName());
                            this.frame.showStatus("couldn't create " + this.frame.getROIClass().getSimpleName());
                            return;
                        }
                    } catch (final NoSliceSelectedException nsse) {
                        this.frame.showStatus("click mouse inside image");
                    } catch (final SliceOutOfRangeException soore) {
                        this.frame.showStatus("click mouse inside image");
                    } finally {
                        this.frame.readyCursors();
                        this.frame.setInteractionROI(null);
                    }
                    break;
                case CLICK_DRAG:
                    try {
                        image.dragLine(this.frame,
                                this.frame.panelHolder.getLayoutPanel().getGraphics(),
                                p, // the passed-in paint point
                                this.frame.roiToolkitDialog.isFilled(), // filled ROI
                                true); // continueLine -- started, so true
                    } catch (final ROIException ile) {
                        this.frame.cancelROIAction();
                        this.frame.showError("could not create Line ROI: " + ile.getMessage());
                        this.frame.showStatus("could not create Line ROI: " + ile.getMessage());
                    } catch (final CancelledException ce) {
                        this.frame.showStatus(ce.getMessage());
                    } finally {
                        this.frame.setInteractionROI(null);
                    }
                    break;
                case ERASE:
                    final List<ROI> oldRois = new LinkedList<>();
                    oldRois.add(this.frame.interactionROI);
                    final int interactionSlice = this.frame.interactionROI.getSlice(); // which slice the ROI was selected on
                    // The erase runs on a clone so the original stays intact for the equality
                    // test, for removal from its slice and for the undo record in oldRois. The
                    // interaction ROI must be non-null and an IrregularROI here.
                    final IrregularROI erasedROI = (IrregularROI) this.frame.interactionROI.clone();
                    // The clone is given the slice the original was selected on.
                    erasedROI.setSlice(interactionSlice);
                    final List<ROI> newROIs = image.eraseROIPoints(
                            erasedROI,
                            UIScaling.scaleInt(this.frame.roiToolkitDialog.getLineWidth()));
                    final boolean changed = !erasedROI.equals(this.frame.interactionROI);

                    // add the erased ROIs, replacing the erased one
                    if (changed) {
                        // The original is removed before its pieces are added. Each piece is added
                        // on its own, so a failing or duplicate piece is reported without stopping
                        // the rest.
                        image.slices[interactionSlice].removeROI(this.frame.interactionROI);
                        for (final ROI newROI : newROIs) {
                            try {
                                image.addROI(newROI, true);
                            } catch (final ROIException ile) {
                                this.frame.showError(ile.getMessage());
                            } catch (final DuplicateROIException dre) {
                                this.frame.showError("this slice contains an identical ROI; ROI not added");
                                this.frame.showStatus("ROI not added");
                            }
                        }
                        this.frame.roiToolkitDialog.addEditAction(ROIEditAction.ERASE,
                                oldRois,
                                newROIs);
                        this.frame.showStatus("ROI changed");
                    }

                    // Erasing can leave zero, one or several ROIs. Only a single survivor carries
                    // on as the interaction ROI; in every other case the interaction ROI is
                    // cleared.
                    if (newROIs == null || newROIs.size() != 1) {
                        this.frame.setInteractionROI(null);
                    }
                    if (newROIs != null) {
                        if (newROIs.size() == 1) {
                            // always retain selection status of erased ROI
                            newROIs.get(0).setState(this.frame.interactionROI.getState());
                            this.frame.interactionROI = newROIs.get(0);
                        }
                    }

                    this.frame.selectSlice(interactionSlice, true);
                    this.frame.updateGraphicsAttributes();
                    break;
                default:
                    // do nothing
            }
            // The interactive path resets lastPoint and returns here; lastHandle and lastROI are
            // left as they are.
            this.frame.lastPoint = null;
            return;
        }

        final List<ROI> rois = image.getROIs(); // get all the ROIs to be moved
        try {
            this.frame.busyCursors();
            // A move needs a handle grabbed at press time, a non-empty selection, and a release
            // point different from the press point. A press and release at the same point only
            // clears the drag rectangle. mousePressed sets lastPoint before it ever sets
            // lastHandle.
            if (this.frame.lastHandle != null &&
                    rois.size() > 0 &&
                    !this.frame.lastPoint.equals(p)) { // we were in a handle of an ROI, and dragged it to somewhere else
                final List<ROI> oldROIs = new LinkedList<>();
                for (final ROI roi : rois) {
                    // Each ROI is cloned before its state is changed, so the undo record keeps the
                    // original states. ROIs in EDIT_OUTLINE keep that state so outline editing
                    // carries on after the drag.
                    oldROIs.add(roi.clone());
                    if (roi.getState() !=
                            ROIState.EDIT_OUTLINE) // if we're editing outline we want to keep that state
                    {
                        roi.setState(ROIState.EDITABLE);
                    }
                }

                // A single vertex is moved only when the grabbed handle is a vertex of an ROI in
                // EDIT_OUTLINE state. Every other drag moves or rotates the whole selection.
                if (this.frame.lastHandle instanceof VertexHandle &&
                        this.frame.lastROI != null &&
                        this.frame.lastROI.getState() ==
                                ROIState.EDIT_OUTLINE) { // we were editing an editable outline ROI and dragged a vertex
                    image.moveVertex((EditableOutlineROI) this.frame.lastROI,
                            this.frame.lastHandle,
                            this.frame.roiToolkitDialog.isFilled());
                    this.frame.roiToolkitDialog.addEditAction(ROIEditAction.EDIT_OUTLINE,
                            oldROIs, rois);
                    image.drawSliceROIs(this.frame.panelHolder.getLayoutPanel().getGraphics(),
                            this.frame.lastROI.getSlice());
                    this.frame.showStatus("point shifted; Shift-click to delete; Ctrl-click to insert");
                } else { // drag of an ROI
                    // Handle Shift key for rotation of single ROI
                    final boolean shiftDown = e.isShiftDown();
                    // Rotation needs exactly one selected ROI, a rotatable last-grabbed ROI and
                    // Shift held at release. Otherwise the whole selection is moved.
                    if (rois.size() == 1 &&
                            this.frame.lastROI instanceof RotatableROI &&
                            shiftDown) { // shift key down and last ROI was rotatable
                        final RotatableROI roi = (RotatableROI) this.frame.lastROI;
                        if (image.rotateROI(roi)) {
                            this.frame.roiToolkitDialog.addEditAction(ROIEditAction.ROTATE,
                                    oldROIs, rois);
                            // theta is converted from radians to degrees for display; for example,
                            // theta = π/4 shows as 45.0000 degrees.
                            this.frame.showStatus("ROI rotated; " +
                                    "theta=" +
                                    LocaleIndependentFormats.FOUR_DP_FORMAT.format(
                                            ((double) roi.getTheta() * 180.0 / Math.PI)) +
                                    " degrees");
                        } else { // rotation cancelled or failed
                            image.drawROIs(this.frame.panelHolder.getLayoutPanel().getGraphics());
                            this.frame.showStatus("ROI rotation cancelled");
                        }
                    } else { // shift key not down
                        if (image.moveROIs(rois)) {
                            this.frame.roiToolkitDialog.addEditAction(ROIEditAction.MOVE,
                                    oldROIs, rois);
                            if (rois.size() == 1) {
                                this.frame.showStatus("ROI moved");
                            } else {
                                this.frame.showStatus("ROIs moved");
                            }
                        } else { // move cancelled
                            this.frame.cancelROIAction();
                            image.drawROIs(this.frame.panelHolder.getLayoutPanel().getGraphics());
                            this.frame.showStatus("cancelled");
                        }
                    }
                }
                // make sure we show the slices of the changed ROIs
                for (final ROI iROI : rois) {
                    this.frame.selectSlice(iROI.getSlice(), true);
                }
            } else { // we weren't moving any ROIs - perhaps it was a drag rectangle
                // clear the drag rectangle
                image.updateDragRectangle((Point) null,
                        this.frame.panelHolder.getLayoutPanel().getGraphics());
            }
        } finally {
            // These resets run on every path, so the next press starts with no grabbed handle or
            // ROI.
            this.frame.updateGraphicsAttributes();
            this.frame.lastHandle = null;
            this.frame.lastROI = null;
            this.frame.readyCursors();
        }

        this.frame.lastPoint = null;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Leaving the panel cancels a running contour and removes any drag rectangle and eraser marker
     * from the display.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        // cancel(true) allows the running contour to be interrupted. After the cancel, get() is
        // expected to end with CancellationException. Interruption and execution failures are
        // ignored so that the display cleanup below still runs.
        if (this.frame.contourWorker != null && !this.frame.contourWorker.isDone()) {
            this.frame.contourWorker.cancel(true);
            try {
                this.frame.contourWorker.get(); // wait for contour worker to finish
            } catch (final InterruptedException ie) {
            } catch (final ExecutionException ee) {
            } catch (final CancellationException e2) { // as expected
                this.frame.showStatus("cancelled");
            }
        } // a cancellable operation was in progress
        final ViewableImage image = this.frame.getViewableImage();
        if (image != null) {
            // clear any drag rectangle and eraser marker that may be on display
            image.drawROIs(this.frame.getPanelHolder().getLayoutPanel().getGraphics());
            image.finishDragRectangle(this.frame.getPanelHolder().getLayoutPanel().getGraphics());
            try {
                image.eraseAt(this.frame.getPanelHolder().getLayoutPanel().getGraphics(),
                        null, 0); // this erases the eraser marker
            } catch (final NoSliceSelectedException nsse) {
            }
        }
    }

}
