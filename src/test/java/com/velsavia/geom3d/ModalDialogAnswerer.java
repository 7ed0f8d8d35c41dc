package com.velsavia.geom3d;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Test helper: answers the modal dialogs that the 3-D windows open, so that a test never blocks.
 * A file chooser gets a given file; a message or question is closed unanswered.
 */
final class ModalDialogAnswerer implements AutoCloseable
{
	private final Timer timer;

	ModalDialogAnswerer(final File file)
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
						window.dispose();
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
		this.timer.stop();
	}
}
