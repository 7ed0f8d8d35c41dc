/*
 * Holds the label widths and patient icon shared by the series trees. Each width is read from user
 * preferences once, when the class is first loaded, and falls back to its DEFAULT constant when
 * the key is not stored. The width fields are mutable package statics, and the getters expose the
 * constants so callers can reset the fields to them.
 */
package com.velsavia.apps.convert;

import java.awt.image.BufferedImage;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;

/**
 * The display settings of the series trees: the widths of the patient name, patient ID and
 * study description labels, and the patient icon (a blank placeholder).
 */
public final class ConverterSettings
{
	private static final int DEFAULT_PAT_NAME_WIDTH = 180;
	private static final int DEFAULT_PAT_ID_WIDTH = 100;
	private static final int DEFAULT_STUDY_DESC_WIDTH = 45;

	/**
	 * The patient icon shown beside patient details.
	 */
	public static final ImageIcon icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	/**
	 * The width fields below read this node during class initialisation, so a later change to the
	 * stored values reaches them only if a caller also assigns the fields.
	 */
	private static final Preferences PREFS = Preferences.userRoot().node(Converter.PREFERENCES_NODE);

	/**
	 * The width of the patient name label.
	 */
	static int patNameWidth = PREFS.getInt("patNameFieldWidth", DEFAULT_PAT_NAME_WIDTH);

	/**
	 * The width of the patient ID label.
	 */
	static int patIDWidth = PREFS.getInt("patIDFieldWidth", DEFAULT_PAT_ID_WIDTH);

	/**
	 * The width of the study description label.
	 */
	static int studyDescWidth = PREFS.getInt("studyIDFieldWidth", DEFAULT_STUDY_DESC_WIDTH);

	private ConverterSettings()
	{
	}

	/**
	 * Returns the constant, not the preference, so a reset gives 180 even after the user has
	 * stored another width.
	 */
	static int getDefaultPatNameWidth()
	{
		return DEFAULT_PAT_NAME_WIDTH;
	}

	static int getDefaultPatIDWidth()
	{
		return DEFAULT_PAT_ID_WIDTH;
	}

	static int getDefaultStudyDescWidth()
	{
		return DEFAULT_STUDY_DESC_WIDTH;
	}
}
