/*
 * Collects DICOM files into a list and sends them to a storage node by C-STORE. Files and folders
 * are added through a chooser, and folders are expanded recursively with duplicates skipped. send
 * checks the destination node, stores it and the local AE title in preferences, copies the list
 * and runs sendFiles in a SwingWorker. The worker's done method re-enables the Send button and
 * shows the result or error. The viewer that owns the window calls notifyImageLoaded and
 * notifyImageUnloaded to update a hint line, and isSending reports whether a worker is still
 * running.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.net.Association;
import com.velsavia.dicom.net.StorageNode;
import com.velsavia.dicom.net.StorageNodePanel;
import com.velsavia.display.ImageViewer;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

/**
 * The DICOM Send window: it sends DICOM files, such as the images of a series, to a storage
 * node by C-STORE.
 */
public final class DicomSendFrame extends JFrame
{
	/**
	 * The destination node and local AE title are kept under this node between sessions, and send
	 * rewrites them on every send.
	 */
	private static final Preferences PREFS = Preferences.userRoot().node("/com/velsavia/apps/convert/DicomSend");

	/**
	 * The viewer that opened this window.
	 */
	private final ImageViewer viewer;

	final DefaultListModel<File> files = new DefaultListModel<File>();
	final StorageNodePanel nodePanel = new StorageNodePanel(true);
	/**
	 * Starts with the stored local AE title, or "JIMSEND" when none is stored.
	 */
	final JTextField localTitleField = new JTextField(PREFS.get("localTitle", "JIMSEND"), 16);
	private final JButton sendButton = new JButton("Send");
	private final JLabel viewerLabel = new JLabel(" ");
	private final JTextField statusField = new JTextField();

	/**
	 * The running send, or null.
	 */
	private SwingWorker<String, Void> sender = null;

	/**
	 * @param viewer the viewer that opens this window.
	 */
	public DicomSendFrame(ImageViewer viewer)
	{
		super("DICOM Send");
		this.viewer = viewer;
		this.setIconImages(ConverterIcons.getImages());
		// When the stored node text does not parse, the exception is swallowed and the panel keeps
		// its initial state.
		try
		{
			this.nodePanel.setStorageNode(StorageNode.parse(PREFS.get("node", "")));
		}
		catch (InvalidArgumentException ignored)
		{
		}
		this.nodePanel.setBorder(new TitledBorder("Destination node"));
		this.statusField.setEditable(false);
		JButton addButton = new JButton("Add files ...");
		addButton.addActionListener(e -> this.addFiles());
		JButton clearButton = new JButton("Clear");
		// Clear may be pressed during a send: send works on its own copy of the list, so the
		// running transfer is unaffected.
		clearButton.addActionListener(e -> this.files.clear());
		this.sendButton.addActionListener(e -> this.send());
		JButton closeButton = new JButton("Close");
		// Close only hides the window, so a running send continues and the list survives for the
		// next time the window is shown.
		closeButton.addActionListener(e -> this.setVisible(false));
		JPanel buttons = new JPanel();
		buttons.add(addButton);
		buttons.add(clearButton);
		buttons.add(this.sendButton);
		buttons.add(closeButton);
		JPanel titlePanel = new JPanel();
		titlePanel.add(new JLabel("Local AE title: "));
		titlePanel.add(this.localTitleField);

		Container pane = this.getContentPane();
		pane.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(pane, this.nodePanel, 0, 0, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(pane, titlePanel, 0, 1, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		JScrollPane list = new JScrollPane(new JList<File>(this.files));
		list.setBorder(new TitledBorder("Files to send"));
		list.setPreferredSize(new java.awt.Dimension(400, 200));
		GridBagConstrainer.constrain(pane, list, 0, 2, 1, 1,
				GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(pane, this.viewerLabel, 0, 3, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(pane, buttons, 0, 4, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(pane, this.statusField, 0, 5, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		this.pack();
		this.setLocationRelativeTo(null);
		this.showStatus("ready");
	}

	/**
	 * Returns whether images are being sent.
	 *
	 * @return true while a send runs.
	 */
	public boolean isSending()
	{
		// A finished worker stays in sender, so isDone is checked as well as null.
		return this.sender != null && !this.sender.isDone();
	}

	/**
	 * Told by the viewer when it has loaded an image.
	 */
	public void notifyImageLoaded()
	{
		this.viewerLabel.setText("An image is loaded in the viewer: add its DICOM files to send them.");
	}

	/**
	 * Told by the viewer when it has unloaded its image.
	 */
	public void notifyImageUnloaded()
	{
		this.viewerLabel.setText(" ");
	}

	void showStatus(String message)
	{
		this.statusField.setText("DICOM Send: " + message);
	}

	private void addFiles()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setMultiSelectionEnabled(true);
		chooser.setDialogTitle("Select the files or folders to send");
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			for (File file : chooser.getSelectedFiles())
				this.addFile(file);
	}

	/**
	 * Add a file, or the files in a folder, to the files to send.
	 *
	 * @param file the file or folder.
	 */
	void addFile(File file)
	{
		// Folders are expanded depth-first. listFiles returns null for an unreadable folder, which
		// is then skipped. The contains check compares File objects by equality, so adding the
		// same folder twice adds each file only once.
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					this.addFile(child);
		}
		else if (!this.files.contains(file))
			this.files.addElement(file);
	}

	/**
	 * Send the files in the background.
	 */
	void send()
	{
		// A second press while a worker runs is ignored rather than starting a parallel
		// association.
		if (this.isSending())
			return;
		final StorageNode node;
		try
		{
			// Both an unparsable node and an empty one end in the same error dialog, and nothing
			// is sent or stored.
			node = this.nodePanel.getStorageNode();
			if (node == null)
				throw new InvalidArgumentException("the destination node is not configured");
		}
		catch (InvalidArgumentException e)
		{
			JOptionPane.showMessageDialog(this, "Error: " + e.getMessage() + ".", "Error!", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The node is stored only after it passed validation.
		PREFS.put("node", node.toString());
		final String localTitle = this.localTitleField.getText().trim();
		PREFS.put("localTitle", localTitle);
		// The list is copied on the event thread because the worker reads its files on a
		// background thread, and the Swing list model must not be read there.
		final List<File> toSend = new ArrayList<File>();
		for (int i = 0; i < this.files.size(); i++)
			toSend.add(this.files.get(i));
		// The button stays disabled until done runs, which also covers a send that fails.
		this.sendButton.setEnabled(false);
		this.showStatus("sending ...");
		this.sender = new SwingWorker<String, Void>()
		{
			@Override
			protected String doInBackground()
					throws Exception
			{
				// Runs on the worker thread; an exception thrown here reaches done as the cause of
				// an ExecutionException.
				return sendFiles(localTitle, node, toSend);
			}

			@Override
			protected void done()
			{
				// done runs on the event thread, so updating the button and status is allowed
				// here.
				DicomSendFrame.this.sendButton.setEnabled(true);
				try
				{
					DicomSendFrame.this.showStatus(this.get());
				}
				catch (ExecutionException e)
				{
					// Shows the message of the exception thrown by sendFiles, such as a failure to
					// open the association.
					DicomSendFrame.this.showStatus("ERROR: " + e.getCause().getMessage());
				}
				catch (InterruptedException e)
				{
					DicomSendFrame.this.showStatus("cancelled");
				}
			}
		};
		this.sender.execute();
	}

	/**
	 * Send DICOM files to a node by C-STORE; files that are not DICOM are skipped.
	 *
	 * @param localTitle the AE title of this application.
	 * @param node       the destination.
	 * @param files      the files.
	 * @return a description of the result.
	 * @throws Exception if the node can't be reached.
	 */
	static String sendFiles(String localTitle, StorageNode node, List<File> files)
			throws Exception
	{
		// Every file is parsed before the association opens, so all images are held in memory at
		// once. Any exception while parsing counts the file as skipped.
		List<DCMObject> images = new ArrayList<DCMObject>();
		int skipped = 0;
		for (File file : files)
		{
			try
			{
				images.add(DCMObject.getInstance(file));
			}
			catch (Exception e)
			{
				skipped++;
			}
		}
		// With nothing parseable, no association is opened at all.
		if (images.isEmpty())
			return "no DICOM files to send";
		int sent = 0, failed = 0;
		// The parsed images are given to openForStorage along with the node and titles. An
		// exception here propagates to the caller and no counts are reported.
		Association association = Association.openForStorage(localTitle, node, 30, images);
		try
		{
			for (DCMObject image : images)
			{
				int status;
				try
				{
					// A failed store does not stop the loop: an IOException counts as
					// UNABLE_TO_PROCESS, and any status other than SUCCESS counts as failed.
					status = association.store(image);
				}
				catch (java.io.IOException e)
				{
					status = Association.UNABLE_TO_PROCESS;
				}
				if (status == Association.SUCCESS)
					sent++;
				else
					failed++;
			}
		}
		finally
		{
			// The association is released even when a store throws something other than an
			// IOException.
			association.release();
		}
		// Worked example: five files, of which one is not DICOM, three are stored and one fails,
		// give "3 image(s) sent to <AE title>, 1 failed, 1 file(s) skipped"; zero counts are left
		// out.
		return sent + " image(s) sent to " + node.aeTitle + (failed > 0 ? ", " + failed + " failed" : "")
				+ (skipped > 0 ? ", " + skipped + " file(s) skipped" : "");
	}
}
