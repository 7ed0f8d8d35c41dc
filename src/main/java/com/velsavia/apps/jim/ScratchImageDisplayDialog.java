package com.velsavia.apps.jim;

import com.velsavia.image.ReadableImage;

/**
 * The dialog that displays a scratch image.
 */
class ScratchImageDisplayDialog extends MinimalImageDisplayDialog
{

    /**
     * Creates a scratch image display dialog.
     * @param parentFrame the parent ImageDisplayFrame frame.
     * @param image the image to be displayed in the dialog.
     */
    ScratchImageDisplayDialog(final ImageDisplayFrame parentFrame,
							  final ReadableImage image)
    {
        // Unlike the reference dialog, this one receives its image at construction.
        super(parentFrame, image);
		this.setTitle("Scratch Image");
    }

	/**
	 * Shows the given status, marked as coming from the scratch image.
	 * @param status displayed in the status field.
	 */
	@Override
	public void showStatus(String status)
	{
		// A null status clears the field rather than showing "Scratch: null".
		if (status != null)
			this.statusField.setText("Scratch: " + status);
		else
			this.statusField.setText("");
	} // showStatus

} // ScratchImageDisplayDialog
