package com.velsavia.apps.jim;

import com.velsavia.platform.ExitStatus;

import java.util.ArrayList;
import java.util.List;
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
import javax.swing.table.AbstractTableModel;

/**
 * Used to store alternative keys for keyboard accelerators.
 * <p>
 * <b>Case sensitivity</b>
 * <p>
 * Most accelerators are case-insensitive. The scroll and slice navigation accelerators are case-sensitive,
 * since the upper-case key moves by a larger step than the lower-case key.
 * <p>
 * <b>Reserved keys</b>
 * <p>
 * The Delete key and the digits 0-8 inclusive are reserved: they may not be remapped, nor be used as
 * default keys.
 * <p>
 * <b>Resolving remapped keys</b>
 * <p>
 * {@link #resolveKey(char)} translates a remapped key into its default equivalent.
 */
public class AcceleratorMapping
{
    /** The DELETE key, which is not remappable. */
    static final char DELETE_KEY = (char)127;
    /** The '0' key, which is not remappable. */
    static final char ZERO_KEY = '0';
    /** The reserved keys, which may not be remapped. */
    static final char[] RESERVED_KEYS = {DELETE_KEY, ZERO_KEY, '1', '2', '3', '4', '5', '6', '7', '8'};

    /** The mapped key text if no mapping. */
    static final String NONE = "none";
    /** The prefix in the preferences to identify remapped keys. */
    private static final String keyRemappingPrefix = "keyRemapping_";

    /** The default zoom-in key. */
    static final char ZOOM_IN_KEY = '+';
    /** The default zoom-out key. */
    static final char ZOOM_OUT_KEY = '-';
    /** The default no-zoom key. */
    static final char NO_ZOOM_KEY = '=';
    /** The default scroll right key. */
    static final char SCROLL_RIGHT_KEY = 'r';
    /** The default scroll right more key. */
    static final char SCROLL_RIGHT_MORE_KEY = 'R';
    /** The default scroll left key. */
    static final char SCROLL_LEFT_KEY = 'l';
    /** The default scroll left more key. */
    static final char SCROLL_LEFT_MORE_KEY = 'L';
    /** The default scroll down key. */
    static final char SCROLL_DOWN_KEY = 'd';
    /** The default scroll down more key. */
    static final char SCROLL_DOWN_MORE_KEY = 'D';
    /** The default scroll up key. */
    static final char SCROLL_UP_KEY = 'u';
    /** The default scroll up more key. */
    static final char SCROLL_UP_MORE_KEY = 'U';
    /** The default link key. */
    static final char LINK_KEY = 'a';
    /** The default contour key. */
    static final char CONTOUR_KEY = 'c';
    /** The default eraser key. */
    static final char ERASER_KEY = 'e';
    /** The default pixel paint key. */
    static final char PIXEL_PAINT_KEY = 'w';
    /** The default fuzzy key. */
    static final char FUZZY_KEY = 'f';
    /** The default irregular key. */
    static final char IRREGULAR_KEY =  'i';
    /** The default overlapping ROIs key. */
    static final char OVERLAPPING_ROIS_KEY = 'j';
    /** The default curved line key. */
    static final char CURVED_LINE_KEY = 'v';
    /** The default marker key. */
    static final char MARKER_KEY = 'm';
    /** The default next slice key. */
    static final char NEXT_SLICE_KEY = 'n';
    /** The default next page key. */
    static final char NEXT_PAGE_KEY = 'N';
    /** The default previous slice key. */
    static final char PREVIOUS_SLICE_KEY = 'p';
    /** The default previous page key. */
    static final char PREVIOUS_PAGE_KEY = 'P';
    /** The default spline key. */
    static final char SPLINE_KEY = 's';
    /** The default open spline key. */
    static final char OPEN_SPLINE_KEY = 'o';
    /** The default text key. */
    static final char TEXT_KEY = 't';
    /** The default finalize key. */
    static final char FINALIZE_KEY = 'z';
    /** The default previous ROI key. */
    static final char PREVIOUS_ROI_KEY = '<';
    /** The default next ROI key. */
    static final char NEXT_ROI_KEY = '>';

    /** Zoom-in accelerator. */
    private final static AcceleratorMapping.MappableKey ZOOM_IN = new AcceleratorMapping.MappableKey("Zoom in", '+', false);
    /** Zoom-out accelerator. */
    private final static AcceleratorMapping.MappableKey ZOOM_OUT = new AcceleratorMapping.MappableKey("Zoom out", '-', false);
    /** No-zoom accelerator. */
    private final static AcceleratorMapping.MappableKey NO_ZOOM = new AcceleratorMapping.MappableKey("No zoom", '=', false);


    /** Scroll right accelerator. */
    private final static AcceleratorMapping.MappableKey SCROLL_RIGHT = new AcceleratorMapping.MappableKey("Scroll right", 'r', true);
    /** Scroll right more accelerator, i.e. use larger increment. */
    private final static AcceleratorMapping.MappableKey SCROLL_RIGHT_MORE = new AcceleratorMapping.MappableKey("Scroll right more", 'R', true);
    /** Scroll left accelerator. */
    private final static AcceleratorMapping.MappableKey SCROLL_LEFT = new AcceleratorMapping.MappableKey("Scroll left", 'l', true);
    /** Scroll left more accelerator, i.e. use larger increment. */
    private final static AcceleratorMapping.MappableKey SCROLL_LEFT_MORE = new AcceleratorMapping.MappableKey("Scroll left more", 'L', true);

    /** Scroll down accelerator. */
    private final static AcceleratorMapping.MappableKey SCROLL_DOWN = new AcceleratorMapping.MappableKey("Scroll down", 'd', true);
    /** Scroll down more accelerator, i.e. use larger increment. */
    private final static AcceleratorMapping.MappableKey SCROLL_DOWN_MORE = new AcceleratorMapping.MappableKey("Scroll down more", 'D', true);
    /** Scroll up accelerator. */
    private final static AcceleratorMapping.MappableKey SCROLL_UP = new AcceleratorMapping.MappableKey("Scroll up", 'u', true);
    /** Scroll up more accelerator, i.e. use larger increment. */
    private final static AcceleratorMapping.MappableKey SCROLL_UP_MORE = new AcceleratorMapping.MappableKey("Scroll up more", 'U', true);


    /** Magnification link accelerator. */
    private final static AcceleratorMapping.MappableKey LINK_MAGNIFICATION = new AcceleratorMapping.MappableKey("Link magnification and scroll", LINK_KEY, false);

    /** Contour accelerator. */
    private final static AcceleratorMapping.MappableKey CONTOUR_ROI = new AcceleratorMapping.MappableKey("Create a Contour ROI", CONTOUR_KEY, false);

    /** Eraser accelerator. */
    private final static AcceleratorMapping.MappableKey ERASER = new AcceleratorMapping.MappableKey("Activate Eraser", ERASER_KEY, false);
    /** Pixel paint accelerator. */
    private final static AcceleratorMapping.MappableKey PIXEL_PAINT = new AcceleratorMapping.MappableKey("Activate Pixel Paint", PIXEL_PAINT_KEY, false);

    /** "Fuzzy" ROI accelerator. */
    private final static AcceleratorMapping.MappableKey FUZZY_ROI = new AcceleratorMapping.MappableKey("Create a Fuzzy ROI", FUZZY_KEY, false);

    /** "Irregular" ROI accelerator. */
    private final static AcceleratorMapping.MappableKey IRREGULAR_ROI = new AcceleratorMapping.MappableKey("Create an Irregular ROI", IRREGULAR_KEY, false);

    /** "Curved Line" ROI accelerator. */
    private final static AcceleratorMapping.MappableKey CURVED_LINE_ROI = new AcceleratorMapping.MappableKey("Create a CurvedLine ROI", CURVED_LINE_KEY, false);

    /** "Marker" ROI accelerator. */
    private final static AcceleratorMapping.MappableKey MARKER_ROI = new AcceleratorMapping.MappableKey("Create a Marker ROI", MARKER_KEY, false);

    /** Finalize ROI accelerator. */
    private final static AcceleratorMapping.MappableKey FINALIZE_ROI = new AcceleratorMapping.MappableKey("Finalize an ROI", FINALIZE_KEY, false);

    /** Slice scroll down accelerator. */
    private final static AcceleratorMapping.MappableKey NEXT_SLICE = new AcceleratorMapping.MappableKey("Go to the next slice", NEXT_SLICE_KEY, true);
    /** Page of slices scroll down accelerator. */
    private final static AcceleratorMapping.MappableKey NEXT_SLICE_PAGE = new AcceleratorMapping.MappableKey("Go to the next page of slices",
            NEXT_PAGE_KEY, true);
    /** Slice scroll up accelerator. */
    private final static AcceleratorMapping.MappableKey PREVIOUS_SLICE = new AcceleratorMapping.MappableKey("Go to the previous slice",
            PREVIOUS_SLICE_KEY, true);
    /** Page of slices scroll up accelerator. */
    private final static AcceleratorMapping.MappableKey PREVIOUS_SLICE_PAGE = new AcceleratorMapping.MappableKey("Go to the previous page of slices",
            PREVIOUS_PAGE_KEY, true);

    /** Spline ROI accelerator. */
    private final static AcceleratorMapping.MappableKey SPLINE_ROI = new AcceleratorMapping.MappableKey("Create a Spline ROI", SPLINE_KEY, false);

    /** Open spline ROI accelerator. */
    private final static AcceleratorMapping.MappableKey OPEN_SPLINE_ROI = new AcceleratorMapping.MappableKey("Create an OpenSpline ROI", OPEN_SPLINE_KEY, false);

    /** Text ROI accelerator. */
    private final static AcceleratorMapping.MappableKey TEXT_ROI = new AcceleratorMapping.MappableKey("Create a Text ROI", TEXT_KEY, false);

    /** Previous ROI accelerator. */
    private final static AcceleratorMapping.MappableKey PREVIOUS_ROI = new AcceleratorMapping.MappableKey("Select the previous ROI", PREVIOUS_ROI_KEY, false);

    /** Next ROI accelerator. */
    private final static AcceleratorMapping.MappableKey NEXT_ROI = new AcceleratorMapping.MappableKey("Select the next ROI", NEXT_ROI_KEY, false);

    /** Overlapping ROIs selector accelerator. */
    private final static AcceleratorMapping.MappableKey OVERLAPPING_ROIS =
        new AcceleratorMapping.MappableKey("Select overlapping ROIs", OVERLAPPING_ROIS_KEY, false);

    /** All possible key mappings. */
    static final List<AcceleratorMapping.MappableKey> MAPPABLE_KEYS = new ArrayList<AcceleratorMapping.MappableKey>(30);
    /**
     * These checks run when the class loads. A reserved or duplicated default key throws
     * InternalError, so the class cannot be used at all.
     */
    static
    {
        // The remapping table shows its rows in this order, because the model indexes
        // MAPPABLE_KEYS by row. resolveKey also returns the first match in this order.
        MAPPABLE_KEYS.add(ZOOM_IN);
        MAPPABLE_KEYS.add(ZOOM_OUT);
        MAPPABLE_KEYS.add(NO_ZOOM);
        MAPPABLE_KEYS.add(SCROLL_RIGHT);
        MAPPABLE_KEYS.add(SCROLL_RIGHT_MORE);
        MAPPABLE_KEYS.add(SCROLL_LEFT);
        MAPPABLE_KEYS.add(SCROLL_LEFT_MORE);
        MAPPABLE_KEYS.add(SCROLL_DOWN);
        MAPPABLE_KEYS.add(SCROLL_DOWN_MORE);
        MAPPABLE_KEYS.add(SCROLL_UP);
        MAPPABLE_KEYS.add(SCROLL_UP_MORE);
        MAPPABLE_KEYS.add(LINK_MAGNIFICATION);
        MAPPABLE_KEYS.add(NEXT_SLICE);
        MAPPABLE_KEYS.add(NEXT_SLICE_PAGE);
        MAPPABLE_KEYS.add(PREVIOUS_SLICE);
        MAPPABLE_KEYS.add(PREVIOUS_SLICE_PAGE);
        MAPPABLE_KEYS.add(ERASER);
        MAPPABLE_KEYS.add(PIXEL_PAINT);
        MAPPABLE_KEYS.add(CONTOUR_ROI);
        MAPPABLE_KEYS.add(FUZZY_ROI);
        MAPPABLE_KEYS.add(IRREGULAR_ROI);
        MAPPABLE_KEYS.add(CURVED_LINE_ROI);
        MAPPABLE_KEYS.add(MARKER_ROI);
        MAPPABLE_KEYS.add(FINALIZE_ROI);
        MAPPABLE_KEYS.add(SPLINE_ROI);
        MAPPABLE_KEYS.add(OPEN_SPLINE_ROI);
        MAPPABLE_KEYS.add(TEXT_ROI);
        MAPPABLE_KEYS.add(PREVIOUS_ROI);
        MAPPABLE_KEYS.add(NEXT_ROI);
        MAPPABLE_KEYS.add(OVERLAPPING_ROIS);

        // check that there are no duplicates by testing for a class error on class init
        for (AcceleratorMapping.MappableKey mappableKey : MAPPABLE_KEYS)
        {
            // check for reserved keys
            for (char reservedKey : RESERVED_KEYS)
                if (mappableKey.defaultKey.charValue() == reservedKey)
                    throw new InternalError("default key for " + mappableKey + " is reserved");

            // Every key is compared with every other one, about 900 comparisons for 30 keys.
            // Defaults are compared after the constructor has lowered case-insensitive upper-case
            // letters. A new case-insensitive key that differs only in case from an existing
            // default would therefore fail here.
            for (AcceleratorMapping.MappableKey otherMappableKey : MAPPABLE_KEYS)
            {
                if (!mappableKey.equals(otherMappableKey) &&
                    mappableKey.defaultKey.equals(otherMappableKey.defaultKey))
                    throw new InternalError("duplicate default key for " + mappableKey + " and " + otherMappableKey);
            }
        }
    } // static initialiser


    /** Is the given key a reserved key? */
    static boolean isReservedKey(final char key)
    {
        // This is a linear scan over the ten reserved characters.
        for (char reservedKey: RESERVED_KEYS)
            if (key == reservedKey) return true;
        return false;
    } // isReservedKey()


    /**
     * Resolve the possibly remapped key into the key that can be processed by the program action processor.
     *
     * @param keyChar the potentially remapped key.
     *
     * @return the resolved key; if 0, consume the key action
     */
    public static char resolveKey(final char keyChar)
    {
        char thisKeyChar = keyChar;

        // For case-insensitive actions, upper-case letters resolve as their lower-case forms, so
        // Shift+C acts like 'c'. Case-sensitive defaults such as 'R' keep their own meaning.
        if (keyChar >= 'A' && keyChar <= 'Z')
            // if it's an upper-case character, try again with lower-case
        {
            // a case-sensitive action remapped to this exact upper-case key takes precedence
            for (AcceleratorMapping.MappableKey mappableKey : MAPPABLE_KEYS)
            {
                if (mappableKey.remappedKey != null &&
                    mappableKey.remappedKey.charValue() == keyChar)
                    return mappableKey.defaultKey;
            }

            // The case folding covers ASCII only: 'C' (67) + 32 = 'c' (99). Letters outside
            // 'A'..'Z' are never folded.
            final char lowerCaseKey = (char)(keyChar + 'a' - 'A');

            // search for a remapped *lower case* key first
            for (AcceleratorMapping.MappableKey mappableKey : MAPPABLE_KEYS)
            {
                // The recursion is only one level deep, because the lower-case argument fails the
                // 'A'..'Z' test.
                if (mappableKey.remappedKey != null && // not null if remapped
                    !mappableKey.caseSensitive && // case-insensitive
                    mappableKey.remappedKey.charValue() == lowerCaseKey)
                    return resolveKey(lowerCaseKey); // return the resolution of the lower case key
            }

            // search for a default *lower case* key next
            for (AcceleratorMapping.MappableKey mappableKey : MAPPABLE_KEYS)
            {
                // For example, 'E' resolves as 'e'. If the eraser has been remapped elsewhere, 'e'
                // yields 0, so Shift+E is blocked as well.
                if (!mappableKey.caseSensitive && // case-insensitive
                    mappableKey.defaultKey.charValue() == lowerCaseKey)
                    return resolveKey(lowerCaseKey); // return the resolution of the lower case key
            }
        }

        // look first for remapped keys
        for (AcceleratorMapping.MappableKey mappableKey : MAPPABLE_KEYS)
        {
            // A remapped key takes precedence over a default of the same character. If the eraser
            // is remapped to 'c', pressing 'c' gives 'e', not the contour action.
            if (mappableKey.remappedKey != null && // not null if remapped
                mappableKey.remappedKey.charValue() == thisKeyChar)
                return mappableKey.defaultKey;
        }

        // now test for remapped default keys
        for (AcceleratorMapping.MappableKey mappableKey : MAPPABLE_KEYS)
        {
            // Once an action has moved to another key, its old default key returns 0, so it no
            // longer fires the action.
            if (mappableKey.defaultKey.charValue() == thisKeyChar && mappableKey.remappedKey != null)
                return 0; // don't process - the key has been remapped
        }

        // Keys that are not mapped, including the reserved digits and DELETE, pass through
        // unchanged.
        return thisKeyChar;
    } // resolveKey()

    /**
     * Is the given default key case sensitive?
     *
     * @param defaultKey the default key.
     *
     * @return true if there is a mappable key with that default member, and case sensitivity has been set.
     */
    static boolean isCaseSensitive(final Character defaultKey)
    {
        // Stored defaults are lower-case for case-insensitive actions. So an upper-case query such
        // as 'C' finds no match and gets false.
        for (AcceleratorMapping.MappableKey mappableKey : MAPPABLE_KEYS)
            if (mappableKey.defaultKey.equals(defaultKey))
                return mappableKey.caseSensitive;

        return false;
    } // isCaseSensitive()


    /** Test harness. */
    public static void main(String[] args)
    {
        System.out.println("Testing " + AcceleratorMapping.MappableKey.class + ":");

        try
        {
            // Each key is listed with the remapping it loaded from preferences.
            for (AcceleratorMapping.MappableKey mappableKey : MAPPABLE_KEYS)
                System.out.println("  " + mappableKey);
        }
        catch (InternalError e)
        {
            System.err.println(e.getMessage());
            System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
        }

        System.out.println("Done.");
        System.exit(ExitStatus.NORMAL.getStatus());
    } // main

    /**
     * A panel to show the ACTION key mappings.
     */
    public static class TablePanel extends JPanel
    {
        private final static int ACTION_COLUMN_WIDTH = 150;
        private final static int DEFAULT_KEY_COLUMN_WIDTH = 100;
        private final static int REMAP_COLUMN_WIDTH = 80;
        private final static int REMAPPED_KEY_COLUMN_WIDTH = 100;

        final PreferencesDialog dialog; // owner dialog
        private final JTable table;

        public TablePanel(final PreferencesDialog dialog)
        {
            this.dialog = dialog;

            // create the table
            this.table = new JTable(new AcceleratorMapping.TablePanel.MappingTableModel(this));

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

            for (AcceleratorMapping.MappableKey mappableKey : AcceleratorMapping.MAPPABLE_KEYS)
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
                    // Clearing the key unsets only this action's remapping.
                    model.setValueAt(null, row, 3);
                    ((AbstractTableModel)model).fireTableRowsUpdated(row, row);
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
            for (AcceleratorMapping.MappableKey mappableKey : AcceleratorMapping.MAPPABLE_KEYS)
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

        /**
         * The Table Model for displaying the ACTION key mappings.
         */
        static class MappingTableModel extends AbstractTableModel
        {
            /**
             * Column indices 0 to 3 appear as literals here and in TablePanel, so this order must not
             * change.
             */
            String[] columnNames = {"Action", "Default key", "Remap", "Remapped key"};

            final TablePanel panel;

            MappingTableModel(TablePanel panel)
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
                AcceleratorMapping.MappableKey mappableKey = AcceleratorMapping.MAPPABLE_KEYS.get(row);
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
                AcceleratorMapping.MappableKey mappableKey = AcceleratorMapping.MAPPABLE_KEYS.get(row);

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
                AcceleratorMapping.MappableKey mappableKey = AcceleratorMapping.MAPPABLE_KEYS.get(row);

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

    }

    /**
     * Represents a key that could be remapped in the Accelerator Mapping dialog.
     */
    static class MappableKey
    {
        /**
         * remapped and remappedKey are kept in step by setRemappedKey. The table model also writes
         * remapped directly while the user is choosing a key.
         */
        final String description;
        final Character defaultKey;
        boolean remapped;
        Character remappedKey;
        final boolean caseSensitive;

        /**
         * Constructor for a MappableKey.
         *
         * @param description   the description of the action
         * @param defaultKey    the default key that activates this action
         * @param caseSensitive if the key is case-sensitive
         */
        MappableKey(final String description, final Character defaultKey, final boolean caseSensitive)
        {
            this.description = description;
            this.caseSensitive = caseSensitive;
            // Case-insensitive defaults are stored in lower case, so 'A' would become 'a'. The
            // preference key is built from this stored form.
            if (!this.caseSensitive && defaultKey.charValue() >= 'A' && defaultKey.charValue() <= 'Z')
                // switch to lower case for preferences
                this.defaultKey = (char)((int)defaultKey.charValue() + (char)('a' - 'A'));
            else
                this.defaultKey = defaultKey;

            // initialise the value
            Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
            // The preference key is the prefix followed by the default, e.g. "keyRemapping_e". Any
            // value other than a single character, or "none" in any case, leaves the action unmapped.
            final String mappedKeyStr = prefs.get("keyRemapping_" + this.defaultKey, AcceleratorMapping.NONE);
            if (!mappedKeyStr.equalsIgnoreCase(AcceleratorMapping.NONE) && mappedKeyStr.length() == 1)
                this.setRemappedKey(mappedKeyStr.charAt(0));
            else
            {
                this.remapped = false;
                this.remappedKey = null;
            }
        } // constructor

        /**
         * Sets the remapped key.
         *
         * @param remappedKey the remapped key.
         */
        void setRemappedKey(final Character remappedKey)
        {
            if (remappedKey != null)
            {
                if (!this.caseSensitive &&
                    remappedKey.charValue() >= 'A' && remappedKey.charValue() <= 'Z')
                    // switch to lower case
                    this.remappedKey = (char)((int)remappedKey + (char)('a' - 'A'));
                else
                    this.remappedKey = remappedKey;

                // A reserved character is dropped without an error, and the action is left unmapped.
                if (AcceleratorMapping.isReservedKey(this.remappedKey.charValue()))
                {
                    this.remapped = false;
                    this.remappedKey = null;
                }
                else
                    this.remapped = true;
            }
            else
            {
                this.remappedKey = null;
                this.remapped = false;
            }
        } // setRemappedKey()

        public String toString()
        {
            return "\"" + this.description + "\" default key '" + this.defaultKey + "'" +
                   (this.caseSensitive ? " (case-sensitive)":"") +
                   (this.remapped ? " remapped to " + this.remappedKey :
                    " (not remapped)");
        } // toString()

    }

} // class AcceleratorMapping
