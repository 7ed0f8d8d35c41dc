package com.velsavia.apps.jim;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

final class ImageDisplayFrame$ZoomScrollKeyListener
implements KeyListener {

	ImageDisplayFrame$ZoomScrollKeyListener(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	/**
	 * Key typed.
	 * For zoom/scroll operations, use "u", "d", "l", "r" (upper case for larger steps),
	 * "+", "-" and "=".
	 * Does nothing if the component is a JTextComponent or JMenuItem, or if Alt, Meta
	 * or Control is held down.
	 *
	 * @param e the KeyEvent.
	 */
	@Override
	public void keyTyped(KeyEvent e) {

		// don't do anything if we're editing in a dialog or popup menu
		if (e.getComponent() instanceof JTextComponent || e.getComponent() instanceof JMenuItem)
		{;
		}
		// ignore keys typed with a modifier held down
		else if (e.isAltDown() || e.isMetaDown() || e.isControlDown())
		{;
		}
		// ignore keys in a main display frame that is in interactive mode
		else if ((this.owner instanceof MainDisplayFrame) && ((MainDisplayFrame)this.owner).isInteractiveMode()) {;
		}
		else {
			// Keys pass through AcceleratorMapping first, so the cases name resolved characters,
			// not necessarily the ones typed.
			switch (AcceleratorMapping.resolveKey(e.getKeyChar())) {
				case 'u': // scroll up a little
					// Small steps are 0.1 and large steps 0.8, negative for up and left.
					this.owner.scrollVertical(-0.1f);
					break;
				case 'd': // scroll down a little
					this.owner.scrollVertical(0.1f);
					break;
				case 'l': // scroll left a little
					this.owner.scrollHorizontal(-0.1f);
					break;
				case 'r': // scroll right a little
					this.owner.scrollHorizontal(0.1f);
					break;
				case 'U': // scroll up
					this.owner.scrollVertical(-0.80f);
					break;
				case 'D': // scroll down
					this.owner.scrollVertical(0.80f);
					break;
				case 'L': // scroll left
					this.owner.scrollHorizontal(-0.80f);
					break;
				case 'R': // scroll right
					this.owner.scrollHorizontal(0.80f);
					break;
				case '+': // zoom in
					this.owner.zoomIn();
					break;
				case '-': // zoom out
					this.owner.zoomOut();
					break;
				case '=': // remove zoom
					// Without an image pane the pan reset is skipped, but zoom still returns to 1.
					if (this.owner.imagePane != null) {
						this.owner.imagePane.setPan(0.0, 0.0, this.owner.isLinkedZoom());
					}
					this.owner.setZoom(1.0f, this.owner.isLinkedZoom());
					break;
				default: // ignore
					break;
			}

			// Redraws after every accepted key, including ones the switch ignores.
			this.owner.redrawImage(false);
		}
	}

	/**
	 * Key pressed. (Not used.)
	 *
	 * @param e the KeyEvent.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
	}

	/**
	 * Key released. (Not used.)
	 *
	 * @param e the KeyEvent.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
	}

} // class ImageDisplayFrame$ZoomScrollKeyListener
