/*
 * Moves a marker and a square ROI from a 40 × 40 × 6 source into a 48 × 40 × 8 target through
 * ROITransformer with a known shift. It checks where the marker lands and that the square's traced
 * outlines sit around the shifted centre. image builds an empty volume with its dimensions given
 * slices first.
 */
package com.velsavia.geom3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RectangularROI;

import java.io.File;
import java.util.List;

import javax.vecmath.Point2d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ROIs moved from one image's space into another's by a known shift.
 */
public class ROITransformerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * @return an empty image of 1 x 1 x 2 mm voxels, named as if read from a file.
	 */
	private UNCImage image(final String name, final int nCols, final int nRows, final int nSlices)
	{
		final UNCImage image = new UNCImage(UNCPixFormat.REAL, 3, new int[]{nSlices, nRows, nCols});
		image.setPixelSpacing(new Float[]{1.0f, 1.0f, 2.0f});
		image.setSuggestedFileName(new File(this.folder.getRoot(), name).getPath());
		return image;
	}

	@Test
	public void shiftedROIsLandWhereTheShiftPutsThem() throws Exception
	{
		// 6 mm along x and one 2 mm slice along z, into a larger image
		final AffineTransform3D shift = new AffineTransform3D(new float[]{1, 0, 0, 6, 0, 1, 0, 0, 0, 0, 1, 2});
		final Marker marker = new Marker(-3.0, 4.0);
		marker.setSlice(1);
		final RectangularROI square = new RectangularROI(-5.0, -5.0, 10.0, 10.0);
		square.setSlice(2);
		try (UNCImage source = this.image("source.unc", 40, 40, 6); UNCImage target = this.image("target.unc", 48, 40, 8);
			 ROITransformer transformer = new ROITransformer(source, shift, target, null))
		{
			final List<ROI> moved = transformer.transform(List.of(marker, square));

			final Marker movedMarker = (Marker) moved.get(0);
			// The marker's x of -3 becomes 3, and its y stays at 4.
			assertEquals(3.0, movedMarker.getX(), 1e-5);
			assertEquals(4.0, movedMarker.getY(), 1e-5);
			// slice 1 of 6 is centred at -3 mm; moved to -1 mm, that is in slice 3 of 8
			assertEquals(3, movedMarker.getSlice());

			// the square's outline is traced around the shifted centre, on the slice it was shifted
			// to (and, where the resampled mask's edge reaches half height, on its neighbour)
			assertTrue(moved.size() > 1);
			boolean onShiftedSlice = false;
			for (ROI outline : moved.subList(1, moved.size()))
			{
				final Point2d centre = outline.getCentroid();
				assertEquals(6.0, centre.x, 1.0);
				assertEquals(0.0, centre.y, 1.0);
				// Each outline is again the 10 mm square, within 1.5 mm, in the 48 × 40 target of
				// 1 mm pixels.
				assertEquals(10.0, outline.getBoundingRectangle(48, 40, 1.0f, 1.0f).getWidth(), 1.5);
				// Slice 2 of 6 is centred at (2 - 2.5) × 2 = -1 mm. Shifted to 1 mm, it is (4 -
				// 3.5) × 2 in the target, which is slice 4.
				onShiftedSlice |= outline.getSlice() == 4;
			}
			assertTrue(onShiftedSlice);
		}
	}
}
