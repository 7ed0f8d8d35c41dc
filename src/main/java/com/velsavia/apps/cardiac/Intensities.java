package com.velsavia.apps.cardiac;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.plot.CursorListener;
import com.velsavia.plot.DataTable;
import com.velsavia.plot.ReadoutMode;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.TextReportGenerator;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * A SegmentalAnalysis that calculates intensity variation over time points for pie-slice regions and ROIs.
 */
class Intensities extends SelectableSegmentalAnalysis implements SegmentalAnalysis
{
	/** Start text of the ROI rows. */
	static final String OTHER_ROI_ROW_HEADER_START = "ROI";

	/** There are no options for this analysis. */
	private final static Option[] INTENSITIES_OPTIONS = new Option[0];

	/**
	 * Also used as the report title.
	 */
	@Override
	public String getAnalysisName()
	{
		return "Segment Intensities";
	} // getAnalysisName();

	@Override
	public String getAnalysisDescription()
	{
		return "segment intensities";
	} // getAnalysisDescription()

	/**
	 * Also used as the suffix of the report file name, giving "_intensities".
	 */
	public static String getOptionName()
	{
		return "intensities";
	} // getOptionName()

	/**
	 * Static so that CardiacSegment can call it reflectively with no instance; the empty array
	 * adds no command-line options.
	 */
	public static Option[] getAnalysisOptions()
	{
		return INTENSITIES_OPTIONS;
	}

	/** The input images. */
	private ReadableImage[] inputImages;

	/** The intensities. */
	private DataTable[] tableDataSets = null;


	/**
	 * No argument constructor.
	 */
	public Intensities()
	{
		super();
	} // Constructor


	/**
	 * Constructor for the analysis.
	 *
	 * @param line           the command line arguments.
	 * @param contiguous     true if slices for different time points are contiguous in the input images.
	 * @param timePoints     the number of time points in each slice.
	 * @param simplePDF      if true, then generate a PDF report.
	 * @param verbose        if true, then generate verbose messages.
	 */
	public Intensities(final CommandLine line,
					   final Boolean contiguous,
					   final Integer timePoints,
					   final Boolean simplePDF,
					   final Boolean verbose)
	{
		super(contiguous, timePoints, simplePDF, verbose);
	} // constructor


	@Override
	public void doAnalysis(final CardiacSegmentalAnalysisFrame frame,
						   final RadialDivider[] dividers,
						   final Integer splitPercent,
						   final ROI[][][] rois,
						   final ReadableImage[] inputImages,
						   final boolean sliceMajor,
						   final int startSlice,
						   final int xMin,
						   final int xMax,
						   final float yMin,
						   final float yMax,
						   final MonitorWorker worker)
		throws InvalidArgumentException
	{
		// Kept for reportAnalysis, which names the report after the first image, so doAnalysis
		// must run before reportAnalysis.
		this.inputImages = inputImages;
		try
		{
			this.tableDataSets = getIntensities(frame,       // for error messages only
												dividers,
												splitPercent, // if non-null, split 0..splitPercent as endo (red) and splitPercent..100 as epi (green)
												rois,
												inputImages,
												sliceMajor,
												startSlice,
												xMin, xMax,
												yMin, yMax,
												worker);
		}
		finally
		{
			// close any progress monitors
			if ( worker != null )
			{
				// Done in finally so the monitors close also when the work is cancelled or throws.
				if ( worker.indeterminateMonitor != null )
					worker.indeterminateMonitor.close();
				if ( worker.monitor != null )
					worker.monitor.close();
			}
		}
	} // doAnalysis()


	@Override
	public void reportAnalysis(final CardiacSegmentalAnalysisFrame frame)
	{
		// Graphs are shown only in the GUI; the report below is written in both modes.
		if ( frame != null )
		{
			// plot the results (GUI only)
			try
			{
				int sliceN = 1;
				for ( DataTable tableDataSet : this.tableDataSets )
				{
					CursorListener graph = new CursorListener("Slice " + sliceN,
															  frame,
															  (Integer)null,
															  true,
															  true);
					graph.graphPanel.setXLabel("Time point");
					graph.graphPanel.setYLabel("Intensity");
					graph.setReadout(ReadoutMode.X_ONLY, "Time point=", null, null, null);
					graph.graphPanel.addDataSeriesSet(tableDataSet);
					FrameUtils.centreComponent(graph, frame);
					Point corner = graph.getLocation();
					// Cascades the windows: slice 1 is shifted 10 pixels right and down from
					// centre, slice 2 by 20, and so on.
					graph.setLocation(corner.x + 10 * sliceN, corner.y + 10 * sliceN); // cascade windows
					FrameUtils.makeFullyVisible(graph);
					graph.setVisible(true);
					sliceN++;
				}
			}
			catch ( Exception graphException )
			{
				if ( frame != null )
				{
					frame.showError("could not plot graphs: " + graphException.getMessage());
					frame.showStatus("could not plot graphs");
				}
				else
					System.err.println("WARNING: could not plot graphs: " + graphException.getMessage() + ".");
			}
		}

		// generate nicely formatted PDF or text report
		try
		{
			// summary lines for the report
			List<String> summary = new LinkedList<String>();

			ReportGenerator reportGenerator = null;

			// generate a PDF (or plain text) report
			String reportName = ImageName.addSuffix(this.inputImages[0].getSuggestedFileName(), "_" + getOptionName());
			// Without a frame the report goes either to a PDF file named after the first image
			// with suffix "_intensities" and extension ".pdf", or as text to standard output.
			if ( frame == null )
			{
				if ( this.pdfReport )
					reportGenerator = new PdfReportGenerator(this.getAnalysisName(), new File(ImageName.addExtension(reportName, ".pdf")));
				else
					reportGenerator = new TextReportGenerator(this.getAnalysisName(), System.out);
			}
			else
			{
				// this is the GUI version - ask user for report file
				reportGenerator = ReportGenerator.getInstance(frame,
															  summary,
															  this.getAnalysisName(),
															  reportName);
				// A null generator means the user cancelled the file choice, so no report is
				// written.
				if ( reportGenerator == null )
					frame.showStatus("report generation cancelled");
			}

			if ( reportGenerator != null )
				this.writeIntensitiesReport(frame,
											reportGenerator,
											this.inputImages,
											this.tableDataSets,
											summary);
		}
		catch ( IOException ioe )
		{
			if ( frame != null )
			{
				frame.showError("could not create report: " + ioe.getMessage());
				frame.showStatus("could not create report");
			}
			else
				System.err.println("WARNING: could not create report: " + ioe.getMessage() + ".");
		}
		catch ( DocumentException de )
		{
			if ( frame != null )
			{
				frame.showError("could not create report: " + de.getMessage());
				frame.showStatus("could not create report");
			}
			else
				System.err.println("WARNING: could not create report: " + de.getMessage() + ".");
		}
	} // reportAnalysis()


	/*
	 * Get the intensities.
	 *
	 * @param frame          (optional) if provided, then errors will be displayed with this frame as the parent.
	 * @param dividers       the RadialDividers to be used for each slice.
	 * @param splitPercent   if non-null, the endo- / epi-cardial split percentage in range 1..99.
	 * @param rois           the ROIs for each slice/time point combination.
	 * @param inputImages    the input images.
	 * @param sliceMajor     true if the input images are slice major.
	 * @param startSlice     slice number of first slice.
	 * @param xMin           left-most displayed x-pixel coordinate.
	 * @param xMax           right-most displayed x-pixel coordinate.
	 * @param yScaleMin      the scale minimum.
	 * @param yScaleMax      the scale maximum.
	 * @param monitorWorker  where to report progress to.
	 *
	 * @return an array of DataTables for each slice, containing the intensities.
	 *
	 * @throws InvalidArgumentException if there is a problem with the arguments.
	 */
	static DataTable[] getIntensities(final CardiacSegmentalAnalysisFrame frame,
									  final RadialDivider[] dividers,
									  final Integer splitPercent, // if non-null, split 0..splitPercent as endo (red) and splitPercent..100 as epi (green)
									  final ROI[][][] rois,
									  final ReadableImage[] inputImages,
									  final boolean sliceMajor,
									  final int startSlice,
									  final int xMin,
									  final int xMax,
									  final float yScaleMin,
									  final float yScaleMax,
									  final MonitorWorker monitorWorker)
		throws InvalidArgumentException
	{
		// allocate space for the results
		final DataTable[] tableDataSets = new DataTable[rois.length];

		// labels for the rows
		final String[] timePointLabels = new String[rois[0].length];
		// rois is indexed [slice][timePoint][roi]. The number of time points is taken from slice 0
		// and assumed equal for every slice. The x-axis labels start at 1, for example "1".."20".
		for ( int n = 0; n < timePointLabels.length; n++ )
			timePointLabels[n] = Integer.toString(n + 1);


		// for each slice in turn ...
		for ( int slice = 0; slice < rois.length; slice++ )
		{
			// Only time point 0 is checked; a slice with no ROIs there is skipped and its table
			// entry stays null.
			if ( rois[slice][0].length > 0 ) // skip slices without ROIs
			{
				// Both arrays hold one entry per time point, filled in the loop below.
				final ROIStats[][] roiIntensities = new ROIStats[rois[0].length][]; // allocate space for other ROIs for this slice
				final ROIStats[][] pieSliceIntensities = new ROIStats[rois[0].length][]; // intensities together with SD intensities

				// make the DataTable that will store the results
				tableDataSets[slice] = new DataTable("Slice number " + Integer.toString(slice + 1),  // table heading
													 "Time point",  // x axis label
													 timePointLabels,            // x axis values
													 LocaleIndependentFormats.THREE_DP_FORMAT);  // format for strings

				int segmentsUsed = 0;  // will be number of radial segments

				// find the pie slice intensities and other ROI intensities at each time point
				for ( int timePoint = 0; timePoint < rois[0].length; timePoint++ )
				{
					// Cancellation is checked once per time point.
					if ( monitorWorker != null )
						monitorWorker.checkCancelled();

					int sliceNumber;
					if ( sliceMajor )
						sliceNumber = slice * rois[0].length + timePoint;
					else
						sliceNumber = timePoint * rois.length + slice;
					PixelDataType dataType = MultiContrastAnalysisFrame.getSliceDataType(
						slice, timePoint, inputImages, sliceMajor, rois.length, false);
					Object pix = MultiContrastAnalysisFrame.getSlicePix(
						slice, timePoint, inputImages, sliceMajor, rois.length, null, "time point", false);

					final RadialDivider pieSliceDivider = dividers[slice];
					// Every time point of a slice uses the same divider, so overwriting this each
					// time leaves the right count.
					segmentsUsed = pieSliceDivider.getNSegments(); // all the same so it doesn't matter
					// One ROIStats per segment. With a split, the first getNSegments() entries are
					// endocardial and the next as many are epicardial, as read below.
					pieSliceIntensities[timePoint] = pieSliceDivider.getStats(rois[slice][timePoint],
																			  timePoint,  // contrast number (same as time point here)
																			  pix,        // the slice pixels,
																			  dataType,   // the type of the data
																			  xMin,
																			  xMax,
																			  0,
																			  yScaleMin,
																			  yScaleMax,
																			  null);         // no ComplexMode for ROIs

					// A copy is needed because removeROIsUsed removes from the list. What remains
					// are the ROIs not used for the pie slices, reported as "ROI n" rows.
					final List<ROI> roiList = new ArrayList<ROI>(rois[slice][timePoint].length);
					for ( ROI roi : rois[slice][timePoint] )
					{
						roiList.add(roi);
					}

					pieSliceDivider.removeROIsUsed(roiList); // remove the ROIs used to make the pie slice
					roiIntensities[timePoint] = new ROIStats[roiList.size()]; // space for other ROI intensities
					int roiN = 0;
					for ( ROI roi : roiList )
					{
						roiIntensities[timePoint][roiN] = roi.getStats(pix,         // pixel array
																	   dataType,    // pixel data type
																	   xMin,
																	   xMax,
																	   0,
																	   yScaleMin,
																	   yScaleMax,
																	   null);          // no ComplexMode for ROIs
						roiN++;
					}
				}

				// now add the other ROIs to the DataTable
				for ( int roiN = 0; roiN < roiIntensities[0].length; roiN++ )
				{
					double[] roiResult = new double[rois[0].length]; // space to hold the intensities at each time point
					for ( int timePoint = 0; timePoint < rois[0].length; timePoint++ )
						roiResult[timePoint] = roiIntensities[timePoint][roiN].mean;

					// Row headers are "ROI 1", "ROI 2", ... in the order the ROIs remain in the
					// list.
					final String rowHeader = OTHER_ROI_ROW_HEADER_START + " " + Integer.toString(roiN + 1);
					tableDataSets[slice].addRow(rowHeader, // heading for row
												roiResult,           // data for row
												Color.BLACK);        // colour for data series
				}

				// now add the pie slice intensities to the DataTable
				double[] sliceResult = new double[rois[0].length]; // space to hold the intensities at each timePoint
				// Without a split there is one black row per segment: "S1", "S2", and so on.
				if ( splitPercent == null ) // no split endo-/epi-cardium
				{
					for ( int segment = 0; segment < segmentsUsed; segment++ )
					{
						for ( int timePoint = 0; timePoint < rois[0].length; timePoint++ )
							sliceResult[timePoint] = pieSliceIntensities[timePoint][segment].mean;

						final String rowHeader = "S" + Integer.toString(segment + 1);
						tableDataSets[slice].addRow(rowHeader, // heading for row
													sliceResult,         // data for row
													Color.BLACK);        // colour for data series
					}
				}
				else // there is an endo-/epi-cardium split
				{
					// endocardium is red
					for ( int segment = 0; segment < segmentsUsed; segment++ )
					{
						for ( int timePoint = 0; timePoint < rois[0].length; timePoint++ )
							sliceResult[timePoint] = pieSliceIntensities[timePoint][segment].mean;

						final String rowHeader = "S" + Integer.toString(segment + 1) + "endo";
						tableDataSets[slice].addRow(rowHeader, // heading for row
													sliceResult,         // data for row
													Color.RED);          // colour for data series
					}
					// epicardium is green
					for ( int segment = 0; segment < segmentsUsed; segment++ )
					{
						for ( int timePoint = 0; timePoint < rois[0].length; timePoint++ )
							sliceResult[timePoint] = pieSliceIntensities[timePoint][segment + segmentsUsed].mean;

						final String rowHeader = "S" + Integer.toString(segment + 1) + "epi";
						tableDataSets[slice].addRow(rowHeader, // heading for row
													sliceResult,         // data for row
													Color.GREEN);        // colour for data series
					}
				}
			}
		}

		return tableDataSets;
	} // getIntensities()


	/**
	 * Write a report containing the calculated intensities.
	 *
	 * @param frame           parent frame (for error messages only)
	 * @param reportGenerator the report generator to be used to write intensities.
	 * @param inputImages     the input images.
	 * @param tableDataSets   the tables of intensities.
	 * @param summary         summary of ROI data to append to file.
	 */
	void writeIntensitiesReport(final CardiacSegmentalAnalysisFrame frame,
								final ReportGenerator reportGenerator,
								final ReadableImage[] inputImages,
								final DataTable[] tableDataSets,
								final List<String> summary)
	{
		try
		{
			// write some header information at the top of the file
			final byte bold = Font.BOLD;
			Font heavyFont = new Font();
			heavyFont.setStyle(bold);

			// Image details come from the first image only. The tables follow in slice order, each
			// followed by a blank paragraph, and generateReport() writes the result.
			reportGenerator.addImageInfo(inputImages[0]);
			reportGenerator.addParagraph(" ");

			// write the ROI info
			super.addInfo(summary);

			for ( DataTable tableDataSet : tableDataSets )
			{
				reportGenerator.addTable(tableDataSet); // write the table of results
				reportGenerator.addParagraph(" ");
			}
			reportGenerator.generateReport();
			if ( frame != null )
				frame.showStatus("report written");
		}
		catch ( DocumentException de )
		{
			if ( frame != null )
			{
				frame.showError("problem writing report: " + de.getMessage());
				frame.showStatus("report has not been saved");
			}
			else
				System.err.println("WARNING: problem writing report: " + de.getMessage() + ".");
		}
	} // writeIntensitiesReport()


	/**
	 * Get a SpecifierPanel so that users can set the parameters required for this task.
	 *
	 * @param parentFrame the parent frame.
	 * @param label       the label for the panel.
	 *
	 * @return the SpecifierPanel.
	 */
	@Override
	public SegmentalAnalysis.SpecifierPanel getSpecifierPanel(final CardiacSegmentalAnalysisFrame parentFrame,
															  final String label)
	{
		// Each analysis supplies its own panel for the GUI.
		return new IntensitySpecifierPanel(parentFrame, label);
	} // getSpecifierPanel()

} // Intensities class
