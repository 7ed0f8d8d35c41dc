package com.velsavia.apps.brainatrophy;

import com.velsavia.apps.brain.BrainFinderWorker3;
import com.velsavia.apps.brainfu.BrainFUOutputs;
import com.velsavia.apps.register.RegistrationException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Brain extractor for BrainATROPHY.
 */
public class BrainExtractor
{
	/**
	 * Optionally extracts the brain from the first input image, and makes writable
	 * copies of the input images.
	 *
	 * @param images the input images,
	 *               of dimensions <code>[nContrasts][nTimePoints]</code>.
	 *               There must be exactly one time point.
	 * @param worker         a MonitorWorker to monitor the output of errors and the cancellation of this worker.  If this is not null, progress
	 *                       information will be passed on to this {@link com.velsavia.util.MonitorWorker MonitorWorker}. It will also be checked regularly
	 *                       for cancellation.
	 * @param frame          the owning frame, for progress reporting.  If null,
	 *                       progress will not be reported.
	 * @param outputBaseName output base name, used as a prefix for informational messages.
	 * @param threshold      the Brain Finder threshold fraction,
	 *                       or null if brain extraction is not required.
	 * @param verbose        print informational messages.
	 */
	public static BrainFUOutputs extractBrain(
		final ReadableImage[][] images,
		final MonitorWorker worker,
		final ImageOrganiserFrame frame,
		final String outputBaseName,
		final Float threshold,
		final boolean verbose)
		throws RegistrationException,
			   CancelledException,
			   InvalidArgumentException
	{
		// images must be non-empty, because images[0] is read before any check. Every contrast is
		// assumed to have as many time points as the first.
		final int nContrasts = images.length;
		final int nTimePoints = images[0].length;
		// This check sits outside the try block, so the caller gets an InvalidArgumentException
		// here rather than a wrapped RegistrationException.
		if (nTimePoints != 1)
		{
			throw new InvalidArgumentException("one time point expected, got " + nTimePoints);
		}
		if (worker != null)
		{
			worker.checkCancelled("Extracting brain ...");
		}

		try
		{
			// do we need to extract the brain?
			WritableImage brainMask = null;  // mask for the brain volume

			// With no threshold, brainMask stays null and the returned outputs carry no brain
			// mask.
			if (threshold != null)
			{
				// make a writable copy of the first contrast, first timepoint image
				final WritableImage brainWorkingImage = ImageUtils.getWritableImage(images[0][0]);

				// extract the brain from the first image
				final BrainFinderWorker3 brainFinderWorker = new BrainFinderWorker3(
					worker,
					brainWorkingImage,
					5120,
					threshold);
				if (frame != null) frame.showStatus("extracting brain from input image ...");
				if (verbose) System.out.print(outputBaseName + ": extracting brain from input image ...");
				brainFinderWorker.execute();
				// get() blocks until the brain finder ends. An interruption or a failure inside it
				// arrives as one of the exceptions caught below.
				final ExitStatus brainFinderExitStatus = brainFinderWorker.get();
				if (brainFinderExitStatus != ExitStatus.NORMAL)
				{
					// A user cancellation becomes CancelledException, kept apart from other
					// failures, so callers can tell the two cases apart.
					if (brainFinderExitStatus == ExitStatus.CANCELLED_BY_USER)
						throw new CancelledException("cancelled");
					else
						throw new RegistrationException("when extracting brain: " + brainFinderWorker.errorMessage);
				}
				if (verbose) System.out.println(" done.");

				// the working image now holds the brain mask
				brainMask = brainWorkingImage;
			}

			// check for cancellation
			if (worker != null)
			{
				worker.checkCancelled();
			}

			// make writable copies of the input images
			final WritableImage[][] outputImages = new WritableImage[nContrasts][nTimePoints];
			for (int contrast = 0; contrast < nContrasts; contrast++)
				for (int timPt = 0; timPt < nTimePoints; timPt++)
				{
					// Every input is copied, the first included, so the outputs hold the unmasked
					// first image next to the separate mask.
					outputImages[contrast][timPt] = ImageUtils.getWritableImage(images[contrast][timPt]);
				}

			// create the outputs to return
			return new BrainFUOutputs(outputImages, brainMask);
		}
		catch (InvalidArgumentException e)
		{
			throw new RegistrationException("could not extract brain: " + e.getMessage());
		}
		catch (InvalidImageException e)
		{
			throw new RegistrationException("could not extract brain: " + e.getMessage());
		}
		catch (ExecutionException e)
		{
			throw new RegistrationException("could not extract brain: " + e.getMessage());
		}
		catch (InterruptedException e)
		{
			// An interrupted wait counts as a cancellation, not as a registration error.
			throw new CancelledException("interrupted");
		}
		catch (AlreadyProcessedException e)
		{
			throw new RegistrationException("could not extract brain: " + e.getMessage());
		}
	} // extractBrain()

} // class BrainExtractor
