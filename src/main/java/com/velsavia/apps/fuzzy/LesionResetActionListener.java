package com.velsavia.apps.fuzzy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener to release the prior probability and edge affinity objects in the MSLesionFinderFrame when
 * the reverse slices checkbox is selected or de-selected.
 */
class LesionResetActionListener implements ActionListener
{
	/**
	 * This is the frame whose cached worker gets cleared.
	 */
	final MSLesionFinderFrame lesionFrame;

	/**
	 * Constructor.
	 *
	 * @param lesionFrame the frame for the tool.
	 */
	LesionResetActionListener(MSLesionFinderFrame lesionFrame)
	{
		this.lesionFrame = lesionFrame;

	} // constructor

	@Override
	public void actionPerformed(ActionEvent e)
	{
		synchronized (this.lesionFrame)
		{
			// The cached priors depend on slice order, so any toggle forces doIt to rebuild them.
			// The lock matches doIt.
			this.lesionFrame.lesionWorker = null;
		}
	} // actionPerformed()

} // class LesionResetActionListener
