/*
 * Base of the frame's object dialogs: it fixes the owner frame and makes the dialog non-modal, and
 * leaves to each subclass how its object comes off the canvas.
 */
package com.velsavia.geom3d;

import javax.swing.JDialog;

/**
 * A non-modal dialog of an {@link ImageDisplayFrame3D} that loads one kind of 3-D object (planes,
 * an iso-surface, ROIs or VRML geometry) into the frame's canvas, and unloads it again.
 */
public abstract class ThreeDObjectDialog extends JDialog
{
	/**
	 * Creates the dialog.
	 *
	 * @param parentFrame the frame whose canvas shows the object.
	 * @param title       the title of the dialog.
	 */
	protected ThreeDObjectDialog(final ImageDisplayFrame3D parentFrame, final String title)
	{
		super(parentFrame, title, false);
	}

	/**
	 * Removes this dialog's object from the canvas.
	 *
	 * @return true if the object was unloaded.
	 */
	public abstract boolean unloadImage();
}
