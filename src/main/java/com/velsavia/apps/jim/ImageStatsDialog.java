package com.velsavia.apps.jim;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.velsavia.image.Histogram;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.plot.TableSeparator;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.Build;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.PDF;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 
 * JDialog for ImageDisplayFrame that lets the image statistics be displayed in graphical and numeric form.
 */
final class ImageStatsDialog extends HistogramDialog
{
	/**
	 * The ImageFrame to control.
	 */
	@SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
	private final ImageDisplayFrame frame;

	/**
	 * Preference name for whether we are using normalisation.
	 */
	private static final String SHOW_NORMALISED_STATS_KEY = "showNormalisedStats";

	/**
	 * Preference name for whether we are excluding the bin containing zero.
	 */
	private static final String EXCLUDE_ZERO_KEY = "excludeZero";

	/**
	 * Default preference value for showing normalised statistics.
	 */
	@SuppressWarnings("PointlessBooleanExpression")
	private static final boolean ALWAYS_FALSE_FLAG = false;

	/**
	 * Default preference value for excluding the background.
	 */
	@SuppressWarnings("PointlessBooleanExpression")
	private static final boolean NEVER_SET_FLAG = false;

	/**
	 * Label for not available data.
	 */
	private static final String NOT_AVAILABLE = "N/A";

	/**
	 * JCheckBox for whether we are normalising.
	 */
	final JCheckBox normaliseCheckBox;

	/**
	 * JCheckBox for whether we are excluding the bin containing zero.
	 */
	final JCheckBox excludeBackgroundCheckBox;

	/**
	 * JLabel for "Slice:".
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private final JLabel sliceLabel = new JLabel("Slice: ");

	/**
	 * JLabel for slice value.
	 */
	private final JLabel sliceValueLabel = new JLabel(" ");

	/**
	 * JLabel for "# non-zero pixels:".
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private final JLabel nonZeroPixelsLabel = new JLabel("# non-zero pixels: ");

	/**
	 * JLabel for number of non-zero pixels.
	 */
	private final JLabel nonZeroPixelsValueLabel = new JLabel(" ");

	/**
	 * JLabel for "Vol. non-zero pixels:".
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private final JLabel volumeNonZeroLabel = new JLabel("Vol. non-zero pixels: ");

	/**
	 * JLabel for volume of non-zero pixels.
	 */
	private final JLabel volumeNonZeroValueLabel = new JLabel(" ");

	/**
	 * JLabel for mean intensity of voxels.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private final JLabel meanIntensityLabel = new JLabel("Mean intensity: ");

	/**
	 * JLabel for mean intensity of volume.
	 */
	private final JLabel meanIntensityValueLabel = new JLabel(" ");

	/**
	 * An array containing the number of non-zero pixels in each slice.
	 */
	private Integer[] sliceNonZeroCounts;

	/**
	 * An array containing the volume of non-zero pixels in each slice.
	 */
	private Float[] sliceVolumes;

	/**
	 * Line spacing factor.
	 */
	private final static float LINE_SPACING_FACTOR = 1.5f;

	/** 
	 * Creates a new <code>ImageStatsDialog</code> associated with a given <code>ImageDisplayFrame</code>.
	 * Shows a histogram representation of the image data.
	 * 
	 * @param frame     the <code>ImageDisplayFrame</code> to associate with.
	 */
	public ImageStatsDialog(final ImageDisplayFrame frame)
	{
		// The frame is passed to the superclass to position the dialog, and its title suffix is
		// appended to the dialog title.
		super("Image Statistics ",
			   frame,		    /* for positioning the panel */
			       frame.getTitleSuffix());

		// This must come after the super call, which sets the default title; a MovieFrame then
		// replaces it.
		if (frame instanceof MovieFrame)
			this.setTitle("Movie Statistics", frame.getTitleSuffix());

		this.frame = frame;

		// Determine whether we should start showing normalised stats
		final Preferences nodeRoot = Preferences.userRoot();
		// The listener classes write to this same node, under the literal keys
		// "showNormalisedStats" and "excludeZero". Those literals must match the key constants
		// here, or a saved choice is never read back.
		final Preferences jimNode = nodeRoot.node("/com/velsavia/apps/jim");
		final boolean showNormalised = jimNode.getBoolean(SHOW_NORMALISED_STATS_KEY, ALWAYS_FALSE_FLAG);

		// set up the checkbox for displaying normalised stats.
		this.normaliseCheckBox = new JCheckBox("Show normalised", showNormalised);
		normaliseCheckBox.setToolTipText("Normalise the histogram");
		// Toggling the checkbox recomputes the statistics and then stores the new state as a
		// preference.
		normaliseCheckBox.addActionListener(new ImageStatsDialog.NormaliseActionListener(this));

		// Determine whether we should exclude the zero bin
		final boolean excludeZero = jimNode.getBoolean(EXCLUDE_ZERO_KEY, NEVER_SET_FLAG);

		// set up the checkbox for excluding the zero bin
		this.excludeBackgroundCheckBox = new JCheckBox("Exclude background", excludeZero);
		excludeBackgroundCheckBox.setToolTipText("<html>Exclude from the histogram the bin for<br>the zero-intensity background");
		excludeBackgroundCheckBox.addActionListener(new ImageStatsDialog.ExcludeBackgroundListener(this));

		this.setDoneButtonToolTipText("Finish with statistics");

		sliceLabel.setBackground(Color.WHITE);
		sliceValueLabel.setBackground(Color.WHITE);
		nonZeroPixelsLabel.setBackground(Color.WHITE);
		nonZeroPixelsValueLabel.setBackground(Color.WHITE);
		volumeNonZeroLabel.setBackground(Color.WHITE);
		volumeNonZeroValueLabel.setBackground(Color.WHITE);
		meanIntensityLabel.setBackground(Color.WHITE);
		meanIntensityValueLabel.setBackground(Color.WHITE);

		// lay out the range panel components
		GridBagConstrainer.constrain(rangePanel,
									 normaliseCheckBox,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		// The filler takes all spare width (weightx 1.0), which keeps the checkbox pinned to the
		// left.
		GridBagConstrainer.constrain(rangePanel,
									 new JPanel(), // filler
									 1, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 2);

		GridBagConstrainer.constrain(rangePanel,
									 excludeBackgroundCheckBox,
									 0, 1,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(rangePanel,
									 new JPanel(), // filler
									 1, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 2);

		// lay out the value panel components
		GridBagConstrainer.constrain(extrasPanel,
									 this.sliceLabel,
									 0, 0,							   /* gridx, gridy */
									 1, 1,							   /* gridwidth, gridheight */
									 GridBagConstraints.NONE,		   /* fill = NONE since JLabel fixed size */
									 GridBagConstraints.WEST,		   /* anchor = W */
									 0.0, 0.0,							   /* weightx, weighty */
									 0, 0, 0, 2);
		// A gridx of -1 matches GridBagConstraints.RELATIVE, so each value label sits just after
		// its caption in the same row.
		GridBagConstrainer.constrain(extrasPanel,
									 this.sliceValueLabel,
									 -1, 0,							    /* gridx, gridy */
									 1, 1,							    /* gridwidth, gridheight */
									 GridBagConstraints.HORIZONTAL,		/* fill = HORIZONTAL */
									 GridBagConstraints.WEST,		    /* anchor = W */
									 1.0, 0.0,						    /* weightx, weighty */
									 0, 0, 0, 2);

		GridBagConstrainer.constrain(extrasPanel,
									 this.nonZeroPixelsLabel,
									 0, 1,							    /* gridx, gridy */
									 1, 1,							    /* gridwidth, gridheight */
									 GridBagConstraints.NONE,		    /* fill = NONE since JLabel fixed size */
									 GridBagConstraints.WEST,		    /* anchor = W */
									 0.0, 0.0,							/* weightx, weighty */
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(extrasPanel,
									 this.nonZeroPixelsValueLabel,
									 -1, 1,								/* gridx, gridy */
									 1, 1,								/* gridwidth, gridheight */
									 GridBagConstraints.HORIZONTAL,		/* fill = HORIZONTAL */
									 GridBagConstraints.WEST,			/* anchor = W */
									 1.0, 0.0,							/* weightx, weighty */
									 0, 0, 0, 2);

		GridBagConstrainer.constrain(extrasPanel,
									 this.volumeNonZeroLabel,
									 0, 2,							   /* gridx, gridy */
									 1, 1,							   /* gridwidth, gridheight */
									 GridBagConstraints.NONE,			   /* fill = NONE since JLabel fixed size */
									 GridBagConstraints.WEST,			   /* anchor = W */
									 0.0, 0.0,								   /* weightx, weighty */
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(extrasPanel,
									 this.volumeNonZeroValueLabel,
									 -1, 2,							    /* gridx, gridy */
									 1, 1,							    /* gridwidth, gridheight */
									 GridBagConstraints.HORIZONTAL,		/* fill = HORIZONTAL */
									 GridBagConstraints.WEST,		    /* anchor = W */
									 1.0, 0.0,						    /* weightx, weighty */
									 0, 0, 0, 2);

		GridBagConstrainer.constrain(extrasPanel,
									 this.meanIntensityLabel,
									 0, 3,							   /* gridx, gridy */
									 1, 1,								   /* gridwidth, gridheight */
									 GridBagConstraints.NONE,			   /* fill = NONE since JLabel fixed size */
									 GridBagConstraints.WEST,			   /* anchor = W */
									 0.0, 0.0,								   /* weightx, weighty */
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(extrasPanel,
									 this.meanIntensityValueLabel,
									 -1, 3,								/* gridx, gridy */
									 1, 1,								/* gridwidth, gridheight */
									 GridBagConstraints.HORIZONTAL,		/* fill = HORIZONTAL */
									 GridBagConstraints.WEST,			/* anchor = W */
									 1.0, 0.0,							/* weightx, weighty */
									 0, 0, 0, 2);

		// Pack first so the dialog has its real size before it is filled and moved on screen.
		this.pack();

		this.updateDisplay();

		// This uses the packed size to keep the whole dialog inside the screen.
		FrameUtils.makeFullyVisible(this);
	}

	/** 
	 * Updates the image statistics and displays the histogram.
	 */
	public synchronized void updateStats()
	{
		// This method is synchronized with the writers, so the per-slice arrays are never replaced
		// while a file or PDF is being written.
		final ViewableImage img = frame.getLoadedImage();

		// With no image the arrays are nulled, so writeStats and addPDFEpilogue leave out the
		// per-slice table.
		if (img == null)	// no image loaded
		{
			this.removeAllDataSets();
			this.sliceValueLabel.setText("");
			this.nonZeroPixelsValueLabel.setText("");
			this.volumeNonZeroValueLabel.setText("");
			this.meanIntensityValueLabel.setText("");
			this.sliceNonZeroCounts = null;
			this.sliceVolumes = null;
		}
		else
		{
			// see if we can find the volume of a single pixel
			Float voxelVolume = null;
			// The voxel volume stays null if any pixel size is unset. Volumes are then shown as
			// N/A and sliceVolumes stays null.
			try
			{
				// For example, 0.5 × 0.5 × 2.0 gives a voxel volume of 0.5.
				voxelVolume = img.getPixelXSize() * img.getPixelYSize() * img.getPixelZSize();
			}
			catch (ParameterNotSetException ignored)
			{
			}

			Histogram displayedHisto;
			double min; // this is the minimum intensity to show
			double max; // this is the maximum intensity to show
			int firstBin;
			int lastBin;

			/* Use the histogram for the selected slice, or that for the whole image if no slice is selected.
			 */
			Integer sliceIndex = img.getSliceIndex();
			// The slice index is 0-based, but it is shown to the user 1-based.
			if (sliceIndex != null) // displaying a particular slice
			{
				sliceValueLabel.setText(Integer.toString(sliceIndex + 1)); // slice number
				displayedHisto = img.slices[sliceIndex].getHistogram();
				min = img.slices[sliceIndex].windowMin;
				max = img.slices[sliceIndex].windowMax;
				// The per-slice table is only built in whole-image mode.
				sliceNonZeroCounts = null; // not possible over the whole volume
				sliceVolumes = null;
			}
			else
			{
				sliceValueLabel.setText("None selected");
				displayedHisto = img.histogram;
				min = img.windowMin;
				max = img.windowMax;

				// we have an overall histogram: find the number of non-zero counts for each slice
				final int nSlices = img.getTotalNSlices();
				sliceNonZeroCounts = new Integer[nSlices];
				if (voxelVolume != null)
				{
					// sliceVolumes is allocated only when the voxel volume is known. Null
					// therefore means "unknown", and the writers check for it.
					sliceVolumes = new Float[nSlices];
				}
				else
				{
					sliceVolumes = null;
				}
				for (int sl = 0; sl < nSlices; sl++)
				{
					final Histogram sliceHisto = img.slices[sl].getHistogram();
					// A slice without a histogram gets null entries, which are written as N/A.
					if (sliceHisto != null)
					{
						// find the minimum bin, bin width and number of bins
						final double histoMin = sliceHisto.getHistoMin();
						final double binWidth = sliceHisto.getBinWidth();
						final int nBins = sliceHisto.getNBins();

						int nNonZero = 0;
						for (int b = 0; b < nBins; b++)
						{
							// This is the lower edge of bin b. Only a bin whose lower edge is
							// exactly 0.0 is skipped: with histoMin 0 and width 10, only bin 0 is
							// left out.
							final double binValue = histoMin + (b * binWidth);
							if (binValue != (double) 0)
							{
								nNonZero += sliceHisto.getCount(b);
							}
						}
						sliceNonZeroCounts[sl] = nNonZero;
						if (voxelVolume != null)
						{
							sliceVolumes[sl] = nNonZero * voxelVolume;
						}
					}
					else
					{
						sliceNonZeroCounts[sl] = null;
						if (sliceVolumes != null)
						{
							sliceVolumes[sl] = null;
						}
					}
				}
			}

			if (displayedHisto != null)
			{
				// find min and max, bin width and number of bins
				final double histoMin = displayedHisto.getHistoMin();
				// The upper limit of the histogram depends on the pixel data type.
				final double histoMax = displayedHisto.getHistoMax(img.getPixelDataType());
				final double binWidth = displayedHisto.getBinWidth();
				final int nBins = displayedHisto.getNBins();

				int nNonZero = 0;
				if (excludeBackgroundCheckBox.isSelected())
				{
					// Background bins are zeroed on a new Histogram rather than by calling
					// setCount on the image's own histogram object.
					displayedHisto = new Histogram(displayedHisto);
				}
				for (int b = 0; b < nBins; b++)
				{
					final double binValue = histoMin + (b * binWidth);
					// A bin is counted only if its lower edge is negative or at least one bin
					// width. For example, with histoMin 0 and width 10, bin 0 (0 to 10) is
					// skipped.
					if (binValue < 0 || binValue >= binWidth)
					{
						nNonZero += displayedHisto.getCount(b); // don't count the background
					}
					if (excludeBackgroundCheckBox.isSelected())
					{
						// Any bin whose lower edge lies within one width of zero is cleared. For
						// example, with histoMin -15 and width 10, the bins starting at -5 and 5
						// are cleared.
						if (Math.abs(binValue) < binWidth)
						{
							displayedHisto.setCount(b, 0.0); // zero out the background bins
						}
					}
				}

				// update the statistics
				final double mean = displayedHisto.getMean();

				this.nonZeroPixelsValueLabel.setText(Integer.toString(nNonZero));
				if (voxelVolume != null)
				{
					// For example, 1000 non-zero pixels × 0.5 gives "500.0 cu mm".
					this.volumeNonZeroValueLabel.setText(Float.toString(nNonZero * voxelVolume) + " cu mm");
				}
				else
				{
					this.volumeNonZeroValueLabel.setText(NOT_AVAILABLE);
				}
				this.meanIntensityValueLabel.setText(LocaleIndependentFormats.getValueString(mean,
																							 img.getPixelDataType(),
																							 frame.valueDisplayMode));

				if (normaliseCheckBox.isSelected())
				{
					// we need to show the normalised histogram, so copy it
					displayedHisto = new Histogram(displayedHisto);

					// find the bins corresponding to the display min and max
					if (binWidth > (double) 0 && min < histoMax)
					{
						// For example, min 100, histoMin 0 and width 10 give firstBin 10.
						firstBin = (int) Math.floor((min - histoMin) / binWidth);
					}
					else
					{
						firstBin = 0;
					}
					if (firstBin < 0)
					{
						firstBin = 0;
					}

					// remove the bins below the first one
					for (int b = 0; b < firstBin; b++)
					{
						displayedHisto.setCount(b, 0.0);
					}

					// lastBin is one past the bin holding max: max 255 with width 10 gives 26. If
					// lastBin is at least nBins, nothing is cleared.
					lastBin = (int) Math.floor((max - histoMin) / binWidth) + 1;
					if (lastBin < 0)
					{
						lastBin = 0;
					}

					// remove the bins above the last one
					for (int b = lastBin; b < nBins; b++)
					{
						displayedHisto.setCount(b, 0.0);
					}

					// now normalise the histogram
					displayedHisto.normalise(); // normalise the histogram
				}
				// The plot axis uses the display min and max, not the histogram's own range.
				plotHistogram(min, max, displayedHisto, img.getPixelDataType(), frame.valueDisplayMode);
			}
			else
			{
				// With no histogram, the volume and mean are shown as N/A.
				this.volumeNonZeroValueLabel.setText(NOT_AVAILABLE);
				this.meanIntensityValueLabel.setText(NOT_AVAILABLE);

				this.removeAllDataSets();
			}
		}
	} // end of updateStats() method


	/**
	 * Adds all the image statistics and histogram to a text file.
	 *
	 * @param file          the file to write to.
	 */
	@Override
	public synchronized void writeGraph(final File file)
	{
		try
		{
			// The result is unused. The call only checks that the name resolves, and reports an
			// error before anything else happens.
			file.getCanonicalPath();
		}
		catch (IOException e)
		{
			this.showError("invalid file name \"" + file.getAbsolutePath() + "\": " + e.getMessage());
			return;
		}

		boolean append = true;
		// This is checked before the overwrite prompt, so no file is touched when there is nothing
		// to write.
		if (this.frame.getLoadedImage() == null)
		{
			this.showError("no image is loaded");
			return;
		}
		if (file.exists())
		{
			final String overwrite = "Overwrite";
			final String appendString = "Append";
			final String cancel = "Cancel";
			String[] options = {overwrite, appendString, cancel};
			// createDialog gives a modal dialog, so setVisible below blocks until the user picks
			// an option or closes the window.
			final JOptionPane optionPane = new JOptionPane("Image stats file " + file.getName() + " already exists",
														   JOptionPane.QUESTION_MESSAGE,
														   JOptionPane.YES_NO_OPTION,
														   null,
														   options,
														   options[0]);
			final JDialog dialog = optionPane.createDialog(this, "Warning!");
			dialog.pack();
			dialog.setVisible(true);
			Object option = optionPane.getValue();

			// Closing the window leaves the value null, which is treated as Cancel. The String
			// cast holds because every option is a String.
			if (option == null || ( ( ((String) option).equals(cancel)) ))
			{
				return;
			}
			else if ( (((String) option).equals(overwrite)) )
			{
				append = false;
			}
		}

		// An existing file is appended to unless Overwrite was picked. Only opening the file can
		// raise IOException here, because PrintStream records write errors instead of throwing
		// them.
		try (PrintStream stream = new PrintStream(new FileOutputStream(file.getAbsolutePath(), append), true))
		{
			// The statistics header goes first; it ends with the "Visible histogram" heading that
			// the graph output follows.
			this.writeStats(stream);
			this.writeGraph(stream);
		}
		catch (final IOException e)
		{
			this.showError("write of image stats failed: " + e.getMessage());
		}
	} // end of writeGraph(File) method


	/**
	 * Writes all the image statistics to a PrintStream.
	 *
	 * @param stream          the place to write to.
	 */
	public synchronized void writeStats(final PrintStream stream)
	{
		// This user-chosen separator divides the columns of the per-slice table.
		String separator = TableSeparator.loadPreference().separator;
		try
		{
			// The busy cursor is restored in the finally block even if writing throws.
			this.busyCursors();
			stream.println("# " + new ActionHistoryItem("Image stats written"));
			stream.println("# Build version=\"" + Build.getVersion() + "\"");
			stream.println("# Image source=\"" + frame.getImageSource() + "\"");
			// Values are read from the label text, so they reflect the last updateStats call and
			// are empty when no image is loaded.
			stream.println("# Slice=" + sliceValueLabel.getText());
			stream.println("# Number of non-zero pixels=" + nonZeroPixelsValueLabel.getText());
			stream.println("# Volume of non-zero pixels=" + volumeNonZeroValueLabel.getText());
			if (sliceNonZeroCounts != null)
			{
				stream.println("# Slice" + separator + "n-non-zero" + separator + "vol-non-zero");
				for (int i = 0; i < sliceNonZeroCounts.length; i++)
				{
					stream.println( Integer.toString(i+1)	// slice number
							+ separator +
							( sliceNonZeroCounts[i] == null ?
									NOT_AVAILABLE :
									Integer.toString(sliceNonZeroCounts[i])) /* number of non-zero pixels */
							+ separator +
							( sliceVolumes == null || sliceVolumes[i] == null ?
									NOT_AVAILABLE :
									LocaleIndependentFormats.FOUR_DP_FORMAT.format(sliceVolumes[i]))); /* volume of non-zero pixels */
				}
				stream.println("&"); // table terminator
			}
			stream.println("# Mean pixel intensity: " + meanIntensityValueLabel.getText());
			// This is the heading for the histogram that writeGraph(PrintStream) writes next.
			stream.println("# Visible histogram:");
		}
		finally
		{
			this.readyCursors();
		}
	}

	/**
	 * This adds the statistics text, and in whole-image mode the per-slice table, to the PDF
	 * document.
	 */
	@Override
	protected synchronized void addPDFEpilogue(final Document doc)
		throws DocumentException
	{
		final com.lowagie.text.Font font = new com.lowagie.text.Font();
		font.setSize(PDF.getFontSizeForDocument(doc));
		float fontPointSize = font.getSize();
		// For example, a 10 pt font gives 15 pt line spacing.
		float lineSpacing = fontPointSize * LINE_SPACING_FACTOR;
		doc.add( new com.lowagie.text.Paragraph(lineSpacing,
												new Chunk("Slice: " + this.sliceValueLabel.getText(), font)) );
		doc.add( new com.lowagie.text.Paragraph(lineSpacing,
												new Chunk("Number of non-zero pixels: " + this.nonZeroPixelsValueLabel.getText(), font)) );
		doc.add( new com.lowagie.text.Paragraph(lineSpacing,
												new Chunk("Volume of non-zero pixels: " + this.volumeNonZeroValueLabel.getText(), font)) );
		doc.add( new com.lowagie.text.Paragraph(lineSpacing,
												new Chunk("Mean intensity: " + this.meanIntensityValueLabel.getText(), font)) );
		// A blank paragraph separates the statistics from the table.
		doc.add( new com.lowagie.text.Paragraph(lineSpacing,
												new Chunk(" ", font)) );
		if (sliceNonZeroCounts != null)
		{
			// The table has three columns; the header cell spans all three.
			PdfPTable table = new PdfPTable(3);
			PdfPCell headerCell = new PdfPCell(new com.lowagie.text.Paragraph(lineSpacing, "Per-Slice Data", font));
			headerCell.setGrayFill(0.9f);
			headerCell.setColspan(3);
			table.addCell(headerCell);

			PdfPCell sliceCell = new PdfPCell(new com.lowagie.text.Paragraph(lineSpacing, "Slice", font));
			sliceCell.setGrayFill(0.9f);
			table.addCell(sliceCell);

			PdfPCell nonZeroCountCell = new PdfPCell(new com.lowagie.text.Paragraph(lineSpacing, "Number of non-zero pixels", font));
			nonZeroCountCell.setGrayFill(0.9f);
			table.addCell(nonZeroCountCell);

			PdfPCell volumeCell = new PdfPCell(new com.lowagie.text.Paragraph(lineSpacing, "Volume of non-zero pixels / cu mm", font));
			volumeCell.setGrayFill(0.9f);
			table.addCell(volumeCell);

			for (int i = 0; i < sliceNonZeroCounts.length; i++)
			{
				table.addCell(Integer.toString(i+1));
				if (sliceNonZeroCounts[i] == null)
					table.addCell(NOT_AVAILABLE);
				else
					table.addCell(Integer.toString(sliceNonZeroCounts[i]));
				table.addCell(sliceVolumes == null || sliceVolumes[i] == null ? NOT_AVAILABLE : Float.toString(sliceVolumes[i]));
			}
			doc.add(table);
			doc.add( new com.lowagie.text.Paragraph(lineSpacing,
													new Chunk(" ", font)) );
		}
	}

	/**
	 * A listener for the 'Exclude background' ImageStatsDialog checkbox.
	 */
	final static class ExcludeBackgroundListener implements ActionListener
	{
		final ImageStatsDialog dialog;

		ExcludeBackgroundListener(ImageStatsDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
	    public void actionPerformed(final ActionEvent e)
		{
			// recompute the statistics and histogram with the new setting
			this.dialog.updateStats();
			this.dialog.repaint();
			final Preferences nodeRoot = Preferences.userRoot();
			final Preferences jimNode = nodeRoot.node("/com/velsavia/apps/jim");
			// This key must equal EXCLUDE_ZERO_KEY in ImageStatsDialog so the next dialog opens with
			// this choice. It is saved after the statistics have been recomputed.
			jimNode.putBoolean("excludeZero", this.dialog.excludeBackgroundCheckBox.isSelected());
		}
	}

	/**
	 * A listener for the 'Show normalised' ImageStatsDialog checkbox.
	 */
	final static class NormaliseActionListener implements ActionListener
	{
		final ImageStatsDialog dialog;

		NormaliseActionListener(ImageStatsDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
	    public void actionPerformed(final ActionEvent e)
		{
			// recompute the statistics and histogram with the new setting
			this.dialog.updateStats();
			this.dialog.repaint();
			final Preferences nodeRoot = Preferences.userRoot();
			final Preferences jimNode = nodeRoot.node("/com/velsavia/apps/jim");
			// This key must equal SHOW_NORMALISED_STATS_KEY in ImageStatsDialog so the next dialog
			// opens with this choice. It is saved after the statistics have been recomputed.
			jimNode.putBoolean("showNormalisedStats", this.dialog.normaliseCheckBox.isSelected());
		}
	}

} // end of ImageStatsDialog class
