/*
 * Runs the fitter window. Its fields describe an expression, its fit variables with their starting
 * values, and one independent variable value per contrast. doIt turns these into an
 * ExpressionFunction and a FitterWorker over the input images, and pressing Enter in any function
 * field reaches the same doIt through ActionForwarder and performAction. refreshFit uses the same
 * parsing to fit the single voxel under the viewer's marker on the calling thread, and reports the
 * result in the status line. The field texts are saved to and restored from the preferences node
 * at FitterWorker.packagePath.
 */
package com.velsavia.apps.fitter;

import com.velsavia.display.ImageViewer;
import com.velsavia.e.Expression;
import com.velsavia.e.ExpressionParser;
import com.velsavia.e.Parameter;
import com.velsavia.e.ParseException2;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.optimization.CostFunction;
import com.velsavia.optimization.FittingException;
import com.velsavia.optimization.NonLinearFitter;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The window of the least-squares fitter: an expression of an independent variable and some fit variables is
 * fitted voxel by voxel to a series of images by a {@link FitterWorker}, giving one image per fit variable. While
 * the window shows, the fit at the viewer's marker is shown in its status line.
 */
public class StatusReporter extends MultiContrastAnalysisFrame implements ActionTarget, PreferencesSettable
{
	/**
	 * These are the keys of the five text fields; load and savePreferences must use this same set.
	 */
	private static final String EXPRESSION_KEY = "expression";
	private static final String INDEPENDENT_KEY = "independentVariable";
	private static final String VARIABLES_KEY = "fitVariables";
	private static final String VALUES_KEY = "independentValues";
	private static final String OUTPUT_KEY = "outputBaseName";

	private final JTextField expressionField = new JTextField(30);
	private final JTextField independentField = new JTextField(6);
	private final JTextField variablesField = new JTextField(30);
	private final JTextField valuesField = new JTextField(30);
	private final JTextField outputField = new JTextField(30);
	private final JCheckBox rmsBox = new JCheckBox("Output the RMS error image");
	private final JCheckBox floatBox = new JCheckBox("Output float images");

	/**
	 * Creates the fitter's window.
	 *
	 * @param imageViewer the viewer whose marker the roaming fit follows, or null.
	 */
	public StatusReporter(final ImageViewer imageViewer)
	{
		super(imageViewer, "Fitter", "independent variable value", 4, FitterWorker.packagePath);
		final Preferences prefs = Preferences.userRoot().node(FitterWorker.packagePath);

		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder("Function to fit"));
		this.expressionField.setToolTipText("<html>The function, for example <code>a*exp(-x/b)</code>");
		this.independentField.setToolTipText("The name of the independent variable in the function");
		this.variablesField.setToolTipText("<html>The fit variables, with their starting values, for example <code>a=1000, b=50</code>");
		this.valuesField.setToolTipText("The values of the independent variable, one per contrast, separated by commas");
		this.outputField.setToolTipText("The base name of the output images; each gets the name of its variable added");
		this.addRow(panel, "Function", this.expressionField);
		this.addRow(panel, "Independent variable", this.independentField);
		this.addRow(panel, "Fit variables", this.variablesField);
		this.addRow(panel, "Independent variable values", this.valuesField);
		this.addRow(panel, "Output base name", this.outputField);
		GridBagConstrainer.constrain(panel, this.rmsBox, 0, GridBagConstraints.RELATIVE, 2, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel, this.floatBox, 0, GridBagConstraints.RELATIVE, 2, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		this.load(prefs);

		this.setActionDescription("fitting");
		this.doItButton.setText("Fit");
		this.doItButton.setToolTipText("Fit the function to each voxel of the input images");
		// the Fit button runs doIt through the frame; Enter in a field of the function does the same
		for (JTextField field : new JTextField[] {this.expressionField, this.independentField, this.variablesField,
			this.valuesField, this.outputField})
			field.addActionListener(new ActionForwarder(this));
		this.doneButton.setToolTipText("Finish with the fitter");

		this.setScrollableContent(panel);
		GridBagConstrainer.constrain(this.getContentPane(), this.getScrollPane(), 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 4.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.getContentPane(), this.bottomPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);
		this.pack();
		FrameUtils.makeFullyVisible(this);
		this.showStatus();
	}

	private void addRow(final JPanel panel, final String label, final JTextField field)
	{
		GridBagConstrainer.constrain(panel, new JLabel(label + ": "), 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel, field, 1, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
	}

	private void load(final Preferences prefs)
	{
		// The defaults give a working example: a*exp(-x/b) in x, with a=1000 and b=50. The values
		// and base name start empty, so doIt stops with an error until values are entered.
		this.expressionField.setText(prefs.get(EXPRESSION_KEY, "a*exp(-x/b)"));
		this.independentField.setText(prefs.get(INDEPENDENT_KEY, "x"));
		this.variablesField.setText(prefs.get(VARIABLES_KEY, "a=1000, b=50"));
		this.valuesField.setText(prefs.get(VALUES_KEY, ""));
		this.outputField.setText(prefs.get(OUTPUT_KEY, ""));
	}

	/**
	 * Called when Enter is pressed in a field of the function: starts the fit.
	 */
	@Override
	public void performAction()
	{
		try
		{
			// performAction declares no checked exceptions, so an error from Enter is shown with
			// showError instead of being passed on.
			this.doIt();
		}
		catch (InvalidArgumentException e)
		{
			this.showError(e.getMessage());
		}
	}

	/**
	 * Starts a {@link FitterWorker} that fits the function to the input images.
	 */
	@Override
	public void doIt() throws InvalidArgumentException
	{
		// The function is parsed before the values are read, so a bad expression is reported ahead
		// of bad values, and nothing starts unless both parse.
		final FittableFunction function = this.getFunction();
		final float[] values = this.getIndependentValues();
		final String outputBaseName = this.outputField.getText().trim();
		try
		{
			// An IOException from building the worker is rethrown, with its cause kept, as
			// InvalidArgumentException, the one checked error doIt declares.
			final FitterWorker worker = new FitterWorker(function, values, this.getInputImages(false), false,
				(Float)null, (ReadableImage)null, null, outputBaseName, this.floatBox.isSelected(),
				this.rmsBox.isSelected(), this.getContiguousContrasts(), (Double)null, this);
			this.addActionWorker(worker);
			worker.execute();
			this.showStatus("fitting started ...");
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("could not create the output images: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the function set in the window.
	 * @throws InvalidArgumentException if the function or its variables are not valid.
	 */
	FittableFunction getFunction() throws InvalidArgumentException
	{
		// Items are split on commas and then on '=': "a=1000, b=50" gives names a and b, starting
		// at 1000 and 50. A name without a value, such as "a" or "a=", starts at 1.0, because
		// split drops the empty part after '='. An empty item, from empty text or ",,", stops with
		// an error. Text after a second '=' is ignored, and a trailing comma is dropped.
		final String[] items = this.variablesField.getText().split(",");
		final String[] names = new String[items.length];
		final double[] starts = new double[items.length];
		for (int i = 0; i < items.length; i++)
		{
			final String[] nameValue = items[i].split("=");
			names[i] = nameValue[0].trim();
			if (names[i].isEmpty())
				throw new InvalidArgumentException("enter the fit variables, for example a=1, b=2");
			try
			{
				starts[i] = nameValue.length > 1 ? Double.parseDouble(nameValue[1].trim()) : 1.0;
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid starting value for " + names[i] + ": " + nameValue[1]);
			}
		}
		// Building the ExpressionFunction parses the expression, so an expression that does not
		// parse surfaces here as InvalidArgumentException.
		return new ExpressionFunction(this.expressionField.getText().trim(), this.independentField.getText().trim(),
			names, starts);
	}

	private float[] getIndependentValues() throws InvalidArgumentException
	{
		final String text = this.valuesField.getText().trim();
		if (text.isEmpty())
			throw new InvalidArgumentException("enter the independent variable values");
		// "1, 2, 4" gives [1, 2, 4]. A trailing comma is dropped by split, but an empty item
		// between two commas fails to parse and is reported.
		final String[] items = text.split(",");
		final float[] values = new float[items.length];
		for (int i = 0; i < items.length; i++)
			try
			{
				values[i] = Float.parseFloat(items[i].trim());
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid independent variable value: " + items[i]);
			}
		return values;
	}

	/**
	 * Fits the function to the intensities at the viewer's marker, through the contrasts of the displayed image,
	 * and shows the fitted variables in the status line.
	 *
	 * @param force true to fit even if the window is not showing.
	 */
	public void refreshFit(final boolean force)
	{
		if (this.imageDisplayer == null || (!force && !this.isVisible()))
			return;
		final ReadableImage image = this.imageDisplayer.getImage();
		if (image == null)
			return;
		try
		{
			final Marker marker = this.imageDisplayer.getMarker();
			final Integer sliceIndex = this.imageDisplayer.getSliceIndex();
			if (marker == null || sliceIndex == null)
				return;
			final float[] x = this.getIndependentValues();
			final boolean contiguous = this.getContiguousContrasts();
			final ReadableImage[] images = {image};
			final int nLocations = MultiContrastAnalysisFrame.getNSliceLocations(images, x.length, contiguous,
				"independent variable value");
			// Maps the displayed slice to its location: with 3 contrasts and 10 locations,
			// contiguous slice 7 is location 7 / 3 = 2, and interleaved slice 23 is location 23 %
			// 10 = 3.
			final int location = contiguous ? sliceIndex / x.length : sliceIndex % nLocations;
			final int col = (int)ROI.mmPosToPix(marker.getX(), image.getPixelXSize(), image.getNCols());
			final int row = (int)ROI.mmPosToPix(marker.getY(), image.getPixelYSize(), image.getNRows());
			// A marker outside the image leaves the status line unchanged.
			if (col < 0 || row < 0 || col >= image.getNCols() || row >= image.getNRows())
				return;
			// Each contrast's slice is read as float[] and indexed row-major at row * nCols + col.
			final float[] y = new float[x.length];
			for (int c = 0; c < x.length; c++)
				y[c] = ((float[])MultiContrastAnalysisFrame.getSlicePix(location, c, images, contiguous, nLocations,
					(ReadableImage)null, "independent variable value", true))[row * image.getNCols() + col];
			// The function is rebuilt from the fields on each refresh, so edits take effect at the
			// next refresh without pressing Fit.
			final FittableFunction function = this.getFunction();
			// The fit runs on the calling thread and blocks it until it is done.
			final double[] params = function.fit(x, y);
			final StringBuilder sb = new StringBuilder("fit at marker:");
			for (int v = 0; v < params.length; v++)
				sb.append(' ').append(function.getVarNames()[v]).append('=').append((float)params[v]);
			this.showStatus(sb.toString());
		}
		catch (InvalidArgumentException | InvalidImageException | ROIException | FittingException
			| CancelledException | ParameterNotSetException e)
		{
			// Any failure, including text that does not parse, goes to the status line instead of
			// an error dialog.
			this.showStatus(e.getMessage());
		}
	}

	/**
	 * Called when the viewer's image is unloaded: stops the running fits.
	 */
	public void reset()
	{
		this.unloadImage();
	}

	@Override
	public void showStatus(final String message)
	{
		// A null message clears the text but keeps the prefix.
		this.statusText.setText("Fitter: " + (message == null ? "" : message));
	}

	@Override
	public void setDefaults()
	{
		super.setDefaults();
		try
		{
			Preferences prefs = Preferences.userRoot().node(FitterWorker.packagePath);
			// clear removes every key in the node, not only this window's five, before load writes
			// the defaults back into the fields. A backing-store failure is shown in the status
			// line.
			prefs.clear();
			this.load(prefs);
		}
		catch (java.util.prefs.BackingStoreException e)
		{
			this.showStatus(e.getMessage());
		}
	}

	@Override
	public void savePreferences(final Preferences prefs) throws InvalidArgumentException
	{
		super.savePreferences(prefs);
		// Raw field text is stored without checks, so an invalid entry is restored exactly as
		// typed.
		prefs.put(EXPRESSION_KEY, this.expressionField.getText());
		prefs.put(INDEPENDENT_KEY, this.independentField.getText());
		prefs.put(VARIABLES_KEY, this.variablesField.getText());
		prefs.put(VALUES_KEY, this.valuesField.getText());
		prefs.put(OUTPUT_KEY, this.outputField.getText());
	}

	@Override
	public float getXStart()
	{
		// The x axis starts at 1 and steps by 1, whatever independent variable values are entered.
		return 1.0F;
	}

	@Override
	public float getDeltaX()
	{
		return 1.0F;
	}

	@Override
	public String getXAxisLabel()
	{
		return this.independentField.getText();
	}

	/**
	 * A function given as an expression, fitted by non-linear least squares from the starting values of its fit
	 * variables. Each thread that fits keeps its own parsed copy of the expression.
	 */
	static final class ExpressionFunction implements FittableFunction
	{
		private final String expression;
		private final String independentName;
		private final String[] varNames;
		private final double[] starts;
		/**
		 * Each thread gets its own parameter list and expression, because evaluate writes values
		 * into the parameter objects; with one shared copy, fitting threads would overwrite each
		 * other's values mid-evaluation.
		 */
		private final ThreadLocal<Object[]> parsed;

		/**
		 * @param expression      the expression.
		 * @param independentName the name of the independent variable.
		 * @param varNames        the names of the fit variables.
		 * @param starts          the starting values of the fit variables.
		 * @throws InvalidArgumentException if the expression does not parse.
		 */
		ExpressionFunction(final String expression, final String independentName, final String[] varNames,
						   final double[] starts) throws InvalidArgumentException
		{
			this.expression = expression;
			this.independentName = independentName;
			this.varNames = varNames;
			this.starts = starts;
			try
			{
				// The text is parsed once here only to check it, so a bad expression fails the
				// constructor instead of a fitting thread.
				this.parse();
			}
			catch (ParseException2 | IllegalArgumentException e)
			{
				throw new InvalidArgumentException("invalid function: " + e.getMessage());
			}
			// Each thread parses on first use. The constructor has already parsed the same text,
			// so a failure here is unexpected and is raised as InternalError.
			this.parsed = ThreadLocal.withInitial(() -> {
				try
				{
					return this.parse();
				}
				catch (ParseException2 e)
				{
					throw new InternalError(e.getMessage());
				}
			});
		}

		/**
		 * @return the parameters (fit variables, then the independent variable) and the expression.
		 */
		private Object[] parse() throws ParseException2
		{
			// The order matters: the fit variables take indices 0 to n - 1 and the independent
			// variable index n, which evaluate relies on.
			final List<Parameter> params = new ArrayList<>();
			for (int i = 0; i < this.varNames.length; i++)
				params.add(new Parameter(this.varNames[i], this.starts[i]));
			params.add(new Parameter(this.independentName, 0.0));
			final ExpressionParser parser = new ExpressionParser();
			parser.setParameters(params);
			return new Object[] {params, parser.parse(this.expression)};
		}

		@SuppressWarnings("unchecked")
		@Override
		public double evaluate(final double[] values, final float x)
		{
			final Object[] p = this.parsed.get();
			final List<Parameter> params = (List<Parameter>)p[0];
			// Sets this thread's parameter values and then evaluates, so values needs at least one
			// entry per fit variable.
			for (int i = 0; i < this.varNames.length; i++)
				params.get(i).setValue(values[i]);
			params.get(this.varNames.length).setValue(x);
			return ((Expression)p[1]).evaluate();
		}

		@Override
		public double[] fit(final float[] x, final float[] y) throws FittingException, CancelledException
		{
			final int n = this.varNames.length;
			final float[] params = new float[n];
			final float[] deltas = new float[n];
			for (int i = 0; i < n; i++)
			{
				params[i] = (float)this.starts[i];
				// Each step size is a thousandth of its start value, and at least 1e-6: a start of
				// 1000 gives 1.0, and a start of 0 gives 1e-6.
				deltas[i] = Math.max(1.0e-6F, Math.abs(params[i]) * 1.0e-3F);
			}
			final double[] values = new double[n];
			final CostFunction model = new CostFunction()
			{
				@Override
				public int getNVars()
				{
					// Reports one variable more than there are fit variables; eval uses that last
					// entry as an index into x.
					return n + 1;
				}

				@Override
				public float eval(final float[] theta, final boolean verbose)
				{
					for (int i = 0; i < n; i++)
						values[i] = theta[i];
					// values is shared by every eval of this fit and overwritten on each call.
					// theta[n] is truncated to an int to choose the x value.
					return (float)ExpressionFunction.this.evaluate(values, x[(int)theta[n]]);
				}
			};
			// params, the array handed to the fitter, is read back afterwards as the result and
			// converted from float to double.
			new NonLinearFitter(new float[][] {x}, y, null, model, params, deltas).fit(200);
			final double[] result = new double[n];
			for (int i = 0; i < n; i++)
				result[i] = params[i];
			return result;
		}

		@Override
		public String getFunctionName()
		{
			return this.expression;
		}

		@Override
		public String[] getVarNames()
		{
			return this.varNames;
		}

		@Override
		public String[] getVarUnits()
		{
			// Fit variables have no units, so each gets an empty string.
			final String[] units = new String[this.varNames.length];
			java.util.Arrays.fill(units, "");
			return units;
		}

		@Override
		public String getIndependentVariableName()
		{
			return this.independentName;
		}

		@Override
		public boolean canGetIndependentVariableValueFromImage()
		{
			// Values are never read from image headers, and getIndependentVariableValue returns
			// null to match.
			return false;
		}

		@Override
		public Float getIndependentVariableValue(final ReadableImage image, final int slice)
		{
			return null;
		}
	}
}
