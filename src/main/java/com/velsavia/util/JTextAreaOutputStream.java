/*
 * Copies text written to an output stream into a Swing text area. Bytes collect in a buffer until
 * a newline arrives or flush is called, and then the buffered text is appended on the event
 * dispatch thread.
 */
package com.velsavia.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An output stream that appends what is written to it to a text area, a line at a time.
 */
public class JTextAreaOutputStream extends OutputStream
{
	private final JTextArea textArea;

	/**
	 * Holds the bytes of the line being written, so a line written byte by byte is decoded in one
	 * piece by toString with the default charset.
	 */
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	/**
	 * Creates the stream.
	 *
	 * @param textArea the text area to append to.
	 */
	public JTextAreaOutputStream(JTextArea textArea)
	{
		this.textArea = textArea;
	}

	@Override
	public synchronized void write(int b)
	{
		this.line.write(b);
		// The newline is buffered before the flush, so it reaches the text area at the end of its
		// own line.
		if (b == '\n')
			this.flush();
	}

	@Override
	public synchronized void flush()
	{
		final String text = this.line.toString();
		this.line.reset();
		if (text.isEmpty())
			return;
		// On the event thread the text is appended at once; any other thread queues the append
		// with invokeLater, because Swing components are only touched on the event thread.
		if (SwingUtilities.isEventDispatchThread())
			this.textArea.append(text);
		else
			SwingUtilities.invokeLater(() -> this.textArea.append(text));
	}
}
