/*
 * Exports a movie frame's playback range as a looping animated GIF. The constructor asks for the
 * target file with a modal save dialog before the worker runs. doInBackground then reads the
 * frames at the slice the player shows, scales them, may append a reversed run, and hands them to
 * the static write method, which builds GIF metadata for each frame. An I/O or colour mapping
 * failure is kept as a message, and done reports either that error or a status line on the frame
 * once the background work has ended.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.InvalidColourMappingException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import com.velsavia.image.InvalidColourMappingException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFileChooser;
import javax.swing.SwingWorker;

/**
 * A worker that writes the frames of a movie to an animated GIF file, looping for ever.
 */
final class AnimatedGIFWriterWorker extends SwingWorker<Void, Void>
{
	private final MovieFrame frame;
	private final boolean forwardThenBack;
	private final int frameDelay;
	private final double reduceBy;
	private final String imageName;
	/**
	 * Stays null when the save dialog is cancelled. doInBackground then returns at once, and done
	 * shows nothing.
	 */
	private File gifFile = null;
	/**
	 * Set only by the background work and read in done, where it takes precedence over the success
	 * message.
	 */
	private String errorMessage = null;

	/**
	 * Creates the worker.
	 *
	 * @param frame           the movie frame.
	 * @param forwardThenBack true to play the frames forwards, then backwards.
	 * @param frameDelay      the time between frames, in milliseconds.
	 * @param reduceBy        the scale of the frames, as chosen in the export dialog (0.25 for 1:4).
	 * @param imageName       the name of the movie, for the suggested file name.
	 */
	AnimatedGIFWriterWorker(final MovieFrame frame, final boolean forwardThenBack, final int frameDelay,
		final double reduceBy, final String imageName)
	{
		this.frame = frame;
		this.forwardThenBack = forwardThenBack;
		this.frameDelay = frameDelay;
		// A scale of zero or below falls back to full size, so picture never multiplies the frame
		// size by zero or a negative number.
		this.reduceBy = reduceBy <= 0.0 ? 1.0 : reduceBy;
		this.imageName = imageName;
		final JFileChooser chooser = new JFileChooser();
		// The regex strips only the last extension before adding .gif. For example, "scan.nii.gz"
		// becomes "scan.nii.gif", and a name with no dot just gains the suffix.
		chooser.setSelectedFile(new File(imageName.replaceFirst("\\.[^.]*$", "") + ".gif"));
		// The dialog is modal and runs inside the constructor, so gifFile is settled before
		// execute can be called on the worker.
		if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
			this.gifFile = chooser.getSelectedFile();
	}

	@Override
	protected Void doInBackground()
	{
		// Without a chosen file or a loaded movie, no file is written.
		final ViewableImage movie = this.frame.getViewableImage();
		if (this.gifFile == null || movie == null)
			return null;
		try
		{
			final List<BufferedImage> pictures = new ArrayList<BufferedImage>();
			// the frames that the player shows, from the start to the end frame at the slice location shown
			final int first = this.frame.getStartFrame();
			final int slice = this.frame.moviePlayerThread.sliceIndex;
			// Math.max keeps at least the start frame when the end frame lies before it. For
			// example, start 4 and end 2 still give one picture.
			for (int t = first; t <= Math.max(first, this.frame.getEndFrame()); t++)
				pictures.add(this.picture(movie.slices[this.frame.isContiguous() ? t * this.frame.getPhysicalSliceCount() + slice
					: slice * this.frame.getTimeCount() + t].getImage(false, this.frame.complexMode)));
			// Appends the inner frames in reverse without repeating either end. A B C D becomes A
			// B C D C B, so the loop returns to A without a doubled frame. With one or two frames
			// nothing is added.
			for (int i = pictures.size() - 2; this.forwardThenBack && i > 0; i--)
				pictures.add(pictures.get(i));
			AnimatedGIFWriterWorker.write(pictures, this.frameDelay, this.gifFile);
		}
		catch (IOException | InvalidColourMappingException e)
		{
			// Only the message is kept. The frames already gathered are dropped, and done turns
			// the message into an error dialog.
			this.errorMessage = e.getMessage();
		}
		return null;
	}

	@Override
	protected void done()
	{
		// Runs on the event thread after doInBackground. An error wins over the status line, and a
		// cancelled file choice shows nothing.
		if (this.errorMessage != null)
			this.frame.showError("cannot write " + this.gifFile + ": " + this.errorMessage);
		else if (this.gifFile != null)
			this.frame.showStatus(this.imageName + " written to " + this.gifFile);
	}

	/**
	 * Draws one frame, at the scale chosen.
	 */
	private BufferedImage picture(final Image image)
	{
		// Rounds each side and keeps it at least one pixel. At 0.25, a 256 pixel side gives 64 and
		// a 3 pixel side gives 1.
		final int width = Math.max(1, (int) Math.round(image.getWidth(null) * this.reduceBy));
		final int height = Math.max(1, (int) Math.round(image.getHeight(null) * this.reduceBy));
		// RGB without alpha, so the frames carry no transparency, in line with the
		// transparentColorFlag of FALSE written later.
		final BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = picture.createGraphics();
		// Bilinear interpolation smooths the reduction when drawImage rescales the frame to the
		// target size.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return picture;
	}

	/**
	 * Writes pictures to a GIF file that loops for ever.
	 *
	 * @param pictures   the pictures.
	 * @param frameDelay the time between pictures, in milliseconds.
	 * @param file       the file.
	 * @throws IOException if the file cannot be written.
	 */
	static void write(final List<BufferedImage> pictures, final int frameDelay, final File file)
		throws IOException
	{
		// Takes the first GIF writer ImageIO offers. The iterator's next throws
		// NoSuchElementException if none is registered.
		final ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		// Try-with-resources does not close a null resource, so the null test inside is reached
		// instead of a failure on close.
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file))
		{
			if (out == null) // a missing folder, or a folder's name
				throw new IOException("the file cannot be created");
			writer.setOutput(out);
			// A sequence must be opened before writeToSequence and ended with endWriteSequence for
			// all pictures to land in one multi-frame file.
			writer.prepareWriteSequence(null);
			for (BufferedImage picture : pictures)
			{
				// Metadata is built per picture from that picture's own type, starting from the
				// writer's defaults, and edited as a tree in the native format.
				final IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(picture), null);
				final String format = metadata.getNativeMetadataFormatName();
				final IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
				final IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
				control.setAttribute("disposalMethod", "none");
				control.setAttribute("userInputFlag", "FALSE");
				control.setAttribute("transparentColorFlag", "FALSE");
				// GIF delays count hundredths of a second, so milliseconds are divided by 10 with
				// integer division. 100 ms gives 10, 95 ms gives 9, and a negative delay becomes
				// 0.
				control.setAttribute("delayTime", Integer.toString(Math.max(0, frameDelay / 10)));
				control.setAttribute("transparentColorIndex", "0");
				root.appendChild(control);
				final IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
				final IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
				// The NETSCAPE application extension is the widely used GIF block that makes
				// viewers repeat the animation. Its user object carries the block's data bytes.
				loop.setAttribute("applicationID", "NETSCAPE");
				loop.setAttribute("authenticationCode", "2.0");
				loop.setUserObject(new byte[]{1, 0, 0});
				extensions.appendChild(loop);
				root.appendChild(extensions);
				// getAsTree hands back a separate tree, so the edits reach the metadata only
				// through setFromTree.
				metadata.setFromTree(format, root);
				writer.writeToSequence(new IIOImage(picture, null, metadata), null);
			}
			writer.endWriteSequence();
		}
		finally
		{
			// Disposed in finally, after the inner try has closed the stream, so the writer is
			// released even when writing fails.
			writer.dispose();
		}
	}
} // AnimatedGIFWriterWorker
