/*
 * Looks up ROI calculation plug-ins outside any window. Each lookup builds a fresh PluginLoader on
 * NODE_PATH, with no parent frame, and reloads the plug-in list. getCalculationClass then picks
 * one class by name.
 */
package com.velsavia.apps.active;

import com.velsavia.plugin.PluginLoader;
import com.velsavia.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.Option;

/**
 * The ROI calculations known to ROI propagation: the calculation plug-ins imported through the plug-in
 * menu of the ROI propagation window.
 */
final class ROICalculationRegistry
{
	/** The preferences node of the calculation plug-ins. */
	static final String NODE_PATH = "/com/velsavia/apps/active";

	/** The command-line option naming the calculation to perform on the propagated ROIs. */
	static final Option calculationOption = new Option("calc", "calculation", true,
		"Perform this calculation (the name of an imported ROI calculation plug-in) on the propagated ROIs.");

	private ROICalculationRegistry()
	{
	}

	/**
	 * Gets the calculation classes.
	 *
	 * @return the classes of the imported calculation plug-ins.
	 */
	static List<Class<?>> getCalculationClasses()
	{
		// Nothing is cached here, so a plug-in imported in the meantime is found on the next call.
		// The copy widens the element type to Class<?>.
		return new ArrayList<Class<?>>(new PluginLoader<>(SelectableROICalculation.class, null, NODE_PATH).loadPlugins(true));
	}

	/**
	 * Finds a calculation class by its name.
	 *
	 * @param name the class's simple or fully-qualified name.
	 * @return the class.
	 * @throws InvalidArgumentException if there is no calculation of that name.
	 */
	static Class<?> getCalculationClass(final String name) throws InvalidArgumentException
	{
		// Either name form matches. When two plug-ins share a simple name, the first one in the
		// loader's order wins, and a fully-qualified name is the only way to reach the other.
		for (Class<?> c : getCalculationClasses())
			if (c.getSimpleName().equals(name) || c.getName().equals(name))
				return c;
		// Reached when the list is empty as well as when no name matches.
		throw new InvalidArgumentException("no ROI calculation called " + name);
	}
}
