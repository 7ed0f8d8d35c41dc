/*
 * Base dialog for histogram views. Subclasses implement updateStats to compute statistics and call
 * plotHistogram, and fill rangePanel and extrasPanel with their own controls. The plot spans the
 * top row, the two panels share the middle row, and the buttons sit across the bottom. Save writes
 * every plotted XY series as text. PDF paints the plot into a picture and lets addPDFEpilogue add
 * more. Both first ask for a file in the working directory, and both report failures in an error
 * dialog.
 */
package com.velsavia.apps.jim;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.plot.PlotPanel;
import com.velsavia.plot.XYPlot;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The base of the dialogs that plot a histogram of an image: a plot, a panel for the range of
 * values, a panel for extra controls, and buttons to save the graph as text or PDF.
 */
abstract class HistogramDialog extends JDialog
{
	/**
	 * The plot of the histogram.
	 */
	final PlotPanel plotPanel = new PlotPanel();

	/**
	 * The panels the subclasses fill.
	 */
	final JPanel rangePanel = new JPanel(new GridBagLayout());
	final JPanel extrasPanel = new JPanel(new GridBagLayout());

	/**
	 * The button that closes the dialog.
	 */
	private final JButton doneButton = new JButton("Done");

	/**
	 * Creates the dialog.
	 *
	 * @param title  the title.
	 * @param frame  the frame the dialog belongs to.
	 * @param suffix the suffix of the title.
	 */
	HistogramDialog(final String title, final ImageDisplayFrame frame, final String suffix)
	{
		super(frame);
		// Goes through the two-argument setTitle, so a null suffix gives just the title.
		this.setTitle(title, suffix);
		final JButton saveButton = new JButton("Save ...");
		saveButton.setToolTipText("Save the statistics and histogram as text");
		saveButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				final File file = HistogramDialog.this.chooseFile();
				if (file != null)
					HistogramDialog.this.writeGraph(file);
			}
		});
		final JButton pdfButton = new JButton("PDF ...");
		pdfButton.setToolTipText("Save the statistics and histogram as PDF");
		pdfButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				final File file = HistogramDialog.this.chooseFile();
				if (file != null)
					HistogramDialog.this.writePDF(file);
			}
		});
		this.doneButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// Done only hides the dialog, so its plots and fields are still there the next
				// time it is shown.
				HistogramDialog.this.setVisible(false);
			}
		});
		final JPanel buttons = new JPanel();
		buttons.add(saveButton);
		buttons.add(pdfButton);
		buttons.add(this.doneButton);
		final JPanel pane = new JPanel(new GridBagLayout());
		// The plot takes all spare space in both directions. The range and extras panels only
		// stretch sideways, and the buttons align to the right.
		GridBagConstrainer.constrain(pane, this.plotPanel, 0, 0, 2, 1,
			GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(pane, this.rangePanel, 0, 1, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(pane, this.extrasPanel, 1, 1, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(pane, buttons, 0, 2, 2, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 1.0, 0.0, 0, 0, 0, 0);
		this.setContentPane(pane);
	}

	/**
	 * Sets the title.
	 *
	 * @param title  the title.
	 * @param suffix the suffix of the title.
	 */
	void setTitle(final String title, final String suffix)
	{
		this.setTitle(title + (suffix == null ? "" : suffix));
	}

	/**
	 * Sets the tool tip of the Done button.
	 *
	 * @param text the tool tip.
	 */
	void setDoneButtonToolTipText(final String text)
	{
		this.doneButton.setToolTipText(text);
	}

	/**
	 * Works out the statistics and plots the histogram again.
	 */
	public abstract void updateStats();

	/**
	 * Updates the dialog from the image.
	 */
	void updateDisplay()
	{
		// updateDisplay and recalculate both recompute everything through updateStats.
		this.updateStats();
	}

	/**
	 * Updates the dialog from the image.
	 */
	void recalculate()
	{
		this.updateStats();
	}

	/**
	 * Clears the dialog when the image is unloaded.
	 */
	void unloadImage()
	{
		// Unloading only clears the plot. A later updateStats can plot again.
		this.removeAllDataSets();
	}

	/**
	 * Removes every plotted histogram.
	 */
	void removeAllDataSets()
	{
		this.plotPanel.clear();
		this.plotPanel.repaint();
	}

	/**
	 * Plots a histogram between two values.
	 *
	 * @param min         the lowest value plotted.
	 * @param max         the highest value plotted.
	 * @param histogram   the histogram.
	 * @param dataType    the pixel data type of the image.
	 * @param complexMode the complex mode of the display.
	 */
	void plotHistogram(final double min, final double max, final Histogram histogram, final PixelDataType dataType,
		final ComplexMode complexMode)
	{
		final double binWidth = histogram.getBinWidth();
		// Converts the value range into bin indices clamped to the histogram. With histoMin 0 and
		// bin width 2, min 3 and max 10 give bins 1 to 5. Math.floor before the cast rounds values
		// below histoMin downwards, not toward zero.
		final int first = Math.max(0, (int) Math.floor((min - histogram.getHistoMin()) / binWidth));
		final int last = Math.min(histogram.getNBins() - 1, (int) Math.floor((max - histogram.getHistoMin()) / binWidth));
		// A range wholly outside the histogram leaves last below first, and nothing is plotted.
		if (last < first)
			return;
		final double[] counts = new double[last - first + 1];
		for (int bin = first; bin <= last; bin++)
			counts[bin - first] = histogram.getCount(bin);
		// The x axis starts at the left edge of the first bin kept. In the example, bins 1 to 5
		// run from 2 to 10.
		final double xMin = histogram.getHistoMin() + first * binWidth;
		// addSeries adds to what is already plotted, so repeated calls overlay histograms until
		// removeAllDataSets clears them.
		this.plotPanel.addSeries(new XYPlot(xMin, xMin + (counts.length - 1) * binWidth, counts, null, null), dataType, complexMode);
		this.plotPanel.repaint();
	}

	/**
	 * Writes the plotted histograms as text.
	 *
	 * @param stream the stream to write to.
	 */
	void writeGraph(final PrintStream stream)
	{
		// Only XYPlot series are printed. Any other kind of series in the panel is skipped.
		for (com.velsavia.plot.PlotBase series : this.plotPanel.getSeries())
			if (series instanceof XYPlot)
				((XYPlot) series).print(stream);
	}

	/**
	 * Writes the plotted histograms as text to a file.
	 *
	 * @param file the file.
	 */
	public synchronized void writeGraph(final File file)
	{
		// PrintStream's file constructor throws FileNotFoundException or
		// UnsupportedEncodingException, both IOExceptions, so open failures land in the same
		// catch. The stream is closed on leaving the try.
		try (PrintStream stream = new PrintStream(file, "UTF-8"))
		{
			this.writeGraph(stream);
		}
		catch (IOException e)
		{
			this.showError("cannot write " + file + ": " + e.getMessage());
		}
	}

	/**
	 * Writes a picture of the plot, then what {@link #addPDFEpilogue} adds, to a PDF file.
	 *
	 * @param file the file.
	 */
	void writePDF(final File file)
	{
		final Document doc = new Document();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// The writer must be attached before open, so that what is added goes to the stream.
			PdfWriter.getInstance(doc, out);
			doc.open();
			// A panel that has never been laid out has size 0, and BufferedImage rejects zero
			// sizes, so each side is kept at least 1.
			final BufferedImage picture = new BufferedImage(Math.max(1, this.plotPanel.getWidth()),
				Math.max(1, this.plotPanel.getHeight()), BufferedImage.TYPE_INT_RGB);
			this.plotPanel.paint(picture.getGraphics());
			final Image image = Image.getInstance(picture, null);
			// Fits the picture within the page's usable width and half the page height, leaving
			// room for the epilogue below it.
			image.scaleToFit(doc.getPageSize().getWidth() - doc.leftMargin() - doc.rightMargin(), doc.getPageSize().getHeight() / 2);
			doc.add(image);
			this.addPDFEpilogue(doc);
			// Closing the document finishes the PDF before try-with-resources closes the stream.
			doc.close();
		}
		catch (IOException | DocumentException e)
		{
			this.showError("cannot write " + file + ": " + e.getMessage());
		}
	}

	/**
	 * Adds text after the plot in a PDF file; nothing here.
	 *
	 * @param doc the PDF document.
	 */
	protected synchronized void addPDFEpilogue(final Document doc)
		throws DocumentException
	{
	}

	/**
	 * Asks for a file to save to.
	 *
	 * @return the file, or null.
	 */
	private File chooseFile()
	{
		// Each save starts in the working directory. A cancelled dialog gives null, and the
		// callers then write nothing.
		final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
		return chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/**
	 * Shows an error.
	 *
	 * @param message the message.
	 */
	void showError(final String message)
	{
		// Modal, so the user must dismiss the error before using the dialog again.
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows the busy cursor.
	 */
	void busyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Shows the normal cursor.
	 */
	void readyCursors()
	{
		this.setCursor(Cursor.getDefaultCursor());
	}
}
