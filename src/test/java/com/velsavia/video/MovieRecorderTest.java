/*
 * Tests the video recording path in two parts. The first builds a 3D display frame and a recorder
 * dialog on the event thread, records a plain 160 by 120 window for about 1.5 s, and checks that
 * the written file has a RIFF/AVI header and is larger than the window's pixel count. The second
 * checks how EncodedFrame chooses its image: it keeps the previous image only when no pixel
 * differs.
 */
package com.velsavia.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velsavia.geom3d.ImageDisplayFrame3D;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The video recorder records what a window shows into an AVI file with JMF.
 */
public class MovieRecorderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordsAWindowIntoAnAviFile() throws Exception
	{
		// One-element arrays let the lambda running on the event thread hand back the objects it
		// creates there.
		final ImageDisplayFrame3D[] frame3D = new ImageDisplayFrame3D[1];
		final VideoRecorderDialog[] dialog = new VideoRecorderDialog[1];
		final JFrame shown = new JFrame("recorded");
		SwingUtilities.invokeAndWait(() ->
		{
			frame3D[0] = new ImageDisplayFrame3D();
			dialog[0] = new VideoRecorderDialog(frame3D[0]);
			shown.add(new JLabel("a recorded window"));
			shown.setSize(160, 120);
			shown.setVisible(true);
		});
		final File avi = new File(this.folder.getRoot(), "cine.avi");
		try
		{
			final MovieRecorder recorder = new MovieRecorder(shown.getContentPane(), dialog[0], 10, VideoDataSource.aviType,
				avi.getPath(), new RecordingIndicator());
			recorder.start2();
			Thread.sleep(1500);
			recorder.stop();
			// Waits up to 100 times 100 ms for the file to pass 1000 bytes, in case writing goes
			// on after stop returns, then gives 500 ms more before the file is read.
			for (int i = 0; i < 100 && avi.length() < 1000; i++)
				Thread.sleep(100);
			Thread.sleep(500);
		}
		finally
		{
			// Disposes the windows even when recording throws, and before the file is read.
			SwingUtilities.invokeAndWait(() ->
			{
				shown.dispose();
				dialog[0].dispose();
				frame3D[0].dispose();
			});
		}
		final byte[] head = new byte[12];
		try (InputStream in = new FileInputStream(avi))
		{
			assertTrue(in.read(head) == 12);
		}
		// A RIFF file holds "RIFF" in bytes 0 to 3, then a 4-byte size, then the form type in
		// bytes 8 to 11, which is "AVI " for AVI.
		assertArrayEquals("RIFF".getBytes(), java.util.Arrays.copyOfRange(head, 0, 4));
		assertArrayEquals("AVI ".getBytes(), java.util.Arrays.copyOfRange(head, 8, 12));
		// 160 * 120 = 19200 bytes, so the file must be larger than that.
		assertTrue(avi.length() > 160 * 120);
	}

	@Test
	public void aFrameChangedOnlyAtTheBottomIsNotTakenForTheLastOne() throws Exception
	{
		final BufferedImage last = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		final BufferedImage changed = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		// Only pixel (3, 2), the last pixel of the 4 by 3 image, differs from last, so a
		// comparison that stopped before the end would wrongly reuse last.
		changed.setRGB(3, 2, 0xFFFFFF);
		assertSame(changed, new EncodedFrame(changed, last, 4, 3, null, 0L).image);
		// A new all-black image equals last pixel for pixel, so EncodedFrame hands back last
		// itself.
		assertSame(last, new EncodedFrame(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), last, 4, 3, null, 0L).image);
	}
}
