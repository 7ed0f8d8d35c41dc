/*
 * Generates a synthetic head of nested spherical shells with noisy T1 intensities and matching
 * priors, and writes each as a NIfTI file in a temporary folder. MRFEMClassifier then runs on them
 * to completion. The class probability images it writes beside the T1 file are read back, and
 * their per-voxel maximum is compared with the known tissue.
 */
package com.velsavia.disease;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * E-M tissue classification, as EMClassify runs it once its licence is granted.
 */
public class MRFEMClassifierTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int N = 32, N_SLICES = 8;

	/** 0 CSF in the core, 1 WM in a shell, 2 GM round it, 3 other tissue outside. */
	private static int tissue(final int x, final int y, final int s)
	{
		// The slice offset is scaled by 3, the slice spacing set in image, so shells are round in
		// mm: the centre voxel one slice up has r = 3 and is CSF, while seven columns out on the
		// centre slice r = 7 gives WM.
		final double r = Math.hypot(Math.hypot(x - N / 2.0, y - N / 2.0), 3.0 * (s - N_SLICES / 2.0));
		return r < 5.0 ? 0 : r < 10.0 ? 1 : r < 14.0 ? 2 : 3;
	}

	/**
	 * Writes a float image, or for a probability (0 to 1) an unsigned byte image of 0 to 255.
	 */
	private ReadableImage image(final String name, final float[] values, final boolean probability) throws Exception
	{
		// write(base) produces base + ".nii", which is the file read back below.
		final NIFTIImage image = new NIFTIImage(probability ? ANZPixFormat.UBYTE : ANZPixFormat.FLOAT,
			(short)N, (short)N, (short)N_SLICES);
		image.setPixelSpacing(new Float[] { 1.0F, 1.0F, 3.0F });
		for (int s = 0; s < N_SLICES; s++)
		{
			final float[] slice = new float[N * N];
			final byte[] bytes = new byte[N * N];
			for (int i = 0; i < N * N; i++)
			{
				slice[i] = values[s * N * N + i];
				// Probabilities are stored as round(255 * p): 0.6 becomes 153, 0.15 becomes 38,
				// 0.05 becomes 13, and 0.5 becomes 128, which the byte cast holds as -128 but the
				// unsigned-byte image reads as 128. Both arrays are filled every time; only the
				// one for the chosen format is written.
				bytes[i] = (byte)Math.round(255.0F * slice[i]);
			}
			image.putSlice(probability ? bytes : slice, s);
		}
		final String base = new File(this.folder.getRoot(), name).getPath();
		image.write(base);
		image.close();
		return ImageUtils.getReadableImage(new File(base + ".nii"));
	}

	@Test
	public void threeTissuesAreClassified() throws Exception
	{
		final Random random = new Random(5);
		final float[] t1 = new float[N * N * N_SLICES];
		final float[][] priors = new float[4][t1.length]; // CSF, WM, GM, LV
		// Indexed by tissue code; the fourth class, outside the head, is darkest.
		final float[] intensity = { 20.0F, 100.0F, 60.0F, 5.0F };
		final int[] truth = new int[t1.length];
		for (int s = 0, i = 0; s < N_SLICES; s++)
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++, i++)
				{
					final int t = tissue(x, y, s);
					truth[i] = t;
					t1[i] = intensity[t] + 4.0F * (float)random.nextGaussian();
					for (int c = 0; c < 3; c++)
						priors[c][i] = c == t ? 0.6F : t == 3 ? 0.05F : 0.15F;
					// The fourth prior is 0.5 in the CSF core and zero elsewhere.
					priors[3][i] = t == 0 ? 0.5F : 0.0F;
				}
		// The prior images are passed in the order GM, WM, CSF, LV, not in array order; the output
		// base is the T1 file's path, so results are named t1_p plus the class.
		final MRFEMClassifier classifier = new MRFEMClassifier((ImageOrganiserFrame)null, EMClassify.PROGRAM_NAME,
			new ReadableImage[] { image("t1", t1, false) }, null, image("gm", priors[2], true), image("wm", priors[1], true),
			image("csf", priors[0], true), image("lv", priors[3], true), (WritableImage[])null, 5.0F, (ROI[][])null, 0.0F, false,
			true, (MonitorWorker)null, true, new File(this.folder.getRoot(), "t1").getPath(), "E-M Classification", false);
		classifier.execute();
		// get waits for the work that execute started; errorMessage explains a failure in the
		// assertion.
		final ExitStatus status = classifier.get();
		assertEquals(classifier.errorMessage, ExitStatus.NORMAL, status);
		// the most probable of the tissue probability images written beside the input matches the
		// truth nearly everywhere inside the head
		final float[][] p = new float[3][];
		final String[] names = { "CSF", "WM", "GM" };
		for (int c = 0; c < 3; c++)
		{
			final ReadableImage image = ImageUtils.getReadableImage(new File(this.folder.getRoot(), "t1_p" + names[c] + ".nii"));
			p[c] = image.getPixelDataType().getPixelsAsFloat(image.getPix(true));
		}
		int inside = 0, right = 0;
		for (int i = 0; i < t1.length; i++)
			if (truth[i] < 3)
			{
				inside++;
				int best = 0;
				// Probability index c matches tissue code c, and the strict comparison gives ties
				// to the lower index.
				for (int c = 1; c < 3; c++)
					if (p[c][i] > p[best][i])
						best = c;
				if (best == truth[i])
					right++;
			}
		assertTrue(right + " of " + inside, right > 0.95 * inside);
	}
}
