/*
 * Represents DICOM UIDs, both a fixed table of well-known transfer syntaxes and storage SOP
 * classes and instance UIDs made at run time. Well-known UIDs are built by known or sop, which
 * also add them to KNOWN. parse looks text up there first, so a parsed well-known UID is the very
 * constant object. That sharing is what makes the identity tests in isImplicitVr and byteOrder
 * work. New instance UIDs come from a random UUID under the 2.25 root. Equality, hashing and
 * ordering all use the UID text alone.
 */
package com.velsavia.dicom;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A DICOM unique identifier (UID), such as a transfer syntax, a storage SOP class or the
 * identifier of a study, series, image or frame of reference.
 */
public final class Uid implements Comparable<Uid>
{
	/** The kinds of well-known UID. */
	private enum Kind
	{
		/**
		 * TRANSFER_SYNTAX and COMPRESSED_SYNTAX both count as transfer syntaxes; only
		 * COMPRESSED_SYNTAX counts as compressed. INSTANCE is for anything not in the table.
		 */
		INSTANCE, SOP_CLASS, TRANSFER_SYNTAX, COMPRESSED_SYNTAX
	}

	/** The well-known UIDs, in the order they are declared. */
	private static final List<Uid> KNOWN = new ArrayList<>();

	/**
	 * Static fields initialise in textual order, so KNOWN must stay declared above these
	 * constants; otherwise known would add to a null list while the class initialises.
	 */
	public static final Uid IMPLICIT_VR_LITTLE_ENDIAN = known("1.2.840.10008.1.2", "Implicit VR Little Endian", Kind.TRANSFER_SYNTAX);
	public static final Uid EXPLICIT_VR_LITTLE_ENDIAN = known("1.2.840.10008.1.2.1", "Explicit VR Little Endian", Kind.TRANSFER_SYNTAX);
	/**
	 * Deflate compresses the whole data set rather than the pixel data, yet it is classed as
	 * compressed here, so isCompressed is true for it.
	 */
	public static final Uid DEFLATED_EXPLICIT_VR_LITTLE_ENDIAN = known("1.2.840.10008.1.2.1.99", "Deflated Explicit VR Little Endian", Kind.COMPRESSED_SYNTAX);
	public static final Uid EXPLICIT_VR_BIG_ENDIAN = known("1.2.840.10008.1.2.2", "Explicit VR Big Endian", Kind.TRANSFER_SYNTAX);
	public static final Uid JPEG_BASELINE = known("1.2.840.10008.1.2.4.50", "JPEG Baseline (Process 1)", Kind.COMPRESSED_SYNTAX);
	public static final Uid JPEG_LOSSLESS = known("1.2.840.10008.1.2.4.70", "JPEG Lossless, First-Order Prediction", Kind.COMPRESSED_SYNTAX);
	public static final Uid JPEG_LS_LOSSLESS = known("1.2.840.10008.1.2.4.80", "JPEG-LS Lossless", Kind.COMPRESSED_SYNTAX);
	public static final Uid JPEG_2000_LOSSLESS = known("1.2.840.10008.1.2.4.90", "JPEG 2000 (Lossless Only)", Kind.COMPRESSED_SYNTAX);
	public static final Uid JPEG_2000 = known("1.2.840.10008.1.2.4.91", "JPEG 2000", Kind.COMPRESSED_SYNTAX);
	public static final Uid RLE_LOSSLESS = known("1.2.840.10008.1.2.5", "RLE Lossless", Kind.COMPRESSED_SYNTAX);

	/** The transfer syntax used to write, and tried first when reading without a preamble. */
	public static final Uid DEFAULT_TRANSFER_SYNTAX = EXPLICIT_VR_LITTLE_ENDIAN;
	/**
	 * Second choice when reading without a preamble, after DEFAULT_TRANSFER_SYNTAX.
	 */
	public static final Uid SECONDARY_TRANSFER_SYNTAX = IMPLICIT_VR_LITTLE_ENDIAN;
	public static final Uid TERTIARY_TRANSFER_SYNTAX = EXPLICIT_VR_BIG_ENDIAN;
	/**
	 * DEFAULT and the TRANSFER_SYNTAX_n names are the same objects as the three syntaxes above,
	 * not copies, so == holds between them.
	 */
	public static final Uid DEFAULT = DEFAULT_TRANSFER_SYNTAX;
	public static final Uid TRANSFER_SYNTAX_1 = DEFAULT_TRANSFER_SYNTAX;
	public static final Uid TRANSFER_SYNTAX_2 = SECONDARY_TRANSFER_SYNTAX;
	public static final Uid TRANSFER_SYNTAX_3 = TERTIARY_TRANSFER_SYNTAX;

	/**
	 * Each sop call registers a storage class in KNOWN after the transfer syntaxes, so getAll
	 * lists transfer syntaxes first.
	 */
	public static final Uid COMPUTED_RADIOGRAPHY_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.1", "Computed Radiography Image Storage");
	public static final Uid DIGITAL_XRAY_IMAGE_STORAGE_FOR_PRESENTATION = sop("1.2.840.10008.5.1.4.1.1.1.1", "Digital X-Ray Image Storage - For Presentation");
	public static final Uid DIGITAL_XRAY_IMAGE_STORAGE_FOR_PROCESSING = sop("1.2.840.10008.5.1.4.1.1.1.1.1", "Digital X-Ray Image Storage - For Processing");
	public static final Uid DIGITAL_MAMMOGRAPHY_XRAY_IMAGE_STORAGE_FOR_PRESENTATION = sop("1.2.840.10008.5.1.4.1.1.1.2", "Digital Mammography X-Ray Image Storage - For Presentation");
	public static final Uid DIGITAL_MAMMOGRAPHY_XRAY_IMAGE_STORAGE_FOR_PROCESSING = sop("1.2.840.10008.5.1.4.1.1.1.2.1", "Digital Mammography X-Ray Image Storage - For Processing");
	public static final Uid DIGITAL_INTRA_ORAL_XRAY_IMAGE_STORAGE_FOR_PRESENTATION = sop("1.2.840.10008.5.1.4.1.1.1.3", "Digital Intra-Oral X-Ray Image Storage - For Presentation");
	public static final Uid DIGITAL_INTRA_ORAL_XRAY_IMAGE_STORAGE_FOR_PROCESSING = sop("1.2.840.10008.5.1.4.1.1.1.3.1", "Digital Intra-Oral X-Ray Image Storage - For Processing");
	public static final Uid CT_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.2", "CT Image Storage");
	public static final Uid ENHANCED_CT_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.2.1", "Enhanced CT Image Storage");
	public static final Uid LEGACY_CONVERTED_ENHANCED_CT_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.2.2", "Legacy Converted Enhanced CT Image Storage");
	public static final Uid RETIRED_ULTRASOUND_MULTIFRAME_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.3", "Ultrasound Multi-frame Image Storage (Retired)");
	public static final Uid ULTRASOUND_MULTIFRAME_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.3.1", "Ultrasound Multi-frame Image Storage");
	public static final Uid MR_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.4", "MR Image Storage");
	public static final Uid ENHANCED_MR_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.4.1", "Enhanced MR Image Storage");
	public static final Uid MR_SPECTROSCOPY_STORAGE = sop("1.2.840.10008.5.1.4.1.1.4.2", "MR Spectroscopy Storage");
	public static final Uid ENHANCED_MR_COLOR_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.4.3", "Enhanced MR Color Image Storage");
	public static final Uid LEGACY_CONVERTED_ENHANCED_MR_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.4.4", "Legacy Converted Enhanced MR Image Storage");
	public static final Uid RETIRED_NUCLEAR_MEDICINE_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.5", "Nuclear Medicine Image Storage (Retired)");
	public static final Uid RETIRED_ULTRASOUND_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.6", "Ultrasound Image Storage (Retired)");
	public static final Uid ULTRASOUND_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.6.1", "Ultrasound Image Storage");
	public static final Uid SECONDARY_CAPTURE_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.7", "Secondary Capture Image Storage");
	public static final Uid MULTIFRAME_SINGLE_BIT_SECONDARY_CAPTURE_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.7.1", "Multi-frame Single Bit Secondary Capture Image Storage");
	public static final Uid MULTIFRAME_GRAYSCALE_BYTE_SECONDARY_CAPTURE_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.7.2", "Multi-frame Grayscale Byte Secondary Capture Image Storage");
	public static final Uid MULTIFRAME_GRAYSCALE_WORD_SECONDARY_CAPTURE_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.7.3", "Multi-frame Grayscale Word Secondary Capture Image Storage");
	public static final Uid MULTIFRAME_TRUE_COLOR_SECONDARY_CAPTURE_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.7.4", "Multi-frame True Color Secondary Capture Image Storage");
	/** Bone densitometry has no storage class of its own, and is stored as a secondary capture. */
	public static final Uid BONE_DENSITOMETRY_ULTRASOUND_STORAGE = SECONDARY_CAPTURE_IMAGE_STORAGE;
	/**
	 * The waveform classes are registered like image storage classes, with Kind.SOP_CLASS.
	 */
	public static final Uid ECG_WAVEFORM_STORAGE = sop("1.2.840.10008.5.1.4.1.1.9.1.1", "12-lead ECG Waveform Storage");
	public static final Uid HAEMODYNAMIC_WAVEFORM_STORAGE = sop("1.2.840.10008.5.1.4.1.1.9.2.1", "Hemodynamic Waveform Storage");
	public static final Uid AUDIO_WAVEFORM_STORAGE = sop("1.2.840.10008.5.1.4.1.1.9.4.1", "Basic Voice Audio Waveform Storage");
	public static final Uid RESPIRATORY_WAVEFORM_STORAGE = sop("1.2.840.10008.5.1.4.1.1.9.6.1", "Respiratory Waveform Storage");
	public static final Uid PRESENTATION_STATE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.11.1", "Grayscale Softcopy Presentation State Storage");
	public static final Uid XRAY_ANGIOGRAPHIC_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.12.1", "X-Ray Angiographic Image Storage");
	public static final Uid XRAY_RADIOFLUOROSCOPIC_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.12.2", "X-Ray Radiofluoroscopic Image Storage");
	public static final Uid IVOCT_IMAGE_STORAGE_FOR_PRESENTATION = sop("1.2.840.10008.5.1.4.1.1.14.1", "Intravascular Optical Coherence Tomography Image Storage - For Presentation");
	public static final Uid IVOCT_IMAGE_STORAGE_FOR_PROCESSING = sop("1.2.840.10008.5.1.4.1.1.14.2", "Intravascular Optical Coherence Tomography Image Storage - For Processing");
	public static final Uid NUCLEAR_MEDICINE_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.20", "Nuclear Medicine Image Storage");
	public static final Uid SPATIAL_REGISTRATION_STORAGE = sop("1.2.840.10008.5.1.4.1.1.66.1", "Spatial Registration Storage");
	public static final Uid SPATIAL_FIDUCIALS_STORAGE = sop("1.2.840.10008.5.1.4.1.1.66.2", "Spatial Fiducials Storage");
	public static final Uid SEGMENTATION_STORAGE = sop("1.2.840.10008.5.1.4.1.1.66.4", "Segmentation Storage");
	public static final Uid REAL_WORLD_VALUE_MAPPING_STORAGE = sop("1.2.840.10008.5.1.4.1.1.67", "Real World Value Mapping Storage");
	public static final Uid SURFACE_SCAN_STORAGE = sop("1.2.840.10008.5.1.4.1.1.68.1", "Surface Scan Mesh Storage");
	public static final Uid VL_ENDOSCOPIC_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.77.1.1", "VL Endoscopic Image Storage");
	public static final Uid VL_MICROSCOPIC_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.77.1.2", "VL Microscopic Image Storage");
	public static final Uid VL_PHOTOGRAPHIC_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.77.1.4", "VL Photographic Image Storage");
	public static final Uid OPHTHALMIC_PHOTOGRAPHY_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.77.1.5.1", "Ophthalmic Photography 8 Bit Image Storage");
	public static final Uid STEREOMETRIC_RELATIONSHIP_STORAGE = sop("1.2.840.10008.5.1.4.1.1.77.1.5.3", "Stereometric Relationship Storage");
	public static final Uid OPHTHALMIC_TOMOGRAPHY_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.77.1.5.4", "Ophthalmic Tomography Image Storage");
	public static final Uid AUTOREFRACTION_MEASUREMENTS_STORAGE = sop("1.2.840.10008.5.1.4.1.1.78.2", "Autorefraction Measurements Storage");
	public static final Uid KERATOMETRY_MEASUREMENTS_STORAGE = sop("1.2.840.10008.5.1.4.1.1.78.3", "Keratometry Measurements Storage");
	public static final Uid SUBJECTIVE_REFRACTION_MEASUREMENTS_STORAGE = sop("1.2.840.10008.5.1.4.1.1.78.4", "Subjective Refraction Measurements Storage");
	public static final Uid VISUAL_ACUITY_MEASUREMENTS_STORAGE = sop("1.2.840.10008.5.1.4.1.1.78.5", "Visual Acuity Measurements Storage");
	public static final Uid INTRAOCULAR_LENS_CALCULATIONS_STORAGE = sop("1.2.840.10008.5.1.4.1.1.78.8", "Intraocular Lens Calculations Storage");
	public static final Uid OPHTHALMIC_VISUAL_FIELD_STORAGE = sop("1.2.840.10008.5.1.4.1.1.80.1", "Ophthalmic Visual Field Static Perimetry Measurements Storage");
	public static final Uid KEY_OBJECT_SELECTION_DOCUMENT_STORAGE = sop("1.2.840.10008.5.1.4.1.1.88.59", "Key Object Selection Document Storage");
	public static final Uid CONTENT_ASSESSMENT_RESULTS_STORAGE = sop("1.2.840.10008.5.1.4.1.1.90.1", "Content Assessment Results Storage");
	public static final Uid PET_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.128", "Positron Emission Tomography Image Storage");
	public static final Uid ENHANCED_PET_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.130", "Enhanced PET Image Storage");
	public static final Uid RT_IMAGE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.481.1", "RT Image Storage");
	public static final Uid RT_DOSE_STORAGE = sop("1.2.840.10008.5.1.4.1.1.481.2", "RT Dose Storage");
	public static final Uid RT_STRUCTURE_SET_STORAGE = sop("1.2.840.10008.5.1.4.1.1.481.3", "RT Structure Set Storage");
	public static final Uid RT_RECORD_STORAGE = sop("1.2.840.10008.5.1.4.1.1.481.4", "RT Beams Treatment Record Storage");
	public static final Uid RT_PLAN_STORAGE = sop("1.2.840.10008.5.1.4.1.1.481.5", "RT Plan Storage");

	/** The UID itself, digits and dots. */
	private final String uid;
	/** What the UID identifies. */
	private final String name;
	/**
	 * Decides what isTransferSyntax and isCompressed report.
	 */
	private final Kind kind;

	/**
	 * Private, so the only ways to get a Uid are the table constants, parse (and the fromString
	 * methods that call it), and the random constructor below.
	 */
	private Uid(String uid, String name, Kind kind)
	{
		this.uid = uid;
		this.name = name;
		this.kind = kind;
	}

	/**
	 * Creates a new UID, unique to this call, from a random UUID under the 2.25 root.
	 *
	 * @param name what the UID identifies, such as "Study Instance UID".
	 */
	public Uid(String name)
	{
		// The result is never one of the table constants, and it has Kind.INSTANCE, so
		// isTransferSyntax is false.
		this(newUidString(), name, Kind.INSTANCE);
	}

	private static String newUidString()
	{
		// A UUID's 128 bits are packed big-endian into 16 bytes, most significant half first.
		UUID uuid = UUID.randomUUID();
		byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
			.putLong(uuid.getLeastSignificantBits()).array();
		// Signum 1 reads the bytes as unsigned, so the number is never negative. Its largest
		// value, 2^128 − 1, has 39 digits, so the result is at most 44 characters, within the 64
		// that parse accepts.
		return "2.25." + new BigInteger(1, bytes);
	}

	private static Uid known(String uid, String name, Kind kind)
	{
		Uid result = new Uid(uid, name, kind);
		// Registration order is the order getAll returns. The list is never searched for
		// duplicates, so each UID text should be registered only once.
		KNOWN.add(result);
		return result;
	}

	private static Uid sop(String uid, String name)
	{
		return known(uid, name, Kind.SOP_CLASS);
	}

	/**
	 * Gets all the well-known UIDs (transfer syntaxes and storage SOP classes).
	 *
	 * @return the well-known UIDs.
	 */
	public static List<Uid> getAll()
	{
		// A read-only view of KNOWN; callers cannot add to or reorder the table through it.
		return Collections.unmodifiableList(KNOWN);
	}

	/**
	 * Makes a UID from its text, giving the well-known UID where there is one.
	 *
	 * @param s    the text of the UID.
	 * @param name what the UID identifies, when it is not a well-known UID.
	 * @param trim true to remove the spaces and NUL padding around the text first.
	 * @return the UID.
	 * @throws IllegalArgumentException if the text is not a valid UID.
	 */
	public static Uid parse(String s, String name, boolean trim)
	{
		// Null is rejected with the same exception as bad text, so callers only need to handle
		// IllegalArgumentException.
		if (s == null)
			throw new IllegalArgumentException("null UID");
		// NULs become spaces first so that trim removes NUL padding as well as spaces. For example
		// "1.2.840\0" becomes "1.2.840".
		String t = trim ? s.replace('\0', ' ').trim() : s;
		// The text must be groups of digits joined by single dots, at most 64 characters. So
		// "1.2.3" passes, while "1.2.", ".1", "1..2" and "1.2a" throw.
		if (t.isEmpty() || t.length() > 64 || !t.matches("[0-9]+(\\.[0-9]+)*"))
			throw new IllegalArgumentException("\"" + s + "\" is not a valid UID");
		// A linear search of the table. A match returns the shared constant with its own name, and
		// the name argument is ignored.
		for (Uid known : KNOWN)
			if (known.uid.equals(t))
				return known;
		// Text not in the table becomes an INSTANCE UID, even if it is the text of a transfer
		// syntax the table lacks; isTransferSyntax is then false.
		return new Uid(t, name, Kind.INSTANCE);
	}

	/**
	 * Makes a UID from its text, giving the well-known UID where there is one.
	 *
	 * @param s    the text of the UID.
	 * @param name what the UID identifies, when it is not a well-known UID.
	 * @param trim true to remove the spaces and NUL padding around the text first.
	 * @return the UID.
	 * @throws IllegalArgumentException if the text is not a valid UID.
	 */
	public static Uid fromString(String s, String name, boolean trim)
	{
		// Same as parse; kept as a second name for it.
		return parse(s, name, trim);
	}

	/**
	 * Makes a UID from its text, giving the well-known UID where there is one.
	 *
	 * @param s    the text of the UID.
	 * @param trim true to remove the spaces and NUL padding around the text first.
	 * @return the UID.
	 * @throws IllegalArgumentException if the text is not a valid UID.
	 */
	public static Uid fromString(String s, boolean trim)
	{
		// Unlisted UIDs get the generic name "UID".
		return parse(s, "UID", trim);
	}

	/**
	 * Gets what this UID identifies.
	 *
	 * @return the name of the UID.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Describes this UID: its name and its text.
	 *
	 * @return the description.
	 */
	public String getDescription()
	{
		// For example "CT Image Storage (1.2.840.10008.5.1.4.1.1.2)".
		return this.name + " (" + this.uid + ")";
	}

	/**
	 * Is this a transfer syntax?
	 *
	 * @return true for a transfer syntax.
	 */
	public boolean isTransferSyntax()
	{
		// Compressed syntaxes are transfer syntaxes too, so both kinds give true.
		return this.kind == Kind.TRANSFER_SYNTAX || this.kind == Kind.COMPRESSED_SYNTAX;
	}

	/**
	 * Is this a transfer syntax that compresses the pixel data?
	 *
	 * @return true for a compressed transfer syntax.
	 */
	public boolean isCompressed()
	{
		return this.kind == Kind.COMPRESSED_SYNTAX;
	}

	/**
	 * Does this transfer syntax leave the value representations out (implicit VR)?
	 *
	 * @return true for the implicit VR transfer syntax.
	 */
	public boolean isImplicitVr()
	{
		// An identity test, which works because parse hands back the table constant for this text.
		return this == IMPLICIT_VR_LITTLE_ENDIAN;
	}

	/**
	 * Gets the byte order of this transfer syntax.
	 *
	 * @return big-endian for Explicit VR Big Endian, otherwise little-endian.
	 */
	public ByteOrder byteOrder()
	{
		// Every other UID, including those that are not transfer syntaxes, gives little-endian;
		// Sequence.write relies on this when it picks the length byte order.
		return this == EXPLICIT_VR_BIG_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
	}

	@Override
	public int compareTo(Uid other)
	{
		// Plain string order, not numeric by component. For example "1.2.10" sorts before "1.2.9"
		// because '1' < '9'.
		return this.uid.compareTo(other.uid);
	}

	/**
	 * Orders this UID against another, as {@link #compareTo(Uid)}.
	 *
	 * @param other the other UID.
	 * @return negative, zero or positive as this UID comes before, with or after the other.
	 */
	public int compareWith(Uid other)
	{
		// Same result as compareTo, kept as a second name for it.
		return this.compareTo(other);
	}

	@Override
	public boolean equals(Object o)
	{
		// Only the text counts. A parsed unlisted UID and a table constant with the same text
		// would be equal even with different names or kinds.
		return o instanceof Uid && ((Uid)o).uid.equals(this.uid);
	}

	@Override
	public int hashCode()
	{
		// Hashes the text alone, matching equals.
		return this.uid.hashCode();
	}

	@Override
	public String toString()
	{
		// Gives the bare digits and dots, without the name; getDescription adds the name.
		return this.uid;
	}
}
