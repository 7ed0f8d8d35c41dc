package com.velsavia.apps.convert;

import com.velsavia.importer.ImageTree;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultipleFileSelectionPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The main Bruker-to-Dicom Importer frame, which allows files in the Bruker (e.g. 2dseq) format to be converted to DICOM.
 */
public final class Bruker2DicomFrame extends ConvertBaseFrame
{
	/**
	 * A SwingWorker class to build nodes on the tree in a background thread.
	 */
	private transient BrukerTreeBuildWorker treeBuildWorker = null;

	private final MultipleFileSelectionPanel fileSelectionPanel;

	/**
	 * Initial output directory for this frame. It is read once when the class loads, so later
	 * changes to the stored preference do not reach this field.
	 */
	static File dataDirectory2;

	static
	{
		// This is the same preference node and key that ImageConverterFrame reads, so both frames
		// start from one stored directory. Converter.DEFAULT_DIRECTORY applies when none is
		// stored.
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/convert/Converter");
		dataDirectory2 = new File(prefs.get("dataDirectory", Converter.DEFAULT_DIRECTORY.getPath()));
	}

	Bruker2DicomFrame()
	{
		super(null, "Bruker2Dicom", dataDirectory2);
		setIconImages(ConverterIcons.getImages());

		// build the file selection panel
		fileSelectionPanel = new MultipleFileSelectionPanel(this,
														false,
														(FileFilter) null);

		// make the Done button into exit
		doneButton.setText("Exit");
		doneButton.setToolTipText("Exit Bruker2Dicom");
		doItButton.setText("Scan for images");
		doItButton.setToolTipText("Compile the Bruker images from the source files");
		retrieveButton.setEnabled(false);
		retrieveButton.setMargin(ComponentUtils.NULL_INSETS);
		doneButton.setToolTipText("Finish with Bruker2Dicom");

		// add a panel for the scan button
		JPanel scanPanel = new JPanel();
		scanPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(scanPanel,
									 doItButton,
									 0, 1, 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		JPanel dummyPanel = new JPanel();
		// The dummy panel takes all the horizontal weight (1.0), which keeps the scan button at
		// the left edge.
		GridBagConstrainer.constrain(scanPanel,
									 dummyPanel,
									 1, 1, 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(retrievePanel,
									 fileSelectionPanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.NORTHWEST,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(retrievePanel,
									 scanPanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// add action listeners
		ModeToggleListener listener = new ModeToggleListener(this);
		saveToDiskButton.addActionListener(listener);
		loadResultButton.addActionListener(listener);
		retrieveButton.addActionListener(new ConvertActionListener(this));

		// Sets the retrieve button's label before pack(), so the packed layout is sized for the
		// label of the initial mode.
		updateRetrieveButton();
		pack();

		// position the frame centrally
		FrameUtils.centreComponent(this, (JFrame) null);
		FrameUtils.makeFullyVisible(this);
	}

	File[] getSourceFiles()
	{
		// keep only the Bruker 2dseq files
		File[] allFiles = fileSelectionPanel.getFiles();
		List<File> fileVector = new LinkedList<File>();
		for (File file : allFiles)
		{
			// The match on the name is exact and case-sensitive. A selection holding no "2dseq"
			// file yields an empty array, not null.
			if (file.getName().equals("2dseq"))
				fileVector.add(file);
		}

		return fileVector.toArray(new File[0]);
	}


	/**
	 * Returns whether the patient name should be anonymised; never for Bruker2Dicom.
	 */
	@Override
	public boolean isRetrieveEnabled()
	{
		return false;
	}


	/**
	 * Builds the image tree from the selected source files in a background thread.
	 */
	@Override
	public void doIt()
	{
		try
		{
			// Only one tree build may run at a time. A cancelled worker counts as done, so a new
			// scan may start as soon as a hidden frame is shown again.
			if (this.treeBuildWorker != null &&
				!treeBuildWorker.isDone())
			{
				// oops - tree build is already in progress - abort
				JOptionPane.showMessageDialog(this,
											  "A tree build is already in progress.",
											  "Scan for Images Not Possible",
											  JOptionPane.WARNING_MESSAGE);
				return;
			}

			// The worker is built before the tree is replaced. If its constructor throws, the
			// current root node and tree are left as they were.
			this.treeBuildWorker = new BrukerTreeBuildWorker(this);

			// make a root node for the tree
			this.rootNode = new DefaultMutableTreeNode("All studies");
			// Each scan starts a fresh tree with no selection and no listeners, and retrieve stays
			// off until something is selected.
			this.tree = new ImageTree(this.rootNode);
			this.retrieveButton.setEnabled(false);

			// JTree shows renderer tooltips only once it is registered with the shared
			// ToolTipManager.
			javax.swing.ToolTipManager.sharedInstance().registerComponent(this.tree);

			// use our special renderer for the nodes
			this.tree.setCellRenderer(this.cellRenderer);

			// remove the root node visually
			this.tree.setRootVisible(false);
			this.treeScrollPane.setViewportView(this.tree);

			// start the tree build worker
			this.treeBuildWorker.execute();

			// update the status line
			this.showStatus("tree build in progress ...");
		}
		catch (InvalidArgumentException e)
		{
			this.showError(e.getMessage());
		}
	}

	/**
	 * Expands the built tree and reports the number of studies found.
	 */
	void chooseDataDirectory()
	{
		// Each child of the root is one study. With none, the tree is left collapsed and no
		// selection listener is attached, so the retrieve button stays disabled.
		int count = this.rootNode.getChildCount();
		if (count == 0)
		{
			this.showStatus("no studies found");
			return;
		}
		else
		{
			// expand the top level of the tree
			TreePath path = new TreePath(this.rootNode.getPath());
			this.tree.expandPath(path);

			// scroll to show the first child (second row)
			int currentRow = this.tree.getRowForPath(path);
			this.tree.scrollRowToVisible(currentRow + 1);

			// From here on, every selection change in this tree re-runs updateRetrieveButton.
			this.tree.addTreeSelectionListener(new TreeSelectionUpdater(this));
		}

		// Exactly one study gets the singular form: 1 gives "1 study found", 3 gives "3 studies
		// found".
		if (count == 1)
		{
			this.showStatus("1 study found");
		}
		else
		{
			this.showStatus(Integer.toString(count) + " studies found");
		}
	}

	/**
	 * Updates the label and enabled state of the retrieve button for the selected mode.
	 */
	final void updateRetrieveButton()
	{
		// Save mode enables the button whenever at least one path is selected, whatever its level.
		if (saveToDiskButton.isSelected())
		{
			retrieveButton.setText("Convert Selected");
			retrieveButton.setToolTipText("Click to convert all the selected scans");
			retrieveButton.setEnabled(this.getSelectedCount() > 0);
		}
		else
		{
			retrieveButton.setText("Import Selected");
			retrieveButton.setToolTipText("Click to import the selected scan");
			// if all the selected nodes come from the same study,
			// enable button:
			List nodes = this.getSelectedLeaves();
			// Load mode enables the button only when every selected leaf has the same grandparent,
			// the study node. Leaves from two series of one study pass; leaves from two studies
			// disable it at the first mismatch. A null or empty selection disables it.
			if (nodes != null &&
				nodes.size() > 0)
			{
				TreeNode node = ((DefaultMutableTreeNode)(nodes.get(0))).getParent();
				if (node != null)
				{
					TreeNode parent = node.getParent(); // parent will be study node
					this.retrieveButton.setEnabled(true);
					for (Object node1 : nodes)
					{
						DefaultMutableTreeNode grandParent = (DefaultMutableTreeNode) node1;
						if (!grandParent.getParent().getParent().equals(parent))
						{
							this.retrieveButton.setEnabled(false);
							return;
						}
					}
				}
			}
			else
				this.retrieveButton.setEnabled(false);
		}
	}

	/**
	 * Returns the number of selected tree paths.
	 */
	private int getSelectedCount()
	{
		// Returns zero before the first scan (no tree) and when nothing is selected, since
		// getSelectionPaths returns null for an empty selection. A selected study node counts as
		// one path.
		if (tree != null)
		{
			TreePath[] selectedPaths = tree.getSelectionPaths();
			if (selectedPaths != null)
				return selectedPaths.length;
			else
				return 0;
		}
		return 0;
	}

	/**
	 * Sets the busy cursors during an action is in progress.
	 */
	@Override
	public void busyCursors()
	{
		super.busyCursors();
	}

	/**
	 * Sets the ready cursors after an action is completed.
	 */
	@Override
	public void readyCursors()
	{
		super.readyCursors();
	}

	/**
	 * Show a status message in the status bar of the frame.
	 *
	 * @param statusMessage the status message to display.
	 *                      If null, clears the status message.
	 */
	@Override
	public void showStatus(String statusMessage)
	{
		// A null message leaves only the prefix.
		if (statusMessage != null)
		{
			this.statusText.setText("Bruker2Dicom: " + statusMessage);
		}
		else
		{
			this.statusText.setText("Bruker2Dicom:");
		}
	}

	@Override
    public void setVisible(boolean visible)
	{
		// Hiding the frame cancels an unfinished build without interrupting its thread; a finished
		// worker is simply dropped.
		if (!visible)
		{
			if (this.treeBuildWorker != null &&
				!this.treeBuildWorker.isDone())
				this.treeBuildWorker.cancel(false);
			else
				this.treeBuildWorker = null;
		}
		super.setVisible(visible);
	}
}
