/*
 * Gathers the helpers every organising window uses: a grid-bag layout of the window's own rows
 * above its shared output and bottom panels, and a two-column panel of labelled fields. It also
 * parses whole numbers with checks, opens the chosen inputs with every failure turned into an
 * InvalidArgumentException, and creates an output image of the same kind as an input. Task ties
 * these together: a window's doIt reads its fields and opens its inputs, then start registers and
 * runs the Task. doInBackground calls compute and passes the image to handResult, and done reports
 * the outcome in the window.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.ImageWriter;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * What the image-organising windows share: their layout, reading their fields, creating an output image and
 * handing on the result.
 */
final class OrganiseUtils
{
	private OrganiseUtils()
	{
	}

	/**
	 * Lays out a tool window: the given rows, one under another, then the result options and the bottom panel.
	 *
	 * @param frame the window.
	 * @param rows its own components; the first one takes the spare height.
	 */
	static void layout(final ImageOrganiserFrame frame, final Component... rows)
	{
		Container contentPane = frame.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		// Row 0 fills in both directions and takes all spare height (weighty 1.0); later rows only
		// stretch across, so growing the window grows just the first component.
		for (int i = 0; i < rows.length; i++)
			GridBagConstrainer.constrain(contentPane, rows[i], 0, i, 1, 1,
				i == 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				1.0, i == 0 ? 1.0 : 0.0, 2, 2, 2, 2);
		// The shared output options and bottom panel go in the two grid rows after the caller's,
		// so their place depends only on how many rows were passed.
		GridBagConstrainer.constrain(contentPane, frame.outputPanel, 0, rows.length, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 2, 2, 2, 2);
		GridBagConstrainer.constrain(contentPane, frame.bottomPanel, 0, rows.length + 1, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);
		// Packing first gives the window its size, which setLocationRelativeTo needs to place it;
		// with no viewer, null centres it on the screen.
		frame.pack();
		frame.setLocationRelativeTo(frame.imageDisplayer == null ? null : frame.imageDisplayer.getFrame());
	}

	/**
	 * Makes a panel of labelled fields, a label and a field a row.
	 *
	 * @param labelsAndFields the label text and the component of each row, in turn.
	 * @return the panel.
	 */
	static JPanel fieldsPanel(final Object... labelsAndFields)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		// Entries come in pairs; the entry in a label place may already be a component, otherwise
		// it must be a String, and an odd count fails on the missing field. The pair at index 4
		// lands on grid row 2.
		for (int i = 0; i < labelsAndFields.length; i += 2)
		{
			Component label = labelsAndFields[i] instanceof Component ? (Component) labelsAndFields[i] :
				new JLabel((String) labelsAndFields[i]);
			GridBagConstrainer.constrain(panel, label, 0, i / 2, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 2, 2, 2);
			GridBagConstrainer.constrain(panel, (Component) labelsAndFields[i + 1], 1, i / 2, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 2, 2, 2, 2);
		}
		return panel;
	}

	/**
	 * Reads a whole number from a field.
	 *
	 * @param field the field.
	 * @param what what the number is, for the message.
	 * @param min the smallest value allowed.
	 * @return the number.
	 * @throws InvalidArgumentException if the field doesn't hold a number of at least min.
	 */
	static int readInt(final JTextField field, final String what, final int min) throws InvalidArgumentException
	{
		try
		{
			// Surrounding spaces are trimmed; a value below min falls through to the same
			// exception as text that is not a number, so " 0 " with min 1 reports "0".
			int value = Integer.parseInt(field.getText().trim());
			if (value >= min)
				return value;
		}
		catch (NumberFormatException e)
		{
			// reported below
		}
		throw new InvalidArgumentException("invalid " + what + ": \"" + field.getText().trim() + "\"");
	}

	/**
	 * Creates a blank image of the given dimensions and the pixel type of a template image: a UNC or Analyze
	 * 7.5 image where the template is one, otherwise a NIfTI image. The pixel sizes, the time between frames
	 * and the orientation and position of the template are copied.
	 *
	 * @param template the image whose kind it copies.
	 * @param dims the dimensions, most significant first: {frames, slices, rows, columns} or {slices, rows, columns}.
	 * @return the new image.
	 * @throws InvalidArgumentException if such an image can't be made.
	 */
	static WritableImage newImage(final ReadableImage template, final int[] dims) throws InvalidArgumentException
	{
		final int n = dims.length;
		// Dimensions are read from the end, so {3, 20, 64, 64} gives 64 columns, 64 rows, 20
		// slices and 3 frames, and a 3-D array gets 1 frame; the array needs at least three
		// entries.
		final short cols = (short) dims[n - 1], rows = (short) dims[n - 2], slices = (short) dims[n - 3],
			frames = (short) (n > 3 ? dims[0] : 1);
		try
		{
			WritableImage image;
			// A UNC template gives a UNC image built from the int dimensions directly; Analyze 7.5
			// and every other template take the short counts and the template's pixel type.
			if (template instanceof UNCImage)
				image = new UNCImage(UNCPixFormat.getInstance(template.getPixelDataType()), n, dims);
			else if (template instanceof Analyze75Image)
				image = new Analyze75Image(cols, rows, slices, frames, ANZPixFormat.getInstance(template.getPixelDataType()));
			else
				image = new NIFTIImage(cols, rows, slices, frames, ANZPixFormat.getInstance(template.getPixelDataType()));
			try
			{
				// The three sizes go over together, so a template missing any one of them leaves
				// the new image with none copied.
				image.setPixelSpacing(new Float[]{template.getPixelXSize(), template.getPixelYSize(), template.getPixelZSize()});
			}
			catch (ParameterNotSetException e)
			{
				// the template has no pixel sizes to copy
			}
			if (template.getImageOrientationPatient() != null && template.getImagePositionPatient() != null)
				image.setImageOrientationPositionPatient(template.getImageOrientationPatient(),
					template.getImagePositionPatient(), true);
			image.setSuggestedFileName(template.getSuggestedFileName());
			return image;
		}
		catch (Exception e)
		{
			// Every failure while building or filling in the image, whatever its type, reaches the
			// window as an InvalidArgumentException carrying the original message.
			throw new InvalidArgumentException("couldn't create the output image: " + e.getMessage());
		}
	}

	/**
	 * Opens the image chosen in a window's input panel.
	 *
	 * @param panel the panel.
	 * @return the image.
	 * @throws InvalidArgumentException if no image is chosen, or it can't be read.
	 */
	static ReadableImage readInput(final InputImageSelectionPanel panel) throws InvalidArgumentException
	{
		try
		{
			return panel.getReadableImage();
		}
		catch (UnsetImageException e)
		{
			throw new InvalidArgumentException("please set the input image");
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException("couldn't open input image: " + e.getMessage());
		}
	}

	/**
	 * Opens the images chosen in a window's input panel.
	 *
	 * @param panel the panel.
	 * @return the images, at least one.
	 * @throws InvalidArgumentException if no image is chosen, or one can't be read.
	 */
	static ReadableImage[] readInputs(final MultipleImageSelectionPanel panel) throws InvalidArgumentException
	{
		try
		{
			ReadableImage[] images = panel.getReadableImages();
			if (images == null)
				throw new InvalidArgumentException("please add the input images");
			return images;
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("couldn't open input image: " + e.getMessage());
		}
	}

	/**
	 * Hands on a tool's result: saves it (the user chooses the file) or shows it in the viewer, as the
	 * window's result options say.
	 *
	 * @param frame the tool's window.
	 * @param result the result image.
	 * @throws IOException if the image can't be written.
	 */
	static void handResult(final ImageOrganiserFrame frame, final WritableImage result)
		throws IOException, InvalidImageException
	{
		// The result goes to disk when there is no viewer or the save option is set. Otherwise it
		// is shown only if the viewer agrees to unload its current image; if the viewer refuses,
		// the result is neither shown nor written.
		if (frame.imageDisplayer == null || frame.saveToDiskButton.isSelected())
		{
			String written = ImageWriter.write(result, null, false, frame);
			// Once written, the image is closed here, so the result must not be used after this
			// branch.
			result.close();
			frame.showStatus("wrote " + written);
		}
		else if (frame.imageDisplayer.unloadImage())
			frame.imageDisplayer.displayImage(result);
	}

	/**
	 * A tool's job, run in the background: it computes the result image, which is then handed on as the
	 * window's result options say, and reports its outcome in the window.
	 */
	abstract static class Task extends MonitorWorker
	{
		/**
		 * The tool's window.
		 */
		private final ImageOrganiserFrame frame;

		/**
		 * @param frame the tool's window.
		 * @param name the name of the tool.
		 */
		Task(final ImageOrganiserFrame frame, final String name)
		{
			super(frame, name);
			this.frame = frame;
		}

		/**
		 * Computes the result.
		 *
		 * @return the result image.
		 * @throws Exception if the job fails.
		 */
		abstract WritableImage compute() throws Exception;

		/**
		 * Registers the job with the window and starts it.
		 */
		void start()
		{
			// The window learns of the job before execute, so done's removeActionWorker has a
			// registered job to remove.
			this.frame.addActionWorker(this);
			this.frame.showStatus("working ...");
			this.execute();
		}

		@Override
		public ExitStatus doInBackground()
		{
			try
			{
				// A result is only handed on if compute returned without throwing.
				handResult(this.frame, this.compute());
				return ExitStatus.NORMAL;
			}
			catch (CancelledException e)
			{
				// done compares against this exact text to skip the error dialog, so the two must
				// match.
				this.errorMessage = "cancelled";
				return ExitStatus.CANCELLED_BY_USER;
			}
			catch (InvalidArgumentException | InvalidImageException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.INVALID_ARGUMENT;
			}
			catch (IOException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.IO_ERROR;
			}
			catch (Throwable t)
			{
				// Anything unexpected is reported and its toString kept, so the user sees the
				// exception type as well as its message.
				ErrorReporter.report(t);
				this.errorMessage = t.toString();
				return ExitStatus.INTERNAL_ERROR;
			}
		}

		@Override
		public void done()
		{
			// A null errorMessage means success and shows "done"; a cancellation only updates the
			// status line, and every other failure also opens an error dialog.
			this.frame.removeActionWorker(this);
			this.frame.showStatus(this.errorMessage == null ? "done" : this.errorMessage);
			if (this.errorMessage != null && !"cancelled".equals(this.errorMessage))
				this.frame.showError(this.errorMessage);
		}
	}
}
