package com.velsavia.dynamic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

/**
 * Action listener for toggling the enable+disable status of child components.
 */
class OrderChangedListener implements ActionListener
{
  /**
   * The panel to which the radio buttons and checkbox belong.
   */
  final SliceOrderPanel panel;

  /**
   * The slice order panel whose child components must be enabled.
   */
  private final SliceOrderPanel sliceOrderPanel;

  /**
   * Constructor for OrderChangedListener.
   *
   * @param panel           the panel to which the radio buttons and checkbox belong.
   * @param sliceOrderPanel the slice order panel whose child components must be enabled.
   */
  OrderChangedListener(final SliceOrderPanel panel,
                       final SliceOrderPanel sliceOrderPanel)
  {
    this.panel = panel;
    this.sliceOrderPanel = sliceOrderPanel;
  } // constructor

  @Override
  public void actionPerformed(final ActionEvent e)
  {
    final Preferences dynamicPrefs = Preferences.userRoot().node(this.panel.preferencesNodeName);

    // The order controls are usable only while correction is selected. This mirrors the initial
    // state set in the SliceOrderPanel constructor.
    final boolean selected = this.panel.doCorrectionCheckBox.isSelected();

    this.panel.ascendingButton.setEnabled(selected);
    this.panel.descendingButton.setEnabled(selected);
    this.panel.interleavedCheckBox.setEnabled(selected);

    // set the preferences
    dynamicPrefs.putBoolean("sliceDelayCorrection", selected);
    dynamicPrefs.putBoolean("sliceOrderAscending", this.sliceOrderPanel.ascendingButton.isSelected());
    dynamicPrefs.putBoolean("sliceOrderInterleaved", this.sliceOrderPanel.interleavedCheckBox.isSelected());

    // pass on the "action performed" to the action listeners
    for (final ActionListener actionListener : this.sliceOrderPanel.actionListeners)
    {
      // The original event is passed on unchanged, so its source is the control that was clicked,
      // not the panel.
      actionListener.actionPerformed(e);
    } // for

  } // actionPerformed() method

} // OrderChangedListener class
