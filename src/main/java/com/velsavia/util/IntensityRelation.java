/*
 * The three ways a feature's intensity can compare with its surroundings, each with a short name
 * for the command line and preferences and a phrase for sentences. parseRelations reads a
 * comma-separated list of names or initials, toPreferencesString writes full names back, and
 * PanelGenerator supplies one combo-box panel per input image.
 */
package com.velsavia.util;

import java.text.ParseException;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.cli.Option;

/**
 * How the intensity of a feature relates to the intensity of what surrounds it in an image.
 */
public enum IntensityRelation
{
	/** The feature is brighter than its surroundings. */
	HYPERINTENSE("bright", "brighter than"),
	/** The feature is darker than its surroundings. */
	HYPOINTENSE("dark", "darker than"),
	/** The feature's intensity is unknown, or varies, relative to its surroundings. */
	UNKNOWN("unknown", "of unknown intensity relative to");

	/**
	 * The command-line option giving the intensity relation of each input image, as a comma-separated list.
	 */
	public static final Option OPTION = new Option("I", "intensity-relations", true,
		"Specify the intensity relation of the feature in each input image.");

	/**
	 * The argument name is set here because the Option constructor used above takes none; it is
	 * the placeholder shown for the option's value.
	 */
	static
	{
		OPTION.setArgName("relations");
	}

	/**
	 * This short name differs from name(), which still returns the constant's identifier such as
	 * HYPERINTENSE; toString and parsing use this one.
	 */
	private final String name;

	private final String description;

	IntensityRelation(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	/**
	 * Gets how the feature compares with its surroundings, to complete "the feature is ... the surroundings".
	 *
	 * @return the description, for example "brighter than".
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Gets the name of the relation, as given on the command line.
	 *
	 * @return the name, for example "bright".
	 */
	@Override
	public String toString()
	{
		return this.name;
	}

	/**
	 * Parses a comma-separated list of relations, each given by its name or the name's first letter.
	 *
	 * @param relations the list, for example "b,dark,u"; empty for no relations.
	 * @return the relations.
	 * @throws ParseException if an item is not a relation.
	 */
	public static IntensityRelation[] parseRelations(String relations) throws ParseException
	{
		// Null or blank input gives an empty array, never null.
		if (relations == null || relations.trim().isEmpty())
			return new IntensityRelation[0];
		String[] items = relations.split(",");
		IntensityRelation[] result = new IntensityRelation[items.length];
		int offset = 0;
		for (int i = 0; i < items.length; i++)
		{
			String item = items[i].trim();
			for (IntensityRelation relation : values())
				if (item.equalsIgnoreCase(relation.name) || (item.length() == 1 && relation.name.charAt(0) == Character.toLowerCase(item.charAt(0))))
					result[i] = relation;
			// An unmatched item such as "x", or the empty item in "b,,d", stops the parse; a
			// trailing comma is harmless because split drops trailing empty strings.
			if (result[i] == null)
				throw new ParseException("\"" + item + "\" is not one of bright, dark or unknown", offset);
			// offset is where the next item starts, counting untrimmed length and comma, so the
			// error offset for "x" in "b,dark,x" is 7.
			offset += items[i].length() + 1;
		}
		return result;
	}

	/**
	 * Writes relations as a comma-separated list, as {@link #parseRelations(String)} reads it.
	 *
	 * @param relations the relations, or null.
	 * @return the list.
	 */
	public static String toPreferencesString(IntensityRelation[] relations)
	{
		StringBuilder result = new StringBuilder();
		if (relations != null)
			for (IntensityRelation relation : relations)
				result.append(result.length() > 0 ? "," : "").append(relation.name);
		return result.toString();
	}

	/**
	 * Makes the panels in which the user chooses the relation of each input image.
	 */
	public static class PanelGenerator implements Supplier<PanelGenerator.Panel>
	{
		/**
		 * Makes a panel, set to {@link IntensityRelation#HYPERINTENSE}.
		 *
		 * @return the panel.
		 */
		@Override
		public Panel get()
		{
			return new Panel();
		}

		/**
		 * A panel in which the user chooses an intensity relation.
		 */
		public static class Panel extends JPanel
		{
			private final JComboBox<IntensityRelation> comboBox = new JComboBox<>(IntensityRelation.values());

			Panel()
			{
				this.add(new JLabel("Feature is"));
				this.comboBox.setToolTipText("How the feature's intensity compares with its surroundings in this image");
				this.add(this.comboBox);
			}

			/**
			 * Gets the chosen relation.
			 *
			 * @return the relation.
			 */
			public IntensityRelation getIntensityRelation()
			{
				return (IntensityRelation)this.comboBox.getSelectedItem();
			}

			/**
			 * Sets the chosen relation.
			 *
			 * @param relation the relation.
			 */
			public void setIntensityRelation(IntensityRelation relation)
			{
				this.comboBox.setSelectedItem(relation);
			}

			@Override
			public void setEnabled(boolean enabled)
			{
				// JPanel.setEnabled does not reach child components, so the combo box is set here
				// too.
				super.setEnabled(enabled);
				this.comboBox.setEnabled(enabled);
			}
		}
	}
}
