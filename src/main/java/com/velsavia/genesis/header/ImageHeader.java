/*
 * Reads one fixed-layout binary image header from a RandomAccessFile into final fields. The
 * constructor seeks once and then reads strictly in file order, so every field depends on the
 * exact byte count of the reads before it. Coded shorts and ints become display strings through
 * switch tables, with "<unknown>" for any code not listed, and the pulse sequence code also sets a
 * family and variant pair. When omit_new_fields is true, nine extra byte runs are skipped and
 * their sizes are added to offset, which getOffset reports. toInfoList and toString only read the
 * finished fields, so after construction they can be called in any order and any number of times.
 */
package com.velsavia.genesis.header;

import com.velsavia.dicom.PulseSequencePreferences;
import com.velsavia.dicom.PulseSequenceVariant;
import com.velsavia.io.Input;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * The header for a Genesis image.
 */

class ImageHeader
{
	/**
	 * The offset reached through the header; grows by the number of extra bytes skipped while reading.
	 */
	int offset = 1022;

	public static final int HEADER_SIZE = 30;

	/**
	 * The size of the standard string fields in the header.
	 */
	public static final int STRING_SIZE = 17;

	/**
	 * Read from the first 4 bytes of the header (STRING_SIZE - 13 = 4). Another 4 bytes are
	 * skipped after it, before the study number, so this block spans 8 bytes.
	 */
	final String imageSuiteId;
	/**
	 * Study, series and image numbers are stored as 16-bit values but held in ints after masking
	 * with 0xffff, so they stay in 0..65535 and never go negative; a raw short of -1 is kept as
	 * 65535.
	 */
	final int studyNumber;
	final int seriesNumber;
	final int imageNumber;
	/**
	 * Each date field here and below (actual, PSD creation, last change) comes from
	 * DateReader.toDate applied to one raw 32-bit value read from the file, with no other
	 * conversion in this class.
	 */
	final Date allocatedDateTime;
	final Date actualDateTime;
	final float totalScanTime;
	final float sliceThickness;
	/**
	 * The matrix sizes, like every short field the constructor does not mask, keep Java's signed
	 * range of -32768..32767, so a stored value above 32767 shows up negative.
	 */
	final short matrixX;
	final short matrixY;
	final float fovX;
	final float fovY;
	final float imageDimensionX;
	final float imageDimensionY;
	final float pixelSizeX;
	final float pixelSizeY;
	final String ivContrastAgent;
	final String oralContrastAgent;
	/**
	 * Holds the text chosen from the contrast mode code, not the code itself. Codes 0 to 3 have
	 * names and any other value becomes "<unknown>", so the raw number cannot be recovered from
	 * this field.
	 */
	final String imageContrastMode;
	/**
	 * The prescribed-from and screen format shorts are kept as raw numbers, with no table applied.
	 */
	final short seriesPrescribedFrom;
	final short imagePrescribedFrom;
	final short screenFormat;
	/**
	 * planeType and obliquePlane share one table of code values and texts, but planeType's code is
	 * read as a 2-byte short while obliquePlane's is read as a 4-byte int.
	 */
	final String planeType;
	final float scanSpacing;
	/**
	 * Built by CompressionType.fromCode from a short code; toInfoList and toString use its
	 * toString text, never the code.
	 */
	final CompressionType imageCompression;
	/**
	 * Only the codes 1 and 2 have names; 0 and any other value give "<unknown>".
	 */
	final String scoutType;
	final String rasLetter;
	final float imageLocation;
	final float rCenterCoordinate;
	final float aCenterCoordinate;
	final float sCenterCoordinate;
	final float rNormalCoordinate;
	final float aNormalCoordinate;
	final float sNormalCoordinate;
	final float topLeftRLocation;
	final float topLeftALocation;
	final float topLeftSLocation;
	final float topRightRLocation;
	final float topRightALocation;
	final float topRightSLocation;
	final float bottomRightRLocation;
	final float bottomRightALocation;
	final float bottomRightSLocation;
	final String foreignImageRevision;
	/**
	 * The repetition, inversion and both echo times are raw signed 32-bit ints with no unit
	 * conversion applied in this class.
	 */
	final int repetitionTime;
	final int inversionTime;
	final int echoTime;
	final int echoTime2;
	final short numberOfEchoes;
	final short echoNumber;
	final float tableDelta;
	final float numberOfExcitations;
	final String contiguousSlices;
	final short cardiacHeartRate;
	final int delayAfterTrigger;
	final float averageSar;
	final float peakSar;
	final String sarMonitored;
	final short triggerWindow;
	final float cardiacTr;
	final short imagesPerCardiacCycle;
	final short transmitterGain;
	final short attenuatorR1;
	final short attenuatorR2;
	final short flipAngle;
	final int minimumDelayAfterTrigger;
	final short totalCardiacPhases;
	final String frequencyPhaseSwapped;
	final short pauseInterval;
	final float pauseTime;
	final String obliquePlane;
	final int imageOffset;
	final int centerFrequency;
	final int autoCenterFrequency;
	final short autoTransmitGain;
	final short autoAttenuatorR1;
	final short autoAttenuatorR2;
	final int userCvBitmap;
	final short centerFrequencyMethod;
	/**
	 * imagingOptions is a comma-separated list of abbreviations, one per set bit in the low 16
	 * bits of its 32-bit code, or "None" when none of those bits is set.
	 */
	final String imagingMode;
	final String imagingOptions;
	/**
	 * pulseSequenceType, pulseSequenceFamily and pulseSequenceVariant are all set by one switch on
	 * a single code, so the three always describe the same sequence.
	 */
	final String pulseSequenceType;
	final PulseSequencePreferences pulseSequenceFamily;
	final PulseSequenceVariant pulseSequenceVariant;
	final String pulseSequenceMode;
	final String pulseSequenceName;
	final Date psdCreationDateTime;
	final String pulseSequenceNameInPsd;
	final String coilType;
	final String coilName;
	final short surfaceCoilType;
	final String extremityCoil;
	final int rawDataRunNumber;
	/**
	 * toInfoList and toString pass the long on as it is, so values above 2147483647 show as large
	 * positive numbers rather than wrapping to negative.
	 */
	final long calibratedFieldStrength; // read as an unsigned 32-bit value
	final String saturation;
	final float variableBandwidth;
	final short numberOfSlicesInScanGroup;
	final String graphicallyPrescribed;
	final int interImageLocationDelay;
	final float userDefinedVariable0;
	final float userDefinedVariable1;
	final float userDefinedVariable2;
	final float userDefinedVariable3;
	final float userDefinedVariable4;
	final float userDefinedVariable5;
	final float userDefinedVariable6;
	final float userDefinedVariable7;
	final float userDefinedVariable8;
	final float userDefinedVariable9;
	final float userDefinedVariable10;
	final float userDefinedVariable11;
	final float userDefinedVariable12;
	final float userDefinedVariable13;
	final float userDefinedVariable14;
	final float userDefinedVariable15;
	final float userDefinedVariable16;
	final float userDefinedVariable17;
	final float userDefinedVariable18;
	final float userDefinedVariable19;
	final float userDefinedVariable20;
	final float userDefinedVariable21;
	final float userDefinedVariable22;
	final float projectionAngle;
	final float concatSatType;
	final String imageAllocationKey;
	final Date lastChangeDateTime;
	final String creatingGenesisVersion;
	final String currentGenesisVersion;
	/**
	 * The three pixel data sizes are raw signed ints, read in the order stored, compressed,
	 * uncompressed.
	 */
	final int pixelDataSizeStored;
	final int compressedPixelDataSize;
	final int pixelDataSizeUncompressed;
	final String satAnnotation;
	final String intensityCorrection;
	final short rSatLocation;
	final short lSatLocation;
	final short aSatLocation;
	final short pSatLocation;
	final short sSatLocation;
	final short iSatLocation;
	final short xSatThickness;
	final short ySatThickness;
	final short zSatThickness;
	/**
	 * Flow axis text comes from an exact-match table in which 7 means all three axes; other
	 * combinations are "<unknown>".
	 */
	final String phaseContrastFlowAxis;
	final short phaseContrastVelocityEncoding;
	final String sliceThicknessDisclaimer;
	final String autoManualPrescan;
	final String prescanChanges;
	final String imageType;
	final String collapseImage;
	final float userDefinedVariable23;
	final float userDefinedVariable24;
	final String projectionAlgorithm;
	final String projectionAlgorithmName;
	final float xRotation;
	final float yRotation;
	final float zRotation;
	final int thresholdMin1;
	final int thresholdMax1;
	final int thresholdMin2;
	final int thresholdMax2;
	final short echoTrainLength;
	final String echoType;
	final String preparatoryPulse;
	final short cardiacPhaseNumber;
	final String variableEcho;
	final String referenceImage;
	final String summaryImage;
	/**
	 * defaultWindow is masked to 0..65535 in the same way as the study number, while defaultLevel
	 * is left as a signed short.
	 */
	final int defaultWindow;
	final short defaultLevel;
	/**
	 * The int, float and string slop fields are stored without any interpretation; each string
	 * slop field takes 16 bytes of the header.
	 */
	final int intSlop1;
	final int intSlop2;
	final int intSlop3;
	final int intSlop4;
	final int intSlop5;
	final float floatSlop1;
	final float floatSlop2;
	final float floatSlop3;
	final float floatSlop4;
	final float floatSlop5;
	final String stringSlop1;
	final String stringSlop2;
	final short scanAcquisitionNumber;
	final short magnitudeWeightingFlag;
	final float scaleWeightedVenc;
	final short geImageIntegrity;
	final int numberOfPhases;
	final short frequencyDirection;
	final short vacularMode;

	/**
	 * Construct the image header from the given RandomAccessFile.
	 * <p>
	 * The file is positioned at the given position and the bytes of the header are read into the appropriate
	 * fields. If <code>omit_new_fields</code> is <code>true</code>, extra fields present in the file are
	 * skipped and counted in the offset.
	 *
	 * @param raf             the RandomAccessFile to read from.
	 * @param position        the file position at which the header starts.
	 * @param omit_new_fields if true, skip the extra fields for this image.
	 * @throws IOException if there was a low-level I/O problem.
	 */
	ImageHeader(RandomAccessFile raf, long position, boolean omit_new_fields)
		throws IOException
	{
		// Every later read is relative to this one seek; the constructor never seeks again, so
		// position must point at the header's first byte, and an IOException from any read leaves
		// the object unbuilt.
		raf.seek(position);

		// Reads a 4-byte string (STRING_SIZE - 13), and the call after it skips 17 - 13 = 4 more
		// bytes, so the study number starts 8 bytes after position.
		this.imageSuiteId = FieldReader.readString(raf, STRING_SIZE - 13);
		Input.ByteArray(raf, 17 - 13);

		// Masking keeps the unsigned value: bytes FF FE read as short -2, and -2 & 0xffff gives
		// 65534; without the mask the int would hold -2.
		this.studyNumber = raf.readShort() & 0xffff;
		this.seriesNumber = raf.readShort() & 0xffff;
		this.imageNumber = raf.readShort() & 0xffff;

		// First of nine optional skips. With all nine taken, offset grows by 2 + 4 + 4 + 2 + 2 + 2
		// + 2 + 2 + 10 = 30, from 1022 to 1052; readShort here is only used to step over 2 bytes,
		// and its value is dropped.
		if (omit_new_fields)
		{
			raf.readShort(); // skip the 2 extra bytes
			this.offset += 2;
		}

		// The 32-bit value goes to DateReader.toDate unchanged, and the actual date read next uses
		// the same conversion; both reads are needed in this order to stay aligned.
		this.allocatedDateTime = DateReader.toDate(raf.readInt());

		this.actualDateTime = DateReader.toDate(raf.readInt());

		// The next ten reads are two floats, two shorts and six floats, 36 bytes in total, which
		// must stay in this order for every later field to line up.
		this.totalScanTime = raf.readFloat();
		this.sliceThickness = raf.readFloat();
		this.matrixX = raf.readShort();
		this.matrixY = raf.readShort();
		this.fovX = raf.readFloat();
		this.fovY = raf.readFloat();
		this.imageDimensionX = raf.readFloat();
		this.imageDimensionY = raf.readFloat();
		this.pixelSizeX = raf.readFloat();
		this.pixelSizeY = raf.readFloat();

		// Skips STRING_SIZE - 3 = 14 bytes after the pixel sizes, before the contrast agent
		// strings begin.
		Input.ByteArray(raf, STRING_SIZE - 3);
		// Each contrast agent string takes STRING_SIZE = 17 bytes, so the two strings together
		// cover 34 bytes before the contrast mode code.
		this.ivContrastAgent = FieldReader.readString(raf, STRING_SIZE);

		this.oralContrastAgent = FieldReader.readString(raf, STRING_SIZE);

		// Maps the contrast mode code to text: for example 3 gives "Intravenous and oral", while 4
		// or -1 fall through to "<unknown>".
		short mode = raf.readShort();
		String modeStr;
		switch (mode)
		{
			case 0:
				modeStr = "No contrast"; // NOI18N
				break;
			case 1:
				modeStr = "Oral"; // NOI18N
				break;
			case 2:
				modeStr = "Intravenous"; // NOI18N
				break;
			case 3:
				modeStr = "Intravenous and oral"; // NOI18N
				break;
			default:
				modeStr = "<unknown>"; // NOI18N
				break;
		}
		this.imageContrastMode = modeStr;

		this.seriesPrescribedFrom = raf.readShort();
		this.imagePrescribedFrom = raf.readShort();
		this.screenFormat = raf.readShort();

		// Codes are matched exactly, not as bit sets. 0x12 is Oblique (0x10) combined with Axial
		// (0x2) and has its own case, but a combination with no case, such as 0x11 or 0x6, yields
		// "<unknown>".
		short plane = raf.readShort();
		String planeStr;
		switch (plane)
		{
			case 0x1:
				planeStr = "Scout"; // NOI18N
				break;
			case 0x2:
				planeStr = "Axial"; // NOI18N
				break;
			case 0x4:
				planeStr = "Sagittal"; // NOI18N
				break;
			case 0x8:
				planeStr = "Coronal"; // NOI18N
				break;
			case 0x10:
				planeStr = "Oblique"; // NOI18N
				break;
			case 0x12:
				planeStr = "Oblique Axial"; // NOI18N
				break;
			case 0x14:
				planeStr = "Oblique Sagittal"; // NOI18N
				break;
			case 0x18:
				planeStr = "Oblique Coronal"; // NOI18N
				break;
			case 0x20:
				planeStr = "ParAxial"; // NOI18N
				break;
			case 0x40:
				planeStr = "Reformated"; // NOI18N
				break;
			case 0x80:
				planeStr = "Projected"; // NOI18N
				break;
			case 0x100:
				planeStr = "Mixed"; // NOI18N
				break;
			default:
				planeStr = "<unknown>"; // NOI18N
				break;
		}
		this.planeType = planeStr;

		// Scan spacing float, then the compression code is handed straight to
		// CompressionType.fromCode; the raw code is not kept.
		this.scanSpacing = raf.readFloat();
		this.imageCompression = CompressionType.fromCode(raf.readShort());

		// Only 1 and 2 have names as scout types; 0 and any other value give "<unknown>".
		short scout = raf.readShort();
		String scoutStr;
		switch (scout)
		{
			case 0x1:
				scoutStr = "Vertical"; // NOI18N
				break;
			case 0x2:
				scoutStr = "Horizontal"; // NOI18N
				break;
			default:
				scoutStr = "<unknown>"; // NOI18N
				break;
		}
		this.scoutType = scoutStr;

		// The RAS letter is a one-byte string, and one more byte is skipped right after it, so the
		// pair takes 2 bytes before the location floats.
		this.rasLetter = FieldReader.readString(raf, 1);

		Input.ByteArray(raf, 1);
		// Sixteen floats follow: image location, the R/A/S centre, the R/A/S normal, then three
		// corners each as R, A and S, 64 bytes in all.
		this.imageLocation = raf.readFloat();
		this.rCenterCoordinate = raf.readFloat();
		this.aCenterCoordinate = raf.readFloat();
		this.sCenterCoordinate = raf.readFloat();
		this.rNormalCoordinate = raf.readFloat();
		this.aNormalCoordinate = raf.readFloat();
		this.sNormalCoordinate = raf.readFloat();
		this.topLeftRLocation = raf.readFloat();
		this.topLeftALocation = raf.readFloat();
		this.topLeftSLocation = raf.readFloat();
		this.topRightRLocation = raf.readFloat();
		this.topRightALocation = raf.readFloat();
		this.topRightSLocation = raf.readFloat();
		this.bottomRightRLocation = raf.readFloat();
		this.bottomRightALocation = raf.readFloat();
		this.bottomRightSLocation = raf.readFloat();

		// Second optional skip, 4 bytes, placed between the last corner location and the 4-byte
		// foreign image revision string.
		if (omit_new_fields)
		{
			raf.readInt(); // skip the 4 extra bytes
			this.offset += 4;
		}

		// A 4-byte string, then four 32-bit timing values, two echo shorts and two floats, 32
		// bytes in all, before the contiguous slices code.
		this.foreignImageRevision = FieldReader.readString(raf, 4);
		this.repetitionTime = raf.readInt();
		this.inversionTime = raf.readInt();
		this.echoTime = raf.readInt();
		this.echoTime2 = raf.readInt();
		this.numberOfEchoes = raf.readShort();
		this.echoNumber = raf.readShort();
		this.tableDelta = raf.readFloat();
		this.numberOfExcitations = raf.readFloat();

		// The yes/no style codes here and in later switches use 0 for "No" and 1 for "Yes"; any
		// other value, including 2, becomes "<unknown>".
		short contiguous = raf.readShort();
		String contiguousStr;
		switch (contiguous)
		{
			case 0:
				contiguousStr = "No"; // NOI18N
				break;
			case 1:
				contiguousStr = "Yes"; // NOI18N
				break;
			default:
				contiguousStr = "<unknown>"; // NOI18N
				break;
		}
		this.contiguousSlices = contiguousStr;

		// Heart rate short, delay int and two SAR floats, read in that order ahead of the SAR
		// monitored code.
		this.cardiacHeartRate = raf.readShort();
		this.delayAfterTrigger = raf.readInt();
		this.averageSar = raf.readFloat();
		this.peakSar = raf.readFloat();

		short sar = raf.readShort();
		String sarStr;
		switch (sar)
		{
			case 0:
				sarStr = "No"; // NOI18N
				break;
			case 1:
				sarStr = "Yes"; // NOI18N
				break;
			default:
				sarStr = "<unknown>"; // NOI18N
				break;
		}
		this.sarMonitored = sarStr;

		// Trigger window through total cardiac phases are read as short, float, five shorts, int,
		// short, 22 bytes, all kept as raw numbers.
		this.triggerWindow = raf.readShort();
		this.cardiacTr = raf.readFloat();
		this.imagesPerCardiacCycle = raf.readShort();
		this.transmitterGain = raf.readShort();
		this.attenuatorR1 = raf.readShort();
		this.attenuatorR2 = raf.readShort();
		this.flipAngle = raf.readShort();
		this.minimumDelayAfterTrigger = raf.readInt();
		this.totalCardiacPhases = raf.readShort();

		// Uses the same 0 "No", 1 "Yes", else "<unknown>" mapping as the contiguous slices code.
		short frequency = raf.readShort();
		String frequencyStr;
		switch (frequency)
		{
			case 0:
				frequencyStr = "No"; // NOI18N
				break;
			case 1:
				frequencyStr = "Yes"; // NOI18N
				break;
			default:
				frequencyStr = "<unknown>"; // NOI18N
				break;
		}
		this.frequencyPhaseSwapped = frequencyStr;

		// Pause interval short and pause time float come just before the oblique plane code.
		this.pauseInterval = raf.readShort();
		this.pauseTime = raf.readFloat();

		// Read with readInt, so this code takes 4 bytes where the plane type code took 2. The case
		// values and texts match the plane type table, so a code such as 0x14 gives "Oblique
		// Sagittal" in both fields.
		int oblique = raf.readInt();
		String obliqueStr;
		switch (oblique)
		{
			case 0x1:
				obliqueStr = "Scout"; // NOI18N
				break;
			case 0x2:
				obliqueStr = "Axial"; // NOI18N
				break;
			case 0x4:
				obliqueStr = "Sagittal"; // NOI18N
				break;
			case 0x8:
				obliqueStr = "Coronal"; // NOI18N
				break;
			case 0x10:
				obliqueStr = "Oblique"; // NOI18N
				break;
			case 0x12:
				obliqueStr = "Oblique Axial"; // NOI18N
				break;
			case 0x14:
				obliqueStr = "Oblique Sagittal"; // NOI18N
				break;
			case 0x18:
				obliqueStr = "Oblique Coronal"; // NOI18N
				break;
			case 0x20:
				obliqueStr = "ParAxial"; // NOI18N
				break;
			case 0x40:
				obliqueStr = "Reformated"; // NOI18N
				break;
			case 0x80:
				obliqueStr = "Projected"; // NOI18N
				break;
			case 0x100:
				obliqueStr = "Mixed"; // NOI18N
				break;
			default:
				obliqueStr = "<unknown>"; // NOI18N
				break;
		}
		this.obliquePlane = obliqueStr;

		// Image offset, the two centre frequencies, the auto gain and attenuators and the user CV
		// bitmap are kept as raw numbers with no table applied.
		this.imageOffset = raf.readInt();
		this.centerFrequency = raf.readInt();
		this.autoCenterFrequency = raf.readInt();
		this.autoTransmitGain = raf.readShort();
		this.autoAttenuatorR1 = raf.readShort();
		this.autoAttenuatorR2 = raf.readShort();
		this.userCvBitmap = raf.readInt();
		// The centre frequency method is a raw short; the third optional skip follows it.
		this.centerFrequencyMethod = raf.readShort();

		// Third optional skip, 4 bytes, between the centre frequency method and the imaging mode
		// code.
		if (omit_new_fields)
		{
			Input.ByteArray(raf, 4); // skip the 4 extra bytes
			this.offset += 4;
		}

		// Imaging mode codes 1 to 8 have names; 0, negatives and anything above 8 become
		// "<unknown>".
		short imaging = raf.readShort();
		String imagingStr;
		switch (imaging)
		{
			case 0x1:
				imagingStr = "2D"; // NOI18N
				break;
			case 0x2:
				imagingStr = "3D Volume"; // NOI18N
				break;
			case 0x3:
				imagingStr = "3D Fourier"; // NOI18N
				break;
			case 0x4:
				imagingStr = "Cine"; // NOI18N
				break;
			case 0x5:
				imagingStr = "Angiography"; // NOI18N
				break;
			case 0x6:
				imagingStr = "Spectroscopy"; // NOI18N
				break;
			case 0x7:
				imagingStr = "Flouroscopy"; // NOI18N
				break;
			case 0x8:
				imagingStr = "Research Mode"; // NOI18N
				break;
			default:
				imagingStr = "<unknown>"; // NOI18N
				break;
		}
		this.imagingMode = imagingStr;

		// Each tested bit appends its abbreviation and ", ", in bit order from 0x1 to 0x8000.
		// Every mask is at most 0x8000, so the AND is never negative and "> 0" is true exactly
		// when the bit is set; bits above 0x8000 are ignored.
		int options = raf.readInt();
		String optionsStr = "";
		if ((options & 0x1) > 0)
			optionsStr += "EG, "; // NOI18N
		if ((options & 0x2) > 0)
			optionsStr += "RESP, "; // NOI18N
		if ((options & 0x4) > 0)
			optionsStr += "RC, "; // NOI18N
		if ((options & 0x8) > 0)
			optionsStr += "FC, "; // NOI18N
		if ((options & 0x10) > 0)
			optionsStr += "CL, "; // NOI18N
		if ((options & 0x20) > 0)
			optionsStr += "ST, "; // NOI18N
		if ((options & 0x40) > 0)
			optionsStr += "PG, "; // NOI18N
		if ((options & 0x80) > 0)
			optionsStr += "NP, "; // NOI18N
		if ((options & 0x100) > 0)
			optionsStr += "NF, "; // NOI18N
		if ((options & 0x200) > 0)
			optionsStr += "RT, "; // NOI18N
		if ((options & 0x400) > 0)
			optionsStr += "VB, "; // NOI18N
		if ((options & 0x800) > 0)
			optionsStr += "ED, "; // NOI18N
		if ((options & 0x1000) > 0)
			optionsStr += "PM, "; // NOI18N
		if ((options & 0x2000) > 0)
			optionsStr += "SQ, "; // NOI18N
		if ((options & 0x4000) > 0)
			optionsStr += "CS, "; // NOI18N
		if ((options & 0x8000) > 0)
			optionsStr += "MP, "; // NOI18N
		// Trims the final ", ": options 0x5 builds "EG, RC, " and stores "EG, RC". If no tested
		// bit is set, for example options 0 or 0x10000, the string stays empty and "None" is
		// stored.
		if (optionsStr.endsWith(", ")) // NOI18N
			this.imagingOptions = optionsStr.substring(0, optionsStr.length() - 2);
		else
			this.imagingOptions = "None"; // NOI18N

		// Fourth optional skip, 2 bytes, between the imaging options int and the pulse sequence
		// code.
		if (omit_new_fields)
		{
			Input.ByteArray(raf, 2); // skip the 2 extra bytes
			this.offset += 2;
		}

		// Each case sets the display text and both final fields, family and variant. Java requires
		// final fields to be assigned on every path, so the default case has to set both as well.
		// Example: 0xa gives "SPGR" with GR and SP; an unlisted code such as 0x20 gives
		// "<unknown>" with SE and NONE.
		short sequence = raf.readShort();
		String sequenceStr;
		switch (sequence)
		{
			case 0x0:
				sequenceStr = "SE"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.SE;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0x1:
				sequenceStr = "IR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.IR;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0x2:
				sequenceStr = "RM"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.RM;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0x3:
				sequenceStr = "RMGE"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0x4:
				sequenceStr = "GRE"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0x5:
				sequenceStr = "MPGR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.MP;
				break;
			case 0x6:
				sequenceStr = "MPIR seq"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.IR;
				this.pulseSequenceVariant = PulseSequenceVariant.MP;
				break;
			case 0x7:
				sequenceStr = "MPIR interlv"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.IR;
				this.pulseSequenceVariant = PulseSequenceVariant.MP;
				break;
			case 0x8:
				sequenceStr = "3D GRE"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0x9:
				sequenceStr = "Cine GRE"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0xa:
				sequenceStr = "SPGR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.SP;
				break;
			case 0xb:
				sequenceStr = "SSFP"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.SS;
				break;
			case 0xc:
				sequenceStr = "TOF"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.SE;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0xd:
				sequenceStr = "PC"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.SE;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0xe:
				sequenceStr = "Cine SPGR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.SP;
				break;
			case 0xf:
				sequenceStr = "TOF GR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0x10:
				sequenceStr = "TOF SPGR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.SP;
				break;
			case 0x11:
				sequenceStr = "PC GR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0x12:
				sequenceStr = "PC SPGR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.SP;
				break;
			case 0x13:
				sequenceStr = "FSE"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.SE;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0x14:
				sequenceStr = "FGR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0x15:
				sequenceStr = "FMPGR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.MP;
				break;
			case 0x16:
				sequenceStr = "FSPGR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.SP;
				break;
			case 0x17:
				sequenceStr = "FMPSPGR"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.GR;
				this.pulseSequenceVariant = PulseSequenceVariant.MP;
				break;
			case 0x18:
				sequenceStr = "SPECT"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.SE;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			case 0x19:
				sequenceStr = "Mixed"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.SE;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
			default:
				sequenceStr = "<unknown>"; // NOI18N
				this.pulseSequenceFamily = PulseSequencePreferences.SE;
				this.pulseSequenceVariant = PulseSequenceVariant.NONE;
				break;
		}
		this.pulseSequenceType = sequenceStr;

		// Sequence mode codes 1 to 3 have names; 0 and any other value give "<unknown>".
		short mode2 = raf.readShort();
		String mode2Str;
		switch (mode2)
		{
			case 0x1:
				mode2Str = "Product"; // NOI18N
				break;
			case 0x2:
				mode2Str = "Research Mode"; // NOI18N
				break;
			case 0x3:
				mode2Str = "Research Mode GE"; // NOI18N
				break;
			default:
				mode2Str = "<unknown>"; // NOI18N
				break;
		}
		this.pulseSequenceMode = mode2Str;

		// A 33-byte name, then the next call skips 1 byte, so the PSD creation date starts 34
		// bytes after the name begins.
		this.pulseSequenceName = FieldReader.readString(raf, 33);

		Input.ByteArray(raf, 1);
		this.psdCreationDateTime = DateReader.toDate(raf.readInt());

		// Fifth optional skip, 2 bytes, placed between the PSD creation date and the 13-byte name
		// in PSD.
		if (omit_new_fields)
		{
			Input.ByteArray(raf, 2); // skip the 2 extra bytes
			this.offset += 2;
		}

		// A 13-byte name, followed by 1 skipped byte, 14 bytes in all before the coil type code.
		this.pulseSequenceNameInPsd = FieldReader.readString(raf, 13);

		Input.ByteArray(raf, 1);
		// Head, body and surface are codes 1, 2 and 3; 0 and any other value give "<unknown>".
		short coil = raf.readShort();
		String coilStr;
		switch (coil)
		{
			case 0x1:
				coilStr = "Head"; // NOI18N
				break;
			case 0x2:
				coilStr = "Body"; // NOI18N
				break;
			case 0x3:
				coilStr = "Surface"; // NOI18N
				break;
			default:
				coilStr = "<unknown>"; // NOI18N
				break;
		}
		this.coilType = coilStr;

		// A 17-byte coil name and one skipped byte, then the surface coil type short, which is
		// kept as a raw number.
		this.coilName = FieldReader.readString(raf, 17);

		Input.ByteArray(raf, 1);
		this.surfaceCoilType = raf.readShort();

		// Uses the same 0 "No", 1 "Yes", else "<unknown>" mapping as the other flag codes.
		short extremity = raf.readShort();
		String extremityStr;
		switch (extremity)
		{
			case 0:
				extremityStr = "No"; // NOI18N
				break;
			case 1:
				extremityStr = "Yes"; // NOI18N
				break;
			default:
				extremityStr = "<unknown>"; // NOI18N
				break;
		}
		this.extremityCoil = extremityStr;

		this.rawDataRunNumber = raf.readInt();

		// The long mask keeps all 32 bits as unsigned: a raw int of -1 becomes 4294967295, and
		// 0x80000000 becomes 2147483648 rather than a negative number.
		this.calibratedFieldStrength = 0xffffffffl & raf.readInt();

		// Codes 0, 1 and 2 give "None", "Fat" and "Water"; any other value gives "<unknown>".
		short saturationMode = raf.readShort();
		String saturationMode2Str;
		switch (saturationMode)
		{
			case 0:
				saturationMode2Str = "None"; // NOI18N
				break;
			case 1:
				saturationMode2Str = "Fat"; // NOI18N
				break;
			case 2:
				saturationMode2Str = "Water"; // NOI18N
				break;
			default:
				saturationMode2Str = "<unknown>"; // NOI18N
				break;
		}
		this.saturation = saturationMode2Str;

		// Sixth optional skip, 2 bytes, just before the variable bandwidth float.
		if (omit_new_fields)
		{
			Input.ByteArray(raf, 2); // skip the 2 extra bytes
			this.offset += 2;
		}

		this.variableBandwidth = raf.readFloat();

		// Seventh optional skip, 2 bytes, just after the variable bandwidth float; the two skips
		// add 4 to offset between them.
		if (omit_new_fields)
		{
			Input.ByteArray(raf, 2); // skip the 2 extra bytes
			this.offset += 2;
		}

		// The slice count is a raw short; the graphically prescribed code follows it.
		this.numberOfSlicesInScanGroup = raf.readShort();

		// Codes 0 to 2 say how many localisers were used; other values give "<unknown>".
		short graphically = raf.readShort();
		String graphicallyStr;
		switch (graphically)
		{
			case 0:
				graphicallyStr = "No GRX"; // NOI18N
				break;
			case 1:
				graphicallyStr = "GRX 1 localiser"; // NOI18N
				break;
			case 2:
				graphicallyStr = "GRX 2 localisers"; // NOI18N
				break;
			default:
				graphicallyStr = "<unknown>"; // NOI18N
				break;
		}
		this.graphicallyPrescribed = graphicallyStr;

		// Inter-image delay int, then 23 user-defined floats numbered 0 to 22, 92 bytes in all.
		// Variables 23 and 24 come much later in the layout.
		this.interImageLocationDelay = raf.readInt();

		this.userDefinedVariable0 = raf.readFloat();
		this.userDefinedVariable1 = raf.readFloat();
		this.userDefinedVariable2 = raf.readFloat();
		this.userDefinedVariable3 = raf.readFloat();
		this.userDefinedVariable4 = raf.readFloat();
		this.userDefinedVariable5 = raf.readFloat();
		this.userDefinedVariable6 = raf.readFloat();
		this.userDefinedVariable7 = raf.readFloat();
		this.userDefinedVariable8 = raf.readFloat();
		this.userDefinedVariable9 = raf.readFloat();
		this.userDefinedVariable10 = raf.readFloat();
		this.userDefinedVariable11 = raf.readFloat();
		this.userDefinedVariable12 = raf.readFloat();
		this.userDefinedVariable13 = raf.readFloat();
		this.userDefinedVariable14 = raf.readFloat();
		this.userDefinedVariable15 = raf.readFloat();
		this.userDefinedVariable16 = raf.readFloat();
		this.userDefinedVariable17 = raf.readFloat();
		this.userDefinedVariable18 = raf.readFloat();
		this.userDefinedVariable19 = raf.readFloat();
		this.userDefinedVariable20 = raf.readFloat();
		this.userDefinedVariable21 = raf.readFloat();
		this.userDefinedVariable22 = raf.readFloat();

		// Projection angle and concat sat type are both read as floats, 8 bytes together.
		this.projectionAngle = raf.readFloat();

		this.concatSatType = raf.readFloat();

		// A 13-byte allocation key and then 1 skipped byte; the eighth optional skip follows,
		// before the last-change date.
		this.imageAllocationKey = FieldReader.readString(raf, 13);

		Input.ByteArray(raf, 1);
		if (omit_new_fields)
		{
			Input.ByteArray(raf, 2); // skip the 2 extra bytes
			this.offset += 2;
		}

		this.lastChangeDateTime = DateReader.toDate(raf.readInt());

		// The creating and current version strings take 2 bytes each and are kept as text.
		this.creatingGenesisVersion = FieldReader.readString(raf, 2);
		this.currentGenesisVersion = FieldReader.readString(raf, 2);

		this.pixelDataSizeStored = raf.readInt();
		this.compressedPixelDataSize = raf.readInt();
		this.pixelDataSizeUncompressed = raf.readInt();

		// Skips 12 bytes after the three pixel data sizes, before the sat annotation code.
		Input.ByteArray(raf, 12);

		// Codes 0, 1 and 2 map to the single letters "S", "I" and "R"; any other value gives
		// "<unknown>".
		short satAnn = raf.readShort();
		String satAnnStr;
		switch (satAnn)
		{
			case 0:
				satAnnStr = "S"; // NOI18N
				break;
			case 1:
				satAnnStr = "I"; // NOI18N
				break;
			case 2:
				satAnnStr = "R"; // NOI18N
				break;
			default:
				satAnnStr = "<unknown>"; // NOI18N
				break;
		}
		this.satAnnotation = satAnnStr;

		// Intensity correction is 0 for "Off" and 1 for "On", otherwise "<unknown>".
		short intensity = raf.readShort();
		String intensityStr;
		switch (intensity)
		{
			case 0:
				intensityStr = "Off"; // NOI18N
				break;
			case 1:
				intensityStr = "On"; // NOI18N
				break;
			default:
				intensityStr = "<unknown>"; // NOI18N
				break;
		}
		this.intensityCorrection = intensityStr;

		// Ninth and largest optional skip, 10 bytes, which brings the total to 30 and offset to
		// 1052 when omit_new_fields is true.
		if (omit_new_fields)
		{
			Input.ByteArray(raf, 10); // skip the 10 extra bytes
			this.offset += 10;
		}

		// Six sat locations and three sat thicknesses, nine signed shorts, 18 bytes.
		this.rSatLocation = raf.readShort();
		this.lSatLocation = raf.readShort();
		this.aSatLocation = raf.readShort();
		this.pSatLocation = raf.readShort();
		this.sSatLocation = raf.readShort();
		this.iSatLocation = raf.readShort();
		this.xSatThickness = raf.readShort();
		this.ySatThickness = raf.readShort();
		this.zSatThickness = raf.readShort();

		// 1, 2 and 4 name single axes and 7 (1 | 2 | 4) means all three. Partial combinations such
		// as 3 or 6 have no case and give "<unknown>".
		short phase1 = raf.readShort();
		String phase1Str;
		switch (phase1)
		{
			case 0:
				phase1Str = "None"; // NOI18N
				break;
			case 1:
				phase1Str = "S/I"; // NOI18N
				break;
			case 2:
				phase1Str = "A/P"; // NOI18N
				break;
			case 4:
				phase1Str = "R/L"; // NOI18N
				break;
			case 7:
				phase1Str = "All"; // NOI18N
				break;
			default:
				phase1Str = "<unknown>"; // NOI18N
				break;
		}
		this.phaseContrastFlowAxis = phase1Str;

		// The velocity encoding is a raw signed short.
		this.phaseContrastVelocityEncoding = raf.readShort();

		// Uses the 0 "No", 1 "Yes", else "<unknown>" mapping.
		short disclaimer = raf.readShort();
		String disclaimerStr;
		switch (disclaimer)
		{
			case 0:
				disclaimerStr = "No"; // NOI18N
				break;
			case 1:
				disclaimerStr = "Yes"; // NOI18N
				break;
			default:
				disclaimerStr = "<unknown>"; // NOI18N
				break;
		}
		this.sliceThicknessDisclaimer = disclaimerStr;

		// Auto/manual prescan codes 0 to 5 map to short letter codes; negatives and values above 5
		// give "<unknown>".
		short manual = raf.readShort();
		String manualStr;
		switch (manual)
		{
			case 0:
				manualStr = "None"; // NOI18N
				break;
			case 1:
				manualStr = "a"; // NOI18N
				break;
			case 2:
				manualStr = "A"; // NOI18N
				break;
			case 3:
				manualStr = "M"; // NOI18N
				break;
			case 4:
				manualStr = "aM"; // NOI18N
				break;
			case 5:
				manualStr = "AM"; // NOI18N
				break;
			default:
				manualStr = "<unknown>"; // NOI18N
				break;
		}
		this.autoManualPrescan = manualStr;

		// Only the single-bit codes 1, 2, 4 and 8 have names. There is no case for 0, so 0 and
		// combinations such as 3 or 12 all give "<unknown>".
		short prescan = raf.readShort();
		String prescanStr;
		switch (prescan)
		{
			case 1:
				prescanStr = "CF"; // NOI18N
				break;
			case 2:
				prescanStr = "TA"; // NOI18N
				break;
			case 4:
				prescanStr = "R1"; // NOI18N
				break;
			case 8:
				prescanStr = "R2"; // NOI18N
				break;
			default:
				prescanStr = "<unknown>"; // NOI18N
				break;
		}
		this.prescanChanges = prescanStr;

		// Codes 0 to 3 give "Magnitude", "Phase", "Real" and "Imaginary"; other values give
		// "<unknown>".
		short type = raf.readShort();
		String typeStr;
		switch (type)
		{
			case 0:
				typeStr = "Magnitude"; // NOI18N
				break;
			case 1:
				typeStr = "Phase"; // NOI18N
				break;
			case 2:
				typeStr = "Real"; // NOI18N
				break;
			case 3:
				typeStr = "Imaginary"; // NOI18N
				break;
			default:
				typeStr = "<unknown>"; // NOI18N
				break;
		}
		this.imageType = typeStr;

		// Collapse codes 0 to 7 each have a label; anything outside that range gives "<unknown>".
		short collapse = raf.readShort();
		String collapseStr;
		switch (collapse)
		{
			case 0:
				collapseStr = "None"; // NOI18N
				break;
			case 1:
				collapseStr = "COL"; // NOI18N
				break;
			case 2:
				collapseStr = "MAG"; // NOI18N
				break;
			case 3:
				collapseStr = "R/L"; // NOI18N
				break;
			case 4:
				collapseStr = "A/P"; // NOI18N
				break;
			case 5:
				collapseStr = "S/I"; // NOI18N
				break;
			case 6:
				collapseStr = "PJN"; // NOI18N
				break;
			case 7:
				collapseStr = "All"; // NOI18N
				break;
			default:
				collapseStr = "<unknown>"; // NOI18N
				break;
		}
		this.collapseImage = collapseStr;

		// User-defined variables 23 and 24 are read here, after the collapse code, not with
		// variables 0 to 22.
		this.userDefinedVariable23 = raf.readFloat();
		this.userDefinedVariable24 = raf.readFloat();

		// Projection algorithm codes 0 to 3 have labels; other values give "<unknown>".
		short projection = raf.readShort();
		String projectionStr;
		switch (projection)
		{
			case 0:
				projectionStr = "None"; // NOI18N
				break;
			case 1:
				projectionStr = "Prototype"; // NOI18N
				break;
			case 2:
				projectionStr = "Min. Pixel"; // NOI18N
				break;
			case 3:
				projectionStr = "Max. Pixel"; // NOI18N
				break;
			default:
				projectionStr = "<unknown>"; // NOI18N
				break;
		}
		this.projectionAlgorithm = projectionStr;

		// A 13-byte algorithm name and then 1 skipped byte before the rotation floats.
		this.projectionAlgorithmName = FieldReader.readString(raf, 13);

		Input.ByteArray(raf, 1);
		// Three rotation floats and four threshold ints, 28 bytes, all stored raw.
		this.xRotation = raf.readFloat();
		this.yRotation = raf.readFloat();
		this.zRotation = raf.readFloat();
		this.thresholdMin1 = raf.readInt();
		this.thresholdMax1 = raf.readInt();
		this.thresholdMin2 = raf.readInt();
		this.thresholdMax2 = raf.readInt();

		// The echo train length is a raw short, read ahead of the echo type code.
		this.echoTrainLength = raf.readShort();

		// Echo type codes 0 to 3 have names; any other value gives "<unknown>".
		short echo = raf.readShort();
		String echoStr;
		switch (echo)
		{
			case 0:
				echoStr = "Normal"; // NOI18N
				break;
			case 1:
				echoStr = "Fractional"; // NOI18N
				break;
			case 2:
				echoStr = "Effective"; // NOI18N
				break;
			case 3:
				echoStr = "Effective Fractional"; // NOI18N
				break;
			default:
				echoStr = "<unknown>"; // NOI18N
				break;
		}
		this.echoType = echoStr;

		// Preparatory pulse codes 0 to 2 give "None", "IR" and "DE"; other values give
		// "<unknown>".
		short preparatory = raf.readShort();
		String preparatoryStr;
		switch (preparatory)
		{
			case 0:
				preparatoryStr = "None"; // NOI18N
				break;
			case 1:
				preparatoryStr = "IR"; // NOI18N
				break;
			case 2:
				preparatoryStr = "DE"; // NOI18N
				break;
			default:
				preparatoryStr = "<unknown>"; // NOI18N
				break;
		}
		this.preparatoryPulse = preparatoryStr;

		// The cardiac phase number is a raw short, separate from the total cardiac phases read
		// earlier.
		this.cardiacPhaseNumber = raf.readShort();

		// Variable echo is 0 for "Off" and 1 for "On", otherwise "<unknown>".
		short variable = raf.readShort();
		String variableStr;
		switch (variable)
		{
			case 0:
				variableStr = "Off"; // NOI18N
				break;
			case 1:
				variableStr = "On"; // NOI18N
				break;
			default:
				variableStr = "<unknown>"; // NOI18N
				break;
		}
		this.variableEcho = variableStr;

		// Reference and summary image are one-byte strings each, with no skipped byte between or
		// after them.
		this.referenceImage = FieldReader.readString(raf, 1);
		this.summaryImage = FieldReader.readString(raf, 1);

		// The window is masked to 0..65535 like the study number, while the level read next stays
		// a signed short.
		this.defaultWindow = raf.readShort() & 0xffff;
		this.defaultLevel = raf.readShort();
		// Five int and five float slop values, 40 bytes, read without interpretation.
		this.intSlop1 = raf.readInt();
		this.intSlop2 = raf.readInt();
		this.intSlop3 = raf.readInt();
		this.intSlop4 = raf.readInt();
		this.intSlop5 = raf.readInt();
		this.floatSlop1 = raf.readFloat();
		this.floatSlop2 = raf.readFloat();
		this.floatSlop3 = raf.readFloat();
		this.floatSlop4 = raf.readFloat();
		this.floatSlop5 = raf.readFloat();

		// Each string slop field takes 4 * 4 = 16 bytes.
		this.stringSlop1 = FieldReader.readString(raf, 4 * 4);
		this.stringSlop2 = FieldReader.readString(raf, 4 * 4);
		// The last reads run from the scan acquisition number to vacularMode. Afterwards the file
		// pointer is left just past them, because the constructor does not restore the caller's
		// position.
		this.scanAcquisitionNumber = raf.readShort();
		this.magnitudeWeightingFlag = raf.readShort();
		this.scaleWeightedVenc = raf.readFloat();
		this.geImageIntegrity = raf.readShort();
		this.numberOfPhases = raf.readInt();
		this.frequencyDirection = raf.readShort();
		this.vacularMode = raf.readShort();
	} // ImageHeader()

	/**
	 * Returns the offset that has been reached during the read process.
	 * @return the offset of this header.
	 */
	public int getOffset()
	{
		// Starts at 1022 and only the optional skips raise it, so it returns 1022 when
		// omit_new_fields was false and 1052 when it was true.
		return offset;
	}

	/**
	 * Generate an InfoList from this image header.
	 *
	 * @return an InfoList containing all the header information.
	 */
	public InfoList toInfoList()
	{
		// Builds a new InfoList on every call. General fields come first, then image number,
		// dates, plane, RAS letter, locations, echo time and number, and pixel data sizes.
		// studyNumber and seriesNumber are not put here; they appear only in toString.
		InfoList ih = new InfoList();
		ih.putInfo("image_suite_ID", this.imageSuiteId);
		ih.putInfo("total_scan_time", this.totalScanTime);
		ih.putInfo("slice_thickness", this.sliceThickness);
		ih.putInfo("matrix_in_x_direction", this.matrixX);
		ih.putInfo("matrix_in_y_direction", this.matrixY);
		ih.putInfo("FoV_x_direction", this.fovX);
		ih.putInfo("FoV_y_direction", this.fovY);
		ih.putInfo("image_dimension_x_direction", this.imageDimensionX);
		ih.putInfo("image_dimension_y_direction", this.imageDimensionY);
		ih.putInfo("pixel_size_x_direction", this.pixelSizeX);
		ih.putInfo("pixel_size_y_direction", this.pixelSizeY);
		ih.putInfo("IV_contrast+agent_used", this.ivContrastAgent);
		ih.putInfo("oral_contrast_agent_used", this.oralContrastAgent);
		ih.putInfo("image_contrast_mode", this.imageContrastMode);
		ih.putInfo("series_this_image_was_prescribed_from", this.seriesPrescribedFrom);
		ih.putInfo("image_this_image_was_prescribed_from", this.imagePrescribedFrom);
		ih.putInfo("screen_format", this.screenFormat);
		ih.putInfo("scan_spacing_mm", this.scanSpacing);
		// Puts the text form of the compression type rather than the CompressionType object.
		ih.putInfo("image_compression", this.imageCompression.toString());
		ih.putInfo("scout_type", this.scoutType);
		ih.putInfo("foreign_image_revision", this.foreignImageRevision);
		ih.putInfo("repetition_time", this.repetitionTime);
		ih.putInfo("inversion_time", this.inversionTime);
		ih.putInfo("echo_time_2", this.echoTime2);
		ih.putInfo("number_of_echoes", this.numberOfEchoes);
		ih.putInfo("table_delta", this.tableDelta);
		ih.putInfo("number_of_excitations", this.numberOfExcitations);
		ih.putInfo("contiguous_slices", this.contiguousSlices);
		ih.putInfo("cardiac_heart_rate", this.cardiacHeartRate);
		ih.putInfo("delay_after_trigger", this.delayAfterTrigger);
		ih.putInfo("average_SAR", this.averageSar);
		ih.putInfo("peak_SAR", this.peakSar);
		ih.putInfo("SAR_monitored", this.sarMonitored);
		ih.putInfo("trigger_window", this.triggerWindow);
		ih.putInfo("cardiac_TR", this.cardiacTr);
		ih.putInfo("images_per_cardiac_cycle", this.imagesPerCardiacCycle);
		ih.putInfo("transmitter_gain", this.transmitterGain);
		ih.putInfo("attenuator_R1", this.attenuatorR1);
		ih.putInfo("attenuator_R2", this.attenuatorR2);
		ih.putInfo("flip_angle", this.flipAngle);
		ih.putInfo("minimum_delay_after_trigger", this.minimumDelayAfterTrigger);
		ih.putInfo("total_number_of_cardiac_phases", this.totalCardiacPhases);
		ih.putInfo("frequency_phase_swapped", this.frequencyPhaseSwapped);
		ih.putInfo("pause_interval", this.pauseInterval);
		ih.putInfo("pause_time", this.pauseTime);
		ih.putInfo("oblique_plane", this.obliquePlane);
		ih.putInfo("image_offset", this.imageOffset);
		ih.putInfo("center_frequency", this.centerFrequency);
		ih.putInfo("auto_center_frequency", this.autoCenterFrequency);
		ih.putInfo("auto_transmit_gain", this.autoTransmitGain);
		ih.putInfo("auto_attenuator_R1", this.autoAttenuatorR1);
		ih.putInfo("auto_attenuator_R2", this.autoAttenuatorR2);
		ih.putInfo("user_CV bitmap", this.userCvBitmap);
		ih.putInfo("center_frequency_method", this.centerFrequencyMethod);
		ih.putInfo("imaging_mode", this.imagingMode);
		ih.putInfo("imaging_options", this.imagingOptions);
		ih.putInfo("pulse_sequence_type", this.pulseSequenceType);
		ih.putInfo("pulse_sequence_mode", this.pulseSequenceMode);
		ih.putInfo("pulse_sequence_name", this.pulseSequenceName);
		// The PSD creation date is put as a Date object, not as formatted text, as are the other
		// date fields later in this method.
		ih.putInfo("PSD_creation_date_time", this.psdCreationDateTime);
		ih.putInfo("pulse_sequnce_name_in_PSD", this.pulseSequenceNameInPsd);
		ih.putInfo("coil_type", this.coilType);
		ih.putInfo("coil_name", this.coilName);
		ih.putInfo("surface_coil_type", this.surfaceCoilType);
		ih.putInfo("extremity_coil", this.extremityCoil);
		ih.putInfo("raw_data_run_number", this.rawDataRunNumber);
		// Puts the long holding the unsigned 32-bit field strength, so large values keep their
		// positive form.
		ih.putInfo("calibrated_field_strength", this.calibratedFieldStrength);
		ih.putInfo("saturation", this.saturation);
		ih.putInfo("variable_bandwidth", this.variableBandwidth);
		ih.putInfo("number_of_slices_in_scan_group", this.numberOfSlicesInScanGroup);
		ih.putInfo("graphically_prescribed", this.graphicallyPrescribed);
		ih.putInfo("inter_image_location_delay", this.interImageLocationDelay);
		ih.putInfo("user_defined_variable_0", this.userDefinedVariable0);
		ih.putInfo("user_defined_variable_1", this.userDefinedVariable1);
		ih.putInfo("user_defined_variable_2", this.userDefinedVariable2);
		ih.putInfo("user_defined_variable_3", this.userDefinedVariable3);
		ih.putInfo("user_defined_variable_4", this.userDefinedVariable4);
		ih.putInfo("user_defined_variable_5", this.userDefinedVariable5);
		ih.putInfo("user_defined_variable_6", this.userDefinedVariable6);
		ih.putInfo("user_defined_variable_7", this.userDefinedVariable7);
		ih.putInfo("user_defined_variable_8", this.userDefinedVariable8);
		ih.putInfo("user_defined_variable_9", this.userDefinedVariable9);
		ih.putInfo("user_defined_variable_10", this.userDefinedVariable10);
		ih.putInfo("user_defined_variable_11", this.userDefinedVariable11);
		ih.putInfo("user_defined_variable_12", this.userDefinedVariable12);
		ih.putInfo("user_defined_variable_13", this.userDefinedVariable13);
		ih.putInfo("user_defined_variable_14", this.userDefinedVariable14);
		ih.putInfo("user_defined_variable_15", this.userDefinedVariable15);
		ih.putInfo("user_defined_variable_16", this.userDefinedVariable16);
		ih.putInfo("user_defined_variable_17", this.userDefinedVariable17);
		ih.putInfo("user_defined_variable_18", this.userDefinedVariable18);
		ih.putInfo("user_defined_variable_19", this.userDefinedVariable19);
		ih.putInfo("user_defined_variable_20", this.userDefinedVariable20);
		ih.putInfo("user_defined_variable_21", this.userDefinedVariable21);
		ih.putInfo("user_defined_variable_22", this.userDefinedVariable22);
		ih.putInfo("projection_angle", this.projectionAngle);
		ih.putInfo("concat_sat_type", this.concatSatType);
		ih.putInfo("image_allocation_key", this.imageAllocationKey);
		ih.putInfo("creating_genesis_version", this.creatingGenesisVersion);
		ih.putInfo("current_genesis_version", this.currentGenesisVersion);
		ih.putInfo("sat_annotation", this.satAnnotation);
		ih.putInfo("intensity_correction", this.intensityCorrection);
		ih.putInfo("R_sat_location", this.rSatLocation);
		ih.putInfo("L_sat_location", this.lSatLocation);
		ih.putInfo("A_sat_location", this.aSatLocation);
		ih.putInfo("P_sat_location", this.pSatLocation);
		ih.putInfo("S_sat_location", this.sSatLocation);
		ih.putInfo("I_sat_location", this.iSatLocation);
		ih.putInfo("X_sat_thickness", this.xSatThickness);
		ih.putInfo("Y_sat_thickness", this.ySatThickness);
		ih.putInfo("Z_sat_thickness", this.zSatThickness);
		ih.putInfo("phase_contrast_flow axis", this.phaseContrastFlowAxis);
		ih.putInfo("phase_contrast_velocity_encoding", this.phaseContrastVelocityEncoding);
		ih.putInfo("slice_thickness_disclaimer", this.sliceThicknessDisclaimer);
		ih.putInfo("auto_manual_prescan", this.autoManualPrescan);
		ih.putInfo("prescan_changes", this.prescanChanges);
		ih.putInfo("image_type", this.imageType);
		ih.putInfo("collapse_image", this.collapseImage);
		ih.putInfo("user_defined_variable_23", this.userDefinedVariable23);
		ih.putInfo("user_defined_variable_24", this.userDefinedVariable24);
		ih.putInfo("projection_algorithm", this.projectionAlgorithm);
		ih.putInfo("projection_algorithm_name", this.projectionAlgorithmName);
		ih.putInfo("X_rotation", this.xRotation);
		ih.putInfo("Y_rotation", this.yRotation);
		ih.putInfo("Z_rotation", this.zRotation);
		ih.putInfo("threshold_min_1", this.thresholdMin1);
		ih.putInfo("threshold_max_1", this.thresholdMax1);
		ih.putInfo("threshold_min_2", this.thresholdMin2);
		ih.putInfo("threshold_max_2", this.thresholdMax2);
		ih.putInfo("echo_train_length", this.echoTrainLength);
		ih.putInfo("echo_type", this.echoType);
		ih.putInfo("preparatory_pulse", this.preparatoryPulse);
		ih.putInfo("cardiac_phase_number", this.cardiacPhaseNumber);
		ih.putInfo("variable_echo", this.variableEcho);
		ih.putInfo("reference_image", this.referenceImage);
		ih.putInfo("summary_image", this.summaryImage);
		ih.putInfo("default_window", this.defaultWindow);
		ih.putInfo("default_level", this.defaultLevel);
		ih.putInfo("int_slop_1", this.intSlop1);
		ih.putInfo("int_slop_2", this.intSlop2);
		ih.putInfo("int_slop_3", this.intSlop3);
		ih.putInfo("int_slop_4", this.intSlop4);
		ih.putInfo("int_slop_5", this.intSlop5);
		ih.putInfo("float_slop_1", this.floatSlop1);
		ih.putInfo("float_slop_2", this.floatSlop2);
		ih.putInfo("float_slop_3", this.floatSlop3);
		ih.putInfo("float_slop_4", this.floatSlop4);
		ih.putInfo("float_slop_5", this.floatSlop5);
		ih.putInfo("string_slop_1", this.stringSlop1);
		ih.putInfo("string_slop_2", this.stringSlop2);
		ih.putInfo("scan_acquisition_number", this.scanAcquisitionNumber);
		ih.putInfo("magnitude_weighting_flag", this.magnitudeWeightingFlag);
		ih.putInfo("scale_weighted_VENC", this.scaleWeightedVenc);
		ih.putInfo("GE_image_integrity", this.geImageIntegrity);
		ih.putInfo("number_of_phases", this.numberOfPhases);
		ih.putInfo("frequency_direction", this.frequencyDirection);
		ih.putInfo("vacular_mode", this.vacularMode);

		// Second group of entries: image number, dates, plane and location data, echo time and
		// number, and the three pixel data sizes.
		ih.putInfo("image_number", this.imageNumber);
		ih.putInfo("allocated_image_date_time", this.allocatedDateTime);
		ih.putInfo("actual_image_date_time", this.actualDateTime);
		ih.putInfo("last_change_date_time", this.lastChangeDateTime);
		ih.putInfo("plane_type", this.planeType);
		ih.putInfo("RAS_letter", this.rasLetter);
		ih.putInfo("image_location", this.imageLocation);
		ih.putInfo("R_center_coordinate", this.rCenterCoordinate);
		ih.putInfo("A_center_coordinate", this.aCenterCoordinate);
		ih.putInfo("S_center_coordinate", this.sCenterCoordinate);
		ih.putInfo("R_Normal_coordinate", this.rNormalCoordinate);
		ih.putInfo("A_Normal_coordinate", this.aNormalCoordinate);
		ih.putInfo("S_Normal_coordinate", this.sNormalCoordinate);
		ih.putInfo("top_left_hand_corner_R_location", this.topLeftRLocation);
		ih.putInfo("top_left_hand_corner_A_location", this.topLeftALocation);
		ih.putInfo("top_left_hand_corner_S_location", this.topLeftSLocation);
		ih.putInfo("top_right_hand_corner_R_location", this.topRightRLocation);
		ih.putInfo("top_right_hand_corner_A_location", this.topRightALocation);
		ih.putInfo("top_right_hand_corner_S_location", this.topRightSLocation);
		ih.putInfo("bottom_right_hand_corner_R_location", this.bottomRightRLocation);
		ih.putInfo("bottom_right_hand_corner_A_location", this.bottomRightALocation);
		ih.putInfo("bottom_right_hand_corner_S_location", this.bottomRightSLocation);
		ih.putInfo("echo_time", this.echoTime);
		ih.putInfo("echo_number", this.echoNumber);
		ih.putInfo("pixel_data_size_as_stored", this.pixelDataSizeStored);
		ih.putInfo("compressed_pixel_data_size_compressed", this.compressedPixelDataSize);
		ih.putInfo("pixel_data_size_uncompressed", this.pixelDataSizeUncompressed);
		return ih;
	} // toInfoList()

	/**
	 * Returns a nice String summarising what's in this image header.
	 */
	@Override
	public String toString()
	{
		// Builds one multi-line string holding every field, including studyNumber and
		// seriesNumber, each as "  Label=value" followed by Platform.LINE_SEPARATOR, so the result
		// also ends with a separator. Dates are concatenated, so they appear in Date.toString
		// form, and decoded fields show their text, not their codes.
		return "Image Header:" + Platform.LINE_SEPARATOR +
			"  Image suite ID=" + this.imageSuiteId + Platform.LINE_SEPARATOR +
			"  Image study number=" + this.studyNumber + Platform.LINE_SEPARATOR +
			"  Image series number=" + this.seriesNumber + Platform.LINE_SEPARATOR +
			"  Image number=" + this.imageNumber + Platform.LINE_SEPARATOR +
			"  Allocated Image date/time=" + this.allocatedDateTime + Platform.LINE_SEPARATOR +
			"  Actual Image date/time=" + this.actualDateTime + Platform.LINE_SEPARATOR +
			"  Total scan time=" + this.totalScanTime + Platform.LINE_SEPARATOR +
			"  Slice thickness=" + this.sliceThickness + Platform.LINE_SEPARATOR +
			"  Matrix in the x-direction=" + this.matrixX + Platform.LINE_SEPARATOR +
			"  Matrix in the y-direction=" + this.matrixY + Platform.LINE_SEPARATOR +
			"  Field of view in the x-direction=" + this.fovX + Platform.LINE_SEPARATOR +
			"  Field of view in the y-direction=" + this.fovY + Platform.LINE_SEPARATOR +
			"  Image dimension in the x-direction=" + this.imageDimensionX + Platform.LINE_SEPARATOR +
			"  Image dimension in the y-direction=" + this.imageDimensionY + Platform.LINE_SEPARATOR +
			"  Pixel size in the x-direction=" + this.pixelSizeX + Platform.LINE_SEPARATOR +
			"  Pixel size in the y-direction=" + this.pixelSizeY + Platform.LINE_SEPARATOR +
			"  IV contrast agent used=" + this.ivContrastAgent + Platform.LINE_SEPARATOR +
			"  Oral contrast agent used=" + this.oralContrastAgent + Platform.LINE_SEPARATOR +
			"  Image contrast mode=" + this.imageContrastMode + Platform.LINE_SEPARATOR +
			"  Series this image was prescribed from=" + this.seriesPrescribedFrom + Platform.LINE_SEPARATOR +
			"  Image this image was prescribed from=" + this.imagePrescribedFrom + Platform.LINE_SEPARATOR +
			"  Screen format=" + this.screenFormat + Platform.LINE_SEPARATOR +
			"  Plane type of this image=" + this.planeType + Platform.LINE_SEPARATOR +
			"  Scan spacing (in mm)=" + this.scanSpacing + Platform.LINE_SEPARATOR +
			"  Image compression=" + this.imageCompression.toString() + Platform.LINE_SEPARATOR +
			"  Scout type=" + this.scoutType + Platform.LINE_SEPARATOR +
			"  RAS letter=" + this.rasLetter + Platform.LINE_SEPARATOR +
			"  Image location=" + this.imageLocation + Platform.LINE_SEPARATOR +
			"  R center coordinate location=" + this.rCenterCoordinate + Platform.LINE_SEPARATOR +
			"  A center coordinate location=" + this.aCenterCoordinate + Platform.LINE_SEPARATOR +
			"  S center coordinate location=" + this.sCenterCoordinate + Platform.LINE_SEPARATOR +
			"  R Normal coordinate=" + this.rNormalCoordinate + Platform.LINE_SEPARATOR +
			"  A Normal coordinate=" + this.aNormalCoordinate + Platform.LINE_SEPARATOR +
			"  S Normal coordinate=" + this.sNormalCoordinate + Platform.LINE_SEPARATOR +
			"  Top left hand corner R location=" + this.topLeftRLocation + Platform.LINE_SEPARATOR +
			"  Top left hand corner A location=" + this.topLeftALocation + Platform.LINE_SEPARATOR +
			"  Top left hand corner S location=" + this.topLeftSLocation + Platform.LINE_SEPARATOR +
			"  Top right hand corner R location=" + this.topRightRLocation + Platform.LINE_SEPARATOR +
			"  Top right hand corner A location=" + this.topRightALocation + Platform.LINE_SEPARATOR +
			"  Top right hand corner S location=" + this.topRightSLocation + Platform.LINE_SEPARATOR +
			"  Bottom right hand corner R location=" + this.bottomRightRLocation + Platform.LINE_SEPARATOR +
			"  Bottom right hand corner A location=" + this.bottomRightALocation + Platform.LINE_SEPARATOR +
			"  Bottom right hand corner S location=" + this.bottomRightSLocation + Platform.LINE_SEPARATOR +
			"  Foreign image revision=" + this.foreignImageRevision + Platform.LINE_SEPARATOR +
			"  Repetition time=" + this.repetitionTime + Platform.LINE_SEPARATOR +
			"  Inversion time=" + this.inversionTime + Platform.LINE_SEPARATOR +
			"  Echo time=" + this.echoTime + Platform.LINE_SEPARATOR +
			"  Echo time 2=" + this.echoTime2 + Platform.LINE_SEPARATOR +
			"  Number of echoes=" + this.numberOfEchoes + Platform.LINE_SEPARATOR +
			"  Echo number=" + this.echoNumber + Platform.LINE_SEPARATOR +
			"  Table delta=" + this.tableDelta + Platform.LINE_SEPARATOR +
			"  Number of excitations=" + this.numberOfExcitations + Platform.LINE_SEPARATOR +
			"  Contiguous slices=" + this.contiguousSlices + Platform.LINE_SEPARATOR +
			"  Cardiac heart rate=" + this.cardiacHeartRate + Platform.LINE_SEPARATOR +
			"  Delay after trigger=" + this.delayAfterTrigger + Platform.LINE_SEPARATOR +
			"  Average SAR=" + this.averageSar + Platform.LINE_SEPARATOR +
			"  Peak SAR=" + this.peakSar + Platform.LINE_SEPARATOR +
			"  SAR monitored=" + this.sarMonitored + Platform.LINE_SEPARATOR +
			"  Trigger window=" + this.triggerWindow + Platform.LINE_SEPARATOR +
			"  Cardiac TR=" + this.cardiacTr + Platform.LINE_SEPARATOR +
			"  Images per cardiac cycle=" + this.imagesPerCardiacCycle + Platform.LINE_SEPARATOR +
			"  Transmitter gain=" + this.transmitterGain + Platform.LINE_SEPARATOR +
			"  Attenuator R1=" + this.attenuatorR1 + Platform.LINE_SEPARATOR +
			"  Attenuator R2=" + this.attenuatorR2 + Platform.LINE_SEPARATOR +
			"  Flip angle=" + this.flipAngle + Platform.LINE_SEPARATOR +
			"  Minimum delay after trigger=" + this.minimumDelayAfterTrigger + Platform.LINE_SEPARATOR +
			"  Total number of cardiac phases=" + this.totalCardiacPhases + Platform.LINE_SEPARATOR +
			"  Frequency phase swapped=" + this.frequencyPhaseSwapped + Platform.LINE_SEPARATOR +
			"  Pause interval=" + this.pauseInterval + Platform.LINE_SEPARATOR +
			"  Pause time=" + this.pauseTime + Platform.LINE_SEPARATOR +
			"  Oblique plane=" + this.obliquePlane + Platform.LINE_SEPARATOR +
			"  Image offset=" + this.imageOffset + Platform.LINE_SEPARATOR +
			"  Center frequency=" + this.centerFrequency + Platform.LINE_SEPARATOR +
			"  Auto center frequency=" + this.autoCenterFrequency + Platform.LINE_SEPARATOR +
			"  Auto transmit gain=" + this.autoTransmitGain + Platform.LINE_SEPARATOR +
			"  Auto attenuator R1=" + this.autoAttenuatorR1 + Platform.LINE_SEPARATOR +
			"  Auto attenuator R2=" + this.autoAttenuatorR2 + Platform.LINE_SEPARATOR +
			"  User CV bitmap=" + this.userCvBitmap + Platform.LINE_SEPARATOR +
			"  Center frequency method=" + this.centerFrequencyMethod + Platform.LINE_SEPARATOR +
			"  Imaging mode=" + this.imagingMode + Platform.LINE_SEPARATOR +
			"  Imaging options=" + this.imagingOptions + Platform.LINE_SEPARATOR +
			"  Pulse sequence type=" + this.pulseSequenceType + Platform.LINE_SEPARATOR +
			"  Pulse sequence mode=" + this.pulseSequenceMode + Platform.LINE_SEPARATOR +
			"  Pulse sequence name=" + this.pulseSequenceName + Platform.LINE_SEPARATOR +
			"  PSD creation date/time=" + this.psdCreationDateTime + Platform.LINE_SEPARATOR +
			"  Pulse sequnce name in PSD=" + this.pulseSequenceNameInPsd + Platform.LINE_SEPARATOR +
			"  Coil type=" + this.coilType + Platform.LINE_SEPARATOR +
			"  Coil name=" + this.coilName + Platform.LINE_SEPARATOR +
			"  Surface coil type=" + this.surfaceCoilType + Platform.LINE_SEPARATOR +
			"  Extremity coil=" + this.extremityCoil + Platform.LINE_SEPARATOR +
			"  Raw data run number=" + this.rawDataRunNumber + Platform.LINE_SEPARATOR +
			"  Calibrated field strength=" + this.calibratedFieldStrength + Platform.LINE_SEPARATOR +
			"  Saturation=" + this.saturation + Platform.LINE_SEPARATOR +
			"  Variable bandwidth=" + this.variableBandwidth + Platform.LINE_SEPARATOR +
			"  Number of slices in scan group=" + this.numberOfSlicesInScanGroup + Platform.LINE_SEPARATOR +
			"  Graphically prescribed=" + this.graphicallyPrescribed + Platform.LINE_SEPARATOR +
			"  Inter-image location delay=" + this.interImageLocationDelay + Platform.LINE_SEPARATOR +
			"  User defined variable 0=" + this.userDefinedVariable0 + Platform.LINE_SEPARATOR +
			"  User defined variable 1=" + this.userDefinedVariable1 + Platform.LINE_SEPARATOR +
			"  User defined variable 2=" + this.userDefinedVariable2 + Platform.LINE_SEPARATOR +
			"  User defined variable 3=" + this.userDefinedVariable3 + Platform.LINE_SEPARATOR +
			"  User defined variable 4=" + this.userDefinedVariable4 + Platform.LINE_SEPARATOR +
			"  User defined variable 5=" + this.userDefinedVariable5 + Platform.LINE_SEPARATOR +
			"  User defined variable 6=" + this.userDefinedVariable6 + Platform.LINE_SEPARATOR +
			"  User defined variable 7=" + this.userDefinedVariable7 + Platform.LINE_SEPARATOR +
			"  User defined variable 8=" + this.userDefinedVariable8 + Platform.LINE_SEPARATOR +
			"  User defined variable 9=" + this.userDefinedVariable9 + Platform.LINE_SEPARATOR +
			"  User defined variable 10=" + this.userDefinedVariable10 + Platform.LINE_SEPARATOR +
			"  User defined variable 11=" + this.userDefinedVariable11 + Platform.LINE_SEPARATOR +
			"  User defined variable 12=" + this.userDefinedVariable12 + Platform.LINE_SEPARATOR +
			"  User defined variable 13=" + this.userDefinedVariable13 + Platform.LINE_SEPARATOR +
			"  User defined variable 14=" + this.userDefinedVariable14 + Platform.LINE_SEPARATOR +
			"  User defined variable 15=" + this.userDefinedVariable15 + Platform.LINE_SEPARATOR +
			"  User defined variable 16=" + this.userDefinedVariable16 + Platform.LINE_SEPARATOR +
			"  User defined variable 17=" + this.userDefinedVariable17 + Platform.LINE_SEPARATOR +
			"  User defined variable 18=" + this.userDefinedVariable18 + Platform.LINE_SEPARATOR +
			"  User defined variable 19=" + this.userDefinedVariable19 + Platform.LINE_SEPARATOR +
			"  User defined variable 20=" + this.userDefinedVariable20 + Platform.LINE_SEPARATOR +
			"  User defined variable 21=" + this.userDefinedVariable21 + Platform.LINE_SEPARATOR +
			"  User defined variable 22=" + this.userDefinedVariable22 + Platform.LINE_SEPARATOR +
			"  Projection angle=" + this.projectionAngle + Platform.LINE_SEPARATOR +
			"  Concat sat type=" + this.concatSatType + Platform.LINE_SEPARATOR +
			"  Image allocation key=" + this.imageAllocationKey + Platform.LINE_SEPARATOR +
			"  Last change date/time for this image=" + this.lastChangeDateTime + Platform.LINE_SEPARATOR +
			"  Genesis version that created this image=" + this.creatingGenesisVersion + Platform.LINE_SEPARATOR +
			"  Current Genesis version=" + this.currentGenesisVersion + Platform.LINE_SEPARATOR +
			"  Pixel data size as stored=" + this.pixelDataSizeStored + Platform.LINE_SEPARATOR +
			"  Compressed pixel data size compressed=" + this.compressedPixelDataSize + Platform.LINE_SEPARATOR +
			"  Pixel data size uncompressed=" + this.pixelDataSizeUncompressed + Platform.LINE_SEPARATOR +
			"  Sat annotation=" + this.satAnnotation + Platform.LINE_SEPARATOR +
			"  Intensity correction=" + this.intensityCorrection + Platform.LINE_SEPARATOR +
			"  R sat location=" + this.rSatLocation + Platform.LINE_SEPARATOR +
			"  L sat location=" + this.lSatLocation + Platform.LINE_SEPARATOR +
			"  A sat location=" + this.aSatLocation + Platform.LINE_SEPARATOR +
			"  P sat location=" + this.pSatLocation + Platform.LINE_SEPARATOR +
			"  S sat location=" + this.sSatLocation + Platform.LINE_SEPARATOR +
			"  I sat location=" + this.iSatLocation + Platform.LINE_SEPARATOR +
			"  X sat thickness=" + this.xSatThickness + Platform.LINE_SEPARATOR +
			"  Y sat thickness=" + this.ySatThickness + Platform.LINE_SEPARATOR +
			"  Z sat thickness=" + this.zSatThickness + Platform.LINE_SEPARATOR +
			"  Phase contrast flow axis=" + this.phaseContrastFlowAxis + Platform.LINE_SEPARATOR +
			"  Phase contrast velocity encoding=" + this.phaseContrastVelocityEncoding + Platform.LINE_SEPARATOR +
			"  Slice thickness disclaimer=" + this.sliceThicknessDisclaimer + Platform.LINE_SEPARATOR +
			"  Auto/manual prescan=" + this.autoManualPrescan + Platform.LINE_SEPARATOR +
			"  Prescan changes=" + this.prescanChanges + Platform.LINE_SEPARATOR +
			"  Image type=" + this.imageType + Platform.LINE_SEPARATOR +
			"  Collapse image=" + this.collapseImage + Platform.LINE_SEPARATOR +
			"  User defined variable 23=" + this.userDefinedVariable23 + Platform.LINE_SEPARATOR +
			"  User defined variable 24=" + this.userDefinedVariable24 + Platform.LINE_SEPARATOR +
			"  Projection algorithm=" + this.projectionAlgorithm + Platform.LINE_SEPARATOR +
			"  Projection algorithm name=" + this.projectionAlgorithmName + Platform.LINE_SEPARATOR +
			"  X rotation=" + this.xRotation + Platform.LINE_SEPARATOR +
			"  Y rotation=" + this.yRotation + Platform.LINE_SEPARATOR +
			"  Z rotation=" + this.zRotation + Platform.LINE_SEPARATOR +
			"  Threshold min 1=" + this.thresholdMin1 + Platform.LINE_SEPARATOR +
			"  Threshold max 1=" + this.thresholdMax1 + Platform.LINE_SEPARATOR +
			"  Threshold min 2=" + this.thresholdMin2 + Platform.LINE_SEPARATOR +
			"  Threshold max 2=" + this.thresholdMax2 + Platform.LINE_SEPARATOR +
			"  Echo train length=" + this.echoTrainLength + Platform.LINE_SEPARATOR +
			"  Echo type=" + this.echoType + Platform.LINE_SEPARATOR +
			"  Preparatory pulse=" + this.preparatoryPulse + Platform.LINE_SEPARATOR +
			"  Cardiac phase number=" + this.cardiacPhaseNumber + Platform.LINE_SEPARATOR +
			"  Variable echo=" + this.variableEcho + Platform.LINE_SEPARATOR +
			"  Reference image=" + this.referenceImage + Platform.LINE_SEPARATOR +
			"  Summary image=" + this.summaryImage + Platform.LINE_SEPARATOR +
			"  Default window=" + this.defaultWindow + Platform.LINE_SEPARATOR +
			"  Default level=" + this.defaultLevel + Platform.LINE_SEPARATOR +
			"  Int slop 1=" + this.intSlop1 + Platform.LINE_SEPARATOR +
			"  Int slop 2=" + this.intSlop2 + Platform.LINE_SEPARATOR +
			"  Int slop 3=" + this.intSlop3 + Platform.LINE_SEPARATOR +
			"  Int slop 4=" + this.intSlop4 + Platform.LINE_SEPARATOR +
			"  Int slop 5=" + this.intSlop5 + Platform.LINE_SEPARATOR +
			"  Float slop 1=" + this.floatSlop1 + Platform.LINE_SEPARATOR +
			"  Float slop 2=" + this.floatSlop2 + Platform.LINE_SEPARATOR +
			"  Float slop 3=" + this.floatSlop3 + Platform.LINE_SEPARATOR +
			"  Float slop 4=" + this.floatSlop4 + Platform.LINE_SEPARATOR +
			"  Float slop 5=" + this.floatSlop5 + Platform.LINE_SEPARATOR +
			"  String slop 1=" + this.stringSlop1 + Platform.LINE_SEPARATOR +
			"  String slop 2=" + this.stringSlop2 + Platform.LINE_SEPARATOR +
			"  Scan acquisition number=" + this.scanAcquisitionNumber + Platform.LINE_SEPARATOR +
			"  Magnitude weighting flag=" + this.magnitudeWeightingFlag + Platform.LINE_SEPARATOR +
			"  Scale weighted VENC=" + this.scaleWeightedVenc + Platform.LINE_SEPARATOR +
			"  GE Image integrity=" + this.geImageIntegrity + Platform.LINE_SEPARATOR +
			"  Number of phases=" + this.numberOfPhases + Platform.LINE_SEPARATOR +
			"  Frequency direction=" + this.frequencyDirection + Platform.LINE_SEPARATOR +
			"  Vacular mode=" + this.vacularMode + Platform.LINE_SEPARATOR;
	} // toString()

} // class ImageHeader
