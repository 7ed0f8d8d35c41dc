package com.velsavia.apps.jim;
import com.velsavia.display.DisplayableImage;
import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.ANegativeHandle;
import com.velsavia.multisliceimage.roi.APositiveHandle;
import com.velsavia.multisliceimage.roi.AxisHandle;
import com.velsavia.multisliceimage.roi.BPositiveHandle;
import com.velsavia.multisliceimage.roi.CentreHandle;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.DuplicateROIException;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.IrregularROIInProgress;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIPreferencesDialog;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.multisliceimage.roi.VertexHandle;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.LocaleIndependentFormats;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Holds the image geometry and the in-progress ROI state for one display frame. At most one
 * irregular ROI and one spline ROI are being clicked out at a time. pendingROIs holds previews
 * that are drawn but not yet in the model.
 */
public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer {

  protected static final Color backgroundColour = Color.BLACK;

  static final int defaultSize = 100;

  /**
   * The pixel data type of the image.
   */
  final PixelDataType pixelDataType;


  /**
   * Histogram of pixel values for current image.
   */
  protected Histogram histogram = null;

  /**
   * The ImageDisplayFrame with which this ViewableImage is associated.
   */
  protected final ImageDisplayFrame displayFrame;

  /**
   * The X size of the image.
   */
  private final int imageWidth;

  /**
   * The Y size of the image.
   */
  private final int imageHeight;

  /**
   * The pixel width of the image, in real-world units.
   */
  private final float pixelWidth;

  /**
   * The pixel height of the image, in real-world units.
   */
  private final float pixelHeight;

  /**
   * List of pending ROIs.
   * These are ROIs that have been defined by the user, but not yet added to the model
   * of all defined ROIs.
   */
  List<ROI> pendingROIs = null;

  /**
   * In the process of clicking out an irregular ROI.
   */
  private IrregularROIInProgress irregularROI = null;

  /**
   * In the process of clicking out a spline ROI.
   */
  private SplineROI splineROI = null;

  /**
   * The original irregular ROI that is being edited.
   * This variable will be null if an irregular ROI is not being edited.
   */
  private IrregularROI irregularROIBeingEdited = null;


  /**
   * Resize an ellipse ROI by dragging one of its axis handles to a new position.
   *
   * @param g        the Graphics.
   * @param newPoint final position of the axis handle.
   * @param ellipse  the ROI being resized.
   * @param handle   the handle being dragged.
   */
  void dragEllipticalAxisHandle(final Graphics g,
                                final Point2D newPoint,
                                final EllipticalROI ellipse,
                                final Handle handle) {

    // If no slice is selected or the ellipse cannot be built, no preview is drawn for that
    // movement and the event is otherwise ignored.
    try {
      if (handle instanceof AxisHandle) {
        int slice = ellipse.getSlice();
        // get the pen position on the slice
        Point2D penPos = newPoint;

        double theta = ellipse.getTheta();

        Point2D centrePix = ellipse.getCentrePix(this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight);
        Point2D centreOnSlice = toPaneOnSliceWrapped(centrePix, slice);

        // the origin of the axis on the slice is the handle position reflected
        // through the centre

        double centreToHandleX = handle.getX() - centreOnSlice.getX();
        double centreToHandleY = handle.getY() - centreOnSlice.getY();
        // The axis origin is the handle reflected through the centre, which is the opposite end of
        // the same axis. That end stays fixed while this handle is dragged.
        Point2D axisOriginOnSlice = new Point2D.Double(centreOnSlice.getX() - centreToHandleX, centreOnSlice.getY() - centreToHandleY);

        // phi is the angle of the origin-centre line on the slice

        double phi = Math.atan2(centreOnSlice.getY() - axisOriginOnSlice.getY(), centreOnSlice.getX() - axisOriginOnSlice.getX());

        // mu is the angle of the origin-pen position line on the slice

        double mu = Math.atan2(penPos.getY() - axisOriginOnSlice.getY(), penPos.getX() - axisOriginOnSlice.getX());

        // new diameter is the origin-penpos distance projected onto the axis:
        // sqrt( (ox-px)^2 + (oy-py)^2 ) * cos(mu - phi)

        double diam = Math.sqrt((penPos.getX() - axisOriginOnSlice.getX()) * (penPos.getX() - axisOriginOnSlice.getX())
            + (penPos.getY() - axisOriginOnSlice.getY()) * (penPos.getY() - axisOriginOnSlice.getY())) * Math.cos((mu - phi));

        // convert diameter to a radius
        // and put back into pixel coordinates to find the change

        double newA, newB;
        Point2D.Double originOnSlice = toSliceCoordinatesOnSlice(axisOriginOnSlice, slice);

        if (handle instanceof APositiveHandle || handle instanceof ANegativeHandle) {
          newB = ellipse.getB();
          if (handle instanceof APositiveHandle) {
            // Half the projected diameter, measured along the axis from the fixed origin, is the
            // new centre rather than the pen position, and penPos is reused to hold it. A handles
            // lie along theta and B handles lie at a right angle to it. The negative handles
            // measure from the other side.
            penPos = new Point2D.Double(axisOriginOnSlice.getX() + (diam / 2d) * Math.cos(theta), axisOriginOnSlice.getY() + (diam / 2d) * Math.sin(theta));
          } else {
            penPos = new Point2D.Double(axisOriginOnSlice.getX() - (diam / 2d) * Math.cos(theta), axisOriginOnSlice.getY() - (diam / 2d) * Math.sin(theta));
          }
          penPos = toSliceCoordinatesOnSlice(penPos, slice);

          // The origin-to-new-centre vector is converted to slice coordinates and scaled by pixel
          // size to give the new semi-axis in real-world units. Example: 5 pixels along x with
          // pixelWidth 0.5 gives newA 2.5.
          double len = (penPos.getX() - originOnSlice.getX()) * this.pixelWidth;
          double wid = (penPos.getY() - originOnSlice.getY()) * this.pixelHeight;
          newA = Math.sqrt(len * len + wid * wid);
        } else {

          // BPositiveHandle or BNegativeHandle

          newA = ellipse.getA();
          if (handle instanceof BPositiveHandle) {
            penPos = new Point2D.Double(axisOriginOnSlice.getX() - (diam / 2d) * Math.sin(theta), axisOriginOnSlice.getY() + (diam / 2d) * Math.cos(theta));
          } else {
            penPos = new Point2D.Double(axisOriginOnSlice.getX() + (diam / 2d) * Math.sin(theta), axisOriginOnSlice.getY() - (diam / 2d) * Math.cos(theta));
          }
          penPos = toSliceCoordinatesOnSlice(penPos, slice);
          double len = (penPos.getX() - originOnSlice.getX()) * this.pixelWidth;
          double wid = (penPos.getY() - originOnSlice.getY()) * this.pixelHeight;
          newB = Math.sqrt(len * len + wid * wid);
        }

        // The centre moves by the shift from the old centre to the new one, in real-world units.
        // The ellipse therefore changes only on the dragged side, and the opposite end stays where
        // it was.
        double displacementX = (penPos.getX() - centrePix.getX()) * this.pixelWidth;
        double displacementY = (penPos.getY() - centrePix.getY()) * this.pixelHeight;
        // The resized ellipse is only drawn as a pending preview, and the ROI passed in is left
        // unchanged.
        List<ROI> r = new java.util.ArrayList<ROI>(1);
        ROI newROI = new EllipticalROI(ellipse.getCentre().getX() + displacementX,
            ellipse.getCentre().getY() + displacementY,
            newA, newB, theta, ellipse.getUserColour(), ROIState.SELECTED);
        newROI.setSlice(ellipse.getSlice());
        r.add(newROI);
        drawPendingROIs(g, r);
      } else {
        assert false : "unexpected handle type: " + handle;
      }
    } catch (NoSliceSelectedException e) {
      // don't do anything
    } catch (ROIException e) {
      // don't do anything
    }
  }


  /**
   * Draws the ROIs without any pending ROIs.
   *
   * @param g the Graphics.
   */
  void drawROIs(Graphics g) {

    // Passing null draws the existing ROIs with no pending ones.
    this.drawPendingROIs(g, (List<ROI>) null);
  }


  /**
   * Rotate a rotatable ROI by dragging a handle.
   *
   * @param g        the Graphics.
   * @param newPoint current position of the handle.
   * @param roi      the rotatable ROI.
   * @param handle   the handle being dragged.
   * @return the new rotation of the ROI in radians.
   */
  double rotateROIByHandle(Graphics g, Point newPoint, RotatableROI roi, Handle handle) {

    int slice = ((ROI) roi).getSlice();
    Point2D roiCentre = roi.getCentre();
    Point2D sliceViewCentre = toPaneFromSlice(fromNormalisedPoint(roiCentre), slice);
    double roiCentreX = sliceViewCentre.getX();
    double roiCentreY = sliceViewCentre.getY();
    // convert handle centre to pixel coordinates
    Point handleCentre = handle.getLocation();
    Point2D hc = toPaneOnSlice(handleCentre.getX(), handleCentre.getY(), slice);
    // When the handle is not on the slice, the method returns 0 rather than the current rotation
    // and sets no pending ROI.
    if (hc == null)
      return 0.0d;

    double dTheta = 0.0d;
    if (!(handle instanceof CentreHandle)) {
      // angle of the handle about the centre
      double diffAngle = Math.atan2(hc.getY() - roiCentreY, hc.getX() - roiCentreX);
      // angle of the new position about the centre
      double newPosAngle = Math.atan2(newPoint.getY() - roiCentreY, newPoint.getX() - roiCentreX);
      // The rotation is the change in angle about the ROI centre from the handle's present
      // position to the pointer. A CentreHandle gives no rotation.
      dTheta = newPosAngle - diffAngle;
    }
    double newTheta = roi.getTheta() + dTheta;
    // Each bound is corrected at most once, by one full turn. For example, 3.5 becomes 3.5 - 6.283
    // = -2.783.
    if (newTheta > Math.PI)
      // put theta in range -pi < theta <= pi
      newTheta -= 2d * Math.PI;
    if (newTheta < -Math.PI)
      // put theta in range -pi < theta <= pi
      newTheta += 2d * Math.PI;

    // A clone is rotated so that the ROI passed in keeps its old angle. The clone replaces all
    // pending ROIs as the only preview.
    RotatableROI r = (RotatableROI) ((ROI) roi).clone();
    r.setTheta(newTheta);
    this.pendingROIs = new java.util.LinkedList<ROI>();
    this.pendingROIs.add((ROI) r);
    // force slice redraw
    this.displayFrame.repaintSlice(slice, true);

    return newTheta;
  }


  /**
   * Enter a Text ROI, and process a keystroke.
   * <p>
   * When the user clicks on the image, this must be notified, and the character
   * parameter set to null.  A ROI is then set up, ready for the user to type
   * in the text.  The ROI is <i>not</i> added to the current MainDisplayFrame list of ROIs.
   * Note that only one text ROI is allowed at a time.
   * <p>
   * When the user types a character, an updated ROI is created, which must be added
   * to the list of ROIs, and re-displayed.
   * <p>
   * If the user types a 'return' character (i.e. characters 13 or/and 10),
   * the text annotation is ended, and the text ROI is added to the model.
   *
   * @param mdf       the current MainDisplayFrame .
   * @param g         the Graphics.
   * @param point     the clicked point, or null if the user typed a character.
   * @param snap      if true, snap Text ROI centre to nearest pixel centre.
   * @param character the latest character typed by the user, or null if the user clicked
   *                  on the image (starting a new text ROI).
   * @return the Text ROI that has been added to the MainDisplayFrame
   * ROI list, or null if nothing has yet been added to the
   * MainDisplayFrame list.
   * @throws NoSliceSelectedException if text entry was cancelled, nothing was entered,
   *                                  or the click was outside the image.
   */
  Text enterText(final MainDisplayFrame mdf,
                 final Graphics g,
                 final Point point,
                 final boolean snap,
                 final Character character)
      throws NoSliceSelectedException {

    List<ROI> roiDisplayList = null;
    Text newText = null;

    try {
      if (point != null) { // clicked on image, point in pane coordinates

        // if we are entering text already, finish it off;
        // otherwise create a new one
        if (this.pendingROIs != null) { // got one
          // Only one text ROI is pending at a time, so the first entry is the one being typed. A
          // click while one is pending ends it rather than starting another at the new point.
          Text previousROI = ((Text) this.pendingROIs.get(0));

          // An empty annotation is discarded instead of added, and the exception lets the caller
          // beep.
          if (previousROI.getAnnotation().length() > 0) { // has some text to add
            // The finally clears the pending text even if addROI throws, so a failed add cannot
            // leave it open for more typing.
            try {
              mdf.addROI(previousROI);
              return previousROI; // we just added
            } finally {
              this.pendingROIs = null;
            }
          } else {
            this.pendingROIs = null;
            throw new NoSliceSelectedException("cancelled"); // so that the caller beeps
          }
        } else { // no pending ROI yet. Create a blank one
          // Either failure to locate the click clears any pending text and is reported as a click
          // outside the image.
          try {
            Integer slice = getSliceAt(point);
            // now find the corresponding point in the image
            Point2D imagePoint = toSlicePoint(point, slice);
            Point2D imagePosition = toSliceCoordinatesOnSlice(imagePoint, slice);
            if (snap) {
              // Text snapping always rounds to whole coordinates and does not consult the
              // centre-snap preference used for line and outline ROIs.
              imagePosition = new Point2D.Double(Math.round(imagePosition.getX()),
                  Math.round(imagePosition.getY()));
            }
            newText = (Text) Text.getInstance(imagePosition, snap, this.imageWidth, this.imageHeight,
                this.pixelWidth, this.pixelHeight,
                mdf.roiToolkitDialog.getROIColour(), ROIState.EDITABLE);
            newText.setSlice(slice);
          } catch (SliceOutOfRangeException sore) {
            this.pendingROIs = null;
            throw new NoSliceSelectedException("clicked outside the image"); // so that the caller beeps
          } catch (NoSliceSelectedException nssex) {
            this.pendingROIs = null;
            throw new NoSliceSelectedException("clicked outside the image"); // so that the caller beeps
          }
        }
      } else { // keypress - point == null
        // check that we have a character
        if (character == null) {
          this.pendingROIs = null;
          throw new NoSliceSelectedException("cancelled"); // so that the caller beeps
        }

        // modify existing text ROI - check we have one
        if (this.pendingROIs == null || this.pendingROIs.size() <= 0) {
          // Typing before any click is rejected and leaves pendingROIs as it is.
          throw new NoSliceSelectedException("click on image before typing text"); // so that the caller beeps
        }
        Text previousROI = ((Text) this.pendingROIs.get(0));

        // Either 13 (carriage return) or 10 (line feed) ends the annotation. In a CR LF pair the
        // second character finds no pending text and is rejected as typing before a click.
        if (character.charValue() == (char) 13 || character.charValue() == (char) 10) {
          // user has ended annotation
          if (previousROI.getAnnotation().length() > 0) { // has some text to add
            try {
              mdf.addROI(previousROI);
              return previousROI; // we just added
            } finally {
              this.pendingROIs = null;
            }
          } else {
            this.pendingROIs = null;
            throw new NoSliceSelectedException("no text entered"); // so that the caller beeps
          }
        }

        // OK, we really do have a text ROI ready for some text annotation

        newText = previousROI.clone();
        String annotation = newText.getAnnotation();
        // Character 8 (backspace) removes the last character. On an empty annotation it falls
        // through to the control-character test and is dropped, as are all other control
        // characters.
        if (character.charValue() == (char) 8 && annotation.length() > 0)
          newText.setAnnotation(annotation.substring(0, annotation.length() - 1));
        else if (!Character.isISOControl(character)) // don't add non-printable characters
          newText.setAnnotation(annotation + character);
        mdf.showStatus("text entered: \"" + newText.getAnnotation() + "\"");
      }
    } finally {

      // Every path, including exceptions, ends by drawing. After an add or a cancel, newText is
      // null and no pending ROI is drawn.
      if (newText != null) {
        roiDisplayList = new java.util.ArrayList<ROI>(1);
        roiDisplayList.add(newText);
      }
      this.drawPendingROIs(g, roiDisplayList);
    }

    // This is reached only for a newly clicked or edited text, and nothing has yet been added to
    // the frame.
    return null;
  }


  /**
   * Define a LineROI by one or more clicks, finishing when finish is true.
   *
   * @param mdf    the MainDisplayFrame containing this ViewableImage.
   * @param g      the Graphics.
   * @param point  the current mouse position, in pane coordinates;
   *               if point is null, the ROI definition has been cancelled.
   * @param snap   if true, snap the clicked point to the nearest pixel centre.
   * @param finish if true, the user has finished defining the ROI.
   * @throws CancelledException if the LineROI definition has been cancelled.
   */
  void defineLineROIClick(final MainDisplayFrame mdf,
                          final Graphics g,
                          final Point point,
                          final boolean snap,
                          final boolean finish)
      throws CancelledException {

    // A null point cancels: the pending line is dropped and the frame is redrawn before the
    // exception is thrown.
    if (point == null) { // cancelled
      this.pendingROIs = null;
      mdf.redraw();
      throw new CancelledException("cancelled");
    }

    if (finish) {
      ROI newROI = null;
      // Finishing needs exactly one pending LineROI. Otherwise nothing is added and only a status
      // message is shown. The added copy is built in the EDITABLE state with the toolkit's current
      // colour.
      if (this.pendingROIs != null && this.pendingROIs.size() == 1 && this.pendingROIs.get(0) instanceof LineROI) {
        LineROI lastRoi = (LineROI) this.pendingROIs.get(0);
        // The finally clears pendingROIs even if addROI throws.
        try {
          newROI = new LineROI(lastRoi.getX1(),
              lastRoi.getY1(),
              lastRoi.getX2(),
              lastRoi.getY2(),
              mdf.roiToolkitDialog.getROIColour(),
              ROIState.EDITABLE);
          newROI.setSlice(lastRoi.getSlice());
          mdf.addROI((LineROI) newROI);
        } finally {
          this.pendingROIs = null;
        }
      } else {
        mdf.showStatus("line ROI not defined");
      }
    } else {
      Point2D startPoint, endPoint;
      int slice;

      try {
        slice = getSliceAt(point);
        endPoint = toPaneCoordinatesOnSlice(point, slice);
      } catch (SliceOutOfRangeException e) {
        mdf.showStatus("move mouse inside the slice");
        return;
      } catch (NoSliceSelectedException e) {
        mdf.showStatus("move mouse inside the slice");
        return;
      }

      if (snap) {
        // Centre snapping puts the point on a pixel centre, so 3.7 becomes 3.5. Otherwise the
        // point is rounded to a whole number, so 3.7 becomes 4.
        if (ROIPreferencesDialog.getPreferredSnapCentre()) { // round to nearest [x.5, y.5]
          endPoint = new Point2D.Double(Math.floor(endPoint.getX()) + 0.5,
              Math.floor(endPoint.getY()) + 0.5);
        } else {
          endPoint = new Point2D.Double(Math.round(endPoint.getX()),
              Math.round(endPoint.getY()));
        }
      }

      LineROI startROI = null;
      if (this.pendingROIs == null) { // first time here
        // On the first click the line runs from the click to itself. Later calls keep its start
        // and move only the end.
        startROI = (LineROI) LineROI.getInstance(endPoint, endPoint,
            this.imageWidth, this.imageHeight,
            this.pixelWidth, this.pixelHeight,
            mdf.roiToolkitDialog.getROIColour(), ROIState.NORMAL);
        startROI.setSlice(slice);
      } else {
        startROI = (LineROI) this.pendingROIs.get(0);
        // If the pointer moves to another slice, the started line is kept but no preview is shown
        // until the pointer returns.
        if (startROI.getSlice() != slice) {  // the mouse has moved on to another slice
          mdf.showStatus("move mouse inside the slice");
          return;
        }
      }
      // The start point is the pending line's first end, which is stored in normalised form. It is
      // converted back before the preview is built from the start to the current pointer.
      startPoint = fromNormalisedPoint(new Point2D.Double(startROI.getX1(), startROI.getY1()));
      List<ROI> r = new java.util.ArrayList<ROI>(1);
      ROI newROI = (ROI) LineROI.getInstance(startPoint, endPoint,
          this.imageWidth, this.imageHeight,
          this.pixelWidth, this.pixelHeight,
          mdf.roiToolkitDialog.getROIColour(), ROIState.SELECTED);
      newROI.setSlice(slice);
      r.add(newROI);
      mdf.showStatus("defining line, length=" +
          LocaleIndependentFormats.THREE_DP_FORMAT.format(((LineROI) newROI).getLength()) + " mm");
      this.drawPendingROIs(g, r);
    }
  }


  /**
   * Start editing an irregular ROI after clicking on the given handle.
   *
   * @param roi    the IrregularROI to be edited.
   * @param handle the VertexHandle that was clicked on.
   * @param mdf    the main display frame
   * @return true if the editing was started.
   */
  boolean startVertexEdit(final IrregularROI roi,
                          final VertexHandle handle,
                          final MainDisplayFrame mdf) {

    Handle[] handles = roi.getHandles();
    if (handles != null) {
      // Find the handle position

      int handleIndex = 0;
      int pos = -1;
      for (Handle h : handles) {
        // Handles are matched by identity, and a handle's index in the array is taken as the index
        // of its vertex.
        if (handle == h) {
          pos = handleIndex;
          break;
        }
        handleIndex++;
      }
      if (pos < 0)
        return false;

      // Set up a "points to insert" array
      // starting from pos+1, going round the end of the array, and ending just before pos,
      // so that the clicked vertex is left out.

      Point2D[] oldPoints = roi.getVertices();

      // The clicked vertex is left out, and the remaining vertices are rotated so the list starts
      // just after it. The gap then opens where the clicked vertex was, and new points can be
      // added there at either end. Example: 5 vertices with pos 2 give the order 3, 4, 0, 1.
      double[] xVals = new double[oldPoints.length - 1];
      double[] yVals = new double[oldPoints.length - 1];

      int i = 0;
      for (int j = pos + 1; j < oldPoints.length; j++) {
        xVals[i] = oldPoints[j].getX();
        yVals[i] = oldPoints[j].getY();
        i++;
      }
      for (int j = 0; j < pos; j++) {
        xVals[i] = oldPoints[j].getX();
        yVals[i] = oldPoints[j].getY();
        i++;
      }

      try {
        this.irregularROI = new IrregularROIInProgress(xVals, yVals, roi.getUserColour());
        this.irregularROI.setSlice(roi.getSlice());
      } catch (ROIException e) {
        // shouldn't ever reach here
        throw new InternalError(e.getMessage());
      }
      mdf.repaintSlice(roi.getSlice(), true);
      // The original ROI is kept so that a cancel in defineIrregularROI can add it back.
      this.irregularROIBeingEdited = roi;
      return true;
    } else {
      return false;
    }
  }


  /**
   * Adds a point to an IrregularROI being defined, without finishing it.
   * Any exceptions are ignored.
   *
   * @param roiClass     the class of ROI to define.
   * @param mdf          the MainDisplayFrame to update the display.
   * @param g            the Graphics.
   * @param point        the current mouse position, in pane coordinates, or null to cancel.
   * @param handleSelect if true, the user is selecting an end handle to remove points.
   * @param snap         if true, snap any clicked point to the nearest pixel centre.
   */
  void defineIrregularROIClick(final Class roiClass,
                               final MainDisplayFrame mdf,
                               final Graphics g,
                               final Point point,
                               final boolean handleSelect,
                               final boolean snap) {

    // All three exceptions are swallowed, including a cancel, so this method never reports
    // failure.
    try {
      this.defineIrregularROI(roiClass, mdf, g, point, handleSelect, snap, false);
    } catch (ROIException e) {
      // don't do anything
    } catch (NoSliceSelectedException e) {
      // don't do anything
    } catch (CancelledException e) {
      // don't do anything
    }
  }


  /**
   * Defines an IrregularROI point by point.
   * <p>
   * A new point is inserted at the start or appended at the end of the ROI, whichever end is closer.
   * If handleSelect is true, points are removed from the nearer end while the click is close to it.
   * When finish is true, the ROI is created and passed to the MainDisplayFrame, replacing
   * the ROI being edited, if any.
   * <p>
   * If the definition is cancelled while an existing irregular ROI is being edited,
   * the original ROI is put back.
   *
   * @param roiClass     the class of ROI to define.
   * @param mdf          the MainDisplayFrame.
   * @param g            the Graphics.
   * @param point        the current mouse position, in pane coordinates, or null to cancel.
   * @param handleSelect if true, the user is selecting an end handle to remove points.
   * @param snap         if true, snap any clicked point to the nearest pixel centre.
   * @param finish       if true, the user has finished defining the ROI.
   * @throws NoSliceSelectedException if the mouse has been clicked outside the image.
   * @throws ROIException             if the ROI being defined is illegal.
   * @throws CancelledException       if the definition was cancelled.
   */
  void defineIrregularROI(final Class roiClass,
                          final MainDisplayFrame mdf,
                          final Graphics g,
                          final Point point,
                          boolean handleSelect,
                          final boolean snap,
                          final boolean finish)
      throws NoSliceSelectedException, ROIException, CancelledException {

    if (point == null) {
      this.irregularROI = null;
      // Cancelling while editing puts the original ROI back, in the EDIT_OUTLINE state, before the
      // frame is redrawn.
      if (this.irregularROIBeingEdited != null) {
        this.irregularROIBeingEdited.setState(ROIState.EDIT_OUTLINE);
        try {
          // add the old ROI back
          this.addROI(this.irregularROIBeingEdited, false);
        } catch (DuplicateROIException e) {
          // this shouldn't happen
        }
        this.irregularROIBeingEdited = null;
      }
      mdf.redraw();
      throw new CancelledException("cancelled");
    }

    // Finishing takes precedence over handle selection.
    if (finish && handleSelect)
      // can't both be TRUE
      // NOTE: This can happen if a double-click happens within the deletion region!
      handleSelect = false;

    int slice;
    Point2D.Double imagePosition;
    try {
      slice = getSliceAt(point);
      imagePosition = toPaneCoordinatesOnSlice(point, slice);
    } catch (SliceOutOfRangeException sore) {
      // Only a finish outside the image abandons the ROI. An ordinary click outside leaves it in
      // progress.
      if (finish) {
        mdf.redraw();
        this.irregularROI = null;
      }
      throw new NoSliceSelectedException("clicked outside the image"); // so that the caller beeps
    } catch (NoSliceSelectedException nssex) {
      if (finish) {
        mdf.redraw();
        this.irregularROI = null;
      }
      throw new NoSliceSelectedException("clicked outside the image"); // so that the caller beeps
    }

    // round to the nearest pixel centre?
    if (snap && !handleSelect) { // don't do this if we're trying to select a particular handle
      if (ROIPreferencesDialog.getPreferredSnapCentre())
        // round to nearest 0.5, 0.5
        imagePosition = new Point2D.Double(Math.floor(imagePosition.getX()) + 0.5,
            Math.floor(imagePosition.getY()) + 0.5);
      else
        // round to nearest integer
        imagePosition = new Point2D.Double(Math.round(imagePosition.getX()),
            Math.round(imagePosition.getY()));
    }

    Point2D newPoint = toNormalisedPoint(imagePosition);

    if (this.irregularROI == null) { // have not got far yet
      // Finishing before any point exists is reported as an exception so that the caller beeps.
      if (finish)
        throw new NoSliceSelectedException("finished on first point");

      // A handle-selection click with no ROI in progress does nothing.
      if (!handleSelect) { // this is the first point of the new ROI
        this.irregularROI = new IrregularROIInProgress(new double[]{newPoint.getX()},
            new double[]{newPoint.getY()},
            mdf.roiToolkitDialog.getROIColour());
        this.irregularROI.setSlice(slice);
        this.repaintBetween(newPoint, newPoint, slice);
      }
    } else { // got at least one point already
      // Later points must lie on the same slice as the first one.
      if (slice != this.irregularROI.getSlice())
        // force a new click on the same slice
        throw new NoSliceSelectedException("click inside the slice");

      Point2D firstPoint = this.irregularROI.getVertex(0);
      Point2D lastPoint = this.irregularROI.getVertex(this.irregularROI.getNPoints() - 1);

      Point2D handlePoint;
      boolean insertMode;

      // find the point closest to the current mouse position

      if (firstPoint.distance(newPoint) < lastPoint.distance(newPoint) / 1.5) { // start is actually closest to the handle
        insertMode = true;
        handlePoint = firstPoint;
      } else { // end is closest
        insertMode = false;
        handlePoint = lastPoint;
      }
      Point2D handlePointPane = toSliceRelativeFromPane(handlePoint, slice);

      // Points are removed from the chosen end for as long as that end lies within CLICK_TOLERANCE
      // of the click in pane coordinates, and each removed segment is repainted. A single click
      // can therefore remove several points.
      if (handleSelect) { // if handle selection, delete segments from the start or end
        // until we are far enough away from them

        while (handlePointPane.distance(point) < Platform.CLICK_TOLERANCE &&
            this.irregularROI.getNPoints() > 0) {
          if (this.irregularROI.getNPoints() > 1) {
            if (insertMode) {
              this.repaintBetween(handlePoint, this.irregularROI.getVertex(1), slice);
              handlePoint = this.irregularROI.getVertex(1);
            } else {
              this.repaintBetween(handlePoint, this.irregularROI.getVertex(this.irregularROI.getNPoints() - 2), slice);
              handlePoint = this.irregularROI.getVertex(this.irregularROI.getNPoints() - 2);
            }
            handlePointPane = toSliceRelativeFromPane(handlePoint, slice);
          } else { // if one left, delete it
            this.repaintBetween(handlePoint, handlePoint, slice);
          }
          if (insertMode)
            this.irregularROI.removeFirstVertex();
          else
            this.irregularROI.removeLastVertex();
        }
        // Removing every point abandons the ROI, so the next click starts a new one.
        if (this.irregularROI.getNPoints() == 0)
          this.irregularROI = null;
      } else { // append or insert a point into the current ROI
        // A point closer than half the mean pixel size to the chosen end is not added. For
        // example, pixel sizes 1.0 and 0.5 give a limit of 0.375. A finish still goes ahead at
        // such a point, and the finishing point itself is never added.
        if (handlePoint.distance(newPoint) >= 0.5 * (this.pixelWidth + this.pixelHeight) / 2.0 || // don't append identical point
            finish) { // still finish if we have an identical point

          if (!finish) { // not finishing, just inserting/appending a point
            if (insertMode)
              this.irregularROI.insertVertex(newPoint);
            else
              this.irregularROI.appendVertex(newPoint);
          } else {
            // replacing the edited ROI in the roi collection
            // is performed by replaceROI()
            try {
              // first we must convert the list of points to the type expected by the new ROI
              Point2D[] oldVertices = this.irregularROI.getVertices();
              List<Point2D> newVertices = new java.util.ArrayList<Point2D>(oldVertices.length);
              for (int i = 0; i < oldVertices.length; i++)
                newVertices.add(new Point2D.Double(oldVertices[i].getX(), oldVertices[i].getY()));

              ROI newROI;
              // CurvedLineROI is tested by exact class first. Any other class assignable to
              // IrregularROI produces a plain IrregularROI.
              if (roiClass == CurvedLineROI.class) {
                newROI = new CurvedLineROI(newVertices, ROIState.EDIT_OUTLINE);
              } else if (IrregularROI.class.isAssignableFrom(roiClass)) {
                newROI = new IrregularROI(newVertices, ROIState.EDIT_OUTLINE);
              } else {
                throw new InternalError("couldn't create ROI of class " + roiClass.getSimpleName());
              }
              // For a newly drawn ROI, irregularROIBeingEdited is null when it is passed to
              // replaceROI.
              newROI.setSlice(slice);
              newROI.setUserColour(mdf.roiToolkitDialog.getROIColour());

              // new ROI is ready to add to the model.  Pass it on.
              mdf.replaceROI(newROI, this.irregularROIBeingEdited);
            } finally {
              // Both in-progress fields are cleared even if building or replacing the ROI throws,
              // so a failed finish leaves nothing half edited.
              this.irregularROI = null;
              this.irregularROIBeingEdited = null;
            }
          }
          this.repaintBetween(handlePoint, newPoint, slice);
        }
      }
    }
  }


  /**
   * Adds a point to a SplineROI being defined, without finishing it.
   * Errors are shown in the status bar.
   *
   * @param mdf          the MainDisplayFrame to update the display.
   * @param g            the Graphics.
   * @param point        the current mouse position, in pane coordinates, or null to cancel.
   * @param handleSelect if true, the user is selecting an end handle to remove points.
   * @param snap         if true, snap any clicked point to the nearest pixel centre.
   */
  void defineSplineROIClick(final MainDisplayFrame mdf,
                            final Graphics g,
                            final Point point,
                            final boolean handleSelect,
                            final boolean snap) {

    // Exceptions are shown in the status bar instead of reaching the caller.
    try {
      this.defineSplineROI(mdf, g, point, handleSelect, snap, false, false);
    } catch (ROIException e) {
      mdf.showStatus(e.getMessage());
    } catch (CancelledException e) {
      mdf.showStatus(e.getMessage());
    }
  }


  /**
   * Defines a SplineROI point by point.
   * <p>
   * A new knot point is inserted at the start or appended at the end of the ROI, whichever end is closer.
   * If handleSelect is true, knot points are removed from the nearer end while the click is close to it.
   * When finish is true, the ROI is added to the MainDisplayFrame, either closed or as an open spline.
   *
   * @param mdf          the MainDisplayFrame to update the display.
   * @param g            the Graphics.
   * @param point        the current mouse position, in pane coordinates, or null to cancel.
   * @param handleSelect if true, the user is selecting an end handle to remove points.
   * @param snap         if true, snap any clicked point to the nearest pixel centre.
   * @param closed       if true, the closed curve ROI should be defined, otherwise an open curve.
   * @param finish       if true, the user has finished defining the ROI.
   * @throws ROIException       if the ROI being defined is illegal.
   * @throws CancelledException if the definition was cancelled.
   */
  void defineSplineROI(final MainDisplayFrame mdf,
                       final Graphics g,
                       final Point point,
                       boolean handleSelect,
                       final boolean snap,
                       final boolean closed,
                       final boolean finish)
      throws ROIException, CancelledException {

    if (point == null) {
      this.splineROI = null;
      mdf.redraw();
      throw new CancelledException("cancelled");
    }

    int slice;
    Point2D.Double imagePosition;
    try {
      slice = getSliceAt(point);
      imagePosition = toPaneCoordinatesOnSlice(point, slice);
    } catch (SliceOutOfRangeException sore) {
      // A click outside the image is ignored silently, and any spline in progress is kept.
      return;
    } catch (NoSliceSelectedException nssex) {
      return;
    }
    if (finish && handleSelect) {
      // can't both be TRUE
      // NOTE: This can happen if a double-click happens within the deletion region!
      handleSelect = false;
    }

    try {

      // round to the nearest pixel centre?
      if (snap && !handleSelect) { // don't do this if we're trying to select a particular handle
        if (ROIPreferencesDialog.getPreferredSnapCentre())
          // round to nearest 0.5, 0.5
          imagePosition = new Point2D.Double(Math.floor(imagePosition.getX()) + 0.5,
              Math.floor(imagePosition.getY()) + 0.5);
        else
          // round to nearest integer
          imagePosition = new Point2D.Double(Math.round(imagePosition.getX()),
              Math.round(imagePosition.getY()));
      }

      Point2D newPoint = this.toNormalisedPoint(imagePosition);

      if (this.splineROI == null) { // have not got far yet
        // Finishing before any knot exists counts as a cancel.
        if (finish)
          throw new CancelledException("cancelled");

        if (!handleSelect) { // this is the first point of the new ROI
          this.splineROI = new SplineROI(new double[]{newPoint.getX()},
              new double[]{newPoint.getY()},
              false,
              mdf.roiToolkitDialog.getROIColour(),
              ROIState.EDIT_OUTLINE,
              false);
          this.splineROI.setSlice(slice);
        }
      } else { // got at least one point already
        // A click on another slice is reported, but the spline stays in progress.
        if (slice != this.splineROI.getSlice()) {
          // force a new click on the same slice
          mdf.showStatus("click inside the slice");
        } else {
          Point2D firstKnotPoint = this.splineROI.getKnotPoint(0);
          Point2D lastKnotPoint = this.splineROI.getKnotPoint(this.splineROI.getNPoints() - 1);

          Point2D handlePoint;
          boolean insertMode;

          // find the point closest to the current mouse position

          if (firstKnotPoint.distance(newPoint) < lastKnotPoint.distance(newPoint) / 1.5) { // start is actually closest to the handle
            insertMode = true;
            handlePoint = firstKnotPoint;
          } else { // end is closest
            insertMode = false;
            handlePoint = lastKnotPoint;
          }
          Point2D handlePointPane = toSliceRelativeFromPane(handlePoint, slice);

          if (handleSelect) { // if handle selection, delete segments from the start or end
            // until we are far enough away from them

            while (handlePointPane.distance(point) < Platform.CLICK_TOLERANCE &&
                this.splineROI.getNPoints() > 0) {
              if (this.splineROI.getNPoints() > 1) {
                if (insertMode) {
                  this.repaintBetween(handlePoint, this.splineROI.getKnotPoint(1), slice);
                  handlePoint = this.splineROI.getKnotPoint(1);
                } else {
                  this.repaintBetween(handlePoint, this.splineROI.getKnotPoint(this.splineROI.getNPoints() - 2), slice);
                  handlePoint = this.splineROI.getKnotPoint(this.splineROI.getNPoints() - 2);
                }
                handlePointPane = toSliceRelativeFromPane(handlePoint, slice);

              } else { // if one left, delete it
                this.repaintBetween(handlePoint, handlePoint, slice);
              }
              if (insertMode)
                this.splineROI.removeFirstKnotPoint();
              else
                this.splineROI.removeLastKnotPoint();
            }
            if (this.splineROI.getNPoints() == 0)
              this.splineROI = null;
          } else { // append or insert a point into the current ROI
            // The minimum spacing here is the full mean pixel size, twice the spacing used for
            // irregular ROIs. For example, pixel sizes 1.0 and 0.5 give 0.75.
            if (handlePoint.distance(newPoint) >= 1.0 * (this.pixelWidth + this.pixelHeight) / 2.0 || // don't append identical point
                finish) { // still finish if we have an identical point

              if (!finish) { // not finishing, just inserting/appending a point
                // we have to create a new SplineROI with the arrays of points,
                // with space for the new point at the start or end

                Point2D[] K = this.splineROI.getKnotPoints();

                // A new SplineROI is built from arrays one element longer. When inserting, the old
                // knots are shifted by one. Example: with 3 knots, an insert puts the new point at
                // index 0 and the old knots at 1 to 3.
                double[] kx = new double[K.length + 1];
                double[] ky = new double[K.length + 1];
                int shift = 0;
                if (insertMode) { // insert new point at start
                  kx[0] = newPoint.getX();
                  ky[0] = newPoint.getY();
                  shift = 1;
                } else { // append new point at end
                  kx[K.length] = newPoint.getX();
                  ky[K.length] = newPoint.getY();
                }
                // copy across all the old points
                for (int i = 0; i < K.length; i++) {
                  kx[i + shift] = K[i].getX();
                  ky[i + shift] = K[i].getY();
                }
                splineROI = new SplineROI(kx, ky, false, mdf.roiToolkitDialog.getROIColour(), ROIState.EDIT_OUTLINE, false);
                splineROI.setSlice(slice);

              } else {
                try {
                  // close it, or make it into an OpenSplineROI, and add to the model
                  if (closed) {
                    // A closed spline is the same object closed in place. An open spline is copied
                    // into an OpenSplineROI, and its slice is set explicitly.
                    this.splineROI.close();
                    mdf.addROI(this.splineROI);
                  } else {
                    OpenSplineROI openROI = new OpenSplineROI(this.splineROI);
                    openROI.setSlice(this.splineROI.getSlice());
                    mdf.addROI(openROI);
                  }
                } finally {
                  // The in-progress spline is cleared even if adding it fails.
                  this.splineROI = null;
                }
              }
            }
          }
        }
      }
    } finally {
      // The slice is repainted on every exit from the try, including exceptions.
      if (mdf != null)
        mdf.repaintSlice(slice, true);
    }
  }

} // end of ViewableImage class
