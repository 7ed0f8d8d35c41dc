package com.velsavia.apps.diffusion;

import com.velsavia.geom3d.CoordinateHandedness;
import com.velsavia.geom3d.CutOutType;
import com.velsavia.geom3d.GeometryGenerator;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.LinearROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PixelComparator;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.media.j3d.Geometry;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;

import lombok.SneakyThrows;

/**
 * Used to run tractography in the background using threads.
 * <p>
 * Tracts are calculated by propagating a number of lines from a grid of seed points equally spaced within an ROI.
 *
 */
class TractographyWorker extends MonitorWorker
                         implements GeometryGenerator
{
   // filename and directories relative to classpath
   final static String RESOURCE_PATH = "/com/velsavia/apps/diffusion/tractography";

   /**
    * Null when the worker was built by the back-door constructor.
    */
   private final DiffusionFrame frame;
   private final ReadableImage image;
   /**
    * Non-null only for a tracking run. doInBackground branches on it, the propagators read it, and
    * it is cleared in the finally block. After that, the getFoV methods fall back to tract
    * extents.
    */
   SeedGrid grid;
   private java.util.List<ROI> rois;
   private java.util.List<ROI> secondaryRois;
   /**
    * Pixels of the target ROIs, or null when none were given. It is built before any propagator
    * starts and is read by every one of them.
    */
   TreeSet<Point3i> seedPoints;
   private final int samplesPerAxis;
   final float threshold;
   final Float curvatureLimit;
   final float stepLength;
   private final boolean addToDisplay;
   final boolean stopAtBoundary;
   final boolean stopAtLowFA;
   final boolean stopAtHighAngle;
   final boolean verbose;
   /**
    * Propagator threads add to this list concurrently, so every add is made while holding this
    * worker's monitor.
    */
   final List<FibreTract> tracts = new LinkedList<FibreTract>();
   private final Color colour;
   private final ColourMapping colourMapping;
   private final float pixelSize;
   private final boolean writeXml;
   private final boolean appendExisting;
   private final boolean writeStats;
   private final boolean overwriteStats;
   final float trimDistance;
   private final String outputBase;
   private final InputStream inputStream;
   /**
    * Filled on the first buildGeometry call and never rebuilt, so later tract changes or different
    * colours are not reflected.
    */
   private List<Geometry> geometryCache = null;

   /**
    * Back-door constructor for loading up tracts from a file.
    *
    * @param frame DiffusionFrame to show messages on.
    * @param file the file that contains the tracts in XML format.
    * @param colour colour for tracts.
    * @param colourMapping the colourMapping to use.
    * @param pixelSize pixel size passed on when the tract geometry is built.
    */
   TractographyWorker(DiffusionFrame frame, File file, Color colour, ColourMapping colourMapping, float pixelSize)
           throws FileNotFoundException
   {
      super(frame, "Tractography");
      // The file is opened here, so a missing file fails at construction. The stream is only read
      // later, in doInBackground.
      this.inputStream = new FileInputStream(file);
      this.frame = frame;
      this.colour = colour;
      this.colourMapping = colourMapping;
      this.pixelSize = pixelSize;
      // A null grid is what marks this worker as a back-door load in doInBackground.
      this.image = null;
      this.grid = null;
      this.rois = null;
      this.secondaryRois = null;
      this.samplesPerAxis = 0;
      this.threshold = 0.0f;
      this.curvatureLimit = null;
      this.stepLength = 0.0f;
      this.addToDisplay = false;
      this.stopAtHighAngle = false;
      this.stopAtLowFA = false;
      this.stopAtBoundary = false;
      this.overwriteStats = false;
      this.writeStats = false;
      this.appendExisting = false;
      this.writeXml = false;
      this.trimDistance = 0.0f;
      this.outputBase = null;
      this.verbose = false;
   }

   /**
    * Main constructor.
    *
    * @param frame            DiffusionFrame to show messages on.
    * @param image            the vector image to use for propagation.
    * @param roisPath         the file which defines the ROIs to seed from.
    * @param secondaryRoisPath the file which defines the target ROIs, or null if not required.
    * @param gridSpacing      seed grid spacing.
    * @param samplingSettings settings to determine sub-sampling in MRI volume.
    * @param threshold        threshold for tracking.
    * @param curvatureLimit   curvature limit for tracking (null means no limit).
    * @param accuracy         determines the propagation step length.
    * @param addToDisplay     true if these tracts should be added to the display, false if they are to be suppressed.
    * @param colour           colour for tracts.
    * @param colourMapping    the colourMapping to use.
    * @param pixelSize        pixel size passed on when the tract geometry is built.
    * @param stopAtBoundary   true if tracking should stop at the image boundary.
    * @param stopAtLowFA      true if tracking should stop where FA is low.
    * @param stopAtHighAngle  true if tracking should stop where the angle is high.
    * @param writeXml         True if XML output is to be written to a file.
    * @param appendExisting   if true, tracts from an existing XML file of this name are kept ahead of the new ones.
    * @param writeStats       True if summary tract statistics are to be written to a file.
    * @param overwriteStats   if writeStats is true, then overwrite any existing file of this name. If this is false then statistcs data
    *                         will be appended to any existing file.
    * @param trimDistance     distance used to trim each tract.
    * @param outputBase       the base filename for XML and text output files. Either <i>base</i>.xml or <i>base</i>.txt
    *                         are appended. Any suffix is removed.
    * @param verbose          If true then verbose output will be generated.
    */
   TractographyWorker(DiffusionFrame frame,
                      ReadableImage image,
                      String roisPath,
                      String secondaryRoisPath,
                      float gridSpacing,
                      SamplingSettings samplingSettings,
                      float threshold,
                      Float curvatureLimit,
                      PropagationAccuracy accuracy,
                      boolean addToDisplay,
                      Color colour,
                      ColourMapping colourMapping,
                      float pixelSize,
                      boolean stopAtBoundary,
                      boolean stopAtLowFA,
                      boolean stopAtHighAngle,
                      boolean writeXml,
                      boolean appendExisting,
                      boolean writeStats,
                      boolean overwriteStats,
                      float trimDistance,
                      String outputBase,
                      boolean verbose)
           throws InvalidArgumentException,
                  IOException
   {
      super(frame, "Tractography");
      this.frame = frame;
      this.image = image;
      // The SeedGrid is built before the ROI files are opened, so an unusable image fails first.
      this.grid = new SeedGrid(image, gridSpacing);

      // load the ROIs straight away to check they are there and valid
      try (FileInputStream roisStream = new FileInputStream(roisPath))
      {
         this.rois = ROI.getROIs(roisStream);
      }

      // When there are no target ROIs, buildSeedMask returns null and tracts are not filtered by a
      // target.
      if (secondaryRoisPath != null)
      {
         try (FileInputStream secondaryRoisInputStream = new FileInputStream(secondaryRoisPath))
         {
            this.secondaryRois = ROI.getROIs(secondaryRoisInputStream);
         }
      }
      else // no secondary ROIs
         this.secondaryRois = null;

      this.samplesPerAxis = samplingSettings.getSamplesPerAxis();
      this.threshold = threshold;
      this.curvatureLimit = curvatureLimit;
      this.stepLength = accuracy.getStepLength();
      this.addToDisplay = addToDisplay;
      this.colour = colour;
      this.colourMapping = colourMapping;
      this.pixelSize = pixelSize;
      this.stopAtBoundary = stopAtBoundary;
      this.stopAtLowFA = stopAtLowFA;
      this.stopAtHighAngle = stopAtHighAngle;
      this.writeXml = writeXml;
      this.appendExisting = appendExisting;
      this.writeStats = writeStats;
      this.overwriteStats = overwriteStats;
      // outputBase must be non-null even when no file output is requested, because the suffix
      // check below dereferences it.
      this.trimDistance = trimDistance;
      // strip off the suffix if it has one
      if (outputBase.toUpperCase().endsWith(".XML") || outputBase.toUpperCase().endsWith(".TXT"))
         outputBase = outputBase.substring(0, outputBase.length() - 4);
      // get the absolute path to the output file
      String inputFileName = image.getSuggestedFileName();
      // If the suggested name has no directory part, the parent is null and the File below
      // resolves against the working directory.
      File anchorDirectory = new File(inputFileName).getParentFile(); // the directory where the input file is located
      // The suffix is removed case-insensitively and only once. For example, "tracts.XML" next to
      // an image in dir becomes dir/tracts, and ".xml" or ".txt" is appended when writing.
      this.outputBase =  (new File(anchorDirectory, outputBase)).getCanonicalPath();
      this.verbose = verbose;
      this.inputStream = null;
      // frame is null when there is no GUI, and every use of it is guarded.
      if (frame != null)
         frame.showStatus("tracking ...");
   }

   @Override
   public ExitStatus doInBackground()
   {
      // One below Thread.NORM_PRIORITY. The propagators run lower still, at MIN_PRIORITY.
      Thread.currentThread().setPriority(4);
      // Declared outside the try so the finally block can join any threads still running after an
      // early return or exception.
      List<TractPropagator> propagators = new LinkedList<TractPropagator>();

      try
      {
         int imageColumns;
         int imageRows;
         int imageSlices;
         float imageColumnSpacing;
         float imageRowSpacing;
         float imageSliceSpacing;
         if (this.grid == null)
         {
            // must be a back-door load
            try
            {
               if (this.frame != null)
               {
                  this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
                                                                               "Reading tracts ...",
                                                                               "Loading tracts from file");
                  this.frame.showStatus("reading ...");
               }
               List<FibreTract> newTracts = TractXmlIo.readXml(this.inputStream, this);
               if (newTracts != null)
               {
                  // Locks the same monitor the propagators use when adding tracts.
                  synchronized (this)
                  {
                     this.tracts.addAll(newTracts);
                  }
                  if (this.frame != null)
                  {
                     this.frame.addTracts(this, false);
                     this.frame.showStatus("tracts loaded");
                  }
               }
               else
               {
                  // no tracts
                  if (this.frame != null)
                     this.frame.showStatus("no tracts defined in file");
               }
            }
            catch (IOException e)
            {
               this.errorMessage = "could not load tracts: " + e.getMessage();
               return ExitStatus.IO_ERROR;
            }
            catch (CancelledException e)
            {
               return ExitStatus.CANCELLED_BY_USER;
            }
         }
         else // not a back-door load
         {
            imageColumns = this.grid.getColumnCount();
            imageRows = this.grid.getRowCount();
            imageSlices = this.grid.getSliceCount();
            imageColumnSpacing = this.grid.getColumnSpacing();
            imageRowSpacing = this.grid.getRowSpacing();
            imageSliceSpacing = this.grid.getSliceSpacing();

            // look up target ROIs and set up mask of all seed points
            try
            {
               // Despite the method name, this set comes from the target ROIs. It must exist
               // before the first propagator starts because each one reads it.
               this.seedPoints = buildSeedMask(this.secondaryRois, imageColumns, imageRows, imageColumnSpacing, imageRowSpacing);
               this.secondaryRois = null; // done with them, so release this
            }
            catch (ROIException ex)
            {
               this.errorMessage = ex.getMessage();
               return ExitStatus.ROI_ERROR;
            }

            // At most one propagator per available processor runs at a time.
            int nThreads = Runtime.getRuntime().availableProcessors();
            if (this.frame != null)
            {
               this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
                                                                            "Tracking ...",
                                                                            "Fibre Tracker");
            }

            // Sub-sample spacing within a pixel. For example, a 2.0 mm spacing with 4 samples per
            // axis gives a 0.5 mm step.
            float columnStep = imageColumnSpacing / this.samplesPerAxis;
            float rowStep = imageRowSpacing / this.samplesPerAxis;
            float sliceStep = imageSliceSpacing / this.samplesPerAxis;

            // Starts at 1 and appears only in progress messages, so its numbers run in seed order.
            int tractCount = 1;

            for (ROI roi : this.rois)
            {
               if (!roi.isDeleted())
               {
                  // Centre of the ROI's slice in mm, with the pixel index offset by 0.5.
                  float sliceLocation = (float) ROI.pixPosToMm(roi.getSlice() + 0.5f, imageSlices, imageSliceSpacing);
                  // check we have an ROI type we can use
                  if (roi instanceof LinearROI)
                  {
                     if (this.verbose)
                        System.out.println(getProgName() + ": cannot track using " + roi.getDescription() + ". Skipping.");
                  }
                  else if (roi instanceof Marker)
                  {
                     // A marker seeds exactly one tract at its own point. No sub-sampling or slice
                     // offset is applied.
                     float x = (float)((Marker)roi).getX();
                     float y = (float)((Marker)roi).getY();
                     try
                     {
                        checkCancelled();
                     }
                     catch (CancelledException e)
                     {
                        return ExitStatus.CANCELLED_BY_USER;
                     }
                     // wait for at least one thread to finish before we start a new one
                     while (propagators.size() >= nThreads)
                     {
                        try
                        {
                           // Joins the oldest thread in start order, not the first one to finish.
                           // A slot is freed only when that oldest thread ends.
                           propagators.get(0).join();
                        }
                        catch (InterruptedException e)
                        {
                           System.err.println(getProgName() + ": interrupted!");
                        }
                        propagators.remove(0); // remove the thread that has finished
                     }
                     try
                     {
                        // The constructor checks for cancellation before the thread exists, so a
                        // cancel stops the seeding loop here.
                        TractPropagator p = new TractPropagator(this, x, y, sliceLocation, tractCount++, this);
                        p.setPriority(Thread.MIN_PRIORITY);
                        p.start();
                        propagators.add(p);
                     }
                     catch (CancelledException ex)
                     {
                        return ExitStatus.CANCELLED_BY_USER;
                     }
                  }
                  else // ROI is a region type
                  {
                     // A single marker is reused for every containment test, so no object is
                     // allocated per sample.
                     Marker testPoint = new Marker(0.0, 0.0);
                     for (int row = 0; row < imageRows; row++)
                     {
                        float y = (float) ROI.pixPosToMm(row + 0.5f, imageRows, imageRowSpacing);
                        for (int column = 0; column < imageColumns; column++)
                        {
                           float x = (float) ROI.pixPosToMm(column + 0.5f, imageColumns, imageColumnSpacing);
                           // This shifts to the first sub-sample centre. For a 2.0 mm pixel with 4
                           // samples, the sample points are at centre-0.75, -0.25, +0.25 and +0.75
                           // mm.
                           x -= (imageColumnSpacing - columnStep) / 2.0f; // adjust x to start from current corner of pixel
                           for (int i = 0; i < this.samplesPerAxis; i++, x += columnStep)
                           {
                              // Reset for every column sample, so the rows are scanned afresh each
                              // time.
                              float sampleY = y - (imageRowSpacing - rowStep) / 2.0f; // adjust y to start from current corner of pixel
                              for (int j = 0; j < this.samplesPerAxis; j++, sampleY += rowStep)
                              {
                                 testPoint.set(x, sampleY);
                                 // Only the in-plane position is tested. Every slice sample under
                                 // a contained point is seeded.
                                 if (roi.contains(testPoint))
                                 {
                                    // sample point lies inside the ROI, so start propagating with a thread
                                    float z = sliceLocation - (imageSliceSpacing - sliceStep) / 2.0f; // start from current corner of slice
                                    // Each in-plane sample inside the ROI yields samplesPerAxis
                                    // seeds through the slice. So 2 samples per axis gives up to 8
                                    // seeds per pixel.
                                    for (int k = 0; k < this.samplesPerAxis; k++, z += sliceStep)
                                    {
                                       try
                                       {
                                          checkCancelled();
                                       }
                                       catch (CancelledException e)
                                       {
                                          return ExitStatus.CANCELLED_BY_USER;
                                       }
                                       // wait for at least one thread to finish before we start a new one
                                       while (propagators.size() >= nThreads)
                                       {
                                          try
                                          {
                                             propagators.get(0).join();
                                          }
                                          catch (InterruptedException e)
                                          {
                                             System.err.println(getProgName() + ": interrupted!");
                                          }
                                          propagators.remove(0); // remove the thread that has finished
                                       }
                                       try
                                       {
                                          TractPropagator p = new TractPropagator(this, x, sampleY, z, tractCount++, this);
                                          p.setPriority(Thread.MIN_PRIORITY);
                                          p.start();
                                          propagators.add(p);
                                       }
                                       catch (CancelledException ex)
                                       {
                                          return ExitStatus.CANCELLED_BY_USER;
                                       }
                                    } // for (int k = 0; ...
                                 } // if (roi.contains( ...
                              } // for (int j = 0;  ...
                           } // for (int i = 0;  ...
                        } // for (int column = 0; ...
                     } // for (int row = 0; ...
                  } // else loop over region type ROIs
               } // if (!roi.isDeleted())

            } // for (ROI roi : this.rois)

            // wait for remaining threads to finish
            while (propagators.size() > 0)
            {
               // Every propagator must finish before the tracts are written or counted.
               try
               {
                  propagators.get(0).join();
               }
               catch (InterruptedException e)
               {
                  System.err.println(getProgName() + ": interrupted!");
               }
               propagators.remove(0); // remove the thread that has finished
            }

            // write output XML file
            if (this.writeXml)
            {
               synchronized (this)
               {
                  // A copy is taken so that tracts from an existing file can be prepended without
                  // changing this.tracts.
                  List<FibreTract> tractsToWrite = new LinkedList<FibreTract>();
                  tractsToWrite.addAll(this.tracts);

                  // create and write to the file
                  try
                  {
                     File file = new File(this.outputBase + ".xml");
                     try
                     {
                        checkCancelled("Writing tracts to " + file);
                     }
                     catch (CancelledException e)
                     {
                        return ExitStatus.CANCELLED_BY_USER;
                     }
                     if (this.frame != null)
                        this.frame.showStatus("writing tracts to " + file);
                     // When appendExisting is true, tracts already in the file are kept ahead of
                     // the new ones. When it is false, the file is replaced by the new tracts only.
                     if (this.appendExisting)
                     {
                        try
                        {
                           if (file.exists())
                           {
                              try (FileInputStream inStream = new FileInputStream(file))
                              {
                                 List<FibreTract> existingTracts = TractXmlIo.readXml(inStream, this);
                                 tractsToWrite.addAll(0, existingTracts); // add to the start of the list
                              }
                           }
                        }
                        catch (IOException e)
                        {
                           // existing tracts could not be read, so only the new ones are written
                        }
                     }

                     // the list now also holds any tracts kept from an existing file
                     if (file.exists())
                        //noinspection ResultOfMethodCallIgnored
                        file.delete(); // remove existing file, if it exists
                     try (OutputStream outStream = new FileOutputStream(file))
                     {
                        // write the XML
                        TractXmlIo.writeXml(tractsToWrite, outStream);
                     }
                  }
                  catch (IOException e)
                  {
                     this.errorMessage = e.getMessage();
                     return ExitStatus.IO_ERROR;
                  }
                  catch (CancelledException e)
                  {
                     return ExitStatus.CANCELLED_BY_USER;
                  }
               } // synchronize (this) ...
            } // if (this.writeXml)

            // Create stats output file
            if (this.writeStats)
            {
               try
               {
                  // The file is always opened for append. When overwriteStats is set, it is
                  // deleted first, so the append produces a fresh file.
                  File statsFile = new File(this.outputBase + ".txt");
                  try
                  {
                     checkCancelled("Writing tract stats to " + statsFile);
                  }
                  catch (CancelledException e)
                  {
                     return ExitStatus.CANCELLED_BY_USER;
                  }
                  if (this.frame != null)
                     this.frame.showStatus("writing tract stats to " + statsFile);
                  // delete it if it exists
                  if (this.overwriteStats && statsFile.exists())
                     //noinspection ResultOfMethodCallIgnored
                     statsFile.delete();
                  // print the statistics to the file
                  try (PrintStream printStream = new PrintStream(new FileOutputStream(statsFile, true))) // open for append
                  {
                     // All propagators have been joined by this point, so this.tracts is read
                     // without the lock.
                     TractXmlIo.writeStatistics(this.tracts, printStream);
                  }
               }
               catch (IOException e)
               {
                  this.errorMessage = e.getMessage();
                  return ExitStatus.IO_ERROR;
               }
            }

            // add tracts to display, if requested
            if (this.frame != null)
            {
               try
               {
                  checkCancelled("Adding tracts to display ...");
               }
               catch (CancelledException e)
               {
                  return ExitStatus.CANCELLED_BY_USER;
               }
               // When addToDisplay is false, the tracts are still handed to the frame but not
               // shown.
               this.frame.addTracts(this, this.addToDisplay);
            }
         } // else not a back-door load
      }
      catch (OutOfMemoryError e)
      {
         // Java requires this catch to come before the Throwable catch, which would otherwise
         // catch it too.
         this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
         return ExitStatus.OUT_OF_MEMORY;
      }
      catch (Throwable e)
      {
         ErrorReporter.report(e);
         this.errorMessage = e.toString();
         return ExitStatus.INTERNAL_ERROR;
      }
      finally
      {
         // wait for remaining threads to finish
         while (propagators.size() > 0)
         {
            // Runs on every exit path, including cancellation returns, so no propagator is still
            // reading grid or seedPoints when they are cleared below.
            try
            {
               propagators.get(0).join();
            }
            catch (InterruptedException e)
            {
               System.err.println(getProgName() + ": interrupted!");
            }
            propagators.remove(0); // remove the thread that has finished
         }

         // Once grid is cleared, getFoVX/Y/Z report tract extents instead of the image field of
         // view.
         this.grid = null;
         this.rois = null;
         this.secondaryRois = null;
      } // finally

      // Also reached after a back-door load.
      return ExitStatus.NORMAL;
   } // doInBackground()

   /**
    * Called when done.
    */
   @Override
   public void done()
   {
      if (this.frame != null)
      {
         // The frame is restored before super.done(), and any error is shown afterwards.
         this.frame.tractPanel.runButton.setEnabled(true);
         this.frame.readyCursors();
         this.frame.currentWorker = null;
         this.frame.showStatus("tractography complete");
      }
      super.done();
      if (this.errorMessage != null && this.frame != null)
      {
         this.frame.showStatus(this.errorMessage);
         this.frame.showError(this.errorMessage);
      }
   } // done()

   /**
    * Gets the Java 3D geometries for the tracts stored in this worker.
    *
    * @param cutPoint ignored.
    * @param cutType ignored
    * @param cancelFlag used to cancel this operation. Can be null for no cancel possibility.
    * @return a List of Java 3D Geometry.
    */
   @Override
   public List<Geometry> getGeometry(Point3f cutPoint, CutOutType cutType, CancellableThread.Flag cancelFlag)
   {
      // The colour and mapping given at construction are used. Because results are cached, only
      // the first call builds geometry.
      return buildGeometry(this.colour, this.colourMapping, cancelFlag);
   }

   /**
    * Returns a list of Java 3D geometries for the tracts calculated by this worker thread.
    * The list is built on the first call and reused afterwards.
    *
    * @param colour Colour to render the tracts in.
    * @param colourMapping The colour map to use to colour the tracts.
    * @param cancelFlag used to cancel this operation. Can be null for no cancel possibility.
    */
   @SneakyThrows
   private List<Geometry> buildGeometry(Color colour, ColourMapping colourMapping, CancellableThread.Flag cancelFlag)
   {
      // Once the cache exists, the colour arguments and cancelFlag are ignored.
      if (this.geometryCache == null)
      {
         this.geometryCache = new LinkedList<Geometry>();

         for (FibreTract t : this.tracts)
         {
            // CancelledException is checked. @SneakyThrows lets it propagate even though
            // getGeometry declares no throws clause.
            if (cancelFlag != null && cancelFlag.isSet())
               throw new CancelledException("cancelled");

            // generate the Java 3D geometry for the tract
            Geometry s = t.createGeometry(colour, colourMapping, this.pixelSize);
            this.geometryCache.add(s);
         }
      }

      return geometryCache;
   }

   @Override
   public float getFoVX()
   {
      // For example, 256 columns at 0.9375 mm give 240 mm.
      if (this.grid != null)
         return this.grid.getColumnCount() * this.grid.getColumnSpacing(); // FoV = nx * dx
      else
      {
         // find biggest tract distance
         float maxDistance = 1.0f;
         for (FibreTract t : this.tracts)
         {
            float distance = t.getXExtent();
            if (distance > maxDistance)
               maxDistance = distance;
         }
         return maxDistance;
      }
   }

   @Override
   public float getFoVY()
   {
      if (this.grid != null)
         return this.grid.getRowCount() * this.grid.getRowSpacing(); // FoV = ny * dy
      else
      {
         // find biggest tract distance
         float maxDistance = 1.0f;
         for (FibreTract t : this.tracts)
         {
            float distance = t.getYExtent();
            if (distance > maxDistance)
               maxDistance = distance;
         }
         return maxDistance;
      }
   }

   @Override
   public float getFoVZ()
   {
      if (this.grid != null)
         return this.grid.getSliceCount() * this.grid.getSliceSpacing(); // FoV = nz * dz
      else
      {
         // find biggest tract distance
         float maxDistance = 1.0f;
         for (FibreTract t : this.tracts)
         {
            float distance = t.getZExtent();
            if (distance > maxDistance)
               maxDistance = distance;
         }
         return maxDistance;
      }
   }

   @Override
   public CoordinateHandedness getCoordinateHandedness()
   {
      return CoordinateHandedness.UNKNOWN;
   }

   /**
    * Build a TreeSet of 3D pixel positions defining an ROI.
    * <p>
    * This routine doesn't do any bounds checking, so is only useful for subsequent target testing.
    *
    * @param rois the ROIs in which to place the seed points (may be null).
    * @param imageColumns number of image columns.
    * @param imageRows number of image rows.
    * @param imageColumnSpacing spacing between image columns.
    * @param imageRowSpacing spacing between image rows.
    * @return a set of pixel positions, null if no ROIs are specified.
    * @throws ROIException if one of the ROIs is not compatible with the parent image.
    */
   private static TreeSet<Point3i> buildSeedMask(List<ROI> rois,
                                                 int imageColumns,
                                                 int imageRows,
                                                 float imageColumnSpacing,
                                                 float imageRowSpacing)
           throws ROIException
   {
      // Stays null for null input. An empty or fully deleted ROI list gives an empty set instead.
      TreeSet<Point3i> result = null;

      if (rois != null)
      {
         // set up a mask in which to calculate the ROI positions.
         result = new TreeSet<Point3i>(new PixelComparator(imageColumns, imageRows));
         // One in-plane mask is reused for every ROI and cleared before each one. The slice is
         // taken from the ROI.
         BitSet roiMask = new BitSet(imageColumns * imageRows);
         for (ROI roi : rois)
         {
            if (!roi.isDeleted())
            {
               int slice = roi.getSlice();
               // set the ROI in binary form in the mask
               roiMask.clear(); // unset bits
               // Fills the mask with the pixels inside the ROI on this in-plane grid.
               roi.getStats(roiMask,
                            PixelDataType.BINARY,
                            imageColumns,
                            imageRows,
                            0,
                            imageColumnSpacing,
                            imageRowSpacing,
                            MaskAction.MASK_INSIDE,
                            MaskMode.HALF,
                            1.0,
                            (PrintStream)null,
                            true,
                            (ComplexMode)null);

               // now add points inside mask
               for (int pixelY = 0, offset = 0; pixelY < imageRows; pixelY++)
               {
                  for (int pixelX = 0; pixelX < imageColumns; pixelX++)
                  {
                     // Row-major bit index. With 256 columns, pixel (3, 2) is bit 2*256+3 = 515.
                     if (roiMask.get(offset + pixelX))
                     {
                        result.add(new Point3i(pixelX, pixelY, slice));
                     }
                  }
                  offset += imageColumns;
               }
            } // if (!roi.isDeleted())
         } // for (ROI roi : rois)
      } // if (rois != null)

      return result;
   } // buildSeedMask()
}
