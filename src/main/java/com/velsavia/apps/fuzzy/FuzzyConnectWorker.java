package com.velsavia.apps.fuzzy;

import com.lowagie.text.DocumentException;
import com.velsavia.fourier.FitException;
import com.velsavia.fourier.SeedStatistics;
import com.velsavia.fourier.SeriesDb;
import com.velsavia.geom3d.IndexedTriangleArrayVRMLWriter;
import com.velsavia.geom3d.IsoSurfaceGenerator;
import com.velsavia.geom3d.VRMLWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PixelComparator;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.Twiddler;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3i;

/**
 * A worker that extends the MonitorWorker class to carry out fuzzy connection
 * in an image in a background thread.
 */
public class FuzzyConnectWorker extends MonitorWorker
{
   /**
    * Root path name for package.
    */
   static final String PACKAGE_PATH = "com/velsavia/apps/fuzzy";

   /**
    * The preferences for this package.
    */
   static final Preferences preferences = Preferences.userRoot().node(FuzzyConnectWorker.PACKAGE_PATH);

   static final String FEATURE_LABEL = "feature";

   static final int UNIT_VALUE = 1;

   /**
    * The empty string.
    */
   static final String EMPTY_STRING = "";

   /**
    * Initial scale for the divisor of the intensity distance.
    */
   private static final float INITIAL_SCALE = 2.0F;

   /**
    * Increment to the scale when both voxels lie on the expected side of the seed mean.
    */
   private static final float STEP_SCALE = 2.0F;

   /**
    * Default value for theta_x parameter.
    */
   static final float DEFAULT_THETA_X = 0.5F;

   /**
    * Default flag indicating that we will not connect in 3D.
    */
   static final boolean DEFAULT_CONNECT_3D = false;

   /**
    * Default flag indicating that we will fill holes.
    */
   static final boolean DEFAULT_FILL_HOLES = true;

   /**
    * Default flag indicating that we will not combine ROIs.
    */
   static final boolean DEFAULT_COMBINE_ROIS = false;

   /**
    * Default flag indicating that we will not write a VRML file.
    */
   static final boolean DEFAULT_WRITE_VRML = false;

   // Parameter keys for preferences
   /**
    * The preferences key used to store the number of images to input.
    */
   public static final String N_INPUT_IMAGES_KEY = "nInputImages";

   /**
    * The preferences key used to store the arrangement of intensity relations.
    */
   static final String INTENSITY_RELATIONS_KEY = "intensityRelations";

   /**
    * The preferences key used to store the theta_x parameter.
    */
   static final String THETA_X_KEY = "thetaX";

   /**
    * The preferences key used to store the flag which indicates whether to connect in 3D.
    */
   static final String CONNECT_3D_KEY = "connect3D";

   /**
    * The preferences key used to store the flag which indicates whether holes should be filled.
    */
   private static final String FILL_HOLES_KEY = "fillHoles";

   /**
    * The preferences key used to store the flag which indicates whether all ROIs are deemed to belong together
    * or whether they are treated as separate ROIs.
    */
   static final String COMBINE_ROIS_KEY = "combineROIs";

   /**
    * The preferences key used to store the flag which indicates whether a VRML file
    * of the fuzzy connected region(s) should be written.
    */
   public static final String WRITE_VRML_KEY = "writeVRML";

   protected final FuzzyConnector connector;
   protected List<ROI> seedROIs;

   protected final String[] imageNames; // names of the image files to connect
   private Object[] pixelData;   // pixel arrays for each image to connect
   private final PixelDataType[] pixelTypes;  // pixel types for each image to connect
   int nCols;     // number of columns in the input image
   private int nRows;     // number of rows in the input image
   private int nSlices = 0;  // number of slices in the input images
   private float pixelWidth; // pixel width
   private float pixelHeight;   // pixel height
   private float pixelDepth; // pixel depth
   /**
    * This holds one value per voxel on the 0..32767 scale, in z, y, x order; null disables the
    * prior term.
    */
   protected short[] priorProbabilities = null; // array of prior probabilities, or null if not used
   /**
    * This is indexed [axis][voxel], with axis 0 = x, 1 = y and 2 = z. Null means full affinity,
    * 32767, on every edge.
    */
   protected short[][] edgeAffinities = null; // array of edge affinities, or null if not used
   /**
    * This is the membership threshold on the scaled 0..32767 scale.
    */
   protected short threshold; // fuzzy segmentation threshold level
   private final float complementWeight; // the weight for the complement to the prior probability (0-1)
   protected final float priorWeight; // the weight for the prior probability (0-1)
   protected final IntensityRelation[] intensityRelations; // arrangement of intensities between structures
   protected final boolean fillHoles; // true if holes are to be filled
   protected final boolean combineROIs; // true if ROIs are to be combined (union)
   protected final boolean writeVRML; // true if a VRML file should be written
   protected final ReportGenerator.ReportType reportType; // the type of report to generate
   protected final boolean connect3D; // true if we are to connect in 3D
   protected final boolean verbose; // true if we are to print out progress
   private Writer roiWriter; // ROI file writer, if writing ROIs to file
   protected final ImageOrganiserFrame frame; // the frame to show status and errors in
   protected final CanAddROIToFrame roiTarget; // the thing to which the found ROIs should be added to

   /**
    * This is the worker whose cancellation is checked during the run. When it is not this worker,
    * the report is left to that outer worker.
    */
   private final MonitorWorker outerWorker;

   /**
    * List of strings containing the report lines.
    */
   List<String> reportLines = new LinkedList<>();
   /**
    * This accumulates over every fuzzyConnect call in one run.
    */
   private int featureCount = 0; // number of features detected
   private double totalArea = 0.0; // total area found in ROIs (mm^2)

   // the following fields store the defaults
   private static int nInputImages = preferences.getInt(N_INPUT_IMAGES_KEY, 1);
   private static IntensityRelation[] defaultIntensityRelations;

   /**
    * This block must follow the declaration of preferences, since static initialisers run in
    * textual order. A stored string that fails to parse leaves the default relations null.
    */
   static
   {
      try
      {
         defaultIntensityRelations = IntensityRelation.parseRelations(FuzzyConnectWorker.preferences.get(FuzzyConnectWorker.INTENSITY_RELATIONS_KEY,
                                                                                                        FuzzyConnectWorker.EMPTY_STRING));
      }
      catch (ParseException e)
      {
         // leave the intensity relations unset
      }
   }

   private static float defaultThetaX = preferences.getFloat(FuzzyConnectWorker.THETA_X_KEY, DEFAULT_THETA_X);
   private static boolean defaultConnect3D = preferences.getBoolean(FuzzyConnectWorker.CONNECT_3D_KEY, DEFAULT_CONNECT_3D);
   private static boolean defaultFillHoles = preferences.getBoolean(FuzzyConnectWorker.FILL_HOLES_KEY, true);
   private static boolean defaultCombineROIs = preferences.getBoolean(FuzzyConnectWorker.COMBINE_ROIS_KEY, DEFAULT_COMBINE_ROIS);
   private static boolean defaultWriteVRML = preferences.getBoolean(FuzzyConnectWorker.WRITE_VRML_KEY, false);

   /**
    * Gets the default number of input images.
    *
    * @return the number of images
    */
   static int getNInputImages()
   {
      return nInputImages;
   }

   /**
    * Sets and stores the default number of input images to fuzzy connect.
    *
    * @param n the number of images
    */
   static void setNInputImages(int n)
   {
      Preferences preferences = Preferences.userRoot().node(FuzzyConnectWorker.PACKAGE_PATH);

      // Non-positive counts are ignored and nothing is stored; a stored count is read back through
      // getInt when the class next loads.
      if (n > 0)
      {
         nInputImages = n;
         preferences.put(N_INPUT_IMAGES_KEY, Integer.toString(n));
      }
   } // setNInputImages()

   /**
    * Gets the default intensity relations between the structures to be found.
    *
    * @return the intensity relations specified by the user
    */
   static IntensityRelation[] getIntensityRelations()
   {
      return defaultIntensityRelations;
   }

   /**
    * Sets the default and stores the intensity relations for each of the input images.
    *
    * @param relations the intensity relations specified by the user
    */
   static void setIntensityRelations(IntensityRelation[] relations)
   {
      Preferences preferences = Preferences.userRoot().node(FuzzyConnectWorker.PACKAGE_PATH);

      FuzzyConnectWorker.defaultIntensityRelations = relations;
      preferences.put(INTENSITY_RELATIONS_KEY, IntensityRelation.toPreferencesString(relations));
   } // setIntensityRelations()

   /**
    * Gets the default theta_x parameter.
    *
    * @return the default theta_x parameter
    */
   static float getThetaX()
   {
      return defaultThetaX;
   }

   /**
    * Sets and stores the theta_x parameter.
    *
    * @param thetaX the theta_x parameter.
    */
   static void setThetaX(float thetaX)
   {
      Preferences preferences = Preferences.userRoot().node(FuzzyConnectWorker.PACKAGE_PATH);
      // Only values strictly between 0 and 1 are kept; others are ignored without any error.
      if (thetaX > 0.0F && thetaX < 1.00F)
      {
         FuzzyConnectWorker.defaultThetaX = thetaX;
         // The value is stored as text, and Preferences.getFloat parses it back when the class
         // next loads.
         preferences.put(FuzzyConnectWorker.THETA_X_KEY, Float.toString(thetaX));
      }
   } // setThetaX()

   /**
    * Gets whether the connection units should be considered to be connected in 3D.
    *
    * @return boolean flag that is true if connection units can be connected to each other in 3D
    */
   static boolean getConnect3D()
   {
      return defaultConnect3D;
   }

   /**
    * Sets and stores whether connection is to be done in 3D.
    *
    * @param connect3D boolean flag that is true if we are to connect in 3D
    */
   static void setConnect3D(boolean connect3D)
   {
      Preferences preferences = Preferences.userRoot().node(FuzzyConnectWorker.PACKAGE_PATH);

      FuzzyConnectWorker.defaultConnect3D = connect3D;
      preferences.putBoolean(FuzzyConnectWorker.CONNECT_3D_KEY, FuzzyConnectWorker.defaultConnect3D);
   } // setConnect3D()

   /**
    * Gets whether holes are to be filled.
    *
    * @return boolean flag which is true if holes are to be filled
    */
   static boolean getFillHoles()
   {
      return FuzzyConnectWorker.defaultFillHoles;
   }

   /**
    * Sets and stores whether holes are to be filled.
    *
    * @param fillHoles boolean flag which is true if holes are to be filled
    */
   static void setFillHoles(boolean fillHoles)
   {
      Preferences preferences = Preferences.userRoot().node(FuzzyConnectWorker.PACKAGE_PATH);

      FuzzyConnectWorker.defaultFillHoles = fillHoles;
      preferences.putBoolean(FuzzyConnectWorker.FILL_HOLES_KEY, FuzzyConnectWorker.defaultFillHoles);
   } // setFillHoles()

   /**
    * Gets whether ROIs should be combined into one segmentation region, or treated separately.
    *
    * @return a boolean flag, which is true if ROIs should be combined, or false if they should be treated separately
    */
   static boolean getCombineROIs()
   {
      return FuzzyConnectWorker.defaultCombineROIs;
   }

   /**
    * Sets and stores whether ROIs should be combined into one segmentation region, or treated separately.
    *
    * @param combine a boolean flag, which is true if ROIs should be combined, or false if they should be treated separately
    */
   static void setCombineROIs(boolean combine)
   {
      Preferences preferences = Preferences.userRoot().node(FuzzyConnectWorker.PACKAGE_PATH);

      FuzzyConnectWorker.defaultCombineROIs = combine;
      preferences.putBoolean(FuzzyConnectWorker.COMBINE_ROIS_KEY, FuzzyConnectWorker.defaultCombineROIs);
   } // setCombineROIs()

   /**
    * Gets whether a VRML file should be written.
    *
    * @return a boolean flag, which is true if a VRML file should be written
    */
   static boolean getWriteVRML()
   {
      return FuzzyConnectWorker.defaultWriteVRML;
   }

   /**
    * Sets and stores whether a VRML file of the fuzzy connected region(s) should be written.
    *
    * @param writeVRML a boolean flag, which is true if a VRML file should be written
    */
   static void setWriteVRML(boolean writeVRML)
   {
      Preferences preferences = Preferences.userRoot().node(FuzzyConnectWorker.PACKAGE_PATH);

      FuzzyConnectWorker.defaultWriteVRML = writeVRML;
      preferences.putBoolean(WRITE_VRML_KEY, FuzzyConnectWorker.defaultWriteVRML);
   } // setWriteVRML()

   /**
    * Creates a worker from a set of input images.
    *
    * @param connector          the FuzzyConnect object
    * @param seedROIs           input seed ROIs
    * @param images             input images
    * @param threshold          the segmentation threshold: lower values allows less intensity variation in features
    * @param connect3D          true if connection units can be connected in 3D
    * @param intensityRelations relationships between intensities in structures specified by input ROIs
    * @param fillHoles          true if holes should be filled
    * @param combineROIs        if true, ROIs will be combined for fuzzy connection step (poorly segmented object)
    * @param writeVRML          boolean flag which is true if a VRML file should be written
    * @param probabilities      prior probabilities
    * @param edgeAffinities     edge affinities along each dimension
    * @param priorWeight        the weight for the prior probability in the joint probability function (0-1)
    * @param roiFileName        if non-null, file name to which to write ROIs
    * @param frame              the frame to write log messages to
    * @param roiTarget          where to write the ROIs to
    * @param closeImages        if true, then any read input images will be closed after they have been read
    * @param verbose            if true, progress messages are printed to stdout
    * @param reportType         the type of report to create after fuzzy connection has finished
    * @throws ROIException                if there are no ROIs supplied, or a parameter is illegal
    * @throws InvalidArgumentException if any of the arguments are invalid
    */
   public FuzzyConnectWorker(FuzzyConnector connector,
                             List<ROI> seedROIs,
                             ReadableImage[] images,
                             float threshold,
                             boolean connect3D,
                             IntensityRelation[] intensityRelations,
                             boolean fillHoles,
                             boolean combineROIs,
                             boolean writeVRML,
                             short[] probabilities,
                             short[][] edgeAffinities,
                             float priorWeight,
                             String roiFileName,
                             ImageOrganiserFrame frame,
                             CanAddROIToFrame roiTarget,
                             boolean closeImages,
                             boolean verbose,
                             ReportGenerator.ReportType reportType) throws ROIException, InvalidArgumentException
   {
      // The rules are: at least one seed ROI is required. A null image array means no pixels and
      // skips the parameter checks, but an empty array is an error. Every image must match the
      // first in columns, rows and slices, and intensity relations, when given, need one entry per
      // image.
      super(frame, connector.getProgramName());
      this.connector = connector;
      if (seedROIs == null || seedROIs.size() < 1)
      {
         throw new ROIException("no seed ROIs supplied");
      }
      else
      {
         this.seedROIs = seedROIs;
      }

      int nImages = 0;
      if (images == null) // indicates input image not relevant
      {
         nImages = 0;
      }
      else
      {
         nImages = images.length;
         if (nImages < 1)
         {
            throw new ROIException("no input images");
         }

         if (intensityRelations != null)
         {
            if (intensityRelations.length != nImages)
            {
               throw new InvalidArgumentException("number of intensity relationships specified (" +
                                                        intensityRelations.length +
                                                        ") does not match the number of input images (" +
                                                        nImages + ")");
            }
         }
      }
      this.pixelData = new Object[nImages];
      this.pixelTypes = new PixelDataType[nImages];

      // set up ROI writer if required
      if (roiFileName != null) // write ROIs to file
      {
         try
         {
            File roiFile = new File(roiFileName);
            // Resolving the canonical path makes an unusable name fail here, before the file is
            // created.
            roiFile.getCanonicalPath(); // throws IOException for an invalid path
            try
            {
               // UTF-8 is tried first, with the platform default encoding as the fallback.
               this.roiWriter = new OutputStreamWriter(new FileOutputStream(roiFile), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
               this.roiWriter = new OutputStreamWriter(new FileOutputStream(roiFile));
            }
         }
         catch (FileNotFoundException e)
         {
            throw new ROIException("couldn't create ROI file: " + e.getMessage());
         }
         catch (IOException e)
         {
            throw new ROIException("couldn't create ROI file: " + e.getMessage());
         }
      }
      this.imageNames = new String[nImages];

      // loop through all the input images
      for (int imgIndex = 0; imgIndex < nImages; imgIndex++)
      {
         try
         {
            this.imageNames[imgIndex] = images[imgIndex].getSuggestedFileName();
            this.pixelData[imgIndex] = images[imgIndex].getPix(true);
            this.pixelTypes[imgIndex] = images[imgIndex].getPixelDataType();

            if (imgIndex == 0) // first image
            {
               this.nCols = images[imgIndex].getNCols();
               this.nRows = images[imgIndex].getNRows();
               this.nSlices = images[imgIndex].getTotalNSlices();
               try
               {
                  this.pixelWidth = images[imgIndex].getPixelXSize();
                  this.pixelHeight = images[imgIndex].getPixelYSize();
               }
               catch (ParameterNotSetException e)
               {
                  // A missing in-plane pixel size is fatal, since areas and contour geometry
                  // depend on it.
                  throw new InvalidArgumentException("input image " + (imgIndex + 1) + ": " + e.getMessage(), e);
               }
               try
               {
                  // Pixel depth stays 0 when the image lacks it. Only 3D connection insists on a
                  // depth, but reported volumes use it.
                  this.pixelDepth = images[imgIndex].getPixelZSize();
               }
               catch (ParameterNotSetException e)
               {
                  // leave as default
               }
            } // end if (first image)
            else // not first image in list
            {
               if (images[imgIndex].getNCols() != this.nCols)
               {
                  throw new InvalidArgumentException("input image " + (imgIndex + 1) + " does not have same " +
                                                           "number of columns as first input image");
               }
               if (images[imgIndex].getNRows() != this.nRows)
               {
                  throw new InvalidArgumentException("input image " + (imgIndex + 1) + " does not have same " +
                                                           "number of rows as first input image");
               }
               if (images[imgIndex].getTotalNSlices() != this.nSlices)
               {
                  throw new InvalidArgumentException("input image " + (imgIndex + 1) + " does not have same " +
                                                           "number of slices as first input image");
               }
            } // end else (not first image in list)
            // Images are closed only after their pixels have been read, and failures to close are
            // ignored.
            if (closeImages)
            {
               try
               {
                  images[imgIndex].close();
               }
               catch (InvalidImageException ee)
               {
               }
               catch (IOException ee)
               {
               }
            }
         }
         catch (InvalidImageException e)
         {
            throw new InvalidArgumentException("input image " + (imgIndex + 1) + ": " + e.getMessage(), e);
         }
      } // end of loop through all the input images

      // The 0..1 threshold is mapped onto the short membership scale used by the masks; 0.5 gives
      // (short) 16383.5 = 16383. checkParameters then requires the result to lie strictly between
      // 0 and 32767.
      this.threshold = (short)(threshold * 32767.0F);
      this.connect3D = connect3D;
      this.intensityRelations = intensityRelations;
      this.fillHoles = fillHoles;
      this.combineROIs = combineROIs;
      this.writeVRML = writeVRML;
      this.priorWeight = priorWeight;
      // The prior and intensity weights sum to 1, so a prior weight of 0.25 leaves 0.75 for the
      // intensity term.
      this.complementWeight = 1.0F - this.priorWeight;
      this.frame = frame;
      this.roiTarget = roiTarget;
      this.verbose = verbose;
      this.reportType = reportType;
      // Parameters are checked only when pixel data exists. With no images the pixel sizes are
      // still 0 and would fail the check.
      if (this.pixelData != null && this.pixelData.length != 0)
      {
         this.checkParameters();
      }
      // Both arrays are validated against nCols * nRows * nSlices, and the edge check reads
      // connect3D, so both must be set after those fields.
      this.setPriorProbabilities(probabilities);
      this.setEdgeAffinities(edgeAffinities);
      this.outerWorker = this;
   }

   /**
    * Creates a worker from the pixels of a single image.
    *
    * @param seedROIs           input seed ROIs
    * @param pixels             input pixels
    * @param pixelType          input pixel type
    * @param nCols              number of columns in input image
    * @param nRows              number of rows in input image
    * @param nSlices            number of slices in input image
    * @param pixelWidth         input image pixel width
    * @param pixelHeight        input image pixel height
    * @param pixelDepth         input image pixel depth
    * @param threshold          threshold level for fuzzy segmentation: lower values allow for less intensity variation in regions
    * @param connect3D          true if connection units can be connected in 3D
    * @param intensityRelations relationships between intensities in structures specified by input ROIs
    * @param fillHoles          true if holes should be filled
    * @param combineROIs        if true, ROIs will be combined for fuzzy connection step (poorly segmented object)
    * @param writeVRML          boolean flag which is true if a VRML file should be written
    * @param frame              the frame to write log messages to
    * @param roiTarget          where to write the ROIs to
    * @throws ROIException                if there are no ROIs supplied, or a parameter is illegal
    * @throws InvalidArgumentException if any of the arguments are invalid
    */
   public FuzzyConnectWorker(List<ROI> seedROIs,
                             Object pixels,
                             PixelDataType pixelType,
                             int nCols,
                             int nRows,
                             int nSlices,
                             float pixelWidth,
                             float pixelHeight,
                             float pixelDepth,
                             float threshold,
                             boolean connect3D,
                             IntensityRelation[] intensityRelations,
                             boolean fillHoles,
                             boolean combineROIs,
                             boolean writeVRML,
                             ImageOrganiserFrame frame,
                             CanAddROIToFrame roiTarget) throws ROIException, InvalidArgumentException
   {
      // No prior probabilities are passed, so the prior weight given here has no effect on the
      // memberships.
      this(new FuzzyConnector(), seedROIs, new Object[] {pixels}, new PixelDataType[] {pixelType}, nCols, nRows, nSlices,
           pixelWidth, pixelHeight, pixelDepth, threshold, connect3D,
           intensityRelations, fillHoles, combineROIs, writeVRML, null, null, DEFAULT_THETA_X, frame, roiTarget);
   }

   /**
    * Creates a worker without a frame, that closes the input images after they have been read.
    *
    * @param seedROIs           input seed ROIs
    * @param images             input images
    * @param threshold          threshold level for fuzzy segmentation: lower values allow for less intensity variation in regions
    * @param connect3D          true if connection units can be connected in 3D
    * @param intensityRelations relationships between intensities for each input image
    * @param fillHoles          true if holes should be filled
    * @param combineROIs        if true, ROIs will be combined for fuzzy connection step (poorly segmented object)
    * @param probabilities      prior probabilities
    * @param priorWeight        the weight for the prior probability in the joint probability function (0-1)
    * @param roiFileName        if non-null, file name to which to write ROIs
    * @param worker             the thread that created this worker (if any)
    * @throws ROIException                if there are no ROIs, or a parameter is illegal
    * @throws InvalidArgumentException if any of the arguments are invalid
    */
   public FuzzyConnectWorker(final List<ROI> seedROIs,
                             final ReadableImage[] images,
                             final float threshold,
                             boolean connect3D,
                             IntensityRelation[] intensityRelations,
                             boolean fillHoles, boolean combineROIs,
                             short[] probabilities,
                             float priorWeight,
                             String roiFileName,
                             final MonitorWorker worker) throws ROIException, InvalidArgumentException
   {
      // run the actual constructor
      this(new FuzzyConnector(), seedROIs, images, threshold, connect3D, intensityRelations,
           fillHoles, combineROIs, false/*writeVRML*/,
           probabilities, null, priorWeight, roiFileName,
           null, null, true, false, null, worker);

   }

   /**
    * Creates a worker from a set of input images, on behalf of an outer worker.
    *
    * @param connector          the FuzzyConnector object
    * @param seedROIs           input seed ROIs
    * @param images             input images
    * @param threshold          the segmentation threshold: lower values allows less intensity variation in features
    * @param connect3D          true if connection units can be connected in 3D
    * @param intensityRelations relationships between intensities in structures specified by input ROIs
    * @param fillHoles          true if holes should be filled
    * @param combineROIs        if true, ROIs will be combined for fuzzy connection step (poorly segmented object)
    * @param writeVRML          boolean flag which is true if a VRML file should be written
    * @param priorProbabilities prior probabilities
    * @param edgeAffinities     edge affinities along each dimension
    * @param priorWeight        the weight for the prior probability in the joint probability function (0-1)
    * @param roiFileName        if non-null, file name to which to write ROIs
    * @param frame              the frame to write log messages to
    * @param roiTarget          where to write the ROIs to
    * @param closeImages        if true, then any read input images will be closed after they have been read
    * @param verbose            if true, progress messages are printed to stdout
    * @param reportType         the type of report to generate after fuzzy connection has finished
    * @param worker             the thread that created this worker (if any), or null if not required
    * @throws ROIException                if there are no ROIs supplied, or a parameter is illegal
    * @throws InvalidArgumentException if any of the arguments are invalid
    */
   public FuzzyConnectWorker(FuzzyConnector connector,
                             final List<ROI> seedROIs,
                             final ReadableImage[] images,
                             final float threshold,
                             final boolean connect3D,
                             IntensityRelation[] intensityRelations,
                             final boolean fillHoles,
                             final boolean combineROIs,
                             boolean writeVRML,
                             short[] priorProbabilities,
                             short[][] edgeAffinities,
                             float priorWeight,
                             String roiFileName,
                             ImageOrganiserFrame frame,
                             CanAddROIToFrame roiTarget,
                             boolean closeImages,
                             boolean verbose,
                             ReportGenerator.ReportType reportType,
                             final MonitorWorker worker) throws ROIException, InvalidArgumentException
   {
      super(frame, connector.getProgramName());
      this.connector = connector;
      if (seedROIs == null || seedROIs.size() < 1)
      {
         throw new ROIException("no seed ROIs supplied");
      }
      this.seedROIs = seedROIs;

      int nImages = 0;
      if (images == null)
      {
         nImages = 0;
      }
      else
      {
         nImages = images.length;
         if (nImages < 1)
         {
            throw new ROIException("no input images");
         }

         if (intensityRelations != null)
         {
            if (intensityRelations.length != nImages)
            {
               throw new InvalidArgumentException("number of intensity relationships specified (" + intensityRelations.length +
                                                        ") does not match the number of input images (" + nImages + ")");
            }
         }
      }
      this.pixelData = new Object[nImages];
      this.pixelTypes = new PixelDataType[nImages];
      if (roiFileName != null) // write ROIs to file
      {
         try
         {
            File roiFile = new File(roiFileName);
            roiFile.getCanonicalPath(); // throws IOException for an invalid path
            try
            {
               this.roiWriter = new OutputStreamWriter(new FileOutputStream(roiFile), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
               this.roiWriter = new OutputStreamWriter(new FileOutputStream(roiFile));
            }
         }
         catch (FileNotFoundException e)
         {
            throw new ROIException("couldn't create ROI file: " + e.getMessage());
         }
         catch (IOException e)
         {
            throw new ROIException("couldn't create ROI file: " + e.getMessage());
         }
      }
      this.imageNames = new String[nImages];
      for (int imgIndex = 0; imgIndex < nImages; imgIndex++)
      {
         try
         {
            this.imageNames[imgIndex] = images[imgIndex].getSuggestedFileName();
            this.pixelData[imgIndex] = images[imgIndex].getPix(true);
            this.pixelTypes[imgIndex] = images[imgIndex].getPixelDataType();
            if (imgIndex == 0) // first image
            {
               this.nCols = images[imgIndex].getNCols();
               this.nRows = images[imgIndex].getNRows();
               this.nSlices = images[imgIndex].getTotalNSlices();
               try
               {
                  this.pixelWidth = images[imgIndex].getPixelXSize();
                  this.pixelHeight = images[imgIndex].getPixelYSize();
               }
               catch (ParameterNotSetException e)
               {
                  throw new InvalidArgumentException("input image " + (imgIndex + 1) + ": " + e.getMessage(), e);
               }
               try
               {
                  this.pixelDepth = images[imgIndex].getPixelZSize();
               }
               catch (ParameterNotSetException e)
               {
                  // leave as default
               }
            } // end if (first image)
            else // not first image in list
            {
               if (images[imgIndex].getNCols() != this.nCols)
               {
                  throw new InvalidArgumentException("input image " + (imgIndex + 1) + " does not have same " +
                                                           "number of columns as first input image");
               }
               if (images[imgIndex].getNRows() != this.nRows)
               {
                  throw new InvalidArgumentException("input image " + (imgIndex + 1) + " does not have same " +
                                                           "number of rows as first input image");
               }
               if (images[imgIndex].getTotalNSlices() != this.nSlices)
               {
                  throw new InvalidArgumentException("input image " + (imgIndex + 1) + " does not have same " +
                                                           "number of slices as first input image");
               }
            } // end else (not first image in list)
            if (closeImages)
            {
               try
               {
                  images[imgIndex].close();
               }
               catch (InvalidImageException ee)
               {
               }
               catch (IOException ee)
               {
               }
            }
         }
         catch (InvalidImageException e)
         {
            throw new InvalidArgumentException("input image " + (imgIndex + 1) + ": " + e.getMessage(), e);
         }
      }

      this.threshold = (short)(threshold * 32767.0F);
      this.connect3D = connect3D;
      this.intensityRelations = intensityRelations;
      this.fillHoles = fillHoles;
      this.combineROIs = combineROIs;
      this.writeVRML = writeVRML;
      this.priorWeight = priorWeight;
      this.complementWeight = 1.0F - this.priorWeight;
      this.frame = frame;
      this.roiTarget = roiTarget;
      this.verbose = verbose;
      this.reportType = reportType;
      if (this.pixelData != null && this.pixelData.length != 0)
      {
         this.checkParameters();
      }
      this.setPriorProbabilities(priorProbabilities);
      this.setEdgeAffinities(edgeAffinities);
      // A null outer worker means this worker checks its own cancellation and produces its own
      // report.
      this.outerWorker = (worker == null) ? this : worker;
   }

   /**
    * Creates a worker from pixel arrays supplied directly.
    *
    * @param connector          the FuzzyConnector object
    * @param seedROIs           input seed ROIs
    * @param pixelData          input pixels
    * @param pixelTypes         input pixel types
    * @param nCols              number of columns in input image
    * @param nRows              number of rows in input image
    * @param nSlices            number of slices in input image
    * @param pixelWidth         input image pixel width
    * @param pixelHeight        input image pixel height
    * @param pixelDepth         input image pixel depth
    * @param threshold          the segmentation threshold: lower values allows less intensity variation in features
    * @param connect3D          true if connection units can be connected in 3D
    * @param intensityRelations relationships between intensities in structures specified by input ROIs
    * @param fillHoles          true if holes should be filled
    * @param combineROIs        if true, ROIs will be combined for fuzzy connection step
    * @param writeVRML          boolean flag which is true if a VRML file should be written
    * @param priorProbabilities prior probabilities
    * @param edgeAffinities     edge affinities along each dimension
    * @param priorWeight        the weight for the prior probability in the joint probability function (0-1)
    * @param frame              the frame to write log messages to
    * @param roiTarget          where to write the ROIs to
    * @throws ROIException                if there are no ROIs supplied, or a parameter is illegal
    * @throws InvalidArgumentException if any of the arguments are invalid
    */
   FuzzyConnectWorker(FuzzyConnector connector,
                      final List<ROI> seedROIs,
                      final Object[] pixelData,
                      final PixelDataType[] pixelTypes,
                      final int nCols,
                      final int nRows,
                      final int nSlices,
                      final float pixelWidth,
                      final float pixelHeight,
                      final float pixelDepth,
                      final float threshold,
                      final boolean connect3D,
                      IntensityRelation[] intensityRelations,
                      final boolean fillHoles,
                      final boolean combineROIs,
                      final boolean writeVRML,
                      short[] priorProbabilities,
                      short[][] edgeAffinities,
                      float priorWeight,
                      final ImageOrganiserFrame frame,
                      final CanAddROIToFrame roiTarget) throws ROIException, InvalidArgumentException
   {
      // Unlike the image-based constructors, this one always checks parameters, writes no ROI
      // file, prints nothing and has no image names for reports.
      super(frame, connector.getProgramName());
      this.connector = connector;
      if (seedROIs == null || seedROIs.size() < 1)
      {
         throw new ROIException("no seed ROIs supplied");
      }
      this.seedROIs = seedROIs;
      this.pixelData = pixelData;
      this.pixelTypes = pixelTypes;
      this.nCols = nCols;
      this.nRows = nRows;
      this.nSlices = nSlices;
      this.pixelWidth = pixelWidth;
      this.pixelHeight = pixelHeight;
      this.pixelDepth = pixelDepth;
      this.threshold = (short)(threshold * 32767.0F);
      this.connect3D = connect3D;
      // Intensity relations need one entry per pixel array.
      if (intensityRelations != null && intensityRelations.length != pixelData.length)
      {
         throw new InvalidArgumentException("number of intensity relationships specified (" + intensityRelations.length +
                                                  ") does not match the number of input images (" + pixelData.length + ")");
      }
      this.intensityRelations = intensityRelations;
      this.fillHoles = fillHoles;
      this.combineROIs = combineROIs;
      this.writeVRML = writeVRML;
      this.priorWeight = priorWeight;
      this.complementWeight = 1.0F - this.priorWeight;
      this.roiWriter = null;
      this.frame = frame;
      this.roiTarget = roiTarget;
      this.verbose = false;
      this.reportType = null;
      this.imageNames = null;
      this.checkParameters();
      this.setPriorProbabilities(priorProbabilities);
      this.setEdgeAffinities(edgeAffinities);
      this.outerWorker = this;
   }

   /**
    * Sets the prior probabilities used in the joint probability function.
    *
    * @param probabilities the probabilities array
    * @throws InvalidArgumentException if the array does not match the image size.
    */
   void setPriorProbabilities(short[] probabilities) throws InvalidArgumentException
   {
      try
      {
         // The finally block stores the array whether or not a check throws, and an image with no
         // voxels skips the checks. Only negative values are rejected, since a short cannot exceed
         // 32767.
         if (probabilities == null)
         {
            // no need to do anything here
         }
         else if (this.nCols * this.nRows * this.nSlices > 0)
         {
            // check that all the probabilities are legal
            if (probabilities.length != this.nCols * this.nRows * this.nSlices)
            {
               throw new InvalidArgumentException("prior probability array is of wrong length for this image " +
                                                        "(expected " + Integer.toString(this.nCols * this.nRows * this.nSlices) +
                                                        " got " + probabilities.length + ")");
            }
            else
            {
               for (final short probability : probabilities)
               {
                  if (probability < 0)
                  {
                     throw new InvalidArgumentException("illegal probability value " + probability +
                                                              ": probabilitiess must be be between 0 and " +
                                                              32767 + " inclusive");
                  }
               }
            }
         }
      }
      finally
      {
         synchronized (FuzzyConnectWorker.this)
         {
            this.priorProbabilities = probabilities;
         }
      }
   } // setPriorProbabilities()

   /**
    * Sets the edge affinities used to multiply the joint probability function along each image axis.
    *
    * @param affinities the edge affinity arrays in the X, Y and Z directions
    * @throws InvalidArgumentException if the array does not match the image size.
    */
   void setEdgeAffinities(short[][] affinities) throws InvalidArgumentException
   {
      try
      {
         if (affinities == null)
         {
            // no need to do anything here
         }
         else
         {
            // In 3D exactly three arrays (x, y, z) are needed. In 2D at least two are needed,
            // since x and y are read at indices 0 and 1.
            if (this.connect3D && affinities.length != 3)
            {
               throw new InvalidArgumentException("edge affinities array must be of length 3");
            }
            if (affinities.length < 2)
            {
               throw new InvalidArgumentException("edge affinities array must be at least of length 2");
            }

            for (int i = 0; i < affinities.length; i++)
            {
               // Lengths are checked only when the image has voxels.
               if (this.nCols * this.nRows * this.nSlices > 0)
               {
                  // check that all the edge affinity is legal
                  if (affinities[i].length != this.nCols * this.nRows * this.nSlices)
                  {
                     throw new InvalidArgumentException("edge affinities array " + (i + 1) + " is of wrong length for this image " +
                                                              "(expected " + Integer.toString(this.nCols * this.nRows * this.nSlices) +
                                                              " got " + affinities[i].length + ")");
                  }
                  else
                  {
                     for (final short affinity : affinities[i])
                     {
                        if (affinity < 0)
                        {
                           throw new InvalidArgumentException("illegal edge affinity value " + affinity +
                                                                    ": affinities must be be between 0 and " +
                                                                    32767 + " inclusive");
                        }
                     }
                  }
               }
            }
         }
      }
      finally
      {
         synchronized (FuzzyConnectWorker.this)
         {
            this.edgeAffinities = affinities;
         }
      }
   } // setEdgeAffinities()

   /**
    * Checks that the fuzzy connection parameters are legal.
    *
    * @throws ROIException if a parameter is out of range.
    */
   private void checkParameters() throws ROIException
   {
      // This rejects inputs that scale to 0 or to 32767 or beyond, e.g. 1.0, or 0.00001, which
      // truncates to 0.
      if (this.threshold <= 0 || this.threshold >= 32767)
      {
         throw new ROIException("illegal fuzzy threshold level: " + this.threshold);
      }
      if (this.pixelWidth <= 0.0F)
      {
         throw new ROIException("illegal pixel width: " + this.pixelWidth);
      }
      if (this.pixelHeight <= 0.0F)
      {
         throw new ROIException("illegal pixel height: " + this.pixelHeight);
      }
      if (this.connect3D && this.pixelDepth <= 0.0F)
      {
         throw new ROIException("illegal pixel depth: " + this.pixelDepth);
      }
      if (this.priorWeight < 0.0F || this.priorWeight > 1.0F)
      {
         throw new ROIException("illegal weight for prior probability: " + this.priorWeight +
                                      " (must be between 0 and 1 inclusive)");
      }
   } // checkParameters()

   /**
    * Carry out the fuzzy connection, generating the ROIs.
    *
    * @return ExitStatus.NORMAL if successful, an error status on failure
    */
   @Override
   public ExitStatus doInBackground()
   {
      // Running one step below normal priority lets normal-priority threads, such as the event
      // dispatch thread, take precedence over the segmentation.
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
      try
      {
         if (this.frame != null)
         {
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
                                                                         "Fuzzy Connection in progress ...",
                                                                         "Fuzzy Connector");
            this.frame.showStatus("finding seed pixels ...");
         }
         int nROIs = this.seedROIs.size();
         int roiSlice;                // slice number covered by ROI
         SeedStatistics seedStats;    // seed statistics
         int nVoxels = this.nCols * this.nRows * this.nSlices; // total number of voxels in image
         short[] mask; // is pixel part of mask for each ROI?
         short[] combinedMask;        // is pixel part of mask for all selected ROIs?
         // Zero means outside. The combined mask is what the VRML surface and the ROIs are built
         // from.
         combinedMask = new short[nVoxels];
         ROI roi;
         ROIStats stats;
         List roiList;

         int roiIndex; // ROI index loop variable

         // A single ROI, or pooled ROIs, share one set of seed statistics and one growth pass.
         // Otherwise every ROI gets its own statistics and a fresh mask, so one ROI's intensities
         // do not shape another ROI's region.
         if (nROIs == 1 || this.combineROIs) // we will calculate one set of segmentation parameters for whole ROI
         {
            seedStats = new SeedStatistics(this.pixelData.length); // create the seed statistics
            for (roiIndex = 0; roiIndex < nROIs; roiIndex++)
            {
               roi = this.seedROIs.get(roiIndex);
               // Deleted ROIs contribute no seeds.
               if (!roi.isDeleted())
               {
                  this.markSeeds(roi, combinedMask, seedStats);
                  // the outer worker may be running several fuzzy connections
                  try
                  {
                     this.outerWorker.checkCancelled();
                  }
                  catch (CancelledException e)
                  {
                     return ExitStatus.CANCELLED_BY_USER;
                  }
               }
            } // end for
            if (this.frame != null)
            {
               this.frame.showStatus("fuzzy connecting ...");
            }
            this.featureCount += fuzzyConnect(combinedMask, seedStats, this);
         } // end if 
         else // we will work with each ROI separately
         {
            for (roiIndex = 0; roiIndex < nROIs; roiIndex++)
            {
               seedStats = new SeedStatistics(this.pixelData.length); // create the seed statistics
               roi = this.seedROIs.get(roiIndex);
               if (!roi.isDeleted())
               {
                  mask = new short[nVoxels]; // set up mask to exclude all pixels initially
                  this.markSeeds(roi, mask, seedStats);

                  if (this.frame != null)
                  {
                     this.frame.showStatus("fuzzy connecting ROI " + (roiIndex + 1) + " ...");
                  }
                  this.featureCount += fuzzyConnect(mask, seedStats, this);

                  // now combine this ROI's mask with all the other ROIs so far found
                  for (int voxel = 0; voxel < nVoxels; voxel++)
                  {
                     // Merging keeps the higher membership per voxel, so the combined mask is the
                     // fuzzy union of all ROIs processed so far.
                     if (mask[voxel] > combinedMask[voxel])
                     {
                        combinedMask[voxel] = mask[voxel];
                     }
                  }

                  // the outer worker may be running several fuzzy connections
                  try
                  {
                     this.outerWorker.checkCancelled();
                  }
                  catch (CancelledException e)
                  {
                     return ExitStatus.CANCELLED_BY_USER;
                  }
               }
            } // end for (all ROIs)
         } // end of else (separate ROI for each ROI)

         // now write the VRML if required

         if (this.writeVRML)
         {
            try
            {
               this.writeVRMLFile(combinedMask);
            }
            catch (CancelledException e)
            {
               if (this.frame != null)
               {
                  this.frame.showStatus("write of VRML file cancelled");
               }
            }
            catch (IOException e)
            {
               if (this.frame != null)
               {
                  this.frame.showStatus("write of VRML file failed: " + e.getMessage());
                  this.frame.showError("write of VRML file failed: " + e.getMessage());
               }
               else
               {
                  System.err.println(connector.getProgramName() + ": ERROR: write of VRML file failed: " + e.getMessage() + ".");
               }
            }
         }

         // now create all the ROIs

         if (this.frame != null)
         {
            this.frame.showStatus("creating ROIs ...");
         }
         // create the ROIs
         if (this.verbose)
         {
            System.out.print(connector.getProgramName() + ": creating ROIs ");
         }
         roiList = new LinkedList();
         for (roiSlice = 0; roiSlice < this.nSlices; roiSlice++)
         {
            if (this.verbose)
            {
               System.out.print(".");
            }
            // Contours are traced on the short membership mask at the threshold level, taking the
            // high side as inside.
            List thisSliceROIs = ContourROI.getInstances(combinedMask, PixelDataType.SHORT, null, null, roiSlice,
                                                         this.nCols, this.nRows, this.pixelWidth, this.pixelHeight,
                                                         (byte) 0, this.threshold, IntensityRelation.HYPERINTENSE,
                                                         false, false);
            if (thisSliceROIs != null && thisSliceROIs.size() > 0)
            {
               // remove all ROIs that are too small
               int i = 0;
               while (i < thisSliceROIs.size())
               {
                  roi = (ROI) thisSliceROIs.get(i);
                  stats = roi.getStats(null, null, this.nCols, this.nRows, 0, this.pixelWidth, this.pixelHeight, null);
                  // Contours with no stats, or with less area than one pixel, are dropped; with
                  // 0.5 mm by 0.5 mm pixels the cut-off is 0.25 mm^2. The index advances only when
                  // nothing was removed, so the element that slid into place is still tested.
                  if (stats == null || stats.area < this.pixelWidth * this.pixelHeight)
                  {
                     thisSliceROIs.remove(roi);
                  }
                  else
                  {
                     i++;
                  }
               } // end
               if (this.fillHoles)
               {
                  // remove all ROIs contained within another
                  ROI outerROI;
                  ROI innerROI;
                  // With hole filling, any contour lying inside another is dropped, so only
                  // outermost contours remain and their enclosed areas are kept whole.
                  for (int outerRoiIndex = 0; outerRoiIndex < thisSliceROIs.size(); outerRoiIndex++)
                  {
                     outerROI = (ROI) thisSliceROIs.get(outerRoiIndex);
                     for (int innerRoiIndex = 0; innerRoiIndex < thisSliceROIs.size(); innerRoiIndex++)
                     {
                        if (outerRoiIndex != innerRoiIndex)
                        {
                           innerROI = (ROI) thisSliceROIs.get(innerRoiIndex);
                           if (outerROI.contains(innerROI))
                           {
                              thisSliceROIs.remove(innerRoiIndex);
                              // After a removal, the inner index steps back so the element that
                              // moved into its place is still tested. If the removed contour lay
                              // before the outer one, the outer index also steps back so it keeps
                              // pointing at the same contour.
                              if (--innerRoiIndex < outerRoiIndex)
                              {
                                 outerRoiIndex--;
                              }
                           }
                        }
                     } // end for (inner loop)
                  } // end for (outer loop)
               } // end if (fillHoles)

               // now calculate statistics on the ROIs
               stats = ROI.getStats(thisSliceROIs, null, null,
                                    this.nCols, this.nRows, 0,
                                    this.pixelWidth, this.pixelHeight,
                                    CombineMode.XOR, MaskAction.NONE, MaskMode.HALF, 0.0, null);
               if (stats != null)
               {
                  this.totalArea += stats.area;
               }
               roiList.addAll(thisSliceROIs);
            }
            // the outer worker may be running several fuzzy connections
            this.outerWorker.checkCancelled();
         }
         if (this.verbose)
         {
            System.out.println(" done.");
         }

         // now we have the list of ROIs, write them to the ROI writer if we have been given one
         // otherwise give the list to the tool frame
         if (roiList == null)
         {
            this.errorMessage = "no ROIs found";
            return ExitStatus.NON_SPECIFIC_ERROR;
         }
         else if (this.frame != null && this.roiWriter == null)
         {
            // ROIs go to the frame's target only when there is a frame and no ROI file; a ROI file
            // takes precedence even when a frame is present.
            this.frame.showStatus("adding ROIs ...");
            // now loop through the found ROIs to see which slices they are on
            // select those on the target slice
            Integer targetSlice = this.roiTarget.getSelectedSlice();
            for (int index = 0; index < roiList.size(); index++)
            {
               roi = (ROI) roiList.get(index);
               if (targetSlice != null && roi.getSlice() == targetSlice)
               {
                  roi.setState(ROIState.SELECTED);
               }
            }
            this.roiTarget.addROIs(roiList); // write all ROIs to frame
         } // end if (frame != null)
         else if (this.roiWriter != null)
         {
            if (this.frame != null)
            {
               this.frame.showStatus("writing ROIs ...");
            }
            if (this.verbose)
            {
               System.out.print(connector.getProgramName() + ": writing ROIs ... ");
            }
            ROI.write(roiList, this.roiWriter,
                        "Created by FuzzyConnector thr=" +
                              LocaleIndependentFormats.THREE_DP_FORMAT.format(this.threshold / 32767.0F) +
                              " wt=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(this.priorWeight) +
                              " 3D=" + (this.connect3D ? "yes" : "no"),
                        (String) null,
                        this.nCols, this.nRows, this.pixelWidth, this.pixelHeight,
                        this.pixelTypes[0], null);
            // The writer is closed after the single write, so a worker writes its ROI file only
            // once.
            this.roiWriter.close();
            if (this.verbose)
            {
               System.out.println("done. ");
            }
            // record the input image names for the report
            if (this.imageNames != null)
            {
               if (this.imageNames.length == 1)
               {
                  this.reportLines.add("For input image: " + this.imageNames[0]);
               }
               else
               {
                  this.reportLines.add("For input images:");
                  for (int i = 0; i < this.imageNames.length; i++)
                  {
                     this.reportLines.add(this.imageNames[i]);
                  }
               }
            }
            this.reportLines.add("Total number of features found=" + this.featureCount);
            this.reportLines.add("Total area of features=" +
                                       LocaleIndependentFormats.TWO_DP_FORMAT.format(this.totalArea) +
                                       " sq. mm.");
            // Area in mm^2 times slice depth in mm gives mm^3, and dividing by 1000 gives ml; 2000
            // mm^2 at 2 mm depth is 4000 mm^3, printed as 4.0000 ml. With no pixel depth set the
            // volume reads 0.
            this.reportLines.add("Total volume of features=" +
                                       LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.totalArea * this.pixelDepth / 1000.0D) +
                                       " ml.");
            // The report is printed to stdout, and optionally written to a file, only when there
            // is no frame and no outer worker. Otherwise the lines are left in reportLines.
            if (this.frame == null && this.outerWorker == this)
            {
               for (String line : this.reportLines)
               {
                  System.out.println(connector.getProgramName() + ": " + line);
               }
               if (this.reportType != null)
               {
                  try
                  {
                     // The report file name is the first input image name with a .pdf suffix.
                     this.writeReport(ReportGenerator.getInstance(this.reportType,
                                                                  "Fuzzy Connector",
                                                                  new File(ImageName.addSuffix(this.imageNames[0], ".pdf"))),
                                      this.imageNames,
                                      this.featureCount, this.totalArea);
                  }
                  catch (IOException | DocumentException e)
                  {
                     System.err.println(connector.getProgramName() + ": ERROR: couldn't create report: " +
                                              e.getMessage() + ".");
                  }
               }
            }
         } // end if (roiWriter != null)
         else
         {
            assert false : "frame is null and roiWriter is null";
         }
      } // end try
      catch (CancelledException e)
      {
         return ExitStatus.CANCELLED_BY_USER;
      }
      catch (IOException e)
      {
         this.errorMessage = "write of ROIs failed: " + e.getMessage();
         return ExitStatus.IO_ERROR;
      }
      catch (ROIException e)
      {
         this.errorMessage = e.getMessage();
         return ExitStatus.ROI_ERROR;
      }
      catch (OutOfMemoryError e)
      {
         this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";

         return ExitStatus.OUT_OF_MEMORY;
      }
      catch (Throwable e) // catch-all
      {
         // Any other failure is passed to the platform error reporter and ends with
         // INTERNAL_ERROR.
         com.velsavia.platform.ErrorReporter.report(e);
         this.errorMessage = e.toString();
         return ExitStatus.INTERNAL_ERROR;
      }
      finally // reset thread resources
      {
         // Dropping the pixel arrays and seed ROIs on every exit path releases their references
         // once the run ends.
         this.pixelData = null;
         this.seedROIs = null;
      }

      // normal return
      return ExitStatus.NORMAL;

   } // doInBackground()

   /**
    * Method called by the Event Dispatch thread when the segmentation is complete, either by finishing,
    * or by the user cancelling it.
    */
   @Override
   public void done()
   {
      if (this.frame != null)
      {
         this.frame.removeActionWorker(this); // unregister itself from the frame
         this.frame.showStatus("fuzzy connection done"); // tell the frame that it's finished
      }

      super.done(); // call the MonitorWorker's done()
      // Nothing is shown after a cancel. An error message set by doInBackground is shown only when
      // there is a frame.
      if (!isCancelled())
      {
         if (this.errorMessage != null)
         {
            if (this.frame != null)
            {
               this.frame.showStatus(this.errorMessage);
               this.frame.showError(this.errorMessage);
            }
         }
         else if (this.frame != null && (this.outerWorker == this))
         {
            // write out the report now, if required
            try
            {
               // put up a report dialog
               ReportGenerator reportWriter = ReportGenerator.getInstance(this.frame, this.reportLines, "Fuzzy Connector",
                                                                          (this.imageNames == null) ? null : this.imageNames[0]);
               // A null generator is treated as the user cancelling the report dialog.
               if (reportWriter == null)
               {
                  this.frame.showStatus("report generation cancelled");
                  return;
               }
               this.frame.showStatus("writing report ...");
               this.writeReport(reportWriter, this.imageNames, this.featureCount, this.totalArea);
               this.frame.showStatus("report created");
            }
            catch (IOException | DocumentException e)
            {
               this.frame.showError("could not create report: " + e.getMessage());
               this.frame.showStatus("could not create report");
            }
         }
      }
   } // done()

   /**
    * Finds and marks seeds from an input ROI.
    * The voxels of the markInROI array that lie inside the ROI are set to the maximum membership value,
    * and their intensities are used to update the seed statistics.
    *
    * @param roi       the ROI that defines the seeds
    * @param markInROI the pixel marks to update for voxels in this ROI
    * @param seedStats the statistics to update
    */
   private void markSeeds(ROI roi, short[] markInROI, SeedStatistics seedStats) throws ROIException
   {
      int roiSlice = roi.getSlice(); // slice number covered by ROI

      // A marker seeds only one voxel at full membership. Its 4 or 6 face neighbours inside the
      // volume are also added to the statistics, so a single point still yields several samples.
      if (roi instanceof Marker)
      {
         Marker marker = (Marker)roi;
         float xMMPos = (float)marker.getX(); // marker x location in mm
         float yMMPos = (float)marker.getY(); // marker y location in mm
         int col = (int)ROI.mmPosToPix(xMMPos, this.pixelWidth, this.nCols); // pixel column pointed to by marker
         int row = (int)ROI.mmPosToPix(yMMPos, this.pixelHeight, this.nRows); // pixel row pointed to by marker
         Voxel seed = new Voxel(this, col, row, roiSlice, this.pixelData, this.pixelTypes,
                                this.nCols, this.nRows);

         // set the seed pixel to the maximum membership value
         this.setVoxelValue(markInROI, seed, (short) 32767);
         seedStats.addSample(seed.intensities);

         // now add the neighbouring voxels to the seed statistics
         int nNeighbours = (this.connect3D) ? 6 : 4;
         int dx, dy, dz;
         int nx, ny, nz; // neighbour's indices

         dx = dy = dz = 0;

         for (int i = 0; i < nNeighbours; i++)
         {
            // The offsets are built cumulatively: each case changes only what differs from the
            // previous case. In order this gives (+1,0,0), (0,+1,0), (0,-1,0), (-1,0,0), (0,0,-1),
            // (0,0,+1). Reordering the cases breaks the pattern. growRegion, addNeighbours and
            // floodNeighbours use the same scheme.
            switch (i)
            {
               case 0: // voxel to the "right" of seed voxel
                  dx = +1;
                  break;
               case 1: // voxel "above" seed voxel
                  dx = 0;
                  dy = +1;
                  break;
               case 2: // voxel "below" seed voxel
                  dy = -1;
                  break;
               case 3: // voxel to the "left" of seed voxel
                  dx = -1;
                  dy = 0;
                  break;
               case 4: // voxel on the lower slice number
                  dx = 0;
                  dz = -1;
                  break;
               case 5: // voxel on the higher slice number
                  dz = +1;
                  break;
               default:
                  throw new InternalError("illegal switch");
            }

            nx = seed.x + dx;
            ny = seed.y + dy;
            nz = seed.z + dz;
            // Neighbours outside the volume are skipped, so a seed on the image edge contributes
            // fewer samples.
            if (!(nx < 0 || nx >= this.nCols || ny < 0 || ny >= this.nRows || nz < 0 || nz >= this.nSlices))
            {
               Voxel neighbour = new Voxel(this, nx, ny, nz, this.pixelData, this.pixelTypes, this.nCols, this.nRows);
               // update the seed pixel statistics
               seedStats.addSample(neighbour.intensities);
            }
         }
      }
      else if (roi instanceof LineROI)
      {
         LineROI line = (LineROI)roi;
         double x1 = line.getX1(); // mm x coordinate of start of line
         double y1 = line.getY1(); // mm y coordinate of start of line
         double x2 = line.getX2(); // mm x coordinate of end of line
         double y2 = line.getY2(); // mm y coordinate of end of line

         // get the ROI's bounding box
         int startCol = (int)ROI.mmPosToPix(x1, this.pixelWidth, this.nCols);
         int startRow = (int)ROI.mmPosToPix(y1, this.pixelHeight, this.nRows);
         int endCol = (int)ROI.mmPosToPix(x2, this.pixelWidth, this.nCols);
         int endRow = (int)ROI.mmPosToPix(y2, this.pixelHeight, this.nRows);

         // rearrange into correct order
         if (endCol < startCol)
         {
            int temp = startCol;
            startCol = endCol;
            endCol = temp;
         }
         if (endRow < startRow)
         {
            int temp = startRow;
            startRow = endRow;
            endRow = temp;
         }

         // now test all pixels within the line's bounding box
         Voxel seed; // the voxel currently being tested
         for (int row = startRow; row <= endRow; row++)
         {
            for (int col = startCol; col <= endCol; col++)
            {
               Rectangle2D bbox = new Rectangle2D.Double(col, row, 1.0, 1.0); // bounding box of pixel
               // A pixel counts when the line runs through its unit square for a positive length,
               // so a pixel the line only touches at a corner is not marked.
               if (line.getIntersectionLength(bbox, this.nCols, this.nRows, this.pixelWidth, this.pixelHeight) > 0.0)
               {
                  // we have a pixel that intersects with the line
                  seed = new Voxel(this, col, row, roiSlice, this.pixelData, this.pixelTypes, this.nCols, this.nRows);

                  // set the seed pixel to the maximum membership value
                  this.setVoxelValue(markInROI, seed, (short) 32767);

                  // update the seed stats
                  seedStats.addSample(seed.intensities);
               }
            }
         }
      }
      else if (roi instanceof CurvedLineROI)
      {
         Point2D[] vertices = ((CurvedLineROI)roi).getVertices();

         // Each pair of consecutive vertices becomes one straight segment on the same slice, so
         // with fewer than two vertices nothing is marked. Pixels at a joint may be sampled by
         // both segments.
         for (int i = 0; i < (vertices.length - 1); i++)
         {
            // create a lineROI for each segment of the curved line
            LineROI segment = new LineROI(vertices[i].getX(), vertices[i].getY(),
                                          vertices[i + 1].getX(), vertices[i + 1].getY(), ROIState.NORMAL);
            segment.setSlice(roiSlice);
            // recursively mark the seeds for each segment
            markSeeds(segment, markInROI, seedStats);
         }
      }
      else // is some other type of ROI
      {
         // load up a bit set with areas that are within the ROI
         int nPixels = this.nCols * this.nRows; // total number of pixels in each slice
         // Only the ROI's own slice is masked. The bit set covers one plane, indexed row * nCols +
         // col.
         BitSet bitSet = new BitSet(nPixels); // set up bit set (initially to false)
         // now put ROI mask in bit set
         roi.getStats(bitSet, PixelDataType.BINARY, this.nCols, this.nRows, 0,
                      this.pixelWidth, this.pixelHeight, MaskAction.MASK_INSIDE, MaskMode.HALF, 1.0, (PrintStream)null, false, null);
         // now set the 3D segmentation mask according to the ROI slice
         for (int row = 0; row < this.nRows; row++)
         {
            for (int col = 0; col < this.nCols; col++)
            {
               if (bitSet.get(row * this.nCols + col)) // located inside pixel
               {
                  Voxel seed = new Voxel(this, col, row, roiSlice, this.pixelData, this.pixelTypes,
                                         this.nCols, this.nRows);
                  // set the seed pixel to the maximum membership value
                  this.setVoxelValue(markInROI, seed, (short) 32767);
                  seedStats.addSample(seed.intensities);
               }
            } // end for
         } // end for
      } // end else (ROI is another shape)

   } // markSeeds()

   /**
    * Fuzzy connects the pixels surrounding the seed pixels, setting fuzzy membership values greater than
    * the threshold for the surrounding pixels. This operation is repeated iteratively, with the seed
    * pixels being all the non-zero pixels from one iteration feeding into the next. The algorithm
    * stops when no new fuzzy membership values have been generated.
    *
    * @param segMask      the segmentation mask matrix for this ROI
    * @param meanAndCovar the mean and covariance matrix for the seed pixel grey levels
    * @param worker       the worker that is running this segmentation
    * @return the number of features found
    * @throws ROIException if the seed pixels are insufficient to fuzzy connect anything
    */
   private int fuzzyConnect(short[] segMask,
                            SeedStatistics meanAndCovar,
                            MonitorWorker worker) throws ROIException
   {
      TreeSet<Voxel> pixList; // list of pixels (in order of distance to cursor) whose neighbours need checking
      // The queue is a sorted set ordered by PixelComparator. Its first element is processed next,
      // and a voxel that compares equal to one already queued is not added twice.
      pixList = new TreeSet<>(new PixelComparator(this.nCols, this.nRows));

      // pre-scan the input segmentation mask, adding neighbours to all seed pixels
      int offset = 0; // offset into mask
      int planeOffset = 0; // offset into mask for current plane
      int rowOffset = 0; // offset into mask for current row
      // Every voxel already at or above the threshold, including every seed marked with 32767, has
      // its in-volume neighbours queued. In separate-ROI mode the mask holds only the current
      // ROI's seeds.
      for (int col, row, slice = 0; slice < this.nSlices; slice++)
      {
         rowOffset = 0;
         for (row = 0; row < this.nRows; row++)
         {
            offset = planeOffset + rowOffset;
            for (col = 0; col < this.nCols; col++)
            {
               if (segMask[offset] >= this.threshold)
               {
                  this.addNeighbours(pixList, col, row, slice);
               }
               offset++;
            } // end for (col)
            rowOffset += this.nCols;
         }  // end for (row)
         planeOffset += this.nCols * this.nRows;
      } // end for (slice)

      // With no seed samples at all, nothing is grown and no features are reported for this mask.
      if (meanAndCovar.getCount() < 1) // no seeds at all
      {
         return 0;
      }
      // A covariance over N input images needs more than N samples; with three input images at
      // least four seed samples are required. The message depends on whether the ROIs were pooled.
      if (meanAndCovar.getCount() <= this.pixelData.length)
      {
         if (this.combineROIs)
         {
            throw new ROIException("not enough seed pixels for this many input images; please specify more");
         }
         else
         {
            throw new ROIException("cannot use ROIs as separate seeds with" +
                                         " this many input images; either combine or use bigger ROIs");
         }
      }

      // OK, now we have enough seeds, go on and do the actual fuzzy segmentation

      float[] means = meanAndCovar.getMeans();    // mean values of grey levels in seed pixels
      float[][] mat = meanAndCovar.getCovariance(); // covariance of values in seed pixels

      // When the covariance is singular the region is not grown, so the features counted are only
      // those formed by the seed marks.
      if (!SeriesDb.isSingular(mat))
      {
         int len = means.length;
         float[] units = new float[len];
         for (int index = 0; index < len; index++)
         {
            units[index] = 1.0F; // unit "distance"
         }
         try
         {
            // This is a trial solve against a vector of ones. A failure becomes a ROIException,
            // which ends the run with ROI_ERROR.
            SeriesDb.solveInPlace(mat, units);   // check that the covariance matrix can be solved
         }
         catch (FitException fe)
         {
            throw new ROIException("bad covariance: have you accidentally used the same input" +
                                         " image more than once?");
         }

         // iterate until there are no more neighbours to check
         Twiddler twiddler = null;
         if (this.verbose)
         {
            System.out.print(connector.getProgramName() + ": iterating: ");
            twiddler = new Twiddler();
         }
         int iterations = 0;
         while (this.growRegion(pixList, segMask, means, mat))
         {
            // The progress spinner advances on iterations 0, 10000, 20000 and so on; twiddler is
            // non-null whenever verbose is set.
            if (iterations++ % 10000 == 0 && this.verbose)
            {
               twiddler.twiddle();
            }
            // Cancellation here is checked on the worker passed in, which doInBackground gives as
            // this worker itself.
            worker.checkCancelled();
         }
         if (this.verbose)
         {
            twiddler.done();
         }
      }

      // Features are counted on the final mask of this call. In separate-ROI mode each ROI's
      // regions are counted on their own, so a region reached from two ROIs is counted once for
      // each.
      int nFeatures = countComponents(segMask);
      return nFeatures;
   } // fuzzyConnect()

   /**
    * Writes an iso-surface of the membership mask, at the threshold level, to a .wrl file named
    * after the first input image. Image creation errors are rethrown as IOException, so the caller
    * handles every write failure in one place; so is the lack of an image name, when the worker
    * was given pixel arrays.
    */
   private void writeVRMLFile(short[] segMask) throws IOException
   {
      // now produce the VRML
      if (this.writeVRML)
      {
         try
         {
            if (this.imageNames == null)
               throw new IOException("no input image file to name it after");
            String vrmlFileName = ImageName.addExtension(this.imageNames[0], "wrl");
            if (this.frame != null)
            {
               this.frame.showStatus("writing VRML to " + vrmlFileName + " ...");
            }
            if (this.verbose)
            {
               System.out.print(connector.getProgramName() + ": writing VRML file " + vrmlFileName + " ... ");
            }

            // first set up a unc image file to accept the segmentation values
            try (UNCImage segImage = new UNCImage(UNCPixFormat.GREY, 3, new int[] {this.nSlices, this.nRows, this.nCols}))
            {
               // The dimensions above are given slowest first (slices, rows, columns), matching
               // the layout of the mask.
               segImage.setPixelSpacing(new Float[] {this.pixelWidth, this.pixelHeight, this.pixelDepth});
               segImage.putPix(segMask, true); // write the segmentation values to image

               // now run the IsoSurfaceGenerator using the 'image' as input
               IsoSurfaceGenerator generator = new IsoSurfaceGenerator(segImage, null);
               generator.setLevel(this.threshold, 0, null);
               // Only the first geometry returned by the generator is written.
               IndexedTriangleArrayVRMLWriter vrmlGeom = new IndexedTriangleArrayVRMLWriter((IndexedTriangleArray)generator.getGeometry(null,
                                                                                                                                        null,
                                                                                                                                        null).get(0));
               try (VRMLWriter vrmlWriter = new VRMLWriter(vrmlFileName))
               {
                  vrmlWriter.writeVRML(vrmlGeom); // write the geometry to the VRML file
               }
            }
            if (this.verbose)
            {
               System.out.println("done. ");
            }
         }
         catch (InvalidImageException | InstantiationException e)
         {
            throw new IOException(e);
         }
      }
   } // writeVRMLFile()

   /**
    * Grow the region by checking the neighbours of the first voxel in the list of voxels to check.
    * Has no effect on the mask if that voxel is already segmented.
    *
    * @param pixList      the sorted list of pixels to check
    * @param segMask      the segmentation values
    * @param means        the mean grey level values for the seed pixels
    * @param meanAndCovar the covariance matrix for the grey levels of the seed pixels
    * @return true if a voxel was taken from the list, false if the list was empty
    */
   private boolean growRegion(TreeSet<Voxel> pixList, short[] segMask, float[] means, float[][] meanAndCovar)
   {
      if (pixList.size() > 0)
      {
         Voxel voxel = pixList.first(); // first voxel in list of voxels to check
         pixList.remove(voxel);

         int x = voxel.x;
         int y = voxel.y;
         int z = voxel.z;

         // only grow if we are not already segmented
         int planeOffset = this.nCols * this.nRows; // offset for current plane
         // Voxels are stored slice by slice, then row by row: offset = z * nCols * nRows + y *
         // nCols + x.
         int offset = z * planeOffset + y * this.nCols + x; // offset into array

         // A voxel already at or above the threshold is final and is not re-evaluated.
         if (segMask[offset] < this.threshold)
         {
            // find the neighbours of this pixel
            int nNeighbours = (this.connect3D) ? 6 : 4;
            int dx = 0, dy = 0, dz = 0;
            int nx, ny, nz; // neighbour's indices
            // This starts at 0, so a voxel with no in-volume neighbours is never raised.
            short neighbourFMV = 0;
            short currentFMV;
            short genericFMV;

            for (int i = 0; i < nNeighbours; i++)
            {
               // set dx, dy, ready to get coordinates of neighbouring voxels

               switch (i)
               {
                  case 0: // voxel to the "right" of this voxel
                     dx = +1;
                     break;
                  case 1: // voxel "above" this voxel
                     dx = 0;
                     dy = +1;
                     break;
                  case 2: // voxel "below" this voxel
                     dy = -1;
                     break;
                  case 3: // voxel to the "left" of this voxel
                     dx = -1;
                     dy = 0;
                     break;
                  case 4: // voxel on the lower slice number
                     dx = 0;
                     dz = -1;
                     break;
                  case 5: // voxel on the higher slice number
                     dz = +1;
                     break;
                  default:
                     throw new InternalError("illegal case in switch: " + i);
               } // end switch (i)

               nx = x + dx;
               ny = y + dy;
               nz = z + dz;
               if (!(nx < 0 || nx >= this.nCols || ny < 0 || ny >= this.nRows || nz < 0 || nz >= this.nSlices))
               {
                  // get the memberships for this pair of pixels
                  genericFMV = this.edgeStrength(voxel,
                                                 new Voxel(this, nx, ny, nz, this.pixelData, this.pixelTypes,
                                                           this.nCols, this.nRows),
                                                 means, meanAndCovar, planeOffset);

                  // get the membership value of the neighbour
                  offset = nz * planeOffset + ny * this.nCols + nx;
                  currentFMV = segMask[offset];
                  // take the lower of the two values
                  if (currentFMV < genericFMV)
                  {
                     genericFMV = currentFMV;
                  }
                  // see if it's our highest membership value from all the neighbours so far
                  if (genericFMV > neighbourFMV)
                  {
                     neighbourFMV = genericFMV;
                  }
               }
            } // end for (i)

            // now see if we need to update the segmentation mask for this pixel
            offset = z * planeOffset + y * this.nCols + x;
            // A voxel takes the best neighbour value only if it beats its current value and
            // reaches a quarter of the threshold. With threshold 16383 that floor is 16383 / 4 =
            // 4095, by integer division. Values between this floor and the threshold still spread,
            // but only voxels at or above the full threshold are counted as segmented.
            if (neighbourFMV > segMask[offset] && neighbourFMV >= this.threshold / 4)
            {
               this.setVoxelValue(segMask, voxel, neighbourFMV);
               // The neighbours are queued again so the raised value can spread further.
               this.addNeighbours(pixList, x, y, z);
            }
         } // end if (!segmented)

         // True is returned for every voxel taken, changed or not, so the caller loops until the
         // queue is empty. A voxel's membership only ever rises and is bounded by 32767, so the
         // re-queuing cannot go on forever.
         return true;
      } // end if (pixList.count() > 0)
      else
      {
         return false;
      }
   } // growRegion()

   /**
    * Calculates an edge affinity between two voxels.
    *
    * @param voxel1       a voxel
    * @param voxel2       another voxel
    * @param means        the mean centre of the seed values
    * @param covariance   the covariance of the seed values
    * @param planeSize    the size of one plane
    * @return the fuzzy membership between the two pixels: 0..32767
    */
   private short edgeStrength(final Voxel voxel1,
                              final Voxel voxel2,
                              final float[] means,
                              final float[][] covariance,
                              int planeSize)
   {
      // A voxel paired with itself has full affinity.
      if (voxel1.equals(voxel2))
      {
         return 32767;
      }
      else // we have two different voxels
      {
         short affinityMeasure = 32767;
         if (this.edgeAffinities != null)
         {
            int index1 = voxel1.z * planeSize + voxel1.y * this.nCols + voxel1.x;
            int index2 = voxel2.z * planeSize + voxel2.y * this.nCols + voxel2.x;
            if (voxel2.x != voxel1.x) // moving along x axis
            {
               // The sum is formed in int, so two values of 32767 average to 32767 without short
               // overflow. Face neighbours differ along exactly one axis, and that axis picks the
               // array: 0 for x, 1 for y, 2 for z. Index 2 is only reached when connecting in 3D,
               // where setEdgeAffinities requires three arrays.
               affinityMeasure = (short)((this.edgeAffinities[0][index1] + this.edgeAffinities[0][index2]) / 2);
            }
            else if (voxel2.y != voxel1.y) // moving along y axis
            {
               affinityMeasure = (short)((this.edgeAffinities[1][index1] + this.edgeAffinities[1][index2]) / 2);
            }
            else // z axis
            {
               affinityMeasure = (short)((this.edgeAffinities[2][index1] + this.edgeAffinities[2][index2]) / 2);
            }
         }
         float[] intensityDistances = new float[means.length]; // intensity "distances" from seed intensities
         // The divisor starts at 2. It grows by 2 for each input image where both voxels lie on
         // the side of the seed mean named by that image's intensity relation, so such pairs are
         // penalised less. With three images all on their expected side it reaches 8.
         float averageSquaredDistanceDivisor = INITIAL_SCALE; // divisor for the squared distance from seed pixel grey levels
         
         // The distance uses the average of the two voxels' intensities, with one component per
         // input image.
         for (int i = 0; i < means.length; i++) // for all intensities
         {
            // use the average intensity of the two pixels
            intensityDistances[i] = (float)((voxel1.intensities[i] + voxel2.intensities[i]) / 2.0) - means[i];

            // Deal with different arrangement of intensities in different components
            // of the structure(s) of interest
            if (this.intensityRelations != null)
            {
               if (this.intensityRelations[i] == IntensityRelation.HYPERINTENSE)
               {
                  if (voxel1.intensities[i] > means[i] && voxel2.intensities[i] > means[i])
                  {
                     averageSquaredDistanceDivisor += STEP_SCALE;
                  }
               }
               else if (this.intensityRelations[i] == IntensityRelation.HYPOINTENSE)
               {
                  if (voxel1.intensities[i] < means[i] && voxel2.intensities[i] < means[i])
                  {
                     averageSquaredDistanceDivisor += STEP_SCALE;
                  }
               }
            }
         }

         // The exponent is minus the squared distance d . C^-1 . d divided by the squared divisor.
         // For a distance term of 8, divisor 2 gives exp(-2), about 0.135, and divisor 4 (one
         // image on its expected side) gives exp(-0.5), about 0.607. Because a non-singular
         // covariance has a positive definite inverse, the result lies in (0, 1].
         double exponent = -1.0F / averageSquaredDistanceDivisor / averageSquaredDistanceDivisor *
                                 SeriesDb.dotProduct(intensityDistances, SeriesDb.solve(covariance, intensityDistances));
         double d = StrictMath.exp(exponent);
         short value;
         if (this.priorProbabilities != null)
         {
            // get the prior probability for this pair of pixels
            int index1 = voxel1.z * planeSize + voxel1.y * this.nCols + voxel1.x;
            int index2 = voxel2.z * planeSize + voxel2.y * this.nCols + voxel2.x;
            // The priors of the two voxels are averaged and scaled to 0..1; priors of 32767 and 0
            // give 0.5.
            float priorProbability = ((float)this.priorProbabilities[index1] + this.priorProbabilities[index2]) / 2.0F /
                                           32767.0F;
            // This blends the intensity term with the mean prior of the two voxels. The two
            // weights sum to 1, so the result never exceeds the edge affinity and the cast to
            // short cannot overflow. Example: affinity 32767, d = 0.5, weight 0.25 and prior 0.8
            // give 32767 * (0.375 + 0.2) = 18841.
            value = (short)(affinityMeasure * (d * this.complementWeight + priorProbability * this.priorWeight));
         }
         else
         {
            value = (short)(affinityMeasure * d);
         }
         return value;
      } // end else (not equal voxels)
   } // edgeStrength()

   /**
    * Sets the segmentation value for a voxel.
    *
    * @param segMask the segmentation matrix
    * @param voxel   the voxel to set the value for
    * @param value   the value to set
    */
   private void setVoxelValue(short[] segMask, final Voxel voxel, short value)
   {
      // In a 256 by 256 image, voxel (10, 20, 3) is at 3 * 65536 + 20 * 256 + 10 = 201738.
      int planeSize = this.nCols * this.nRows;
      int offset = voxel.z * planeSize + voxel.y * this.nCols + voxel.x;
      segMask[offset] = value;
   }

   /**
    * Adds all the neighbours of a voxel to a sorted list of pixels.
    *
    * @param pixList the list used for the fuzzy connection
    * @param x       x index of this voxel
    * @param y       y index of this voxel
    * @param z       z index of this voxel
    */
   private void addNeighbours(TreeSet<Voxel> pixList, int x, int y, int z)
   {
      int nNeighbours = (this.connect3D) ? 6 : 4;
      int dx = 0, dy = 0, dz = 0;
      int nx, ny, nz; // neighbour's indices

      for (int i = 0; i < nNeighbours; i++) // for all neighbours
      {
         switch (i)
         {
            case 0: // voxel to the "right" of this voxel
               dx = +1;
               break;
            case 1: // voxel "above" this voxel
               dx = 0;
               dy = +1;
               break;
            case 2: // voxel "below" this voxel
               dy = -1;
               break;
            case 3: // voxel to the "left" of this voxel
               dx = -1;
               dy = 0;
               break;
            case 4: // voxel on the lower slice number
               dx = 0;
               dz = -1;
               break;
            case 5: // voxel on the higher slice number
               dz = +1;
               break;
            default:
               throw new InternalError("illegal switch");
         }

         // consider all the neighbouring pixels
         nx = x + dx;
         ny = y + dy;
         nz = z + dz;

         if (!(nx < 0 || nx >= this.nCols || ny < 0 || ny >= this.nRows || nz < 0 || nz >= this.nSlices))
         {
            pixList.add(new Voxel(this, nx, ny, nz, this.pixelData, this.pixelTypes, this.nCols, this.nRows));
         }
      } // end for (i)
   } // end addNeighbours()

   /**
    * Counts the number of connected components in a mask.
    *
    * @param segMask the computed segmentation mask
    * @return the number of connected components
    */
   private int countComponents(short[] segMask)
   {
      int nComponents = 0;
      TreeSet<Point3i> frontier = null; // the frontier of neighbours that we will look at
      Point3i seed = null; // the current point we're looking at
      // A voxel's bit is set when it is visited, so each voxel joins at most one component.
      BitSet inSet = new BitSet(segMask.length); // have we added voxel to this component?
      int x, y, z; // loop over all voxels
      int planeOffset = 0; // offset for current plane
      int rowOffset = 0; // offset for current row
      for (z = 0; z < this.nSlices; z++)
      {
         rowOffset = planeOffset;
         for (y = 0; y < this.nRows; y++)
         {
            int offset = rowOffset;
            for (x = 0; x < this.nCols; x++)
            {
               // check if this voxel is unassigned to a component
               if (segMask[offset] >= this.threshold && !inSet.get(offset))
               {
                  ++nComponents; // increment component count

                  // now count all voxels in this component
                  seed = new Point3i(x, y, z);
                  // now find the connected voxels, using a list of frontier neighbours
                  frontier = new TreeSet<>(new PixelComparator(this.nCols, this.nRows));
                  this.floodNeighbours(frontier, seed, segMask, inSet);

                  // continue flooding from the frontier
                  while (frontier.size() > 0)
                  {
                     seed = frontier.first(); // take the first of the frontier neighbours
                     frontier.remove(seed);
                     this.floodNeighbours(frontier, seed, segMask, inSet); // and look at those neighbours
                  }
               }
               offset++;
            }
            rowOffset += this.nCols;
         }
         planeOffset += this.nCols * this.nRows;
      }

      // now return the number of components.
      return nComponents;
   } // countComponents()

   /**
    * Consider all the neighbours of a seed point for inclusion in the region being grown around that point.
    * Add them to the frontier if they contain a value higher than the threshold and are not yet in the component.
    *
    * @param frontier the list of points we are considering using for region growing
    * @param point    the seed for growing the region
    * @param segMask  the segmentation mask
    * @param inSet    bit set indicating whether each voxel is already in the component
    */
   private void floodNeighbours(TreeSet<Point3i> frontier, Point3i point, short[] segMask, BitSet inSet)
   {
      int x = point.x; // x coordinate of current point
      int y = point.y; // y coordinate of current point
      int z = point.z; // z coordinate of current point
      inSet.set(z * this.nCols * this.nRows + y * this.nCols + x); // seed voxel is filled now
      int nNeighbours = (this.connect3D) ? 6 : 4;
      int dx = 0, dy = 0, dz = 0;
      int nx, ny, nz; // neighbour's indices
      int planeOffset = this.nCols * this.nRows; // offset for current plane
      int offset;

      for (int i = 0; i < nNeighbours; i++) // for all neighbours
      {
         switch (i)
         {
            case 0: // voxel to the "right" of this voxel
               dx = +1;
               break;
            case 1: // voxel "above" this voxel
               dx = 0;
               dy = +1;
               break;
            case 2: // voxel "below" this voxel
               dy = -1;
               break;
            case 3: // voxel to the "left" of this voxel
               dx = -1;
               dy = 0;
               break;
            case 4: // voxel on the lower slice number
               dx = 0;
               dz = -1;
               break;
            case 5: // voxel on the higher slice number
               dz = +1;
               break;
            default:
               throw new InternalError("illegal switch");
         }

         // consider all the neighbouring points
         nx = x + dx;
         ny = y + dy;
         nz = z + dz;
         // The offset may fall outside the array here, but it is only read after the bounds check.
         offset = nz * planeOffset + ny * this.nCols + nx;
         if (!(nx < 0 || nx >= this.nCols || ny < 0 || ny >= this.nRows || nz < 0 || nz >= this.nSlices))
         {
            if (segMask[offset] > this.threshold)
            {
               if (!inSet.get(offset))
               {
                  frontier.add(new Point3i(nx, ny, nz));
               }
            }
         }
      } // end for (i)
   } // end floodNeighbours()

   /**
    * Get the prior probability array.
    *
    * @return the prior probability array
    */
   short[] getPriorProbabilities()
   {
      return this.priorProbabilities;
   }

   /**
    * Get the edge affinity arrays.
    *
    * @return the edge affinity arrays
    */
   short[][] getEdgeAffinities()
   {
      return this.edgeAffinities;
   }

   /**
    * Write the report.
    *
    * @param writer            the ReportGenerator that will write the report.
    * @param imageNames        the name(s) of the input image(s)
    * @param featureCount      the number of features found
    * @param totalFeatureArea  the total area of all the features found in mm^2
    */
   void writeReport(ReportGenerator writer, final String[] imageNames, int featureCount, double totalFeatureArea)
      throws DocumentException
   {
      if (imageNames != null)
      {
         if (imageNames.length == 1)
         {
            writer.addParagraph("Input image: " + imageNames[0]);
         }
         else
         {
            writer.addParagraph("  Input images:");
            for (int i = 0; i < imageNames.length; i++)
            {
               writer.addParagraph("    " + imageNames[i]);
            }
         }
      }

      writer.addParagraph("Pixel width=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelWidth) + " mm");
      writer.addParagraph("Pixel height=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelHeight) + " mm");
      writer.addParagraph("Pixel depth=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelDepth) + " mm");
      // This prints the scaled short threshold on the 0..32767 scale, not the 0..1 value, so 16383
      // prints as 16383.000000.
      writer.addParagraph("Fuzzy threshold=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.threshold));
      writer.addParagraph("Combine ROIs=" + this.combineROIs);
      writer.addParagraph("Connect in 3D=" + this.connect3D);
      writer.addParagraph("Fill holes=" + this.fillHoles);

      writer.addParagraph("Total number of features found=" + featureCount);
      writer.addParagraph("Total area of features=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(totalFeatureArea) + " sq. mm.");
      writer.addParagraph("Total volume of features=" +
                                LocaleIndependentFormats.FOUR_DP_FORMAT.format(totalFeatureArea * this.pixelDepth / 1000.0) +
                                " ml");

      writer.generateReport();
   } // writeReport()

}
