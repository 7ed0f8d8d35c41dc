/*
 * Builds the uniformity correction window and, on doIt, starts an UnicorrWorker on the chosen
 * input image. Levels, iterations and the write-bias-field choice come from the preferences node
 * at UnicorrWorker.resourcePath and go back through savePreferences, under UnicorrWorker's keys
 * and defaults. The threshold field is neither stored nor reset and starts blank. doIt checks the
 * threshold and the input image before creating the worker, so a bad setting throws
 * InvalidArgumentException with no job started.
 */
package com.velsavia.apps.uniformity;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * The uniformity correction window: corrects an image for its smooth multiplicative bias field
 * ({@link UnicorrWorker}), inside a mask made by an intensity threshold (Otsu's, if none is given).
 */
public class UniformityCorrectionFrame extends ImageOrganiserFrame
{
	/**
	 * The name of the tool.
	 */
	static final String TOOL_NAME = "Uniformity Correction";

	/**
	 * The image to correct.
	 */
	final InputImageSelectionPanel inputImagePanel = new InputImageSelectionPanel(this);

	/**
	 * The number of levels of detail and the largest number of iterations.
	 */
	final JSpinner levelsSpinner = new JSpinner(new SpinnerNumberModel(UnicorrWorker.defaultLevelsOfDetail,
		UnicorrWorker.minLevelsOfDetail, UnicorrWorker.maxLevelsOfDetail, 1)),
		iterationsSpinner = new JSpinner(new SpinnerNumberModel(UnicorrWorker.defaultIterations, 1,
			UnicorrWorker.maxIterationLimit, 1));

	/**
	 * The mask threshold; blank for Otsu's threshold.
	 */
	final JTextField thresholdField = new JTextField(8);

	/**
	 * Whether to write the bias field beside the image.
	 */
	final JCheckBox writeBiasFieldCheckBox = new JCheckBox("Write the bias field image");

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer to show the result in, or null.
	 */
	public UniformityCorrectionFrame(final ImageViewer imageViewer)
	{
		// super receives resourcePath without its first character, while the preferences node
		// below uses the full path.
		super(imageViewer, TOOL_NAME, UnicorrWorker.resourcePath.substring(1));
		this.setActionDescription("Uniformity correction");
		Preferences prefs = Preferences.userRoot().node(UnicorrWorker.resourcePath);
		// Stored values override the UnicorrWorker defaults when present.
		this.levelsSpinner.setValue(prefs.getInt(UnicorrWorker.nLevelsOfDetailKey, UnicorrWorker.defaultLevelsOfDetail));
		this.iterationsSpinner.setValue(prefs.getInt(UnicorrWorker.maxIterKey, UnicorrWorker.defaultIterations));
		this.writeBiasFieldCheckBox.setSelected(prefs.getBoolean(UnicorrWorker.writeBiasFieldKey, false));
		this.inputImagePanel.setBorder(new TitledBorder("Input image"));
		this.thresholdField.setToolTipText("Voxels above this intensity make the mask; leave blank for an automatic threshold");

		JPanel settings = new JPanel(new GridBagLayout());
		// Each row pairs a label in column 0 with its control in column 1, which stretches
		// horizontally; the check box then spans both columns below the last row.
		Object[][] rows = {{"Levels of detail:", this.levelsSpinner}, {"Maximum iterations:", this.iterationsSpinner},
			{"Mask threshold:", this.thresholdField}};
		for (int row = 0; row < rows.length; row++)
		{
			GridBagConstrainer.constrain(settings, new JLabel((String) rows[row][0]), 0, row, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 2, 2, 2);
			GridBagConstrainer.constrain(settings, (Component) rows[row][1], 1, row, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 2, 2, 2, 2);
		}
		GridBagConstrainer.constrain(settings, this.writeBiasFieldCheckBox, 0, rows.length, 2, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 2, 2, 2);

		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		// The four parts are stacked top to bottom in one column, each stretched to the window's
		// width.
		Component[] parts = {this.inputImagePanel, settings, this.outputPanel, this.bottomPanel};
		for (int i = 0; i < parts.length; i++)
			GridBagConstrainer.constrain(contentPane, parts[i], 0, i, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 2, 2, 2, 2);
		this.pack();
		// With no viewer, null centres the window on the screen.
		this.setLocationRelativeTo(imageViewer == null ? null : imageViewer.getFrame());
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		// A blank threshold stays null, which the tooltip describes as an automatic threshold; any
		// other text must parse as a Double, such as "120" or "1.5e2".
		Double threshold = null;
		String thresholdText = this.thresholdField.getText().trim();
		if (!thresholdText.isEmpty())
			try
			{
				threshold = Double.valueOf(thresholdText);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid mask threshold: " + thresholdText);
			}
		ReadableImage image;
		try
		{
			// An unset image and an unreadable one give different messages, both as
			// InvalidArgumentException.
			image = this.inputImagePanel.getReadableImage();
		}
		catch (UnsetImageException e)
		{
			throw new InvalidArgumentException("please set the input image");
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException("couldn't open input image: " + e.getMessage());
		}
		// The last argument is true whenever imageDisplayer is null, whatever the save-to-disk
		// button says.
		UnicorrWorker worker = new UnicorrWorker(image, this, this.imageDisplayer,
			this.writeBiasFieldCheckBox.isSelected(), null,
			(Integer) this.levelsSpinner.getValue(), threshold, null, null,
			(Integer) this.iterationsSpinner.getValue(),
			this.imageDisplayer == null || this.saveToDiskButton.isSelected());
		// The worker is registered with the frame before it is started.
		this.addActionWorker(worker);
		this.showStatus("correcting ...");
		worker.execute();
	}

	@Override
	public void setDefaults()
	{
		// The threshold field is not touched here, so a typed threshold survives a reset to
		// defaults.
		this.levelsSpinner.setValue(UnicorrWorker.defaultLevelsOfDetail);
		this.iterationsSpinner.setValue(UnicorrWorker.defaultIterations);
		this.writeBiasFieldCheckBox.setSelected(false);
	}

	@Override
	public void savePreferences(final Preferences prefs)
	{
		prefs.putInt(UnicorrWorker.nLevelsOfDetailKey, (Integer) this.levelsSpinner.getValue());
		prefs.putInt(UnicorrWorker.maxIterKey, (Integer) this.iterationsSpinner.getValue());
		prefs.putBoolean(UnicorrWorker.writeBiasFieldKey, this.writeBiasFieldCheckBox.isSelected());
	}

	@Override
	public void showStatus(final String message)
	{
		// A null message leaves just the tool name and a colon.
		this.statusText.setText(TOOL_NAME + ": " + (message == null ? "" : message));
	}
}
