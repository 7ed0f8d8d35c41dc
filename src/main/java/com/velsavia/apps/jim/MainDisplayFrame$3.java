package com.velsavia.apps.jim;

// runnable to render a volume
class MainDisplayFrame$3
	implements Runnable
{
	final MainDisplayFrame frame;

	MainDisplayFrame$3(MainDisplayFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Only delegates; the rendering itself is done by doVolumeRender.
	 */
	public void run()
	{
		this.frame.doVolumeRender();
	} // run()

}
