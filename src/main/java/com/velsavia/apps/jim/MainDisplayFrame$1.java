package com.velsavia.apps.jim;

import com.velsavia.util.WindowGeometry;

// runnable to construct an info viewer
class MainDisplayFrame$1
    implements Runnable
{
	final WindowGeometry geometry;
	final MainDisplayFrame frame;

	MainDisplayFrame$1(MainDisplayFrame frame, WindowGeometry geometry)
	{
		this.frame = frame;
		this.geometry = geometry;
	}

	public void run()
	{
		// The viewer is stored on the frame only when this runs, so it stays null until then.
		this.frame.infoViewer = new MainInfoViewerFrame(this.frame, this.geometry);
	} // run()

}
