/*
 * A table cell editor, built on a text field, that turns typed text into a single Character or
 * null. Editing starts on one click. stopCellEditing refuses more than one non-blank character and
 * reports this on the dialog's status line. getCellEditorValue then takes the first character of
 * the trimmed text.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.prefs.PreferencesDialog;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * The editor of the Remapped Key cells of the keyboard accelerator table: the user types one
 * character, which becomes the cell's value; an empty cell clears the remapping.
 */
final class CharacterChooserEditor extends DefaultCellEditor
{
	/**
	 * The dialog the table stands in.
	 */
	private final PreferencesDialog dialog;

	/**
	 * Creates the editor of a table.
	 *
	 * @param dialog the dialog the table stands in.
	 * @param table  the table.
	 */
	CharacterChooserEditor(final PreferencesDialog dialog, final JTable table)
	{
		super(new JTextField());
		this.dialog = dialog;
		// A text-field DefaultCellEditor normally starts on a double click. Here one click starts
		// editing.
		this.setClickCountToStart(1);
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
		final int row, final int column)
	{
		final JTextField field = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
		// A null cell value opens with an empty field, not the text "null".
		field.setText(value == null ? "" : value.toString());
		return field;
	}

	/**
	 * @return the character typed, or null if the cell was emptied.
	 */
	@Override
	public Object getCellEditorValue()
	{
		final String text = ((JTextField) this.getComponent()).getText().trim();
		// Trims first, so " a " yields 'a' and a blank field yields null, which clears the
		// remapping.
		return text.isEmpty() ? null : Character.valueOf(text.charAt(0));
	}

	@Override
	public boolean stopCellEditing()
	{
		// Returning false keeps the editor open with the text as typed. "ab" is refused, while " b
		// " passes.
		if (((JTextField) this.getComponent()).getText().trim().length() > 1)
		{
			this.dialog.showStatus("type a single character");
			return false;
		}
		return super.stopCellEditing();
	}
}
