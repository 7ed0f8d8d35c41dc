/*
 * Retrieves one series by C-MOVE: the remote node sends the images to a named destination AE
 * instead of back on this association. It reuses ImageGetWorker's constructor, identifier,
 * counters, status handling and done. It overrides retrieve to open a STUDY_MOVE-only association
 * and to track progress from the responses. It overrides storageDirectory so done looks for the
 * series under the Storage Server's data directory.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomPreferences;
import com.velsavia.dicom.DicomServiceException;
import com.velsavia.dicom.net.Association;
import com.velsavia.dicom.net.StorageNode;
import com.velsavia.importer.SeriesNodeInfo;
import com.velsavia.util.InvalidArgumentException;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;

/**
 * Retrieves a series from the Query/Retrieve window's remote node by C-MOVE: the remote node
 * sends the images to this application's storage server, which must run and be known to it,
 * and which stores them in its data directory; or, for a series saved to disk, to the external
 * Storage Server that the DICOM preferences name.
 */
public class ImageMoveWorker extends ImageGetWorker
{
	/**
	 * @param frame  the Query/Retrieve window.
	 * @param series the series to retrieve.
	 * @param load   true to load the retrieved series into the service provider's image loader.
	 * @throws UnknownHostException     if the remote host is unknown.
	 * @throws InvalidArgumentException if the remote node is not configured.
	 * @throws DicomServiceException    if the series can't be identified.
	 */
	public ImageMoveWorker(ConverterFrame frame, SeriesNodeInfo series, boolean load)
			throws UnknownHostException, InvalidArgumentException, DicomServiceException
	{
		super(frame, series, load);
	}

	@Override
	Association.Message retrieve()
			throws Exception
	{
		// a series saved to disk goes to the external Storage Server when the DICOM preferences say so
		StorageNode external = DicomPreferences.getExternalStorageNode();
		// The external node is chosen only when the series is not to be loaded, the preference is
		// on and a node is configured; otherwise the images go to this application's storage
		// server title.
		String destination = !this.load && DicomPreferences.getUseExternalStorageServer() && external != null
				? external.aeTitle : StorageServer.getTitle();
		// No storage classes are offered, because no images come back on this association.
		Association association = Association.open(this.localTitle, this.node, 60,
				Arrays.asList(Association.STUDY_MOVE), Collections.<String>emptyList());
		try
		{
			return association.request(Association.C_MOVE_RQ, Association.STUDY_MOVE, this.identifier,
					destination, m -> {
						// The count comes only from the remote's COMPLETED field. max keeps it
						// from falling, and every response is answered SUCCESS.
						this.completed = Math.max(this.completed, m.getInt(Association.COMPLETED));
						this.showStatus(this.completed + " image(s) moved");
						return Association.SUCCESS;
					});
		}
		finally
		{
			association.release();
		}
	}

	@Override
	java.io.File storageDirectory()
	{
		// Makes seriesDirectory, and therefore the file that done loads, point into the Storage
		// Server's data directory.
		return StorageServer.getDataDirectory();
	}
}
