package com.velsavia.apps.jim;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;

/**
 * Listen for mouse wheel scrolling events
 */
final class ScrollableDisplay$MouseScrollListener implements MouseWheelListener
{
	private final JScrollBar scrollBar;

	ScrollableDisplay$MouseScrollListener(JScrollBar scrollBar)
	{
		this.scrollBar = scrollBar;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent)
	{
        int notches = mouseWheelEvent.getWheelRotation();

		// increment or decrement the scroll bar, depending on how
		// far the wheel has rotated.
		int oldValue = this.scrollBar.getValue();
		// Each notch moves by one unit increment. A negative rotation, away from the user, moves
		// towards lower values, and setValue clamps to the model range.
		int newValue = oldValue + (notches * this.scrollBar.getUnitIncrement());
		this.scrollBar.setValue(newValue);
	} // mouseWheelMoved()
} // ScrollableDisplay$MouseScrollListener class
