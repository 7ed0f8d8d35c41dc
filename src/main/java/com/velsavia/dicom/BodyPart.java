/*
 * Maps each Body Part Examined code to a readable description, and finds the constant for a
 * user-typed name. Lookup ignores case, spaces and underscores, and accepts either the code or the
 * description. fromString and getInstance are other names for forName.
 */
package com.velsavia.dicom;

import com.velsavia.util.InvalidArgumentException;

/**
 * The body parts examined, by their DICOM Body Part Examined (0018,0015) codes.
 */
public enum BodyPart
{
	HEAD("Head"), BRAIN("Brain"), SKULL("Skull"), NECK("Neck"), CSPINE("Cervical spine"),
	TSPINE("Thoracic spine"), LSPINE("Lumbar spine"), SPINE("Spine"), CHEST("Chest"),
	BREAST("Breast"), HEART("Heart"), ABDOMEN("Abdomen"), LIVER("Liver"), KIDNEY("Kidney"),
	PELVIS("Pelvis"), PROSTATE("Prostate"), HIP("Hip"), SHOULDER("Shoulder"), ARM("Arm"),
	ELBOW("Elbow"), HAND("Hand"), LEG("Leg"), KNEE("Knee"), ANKLE("Ankle"), FOOT("Foot"),
	EXTREMITY("Extremity"), WHOLEBODY("Whole body");

	private final String description;

	BodyPart(String description)
	{
		this.description = description;
	}

	/**
	 * Finds a body part from its code or its description, ignoring case, spaces and underscores.
	 *
	 * @param name the code or description, such as "BRAIN" or "Cervical spine".
	 * @return the body part.
	 * @throws InvalidArgumentException if no body part has that name.
	 */
	public static BodyPart forName(String name) throws InvalidArgumentException
	{
		if (name != null)
		{
			// Strips all whitespace and underscores, so "cervical_spine" becomes "cervicalspine".
			// That matches the description "Cervical spine" once its spaces are removed, and "C
			// SPINE" becomes "CSPINE", which matches the code.
			String key = name.replaceAll("[\\s_]", "");
			for (BodyPart b : values())
				if (b.name().equalsIgnoreCase(key) || b.description.replace(" ", "").equalsIgnoreCase(key))
					return b;
		}
		// A null name also ends here, and the message then reads "null" is not a known body part.
		throw new InvalidArgumentException("\"" + name + "\" is not a known body part");
	}

	/**
	 * Finds a body part from its code or its description, as {@link #forName(String)}.
	 *
	 * @param name the code or description.
	 * @return the body part.
	 * @throws InvalidArgumentException if no body part has that name.
	 */
	public static BodyPart fromString(String name) throws InvalidArgumentException
	{
		// Delegates to forName, so the rules on spaces, underscores and case are the same.
		return forName(name);
	}

	/**
	 * Finds a body part from its code or its description, as {@link #forName(String)}.
	 *
	 * @param name the code or description.
	 * @return the body part.
	 * @throws InvalidArgumentException if no body part has that name.
	 */
	public static BodyPart getInstance(String name) throws InvalidArgumentException
	{
		return forName(name);
	}

	/**
	 * Gets the description of this body part.
	 *
	 * @return the description.
	 */
	public String getDescription()
	{
		return this.description;
	}
}
