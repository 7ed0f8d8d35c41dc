/*
 * Builds an option pane that asks the user for missing patient details. The constructor fills the
 * fields from whatever values it is given, lays out a labelled panel for each detail, and sets the
 * panels as the pane's message. The getters read the fields' current contents, so the values
 * reflect whatever the user has edited. The patient name is split at a caret into family and given
 * parts on the way in, and joined with a caret again on the way out.
 */
package com.velsavia.dicom;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog for obtaining missing patient information from the user.
 *
 */
class PatientDetailsDialog extends JOptionPane
{
  /**
   * The family and given name fields hold the two parts of a caret-separated name, so a name
   * passes through this dialog unchanged in form.
   */
  private final JTextField familyNameField = new JTextField(10);

  private final JTextField givenNameField = new JTextField(10);

  private final JTextField patientIdField = new JTextField(10);

  private final TimePointInfo sexSelector = new TimePointInfo(); // panel for selecting the patient's sex

  private final DateField birthDateField = new DateField();

  PatientDetailsDialog(String patientName,
                       String patientID,
                       PatientSex patientSex,
                       Date birthDate)
  {
    super("Some patient details cannot be determined: ",
          JOptionPane.QUESTION_MESSAGE,
          JOptionPane.OK_CANCEL_OPTION);

    if (patientName != null)
    {
      patientName = patientName.trim();
      // The name is split at the first caret only. For example, "SMITH^JOHN^A" gives a family name
      // of "SMITH" and a given name of "JOHN^A". With no caret, the whole trimmed string goes into
      // the family name and the given name stays empty.
      int deli = patientName.indexOf("^");
      if (deli < 0)
        this.familyNameField.setText(patientName);
      else
      {
        this.familyNameField.setText(patientName.substring(0, deli));
        this.givenNameField.setText(patientName.substring(deli + 1, patientName.length()));
      }
    }
    // A null argument leaves its field at its initial empty or default state, so the user sees a
    // blank to fill in.
    if (patientID != null)
    {
      patientID = patientID.trim();
      this.patientIdField.setText(patientID);
    }
    if (patientSex != null)
      this.sexSelector.setPatientSex(patientSex);
    if (birthDate != null)
      this.birthDateField.setDate(birthDate);
    // Each panel holds one row, row 0, with x RELATIVE, so each label is placed to the left of its
    // field. A field has weightx 1.0, so it takes any extra width, while a label has weight 0.0
    // and keeps its natural size.
    JPanel namePanel = new JPanel();
    namePanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(namePanel,
                                 new JLabel("Family name (required)"),
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.EAST,
                                 0.0, 0.0,
                                 0, 4, 0, 2);
    GridBagConstrainer.constrain(namePanel,
                                 this.familyNameField,
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
                                 1.0, 0.0,
                                 0, 0, 0, 2);
    GridBagConstrainer.constrain(namePanel,
                                 new JLabel("Given name"),
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.EAST,
                                 0.0, 0.0,
                                 0, 4, 0, 2);
    GridBagConstrainer.constrain(namePanel,
                                 this.givenNameField,
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
                                 1.0, 0.0,
                                 0, 0, 0, 2);
    JPanel patientIdPanel = new JPanel();
    patientIdPanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(patientIdPanel,
                                 new JLabel("Patient ID (required)"),
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.EAST,
                                 0.0, 0.0,
                                 0, 4, 0, 2);
    GridBagConstrainer.constrain(patientIdPanel,
                                 this.patientIdField,
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
                                 1.0, 0.0,
                                 0, 0, 0, 2);
    JPanel birthDatePanel = new JPanel();
    birthDatePanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(birthDatePanel,
                                 new JLabel("Birth date (optional)"),
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.EAST,
                                 0.0, 0.0,
                                 0, 4, 0, 2);
    GridBagConstrainer.constrain(birthDatePanel,
                                 this.birthDateField,
                                 GridBagConstraints.RELATIVE, 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
                                 1.0, 0.0,
                                 0, 0, 0, 2);

    // JOptionPane shows the elements of an Object[] message stacked vertically in array order. The
    // prompt string comes first, then the name, patient ID, sex and birth date panels.
    Object[] message = new Object[]{"Enter the patient details: ",
                                    namePanel,
                                    patientIdPanel,
                                    this.sexSelector,
                                    birthDatePanel};
    this.setMessage(message);
  }

  public String getPatientName()
  {
    // The caret is always inserted, even when a part is empty. A family name of "SMITH" with an
    // empty given name yields "SMITH^".
    String name = this.familyNameField.getText().trim() + '^' + this.givenNameField.getText().trim();
    // DON'T remove trailing ^
    return name;
  }

  public String getPatientId()
  {
    // This returns an empty string, never null, when the field is blank.
    return this.patientIdField.getText().trim();
  }

  public PatientSex getSex()
  {
    return this.sexSelector.getPatientSex();
  }

  /**
   * Parsing the date is left to the date field, and its InvalidDateException passes straight
   * through to the caller.
   */
  public Date getBirthDate() throws InvalidDateException
  {
    return this.birthDateField.getDate();
  }
}
