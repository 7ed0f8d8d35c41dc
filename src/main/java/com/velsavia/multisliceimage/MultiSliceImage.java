package com.velsavia.multisliceimage;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DicomDictionary;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Vendor;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelOp;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * An abstract base class for writable multi-slice images whose pixels are held either in memory or in a
 * random-access file.
 */
public abstract class MultiSliceImage implements WritableImage, AutoCloseable, Cloneable
{
    /** The preference node name. */
    static final String PREFERENCES_NODE_NAME = "/com/velsavia/multisliceimage";

    public static final String PATIENT_NAME_NAME = "Patient_Name";
    public static final String PATIENT_ID_NAME = "Patient_ID";
    public static final String BIRTH_DATE_NAME = "Patient_Birth_Date";
    public static final String PATIENT_SEX_NAME = "Patient_Sex";
    public static final String STUDY_ID_NAME = "Study_ID";
    public static final String SCAN_DATE_NAME = "Scan_Date";
    /**
     * A fixed US locale keeps written dates the same whatever the host's default locale is.
     */
    private static final DateFormat SCAN_DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT,
            Locale.US);
    private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);

    /**
     * This is the key under which setModality stores the primary SOP class UID and from which
     * getModality reads it.
     */
    public static final String STORAGE_CLASS_UID_NAME = "StorageClassUID";
    public static final String MODALITY_NAME = "Modality";
    public static final String BODY_PART_NAME = "Body_Part";
    public static final String LATERALITY_NAME = "Laterality";
    public static final String PULSE_SEQUENCE_NAME = "Pulse_Sequence";
    public static final String SCANNING_SEQUENCE_NAME = "Scanning_Sequence";
    public static final String SEQUENCE_VARIANT_NAME = "Sequence_Variant";
    public static final String SERIES_NUMBER_NAME = "Series_Number";
    public static final String SERIES_DESCRIPTION_NAME = "Series_Description";

    public static final String REPETITION_TIME_NAME = "Repetition_Time";
    public static final String INVERSION_TIME_NAME = "Inversion_Time";
    public static final String ECHO_TIME_NAME = "Echo_Time";
    public static final String FLIP_ANGLE_NAME = "Flip_Angle";
    public static final String DW_B_VALUE_NAME = "DW_B_Value";
    public static final String DW_GRADIENT_VECTOR_NAME = "DW_Gradient_Vector";
    public static final String DW_B_MATRIX_NAME = "DW_B_MATRIX";

    public static final String COLOUR_MAPPING_NAME = "Colour_Mapping";
    public static final String PIXEL_X_SIZE_NAME = "pixel_x_size";
    public static final String PIXEL_Y_SIZE_NAME = "pixel_y_size";
    public static final String PIXEL_Z_SIZE_NAME = "pixel_z_size";
    public static final String TIME_BETWEEN_FRAMES_NAME = "Time_Between_Frames";

    /* Standard DICOM metadata item names */
    /* Name of the info item containing the Study Instance UID (0x0020,0x000D) DICOM element. */
    public static final String STUDY_INSTANCE_UID_NAME = "Study_Instance_UID";
    /* Name of the info item containing the Frame of Reference UID (0x0020,0x0052) DICOM element. */
    public static final String FRAME_OF_REFERENCE_UID_NAME = "Frame_Of_Reference_UID";

    /* Image Position Patient (0x0020,0x0032) DICOM element. */
    public static final String IMAGE_POSITION_PATIENT_NAME = "Image_Position_Patient_Coordinates";
    /* Image Orientation Patient (0x0020,0x0037) DICOM element. */
    public static final String IMAGE_ORIENTATION_PATIENT_NAME = "Image_Orientation_Patient_Coordinates";
    public static final String PIXEL_SPACING_NAME = "Pixel_Spacing_mm";
    public static final String PATIENT_POSITION_NAME = "Patient_Position";
    public static final String SLICE_THICKNESS_NAME = "Slice_Thickness_mm";

    public static final String INTENSITY_RESCALE_SLOPE_NAME = "Intensity_Rescale_Slope";
    public static final String INTENSITY_RESCALE_INTERCEPT_NAME = "Intensity_Rescale_Intercept";
    public static final String INTENSITY_RESCALE_UNITS_NAME = "Intensity_Rescale_Units";

    /* Audit Trail info item name */
    public static final String AUDIT_TRAIL_ACTION_TEXT = "Audit info added";

    /* reading/writing buffer size */
    static final int BUFFER_SIZE = 5120;

    /** The pixel array for images that are in memory. One of {@link #pixArray} or {@link #randomAccessFile} must
     * be null. */
    protected PixArray pixArray = null;

    /** The random access file for images that are not in memory. One of {@link #pixArray} or {@link #randomAccessFile}
     * must be null. */
    protected RandomAccessFile randomAccessFile = null;

    /** The R/W or R/O mode for this image. */
    protected String mode = "rw"; // default is to allow overwriting of image data

    /**
     * This flag is only ever set to true in this class; clone() always sets it on the copy.
     */
    private boolean modified = false;

    /** Returns whether this image has been modified. */
    public boolean isModified()
    {
        return this.modified;
    }

    /** set modified status to true only */
    public void setModified()
    {
        this.modified = true;
    }

    /**
     * The suggested file name for this image.
     */
    private String suggestedFileName = null;

    /**
     * The constructor.
     */
    protected MultiSliceImage()
    {
    }

    /**
     * Derived only from getNDim(): 2 or 3 dimensions give 0, 4 give 1 (4 - 3), 5 give 2. Fewer
     * than 2 dimensions throws, because only then is nDim - 3 below -1.
     */
    protected int getSliceDim()
    {
        int result = this.getNDim() - 3;
        if (result < -1)
            throw new IndexOutOfBoundsException("not a planar image");
        if (result == -1)
            result = 0;

        return result;
    }

    /**
     * Derived only from getNDim(): 2, 3 or 4 dimensions give 0, and 5 give 1 (5 - 4). Fewer than 2
     * dimensions throws, because nDim - 4 is below -2 only when nDim is below 2.
     */
    protected int getFrameDim()
    {
        int result = this.getNDim() - 4;
        if (result < -2)
            throw new IndexOutOfBoundsException("not a planar image");
        if (result < 0)
            result = 0;

        return result;
    }

    /**
     * Set the suggested file name for this image.
     * The image may be written to this file name.
     *
     * @param suggestedFileName the suggested file name, or null
     */
    @Override
    public void setSuggestedFileName(String suggestedFileName)
    {
        this.suggestedFileName = suggestedFileName;
    }

    /**
     * Get the suggested file name for this image.
     * The image may be written to this file name.
     * It may also be used as a default file name when the image is written to disk.
     *
     * @return the suggested file name for this image, or null if no suggestion has been made.
     */
    @Override
    public String getSuggestedFileName()
    {
        return this.suggestedFileName;
    }

    /**
     * Get the byte order of this image.
     * This may be different from the byte order of the machine this is running on.
     *
     * @return our byte order
     */
    protected abstract ByteOrder getByteOrder();

    /**
     * Get the data offset in a file where the pixel data was stored. Only useful if pixArray is actually in an
     * file on disk rather than in-memory.
     */
    protected abstract int getFileDataOffset();

    /**
     * Set the pixel X size of this image.
     *
     * @param pixelXSize the new pixel X size, in mm.
     * @throws IOException in case an I/O error occurred.
     */
    public abstract void setPixelXSize(float pixelXSize) throws IOException;

    /**
     * Set the pixel Y size of this image.
     *
     * @param pixelYSize the new pixel Y size, in mm.
     * @throws IOException in case an I/O error occurred.
     */
    public abstract void setPixelYSize(float pixelYSize) throws IOException;

    /**
     * Set the pixel Z size of this image.
     *
     * @param pixelZSize the new pixel Z size, in mm.
     * @throws IOException in case an I/O error occurred.
     */
    public abstract void setPixelZSize(float pixelZSize) throws IOException;

    /**
     * Set the time between frames of this image.
     *
     * @param timeBetweenFrames the new time between frames.
     * @throws IOException in case an I/O error occurred.
     */
    public abstract void setTimeBetweenFrames(float timeBetweenFrames) throws IOException;

    /**
     * Set the location (orientation and position) information of the image.
     *
     * @param orientation The orientation of the image, as unit vectors defining the image axes
     *                    relative to the anatomical (patient) axes.
     * @param position    The position of the first voxel of the first slice of the image, in mm.
     * @param updateWorld whether to also update the world coordinate mapping.
     * @throws IOException in case an I/O error occurred.
     */
    @Override
    public abstract void setImageOrientationPositionPatient(Vector3f[] orientation, Point3f position,
                                                            boolean updateWorld)
            throws IOException;

    @Override
    public MostLikePlane getMostLikePlane()
    {
        return MostLikePlane.getInstance(this.getImageOrientationPatient());
    }

    /**
     * Set the orientation information of the image.
     *
     * @param orientation     The orientation of the image.
     * @param orientationType an integer qualifier passed to the implementation.
     */
    @Override
    public abstract void setImageOrientationPatient(Vector3f[] orientation, int orientationType);


    /**
     * Returns OTHER when the image is not an InfoStorer or the lookup rejects its arguments.
     * Either info item may be missing, in which case null is passed in its place.
     */
    @Override
    public Modality getModality()
    {
        Modality result = Modality.OTHER;

        if (this instanceof InfoStorer)
        {
            InfoStorer is = (InfoStorer) this;
            try
            {
                Uid storageClassUID = null;
                try
                {
                    storageClassUID = Uid.fromString(is.getInfo(MultiSliceImage.STORAGE_CLASS_UID_NAME), false);
                }
                catch (InfoNotFoundException e)
                {
                    // ignore
                }

                String modalityStr = null;
                try
                {
                    modalityStr = is.getInfo(MultiSliceImage.MODALITY_NAME);
                }
                catch (InfoNotFoundException e)
                {
                    // ignore
                }

                result = Modality.forSopClassAndName(storageClassUID, modalityStr);
            }
            catch (InvalidArgumentException e)
            {
                // leave at default value of other
            }
        }

        return result;
    }

    /**
     * Does nothing for images that are not InfoStorers. The UID is written before the modality
     * name, so an IOException from the second put leaves the UID updated but the name unchanged.
     */
    @Override
    public void setModality(Modality modality)
            throws IOException
    {
        if (this instanceof InfoStorer)
        {
            InfoStorer is = (InfoStorer) this;
            is.putInfo(MultiSliceImage.STORAGE_CLASS_UID_NAME, modality.getPrimarySopClass().toString());
            is.putInfo(MultiSliceImage.MODALITY_NAME, modality.toString());
        }
    }

    /**
     * Looks first under FRAME_OF_REFERENCE_UID_NAME, then under the DICOM dictionary name of the
     * Frame of Reference tag. Returns null if neither item is present or the image is not an
     * InfoStorer.
     */
    @Override
    public Uid getFrameOfReferenceUID()
    {
        Uid result = null;

        if (this instanceof InfoStorer)
        {
            InfoStorer is = (InfoStorer) this;
            try
            {
                result = Uid.fromString(is.getInfo(MultiSliceImage.FRAME_OF_REFERENCE_UID_NAME),
                        "Frame of Reference UID", true);
            }
            catch (InfoNotFoundException e)
            {
                // search the DICOM info items - this may be a DicomImage
                try
                {
                    result = Uid.fromString(is.getInfo(DicomDictionary.forManufacturer(Vendor.DICOM)
                                    .findEntry(AttributeTag.FRAME_OF_REFERENCE_UID).toString()),
                            "Frame of Reference UID", true);
                }
                catch (InfoNotFoundException e1)
                {
                    // ignore - the FoR won't be added as an info item
                }
                catch (NoSuchElementException e1)
                {
                    // A missing dictionary entry is reported only when assertions are enabled;
                    // otherwise the result stays null.
                    assert false : e1.getMessage();
                }
            }
        }

        return result;
    }

    /**
     * A null uid removes the item. I/O errors are swallowed, so the caller cannot tell whether the
     * change was stored. Images that are not InfoStorers are left unchanged.
     */
    @Override
    public void setStudyInstanceUID(Uid uid)
    {
        if (this instanceof InfoStorer)
        {
            InfoStorer is = (InfoStorer) this;
            try
            {
                if (uid == null)
                    is.removeInfo(MultiSliceImage.STUDY_INSTANCE_UID_NAME);
                else
                    is.putInfo(MultiSliceImage.STUDY_INSTANCE_UID_NAME, uid.toString());
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }

    /**
     * Same rules as setStudyInstanceUID: null removes the item, I/O errors are swallowed, and
     * images that are not InfoStorers are ignored.
     */
    @Override
    public void setFrameOfReferenceUID(Uid uid)
    {
        if (this instanceof InfoStorer)
        {
            InfoStorer is = (InfoStorer) this;
            try
            {
                if (uid == null)
                    is.removeInfo(MultiSliceImage.FRAME_OF_REFERENCE_UID_NAME);
                else
                    is.putInfo(MultiSliceImage.FRAME_OF_REFERENCE_UID_NAME, uid.toString());
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }

    /**
     * Get an instance of DateFormat for writing dates.
     * It uses a standard format for all MultiSliceImages.
     *
     * @return a DataFormat
     */
    public static DateFormat getDateFormat()
    {
        // DateFormat instances are mutable and not synchronized, so each caller gets its own copy
        // rather than sharing the static one.
        return (DateFormat) DATE_FORMAT.clone();
    }


    /**
     * Get an instance of DateFormat for writing scan dates.
     * It uses a standard format for all MultiSliceImages.
     *
     * @return a DataFormat
     */
    public static DateFormat getScanDateFormat()
    {
        return (DateFormat) SCAN_DATE_FORMAT.clone();
    }

    /**
     * Get the body part recorded in the image.
     * The default action is to return null.
     * Subclasses should override this method where appropriate.
     *
     * @return the body part, or null if no body part information exists.
     */
    @Override
    public BodyPart getBodyPart()
    {
        return (BodyPart) null;
    }

    /**
     * Set the body part into the image.
     * The default action is to do nothing.
     * Subclasses should override this method where appropriate.
     *
     * @param bodyPart the new bodyPart.
     */
    @Override
    public void setBodyPart(BodyPart bodyPart)
            throws IOException
    {
    }

    /**
     * Get the laterality recorded in the image.
     * The default action is to return BOTH.
     * Subclasses should override this method where appropriate.
     *
     * @return the side of the body to which this image applies.
     */
    @Override
    public Laterality getLaterality()
    {
        return Laterality.BOTH;
    }

    /**
     * Set the laterality into the image.
     * The default action is to do nothing.
     * Subclasses should override this method where appropriate.
     *
     * @param laterality the new laterality.
     */
    @Override
    public void setLaterality(Laterality laterality)
            throws IOException
    {
    }

    /*
     * N-D access routines
     */

    /**
     * Get the pixel array of the entire image.
     *
     * @return the pixel array.
     */
    @Override
    public Object getPix()
    {
        return getPix(false);
    }

    /**
     * Get the pixel array of the entire image.
     *
     * @param reorient if true, then re-orient the pixel array to radiological convention.
     * @return the pixel array.
     */
    @Override
    public Object getPix(boolean reorient)
    {
        // Reads the full extent: low is 0 and high is dims[i]-1 on every axis. For example, dims
        // {256,256,20} give high {255,255,19}. Reorientation then works in place on the freshly
        // read array.
        int nDims = this.getNDim();
        int[] dims = this.getDims();

        // we need low and high index values
        int[] low = new int[nDims];
        int[] high = new int[nDims];
        for (int i = 0; i < nDims; i++)
        {
            low[i] = 0;
            high[i] = dims[i] - 1;
        }

        Object result = getPix(null, low, high);

        // if necessary, reorient the pixels
        if (reorient)
            ImageUtils.reorientRadiological(this, result);

        return result;
    }

    /**
     * Get the pixel array for a particular region of the image.
     * It is equivalent to calling <code>getPix(null, low, high)</code>.
     *
     * @param low  List of n low limiting indices, where n is the dimensionality.
     *             The length of this array must therefore be n.
     * @param high List of n high limiting indices, where n is the dimensionality.
     *             The length of this array must therefore be n.
     *             Each value must be greater than or equal to the corresponding low limiting index.
     * @return the pixel array.
     */
    @Override
    public Object getPix(int[] low, int[] high)
    {
        return getPix(null, low, high);
    }

    /**
     * Get the pixel array for a particular region of the image.
     *
     * @param pix  the pixels array to use for the pixel storage, or null.
     * @param low  List of n low limiting indices, where n is the dimensionality.
     *             The length of this array must therefore be n.
     * @param high List of n high limiting indices, where n is the dimensionality.
     *             The length of this array must therefore be n.
     *             Each value must be greater than or equal to the corresponding low limiting index.
     * @return the pixel array.
     */
    @Override
    public Object getPix(Object pix,
                         int[] low,
                         int[] high)
    {
        // Indices are range-checked against the image before the low <= high check. Setting high
        // equal to low selects a single position on that axis.
        ImageUtils.checkIndices(this, low);
        ImageUtils.checkIndices(this, high);

        int nDims = this.getNDim();
        int[] dims = this.getDims();

        for (int i = 0; i < nDims; i++)
            if (high[i] < low[i])
                throw new IllegalArgumentException("invalid high index (" + high[i] + ") for dimension " + i +
                        ": must be greater than or equal to low index (" + low[i] + ")");


        // The in-memory array takes precedence if both sources are set. With neither set, the
        // pixels cannot be reached and an InternalError is raised.
        if (this.pixArray != null)
        {
            if (MultiSliceImageDebug.isOn())
                System.err.println("MSIDebug: getting pixels from in-memory MultiSliceImage datatype " +
                        this.pixArray.dataType + ".");

            return this.pixArray.getPutPix(pix, low, high, PixelOp.GET);
        } else if (this.randomAccessFile != null)
        {
            if (MultiSliceImageDebug.isOn())
            {
                System.err.println("MSIDebug: getting pixels from random-access file. " +
                        "Original MultiSliceImage has dimensions:");
                for (int i = 0; i < nDims; i++)
                    System.err.println("MSIDebug: 0.." + (dims[i] - 1));
            }
            try
            {
                return PixArray.getPutPix(pix,
                        this.randomAccessFile,
                        this.getByteOrder(),
                        this.getFileDataOffset(),
                        this.getPixelDataType(),
                        nDims,
                        dims,
                        low,
                        high,
                        PixelOp.GET);
            }
            catch (IOException e)
            {
                // I/O failures are rethrown unchecked because this override cannot declare
                // IOException. Only the message is kept, not the original exception as cause.
                throw new IllegalStateException("illegal image state: " + e.getMessage());
            }
        } else
            throw new InternalError("pixel data not accessible");
    }

    /**
     * Put the whole pixel array into the image.
     * It is equivalent to calling <code>putPix(pix, false)</code>.
     *
     * @param pix the pixel array to write.
     *            should be consistent with the image's current dimensions.
     */
    public void putPix(Object pix)
    {
        this.putPix(pix, false);
    }

    /**
     * Put the whole pixel array into the image.
     *
     * @param pix              the pixel array to write.
     *                         should be consistent with the image's current dimensions.
     * @param checkOrientation if true, then a copy of the pixel array is re-oriented to radiological
     *                         convention before it is written.
     */
    @Override
    public void putPix(Object pix, boolean checkOrientation)
    {
        int nDims = this.getNDim();
        int[] dims = this.getDims();

        // we need low and high index values
        int[] low = new int[nDims];
        int[] high = new int[nDims];
        for (int i = 0; i < nDims; i++)
        {
            low[i] = 0;
            high[i] = dims[i] - 1;
        }

        if (checkOrientation)
        {
            // The pixels are copied first so the caller's array is not reoriented in place; the
            // copy is what gets written.
            pix = this.getPixelDataType().copyPixels(pix);
            ImageUtils.reorientRadiological(this, pix);
        }

        // now put the re-oriented pixels
        this.putPix(pix, low, high);
    }

    /**
     * Put the pixel array for a particular region of the image.
     *
     * @param pix  the pixel array to write.
     * @param low  List of n low limiting indices, where n is the dimensionality.
     *             The length of this array must therefore be n.
     * @param high List of n high limiting indices, where n is the dimensionality.
     *             The length of this array must therefore be n.
     *             Each value must be greater than or equal to the corresponding low limiting index.
     */
    @Override
    public void putPix(Object pix,
                       int[] low,
                       int[] high)
    {
        // The mode is compared case-insensitively, and only "r" blocks writes. The image is marked
        // modified before the indices are validated, so a call that then throws still leaves it
        // marked.
        if (this.mode.equalsIgnoreCase("r"))
            throw new java.lang.IllegalStateException("cannot write pixel data: image was opened read-only");
        setModified();
        ImageUtils.checkIndices(this, low);
        ImageUtils.checkIndices(this, high);

        int nDims = this.getNDim();
        int[] dims = this.getDims();

        for (int i = 0; i < nDims; i++)
            if (high[i] < low[i])
                throw new IllegalArgumentException("invalid high index (" + high[i] + ") for dimension " + i +
                        ": must be greater than or equal to low index (" + low[i] + ")");

        if (this.pixArray != null)
        {
            if (MultiSliceImageDebug.isOn())
                System.err.println("MSIDebug: putting pixels to in-memory MultiSliceImage  " +
                        this.pixArray.getClass().toString() + ".");

            this.pixArray.getPutPix(pix, low, high, PixelOp.PUT);
        } else if (this.randomAccessFile != null)
        {
            if (MultiSliceImageDebug.isOn())
            {
                System.err.println("MSIDebug: putting pixels to random-access file. " +
                        "Original MultiSliceImage has dimensions:");
                for (int i = 0; i < nDims; i++)
                    System.err.println("MSIDebug: 0.." + (dims[i] - 1));
            }

            try
            {
                PixArray.getPutPix(pix,
                        this.randomAccessFile,
                        this.getByteOrder(),
                        this.getFileDataOffset(),
                        this.getPixelDataType(),
                        nDims,
                        dims,
                        low,
                        high,
                        PixelOp.PUT);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("illegal image state: " + e.getMessage());
            }
        } else
            throw new InternalError("pixel data not accessible");
    }

    /**
     * Get the pixel value for a particular pixel.
     *
     * @param indices list of n indices, where n is the dimensionality.
     *                The length of this array must therefore be n.
     */
    @Override
    public Object getPix(int[] indices)
    {
        int nDims = this.getNDim();
        int[] dims = this.getDims();

        ImageUtils.checkIndices(this, indices);

        int index = 0;
        if (this.pixArray != null)
        {
            if (MultiSliceImageDebug.isOn())
            {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < nDims; i++)
                    builder.append("[" + indices[i] + "]");
                System.err.println("MSIDebug: getting pixel " + builder.toString()
                        + " from in-memory MultiSliceImage datatype " + this.pixArray.dataType + ".");
            }

            return this.pixArray.getPutPix(null, indices, PixelOp.GET);

        } else if (this.randomAccessFile != null)
        {
            if (MultiSliceImageDebug.isOn())
            {
                String inds = "";
                for (int i = 0; i < nDims; i++)
                    inds += "[" + indices[i] + "]";
                System.err.println("MSIDebug: getting pixel " + inds + " from random access file.");
            }
            try
            {
                return PixArray.getPutPix(null,
                        indices,
                        this.randomAccessFile,
                        this.getByteOrder(),
                        this.getFileDataOffset(),
                        this.getPixelDataType(),
                        nDims,
                        dims,
                        PixelOp.GET);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("illegal image state: " + e.getMessage());
            }
        } else
            throw new InternalError("pixel data not accessible in getPix()");
    }

    /**
     * Put the pixel value for a particular pixel.
     *
     * @param indices list of n indices, where n is the dimensionality.
     *                The length of this array must therefore be n.
     */
    @Override
    public void putPix(Object pix,
                       int[] indices)
            throws IOException
    {
        // Unlike the region form, a read-only image here raises a checked IOException, and file
        // I/O errors propagate unwrapped. The modified flag is set only after the pixel has been
        // written.
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot write pixel data: image was opened read-only");
        int nDims = this.getNDim();
        int[] dims = this.getDims();

        ImageUtils.checkIndices(this, indices);

        int index = 0;
        if (this.pixArray != null)
        {
            if (MultiSliceImageDebug.isOn())
            {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < nDims; i++)
                    builder.append("[" + indices[i] + "]");
                System.err.println("MSIDebug: putting pixel " + builder.toString() + " to in-memory MultiSliceImage.");
            }

            this.pixArray.getPutPix(pix, indices, PixelOp.PUT);

        } else if (this.randomAccessFile != null)
        {
            if (MultiSliceImageDebug.isOn())
            {
                String inds = "";
                for (int i = 0; i < nDims; i++)
                    inds += "[" + indices[i] + "]";
                System.err.println("MSIDebug: putting pixel " + inds + " to random access file.");
            }
            PixArray.getPutPix(pix,
                    indices,
                    this.randomAccessFile,
                    this.getByteOrder(),
                    this.getFileDataOffset(),
                    this.getPixelDataType(),
                    nDims,
                    dims,
                    PixelOp.PUT);
        } else
            throw new InternalError("pixel data not accessible in MultiSliceImage.putPix()");

        setModified();
    }

    /**
     * Get a particular slice of the image.
     *
     * @param sliceNumber the slice number for which the pixels are wanted.
     */
    @Override
    public Object getSlice(int sliceNumber)
    {
        return getSlice(null, sliceNumber);
    }

    /**
     * Get a particular slice of the image, re-oriented to radiological convention.
     *
     * @param pix         the pixels array to use for the pixel storage, or null.
     * @param sliceNumber the slice number for which the pixels are wanted.
     * @return the pixel array.
     */
    @Override
    public Object getSlice(Object pix,
                           int sliceNumber)
    {
        // Fewer than 2 dimensions, or a non-zero slice of a 2-D image, throws; other slice numbers
        // are passed on without checking here. The result is always reoriented to radiological
        // convention, whereas in getPix() reorientation is optional.
        int nDim = this.getNDim();
        if (nDim < 2)
            throw new IndexOutOfBoundsException("can't getSlice() from a " + nDim + "-dimensional image");
        if ((nDim == 2) && (sliceNumber != 0))
            throw new IndexOutOfBoundsException("can only get slice 0 from a 2-dimensional image; requested slice was " +
                    sliceNumber);

        Object result;
        if (this.pixArray != null)
            result = this.pixArray.getPutSlice(pix, sliceNumber, PixelOp.GET);
        else if (this.randomAccessFile != null)
        {
            try
            {
                result = PixArray.getPutSlice(pix,
                        sliceNumber,
                        this.randomAccessFile,
                        this.getByteOrder(),
                        this.getFileDataOffset(),
                        this.getPixelDataType(),
                        nDim,
                        this.getDims(),
                        PixelOp.GET);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("illegal image state: " + e.getMessage());
            }
        } else
            throw new InternalError("pixel data not accessible");

        // reorient the pixels if necessary
        ImageUtils.reorientRadiological(this, result);

        return result;
    }

    /**
     * Put a particular slice back into the image.
     *
     * @param pix         the pixel array to write.
     * @param sliceNumber the slice number to write.
     */
    @Override
    public void putSlice(Object pix,
                         int sliceNumber)
    {
        // Reorients by default, matching getSlice(), which always reorients what it returns.
        putSlice(pix, sliceNumber, true);
    }

    /**
     * Put a particular slice back into the image.
     *
     * @param pix         the pixel array to write.
     * @param sliceNumber the slice number to write.
     * @param reorient    if true, then reorient a copy of the pixel array into radiological order.
     */
    void putSlice(Object pix,
                  int sliceNumber,
                  boolean reorient)
    {
        // The image is marked modified before the dimension checks, so a rejected slice number
        // still sets the flag.
        if (this.mode.equalsIgnoreCase("r"))
            throw new java.lang.IllegalStateException("cannot write pixel data: image was opened read-only");
        setModified();

        int nDim = this.getNDim();
        if (nDim < 2)
            throw new IllegalArgumentException("can't putSlice() to a " + nDim + "-dimensional image");
        if ((nDim == 2) && (sliceNumber != 0))
            throw new IllegalArgumentException("can only put slice 0 to a 2-dimensional image");

        // The pixels are copied before reorienting so the caller's array is left untouched.
        if (reorient)
        {
            pix = this.getPixelDataType().copyPixels(pix);
            ImageUtils.reorientRadiological(this, pix);
        }

        if (this.pixArray != null)
            this.pixArray.getPutSlice(pix, sliceNumber, PixelOp.PUT);
        else if (this.randomAccessFile != null)
        {
            try
            {
                PixArray.getPutSlice(pix,
                        sliceNumber,
                        this.randomAccessFile,
                        this.getByteOrder(),
                        this.getFileDataOffset(),
                        this.getPixelDataType(),
                        nDim,
                        this.getDims(),
                        PixelOp.PUT);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("illegal image state: " + e.getMessage());
            }
        } else
            throw new InternalError("pixel data not accessible");
    }

    /**
     * Set the minimum and maximum pixel values of the image.
     *
     * @param minMax the new minimum and maximum values of the image.
     * @throws InvalidImageException if the image is read-only, the array is null or has fewer than two
     *                               elements, or the values cannot be set.
     */
    public void setMinMax(int[] minMax)
            throws InvalidImageException
    {
        // The read-only check comes first; the modified flag is then set even if the array is
        // rejected. Only elements 0 and 1 are used, and any further elements are ignored.
        if (this.mode.equalsIgnoreCase("r"))
            throw new InvalidImageException("cannot set min/max: image was opened read-only");
        setModified();
        if (minMax == null)
            throw new InvalidImageException("Min/Max array is null");
        if (minMax.length < 2)
            throw new InvalidImageException("Min/Max array has only " + minMax.length + " element");
        this.setMinMax(minMax[0], minMax[1]);
    }

    /**
     * Set the minimum and maximum pixel values of the image.
     *
     * @param minVal the new minimum value of the image.
     * @param maxVal the new maximum value of the image.
     * @throws InvalidImageException in case the values cannot be set.
     */
    @Override
    public abstract void setMinMax(int minVal, int maxVal)
            throws InvalidImageException;

    /**
     * Return the ROIs belonging to this image.
     * The default implementation returns null.
     *
     * @return the list of defined ROIs, or null if no ROIs are defined.
     */
    @Override
    public List<ROI> getROIs() {
        return (List<ROI>) null;
    }

    /**
     * Override clone.
     *
     * @return a cloned MultiSliceImage.
     */
    @Override
    public MultiSliceImage clone()
    {
        // super.clone() is shallow, so the pixel storage must be replaced; sharing it would let
        // writes to the clone alter this image. A file-backed source yields an in-memory clone
        // with no file handle, so exactly one of pixArray and randomAccessFile stays set.
        try
        {
            // make a cloned object
            MultiSliceImage clone = (MultiSliceImage) super.clone();
            // the clone has no filename
            clone.suggestedFileName = null;
            // the clone is modified because it only exists in memory
            clone.setModified();

            // clone the pixArray also - it's complicated because it could be in memory or on disk
            if (this.pixArray != null)
                clone.pixArray = this.pixArray.clone();
            else if (this.randomAccessFile != null)
            {
                // read the pixels from our RandomAccessFile into an in-memory PixArray for the clone
                clone.randomAccessFile = null;
                // All pixels are read at once, so a file-backed image needs its full size in heap
                // to be cloned.
                clone.pixArray = PixArray.getInstance(this.getPixelDataType(),
                        this.randomAccessFile,
                        this.getByteOrder(),
                        this.getFileDataOffset(),
                        this.getNDim(),
                        this.getDims());
            }
            // This is reset even when this image is read-only, since the clone no longer writes to
            // the source file.
            clone.mode = "rw"; // default is to allow overwriting of pixel data

            return clone;

        }
        catch (IOException e)
        {
            // An I/O failure while reading the source file surfaces as an unchecked InternalError.
            throw new InternalError(e.getMessage());
        }
        catch (CloneNotSupportedException e)
        {
            // we should never get here
            throw new AssertionError(e);
        }

    }

    /**
     * Parse a String containing a series of values separated by "\" (backslash) characters and write them into a
     * double[].
     *
     * @param values The string containing the values.
     * @param nVals  The number of values expected.
     * @return the array of values as doubles.
     */
    protected static double[] parseMultiValuedString(String values,
                                                     int nVals)
            throws ParseException
    {
        // For example, "1.5\2\-3" with nVals 3 gives {1.5, 2.0, -3.0}. Every value but the last
        // must be followed by a backslash, and nVals must be at least 1. A missing separator, an
        // empty value, or extra values (which stay joined to the last one) all raise
        // ParseException.
        double[] result = new double[nVals];

        int ind = 0;
        int endInd = 0;

        try
        {
            for (ind = 0; ind < (nVals - 1); ind++)
            {
                endInd = values.indexOf("\\");
                if (endInd < 0)
                    throw new ParseException("couldn't parse value " + (ind + 1) + "/" + nVals +
                            " from String \"" + values + "\"", 0);
                result[ind] = Double.parseDouble(values.substring(0, endInd));
                values = values.substring(endInd + 1, values.length());
            }

            // and do last value
            ind = nVals - 1;
            if (values.length() > 0)
                result[ind] = Double.parseDouble(values);
            else
                throw new ParseException("couldn't parse value " + nVals + "/" + nVals + "(null String)", 0);
        }
        catch (NumberFormatException e)
        {
            // ind tracks the value being parsed so the message can name it. The error offset is
            // always 0.
            throw new ParseException("couldn't parse value " + (ind + 1) + "/" + nVals + " from String \""
                    + values + "\" " + e.getMessage(), 0);
        }
        return result;

    }

    /**
     * Test harness.
     * Lists the known image classes and exports the image named by the first argument as a GIF.
     *
     * @param args command-line arguments; the first is the name of the image to export.
     */
    public static void main(String[] args)
    {
        System.out.println("Testing MultiSliceImage:");

        System.out.println("Known classes are: ");
        for (Class imageClass : ImageUtils.getWritableImageClasses())
            System.out.println("  " + imageClass.getSimpleName());

        System.out.println("Preferred image class is " + ImageUtils.getPreferredImageClass().getSimpleName());

        try
        {
            // args[0] must be given; the GIF is written beside it with ".gif" appended. Pixel
            // values are mapped over the range 0 to 750 using ColourMapping.RBOW2.
            ImageUtils.export(ImageUtils.getReadableImage(args[0]), "GIF", args[0] + ".gif",
                    ColourMapping.RBOW2, 0.0, 750.0, (ComplexMode) null, 5);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Any failure exits with the unit-test failure status, so PASSED is printed only when
            // the export succeeds.
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        catch (Exception e) // getReadableImage throws InvalidImageException undeclared
        {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println("MultiSliceImage: *** PASSED ***");
    }

} // end of MultiSliceImage class
