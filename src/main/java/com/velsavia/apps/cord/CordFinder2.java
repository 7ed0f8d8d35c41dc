package com.velsavia.apps.cord;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.display.DisplayableImage;
import com.velsavia.display.ImageViewer;
import com.velsavia.fourier.SplineEvaluator;
import com.velsavia.geom3d.VRMLWritable;
import com.velsavia.geom3d.VRMLWriter;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.platform.ExitStatus;
import com.velsavia.plot.CursorListener;
import com.velsavia.plot.ReadoutMode;
import com.velsavia.plot.TableSeparator;
import com.velsavia.plot.XYPlot;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * Measures the length, cross-sectional area and volume of a cord from outline ROIs, one per slice,
 * by fitting spline curves through the ROI centroids.
 */
public final class CordFinder2 extends MonitorWorker implements VRMLWritable
{
    private final ImageOrganiserFrame organiserFrame; // the application frame
    private final ImageViewer imageDisplayer;   // the image displayer, or null if called from command line or ImageOrganiser
    private final ReadableImage image;          // the image to process
    private final MostLikePlane mostLikePlane;  // the most-like plane of the unfolded cord image
    private final boolean writeShape;           // if true, write a VRML shape file
    private       boolean writePdfReport;       // if true, write a PDF report
    private final List<IrregularROI> cordRois;  // (irregular) ROIs
    private final VolumeInterpolator interpolator;  // interpolator for image data

    private final PixelDataType pixelDataType;
    private final int rows;                 // image rows
    private final int columns;              // image columns
    private final int slices;               // number of image slices
    private int firstSlice;                 // first slice with a contour
    private int lastSlice;                  // last slice with a contour
    private final float pixelWidth;         // pixel (column) width, mm
    private final float pixelHeight;        // pixel (row) height, mm
    private final float pixelDepth;         // pixel depth (inter slice), mm
    private final String outputName;        // output file-name for unfolded cord image
    private final boolean fullResolution;   // true if the unfolded cord image is written at full pixel size
    private final Class imageClass;         // the class of the output image, if needed
    private boolean automated = false;
    SplineEvaluator centreX = null;         // gets centre of cord x coordinate, spline interpolated
    SplineEvaluator centreY = null;         // gets centre of cord y coordinate, spline interpolated
    private final boolean verbose;          // if true, verbose mode is on

    /**
     * The console to write measurements to, only set if we are not running from the organiser.
     */
    private final PrintStream console;

    /**
     * Lines to be written to the report.
     */
    private final List<String> reportLines = new LinkedList<String>();

    LinkedList<Point2d> cordPoints = new LinkedList<Point2d>();
    double cordLength;

    /**
     * Constructor for use when called from ImageOrganiser. Images and ROIs are processed.
     *
     * @param organiserFrame the image organiser frame.
     * @param image          the image to process.
     * @param roiList        image regions of interest.
     * @param automated      if true, the ROIs were found automatically.
     * @param unfold         if true, will write an unfolded cord image.
     * @param fullResolution if true, the unfolded cord image is written at full pixel size.
     * @param writeShape     if true, writes a VRML shape file for the 3D cord mesh.
     * @param writePdfReport if true, write a PDF report.
     * @param verbose        if true, progress messages are written to the console.
     * @throws InvalidArgumentException if the image is unacceptable in some way, as an argument to this CordFinder.
     */
    CordFinder2(final ImageOrganiserFrame organiserFrame,
                final ReadableImage image,
                final List<ROI> roiList,
                final boolean automated,
                final boolean unfold,
                final boolean fullResolution,
                final boolean writeShape,
                final boolean writePdfReport,
                final boolean verbose) throws InvalidArgumentException
    {
        super(organiserFrame, "CordFinder");
        this.organiserFrame = organiserFrame;
        this.imageDisplayer = null;
        cordRois = new LinkedList<IrregularROI>();
        // Only IrregularROIs are kept, in list order. fitCentreLine then requires that order to be
        // ascending by slice, with one ROI per slice.
        if (roiList != null)
        {
            for (ROI roi: roiList)
                if (roi instanceof IrregularROI)
                cordRois.add((IrregularROI)roi);
        }
        this.writeShape = writeShape;
        final String suggestedFileName = image.getSuggestedFileName();
        try
        {
            this.pixelDataType = image.getPixelDataType();
            // Only pixel types with one array element per pixel are accepted.
            if (this.pixelDataType.getArrayElementsPerPixel() != 1)
                throw new InvalidArgumentException(this.getProgName() + " doesn't work with " +
                                                       this.pixelDataType.toString() + " images");
            this.columns = image.getNCols();
            this.rows = image.getNRows();
            this.slices = image.getNSlices();
            this.pixelWidth = image.getPixelXSize();
            this.pixelHeight = image.getPixelYSize();
            this.pixelDepth = image.getPixelZSize();
            // The interpolator exists only when a shape file or unfolded image is requested, and
            // writeVRML and writeUnfoldedImage are its only users.
            if (writeShape || unfold)
            {
                this.interpolator = VolumeInterpolator.getInstance(image.getPix(true),
                                                                   this.pixelDataType,
                                                                   this.columns,
                                                                   this.rows,
                                                                   this.slices,
                                                                   this.pixelWidth,
                                                                   this.pixelHeight,
                                                                   this.pixelDepth,
                                                                   BoundaryCondition.FIXED,
                                                                   (float) 0.0,
                                                                   InterpolationType.LINEAR);
            }
            else
                this.interpolator = null;
            this.image = image;
            if (unfold)
            {
                this.outputName = ImageName.addSuffix(new File(suggestedFileName), "Cord");
                this.imageClass = image.getClass();
                // An unknown plane is written out as axial.
                if (image.getMostLikePlane() == MostLikePlane.UNKNOWN)
                    this.mostLikePlane = MostLikePlane.AXIAL;
                else
                    this.mostLikePlane = image.getMostLikePlane();
            }
            else
            {
                this.imageClass = null;
                this.outputName = null;
                this.mostLikePlane = null;
            }
            this.fullResolution = fullResolution;
            // The centre line is fitted before console, automated, writePdfReport and verbose are
            // assigned, so fitCentreLine must not read them.
            if (this.cordRois.size() == 0)
                throw new InvalidArgumentException("there are no cord outline ROIs");
            this.fitCentreLine();
            // A console is used only when there is no organiser frame.
            if (organiserFrame == null)
                this.console = System.out;
            else
                this.console = null;
            this.automated = automated;
            this.writePdfReport = writePdfReport;
            this.verbose = verbose;
        }
        catch (InvalidImageException ex)
        {
            throw new InvalidArgumentException(ex.getMessage(), ex);
        }
        catch (ParameterNotSetException ex)
        {
            throw new InvalidArgumentException(ex.getMessage(), ex);
        }
        catch (InstantiationException ex)
        {
            throw new InvalidArgumentException("could not process: " + ex.getMessage(), ex);
        }
    } // constructor called from ImageOrganiser

    /**
     * Constructor for use when called from an image viewer. The ROIs shown by the displayer are processed.
     *
     * @param organiserFrame the image organiser frame.
     * @param image          the image to process.
     * @param imageDisplayer the displayer showing the image and its ROIs.
     * @param unfold         if true, will write an straightened cord image.
     * @param fullResolution if true, the unfolded cord image is written at full pixel size.
     * @param writeShape     if true, writes a VRML shape file for the 3D cord mesh.
     * @throws InvalidArgumentException if the image is unacceptable in some way, as an argument to this CordFinder.
     */
    CordFinder2(final ImageOrganiserFrame organiserFrame,
                final DisplayableImage image,
                final ImageViewer imageDisplayer,
                final boolean unfold,
                final boolean fullResolution,
                final boolean writeShape) throws InvalidArgumentException
    {
        super(organiserFrame, "CordFinder");
        this.organiserFrame = organiserFrame;
        this.imageDisplayer = imageDisplayer;
        this.cordRois = new LinkedList<IrregularROI>();
        if (this.imageDisplayer instanceof CanAddROIToFrame)
        {
            try
            {
                // A displayer with no current ROIs, or one that cannot hold ROIs, is rejected
                // before any image data are read.
                if (((CanAddROIToFrame) imageDisplayer).hasCurrentROIs())
                {
                    for (ROI roi : ((CanAddROIToFrame) imageDisplayer).getROIs()) // get the ROIs (slow, but only done once)
                        if (roi instanceof IrregularROI)
                            cordRois.add(((IrregularROI) roi).clone());
                }
                else
                    throw new InvalidArgumentException("image has no ROIs");
            }
            catch (ROIException ex)
            {
                throw new InvalidArgumentException(ex.getMessage(), ex);
            }
        }
        else
            throw new InvalidArgumentException("image displayer cannot display ROIs");
        this.writeShape = writeShape;
        final String suggestedFileName = image.getSuggestedFileName();
        try
        {
            this.pixelDataType = image.getPixelDataType();
            if (this.pixelDataType.getArrayElementsPerPixel() != 1)
                throw new InvalidArgumentException(this.getProgName() + " doesn't work with " +
                                                       this.pixelDataType.toString() + " images");
            this.columns = image.getNCols();
            this.rows = image.getNRows();
            this.slices = image.getNSlices();
            this.pixelWidth = image.getPixelXSize();
            this.pixelHeight = image.getPixelYSize();
            this.pixelDepth = image.getPixelZSize();
            if (writeShape || unfold)
            {
                this.interpolator = VolumeInterpolator.getInstance(image.getPix(true),
                                                                   this.pixelDataType,
                                                                   this.columns,
                                                                   this.rows,
                                                                   this.slices,
                                                                   this.pixelWidth,
                                                                   this.pixelHeight,
                                                                   this.pixelDepth,
                                                                   BoundaryCondition.FIXED,
                                                                   (float) 0.0,
                                                                   InterpolationType.LINEAR);
            }
            else
                this.interpolator = null;
            this.fullResolution = fullResolution;
            this.image = image;
        }
        catch (InvalidImageException ex)
        {
            throw new InvalidArgumentException(ex.getMessage(), ex);
        }
        catch (ParameterNotSetException ex)
        {
            throw new InvalidArgumentException(ex.getMessage(), ex);
        }
        catch (InstantiationException ex)
        {
            throw new InvalidArgumentException("could not process: " + ex.getMessage(), ex);
        }
        if (unfold)
        {
            this.outputName = ImageName.addSuffix(new File(suggestedFileName), "Cord");
            this.imageClass = image.getImageClass();
            if (image.getMostLikePlane() == MostLikePlane.UNKNOWN)
                this.mostLikePlane = MostLikePlane.AXIAL;
            else
                this.mostLikePlane = image.getMostLikePlane();
        }
        else
        {
            this.imageClass = null;
            this.outputName = null;
            this.mostLikePlane = null;
        }
        // On this path an empty ROI list is rejected before the centre line is fitted.
        if (this.cordRois == null || this.cordRois.size() == 0)
            throw new InvalidArgumentException("there are no cord outline ROIs");
        this.fitCentreLine();
        if (organiserFrame == null)
            this.console = System.out;
        else
            this.console = null;
        this.verbose = false;   // no console progress messages when called from an image viewer
    } // Constructor for calling from an image viewer

    /**
     * Creates smooth splines for centre X & Y.
     * <p>
     * Should only be called from the constructors.
     *
     * @throws InvalidArgumentException if the ROIs do not contiguously cover the ROI slice range.
     */
    private void fitCentreLine() throws InvalidArgumentException
    {
        // find the slice range of the ROIs
        int scanFirstSlice = Integer.MAX_VALUE;
        int scanLastSlice = Integer.MIN_VALUE;
        for (ROI roi : this.cordRois)
        {
            final int slice = roi.getSlice();
            if (slice < scanFirstSlice)
                scanFirstSlice = slice;
            if (slice > scanLastSlice)
                scanLastSlice = slice;
        }
        // firstSlice and lastSlice are set only here and are read by writeVRML and the report, so
        // the centre line must be fitted before either runs.
        this.firstSlice = scanFirstSlice;
        this.lastSlice = scanLastSlice;
        // One entry per slice from the first to the last ROI slice. For example, ROIs on slices 4
        // to 9 give arrays of length 6.
        final double[] roiSliceMarks = new double[scanLastSlice - scanFirstSlice+1];
        // Integer.MIN_VALUE marks a slice that has no ROI yet, so a second ROI on the same slice
        // is caught as a duplicate.
        Arrays.fill(roiSliceMarks, (double) Integer.MIN_VALUE);
        double[] xCentres = new double[scanLastSlice - scanFirstSlice+1];
        double[] yCentres = new double[scanLastSlice - scanFirstSlice+1];
        // load in the ROIs from the list
        int i = 0;
        for (ROI roi : this.cordRois)
        {
            if (roi instanceof IrregularROI)
            {
                final int slice = roi.getSlice();
                if (roiSliceMarks[slice - scanFirstSlice] != (double) Integer.MIN_VALUE)
                    throw new InvalidArgumentException("slice " + Integer.toString(slice + 1) +
                                                           " contains more than one ROI");
                // ROIs must come in ascending slice order, one per slice, with no gaps: the i-th
                // ROI must lie on slice scanFirstSlice + i, or this throws. The spline data here,
                // the stepping in doInBackground and the vertex numbering in writeVRML all rely on
                // that order.
                roiSliceMarks[i] = slice;
                if ((slice - scanFirstSlice) != i)
                    throw new InvalidArgumentException("slice " + Integer.toString(slice) +
                                                           " does not contain an ROI");
                final Point2D[] corners = ((IrregularROI) roi).getVertices();
                double[] xPoints = new double[corners.length];
                double[] yPoints = new double[corners.length];
                int j = 0;
                for (Point2D p: corners)
                {
                    xPoints[j] = p.getX();
                    yPoints[j] = p.getY();
                    j++;
                }
                final Point2d centroid = CordFinder3.centroid(xPoints, yPoints);
                xCentres[i] = centroid.x;
                yCentres[i] = centroid.y;
                i++;
            } // if IrregularROI
        } // for all ROIs
        // create spline curves to fit through the centre of the cord as a function of slice number
        if (scanFirstSlice != scanLastSlice)
        {
            // The splines take the slice number as their abscissa, so derivative() gives the
            // change in centre position per slice.
            this.centreX = new SplineEvaluator(scanFirstSlice, scanLastSlice, xCentres, false);
            this.centreY = new SplineEvaluator(scanFirstSlice, scanLastSlice, yCentres, false);
        }
        else
        {
            // handle the case of calculating the cord length for one slice only
            // add 1 slice either side of the single slice, repeating the centre
            this.centreX = new SplineEvaluator(scanFirstSlice-1, scanLastSlice+1,
                    new double[]{ xCentres[0], xCentres[0], xCentres[0]}, false);
            // doInBackground's stepping loop starts and ends on this single slice, so a one-slice
            // cord gets a length of zero.
            this.centreY = new SplineEvaluator(scanFirstSlice-1, scanLastSlice+1,
                    new double[]{ yCentres[0], yCentres[0], yCentres[0]}, false);
        }
    } // method fitCentreLine

    /**
     * Run method to execute in the background.
     *
     * @throws InternalError if an error occurred.
     */
    @Override
    public ExitStatus doInBackground()
    {
        // The background work runs one step below normal priority.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
        try
        {
            // First, write a VRML shape file if required.
            if (this.writeShape)
                this.writeVrmlFile();

            // Calculate the cord length and the area for each slice.
            double l = 0.0;    // cumulative length of cord (mm)
            // Arc-length integration starts at the first ROI's slice. This start, dSlice and the
            // step expression must stay identical to writeUnfoldedImage, which retraces the same
            // sums to decide when to stop.
            double slice = this.cordRois.get(0).getSlice();
            // The length is summed over 10000 small steps for each slice gap.
            double dSlice = 0.0001;
            double volume = 0.0;
            double dA;
            for (ROI roi : this.cordRois)
            {
                final int roiSlice = roi.getSlice();
                double dl = 0.0;
                // slice carries on from the previous ROI, so each pass covers only the gap from
                // the previous ROI slice to this one. dl is the length of that gap alone, while l
                // is the running total.
                for (; slice < roiSlice; slice += dSlice)
                {
                    final double dXBydSlice = this.centreX.derivative(slice)/this.pixelDepth;
                    final double dYBydSlice = this.centreY.derivative(slice)/this.pixelDepth;
                    // This is the arc-length element. Dividing the per-slice derivative by
                    // pixelDepth gives dx/dz, so each step adds sqrt(1 + (dx/dz)^2 + (dy/dz)^2) *
                    // dz, with dz = dSlice * pixelDepth. For example, with pixelDepth 1 mm and the
                    // centre moving 1 mm in x per slice, one whole slice adds about 1.414 mm.
                    l += StrictMath.sqrt(1.0+dXBydSlice*dXBydSlice+dYBydSlice*dYBydSlice)*dSlice*this.pixelDepth;
                    dl += StrictMath.sqrt(1.0+dXBydSlice*dXBydSlice+dYBydSlice*dYBydSlice)*dSlice*this.pixelDepth;
                }
                // this gives us the length between this slice and the last
                // now calculate the area between the segment planes
                final Vector3d gradient = CordFinder3.gradientDirection(roiSlice, this.centreX, this.centreY, this.pixelDepth);

                final ROIStats stats = roi.getStats(null, (PixelDataType)null, this.columns, this.rows, 0,
                                                    this.pixelWidth, this.pixelHeight, (ComplexMode)null);

                // A null result adds no point, so that ROI contributes neither an area nor a
                // volume segment. The next segment's dl then covers only the gap after it.
                if (stats != null)
                {
                    final double area = stats.area;
                    // For example, an ROI area of 50 sq. mm and a tangent z component of 0.9 give
                    // dA = 45 sq. mm.
                    dA = area * gradient.z;     // now account for the angle of the cord to the slice normal
                    this.cordPoints.add(new Point2d(l, dA));

                    // now calculate the volume for this segment
                    if (this.cordPoints.size() > 1)
                        volume += (this.cordPoints.get(this.cordPoints.size() - 1).y +
                                       this.cordPoints.get(this.cordPoints.size() - 2).y) * dl / 2.0;
                }
            } // for all ROIs
            // The last point's distance is the total length. If no ROI returned stats, the list is
            // empty and get(-1) throws IndexOutOfBoundsException, which the outer catch turns into
            // an InternalError.
            this.cordLength = this.cordPoints.get(this.cordPoints.size() - 1).x;

            // Now write the straightened cord image, if required
            if (this.outputName != null)
                this.writeUnfoldedImage(this.cordLength);

            if (this.console != null)
            {
                String sep = TableSeparator.loadPreference().separator;
                this.console.println("# " + new ActionHistoryItem("Cord found").toString());
                this.console.println("# Build version=\"" + Build.getVersion() + "\"");
                this.console.println("# Cord-length" + sep + "perpendicular-area");
                // Points are listed last ROI first, with distance measured back from the far end,
                // so the first column rises from zero. For example, points at 0, 10 and 30 mm with
                // a length of 30 mm print as 30, 20 and 0 mm read backwards, i.e. 0, 20, 30.
                Iterator<Point2d> iterator = this.cordPoints.descendingIterator();
                while (iterator.hasNext())
                {
                    final Point2d point = iterator.next();
                    this.console.println(
                            LocaleIndependentFormats.SIX_DP_FORMAT.format(cordLength - point.x) +
                                    sep + LocaleIndependentFormats.SIX_DP_FORMAT.format(point.y));
                }
                this.console.println("&");
            }

            if (this.organiserFrame != null)
            { // if called from ImageOrganiser, show graph
                CursorListener plotWindow = new CursorListener("Cross-Sectional Area", this.organiserFrame, null);
                // This uses the same reversed order and distances as the console output, so the
                // plot, the console and the report table agree.
                float[] distances = new float[this.cordPoints.size()];
                float[] areas = new float[this.cordPoints.size()];
                Iterator<Point2d> iterator = this.cordPoints.descendingIterator();
                int index = 0;
                while (iterator.hasNext())
                {
                    final Point2d point = iterator.next();
                    distances[index] = (float) (this.cordLength - point.x);
                    areas[index] = (float) point.y;
                    index++;
                }
                final XYPlot plot = new XYPlot(distances, areas,
                                               LocaleIndependentFormats.SIX_DP_FORMAT,
                                               LocaleIndependentFormats.SIX_DP_FORMAT);
                plot.setLineVisible(true);
                plot.setSymbolVisible(false);
                plotWindow.graphPanel.addSeries(plot,
                                                     PixelDataType.FLOAT, (ComplexMode)null);
                plotWindow.setReadout(ReadoutMode.XY,
                                      "Distance=",
                                      "Area=",
                                      "mm",
                                      "sq. mm");
                plotWindow.graphPanel.setXLabel("distance along cord / mm");
                plotWindow.graphPanel.setYLabel("area / sq. mm");
                plotWindow.setVisible(true);
            }

            // write report
            String auto = "";
            if (this.automated)
                auto = "(automated) ";
            this.reportLines.add("For image: " + this.image.getSuggestedFileName());
            this.reportLines.add(auto + "Cord length=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.cordLength) + " mm");
            this.reportLines.add(auto + "Average cord area=" +
                                         LocaleIndependentFormats.SIX_DP_FORMAT.format((volume / this.cordLength)) + " sq. mm");
            this.reportLines.add(auto + "Cord volume=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(volume) + " cubic mm");
            try
            {
             // Without an organiser, the report lines go to standard output and a PDF is written
             // only when requested. With an organiser, the report is offered from done() instead,
             // and only after a successful run.
             if (this.organiserFrame ==null)
             {
               for (String reportLine : this.reportLines)
                 System.out.println(this.getProgName() + ": " + reportLine);
               if (this.writePdfReport)
               {
                 ReportGenerator reportGenerator = new PdfReportGenerator("Cord Finder",
                                                                            new File(ImageName.addExtension(image.getSuggestedFileName(), ".pdf")));
                 this.writeReport(reportGenerator, image, this.firstSlice, this.lastSlice, this.reportLines, this.cordLength, this.cordPoints, this.automated);
               }

            }
            }
            catch (IOException ex)
            {
              if (this.organiserFrame != null)
              {
                this.organiserFrame.showError("could not create report: " + ex.getMessage());
                this.organiserFrame.showStatus("could not create report");
              }
              else
              {
                System.err.println(this.getProgName() + ": WARNING: problem writing report: " + ex.getMessage());
              }
            }
          catch (DocumentException ex)
          {
            if (this.organiserFrame != null)
            {
              this.organiserFrame.showError("could not create report: " + ex.getMessage());
              this.organiserFrame.showStatus("could not create report");
            }
            else
            {
              System.err.println(this.getProgName() + ": WARNING: problem writing report: " + ex.getMessage());
            }
          }
          catch (Exception ex)
            {
                if (this.organiserFrame != null)
                {
                    this.organiserFrame.showError("could not create report: " + ex.getMessage());
                    this.organiserFrame.showStatus("could not create report");
                    ex.printStackTrace();
                }
                else
                {
                    System.err.println(this.getProgName() + ": WARNING: problem writing report: " + ex.getMessage());
                }
            }
            return ExitStatus.NORMAL;
        }
        catch (InvalidArgumentException ex)
        {
            // errorMessage is what done() shows to the user. The InternalError only ends the
            // background task.
            this.errorMessage = ex.getMessage();
            throw new InternalError(ex.getMessage());
        }
        catch (Exception ex)
        {
            this.errorMessage = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            throw new InternalError(ex.getMessage());
        }
        finally
        {
            if (this.organiserFrame != null)
                this.organiserFrame.removeActionWorker(this);
            // imageDisplayer is null exactly when the ImageOrganiser constructor was used, so only
            // that image is closed here. An image from a viewer stays open. Close failures are
            // ignored.
            if (this.imageDisplayer == null)
            { // running in batch mode, close image
                try
                {
                    this.image.close();
                }
                catch (IOException ignored)
                {
                }
                catch (InvalidImageException ignored)
                {
                }
            }
        }
    } // doInBackground()

    /**
     * Method called when the background thread has competed.
     */
    @Override
    public void done()
    {
        if (this.organiserFrame != null)
        {
            if (this.imageDisplayer != null)
                this.organiserFrame.readyCursors();
            this.organiserFrame.setEnabled(true);
            this.organiserFrame.showStatus("cord calculation complete");
        }
        super.done();

        if (this.errorMessage != null)
        {
            if (this.organiserFrame != null)
            {
                this.organiserFrame.showStatus(this.errorMessage);
                this.organiserFrame.showError(this.errorMessage);
            }
        }
        else if (this.organiserFrame != null)
        { // no errors. Ask if we want a report
            try
            {
                final ReportGenerator reportGenerator = ReportGenerator.getInstance(this.organiserFrame, this.reportLines, "Cord Finder", image.getSuggestedFileName());
                if (reportGenerator == null)
                    this.organiserFrame.showStatus("report generation cancelled");
                else
                    this.writeReport(reportGenerator, image, this.firstSlice, this.lastSlice, this.reportLines, this.cordLength, this.cordPoints, this.automated);
            }
            catch (IOException ex)
            {
                this.organiserFrame.showStatus(ex.getMessage());
                this.organiserFrame.showError("couldn't write report: " + ex.getMessage());
            }
          catch (DocumentException ex)
          {
            this.organiserFrame.showStatus(ex.getMessage());
            this.organiserFrame.showError("couldn't write report: " + ex.getMessage());
          }
        }
    } // done()

  /**
   * Writes a report.
   *
   * @param reportGenerator            the ReportGenerator to write to.
   * @param image                      the image processed.
   * @param firstCordSlice             the first slice with a cord outline.
   * @param lastCordSlice              the last slice with a cord outline.
   * @param lines                      lines of text to write to the report.
   * @param cordLength                 the cord length (mm).
   * @param points                     the cross-sectional area of the cord at various distances along it.
   * @param automated                  whether the ROIs were found automatically.
   */
  void writeReport(final ReportGenerator reportGenerator,
                   final ReadableImage image,
                   final int firstCordSlice,
                   final int lastCordSlice,
                   final List<String> lines,
                   final double cordLength,
                   final LinkedList<Point2d> points,
                   boolean automated)
  {
    String auto = "";
    if (automated)
      auto = "(automated) ";
    try
    {
      Font defaultFont = new Font();
      defaultFont.setStyle(Font.BOLD);

      reportGenerator.addImageInfo(image);
      reportGenerator.addParagraph("Pixel width=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(pixelWidth) + " mm");
      reportGenerator.addParagraph("Pixel height=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(pixelHeight) + " mm");
      reportGenerator.addParagraph("Pixel depth=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(pixelDepth) + " mm");
      reportGenerator.addParagraph("Cord segmented between slices " + Integer.toString(firstCordSlice+1) + " and " + Integer.toString(lastCordSlice+1));
      reportGenerator.addParagraph(" ");
      for (String line : lines)
        reportGenerator.addParagraph(line);
      reportGenerator.addParagraph(" ");
      // generate data table
      double tableData[][] = new double[points.size()][2];
      Iterator<Point2d> iterator = points.descendingIterator();
      int index = 0;
      while (iterator.hasNext())
      {
        final Point2d point = iterator.next();
        tableData[index][0] = (float) (cordLength - point.x);
        tableData[index][1] = (float) point.y;
        index++;
      }
      reportGenerator.addTable("Cross-Sectional Areas", new String[]{"l / mm", "Area / sq. mm"}, tableData, LocaleIndependentFormats.SIX_DP_FORMAT);
      reportGenerator.generateReport();
      if (this.organiserFrame != null)
      {
        this.organiserFrame.showStatus("report written");
      }
    }
    catch (DocumentException ex)
    {
      if (this.organiserFrame != null)
      {
        this.organiserFrame.showError("problem writing report: " + ex.getMessage());
        this.organiserFrame.showStatus("report has not been saved");
      }
      else
      {
        System.err.println(this.getProgName() + ": WARNING: problem writing report: " + ex.getMessage());
      }
    }
  } // method writeReport()

    /**
     * Method to write a VRML file.
     */
    private void writeVrmlFile()
    {
        try
        {
            // The faces join each vertex of an outline to the same vertex of the next outline.
            for (IrregularROI roi : this.cordRois)
                if (roi.getVertices().length != this.cordRois.get(0).getVertices().length)
                    throw new IOException("the outlines have different numbers of vertices");
            String vrmlFileName = ImageName.addExtension(this.image.getSuggestedFileName(), "wrl");
            if (this.organiserFrame != null)
                this.organiserFrame.showStatus("writing cord shape to " + vrmlFileName);
            else
                System.out.print(this.getProgName() + ": writing cord shape to " + vrmlFileName + " ...");
            File f = new File(vrmlFileName);
            f.getCanonicalPath();
            // Any existing file with that name is removed before the writer opens it.
            if (f.exists())
                f.delete();
            try(VRMLWriter w = new VRMLWriter(f))
            {
                w.writeVRML(this);
            }
            if (this.organiserFrame != null)
                this.organiserFrame.showStatus("cord shape written to " + vrmlFileName);
            else
                System.out.println(" done.");
        }
        catch (IOException ex)
        {
            // A VRML failure is only recorded in errorMessage. doInBackground still goes on to
            // measure the cord, and done() later shows the message and skips the report offer.
            this.errorMessage = "could not write VRML file: " + ex.getMessage();
        }
    } // writeVrmlFile()

    /**
     * Writes the cord surface as a VRML indexed face set, with vertex normals and with colours
     * from the image intensities along the normals.
     * The file writing itself is managed by com.velsavia.geom3d.VRMLWriter.
     *
     * @param w the PrintStream to write to.
     * @see com.velsavia.geom3d.VRMLWriter#writeVRML(com.velsavia.geom3d.VRMLWritable) VRMLWriter.writeVRML().
     */
    @Override
    public void writeVRML(PrintStream w)
    {
        // M is the number of vertices per ROI. The face indices below assume every ROI has exactly
        // M vertices, as writeVrmlFile checks, in ascending slice order with one ROI per slice, and
        // the magnitudes array is sized on the same assumption.
        final int M = this.cordRois.get(0).getVertices().length;

        // Write out a shape with the coordinates of all the vertices first
        w.println(" geometry IndexedFaceSet {");
        w.println("  coord Coordinate {");
        w.println("   point [");
        // Vertex k of the ROI at offset s from firstSlice becomes point s*M + k. The normal and
        // colour lists below follow the same order, so all three pair up by index.
        for (int slice=this.firstSlice; slice<=this.lastSlice; slice++)
        {
            for (IrregularROI roi : this.cordRois)
            {
                if (roi.getSlice()==slice)
                {
                    float sliceDistance = (float)ROI.pixPosToMm(((double)slice+0.5), this.slices, this.pixelDepth);
                    // get the polygon vertices
                    for (Point2D p : roi.getVertices())
                        w.println("  "
                                           + Float.toString((float)p.getX()) + " "
                                           + Float.toString((float)p.getY()) + " "
                                           + Float.toString(sliceDistance) + ",");
                }
            }
        }
        w.println("   ]");
        w.println("  }");

        // Write out a shape with the normal vectors next
        // and sum the image intensities along each normal
        Point3d v1 = new Point3d();
        float[] magnitudes = new float[M*this.cordRois.size()];     // magnitudes of the normals
        // This is the sampling step along the normal: with 1 mm by 1 mm pixels it is 0.1 mm.
        final float normalMagnitude = (this.pixelWidth + this.pixelHeight)/20.0f;   // we want this to be biggish
        float[] v = new float[3];
        float[] f = new float[1];
        w.println("  normal Normal {");
        w.println("   vector [");
        int i = 0;
        for (int slice=this.firstSlice; slice<=this.lastSlice; slice++)
        {
            for (IrregularROI roi : this.cordRois)
            {
                if (roi.getSlice()==slice)
                {
                    float sliceDistance = (float)ROI.pixPosToMm((double)slice+0.5, this.slices, this.pixelDepth);
                    // get the polygon vertices
                    for (Point2D p: roi.getVertices())
                    {
                        v1.set(p.getX(), p.getY(), sliceDistance);
                        Vector3d normal = CordFinder3.surfaceNormal(new Point3d(this.centreX.evaluate(slice),
                                                                                        this.centreY.evaluate(slice),
                                                                                        sliceDistance),
                                                                              v1, this.centreX, this.centreY, this.pixelDepth);
                        w.println("  "
                                           + Float.toString((float)normal.x) + " "
                                           + Float.toString((float)normal.y) + " "
                                           + Float.toString((float)normal.z) + ",");
                        normal.scale(normalMagnitude);      // now we want the interpolation loop
                        v1.add(normal);                     // to start at the edge
                        // Three samples are taken, starting one step outside the vertex: at v + n,
                        // v and v - n. Their sum becomes that vertex's magnitude.
                        for (int j=0; j<3; j++)
                        {
                            // now go through the interpolation loop
                            v[0] = (float)v1.x;
                            v[1] = (float)v1.y;
                            v[2] = (float)v1.z;
                            this.interpolator.interpolate(v, f);
                            magnitudes[i] += f[0];
                            v1.sub(normal);         // and go the other way
                        }
                        i++;
                    }
                }
            }
        }
        w.println("   ]");
        w.println("  }");

        // write out a shape with the colours next
        // first find the min & max magnitude values
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float magnitude: magnitudes)
        {
            if (magnitude<min)
                min = magnitude;
            if (magnitude>max)
                max = magnitude;
        }
        // Colours are scaled to the spread between the smallest and largest magnitude.
        final float range = max - min;
        w.println("  color Color {");
        w.println("   color [");
        for (float magnitude: magnitudes)
        {
            final float scaledValue = (magnitude - min)/range;
            final Color colour;
            // scaledValue runs from 0 to 1. Worked values: 0.25 gives (0.5, 0, 0), 0.5 gives (1,
            // 0, 0), 0.6 gives (1, 0.3, 0.3) and 1.0 gives (1, 0.5, 0.5).
            if (scaledValue > 0.5)
                // use whites and reds for values > 0.5
                colour = new Color(1.0f, (float) (scaledValue/2.0), (float) (scaledValue/2.0));
            else
                // use blacks and reds for values < 0.5
                colour = new Color((float)2.0*scaledValue, (float)0.0, (float)0.0);
            // Color stores 8-bit components, so each value written is one of 256 steps between 0
            // and 1.
            w.println("    "
                               + Float.toString((float)colour.getRed()/255.0f) + " "
                               + Float.toString((float)colour.getGreen()/255.0f) + " "
                               + Float.toString((float)colour.getBlue()/255.0f) + ",");
        }

        w.println("   ]");
        w.println("  }");

        // write out the coord index
        w.println("  coordIndex [");
        // There is one band of quads per pair of adjacent slices, so n slices give n - 1 bands.
        // Each face ends with -1, as an IndexedFaceSet requires.
        for (int slice=0; slice<(this.lastSlice - this.firstSlice); slice++)
        {
            // Each quad joins corners k and k+1 on this slice to the same corners on the next
            // slice. With 64 vertices, slice 0 and corner 0 give the indices 0 1 65 64.
            for (int corner=0; corner<M-1; corner++)
                w.println("    "
                                   + Integer.toString(slice*M + corner) + " "
                                   + Integer.toString(slice*M + (corner+1)) + " "
                                   + Integer.toString((slice+1)*M + (corner+1)) + " "
                                   + Integer.toString((slice+1)*M + corner) + " -1");
            // The closing quad joins the last corner back to corner 0 to complete the ring. With 64
            // vertices, for slice 0 it is 63 0 64 127.
            w.println("    "
                               + Integer.toString(slice*M + M - 1) + " "
                               + Integer.toString(slice*M + 0) + " "
                               + Integer.toString((slice+1)*M + 0) + " "
                               + Integer.toString((slice+1)*M + M - 1) + " -1");
        }
        w.println("  ]");
        w.println(" }");
    } // method writeVRML()


    /**
     * Extracts and writes out an unfolded cord image.
     *
     * @param cordLength the cord length in mm.
     * @throws InvalidArgumentException if the unfolded cord image could not be created or writing was cancelled.
     */
    private void writeUnfoldedImage(final double cordLength) throws InvalidArgumentException
    {
        if (this.verbose)
        {
            System.out.println(this.getProgName() + ": unfolded cord will be written to " + this.outputName);
            System.out.print(this.getProgName() + ": writing .");
        }

        if (this.organiserFrame != null)
            this.organiserFrame.showStatus("writing unfolded cord image ...");

        // number of slices in the unfolded cord image
        final short nSegments = (short) StrictMath.ceil(cordLength / this.pixelDepth);

        // Create progress bar on organiser
        if (this.organiserFrame != null)
            monitor = new ProgressMonitor(this.organiserFrame,
                                          this.getProgName() + ": writing unfolded cord image ...",
                                          "", 0, nSegments - 1);

        int[] writeCoords = null;
        int[] readCoords = null;
        WritableImage qImage = null;
        try
        {
            try
            {
                // Dimensions are ordered slices, rows, columns, keeping the source image's rows
                // and columns.
                qImage = ImageUtils.getWritableImage(this.image,3, new int[]{nSegments, this.rows, this.columns});
            }
            catch (InvalidImageException ex)
            {
              throw new InvalidArgumentException("could not create a straightened cord image: " + ex.getMessage());
            }
            // At half resolution, the same number of rows and columns is sampled at half the
            // spacing. The unfolded image then covers half the in-plane extent at twice the
            // magnification; for example, 256 columns of 1 mm span 128 mm.
            if (this.fullResolution)
                qImage.setPixelSpacing(new Float[]{this.pixelWidth, this.pixelHeight, this.pixelDepth});
            else
                // image pixel width set to half pixel width/height since we have oversampled the data
                qImage.setPixelSpacing(new Float[]{this.pixelWidth / 2f, this.pixelHeight / 2f, this.pixelDepth});
            qImage.setImageOrientationPositionPatient(this.mostLikePlane.getImageOrientationPatient(),
                                                      new Point3f(), true);

            double l = 0.0;     // cumulative length of cord (mm)
            double slice = this.cordRois.get(0).getSlice(); // initialise to start slice
            double dSlice = 0.0001;                        // slice increment
            Vector3d verticalVector = new Vector3d();    // vertical vector, the normal to the cord plane at the centre of the cord
            Vector3d horizontalVector = new Vector3d();  // horizontal vector, mutually orthogonal to verticalVector
            Vector3d fullVerticalVector = new Vector3d();
            Vector3d fullHorizontalVector = new Vector3d();
            Point3d location = new Point3d();
            // Starting far below zero makes the first pass write a slice at l = 0.
            double lLastWritten = -Float.MAX_VALUE;
            int p = 0;
            float[] v = new float[3];           // interpolation position vector
            float[] f = new float[1];           // interpolated value
            writeCoords = new int[3];           // pixel coordinates in the unfolded cord image
            readCoords = new int[3];
            // l retraces the same sums as doInBackground from the same start slice, so the loop
            // ends at the last ROI slice once l passes cordLength.
            while (l <= cordLength)
            {
                // A new output slice is taken each time at least pixelDepth of arc length has
                // passed since the last one.
                if ((l - lLastWritten) >= this.pixelDepth)
                {
                    if (this.verbose)
                        System.out.print(".");
                    // now we need to extract one slice
                    Vector3d g = CordFinder3.gradientDirection(slice, this.centreX, this.centreY, this.pixelDepth);
                    // verticalVector is chosen with a zero y component and perpendicular to the
                    // tangent: (-gz/gx, 0, 1)·g = -gz + gz = 0. When gx is 0, (1, 0, 0) is already
                    // perpendicular.
                    if (g.x != 0.0)
                        verticalVector.set(-g.z / g.x, 0.0, 1.0);
                    else
                        verticalVector.set(1.0, 0, 0);
                    verticalVector.normalize();
                    // Flipping to non-negative x here, and to non-negative y below, keeps the
                    // sampling axes from reversing between output slices.
                    if (verticalVector.x < 0)   // we want all normals to point in same direction
                        verticalVector.scale(-1.0);
                    // horizontalVector is perpendicular to both the tangent and verticalVector, so
                    // the two together span the plane normal to the cord.
                    horizontalVector.cross(g, verticalVector);
                    horizontalVector.normalize();
                    if (horizontalVector.y < 0)
                        horizontalVector.scale(-1.0);
                    final double xSpline = this.centreX.evaluate(slice); // spline x-position
                    final double ySpline = this.centreY.evaluate(slice); // spline y-position
                    for (int row = 0; row < this.rows; row++)
                    {
                        // Rows are laid out along horizontalVector, held in fullVerticalVector,
                        // and columns along verticalVector, held in fullHorizontalVector.
                        fullVerticalVector.set(horizontalVector);
                        if (this.fullResolution)
                            fullVerticalVector.scale(ROI.pixPosToMm((double) row + 0.5, this.rows, this.pixelHeight));
                        else
                            fullVerticalVector.scale(ROI.pixPosToMm((double) row + 0.5, this.rows, this.pixelHeight / 2f));
                        for (int col = 0; col < this.columns; col++)
                        {
                            fullHorizontalVector.set(verticalVector);
                            if (this.fullResolution)
                                fullHorizontalVector.scale(ROI.pixPosToMm((double) col + 0.5, this.columns, this.pixelWidth));
                            else // pixel width set to half pixel width/height since we will have oversampled this dimension
                                fullHorizontalVector.scale(ROI.pixPosToMm((double) col + 0.5, this.columns, this.pixelWidth / 2f));
                            // The sample plane passes through the spline centre at this fractional
                            // slice position.
                            location.set(xSpline, ySpline, ROI.pixPosToMm(slice + 0.5, this.slices, this.pixelDepth));
                            location.add(fullVerticalVector);
                            location.add(fullHorizontalVector);
                            // fill out the interpolation position vector
                            v[0] = (float) location.x;
                            v[1] = (float) location.y;
                            v[2] = (float) location.z;
                            // get the interpolation
                            this.interpolator.interpolate(v, f);
                            // convert back to pixel data type
                            final Object obj = PixelDataType.FLOAT.coerce(f, this.pixelDataType, true);

                            writeCoords[0] = p;
                            writeCoords[1] = row;
                            writeCoords[2] = col;
                            readCoords[0] = p;
                            readCoords[1] = row;
                            readCoords[2] = col;
                            qImage.putPix(obj, writeCoords, readCoords);
                        } // for columns

                        // Cancellation is checked once per row, reporting the output slice number
                        // p as progress.
                        this.checkCancelled(Integer.valueOf(p));
                    } // for rows
                    p++;
                    // p is the index of the next output slice, and lLastWritten is the arc length
                    // at which slice p-1 was sampled.
                    lLastWritten = l;
                }
                // now increment slice position
                final double xGradient = this.centreX.derivative(slice)/this.pixelDepth;    // dx/dslice
                final double yGradient = this.centreY.derivative(slice)/this.pixelDepth;    // dy/dslice
                l += StrictMath.sqrt(1.0+xGradient*xGradient+yGradient*yGradient)*dSlice*this.pixelDepth;
                slice += dSlice;
            } // for all slices
            qImage.write(this.outputName);
            qImage.close();
            if (this.verbose)
                System.out.println("done.");
        }
        catch (InvalidImageException ex)
        {
            throw new InvalidArgumentException("could not create a cord image: " + ex.getMessage(), ex);
        }
        catch (IOException ex)
        {
            throw new InvalidArgumentException("could not create a cord image: " + ex.getMessage(), ex);
        }
        catch (CancelledException ex)
        {
            // Cancellation is reported like any other failure, as an InvalidArgumentException,
            // which doInBackground turns into an error message.
            throw new InvalidArgumentException("could not create a cord image: " + ex.getMessage(), ex);
        }
    } // method writeUnfoldedImage

} // CordFinder2 class
