package com.velsavia.dicom;

/**
 * A scanning sequence that an image can be given; the pulse sequence families of
 * {@link PulseSequencePreferences} are scanning sequences.
 */
public interface ScanningSequence
{
	/**
	 * Gets the DICOM code of the scanning sequence.
	 *
	 * @return the code, such as "SE".
	 */
	String name();
}
