/*
 * Opens a plot window that records its read-out, draws a four-point line profile and checks that
 * red pixels appear in the painted panel. The window is built, painted, sent a mouse event and
 * disposed on the event dispatch thread through invokeAndWait, so each step finishes before the
 * assertions that follow it. A mouse move at the rightmost column that maps to a series point
 * should report the last point of the profile. A histogram series is then checked for its bin
 * width and bounds.
 */
package com.velsavia.plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A plot window drawing a series (an ROI line profile, a histogram), with the read-out at the cursor.
 */
public class CursorListenerTest
{
	/** A plot window that records its read-outs. */
	static final class RecordingPlot extends CursorListener
	{
		/**
		 * NaN until showXY is called, so the read-out assertions fail if no read-out reaches the
		 * window.
		 */
		double x = Double.NaN;
		double y = Double.NaN;

		RecordingPlot()
		{
			super("Profile", null);
		}

		@Override
		public void showXY(final double x, final double y, final PixelDataType type, final ComplexMode mode)
		{
			// The superclass is called first so the window still shows its own read-out; the
			// values are only recorded after it.
			super.showXY(x, y, type, mode);
			this.x = x;
			this.y = y;
		}
	}

	@Test
	public void aSeriesIsDrawnAndReadOutAtTheCursor() throws Exception
	{
		// A one-element array lets the lambda run on the event thread hand the window back to the
		// test.
		final RecordingPlot[] window = new RecordingPlot[1];
		SwingUtilities.invokeAndWait(() ->
		{
			window[0] = new RecordingPlot();
			window[0].setReadout(ReadoutType.XY, "r=", "Intensity=", "mm", null);
			final XYPlot profile = new XYPlot(new double[]{0, 1, 2, 3}, new double[]{5, 9, 2, 4},
											  new DecimalFormat("0.0"), new DecimalFormat("0.0"));
			profile.setLineVisible(true);
			profile.setLineColor(Color.RED);
			window[0].graphPanel.addSeries(profile, PixelDataType.FLOAT, (ComplexMode)null);
			window[0].setVisible(true);
		});
		final PlotPanel panel = window[0].graphPanel;
		final BufferedImage picture = new BufferedImage(panel.getWidth(), panel.getHeight(),
														BufferedImage.TYPE_INT_RGB);
		// Painting into an offscreen image of the panel's size lets the test count pixels that
		// exactly match red; more than 20 shows the line was drawn.
		SwingUtilities.invokeAndWait(() -> panel.paint(picture.getGraphics()));
		int red = 0;
		for (int px = 0; px < picture.getWidth(); px++)
			for (int py = 0; py < picture.getHeight(); py++)
				if (picture.getRGB(px, py) == Color.RED.getRGB())
					red++;
		assertTrue("the profile's line is drawn", red > 20);
		// move the mouse to the right-hand end of the plot: the read-out shows the last point
		int right = panel.getWidth() - 1;
		while (right > 0 && panel.pixelToSeriesPoint(right, panel.getSize()) == null)
			right--;
		final int cursorX = right;
		// A synthetic mouse-moved event at mid-height, dispatched on the event thread, drives the
		// panel's cursor handling as a real move would.
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED,
																			  System.currentTimeMillis(), 0, cursorX,
																			  panel.getHeight() / 2, 0, false)));
		// The last profile point is x = 3, y = 4.
		assertEquals(3.0, window[0].x, 0.0);
		assertEquals(4.0, window[0].y, 0.0);
		// a histogram is plotted by its counts
		final HistogramSeries h = new HistogramSeries(new Histogram(new short[]{1, 1, 2, 4}, PixelDataType.SHORT));
		// Values 1, 1, 2 and 4 give bins of width 1 whose tallest count is 2, from the two 1s, so
		// the bounds reach y = 2.
		assertEquals(1.0, h.getBinWidth(), 0.0);
		assertNotNull(h.getBounds());
		assertEquals(2.0, h.getBounds().getMaxY(), 0.0);
		SwingUtilities.invokeAndWait(() -> window[0].dispose());
	}
}
