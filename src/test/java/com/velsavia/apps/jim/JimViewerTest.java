/*
 * Drives the viewer's Swing windows end to end on small NIfTI images written to a temporary
 * folder. Before each test a master display frame is built on the event thread, registered as
 * Jim.masterFrame, loaded with an 8 x 6 x 3 phantom and shown; after each test every window is
 * disposed and the static window references are cleared. Swing work goes through onEdt, while the
 * test thread polls with short sleeps for loads, dialogs, file choosers and status text. Actions
 * that open a dialog are started with invokeLater so this thread can find and answer it; helpers
 * find buttons and labelled fields by text, dispatch mouse drags and read exported GIFs back.
 */
package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RectangularROI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3f;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The viewer behind its licence check: the main window that Jim creates after the check, given
 * an image made for the test.
 */
public class JimViewerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The master window under test, built by start() and replaced by the two tests that need it
	 * made differently.
	 */
	private MasterMainDisplayFrame frame;

	/**
	 * Writes an 8 x 6 x 3 float image with 1 x 1 x 2 mm voxels, whose pixel (x, y) of slice s
	 * holds 100 s + 8 y + x.
	 */
	private String image() throws Exception
	{
		NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short) 8, (short) 6, (short) 3);
		image.setPixelSpacing(new Float[] { 1.0F, 1.0F, 2.0F });
		for (int s = 0; s < 3; s++)
		{
			float[] slice = new float[48];
			// i = 8 y + x, so slice 0 holds 0 to 47 and slice 2 holds 200 to 247; the mask test
			// and the contrast bound of 247 rely on these values.
			for (int i = 0; i < 48; i++)
				slice[i] = 100 * s + i;
			image.putSlice(slice, s);
		}
		// Named by the count of entries already in the folder, so each call writes a new image
		// instead of overwriting the one shown.
		String written = image.write(new java.io.File(this.folder.getRoot(), "phantom" + this.folder.getRoot().list().length).getPath());
		image.close();
		return written;
	}

	/**
	 * Runs r on the event thread and waits; an empty runnable therefore waits until everything
	 * queued before it has run.
	 */
	private static void onEdt(final Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	private static void waitForLoad(final ImageDisplayFrame frame) throws Exception
	{
		// Polls for at most 200 x 50 ms = 10 s until no load is in progress and an image is
		// present; the empty onEdt then lets queued display updates finish.
		for (int i = 0; i < 200 && (frame.isLoadInProgress() || frame.getViewableImage() == null); i++)
			Thread.sleep(50);
		onEdt(() -> { });
	}

	/**
	 * Creates the main window as Jim does after its licence check, with a minimised control panel,
	 * and loads the image as Jim does with the image given on the command line.
	 */
	@Before
	public void start() throws Exception
	{
		final String path = this.image();
		onEdt(() ->
		{
			// Built on the event thread and stored in the static Jim.masterFrame.
			this.frame = new MasterMainDisplayFrame(null, false, null, null, true, new LinkedList<String>());
			Jim.masterFrame = this.frame;
		});
		// Called from the test thread; the load goes on in the background, hence waitForLoad
		// below.
		this.frame.loadImage(path, true, false);
		onEdt(() -> this.frame.setVisible(true));
		waitForLoad(this.frame);
	}

	@After
	public void stop() throws Exception
	{
		// Disposes every window left open, dialogs and toolkits included, so none carries into the
		// next test.
		onEdt(() ->
		{
			for (Window w : Window.getWindows())
				w.dispose();
		});
		// Statics shared across tests: clearing them stops a movie or diffusion window of one test
		// being reused by the next.
		MovieFrame.leadFrame = null;
		MasterMainDisplayFrame.movieFrame = null;
		MainDisplayFrame.diffusionDialog = null;
	}

	@Test
	public void theMainWindowShowsTheImageGivenAtTheStart() throws Exception
	{
		ViewableImage image = this.frame.getViewableImage();
		// The status bar text explains a failed load.
		assertNotNull("no image shown: " + this.frame.statusBar.getText(), image);
		assertEquals(8, image.getNCols());
		assertEquals(6, image.getNRows());
		assertEquals(3, image.getTotalNSlices());
		assertTrue(this.frame.isShowing());
	}

	@Test
	public void aSlaveDisplayShowsItsOwnImage() throws Exception
	{
		final String path = this.image();
		final MainDisplayFrame[] slave = new MainDisplayFrame[1];
		// A one-element array lets the lambda hand the frame built on the event thread back to
		// this thread.
		onEdt(() -> slave[0] = new MainDisplayFrame(this.frame, null, null, false));
		slave[0].loadImage(path, true, false);
		onEdt(() -> slave[0].setVisible(true));
		waitForLoad(slave[0]);
		assertNotSame(this.frame.getViewableImage(), slave[0].getViewableImage());
		assertEquals(3, slave[0].getViewableImage().getTotalNSlices());
	}

	@Test
	public void theCloseItemClosesASlaveDisplay() throws Exception
	{
		final MainDisplayFrame[] slave = new MainDisplayFrame[1];
		onEdt(() -> slave[0] = new MainDisplayFrame(this.frame, null, null, false));
		onEdt(() -> slave[0].setVisible(true));
		onEdt(slave[0].closeItem::doClick);
		// Lets any work the close item queued run before the checks.
		onEdt(() -> { });
		assertFalse(slave[0].isDisplayable());
		// Closing also removes the slave from the master's list of frames.
		assertFalse(this.frame.frames.contains(slave[0]));
	}

	@Test
	public void undoingTwoMasksOfASliceBringsBackItsPixels() throws Exception
	{
		// Toolkits menu item 0 opens the ROI toolkit, whose Undo Mask button is pressed below.
		onEdt(((JMenuItem) this.frame.toolkitsMenu.getMenuComponent(0))::doClick);
		// A 2 x 2 mm square at the image centre on slice 0, given to both masks.
		final List<ROI> rois = Collections.singletonList(new RectangularROI(-1.0, -1.0, 2.0, 2.0));
		rois.get(0).setSlice(0);
		onEdt(() ->
		{
			// Masking outside the square and then inside it covers every pixel of slice 0 between
			// them.
			this.frame.maskImage(0, rois, MaskAction.MASK_OUTSIDE, 0.0, CombineMode.UNION);
			this.frame.maskImage(0, rois, MaskAction.MASK_INSIDE, 0.0, CombineMode.UNION);
		});
		// One Undo Mask press must bring back the slice as it was before both masks.
		onEdt(button(this.frame.getRoiToolkit(), "Undo Mask")::doClick);
		final float[] pixels = (float[]) this.frame.getViewableImage().getPix();
		// Before masking, pixel i of slice 0 held 8 y + x = i.
		for (int i = 0; i < 48; i++)
			assertEquals(i, pixels[i], 0.0F);
	}

	@Test
	public void autoContrastSetsAWindowWithinTheImage() throws Exception
	{
		final ViewableImage image = this.frame.getViewableImage();
		assertTrue(this.frame.controls.contrastAdjuster.autoContrastButton.isEnabled());
		assertTrue(this.frame.zoomOutButton.isEnabled());
		// Auto contrast is switched on on the event thread; the window range is read afterwards
		// from this thread.
		onEdt(() -> image.setAutoWindow(true));
		double[] range = image.getWindowRange();
		assertNotNull("no common window after auto contrast", range);
		assertTrue(range[0] < range[1]);
		// The phantom's values run from 0 to 247, so an automatic window must lie within them.
		assertTrue(range[0] >= 0.0 && range[1] <= 247.0);
	}

	@Test
	public void theInfoItemOpensTheInformationViewer() throws Exception
	{
		onEdt(() -> this.frame.infoMenuItem.doClick());
		// Lets the viewer opened by the click finish showing before isVisible is checked.
		onEdt(() -> { });
		assertNotNull(this.frame.infoViewer);
		assertTrue(this.frame.infoViewer.isVisible());
	}

	@Test
	public void aToolkitOpensClosesAndOpensAgain() throws Exception
	{
		final JMenuItem item = (JMenuItem) this.frame.toolkitsMenu.getMenuComponent(0);
		onEdt(item::doClick);
		final ROIToolkitDialog toolkit = this.frame.getRoiToolkit();
		assertNotNull(toolkit);
		assertTrue(toolkit.isVisible());
		// Hidden rather than disposed; the second click must leave the toolkit visible again.
		onEdt(() -> toolkit.setVisible(false));
		onEdt(item::doClick);
		assertTrue(this.frame.getRoiToolkit().isVisible());
	}

	@Test
	public void theSliceButtonsStepFromTheShownSlice() throws Exception
	{
		final ViewableImage image = this.frame.getViewableImage();
		final boolean[] moved = new boolean[3];
		onEdt(() ->
		{
			// From slice 0 of 3: two steps reach slice 2 and the third must report that it could
			// not move.
			moved[0] = this.frame.displaySliceLinked(1);
			moved[1] = this.frame.displaySliceLinked(1);
			moved[2] = this.frame.displaySliceLinked(1);
		});
		assertTrue(moved[0] && moved[1]);
		assertFalse("stepped past the last slice", moved[2]);
		assertEquals(2, image.getCurrentSliceIndex());
		// The selected slice follows the one shown.
		assertEquals(Integer.valueOf(2), image.getSelectedSlice());
		// A step of minus the current index goes straight back to slice 0.
		onEdt(() -> this.frame.displaySliceLinked(-image.getCurrentSliceIndex()));
		assertEquals(0, image.getCurrentSliceIndex());
	}

	/**
	 * Depth-first search of a component tree for the first button with exactly this text, or null;
	 * a matching subtree is searched a second time to return its result.
	 */
	private static AbstractButton button(final Container container, final String text)
	{
		for (Component c : container.getComponents())
		{
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container && button((Container) c, text) != null)
				return button((Container) c, text);
		}
		return null;
	}

	private static void mouse(final Component c, final int id, final int x, final int y, final int modifiers) throws Exception
	{
		// One synthetic button-1 event with click count 1, dispatched on the event thread.
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, 0L, modifiers, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	private static void drag(final Component c, final int x0, final int y0, final int x1, final int y1) throws Exception
	{
		// Held-button modifiers, in both the extended and the older mask, for the press and the
		// drag.
		final int down = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON1_MASK;
		mouse(c, MouseEvent.MOUSE_PRESSED, x0, y0, down);
		// One drag event half way, so the tool sees movement between press and release.
		mouse(c, MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2, down);
		// The release carries no down mask because the button has come up.
		mouse(c, MouseEvent.MOUSE_RELEASED, x1, y1, InputEvent.BUTTON1_MASK);
	}

	/** Opens the ROI toolkit and draws a line across the middle of the image. */
	private ROIToolkitDialog drawALine() throws Exception
	{
		// Selects the Line tool, then drags horizontally along the canvas middle from a quarter to
		// three quarters of its width.
		onEdt(((JMenuItem) this.frame.toolkitsMenu.getMenuComponent(0))::doClick);
		final ROIToolkitDialog toolkit = this.frame.getRoiToolkit();
		onEdt(button(toolkit, "Line")::doClick);
		final Component canvas = this.frame.imagePane.getCanvas();
		final int w = canvas.getWidth(), h = canvas.getHeight();
		drag(canvas, w / 4, h / 2, 3 * w / 4, h / 2);
		return toolkit;
	}

	@Test
	public void aLineDrawnWithTheToolkitIsSavedAndLoadedAgain() throws Exception
	{
		final ROIToolkitDialog toolkit = this.drawALine();
		assertEquals(1, this.frame.getViewableImage().getROIs().size());

		// The first Stats press turns the ROI edits off and the second turns them back on; Select
		// All shows which.
		onEdt(button(toolkit, "Stats")::doClick);
		assertFalse(button(toolkit, "Select All").isEnabled());
		onEdt(button(toolkit, "Stats")::doClick);
		assertTrue("the edits stay off after the statistics", button(toolkit, "Select All").isEnabled());

		final File rois = this.folder.newFile("line.roi");
		onEdt(() -> this.frame.saveROIs(rois, false, true));
		// Saving finishes in the background: polls up to 5 s for the file to gain content, then
		// waits 200 ms more for the rest of it.
		for (int i = 0; i < 100 && rois.length() == 0; i++)
			Thread.sleep(50);
		Thread.sleep(200);
		// Clear must empty the ROIs so that the load afterwards is what brings the line back.
		onEdt(button(toolkit, "Clear")::doClick);
		assertEquals(0, this.frame.getViewableImage().getROIs().size());
		onEdt(() -> this.frame.loadROIs(rois));
		// Polls up to 5 s for the loaded ROIs to appear.
		for (int i = 0; i < 100 && this.frame.getViewableImage().getROIs().isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(1, this.frame.getViewableImage().getROIs().size());
	}

	@Test
	public void aFastSaveWritesTheImageBesideItsFile() throws Exception
	{
		// With a name and a format given, saveFileSet writes without asking, beside the image file
		// in the temporary folder.
		onEdt(() -> ImageDisplayFrame.saveFileSet(this.frame, "copy.nii", NIFTIImage.class, false));
		final File copy = new File(this.folder.getRoot(), "copy.nii");
		assertTrue(copy.exists());
		final com.velsavia.image.ReadableImage read = com.velsavia.image.ImageUtils.getReadableImage(copy);
		assertEquals(3, read.getNSlices());
		read.close();
	}

	/** Waits for a file chooser dialog to show and returns its chooser. */
	private static javax.swing.JFileChooser chooser() throws Exception
	{
		javax.swing.JFileChooser chooser = null;
		// Checks every 50 ms for up to 5 s for a showing dialog whose content pane starts with a
		// JFileChooser; returns null if none shows.
		for (int i = 0; i < 100 && chooser == null; i++)
		{
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof javax.swing.JFileChooser)
					chooser = (javax.swing.JFileChooser) ((javax.swing.JDialog) w).getContentPane().getComponent(0);
		}
		return chooser;
	}

	@Test
	public void startedWithNoImageTheEmptyWindowOpensAndFileLoadOpensOne() throws Exception
	{
		// Kept so the file chooser can be pointed at the phantom once the new window is empty.
		final File path = new File(this.frame.getImageLocation());
		onEdt(() ->
		{
			// The window from start() is replaced by a fresh one that has loaded nothing.
			this.frame.dispose();
			this.frame = new MasterMainDisplayFrame(null, false, null, null, true, new LinkedList<String>());
			Jim.masterFrame = this.frame;
		});
		// as Jim does when no image is named on the command line
		this.frame.loadImage(null, true, true);
		onEdt(() -> this.frame.setVisible(true));
		assertTrue(this.frame.isShowing());
		assertNull(this.frame.getViewableImage());
		// invokeLater rather than onEdt, so this thread is not held by the click while it finds
		// and answers the file chooser.
		SwingUtilities.invokeLater(this.frame.loadImageMenuItem::doClick);
		final javax.swing.JFileChooser fileChooser = chooser();
		onEdt(() ->
		{
			fileChooser.setSelectedFile(path);
			// Acts as pressing the chooser's approve button, which starts the load.
			fileChooser.approveSelection();
		});
		waitForLoad(this.frame);
		assertEquals(3, this.frame.getViewableImage().getTotalNSlices());
	}

	@Test
	public void theParticleToolNamedAtTheStartOpensItsWindow() throws Exception
	{
		// as Jim does with "-t Particle" on the command line
		onEdt(() ->
		{
			this.frame.dispose();
			// A tool list holding Particle; its window should be showing as soon as the
			// constructor has returned on the event thread.
			this.frame = new MasterMainDisplayFrame(null, false, null, null, true, new LinkedList<String>(Arrays.asList("Particle")));
			Jim.masterFrame = this.frame;
		});
		boolean shown = false;
		// Any showing window of the particle analysis class passes.
		for (Window w : Window.getWindows())
			shown |= w.isShowing() && w instanceof com.velsavia.apps.particle.AnalysisWindow;
		assertTrue("no particle analysis window", shown);
	}

	@Test
	public void saveAsWritesTheImageInTheFileAndFormatChosen() throws Exception
	{
		// No name or format, so a file chooser opens; started with invokeLater so this thread can
		// answer it.
		SwingUtilities.invokeLater(() -> ImageDisplayFrame.saveFileSet(this.frame, null, null, false));
		final javax.swing.JFileChooser fileChooser = chooser();
		final File saved = new File(this.folder.getRoot(), "saved.hdr");
		onEdt(() ->
		{
			// Picks the filter whose description starts with Analyze, so the image is written in
			// that format rather than NIfTI.
			for (javax.swing.filechooser.FileFilter filter : fileChooser.getChoosableFileFilters())
				if (filter.getDescription().startsWith("Analyze"))
					fileChooser.setFileFilter(filter);
			fileChooser.setSelectedFile(saved);
			fileChooser.approveSelection();
		});
		// Waits up to 5 s for the status bar to report the save.
		for (int i = 0; i < 100 && !this.frame.statusBar.getText().startsWith("saved as"); i++)
			Thread.sleep(50);
		final com.velsavia.image.ReadableImage read = com.velsavia.image.ImageUtils.getReadableImage(saved);
		assertFalse("not in the format chosen", read instanceof NIFTIImage);
		assertEquals(3, read.getNSlices());
		read.close();
	}

	@Test
	public void aDragOnAnMPRViewMovesTheCentreWithTheMouse() throws Exception
	{
		onEdt(this.frame::showMPR);
		final MPRFrame mpr = this.frame.mprFrame;
		// The resampling cuboid is set some time after showMPR, so it is polled for up to 5 s.
		for (int i = 0; i < 100 && mpr.resamplingCuboid == null; i++)
			Thread.sleep(50);
		// 40 pixels to the right in the first two MPR panels; the centre then moves along +x and,
		// as the view shows the slice axis reversed, along -z.
		drag(mpr.mprPanels[0], 50, 50, 90, 50);
		drag(mpr.mprPanels[1], 50, 50, 90, 50);
		// the views show the slice axis against its direction
		assertTrue(mpr.resamplingCuboid.getCentre().x > 0.0f);
		assertTrue(mpr.resamplingCuboid.getCentre().z < 0.0f);
	}

	@Test
	public void aMovieStartedAsJMovieDoesPlaysItsFrames() throws Exception
	{
		// The lead movie frame is made on the event thread, as JMovie makes it.
		onEdt(() -> MovieFrame.leadFrame = new MovieFrame(null, null, false, null, null));
		MovieFrame.leadFrame.loadImage(this.frame.getImageLocation(), true, true);
		onEdt(() -> MovieFrame.leadFrame.setVisible(true));
		waitForLoad(MovieFrame.leadFrame);
		// 3 slices give frames 0 to 2.
		assertEquals(2, MovieFrame.leadFrame.getEndFrame());
		onEdt(button(MovieFrame.leadFrame, ">")::doClick);
		final ViewableImage movie = MovieFrame.leadFrame.getViewableImage();
		final java.util.Set<Integer> shown = new java.util.HashSet<Integer>();
		// Samples the shown slice every 50 ms for up to 3 s until all 3 slices have been seen.
		for (int i = 0; i < 60 && shown.size() < 3; i++)
		{
			shown.add(movie.getCurrentSliceIndex());
			Thread.sleep(50);
		}
		assertEquals(new java.util.HashSet<Integer>(Arrays.asList(0, 1, 2)), shown);
		// Stop holds the frame shown, which the Frame slider names, until Play
		final MovieFrame player = MovieFrame.leadFrame;
		assertTrue("no Stop while playing", player.stopButton.isEnabled());
		onEdt(player.stopButton::doClick);
		// Gives a frame change already under way time to end before the stopped frame is read.
		Thread.sleep(300);
		onEdt(() -> { });
		final int stopped = movie.getCurrentSliceIndex();
		// The Frame slider counts from 1, so it shows the stopped index plus 1.
		assertEquals(stopped + 1, ((javax.swing.JSlider) player.frameIndicatorPanel.getComponent(0)).getValue());
		// A further 300 ms without change shows playback has stopped.
		Thread.sleep(300);
		assertEquals("the movie goes on after Stop", stopped, movie.getCurrentSliceIndex());
		// Stop is disabled while the movie is stopped.
		assertFalse(player.stopButton.isEnabled());
		onEdt(button(player, ">")::doClick);
		// Play must move on from the stopped frame within 3 s.
		for (int i = 0; i < 60 && movie.getCurrentSliceIndex() == stopped; i++)
			Thread.sleep(50);
		assertNotEquals("Play after Stop", stopped, movie.getCurrentSliceIndex());
	}

	@Test
	public void theMovieWindowExportsAnAnimatedGifAtTheScaleChosen() throws Exception
	{
		onEdt(() -> MovieFrame.leadFrame = new MovieFrame(null, null, false, null, null));
		final MovieFrame movie = MovieFrame.leadFrame;
		movie.loadImage(this.frame.getImageLocation(), true, true);
		onEdt(() -> movie.setVisible(true));
		waitForLoad(movie);
		assertTrue("no export once the movie has loaded", movie.exportGifMenuItem.isEnabled());
		assertTrue("no ROIs once the movie has loaded", movie.loadRoisMenuItem.isEnabled());
		// Scale 1:2 halves the 8 x 6 image to 4 x 3 frames.
		final java.util.List<java.awt.image.BufferedImage> frames = this.exportGif(movie, "1:2");
		// forwards through the 3 slices, then back through the middle one
		assertEquals(4, frames.size());
		assertEquals(4, frames.get(0).getWidth());
		assertEquals(3, frames.get(0).getHeight());
	}

	/** Exports the movie through its menu, the export dialog at the scale given and the file chooser, and reads the GIF back. */
	private java.util.List<java.awt.image.BufferedImage> exportGif(final MovieFrame movie, final String scale) throws Exception
	{
		// The menu item opens the export dialog; invokeLater keeps this thread free to find it and
		// press its buttons.
		SwingUtilities.invokeLater(movie.exportGifMenuItem::doClick);
		Window dialog = null;
		// Polls up to 5 s for the export dialog to show.
		for (int i = 0; i < 100 && dialog == null; i++)
		{
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof ExportMovieDialog)
					dialog = w;
		}
		final Window exportDialog = dialog;
		// The scale buttons are labelled with their ratio, such as 1:1 or 1:2.
		onEdt(button(exportDialog, scale)::doClick);
		// Export opens a file chooser, so it is pressed with invokeLater as well.
		SwingUtilities.invokeLater(button(exportDialog, "Export")::doClick);
		final javax.swing.JFileChooser fileChooser = chooser();
		final File gif = new File(this.folder.getRoot(), "movie.gif");
		onEdt(() ->
		{
			fileChooser.setSelectedFile(gif);
			fileChooser.approveSelection();
		});
		// Waits up to 5 s for the status bar to say the GIF was written to its file.
		for (int i = 0; i < 100 && !movie.statusBar.getText().contains("written to"); i++)
			Thread.sleep(50);
		final java.util.List<java.awt.image.BufferedImage> frames = new java.util.ArrayList<java.awt.image.BufferedImage>();
		// ImageIO's GIF reader; getNumImages(true) scans the whole stream to count frames, and the
		// reader is disposed in finally.
		final javax.imageio.ImageReader reader = javax.imageio.ImageIO.getImageReadersByFormatName("gif").next();
		try (javax.imageio.stream.ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(gif))
		{
			reader.setInput(in);
			for (int i = 0; i < reader.getNumImages(true); i++)
				frames.add(reader.read(i));
		}
		finally
		{
			reader.dispose();
		}
		return frames;
	}

	/** Writes an 8 x 6 movie of 2 slice locations x 3 time points: time t lights pixel (t, 0) at location 0 and (t, 5) at location 1. */
	private String locations() throws Exception
	{
		// 8 x 6 pixels, 2 locations, 3 time points; the fourth spacing is the time step.
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short) 8, (short) 6, (short) 2, (short) 3);
		image.setPixelSpacing(new Float[] { 1.0F, 1.0F, 2.0F, 1.0F });
		// Slice s is location s % 2 at time s / 2; index 40 (s % 2) + s / 2 is column t of row 0
		// for location 0 and of row 5 for location 1, so s = 3 lights index 41, pixel (1, 5).
		for (int s = 0; s < 6; s++)
		{
			final float[] slice = new float[48];
			slice[40 * (s % 2) + s / 2] = 100;
			image.putSlice(slice, s);
		}
		final String written = image.write(new File(this.folder.getRoot(), "locations").getPath());
		image.close();
		return written;
	}

	/** Checks that the GIF goes forwards through the 3 time points at the location given, then back through the middle one. */
	private static void assertFramesAt(final java.util.List<java.awt.image.BufferedImage> frames, final int location)
	{
		// The time each GIF frame should show: forwards, then back through the middle one.
		final int[] times = { 0, 1, 2, 1 };
		assertEquals(times.length, frames.size());
		for (int i = 0; i < times.length; i++)
			for (int x = 0; x < 3; x++)
			{
				// Across columns 0 to 2 of the location's row, only the column equal to the
				// frame's time is bright, judged by the blue byte exceeding 200.
				assertEquals("frame " + i + " at time " + x, x == times[i], (frames.get(i).getRGB(x, 5 * location) & 0xff) > 200);
				// The other location's row stays dark in every frame, so only the chosen location
				// was exported.
				assertFalse("frame " + i + " at the other location", (frames.get(i).getRGB(x, 5 - 5 * location) & 0xff) > 200);
			}
	}

	/** Opens Toolkits > Movie and answers Yes to viewing the image as a movie. */
	private void showMovie() throws Exception
	{
		// showMovie asks whether to view the image as a movie; invokeLater leaves this thread free
		// to answer.
		SwingUtilities.invokeLater(this.frame::showMovie);
		AbstractButton yes = null;
		for (int i = 0; i < 100 && yes == null; i++)
		{
			Thread.sleep(50);
			// Polls up to 5 s for a showing dialog that has a Yes button.
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof javax.swing.JDialog && button(w, "Yes") != null)
					yes = button(w, "Yes");
		}
		assertNotNull("the image is not offered as a movie", yes);
		onEdt(yes::doClick);
		// Lets the movie window opened by Yes start before returning.
		onEdt(() -> { });
	}

	@Test
	public void theViewersMovieOfTwoSliceLocationsExportsTheFramesItPlays() throws Exception
	{
		// the first image as a movie, then the second
		this.showMovie();
		// The second image replaces the first in the master window; the poll waits until its 6
		// slices are shown.
		this.frame.loadImage(this.locations(), true, false);
		for (int i = 0; i < 200 && (this.frame.getViewableImage() == null || this.frame.getViewableImage().getTotalNSlices() != 6); i++)
			Thread.sleep(50);
		waitForLoad(this.frame);
		this.showMovie();
		// The master's movie window exports at full size and must show location 0.
		assertFramesAt(this.exportGif(MasterMainDisplayFrame.movieFrame, "1:1"), 0);
	}

	@Test
	public void jMoviesMovieOfTwoSliceLocationsExportsTheLocationChosen() throws Exception
	{
		onEdt(() -> MovieFrame.leadFrame = new MovieFrame(null, null, false, null, null));
		final MovieFrame movie = MovieFrame.leadFrame;
		movie.loadImage(this.locations(), true, true);
		onEdt(() -> movie.setVisible(true));
		waitForLoad(movie);
		// 2 slices per frame, then slice 2 and the whole range of 3 time points
		onEdt(() -> ((javax.swing.JSpinner) movie.physicalSlicesPanel.getComponent(0)).setValue(2));
		// The second slice of each frame, location 1 with its pixels on row 5, is the one to play.
		onEdt(() -> ((javax.swing.JSpinner) movie.physicalSlicePanel.getComponent(0)).setValue(2));
		// File > Load of another movie plays the location that the spinner still names
		movie.loadImage(this.locations(), true, true);
		waitForLoad(movie);
		// Three time points give frames 0 to 2.
		assertEquals(2, movie.getEndFrame());
		assertFramesAt(this.exportGif(movie, "1:1"), 1);
	}

	@Test
	public void aSelectedLineShowsItsProfileOnTheScreen() throws Exception
	{
		final ROIToolkitDialog toolkit = this.drawALine();
		onEdt(button(toolkit, "Select All")::doClick);
		onEdt(button(toolkit, "Line Profile")::doClick);
		// Gives the profile window time to open and draw.
		Thread.sleep(500);
		// painted off the screen, so that no other window in front of it can hide it
		final java.awt.Container pane = toolkit.intensityProfilePanel.getContentPane();
		final java.awt.image.BufferedImage shot = new java.awt.image.BufferedImage(pane.getWidth(), pane.getHeight(),
			java.awt.image.BufferedImage.TYPE_INT_RGB);
		onEdt(() -> pane.paint(shot.getGraphics()));
		// Counts pixels in exactly the preferred line colour; more than 20 means a profile line
		// was drawn.
		final int line = com.velsavia.plot.CursorListener.getPreferredLineColor().getRGB();
		int drawn = 0;
		for (int y = 0; y < shot.getHeight(); y++)
			for (int x = 0; x < shot.getWidth(); x++)
				drawn += shot.getRGB(x, y) == line ? 1 : 0;
		assertTrue("no profile drawn", drawn > 20);
	}

	@Test
	public void anImageDroppedOrFromRecentImagesBecomesTheFramesFile() throws Exception
	{
		final String first = this.frame.getImageLocation();
		final String dropped = this.image();
		// what a drop of one file onto the display does
		new com.velsavia.util.ImageLoaderWorker(this.frame, new File(dropped), false).execute();
		waitForLoad(this.frame);
		// The dropped file becomes the frame's image location and ends its title.
		assertEquals(dropped, this.frame.getImageLocation());
		assertTrue(this.frame.getTitle().endsWith(new File(dropped).getName()));
		// The recent images menu has an item whose action command is the first image's path;
		// clicking it loads that image again.
		for (Component item : this.frame.recentMenuKey.getMenuComponents())
			if (first.equals(((JMenuItem) item).getActionCommand()))
				onEdt(((JMenuItem) item)::doClick);
		waitForLoad(this.frame);
		assertEquals(first, this.frame.getImageLocation());
	}

	/** The component laid out after a label in a window. */
	private static Component after(final Container container, final String label)
	{
		// Depth-first search for a JLabel with exactly this text, returning the component that
		// follows it in the same container, or null.
		final Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++)
		{
			if (components[i] instanceof JLabel && label.equals(((JLabel) components[i]).getText()))
				return components[i + 1];
			if (components[i] instanceof Container && after((Container) components[i], label) != null)
				return after((Container) components[i], label);
		}
		return null;
	}

	/**
	 * sqrt(0.5), so (R, R, 0) and the like are unit vectors at 45 degrees.
	 */
	private static final float R = (float) Math.sqrt(0.5);

	/**
	 * Shows a series of 2 slices, the slices of each weighting together, and opens the diffusion window
	 * on it with the number of weightings given.
	 */
	private com.velsavia.apps.diffusion.DiffusionFrame diffusionWindow(final NIFTIImage series, final int nWeightings)
		throws Exception
	{
		series.setPixelSpacing(new Float[] { 1.0F, 1.0F, 1.0F });
		// Written as dwi in the temporary folder; the fit's outputs checked later are named after
		// it.
		this.frame.loadImage(series.write(new File(this.folder.getRoot(), "dwi").getPath()), true, false);
		series.close();
		// Polls up to 10 s until the image shown has 2 slices per weighting, meaning the series
		// has replaced the phantom.
		for (int i = 0; i < 200 && (this.frame.getViewableImage() == null
			|| this.frame.getViewableImage().getTotalNSlices() != 2 * nWeightings); i++)
			Thread.sleep(50);
		waitForLoad(this.frame);
		// showDiffusion sets the static MainDisplayFrame.diffusionDialog, read back on the next
		// line.
		onEdt(this.frame::showDiffusion);
		final com.velsavia.apps.diffusion.DiffusionFrame window = MainDisplayFrame.diffusionDialog;
		// The weighting count is typed into the field laid out after its label.
		onEdt(() -> ((JTextField) after(window, "Number of weightings (one image):")).setText(Integer.toString(nWeightings)));
		return window;
	}

	/**
	 * Presses the button, then reads the status text on the event thread every 50 ms for up to 60
	 * s until it contains doneStatus; returns the last text read, so a timeout shows as a failed
	 * comparison.
	 */
	private static String runInTheWindow(final com.velsavia.apps.diffusion.DiffusionFrame window, final String buttonText,
										 final String doneStatus) throws Exception
	{
		onEdt(button(window, buttonText)::doClick);
		final String[] status = { "" };
		for (int i = 0; i < 1200 && !status[0].contains(doneStatus); i++)
		{
			Thread.sleep(50);
			onEdt(() -> status[0] = window.statusText.getText());
		}
		return status[0];
	}

	/**
	 * Reads every pixel of a written image as floats and closes it.
	 */
	private static float[] pixels(final String name) throws Exception
	{
		final com.velsavia.image.ReadableImage image = com.velsavia.image.ImageUtils.getReadableImage(name);
		final float[] pixels = image.getPixelDataType().getPixelsAsFloat(image.getPix(true));
		image.close();
		return pixels;
	}

	@Test
	public void theDiffusionWindowFitsTensorsToTheSeriesShown() throws Exception
	{
		// b = 1000 s/mm2 along 12 directions, and b = 0; a fibre along (1, 1, 0) in slice 1 and along z in
		// slice 2, with diffusivities 1.7e-3 mm2/s along it and 0.3e-3 across
		final float[][] g = { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { R, R, 0 }, { R, 0, R }, { 0, R, R },
			{ R, -R, 0 }, { R, 0, -R }, { 0, R, -R }, { 0.6f, 0.8f, 0 }, { 0, 0.6f, 0.8f }, { 0.8f, 0, 0.6f } };
		// One fibre per slice: along the xy diagonal in slice 0 and along z in slice 1.
		final float[][] fibres = { { R, R, 0 }, { 0, 0, 1 } };
		final NIFTIImage series = new NIFTIImage(ANZPixFormat.FLOAT, (short) 8, (short) 8, (short) (2 * g.length));
		final File xml = this.folder.newFile("gradients.xml");
		try (Writer out = new FileWriter(xml))
		{
			out.write("<GradientSpec bValue=\"1000\">\n");
			for (int w = 0; w < g.length; w++)
			{
				// Locale.ROOT keeps a decimal point whatever the default locale; each b-matrix is
				// 1000 g g^T, trace 1000 for the unit directions and all zero for the unweighted
				// one.
				out.write(String.format(java.util.Locale.ROOT, "<BMatrix xx=\"%s\" xy=\"%s\" xz=\"%s\" yy=\"%s\" yz=\"%s\" zz=\"%s\"/>\n",
					1000 * g[w][0] * g[w][0], 1000 * g[w][0] * g[w][1], 1000 * g[w][0] * g[w][2], 1000 * g[w][1] * g[w][1],
					1000 * g[w][1] * g[w][2], 1000 * g[w][2] * g[w][2]));
				for (int s = 0; s < 2; s++)
				{
					final double along = new Vector3f(g[w]).dot(new Vector3f(fibres[s]));
					final float[] slice = new float[64];
					// b:D = 1000 g^T D g = 0.3 |g|^2 + 1.4 (g . n)^2 for this fibre tensor; g
					// along the fibre gives 1.7 and a signal of 1000 e^-1.7, about 183.
					Arrays.fill(slice, (float) (1000.0 * Math.exp(-0.3 * new Vector3f(g[w]).lengthSquared() - 1.4 * along * along)));
					// Slice w * 2 + s keeps both slices of each weighting together.
					series.putSlice(slice, w * 2 + s);
				}
			}
			out.write("</GradientSpec>\n");
		}
		final com.velsavia.apps.diffusion.DiffusionFrame window = this.diffusionWindow(series, g.length);
		onEdt(() -> ((JTextField) after(window, "Gradient specification (XML):")).setText(xml.getPath()));
		assertEquals("Diffusion: tensors fitted", runInTheWindow(window, "Fit tensors", "fitted"));
		final float[] fa = pixels(new File(this.folder.getRoot(), "dwi_FA.nii").getPath());
		final float[] md = pixels(new File(this.folder.getRoot(), "dwi_MD.nii").getPath());
		final float[] v1 = pixels(new File(this.folder.getRoot(), "dwi_V1.nii").getPath());
		for (int s = 0; s < 2; s++)
		{
			// Voxel 27 is row 3, column 3 of a 64-pixel slice, offset by 64 in slice 1.
			final int voxel = s * 64 + 27;
			// The FA and MD of the 1.7e-3, 0.3e-3, 0.3e-3 fibre tensor.
			assertEquals(0.799, fa[voxel], 1.0e-3);
			assertEquals(7.667e-4, md[voxel], 1.0e-6);
			// Eigenvector components sit in blocks of 128, both slices per component, so component
			// k is at k * 128 + voxel; absolute values because the sign is arbitrary.
			for (int k = 0; k < 3; k++)
				assertEquals(fibres[s][k], Math.abs(v1[k * 128 + voxel]), 1.0e-3);
		}
	}

	@Test
	public void theDiffusionWindowCorrectsWarpsAlongThePhaseEncodedDirection() throws Exception
	{
		// a blob in each of 2 slices, moved 2 gx - gz rows down when weighted, the gradients in the headers
		final float[][] g = { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { R, R, 0 }, { 0, R, R }, { R, 0, R } };
		final int n = 32;
		final NIFTIImage series = new NIFTIImage(ANZPixFormat.FLOAT, (short) n, (short) n, (short) (2 * g.length));
		for (int w = 0; w < g.length; w++)
			for (int s = 0; s < 2; s++)
			{
				final float[] slice = new float[n * n];
				// A Gaussian blob centred on column 15.5 and row 15.5 + 2 gx - gz, half as bright
				// when weighted and twice as bright in slice 1; g = (1, 0, 0) moves it 2 rows
				// down, (0, 0, 1) 1 row up.
				for (int i = 0; i < n * n; i++)
					slice[i] = (float) ((w == 0 ? 1000.0 : 500.0) * (1 + s) * Math.exp(-Math.pow(i % n - 15.5, 2) / 40.0
						- Math.pow(i / n - 15.5 - 2 * g[w][0] + g[w][2], 2) / 20.0));
				series.putSlice(slice, w * 2 + s);
				// Each slice's gradient goes into the image header; no gradient XML is given in
				// this test.
				series.setSliceDWGradientVector(new Vector3f(g[w]), w * 2 + s);
			}
		final com.velsavia.apps.diffusion.DiffusionFrame window = this.diffusionWindow(series, g.length);
		// The blob moves along rows, so vertical is chosen as the phase-encoded direction.
		final JComboBox<?> phase = (JComboBox<?>) after(window, "Phase-encoded direction:");
		for (int i = 0; i < phase.getItemCount(); i++)
			if (phase.getItemAt(i).toString().equals("vertical"))
				phase.setSelectedIndex(i);
		assertEquals("Diffusion: warp correction done", runInTheWindow(window, "Correct warps", "warp correction done"));
		// The corrected series is written as wcdwi.nii beside the input.
		final float[] corrected = pixels(new File(this.folder.getRoot(), "wcdwi.nii").getPath());
		for (int s = 0; s < 2; s++)
			for (int w = 1; w < g.length; w++)
				assertEquals("slice " + s + " weighting " + w, centreRow(corrected, n, s), centreRow(corrected, n, w * 2 + s), 0.3);
	}

	/** The mean row of the pixels of a slice, weighted by intensity. */
	private static double centreRow(final float[] pixels, final int n, final int slice)
	{
		// Intensity-weighted mean of the row index i / n over one slice; a blob centred on row
		// 17.5 gives about 17.5.
		double sum = 0.0, weighted = 0.0;
		for (int i = 0; i < n * n; i++)
		{
			sum += pixels[slice * n * n + i];
			weighted += i / n * pixels[slice * n * n + i];
		}
		return weighted / sum;
	}
}
