package com.velsavia.apps.convert;

import com.velsavia.display.ImageViewer;
import com.velsavia.importer.SeriesTree;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.UIScaling;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The base GUI for the Converter application, and the QueryRetrieve application.
 */
@SuppressWarnings("serial")
public abstract class ConvertBaseFrame extends ImageOrganiserFrame {

  private static final String PREFERENCES_LABEL = "Preferences ...";
  private static final String STORAGE_DIR_LABEL = "Image Storage Directory ...";
  private static final String LOGGING_LABEL = "Logging ...";
  // preferred size for the series selection panel
  private static final Dimension PANEL_SIZE = UIScaling.scaleDimension(new Dimension(400, 200));
  /**
   * The menu bar.
   */
  JMenuBar menuBar = new JMenuBar();
  /**
   * The configuration menu.
   */
  JMenu configureMenu = new JMenu("Configure");
  /**
   * The retrieve panel.
   */
  JPanel retrievePanel = new JPanel(new GridBagLayout());
  /**
   * The panel containing the retrieve button.
   */
  JPanel buttonPanel = new JPanel(new GridBagLayout());
  /**
   * The button to retrieve selected images.
   */
  JButton retrieveButton = new JButton();
  /**
   * The panel containing the series tree.
   */
  JPanel treePanel = new JPanel();
  /**
   * The series selection tree.
   */
  SeriesTree tree;
  /**
   * The scrolling pane for the series tree.
   */
  JScrollPane treeScrollPane = new JScrollPane();
  /**
   * The root node of the image tree.
   */
  DefaultMutableTreeNode rootNode;
  /**
   * The cell renderer for the tree.
   */
  TreeCellRenderer cellRenderer = new SeriesTreeCellRenderer();
  /**
   * The base directory where images will be stored.
   */
  File dataDirectory;
  /**
   * If non-null, logging is enabled; this is the log file to log to.
   */
  public File logFile;

  /**
   * Stores the viewer in the inherited field. The Done/Exit label is chosen only once, in
   * layoutComponents during construction, so calling this later does not relabel that button.
   */
  public void setImageDisplayer(final ImageViewer imageDisplayer) {
    this.imageDisplayer = imageDisplayer;
  }

  /**
   * Set the data storage directory.
   *
   * @param dataDir The data storage directory.
   */
  public void setDataDirectory(final File dataDir) {
    // Unlike the constructor and chooseDataDirectory, this does not check that the directory
    // exists or is writable. Whatever is passed becomes the storage directory.
    this.dataDirectory = dataDir;
  }

  /**
   * Lay out the Dialog controls.
   */
  private void layoutComponents() {
    // Configure menu bar
    // -----------------
    Container contentPane = this.getContentPane();
    // Every row below is added with gridy RELATIVE. The rows therefore stack top to bottom in the
    // order the constrain calls are made, and reordering those calls reorders the window.
    contentPane.setLayout(new GridBagLayout());
    JMenuItem storeDirMenuItem = new JMenuItem(STORAGE_DIR_LABEL);
    storeDirMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        chooseDataDirectory();
      }
    });
    this.configureMenu.add(storeDirMenuItem);
    JMenuItem loggingMenuItem = new JMenuItem(LOGGING_LABEL);
    loggingMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        toggleLogging();
      }
    });
    this.configureMenu.add(loggingMenuItem);
    JMenuItem preferencesMenuItem = new JMenuItem(PREFERENCES_LABEL);
    preferencesMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        showPreferences();
      }
    });
    this.configureMenu.add(preferencesMenuItem);
    this.menuBar.add(this.configureMenu);
    this.setJMenuBar(this.menuBar);
    // The button reads "Done" when a viewer is attached and "Exit" when the frame runs on its own.
    DoneButton doneButton = new DoneButton(this);
    if (this.imageDisplayer != null)
      doneButton.setText("Done");
    else
      doneButton.setText("Exit");
    this.doItButton.setText("Query");
    this.doItButton.setToolTipText("Query the remote DICOM server");
    // The Query button keeps its label and tooltip but is taken out of the bottom panel, so it is
    // not shown in that row.
    this.bottomPanel.remove(this.doItButton);
    doneButton.setToolTipText("Finish with Query/Retrieve");

    // Retrieval starts disabled and has to be enabled elsewhere.
    this.retrieveButton.setEnabled(false);
    this.retrieveButton.setMargin(ComponentUtils.NULL_INSETS);
    this.retrieveButton.setToolTipText("Click to retrieve all the selected scans");
    GridBagConstrainer.constrain(this.buttonPanel,
                                 this.retrieveButton,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    // The filler takes all the spare horizontal weight. This keeps the retrieve button at its
    // natural size against the left edge.
    GridBagConstrainer.constrain(this.buttonPanel,
                                 new JPanel(), // empty filler panel
                                 1, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // Tree panel
    // ----------
    this.treePanel.setLayout(new GridBagLayout());
    // The scaled preferred size gives the tree a usable height before any series are loaded.
    this.treePanel.setPreferredSize(PANEL_SIZE);
    GridBagConstrainer.constrain(this.treePanel,
                                 this.treeScrollPane,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                 1.0, 1.0,
                                 0, 0, 0, 0);

    // Overall layout
    // --------------
    GridBagConstrainer.constrain(contentPane,
                                 this.outputPanel,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    // Rows from the top: output panel, retrieve panel, button row, tree panel, bottom panel.
    GridBagConstrainer.constrain(contentPane,
                                 this.retrievePanel,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(contentPane,
                                 this.buttonPanel,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    // This is the only row with vertical weight, so the tree absorbs all extra height when the
    // window is resized.
    GridBagConstrainer.constrain(contentPane,
                                 this.treePanel,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                 1.0, 1.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(contentPane,
                                 this.bottomPanel,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTHWEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
  }

  /**
   * Get the leaf nodes under those nodes in the selection panel which are currently selected.
   *
   * @return the list of leaf nodes under the current selection, or null if nothing is selected.
   */
  List<DefaultMutableTreeNode> getSelectedLeaves() {
    // Returns null, not an empty list, when there is no tree yet or nothing is selected. Callers
    // must test for null.
    List<DefaultMutableTreeNode> leafList = null;
    if (this.tree != null) {
      TreePath[] paths = this.tree.getSelectionPaths();
      if (paths != null) {
        leafList = new LinkedList<DefaultMutableTreeNode>();
        for (TreePath p : paths) {
          // Overlapping selections are not de-duplicated. Selecting a study and one of its series
          // returns that series' leaf twice.
          leafList.addAll(this.collectLeaves((DefaultMutableTreeNode) p.getLastPathComponent()));
        }
      }
    }
    return leafList;
  }

  /**
   * Code for collecting the leaf scans below a tree node in the series selection list.
   * This method is called recursively.
   *
   * @param node the node to start from.  If this node is a leaf, it just is returned in the list.
   *             Otherwise the leaves below its children will be added to the list.
   * @return the list of leaves.
   */
  private List<DefaultMutableTreeNode> collectLeaves(final DefaultMutableTreeNode node) {
    // Recurses once per tree level. DefaultMutableTreeNode.isLeaf is true for any childless node,
    // so a patient or study node with no children is returned as if it were a scan.
    List<DefaultMutableTreeNode> leafList = new LinkedList<DefaultMutableTreeNode>();
    if (node.isLeaf()) {
      // it's a scan, so add it to the list
      leafList.add(node);
    } else { // it's not a scan - i.e. a top level node, like a patient or study
      int nChildren = node.getChildCount();
      for (int child = 0; child < nChildren; child++) {
        leafList.addAll(this.collectLeaves((DefaultMutableTreeNode) node.getChildAt(child)));
      }
    }
    return leafList;
  }

  /**
   * Callback for choosing a new data storage directory.
   */
  private void chooseDataDirectory() {
    JFileChooser chooser = new JFileChooser();
    // set up for choosing directories
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // showDialog is called with null approve text, so the custom "Select directory" text set here
    // is what the dialog shows.
    chooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
    chooser.setApproveButtonText("Select directory");
    // The chooser opens at the current storage directory.
    chooser.setCurrentDirectory(this.dataDirectory);
    chooser.setDialogTitle("Select a new data storage directory");
    int status = chooser.showDialog(this, null);

    if (status == JFileChooser.APPROVE_OPTION) {
      File result = chooser.getSelectedFile();
      // A missing directory is created, including any missing parents, before the checks below.
      if (!result.exists())
        if (!result.mkdirs())
          this.showError("could not create new data directory");

      // Re-tested after the creation attempt. A directory that still does not exist, or is not
      // writable, leaves dataDirectory unchanged.
      if (!result.exists()) {
        this.showError("could not create new data directory");
      } else if (!result.canWrite()) {
        this.showError("new data storage directory is not writable");
        this.showStatus("new data storage directory not selected");
      } else {
        this.dataDirectory = result;
        // save the new data directory in user preferences
        Preferences appPreferences;
        if (this instanceof ConverterFrame)
          appPreferences = Preferences.userRoot().node("/com/velsavia/apps/dicom/QueryRetrieve");
        else
          appPreferences = Preferences.userRoot().node(Converter.PREFERENCES_NODE);
        // The path is written to user preferences under the key "dataDirectory", so the choice
        // persists between sessions.
        appPreferences.put("dataDirectory", result.getPath());
        this.showStatus("images will be stored in " + result);
      }
    } else
      this.showStatus("cancelled");
  }

  /**
   * Method for toggling logging on and off.
   */
  void toggleLogging() {
    // A null logFile is the only marker that logging is off.
    if (this.logFile == null) {
      // we are not logging so look for a new log file to log to
      this.selectLogFile();
    } else {
      // we are logging so warn user and ask if they want to turn logging off or select a new log file
      String[] options = {"Turn off logging", "Select a new log file", "Cancel"};
      int option = JOptionPane.showOptionDialog(this,
                                                "What do you want to do?",
                                                "Logging is enabled",
                                                JOptionPane.YES_NO_CANCEL_OPTION,
                                                JOptionPane.QUESTION_MESSAGE,
                                                null,
                                                options,
                                                options[0]);
      // The return value is the index into options. 0 (YES_OPTION) is "Turn off logging" and 1
      // (NO_OPTION) is "Select a new log file". "Cancel" (2) and closing the dialog
      // (CLOSED_OPTION, -1) both reach the else branch. Reordering the options array changes what
      // each answer does.
      if (option == JOptionPane.YES_OPTION) {
        // disable logging
        this.logFile = null;
        this.showStatus("logging disabled");
      } else if (option == JOptionPane.NO_OPTION) {
        // select a new log file to log to
        this.selectLogFile();
      } else
        this.showStatus("cancelled");
    }
  }

  /**
   * Callback for selecting a log file to log to.
   */
  private void selectLogFile() {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Log file chooser");
    chooser.setApproveButtonText("Select log file");
    chooser.setApproveButtonToolTipText("Click to chooser the selected file");
    int status = chooser.showOpenDialog(this);
    if (status == JFileChooser.APPROVE_OPTION) {
      File selectedFile = chooser.getSelectedFile();
      try {
        // The canonical path itself is not used. The call only rejects a path that cannot be
        // resolved, before any existing log setting is touched.
        String ignored = selectedFile.getCanonicalPath();
      } catch (IOException ioe) {
        this.showError("invalid log file: " + ioe.getMessage());
        this.showStatus("invalid log file");
        return;
      }
      if (selectedFile.exists()) { // log file exists
        // Only a Yes answer whose delete fails aborts the change. Answering No keeps the existing
        // file on disk and still selects it as the log file.
        status = JOptionPane.showConfirmDialog(this, "Log file already exists. Overwrite it?", "File exists",
                                               JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (status == JOptionPane.YES_OPTION && !selectedFile.delete()) { // overwrite the file
          // On this path logFile has not been changed yet, so the message reflects whether logging
          // was already on.
          this.showError("log file could not be overwritten " + (this.logFile == null ?
              "logging not enabled" : "log file not changed"));
          this.showStatus("log file could not be overwritten");
          return;
        }
      }
      this.logFile = selectedFile;
      try {
        // createNewFile returns false without throwing when the file already exists, so a kept
        // existing file does not raise an error here.
        this.logFile.createNewFile();
      } catch (IOException ioe) {
        this.showError("could not create log file " + this.logFile.getName());
        this.showStatus("could not create log file");
        return;
      }
      this.showStatus("logging started to " + selectedFile);
    } else {
      this.showStatus("cancelled");
    }
  }

  /**
   * Returns whether retrieval is enabled.
   *
   * @return true if retrieval is enabled.
   */
  public abstract boolean isRetrieveEnabled();

  /**
   * Returns the tree root node.
   *
   * @return the root node of the tree.
   */
  public DefaultMutableTreeNode getRootNode() {
    return this.rootNode;
  }

  /**
   * Returns the series selection tree.
   *
   * @return the series selection tree.
   */
  public SeriesTree getTree() {
    return this.tree;
  }

  /**
   * Show the preferences dialog.
   */
  private void showPreferences() {
    // A new dialog is built on each request.
    PreferencesDialog2 dialog = new PreferencesDialog2(this);
    dialog.setVisible(true);
  }

  /**
   * Callback to freeze GUI to show we are busy.
   */
  @Override
  public void busyCursors() {
    // The superclass handles the cursors first. The tree panel is then disabled so the selection
    // cannot change while the frame is busy.
    super.busyCursors();
    this.treePanel.setEnabled(false);
  }

  /**
   * Callback to return GUI cursors to normal.
   */
  @Override
  public void readyCursors() {
    // Reverses busyCursors in the same order.
    super.readyCursors();
    this.treePanel.setEnabled(true);
  }

  /**
   * Construct a ConvertBaseFrame.
   *
   * @param displayer    the image displayer, or null.
   * @param progName     the program name.
   * @param dataStoreDir the data store directory
   */
  ConvertBaseFrame(final ImageViewer displayer, final String progName, final File dataStoreDir) {
    //noinspection ConstantConditions
    super(displayer, progName, true, null);

    // dataStoreDir must not be null. A path that is missing or is not a directory falls back to
    // the current working directory; writability is not checked here.
    if (!dataStoreDir.exists() || !dataStoreDir.isDirectory())
      this.dataDirectory = new File(System.getProperty("user.dir"));
    else
      this.dataDirectory = dataStoreDir;

    // These fields must be set before layoutComponents runs. imageDisplayer has already been set
    // by the superclass constructor, so the Done/Exit choice can use it.
    this.rootNode = null;
    this.tree = null;
    this.logFile = null;

    // Must stay last, because the layout reads imageDisplayer and the other fields set above.
    this.layoutComponents();
  }
}
