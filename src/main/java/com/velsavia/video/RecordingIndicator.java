package com.velsavia.video;

import com.velsavia.util.UIScaling;

import javax.swing.JLabel;

/**
 * The recording indicator icon.
 */
class RecordingIndicator extends JLabel implements RecordingView
{
	/**
	 * Constructor.
	 */
	RecordingIndicator()
	{
		// Starts with the idle icon; activate and deactivate swap between the active and idle
		// icons, rescaling each time.
		super(UIScaling.scaleImage(IDLE_ICON), JLabel.CENTER);
	} // constructor
	
	/**
	 * Show the active icon.
	 */
	void activate()
	{
		this.setIcon(UIScaling.scaleImage(ACTIVE_ICON));
	} // activate
	
	/**
	 * Show the idle icon.
	 */
	void deactivate()
	{
		this.setIcon(UIScaling.scaleImage(IDLE_ICON));		
	} // deactivate

} // RecordingIndicator class

/* end of RecordingIndicator class */
