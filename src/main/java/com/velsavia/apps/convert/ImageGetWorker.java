/*
 * Retrieves one series by C-GET and stores the images as they arrive on the same association. The
 * constructor checks the remote host, takes the local title and service provider from the frame
 * and builds a SERIES-level identifier from the two UIDs. doInBackground calls retrieve, whose
 * callback stores each data set and updates the completed and failed counters. It then checks the
 * final status. done reports an error, or, when loading was asked for, loads the first file found
 * in the series directory. ImageMoveWorker overrides retrieve and storageDirectory.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomServiceException;
import com.velsavia.dicom.db.DatabaseConnector;
import com.velsavia.dicom.net.Association;
import com.velsavia.dicom.net.StorageNode;
import com.velsavia.dicom.services.ServiceProvider;
import com.velsavia.importer.SeriesNodeInfo;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Retrieves a series from the Query/Retrieve window's remote node by C-GET: the images come
 * back on the same association, and the window's service provider stores them in its data
 * directory (and the database, if it is enabled).
 */
public class ImageGetWorker extends MonitorWorker
{
	final ConverterFrame frame;
	final StorageNode node;
	final String localTitle;
	final DCMObject identifier;
	final boolean load;
	final ServiceProvider serviceProvider;
	/**
	 * These counters are updated by the retrieve callback, and doInBackground reads them
	 * afterwards for the final status line.
	 */
	int completed = 0, failed = 0;

	/**
	 * @param frame  the Query/Retrieve window.
	 * @param series the series to retrieve.
	 * @param load   true to load the retrieved series into the service provider's image loader.
	 * @throws UnknownHostException     if the remote host is unknown.
	 * @throws InvalidArgumentException if the remote node is not configured.
	 * @throws DicomServiceException    if the series can't be identified.
	 */
	public ImageGetWorker(ConverterFrame frame, SeriesNodeInfo series, boolean load)
			throws UnknownHostException, InvalidArgumentException, DicomServiceException
	{
		super(frame, QueryRetrieve.APP_NAME);
		this.frame = frame;
		this.node = frame.getRemoteNode();
		// Resolves the host now, so an unknown host throws UnknownHostException from the
		// constructor instead of failing later inside the worker.
		InetAddress.getByName(this.node.host);
		this.localTitle = frame.getLocalTitle();
		this.load = load;
		this.serviceProvider = frame.getServiceProvider();
		// Both UIDs are needed for the identifier and also name the folders that seriesDirectory
		// builds.
		if (series.getStudyInstanceUID() == null || series.getSeriesInstanceUID() == null)
			throw new DicomServiceException("the series has no Study or Series Instance UID");
		try
		{
			this.identifier = ConverterFrame.identifier("SERIES", AttributeTag.STUDY_INSTANCE_UID,
					series.getStudyInstanceUID().toString(), AttributeTag.SERIES_INSTANCE_UID,
					series.getSeriesInstanceUID().toString());
		}
		catch (Exception e)
		{
			throw new DicomServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Retrieve the series.
	 *
	 * @return the final response.
	 * @throws Exception if the retrieve fails.
	 */
	Association.Message retrieve()
			throws Exception
	{
		// STUDY_GET is placed first in front of the storage classes, and the storage classes are
		// passed again as the last argument to open.
		List<String> classes = new ArrayList<String>(Arrays.asList(Association.STORAGE_CLASSES));
		classes.add(0, Association.STUDY_GET);
		Association association = Association.open(this.localTitle, this.node, 60, classes,
				Arrays.asList(Association.STORAGE_CLASSES));
		// The database connector is looked up once per retrieve; null means images go only to the
		// data directory.
		final DatabaseConnector database = DatabaseConnector.isDatabaseEnabled() ? DatabaseConnector.getInstance(null) : null;
		try
		{
			// Messages without a data set get SUCCESS back at once. Each data set is stored by the
			// service provider, and the store status both updates a counter and is returned to
			// request.
			return association.request(Association.C_GET_RQ, Association.STUDY_GET, this.identifier, null, m -> {
				if (m.dataSet == null)
					return Association.SUCCESS;
				int status = this.serviceProvider.store(m.dataSet, this.frame.dataDirectory, database);
				if (status == Association.SUCCESS)
					this.completed++;
				else
					this.failed++;
				this.showStatus(this.completed + " image(s) retrieved");
				return status;
			});
		}
		finally
		{
			// The association is released even if the request throws.
			association.release();
		}
	}

	/**
	 * The directory where the retrieved images are stored.
	 */
	File storageDirectory()
	{
		// Returns the frame's data directory; ImageMoveWorker overrides this because its images
		// land elsewhere.
		return this.frame.dataDirectory;
	}

	/**
	 * The directory where the images of the series are stored.
	 */
	File seriesDirectory()
	{
		// Builds storageDirectory/studyUID/seriesUID from the identifier; done loads the retrieved
		// images from this folder.
		return new File(new File(this.storageDirectory(), ServiceProvider.getString(this.identifier,
				AttributeTag.STUDY_INSTANCE_UID)), ServiceProvider.getString(this.identifier, AttributeTag.SERIES_INSTANCE_UID));
	}

	@Override
	protected ExitStatus doInBackground()
	{
		try
		{
			Association.Message response = this.retrieve();
			int status = response.getInt(Association.STATUS);
			// The final response's COMPLETED count wins when it is higher. Worked example: 10
			// stored locally and a response count of 12 leave completed at 12.
			if (response.getInt(Association.COMPLETED) > this.completed)
				this.completed = response.getInt(Association.COMPLETED);
			// A warning about sub-operations is treated as success; any other status is reported
			// in hexadecimal, for example 0xC000 becomes "c000".
			if (status != Association.SUCCESS && status != Association.WARNING_SUBOPS)
			{
				this.errorMessage = "retrieve failed with status 0x" + Integer.toHexString(status);
				return ExitStatus.NON_SPECIFIC_ERROR;
			}
			this.showStatus(this.completed + " image(s) retrieved" + (this.failed > 0 ? ", " + this.failed + " failed" : ""));
			return ExitStatus.NORMAL;
		}
		catch (Exception e)
		{
			this.errorMessage = "retrieve failed: " + e.getMessage();
			// Any exception, including one from the association or the callback, ends as an
			// IO_ERROR with its message kept for done.
			return ExitStatus.IO_ERROR;
		}
	}

	@Override
	public void done()
	{
		// The base done runs first, then the worker removes itself from the frame's active workers
		// before reporting.
		super.done();
		this.frame.removeActionWorker(this);
		if (this.errorMessage != null)
			this.frame.showError(this.errorMessage);
		else if (this.load && this.serviceProvider.getImageLoader() != null)
		{
			// listFiles returns null when the series folder does not exist. Only the first file is
			// passed to the loader, and the image loader is assumed to find the rest of the series
			// from it.
			File[] files = this.seriesDirectory().listFiles();
			try
			{
				if (files != null && files.length > 0)
					new ImageLoaderWorker(this.serviceProvider.getImageLoader(), files[0], false).execute();
			}
			catch (java.io.FileNotFoundException e)
			{
				this.frame.showError("retrieved image not found: " + e.getMessage());
			}
		}
	}
}
