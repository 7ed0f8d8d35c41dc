package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.UIScaling;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * A button to shrink or expand the main control panel or the ROI panel.
 * It is a toggle button with a varying icon.
 */
class MinimiseButton extends JToggleButton
{
	/**
	 * The control panel that this button controls (hides part of).
	 * This is used if the button controls the main control panel.
	 * It is null if the button controls the ROI panel.
	 */
	ControlPanel controlPanel = null;

	/**
	 * The ROI dialog that this button controls (hides part of).
	 * This is used if the button controls the ROI panel.
	 * It is null if the button controls the main control panel.
	 */
	ROIToolkitDialog roiDialog = null;

	/**
	 * Assigned by the public constructors only after the private constructor has returned.
	 */
	private String expandTip;
	private String shrinkTip;

	/**
	 * Constructor for button that controls the main control panel.
	 *
	 * @param p the control panel to control.
	 */
	MinimiseButton(final ControlPanel p)
	{
		// 0 selects the control panel icons; the target panel and tips are set afterwards.
		this(0);
		this.controlPanel = p;
		expandTip = "Click to expand the control panel";
		shrinkTip = "Click to shrink the control panel";
		addActionListener(
			new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					// Selected means minimised; the selected icon and the expand tooltip then
					// apply.
					controlPanel.setMinimised(isSelected());
					updateTooltip();
				}
			});

	} // constructor


	/**
	 * Constructor for button that controls the ROI dialog.
	 *
	 * @param d the ROI dialog to control.
	 */
	MinimiseButton(final ROIToolkitDialog d)
	{
		// invoke private constructor
		this(1);
		// The ROI dialog icons were chosen by the private constructor; only the target and tips
		// are set here.
		this.roiDialog = d;
		expandTip = "Click to expand the ROI panel";
		shrinkTip = "Click to shrink the ROI panel";
		addActionListener(
			new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					roiDialog.setMinimised(isSelected());
					updateTooltip();
				}
			});

	} // constructor


	/**
	 * Private constructor for button that controls a displayed panel.
	 * Public constructors should invoke this constructor, and then
	 * set the button to control its target panel.
	 *
	 * @param displayPanel the type of panel to control (0 for the control panel, 1 for the ROI panel)
	 */
	private MinimiseButton(final int displayPanel)
	{
		// Any value other than 0 selects the ROI icons. The icons are static fields, so they are
		// built before any instance is constructed.
		super(UIScaling.scaleImage(displayPanel == 0 ?
								   controlExpandIcon : roiExpandIcon), false);
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setSelectedIcon(UIScaling.scaleImage(
			displayPanel == 0 ?
			controlShrinkIcon : roiShrinkIcon));
		this.updateTooltip();

	} // private constructor


	// override setSelected so that we can update the tooltip
	public void setSelected(final boolean b)
	{
		// Calling setSelected from code fires no action event, so it changes only the button state
		// and tooltip, not the panel being controlled.
		super.setSelected(b);
		updateTooltip();
	}


	/**
	 * Update the tooltip.
	 */
	final void updateTooltip()
	{
		// The tooltip names what a click would do: expand while selected, shrink otherwise.
		if (isSelected())
			setToolTipText(expandTip);
		else
			setToolTipText(shrinkTip);

	} // updateTooltip()


	/**
	 * Bitmap for the control panel expand icon.
	 */
	private final static ImageIcon controlExpandIcon = new ImageIcon(
		Toolkit.getDefaultToolkit().createImage(
			new byte[]{71, 73, 70, 56, 55, 97, 7, 0, 10, 0, -95, 3, 0, 0, 0, 0, 102, 102, -103, -52, -52, -52, -1, -1,
				-1, 44, 0, 0, 0, 0, 7, 0, 10, 0, 0, 2, 17, -108, 111, -128, 25, 11, -47, -50, -125, 18, -122, -63, 110,
				-59, -110, 47, 84, 0, 0, 59}));

	/**
	 * Bitmap for the control panel shrink icon.
	 */
	private final static ImageIcon controlShrinkIcon = new ImageIcon(
		Toolkit.getDefaultToolkit().createImage(
			new byte[]{71, 73, 70, 56, 55, 97, 7, 0, 11, 0, -95, 3, 0, 0, 0, 0, 102, 102, -103, -52, -52, -52, -1, -1,
				-1, 44, 0, 0, 0, 0, 7, 0, 11, 0, 0, 2, 19, -108, -113, 2, 9, 49, -41, -100, -119, 82, -123, -5, -52,
				-83, -102, -21, -116, -128, 73, 1, 0, 59}));

	/**
	 * Bitmap for the ROI dialog expand icon.
	 */
	private final static ImageIcon roiExpandIcon = new ImageIcon(
		Toolkit.getDefaultToolkit().createImage(
			new byte[]{71, 73, 70, 56, 55, 97, 10, 0, 7, 0, -95, 3, 0, 0, 0, 0, 102, 102, -103, -52, -52, -52, -1, -1,
				-1, 44, 0, 0, 0, 0, 10, 0, 7, 0, 0, 2, 15, -108, -113, 57, 121, 17, -101, -100, -125, 70, 74, 8, -78,
				-50, 44, 21, 0, 59}));

	/**
	 * Bitmap for the ROI panel shrink icon.
	 */
	private final static ImageIcon roiShrinkIcon = new ImageIcon(
		Toolkit.getDefaultToolkit().createImage(
			new byte[]{71, 73, 70, 56, 55, 97, 11, 0, 7, 0, -95, 3, 0, 0, 0, 0, 102, 102, -103, -52, -52, -52, -1, -1,
				-1, 44, 0, 0, 0, 0, 11, 0, 7, 0, 0, 2, 17, -108, -113, 55, -53, 107, 16, -94, 12, 8, -50, 36, 44, -59,
				25, -16, 47, 20, 0, 59}));

} // class MinimiseButton
