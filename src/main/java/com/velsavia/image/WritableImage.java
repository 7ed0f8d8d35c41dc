package com.velsavia.image;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.Uid;

import java.io.IOException;
import java.util.Date;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Methods common to both DICOM and UNC writable images.
 *
 */
public interface WritableImage extends ReadableImage {
    /**
     * Returns a printable name for the image file type.
     *
     * @return a printable name for the image file type.
     */
    public abstract String getImageTypeName();

    /**
     * Appends a string describing the change to the current image audit trail.
     * <p>
     * <code>appendAuditInfo</code> is used by an image processing class to modify the audit trail of this image.
     * The info string should describe the operation being performed on the image.
     *
     * @param auditName
     * @param auditValue
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void appendAuditInfo(String auditName, String auditValue) throws IOException;

    /**
     * Sets the native colour mapping of the image.
     * <p>
     * This is a mapping from pixel intensity to a colour. This method allows it to be set explicitly.
     *
     * @param scale the native scale for the pixel data.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setNativeColourMapping(ColourMapping scale) throws IOException;

    /**
     * Sets the title of the image.
     *
     * @param title the image title.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setTitle(String title) throws IOException;

    /**
     * Sets the imaging modality of this image.
     *
     * @param modality the imaging modality, according to a controlled vocabulary.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setModality(Modality modality) throws IOException;

    /**
     * Sets the part of the body that the image was acquired from.
     *
     * @param bodyPart the part of the body that was in the image, according to a controlled vocabulary.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setBodyPart(BodyPart bodyPart) throws IOException;

    /**
     * Sets the laterality of the image.
     *
     * @param laterality     the laterality of the image, according to a controlled vocabulary.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setLaterality(Laterality laterality) throws IOException;

    /**
     * Sets the pulse sequence used to acquire the scans.
     *
     * @param ps a description of the pulse sequence on the scanner.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setPulseSequence(String ps) throws IOException;

    /**
     * Sets the type of pulse sequence used to acquire the scan.
     *
     * @param scanningSequence scanning sequence
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setScanningSequence(ScanningSequence scanningSequence) throws IOException;

    /**
     * Sets the variant of the pulse sequence used to acquire the scan.
     *
     * @param sequenceVariant sequence variant
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setSequenceVariant(SequenceVariant sequenceVariant) throws IOException;

    /**
     * Sets the flip angle of the pulse sequence used to acquire the images, in degrees.
     *
     * @param flipAngle the flip angle.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setFlipAngle(Float flipAngle) throws IOException;

    /**
     * Sets the repetition time (TR) of the pulse sequence used to acquire the images, in seconds.
     *
     * @param tr the repetition time, in seconds.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setScanTR(Float tr) throws IOException;

    /**
     * Sets the inversion time (TI) of the pulse sequence used to acquire the images, in seconds.
     *
     * @param ti the inversion time, in seconds.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setScanTI(Float ti) throws IOException;

    /**
     * Sets the echo time (TE) of the pulse sequence used to acquire the images, in seconds, for just the first echo.
     *
     * @param te the echo time, in seconds.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setScanTE(Float te) throws IOException;

    /**
     * Sets the echo time (TE) of the pulse sequence used to acquire the images, in seconds,
     * for a given echo of a multiple-echo image.
     *
     * @param te            the echo time, in seconds.
     * @param echoNumber    the echo number.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setScanTE(Float te,
                                   int echoNumber) throws IOException;

    /**
     * Sets the diffusion-weighting b-value for a single slice.
     *
     * @param b     the b-value in s/mm².
     * @param slice the slice index.
     */
    public abstract void setSliceDWbValue(float b, int slice);

    /**
     * Sets the diffusion-weighting b-value for a single frame.
     *
     * @param b     the b-value in s/mm².
     * @param frame the frame index.
     */
    public abstract void setFrameDWbValue(float b, int frame);

    /**
     * Sets the diffusion-weighting gradient vector for a single slice.
     *
     * @param dwGradientVector  the gradient vector.
     * @param slice             the slice index.
     */
    public abstract void setSliceDWGradientVector(final Vector3f dwGradientVector,
                                                  final int slice);

    /**
     * Sets the diffusion-weighting gradient vector for a single frame.
     * <p>
     * This sets the diffusion-weighting gradient for a specific frame, i.e. collection of slices,
     * acquired at the same b-value and in the same direction.</p>
     *
     * @param dwGradientVector  the gradient vector.
     * @param frame             the frame index.
     */
    public abstract void setFrameDWGradientVector(final Vector3f dwGradientVector,
                                                  final int frame);

    /**
     * Sets the b-matrix associated with a specific frame.
     *
     * @param bMatrix an array of six values, {Bxx, Bxy, Bxz, Byy, Byz, Bzz} representing the diffusion tensor b-matrix.
     * @param frame   the frame index.
     */
    public abstract void setFrameDWBMatrix(final float[] bMatrix,
                                           final int frame);

    /**
     * Sets the b-matrix associated with a single slice in the image.
     *
     * @param bMatrix an array of six values, {Bxx, Bxy, Bxz, Byy, Byz, Bzz} representing the diffusion tensor b-matrix.
     * @param slice   the slice index.
     */
    public abstract void setSliceDWBMatrix(final float[] bMatrix,
                                           final int slice);

    /**
     * Sets the name of the patient scanned in the image.
     *
     * @param name name of the patient
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setPatientName(String name) throws IOException;

    /**
     * Sets the ID of the patient scanned in the image.
     *
     * @param patientID patient ID
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setPatientID(String patientID) throws IOException;

    /**
     * Sets the patient's date of birth.
     *
     * @param dob Date of birth.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setPatientDoB(Date dob) throws IOException;

    /**
     * Sets the sex of the patient scanned in the image.
     *
     * @param patientSex sex of patient
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setPatientSex(PatientSex patientSex) throws IOException;

    /**
     * Sets the scan date of the image.
     *
     * @param date the date that the scan was acquired.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setScanDate(Date date) throws IOException;

    /**
     * Sets the patient position.
     *
     * @param patientPosition the patient position.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setPatientPosition(PatientPosition patientPosition) throws IOException;

    /**
     * Sets the Study ID for the image.
     *
     * @param studyID Study ID
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setStudyID(String studyID) throws IOException;

    /**
     * Sets the study instance UID for the image.
     *
     * @param studyInstanceUID         a study instance UID.
     */
    public abstract void setStudyInstanceUID(Uid studyInstanceUID);

    /**
     * Sets the image series number.
     *
     * @param seriesNumber the series number of this image.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setSeriesNumber(Integer seriesNumber) throws IOException;

    /**
     * Sets the series description.
     *
     * @param seriesDescription the series description.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setSeriesDescription(String seriesDescription) throws IOException;

    /**
     * Sets the units that are measured for the image.
     *
     * @param rescaleUnits the rescale units, according to a controlled vocabulary.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setRescaleUnits(RescaleUnits rescaleUnits) throws IOException;

    /**
     * Sets the intensity rescaling that has been applied to the pixel data values.
     * <p>
     * <code>stored pixel value * multiplier + offset = reconstructed pixel value</code>
     *
     * @param rescale rescale data; multiplier at index 0, offset at index 1.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setIntensityRescale(float[] rescale) throws IOException;

    /**
     * Sets the frame of reference UID.
     *
     * @param frameOfReferenceUID frame of reference UID.
     */
    public abstract void setFrameOfReferenceUID(final Uid frameOfReferenceUID);

    /**
     * Copies a single slice, supplied as an array of data, of the correct <code>PixelDataType</code> for the image
     * into the image.
     *
     * @param pix   image data, of the correct type.
     * @param slice the slice that will receive the data.
     */
    public abstract void putSlice(Object pix, int slice);

    /**
     * Copies the pixel data for the whole image, supplied as a 1D array of data of the correct
     * <code>PixelDataType</code> for the image, into the image.
     *
     * @param pix     image data.
     * @param flipped whether the image data are flipped.
     */
    public abstract void putPix(Object pix, boolean flipped);

    /**
     * Puts image data into a (multi-slice) image, starting at a specified pixel location.
     *
     * @param pix    pixel data of the correct type.
     * @param coords the coordinates of the start location.
     */
    public abstract void putPix(Object pix, int[] coords) throws IOException;

    /**
     * Puts a sub-volume of image data, supplied as a 1D array, into the image.
     *
     * @param pix         pixel data.
     * @param subVolStart the start coordinate of the sub-volume.
     * @param subVolDim   the dimensions of the sub-volume.
     */
    public abstract void putPix(Object pix,
                                int[] subVolStart,
                                int[] subVolDim);

    /**
     * Sets the pixel spacings, in millimetres.
     *
     * @param pSpacing the array of horizontal and vertical pixel spacings, in millimetres, in a <code>Float[2]</code>.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setPixelSpacing(Float[] pSpacing) throws IOException;

    /**
     * Sets the slice thickness, in millimetres.
     *
     * @param sliceThickness the slice thickness, in millimetres.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setSliceThickness(Float sliceThickness) throws IOException;

    /**
     * Sets the frame (slice) orientation, along with the position of the first frame (slice).
     *
     * @param iop           Image Orientation (Patient), as an array of Vector3f:
     *                      Vector3f[0] is the orientation vector of the first row of pixels,
     *                      Vector3f[1] is the orientation vector of the first column of pixels.
     * @param ipp           Image Position (Patient): a Point3f representing the position of the first slice.
     * @param firstSliceTop whether the first slice is the top slice.
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void setImageOrientationPositionPatient(Vector3f[] iop,
                                                            Point3f ipp,
                                                            boolean firstSliceTop) throws IOException;


    /**
     * Sets the image orientation (patient) for a specific frame.
     *
     * @param iop   Image Orientation (Patient), as an array of Vector3f:
     *              Vector3f[0] is the orientation vector of the first row of pixels,
     *              Vector3f[1] is the orientation vector of the first column of pixels.
     * @param frame the frame number to set.
     */
    public abstract void setImageOrientationPatient(Vector3f[] iop,
                                                    int frame);

    /**
     * Sets the image position (patient) for a specific slice.
     *
     * @param ipp   Image Position (Patient), as a Point3f representing the selected slice.
     * @param slice the slice number to set.
     */
    public abstract void setImagePositionPatient(Point3f ipp,
                                                 int slice);

    /**
     * Sets the pixel minimum/maximum values for this image.
     *
     * @param min Minimum voxel value in this image.
     * @param max Maximum voxel value in this image.
     */
    public abstract void setMinMax(int min, int max) throws InvalidImageException;

    /**
     * Sets a suggested filename for the image file(s).
     * <p>
     * A call to <code>setSuggestedFileName()</code> should be made prior to the first invocation of <code>write()</code>.
     *
     * @param suggestedFileName the suggested filename.
     */
    public abstract void setSuggestedFileName(String suggestedFileName);

    /**
     * Writes the image out to a file.
     *
     * @param fileName        the image file name.
     *                        See {@link #setSuggestedFileName setSuggestedFileName}.
     * @return the name of the final file(s) produced.
     * @throws InvalidImageException if the image to be written is not suitable for this format.
     * @throws IOException           if there is an error writing to the image file.
     */
    public abstract String write(String fileName) throws InvalidImageException, IOException;

    /**
     * Returns a copy of the image.
     *
     * @return a copy of this image.
     */
    @Override
    public abstract WritableImage getCopy();

    /**
     * Anonymises the image, replacing identifying information with the supplied values.
     *
     * @throws IOException if there was an error with the underlying image file.
     */
    public abstract void anonymise(String anonName,
                                   String anonID,
                                   Date anonDoB,
                                   boolean retainAge,
                                   String studyID,
                                   String accessionNumber,
                                   String studyDescription,
                                   boolean retainDates,
                                   String institutionName,
                                   String institutionAddress,
                                   String referringPhysician,
                                   String performingPhysician,
                                   String operatorName,
                                   String stationName,
                                   String deviceSerialNumber,
                                   boolean removePrivateTags) throws IOException;
}
