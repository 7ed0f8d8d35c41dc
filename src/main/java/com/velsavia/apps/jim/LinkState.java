/*
 * Keeps one shared link state for each kind of display, main or movie, along with the toggle
 * buttons that show it. Each Kind holds the current LinkState and the list of buttons made for
 * that kind. A click on any button advances the state with next(). Kind.setState then re-shows the
 * new state on every button of that kind and passes it on to the cursor-link buttons, and for main
 * displays also to the ROI lock buttons. A button joins its kind's list in its constructor and
 * leaves it when its frame's window is closed. The static Main and Movie methods read and set the
 * state without needing a button.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JToggleButton;

/**
 * How the displays follow each other: not at all, the others following the master display, or
 * every display following every other.
 */
public enum LinkState
{
	/**
	 * The order of the constants is the click order, because next() steps by ordinal: UNLINKED,
	 * then LINKED, then LINKED_BIDIRECTIONAL, then back to UNLINKED. Reordering them changes what
	 * a click does.
	 */
	UNLINKED("unlinked"),
	LINKED("linked to the master display"),
	LINKED_BIDIRECTIONAL("linked both ways");

	/**
	 * The description shown to the user.
	 */
	private final String description;

	LinkState(final String description)
	{
		this.description = description;
	}

	/**
	 * @return true unless the displays are unlinked.
	 */
	public boolean isLinked()
	{
		return this != UNLINKED;
	}

	/**
	 * @return the state a click on a link button moves to.
	 */
	LinkState next()
	{
		// Wraps with modulo over the three values: LINKED_BIDIRECTIONAL has ordinal 2, and (2 + 1)
		// % 3 is 0, which gives UNLINKED.
		return LinkState.values()[(this.ordinal() + 1) % LinkState.values().length];
	}

	@Override
	public String toString()
	{
		// Returns the description so that the state reads as plain words in the sentence that
		// showState builds for the tooltip.
		return this.description;
	}

	/**
	 * A button that shows the link state of a kind of display, and moves it on when clicked. Every
	 * button of one kind shows the same state; it is down while the displays are linked.
	 */
	public abstract static class LinkStateButton extends JToggleButton
	{
		/**
		 * Creates a button of a kind of display.
		 *
		 * @param kind the kind.
		 */
		LinkStateButton(final Kind kind)
		{
			super("Link");
			this.setMargin(ComponentUtils.NULL_INSETS);
			// The button joins its kind's list before its first state is shown, so every later
			// setState reaches it. It starts with the kind's current state rather than the
			// toggle's own default.
			kind.buttons.add(this);
			this.showState(kind.state);
			this.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					// A click moves the whole kind on, not only this button. setState then
					// reselects every button of the kind, including this one, so the selection
					// always follows the shared state rather than the toggle the click made.
					kind.setState(kind.state.next());
				}
			});
		}

		/**
		 * @return true unless the displays are unlinked.
		 */
		public boolean isLinked()
		{
			// The selection stays equal to state.isLinked() for the kind, because showState is the
			// only place in this class that sets it.
			return this.isSelected();
		}

		/**
		 * Drops a button from its kind once its display is closed.
		 */
		private static void releaseOnClose(final JFrame frame, final LinkStateButton button, final Kind kind)
		{
			// With a null frame, as the static getInstance methods pass, no listener is added and
			// the button stays in its kind's list.
			if (frame == null)
				return;
			frame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(final WindowEvent e)
				{
					kind.buttons.remove(button);
					// The listener removes itself, so the button is dropped only once even if the
					// window is closed again.
					frame.removeWindowListener(this);
				}
			});
		}

		/**
		 * Shows a link state.
		 */
		private void showState(final LinkState state)
		{
			this.setSelected(state.isLinked());
			// For UNLINKED this reads "Displays are unlinked; click to make them linked to the
			// master display".
			this.setToolTipText("Displays are " + state + "; click to make them " + state.next());
		}

		/**
		 * The link state of one kind of display, and its buttons.
		 */
		static final class Kind
		{
			/**
			 * Every kind starts unlinked, and the state is changed only through setState.
			 */
			LinkState state = LinkState.UNLINKED;
			final List<LinkStateButton> buttons = new ArrayList<LinkStateButton>();
			private final boolean movies;

			Kind(final boolean movies)
			{
				this.movies = movies;
			}

			/**
			 * Sets the state, and updates the buttons that depend on it.
			 */
			void setState(final LinkState newState)
			{
				this.state = newState;
				for (LinkStateButton button : this.buttons)
					button.showState(newState);
				// Movie kinds update only the movie cursor buttons. Main kinds update the display
				// cursor buttons, and the ROI lock buttons are enabled only while linked.
				if (this.movies)
					CursorType.LinkedCursorButton.updateMovieButtons(newState);
				else
				{
					CursorType.LinkedCursorButton.updateDisplayButtons(newState);
					ROILockButton.setAllEnabled(newState.isLinked());
				}
			}

			/**
			 * @return the first button of the kind, or a detached one if there is none yet.
			 */
			LinkStateButton getInstance(final JFrame frame)
			{
				// A button made here adds itself to the list in its constructor, so the next call
				// returns that same button. A null frame keeps it listed for good.
				return this.buttons.isEmpty() ? (this.movies ? new Movie(frame) : new Main(frame)) : this.buttons.get(0);
			}
		}

		/**
		 * The link button of the main displays.
		 */
		public static final class Main extends LinkStateButton
		{
			/**
			 * One Kind is shared by every Main button, so all main displays show and change the
			 * same state.
			 */
			private static final Kind KIND = new Kind(false);

			/**
			 * Creates a link button of a main display.
			 *
			 * @param frame the display.
			 */
			public Main(final JFrame frame)
			{
				super(Main.KIND);
				LinkStateButton.releaseOnClose(frame, this, Main.KIND);
			}

			public static LinkState getLinkState()
			{
				return Main.KIND.state;
			}

			/**
			 * Has the same effect as a click that lands on this state: every main button and every
			 * dependent button is updated.
			 */
			public static void setLinkState(final LinkState state)
			{
				Main.KIND.setState(state);
			}

			public static LinkStateButton getInstance()
			{
				return Main.KIND.getInstance(null);
			}
		}

		/**
		 * The link button of the movie displays.
		 */
		public static final class Movie extends LinkStateButton
		{
			/**
			 * One Kind is shared by every Movie button, kept apart from the main displays' Kind.
			 */
			private static final Kind KIND = new Kind(true);

			/**
			 * Creates a link button of a movie display.
			 *
			 * @param frame the movie display.
			 */
			public Movie(final JFrame frame)
			{
				super(Movie.KIND);
				LinkStateButton.releaseOnClose(frame, this, Movie.KIND);
			}

			public static LinkState getLinkState()
			{
				return Movie.KIND.state;
			}

			public static void setLinkState(final LinkState state)
			{
				Movie.KIND.setState(state);
			}

			public static LinkStateButton getInstance()
			{
				return Movie.KIND.getInstance(null);
			}
		}
	}
}
