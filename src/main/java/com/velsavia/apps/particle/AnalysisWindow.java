/*
 * Builds the settings window for particle analysis of the image shown in the viewer. The "Do It"
 * action and the export button both go through start. start refuses to begin while a previous
 * ParticleWorker is still running, reads the form through getParams, and hands the worker this
 * window, the image displayer, the new settings, the previous settings and an optional ROI file.
 * segmentation and previousParams are kept on the window between runs, and clearResults drops
 * both. getParams throws InvalidArgumentException for any unusable entry, and that error reaches
 * the caller before a worker is created.
 */
package com.velsavia.apps.particle;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The particle analysis window: finds the particles of the viewer's image whose voxels satisfy a threshold
 * expression, shows them as a mask ("Do It"), and exports their outlines (with area and Feret diameters)
 * to a ROI file.
 */
public class AnalysisWindow extends ImageOrganiserFrame
{
	/** The name of the tool. */
	static final String TOOL_NAME = "Particle Analysis";

	/** The running analysis, or null. */
	public ParticleWorker worker = null;

	/** The segmentation last found (one mask a slice), or null. */
	Particle2[] segmentation = null;

	/** The settings of the last segmentation, or null. */
	SegmentationParams previousParams = null;

	/** Exports the particles of the selected slices as ROIs. */
	public final JButton exportButton = new JButton("Export ROIs ...");

	/**
	 * The default expression is parsed by ThresholdExpression.parse in getParams, so it must
	 * follow the same syntax that the tooltip shows.
	 */
	final JTextField criterionField = new JTextField("GT 0", 16);
	final JCheckBox selectedSliceBox = new JCheckBox("Selected slice only");
	final JCheckBox threeDBox = new JCheckBox("Join particles in 3D");
	final JCheckBox fillHolesBox = new JCheckBox("Fill holes");
	final JCheckBox discardAbandonedBox = new JCheckBox("Discard abandoned particles");
	final JCheckBox minSizeBox = new JCheckBox("Drop particles smaller than the size limit");
	final JCheckBox maxSizeBox = new JCheckBox("Drop particles larger than the size limit");
	final JTextField sizeLimitField = new JTextField("10", 6);
	final JCheckBox keepLargestBox = new JCheckBox("Keep only the largest");
	final JCheckBox keepSmallestBox = new JCheckBox("Keep only the smallest");
	final JTextField maxParticlesField = new JTextField("1", 6);

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer with the image to analyse.
	 */
	public AnalysisWindow(final ImageViewer imageViewer)
	{
		super(imageViewer, TOOL_NAME, false, null);
		this.setActionDescription("Particle analysis");
		this.criterionField.setToolTipText("For example GT 100, or GE 100 AND LT 200");
		// Cancelling the file chooser does nothing. Errors from the export are shown by
		// exportRois, because this listener cannot throw.
		this.exportButton.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
				this.exportRois(chooser.getSelectedFile());
		});
		JPanel settings = new JPanel(new GridBagLayout());
		// Each row holds two cells, for column 0 and column 1. A null cell leaves that grid
		// position empty.
		Component[][] rows = {{new JLabel("Threshold expression:"), this.criterionField},
			{this.selectedSliceBox, this.threeDBox}, {this.fillHolesBox, this.discardAbandonedBox},
			{this.minSizeBox, null}, {this.maxSizeBox, null}, {new JLabel("Size limit (voxels):"), this.sizeLimitField},
			{this.keepLargestBox, this.keepSmallestBox}, {new JLabel("Number of particles kept:"), this.maxParticlesField},
			{this.exportButton, null}};
		// The column index doubles as the horizontal weight, so column 0 gets weight 0 and column
		// 1 gets weight 1, and any extra width goes to the second column.
		for (int row = 0; row < rows.length; row++)
			for (int col = 0; col < 2; col++)
				if (rows[row][col] != null)
					GridBagConstrainer.constrain(settings, rows[row][col], col, row, 1, 1, GridBagConstraints.NONE,
						GridBagConstraints.WEST, col, 0.0, 2, 2, 2, 2);
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(contentPane, settings, 0, 0, 1, 1, GridBagConstraints.BOTH,
			GridBagConstraints.WEST, 1.0, 1.0, 2, 2, 2, 2);
		GridBagConstrainer.constrain(contentPane, this.bottomPanel, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 1.0, 0.0, 2, 2, 2, 2);
		this.pack();
		// With no viewer the window is placed relative to null, which centres it on the screen.
		this.setLocationRelativeTo(imageViewer == null ? null : imageViewer.getFrame());
	}

	/**
	 * Reads the settings.
	 *
	 * @return the settings of the segmentation.
	 * @throws InvalidArgumentException if a setting is invalid or no image is loaded.
	 */
	SegmentationParams getParams() throws InvalidArgumentException
	{
		// Either a missing displayer or a displayer with no image is reported as no image loaded.
		ReadableImage image = this.imageDisplayer == null ? null : this.imageDisplayer.getImage();
		if (image == null)
			throw new InvalidArgumentException("no image is loaded");
		SegmentationParams params = new SegmentationParams();
		try
		{
			params.criterion = ThresholdExpression.parse(this.criterionField.getText());
		}
		catch (ParseException e)
		{
			// A syntax error in the expression is rethrown with its own message, so it reaches the
			// user as an argument error.
			throw new InvalidArgumentException(e.getMessage());
		}
		try
		{
			// Both numbers are parsed even when their check boxes are off. A non-numeric size
			// limit therefore stops the analysis even if no size limit is used. Spaces around a
			// number are allowed.
			params.sizeLimit = Integer.parseInt(this.sizeLimitField.getText().trim());
			params.maxParticles = Integer.parseInt(this.maxParticlesField.getText().trim());
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid number: " + e.getMessage());
		}
		params.nCols = image.getNCols();
		params.nRows = image.getNRows();
		params.nSlices = image.getNSlices();
		if (this.selectedSliceBox.isSelected())
		{
			// The displayer's slice index can be null. Without the box ticked, params.slice keeps
			// whatever SegmentationParams starts with.
			params.slice = this.imageDisplayer.getSliceIndex();
			if (params.slice == null)
				throw new InvalidArgumentException("no slice is selected");
		}
		params.threeD = this.threeDBox.isSelected();
		params.fillHoles = this.fillHolesBox.isSelected();
		params.discardAbandoned = this.discardAbandonedBox.isSelected();
		params.applyMinSize = this.minSizeBox.isSelected();
		params.applyMaxSize = this.maxSizeBox.isSelected();
		params.keepLargest = this.keepLargestBox.isSelected();
		params.keepSmallest = this.keepSmallestBox.isSelected();
		return params;
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		// A plain run creates no ROIs and writes no file.
		this.start(null, false);
	}

	/**
	 * Finds the particles and writes their outlines to a ROI file.
	 *
	 * @param roiFile the ROI file.
	 */
	void exportRois(final File roiFile)
	{
		try
		{
			// Unlike doIt, this is called from a button listener, so argument errors are caught
			// here and shown instead of thrown.
			this.start(roiFile, true);
		}
		catch (InvalidArgumentException e)
		{
			this.showError(e.getMessage());
		}
	}

	private void start(final File roiFile, final boolean createRois) throws InvalidArgumentException
	{
		// Only one analysis runs at a time. A finished worker is simply replaced.
		if (this.worker != null && !this.worker.isDone())
			throw new InvalidArgumentException("particle analysis is in progress");
		// getParams runs before the new worker is assigned, so an invalid setting leaves the
		// previous worker in place.
		this.worker = new ParticleWorker(this, this.imageDisplayer, this.getParams(), this.previousParams, roiFile,
			createRois);
		// The worker is registered before it starts.
		this.addActionWorker(this.worker);
		this.showStatus("finding particles ...");
		this.worker.execute();
	}

	/**
	 * Forgets the last segmentation, as when the image is unloaded.
	 */
	public void clearResults()
	{
		// Both fields are cleared together, so no later worker is handed settings that belong to a
		// dropped segmentation.
		this.segmentation = null;
		this.previousParams = null;
	}

	@Override
	public void showStatus(final String message)
	{
		this.statusText.setText(TOOL_NAME + ": " + (message == null ? "" : message));
	}
}
