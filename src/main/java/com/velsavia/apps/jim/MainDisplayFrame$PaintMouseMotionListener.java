package com.velsavia.apps.jim;

import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.util.UIScaling;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

/**
 * Deals with drag events in paint mode.
 */
final class MainDisplayFrame$PaintMouseMotionListener implements MouseMotionListener {

  /**
   * Construct a PaintMouseMotionListener for a MainDisplayFrame.
   *
   * @param frame the Frame that this PaintMouseMotionListener is for.
   */
  MainDisplayFrame$PaintMouseMotionListener(final MainDisplayFrame frame) {
    this.frame = frame;
  }

  /**
   * Invoked when a mouse button is pressed on an image canvas and then dragged. Paints the pixels under the brush.
   *
   * @param event the MouseEvent.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void mouseDragged(final MouseEvent event) {
    // Checked before fetching the image, so drags outside paint mode return at once.
    if (!this.frame.paintMode) return;

    ViewableImage image = this.frame.getViewableImage();

    if (image == null) return;

    if (!this.frame.paintMode) return; // only do paint stuff in paint mode

    // mouse events can still be fired even if left mouse is not pressed
    if ((event.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) return;

    final Point p = event.getPoint();
    final int x = (int) p.getX();
    final int y = (int) p.getY();
    try {
      final int sliceIndex = image.getSliceIndexAt(p);
      final int paintSize = UIScaling.scaleInt(this.frame.roiToolkitDialog.getEraseSize());
      final Integer sliceBoxed = sliceIndex;
      final Point2D pPane = new Point(x, y);
      // The brush is a square of plus or minus paintSize screen pixels around the pointer, mapped
      // to pixel coordinates on the slice. Only the ellipse inscribed in that square is painted.
      final Point2D centre = image.toPaneCoordinatesOnSlice(pPane, sliceBoxed);
      final Point2D lowerBound = image.toPaneCoordinatesOnSlice(new Point(x - paintSize, y - paintSize), sliceBoxed);
      final Point2D upperBound = image.toPaneCoordinatesOnSlice(new Point(x + paintSize, y + paintSize), sliceBoxed);
      final Point2D voxelLowerBound;
      final Point2D voxelUpperBound;
      final Point2D voxelCentre;
      // If the brush spans less than one image pixel on either axis, both axes are widened to
      // whole pixel edges. For example, 3.2 to 3.6 becomes 3 to 4, with the centre at 3.5.
      if ((upperBound.getX() - lowerBound.getX() < 1.0) ||
              (upperBound.getY() - lowerBound.getY() < 1.0)) {
        // paint brush size is less than a pixel - set whole pixel
        final double xMin = Math.floor(lowerBound.getX());
        final double yMin = Math.floor(lowerBound.getY());
        final double xMax = Math.ceil(upperBound.getX());
        final double yMax = Math.ceil(upperBound.getY());
        voxelLowerBound = new Point2D.Double(xMin, yMin);
        voxelUpperBound = new Point2D.Double(xMax, yMax);
        voxelCentre = new Point2D.Double((xMin + xMax) / 2, (yMin + yMax) / 2);
      } else {
        voxelLowerBound = lowerBound;
        voxelUpperBound = upperBound;
        voxelCentre = centre;
      }
      // These are the squared semi-axes of the brush ellipse.
      final double xRadius2 = (voxelCentre.getX() - voxelLowerBound.getX()) *
              (voxelCentre.getX() - voxelLowerBound.getX());
      final double yRadius2 = (voxelCentre.getY() - voxelLowerBound.getY()) *
              (voxelCentre.getY() - voxelLowerBound.getY());
      // Points are sampled on a 0.1-pixel grid, so one image pixel can be hit many times within
      // one event.
      final double sub_pixel = 0.1; // pixel subdivision level for paint.
      // add on the painted pixels
      final Object paintValue = this.frame.roiToolkitDialog.getPaintValue();
      for (double x_point = voxelLowerBound.getX(); x_point < voxelUpperBound.getX(); x_point += sub_pixel) {
        for (double y_point = voxelLowerBound.getY(); y_point < voxelUpperBound.getY(); y_point += sub_pixel) {
          // The inside test is (dx²/a²) + (dy²/b²) < 1. It is strict, so points on the boundary
          // are not painted.
          if (((x_point - voxelCentre.getX()) *
                  (x_point - voxelCentre.getX())) / xRadius2 +
                  ((y_point - voxelCentre.getY()) *
                          (y_point - voxelCentre.getY())) / yRadius2 < 1) {
            try {
              final Point2D.Double imagePoint = new Point2D.Double(x_point, y_point);
              final Object oldValue = image.getPixelValue(imagePoint, sliceIndex);
              // The old value is recorded before it is overwritten. Records are only appended, so
              // the earliest record for a pixel holds its value from before painting.
              this.frame.paintedPixels.add(new Pixel(oldValue, (int) imagePoint.getX(), (int) imagePoint.getY(), sliceIndex));
              image.setPixelValue(paintValue, imagePoint, sliceIndex);
            } catch (SliceOutOfRangeException e) {
              // only pixels in displayed slice are available for painting
            }
          }
        }
      }
      // The slice is refreshed once, after all pixels for this event have been set.
      image.refreshSlice(sliceIndex, true, true);
      this.frame.showStatus("painting: double-click to finish; Esc to cancel");
    } catch (NoSliceSelectedException | SliceOutOfRangeException ignored) {
    } catch (InvalidImageException ignored) {
    }
  }

  /**
   * Does nothing.
   */
  @Override
  public void mouseMoved(final MouseEvent ignored) {
  }

  final MainDisplayFrame frame;

}
