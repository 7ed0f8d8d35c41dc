package com.velsavia.apps.jim;

import com.velsavia.plot.Bounds;
import com.velsavia.plot.CursorListener;
import com.velsavia.plot.ReadoutType;
import com.velsavia.plot.XYPlot;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * To display intensity profiles along one-D ROIs.
 */
final class ROILineProfileDialog extends CursorListener
{
    // private static variables
    private static final String distanceLabel = "r";   // x axis label
    private static final String intensityLabel = "Intensity";   // y axis label

    /**
     * Creates an ROI intensity profile dialog.
     *
     * @param tkDialog the ROI toolkit dialog that owns this dialog.
     */
    public ROILineProfileDialog(final ROIToolkitDialog tkDialog)
    {
        // The title names the display frame of the owning toolkit dialog.
        super("ROI Line Intensity Profile (" + tkDialog.displayFrame.getFrameName() + ")", tkDialog);

        this.init(tkDialog);
    }

    private void init(Component parent)
    {
        this.graphPanel.setXLabel(ROILineProfileDialog.distanceLabel);
        this.graphPanel.setYLabel(ROILineProfileDialog.intensityLabel);

        // The readout prefixes match the axis labels: distance "r" and intensity.
        this.setReadout(ReadoutType.XY, "r=", "Intensity=", null, null);

        this.setDoneButtonToolTipText("Finish with profile");

        // pack and place dialog.
        this.pack();
        // Placement comes after pack, because making the dialog fully visible depends on its
        // packed size.
        this.placeBelow(parent);
    }

    /**
     * Positions the dialog below the argument component.
     *
     * @param component the component to place this dialog below.
     */
    public void placeBelow(Component component)
    {
        Point loc = component.getLocation();
        Dimension d = component.getSize();

        // The left edges are aligned and the top sits at the parent's bottom edge. The next call
        // may move the dialog back onto the screen.
        this.setLocation((int) loc.getX(),
                         (int) (loc.getY() + d.getHeight()));

        FrameUtils.makeFullyVisible(this);
    }

    /**
     * Show a profile plot.
     *
     * @param min   the lower intensity bound of the plot.
     * @param max   the upper intensity bound of the plot.
     * @param data  the data points which make up the profile.
     * @param type  the type of data.
     * @param cMode the way complex data has been interpreted (if the data type is complex).
     */
    public void showProfile(final double min,
                            final double max,
                            final Point2D[] data,
                            final PixelDataType type,
                            final ComplexMode cMode)
    {
        // A null data array clears any plotted profile instead of drawing one.
        if (data != null)
        {
            // The points are copied into float arrays because XYPlot takes floats. x is the
            // distance along the ROI and y is the intensity.
            float[] xPoints = new float[data.length];
            float[] yPoints = new float[data.length];

            int i = 0;
            for (Point2D point : data)
            {
                xPoints[i] = (float) point.getX();
                yPoints[i++] = (float) point.getY();
            }

            XYPlot dataSet = new XYPlot(xPoints, yPoints,
                                        LocaleIndependentFormats.FOUR_DP_FORMAT,
                                        LocaleIndependentFormats.SIX_DP_FORMAT);
            dataSet.setLineVisible(true);
            dataSet.setSymbolVisible(false);

            this.graphPanel.addSeries(dataSet, type, cMode);

            // The x axis spans the first to the last point's distance. The y axis uses the
            // caller's min and max rather than the range of the data.
            this.graphPanel.setFixedRange(new Bounds(xPoints[0],
                                                     xPoints[xPoints.length - 1],
                                                     min,
                                                     max));
        }
        else
            this.removeAllDataSets();
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Hiding the dialog discards the plotted data, so a reopened dialog starts empty.
        if (!visible)
            this.removeAllDataSets();

        super.setVisible(visible);
    }

}
