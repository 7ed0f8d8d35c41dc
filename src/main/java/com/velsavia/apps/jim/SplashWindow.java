/*
 * Shows the splash picture in a borderless window centred on the screen, or a plain "Jim" label
 * when the picture resource isn't found.
 */
package com.velsavia.apps.jim;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * The window shown while the viewer starts: the splash picture Splash8.0.gif, centred on the
 * screen.
 */
final class SplashWindow extends JWindow
{
	/**
	 * Creates the window.
	 */
	SplashWindow()
	{
		final URL picture = SplashWindow.class.getResource("Splash8.0.gif");
		this.getContentPane().add(picture == null ? new JLabel("Jim") : new JLabel(new ImageIcon(picture)), BorderLayout.CENTER);
		this.pack();
		this.setLocationRelativeTo(null);
	}
}
