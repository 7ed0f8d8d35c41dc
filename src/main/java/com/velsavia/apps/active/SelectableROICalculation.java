package com.velsavia.apps.active;

/**
 * A ROI calculation that can be chosen in the ROI propagation window: a plug-in class with a public
 * constructor without arguments, imported through the window's plug-in menu.
 */
public abstract class SelectableROICalculation extends ROICalculation
{
}
