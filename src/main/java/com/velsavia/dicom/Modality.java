package com.velsavia.dicom;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import lombok.SneakyThrows;

/**
 * The list of modalities (imaging atlas types) known in DICOM.
 *
 */
public enum Modality
{
  /**
   * Content assessment results.
   */
  ASMT("ASMT", new Uid[]{Uid.CONTENT_ASSESSMENT_RESULTS_STORAGE}, "Content assessment results", false),

  /**
   * Audio waveform.
   */
  AUDIO("AU",
        new Uid[]{Uid.AUDIO_WAVEFORM_STORAGE},
        "Audio waveform",
        false),

  /**
   * Autorefraction.
   */
  AUTOREFRACTION("AR",
                 new Uid[]{Uid.AUTOREFRACTION_MEASUREMENTS_STORAGE},
                 "Autorefraction",
                 false),

  /**
   * Bone densitometry (ultrasound).
   */
  BDUS("BDUS",
       new Uid[]{Uid.BONE_DENSITOMETRY_ULTRASOUND_STORAGE},
       "Bone densitometry (ultrasound)",
       true),

  /**
   * Biomagnetic imaging.
   */
  BI("BI",
     new Uid[]{Uid.SECONDARY_CAPTURE_IMAGE_STORAGE},
     "Biomagnetic imaging",
     true),

  /**
   * Bone Mineral Densitometry (X-Ray).
   */
  BMD("BMD",
      new Uid[]{Uid.DIGITAL_XRAY_IMAGE_STORAGE_FOR_PRESENTATION, Uid.DIGITAL_XRAY_IMAGE_STORAGE_FOR_PROCESSING},
      "Bone Mineral Densitometry (X-Ray)",
      false),

  /**
   * Computed radiography.
   */
  COMPUTED_RADIOGRAPHY("CR",
                       new Uid[]{Uid.COMPUTED_RADIOGRAPHY_IMAGE_STORAGE},
                       "Computed radiography",
                       true),

  /**
   * Computed tomography.
   */
  COMPUTED_TOMOGRAPHY("CT",
                      new Uid[]{Uid.CT_IMAGE_STORAGE},
                      "Computed tomography",
                      true),

  /**
   * Enhanced computed tomography.
   */
  ENHANCED_COMPUTED_TOMOGRAPHY("CT",
                               new Uid[]{Uid.ENHANCED_CT_IMAGE_STORAGE, Uid.LEGACY_CONVERTED_ENHANCED_CT_IMAGE_STORAGE},
                               "Enhanced computed tomography",
                               true),

  /**
   * Computed tomography protocol.
   */
  CT_PROTOCOL("CTPROTOCOL",
              new Uid[]{Uid.CT_IMAGE_STORAGE},
              "Computed tomography protocol",
              false),

  /**
   * Diaphanography.
   */
  DIAPHANOGRAPHY("DG",
                 new Uid[]{Uid.DIGITAL_MAMMOGRAPHY_XRAY_IMAGE_STORAGE_FOR_PRESENTATION, Uid.DIGITAL_MAMMOGRAPHY_XRAY_IMAGE_STORAGE_FOR_PROCESSING},
                 "Diaphanography",
                 true),

  /**
   * Document.
   */
  DOCUMENT("DOC",
           new Uid[]{Uid.SECONDARY_CAPTURE_IMAGE_STORAGE},
           "Document",
           false),

  /**
   * Digital radiography.
   */
  DIGITAL_RADIOGRAPHY("DX",
                      new Uid[]{Uid.DIGITAL_XRAY_IMAGE_STORAGE_FOR_PRESENTATION, Uid.DIGITAL_XRAY_IMAGE_STORAGE_FOR_PROCESSING},
                      "Digital radiography",
                      true),

  /**
   * Electrocardiography waveform.
   */
  ELECTROCARDIOGRAPHY("ECG",
                      new Uid[]{Uid.ECG_WAVEFORM_STORAGE},
                      "Electrocardiography waveform",
                      false),

  /**
   * Cardiac electrophysiology waveform.
   */
  CARDIAC_ELECTROPHYSIOLOGY("EPS",
                            new Uid[]{Uid.ECG_WAVEFORM_STORAGE},
                            "Cardiac electrophys waveform",
                            false),

  /**
   * Endoscopy.
   */
  ENDOSCOPY("ES",
            new Uid[]{Uid.VL_ENDOSCOPIC_IMAGE_STORAGE},
            "Endoscopy",
            true),

  /**
   * Fiducials.
   */
  FIDUCIALS("FID",
            new Uid[]{Uid.SPATIAL_FIDUCIALS_STORAGE},
            "Fiducials",
            false),

  /**
   * General microscopy.
   */
  GENERAL_MICROSCOPY("GM",
                     new Uid[]{Uid.VL_MICROSCOPIC_IMAGE_STORAGE},
                     "General microscopy",
                     true),

  /**
   * Hard copy.
   */
  HARD_COPY("HC",
            new Uid[0],
            "Hard copy",
            false),

  /**
   * Haemodynamic waveform.
   */
  HAEMODYNAMIC_WAVEFORM("HD",
                        new Uid[]{Uid.HAEMODYNAMIC_WAVEFORM_STORAGE},
                        "Haemodynamic waveform",
                        false),

  /**
   * Intra-oral radiography.
   */
  INTRA_ORAL_RADIOGRAPHY("IO",
                         new Uid[]{Uid.DIGITAL_INTRA_ORAL_XRAY_IMAGE_STORAGE_FOR_PRESENTATION, Uid.DIGITAL_INTRA_ORAL_XRAY_IMAGE_STORAGE_FOR_PROCESSING},
                         "Intra-oral radiography",
                         true),

  /**
   * Intra-occular lens data.
   */
  INTRA_OCCULAR_LENS_DATA("IO",
                          new Uid[]{Uid.INTRAOCULAR_LENS_CALCULATIONS_STORAGE},
                          "Intra-occular lens data",
                          false),

  /**
   * Intravascular optical coherence tomography.
   */
  IVOC("IVOC",
       new Uid[]{Uid.IVOCT_IMAGE_STORAGE_FOR_PRESENTATION, Uid.IVOCT_IMAGE_STORAGE_FOR_PROCESSING},
       "Intravascular optical coherence tomography",
       true),

  /**
   * Intravascular ultrasound.
   */
  IVUS("IVUS",
       new Uid[]{Uid.ULTRASOUND_IMAGE_STORAGE},
       "Intravascular ultrasound",
       true),

  /**
   * Keratometry.
   */
  KERATOMETRY("KER",
              new Uid[]{Uid.KERATOMETRY_MEASUREMENTS_STORAGE},
              "Keratometry",
              false),

  /**
   * Key object selection.
   */
  KEY_OBJECT_SELECTION("KO",
                       new Uid[]{Uid.KEY_OBJECT_SELECTION_DOCUMENT_STORAGE},
                       "Key object selection",
                       false),

  /**
   * Laser surface scan.
   */
  LASER_SURFACE_SCAN("LS",
                     new Uid[]{Uid.SURFACE_SCAN_STORAGE},
                     "Laser surface scan",
                     true),

  /**
   * Mammography.
   */
  MAMMOGRAPHY("MG",
              new Uid[]{Uid.DIGITAL_MAMMOGRAPHY_XRAY_IMAGE_STORAGE_FOR_PRESENTATION, Uid.DIGITAL_MAMMOGRAPHY_XRAY_IMAGE_STORAGE_FOR_PROCESSING},
              "Mammography",
              true),

  /**
   * Magnetic resonance.
   */
  MAGNETIC_RESONANCE("MR",
                     new Uid[]{Uid.MR_IMAGE_STORAGE},
                     "Magnetic resonance",
                     true),

  /**
   * Enhanced magnetic resonance.
   */
  ENHANCED_MAGNETIC_RESONANCE("MR",
                              new Uid[]{Uid.ENHANCED_MR_IMAGE_STORAGE, Uid.ENHANCED_MR_COLOR_IMAGE_STORAGE, Uid.LEGACY_CONVERTED_ENHANCED_MR_IMAGE_STORAGE},
                              "Enhanced magnetic resonance",
                              true),

  /**
   * Nuclear medicine.
   */
  NUCLEAR_MEDICINE("NM",
                   new Uid[]{Uid.NUCLEAR_MEDICINE_IMAGE_STORAGE, Uid.RETIRED_NUCLEAR_MEDICINE_IMAGE_STORAGE},
                   "Nuclear medicine",
                   true),

  /**
   * Ophthalmic axial measurements.
   */
  OAM("OAM",
      new Uid[0],
      "Ophthalmic Axial Measurements",
      false),

  /**
   * Optical coherence tomography (non-opthalmic).
   */
  OPTICAL_COHERENCE_TOMOGRAPHY("OCT",
                               new Uid[]{Uid.IVOCT_IMAGE_STORAGE_FOR_PRESENTATION, Uid.IVOCT_IMAGE_STORAGE_FOR_PROCESSING},
                               "Optical coherence tomography (non-opthalmic)",
                               true),

  /**
   * Opthalmic photography.
   */
  OPTHALMIC_PHOTOGRAPHY("OP",
                        new Uid[]{Uid.OPHTHALMIC_PHOTOGRAPHY_IMAGE_STORAGE},
                        "Opthalmic photography",
                        true),

  /**
   * Opthalmic mapping.
   */
  OPTHALMIC_MAPPING("OPM",
                    new Uid[]{Uid.SECONDARY_CAPTURE_IMAGE_STORAGE},
                    "Opthalmic mapping",
                    false),

  /**
   * Opthalmic visual field.
   */
  OPTHALMIC_VISUAL_FIELD("OPV",
                         new Uid[]{Uid.OPHTHALMIC_VISUAL_FIELD_STORAGE},
                         "Opthalmic visual field",
                         true),

  /**
   * Ophthalmic tomography.
   */
  OPT("OPT",
      new Uid[]{Uid.OPHTHALMIC_TOMOGRAPHY_IMAGE_STORAGE},
      "Ophthalmic tomography",
      true),

  /**
   * Optical surface scan.
   */
  OSS("OSS",
      new Uid[]{Uid.SURFACE_SCAN_STORAGE},
      "Optical surface scan",
      false),

  /**
   * Other modality.
   */
  OTHER("OT",
        new Uid[]{Uid.SECONDARY_CAPTURE_IMAGE_STORAGE},
        "Other",
        false),

  /**
   * Plan.
   */
  PLAN("PLAN",
       new Uid[0],
       "Plan",
       false),

  /**
   * Presentation state.
   */
  PRESENTATION_STATE("PR",
                     new Uid[]{Uid.PRESENTATION_STATE_STORAGE},
                     "Presentation state",
                     false),

  /**
   * Positron emission tomography.
   */
  POSITRON_EMISSION_TOMOGRAPHY("PT",
                               new Uid[]{Uid.PET_IMAGE_STORAGE},
                               "Positron emission tomography",
                               true),

  /**
   * Enhanced positron emission tomography.
   */
  ENHANCED_POSITRON_EMISSION_TOMOGRAPHY("PT",
                                        new Uid[]{Uid.ENHANCED_PET_IMAGE_STORAGE},
                                        "Enhanced positron emission tomography",
                                        true),

  /**
   * Panoramic X-ray.
   */
  PANORAMIC_X_RAY("PX",
                  new Uid[]{Uid.DIGITAL_INTRA_ORAL_XRAY_IMAGE_STORAGE_FOR_PRESENTATION, Uid.DIGITAL_INTRA_ORAL_XRAY_IMAGE_STORAGE_FOR_PROCESSING},
                  "Panoramic X-ray",
                  true),

  /**
   * Registration.
   */
  REGISTRATION("REG",
               new Uid[]{Uid.SPATIAL_REGISTRATION_STORAGE},
               "Registration",
               true),

  /**
   * Respiratory Waveform.
   */
  RESP("RESP",
       new Uid[]{Uid.RESPIRATORY_WAVEFORM_STORAGE},
       "Respiratory Waveform",
       false),

  /**
   * Radio fluoroscopy.
   */
  RADIO_FLUOROSCOPY("RF",
                    new Uid[]{Uid.XRAY_RADIOFLUOROSCOPIC_IMAGE_STORAGE},
                    "Radio fluoroscopy",
                    true),

  /**
   * Radiographic imaging.
   */
  RADIOGRAPHIC_IMAGING("RG",
                       new Uid[]{Uid.COMPUTED_RADIOGRAPHY_IMAGE_STORAGE},
                       "Radiographic imaging",
                       true),

  /**
   * Radiotherapy dose.
   */
  RADIOTHERAPY_DOSE("RTDOSE",
                    new Uid[]{Uid.RT_DOSE_STORAGE},
                    "Radiotherapy dose",
                    false),

  /**
   * Radiotherapy image.
   */
  RADIOTHERAPY_IMAGE("RTIMAGE",
                     new Uid[]{Uid.RT_IMAGE_STORAGE},
                     "Radiotherapy image",
                     true),

  /**
   * Radiotherapy plan.
   */
  RADIOTHERAPY_PLAN("RTPLAN",
                    new Uid[]{Uid.RT_PLAN_STORAGE},
                    "Radiotherapy plan",
                    false),

  /**
   * Radiotherapy record.
   */
  RADIOTHERAPY_RECORD("RTRECORD",
                      new Uid[]{Uid.RT_RECORD_STORAGE},
                      "Radiotherapy record",
                      false),

  /**
   * Radiotherapy structure set.
   */
  RADIOTHERAPY_STRUCTURE_SET("RTSTRUCT",
                             new Uid[]{Uid.RT_STRUCTURE_SET_STORAGE},
                             "Radiotherapy structure set",
                             false),

  /**
   * Real world value map .
   */
  REAL_WORLD_VALUE("RWV",
                   new Uid[]{Uid.REAL_WORLD_VALUE_MAPPING_STORAGE},
                   "Real world value map",
                   true),

  /**
   * Secondary capture.
   */
  SECONDARY_CAPTURE("SC",
                    new Uid[]{Uid.SECONDARY_CAPTURE_IMAGE_STORAGE,
                              Uid.MULTIFRAME_SINGLE_BIT_SECONDARY_CAPTURE_IMAGE_STORAGE,
                              Uid.MULTIFRAME_GRAYSCALE_BYTE_SECONDARY_CAPTURE_IMAGE_STORAGE,
                              Uid.MULTIFRAME_GRAYSCALE_WORD_SECONDARY_CAPTURE_IMAGE_STORAGE,
                              Uid.MULTIFRAME_TRUE_COLOR_SECONDARY_CAPTURE_IMAGE_STORAGE},
                    "Secondary capture",
                    true),

  /**
   * Segmentation.
   */
  SEGMENTATION("SEG",
               new Uid[]{Uid.SEGMENTATION_STORAGE},
               "Segmentation",
               true),

  /**
   * Slide microscopy.
   */
  SLIDE_MISCROSCOPY("SM",
                    new Uid[]{Uid.VL_MICROSCOPIC_IMAGE_STORAGE},
                    "Slide miscroscopy",
                    true),

  /**
   * Stereometric relationship.
   */
  STEREOMETRIC_RELATIONSHIP("SMR",
                            new Uid[]{Uid.STEREOMETRIC_RELATIONSHIP_STORAGE},
                            "Stereometric relationship",
                            true),

  /**
   * Structured report document.
   */
  SR_DOCUMENT("SR",
              new Uid[]{Uid.HAEMODYNAMIC_WAVEFORM_STORAGE},
              "Structured report document",
              false),

  /**
   * Subjective refraction measurements.
   */
  SUBJECTIVE_REFRACTION("SR",
                        new Uid[]{Uid.SUBJECTIVE_REFRACTION_MEASUREMENTS_STORAGE},
                        "Subjective refraction measurements",
                        false),

  /**
   * Automated slide stainer.
   */
  STAIN("STAIN",
        new Uid[0],
        "Automated slide stainer",
        false),

  /**
   * Thermography.
   */
  THERMOGRAPHY("TG",
               new Uid[]{Uid.SECONDARY_CAPTURE_IMAGE_STORAGE},
               "Thermography",
               true),

  /**
   * Ultrasound.
   */
  ULTRASOUND("US",
             new Uid[]{Uid.ULTRASOUND_IMAGE_STORAGE, Uid.RETIRED_ULTRASOUND_IMAGE_STORAGE, Uid.ULTRASOUND_MULTIFRAME_IMAGE_STORAGE, Uid.RETIRED_ULTRASOUND_MULTIFRAME_IMAGE_STORAGE},
             "Ultrasound",
             true),

  /**
   * Visual acuity.
   */
  VISUAL_ACUITY("VA",
                new Uid[]{Uid.VISUAL_ACUITY_MEASUREMENTS_STORAGE},
                "Visual Acuity",
                false),

  /**
   * X-ray angiography.
   */
  X_RAY_ANGIOGRAPHY("XA",
                    new Uid[]{Uid.XRAY_ANGIOGRAPHIC_IMAGE_STORAGE},
                    "X-ray angiography",
                    true),

  /**
   * External camera photography.
   */
  EXTERNAL_CAMERA_PHOTOGRAPHY("XC",
                              new Uid[]{Uid.VL_PHOTOGRAPHIC_IMAGE_STORAGE},
                              "External camera photography",
                              true),

  /*
   **************
   * RETIRED MODALITIES
   **************
   */
  /**
   * Angioscopy (RETIRED).
   */
  ANGIOSCOPY_RET("AS",
                 new Uid[]{Uid.VL_ENDOSCOPIC_IMAGE_STORAGE},
                 "Angioscopy (RETIRED)",
                 true),

  /**
   * Color flow doppler (RETIRED).
   */
  COLOR_FLOW_DOPPLER_RET("CD",
                         new Uid[]{Uid.ULTRASOUND_IMAGE_STORAGE},
                         "Color flow doppler (RETIRED)",
                         true),

  /**
   * Cine fluorography (RETIRED).
   */
  CINE_FLUOROGRAPHY_RET("CF",
                        new Uid[]{Uid.XRAY_RADIOFLUOROSCOPIC_IMAGE_STORAGE},
                        "Cine fluorography (RETIRED)",
                        true),

  /**
   * Culposcopy (RETIRED).
   */
  CULPOSCOPY_RET("CP",
                 new Uid[]{Uid.VL_ENDOSCOPIC_IMAGE_STORAGE},
                 "Culposcopy (RETIRED)",
                 true),

  /**
   * Cystoscopy (RETIRED).
   */
  CYSTOSCOPY_RET("CS",
                 new Uid[]{Uid.VL_ENDOSCOPIC_IMAGE_STORAGE},
                 "Cystoscopy (RETIRED)",
                 true),

  /**
   * Digital fluoroscopy (RETIRED).
   */
  DIGITAL_FLUOROSCOPY_RET("DF",
                          new Uid[]{Uid.XRAY_RADIOFLUOROSCOPIC_IMAGE_STORAGE},
                          "Digital fluoroscopy (RETIRED)",
                          true),

  /**
   * Digital microscopy (RETIRED).
   */
  DIGITAL_MICROSCOPY_RET("DM",
                         new Uid[]{Uid.VL_MICROSCOPIC_IMAGE_STORAGE},
                         "Digital microscopy (RETIRED)",
                         true),

  /**
   * Digital subtraction angiography (RETIRED).
   */
  DIGITAL_SUBTRACTION_ANGIOGRAPHY_RET("DSA",
                                      new Uid[]{Uid.XRAY_ANGIOGRAPHIC_IMAGE_STORAGE},
                                      "Digital subtraction angiography (RETIRED)",
                                      true),

  /**
   * Duplex doppler (RETIRED).
   */
  DUPLEX_DOPPLER_RET("DD",
                     new Uid[]{Uid.ULTRASOUND_IMAGE_STORAGE},
                     "Duplex doppler",
                     true),

  /**
   * Echocardiography (RETIRED).
   */
  ECHOCARDIOGRAPHY_RET("EC",
                       new Uid[]{Uid.ULTRASOUND_IMAGE_STORAGE},
                       "Echocardiography (RETIRED)",
                       true),

  /**
   * Fluorescein angiography (RETIRED).
   */
  FLUORESCEIN_ANGIOGRAPHY_RET("FA",
                              new Uid[]{Uid.XRAY_ANGIOGRAPHIC_IMAGE_STORAGE},
                              "Fluorescein angiography (RETIRED)",
                              true),

  /**
   * Fundoscopy (RETIRED).
   */
  FUNDOSCOPY_RET("FS",
                 new Uid[]{Uid.VL_ENDOSCOPIC_IMAGE_STORAGE},
                 "Fundoscopy (RETIRED)",
                 true),

  /**
   * Laparoscopy (RETIRED).
   */
  LAPAROSCOPY_RET("LP",
                  new Uid[]{Uid.VL_ENDOSCOPIC_IMAGE_STORAGE},
                  "Laparoscopy (RETIRED)",
                  true),

  /**
   * MR angiography (RETIRED).
   */
  MAGNETIC_RESONANCE_ANGIOGRAPHY_RET("MA",
                                     new Uid[]{Uid.MR_IMAGE_STORAGE},
                                     "MR angiography (RETIRED)",
                                     true),

  /**
   * MR spectroscopy (RETIRED).
   */
  MAGNETIC_RESONANCE_SPECTROSCOPY_RET("MS",
                                      new Uid[]{Uid.MR_SPECTROSCOPY_STORAGE},
                                      "MR spectroscopy (RETIRED)",
                                      true),

  /**
   * Ophthalmic refraction.
   */
  OPTHALMIC_REFRACTION("OPR",
                       new Uid[]{Uid.SUBJECTIVE_REFRACTION_MEASUREMENTS_STORAGE},
                       "Ophthalmic refraction",
                       false),

  /**
   * Single photon emission CT (RETIRED).
   */
  SINGLE_PHOTON_EMISSION_COMPUTED_TOMOGRAPHY_RET("ST",
                                                 new Uid[]{Uid.NUCLEAR_MEDICINE_IMAGE_STORAGE},
                                                 "Single photon emission CT",
                                                 true),

  /**
   * Videofluorography (RETIRED).
   */
  VIDEOFLUOROGRAPHY_RET("VF",
                        new Uid[]{Uid.XRAY_RADIOFLUOROSCOPIC_IMAGE_STORAGE},
                        "Videofluorography (RETIRED)",
                        true);

  /**
   * Label for the extra first entry of selectableNames. ModalityComboBox compares against the same
   * literal "Any", so the two must stay equal, and no modality description may equal it.
   */
  private static final String anyLabel = "Any";

  /**
   * Codes are not unique. CT, MR and PT each belong to a plain and an enhanced constant, and IO
   * and SR are shared by unrelated modalities. A code alone therefore cannot identify a constant,
   * and lookups by code take the first declared match.
   */
  private final String code;
  /**
   * The first entry is the primary SOP class. An empty array means there is no primary, which
   * keeps the modality out of the storable list. Several constants share entries, so a lookup by
   * class alone returns the first declared constant.
   */
  private final Uid[] sopClassUids;
  /**
   * Package-visible because the selection dialog and ModalityComboBox map a chosen string back to
   * a constant by description. Descriptions must therefore stay unique among the storable
   * modalities.
   */
  final String description;

  /**
   * Only constants with this flag set, a primary SOP class and a name not ending in _RET are
   * offered for selection.
   */
  private final boolean storable;

  Modality(String code,
           Uid[] sopClassUids,
           String description,
           boolean storable)
  {
    this.code = code;
    this.sopClassUids = sopClassUids;
    this.description = description;
    this.storable = storable;
  }

  /**
   * Returns the modality of the images saved to a DICOM file with a given Storage Class SOP UID and a given name.
   *
   * @param sopClassUid    the Storage Class SOP UID.
   * @param modalityString the modality string, as stored in the modality tag, or null.
   * @return the modality.
   * @throws InvalidArgumentException if the modality cannot be found.
   */
  static public Modality forSopClassAndName(Uid sopClassUid,
                                            String modalityString)
          throws InvalidArgumentException
  {
    // Trimmed so that a padded tag value such as "MR " still equals a code; the matching below
    // also ignores case.
    if (modalityString != null)
      modalityString = modalityString.trim();

    // There are three cases. Class only gives the first modality listing that class. Name only
    // goes through forName's rules. Both given requires a modality whose code or enum name
    // equals the string and which also lists the class. With neither, or with no modality
    // satisfying both, the method ends in the exception.
    if (sopClassUid != null)
    {
      if (modalityString == null)
        return Modality.forSopClass(sopClassUid);

      try
      { // match the modality code or enumeration name, and the SOP class UID
        for (Modality modality : values())
        {
          // Accepting either the code or the full enum name lets both stored names and tag values
          // work. The class check then chooses among constants sharing a code: "MR" with the
          // enhanced MR class gives ENHANCED_MAGNETIC_RESONANCE, not MAGNETIC_RESONANCE.
          if (modality.code.equalsIgnoreCase(modalityString) || modality.name().equalsIgnoreCase(modalityString))
            for (Uid uid : modality.sopClassUids)
              if (uid.equals(sopClassUid))
                return modality;
        }
      }
      catch (IllegalArgumentException ignored)
      {
      }
    }
    else if (modalityString != null) // we have a modality string but no SOP class UID
      return Modality.forName(modalityString);

    // Reached when neither argument is given or the pair matches no modality. A string that names
    // a modality but comes with a different class is not retried by name here.
    throw new InvalidArgumentException("could not get Modality " + modalityString + " with Storage Class SOP UID " + sopClassUid);
  }

  /**
   * Gets the Modality with a given Storage Class SOP UID.
   *
   * <p>Note that a modality may have more than one Storage Class SOP UID, and a Storage Class SOP UID may be shared
   * by several modalities, in which case the first matching Modality is returned.
   *
   * @param sopClassUid the Storage Class SOP UID.
   * @return the Modality with the given Storage Class SOP UID.
   * @throws InvalidArgumentException if the sopClassUid is not known to any modality.
   */
  static public Modality forSopClass(Uid sopClassUid)
          throws InvalidArgumentException
  {
    // Declaration order decides between constants sharing a class. For example,
    // SECONDARY_CAPTURE_IMAGE_STORAGE resolves to BI, the first constant listing it, not to
    // SECONDARY_CAPTURE.
    for (Modality modality : values())
      for (Uid uid : modality.sopClassUids)
        if (uid.equals(sopClassUid))
          return modality;

    throw new InvalidArgumentException("storage class SOP UID " + sopClassUid + " is not known to any modalities");
  }

  /**
   * Gets the Modality with a given name. A modality code is matched first. Otherwise the name does
   * not have to contain all the characters of the Modality enumeration; the first Modality whose
   * enumeration name starts with it is returned. The name is converted to upper case.
   *
   * @param name the desired modality name.
   * @return the desired Modality.
   * @throws InvalidArgumentException if the modality cannot be found.
   */
  static public Modality forName(String name)
          throws InvalidArgumentException
  {
    // Exact code matching runs before prefix matching of enum names, so a code that is also the
    // start of some enum name resolves by the code: "CT" gives COMPUTED_TOMOGRAPHY, not
    // CT_PROTOCOL. "MAG" is no code and gives MAGNETIC_RESONANCE by the prefix match.
    if (name != null)
    {
      // Uses the default locale, whereas fromDicomObject upper-cases with Locale.US.
      name = name.toUpperCase();
      // Exact, case-sensitive comparison with the code after upper-casing. The first declared
      // constant with that code wins, so "MR" here never yields ENHANCED_MAGNETIC_RESONANCE.
      for (Modality modality : values()) // also check toString()
        if (modality.toString().equals(name))
          return modality;
      // Among several prefix matches, the first in declaration order wins.
      for (Modality modality : values())
        if (modality.name().startsWith(name))
          return modality;

      throw new InvalidArgumentException(name + " is not a known modality");
    }
    else
      throw new InvalidArgumentException("null modality");
  }

  /**
   * Factory constructor - gets the modality from a DICOM object.
   *
   * <p>Note that this method uses the modality code in the modality tag to locate the Modality.
   * if this tag or code cannot be found, null will be returned.
   *
   * @param dicomObject the DICOM object.
   * @return the Modality, or null.
   */
  static public Modality fromDicomObject(DCMObject dicomObject)
  {
    String modalityCode = null;
    // If the modality tag is missing, the code stays null and the method returns null even when a
    // SOP class is present.
    DicomElement modalityElement = dicomObject.lookupElement(AttributeTag.MODALITY); // modality
    if (modalityElement != null)
      modalityCode = modalityElement.getValueString(null).toUpperCase(Locale.US);

    Uid sopClassUid = null;
    DicomElement sopClassElement = dicomObject.lookupElement(AttributeTag.SOP_CLASS_UID); // Storage SOP class UID
    // An unreadable class UID is ignored, and lookup proceeds by code alone.
    if (sopClassElement != null)
      try
      {
        sopClassUid = sopClassElement.getUidValue();
      }
      catch (ElementValueException ignored)
      {
      }

    if (modalityCode != null)
    {
      // The code and class are tried together first, because only the pair separates constants
      // that share a code.
      if (sopClassUid != null)
        try
        {
          return forSopClassAndName(sopClassUid, modalityCode);
        }
        catch (InvalidArgumentException ignored)
        {
        }
      // Fallback when the pair has no match or the class is missing. The code alone then decides,
      // by forName's rules.
      try
      {
        return forName(modalityCode);
      }
      catch (InvalidArgumentException ignored)
      {
      }
    }

    // Returns null rather than throwing, so callers must handle a null result.
    return null;
  }

  /**
   * Convenience method to return the Storage Class SOP UID for this Modality.
   * By convention the first Storage Class SOP UID associated with each Modality
   * is the primary Storage Class SOP UID.
   *
   * @return the Storage Class SOP UID for this Modality, or null if it has none.
   */
  public Uid getPrimarySopClass()
  {
    // HARD_COPY, OAM, PLAN and STAIN have empty arrays and return null here, which keeps them out
    // of the storable list.
    if (this.sopClassUids.length > 0)
      return this.sopClassUids[0];
    else
      return null;
  }

  /**
   * Decides if a modality is tomographic (MR, CT or PET).
   *
   * @return true if the modality is tomographic.
   */
  public boolean isTomographic()
  {
    // The retired MR spectroscopy constant is not counted as tomographic, although
    // isMagneticResonance includes it.
    return this == Modality.MAGNETIC_RESONANCE ||
           this == Modality.ENHANCED_MAGNETIC_RESONANCE ||
           this == Modality.MAGNETIC_RESONANCE_ANGIOGRAPHY_RET ||
           this == Modality.COMPUTED_TOMOGRAPHY ||
           this == Modality.ENHANCED_COMPUTED_TOMOGRAPHY ||
           this == Modality.POSITRON_EMISSION_TOMOGRAPHY ||
           this == Modality.ENHANCED_POSITRON_EMISSION_TOMOGRAPHY;
  }

  /**
   * Decides if a modality is storable.
   *
   * @return true if the modality is storable.
   */
  public boolean isStorable()
  {
    return this.storable;
  }

  /**
   * Decides if a modality is a type of magnetic resonance.
   *
   * @return true if the modality is MR.
   */
  public boolean isMagneticResonance()
  {
    return this == Modality.MAGNETIC_RESONANCE ||
           this == Modality.ENHANCED_MAGNETIC_RESONANCE ||
           this == Modality.MAGNETIC_RESONANCE_ANGIOGRAPHY_RET ||
           this == Modality.MAGNETIC_RESONANCE_SPECTROSCOPY_RET;

  }

  /**
   * Decides if a modality is an "enhanced" variety.
   *
   * @return true if the modality is an "enhanced" type .
   */
  public boolean isEnhanced()
  {
    // The legacy converted enhanced CT and MR classes belong to these constants, so images of
    // those classes also count as enhanced.
    return this == Modality.ENHANCED_MAGNETIC_RESONANCE ||
           this == Modality.ENHANCED_COMPUTED_TOMOGRAPHY ||
           this == Modality.ENHANCED_POSITRON_EMISSION_TOMOGRAPHY;
  }

  /**
   * Returns the modality code, e.g. "MR", "CT".
   *
   * @return the modality code.
   */
  @Override
  public String toString()
  {
    // Returns the code, not the enum name, so the result is not unique per constant. storeModality
    // persists this string, and loadStoredModality reads it back through forName.
    return this.code;
  }

  /**
   * Gets the description of the modality.
   *
   * @return the description.
   */
  public String getDescription()
  {
    return this.description;
  }

  /**
   * The default modality.
   */
  static final Modality defaultModality = MAGNETIC_RESONANCE;

  /**
   * A list of modalities for which storage is allowed by this class.
   * Excludes retired modalities and those without a Storage Class SOP UID.
   */
  static private final Modality storableModalities[];

  /**
   * The descriptions of the storable modalities, and the same preceded by the 'Any' option.
   */
  static final String storableNames[];
  /**
   * Index i+1 here holds the same modality as index i in storableNames and storableModalities;
   * index 0 is the "Any" label.
   */
  static final String selectableNames[];

  /**
   * Enum static fields are initialised after all constants are built, so values() and the
   * descriptions are complete when this block runs.
   */
  static
  {
    // The seven priority entries come first, regardless of declaration order and without being
    // checked against the eligibility rules. The loop below then appends the remaining eligible
    // constants in declaration order.
    List<Modality> list = new LinkedList<Modality>();
    // define an explicit priority order, most important first ...
    list.add(Modality.MAGNETIC_RESONANCE);
    list.add(Modality.ENHANCED_MAGNETIC_RESONANCE);
    list.add(Modality.COMPUTED_TOMOGRAPHY);
    list.add(Modality.ENHANCED_COMPUTED_TOMOGRAPHY);
    list.add(Modality.COMPUTED_RADIOGRAPHY);
    list.add(Modality.POSITRON_EMISSION_TOMOGRAPHY);
    list.add(Modality.ENHANCED_POSITRON_EMISSION_TOMOGRAPHY);

    for (Modality m : Modality.values())
    {
      // Eligible means having a primary SOP class and the storable flag, and not being retired.
      // Retirement is recognised only by the _RET suffix of the enum name.
      if (m.getPrimarySopClass() != null && m.storable)
        if (!m.name().endsWith("_RET")) // ignore retired modalities
          if (!list.contains(m))
            list.add(m);
    }
    // All three arrays are sized from the final list; selectableNames has one extra slot for "Any"
    // at index 0.
    storableModalities = new Modality[list.size()];
    storableNames = new String[list.size()];
    selectableNames = new String[list.size() + 1];
    selectableNames[0] = anyLabel;

    int i = 0;
    for (Modality m : list)
    {
      storableModalities[i] = m;
      storableNames[i] = m.description;
      selectableNames[i+1] = m.description;

      i++;
    }
  }

  /**
   * The preferences key for the modality.
   */
  public final static String modalityKey = "modality";

  static final boolean enabled = true;

  /**
   * The preferences key for whether the user should always be asked for the modality.
   */
  private final static String alwaysAskKey = "modalityAlwaysAsk";

  /**
   * Loads the stored modality for this system.
   * If the modality has never been stored, it returns the current default modality.
   *
   * @return the loaded modality.
   * @see #storeModality(Modality)
   */
  public static Modality loadStoredModality()
  {
    // get our modality ...
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
    // Falls back to the default when the stored value is not recognised by forName.
    Modality modality = defaultModality;
    try
    {
      // The stored value is a code written by storeModality; when nothing is stored, the default's
      // enum name is used, which forName also accepts. A shared code reloads as the first matching
      // constant: ENHANCED_MAGNETIC_RESONANCE is stored as "MR" and reloads as MAGNETIC_RESONANCE.
      modality = forName(prefs.get(modalityKey, Modality.defaultModality.name()));
    }
    catch (InvalidArgumentException ignored)
    {
    }
    return modality;
  }

  /**
   * Stores the modality for this system.
   *
   * @param modality the modality to store.
   * @see #loadStoredModality()
   * @see #forName(String)
   * @see #toString()
   */
  public static void storeModality(Modality modality)
  {
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
    // Writes the code, not the enum name; a null modality throws here.
    prefs.put(modalityKey, modality.toString());
  }

  /**
   * Decides if we should always ask the user for the modality.
   *
   * @return true if we should always ask the user for the modality.
   * @see #setAlwaysAsk(boolean)
   */
  public static boolean isAlwaysAsk()
  {
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
    // Defaults to true, so the dialog is shown until the preference is set to false.
    return prefs.getBoolean(alwaysAskKey, true);
  }

  /**
   * Sets whether we should always ask the user for the modality.
   *
   * @param alwaysAsk true if we should always ask the user for the modality.
   * @see #isAlwaysAsk()
   */
  public static void setAlwaysAsk(boolean alwaysAsk)
  {
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
    prefs.putBoolean(alwaysAskKey, alwaysAsk);
  }

  /**
   * Gets the modality from the user preferences, asking the user to select the modality
   * if the preferences say the user should always be asked.
   *
   * @param parent the parent component (used when popping up the selection dialog).
   * @return the selected modality.
   * @throws CancelledException if the user cancels.
   */
  @SneakyThrows
  static Modality chooseModality(Component parent)
  {
    Modality modality = Modality.loadStoredModality();
    // When asking is off, the stored modality is returned without a dialog. A choice made in the
    // dialog is never stored by this method.
    if (Modality.isAlwaysAsk())
    {
      int initialIndex = 0;
      // Preselects the stored modality. If it is not in the storable list, index 0
      // (MAGNETIC_RESONANCE) is preselected.
      for (int i = 0; i < storableModalities.length; i++)
        if (storableModalities[i] == modality)
          initialIndex = i;
      // ask user to select the modality
      Object input = JOptionPane.showInputDialog(parent,
                                                 "Please select the correct imaging modality:",
                                                 "Imaging modality cannot be determined",
                                                 JOptionPane.QUESTION_MESSAGE,
                                                 null,
                                                 Modality.storableNames,
                                                 Modality.storableNames[initialIndex]);

      // The dialog returns null when closed or cancelled. @SneakyThrows lets the checked
      // CancelledException escape without a throws clause.
      if (input == null)
        throw new CancelledException("modality selection cancelled");
      // The dialog returns the chosen description, mapped back to a constant here; unique
      // descriptions make the mapping exact.
      for (Modality m : storableModalities)
        if (m.description.equals((String)input))
          return m;
    }
    // Also reached if the returned string matches no storable description.
    return modality;
  }


  /**
   * Main method - for unit testing only.
   *
   * @param args command-line arguments (ignored).
   */
  public static void main(String[] args)
  {
    System.out.println("Testing " + Modality.class.getName());

    // show the modality names and descriptions
    try
    {
      for (Modality m : values())
        System.out.println("Modality " + m.name() + " -> " + m.toString());

      System.out.println("Storable imaging modalities:");
      System.out.println("<html>");
      System.out.println("<body>");
      System.out.println("<table>");
      for (Modality m : storableModalities)
      {
        System.out.println("<tr>");
        System.out.print("<td>" + m.description + " storage SOP class</td><td>");
        for (Uid uid : m.sopClassUids)
          System.out.print(uid + "<br>");
        System.out.println("</td></tr>");
      }
      System.out.println("</table>");
      System.out.println("</body>");
      System.out.println("</html>");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Only an exception while listing the modalities fails the test.
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }

    // check that we can get the modalities from the known UIDs
    for (Uid uid : Uid.getAll())
    {
      // A UID known to no modality only produces a warning; the test still reports that it passed.
      try
      {
        forSopClass(uid);
      }
      catch (InvalidArgumentException e)
      {
        System.err.println(Modality.class.getSimpleName() + ": WARNING: " + e.getMessage());
      }
    }
    System.out.println(Modality.class.getName() + ": *** PASSED ***");
  }

}
