package com.velsavia.dynamic;

import com.velsavia.image.ColourMapping;

import org.apache.commons.cli.Option;

/**
 * A selectable dynamic model on the command line.
 */
public abstract class SelectableDynamicModel implements DynamicModel
{

  /**
   * Get the name of the option for the SelectableDynamicModel.
   *
   * @return the name of the option.
   */
  static String getOptionName()
  {
    // Static methods are not polymorphic. Each subclass must declare its own static method with
    // this signature, and callers must name that subclass. Reaching the base version throws
    // InternalError.
    throw new InternalError("getOptionName() must be overridden");
  }

  /**
   * Get the options associated with the SelectableDynamicModel.
   *
   * @return the options.
   */
  static Option[] getModelOptions()
  {
    throw new InternalError("getModelOptions() method must be overridden");
  }

  /**
   * Get an instance of the model associated with the SelectableDynamicModel.
   *
   * @return the DynamicModel.
   */
  static DynamicModel getInstance()
  {
    throw new InternalError("getInstance() method must be overridden");
  }

  /**
   * Gets the ColourMappings to display correlate values with. The length of the result must be the same
   * as the value returned by <code>getVarNames()</code>.
   * <p/>
   * This implementation returns an array of <code>null</code> mappings, which should be overridden if required.
   *
   * @return the colour mappings to display correlate values with.
   * @see #getVarNames()
   */
  @Override
  public ColourMapping[] getVarColourMappings()
  {
    // Java initialises every element to null. Only the length matters: it must equal the number of
    // variable names.
    return new ColourMapping[this.getVarNames().length];
  }

  /**
   * Get a panel for specifying the model in the GUI.
   * The <code>DynamicModel.SpecifierPanel</code> is the <code>JPanel</code> from which
   * the model will be specified.
   *
   * @param dynamicFrame      the parent DynamicFrame.
   * @param preferencesNodeName name of preferences node for this dynamic script.
   * @return a <code>DynamicModel.SpecifierPanel</code> for specifying the model in the GUI.
   */
  public abstract DynamicModel.SpecifierPanel getSpecifierPanel(final AbstractDynamicFrame dynamicFrame,
                                                                final String preferencesNodeName);

} // SelectableDynamicModel class
