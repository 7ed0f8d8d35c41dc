package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomScanFileChooser;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.WritableImage;
import com.velsavia.importer.ImageTree;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultipleFileSelectionPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The single-window Image Converter frame.
 * <p>
 * As Image Converter can run 'against' an {@link com.velsavia.display.ImageViewer image displayer}, or on its own,
 * the {@link #getInstance(ImageViewer)} gives a single point of access to the Image Converter instance.
 */
public final class ImageConverterFrame extends ConvertBaseFrame
{
	/**
	 * A SwingWorker class to build nodes on the tree in a background thread.
	 */
	private transient TreeBuildWorker treeBuildWorker = null;

	private final MultipleFileSelectionPanel fileSelectionPanel;

	/**
	 * A second way to build the tree, from a DICOMDIR file. busyCursors disables it while an
	 * action runs.
	 */
	private final JButton dicomdirButton = new JButton("Scan DICOMDIR for images");

	private File lastDicomdirDir = null;

	/**
	 * One toggle per writable image class, in the order ImageUtils returns them. They are grouped
	 * so that exactly one is selected.
	 */
	final JToggleButton[] formatButtons;

	private final JCheckBox anonymiseCheckBox = new JCheckBox("Anonymise");

	/**
	 * Initial output directory, read once at class load from the preference shared with
	 * Bruker2DicomFrame.
	 */
	static File dataDirectory3;

	/**
	 * The single frame shared by all getInstance callers.
	 */
	static private ImageConverterFrame instance = null;

	/**
	 * Gets a single instance of the ImageConverterFrame.
	 *
	 * @param imageDisplayer the image displayer to run the Image Converter against;
	 *                       may be null, in which case the Converter is run <i>standalone</i>.
	 * @return the single instance of ImageConverterFrame.
	 */
	public static ImageConverterFrame getInstance(ImageViewer imageDisplayer)
	{
		// The frame is built on the first call only. Later calls keep the existing frame and its
		// tree, and just rebind it to the given displayer, which may be null.
		if (instance == null)
			instance = new ImageConverterFrame(imageDisplayer);
		else
			instance.imageDisplayer = imageDisplayer;

		return instance;
	}

	static
	{
		// Converter.DEFAULT_DIRECTORY applies when no directory is stored.
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/convert/Converter");
		dataDirectory3 = new File(prefs.get("dataDirectory", Converter.DEFAULT_DIRECTORY.getPath()));
	}

	/**
	 * Instantiates a new Image Converter Frame.
	 *
	 * @param imageDisplayer the image displayer to run the Image Converter against;
	 *                       may be null, in which case the Converter is run <i>standalone</i>.
	 */
	ImageConverterFrame(ImageViewer imageDisplayer)
	{
		super(imageDisplayer, "Image Converter", dataDirectory3);
		setIconImages(ConverterIcons.getImages());

		// build the file selection panel
		fileSelectionPanel = new MultipleFileSelectionPanel(this,
														false,
														(FileFilter) null);
		// reset button labels
		if (imageDisplayer != null)
		{
			doneButton.setText("Done");
			doneButton.setToolTipText("Finish with Image Converter");
		}
		else
		{
			doneButton.setText("Exit");
			doneButton.setToolTipText("Exit Image Converter");
		}
		doItButton.setText("Scan for images");
		doItButton.setToolTipText("Compile the images from the source files");
		dicomdirButton.setMargin(ComponentUtils.NULL_INSETS);
		dicomdirButton.setToolTipText("Compile the images from a DICOMDIR file");
		dicomdirButton.addActionListener(new DicomdirScanListener(this));
		retrieveButton.setEnabled(false);
		retrieveButton.setMargin(ComponentUtils.NULL_INSETS);
		doneButton.setToolTipText("Finish with Image Converter");

		// add a panel for the scan/DICOMDIR buttons
		JPanel scanPanel = new JPanel();
		scanPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(scanPanel,
									 doItButton,
									 0, 1, 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		// The DICOMDIR button sits to the right of the scan button with a 10-pixel left inset.
		GridBagConstrainer.constrain(scanPanel,
									 dicomdirButton,
									 1, 1, 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 10, 0, 0);
		JPanel dummyPanel = new JPanel();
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

		// At least one writable class is needed, because the first button is selected below and an
		// empty list would make that index fail.
		List<Class<? extends WritableImage>> formats = ImageUtils.getWritableImageClasses();
		this.formatButtons = new JToggleButton[formats.size()];
		ButtonGroup bg = new ButtonGroup();
		JLabel formatLabel = new JLabel("Convert to:");
		// Row 0 with RELATIVE columns places the label, the format buttons and the anonymise box
		// left to right, in the order they are added.
		GridBagConstrainer.constrain(buttonPanel,
									 formatLabel,
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.EAST,
									 0.0, 0.0,
									 0, 2, 0, 2);
		for (int i = 0; i < formats.size(); i++)
		{
			String name = ImageUtils.getWritableImageCommonName(formats.get(i));
			formatButtons[i] = new JToggleButton(name);
			// The action command holds the fully qualified class name, while the button text shows
			// the common name.
			formatButtons[i].setActionCommand((formats.get(i)).getName());
			formatButtons[i].setMargin(ComponentUtils.SMALL_INSETS);
			formatButtons[i].setToolTipText("Convert images to " + name + " format");
			bg.add(formatButtons[i]);
			GridBagConstrainer.constrain(buttonPanel,
										 formatButtons[i],
										 GridBagConstraints.RELATIVE, 0, 1, 1,
										 GridBagConstraints.NONE,
										 GridBagConstraints.WEST,
										 0.0, 0.0,
										 0, 1, 0, 1);
		}
		this.formatButtons[0].setSelected(true); // select the first button as the default

		// add the anonymise check box to the button panel
		this.anonymiseCheckBox.setToolTipText("Select to anonymise the patient name");
		GridBagConstrainer.constrain(buttonPanel,
									 this.anonymiseCheckBox,
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.EAST,
									 0.0, 0.0,
									 0, 2, 0, 0);

		// add action listeners
		ConverterModeToggleListener listener = new ConverterModeToggleListener(this);
		saveToDiskButton.addActionListener(listener);
		loadResultButton.addActionListener(listener);
		retrieveButton.addActionListener(new ConverterConvertActionListener(this));

		// Sets the retrieve button's label before pack(), so the layout is sized for the initial
		// mode.
		updateRetrieveButton();
		pack();

		// With a displayer the frame goes to the top-left corner of the screen; standalone, it is
		// centred.
		if (imageDisplayer != null)
		{
			this.setLocation(0, 0);
		}
		else
		{
			// position the frame centrally
			FrameUtils.centreComponent(this, (JFrame) null);
		}
		FrameUtils.makeFullyVisible(this);
	}

	/**
	 * Unlike Bruker2DicomFrame, every selected file is returned without filtering.
	 */
	File[] getSourceFiles()
	{
		// all the selected source files
		return this.fileSelectionPanel.getFiles();
	}

	/**
	 * Lets the user choose a DICOMDIR file and builds the image tree from it in a background thread.
	 */
	final void scanDicomdir()
	{
		// Shares the one-build-at-a-time rule with doIt(), so a DICOMDIR scan and a file scan
		// cannot overlap.
		if (this.treeBuildWorker != null &&
			!this.treeBuildWorker.isDone())
		{
			// oops - tree build is already in progress - abort
			JOptionPane.showMessageDialog(this,
										  "A tree build is already in progress.",
										  "Scan for Images Not Possible",
										  JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Falls back to the working directory when no DICOMDIR folder is remembered or the
		// remembered one no longer exists.
		if (this.lastDicomdirDir == null ||
			!this.lastDicomdirDir.exists())
			this.lastDicomdirDir = new File(System.getProperty("user.dir"));

		// Cancelling the chooser changes nothing but the status line.
		DicomScanFileChooser fileChooser = new DicomScanFileChooser(this.lastDicomdirDir);
		if (fileChooser.showDialog(this,
								   "Scan DICOMDIR for images") == JFileChooser.APPROVE_OPTION)
		{
			File dicomdir = fileChooser.getSelectedFile();

			try
			{
				// The worker is built before the tree is replaced, so a rejected DICOMDIR leaves
				// the current tree in place.
				this.treeBuildWorker = new DicomdirTreeBuildWorker(this, dicomdir);

				// make a root node for the tree
				this.rootNode = new DefaultMutableTreeNode("All studies");
				this.tree = new ImageTree(this.rootNode);
				this.retrieveButton.setEnabled(false);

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
		else
			this.showStatus("cancelled");
	}

	/**
	 * Overrides the doIt() method in ConvertBaseFrame.
	 * This method builds the file tree.
	 */
	@Override
	public void doIt()
	{
		try
		{
			if (this.treeBuildWorker != null &&
				!this.treeBuildWorker.isDone())
			{
				// oops - tree build is already in progress - abort
				JOptionPane.showMessageDialog(this,
											  "A tree build is already in progress.",
											  "Scan for Images Not Possible",
											  JOptionPane.WARNING_MESSAGE);
				return;
			}

			// The worker is created before the tree is replaced. If its constructor throws, the
			// current root node and tree stay as they were.
			this.treeBuildWorker = new TreeBuildWorker(this);

			// make a root node for the tree
			this.rootNode = new DefaultMutableTreeNode("All studies");
			this.tree = new ImageTree(this.rootNode);
			this.retrieveButton.setEnabled(false);

			// Renderer tooltips appear only once the tree is registered with the shared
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
	 * Returns whether the patient name should be anonymised.
	 */
	@Override
	public boolean isRetrieveEnabled()
	{
		// Follows the anonymise check box at the moment of the call.
		return this.anonymiseCheckBox.isSelected();
	}

	/**
	 * Expands the built tree and reports the number of studies found.
	 */
	void chooseDataDirectory()
	{
		// Each root child is one study. With none, the tree stays collapsed and no selection
		// listener is attached, so retrieve stays disabled. A count of 1 gives "1 study found" and
		// 3 gives "3 studies found".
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

			this.tree.addTreeSelectionListener(new ConverterTreeSelectionUpdater(this));
		}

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
		if (this.saveToDiskButton.isSelected())
		{
			this.retrieveButton.setText("Convert Selected");
			this.retrieveButton.setToolTipText("Click to convert all the selected scans");
			// Save mode needs only some selected path, at any level.
			this.retrieveButton.setEnabled(this.getSelectedCount() > 0);
		}
		else
		{
			this.retrieveButton.setText("Import Selected");
			this.retrieveButton.setToolTipText("Click to import the selected scan");
			// if all the selected nodes come from the same study,
			// enable button:
			List nodes = this.getSelectedLeaves();
			// Load mode needs every selected leaf to share one grandparent, the study node. Leaves
			// from two series of one study enable the button; leaves from two studies disable it
			// at the first mismatch; no selection disables it.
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
		// Returns zero before the first scan and for an empty selection, where getSelectionPaths
		// returns null. A selected study node counts as one path.
		if (this.tree != null)
		{
			TreePath[] selectedPaths = this.tree.getSelectionPaths();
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
		// The DICOMDIR scan is blocked while an action runs, and readyCursors enables it again.
		this.dicomdirButton.setEnabled(false);
	}

	/**
	 * Sets the ready cursors after an action is completed.
	 */
	@Override
	public void readyCursors()
	{
		super.readyCursors();
		this.dicomdirButton.setEnabled(true);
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
		if (statusMessage != null)
		{
			// A null message leaves only the prefix.
			this.statusText.setText("Converter: " + statusMessage);
		}
		else
		{
			this.statusText.setText("Converter:");
		}
	}

	/**
	 * Shows or hides the frame.
	 * <p>
	 * Overrides the super method, in order to define what happens when the frame is hidden (closed).
	 * This is an abort of the tree building if it is not complete.
	 */
	@Override
    public void setVisible(boolean visible)
	{
		if (!visible)
		{
			// cancel(false) lets the build thread run on uninterrupted. The cancelled worker then
			// counts as done, so a new scan is allowed once the frame is shown again.
			if (this.treeBuildWorker != null &&
				!this.treeBuildWorker.isDone())
				this.treeBuildWorker.cancel(false);
			else
				this.treeBuildWorker = null;
		}
		super.setVisible(visible);
	}
}
