package com.velsavia.apps.convert;

import com.velsavia.i.bruker.SeriesConverter;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

/**
 * Converts Bruker image files to DICOM in a background thread.
 */
public class Bruker2DicomWorker extends MonitorWorker
{
	private final Bruker2DicomFrame frame; // the parent frame
	private final File[] files; // the files to convert

	private PrintStream logStream = null; // the open log file OutputStream
	private PrintStream logWriter = null; // same stream as logStream

	private boolean logging = false; // is logging selected?

	private int imageCount = -1; // number of created images

	/**
	 * Instantiate a new Bruker2DicomWorker.
	 *
	 * @param frame the parent frame.
	 * @param files       the files to convert.
	 */
	Bruker2DicomWorker(Bruker2DicomFrame frame,
							File[] files)
	{
		super(frame,
			  "Converter");

		this.frame = frame;
		this.files = files;

		if (this.frame.logFile != null)
		{
			// try to create the log file
			try
			{
				// Opened in append mode so earlier log entries are kept. If it cannot be opened,
				// the error is shown and conversion still goes ahead without logging.
				logStream = new PrintStream(new FileOutputStream(this.frame.logFile, true));
				logWriter = logStream;
				logging = true;
			}
			catch (IOException e)
			{
				this.frame.showError("could not write to log file; logging disabled");
			}
		}
	}

	/**
	 * Creates the images object in a background thread.
	 *
	 * @return an ExitStatus.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Runs below normal thread priority (5) so the event thread stays responsive during
		// conversion.
		Thread.currentThread().setPriority(4);

		try
		{
			Preferences.userRoot().node("/com/velsavia/importimage");

			monitor = new ProgressMonitor(this.frame,
										  "Converting images",
										  "Converted 0 images",
										  0,
										  1);
			// imageCount stays at -1 whenever an error is caught, and done() relies on that to
			// skip the count dialog.
			imageCount = SeriesConverter.convertFiles(this.files,
													  frame.dataDirectory,
													  "Bruker2Dicom",
													  logging ? logWriter : System.out,
													  logging ? logWriter : System.err,
													  false);
		}
		catch (OutOfMemoryError oome)
		{
			// Out-of-memory gets its own status and message. This catch must come before the
			// Throwable catch, which would otherwise take it.
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			ErrorReporter.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// close the log file
			if (this.logStream != null)
			{
				// The finally block closes the log on every exit path, including the error
				// returns.
				this.logStream.close();
				this.logStream = null;
				this.logWriter = null;
			}
		}
		return ExitStatus.NORMAL;
	}

	/**
	 * Complete tasks in the EDT after the image has been retrieved (or not).
	 */
	@Override
	public void done()
	{
		// Unregisters from the frame first, pairing with the addActionWorker call made before
		// execute().
		if (frame != null)
			frame.removeActionWorker(this);

		super.done(); // finish off the progress monitor

		// report any errors to the screen
		if (this.errorMessage != null)
		{
			if (this.frame != null)
			{
				this.frame.showStatus(this.errorMessage);
				this.frame.showError(this.errorMessage);
			}
			else
			{
				System.err.println(this.getProgName()
						+ ": ERROR: "
						+ this.errorMessage
						+ ".");
			}
		}
		else
		{
			// display a message indicating number of images created
			// (assume here that there have been no exceptions)
			if (this.imageCount >= 0) // only if the import was not cancelled
			{
				// A count of zero is reported as a failure. A count of 1 gives "Converted 1 Bruker
				// image", and 4 gives "Converted 4 Bruker images".
				String countMessage;
				if (this.imageCount == 0)
				{
					countMessage = "No images were created. Image conversion failed.";
				}
				else
				{
					if (this.imageCount == 1)
						countMessage = "Converted 1 Bruker image. Image conversion complete.";
					else
						countMessage = "Converted " + this.imageCount + " Bruker images. Image conversion complete.";
				}
				JOptionPane.showMessageDialog(this.frame,
											  countMessage);
				this.frame.showStatus(countMessage);
			}
		}
	}
}
