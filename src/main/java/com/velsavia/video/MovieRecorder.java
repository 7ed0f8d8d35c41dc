package com.velsavia.video;

import java.awt.Component;
import java.io.IOException;

import javax.media.NoDataSinkException;
import javax.media.NoProcessorException;
import javax.media.protocol.FileTypeDescriptor;

/**
 * A class for control recording.
 */
public class MovieRecorder
{
	/**
	 * The component being recorded.
	 */
	final Component component;
	
	/**
	 * The dialog used to display recording messages.
	 */
	final VideoRecorderDialog dialog;
	
	/**
	 * The movie writer.
	 */
    VideoDataSource movieWriter;
	
	/**
	 * Interval between frames, in milliseconds.
	 */
	final int frameIntervalMillis;
	
	/**
	 * The recording indicator.
	 */
	RecordingIndicator indicator;
	
	/**
	 * The state that the recorder is in.
	 */
	RecordingState state = RecordingState.PAUSED;
		
	/** 
	 * Constructor, takes a graphics component and the name of the movie file to create.
	 * @param component The component being recorded.
	 * @param dialog the VideoRecorderDialog that displays recording messages.
	 * @param fps frames per second
	 * @param movieType the type of movie to create.
	 * @param mainMovieFile the file to save the movie to.
	 * @param indicator the recording indicator.
	 * @throws NoProcessorException if JMF has no processor for the movie.
	 * @throws NoDataSinkException if JMF cannot write the movie file.
	 * @throws IOException if the movie file cannot be written.
	 */
	public MovieRecorder(final Component component,
			             final VideoRecorderDialog dialog,
			             final int fps, 
			             final FileTypeDescriptor movieType,
			             final String mainMovieFile,
	                     final RecordingIndicator indicator)
		throws NoProcessorException, NoDataSinkException, IOException
	{
		this.component = component;
		this.dialog = dialog;
		// Truncated to whole milliseconds: 10 fps gives 100 ms, 30 fps gives 33 ms. fps must be
		// positive; the dialog supplies 1 to 30.
		this.frameIntervalMillis = (int)(((1.0/fps) * 1000.0));

        // The movie's frame size is the component's width and height at this moment.
        this.movieWriter = new VideoDataSource(component.getWidth(), component.getHeight(),
                fps,
                movieType,
                mainMovieFile,
				this.dialog);
		this.indicator = indicator;
	} // constructor

	/**
	 * Start recording.
	 */
	void start2()
	{
		// The thread moves the state from its initial PAUSED to RECORDING; pause, resume, stop and
		// cancel only set the state, which the thread polls.
		new CaptureThread(this).start();
		this.dialog.showStatus("recording ...");
	} // start2
	
	/**
	 * Pause the recording (can be resumed later with a call to resume).
	 */
	void pause()
	{
		this.state = RecordingState.PAUSED;
		this.dialog.showStatus("recording paused");
	} // pause
	
	/**
	 * Resume recording.
	 */
	void resume()
	{
		this.state = RecordingState.RECORDING;
		this.dialog.showStatus("recording ...");
	} // resume
	
	/**
	 * Stops recording, and saves the movie.
	 */
	void stop()
	{
		this.state = RecordingState.STOPPED;
		this.dialog.showStatus("saving recording ...");
	} // stop
	
	/**
	 * Cancel recording.
	 */
	void cancel()
	{
		// Unlike the other transitions this shows no status; the dialog's cancelRecording does.
		this.state = RecordingState.CANCELLED;
	} // cancel

} // MovieRecorder class

/* end of MovieRecorder class */
