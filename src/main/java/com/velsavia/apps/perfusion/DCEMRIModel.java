/*
 * Base class for the DCE-MRI models, which are all found by reflection over MODEL_CLASSES. The
 * newInstance(String) method builds each class in turn with its no-argument constructor until one
 * reports the requested specifier, and printAvailableModels lists the models the same way. Each
 * listed class therefore needs a no-argument constructor and its own specifier. The list order is
 * also the order of DceMriFrame's model box, which maps the selected index back to a class.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.util.InvalidArgumentException;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.Option;

/**
 * The base of the models of DCE-MRI: each fits a tissue concentration curve given the arterial input function,
 * and is chosen on the command line by its option specifier.
 */
public abstract class DCEMRIModel extends AbstractDynamicContrastModel
{
	/** The model used when none is chosen. */
	public static final Class<? extends DCEMRIModel> DEFAULT_MODEL_CLASS = ToftsModel.class;

	/** The models that may be chosen. */
	static final List<Class<? extends DCEMRIModel>> MODEL_CLASSES =
		Arrays.asList(ToftsModel.class, OneCmptModel.class, FermiModel.class, IAUCModel.class);

	/** The option that chooses the model. */
	public static final Option MODEL_OPTION = new Option("m", "model", true,
		"Set the DCE-MRI model by its specifier: t (Tofts, the default), o (one compartment), f (Fermi) or i (iAUC).");

	/**
	 * @param modelName        the name of the model.
	 * @param modelDescription a description of the model.
	 * @param varNames         the names of the fitted variables.
	 * @param varUnits         the units of the fitted variables.
	 */
	protected DCEMRIModel(final String modelName, final String modelDescription, final String[] varNames,
						  final String[] varUnits)
	{
		super(modelName, modelDescription, varNames, varUnits);
	}

	/**
	 * @return the specifier that chooses this model on the command line.
	 */
	public abstract String getOptionSpecifier();

	/**
	 * Every class in the list is expected to be constructible, so a reflection failure is raised
	 * as an InternalError rather than a checked exception.
	 */
	private static DCEMRIModel newInstance(final Class<? extends DCEMRIModel> modelClass)
	{
		try
		{
			return modelClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * @param specifier a model's option specifier.
	 * @return a new instance of that model.
	 * @throws InvalidArgumentException if no model has that specifier.
	 */
	public static DCEMRIModel newInstance(final String specifier) throws InvalidArgumentException
	{
		// A fresh instance is built for each candidate just to read its specifier. The first match
		// in list order is returned, so a duplicated specifier always selects the earlier class.
		for (Class<? extends DCEMRIModel> c : MODEL_CLASSES)
		{
			final DCEMRIModel model = newInstance(c);
			if (model.getOptionSpecifier().equals(specifier))
				return model;
		}
		// Reached when no model has the specifier; a null specifier also ends here, because
		// equals(null) is false.
		throw new InvalidArgumentException("unknown DCE-MRI model: " + specifier);
	}

	/**
	 * Prints the models that may be chosen, with their specifiers.
	 *
	 * @param out      where to print.
	 * @param progName the name of the program.
	 */
	public static void printAvailableModels(final PrintStream out, final String progName)
	{
		out.println(progName + ": the available models are:");
		for (Class<? extends DCEMRIModel> c : MODEL_CLASSES)
		{
			final DCEMRIModel model = newInstance(c);
			out.println("  " + model.getOptionSpecifier() + ": " + model.getModelDescription());
		}
	}
}
