/*
 * Runs a command-line smoke test of the spatial filters. It reads the image named by the first
 * argument and applies Gaussian blur, median, Laplacian, sharpen, Sobel and morphological filters
 * to it in turn. Each result is written into a TestResults directory, under a name carrying a
 * suffix for its filter. Every output image is closed after it is written, and the one input image
 * is shared by all filters. Any of the four caught exceptions prints a FAILED message and exits
 * with the unit-test failure status.
 */
package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Test class for some Filter functionality.
 */
class FilterTest
{
	/**
	 * Only args[0] is read, as the path of the input image; any further arguments are ignored.
	 */
	public static void main(String[] args)
	{
		// With no arguments the run stops here, because System.exit does not return, so args[0]
		// below is never read on an empty array.
		if (args.length < 1)
		{
			System.err.println("FAILED: not enough arguments." );
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		try
		{
			// The directory is relative to the working directory, not to the input image's
			// location.
			File testDir = new File("TestResults");
			// The boolean result of mkdir is ignored, so a TestResults directory left by an
			// earlier run is simply reused.
			testDir.mkdir();

			// clear out the test directory
			for (String filename : testDir.list())
				if (filename.startsWith(ImageName.getLastPathComponent(args[0])))
				{
					// Only entries whose names start with the input's last path component are
					// deleted; other files in TestResults are left alone.
					File f = new File(testDir, filename);
					f.delete();
				}

			// The input is read once and passed to every filter below, both to build it and to
			// filter it.
			ReadableImage inputImage = ImageUtils.getReadableImage(args[ 0 ]);

			// Test GaussianBlur 2D FILTER
			SpatialFilter g2DFilter = GaussianBlurFilter.newInstance(inputImage, new float[]{3.0f, 3.0f});
			System.out.println("Testing 2-D GaussianBlurFilter");
			WritableImage outputImage = g2DFilter.filter(inputImage);
			// The suffix is added to the full argument path, and then only the last path component
			// is kept, so the file lands in testDir rather than beside the input.
			outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "2DGaussianBlur"))).toString());
			// Closing here matters because outputImage is reassigned by the next filter step,
			// which would otherwise leave this image unclosed.
			outputImage.close();

			// Test GaussianBlur 3D FILTER
			SpatialFilter g3DFilter = GaussianBlurFilter.newInstance(inputImage, new float[]{3.0f, 3.0f, 3.0f});
			System.out.println("Testing 3-D GaussianBlurFilter");
			outputImage = g3DFilter.filter(inputImage);
			outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "3DGaussianBlur"))).toString());
			outputImage.close();

			// Test median 2D FILTER
			SpatialFilter med2DFilter = new MedianFilter(new int[]{1, 5, 7}, BoundaryCondition.REFLECT);
			// One of the three median sizes is 1, which this run labels as the 2-D case; it uses
			// REFLECT boundaries, while the 3-D case below uses PERIODIC.
			System.out.println("Testing 2-D MedianFilter");
			outputImage = med2DFilter.filter(inputImage);
			outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "2DMedian"))).toString());
			outputImage.close();

			// Test median 3D FILTER
			SpatialFilter med3DFilter = new MedianFilter(new int[]{3, 5, 7}, BoundaryCondition.PERIODIC);
			System.out.println("Testing 3-D MedianFilter");
			outputImage = med3DFilter.filter(inputImage);
			outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "3DMedian"))).toString());
			outputImage.close();

			// Test Laplacian 2D FILTER
			SpatialFilter l2DFilter = LaplacianFilter.new2DInstance(inputImage, 5);
			// The 2-D Laplacian is built with 5, while the 3-D one below uses 3; the sharpen
			// filters swap these, 3 for 2-D and 5 for 3-D.
			System.out.println("Testing 2-D LaplacianFilter");
			outputImage = l2DFilter.filter(inputImage);
			outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "2DLaplacian"))).toString());
			outputImage.close();

			// Test Laplacian 3D FILTER
			SpatialFilter l3DFilter = LaplacianFilter.new3DInstance(inputImage, 3);
			System.out.println("Testing 3-D LaplacianFilter");
			outputImage = l3DFilter.filter(inputImage);
			outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "3DLaplacian"))).toString());
			outputImage.close();

			// Test Sharpen 2D FILTER
			SpatialFilter sh2DFilter = SharpenFilter.new2DInstance(inputImage, 3);
			System.out.println("Testing 2-D SharpenFilter");
			outputImage = sh2DFilter.filter(inputImage);
			outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "2DSharpen"))).toString());
			outputImage.close();

			// Test Sharpen 3D FILTER
			SpatialFilter sh3DFilter = SharpenFilter.new3DInstance(inputImage, 5);
			System.out.println("Testing 3-D SharpenFilter");
			outputImage = sh3DFilter.filter(inputImage);
			outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "3DSharpen"))).toString());
			outputImage.close();

			// Test Sobel X FILTER
			SpatialFilter soX3DFilter = SobelFilter.new3DXInstance(inputImage);
			// Each Sobel direction is a separate filter built from the input, and each writes its
			// own suffixed file.
			System.out.println("Testing Sobel x-filter");
			outputImage = soX3DFilter.filter(inputImage);
			outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "SobelX"))).toString());
			outputImage.close();

			// Test Sobel Y FILTER
			SpatialFilter soY3DFilter = SobelFilter.new3DYInstance(inputImage);
			System.out.println("Testing Sobel y-filter");
			outputImage = soY3DFilter.filter(inputImage);
			outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "SobelY"))).toString());
			outputImage.close();

			// Test Sobel Z FILTER
			SpatialFilter soZ3DFilter = SobelFilter.new3DZInstance(inputImage);
			System.out.println("Testing Sobel z-filter");
			outputImage = soZ3DFilter.filter(inputImage);
			outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "SobelZ"))).toString());
			outputImage.close();

			// Test Sobel Magnitude FILTER
			if (inputImage.getPixelDataType().getArrayElementsPerPixel() < 2)
			{
				// Reached only when the pixel type has fewer than 2 array elements per pixel; for
				// other types no magnitude file is written.
				SpatialFilter soMag3DFilter = SobelFilter.MagnitudeFilter.new3DInstance(inputImage);
				System.out.println("Testing Sobel magnitude filter");
				outputImage = soMag3DFilter.filter(inputImage);
				outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "SobelMagnitude"))).toString());
				outputImage.close();
			}

			// Every Op value yields two files, a circular 2-D filter of size 7 with FIXED
			// boundaries and a spherical 3-D filter of size 5 with REFLECT boundaries, named by
			// "2D" or "3D" plus the op's string form.
			for (MorphologicalOperator.Op op : MorphologicalOperator.Op.values())
			{
				// Test Morphological Operator 2D FILTER
				SpatialFilter mo2DFilter = MorphologicalOperator.newCircular2DInstance(7, op, BoundaryCondition.FIXED);
				System.out.println("Testing 2-D MorphologicalOperator.Op." + op);
				outputImage = mo2DFilter.filter(inputImage);
				outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "2D" + op)))).toString());
				outputImage.close();

				// Test Morphological Operator 3D FILTER
				SpatialFilter mo3DFilter = MorphologicalOperator.newSpherical3DInstance(5, op, BoundaryCondition.REFLECT);
				System.out.println("Testing 3-D MorphologicalOperator.Op." + op);
				outputImage = mo3DFilter.filter(inputImage);
				outputImage.write(new File(testDir, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "3D" + op))).toString());
				outputImage.close();
			}


		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so its handler must come first;
			// in the reverse order this handler would be unreachable and the code would not
			// compile.
			System.err.println("FAILED: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (IOException e)
		{
			System.err.println("FAILED: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (InvalidArgumentException e)
		{
			System.err.println("FAILED: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (InvalidImageException e)
		{
			System.err.println("FAILED: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
	}
}
