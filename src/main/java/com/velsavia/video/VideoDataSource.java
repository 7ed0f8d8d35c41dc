package com.velsavia.video;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Time;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

import lombok.SneakyThrows;

/**
 * A DataSource that provides images, either JPEG encoded or as raw 15-bit RGB,
 * fetched from a queue.
 */
class VideoDataSource extends PullBufferDataSource implements PullBufferStream
{
    /**
     * Describes a QuickTime file.
     */
    static final FileTypeDescriptor quickTimeType = new FileTypeDescriptor(FileTypeDescriptor.QUICKTIME);

    /**
     * Describes an AVI file.
     */
    static final FileTypeDescriptor aviType = new FileTypeDescriptor("video.x_msvideo");

    /**
     * The default video encoding type, describes a QuickTime MOV file.
     */
    static final FileTypeDescriptor defaultType = quickTimeType;

    /**
     * Acceptable MOV file extensions.
     */
    static final String MOV_EXTENSION = ".mov";

    /**
     * Acceptable AVI file extensions.
     */
    static final String AVI_EXTENSION = ".avi";

    /**
     * The width of image in pixels.
     */
    private final int width;

    /**
     * The height of image in pixels.
     */
    private final int height;

    /**
     * The frame rate, in frames per second.
     */
    private final int frameRate;

    /**
     * The last available image.  This is used to detect changes to the image.
     * If no change has occurred, the previous image is re-used for the new frame.
     */
    private BufferedImage lastImage = null;

    /**
     * The start time, in nanoseconds.
     */
    private long startTime;

    /**
     * A list of all frames recorded so far.
     */
    private List<EncodedFrame> frames = new ArrayList<EncodedFrame>(100);

    /**
     * The data format.
     */
    private final Format format;

    /**
     * The index of the next frame to be read.
     */
    private int frameIndex = 0;

    /**
     * The file type descriptor.
     */
    private final FileTypeDescriptor fileType;

    /**
     * A status reporter for reporting major errors.
     */
    final MessageShower status;

    /**
     * The thread that does the writing.
     */
    private final RecordingWriter writer;

    /**
     * True if the recording has stopped.
     */
    private boolean finished = false;

    /**
     * True if cancelled.
     * <p>
     * Package private to allow safe access from {@link RecordingWriter}. 
     */
    boolean cancelled = false;

    /**
     * Constructor.
     *
     * @param width     the image width in pixels.
     * @param height    the image height in pixels.
     * @param frameRate the frame rate in frames per second.
     * @param fileType  the video output file type.
     * @param fileName  the file to which to save the video.
     * @param status    a MessageShower to report if there are any errors, or to display status messages.
     */
    VideoDataSource(final int width,
                    final int height,
                    final int frameRate,
                    final FileTypeDescriptor fileType,
                    String fileName,
                    final MessageShower status)
    {
        // The output format depends on the file type. QuickTime gets JPEG frames of unspecified
        // size; any other type gets raw 15-bit RGB at two bytes per pixel. For example, 854 × 480
        // gives 819,840 bytes per frame and a line stride of 1,708 bytes.
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.fileType = fileType;
        // This is an identity comparison, so only the quickTimeType instance selects JPEG. An
        // equal but separately built descriptor falls through to raw RGB.
        if (fileType == quickTimeType)
            format = new VideoFormat(VideoFormat.JPEG,
                                     new Dimension(width, height),
                                     VideoFormat.NOT_SPECIFIED,
                                     Format.byteArray,
                                     (float)frameRate);

        else
            format = new RGBFormat(new Dimension(width, height),
                                   width * height * 2,
                                   Format.byteArray,
                                   (float)frameRate,
                                   16,                   // 16 bits per pixel
                                   0x7C00,               // red mask of XRGB 15 bit values
                                   0x03E0,               // green mask of XRGB 15 bit values
                                   0x001F,               // blue mask of XRGB 15 bit values
                                   2,                    // pixel stride is 2 bytes
                                   width * 2,
                                   0,
                                   0);

        // ensure that the file name has the correct extension
        if (fileType == quickTimeType)
        {
            // The extension check ignores case, so "clip.MOV" is kept as it is while "clip"
            // becomes "clip.mov".
            if (!fileName.toLowerCase().endsWith(VideoDataSource.MOV_EXTENSION))
            {
                fileName += VideoDataSource.MOV_EXTENSION;
            }
        }
        else
        {
            if (!fileName.toLowerCase().endsWith(VideoDataSource.AVI_EXTENSION))
            {
                fileName += VideoDataSource.AVI_EXTENSION;
            }
        }

        // The format and status are set before the writer is built, because the writer's processor
        // is created from this source and its sink listener reports through status.
        this.status = status;

        // start the Thread that does the actual writing
        this.writer = new RecordingWriter(this, fileType, fileName);
        // The RecordingWriter constructor has already configured, realized and started the
        // processor and sink on this thread. The started thread only waits for the sink to finish
        // and then cleans up.
        this.writer.start();
    }


    // Methods not needed by the PullBufferStream interface
    //////////////////////////////////////////////////////////////////////////

    /**
     * Called when the recording has finished.
     *
     * @param cancelled true if the recording was cancelled.
     */
    void finish(final boolean cancelled)
    {
        // Setting finished makes the next read() signal end of media, which ends the writer
        // thread. The writer reads cancelled after that to decide whether to delete the output
        // file.
        this.finished = true;
        this.cancelled = cancelled;

        // block until the writer thread has finished
        while (this.writer.isAlive())
        {
            try
            {
                // This polls every 100 ms and ignores interruption, so finish returns only once
                // the writer thread has died.
                Thread.sleep(100);
            }
            catch (final InterruptedException ie)
            {
            }

        }
    }

    /**
     * Adds an image to the video.
     *
     * @param image     the image.
     * @param timeStamp the time of the image acquisition in nanoseconds since some start time.
     * @throws InvalidArgumentException if the frame cannot be encoded.
     */
    void addFrame(final BufferedImage image,
                  final long timeStamp)
        throws InvalidArgumentException
    {
        // The first frame's timestamp becomes time zero and later timestamps are relative to it.
        // For example, frames taken at 5000 and 5040 ns are stamped 0 and 40.
        if (this.frames.size() == 0)
        {
            this.startTime = timeStamp;
        }
        final EncodedFrame encodedFrame = new EncodedFrame(image,
                                                           this.lastImage,
                                                           this.width,
                                                           this.height,
                                                           this.format,
                                                           timeStamp - this.startTime);
        // Only frames that hold an image are queued. The queued image becomes the comparison base
        // for the next frame.
        if (encodedFrame.image != null)
        {
            this.lastImage = encodedFrame.image;
            // Frames are appended under the list's lock while read() consumes them on the
            // processor's thread.
            synchronized (this.frames)
            {
                this.frames.add(encodedFrame);       // store the frame for streaming
            }
        }
    }

    /**
     * Writes a raw (unencoded) image to an OutputStream.
     * <p>
     * The method converts each pixel of the image to 15 bit XRGB values,
     * two bytes per pixel, and writes them to the OutputStream.
     *
     * @param image  the image to write.
     * @param stream the stream to write the image to.
     */
    @SneakyThrows
    static void writeRawFrame(final BufferedImage image,
                              final OutputStream stream)
    {
        // get raw pixel data
        final int width = image.getWidth();
        final int height = image.getHeight();
        // getRGB returns one packed ARGB int per pixel, row by row, with a scan size equal to the
        // width.
        final int[] rgb = image.getRGB(0,
                                       0,
                                       width,
                                       height,
                                       null,
                                       0,
                                       width);

        // convert to two bytes per pixel
        int rgbIndex = 0;
        // The two-byte array is reused for every pixel, so each pixel costs one two-byte write.
        byte r, g, b;
        final byte[] rgbArr = new byte[2];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // XRGB 15 bit values with r, g and b having the range: 0-31.
                r = (byte)((rgb[rgbIndex] >> 19) & 0x00000001f);
                g = (byte)((rgb[rgbIndex] >> 11) & 0x00000001f);
                b = (byte)((rgb[rgbIndex] >> 3) & 0x00000001f);

                // Each pixel keeps the top 5 bits of each channel and is packed high byte first as
                // 0RRRRRGG GGGBBBBB. For example, 0xFF8040 gives r=31, g=16 and b=8, and is
                // written as bytes 0x7E and 0x08.
                rgbArr[0] = ((byte)( (r << 2) | (g >> 3) ));

                rgbArr[1] = (byte)(b | ((g << 5)));
                stream.write(rgbArr);
                rgbIndex++;
            }
        }
    }


    // Implementation of PullBufferDataSource abstract methods
    //////////////////////////////////////////////////////////////////////////
    @Override
    public String getContentType()
    {
        return ContentDescriptor.RAW;
    }

    @Override
    public void connect()
    {
    }

    @Override
    public void disconnect()
    {
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public PullBufferStream[] getStreams()
    {
        // This source is its own single stream.
        return new PullBufferStream[] {this};
    }

    @Override
    public Time getDuration()
    {
        return Time.TIME_UNKNOWN;
    }

    @Override
    public Object[] getControls()
    {
        return new Object[0];
    }

    @Override
    public Object getControl(String type)
    {
        return null;
    }


    // Implementation of PullBufferStream abstract methods
    //////////////////////////////////////////////////////////////////////////
    @Override
    public boolean willReadBlock()
    {
        return false;
    }

    /**
     * Until a frame is queued or recording finishes, this sleeps one frame period per poll; at 25
     * fps that is 40 ms.
     */
    @Override
    public void read(Buffer buffer)
    {
    	// Makes sure any image has been put into the queue
        // Otherwise, parses the date from the queue into Buffer
        while (this.frameIndex >= this.frames.size() && !this.finished)
        {
            try
            {
                Thread.sleep((int)(1000.0 / this.frameRate));
            }
            catch (InterruptedException ie)
            {
            }
        }

        // Once finished is set and every queued frame has been read, end of media is signalled.
        if (this.finished && this.frameIndex >= this.frames.size())
        {
            buffer.setEOM(true);
            buffer.setOffset(0);
            buffer.setLength(0);
            if (this.cancelled)
                this.status.showStatus("cancelled");
            else
                this.status.showStatus("video saved");
        }
        else
        {
            // The buffer's existing byte array is reused when it has one, so that a new array need
            // not be allocated for every frame.
            final byte[] buff;
            // Connects the JMF buffer and the queue, using the existing buffer
            // instead of creating in each round
            if (buffer.getData() instanceof byte[])
                buff = (byte[])buffer.getData();
            else
                buff = null;

            final EncodedFrame encodedFrame = this.frames.get(this.frameIndex);
            final byte[] newBuff = encodedFrame.encode(buff);
            buffer.setOffset(0);
            // The buffer's data is replaced only when encode returned a different array from the
            // one supplied.
            if (buff == null || buff != newBuff)
            {
                buffer.setData(newBuff);
            }
            // The length comes from the encoded size, not the array length, because a reused array
            // may be longer than this frame.
            buffer.setLength(encodedFrame.getEncodedSize());
            buffer.setFormat(this.format);
            buffer.setTimeStamp(encodedFrame.timeStamp);
            // The duration is one frame period in ns; for example, 25 fps gives 40,000,000.
            buffer.setDuration(1000000000L / this.frameRate);
            // Every frame is encoded on its own as JPEG or raw pixels, so each one is flagged as a
            // key frame.
            buffer.setFlags(buffer.getFlags() | Buffer.FLAG_KEY_FRAME);
            this.frameIndex++;

        }
    }

    @Override
    public Format getFormat()
    {
        return this.format;
    }

    @Override
    public ContentDescriptor getContentDescriptor()
    {
        return new ContentDescriptor(ContentDescriptor.RAW);
    }

    @Override
    public long getContentLength()
    {
        return LENGTH_UNKNOWN;
    }

    @Override
    public boolean endOfStream()
    {
        // The end of the stream is reported as soon as finish has been called.
        return this.finished;
    }
}
