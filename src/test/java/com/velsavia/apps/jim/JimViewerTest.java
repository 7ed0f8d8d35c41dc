package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.awt.Window;
import java.util.LinkedList;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The viewer behind its licence check: the main window that Jim creates after the check, given
 * an image made for the test.
 */
public class JimViewerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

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
			for (int i = 0; i < 48; i++)
				slice[i] = 100 * s + i;
			image.putSlice(slice, s);
		}
		String written = image.write(new java.io.File(this.folder.getRoot(), "phantom" + this.folder.getRoot().list().length).getPath());
		image.close();
		return written;
	}

	private static void onEdt(final Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	private static void waitForLoad(final ImageDisplayFrame frame) throws Exception
	{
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
			this.frame = new MasterMainDisplayFrame(null, false, null, null, true, new LinkedList<String>());
			Jim.masterFrame = this.frame;
		});
		this.frame.loadImage(path, true, false);
		onEdt(() -> this.frame.setVisible(true));
		waitForLoad(this.frame);
	}

	@After
	public void stop() throws Exception
	{
		onEdt(() ->
		{
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	public void theMainWindowShowsTheImageGivenAtTheStart() throws Exception
	{
		ViewableImage image = this.frame.getViewableImage();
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
		onEdt(() -> slave[0] = new MainDisplayFrame(this.frame, null, null, false));
		slave[0].loadImage(path, true, false);
		onEdt(() -> slave[0].setVisible(true));
		waitForLoad(slave[0]);
		assertNotSame(this.frame.getViewableImage(), slave[0].getViewableImage());
		assertEquals(3, slave[0].getViewableImage().getTotalNSlices());
	}

	@Test
	public void autoContrastSetsAWindowWithinTheImage() throws Exception
	{
		final ViewableImage image = this.frame.getViewableImage();
		onEdt(() -> image.setAutoWindow(true));
		double[] range = image.getWindowRange();
		assertNotNull("no common window after auto contrast", range);
		assertTrue(range[0] < range[1]);
		assertTrue(range[0] >= 0.0 && range[1] <= 247.0);
	}

	@Test
	public void theInfoItemOpensTheInformationViewer() throws Exception
	{
		onEdt(() -> this.frame.infoMenuItem.doClick());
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
		onEdt(() -> toolkit.setVisible(false));
		onEdt(item::doClick);
		assertTrue(this.frame.getRoiToolkit().isVisible());
	}
}
