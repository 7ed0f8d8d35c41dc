package com.velsavia.apps.jim;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.ReportGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;

/**
 * A worker class which totals the stats of a the ROIs on an image.
 */
class ROITotaliserWorker extends MonitorWorker
{
    /**
     * The frame which called up the toolkit dialog.
     */
    private final MainDisplayFrame frame;

    /**
     * The image being ROI manipulated.
     */
    private final ViewableImage image;

    /**
     * The name of the image file.
     */
    private final String fileName;

    /**
     * A list of categories for the output.
     */
    private List<ROITotaliserWorker.ROITotalsCategory> categories;

    /**
     * The report lines, intially empty.
     */
    private final List<String> reportLines = new LinkedList<String>();

    /**
     * The image pixel depth, or null if not known.
     */
    Float pixelDepth = null;

    /**
     * A flag to indicate that the pixel size of the image
     * is known, so ROI results are valid.
     */
    private final boolean pixelSizeKnown;


    /**
     * Constructor for the ROITotaliserWorker.
     *
     * @throws InvalidArgumentException if no image is loaded or there are no ROIs on the image.
     */
    ROITotaliserWorker ( MainDisplayFrame frame )
            throws InvalidArgumentException
    {
        // Fails before anything is locked if there is no image or no ROIs.
        super( frame, "Jim" );
        this.frame = frame;
        this.image = frame.getViewableImage();
        if ( this.image == null ) {
            throw new InvalidArgumentException( "no image is loaded" );
        }
        this.fileName = frame.getImageName();

        // check that there are some ROIs in the image
        int totalNROIs = image.getTotalNROIs();
        if ( totalNROIs == 0 ) {
            throw new InvalidArgumentException( "image has no ROIs" );
        }
        // The pixel size is treated as known exactly when image.isVisible() returns true.
        this.pixelSizeKnown = image.isVisible();
        // The maximum is one above the ROI count, so it stays above every count passed to
        // checkCancelled, including during the VOI phase.
        this.monitor = new ProgressMonitor( frame.roiToolkitDialog,
                "Calculating totals for " + ( this.fileName == null ? "image" : this.fileName ),
                "0 ROIs completed", 0, totalNROIs + 1 );

        // Locks ROIs and begins the ROI task. Both are undone in the finally block of
        // doInBackground, so the constructor must only be used when the worker will run.
        frame.setROIsLocked( true );
        frame.beginROITask();
    }


    /**
     * The background thread running calculation of the ROI totals/stats.
     *
     * @return ExitStatus from the execution which will result in a call of done().
     */
    @Override
    public ExitStatus doInBackground()
    {
        try {
            // computeCategories always puts "All ROIs" at index 0, which the next lines rely on.
            this.categories = this.computeCategories( this );

            this.frame.showStatus( "totaliser done" );
            this.frame.roiToolkitDialog.setStatusMessage( "totaliser done" );

            ROITotaliserWorker.ROITotalsCategory allROIs = this.categories.get( 0 );

            // make sure we get the true slice depth, if it's defined
            try {
                // getPixelZSize throws when the depth is not set. The field then stays null and
                // the slice thickness is used instead.
                this.pixelDepth = this.image.getPixelZSize();
            }
            catch ( ParameterNotSetException e ) {
                // do nothing
            }
            // if that didn't work, we'll use the slice thickness
            if ( this.pixelDepth == null ) {
                this.pixelDepth = this.image.getSliceThickness();
            }

            reportLines.add( "For image: " + ( ( this.fileName == null ) ? "unknown" : ( new File( this.fileName ) ).getName() ) );
            reportLines.add( "Number of ROIs=" + Integer.toString( allROIs.rois.size() ) );
            reportLines.add( "Number of 3-D connected VOIs=" + Integer.toString( allROIs.connectedVoiCount ) );

            reportLines.add( "Total ROI area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format( allROIs.totalArea ) + " sq. mm" );
            if ( this.pixelDepth != null ) {
                // Volume is total area times depth. For example, 150 sq. mm × 2.5 mm = 375 cubic
                // mm.
                reportLines.add( "Total ROI volume=" + LocaleIndependentFormats.SIX_DP_FORMAT.format( allROIs.totalArea * this.pixelDepth ) + " cubic mm" );
            } else {
                reportLines.add( "Total ROI volume=N/A" );
            }
            reportLines.add( "Total ROI perimeter=" + LocaleIndependentFormats.SIX_DP_FORMAT.format( allROIs.totalPerimeter ) + " mm" );
            if ( this.pixelDepth != null ) {
                // Surface area is total perimeter times depth. For example, 40 mm × 2.5 mm = 100
                // sq. mm.
                reportLines.add( "Total ROI surface area="
                        + LocaleIndependentFormats.SIX_DP_FORMAT.format( allROIs.totalPerimeter * this.pixelDepth ) + " sq. mm" );
            } else {
                reportLines.add( "Total ROI surface area=N/A" );
            }
            // Results are still reported without pixel size, but they are flagged.
            if ( !this.pixelSizeKnown ) {
                reportLines.add( "N.B. These results are NOT valid!" );
                reportLines.add( "N.B. The image does not have pixel size information." );
            }
        }
        catch ( ROIException e ) {
            this.frame.showError( e.getMessage() );
            this.frame.showStatus( e.getMessage() );
            this.frame.roiToolkitDialog.setStatusMessage( e.getMessage() );

            return ExitStatus.ROI_ERROR;
        } catch ( CancelledException e ) {
            this.frame.showStatus( "totaliser cancelled" );
            this.frame.roiToolkitDialog.setStatusMessage( "totaliser cancelled" );

            return ExitStatus.CANCELLED_BY_USER;
        } catch ( Throwable e ) {
            ErrorReporter.report( e );
            this.frame.showError( e.toString() );
            this.frame.showStatus( e.toString() );
            this.frame.roiToolkitDialog.setStatusMessage( e.toString() );
        } finally {
            // The ROI task always ends, whether the run succeeded, failed or was cancelled.
            this.frame.endROITask();

            // re-enable access to ROI stuff
            ViewableImage currentImage = frame.getViewableImage();
            // ROIs are unlocked only if the image was unloaded or replaced, or if no one else is
            // still modifying it.
            if ( ( currentImage == null ) ||
                    !this.image.equals( currentImage ) ||
                    this.image.roiTaskCount.get() < 1 ) { // only if nobody left modifying it
                this.frame.setROIsLocked( false );
            }
        }

        return null;
    }


    /**
     * Runs on the Swing thread after the calculation is complete.
     */
    @Override
    public void done()
    {
        // The progress monitor is closed on every outcome.
        this.monitor.close();

        // categories stays null if the computation failed or was cancelled before assignment, so
        // no report is offered.
        if ( !this.isCancelled() && this.categories != null ) {
            try {
                ReportGenerator reportGenerator = ReportGenerator.getInstance( this.frame.roiToolkitDialog, this.reportLines,
                        "ROI Totaliser", this.fileName );
                // A null generator means the user cancelled the report.
                if ( reportGenerator == null ) {
                    this.frame.roiToolkitDialog.setStatusMessage( "report generation cancelled" );
                } else {
                    this.writeReport( reportGenerator,
                            this.image,
                            this.categories,
                            this.pixelSizeKnown );
                }
            }
            catch ( IOException e ) {
                this.frame.showError( "could not create report: " + e.getMessage() );
                this.frame.showStatus( "could not create report" );
                this.frame.roiToolkitDialog.setStatusMessage( "could not create report" );
            } catch ( DocumentException e ) {
                this.frame.showError( "could not create report: " + e.getMessage() );
                this.frame.showStatus( "could not create report" );
                this.frame.roiToolkitDialog.setStatusMessage( "could not create report" );
            }
        }
    }


    /**
     * Writes the totaliser report.
     */
    void writeReport ( ReportGenerator reportGenerator,
                       ViewableImage image,
                       List<ROITotaliserWorker.ROITotalsCategory> categories,
                       boolean pixelSizeKnown )
    {
        try {
            Font bold = new Font();
            bold.setStyle( Font.BOLD );

            // The invalid-data warning goes at the top, before the image info.
            if ( !pixelSizeKnown ) {
                reportGenerator.addParagraph( new Chunk( "N.B. The following data are invalid because the image does not have valid pixel size information!", bold ) );
            }
            reportGenerator.addImageInfo( image );

            if ( pixelSizeKnown ) {
                reportGenerator.addParagraph( "Pixel width=" + LocaleIndependentFormats.SIX_DP_FORMAT.format( image.getPixelXSize() ) + " mm" );
                reportGenerator.addParagraph( "Pixel height=" + LocaleIndependentFormats.SIX_DP_FORMAT.format( image.getPixelYSize() ) + " mm" );
            }
            // pixelDepth is the value settled by doInBackground.
            if ( this.pixelDepth != null ) {
                reportGenerator.addParagraph( "Pixel depth=" + LocaleIndependentFormats.SIX_DP_FORMAT.format( this.pixelDepth ) + " mm" );
            } else {
                reportGenerator.addParagraph( "Pixel depth is unknown" );
            }
            reportGenerator.addParagraph( " " );

            // The categories are written in list order: "All ROIs" first, then by key.
            for ( ROITotaliserWorker.ROITotalsCategory category : categories ) {
                category.addToReport( reportGenerator, this.pixelDepth );
            }

            // write the report to the file
            reportGenerator.generateReport();

            frame.roiToolkitDialog.setStatusMessage( "report written" );
        }
        catch ( DocumentException e ) {
            frame.showError( "problem writing report: " + e.getMessage() );
            frame.showStatus( "report has not been saved" );
            frame.roiToolkitDialog.setStatusMessage( "report has not been saved" );
        }
    }


    /**
     * Make categories of the ROIs on the image
     *
     * @param worker the worker object, or null if no worker.
     * @return a List of ROITotalsCategory objects.
     */
    List<ROITotaliserWorker.ROITotalsCategory> computeCategories ( MonitorWorker worker )
    {
        // worker may be null. Cancellation checks are then skipped.
        List<ROITotaliserWorker.ROITotalsCategory> categories = new LinkedList<ROITotaliserWorker.ROITotalsCategory>();

        // make "All ROIs" category
        ROITotaliserWorker.ROITotalsCategory allRois = new ROITotaliserWorker.ROITotalsCategory( "All ROIs" );

        int cols = this.image.getNCols();
        int rows = this.image.getNRows();
        int nSlices = this.image.getTotalNSlices();
        float pixelWidth = this.image.getPixelXSize();
        float pixelHeight = this.image.getPixelYSize();

        // see whether to include user colour in the category keys
        boolean addColour = false;
        // First pass: if any ROI on any slice has a user colour above 0, every key includes
        // colour, so colour-0 ROIs get their own "Colour=0" category.
        for ( int slice = 0; slice < nSlices && !addColour; slice++ ) {
            Iterator<ROI> iter = image.slices[slice].getROIs().iterator();
            while ( iter.hasNext() ) {
                ROI roi = iter.next();
                if ( roi.getUserColour() > 0 ) {
                    addColour = true;
                    break;
                }
            }
        }

        int roiCount = 0;
        for ( int slice = 0; slice < nSlices; slice++ ) {
            // This is the pixel offset of the slice start. For example, 256×256 pixels on slice 2
            // gives 131072.
            int sliceOffset = cols * rows * slice;
            Iterator<ROI> iter = image.slices[slice].getROIs().iterator();
            while ( iter.hasNext() ) {
                ROI roi = iter.next();
                if ( worker != null ) {
                    // The check runs before the count is incremented, so it reports the number of
                    // ROIs already finished.
                    worker.checkCancelled( "Processed " + Integer.toString( roiCount ) + " ROIs", roiCount );
                }
                roiCount++;
                // The stats and perimeter are read under the ROI's lock so they come from the same
                // state.
                synchronized ( roi ) {
                    // No pixel data is passed, so only geometric values are used. A null result
                    // counts as zero area.
                    ROIStats roiStats = roi.getStats( ( short[] ) null,
                            PixelDataType.SHORT,
                            cols,
                            rows,
                            sliceOffset,
                            pixelWidth,
                            pixelHeight,
                            ComplexMode.MAGNITUDE );
                    double area = 0.0;
                    if ( roiStats != null ) {
                        area = roiStats.area;
                    }
                    double perimeter = roi.getPerimeter();

                    // see if we can deduce a category key for the current ROI
                    String key = ROITotaliserWorker.ROITotalsCategory.categoryKey( roi, addColour );
                    // A null key means no annotation and no colour keys. The ROI then counts only
                    // toward "All ROIs".
                    if ( key != null ) {
                        // see if the key is already in the list

                        ROITotaliserWorker.ROITotalsCategory category = null; // assume it isn't
                        Iterator<ROITotaliserWorker.ROITotalsCategory> iter1 = categories.iterator();
                        while ( iter1.hasNext() ) {
                            ROITotaliserWorker.ROITotalsCategory testCategory = iter1.next();
                            if ( testCategory.key.equals( key ) ) {
                                category = testCategory;
                                break;
                            }
                        }

                        if ( category == null ) {
                            // this key doesn't appear in the list: create a
                            // new category for it
                            category = new ROITotaliserWorker.ROITotalsCategory( roi, addColour );
                            // add it in alphabetical order
                            int i = 0;
                            while ( i < categories.size() &&
                                    category.key.compareTo( categories.get( i ).key ) > 0 ) i++;
                            categories.add( i, category );
                        }
                        category.addRoi( roi, area, perimeter );
                    }
                    // add the current ROI to the "All ROIs" category
                    allRois.addRoi( roi, area, perimeter );
                }
            }
        }
        // Inserted after sorting, so "All ROIs" is never placed among the keyed categories.
        categories.add( 0, allRois ); // put "All ROIs" at beginning

        // now identify all 3D-connected ROIs
        for ( ROITotaliserWorker.ROITotalsCategory next : categories ) {
            if ( worker != null ) {
                worker.checkCancelled( "Finding VOIs for " + next.key, roiCount );
            }
            next.countConnectedVois( this.image, worker );
        }

        return categories;
    }

    /**
     * A group of ROIs sharing one category key, with running area and perimeter totals.
     */
    static class ROITotalsCategory
    {
        /**
         * The key for the category.
         */
        final String key;

        /**
         * A list of the ROIs in this category.
         */
        List<ROI> rois = new LinkedList();

        /**
         * The total area of all the ROIs.
         */
        double totalArea;

        /**
         * The total perimeter of all the ROIs.
         */
        double totalPerimeter;

        /**
         * The number of 3D-connected VOIs formed by the ROIs.
         */
        int connectedVoiCount;

        /**
         * Constructor: makes a new empty category.
         *
         * @param key the key for this category.
         */
        ROITotalsCategory ( String key )
        {
            this.key = key;
        }

        /**
         * Constructor: makes a new ROITotalsCategory which can accomodate the given ROI.
         *
         * @param roi         the ROI to be included in the category.
         * @param addUserClns if true, add user colour info to the category key.
         */
        ROITotalsCategory ( ROI roi, boolean addUserClns )
        {
            // The key can be null when categoryKey gives no key. computeCategories only calls this
            // after a non-null key.
            this.key = categoryKey( roi, addUserClns );
        }

        /**
         * Add a new ROI to this category.
         * Note: assumes the ROI can be added to this category.
         *
         * @param roi   the new ROI.
         * @param area  the area of the ROI.
         * @param perim the perimeter of the ROI.
         */
        void addRoi ( ROI roi, double area, double perim )
        {
            // No duplicate check is made: adding an ROI twice counts its area and perimeter twice.
            this.rois.add( roi );
            this.totalArea += area;
            this.totalPerimeter += perim;
        }

        /**
         * (Re-)count the number of 3D-connected ROIs.
         *
         * @param image  the image which contains the ROIs.
         * @param worker for cancelled exception, or null if there isn't one.
         */
        void countConnectedVois ( ViewableImage image,
                                  MonitorWorker worker )
        {
            // Replaces any earlier count rather than adding to it.
            this.connectedVoiCount = image.groupROIs( this.rois, worker, false );
        }

        /**
         * Get a 'key' for a given category, given the ROI in question.
         *
         * @param roi         the ROI in question.
         * @param addUserClns if true, add user colour info to the category key.
         */
        static String categoryKey ( final ROI roi, final boolean addUserClns )
        {
            // Stays null when there is no non-blank annotation and colours are not being used.
            String key = null;

            String annotation = roi.getAnnotation();
            byte userCln = roi.getUserColour();

            // A whitespace-only annotation counts as none, but the key keeps the annotation untrimmed.
            // For example, "Liver" with colour 3 gives Annotation="Liver" Colour=3.
            if ( annotation != null && annotation.trim().length() > 0 ) {
                // it's got an annotation. If it's got a user colour, include it in the key:
                if ( addUserClns ) {
                    key = "Annotation=\"" + annotation + "\" Colour=" + Byte.toString( userCln );
                } else
                    key = "Annotation=\"" + annotation + "\"";
            } else {
                // no annotation: if there's a user colour, use that:
                if ( addUserClns ) {
                    key = "Colour=" + Byte.toString( userCln );
                }
            }

            return key;
        }

        /**
         * Adds an entry concerning this category to the report.
         */
        void addToReport ( ReportGenerator generator, Float pixelDepth )
            throws DocumentException
        {
                Font bold = new Font();
                bold.setStyle( Font.BOLD );

            generator.addParagraph( new Chunk( "For " + this.key, bold ) );
            generator.addParagraph( "Number of ROIs=" + Integer.toString( this.rois.size() ) );
            generator.addParagraph( "Number of 3-D connected VOIs=" + Integer.toString( this.connectedVoiCount ) );

            generator.addParagraph( "Total ROI area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format( this.totalArea ) + " sq. mm" );
            // Volume and surface area are given only when a depth is known, using the same products as
            // the summary lines.
            if ( pixelDepth != null ) {
                generator.addParagraph( "Total ROI volume=" + LocaleIndependentFormats.SIX_DP_FORMAT.format( this.totalArea * pixelDepth ) + " cubic mm" );
            } else {
                generator.addParagraph( "Total ROI volume=N/A" );
            }
            generator.addParagraph( "Total ROI perimeter=" + LocaleIndependentFormats.SIX_DP_FORMAT.format( this.totalPerimeter ) + " mm" );
            if ( pixelDepth != null ) {
                generator.addParagraph( "Total ROI surface area="
                        + LocaleIndependentFormats.SIX_DP_FORMAT.format( this.totalPerimeter * pixelDepth ) + " sq. mm" );
            } else {
                generator.addParagraph( "Total ROI surface area=N/A" );
            }

            generator.addParagraph( " " );
        }
    }

}
