package com.velsavia.apps.jim;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;
import com.velsavia.util.prefs.PreferencesDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A panel to show the ACTION key mappings.
 */
public class AcceleratorMapping$TablePanel extends JPanel
{
    private final static int ACTION_COLUMN_WIDTH = 150;
    private final static int DEFAULT_KEY_COLUMN_WIDTH = 100;
    private final static int REMAP_COLUMN_WIDTH = 80;
    private final static int REMAPPED_KEY_COLUMN_WIDTH = 100;

    final PreferencesDialog dialog; // owner dialog
    private final JTable table;

    public AcceleratorMapping$TablePanel(final PreferencesDialog dialog)
    {
        this.dialog = dialog;

        // create the table
        this.table = new JTable(new AcceleratorMapping$TablePanel$MappingTableModel(this));

        this.table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        this.table.setRowSelectionAllowed(false);

        // Widths are base pixel values scaled by UIScaling. The row height is scaled from the
        // table's own default.
        this.table.getColumnModel().getColumn(0).setPreferredWidth(UIScaling.scaleInt(ACTION_COLUMN_WIDTH));
        this.table.getColumnModel().getColumn(1).setPreferredWidth(UIScaling.scaleInt(DEFAULT_KEY_COLUMN_WIDTH));
        this.table.getColumnModel().getColumn(2).setPreferredWidth(UIScaling.scaleInt(REMAP_COLUMN_WIDTH));
        this.table.setRowHeight(UIScaling.scaleInt(this.table.getRowHeight()));
        final TableColumn remappedKeyColumn = this.table.getColumnModel().getColumn(3);
        remappedKeyColumn.setPreferredWidth(UIScaling.scaleInt(REMAPPED_KEY_COLUMN_WIDTH));
        // Remapped Key cells are edited through CharacterChooserEditor, and the editor's value
        // reaches setValueAt for column 3.
        remappedKeyColumn.setCellEditor(new CharacterChooserEditor(this.dialog, this.table));

        this.table.setFillsViewportHeight(true);

        // add the table to a scrolling pane
        JScrollPane scrollPane = new JScrollPane(this.table);

        // layout the panel
        this.setLayout(new GridBagLayout());
        // BOTH fill with weights of 1.0 lets the table grow with the dialog.
        GridBagConstrainer.constrain(this, scrollPane, 0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
    } // constructor

    /** Load the preferences for the key mappings. */
    public void loadPreferences()
    {
        // The node and key format must match those read in the MappableKey constructor.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        TableModel model = this.table.getModel();
        int row = 0;

        for (AcceleratorMapping$MappableKey mappableKey : AcceleratorMapping.MAPPABLE_KEYS)
        {
            final String mappedKeyStr = prefs.get("keyRemapping_" + mappableKey.defaultKey, AcceleratorMapping.NONE);
            if (!mappedKeyStr.equalsIgnoreCase(AcceleratorMapping.NONE) && mappedKeyStr.length() == 1)
            {
                // Column 2 must be set to true before the key is written into column 3.
                model.setValueAt(true, row, 2);
                model.setValueAt(mappedKeyStr.charAt(0), row, 3);
            }
            else
            {
                model.setValueAt(false, row, 2);
                // Setting false clears the remapping, along with any other action's remapping onto
                // this default key.
                model.setValueAt(null, row, 3);
            }
            row++;
        } // for
        this.dialog.showStatus("Keyboard accelerators reverted");
    } // loadPreferences()

    /** Set the defaults for the keyboard accelerator mappings. */
    public void setDefaults()
    {
        TableModel model = this.table.getModel();
        // Unticking every row clears all remappings. Preferences stay unchanged until
        // savePreferences runs.
        for (int i = 0; i < this.table.getRowCount(); i++)
            model.setValueAt(false, i, 2);
        this.dialog.showStatus("Keyboard accelerator defaults set");
    } // setDefaults()

    /** Save the preferences for the key mappings. */
    public void savePreferences()
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        for (AcceleratorMapping$MappableKey mappableKey : AcceleratorMapping.MAPPABLE_KEYS)
        {
            // Actions that are not remapped have their entry removed, so a missing entry means the
            // default key is used.
            if (mappableKey.remappedKey != null)
                prefs.put("keyRemapping_" + mappableKey.defaultKey, mappableKey.remappedKey.toString());
            else
                prefs.remove("keyRemapping_" + mappableKey.defaultKey);
        } // for

        // The confirmation message is shown over the preferences dialog.
        JOptionPane.showMessageDialog(this.dialog, "Keyboard accelerator settings saved", "Saved",
                                      JOptionPane.INFORMATION_MESSAGE);
        this.dialog.showStatus("Keyboard accelerator settings saved");
    } // savePreferences()

}
