/*
 * Builds an 8 by 8 single-slice series of 90 frames, writes it and an ROI file over the 2 by 2
 * artery corner, then runs a DceMriFrame twice: once with the ROI file in both AIF fields, once
 * with them empty so the AIF is estimated. The anonymous subclass hands the written file back as
 * input and keeps the worker the frame starts, so the test can wait on it and report its error
 * message. Fields are filled through set, which finds them by their labels, and the Ktrans and ve
 * maps written under each base name are checked along row 4 against the values the series was made
 * from.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Random;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * DCE-MRI analysis started from its window, on a FLASH series made from the Tofts model with noise: an artery of whole
 * blood (haematocrit 0.45, the window's default) in one corner, and tissue whose K<sup>trans</sup> rises by column.
 * The arterial input function is taken from an ROI over the artery, with its reference ROI file, or estimated from
 * the voxels that peak highest and earliest.
 */
public class DceMriFrameTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Arrival at frame 10 of 2 s frames is 20 s, the value given later as "Contrast arrival time".
	 */
	private static final int N = 8, TIMES = 90, ARRIVAL = 10; // frames of 2 s
	private static final double VE = 0.3, HAEMATOCRIT = 0.45;

	/** The plasma concentration, from contrast arrival (s). */
	private static double plasma(final double t)
	{
		// A peak plus a slow rise toward 0.5; at t = 10 s it is 2.5*exp(-1.5) + 0.5*(1 -
		// exp(-1/3)), about 0.558 + 0.142 = 0.70, and it is 0 before arrival.
		return t < 0.0 ? 0.0 : 2.5 * Math.pow(t / 10.0, 3) * Math.exp(-0.15 * t) + 0.5 * (1.0 - Math.exp(-t / 30.0));
	}

	@Test
	public void ktransAndVeComeBackWithTheAifFromAnRoiOrEstimated() throws Exception
	{
		// A fixed seed makes the noise, and so the fitted maps, the same on every run.
		final Random random = new Random(5);
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)N, (short)N, (short)1, (short)TIMES);
		for (int f = 0; f < TIMES; f++)
		{
			final double t = (f - ARRIVAL) * 2.0;
			final float[] pixels = new float[N * N];
			for (int v = 0; v < N * N; v++)
			{
				final int x = v % N, y = v / N;
				// Column x gets Ktrans 0.1*x per minute, which is why the asserts expect 0.1 * x.
				final double k = 0.1 * x / 60.0; // per s
				// Only the 2 by 2 corner is artery, holding whole-blood concentration plasma*(1 -
				// 0.45); the other pixels of columns 0 and 1 stay at zero concentration.
				double c = x < 2 && y < 2 ? (1.0 - HAEMATOCRIT) * plasma(t) : 0.0;
				// A midpoint sum, in steps of 0.01 s, of the Tofts convolution Ktrans * integral
				// Cp(tau) exp(-Ktrans/ve (t - tau)); it runs only for tissue columns, and not at
				// all before arrival, where t <= 0.
				for (double tau = 0.005; x >= 2 && tau < t; tau += 0.01)
					c += 0.01 * k * plasma(tau) * Math.exp(-k / VE * (t - tau));
				// FLASH: TR 5 ms, flip angle 30 degrees, T1 1 s, relaxivity 4.5 /mM/s (the window's defaults)
				final double e = Math.exp(-0.005 * (1.0 + 4.5 * c)), a = Math.toRadians(30.0);
				// The signal is scaled by 10000 and given Gaussian noise of standard deviation
				// 0.2.
				pixels[v] = (float)(10000.0 * Math.sin(a) * (1.0 - e) / (1.0 - Math.cos(a) * e) + random.nextGaussian() * 0.2);
			}
			image.putSlice(pixels, f);
		}
		final File imageFile = new File(this.folder.getRoot(), "dce.nii");
		image.write(imageFile.getPath());
		image.close();
		final File roiFile = this.folder.newFile("artery.roi");
		try (Writer writer = new FileWriter(roiFile))
		{
			// A single rectangle, 2 by 2 in size like the artery corner, written for an N by N
			// grid with unit pixel sizes.
			ROI.write(Collections.singletonList(new RectangularROI(-4.0, -4.0, 2.0, 2.0)), writer, null, null, N, N,
				1.0F, 1.0F, null, null);
		}

		// The empty string leaves both ROI fields blank, which makes the frame estimate the AIF;
		// it also picks the "estimated" base name below, so the two runs don't overwrite each
		// other's maps.
		for (String aifRois : new String[] {roiFile.getPath(), ""})
		{
			// A one-element array lets the anonymous subclass store the worker into a variable the
			// test can still read afterwards.
			final SwingWorker<?, ?>[] worker = new SwingWorker<?, ?>[1];
			final DceMriFrame frame = new DceMriFrame(null)
			{
				@Override
				public ReadableImage[] getInputImages(final boolean fromHistory) throws InvalidArgumentException
				{
					try
					{
						// A fresh read-only image on every call, since the worker closes what it
						// is given.
						return new ReadableImage[] {new NIFTIImage(imageFile.getPath(), "r")}; // the worker closes it
					}
					catch (IOException e)
					{
						throw new InvalidArgumentException(e.getMessage());
					}
				}

				@Override
				public int getNContrasts()
				{
					// Tells the frame all 90 frames are contrasts.
					return TIMES;
				}

				@Override
				public void addActionWorker(final SwingWorker w)
				{
					// The superclass keeps its own record of the worker; the test only adds a
					// reference it can wait on.
					super.addActionWorker(w);
					worker[0] = w;
				}
			};
			final String base = new File(this.folder.getRoot(), aifRois.isEmpty() ? "estimated" : "roi").getPath();
			// Each label text must begin with the name given here; "Sequence" is a list, so its
			// value goes through SequenceType.getInstance.
			for (String[] setting : new String[][] {{"Time between images", "2"}, {"Contrast arrival time", "20"},
				{"Pre-steady-state images", "0"}, {"AIF candidate voxels", "8"}, {"AIF voxels", "4"}, {"AIF ROI file", aifRois},
				{"AIF reference ROI file", aifRois}, {"Output base name", base}, {"Sequence", "FLASH"}})
				set(frame.getContentPane(), setting[0], setting[1]);
			frame.doIt();
			// get blocks until the worker ends, and the worker's error message explains any status
			// other than NORMAL.
			assertEquals(((AbstractDynamicWorker)worker[0]).errorMessage, ExitStatus.NORMAL, worker[0].get());
			frame.dispose();
			try (NIFTIImage ktrans = new NIFTIImage(ImageName.addSuffix(base, "Ktrans"), "r");
				 NIFTIImage ve = new NIFTIImage(ImageName.addSuffix(base, "ve"), "r"))
			{
				// Row 4 starts at index 4*N; the Ktrans tolerance grows with the column, 1% of the
				// true value per column step.
				final float[] k = (float[])ktrans.getSlice(0), v = (float[])ve.getSlice(0);
				for (int x = 2; x < N; x++)
				{
					assertEquals(base + " column " + x, 0.1 * x, k[4 * N + x], 0.01 * x);
					assertEquals(base + " column " + x, VE, v[4 * N + x], 0.015);
				}
			}
		}
	}

	/** Sets the text field, or chooses the item of the list, after the label that starts with a name. */
	private static void set(final Container container, final String label, final String value)
	{
		// Searches depth first and sets the field after every label that starts with the name, not
		// only the first; the field is taken to be the component right after its label.
		final Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++)
			if (components[i] instanceof JLabel && ((JLabel)components[i]).getText().startsWith(label))
			{
				if (components[i + 1] instanceof JComboBox)
					((JComboBox<?>)components[i + 1]).setSelectedItem(SequenceType.getInstance(value));
				else
					((JTextField)components[i + 1]).setText(value);
			}
			else if (components[i] instanceof Container)
				set((Container)components[i], label, value);
	}
}
