/*
 * Provides one shared Query/Retrieve window, built lazily by getInstance. It restores the remote
 * node, the local AE title and the data directory from PREFS, and writes them back whenever they
 * are read or set. doIt replaces the series tree and runs the static query method on a
 * SwingWorker. query opens one association, finds the matching studies, then finds the series of
 * each study, and adds study nodes with series children under the given root. retrieveSelected
 * then starts one C-MOVE or C-GET worker per distinct selected series.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.CharacterSet;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomPreferences;
import com.velsavia.dicom.net.Association;
import com.velsavia.dicom.net.StorageNode;
import com.velsavia.dicom.net.StorageNodePanel;
import com.velsavia.dicom.services.ServiceProvider;
import com.velsavia.importer.ImageTree;
import com.velsavia.importer.Patient;
import com.velsavia.importer.SeriesNodeInfo;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The Query/Retrieve window: it queries a remote DICOM node (C-FIND) for the studies and series
 * of the patients that match a name and ID, shows them in the series tree, and retrieves the
 * selected series (C-MOVE to this application's storage server, or C-GET) into the data directory.
 */
public final class ConverterFrame extends ConvertBaseFrame
{
	/**
	 * The preferences node of the Query/Retrieve settings.
	 */
	static final Preferences PREFS = Preferences.userRoot().node("/com/velsavia/apps/dicom/QueryRetrieve");

	/**
	 * Set once by getInstance; synchronizing that method means two threads can never create two
	 * windows.
	 */
	private static ConverterFrame instance = null;

	/**
	 * The node to query.
	 */
	final StorageNodePanel remoteNodePanel = new StorageNodePanel(true);

	/**
	 * The AE title of this application.
	 */
	final JTextField localTitleField = new JTextField(PREFS.get("localTitle", "JIMQR"), 16);

	/**
	 * A name of "*" matches every patient. A blank ID becomes an element with no value, which sets
	 * no constraint.
	 */
	final JTextField patientNameField = new JTextField("*", 20);
	final JTextField patientIDField = new JTextField(20);

	/**
	 * The services that store retrieved images.
	 */
	private ServiceProvider serviceProvider = new ServiceProvider(null, null);

	/**
	 * Get the Query/Retrieve window, made on first use.
	 *
	 * @return the window.
	 */
	public static synchronized ConverterFrame getInstance()
	{
		if (instance == null)
			instance = new ConverterFrame();
		return instance;
	}

	private ConverterFrame()
	{
		// Reopens the last data directory, or the working directory if none was saved.
		super(null, "DICOM Query/Retrieve", new File(PREFS.get("dataDirectory", System.getProperty("user.dir"))));
		this.setIconImages(ConverterIcons.getImages());
		try
		{
			// If the saved text can't be parsed, the failure is ignored and the panel keeps its
			// initial state.
			this.remoteNodePanel.setStorageNode(StorageNode.parse(PREFS.get("remoteNode", "")));
		}
		catch (InvalidArgumentException ignored)
		{
		}
		this.remoteNodePanel.setBorder(new TitledBorder("Remote node"));
		JPanel queryPanel = new JPanel(new GridBagLayout());
		queryPanel.setBorder(new TitledBorder("Query"));
		int row = 0;
		// Each label and field pair takes one row, and row counts on, so the Query button lands in
		// row 3 below them.
		for (Object[] r : new Object[][] {{"Local AE title: ", this.localTitleField}, {"Patient name: ", this.patientNameField},
				{"Patient ID: ", this.patientIDField}})
		{
			GridBagConstrainer.constrain(queryPanel, new JLabel((String) r[0]), 0, row, 1, 1,
					GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(queryPanel, (JTextField) r[1], 1, row++, 1, 1,
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		}
		// The inherited doIt button starts the query.
		this.doItButton.setText("Query");
		GridBagConstrainer.constrain(queryPanel, this.doItButton, 0, row, 2, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 0, 0, 0);
		// The remote node panel sits on the left of the retrieve panel, with the query panel to
		// its right, both in row 0.
		GridBagConstrainer.constrain(this.retrievePanel, this.remoteNodePanel, 0, 0, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.retrievePanel, queryPanel, 1, 0, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
		this.retrieveButton.setText("Retrieve Selected");
		this.retrieveButton.addActionListener(e -> this.retrieveSelected());
		this.pack();
		this.setLocationRelativeTo(null);
		this.showStatus("ready");
	}

	/**
	 * Set the services that store the retrieved images.
	 *
	 * @param serviceProvider the services.
	 */
	public void setServiceProvider(ServiceProvider serviceProvider)
	{
		this.serviceProvider = serviceProvider;
	}

	/**
	 * Get the services that store the retrieved images.
	 *
	 * @return the services.
	 */
	ServiceProvider getServiceProvider()
	{
		return this.serviceProvider;
	}

	/**
	 * Get the node to query, and save it as the default.
	 *
	 * @return the node.
	 * @throws InvalidArgumentException if the node is not configured or not valid.
	 */
	StorageNode getRemoteNode()
			throws InvalidArgumentException
	{
		// Null when the panel is incomplete. The node is saved only once it is known to be valid,
		// so the next session's constructor restores a usable node.
		StorageNode node = this.remoteNodePanel.getStorageNode();
		if (node == null)
			throw new InvalidArgumentException("the remote node is not configured");
		PREFS.put("remoteNode", node.toString());
		return node;
	}

	/**
	 * Get the AE title of this application.
	 *
	 * @return the AE title.
	 */
	String getLocalTitle()
	{
		// Saved even when blank, so a cleared title is remembered too.
		String title = this.localTitleField.getText().trim();
		PREFS.put("localTitle", title);
		return title;
	}

	/**
	 * Query the remote node in the background, and show the studies and series found.
	 */
	@Override
	public void doIt()
			throws InvalidArgumentException
	{
		// All inputs are read on the event thread before anything changes; an invalid node
		// therefore throws here and leaves the previous tree in place.
		final StorageNode node = this.getRemoteNode();
		final String localTitle = this.getLocalTitle();
		final String name = this.patientNameField.getText().trim();
		final String id = this.patientIDField.getText().trim();
		// Each query starts from a new root and tree, so the results of the previous query are
		// discarded.
		this.rootNode = new DefaultMutableTreeNode("All studies");
		this.tree = new ImageTree(this.rootNode);
		this.tree.setCellRenderer(this.cellRenderer);
		this.tree.setRootVisible(false);
		// The listener enables Retrieve whenever anything is selected in the new tree.
		this.tree.addTreeSelectionListener(e -> this.retrieveButton.setEnabled(this.isRetrieveEnabled()));
		this.treeScrollPane.setViewportView(this.tree);
		this.retrieveButton.setEnabled(false);
		this.showStatus("query in progress ...");
		new SwingWorker<Integer, Void>()
		{
			@Override
			protected Integer doInBackground()
					throws Exception
			{
				// Nodes are added under the root off the event thread; done() reloads the model so
				// that the tree shows them.
				return query(node, localTitle, name, id, ConverterFrame.this.rootNode);
			}

			@Override
			protected void done()
			{
				try
				{
					// get() rethrows a failure of query wrapped in an ExecutionException.
					int count = this.get();
					((javax.swing.tree.DefaultTreeModel) ConverterFrame.this.tree.getModel()).reload();
					// With the root hidden, row 0 is the first study, so only that study opens.
					ConverterFrame.this.tree.expandRow(0);
					// For example, a count of 1 gives "1 study found" and 3 gives "3 studies
					// found".
					ConverterFrame.this.showStatus(count == 1 ? "1 study found" : count + " studies found");
				}
				catch (ExecutionException e)
				{
					// String.valueOf turns a missing message into "null" instead of failing.
					ConverterFrame.this.showError(String.valueOf(e.getCause().getMessage()));
				}
				catch (InterruptedException e)
				{
					ConverterFrame.this.showStatus("cancelled");
				}
			}
		}.execute();
	}

	/**
	 * Query a node for the studies of the matching patients and their series, and add them to a tree.
	 *
	 * @param node       the node to query.
	 * @param localTitle the AE title of this application.
	 * @param name       the patient name, with wildcards.
	 * @param id         the patient ID, with wildcards.
	 * @param root       the root to add a node for each study, with a child for each series.
	 * @return the number of studies found.
	 * @throws Exception if the query fails.
	 */
	static int query(StorageNode node, String localTitle, String name, String id, DefaultMutableTreeNode root)
			throws Exception
	{
		// Only the study-find abstract syntax is proposed, and both levels of the query below run
		// over this one association.
		Association association = Association.open(localTitle, node, 30,
				Arrays.asList(Association.STUDY_FIND), Collections.<String>emptyList());
		try
		{
			// Name and ID constrain the match; every other key is sent empty so that the node
			// returns its value.
			DCMObject studyQuery = identifier("STUDY", AttributeTag.PATIENT_NAME, name, AttributeTag.PATIENT_ID, id,
					AttributeTag.STUDY_INSTANCE_UID, "", AttributeTag.STUDY_ID, "", AttributeTag.STUDY_DESCRIPTION, "",
					AttributeTag.ACCESSION_NUMBER, "", AttributeTag.STUDY_DATE, "", AttributeTag.PATIENT_SEX, "",
					AttributeTag.PATIENT_BIRTH_DATE, "");
			List<DCMObject> studies = association.find(Association.STUDY_FIND, studyQuery);
			for (DCMObject study : studies)
			{
				DefaultMutableTreeNode studyNode = new DefaultMutableTreeNode(new Patient(study, false));
				// Keyed on the study's instance UID, so that only that study's series come back.
				DCMObject seriesQuery = identifier("SERIES", AttributeTag.STUDY_INSTANCE_UID,
						ServiceProvider.getString(study, AttributeTag.STUDY_INSTANCE_UID), AttributeTag.SERIES_INSTANCE_UID, "",
						AttributeTag.SERIES_NUMBER, "", AttributeTag.SERIES_DESCRIPTION, "", AttributeTag.MODALITY, "");
				for (DCMObject series : association.find(Association.STUDY_FIND, seriesQuery))
				{
					// Each series gets its own clone of the study response with the series
					// response applied by replaceElements, and that combined object backs the
					// SeriesNodeInfo.
					DCMObject seriesInfo = study.clone();
					seriesInfo.replaceElements(series);
					SeriesNodeInfo info = new SeriesNodeInfo(seriesInfo, false);
					info.initialise();
					studyNode.add(new DefaultMutableTreeNode(info));
				}
				// A study is added even when no series were found for it.
				root.add(studyNode);
			}
			// The result counts studies, not series; doIt shows this number.
			return studies.size();
		}
		finally
		{
			// Released in finally, so a failing find still closes the association.
			association.release();
		}
	}

	/**
	 * Make a query or retrieve identifier.
	 *
	 * @param level the Query/Retrieve Level.
	 * @param keys  pairs of tag and value; an empty value asks for the value to be returned.
	 * @return the identifier.
	 * @throws Exception if a value is not valid.
	 */
	static DCMObject identifier(String level, Object... keys)
			throws Exception
	{
		DCMObject identifier = new DCMObject();
		// The level element always comes first, ahead of the keys.
		identifier.addElement(new DicomElement(AttributeTag.of(0x0008, 0x0052), level, (CharacterSet[]) null));
		// keys must alternate tag and value. For example, ("SERIES", STUDY_INSTANCE_UID, "1.2",
		// MODALITY, "") yields the level, a UID with a value and an empty modality. An odd count
		// or a swapped pair fails with a runtime exception.
		for (int i = 0; i < keys.length; i += 2)
		{
			String value = (String) keys[i + 1];
			// Null and empty values both produce an element with no value.
			identifier.addElement(value == null || value.length() == 0 ? new DicomElement((AttributeTag) keys[i])
					: new DicomElement((AttributeTag) keys[i], value, (CharacterSet[]) null));
		}
		return identifier;
	}

	/**
	 * Retrieve each selected series, by C-MOVE or by C-GET as the DICOM preferences say.
	 */
	void retrieveSelected()
	{
		List<SeriesNodeInfo> series = new ArrayList<SeriesNodeInfo>();
		List<DefaultMutableTreeNode> leaves = this.getSelectedLeaves();
		// Null means there is no selection, and the empty check below then reports it.
		if (leaves != null)
			for (DefaultMutableTreeNode leaf : leaves)
				if (leaf.getUserObject() instanceof SeriesNodeInfo && !series.contains(leaf.getUserObject()))
					series.add((SeriesNodeInfo) leaf.getUserObject());
		if (series.isEmpty())
		{
			this.showStatus("no series selected");
			return;
		}
		try
		{
			for (SeriesNodeInfo info : series)
			{
				// The preference is read for each series, so every series gets its own worker of
				// the chosen kind.
				MonitorWorker worker = DicomPreferences.useMoveService() ? new ImageMoveWorker(this, info, false)
						: new ImageGetWorker(this, info, false);
				this.addActionWorker(worker);
				worker.execute();
			}
			this.showStatus("retrieve in progress ...");
		}
		catch (Exception e)
		{
			this.showError(e.getMessage());
		}
	}

	@Override
	public boolean isRetrieveEnabled()
	{
		// There is no tree before the first query.
		if (this.tree == null)
			return false;
		TreePath[] paths = this.tree.getSelectionPaths();
		// Any selection counts, including study nodes; retrieveSelected then keeps only the series
		// leaves.
		return paths != null && paths.length > 0;
	}

	@Override
	public void showStatus(String message)
	{
		this.statusText.setText("QueryRetrieve: " + (message == null ? "" : message));
	}

	@Override
	public void setDataDirectory(File dataDir)
	{
		super.setDataDirectory(dataDir);
		// Saved so that the constructor reopens this directory next time.
		PREFS.put("dataDirectory", dataDir.getPath());
	}
}
