/*
 * A Swing timer polls every 100 ms on the event thread, from construction until close, for modal
 * dialogs that are showing. A chooser inside one is given the file and approved. An option pane's
 * message is kept and its dialog disposed. find walks the component tree depth first and returns
 * the first instance of the type.
 */
package com.velsavia.geom3d;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Test helper: answers the modal dialogs that windows open, so that a test never blocks.
 * A file chooser gets a given file; a message or question is closed unanswered, and its text kept.
 */
public final class ModalDialogAnswerer implements AutoCloseable
{
	private final Timer timer;

	/** The texts of the messages and questions closed, in order. */
	public final List<String> messages = Collections.synchronizedList(new LinkedList<String>());

	public ModalDialogAnswerer(final File file)
	{
		this.timer = new Timer(100, e ->
		{
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && ((JDialog) window).isModal())
				{
					final JFileChooser chooser = find(window, JFileChooser.class);
					if (chooser != null)
					{
						chooser.setSelectedFile(file);
						chooser.approveSelection();
					}
					else if (find(window, JOptionPane.class) != null)
					{
						final Object message = find(window, JOptionPane.class).getMessage();
						// An array message is kept through Arrays.toString, for example "[a, b]".
						this.messages.add(message instanceof Object[] ? Arrays.toString((Object[]) message) : String.valueOf(message));
						window.dispose();
					}
				}
		});
		this.timer.start();
	}

	private static <T> T find(final Component component, final Class<T> type)
	{
		if (type.isInstance(component))
			return type.cast(component);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
			{
				final T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Override
	public void close()
	{
		// Until it is stopped, the timer keeps answering dialogs, including those opened later in
		// the same JVM.
		this.timer.stop();
	}
}
