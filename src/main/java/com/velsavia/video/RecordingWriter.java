package com.velsavia.video;

import java.io.File;
import java.io.IOException;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;

import lombok.SneakyThrows;

/**
 * A thread to write video files in a separate thread from the GUI
 * updates.
 */
class RecordingWriter extends Thread implements ControllerListener, DataSinkListener
{
    /**
     * The VideoDataSource data source.
     */
    private VideoDataSource source;

    /**
     * The video output file type.
     */
    private FileTypeDescriptor fileType;

    /**
     * The path and filename for the output file.
     */
    private final String path;

    /**
     * The data processor for the output.
     */
    private Processor processor;

    /**
     * The sink for the output.
     */
    private DataSink sink;

    /**
     * Lock guarding the sink completion flags.
     */
    private Object sinkLock = new Object();

    /**
     * Lock guarding the processor status flag.
     */
    private Object processorLock = new Object();

    /**
     * The processor status.
     */
    private boolean processorAvailable = true;

    /**
     * Completion flag for the data sink.
     */
    private boolean sinkDone = false;

    /**
     * Flag set to false if the sink had an error.
     */
    private boolean saveOk = true;

    /**
     * Constructor.
     *
     * @param source   the data source.
     * @param fileType the output file type.
     * @param path     the path to the file to save.
     */
    @SneakyThrows
    RecordingWriter(final VideoDataSource source,
                    final FileTypeDescriptor fileType,
                    final String path)
    {
        // All processor and sink setup happens here on the caller's thread and blocks until each
        // state change completes. run() only waits for the end of writing.
        this.source = source;
        this.fileType = fileType;
        this.path = path;
        this.processor = Manager.createProcessor(source);
        this.processor.addControllerListener(this);

        // Put the Processor into configured state so we can set
        // some processing options on the processor.
        this.processor.configure();
        // configure() returns at once, so the wait relies on this object being registered as a
        // controller listener just above.
        if (!this.awaitState(this.processor, Processor.Configured))
        {
            throw new IOException("failed to configure the media processor");
        }

        // Set the output content descriptor to fileType
        this.processor.setContentDescriptor(fileType);

        // Query for the processor for supported formats.
        // Then set it on the processor.
        final TrackControl tcArray[] = this.processor.getTrackControls();
        // Only the first track is programmed, and it is given the first format the processor
        // offers.
        final Format f[] = tcArray[0].getSupportedFormats();
        if (f == null || f.length == 0)
        {
            throw new IOException("input format " + tcArray[0].getFormat() + " is not supported");
        }
        tcArray[0].setFormat(f[0]);

        // We are done with programming the processor.  Let's just
        // realize it.
        this.processor.realize();
        if (!this.awaitState(this.processor, Processor.Realized))
        {
            throw new IOException("failed to realize the media processor");
        }

        // Now, we'll need to create a DataSink.
        final MediaLocator oml = new MediaLocator("file://" + path);
        if (oml == null)
        {
            throw new IOException("could not create output video");
        }
        // The sink is opened inside createSink. The listener is added before anything starts, so
        // the end-of-stream event cannot be missed.
        this.sink = this.createSink(this.processor, oml);
        this.sink.addDataSinkListener(this);

        // OK, we can now start the actual transcoding.
        this.sinkDone = false;
        this.processor.start();
        this.sink.start();
    }

    @Override
    public void run()
    {
        try
        {
            // Cleanup in the finally block runs even if waiting ends early, and failures while
            // stopping or closing are ignored so the references are still released.
            this.awaitSink(); // block until we're done
        }
        finally
        {
            try
            {
                this.processor.stop();
                this.sink.stop();
                this.sink.close();
            }
            catch (final Exception e)
            {
                // ignore the exception
            }
            this.processor.removeControllerListener(this);
            this.processor = null;
            this.sink = null;
        }

        // The cancel flag is checked only after the sink is closed, and a cancelled recording's
        // file is deleted; the result of the delete is not checked.
        if (this.source.cancelled)
        {
            final File partialFile = new File(this.path);
            partialFile.delete();
        }
        this.source = null;
    }

    /**
     * Sets up the data sink.
     *
     * @param processor The processor.
     * @param oml       The output media locator.
     * @return the data sink.
     */
    @SneakyThrows
    DataSink createSink(final Processor processor,
                        final MediaLocator oml)
    {
        final DataSource ds;
        if ((ds = processor.getDataOutput()) == null)
        {
            throw new IOException("the processor does not have an output DataSource");
        }

        final DataSink dsink;
        dsink = Manager.createDataSink(ds, oml);
        dsink.open();

        return dsink;
    }

    /**
     * Block until the processor has transitioned to the given state.
     * Return false if the transition failed.
     *
     * @param p          The processor.
     * @param waitState  the state to wait for.
     * @return true if the processor acquired the selected state OK.
     */
    private boolean awaitState(final Processor p,
                               final int waitState)
    {
        // The wait ends when the processor reaches the state or a ResourceUnavailableEvent clears
        // processorAvailable. If it is interrupted, it returns the current flag, which may be true
        // even though the state was not reached.
        synchronized (this.processorLock)
        {
            try
            {
                while (p.getState() < waitState &&
                       this.processorAvailable)
                {
                    this.processorLock.wait();
                }
            }
            catch (final Exception e)
            {
                // ignore exceptions
            }
        }
        return this.processorAvailable;
    }

    /**
     * Block until file writing is done.
     *
     * @return true if the video has been saved OK.
     */
    private boolean awaitSink()
    {
        // This returns false only if a DataSinkErrorEvent arrived; interruption ends the wait
        // early with the flag as it stands.
        synchronized (this.sinkLock)
        {
            try
            {
                while (!this.sinkDone)
                {
                    this.sinkLock.wait();
                }
            }
            catch (final Exception e)
            {
                // ignore exceptions
            }
        }
        return this.saveOk;
    }

    /**
     * Action to take on ControllerEvents generated by the processor.
     *
     * @param event  the event
     */
    @Override
    public void controllerUpdate(final ControllerEvent event)
    {
        // Completion events wake awaitState, and an unavailable resource wakes it with failure.
        if (event instanceof ConfigureCompleteEvent ||
            event instanceof RealizeCompleteEvent ||
            event instanceof PrefetchCompleteEvent)
        {
            synchronized (this.processorLock)
            {
                this.processorAvailable = true;
                this.processorLock.notifyAll();
            }
        }
        else if (event instanceof ResourceUnavailableEvent)
        {
            synchronized (this.processorLock)
            {
                this.processorAvailable = false;
                this.processorLock.notifyAll();
            }
        }
        else if (event instanceof EndOfMediaEvent)
        {
            // At end of media the processor stops and closes itself, after which the sink reports
            // end of stream.
            event.getSourceController().stop();
            event.getSourceController().close();
        }
    }

    /**
     * Action to take on DataSinkEvents generated by the sink.
     *
     * @param evt  the event
     */
    @Override
    public void dataSinkUpdate(final DataSinkEvent evt)
    {
        if (evt instanceof EndOfStreamEvent)
        {
            synchronized (this.sinkLock)
            {
                this.sinkDone = true;
                this.sinkLock.notifyAll();
            }
        }
        else if (evt instanceof DataSinkErrorEvent)
        {
            // An error also counts as done, so awaitSink never waits forever after a sink failure.
            synchronized (this.sinkLock)
            {
                this.sinkDone = true;
                this.saveOk = false;
                this.sinkLock.notifyAll();
                this.source.status.showStatus("video save failed");
            }
        }
    }
}
