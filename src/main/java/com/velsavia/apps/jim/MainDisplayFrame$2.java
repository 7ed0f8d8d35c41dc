package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROI;

// runnable to set the slice to slice containing ROI
class MainDisplayFrame$2
    implements Runnable
{
	final ROI roi;
	final MainDisplayFrame frame;

	MainDisplayFrame$2(MainDisplayFrame frame, ROI roi)
	{
		this.frame = frame;
		this.roi = roi;
	}

	public void run()
	{
		// Shows the slice that holds the ROI, passing true to the linked redraw.
		this.frame.setSliceLinkedRedraw(this.roi.getSlice(), true);
	} // run()
}
