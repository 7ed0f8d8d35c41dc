/*
 * On each change, reads the window's minimum and maximum T2* spinners. When the minimum exceeds
 * the maximum, the spinner that did not fire the event is set to the value of the one that did.
 */
package com.velsavia.apps.qfat;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the minimum T<sub>2</sub>* of the fat-water separation window no greater than its maximum: when one
 * spinner passes the other, the other follows it.
 */
class SpinnerRangeListener implements ChangeListener
{
	private final QFatFrame frame;

	/**
	 * @param frame the window.
	 */
	SpinnerRangeListener(final QFatFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void stateChanged(final ChangeEvent e)
	{
		final JSpinner min = this.frame.minT2Spinner;
		final JSpinner max = this.frame.maxT2Spinner;
		// The casts assume both spinner models hold Integer values. Equal values are allowed, so a
		// spinner set by this method can never pass the other one.
		if ((Integer)min.getValue() > (Integer)max.getValue())
		{
			if (e.getSource() == min)
				max.setValue(min.getValue());
			else
				min.setValue(max.getValue());
		}
	}
}
