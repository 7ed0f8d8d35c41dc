/*
 * Builds each kind of ROI on a 10 x 10 image of 1 mm pixels and checks its area, perimeter or
 * length, centroid and the pixels counted inside it against hand-worked figures. pixelArea counts
 * inside pixels by taking statistics over an all-ones image. The intersection test clips ellipses,
 * lines, markers and rectangles against one rectangle. handleAt draws a ROI into a picture zoomed
 * ten times and looks up the handle at a mm position. The handle test then moves, stretches,
 * rotates, reshapes and flips ROIs through the handles found.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each kind of ROI, made on a slice of a 10 x 10 image of 1 mm pixels (so that mm are pixels
 * from the image centre), reports its area, perimeter and the pixels inside it, and is moved,
 * stretched, rotated and reshaped through its handles.
 */
public class ROIShapesTest
{
	private static final int N = 10;

	/**
	 * Returns the area, in square mm, of the pixels inside a ROI.
	 */
	private static double pixelArea(ROI roi)
	{
		// Every pixel is 1 and each is 1 mm square, so the stats area equals the number of pixels
		// counted inside; the cast chooses the getStats overload that takes a ComplexMode.
		float[] pixels = new float[N * N];
		Arrays.fill(pixels, 1.0F);
		return roi.getStats(pixels, PixelDataType.FLOAT, N, N, 0, 1.0F, 1.0F, (ComplexMode)null).area;
	}

	@Test
	public void eachKindReportsAreaPerimeterAndPixels() throws Exception
	{
		// A 4 x 3 rectangle has area 12 and perimeter 2 x (4 + 3) = 14; its edges lie on pixel
		// boundaries, since -2 mm is pixel 3 from the centre, so exactly 12 pixels are inside.
		RectangularROI rect = new RectangularROI(-2.0, -2.0, 4.0, 3.0);
		assertEquals(12.0, rect.getSquareArea(), 1e-9);
		assertEquals(14.0, rect.getPerimeter(), 1e-9);
		assertEquals(12.0, pixelArea(rect), 1e-9);

		// Semi-axes 3 and 2 give area 6 pi and a perimeter near 15.865; its largest width is the
		// major diameter 6, matched against a Feret built from 4 and 6.
		EllipticalROI ellipse = new EllipticalROI(new Point2D.Double(0.0, 0.0), 3.0, 2.0, 0.0);
		assertEquals(6.0 * Math.PI, ellipse.getSquareArea(), 1e-9);
		assertEquals(15.865, ellipse.getPerimeter(), 1e-3);
		assertEquals(new Feret(4.0, 6.0).getMax(), ellipse.getFeret().getMax(), 1e-9);

		// A right triangle with legs 4 and 3: area 6, perimeter 4 + 3 + 5 = 12, centroid x (0 + 4
		// + 0) / 3.
		IrregularROI triangle = new IrregularROI(new double[] { 0, 4, 0 }, new double[] { 0, 0, 3 }, 3, ROIState.NORMAL);
		assertEquals(6.0, triangle.getSquareArea(), 1e-9);
		assertEquals(12.0, triangle.getPerimeter(), 1e-9);
		assertEquals(4.0 / 3.0, triangle.getCentroid().x, 1e-9);

		// a closed spline through the corners of a square bulges out beyond it
		double[] kx = { -2, 2, 2, -2 }, ky = { -2, -2, 2, 2 };
		SplineROI spline = new SplineROI(kx, ky, true, ROIState.NORMAL);
		// 16 is the area of the square through the knots; the upper bound 25 is a 5 x 5 square.
		assertTrue(spline.getSquareArea() > 16.0 && spline.getSquareArea() < 25.0);
		OpenSplineROI open = new OpenSplineROI(spline);
		assertEquals(0.0, open.getSquareArea(), 1e-9);
		// The open spline encloses no area, and its length is expected to exceed 12, the length of
		// three sides of the square.
		assertTrue(open.getLength() > 12.0);

		LineROI line = new LineROI(0.0, 0.0, 3.0, 4.0);
		assertEquals(5.0, line.getLength(), 1e-9);
		assertEquals(0.0, line.getSquareArea(), 1e-9);
		// The 3-4-5 line spans four rows of pixels, so at least four pixels are counted.
		assertTrue(pixelArea(line) >= 4.0);

		CurvedLineROI curve = new CurvedLineROI(new double[] { 0, 3, 3 }, new double[] { 0, 0, 4 }, 3, ROIState.NORMAL);
		// Length is the sum of the segments, 3 + 4 = 7.
		assertEquals(7.0, curve.getLength(), 1e-9);

		HollowROI hollow = new HollowROI(Arrays.<ROI>asList(new RectangularROI(-1, -1, 2, 2),
			new RectangularROI(-3, -3, 6, 6)), ROIState.NORMAL);
		// The outer 6 x 6 square minus the inner 2 x 2 gives 36 - 4 = 32, and the perimeter counts
		// both boundaries, 24 + 8 = 32.
		assertEquals(32.0, hollow.getSquareArea(), 1e-9);
		assertEquals(32.0, pixelArea(hollow), 1e-9);
		assertEquals(32.0, hollow.getPerimeter(), 1e-9);

		Marker marker = new Marker(0.5, 0.5);
		// A marker counts the single pixel it sits in; text counts none.
		assertEquals(1.0, pixelArea(marker), 1e-9);
		Text text = new Text(0.5, 0.5);
		assertEquals(0.0, pixelArea(text), 1e-9);

		// A 3-row by 4-column block: the contour at threshold 5 has area 12 and perimeter 2 x (3 +
		// 4) = 14.
		float[] image = new float[N * N];
		for (int j = 2; j < 5; j++)
			for (int i = 3; i < 7; i++)
				image[(j * N) + i] = 10.0F;
		List<ROI> contours = ContourROI.getInstances(image, PixelDataType.FLOAT, null, null, 0, N, N, 1.0F, 1.0F,
			(byte)0, 5.0, com.velsavia.util.IntensityRelation.HYPERINTENSE, false, false);
		assertEquals(1, contours.size());
		assertEquals(12.0, contours.get(0).getSquareArea(), 1e-9);
		assertEquals(14.0, contours.get(0).getPerimeter(), 1e-9);
	}

	@Test
	public void intersectionsOfKinds() throws Exception
	{
		RectangularROI rect = new RectangularROI(0.0, 0.0, 4.0, 4.0);
		// The circle of radius 2 about the rectangle's corner (0, 0) overlaps it in a quarter
		// circle, area pi x 4 / 4 = pi.
		List<ROI> cut = rect.intersect(new EllipticalROI(new Point2D.Double(0.0, 0.0), 2.0, 2.0, 0.0));
		assertEquals(1, cut.size());
		assertEquals(Math.PI, cut.get(0).getSquareArea(), 0.01);
		// Of the segment from x = -2 to 2 at y = 1, only x = 0 to 2 lies in the rectangle, a
		// length of 2.
		List<ROI> part = rect.intersect(new LineROI(-2.0, 1.0, 2.0, 1.0));
		assertEquals(2.0, ((LineROI)part.get(0)).getLength(), 0.02);
		assertTrue(rect.contains(new Marker(1.0, 1.0)));
		// The rectangle ends at 4, so a square starting at (5, 5) shares nothing and gives an
		// empty list.
		assertTrue(rect.intersect(new RectangularROI(5.0, 5.0, 1.0, 1.0)).isEmpty());
	}

	/**
	 * Draws a ROI, made editable, into a view of the image zoomed ten times, and returns the
	 * handle at a point given in mm.
	 */
	private static Handle handleAt(ROI roi, ROIState state, double xMm, double yMm)
	{
		// The state is set before drawing so that the handles asked for are those of that state.
		roi.setState(state);
		BufferedImage picture = new BufferedImage(10 * N, 10 * N, BufferedImage.TYPE_INT_RGB);
		Graphics g = picture.getGraphics();
		// The picture is 100 x 100 for the 10-pixel image, so every image pixel is 10 picture
		// pixels wide, and draw must return true.
		assertTrue(roi.draw(g, new Rectangle(0, 0, N, N), 10 * N, 10 * N, 0, 0, N, N, 1.0F, 1.0F, false));
		g.dispose();
		// The mm point is turned into an image pixel position by mmPosToPix and scaled by 10 to
		// the picture, then rounded to the pixel the lookup takes.
		return roi.getHandleUnderPoint(new Point((int)Math.round(10.0 * ROI.mmPosToPix(xMm, 1.0F, N)),
			(int)Math.round(10.0 * ROI.mmPosToPix(yMm, 1.0F, N))));
	}

	@Test
	public void handlesMoveStretchRotateAndReshape() throws Exception
	{
		// The rectangle spans x -2 to 2 and y -2 to 0, so (2, 0) is its south-east corner, with y
		// increasing downward, and (0, -1) is its centre.
		RectangularROI rect = new RectangularROI(-2.0, -2.0, 4.0, 2.0);
		assertTrue(handleAt(rect, ROIState.EDITABLE, 2.0, 0.0) instanceof SouthEastHandle);
		assertTrue(handleAt(rect, ROIState.EDITABLE, 0.0, -1.0) instanceof CentreHandle);
		// a drag of the south-east handle stretches the rectangle about its centre, then moves it
		rect.move(1.0, 0.5, 1.5, 1.5);
		// Scaling by 1.5 gives 4 x 1.5 = 6 by 2 x 1.5 = 3, and the centre at x = 0 is shifted by 1
		// to x = 1.
		assertEquals(6.0 * 3.0, rect.getSquareArea(), 1e-9);
		assertEquals(1.0, rect.getCentroid().x, 1e-9);
		assertTrue(rect.getLatestModificationHistory() != null);

		EllipticalROI ellipse = new EllipticalROI(0.0, 0.0, 3.0, 1.0, 0.0, (byte)0, ROIState.NORMAL);
		// The semi-axis of 3 along x ends at (3, 0), where the handle for the positive end of that
		// axis is found.
		assertTrue(handleAt(ellipse, ROIState.EDITABLE, 3.0, 0.0) instanceof APositiveHandle);
		ellipse.setTheta(Math.PI / 2.0);
		Rectangle2D b = ellipse.getShape().getBounds2D();
		// Rotating by a quarter turn swaps the bounds: 2 wide, the minor diameter, and 6 high, the
		// major.
		assertEquals(2.0, b.getWidth(), 1e-6);
		assertEquals(6.0, b.getHeight(), 1e-6);

		LineROI line = new LineROI(-3.0, 0.0, 3.0, 0.0);
		Handle end = handleAt(line, ROIState.EDITABLE, -3.0, 0.0);
		assertTrue(end instanceof EndHandle);
		assertEquals(3.0, line.getOppositeEnd((EndHandle)end).getX(), 1e-9);

		IrregularROI square = new IrregularROI(new double[] { -2, 2, 2, -2 }, new double[] { -2, -2, 2, 2 }, 4,
			ROIState.NORMAL);
		Handle vertex = handleAt(square, ROIState.EDIT_OUTLINE, 2.0, -2.0);
		assertEquals(1, ((VertexHandle)vertex).getIndex());
		// moveVertex takes a position in pixels, so the mm target (4, -2) is converted first; the
		// square becomes a trapezoid with parallel sides 6 and 4 and height 4, area (6 + 4) / 2 x
		// 4 = 20.
		square.moveVertex(new Point2D.Double(ROI.mmPosToPix(4.0, 1.0F, N), ROI.mmPosToPix(-2.0, 1.0F, N)), vertex,
			N, N, 1.0F, 1.0F, false);
		assertEquals(20.0, square.getSquareArea(), 1e-9);
		// Inserting two vertices takes the count from 4 to 6, and deleting the handle's vertex
		// takes it to 5.
		assertTrue(square.insertTwoVertices(vertex));
		assertEquals(6, square.getNPoints());
		assertTrue(square.deleteVertex(vertex));
		assertEquals(5, square.getNPoints());
		square.flipHorizontal(new Point2D.Double(0.0, 0.0));
		// Flipping about x = 0 takes vertex 1, still at x = 4, to x = -4.
		assertEquals(-4.0, square.getVertex(1).getX(), 1e-9);

		// smoothing an L shape fills its notch up to the convex hull
		IrregularROI ell = new IrregularROI(new double[] { 0, 4, 4, 2, 2, 0 }, new double[] { 0, 0, 4, 4, 2, 2 }, 6,
			ROIState.NORMAL);
		// The L has area 16 - 4 = 12; its convex hull cuts the corner from (0, 2) to (2, 4),
		// leaving out only a triangle of area 2, so 16 - 2 = 14.
		ell.makeConvex(null, 1.0F, 1.0F, 1.0);
		assertEquals(14.0, ell.getSquareArea(), 1e-9);
	}
}
