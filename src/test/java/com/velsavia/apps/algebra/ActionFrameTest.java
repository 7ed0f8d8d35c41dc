/*
 * Writes two 2 × 2 NIfTI images, a and b, and loads them into an ActionFrame built on the event
 * thread. The test evaluates an expression over them and reads the result from the RecordingViewer
 * the frame shows it in. A malformed expression must make doIt throw.
 */
package com.velsavia.apps.algebra;

import com.velsavia.display.RecordingViewer;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * The image algebra window, given two images made for the test.
 */
public class ActionFrameTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File image(final String name, final float[] values) throws Exception
	{
		NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short) 2, (short) 2, (short) 1);
		image.putSlice(values, 0);
		String base = new File(this.folder.getRoot(), name).getPath();
		String written = image.write(base);
		image.close();
		return new File(written);
	}

	private ActionFrame frame(final RecordingViewer viewer) throws Exception
	{
		ActionFrame[] frame = new ActionFrame[1];
		// The frame is built on the Swing event thread. A one-element array holds it because the
		// lambda cannot assign a local variable.
		SwingUtilities.invokeAndWait(() -> frame[0] = new ActionFrame(viewer.viewer));
		frame[0].inputImagesPanel.addFiles(Arrays.asList(this.image("a", new float[] {3, 4, 6, 1}),
			this.image("b", new float[] {1, 4, 2, 1})));
		// the panel adds the files in the background
		for (int i = 0; i < 200 && frame[0].inputImagesPanel.getNImages() < 2; i++)
			Thread.sleep(50);
		// Polling above waits at most 200 × 50 ms = 10 s and then goes on even with fewer images.
		// Selecting this button loads the result into the viewer, where the test reads it.
		frame[0].loadResultButton.setSelected(true);
		return frame[0];
	}

	@Test
	public void anExpressionOverTwoImagesGivesTheExpectedImage() throws Exception
	{
		RecordingViewer viewer = new RecordingViewer();
		ActionFrame frame = this.frame(viewer);
		frame.expressionField.setText("(a-b)/(a+b)");
		frame.doIt();
		// The result arrives asynchronously, so this waits up to 10 s for the viewer to receive an
		// image.
		for (int i = 0; i < 200 && viewer.shown == null; i++)
			Thread.sleep(50);
		assertNotNull("no result shown", viewer.shown);
		float[] result = viewer.shown.getPixelDataType().getPixelsAsFloat(viewer.shown.getPix(true));
		// Voxel by voxel: (3-1)/(3+1) = 0.5, (4-4)/8 = 0, (6-2)/8 = 0.5 and (1-1)/2 = 0.
		assertArrayEquals(new float[] {0.5f, 0.0f, 0.5f, 0.0f}, result, 1.0e-6f);
		frame.dispose();
	}

	@Test
	public void aBadExpressionIsReported() throws Exception
	{
		ActionFrame frame = this.frame(new RecordingViewer());
		frame.expressionField.setText("(a-b");
		try
		{
			// The unbalanced parenthesis must make doIt throw InvalidArgumentException rather than
			// return.
			frame.doIt();
			fail("a bad expression was accepted");
		}
		catch (InvalidArgumentException e)
		{
			// expected: the window shows the message
		}
		frame.dispose();
	}
}
