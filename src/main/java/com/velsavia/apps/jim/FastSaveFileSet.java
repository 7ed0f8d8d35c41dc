/*
 * Keeps named lists of fast-save targets in user Preferences and offers two modal Swing dialogs
 * for managing them. Each target is a file name plus an image format class. Each stored set is one
 * preference entry: the key is PREFIX plus the set name and the value is the serialize() string.
 * getAll rebuilds the sets by scanning keys and always puts the in-memory "None" set first. The
 * current set is stored only as a name under NAME_KEY and is looked up again through getAll.
 * ManageFastSavesDialog lists the set names and opens FastSaveFileSetDialog to create or edit one;
 * hiding that dialog sends its contents back through replaceOrAddSet, which rewrites every stored
 * set with saveAll.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import java.awt.Insets;
import javax.swing.JCheckBox;

/**
 * A named, ordered list of fast-save entries. Identity is the name alone: equals compares only
 * names, so delete and the manager's initial selection can match a freshly reloaded copy against
 * an older instance.
 */
class FastSaveFileSet
{
  /**
   * Preference key that holds the name of the current set; if it is absent, getCurrent falls back
   * to the "None" name.
   */
  private static final String NAME_KEY = "fastSaveFileSetName"; 
  /**
   * Preference key for the fast-save logging flag, read by isLogging and written by setLogging.
   */
  private static final String LOG_KEY = "logFastSaves";
  private static final boolean LOG_DEFAULT = false;
  /**
   * Prefix that marks set entries within the shared preferences node, so the set "Web" is stored
   * under "fastSaveFileSet$Web". saveAll removes every key that starts with this prefix, so no
   * other setting in the node may use it.
   */
  private static final String PREFIX = "fastSaveFileSet$"; 
  /**
   * Name of the built-in empty set. saveAll never writes a set with this name, so it exists only
   * in memory.
   */
  private static final String NONE = "None";
  /**
   * Separator between serialized entries; addItem rejects ';' in file names so that parse cannot
   * split an entry in the middle of a name.
   */
  private static final String SEPARATOR = ";";
  
  /**
   * File name for the fast-save log; the log check box label and tooltip repeat this literal, so a
   * rename must change them too.
   */
  static final String LOG_FILE_NAME = "FastSaveLog.txt";

  /**
   * Single shared instance returned by getCurrent and placed first by getAll; its file list starts
   * empty and is never filled by the code here.
   */
  private static final FastSaveFileSet NONE_SET = new FastSaveFileSet(NONE, new LinkedList<FastSaveFile>());
  
  /**
   * Set name, used as the suffix of the preference key and as the only field equals compares.
   */
  private final String name;
  /**
   * Package-visible and held by reference: getFiles returns this same list, so a caller that
   * changes it changes the set.
   */
  final List<FastSaveFile> files;

  /**
   * Create a fast-save list from its constituent elements.
   */
  FastSaveFileSet(final String name, final List<FastSaveFile> files)
  {
    // The list is stored as given, without a copy.
    this.name = name;
    this.files = files;
  }
  
  /**
   * get the name of this FastSaveList.
   */
  String getName()
  {
    return this.name;
  }

  List<FastSaveFile> getFiles()
  {
    return this.files;
  }

  /**
   * Convert this FastSaveFileSet to a String that can be saved in Preferences.
   */
  String serialize()
  {
    // Joins each entry's toString form with SEPARATOR and adds no trailing separator. Two entries
    // give 'Name="a" Format=<common name>;Name="b" Format=<common name>', and an empty set gives
    // "", which load reads back as no files.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < this.files.size(); i++)
    {
      sb.append(this.files.get(i).toString());
      if (i < this.files.size()-1)
        sb.append(SEPARATOR);
    }
    return sb.toString();
  }

  /**
   * Load a FastSaveFileSet from a String retrieved from Preferences.
   */
  static FastSaveFileSet load(final Preferences prefs, final String name)
  {
    // A missing key returns the "" default, so an unknown name produces a set with no files rather
    // than null.
    String nameString = prefs.get(PREFIX+name, "");
    List<FastSaveFile> files = new LinkedList<FastSaveFile>();
    // Parsing runs only for a non-empty value, because split on "" would yield one empty element
    // and create an entry with an empty name.
    if (nameString != null && !nameString.isEmpty())
    {
      files.addAll(FastSaveFile.parse(nameString));
    }
    return new FastSaveFileSet(name, files);
  }

  /**
   * Get the current FastSaveFileSet from preferences
   * @return the "None" set if no matching name was saved in preferences.
   */
  static FastSaveFileSet getCurrent()
  {
    // Stores only the name, so the set itself is rebuilt through getAll on every call; a stored
    // name whose entry has since been deleted falls through to NONE_SET.
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
    String name = prefs.get(NAME_KEY, NONE);
    for (FastSaveFileSet set : getAll())
    {
      if (set.getName().equals(name))
        return set;
    }
    return NONE_SET;
  }

  static void setCurrent(final FastSaveFileSet set)
  {
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
    // Writes only the name; the set's files reach preferences only through saveAll.
    prefs.put(NAME_KEY, set.getName());
  }

  static boolean isLogging()
  {
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
    // Returns LOG_DEFAULT (off) until the flag has been written once.
    return prefs.getBoolean(LOG_KEY, LOG_DEFAULT);
  }

  static void setLogging(final boolean isLogging)
  {
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
    prefs.putBoolean(LOG_KEY, isLogging);
  }

  /**
   * Get all FastSaveLists saved in preferences.
   * @return a List of FastSaveLists. The "None" set is always the first element.
   */
  static List<FastSaveFileSet> getAll()
  {
    // Result order is NONE_SET first, then the stored sets in whatever order prefs.keys() gives
    // them; each call reparses every set from preferences.
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
    List<FastSaveFileSet> result = new LinkedList<FastSaveFileSet>();

    result.add(NONE_SET);

    try
    {
      // If the keys cannot be read, the BackingStoreException is swallowed and the result holds
      // only NONE_SET.
      for (String key : prefs.keys())
      {
        // Only prefixed keys are sets; the substring drops the prefix, so "fastSaveFileSet$Web"
        // loads as set "Web".
        if (key.startsWith(PREFIX))
          result.add(FastSaveFileSet.load(prefs, key.substring(PREFIX.length())));
      }
    }
    catch (BackingStoreException bse)
    { /* do nothing */ }
    return result;
  }

  /**
   * Save a List of FastSaveFileSets.
   */
  static void saveAll(final List<FastSaveFileSet> fileSets)
  {
    // Replaces the whole stored collection: any set missing from fileSets disappears from
    // preferences.
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
    try
    {
      // delete all previously saved fast-save file name parameters
      for (String key : prefs.keys())
      {
        // Every prefixed key is removed first, so deleted or renamed sets leave no stale entries;
        // if keys() throws, nothing is removed or written.
        if (key.startsWith(PREFIX))
        {
          prefs.remove(key);
        }
      }

      // now save all the new fast-save file sets
      for (FastSaveFileSet set : fileSets)
      {
        // The "None" set is skipped, including a user set named "None", so that name never becomes
        // a stored entry.
        if (!set.getName().equals(NONE))
          prefs.put(PREFIX+set.getName(), set.serialize());
      }
    }
    catch (BackingStoreException bse)
    { /* do nothing */ }
  }

  /**
   * Delete a FastSaveFileSet from preferences.
   */
  static void delete(final FastSaveFileSet set)
  {
    // A null argument is ignored.
    if (set != null)
    {
      // Reloads all sets and removes the first one equal to the argument, which under equals means
      // the same name; then saveAll rewrites the rest. If no name matches, the same sets are
      // written back unchanged.
      List<FastSaveFileSet> fastSaves = getAll();
      fastSaves.remove(set);
      saveAll(fastSaves);
    }
  }

  /**
   * Class having two fields - the template for the fast-save file name; and the format of the fast-saved file.
   */
  static class FastSaveFile
  {
    /**
     * Token written before the quoted file name by toString and searched for by the string
     * constructor.
     */
    private static final String NAME_PREFIX = "Name=";
    /**
     * Token written before the format's common name; everything after it up to the end of the
     * entry is taken as the format.
     */
    private static final String FORMAT_PREFIX = "Format=";

    /**
     * File name template, in the form typed into the edit dialog; addItem rejects quotes, so the
     * quote delimiting it in the serialized form stays unambiguous.
     */
    final String name;
    /**
     * Image class used to write this fast save.
     */
    final Class<? extends WritableImage> format;

    /**
     * Direct constructor used by addItem once the name has been checked.
     */
    FastSaveFile(final String name, final Class<? extends WritableImage> format)
    {
      this.name = name;
      this.format = format;
    }

    /**
     * Parses one serialized entry. Text without "Name=" is treated as a bare file name with the
     * preferred format. Tracing 'Name="shot" Format=X': nameStart is 0 and the tail after the
     * prefix and quote is 'shot" Format=X'. The name is 'shot', formatStart is 6, and the format
     * text is 'X'.
     */
    FastSaveFile(final String string)
    {
      int nameStart = string.indexOf(NAME_PREFIX);
      if (nameStart < 0)
      {
        this.name = string;
        this.format = ImageUtils.getPreferredImageClass();
      }
      else
      {
        // skip past the name prefix and the open quote
        String nameAndFormat = string.substring(nameStart+NAME_PREFIX.length()+1);
        // The name ends at the next quote, so a name cannot contain one.
        this.name = nameAndFormat.substring(0, nameAndFormat.indexOf("\""));
        // An entry with no Format token keeps the name and uses the preferred image class.
        int formatStart = nameAndFormat.indexOf(FORMAT_PREFIX);
        if (formatStart >= 0)
        {
          String format = nameAndFormat.substring(formatStart+FORMAT_PREFIX.length());
          try
          {
            // The common name written by toString is passed back to
            // ImageUtils.getWritableImageClass to recover the class.
            this.format = ImageUtils.getWritableImageClass(format);
          }
          catch (ClassNotFoundException cnfe)
          {
            // A lookup failure becomes an InternalError, an Error, so it passes out through parse,
            // load and getAll rather than being handled there.
            throw new InternalError("couldn't getWritableImageClass() for " + nameAndFormat.substring(formatStart) + ": class not found");
          }
        }
        else // no format
          this.format = ImageUtils.getPreferredImageClass();
      }
    }

    /**
     * Parse a string saved in preferences into a List of FastSaveFiles.
     * @param string a String containing Fast-Save File information
     * @return a List of fast save files
     */
    static List<FastSaveFile> parse(final String string)
    {
      // split takes a regular expression, but ";" has no special meaning in one. Trailing empty
      // pieces are dropped by split, while an empty piece between two separators becomes an entry
      // with an empty name through the no-prefix branch.
      List<FastSaveFile> result = new LinkedList<FastSaveFile>();
      String[] elements = string.split(FastSaveFileSet.SEPARATOR);
      for (String element : elements)
        result.add(new FastSaveFile(element));
      return result;
    } // parse()

    /**
     * Must stay the exact inverse of the string constructor: FastSaveMenuItem stores this text as
     * its action command and parses it back to get the name and format.
     */
    public String toString()
    {
      return NAME_PREFIX+"\""+this.name+"\" " +
             FORMAT_PREFIX+ImageUtils.getWritableImageCommonName(this.format);
    }
  } // FastSaveFile class


  /**
   * Dialog for creating or editing a fast-save file names list.
   */
  static class FastSaveFileSetDialog extends JDialog
  {
    /**
     * Owner dialog that receives the finished set through replaceOrAddSet when this dialog is
     * hidden.
     */
    private final FastSaveFileSet.ManageFastSavesDialog manager;
    /**
     * Name under which the edited list is handed back; fixed at construction, so the list cannot
     * be renamed here.
     */
    private final String listName;
    private final JLabel titleLabel;
    /**
     * Working copy of the entries; it becomes the stored set only when setVisible(false) passes it
     * to the manager.
     */
    final DefaultListModel<FastSaveFile> listModel = new DefaultListModel<FastSaveFile>();
    final JList<FastSaveFile> list= new JList<FastSaveFile>(listModel);
    final JButton upButton = new JButton("Move Up");
    final JButton downButton = new JButton("Move Down");
    final JButton deleteButton = new JButton("Delete Selected");
    private final JTextField nameField = new JTextField(10);
    /**
     * One toggle per supported format, in the order ImageUtils.getWritableImageClasses returns
     * them.
     */
    private final JToggleButton[] formatButtons;
    private final JButton addButton = new JButton("Add to List");
    /**
     * Read-only status line written by showError.
     */
    private final JTextField messageField = new JTextField();

    FastSaveFileSetDialog(final ManageFastSavesDialog manager,
                          final String fastSaveListName,
                          final String newListName)
      throws InvalidArgumentException
    {
      // Modal and owned by the manager, so the manager's call to setVisible(true) blocks until
      // this dialog is hidden.
      super(manager, "Create Fast-Save File Names List", true);
      this.upButton.setToolTipText("Click to move the selected file name up the list.");
      this.downButton.setToolTipText("Click to move the selected file name down the list.");
      this.deleteButton.setToolTipText("Click to delete the selected file name from the list.");
      this.nameField.setToolTipText("Enter a new fast-save file name here.");
      this.addButton.setToolTipText("Click to add the file name to the list.");

      this.manager = manager;

      // A null newListName means create: the user is asked for a name, and cancel or a blank
      // answer throws so that no dialog is shown. The name is not checked against existing sets,
      // so reusing one later replaces that set in replaceOrAddSet.
      String name = newListName;
      if (name == null)
      {
        name = JOptionPane.showInputDialog(manager, "Enter the name of this new file names list:");
        if (name == null)
          throw new InvalidArgumentException("cancelled");
        if (name.trim().isEmpty())
          throw new InvalidArgumentException("no name given for this file names list");
        name = name.trim();
      }
      else
      {
        // A non-null name means edit: the entries are copied from the set stored in preferences
        // under that name, not from any object the caller holds.
        for (FastSaveFileSet set : FastSaveFileSet.getAll())
        {
          if (set.getName().equals(name))
          {
            for (FastSaveFile f : set.getFiles())
              this.listModel.add(this.listModel.getSize(), f);
          }
        }
      }
      this.listName = name;

      // create the title label
      this.titleLabel = new JLabel("<html>File list for: \"" + this.listName + "\"");

      // create the editable list
      JScrollPane scrollPane = new JScrollPane(this.list);
      this.list.setVisibleRowCount(8);
      // Single selection keeps moveUp, moveDown and deleteSelected working on one index.
      this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.list.addListSelectionListener
      (
        new ListSelectionListener()
        {
          @Override
          public void valueChanged(ListSelectionEvent e)
          {
            // The buttons follow the selection. Moving needs at least two entries, while deleting
            // needs only a selection.
            boolean enabled = FastSaveFileSetDialog.this.list.getSelectedIndex() >= 0;
            int listSize = FastSaveFileSetDialog.this.listModel.size();

            FastSaveFileSetDialog.this.upButton.setEnabled(enabled && listSize > 1);
            FastSaveFileSetDialog.this.downButton.setEnabled(enabled && listSize > 1);
            FastSaveFileSetDialog.this.deleteButton.setEnabled(enabled);
          } // valueChanged()
        } // ListSelectionListener()
      ); // addListSelectionListener()

      // create the up, down, delete buttons
      this.upButton.setMargin(ComponentUtils.NULL_INSETS);
      // Starts disabled because nothing is selected when the dialog opens.
      this.upButton.setEnabled(false);
      this.upButton.addActionListener
      (
        new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            moveUp();
          }
        }
      );
      this.downButton.setMargin(ComponentUtils.NULL_INSETS);
      this.downButton.setEnabled(false);
      this.downButton.addActionListener
      (
        new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            moveDown();
          }
        }
      );
      this.deleteButton.setMargin(ComponentUtils.NULL_INSETS);
      this.deleteButton.setEnabled(false);
      this.deleteButton.addActionListener
      (
        new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            deleteSelected();
          }
        }
      );

      // create the panel with the reorder and delete buttons
      JPanel listEditButtonPanel = new JPanel();
      // Stretchable empty panels with weight 1.0 sit between the zero-weight buttons, so extra
      // width spreads the three buttons evenly across the row.
      listEditButtonPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(listEditButtonPanel,
                                   new JPanel(),
                                   0, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      GridBagConstrainer.constrain(listEditButtonPanel,
                                   this.upButton,
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.EAST,
                                   0.0, 0.0, 0, 0, 0, 4);
      GridBagConstrainer.constrain(listEditButtonPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      GridBagConstrainer.constrain(listEditButtonPanel,
                                   this.downButton,
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.EAST,
                                   0.0, 0.0, 0, 0, 0, 4);
      GridBagConstrainer.constrain(listEditButtonPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      GridBagConstrainer.constrain(listEditButtonPanel,
                                   this.deleteButton,
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.EAST,
                                   0.0, 0.0, 0, 0, 0, 4);
      GridBagConstrainer.constrain(listEditButtonPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);

      // create the name text field and the add button
      this.addButton.setMargin(ComponentUtils.NULL_INSETS);
      this.addButton.addActionListener
      (
        new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            addItem();
          }
        } // ActionListener()
      ); // addActionListener()

      // create the format buttons
      List<Class<? extends WritableImage>> supportedFormats = ImageUtils.getWritableImageClasses();
      // Creates one toggle per format. The action command holds the class name, which addItem
      // turns back into a class.
      this.formatButtons = new JToggleButton[supportedFormats.size()];
      ButtonGroup formatButtonGroup = new ButtonGroup();
      for (int i = 0; i < supportedFormats.size(); i++)
      {
        String commonName = ImageUtils.getWritableImageCommonName(supportedFormats.get(i));
        this.formatButtons[i] = new JToggleButton(commonName);
        this.formatButtons[i].setActionCommand(supportedFormats.get(i).getName());
        this.formatButtons[i].setMargin(ComponentUtils.NULL_INSETS);
        this.formatButtons[i].setToolTipText("Save image in " + commonName + " format");
        // The ButtonGroup keeps at most one format selected at a time.
        formatButtonGroup.add(formatButtons[i]);
      }
      // Preselects the first format so that addItem always finds a selection; this indexes element
      // 0, so at least one supported format is needed.
      this.formatButtons[0].setSelected(true);

      // create a panel with the text field and add button
      JPanel nameAddPanel = new JPanel();
      nameAddPanel.setLayout(new GridBagLayout());
      // One row holds the label, a field that takes all extra width, the format label, the format
      // toggles and the Add button, in that order.
      GridBagConstrainer.constrain(nameAddPanel,
                                   new JLabel("File name:"),
                                   0, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 4, 0, 4);
      GridBagConstrainer.constrain(nameAddPanel,
                                   this.nameField,
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      GridBagConstrainer.constrain(nameAddPanel,
                                   new JLabel("Format:"),
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.EAST,
                                   0.0, 0.0, 0, 2, 0, 2);
      for (int i = 0; i < supportedFormats.size(); i++)
      {
        GridBagConstrainer.constrain(nameAddPanel,
                                     this.formatButtons[i],
                                     GridBagConstraints.RELATIVE, 0, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     0.0, 0.0, 0, 0, 0, 4);
      }
      GridBagConstrainer.constrain(nameAddPanel,
                                   this.addButton,
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 5, 0, 4);

      DoneButton closeButton = new DoneButton(this);
      // The tooltip names the list being edited.
      closeButton.setToolTipText("Click to complete changes for list " + this.listName+".");

      // create the message text field
      this.messageField.setEditable(false);

      // create a panel with the close button and message
      JPanel messagePanel = new JPanel();
      messagePanel.setLayout(new GridBagLayout());
      // x++ puts the message field at column 0 and the close button at column 1.
      int x = 0;
      GridBagConstrainer.constrain(messagePanel,
                                   this.messageField,
                                   x++, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      GridBagConstrainer.constrain(messagePanel,
                                   closeButton,
                                   x, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.EAST,
                                   0.0, 0.0, 0, 0, 0, 0);

      // lay out the content pane
      Container contentPane = this.getContentPane();
      contentPane.setLayout(new GridBagLayout());
      // Rows stack through gridy RELATIVE: title, list, edit buttons, name entry, messages. Only
      // the scroll pane has vertical weight, so it takes any extra height.
      GridBagConstrainer.constrain(contentPane,
                                   titleLabel,
                                   0, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 0, 0, 0);
      GridBagConstrainer.constrain(contentPane,
                                   scrollPane,
                                   0, GridBagConstraints.RELATIVE, 1, 1,
                                   GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                   1.0, 1.0, 0, 0, 0, 0);
      GridBagConstrainer.constrain(contentPane,
                                   listEditButtonPanel,
                                   0, GridBagConstraints.RELATIVE, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                   1.0, 0.0, 4, 0, 4, 0);
      GridBagConstrainer.constrain(contentPane,
                                   nameAddPanel,
                                   0, GridBagConstraints.RELATIVE, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                   1.0, 0.0, 4, 0, 4, 0);
      GridBagConstrainer.constrain(contentPane,
                                   messagePanel,
                                   0, GridBagConstraints.RELATIVE, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                   1.0, 0.0, 0, 0, 0, 0);

      // The dialog is packed before centring so that its final size is known when it is positioned
      // over the manager.
      this.pack();
      FrameUtils.centreComponent(this, this.manager);
    } // constructor


    /**
     * Add a file to the list.
     */
    final void addItem()
    {
      // get the file name chosen
      String fileName = this.nameField.getText().trim();

      // Each rejection beeps, shows a modal error and writes a short status message, then returns
      // without changing the list.
      if (fileName.isEmpty())
      {
        Beep.boop();
        JOptionPane.showMessageDialog(this, "Error: enter a fast-save file name.", "Error!", JOptionPane.ERROR_MESSAGE);
        this.showError("ERROR: enter a file name.");
        return;
      }

      // check for invalid characters
      for (int i = 0; i < fileName.length(); i++)
      {
        // Rejects characters that are not allowed in file names on common platforms, plus control
        // characters (code 31 or below). '"' and ';' would also break the serialized form, which
        // uses them as delimiters.
        char c = fileName.charAt(i);
        if (c == '<' ||
            c == '>' ||
            c == ':' ||
            c == '\"' ||
            c == '/' ||
            c == '\\' ||
            c == '|' ||
            c == '?' ||
            c == '*' ||
            c == ';' ||
            c <= 31)
        {
          Beep.boop();
          JOptionPane.showMessageDialog(this, "Error: fast-save file name contains an invalid character " + c, "Error!", JOptionPane.ERROR_MESSAGE);
          this.showError("ERROR: invalid character");
          return;
        }
      }
      // A trailing dot is rejected as well; "photo." fails here after passing the character check.
      if (fileName.endsWith("."))
      {
        Beep.boop();
        JOptionPane.showMessageDialog(this, "Error: fast-save file name may not end with a \".\"", "Error!", JOptionPane.ERROR_MESSAGE);
        this.showError("ERROR: invalid character");
        return;
      }

      // get the format chosen
      Class<? extends WritableImage> format = null;
      // Takes the format from the selected toggle's class name, then appends the entry at the end
      // of the model; duplicate names are not checked.
      for (int i = 0; i < this.formatButtons.length; i++)
      {
        if (this.formatButtons[i].isSelected())
        {
          try
          {
            format = ImageUtils.getWritableImageClass(this.formatButtons[i].getActionCommand());
          }
          catch (ClassNotFoundException cnfe)
          {
            throw new InternalError("couldn't getWritableImageClass() for " + format.getName() + ": class not found");
          }
        }
      }

      (this.listModel).add(this.listModel.getSize(), new FastSaveFileSet.FastSaveFile(fileName, format));
    } // addItem()


    /**
     * Move the selected file name up a notch in the list.
     */
    final void moveUp()
    {
      // index > 0 excludes both the top row and no selection (-1).
      int index = this.list.getSelectedIndex();
      if (index > 0)
      {
        // Remove and reinsert one place up: index 2 becomes index 1. Moving the selection with it
        // keeps the same entry selected, so repeated clicks keep moving it.
        FastSaveFile name = this.listModel.get(index);
        this.listModel.remove(index);
        this.listModel.add(index-1, name);
        this.list.setSelectedIndex(index-1);
      }
    } // moveUp()


    /**
     * Move the selected file name down a notch in the list.
     */
    final void moveDown()
    {
      int index = this.list.getSelectedIndex();
      // This only guards the bottom row; the button is disabled when nothing is selected.
      if (index < this.listModel.size()-1)
      {
        // Remove and reinsert one place down: index 1 becomes index 2, and the selection follows
        // the entry.
        FastSaveFile name = this.listModel.get(index);
        this.listModel.remove(index);
        this.listModel.add(index+1, name);
        this.list.setSelectedIndex(index+1);
      }
    } // moveDown()


    /**
     * Hiding is when the list is handed back, so every way of closing that calls setVisible(false)
     * goes through here; showing passes straight to the superclass.
     */
    @Override
    public void setVisible(final boolean makeVisible)
    {
      if (!makeVisible)
      {
        // before closing, check whether the list is empty
        if (this.listModel.size() < 1)
        {
          // The options array fixes the indices: 0 is Continue and 1 is Cancel, which is also the
          // default.
          Object[] options = new Object[]{"Continue", "Cancel"};
          int choice = JOptionPane.showOptionDialog(this,
                                                    "Warning: fast-save file list is empty.\nIf you continue, this list will not be saved.",
                                                    "Warning!",
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.WARNING_MESSAGE,
                                                    null,
                                                    options,
                                                    options[1]);
          // Only Cancel keeps the dialog open. Closing the prompt window returns
          // JOptionPane.CLOSED_OPTION (-1), which goes on as if Continue had been chosen.
          if (choice == 1) // Cancel
            return;
        }

        // pass the list contents to the manager
        List<FastSaveFile> fastSaves = new LinkedList<FastSaveFile>();
        // Copies the model in order into a new list, so the stored set is not tied to this
        // dialog's model.
        for (int i = 0; i < this.listModel.size(); i++)
          fastSaves.add(this.listModel.get(i));
        // The manager reloads all sets, replaces or appends this one by name, and writes
        // everything back.
        this.manager.replaceOrAddSet(new FastSaveFileSet(this.listName, fastSaves));
      }

      super.setVisible(makeVisible);
    } // setVisible()


    /**
     * Delete the selected file name from the list.
     */
    final void deleteSelected()
    {
      // With no selection the index is -1 and nothing is removed.
      int selected = this.list.getSelectedIndex();
      if (selected >= 0)
        this.listModel.remove(selected);
    } // deleteSelected()


    private void showError(final String message)
    {
      // Replaces any earlier message.
      this.messageField.setText(message);
    } // showError()

  } // FastSaveFileSetDialog class

  /**
   * Compares names only. This lets List.remove in delete find the set by name, and lets the
   * manager's constructor select the current set.
   */
  @Override
  public boolean equals(final Object o)
  {
    if (o instanceof FastSaveFileSet)
      return (((FastSaveFileSet)o).getName().equals(this.name));
    return false;
  }

  public static void main(String[] args)
  {
    // Opens the manager with no parent frame; it is modal, so this call returns only after the
    // dialog is hidden, and the process then exits.
    FastSaveFileSet.ManageFastSavesDialog dialog = new ManageFastSavesDialog((ImageDisplayFrame)null);
    dialog.setVisible(true);
    System.exit(ExitStatus.NORMAL.getStatus());

  }

  /**
   * A MenuItem that holds all the information for a fast save item.
   */
  static class FastSaveMenuItem extends JMenuItem
  {
    /**
     * Label reads "Save As <name> (<common name>)" and uses the shared icon scaled by UIScaling.
     */
    FastSaveMenuItem(final FastSaveFile file)
    {
      super("Save As " + file.name + " (" + ImageUtils.getWritableImageCommonName(file.format)+")",
            UIScaling.scaleImage(FastSaveFileSet.ICON));
      // The entry is kept only as its toString text in the action command; the getters below
      // reparse it each time they are called.
      this.setActionCommand(file.toString());
    }

    String getSaveName()
    {
      // Builds a temporary FastSaveFile from the action command to get the name.
      return (new FastSaveFile(this.getActionCommand())).name;
    }

    Class<? extends WritableImage> getFormat()
    {
      // Same reparse as getSaveName, returning the format instead.
      return (new FastSaveFile(this.getActionCommand())).format;
    }
  }

  /**
   * Encoded image data passed to Toolkit.createImage to build ICON.
   */
  private static final byte[] ICON_BYTES = {

   71,
   73,
   70,
   56,
   55,
   97,
   16,
   0,
   16,
   0,
   -91,
   53,
   0,
   -45,
   30,
   3,
   85,
   87,
   83,
   52,
   101,
   -92,
   91,
   104,
   114,
   91,
   104,
   115,
   89,
   105,
   118,
   91,
   105,
   114,
   91,
   105,
   115,
   92,
   105,
   114,
   92,
   105,
   115,
   90,
   106,
   119,
   78,
   120,
   -86,
   76,
   121,
   -79,
   77,
   121,
   -78,
   82,
   -127,
   -71,
   91,
   -119,
   -66,
   105,
   -116,
   -80,
   101,
   -109,
   -59,
   116,
   -108,
   -66,
   107,
   -104,
   -55,
   -27,
   125,
   110,
   107,
   -103,
   -55,
   107,
   -103,
   -54,
   114,
   -97,
   -49,
   -114,
   -87,
   -52,
   -112,
   -87,
   -55,
   -104,
   -76,
   -38,
   -78,
   -78,
   -78,
   -102,
   -74,
   -36,
   -104,
   -72,
   -36,
   -100,
   -72,
   -35,
   -71,
   -71,
   -71,
   -71,
   -70,
   -70,
   -93,
   -67,
   -33,
   -70,
   -70,
   -70,
   -92,
   -66,
   -32,
   -65,
   -65,
   -65,
   -84,
   -60,
   -29,
   -62,
   -62,
   -62,
   -59,
   -59,
   -59,
   -66,
   -46,
   -22,
   -42,
   -42,
   -42,
   -56,
   -39,
   -18,
   -41,
   -41,
   -41,
   -31,
   -31,
   -31,
   -30,
   -30,
   -30,
   -29,
   -29,
   -29,
   -26,
   -26,
   -26,
   -25,
   -25,
   -25,
   -18,
   -18,
   -18,
   -12,
   -12,
   -12,
   -7,
   -7,
   -7,
   -2,
   -2,
   -2,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   -1,
   44,
   0,
   0,
   0,
   0,
   16,
   0,
   16,
   0,
   0,
   6,
   -105,
   64,
   -119,
   64,
   0,
   40,
   26,
   -113,
   67,
   33,
   71,
   69,
   105,
   58,
   -97,
   40,
   -50,
   16,
   117,
   -103,
   89,
   -81,
   -40,
   11,
   106,
   90,
   109,
   121,
   -65,
   -34,
   -103,
   118,
   88,
   -70,
   -48,
   100,
   -24,
   116,
   -6,
   82,
   34,
   -101,
   87,
   -16,
   56,
   92,
   -58,
   30,
   -122,
   -52,
   -22,
   -4,
   37,
   100,
   55,
   -45,
   -2,
   -128,
   -128,
   23,
   35,
   67,
   35,
   23,
   -121,
   -120,
   -119,
   -121,
   -124,
   2,
   -122,
   16,
   7,
   -112,
   -111,
   7,
   11,
   12,
   22,
   -116,
   30,
   23,
   10,
   34,
   39,
   39,
   44,
   48,
   43,
   32,
   5,
   14,
   12,
   30,
   67,
   -104,
   3,
   -100,
   1,
   1,
   45,
   39,
   31,
   4,
   15,
   -92,
   -90,
   23,
   6,
   -99,
   -86,
   -100,
   36,
   4,
   17,
   -79,
   2,
   26,
   29,
   6,
   44,
   47,
   -74,
   38,
   27,
   4,
   19,
   12,
   82,
   25,
   2,
   24,
   8,
   46,
   41,
   34,
   -49,
   31,
   31,
   9,
   21,
   13,
   82,
   49,
   -55,
   -86,
   -39,
   -38,
   67,
   2,
   25,
   65,
   0,
   59

  };

  /**
   * Built once when the class loads and shared by every FastSaveMenuItem.
   */
  static final ImageIcon ICON = new ImageIcon(Toolkit.getDefaultToolkit().createImage(ICON_BYTES));

    /**
     * A dialog to manage fast-save file name sets.
     */
    static class ManageFastSavesDialog extends JDialog {
        /**
         * Frame that saveAndClose informs of the chosen set.
         */
        private final ImageDisplayFrame parentFrame;
        /**
         * Set names in getAll order, so index 0 is always the "None" set.
         */
        private DefaultListModel<String> listModel = new DefaultListModel();
        final JList<String> fastSaveList = new JList(this.listModel);
        private final JTextField messageField = new JTextField();
        final JButton editButton = new JButton("Edit Selected List");
        final JButton deleteButton = new JButton("Delete Selected List");
        final JButton useButton = new JButton("Use Selected List");
        /**
         * The label repeats the log file name as a literal.
         */
        final JCheckBox logCheckBox = new JCheckBox("Log fast saves to \"FastSaveLog.txt\"");

        ManageFastSavesDialog(ImageDisplayFrame parentFrame) {
            super(parentFrame, "Manage Fast-Save Lists", true);

            this.fastSaveList.setToolTipText("Shows the current set of fast-save file lists.");
            this.editButton.setToolTipText("Click to edit the selected fast-save list.");
            this.deleteButton.setToolTipText("Click to delete fast-save list.");
            this.useButton.setToolTipText("<html>Click to use the selected fast-save list<br>and exit this dialog.");
            this.logCheckBox.setToolTipText("<html>Select to log all fast saves to the file <b>FastSaveLog.txt</b> in the current folder.");

            // Shows the stored logging flag when the dialog opens.
            this.logCheckBox.setSelected(FastSaveFileSet.isLogging());

            this.parentFrame = parentFrame;

            List<FastSaveFileSet> currentFastSaveFileSets = FastSaveFileSet.getAll();
            FastSaveFileSet selectedFileSet = FastSaveFileSet.getCurrent();

            // i follows the model index, so the selection lands on the row of the set that equals
            // (by name) the current one.
            int i = 0;
            for (FastSaveFileSet fileSet : currentFastSaveFileSets) {
                this.listModel.addElement(fileSet.getName());
                if (fileSet.equals(selectedFileSet))
                    this.fastSaveList.setSelectedIndex(i);
                i++;
            }

            // handle list selection events
            this.fastSaveList.addListSelectionListener(new ListSelectionListener() {
                final ManageFastSavesDialog dialog = ManageFastSavesDialog.this;

                @Override
                public void valueChanged(ListSelectionEvent event) {
                    // Row 0 is the "None" set, which cannot be edited or deleted; Use accepts any
                    // selected row, including "None". With no selection (-1), Edit and Delete are
                    // still enabled, and their handlers return when getSelectedSet gives null.
                    boolean atTop = this.dialog.fastSaveList.getSelectedIndex() == 0;
                    this.dialog.editButton.setEnabled(!atTop);
                    this.dialog.deleteButton.setEnabled(!atTop);
                    this.dialog.useButton.setEnabled(this.dialog.fastSaveList.getSelectedIndex() >= 0);
                }
            });

            // The initial selection was made before the listener was attached, so the same rule is
            // applied once here by hand.
            boolean atTop = this.fastSaveList.getSelectedIndex() == 0;
            this.editButton.setEnabled(!atTop);
            this.deleteButton.setEnabled(!atTop);
            this.useButton.setEnabled(this.fastSaveList.getSelectedIndex() >= 0);

            JButton newButton = new JButton("Create a New List");
            newButton.setToolTipText("Click to create a new Fast-Save File List");

            Insets margins = ComponentUtils.NULL_INSETS;

            this.useButton.setMargin(margins);
            this.useButton.addActionListener(new ActionListener() {
                final ManageFastSavesDialog dialog = ManageFastSavesDialog.this;

                @Override
                public void actionPerformed(ActionEvent event) {
                    // Use applies the selected set and closes the dialog.
                    this.dialog.saveAndClose();
                }
            });

            this.logCheckBox.addActionListener(new ActionListener() {
                final ManageFastSavesDialog dialog = ManageFastSavesDialog.this;

                @Override
                public void actionPerformed(ActionEvent event) {
                    // The flag is saved on every toggle, not when the dialog closes.
                    FastSaveFileSet.setLogging(this.dialog.logCheckBox.isSelected());
                }
            });

            newButton.setMargin(margins);
            newButton.addActionListener(new ActionListener() {
                final ManageFastSavesDialog dialog = ManageFastSavesDialog.this;

                @Override
                public void actionPerformed(ActionEvent event) {
                    this.dialog.createList();
                }
            });

            this.editButton.setMargin(margins);
            this.editButton.addActionListener(new ActionListener() {
                final ManageFastSavesDialog dialog = ManageFastSavesDialog.this;

                @Override
                public void actionPerformed(ActionEvent event) {
                    this.dialog.editList();
                }
            });

            this.deleteButton.setMargin(margins);
            this.deleteButton.addActionListener(new ActionListener() {
                final ManageFastSavesDialog dialog = ManageFastSavesDialog.this;

                @Override
                public void actionPerformed(ActionEvent event) {
                    this.dialog.deleteList();
                }
            });

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());
            // Row 0 is a vertical filler. Row 1 holds the buttons, separated by weighted fillers,
            // with gridx -1 meaning RELATIVE. In row 2, gridwidth 0 (REMAINDER) lets the check box
            // span the rest of the row.
            GridBagConstrainer.constrain(buttonPanel, new JPanel(),    0, 0, 5, 1, GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, 0.0, 1.0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, new JPanel(),    0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, newButton,       -1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, new JPanel(),    -1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0.50, 0.0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, this.editButton, -1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, new JPanel(),    -1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0.50, 0.0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, this.deleteButton, -1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, new JPanel(),    -1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, this.useButton,  -1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, new JPanel(), -1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0.50, 0.0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, this.logCheckBox, 0, 2, 0, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 6, 10, 0, 0);

            this.messageField.setEditable(false);

            DoneButton doneButton = new DoneButton(this);
            doneButton.setToolTipText("Click to finish managing fast-save file lists.");

            JPanel southPanel = new JPanel();
            southPanel.setLayout(new GridBagLayout());
            // The message field takes the width and the Done button sits at its right.
            GridBagConstrainer.constrain(southPanel, this.messageField, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(southPanel, doneButton,        1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0, 0, 0, 0, 0);

            Container contentPane = this.getContentPane();
            contentPane.setLayout(new GridBagLayout());

            JScrollPane scrollPane = new JScrollPane(this.fastSaveList);
            this.fastSaveList.setVisibleRowCount(5);

            GridBagConstrainer.constrain(contentPane, new JLabel("Current fast-save file name lists"), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0, 0, 0, 0, 0);
            // Only the list's scroll pane grows in both directions.
            GridBagConstrainer.constrain(contentPane, scrollPane,  0, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 10, 0, 10);
            GridBagConstrainer.constrain(contentPane, buttonPanel, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(contentPane, southPanel,  0, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0, 0, 0, 0, 0);

            this.pack();
            // Centred over parentFrame after pack, once the size is known.
            FrameUtils.centreComponent(this, parentFrame);
        } // constructor

        final void saveAndClose() {
            // Informs the parent frame of the chosen set, stores its name as current, then hides
            // the dialog.
            FastSaveFileSet selectedSet = getSelectedSet();
            this.parentFrame.setFastSaveFileSet(selectedSet);
            FastSaveFileSet.setCurrent(selectedSet);
            this.setVisible(false);
        }

        final void createList() {
            try
            {
                // A null new-list name makes the dialog ask for one. Cancel or a blank name
                // reaches the catch and is shown as a status message. Otherwise the modal dialog
                // blocks, and hiding it stores the set and appends its name through
                // replaceOrAddSet.
                new FastSaveFileSet.FastSaveFileSetDialog(this,
                        "/com/velsavia/apps/jim", null).setVisible(true);
            } catch (InvalidArgumentException e1) {
                this.showMessage("Error: " + e1.getMessage());
            }
        }

        final void editList() {
            try
            {
                // A null result means no row is selected or the name is no longer stored, and
                // nothing opens.
                FastSaveFileSet selectedSet = this.getSelectedSet();
                if (selectedSet == null)
                    return;
                // Passing the set's name puts the dialog in edit mode, where it loads that set's
                // entries from preferences.
                new FastSaveFileSet.FastSaveFileSetDialog(this,
                        "/com/velsavia/apps/jim", selectedSet.getName()).setVisible(true);
            } catch (InvalidArgumentException e1) {
                this.showMessage("Error: " + e1.getMessage());
            }
        }

        final void deleteList() {
            FastSaveFileSet selectedSet = this.getSelectedSet();
            if (selectedSet == null)
                return;
            // Deletes from preferences first, then the row with that name. If this was the current
            // set, getCurrent then falls back to NONE_SET because the stored name no longer
            // matches.
            FastSaveFileSet.delete(selectedSet);

            this.listModel.removeElement(selectedSet.getName());
        }

        /**
         * Replace an existing set of the same name, or add to the end of the list.
         * @param fileSet the new set of fast save file names.
         */
        void replaceOrAddSet(FastSaveFileSet fileSet) {
            // Works on a fresh copy of all stored sets. A match by name is replaced at the same
            // index, and otherwise the set is appended and its name is added to the visible list.
            // A set named "None" matches the built-in entry, which saveAll then skips.
            List<FastSaveFileSet> currentFastSaveFileSets = FastSaveFileSet.getAll();
            boolean replaced = false;
            for (int i = 0; i < currentFastSaveFileSets.size(); i++)
                if ((currentFastSaveFileSets.get(i)).getName().equals(fileSet.getName())) {
                    currentFastSaveFileSets.remove(i);
                    currentFastSaveFileSets.add(i, fileSet);
                    replaced = true;
                    break;
                }

            if (!replaced) {
                currentFastSaveFileSets.add(fileSet);
                this.listModel.addElement(fileSet.getName());
            }

            // Rewrites every stored set, including ones this dialog did not touch.
            FastSaveFileSet.saveAll(currentFastSaveFileSets);
        }

        private FastSaveFileSet getSelectedSet() {
            // Returns null when no row is selected.
            String setName = this.fastSaveList.getSelectedValue();

            if (setName != null) {
                // Matches the selected name against freshly loaded sets, so the result reflects
                // what is stored now; a name no longer stored gives null.
                for (FastSaveFileSet fileSet : FastSaveFileSet.getAll())
                    if (fileSet.getName().equals(setName))
                        return fileSet;
            }

            return (FastSaveFileSet)null;
        }

        /**
         * Show a message in the status box.
         *
         * @param message the message to show.
         */
        public void showMessage(String message) {
            // Replaces any earlier message in the status field.
            this.messageField.setText(message);
        }
    } // ManageFastSavesDialog

}
