/*
 * Raises the Database Manager frame and puts the keyboard focus in the patient name search field,
 * so typing goes straight into a search.
 */
package com.velsavia.dicom.db;

/**
 * Brings the Database Manager to the front, with the search fields focused, once it is shown.
 */
final class ShowWindowRunnable implements Runnable
{
	private final DatabaseManagerFrame frame;

	ShowWindowRunnable(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void run()
	{
		this.frame.toFront();
		this.frame.searchPanel.patientNameField.requestFocusInWindow();
	}
}
