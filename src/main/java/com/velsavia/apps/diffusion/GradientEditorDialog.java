package com.velsavia.apps.diffusion;

import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FileChooser;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.XMLFileChooser;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * A dialog to allow the user to edit and save a set of diffusion encoding gradients and b-matrices.  It provides
 * for the entry of the encoding gradients, the corresponding b-matrices, and the overall b-values.  It gives the
 * user the option to specify any, or any combination of these three sets of information.
 * <p/>
 * The current state of the dialog can be built into a {@link GradientSpec} object.
 */
class GradientEditorDialog extends JDialog {
	/**
	 * This is the starting value of the spinner. setCount in the constructor builds tables of this
	 * size.
	 */
	private static final int INITIAL_COUNT = 10;
	/**
	 * The spinner range is 1 to MAX_COUNT, so getCount never returns zero or a negative count.
	 */
	private static final int MAX_COUNT = 2000;

	final JSpinner countSpinner = new JSpinner(new SpinnerNumberModel(INITIAL_COUNT, 1, MAX_COUNT, 1));
	/**
	 * The same preferences node path is read again wherever the selected units are needed.
	 */
	final BValueUnitsComboBox unitsChooser = new BValueUnitsComboBox(Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti"));
	final JCheckBox gradientCheckBox = new JCheckBox("Specify gradient vectors");
	final JCheckBox bMatrixCheckBox = new JCheckBox("Specify b-matrices");
	final JButton loadGradientsButton = new JButton("Load Gradients from File");
	final JButton loadBMatricesButton = new JButton("Load b-Matrices from File");
	final JPanel gradientPanel = new JPanel();
	/**
	 * The label text is taken once, from the units stored in preferences when the dialog is built.
	 */
	final JLabel bFactorLabel = new JLabel(unitsChooser.getSelectedUnits(Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti")).toString());
	private final JTextField bValueField = new JTextField(10);
	private final GradientTablePanel gradientTable;
	final BMatrixPanel bMatrixTable;
	final JScrollPane gradientScroll;
	final JScrollPane bMatrixScroll;
	private final JTextField statusField = new JTextField();
	private FileChooser loadChooser = null;
	private XMLFileChooser xmlChooser = null;
	/**
	 * setCount sets this flag. It is cleared after a successful save, at the end of the
	 * constructor, and when the user confirms closing. setVisible(false) checks it.
	 */
	boolean modified = false;

	/**
	 * Constructor.
	 *
	 * @param parent The parent frame of the dialog.
	 */
	GradientEditorDialog(final JFrame parent) {

		super(parent, "Gradient table / b-matrices editor", true);

		// Both tables and their scroll panes must exist before setCount below, because setCount
		// resizes and revalidates all four.
		this.gradientTable = new GradientTablePanel(this);
		this.bMatrixTable = new BMatrixPanel(this);
		this.gradientScroll = new JScrollPane(this.gradientTable,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.bMatrixScroll = new JScrollPane(this.bMatrixTable,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		// add listeners to the buttons and text fields
		this.loadGradientsButton.setMargin(ComponentUtils.NULL_INSETS);
		this.loadGradientsButton.setToolTipText("<html>Click to load a set of gradient vectors from a<br>" +
				"text file containing 3 columns of numbers: G<sub>x</sub> G<sub>y</sub> G<sub>z</sub>");
		this.loadGradientsButton.addActionListener(new GradientButtonListener(this));

		// the load b-matrix button
		this.loadBMatricesButton.setMargin(ComponentUtils.NULL_INSETS);
		this.loadBMatricesButton.setToolTipText("<html>Click to load a set of b-matrices from a<br>" +
				"text file containing 6 columns of numbers: b<sub>xx</sub> b<sub>xy</sub> b<sub>xz</sub> b<sub>yy</sub> b<sub>yz</sub> b<sub>zz</sub> ");
		this.loadBMatricesButton.addActionListener(new BMatrixButtonListener(this));

		// the count spinner
		this.countSpinner.setToolTipText("Set the number of gradient vectors and/or b-matrices");
		// This is called before the change listener is attached, so building the initial tables
		// does not fire CountChangeListener.
		this.setCount(INITIAL_COUNT); // builds the initial tables
		this.countSpinner.addChangeListener(new CountChangeListener(this));

		// the gradient checkbox
		this.gradientCheckBox.setSelected(true);
		this.gradientCheckBox.setToolTipText("<html>Select if you want to set the gradient vectors.<br>" +
				"Gradient vectors are needed for warp correction.");
		this.gradientCheckBox.addActionListener(new GradientToggleListener(this));

		// the b-matrix checkbox
		this.bMatrixCheckBox.setSelected(true);
		this.bMatrixCheckBox.setToolTipText("<html>Select if you want to set the b-matrices directly.<br>" +
				"b-matrices are needed for tensor analysis, but can also be calculated<br>" +
				"from a set of gradient-vectors.");
		this.bMatrixCheckBox.addActionListener(new BMatrixSelectListener(this));

		// the nominal b-value text field
		this.bValueField.setToolTipText("<html>Enter the nominal b-factor here. This is needed if<br>" +
				"you want to calculate the b-matrices from the gradient vectors.<br>" +
				"It is normally the maximum b-factor for your pulse sequence.");

		// set up the gradient panel
		this.gradientPanel.setLayout(new GridBagLayout());
		int row = 0;
		GridBagConstrainer.constrain(this.gradientPanel,
				new JLabel("Nominal b-value:"),
				0, row,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0, 0,
				0, 2,
				0, 4);
		GridBagConstrainer.constrain(this.gradientPanel,
				this.bValueField,
				1, row,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(this.gradientPanel,
				this.bFactorLabel,
				2, row,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0, 0,
				0, 2,
				0, 0);
		GridBagConstrainer.constrain(this.gradientPanel,
				new JPanel(),
				3, row++,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1, 0,
				0, 0,
				0, 0);

		// the save / load XML buttons
		final JButton saveXmlButton = new JButton("Save to XML File");
		saveXmlButton.setMargin(ComponentUtils.NULL_INSETS);
		saveXmlButton.setToolTipText("<html>Click to save the current gradient vectors and/or b-matrices to disk");
		saveXmlButton.addActionListener(new SaveXmlListener(this));

		final JButton loadXmlButton = new JButton("Load from XML File");
		loadXmlButton.setMargin(ComponentUtils.NULL_INSETS);
		loadXmlButton.setToolTipText("<html>Click to load a set of gradient vectors and/or b-matrices from a disk<br>" +
				"previously saved from here");
		loadXmlButton.addActionListener(new LoadXmlListener(this));

		final JPanel xmlPanel = new JPanel();
		xmlPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(xmlPanel,
				new JPanel(),
				0, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(xmlPanel,
				loadXmlButton,
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.CENTER,
				0, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(xmlPanel,
				new JPanel(),
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				0.5, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(xmlPanel,
				saveXmlButton,
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.CENTER,
				0, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(xmlPanel,
				new JPanel(),
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1, 0,
				0, 0,
				0, 0);

		// the status line and done
		this.statusField.setEditable(false);
		this.statusField.setBackground(Color.white);
		final DoneButton doneButton = new DoneButton(this, "Done", "Finish with gradient/b-matrix editor");
		final JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridBagLayout());
		int column = 0;
		GridBagConstrainer.constrain(statusPanel,
				this.statusField,
				column++, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(statusPanel,
				doneButton,
				column, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0, 0,
				0, 0,
				0, 2);

		// the units selection
		this.unitsChooser.setToolTipText("<html>Select the units for b-values you have entered");
		this.unitsChooser.addActionListener(new UnitsSelectListener(this));

		// the outer panel
		row = 0;
		column = 0;
		GridBagConstrainer.constrain(contentPane,
				new JLabel("Number of gradient vectors/b-matrices"),
				column++, row,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0, 0,
				2, 2,
				0, 0);
		GridBagConstrainer.constrain(contentPane,
				this.countSpinner,
				column++, row,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				1, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(contentPane,
				new JPanel(),
				column, row++,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1, 0,
				0, 0,
				0, 0);
		column = 0;
		GridBagConstrainer.constrain(contentPane,
				new JLabel("b-factor units:"),
				column++, row,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1, 0,
				0, 2,
				0, 4);
		GridBagConstrainer.constrain(contentPane,
				this.unitsChooser,
				column++, row,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1, 0,
				0, 0,
				0, 0);
		column = 0;
		GridBagConstrainer.constrain(contentPane,
				new JPanel(),
				column, row++,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1, 0,
				0, 0,
				0, 0);
		column = 0;
		GridBagConstrainer.constrain(contentPane,
				this.gradientCheckBox,
				column++, row,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(contentPane,
				new JPanel(),
				column++, row,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(contentPane,
				this.loadGradientsButton,
				column, row++,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(contentPane,
				this.gradientPanel,
				0, row++,
				0, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(contentPane,
				this.gradientScroll,
				0, row++,
				0, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.WEST,
				1, 1,
				0, 0,
				0, 0);
		column = 0;
		GridBagConstrainer.constrain(contentPane,
				this.bMatrixCheckBox,
				column++, row,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(contentPane,
				new JPanel(),
				column++, row,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(contentPane,
				this.loadBMatricesButton,
				column, row,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(contentPane,
				this.bMatrixScroll,
				0, GridBagConstraints.RELATIVE,
				0, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.WEST,
				1, 3,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(contentPane,
				xmlPanel,
				0, GridBagConstraints.RELATIVE,
				0, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1, 0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(contentPane,
				statusPanel,
				0, GridBagConstraints.RELATIVE,
				0, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1, 0,
				0, 0,
				0, 0);

		// Building the initial tables through setCount marked the dialog as modified. Clearing the
		// flag here stops an untouched dialog from asking about unsaved changes.
		this.modified = false;
		this.resetStatus();
		this.pack();

	} // end of constructor

	/**
	 * Gets the count of gradient vectors/b-matrices.
	 *
	 * @return the number of gradient vectors/b-matrices.
	 */
	private int getCount() {
		// The spinner model was built from ints, so its value is an Integer.
		return (Integer) this.countSpinner.getValue();
	}

	/**
	 * Sets the count of gradient vectors/b-matrices.
	 *
	 * @param count the desired number of gradient vectors/b-matrices.
	 */
	void setCount(final int count) {
		try {
			// When the value differs, this fires CountChangeListener, which calls setCount again
			// with the same value. That nested setValue finds no change, so the recursion stops
			// after one level.
			this.countSpinner.setValue(count);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			this.gradientTable.setCount(count);
			this.gradientScroll.revalidate();
			this.gradientScroll.repaint();
			final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti");
			this.bMatrixTable.setCount(count, this.unitsChooser.getSelectedUnits(prefs));
			this.bMatrixScroll.revalidate();
			this.bMatrixScroll.repaint();

			// Any resize counts as an unsaved change, including one caused by loading from XML.
			this.modified = true;
		} finally {
			// The default cursor is restored even if rebuilding a table throws.
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Builds a GradientSpec object from the current state of the dialog.
	 *
	 * @return a new GradientSpec object.
	 * @throws InvalidArgumentException if the gradient specification is not valid.
	 */
	GradientSpec buildSpec() throws InvalidArgumentException {

		// Arguments are evaluated left to right, so a bad gradient is reported before a bad
		// b-matrix or b-value. Either array may be null when its checkbox is unselected.
		return new GradientSpec(this.getGradients(),
				this.getBMatrices(),
				this.getBValue());

	} // end buildSpec method

	/**
	 * Get the gradient vectors.
	 *
	 * @return a 2D array[nGradients][3], or null if the gradient checkbox is not selected.
	 * @throws InvalidArgumentException if an invalid gradient vector was encountered.
	 */
	private float[][] getGradients() throws InvalidArgumentException {
		if (this.gradientCheckBox.isSelected()) {
			float[][] retVal = null;
			final int count = this.getCount();
			retVal = new float[count][];

			for (int i = 0; i < count; i++) {
				// The first invalid row aborts the whole call. No partly filled array is returned.
				retVal[i] = this.gradientTable.getGradient(i); // can throw an InvalidArgumentException
			}
			return retVal;
		}

		return null;
	}

	/**
	 * Gets the b-matrices, if set.
	 *
	 * @return a 2D array [b-matrix number][6] of floats, containing the elements of the b-matrices,
	 * in the order (xx, xy, xz, yy, yz, zz), or null if the b-matrix checkbox is not selected.
	 * @throws InvalidArgumentException if an invalid b-matrix was found.
	 */
	private float[][] getBMatrices() throws InvalidArgumentException {
		if (this.bMatrixCheckBox.isSelected()) {
			float[][] retVal = null;

			final int count = this.getCount();
			retVal = new float[count][];

			final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti");
			// Every element is multiplied by the factor of the selected units, so values typed or
			// loaded as text are read in those units. An element of 1.5 with factor f is returned
			// as 1.5 * f.
			final float bUnitCF = this.unitsChooser.getSelectedUnits(prefs).getConversionFactor();
			for (int i = 0; i < count; i++) {
				retVal[i] = this.bMatrixTable.getBMatrix(i); // can throw an InvalidArgumentException

				// convert to seconds/mm2, if necessary
				for (int j = 0; j < retVal[i].length; j++)                  // iterate through b-matrix elements
					retVal[i][j] *= bUnitCF;
			}

			return retVal;
		}

		return null;
	}

	/**
	 * Gets the b-value, if set.
	 *
	 * @return a Float containing the nominal b-value, or null if the gradient vectors checkbox is not selected.
	 * @throws InvalidArgumentException if the b-value was bad.
	 */
	private Float getBValue() throws InvalidArgumentException {
		// The b-value is read only while the gradient checkbox is selected. An empty field gives
		// null rather than an error.
		if (this.gradientCheckBox.isSelected()) {
			final String str = this.bValueField.getText().trim();
			if (str != null && str.length() > 0) {
				try {
					final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti");
					// The same unit conversion as the b-matrices is applied, so a spec holds the
					// b-value and the b-matrices in the same units.
					return Float.parseFloat(str) * this.unitsChooser.getSelectedUnits(prefs).getConversionFactor();
				} catch (NumberFormatException e) {
					throw new InvalidArgumentException("bad b-value: " + str);
				}
			}
		}

		return null;
	}

	/**
	 * Load the gradient vectors.
	 */
	final void loadGradients() {

		// A chooser whose remembered directory no longer exists is discarded, and a fresh one is
		// created below.
		if (this.loadChooser != null) {
			if (!this.loadChooser.getCurrentDirectory().exists())
				this.loadChooser = null;
		}
		if (this.loadChooser == null)
			this.loadChooser = new FileChooser.LoadChooser();

		this.loadChooser.setDialogTitle("Select gradient table");

		if (this.loadChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			final File selectedFile = this.loadChooser.getSelectedFile();
			if (selectedFile.isDirectory()) {
				this.showError("bad file: directory selected");
			} else {
				try {
					this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// Each row must have three columns, Gx Gy Gz.
					final float[][] loadedGradients = GradientTableReader.readTable(selectedFile, 3);
					// The table is not resized to fit the file. The row count must equal the
					// current count, unlike loading from XML.
					if (loadedGradients.length != this.getCount()) {
						this.showError("number of entries in table (" + loadedGradients.length
								+ ") does not match the number in this editor (" +
								this.getCount() + ")");
					} else {
						this.gradientTable.setGradients(loadedGradients);
					}
				} catch (IOException e) {
					this.showError(e.getMessage());
				} finally {
					this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}

	} // end loadGradients method

	/**
	 * Load the b-matrices.
	 */
	final void loadBMatrices() {

		if (this.loadChooser != null) {
			if (!this.loadChooser.getCurrentDirectory().exists())
				this.loadChooser = null;
		}
		if (this.loadChooser == null)
			this.loadChooser = new FileChooser.LoadChooser();

		this.loadChooser.setDialogTitle("Select b-matrices table");

		if (this.loadChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			final File selectedFile = this.loadChooser.getSelectedFile();
			if (selectedFile.isDirectory()) {
				this.showError("bad file: directory selected");
			} else {
				try {
					// Each row must have six columns. The values are taken to be in the currently
					// selected units, because getBMatrices applies that conversion later.
					final float[][] loadedBMatrices = GradientTableReader.readTable(selectedFile, 6);
					if (loadedBMatrices.length != this.getCount()) {
						this.showError("number of entries in table (" + loadedBMatrices.length
								+ ") does not match the number in this editor (" +
								this.getCount() + ")");
					} else {
						this.bMatrixTable.setBMatrices(loadedBMatrices);
					}
				} catch (IOException e) {
					this.showError(e.getMessage());
				}
			}
		}

	} // end loadBMatrices method

	/**
	 * Save the gradient info (vectors, b-matrices, nominal b-value) to an XML file.
	 */
	final void saveXml() {
		try {
			// The spec is built before the chooser opens, so invalid entries are reported before
			// the user picks a file.
			final GradientSpec spec = this.buildSpec(); // can throw InvalidArgumentException
			if (this.xmlChooser != null) {
				if (!this.xmlChooser.getCurrentDirectory().exists())
					this.xmlChooser = null;
			}
			if (this.xmlChooser == null)
				this.xmlChooser = new XMLFileChooser(true, null);
			else
				this.xmlChooser.setSave(true);

			if (this.xmlChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				final File selectedFile = this.xmlChooser.getSelectedFile();
				if (selectedFile.isDirectory()) {
					this.showError("bad XML file: directory selected");
				} else {
					try {
						try (final FileOutputStream stream = new FileOutputStream(selectedFile)) {
							spec.write(stream);
							// The flag is cleared only after the write finishes. An IOException
							// leaves it set.
							this.modified = false;
							this.setStatus("gradient specification saved");
						}
					} catch (IOException e) {
						this.showError(e.getMessage());
					}
				}
			}
		} catch (InvalidArgumentException e) {
			this.showError(e.getMessage());
		}
	}

	/**
	 * Load the gradient info (vectors, b-matrices, nominal b-value) from an XML file.
	 */
	final void loadXml() {
		if (this.xmlChooser != null) {
			if (!this.xmlChooser.getCurrentDirectory().exists())
				this.xmlChooser = null;
		}
		if (this.xmlChooser == null)
			this.xmlChooser = new XMLFileChooser(false, null);
		else
			this.xmlChooser.setSave(false);

		if (this.xmlChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			final File selectedFile = this.xmlChooser.getSelectedFile();
			if (selectedFile.isDirectory()) {
				this.showError("bad XML file: directory selected");
			} else {
				try {
					try (final FileInputStream stream = new FileInputStream(selectedFile)) {
						final GradientSpec spec = new GradientSpec(stream);
						float[][] loadedGradients = spec.getGradients();
						if (loadedGradients != null) {
							// The table is resized to the file's gradient count. If b-matrices
							// follow, their count is applied afterwards and wins when the two
							// differ.
							this.setCount(loadedGradients.length);
							if (!this.gradientCheckBox.isSelected())
								this.gradientCheckBox.doClick();
							this.gradientTable.setGradients(loadedGradients);
						}
						final Float bFactor = spec.getBValue();
						if (bFactor != null)
							this.bValueField.setText(bFactor.toString());
						else
							this.bValueField.setText("");
						float[][] loadedBMatrices = spec.getBMatrices();
						if (loadedBMatrices != null) {
							this.setCount(loadedBMatrices.length);
							if (!this.bMatrixCheckBox.isSelected())
								this.bMatrixCheckBox.doClick();
							this.bMatrixTable.setBMatrices(loadedBMatrices);
						}
						// Values are saved after conversion by getBMatrices and getBValue.
						// Selecting S_PER_MM2 makes the reloaded numbers convert by that unit's
						// factor instead of the one in use before loading.
						this.unitsChooser.setSelectedUnits(BValueUnits.S_PER_MM2);
						this.setStatus("gradient specification read");
					}
				} catch (IOException e) {
					this.showError(e.getMessage());
				}
			}
		}
	}

	/**
	 * Show an error dialog box.
	 *
	 * @param message the error message.
	 */
	public void showError(final String message) {
		Beep.boop();
		JOptionPane.showMessageDialog(this,
				"Error: " + message + ".",
				"Error!", JOptionPane.ERROR_MESSAGE);
		// The status line keeps the message after the dialog box is dismissed.
		this.setStatus("ERROR: " + message);
	}

	/**
	 * Reset the status line.
	 */
	public void resetStatus() {
		this.setStatus("");
	}

	/**
	 * Set the status area.
	 *
	 * @param status the status text to set.
	 */
	public void setStatus(final String status) {
		this.statusField.setText("Grad editor: " + status);
	}

	/**
	 * Set the dialog to be visible or invisible. If the dialog is being hidden and there may be unsaved
	 * changes, the user is asked to confirm; if they decline, the dialog stays visible.
	 *
	 * @param visible true to make the dialog visible, false to make it invisible
	 * @see java.awt.Component#setVisible(boolean)
	 */
	@Override
	public void setVisible(final boolean visible) {

		// Showing the dialog never prompts. Only hiding is checked.
		if (!visible) {
			if (this.modified) {
				Beep.boop();
				switch (JOptionPane.showConfirmDialog(this, "<html>You may have unsaved changes.<br>Do you really want to quit?",
						"Unsaved changes",
						JOptionPane.YES_NO_OPTION)) {
					case JOptionPane.NO_OPTION:
						return;
					// Any answer other than No, including closing the confirm box, hides the
					// dialog and discards the flag.
					default:
						this.modified = false;
				}
			}
		}

		super.setVisible(visible);

	} // End of setVisible method

} // end of GradientEditorDialog class
