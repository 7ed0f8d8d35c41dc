package com.velsavia.apps.jim;

import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.multisliceimage.roi.ContourMode;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.InsertionPointHandle;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.VertexHandle;
import com.velsavia.util.CancelledException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.List;

/**
 * Deals with drag events in the main display frame.
 */
final class MainDisplayFrame$MainDisplayMouseMotionListener implements MouseMotionListener {

  /**
   * Construct a MainDisplayMouseMotionListener for a MainDisplayFrame.
   *
   * @param frame the Frame that this MainDisplayMouseMotionListener is for.
   */
  MainDisplayFrame$MainDisplayMouseMotionListener(final MainDisplayFrame frame) {
    // The listener keeps this frame for its whole life and reads the frame's mode, handle and ROI
    // fields on every event.
    this.frame = frame;
  }

  /**
   * Invoked when a mouse button is pressed on an image canvas and then dragged.
   *
   * @param event the MouseEvent.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void mouseDragged(final MouseEvent event) {
    final ViewableImage image = frame.getViewableImage();

    if (image == null) return;

    if (frame.intensityPickMode || frame.paintMode) return; // do nothing in intensity pick or paint mode

    // mouse events can still be fired even if left mouse is not pressed
    if ((event.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) return;

    // Fetched once per event. It is used by the ERASE case and by both branches that drag existing
    // ROIs.
    final List<ROI> selectedROIs = image.getSelectedROIs();
    final Point point = event.getPoint();

    if (frame.isInteractiveMode()) {
      // act according to the current interaction type
      try {
        switch (frame.interactionType) {
          case CLICK:
            // This is for contour ROIs, when the
            // contour is specified when the image is clicked.
            if (frame.roiClassToCreate == ContourROI.class &&
                    frame.roiToolkitDialog.isContourSelected()) {
              // Intensity increment event - this is vertical movement with
              // mouse drag
              ContourMode contourMode = frame.roiToolkitDialog.getContourMode();
              if (contourMode == ContourMode.MOUSE_PLUS_DELTA ||
                      contourMode == ContourMode.MOUSE_MINUS_DELTA ||
                      contourMode == ContourMode.FIXED) {

                // A null lastClickPoint marks the first drag event. That event only records the
                // reference point and leaves the threshold unchanged.
                if (frame.lastClickPoint == null) // first drag point
                {
                  frame.lastClickPoint = point;
                } else // an up or down increment drag event
                {
                  // vertical distance dragged since the last point
                  final int dy = (int) (frame.lastClickPoint.getY() - point.getY());
                  if (dy != 0) {
                    // increment the contour threshold by an appropriate
                    // amount
                    final double range = image.getMax() - image.getMin();
                    // Each pixel of vertical drag moves the delta by 1/2000 of the intensity
                    // range. With a range of 1000 and dy = 10, the step is 0.5 * 10 = +5.
                    double newThreshold =
                            frame.roiToolkitDialog.getContourDelta() +
                                    (range / 2000) * dy;
                    // Clamped to the range 0 to the image maximum.
                    if (newThreshold < 0) newThreshold = 0;
                    if (newThreshold > image.getMax())
                      newThreshold = image.getMax();
                    frame.roiToolkitDialog.setContourDelta(newThreshold);
                  }
                  // The reference advances on every event, so dy is the step since the previous
                  // event, not since the drag began. The contour is redrawn even when dy is 0.
                  frame.lastClickPoint = point;
                  frame.contourAtPoint(false);
                }
              }
            }
            break;
          case CLICK_DRAG:
            try {
              image.defineLineROIClick(frame,
                      frame.displayPanel.getCanvas().getGraphics(),
                      point,
                      frame.roiToolkitDialog.isFilled(),
                      false);
            } catch (ROIException re) {
              // On an ROIException the partly drawn ROI is dropped without a message. On cancel it
              // is dropped and the reason is shown.
              frame.setInteractionROI(null);
            } catch (CancelledException ce) {
              frame.setInteractionROI(null);
              frame.showStatus(ce.getMessage());
            }
            break;
          case ERASE:
            try {
              // Erasing only acts when the first selected ROI lies in the slice under the pointer.
              // A pointer outside every slice is ignored.
              if ((selectedROIs.size() > 0) &&
                      ((selectedROIs.get(0)).getSlice() ==
                              image.getSliceIndexAt(point))) {
                image.eraseAt(frame.displayPanel.getCanvas().getGraphics(),
                        point,
                        UIScaling.scaleInt(frame.roiToolkitDialog.getEraseSize()));
              }
            } catch (SliceOutOfRangeException e) {
              // just don't do anything
            }
            break;
          case CLICK_OUTLINE:
            // Holding Shift during the drag is passed on as a flag.
            image.defineIrregularROIClick(frame.getRoiClassToCreate(),
                    frame,
                    frame.displayPanel.getCanvas().getGraphics(),
                    point,
                    (event.getModifiers() &
                            MouseEvent.SHIFT_MASK) != 0,
                    frame.roiToolkitDialog.isFilled());
            break;
        }
      } catch (NoSliceSelectedException e) {
        // Any case that needs a slice under the pointer ends here when there is none. The
        // interaction itself stays active.
        frame.showStatus("click inside the selected slice; Esc to cancel");
      }
    } else // we are dragging an existing ROI
    {
      if (frame.lastHandle != null) // we have selected a handle to drag
      {
        // Insertion point handles are only dragged as divider points while the cardiac dialog is
        // visible. Otherwise they fall through to the ordinary handle drag, which needs a selected
        // ROI.
        if (frame.lastHandle instanceof InsertionPointHandle &&
                frame.cardiacDialog != null && frame.cardiacDialog.isVisible()) {
          // we are dragging an insertion point for an RV sector divider
          final int slice = ((InsertionPointHandle) frame.lastHandle).getSlice();
          final int tSize = image.getTotalNSlices();
          final RadialDivider rvDivider = frame.cardiacDialog.getDivider(slice, tSize);
          // A null divider means this slice has none, and the drag is ignored.
          if (rvDivider != null) {
            rvDivider.setTheta(point, frame.cardiacDialog.getTheta(slice, tSize));
            image.setModified(true);
            frame.redraw();
          }
        } else if (selectedROIs.size() > 0) // only can drag when we have a ROI selected
        {
          if (frame.lastHandle instanceof VertexHandle) {
            image.captureHandlePoints(frame.displayPanel.getCanvas().getGraphics(),
                    point,
                    (ROI) frame.lastROI,
                    (Handle) frame.lastHandle);
          } else // no vertex selected: firstROI must have been the handle
          {

            // Every selected ROI is reset to SELECTED before it is moved or rotated.
            for (final ROI roi : selectedROIs)
              roi.setState(ROIState.SELECTED);
            final int nSelectedROIs = selectedROIs.size();
            // keep rotating ROI?
            final boolean keepRotating = event.isShiftDown();
            // Rotation needs exactly one selected ROI that is rotatable, with Shift held. In any
            // other case all selected ROIs move together.
            if ((nSelectedROIs == 1) &&
                    frame.lastROI instanceof RotatableROI &&
                    keepRotating) {
              final double deltaTheta = image.rotateROIByHandle(frame.displayPanel.getCanvas().getGraphics(),
                      point, (RotatableROI) frame.lastROI, frame.lastHandle);
              // The angle is converted from radians to degrees. For example, PI/2 is shown as
              // 90.0000.
              frame.showStatus("rotating ROI: theta=" +
                      LocaleIndependentFormats.FOUR_DP_FORMAT.format(deltaTheta * 180.0 / Math.PI) +
                      " degrees");
            } else {
              // The slice of the ROI whose handle was grabbed is passed as the reference slice for
              // the move.
              image.drawMovingROIs(frame.displayPanel.getCanvas().getGraphics(),
                      point,
                      selectedROIs,
                      frame.lastHandle,
                      frame.lastROI.getSlice(),
                      frame.roiToolkitDialog.isFilled());
              if (nSelectedROIs == 1)
                frame.showStatus("moving ROI");
              else
                frame.showStatus("moving ROIs");
            }
          }
        }
      } else // we have not selected a handle
      {
        try {
          // The selection rectangle is only drawn when the slice under the pointer holds ROIs. A
          // pointer off every slice does nothing.
          if (image.getROIsInSlice(image.getSliceIndexAt(point)).size() > 0) // only
            // draw
            // selection
            // rectangle if we have ROIs
            // in the slice
            image.updateDragRectangle(point,
                    frame.displayPanel.getCanvas().getGraphics());
        } catch (SliceOutOfRangeException e) {
        }
      }
    }
  }

  /**
   * Invoked when a mouse is moved on an image canvas.
   *
   * @param event the MouseEvent.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void mouseMoved(final MouseEvent event) {
    ViewableImage image = frame.getViewableImage();

    if (image == null) return;

  	// act according to the current interaction type
  	if (frame.isInteractiveMode() && (frame.interactionType != null)) {
      switch (frame.interactionType) {
        case CLICK:
        	// this is for contour ROIs, when the contour is specified when the image is clicked.
        	if ((frame.roiClassToCreate == ContourROI.class) &&
                  frame.roiToolkitDialog.isContourSelected()) {
        		// In CLICK mode the contour follows the pointer even with no button pressed.
        		frame.contourAtPoint(false);
          }
          break;
  		  default:
      }
    }
  }

  final MainDisplayFrame frame;

}
