package com.velsavia.apps.jim;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.ReportGenerator;

import java.util.LinkedList;
import java.util.List;

/**
 * A group of ROIs sharing one category key, with running area and perimeter totals.
 */
class ROITotaliserWorker$ROITotalsCategory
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
    ROITotaliserWorker$ROITotalsCategory ( String key )
    {
        this.key = key;
    }


    /**
     * Constructor: makes a new ROITotalsCategory which can accomodate the given ROI.
     *
     * @param roi         the ROI to be included in the category.
     * @param addUserClns if true, add user colour info to the category key.
     */
    ROITotaliserWorker$ROITotalsCategory ( ROI roi, boolean addUserClns )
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
