package com.velsavia.apps.jim;

import com.velsavia.image.InvalidImageException;
import com.velsavia.io.UnsetImageException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ImageDisplayFrame$1
implements ChangeListener {

	/**
	 * Keeps the frame so the listener can reach its image holder and its status and error
	 * reporting.
	 */
	ImageDisplayFrame$1(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	/**
	 * Called when the state of the image holder changes.
	 */
	@Override
	public void stateChanged(final ChangeEvent e) {
		try {
			// Every change reloads the frame from the holder's current readable image; if this
			// throws one of the exceptions below, the frame reports the exception's message
			// instead.
			this.owner.loadImage(this.owner.imageHolder.getReadableImage());
		}
		catch (UnsetImageException exUnsetImage) {
			// An unset image is reported only on the status line, not as an error.
			this.owner.showStatus(exUnsetImage.getMessage());
		}
		catch (InvalidImageException exInvalidImage) {
			// An invalid image is shown as an error and its message is also placed on the status
			// line.
			this.owner.showError(exInvalidImage.getMessage());
			this.owner.showStatus(exInvalidImage.getMessage());
		}
	}

} // class ImageDisplayFrame$1
