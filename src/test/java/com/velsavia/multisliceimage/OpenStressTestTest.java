/*
 * Writes one image of each kind into a temporary folder: a one-file NIfTI, a NIfTI header/image
 * pair, an Analyze 7.5 pair and a UNC file. It then checks that ImageUtils.getReadableImage opens
 * each file as the expected class. Finally it runs OpenStressTest.main on the folder with standard
 * output captured and requires PASSED to be the last line printed.
 */
package com.velsavia.multisliceimage;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Fills a folder with NIfTI, Analyze 7.5 and UNC images; the image class is chosen from each file,
 * and OpenStressTest opens them all.
 */
public class OpenStressTestTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearProperties()
	{
		System.clearProperty(NIFTIImage.ONE_FILE_PROPERTY_KEY);
	}

	@Test
	public void eachFormatIsRecognisedFromItsFileAndAllOpen()
			throws Exception
	{
		File dir = this.folder.getRoot();
		// The property is switched between the two writes so that the same class produces both
		// NIfTI forms; clearProperties removes it afterwards.
		System.setProperty(NIFTIImage.ONE_FILE_PROPERTY_KEY, "true");
		NIFTIImage nifti = new NIFTIImage(ANZPixFormat.FLOAT, (short) 4, (short) 4, (short) 2);
		nifti.write(new File(dir, "one").getPath());
		nifti.close();
		System.setProperty(NIFTIImage.ONE_FILE_PROPERTY_KEY, "false");
		NIFTIImage pair = new NIFTIImage(ANZPixFormat.SHORT, (short) 4, (short) 4, (short) 2);
		pair.write(new File(dir, "pair").getPath());
		pair.close();
		// In this constructor the pixel format comes last, after the four dimensions.
		Analyze75Image analyze = new Analyze75Image((short) 4, (short) 4, (short) 2, (short) 1, ANZPixFormat.UBYTE);
		analyze.write(new File(dir, "analyze").getPath());
		analyze.close();
		UNCImage unc = new UNCImage(UNCPixFormat.SHORT, 3, new int[]{2, 4, 4});
		unc.write(new File(dir, "scan.unc").getPath());
		unc.close();

		Object[][] expected = {{"one.nii", NIFTIImage.class}, {"pair.hdr", NIFTIImage.class},
				{"analyze.hdr", Analyze75Image.class}, {"analyze.img", Analyze75Image.class}, {"scan.unc", UNCImage.class}};
		for (Object[] e : expected)
			try (ReadableImage image = ImageUtils.getReadableImage(new File(dir, (String) e[0]).getPath()))
			{
				assertEquals((String) e[0], e[1], image.getClass());
			}

		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			OpenStressTest.main(new String[]{dir.getPath()});
		}
		finally
		{
			System.setOut(stdout);
		}
		// endsWith with the platform's line separator requires PASSED to be the final line of the
		// output.
		assertTrue(out.toString().endsWith("PASSED" + System.lineSeparator()));
	}
}
