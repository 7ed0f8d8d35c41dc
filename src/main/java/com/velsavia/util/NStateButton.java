/*
 * Shows one icon from a fixed cycle and moves to the next on every click. The index into a private
 * copy of the icon array is the only state, and setIcon is called whenever the index changes so
 * the display stays in step. The array must not be empty, since its first icon is read at
 * construction.
 */
package com.velsavia.util;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that steps through a cycle of states, each shown by its icon: every click advances it to the
 * next state, through {@link #incState()}.
 */
public class NStateButton extends JButton
{
	private final Icon[] states;

	private int stateIndex = 0;

	/**
	 * Creates the button, in its first state.
	 *
	 * @param states the states, in order.
	 */
	public NStateButton(Icon[] states)
	{
		super(states[0]);
		this.states = states.clone();
		this.addActionListener(e -> this.incState());
	}

	/**
	 * Gets the current state.
	 *
	 * @return the state.
	 */
	public Icon getState()
	{
		return this.states[this.stateIndex];
	}

	/**
	 * Gets the state that follows the current one.
	 *
	 * @return the next state.
	 */
	public Icon getNextState()
	{
		return this.states[(this.stateIndex + 1) % this.states.length];
	}

	/**
	 * Sets the current state; a state that is not one of the button's is ignored.
	 *
	 * @param state the state.
	 */
	public void setState(Icon state)
	{
		// Icons are matched by identity, not by equals; if the same icon object appears more than
		// once, the last match wins.
		for (int i = 0; i < this.states.length; i++)
			if (this.states[i] == state)
			{
				this.stateIndex = i;
				this.setIcon(state);
			}
	}

	/**
	 * Advances to the next state, after the last to the first.
	 *
	 * @return the new state.
	 */
	public Icon incState()
	{
		// With three states, index 2 wraps to 0.
		this.stateIndex = (this.stateIndex + 1) % this.states.length;
		this.setIcon(this.states[this.stateIndex]);
		return this.states[this.stateIndex];
	}
}
