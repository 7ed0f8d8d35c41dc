package com.velsavia.multisliceimage.Analyze;

import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PulseSequencePreferences;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.BodyPart;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PreviewIcon;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import lombok.SneakyThrows;

/**
 * A NIfTI-1 format image.
 * <p>
 * The image may be stored either as a single file with extension .nii, or as two files in the ANALYZE manner -
 * one with extension .hdr and the other with extension .img - both of which have the same filename apart from
 * the extension.  Either form may be gzip-compressed, in which case ".gz" is appended to the extension.
 */
public class NIFTIImage extends ANZImage implements InfoStorer, AutoCloseable {
    /**
     * The preference name under which the one-file-per-image option is stored.
     */
    private static final String NIFTI_ONE_FILE_PREFERENCE_NAME = "niftiOneFile";

    /**
     * The system property key for the one-file-per-image option.  If set, it overrides the stored preference.
     */
    public static final String ONE_FILE_PROPERTY_KEY = "nifti.onefile";

    /**
     * The preference name under which the compressed option is stored.
     */
    private static final String NIFTI_COMPRESSED_PREFERENCE_NAME = "niftiCompressed";

    /**
     * The system property key for compressed files.  If set, it overrides the stored preference.
     */
    public static final String COMPRESSED_PROPERTY_KEY = "nifti.compressed";

    /**
     * Standard value for saving the image as one file or two, where the default is one file.
     */
    public static final boolean DEFAULT_NIFTI_ONE_FILE = true;

    /**
     * Standard value for compressing the image data, where the default is no.
     */
    public static final boolean DEFAULT_COMPRESSED = false;

    /**
     * Suffix of single-file NIFTI image files.
     */
    public static final String EXTENSION = ".nii";

    /**
     * Uppercase suffix of single-file NIFTI image files.
     */
    public static final String UPPERCASE_EXTENSION = EXTENSION.toUpperCase();

    /**
     * The extension of a compressed NIFTI image file.
     */
    public static final String COMPRESSED_EXTENSION = EXTENSION + ".gz";

    /**
     * The uppercase extension of a compressed NIFTI image file.
     */
    public static final String UPPERCASE_COMPRESSED_EXTENSION = NIFTIImage.UPPERCASE_EXTENSION + ".gz";

    /**
     * Gets the preferred option of one file vs two, when writing NIFTI-1 formatted images.
     *
     * @return true if saving NIFTI format images with a single file (default); false if NIFTI format images are to be
     * written as two files (.hdr and .img) as per the ANALYZE format.
     */
    public static boolean getPreferredNIFTIOneFile() {
        // first try system properties
        String valueStr = System.getProperty(ONE_FILE_PROPERTY_KEY);
        // A system property of "true" or "false", in any case, overrides the stored preference.
        // Any other value falls through to the preference.
        if (valueStr != null) {
            if (valueStr.equalsIgnoreCase(Boolean.TRUE.toString()))
                return true;
            else if (valueStr.equalsIgnoreCase(Boolean.FALSE.toString()))
                return false;
        }

        // otherwise read in from the preferences
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze");
        // The stored preference is read only when the system property is absent or is neither
        // "true" nor "false" in any case.
        return prefs.getBoolean(NIFTI_ONE_FILE_PREFERENCE_NAME,
                                DEFAULT_NIFTI_ONE_FILE);
    }

    /**
     * Writes the preferred saving option of one file vs two, when writing NIFTI-1 formatted images.
     *
     * @param preferred if true, image will be saved as a single .nii file, otherwise as two files: .hdr and .img.
     */
    public static void savePreferredNIFTIOneFile(final boolean preferred) {
        // The node path must match the one read in getPreferredNIFTIOneFile, or the saved value
        // will not be found.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze");
        prefs.putBoolean(NIFTI_ONE_FILE_PREFERENCE_NAME,
                         preferred);
    }

    /**
     * Gets the preferred option of compressing image files, when writing NIFTI-1 formatted images.
     *
     * @return true if saving compressed NIFTI format images (with a .nii.gz extension); false if
     * written uncompressed (with a .nii extension).
     */
    public static boolean getPreferredCompressed() {
        // first try system properties
        String valueStr = System.getProperty(COMPRESSED_PROPERTY_KEY);
        // As for the one-file option, only "true" or "false" in any case overrides the stored
        // preference.
        if (valueStr != null) {
            if (valueStr.equalsIgnoreCase(Boolean.TRUE.toString()))
                return true;
            else if (valueStr.equalsIgnoreCase(Boolean.FALSE.toString()))
                return false;
        }

        // otherwise read in from the preferences
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze");
        return prefs.getBoolean(NIFTI_COMPRESSED_PREFERENCE_NAME,
                                DEFAULT_COMPRESSED);
    }

    /**
     * Writes the preferred saving option of compressing the image, when writing NIFTI-1 formatted images.
     *
     * @param compressed if true, image will be saved as a compressed (.nii.gz) file, otherwise as an uncompressed (.nii) file.
     */
    public static void savePreferredCompressed(final boolean compressed) {
        // The node path must match the one read in getPreferredCompressed.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze");
        prefs.putBoolean(NIFTI_COMPRESSED_PREFERENCE_NAME,
                         compressed);
    }

    /**
     * Constructs a NIfTI image.
     * All fields are initialised to their default values.
     */
    public NIFTIImage() {
    }

    /**
     * Constructs a NIFTI image in memory with the given dimensions.
     *
     * @param nCols   the number of columns in the image
     * @param nRows   the number of rows in the image
     * @param nSlices the number of slices in the image
     * @param nTimes  the number of time points - only needed for a 4D image
     * @param format  the pixel format required
     * @throws IOException if the image cannot be created.
     */
    public NIFTIImage(final short nCols, final short nRows, final short nSlices, final short nTimes, final ANZPixFormat format)
            throws IOException {
        // Delegating to the header constructor means the creation audit entry is added exactly
        // once.
        this(new NIFTIHeader(nCols, nRows, nSlices, nTimes, format));
    } // constructor - image in memory

    /**
     * Constructs a NIFTI image in memory with the given dimensions.
     *
     * @param format the pixel format required
     * @param dims   the image dimensions, in column-major order.
     * @throws IOException if the image cannot be created.
     */
    public NIFTIImage(final ANZPixFormat format, final Short... dims) throws IOException {
        // The audit entry can only be written once the superclass holds a NIFTIHeader, because
        // putInfo ignores other header types.
        super(new NIFTIHeader(format, dims));
        // add audit trail:
        this.appendAuditInfo("", "image created");
    } // constructor - image in memory

    /**
     * Constructs a NIFTI image in memory with the given header.
     *
     * @param header the NIFTI image header to use.
     * @throws IOException if the image cannot be created.
     */
    public NIFTIImage(final NIFTIHeader header) throws IOException {
        super(header);

        // add audit trail:
        this.appendAuditInfo("", "image created");
    }

    /**
     * Constructs a NIFTI image on disk with the given dimensions.  Either the image data is saved in the same file
     * as the header, or in a different file.  In the latter case, the image header file will end with the ".hdr"
     * extension.  Both will have the same filename apart from the extension.
     *
     * @param  path   the pathname for the file which holds the image data.  If this contains no extension then one will
     *                appended, based on the preferred single-file / two-file saving option.
     * @param  format the pixel format of the image
     * @param  dims   the image dimensions, in column-major order.
     * @throws IOException      if file is not writable or a disk space error occurs
     * @throws ANZException if there is a problem with the image arguments
     */
    public NIFTIImage(final String path, final ANZPixFormat format, final Short... dims) throws ANZException, IOException {
        this(path, new NIFTIHeader(format, dims));
    }

    /**
     * Constructs a NIFTI image on disk with the given dimensions.  Either the image data is saved in the same file
     * as the header, or in a different file.  In the latter case, the image header file will end with the ".hdr"
     * extension.  Both will have the same filename apart from the extension.
     *
     * @param  path   the pathname of the image to create
     * @param  nCols  the number of columns in the image
     * @param  nRows  the number of rows in the image
     * @param  nSlices the number of slices in the image
     * @param  nTimes the number of time points in the image
     * @param  format the pixel format of the image
     * @throws IOException      if file is not writable or a disk space error occurs
     * @throws ANZException if there is a problem with the image arguments
     */
    public NIFTIImage(final String path,
                      final short nCols,
                      final short nRows,
                      final short nSlices,
                      final short nTimes,
                      final ANZPixFormat format)
            throws ANZException, IOException {
        this(path, new NIFTIHeader(format, nCols, nRows, nSlices, nTimes));
    }

    /**
     * Constructs a NIFTI image on disk with the given header.
     *
     * @param  file   the file of the image to create
     * @param  header the NIFTI image header to use.
     * @throws IOException      if file is not writable or a disk space error occurs
     * @throws ANZException if there is a problem with the image arguments
     */
    public NIFTIImage(final File file,
                      final NIFTIHeader header)
            throws ANZException, IOException {
        // File arguments are routed through the path constructor, so extension parsing is
        // identical.
        this(file.getPath(), header);
    }

    /**
     * Constructs a NIFTI image on disk with the given header.  Either the image data is saved in the same file
     * as the header, or in a different file.  In the latter case, the image header file will end with the ".hdr"
     * extension.  Both will have the same filename apart from the extension.
     * <p>
     * A ".nii" or ".nii.gz" extension selects the one-file form; ".hdr", ".img", ".hdr.gz" or ".img.gz" selects the
     * two-file form.  Otherwise the preferred options are used.
     *
     * @param  path   the pathname of the image to create
     * @param  header the NIFTI image header to use.
     * @throws IOException      if file is not writable or a disk space error occurs
     * @throws ANZException if there is a problem with the image arguments
     */
    public NIFTIImage(final String path,
                      final NIFTIHeader header)
            throws ANZException, IOException {
        this.diskBasedImage = true; // we're going to create a disk-based image

        // analyse the file name to see whether we should create one-file or two files:
        boolean oneFile = NIFTIImage.getPreferredNIFTIOneFile(); // preferred option
        // An explicit extension on the path overrides both stored preferences. Matching is done on
        // a lower-cased copy, so "scan.NII.GZ" selects the one-file compressed form. A path with
        // no recognised extension keeps the preferred options.
        boolean compressed = getPreferredCompressed(); // preferred option
        String base = path.toLowerCase();
        if (base.endsWith(NIFTIImage.EXTENSION) ||
            base.endsWith(NIFTIImage.EXTENSION + ".gz")) { // requested one file
            oneFile = true;
            if (base.endsWith(EXTENSION + ".gz"))
                compressed = true;
        } else if (base.endsWith(".img") ||
                   base.endsWith(".hdr") ||
                   base.endsWith(".img.gz") ||
                   base.endsWith(".hdr.gz")) {
            // Any of .hdr, .img, .hdr.gz or .img.gz selects the two-file form. For example,
            // "scan.img.gz" gives a compressed header "scan.hdr.gz" and data file "scan.img.gz".
            oneFile = false; // requested two files
            if (base.endsWith(".img.gz") ||
                base.endsWith(".hdr.gz"))
                compressed = true;
        }

        // The header receives the basename with all ANALYZE and NIfTI extensions removed. The
        // one-file and compressed flags decided above are fixed into it here.
        this.header = new NIFTIHeader(stripExtension(path),  // pass in the basename
                                      header,
                                      oneFile,
                                      compressed);

        // calculate number of bytes required for the image data
        long byteSize = (long) this.getNPixels() * header.dataType.getPixelDataType().getBitsPerPixel() / 8;
        // The byte count rounds up when the total number of bits is not a multiple of 8. For
        // example, 5 pixels of 4 bits make 20 bits, which is 2 whole bytes with 4 bits left over,
        // so 3 bytes are reserved.
        if (((long) this.getNPixels() * header.dataType.getPixelDataType().getBitsPerPixel()) % 8 != 0)
            byteSize++; // might be slightly bigger than exact multiple of bytes

        // set the file name
        String headerFileName, imageFileName;
        if (oneFile) {
            headerFileName = NIFTIImage.stripExtension(path) + NIFTIImage.EXTENSION;
            imageFileName = headerFileName; // in one-file case, image data and header are in the same file
        } else {
            headerFileName = NIFTIImage.stripExtension(path) + ".hdr";
            imageFileName = NIFTIImage.stripExtension(path) + ".img";
        }
        // Compression applies to both files, so ".gz" is appended to the header name and to the
        // image name alike.
        if (compressed) {
            headerFileName += ".gz";
            imageFileName += ".gz";
        }

        // try to get a canonical pathname, which is disk independent:
        try {
            // If the canonical path cannot be formed, creation fails with an ANZException. The
            // open constructor instead falls back to the absolute path.
            this.setSuggestedFileName((new File(headerFileName)).getCanonicalPath());
        } catch (IOException ioe) {
            throw new ANZException(ioe.getMessage());
        }

        // now initialise the image data

        if (this.header.isCompressed()) { // if compressed image, don't create raf, instead hold data in memory
            // A compressed image has no random access file. The pixels are held in memory and are
            // written out as .nii.gz by close(), or by write().
            this.pixArray = PixArray.getInstance(this.header.dataType.getPixelDataType(),
                                                 this.getNDim(),
                                                 this.getDims());
        } else { // not compressed
            try {
                if (oneFile) { // initialise the data in the same file as the header
                    // In the one-file form, the random access file opened by the header is reused,
                    // so the pixel data follows the header in the same file. Header and image
                    // share this file object.
                    this.randomAccessFile = this.header.raf;
                    // seek to the start of the pixel data
                    this.randomAccessFile.seek(352L);
                    if (ANZDebug.isOn())
                        System.err.println(
                                "ANZDebug: seek() to pixel data offset " + this.randomAccessFile.getFilePointer());
                } else { // we must create the data file with a buffer of nulls (0x00)
                    // Any existing .img file is deleted first so the new file starts empty. The
                    // zeros are then written from offset 0 with no stale data after them.
                    File pixelDataFile = new File(imageFileName);
                    if (pixelDataFile.exists())
                        pixelDataFile.delete();
                    this.randomAccessFile = new RandomAccessFile(pixelDataFile, "rw");
                }
            } catch (IOException ioe) {
                throw new IOException("I/O error while creating NIFTI image: " + ioe.getMessage());
            }

            // the file is now open - initialise the data
            try {
                if (ANZDebug.isOn())
                    System.err.println(
                            "ANZDebug: initialising pixel data at offset " + this.randomAccessFile.getFilePointer() +
                            " into file");
                // The buffer is all zeros because Java zero-fills new arrays, so this loop
                // reserves the pixel area filled with zero bytes. For example, 1300 bytes are
                // written as blocks of 512, 512 and 276.
                final byte[] buf = new byte[512];
                long remaining = byteSize;
                while (remaining > 0) {
                    final int writeBlock;
                    if (remaining > buf.length)
                        writeBlock = buf.length;
                    else
                        writeBlock = (int) remaining;
                    this.randomAccessFile.write(buf, 0, writeBlock);
                    remaining -= writeBlock;
                }
            } catch (IOException ioe) {
                throw new IOException("I/O error while creating image data: " + ioe.getMessage());
            }
        }

        // The voxel offset is nulled before the header is next written, as write() also does
        // before writing the header.
        this.header.voxOffset = null; // clear the voxel offset
        // add audit trail:
        this.appendAuditInfo("", "image created");
    } // constructor:  NIFTIImage(String, NIFTIHeader)

    /**
     * Opens an existing NIfTI-1 format image.
     *
     * @param  path the name of the file to open.  This can be given with one of the extensions: '.hdr', '.img' or
     *              '.nii' (optionally followed by '.gz'), or with no extension to open an image with any one of
     *              those extensions.
     * @param  mode either "r" for read-only access, or "rw" for read/write access.
     * @throws java.io.FileNotFoundException if file cannot be opened
     * @throws ANZException           if another error occurs
     */
    public NIFTIImage(final String path,
                      final String mode) throws ANZException, IOException {
        if (ANZDebug.isOn())
            System.err.println(
                    "ANZDebug: attempting to open NIFTIImage " + path + " with mode " + mode);

        // validate the mode
        if (mode.equals("r") ||
            mode.equals("rw")) {
            this.mode = mode;
        } else {
            if (ANZDebug.isOn())
                System.err.println("ANZDebug: invalid open mode for existing NIFTI image: " + mode);
            throw new ANZException(
                    "invalid open mode for existing NIFTI image: " + mode);
        }

        this.diskBasedImage = true; // we're going to create a disk-based image

        String pathLower = path.toLowerCase();

        // When the path already carries a recognised extension, only that exact file is tried;
        // there is no fallback search.
        if (pathLower.endsWith(NIFTIImage.EXTENSION) ||
            pathLower.endsWith(NIFTIImage.COMPRESSED_EXTENSION) ||
            pathLower.endsWith(".hdr") ||
            pathLower.endsWith(".hdr.gz") ||
            pathLower.endsWith(".img") ||
            pathLower.endsWith(".img.gz")) { // we were given the filename with an extension - so we will read it
            this.header = getHeader(path, mode);
        } else {
            // try to read the filename with one of the extensions
            String[] extensions = new String[4];
            // in order of preference, so that the search hits the preferred form first
            if (NIFTIImage.getPreferredNIFTIOneFile()) {
                // The search order follows the preferences. For example, with one-file preferred
                // and no compression, "scan" tries scan.nii, scan.nii.gz, scan.hdr and scan.hdr.gz
                // in that order. Names ending in .img are never tried by this search.
                if (NIFTIImage.getPreferredCompressed()) {
                    extensions[0] = NIFTIImage.COMPRESSED_EXTENSION;
                    extensions[1] = NIFTIImage.EXTENSION;
                    extensions[2] = ".hdr.gz";
                    extensions[3] = ".hdr";
                } else {
                    extensions[0] = NIFTIImage.EXTENSION;
                    extensions[1] = NIFTIImage.COMPRESSED_EXTENSION;
                    extensions[2] = ".hdr";
                    extensions[3] = ".hdr.gz";
                }
            } else { // not one file per image
                if (NIFTIImage.getPreferredCompressed()) {
                    extensions[0] = ".hdr.gz";
                    extensions[1] = ".hdr";
                    extensions[2] = NIFTIImage.COMPRESSED_EXTENSION;
                    extensions[3] = NIFTIImage.EXTENSION;
                } else {
                    extensions[0] = ".hdr";
                    extensions[1] = ".hdr.gz";
                    extensions[2] = NIFTIImage.EXTENSION;
                    extensions[3] = NIFTIImage.COMPRESSED_EXTENSION;
                }
            }

            // The first extension whose header reads successfully wins. ANZException and
            // FileNotFoundException from one attempt only move on to the next, while any other
            // exception stops the search.
            for (String extension : extensions) {
                String extendedPath = path + extension;
                try {
                    this.header = getHeader(extendedPath, mode);
                    break; // break-out if succeeds
                } catch (ANZException ae) { // this extension failed, try the next
                    if (ANZDebug.isOn())
                        System.err.println(
                                "ANZDebug: attempting to open NIFTIHeader " + extendedPath +
                                " threw " + ae.toString());
                } catch (FileNotFoundException ae) { // this extension failed, try the next
                    if (ANZDebug.isOn())
                        System.err.println(
                                "ANZDebug: attempting to open NIFTIHeader " + extendedPath +
                                " threw " + ae.toString());
                }
            }
        }

        // header is still null only when every candidate extension failed. The failure is reported
        // as FileNotFoundException rather than ANZException.
        if (this.header == null) { // failed to find any image
            if (ANZDebug.isOn())
                System.err.println("ANZDebug: NIFTI-1 image " + path + " not found");
            throw new FileNotFoundException("NIFTI-1 image " + path + " not found");
        }

        String basename = NIFTIImage.stripExtension(path); // strip off the file extension, if given
        boolean compressed = this.header.isCompressed();

        if (((NIFTIHeader) this.header).isNIFTIOneFile()) { // in case where header and image data are stored in the same file:
            // try to get the compressed image data, if required
            if (compressed) { // look for data in a gzipped file
                // A compressed one-file image cannot be accessed randomly, so all of its pixel
                // data is read into memory here. close() writes it back out only if the image has
                // been modified.
                try {
                    // first look for the lower-case name:
                    if ((new File(basename + COMPRESSED_EXTENSION)).exists()) {
                        // The stream getHeader used for this file has already been closed, so the
                        // gzipped file is opened again from the start. The header is parsed a
                        // second time only to move the stream past it to the pixel data, and the
                        // resulting header object is discarded. The lower-case name is tried
                        // before the upper-case one.
                        try (DataInputStream dis = new DataInputStream(
                                new GZIPInputStream(
                                        new FileInputStream(basename + COMPRESSED_EXTENSION)))) {
                            // read past the header to reach the pixel data
                            new NIFTIHeader(dis,
                                            true);
                            this.pixArray = PixArray.getInstance(this.getPixelDataType(),
                                                                 dis,
                                                                 this.header.byteOrder,
                                                                 this.getNDim(),
                                                                 this.getDims());
                        }
                    } else if ((new File(basename + COMPRESSED_UPPERCASE_EXTENSION)).exists()) {
                        // then also try the upper-case name:
                        try (DataInputStream dis = new DataInputStream(
                                new GZIPInputStream(
                                        new FileInputStream(basename + COMPRESSED_UPPERCASE_EXTENSION)))) {
                            // read past the header to reach the pixel data
                            new NIFTIHeader(dis,
                                            true);
                            this.pixArray = PixArray.getInstance(this.getPixelDataType(),
                                                                 dis,
                                                                 this.header.byteOrder,
                                                                 this.getNDim(),
                                                                 this.getDims());
                        }
                    } else {
                        throw new ANZException("compressed image data for " + basename + " does not exist");
                    }
                } catch (IOException ioe) {
                    throw new IOException("for compressed image data: " + ioe.getMessage(),
                                          ioe);
                } catch (InvalidImageException ane) {
                    throw new ANZException("error reading compressed image data: " + ane.getMessage(),
                                           ane);
                }
            } else {
                // non-compressed.
                // get the random access file opened when the header was read.
                this.randomAccessFile = this.header.raf; // get the random access file object for the pixel data
                // The random access file stays open and is shared with the header. It is released
                // through close().
                if (ANZDebug.isOn())
                    System.err.println(
                            "ANZDebug: setting randomAccessFile from NIFTIHeader: " + randomAccessFile);
            }
        } else { // data in separate file: read in the pixel data using super
            // In the two-file form, the superclass locates and loads the .img data, compressed or
            // not.
            super.loadPixelData(basename, mode, compressed);
        }

        // A colour mapping is optional, so any failure to read one is ignored and the image still
        // opens.
        try {
            this.colourMapping = ANZColourMapping.getColourMapping(basename);
        } catch (ANZException | IOException ce) {
        }

        // The suggested file name reflects the form actually found on disk, not the path given.
        // For example, opening "scan" that resolves to scan.nii.gz suggests ".../scan.nii.gz".
        String suggestedPath;
        if (((NIFTIHeader) header).isNIFTIOneFile()) {
            if (((NIFTIHeader) header).isCompressed())
                suggestedPath = basename + NIFTIImage.COMPRESSED_EXTENSION;
            else
                suggestedPath = basename + NIFTIImage.EXTENSION;
        } else {
            if (((NIFTIHeader) header).isCompressed())
                suggestedPath = basename + ".hdr.gz";
            else
                suggestedPath = basename + ".hdr";
        }

        // try to get a canonical pathname, which is disk independent:
        try {
            // If the canonical path cannot be formed, the absolute path is used instead, so
            // opening does not fail on this step.
            this.setSuggestedFileName((new File(suggestedPath)).getCanonicalPath());
        } catch (IOException ioe) {
            setSuggestedFileName((new File(suggestedPath)).getAbsolutePath());
        }

        if (ANZDebug.isOn()) System.err.println("ANZDebug: opened NIFTI image");
    } // constructor: NIFTIImage(String, String)

    /**
     * Gets the NIFTIHeader information from a NIfTI-1 format image.
     * This gets the header information from the given NIfTI-1 format image header, which may be compressed or
     * uncompressed.  If the filename ends in '.nii.gz' or '.hdr.gz' (in any case) then it is assumed to be a
     * compressed file.
     *
     * @param filename the filename to open
     * @param mode     the open mode for an uncompressed file.
     * @return a NIFTIHeader object, created from the file.
     * @throws ANZException if it occurs
     */
    private static NIFTIHeader getHeader(final String filename,
                                         final String mode) throws ANZException, FileNotFoundException {
        if (ANZDebug.isOn())
            System.err.println(
                    "ANZDebug: attempting to open NIFTIHeader from file " + filename);

        // check for a compressed file:
        String filenameUpper = filename.toUpperCase();
        // Compression is judged from the name alone, case-insensitively: only .nii.gz and .hdr.gz
        // are read through gzip. Every other name goes to the uncompressed reader with the given
        // mode.
        if (filenameUpper.endsWith(".NII.GZ") ||
            filenameUpper.endsWith(".HDR.GZ")) {
            // The gzipped header is read from a stream that is closed on return, so no file stays
            // open afterwards, and mode plays no part here. A missing file surfaces as an
            // IOException and becomes ANZException, which the caller's extension search treats as
            // a miss.
            try (InputStream is = new GZIPInputStream(
                    new FileInputStream(filename))) {
                if (ANZDebug.isOn())
                    System.err.println(
                            "ANZDebug: reading NIFTIHeader from gzipped file " + filename);
                // The second argument marks the stream as coming from a compressed file. It is
                // false for the in-memory round trip in main().
                return new NIFTIHeader(is,
                                       true);
            } catch (IOException ioe) {
                if (ANZDebug.isOn())
                    System.err.println(
                            "ANZDebug: attempting to open gzipped NIFTIHeader " + filename + " threw " + ioe.toString());
                throw new ANZException(ioe.getMessage());
            }
        } else {
            // non-compressed
            return new NIFTIHeader(filename,
                                   mode);
        }
    }

    /**
     * Determines whether a NIFTI image described by the specified file exists in either .nii or .hdr/.img form.
     * The filename argument may include the .nii, or .hdr/.img extension or not.
     *
     * @param filename the filename to (try to) open
     * @return true if an image described by the file exists
     */
    public static boolean imageExists(String filename) {
        // A trailing .nii is removed in any case before checking, so "scan.NII" and "scan" are
        // looked up alike.
        if (filename.toLowerCase().endsWith(".nii"))
            filename = filename.substring(0,
                                          filename.length() - ".nii".length());
        // first try the ANALYZE form, then the .nii extension:
        return (ANZImage.imageExists(filename) ||
                (new File(filename + EXTENSION)).exists() ||
                (new File(filename + UPPERCASE_EXTENSION)).exists());
    }

    /**
     * Gets a preview icon for a specified image.
     * This generates a preview icon for an image file
     *
     * @param filename  the filename to create a preview icon for
     * @param readImage if true then the whole image is opened to make the icon; otherwise only the header is read
     * @return a preview icon, or null in case of any errors
     * @see com.velsavia.image.PreviewIcon
     */
    public static PreviewIcon getPreviewIcon(final File filename, final boolean readImage) {
        PreviewIcon icon = null;
        if (filename != null) {
            try {
                // With readImage true the whole image is opened. Otherwise only the header is
                // read, and then the name must carry its extension because getHeader does no
                // searching.
                if (readImage) {
                    try (NIFTIImage niftiImage = new NIFTIImage(filename.toString(), "r")) {
                        icon = new PreviewIcon("NIFTI", niftiImage);
                    }
                } else {
                    NIFTIHeader niftiHeader = getHeader(filename.toString(), "r");
                    try {
                        icon = new PreviewIcon("NIFTI",
                                               niftiHeader.getNCols(),
                                               niftiHeader.getNRows(),
                                               niftiHeader.getNSlices(),
                                               niftiHeader.getNFrames());
                    } finally {
                        if (niftiHeader.raf != null)
                            niftiHeader.raf.close();
                    }
                }
            } catch (InvalidImageException | IOException iie) {
                // fall through, to return null icon
            }
        }
        // null is returned for a null file or when opening fails with one of the caught
        // exceptions.
        return icon;
    } // getPreviewIcon()

    /**
     * Writes a NIfTI image to disk.
     * A one-file image is written to '&lt;basename&gt;.nii', or '&lt;basename&gt;.nii.gz' if the header is
     * compressed; otherwise the two-file form is written by the superclass.
     *
     * @param  filename the name of the image to write; any extension is stripped to form the basename.
     * @return the filename which was used to write the image to.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the pixel data is not accessible
     * @throws java.io.IOException                  if file is not writable or a disk space error occurs
     */
    @Override
    public String write(final String filename)
            throws ANZException, IOException {
        String basename = NIFTIImage.stripExtension(filename);

        // The basename becomes the suggested file name only when none has been set; an existing
        // suggestion is kept.
        if (this.getSuggestedFileName() == null)
            this.setSuggestedFileName(basename);
        if (((NIFTIHeader) this.header).isNIFTIOneFile()) { // single-file version
            boolean compressed = ((NIFTIHeader) this.header).isCompressed();

            File nii;
            if (compressed)
                nii = new File(basename + NIFTIImage.COMPRESSED_EXTENSION);
            else
                nii = new File(basename + NIFTIImage.EXTENSION);
            // test that we can open the filenames
            try {
                // getCanonicalPath is called only to check that the name is usable; its result is
                // not kept.
                nii.getCanonicalPath();
            } catch (IOException ioe) {
                throw new IOException("invalid file name \"" + nii.getAbsolutePath() + "\": " + ioe.getMessage());
            }

            // Resources close in reverse order, so the gzip stream is finished, writing its
            // trailer, before the file stream is closed. Leaving the try block early still
            // produces a complete .gz file.
            try (OutputStream os = new FileOutputStream(nii);
                 DataOutputStream dos = compressed ? new DataOutputStream(new GZIPOutputStream(os))
                         : new DataOutputStream(os)) {
                // clear the voxel offset before writing the header
                this.header.voxOffset = null;

                ((NIFTIHeader) header).write(dos); // write the header

                // do the image data

                if (this.pixArray == null) {
                    // no pixel data currently exists, so get data from the random access file
                    if (this.randomAccessFile == null) // no data source
                        throw new ANZException("pixel data not accessible in NIFTIImage.write()");
                    else {
                        // read in the data, then write it
                        this.pixArray = PixArray.getInstance(this.header.dataType.getPixelDataType(),
                                                             this.randomAccessFile,
                                                             this.header.byteOrder,
                                                             this.getFileDataOffset(),
                                                             this.getNDim(),
                                                             this.getDims());
                        // Data read from the random access file at the file data offset is written
                        // out, and then the array is released. The image therefore stays
                        // disk-backed rather than keeping every pixel in memory.
                        this.pixArray.write(dos,
                                            this.header.byteOrder);
                        pixArray = null; // free up the pixel array memory
                    }
                } else { // pixel data already exists
                    this.pixArray.write(dos,
                                        this.header.byteOrder);
                }
                // The absolute path of the file written is returned, with its .nii or .nii.gz
                // extension.
                return nii.getAbsolutePath();
            }
        } else {
            // two-file version
            return super.write(basename);
        }
    } // write()

    /**
     * Closes a NIfTI image.  A modified, compressed one-file image is written out to its .nii.gz file.
     *
     * @throws java.io.IOException if file cannot be opened for writing.
     */
    @Override
    public void close() throws IOException {
        if (this.header != null && this.diskBasedImage) {
            // The trailing else belongs to this if. super.close() therefore runs for every disk
            // image except a modified, compressed one-file image, which is written out here
            // instead.
            if (((NIFTIHeader) this.header).isNIFTIOneFile() &&
                this.isModified() &&
                this.header.isCompressed())
                // compressed one-file images are held in memory, so write them out now
                try {
                    String suggestedFileName = this.getSuggestedFileName();
                    // With no suggested file name there is nowhere to write, and the in-memory
                    // changes are not saved.
                    if (suggestedFileName != null) {
                        // The output name comes from the suggested file name, not from the path
                        // originally given. For example, ".../scan.nii.gz" is stripped to
                        // ".../scan" and written back as ".../scan.nii.gz".
                        String imageFilename = stripExtension(suggestedFileName) + EXTENSION + ".gz";
                        try (FileOutputStream fos = new FileOutputStream(imageFilename);
                             DataOutputStream dos = new DataOutputStream(new GZIPOutputStream(fos))) {
                            this.header.write(dos);
                            this.pixArray.write(dos,
                                                this.header.byteOrder);
                        }
                    }
                } catch (IOException ioe) {
                    throw new IOException("could not write compressed NIFTI image: " + ioe.getMessage());
                }
            else
                super.close();
        }

        // now set the objects to null to help Java clean-up
        this.header = null;
        // Header and pixel array are dropped after closing. INFO lookups that test the header type
        // then find no NIfTI header.
        this.pixArray = null;
    } // close()

    /**
     * {@inheritDoc}
     */
    @Override
    public Point3f getImagePositionPatient(int slice) {
        // In images with more than three dimensions the slice index runs across all frames, so it
        // is folded back into one volume. For example, with 12 slices, index 30 becomes slice 6.
        if (this.getNDim() > 3) {
            slice %= this.getNSlices();
        }
        // Only the upper bound is checked here. A negative index goes on to getInfo, which reports
        // it as not found, so the superclass value is returned.
        if (slice >= this.getNSlices())
            throw new IndexOutOfBoundsException("slice " + slice + " is out of range");

        try {
            // The position is stored per slice along the slice dimension as three
            // backslash-separated values. If it is missing or does not parse as three numbers, the
            // superclass position is used.
            String ippString = this.getInfo("Image_Position_Patient_Coordinates",
                                            this.getSliceDim(),
                                            slice);
            double[] ippVals = parseMultiValuedString(ippString,
                                                      3);
            return new Point3f((float) ippVals[0],
                               (float) ippVals[1],
                               (float) ippVals[2]);
        } catch (InfoNotFoundException | ParseException infoException) {
            // fall back to the superclass values
            return super.getImagePositionPatient(slice);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImagePositionPatient(final Point3f ipp, int slice) {
        if (this.getNDim() > 3) {
            slice %= this.getNSlices();
        }
        if (slice >= this.getNSlices())
            throw new IndexOutOfBoundsException("slice " + slice + " is out of range");

        int dim = this.getSliceDim();
        if (ipp == null)
            this.removeInfo("Image_Position_Patient_Coordinates",
                            dim,
                            slice);
        else {
            // Any image-wide entry under this key is removed before the per-slice value is stored.
            // A null position removes only this slice's entry.
            this.removeInfo("Image_Position_Patient_Coordinates");
            // The values are joined with backslashes. For example, (1.5, -2, 30) is stored as
            // "1.5\-2.0\30.0".
            this.putInfo("Image_Position_Patient_Coordinates",
                         Float.toString(ipp.x) + "\\" + Float.toString(ipp.y) + "\\" + Float.toString(ipp.z),
                         dim,
                         slice);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vector3f[] getImageOrientationPatient(int slice) {
        if (this.getNDim() > 3) {
            slice %= this.getNSlices();
        }
        if (slice >= this.getNSlices())
            throw new IndexOutOfBoundsException("slice " + slice + " is out of range");

        try {
            String iopString = this.getInfo("Image_Orientation_Patient_Coordinates",
                                            this.getSliceDim(),
                                            slice);
            // first try 3 * 3 matrix
            try {
                // Nine values are tried first, as row, column and slice direction vectors. If that
                // parse fails, six values are tried next.
                double[] iopVals = parseMultiValuedString(iopString,
                                                          9);
                Vector3f rows = new Vector3f((float) iopVals[0],
                                             (float) iopVals[1],
                                             (float) iopVals[2]);
                Vector3f columns = new Vector3f((float) iopVals[3],
                                                (float) iopVals[4],
                                                (float) iopVals[5]);
                Vector3f slices = new Vector3f((float) iopVals[6],
                                               (float) iopVals[7],
                                               (float) iopVals[8]);
                return new Vector3f[]{rows, columns, slices};

            } catch (ParseException pe) {
                // fall through to try 2 * 3 matrix
            }
            // then try 2 * 3 matrix
            try {
                double[] iopVals = parseMultiValuedString(iopString,
                                                          6);
                Vector3f rows = new Vector3f((float) iopVals[0],
                                             (float) iopVals[1],
                                             (float) iopVals[2]);
                Vector3f columns = new Vector3f((float) iopVals[3],
                                                (float) iopVals[4],
                                                (float) iopVals[5]);
                // With only six values, the slice direction is the cross product of the row and
                // column vectors. For example, rows (1,0,0) and columns (0,1,0) give slices
                // (0,0,1).
                Vector3f slices = new Vector3f();
                slices.cross(rows,
                             columns);
                return new Vector3f[]{rows, columns, slices};
            } catch (ParseException pe) {
                // fall through and try the NIFTI values
            }
        } catch (InfoNotFoundException infoException) {
            // fall through and try other values

        }
        // fall back to NIFTI header values
        Vector3f[] iop = getImageOrientationPatient();
        // When no INFO value is usable, the orientation comes from the NIfTI header, and null is
        // returned when the header gives none.
        if (iop != null)
            return iop;
        else
            return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImageOrientationPatient(final Vector3f[] iop, int slice) {
        // Two or three direction vectors are accepted, giving 6 or 9 stored values. Any other
        // count, or null, is rejected, and every element must be non-null.
        if (iop == null || iop.length < 2 || iop.length > 3)
            throw new IndexOutOfBoundsException("cannot set image orientation: supplied array is incorrect size");
        if (this.getNDim() > 3) {
            slice %= this.getNSlices();
        }
        if (slice >= this.getNSlices())
            throw new IndexOutOfBoundsException("slice " + slice + " is out of range");

        StringBuilder iopString = new StringBuilder();
        for (int i = 0; i < iop.length; i++) {
            // Vectors are joined with a backslash between them but none after the last. For
            // example, two vectors give "1.0\0.0\0.0\0.0\1.0\0.0".
            iopString.append(Float.toString(iop[i].x) + "\\" + Float.toString(iop[i].y) + "\\" + Float.toString(iop[i].z));
            if (i != iop.length - 1)
                iopString.append("\\");
        }
        int dim = this.getSliceDim();
        this.removeInfo("Image_Orientation_Patient_Coordinates");
        this.putInfo("Image_Orientation_Patient_Coordinates",
                     iopString.toString(),
                     dim,
                     slice);
    }

    /**
     * Gets the current intensity rescale parameters.
     * This returns an array of two floats, which convert the stored pixel values to the 'real' pixel values.
     *
     * @return an array of two floats: 0 = slope; 1 = intercept.  If the slope is zero then the array [1.0, 0.0]
     * will be returned.
     */
    @Override
    public float[] getIntensityRescale() {
        // A slope of zero is treated as unset and replaced by the identity rescale, so the stored
        // intercept is ignored. For example, slope 0 with intercept 5 returns [1.0, 0.0].
        if (this.header.scaleSlope != 0.0f) {
            return new float[]{this.header.scaleSlope, this.header.scaleIntercept};
        } else {
            return new float[]{1.0f, 0.0f};
        }

    } // getIntensityRescale()

    /**
     * Sets the current intensity rescale parameters.
     * Sets a slope and an intercept value.
     *
     * @param rescale a float array of two elements: 0 = slope; 1 = intercept.
     * @throws IOException if the image was opened read-only.
     */
    @Override
    public void setIntensityRescale(float[] rescale) throws IOException {
        // The image is marked modified only after the read-only check passes, so a rejected call
        // leaves the modified state unchanged.
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot set rescale: image was opened read-only");
        else {
            this.setModified();
            // A null array resets to the identity rescale. A non-null array must have at least two
            // elements.
            if (rescale == null)
                rescale = new float[]{1.0f, 0.0f};
            this.header.scaleSlope = rescale[0];
            this.header.scaleIntercept = rescale[1];
        }
    } // setIntensityRescale()

    /**
     * Gets the rescale units.
     *
     * @return the RescaleUnits object which determines what rescaled pixel values mean.
     */
    @Override
    public RescaleUnits getRescaleUnits() {
        // A constant is always returned, whatever setRescaleUnits stored.
        return RescaleUnits.US;
    } // getRescaleUnits()

    /**
     * Sets the rescale units.
     * The units are stored as the NIfTI intent name.
     *
     * @param units the RescaleUnits object which determines what rescaled pixel values mean.
     * @throws IOException if the image was opened read-only
     */
    @Override
    public void setRescaleUnits(final RescaleUnits units)
            throws IOException {
        // The units are stored through the intent name as the enum constant's name. The read-only
        // check happens inside setIntentName, and a null argument is not accepted.
        this.setIntentName(units.name());
    } // setRescaleUnits()

    /**
     * Gets the common name for the image type.
     *
     * @return the string "NIFTI-1".
     */
    public static String getCommonName() {
        return "NIFTI-1";
    } // getCommonName

    /**
     * Gets the name of this image type.
     */
    @Override
    public String getImageTypeName() {
        return NIFTIImage.getCommonName();
    }

    /**
     * Gets the qform of the NIfTI image.
     *
     * @return the qform of the image.
     */
    public NIFTIXForm getQForm() {
        return ((NIFTIHeader) header).qForm;
    } // getQForm()

    /**
     * Sets the qform of the NIfTI image.
     *
     * @param qForm the qform to set.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    public void setQForm(final NIFTIXForm qForm) throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot set qform: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).qForm = qForm;
        }
    } // setQForm()

    /**
     * Gets the sform of the NIfTI image.
     *
     * @return the sform of the image.
     */
    public NIFTIXForm getSForm() {
        return ((NIFTIHeader) header).sForm;
    } // getSForm()

    /**
     * Sets the sform of the NIfTI image.
     *
     * @param sForm the sform to set.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    public void setSForm(final NIFTIXForm sForm) throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot set sform: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).sForm = sForm;
        }
    } // setSForm()

    /**
     * Gets the sform affine transform of a NIfTI image.
     * Gets the affine transform from voxel matrix to image-space.
     *
     * @return the 3-D affine transform in the sform from voxel matrix to image-space.
     */
    public AffineTransform3D getSFormAffineTransform()
            throws ParameterNotSetException {
        return ((NIFTIHeader) header).getSFormAffineTransform();
    } // getSFormAffineTransform()

    /**
     * Sets the sform affine transform of a NIfTI image.
     * Sets the affine transform from voxel matrix to image-space.
     *
     * @param affineTransform the 3-D affine transform in the sform.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    void setSFormAffineTransform(final AffineTransform3D affineTransform)

            throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot affine transform: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).setSFormAffineTransform(affineTransform);
        }
    } // setSFormAffineTransform()

    /**
     * Sets the units for the x, y, z fields of the NIfTI image.
     *
     * @param xyzUnits the units to set.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    void setXYUnits(final XYZUnits xyzUnits) throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot xyz units: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).xyzUnits = xyzUnits;
        }
    } // setXYUnits()

    /**
     * Sets the units for the time field of the NIfTI image.
     *
     * @param tUnits the units to set.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    void setTUnits(final TUnits tUnits) throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot t units: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).tUnits = tUnits;
        }
    } // setTUnits()

    /**
     * Gets the slice order for the NIfTI image.
     *
     * @return the slice order.
     */
    SliceOrder getSliceOrder() {
        return ((NIFTIHeader) header).sliceOrder;
    } // getSliceOrder()

    /**
     * Sets the slice order for the NIfTI image.
     *
     * @param sliceOrder the slice order to set.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    void setSliceOrder(final SliceOrder sliceOrder) throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot set slice order: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).sliceOrder = sliceOrder;
        }
    } // setSliceOrder()

    /**
     * Gets the slice start index for the NIfTI image.
     *
     * @return the slice start.
     */
    short getSliceStart() {
        return ((NIFTIHeader) header).sliceStart;
    } // getSliceStart()

    /**
     * Sets the slice start index for the NIfTI image.
     *
     * @param sliceStart the slice start to set.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    void setSliceStart(final short sliceStart) throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot set slice start: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).sliceStart = sliceStart;
        }
    } // setSliceStart()

    /**
     * Gets the slice end index for the NIfTI image.
     *
     * @return the slice end.
     */
    short getSliceEnd() {
        return ((NIFTIHeader) header).sliceEnd;
    } // getSliceEnd()

    /**
     * Sets the slice end index for the NIfTI image.
     *
     * @param sliceEnd the slice end to set.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    void setSliceEnd(final short sliceEnd) throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot set slice end: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).sliceEnd = sliceEnd;
        }
    } // setSliceEnd()

    /**
     * Gets the intent parameters for a NIfTI image.
     * Gets the intent parameters used by the current intent.
     *
     * @return the parameters.
     */
    float[] getIntentParameters() {
        return new float[]{((NIFTIHeader) header).intentP1, ((NIFTIHeader) header).intentP2,
                ((NIFTIHeader) header).intentP3};
    } // getIntentParameters()

    /**
     * Sets the intent parameters for a NIfTI image.
     * Sets the intent parameters used by the current intent.
     *
     * @param intentP1 the first parameter to set.
     * @param intentP2 the second parameter to set.
     * @param intentP3 the third parameter to set.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    void setIntentParameters(final float intentP1,
                             final float intentP2,
                             final float intentP3)
            throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot set intent parameters: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).intentP1 = intentP1;
            ((NIFTIHeader) header).intentP2 = intentP2;
            ((NIFTIHeader) header).intentP3 = intentP3;
        }
    } // setIntentParameters()

    /**
     * Gets the intent code for a NIfTI image.
     * Gets the meaning associated with the image file contents, i.e. how to interpret the image data.
     *
     * @return the code.
     */
    public NIFTIIntent getIntent() {
        return ((NIFTIHeader) header).intent;
    } // getIntent()

    /**
     * Sets the intent code for a NIfTI image.
     * Sets the meaning associated with the image file contents, i.e. how to interpret the image data.
     *
     * @param intent the intent to set.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    public void setIntent(final NIFTIIntent intent)
            throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot set intent: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).intent = intent;
        }
    } // setIntent()

    /**
     * Gets the intent name for a NIfTI image.
     *
     * @return the name.
     */
    String getIntentName() {
        return ((NIFTIHeader) header).getIntentName();
    } // getIntentName()

    /**
     * Sets the intent name for a NIfTI image.
     *
     * @param intentName the name to set.
     * @throws java.io.IOException if the image was opened read-only.
     */
    void setIntentName(final String intentName)
            throws IOException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot set intent name: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).setIntentName(intentName);
        }
    } // setIntentName()

    /**
     * Gets the slice duration.
     *
     * @return the slice duration.
     */
    float getSliceDuration() {
        return ((NIFTIHeader) header).sliceDuration;
    } // getSliceDuration()

    /**
     * Sets the slice duration.
     *
     * @param sliceDuration the slice duration to set.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    void setSliceDuration(final float sliceDuration) throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot set slice duration: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).sliceDuration = sliceDuration;
        }
    } // setSliceDuration()

    /**
     * Gets the time offset.
     *
     * @return the time offset.
     */
    float getTOffset() {
        return ((NIFTIHeader) header).tOffset;
    } // getTOffset()

    /**
     * Sets the time offset.
     *
     * @param tOffset the time offset to set.
     * @throws com.velsavia.multisliceimage.Analyze.ANZException if the image was opened read-only.
     */
    void setTOffset(final float tOffset) throws ANZException {
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot set time offset: image was opened read-only");
        else {
            this.setModified();
            ((NIFTIHeader) header).tOffset = tOffset;
        }
    } // setTOffset()

    /**
     * Gets the NIfTI image patient position.
     * Gets the value assigned to the <code>Patient_Position</code> INFO field.
     *
     * @return the patient position, or null if the field is not set.
     */
    @Override
    public PatientPosition getPatientPosition() {
        String niftiPatientPosition;
        try {
            niftiPatientPosition = this.getInfo("Patient_Position");
            // An unset field gives null. Only InfoNotFoundException is caught here, so errors
            // raised by the conversion itself propagate.
            return PatientPosition.fromString(
                    niftiPatientPosition);
        } catch (InfoNotFoundException infoException) {
            return null;
        }
    } // getPatientPosition()

    /**
     * Sets the NIfTI image patient position.
     * Sets the value assigned to the <code>Patient_Position</code> INFO field.
     *
     * @param patientPosition the patient position to set.
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void setPatientPosition(final PatientPosition patientPosition)
            throws IOException {
        // patientPosition must be non-null, because its text form is stored directly.
        this.putInfo("Patient_Position", patientPosition.toString());
    } // setPatientPosition()

    /**
     * Set the date that an image was scanned.
     * Sets the value assigned to the <code>Scan_Date</code> INFO field, using the scan date format.
     *
     * @param scanDate the date to set.
     */
    @Override
    public void setScanDate(final Date scanDate) throws IOException {
        this.putInfo("Scan_Date",
                     getScanDateFormat().format(scanDate));
    } // setScanDate()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPulseSequence(final String pulseSequence) throws IOException {
        this.putInfo("Pulse_Sequence",
                     pulseSequence.toString());
    } // setPulseSequence()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScanningSequence(final ScanningSequence scanningSequence) throws IOException {
        this.putInfo("Scanning_Sequence",
                     scanningSequence.toString());
    } // setScanningSequence()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSequenceVariant(final SequenceVariant sequenceVariant) throws IOException {
        this.putInfo("Sequence_Variant",
                     sequenceVariant.toString());
    } // setSequenceVariant()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSeriesNumber(final Integer seriesNumber) throws IOException {
        if (seriesNumber == null)
            this.removeInfo("Series_Number");
        else
            this.putInfo("Series_Number",
                         Integer.toString(seriesNumber));
    } // setSeriesNumber()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSeriesDescription(String seriesDescription) throws IOException {
        // A null description is stored as an empty string rather than removed, unlike the series
        // number, which is removed on null.
        if (seriesDescription == null)
            seriesDescription = "";
        this.putInfo("Series_Description",
                     seriesDescription);
    } // setSeriesDescription()

    /**
     * {@inheritDoc}
     */
    @Override
    public Float getSliceThickness() {
        try {
            String s = this.getInfo("Slice_Thickness_mm");
            // An unset or non-numeric value gives null rather than an exception.
            return Float.valueOf(s);
        } catch (NumberFormatException | InfoNotFoundException iae) {
            return null;
        }
    } // getSliceThickness()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSliceThickness(final Float sliceThickness) throws IOException {
        if (sliceThickness != null)
            this.putInfo("Slice_Thickness_mm",
                         sliceThickness);
        else
            this.removeInfo("Slice_Thickness_mm");
    } // setSliceThickness()

    /**
     * {@inheritDoc}
     */
    @Override
    public BodyPart getBodyPart() {
        try {
            return BodyPart.fromString(this.getInfo("Body_Part"));
        } catch (InfoNotFoundException | InvalidArgumentException e) {
            return null;
        }
    } // getBodyPart()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBodyPart(final BodyPart bodyPart) throws IOException {
        if (bodyPart == null)
            this.removeInfo("Body_Part");
        else
            this.putInfo("Body_Part",
                         bodyPart.toString());
    } // setBodyPart()

    /**
     * {@inheritDoc}
     */
    @Override
    public Laterality getLaterality() {
        try {
            return Laterality.fromString(this.getInfo("Laterality"));
        } catch (InfoNotFoundException | InvalidArgumentException e) {
            return null;
        }
    } // getLaterality()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLaterality(final Laterality laterality) throws IOException {
        if (laterality == null)
            this.removeInfo("Laterality");
        else
            this.putInfo("Laterality",
                         laterality.toString());
    } // setLaterality()

    /**
     * {@inheritDoc}
     */
    @Override
    public Float getScanTR() {
        try {
            return Float.valueOf(this.getInfo("Repetition_Time"));
        } catch (InfoNotFoundException | NumberFormatException ine) {
            return null;
        }
    } // getScanTR()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScanTR(final Float tr) throws IOException {
        if (tr != null)
            this.putInfo("Repetition_Time",
                         tr);
        else
            this.removeInfo("Repetition_Time");
    } // setScanTR()

    /**
     * {@inheritDoc}
     */
    @Override
    public Float getScanTI() {
        try {
            return Float.valueOf(this.getInfo("Inversion_Time"));
        } catch (InfoNotFoundException | NumberFormatException ine) {
            return null;
        }
    } // getScanTI()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScanTI(final Float ti) throws IOException {
        if (ti != null)
            this.putInfo("Inversion_Time",
                         ti);
        else
            this.removeInfo("Inversion_Time");
    } // setScanTI()

    /**
     * {@inheritDoc}
     */
    @Override
    public Float getScanTE() {
        try {
            return Float.valueOf(this.getInfo("Echo_Time"));
        } catch (InfoNotFoundException | NumberFormatException ine) {
            return null;
        }
    } // getScanTE()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScanTE(final Float te) throws IOException {
        if (te != null)
            this.putInfo("Echo_Time",
                         te);
        else
            this.removeInfo("Echo_Time");
    } // setScanTE()

    /**
     * {@inheritDoc}
     */
    @Override
    public Float getScanTE(final int index) {
        // The image-wide echo time takes precedence. The per-slice or per-frame entry is only
        // consulted when no image-wide value is stored or it does not parse as a float.
        Float te = this.getScanTE();
        if (te == null) {
            try {
                // The index refers to frames when the image has more than one frame, otherwise to
                // slices. setScanTE(Float, int) picks the dimension the same way, so the two stay
                // in step.
                int dim = this.getSliceDim();
                if (this.getNFrames() > 1)
                    dim = this.getFrameDim();
                return Float.valueOf(this.getInfo("Echo_Time",
                                                  dim,
                                                  index));
            } catch (InfoNotFoundException | NumberFormatException ine) {
                return te; // null
            }
        } else
            return te;
    } // getScanTE(int)

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScanTE(final Float te, int index) {
        // This must choose the dimension exactly as getScanTE(int) does. A value stored against
        // slices cannot be read back against frames.
        int dim = this.getSliceDim();
        if (this.getNFrames() > 1)
            dim = this.getFrameDim();

        if (te != null) {
            // The image-wide Echo_Time entry is removed before the per-index value is stored.
            // getScanTE(int) returns the image-wide value whenever one exists, so if it were left
            // in place it would hide every per-index value.
            this.removeInfo("Echo_Time");
            this.putInfo("Echo_Time",
                         te,
                         dim,
                         index);
        } else
            this.removeInfo("Echo_Time",
                            dim,
                            index);
    } // setScanTE(int)

    /**
     * {@inheritDoc}
     */
    @Override
    public Float getFlipAngle() {
        try {
            return Float.valueOf(this.getInfo("Flip_Angle"));
        } catch (InfoNotFoundException | NumberFormatException ine) {
            return null;
        }
    } // getFlipAngle()

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFlipAngle(final Float flipAngle) throws IOException {
        if (flipAngle != null)
            this.putInfo("Flip_Angle",
                         flipAngle);
        else
            this.removeInfo("Flip_Angle");
    } // setFlipAngle()

    /**
     * Gets the b value for a slice of a diffusion-weighted scan.
     *
     * @param sliceNumber the slice number for which the b value info is required.
     * @return the DWI b value used to scan that slice, as a <code>Float</code>, or null if no such info exists.
     */
    @Override
    public Float getSliceDWbValue(final int sliceNumber) {
        try {
            String bValueString = this.getInfo("DW_B_Value",
                                               this.getSliceDim(),
                                               sliceNumber);
            return Float.parseFloat(bValueString);
        } catch (InfoNotFoundException | NumberFormatException infoException) {
            return null;
        }
    }

    /**
     * Gets the b value for a frame of a diffusion-weighted scan.
     *
     * @param frameNumber the frame number for which the b value info is required.
     * @return the DWI b value used to scan that frame, as a <code>Float</code>, or null if no such info exists.
     */
    @Override
    public Float getFrameDWbValue(final int frameNumber) {
        try {
            String bValueString = this.getInfo("DW_B_Value",
                                               this.getFrameDim(),
                                               frameNumber);
            return Float.parseFloat(bValueString);
        } catch (InfoNotFoundException | NumberFormatException infoException) {
            return null;
        }
    }

    /**
     * Sets the b value for a slice of a diffusion-weighted scan.
     *
     * @param b           the weighting value to set for that slice.
     * @param sliceNumber the slice number for which the b value info is to be changed.
     */
    @Override
    public void setSliceDWbValue(final float b, final int sliceNumber)  {
        // The same DW_B_Value key is used for slices and frames; only the dimension differs. A
        // value stored per slice is not found by getFrameDWbValue.
        String bString = Float.toString(b);
        this.putInfo("DW_B_Value",
                     bString,
                     this.getSliceDim(),
                     sliceNumber);
    }

    /**
     * Sets the b value for a frame of a diffusion-weighted scan.
     *
     * @param b           the weighting value to set for that frame.
     * @param frameNumber the frame number for which the b value info is to be changed.
     */
    @Override
    public void setFrameDWbValue(final float b, final int frameNumber)  {
        String bString = Float.toString(b);
        this.putInfo("DW_B_Value",
                     bString,
                     this.getFrameDim(),
                     frameNumber);
    }

    /**
     * Gets the gradient vector for a slice of a diffusion-weighted scan.
     *
     * @param sliceNumber the slice number for which the gradient vector info is required.
     * @return as a <code>Vector3f</code> the DWI gradient vector used to scan that slice, or null if no such info exists.
     */
    @Override
    public Vector3f getSliceDWGradientVector(final int sliceNumber) {
        try {
            String gradientString = this.getInfo("DW_Gradient_Vector",
                                                 this.getSliceDim(),
                                                 sliceNumber);
            double[] gradientValues = parseMultiValuedString(gradientString, 3);
            return new Vector3f((float) gradientValues[0], (float) gradientValues[1], (float) gradientValues[2]);
        } catch (ParseException | InfoNotFoundException | NumberFormatException iae) {
            return null;
        }
    } // getSliceDWGradientVector()

    /**
     * Gets the gradient vector for a frame of a diffusion-weighted scan.
     *
     * @param frameNumber the frame number for which the gradient vector info is required.
     * @return as a <code>Vector3f</code> the DWI gradient vector used to scan that frame, or null if no such info exists.
     */
    @Override
    public Vector3f getFrameDWGradientVector(final int frameNumber) {
        try {
            String gradientString = this.getInfo("DW_Gradient_Vector",
                                                 this.getFrameDim(),
                                                 frameNumber);
            double[] gradientValues = parseMultiValuedString(gradientString, 3);
            return new Vector3f((float) gradientValues[0], (float) gradientValues[1], (float) gradientValues[2]);
        } catch (ParseException | InfoNotFoundException | NumberFormatException iae) {
            return null;
        }
    } // getFrameDWGradientVector()

    /**
     * Sets the gradient vector for a slice of a diffusion-weighted scan.
     *
     * @param gradient    the gradient vector to set for that slice.
     * @param sliceNumber the slice number for which the gradient vector info is to be changed.
     */
    @Override
    public void setSliceDWGradientVector(final Vector3f gradient, final int sliceNumber)  {
        // gradient must be non-null. It is stored as three backslash-separated values, which
        // getSliceDWGradientVector parses back.
        String gradientString =
                Float.toString(gradient.x) + "\\" + Float.toString(gradient.y) + "\\" + Float.toString(gradient.z);
        int dim = this.getSliceDim();
        this.putInfo("DW_Gradient_Vector",
                     gradientString,
                     dim,
                     sliceNumber);
    }

    /**
     * Sets the gradient vector for a frame of a diffusion-weighted scan.
     *
     * @param gradient    the gradient vector to set for that frame.
     * @param frameNumber the frame number for which the gradient vector info is to be changed.
     */
    @Override
    public void setFrameDWGradientVector(final Vector3f gradient, final int frameNumber)  {
        String gradientString =
                Float.toString(gradient.x) + "\\" + Float.toString(gradient.y) + "\\" + Float.toString(gradient.z);
        int dim = this.getFrameDim();
        this.putInfo("DW_Gradient_Vector",
                     gradientString,
                     dim,
                     frameNumber);
    }

    /**
     * Gets the b value matrix for a slice of a diffusion-weighted scan.
     *
     * @param sliceNumber the slice number for which the b value matrix info is required.
     * @return the DWI b value matrix used to scan that slice, as an array of 6 <code>float</code> values, or null if no such info exists.
     */
    @Override
    public float[] getSliceDWBMatrix(final int sliceNumber) {
        try {
            String bMatrixString = this.getInfo("DW_B_MATRIX",
                                                this.getSliceDim(),
                                                sliceNumber);
            double[] bMatrixElements = parseMultiValuedString(bMatrixString, 6);
            return new float[]{(float) bMatrixElements[0],
                               (float) bMatrixElements[1],
                               (float) bMatrixElements[2],
                               (float) bMatrixElements[3],
                               (float) bMatrixElements[4],
                               (float) bMatrixElements[5]};
        } catch (InfoNotFoundException | NumberFormatException | ParseException infoException) {
            return null;
        }
    }

    /**
     * Gets the b value matrix for a frame of a diffusion-weighted scan.
     *
     * @param frameNumber the frame number for which the b value matrix info is required.
     * @return the DWI b value matrix used to scan that frame, as an array of 6 <code>float</code> values, or null if no such info exists.
     */
    @Override
    public float[] getFrameDWBMatrix(final int frameNumber) {
        try {
            String bMatrixString = this.getInfo("DW_B_MATRIX",
                                                this.getFrameDim(),
                                                frameNumber);
            double[] bMatrixElements = parseMultiValuedString(bMatrixString, 6);
            return new float[]{(float) bMatrixElements[0],
                               (float) bMatrixElements[1],
                               (float) bMatrixElements[2],
                               (float) bMatrixElements[3],
                               (float) bMatrixElements[4],
                               (float) bMatrixElements[5]};
        } catch (InfoNotFoundException | NumberFormatException | ParseException infoException) {
            return null;
        }
    } // getFrameDWBMatrix()

    /**
     * Sets the b value matrix for a slice of a diffusion-weighted scan.
     *
     * @param bMatrix     the b value matrix to set for that slice.
     * @param sliceNumber the slice number for which the b value matrix info is to be changed.
     */
    @Override
    public void setSliceDWBMatrix(final float[] bMatrix, final int sliceNumber)  {
        // bMatrix must hold at least six elements. They are stored in index order and separated by
        // backslashes.
        String bMatrixString =
                Float.toString(bMatrix[0]) + "\\" +
                Float.toString(bMatrix[1]) + "\\" +
                Float.toString(bMatrix[2]) + "\\" +
                Float.toString(bMatrix[3]) + "\\" +
                Float.toString(bMatrix[4]) + "\\" +
                Float.toString(bMatrix[5]);
        int dim = this.getSliceDim();
        this.putInfo("DW_B_MATRIX",
                     bMatrixString,
                     dim,
                     sliceNumber);
    }

    /**
     * Sets the b value matrix for a frame of a diffusion-weighted scan.
     *
     * @param bMatrix     the b value matrix to set for that frame.
     * @param frameNumber the frame number for which the b value matrix info is to be changed.
     */
    @Override
    public void setFrameDWBMatrix(final float[] bMatrix, final int frameNumber)  {
        String bMatrixString =
                Float.toString(bMatrix[0]) + "\\" +
                Float.toString(bMatrix[1]) + "\\" +
                Float.toString(bMatrix[2]) + "\\" +
                Float.toString(bMatrix[3]) + "\\" +
                Float.toString(bMatrix[4]) + "\\" +
                Float.toString(bMatrix[5]);
        int dim = this.getFrameDim();
        this.putInfo("DW_B_MATRIX",
                     bMatrixString,
                     dim,
                     frameNumber);
    }

    /**
     * Gets the patient's name.
     * Gets the value assigned to the <code>Patient_Name</code> INFO field.
     *
     * @return the patient's name, or <code>null</code> if the field is not set.
     */
    @Override
    public String getPatientName() {
        try {
            return this.getInfo("Patient_Name");
        } catch (InfoNotFoundException ime) {
            return null;
        }
    } // getPatientName()

    /**
     * Sets the patient's name.
     * Sets the value assigned to the <code>Patient_Name</code> INFO field.
     *
     * @param name the name to set.
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void setPatientName(final String name)
            throws IOException {
        this.putInfo("Patient_Name", name);
    } // setPatientName()

    /**
     * Gets the patient's ID.
     * Gets the value assigned to the <code>Patient_ID</code> INFO field.
     *
     * @return the patient's ID, or <code>null</code> if the field is not set.
     */
    @Override
    public String getPatientID() {
        try {
            return this.getInfo("Patient_ID");
        } catch (InfoNotFoundException ime) {
            return null;
        }
    } // getPatientID()

    /**
     * Sets the patient's ID.
     * Sets the value assigned to the <code>Patient_ID</code> INFO field.
     *
     * @param ID the ID to set.
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void setPatientID(final String ID)
            throws IOException {
        this.putInfo("Patient_ID", ID);
    } // setPatientID()

    /**
     * Gets the patient's date of birth.
     * Gets the value assigned to the <code>Patient_Birth_Date</code> INFO field, using the image date format.
     *
     * @return the patient's date of birth, or <code>null</code> if the field is not set, or improperly formatted.
     */
    @Override
    public Date getPatientDoB() {
        try {
            return getDateFormat().parse(this.getInfo("Patient_Birth_Date"));
        } catch (InfoNotFoundException | ParseException ime) {
            return null;
        }
    } // getPatientDoB()

    /**
     * Sets the patient's date of birth.
     * Sets the value assigned to the <code>Patient_Birth_Date</code> INFO field, using the image date format.
     *
     * @param dateOfBirth the patient's date of birth to set.
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void setPatientDoB(final Date dateOfBirth)
            throws IOException {
        this.putInfo("Patient_Birth_Date",
                     getDateFormat().format(dateOfBirth));
    } // setPatientDoB()

    /**
     * Gets the patient's sex.
     * Gets the value assigned to the <code>Patient_Sex</code> INFO field, and converts it to a
     * <code>PatientSex</code> object.
     *
     * @return the patient's sex, or <code>null</code> if the field is not set.
     */
    @Override
    public PatientSex getPatientSex() {
        try {
            return PatientSex.fromString(this.getInfo("Patient_Sex"));
        } catch (InfoNotFoundException ime) {
            return null;
        }
    } // getPatientSex()

    /**
     * Sets the patient's sex.
     * Sets the value assigned to the <code>Patient_Sex</code> INFO field, given a
     * <code>PatientSex</code> object.
     *
     * @param sex the patient's sex to set, or <code>null</code> if the field is to be removed.
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void setPatientSex(final PatientSex sex)
            throws IOException {
        if (sex != null)
            this.putInfo("Patient_Sex",
                         sex.toString());
        else
            this.removeInfo("Patient_Sex");
    } // setPatientSex()

    /**
     * Gets the study ID.
     * Gets the value assigned to the <code>Study_ID</code> INFO field.
     *
     * @return the study ID, or <code>null</code> if the field is not set.
     */
    @Override
    public String getStudyID() {
        try {
            return this.getInfo("Study_ID");
        } catch (InfoNotFoundException ime) {
            return null;
        }
    } // getStudyID()

    /**
     * Sets the study ID.
     * Sets the value assigned to the <code>Study_ID</code> INFO field.
     *
     * @param ID the ID to set.
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void setStudyID(final String ID)
            throws IOException {
        if (ID != null)
            this.putInfo("Study_ID", ID);
        else
            this.removeInfo("Study_ID");
    } // setStudyID()

    /**
     * Get the date that an image was scanned.
     * Gets the value assigned to the <code>Scan_Date</code> INFO field, using the scan date format.
     *
     * @return the scan date, or <code>null</code> if the field is not set or is not properly formatted.
     */
    @Override
    public Date getScanDate() {
        try {
            return getScanDateFormat().parse(this.getInfo("Scan_Date"));
        } catch (InfoNotFoundException | ParseException ime) {
            return null;
        }
    } // getScanDate()

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPulseSequence() {
        try {
            return this.getInfo("Pulse_Sequence");
        } catch (InfoNotFoundException ine) {
            return null;
        }
    } // getPulseSequence()

    /**
     * {@inheritDoc}
     */
    @Override
    public PulseSequencePreferences getScanningSequence() {
        try {
            return PulseSequencePreferences.valueOf(PulseSequencePreferences.class,
                                                    this.getInfo(
                                                            "Scanning_Sequence"));
        } catch (InfoNotFoundException | IllegalArgumentException ine) {
            return null;
        }
    } // getScanningSequence()

    /**
     * {@inheritDoc}
     */
    @Override
    public SequenceVariant getSequenceVariant() {
        try {
            return SequenceVariant.valueOf(SequenceVariant.class,
                                           this.getInfo("Sequence_Variant"));
        } catch (InfoNotFoundException | IllegalArgumentException ine) {
            return null;
        }
    } // getSequenceVariant()

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getSeriesNumber() {
        try {
            return Integer.parseInt(this.getInfo("Series_Number"));
        } catch (InfoNotFoundException | NumberFormatException ine) {
            return null;
        }
    } // getSeriesNumber()

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSeriesDescription() {
        try {
            return this.getInfo("Series_Description");
        } catch (InfoNotFoundException ine) {
            return null;
        }
    } // getSeriesDescription()

    /**
     * Writes new patient information to a NIfTI image.
     * After the superclass has anonymised the image, the image INFO list and each slice's INFO list are
     * anonymised in the same way, and an audit note is appended.
     *
     * @throws java.io.IOException if the image cannot be anonymised, or if it was opened read-only.
     */
    @Override
    public void anonymise(final String patientName,
                          final String projectName,
                          final Date patientDoB,
                          final boolean patientAgeDeID,
                          final String patientID,
                          final String studyID,
                          final String barcode,
                          final boolean shiftDates,
                          final String clinicalHistory,
                          final String comments,
                          final String bodyPartExamined,
                          final String softwareVersion,
                          final String createdBy,
                          final String editedBy,
                          final String note,
                          final boolean keepNames)
            throws IOException {
        // The superclass anonymises first. The image-wide INFO list and then every slice's list
        // are anonymised with the same arguments, each being read, changed and written back.
        super.anonymise(patientName,
                        projectName,
                        patientDoB,
                        patientAgeDeID,
                        patientID,
                        studyID,
                        barcode,
                        shiftDates,
                        clinicalHistory,
                        comments,
                        bodyPartExamined,
                        softwareVersion,
                        createdBy,
                        editedBy,
                        note,
                        keepNames);
        // also anonymise the image INFO list, then each slice's INFO list:
        InfoList infoList = this.getInfoList();
        infoList.anonymise(patientName,
                           projectName,
                           patientDoB,
                           patientAgeDeID,
                           patientID,
                           studyID,
                           barcode,
                           shiftDates,
                           clinicalHistory,
                           comments,
                           bodyPartExamined,
                           softwareVersion,
                           createdBy,
                           editedBy,
                           note,
                           keepNames);
        this.setInfoList(infoList);
        // getTotalNSlices counts the slices of all frames, so every slice list in a multi-frame
        // image is covered.
        for (int slice = 0; slice < this.getTotalNSlices(); slice++) {
            infoList = this.getSliceInfoList(slice);
            infoList.anonymise(patientName,
                               projectName,
                               patientDoB,
                               patientAgeDeID,
                               patientID,
                               studyID,
                               barcode,
                               shiftDates,
                               clinicalHistory,
                               comments,
                               bodyPartExamined,
                               softwareVersion,
                               createdBy,
                               editedBy,
                               note,
                               keepNames);
            this.setSliceInfoList(infoList,
                                  slice);
        }
        // The audit note is added after anonymising, so it is not itself altered by the anonymise
        // calls above.
        this.appendAuditInfo("", "image anonymised");
    } // anonymise()

    /**
     * Appends new audit information to a NIfTI image.
     * The INFO key includes a time-stamp from an action history item.
     *
     * @param qualifier an optional qualifier appended to the key.
     * @param info      a String value to be written as the INFO value.
     * @throws java.io.IOException if the information cannot be added to the image.
     */
    @Override
    public void appendAuditInfo(String qualifier,
                                final String info)
            throws IOException {
        // The key is the text of a new ActionHistoryItem. A non-empty qualifier is appended after
        // one space; for example, qualifier "x" gives "<item text> x".
        String key = new ActionHistoryItem("Audit info added").toString();
        if (qualifier != null && qualifier.length() != 0)
            key += " " + qualifier;
        this.putInfo(key, info);
    } // appendAuditInfo()

    /**
     * Put some application-specific information into a String field, as part of the NIfTI image extension.
     *
     * @param key   the key of the field (i.e. the property name).
     * @param value the value of the field (i.e. the property value).
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void putInfo(String key,
                        final int value)
            throws IOException {
        this.putInfo(key, Integer.toString(value));
    } // putInfo()

    /**
     * Put some application-specific information into a String field, as part of the NIfTI image extension.
     *
     * @param key   the key of the field (i.e. the property name).
     * @param value the value of the field (i.e. the property value).
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void putInfo(String key,
                        final float value)
            throws IOException {
        this.putInfo(key, Float.toString(value));
    } // putInfo()

    /**
     * Put some application-specific information into a String field, as part of the NIfTI image extension.
     *
     * @param key   the key of the field (i.e. the property name).
     * @param value the value of the field (i.e. the property value).
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void putInfo(String key,
                        String value)
            throws IOException {
        // When the header is not a NIFTIHeader, the value is dropped silently and no read-only
        // error is raised. The read-only check only applies once a NIfTI header is present.
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) this.header;
            if (this.mode.equalsIgnoreCase("r"))
                throw new IOException("cannot put info: image was opened read-only");
            this.setModified();
            h.putInfo(key, value);
        }
    } // putInfo()

    /**
     * Put some application-specific information into a String field, in the slice-specific or frame-specific part of
     * the NIfTI image INFO field.
     *
     * @param key   the key of the field (i.e. the property name).
     * @param value the value of the field (i.e. the property value).
     * @param dim   the required dimension; 0 &le; dim &lt; nDim.
     * @param index the required info list index.
     */
    @Override
    public void putInfo(final String key,
                        final int value,
                        final int dim,
                        final int index) {
        this.putInfo(key, Integer.toString(value), dim, index);
    }

    /**
     * Put some application-specific information into a String field, in the slice-specific or frame-specific part of
     * the NIfTI image INFO field.
     *
     * @param key   the key of the field (i.e. the property name).
     * @param value the value of the field (i.e. the property value).
     * @param dim   the required dimension; 0 &le; dim &lt; nDim.
     * @param index the required info list index.
     */
    @Override
    public void putInfo(final String key,
                        final float value,
                        final int dim,
                        final int index) {
        this.putInfo(key, Float.toString(value), dim, index);
    }

    /**
     * Put some application-specific information into a String field, in the slice-specific or frame-specific part of
     * the NIfTI image INFO field.  An <code>IOException</code> is thrown, undeclared, if the image was opened
     * read-only.
     *
     * @param key   the key of the field (i.e. the property name).
     * @param value the value of the field (i.e. the property value).
     * @param dim   the required dimension; 0 &le; dim &lt; nDim.
     * @param index the required info list index.
     */
    @Override
    @SneakyThrows
    public void putInfo(final String key,
                        final String value,
                        final int dim,
                        final int index) {
        // The read-only check comes before the header check, so a read-only image always fails
        // here, even when its header is not a NIFTIHeader. @SneakyThrows lets this checked
        // IOException escape although the method declares none, so callers catching only runtime
        // exceptions will not stop it.
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot put info: image was opened read-only");
        if (this.header instanceof NIFTIHeader) {
            // dim must lie in [0, nDim-1] and index in [0, dims[dim]-1]. For example, with dims
            // {64, 48, 12}, dim 2 accepts indices 0 to 11. Both are checked before anything is
            // marked modified.
            if (dim < 0 || dim >= this.getNDim())
                throw new IndexOutOfBoundsException("invalid dimension for a " + this.getNDim() + "-dimensional " +
                        "image");
            int[] dims = this.getDims();
            if (index < 0 || index >= dims[dim])
                throw new IndexOutOfBoundsException(
                        "invalid info element (" + index + ") for dimension " + this.getNDim() + " (range [0:" + Integer.toString(
                                dims[dim] - 1) + "])");
            // convert image dimensions to NIfTI dimension names:
            String niftiDim = InfoExtendedData.dimToDimName(this.getNDim(), dim);
            this.setModified();
            ((NIFTIHeader) header).putInfo(key, value, niftiDim, index);
        }
    } // putInfo()

    /**
     * Writes an info list into the NIfTI image, to be associated with a particular slice.
     *
     * @param infoList   the info list to be written.
     * @param sliceIndex the slice index to attach the information to.
     * @throws java.io.IOException if the information cannot be written.
     */
    @Override
    public void putSliceInfo(final InfoList infoList,
                             final int sliceIndex)
            throws IOException {
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) header;
            // Slice info needs at least two dimensions. The index spans all slices in all frames.
            if (this.getNDim() < 2) {
                throw new IndexOutOfBoundsException(
                        "cannot put slice info for a " + this.getNDim() + "-dimensional image");
            }
            int totalNSlices = this.getTotalNSlices();
            if (sliceIndex < 0 || sliceIndex >= totalNSlices)
                throw new IndexOutOfBoundsException("invalid slice number: " + sliceIndex);
            this.setModified();
            h.putInfo(infoList,
                      "Slice",
                      sliceIndex);
        }
    } // putSliceInfo()

    /**
     * Writes an info list into the NIfTI image, to be associated with a particular frame.
     *
     * @param infoList   the info list to be written.
     * @param frameIndex the frame index to attach the information to.
     * @throws java.io.IOException if the information cannot be written.
     */
    @Override
    public void putFrameInfo(final InfoList infoList,
                             final int frameIndex)
            throws IOException {
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) header;
            // Frame info needs at least three dimensions, and the index must lie in [0,
            // nFrames-1].
            if (this.getNDim() < 3) {
                throw new IndexOutOfBoundsException(
                        "cannot put frame info for a " + this.getNDim() + "-dimensional image");
            }
            int nFrames = this.getNFrames();
            if (frameIndex < 0 || frameIndex >= nFrames)
                throw new IndexOutOfBoundsException("invalid frame number: " + frameIndex);
            this.setModified();
            h.putInfo(infoList,
                      "Time",
                      frameIndex);
        }
    } // putFrameInfo()

    /**
     * Put some application-specific information into a String field, in the slice-specific part of the image
     * information.
     *
     * @param key        the key of the field (i.e. the property name).
     * @param value      the value of the field (i.e. the property value).
     * @param sliceIndex the slice index to attach the information to.
     * @throws java.io.IOException if the information cannot be written.
     */
    @Override
    public void putSliceInfo(final String key,
                             final String value,
                             final int sliceIndex)
            throws IOException {
        // The range is checked, and the image is marked modified, before storing.
        if (this.getNDim() < 2) {
            throw new IndexOutOfBoundsException(
                    "cannot put slice info for a " + this.getNDim() + "-dimensional image");
        }
        int totalNSlices = this.getTotalNSlices();
        if (sliceIndex < 0 || sliceIndex >= totalNSlices)
            throw new IndexOutOfBoundsException("invalid slice number: " + sliceIndex);
        this.setModified();
        ((NIFTIHeader) header).putInfo(key,
                                       value,
                                       "Slice",
                                       sliceIndex);
    } // putSliceInfo()

    /**
     * Put some application-specific information into a String field, in the time-frame-specific part of the image
     * information.
     *
     * @param key        the key of the field (i.e. the property name).
     * @param value      the value of the field (i.e. the property value).
     * @param frameIndex the frame index to attach the information to.
     * @throws java.io.IOException if the information cannot be written.
     */
    @Override
    public void putFrameInfo(final String key,
                             final String value,
                             final int frameIndex)
            throws IOException {
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) header;
            if (this.getNDim() < 3) {
                throw new IndexOutOfBoundsException(
                        "cannot put frame info for a " + this.getNDim() + "-dimensional image");
            }
            int nFrames = this.getNFrames();
            if (frameIndex < 0 || frameIndex >= nFrames)
                throw new IndexOutOfBoundsException("invalid frame number: " + frameIndex);
            this.setModified();
            h.putInfo(key,
                      value,
                      "Time",
                      frameIndex);
        }
    } // putFrameInfo()

    /**
     * Get some application-specific information from a String field, as part of the image information.
     *
     * @param  key   the key of the field (i.e. the property name) to get.
     * @throws InfoNotFoundException if no such key exists.
     */
    @Override
    public String getInfo(String key)
            throws InfoNotFoundException {
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) header;
            return h.getInfo(key);
        } else
            throw new InfoNotFoundException("no image info");
    } // getInfo()

    /**
     * Gets some application-specific information from a String field, in the slice-specific or frame-specific part of
     * the image information.
     *
     * @param key   the key of the field (i.e. the property name) to get.
     * @param dim   the required dimension; 0 &le; dim &lt; nDim.
     * @param index the required info list index.
     */
    @Override
    public String getInfo(final String key,
                          final int dim,
                          final int index)
            throws InfoNotFoundException {
        // A bad dimension or index is reported as InfoNotFoundException rather than
        // IndexOutOfBoundsException. Callers treat it as a missing value and fall back, as
        // getImagePositionPatient does.
        if (dim < 0 || dim >= this.getNDim())
            throw new InfoNotFoundException("invalid dimension for a " + this.getNDim() + "-dimensional image");
        int[] dims = this.getDims();
        if (index < 0 || index >= dims[dim])
            throw new InfoNotFoundException("invalid info element for dimension " + dim);
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) header;
            // convert image dimensions to NIfTI dimension names:
            String niftiDim = InfoExtendedData.dimToDimName(this.getNDim(), dim);
            return h.getInfo(key,
                             niftiDim,
                             index);
        } else
            throw new InfoNotFoundException();
    } // getInfo()

    /**
     * Gets some application-specific information from a String field, in the slice-specific part of the
     * image information.
     *
     * @param key        the key of the field (i.e. the property name) to get.
     * @param sliceIndex the slice index to get information for.
     */
    @Override
    public String getSliceInfo(final String key,
                               final int sliceIndex)
            throws InfoNotFoundException {
        // Out-of-range slice requests are reported as not found, matching getInfo(String, int,
        // int).
        if (this.getNDim() < 2)
            throw new InfoNotFoundException("cannot get slice info for a " + this.getNDim() + "-dimensional image");
        int totalNSlices = this.getTotalNSlices();
        if (sliceIndex < 0 || sliceIndex >= totalNSlices)
            throw new InfoNotFoundException("invalid slice number: " + sliceIndex);
        return ((NIFTIHeader) header).getInfo(key,
                                              "Slice",
                                              sliceIndex);
    }

    /**
     * Gets some application-specific information from a String field, in the time-frame-specific part of the image
     * information.
     *
     * @param key        the key of the field (i.e. the property name) to get.
     * @param frameIndex the frame index to get information for.
     */
    @Override
    public String getFrameInfo(final String key,
                               final int frameIndex)
            throws InfoNotFoundException {
        if (this.getNDim() < 3)
            throw new InfoNotFoundException("cannot get frame info for a " + this.getNDim() + "-dimensional image");
        int nFrames = this.getNFrames();
        if (frameIndex < 0 || frameIndex >= nFrames)
            throw new InfoNotFoundException("invalid frame number: " + frameIndex);
        return ((NIFTIHeader) header).getInfo(key,
                                              "Time",
                                              frameIndex);
    }

    /**
     * Removes non-slice, non-time-frame INFO field(s), as part of the image information.
     * If no such field exists, then nothing will happen.
     *
     * @param key the key of the field to remove (i.e. the property name).
     */
    @Override
    public void removeInfo(final String key) {
        if (this.header instanceof NIFTIHeader) {
            ((NIFTIHeader) this.header).removeInfo(key);
        }
    } // removeInfo()

    /**
     * Removes a slice-specific or time-frame-specific INFO field, in the image extended information.
     * If no such information has been written, then nothing will happen.
     *
     * @param key   the key of the field (i.e. the property name) to remove.
     * @param dim   the required dimension; 0 &le; dim &lt; nDim.
     * @param index the required info list index.
     */
    @Override
    public void removeInfo(final String key,
                           final int dim,
                           final int index) {
        if (this.header instanceof NIFTIHeader) {
            // convert image dimensions to NIfTI dimension names:
            String niftiDim = InfoExtendedData.dimToDimName(this.getNDim(), dim);
            ((NIFTIHeader) this.header).removeInfo(key,
                                                   niftiDim,
                                                   index);
        }
    } // removeInfo()

    /**
     * Gets the info list for a NIfTI image.
     *
     * @return the INFO list.
     */
    @Override
    public InfoList getInfoList() {
        // A header that is not a NIfTI header yields a new empty list rather than null.
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) header;
            return h.getInfoList();
        } else
            return new InfoList();
    } // getInfoList()

    /**
     * Sets the info list for a NIfTI image.
     *
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void setInfoList(final InfoList infoList)
            throws IOException {
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) header;
            if (this.mode.equalsIgnoreCase("r"))
                throw new IOException("cannot set info list: image was opened read-only");
            this.setModified();
            // false replaces the existing image-wide list instead of appending to it;
            // appendInfoList passes true.
            h.setInfoList(infoList,
                          false); // do not append
        }
    }

    /**
     * Gets a slice-specific or time-frame-specific info list for a NIfTI image.
     *
     * @param dim   the required dimension; 0 &le; dim &lt; nDim.
     * @param index the required info list index.
     * @return an InfoList associated with the requested index, or an empty InfoList if the header is not a
     * NIfTI header.
     */
    @Override
    public InfoList getInfoList(final int dim,
                                final int index) {
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) header;
            // convert image dimensions to NIfTI dimension names:
            String niftiDim = InfoExtendedData.dimToDimName(this.getNDim(), dim);
            return h.getInfoList(niftiDim,
                                 index);
        } else
            return new InfoList();
    }

    /**
     * Gets a slice-specific info list for a NIfTI image.
     *
     * @param sliceIndex the index of the slice, in the range [0:totalNSlices-1].
     * @return an InfoList associated with the requested slice, or an empty InfoList if the header is not a
     * NIfTI header.
     */
    @Override
    public InfoList getSliceInfoList(int sliceIndex) {
        // An out-of-range index is an IndexOutOfBoundsException here, unlike getSliceInfo, which
        // reports it as not found.
        if (this.header instanceof NIFTIHeader) {
            int totalNSlices = this.getTotalNSlices();
            if (sliceIndex < 0 || sliceIndex >= totalNSlices)
                throw new IndexOutOfBoundsException("invalid slice number: " + sliceIndex);
            NIFTIHeader h = (NIFTIHeader) header;
            return h.getInfoList("Slice",
                                 sliceIndex);
        } else
            return new InfoList();
    }

    /**
     * Gets a time-frame-specific info list for a NIfTI image.
     *
     * @param frameIndex the index of the frame, in the range [0:nFrames-1].
     * @return an InfoList associated with the requested frame, or an empty InfoList if the header is not a
     * NIfTI header.
     */
    @Override
    public InfoList getFrameInfoList(int frameIndex) {
        if (this.header instanceof NIFTIHeader) {
            int nFrames = this.getNFrames();
            if (frameIndex < 0 || frameIndex >= nFrames)
                throw new IndexOutOfBoundsException("invalid frame number: " + frameIndex);
            NIFTIHeader h = (NIFTIHeader) header;
            return h.getInfoList("Time",
                                 frameIndex);
        } else
            return new InfoList();
    }

    /**
     * Sets a slice-specific or time-frame-specific info list for a NIfTI image.
     *
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void setInfoList(final InfoList infoList,
                            final int dim,
                            final int index)
            throws IOException {
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) header;
            if (this.mode.equalsIgnoreCase("r"))
                throw new IOException("cannot set info list: image was opened read-only");
            this.setModified();
            boolean append = false;
            // convert image dimensions to NIfTI dimension names:
            String niftiDim = InfoExtendedData.dimToDimName(this.getNDim(), dim);
            h.setInfoList(infoList,
                          niftiDim,
                          index,
                          append);
        }
    }

    /**
     * Sets a slice-specific info list for a NIfTI image.
     *
     * @param infoList   the info for the slice.
     * @param sliceIndex the index of the slice, in the range [0:totalNSlices-1].
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void setSliceInfoList(final InfoList infoList, final int sliceIndex)
            throws IOException {
        if (this.header instanceof NIFTIHeader) {
            if (this.mode.equalsIgnoreCase("r"))
                throw new IOException("cannot set info list: image was opened read-only");
            // The image is marked modified before the index is range-checked.
            setModified();
            int totalNSlices = this.getTotalNSlices();
            if (sliceIndex < 0 || sliceIndex >= totalNSlices)
                throw new IndexOutOfBoundsException("invalid slice number: " + sliceIndex);
            ((NIFTIHeader) header).setInfoList(infoList,
                                               "Slice",
                                               sliceIndex,
                                               false);
        }
    }

    /**
     * Sets a time-frame-specific info list for a NIfTI image.
     *
     * @param infoList   the info for the frame.
     * @param frameIndex the index of the frame, in the range [0:nFrames-1].
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void setFrameInfoList(final InfoList infoList,
                                 final int frameIndex)
            throws IOException {
        if (this.header instanceof NIFTIHeader) {
            if (this.mode.equalsIgnoreCase("r"))
                throw new IOException("cannot set info list: image was opened read-only");
            setModified();
            int nFrames = this.getNFrames();
            if (frameIndex < 0 || frameIndex >= nFrames)
                throw new IndexOutOfBoundsException("invalid frame number: " + frameIndex);
            ((NIFTIHeader) header).setInfoList(infoList,
                                               "Time",
                                               frameIndex,
                                               false);
        }
    }

    /**
     * Appends an info list for a NIfTI image.
     *
     * @throws java.io.IOException if the image was opened read-only.
     */
    @Override
    public void appendInfoList(final InfoList infoList)
            throws IOException {
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) header;
            if (this.mode.equalsIgnoreCase("r"))
                throw new IOException("cannot append info list: image was opened read-only");
            this.setModified();
            h.setInfoList(infoList,
                          true); // append
        }
    }

    /**
     * Sets a slice-specific or time-frame-specific info list for a NIfTI image.
     *
     * @throws com.velsavia.image.InvalidImageException if the image was opened read-only.
     */
    @Override
    public void appendInfoList(final InfoList infoList,
                               final int dim,
                               final int index)
            throws InvalidImageException {
        if (this.header instanceof NIFTIHeader) {
            NIFTIHeader h = (NIFTIHeader) header;
            if (this.mode.equalsIgnoreCase("r"))
                throw new InvalidImageException("cannot append info list: image was opened read-only");
            this.setModified();
            boolean append = true;
            // convert image dimensions to NIfTI dimension names:
            String niftiDim = InfoExtendedData.dimToDimName(this.getNDim(), dim);
            h.setInfoList(infoList,
                          niftiDim,
                          index,
                          append);
        }
    }

    /**
     * Adds an extension to an NIfTI image.
     *
     * @param extendedData the extension to add.
     * @throws ANZException if the image is not a NIfTI image, or if the image was opened read-only.
     */
    public void addExtendedData(final ExtendedData extendedData) throws ANZException {
        // Unlike the other extension methods, a non-NIfTI header is an error here rather than
        // being ignored.
        if (!(this.header instanceof NIFTIHeader))
            throw new ANZException("cannot add extended data to a non-NIFTI image");
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot add extended data: image was opened read-only");
        this.setModified();
        ((NIFTIHeader) this.header).addExtendedData(extendedData);
    } // addExtendedData()

    /**
     * Gets any extensions from a NIfTI image.
     *
     * @return a List of ExtendedData objects, or <code>null</code> if the header is not a NIfTI header.
     */
    public List<ExtendedData> getExtendedData() {
        // null is returned for a non-NIfTI header, not an empty list.
        if (this.header instanceof NIFTIHeader)
            return ((NIFTIHeader) this.header).getExtendedData();
        else
            return null;
    } // getExtendedData()

    /**
     * Removes an extension from a NIfTI image.
     *
     * @param extendedData the extension to remove.
     * @throws ANZException if the image was opened read-only.
     */
    public void removeExtendedData(final ExtendedData extendedData) throws ANZException {
        if (this.header instanceof NIFTIHeader) {
            if (this.mode.equalsIgnoreCase("r"))
                throw new ANZException("cannot remove extended: image was opened read-only");
            this.setModified();
            ((NIFTIHeader) this.header).removeExtendedData(extendedData);
        }
    } // removeExtendedData()

    /**
     * Strips the standard image file extensions from the supplied file name.
     *
     * @param filename the file name to strip extensions from.
     * @return the supplied file name, without the ANALYZE extensions or .nii / .nii.gz, where the check for the
     * NIFTI extension is not case-sensitive.
     */
    public static String stripExtension(String filename) {
        // ANALYZE extensions are stripped first and then the NIfTI ones. The comparison ignores
        // case, but the returned name keeps its original case.
        filename = ANZImage.stripExtension(filename);
        // and now strip for NIFTI
        String filenameLower = filename.toLowerCase();
        // For example, "scan.NII" becomes "scan".
        if (filenameLower.endsWith(NIFTIImage.EXTENSION))
            return filename.substring(0,
                                      filename.length() - NIFTIImage.EXTENSION.length());
        // The 3 is the length of ".gz". For example, "scan.nii.gz" is 11 characters long, 7 are
        // removed, and "scan" remains.
        if (filenameLower.endsWith(NIFTIImage.EXTENSION + ".gz"))
            return filename.substring(0,
                                      filename.length() - (NIFTIImage.EXTENSION.length() + 3));
        return filename;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHTMLDescription(final int slice) {
        if (this.header instanceof NIFTIHeader) {
            // A non-negative slice dimension means the header can describe the slice. Otherwise
            // the superclass description is used.
            if (this.getSliceDim() >= 0)
                return ((NIFTIHeader) this.header).toString(slice, true);
        }
        return super.getHTMLDescription(slice);
    }

    /**
     * Main unit test method.
     * Each argument is opened as a NIfTI image and closed, then the program exits.
     *
     * @param args the filename(s) of the image(s) to test.
     */
    public static void main(String[] args) {


        NIFTIImage nii;
        final int nCols = 64;
        final int nRows = 48;
        final int nSlices = 12;
        final int nTimes = 1;
        final int nFrames = 6;
        float pixel;
        float[] slice = new float[(nCols * nRows)];

        System.out.println("Testing NIFTIImage");
        try {
            // Each argument is opened read-write and closed again. Any failure to open ends the
            // run through the exception handlers below with the unit-test failure status.
            for (String s : args) {
                System.out.print("Testing opening " + s + ": ");
                NIFTIImage image = new NIFTIImage(s, "rw");
                System.out.println("opened OK.");
                image.close();
            }
            System.exit(0);

            // The dimensions are in column-major order, giving 64 columns, 48 rows, 12 slices, 1
            // time point and 6 frames.
            NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT,
                                              (short) nCols,
                                              (short) nRows,
                                              (short) nSlices,
                                              (short) nTimes,
                                              (short) nFrames);
            image.setPixelXSize(1.0f);
            image.setPixelYSize(2.0f);
            image.setPixelZSize(5.0f);
            image.setRescaleUnits(RescaleUnits.US);
            image.setQForm(NIFTIXForm.ALIGNED_ANAT);
            image.setSForm(NIFTIXForm.TALAIRACH);
            image.setIntent(NIFTIIntent.CHI);
            image.setIntentParameters(1.0f, 0.001f, -678.6278f);

            for (int frame = 0; frame < nFrames; frame++) {
                for (int s = 0; s < nSlices; s++) {
                    int i = 0;
                    for (int row = 0; row < nRows; row++) {
                        for (int col = 0; col < nCols; col++) {
                            // Each pixel lies in [s + frame, s + frame + 1), so a value shows
                            // which slice and frame it was written to.
                            pixel = (float) Math.random() + (float) s + (float) frame;
                            slice[i++] = pixel;
                        }
                    }
                    // Slices are numbered across frames. For example, frame 2, slice 5 is index 2
                    // × 12 + 5 = 29.
                    image.putSlice(slice, (frame * nSlices) + s);
                }
            }
            String filename = "../../../../../images/NIFTITensor";
            image.putInfo("Unit test performed", (new Date()).toString());
            image.write(filename);
            image.close();

            // write the header to memory and read it back

            nii = new NIFTIImage(filename, "r");
            // The header is written to memory and parsed back to check that a write and read round
            // trip succeeds; false marks the stream as uncompressed.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                nii.header.write(baos);
                try (ByteArrayInputStream bais = new ByteArrayInputStream(
                        baos.toByteArray())) {
                    new NIFTIHeader(bais, false);
                }
            }
            nii.close();
        } catch (ANZException ee) {
            System.err.println("NIFTIImage: FAILED: " + ee.getMessage());
            ee.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        } catch (InvalidImageException iie) {
            System.err.println("NIFTIImage: FAILED: " + iie.getMessage());
            iie.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        } catch (IOException ioE) {
            System.err.println("NIFTIImage: FAILED: " + ioE.getMessage());
            ioE.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.out.println("NIFTIImage: PASSED");
    } // main()

} // class NIFTIImage
