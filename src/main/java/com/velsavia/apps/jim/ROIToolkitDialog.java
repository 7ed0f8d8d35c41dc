/*
 * Builds the ROI toolkit window of a MainDisplayFrame and hands almost every action to that frame.
 * The constructor lays out three button panels (draw, edit and ROIs), an options grid, a
 * statistics area and three status lines, and registers a key listener for shortcut keys through
 * the frame. The frame reads the options back through the many getters and pushes state in through
 * setEditState, setImage, setROIStats, setIntensityProfile and the message setters. Edits and
 * painted pixels are kept on an undo stack, latest last; undo removes one entry and gives it to
 * the frame. Buttons made by addButton check for a loaded image first and report it when there is
 * none.
 */
package com.velsavia.apps.jim;

import javax.swing.JDialog;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ContourMode;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.ROIEditAction;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.util.LocaleIndependentFormats;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeSet;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.Beep;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.List;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The ROI Toolkit of a main display frame: the tools that draw each kind of ROI with the mouse,
 * the edit operations on the selected ROIs, undo, the ROI statistics and line profile, the
 * saving and loading of ROI files, and the ROI totals.
 */
public class ROIToolkitDialog extends JDialog
{
	/**
	 * The frame whose ROIs the toolkit works on.
	 */
	final MainDisplayFrame frame;

	/**
	 * The frame whose ROIs the toolkit works on.
	 */
	final MainDisplayFrame displayFrame;

	/**
	 * The ROI drawing tools, and the other tool (painting pixels).
	 */
	private final ButtonGroup toolGroup = new ButtonGroup();
	/**
	 * This button is never added to a panel; selecting it inside toolGroup is how the code turns
	 * every visible tool off, because a ButtonGroup lets a button go off only when another one
	 * comes on.
	 */
	private final JToggleButton noToolButton = new JToggleButton();
	/**
	 * isEditMode treats this button's selection as painting the image rather than working on ROIs.
	 */
	final JToggleButton otherToolButton = new JToggleButton("Paint");
	/**
	 * Kept as a field, unlike the other ROI tools, because isContourSelected reads it.
	 */
	private final JToggleButton contourButton = new JToggleButton("Contour");

	/**
	 * The edit buttons that the frame presses or enables.
	 */
	final JButton editButton = new JButton("Edit Outline");
	/**
	 * These are visible in the package so the frame can press or enable them;
	 * setROIOperationsEnabled switches the edit and smooth buttons together with the operation
	 * buttons.
	 */
	final JButton smoothButton = new JButton("Smooth");
	final JButton undoMaskButton = new JButton("Undo Mask");
	private final JButton undoButton = new JButton("Undo");
	/**
	 * Filled only by addOperation; setROIOperationsEnabled turns every entry on or off together.
	 */
	private final List<JButton> roiOperationButtons = new ArrayList<JButton>();

	/**
	 * The statistics: the toggle that turns them on, the table, and the values shown.
	 */
	final JToggleButton statsToggle = new JToggleButton("Stats");
	final StatsPanel statsPanel = new StatsPanel();
	/**
	 * setROIStats asks these options which lines to write.
	 */
	final StatsOptions statsOptions = new StatsOptions();

	/**
	 * The dialog of the intensity profile of a line ROI, null until the Line Profile button opens it.
	 */
	ROILineProfileDialog intensityProfilePanel = null;

	/**
	 * The amount an outline is smoothed by.
	 */
	double smoothingFactor = 0.5;

	/**
	 * The options of new ROIs and of the edits.
	 */
	private final JComboBox<Integer> colourBox = new JComboBox<Integer>(new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
	/**
	 * The colour box above offers the Integers 0 to 8, the same digits the key listener accepts as
	 * colour keys.
	 */
	private final JCheckBox filledBox = new JCheckBox("Filled", true);
	private final JCheckBox snapBox = new JCheckBox("Snap to pixels");
	private final JCheckBox allSlicesBox = new JCheckBox("All slices");
	private final JCheckBox addToSelectionBox = new JCheckBox("Add to selection");
	private final JCheckBox keepSelectionBox = new JCheckBox("Keep selection");
	private final JCheckBox interpolateBox = new JCheckBox("Interpolate outlines");
	private final JCheckBox preserveBox = new JCheckBox("Preserve intensity");
	/**
	 * The spinner models bound each value: line width 1 to 50 starting at 1, brush and erase sizes
	 * 1 to 100 starting at 5. The getters' Integer casts read these models.
	 */
	private final SpinnerNumberModel lineWidthModel = new SpinnerNumberModel(1, 1, 50, 1);
	private final SpinnerNumberModel brushSizeModel = new SpinnerNumberModel(5, 1, 100, 1);
	private final SpinnerNumberModel eraseSizeModel = new SpinnerNumberModel(5, 1, 100, 1);
	/**
	 * Read through parse, so text that is not a number gives a paint value of 0.0; setPickedValue
	 * overwrites it with a picked pixel value.
	 */
	private final JTextField paintValueField = new JTextField("0", 6);

	/**
	 * The contour options.
	 */
	private final JComboBox<ContourMode> contourModeBox = new JComboBox<ContourMode>(ContourMode.values());
	/**
	 * Contour width runs from 1 to 50 starting at 3, and smoothness runs from 0 to 20 starting at
	 * 1.
	 */
	private final SpinnerNumberModel contourWidthModel = new SpinnerNumberModel(3, 1, 50, 1);
	private final SpinnerNumberModel contourSmoothnessModel = new SpinnerNumberModel(1, 0, 20, 1);
	/**
	 * The contour fields are parsed on every read: text that is not a number gives 0 for min, max
	 * and delta, and 1 for step.
	 */
	private final JTextField contourMinField = new JTextField("0", 6);
	private final JTextField contourMaxField = new JTextField("0", 6);
	private final JTextField contourStepField = new JTextField("1", 6);
	private final JTextField contourDeltaField = new JTextField("0", 6);
	private final JCheckBox contourClosedBox = new JCheckBox("Closed", true);
	/**
	 * Labelled Preview; isContourPersistent reports its state.
	 */
	private final JCheckBox contourPersistentBox = new JCheckBox("Preview");

	/**
	 * The status line, the ROI file and the detail of the ROI under the mouse.
	 */
	private final JLabel statusLabel = new JLabel(" ");
	private final JLabel detailLabel = new JLabel(" ");
	/**
	 * Set by setRoiFile after a save, and cleared by clearROIs.
	 */
	private final JLabel roiFileLabel = new JLabel(" ");

	/**
	 * The panel of the options that minimising hides.
	 */
	private final JPanel optionsPanel = new JPanel(new GridLayout(0, 2));

	/**
	 * The edits that can be undone, the latest last.
	 */
	private final LinkedList<UndoableAction> undoStack = new LinkedList<UndoableAction>();

	/**
	 * The file chooser of the ROI files.
	 */
	private JFileChooser roiChooser = null;

	/**
	 * Creates the ROI Toolkit of a frame.
	 *
	 * @param frame the frame.
	 */
	ROIToolkitDialog(final MainDisplayFrame frame)
	{
		super(frame, "ROI Toolkit" + frame.getTitleSuffix());
		this.frame = frame;
		// Both fields hold the same frame.
		this.displayFrame = frame;

		// the drawing tools
		final JPanel tools = new JPanel(new GridLayout(0, 4));
		// Tools are laid out four to a row.
		tools.setBorder(new TitledBorder("Draw"));
		// The hidden button joins the group first so that selecting it later can clear every tool.
		this.toolGroup.add(this.noToolButton);
		this.addTool(tools, "Irregular", IrregularROI.class);
		this.addTool(tools, "Spline", SplineROI.class);
		this.addTool(tools, "Open Spline", OpenSplineROI.class);
		this.addTool(tools, "Line", LineROI.class);
		this.addTool(tools, "Curved Line", CurvedLineROI.class);
		this.addTool(tools, "Marker", Marker.class);
		this.addTool(tools, "Text", Text.class);
		// The contour tool shares the ROI tool listener but is built by hand so that the field
		// above refers to it.
		this.contourButton.addActionListener(this.toolListener(ContourROI.class));
		this.toolGroup.add(this.contourButton);
		tools.add(this.contourButton);
		this.otherToolButton.setToolTipText("Paint pixels of the image");
		// Unlike the ROI tools, this listener does not check for a loaded image.
		this.otherToolButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				if (ROIToolkitDialog.this.otherToolButton.isSelected())
					ROIToolkitDialog.this.frame.startPainting();
				else
					ROIToolkitDialog.this.frame.cancelROIAction();
			}
		});
		this.toolGroup.add(this.otherToolButton);
		tools.add(this.otherToolButton);

		// the edits
		final JPanel edits = new JPanel(new GridLayout(0, 4));
		edits.setBorder(new TitledBorder("Edit"));
		// Buttons added through addOperation are switched off together while statistics are on.
		// The lambdas use the constructor's frame parameter, the same object as this.frame.
		this.addOperation(edits, "Cut", () -> frame.cutROIs());
		this.addOperation(edits, "Copy", () -> frame.copyROIs());
		this.addOperation(edits, "Paste", () -> frame.pasteROIs());
		this.addOperation(edits, "Paste to All", () -> frame.pasteROIsToAllSlices());
		this.addOperation(edits, "Paste to Range", () -> frame.pasteROIsToSliceRange());
		this.addOperation(edits, "Delete", () -> frame.deleteROIs());
		this.addOperation(edits, "Select All", () -> frame.selectAllROIs());
		this.addOperation(edits, "Deselect", () -> frame.deselectAllROIs());
		this.addOperation(edits, "Group", () -> frame.groupSelectedROIs());
		this.addOperation(edits, "Ungroup", () -> frame.ungroupROIs());
		// performROIEdit selects its edit by the name string passed here.
		this.addOperation(edits, "Join", () -> frame.performROIEdit("WaistedJoin"));
		this.addOperation(edits, "Erase", () -> frame.performROIEdit("Erase"));
		this.addOperation(edits, "Make Hollow", () -> frame.performROIEdit("MakeHollow"));
		// The argument picks the direction: 0 flips across, 1 flips down.
		this.addOperation(edits, "Flip Across", () -> frame.flipROIs(0));
		this.addOperation(edits, "Flip Down", () -> frame.flipROIs(1));
		// These four go through addButton, not addOperation, so they are outside
		// roiOperationButtons; setROIOperationsEnabled switches edit and smooth by name and leaves
		// undo mask and undo alone.
		this.addButton(edits, this.editButton, () -> frame.editROIOutlines());
		this.addButton(edits, this.smoothButton, () -> frame.performROIEdit("Smooth Outline"));
		this.addButton(edits, this.undoMaskButton, () -> frame.undoMask());
		// Undo mask and undo start disabled: setEditState enables undo mask when slices are
		// masked, and recordEdit or setUndoPixels enable undo.
		this.undoMaskButton.setEnabled(false);
		this.addButton(edits, this.undoButton, () -> this.undo());
		this.undoButton.setEnabled(false);

		// the files, statistics and totals
		final JPanel files = new JPanel(new GridLayout(0, 4));
		files.setBorder(new TitledBorder("ROIs"));
		// These buttons also go through addButton, so loading, saving, totals, clearing and the
		// line profile all need an image.
		this.addButton(files, new JButton("Load ..."), () -> this.loadROIs());
		this.addButton(files, new JButton("Save ..."), () -> this.saveROIs(false));
		this.addButton(files, new JButton("Totals"), () -> frame.runROITotaliser());
		this.addButton(files, new JButton("Clear"), () -> frame.unloadROIs());
		this.addButton(files, new JButton("Line Profile"), () -> this.showIntensityProfile());
		// The statistics toggle bypasses addButton, so it can be switched with no image loaded.
		this.statsToggle.addActionListener(new ROIToolkitDialog.StatsOnOffActionListener(this));
		files.add(this.statsToggle);

		// the options
		this.optionsPanel.setBorder(new TitledBorder("Options"));
		this.optionsPanel.add(new JLabel("Colour"));
		this.optionsPanel.add(this.colourBox);
		this.optionsPanel.add(this.filledBox);
		this.optionsPanel.add(this.snapBox);
		this.optionsPanel.add(this.allSlicesBox);
		this.optionsPanel.add(this.addToSelectionBox);
		this.optionsPanel.add(this.keepSelectionBox);
		this.optionsPanel.add(this.interpolateBox);
		this.optionsPanel.add(this.preserveBox);
		// The empty label pads the two-column grid so that "Line width" starts a new row.
		this.optionsPanel.add(new JLabel());
		this.optionsPanel.add(new JLabel("Line width"));
		this.optionsPanel.add(new JSpinner(this.lineWidthModel));
		this.optionsPanel.add(new JLabel("Brush size"));
		this.optionsPanel.add(new JSpinner(this.brushSizeModel));
		this.optionsPanel.add(new JLabel("Erase size"));
		this.optionsPanel.add(new JSpinner(this.eraseSizeModel));
		this.optionsPanel.add(new JLabel("Paint value"));
		this.optionsPanel.add(this.paintValueField);
		this.optionsPanel.add(new JLabel("Contour mode"));
		this.optionsPanel.add(this.contourModeBox);
		this.optionsPanel.add(new JLabel("Contour width"));
		this.optionsPanel.add(new JSpinner(this.contourWidthModel));
		this.optionsPanel.add(new JLabel("Contour min, max"));
		final JPanel range = new JPanel(new GridLayout(1, 2));
		range.add(this.contourMinField);
		range.add(this.contourMaxField);
		this.optionsPanel.add(range);
		this.optionsPanel.add(new JLabel("Contour step, delta"));
		final JPanel steps = new JPanel(new GridLayout(1, 2));
		steps.add(this.contourStepField);
		steps.add(this.contourDeltaField);
		this.optionsPanel.add(steps);
		this.optionsPanel.add(new JLabel("Contour smoothness"));
		this.optionsPanel.add(new JSpinner(this.contourSmoothnessModel));
		this.optionsPanel.add(this.contourClosedBox);
		this.optionsPanel.add(this.contourPersistentBox);

		// The file, detail and status lines are stacked one per row at the bottom of the window.
		final JPanel info = new JPanel(new GridLayout(0, 1));
		info.add(this.roiFileLabel);
		info.add(this.detailLabel);
		info.add(this.statusLabel);

		// The draw, edit and ROI panels are stacked one above the other across the top.
		final JPanel top = new JPanel(new GridLayout(0, 1));
		top.add(tools);
		top.add(edits);
		top.add(files);
		final JPanel centre = new JPanel(new BorderLayout());
		centre.add(this.optionsPanel, BorderLayout.NORTH);
		centre.add(this.statsPanel, BorderLayout.CENTER);
		final Container pane = this.getContentPane();
		pane.add(top, BorderLayout.NORTH);
		pane.add(centre, BorderLayout.CENTER);
		pane.add(info, BorderLayout.SOUTH);
		// The key listener is registered through the frame together with this dialog; it handles
		// the escape, colour, slice, overlap and delete shortcuts.
		frame.addImageKeyListener(new ROIToolkitDialog.ROISelectKeyListener(this), this);
		// pack runs after every panel has been added; setMinimised packs again when the options
		// are hidden or shown.
		this.pack();
		this.setLocationRelativeTo(frame);
	}

	/**
	 * Adds the tool of a kind of ROI.
	 */
	private void addTool(final JPanel panel, final String name, final Class<? extends ROI> roiClass)
	{
		final JToggleButton button = new JToggleButton(name);
		button.setToolTipText("Draw " + name.toLowerCase() + " ROIs with the mouse");
		// Each tool joins toolGroup, so choosing one turns off the one that was on before.
		button.addActionListener(this.toolListener(roiClass));
		this.toolGroup.add(button);
		panel.add(button);
	}

	/**
	 * @return a listener that starts drawing a kind of ROI.
	 */
	private ActionListener toolListener(final Class<? extends ROI> roiClass)
	{
		return new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// With no image, selecting the hidden button turns off the button that was just
				// pressed, so no tool stays chosen.
				if (ROIToolkitDialog.this.frame.getViewableImage() == null)
				{
					ROIToolkitDialog.this.setMessage("no image is loaded");
					ROIToolkitDialog.this.noToolButton.setSelected(true);
				}
				else
					ROIToolkitDialog.this.frame.startCreatingROI(roiClass);
			}
		};
	}

	/**
	 * Adds a button that runs an edit on the ROIs; it is disabled while the statistics are on.
	 */
	private void addOperation(final JPanel panel, final String name, final Runnable action)
	{
		final JButton button = new JButton(name);
		this.roiOperationButtons.add(button);
		// The button is added to roiOperationButtons before it is wired and placed, so it is
		// already in the list when its listener is attached.
		this.addButton(panel, button, action);
	}

	/**
	 * Adds a button that runs an action when the frame has an image.
	 */
	private void addButton(final JPanel panel, final JButton button, final Runnable action)
	{
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// The image check runs at click time, so a button is usable as soon as the frame
				// has an image.
				if (ROIToolkitDialog.this.frame.getViewableImage() == null)
					ROIToolkitDialog.this.setMessage("no image is loaded");
				else
					action.run();
			}
		});
		panel.add(button);
	}

	/////////////////////////// the options ///////////////////////

	byte getROIColour()
	{
		// The box is not editable and holds only the Integers 0 to 8, so the cast holds and
		// byteValue gives a colour number from 0 to 8.
		return ((Integer) this.colourBox.getSelectedItem()).byteValue();
	}

	byte getColour()
	{
		return this.getROIColour();
	}

	byte getMarkerShape()
	{
		return this.getROIColour();
	}

	boolean isFilled()
	{
		return this.filledBox.isSelected();
	}

	/**
	 * @return true if new ROIs snap to the pixels.
	 */
	boolean getNewROIFlag()
	{
		return this.snapBox.isSelected();
	}

	boolean isAllSlices()
	{
		return this.allSlicesBox.isSelected();
	}

	boolean isAddToSelection()
	{
		return this.addToSelectionBox.isSelected();
	}

	boolean isKeepSelection()
	{
		return this.keepSelectionBox.isSelected();
	}

	boolean isInterpolating()
	{
		return this.interpolateBox.isSelected();
	}

	boolean isPreserving()
	{
		return this.preserveBox.isSelected();
	}

	boolean isStatsEnabled()
	{
		return this.statsToggle.isSelected();
	}

	/**
	 * @return true while a tool that edits the ROIs, rather than the image, is chosen.
	 */
	boolean isEditMode()
	{
		// True for every state except painting, including when no tool is chosen.
		return !this.otherToolButton.isSelected();
	}

	int getLineWidth()
	{
		// The model holds Integers, so the cast gives a value from 1 to 50.
		return (Integer) this.lineWidthModel.getValue();
	}

	int getBrushSize()
	{
		return (Integer) this.brushSizeModel.getValue();
	}

	int getEraseSize()
	{
		return (Integer) this.eraseSizeModel.getValue();
	}

	/**
	 * @return the value painted into the pixels.
	 */
	Object getPaintValue()
	{
		// The value is boxed as a Double whatever the image's pixel type; an empty or non-numeric
		// field gives 0.0.
		return Double.valueOf(ROIToolkitDialog.parse(this.paintValueField, 0.0));
	}

	boolean isContourSelected()
	{
		return this.contourButton.isSelected();
	}

	ContourMode getContourMode()
	{
		return (ContourMode) this.contourModeBox.getSelectedItem();
	}

	int getContourWidth()
	{
		return (Integer) this.contourWidthModel.getValue();
	}

	double getContourMinValue()
	{
		return ROIToolkitDialog.parse(this.contourMinField, 0.0);
	}

	double getContourMaxValue()
	{
		return ROIToolkitDialog.parse(this.contourMaxField, 0.0);
	}

	double getContourStep()
	{
		return ROIToolkitDialog.parse(this.contourStepField, 1.0);
	}

	int getContourSmoothness()
	{
		return (Integer) this.contourSmoothnessModel.getValue();
	}

	boolean isContourClosed()
	{
		return this.contourClosedBox.isSelected();
	}

	boolean isContourPersistent()
	{
		return this.contourPersistentBox.isSelected();
	}

	double getContourDelta()
	{
		return ROIToolkitDialog.parse(this.contourDeltaField, 0.0);
	}

	void setContourDelta(final double delta)
	{
		// Writes the value with Double.toString, so getContourDelta reads back the same number.
		this.contourDeltaField.setText(Double.toString(delta));
	}

	/**
	 * Reads a number from a field.
	 *
	 * @param field        the field.
	 * @param defaultValue the value of an empty or wrong field.
	 * @return the number.
	 */
	private static double parse(final JTextField field, final double defaultValue)
	{
		try
		{
			// trim lets surrounding spaces through; for example, " 2.5 " reads as 2.5, and
			// Double.parseDouble also accepts forms such as "1e3".
			return Double.parseDouble(field.getText().trim());
		}
		catch (NumberFormatException e)
		{
			// Any text that is not a number, including an empty field, gives the caller's default
			// instead of an error.
			return defaultValue;
		}
	}

	/////////////////////////// state ///////////////////////

	/**
	 * Shows what the frame is doing with its ROIs.
	 *
	 * @param interacting true while an ROI is drawn or edited.
	 * @param image       the frame's image, or null.
	 * @param rois        the ROIs sent to the toolkit, or null.
	 * @param masked      true if slices of the image are masked.
	 */
	void setEditState(final boolean interacting, final ViewableImage image, final List<ROI> rois, final boolean masked)
	{
		// When the frame is no longer drawing or editing, selecting the hidden button turns the
		// current tool off; during an interaction the chosen tool stays on.
		if (!interacting)
			this.noToolButton.setSelected(true);
		// Undo mask follows the frame's masked state on every call.
		this.undoMaskButton.setEnabled(masked);
		this.setImage(image, rois);
	}

	/**
	 * Enables the edits that need an image.
	 *
	 * @param image the frame's image, or null.
	 * @param rois  the ROIs sent to the toolkit, or null.
	 */
	void setImage(final ViewableImage image, final List<ROI> rois)
	{
		// ROI edits need both a loaded image and statistics switched off.
		this.setROIOperationsEnabled(image != null && !this.statsToggle.isSelected());
	}

	/**
	 * Updates the toolkit from the frame.
	 */
	void refreshState()
	{
		// The image comes from the frame and the ROIs from Jim.getRois(); with statistics on, the
		// frame is also asked for fresh statistics.
		this.setImage(this.frame.getViewableImage(), Jim.getRois());
		if (this.statsToggle.isSelected())
			this.frame.updateROIStats();
	}

	/**
	 * Enables or disables the edits of the ROIs.
	 *
	 * @param enabled true to enable them.
	 */
	void setROIOperationsEnabled(final boolean enabled)
	{
		// Undo and undo mask are not in this list, so they keep their own enabled state.
		for (JButton button : this.roiOperationButtons)
			button.setEnabled(enabled);
		this.editButton.setEnabled(enabled);
		this.smoothButton.setEnabled(enabled);
	}

	/**
	 * Stops the other tool (painting).
	 */
	void deselectOtherTool()
	{
		// The hidden button turns the paint tool off, then the frame cancels whatever action was
		// running.
		this.noToolButton.setSelected(true);
		this.frame.cancelROIAction();
	}

	/**
	 * Resets the toolkit for a new image: no tool, no statistics, nothing to undo.
	 */
	void reset()
	{
		this.noToolButton.setSelected(true);
		// The undo entries are dropped and the button disabled, so no earlier edit can be undone
		// after a reset.
		this.undoStack.clear();
		this.undoButton.setEnabled(false);
		// Statistics, profile and detail are cleared, but the file label is left as it is.
		this.clearROIStats();
		this.clearIntensityProfile();
		this.setROIDetail(null);
	}

	/**
	 * Resets the toolkit, and shows the frame's state.
	 */
	void resetToolkit()
	{
		this.reset();
		// refreshState after the reset enables the edits again according to the frame's current
		// image.
		this.refreshState();
	}

	/**
	 * Clears what the toolkit shows of the frame's ROIs.
	 */
	void clearROIs()
	{
		this.clearROIStats();
		this.clearIntensityProfile();
		this.setROIDetail(null);
		// Unlike reset, this also blanks the ROI file name.
		this.roiFileLabel.setText(" ");
	}

	/**
	 * Clears the overlays the toolkit drew on the image.
	 */
	void clearOverlays()
	{
		this.clearIntensityProfile();
		// The frame redraws after the profile is cleared so that nothing of it stays on the image.
		this.frame.redraw();
	}

	/**
	 * Shows or hides the options.
	 *
	 * @param minimise true to hide them.
	 */
	void setMinimised(final boolean minimise)
	{
		this.optionsPanel.setVisible(!minimise);
		// Packing after the change shrinks or grows the window to fit the panels that remain.
		this.pack();
	}

	/////////////////////////// messages ///////////////////////

	/**
	 * Shows a message on the toolkit's status line.
	 *
	 * @param message the message.
	 */
	void setStatusMessage(final String message)
	{
		// null or empty text shows a single space, so the status line keeps its height.
		this.statusLabel.setText(message == null || message.isEmpty() ? " " : message);
	}

	/**
	 * setMessage, setStatusText and showStatus all pass to setStatusMessage, so each writes the
	 * same status line.
	 */
	void setMessage(final String message)
	{
		this.setStatusMessage(message);
	}

	void setStatusText(final String message)
	{
		this.setStatusMessage(message);
	}

	void showStatus(final String message)
	{
		this.setStatusMessage(message);
	}

	/**
	 * Shows the ROI file the ROIs came from.
	 *
	 * @param fileName the file name.
	 */
	void setRoiFile(final String fileName)
	{
		// null clears the label to a space; otherwise the name follows "ROI file: ".
		this.roiFileLabel.setText(fileName == null ? " " : "ROI file: " + fileName);
	}

	/**
	 * Shows the detail of an ROI.
	 *
	 * @param roi the ROI, or null.
	 */
	void setROIDetail(final ROI roi)
	{
		// The slice is shown counting from one; for example, getSlice() returning 0 shows "on
		// slice 1".
		this.detailLabel.setText(roi == null ? " " : roi.getDescription() + " on slice " + (roi.getSlice() + 1));
	}

	/**
	 * Shows the value of a picked pixel.
	 *
	 * @param pixels   the pixel value, as an array of one pixel.
	 * @param dataType the pixel data type.
	 */
	void setPickedValue(final Object pixels, final PixelDataType dataType)
	{
		// Element 0 is read as a double by reflection, so any numeric primitive array of at least
		// one element works; an empty array or a non-array throws.
		final double value = java.lang.reflect.Array.getDouble(pixels, 0);
		// The formatted text becomes the paint value, so a later paint uses the picked value as
		// getPaintValue parses it back.
		this.paintValueField.setText(LocaleIndependentFormats.getValueString(value, dataType, this.frame.complexMode));
		this.setStatusMessage("picked value " + this.paintValueField.getText());
	}

	/////////////////////////// statistics and profile ///////////////////////

	/**
	 * Shows the statistics of the selected ROIs.
	 *
	 * @param rois        the selected ROIs.
	 * @param stats       their statistics, or null.
	 * @param sliceNumber the slice they are on, or null for several slices.
	 * @param scaleValues the scaling of the image's values.
	 * @param pixelXSize  the pixel width.
	 * @param pixelYSize  the pixel height.
	 * @param dataType    the pixel data type.
	 * @param complexMode the complex mode.
	 */
	void setROIStats(final List<ROI> rois, final ROIStats stats, final Integer sliceNumber, final Object scaleValues,
		final float pixelXSize, final float pixelYSize, final PixelDataType dataType, final ComplexMode complexMode)
	{
		final StringBuilder text = new StringBuilder();
		// null ROIs count as 0; for example, three ROIs with slice number 4 start the text "3 ROIs
		// selected on slice 5".
		text.append(rois == null ? 0 : rois.size()).append(" ROIs selected");
		if (sliceNumber != null)
			text.append(" on slice ").append(sliceNumber + 1);
		text.append('\n');
		// With null stats only the first line is shown. The area line depends only on its option,
		// while the four intensity lines also need validIntensityStats.
		if (stats != null)
		{
			if (this.statsOptions.isAreaShown())
				text.append("area: ").append(stats.area).append('\n');
			if (stats.validIntensityStats)
			{
				if (this.statsOptions.isMeanShown())
					text.append("mean: ").append(LocaleIndependentFormats.getValueString(stats.mean, dataType, complexMode)).append('\n');
				if (this.statsOptions.isStdDevShown())
					text.append("std dev: ").append(LocaleIndependentFormats.getValueString(stats.stddev, dataType, complexMode)).append('\n');
				if (this.statsOptions.isMinShown())
					text.append("min: ").append(LocaleIndependentFormats.getValueString(stats.min, dataType, complexMode)).append('\n');
				if (this.statsOptions.isMaxShown())
					text.append("max: ").append(LocaleIndependentFormats.getValueString(stats.max, dataType, complexMode)).append('\n');
			}
		}
		// Each call replaces the whole table text, so a line whose option is off disappears at the
		// next update.
		this.statsPanel.setStats(text.toString());
	}

	/**
	 * Clears the statistics.
	 */
	void clearROIStats()
	{
		// Only the table text is cleared; the toggle and the enabled edits are left as they are.
		this.statsPanel.clearStats();
	}

	/**
	 * Plots the intensity profile of a line ROI.
	 *
	 * @param profile     the distances along the line and the intensities there.
	 * @param scaleValues the scaling of the image's values.
	 * @param dataType    the pixel data type.
	 * @param complexMode the complex mode.
	 */
	void setIntensityProfile(final Point2D[] profile, final Object scaleValues, final PixelDataType dataType,
		final ComplexMode complexMode)
	{
		// the intensity axis spans the window of the image, or the profile where there is none
		final double[] range = (double[]) scaleValues;
		// scaleValues is either null or a double[] whose first two entries are the low and high
		// ends of the intensity axis; null passes 0 and 0. An empty profile is passed as null. The
		// profile dialog used here is the one showIntensityProfile creates.
		this.intensityProfilePanel.showProfile(range == null ? 0.0 : range[0], range == null ? 0.0 : range[1],
			profile != null && profile.length > 0 ? profile : null, dataType, complexMode);
		// With no window range, the dialog is asked to set its visible range from the plotted
		// data.
		if (range == null)
			this.intensityProfilePanel.setVisibleRange();
		// One repaint shows both the new data and any range change.
		this.intensityProfilePanel.repaint();
	}

	/**
	 * Opens the dialog of the intensity profile, and plots the profile of the selected line.
	 */
	void showIntensityProfile()
	{
		// The dialog is created once and reused, so it keeps its place and size between openings.
		if (this.intensityProfilePanel == null)
			this.intensityProfilePanel = new ROILineProfileDialog(this);
		this.intensityProfilePanel.setVisible(true);
		// The dialog exists and is visible before the frame is asked to compute the profile.
		this.frame.updateIntensityProfile();
	}

	/**
	 * Removes the intensity profile.
	 */
	void clearIntensityProfile()
	{
		// If the profile dialog was never opened there is nothing to clear.
		if (this.intensityProfilePanel != null)
		{
			this.intensityProfilePanel.removeAllDataSets();
			this.intensityProfilePanel.repaint();
		}
	}

	/////////////////////////// undo ///////////////////////

	/**
	 * Records an edit of the ROIs so that it can be undone.
	 *
	 * @param action   the edit.
	 * @param original the ROIs before the edit, or null.
	 * @param edited   the ROIs after the edit, or null.
	 */
	void recordEdit(final ROIEditAction action, final List<ROI> original, final List<ROI> edited)
	{
		// Entries go on the end, which is where undo takes them from, so edits are undone newest
		// first.
		this.undoStack.addLast(new UndoableAction(action, original, edited));
		this.undoButton.setEnabled(true);
	}

	/**
	 * Records an edit of the ROIs so that it can be undone.
	 *
	 * @param action   the edit.
	 * @param original the ROIs before the edit, or null.
	 * @param edited   the ROIs after the edit, or null.
	 */
	void addEditAction(final ROIEditAction action, final List<ROI> original, final List<ROI> edited)
	{
		// Same record as recordEdit.
		this.recordEdit(action, original, edited);
	}

	/**
	 * Records painted pixels so that the painting can be undone.
	 *
	 * @param pixels the pixels before they were painted.
	 */
	void setUndoPixels(final TreeSet<Pixel> pixels)
	{
		// When nothing was painted nothing is recorded, and the undo button keeps its state.
		if (pixels == null || pixels.isEmpty())
			return;
		// The pixels are copied into a new set, so later additions or removals in the caller's set
		// do not change the record.
		this.undoStack.addLast(new UndoableAction(new TreeSet<Pixel>(pixels)));
		this.undoButton.setEnabled(true);
	}

	/**
	 * Undoes the latest edit.
	 */
	void undo()
	{
		// An empty stack only beeps and reports; the frame is not called.
		if (this.undoStack.isEmpty())
		{
			Beep.boop();
			this.setStatusMessage("nothing to undo");
			return;
		}
		// The newest entry comes off first; for example, after edits A then B, the first undo
		// returns B.
		final UndoableAction action = this.undoStack.removeLast();
		this.frame.undoROIAction(action);
		// Undo stays enabled while entries remain.
		this.undoButton.setEnabled(!this.undoStack.isEmpty());
		this.setStatusMessage(action.getEditAction().toString().toLowerCase() + " undone");
	}

	/////////////////////////// files ///////////////////////

	/**
	 * @return the chooser of the ROI files.
	 */
	private JFileChooser getChooser()
	{
		if (this.roiChooser == null)
			this.roiChooser = new JFileChooser(System.getProperty("user.dir"));
		return this.roiChooser;
	}

	/**
	 * Asks for an ROI file and loads its ROIs onto the frame's image.
	 */
	void loadROIs()
	{
		// Cancelling the dialog leaves the frame's ROIs untouched.
		if (this.getChooser().showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			this.frame.loadROIs(this.getChooser().getSelectedFile());
	}

	/**
	 * Asks for an ROI file and saves the frame's ROIs to it.
	 *
	 * @param allColours true to save the ROIs of each colour to a file of its own.
	 */
	void saveROIs(final boolean allColours)
	{
		if (this.getChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			final File saved = this.frame.saveROIs(this.getChooser().getSelectedFile(), allColours, false);
			// Only a non-null result from the frame updates the file label, so a failed save keeps
			// the previous name.
			if (saved != null)
				this.setRoiFile(saved.getName());
		}
	}

	/**
	 * The table of the statistics of the selected ROIs.
	 */
	static final class StatsPanel extends JScrollPane
	{
		/**
		 * Six rows by thirty columns set the initial size of the scrolling area.
		 */
		private final JTextArea text = new JTextArea(6, 30);

		StatsPanel()
		{
			this.setViewportView(this.text);
			// Read-only, because the text is rebuilt by setStats on every update.
			this.text.setEditable(false);
		}

		void setStats(final String stats)
		{
			this.text.setText(stats);
		}

		void clearStats()
		{
			this.text.setText("");
		}
	}

	/**
	 * Which statistics are shown and written.
	 */
	static final class StatsOptions
	{
		/**
		 * Mean, count, std dev, min, max and area start on; the rest start off. setROIStats
		 * consults the mean, std dev, min, max and area options.
		 */
		private final JCheckBox mean = new JCheckBox("Mean", true);
		private final JCheckBox count = new JCheckBox("Count", true);
		private final JCheckBox stdDev = new JCheckBox("Std dev", true);
		private final JCheckBox min = new JCheckBox("Min", true);
		private final JCheckBox max = new JCheckBox("Max", true);
		private final JCheckBox sum = new JCheckBox("Sum");
		private final JCheckBox area = new JCheckBox("Area", true);
		private final JCheckBox volume = new JCheckBox("Volume");
		private final JCheckBox range = new JCheckBox("Range");
		private final JCheckBox median = new JCheckBox("Median");
		private final JCheckBox histogram = new JCheckBox("Histogram");
		private final JCheckBox profile = new JCheckBox("Profile");
		private final JCheckBox summary = new JCheckBox("Summary");

		boolean isMeanShown()
		{
			return this.mean.isSelected();
		}

		boolean isCountShown()
		{
			return this.count.isSelected();
		}

		boolean isStdDevShown()
		{
			return this.stdDev.isSelected();
		}

		boolean isMinShown()
		{
			return this.min.isSelected();
		}

		boolean isMaxShown()
		{
			return this.max.isSelected();
		}

		boolean isSumShown()
		{
			return this.sum.isSelected();
		}

		boolean isAreaShown()
		{
			return this.area.isSelected();
		}

		boolean isVolumeShown()
		{
			return this.volume.isSelected();
		}

		boolean isRangeShown()
		{
			return this.range.isSelected();
		}

		boolean isMedianShown()
		{
			return this.median.isSelected();
		}

		boolean isHistogramShown()
		{
			return this.histogram.isSelected();
		}

		boolean isProfileShown()
		{
			return this.profile.isSelected();
		}

		boolean isSummaryShown()
		{
			return this.summary.isSelected();
		}
	}

	/**
	 * Listens to key presses in the ROI set.
	 */
	final static class ROISelectKeyListener implements KeyListener
	{
		/**
		 * The dialog gives access to its frame, whose image, selection and actions every shortcut
		 * goes through.
		 */
		final ROIToolkitDialog dialog;

		ROISelectKeyListener ( ROIToolkitDialog dialog )
		{
			this.dialog = dialog;
		}

		/**
		 * Only typed characters act; pressed and released events are ignored.
		 */
		@Override
		public void keyPressed ( KeyEvent event )
		{
		}

		@Override
		public void keyTyped ( KeyEvent event )
		{
			// Shortcuts fire only on unmodified keys, and never while the user is typing into a text
			// field or a menu item.
			if ( !event.isAltDown() && !event.isMetaDown() && !event.isControlDown() && !( event.getComponent() instanceof JTextComponent ) && !( event.getComponent() instanceof JMenuItem ) ) {
				// The image is read once and used both for the selection and for clearing slice
				// overlays.
				ViewableImage image = this.dialog.frame.getViewableImage();
				// Acts only when an image is loaded and the ROI toolkit dialog is showing.
				if ( image != null && this.dialog.frame.roiToolkitDialog != null && this.dialog.frame.roiToolkitDialog.isVisible() ) {
					// A raw List; each element is cast to ROI when it is recoloured.
					List selectedROIs = image.getAllSelectedROIs();
					// key typed events carry the escape character, not a key code
					if ( event.getKeyChar() == 27 ) {
						this.dialog.frame.cancelROIAction();
					} else {
						// The switch uses the resolved key. The colour value below uses the raw typed
						// character.
						char key = AcceleratorMapping.resolveKey( event.getKeyChar() );
						// ROI shortcuts are ignored while the frame is in interactive mode.
						if ( !this.dialog.frame.isInteractiveMode() ) {
							switch ( key ) {
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
									// With nothing selected, a colour key only beeps and reports the
									// error in both the dialog and the frame.
									if ( selectedROIs.size() <= 0 ) {
										// Both status lines get the same message, so the error
										// shows wherever the user is looking.
										Beep.boop();
										this.dialog.setStatusMessage( "invalid keyboard action" );
										this.dialog.frame.showStatus( "invalid keyboard action" );
									} else {
										// Every selected ROI takes the same colour from one key
										// press.
										Iterator iterator = selectedROIs.iterator();

										while( iterator.hasNext() ) {
											ROI roi = ( ROI ) iterator.next();
											// The digit character becomes the colour number. For
											// example, '5' (53) - 48 gives colour 5.
											roi.setUserColour( ( byte ) ( event.getKeyChar() - 48 ) );
											// Each ROI's slice is flagged as changed separately, since
											// the selection can span several slices.
											image.clearSliceOverlay( roi.getSlice() );
										}

										// The views are refreshed once after all selected ROIs are
										// recoloured, not once per ROI.
										this.dialog.frame.updateROIDetail();
										this.dialog.frame.redisplay( true );
										// The roaming views are updated last, after the frame has
										// redisplayed.
										this.dialog.frame.updateRoamingViews();
									}
									break;
								// All of these keys, and any key not listed, do nothing here. '9' is
								// not a colour key.
								case ';':
								case ':':
								case '=':
								case '?':
								case '@':
								case 'A':
								case 'B':
								case 'C':
								case 'D':
								case 'E':
								case 'F':
								case 'G':
								case 'H':
								case 'I':
								case 'K':
								case 'L':
								case 'M':
								case 'N':
								case 'O':
								case 'P':
								case 'Q':
								case 'R':
								case 'S':
								case 'T':
								case 'U':
								case 'V':
								case 'W':
								case 'X':
								case 'Y':
								case 'Z':
								case '[':
								case '\\':
								case ']':
								case '^':
								case '_':
								case '`':
								case 'a':
								case 'b':
								case 'c':
								case 'd':
								case 'e':
								case 'f':
								case 'g':
								case 'h':
								case 'i':
								case 'k':
								case 'l':
								case 'm':
								case 'n':
								case 'o':
								case 'p':
								case 'q':
								case 'r':
								case 's':
								case 't':
								case 'u':
								case 'v':
								case 'w':
								case 'x':
								case 'y':
								default:
									break;
								case '<':
									// '<' and '>' call selectSliceROIs with -1 and +1 respectively.
									this.dialog.frame.selectSliceROIs( -1 );
									break;
								case '>':
									this.dialog.frame.selectSliceROIs( 1 );
									break;
								case 'j':
									// Passes the current selection, read before any action in this
									// handler.
									this.dialog.frame.selectOverlappingROIs( selectedROIs );
									break;
								// The DEL character (0x7F) deletes the ROIs. This is the last case, so
								// it needs no break.
								case '\u007f':
									this.dialog.frame.deleteROIs();
							}
						}
					}
				}
			}
		}

		@Override
		public void keyReleased ( KeyEvent event )
		{
		}
	}

	/**
	 * Turns ROI statistics display on or off from the stats toggle.
	 */
	final static class StatsOnOffActionListener implements ActionListener
	{
		/**
		 * The toolkit whose toggle, edit buttons and statistics panel this listener drives.
		 */
		final ROIToolkitDialog dialog;

		StatsOnOffActionListener ( ROIToolkitDialog dialog )
		{
			this.dialog = dialog;
		}

		@Override
		public void actionPerformed ( ActionEvent event )
		{
			// Any other active tool is deselected before the stats state changes.
			if ( this.dialog.otherToolButton.isSelected() ) {
				this.dialog.deselectOtherTool();
			}

			// Turning stats on disables ROI operations; turning them off enables them again.
			if ( this.dialog.statsToggle.isSelected() ) {
				this.dialog.setROIOperationsEnabled( false );
			}

			if ( !this.dialog.statsToggle.isSelected() ) {
				// The table is emptied before refreshState, which enables the ROI operations again
				// when an image is loaded; with the toggle off, refreshState does not ask for
				// statistics.
				this.dialog.statsPanel.clearStats();
				this.dialog.refreshState();
			} else {
				// The cursors are restored even if the stats update throws.
				try {
					this.dialog.frame.busyCursors();
					this.dialog.frame.updateROIStats();
				} finally {
					this.dialog.frame.readyCursors();
				}
			}

		}
	}

}
