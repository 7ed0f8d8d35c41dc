package com.velsavia.image;

import com.velsavia.apps.convert.ConverterSettings;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel to display the details of an opened image.
 * This panel has a single <code>setScanDetails()</code> public method which sets the details of a scan:
 * name, ID, series, description, number of slices.
 */
public class ScanDetailsPanel extends JPanel
{
  /**
   * Width of the icon in ConverterSettings.
   */
  private static final int ICON_WIDTH = ConverterSettings.icon.getIconWidth();

  private final JLabel nameLabel = new JLabel();
  private final JLabel idLabel = new JLabel();
  private final JLabel seriesLabel = new JLabel();
  private final JLabel descriptionLabel = new JLabel();
  private final JLabel nSlicesLabel = new JLabel();

  /**
   * While this is null, the preferred size comes from the layout.
   */
  private Dimension preferredSize = null;

  /**
   * Constructor.
   *
   * If singlePanel is true, the series details are placed in the same row as the name and ID;
   * otherwise they are placed in a second row.
   *
   * @param singlePanel flag indicating a single-row layout.
   */
  public ScanDetailsPanel(boolean singlePanel)
  {
    super();
    // JLabels are not opaque by default, so each one is made opaque for its white background to be
    // painted. This keeps the whole panel uniformly white.
    this.setOpaque(true);
    this.setBackground(Color.WHITE);
    this.nameLabel.setOpaque(true);
    this.nameLabel.setBackground(Color.WHITE);
    this.idLabel.setOpaque(true);
    this.idLabel.setBackground(Color.WHITE);
    this.seriesLabel.setOpaque(true);
    this.seriesLabel.setBackground(Color.WHITE);
    this.descriptionLabel.setOpaque(true);
    this.descriptionLabel.setBackground(Color.WHITE);
    this.nSlicesLabel.setOpaque(true);
    this.nSlicesLabel.setBackground(Color.WHITE);
    this.setLayout(new GridBagLayout());

    JPanel detailsPanel = new JPanel();
    detailsPanel.setOpaque(true);
    detailsPanel.setBackground(Color.WHITE);
    detailsPanel.setLayout(new GridBagLayout());
    // A RELATIVE column places each component to the right of the previous one in row 0. The icon
    // comes first, then the name and the ID.
    GridBagConstrainer.constrain(detailsPanel,
            new JLabel(ConverterSettings.icon),
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.CENTER,
            0.0, 0.0,
            0, 0, 0, 2);
    GridBagConstrainer.constrain(detailsPanel,
            this.nameLabel,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 2, 0, 0);
    JLabel idTitleLabel = new JLabel("ID:");
    idTitleLabel.setForeground(Color.blue);
    GridBagConstrainer.constrain(detailsPanel,
            idTitleLabel,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 2, 0, 0);
    GridBagConstrainer.constrain(detailsPanel,
            this.idLabel,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 2, 0, 0);

    /*
     * For the single panel, the series, series description and number of slices go into the same row
     * as the name and ID. Otherwise they go into a separate panel, ending with a filler.
     */
    JPanel seriesPanel = null;
    // This label is created before the branch because both layouts use it.
    JLabel seriesTitleLabel = new JLabel("Ser:");
    seriesTitleLabel.setForeground(Color.blue);
    if (singlePanel)
    {
      // Adding ICON_WIDTH to the spacing sets the series label off by the icon's width. In the
      // two-row layout this lines it up under the name, which follows the icon.
      GridBagConstrainer.constrain(detailsPanel,
              seriesTitleLabel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              0, 2 + ICON_WIDTH, 0, 0);
      GridBagConstrainer.constrain(detailsPanel,
              this.seriesLabel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 2, 0, 0);
      GridBagConstrainer.constrain(detailsPanel,
              this.descriptionLabel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 5, 0, 0);
      GridBagConstrainer.constrain(detailsPanel,
              this.nSlicesLabel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 5, 0, 0);
    }
    else
    {
      seriesPanel = new JPanel();
      seriesPanel.setOpaque(true);
      seriesPanel.setBackground(Color.WHITE);
      seriesPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(seriesPanel,
              seriesTitleLabel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              0, 2 + ICON_WIDTH, 0, 0);
      GridBagConstrainer.constrain(seriesPanel,
              this.seriesLabel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 2, 0, 0);
      GridBagConstrainer.constrain(seriesPanel,
              this.descriptionLabel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 5, 0, 0);
      GridBagConstrainer.constrain(seriesPanel,
              this.nSlicesLabel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 5, 0, 0);
      // This filler takes a share of the spare width, so the series labels sit at the left.
      JPanel seriesSpacerPanel = new JPanel();
      seriesSpacerPanel.setOpaque(true);
      seriesSpacerPanel.setBackground(Color.WHITE);
      GridBagConstrainer.constrain(seriesPanel,
              seriesSpacerPanel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.EAST,
              1.0, 0.0,
              0, 0, 0, 0);
    }
    // This filler takes a share of the spare width in the first row, so the name and ID sit at the
    // left.
    JPanel spacerPanel = new JPanel();
    spacerPanel.setOpaque(true);
    spacerPanel.setBackground(Color.WHITE);
    GridBagConstrainer.constrain(detailsPanel,
            spacerPanel,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.EAST,
            1.0, 0.0,
            0, 0, 0, 0);

    GridBagConstrainer.constrain(this,
            detailsPanel,
            0, 0, 1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 2);

    // seriesPanel is null in the single-row layout, so it is added only as a second row for the
    // two-row layout.
    if (!singlePanel)
      GridBagConstrainer.constrain(this,
              seriesPanel,
              0, 1, 1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 2);
  } // ScanDetailsPanel

  /**
   * Sets the preferred size of this panel.
   */
  @Override
  public void setPreferredSize(Dimension preferredSize)
  {
    // The value is kept here rather than passed to the superclass; passing null restores the
    // layout's own size.
    this.preferredSize = preferredSize;
  } // setPreferredSize()

  /**
   * Gets the preferred size of this panel.
   */
  @Override
  public Dimension getPreferredSize()
  {
    if (this.preferredSize != null)
      return this.preferredSize;
    else
      return super.getPreferredSize();
  } // getPreferredSize

  /**
   * Sets the scan details of this panel.
   *
   * @param image the image object to get the scan details from
   */
  public void setScanDetails(ReadableImage image)
  {
    // set the patient name
    String patientName = image.getPatientName();
    // Each missing header value is shown with a placeholder, so the labels never keep stale text
    // from an earlier image.
    if (patientName != null)
      this.nameLabel.setText(patientName);
    else
      this.nameLabel.setText("Unknown Name");

    // set the patient ID
    String patientID = image.getPatientID();
    if (patientID != null)
      this.idLabel.setText(patientID);
    else
      this.idLabel.setText("Unknown ID");

    // set the series number
    Integer seriesNumber = image.getSeriesNumber();
    if (seriesNumber != null)
      this.seriesLabel.setText(Integer.toString(seriesNumber));
    else
      this.seriesLabel.setText("??");

    // set the description of the scan
    String description = image.getSeriesDescription();
    if (description != null)
      this.descriptionLabel.setText(description);
    else
      this.descriptionLabel.setText("Unknown Scan");

    // set the number of slices
    int nSlices = image.getTotalNSlices();
    // The singular form is used only for exactly one slice; zero uses the plural.
    if (nSlices == 1)
      this.nSlicesLabel.setText("1 slice");
    else
      this.nSlicesLabel.setText(Integer.toString(nSlices) + " slices");
  } // setScanDetails()

} // class ScanDetailsPanel
