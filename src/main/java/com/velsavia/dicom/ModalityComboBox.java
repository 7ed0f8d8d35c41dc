package com.velsavia.dicom;

import javax.swing.JComboBox;

/**
 * A combo box to select the storable image atlas modality.
 *
 */
public class ModalityComboBox extends JComboBox<String>
{
  /**
   * Constructor for a combo box with an optional 'Any' option.
   *
   * @param includeAny if true, include an 'Any' option
   */
  public ModalityComboBox(boolean includeAny)
  {
    // Items are descriptions in the storable priority order, with "Any" first when requested.
    super(includeAny ? Modality.selectableNames : Modality.storableNames);
    this.setToolTipText("Select the default modality");
  }

  /**
   * Gets the currently selected Modality.
   *
   * @return the currently selected Modality, or null if 'Any' is selected.
   */
  public Modality getSelectedModality()
  {
    String selectedModality = (String)this.getSelectedItem();
    // Must equal the "Any" label used in Modality.
    if (selectedModality.equals("Any"))
      return null;

    // Searches every constant, not only the storable ones; the first description match wins.
    for (Modality dt : Modality.values()) // check all modalities
    {
      if (selectedModality.equals(dt.description))
        return dt;
    }

    return null;
  }

  /**
   * Selects the Modality stored in the Preferences.
   */
  void selectStoredModality()
  {
    Modality modality = Modality.loadStoredModality();
    // A non-editable combo box ignores an item not in its list, so a stored modality missing from
    // it leaves the selection unchanged.
    this.setSelectedItem(modality.description);
  }

  /**
   * Selects the default Modality.
   */
  void selectDefaultModality()
  {
    this.setSelectedItem(Modality.defaultModality.description);
  }

  /**
   * Stores the currently selected Modality as the default.
   */
  void saveSelectedModality()
  {
    Modality selectedModality = this.getSelectedModality();
    if (selectedModality != null)
      Modality.storeModality(selectedModality);
  }

}
