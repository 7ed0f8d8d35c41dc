/*
 * Lays out a grid of image-choice panels whose size follows two spinners, seeded from preferences
 * and clamped to their bounds. Any change, from a spinner or from a setter, rebuilds the whole
 * grid panel through layoutGrid. That rebuild keeps panels already made, so chosen files survive
 * shrinking and regrowing, and it drops selections that fall outside the grid. Spinner changes
 * then notify the column or row listeners that callers registered. Callers read the chosen files
 * as a [row][column] array and must call savePreferences themselves to keep the sizes.
 */
package com.velsavia.image;

import com.velsavia.io.UnsetImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A grid of input image choices: columns (such as time points) by rows (such as contrasts), with spinners that
 * set the numbers of columns and rows. Optionally one row and some columns may be selected (for review, say).
 * The numbers of columns and rows are kept in the user's preferences.
 */
public class ImageGrid extends JPanel
{
	/**
	 * Keys read by the constructor and written by savePreferences; both must use the same
	 * preferences node for the sizes to carry over.
	 */
	private static final String N_COLUMNS_KEY = "gridColumns";
	private static final String N_ROWS_KEY = "gridRows";

	private final MessageShower parentComponent;
	private final int defaultCols;
	private final int defaultRows;
	private final boolean rowSelectable;
	private final boolean columnSelectable;
	private final JSpinner nColsSpinner;
	private final JSpinner nRowsSpinner;
	private final JPanel gridPanel = new JPanel(new GridBagLayout());
	/**
	 * Indexed [row][column]. It only grows, so it may hold more rows and columns than are shown,
	 * and those hidden panels keep their choices.
	 */
	private final List<List<InputImageSelectionPanel>> panels = new ArrayList<>();
	/**
	 * Per-row label overrides; a null entry, or a row past the end of the list, falls back to
	 * rowLabel plus the row number.
	 */
	private final List<String> rowLabels = new ArrayList<>();
	/**
	 * Rebuilt by every layoutGrid, together with columnBoxes, so that setEnabled can reach the
	 * widgets now on screen.
	 */
	private final List<JRadioButton> rowButtons = new ArrayList<>();
	private final List<JCheckBox> columnBoxes = new ArrayList<>();
	private final List<ActionListener> nColumnsListeners = new ArrayList<>();
	private final List<ActionListener> nRowsListeners = new ArrayList<>();
	private String columnLabel = "Column";
	private String rowLabel = "Row";
	private String rowSelectionLabel = "Select";
	private String columnSelectionLabel = "Select";
	private String rowSelectionToolTip = null;
	private String columnSelectionToolTip = null;
	/**
	 * Checked both when a box is ticked and in selectColumn; lowering it does not drop columns
	 * already selected.
	 */
	private int maxColumnsSelectable = Integer.MAX_VALUE;
	/**
	 * Boxed so that "no row" (null) is distinct from row 0.
	 */
	private Integer selectedRow = null;
	/**
	 * Kept in the order the columns were selected, which getSelectedColumns hands on.
	 */
	private final List<Integer> selectedColumns = new ArrayList<>();

	/**
	 * @param parentComponent  shows messages for this grid.
	 * @param prefs            the preferences holding the numbers of columns and rows last used.
	 * @param nCols            the number of columns, if the preferences hold none.
	 * @param minCols          the least number of columns.
	 * @param maxCols          the greatest number of columns.
	 * @param defaultCols      the number of columns that {@link #setDefaults()} sets.
	 * @param nRows            the number of rows, if the preferences hold none.
	 * @param minRows          the least number of rows.
	 * @param maxRows          the greatest number of rows.
	 * @param defaultRows      the number of rows that {@link #setDefaults()} sets.
	 * @param rowSelectable    if true, one row may be selected.
	 * @param columnSelectable if true, columns may be selected.
	 */
	public ImageGrid(final MessageShower parentComponent, final Preferences prefs, final int nCols,
					 final int minCols, final int maxCols, final int defaultCols, final int nRows, final int minRows,
					 final int maxRows, final int defaultRows, final boolean rowSelectable,
					 final boolean columnSelectable)
	{
		super(new GridBagLayout());
		this.parentComponent = parentComponent;
		this.defaultCols = defaultCols;
		this.defaultRows = defaultRows;
		this.rowSelectable = rowSelectable;
		this.columnSelectable = columnSelectable;
		// The saved value is clamped first because SpinnerNumberModel throws if its value lies
		// outside min..max; for example, a saved 9 with maxCols 6 starts at 6.
		this.nColsSpinner = new JSpinner(new SpinnerNumberModel(clamp(prefs.getInt(N_COLUMNS_KEY, nCols), minCols,
																	  maxCols), minCols, maxCols, 1));
		this.nRowsSpinner = new JSpinner(new SpinnerNumberModel(clamp(prefs.getInt(N_ROWS_KEY, nRows), minRows,
																	  maxRows), minRows, maxRows, 1));
		final JPanel spinners = new JPanel();
		spinners.add(new JLabel("Columns:"));
		spinners.add(this.nColsSpinner);
		spinners.add(new JLabel("Rows:"));
		spinners.add(this.nRowsSpinner);
		GridBagConstrainer.constrain(this, spinners, 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST,
									 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.gridPanel, 0, 1, 1, 1, GridBagConstraints.BOTH,
									 GridBagConstraints.NORTH, 1.0, 1.0, 0, 0, 0, 0);
		// Each spinner change lays out the grid before telling listeners, so they already see the
		// new panels.
		this.nColsSpinner.addChangeListener(e -> this.resize(this.nColumnsListeners, "columns"));
		this.nRowsSpinner.addChangeListener(e -> this.resize(this.nRowsListeners, "rows"));
		// Builds the first grid, since the change listeners fire only on later changes.
		this.layoutGrid();
	}

	private static int clamp(final int n, final int min, final int max)
	{
		// For example, clamp(0, 1, 4) gives 1 and clamp(7, 1, 4) gives 4; if min exceeds max the
		// result is min.
		return Math.max(min, Math.min(max, n));
	}

	/**
	 * The command, "columns" or "rows", lets a listener registered on both lists tell which
	 * spinner changed.
	 */
	private void resize(final List<ActionListener> listeners, final String command)
	{
		this.layoutGrid();
		final ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener listener : listeners)
			listener.actionPerformed(event);
	}

	/**
	 * Makes the image panels for the current numbers of columns and rows (keeping existing ones) and lays them out.
	 */
	private void layoutGrid()
	{
		final int nCols = this.getNCols();
		final int nRows = this.getNRows();
		// New rows are added first so that the loop below fills them up to nCols as well; rows
		// longer than nCols are never trimmed.
		while (this.panels.size() < nRows)
			this.panels.add(new ArrayList<>());
		for (List<InputImageSelectionPanel> row : this.panels)
			while (row.size() < nCols)
				row.add(new InputImageSelectionPanel(this.parentComponent, true));
		// Selections outside the new size are dropped for good: with columns 1 and 4 selected,
		// shrinking to 3 columns leaves only 1, and growing back does not restore 4.
		this.selectedColumns.removeIf(c -> c >= nCols);
		if (this.selectedRow != null && this.selectedRow >= nRows)
			this.selectedRow = null;
		// Everything is removed and rebuilt, and the new selection widgets take their state from
		// selectedColumns and selectedRow.
		this.gridPanel.removeAll();
		this.rowButtons.clear();
		this.columnBoxes.clear();
		// A fresh group each time keeps the row buttons mutually exclusive among just the buttons
		// made in this pass.
		final ButtonGroup rowGroup = new ButtonGroup();
		for (int c = 0; c < nCols; c++)
		{
			// Grid column 0 holds the row labels and grid row 0 the column labels, hence the +1
			// offsets; the column boxes go in the row below the last image row.
			GridBagConstrainer.constrain(this.gridPanel, new JLabel(this.columnLabel + " " + (c + 1)), c + 1, 0, 1, 1,
										 GridBagConstraints.NONE, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
			if (this.columnSelectable)
			{
				final int column = c;
				final JCheckBox box = new JCheckBox(this.columnSelectionLabel, this.selectedColumns.contains(c));
				box.setToolTipText(this.columnSelectionToolTip);
				box.addActionListener(e -> this.toggleColumn(column, box));
				this.columnBoxes.add(box);
				GridBagConstrainer.constrain(this.gridPanel, box, c + 1, nRows + 1, 1, 1, GridBagConstraints.NONE,
											 GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
			}
		}
		for (int r = 0; r < nRows; r++)
		{
			// An override set by setRowLabel(label, row) wins; otherwise row 2, for example, reads
			// "Row 3" with the default label.
			final String label = r < this.rowLabels.size() && this.rowLabels.get(r) != null ? this.rowLabels.get(r) :
					this.rowLabel + " " + (r + 1);
			GridBagConstrainer.constrain(this.gridPanel, new JLabel(label), 0, r + 1, 1, 1, GridBagConstraints.NONE,
										 GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
			for (int c = 0; c < nCols; c++)
				GridBagConstrainer.constrain(this.gridPanel, this.panels.get(r).get(c), c + 1, r + 1, 1, 1,
											 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
											 0, 0, 0, 0);
			if (this.rowSelectable)
			{
				final int row = r;
				// Comparing through Integer.valueOf avoids unboxing a null selectedRow.
				final JRadioButton button = new JRadioButton(this.rowSelectionLabel, Integer.valueOf(r).equals(this.selectedRow));
				button.setToolTipText(this.rowSelectionToolTip);
				// The button group has no empty state, so once a row is chosen the user can only
				// move the choice; selectedRow returns to null only when the grid shrinks past it.
				button.addActionListener(e -> this.selectedRow = row);
				rowGroup.add(button);
				this.rowButtons.add(button);
				GridBagConstrainer.constrain(this.gridPanel, button, nCols + 1, r + 1, 1, 1, GridBagConstraints.NONE,
											 GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
			}
		}
		// The children were swapped, so the layout must be recomputed and the panel redrawn.
		this.revalidate();
		this.repaint();
	}

	private void toggleColumn(final int column, final JCheckBox box)
	{
		// Runs after Swing has flipped the box, so isSelected is the new state. A tick past the
		// limit is undone and not recorded: with a limit of 2 and columns 0 and 1 chosen, ticking
		// column 2 leaves it unticked.
		if (box.isSelected())
		{
			if (this.selectedColumns.size() >= this.maxColumnsSelectable)
				box.setSelected(false);
			else if (!this.selectedColumns.contains(column))
				this.selectedColumns.add(column);
		}
		else
			this.selectedColumns.remove(Integer.valueOf(column));
	}

	/** @return the number of columns. */
	public int getNCols()
	{
		// Both models were built from int values with an int step, so the value is an Integer.
		return (Integer)this.nColsSpinner.getValue();
	}

	/** @return the number of rows. */
	public int getNRows()
	{
		return (Integer)this.nRowsSpinner.getValue();
	}

	/** @param label the label of the columns, numbered after it. */
	public void setColumnLabel(final String label)
	{
		this.columnLabel = label;
		this.layoutGrid();
	}

	/** @param label the label of the rows, numbered after it. */
	public void setRowLabel(final String label)
	{
		this.rowLabel = label;
		this.layoutGrid();
	}

	/**
	 * @param label the label of one row, in place of the numbered one.
	 * @param row   the row, from 0.
	 */
	public void setRowLabel(final String label, final int row)
	{
		// Pads with nulls so that any row can be labelled; setting row 2 on an empty list gives
		// [null, null, label].
		while (this.rowLabels.size() <= row)
			this.rowLabels.add(null);
		this.rowLabels.set(row, label);
		this.layoutGrid();
	}

	/** @param label the label of each row's selection button. */
	public void setRowSelectionLabel(final String label)
	{
		this.rowSelectionLabel = label;
		this.layoutGrid();
	}

	/** @param label the label of each column's selection box. */
	public void setColumnSelectionLabel(final String label)
	{
		this.columnSelectionLabel = label;
		this.layoutGrid();
	}

	/** @param text the tool tip of each row's selection button. */
	public void setRowSelectionToolTipText(final String text)
	{
		this.rowSelectionToolTip = text;
		this.layoutGrid();
	}

	/** @param text the tool tip of each column's selection box. */
	public void setColumnSelectionToolTipText(final String text)
	{
		this.columnSelectionToolTip = text;
		this.layoutGrid();
	}

	/** @param column a column to select, from 0. */
	public void selectColumn(final int column)
	{
		// Unlike ticking a box, this ignores a column over the limit without notice; a column at
		// or past the current count is added but then removed by the layoutGrid call below.
		if (!this.selectedColumns.contains(column) && this.selectedColumns.size() < this.maxColumnsSelectable)
			this.selectedColumns.add(column);
		this.layoutGrid();
	}

	/** @param max the most columns that may be selected at once. */
	public void setMaximumColumnsSelectable(final int max)
	{
		// Affects later selections only, so no layout is needed.
		this.maxColumnsSelectable = max;
	}

	/** @return the selected row, or null if none. */
	public Integer getSelectedRow()
	{
		return this.selectedRow;
	}

	/** @return the selected columns, in the order they were selected. */
	public List<Integer> getSelectedColumns()
	{
		// A copy, so callers cannot change the grid's selection through it.
		return new ArrayList<>(this.selectedColumns);
	}

	/** @param listener a listener to hear when the number of columns changes. */
	public void addNColumnsChangeActionListener(final ActionListener listener)
	{
		this.nColumnsListeners.add(listener);
	}

	/** @param listener a listener to hear when the number of rows changes. */
	public void addNRowsChangeActionListener(final ActionListener listener)
	{
		this.nRowsListeners.add(listener);
	}

	/**
	 * Keeps the numbers of columns and rows in the preferences.
	 *
	 * @param prefs the preferences.
	 */
	public void savePreferences(final Preferences prefs)
	{
		prefs.putInt(N_COLUMNS_KEY, this.getNCols());
		prefs.putInt(N_ROWS_KEY, this.getNRows());
	}

	/**
	 * Sets the default numbers of columns and rows.
	 */
	public void setDefaults()
	{
		// Setting a spinner to a different value fires its change listener, which lays out the
		// grid again and notifies the listeners.
		this.nColsSpinner.setValue(this.defaultCols);
		this.nRowsSpinner.setValue(this.defaultRows);
	}

	/**
	 * Opens the chosen images for reading.
	 *
	 * @return the images, as [row][column].
	 * @throws UnsetImageException   if an image is not chosen.
	 * @throws InvalidImageException if an image cannot be read.
	 */
	public ReadableImage[][] getReadableImages()
			throws InvalidImageException, UnsetImageException
	{
		// Only the shown rows and columns are read, so hidden panels are ignored; the first panel
		// that fails stops the loop with its exception.
		final ReadableImage[][] images = new ReadableImage[this.getNRows()][this.getNCols()];
		for (int r = 0; r < images.length; r++)
			for (int c = 0; c < images[r].length; c++)
				images[r][c] = this.panels.get(r).get(c).getReadableImage();
		return images;
	}

	/**
	 * Clears the choice of every image.
	 */
	public void clearAllImages()
	{
		// Hidden panels beyond the current size are cleared too.
		for (List<InputImageSelectionPanel> row : this.panels)
			for (InputImageSelectionPanel panel : row)
				panel.setFileText("");
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		this.nColsSpinner.setEnabled(enabled);
		this.nRowsSpinner.setEnabled(enabled);
		// Walks every panel made, hidden ones included, then the selection widgets of the current
		// layout.
		for (List<InputImageSelectionPanel> row : this.panels)
			for (InputImageSelectionPanel panel : row)
				panel.setEnabled(enabled);
		for (JRadioButton button : this.rowButtons)
			button.setEnabled(enabled);
		for (JCheckBox box : this.columnBoxes)
			box.setEnabled(enabled);
	}
}
