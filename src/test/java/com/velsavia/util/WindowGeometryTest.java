/*
 * Parses an X11-style geometry string and applies its size and position to a frame. Negative
 * offsets place the window from the right and bottom edges of the screen, and a malformed string
 * is refused with InvalidArgumentException.
 */
package com.velsavia.util;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * Window geometry options (X11 style) as the viewer applies them to its windows.
 */
public class WindowGeometryTest
{
	@Test
	public void sizesAndPlacesFromTheRightAndBottom() throws Exception
	{
		// 125x96 is the width and height, and -10-20 are offsets from the right and bottom, so x =
		// screen width - 125 - 10 and y = screen height - 96 - 20.
		WindowGeometry geometry = new WindowGeometry("125x96-10-20", 500, 400);
		JFrame frame = new JFrame();
		try
		{
			geometry.setSize(frame);
			geometry.setLocation(frame);
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			assertEquals(125, frame.getWidth());
			assertEquals(96, frame.getHeight());
			assertEquals(screen.width - 125 - 10, frame.getX());
			assertEquals(screen.height - 96 - 20, frame.getY());
		}
		finally
		{
			// The frame is disposed even if an assertion fails.
			frame.dispose();
		}
	}

	@Test(expected = InvalidArgumentException.class)
	public void rejectsBadGeometry() throws Exception
	{
		// "=10:10" is expected to be refused as a geometry string.
		new WindowGeometry("=10:10", 500, 400);
	}
}
