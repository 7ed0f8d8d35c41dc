package com.velsavia.video;

import com.velsavia.util.InvalidArgumentException;

import java.awt.AWTException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

/**
 * Class to capture frames and write them to the movie.
 */
class CaptureThread extends Thread
{
	/**
	 * The MovieRecorder instance that creates this thread.
	 */
	final MovieRecorder recorder;
	
	/**
	 * Constructor.
	 * @param recorder the MovieRecorder instance that created this thread.
	 */
	CaptureThread(final MovieRecorder recorder)
	{
		super();
		this.recorder = recorder;
	} // constructor
	
	/**
	 * The run method.
	 */
	@Override
	public void run()
	{
		// The blink thread runs for the whole capture and is stopped in the finally block whatever
		// the outcome.
		BlinkThread blinkThread = new BlinkThread(this.recorder.indicator);
		
		try
		{
			blinkThread.start();
			
			Runtime rt = Runtime.getRuntime();
			
			// set up the robot to capture screen images
			Robot robot = new Robot();
			long t0, t1;
			long loopWait;
			long timeStampNanos;
			long pausedTimeNanos = 0;
			recorder.state = RecordingState.RECORDING;
			// The loop continues while RECORDING or PAUSED; STOPPED from Save or CANCELLED from
			// Cancel ends it and finishes the movie.
			while (recorder.state == RecordingState.RECORDING || recorder.state == RecordingState.PAUSED)
			{
				// While paused, poll every 100 ms and add that time to pausedTimeNanos so
				// timestamps skip the pause; e.g. 30 polls shift later stamps back by 3 s. An
				// interrupt cancels.
				while (recorder.state == RecordingState.PAUSED)
				{
					if (blinkThread != null)
						blinkThread.pauseBlink();
					try
					{
						Thread.sleep(100);
						pausedTimeNanos += 100000000; // 100 million ns = 0.1 s
					}
					catch (InterruptedException e)
					{
						recorder.state = RecordingState.CANCELLED;
					}
					if (blinkThread != null)
						blinkThread.resumeBlink();
				}
				if (recorder.state == RecordingState.RECORDING) 
				{	
					// get location of recorder in screen coords
					Point point = recorder.component.getLocationOnScreen();
					int x = (int)point.getX();
					int y = (int)point.getY();
					int width = recorder.component.getWidth();
					int height = recorder.component.getHeight();
					
					// allow for 32-bit colour, multiple byte buffers
					long freeMem = rt.freeMemory();
					// For a 640x480 canvas this asks for 640*480*4*16 = 19,660,800 bytes free.
					long neededMem = width*height*4*16;
					if (freeMem < neededMem)
					{
						// doClick deselects the record button, so RecordToggleAction calls
						// pauseRecording and sets PAUSED; the continue then lands in the pause
						// loop until the user resumes.
						recorder.dialog.recordButton.doClick();
						System.gc();
						recorder.dialog.showStatus("recording paused");
						recorder.dialog.showError("recording paused due to low memory; click Record to resume");
						continue;
					}
					
					t0 = System.currentTimeMillis();
					// Timestamps run on nanoTime less time spent paused, so a resumed recording
					// continues without a gap.
					timeStampNanos = System.nanoTime() - pausedTimeNanos;
						// next image capture
					BufferedImage buf = robot.createScreenCapture(new Rectangle(x, y, width, height));
						// add capture to the movie
					try 
					{
                        recorder.movieWriter.addFrame(buf, timeStampNanos);
					}
					catch (InvalidArgumentException e)
					{
						// A rejected frame cancels the recording; the loop then ends and the movie
						// is finished as discarded.
						recorder.state = RecordingState.CANCELLED;
						recorder.dialog.cancelRecording();
						recorder.dialog.showError("recording cancelled: " + e.getMessage());
					}
					t1 = System.currentTimeMillis();
					// Sleep for the rest of the frame interval; e.g. at 10 fps (100 ms) a 30 ms
					// capture sleeps 70 ms. A capture longer than the interval skips the sleep, so
					// the real rate falls below the target.
					loopWait = recorder.frameIntervalMillis - (t1 - t0);
					if (loopWait > 0)
					{
						// we need to give the system a break to keep responsive
						try
						{
							Thread.sleep(loopWait);
						}
						catch (InterruptedException e)
						{
							recorder.dialog.cancelRecording();
							recorder.dialog.showError("recording cancelled");
							recorder.state = RecordingState.CANCELLED;
						}
					}
				}
			}
			
			// we've finished the movie, so tell the movie writer.
            recorder.movieWriter.finish(recorder.state == RecordingState.CANCELLED);
			if (recorder.state == RecordingState.CANCELLED)
				recorder.dialog.showStatus("recording cancelled");
		}
		catch (AWTException e)
		{
			recorder.dialog.showStatus(e.getMessage());
			recorder.dialog.showError("could not record: " + e.getMessage());
			recorder.movieWriter.finish(true);
		}	
		catch (Exception e)
		{
			recorder.dialog.showStatus(e.getMessage());
			recorder.dialog.showError("could not record: " + e.getMessage());
			recorder.movieWriter.finish(true);
		}
		finally
		{
			// Runs after success, cancellation or an exception, leaving the recorder STOPPED with
			// no writer.
			recorder.state = RecordingState.STOPPED; // stop recording
            recorder.movieWriter = null; // free resources
			blinkThread.stopBlink();
		}
	} // run()
	
} // CaptureThread class

/* end of CaptureThread class */
