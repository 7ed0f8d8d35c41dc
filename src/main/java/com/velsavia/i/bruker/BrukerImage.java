package com.velsavia.i.bruker;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Vendor;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PulseSequencePreferences;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.PatientSex;
import com.velsavia.importer.ImportableImage;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.io.Input;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Class for handling Bruker ParaVision 2dseq images.
 * <p>
 * The pixel data are stored in a file named 2dseq, in the <code>pdata/1</code> directory
 * (for example) located in the scan directory. The parameter files are searched for in the
 * folder of the 2dseq file and in the folders above it.
 * <p>
 * Examples of paths to the files that we need:
 * <ul>
 *   <li>study/11/pdata/1/reco
 *   <li>study/11/pdata/1/visu_pars
 *   <li>study/11/pdata/1/2dseq
 *   <li>study/11/method
 *   <li>study/subject
 * </ul>
 */
public class BrukerImage implements ImportableImage
{
   /**
    * Every JCAMP parameter line starts with this marker. The parsers search for it joined to the
    * key.
    */
   static final String PARAM_PREFIX = "##$";

   /**
    * Lines in the IntraGate info file start with this prefix, followed by the key and a quoted
    * value.
    */
   private static final String SET_PAR_PREFIX = "set par::";

   // parameters in the method file:
   private static final String METHOD_KEY = "Method";
   private static final String TIME_FOR_MOVIE_FRAMES = "TimeForMovieFrames";
   private static final String PVM_REPETITION_TIME = "PVM_RepetitionTime";
   private static final String PVM_SPACK_ARR_NSLICES = "PVM_SPackArrNSlices";
   private static final String PVM_NREPETITIONS = "PVM_NRepetitions";
   private static final String PVM_ECHO_TIME = "PVM_EchoTime";
   private static final String PVM_SPAT_RESOL = "PVM_SpatResol";
   private static final String PVM_SLICE_THICK = "PVM_SliceThick";
   private static final String PVM_NSPACKS = "PVM_NSPacks";
   private static final String PVM_SPACK_ARR_NSLICES_COPY = "PVM_SPackArrNSlices";
   private static final String PVM_SPACK_ARR_SLICE_ORIENT = "PVM_SPackArrSliceOrient";
   private static final String PVM_SPACK_ARR_GRAD_ORIENT = "PVM_SPackArrGradOrient";
   private static final String PVM_DW_NDIFF_EXP = "PVM_DwNDiffExp";
   private static final String PVM_DW_BVAL_EACH = "PVM_DwBvalEach";
   private static final String PVM_DW_GRAD_VEC = "PVM_DwGradVec";
   private static final String PVM_DW_BMAT = "PVM_DwBMat";
   private static final String PVM_TRIGGER_DELAY = "PVM_TriggerDelay";

   // parameters from the reco file:
   private static final String RECO_SIZE = "RECO_size";
   private static final String RECO_TRANSPOSITION = "RECO_transposition";
   private static final String RECO_FOV = "RECO_fov";
   private static final String RECO_TIME = "RECO_time";
   private static final String RECO_BYTE_ORDER = "RECO_byte_order";
   private static final String RECO_WORDTYPE = "RECO_wordtype";
   private static final String RECO_MAP_OFFSET = "RECO_map_offset";
   private static final String RECO_MAP_SLOPE = "RECO_map_slope";
   private static final String RECO_MAP_MIN = "RECO_map_min";
   private static final String RECO_MAP_MAX = "RECO_map_max";
   private static final String RECO_IMAGE_TYPE = "RECO_image_type";

   // parameters from the subject file:
   private static final String SUBJECT_ID = "SUBJECT_id";
   private static final String SUBJECT_PATIENT_INSTANCE_UID = "SUBJECT_patient_instance_uid";
   private static final String SUBJECT_NAME_STRING = "SUBJECT_name_string";
   private static final String SUBJECT_DBIRTH = "SUBJECT_dbirth";
   private static final String SUBJECT_SEX = "SUBJECT_sex";
   private static final String SUBJECT_STUDY_NAME = "SUBJECT_study_name";
   private static final String SUBJECT_STUDY_NR = "SUBJECT_study_nr";
   private static final String SUBJECT_STUDY_INSTANCE_UID = "SUBJECT_study_instance_uid";
   private static final String SUBJECT_WEIGHT = "SUBJECT_weight";
   private static final String SUBJECT_POS_VALID = "SUBJECT_pos_valid";
   private static final String SUBJECT_ENTRY = "SUBJECT_entry";
   private static final String SUBJECT_POSITION = "SUBJECT_position";
   private static final String SUBJECT_DATE = "SUBJECT_date";

   // parameters from the visu_pars file:
   private static final String VISU_SUBJECT_ID = "VisuSubjectId";
   private static final String VISU_UID = "VisuUid";
   private static final String VISU_SUBJECT_NAME = "VisuSubjectName";
   private static final String VISU_SUBJECT_BIRTH_DATE = "VisuSubjectBirthDate";
   private static final String VISU_SUBJECT_SEX = "VisuSubjectSex";
   private static final String VISU_STUDY_DESCRIPTION = "VisuStudyDescription";
   private static final String VISU_STUDY_NUMBER = "VisuStudyNumber";
   private static final String VISU_STUDY_UID = "VisuStudyUid";
   private static final String VISU_SERIES_NUMBER = "VisuSeriesNumber";
   private static final String VISU_SUBJECT_WEIGHT = "VisuSubjectWeight";
   private static final String VISU_SUBJECT_POSITION = "VisuSubjectPosition";
   private static final String VISU_STUDY_DATE = "VisuStudyDate";
   private static final String VISU_CORE_SIZE = "VisuCoreSize";
   private static final String VISU_CORE_BYTE_ORDER = "VisuCoreByteOrder";
   private static final String VISU_CORE_WORD_TYPE = "VisuCoreWordType";
   private static final String VISU_CORE_FRAME_COUNT = "VisuCoreFrameCount";
   private static final String VISU_CORE_FRAME_THICKNESS = "VisuCoreFrameThickness";
   private static final String VISU_CORE_EXTENT = "VisuCoreExtent";
   private static final String VISU_CORE_DATA_OFFS = "VisuCoreDataOffs";
   private static final String VISU_CORE_DATA_SLOPE = "VisuCoreDataSlope";
   private static final String VISU_CORE_DATA_MIN = "VisuCoreDataMin";
   private static final String VISU_CORE_DATA_MAX = "VisuCoreDataMax";
   private static final String VISU_CORE_ORIENTATION = "VisuCoreOrientation";
   private static final String VISU_CORE_POSITION = "VisuCorePosition";
   private static final String VISU_ACQ_ECHO_TRAIN_LENGTH = "VisuAcqEchoTrainLength";

   // parameters from the acqp file:
   private static final String ACQ_PROTOCOL_NAME = "ACQ_protocol_name";
   private static final String ACQ_INVERSION_TIME = "ACQ_inversion_time";
   private static final String ACQ_TIME = "ACQ_time";
   private static final String NECHOES = "NECHOES";
   private static final String ACQ_FLIP_ANGLE = "ACQ_flip_angle";
   private static final String ACQ_SLICE_THICK = "ACQ_slice_thick";
   private static final String ACQ_SLICE_ANGLE = "ACQ_slice_angle";
   private static final String ACQ_METHOD = "ACQ_method";

   // parameters from the id file:
   private static final String DATASET_KEY = "DATASET_KEY";

   // parameters from the IntraGate.Info file:
   private static final String HEART_RATE = "heartRate";
   private static final String HEART_FRAMES = "heartFrames";

   // other file names
   public static final String DATA_FILE_NAME = "2dseq";
   private static final String RECO_FILE_NAME = "reco";
   private static final String VISU_PARS_FILE_NAME = "visu_pars";
   private static final String ID_FILE_NAME = "id";
   private static final String METHOD_FILE_NAME = "method";
   private static final String SUBJECT_FILE_NAME = "subject";
   private static final String ADJ_STATE_PER_STUDY_FILE_NAME = "AdjStatePerStudy";
   private static final String ADJ_STATE_PER_SCAN_FILE_NAME = "AdjStatePerScan";
   private static final String ACQP_FILE_NAME = "acqp";
   private static final String UXNMR_PAR_FILE_NAME = "uxnmr.par";
   private static final String INTRAGATE_INFO_FILE_NAME = "IntraGate.info";

   // date formats
   /**
    * For processing dates in reco and visu_pars files
    */
   private static final String TIME_FIRST_DATE_FORMAT = "HH:mm:ss dd MMM yyyy";

   /**
    * Some versions of Bruker software have dates in this ISO format.
    * For processing dates in reco and visu_pars files
    */
   private static final String ISO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

   // image type codes:
   private static final String MAGNITUDE_IMAGE_TYPE = "MAGNITUDE_IMAGE";
   private static final String REAL_IMAGE_TYPE = "REAL_IMAGE";
   private static final String IMAGINARY_IMAGE_TYPE = "IMAGINARY_IMAGE";
   private static final String COMPLEX_IMAGE_TYPE = "COMPLEX_IMAGE";

   /**
    * The 2dseq image file.
    */
   private File file = null;

   /**
    * The contents of the reco file, or null if no reco file.
    */
   private final String reco;

   /**
    * The contents of the visu_pars file, or null if no visu_pars file.
    */
   private final String visuPars;
   /**
    * The contents of the id file, or null if no id file.
    */
   private final String id;

   /**
    * The contents of the method file, or null if no such file.
    */
   private String method = null;

   /**
    * The contents of the subject file, or null if no such file.
    */
   private String subject = null;

   /**
    * The contents of the AdjStatePerStudy file, or null if no such file.
    */
   private String adjStatePerStudy = null;

   /**
    * The contents of the AdjStatePerScan file, or null if no such file.
    */
   private String adjStatePerScan = null;

   /**
    * The contents of the acqp file, or null if no such file.
    */
   private String acqp = null;

   /**
    * The contents of the uxnmr.par file, or null if no such file.
    */
   private String uxnmrPar = null;

   /**
    * The contents of the IntraGate.Info file, or null if no such file.
    */
   private final String intraGateInfo;

   /**
    * Cached pixel data type.
    */
   private PixelDataType pixelDataType = null;

   /**
    * Cached number of columns.
    */
   private Integer nCols = null;

   /**
    * Cached number of rows.
    */
   private Integer nRows = null;

   /**
    * Cached number of slices.
    */
   private Integer nSlices = null;

   /**
    * Cached number of frames.
    */
   private Integer nFrames = null;

   /**
    * Pixel spacing. First element is x spacing, second element is y spacing, third element is z spacing.
    */
   private float[] pixelSpacing = null;

   /**
    * The cached image pixels. Special type depending on the underlying pixel data type.
    */
   private Object pixelCache = null;

   /**
    * The size of input buffers.
    */
   private static final int BUFFER_SIZE = 2048;


   /**
    * Constructs a BrukerImage object from the given input file.
    *
    * @param file the input file.
    * @throws InvalidImageException if there was a problem with the contents of the data file.
    * @throws IOException           if there was an I/O problem in reading the image.
    */
   public BrukerImage(File file)
      throws InvalidImageException,
             IOException
   {
      this(file, Boolean.FALSE);
   }


   /**
    * Constructs a BrukerImage object from the given input file, optionally preloading
    * the pixel data.
    *
    * @param file     the input 2dseq image file.
    * @param preload  set true if we want to load the pixel data now.
    * @throws InvalidImageException if there was a problem with the contents of the data file.
    * @throws IOException           if there was an I/O problem in reading the image.
    */
   public BrukerImage(File file, Boolean preload)
      throws InvalidImageException,
             IOException
   {
      // get the 2dseq file and check it is the one we want
      String fileName = file.getCanonicalPath();
      // Only the last component of the canonical path is compared, ignoring case. A link is
      // therefore judged by the name of its target, while the file is stored as given.
      int charPos = fileName.lastIndexOf(File.separatorChar);
      if (charPos >= 0)
         fileName = fileName.substring(charPos + 1);
      if (fileName.equalsIgnoreCase(DATA_FILE_NAME))
         this.file = file;
      else
         throw new InvalidImageException("not a Bruker " + DATA_FILE_NAME + " file");

      // The parent chain is walked on the path as given. It must have at least four components, as
      // in "study/11/pdata/1/2dseq"; a shorter relative path is rejected even when the folders
      // exist on disk.
      final File folder = file.getParentFile(); // 1 (for example)
      if (folder != null)
      {
         // read in the id file, if it exists:
         this.id = BrukerImage.readFileIgnoreCase(folder, ID_FILE_NAME);

         // read the reco and visu_pars files, at least one must exist
         this.reco = BrukerImage.readFileIgnoreCase(folder, RECO_FILE_NAME);
         // Either file may be missing on its own; the check below needs at least one of them.
         this.visuPars = BrukerImage.readFileIgnoreCase(folder, VISU_PARS_FILE_NAME);

         // read any intragate file
         this.intraGateInfo = BrukerImage.readFileIgnoreCase(folder, INTRAGATE_INFO_FILE_NAME);

         // check that we have the neccessary files
         if (this.reco != null || this.visuPars != null)
         {
            // we can now read the method file, if it exists:
            final File resultFolder = folder.getParentFile(); // pdata
            final File scanFolder;
            if (resultFolder != null)
            {
               scanFolder = resultFolder.getParentFile(); // 11 (for example)
               if (scanFolder != null)
               {
                  // method, AdjStatePerScan, acqp and uxnmr.par are all optional; each missing
                  // file stays null.
                  this.method = BrukerImage.readFileIgnoreCase(scanFolder, METHOD_FILE_NAME);
                  this.adjStatePerScan = BrukerImage.readFileIgnoreCase(scanFolder, ADJ_STATE_PER_SCAN_FILE_NAME);
                  this.acqp = BrukerImage.readFileIgnoreCase(scanFolder, ACQP_FILE_NAME);
                  this.uxnmrPar = BrukerImage.readFileIgnoreCase(scanFolder, UXNMR_PAR_FILE_NAME);

                  if (scanFolder != null)
                  {
                     // we can now read the subject file, if it exists:
                     final File studyFolder = scanFolder.getParentFile(); // study folder
                     if (studyFolder != null)
                     {
                        this.subject = BrukerImage.readFileIgnoreCase(studyFolder, SUBJECT_FILE_NAME);
                        this.adjStatePerStudy = BrukerImage.readFileIgnoreCase(studyFolder, ADJ_STATE_PER_STUDY_FILE_NAME);

                        // Preloading comes last because loadPixels needs every parameter file read
                        // above.
                        if (preload)
                           this.pixelCache = this.loadPixels();
                     }
                     else
                        throw new InvalidImageException("not a Bruker image: folder for file " + SUBJECT_FILE_NAME + " does not exist");
                  }
                  else
                     throw new InvalidImageException("not a Bruker image: folder for file " + SUBJECT_FILE_NAME + " does not exist");
               }
               else
                  throw new InvalidImageException("not a Bruker image: folder for file " + METHOD_FILE_NAME + " does not exist");
            }
            else
               throw new InvalidImageException("not a Bruker image: folder for file " + METHOD_FILE_NAME + " does not exist");
         }
         else
            throw new InvalidImageException("not a Bruker image: neither " + RECO_FILE_NAME + " nor " +
                                            VISU_PARS_FILE_NAME + " file exists");
      }
      else
         throw new InvalidImageException("not a Bruker image: incorrect folder structure");
   } // constructor


   /**
    * Reads the named file in the given directory, ignoring case of the fileName.
    *
    * @param dir      the directory to read from. If null, returns null.
    * @param fileName the file name to look for. Ignores case.
    * @return the contents of the file as a String, or null if the file did not exist.
    */
   private static String readFileIgnoreCase(final File dir,
                                            final String fileName)
   {
      if (dir != null)
      {
         // list() returns null when the path is not a readable directory, and the file then counts
         // as missing.
         final String[] fileNames = dir.list();
         if (fileNames != null)
         {
            for (final String nextFileName : fileNames)
            {
               // The first directory entry whose name matches without regard to case is read;
               // listing order decides between entries that differ only in case. The whole file is
               // held in memory.
               if (nextFileName.equalsIgnoreCase(fileName))
               {
                  final File file = new File(dir, nextFileName);
                  if (file.exists() && file.canRead())
                  {
                     final long length = file.length();
                     try (final RandomAccessFile raf = new RandomAccessFile(file, "r"))
                     {
                        // allocate byte buffer
                        final byte[] buffer = new byte[(int) length];
                        raf.readFully(buffer, 0, (int) length);

                        // Bytes are decoded as UTF-8. Any read error also makes the file count as
                        // missing.
                        return new String(buffer, "UTF-8");
                     }
                     catch (IOException ignored) {}
                  }
               }
            }
         }
      }

      return null;
   } // readFileIgnoreCase()


   /**
    * Look up the given key in the given text and return the value.
    * Looks for lines beginning with "##$" and the <code>key</code> {@link String}, followed by a '=' char.
    * Tries to parse up to a whitespace character as a 64-bit long integer.
    *
    * @param text the text to parse.
    * @param key  an integer parameter key to lookup.
    * @return the integer parameter.
    * @throws ParseException if the parameter could not be parsed.
    */
   private static long parseLongParam(final String text,
                                      String key)
      throws ParseException
   {
      if (text != null && key != null)
      {
         // Appending '=' means the key matches only when '=' follows it directly, so a longer key
         // that starts with the same name is not taken. Only the first occurrence in the text is
         // used.
         key = PARAM_PREFIX + key + "=";
         int pos = text.indexOf(key);
         if (pos >= 0)
         {
            String str = text.substring(pos + key.length());
            int i = 0;
            // The value ends at the first whitespace. A value that runs to the end of the text
            // with nothing after it is rejected.
            while (Character.isWhitespace(str.charAt(i)) == false)
            {
               i++;
               if (i >= str.length())
                  throw new ParseException("could not parse int value", 0);
            }

            // Non-numeric text raises NumberFormatException, not ParseException, so callers that
            // catch only ParseException let it through.
            return Long.parseLong(str.substring(0, i));
         }
      }

      throw new ParseException("key " + key + " not found", 0);
   } // parseLongParam()


   /**
    * Look up the given key in the given text and return the value.
    * Will only work if the key occurs only once in the text.
    * Looks for lines beginning with "##$" and the <code>key</code> {@link String}, followed by a '=' char.
    * Tries to parse up to a whitespace character as a 32-bit integer.
    * For example, given <code>key="PVM_NSlices"</code> will read <code>40</code> from "<code>##$PVM_NSlices=40</code>"
    *
    * @param text the text to parse.
    * @param key  an integer parameter key to lookup.
    * @return the integer parameter.
    * @throws ParseException if the parameter could not be parsed.
    */
   static int parseIntParam(final String text,
                            String key)
      throws ParseException
   {
      if (text != null && key != null)
      {
         // This works the same as parseLongParam, but the value must fit a 32-bit int.
         key = PARAM_PREFIX + key + "=";
         int pos = text.indexOf(key);
         if (pos >= 0)
         {
            String str = text.substring(pos + key.length());
            int i = 0;
            while (Character.isWhitespace(str.charAt(i)) == false)
            {
               i++;
               if (i >= str.length())
                  throw new ParseException("could not parse int value", 0);
            }

            // Values outside the int range raise NumberFormatException.
            return Integer.parseInt(str.substring(0, i));
         }
      }

      throw new ParseException("key " + key + " not found", 0);
   } // parseIntParam()


   /**
    * Look up the given key in the given text and return the value.
    * Will only work if the key occurs only once in the text.
    * Looks for lines beginning with "##$" and the <code>key</code> {@link String}, followed by a '=' char.
    * Tries to parse up to a whitespace character as a 32-bit float.
    * For example, given <code>key="PVM_SPackArrSliceDistance"</code> will read <code>0.4</code> from "<code>##$PVM_SPackArrSliceDistance=0.4</code>"
    *
    * @param text the text to parse.
    * @param key  a float parameter key to lookup.
    * @return the float parameter.
    * @throws ParseException if the parameter could not be parsed.
    */
   private static float parseFloatParam(final String text,
                                        String key)
      throws ParseException
   {
      if (text != null && key != null)
      {
         key = PARAM_PREFIX + key + "=";
         int pos = text.indexOf(key);
         if (pos >= 0)
         {
            String str = text.substring(pos + key.length());
            int i = 0;
            while (Character.isWhitespace(str.charAt(i)) == false)
            {
               i++;
               if (i >= str.length())
                  throw new ParseException("could not parse float value", 0);
            }

            return Float.parseFloat(str.substring(0, i));
         }
      }

      throw new ParseException("key " + key + " not found", 0);
   } // parseFloatParam()


   /**
    * Look up the given key in the given text and return the value.
    * Will only work if the key occurs only once in the text.
    * Looks for lines beginning with "##$" and the <code>key</code> {@link String}, followed
    * by a '()' char pair.
    * Inside this pair is the number of values.
    * Finally, tries to parse the integer array.
    * For example, would read <code>1 1</code> from "<code>##$RECO_transposition=( 2 ) 1 1</code>"
    *
    * @param text the text to parse.
    * @param key  an integer array parameter key to lookup.
    * @return the integer array parameter.
    * @throws ParseException if the parameter could not be parsed.
    */
   private static int[] parseIntArrayParam(final String text,
                                           String key)
      throws ParseException
   {
      if (text != null && key != null)
      {
         key = PARAM_PREFIX + key;
         int pos = text.indexOf(key);
         if (pos >= 0)
         {
            String str = text.substring(pos + key.length());
            int openBracketPos = str.indexOf("(");
            int closeBracketPos = str.indexOf(")");
            // The count is the single number inside the first brackets after the key. For example,
            // "##$RECO_size=( 2 )" followed by "256 128" gives the values 256 and 128. A comma
            // list of dimensions here raises NumberFormatException.
            int numberOfValues = Integer.parseInt(str.substring(openBracketPos + 1, closeBracketPos).trim());
            str = str.substring(closeBracketPos + 1).trim();
            // The count is checked against the remaining text before the array is allocated.
            BrukerImage.checkNumberOfValues(numberOfValues, str);
            int[] values = new int[numberOfValues];
            for (int j = 0; j < numberOfValues; j++)
            {
               int i = 0;
               // Each value must be followed by whitespace; a last value at the very end of the
               // text is rejected.
               while (Character.isWhitespace(str.charAt(i)) == false)
               {
                  i++;
                  if (i >= str.length())
                     throw new ParseException("could not parse " + numberOfValues + " values", 0);
               }
               values[j] = Integer.parseInt(str.substring(0, i));
               if (i >= 0)
                  str = str.substring(i).trim();
            }

            return values;
         }
      }

      throw new ParseException("key " + key + " not found", 0);
   } // parseIntArrayParam()


   /**
    * Look up the given key in the given text and return the value.
    * Will only work if the key occurs only once in the text.
    * Looks for lines beginning with "##$" and the <code>key</code> {@link String}, followed
    * by a '()' pair.
    * Inside this pair is a comma-separated list of dimensions. So, for a simple list we'll get <code>(1)</code>.
    * Finally, tries to parse the float array.
    * For example, would read <code>44.2 71.9</code> from "<code>##$RECO_map_slope=( 2 ) 4.420e+01 7.190e+01</code>"
    *
    * @param text the text to parse.
    * @param key  a float array parameter key to lookup.
    * @return the float array parameter.
    * @throws ParseException if the parameter could not be parsed.
    */
   private static float[] parseFloatArrayParam(final String text,
                                               String key)
      throws ParseException
   {
      if (text != null && key != null)
      {
         key = PARAM_PREFIX + key;
         int pos = text.indexOf(key);
         if (pos >= 0)
         {
            String str = text.substring(pos + key.length());
            int openBracketPos = str.indexOf("(");
            int closeBracketPos = str.indexOf(")");

            // The dimensions are multiplied to give the value count, so "( 3, 2 )" means 6 values
            // read in order.
            String sizes = str.substring(openBracketPos + 1, closeBracketPos).trim();
            String[] sizeStrings = sizes.split(",");
            int numberOfValues = 1;
            for (String sizeString : sizeStrings)
            {
               try
               {
                  // multiplyExact turns an overflowing product into a ParseException instead of a
                  // wrapped count.
                  numberOfValues = Math.multiplyExact(numberOfValues, Integer.parseInt(sizeString.trim()));
               }
               catch (NumberFormatException e)
               {
                  throw new ParseException("could not parse number of values from " + sizes + "(" + e.getMessage() + ")", 0);
               }
               catch (ArithmeticException e)
               {
                  throw new ParseException("invalid number of values from " + sizes, 0);
               }
            }

            str = str.substring(closeBracketPos + 1).trim();
            BrukerImage.checkNumberOfValues(numberOfValues, str);
            float[] values = new float[numberOfValues];
            for (int j = 0; j < numberOfValues; j++)
            {
               int i = 0;
               while (Character.isWhitespace(str.charAt(i)) == false)
               {
                  i++;
                  if (i >= str.length())
                     throw new ParseException("could not parse " + numberOfValues + " values", 0);
               }
               values[j] = Float.parseFloat(str.substring(0, i));
               if (i >= 0)
                  str = str.substring(i).trim();
            }

            return values;
         }
      }

      throw new ParseException("key " + key + " not found", 0);
   } // parseFloatArrayParam()


   /**
    * Look up the given key in the given text and return the value.
    * Will only work if the key occurs only once in the text.
    * Looks for lines beginning with "##$" and the <code>key</code> {@link String}, followed immediately by a '='.
    * Tries to parse up to <code>&gt;</code> character including the leading <code>&lt;</code> start delimiter.
    * For example, given <code>key="VisuSubjectName"</code> will read <code>anon</code> from "<code>##$VisuSubjectName=&lt;anon&gt;</code>"
    * <p>
    * Newline and return characters are replaced by spaces.
    *
    * @param text the text to parse.
    * @param key  a string parameter key to lookup.
    * @return the string parameter.
    * @throws ParseException if the parameter could not be parsed.
    */
   private static String parseStringParam(final String text,
                                          String key)
      throws ParseException
   {
      if (text != null && key != null)
      {
         key = PARAM_PREFIX + key + "=";
         int pos = text.indexOf(key);
         if (pos >= 0)
         {
            final String str = text.substring(pos + key.length());
            // The value lies between the first '<' after the key and the next '>'. An empty "<>"
            // fails with ParseException, so a returned string always has at least one character
            // before cleaning.
            final int newPos = str.indexOf("<");
            if (newPos >= 0)
            {
               final String str2 = str.substring(newPos + 1);
               final int newNewPos = str2.indexOf(">");
               if (newNewPos > 0)
                  return BrukerImage.cleanValue(str2.substring(0, newNewPos));
            }
         }
      }

      throw new ParseException("key " + key + " not found", 0);
   } // parseStringParam()


   /**
    * Look up the given key in the given text and return the value.
    * Will only work if the key occurs only once in the text.
    * Looks for lines beginning with "##$" and the <code>key</code> {@link String}, followed by a '()' char pair.
    * Inside this pair is a comma-separated list of dimensions. So, for a simple list we'll get <code>(1)</code>.
    * <p>
    * Following this is a whitespace-separated list of values; the number of values is the
    * product of the dimensions.
    *
    * @param text the text to parse.
    * @param key  a string array parameter key to lookup.
    * @return the string array parameter.
    * @throws ParseException if the parameter could not be parsed.
    */
   private static String[] parseStringArrayParam(final String text,
                                                 String key)
      throws ParseException
   {
      if (text != null && key != null)
      {
         key = PARAM_PREFIX + key;
         int pos = text.indexOf(key);
         if (pos >= 0)
         {
            String str = text.substring(pos + key.length());
            int openBracketPos = str.indexOf("(");
            int closeBracketPos = str.indexOf(")");

            // This uses the same dimension rule as the float arrays. Each value is kept as raw
            // text, without cleaning.
            String sizes = str.substring(openBracketPos + 1, closeBracketPos).trim();
            String[] sizeStrings = sizes.split(",");
            int numberOfValues = 1;
            for (String sizeString : sizeStrings)
            {
               try
               {
                  numberOfValues = Math.multiplyExact(numberOfValues, Integer.parseInt(sizeString.trim()));
               }
               catch (NumberFormatException e)
               {
                  throw new ParseException("could not parse number of values from " + sizes + "(" + e.getMessage() + ")", 0);
               }
               catch (ArithmeticException e)
               {
                  throw new ParseException("invalid number of values from " + sizes, 0);
               }
            }

            str = str.substring(closeBracketPos + 1).trim();
            BrukerImage.checkNumberOfValues(numberOfValues, str);
            String[] values = new String[numberOfValues];
            for (int j = 0; j < numberOfValues; j++)
            {
               int i = 0;
               while (Character.isWhitespace(str.charAt(i)) == false)
               {
                  i++;
                  if (i >= str.length())
                     throw new ParseException("could not parse " + numberOfValues + " values", 0);
               }

               values[j] = str.substring(0, i);

               if (i >= 0)
                  str = str.substring(i).trim();
            }

            return values;
         }
      }

      throw new ParseException("key " + key + " not found", 0);
   } // parseStringArrayParam()


   /**
    * Checks that a declared number of array values is non-negative and could be held in the
    * remaining text, where each value takes at least one character.
    *
    * @param numberOfValues the declared number of values.
    * @param str            the text holding the values.
    * @throws ParseException if the number of values is not possible.
    */
   private static void checkNumberOfValues(final int numberOfValues,
                                           final String str)
      throws ParseException
   {
      // Each value needs at least one character, so a count above the remaining length cannot be
      // met. Rejecting it avoids allocating a huge array from a corrupt count: a count of 1000000
      // with 50 characters left fails here.
      if (numberOfValues < 0 || numberOfValues > str.length())
         throw new ParseException("invalid number of values: " + numberOfValues, 0);
   } // checkNumberOfValues()


   /**
    * Look up the given key in the given text and return the value.
    * Will only work if the key occurs only once in the text.
    * Looks for lines beginning with "##$" and the <code>key</code> {@link String}, followed immediately
    * by a '=' char.
    * Tries to parse the characters up to the next white space or the end of the text.
    * For example, given <code>key="Method"</code> will read <code>FieldMap1_Angio</code> from "<code>##$Method=FieldMap1_Angio</code>"
    * <p>
    * Newline and return characters are replaced by spaces.
    *
    * @param text the text to parse.
    * @param key  a word parameter key to lookup.
    * @return the word parameter.
    * @throws ParseException if the parameter could not be parsed.
    */
   private static String parseWordParam(final String text,
                                        String key)
      throws ParseException
   {
      if (text != null && key != null)
      {
         key = PARAM_PREFIX + key + "=";
         int pos = text.indexOf(key);
         if (pos >= 0)
         {
            String str = text.substring(pos + key.length());
            int i = 0;
            // Unlike the numeric parsers, a word that runs to the end of the text is accepted.
            while (i < str.length() && Character.isWhitespace(str.charAt(i)) == false)
               i++;

            return BrukerImage.cleanValue(str.substring(0, i));
         }
      }

      throw new ParseException("key " + key + " not found", 0);
   } // parseWordParam()


   /**
    * Finds a segment of the given text between the given <code>startKey</code> and <code>stopKey</code> strings.
    * <p>
    * The text returned starts after the last <code>startKey</code> before the <code>stopKey</code>,
    * and includes the <code>stopKey</code>.
    *
    * @param text     the text to parse.
    * @param startKey the delimiter preceding the text to find.
    * @param stopKey  the delimiter terminating the text to find.
    * @return the text.
    * @throws ParseException if the parameter could not be parsed.
    */
   private static String parseTextBetween(final String text,
                                          final String startKey,
                                          final String stopKey)
      throws ParseException
   {
      // Example: with startKey "$$ " and stopKey "reco", a line "$$ study/11/pdata/1/reco" yields
      // "study/11/pdata/1/reco". The stop key stays in the result.
      final int startPos = text.indexOf(startKey);
      if (startPos >= 0)
      {
         final String str = text.substring(startPos + startKey.length());
         final int newPos = str.indexOf(stopKey);
         if (newPos >= 0)
         {
            // The search for the stop key starts at the first start key, and the loop then moves
            // past every later start key. Only the text after the last start key before the stop
            // key is returned.
            String str2 = str.substring(0, newPos + stopKey.length());
            // skip to the text after the last start key
            while (str2.indexOf(startKey) >= 0)
               str2 = str2.substring(str2.indexOf(startKey) + startKey.length());
            return BrukerImage.cleanValue(str2);
         }
      }

      throw new ParseException("text from \"" + startKey + "\" to \"" + stopKey + "\" not found", 0);
   } // parseTextBetween()


   /**
    * Look up the given key in the given text and return the value.
    * Will only work if the key occurs only once in the text.
    * Looks for lines beginning with "set par::" and the <code>key</code> {@link String}, followed immediately
    * by a ' "'.
    * Tries to parse up to the next <code>"</code> character as a 32-bit integer.
    * For example, given <code>key="MECHANICAL.Scan.Connected"</code> will read <code>5</code> from "<code>set par::MECHANICAL.Scan.Connected "5"</code>"
    *
    * @param text the text to parse.
    * @param key  an integer parameter key to lookup.
    * @return the integer parameter.
    * @throws ParseException if the parameter could not be parsed.
    */
   private static int parseSetParInt(final String text,
                                     String key)
      throws ParseException
   {
      if (text != null && key != null)
      {
         // The key must be followed by a space and a double quote. For example, "set
         // par::heartFrames "20"" gives 20.
         key = SET_PAR_PREFIX + key + " \"";
         int pos = text.indexOf(key);
         if (pos >= 0)
         {
            String str = text.substring(pos + key.length());
            int newPos = str.indexOf("\"");
            // Empty quotes fail with ParseException rather than parsing an empty number.
            if (newPos > 0)
               return Integer.parseInt(str.substring(0, newPos));
         }
      }

      throw new ParseException("key " + key + " not found", 0);
   } // parseSetParInt()


   /**
    * Cleans a value String by removing <code>&lt;</code> and <code>&gt;</code> delimiters,
    * replacing <code>newline</code> and <code>return</code> characters by spaces and removing backslashes.
    *
    * @param value the value to clean.
    * @return the cleaned value.
    * @throws NullPointerException if <code>value</code> is null.
    */
   private static String cleanValue(String value)
   {
      // Only one leading '<' and one trailing '>' are removed. Backslashes are removed everywhere
      // in the value, not only before line breaks.
      if (value.charAt(0) == '<')
         value = value.substring(1, value.length());
      if (value.charAt(value.length() - 1) == '>')
         value = value.substring(0, value.length() - 1);

      // replace newline characters, but they are sometimes prefixed with a backslash
      return value.replace('\r', ' ').replace('\n', ' ').replace("\\", "");
   } // cleanValue()


   @Override
   public String getImageTypeName()
   {
      return "Bruker ParaVision";
   }


   @Override
   public String getPatientName()
   {
      // The subject file takes priority. visu_pars is consulted only when there is no subject file
      // at all, not when the subject file lacks the key.
      if (this.subject != null)
      {
         try
         {
            return BrukerImage.parseStringParam(this.subject, BrukerImage.SUBJECT_NAME_STRING);
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            return BrukerImage.parseStringParam(this.visuPars, BrukerImage.VISU_SUBJECT_NAME);
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }

      // As a last resort, the path in the "$$ " header line is used. The reco path is taken when a
      // reco file exists, otherwise the visu_pars path.
      String str = null;
      if (this.reco != null)
      {
         try
         {
            str = BrukerImage.parseTextBetween(this.reco, "$$ ", "reco");
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            str = BrukerImage.parseTextBetween(this.visuPars, "$$ ", "visu_pars");
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }

      // take a guess from the folder path
      if (str != null)
      {
         final File file = new File(str);
         if (file != null)
         {
            final File parentFile = file.getParentFile(); // 1 (for example)
            if (parentFile != null)
            {
               final File resultFile = parentFile.getParentFile(); // pdata
               if (resultFile != null)
               {
                  final File scanFile = resultFile.getParentFile(); // scan folder
                  if (scanFile != null)
                  {
                     final File studyFile = scanFile.getParentFile(); // study folder
                     if (studyFile != null)
                     {
                        // The name is the study folder name up to its last '.'. For example,
                        // "study/mouse12.a1/11/pdata/1/reco" gives "mouse12".
                        final String pathName = studyFile.getName();
                        int pos = pathName.lastIndexOf(".");
                        if (pos >= 0)
                           return pathName.substring(0, pos);
                        else
                           return pathName;
                     }
                  }
               }
            }
         }
      }

      return null;
   } // getPatientName()


   @Override
   public String getPatientID()
   {
      if (this.subject != null)
      {
         try
         {
            return BrukerImage.parseStringParam(this.subject, BrukerImage.SUBJECT_ID);
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            return BrukerImage.parseStringParam(this.visuPars, BrukerImage.VISU_SUBJECT_ID);
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }

      String str = null;
      if (this.reco != null)
      {
         try
         {
            str = BrukerImage.parseTextBetween(this.reco, "$$ ", "reco");
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            str = BrukerImage.parseTextBetween(this.visuPars, "$$ ", "visu_pars");
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }

      // take a guess from the folder path
      if (str != null)
      {
         final File file = new File(str);
         if (file != null)
         {
            final File parentFile = file.getParentFile(); // 1 (for example)
            if (parentFile != null)
            {
               final File resultFile = parentFile.getParentFile(); // pdata
               if (resultFile != null)
               {
                  final File scanFile = resultFile.getParentFile(); // scan folder
                  if (scanFile != null)
                  {
                     final File studyFile = scanFile.getParentFile(); // study folder
                     if (studyFile != null)
                     {
                        final String pathName = studyFile.getName();
                        // The ID is the text after the last '.', so "mouse12.a1" gives "a1". With
                        // no dot, lastIndexOf gives -1, pos is 0, and the whole folder name is
                        // returned.
                        final int pos = pathName.lastIndexOf(".") + 1;
                        if (pos >= 0)
                           return pathName.substring(pos);
                        else
                           return null;
                     }
                  }
               }
            }
         }
      }

      return null;
   } // getPatientID()


   @Override
   public String getAccessionNumber()
   {
      return null;
   }


   @Override
   public Date getPatientDoB()
   {
      final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

      if (this.subject != null)
      {
         try
         {
            final String dateString = BrukerImage.parseStringParam(this.subject, BrukerImage.SUBJECT_DBIRTH);
            // This parse form returns null for text it cannot read instead of throwing. Month
            // names follow the default locale.
            return dateFormat.parse(dateString, new ParsePosition(0));
         }
         catch (ParseException e)
         {
            // do nothing
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            final String dateString = BrukerImage.parseStringParam(this.visuPars, BrukerImage.VISU_SUBJECT_BIRTH_DATE);
            return dateFormat.parse(dateString, new ParsePosition(0));
         }
         catch (ParseException e)
         {
            // do nothing
         }
      }

      return null;
   } // getPatientDoB()


   @Override
   public PatientSex getPatientSex()
   {
      String str = null;

      if (this.subject != null)
      {
         try
         {
            str = BrukerImage.parseWordParam(this.subject, BrukerImage.SUBJECT_SEX);
         }
         catch (ParseException e)
         {
            // do nothing
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            str = BrukerImage.parseWordParam(this.visuPars, BrukerImage.VISU_SUBJECT_SEX);
         }
         catch (ParseException e)
         {
            // do nothing
         }
      }

      if (str != null)
      {
         str = str.trim();
         // Any other value, or no value, gives OTHER.
         if (str.equalsIgnoreCase("male"))
            return PatientSex.MALE;
         else if (str.equalsIgnoreCase("female"))
            return PatientSex.FEMALE;
      }
      return PatientSex.OTHER;
   } // getPatientSex()


   @Override
   public Uid getStudyInstanceUID()
   {
      String uid = null;
      if (this.subject != null)
      {
         try
         {
            uid = BrukerImage.parseStringParam(this.subject, BrukerImage.SUBJECT_STUDY_INSTANCE_UID);
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            uid = BrukerImage.parseStringParam(this.visuPars, BrukerImage.VISU_STUDY_UID);
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }

      if (uid != null)
         return Uid.parse(uid, "Study Instance UID", true);
      else
         return new Uid("Study Instance UID");
   } // getStudyInstanceUID()


   @Override
   public String getStudyID()
   {
      StringBuilder studyID = new StringBuilder();
      if (this.subject != null)
      {
         try
         {
            // Example: study number 3 with study name "brain" gives "3_brain". With neither a
            // subject nor a visu_pars file, the patient ID starts the string.
            studyID.append(Long.toString(BrukerImage.parseLongParam(this.subject,
                                                                    BrukerImage.SUBJECT_STUDY_NR)));
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            studyID.append(Long.toString(BrukerImage.parseLongParam(this.visuPars,
                                                                    BrukerImage.VISU_STUDY_NUMBER)));
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else
         studyID.append(this.getPatientID());

      if (this.subject != null)
      {
         try
         {
            studyID.append('_' + BrukerImage.parseStringParam(this.subject, BrukerImage.SUBJECT_STUDY_NAME));
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            studyID.append('_' + BrukerImage.parseStringParam(this.visuPars, BrukerImage.VISU_STUDY_DESCRIPTION));
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }

      // When nothing was found the ID is "1", so it is never empty.
      if (studyID.length() == 0)
         studyID.append('1');

      return studyID.toString();
   } // getStudyID()


   @Override
   public Uid getSeriesInstanceUID()
   {
      String uid = null;

      try
      {
         // With no id file the text is null, the parse throws ParseException, and a new UID is
         // made.
         uid = BrukerImage.parseStringParam(this.id, BrukerImage.DATASET_KEY);
         return Uid.parse(uid, "Series Instance UID", true);
      }
      catch (ParseException e2)
      {
         return new Uid("Series Instance UID");
      }
   } // getSeriesInstanceUID()


   @Override
   public Integer getSeriesNumber()
   {
      // search the reco file, if it exists, to get the path
      String path = null;
      if (this.reco != null)
      {
         try
         {
            path = BrukerImage.parseTextBetween(this.reco, "$$ ", "reco");
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            path = BrukerImage.parseTextBetween(this.visuPars, "$$ ", "visu_pars");
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }

      if (path != null)
      {
         try
         {
            final File file = new File(path);
            if (file != null)
            {
               final File folder = file.getParentFile();
               if (folder != null)
               {
                  final File resultFolder = folder.getParentFile();
                  if (resultFolder != null)
                  {
                     final File scanFolder = resultFolder.getParentFile();
                     // The scan folder name must be a number. For example, "study/11/pdata/1/reco"
                     // gives 11; otherwise the series number is 1.
                     if (scanFolder != null)
                        return Integer.parseInt(scanFolder.getName());
                  }
               }
            }
         }
         catch (NumberFormatException ignored) {}
      }
      else if (this.visuPars != null)
      {
         try
         {

            // VisuSeriesNumber is read only when no header path could be found at all.
            return Integer.parseInt(BrukerImage.parseWordParam(this.visuPars, BrukerImage.VISU_SERIES_NUMBER));
         }
         catch (ParseException e)
         {
            // do nothing, accept
         }
      }

      // return 1 otherwise
      return 1;
   } // getSeriesNumber()


   @Override
   public String getSeriesDescription()
   {
      String protocolName = this.getPulseSequence();

      if (this.acqp != null)
      {
         try
         {
            final String acqProtocolName = BrukerImage.parseStringParam(this.acqp, BrukerImage.ACQ_PROTOCOL_NAME);
            // Example: pulse sequence "RARE" with protocol name "T2" gives "RARE_T2".
            if (acqProtocolName != null && acqProtocolName.length() > 0)
               protocolName += '_' + acqProtocolName;
         }
         catch (ParseException e)
         {
            // do nothing, just accept
         }
      }

      return protocolName;
   } // getSeriesDescription()


   @Override
   public int getAcquisitionNumber()
   {
      // search the reco file, if it exists, to get the path
      String path = null;
      if (this.reco != null)
      {
         try
         {
            path = BrukerImage.parseTextBetween(this.reco, "$$ ", "reco");
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            path = BrukerImage.parseTextBetween(this.visuPars, "$$ ", "visu_pars");
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }

      if (path != null)
      {
         final File file = new File(path);
         if (file != null)
         {
            final File folder = file.getParentFile();
            if (folder != null)
            {
               try
               {
                  // This is the processed-data folder number; "study/11/pdata/1/reco" gives 1.
                  return Integer.parseInt(folder.getName());
               }
               catch (NumberFormatException ignored) {}
            }
         }
      }

      // return 1 otherwise
      return 1;
   } // getAcquisitionNumber()


   @Override
   public Modality getModality()
   {
      return Modality.MAGNETIC_RESONANCE;
   }


   @Override
   public BodyPart getBodyPart()
   {
      return null;
   }


   @Override
   public Laterality getLaterality()
   {
      return Laterality.BOTH;
   }


   @Override
   public int getTemporalPosition(int imageNumber)
   {
      // Images are ordered with slices varying fastest, so with 10 slices image 23 is at temporal
      // position 2.
      return imageNumber / this.getNSlices();
   } // getTemporalPosition()


   @Override
   public long getImageNumber()
   {
      return this.getAcquisitionNumber();
   }


   @Override
   public String getPulseSequence()
   {
      if (this.method != null)
      {
         try
         {
            return BrukerImage.parseWordParam(this.method, METHOD_KEY);
         }
         catch (ParseException e)
         {
            // do nothing, use ACQ_METHOD below
         }
      }

      if (this.acqp != null)
      {
         try
         {
            // ACQ_method is read only when the method file is missing or lacks a Method entry. A
            // blank value gives "<unknown>".
            final String acqMethod = BrukerImage.parseStringParam(this.acqp, ACQ_METHOD);
            if (acqMethod != null && acqMethod.trim().length() > 0)
               return acqMethod.trim();
            else
               return "<unknown>";
         }
         catch (ParseException e)
         {
            // do nothing, just accept
         }
      }
      return "<unknown>";
   } // getPulseSequence()


   @Override
   public PulseSequencePreferences getScanningSequence()
   {
      if (this.method != null)
      {
         try
         {
            final String methodKey = BrukerImage.parseWordParam(this.method, METHOD_KEY).toUpperCase();
            // The first constant, in declaration order, whose name appears anywhere in the
            // upper-cased method name wins. A short name can therefore match inside a longer
            // method name.
            for (PulseSequencePreferences next : PulseSequencePreferences.values())
            {
               final String nextValue = next.name();
               if (methodKey.indexOf(nextValue) >= 0)
                  return next;
            }
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }

      // SE is returned both when no constant matches and when there is no method file.
      return PulseSequencePreferences.SE;
   } // getScanningSequence()


   @Override
   public SequenceVariant getSequenceVariant()
   {
      return SequenceVariant.NONE;
   }


   @Override
   public Date getStudyDateTime()
   {
      Date dateTime = null;
      // Sources are tried in the order subject, visu_pars, reco. Each is used only when the ones
      // before it are missing entirely.
      if (this.subject != null)
      {
         try
         {
            dateTime = this.parseDate(BrukerImage.parseStringParam(this.subject, BrukerImage.SUBJECT_DATE));
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            dateTime = this.parseDate(BrukerImage.parseStringParam(this.visuPars, BrukerImage.VISU_STUDY_DATE));
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.reco != null)
      {
         try
         {
            dateTime = this.parseDate(BrukerImage.parseStringParam(this.reco, RECO_TIME));
         }
         catch (ParseException ignored) {}
      }

      if (dateTime != null)
      {
         final Calendar c = Calendar.getInstance();
         c.setTime(dateTime);
         // Hour, minute and second are set to zero in the default time zone, so the study time is
         // the start of the study day.
         c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
         dateTime = c.getTime();
      }

      return dateTime;
   } // getStudyDateTime()


   Date parseDate(final String dateStr)
      throws ParseException
   {
      Date date = null;
      SimpleDateFormat sdf = null;
      ParsePosition pos = new ParsePosition(0);
      String processedDateTimeStr = dateStr;

      // first try the "time-first" format
      sdf = new SimpleDateFormat(TIME_FIRST_DATE_FORMAT);
      pos = new ParsePosition(0);
      // The time-first format is tried on the raw string. This parse form returns null instead of
      // throwing, and any text after a match is ignored.
      date = sdf.parse(dateStr, pos);

      // next try ISO format
      if (date == null)
      {
         // Cutting at the first comma drops fractional seconds and anything after them, such as a
         // zone. The rest is read in the default time zone.
         int endPos = processedDateTimeStr.indexOf(',');
         if (endPos > 0) // truncate trailing comma and characters
            processedDateTimeStr = processedDateTimeStr.substring(0, endPos);

         // Every 'T' becomes a space, so date and time parse as separate fields.
         processedDateTimeStr = processedDateTimeStr.replace('T', ' '); // ISO format uses a T as the separator
         sdf = new SimpleDateFormat(ISO_DATE_FORMAT);
         pos = new ParsePosition(0);
         date = sdf.parse(processedDateTimeStr, pos);
      }

      // The error index reported on failure is from the last attempt, which is the ISO one.
      if (date != null)
         return date;

      // if we get here, we have no successful parse, so throw an exception
      throw new ParseException("date/time format not recognised: " + processedDateTimeStr,
                               pos.getErrorIndex());
   } // parseDate()


   @Override
   public Date getSeriesDateTime()
   {
      // ACQ_time from acqp comes first. The visu_pars study date is used only when there is no
      // acqp file. The last fallback is the study date at midnight.
      if (this.acqp != null)
      {
         try
         {
            Date date = this.parseDate(BrukerImage.parseStringParam(this.acqp, BrukerImage.ACQ_TIME));
            if (date != null)
               return date;
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            final Date date = this.parseDate(BrukerImage.parseStringParam(this.visuPars, BrukerImage.VISU_STUDY_DATE));
            if (date != null)
               return date;
         }
         catch (ParseException e)
         {
            // try next, accept
         }
      }

      return this.getStudyDateTime();
   } // getSeriesDateTime()


   @Override
   public Date getAcquisitionDateTime()
   {
      return this.getSeriesDateTime();
   }


   @Override
   public Date getImageDateTime()
   {
      return this.getSeriesDateTime();
   }


   @Override
   public int getNCols()
      throws InvalidImageException
   {
      if (this.nCols == null)
      {
         try
         {
            // Example: RECO_size 256 128 with transposition 1 gives 128 columns and 256 rows; with
            // transposition 0 it gives 256 columns.
            if (this.reco != null)
            {
               final int[] recoSizeArray = BrukerImage.parseIntArrayParam(this.reco, RECO_SIZE);
               if (recoSizeArray.length < 2)
                  throw new InvalidImageException("not image data");

               // also check the image directions (needed to swap rows and columns)
               final int[] imageDirections = BrukerImage.parseIntArrayParam(this.reco, RECO_TRANSPOSITION);
               // When the in-plane sizes differ, every transposition entry must match the first,
               // or the matrix sizes would disagree between images. With square images the check
               // is skipped.
               if (recoSizeArray[0] != recoSizeArray[1]) // if equal we can't tell, so don't bother to check
                  for (int i = 1; i < imageDirections.length; i++)
                     if (imageDirections[i] != imageDirections[0])
                        throw new InvalidImageException("mixed image matrix sizes in Bruker image");

               if (imageDirections[0] == 1) // transposed: rows and columns are swapped
               {
                  if (recoSizeArray.length > 1)
                     this.nCols = recoSizeArray[1];
                  else
                     this.nCols = 1;
               }
               else
                  this.nCols = recoSizeArray[0];
            }
            else if (this.visuPars != null)
            {
               final int[] coreSizeArray = BrukerImage.parseIntArrayParam(this.visuPars, VISU_CORE_SIZE);
               if (coreSizeArray.length < 2)
                  throw new InvalidImageException("not image data");

               // VisuCoreSize is used as given, with no transposition applied.
               this.nCols = coreSizeArray[0];
            }
            else
               throw new InvalidImageException("couldn't find number of columns");
         }
         catch (ParseException e)
         {
            throw new InvalidImageException("couldn't find number of columns: " + e.getMessage());
         }
         catch (NumberFormatException e)
         {
            throw new InvalidImageException("couldn't find number of columns: " + e.getMessage());
         }
      }

      return this.nCols;
   } // getNCols()


   @Override
   public int getNRows()
      throws InvalidImageException
   {
      if (this.nRows == null)
      {
         try
         {
            if (this.reco != null)
            {
               final int[] recoSizeArray = BrukerImage.parseIntArrayParam(this.reco, RECO_SIZE);
               if (recoSizeArray.length < 2)
                  throw new InvalidImageException("not image data");

               // also check the image directions (needed to swap rows and columns)
               final int[] imageDirections = BrukerImage.parseIntArrayParam(this.reco, RECO_TRANSPOSITION);
               if (recoSizeArray[0] != recoSizeArray[1]) // if equal we can't tell, so don't bother to check
                  for (int i = 1; i < imageDirections.length; i++)
                     if (imageDirections[i] != imageDirections[0])
                        throw new InvalidImageException("mixed image matrix sizes in Bruker image");

               // This mirrors getNCols: transposition 1 takes rows from the first size entry.
               if (imageDirections[0] == 1) // transposed: rows and columns are swapped
                  this.nRows = recoSizeArray[0];
               else if (recoSizeArray.length > 1)
                  this.nRows = recoSizeArray[1];
               else
                  this.nRows = 1;
            }
            else if (this.visuPars != null)
            {
               final int[] coreSizeArray = BrukerImage.parseIntArrayParam(this.visuPars, VISU_CORE_SIZE);
               if (coreSizeArray.length < 2)
                  throw new InvalidImageException("not image data");

               this.nRows = coreSizeArray[1];
            }
            else
               throw new InvalidImageException("couldn't find number of rows");
         }
         catch (ParseException e)
         {
            throw new InvalidImageException("couldn't find number of rows: " + e.getMessage());
         }
         catch (NumberFormatException e)
         {
            throw new InvalidImageException("couldn't find number of rows: " + e.getMessage());
         }
      }

      return this.nRows;
   } // getNRows()


   @Override
   public int getNSlices()
   {
      if (this.nSlices == null) // calculate from reco if we can
      {
         if (this.reco != null)
         {
            try
            {
               // A third RECO_size entry gives the slice count directly.
               final int[] recoSizeArray = BrukerImage.parseIntArrayParam(this.reco, RECO_SIZE);
               if (recoSizeArray != null)
                  if (recoSizeArray.length > 2)
                     this.nSlices = recoSizeArray[2];
            }
            catch (ParseException | NumberFormatException e)
            {
               // do nothing, we just use a null value and deal with below
            }
         }

         if (this.nSlices == null) // still null?
         {
            // try to interrogate the PVM_SPackArrNSlices array in the method file:
            if (this.method != null)
            {
               try
               {
                  // The slices of all slice packs are summed. For example, packs of 5, 5 and 4
                  // give 14.
                  final int[] nSliceArray = BrukerImage.parseIntArrayParam(this.method, PVM_SPACK_ARR_NSLICES);
                  if (nSliceArray != null && nSliceArray.length > 0)
                  {
                     int nSlices = 0;
                     for (int next : nSliceArray)
                     {
                        nSlices += next;
                     }
                     this.nSlices = nSlices;
                  }
               }
               catch (ParseException | NumberFormatException e)
               {
                  // accept defaults and continue
               }
            }
         } // end of checking method file

         if (this.nSlices == null) // still null
         {
            // try to interrogate the ACQ_slice_angle array in the acqp file:
            if (this.acqp != null)
            {
               try
               {
                  // Only the number of slice angles is used, one per slice; the angle values are
                  // ignored.
                  final float[] nSliceArray = BrukerImage.parseFloatArrayParam(this.acqp, ACQ_SLICE_ANGLE);
                  if (nSliceArray != null && nSliceArray.length > 0)
                     this.nSlices = nSliceArray.length;
               }
               catch (ParseException | NumberFormatException e)
               {
                  // accept defaults and continue
               }
            }
         } // end of checking acqp file

         if (this.nSlices == null) // still null
         {
            // A visu_pars file alone gives one slice, as does the final fallback below.
            if (this.visuPars != null)
               this.nSlices = 1;
         }
         if (this.nSlices == null)
            this.nSlices = 1; // in desperation!
      }

      return this.nSlices;
   } // getNSlices()


   @Override
   public int getNFrames()
      throws InvalidImageException
   {
      if (this.nFrames == null) // not yet cached
      {
         // The size uses the stored word type, not the rescaled pixel type, because the file holds
         // raw words.
         final int wordSize = this.getWordType().getBitsPerPixel() / Byte.SIZE;
         // The image count comes first from the file size. For example, a 2097152-byte file of
         // 16-bit words with 128x128 images gives 2097152 / (2 * 16384) = 64 images. Integer
         // division drops any trailing partial image.
         int nFrames = (int) (this.file.length() / (wordSize * this.getNCols() * this.getNRows()));

         // need to divide the number of frames by 2 if complex
         final PixelDataType pdt = this.getPixelDataType();
         // complex data holds both real and imaginary parts
         if (pdt.isComplex() && nFrames > 1)
            nFrames /= 2;


         // parse frame groups from visu pars
         final FrameGroup[] frameGroups = FrameGroup.parseFrameGroups(this.visuPars);
         // When visu_pars has an FG_SLICE group, the image count is divided by that group's
         // dimension. For example, 64 images with a 16-slice group give 4 frames. If several
         // FG_SLICE groups exist, the last one wins.
         if (frameGroups != null)
         {
            // take number of frames from the FG_SLICE group, if it exists
            for (FrameGroup frameGroup : frameGroups)
               if (frameGroup.type == FrameGroupType.FG_SLICE)
                  this.nFrames = nFrames / frameGroup.dimension;
         }

         // Heart frames from the IntraGate info are tried only when no slice group gave a value. A
         // missing IntraGate file makes the parse fail, and the step is skipped.
         if (this.nFrames == null)
         {
            try
            {
               this.nFrames = BrukerImage.parseSetParInt(this.intraGateInfo, BrukerImage.HEART_FRAMES);
            }
            catch (ParseException ignored) {}
         }
         // NECHOES is clamped to the range 1 to the image count before it is checked against the
         // slice count below.
         if (this.nFrames == null)
         {
            try
            {
               this.nFrames = BrukerImage.parseIntParam(this.acqp, NECHOES);

               // values <1 are replaced by 1
               if (this.nFrames < 1)
                  this.nFrames = 1;

               // check the number of frames we got is sensible and doesn't
               // exceed the number of images
               if (this.nFrames > nFrames)
                  this.nFrames = nFrames;
            }
            catch (NumberFormatException | ParseException ignored) {}
         }

         // fall back to calculated value of nFrames
         if (this.nFrames == null || this.nFrames * this.getNSlices() != nFrames)
            this.nFrames = nFrames / this.getNSlices();

         // Any candidate whose product with the slice count differs from the image count has
         // already been replaced by images / slices. This check therefore fails only when the
         // image count is not a multiple of the slice count, for example 64 images over 10 slices.
         if (this.nFrames * this.getNSlices() != nFrames)
            throw new InvalidImageException("inconsistent number of image slices/frames");
      }

      return this.nFrames;
   } // getNFrames()


   @Override
   public float getPixelXSize()
      throws ParameterNotSetException
   {
      return this.getPixelSpacing()[0];
   }


   @Override
   public float getPixelYSize()
      throws ParameterNotSetException
   {
      return this.getPixelSpacing()[1];
   }


   @Override
   public float getPixelZSize()
      throws ParameterNotSetException
   {
      return this.getPixelSpacing()[2];
   }


   @Override
   public Float getSliceThickness()
   {
      float sliceThickness = 0;
      if (this.method != null)
      {
         try
         {
            // Sources are tried in the order method, visu_pars frame thickness, acqp. A zero or
            // negative value counts as missing.
            sliceThickness = BrukerImage.parseFloatParam(this.method, PVM_SLICE_THICK);
            if (sliceThickness > 0)
               return sliceThickness;
         }
         catch (ParseException | NumberFormatException e)
         {
            // accept defaults and try next
         }
      }

      if (this.visuPars != null)
      {
         try
         {
            sliceThickness = BrukerImage.parseFloatArrayParam(this.visuPars, VISU_CORE_FRAME_THICKNESS)[0];
            if (sliceThickness > 0)
               return sliceThickness;
         }
         catch (ParseException | NumberFormatException e)
         {
            // accept defaults and try next
         }
      }

      if (this.acqp != null)
      {
         try
         {
            sliceThickness = BrukerImage.parseFloatParam(this.acqp, ACQ_SLICE_THICK);
            if (sliceThickness > 0)
               return sliceThickness;
         }
         catch (ParseException | NumberFormatException e)
         {
            // accept defaults and continue
         }
      }

      return null;
   } // getSliceThickness()


   @Override
   public float getTimeBetweenFrames()
      throws ParameterNotSetException
   {
      try // try method file time for movie frames first
      {
         final float timeForMovieFrames = BrukerImage.parseFloatParam(this.method, BrukerImage.TIME_FOR_MOVIE_FRAMES);
         // Example: TimeForMovieFrames of 400 ms over 20 frames gives 20 ms, returned as 0.02 s. A
         // non-positive result or a missing method file moves on to the heart rate.
         final float timeBetweenFrames = timeForMovieFrames / this.getNFrames();
         if (timeBetweenFrames > 0)
            return timeBetweenFrames / 1000; //convert to secs
      }
      catch (ParseException | InvalidImageException ignored) {}

      try // try intragate file for heart rate next
      {
         final int heartRate = BrukerImage.parseSetParInt(this.intraGateInfo, BrukerImage.HEART_RATE);
         // Example: 600 beats per minute over 10 frames gives 60 / 600 / 10 = 0.01 s per frame.
         if (heartRate > 0) // beats per minute
            return 60.0F / heartRate / this.getNFrames();
      }
      catch (ParseException | InvalidImageException ignored) {}

      throw new ParameterNotSetException("time between frames not specified");
   } // getTimeBetweenFrames()


   @Override
   public Float getScanTR()
   {
      if (this.method != null)
      {
         try
         {
            // The value is read in milliseconds and returned in seconds, so 2500 gives 2.5.
            final float tr = BrukerImage.parseFloatParam(this.method, PVM_REPETITION_TIME);
            return tr / 1000.0F;
         }
         catch (ParseException | NumberFormatException e)
         {
            // acccept defaults and continue
         }
      }

      return null;
   } // getScanTR()


   @Override
   public Float getScanTI()
   {
      if (this.acqp != null) // try to get a value from acqp
      {
         try
         {
            // The inversion time is converted from milliseconds to seconds, like TR and TE.
            final float ti = BrukerImage.parseFloatParam(this.acqp, ACQ_INVERSION_TIME);
            return ti / 1000.0F;
         }
         catch (ParseException | NumberFormatException e)
         {
            // accept defaults and continue
         }
      }

      return null;
   } // getScanTI()


   @Override
   public Float getScanTE(int sliceIndex)
   {
      if (this.method != null)
      {
         try
         {
            final float te = BrukerImage.parseFloatParam(this.method, PVM_ECHO_TIME);
            return te / 1000; // ms to secs
         }
         catch (ParseException | NumberFormatException e)
         {
            // accept defaults and continue
         }
      }

      return null;
   } // getScanTE()


   @Override
   public Float getFlipAngle(int sliceIndex)
   {
      if (this.acqp != null)
      {
         try
         {
            return BrukerImage.parseFloatParam(this.acqp, ACQ_FLIP_ANGLE);
         }
         catch (ParseException | NumberFormatException e)
         {
            // accept defaults and continue
         }
      }

      return null;
   } // getFlipAngle()


   int getEchoTrainLength()
   {
      if (this.acqp != null)
      {
         try
         {
            return BrukerImage.parseIntParam(this.visuPars, BrukerImage.VISU_ACQ_ECHO_TRAIN_LENGTH);
         }
         catch (ParseException | NumberFormatException e)
         {
            // accept defaults and continue
         }
      }

      return 1;
   } // getEchoTrainLength()


   /**
    * Helper function which gets the number of diffusion experiments run in the current acquisition.
    *
    * @return the number of diffusion experiments or <code>null</code> if this information is unavailable.
    */
   private Integer getDiffExpCount()
   {
      if (this.method != null)
      {
         try
         {
            return (int) BrukerImage.parseLongParam(this.method, PVM_DW_NDIFF_EXP);
         }
         catch (ParseException | NumberFormatException e)
         {
            // don't worry, just return null below
         }
      }

      return null;
   } // getDiffExpCount()


   @Override
   public Float getSliceDWbValue(int imageNumber)
   {
      final Integer diffExpCount = this.getDiffExpCount();
      if (diffExpCount != null) // try to populate b-value from PVM_DwBvalEach
      {
         try
         {
            // imageNumber / nSlices is the frame index, which selects the diffusion entry. With
            // fewer entries than frames the index wraps, so 5 b-values and frame 7 give entry 2.
            int sliceIndex = imageNumber / this.getNSlices(); // get slice index
            final float[] bValues = BrukerImage.parseFloatArrayParam(this.method, PVM_DW_BVAL_EACH);
            if (bValues != null && bValues.length > 0)
            {
               final int nBValues = bValues.length;
               // slice index is modulo nBValues in unlikely case that nBValues < # slices
               while (sliceIndex >= nBValues)
                  sliceIndex -= nBValues;
               // Entry 0 gives null, so the first b-value is never returned.
               if (sliceIndex > 0)
                  return bValues[sliceIndex];
            }
         }
         catch (ParseException e)
         {
            // accept defaults and continue
         }
      }

      return null;
   } // getSliceDWbValue()


   @Override
   public Vector3f getSliceDWGradientVector(int imageNumber)
   {
      final Integer diffExpCount = this.getDiffExpCount();
      if (diffExpCount != null)
      {
         try
         {
            int sliceIndex = imageNumber / this.getNSlices(); // get slice index
            final float[] gradientVectors = BrukerImage.parseFloatArrayParam(this.method, PVM_DW_GRAD_VEC);
            if (gradientVectors != null && gradientVectors.length > 0)
            {
               // Each direction has three components, so entry 2 reads elements 6, 7 and 8.
               final int nGradientVectors = gradientVectors.length / 3;
               // slice index is modulo nGradientVectors in unlikely case that nGradientVectors < # slices
               while (sliceIndex >= nGradientVectors)
                  sliceIndex -= nGradientVectors;
               if (sliceIndex > 0)
               {
                  final float x = gradientVectors[3 * sliceIndex + 0];
                  final float y = gradientVectors[3 * sliceIndex + 1];
                  final float z = gradientVectors[3 * sliceIndex + 2];
                  return new Vector3f(x, y, z);
               }
            }
         }
         catch (ParseException e)
         {
            // accept defaults and continue
         }
      }
      return null;
   } // getSliceDWGradientVector()


   @Override
   public float[] getSliceDWBMatrix(int imageNumber)
   {
      final Integer diffExpCount = this.getDiffExpCount();
      if (diffExpCount != null)
      {
         try
         {
            int sliceIndex = imageNumber / this.getNSlices(); // get slice index
            final float[] bMatrices = BrukerImage.parseFloatArrayParam(this.method, PVM_DW_BMAT);
            if (bMatrices != null && bMatrices.length > 0)
            {
               // Each b-matrix is 9 values in row order. The upper triangle is taken from offsets
               // 0, 1, 2, 4, 5 and 8, so entry 1 reads elements 9, 10, 11, 13, 14 and 17.
               final int nBMatrices = bMatrices.length / 9;
               // slice index is modulo nBMatrices in unlikely case that nBMatrices < # slices
               while (sliceIndex >= nBMatrices)
                  sliceIndex -= nBMatrices;
               if (sliceIndex > 0)
               {
                  // BMAT gives the entire 3x3 matrix, where only 6 elements are returned.
                  final float b11 = bMatrices[9 * sliceIndex + 0];
                  final float b12 = bMatrices[9 * sliceIndex + 1];
                  final float b13 = bMatrices[9 * sliceIndex + 2];
                  // skip b21 as it's a duplicate of b12
                  final float b22 = bMatrices[9 * sliceIndex + 4];
                  final float b23 = bMatrices[9 * sliceIndex + 5];
                  // skip b31 and b32 as they are duplicates of b13 and b23
                  final float b33 = bMatrices[9 * sliceIndex + 8];
                  return new float[]{b11, b12, b13, b22, b23, b33};
               }
            }
         }
         catch (ParseException e)
         {
            // accept defaults and continue
         }
      }
      return null;
   } // getSliceDWBMatrix()


   public Float getTriggerTime(int imageNumber)
   {
      final int sliceIndex = imageNumber / this.getNSlices(); // get slice index
      float triggerTime = 0;

      try
      {
         triggerTime = BrukerImage.parseFloatParam(this.method, PVM_TRIGGER_DELAY);
      }
      catch (ParseException ignored) {}

      try
      {
         // Example: a trigger delay of 5 ms, frame 3 and 0.02 s between frames give 5 + 3 * 20 =
         // 65 ms. A missing delay counts as 0.
         return triggerTime + sliceIndex * this.getTimeBetweenFrames() * 1000; // convert to ms
      }
      catch (ParameterNotSetException ignored) {}

      return null;
   } // getTriggerTime()


   @Override
   public ColourMapping getNativeColourMapping()
   {
      return ColourMapping.MONOCHROME2;
   }


   @Override
   public Uid getFrameOfReferenceUID()
   {
      return null;
   }


   @Override
   public Point3f getImagePositionPatient(int imageNumber)
   {
      final Vector3f[] orientation = this.getImageOrientationPatient(imageNumber);

      final Point3f ipPatient = new Point3f();
      try
      {
         final int nSlices = this.getNSlices();
         // The image number is reduced modulo the slice count, so with 10 slices image 23 sits at
         // slice 3.
         while (imageNumber >= nSlices)
            imageNumber = imageNumber - nSlices;

         // place the position relative to the centre of the slice stack:
         ipPatient.set(0.0F, 0.0F, 0.0F); // centre of slice stack
         // This places the first pixel half the image width back from the stack centre. For
         // example, 128 columns of 0.2 mm give -0.2 * 127 / 2 = -12.7 along the row direction.
         orientation[0].scale(-this.getPixelXSize() * (this.getNCols() - 1) / 2);
         ipPatient.add(orientation[0]);
         orientation[1].scale(-this.getPixelYSize() * (this.getNRows() - 1) / 2);
         ipPatient.add(orientation[1]);
         // Slices are spread evenly about the centre. With 5 slices, image 0 is 2 spacings below
         // it and image 4 is 2 spacings above.
         orientation[2].scale(this.getPixelZSize() * ((-1 * (nSlices - 1) / 2.0F) + (float) imageNumber));
         ipPatient.add(orientation[2]);
      }
      catch (ParameterNotSetException | InvalidImageException e)
      {
         // do nothing, return what we have and trust the calling class to catch any exceptional values
      }

      // If a size or spacing is missing, the position built so far is returned, and the origin if
      // nothing was added.
      return ipPatient;
   } // getImagePositionPatient()


   @Override
   public Vector3f[] getImageOrientationPatient(int imageNumber)
   {
      MostLikePlane mostLikePlane = MostLikePlane.AXIAL;

      if (this.method != null)
      {
         int[] nSlices = null;
         try
         {
            nSlices = BrukerImage.parseIntArrayParam(this.method, PVM_SPACK_ARR_NSLICES);
         }
         catch (ParseException e)
         {
            // do nothing
         }

         // which slice pack is this in?
         int packNumber = 0;
         if (nSlices != null)
         {
            int totalNSlices = 0;
            // The loop stops one short of the end so the last pack takes every remaining image.
            // With packs of 3, 4 and 2, image 5 is in pack 1 and image 9 in pack 2.
            for (; packNumber < nSlices.length - 1; packNumber++) // the last pack takes any remaining images
            {
               totalNSlices += nSlices[packNumber];
               if (imageNumber < totalNSlices)
                  break;
            }
         }

         try
         {
            final String[] orientations = BrukerImage.parseStringArrayParam(this.method, PVM_SPACK_ARR_SLICE_ORIENT);

            // we pick the matching orientation from the array
            // if they're the same, or we just choose the first
            final String orientation;
            // A single orientation applies to every pack, and a pack beyond the array uses the
            // first entry.
            if (orientations.length == 1 || packNumber >= orientations.length)
               orientation = orientations[0];
            else
               orientation = orientations[packNumber];
            try
            {
               // An unknown orientation name keeps the axial default.
               mostLikePlane = MostLikePlane.getInstance(orientation);
            }
            catch (InvalidArgumentException e)
            {
               // do nothing
            }
         }
         catch (ParseException e)
         {
            // do nothing, we take the default above
         }
      }

      return mostLikePlane.getImageOrientationPatient();
   } // getImageOrientationPatient()


   @Override
   public float[] getPixelSpacing()
      throws ParameterNotSetException
   {
      // Spacing is worked out once and cached in x, y, z order. Later calls do not re-read the
      // files.
      if (this.pixelSpacing == null)
      {
         // look up slice thickness, or default to 1.0
         Float sliceThickness = this.getSliceThickness();
         if (sliceThickness == null)
            sliceThickness = 1.0F;

         // if there's a reco file we can find out the transposition of the image using the RECO_transposition array,
         // otherwise we zero it
         int[] transposition = {0, 0, 0};
         if (this.reco != null)
         {
            try
            {
               // we also need to find the image directions (to re-order rows and columns)
               transposition = BrukerImage.parseIntArrayParam(this.reco, RECO_TRANSPOSITION);
            }
            catch (ParseException ignored) {}
         }

         // first try to find pixel spacings from the FOV parameter:
         try
         {
            float[] fov = null;
            if (this.reco != null)
               fov = BrukerImage.parseFloatArrayParam(this.reco, RECO_FOV);
            else if (this.visuPars != null)
            {
               fov = BrukerImage.parseFloatArrayParam(this.visuPars, VISU_CORE_EXTENT);
               // VisuCoreExtent is divided by 10 here and multiplied by 10 below, so its values
               // are divided by the matrix size unscaled.
               if (fov != null)
                  // scale to the units of RECO_fov
                  for (int i = 0; i < fov.length; i++)
                     fov[i] = fov[i] / 10;
            }

            if (fov == null)
               throw new ParameterNotSetException("field of view does not have expected 2 or 3 values");
            if (fov.length == 3)
            {
               // Spacing is the field of view times 10 over the matrix size. For example, RECO_fov
               // 2.56 over 128 columns gives 0.2. With transposition 1 the first two field-of-view
               // entries are swapped.
               if (transposition[0] == 1)
                  // take the order of ro, pe, slicePack and swap ro and pe
                  this.pixelSpacing = new float[]{10 * fov[1] / this.getNCols(), 10 * fov[0] / this.getNRows(), 10 * fov[2] / this.getNSlices()};
               else
                  this.pixelSpacing = new float[]{10 * fov[0] / this.getNCols(), 10 * fov[1] / this.getNRows(), 10 * fov[2] / this.getNSlices()};
            }
            else if (fov.length == 2) // yup this can happen on some images ...
            {
               // A 2-D field of view takes the slice thickness, or 1.0 when none is known, as z
               // spacing.
               if (transposition[0] == 1)
                  this.pixelSpacing = new float[]{10 * fov[1] / this.getNCols(), 10 * fov[0] / this.getNRows(), sliceThickness};
               else
                  this.pixelSpacing = new float[]{10 * fov[0] / this.getNCols(), 10 * fov[1] / this.getNRows(), sliceThickness};
            }
         }
         catch (InvalidImageException | ParseException | NumberFormatException e)
         {
            // do nothing, just continue searching
         }
         // if that didn't work, use the cell size to get pixel size: PVM_SpatResol
         if (this.pixelSpacing == null)
         {
            // This runs only when the field of view gave nothing. Unlike there, a failure here
            // raises ParameterNotSetException.
            if (this.method != null)
            {
               try
               {
                  final float[] cellSize = BrukerImage.parseFloatArrayParam(this.method, PVM_SPAT_RESOL);
                  if (cellSize.length == 3)
                  {
                     // PVM_SpatResol is already per pixel, so nothing is divided; only the swap
                     // for transposition applies.
                     if (transposition[0] == 1)
                        this.pixelSpacing = new float[]{cellSize[1], cellSize[0], cellSize[2]};
                     else
                        this.pixelSpacing = new float[]{cellSize[0], cellSize[1], cellSize[2]};
                  }
                  else if (cellSize.length == 2) // yup this can happen on some images ...
                  {
                     if (transposition[0] == 1)
                        this.pixelSpacing = new float[]{cellSize[1], cellSize[0], sliceThickness};
                     else
                        this.pixelSpacing = new float[]{cellSize[0], cellSize[1], sliceThickness};
                  }
                  else
                     throw new ParameterNotSetException("PVM_SpatResol does not have expected of length 2 or greater");
               }
               catch (ParseException e)
               {
                  throw new ParameterNotSetException("couldn't find pixel sizes: " + e.getMessage());
               }
               catch (NumberFormatException e)
               {
                  throw new ParameterNotSetException("couldn't find pixel sizes: " + e.getMessage());
               }
            }
         }

         if (this.pixelSpacing == null)
            throw new ParameterNotSetException("couldn't find pixel sizes");
      }

      return this.pixelSpacing;
   } // getPixelSpacing()


   @Override
   public PatientPosition getPatientPosition()
   {
      PatientPosition ppos = null;
      // we might be able to take this from the subject file
      try
      {
         // A position is reported only when SUBJECT_pos_valid is "Yes". Unknown entry and position
         // combinations give null.
         if (this.subject != null && BrukerImage.parseWordParam(this.subject,
                                                                SUBJECT_POS_VALID).equalsIgnoreCase(
            "Yes"))
         {
            final String entry = BrukerImage.parseWordParam(this.subject, SUBJECT_ENTRY);
            final String position = BrukerImage.parseWordParam(this.subject, SUBJECT_POSITION);

            if (entry.equalsIgnoreCase("SUBJ_ENTRY_HeadFirst"))
            {
               if (position.equalsIgnoreCase("SUBJ_POS_Supine"))
                  ppos = PatientPosition.HFS;
               else if (position.equalsIgnoreCase("SUBJ_POS_Prone"))
                  ppos = PatientPosition.HFP;
               else if (position.equalsIgnoreCase("SUBJ_POS_DecubitusLeft"))
                  ppos = PatientPosition.HFDL;
               else if (position.equalsIgnoreCase("SUBJ_POS_DecubitusRight"))
                  ppos = PatientPosition.HFDR;
            }
            else if (entry.equalsIgnoreCase("SUBJ_ENTRY_FeetFirst"))
            {
               if (position.equalsIgnoreCase("SUBJ_POS_Supine"))
                  ppos = PatientPosition.FFS;
               else if (position.equalsIgnoreCase("SUBJ_POS_Prone"))
                  ppos = PatientPosition.FFP;
               else if (position.equalsIgnoreCase("SUBJ_POS_DecubitusLeft"))
                  ppos = PatientPosition.FFDL;
               else if (position.equalsIgnoreCase("SUBJ_POS_DecubitusRight"))
                  ppos = PatientPosition.FFDR;
            }
         }
      }
      catch (ParseException e)
      {
         // do nothing
      }

      return ppos;
   } // getPatientPosition()


   @Override
   public float[] getIntensityRescale()
   {
      // Rescaling is already applied when the pixels are loaded, so identity is reported here.
      return new float[]{1.0f, 0.0f}; // no rescale
   }


   @Override
   public RescaleUnits getRescaleUnits()
   {
      return RescaleUnits.US; // unspecified
   }


   @Override
   public PixelDataType getPixelDataType()
      throws InvalidImageException
   {
      // The type is worked out once and cached. The same cached value decides the array type in
      // loadPixels and the frame count in getNFrames.
      if (this.pixelDataType == null) // not yet cached
      {
         final PixelDataType wordType = this.getWordType();

         // first check for a complex image type
         try
         {
            // A complex RECO_image_type takes priority over both the word type and any slopes.
            // Without a reco file the parse fails, and the word type and slopes decide.
            if (BrukerImage.parseWordParam(this.reco, RECO_IMAGE_TYPE).equalsIgnoreCase(COMPLEX_IMAGE_TYPE))
            {
               this.pixelDataType = PixelDataType.COMPLEX;
               return this.pixelDataType;
            }
         }
         catch (ParseException e)
         {
            // do nothing, we take the word type above and continue below to check if we can reduce it
         }

         // we start with the word type as it's possible that the scale factors change the data type
         final float[] slopes = this.getDataSlopes();
         // the data type can only change if there are slopes
         if (slopes != null && slopes.length > 0)
         {
            for (float slope : slopes)
            {
               // The first slope that differs from 1 decides the type. A slope below 1, for
               // example a reco map slope of 4 inverted to 0.25, yields fractional values, so
               // FLOAT is used.
               if (slope < 1.0F) // float - scale factor used to increase bit-depth
               {
                  this.pixelDataType = PixelDataType.FLOAT;
                  return this.pixelDataType;
               }
               else if (slope > 1.0F) // scale factor used to decrease bit-depth
               {
                  // find the smallest pixel type that will fit
                  final float[] mins = this.getDataMins();
                  final float[] maxes = this.getDataMaxs();
                  // we need both
                  if (mins != null && maxes != null)
                  {
                     // get the range over all the mins and maxes:
                     float min = Float.MAX_VALUE;
                     float max = -Float.MAX_VALUE;
                     for (float minVal : mins)
                     {
                        if (minVal < min)
                           min = minVal;
                     }
                     for (float maxVal : maxes)
                     {
                        if (maxVal > max)
                           max = maxVal;
                     }

                     // now choose the word type that holds the range of values
                     switch (wordType)
                     {
                        case BYTE:
                        case UBYTE:
                        case SHORT:
                        case USHORT:
                        case INT:
                        case UINT:
                           // With a slope above 1, the lowest minimum and the highest maximum over
                           // all images pick the smallest integer type that spans them. For
                           // example, min 0 and max 1000 give USHORT; min -5 and max 200 give
                           // SHORT.
                           if (min >= 0) // we're looking for an unsigned data type
                           {
                              if (max <= 255.0F)
                                 this.pixelDataType = PixelDataType.UBYTE;
                              else if (max <= 65535.0F)
                                 this.pixelDataType = PixelDataType.USHORT;
                              else if (max <= 4.2949673E09F)
                                 this.pixelDataType = PixelDataType.UINT;
                              else
                                 this.pixelDataType = PixelDataType.FLOAT;
                           }
                           else // min < 0 - we'll store in a signed data type
                           {
                              // The signed bounds are the byte, short and int limits; anything
                              // wider goes to FLOAT. The unsigned bounds above are 255, 65535 and
                              // the largest unsigned 32-bit value as a float.
                              if (min >= -128.0F && max <= 127.0F)
                                 this.pixelDataType = PixelDataType.BYTE;
                              else if (min >= -32768.0F && max <= 32767.0F)
                                 this.pixelDataType = PixelDataType.SHORT;
                              else if (min >= -2.1474836E09F && max <= 2.1474836E09F)
                                 this.pixelDataType = PixelDataType.INT;
                              else
                                 this.pixelDataType = PixelDataType.FLOAT;
                           }
                           break;
                        // Stored float words stay float whatever the range.
                        case FLOAT:
                           this.pixelDataType = wordType; // no change
                           break;
                        default:
                           throw new InvalidImageException("unexpected word type: " + wordType);
                     }
                     return this.pixelDataType;
                  }
                  else // there's a slope, but no max or min
                  {
                     // Without both mins and maxes the scaled values cannot be bounded, so FLOAT
                     // is the only type that surely holds them.
                     this.pixelDataType = PixelDataType.FLOAT; // there's a slope, but no maxes and mins
                     return this.pixelDataType;
                  }
               }
               // else there's a slope of 1, no change in word type
            } // for all slopes
         } // if there's an array of slopes to consider

         // if we get here we just go with the word type as the pixel type
         this.pixelDataType = wordType;
      }

      return this.pixelDataType;
   } // getPixelDataType()


   private ByteOrder getByteOrder()
   {
      final ByteOrder defaultByteOrder = ByteOrder.LITTLE_ENDIAN;
      try
      {
         String byteOrderStr = null;
         if (this.reco != null)
            byteOrderStr = BrukerImage.parseWordParam(this.reco, RECO_BYTE_ORDER);
         else if (this.visuPars != null)
            byteOrderStr = BrukerImage.parseWordParam(this.visuPars, VISU_CORE_BYTE_ORDER);

         if (byteOrderStr != null)
         {
            // Any value other than "littleEndian" is taken as big-endian. A missing entry gives
            // little-endian.
            if (byteOrderStr.equalsIgnoreCase("littleEndian"))
               return ByteOrder.LITTLE_ENDIAN;
            else
               return ByteOrder.BIG_ENDIAN;
         }
      }
      catch (ParseException e)
      {
         // do nothing, just return default
      }

      return defaultByteOrder;
   } // getByteOrder()


   private PixelDataType getWordType()
      throws InvalidImageException
   {
      // SHORT is assumed when no word type is given. An unrecognised type string is an error
      // rather than a default.
      PixelDataType wordType = PixelDataType.SHORT; // we take short as the default if we can't parse the word type
      // first take the word type indicated from the RECO file, if available
      try
      {
         String wordTypeStr = null;
         if (this.reco != null)
            wordTypeStr = BrukerImage.parseWordParam(this.reco, RECO_WORDTYPE);
         else if (this.visuPars != null)
            wordTypeStr = BrukerImage.parseWordParam(this.visuPars, VISU_CORE_WORD_TYPE);

         if (wordTypeStr != null)
         {
            if (wordTypeStr.equalsIgnoreCase("_8BIT_SGN_INT"))
               wordType = PixelDataType.BYTE;
            else if (wordTypeStr.equalsIgnoreCase("_8BIT_USGN_INT"))
               wordType = PixelDataType.UBYTE;
            else if (wordTypeStr.equalsIgnoreCase("_16BIT_SGN_INT"))
               wordType = PixelDataType.SHORT;
            else if (wordTypeStr.equalsIgnoreCase("_16BIT_USGN_INT"))
               wordType = PixelDataType.USHORT;
            else if (wordTypeStr.equalsIgnoreCase("_32BIT_SGN_INT"))
               wordType = PixelDataType.INT;
            else if (wordTypeStr.equalsIgnoreCase("_32BIT_USGN_INT"))
               wordType = PixelDataType.UINT;
            else if (wordTypeStr.equalsIgnoreCase("_32BIT_FLOAT"))
               wordType = PixelDataType.FLOAT;
            else
               throw new InvalidImageException("unexpected word type: " + wordTypeStr);
         }
      }
      catch (ParseException e)
      {
         // we just use the default
      }

      return wordType;
   } // getWordType()


   @Override
   public Object getSlice(int slice)
      throws InvalidImageException,
             IOException
   {
      // The slice index counts over all slices and frames. With 128x128 images, slice 3 starts at
      // value 49152. The first call reads the whole file.
      final PixelDataType pixelDataType = this.getPixelDataType();
      // allocate a temporary pixel array:
      final Object slicePixels = pixelDataType.getPixels(null, this.getNCols() * this.getNRows());
      // copy the requested slice from the cache
      return pixelDataType.copyPixels(this.loadPixels(), this.getNCols() * this.getNRows() * slice, slicePixels);
   } // getSlice()


   /**
    * Get the pixel data from the 2dseq file.
    *
    * @throws InvalidImageException if there was a problem with the image file.
    * @throws IOException           if there was a problem in reading the image file.
    * @return object containing the pixels.
    */
   private Object loadPixels()
      throws InvalidImageException,
             IOException
   {
      // The file is read and processed only once. Later calls return the cached array until
      // clearPixCache empties it.
      if (this.pixelCache == null)
      {
         try (final RandomAccessFile raf = new RandomAccessFile(this.file, "r"))
         {
            final ByteOrder byteOrder = this.getByteOrder();
            final PixelDataType wordType = this.getWordType();
            final PixelDataType pixelDataType = this.getPixelDataType();

            int nSubParts = 1; // 2 for complex data (real and imaginary parts)
            int nSlices;
            if (pixelDataType.isComplex())
            {
               nSubParts = 2;
            }
            // This counts every image stored in the file: slices times frames, times 2 for complex
            // data. For example, 10 slices, 5 frames and complex data give 100 images.
            nSlices = this.getNSlices() * this.getNFrames() * nSubParts;
            final int nPixelsPerImage = this.getNCols() * this.getNRows();
            // This many words are read from the start of the file. A file shorter than this ends
            // in the IOException rethrown below, and any bytes beyond it are ignored.
            final int nValues = nPixelsPerImage * nSlices;

            // read entire image file into allocated array
            Object pixelArray = null;
            Object rawPixelCache = null;
            switch (wordType)
            {
               case BYTE:
                  rawPixelCache = Input.ByteArray(raf,
                                                  nValues);
                  break;
               case UBYTE:
                  rawPixelCache = Input.ByteArray(raf, nValues);
                  break;
               case SHORT:
                  rawPixelCache = Input.ShortArray(raf, byteOrder, new short[nValues]);
                  break;
               case USHORT:
                  rawPixelCache = Input.ShortArray(raf, byteOrder, new short[nValues]);
                  break;
               case INT:
                  rawPixelCache = Input.IntArray(raf, byteOrder, new int[nValues]);
                  break;
               case UINT:
                  rawPixelCache = Input.IntArray(raf, byteOrder, new int[nValues]);
                  break;
               case FLOAT:
                  rawPixelCache = Input.FloatArray(raf, byteOrder, new float[nValues]);
                  break;
               default:
                  throw new InvalidImageException("unexpected word type " + wordType + " when reading pixel values");
            } // end of switch

            // copy to appropriate pixel data type
            if (pixelDataType == wordType)
            {
               // No coercion is needed. pixelArray and rawPixelCache are the same object, so the
               // rescale below works in place.
               pixelArray = rawPixelCache;
            }
            else if (pixelDataType == PixelDataType.COMPLEX)
            {
               // coerce raw pixels to float
               pixelArray = wordType.coerce(rawPixelCache, PixelDataType.FLOAT, true);
            }
            else
            { // coerce to pixelDataType
               // The coerced array only supplies storage of the target type. When slopes exist,
               // its values are overwritten by the rescale below from the raw words; without
               // slopes the coerced values stay.
               pixelArray = wordType.coerce(rawPixelCache, pixelDataType, true);
            }

            final int nFrames = this.getNFrames();
            // Example: 100 stored images, 5 frames and 2 sub-parts give 10 raw slices.
            final int nSlicesRaw = nSlices / nFrames / nSubParts; // nSlices without imaginary/real parts or frames

            // get slopes and offsets and rescale data
            final float[] dataOffsets = this.getDataOffsets(); // the scale intercept
            // The slope and offset sources are looked up again here rather than cached, so they
            // must agree with those used by getPixelDataType.
            final float[] dataSlopes = this.getDataSlopes(); // the scale slope

            // rescale pixels, taking the raw values from rawPixelCache
            if (dataSlopes != null && dataSlopes.length > 0)
            {
               // The whole rescale is skipped when no slopes are found, so offsets on their own
               // are never applied.
               for (int slice = 0; slice < nSlicesRaw * nFrames; slice++)
               {
                  float slope = 1;
                  float offset = 0f;
                  // A slope array is used per image only when it has exactly one entry for each
                  // slice and frame. Any other length falls back to the first entry for every
                  // image, including both sub-parts of complex data.
                  if (dataSlopes.length == nSlicesRaw * nFrames)
                     slope = dataSlopes[slice]; // a different slope for every image
                  else
                     slope = dataSlopes[0]; // a scalar repeated

                  if (dataOffsets != null)
                  {
                     // Offsets follow the same rule as slopes: one per image, or else the first
                     // value for all. With no offset array the intercept stays at zero.
                     if (dataOffsets.length == nSlicesRaw * nFrames)
                        offset = dataOffsets[slice]; // a different offset for every image
                     else
                        offset = dataOffsets[0]; // a scalar repeated
                  }
                  // slice offset for imaginary part of complex image
                  for (int imaginaryOffset = 0; imaginaryOffset < nSubParts; imaginaryOffset++)
                  {
                     // start and end of array for the given slice (without subParts)
                     final int startIndex = (slice + nSlicesRaw * nFrames * imaginaryOffset) * nPixelsPerImage;
                     final int endIndex = startIndex + nPixelsPerImage;
                     for (int j = startIndex; j < endIndex; j++)
                     {
                        // Raw values are always read from rawPixelCache and written to pixelArray.
                        // When no coercion took place these are the same array. Each index is read
                        // once before it is overwritten, so the linear transform is applied
                        // exactly once per value.
                        final double u = slope * wordType.getDoubleValue(rawPixelCache, j) + offset;
                        if (pixelDataType == PixelDataType.COMPLEX) // if complex we store real and imag parts in float format
                           PixelDataType.FLOAT.setValue(pixelArray, j, u);
                        else
                           pixelDataType.setValue(pixelArray, j, u);
                     }
                  }
               }
            }

            // need to interleave the slices and frames, if necessary:
            if (nSlicesRaw > 1 && nFrames > 1)
            {
               // Reordering is done only when visu_pars declares frame groups other than the slice
               // group. Without visu_pars or without such groups, the images are left in file
               // order.
               final FrameGroup[] frameGroups = FrameGroup.parseFrameGroups(this.visuPars);

               // provided there are frame groups other than slices... because otherwise there are no frame groups and
               // the frames are correctly interleaved
               if (frameGroups != null && FrameGroup.hasNonSliceGroups(frameGroups))
               {
                  // re-order the slices and the frames
                  // create another array for re-ordered pixels
                  Object reOrderedPixelArray = null;
                  if (pixelDataType.isComplex())
                  {
                     // As the pixelDataType is complex, we'll need to allocate a float array that can hold
                     // both real and imaginary parts
                     float[] copyPixelArray = new float[nPixelsPerImage * nSlicesRaw * nFrames * 2];
                     reOrderedPixelArray = copyPixelArray;
                  }
                  else
                     reOrderedPixelArray = pixelDataType.copyPixels(pixelArray);


                  // complex parts are held as float values in pixelArray
                  final PixelDataType copyType = pixelDataType.isComplex() ? PixelDataType.FLOAT : pixelDataType;
                  // temporary pixel array for a single slice/frame
                  Object tempPixelArray = null;
                  // for interleaving all parts
                  for (int imaginaryOffset = 0; imaginaryOffset < nSubParts; imaginaryOffset++)
                  {
                     // The raw order has frames varying fastest, with slice sl, frame f at sl *
                     // nFrames + f. The output has slices varying fastest, at f * nSlicesRaw + sl.
                     // The real and imaginary blocks are each reordered within themselves.
                     for (int f = 0; f < nFrames; f++)
                     {
                        for (int sl = 0; sl < nSlicesRaw; sl++)
                        {
                           // complex data is copied as float real and imaginary parts
                           {
                              // allocate temp array for processing
                              if (tempPixelArray == null)
                                 tempPixelArray = copyType.getPixels(null, nPixelsPerImage);
                              // sl * nFrames + f is the current slice and frame from raw pixel array
                              // sl goes 0 ... nSlices-1
                              // f goes 0 ... nFrames-1
                              // slices are reordered so that slices are cycled for every frame,
                              // i.e. so we end up with f * nSlices + sl

                              // imaginaryOffset selects the real or imaginary part
                              final int indexFrom = (sl * nFrames + f + imaginaryOffset * nSlicesRaw * nFrames) *
                                                    nPixelsPerImage;
                              // Example: with 3 slices and 2 frames, raw image 3 (slice 1, frame
                              // 1) moves to output image 1 * 3 + 1 = 4, and raw image 1 (slice 0,
                              // frame 1) moves to output image 3.
                              final int indexTo = (f * nSlicesRaw + sl + imaginaryOffset * nSlicesRaw * nFrames) *
                                                  nPixelsPerImage;
                              // read in slice/frame
                              copyType.copyPixels(pixelArray, indexFrom, tempPixelArray);
                              // write out slice/frame in new order
                              copyType.copyPixels(tempPixelArray, reOrderedPixelArray, indexTo);
                           }
                        }
                     }
                  }

                  // From here on the reordered copy is the working array; the file-order array is
                  // no longer referenced.
                  pixelArray = reOrderedPixelArray;
               }
            }

            // interleave real and imaginary slices into complex pixel array if required
            if (pixelDataType.isComplex())
            {
               // pixelArray as 2*nSlicesRaw*nFrames slices includes both real and imaginary parts
               // put this into a destination pixelArray of nSlicesRaw*nFrames complex slices where each
               // voxel consists of a real followed by an imaginary part (1 slice = nPixelsPerImage*2 values)
               Object complexSliceArray = PixelDataType.COMPLEX.getPixels(null, nPixelsPerImage * nSlicesRaw * nFrames);

               float[] sliceArray = new float[nPixelsPerImage];
               float[] imagiArray = new float[nPixelsPerImage];
               float[] complexArray = new float[nPixelsPerImage * 2];
               // Complex slice i takes its real part from image i and its imaginary part from
               // image i + nSlicesRaw * nFrames. For example, with 12 images of 4096 pixels,
               // complex slice 0 pairs float 0 with float 49152.
               for (int slice = 0; slice < nFrames * nSlicesRaw; slice++)
               {
                  // read real part
                  PixelDataType.FLOAT.copyPixels(pixelArray, slice * nPixelsPerImage, sliceArray);
                  // read imaginary part
                  PixelDataType.FLOAT.copyPixels(pixelArray, (slice + nSlicesRaw * nFrames) * nPixelsPerImage, imagiArray);
                  // interleave into complexArray
                  for (int voxel = 0; voxel < nPixelsPerImage; voxel++)
                  {
                     // Voxel v is stored as two floats, real at 2v and imaginary at 2v + 1, so a
                     // 4096-pixel slice fills 8192 floats.
                     complexArray[voxel * 2] = sliceArray[voxel];
                     complexArray[voxel * 2 + 1] = imagiArray[voxel];
                  }
                  // write complexArray to destination pixel array
                  PixelDataType.COMPLEX.copyPixels(complexArray, complexSliceArray, slice * nPixelsPerImage);
               }
               // The result holds nSlicesRaw * nFrames complex slices, half the image count stored
               // in the file.
               pixelArray = complexSliceArray;
            }


            // cache the reorganised pixel array:
            this.pixelCache = pixelArray;
         }
         catch (IOException e)
         {
            // Every read failure, not only a short file, is reported with this message.
            throw new IOException("error reading pixel values: unexpected end-of-file");
         }
      }

      return this.pixelCache;
   } // loadPixels()


   /**
    * Gets the offsets (intercepts) of the linear transform applied to the stored pixel values,
    * from the visu_pars file or the RECO_map_offset field.
    *
    * @return the offsets, or null if not specified.
    */
   private float[] getDataOffsets()
   {
      // visu_pars is tried before reco here, the same order as for slopes, so a slope and its
      // offset come from the same file when both exist.
      if (this.visuPars != null)
      {
         try
         {
            return BrukerImage.parseFloatArrayParam(this.visuPars, VISU_CORE_DATA_OFFS);
         }
         catch (ParseException ignored) {}
      }

      // Take the offsets from the map_offset field in the reco file if we can
      if (this.reco != null)
      {
         try
         {
            // Reco map offsets are negated to give intercepts. With map slope 4 and map offset
            // 100, a raw value of 800 becomes 800 * 0.25 - 100 = 100.
            final float[] offsets = BrukerImage.parseFloatArrayParam(this.reco, RECO_MAP_OFFSET);
            // the reco offsets are negated to give the intercepts
            for (int i = 0; i < offsets.length; i++)
               if (offsets[i] != 0)
                  offsets[i] = -offsets[i];
            return offsets;
         }
         catch (ParseException ignored) {}
      }

      return null;
   } // getDataOffsets()


   /**
    * Gets the slopes of the linear transform applied to the stored pixel values,
    * from the visu_pars file or the RECO_map_slope field.
    *
    * @return the slopes, or null if not specified.
    */
   private float[] getDataSlopes()
   {
      if (this.visuPars != null)
      {
         try
         {
            return BrukerImage.parseFloatArrayParam(this.visuPars, VISU_CORE_DATA_SLOPE);
         }
         catch (ParseException ignored) {}
      }

      // Take the slopes from the map_slope field in the reco file if we can
      if (this.reco != null)
      {
         try
         {
            // Reco map slopes are inverted to give multipliers, so a map slope of 4 becomes 0.25.
            // Zero entries stay zero rather than dividing by zero. Slopes from visu_pars are used
            // as given and take priority over reco.
            final float[] slopes = BrukerImage.parseFloatArrayParam(this.reco, RECO_MAP_SLOPE);
            // the slopes are the reciprocals of the non-zero reco values
            for (int i = 0; i < slopes.length; i++)
               if (slopes[i] != 0)
                  slopes[i] = 1 / slopes[i];

            return slopes;
         }
         catch (ParseException ignored) {}
      }

      return null;
   }


   /**
    * Gets the values from the RECO_map_min field, or else from the visu_pars file.
    *
    * @return the minimum values, or null if not specified.
    */
   private float[] getDataMins()
   {
      // Mins and maxes prefer reco over visu_pars, the opposite order from slopes and offsets.
      if (this.reco != null)
      {
         try
         {
            return BrukerImage.parseFloatArrayParam(this.reco, RECO_MAP_MIN);
         }
         catch (ParseException ignored) {}
      }

      if (this.visuPars != null)
      {
         try
         {
            return BrukerImage.parseFloatArrayParam(this.visuPars, VISU_CORE_DATA_MIN);
         }
         catch (ParseException ignored) {}
      }

      return null;
   } // getDataMins()


   /**
    * Gets the values from the RECO_map_max field, or else from the visu_pars file.
    *
    * @return the maximum values, or null if not specified.
    */
   private float[] getDataMaxs()
   {
      if (this.reco != null)
      {
         try
         {
            return BrukerImage.parseFloatArrayParam(this.reco, RECO_MAP_MAX);
         }
         catch (ParseException ignored) {}
      }

      if (this.visuPars != null)
      {
         try
         {
            return BrukerImage.parseFloatArrayParam(this.visuPars, VISU_CORE_DATA_MAX);
         }
         catch (ParseException ignored) {}
      }

      return null;
   } // getDataMaxs()


   /**
    * Parse the given JCAMP text and add the found key entries to a new {@link InfoList}.
    * The key entries are assumed to be of the form <code>##$key=value</code>, and may or may not be enclosed in brackets.
    *
    * @param text the JCAMP text to parse.
    * @return a new InfoList.
    */
   private InfoList parseJcampParams(final String text)
   {
      InfoList il = new InfoList();

      if (text != null)
      {
         // A bracketed value followed by non-parameter lines is replaced by those lines. For
         // example, "##$RECO_size=( 2 )" then "256 256" stores "256 256".
         try (LineNumberReader lnr = new LineNumberReader(new StringReader(text)))
         {
            String line = "";
            while (line != null)
            {
               line = lnr.readLine();
               if (line != null)
               {
                  line = line.trim();
                  if (line.startsWith(PARAM_PREFIX))
                  {
                     int eqPos = line.indexOf("=");
                     if (eqPos > 0)
                     {
                        String key = line.substring(PARAM_PREFIX.length(), eqPos).trim();
                        if (eqPos < line.length())
                        {
                           String value = line.substring(eqPos + 1).trim();
                           // strip out now un-needed brackets, but we could have multiple lines for an entry
                           if (value.startsWith("(") && value.endsWith(")"))
                           {
                              // strip out the brackets around the value
                              value = value.substring(1, value.length() - 1);
                              //there may be a list of values on the subsequent lines, so read further lines until there
                              // is another parameter defined
                              lnr.mark(BUFFER_SIZE); // in case we need to reset before next key
                              // A line starting with '$' or '#' begins the next entry and ends the
                              // list of values.
                              String nextLine = lnr.readLine();

                              // we check whether the next line starts with a $ or # char to indicate a parameter definition
                              if (nextLine != null && !nextLine.startsWith("$") && !nextLine.startsWith("#"))
                              { // there are more values on this parameter
                                 value = "";
                                 while (nextLine != null && !nextLine.startsWith("$") && !nextLine.startsWith("#"))
                                 {
                                    // concatenate any values in an array
                                    value += nextLine;
                                    // The mark is set before each read, so the reset below lands
                                    // on the line that ended the list. BUFFER_SIZE is the
                                    // read-ahead limit for that mark.
                                    lnr.mark(BUFFER_SIZE); // in case we need to reset before next key
                                    nextLine = lnr.readLine();
                                 }
                              }
                              // The reset is done whether or not extra lines were read, so the
                              // next loop pass sees the line after the key line.
                              lnr.reset(); // go back to the start of the next key
                           }
                           il.putInfo(key, value);
                        }
                     }
                  }
               }
            } // parsing file
         }
         catch (IOException e)
         {
            assert false : e.getMessage(); // this should never happen
         }
      }

      return il;
   } // parseJcampParams()


   /**
    * Parse the given text and add the found <code>set par::</code> entries to a new {@link InfoList}.
    * The key entries are assumed to be of the form <code>set par::key "value"</code>.
    *
    * @param text   the text to parse.
    * @return a new InfoList.
    */
   private InfoList parseSetParams(final String text)
   {
      final InfoList infoList = new InfoList();

      if (text != null)
      {
         try (LineNumberReader lnr = new LineNumberReader(new StringReader(text)))
         {
            // read the file line by line
            String line = "";
            while (line != null)
            {
               line = lnr.readLine();
               if (line != null) // process if not EOF
               {
                  line = line.trim();
                  if (line.startsWith(SET_PAR_PREFIX))
                  {
                     // locate the ' "' between the key and value
                     final int pos = line.indexOf(" \"");
                     // Example: "set par::heartFrames "20"" stores key "heartFrames" with value
                     // "20".
                     if (pos > 0)
                     {
                        String key = line.substring(SET_PAR_PREFIX.length(), pos).trim();
                        if (pos < line.length())
                        {
                           String value = line.substring(pos + 2).trim();
                           if (value.endsWith("\""))
                              value = value.substring(0, value.length() - 1);
                           infoList.putInfo(key, value);
                        }
                     }
                  }
               }
            }
         }
         catch (IOException e)
         {
            assert false : e.getMessage(); // this should never happen
         }
      }

      return infoList;
   } // parseSetParams()


   @Override
   public synchronized void clearPixCache()
   {
      // The next getSlice reads and processes the whole file again.
      this.pixelCache = null;
   }


   @Override
   public InfoList getInfoList(int slice,
                               boolean anonymous)
   {
      final InfoList infoList = new InfoList();

      // add the fields
      Date date = this.getSeriesDateTime();
      if (date != null)
         infoList.putInfo("Scan_Date", MultiSliceImage.getScanDateFormat().format(date));
      infoList.putInfo("Study Instance UID", this.getStudyInstanceUID().toString());
      String studyID = this.getStudyID();
      if (studyID != null)
         infoList.putInfo("Study ID", studyID);
      infoList.putInfo("Series Instance UID", this.getSeriesInstanceUID().toString());
      infoList.putInfo("Modality", Modality.MAGNETIC_RESONANCE.toString());
      infoList.putInfo("Scanning_Sequence", this.getScanningSequence().toString());
      infoList.putInfo("Sequence_Variant", this.getSequenceVariant().toString());

      final Float TR = this.getScanTR();
      if (TR != null)
         infoList.putInfo("Repetition_Time", Float.toString(TR));
      final Float TE = this.getScanTE(0);
      if (TE != null)
         infoList.putInfo("Echo_Time", Float.toString(TE));
      final Float TI = this.getScanTI();
      if (TI != null)
         infoList.putInfo("Inversion_Time", Float.toString(TI));
      final Float flipAngle = this.getFlipAngle(0);
      if (flipAngle != null)
         infoList.putInfo("Flip_Angle", Float.toString(flipAngle));

      // give different messages depending on whether we are anonymizing or not:
      String name;
      // When anonymising, the name, ID and birth date are replaced by fixed text and the files are
      // never read for them.
      if (anonymous)
         name = "AnonymousName";
      else
         name = this.getPatientName();
      infoList.putInfo("Patient_Name", name == null ? "<unknown>" : name);
      // give different messages depending on whether we are anonymizing or not:
      String id;
      if (anonymous)
         id = "AnonymousID";
      else
         id = this.getPatientID();
      infoList.putInfo("Patient_ID", id == null ? "<unknown>" : id);
      if (anonymous)
         infoList.putInfo("Patient_Birth_Date", "Anonymised");
      else
      {
         date = this.getPatientDoB();
         infoList.putInfo("Patient_Birth_Date", date == null ? "<unknown>" : MultiSliceImage.getDateFormat().format(date));
      }
      infoList.putInfo("Patient_Sex", this.getPatientSex().toString());

      String str = null;
      if (this.subject != null)
      {
         try
         {
            str = BrukerImage.parseWordParam(this.subject, BrukerImage.SUBJECT_WEIGHT);
         }
         catch (ParseException e)
         {
            // do nothing
         }
      }
      else if (this.visuPars != null)
      {
         try
         {
            str = BrukerImage.parseWordParam(this.visuPars, BrukerImage.VISU_SUBJECT_WEIGHT);
         }
         catch (ParseException e)
         {
            // do nothing
         }
      }

      if (str != null)
         infoList.putInfo("Patient_Weight", str);

      PatientPosition ppos = this.getPatientPosition();
      infoList.putInfo("Patient_Position", ppos == null ? "<unknown>" : ppos.toString());

      // now add the parameters from the parameter files:
      infoList.append(this.parseJcampParams(this.subject));
      infoList.append(this.parseJcampParams(this.id));
      infoList.append(this.parseJcampParams(this.adjStatePerStudy));
      infoList.append(this.parseJcampParams(this.adjStatePerScan));
      infoList.append(this.parseJcampParams(this.method));
      infoList.append(this.parseJcampParams(this.acqp));
      infoList.append(this.parseJcampParams(this.uxnmrPar));
      infoList.append(this.parseJcampParams(this.reco));
      infoList.append(this.parseJcampParams(this.visuPars));
      infoList.append(this.parseSetParams(this.intraGateInfo));

      return infoList;
   } // getInfoList()


   /**
    * Overrides {@link Object#toString}
    *
    * @return a {@link String} describing this BrukerImage
    */
   @Override
   public String toString()
   {
      final StringBuilder output = new StringBuilder("Bruker Image");

      try
      {
         output.append(" " + this.getNCols());
      }
      catch (InvalidImageException ignored) {}

      try
      {
         output.append("x" + this.getNRows());
      }
      catch (InvalidImageException ignored) {}

      output.append("x" + this.getNSlices());

      try
      {
         output.append("x" + this.getNFrames());
      }
      catch (InvalidImageException ignored) {}

      output.append(" pixel size=");
      try
      {
         output.append(this.getPixelXSize());
      }
      catch (ParameterNotSetException e)
      {
         output.append("?");
      }
      output.append("x");
      try
      {
         output.append(this.getPixelYSize());
      }
      catch (ParameterNotSetException e)
      {
         output.append("?");
      }
      output.append("x");
      try
      {
         output.append(this.getPixelZSize());
      }
      catch (ParameterNotSetException e)
      {
         output.append("?");
      }

      output.append(Platform.NEWLINE);
      // toString always includes the non-anonymised info list.
      final InfoList infoList = this.getInfoList(0, false);
      output.append(infoList.toString());

      return output.toString();
   } // toString()


   @Override
   public Vendor getManufacturer()
   {
      return Vendor.BRUKER;
   }


   @Override
   public String getSource()
   {
      if (this.file != null)
         return this.file.getPath();
      else
         return "<unknown>";
   }


   @Override
   public List<ROI> getROIs()
   {
      return null;
   }


   /**
    * For testing only. Reads through and tests the given command-line files, prints error messages if any.
    *
    * @param argv the names of the 2dseq files to test.
    */
   public static void main(String[] argv)
   {
      for (String arg : argv)
      {
         System.out.println("File: " + arg);
         try
         {
            // Preloading exercises the full pixel read, not only the parameter files.
            BrukerImage image = new BrukerImage(new File(arg), Boolean.TRUE);
            System.out.println(image.toString());
         }
         catch (IOException e)
         {
            e.printStackTrace();
            System.err.println(arg + ":" + e.getMessage());
            // The first failing file ends the run, and later files are not tested.
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
         catch (InvalidImageException e)
         {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
      }
   } // main()

} // class BrukerImage
