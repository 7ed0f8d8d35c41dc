package com.velsavia.image;

import com.velsavia.apps.algebra.AlgebraWorker;
import com.velsavia.display.DisplayableImage;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.PulseSequencePreferences;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.fourier.FitException;
import com.velsavia.fourier.IntensityCorrection;
import com.velsavia.importer.ImportedImage;
import com.velsavia.multisliceimage.Analyze.ANZException;
import com.velsavia.multisliceimage.Analyze.ANZHeader;
import com.velsavia.multisliceimage.Analyze.ANZImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PictureWriterThread;
import com.velsavia.util.Twiddler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A class with static methods associated with handling and processing
 * image data.
 */
public abstract class ImageUtils
{
    /**
     * The {@link Preferences} value name that is used
     * within this class to store the user's image format preference.
     * The stored value is the Java class name.
     */
    private static final String PREFERRED_CLASS_PREFERENCE_NAME = "preferredClass";

    /**
     * The width limit, in pixels, used when sizing the tiles of an exported image.
     */
    private static final int MAX_IMAGE_WIDTH = 2048;

    /**
     * Vector in patient LPS coordinate space, which points left (L).
     */
    private static final Vector3f LEFT_VECTOR = new Vector3f(1.0f, 0.0f, 0.0f);

    /**
     * Vector in patient LPS coordinate space, which points posterior (P).
     */
    private static final Vector3f POSTERIOR_VECTOR = new Vector3f(0.0f, 1.0f, 0.0f);

    /**
     * Vector in patient LPS coordinate space, which points superior (S).
     */
    private static final Vector3f SUPERIOR_VECTOR = new Vector3f(0.0f, 0.0f, 1.0f);

    /**
     * A list of known writable image classes.
     */
    private static final List<Class<? extends WritableImage>> KNOWN_WRITABLE_CLASSES = new ArrayList<Class<? extends WritableImage>>();

    /**
     * The preferred image class.
     */
    private static Class<? extends WritableImage> preferredClass;

    /**
     * The default class to use, if no class defined within {@link Preferences}.
     */
    public final static Class<? extends WritableImage> DEFAULT_IMAGE_CLASS = NIFTIImage.class;

    /**
     * KNOWN_WRITABLE_CLASSES lists the stored preference first, and getWritableImageClasses()
     * returns this order. The stored name is matched case-insensitively. A missing or unknown name
     * falls back to DEFAULT_IMAGE_CLASS, with DICOM listed first.
     */
    static
    {
        // initialise the list of known image classes
        final String preferredClassName = Preferences.userRoot().node("com/velsavia/image").get(PREFERRED_CLASS_PREFERENCE_NAME, DEFAULT_IMAGE_CLASS.getName());

        if (preferredClassName.equalsIgnoreCase(UNCImage.class.getName()))
        {
            preferredClass = UNCImage.class;
            KNOWN_WRITABLE_CLASSES.add(UNCImage.class);
            KNOWN_WRITABLE_CLASSES.add(Analyze75Image.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTIImage.class);
            KNOWN_WRITABLE_CLASSES.add(DCMImage.class);
        }
        else if (preferredClassName.equalsIgnoreCase(Analyze75Image.class.getName()))
        {
            preferredClass = Analyze75Image.class;
            KNOWN_WRITABLE_CLASSES.add(Analyze75Image.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTIImage.class);
            KNOWN_WRITABLE_CLASSES.add(DCMImage.class);
            KNOWN_WRITABLE_CLASSES.add(UNCImage.class);
        }
        else if (preferredClassName.equalsIgnoreCase(NIFTIImage.class.getName()))
        {
            preferredClass = NIFTIImage.class;
            KNOWN_WRITABLE_CLASSES.add(NIFTIImage.class);
            KNOWN_WRITABLE_CLASSES.add(Analyze75Image.class);
            KNOWN_WRITABLE_CLASSES.add(DCMImage.class);
            KNOWN_WRITABLE_CLASSES.add(UNCImage.class);
        }
        else if (preferredClassName.equalsIgnoreCase(DCMImage.class.getName()))
        {
            preferredClass = DCMImage.class;
            KNOWN_WRITABLE_CLASSES.add(DCMImage.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTIImage.class);
            KNOWN_WRITABLE_CLASSES.add(Analyze75Image.class);
            KNOWN_WRITABLE_CLASSES.add(UNCImage.class);
        }
        else
        {
            preferredClass = DEFAULT_IMAGE_CLASS;
            KNOWN_WRITABLE_CLASSES.add(DCMImage.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTIImage.class);
            KNOWN_WRITABLE_CLASSES.add(Analyze75Image.class);
            KNOWN_WRITABLE_CLASSES.add(UNCImage.class);
        }
    }

    /**
     * This class is not meant to be instantiated.
     */
    private ImageUtils()
    {
    }

    /**
     * Returns the preferred image class.
     *
     * @return the preferred image class.
     */
    public static Class<? extends WritableImage> getPreferredImageClass()
    {
        return preferredClass;
    } // getPreferredImageClass()

    /**
     * Saves the user's preferred image class in the {@link Preferences} backing store.
     * We can only save a known {@link WritableImage} class.
     *
     * @param preferredClass the user's preferred image class.
     */
    public static void savePreferredImageClass(final Class<? extends WritableImage> preferredClass)
    {
        // A null or unknown class is ignored silently: nothing is stored, and preferredClass is
        // unchanged.
        final Preferences prefs = Preferences.userRoot().node("com/velsavia/image");

        // check it's a known image class
        if (preferredClass != null)
        {
            for (Class<? extends WritableImage> writableClass : KNOWN_WRITABLE_CLASSES)
            {
                if (preferredClass.equals(writableClass))
                {
                    prefs.put(PREFERRED_CLASS_PREFERENCE_NAME, preferredClass.getName());
                    ImageUtils.preferredClass = preferredClass;
                    return;
                }
            } // loop over known classes
        } // if class is not null
    } // savePreferredImageClass()

    /**
     * Gets a list of classes of writable image.
     *
     * @return a list of classes of writable image.
     */
    public static List<Class<? extends WritableImage>> getWritableImageClasses()
    {
        // A fresh list is returned, so callers cannot alter the known-class list.
        final List<Class<? extends WritableImage>> returnList = new ArrayList<Class<? extends WritableImage>>();
        for (Class<? extends WritableImage> writableClass : KNOWN_WRITABLE_CLASSES)
            returnList.add(writableClass);
        return returnList;
    } // getWritableImageClasses()

    /**
     * Gets the writable image class corresponding to the supplied common name.
     * If no known class has this common name, the name is taken to be a class name.
     *
     * @param commonName        the common name of the writable image, or a class name.
     * @return the corresponding writable image class.
     * @throws ClassNotFoundException if the name is neither a known common name nor a class name.
     */
    public static Class<? extends WritableImage> getWritableImageClass(final String commonName)
        throws ClassNotFoundException
    {
        // Common names match case-insensitively, and the first match in known-class order wins.
        // Otherwise the string is loaded as a class name, which must implement WritableImage or
        // ClassCastException follows.
        for (Class<? extends WritableImage> clazz : getWritableImageClasses())
        {
            if (getWritableImageCommonName(clazz).equalsIgnoreCase(commonName))
                return clazz;
        }

        // if we get here, try to load the named class
        return ImageUtils.getWritableImageClass(Class.forName(commonName));
    } // getWritableImageClass() (String)

    /**
     * Gets the common name for the specified writable image class.
     *
     * @return the common name, as a String.
     */
    public static String getWritableImageCommonName(Class<? extends WritableImage> clazz)
    {
        try
        {
            // Each image class must have a public static no-argument getCommonName returning a
            // String. invoke(null) makes a static call, and an instance method would throw
            // NullPointerException.
            return (String)clazz.getMethod("getCommonName").invoke(null);
        }
        catch (NoSuchMethodException e)
        {
            throw new InternalError("could not getCommonName() for " +
                clazz.getName() + ": no such method");
        }
        catch (InvocationTargetException e)
        {
            throw new InternalError("couldn't getCommonName() for " +
                clazz.getName() + ": " + e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            throw new InternalError("couldn't getCommonName() for " +
                clazz.getName() + ": access violation");
        }
    } // getWritableImageCommonName()

    /**
     * Gets the {@link WritableImage} class corresponding to the supplied class.
     *
     * @param clazz     the desired writable image class, must implement {@link WritableImage},
     *                  or must be {@link ImportedImage}, if so then the preferred image class is
     *                  returned.
     * @return the supplied class, if it implements {@link WritableImage},
     * or the preferred image class, if the supplied class is {@link ImportedImage}.
     * @throws ClassCastException if the supplied class is not {@link ImportedImage} and does not
     *                            implement {@link WritableImage}.
     */
    public static Class<? extends WritableImage> getWritableImageClass(final Class clazz)
    {
        // check that class is appropriate
        if (clazz.equals(ImportedImage.class))
            return getPreferredImageClass();

        else if (!WritableImage.class.isAssignableFrom(clazz))
            throw new ClassCastException(clazz.getName() + " does not implement " + WritableImage.class.getName());

        else
            return clazz;
    } // getWritableImageClass()

    /**
     * Gets a {@link ReadableImage} from the named file, opened read-only.
     * The image format chosen is dependent on the image file.
     *
     * @param      fileName path of a file which contains an image in any recognised format.
     * @return an object which implements the {@link ReadableImage} interface.
     */
    public static ReadableImage getReadableImage(final String fileName)
    {
        return getWritableImage(fileName, "r");

    } // getReadableImage(String)

    /**
     * Gets a {@link WritableImage} from the named file, from an
     * image which can be read and written.
     * The image format chosen is dependent on the image file.
     *
     * @param fileName the name of an image file which can be read and written.
     * @return the image which represents the named file, which implements {@link WritableImage}.
     */
    public static WritableImage getWritableImage(final String fileName)
    {
        return getWritableImage(fileName, "rw");
    } // getWritableImage(String)

    /**
     * Gets a {@link ReadableImage} from the named file, from an
     * image which can be read only.
     * The image format chosen is dependent on the image file.
     *
     * @param      imageFile an image file.
     * @return an object which implements the {@link ReadableImage} interface.
     * @throws InvalidImageException if the supplied file does not represent a
     *                               recognised image file.
     */
    public static ReadableImage getReadableImage(final File imageFile)
            throws InvalidImageException
    {
        try
        {
            // The canonical path is used, and a failure to resolve it becomes
            // InvalidImageException.
            return getWritableImage(imageFile.getCanonicalPath(), "r");
        }
        catch (IOException e)
        {
            throw new InvalidImageException(e.getMessage());
        }
    } // getReadableImage(File)

    /**
     * Gets a {@link WritableImage} from the named file, from an
     * image which can be read and written.
     * The image format chosen is dependent on the image file.
     *
     * @param imageFile an image file which can be read and written.
     * @return the image which represents the named file, which implements {@link WritableImage}.
     * @throws InvalidImageException if the supplied file does not represent a
     *                               recognised image file.
     */
    public static WritableImage getWritableImage(final File imageFile)
            throws InvalidImageException
    {
        try
        {
            return getWritableImage(imageFile.getCanonicalPath(), "rw");
        }
        catch (IOException e)
        {
            throw new InvalidImageException(e.getMessage());
        }
    } // getWritableImage(File)

    /**
     * Gets a {@link WritableImage} from the named file, trying each known image format in turn.
     *
     * @param      fileName path of a file which contains an image in any recognised format.
     * @param mode the access mode, either "r" or "rw".
     * @return an object which implements the {@link WritableImage} interface.
     */
    private static WritableImage getWritableImage(final String fileName, final String mode)
    {
        // Formats are tried in a fixed order: UNC, DICOM, NIFTI, NIFTI with the extension
        // stripped, Analyze 7.5, and Analyze 7.5 stripped. The first one that opens wins. Only the
        // exceptions caught below move on to the next format; any other failure ends the search.
        // The final InvalidImageException is rethrown unchecked, so callers of the String
        // overloads can receive it without a throws clause.
        try
        {
            // first try to extract the data as a UNCImage
            try
            {
                return UNCImage.newInstance(fileName, mode);
            }
            catch (FileNotFoundException e)
            {
                ; // continue to try reading as another format
            }
            catch (IOException e)
            {
                ; // continue to try reading as another format
            }
            catch (InvalidImageException e)
            {
                ; // continue to try reading as another format
            }

            try // to get a DICOM image
            {
                final DCMImage dicomImage = DCMImage.getInstance(fileName, mode);
                dicomImage.setSuggestedFileName(fileName);
                return dicomImage;
            }
            catch (IOException e)
            {
                // continue to try reading as another format
            }
            catch (DicomException e)
            {
                // continue to try reading as another format
            }

            // NIFTI is tried before Analyze 7.5, so a header/image pair that can be read as either
            // is opened as NIFTI.
            try // to get as a NIFTI image
            {
                return new NIFTIImage(fileName, mode);
            }
            catch (IOException e)
            {
                ; // continue to try reading as another format
            }
            catch (InvalidImageException e)
            {
                ; // continue to try reading as another format
            }

            try // to get as a NIFTI image, with the extension stripped
            {
                return new NIFTIImage(NIFTIImage.stripExtension(fileName), mode);
            }
            catch (IOException e)
            {
                ; // continue to try reading as another format
            }
            catch (InvalidImageException e)
            {
                ; // continue to try reading as another format
            }

            try // to get as an Analyze 7.5 image
            {
                return new Analyze75Image(fileName, mode);
            }
            catch (IOException e)
            {
                ; // continue to try reading as another format
            }
            catch (InvalidImageException e)
            {
                ; // continue to try reading as another format
            }

            try // to get as an Analyze 7.5 image, with the extension stripped
            {
                return new Analyze75Image(Analyze75Image.stripExtension(fileName), mode);
            }
            catch (IOException e)
            {
                ; // continue to try reading as another format
            }
            catch (InvalidImageException e)
            {
                ; // continue to try reading as another format
            }

            throw new InvalidImageException((new File(fileName)).getName() + ": not a recognised image format or no such image");
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    } // getWritableImage() (String)

    /**
     * Gets a {@link WritableImage} from the given image.
     *
     * @param image an image.
     * @return a new image which contains the data and metadata from the supplied image.
     */
    public static WritableImage getWritableImage(final ReadableImage image)
    {
        return getWritableImage(image, image.getTotalNSlices());
    } // getWritableImage()

    /**
     * Gets a {@link WritableImage} from the given image.
     *
     * @param image an image.
     * @param totalNSlices the total number of slice for the returned image.
     * @return a new image which contains the data and metadata from the supplied image.
     */
    public static WritableImage getWritableImage(final ReadableImage image, final int totalNSlices)
    {
        final Class<? extends WritableImage> writableClass;
        // The output uses the input's own class if it is writable. For a displayed image, it uses
        // the class it was loaded from when that is one of the four known formats. Otherwise it
        // uses the preferred class.
        if (image instanceof WritableImage)
            writableClass = ((WritableImage)image).getClass();

        else if (image instanceof DisplayableImage)
        {
            if (WritableImage.class.isAssignableFrom(((DisplayableImage)image).getImageClass()))
            {
                final Class imageClass = ((DisplayableImage)image).getImageClass();
                if (imageClass.equals(UNCImage.class))
                    writableClass = UNCImage.class;

                else if (imageClass.equals(NIFTIImage.class))
                    writableClass = NIFTIImage.class;

                else if (imageClass.equals(Analyze75Image.class))
                    writableClass = Analyze75Image.class;

                else if (imageClass.equals(DCMImage.class))
                    writableClass = DCMImage.class;

                else
                    writableClass = getPreferredImageClass();
            }
            else
                writableClass = getPreferredImageClass();
        } // image is a DisplayableImage
        else
            writableClass = getPreferredImageClass();

        return getWritableImage(image, writableClass, totalNSlices, image.getPixelDataType());
    } // getWritableImage()

    /**
     * Gets a {@link WritableImage} from the given image.
     *
     * @param image an image.
     * @param nDim  the desired number of dimensions in the new image.
     * @param sizes an array of sizes, length <code>nDim</code>.
     * @return a new image which contains the data and metadata from the supplied image.
     */
    public static WritableImage getWritableImage(final ReadableImage image, final int nDim, final int[] sizes)
    {
        final Class<? extends WritableImage> writableClass;
        // Same class choice as getWritableImage(ReadableImage, int).
        if (image instanceof WritableImage)
            writableClass = ((WritableImage)image).getClass();

        else if (image instanceof DisplayableImage)
        {
            if (WritableImage.class.isAssignableFrom(((DisplayableImage)image).getImageClass()))
            {
                final Class imageClass = ((DisplayableImage)image).getImageClass();
                if (imageClass.equals(UNCImage.class))
                    writableClass = UNCImage.class;

                else if (imageClass.equals(NIFTIImage.class))
                    writableClass = NIFTIImage.class;

                else if (imageClass.equals(Analyze75Image.class))
                    writableClass = Analyze75Image.class;

                else if (imageClass.equals(DCMImage.class))
                    writableClass = DCMImage.class;

                else
                    writableClass = getPreferredImageClass();
            }
            else
                writableClass = getPreferredImageClass();
        } // image is a DisplayableImage
        else
            writableClass = getPreferredImageClass();

        return getWritableImage(image, writableClass, nDim, sizes, image.getPixelDataType());
    } // getWritableImage()

    /**
     * Gets a {@link WritableImage} from the given image.
     *
     * @param image an image.
     * @param imageClass the desired image class of the resultant image, should implement {@link WritableImage}.
     * @return a new image which contains the data and metadata from the supplied image.
     */
    public static WritableImage getWritableImage(final ReadableImage image,
                                                 final Class<? extends WritableImage> imageClass)
    {
        return getWritableImage(image, imageClass, image.getTotalNSlices(), image.getPixelDataType());
    } // getWritableImage()

    /**
     * Gets a {@link WritableImage} from the given image.
     *
     * @param image an image.
     * @param imageClass the desired image class of the resultant image, should implement {@link WritableImage}.
     * @param totalNSlices the desired number of slices for the resultant image.
     * @param pixelDataType the desired pixel data type for the resultant image.
     * @return a new image which contains the data and metadata from the supplied image.
     */
    public static WritableImage getWritableImage(final ReadableImage image,
                                                 final Class<? extends WritableImage> imageClass,
                                                 final int totalNSlices,
                                                 final PixelDataType pixelDataType)
    {
        // special case - need to do nothing
        if (imageClass == image.getClass() &&
            totalNSlices == image.getTotalNSlices() &&
            pixelDataType == image.getPixelDataType()) // same array type
            return ((WritableImage)image).getCopy();

        // When the slice count changes, the shape is rebuilt as 2D (one slice) or 3D, and a frame
        // axis is not kept. For example, 10 frames x 20 slices x 256 x 256 asked for 100 slices
        // becomes {100, 256, 256}.
        int nDim;
        int[] sizes;
        final int origTotalNSlices = image.getTotalNSlices();

        if (origTotalNSlices == totalNSlices)
        {
            // we have the same number of slices
            nDim = image.getNDim();
            sizes = image.getDims();
        }
        else // we have a different number of slices
        {
            final int coWidth = image.getNCols();
            final int coHeight = image.getNRows();

            if (totalNSlices == 1)
            {
                nDim = 2;
                sizes = new int[]{coHeight, coWidth};
            }
            else
            {
                nDim = 3;
                sizes = new int[]{totalNSlices, coHeight, coWidth};
            }

        } // image has different number of slices

        return ImageUtils.getWritableImage(image, imageClass, nDim, sizes, pixelDataType);
    } // getWritableImage()

    /**
     * Gets a {@link WritableImage} from the given image.
     *
     * @param image     an image.
     * @param imageClass the desired image class of the resultant image, should implement {@link WritableImage}.
     * @param pixelDataType the desired {@link PixelDataType} for the output image.
     * @param nDim the number of desired image dimensions in the output image.
     * @param sizes the image dimension sizes.
     * @return a new image which contains the data and metadata from the supplied image.
     */
    public static WritableImage getWritableImage(final ReadableImage image,
                                                 final Class<? extends WritableImage> imageClass,
                                                 final int nDim,
                                                 final int[] sizes,
                                                 final PixelDataType pixelDataType)
    {
        // sizes runs most significant first: sizes[nDim - 1] is columns and sizes[nDim - 2] is
        // rows, so nDim must be at least 2. The early-return cast holds because imageClass is a
        // WritableImage class equal to the input's runtime class.
        try
        {
            // special case - need to do nothing
            if (imageClass == image.getClass() &&
                nDim == image.getNDim() &&
                pixelDataType == image.getPixelDataType()) // same array type
            {
                // check that the size is unchanged
                final int[] imageDims = image.getDims();
                boolean sameSize = true;
                for (int dim = 0; dim < nDim; dim++)
                    if (sizes[dim] != imageDims[dim])
                        sameSize = false;

                if (sameSize)
                    return ((WritableImage)image).getCopy();
            } // special case

            final int nCols = sizes[nDim - 1];
            final int nRows = sizes[nDim - 2];
            int nSlices = 1;
            if (nDim > 2)
                nSlices = sizes[nDim - 3];
            int nFrames = 1;
            if (nDim > 3)
                nFrames = sizes[nDim - 4];
            final int origTotalNSlices = image.getTotalNSlices();
            WritableImage returnImage = null;

            if (imageClass == UNCImage.class)
            {
                // Up to four dimensions, singleton frame and slice axes are dropped; for example,
                // {1, 1, 64, 64} becomes a 2D 64 x 64 image. Above four, the sizes are used as
                // given, up to 10.
                int[] dims = new int[10];  // note max 10 dims for UNCImage
                if (nDim > 4)
                {
                    for (int dim = 0; dim < nDim; dim++)
                        dims[dim] = sizes[dim];
                    returnImage = new UNCImage(UNCPixFormat.getInstance(pixelDataType), nDim, dims);
                }
                else
                {
                    int ndimensions;
                    if (nFrames > 1)
                    {
                        ndimensions = 4;
                        dims[0] = nFrames;
                        dims[1] = nSlices;
                        dims[2] = nRows;
                        dims[3] = nCols;
                    }
                    else if (nSlices > 1)
                    {
                        ndimensions = 3;
                        dims[0] = nSlices;
                        dims[1] = nRows;
                        dims[2] = nCols;
                    }
                    else
                    {
                        ndimensions = 2;
                        dims[0] = nRows;
                        dims[1] = nCols;
                    }
                    returnImage = new UNCImage(UNCPixFormat.getInstance(pixelDataType), ndimensions, dims);
                }
            }
            else if (imageClass == Analyze75Image.class ||
                imageClass == NIFTIImage.class)
            {
                // Analyze and NIFTI take sizes least significant first, as shorts. Each size must
                // fit in a short, because the cast does not check. At most seven dimensions are
                // accepted.
                final Short[] imagArraySize = new Short[nDim];
                imagArraySize[0] = (short)nCols;
                imagArraySize[1] = (short)nRows;
                if (nDim > 2)
                {
                    imagArraySize[2] = (short)nSlices;
                    if (nDim > 3)
                    {
                        imagArraySize[3] = (short)nFrames;
                        if (nDim > 4)
                        {
                            imagArraySize[4] = (short)sizes[nDim - 5];
                            if (nDim > 5)
                            {
                                imagArraySize[5] = (short)sizes[nDim - 6];
                                if (nDim > 6)
                                {
                                    imagArraySize[6] = (short)sizes[nDim - 7];
                                    if (nDim > 7)
                                        throw new InvalidImageException("cannot create a " + nDim +
                                            "-dimensional image in " + NIFTIImage.class.getSimpleName() + " format");
                                }
                            }
                        }
                    } // if (nDim > 3)
                } // if (nDim > 2)

                final ANZPixFormat pixFormat = ANZPixFormat.getInstance(pixelDataType);
                if (imageClass == Analyze75Image.class)
                    returnImage = new Analyze75Image(pixFormat, imagArraySize);
                else
                    returnImage = new NIFTIImage(pixFormat, imagArraySize);

            } // if (imageClass == Analyze75Image.class)

            else if (imageClass == DCMImage.class)
            {
                // DICOM output holds at most frames x slices x rows x cols.
                if (nDim > 4)
                    throw new InvalidImageException("could not create a DICOM image with " +
                        nDim + " dimensions");

                try
                {
                    returnImage = new DCMImage(image,
                        nCols,
                        nRows,
                        nSlices,
                        nFrames,
                        pixelDataType);
                }
                catch (CancelledException e)
                {
                    assert false : "should not be cancellable: " + e.getMessage();
                }
            }
            else // invalid image class
                throw new InvalidImageException("cannot create a WritableImage of type " +
                    imageClass.getSimpleName());

            // pixel data types of the input and output images
            PixelDataType arrayType = image.getPixelDataType();
            final PixelDataType newArrayType = returnImage.getPixelDataType();

            // set the title
            returnImage.setTitle(image.getTitle());

            // copy the image and slice infoLists
            if ((image instanceof InfoStorer) &&
                (returnImage instanceof InfoStorer))
            {
                // set the infoList of the new image with same as old image
                InfoList infoList = ((InfoStorer)image).getInfoList();
                // Missing info lists are replaced with empty ones. Slices the output lacks are
                // skipped through the IndexOutOfBoundsException catch.
                if (infoList == null)
                    infoList = new InfoList();
                ((InfoStorer)returnImage).setInfoList(infoList);

                float[] fSliceData = null;
                for (int slice = 0; slice < origTotalNSlices; slice++)
                {
                    try
                    {
                        InfoList sliceInfoList = ((InfoStorer)image).getSliceInfoList(slice);
                        if (sliceInfoList == null)
                            sliceInfoList = new InfoList();
                        ((InfoStorer)returnImage).setSliceInfoList(sliceInfoList, slice);
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        ; // do nothing
                    }
                } // slices

            } // ok to copy overlays across

            // carry over various other header parameters
            try
            {
                final Date scanDate = image.getScanDate();
                if (scanDate != null)
                    returnImage.setScanDate(scanDate);
            }
            catch (IOException e)
            {
                ; // do nothing
            }
            final String pulseSequence = image.getPulseSequence();
            if (pulseSequence != null)
                returnImage.setPulseSequence(pulseSequence);
            final PulseSequencePreferences scanningSequence = image.getScanningSequence();
            if (scanningSequence != null)
                returnImage.setScanningSequence(scanningSequence);
            final SequenceVariant sequenceVariant = image.getSequenceVariant();
            if (sequenceVariant != null)
                returnImage.setSequenceVariant(sequenceVariant);
            final String seriesDescription = image.getSeriesDescription();
            if (seriesDescription != null)
                returnImage.setSeriesDescription(seriesDescription);
            returnImage.setScanTR(image.getScanTR());
            returnImage.setScanTE(image.getScanTE());
            returnImage.setScanTI(image.getScanTI());
            returnImage.setFlipAngle(image.getFlipAngle());

            // now we must set the frame or slice specific fields, if they are set, and if they exist
            // in the image
            int minimumNSlices = returnImage.getNSlices(); // avoid getTotalNSlices(); frames are handled in a different manner

            // Per-slice fields are copied only for indices that both images have. When the output
            // has frames, the index is a frame index, and the frame variants of the fields are
            // used.
            if (minimumNSlices > image.getNSlices())
                minimumNSlices = image.getNSlices();

            if (returnImage.getNFrames() > 1)
            {
                minimumNSlices = returnImage.getNFrames(); // avoid getTotalNFrames()

                if (minimumNSlices > image.getNFrames())
                    minimumNSlices = image.getNFrames();
            }

            // now copy over those slice parameters which are present in the input image
            try
            {
                for (int slice = 0; slice < minimumNSlices; slice++)
                {
                    returnImage.setScanTE(image.getScanTE(slice), slice);
                    {
                        if (returnImage.getNFrames() > 1) // we are dealing with dynamics
                        {
                            final Float frameDWbValue = image.getFrameDWbValue(slice);
                            if (frameDWbValue != null)
                                returnImage.setFrameDWbValue(frameDWbValue, slice);
                        }
                        else
                        {
                            final Float sliceDWbValue = image.getSliceDWbValue(slice);
                            if (sliceDWbValue != null)
                                returnImage.setSliceDWbValue(sliceDWbValue, slice);
                        }
                    }
                    {
                        if (returnImage.getNFrames() > 1) // we are dealing with dynamics
                        {
                            final Vector3f frameDWGradientVector = image.getFrameDWGradientVector(slice);
                            if (frameDWGradientVector != null)
                                returnImage.setFrameDWGradientVector(frameDWGradientVector, slice);
                        }
                        else
                        {
                            final Vector3f sliceDWGradientVector = image.getSliceDWGradientVector(slice);
                            if (sliceDWGradientVector != null)
                                returnImage.setSliceDWGradientVector(sliceDWGradientVector, slice);
                        }
                    }
                    {
                        if (returnImage.getNFrames() > 1) // we are dealing with dynamics
                        {
                            final float[] frameDWBMatrix = image.getFrameDWBMatrix(slice);
                            if (frameDWBMatrix != null)
                                returnImage.setFrameDWBMatrix(frameDWBMatrix, slice);
                        }
                        else
                        {
                            final float[] sliceDWBMatrix = image.getSliceDWBMatrix(slice);
                            if (sliceDWBMatrix != null)
                                returnImage.setSliceDWBMatrix(sliceDWBMatrix, slice);
                        }
                    }
                } // loop over slices
            }
            catch (IndexOutOfBoundsException e)
            {
                ; // do nothing if not present
            }

            // now copy over the remaining information

            final Modality modality = image.getModality();
            // Modality OTHER is not copied.
            if (modality != null && modality != Modality.OTHER)
                returnImage.setModality(modality);
            final String patientName = image.getPatientName();
            if (patientName != null)
                returnImage.setPatientName(patientName);
            final String patientID = image.getPatientID();
            if (patientID != null)
                returnImage.setPatientID(patientID);
            try
            {
                final Date patientDoB = image.getPatientDoB();
                if (patientDoB != null)
                    returnImage.setPatientDoB(patientDoB);
            }
            catch (IOException e)
            {
                ; // ignore
            }
            final PatientSex patientSex = image.getPatientSex();
            if (patientSex != null)
                returnImage.setPatientSex(patientSex);
            try
            {
                final PatientPosition patientPosition = image.getPatientPosition();
                if (patientPosition != null)
                    returnImage.setPatientPosition(patientPosition);
            }
            catch (IOException e)
            {
                ; // ignore
            }
            try
            {
                final RescaleUnits rescaleUnits = image.getRescaleUnits();
                if (rescaleUnits != null)
                    returnImage.setRescaleUnits(rescaleUnits);
            }
            catch (IOException e)
            {
                ; // ignore
            }
            try
            {
                final float[] IR = image.getIntensityRescale();
                if (IR != null)
                    returnImage.setIntensityRescale(IR);
            }
            catch (IOException e)
            {
                ; // ignore
            }

            // set the pixel spacing
            Float inPixelX = null;
            try
            {
                inPixelX = image.getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
                ; // ignore
            }
            Float inPixelY = null;
            try
            {
                inPixelY = image.getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
                ; // ignore
            }
            Float inPixelSizeZ = null;
            try
            {
                inPixelSizeZ = image.getPixelZSize();
            }
            catch (ParameterNotSetException e)
            {
                ; // ignore
            }
            Float inTimeBetweenFrames = null;
            // The frame interval is passed only for multi-frame output, and a negative value
            // becomes 0.
            if (nFrames > 1)
            {
                try
                {
                    inTimeBetweenFrames = image.getTimeBetweenFrames();
                    if (inTimeBetweenFrames != null && inTimeBetweenFrames < 0f)
                        inTimeBetweenFrames = 0f;
                }
                catch (ParameterNotSetException e)
                {
                    ; // ignore
                }
            }
            // set the slice thickness
            returnImage.setSliceThickness(image.getSliceThickness());
            // Unknown spacings stay null in this array.
            final Float[] pixelSpacing =
                {
                    inPixelX, inPixelY, inPixelSizeZ, inTimeBetweenFrames
                };
            returnImage.setPixelSpacing(pixelSpacing);
            returnImage.setFrameOfReferenceUID(image.getFrameOfReferenceUID());
            final Vector3f[] imageOrientationPatient = image.getImageOrientationPatient();
            if (imageOrientationPatient != null)
                returnImage.setImageOrientationPositionPatient(imageOrientationPatient, image.getImagePositionPatient(), false);

            try
            {
                returnImage.setNativeColourMapping(image.getNativeColourMapping());
            }
            catch (InvalidColourMappingException e)
            {
                ; // ignore - leave as unset
            }

            // now we can copy the data across

            if (image.getNCols() == nCols &&
                image.getNRows() == nRows)
            { // image width and height match - put a slice at a time
                // Pixels are copied only when the in-plane size matches; otherwise the output
                // carries metadata only. Each slice is coerced to the output pixel type.
                for (int slice = 0; slice < returnImage.getTotalNSlices() && slice < origTotalNSlices; slice++)
                {
                    final Object pixsRead = image.getSlice(slice);
                    final Object pixsConverted = arrayType.coerce(pixsRead, newArrayType, true);
                    returnImage.putSlice(pixsConverted, slice);
                } // for loop over slices
            } // slice width / height match

            return returnImage;

        } // main block
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    } // getWritableImage(ReadableImage, Class, int, int[], PixelDataType)

    /**
     * Checks whether the indices supplied to a pixel array method are valid.
     * <p>Note the indices supplied are checked against the actual dimensions of the image.
     *
     * @param image   an image.
     * @param indices an array of integers representing the indices, ordered from most significant
     *                to least significant.
     * @throws IllegalArgumentException if any of the supplied indices are invalid.
     */
    public static void checkIndices(final ReadableImage image, final int[] indices)
    {
        final int nDim = image.getNDim();  // the dimensionality of this image

        if (indices.length != nDim)
            throw new IllegalArgumentException("number of pixel indices (" + indices.length +
                ") is inappropriate for a " + nDim + "-dimensional image");

        final int[] dims = image.getDims(); // the dimensions of this image
        for (int dim = 0; dim < nDim; dim++)
        {
            if (indices[dim] < 0 || indices[dim] >= dims[dim])
                throw new IllegalArgumentException("invalid pixel index (" + indices[dim] +
                    ") for dimension " + dim + ": must be between 0 and " + (dims[dim] - 1) +
                    " inclusive");
        } // loop over dimensions

    } // checkIndices(int[])

    /**
     * Checks whether the indices supplied to a pixel array method are valid.
     * <p>Note the indices supplied are checked against the actual dimensions of the image.
     *
     * @param image   an image.
     * @param indices an array of pairs of integers representing the start and end indices,
     *                which are ordered on each dimension from most significant
     *                to least significant.
     * @throws IllegalArgumentException if any of the supplied indices are invalid.
     */
    private static void checkIndices(final ReadableImage image, final int[][] indices)
    {
        final int[] startIndices = new int[indices.length];
        final int[] endIndices = new int[indices.length];

        // get the start and end indices
        for (int i = 0; i < indices.length; i++)
        {
            if (indices[i].length != 2)
                throw new IllegalArgumentException("pixel index " + i + " is not length 2");
            startIndices[i] = indices[i][0];
            endIndices[i] = indices[i][1];
        }

        // Start and end are checked separately, and start <= end is not required here.
        checkIndices(image, startIndices);
        checkIndices(image, endIndices);
    } // checkIndices(int[][])

    /**
     * Get the total number of pixels in the given image dimensions.
     *
     * @param nDim  the image dimensionality.
     * @param sizes an array of image dimensions.
     * @return the total number of pixels in the given image dimensions.
     * The dimensions are not checked for sanity.
     * @throws IllegalArgumentException if the image is too large.
     */
    public static int getNPixels(final int nDim, final int[] sizes)
    {
        // Accepts 1 to 9 dimensions.
        if (nDim < 1 || nDim >= 10)
            throw new IllegalArgumentException("illegal image dimensionality: " + nDim);

        // The product is formed in a long so that int overflow is detected. For example, 2048 x
        // 2048 x 1024 = 4,294,967,296, which exceeds Integer.MAX_VALUE and is rejected.
        long nPixels = 1;
        for (int dim = 0; dim < nDim; dim++)
            nPixels *= sizes[dim];

        if (nPixels > Integer.MAX_VALUE)
            throw new IllegalArgumentException("image is too large (" + nPixels + " pixels )");

        return (int)nPixels;
    } // getNPixels()

    /**
     * Checks that some given min/max values are valid.
     * This method will throw an {@link InvalidImageException} if not.
     * This method does not check that the max and min values are correct for the
     * image data - it only checks that they are
     * valid for the pixel data type.
     *
     * @param min       the minimum value to test.
     * @param max       the maximum value to test.
     * @param arrayType the pixel data type.
     * @throws InvalidImageException if the values are invalid.
     */
    public static void checkMinMax(final int min, final int max, final PixelDataType arrayType)
            throws InvalidImageException
    {
        if (min > max)
            throw new InvalidImageException("invalid min / values: " + min + "; " + max);

        if (arrayType == PixelDataType.BINARY)
        {
            if (min < 0)
                throw new InvalidImageException("invalid min value (" + min + ") for " +
                    arrayType.toString() + " image");
            if (max > 1)
                throw new InvalidImageException("invalid max value (" + max + ") for " +
                    arrayType.toString() + " image");
        }
        else if (arrayType == PixelDataType.BYTE)
        {
            if (min < -128)
                throw new InvalidImageException("invalid min value (" + min + ") for " +
                    arrayType.toString() + " image");
            if (max > 127)
                throw new InvalidImageException("invalid max value (" + max + ") for " +
                    arrayType.toString() + " image");
        }
        else if (arrayType == PixelDataType.UBYTE ||
            arrayType == PixelDataType.RGB_INTERLACED ||
            arrayType == PixelDataType.RGB_BY_PLANE ||
            arrayType == PixelDataType.COLOURPACKED)
        {
            if (min < 0)
                throw new InvalidImageException("invalid min value (" + min + ") for " +
                    arrayType.toString() + " image");
            if (max > 255)
                throw new InvalidImageException("invalid max value (" + max + ") for " +
                    arrayType.toString() + " image");
        }
        else if (arrayType == PixelDataType.SHORT)
        {
            if (min < -32768)
                throw new InvalidImageException("invalid min value (" + min + ") for " +
                    arrayType.toString() + " image");
            if (max > 32767)
                throw new InvalidImageException("invalid max value (" + max + ") for " +
                    arrayType.toString() + " image");
        }
        else if (arrayType == PixelDataType.USHORT)
        {
            if (min < 0)
                throw new InvalidImageException("invalid min value (" + min + ") for " +
                    arrayType.toString() + " image");
            if (max > 65535)
                throw new InvalidImageException("invalid max value (" + max + ") for " +
                    arrayType.toString() + " image");
        }
        else if (arrayType == PixelDataType.INT || arrayType == PixelDataType.LONG)
        {
            // Any int pair already fits INT and LONG, so only min <= max applies.
            ; // no limits checked
        }
        else if (arrayType == PixelDataType.UINT)
        {
            // No upper check is needed, since an int cannot exceed the unsigned 32-bit range.
            if (min < 0)
                throw new InvalidImageException("invalid min value (" + min + ") for " +
                    arrayType.toString() + " image");
        }
        else
            throw new InvalidImageException("can't set integer minmax values for " +
                arrayType.toString() + " image");

    } // checkMinMax()

    /**
     * Check whether the supplied {@link File} is likely to be a recognised image file,
     * as judged by the {@link ImageFileFilter}.
     *
     * @param f a {@link File}.
     * @return <code>true</code> if the file is not a directory and is accepted by the image file filter.
     */
    public static boolean isImage(final File f)
    {
        return !f.isDirectory() && ImageFileFilter.INSTANCE.accept(f);
    } // isImage()

    /**
     * Checks whether an image of the given class and with the given file name exists
     * on disk.
     *
     * @param pathname   the path to a (possible) file (or group of files) representing
     *                   an image of the given class.
     * @param imageClass the class of image to check for.
     * @return <code>true</code> if an image of the given class and with the given
     * file name exists on disk.
     */
    public static boolean imageExists(final String pathname, final Class<? extends WritableImage> imageClass)
    {
        if (imageClass == UNCImage.class)
        {
            final File f = new File(pathname);
            return f.exists();
        }
        else if (imageClass == Analyze75Image.class)
            return Analyze75Image.imageExists(pathname);

        else if (imageClass == NIFTIImage.class)
            return NIFTIImage.imageExists(pathname);

        else if (imageClass == DCMImage.class)
        {
            // only the file extension is checked
            return pathname.toLowerCase().endsWith(".dcm");
        }

        return false;

    } // imageExists()

    /**
     * Deletes an image of the given class and with the given file name.
     *
     * @param pathname   the path to an image of the appropriate readable class.
     * @param imageClass the class of image to delete - not necessarily the class of image actually stored.
     * @return <code>true</code> if the image was successfully deleted, <code>false</code> otherwise.
     */
    public static boolean deleteImage(final String pathname, final Class<? extends ReadableImage> imageClass)
    {
        if (imageClass == Analyze75Image.class)
        {
            String name;
            boolean compressed = false;

            // strip off any extension
            String lowerCaseName = pathname.toLowerCase();

            // The extension is matched case-insensitively but cut from the original path, so the
            // root keeps its case. For example, Brain.HDR.GZ gives root Brain with compressed
            // true.
            if (lowerCaseName.endsWith(".hdr"))
                name = pathname.substring(0, pathname.length() - ".hdr".length());
            else if (lowerCaseName.endsWith(".hdr.gz"))
            {
                name = pathname.substring(0, pathname.length() - ".hdr.gz".length());
                compressed = true;
            }
            else if (lowerCaseName.endsWith(".img"))
                name = pathname.substring(0, pathname.length() - ".img".length());
            else if (lowerCaseName.endsWith(".img.gz"))
            {
                name = pathname.substring(0, pathname.length() - ".img.gz".length());
                compressed = true;
            }
            else
                name = pathname;

            // got the file root name, so try to delete all the related files, if they exist
            File imgFile;
            // Files that don't exist don't count as failures, so a pair that is absent altogether
            // returns true.
            boolean allDeleted = true;

            // first the img file
            if (compressed)
                imgFile = new File(name + ".img.gz");
            else
                imgFile = new File(name + ".img");

            // The lower-case extension is tried first, then the upper-case form; at most one of
            // the two is deleted.
            if (imgFile.exists())
                allDeleted &= imgFile.delete();
            else // see if it exists with uppercase extension
            {
                if (compressed)
                    imgFile = new File(name + ANZImage.COMPRESSED_UPPERCASE_EXTENSION);
                else
                    imgFile = new File(name + ANZImage.UPPERCASE_EXTENSION);

                if (imgFile.exists())
                    allDeleted &= imgFile.delete();
            }

            // Now the header file
            File headerFile;
            if (compressed)
                headerFile = new File(name + ".hdr.gz");
            else
                headerFile = new File(name + ".hdr");

            if (headerFile.exists())
                allDeleted &= headerFile.delete();
            else // see if it exists with uppercase extension
            {
                if (compressed)
                    headerFile = new File(name + ANZHeader.COMPRESSED_UPPERCASE_EXTENSION);
                else
                    headerFile = new File(name + ANZHeader.UPPERCASE_EXTENSION);

                if (headerFile.exists())
                    allDeleted &= headerFile.delete();
            }

            return allDeleted;
        } // Analyze75Image
        else if (imageClass == NIFTIImage.class)
        {
            String lowerCaseName = pathname.toLowerCase();

            // A single-file NIFTI is deleted if present; otherwise the path is handled as a
            // header/image pair.
            if (lowerCaseName.endsWith(".nii") ||
                lowerCaseName.endsWith(".nii.gz"))
            {
                File imgFile = new File(pathname);

                if (imgFile.exists())
                    return imgFile.delete();
            }

            // otherwise try to delete it as a header/image pair
            return deleteImage(pathname, Analyze75Image.class);

        } // NIFTIImage
        else if (imageClass == DCMImage.class)
        {
            // only the file extension is checked
            String lowerCaseName = pathname.toLowerCase();
            // For DICOM, only an existing path ending in .dcm is deleted; anything else returns
            // false.
            if (lowerCaseName.endsWith(".dcm"))
            {
                File dcmFile = new File(pathname);

                if (dcmFile.exists())
                    return dcmFile.delete();
            }
        } // DICOMImage
        else if (imageClass == UNCImage.class ||
            imageClass == DCMImage.class)
        {
            File imgFile = new File(pathname);

            // A missing UNC file counts as deleted.
            if (imgFile.exists())
                return imgFile.delete();
            else // doesn't exist anyway
                return true;
        } // single file

        return false;  // can't delete the image

    } // deleteImage()

    /**
     * Gets the position in patient space coordinates of the recorded image centre.
     *
     * @param image an image.
     * @return the position in patient space coordinates of the recorded image centre,
     * or <code>null</code> if the image position is not known.
     */
    public static Point3f getImageCentrePatient(final ReadableImage image)
    {
        final Point3f returnPoint;

        final Point3f firstPoint = image.getImagePositionPatient();
        if (firstPoint != null)
        {
            final Vector3f[] orientations = image.getImageOrientationPatient();
            // With fewer than three orientation vectors, the first-pixel position is returned
            // unchanged.
            if (orientations != null && orientations.length > 2)
            {
                // centre = position + (nCols - 1) / 2 pixel widths along the row + (nRows - 1) / 2
                // along the column + (nSlices - 1) / 2 along the slice axis. For example, 256
                // columns at 0.9375 mm give 127.5 x 0.9375 = 119.53 mm along the row. An unset
                // pixel size counts as one unit of the vector. returnPoint is the same object that
                // getImagePositionPatient() returned, and it is moved in place.
                returnPoint = firstPoint;
                final Vector3f xTranslate = new Vector3f(orientations[0]);
                try
                {
                    xTranslate.scale(image.getPixelXSize());
                }
                catch (ParameterNotSetException e)
                {
                }
                xTranslate.scale(((float)image.getNCols() - 1f) / 2f);
                returnPoint.add(xTranslate);
                final Vector3f yTranslate = new Vector3f(orientations[1]);
                try
                {
                    yTranslate.scale(image.getPixelYSize());
                }
                catch (ParameterNotSetException e)
                {
                }
                yTranslate.scale(((float)image.getNRows() - 1f) / 2f);
                returnPoint.add(yTranslate);
                final Vector3f zTranslate = new Vector3f(orientations[2]);
                try
                {
                    zTranslate.scale(image.getPixelZSize());
                }
                catch (ParameterNotSetException e)
                {
                }
                zTranslate.scale(((float)image.getNSlices() - 1f) / 2f);
                returnPoint.add(zTranslate);
            }
            else
                returnPoint = firstPoint;
        }
        else
            returnPoint = null;

        return returnPoint;
    } // getImageCentrePatient()

    /**
     * Flips a 2-D slice of pixels in-place so that it is drawn in radiological orientation,
     * according to the most-like plane and the orientation vectors of the image.
     *
     * @param image  an image, holding image orientation data.  A null image orientation indicates that no
     *               reorientation will be done.
     * @param pixels the pixels to flip.
     */
    public static void reorientRadiological(final ReadableImage image,
                                            final Object pixels)
    {
        // An InvalidImageException from any of these calls leaves the pixels unchanged.
        try
        {
            final MostLikePlane plane = image.getMostLikePlane();

            final Vector3f[] imageOrientation = image.getImageOrientationPatient();
            if (imageOrientation != null)
            {
                final Vector3f rowVector = imageOrientation[0];
                final Vector3f colVector = imageOrientation[1];

                final Vector3f right = new Vector3f(1.0f, 0.0f, 0.0f);
                final Vector3f posterior = new Vector3f(0.0f, 1.0f, 0.0f);
                final Vector3f superior = new Vector3f(0.0f, 0.0f, 1.0f);

                // The target display has rows running to +x for axial and coronal, and to +y for
                // sagittal. Columns run to +y for axial, and against +z for coronal and sagittal.
                // Each pixel axis pointing the other way is mirrored.
                switch (plane)
                {
                    case AXIAL:
                        if (rowVector.dot(right) < 0.0f)
                        {
                            image.getPixelDataType().flipY(pixels, image.getNCols());
                        }
                        if (colVector.dot(posterior) < 0.0f)
                        {
                            image.getPixelDataType().flipX(pixels, image.getNCols(), image.getNRows());
                        }
                        break;
                    case CORONAL:
                        if (rowVector.dot(right) < 0.0f)
                        {
                            image.getPixelDataType().flipY(pixels, image.getNCols());
                        }
                        if (colVector.dot(superior) > 0.0f)
                        {
                            image.getPixelDataType().flipX(pixels, image.getNCols(), image.getNRows());
                        }
                        break;
                    case SAGITTAL:
                        if (rowVector.dot(posterior) < 0.0f)
                        {
                            image.getPixelDataType().flipY(pixels, image.getNCols());
                        }
                        if (colVector.dot(superior) > 0.0f)
                        {
                            image.getPixelDataType().flipX(pixels, image.getNCols(), image.getNRows());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        catch (InvalidImageException e)
        {
            // ignore
        }
    } // reorientRadiological()

    /**
     * Reorient image orientation and position vectors for radiological viewing.
     * <p>
     * The orientation vectors are adjusted in-place, and the position is moved to the
     * opposite edge of the image along any axis that is reversed.
     *
     * @param orientation the image orientation vectors.
     * @param imagePositionPatient the position vector in patient space.
     * @param nCols the number of image columns.
     * @param nRows the number of image rows.
     * @param pixelXSize the pixel size in mm in the 'X' direction.
     * @param pixelYSize the pixel size in mm in the 'Y' direction.
     */
    public static void setOrientationPositionRadiological(final Vector3f[] orientation,
                                                          final Point3f imagePositionPatient,
                                                          final int nCols,
                                                          final int nRows,
                                                          final float pixelXSize,
                                                          final float pixelYSize)
    {
        final Vector3f left = new Vector3f(1.0f, 0.0f, 0.0f);
        final Vector3f posterior = new Vector3f(0.0f, 1.0f, 0.0f);
        final Vector3f superior = new Vector3f(0.0f, 0.0f, 1.0f);

        // The full-extent vectors are built before any axis is negated. After a flip the old last
        // column becomes the new first one, so the position moves (nCols - 1) pixel widths along
        // the old row direction. For example, 256 columns at 1 mm move it 255 mm.
        final Vector3f rowVector = new Vector3f(orientation[0]);
        rowVector.scale((float)(nCols - 1) * pixelXSize);
        final Vector3f colVector = new Vector3f(orientation[1]);
        colVector.scale((float)(nRows - 1) * pixelYSize);

        // Both orientation and imagePositionPatient are modified in place. Only the row and column
        // vectors can be negated; orientation[2] is never touched.
        final MostLikePlane orientationPlane = MostLikePlane.getInstance(orientation);
        switch (orientationPlane)
        {
            case AXIAL:
                if (orientation[0].dot(left) < 0.0f)
                {
                    orientation[0].scale(-1.0f);
                    imagePositionPatient.add(rowVector);
                }
                if (orientation[1].dot(posterior) < 0.0f)
                {
                    orientation[1].scale(-1.0f);
                    imagePositionPatient.add(colVector);
                } // y
                break;
            case CORONAL:
                if (orientation[0].dot(left) < 0.0f)
                {
                    orientation[0].scale(-1.0f);
                    imagePositionPatient.add(rowVector);
                }
                if (orientation[1].dot(superior) > 0.0f)
                {
                    orientation[1].scale(-1.0f);
                    imagePositionPatient.add(colVector);
                }
                break;
            case SAGITTAL:
                if (orientation[0].dot(posterior) < 0.0f)
                {
                    orientation[0].scale(-1.0f);
                    imagePositionPatient.add(rowVector);
                }
                if (orientation[1].dot(superior) > 0.0f)
                {
                    orientation[1].scale(-1.0f);
                    imagePositionPatient.add(colVector);
                }
                break;
            default:
                break;
        }
    } // setOrientationPositionRadiological()

    /**
     * Determines whether the slice direction of an image points against the
     * usual direction for its most-like plane (superior for axial, posterior for coronal
     * and left for sagittal images).
     *
     * @param image an image, which may hold image orientation data.
     * @return true if the slices are reversed.
     */
    public static boolean getSlicesAreReversed(final ReadableImage image)
    {
        final Vector3f[] imageOrientation = image.getImageOrientationPatient();
        if (imageOrientation != null &&
            imageOrientation.length > 2)
        {
            final Vector3f[] dimVector = new Vector3f[imageOrientation.length];
            // Only the slice vector is used. Reversed means it has negative z for axial, negative
            // y for coronal, or negative x for sagittal. A null orientation, fewer than three
            // vectors, or an unrecognised plane all give false.
            dimVector[2] = new Vector3f(imageOrientation[2]);

            final MostLikePlane plane = MostLikePlane.getInstance(imageOrientation);
            switch (plane)
            {
                case AXIAL:
                    if (dimVector[2].dot(new Vector3f(0.0f, 0.0f, 1.0f)) < 0.0f)
                        return true;
                    break;

                case CORONAL:
                    if (dimVector[2].dot(new Vector3f(0.0f, 1.0f, 0.0f)) < 0.0f)
                        return true;
                    break;

                case SAGITTAL:
                    if (dimVector[2].dot(new Vector3f(1.0f, 0.0f, 0.0f)) < 0.0f)
                        return true;
                    break;

                default:
                    break;
            }
        }
        return false;

    } // getSlicesAreReversed()

    /**
     * A utility method to check the position vectors of the slices of a
     * 3D image.
     * <p>
     * If the slices are evenly spaced then the pixel spacing is set accordingly.
     * If all of the slice orientation vectors agree, the orientation and position
     * of the whole image are set from the first slice.
     *
     * @param image the 3D image to work with.
     */
    public static void set3DBlockParameters(final WritableImage image)
    {
        try
        {
            final int nSlices = image.getNSlices();
            try
            {
                if (nSlices > 1)
                {
                    final Point3f firstPoint = image.getImagePositionPatient(0);
                    Point3f currentPoint = null;
                    if (firstPoint != null)
                        currentPoint = new Point3f(firstPoint);

                    final float[] displacements = null;
                    Vector3f displacement = null;

                    final Vector3f[] currentOrientation = image.getImageOrientationPatient(0);
                    if (currentPoint != null &&
                            currentOrientation != null)
                    {
                        Vector3f currentRowVector = currentOrientation[0];
                        Vector3f currentColVector = currentOrientation[1];
                        final Vector3f nextDisplacement = new Vector3f();

                        boolean fixedSpacing = true;
                        boolean sameOrientation = true;

                        // Slices without a position are skipped, and the next step is measured
                        // from the last known one.
                        for (int slice = 1; slice < nSlices; slice++)
                        {
                            // check the displacement from the previous slice
                            final Point3f nextPoint = image.getImagePositionPatient(slice);
                            if (nextPoint == null)
                                continue;

                            final Point3f off = new Point3f(nextPoint);

                            // have we a previous point displacement to compare against?
                            if (displacement == null)
                            {
                                displacement = new Vector3f();
                                displacement.sub(off, currentPoint);
                            }

                            // compare the displacement from the calculated value
                            nextDisplacement.sub(off, currentPoint);
                            // epsilonEquals compares each component separately, not the Euclidean
                            // distance.
                            if (!nextDisplacement.epsilonEquals(displacement, 0.2f))  // should be spot on within 0.2mm
                                fixedSpacing = false;
                            currentPoint = off;

                            // compare with row and col vectors
                            final Vector3f[] nextOrientation = image.getImageOrientationPatient(slice);
                            if (nextOrientation != null)
                            {
                                final Vector3f nextRowVector = new Vector3f(nextOrientation[0]);
                                final Vector3f nextColVector = new Vector3f(nextOrientation[1]);
                                // Each slice is compared with the previous slice, not with the
                                // first.
                                if (!currentRowVector.epsilonEquals(nextRowVector, 0.001f) ||
                                        !currentColVector.epsilonEquals(nextColVector, 0.001f))
                                    sameOrientation = false;
                                currentRowVector = nextRowVector;
                                currentColVector = nextColVector;
                            }
                        } // loop over slices

                        // Geometry is collapsed only when all orientations agree. The spacing is
                        // set only when the steps also agree.
                        if (sameOrientation)
                        {
                            // set the pixel spacing
                            if (fixedSpacing && nextDisplacement.length() > 0.0f)
                            {
                                // nextDisplacement holds the last step, equal to the reference
                                // within tolerance, and its length becomes the slice spacing. An
                                // unset X or Y pixel size surfaces as InvalidImageException.
                                image.setPixelSpacing(new Float[]{image.getPixelXSize(), image.getPixelYSize(), nextDisplacement.length()});
                            }

                            // make the orientation and origin the same for each slice
                            final Vector3f[] firstOrientation = image.getImageOrientationPatient(0);
                            // The slice axis is the unit step direction; with coincident positions
                            // it falls back to row x column.
                            if (nextDisplacement.length() > 0.0f)
                            {
                                nextDisplacement.normalize();
                            }
                            else if (firstOrientation != null)
                            {
                                nextDisplacement.cross(firstOrientation[0], firstOrientation[1]);
                            }
                            Point3f origin = image.getImagePositionPatient(0);
                            if (origin != null)
                                origin = new Point3f(origin);
                            if (firstOrientation != null)
                            {
                                image.setImageOrientationPositionPatient(new Vector3f[]{firstOrientation[0], firstOrientation[1], nextDisplacement},
                                        origin,
                                        false);
                            }
                        } // check for same orientation vectors
                    } // got first point and orientation
                } // more than one slice
            } // main block
            catch (ParameterNotSetException e)
            {
                throw new InvalidImageException(e.getMessage());
            }
        } // main block
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    } // set3DBlockParameters

    /**
     * Re-sample an image to a new number of samples in each of the least significant
     * (up to four) dimensions.
     * <p>
     * If a <code>samples</code> value is equal to the image dimension then
     * the image will not be re-sampled along that dimension.
     * Any <code>samples</code> value greater than the image size will
     * cause the image to be up-sampled along that dimension.
     *
     * @param image             an image.
     * @param samples           an array of integers, whose length equals <code>image.getNDim()</code>,
     *                          representing the new dimension sizes in each dimension (dimension 0 is the most
     *                          significant index).
     * @param interpolationType a {@link InterpolationType} to determine how interpolation
     *                          should be performed.
     * @param subSampleType     a {@link SubSampleType} which determines whether
     *                          sub-sampling should be done before down-sampling.
     * @param worker            a {@link MonitorWorker} object to handle cancellation.
     * @param verbose           verbose output.
     * @return a new image which contains the source image data re-sampled
     * to the new supplied image size.
     * @throws InvalidArgumentException if the
     *                                  desired re-sampled image size is not appropriate.
     */
    public static WritableImage reSample(final ReadableImage image,
                                         final int[] samples,
                                         final InterpolationType interpolationType,
                                         final SubSampleType subSampleType,
                                         final MonitorWorker worker,
                                         final boolean verbose)
            throws InvalidArgumentException
    {
        final int nDim = image.getNDim();
        final int[] dims = image.getDims();

        if (samples.length != nDim)
            throw new InvalidArgumentException("the supplied number of dimensions (" + samples.length +
                    ") is incorrect for resampling a " + nDim + "-dimensional image");

        final double[] scale = new double[nDim];
        for (int dim = 0; dim < nDim; dim++)
        {
            // Axes beyond the least significant four always keep scale 1, and their samples values
            // are not checked.
            if (dim < nDim - 4)
            { // more significant dimensions than 4D
                scale[dim] = 1.0;
            }
            else
            {
                if (samples[dim] <= 0)
                    throw new InvalidArgumentException("invalid number of samples (" + samples[dim] + ") for dimension " + dim);
                // scale is the old size over the new size. For example, 256 samples resampled to
                // 128 give 2.0 (shrink), and to 512 give 0.5 (enlarge).
                scale[dim] = (double)dims[dim] / (double)samples[dim];
            } // 2,3 or 4D image
        } // loop over dims
        return reSample(image,
                scale,
                interpolationType,
                subSampleType,
                worker,
                verbose);
    } // reSample() (enum int[])

    /**
     * Auto-resample an image.
     * <p>
     * If the image has at least <code>maxPixels</code> pixels, it is re-sampled with
     * {@link InterpolationType#LINEAR} interpolation so that the number of pixels
     * is around the supplied <code>maxPixels</code> value. The image is not re-sampled in the time dimension.
     * No dimension of the supplied image is enlarged.
     *
     * @param image          an image to work on; at most 4-dimensional.
     * @param maxPixels      the maximum number of pixels desired in the re-sampled image.
     * @param subSampleType  a {@link SubSampleType} which determines whether sub-sampling
     *                       should be done before down-sampling.
     * @param allVoxelsEqual if <code>true</code>, then the slice dimension is also re-sampled, so that
     *                       the voxels have the same size in all three spatial dimensions.
     *                       If <code>false</code>, only the in-plane dimensions are re-sampled.
     * @param verbose        verbose output.
     * @return a re-sampled version of the supplied image, or a copy of it if it is already small enough.
     * @throws InvalidImageException if the image has more than 4 dimensions.
     */
    public static WritableImage autoResample(final ReadableImage image,
                                             final int maxPixels,
                                             final SubSampleType subSampleType,
                                             final boolean allVoxelsEqual,
                                             final boolean verbose)
            throws InvalidImageException
    {
        final int nDim = image.getNDim();
        if (nDim > 4)
            throw new InvalidImageException("cannot auto-resample a " + nDim + "-dimensional image");

        final int[] dims = image.getDims();
        final int[] samples = new int[nDim];
        // An image with fewer than maxPixels pixels is copied unchanged; one with exactly
        // maxPixels is still resampled.
        for (int i = 0; i < nDim; i++)
            samples[i] = dims[i];

        // check that we don't really need to do anything
        if (getNPixels(nDim, samples) < maxPixels)
            return getWritableImage(image);

        // get the pixel spacing all set up
        float pixelX = 1f;
        try
        {
            pixelX = image.getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
        }
        float pixelY = 1f;
        try
        {
            pixelY = image.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
        }
        float pixelZ = 1f;
        try
        {
            pixelZ = image.getPixelZSize();
            // A non-positive slice spacing is replaced by 1, so it cannot zero the volume.
            if (pixelZ <= 0f)
                pixelZ = 1f;
        }
        catch (ParameterNotSetException e)
        {
        }

        // find out how big our new pixels are going to be
        int volumes = 1;
        for (int dim = 0; dim < nDim - 3; dim++)
            volumes *= samples[dim];
        // The pixel budget is shared among volumes: 10 frames with maxPixels 1,000,000 leave
        // 100,000 per volume. Frames are never reduced.
        final int maxSlicePixels = maxPixels / volumes;

        float pixelSize;
        // get the desired new pixel size
        float volume = (pixelX) * (float)samples[nDim - 1];
        if (nDim > 1)
        {
            volume *= (pixelY) * (float)samples[nDim - 2];
            if (nDim > 2 && allVoxelsEqual)
                volume *= (pixelZ) * (float)samples[nDim - 3];
        }
        int nSlices = 1;
        if (nDim > 2)
            nSlices = dims[nDim - 3];
        // pixelSize is the edge of a square, or cubic, pixel that fits the imaged area or volume
        // into the budget. Example: 512 x 512 at 0.5 mm with a budget of 65,536 gives 65,536 mm^2,
        // a pixelSize of sqrt(65536 / 65536) = 1 mm, and 256 x 256 samples. In-plane only, the
        // per-slice budget is maxSlicePixels / nSlices in integer division. If that quotient is 0,
        // the float division gives infinity and each in-plane size is clamped to 1.
        if (nDim > 2 && allVoxelsEqual)
            pixelSize = (float)Math.pow(volume / (float)maxSlicePixels, 1.0f / 3.0f);
        else
            pixelSize = (float)Math.pow(volume / (float)(maxSlicePixels / nSlices), 1.0f / 2.0f);

        // now resample where we can
        if (pixelX < pixelSize)
        {
            // Only axes with pixels finer than pixelSize are reduced, so no axis is enlarged. The
            // floor can give 0, hence the clamp to 1.
            samples[nDim - 1] = (int)Math.floor((float)samples[nDim - 1] * pixelX / pixelSize);
            if (samples[nDim - 1] <= 0)
                samples[nDim - 1] = 1;
        }
        if (nDim > 1)
        {
            if (pixelY < pixelSize)
            {
                samples[nDim - 2] = (int)Math.floor((float)samples[nDim - 2] * pixelY / pixelSize);
                if (samples[nDim - 2] <= 0)
                    samples[nDim - 2] = 1;
            }
            if (nDim > 2)
            {
                if (allVoxelsEqual)
                {
                    if (pixelZ < pixelSize)
                    {
                        samples[nDim - 3] = (int)Math.floor((float)samples[nDim - 3] * pixelZ / pixelSize);
                        if (samples[nDim - 3] <= 0)
                            samples[nDim - 3] = 1;
                    }
                }
            }
        }
        try
        {
            return reSample(image,
                    samples,
                    InterpolationType.LINEAR,
                    subSampleType,
                    (MonitorWorker)null, // no worker
                    verbose);
        }
        catch (InvalidArgumentException e)
        {
            // The samples built here are positive and of the right length, so an
            // InvalidArgumentException is not expected.
            throw new InternalError(e.getMessage());
        }
    } // autoResample()

    /**
     * Re-sample an image to the supplied new physical pixel sizes.
     *
     * @param image             an image.
     * @param pixelSizes        an array of new pixel sizes.
     *                          All dimensions must be supplied, however any dimension other than
     *                          the least significant 4 will be ignored.
     * @param interpolationType a {@link InterpolationType} to determine how interpolation
     *                          should be performed.
     * @param subSampleType     a {@link SubSampleType} which determines whether
     *                          sub-sampling should be done before down-sampling.
     * @param worker            a {@link MonitorWorker} object to handle cancellation.
     * @param verbose           verbose output.
     * @return a new image which contains the source image data re-sampled
     * to the new supplied physical pixel sizes.
     * @throws InvalidArgumentException if the desired re-sampled image pixel sizes are invalid.
     */
    public static WritableImage reSample(final ReadableImage image,
                                         final float[] pixelSizes,
                                         final InterpolationType interpolationType,
                                         final SubSampleType subSampleType,
                                         final MonitorWorker worker,
                                         final boolean verbose)
            throws InvalidArgumentException
    {
        final int nDim = image.getNDim();

        if (pixelSizes.length != nDim)
            throw new InvalidArgumentException("the supplied number of dimensions (" + pixelSizes.length +
                    ") is incorrect for resampling a " + nDim + "-dimensional image");

        for (int dim = nDim - 4; dim < image.getNDim(); dim++) // loop over least significant 4 dims
        {
            if (dim >= 0)
            {
                if (pixelSizes[dim] <= 0)
                    throw new InvalidArgumentException("invalid pixel size (" + pixelSizes[dim] + ") for dimension " + dim);
            }
        }

        // convert pixel sizes to scale factors
        final double[] scale = new double[nDim];
        for (int dim = 0; dim < nDim; dim++)
            scale[dim] = 1.0;

        try
        {
            float pixelXSize;
            if (nDim > 0)
            {
                pixelXSize = image.getPixelXSize();
                // scale is the new size over the old size, so 1 mm pixels resampled to 2 mm give
                // 2.0 (shrink). An unset or non-positive input size leaves scale at 1, and that
                // axis is not resampled.
                if (pixelXSize > 0.0f)
                    scale[nDim - 1] = pixelSizes[nDim - 1] / pixelXSize;
            }
        }
        catch (ParameterNotSetException e)
        {
        }

        try
        {
            float pixelYSize;
            if (nDim > 1)
            {
                pixelYSize = image.getPixelYSize();
                if (pixelYSize > 0.0f)
                    scale[nDim - 2] = pixelSizes[nDim - 2] / pixelYSize;
            }
        }
        catch (ParameterNotSetException e)
        {
        }

        try
        {
            float pixelZSize;
            if (nDim > 2)
            {
                pixelZSize = image.getPixelZSize();
                if (pixelZSize > 0.0f)
                    scale[nDim - 3] = pixelSizes[nDim - 3] / pixelZSize;
            }
        }
        catch (ParameterNotSetException e)
        {
        }

        try
        {
            float timeBetweenFrames;
            if (nDim > 3)
            {
                timeBetweenFrames = image.getTimeBetweenFrames();
                // For the time axis, the "pixel size" is the frame interval.
                if (timeBetweenFrames > 0.0f)
                    scale[nDim - 4] = pixelSizes[nDim - 4] / timeBetweenFrames;
            }
        }
        catch (ParameterNotSetException e)
        {
        }

        return reSample(image,
                scale,
                interpolationType,
                subSampleType,
                worker,
                verbose);

    } // reSample() (physical pixel sizes)

    /**
     * Re-sample an image in any of its least significant (up to four) dimensions.
     * <p>
     * The factor by which to scale each dimension is determined by the
     * scale[] array.  If the scale[] value is less than one, then the
     * image along the corresponding dimension is <i>enlarged</i>.
     * If greater than one, then the image is <i>shrunk</i>.
     *
     * @param image             an image.
     * @param scale             an array of re-sampling scale factors, one for each dimension.
     * @param interpolationType a {@link InterpolationType} to determine how interpolation
     *                          should be performed.
     * @param subSampleType     a {@link SubSampleType} which determines whether
     *                          sub-sampling should be done before down-sampling.
     * @param worker            a {@link MonitorWorker} object to handle cancellation.
     * @param verbose           verbose output.
     * @return a new image which contains the re-sampled source image data.
     */
    private static WritableImage reSample(final ReadableImage image,
                                          final double[] scale,
                                          final InterpolationType interpolationType,
                                          final SubSampleType subSampleType,
                                          final MonitorWorker worker,
                                          final boolean verbose)
    {
        try
        {
            ReadableImage inImage = null;
            WritableImage outImage = null;
            final int nDim = image.getNDim();

            try
            {
                // Axes are resampled one at a time, from columns outward. Each pass reads the
                // previous pass's output, and only the least significant four axes are ever
                // touched.
                for (int dim = nDim - 1; dim >= 0; dim--)
                {
                    if (dim >= nDim - 4)
                    {
                        if (scale[dim] != 1.0) // don't waste a resample
                        {
                            if (verbose)
                                System.out.print("Resampling dimension " + dim + ": ");

                            // for SINC_IN_PLANE_LINEAR_OTHERWISE, use sinc interpolation in-plane
                            // and linear interpolation along the other dimensions
                            InterpolationType type = interpolationType;
                            if (interpolationType == InterpolationType.SINC_IN_PLANE_LINEAR_OTHERWISE)
                            {
                                // In a 2D image every axis counts as in-plane, so SINC is used
                                // throughout.
                                if (nDim > 2 && dim < nDim - 2) // if we have at least 3D and this is not plane data
                                    type = InterpolationType.LINEAR;
                                else
                                    type = InterpolationType.SINC;
                            }

                            inImage = outImage;

                            if (inImage == null)
                                inImage = image;

                            outImage = reSample1D(inImage,
                                    dim,
                                    scale[dim],
                                    type,
                                    subSampleType,
                                    worker,
                                    verbose);

                        } // scale factor is not one - we need to step through this dimension
                    } // one of our least significant dims (if any) - need to re-sample this
                } // loop over dims

                // When every scale is 1.0, no pass runs and a plain copy is returned.
                if (outImage == null)
                    outImage = ImageUtils.getWritableImage(image);

                // set the title
                final String title = image.getTitle().trim();
                if (title == null)
                    outImage.setTitle("(resampled)");
                else
                    outImage.setTitle(title + " (resampled)");

                return outImage;
            }
            catch (OutOfMemoryError e)
            {
                // Running out of memory in any pass is reported as InvalidImageException, which is
                // rethrown unchecked.
                throw new InvalidImageException("not enough memory to resample");
            }
            catch (IOException e)
            {
                throw new InternalError(e.getMessage());
            }
        } // main block
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    } // reSample() (double[])

    /**
     * Re-sample an image in the specified dimension.
     * <p>
     * If the scale value is less than one, then the
     * image along the dimension is <i>enlarged</i>.
     * If greater than one, then the image is <i>shrunk</i>.
     * The output image has the same {@link PixelDataType} as the input image.
     *
     * @param image             an image.
     * @param dim               the dimension along which to re-sample the image, e.g.
     *                          if <tt>image</tt> is a 4D image then 0 would refer to
     *                          the time dimension and 3 the X (column) dimension.
     * @param scale             the scale factor for the specified dimension.
     * @param interpolationType a {@link InterpolationType} to determine how interpolation
     *                          should be performed.
     * @param subSampleType     a {@link SubSampleType} which determines whether
     *                          sub-sampling should be done before down-sampling.
     * @param worker            a {@link MonitorWorker} to handle cancellation.
     * @param verbose           additional progress messages to be written to standard output.
     * @return a new image with the image data re-sampled along the specified dimension.
     */
    private static WritableImage reSample1D(final ReadableImage image,
                                            final int dim,
                                            final double scale,
                                            final InterpolationType interpolationType,
                                            final SubSampleType subSampleType,
                                            final MonitorWorker worker,
                                            final boolean verbose)
    {
        try
        {
            final PixelDataType pixelDataType = image.getPixelDataType();
            WritableImage outImage;
            final int nDim = image.getNDim();
            int outNDim = nDim;

            final int[] inDims = image.getDims();   // the size of this image
            int[] outDims = image.getDims();

            // create the new image - same pixel data type

            final int outLength = (int)Math.ceil((double)inDims[dim] / scale);
            // outLength is the input length divided by scale, rounded up. For example, 256 samples
            // at scale 3.0 give ceil(85.33) = 86, and scale 0.5 turns 256 into 512.
            outDims[dim] = outLength;

            // drop a most significant dimension that is reduced to a single sample
            if (dim == 0 &&
                    outDims[0] == 1)
            {
                // A most significant axis reduced to one sample is removed; for example, a 4D
                // series resampled to one frame becomes 3D. From here on, the out* index arrays
                // are one element shorter than the input ones.
                outNDim--;
                final int[] tmpDims = new int[outNDim];
                for (int i = 0; i < outNDim; i++)
                    tmpDims[i] = outDims[i + 1];
                outDims = tmpDims;
            }

            final Point3f imagePositionPatient = image.getImagePositionPatient();
            final Vector3f[] imageOrientationPatient = image.getImageOrientationPatient();

            outImage = null;

            final Class<? extends WritableImage> imageClass;
            // An input that is not writable is written in the preferred format.
            if (image instanceof WritableImage)
                imageClass = ((WritableImage)image).getClass();
            else
                imageClass = getPreferredImageClass();

            if (imageClass == UNCImage.class)
            {
                try
                {
                    outImage = new UNCImage(UNCPixFormat.getInstance(pixelDataType),
                            outNDim,
                            outDims);
                }
                catch (UNCException e)
                {
                    throw new InvalidImageException(e.getMessage());
                }
            } // UNC image
            else if (imageClass == Analyze75Image.class ||
                    imageClass == NIFTIImage.class)
            {
                try
                {
                    for (int i = 0; i < outNDim; i++)
                    {
                        // Sizes above Short.MAX_VALUE (32767) are rejected, because the Analyze
                        // and NIFTI constructors take short sizes.
                        if (outDims[i] > (int)Short.MAX_VALUE)
                            throw new InvalidImageException("an Analyze image cannot have " + outDims[i] +
                                    " samples (max=" + (int)Short.MAX_VALUE + ")"); // cannot have an image dimension size
                        // greater than this in NIFTI format
                    } // test image sizes
                    if (imageClass == Analyze75Image.class)
                    {
                        short outCols = (short)outDims[outNDim - 1];
                        short outRows = 1;
                        short outSlices = 1;
                        short outFrames = 1;
                        if (outNDim > 1)
                            outRows = (short)outDims[outNDim - 2];
                        if (outNDim > 2)
                            outSlices = (short)outDims[outNDim - 3];
                        if (outNDim > 3)
                            outFrames = (short)outDims[outNDim - 4];
                        outImage = new Analyze75Image(outCols, outRows, outSlices, outFrames, ANZPixFormat.getInstance(pixelDataType));
                    }
                    else if (imageClass == NIFTIImage.class)
                    {
                        final Short[] outDimsShort = new Short[outNDim];
                        // NIFTI takes sizes least significant first, so the order is reversed:
                        // {slices, rows, cols} becomes {cols, rows, slices}.
                        for (int i = 0; i < outNDim; i++)
                            outDimsShort[outNDim - i - 1] = (short)outDims[i];
                        outImage = new NIFTIImage(ANZPixFormat.getInstance(pixelDataType),
                                outDimsShort);
                    }
                    else
                        throw new InternalError("can't resample a " + image.getClass().getSimpleName() + " image: not implemented");
                } // try
                catch (ANZException e)
                {
                    throw new InvalidImageException(e.getMessage());
                }

            }
            else if (imageClass == DCMImage.class)
            {
                // find out some info on the image size
                int outCols = outDims[outNDim - 1];
                short outRows = 1;
                short outSlices = 1;
                short outFrames = 1;
                if (outNDim > 1)
                    outRows = (short)outDims[outNDim - 2];
                if (outNDim > 2)
                    outSlices = (short)outDims[outNDim - 3];
                if (outNDim > 3)
                    outFrames = (short)outDims[outNDim - 4];
                if (outNDim > 4)
                    throw new InvalidArgumentException("could not create a DICOM image with " +
                            outNDim + " dimensions");

                try
                {
                    // now create the resampled image
                    outImage = new DCMImage(image,
                            outCols,
                            outRows,
                            outSlices,
                            outFrames,
                            image.getPixelDataType());
                }
                catch (CancelledException e)
                {
                    assert (false) : e.getMessage();
                }

            }
            else
                throw new InvalidImageException("cannot resample a " +
                        imageClass.getSimpleName() + " image (unimplemented)");

            // set pixel size
            float inPixelXSize = 1f;
            // Unknown pixel sizes and frame interval default to 1, so the new spacing is still
            // scale times the old one. A negative frame interval is treated as 0.
            float inPixelYSize = 1f;
            float inPixelZSize = 1f;
            float inTimeBetweenFrames = 1f;
            try
            {
                inPixelXSize = image.getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
            }
            try
            {
                inPixelYSize = image.getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
            }
            try
            {
                inPixelZSize = image.getPixelZSize();
            }
            catch (ParameterNotSetException e)
            {
            }
            try
            {
                inTimeBetweenFrames = image.getTimeBetweenFrames();
                if (inTimeBetweenFrames < 0.0f)
                    inTimeBetweenFrames = 0f;
            }
            catch (ParameterNotSetException e)
            {
            }

            // copy over the InfoLists
            if ((image instanceof InfoStorer) &&
                    (outImage instanceof InfoStorer))
            {

                ((InfoStorer)outImage).setInfoList(((InfoStorer)image).getInfoList());

                if (outNDim == nDim)
                { // each axis in the output image maps to the corresponding one in the input image
                    // Info lists are copied only for the first four axes, and only where an axis
                    // kept its length.
                    for (int axis = 0; axis < outNDim && axis < 4; axis++)
                    {
                        if (inDims[axis] == outDims[axis])
                        {
                            for (int index = 0; index < inDims[axis]; index++)
                            {
                                try
                                {
                                    ((InfoStorer)outImage).setInfoList(((InfoStorer)image).getInfoList(axis, index), axis, index);
                                }
                                catch (IndexOutOfBoundsException e)
                                {
                                    ; // do nothing if out of range
                                }
                            }
                        }
                    } // loop over axes
                } // same number of dimensions

            } // ok to set InfoList and Info stuff for images

            final int[] topInLeft = new int[nDim];
            final int[] bottomInRight = new int[nDim];
            final int[] newTopInLeft = new int[outNDim];
            final int[] newBottomInRight = new int[outNDim];
            Object pixels = null;
            Object outPixels = null;

            Twiddler twiddler = null; // twiddler to display if in verbose mode

            if (verbose)
                twiddler = new Twiddler();
            try
            {
                // get the image dimensions in the most useful format for doing this
                topInLeft[dim] = 0;
                bottomInRight[dim] = inDims[dim] - 1;
                newTopInLeft[dim] = 0;
                newBottomInRight[dim] = outLength - 1;
                if (dim == nDim - 1)
                {
                    int dimProduct = 1;
                    for (int i = 0; i < nDim - 1; i++)
                    {
                        dimProduct *= inDims[i];
                        bottomInRight[i] = 0;
                        topInLeft[i] = 0;
                    }
                    for (int i = 0; i < outNDim - 1; i++)
                    {
                        newBottomInRight[i] = 0;
                        newTopInLeft[i] = 0;
                    }
                    if (worker != null)
                        worker.setAction("Resampling rows", 0, dimProduct - 1);

                    // Each iteration reads one full line along the resampled axis, with all other
                    // indices pinned. It resamples that line and writes it out, and the index
                    // arrays then advance like an odometer. The pixels and outPixels buffers are
                    // passed back in on each call.
                    for (int row = 0; row < dimProduct; row++)
                    {
                        // Cancellation is only noticed at these 100-line boundaries.
                        if (row % 100 == 0)
                        {
                            if (verbose)
                                twiddler.twiddle();
                            if (worker != null)
                                worker.checkCancelled(row);
                        }
                        pixels = image.getPix(pixels, topInLeft, bottomInRight);

                        outPixels = pixelDataType.resample(scale,
                                pixels,
                                outPixels,
                                interpolationType,
                                subSampleType);

                        outImage.putPix(outPixels,
                                newTopInLeft,
                                newBottomInRight);
                        topInLeft[nDim - 2]++;
                        bottomInRight[nDim - 2]++;
                        newTopInLeft[outNDim - 2]++;
                        newBottomInRight[outNDim - 2]++;
                        for (int i = nDim - 2; i > 0; i--)
                        {
                            if (topInLeft[i] >= inDims[i])
                            {
                                topInLeft[i] = 0;
                                topInLeft[i - 1]++;
                                newTopInLeft[i] = 0;
                                newTopInLeft[i - 1]++;
                                bottomInRight[i - 1] = topInLeft[i - 1];
                                newBottomInRight[i - 1] = topInLeft[i - 1];
                            }
                            bottomInRight[i] = topInLeft[i];
                            newBottomInRight[i] = newTopInLeft[i];
                        }
                        bottomInRight[nDim - 2] = topInLeft[nDim - 2];
                    } // for each row
                    // update the pixel size for the image
                    outImage.setPixelSpacing(new Float[]{(float)(inPixelXSize * scale),
                            inPixelYSize,
                            inPixelZSize,
                            inTimeBetweenFrames});

                    // set the new image position vector in the new image
                    if (imagePositionPatient != null &&
                            imageOrientationPatient != null)
                    {
                        Vector3f rowDirection = new Vector3f(imageOrientationPatient[0]);
                        // The first output sample is re-centred half the added width past the
                        // first input sample. With 1 mm pixels and scale 2, the new 2 mm pixel
                        // covers the first two input pixels, so its centre is 0.5 mm along the
                        // row, which is 1 * (2 - 1) / 2.
                        rowDirection.scale((float)(inPixelXSize * (scale - 1.0)) / 2f);
                        imagePositionPatient.add(rowDirection);
                    }
                } // x dimension
                else if (dim == nDim - 2)
                {
                    int cols = inDims[nDim - 1];
                    int dimProduct = cols;
                    newBottomInRight[outNDim - 1] = 0;
                    newTopInLeft[outNDim - 1] = 0;
                    bottomInRight[nDim - 1] = 0;
                    topInLeft[nDim - 1] = 0;

                    for (int i = 0; i < nDim - 2; i++)
                    {
                        dimProduct *= inDims[i];
                        bottomInRight[i] = 0;
                        topInLeft[i] = 0;
                    }
                    for (int i = 0; i < outNDim - 2; i++)
                    {
                        newBottomInRight[i] = 0;
                        newTopInLeft[i] = 0;
                    }
                    if (worker != null)
                        worker.setAction("Resampling columns", 0, dimProduct - 1);

                    for (int pixel = 0; pixel < dimProduct; pixel++)
                    {
                        if (pixel % 100 == 0)
                        {
                            if (verbose)
                                twiddler.twiddle();
                            if (worker != null)
                                worker.checkCancelled(pixel);
                        }
                        pixels = image.getPix(pixels,
                                topInLeft,
                                bottomInRight);
                        outPixels = pixelDataType.resample(scale,
                                pixels,
                                outPixels,
                                interpolationType,
                                subSampleType);
                        outImage.putPix(outPixels,
                                newTopInLeft,
                                newBottomInRight);

                        // increment col and new col
                        topInLeft[nDim - 1]++;
                        newTopInLeft[outNDim - 1]++;

                        // pass the carriage return
                        if (topInLeft[nDim - 1] >= inDims[nDim - 1])
                        {
                            topInLeft[nDim - 1] = 0;
                            newTopInLeft[outNDim - 1] = 0;
                            if (nDim > 2)
                            {
                                topInLeft[nDim - 3]++;
                                newTopInLeft[outNDim - 3]++;
                                bottomInRight[nDim - 3] = topInLeft[nDim - 3];
                                newBottomInRight[outNDim - 3] = newTopInLeft[outNDim - 3];
                            }
                        }
                        bottomInRight[nDim - 1] = topInLeft[nDim - 1];
                        newBottomInRight[outNDim - 1] = topInLeft[outNDim - 1];
                        for (int i = nDim - 3; i > 0; i--)
                        {
                            if (topInLeft[i] >= inDims[i])
                            {
                                topInLeft[i] = 0;
                                topInLeft[i - 1]++;
                                bottomInRight[i - 1] = topInLeft[i - 1];
                                newTopInLeft[i] = 0;
                                newTopInLeft[i - 1]++;
                                newBottomInRight[i - 1] = newTopInLeft[i - 1];
                            }
                            bottomInRight[i] = topInLeft[i];
                            newBottomInRight[i] = newTopInLeft[i];
                        }
                    } // for each row
                    // update the pixel size for the image
                    outImage.setPixelSpacing(new Float[]{inPixelXSize,
                            (float)(inPixelYSize * scale),
                            inPixelZSize,
                            inTimeBetweenFrames});
                    // set the new image position vector in the new image
                    if (imagePositionPatient != null &&
                            imageOrientationPatient != null)
                    {
                        Vector3f colDirection = new Vector3f(imageOrientationPatient[1]);
                        // Same half-pixel re-centring as for rows, here along the column
                        // direction.
                        colDirection.scale((float)(inPixelYSize * (scale - 1.0)) / 2f);
                        imagePositionPatient.add(colDirection);
                    }
                } // y dimension (rows)
                else if (dim == nDim - 3)
                {
                    int slices = inDims[nDim - 2];
                    int cols = inDims[nDim - 1];
                    int dimProduct = slices * cols;

                    newBottomInRight[outNDim - 1] = 0;
                    newTopInLeft[outNDim - 1] = 0;
                    bottomInRight[nDim - 1] = 0;
                    topInLeft[nDim - 1] = 0;

                    newBottomInRight[outNDim - 2] = 0;
                    newTopInLeft[outNDim - 2] = 0;
                    bottomInRight[nDim - 2] = 0;
                    topInLeft[nDim - 2] = 0;

                    for (int i = 0; i < nDim - 3; i++)
                    {
                        dimProduct *= inDims[i];
                        bottomInRight[i] = 0;
                        topInLeft[i] = 0;
                    }
                    for (int i = 0; i < outNDim - 3; i++)
                    {
                        newBottomInRight[i] = 0;
                        newTopInLeft[i] = 0;
                    }
                    if (worker != null)
                        worker.setAction("Resampling 1-d samples", 0, dimProduct - 1);

                    for (int pixel = 0; pixel < dimProduct; pixel++)
                    {
                        if (pixel % 100 == 0)
                        {
                            if (verbose)
                                twiddler.twiddle();
                            if (worker != null)
                                worker.checkCancelled(pixel);
                        }
                        pixels = image.getPix(pixels,
                                topInLeft,
                                bottomInRight);
                        outPixels = pixelDataType.resample(scale,
                                pixels,
                                outPixels,
                                interpolationType,
                                subSampleType);
                        outImage.putPix(outPixels,
                                newTopInLeft,
                                newBottomInRight);

                        // increment col and new col
                        topInLeft[nDim - 1]++;
                        newTopInLeft[outNDim - 1]++;

                        // pass the carriage return
                        if (topInLeft[nDim - 1] >= inDims[nDim - 1])
                        {
                            topInLeft[nDim - 1] = 0;
                            newTopInLeft[outNDim - 1] = 0;
                            topInLeft[nDim - 2]++;
                            newTopInLeft[outNDim - 2]++;
                        }
                        if (topInLeft[nDim - 2] >= inDims[nDim - 2])
                        {
                            topInLeft[nDim - 2] = 0;
                            newTopInLeft[outNDim - 2] = 0;
                            if (nDim > 3)
                            {
                                topInLeft[nDim - 4]++;
                                newTopInLeft[outNDim - 4]++;
                                bottomInRight[nDim - 4] = topInLeft[nDim - 4];
                                newBottomInRight[nDim - 4] = newTopInLeft[nDim - 4];
                            }
                        }
                        bottomInRight[nDim - 1] = topInLeft[nDim - 1];
                        newBottomInRight[outNDim - 1] = newTopInLeft[outNDim - 1];
                        bottomInRight[nDim - 2] = topInLeft[nDim - 2];
                        newBottomInRight[outNDim - 2] = newTopInLeft[outNDim - 2];

                        for (int i = nDim - 4; i > 0; i--)
                        {
                            if (topInLeft[i] >= inDims[i])
                            {
                                topInLeft[i] = 0;
                                topInLeft[i - 1]++;
                                bottomInRight[i - 1] = topInLeft[i - 1];
                                newBottomInRight[i - 1] = topInLeft[i - 1];
                            }
                            bottomInRight[i] = topInLeft[i];
                            newBottomInRight[i] = newTopInLeft[i];
                        }
                    } // for each row
                    // update the pixel size for the image, removing the slice thickness
                    outImage.setSliceThickness((Float)null);
                    outImage.setPixelSpacing(new Float[]{inPixelXSize,
                            inPixelYSize,
                            (float)(inPixelZSize * scale),
                            inTimeBetweenFrames});
                    // set the new image position vector in the new image
                    if (imagePositionPatient != null &&
                            imageOrientationPatient != null)
                    {
                        Vector3f sliceDirection = new Vector3f(imageOrientationPatient[2]);
                        // Same half-pixel re-centring as for rows, here along the slice direction.
                        sliceDirection.scale((float)(inPixelZSize * (scale - 1.0)) / 2f);
                        imagePositionPatient.add(sliceDirection);
                    }

                } // z dimension
                else if (dim == nDim - 4)
                {
                    int slices = inDims[nDim - 3];
                    int cols = inDims[nDim - 2];
                    int rows = inDims[nDim - 1];
                    int dimProduct = slices * cols * rows;

                    newBottomInRight[outNDim - 1] = 0;
                    newTopInLeft[outNDim - 1] = 0;
                    bottomInRight[nDim - 1] = 0;
                    topInLeft[nDim - 1] = 0;

                    newBottomInRight[outNDim - 2] = 0;
                    newTopInLeft[outNDim - 2] = 0;
                    bottomInRight[nDim - 2] = 0;
                    topInLeft[nDim - 2] = 0;

                    newBottomInRight[outNDim - 3] = 0;
                    newTopInLeft[outNDim - 3] = 0;
                    bottomInRight[nDim - 3] = 0;
                    topInLeft[nDim - 3] = 0;

                    for (int i = 0; i < nDim - 4; i++)
                    {
                        dimProduct *= inDims[i];
                        bottomInRight[i] = 0;
                        topInLeft[i] = 0;
                    }
                    for (int i = 0; i < outNDim - 4; i++)
                    {
                        newBottomInRight[i] = 0;
                        newTopInLeft[i] = 0;
                    }
                    if (worker != null)
                        worker.setAction("Resampling time series", 0, dimProduct - 1);

                    for (int pixel = 0; pixel < dimProduct; pixel++)
                    {
                        if (pixel % 100 == 0)
                        {
                            if (verbose)
                                twiddler.twiddle();
                            if (worker != null)
                                worker.checkCancelled(pixel);
                        }
                        pixels = image.getPix(pixels,
                                topInLeft,
                                bottomInRight);

                        outPixels = pixelDataType.resample(scale,
                                pixels,
                                outPixels,
                                interpolationType,
                                subSampleType);

                        outImage.putPix(outPixels,
                                newTopInLeft,
                                newBottomInRight);

                        topInLeft[nDim - 1]++;
                        newTopInLeft[outNDim - 1]++;

                        if (topInLeft[nDim - 1] >= inDims[nDim - 1])
                        {
                            topInLeft[nDim - 1] = 0;
                            newTopInLeft[outNDim - 1] = 0;
                            topInLeft[nDim - 2]++;
                            newTopInLeft[outNDim - 2]++;
                        }
                        if (topInLeft[nDim - 2] >= inDims[nDim - 2])
                        {
                            topInLeft[nDim - 2] = 0;
                            newTopInLeft[outNDim - 2] = 0;
                            topInLeft[nDim - 3]++;
                            newTopInLeft[outNDim - 3]++;
                        }
                        if (topInLeft[nDim - 3] >= inDims[nDim - 3])
                        {
                            topInLeft[nDim - 3] = 0;
                            newTopInLeft[outNDim - 3] = 0;
                            if (nDim > 4)
                            {
                                topInLeft[nDim - 5]++;
                                bottomInRight[nDim - 5] = topInLeft[nDim - 5];
                            }
                            if (outNDim > 4)
                            {
                                newTopInLeft[outNDim - 5]++;
                                newBottomInRight[outNDim - 5] = newTopInLeft[outNDim - 5];
                            }
                        }
                        bottomInRight[nDim - 1] = topInLeft[nDim - 1];
                        newBottomInRight[outNDim - 1] = newTopInLeft[outNDim - 1];
                        bottomInRight[nDim - 2] = topInLeft[nDim - 2];
                        newBottomInRight[outNDim - 2] = newTopInLeft[outNDim - 2];
                        bottomInRight[nDim - 3] = topInLeft[nDim - 3];
                        newBottomInRight[outNDim - 3] = newTopInLeft[outNDim - 3];

                        for (int i = nDim - 5; i > 0; i--)
                        {
                            if (topInLeft[i] >= inDims[i])
                            {
                                topInLeft[i] = 0;
                                topInLeft[i - 1]++;
                                bottomInRight[i - 1] = topInLeft[i - 1];
                                newTopInLeft[i] = 0;
                                newTopInLeft[i - 1]++;
                                newBottomInRight[i - 1] = newTopInLeft[i - 1];
                            }
                            bottomInRight[i] = topInLeft[i];
                            newBottomInRight[i] = topInLeft[i];
                        }
                    } // for each row
                    // update the time between frames for the image
                    outImage.setPixelSpacing(new Float[]{inPixelXSize,
                            inPixelYSize,
                            inPixelZSize,
                            (float)(inTimeBetweenFrames * scale)});
                } // time dimension
                else
                    throw new InvalidArgumentException("can't resample dimension " + dim +
                            " of a " + nDim + "-dimensional image");

                // re-sampling done - tidy up
                outImage.setImageOrientationPositionPatient(image.getImageOrientationPatient(),
                        imagePositionPatient,
                        true);
            }
            finally
            {
                if (twiddler != null)
                    twiddler.done();
            }

            return outImage;
        } // main step
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    } // reSample1D()

    /**
     * Rotate an image in-plane.
     *
     * @param image     the image to rotate.
     * @param angle     the angle by which to rotate the image.
     * @param worker    a {@link MonitorWorker} object to handle cancellation.
     * @param verbose   a flag which causes the twiddler and such like to be printed to standard out.
     * @return          a new image with the data rotated by the specified angle.
     */
    public static WritableImage rotate(final ReadableImage image,
                                       final RotationAngle angle,
                                       final MonitorWorker worker,
                                       final boolean verbose)
    {
        try
        {
            WritableImage outImage;

            // First sanity check the image
            final int nDim = image.getNDim();
            final int[] dims = image.getDims();
            if (nDim < 2)
                throw new InvalidImageException("can't rotate a " + nDim + "-dimensional image");

            final int[] newDims = new int[nDim];
            for (int i = 0; i < nDim; i++)
                newDims[i] = dims[i];

            final int nCols = image.getNCols();
            final int nRows = image.getNRows();
            final int nSlices = image.getTotalNSlices();

            float pixelX = 1f;
            float pixelY = 1f;
            float pixelZ = 1f;
            try
            {
                pixelX = image.getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
                if (verbose)
                    System.out.println("Rotate: WARNING: cannot determine pixel width; assuming 1.0 mm");
            }
            try
            {
                pixelY = image.getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
                if (verbose)
                    System.out.println("Rotate: WARNING: cannot determine pixel height; assuming 1.0 mm");
            }
            try
            {
                pixelZ = image.getPixelZSize();
            }
            catch (ParameterNotSetException e)
            {
                if (verbose)
                    System.out.println("Rotate: WARNING: cannot determine pixel depth; assuming 1.0 mm");
            }

            float outPixelX = pixelX;
            float outPixelY = pixelY;

            // A quarter turn swaps the column and row counts and the in-plane pixel sizes. For
            // example, 256 cols x 128 rows at 0.5 x 1.0 mm becomes 128 cols x 256 rows at 1.0 x
            // 0.5 mm.
            if (angle == RotationAngle.PLUS_90 || angle == RotationAngle.MINUS_90)
            {
                newDims[nDim - 1] = dims[nDim - 2];
                newDims[nDim - 2] = dims[nDim - 1];
                outPixelX = pixelY;
                outPixelY = pixelX;
            }

            // Set up the output image
            outImage = null;

            final Class<? extends WritableImage> imageClass;
            if (image instanceof WritableImage)
                imageClass = ((WritableImage)image).getClass();
            else
                imageClass = getPreferredImageClass();

            if (imageClass == UNCImage.class)
            {
                try
                {
                    outImage = new UNCImage(UNCPixFormat.getInstance(image.getPixelDataType()),
                            nDim,
                            newDims);
                }
                catch (UNCException e)
                {
                    throw new InvalidImageException(e.getMessage());
                }

            }
            else if (imageClass == Analyze75Image.class ||
                    imageClass == NIFTIImage.class)
            {
                ANZPixFormat pixFormat = ANZPixFormat.getInstance(image.getPixelDataType());
                final Short[] dimArray = new Short[nDim];
                for (int i = 0; i < nDim; i++)
                    dimArray[i] = (short)newDims[nDim - 1 - i];

                {
                    if (imageClass == Analyze75Image.class)
                        outImage = new Analyze75Image(pixFormat,
                                dimArray);
                    else if (imageClass == NIFTIImage.class)
                        outImage = new NIFTIImage(pixFormat,
                                dimArray);
                }
            }
            else if (imageClass == DCMImage.class)
            {
                switch (nDim)
                {
                    case 2:
                        outImage = new DCMImage(image,
                                newDims[nDim - 1],
                                newDims[nDim - 2],
                                1,
                                1,
                                image.getPixelDataType());
                        break;
                    case 3:
                        outImage = new DCMImage(image,
                                newDims[nDim - 1],
                                newDims[nDim - 2],
                                newDims[nDim - 3],
                                1,
                                image.getPixelDataType());
                        break;
                    case 4:
                        outImage = new DCMImage(image,
                                newDims[nDim - 1],
                                newDims[nDim - 2],
                                newDims[nDim - 3],
                                newDims[nDim - 4],
                                image.getPixelDataType());
                        break;
                    default:
                        throw new InvalidImageException("can't rotate " + nDim + "-dimensional DICOM images");
                }
            }
            else
                throw new InvalidImageException("can't rotate images of class " +
                        image.getClass().toString());

            // copy over the InfoLists
            if ((image instanceof InfoStorer) &&
                    (outImage instanceof InfoStorer))
            {

                ((InfoStorer)outImage).setInfoList(((InfoStorer)image).getInfoList());

                for (int slice = 0; slice < (nDim > 2 ? newDims[nDim - 3] : 1); slice++)
                    ((InfoStorer)outImage).setSliceInfoList(new InfoList(), slice);

            } // ok to set InfoList and Info stuff for images

            // correct the relevant fields for the output image

            outImage.setSliceThickness((Float)null);
            outImage.setPixelSpacing(new Float[]{outPixelX, outPixelY, pixelZ});

            // rotate orientation and location vectors
            PixelDataType arrayType = image.getPixelDataType();
            final Vector3f[] orientation = image.getImageOrientationPatient();
            if (orientation != null)
            {
                final MostLikePlane orientationPlane = MostLikePlane.getInstance(orientation);
                final Vector3f[] newOrientation = new Vector3f[3];
                newOrientation[2] = new Vector3f(orientation[2]); // slices always in same direction

                switch (angle)
                {
                    // With +90, the new row comes from the old column and the new column from the
                    // negated old row. 180 negates both, and -90 negates the new row instead. The
                    // slice direction never changes.
                    case PLUS_90:
                        newOrientation[0] = new Vector3f(orientation[1]);
                        newOrientation[1] = new Vector3f(orientation[0]);
                        newOrientation[1].scale(-1f); // flip
                        break;
                    case PLUS_180:
                        newOrientation[0] = new Vector3f(orientation[0]);
                        newOrientation[0].scale(-1f); // flip
                        newOrientation[1] = new Vector3f(orientation[1]);
                        newOrientation[1].scale(-1f); // flip
                        break;
                    case MINUS_90:
                        newOrientation[0] = new Vector3f(orientation[1]);
                        newOrientation[1] = new Vector3f(orientation[0]);
                        newOrientation[0].scale(-1f); // flip
                        break;
                    default:
                        throw new InvalidArgumentException("unimplemented rotation: " + angle);
                }

                // now reorient for radiological display
                switch (orientationPlane)
                {
                    // After rotating, any axis that points against the radiological convention is
                    // negated, so the stored vectors can differ from the literal rotation.
                    case AXIAL:
                        // check for flips
                        if (newOrientation[0].dot(LEFT_VECTOR) < 0.0f)
                            newOrientation[0].scale(-1.0f);
                        if (newOrientation[1].dot(POSTERIOR_VECTOR) < 0.0f)
                            newOrientation[1].scale(-1.0f);
                        break;
                    case CORONAL:
                        // check for flips
                        if (newOrientation[0].dot(LEFT_VECTOR) < 0.0f)
                            newOrientation[0].scale(-1.0f);
                        if (newOrientation[1].dot(SUPERIOR_VECTOR) > 0.0f)
                            newOrientation[1].scale(-1.0f);
                        break;
                    case SAGITTAL:
                        // check for flips
                        if (newOrientation[0].dot(POSTERIOR_VECTOR) < 0.0f)
                            newOrientation[0].scale(-1.0f);
                        if (newOrientation[1].dot(SUPERIOR_VECTOR) > 0.0f)
                            newOrientation[1].scale(-1.0f);
                        break;
                    default:
                        break;
                }

                // The new position keeps the image centre fixed. The old centre is the position
                // plus half extents along the old row and column. Half extents along the new axes
                // are then subtracted from it. For 256 x 128 at 1 mm, the centre lies 127.5 mm
                // along the row and 63.5 mm along the column from the first pixel.
                final Point3f position = image.getImagePositionPatient();
                if (position != null)
                {
                    Point3f newPosition = new Point3f(position);
                    Vector3f vector = new Vector3f(orientation[0]);
                    vector.scale(pixelX * (nCols - 1) / 2f);
                    newPosition.add(vector);
                    vector = new Vector3f(orientation[1]);
                    vector.scale(pixelY * (nRows - 1) / 2f);
                    newPosition.add(vector);
                    vector = new Vector3f(newOrientation[0]);
                    vector.scale(outPixelX * ((float)newDims[nDim - 1] - 1f) / 2f);
                    newPosition.sub(vector);
                    vector = new Vector3f(newOrientation[1]);
                    vector.scale(outPixelY * ((float)newDims[nDim - 2] - 1f) / 2f);
                    newPosition.sub(vector);
                    outImage.setImageOrientationPositionPatient(newOrientation, newPosition, false);
                    outImage.setFrameOfReferenceUID(image.getFrameOfReferenceUID());

                    outImage.getImageOrientationPatient();
                }
            }

            // set the title
            final String title = image.getTitle().trim();
            if (title == null)
                outImage.setTitle("(rotated)");
            else
                outImage.setTitle(title + " (rotated)");

            // now do the rotation itself
            Twiddler twiddler = null; // twiddler to display if in verbose mode
            if (verbose)
            {
                System.out.print("Rotating: ");
                twiddler = new Twiddler();
            }

            if (worker != null)
                worker.setAction("Rotating image", 0, nSlices - 1);

            try
            {
                Object pix = null;

                for (int slice = 0; slice < nSlices; slice++)
                {
                    pix = image.getSlice(pix, slice);
                    // Pixels are rotated in the read buffer, which is reused for the next slice.
                    // nCols and nRows are the input sizes.
                    arrayType.rotate(pix, angle, nCols, nRows);
                    outImage.putSlice(pix, slice);

                    // check if cancelled
                    if (worker != null)
                        worker.checkCancelled(slice);

                    if (twiddler != null)
                        twiddler.twiddle();
                }
                return outImage;
            } // main block
            finally
            {
                if (twiddler != null)
                    twiddler.done();
            }
        } // main block
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    } // rotate()

    /**
     * Flip a {@link ReadableImage}.
     *
     * @param image           the image to flip.
     * @param flipVertical    flip the image slices vertically
     * @param flipHorizontal  flip the image slices horizontally
     * @param reverseSlices   reverse the image slices.
     * @param worker          a {@link MonitorWorker} object to handle cancellation.
     * @param verbose         a flag which causes the twiddler and such like to be printed to standard out.
     * @return a new image holding the flipped data.
     * @throws InvalidImageException if the supplied image is invalid.
     * @throws IOException           if an I/O error occurs whilst reading from disk.
     */
    public static WritableImage flip(final ReadableImage image,
                                     final boolean flipVertical,
                                     final boolean flipHorizontal,
                                     final boolean reverseSlices,
                                     final MonitorWorker worker,
                                     final boolean verbose)
            throws InvalidImageException, IOException
    {
        WritableImage outImage;

        // First sanity check the image
        final int nDim = image.getNDim();
        final int[] dims = image.getDims();
        if (nDim < 2)
            throw new InvalidImageException("can't flip a " + nDim + "-dimensional image");

        final int nCols = image.getNCols();
        final int nRows = image.getNRows();
        final int nSlices = image.getTotalNSlices();

        // Set up the output image as a copy of the input image
        outImage = null;

        final Class<? extends WritableImage> imageClass;
        if (image instanceof WritableImage)
            imageClass = ((WritableImage)image).getClass();
        else
            imageClass = getPreferredImageClass();

        // The output starts as a full copy, so slices still hold the input data when no in-plane
        // flip is requested.
        outImage = ImageUtils.getWritableImage(image, imageClass);

        // set the title
        final String title = image.getTitle().trim();
        if (title == null)
            outImage.setTitle("(flipped)");
        else
            outImage.setTitle(title + " (flipped)");

        // now do the flip itself

        PixelDataType arrayType = image.getPixelDataType();
        Twiddler twiddler = null; // twiddler to display if in verbose mode
        if (verbose)
        {
            System.out.print("Flipping: ");
            twiddler = new Twiddler();
        }

        if (worker != null)
            worker.setAction("Flipping image", 0, nSlices - 1);

        try
        {
            Object pix = null;

            if (flipVertical || flipHorizontal)
            {
                for (int slice = 0; slice < nSlices; slice++)
                {
                    pix = image.getSlice(pix, slice);
                    if (flipVertical)
                        arrayType.flipY(pix, nCols);
                    if (flipHorizontal)
                        arrayType.flipX(pix, nCols, nRows);
                    outImage.putSlice(pix, slice);

                    // check if cancelled
                    if (worker != null)
                        worker.checkCancelled(slice);

                    if (twiddler != null)
                        twiddler.twiddle();
                } // loop over slices
            } // some flipping to do

            // if need be, reverse the slices
            if (reverseSlices)
            {
                Object slice1 = null;
                Object slice2 = null;
                // The reversal works on the output image, so it sees the already flipped slices.
                // nSlices counts every slice of every frame, so the whole sequence is reversed end
                // to end, and an odd count leaves the middle slice in place.
                for (int slice = 0; slice < nSlices / 2; slice++)
                {
                    // switch slice with slice (nSlices-1)-slice
                    slice1 = outImage.getSlice(slice1, slice);
                    slice2 = outImage.getSlice(slice2, nSlices - 1 - slice);
                    outImage.putSlice(slice1, nSlices - 1 - slice);
                    outImage.putSlice(slice2, slice);

                    // check if cancelled
                    if (worker != null)
                        worker.checkCancelled(slice);

                    if (twiddler != null)
                        twiddler.twiddle();

                } // slices
            } // reverse slices is true


            return outImage;
        } // main block
        finally
        {
            if (twiddler != null)
                twiddler.done();
        }
    } // flip()

    /**
     * Reorients an image so that it has the specified orientation.
     * <p>
     * Both the existing image orientation and the new output image orientation
     * must be axial, coronal or sagittal.
     * The re-orientation is only done on 3 or higher dimension data.
     *
     * @param image            the image to reorient.  Must not be 2D.
     * @param outOrientation   the desired output orientation.
     * @param inOrientation    the existing image orientation, or <code>null</code> to determine it from
     *                         the image.
     * @param inSlicesReversed whether the input slices are reversed, or <code>null</code> to determine this
     *                         from the image.
     * @param worker           a {@link MonitorWorker} object to handle cancellation.
     * @param verbose          verbose output to standard out.
     * @return a new <tt>WritableImage</tt> with the data in the requested orientation.
     */
    public static WritableImage reorient(final ReadableImage image,
                                         final MostLikePlane outOrientation,
                                         final MostLikePlane inOrientation,
                                         Boolean inSlicesReversed,
                                         final MonitorWorker worker,
                                         final boolean verbose)
    {
        try
        {
            // First sanity check the desired orientation

            if (outOrientation != MostLikePlane.AXIAL &&
                    outOrientation != MostLikePlane.CORONAL &&
                    outOrientation != MostLikePlane.SAGITTAL)
                throw new InvalidImageException("can't reorient to " + outOrientation + " plane");

            /*
             * Determine the orientation of the current image.
             */
            MostLikePlane currentOrientation = inOrientation;
            // An explicit inOrientation overrides the image's own plane, and UNKNOWN from the
            // image is an error.
            if (currentOrientation == null) // try first in image
            {
                currentOrientation = image.getMostLikePlane();
                if (currentOrientation == MostLikePlane.UNKNOWN)
                    throw new InvalidImageException("can't determine orientation of the image");
            }

            Vector3f[] currentImageOrientation = image.getImageOrientationPatient();
            // Without stored vectors, canonical LPS axes are assumed for the plane. Axial has row
            // +x, column +y and slice +z. Coronal has column -z and slice +y. Sagittal has row +y,
            // column -z and slice +x.
            if (currentImageOrientation == null)
            {
                currentImageOrientation = new Vector3f[3];
                switch (currentOrientation)
                {
                    case AXIAL:
                        currentImageOrientation[0] = new Vector3f(1.0f, 0.0f, 0.0f);
                        currentImageOrientation[1] = new Vector3f(0.0f, 1.0f, 0.0f);
                        currentImageOrientation[2] = new Vector3f(0.0f, 0.0f, 1.0f);
                        break;
                    case CORONAL:
                        currentImageOrientation[0] = new Vector3f(1.0f, 0.0f, 0.0f);
                        currentImageOrientation[1] = new Vector3f(0.0f, 0.0f, -1.0f);
                        currentImageOrientation[2] = new Vector3f(0.0f, 1.0f, 0.0f);
                        break;
                    case SAGITTAL:
                        currentImageOrientation[0] = new Vector3f(0.0f, 1.0f, 0.0f);
                        currentImageOrientation[1] = new Vector3f(0.0f, 0.0f, -1.0f);
                        currentImageOrientation[2] = new Vector3f(1.0f, 0.0f, 0.0f);
                        break;
                    default:
                        throw new InvalidImageException("can't set orientation for image with " + currentOrientation +
                                " orientation");
                } // orientation switch
            } // if not set, need to set some values to aid this algorithm

            // set the inSlicesReversed flag, if it was left as null
            if (inSlicesReversed == null)
            {
                inSlicesReversed = getSlicesAreReversed(image);
            }

            // now check that we really need to do anything
            if (outOrientation == currentOrientation)
                return getWritableImage(image);

            // Now properly sanity check the image
            final int nDim = image.getNDim();
            // This dimensionality check comes after the same-plane shortcut, so a 2D image already
            // in the requested plane is simply copied.
            final int[] dims = image.getDims();
            if (nDim < 3)
                throw new InvalidImageException("can't reorient a " + nDim + "-dimensional image");

            /*
             * Now construct:
             * - a list of new image dimensions newDims[]
             * - the new pixel sizes
             */
            final int[] newDims = new int[nDim];
            for (int i = 0; i < nDim; i++)
                newDims[i] = dims[i];

            final int nCols = image.getNCols();
            final int nRows = image.getNRows();
            final int nSlices = image.getNSlices();
            // volumes is the total slice count divided by the slices per volume; for example, 600
            // slices at 20 per volume give 30. Each volume is reoriented independently.
            final int volumes = image.getTotalNSlices() / nSlices;

            float pixelX = 1f;
            float pixelY = 1f;
            float pixelZ = 1f;
            try
            {
                pixelX = image.getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
                if (verbose)
                    System.out.println("Reorient: WARNING: cannot determine pixel width; assuming 1.0 mm");
            }
            try
            {
                pixelY = image.getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
                if (verbose)
                    System.out.println("Reorient: WARNING: cannot determine pixel height; assuming 1.0 mm");
            }
            try
            {
                pixelZ = image.getPixelZSize();
            }
            catch (ParameterNotSetException e)
            {
                if (verbose)
                    System.out.println("Reorient: WARNING: cannot determine pixel depth; assuming 1.0 mm");
            }

            float outPixelX = pixelX;
            float outPixelY = pixelY;
            float outPixelZ = pixelZ;

            // Sizes and pixel spacings are swapped per pair of planes. Example, axial to coronal:
            // 256 cols x 256 rows x 40 slices at 1 x 1 x 3 mm becomes 256 slices at 1 mm and 40
            // rows at 3 mm, with columns unchanged.
            switch (currentOrientation)
            {
                case AXIAL:
                    if (outOrientation == MostLikePlane.CORONAL)
                    {
                        newDims[nDim - 3] = dims[nDim - 2];
                        outPixelZ = pixelY;
                        newDims[nDim - 2] = dims[nDim - 3];
                        outPixelY = pixelZ;
                    }
                    else if (outOrientation == MostLikePlane.SAGITTAL)
                    {
                        newDims[nDim - 3] = dims[nDim - 1];
                        outPixelZ = pixelX;
                        newDims[nDim - 1] = dims[nDim - 2];
                        outPixelX = pixelY;
                        newDims[nDim - 2] = dims[nDim - 3];
                        outPixelY = pixelZ;
                    }
                    break;

                case CORONAL:
                    if (outOrientation == MostLikePlane.AXIAL)
                    {
                        newDims[nDim - 3] = dims[nDim - 2];
                        outPixelZ = pixelY;
                        newDims[nDim - 2] = dims[nDim - 3];
                        outPixelY = pixelZ;
                    }
                    else if (outOrientation == MostLikePlane.SAGITTAL)
                    {
                        newDims[nDim - 3] = dims[nDim - 1];
                        outPixelZ = pixelX;
                        newDims[nDim - 1] = dims[nDim - 3];
                        outPixelX = pixelZ;
                    }
                    break;

                case SAGITTAL:
                    if (outOrientation == MostLikePlane.AXIAL)
                    {
                        newDims[nDim - 2] = dims[nDim - 1];
                        outPixelY = pixelX;
                        newDims[nDim - 3] = dims[nDim - 2];
                        outPixelZ = pixelY;
                        newDims[nDim - 1] = dims[nDim - 3];
                        outPixelX = pixelZ;
                    }
                    else if (outOrientation == MostLikePlane.CORONAL)
                    {
                        newDims[nDim - 3] = dims[nDim - 1];
                        outPixelZ = pixelX;
                        newDims[nDim - 1] = dims[nDim - 3];
                        outPixelX = pixelZ;
                    }
                    break;
                default:
                    throw new InvalidImageException("can't reorient images with orientation " + currentOrientation);
            } // orientation switch

            // Set up the new image
            try
            {
                WritableImage outImage = null;

                final Class<? extends WritableImage> imageClass;
                if (image instanceof WritableImage)
                    imageClass = ((WritableImage)image).getClass();
                else
                    imageClass = getPreferredImageClass();

                if (imageClass == UNCImage.class)
                {
                    try
                    {
                        outImage = new UNCImage(UNCPixFormat.getInstance(image.getPixelDataType()),
                                nDim,
                                newDims);
                    }
                    catch (UNCException e)
                    {
                        throw new InvalidImageException(e.getMessage());
                    }

                }
                else if (imageClass == Analyze75Image.class ||
                        imageClass == NIFTIImage.class)
                {
                    final ANZPixFormat pixFormat = ANZPixFormat.getInstance(image.getPixelDataType());
                    final Short[] dimArray = new Short[nDim];
                    for (int i = 0; i < nDim; i++)
                        dimArray[i] = (short)newDims[nDim - 1 - i];

                    {
                        if (imageClass == Analyze75Image.class)
                            outImage = new Analyze75Image(pixFormat,
                                    dimArray);
                        else if (imageClass == NIFTIImage.class)
                            outImage = new NIFTIImage(pixFormat,
                                    dimArray);
                    }
                }
                else if (imageClass == DCMImage.class)
                {
                    switch (nDim)
                    {
                        case 2:
                            outImage = new DCMImage(image,
                                    newDims[nDim - 1],
                                    newDims[nDim - 2],
                                    1,
                                    1,
                                    image.getPixelDataType());
                            break;
                        case 3:
                            outImage = new DCMImage(image,
                                    newDims[nDim - 1],
                                    newDims[nDim - 2],
                                    newDims[nDim - 3],
                                    1,
                                    image.getPixelDataType());
                            break;
                        case 4:
                            outImage = new DCMImage(image,
                                    newDims[nDim - 1],
                                    newDims[nDim - 2],
                                    newDims[nDim - 3],
                                    newDims[nDim - 4],
                                    image.getPixelDataType());
                            break;
                        default:
                            throw new InvalidImageException("can't reorient " + nDim + "-dimensional DICOM images");
                    }
                }
                else
                    throw new InvalidImageException("can't reorientate images of class " +
                            image.getClass().toString());

                // set the title
                final String title = image.getTitle().trim();
                if (title == null)
                    outImage.setTitle("(reoriented)");
                else
                    outImage.setTitle(title + " (reoriented)");

                // copy over the InfoLists
                if ((image instanceof InfoStorer) &&
                        (outImage instanceof InfoStorer))
                {

                    ((InfoStorer)outImage).setInfoList(((InfoStorer)image).getInfoList());

                    for (int slice = 0; slice < newDims[nDim - 3]; slice++)
                        ((InfoStorer)outImage).setSliceInfoList(new InfoList(), slice);

                } // ok to set InfoList and Info stuff for images

                // correct the relevant fields for the output image
                outImage.setSliceThickness((Float)null);
                outImage.setPixelSpacing(new Float[]{outPixelX, outPixelY, outPixelZ});

                // Now determine the orientation vectors for the rotated volume
                Vector3f newOrientation[] = new Vector3f[3];
                // The orientation vectors follow the same axis swaps. For example, from axial to
                // coronal, the old slice direction, negated, becomes the new column direction.
                switch (currentOrientation)
                {
                    case AXIAL: // current orientation
                        if (outOrientation == MostLikePlane.SAGITTAL)
                        {
                            newOrientation[2] = new Vector3f(currentImageOrientation[0]);
                            newOrientation[0] = new Vector3f(currentImageOrientation[1]);
                            newOrientation[1] = new Vector3f(currentImageOrientation[2]);
                            newOrientation[1].scale(-1f);
                        }
                        else if (outOrientation == MostLikePlane.CORONAL)
                        {
                            newOrientation[0] = new Vector3f(currentImageOrientation[0]);
                            newOrientation[2] = new Vector3f(currentImageOrientation[1]);
                            newOrientation[1] = new Vector3f(currentImageOrientation[2]);
                            newOrientation[1].scale(-1f);
                        }
                        break;

                    case CORONAL:
                        if (outOrientation == MostLikePlane.AXIAL)
                        {
                            newOrientation[0] = new Vector3f(currentImageOrientation[0]);
                            newOrientation[2] = new Vector3f(currentImageOrientation[1]);
                            newOrientation[1] = new Vector3f(currentImageOrientation[2]);
                        }
                        else if (outOrientation == MostLikePlane.SAGITTAL)
                        {
                            newOrientation[2] = new Vector3f(currentImageOrientation[0]);
                            newOrientation[1] = new Vector3f(currentImageOrientation[1]);
                            newOrientation[0] = new Vector3f(currentImageOrientation[2]);
                        }
                        break;

                    case SAGITTAL:
                        if (outOrientation == MostLikePlane.AXIAL)
                        {
                            newOrientation[1] = new Vector3f(currentImageOrientation[0]);
                            newOrientation[2] = new Vector3f(currentImageOrientation[1]);
                            newOrientation[0] = new Vector3f(currentImageOrientation[2]);
                        }
                        else if (outOrientation == MostLikePlane.CORONAL)
                        {
                            newOrientation[2] = new Vector3f(currentImageOrientation[0]);
                            newOrientation[1] = new Vector3f(currentImageOrientation[1]);
                            newOrientation[0] = new Vector3f(currentImageOrientation[2]);
                        }
                        break;
                    default:
                        throw new InvalidImageException("can't reorient " + currentOrientation + " orientation images");
                } // first orientation switch

                // now reorient for radiological display, by checking for flips
                switch (outOrientation)
                {
                    case AXIAL:
                        if (newOrientation[0].dot(LEFT_VECTOR) < 0.0f)
                            newOrientation[0].scale(-1.0f);
                        if (newOrientation[1].dot(POSTERIOR_VECTOR) < 0.0f)
                            newOrientation[1].scale(-1.0f);
                        if (newOrientation[2].dot(SUPERIOR_VECTOR) < 0.0f)
                            newOrientation[2].scale(-1.0f);
                        break;
                    case CORONAL:
                        if (newOrientation[0].dot(LEFT_VECTOR) < 0.0f)
                            newOrientation[0].scale(-1.0f);
                        if (newOrientation[1].dot(SUPERIOR_VECTOR) > 0.0f)
                            newOrientation[1].scale(-1.0f);
                        if (newOrientation[2].dot(POSTERIOR_VECTOR) < 0.0f)
                            newOrientation[2].scale(-1.0f);
                        break;
                    case SAGITTAL:
                        if (newOrientation[0].dot(POSTERIOR_VECTOR) < 0.0f)
                            newOrientation[0].scale(-1.0f);
                        if (newOrientation[1].dot(SUPERIOR_VECTOR) > 0.0f)
                            newOrientation[1].scale(-1.0f);
                        if (newOrientation[2].dot(LEFT_VECTOR) < 0.0f)
                            newOrientation[2].scale(-1.0f);
                        break;
                    default:
                        break;
                } // second orientation switch

                // now work out where the origin is in the new orientation
                Point3f position = image.getImagePositionPatient();
                if (position == null)
                {
                    // set the origin so that the middle of the image is at patient (0,0,0)
                    position = new Point3f(-pixelX * (float)(nCols - 1) / 2.0f,
                            -pixelY * (float)(nRows - 1) / 2.0f,
                            -pixelZ * (float)(nSlices - 1) / 2.0f);
                }
                // The reoriented volume keeps its centre. The centre is found from the old axes
                // and half extents, and the origin then steps back along the new axes by the new
                // half extents, using the swapped sizes and pixel spacings.
                Point3f imageCentre = new Point3f(position);
                Vector3f movementDirection = new Vector3f(currentImageOrientation[0]);
                movementDirection.scale(pixelX * (float)(nCols - 1) / 2.0f);
                imageCentre.add(movementDirection);
                movementDirection = new Vector3f(currentImageOrientation[1]);
                movementDirection.scale(pixelY * (float)(nRows - 1) / 2.0f);
                imageCentre.add(movementDirection);
                movementDirection = new Vector3f(currentImageOrientation[2]);
                movementDirection.scale(pixelZ * (float)(nSlices - 1) / 2.0f);
                imageCentre.add(movementDirection);

                Point3f newOrigin = imageCentre;
                movementDirection = new Vector3f(newOrientation[0]);
                movementDirection.scale(outPixelX * (float)(newDims[nDim - 1] - 1) / 2.0f);
                newOrigin.sub(movementDirection);
                movementDirection = new Vector3f(newOrientation[1]);
                movementDirection.scale(outPixelY * (float)(newDims[nDim - 2] - 1) / 2.0f);
                newOrigin.sub(movementDirection);
                movementDirection = new Vector3f(newOrientation[2]);
                movementDirection.scale(outPixelZ * (float)(newDims[nDim - 3] - 1) / 2.0f);
                newOrigin.sub(movementDirection);
                outImage.setImageOrientationPositionPatient(newOrientation, newOrigin, false);

                // set the frame of reference
                outImage.setFrameOfReferenceUID(image.getFrameOfReferenceUID());

                // now do the actual pixel rearrangement in the output image

                Vector3f[] outPatientOrientation = outImage.getImageOrientationPatient();
                // Identity axes are used if the output returns no vectors.
                if (outPatientOrientation == null)
                    outPatientOrientation = new Vector3f[]{new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, 1.0f, 0.0f), new Vector3f(0.0f, 0.0f, 1.0f)};

                Twiddler twiddler = null; // twiddler to display if in verbose mode
                if (verbose)
                {
                    System.out.print("Reorienting: ");
                    twiddler = new Twiddler();
                }

                if (worker != null)
                    worker.setAction("Reorienting image", 0, nSlices * volumes - 1);

                Object slice = null;

                int[] outSliceTopInLeft = new int[nDim];
                int[] outSliceBottomInRight = new int[nDim];
                // The last three output axes start out spanning their full range. For each slice
                // and row, two of them are pinned to a single index, and the input row is written
                // along the one left open. Axes beyond three are pinned and stepped once per
                // volume.
                for (int i = 0; i < nDim; i++)
                {
                    outSliceTopInLeft[i] = 0;
                    if (i > nDim - 4)
                        outSliceBottomInRight[i] = newDims[i] - 1;
                    else
                        outSliceBottomInRight[i] = outSliceTopInLeft[i];
                }

                final PixelDataType arrayType = image.getPixelDataType();
                final Vector3f rowVector = new Vector3f(outPatientOrientation[0]);
                final Vector3f colVector = new Vector3f(outPatientOrientation[1]);
                final Vector3f sliceVector = new Vector3f(outPatientOrientation[2]);
                try
                {
                    Object row = arrayType.getPixels(null, nCols);
                    boolean rowFlip = false; // reverse each row when copying it to the output image
                    // The flip test always looks at the output axis that receives the input row.
                    // That is the row axis when rows stay rows, the column axis for sagittal to
                    // axial, and the slice axis when rows become slices.
                    switch (currentOrientation)
                    {
                        case AXIAL:
                            if (outOrientation == MostLikePlane.CORONAL)
                            {
                                if (rowVector.dot(LEFT_VECTOR) < 0.0f)
                                    rowFlip = true;
                            }
                            else if (outOrientation == MostLikePlane.SAGITTAL)
                            {
                                if (sliceVector.dot(LEFT_VECTOR) < 0.0f)
                                    rowFlip = true;
                            }
                            break;
                        case CORONAL:
                            if (outOrientation == MostLikePlane.AXIAL)
                            {
                                if (rowVector.dot(LEFT_VECTOR) < 0.0f)
                                    rowFlip = true;
                            }
                            else if (outOrientation == MostLikePlane.SAGITTAL)
                            {
                                if (sliceVector.dot(LEFT_VECTOR) < 0.0f)
                                    rowFlip = true;
                            }
                            break;
                        case SAGITTAL:
                            if (outOrientation == MostLikePlane.AXIAL)
                            {
                                if (colVector.dot(POSTERIOR_VECTOR) < 0.0f)
                                    rowFlip = true;
                            }
                            else if (outOrientation == MostLikePlane.CORONAL)
                            {
                                if (sliceVector.dot(POSTERIOR_VECTOR) < 0.0f)
                                    rowFlip = true;
                            }
                            break;
                    }

                    for (int volume = 0; volume < volumes; volume++)
                    {
                        for (int s = 0; s < nSlices; s++)
                        {
                            // With reversed input, the reads run backwards, so s always counts in
                            // the non-reversed direction.
                            if (inSlicesReversed)
                            {
                                slice = image.getSlice(slice, volume * nSlices + (nSlices - s - 1));
                            }
                            else
                            {
                                slice = image.getSlice(slice, volume * nSlices + s);
                            }

                            // set the output index that corresponds to the input slice

                            switch (currentOrientation)
                            {
                                case AXIAL:
                                    if (colVector.dot(SUPERIOR_VECTOR) > 0.0f)
                                    {
                                        outSliceBottomInRight[nDim - 2] = s;
                                        outSliceTopInLeft[nDim - 2] = s;
                                    }
                                    else
                                    {
                                        outSliceBottomInRight[nDim - 2] = (nSlices - s - 1);
                                        outSliceTopInLeft[nDim - 2] = (nSlices - s - 1);
                                    }
                                    break;
                                case CORONAL:
                                    if (outOrientation == MostLikePlane.AXIAL)
                                    {
                                        if (colVector.dot(POSTERIOR_VECTOR) > 0.0f)
                                        {
                                            outSliceBottomInRight[nDim - 2] = s;
                                            outSliceTopInLeft[nDim - 2] = s;
                                        }
                                        else
                                        {
                                            outSliceBottomInRight[nDim - 2] = (nSlices - s - 1);
                                            outSliceTopInLeft[nDim - 2] = (nSlices - s - 1);
                                        }
                                    }
                                    else if (outOrientation == MostLikePlane.SAGITTAL)
                                    {
                                        if (rowVector.dot(POSTERIOR_VECTOR) > 0.0f)
                                        {
                                            outSliceBottomInRight[nDim - 1] = s;
                                            outSliceTopInLeft[nDim - 1] = s;
                                        }
                                        else
                                        {
                                            outSliceBottomInRight[nDim - 1] = (nSlices - s - 1);
                                            outSliceTopInLeft[nDim - 1] = (nSlices - s - 1);
                                        }
                                    }
                                    break;
                                case SAGITTAL:
                                    if (rowVector.dot(LEFT_VECTOR) > 0.0f)
                                    {
                                        outSliceBottomInRight[nDim - 1] = s;
                                        outSliceTopInLeft[nDim - 1] = s;
                                    }
                                    else
                                    {
                                        outSliceBottomInRight[nDim - 1] = (nSlices - s - 1);
                                        outSliceTopInLeft[nDim - 1] = (nSlices - s - 1);
                                    }
                                    break;
                                default:
                                    assert false : "invalid new orientation: " + outOrientation;
                            }

                            // Each input row is copied into a one-row buffer, reversed if rowFlip
                            // is set, and written along the open output axis.
                            for (int r = 0; r < nRows; r++)
                            {
                                // extract row r
                                arrayType.copyPixels(slice, r * nCols, row);

                                // set the output index that corresponds to the input row
                                if (currentOrientation == MostLikePlane.AXIAL)
                                {
                                    if (outOrientation == MostLikePlane.CORONAL)
                                    {
                                        if (sliceVector.dot(POSTERIOR_VECTOR) > 0.0f)
                                        {
                                            outSliceBottomInRight[nDim - 3] = r;
                                            outSliceTopInLeft[nDim - 3] = r;
                                        }
                                        else
                                        {
                                            outSliceBottomInRight[nDim - 3] = (nRows - r - 1);
                                            outSliceTopInLeft[nDim - 3] = (nRows - r - 1);
                                        }
                                    }
                                    else if (outOrientation == MostLikePlane.SAGITTAL)
                                    {
                                        if (rowVector.dot(POSTERIOR_VECTOR) > 0.0f)
                                        {
                                            outSliceBottomInRight[nDim - 1] = r;
                                            outSliceTopInLeft[nDim - 1] = r;
                                        }
                                        else
                                        {
                                            outSliceBottomInRight[nDim - 1] = (nRows - r - 1);
                                            outSliceTopInLeft[nDim - 1] = (nRows - r - 1);
                                        }
                                    }
                                } // axial orientation
                                else if (currentOrientation == MostLikePlane.CORONAL ||
                                        currentOrientation == MostLikePlane.SAGITTAL)
                                {
                                    if (outOrientation == MostLikePlane.AXIAL)
                                    {
                                        if (sliceVector.dot(SUPERIOR_VECTOR) > 0.0f)
                                        {
                                            outSliceBottomInRight[nDim - 3] = (nRows - r - 1);
                                            outSliceTopInLeft[nDim - 3] = (nRows - r - 1);
                                        }
                                        else
                                        {
                                            outSliceBottomInRight[nDim - 3] = r;
                                            outSliceTopInLeft[nDim - 3] = r;
                                        }
                                    }
                                    else if (outOrientation == MostLikePlane.CORONAL ||
                                            outOrientation == MostLikePlane.SAGITTAL)
                                    {
                                        if (colVector.dot(SUPERIOR_VECTOR) > 0.0f)
                                        {
                                            outSliceBottomInRight[nDim - 2] = (nRows - r - 1);
                                            outSliceTopInLeft[nDim - 2] = (nRows - r - 1);
                                        }
                                        else
                                        {
                                            outSliceBottomInRight[nDim - 2] = r;
                                            outSliceTopInLeft[nDim - 2] = r;
                                        }
                                    }
                                } // coronal or sagittal orientation
                                else
                                    throw new InvalidImageException("can't reorient " + currentOrientation + " images");

                                // reorder the row if necessary
                                if (rowFlip)
                                    arrayType.flipY(row, dims[nDim - 1]);

                                // put the pixels in their new position
                                outImage.putPix(row,
                                        outSliceTopInLeft,
                                        outSliceBottomInRight);

                            } // rows for this slice

                            // check if cancelled
                            if (worker != null)
                                worker.checkCancelled(volume * nSlices + s);

                            if (twiddler != null)
                                twiddler.twiddle();

                        } // slices

                        // increment outer dimensions
                        if (nDim > 3)
                        {
                            outSliceTopInLeft[nDim - 4]++;
                            outSliceBottomInRight[nDim - 4] = outSliceTopInLeft[nDim - 4];
                            // This is an odometer carry across the axes above the 3D block. The
                            // input sizes are used, and they equal the output sizes there.
                            for (int i = nDim - 4; i > 0; i--)
                            {
                                if (outSliceTopInLeft[i] >= dims[i])
                                {
                                    outSliceTopInLeft[i] = 0;
                                    outSliceBottomInRight[i] = 0;
                                    outSliceTopInLeft[i - 1]++;
                                    outSliceBottomInRight[i - 1] = outSliceTopInLeft[i - 1];
                                }
                            }
                        } // outer dimensions
                    } // volumes
                } // main block
                finally
                {
                    if (twiddler != null)
                        twiddler.done();
                }
                return outImage;
            } // main block
            catch (IOException e)
            {
                throw new InternalError(e.getMessage());
            }
        } // main block
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    } // reorient()

    /**
     * Reverse the slice order of a {@link WritableImage}, in-place.
     *
     * @param image     the image.
     * @param worker    a {@link MonitorWorker} object to handle cancellation.
     * @param verbose   a flag which causes the twiddler and such like to be printed to standard out.
     * @throws InvalidImageException if the supplied image is invalid.
     */
    public static void reverseSlices(final WritableImage image,
                                     final MonitorWorker worker,
                                     final boolean verbose)
            throws InvalidImageException
    {
        // First sanity check the image
        final int nDim = image.getNDim();
        if (nDim < 2)
            throw new InvalidImageException("can't reverse slices in a " + nDim + "-dimensional image");

        final int nSlices = image.getNSlices();
        // Each volume is reversed on its own; for example, in a 20-slice volume, slice 0 swaps
        // with 19 and slice 1 with 18.
        final int volumes = image.getTotalNSlices() / nSlices;

        if (worker != null)
            worker.setAction("Reversing slices", 0, nSlices * volumes * 4);

        // now do the reversal itself
        Twiddler twiddler = null; // twiddler to display if in verbose mode
        if (verbose)
        {
            System.out.print("Reversing slices: ");
            twiddler = new Twiddler();
        }

        // Progress advances four steps per swap, one for each read or write.
        int progress = 0;
        for (int volume = 0; volume < volumes; volume++)
        {
            final int startSlice = volume * nSlices;
            final int endSlice = (volume + 1) * nSlices - 1;

            // Both slices are read before either is written back. An odd slice count leaves the
            // middle slice in place.
            for (int slice = 0; slice < (nSlices / 2); slice++)
            {
                final Object startNSlices = image.getSlice(startSlice + slice);

                if (worker != null)
                    worker.checkCancelled(progress);
                progress++;
                if (twiddler != null)
                    twiddler.twiddle();

                final Object endNSlices = image.getSlice(endSlice - slice);

                if (worker != null)
                    worker.checkCancelled(progress);
                progress++;
                if (twiddler != null)
                    twiddler.twiddle();

                image.putSlice(startNSlices, endSlice - slice);

                if (worker != null)
                    worker.checkCancelled(progress);
                progress++;
                if (twiddler != null)
                    twiddler.twiddle();

                image.putSlice(endNSlices, startSlice + slice);

                if (worker != null)
                    worker.checkCancelled(progress);
                progress++;
                if (twiddler != null)
                    twiddler.twiddle();
            } // loop over slices
        } // loop over time points

        if (twiddler != null)
            twiddler.done();
    } // reverseSlices()

    /**
     * Crop an image to a new size.
     * <p>
     * The size of each dimension of the returned image will be one plus the difference between the high and low
     * indices for that dimension in the <code>cropRanges</code> supplied here.  Each <code>cropRange</code>
     * entry must be two elements in length, low index followed by high index, and each dimension
     * index range must fall within the image dimension.
     *
     * @param image       an image to crop.
     * @param cropRanges  an array of index pairs representing the lower and upper bounds of the cropping in each
     *                    dimension, dimension 0 first.  A null crop range is not allowed.
     * @param worker      a {@link MonitorWorker} object to handle cancellation.
     * @param verbose     verbose mode.
     * @return a new image which contains the source image data as specified
     * by the supplied crop range(s).
     * @throws IllegalArgumentException if any of the supplied indices are invalid.
     */
    public static WritableImage crop(final ReadableImage image,
                                     final int[][] cropRanges,
                                     final MonitorWorker worker,
                                     final boolean verbose)
    {
        try
        {
            // First sanity check the pixel indices.
            checkIndices(image, cropRanges); // will throw an exception if cropRanges invalid

            // checkIndices above has already rejected, with IllegalArgumentException, a wrong pair
            // count, a pair whose length is not 2, and any index outside the image.
            final int nDim = image.getNDim();
            final int[] dims = image.getDims();
            if (cropRanges.length != nDim)
                throw new InvalidImageException("the number of supplied crop indices (" + cropRanges.length +
                        ") is incorrect for cropping a " + nDim + "-dimensional image");

            // test the indices
            for (int dim = 0; dim < image.getNDim(); dim++)
            {
                if (cropRanges[dim] == null)
                    throw new InvalidArgumentException("invalid null crop index for dimension " + dim);
                if (cropRanges[dim].length != 2)
                    throw new InvalidArgumentException("invalid low:high crop indices for dimension " + dim);
                if (cropRanges[dim][0] < 0)
                    throw new InvalidArgumentException("invalid low crop index (" + cropRanges[dim][0] +
                            ") for dimension " + dim);
                if (cropRanges[dim][1] >= dims[dim])
                    throw new InvalidArgumentException("invalid high crop index (" + cropRanges[dim][1] +
                            ") for dimension " + dim);
                if (cropRanges[dim][1] - cropRanges[dim][0] < 0)
                    throw new InvalidArgumentException("invalid crop indices (" +
                            cropRanges[dim][0] + ":" + cropRanges[dim][1] +
                            ") for dimension " + dim);
            } // loop over dimensions

            WritableImage outImage = null;

            try // to crop the image
            {

                int[] newDims = new int[nDim];
                // Each size is high - low + 1, so the range [10, 49] keeps 40 samples.
                for (int dim = 0; dim < nDim; dim++)
                    newDims[dim] = cropRanges[dim][1] - cropRanges[dim][0] + 1;

                final Class<? extends WritableImage> imageClass;
                if (image instanceof WritableImage)
                    imageClass = ((WritableImage)image).getClass();
                else
                    imageClass = getPreferredImageClass();

                if (imageClass == UNCImage.class)
                {
                    try
                    {
                        outImage = new UNCImage(UNCPixFormat.getInstance(image.getPixelDataType()),
                                nDim,
                                newDims);
                    }
                    catch (UNCException e)
                    {
                        throw new InvalidImageException(e.getMessage());
                    }

                }
                else if (imageClass == Analyze75Image.class ||
                        imageClass == NIFTIImage.class)
                {
                    final ANZPixFormat pixFormat = ANZPixFormat.getInstance(image.getPixelDataType());
                    final Short[] dimArray = new Short[nDim];
                    for (int i = 0; i < nDim; i++)
                        dimArray[i] = (short)newDims[nDim - 1 - i];

                    {
                        if (imageClass == Analyze75Image.class)
                            outImage = new Analyze75Image(pixFormat,
                                    dimArray);
                        else if (imageClass == NIFTIImage.class)
                            outImage = new NIFTIImage(pixFormat,
                                    dimArray);
                    }
                }
                else if (imageClass == DCMImage.class)
                {
                    switch (nDim)
                    {
                        case 2:
                            outImage = new DCMImage(image,
                                    newDims[nDim - 1],
                                    newDims[nDim - 2],
                                    1,
                                    1,
                                    image.getPixelDataType());
                            break;
                        case 3:
                            outImage = new DCMImage(image,
                                    newDims[nDim - 1],
                                    newDims[nDim - 2],
                                    newDims[nDim - 3],
                                    1,
                                    image.getPixelDataType());
                            break;
                        case 4:
                            outImage = new DCMImage(image,
                                    newDims[nDim - 1],
                                    newDims[nDim - 2],
                                    newDims[nDim - 3],
                                    newDims[nDim - 4],
                                    image.getPixelDataType());
                            break;
                        default:
                            throw new InvalidArgumentException("can't crop " + nDim + "-dimensional DICOM images");
                    }
                }
                else
                    throw new InvalidImageException("can't crop images of class " +
                            image.getClass().toString());

                // set the title
                final String title = image.getTitle().trim();
                if (title == null)
                    outImage.setTitle("(cropped)");
                else
                    outImage.setTitle(title + " (cropped)");

                final int outNDim = outImage.getNDim();
                final int[] outDims = outImage.getDims();

                // copy over the InfoLists for all indices which
                // map to existing indices
                if ((image instanceof InfoStorer) &&
                        (outImage instanceof InfoStorer))
                {

                    ((InfoStorer)outImage).setInfoList(((InfoStorer)image).getInfoList());

                    for (int axis = 0; axis < outNDim; axis++)
                    {
                        for (int index = 0; index < outDims[axis]; index++)
                        {
                            try
                            {
                                final InfoList sliceList = ((InfoStorer)image).getInfoList(axis, index + cropRanges[axis][0]);
                                ((InfoStorer)outImage).setInfoList(sliceList, axis, index);
                            }
                            catch (IndexOutOfBoundsException e)
                            {
                                ; // do nothing if out of range
                            }
                        } // loop over index
                    } // loop over image axes
                } // ok to set InfoList and Info stuff for images

                // correct the relevant fields for the output image
                if (nDim > 1)
                {
                    float pixelZSize = 0.0f;
                    float pixelYSize;
                    float pixelXSize;
                    // correct pixel sizes
                    try
                    {
                        pixelXSize = image.getPixelXSize();
                        pixelYSize = image.getPixelYSize();
                        if (nDim > 2)
                        {
                            pixelZSize = image.getPixelZSize();
                            outImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize, pixelZSize});
                        }
                        else
                            outImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize});
                    }
                    catch (ParameterNotSetException e)
                    {
                        throw new InvalidImageException(e.getMessage());
                    }

                    // correct the patient position vector (and individual slice vectors)
                    Object pix = null;
                    Object outPix = null;

                    final Vector3f[] patientOrientation = image.getImageOrientationPatient();
                    if (patientOrientation != null)
                    {
                        // The origin moves by the low index times the pixel size along each axis.
                        // For example, cropping from column 10 at 0.5 mm shifts it 5 mm along the
                        // row direction.
                        Vector3f translation = new Vector3f();
                        patientOrientation[0].scale(pixelXSize * cropRanges[nDim - 1][0]);
                        translation.add(patientOrientation[0]);
                        patientOrientation[1].scale(pixelYSize * cropRanges[nDim - 2][0]);
                        translation.add(patientOrientation[1]);
                        if (nDim > 2)
                        {
                            patientOrientation[2].scale(pixelZSize * cropRanges[nDim - 3][0]);
                            translation.add(patientOrientation[2]);
                        }
                        final Point3f position = image.getImagePositionPatient();
                        if (position != null)
                        {
                            position.add(translation);
                            outImage.setImageOrientationPositionPatient(image.getImageOrientationPatient(), position, true);
                        }
                    }

                    // correct slice parameters
                    if (nDim > 2)
                    {
                        // Output slice s takes the geometry of input slice low + s, shifted by the
                        // same in-plane offset.
                        for (int slice = 0; slice < cropRanges[nDim - 3][1] - cropRanges[nDim - 3][0] + 1; slice++)
                        {
                            Vector3f[] sliceOrientation = image.getImageOrientationPatient(slice + cropRanges[nDim - 3][0]);
                            if (sliceOrientation != null)
                            {
                                Vector3f translation = new Vector3f();
                                sliceOrientation[0].scale(pixelXSize * cropRanges[nDim - 1][0]);
                                translation.add(sliceOrientation[0]);
                                sliceOrientation[1].scale(pixelYSize * cropRanges[nDim - 2][0]);
                                translation.add(sliceOrientation[1]);
                                Point3f position = image.getImagePositionPatient(slice + cropRanges[nDim - 3][0]);
                                if (position != null)
                                {
                                    position.add(translation);
                                    outImage.setImagePositionPatient(position, slice);
                                }
                            }
                        }
                    } // correct slice parameters for slice change
                } // correct geometry

                // if required, re-orient the in-plane crop ranges for radiological orientation
                final MostLikePlane plane = image.getMostLikePlane();
                // In-plane crop ranges are mirrored where the stored axis runs against the
                // radiological direction. With 256 columns, [10, 49] becomes [206, 245]. This
                // writes into the caller's cropRanges array.
                final Vector3f[] imageOrientation = image.getImageOrientationPatient();
                if (imageOrientation != null)
                {
                    imageOrientation[0].normalize();
                    imageOrientation[1].normalize();
                    final Vector3f left = new Vector3f(1.0f, 0.0f, 0.0f);
                    final Vector3f posterior = new Vector3f(0.0f, 1.0f, 0.0f);
                    final Vector3f superior = new Vector3f(0.0f, 0.0f, 1.0f);
                    switch (plane)
                    {
                        case AXIAL:
                            if (imageOrientation[0].dot(left) < 0.0f)
                            {
                                int tmp = cropRanges[nDim - 1][1];
                                cropRanges[nDim - 1][1] = image.getNCols() - 1 - cropRanges[nDim - 1][0];
                                cropRanges[nDim - 1][0] = image.getNCols() - 1 - tmp;
                            }
                            if (imageOrientation[1].dot(posterior) < 0.0f)
                            {
                                int tmp = cropRanges[nDim - 2][1];
                                cropRanges[nDim - 2][1] = image.getNRows() - 1 - cropRanges[nDim - 2][0];
                                cropRanges[nDim - 2][0] = image.getNRows() - 1 - tmp;
                            }
                            break;
                        case CORONAL:
                            if (imageOrientation[0].dot(left) < 0.0f)
                            {
                                int tmp = cropRanges[nDim - 1][1];
                                cropRanges[nDim - 1][1] = image.getNCols() - 1 - cropRanges[nDim - 1][0];
                                cropRanges[nDim - 1][0] = image.getNCols() - 1 - tmp;
                            }
                            if (imageOrientation[1].dot(superior) > 0.0f)
                            {
                                int tmp = cropRanges[nDim - 2][1];
                                cropRanges[nDim - 2][1] = image.getNRows() - 1 - cropRanges[nDim - 2][0];
                                cropRanges[nDim - 2][0] = image.getNRows() - 1 - tmp;
                            }
                            break;
                        case SAGITTAL:
                            if (imageOrientation[0].dot(posterior) < 0.0f)
                            {
                                int tmp = cropRanges[nDim - 1][1];
                                cropRanges[nDim - 1][1] = image.getNCols() - 1 - cropRanges[nDim - 1][0];
                                cropRanges[nDim - 1][0] = image.getNCols() - 1 - tmp;
                            }
                            if (imageOrientation[1].dot(superior) > 0.0f)
                            {
                                int tmp = cropRanges[nDim - 2][1];
                                cropRanges[nDim - 2][1] = image.getNRows() - 1 - cropRanges[nDim - 2][0];
                                cropRanges[nDim - 2][0] = image.getNRows() - 1 - tmp;
                            }
                            break;
                        default:
                            break;
                    }
                } // orthogonal orientation

                // now do the actual cropping of the image
                int[] topInLeft = new int[nDim];
                int[] bottomInRight = new int[nDim];
                int[] outTopInLeft = new int[outNDim];
                int[] outBottomInRight = new int[outNDim];

                // Dimension 0 is set per step of the copy loop below. The other dimensions are
                // fixed to the crop window and to the full output extent.
                for (int i = 1; i < nDim; i++)
                {
                    topInLeft[i] = cropRanges[i][0];
                    bottomInRight[i] = cropRanges[i][1];
                }
                for (int i = 1; i < outNDim; i++)
                {
                    outTopInLeft[i] = 0;
                    outBottomInRight[i] = outDims[i] - 1;
                }

                Twiddler twiddler = null;
                if (verbose)
                {
                    System.out.print("Cropping: ");
                    twiddler = new Twiddler();
                }

                if (worker != null)
                    worker.setAction("Cropping image", 0, cropRanges[0][1] - cropRanges[0][0] + 1);

                try
                {
                    int progress = 0;
                    Object slice = null;

                    // set the minMax pixel values from this cropped image
                    final PixelDataType arrayType = image.getPixelDataType();
                    int min = Integer.MAX_VALUE;
                    int max = Integer.MIN_VALUE;
                    double[] minmax;
                    Object pixels = null;

                    // copy all the data
                    for (int crop = cropRanges[0][0]; crop <= cropRanges[0][1]; crop++)
                    {
                        // One index of dimension 0 is copied per step. If the output has fewer
                        // dimensions, each step fills its whole first axis.
                        topInLeft[0] = crop;
                        bottomInRight[0] = crop;
                        if (outNDim < nDim)
                        { // the output image has fewer dimensions than the input image
                            outTopInLeft[0] = 0;
                            outBottomInRight[0] = outDims[0] - 1;
                        }
                        else
                        {
                            outTopInLeft[0] = progress;
                            outBottomInRight[0] = progress;
                        }

                        if (twiddler != null)
                            twiddler.twiddle();
                        pixels = image.getPix(topInLeft, bottomInRight);
                        // find the true minMax as we go
                        minmax = Histogram.getMinMax(pixels, arrayType, ComplexMode.MAGNITUDE);
                        // Min and max are taken from magnitudes, then floored and ceiled to
                        // integers. A failure to store them leaves them unset.
                        if (minmax[0] < min)
                            min = (int)Math.floor(minmax[0]);
                        if (minmax[1] > max)
                            max = (int)Math.ceil(minmax[1]);
                        outImage.putPix(pixels, outTopInLeft, outBottomInRight);
                        if (worker != null)
                            worker.checkCancelled(crop - cropRanges[0][0]);
                        progress++;
                    } // loop over slices
                    try
                    {
                        if (outImage != null)
                            outImage.setMinMax(min, max);
                    }
                    catch (InvalidImageException e)
                    {
                        ; // leave the minMax unset
                    }

                    return outImage;
                } // main block
                finally
                {
                    if (twiddler != null)
                        twiddler.done();
                }
            } // main block - crop
            catch (IOException e)
            {
                throw new InternalError(e.getMessage());
            }
        } // main block
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    } // crop()

    /**
     * Automatically crop an image, removing the edges whose pixels are all below the
     * cropping threshold.  The threshold is the Otsu threshold, if the image has no negative
     * pixel values; otherwise only edges whose pixels are all zero are removed.
     *
     * @param image an image.
     * @return a new image which contains the cropped source image data.
     * @throws InvalidImageException if the supplied image is invalid.
     */
    public static WritableImage autoCrop(final ReadableImage image)
            throws InvalidImageException
    {
        // Java rejects a catch clause for a checked exception that the try body cannot throw. The
        // dead "if (false) throw" below makes the CancelledException catch legal, and the language
        // allows if (false) as compilable dead code. No worker is passed, so the cancellation
        // checks inside are skipped.
        try
        {
            // the call may throw this without declaring it
            if (false)
                throw (CancelledException)null;
            return autoCrop(image, (Double)null, (MonitorWorker)null, false);
        }
        catch (CancelledException e)
        {
            throw new InternalError(e.getMessage(), e);
        }
    } // autoCrop()

    /**
     * Automatically crop an image, removing the edges whose pixels are all below a cropping threshold.
     *
     * @param image     an image.
     * @param threshold a cropping threshold.  Set to <code>null</code> to auto-calculate the Otsu threshold.
     * @return a new {@link WritableImage} which contains the cropped source image data.
     * @throws InvalidImageException if the supplied image is invalid.
     */
    public static WritableImage autoCrop(final ReadableImage image,
                                         final Double threshold)
            throws InvalidImageException
    {
        // Same dead-throw arrangement as autoCrop(ReadableImage), so the CancelledException catch
        // compiles.
        try
        {
            // the call may throw this without declaring it
            if (false)
                throw (CancelledException)null;
            return autoCrop(image, threshold, (MonitorWorker)null, false);
        }
        catch (CancelledException e)
        {
            throw new InternalError(e.getMessage(), e);
        }
    } // autoCrop()

    /**
     * Automatically crop an image, using an automatically calculated threshold.
     * The supplied worker and verbose flag are not used.
     *
     * @param image     an image to process.
     * @param worker    a {@link MonitorWorker} object.
     * @param verbose   a verbose flag.
     * @return a new {@link WritableImage} which contains the cropped source image data.
     * @throws InvalidImageException if the supplied image is invalid.
     */
    public static WritableImage autoCrop(final ReadableImage image,
                                         final MonitorWorker worker,
                                         final boolean verbose)
            throws InvalidImageException
    {
        return autoCrop(image, (Double)null, (MonitorWorker)null, false);
    } // autoCrop()

    /**
     * Automatically crop an image, removing the edges whose pixels are all below a cropping threshold.
     *
     * @param image     an image to process.
     * @param threshold a cropping threshold.  Set to <code>null</code> to auto-calculate the Otsu threshold.
     * @param worker    a {@link MonitorWorker} object to handle cancellation.
     * @param verbose   a flag which causes the twiddler and such like to be printed to standard out.
     * @return a new {@link WritableImage} which contains the cropped source image data.
     * @throws InvalidImageException if the supplied image is invalid.
     */
    public static WritableImage autoCrop(final ReadableImage image,
                                         final Double threshold,
                                         final MonitorWorker worker,
                                         final boolean verbose)
            throws InvalidImageException
    {
        return autoCrop(image, threshold, worker, verbose, false);
    } // autoCrop()

    /**
     * Automatically crop an image along all dimensions except the two in-plane dimensions,
     * using an automatically calculated threshold.
     *
     * @param image an image.
     * @return a new image which contains the cropped source image data.
     * @throws InvalidImageException if the supplied image is invalid.
     */
    public static WritableImage autoCropSlices(final ReadableImage image)
            throws InvalidImageException
    {
        // Same dead-throw arrangement as autoCrop(ReadableImage), so the CancelledException catch
        // compiles.
        try
        {
            // the call may throw this without declaring it
            if (false)
                throw (CancelledException)null;
            return autoCropSlices(image, (Double)null, (MonitorWorker)null, false);
        }
        catch (CancelledException e)
        {
            throw new InternalError(e.getMessage(), e);
        }
    } // autoCropSlices()

    /**
     * Automatically crop an image along all dimensions except the two in-plane dimensions.
     *
     * @param image     an image.
     * @param threshold a cropping threshold.  Set to <code>null</code> to auto-calculate the Otsu threshold.
     * @return a new image which contains the cropped source image data.
     * @throws InvalidImageException if the supplied image is invalid.
     */
    public static WritableImage autoCropSlices(final ReadableImage image,
                                               final Double threshold)
            throws InvalidImageException
    {
        // Same dead-throw arrangement as autoCrop(ReadableImage), so the CancelledException catch
        // compiles.
        try
        {
            // the call may throw this without declaring it
            if (false)
                throw (CancelledException)null;
            return autoCropSlices(image, threshold, (MonitorWorker)null, false);
        }
        catch (CancelledException e)
        {
            throw new InternalError(e.getMessage(), e);
        }
    } // autoCropSlices()

    /**
     * Automatically crop an image along all dimensions except the two in-plane dimensions,
     * using an automatically calculated threshold.
     * The supplied worker and verbose flag are not used.
     *
     * @param image      an image to process.
     * @param worker     a {@link MonitorWorker} object.
     * @param verbose    a verbose flag.
     * @return a new image which contains the cropped source image data.
     * @throws InvalidImageException if the supplied image is invalid.
     */
    public static WritableImage autoCropSlices(final ReadableImage image,
                                               final MonitorWorker worker,
                                               final boolean verbose)
            throws InvalidImageException
    {
        return autoCropSlices(image, (Double)null, (MonitorWorker)null, false);
    } // autoCropSlices()

    /**
     * Automatically crop an image along all dimensions except the two in-plane dimensions.
     *
     * @param image     an image to process.
     * @param threshold a pixel magnitude threshold for cropping.  Set to <code>null</code>
     *                  so that the Otsu threshold is used.
     * @param worker    a {@link MonitorWorker} object to handle cancellation.
     * @param verbose   a flag which causes the twiddler and such like to be printed to standard out.
     * @return a new image which contains the cropped source image data.
     * @throws InvalidImageException if the supplied image is invalid.
     */
    public static WritableImage autoCropSlices(final ReadableImage image,
                                               final Double threshold,
                                               final MonitorWorker worker,
                                               final boolean verbose)
            throws InvalidImageException
    {
        return autoCrop(image, threshold, worker, verbose, true);
    } // autoCropSlices()

    /**
     * Automatically crop an image, removing the edges whose pixels are all below a cropping threshold.
     * If no threshold is supplied, the Otsu threshold is used if the image has no negative pixel values;
     * otherwise only edges whose pixels are all zero are removed.
     *
     * @param image      an image to process.
     * @param threshold  a pixel magnitude threshold for cropping, or <code>null</code>.
     * @param worker     a {@link MonitorWorker} object to handle cancellation.
     * @param verbose    a flag which causes the twiddler and such like to be printed to standard out.
     * @param slicesOnly if <code>true</code>, do not crop the two in-plane dimensions.
     * @return a new image which contains the cropped source image data.
     * @throws InvalidImageException if the supplied image is invalid.
     */
    private static WritableImage autoCrop(final ReadableImage image,
                                          final Double threshold,
                                          final MonitorWorker worker,
                                          final boolean verbose,
                                          final boolean slicesOnly)
            throws InvalidImageException
    {
        final PixelDataType arrayType = image.getPixelDataType();

        // try to auto-calculate an Otsu Threshold
        Double thresh = threshold;
        // A null threshold asks for Otsu, but only when the histogram minimum is not negative.
        // Otherwise thresh stays null, and any nonzero pixel counts as content.
        if (thresh == null)
        {
            Histogram histogram = new Histogram(image.getPix(), arrayType, ComplexMode.MAGNITUDE);
            if (histogram.getHistoMin() >= 0.0)
                thresh = histogram.otsuThreshold();
        }

        final int nDim = image.getNDim();
        final int[] dims = image.getDims();
        final int[][] cropRanges = new int[nDim][2];
        final int[] firstCorner = new int[nDim];
        final int[] lastCorner = new int[nDim];

        /*
         * set crop ranges to default.
         */
        for (int dim = 0; dim < nDim; dim++)
        {
            cropRanges[dim][0] = 0;
            cropRanges[dim][1] = dims[dim] - 1;
            firstCorner[dim] = 0;
            lastCorner[dim] = dims[dim] - 1;
        }

        // sweep each of the dimensions other than the in-plane ones from both ends
        for (int dim = 0; dim < nDim - 2; dim++)
        {
            // first forward trawl
            firstCorner[dim] = cropRanges[dim][0];
            // Each probe reads the hyperslab with this axis pinned at one index and every other
            // axis over its current range. Earlier axes are already narrowed, so later sweeps look
            // only inside the kept region.
            lastCorner[dim] = firstCorner[dim];
            boolean searching = true;
            while (searching && firstCorner[dim] < cropRanges[dim][1])
            {
                if (worker != null)
                    worker.checkCancelled();
                final Object pixels = image.getPix(firstCorner, lastCorner);
                float[] floatPixels = arrayType.getPixelsAsFloat(pixels);

                for (float floatPixel : floatPixels)
                {
                    // A pixel is content when it is at or above thresh, or, when there is no
                    // threshold, when it is nonzero. The comparison is done in float.
                    if ((thresh != null && floatPixel >= thresh) ||
                            (thresh == null && floatPixel != 0f))
                    {
                        searching = false;
                        break;
                    }
                }
                if (searching)
                {
                    firstCorner[dim]++;
                    lastCorner[dim]++;
                } // still searching
            } // forward trawl
            cropRanges[dim][0] = firstCorner[dim];

            // Now go from the other end back
            firstCorner[dim] = cropRanges[dim][1];
            lastCorner[dim] = firstCorner[dim];
            searching = true;

            while (searching && firstCorner[dim] > cropRanges[dim][0])
            {
                final Object pixels = image.getPix(firstCorner, lastCorner);
                float[] floatPixels = arrayType.getPixelsAsFloat(pixels);

                for (float floatPixel : floatPixels)
                {
                    if ((thresh != null && floatPixel >= thresh) ||
                            (thresh == null && floatPixel != 0f))
                    {
                        searching = false;
                        break;
                    }
                }
                if (searching)
                {
                    firstCorner[dim]--;
                    lastCorner[dim]--;
                } // still searching
            } // backward trawl
            cropRanges[dim][1] = lastCorner[dim];

            // The lower corner is restored so that this axis spans its kept range while later axes
            // are swept; lastCorner already sits at the upper bound.
            firstCorner[dim] = cropRanges[dim][0];
        } // dim loop

        if (!slicesOnly)
        {
            // Now work on the last two (in-plane) dims.
            // The search must be done on every slice.
            final int nCols = image.getNCols();
            final int nRows = image.getNRows();
            final int totalNSlices = image.getTotalNSlices();

            // In-plane ranges start inverted, with low at the far edge and high at 0, and each
            // slice can only widen them, so the result is the union over all slices. If no pixel
            // in any slice passes, the ranges are still inverted when passed to crop().
            cropRanges[nDim - 2][0] = dims[nDim - 2] - 1;
            cropRanges[nDim - 2][1] = 0;
            cropRanges[nDim - 1][0] = dims[nDim - 1] - 1;
            cropRanges[nDim - 1][1] = 0;

            for (int slice = 0; slice < totalNSlices; slice++)
            {
                if (worker != null)
                    worker.checkCancelled();

                final Object pixels = image.getSlice(slice);

                final float[] floatPixels = arrayType.getPixelsAsFloat(pixels);

                // find where this slice has first used rows
                int i = 0;
                // Rows are scanned only up to the current low bound. A hit lowers that bound,
                // which also ends the row loop.
                for (int row = 0; row < cropRanges[nDim - 2][0]; row++)
                {
                    for (int col = 0; col < nCols; col++)
                    {
                        if ((thresh != null && floatPixels[i] >= thresh) ||
                                (thresh == null && floatPixels[i] != 0f))
                        {
                            cropRanges[nDim - 2][0] = row;
                            break;
                        }
                        i++;
                    } // columns
                } // rows

                // find where this slice has last used rows
                int end = nCols * nRows - 1;
                // end walks backwards from the last pixel of the slice, one column at a time.
                for (int row = dims[nDim - 2] - 1; row > cropRanges[nDim - 2][1]; row--)
                {
                    for (int col = 0; col < nCols; col++)
                    {
                        if ((thresh != null && floatPixels[end] >= thresh) ||
                                (thresh == null && floatPixels[end] != 0f))
                        {
                            cropRanges[nDim - 2][1] = row;
                            break;
                        }
                        end--;
                    } // columns
                } // rows

                // find where this slice has first used columns
                for (int col = 0; col < cropRanges[nDim - 1][0]; col++)
                {
                    // Columns are scanned up to the current bound, and the first hit in a column
                    // is enough.
                    for (int row = 0; row < nRows; row++)
                    {
                        i = row * nCols + col;
                        if ((thresh != null && floatPixels[i] >= thresh) ||
                                (thresh == null && floatPixels[i] != 0f))
                        {
                            cropRanges[nDim - 1][0] = col;
                            break;
                        }
                    } // rows
                } // columns

                // find where this slice has last used columns
                for (int col = dims[nDim - 1] - 1; col > cropRanges[nDim - 1][1]; col--)
                {
                    for (int row = 0; row < nRows; row++)
                    {
                        i = row * nCols + col;
                        if ((thresh != null && floatPixels[i] >= thresh) ||
                                (thresh == null && floatPixels[i] != 0f))
                        {
                            cropRanges[nDim - 1][1] = col;
                            break;
                        }
                    } // rows
                } // columns

            } // loop over slices
        } // in-plane cropping

        // now everything is set up, call the crop() method
        try
        {
            // the call may throw this without declaring it
            if (false)
                throw (InvalidArgumentException)null;
            // crop() can rethrow InvalidArgumentException through sneakyThrow without declaring
            // it. The dead throw above is what lets the catch below compile.
            return crop(image, cropRanges, worker, verbose);
        }
        catch (InvalidArgumentException e)
        {
            throw new InternalError(e.getMessage(), e);
        }
    } // autoCrop()

    /**
     * Pad an image (add pixels outside each edge of the input image) to a new size.
     *
     * @param image      an image to pad.
     * @param padSamples an array of integers, whose length equals <code>image.getNDim()</code>,
     *                   representing the new dimension sizes in each dimension (dimension 0 is the most
     *                   significant index).  Any entry smaller than the
     *                   image equivalent entry leaves that dimension unpadded.
     * @param worker     a {@link MonitorWorker} object to handle cancellation.
     * @param verbose    a flag which causes the twiddler and such like to be printed to standard out.
     * @return a new image which contains the source image data, centred in the padded image.
     */
    public static WritableImage pad(final ReadableImage image,
                                    final int[] padSamples,
                                    final MonitorWorker worker,
                                    final boolean verbose)
    {
        try
        {
            WritableImage outImage = null;

            final int nDim = image.getNDim();
            final int[] dims = image.getDims();
            // Each samples[d] is max(padSamples[d], dims[d]), so padding never shrinks an axis.
            final int[] samples = new int[nDim];

            if (padSamples.length != nDim)
                throw new InvalidArgumentException("the supplied number of pad samples (" + padSamples.length +
                        ") is incorrect for padding a " + nDim + "-dimensional image");

            // test the indices
            for (int dim = 0; dim < nDim; dim++)
                if (padSamples[dim] < dims[dim])
                    samples[dim] = dims[dim];
                else
                    samples[dim] = padSamples[dim];

            try // to pad the image
            {
                final Class<? extends WritableImage> imageClass;
                if (image instanceof WritableImage)
                    imageClass = ((WritableImage)image).getClass();
                else
                    imageClass = getPreferredImageClass();

                if (imageClass == UNCImage.class)
                {
                    try
                    {
                        outImage = new UNCImage(UNCPixFormat.getInstance(image.getPixelDataType()),
                                nDim,
                                samples);
                    }
                    catch (UNCException e)
                    {
                        throw new InvalidImageException(e.getMessage());
                    } // UNC image

                }
                else if (imageClass == Analyze75Image.class ||
                        imageClass == NIFTIImage.class)
                {
                    final ANZPixFormat pixFormat = ANZPixFormat.getInstance(image.getPixelDataType());
                    final Short[] dimArray = new Short[nDim];
                    for (int i = 0; i < nDim; i++)
                        dimArray[i] = (short)samples[nDim - 1 - i];

                    {
                        if (imageClass == Analyze75Image.class)
                            outImage = new Analyze75Image(pixFormat,
                                    dimArray);
                        else if (imageClass == NIFTIImage.class)
                            outImage = new NIFTIImage(pixFormat,
                                    dimArray);
                    }
                }
                else if (imageClass == DCMImage.class)
                {
                    switch (nDim)
                    {
                        case 2:
                            outImage = new DCMImage(image,
                                    samples[nDim - 1],
                                    samples[nDim - 2],
                                    1,
                                    1,
                                    image.getPixelDataType());
                            break;
                        case 3:
                            outImage = new DCMImage(image,
                                    samples[nDim - 1],
                                    samples[nDim - 2],
                                    samples[nDim - 3],
                                    1,
                                    image.getPixelDataType());
                            break;
                        case 4:
                            outImage = new DCMImage(image,
                                    samples[nDim - 1],
                                    samples[nDim - 2],
                                    samples[nDim - 3],
                                    samples[nDim - 4],
                                    image.getPixelDataType());
                            break;
                        default:
                            throw new InvalidArgumentException("can't pad " + nDim + "-dimensional DICOM images");
                    }
                }
                else
                    throw new InvalidArgumentException("can't pad images of class " +
                            image.getClass().toString());

                // copy over the InfoLists
                if ((image instanceof InfoStorer) &&
                        (outImage instanceof InfoStorer))
                {
                    ((InfoStorer)outImage).setInfoList(((InfoStorer)image).getInfoList());

                    for (int axis = 0; axis < nDim; axis++)
                    {
                        // Content starts at floor((new - old) / 2). Padding 100 to 132 puts it at
                        // 16, with 16 added on each side. Padding 100 to 131 puts it at 15, with
                        // 16 added after.
                        int axisProduct = (int)((float)(samples[axis] - dims[axis]) / 2f);
                        for (int index = 0; index < dims[axis]; index++)
                        {
                            try
                            {
                                final InfoList sliceList = ((InfoStorer)image).getInfoList(axis, index);
                                ((InfoStorer)outImage).setInfoList(sliceList, axis, index + axisProduct);
                            }
                            catch (IndexOutOfBoundsException e)
                            {
                                ; // do nothing if out of range
                            }
                        } // loop over index
                    } // loop over image axes
                } // ok to copy overlays across

                // set the title
                final String title = image.getTitle().trim();
                if (title == null)
                    outImage.setTitle("(padded)");
                else
                    outImage.setTitle(title + " (padded)");

                // correct the relevant fields for the output image
                if (nDim > 1)
                {
                    float pixelXSize;
                    float pixelYSize;
                    float pixelZSize = 0.0f;
                    try
                    {
                        pixelXSize = image.getPixelXSize();
                        pixelYSize = image.getPixelYSize();
                        if (nDim > 2)
                        {
                            pixelZSize = image.getPixelZSize();
                            outImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize, pixelZSize});
                        }
                        else
                            outImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize});
                    }
                    catch (ParameterNotSetException e)
                    {
                        throw new InvalidImageException(e.getMessage());
                    }

                    // correct the patient position vector (and individual slice position vectors)
                    Object pix = null;
                    final Vector3f[] patientOrientation = image.getImageOrientationPatient();
                    if (patientOrientation != null)
                    {
                        Vector3f translation = new Vector3f();
                        // The origin moves back by half the added samples along each axis. For
                        // example, padding 100 to 132 columns at 0.5 mm shifts it 8 mm against the
                        // row direction.
                        patientOrientation[0].scale(-pixelXSize * ((float)(samples[nDim - 1] - dims[nDim - 1]) / 2f));
                        translation.add(patientOrientation[0]);
                        patientOrientation[1].scale(-pixelYSize * ((float)(samples[nDim - 2] - dims[nDim - 2]) / 2f));
                        translation.add(patientOrientation[1]);
                        if (nDim > 2)
                        {
                            patientOrientation[2].scale(-pixelZSize * ((float)(samples[nDim - 3] - dims[nDim - 3]) / 2f));
                            translation.add(patientOrientation[2]);
                        }

                        final Point3f position = image.getImagePositionPatient();
                        if (position != null)
                        {
                            position.add(translation);
                            outImage.setImageOrientationPositionPatient(image.getImageOrientationPatient(),
                                    position,
                                    true);
                        }
                    }

                    // correct slice parameters
                    if (nDim > 2)
                    {
                        // Input slice s keeps its geometry but is stored at s + sliceOffset.
                        final int sliceOffset = (int)((float)(samples[nDim - 3] - dims[nDim - 3]) / 2f);
                        for (int slice = 0; slice < dims[nDim - 3]; slice++)
                        {
                            Vector3f[] sliceOrientation = image.getImageOrientationPatient(slice);
                            if (sliceOrientation != null)
                            {
                                Vector3f translation = new Vector3f();
                                sliceOrientation[0].scale(-pixelXSize * ((float)(samples[nDim - 1] - dims[nDim - 1]) / 2f));
                                translation.add(sliceOrientation[0]);
                                sliceOrientation[1].scale(-pixelYSize * ((float)(samples[nDim - 2] - dims[nDim - 2]) / 2f));
                                translation.add(sliceOrientation[1]);
                                Point3f position = image.getImagePositionPatient(slice);
                                if (position != null)
                                {
                                    position.add(translation);
                                    outImage.setImagePositionPatient(position, slice + sliceOffset);
                                }
                            }
                        }
                    } // correct slice parameters for slice change
                } // nDim > 1

                // now do the actual padding of the image,
                // placing each source slice in the middle of the output
                final int[] topInLeft = new int[nDim];
                final int[] bottomInRight = new int[nDim];
                final int[] outTopInLeft = new int[nDim];
                final int[] outBottomInRight = new int[nDim];

                for (int i = 1; i < nDim; i++)
                {
                    topInLeft[i] = 0;
                    bottomInRight[i] = dims[i] - 1;
                    // Each source block is placed at the same floor offset that is used for the
                    // info lists.
                    outTopInLeft[i] = (int)((float)(samples[i] - dims[i]) / 2f);
                    outBottomInRight[i] = outTopInLeft[i] + dims[i] - 1;
                }

                Twiddler twiddler = null;
                if (verbose)
                {
                    System.out.print("Padding: ");
                    twiddler = new Twiddler();
                }

                if (worker != null)
                    worker.setAction("Padding image", 0, dims[0]);

                int progress = 0;
                Object pixels = null;
                try
                {
                    // set the minMax pixel values from this padded image
                    final PixelDataType arrayType = image.getPixelDataType();
                    int min = Integer.MAX_VALUE;
                    int max = Integer.MIN_VALUE;
                    double[] minmax;
                    Object outSlice = null;

                    // copy all the data
                    final int outOffset = (int)((float)(samples[0] - dims[0]) / 2f);
                    // Dimension 0 is copied one index at a time, shifted by outOffset. Pixels
                    // outside the copied block keep whatever the new image was created with.
                    for (int crop = 0; crop < dims[0]; crop++)
                    {
                        topInLeft[0] = crop;
                        bottomInRight[0] = crop;
                        outTopInLeft[0] = outOffset + progress;
                        outBottomInRight[0] = outTopInLeft[0];

                        if (twiddler != null)
                            twiddler.twiddle();
                        pixels = image.getPix(topInLeft, bottomInRight);
                        minmax = Histogram.getMinMax(pixels, arrayType, ComplexMode.MAGNITUDE);
                        if (minmax[0] < min)
                            min = (int)Math.floor(minmax[0]);
                        if (minmax[1] > max)
                            max = (int)Math.ceil(minmax[1]);
                        outImage.putPix(pixels, outTopInLeft, outBottomInRight);
                        if (worker != null)
                            worker.checkCancelled(progress);
                        progress++;
                    } // z coords of old image
                    try
                    {
                        outImage.setMinMax(min, max);
                    }
                    catch (InvalidImageException e)
                    {
                        // carry on: even if not set, we still have valid output
                    }
                } // blank image copied
                finally
                {
                    if (twiddler != null)
                        twiddler.done();
                }
                return outImage;
            } // main block - pad
            catch (IOException e)
            {
                throw new InternalError(e.getMessage());
            }
        } // main block
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    } // pad()

    /**
     * Intensity-match each of the images in the given image array to the intensity standard.
     * For each image, a ratio image between the standard and the image is calculated and used to
     * create an {@link IntensityCorrection}; the image is then multiplied by the correction.
     * Each element of <code>images</code> is replaced by its intensity-matched version, with the
     * pixel data type of the standard image.
     *
     * @param image         the intensity standard image.
     * @param images        the images to be intensity-matched.
     * @param component     the component passed to the {@link IntensityCorrection}.
     * @param threshold     the threshold for correction; voxels with intensity
     *                      less than this value are ignored.
     * @param maxRatio      the maximum correction value allowed.  Any voxels with correction values
     *                      larger than this value are discarded.  Set to <code>null</code> for no limit.
     * @param zeroOutside   not used.
     * @param worker        not used.
     * @param verbose       additional progress messages to be written to standard output.
     * @return an array of intensity corrections, one for each of the supplied images.
     * @throws InvalidImageException    if calculating the ratio or rescaling fails.
     * @throws CancelledException       if the operation was interrupted.
     * @throws InvalidArgumentException if the intensity correction cannot be fitted.
     * @throws IOException              if an I/O error occurs whilst reading from disk.
     */
    public static IntensityCorrection[] intensityMatch(final ReadableImage image,
                                                       final WritableImage[] images,
                                                       final int component,
                                                       final double threshold,
                                                       final Double maxRatio,
                                                       final boolean zeroOutside,
                                                       final MonitorWorker worker,
                                                       final boolean verbose)
            throws InvalidImageException, CancelledException, InvalidArgumentException, IOException
    {
        String standardVar = "standard";
        String imageVar = "image";
        String ratioVar = "ratio";

        // The ratio is standard / image, and the fitted correction is multiplied back into the
        // image. A voxel at 100 against a standard of 200 has ratio 2.0.
        String calculateRatioExpression = standardVar + "/" + imageVar;
        String calculateMultipliedExpression = ratioVar + "*" + imageVar;
        String[] inVariables01 = new String[]{standardVar, imageVar};
        String[] inVariables12 = new String[]{ratioVar, imageVar};

        // the intensity-matched images are given the pixel data type of the standard
        final PixelDataType arrayType = image.getPixelDataType();

        // create the intensity corrections
        final IntensityCorrection[] intensityCorrections = new IntensityCorrection[images.length];
        int setNo = 0;
        for (WritableImage workImage : images)
        {
            try
            {
                // we now make an image where each voxel represents the ratio between
                // the standard and each voxel in each image we're going to match
                if (verbose)
                    System.out.print("creating ratio image for input image " +
                            Integer.toString(setNo) + " ... ");

                ReadableImage standardCopy = null;
                ReadableImage workImageCopy = null;
                final AlgebraWorker ratioWorker;
                ReadableImage inImageCopy = null;
                try
                {
                    standardCopy = image.getCopy();
                    workImageCopy = workImage.getCopy();
                    ratioWorker = new AlgebraWorker(calculateRatioExpression,
                            threshold,
                            0.0,
                            maxRatio,
                            new ReadableImage[]{standardCopy, workImageCopy},
                            inVariables01,
                            false,
                            (Float)null,
                            (ReadableImage)null,
                            (File)null,
                            (String)null,
                            true,
                            false);
                    ratioWorker.execute();
                    // get() blocks until the worker finishes, and any status other than NORMAL is
                    // an error.
                    if (ratioWorker.get() != ExitStatus.NORMAL)
                        throw new InvalidImageException("when calculating ratio: " + ratioWorker.errorMessage);
                    if (verbose)
                        System.out.println(" done.");

                    final WritableImage ratioImage = ratioWorker.getOutputImage();
                    final int nCols = ratioImage.getNCols();
                    final int nRows = ratioImage.getNRows();
                    final int nSlices = ratioImage.getNSlices();
                    final int nVoxels = nCols * nRows * nSlices;

                    float[] ratios = (float[])ratioImage.getPix(true);
                    // The mask keeps voxels with a positive ratio not above maxRatio. nVoxels
                    // covers cols x rows x slices.
                    BitSet mask = new BitSet(nVoxels);
                    for (int voxel = 0; voxel < nVoxels; voxel++)
                        if (ratios[voxel] > 0f &&
                                (maxRatio == null || ratios[voxel] <= maxRatio))
                            mask.set(voxel);

                    intensityCorrections[setNo] = new IntensityCorrection(ratios,
                            component,
                            mask,
                            nCols, nRows, nSlices,
                            (float[])null);
                    // The raw ratios in ratioImage are replaced by the fitted correction before it
                    // is applied.
                    ratios = intensityCorrections[setNo].getCorrectionImage(0.0);

                    ratioImage.putPix(ratios, true);

                    // now apply this ratio image to the input image, to perform
                    // the intensity correction
                    if (verbose)
                        System.out.print("rescaling input image " +
                                Integer.toString(setNo) + " ... ");

                    try
                    {
                        inImageCopy = workImage.getCopy();
                        final AlgebraWorker worker1 = new AlgebraWorker(calculateMultipliedExpression,
                                (Double)null,
                                0.0,
                                (Double)null,
                                new ReadableImage[]{ratioImage, inImageCopy},
                                inVariables12,
                                false,
                                (Float)null,
                                (ReadableImage)null,
                                (File)null,
                                (String)null,
                                true,
                                false);
                        worker1.execute();
                        if (worker1.get() != ExitStatus.NORMAL)
                            throw new InvalidImageException("when calculating ratio: " + worker1.errorMessage);
                        if (verbose)
                            System.out.println(" done.");

                        // The caller's array now holds the corrected image; the image it replaced
                        // is not closed by this method.
                        images[setNo] = worker1.getOutputImage(); // override with new image

                        // The product may come back in another pixel type, so it is converted to
                        // the standard's type.
                        if (images[setNo].getPixelDataType() != arrayType)
                        {
                            images[setNo] = ImageUtils.getWritableImage(images[setNo],
                                    images[setNo].getClass(),
                                    images[setNo].getNSlices(),
                                    arrayType);
                        }
                    }
                    finally
                    {
                        if (inImageCopy != null)
                            inImageCopy.close();
                    }

                    if (verbose)
                        System.out.println("done.");
                } // block to close intermediate images
                finally
                {
                    if (workImageCopy != null)
                        workImageCopy.close();
                    if (standardCopy != null)
                        standardCopy.close();
                }
            } // calculate ratio image
            catch (InterruptedException e)
            {
                // Both interruption and execution failure of a worker are reported as
                // cancellation.
                throw new CancelledException("cancelled");
            }
            catch (ExecutionException e)
            {
                throw new CancelledException("cancelled");
            }
            catch (FitException e)
            {
                throw new InvalidArgumentException(e.getMessage());
            }
            setNo++;
        } // loop over sets

        return intensityCorrections;
    } // intensityMatch()

    /**
     * Intensity-matches an array of pixel values to an intensity standard, in-place.
     * It does this by forming a ratio between the intensity standard and the
     * values to be corrected, from which an {@link IntensityCorrection} is created and applied.
     * <p>
     * Only voxels where both the standard and the values to be corrected are at least
     * <code>threshold</code> contribute to the ratio.
     *
     * @param standard             the intensity standard values.
     * @param correctedImage       an array of the same size as <code>standard</code>, which is to be intensity corrected.
     * @param nCols                the number of columns.
     * @param nRows                the number of rows.
     * @param nSlices              the number of slices.
     * @param component            the component passed to the {@link IntensityCorrection}.
     * @param threshold            the threshold for correction; voxels with intensity
     *                             less than this value are ignored.
     * @param maxRatio             the maximum correction value allowed, or <code>null</code> for no limit.
     *                             Any voxels with correction values larger than this value are excluded from the mask.
     * @param zeroOutsideThreshold if true, then all entries in the corrected values outside
     *                             the mask will be set to zero.
     * @param worker               a {@link MonitorWorker} used to check whether the user has cancelled the operation.
     * @param verbose              additional progress messages to be written to standard output.
     * @return an {@link IntensityCorrection} object representing the intensity correction applied to the input.
     * @throws InvalidArgumentException if the arrays differ in length, no voxel exceeds the threshold,
     *                                  no voxel lies inside the mask, or the correction cannot be fitted.
     */
    public static IntensityCorrection intensityMatch(final float[] standard,
                                                     final float[] correctedImage,
                                                     final int nCols,
                                                     final int nRows,
                                                     final int nSlices,
                                                     final int component,
                                                     final double threshold,
                                                     final Double maxRatio,
                                                     final boolean zeroOutsideThreshold,
                                                     final MonitorWorker worker,
                                                     final boolean verbose)
            throws InvalidArgumentException
    {
        final int length = standard.length;

        if (correctedImage.length != length)
            throw new InvalidArgumentException("intensity standard and input must be of the same length");

        try
        {
            if (verbose)
                System.out.print("creating ratio image ... ");
            // we now make an array where each voxel represents the ratio between
            // the standard and each voxel we're going to match
            final float[] ratio = new float[length];
            final BitSet selectedIndices = new BitSet(length);

            boolean noneExceedThreshold = true;
            for (int voxel = 0; voxel < standard.length; voxel++)
            {
                // A voxel counts only when both values reach the threshold and the divisor is
                // nonzero. Example: a standard of 200 and an input of 100 give ratio 2.0; with
                // maxRatio 1.5, that voxel passes the threshold but is left out of the mask.
                if (standard[voxel] >= threshold &&
                        correctedImage[voxel] >= threshold &&
                        correctedImage[voxel] != 0f)
                {
                    noneExceedThreshold = false;
                    ratio[voxel] = standard[voxel] / correctedImage[voxel];
                    if (maxRatio == null || ratio[voxel] <= maxRatio)
                        selectedIndices.set(voxel);
                }
            }

            // check that at least one voxel exceeds the threshold
            if (noneExceedThreshold)
                throw new InvalidArgumentException("none of the pixel intensities in the standard image and image to" +
                        " be matched exceeds the threshold of " + threshold);

            // check we have the threshold set so that at least one index is selected
            if (selectedIndices.cardinality() == 0)
                throw new InvalidArgumentException("when intensity matching, invalid maxRatio of " + maxRatio + " results in no pixels inside mask");

            // Cancellation is checked only between the fit stages, not inside the voxel loops.
            if (worker != null)
                worker.checkCancelled();

            final IntensityCorrection intensityCorrection = new IntensityCorrection(ratio,
                    component,
                    selectedIndices,
                    nCols, nRows, nSlices,
                    (float[])null);

            if (worker != null)
                worker.checkCancelled();

            final float[] correctionImage = intensityCorrection.getCorrectionImage(0.0);

            if (worker != null)
                worker.checkCancelled();

            // The correction multiplies every voxel, masked or not; zeroOutsideThreshold then
            // blanks the voxels outside the mask.
            for (int voxel = 0; voxel < standard.length; voxel++)
            {
                correctedImage[voxel] *= correctionImage[voxel];
                if (zeroOutsideThreshold && !selectedIndices.get(voxel))
                    correctedImage[voxel] = 0f;
            } // loop over voxels

            return intensityCorrection;
        } // main method block

        catch (FitException e)
        {
            throw new InvalidArgumentException(e.getMessage());
        }
    } // intensityMatch()

    /**
     * Exports an image to a file, as a mosaic of its slices.
     *
     * @param image          an image.
     * @param format         the name of the desired image format.
     * @param fileName       path of the file to which the exported image is to be written.
     * @param mapping        the {@link ColourMapping} to use to map the image data to colours.
     * @param min            the minimum source data value for the colour mapping.
     * @param max            the maximum source data value for the colour mapping.
     * @param complexMode    the required <code>ComplexMode</code>.
     * @param tilesAcross    the number of slices to draw across the image output,
     *                       before moving to the next row.
     * @throws IOException if there is a problem with creating the output image or writing it.
     */
    public static void export(final ReadableImage image,
                              final String format,
                              final String fileName,
                              final ColourMapping mapping,
                              final double min, final double max,
                              final ComplexMode complexMode,
                              final int tilesAcross)
            throws IOException
    {
        // create the output file and check it's OK
        File outFile = new File(fileName);
        try
        {
            // Resolving the canonical path rejects an unusable file name before the output file is
            // opened.
            outFile.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new IOException("invalid " + format + " file name: " + e.getMessage());
        }

        FileImageOutputStream outstr = new FileImageOutputStream(outFile);

        try
        {
            export(image,
                    format,
                    outstr,
                    mapping,
                    min, max,
                    complexMode,
                    tilesAcross);
        }
        finally
        {
            if (outstr != null)
                outstr.close();
        }
    } // export() (to a file)

    /**
     * Exports an image to an {@link InputStream}, as a mosaic of its slices.
     *
     * @param image       an image.
     * @param format      the name of the desired image format.
     * @param mapping     the {@link ColourMapping} to use to map the image data to colours.
     * @param min         the minimum source data value for the colour mapping.
     * @param max         the maximum source data value for the colour mapping.
     * @param complexMode the required <code>ComplexMode</code>.
     * @param tilesAcross the number of slices to draw across the image output,
     *                    before moving to the next row.
     * @throws IOException if there is a problem with creating the output image or writing it.
     * @return a stream from which the encoded image can be read.
     */
    public InputStream export(final ReadableImage image,
                              final String format,
                              final ColourMapping mapping,
                              final double min, final double max,
                              final ComplexMode complexMode,
                              final int tilesAcross)
            throws IOException
    {
        InputStream returnStream = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            MemoryCacheImageOutputStream outstr = new MemoryCacheImageOutputStream(baos);

            try
            {
                // write the image
                export(image,
                        format,
                        outstr,
                        mapping,
                        min, max,
                        complexMode,
                        tilesAcross);

                // close the outstr so that its data is flushed to the byte-array stream
                outstr.close();
                outstr = null;

                // and create an input stream from the bytearray
                returnStream = new ByteArrayInputStream(baos.toByteArray());
            }
            finally
            {
                if (outstr != null)
                    outstr.close();
            }
        }
        finally
        {
            // Closing a ByteArrayOutputStream has no effect; the bytes were already copied out by
            // toByteArray().
            baos.close();
        }

        return returnStream;
    } // export() (to an InputStream)

    /**
     * Exports an image to an {@link ImageOutputStream}, as a mosaic of its slices.
     *
     * @param image        an image.
     * @param formatName   the name of the desired image format.
     * @param outstr       a writeable {@link ImageOutputStream} to which the image is to be written.
     * @param mapping      the {@link ColourMapping} to use to map the image data to colours.
     * @param min          the minimum source data value for the colour mapping.
     * @param max          the maximum source data value for the colour mapping.
     * @param complexMode  the required <code>ComplexMode</code>.
     * @param tilesAcross  the number of slices to draw across the image output,
     *                     before moving to the next row.
     * @throws IOException if there is a problem with creating the output image or writing it.
     */
    public static void export(final ReadableImage image,
                              final String formatName,
                              final ImageOutputStream outstr,
                              final ColourMapping mapping,
                              final double min, final double max,
                              final ComplexMode complexMode,
                              final int tilesAcross)
            throws IOException
    {
        BufferedImage bufferedImage = toBufferedImage(image,
                mapping,
                min, max,
                complexMode,
                tilesAcross);

        PictureWriterThread imageWriterThread = new PictureWriterThread(formatName,
                bufferedImage,
                outstr);
        // The picture is encoded on a separate low-priority thread, but join() makes this call
        // wait for it. An interrupt while waiting is reported as IOException.
        imageWriterThread.setPriority(Thread.MIN_PRIORITY);
        imageWriterThread.start();
        try
        {
            imageWriterThread.join();
        }
        catch (InterruptedException e)
        {
            throw new IOException("interrupted: " + e.getMessage());
        }

    } // export() (to an ImageOutputStream)

    /**
     * Return a {@link BufferedImage} showing the slices of an image as a mosaic of tiles.
     *
     * @param image        an image.
     * @param mapping      the {@link ColourMapping} to use to map the image data to colours.
     * @param min          the minimum source data value for the colour mapping.
     * @param max          the maximum source data value for the colour mapping.
     * @param complexMode  the required <code>ComplexMode</code>.
     * @param tilesAcross  the number of slices to draw across the image output,
     *                     before moving to the next row.
     * @return a {@link BufferedImage} representing the image.
     */
    public static BufferedImage toBufferedImage(final ReadableImage image,
                                                final ColourMapping mapping,
                                                final double min, final double max,
                                                final ComplexMode complexMode,
                                                final int tilesAcross)
    {
        final int nCols = image.getNCols();
        final int nRows = image.getNRows();
        final int nSlices = image.getTotalNSlices();
        // tilesDown rounds up: 40 slices at 6 across need 7 rows of tiles, and the last row is
        // partly empty.
        final int tilesDown = (int)Math.ceil((float)nSlices / (float)tilesAcross);
        float pixelXSize = 1f;
        float pixelYSize = 1f;
        try
        {
            pixelXSize = image.getPixelXSize();
            if (pixelXSize < 0f)
                pixelXSize = pixelXSize * -1f;
            if (pixelXSize == 0f)
                pixelXSize = 1f;
        }
        catch (ParameterNotSetException e)
        {
            ; // ignore
        }
        try
        {
            pixelYSize = image.getPixelYSize();
            if (pixelYSize < 0f)
                pixelYSize = pixelYSize * -1f;
            if (pixelYSize == 0f)
                pixelYSize = 1f;
        }
        catch (ParameterNotSetException e)
        {
            ; // ignore
        }

        int slicePixels = nCols;
        // Tile width is halved until tile width times tilesDown fits MAX_IMAGE_WIDTH. For example,
        // 512 columns with 7 rows of tiles gives 3584, which is halved once to 256 for a total of
        // 1792.
        while (slicePixels * tilesDown > MAX_IMAGE_WIDTH)
            slicePixels = slicePixels / 2;
        int sliceWidth = slicePixels;
        // Tile height keeps the physical aspect ratio. For example, 192 rows at 1.5 mm and 256
        // columns at 1 mm, drawn 256 wide, give 192 * 256 * 1.5 / 256 / 1 = 288.
        int sliceHeight = Math.round((float)nRows * (float)sliceWidth * pixelYSize / (float)nCols / pixelXSize);
        int bufferedImageWidth = tilesAcross * sliceWidth;
        int bufferedImageHeight = tilesDown * sliceHeight;

        final java.awt.image.BufferedImage bufferedImage = new BufferedImage(bufferedImageWidth,
                bufferedImageHeight,
                BufferedImage.TYPE_INT_RGB);

        final PixelDataType arrayType = image.getPixelDataType();
        final BufferedImage indexedImage;
        // Colour pixel types are drawn through an RGB buffer. Other types go through an indexed
        // image built on the mapping's colour model, so the mapping must not be null for them.
        switch (arrayType)
        {
            // colour image data
            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
                indexedImage = new BufferedImage(nCols,
                        nRows,
                        BufferedImage.TYPE_INT_RGB);
                break;
            default: // scaled indexed bytes
                indexedImage = new BufferedImage(nCols,
                        nRows,
                        BufferedImage.TYPE_BYTE_INDEXED,
                        mapping.cm);
                break;
        } // switch

        final Graphics graphics = bufferedImage.createGraphics();
        Color backgroundColor = Color.BLACK;
        // The background is the mapping's colour for index 0, or black when there is no mapping.
        if (mapping != null)
            backgroundColor = mapping.getColour((short)0);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, bufferedImageWidth, bufferedImageHeight);
        int xOffset = 0;
        int yOffset = 0;
        for (int slice = 0; slice < nSlices; slice++)
        {
            // Every slice of every frame becomes one tile, in order.
            final Object sliceData = image.getSlice(slice);

            switch (arrayType)
            {
                case RGB_INTERLACED:
                    ColourMapping.colourLookupRGBInterlaced(nCols, nRows,
                            (byte[])sliceData, 0,
                            ((DataBufferInt)indexedImage.getRaster().getDataBuffer()).getData(),
                            (short)min, (short)max,
                            false, (BitSet)null,
                            false, (byte)-1,
                            false);
                    break;
                case RGB_BY_PLANE:
                    ColourMapping.colourLookupRGBByPlane(nCols, nRows,
                            (byte[])sliceData, 0,
                            ((DataBufferInt)indexedImage.getRaster().getDataBuffer()).getData(),
                            (short)min, (short)max,
                            false, (BitSet)null,
                            false, (byte)-1,
                            false);
                    break;
                case COLOURPACKED:
                    ColourMapping.colourLookupColourPacked(nCols, nRows,
                            (byte[])sliceData, 0,
                            ((DataBufferInt)indexedImage.getRaster().getDataBuffer()).getData(),
                            (short)min, (short)max,
                            false, (BitSet)null,
                            false, (byte)-1,
                            false);
                    break;
                default:
                    mapping.colourLookup(nCols, nRows,
                            sliceData, 0, arrayType,
                            ((DataBufferByte)indexedImage.getRaster().getDataBuffer()).getData(),
                            min, max,
                            false, (BitSet)null,
                            false,
                            complexMode);
                    break;
            } // switch

            // draw the slice image onto the mosaic
            graphics.drawImage(indexedImage,
                    xOffset, yOffset,
                    sliceWidth, sliceHeight,
                    (ImageObserver)null);

            // advance the offset for the next slice
            xOffset = xOffset + sliceWidth;
            // Tiles fill from left to right and wrap after tilesAcross tiles.
            if (xOffset >= bufferedImageWidth)
            {
                // time to move to the next row of slice images
                xOffset = 0;
                yOffset = yOffset + sliceHeight;
            } // move to next row of slice images

        } // loop over slices

        return bufferedImage;
    } // toBufferedImage()

    /**
     * Test method.
     *
     * @param args command-line arguments.
     */
    public static void main(String args[])
    {
        System.out.println("Testing " + ImageUtils.class.getSimpleName());

        // test for each image file supplied
        for (String fileName : args)
        {
            try
            {
                System.out.println(ImageUtils.class.getSimpleName() + ": autoCropping " + fileName);

                // Each argument is opened, auto-cropped, and written next to itself with the
                // suffix _autoCrop. The first failure exits with UNIT_TEST_FAIL.
                ReadableImage image = ImageUtils.getReadableImage(fileName);
                WritableImage outputImage = ImageUtils.autoCrop(image); // auto-crop
                String outputName = ImageName.addSuffix(fileName, "_autoCrop");
                outputImage.write(outputName);
                image.close();
                outputImage.close();

                System.out.println(ImageUtils.class.getSimpleName() + ": cropped image written to " + outputName);
            }
            catch (InvalidImageException iie)
            {
                System.err.println(ImageUtils.class.getSimpleName() + ": FAILED: " + iie.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            catch (IOException e)
            {
                System.err.println(ImageUtils.class.getSimpleName() + ": FAILED: " + e.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }

        System.out.println(ImageUtils.class.getSimpleName() + ": check the output.");
        System.exit(ExitStatus.NORMAL.getStatus());
    } // main()

    /**
     * Rethrows the supplied throwable without it having to be declared.
     *
     * @param thrown the throwable to rethrow.
     * @return never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at every call site, so a checked exception can be
        // rethrown without a throws clause. The cast is erased and never fails at run time.
        // Callers write "throw sneakyThrow(e)" so that flow analysis treats the statement as
        // ending the path, although this method itself always throws.
        throw (T)thrown;
    }

} // ImageUtils
