/*
 * Builds a PDF report on A4 pages by adding content to one document in call order. The constructor
 * opens the file and writes a heading, and generateReport closes the document, which completes the
 * file, so nothing may be added after it. Graphs are painted off screen into a picture, images are
 * rendered through a colour mapping, and every picture is shrunk to fit between the margins.
 * Tables of numbers become string tables, and data tables are printed as monospaced text so that
 * their columns stay aligned.
 */
package com.velsavia.util;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.plot.DataTable;
import com.velsavia.plot.PlotPanel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

/**
 * Writes a report as a PDF document on A4 pages: paragraphs, tables, graphs and pictures of images.
 */
public class PdfReportGenerator extends ReportGenerator
{
	/** The width and height of a graph's picture, in pixels. */
	private static final int GRAPH_WIDTH = 640;
	private static final int GRAPH_HEIGHT = 400;

	private final Document document = new Document(PageSize.A4);

	private final Font font;

	private final Font fixedFont;

	/**
	 * Opens the report's file and writes its title.
	 *
	 * @param reportTitle the title of the report.
	 * @param file        the PDF file.
	 * @throws DocumentException if the document cannot be started.
	 * @throws IOException       if the file cannot be opened.
	 */
	public PdfReportGenerator(String reportTitle, File file) throws DocumentException, IOException
	{
		// The document must be attached to a writer and then opened before anything is added to
		// it.
		PdfWriter.getInstance(this.document, new FileOutputStream(file));
		this.document.addTitle(reportTitle);
		this.document.addCreator("Jim " + Build.getVersion());
		this.document.open();
		// Body text is 10 points on A4. The fixed font is 80% of that, 8 points, and the heading
		// is 150%, 15 points bold.
		this.font = new Font(Font.HELVETICA, PDF.getFontSizeForDocument(this.document));
		this.fixedFont = new Font(Font.COURIER, PDF.getFontSizeForDocument(this.document) * 0.8f);
		this.document.add(new Paragraph(reportTitle + " report produced by Jim " + Build.getMajorVersion(),
			new Font(Font.HELVETICA, this.font.getSize() * 1.5f, Font.BOLD)));
		this.addParagraph("Build version=\"" + Build.getVersion() + "\"");
		this.addParagraph(new ActionHistoryItem(reportTitle + " report written").toString());
	}

	@Override
	public ReportType getReportType()
	{
		return ReportType.PDF;
	}

	@Override
	public void addParagraph(String text) throws DocumentException
	{
		this.document.add(new Paragraph(text, this.font));
	}

	@Override
	public void addParagraph(Chunk text) throws DocumentException
	{
		this.document.add(new Paragraph(text));
	}

	@Override
	public void addGraph(PlotPanel graph, String caption) throws DocumentException
	{
		if (caption != null)
			this.addParagraph(caption);
		// A graph that has never been laid out on screen has zero size, and a BufferedImage of
		// zero size cannot be made, so the graph is given the default size and laid out before
		// painting.
		if (graph.getWidth() <= 0 || graph.getHeight() <= 0)
		{
			graph.setSize(GRAPH_WIDTH, GRAPH_HEIGHT);
			graph.doLayout();
		}
		BufferedImage picture = new BufferedImage(graph.getWidth(), graph.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		graph.paint(g);
		g.dispose();
		this.addPicture(picture);
	}

	@Override
	public void addGraph(PlotPanel graph, String yLabel, String xLabel, String title) throws DocumentException
	{
		this.addGraph(graph, title);
		this.addParagraph("x: " + xLabel + "; y: " + yLabel);
	}

	@Override
	public void addImage(ReadableImage imageData, ColourMapping cmap, double min, double max, ComplexMode mode,
						 String caption) throws DocumentException
	{
		if (caption != null)
			this.addParagraph(caption);
		// Takes the smallest whole number whose square covers all the slices: 10 slices give 4, 16
		// give 4 and 17 give 5.
		int tilesAcross = (int)Math.ceil(Math.sqrt(imageData.getTotalNSlices()));
		this.addPicture(ImageUtils.toBufferedImage(imageData, cmap, min, max, mode, tilesAcross));
	}

	@Override
	public void addImage(ReadableImage imageData, String caption) throws DocumentException
	{
		try
		{
			// an image that does not know its range, such as one made in memory, is scaled to its pixels
			Double min = imageData.getMin(), max = imageData.getMax();
			if (min == null || max == null)
			{
				double[] range = Histogram.getMinMax(imageData.getPix(), imageData.getPixelDataType(), null);
				min = range[0];
				max = range[1];
			}
			this.addImage(imageData, ColourMapping.MONOCHROME2, min, max, ComplexMode.DEFAULT_COMPLEX_MODE, caption);
		}
		catch (InvalidImageException e)
		{
			// Wrapping the image error lets callers handle one exception type for every kind of
			// content.
			throw new DocumentException(e);
		}
	}

	private void addPicture(BufferedImage picture) throws DocumentException
	{
		try
		{
			Image image = Image.getInstance(picture, null);
			// Only pictures wider than the usable width are scaled, keeping their aspect ratio.
			// With 36-point margins on A4 that width is 523 points, so a 640 by 400 graph becomes
			// about 523 by 327.
			float width = this.document.getPageSize().getWidth() - this.document.leftMargin() - this.document.rightMargin();
			if (image.getWidth() > width)
				image.scaleToFit(width, image.getHeight() * width / image.getWidth());
			this.document.add(image);
		}
		catch (IOException e)
		{
			throw new DocumentException(e);
		}
	}

	@Override
	public void addTable(String caption, String[] columnHeaders, double[][] data, DecimalFormat format)
		throws DocumentException
	{
		String[][] cells = new String[data.length][];
		for (int row = 0; row < data.length; row++)
		{
			cells[row] = new String[data[row].length];
			for (int col = 0; col < data[row].length; col++)
				synchronized (format)
				{
					// DecimalFormat is not thread-safe and may be shared by callers, so each call
					// to it holds its lock.
					cells[row][col] = format.format(data[row][col]);
				}
		}
		this.addTable(caption, columnHeaders, null, cells);
	}

	@Override
	public void addTable(DataTable table) throws DocumentException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// The table is printed into a buffer as UTF-8 and decoded the same way; close flushes the
		// stream before the text is read.
		PrintStream stream = new PrintStream(text, true, StandardCharsets.UTF_8);
		table.print(stream, "");
		stream.close();
		this.document.add(new Paragraph(text.toString(StandardCharsets.UTF_8), this.fixedFont));
	}

	@Override
	public void addTable(String caption, String[] columnHeaders, String[] rowHeaders, String[][] data)
		throws DocumentException
	{
		if (caption != null)
			this.addParagraph(caption);
		// With row headers there is one extra leading column, and its header cell is left blank.
		int nColumns = columnHeaders.length + (rowHeaders != null ? 1 : 0);
		PdfPTable table = new PdfPTable(nColumns);
		// The first row holds the column headers and is repeated at the top of every page that the
		// table runs over.
		table.setHeaderRows(1);
		if (rowHeaders != null)
			table.addCell(new Paragraph("", this.font));
		for (String header : columnHeaders)
			table.addCell(new Paragraph(header, this.font));
		for (int row = 0; row < data.length; row++)
		{
			if (rowHeaders != null)
				table.addCell(new Paragraph(rowHeaders[row], this.font));
			// Short rows are padded with empty cells and cells beyond the last header are dropped,
			// so every row has exactly one cell per header.
			for (int col = 0; col < columnHeaders.length; col++)
				table.addCell(new Paragraph(col < data[row].length ? data[row][col] : "", this.font));
		}
		this.document.add(table);
	}

	@Override
	public void pageBreak() throws DocumentException
	{
		this.document.newPage();
	}

	@Override
	public void generateReport()
	{
		// Closing writes the end of the PDF, and the file is not complete until this is called.
		this.document.close();
	}
}
