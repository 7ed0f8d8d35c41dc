package com.velsavia.apps.jim;

class ImageDisplayFrame$6
implements Runnable {

	ImageDisplayFrame$6(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	/**
	 * Brings the frame to the front.
	 */
	@Override
	public void run() {
		// Raises the owning frame above other windows when run.
		this.owner.toFront();
	}

} // class ImageDisplayFrame$6
