package com.velsavia.multisliceimage.Analyze;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.util.InfoList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * The NIFTIHeader class represents the header of a NIFTI image on disk
 * (i.e. an Analyze header file or an Analyze <code>.nii</code> formatted
 * one-file image).
 * It contains all the fields contained in an Analyze header file, plus
 * extensions for NIFTI.
 * It has a number of methods for determining the information in a NIFTI header
 * and for reading and writing such header information.
 *
 */
public class NIFTIHeader extends ANZHeader
{
  /**
   * The intent name is a fixed 16-byte field in the header.
   */
  private static final int INTENT_NAME_LEN = 16; // intent name size

  /**
   * The length of the extension marker that follows the magic number.
   */
  static final int EXTENSION_MARKER_LEN = 4;

  /**
   * The NIFTI xform code for the qform transform.
   */
  public NIFTIXForm qForm = NIFTIXForm.UNKNOWN;

  /**
   * The NIFTI xform code for the sform transform.
   */
  public NIFTIXForm sForm = NIFTIXForm.UNKNOWN;

  /**
   * Quaternion b parameter for the transform.
   */
  public float quaternB;

  /**
   * Quaternion c parameter for the transform.
   */
  public float quaternC;

  /**
   * Quaternion d parameter for the transform.
   */
  public float quaternD;

  /**
   * Quaternion x shift for the transform.
   */
  public float qOffsetX;

  /**
   * Quaternion y shift for the transform.
   */
  public float qOffsetY;

  /**
   * Quaternion z shift for the transform.
   */
  public float qOffsetZ;

  /**
   * Rotation/scaling/affine matrix for X values.
   */
  public float[] sRowX = new float[4];

  /**
   * Rotation/scaling/affine matrix for Y values.
   */
  public float[] sRowY = new float[4];

  /**
   * Rotation/scaling/affine matrix for Z values.
   */
  public float[] sRowZ = new float[4];

  private static final String SAVE_FSL_ORIENT_PREFERENCE_NAME = "saveFSLOrientation";
  private static final String SAVE_SPM_ORIENT_PREFERENCE_NAME = "saveSPMOrientation";
  private static final String FSL_COMPATIBLE_NIFTI_PREFERENCE_NAME = "fslCompatibleNIFTI";

  /**
   * The system property key to enable the saving of Analyze volumes in the correct (FSL) position
   * and orientation.
   */
  public static final String SAVE_FSL_ORIENT_PROPERTY_KEY = "analyze.fslorient";

  /**
   * The system property key to enable the saving of Analyze volumes in the correct (SPM) position
   * and orientation.
   */
  public static final String SAVE_SPM_ORIENT_PROPERTY_KEY = "analyze.spmorient";

  /**
   * The system property key to save NIFTI volumes in a FSL compatible way.
   */
  public static final String FSL_COMPATIBLE_NIFTI_PROPERTY_KEY = "nifti.fslcompatible";

  /**
   * The default flag to save Analyze volumes in the correct (FSL) position
   * and orientation.
   */
  public static final boolean DEFAULT_SAVE_FSL_ORIENT = true;

  /**
   * The default flag to save Analyze volumes in the correct (SPM) position
   * and orientation.
   */
  public static final boolean DEFAULT_SAVE_SPM_ORIENT = false;

  /**
   * The default flag to save NIFTI volumes in a FSL compatible way.
   */
  public static final boolean DEFAULT_FSL_COMPATIBLE_NIFTI = false;

  private static final String FSL3_ID = "FSL3.";

  private byte[] intentName = new byte[INTENT_NAME_LEN];
  /**
   * The default magic number depends on the one-file preference that is current when the header
   * object is created.
   */
  private byte[] magic = getNIFTIMagic();

  /**
   * Gets the preferred magic number string for a NIFTI file;
   * defaults to <code>"n+1"</code> for a one-file image,
   * or <code>"ni1"</code> for an Analyze pair.
   *
   * @return the magic number string, as a byte array.
   */
  static byte[] getNIFTIMagic()
  {
    return getNIFTIMagic(NIFTIImage.getPreferredNIFTIOneFile());
  } // getNIFTIMagic()

  /**
   * Gets the preferred magic number string for a NIFTI file;
   * defaults to <code>"n+1"</code> for a one-file image,
   * or <code>"ni1"</code> for an Analyze pair.
   *
   * @param niftiOneFile if true, a NIFTI one-file format is assumed; if false, an Analyze-pair
   *                     format is assumed.
   * @return the magic number string, as a byte array.
   */
  static byte[] getNIFTIMagic(final boolean niftiOneFile)
  {
    int fix = 'i';
    if (niftiOneFile)
      fix = '+';

    // The result is "n+1" or "ni1" followed by a zero byte, filling the 4-byte magic field.
    byte[] magic = {(byte) 'n', (byte) fix, '1', 0};

    return magic;
  }

  /**
   * A null marker means no marker has been read or set. A non-zero first byte means extended data
   * follows the marker.
   */
  private byte[] extension = null;     // 4 byte extension, set if we find that this is a NIFTI image

  /**
   * The list of extended data, read from the header file.
   */
  private List<ExtendedData> extData = null;

  /**
   * Gets the user preference for flagging whether this application should write
   * volumes in the correct (FSL) position and orientation.
   *
   * @return the preference setting. The default setting is <code>DEFAULT_SAVE_FSL_ORIENT</code>.
   */
  public static boolean getPreferredSaveFSLOrient()
  {
    // The system property overrides the stored preference only when it is exactly "true" or
    // "false", in any case. Any other value falls through to the stored preference and then to the
    // default.
    final String orientString = System.getProperty(SAVE_FSL_ORIENT_PROPERTY_KEY);
    if (orientString != null) // the system property is set
    {
      if (orientString.compareToIgnoreCase(Boolean.TRUE.toString()) == 0)
        return true;
      else if (orientString.compareToIgnoreCase(Boolean.FALSE.toString()) == 0)
        return false;
    }
    Preferences prefs;
    prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze");
    return prefs.getBoolean(SAVE_FSL_ORIENT_PREFERENCE_NAME, DEFAULT_SAVE_FSL_ORIENT);
  } // getPreferredSaveFSLOrient()

  /**
   * Saves the user preference for flagging whether this application should save volumes in the
   * correct (FSL) orientation and position.
   *
   * @param save whether HDR files should be saved with the correct (FSL) orientation and position.
   */
  public static void savePreferredSaveFSLOrient(final boolean save)
  {
    // This stores only the user preference. A system property that is set still takes precedence
    // when the preference is read.
    final Preferences userRoot = Preferences.userRoot();
    final Preferences analyzePrefs = userRoot.node("/com/velsavia/multisliceimage/Analyze");
    analyzePrefs.putBoolean(SAVE_FSL_ORIENT_PREFERENCE_NAME,
            save);
  } // savePreferredSaveFSLOrient()

  /**
   * Gets the user preference for flagging whether this application should write
   * volumes in the SPM position and orientation.
   *
   * @return the preference setting. The default setting is <code>DEFAULT_SAVE_SPM_ORIENT</code>.
   */
  public static boolean getPreferredSaveSPMOrient()
  {
    final String orientString = System.getProperty(SAVE_SPM_ORIENT_PROPERTY_KEY);
    if (orientString != null) // the system property is set
    {
      if (orientString.equalsIgnoreCase(Boolean.TRUE.toString()))
        return true;
      else if (orientString.equalsIgnoreCase(Boolean.FALSE.toString()))
        return false;
    }
    Preferences prefs;
    prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze");
    return prefs.getBoolean(SAVE_SPM_ORIENT_PREFERENCE_NAME, DEFAULT_SAVE_SPM_ORIENT);
  } // getPreferredSaveSPMOrient()

  /**
   * Saves the user preference for flagging whether this application should save volumes in the
   * SPM orientation and position.
   *
   * @param save whether HDR files should be saved with the SPM orientation and position.
   */
  public static void savePreferredSaveSPMOrient(final boolean save)
  {
    final Preferences userRoot = Preferences.userRoot();
    final Preferences analyzePrefs = userRoot.node("/com/velsavia/multisliceimage/Analyze");
    analyzePrefs.putBoolean(SAVE_SPM_ORIENT_PREFERENCE_NAME, save);
  } // savePreferredSaveSPMOrient()

  /**
   * Gets the user preference for saving NIFTI volumes in a FSL compatible way.
   *
   * @return the preference setting. The default setting is <code>DEFAULT_FSL_COMPATIBLE_NIFTI</code>.
   */
  public static boolean getPreferredFSLCompatibleNIFTI()
  {
    final String orientString = System.getProperty(FSL_COMPATIBLE_NIFTI_PROPERTY_KEY);
    if (orientString != null) // the system property is set
    {
      if (orientString.equalsIgnoreCase(Boolean.TRUE.toString()))
        return true;
      else if (orientString.equalsIgnoreCase(Boolean.FALSE.toString()))
        return false;
    }
    Preferences prefs;
    prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze");
    return prefs.getBoolean(FSL_COMPATIBLE_NIFTI_PREFERENCE_NAME, DEFAULT_FSL_COMPATIBLE_NIFTI);
  } // getPreferredFSLCompatibleNIFTI()

  /**
   * Saves the user preference for flagging whether this application should save NIFTI volumes in a
   * FSL compatible way.
   *
   * @param save whether NIFTI volumes should be written in a FSL compatible way.
   */
  public static void savePreferredFSLCompatibleNIFTI(final boolean save)
  {
    final Preferences userRoot = Preferences.userRoot();
    final Preferences analyzePrefs = userRoot.node("/com/velsavia/multisliceimage/Analyze");
    analyzePrefs.putBoolean(FSL_COMPATIBLE_NIFTI_PREFERENCE_NAME, save);
  } // savePreferredFSLCompatibleNIFTI()

  /**
   * Constructs a NIFTIHeader with specified dimensions.
   *
   * @param nCols number of columns
   * @param nRows number of rows
   * @param nSlices number of slices
   * @param nTimes number of timepoints
   * @param format the pixel format.
   */
  NIFTIHeader(final short nCols,
              final short nRows,
              final short nSlices,
              final short nTimes,
              final ANZPixFormat format)
  {
    super(format,  // pixel format
            NIFTIImage.getPreferredCompressed(),
            Short.valueOf(nCols), // number of columns
            Short.valueOf(nRows), // number of rows
            Short.valueOf(nSlices), // number of slices
            Short.valueOf(nTimes));
  } // constructor


  /**
   * Constructs a NIFTIHeader with specified dimensions and pixel format.
   *
   * @param format the pixel format.
   * @param values the dimension lengths.
   */
  NIFTIHeader(final ANZPixFormat format,
              final Short... values)
  {
    super(format,
            NIFTIImage.getPreferredCompressed(),
            values);

  } // constructor


  /**
   * Constructs a NIFTI header with specified dimensions and pixel format, saving it to a file
   * using the preferred one-file and compression settings.
   *
   * @param fileName the file name to save the header as.
   * @param nCols    number of columns
   * @param nRows    number of rows
   * @param nSlices  number of slices
   * @param nTimes   number of timepoints
   * @param format   the pixel format.
   * @exception ANZException if an I/O error occurs creating the file.
   */
  NIFTIHeader(final String fileName,
              final short nCols,
              final short nRows,
              final short nSlices,
              final short nTimes,
              final ANZPixFormat format)
          throws ANZException
  {
    this(fileName,
            new NIFTIHeader(nCols, nRows, nSlices, nTimes, format),
            NIFTIImage.getPreferredNIFTIOneFile(),
            NIFTIImage.getPreferredCompressed());
  } // constructor


  /**
   * Constructs a NIFTI header from another, saving it to a file.
   *
   * @param fileName             the file name to save the header as.
   * @param header               the header to be saved.
   * @param niftiOneFile         whether we're saving a NIFTI one-file format image.
   * @param compressedFormat     whether to compress the saved image.
   *
   * @exception ANZException  if an I/O error occurs creating the file.
   */
  NIFTIHeader(final String fileName,
              final NIFTIHeader header,
              final boolean niftiOneFile,
              final boolean compressedFormat)
          throws ANZException
  {
    super(header, compressedFormat);

    this.qForm = header.qForm;
    this.sForm = header.sForm;
    this.quaternB = header.quaternB;
    this.quaternC = header.quaternC;
    this.quaternD = header.quaternD;
    this.qOffsetX = header.qOffsetX;
    this.qOffsetY = header.qOffsetY;
    this.qOffsetZ = header.qOffsetZ;
    this.sRowX = header.sRowX.clone();
    this.sRowY = header.sRowY.clone();
    this.sRowZ = header.sRowZ.clone();
    this.intentName = header.intentName.clone();
    this.magic = header.magic.clone();
    // Extended data is deep-copied only when the marker's first byte is non-zero. A marker that is
    // present but zero means there is no extended data.
    if (header.extension != null)
    {
      this.extension = header.extension.clone();
      if (header.extension[0] != 0)
      {
        this.extData = new LinkedList<ExtendedData>();
        for (ExtendedData data : header.extData)
          this.extData.add(data.clone());
      }
    }
    else
      if (niftiOneFile)
        this.extension = new byte[EXTENSION_MARKER_LEN];

    // The magic number is set from the requested format, overriding the one copied from the source
    // header. This is how a pair of files can be converted to a one-file image, or the reverse.
    this.magic = NIFTIHeader.getNIFTIMagic(niftiOneFile);

    // A compressed image is not written here. Only an uncompressed image gets its header file
    // created and written immediately, so that pixel data can follow in place.
    if (!compressedFormat) {
      // open the file ready for writing the image into
      final String baseName = ANZImage.stripExtension(fileName);
      final String headerFileName;
      if (niftiOneFile) {
        headerFileName = baseName + ".nii";
      } // if
      else {
        headerFileName = baseName + ".hdr";
      } // if else

      try {
        final File headerFile = new File(headerFileName);
        // getCanonicalPath throws for a file name that cannot be resolved, so a bad name is
        // reported before any file is deleted or created.
        headerFile.getCanonicalPath(); // check it's a valid file name
        if (headerFile.exists()) // delete the file if it exists
        {
          headerFile.delete();
        } // if
        this.raf = new RandomAccessFile(headerFile, "rw");
        this.write(this.raf); // write the initial header data
        if (ANZDebug.isOn())
          System.err.println("ANZDebug: wrote NIFTI header to " +
                  headerFileName + "; niftiOneFile=" + niftiOneFile);
      } // try
      catch (IOException ioe) {
        throw new ANZException("I/O error while creating NIFTI header: " + ioe.getMessage());
      } // catch
    } // if
  } // constructor


  /**
   * Constructs a NIFTI header by reading the header from a file - suitable for a Read-Only image.
   * The header is decompressed as necessary.
   *
   * @param fileName     the name of the file.
   * @exception ANZException if an error occurs reading the header.
   * @exception FileNotFoundException if the file is not found.
   */
  NIFTIHeader(final String fileName)
          throws ANZException, FileNotFoundException
  {
    this(fileName, "r");
  } // constructor


  /**
   * Constructs a NIFTI header by reading the header from a file.
   * The header is decompressed as necessary.
   *
   * @param fileName the name of the file.
   * @param mode     read/write mode, "r" or "rw" (see constructor for {@link java.io.RandomAccessFile}.
   * @exception ANZException if an error occurs reading the header.
   * @exception FileNotFoundException if the file is not found.
   */
  NIFTIHeader(final String fileName,
              final String mode)
          throws ANZException, FileNotFoundException
  {
    this(new RandomAccessFile(NIFTIHeader.toHeaderFile(fileName), mode));
    if (ANZDebug.isOn())
      System.err.println("ANZDebug: opened NIFTI header file " + fileName +
              " with mode " + mode);


    /* If it's an Analyze pair, then we can go ahead and close the header file here because the header
       data has already been read. However, for a one-file header we must leave the
       file open, because of course the actual image data is in the same file.
    */
    if (mode.equals("r"))
      if (!this.isNIFTIOneFile()) {
        try {
          this.raf.close();
        } catch (IOException ioe) {
          throw new ANZException("error closing NIFTIHeader file: " + ioe.getMessage());
        }
        this.raf = null;
      } // if
  } // constructor


  private NIFTIHeader(final RandomAccessFile raf)
          throws ANZException
  {
    super(raf);   // do the requisite ANZHeader initialisation

    try {

      // read NIFTI-specific fields
      this.qForm = NIFTIXForm.getInstance(raf, this.byteOrder);
      this.sForm = NIFTIXForm.getInstance(raf, this.byteOrder);
      this.quaternB = Input.Float(raf, this.byteOrder);
      this.quaternC = Input.Float(raf, this.byteOrder);
      this.quaternD = Input.Float(raf, this.byteOrder);
      this.qOffsetX = Input.Float(raf, this.byteOrder);
      this.qOffsetY = Input.Float(raf, this.byteOrder);
      this.qOffsetZ = Input.Float(raf, this.byteOrder);

      for (int i = 0; i < 4; i++)
        this.sRowX[i] = Input.Float(raf, this.byteOrder);
      for (int i = 0; i < 4; i++)
        this.sRowY[i] = Input.Float(raf, this.byteOrder);
      for (int i = 0; i < 4; i++)
        this.sRowZ[i] = Input.Float(raf, this.byteOrder);
      for (int i = 0; i < INTENT_NAME_LEN; i++) {
        int b;
        b = raf.read();
        if (b == -1) throw new IOException("end of file reading intent name");
        this.intentName[i] = (byte) (b & 255);
      } // for
      for (int i = 0; i < this.magic.length; i++) {
        int b;
        b = raf.read();
        if (b == -1) throw new IOException("end of file reading magic number");
        this.magic[i] = (byte) (b & 255);
      } // for
      if (!NIFTIHeader.isNIFTI(this.magic))
        throw new IOException("not a NIFTI-compliant image - bad magic number \"" +
                (char) this.magic[0] +
                (char) this.magic[1] +
                (char) this.magic[2] +
                (char) this.magic[3] + "\"");

      // check for extended data
      if ((this.getDescription().regionMatches(true,
              0,
              FSL3_ID,
              0,
              FSL3_ID.length())) &&
              (this.voxOffset.floatValue() == 348f)) {
        // probably a FSL3 Analyze image - treat as a NIFTI one file
        if (this.isNIFTIOneFile()) {
          this.extension = new byte[EXTENSION_MARKER_LEN];
          this.extension[0] = 1;
          // Adding the underscore means the description no longer starts with the FSL3 identifier,
          // so a later read of this header does not take this branch again.
          this.setDescription("_" + this.getDescription()); // prepend an underscore
        } // if
      } // if
      else {
        try {
          // If the file ends while the marker is being read, the error is ignored and the marker
          // is left as read so far. A marker that was never started stays null and is treated as
          // absent.
          for (int i = 0; i < EXTENSION_MARKER_LEN; i++) {
            int b;
            b = raf.read();
            if (b == -1) throw new IOException("extension not present");
            if (this.extension == null)
              this.extension = new byte[EXTENSION_MARKER_LEN];
            this.extension[i] = (byte) (b & 255);
          } // for
        } // try
        catch (IOException ioe) {
        } // catch
      } // if else
      if ((this.extension != null) && (this.extension[0] != 0)) {
        // info lists are given for a column, a row, or one of the slices of all the frames
        final int maxElements = Math.max(Math.max(this.getNCols(), this.getNRows()), this.getTotalNSlices());
        // For a one-file image the extended data must fit between the end of the marker and the
        // start of the pixel data. With a vox offset of 400, the limit is 400 - 348 - 4 = 48
        // bytes. A header in a pair of files has no such bound.
        if (this.isNIFTIOneFile())
          this.extData =
                  ExtendedData.getExtendedData(raf,
                          this.byteOrder,
                          (int) this.voxOffset.floatValue() - 348 - EXTENSION_MARKER_LEN,
                          maxElements);
        else
          this.extData =
                  ExtendedData.getExtendedData(raf,
                          this.byteOrder,
                          Integer.MAX_VALUE,
                          maxElements);
      } // if
    } // try
    catch (IOException e) {
      // The file is closed before the error is rethrown, because this.raf is only assigned once
      // every field has been read successfully.
      try {
        raf.close();
      } catch (IOException e2) {
      }
      throw new ANZException("I/O error reading NIFTI Header: " + e.getMessage());
    }
    this.raf = raf;
  } // private constructor


  private static final String[] HEADER_EXTENSIONS = {
      ".hdr",
      ".nii",
      ".hdr.gz",
      ".nii.gz"};

  /**
   * Converts an image file name to a NIFTI header file, considering a number of possibilities,
   * and return it.
   *
   * @param fileName the requested file name.
   * @return the header file.
   * @throws ANZException if the file did not exist.
   */
  static File toHeaderFile(final String fileName)
          throws ANZException
  {
    final String baseName = NIFTIImage.stripExtension(fileName);

    // Header extensions are matched regardless of case, but the image extensions below are matched
    // with case. A name that matches neither group gets each header extension appended in turn.
    // For example, "brain" tries brain.hdr, then brain.nii, brain.hdr.gz and brain.nii.gz.
    for (String extension : HEADER_EXTENSIONS) {
      if (fileName.toLowerCase().endsWith(extension)) { // has a header extension - just open it
        final File file = new File(fileName);
        if (!file.exists()) throw new ANZException(fileName + " not found");
        return file;
      }
    }

    // has an image extension - replace it with the matching header extension
    if (fileName.endsWith(".img")) {
      final File hdrFile = new File(baseName + ".hdr");
      if (!hdrFile.exists()) throw new ANZException(fileName + " not found");
      return hdrFile;
    } else if (fileName.endsWith(".img.gz")) {
      final File hdrGzFile = new File(baseName + ".hdr.gz");
      if (!hdrGzFile.exists()) throw new ANZException(fileName + " not found");
      return hdrGzFile;
    } else if (fileName.endsWith(ANZImage.UPPERCASE_EXTENSION)) {
      final File hdrFile = new File(baseName + ANZHeader.UPPERCASE_EXTENSION);
      if (!hdrFile.exists()) throw new ANZException(fileName + " not found");
      return hdrFile;
    } else if (fileName.endsWith(ANZImage.COMPRESSED_UPPERCASE_EXTENSION)) {
      final File hdrGzFile = new File(baseName + ANZHeader.COMPRESSED_UPPERCASE_EXTENSION);
      if (!hdrGzFile.exists()) throw new ANZException(fileName + " not found");
      return hdrGzFile;
    } else { // try out all the different possible file extensions
      for (String extension : HEADER_EXTENSIONS) {
        final File file = new File(fileName + extension);
        if (file.exists()) {
          return file;
        }
      }
      throw new ANZException("couldn't open Analyze header " + fileName + ": file not found");
    }
  } // toHeaderFile()

  /**
   * Constructs a new NIFTIHeader by retrieving the header data from an InputStream.
   * It is assumed that the input stream is pointing at the start of the header data.
   *
   * @param in      the input stream.
   * @param gzipped flag set to true if the input is GZIP compressed.
   * @throws ANZException if an I/O error occurs creating the header.
   */
  NIFTIHeader(final InputStream in, final boolean gzipped)
          throws ANZException
  {

    super(in, gzipped); // this does the basic Analyze header

    try {
      // read NIFTI-specific fields
      this.qForm = NIFTIXForm.getInstance(in, this.byteOrder);
      this.sForm = NIFTIXForm.getInstance(in, this.byteOrder);
      this.quaternB = Input.Float(in, this.byteOrder);
      this.quaternC = Input.Float(in, this.byteOrder);
      this.quaternD = Input.Float(in, this.byteOrder);
      this.qOffsetX = Input.Float(in, this.byteOrder);
      this.qOffsetY = Input.Float(in, this.byteOrder);
      this.qOffsetZ = Input.Float(in, this.byteOrder);

      for (int i = 0; i < 4; i++)
        this.sRowX[i] = Input.Float(in, this.byteOrder);
      for (int i = 0; i < 4; i++)
        this.sRowY[i] = Input.Float(in, this.byteOrder);
      for (int i = 0; i < 4; i++)
        this.sRowZ[i] = Input.Float(in, this.byteOrder);
      for (int i = 0; i < INTENT_NAME_LEN; i++) {
        int b;
        b = in.read();
        if (b == -1) throw new IOException("end of file reading intent name");
        this.intentName[i] = (byte) (b & 255);
      } // for
      for (int i = 0; i < this.magic.length; i++) {
        int b;
        b = in.read();
        if (b == -1) throw new IOException("end of file reading magic number");
        this.magic[i] = (byte) (b & 255);
      } // for
      if (!NIFTIHeader.isNIFTI(this.magic))
        throw new ANZException("not a NIFTI-compliant image - bad magic number \"" +
                (char) this.magic[0] +
                (char) this.magic[1] +
                (char) this.magic[2] +
                (char) this.magic[3] + "\"");
      // readLength counts the bytes used so far: 348 for the basic header plus each marker byte
      // actually read. It is used to skip forward to the vox offset.
      int readLength = 348;

      // check for extended data
      if ((this.getDescription().regionMatches(true,
              0,
              FSL3_ID,
              0,
              FSL3_ID.length())) &&
              (this.voxOffset.floatValue() == 348f)) {
        // probably a FSL3 Analyze image - treat as a NIFTI one file
        if (this.isNIFTIOneFile()) {
          this.extension = new byte[EXTENSION_MARKER_LEN];
          this.setDescription("_" + this.getDescription()); // prepend an underscore
        } // if
      } // if
      else {
        try {
          for (int i = 0; i < EXTENSION_MARKER_LEN; i++) {
            int b;
            b = in.read();
            if (b == -1) throw new IOException("extension not present");
            if (this.extension == null)
              this.extension = new byte[EXTENSION_MARKER_LEN];
            this.extension[i] = (byte) (b & 255);
            readLength++;
          } // for
        } // try
        catch (IOException ioe) {
        } // catch
      } // if else
      if ((this.extension != null) && (this.extension[0] != 0)) {
        // info lists are given for a column, a row, or one of the slices of all the frames
        final int maxElements = Math.max(Math.max(this.getNCols(), this.getNRows()), this.getTotalNSlices());
        if (this.isNIFTIOneFile())
          this.extData =
                  ExtendedData.getExtendedData(in,
                          this.byteOrder,
                          (int) this.voxOffset.floatValue() - 348 - EXTENSION_MARKER_LEN,
                          maxElements);
        else
          this.extData =
                  ExtendedData.getExtendedData(in,
                          this.byteOrder,
                          Integer.MAX_VALUE,
                          maxElements);
      } // if attempts to read in the extended data
      else if (this.isNIFTIOneFile()) {
        // skip the rest of the voxel offset
        final int skipAmount = (int) this.voxOffset.floatValue() - readLength;
        if (skipAmount > 0) {
          for (int i = 0; i < skipAmount; i++) {
            final int readByte = in.read();
            if (readByte == -1)
              throw new IOException("unexpected end-of-file while reading past header");
          } // for
        } // if
      } // else if
    } // try
    catch (IOException e) {
      throw new ANZException("I/O error reading NIFTI Header: " + e.getMessage());
    } // catch


    if (ANZDebug.isOn())
      System.err.println("ANZDebug: read NIFTI header from InputStream.");

  } // constructor


  /**
   * Writes the header to file, with a name derived from that of the original
   * and with an extension suitable for the format in use.
   *
   * @param name             the name of the original file.
   * @return the file name to which the header has been saved (with the correct extension).
   * @throws IOException if an error occurs writing the header.
   */
  @Override
  String write(final String name)
          throws IOException
  {
    final String fileName;
    // The extension is chosen from the magic number, so a one-file header is always saved as .nii;
    // any other header is saved by the superclass as .hdr, or .hdr.gz when compressed.
    if (this.isNIFTIOneFile())
      fileName = NIFTIImage.stripExtension(name) +
              ".nii";
    else
      return super.write(name);
    this.write(new File(fileName));
    return fileName;
  } // write()


  /**
   * Writes the header to file.
   *
   * @param headerFile the header file to which the header should be written.
   * @throws IOException if an error occurs writing the header.
   */
  void write(final File headerFile)
          throws IOException
  {
    try {
      headerFile.getCanonicalPath(); // check file name
    } catch (IOException e) {
      throw new IOException("invalid name: " + e.getMessage());
    }
    try (final FileOutputStream out = new FileOutputStream(headerFile)) {
      this.write(out);
    } // try
    // auto-close

  } // write()


  /**
   * Writes the header to an OutputStream.
   *
   * @param out the output stream.
   * @throws IOException if an error occurs writing the header.
   */
  @Override
  void write(final OutputStream out)
          throws IOException
  {
    // The fields are written in exactly the order the constructors read them. Reordering them
    // would make saved files unreadable.
    super.write(out);

    // write the NIFTI-specific fields
    this.qForm.write(out, this.byteOrder);
    this.sForm.write(out, this.byteOrder);
    Output.Float(this.quaternB, out, this.byteOrder);
    Output.Float(this.quaternC, out, this.byteOrder);
    Output.Float(this.quaternD, out, this.byteOrder);
    Output.Float(this.qOffsetX, out, this.byteOrder);
    Output.Float(this.qOffsetY, out, this.byteOrder);
    Output.Float(this.qOffsetZ, out, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float(this.sRowX[i], out, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float(this.sRowY[i], out, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float(this.sRowZ[i], out, this.byteOrder);
    out.write(this.intentName);
    out.write(this.magic);
    // A missing marker is written as four zero bytes, which means no extended data. The new marker
    // is also kept on this header.
    if (this.extension == null)
      this.extension = new byte[EXTENSION_MARKER_LEN];

    out.write(this.extension);
    if ((this.extData != null) && (this.extData.size() > 0))
      ExtendedData.write(this.extData, out, this.byteOrder);
  } // write()


  /**
   * Writes the header to file.
   *
   * @param raf the RandomAccessFile to which the header should be written.
   * @throws IOException if an error occurs writing the header.
   */
  @Override
  void write(final RandomAccessFile raf)
          throws IOException
  {
    super.write(raf);

    // write the NIFTI-specific fields
    this.qForm.write(raf, this.byteOrder);
    this.sForm.write(raf, this.byteOrder);
    Output.Float(this.quaternB, raf, this.byteOrder);
    Output.Float(this.quaternC, raf, this.byteOrder);
    Output.Float(this.quaternD, raf, this.byteOrder);
    Output.Float(this.qOffsetX, raf, this.byteOrder);
    Output.Float(this.qOffsetY, raf, this.byteOrder);
    Output.Float(this.qOffsetZ, raf, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float(this.sRowX[i], raf, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float(this.sRowY[i], raf, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float(this.sRowZ[i], raf, this.byteOrder);
    raf.write(this.intentName);
    raf.write(this.magic);
    if (this.extension == null)
      this.extension = new byte[EXTENSION_MARKER_LEN];

    raf.write(this.extension);
    if ((this.extData != null) && (this.extData.size() > 0))
      ExtendedData.write(this.extData, raf, this.byteOrder);
  } // write()


  /**
   * Closes the header, writing it to disk as necessary.
   */
  @Override
  void close()
  {
    // The whole header is rewritten from the start, because info or transforms may have changed
    // since the initial write.
    if (this.raf != null) {
      try {
        this.raf.seek(0); // seek to start of file

        this.write(this.raf); // now write the header information

        // In a one-file image the pixel data follows the header in the same file, so only a header
        // in a pair of files is truncated. Truncation removes trailing bytes left by an earlier,
        // longer header.
        if (!this.isNIFTIOneFile()) {
          // truncate the file to this length to get rid of extraneous data
          this.raf.setLength(this.raf.getFilePointer());
          this.raf.getFD().sync();
          this.raf.close();
        } // if not a one-file format
        // The reference is dropped even when the file stays open for its pixel data, so a second
        // close does not rewrite the header.
        this.raf = null;
      } // try
      catch (IOException ioe) {
        // this exception is thrown if the method is applied to a read-only image,
        // so just give up here with a debug message (don't pop-up to user)
        if (ANZDebug.isOn())
          System.err.println("ANZDebug: while attempting to close NIFTIHeader file: " +
                  ioe.getMessage() + ": this is normal for a read-only image.");
      } // catch
    } // if
  } // close()


  /**
   * Gets the value of voxOffset within the ANZHeader object.
   * For a NIFTI one-file format that has not yet had it set, it is
   * calculated from the size of extended data.
   *
   * @return the vox offset
   */
  @Override
  int getVoxOffset()
  {
    // If the voxel offset has not been set yet, this is probably a one-file NIFTI
    // image that has yet to have pixel data written to it, so, we must calculate
    // the value from the sizes of the extended data

    if (this.voxOffset == null) {
      // The vox offset is computed lazily and stored. For a one-file image it is the 348-byte
      // header plus the 4-byte marker plus the extended data, so with no extended data it is 352.
      if (this.isNIFTIOneFile()) {
        final int hdrLen =
                348 + NIFTIHeader.EXTENSION_MARKER_LEN;
        int extLen = 0;
        if ((this.extension != null) && (this.extension[0] != 0))
          if (this.extData != null)
            for (ExtendedData data : this.extData)
              try {
                extLen += data.getSize();
              } catch (IOException ioe) {
                throw new InternalError(ioe.getMessage());
              }
        // The offset is fixed once computed. Extended data added later does not move it, which is
        // why putInfo refuses changes once the offset is known.
        this.voxOffset = (float) (hdrLen + extLen);
      } // if is a one-file NIFTI image
      else // uninitialised and not a one-file format
        this.voxOffset = 0f;
    } // if
    return (int) this.voxOffset.floatValue();
  } // getVoxOffset()

  /**
   * Test if a magic string is a valid NIFTI reference, within an Analyze file.
   *
   * @param magic the magic code as a string
   * @return true if it is.
   */
  static boolean isNIFTI(final byte[] magic)
  {
    // A valid magic number is four bytes: "n", then "+" for a one-file image or "i" for a pair of
    // files, then a digit from 1 to 9, then a zero byte.
    return (
            (magic[0] == 'n') &&
                    (magic[3] == 0) &&
                    ((magic[1] == '+') ||
                            (magic[1] == 'i')) &&
                    (magic[2] >= '1') &&
                    (magic[2] <= '9'));
  } // isNIFTI()


  /**
   * Tests for NIFTI one-fileness.
   *
   * @return <code>true</code> of this image is a NIFTI one-file image, otherwise <code>false</code>.
   */
  boolean isNIFTIOneFile()
  {
    if (ANZDebug.isOn())
      System.err.println("ANZDebug: testing for NIFTI one-fileness: " +
              (this.magic[1] == '+'));

    // Only the second magic byte decides the format: "+" means one file.
    return (this.magic[1] == '+');
  } // isNIFTIOneFile()


  /**
   * Gets the size of a pixel in the X direction, scaled by the length units.
   *
   * @throws ParameterNotSetException if the requested parameter has not been set.
   * @see #setPixelXSize(float)
   */
  @Override
  float getPixelXSize()
          throws ParameterNotSetException
  {
    // The stored pixel size is in the header's length units. The getters multiply by the units'
    // scaling factor and the setters divide by it, so a size that is set and then read back comes
    // out unchanged.
    return super.getPixelXSize() * this.xyzUnits.getScalingFactor();
  } // getPixelXSize()


  /**
   * Gets the size of a pixel in the Y direction, scaled by the length units.
   * @throws ParameterNotSetException if the requested parameter has not been set.
   * @see #setPixelYSize(float)
   */
  @Override
  float getPixelYSize()
          throws ParameterNotSetException
  {
    return super.getPixelYSize() * this.xyzUnits.getScalingFactor();
  } // getPixelYSize()


  /**
   * Gets the size of a pixel in the Z direction, scaled by the length units.
   *
   * @throws ParameterNotSetException if the parameter has not been set.
   * @see #setPixelZSize(float)
   */
  @Override
  float getPixelZSize()
          throws ParameterNotSetException
  {
    return super.getPixelZSize() * this.xyzUnits.getScalingFactor();
  } // getPixelZSize()


  /**
   * Gets the time between frames, scaled by the time units.
   *
   * @throws ParameterNotSetException if the requested parameter has not been set.
   */
  @Override
  float getTimeBetweenFrames()
          throws ParameterNotSetException
  {
    return super.getTimeBetweenFrames() * this.tUnits.getScalingFactor();
  } // getTimeBetweenFrames()


  /**
   * Sets the size of the pixels in the X direction in millimeters.
   *
   * @param xMM the size of pixels in the X direction in millimetres.
   */
  @Override
  void setPixelXSize(final float xMM)
  {
    super.setPixelXSize(xMM / this.xyzUnits.getScalingFactor());
  } // setPixelXSize()


  /**
   * Sets the size of the pixels in the Y direction in millimeters.
   *
   * @param yMM the size of pixels in the Y direction in millimetres.
   */
  @Override
  void setPixelYSize(final float yMM)
  {
    super.setPixelYSize(yMM / this.xyzUnits.getScalingFactor());
  } // setPixelYSize()


  /**
   * Sets the size of the pixels in the Z direction in millimeters.
   *
   * @param zMM the size of pixels in the Z direction in millimetres.
   */
  @Override
  void setPixelZSize(final float zMM)
  {
    super.setPixelZSize(zMM / this.xyzUnits.getScalingFactor());
  } // setPixelZSize()


  /**
   * Saves the time between frames.
   *
   * @param time the time between frames.
   */
  @Override
  void setTimeBetweenFrames(final float time)
  {
    super.setTimeBetweenFrames(time / this.tUnits.getScalingFactor());
  } // setTimeBetweenFrames()

  /**
   * Get the position of the centre of the top-left pixel of the first slice, on the DICOM co-ordinate basis,
   * in left, posterior and superior directions.
   *
   * @return the position set in a Point3f object, or <code>null</code> if it can't be determined.
   */
  @Override
  Point3f getImagePositionPatient()
  {
    try {
      final AffineTransform3D transform = this.getAffineTransform();
      // The centre of the first voxel is at 0.5 in each index, not at 0, so the position refers to
      // the middle of the top-left pixel.
      final Point3f inPoint = new Point3f(0.5f, 0.5f, 0.5f); // centre of top-left pixel
      final Point3f position = new Point3f();
      transform.transform(inPoint, position);
      return position;
    } catch (InvalidImageException e) {
      return null;
    }

  } // getImagePositionPatient()


  /**
   * Get the orientation of the X, Y and Z axes within the image, on the DICOM co-ordinate basis.
   * The orientation is described by a set of three unit vectors,
   * the first of which is parallel to the rows of the image data,
   * the second of which is parallel to the columns of the image data,
   * and the third of which is along the slice direction.
   *
   * @return the orientation in 3 Vector3f objects held in an array, or <code>null</code> if it can't be
   * determined.
   */
  @Override
  Vector3f[] getImageOrientationPatient()
  {
    try {
      final AffineTransform3D transform = this.getAffineTransform();
      // Each axis vector is the difference between the transformed unit step and the transformed
      // origin. This removes the translation and leaves just the matrix column.
      final Point3f inPoint = new Point3f(0.0f, 0.0f, 0.0f);
      final Point3f outPoint = new Point3f();
      transform.transform(inPoint, outPoint);

      // first orientation vector is unit vector along image x
      inPoint.set(1f, 0f, 0f);
      final Point3f pointAtUnitXInVoxels = new Point3f();
      transform.transform(inPoint, pointAtUnitXInVoxels);
      final Vector3f v1 = new Vector3f(pointAtUnitXInVoxels.x - outPoint.x,
              pointAtUnitXInVoxels.y - outPoint.y,
              pointAtUnitXInVoxels.z - outPoint.z);
      // A zero-length column is returned as it is, because normalising a zero vector would produce
      // NaN components.
      if (v1.length() > 0f)
        v1.normalize();

      // second orientation vector is unit vector along image y
      inPoint.set(0f, 1f, 0f);
      transform.transform(inPoint, pointAtUnitXInVoxels);
      final Vector3f v2 = new Vector3f(pointAtUnitXInVoxels.x - outPoint.x,
              pointAtUnitXInVoxels.y - outPoint.y,
              pointAtUnitXInVoxels.z - outPoint.z);
      if (v2.length() > 0f)
        v2.normalize();

      // third orientation vector is unit vector along image z
      inPoint.set(0f, 0f, 1f);
      transform.transform(inPoint, pointAtUnitXInVoxels);
      final Vector3f v3 = new Vector3f(pointAtUnitXInVoxels.x - outPoint.x,
              pointAtUnitXInVoxels.y - outPoint.y,
              pointAtUnitXInVoxels.z - outPoint.z);

      // ensure v3 is non-zero
      if (v3.length() < 1e-6f)
        v3.cross(v1, v2);

      if (v3.length() > 0f)
        v3.normalize();

      return new Vector3f[]{v1, v2, v3};
    } catch (InvalidImageException e) {
      return null;
    }

  } // getImageOrientationPatient()


  /**
   * Set the orientation of the X, Y and Z axes within the image, on the DICOM co-ordinate basis, and
   * set the position of the top-left pixel of the image.
   *
   * @param orientation  an array of three Vector3f vectors describing the directions in left, posterior and superior
   *                     directions.
   * @param position     the position of the top-left pixel in left, posterior and superior directions.
   * @param skipAdjust true if no adjustment of position should be made for FSL or SPM.
   * @see #getImageOrientationPatient()
   */
  @Override
  public void setImageOrientationPositionPatient(Vector3f[] orientation,
                                                 final Point3f position,
                                                 final boolean skipAdjust)
  {
    if (orientation != null) { // the orientation is not null
      // flip left or posterior sign if necessary to suit the convention set with preferences or system property
      if (!skipAdjust && (getPreferredSaveFSLOrient() || getPreferredSaveSPMOrient())) {
        // correct orientation and position according to preferences/system property
        orientation = new Vector3f[]{new Vector3f(orientation[0]),
                new Vector3f(orientation[1]),
                new Vector3f(orientation[2])};
        Vector3f xyInversion = new Vector3f(1.0f, -1.0f, 1.0f); // default FSL orientation
        // Both conventions flip an axis whose first or second vector has a negative component
        // along the reference direction (1,-1,1). The SPM setting uses (1,1,1) instead, but only
        // for slices that are closest to coronal.
        if (MostLikePlane.getInstance(orientation) == MostLikePlane.CORONAL &&
                getPreferredSaveSPMOrient())
          // SPM convention for coronal planes
          xyInversion = new Vector3f(1.0f, 1.0f, 1.0f); // SPM


        // When the row direction is reversed, the position moves to the far end of the row so that
        // it still marks the same pixel corner. With 256 columns of 0.5 mm, the shift is 127.5 mm
        // along the old direction.
        if (orientation[0].dot(xyInversion) < 0f) { // if need to invert the left direction
          if (position != null) {
            // move position to opposite side of image to ensure x increases
            final Vector3f correction = new Vector3f(orientation[0]);
            correction.normalize();
            try {
              // If the pixel size is not set, the correction stays a unit vector, so the shift
              // becomes (nCols - 1) in the units of the position.
              correction.scale(this.getPixelXSize());
            } catch (ParameterNotSetException e) {
            } // empty catch
            correction.scale(this.getNCols() - 1);
            position.add(correction);
          } // if
          orientation[0].scale(-1f); // flip the first orientation vector to match the convention
        } // if
        if (orientation[1].dot(xyInversion) < 0f) { // if need to invert the posterior
          if (position != null) {
            // move position to opposite side of image to ensure y increases
            final Vector3f correction = new Vector3f(orientation[1]);
            correction.normalize();
            try {
              correction.scale(this.getPixelYSize());
            } catch (ParameterNotSetException e) {
            } // empty catch
            correction.scale(this.getNRows() - 1);
            position.add(correction);
          } // if
          orientation[1].scale(-1f); // flip the second orientation vector to match the convention
        } // if
      } // if correcting orientation and position according to preferences/system property
    } // if the orientation is not null

    // The orientation must be set before the position. setImagePositionPatient measures the
    // current centre of the first voxel through the transform, so it has to see the new axes in
    // order to place the translation correctly.
    this.setImageOrientationPatient(orientation);
    this.setImagePositionPatient(position);
  } // setImageOrientationPositionPatient()


  /**
   * Set the orientation of the X, Y and Z axes within the image, on the DICOM co-ordinate basis.
   *
   * @param orientation an array of three Vector3f vectors describing the directions in left, posterior and superior
   *                    directions.
   * @see #getImageOrientationPatient()
   */
  private void setImageOrientationPatient(final Vector3f[] orientation)
  {
    try {
      AffineTransform3D transform;
      // With no form code set, the transform starts from the identity. Otherwise the existing
      // translation is kept and only the 3×3 part is replaced.
      if ((this.sForm == NIFTIXForm.UNKNOWN) &&
              (this.qForm == NIFTIXForm.UNKNOWN)) {
        transform = new AffineTransform3D(); // default to identity
      } // if
      else
        transform = this.getAffineTransform();

      float[] m = new float[12];
      transform.get12(m);

      if (orientation != null) {
        float xPixelSize = 1f;
        float yPixelSize = 1f;
        float zPixelSize = 1f;
        try {
          xPixelSize = this.getPixelXSize();
        } catch (ParameterNotSetException ex) {
        } // empty catch
        try {
          yPixelSize = this.getPixelYSize();
        } catch (ParameterNotSetException ex) {
        } // empty catch
        try {
          zPixelSize = this.getPixelZSize();
        } catch (ParameterNotSetException ex) {
        } // empty catch
        // Only the magnitudes of the pixel sizes are used. Direction comes entirely from the
        // orientation vectors, and pixel sizes that are not set default to 1.
        if (xPixelSize < 0f) xPixelSize *= -1.0f;
        if (yPixelSize < 0f) yPixelSize *= -1.0f;
        if (zPixelSize < 0f) zPixelSize *= -1.0f;

        final Vector3f x = new Vector3f(orientation[0]);
        final Vector3f y = new Vector3f(orientation[1]);
        final Vector3f z = new Vector3f(orientation[2]);
        x.normalize();
        y.normalize();
        z.normalize();

        x.scale(xPixelSize);
        y.scale(yPixelSize);
        // A zero slice thickness leaves the z column at unit length instead of collapsing it. This
        // keeps the matrix invertible.
        if (zPixelSize != 0f)
          z.scale(zPixelSize);

        m[0] = x.x;  // x component of first vector
        m[1] = y.x;  // x component of second vector
        m[2] = z.x;  // x component of third vector
        m[4] = x.y;  // y component of first vector
        m[5] = y.y;  // y component of second vector
        m[6] = z.y;  // y component of third vector
        m[8] = x.z;  // z component of first vector
        m[9] = y.z;  // z component of second vector
        m[10] = z.z;  // z component of third vector
      } // if
      else {
        m[0] = 0f;
        m[1] = 0f;
        m[2] = 0f;
        m[4] = 0f;
        m[5] = 0f;
        m[6] = 0f;
        m[8] = 0f;
        m[9] = 0f;
        m[10] = 0f;
      } // else

      if (ANZDebug.isOn()) {
        if (orientation != null)
          System.err.println("ANZDebug: setting orientation to [[" +
                  orientation[0] +
                  "][" +
                  orientation[1] +
                  "][" +
                  orientation[2] + "]]");
        else
          System.err.println("ANZDebug: setting orientation to null");
      }
      // The pixel sizes are not reassigned here, because they are already built into the column
      // lengths above.
      this.setAffineTransform(new AffineTransform3D(m), false); // create a new transform
    } // try
    catch (InvalidImageException e) {
    } // catch
  } // setImageOrientationPatient()


  /**
   * Set the position of the centre of the top-left voxel of the image, on the DICOM co-ordinate
   * basis.
   *
   * @param position the position of the top-left voxel in left, posterior and superior directions.
   * @see #getImagePositionPatient()
   */
  private void setImagePositionPatient(final Point3f position)
  {
    try {
      // get the position of the centre of the first voxel
      final AffineTransform3D transform = this.getAffineTransform();
      // The point (0.5,0.5,0.5) is the centre of the first voxel, which is the same point
      // getImagePositionPatient reports. Adding the difference to the translation moves that
      // centre onto the requested position.
      final Point3f p = new Point3f(0.5f, 0.5f, 0.5f);
      transform.transform(p);   // p now contains the old position

      final float[] m = new float[12];
      transform.get12(m);   // m contains the old transform

      if (position != null) {
        // adjust transform to sort this position out
        m[3] += position.x - p.x;
        m[7] += position.y - p.y;
        m[11] += position.z - p.z;
      } // if
      else {
        m[3] = 0f;
        m[7] = 0f;
        m[11] = 0f;
      } // else
      if (ANZDebug.isOn()) {
        if (position != null)
          System.err.println("ANZDebug: setting position to [" +
                  position.x +
                  "," +
                  position.y +
                  "," +
                  position.z +
                  "]");
        else
          System.err.println("ANZDebug: setting position to null");
      }
      this.setAffineTransform(new AffineTransform3D(m), false); // create a new transform
    } // try
    catch (InvalidImageException e) {
    } // catch
  } // setImagePositionPatient()


  /**
   * Gets the native NIFTI header as a String.
   *
   * @return the native header as a String.
   */
  @Override
  String getNativeHeader()
  {
    return this.toString();
  } // getNativeHeader()


  /**
   * Returns the NIFTI header information as a String.
   *
   * @return the String describing the header.
   */
  @Override
  public String toString()
  {
    return this.toString(false);
  }

  /**
   * Returns the NIFTI header information as a String.
   *
   * @param html  if true, tags the string with HTML tags, if not, just a new line tag.
   * @return the String describing the header.
   */
  @Override
  public String toString(final boolean html)
  {
    String s;
    if (html)
      s = "<br>" + NEW_LINE;
    else
      s = NEW_LINE;

    final StringBuilder sb = new StringBuilder(super.toString(html));
    int i = 0;

    sb.append("Units of length are " + this.xyzUnits.toString()
            + "; units of time are " + this.tUnits.toString() + s);
    sb.append("Intent is " + this.intent + s);

    sb.append("Slice order is " + this.sliceOrder + s);
    sb.append("Slice start=" + this.sliceStart + "; slice end=" + this.sliceEnd + s);
    sb.append("Scale slope=" + this.scaleSlope + s);
    sb.append("Scale intercept=" + this.scaleIntercept + s);
    sb.append("Slice duration=" + this.sliceDuration + s);
    sb.append("T Offset=" + this.tOffset + s);
    sb.append("Q form is " + this.qForm.toString() + s);
    if (this.qForm != NIFTIXForm.UNKNOWN) {
      // a = sqrt(1.0-(b*b+c*c+d*d)) ; in fact we do this, but disallow negative values
      float a = (float) (1.0 - (this.quaternB * this.quaternB +
              this.quaternC * this.quaternC +
              this.quaternD * this.quaternD));
      if (a < 0.0f) a = 0.0f;
      a = (float) Math.sqrt(a);
      sb.append("  a = " +
              a +
              "; b = " +
              this.quaternB +
              "; c = " +
              this.quaternC +
              "; d = " +
              this.quaternD +
              "; qfac = " +
              this.pixdim[0] + s);
      sb.append("  x-offset=" +
              this.qOffsetX +
              "; y-offset=" +
              this.qOffsetY +
              "; z-offset=" +
              this.qOffsetZ + s);
    } // if
    sb.append("S form is " + this.sForm.toString() + s);
    if (this.sForm != NIFTIXForm.UNKNOWN) {
      sb.append("  s[0][0]=" +
              this.sRowX[0] +
              "; s[0][1]=" +
              this.sRowX[1] +
              "; s[0][2]=" +
              this.sRowX[2] +
              "; s[0][3]=" +
              this.sRowX[3] + s);
      sb.append("  s[1][0]=" +
              this.sRowY[0] +
              "; s[1][1]=" +
              this.sRowY[1] +
              "; s[1][2]=" +
              this.sRowY[2] +
              "; s[1][3]=" +
              this.sRowY[3] + s);
      sb.append("  s[2][0]=" +
              this.sRowZ[0] +
              "; s[2][1]=" +
              this.sRowZ[1] +
              "; s[2][2]=" +
              this.sRowZ[2] +
              "; s[2][3]=" +
              this.sRowZ[3] + s);
    } // if
    sb.append("Affine transform to (L,P,S) is " + this.getAffineTransform().toString() + s);
    sb.append("Intent name is: \"" + this.getIntentName() + "\"" + s);
    final StringBuilder magicString = new StringBuilder();

    // The displayed magic number stops at the first zero byte.
    for(i=0; i< magic.length; i++) {
      if(magic[i] != 0)
        magicString.append((char)magic[i]);
      else i = magic.length+1; // null character breaks out of the loop
    } // for
    sb.append("Magic number is: \"" + magicString.toString() + "\"" + s);

    if ((this.extension != null) &&
            (this.extension[0] != 0) &&
            (this.extData != null) &&
            (this.extData.size() > 0)) {
      sb.append("NIFTI extensions:" + s);
      for (ExtendedData data : this.extData)
        sb.append(data.toString(html) + s);
    } // if
    return sb.toString();
  } // toString() method


  /**
   * Returns the relevant NIFTI header information as a String for a given slice (if possible).
   *
   * @param slice     the slice number, starting at 0.
   * @return the String describing the header.
   */
  String toString(final int slice)
  {
    return this.toString(slice, false);
  }

  /**
   * Returns the relevant NIFTI header information as a String for a given slice (if possible).
   *
   * @param slice     the slice number, starting at 0.
   * @param html      passed on to the info extended data when formatting.
   * @return the String describing the header.
   */
  String toString(final int slice, final boolean html)
  {

    if ((this.extension != null) &&
            (this.extension[0] != 0) &&
            (this.extData != null) &&
            (this.extData.size() > 0)) {
      // Only the first info block provides the per-slice text. With no info block, the result is
      // an empty string.
      for (ExtendedData data : this.extData)
        if (data instanceof InfoExtendedData)
          return ((InfoExtendedData) data).toString(slice, html);
    } // if

    return "";

  } // toString(int)


  /**
   * Constructs an affine transform which can be used to transform from image space.
   *
   * @return an AffineTransform3D object representing the transform.
   */
  AffineTransform3D getAffineTransform()
  {
    final float nCols = this.getNCols();
    final float nRows = this.getNRows();
    final float nSlices = this.getNSlices();

    double dx = 1.0;
    try {
      dx = this.getPixelXSize();
    } catch (ParameterNotSetException pnse) {
    }
    double dy = 1.0;
    try {
      dy = this.getPixelYSize();
    } catch (ParameterNotSetException pnse) {
    }
    double dz = 1.0;
    try {
      dz = this.getPixelZSize();
    } catch (ParameterNotSetException pnse) {
    }
    // Pixel sizes are used as magnitudes, and a size of zero becomes 1. This keeps the default
    // transform and the qform transform invertible when the header holds a 0 or a negative size.
    if (dx == 0.0)
      dx = 1.0;
    else if (dx < 0.0) dx *= -1;
    if (dy == 0.0)
      dy = 1.0;
    else if (dy < 0.0) dy *= -1;
    if (dz == 0.0)
      dz = 1.0;
    else if (dz < 0.0) dz *= -1;

    AffineTransform3D t3d = null;
    // The sform takes precedence over the qform. A default centred transform is built only when
    // both form codes are UNKNOWN.
    if (this.sForm != NIFTIXForm.UNKNOWN) {
      try {
        t3d = this.getSFormAffineTransform();
      } // try
      catch (ParameterNotSetException pnse) {
        // Neither catch can be reached, because each getter is called only after its form code has
        // been checked against UNKNOWN.
        assert(false): pnse.getMessage();  // shouldn't happen
      } // catch

    } // if
    else if (this.qForm != NIFTIXForm.UNKNOWN) {
      try {
        t3d = this.getQFormAffineTransform(dx, dy, dz);
      } // try
      catch (ParameterNotSetException pnse) {
        assert(false): pnse.getMessage();  // shouldn't happen
      } // catch
    } // else if
    else {
      // try to get the best affine transform that we can
      float xLatOffset = (float) ((((nCols / 2f) - 0.5f) * dx));
      float yPostOffset = (float) ((((nRows / 2f) - 0.5f) * dy));
      float zSupOffset =  -(float) ((((nSlices / 2f) - 0.5f) * dz));

      // for FSL compatibility, the x direction and offset are flipped
      if(NIFTIHeader.getPreferredFSLCompatibleNIFTI()) {
        dx *= -1;
        xLatOffset *= -1.0f;
      }
      t3d = new AffineTransform3D(new float[]{(float) (-dx), 0.0f, 0.0f, xLatOffset,
          0.0f, (float) (-dy), 0.0f, yPostOffset,
          0.0f, 0.0f, (float) (dz), zSupOffset});
    } // else

    if (ANZDebug.isOn())
      System.err.println("ANZDebug: affine transform is " + t3d.toString());
    return t3d;
  } // getAffineTransform()


  /**
   * Sets the affine transform for the image.
   * <p>
   * The transform converts from image space to (L,P,S) space, described on the DICOM co-ordinate basis.
   * The transform is stored both as qform quaternion parameters and as the sform matrix.
   * <p>
   * If <code>assignPixelSizes</code> is true then the pixel sizes are set from the lengths of
   * the columns of the matrix.
   *
   * @param t              an AffineTransform3D object representing the transform, or <code>null</code>
   *                       to clear the qform parameters.
   * @param assignPixelSizes set true if the pixel sizes should be derived from this transform.
   */
  void setAffineTransform(final AffineTransform3D t, final boolean assignPixelSizes)
  {
    // A null transform clears only the quaternion and its offsets. The sform rows and both form
    // codes keep their current values, so getAffineTransform may still return a transform
    // afterwards.
    if (t == null) {
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: clearing affine transform.");

      // clear the transformation information
      this.qOffsetZ = 0.0f;
      this.qOffsetY = 0.0f;
      this.qOffsetX = 0.0f;
      this.quaternD = 0.0f;
      this.quaternC = 0.0f;
      this.quaternB = 0.0f;
      // leave the sform matrix unchanged
    } // if
    else {
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: setting affine transform to " + t.toString());
      // Now save the transform as qform and sform parameters.
      if (this.qForm == NIFTIXForm.UNKNOWN)
        this.qForm = NIFTIXForm.SCANNER_ANAT;

      float[] m = new float[12];
      t.get12(m);

      // The first two rows are negated to move from the (L,P,S) frame of this transform to the
      // NIFTI frame, where x and y point the other way. getQFormAffineTransform and
      // getSFormAffineTransform undo this.
      double a11 = -m[0];  // DICOM to NIFTI transformation
      double a12 = -m[1];
      double a13 = -m[2];
      double a21 = -m[4];
      double a22 = -m[5];
      double a23 = -m[6];
      double a31 = m[8];
      double a32 = m[9];
      double a33 = m[10];

      // The length of each column is the pixel size along that axis. For example, a first column
      // of (2,0,0) gives xd = 2 and a unit direction of (1,0,0).
      double xd = Math.sqrt(a11 * a11 +
              a21 * a21 +
              a31 * a31);
      double yd = Math.sqrt(a12 * a12 +
              a22 * a22 +
              a32 * a32);
      double zd = Math.sqrt(a13 * a13 +
              a23 * a23 +
              a33 * a33);

      // An all-zero column has no direction. It is replaced by the matching unit axis with length
      // 1, so the divisions below never divide by zero.
      if (xd == 0.0) {
        xd = a11 = 1.0;
        a21 = a31 = 0.0;
      }
      if (yd == 0.0) {
        yd = a22 = 1.0;
        a12 = a32 = 0.0;
      }
      if (zd == 0.0) {
        zd = a33 = 1.0;
        a13 = a23 = 0.0;
      }
      if (assignPixelSizes) {
        if (ANZDebug.isOn())
          System.err.println("ANZDebug: assigning pixel sizes, dx=" + xd + " dy=" + yd + " dz=" + zd);
        this.setPixelXSize((float) xd);
        this.setPixelYSize((float) yd);
        this.setPixelZSize((float) zd);
      } // if

      a11 /= xd;
      a21 /= xd;
      a31 /= xd;
      a12 /= yd;
      a22 /= yd;
      a32 /= yd;
      a13 /= zd;
      a23 /= zd;
      a33 /= zd;

      // Vector3d is more convenient than vector3f here
      final Vector3d xv = new Vector3d(a11, a21, a31);
      final Vector3d yv = new Vector3d(a12, a22, a32);
      final Vector3d zv = new Vector3d(a13, a23, a33);
      // The axes are re-orthogonalised. z becomes the unit vector of x × y, with its sign flipped
      // if needed to agree with the supplied z. y is then rebuilt from x and z. Only x keeps
      // exactly the direction it was given.
      final Vector3d cross = new Vector3d();
      cross.cross(xv, yv);
      cross.normalize();
      final double dot = cross.dot(zv);
      if (dot < 0.0)
        cross.scale(-1.0);
      zv.set(cross);

      cross.cross(xv, zv);
      cross.normalize();
      // now make yv perpendicular to xv and zv
      if (cross.dot(yv) < 0.0)
        cross.scale(-1.0);
      yv.set(cross);

      final double a12n = yv.x;
      final double a22n = yv.y;
      final double a32n = yv.z;
      double a13n = zv.x;
      double a23n = zv.y;
      double a33n = zv.z;

      // The sign of the determinant decides the handedness. A left-handed set is stored as qfac =
      // -1 in pixdim[0], and the z column is negated so that the remaining matrix is a proper
      // rotation that a quaternion can represent.
      final double det = a11 * a22n * a33n
              - a11 * a32n * a23n
              - a21 * a12n * a33n
              + a21 * a32n * a13n
              + a31 * a12n * a23n
              - a31 * a22n * a13n;

      if (det > 0.0)
        this.pixdim[0] = 1.0f;
      else {
        this.pixdim[0] = -1.0f;
        a13n = -a13n;
        a23n = -a23n;
        a33n = -a33n;
      } // else

      // determine quaternion parameters from the rotation matrix
      double qb, qc, qd;

      // compute quaternion parameters
      final double r11 = a11;
      final double r12 = a12n;
      final double r13 = a13n;
      final double r21 = a21;
      final double r22 = a22n;
      final double r23 = a23n;
      final double r31 = a31;
      final double r32 = a32n;
      final double r33 = a33n;
      // This picks the most stable of the standard quaternion extractions. With b = 1 + trace
      // greater than 0.5 the scalar part a is at least about 0.35, so dividing by it is safe. For
      // the identity rotation the trace is 3, b is 4, a is 1, and b, c and d come out 0.
      double a, b = 1.0 + r11 + r22 + r33, c, d;
      if (b > 0.5d) {
        a = 0.5d * Math.sqrt(b);
        b = 0.25d * (r32 - r23) / a;
        c = 0.25d * (r13 - r31) / a;
        d = 0.25d * (r21 - r12) / a;
      } // if () branch
      else {
        // When the trace is small, the extraction divides by whichever of 2b, 2c or 2d is largest
        // instead. These three values are 4b², 4c² and 4d², so at least one must exceed 1 before
        // it can be used as a divisor.
        final double xd2 = 1.0 + r11 - (r22 + r33); // 4*b*b
        final double yd2 = 1.0 + r22 - (r11 + r33); // 4*c*c
        final double zd2 = 1.0 + r33 - (r11 + r22); // 4*d*d
        if (xd2 > 1.0) {
          b = 0.5 * Math.sqrt(xd2);
          c = 0.25 * (r12 + r21) / b;
          d = 0.25 * (r13 + r31) / b;
          a = 0.25 * (r32 - r23) / b;
        } // if branch
        else if (yd2 > 1.0) {
          c = 0.5 * Math.sqrt(yd2);
          b = 0.25 * (r12 + r21) / c;
          d = 0.25 * (r23 + r32) / c;
          a = 0.25 * (r13 - r31) / c;
        } // else if branch
        else {
          d = 0.5 * Math.sqrt(zd2);
          b = 0.25 * (r13 + r31) / d;
          c = 0.25 * (r23 + r32) / d;
          a = 0.25 * (r21 - r12) / d;
        } // else branch
        // The sign of the quaternion is chosen so that a is never negative. The file stores only
        // b, c and d, and a is rebuilt later as +sqrt(1 - b² - c² - d²). A negative a would
        // therefore decode to a different rotation.
        if (a < 0.0d) {
          b = -b;
          c = -c;
          d = -d;
          a = -a;
        } // if ()
      }
      qb = b;
      qc = c;
      qd = d;
      // The x and y offsets are negated and z is kept, using the same sign change as the matrix
      // rows: this transform works in (L,P,S) while the NIFTI fields use the opposite x and y
      // directions.
      this.qOffsetX = -m[3];
      this.qOffsetY = -m[7];
      this.qOffsetZ = m[11];
      this.quaternB = (float) qb;
      this.quaternC = (float) qc;
      this.quaternD = (float) qd;
      a = 1.0f - (this.quaternB * this.quaternB +
              this.quaternC * this.quaternC +
              this.quaternD * this.quaternD);
      // After rounding to float, the squares of b, c and d can add up to just over 1. Shrinking
      // them slightly keeps 1 - (b² + c² + d²) non-negative, so a can still be rebuilt from them.
      if (a < 0.0f) { // shouldn't happen but just in case...
        this.quaternB *= 0.99999995; // ensure sum is +ve
        this.quaternC *= 0.99999995; // ensure sum is +ve
        this.quaternD *= 0.99999995; // ensure sum is +ve
      } // if

      // The sform always receives the exact matrix, including any shear or unequal scaling. The
      // qform holds only the orthogonalised rotation together with the offsets.
      this.setSFormAffineTransform(t);
      if (ANZDebug.isOn()) {
        this.getAffineTransform(); // prints the resulting transform
      }

    } // else
  } // setAffineTransform()

  /**
   * Gets the sForm affine transform for the image, if the sForm has been set,
   * otherwise throws ParameterNotSetException.
   * <p>
   * The transform converts from image space to (L,P,S) space, described on the DICOM co-ordinate basis.
   *
   * @throws ParameterNotSetException if the sForm is {@link NIFTIXForm#UNKNOWN}.
   */
  AffineTransform3D getSFormAffineTransform()
          throws ParameterNotSetException
  {
    if ((this.sForm == NIFTIXForm.UNKNOWN))
      throw new ParameterNotSetException("sForm is " + NIFTIXForm.UNKNOWN);

    // the first two rows change sign between the NIFTI sform and this transform
    return new AffineTransform3D(new float[]{-sRowX[0], -sRowX[1], -sRowX[2], -sRowX[3],
        -sRowY[0], -sRowY[1], -sRowY[2], -sRowY[3],
        sRowZ[0], sRowZ[1], sRowZ[2], sRowZ[3]});
  } // getSFormAffineTransform()

  /**
   * Gets the qForm affine transform for the image, if the qForm has been set,
   * otherwise throws ParameterNotSetException.
   * <p>
   * The transform converts from image space to (L,P,S) space, described on the DICOM co-ordinate basis.
   *
   * @param dx the pixel x dimension in mm.
   * @param dy the pixel y dimension in mm.
   * @param dz the pixel z dimension in mm.
   *
   * @throws ParameterNotSetException if the qForm is {@link NIFTIXForm#UNKNOWN}.
   */
  AffineTransform3D getQFormAffineTransform(final double dx, final double dy, double dz)
          throws ParameterNotSetException
  {
    if ((this.qForm == NIFTIXForm.UNKNOWN))
      throw new ParameterNotSetException("qForm is " + NIFTIXForm.UNKNOWN);

    double qa, qb, qc, qd, qfac;

    // computed quaternion parameters
    qa = 1.0 - ((double) this.quaternB * this.quaternB +
                    (double) this.quaternC * this.quaternC +
                    (double) this.quaternD * this.quaternD);
    // When b² + c² + d² is within 1e-7 of 1, the value of a is taken as 0 and b, c and d are
    // rescaled to unit length. This avoids taking the square root of a tiny value that may be
    // negative after rounding.
    if (qa < 1.e-7d) {  // special case
      double b, c, d;
      b = this.quaternB;
      c = this.quaternC;
      d = this.quaternD;
      final double s = 1.0 / Math.sqrt(b * b + c * c + d * d);
      b *= s;
      c *= s;
      d *= s;
      qa = 0.0d;
      qb = b;
      qc = c;
      qd = d;
    } // if (qa<...) branch
    else {
      qa = Math.sqrt(qa);
      qb = this.quaternB;
      qc = this.quaternC;
      qd = this.quaternD;

    } // else

    // A qfac of 0 is read as 1. Only a negative qfac reverses the slice axis, which is done by
    // negating dz.
    qfac = pixdim[0];
    if (qfac == 0.0)
      qfac = 1.0f;
    if (qfac < 0.0) dz = -dz; // left handedness


    // the first two rows change sign between the NIFTI qform and this transform
    return new AffineTransform3D(new float[]
            {-(float) ((qa * qa + qb * qb - qc * qc - qd * qd) * dx),
                    -(float) (2.0 * (qb * qc - qa * qd) * dy),
                    -(float) (2.0 * (qb * qd + qa * qc) * dz),
                    -this.qOffsetX,
                    -(float) (2.0 * (qb * qc + qa * qd) * dx),
                    -(float) ((qa * qa + qc * qc - qb * qb - qd * qd) * dy),
                    -(float) (2.0 * (qc * qd - qa * qb) * dz),
                    -this.qOffsetY,
                    (float) (2.0 * (qb * qd - qa * qc) * dx),
                    (float) (2.0 * (qc * qd + qa * qb) * dy),
                    (float) ((qa * qa + qd * qd - qc * qc - qb * qb) * dz),
                    this.qOffsetZ});
  } // getQFormAffineTransform()

  /**
   * Sets the sForm affine transform for the image.
   * <p>
   * The transform converts from image space to (L,P,S) space, described on the DICOM co-ordinate basis.
   *
   * @param t              an AffineTransform3D object representing the transform.
   */
  void setSFormAffineTransform(final AffineTransform3D t)
  {
    if (this.sForm == NIFTIXForm.UNKNOWN)
      this.sForm = NIFTIXForm.SCANNER_ANAT;

    float[] m = new float[12];
    t.get12(m);

    // the first two rows change sign when writing (or reading) the sForm
    this.sRowX[0] = -m[0];
    this.sRowX[1] = -m[1];
    this.sRowX[2] = -m[2];
    this.sRowX[3] = -m[3];

    this.sRowY[0] = -m[4];
    this.sRowY[1] = -m[5];
    this.sRowY[2] = -m[6];
    this.sRowY[3] = -m[7];

    this.sRowZ[0] = m[8];
    this.sRowZ[1] = m[9];
    this.sRowZ[2] = m[10];
    this.sRowZ[3] = m[11];
  } // setSFormAffineTransform()

  /**
   * Gets the intent name.
   *
   * @return the intent name.
   */
  String getIntentName()
  {
    final StringBuilder sb = new StringBuilder();
    // The name ends at the first zero byte. Setting i past the end is what stops the loop.
    for(int i=0; i<this.intentName.length; i++) {
      if(this.intentName[i] != 0)
        sb.append((char)this.intentName[i]);
      else i = this.intentName.length + 1; // null character breaks out of the loop
    } // for
    return sb.toString();
  }


  /**
   * Sets the intent name.
   *
   * @param name the intent name.
   */
  void setIntentName(String name)
  {
    // At most 16 bytes are stored, and any remaining bytes are set to zero. For example, "abc"
    // fills 3 bytes followed by 13 zeros. A name that uses all 16 bytes has no terminating zero.
    if (name.length() > INTENT_NAME_LEN) // truncate it
      name = name.substring(0, INTENT_NAME_LEN);

    byte[] nameBytes;
    try {
      nameBytes = name.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      nameBytes = name.getBytes(); // default character set
    } // catch
    int i = 0;

    for (i = 0; ((i < nameBytes.length) && (i < this.intentName.length)); i++)
      this.intentName[i]= nameBytes[i]; // copy the name that we've been given

    for (; i<this.intentName.length; i++) // null pad to the end of the field
      this.intentName[i] = 0;
  } // setIntentName()


  /**
   * Writes (or updates) an information String into this image, using a given Info key.
   *
   * @param key  the key.
   * @param data the piece of information to save.
   * @throws IOException if the info could not be saved.
   */
  void putInfo(final String key, final String data)
          throws IOException
  {
    // Adding info to a one-file image whose pixel data is already on disk would grow the extended
    // data and move the pixel data. The call is therefore refused while the file is open and the
    // vox offset is fixed.
    if (this.isNIFTIOneFile() &&
            (this.raf != null) &&
            (this.voxOffset != null)) {
      // if we've got a one-file image with some pixel data already written to it,
      // it's too messy to write the info data into, so don't bother.
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: info may not be added to this image - " +
                "pixel data is already on disk");
      throw new IOException("info may not be added to this image - " +
              "pixel data is already on disk");
    } // if

    // The marker byte is set to 1 only when the list is created here. A list that already exists
    // keeps whatever marker it has.
    if (this.extData == null) {       // there's no extended data at all
      this.extension = new byte[]{1, 0, 0, 0};  // signal that we've got info extended data to write
      this.extData = new LinkedList<ExtendedData>();
      this.extData.add(new InfoExtendedData());  // add the new data block to the list
    } // if
    // Only the first info block in the list receives the data. A new info block is appended only
    // when the list contains no info block at all.
    for (ExtendedData data2 : this.extData)
      if (data2 instanceof InfoExtendedData) {
        ((InfoExtendedData) data2).putInfo(key, data);
        return;
      } // if
    final InfoExtendedData infoData = new InfoExtendedData();
    infoData.putInfo(key, data);
    this.extData.add(infoData);
    return;
  } // putInfo(String, String)


  /**
   * Writes (or updates) an information InfoList into this image, using a given Info key.
   *
   * @param infoList the InfoList to save.
   * @param key      the info key.
   * @param channel  the channel number for the header data.
   * @throws IOException if the info could not be saved.
   */
  void putInfo(final InfoList infoList,
               final String key,
               final int channel)
          throws IOException
  {
    if (this.isNIFTIOneFile() &&
            (this.raf != null) &&
            (this.voxOffset != null)) {
      // if we've got a one-file image with some pixel data already written to it,
      // it's too messy to write the info data into, so don't bother.
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: info may not be added to this image - " +
                "pixel data is already on disk");
      throw new IOException("info may not be added to this image - " +
              "pixel data is already on disk");
    } // if

    if (this.extData == null) {       // there's no extended data at all
      this.extension = new byte[]{1, 0, 0, 0};  // signal that we've got info extended data to write
      this.extData = new LinkedList<ExtendedData>();
      this.extData.add(new InfoExtendedData());  // add the new data block to the list
    } // if
    for (ExtendedData data : this.extData)
      if (data instanceof InfoExtendedData) {
        ((InfoExtendedData) data).putInfo(infoList, key, channel);
        return;
      } // if
    final InfoExtendedData infoData = new InfoExtendedData();
    infoData.putInfo(infoList, key, channel);
    this.extData.add(infoData);
    return;
  } // putInfo(InfoList, String, int)


  /**
   * Writes (or updates) an information String into this image, using a given Info key.
   *
   * @param key      the info key.
   * @param data     the piece of information to save.
   * @param extKey   the external key that this data is associated with.
   * @param position the position of this key/extKey within the external list.
   * @throws IOException if the info could not be saved.
   */
  void putInfo(final String key,
               final String data,
               final String extKey,
               final int position)
          throws IOException
  {
    if (this.isNIFTIOneFile() &&
            (this.raf != null) &&
            (this.voxOffset != null)) {
      // if we've got a one-file image with some pixel data already written to it,
      // it's too messy to write the info data into, so don't bother.
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: info may not be added to this image - " +
                "pixel data is already on disk");
      throw new IOException("info may not be added to this image - " +
              "pixel data is already on disk");
    } // if

    if (this.extData == null) {       // there's no extended data at all
      this.extension = new byte[]{1, 0, 0, 0};  // signal that we've got info extended data to write
      this.extData = new LinkedList<ExtendedData>();
      this.extData.add(new InfoExtendedData());  // add the new data block to the list
    } // if
    for (ExtendedData data2 : this.extData)
      if (data2 instanceof InfoExtendedData) {
        ((InfoExtendedData) data2).putInfo(key, data, extKey, position);
        return;
      } // if
    final InfoExtendedData infoData = new InfoExtendedData();
    infoData.putInfo(key, data, extKey, position);
    this.extData.add(infoData);
    return;
  } // putInfo(String, String, String, int)


  /**
   * Gets a String of information relevant to this file, extracted from the file using a given key.
   *
   * @param key the info key.
   * @return the requested info.
   * @throws InfoNotFoundException if the information was not found in the file.
   */
  String getInfo(final String key)
          throws InfoNotFoundException
  {
    // Only the first info block is consulted. If it does not contain the key, later info blocks
    // are not searched.
    if (this.extData != null) {
      for (ExtendedData data : this.extData)
        if (data instanceof InfoExtendedData)
          return ((InfoExtendedData) data).getInfo(key);
    } // if
    throw new InfoNotFoundException("no info extended data");
  } // getInfo(String)


  /**
   * Gets a String of information relevant to this file, using a given Info key, and external key,
   * and a position in the list.
   *
   * @param key      the info key.
   * @param extKey   the external key that this data is associated with.
   * @param position the position of this key/extKey within the external list.
   *                 Positions are numbered from zero.
   * @return the requested info.
   * @throws InfoNotFoundException if the information was not found in the file.
   */
  String getInfo(final String key, final String extKey, final int position)
          throws InfoNotFoundException
  {
    if (this.extData != null) {
      for (ExtendedData data : this.extData)
        if (data instanceof InfoExtendedData)
          return ((InfoExtendedData) data).getInfo(key, extKey, position);
    } // if
    throw new InfoNotFoundException("no info extended data");
  } // getInfo(String, String, int)


  /**
   * Removes an information String from this file.
   *
   * @param key     the info key.
   */
  void removeInfo(final String key)
  {
    // Removal is applied to every info block in the list, not just the first one.
    if (this.extData != null) {
      for (ExtendedData data : this.extData)
        if (data instanceof InfoExtendedData)
          ((InfoExtendedData) data).removeInfo(key);
    } // if
  } // removeInfo(String)


  /**
   * Removes some information from this image, using a given Info key, external key and position
   * indicator.
   *
   * @param key         the info key.
   * @param extKey   the external key that this data is associated with.
   * @param position the position of this key/extKey within the external list.
   */
  void removeInfo(final String key, final String extKey, final int position)
  {
    if (this.extData != null) {
      for (ExtendedData data : this.extData)
        if (data instanceof InfoExtendedData)
          ((InfoExtendedData) data).removeInfo(key, extKey, position);
    } // if
  } // removeInfo(String, String, int)


  /**
   * Gets all info data associated with this image.
   *
   * @return the info list read, or an empty list if there is no info extended data.
   */
  InfoList getInfoList()
  {
    if (this.extData != null) {
      for (ExtendedData data : this.extData)
        if (data instanceof InfoExtendedData)
          return ((InfoExtendedData) data).getInfoList();
    }
    return new InfoList();
  } // getInfoList()


  /**
   * Saves info data associated with this image.
   *
   * @param extInfoList the info list to set.
   * @param replaceFlag if true, any existing info is removed, then the new info added;
   *                    if false, the new info is merged wth the existing info.
   */
  void setInfoList(final InfoList extInfoList,
                   final boolean replaceFlag)
  {

    if (this.extension == null)
      this.extension = new byte[EXTENSION_MARKER_LEN];
    // The marker byte is forced to 1 so that the info is written out and is recognised as extended
    // data when the file is read back.
    this.extension[0] = 1;  // now, we know that there is extended data

    if (this.extData == null) {
      this.extData = new LinkedList<ExtendedData>();
      this.extData.add(new InfoExtendedData());
    } // if

    for (ExtendedData data : this.extData)
      if (data instanceof InfoExtendedData) {
        ((InfoExtendedData) data).setInfoList(extInfoList, replaceFlag);
        return;
      } // if

  } // setInfoList(InfoList, boolean)


  /**
   * Gets info data associated with this image and an external key:
   *
   * @param extKey      the external key.
   * @param infoChannel the channel number
   * @return the info list read.
   */
  InfoList getInfoList(final String extKey,
                       final int infoChannel)
  {
    if (this.extData != null) {
      for (ExtendedData data : this.extData)
        if (data instanceof InfoExtendedData)
          return ((InfoExtendedData) data).getInfoList(extKey, infoChannel);
    } // if
    return new InfoList();
  } // getInfoList(String, int)


  /**
   * Saves info data associated with this image and an external key and channel:
   *
   * @param infoList     the InfoList to save.
   * @param extKey   the external key.
   * @param channel the channel.
   * @param replaceFlag false if newly supplied data is to be merged with existing data,
   *                    true if all old data with this key is to be replaced with the new data.
   */
  void setInfoList(final InfoList infoList,
                   final String extKey,
                   final int channel,
                   final boolean replaceFlag)
  {

    if (this.extension == null)
      this.extension = new byte[EXTENSION_MARKER_LEN];
    this.extension[0] = 1;  // now, we know that there is extended data

    if (this.extData == null) {
      this.extData = new LinkedList<ExtendedData>();
      this.extData.add(new InfoExtendedData());
    } // if

    for (ExtendedData data : this.extData)
      if (data instanceof InfoExtendedData) {
        ((InfoExtendedData) data).setInfoList(infoList, extKey, channel, replaceFlag);
        return;
      } // if
  } // setInfoList(InfoList, String, int, boolean)


  /**
   * Appends extended data to the end of this image's extended data list.
   *
   * @param data the data to append.
   */
  void addExtendedData(final ExtendedData data)
  {
    // This requires the extended-data list to exist already. It is null until info is set, read
    // from a file, or copied.
    this.extData.add(data);
  } // addExtendedData()


  /**
   * Gets the extended data list.
   *
   * @return the list of extended data.
   */
  List<ExtendedData> getExtendedData()
  {
    return this.extData;
  } // getExtendedData()


  /**
   * Removes an item of extended data from the list of extended data.
   *
   * @param data the extended data to remove.
   */
  void removeExtendedData(final ExtendedData data)
  {
    this.extData.remove(data);
  } // removeExtendedData()


  /**
   * Copies this header.
   *
   * @return a copy of the header.
   */
  @Override
  public NIFTIHeader clone()
  {
    NIFTIHeader copy = (NIFTIHeader) super.clone();
    copy.sRowX = this.sRowX.clone();
    copy.sRowY = this.sRowY.clone();
    copy.sRowZ = this.sRowZ.clone();
    copy.intentName = this.intentName.clone();
    copy.magic = this.magic.clone();
    // The arrays are cloned so that the copy and the original never share the transform rows, the
    // intent name or the magic number. Extended data is deep-copied only when the marker's first
    // byte is non-zero.
    if (copy.extension != null) {
      copy.extension = this.extension.clone();
      if (copy.extension[0] != 0) {
        copy.extData = new LinkedList<ExtendedData>();
        for (ExtendedData data : this.extData)
          copy.extData.add(data.clone());
      } // if
    } // if
    return copy;
  } // clone()
} // NIFTIHeader class

// END OF FILE
