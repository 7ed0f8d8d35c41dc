package com.velsavia.dicom.db;

/**
 * A view of the database that can be reloaded and closed.
 */
interface DBViewer
{
	/**
	 * Close the view.
	 */
	void close();

	/**
	 * Load the view again from the database.
	 */
	void reload();
}
