package com.velsavia.util;

import com.lowagie.text.Chunk;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ReadableImage;
import com.velsavia.plot.DataTable;
import com.velsavia.plot.PlotBase;
import com.velsavia.plot.PlotPanel;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;

/**
 * Generates text reports.
 */
public class TextReportGenerator extends ReportGenerator
{
    /**
     * PrintStream for writing.
     */
    private final PrintStream ps;

    /**
     * Set if the stream must be closed when the report is complete.
     */
    private final boolean closeStreamAfterGeneration;

    /**
     * The indent in front of any paragraphs, tables.
     */
    private final static String INDENT = "  ";

    /**
     * Constructor, writes to a File, which may or may not exist.
     *
     * @param reportTitle      the title at the top of the report.
     * @param file             the report file, which may or may not exist.
     */
    public TextReportGenerator(final String reportTitle,
                               final File file)
    {
        // Any IOException from resolving or opening the file is rethrown undeclared, so the
        // constructor never completes with an unopened stream.
        try
        {
            // The result is discarded. The call only makes a path that cannot be resolved throw
            // IOException before anything is opened.
            file.getCanonicalPath();

            // open a new, or existing file, for appending
            boolean append = false;
            // An existing file is appended to, so earlier reports in it are kept and this one
            // follows them.
            if (file.exists())
                append = true;
            // Autoflush is on, so every println reaches the file straight away.
            this.ps = new PrintStream(new FileOutputStream(file.getAbsolutePath(), append), true);
            this.closeStreamAfterGeneration = true; // we will need to close the stream afterwards
            this.printHeader(reportTitle);
        }
        catch (IOException ioe)
        {
            // rethrowUnchecked always throws. The throw keyword only tells the compiler the
            // constructor ends here, which the final fields need in order to count as definitely
            // assigned.
            throw TextReportGenerator.<RuntimeException>rethrowUnchecked(ioe);
        }
    }

    /**
     * Constructor, for writing to a PrintStream.
     *
     * @param reportTitle the title at the top of the report.
     * @param stream      the PrintStream to which to write the text output.
     */
    public TextReportGenerator(final String reportTitle,
                               final PrintStream stream)
    {
        // The caller keeps ownership of this stream. generateReport neither closes it nor checks
        // it for errors.
        this.ps = stream;
        this.closeStreamAfterGeneration = false; // we do NOT need to close the stream afterwards

        this.printHeader(reportTitle);
    }

    /**
     * Prints a report header.
     */
    private void printHeader(final String reportTitle)
    {
        // This marker line is not indented. The lines that follow are indented, up to the closing
        // marker written by generateReport.
        this.ps.println("Begin Report");
        this.addParagraph(reportTitle + " report produced by Jim " + Build.getMajorVersion());
        this.addParagraph("Build version=\"" + Build.getVersion() + "\"");
        this.addParagraph(new ActionHistoryItem(reportTitle + " report written").toString());
    }

    /**
     * Returns the type of this ReportGenerator, which is ReportType.TEXT.
     * @return The type of this report generator.
     */
    public ReportGenerator.ReportType getReportType()
    {
        return ReportType.TEXT;
    }

    /**
     * Adds some text to the report.
     * @param text The text.
     */
    public void addParagraph(String text)
    {
        this.ps.println(INDENT + text);
    }

    /**
     * Adds a paragraph to the report.
     * @param text The text.
     */
    public void addParagraph(Chunk text)
    {
        this.ps.println(INDENT + text.getContent());
    }

    /**
     * Adds a graph to the report.
     * @param plotPanel The plot to be added.
     * @param title     The title of the plot.
     */
    public void addGraph(PlotPanel plotPanel,
                         String title)
    {
        // The y-axis label comes from the panel, and the notes are passed as null.
        this.addGraph(plotPanel, title, plotPanel.getYLabel(), null);
    }

    /**
     * Add a plot to the text report.
     * @param plotPanel The plot to be added.
     * @param title     The title of the plot.
     * @param yAxisLabel The label for the y-axis.
     * @param notes       Notes for the plot, or null; not written to text reports.
     */
    public void addGraph(PlotPanel plotPanel,
                         String title,
                         String yAxisLabel,
                         String notes)
    {
        // The title is always written, even when the panel has no tabular data and nothing else
        // follows it.
        this.addParagraph(title);

        final String xAxisLabel = plotPanel.getXLabel();

        // we can write the data in tabular form
        if (plotPanel.hasSeries())
        {
            // Each plot becomes its own untitled two-column table, and the tables are written one
            // after another under the single title.
            for (PlotBase thisPlot : plotPanel.getSeries())
            {
                double[] xData = thisPlot.getXValues();
                double[] yData = thisPlot.getYValues();

                // The row count follows xData. yData must be at least as long, and any extra y
                // values are not written.
                double[][] tableData = new double[xData.length][2];
                for (int i = 0; i < xData.length; i++)
                {
                    tableData[i][0] = xData[i];
                    tableData[i][1] = yData[i];
                }
                String[] columnHeaders = new String[]{xAxisLabel, yAxisLabel};
                this.addTable(null, columnHeaders, tableData, LocaleIndependentFormats.SIX_DP_FORMAT);
            }
        }
    }

    /**
     * Adds a ReadableImage to the report.
     *
     * @param image     The ReadableImage to be added.
     * @param mapping   The ColourMapping used to display the image data as RGB values.
     * @param minPixVal The minimum pixel value, used in scaling the colourisation.
     * @param maxPixVal The maximum pixel value, used in scaling the colourisation.
     * @param complexMode The ComplexMode which was used to display the image.
     * @param title     The title of the image.
     */
    public void addImage(final ReadableImage image, ColourMapping mapping, double minPixVal, double maxPixVal,
                         ComplexMode complexMode, final String title)
    {
        ; // do nothing; we can't write an image to a text report
    }

    /**
     * Adds a ReadableImage to the report.
     *
     * @param image    The ReadableImage to be added.
     * @param title    The title of the image.
     */
    public void addImage(final ReadableImage image, final String title)
    {
        ; // do nothing; we can't write an image to a text report

    }

    /**
     * Adds a table to the report.
     * @param title The title to be put above the table, or null for no title.
     * @param columnHeaders Headers for each column.
     * @param data Rows and columns of data. Must not be null.
     * @param format Format to be used when displaying the data.
     */
    public void addTable(String title, String[] columnHeaders, double[][] data, DecimalFormat format)
    {
        // Rows get no row header and the colour black. data must not be null, since its length is
        // read directly.
        DataTable dataTable = new DataTable(title, null, columnHeaders, format);
        for (int row = 0; row < data.length; row++)
            dataTable.addRow(null, data[row], Color.BLACK);

        this.addTable(dataTable);
    }

    /**
     * Adds a Table to the report.
     * @param table The Table to be added.
     */    
    public void addTable(DataTable table)
    {
        table.print(this.ps, INDENT);
    }

    /**
     * Adds a table to the report.
     * @param title The title to be put above the table, or null for no title.
     * @param columnHeaders Headers for each column.
     * @param rowHeaders Headers for each row.
     * @param data Rows and columns of data. Must not be null.
     */
    public void addTable(String title, String[] columnHeaders, String[] rowHeaders, String[][] data)
    {
        // One row is added per row header, so rows must have at least that many entries. TextTable
        // throws IllegalArgumentException if any row's length differs from the number of column
        // headers.
        TextTable textTable = new TextTable(title, columnHeaders, rowHeaders, data);
        textTable.write(this.ps, INDENT);
    }

    /**
     * Forces a page break in the report.
     * Does nothing for text reports.
     */
    public void pageBreak()
    {
        ; // do nothing
    }

    /**
     * Generates the report.
     * <p>
     * The report is then ready for
     * viewing.
     */
    public void generateReport()
    {
        try
        {
            // This is written before any closing, so a caller-owned stream also gets the closing
            // marker.
            this.ps.println("End Report");
            if (this.closeStreamAfterGeneration)
            {
                try
                {
                    this.ps.close();
                }
                finally  // always throw an exception if there was a stream error
                {
                    // PrintStream swallows IOExceptions and only records them, so checkError after
                    // close is the only way to learn the output was incomplete. This check runs
                    // only for file-backed generators.
                    if (this.ps.checkError())
                        throw new IOException("error writing report; report is incomplete");
                }
            }
        }
        catch (IOException ioe)
        {
            // The IOException escapes undeclared, so callers catching only RuntimeException will
            // not catch it.
            throw TextReportGenerator.<RuntimeException>rethrowUnchecked(ioe);
        }
    }

    /**
     * Throws the given exception without it having to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The unchecked cast is erased at runtime, so any Throwable, checked or not, is thrown as
        // it is. Callers write throw on the result so the compiler sees the flow end there. The
        // return is never reached.
        throw (T) thrown;
    }

}
