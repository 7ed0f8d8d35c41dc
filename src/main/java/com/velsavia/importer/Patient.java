package com.velsavia.importer;

import com.velsavia.dicom.CharacterSet;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DateTimeUtil;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.ElementValueException;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.Uid;
import com.velsavia.image.InvalidImageException;

import java.text.DateFormat;
import java.util.Date;
import java.util.NoSuchElementException;

/**
 * A class representing a patient and a study.
 *
 */
public class Patient extends ImageLabelSource implements Comparable
{

	/**
	 * The recommended patient name for anonymised DICOM objects.
	 */
	public static final String ANONYMOUS_NAME = "Anonymous";

	/**
	 * The recommended patient ID for anonymised DICOM objects.
	 */
	public static final String ANONYMOUS_ID = "Anonymous ID";

	/** The recommended accession number for anonymised DICOM objects. */
	public static final String ANONYMOUS_ACCESSION_NO = "Anonymous Acession No";

	/** The recommended date for anonymised DICOM objects. */
 	public static final Date ANONYMOUS_DATE = new Date(0L);

	/**
	 * The recommended patient address for anonymised DICOM objects.
	 */
	public static final String ANONYMOUS_ADDRESS = "Anonymous address";

	/**
	 * The recommended patient institution for anonymised DICOM objects.
	 */
	public static final String ANONYMOUS_INSTITUTION = "Anonymous institution";

	/**
	 * The recommended department for anonymised DICOM objects.
	 */
	public static final String ANONYMOUS_DEPARTMENT = "Anonymous department";

	/**
	 * The recommended station name for anonymised DICOM objects.
	 */
	public static final String ANON_STATION = "Anon Station";

	/** The recommended phone number for anonymised DICOM objects. */
	public static final String ANONYMOUS_PHONE = "000-000-000-000";

	/**
	 * Every field below is null when its attribute or source value is absent. Only anonymized can
	 * change after construction.
	 */
	private final String patientName;
	private final String patientId;
	private final Date patientBirthDate;
	private final PatientSex patientSex;
	private final String accessionNumber;
	private final Date studyDateTime;
	private final String studyId;
	private final Uid studyInstanceUid;
	private final String institutionName;
	private final String departmentName;
	private final String stationName;
	private boolean anonymized;

	/**
	 * Constructor that reads patient information from a DICOM object.
	 * <p>
	 * The study attributes <i>AccessionNumber</i>, <i>StudyDateTime</i>/<i>StudyDate</i> and <i>StudyInstanceUid</i> are read
	 * from the supplied DICOM object.
	 * @param object the DICOM object to read patient information from.
	 * @param anonymized true if patient information has been anonymized in object.
	 */
	public Patient(final DCMObject object, final boolean anonymized)
	{
		// Patient and study attributes both come from the same object.
		this(object, object, anonymized);
	}


	/**
	 * Constructor that reads patient information and study information from two DICOM objects.
	 * @param object the DICOM object to read patient information from.
	 * @param studyObject the DICOM object to read study information from.
	 * @param anonymized  true if patient information has been anonymized in object.
	 */
	Patient(final DCMObject object, final DCMObject studyObject, final boolean anonymized)
	{
		DicomElement element = null;

		try
		{
			// These character sets decode the patient-level strings. charSets is reassigned below,
			// and every string read after that point is decoded with the study object's sets.
			CharacterSet[] charSets = object.getCharsets();

			element = object.lookupElement(AttributeTag.PATIENT_NAME);
			if (element != null)
				this.patientName = element.getValueString(charSets);
			else
				this.patientName = null;

			element = object.lookupElement(AttributeTag.PATIENT_ID);
			if (element != null)
				this.patientId = element.getValueString(charSets);
			else
				this.patientId = null;

			// A final field may be assigned only once, so the result goes through a local before
			// the single assignment below.
			Date thePatientBirthDate = null;
			try
			{
				// A missing birth date surfaces as NoSuchElementException and leaves the field
				// null. A null time tag reads the date alone.
				thePatientBirthDate = DateTimeUtil.getDate(object, AttributeTag.PATIENT_BIRTH_DATE, null);
			}
			catch (NoSuchElementException ex)
			{
				; // unset patient birth date
			}
			this.patientBirthDate = thePatientBirthDate;

			element = object.lookupElement(AttributeTag.PATIENT_SEX);
			if (element != null)
				this.patientSex = PatientSex.fromString(element.getValueString(charSets));
			else
				this.patientSex = null;

			/*
			 * The study details are read from the study object, using its character sets.
			 */
			charSets = studyObject.getCharsets();

			element = studyObject.lookupElement(AttributeTag.ACCESSION_NUMBER);
			if (element != null)
				this.accessionNumber = element.getValueString(charSets);
			else
				this.accessionNumber = null;

			Date theStudyDateTime = null;
			try
			{
				// Study date and time are combined into one Date. If they cannot be read, the
				// field stays null.
				theStudyDateTime = DateTimeUtil.getDate(studyObject, AttributeTag.STUDY_DATE, AttributeTag.STUDY_TIME);
			}
			catch (NoSuchElementException ex)
			{
				; // unset study date
			}
			this.studyDateTime = theStudyDateTime;

			element = studyObject.lookupElement(AttributeTag.STUDY_ID);
			if (element != null)
				this.studyId = (element.getValueString(charSets));
			else
				this.studyId = null;

			// The UID is read as a Uid rather than a string, so no character set is involved.
			element = studyObject.lookupElement(AttributeTag.STUDY_INSTANCE_UID);
			if (element != null)
				this.studyInstanceUid = element.getUidValue();
			else
				this.studyInstanceUid = null;

			element = object.lookupElement(AttributeTag.INSTITUTION_NAME);
			if (element != null)
				this.institutionName = element.getValueString(charSets);
			else
				this.institutionName = null;

			element = object.lookupElement(AttributeTag.DEPARTMENT_NAME);
			if (element != null)
				this.departmentName = element.getValueString(charSets);
			else
				this.departmentName = null;

			element = object.lookupElement(AttributeTag.STATION_NAME);
			if (element != null)
				this.stationName = element.getValueString(charSets);
			else
				this.stationName = null;
		}
		catch (ElementValueException ex)
		{
			// ElementValueException is rethrown unchecked, so callers of the constructor handle no
			// checked exception.
			throw new InternalError(ex.getMessage());
		}

		// The flag is taken from the caller. The code never derives it from the values read.
		this.anonymized = anonymized;
	}

	/**
	 * Gets the anonymized status.
	 * @return true if the patient information has been anonymized.
	 */
	public boolean isAnonymized()
	{
		return anonymized;
	}

	/**
	 * Sets the anonymized status.
	 * @param anonymized set to true if the patient information has been anonymized.
	 */
	public void setAnonymized(final boolean anonymized)
	{
		// Changing the flag leaves equals, compareWith and hashCode results unchanged, because
		// none of them read it.
		this.anonymized = anonymized;
	}


	/**
	 * Constructor that reads patient information from an image object.
	 * @param image the image object to read patient information from.
	 */
	public Patient(final ImportableImage image)
	{
		this.patientName = image.getPatientName();
		this.patientId = image.getPatientID();
		this.patientBirthDate = image.getPatientDoB();
		this.patientSex = image.getPatientSex();
		this.accessionNumber = image.getAccessionNumber();
		this.studyDateTime = image.getStudyDateTime();
		this.studyId = image.getStudyID();
		// This is a local for the same reason as the birth date: the final field is assigned once,
		// after the try.
		Uid theStudyInstanceUid = null;
		try
		{
			theStudyInstanceUid = image.getStudyInstanceUID();
		}
		catch (InvalidImageException ex)
		{
			; // not available
		}
		this.studyInstanceUid = theStudyInstanceUid;
		// An ImportableImage supplies no institution, department or station. These stay null.
		this.institutionName = null;
		this.departmentName = null;
		this.stationName = null;

		// Patients built from an image always start as not anonymized.
		this.anonymized = false;
	}


	/**
	 * A package-private copy constructor.
	 * @param rhs the Patient object to copy.
	 */
	Patient(final Patient rhs)
	{
		// References are shared with rhs, including the Date objects. Nothing is cloned.
		this.patientName = rhs.patientName;
		this.patientId = rhs.patientId;
		this.patientBirthDate = rhs.patientBirthDate;
		this.patientSex = rhs.patientSex;
		this.accessionNumber = rhs.accessionNumber;
		this.studyDateTime = rhs.studyDateTime;
		this.studyId = rhs.studyId;
  		this.studyInstanceUid = rhs.studyInstanceUid;
		this.anonymized = rhs.anonymized;
		this.institutionName = rhs.institutionName;
		this.departmentName = rhs.departmentName;
		this.stationName = rhs.stationName;
	}


	@Override
	public boolean equals(final Object rhs)
	{
		// Equality means compareWith returns 0, so it covers the same fields in the same order.
		// The anonymized flag is ignored.
		if (rhs instanceof Patient)
			return this.compareWith((ImageLabelSource) rhs) == 0;
		else
			return false;
	}


	/**
	 * Fields are compared in this order: name, ID, birth date, sex, accession number, study UID,
	 * study date/time, study ID, institution, department, station. The first difference decides. A
	 * non-Patient always compares as 1.
	 */
	public int compareWith(final ImageLabelSource rhs)
	{
		if (rhs instanceof Patient)
		{
			final Patient theOther = (Patient)rhs;
			// compare in order of importance
			int comparison = 0;

			// In each step below, a field that is null on both sides leaves that step at 0. A set
			// field against a null one gives -1, and a null field against a set one gives 1.
			if (this.patientName != null)
				if (theOther.patientName != null)
					comparison = this.patientName.compareTo(theOther.patientName);
				else
					comparison = -1;
			else if (theOther.patientName != null)
				comparison = 1;
			if (comparison != 0) return comparison;

			if (this.patientId != null)
				if (theOther.patientId != null)
					comparison = this.patientId.compareTo(theOther.patientId);
				else
					comparison = -1;
			else if (theOther.patientId != null)
				comparison = 1;
			if (comparison != 0) return comparison;

			if (this.patientBirthDate != null)
				if (theOther.patientBirthDate != null)
					comparison = this.patientBirthDate.compareTo(theOther.patientBirthDate);
				else
					comparison = -1;
			else if (theOther.patientBirthDate != null)
				comparison = 1;
			if (comparison != 0) return comparison;

			if (this.patientSex != null)
				if (theOther.patientSex != null)
					comparison = this.patientSex.compareTo(theOther.patientSex);
				else
					comparison = -1;
			else if (theOther.patientSex != null)
				comparison = 1;
			if (comparison != 0) return comparison;

			if (this.accessionNumber != null)
				if (theOther.accessionNumber != null)
					comparison = this.accessionNumber.compareTo(theOther.accessionNumber);
				else
					comparison = -1;
			else if (theOther.accessionNumber != null)
				comparison = 1;
			if (comparison != 0) return comparison;

			// Two different UIDs decide this step, whatever the study date/times are.
			if (this.studyInstanceUid != null)
				if (theOther.studyInstanceUid != null)
				{
					// the study UIDs are compared whenever both are set
					comparison = this.studyInstanceUid.compareWith(theOther.studyInstanceUid);
				}
				else
					comparison = -1;
			else if (theOther.studyInstanceUid != null)
				comparison = 1;
			if (comparison != 0) return comparison;

			if (this.studyDateTime != null)
				if (theOther.studyDateTime != null)
					comparison = this.studyDateTime.compareTo(theOther.studyDateTime);
				else
					comparison = -1;
			else if (theOther.studyDateTime != null)
				comparison = 1;
			if (comparison != 0) return comparison;

			if (this.studyId != null)
				if (theOther.studyId != null)
					comparison = this.studyId.compareTo(theOther.studyId);
				else
					comparison = -1;
			else if (theOther.studyId != null)
				comparison = 1;
			if (comparison != 0) return comparison;


			if (this.institutionName != null)
				if (theOther.institutionName != null)
					comparison = this.institutionName.compareTo(theOther.institutionName);
				else
					comparison = -1;
			else if (theOther.institutionName != null)
				comparison = 1;
			if (comparison != 0) return comparison;

			if (this.departmentName != null)
				if (theOther.departmentName != null)
					comparison = this.departmentName.compareTo(theOther.departmentName);
				else
					comparison = -1;
			else if (theOther.departmentName != null)
				comparison = 1;
			if (comparison != 0) return comparison;

			if (this.stationName!= null)
				if (theOther.stationName != null)
					comparison = this.stationName.compareTo(theOther.stationName);
				else
					comparison = -1;
			else if (theOther.stationName != null)
				comparison = 1;
			if (comparison != 0) return comparison;

			return comparison;
		}
		else
			return 1;
	}


	@Override
	public int hashCode()
	{
		// The hash mixes in only the first eight fields, so patients that equals reports equal get
		// the same hash. Institution, department and station are not included.
		int result = 17;
		if (this.patientName != null)
			result = 31 * result + this.patientName.hashCode();
		if (this.patientId != null)
			result = 31 * result + this.patientId.hashCode();
		if (this.patientBirthDate != null)
			result = 31 * result + this.patientBirthDate.hashCode();
		if (this.patientSex != null)
			result = 31 * result + this.patientSex.hashCode();
		if (this.accessionNumber != null)
			result = 31 * result + this.accessionNumber.hashCode();
		if (this.studyInstanceUid != null)
			result = 31 * result + this.studyInstanceUid.hashCode();
		if (this.studyDateTime != null)
			result = 31 * result + this.studyDateTime.hashCode();
		if (this.studyId != null)
			result = 31 * result + this.studyId.hashCode();

		return result;
	}

	/**
	 * Gets the patient name.
	 * @return the patient name.
	 */
	public String getPatientName()
	{ return this.patientName; } // getPatientName()


	/**
	 * Gets the patient ID.
	 * @return the patient ID.
	 */
	public String getPatientID()
	{ return this.patientId; } // getPatientID()


	/**
	 * Gets the patient date of birth.
	 * @return the patient date of birth.
	 */
	public Date getPatientDoB()
	{ return this.patientBirthDate; } // getPatientDoB()


	/**
	 * Gets the patient sex.
	 * @return the patient sex.
	 */
	public PatientSex getPatientSex()
	{ return this.patientSex; } // getPatientSex()


	/**
	 * Gets the accession number.
	 * @return the accession number.
	 */
	public String getAccessionNumber()
	{ return this.accessionNumber; } // getAccessionNumber()


	/**
	 * Gets the study date and time.
	 * @return the study date.
	 */
	public Date getStudyDateTime()
	{ return this.studyDateTime; }


	/**
	 * Gets the study date.
	 * @return the study date.
	 */
	public String getStudyDate()
	{ return DateTimeUtil.formatDate(this.studyDateTime); }


	/**
	 * Gets the study time.
	 * @return the study time.
	 */
	public String getStudyTime()
	{ return DateTimeUtil.formatTime(this.studyDateTime); }


	/**
	 * Gets the study ID.
	 * @return the study ID.
	 */
	public String getStudyID()
	{ return this.studyId; }


	/**
	 * Gets the study instance UID.
	 * @return the study instance UID, or null if not available.
	 */
	public Uid getStudyInstanceUID()
	{ return this.studyInstanceUid; }


	/**
	 * Gets the institution name.
	 * @return the institution name.
	 */
	public String getInstitutionName()
	{ return this.institutionName; }


	/**
	 * Gets the department name.
	 * @return the department name.
	 */
	public String getDepartmentName()
	{ return this.departmentName; }


	/**
	 * Gets the station name.
	 * @return the station name.
	 */
	public String getStationName()
	{ return this.stationName; }


	/**
	 * Gets a HashMap key string.
	 * @param anon true to generate an anonymised key.
	 * @return a string that is typically used as a key into a {@link java.util.HashMap}.
	 */
	@Override
	public String toKey(boolean anon)
	{
		// The key has the form name_ID_studyID, for example "Smith_1234_7". With anon set, only
		// the name is replaced, giving "Anonymous_1234_7". The ID and study ID are kept.
		final StringBuilder key = new StringBuilder();

		// append the patient name
		if (anon)
			key.append(ANONYMOUS_NAME);
		else if (this.patientName != null)
			key.append(this.patientName);
		else
			key.append("UnknownName");
		key.append("_");

		// append the ID
		if (this.patientId != null)
			key.append(this.patientId);
		else
			key.append("UnknownID");
		key.append("_");

		// append the Study ID
		if (this.studyId != null)
			key.append(this.studyId);
		else
			key.append("UnknownStudy");

		return key.toString();
	}


	@Override
	public String toString()
	{
		final StringBuilder description = new StringBuilder("Patient: ");
		if (this.patientName != null)
			description.append(this.patientName);
		else
			description.append("Unknown");
		description.append(" ID: ");
		if (this.patientId != null)
			description.append(this.patientId);
		else
			description.append("Unknown");
		description.append(" DoB: ");
		if (this.patientBirthDate != null)
			description.append(DCMObject.getBirthDateFormat().format(this.patientBirthDate));
		else
			description.append("Unknown");
		description.append(" Sex: ");
		if (this.patientSex != null)
			description.append(this.patientSex);
		else
			description.append("?");
		description.append(" Study: ");
		if (this.studyId != null)
			description.append(this.studyId);
		else
			description.append("???");
		description.append(" Date: ");
		// Only the date part is shown, in the default locale format. When no study date is set,
		// nothing follows " Date: ".
		if (this.studyDateTime != null)
			description.append(DateFormat.getDateInstance().format(this.studyDateTime));

		return description.toString();
	}


	/**
	 * Comparison (for sorting). Delegates to {@link #compareWith(ImageLabelSource)}.
	 * @param rhs the object of the right hand side of the comparison.
	 * @return negative, 0 or positive for respectively lesser than, equal to or greater than.
	 */
	@Override
	public int compareTo(final Object rhs)
	{
		// A non-ImageLabelSource argument fails this cast with ClassCastException. A null argument
		// passes the cast and compareWith returns 1.
		return this.compareWith((ImageLabelSource)rhs);

	}

} // class Patient
