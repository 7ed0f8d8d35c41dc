/*
 * Builds an ImageViewer as a dynamic proxy whose handler answers each call by method name alone,
 * so every overload of a name behaves the same.
 */
package com.velsavia.display;

import com.velsavia.image.ReadableImage;

import java.lang.reflect.Proxy;

import javax.swing.JFrame;

/**
 * An {@link ImageViewer} for tests of the tool windows: it keeps the last image it is asked to display,
 * always agrees to unload, and does nothing else. Its frame is never shown.
 */
public final class RecordingViewer
{
	/**
	 * The last image displayed, or null.
	 */
	public volatile ReadableImage shown = null;

	/**
	 * The viewer to hand to the windows.
	 */
	public final ImageViewer viewer;

	public RecordingViewer()
	{
		final JFrame frame = new JFrame("viewer");
		this.viewer = (ImageViewer) Proxy.newProxyInstance(ImageViewer.class.getClassLoader(),
			new Class<?>[]{ImageViewer.class}, (proxy, method, args) ->
			{
				switch (method.getName())
				{
					case "displayImage":
						// shown is volatile so a display call made on another thread is seen by
						// the test thread.
						this.shown = (ReadableImage) args[0];
						return null;
					case "unloadImage":
						return true;
					case "getFrame":
					case "getParentComponent":
						// Both calls return the one frame made above.
						return frame;
					default:
						// A proxy may not return null for a primitive boolean, so boolean methods
						// get false; every other method gets null.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}
			});
	}
}
