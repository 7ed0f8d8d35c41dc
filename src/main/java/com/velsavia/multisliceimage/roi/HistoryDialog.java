package com.velsavia.multisliceimage.roi;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.DoneButtonActionListener;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

/**
 * A dialog that displays the history of actions for an ROI.
 */
public class HistoryDialog extends JDialog
{
	/**
	 * The JTable that holds the history.
	 */
	JTable historyTable = null;

	/**
	 * Number of rows in the history table.
	 */
	int nRows = 50;

	/**
	 * Number of columns in the history table.
	 */
	int nCols = 3;

	/**
	 * A null entry of the right type for the table.
	 */
	Object nullEntry = "";

	/**
	 * Constructs with the parent.
	 * @param parent the parent JFrame of the dialog.
	 */
	public HistoryDialog(JFrame parent)
	{
		// Both constructors build the same content; only the owner type differs.
		super(parent, "ROI History");
		this.initComponents();
	}

	/**
	 * Constructs with the parent.
	 * @param parent the parent JDialog of the dialog.
	 */
	public HistoryDialog(JDialog parent)
	{
		super(parent, "ROI History");
		this.initComponents();
	}

	/**
	 * Sets the layout of components in the dialog.
	 */
	private void initComponents()
	{
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		Object[] colNames = {"Action","    Date / Time    ","Operator"};
		// The table has a fixed 50 rows. showHistory never adds rows, so history items beyond the
		// last row are not shown.
		Object[][] data = new Object[this.nRows][this.nCols];
		for (int row = 0; row < this.nRows; row++)
		{
			for (int col = 0; col < this.nCols; col++)
			{
				// Every cell starts as the empty-string entry so that no cell holds null.
				data[row][col] = nullEntry;
			}
		}
		this.historyTable = new JTable(data, colNames);
		for (int col = 0; col < this.nCols; col++)
		{
			TableColumn column = this.historyTable.getColumnModel().getColumn(col);
			// Every column gets the non-editable editor, so a double-click cannot change a
			// recorded history entry.
			column.setCellEditor(new NonEditableCellEditor(new JTextField()));
		}

		JScrollPane tableScrollPane = new JScrollPane( historyTable );
		tableScrollPane.setSize((int)tableScrollPane.getSize().getWidth(), 100);

		DoneButton doneButton = new DoneButton(this, "Done", "Finish with Viewer");
		doneButton.setMargin(ComponentUtils.NULL_INSETS);
		doneButton.addActionListener(new DoneButtonActionListener(this));

		// add the components to the content pane
		GridBagConstrainer.constrain(contentPane,  // add the table
			tableScrollPane,
			0,
			0,
			1,
			1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0,
			1.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(contentPane,  // add the done button
			doneButton,
			0,
			1,
			1,
			1,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER,
			0.0,
			0.0,
			0,
			0,
			0,
			2);

		// Pack first so the width comes from the components. Then the height is fixed at 120 while
		// the packed width is kept.
		this.pack();
		this.setSize((int)this.getSize().getWidth(),
					 120);
	} // end of initComponents() method

	/**
	 * Clears the history table.
	 */
	public void showHistory()
	{
		this.showHistory((ROI)null);
	}

	/**
	 * Shows the history of a specified ROI.
	 * @param roi the ROI to show the history of, or <code>null</code> to clear the table.
	 */
	public void showHistory(ROI roi)
	{
		// Row count comes from the table, not the field of the same name, which this local hides.
		int nRows = this.historyTable.getRowCount();

		if (roi == null)
		{
		  for (int row = 0; row < nRows; row++)
		  {
			  for (int col = 0; col < this.nCols; col++)
			  {
				  historyTable.setValueAt(this.nullEntry, row, col);
			  }
		  }
		}
		else
		{
			int row = 0;

			// Rows are filled in order: creation, the modification list, the latest modification,
			// then deletion. Every step stops once the table is full.
			if (roi.getCreationHistory() != null && row < nRows)
			{
				HistoryItem theItem = roi.getCreationHistory();
				historyTable.setValueAt(theItem.getActionString(), row, 0);
				historyTable.setValueAt(theItem.getTimeStampString(), row, 1);
				historyTable.setValueAt(theItem.getID(), row, 2);
				row += 1;
			}
			if (roi.getModificationHistory() != null && row < nRows)
			{
				for (int i = 0; i < roi.getModificationHistory().size() && row < nRows; i++)
				{
					// Each list element is cast to HistoryItem; any other element type throws
					// ClassCastException.
					HistoryItem theItem = (HistoryItem) roi.getModificationHistory().get(i);
					historyTable.setValueAt(theItem.getActionString(), row, 0);
					historyTable.setValueAt(theItem.getTimeStampString(), row, 1);
					historyTable.setValueAt(theItem.getID(), row, 2);
					row += 1;
				}
			}
			if (roi.getLatestModificationHistory() != null && row < nRows)
			{
				HistoryItem theItem = roi.getLatestModificationHistory();
				historyTable.setValueAt(theItem.getActionString(), row, 0);
				historyTable.setValueAt(theItem.getTimeStampString(), row, 1);
				historyTable.setValueAt(theItem.getID(), row, 2);
				row += 1;
			}
			if (roi.getDeletionHistory() != null && row < nRows)
			{
				HistoryItem theItem = roi.getDeletionHistory();
				historyTable.setValueAt(theItem.getActionString(), row, 0);
				historyTable.setValueAt(theItem.getTimeStampString(), row, 1);
				historyTable.setValueAt(theItem.getID(), row, 2);
				row += 1;
			}
			// Blank the rows after the last entry, so a longer history shown earlier leaves no
			// stale rows.
			for (int i = row; i < nRows; i++)
			{
				for (int col = 0; col < this.nCols; col++)
				{
					historyTable.setValueAt(this.nullEntry, i, col);
				}
			}
		}
	} // end of showHistory(ROI roi) method

	/**
	 * A non-editable DefaultCellEditor.
	 * <p>
	 * @see DefaultCellEditor
	 */
	static class NonEditableCellEditor extends DefaultCellEditor
	{
	    /**
	     * The non-editable Component.
	     */
	    @SuppressWarnings("FieldCanBeLocal")
	    private final Component editor;

		/**
		 * Constructs with a JTextField.
		 * @param tf the NonEditableCellEditor's JTextField
		 */
		public NonEditableCellEditor(JTextField tf)
		{
			// The text field is also made non-editable, as well as returning false below.
			super(tf);
	        this.editor = tf;
			tf.setEditable(false);
		} // end of NonEditableCellEditor method

		@Override
		public boolean isCellEditable(EventObject e) {
			// Returning false means editing never starts, whatever the event.
			return false;
		} // end of isCellEditable(EventObject e) method

	} // end of NonEditableCellEditor class

} // end of HistoryDialog class
