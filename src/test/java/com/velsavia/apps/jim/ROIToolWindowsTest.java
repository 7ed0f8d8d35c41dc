/*
 * Opens a synthetic image in the main viewer, shows a finder window from it, presses that window's
 * buttons on the event thread and reads the results from the dialog messages a ModalDialogAnswerer
 * collects. Each step waits for the answerer's message count to grow, so the order is find, then
 * measure, then mask, each working on the ROIs the previous step left on the image. The brain test
 * also counts voxels of the masked image inside and outside ellipsoid shells. The teardown
 * disposes every window, so no window from one test is still showing in the next.
 */
package com.velsavia.apps.jim;

import com.velsavia.apps.brain.BrainFinderFrame;
import com.velsavia.apps.brain.TestHeads;
import com.velsavia.apps.cord.CordFinderFrame;
import com.velsavia.apps.cord.CordFinderTest;
import com.velsavia.geom3d.ModalDialogAnswerer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.velsavia.apps.brain.TestHeads.N;
import static com.velsavia.apps.brain.TestHeads.N_SLICES;
import static com.velsavia.apps.brain.TestHeads.PIXEL;
import static com.velsavia.apps.brain.TestHeads.THICKNESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The viewer's tool windows that take the ROIs another tool has just put on the image, as the Tools
 * menu opens them behind the viewer's licence check.
 */
public class ROIToolWindowsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stop() throws Exception
	{
		// Disposal runs on the event thread, and invokeAndWait blocks until it is done, so
		// window() in the next test cannot find a leftover frame.
		SwingUtilities.invokeAndWait(() ->
		{
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/** Shows an image in the main window, as Jim does with the image given on the command line. */
	private static MasterMainDisplayFrame viewer(final String path) throws Exception
	{
		// A one-element array lets the lambda on the event thread hand back the frame it built.
		final MasterMainDisplayFrame[] frame = new MasterMainDisplayFrame[1];
		SwingUtilities.invokeAndWait(() ->
		{
			frame[0] = new MasterMainDisplayFrame(null, false, null, null, true, new LinkedList<String>());
			// The frame is also published through the static Jim.masterFrame field, which each
			// test that calls this method replaces.
			Jim.masterFrame = frame[0];
		});
		// Loading is called off the event thread and finishes asynchronously; the wait below polls
		// until no load is in progress and an image is viewable.
		frame[0].loadImage(path, true, false);
		SwingUtilities.invokeAndWait(() -> frame[0].setVisible(true));
		waitFor(() -> !frame[0].isLoadInProgress() && frame[0].getViewableImage() != null);
		return frame[0];
	}

	private static void waitFor(final BooleanSupplier condition) throws Exception
	{
		// Polls at most 1200 times at 100 ms, about two minutes, and stops early once the
		// condition holds.
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		// An empty invokeAndWait flushes the events queued so far, so event-thread work that
		// changed the condition has run before the final check.
		SwingUtilities.invokeAndWait(() -> { });
		// Checked once more so that a timeout fails here with a message instead of letting the
		// test go on.
		assertTrue("timed out", condition.getAsBoolean());
	}

	private static <T extends Window> T window(final Class<T> type)
	{
		// Returns the first showing window of the type in the order Window.getWindows gives;
		// hidden or disposed windows are skipped.
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		throw new AssertionError("no " + type.getSimpleName() + " is shown");
	}

	/** @return the first component of a type, with the text given if it is a button, or null. */
	private static <T extends Component> T find(final Container container, final Class<T> type, final String text)
	{
		for (Component c : container.getComponents())
		{
			// When text is given, the cast to AbstractButton assumes the requested type is a
			// button; with null text, any component of the type matches.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText())))
				return type.cast(c);
			// Depth-first: a match inside a child container is returned before the later siblings
			// of that child are tried.
			final T found = c instanceof Container ? find((Container)c, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Presses a button of a window as the user does, leaving the dialogs it opens to the answerer. */
	private static void press(final Container container, final String text)
	{
		// invokeLater is used instead of invokeAndWait because a click may open a modal dialog
		// that holds the event thread until it is answered, and the test thread must stay free to
		// wait. If no button has the text, find returns null and the method reference throws
		// NullPointerException at once.
		SwingUtilities.invokeLater(find(container, AbstractButton.class, text)::doClick);
	}

	/**
	 * @return the number of voxels of the head's scalp and beyond that are not masked out, and of
	 * the brain that are.
	 */
	private static int[] masked(final ViewableImage image)
	{
		// Reads the whole image as floats in slice, row, column order, which the index (s * N + y)
		// * N + x relies on.
		final float[] pix = image.getPixelDataType().getPixelsAsFloat(image.getPix(true));
		final int[] counts = new int[2];
		for (int s = 0; s < N_SLICES; s++)
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++)
				{
					// r is the voxel's distance from the image centre, scaled by an ellipsoid with
					// semi-axes 60, 75 and 50 in the units of PIXEL and THICKNESS along x, y and
					// slice; r below 1 lies inside that ellipsoid.
					final double r = Math.sqrt(Math.pow((x - N / 2.0) * PIXEL / 60.0, 2) +
						Math.pow((y - N / 2.0) * PIXEL / 75.0, 2) + Math.pow((s - N_SLICES / 2.0) * THICKNESS / 50.0, 2));
					// Beyond 1.2 counts scalp left unmasked, and below 0.9 counts brain masked
					// out; the shell between 0.9 and 1.2 is not checked at all.
					if (r >= 1.2 && pix[(s * N + y) * N + x] != 0.0F)
						counts[0]++;
					if (r < 0.9 && pix[(s * N + y) * N + x] == 0.0F)
						counts[1]++;
				}
		return counts;
	}

	private static double number(final String regex, final String text)
	{
		final Matcher m = Pattern.compile(regex).matcher(text);
		// The text searched is also the failure message, so a mismatch shows what the dialog said.
		assertTrue(text, m.find());
		// Group 1 must be the number that the regex captures.
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void theBrainFoundIsMeasuredAndMaskedFromItsROIs() throws Exception
	{
		final MasterMainDisplayFrame viewer = viewer(new TestHeads(this.folder).head("head", 1.0, 0.0, 0.0F, 3).getPath());
		// While it is open, the answerer answers each modal dialog and records its message in
		// order; closing it at the end of the try happens whatever the outcome.
		try (ModalDialogAnswerer answerer = new ModalDialogAnswerer(null))
		{
			// showBrainFinder runs on the event thread and returns before window() looks for the
			// frame it showed.
			SwingUtilities.invokeAndWait(viewer::showBrainFinder);
			final BrainFinderFrame finder = window(BrainFinderFrame.class);
			press(finder, "Find Brain");
			// The first message marks the end of finding the brain.
			waitFor(() -> answerer.messages.size() == 1);
			final ViewableImage image = viewer.getViewableImage();
			assertTrue(answerer.messages.toString(), image.hasROIsInAnySlice());
			// The found ROIs are left unselected, so the later steps must work from all ROIs on
			// the image, not from the selection.
			assertTrue(image.getAllSelectedROIs().isEmpty());

			// the ROIs just found, unselected, are measured: the brain's ellipsoid holds 942 ml
			press(finder, "Calculate BPF");
			waitFor(() -> answerer.messages.size() == 2);
			// The regex captures whole millilitres only, and the tolerance is 30 ml either side.
			assertEquals(942.0, number("Brain\\+CSF volume=(\\d+) ml", answerer.messages.get(1)), 30.0);

			// and they mask out all of the scalp, and none of the brain
			press(finder, "Mask Brain");
			// Waiting stops as soon as no scalp voxel is left or a further dialog appears, so an
			// error message ends the wait instead of the timeout.
			waitFor(() -> masked(image)[0] == 0 || answerer.messages.size() > 2);
			// Exactly two messages: masking must finish without raising a dialog of its own.
			assertEquals(answerer.messages.toString(), 2, answerer.messages.size());
			assertEquals(0, masked(image)[1]);
		}
	}

	@Test
	public void theCordOutlinedIsMeasuredFromItsROIs() throws Exception
	{
		// CordFinderTest supplies both the marker ROIs and the cylinder image; the markers are
		// written as an ROI file for a 64 x 64 image with 0.5 mm pixels and handed to the finder's
		// file panel below.
		final File markers = this.folder.newFile("markers.roi");
		try (FileWriter writer = new FileWriter(markers))
		{
			ROI.write(CordFinderTest.markers(), writer, null, null, 64, 64, 0.5F, 0.5F, null, null);
		}
		final MasterMainDisplayFrame viewer = viewer(CordFinderTest.cylinder(this.folder.getRoot()));
		try (ModalDialogAnswerer answerer = new ModalDialogAnswerer(null))
		{
			SwingUtilities.invokeAndWait(viewer::showCordFinder);
			final CordFinderFrame finder = window(CordFinderFrame.class);
			// Set on the event thread through the first ROIFileSelectionPanel found in the frame;
			// null text matches any panel.
			SwingUtilities.invokeAndWait(() -> find(finder, ROIFileSelectionPanel.class, null).setFile(markers));
			// Both presses are queued with invokeLater, so they run in this order on the event
			// thread.
			press(finder, "Cord is hypointense to CSF");
			press(finder, "Find Cord");
			waitFor(() -> answerer.messages.size() == 1);
			assertTrue(answerer.messages.toString(), viewer.getViewableImage().hasROIsInAnySlice());

			// the outlines just found are measured: the cylinder's cross-section is 16 pi mm2
			press(finder, "Calculate");
			waitFor(() -> answerer.messages.size() == 2);
			// The tolerance is 15% of the expected area.
			assertEquals(Math.PI * 16.0, number("Average cord area=([0-9.]+)", answerer.messages.get(1)), 0.15 * Math.PI * 16.0);
		}
	}
}
