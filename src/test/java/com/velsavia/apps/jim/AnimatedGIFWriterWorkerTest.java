/*
 * Writes three small frames through AnimatedGIFWriterWorker.write and reads the file back with the
 * platform's GIF ImageReader to check the frame count, one frame's pixels and the delay between
 * frames. A second test checks that a target inside a missing folder raises IOException.
 */
package com.velsavia.apps.jim;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

/**
 * The movie window's animated GIF export writes every frame, with the delay between frames.
 */
public class AnimatedGIFWriterWorkerTest
{
	@Test
	public void writesEveryFrameWithItsDelay() throws Exception
	{
		final BufferedImage[] frames = new BufferedImage[3];
		for (int i = 0; i < frames.length; i++)
		{
			frames[i] = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
			// Frame i has a single white pixel at (i, i), so frame 2 is told apart by its pixel at
			// (2, 2).
			frames[i].setRGB(i, i, 0xffffff);
		}
		final File gif = File.createTempFile("movie", ".gif");
		gif.deleteOnExit();
		AnimatedGIFWriterWorker.write(Arrays.asList(frames), 200, gif);

		final ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(gif))
		{
			reader.setInput(in);
			assertEquals(3, reader.getNumImages(true));
			assertEquals(8, reader.read(2).getWidth());
			// getRGB includes alpha, so opaque white reads as 0xffffffff.
			assertEquals(0xffffffff, reader.read(2).getRGB(2, 2));
			final IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
			final IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
			// GIF delays are in hundredths of a second, so 200 ms is stored as 20.
			assertEquals("20", control.getAttribute("delayTime"));
		}
		finally
		{
			// The reader is disposed even when an assertion fails.
			reader.dispose();
		}
	}

	@Test(expected = IOException.class)
	public void aFileInAFolderThatDoesNotExistIsAnError() throws Exception
	{
		// createTempFile gives a unique name, and deleting that file leaves a folder path that
		// does not exist.
		final File folder = File.createTempFile("movie", "");
		folder.delete();
		AnimatedGIFWriterWorker.write(Arrays.asList(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB)), 200, new File(folder, "movie.gif"));
	}
}
