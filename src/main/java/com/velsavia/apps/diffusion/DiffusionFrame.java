/*
 * Builds the diffusion window from three stacked panels and starts background workers from it:
 * tensor fitting through Do It, warp correction, and tractography. Each action first reads and
 * checks its settings from the fields, throwing InvalidArgumentException for the caller to show.
 * It then registers the worker, sets busy cursors and executes it. The last fit is kept so
 * tractography can default to its tensor image, and tract runs are collected in tractSets.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The diffusion window: fits diffusion tensors to the series in the viewer ("Do It"), with its gradient
 * table or b-matrices edited in the gradient editor and kept in an XML file; corrects the eddy-current warps
 * of the series; and propagates fibre tracts through a tensor image.
 */
public class DiffusionFrame extends ImageOrganiserFrame
{
	/** The name of the tool. */
	static final String TOOL_NAME = "Diffusion";

	final JTextField gradientFileField = new JTextField(24);
	final JButton editGradientsButton = new JButton("Edit gradients ...");
	final JTextField weightingsField = new JTextField(4);
	/** Ticked when all the slices of each weighting are together: then the weightings are not contiguous. */
	final JCheckBox contiguousBox = new JCheckBox("Weightings' slices together", true);
	final JTextField thresholdField = new JTextField("0", 6);

	final JComboBox<PhaseEncodedDirection> phaseBox = new JComboBox<PhaseEncodedDirection>(PhaseEncodedDirection.values());
	final JComboBox<SliceCorrection> sliceCorrectionBox = new JComboBox<SliceCorrection>(SliceCorrection.values());
	final JCheckBox motionBox = new JCheckBox("Correct motion");
	final JTextField iterationsField = new JTextField("500", 6);
	final JButton warpButton = new JButton("Correct warps");

	/** The tractography settings, and the button that runs it. */
	final TractPanel tractPanel = new TractPanel();

	/** The tractography running, or null. */
	MonitorWorker currentWorker = null;

	/** The tractography runs whose tracts have been added, for display. */
	final List<TractographyWorker> tractSets = new ArrayList<TractographyWorker>();

	/** The last tensor fit, or null. */
	DiffusionFitterWorker lastFit = null;

	/**
	 * The tractography settings, and its run button.
	 */
	final class TractPanel extends JPanel
	{
		final JTextField tensorImageField = new JTextField(24);
		final JTextField seedRoisField = new JTextField(24);
		final JTextField targetRoisField = new JTextField(24);
		final JTextField samplesField = new JTextField("1", 4);
		final JTextField faThresholdField = new JTextField("0.2", 6);
		final JTextField curvatureField = new JTextField("45", 6);
		final JCheckBox stopAtBoundaryBox = new JCheckBox("Stop at the boundary", true);
		final JCheckBox stopAtLowFABox = new JCheckBox("Stop where FA is low", true);
		final JCheckBox stopAtHighAngleBox = new JCheckBox("Stop where the angle is high", true);
		final JTextField outputBaseField = new JTextField("tracts", 16);
		/**
		 * The accuracy panel gets its own preferences node under the user root.
		 */
		final TractPropagationPanel accuracyPanel =
			new TractPropagationPanel(Preferences.userRoot().node("/com/velsavia/apps/diffusion/tracts"));
		final JButton runButton = new JButton("Track fibres");

		TractPanel()
		{
			super(new GridBagLayout());
			this.setBorder(new TitledBorder("Tractography"));
			// Each inner array is one row of two cells; rows places the strings and skips the
			// nulls.
			DiffusionFrame.rows(this, new Object[][] {{"Tensor image (_DT):", this.tensorImageField},
				{"Seed ROI file:", this.seedRoisField}, {"Target ROI file (optional):", this.targetRoisField},
				{"Seeds along each voxel axis:", this.samplesField}, {"FA threshold:", this.faThresholdField},
				{"Curvature limit (degrees):", this.curvatureField}, {this.stopAtBoundaryBox, this.stopAtLowFABox},
				{this.stopAtHighAngleBox, null}, {"Output base name:", this.outputBaseField},
				{this.accuracyPanel, this.runButton}});
		}
	}

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer with the diffusion series.
	 */
	public DiffusionFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, TOOL_NAME, null);
		this.setActionDescription("Diffusion tensor fitting");
		this.doItButton.setText("Fit tensors");
		JPanel series = new JPanel(new GridBagLayout());
		series.setBorder(new TitledBorder("Diffusion series"));
		rows(series, new Object[][] {{"Gradient specification (XML):", this.gradientFileField},
			{this.editGradientsButton, null}, {"Number of weightings (one image):", this.weightingsField},
			{this.contiguousBox, null}, {"Signal threshold:", this.thresholdField}});
		JPanel warp = new JPanel(new GridBagLayout());
		warp.setBorder(new TitledBorder("Warp correction"));
		rows(warp, new Object[][] {{"Phase-encoded direction:", this.phaseBox},
			{"Slice correction:", this.sliceCorrectionBox}, {this.motionBox, null},
			{"Maximum iterations:", this.iterationsField}, {this.warpButton, null}});
		// A new editor dialog is made on every click.
		this.editGradientsButton.addActionListener(e -> new GradientEditorDialog(this).setVisible(true));
		// Errors in the settings are shown in a dialog instead of escaping the listener.
		this.warpButton.addActionListener(e -> {
			try
			{
				this.correctWarps();
			}
			catch (InvalidArgumentException ex)
			{
				this.showError(ex.getMessage());
			}
		});
		this.tractPanel.runButton.addActionListener(e -> {
			try
			{
				this.track();
			}
			catch (InvalidArgumentException | IOException ex)
			{
				this.showError(ex.getMessage());
			}
		});
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		// The three panels and the inherited bottom panel are stacked in column 0, rows 0 to 3,
		// and stretch horizontally with the window.
		Component[] parts = {series, warp, this.tractPanel, this.bottomPanel};
		for (int i = 0; i < parts.length; i++)
			GridBagConstrainer.constrain(contentPane, parts[i], 0, i, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST, 1.0, 0.0, 2, 2, 2, 2);
		this.pack();
		this.setLocationRelativeTo(imageViewer == null ? null : imageViewer.getFrame());
	}

	/**
	 * Lays out rows of a label (or component) and a component.
	 */
	static void rows(final Container panel, final Object[][] rows)
	{
		// Strings become labels, and a null cell is left empty. The column number also serves as
		// weightx, so column 1 (weight 1) takes any spare width and column 0 (weight 0) keeps its
		// size.
		for (int row = 0; row < rows.length; row++)
			for (int col = 0; col < 2; col++)
				if (rows[row][col] != null)
					GridBagConstrainer.constrain(panel, rows[row][col] instanceof String ?
							new JLabel((String) rows[row][col]) : (Component) rows[row][col], col, row, 1, 1,
						GridBagConstraints.NONE, GridBagConstraints.WEST, col, 0.0, 2, 2, 2, 2);
	}

	/**
	 * The text is trimmed before parsing, but the error message quotes it as it was typed.
	 */
	private static float number(final JTextField field, final String what) throws InvalidArgumentException
	{
		try
		{
			return Float.parseFloat(field.getText().trim());
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid " + what + ": " + field.getText());
		}
	}

	private ReadableImage getSeries() throws InvalidArgumentException
	{
		// A missing displayer and a displayer with no image give the same error.
		ReadableImage image = this.imageDisplayer == null ? null : this.imageDisplayer.getImage();
		if (image == null)
			throw new InvalidArgumentException("no diffusion series is loaded");
		return image;
	}

	private Integer getWeightings() throws InvalidArgumentException
	{
		String text = this.weightingsField.getText().trim();
		// An empty field gives null, which leaves the fitter to take the count from the
		// b-matrices. Otherwise the parsed float is truncated, so 7.9 becomes 7.
		return text.isEmpty() ? null : (int) number(this.weightingsField, "number of weightings");
	}

	/**
	 * Reads the gradient specification named in the window.
	 */
	GradientSpec getGradientSpec() throws InvalidArgumentException
	{
		String name = this.gradientFileField.getText().trim();
		if (name.isEmpty())
			throw new InvalidArgumentException("please give a gradient specification file");
		// The stream is closed once parsing ends. A missing file or a read error becomes an
		// InvalidArgumentException carrying its message.
		try (FileInputStream stream = new FileInputStream(name))
		{
			return new GradientSpec(stream);
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("could not read the gradient specification: " + e.getMessage());
		}
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		// Arguments are read left to right, so a missing series is reported before a bad weighting
		// count, gradient file or threshold. Any failure throws before lastFit is assigned.
		this.lastFit = new DiffusionFitterWorker(this, this.imageDisplayer, new ReadableImage[] {this.getSeries()},
			this.getWeightings(), !this.contiguousBox.isSelected(), this.getGradientSpec(),
			number(this.thresholdField, "threshold"));
		// The worker is registered and the cursors made busy before it runs; its done method
		// restores the cursors and removes it.
		this.addActionWorker(this.lastFit);
		this.busyCursors();
		this.showStatus("fitting tensors ...");
		this.lastFit.execute();
	}

	/**
	 * Corrects the warps of the series in the viewer, writing the corrected series beside it.
	 */
	void correctWarps() throws InvalidArgumentException
	{
		String gradientFile = this.gradientFileField.getText().trim();
		// Unlike fitting, warp correction accepts an empty gradient file name and passes it on as
		// null.
		WarpCorrectionWorker worker = new WarpCorrectionWorker(new ReadableImage[] {this.getSeries()},
			this.getWeightings(), !this.contiguousBox.isSelected(), gradientFile.isEmpty() ? null : gradientFile,
			(PhaseEncodedDirection) this.phaseBox.getSelectedItem(),
			(SliceCorrection) this.sliceCorrectionBox.getSelectedItem(), this.motionBox.isSelected(),
			number(this.thresholdField, "threshold"), (int) number(this.iterationsField, "maximum iterations"), 1,
			this, false);
		this.addActionWorker(worker);
		this.busyCursors();
		this.showStatus("correcting warps ...");
		worker.execute();
	}

	/**
	 * Propagates fibre tracts through the tensor image from the seed ROIs.
	 */
	void track() throws InvalidArgumentException, IOException
	{
		// Only one tractography run is allowed at a time.
		if (this.currentWorker != null)
			throw new InvalidArgumentException("tractography is in progress");
		TractPanel p = this.tractPanel;
		String tensorName = p.tensorImageField.getText().trim();
		// With no name given, the _DT image written by the last fit is used. That name is still
		// null if the fit has not written it, and the next check catches that case.
		if (tensorName.isEmpty() && this.lastFit != null)
			tensorName = this.lastFit.outputNames[3];
		if (tensorName == null || tensorName.isEmpty())
			throw new InvalidArgumentException("please give the tensor image");
		ReadableImage tensors;
		try
		{
			tensors = ImageUtils.getReadableImage(new java.io.File(tensorName));
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException("could not read the tensor image: " + e.getMessage());
		}
		String target = p.targetRoisField.getText().trim();
		String curvature = p.curvatureField.getText().trim();
		TractographyWorker worker = new TractographyWorker(this, tensors, p.seedRoisField.getText().trim(),
			target.isEmpty() ? null : target, 1.0f, new SamplingSettings((int) number(p.samplesField, "seeds per axis")),
			number(p.faThresholdField, "FA threshold"), curvature.isEmpty() ? null : number(p.curvatureField, "curvature limit"),
			p.accuracyPanel.getSelectedAccuracy(), true, Color.YELLOW, ColourMapping.RBOW2, 1.0f,
			p.stopAtBoundaryBox.isSelected(), p.stopAtLowFABox.isSelected(), p.stopAtHighAngleBox.isSelected(), true,
			false, true, true, 0.0f, p.outputBaseField.getText().trim(), false);
		// The run is recorded and its button disabled before execution, so a second click cannot
		// start another run.
		this.currentWorker = worker;
		p.runButton.setEnabled(false);
		this.busyCursors();
		worker.execute();
	}

	/**
	 * Takes the tracts of a tractography run, to be shown.
	 *
	 * @param worker       the run.
	 * @param addToDisplay whether its tracts are to be shown.
	 */
	void addTracts(final TractographyWorker worker, final boolean addToDisplay)
	{
		// Tracts that are not meant for display are only counted in the status line.
		if (addToDisplay)
			synchronized (this.tractSets)
			{
				this.tractSets.add(worker);
			}
		this.showStatus(worker.tracts.size() + " tracts");
	}

	@Override
	public void showStatus(final String message)
	{
		// Every status message carries the tool name, and a null message shows just the prefix.
		this.statusText.setText(TOOL_NAME + ": " + (message == null ? "" : message));
	}
}
