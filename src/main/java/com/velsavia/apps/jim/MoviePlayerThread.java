/*
 * Runs a daemon loop that advances the time point once per speed interval and shows the matching
 * image, while a movie is set and not paused. play, pause and setMovie change the shared state
 * under the thread's lock, and play wakes the loop. Each step turns the time point and the fixed
 * physical slice into an image index, and hands the Swing updates to the event thread.
 */
package com.velsavia.apps.jim;

import com.velsavia.display.NoSliceSelectedException;

import javax.swing.SwingUtilities;

/**
 * The thread that plays a movie: while playing, it steps through the frames between the start and
 * end frames of its movie frame, at the speed of the frame's speed control.
 */
final class MoviePlayerThread extends Thread
{
	/**
	 * The ways of playing.
	 */
	enum Mode
	{
		FORWARDS, BACKWARDS, YOYO
	}

	/**
	 * The frame that shows the movie.
	 */
	private final MovieFrame frame;

	/**
	 * The movie, or null.
	 */
	ViewableMovie currentFrame = null;

	/**
	 * The time point and the physical slice shown.
	 */
	volatile int frameIndex = 0;
	volatile int sliceIndex = 0;

	/**
	 * The index of the image shown.
	 */
	private volatile int imageIndex = 0;

	/**
	 * Whether the movie is paused.
	 */
	volatile boolean paused = true;

	/**
	 * How it plays, and the step of the yo-yo.
	 */
	private Mode mode = Mode.FORWARDS;
	private int step = 1;

	/**
	 * Creates the player of a movie frame.
	 *
	 * @param frame the frame.
	 */
	MoviePlayerThread(final MovieFrame frame)
	{
		super("MoviePlayer");
		this.frame = frame;
		this.setDaemon(true);
	}

	/**
	 * Sets the movie to play, paused at its first image.
	 *
	 * @param movie the movie, or null.
	 */
	synchronized void setMovie(final ViewableMovie movie)
	{
		// Pausing first stops the loop before the indices are reset.
		this.pause();
		this.currentFrame = movie;
		this.frameIndex = 0;
		this.sliceIndex = 0;
		this.imageIndex = 0;
	}

	/**
	 * Sets the image shown, and the time point it belongs to.
	 *
	 * @param index the image index.
	 */
	synchronized void setImageIndex(final int index)
	{
		this.imageIndex = index;
		// Contiguous images are ordered by time point first, so with 4 slices per time point,
		// image 9 is time point 2. Otherwise they are ordered by slice first, so with 10 time
		// points, image 12 is time point 2.
		this.frameIndex = this.frame.isContiguous() ? index / this.frame.getPhysicalSliceCount() : index % this.frame.getTimeCount();
		this.show();
	}

	/**
	 * Plays the movie, with the Stop button enabled.
	 *
	 * @param playMode the way to play.
	 */
	synchronized void play(final Mode playMode)
	{
		if (this.currentFrame == null)
			return;
		this.mode = playMode;
		this.step = playMode == Mode.BACKWARDS ? -1 : 1;
		this.paused = false;
		this.frame.stopButton.setEnabled(true);
		// Wakes the run loop from its wait.
		this.notifyAll();
	}

	/**
	 * Pauses the movie, with the Stop button disabled.
	 */
	synchronized void pause()
	{
		this.paused = true;
		this.frame.stopButton.setEnabled(false);
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				synchronized (this)
				{
					// wait releases the lock, so play and setMovie can run while the loop waits
					// here.
					while (this.paused || this.currentFrame == null)
						this.wait();
					// The step runs under the lock, so play and pause cannot change the mode or
					// the step partway through it. The delay after it is outside the lock, so the
					// controls are not held up.
					this.advance();
				}
				// speed 1 waits a second between frames, speed 100 a hundredth of one
				Thread.sleep(1000L / this.frame.speedControl.getSpeed());
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * Moves to the next time point between the start and end frames, and shows it.
	 */
	private void advance()
	{
		final int first = this.frame.getStartFrame();
		final int last = Math.max(first, this.frame.getEndFrame());
		int next = this.frameIndex + this.step;
		if (next > last)
		{
			if (this.mode == Mode.YOYO)
			{
				this.step = -1;
				// With start 2, end 5 and time point 5, yo-yo turns back to 4, while the other
				// modes wrap to 2; a range of one frame stays where it is.
				next = Math.max(first, last - 1);
			}
			else
				next = first;
		}
		else if (next < first)
		{
			if (this.mode == Mode.YOYO)
			{
				this.step = 1;
				next = Math.min(last, first + 1);
			}
			else
				next = last;
		}
		this.frameIndex = next;
		// The physical slice stays fixed. Contiguous, with 4 slices, slice 1 at time point 2 gives
		// image 9; otherwise, with 10 time points, it gives 1 * 10 + 2 = 12.
		if (this.frame.isContiguous())
			this.imageIndex = next * this.frame.getPhysicalSliceCount() + this.sliceIndex;
		else
			this.imageIndex = this.sliceIndex * this.frame.getTimeCount() + next;
		this.show();
	}

	/**
	 * Shows the current image in the frame, and its time point on the Frame slider.
	 */
	private void show()
	{
		final ViewableImage movie = this.currentFrame;
		if (movie == null)
			return;
		try
		{
			movie.setSelectedSlice(this.imageIndex);
		}
		catch (NoSliceSelectedException e)
		{
			return;
		}
		// Copied so that the queued task shows this step's time point, even if the player has
		// moved on by the time it runs.
		final int shownFrame = this.frameIndex;
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				MoviePlayerThread.this.frame.frameIndicatorPanel.setFrame(shownFrame);
				MoviePlayerThread.this.frame.refreshViews();
				MoviePlayerThread.this.frame.redrawImage(false);
			}
		});
	}
} // MoviePlayerThread
