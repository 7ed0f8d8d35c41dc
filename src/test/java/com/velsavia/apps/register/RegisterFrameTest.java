/*
 * Swing tests that drive the registration window from the test thread. Each test writes small
 * volumes to a temporary directory and sets user preferences that the frame reads. It then opens
 * the frame on two images, runs a registration through the event thread and checks the files the
 * run produced. Helpers poll until the frame's background workers finish and the status ends with
 * "done". Preferences changed by a test are set back to false or removed in finally blocks, and
 * each frame's dispose is queued on the event thread.
 */
package com.velsavia.apps.register;

import com.velsavia.apps.diffeoregister.DiffeoRegisterWorkerTest;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCImage;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests the registration window: a registration that writes its transform, and that transform applied to another
 * image.
 */
public class RegisterFrameTest
{
	/** Runs the frame's registration and waits for it to finish. */
	private static void doIt(final RegisterFrame frame)
		throws Exception
	{
		// A lambda run by invokeAndWait cannot throw a checked exception, so the one-element array
		// carries any exception out to be rethrown on the test thread.
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				frame.doIt();
			}
			catch (Exception e)
			{
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		// Polls every 100 ms for at most 6000 rounds, about ten minutes, while workers remain,
		// then pauses a further 500 ms before the status is read.
		for (int i = 0; i < 6000 && frame.hasActionWorkers(); i++)
			Thread.sleep(100);
		Thread.sleep(500);
		// The status text doubles as the failure message, so a failed run reports what the frame
		// showed.
		assertTrue(frame.statusText.getText(), frame.statusText.getText().endsWith("done"));
	}

	/** Writes an image and returns its file. */
	private static File write(final UNCImage image, final File file)
		throws Exception
	{
		// The returned File is built from the path that write reports, not from the path passed
		// in.
		return new File(image.write(file.getPath()));
	}

	/** Opens the frame, with the diffeomorphic tab selected as DiffeoRegister does if asked, on the two images. */
	private static RegisterFrame open(final boolean diffeomorphic, final File fixed, final File moving)
		throws Exception
	{
		// The frame is built on the event thread, and the array carries it out of the lambda.
		final RegisterFrame[] frames = new RegisterFrame[1];
		SwingUtilities.invokeAndWait(() ->
		{
			frames[0] = new RegisterFrame();
			if (diffeomorphic)
				frames[0].initialise();
		});
		final RegisterFrame frame = frames[0];
		frame.fixedImagePanel.addFiles(Collections.singletonList(fixed));
		frame.movingImagePanel.addFiles(Collections.singletonList(moving));
		// Polls at most 100 times at 100 ms, about ten seconds, until both panels hold at least
		// one image; the frame is returned even if the wait runs out.
		for (int i = 0; i < 100 && (frame.fixedImagePanel.getNImages() < 1 || frame.movingImagePanel.getNImages() < 1); i++)
			Thread.sleep(100);
		return frame;
	}

	/** Finds the button with the given text in a container. */
	private static AbstractButton button(final Container container, final String text)
	{
		// Depth-first search over child components that returns the first match in component
		// order, or null if none matches; a null here makes the caller's doClick throw.
		for (final Component component : container.getComponents())
		{
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
				return (AbstractButton) component;
			if (component instanceof Container)
			{
				final AbstractButton found = button((Container) component, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Ticking "Apply initial transform only" disables the controls that only a registration uses, and clearing it
	 * enables them again.
	 */
	@Test
	public void initialOnlyTogglesRegistrationControls()
		throws Exception
	{
		final RegisterFrame[] frames = new RegisterFrame[1];
		final boolean[][] enabled = new boolean[2][];
		SwingUtilities.invokeAndWait(() ->
		{
			final RegisterFrame frame = frames[0] = new RegisterFrame();
			final AbstractButton initialOnly = button(frame.getContentPane(), "Apply initial transform only");
			final AbstractButton highPrecision = button(frame.getContentPane(), "High-precision final registration");
			// The first click ticks the box and fills enabled[0], and the second clears it and
			// fills enabled[1]. Each row holds the high-precision, apply-transform and
			// display-result states in that order, which assumes the box starts cleared.
			for (int i = 0; i < 2; i++)
			{
				initialOnly.doClick();
				enabled[i] = new boolean[]{highPrecision.isEnabled(),
					frame.registerPanel.transformPanel.applyTransformCheckBox.isEnabled(), frame.displayResultCheck.isEnabled()};
			}
		});
		try
		{
			for (int i = 0; i < 3; i++)
			{
				// i picks one of the three controls in the order they were recorded.
				assertFalse("control " + i + " enabled with initial-only ticked", enabled[0][i]);
				assertTrue("control " + i + " disabled with initial-only cleared", enabled[1][i]);
			}
		}
		finally
		{
			// Dispose is queued on the event thread, not waited for.
			SwingUtilities.invokeLater(frames[0]::dispose);
		}
	}

	@Test
	public void registersWritesAndAppliesTransform()
		throws Exception
	{
		final File dir = Files.createTempDirectory("registerframe").toFile();
		// The moving and other volumes both get this same rigid offset, while fixed is built with
		// null.
		final double[] truth = RegisterWorkerTest.rigid(3.0, -2.0, 2.5, 0.0);
		final File fixed = write(RegisterWorkerTest.volume(null, new File(dir, "fixed")), new File(dir, "fixed"));
		final File moving = write(RegisterWorkerTest.volume(truth, new File(dir, "moving")), new File(dir, "moving"));
		final File other = write(RegisterWorkerTest.volume(truth, new File(dir, "other")), new File(dir, "other"));
		final Preferences prefs = Preferences.userRoot().node("com/velsavia/apps/register");
		// These keys make the run save its transform and use the high-precision final stage.
		prefs.putBoolean("writeTransform", true);
		prefs.putBoolean("highPrecisionFinalRegistration", true);

		final RegisterFrame frame = open(false, fixed, moving);
		try
		{
			doIt(frame);
			// The saved transform is expected under the moving image's suggested file name with an
			// "rtp" extension.
			final File rtp = new File(ImageName.addExtension(ImageUtils.getReadableImage(moving).getSuggestedFileName(), "rtp"));
			assertTrue(rtp.exists());
			try (FileInputStream is = new FileInputStream(rtp))
			{
				// The transform parsed from the file is compared with truth through cornerError,
				// and the error must stay below 1.0.
				final double error = RegisterWorkerTest.cornerError(new AffineTransform3DParser(is).getAffineTransform(), truth);
				assertTrue(error + " voxels out", error < 1.0);
			}

			// apply the saved transform to another image with the same misalignment
			SwingUtilities.invokeAndWait(() ->
			{
				// Swaps other in as the moving image, ticks apply-transform and points the
				// selector at the saved file; the click assumes the box is still cleared.
				frame.movingImagePanel.clearFiles();
				frame.movingImagePanel.addFiles(Collections.singletonList(other));
				frame.registerPanel.transformPanel.applyTransformCheckBox.doClick();
				frame.registerPanel.transformPanel.transformFileSelector.setFile(rtp);
			});
			for (int i = 0; i < 100 && frame.movingImagePanel.getNImages() < 1; i++)
				Thread.sleep(100);
			doIt(frame);
			// The applied result is read from other's suggested name with the prefix "r".
			final ReadableImage result = ImageUtils.getReadableImage(
				ImageName.addPrefix(ImageUtils.getReadableImage(other).getSuggestedFileName(), "r"));
			final float[] f = (float[]) ImageUtils.getReadableImage(fixed).getPix(true);
			final float[] o = (float[]) ImageUtils.getReadableImage(other).getPix(true);
			final float[] r = (float[]) result.getPix(true);
			// Sums squared voxel differences, which assumes all three arrays have the same length.
			// With sumUnregistered at 400, sumApplied must be below 100.
			double sumApplied = 0.0, sumUnregistered = 0.0;
			for (int i = 0; i < f.length; i++)
			{
				sumApplied += (f[i] - r[i]) * (f[i] - r[i]);
				sumUnregistered += (f[i] - o[i]) * (f[i] - o[i]);
			}
			assertTrue("difference " + sumApplied + " against " + sumUnregistered, sumApplied < 0.25 * sumUnregistered);
		}
		finally
		{
			// Both flags are set to false, whatever they held before the test.
			prefs.putBoolean("writeTransform", false);
			prefs.putBoolean("highPrecisionFinalRegistration", false);
			SwingUtilities.invokeLater(frame::dispose);
		}
	}

	/**
	 * The diffeomorphic tab, as DiffeoRegister opens the frame, registers a smoothly warped copy of a volume.
	 */
	@Test
	public void diffeomorphicTabRegistersWarpedCopy()
		throws Exception
	{
		final File dir = Files.createTempDirectory("registerframe").toFile();
		final File fixed = write(DiffeoRegisterWorkerTest.volume(0.0, new File(dir, "fixed")), new File(dir, "fixed"));
		final File moving = write(DiffeoRegisterWorkerTest.volume(3.0, new File(dir, "moving")), new File(dir, "moving"));
		final Preferences prefs = Preferences.userRoot().node("com/velsavia/apps/diffeoregister");
		// Disables the affine stage and sets the step count and coarsest level that the
		// diffeomorphic registration reads.
		prefs.putBoolean("affineRegistration", false);
		prefs.putInt("steps", 30);
		prefs.putInt("multiResCoarsest", 8);

		// Passing true makes open call initialise, which selects the diffeomorphic tab.
		final RegisterFrame frame = open(true, fixed, moving);
		try
		{
			doIt(frame);
			final ReadableImage f = ImageUtils.getReadableImage(fixed);
			// before compares fixed with the unregistered moving image, and after compares it with
			// the "r"-prefixed result. after must fall below half of before, so a before of 10
			// needs an after under 5.
			final double before = DiffeoRegisterWorkerTest.rms(f, ImageUtils.getReadableImage(moving));
			final double after = DiffeoRegisterWorkerTest.rms(f,
				ImageUtils.getReadableImage(ImageName.addPrefix(ImageUtils.getReadableImage(moving).getSuggestedFileName(), "r")));
			assertTrue("RMS difference " + before + " became " + after, after < 0.5 * before);
		}
		finally
		{
			// The keys are removed rather than set, so later reads fall back to their defaults.
			for (final String key : new String[]{"affineRegistration", "steps", "multiResCoarsest"})
				prefs.remove(key);
			SwingUtilities.invokeLater(frame::dispose);
		}
	}
}
