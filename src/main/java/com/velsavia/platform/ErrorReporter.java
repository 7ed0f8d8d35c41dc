/*
 * Collects error reports from any thread. report prints each stack trace to standard error and
 * appends it to a shared log. The Swing console, built lazily by showConsole on the event thread,
 * shows that log and is refreshed after each report once it exists. The public constants all name
 * the same single instance, which serves as both an uncaught-exception handler for threads and a
 * SAX error handler.
 */
package com.velsavia.platform;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reports unexpected errors: each is written to standard error and kept in a log that the error console
 * shows. The one instance handles the uncaught exceptions of threads and the errors of XML parsers.
 */
public final class ErrorReporter implements Thread.UncaughtExceptionHandler, ErrorHandler
{
	/** The one error reporter. */
	public static final ErrorReporter INSTANCE = new ErrorReporter();
	/** The error reporter, as the handler of uncaught exceptions. */
	public static final ErrorReporter UNCAUGHT_HANDLER = INSTANCE;
	/** The error reporter, as the handler of uncaught exceptions. */
	public static final ErrorReporter UNCAUGHT_EXCEPTION_HANDLER = INSTANCE;
	/** The error reporter, as the handler of uncaught exceptions. */
	public static final ErrorReporter uncaughtExceptionHandler = INSTANCE;
	/** The error reporter, as a handler. */
	public static final ErrorReporter HANDLER = INSTANCE;
	/** The error reporter, as a handler. */
	public static final ErrorReporter handler = INSTANCE;
	/** The error reporter, as the handler of XML parser errors. */
	public static final ErrorReporter STATIC = INSTANCE;

	/** The errors reported so far. */
	private static final StringBuffer LOG = new StringBuffer();

	/** The error console, once shown. */
	private static JTextArea consoleText = null;

	/**
	 * Private, so INSTANCE is the only reporter.
	 */
	private ErrorReporter()
	{
	}

	/**
	 * Reports an error: writes it to standard error and adds it to the log.
	 *
	 * @param t the error.
	 */
	public static void report(final Throwable t)
	{
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		System.err.print(text);
		// StringBuffer is synchronized, so reports from several threads do not interleave within
		// one append.
		LOG.append(text);
		// consoleText is touched only on the event thread; before the console exists, the queued
		// task does nothing.
		SwingUtilities.invokeLater(() -> {
			if (consoleText != null)
				consoleText.setText(LOG.toString());
		});
	}

	/**
	 * Reports an error.
	 *
	 * @param t the error.
	 */
	public static void reportError(final Throwable t)
	{
		report(t);
	}

	/**
	 * Reports an error and shows the error console.
	 *
	 * @param t the error.
	 */
	public static void showThrowable(final Throwable t)
	{
		report(t);
		showConsole();
	}

	/**
	 * Shows the error console: a window with the errors reported so far. Without a display it does nothing.
	 */
	public static void showConsole()
	{
		// Without a display the error still reaches the log and standard error, but no window is
		// built.
		if (GraphicsEnvironment.isHeadless())
			return;
		SwingUtilities.invokeLater(() -> {
			if (consoleText == null)
			{
				consoleText = new JTextArea();
				consoleText.setEditable(false);
				JScrollPane scrollPane = new JScrollPane(consoleText);
				scrollPane.setPreferredSize(new Dimension(600, 400));
				JFrame frame = new JFrame("Error Console");
				// Closing only hides the frame, so the next call reuses it and its text.
				frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
				frame.add(scrollPane);
				frame.pack();
				// The frame is stored as a client property of the text area, where later calls
				// fetch it to show it.
				consoleText.putClientProperty(JFrame.class, frame);
			}
			consoleText.setText(LOG.toString());
			((JFrame)consoleText.getClientProperty(JFrame.class)).setVisible(true);
		});
	}

	/**
	 * Handles an error by reporting it.
	 *
	 * @param t the error.
	 */
	public void handle(final Throwable t)
	{
		report(t);
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable t)
	{
		// The thread itself is not reported.
		report(t);
	}

	@Override
	public void warning(final SAXParseException e)
	{
		// Warnings are logged and parsing goes on.
		report(e);
	}

	@Override
	public void error(final SAXParseException e) throws SAXException
	{
		// Errors and fatal errors are rethrown rather than logged, so the parse fails with them.
		throw e;
	}

	@Override
	public void fatalError(final SAXParseException e) throws SAXException
	{
		throw e;
	}
}
