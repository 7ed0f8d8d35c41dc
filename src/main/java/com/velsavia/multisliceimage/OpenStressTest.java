/*
 * Opens every entry in the directory named by the first argument as a readable image, closing each
 * one through try-with-resources. Each opened name is printed over the previous one on a single
 * console line, and the first failure ends the run with the unit-test failure status.
 */
package com.velsavia.multisliceimage;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.IOException;

/**
 * OpenStressTest can be used to stress test the instantiation of images in a directory.
 */
class OpenStressTest
{
    public static void main(String[] args)
    {
        String dirName = args[0];
        String[] fileNames = (new File(dirName)).list();

        System.out.println("Stress testing instantiation of images in " + dirName + ":");
        int maxLength = 0;
        for (String fileName : fileNames)
        {
            try (ReadableImage im = ImageUtils.getReadableImage(dirName + File.separator + fileName))
            {
                StringBuilder buffer = new StringBuilder("Opened " + im.getSuggestedFileName());
                // Pads to the previous length so a shorter name hides the tail of a longer one:
                // after a 20-character line, a 15-character line gets 5 spaces.
                while (buffer.length() < maxLength)
                    buffer.append(" ");
                maxLength = buffer.length();
                System.out.print(buffer.toString());
                // Backspaces return the cursor to the line start, so the next name overwrites this
                // one.
                for (int i = 0; i < buffer.length(); i++)
                    System.out.print("\b");
            }
            catch (IOException e)
            {
                System.out.println("Error: " + fileName + ": " + e.getMessage());
                e.printStackTrace();
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            catch (Exception e) // getReadableImage throws InvalidImageException undeclared
            {
                System.out.println("Error: " + fileName + ": " + e.getMessage());
                e.printStackTrace();
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
        // Blanks the last name, then rewinds the cursor, so that PASSED starts at the beginning of
        // the line.
        for (int i = 0; i < maxLength; i++)
            System.out.print(" ");
        for (int i = 0; i < maxLength; i++)
            System.out.print("\b");
        System.out.println("PASSED");
    }

}
