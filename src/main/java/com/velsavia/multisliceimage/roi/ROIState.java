package com.velsavia.multisliceimage.roi;

import java.awt.Color;
import java.util.prefs.Preferences;

/**
 * Type-safe enum for the state of a ROI.
 * <p>
 * It has the following major variables:
 * <ul>
 * <li> color      - the normal ROI color, in the absence of colour information
 * <li> selectedColor - the color used when the ROI is selected.
 * <li> deletedColor - color used for a ROI that is marked as deleted.
 * </ul>
 * It has the following major methods:
 * <ul>
 * <li> {@link #getDrawColor} method to return the Color with which this ROI state should be drawn;
 * <li> {@link #setColor} method to set the normal ROI color;
 * <li> {@link #setDeletedColor} method to set the deleted ROI color;
 * <li> {@link #setSelectedColor} method to set the selected ROI color;
 * <li> {@link #getChoosableColor} method to get a particular colour in the user-choosable ROI colours.
 * <li> {@link #setChoosableColor} method to set a particular colour in the user-choosable ROI colours.
 * </ul>
 *
 */
public enum ROIState
{
	DELETED("deleted"),
	DELETED_SELECTED("deleted and selected"),
	NORMAL("normal"),
	SELECTED("selected"),
	EDITABLE("editable"),
	EDIT_OUTLINE("editing outline");

	/**
	 * The name of the colour preference.
	 */
	private static final String COLOUR_PREFERENCE_NAME = "colour" ;

	/**
	 * The name of the selected ROI colour preference.
	 */
	private static final String SELECTED_COLOUR_PREFERENCE_NAME = "selectedColour" ;

	/**
	 * The name of the deleted ROI colour preference.
	 */
	private static final String DELETED_COLOUR_PREFERENCE_NAME = "deletedColour" ;

	/**
	 * The base name of the user-choosable ROI colour preferences.
	 */
	private static final String CHOOSABLE_COLOR_PREFERENCE_NAME = "choosableColour" ;

	/**
	 * The default normal ROI color.
	 */
	final static Color DEFAULT_NORMAL_COLOR = Color.red ;

	/**
	 * The default selected ROI color.
	 */
	final static Color DEFAULT_SELECTED_COLOR = Color.cyan ;

	/**
	 * The default deleted ROI color.
	 */
	final static Color DEFAULT_DELETED_COLOR = Color.blue ;

	/**
	 * The normal ROI color.
	 */
	static Color color ; // this is set at the end of this class

	/**
	 * The selected ROI color.
	 */
	static Color selectedColor ;  // this is set at the end of this class

	/**
	 * The deleted ROI color.
	 */
	static Color deletedColor ;  // this is set at the end of this class

	/**
	 * The default user-choosable ROI colours.
	 */
	static final Color[] DEFAULT_USER_CHOOSABLE_COLORS = new Color[]
		{ Color.WHITE,
		  Color.RED,
		  Color.GREEN,
		  Color.BLUE,
		  Color.YELLOW,
		  Color.MAGENTA,
		  Color.CYAN,
		  Color.BLACK,
		} ;

	/**
	 * The user-choosable ROI colours.
	 */
	private static final Color[] userChoosableColors = new Color[DEFAULT_USER_CHOOSABLE_COLORS.length];

	/**
	 * The enum's label.
	 */
	private String stateString;

	/**
	 * Constructor for the ROIState object.
	 *
	 * @param s	the label of this ROIState object.
	 */
	 ROIState(String s)
	{
		this.stateString = s;
	}

	/**
	 * Returns the Color with which this ROI state should be drawn.
	 *
	 * @param labelValue  the colour index for the colour of the ROI.
	 */
	public Color getDrawColor(byte labelValue)
	{
		// Deleted states ignore labelValue. Labels 1 to N pick userChoosableColors[label-1]; 0,
		// negatives and labels above N fall back. With 8 colours, label 3 gives index 2 (green by
		// default) and label 9 falls back. A byte is signed, so values from 128 up read as
		// negative.
		switch(this)
		{
		case DELETED:
		case DELETED_SELECTED:
			return ROIState.deletedColor;
		case SELECTED:
		case EDITABLE:
		case EDIT_OUTLINE:
			// if we have an image label value, then use that for the ROI colour
			if (labelValue > 0 && labelValue <= DEFAULT_USER_CHOOSABLE_COLORS.length)
			{
				return userChoosableColors[labelValue-1];
			}
			// otherwise, use the selected ROI colour
			return ROIState.selectedColor;
		// With no usable label, NORMAL falls through to default on purpose and gets the normal
		// colour.
		case NORMAL:
			// if we have an image label value, then use that for the ROI colour
			if (labelValue > 0 && labelValue <= DEFAULT_USER_CHOOSABLE_COLORS.length)
			{
				return userChoosableColors[labelValue-1];
			}
		default:
			// just use the normal ROI colour
			return ROIState.color;
		}
	}

	/**
	 * Returns the number of user-choosable colours.
	 */
	public static int getNChoosableColors()
	{
		// The count is fixed by the defaults array (8 entries); the live array is created with the
		// same length.
		return DEFAULT_USER_CHOOSABLE_COLORS.length;
	}

	/**
	 * Returns the specified user-choosable colour.
	 *
	 * @param i the index of the colour.
	 */
	public static Color getChoosableColor(int i)
	{
		// The index is zero-based, 0 to N-1, while labelValue and the preference key suffixes are
		// one-based. An index out of range throws ArrayIndexOutOfBoundsException.
		return userChoosableColors[i];
	}


	/**
	 * Sets the specified user-choosable colour.
	 *
	 * @param i the index of the colour.
	 * @param c the colour.
	 */
	public static void setChoosableColor(int i, Color c)
	{
		// A null colour is accepted here, but savePreferences then throws NullPointerException at
		// getRGB.
		userChoosableColors[i] = c;
	}

	/**
	 * Sets the normal colour with which to draw NORMAL ROIs, if no labelValue has been assigned to it.
	 *
	 * @param c the colour.
	 */
	public static void setColor(Color c)
	{
		// The setters change only the session value; savePreferences must be called to persist it.
		ROIState.color = c;
	}

	/**
	 * Sets the colour with which to draw the SELECTED and EDITABLE ROI, if no labelValue has been assigned to it.
	 *
	 * @param c the colour.
	 */
	public static void setSelectedColor(Color c)
	{
		ROIState.selectedColor = c;
	}

	/**
	 * Sets the colour with which to draw DELETED and DELETED_SELECTED ROIs.
	 *
	 * @param c the colour.
	 */
	public static void setDeletedColor(Color c)
	{
		ROIState.deletedColor = c;
	}

	/**
	 * Save the current ROI state color preferences in persistent storage.
	 */
	static void savePreferences()
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi") ;
		// Colours are stored as packed ARGB ints. On reload, new Color(int) takes the alpha as
		// opaque, so transparency is not kept.
		prefs.putInt(COLOUR_PREFERENCE_NAME, ROIState.color.getRGB()) ;
		prefs.putInt(SELECTED_COLOUR_PREFERENCE_NAME, ROIState.selectedColor.getRGB()) ;
		prefs.putInt(DELETED_COLOUR_PREFERENCE_NAME, ROIState.deletedColor.getRGB()) ;
		for (int i = 0; i < DEFAULT_USER_CHOOSABLE_COLORS.length; i++)
		{
			// Keys are one-based: choosableColour_1 through choosableColour_8 for the 8 defaults.
			prefs.putInt(CHOOSABLE_COLOR_PREFERENCE_NAME + "_" + Integer.toString(i + 1),
						 userChoosableColors[i].getRGB());
		}
	}

	/**
	 * Returns a String describing this enumerated ROIState.
	 *
	 * @return a String describing this enumerated ROIState.
	 */
	@Override
	public String toString()
	{
		return this.stateString;
	}

	/**
	 * Static initialisers run in textual order, so the default constants and the array above
	 * already exist here. Any missing key falls back to its default colour.
	 */
	static // initialise the preferred colours as much as possible
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi") ;
		ROIState.color = new Color(prefs.getInt(COLOUR_PREFERENCE_NAME, DEFAULT_NORMAL_COLOR.getRGB())) ;
		ROIState.selectedColor = new Color(prefs.getInt(SELECTED_COLOUR_PREFERENCE_NAME, DEFAULT_SELECTED_COLOR.getRGB())) ;
		ROIState.deletedColor = new Color(prefs.getInt(DELETED_COLOUR_PREFERENCE_NAME, DEFAULT_DELETED_COLOR.getRGB())) ;
		for (int i = 0; i < DEFAULT_USER_CHOOSABLE_COLORS.length; i++)
		{
			userChoosableColors[i] = new Color(prefs.getInt(CHOOSABLE_COLOR_PREFERENCE_NAME + "_" + Integer.toString(i + 1),
															DEFAULT_USER_CHOOSABLE_COLORS[i].getRGB())) ;
		}
	}
}
