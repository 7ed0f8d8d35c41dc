package com.velsavia.video;

/**
 * A {@code Thread} to blink the recording indicator.
 */
class BlinkThread extends Thread
{
    /**
     * The {@code RecordingIndicator} to blink.
     */
    private final RecordingIndicator target;

    /**
     * The flag which is set to true if the indicator is on.
     */
    private boolean shown = false;

    /**
     * True if the BlinkThread has been paused.
     */
    private boolean paused = false;

    /**
     * True if the BlinkThread has been stopped.
     */
    private boolean stopped = false;

    /**
     * Constructs a {@code BlinkThread} which will blink the specified {@code RecordingIndicator} once started.
     *
     * @param target the {@code RecordingIndicator} to blink.
     */
    BlinkThread(final RecordingIndicator target)
    {
        this.target = target;
    }

    /**
     * Each half cycle lasts 500 ms, so the indicator blinks once per second. While paused, it is
     * forced off and checked again every 200 ms. The finally block leaves the indicator off
     * however the loop ends.
     */
    @Override
    public void run()
    {
        try
        {
            while (!this.stopped)
            {
                while (this.paused && !this.stopped)
                {
                    this.target.deactivate();

                    // do nothing while paused
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }

                // Stop is checked again here so that a stop during a pause does not produce one
                // more toggle.
                if (this.stopped)
                    return;

                // blinking
                if (this.shown) // if on, turn off
                    this.target.deactivate();

                else
                    this.target.activate();
                // The shown flag tracks the state last set, so resuming after a pause starts from
                // whichever state it was in.
                this.shown = !this.shown;
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException ie)
                {
                }

            }
        }
        finally
        {
            this.target.deactivate();
        }
    }

    /**
     * Pauses the blinking of the target {@code RecordingIndicator}.
     */
    void pauseBlink()
    {
        this.paused = true;
    }

    /**
     * Resume the blinking of the target {@code RecordingIndicator} if paused.
     */
    void resumeBlink()
    {
        this.paused = false;
    }

    /**
     * Stops the blinking process.
     */
    void stopBlink()
    {
        this.stopped = true;
    }

}
