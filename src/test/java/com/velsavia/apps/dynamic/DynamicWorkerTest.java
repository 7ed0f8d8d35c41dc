/*
 * Builds a 4 x 4, one-slice series of 40 time points in which the two left columns rise by 20 in
 * the second half of every ten scans. It then sets up a GLM by driving the analysis window's Swing
 * components and runs DynamicWorker on the series. setBlockDurations and tStats walk the component
 * tree recursively, and setFields fills every text field of a block panel and selects its
 * rest-first option. The model is taken from the panel before the frame is disposed. A second test
 * checks that the constructor refuses a pre-steady-state count that leaves too few images.
 */
package com.velsavia.apps.dynamic;

import com.velsavia.dynamic.DynamicModel;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Analyses a block-design series with a known active region by a GLM set in the dynamic analysis window.
 */
public class DynamicWorkerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int N_TIMES = 40;

	@Test
	public void statisticIsHighOnlyWhereTheSeriesFollowsTheBlocks() throws Exception
	{
		// 4 x 4 voxels; the left two columns follow blocks of 5 scans of rest then 5 of stimulus
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)4, (short)4, (short)1, (short)N_TIMES);
		// The fixed seed makes the noise, and so the T values, the same on every run.
		final Random random = new Random(1);
		for (int t = 0; t < N_TIMES; t++)
		{
			final float[] pix = new float[16];
			// p % 4 < 2 picks columns 0 and 1, and t % 10 >= 5 picks scans 5 to 9 of every ten.
			// The result is four blocks of 5 raised scans against noise with an SD of 5.
			for (int p = 0; p < 16; p++)
				pix[p] = 1000.0F + (float)random.nextGaussian() * 5.0F + (p % 4 < 2 && t % 10 >= 5 ? 20.0F : 0.0F);
			image.putSlice(pix, t);
		}

		// the GLM as the window makes it: the first correlate of the GLM tab is a repeating block, 5 scans each,
		// with its T-statistics
		final AnalysisFrame frame = new AnalysisFrame(null);
		// The tab pane is taken as modelPanel's first component, with the GLM tab at index 0. If
		// the panel's layout changes, this cast breaks.
		final JTabbedPane tabs = (JTabbedPane)frame.modelPanel.getComponent(0);
		tabs.setSelectedIndex(0);
		// Rest and stimulus both get 5, matching the 5 + 5 scans of the series.
		setBlockDurations(tabs.getComponentAt(0), "5");
		tStats(tabs.getComponentAt(0));
		final DynamicModel model = frame.modelPanel.getModel(0, N_TIMES, 2.0F, null);
		frame.dispose();

		final String base = new File(this.folder.getRoot(), "glm").getPath();
		final DynamicWorker worker = new DynamicWorker("Dynamic", new ReadableImage[] {image}, base, false, N_TIMES,
			2.0F, 0, model, null, false, null, null, null, false, 0.0F, false, false);
		// execute runs the worker on a background thread, and get waits for its exit status.
		// errorMessage is the message shown if the status is not NORMAL.
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		// The T map is found by adding the suffix Correlate1_T to the output base.
		try (NIFTIImage tMap = new NIFTIImage(ImageName.addSuffix(base, "Correlate1_T"), "r"))
		{
			final float[] t = (float[])tMap.getSlice(0);
			// Active voxels need T above 6, and the others need |T| below 4.
			for (int p = 0; p < 16; p++)
				if (p % 4 < 2)
					assertTrue("active voxel " + p + ": T=" + t[p], t[p] > 6.0F);
				else
					assertTrue("inactive voxel " + p + ": T=" + t[p], Math.abs(t[p]) < 4.0F);
		}
	}

	/**
	 * Sets the text fields (rest and stimulus durations) of the repeating block panels within a component, rest
	 * first.
	 */
	private static void setBlockDurations(final java.awt.Component c, final String value)
	{
		// The panel is matched by its simple class name. The search stops there and hands the
		// panel's whole subtree to setFields.
		if (c.getClass().getSimpleName().equals("RepeatingBlockPanel"))
			setFields(c, value);
		else if (c instanceof java.awt.Container)
			for (java.awt.Component child : ((java.awt.Container)c).getComponents())
				setBlockDurations(child, value);
	}

	private static void tStats(final java.awt.Component c)
	{
		// Every check box labelled T-stats in the tree is selected, not only the first one.
		if (c instanceof JCheckBox && "T-stats".equals(((JCheckBox)c).getText()))
			((JCheckBox)c).setSelected(true);
		else if (c instanceof java.awt.Container)
			for (java.awt.Component child : ((java.awt.Container)c).getComponents())
				tStats(child);
	}

	private static void setFields(final java.awt.Component c, final String value)
	{
		// Every text field under the panel gets the same value, so rest and stimulus durations are
		// always set equal.
		if (c instanceof JTextField)
			((JTextField)c).setText(value);
		else if (c instanceof JRadioButton && "First period is rest".equals(((JRadioButton)c).getText()))
			((JRadioButton)c).setSelected(true);
		else if (c instanceof java.awt.Container)
			for (java.awt.Component child : ((java.awt.Container)c).getComponents())
				setFields(child, value);
	}

	@Test(expected = InvalidArgumentException.class)
	public void refusesTooManyPreSteadyStateImages() throws Exception
	{
		// Nine pre-steady-state images out of ten must be refused by the constructor, so an empty
		// image array is enough.
		new DynamicWorker("Dynamic", new ReadableImage[0], "out", false, 10, 1.0F, 9,
			com.velsavia.dynamic.IntensitySelector.getInstance(), null, false, null, null, null, false, 0.0F, false,
			false);
	}
}
