package com.velsavia.apps.jim;

import javax.swing.table.AbstractTableModel;

/**
 * The Table Model for displaying the ACTION key mappings.
 */
class AcceleratorMapping$TablePanel$MappingTableModel extends AbstractTableModel
{
    /**
     * Column indices 0 to 3 appear as literals here and in TablePanel, so this order must not
     * change.
     */
    String[] columnNames = {"Action", "Default key", "Remap", "Remapped key"};

    final AcceleratorMapping$TablePanel panel;

    AcceleratorMapping$TablePanel$MappingTableModel(AcceleratorMapping$TablePanel panel)
    {
        this.panel = panel;
    } // constructor

    public String getColumnName(int col)
    {
        return this.columnNames[col].toString();
    }

    @Override
    public int getRowCount()
    {
        // Each row is the MAPPABLE_KEYS entry at the same index.
        return AcceleratorMapping.MAPPABLE_KEYS.size();
    } // getRowCount()

    @Override
    public int getColumnCount()
    {
        return this.columnNames.length;
    } // getColumnCount()

    public boolean isCellEditable(int row, int col)
    {
        AcceleratorMapping$MappableKey mappableKey = AcceleratorMapping.MAPPABLE_KEYS.get(row);
        if (col == 2)
            return true;
        else if (col == 3 && mappableKey.remapped)
            return true; // cell 3 is the remapped key, and is only editable if remapped is true
        else
            return false;
    } // isCellEditable()

    public Class getColumnClass(int c)
    {
        // The class is taken from row 0: String, String, Boolean, String. The Boolean makes JTable
        // draw column 2 as a check box. At least one row is needed.
        return getValueAt(0, c).getClass();
    } // getColumnClass()

    public Object getValueAt(final int row, final int col)
    {
        AcceleratorMapping$MappableKey mappableKey = AcceleratorMapping.MAPPABLE_KEYS.get(row);

        switch (col)
        {
            case 0:
                return mappableKey.description;

            case 1:
                return mappableKey.defaultKey.toString();

            case 2:
                return mappableKey.remapped;

            case 3:
                if (mappableKey.remappedKey == null)
                    return AcceleratorMapping.NONE;
                else
                    return mappableKey.remappedKey.toString();

            default:
                throw new InternalError("unexpected table column: " + col);
        } // switch
    } // getValueAt()

    public void setValueAt(final Object value, final int row, final int col)
    {
        AcceleratorMapping$MappableKey mappableKey = AcceleratorMapping.MAPPABLE_KEYS.get(row);

        switch (col)
        {
            case 0:
                break;

            case 1:
                break;

            case 2:
                // Ticking only sets the flag. The key itself is chosen afterwards in column 3.
                mappableKey.remapped = (Boolean)value;
                if (mappableKey.remapped)
                    this.panel.dialog.showStatus("click on the Remapped Key to bind action " +
                                                         mappableKey.description + " to another key");
                else
                {
                    this.panel.dialog.showStatus("action " + mappableKey.description + " is now NOT remapped");
                    // Unticking clears this action's remapped key.
                    mappableKey.setRemappedKey(null);
                    this.fireTableCellUpdated(row, 3);

                    // scan all other keys for the default key being reassigned
                    for (int otherRow = 0; otherRow < getRowCount(); otherRow++)
                    {
                        // Any other action that was remapped onto this action's default key loses
                        // its remapping, because that key belongs to this action again. Both its
                        // check box and its key cell are refreshed.
                        if (row != otherRow &&
                            mappableKey.defaultKey.equals(AcceleratorMapping.MAPPABLE_KEYS.get(otherRow).remappedKey))
                        {
                            // remapped key being assigned to default key
                            // reset the remapped key
                            AcceleratorMapping.MAPPABLE_KEYS.get(otherRow).remapped = false;
                            AcceleratorMapping.MAPPABLE_KEYS.get(otherRow).remappedKey = null;
                            this.fireTableCellUpdated(otherRow, 2);
                            this.fireTableCellUpdated(otherRow, 3);
                        } // if
                    } // for
                } // Remapped is false
                break;

            case 3:
                // The editor supplies a Character here. setRemappedKey folds the case and refuses
                // reserved keys.
                mappableKey.setRemappedKey((Character)value);
                break;
        }
        // An update is fired even for the read-only columns 0 and 1.
        this.fireTableCellUpdated(row, col);
    } // setValueAt

} // MappingTableModel
