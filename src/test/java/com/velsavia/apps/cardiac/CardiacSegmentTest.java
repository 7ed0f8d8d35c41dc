/*
 * Builds a synthetic short-axis perfusion series in memory, writes it and its outlines to
 * temporary files, and runs them through CardiacSegment's own option parsing and a
 * SegmentalAnalysisWorker built from the parsed fields. Each pixel's signal follows a known bolus,
 * directly in the central blood pool and convolved with a residue function in the myocardial ring.
 * The worker runs with System.out captured, so the test can count the printed reports. The
 * perfusion table is read back, one row per segment, and compared with the flow used for that
 * segment's quadrant.
 */
package com.velsavia.apps.cardiac;

import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.platform.ExitStatus;
import com.velsavia.plot.DataTable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.DoubleBinaryOperator;

import javax.swing.SwingWorker;

import org.apache.commons.cli.Options;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * CardiacSegment's command line, from behind its licence check: a short-axis series whose myocardium (between two
 * circles) is divided into four segments, each perfused at a known flow from a blood pool in the centre. The report
 * is printed once.
 */
public class CardiacSegmentTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * ARRIVAL delays the bolus so that frames 0 to 5 hold only the baseline of 100; every
	 * concentration below is computed at t - ARRIVAL.
	 */
	private static final int N = 32, TIMES = 40, ARRIVAL = 5; // frames of 1 s
	/**
	 * Indexed by the quadrant that the pixel loop derives from atan2 + PI, so index 0 covers
	 * angles from -PI to -PI/2; the loop divides by 60 to get a rate per second.
	 */
	private static final double[] FLOW = {0.5, 1.0, 1.5, 2.0}; // ml/min/ml, by quadrant
	/**
	 * Not final, so that a test can raise it before calling perfusion.
	 */
	private double gain = 100.0; // the change in signal per unit concentration

	/**
	 * A gamma-variate shape that is zero before arrival; it peaks where 3/t = 1/1.5, at t = 4.5 s,
	 * with a value of about 91.1 * exp(-3) / 10 = 0.454.
	 */
	private static double bolus(final double t)
	{
		return t < 0.0 ? 0.0 : Math.pow(t, 3) * Math.exp(-t / 1.5) / 10.0;
	}

	/** Runs the program on the series made with a residue function, and gives back the perfusion of each segment. */
	private double[] perfusion(final DoubleBinaryOperator residue, final String... options) throws Exception
	{
		// One slice of N by N float pixels with TIMES time points; each frame below is stored with
		// putSlice at its time index.
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)N, (short)N, (short)1, (short)TIMES);
		final List<ROI> rois = new ArrayList<>();
		for (int t = 0; t < TIMES; t++)
		{
			final float[] pixels = new float[N * N];
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++)
				{
					// Distances are measured from pixel centres around the point (16, 16), so x =
					// 0 gives dx = -15.5 and neither dx nor dy is ever zero.
					final double dx = x + 0.5 - N / 2, dy = y + 0.5 - N / 2, r = Math.hypot(dx, dy);
					// The angle, shifted to the range 0 to 2 PI and divided by PI/2, picks the
					// quadrant; for example dx = 1.5, dy = -0.5 gives 2.82 / 1.57 = 1.8, so
					// quadrant 1 and FLOW 1.0; the % 4 folds an angle of exactly 2 PI back to 0.
					final double k = FLOW[(int)((Math.atan2(dy, dx) + Math.PI) / (Math.PI / 2)) % 4] / 60.0;
					double c = bolus(t - ARRIVAL);
					if (r >= 6)
					{
						c = 0.0; // the tissue curve: the bolus convolved with k R(t)
						// A midpoint sum with 0.01 s steps over 0 < tau < t - ARRIVAL; until the
						// bolus arrives the loop never runs and the tissue stays at zero
						// concentration.
						for (double tau = 0.005; tau < t - ARRIVAL; tau += 0.01)
							c += 0.01 * k * bolus(tau) * residue.applyAsDouble(k, t - ARRIVAL - tau);
					}
					// Only the blood pool (r < 4) and the ring 6 <= r <= 11 carry signal; the gap
					// between 4 and 6 and everything past 11 is 0, which keeps the pool and the
					// myocardium apart.
					pixels[y * N + x] = r < 4 || r >= 6 && r <= 11 ? (float)(100.0 + this.gain * c) : 0.0F;
				}
			image.putSlice(pixels, t);
			// Three circles are written for every frame, with radii equal to the edges that the
			// pixel rule above uses.
			for (double radius : new double[] {11.0, 6.0, 3.0}) // epicardium, endocardium, blood pool
			{
				final ROI roi = new EllipticalROI(0.0, 0.0, radius, radius, 0.0, (byte)0, ROIState.NORMAL);
				roi.setSlice(t);
				rois.add(roi);
			}
		}
		// One divider with 4 segments is added after all the circles; the tests expect four table
		// rows, matching the four FLOW quadrants.
		rois.add(new RadialDivider(0, 4, 0.0, false, null));
		final File imageFile = this.folder.newFile("heart.nii"), roiFile = this.folder.newFile("heart.roi");
		image.write(imageFile.getPath());
		try (Writer writer = new FileWriter(roiFile))
		{
			ROI.write(rois, writer, null, null, N, N, 1.0F, 1.0F, null, null);
		}

		// The options come first and the two files last, in the order image, then ROI file.
		final String[] args = new String[options.length + 2];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = imageFile.getPath();
		args[options.length + 1] = roiFile.getPath();
		// The parser's options are read by reflection from a static field named "options"
		// (get(null) needs it to be static); renaming that field breaks this test.
		final Field commandLineOptions = CardiacSegment.class.getDeclaredField("options");
		commandLineOptions.setAccessible(true);
		final CardiacSegment program = new CardiacSegment();
		program.parseCommandLine(args, (Options)commandLineOptions.get(null), CardiacSegment.programName);
		// The worker gets exactly the fields that parseCommandLine filled in, so what reaches the
		// analysis is what the command line set.
		final SegmentalAnalysisWorker worker = new SegmentalAnalysisWorker(CardiacSegment.programName, program.images,
			program.roiFile, program.timePoints, program.contiguous, program.counterClockwise, program.splitPercent,
			program.analysis, false, false);
		final CountDownLatch finished = new CountDownLatch(1); // after done(), on the event thread
		// The latch is released only on the change to DONE.
		worker.addPropertyChangeListener(e -> {
			if (e.getNewValue() == SwingWorker.StateValue.DONE)
				finished.countDown();
		});
		// System.out is redirected so the report can be counted; the finally block restores it
		// even when an assertion fails.
		final PrintStream out = System.out;
		final ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setOut(new PrintStream(report, true));
		try
		{
			worker.execute();
			// get() blocks until the background work returns its exit status, and the worker's
			// error message becomes the failure text.
			assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
			// Waiting for DONE as well makes sure anything printed in done() lands in the buffer
			// before System.out is restored.
			finished.await();
		}
		finally
		{
			System.setOut(out);
		}
		// A split limit of -1 keeps trailing empty strings, so the piece count minus one equals
		// the number of occurrences even when the text ends with the marker; "a Begin Report b"
		// gives 2 pieces, so 1 report.
		assertEquals("reports printed", 1, report.toString().split("Begin Report", -1).length - 1);
		// The cast holds only because every test passes "-a perfusion"; column 0 of each row of
		// the first data set is read as that segment's flow.
		final DataTable table = ((CardiacPerfusion)program.analysis).perfusionDataSets[0];
		final double[] flows = new double[table.getRowCount()];
		for (int segment = 0; segment < flows.length; segment++)
			flows[segment] = table.getRow(segment)[0];
		return flows;
	}

	@Test
	public void oneCompartmentModelGivesBackTheSegmentFlows() throws Exception
	{
		// one compartment of volume 0.3 ml/ml: R(t) = exp(-k t / 0.3); segments S1..S4 run from the quadrant at 0 rad
		final double[] flows = this.perfusion((k, t) -> Math.exp(-k * t / 0.3), "-a", "perfusion", "-n", "40", "-A",
			"6", "-d", "1000", "-m", "o"); // the model's letter, as the help offers it
		assertEquals(4, flows.length);
		// Segments start at angle 0, while the quadrant index starts at -PI, so segment s matches
		// quadrant (s + 2) % 4; segment 0 covers 0 to PI/2 and expects 1.5, within 3%.
		for (int segment = 0; segment < 4; segment++)
			assertEquals(FLOW[(segment + 2) % 4], flows[segment], 0.03 * FLOW[(segment + 2) % 4]);
	}

	@Test
	public void fermiModelGivesBackTheSegmentFlowsAtTheRightLag() throws Exception
	{
		// This residue is 1.1 / 1.1 = 1 at t = 0 and then falls as exp(0.5 t) grows, so each
		// tissue curve starts rising at k times the bolus.
		final double[] flows = this.perfusion((k, t) -> 1.1 / (1.0 + 0.1 * Math.exp(0.5 * t)), "-a", "perfusion", "-n", "40",
			"-A", "6", "-d", "1000", "-m", "Fermi", "-I", "30");
		for (int segment = 0; segment < 4; segment++)
			assertEquals(FLOW[(segment + 2) % 4], flows[segment], 0.03 * FLOW[(segment + 2) % 4]);
	}

	@Test
	public void fermiModelFitsOneCompartmentCurves() throws Exception
	{
		// one compartment is the Fermi function's limit of large b, and the signal gains 500 per unit concentration:
		// every segment's fit still comes back, at its flow
		this.gain = 500.0;
		// The curves are the same as in the one-compartment test, with a fivefold signal gain,
		// fitted here with the Fermi model.
		final double[] flows = this.perfusion((k, t) -> Math.exp(-k * t / 0.3), "-a", "perfusion", "-n", "40", "-A", "6",
			"-d", "1000", "-m", "f", "-I", "30");
		assertEquals(4, flows.length);
		for (int segment = 0; segment < 4; segment++)
			assertEquals(FLOW[(segment + 2) % 4], flows[segment], 0.03 * FLOW[(segment + 2) % 4]);
	}
}
