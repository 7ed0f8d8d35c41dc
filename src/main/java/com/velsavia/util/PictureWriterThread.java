/*
 * Writes a picture with ImageIO on its own thread so that encoding does not hold up the user
 * interface. The stream constructor writes without messages and sends any failure to the error
 * reporter. The other constructors capture or take a picture and ask for a file on the calling
 * thread, before start is called. The format comes from the extension of the chosen file and is
 * checked for a writer before the thread can run, and results go back to the owner on the event
 * thread.
 */
package com.velsavia.util;

import com.velsavia.platform.ErrorReporter;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * A thread that writes a picture to a stream or a file in a picture format (PNG, JPEG, ...), so that the
 * user interface is not held up. A picture of the screen is captured, and its file chosen, when the thread
 * is created.
 */
public class PictureWriterThread extends Thread
{
	/** The picture formats offered when a file is chosen. */
	private static final String[] FORMATS = {"png", "jpg", "bmp"};

	private final BufferedImage image;

	private final String formatName;

	private final ImageOutputStream stream;

	private final File file;

	private final MessageShower owner;

	/**
	 * Creates a thread that writes a picture to a stream.
	 *
	 * @param formatName the picture format, for example "png".
	 * @param image      the picture.
	 * @param stream     the stream.
	 */
	public PictureWriterThread(String formatName, BufferedImage image, ImageOutputStream stream)
	{
		this.formatName = formatName;
		this.image = image;
		this.stream = stream;
		this.file = null;
		this.owner = null;
	}

	/**
	 * Captures a picture of a component, and asks the user for the file to write it to.
	 *
	 * @param owner           what shows the messages and the file chooser.
	 * @param component       the component to capture.
	 * @param defaultFileName the file name offered, or null.
	 * @throws CancelledException if the user cancels the choice of file.
	 * @throws IOException        if the component has no size.
	 */
	public PictureWriterThread(MessageShower owner, Component component, String defaultFileName)
		throws CancelledException, IOException
	{
		// The capture happens on the calling thread, so the component is written as it looks now,
		// not as it looks when the thread runs.
		this(owner, capture(component), defaultFileName);
	}

	/**
	 * Asks the user for the file to write a picture to.
	 *
	 * @param owner           what shows the messages and the file chooser.
	 * @param image           the picture.
	 * @param defaultFileName the file name offered, or null.
	 * @throws CancelledException if the user cancels the choice of file.
	 * @throws IOException        if the file chosen is not a picture format that can be written.
	 */
	public PictureWriterThread(MessageShower owner, BufferedImage image, String defaultFileName)
		throws CancelledException, IOException
	{
		this.owner = owner;
		this.image = image;
		this.stream = null;
		// The offered name keeps its base and takes the first format: "/data/scan.dcm" becomes
		// "scan.png". A name whose only dot comes first, such as ".scan", keeps its dot and
		// becomes ".scan.png".
		String name = defaultFileName == null ? null : new File(defaultFileName).getName();
		if (name != null && name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
		if (name != null)
			name += "." + FORMATS[0];
		FileChooser.SaveChooser chooser = new FileChooser.SaveChooser(FORMATS, "Pictures", name);
		chooser.setDialogTitle("Save picture");
		if (chooser.showSaveDialog(owner.getParentComponent()) != JFileChooser.APPROVE_OPTION)
			throw new CancelledException("cancelled");
		this.file = chooser.getSelectedFile();
		String fileName = this.file.getName();
		// Takes everything after the last dot, in lower case, so "Scan.JPG" gives "jpg"; a name
		// with no dot is taken whole.
		this.formatName = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		// Checking here makes a choice that cannot be written fail while the user is still at the
		// dialog, not later on the thread.
		if (!ImageIO.getImageWritersBySuffix(this.formatName).hasNext())
			throw new IOException("cannot write pictures of type " + this.formatName);
	}

	private static BufferedImage capture(Component component) throws IOException
	{
		// A BufferedImage cannot have a zero or negative size, so a component with no size is
		// reported as an IOException instead.
		if (component.getWidth() <= 0 || component.getHeight() <= 0)
			throw new IOException("there is nothing to capture");
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		component.paint(g);
		g.dispose();
		return image;
	}

	/**
	 * Writes the picture.
	 */
	@Override
	public void run()
	{
		try
		{
			// ImageIO.write returns false rather than throwing when it finds no writer for the
			// format, so a false result is turned into an IOException.
			boolean written = this.file != null
				? ImageIO.write(this.image, this.formatName, this.file)
				: ImageIO.write(this.image, this.formatName, this.stream);
			if (!written)
				throw new IOException("no writer for picture type " + this.formatName);
			if (this.owner != null)
				SwingUtilities.invokeLater(() -> this.owner.showStatus("picture written to " + this.file.getPath()));
		}
		catch (IOException e)
		{
			if (this.owner != null)
				SwingUtilities.invokeLater(() -> this.owner.showError("could not write picture: " + e.getMessage()));
			else
				ErrorReporter.report(e);
		}
	}
}
