package com.velsavia.dicom.db;

import com.velsavia.apps.convert.SeriesTreeCellRenderer;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomException;
import com.velsavia.tree.B0Smoothness;
import com.velsavia.importer.Patient;
import com.velsavia.importer.SeriesNodeInfo;
import com.velsavia.tree.TreeEntry;
import com.velsavia.util.Beep;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.UIScaling;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The main window of the Database Manager.
 * <p>
 * It shows the database configuration, allows the database to be searched, and allows the
 * search results to be assigned to clinical trials, edited, deleted or undeleted.
 */
public final class DatabaseManagerFrame extends JFrame implements MessageShower
{
    /**
     * The default size of the tree panel.
     */
    private final static Dimension defaultSize = new Dimension(400, 200);

    /**
     * The default size of the tree panel, scaled according to the user's preferences.
     */
    private final static Dimension scaledSize = UIScaling.scaleDimension(defaultSize);

    /**
     * The display for the name of the database.
     */
    private final JLabel databaseNameLabel = new JLabel();

    /**
     * The display for the directory of the database.
     */
    private final JLabel databaseDirLabel = new JLabel();

    /**
     * The display for the port of the database.
     */
    private final JLabel databasePortLabel = new JLabel();

    /**
     * The display for the Image directory of the database.
     */
    private final JLabel imageDirLabel = new JLabel();

    /**
     * The panel containing the search parameters.
     */
    final SearchPanel searchPanel;

    /**
     * The search button.
     */
    private final JButton searchButton = new JButton("Search");

    /**
     * The panel to show the tree.
     */
    JPanel treePanel = new JPanel();

    /**
     * The Button that assigns the selected items to a trial.
     */
    final JButton assignButton = new JButton("Assign Selected to Trial");

    /**
     * The Button to delete or undelete selected studies/series.
     */
    final JButton deleteButton = new JButton("Delete Selected");

    /**
     * The status field.
     */
    private JTextField statusField = new JTextField();

    /**
     * The Done button.
     */
    private final DoneButton doneButton;

    /**
     * The tree to display the results in.
     */
    B0Smoothness studyTree = null;

    /**
     * The scroll pane for the tree.
     */
    JScrollPane treeScrollPane = new JScrollPane();

    /**
     * The root node of the tree.
     */
    DefaultMutableTreeNode rootNode = null;

    /**
     * The Renderer for items in the tree.
     */
    transient TreeCellRenderer treeCellRenderer = new SeriesTreeCellRenderer();

    /**
     * Controls whether or not items flagged as deleted should be included in the search.
     */
    private JCheckBox includeDeletedCheckBox = new JCheckBox("Include deleted items");

    /**
     * Set once this Frame has been hidden.
     */
    boolean closed = false;

    /**
     * Static reference to the singleton instance of this Frame.
     */
    private static DatabaseManagerFrame instance = null;

    /**
     * The search worker.
     */
    private SearchTask searchWorker = null;

    /**
     * The delete or undelete worker.
     */
    private ImageModificationTask modifyWorker = null;

    /**
     * Where to send log output.
     */
    final PrintStream logStream;

    /**
     * Get the Database Manager Frame. Creates the Frame instance if it does not already exist.
     *
     * @param logStream where to send log output.
     * @return the singleton Frame instance
     */
    public static DatabaseManagerFrame getInstance(PrintStream logStream)
    {
        // The singleton is created lazily with no synchronisation, so this should only be called
        // on the Swing event thread. The log stream is used only on the first call, and later
        // arguments are ignored.
        if (instance == null)
            instance = new DatabaseManagerFrame(logStream);

        return instance;
    }

    /**
     * Construct the Database Manager Frame.
     *
     * @param logStream where to send log output.
     */
    private DatabaseManagerFrame(PrintStream logStream)
    {
        super("Database Manager");
        this.includeDeletedCheckBox.setToolTipText("<html>Select if you want to show items that have<br>been deleted from the database");
        this.setIconImages(AppIcons.getImages());

        // This must be set before getDatabase is called below, because getDatabase passes
        // this.logStream to the connector.
        this.logStream = logStream;

        DatabaseConnector connector = getDatabase();
        this.databaseNameLabel.setText(connector.databaseName);
        this.databaseDirLabel.setText(connector.databaseDir.toString());
        this.databasePortLabel.setText(Integer.toString(connector.port));
        this.imageDirLabel.setText(connector.imageDir.toString());

        // setup the search section of the Frame
        this.searchPanel = new SearchPanel(this, true);

        // layoutComponents uses searchPanel and doneButton, so both must be created before it
        // runs.
        this.doneButton = new DoneButton(this);

        this.layoutComponents();
        // The frame is packed before it is centred, so its final size is known when centring.
        this.pack();
        FrameUtils.centreComponent(this, (JFrame) null);   // centre the frame on the screen

        this.showStatus("ready");

    } // constructor

    /**
     * Lay out the components in this Frame.
     */
    private void layoutComponents()
    {
        // set up the main menu
        JMenuBar menuBar = new JMenuBar();

        // Create the Images menu
        final JMenu imagesMenu = new JMenu("Images");
        imagesMenu.setMnemonic(KeyEvent.VK_I);
        JMenuItem item;
        item = new JMenuItem("Import images ...");
        item.setMnemonic(KeyEvent.VK_I);
        item.setToolTipText("Directly import images to the database");
        item.addActionListener(new ImportImagesAction(this));
        imagesMenu.add(item);

        // create the ClinicalTrial Menu
        final JMenu ClinicalTrialMenu = new JMenu("Clinical Trial");
        ClinicalTrialMenu.setMnemonic(KeyEvent.VK_C);
        item = new JMenuItem("New trial ...");
        item.setMnemonic(KeyEvent.VK_I);
        item.addActionListener(new NewTrialAction(this));
        ClinicalTrialMenu.add(item);
        item = new JMenuItem("Edit trial ...");
        item.setMnemonic(KeyEvent.VK_E);
        item.addActionListener(new EditTrialAction(this));
        ClinicalTrialMenu.add(item);
        item = new JMenuItem("Manage trial time points...");
        item.setMnemonic(KeyEvent.VK_M);
        item.addActionListener(new ManageTimePointsAction(this));
        ClinicalTrialMenu.add(item);
        item = new JMenuItem("Manage trial sites...");
        item.setMnemonic(KeyEvent.VK_S);
        item.addActionListener(new ManageSitesAction(this));
        ClinicalTrialMenu.add(item);
        item = new JMenuItem("Manage trial series...");
        item.setMnemonic(KeyEvent.VK_E);
        item.addActionListener(new ManageSeriesAction(this));
        ClinicalTrialMenu.add(item);
        ClinicalTrialMenu.addSeparator();
        item = new JMenuItem("Delete trial ...");
        item.setMnemonic(KeyEvent.VK_D);
        item.addActionListener(new DeleteTrialAction(this));
        ClinicalTrialMenu.add(item);
        item = new JMenuItem("Delete sponsor ...");
        item.setMnemonic(KeyEvent.VK_D);
        item.addActionListener(new DeleteSponsorAction(this));
        ClinicalTrialMenu.add(item);

        // create the maintenance menu
        final JMenu maintenanceMenu = new JMenu("Maintenance");
        maintenanceMenu.setMnemonic(KeyEvent.VK_M);
        item = new JMenuItem("Undelete all");
        item.setMnemonic(KeyEvent.VK_U);
        item.setToolTipText("Undelete all deleted images in the database");
        item.addActionListener(new UndeleteAllAction(this));
        maintenanceMenu.add(item);
        item = new JMenuItem("Purge database");
        item.setMnemonic(KeyEvent.VK_P);
        item.setToolTipText("Purge (permanently delete) images from the database");
        item.addActionListener(new PurgeDatabaseAction(this));
        maintenanceMenu.add(item);

        menuBar.add(imagesMenu);
        menuBar.add(ClinicalTrialMenu);
        menuBar.add(maintenanceMenu);

        this.setJMenuBar(menuBar);

        // setup the buttons etc.
        this.doneButton.setText("Exit");
        this.doneButton.setToolTipText("Exit DB Manager");
        this.searchButton.setMargin(new Insets(0, 0, 0, 0));
        this.searchButton.setToolTipText("Search the database");
        this.searchButton.addActionListener(new SearchAction(this));
        this.doneButton.setToolTipText("Finish with Database Manager");
        this.deleteButton.setMargin(new Insets(0, 0, 0, 0));
        // Delete and Assign start disabled. initTree disables them again for each new result tree.
        this.deleteButton.setEnabled(false);
        this.deleteButton.setMargin(new Insets(0, 0, 0, 0));
        deleteButton.setToolTipText("Delete all the selected items");
        deleteButton.addActionListener(new DeleteSelectedAction(this));
        this.assignButton.setMargin(new Insets(0, 0, 0, 0));
        this.assignButton.setEnabled(false);
        this.assignButton.setMargin(new Insets(0, 0, 0, 0));
        this.assignButton.setToolTipText("Assign the selected items to a Clinical Trial");
        assignButton.addActionListener(new AssignSelectedAction(this));

        // lay out the database info panel
        JPanel infoPanel = new JPanel(new GridBagLayout());
        infoPanel.setBorder(new TitledBorder("Database configuration"));
        int gridy = 0;
        GridBagConstrainer.constrain(infoPanel, new JLabel("Database name: "), 0, gridy, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(infoPanel, this.databaseNameLabel, 1, gridy++, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(infoPanel, new JLabel("Database directory: "), 0, gridy, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(infoPanel, this.databaseDirLabel, 1, gridy++, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(infoPanel, new JLabel("Database port: "), 0, gridy, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(infoPanel, this.databasePortLabel, 1, gridy++, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(infoPanel, new JLabel("Image storage directory: "), 0, gridy, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(infoPanel, this.imageDirLabel, 1, gridy++, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

        JPanel includePanel = new JPanel(new GridBagLayout());
        gridy = 0;
        GridBagConstrainer.constrain(includePanel, this.includeDeletedCheckBox, 0, gridy,
                1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        // This empty filler takes the spare width and pushes the search button to the right edge.
        GridBagConstrainer.constrain(includePanel, new JPanel(), 1, gridy,
                1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(includePanel, this.searchButton, 2, gridy++,
                1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0,
                0, 0, 0, 2);

        // lay out the left panel
        JPanel leftPanel = new JPanel(new GridBagLayout());
        gridy = 0;
        GridBagConstrainer.constrain(leftPanel, infoPanel, 0, gridy++, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0.0, 1.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(leftPanel, this.searchPanel, 0, gridy++,
                1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(leftPanel, includePanel, 0, gridy++,
                1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0, 0, 0, 0, 0);

        // layout the button panel
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstrainer.constrain(buttonPanel, this.assignButton, 0, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 10);
        GridBagConstrainer.constrain(buttonPanel, this.deleteButton, GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 10);
        // This filler takes the spare width so that the two buttons stay at the left.
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

        // populate the tree panel
        this.treePanel.setLayout(new GridBagLayout());
        // The scroll pane is empty when the frame is packed. This preferred size sets the initial
        // height of the results area.
        this.treePanel.setPreferredSize(scaledSize);
        GridBagConstrainer.constrain(this.treePanel, this.treeScrollPane, 0, 0, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);

        // construct the status bar panel
        JPanel statusPanel = new JPanel(new GridBagLayout());
        GridBagConstrainer.constrain(statusPanel, this.statusField, 0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(statusPanel, this.doneButton, GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);

        // lay out the outer panel
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(contentPane, leftPanel, 0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, buttonPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
        // Only the tree panel has vertical weight, so it alone grows when the window is made
        // taller.
        GridBagConstrainer.constrain(contentPane, this.treePanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST, 1.0, 1.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, statusPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
    } // layoutComponents

    /**
     * Get the database configuration.
     *
     * @return the database configuration
     */
    DatabaseConnector getDatabase()
    {
        return DatabaseConnector.getInstance(this.logStream);
    } // getDatabase()

    /**
     * Returns the state of the Include deleted items checkbox in this Frame.
     *
     * @return true if deleted items should be included in the results
     * in this window.
     */
    boolean isIncludeDeleted()
    {
        return this.includeDeletedCheckBox.isSelected();
    }

    /**
     * Show a status message in the status field.
     *
     * @param message the message to show.
     */
    @Override
    public void showStatus(String message)
    {
        // A null message leaves just the "DB: " prefix.
        if (message != null)
            this.statusField.setText("DB: " + message);
        else
            this.statusField.setText("DB: ");
    } // showStatus()

    /**
     * Start a search for images according to the search criteria supplied.
     * <p>
     * Starts a background process to do the search on the database.
     */
    final void startSearch()
    {
        try
        {
            // Only one search runs at a time. A worker that has finished, or one that has never
            // been created, allows a new search.
            if ((this.searchWorker != null) && !this.searchWorker.isDone())
            {
                JOptionPane.showMessageDialog(this,
                        "A search is already in progress.",
                        "Search Not Possible",
                        JOptionPane.WARNING_MESSAGE);
            }
            else
            {
                // The task is built before the tree is cleared. If the constructor throws, the
                // previous results stay on screen.
                this.searchWorker = new SearchTask(this);
                // The tree must be replaced before execute so that the worker adds its results to
                // the new rootNode.
                this.initTree();
                this.searchWorker.execute();
                this.showStatus("search in progress ...");
            }
        } catch (InvalidArgumentException iae)
        {
            this.showError(iae.getMessage());
        } catch (DicomException de)
        {
            this.showError(de.getMessage());
        } catch (InstantiationException ie)
        {
            this.showError(ie.getMessage());
        }
    } // startSearch()

    /**
     * Find the node for a Study on the tree.
     *
     * @param dcmObject the newly-read study to find a node for.
     * @param deleted   if this study is deleted.
     * @return the node that corresponds to the study, or null.
     */
    TreeEntry findStudyNode(DCMObject dcmObject, boolean deleted)
    {
        Patient newStudyInfo = new Patient(dcmObject, deleted);
        TreeEntry newStudyNode = new TreeEntry(newStudyInfo, TreeEntry.DEFAULT_KIND);

        // A new candidate node is built on every call. The returned node is what the tree holds
        // after the lookup.
        return (TreeEntry) B0Smoothness.findOrAddNode(this.rootNode, newStudyNode);

    } // findStudyNode()

    /**
     * Find a series on the tree.
     * <p>
     * The series must be contained within the study.
     * <p>
     * If the study node is not found, return null.
     *
     * @param dcmObject the newly-read study/series to try to find.
     * @param deleted   if this series is deleted.
     * @return the node that corresponds to the series, or null if the study was not found.
     */
    TreeEntry findSeriesNode(DCMObject dcmObject, boolean deleted)
    {
        // first, find the study
        TreeEntry studyNode = this.findStudyNode(dcmObject, false); // find the node or return null
        if (studyNode != null)
        {
            SeriesNodeInfo newSeriesInfo = new SeriesNodeInfo(dcmObject, deleted);
            // The series info is initialised before it is wrapped, so the node compared in the
            // tree is fully set up.
            newSeriesInfo.initialise();
            TreeEntry newSeriesNode = new TreeEntry(newSeriesInfo, TreeEntry.DEFAULT_KIND);

            return (TreeEntry) B0Smoothness.findOrAddNode(studyNode, newSeriesNode);
        } else
            return null;

    } // findSeriesNode()

    /**
     * Remove any studies from the tree that have no series.
     */
    void removeEmptyStudies()
    {
        // Counts down so that removing child i does not shift the children still to be visited.
        // For example, with children 0..3 where 1 and 2 are empty, removing 2 and then 1 leaves
        // the indices of 0 and 3 valid. rootNode must already exist, so initTree must have run.
        for (int i = this.rootNode.getChildCount() - 1; i >= 0; i--)
        {
            DefaultMutableTreeNode studyNode = (DefaultMutableTreeNode) this.rootNode.getChildAt(i);

            if (studyNode.getChildCount() == 0)
                this.rootNode.remove(i);
        }
    } // removeEmptyStudies()

    /**
     * Initialise the result tree.
     */
    private void initTree()
    {
        // A new root and tree are built on every call. The old tree, together with its listeners
        // and selection, is dropped with it.
        this.rootNode = new DefaultMutableTreeNode("All studies");
        this.studyTree = new B0Smoothness(this.rootNode, this);

        // set up mouse listener
        TreeMouseListener treeMouseListener = new TreeMouseListener(this);
        this.studyTree.addMouseListener(treeMouseListener);
        // The new tree has no selection, so the actions that need one start disabled.
        this.assignButton.setEnabled(false);
        this.deleteButton.setEnabled(false);

        // Register the tree with the ToolTipManager so that tool tips are shown
        ToolTipManager.sharedInstance().registerComponent(this.studyTree);

        // set up the tree renderer
        this.studyTree.setCellRenderer(this.treeCellRenderer);

        // add node click handler
        this.studyTree.addMouseListener(new TreeClickListener(this, this.studyTree));

        // set up the tree not to show the root node
        this.studyTree.setRootVisible(false);

        // stick the tree in the scroll pane
        this.treeScrollPane.setViewportView(this.studyTree);
    } // initTree()

    /**
     * Assign selected result items to a Clinical Trial.
     *
     * @param treePaths the selected items.
     */
    final void assignToTrial(TreePath[] treePaths)
    {
        try
        {
            // A null array means nothing is selected, and then no dialog is shown.
            if (treePaths != null) // if there are selected items to assign
            {
                // show the assign trial dialog
                AssignTrialDialog assignTrialDialog = new AssignTrialDialog(this, treePaths, TrialAction.ASSIGN_TRIAL);
                assignTrialDialog.setVisible(true);
            }
        } catch (InstantiationException ie)
        {
            this.showError(ie.getMessage());
        } catch (SQLException se)
        {
            this.showError(se.getMessage());
        }
    } // assignToTrial()


    /**
     * Start an operation on a set of studies.
     *
     * @param treePaths the studies to operate on.
     * @param task      the operation to carry out on the studies.
     */
    void runStudyTask(TreePath[] treePaths, TaskType task)
    {
        List<Patient> studies = this.getSelectedStudies(treePaths);
        // getSelectedStudies never returns null. When the paths are null, the list is empty.
        if (studies.size() > 0)
        {
            try
            {
                StudyActionTask studyTask = new StudyActionTask(this, studies, task);
                studyTask.execute();
            } catch (InvalidArgumentException iae)
            {
                this.showError(iae.getMessage());
            } catch (InstantiationException ie)
            {
                this.showError(ie.getMessage());
            }
        } else
            this.showStatus("no study/series selected");
    } // runStudyTask()

    /**
     * Assign a time point of their trial to a set of studies.
     *
     * @param treePaths the selected studies to assign the time point to.
     */
    void assignStudies(TreePath[] treePaths) throws InvalidArgumentException
    {
        List<Patient> studies = this.getSelectedStudies(treePaths); // get the selected studies

        if (studies.size() > 0)
        {
            Connection connection = null;
            try
            {
                DatabaseConnector database = this.getDatabase();
                connection = database.getConnection();

                // The first study must already belong to a trial. Its ID is the reference that all
                // the others are checked against.
                Integer trialID = database.getTrialID(connection, studies.get(0));
                if (trialID == null)
                    throw new InvalidArgumentException("Study has not been assigned to a Clinical Trial");

                // check that all the selected studies are assigned to the same trial
                for (int i = 1; i < studies.size(); i++)
                {
                    // Each later study must have a trial, and it must be the same one. For
                    // example, IDs 5, 5, 7 fail at the third study with the "different" message.
                    // The numbering in the message is one-based, so i = 1 is reported as "Study
                    // 2".
                    Integer thisTrialID = database.getTrialID(connection, studies.get(i));
                    if (thisTrialID == null)
                        throw new InvalidArgumentException("Study " + (i + 1) +
                                " has not been assigned to a Clinical Trial");
                    // Trial IDs are boxed Integers, so equals is required. Using == would compare
                    // references and could fail for equal values outside the Integer cache.
                    if (!thisTrialID.equals(trialID))
                        throw new InvalidArgumentException("These studies are assigned to " +
                                "different Clinical Trials");
                } // for each study

                // get a time point to assign
                TimePoint timePoint = TimePointDialogs.selectTimePoint(this, connection, trialID);

                this.startAssignment(studies, timePoint, TimePointDialogs.selectKinds(connection, trialID, timePoint));
            } catch (InstantiationException ie)
            {
                this.showError(ie.getMessage());
                ie.printStackTrace();
            } catch (SQLException se)
            {
                this.showError(se.getMessage());
            } finally
            {
                // The connection is closed whether the method succeeds or throws. A failure while
                // closing is ignored so that it cannot hide the original error.
                if (connection != null)
                    try
                    {
                        connection.close();
                    } catch (SQLException sqle)
                    {
                    }
            }
        } else
            this.showStatus("no study/series selected");

    } // assignStudies()

    /**
     * Start the asynchronous task of assigning selected studies to a time point.
     *
     * @param studies     the studies to assign a time point to.
     * @param timePoint   the time point to assign.
     * @param kindList    the value passed on to the assignment task together with the time point.
     * @throws InvalidArgumentException thrown by the assignment task.
     */
    private void startAssignment(List<Patient> studies, TimePoint timePoint, Integer kindList)
            throws InvalidArgumentException
    {
        new AssignTrialTask(this, studies, timePoint, kindList).execute();

    } // startAssignment()

    /**
     * Edit a set of studies.
     *
     * @param treePaths the selected studies to edit.
     */
    void editStudies(TreePath[] treePaths) throws InvalidArgumentException
    {
        List<Patient> studies = this.getSelectedStudies(treePaths);

        if (studies.size() > 0)
        {
            Connection connection = null;
            try
            {
                DatabaseConnector database = this.getDatabase();
                connection = database.getConnection();

                // The same trial rule applies as for assignment: the first study needs a trial,
                // and all the others must match it.
                Integer trialID = database.getTrialID(connection, studies.get(0));
                if (trialID == null)
                    throw new InvalidArgumentException("Study has not been assigned to a Clinical Trial");

                // check that all the selected studies are assigned to the same trial
                for (int i = 1; i < studies.size(); i++)
                {
                    Integer thisTrialID = database.getTrialID(connection, studies.get(i));
                    if (thisTrialID == null)
                        throw new InvalidArgumentException("Study " + (i + 1) +
                                " has not been assigned to a Clinical Trial");
                    if (!thisTrialID.equals(trialID))
                        throw new InvalidArgumentException("these studies are assigned to " +
                                "different Clinical Trials");
                }

                StudyTask task = StudyEditor.getTask(this, connection, trialID);
                // This resolves to the private overload taking a List and a StudyTask, not the
                // public one taking TreePath[] and TaskType.
                this.runStudyTask(studies, task);
            } catch (InstantiationException ie)
            {
                this.showError(ie.getMessage());
                ie.printStackTrace();
            } catch (SQLException se)
            {
                this.showError(se.getMessage());
                se.printStackTrace();
            } finally
            {
                if (connection != null)
                    try
                    {
                        connection.close();
                    } catch (SQLException sqle)
                    {
                    }
            }
        } else
            this.showStatus("no study/series selected");
    } // editStudies()

    /**
     * Start the asynchronous task of running a studyTask on the selected studies.
     *
     * @param studies the studies to edit.
     * @param task    the task to operate on the selected study items.
     * @throws InvalidArgumentException thrown by the edit task.
     */
    private void runStudyTask(List<Patient> studies, StudyTask task)
            throws InvalidArgumentException
    {
        new StudyEditTask(this, studies, task).execute();
    } // runStudyTask()

    /**
     * Edit a set of series.
     *
     * @param treePaths the paths to the selected series to edit.
     */
    void editSeries(TreePath[] treePaths) throws InvalidArgumentException
    {

        List<SeriesNodeInfo> series = this.getSelectedSeries(treePaths);
        if (series.size() > 0)
        {
            Connection connection = null;
            try
            {
                DatabaseConnector database = this.getDatabase();
                connection = database.getConnection();

                // The series must belong to a single trial. The first series sets the trial ID,
                // and each later one must match it.
                Integer trialID = database.getTrialID(connection, series.get(0));
                if (trialID == null)
                    throw new InvalidArgumentException("Series has not been assigned to " +
                            "a Clinical Trial");

                // check that all the selected series are assigned to the same trial
                for (int i = 1; i < series.size(); i++)
                {
                    Integer thisTrialID = database.getTrialID(connection, series.get(i));
                    if (thisTrialID == null)
                        throw new InvalidArgumentException("Series " + (i + 1) +
                                " has not been assigned to a Clinical Trial");
                    if (!thisTrialID.equals(trialID))
                        throw new InvalidArgumentException("These series are assigned to " +
                                "different Clinical Trials");
                }
                SeriesTask task = SeriesEditor.getTask(this, connection, trialID);
                this.runSeriesEdit(series, task);
            } catch (InstantiationException ie)
            {
                this.showError(ie.getMessage());
                ie.printStackTrace();
            } catch (SQLException se)
            {
                this.showError(se.getMessage());
                se.printStackTrace();
            } finally
            {
                if (connection != null)
                    try
                    {
                        connection.close();
                    } catch (SQLException sqle)
                    {
                    }
            }
        } else
            this.showStatus("no series selected");
    } // editSeries()

    /**
     * Start the asynchronous task of running the provided <code>SeriesTask</code> on a set of series.
     *
     * @param series the series to edit.
     * @param task   the task to set off.
     * @throws InvalidArgumentException thrown by the edit task.
     */
    private void runSeriesEdit(List<SeriesNodeInfo> series, SeriesTask task)
            throws InvalidArgumentException
    {
        new SeriesEditTask(this, series, task).execute();
    }

    /**
     * Get any selected study tree items parent studies.
     * <p>
     * The user may have selected parent study items and/or series items. Return all of their parent study items.
     *
     * @param treePaths the paths from the root node to the selected study/series items in the tree.
     * @return a List of the parent <code>Patient</code> of the selected study/series items.
     */
    final List<Patient> getSelectedStudies(TreePath[] treePaths)
    {
        List<Patient> studies = new LinkedList<Patient>();
        if (treePaths != null)
        {
            for (TreePath treePath : treePaths)
            {
                // the selected node is the last element of the path
                Object[] path = treePath.getPath();
                // The selected node is the last element of the path.
                DefaultMutableTreeNode leafNode = (DefaultMutableTreeNode) path[path.length - 1];
                Object userObject = leafNode.getUserObject();

                // SeriesNodeInfo is a kind of Patient (setItemsDeleted adds one to a List of
                // Patient), so the series test must come before the Patient test. Swapping the two
                // branches would treat a selected series as a study.
                if (userObject instanceof SeriesNodeInfo) // if a series has been selected
                {
                    SeriesNodeInfo seriesInfo = (SeriesNodeInfo) userObject;
                    // The tree is root, then study, then series. The parent of a selected series
                    // is therefore always the element just before it in the path.
                    DefaultMutableTreeNode studyNode = (DefaultMutableTreeNode) path[path.length - 2];
                    Patient studyInfo = (Patient) studyNode.getUserObject();

                    // we've got the study node: add it to list of studies (if not already)
                    if (!studies.contains(studyInfo))
                        studies.add(studyInfo);
                } else if (userObject instanceof Patient) // if a study has been selected
                    studies.add((Patient) userObject);
                // ignore anything else
            }
        }
        return studies;
    } // getSelectedStudies()

    /**
     * Get the series of the selected study tree items.
     * <p>
     * The user may have selected parent study items and/or series items. Return the selected series items and
     * all the series items of the selected study items.
     *
     * @param treePaths the paths from the root node to the selected study/series items in the tree.
     * @return a List of the <code>SeriesNodeInfo</code> of the selected study/series items.
     */
    final List<SeriesNodeInfo> getSelectedSeries(TreePath[] treePaths)
    {
        List<SeriesNodeInfo> series = new LinkedList<SeriesNodeInfo>();
        if (treePaths != null)
        {
            for (TreePath treePath : treePaths)
            {
                // the selected node is the last element of the path
                Object[] path = treePath.getPath();
                DefaultMutableTreeNode leafNode = (DefaultMutableTreeNode) path[path.length - 1];
                Object userObject = leafNode.getUserObject();

                // The series test must stay ahead of the Patient test, because every
                // SeriesNodeInfo is also a Patient and would otherwise be handled as a study.
                if (userObject instanceof SeriesNodeInfo) // if a series has been selected
                {
                    SeriesNodeInfo seriesInfo = (SeriesNodeInfo) userObject;

                    if (!series.contains(seriesInfo))
                        series.add(seriesInfo);
                } else if (userObject instanceof Patient) // go down the list of children
                {
                    Patient studyInfo = (Patient) userObject;
                    Enumeration children = leafNode.children();

                    while (children.hasMoreElements())
                    {
                        // Every child of a study node is expected to hold a SeriesNodeInfo. Any
                        // other child would throw ClassCastException here.
                        SeriesNodeInfo seriesInfo = (SeriesNodeInfo) ((DefaultMutableTreeNode) children.nextElement()).getUserObject();
                        series.add(seriesInfo);
                    }
                }
            }
        }
        return series;
    } // getSelectedSeries()

    /**
     * Flag the selected results as (un)deleted.
     *
     * @param treePaths the paths to the selected results.
     * @param deleted   if true, the results should be flagged as deleted. If false, the results should be flagged as not deleted.
     */
    void setItemsDeleted(TreePath[] treePaths, boolean deleted)
    {
        if (treePaths != null) // if there are selected items to delete
        {
            if ((this.modifyWorker != null) && !this.modifyWorker.isDone())
            {
                JOptionPane.showMessageDialog(this,
                        "Image modification is already in progress.",
                        "Action Not Possible",
                        JOptionPane.WARNING_MESSAGE);
            } else
            {
                List<Patient> affectedStudies = new LinkedList<Patient>();

                // get the model for the search results tree
                DefaultTreeModel model = (DefaultTreeModel) this.studyTree.getModel();

                // check the state of each selected item to see what to add to the list of studies
                for (TreePath treePath : treePaths)
                {
                    Object[] path = treePath.getPath();
                    DefaultMutableTreeNode leafNode = (DefaultMutableTreeNode) path[path.length - 1];

                    Object userObject = leafNode.getUserObject();

                    // The series branch must come first. A SeriesNodeInfo is also a Patient, so
                    // the study branch below would catch it too.
                    if (userObject instanceof SeriesNodeInfo) // if a series has been selected
                    {
                        // When deleted items are shown, the flag is updated in place. Otherwise
                        // the node is taken out of the tree, but the path array still holds its
                        // old parent for the checks below.
                        SeriesNodeInfo seriesInfo = (SeriesNodeInfo) userObject;
                        DefaultMutableTreeNode studyNode = (DefaultMutableTreeNode) path[path.length - 2];

                        // add the series to the list of affected items (if not already)
                        if (!affectedStudies.contains(seriesInfo))
                            affectedStudies.add(seriesInfo);

                        // if we are displaying deleted items then update the display appropriately
                        if (this.isIncludeDeleted())
                            seriesInfo.setAnonymized(deleted); // update the tree info
                        else // we aren't displaying deleted items; remove this series from the tree
                            leafNode.removeFromParent();

                        DefaultMutableTreeNode parentStudyNode = (DefaultMutableTreeNode) path[path.length - 2];
                        Patient parentStudyInfo = (Patient) parentStudyNode.getUserObject();

                        // if the study has become empty, remove the node in the tree...
                        if (parentStudyNode.getChildCount() == 0)
                        {
                            parentStudyNode.removeFromParent();
                            affectedStudies.add(parentStudyInfo);
                            // ... and repaint the tree
                            model.reload((TreeNode) path[path.length - 2]);
                        } else // check to see if a change of deleted status also changes the deleted status of the study
                        {
                            // If every remaining series reports isDeleted, the parent study is
                            // also added to the affected list and flagged.
                            Enumeration childEnumeration = parentStudyNode.children();
                            boolean allChildrenDeleted = true;
                            while (childEnumeration.hasMoreElements())
                            {
                                DefaultMutableTreeNode seriesNode = (DefaultMutableTreeNode) childEnumeration.nextElement();
                                SeriesNodeInfo seriesInfo2 = (SeriesNodeInfo) seriesNode.getUserObject();
                                if (!seriesInfo2.isDeleted())
                                {
                                    allChildrenDeleted = false;
                                    break;
                                } // if this child is not deleted
                            } // for each series child
                            if (allChildrenDeleted)
                            {
                                affectedStudies.add(parentStudyInfo);
                                parentStudyInfo.setAnonymized(true);
                            }
                        }
                    } // if a series node has been selected
                    else if (userObject instanceof Patient) // if a study has been selected
                    {
                        Patient seriesInfo = (Patient) userObject;
                        DefaultMutableTreeNode seriesNode = leafNode;
                        affectedStudies.add(seriesInfo);

                        // if we are displaying deleted items then update the display appropriately
                        if (this.isIncludeDeleted())
                        {
                            // now update the tree appropriately
                            DefaultMutableTreeNode studyNode = leafNode;
                            // Flags the study node and all its descendants, then reloads each
                            // node.
                            this.applyDeletedRecursively(model, studyNode, deleted);
                        } else // we aren't displaying deleted items; remove this study from the tree
                            seriesNode.removeFromParent();

                    }

                    // repaint the tree.
                    model.reload((TreeNode) path[path.length - 1]);

                } // for each selection

                try
                {
                    // The tree already shows the new state before this worker changes the
                    // database. Only one modification worker runs at a time.
                    this.modifyWorker = new ImageModificationTask(this, affectedStudies, deleted);
                    this.modifyWorker.execute();
                } catch (InvalidArgumentException iae)
                {
                    this.showError(iae.getMessage());
                } catch (InstantiationException ie)
                {
                    this.showError(ie.getMessage());
                }
            }
        } // if there are selected items
        else
            this.showStatus("no study/series selected");
    } // setItemsDeleted()

    /**
     * Undelete all items in the database.
     */
    final void undeleteAll()
    {
        if (JOptionPane.showConfirmDialog(this, "<html>This will restore <em>all</em> deleted items in the database. Do you wish to continue?",
                "Confirm undeletion", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            try
            {
                UndeleteTask task = new UndeleteTask(this);
                task.execute();

                // The tree is cleared while the task runs in the background. Results are not shown
                // again until the next search.
                this.initTree(); // refresh the tree
            } catch (InstantiationException ie)
            {
                this.showError(ie.getMessage());
            } catch (InvalidArgumentException iae)
            {
                this.showError(iae.getMessage());
            }

        } // if user wants to proceed
    } // undeleteAll()

    /**
     * Purge the database: permanently remove all deleted items in the database.
     */
    final void purgeDatabase()
    {
        if (JOptionPane.showConfirmDialog(this, "<html>This will <em>permanently</em> remove all deleted items from the database. Do you wish to continue?",
                "Confirm purge", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            boolean deleteFromDisk = false;
            switch (JOptionPane.showConfirmDialog(this,
                    "<html>Do you also wish to delete the images from disk? Select:<ul>" +
                            "<li>Yes to permanently delete the images from disk." +
                            "<li>No to delete the images from the database but retain them on disk." +
                            "<li>Cancel to cancel the database purge.",
                    "Image deletion", JOptionPane.YES_NO_CANCEL_OPTION))
            {
                case JOptionPane.YES_OPTION:
                    deleteFromDisk = true;
                    break;
                case JOptionPane.NO_OPTION:
                    deleteFromDisk = false;
                    break;
                case JOptionPane.CLOSED_OPTION:
                case JOptionPane.CANCEL_OPTION:
                    // Cancel leaves the database untouched.
                    return; // do nothing
            }
            try
            {
                PurgeTask task = new PurgeTask(this, deleteFromDisk);
                task.execute();

                // The tree is cleared after the purge starts. The purged items are not shown again
                // until a new search is run.
                this.initTree(); // refresh the tree
            } catch (InstantiationException ie)
            {
                this.showError(ie.getMessage());
            } catch (InvalidArgumentException iae)
            {
                this.showError(iae.getMessage());
            }
        } // if user confirms action
    } // purgeDatabase()

    /**
     * Recursively change the deleted flag for this study and its children.
     *
     * @param model   the tree model
     * @param node    the node to edit the userobject of
     * @param deleted the new deleted state of the node
     */
    private static void applyDeletedRecursively(DefaultTreeModel model, DefaultMutableTreeNode node, boolean deleted)
    {
        // if dealing with Study node
        Object userObject = node.getUserObject();
        if (userObject != null)
        {
            // Series user objects are Patients as well, so the recursion flags the study and every
            // series beneath it.
            if (userObject instanceof Patient)
                ((Patient) userObject).setAnonymized(deleted);
        }

        // recurse
        int childCount = model.getChildCount(node);
        // The child count is read once. The recursion only changes user objects and never adds or
        // removes children, so the count stays valid.
        for (int childIndex = 0;
             childIndex < childCount;
             childIndex++)
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) model.getChild(node, childIndex);
            applyDeletedRecursively(model, childNode, deleted);
        } // for each child

        // repaint the tree.
        model.reload(node);
    } // applyDeletedRecursively()

    /**
     * Show the number of results/studies found on the window.
     */
    void refreshResults()
    {
        this.showResultCount();
    }

    /**
     * Import images to the database.
     */
    final void importImages()
    {
        // create a file browser window
        JFileChooser fileBrowser = new JFileChooser();
        fileBrowser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileBrowser.setDialogTitle("Select Files or Folders to import");
        fileBrowser.setDragEnabled(true);
        fileBrowser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileBrowser.setMultiSelectionEnabled(true);

        // Closing or cancelling the chooser only updates the status.
        if (fileBrowser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            File[] seriesFiles = fileBrowser.getSelectedFiles();
            try
            {
                ImportTask task = new ImportTask(this, seriesFiles);
                task.execute();

                // The tree is cleared while the import runs. Imported images appear only after a
                // new search.
                this.initTree();    // refresh the tree
            } catch (InstantiationException ie)
            {
                this.showError(ie.getMessage());
            } catch (InvalidArgumentException iae)
            {
                this.showError(iae.getMessage());
            }
        } else
        {
            this.showStatus("cancelled");
        }
    }  // importImages()


    /**
     * Show an error message.
     * <p>
     * A dialog box is brought up with the text in it, as well as an "Error!" message and a Beep.
     * <p>
     * The status field is also updated.
     *
     * @param text the error message to show.
     */
    @Override
    public void showError(String text)
    {
        Beep.boop();
        JOptionPane.showMessageDialog(this,
                "Error: " + text + ".",
                "Error!",
                JOptionPane.ERROR_MESSAGE);
        this.showStatus("ERROR: " + text);
    } // showError()

    /**
     * Show an array of text messages.
     * <p>
     * A dialog box is brought up with the text in it, as well as an "Error!" message and a Beep.
     * <p>
     * The status field is also updated.
     *
     * @param lines an array of lines of message text to show on the popup dialog.
     */
    @Override
    public void showError(String[] lines)
    {
        Beep.boop();
        // This changes the caller's array in place. A single line gets both the prefix and the
        // full stop, so ["x"] becomes "Error: x.". An empty array throws
        // ArrayIndexOutOfBoundsException.
        lines[0] = "Error: " + lines[0];
        lines[lines.length - 1] += ".";
        JOptionPane.showMessageDialog(this,
                lines,
                "Error!",
                JOptionPane.ERROR_MESSAGE);
        // lines[0] already carries the "Error: " prefix, so the status reads "ERROR: Error: first
        // line ...".
        this.showStatus("ERROR: " + lines[0] + " ...");
    } // showError()

    /**
     * Show a suppressible error message in a dialog box.
     *
     * @param text the error message to show.
     * @return the result of the suppressible error dialog.
     */
    @Override
    public boolean showSuppressibleError(String text)
    {
        return ImageOrganiserFrame.showSuppressibleError(this, text);
    } // showSuppressibleError()

    /**
     * Turn the Frame cursors to busy.
     */
    @Override
    public void busyCursors()
    {
        // Disabling the frame blocks user input while busy. Each call must be paired with
        // readyCursors, or the frame stays disabled.
        this.setEnabled(false);
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Turn the Frame cursors to ready.
     */
    @Override
    public void readyCursors()
    {
        this.setEnabled(true);
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Get the Parent Component.
     *
     * @return this Frame.
     */
    @Override
    public Component getParentComponent()
    {
        return this;
    } // getParentComponent()

    /**
     * Set the visibility of this Frame.
     *
     * @param b should this Frame be visible.
     */
    @Override
    public void setVisible(boolean b)
    {
        // The frame is shown first. ShowWindowRunnable is then queued to run after the current
        // event completes.
        super.setVisible(b);
        if (b)
            SwingUtilities.invokeLater(new ShowWindowRunnable(this));
        else
        {
            // closed is set when the frame is hidden and is never cleared when it is shown again.
            this.closed = true;
        }
    } // setVisible()

    /**
     * Show a text message of the number of studies found in the search.
     */
    void showResultCount()
    {
        // rootNode is null until the first search, import or purge has built a tree. Until then,
        // nothing happens here.
        if (this.rootNode != null)
        {
            // keep the root node expanded
            TreePath treePath = new TreePath(this.rootNode.getPath());
            this.studyTree.expandPath(treePath);

            // scroll the tree to the 1st child node
            int rowForPath = this.studyTree.getRowForPath(treePath);
            // With the root hidden, the root's row is -1, so this scrolls to row 0, which is the
            // first study.
            this.studyTree.scrollRowToVisible(rowForPath + 1);

            // update result count on status field
            int studyCount = this.rootNode.getChildCount();
            // 0 gives "no studies retrieved", 1 gives "1 study found", and 3 gives "3 studies
            // found".
            if (studyCount == 0)
                this.showStatus("no studies retrieved");
            else if (studyCount == 1)
                this.showStatus(Integer.toString(studyCount) + " study found");
            else
                this.showStatus(Integer.toString(studyCount) + " studies found");
        } // if rootNode not null
    } // showResultCount()

} // DatabaseManagerFrame class
