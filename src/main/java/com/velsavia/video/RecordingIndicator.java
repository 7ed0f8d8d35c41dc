package com.velsavia.video;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import com.velsavia.util.UIScaling;

import javax.swing.JLabel;

/**
 * The recording indicator icon.
 */
class RecordingIndicator extends JLabel implements RecordingView
{
	/**
	 * The icons. The artwork is missing, so these are blank placeholders.
	 */
	private static final ImageIcon IDLE_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	private static final ImageIcon ACTIVE_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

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
