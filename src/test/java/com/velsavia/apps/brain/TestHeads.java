/*
 * A JUnit resource that, before each test, packs the named template resources into templates.jar
 * in the test folder and appends that jar to the java.class.path property. After the test it puts
 * the old value back. head() writes a layered, noisy ellipsoidal head as a NIfTI file, with an
 * optional brain scaling, shift and lesion. pixels() reads any image back as floats. The
 * TemporaryFolder must be created first, for example as the outer rule of a RuleChain.
 */
package com.velsavia.apps.brain;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Test helper: synthetic heads, and the brain templates in a jar on the class path, where the
 * packaged program has them (TemplateImages reads them from jar files only).
 */
public class TestHeads extends ExternalResource
{
	/**
	 * The field of view is 192 mm across and 32 × 4 = 128 mm deep. The scalp's outer surface, at
	 * 1.3 × 75 = 97.5 mm along y, just passes the 96 mm half-width.
	 */
	public static final int N = 64, N_SLICES = 32;
	public static final float PIXEL = 3.0F, THICKNESS = 4.0F;

	private static final String[] TEMPLATES = { "T1", "T2", "PD", "grey", "white", "csf", "lv", "lesion", "MSPD",
		"MSProb", "MSCorrel", "ICCMesh.wrl" };

	private final TemporaryFolder folder;
	private String classPath;

	public TestHeads(final TemporaryFolder folder)
	{
		this.folder = folder;
	}

	/** Puts the templates on the class path. */
	@Override
	protected void before() throws Throwable
	{
		// newFile needs the folder to exist already, so this resource must run inside the
		// TemporaryFolder rule.
		final File jar = this.folder.newFile("templates.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			for (String name : TEMPLATES)
				try (InputStream in = TestHeads.class.getResourceAsStream("/" + name))
				{
					out.putNextEntry(new JarEntry(name));
					in.transferTo(out);
				}
		}
		// The old value is kept so that after() can restore it for later tests.
		this.classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", this.classPath + File.pathSeparator + jar.getPath());
	}

	@Override
	protected void after()
	{
		System.setProperty("java.class.path", this.classPath);
	}

	/**
	 * Writes a head: white matter 120 in grey matter 90 (the brain's semi-axes 60, 75 and 50 mm
	 * times brainScale), CSF 30 out to a dark skull 10, a bright scalp 130, air 5, noise of s.d. 4; all
	 * moved by shift mm along the rows, with a lesion of the given intensity (none if 0) of radius
	 * 8 mm at (20, 10, 4) mm from the head's centre.
	 */
	public File head(final String name, final double brainScale, final double shift, final float lesion,
					 final long seed) throws Exception
	{
		final Random random = new Random(seed);
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)N, (short)N, (short)N_SLICES);
		image.setPixelSpacing(new Float[] { PIXEL, PIXEL, THICKNESS });
		for (int s = 0; s < N_SLICES; s++)
		{
			final float[] slice = new float[N * N];
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++)
				{
					final double dx = (x - N / 2.0) * PIXEL - shift, dy = (y - N / 2.0) * PIXEL, dz = (s - N_SLICES / 2.0) * THICKNESS;
					final double head = Math.sqrt(Math.pow(dx / 60.0, 2) + Math.pow(dy / 75.0, 2) + Math.pow(dz / 50.0, 2));
					// brainScale shrinks only the brain; the CSF, skull and scalp shells keep
					// their unscaled positions. With a scale of 0.97, the brain ends at head =
					// 0.97, and the CSF fills the extra gap out to 1.1.
					final double brain = head / brainScale;
					// For example, a voxel with head = 1.05 and scale 1 has brain = 1.05, which is
					// past the brain, so it gets CSF 30.
					float value = brain < 0.7 ? 120.0F : brain < 1.0 ? 90.0F : head < 1.1 ? 30.0F : head < 1.2 ? 10.0F : head < 1.3 ? 130.0F : 5.0F;
					// The lesion replaces whatever tissue lies at its place, and it moves with the
					// head's shift because it is measured from dx.
					if (lesion > 0.0F && Math.sqrt(Math.pow(dx - 20.0, 2) + Math.pow(dy - 10.0, 2) + Math.pow(dz - 4.0, 2)) < 8.0)
						value = lesion;
					slice[y * N + x] = value + 4.0F * (float)random.nextGaussian();
				}
			image.putSlice(slice, s);
		}
		final String base = new File(this.folder.getRoot(), name).getPath();
		image.write(base);
		image.close();
		return new File(base + ".nii");
	}

	/** @return the voxels of an image file, as floats. */
	public static float[] pixels(final File file)
	{
		final ReadableImage image = ImageUtils.getReadableImage(file);
		return image.getPixelDataType().getPixelsAsFloat(image.getPix(true));
	}
}
