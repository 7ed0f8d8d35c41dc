package com.velsavia.util;

import java.io.PrintStream;
import java.util.Date;

/**
 * A 'twiddler' for command-line progress indication.
 * The twiddle() method may be called as often as wanted from
 * time-consuming loops; a new character is only printed when more
 * than 62 ms have passed since the last one.
 */
public class Twiddler
{
    /**
     * The PrintStream to which to write the twiddler characters.
     */
    private PrintStream stream = System.out;

    /**
     * We use this as a counter for the twiddler.
     */
    private int count = 0;

    /**
     * The time at which the last twiddler character was printed, in milliseconds.
     */
    private long timeStamp;

    /**
     * Constructor.
     * Uses the {@link System#out System.out} PrintStream.
     */
    public Twiddler()
    {
        this(System.out /* default PrintStream */);
    }

    /**
     * Constructor.
     *
     * @param stream the PrintStream to use for writing the twiddler characters.
     */
    public Twiddler(final PrintStream stream)
    {
        this.timeStamp = new java.util.Date().getTime();

        this.stream = stream;
        // These two placeholder characters give the first twiddle's two backspaces something to
        // back over.
        this.stream.print("  ");
    }

    /**
     * Prints a 'twiddler', to give some indication that something
     * is really happening.
     */
    public void twiddle()
    {
        long newTimeStamp = new java.util.Date().getTime();
        // Frames are printed at most about 16 times a second, however often this is called. The
        // time stamp only moves when a frame is printed.
        if ((newTimeStamp - this.timeStamp) > 62)
        {
            // Each frame is a character plus a space, so two backspaces return to where the frame
            // started. The eight cases repeat the same four characters.
            switch (this.count++ % 8)
            {
                case 0:
                case 4:
                    this.stream.print("\b\b| ");
                    break;

                case 1:
                case 5:
                    this.stream.print("\b\b/ ");
                    break;

                case 2:
                case 6:
                    this.stream.print("\b\b- ");
                    break;

                case 3:
                case 7:
                    this.stream.print("\b\b\\ ");
                    break;
            }
            this.timeStamp = newTimeStamp;
        }
    }

    /**
     * Prints the word "done." and starts a new line.
     * To be called when the work is completed.
     */
    public void done()
    {
        // The backspaces overwrite the last frame, so the message replaces the spinner.
        this.stream.println("\b\bdone.");
    }

    /**
     * Prints the given String followed by a new line.
     *
     * @param doneMessage the String to print.
     */
    public void done(final String doneMessage)
    {
        this.stream.println("\b\b" + doneMessage);
    }
}
