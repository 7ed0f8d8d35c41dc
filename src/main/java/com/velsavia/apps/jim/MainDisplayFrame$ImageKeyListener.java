package com.velsavia.apps.jim;

import com.velsavia.apps.fuzzy.FuzzyConnectWorker;
import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.filter.MorphologicalOperator;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.InteractionType;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.platform.Platform;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

// an inner class to deal with key presses (Escape)
final class MainDisplayFrame$ImageKeyListener
	implements KeyListener
{
	final MainDisplayFrame frame;

	MainDisplayFrame$ImageKeyListener(MainDisplayFrame frame)
	{
		this.frame = frame;
	} // constructor

	@Override
	public void keyTyped(KeyEvent e)
	{
		// Keys typed into text fields or menu items must not double as image shortcuts.
		if (e.getComponent() instanceof JTextComponent || e.getComponent() instanceof JMenuItem)
			return; // don't do anything if we're typing into a text component or menu item

		// Ctrl combinations are left to keyPressed, which handles the Ctrl+letter ROI shortcuts.
		if (e.isControlDown())
			return; // we're dealing with a Ctrl accelerator key

		ViewableImage image = frame.getViewableImage();
		// The cases below match the resolved character, not the raw key character.
		char key = AcceleratorMapping.resolveKey(e.getKeyChar());

		if (!frame.isInteractiveMode())
		{
			// Outside interactive mode, single letters act as shortcuts; unmatched keys do nothing
			// here, but the display is still refreshed below.
			switch (key)
			{
				// Upper-case N and P step by the slice stride; lower-case n and p step by one
				// slice.
				case 'N':
					if (image != null)
						frame.displaySliceLinked(image.getSliceStride());
					break;
				case 'P':
					if (image != null)
						frame.displaySliceLinked(-image.getSliceStride());
					break;
				case 'c':
					if (image != null && frame.roiToolkitDialog != null &&
						frame.roiToolkitDialog.isVisible())
					{
						// Contour creation must be started before contourAtPoint, so the contour
						// is made as a ContourROI.
						frame.startCreatingROI(ContourROI.class);
						// automatically create a contour here:
						frame.contourAtPoint(false);
					}
					else
						frame.showStatus("invalid action");
					break;
				case 'f':
					if (image != null &&
						frame.roiToolkitDialog != null && frame.roiToolkitDialog.isVisible() &&
						frame.fuzzyDialog != null && frame.fuzzyDialog.isVisible())
					{
						// The seed comes from the mouse position, so nothing starts until the
						// mouse has been over the image.
						if (frame.pointOfInterest == null)
						{
							Beep.boop();
							frame.showStatus("move mouse inside image");
						}
						else
						{
							// have a seed point and the fuzzy dialog is visible - start the fuzzy connect worker
							try
							{
								int currentSlice = image.getSliceAt(frame.pointOfInterest);
								Point2D.Double dataPoint = image.screenToImage(frame.pointOfInterest,
									currentSlice);
								// Images with no slice thickness set are given 1.0, so fuzzy
								// connection still runs in 3D.
								float pixelZSize = 1.0f;
								try
								{
									pixelZSize = image.getPixelZSize();
								}
								catch (ParameterNotSetException e1)
								{
									pixelZSize = 1.0f;  // just in case
								}
								// create a seed marker at the point of interest on the current slice:
								Marker marker = (Marker) Marker.getInstance(dataPoint,
									false,
									image.getNCols(),
									image.getNRows(),
									image.getPixelXSize(),
									image.getPixelYSize(),
									frame.roiToolkitDialog.getMarkerShape(),
									ROIState.NORMAL);
								// The marker is built in-plane only; its slice must be set here or
								// the seed lands on the wrong slice.
								marker.setSlice(currentSlice);
								List<Marker> markers = new LinkedList<Marker>();
								markers.add(marker);
								// create the fuzzy connect object:
								try
								{
									// The frame is passed last as the observer that receives the
									// results.
									FuzzyConnectWorker worker =
										new FuzzyConnectWorker(markers,
											image.getPix(),
											image.getPixelDataType(),
											image.getNCols(),
											image.getNRows(),
											image.getTotalNSlices(),
											image.getPixelXSize(),
											image.getPixelYSize(),
											pixelZSize,
											frame.fuzzyDialog.getIntensityMean(),
											frame.fuzzyDialog.getIntensitySD(),
											frame.fuzzyDialog.getGradientMean(),
											frame.fuzzyDialog.getGradientSD(),
											false,
											frame.fuzzyDialog.getThreshold(),
											frame.fuzzyDialog,
											frame);  // observer to worry about results
									frame.showStatus("fuzzy connection started ...");
									worker.execute();
								}
								catch (InvalidArgumentException iae)
								{
									Beep.boop();
									frame.showError(iae.getMessage());
									frame.showStatus(iae.getMessage());
								}
								catch (InvalidImageException iie)
								{
									Beep.boop();
									frame.showError(iie.getMessage());
									frame.showStatus(iie.getMessage());
								}
							}
							catch (SliceOutOfRangeException e1)
							{
								Beep.boop();
								frame.showStatus("move mouse inside image");
							}
							catch (NoSliceSelectedException e1)
							{
								Beep.boop();
								frame.showStatus("move mouse inside image");
							}
							catch (ROIException e1)
							{
								Beep.boop();
								frame.showStatus(e1.getMessage());
							}
						}
					}
					else
					{
						Beep.boop();
						frame.showStatus("invalid action");
					}
					break;
				case 'm':
				case 't':
					// needs a point of interest
					if (image != null && frame.roiToolkitDialog != null &&
						frame.roiToolkitDialog.isVisible() && frame.pointOfInterest != null)
					{
						try
						{
							int currentSlice = image.getSliceAt(frame.pointOfInterest);
							Point2D.Double dataPoint = image.screenToImage(frame.pointOfInterest,
								currentSlice);
							// Both keys need the mouse slice and point; 't' places text there, and
							// 'm' drops a marker.
							if (key == 't')
							{
								// CLICK_TYPE sends later keystrokes to the text-input branch of
								// interactive mode.
								frame.interactionType = InteractionType.CLICK_TYPE;
								frame.startCreatingROI(Text.class);
								try
								{
									frame.showStatus("type text - press <Enter> to finish; Esc to cancel");

									// The canvas needs the focus so the following typed characters
									// reach this listener.
									frame.layoutPanel.getCanvas().requestFocus();  // get the focus
									frame.showWaitCursorForOverlay();

								/*
								 * Add the new Text ROI to the ROI set, and redraw it.
								 */
									image.addTextROI(frame,
										frame.layoutPanel.getCanvas().getGraphics(),
										frame.pointOfInterest, false, null);
								}
								catch (ROIException e2)
								{
									frame.cancelROIAction();
									frame.showStatus("text creation failed: " + e2.getMessage());
								}
								catch (NoSliceSelectedException e2)
								{
									frame.cancelROIAction();
									frame.showStatus("text creation failed: " + e2.getMessage());
								}
							}
							else if (key == 'm')
							{
								ROI marker = Marker.getInstance(dataPoint,
									frame.roiToolkitDialog.getNewROIFlag(),
									image.getNCols(),
									image.getNRows(),
									image.getPixelXSize(),
									image.getPixelYSize(),
									frame.roiToolkitDialog.getMarkerShape(),
									ROIState.EDITABLE);
								marker.setSlice(currentSlice);
								frame.addROI(marker);
							}
						}
						catch (SliceOutOfRangeException e1)
						{
							Beep.boop();
							frame.showStatus("mouse is outside image");
						}
						catch (NoSliceSelectedException e1)
						{
							Beep.boop();
							frame.showStatus("mouse is outside image: " + e1.getMessage());
						}
					}
					else
					{
						Beep.boop();
						frame.showStatus("invalid action");
					}
					break;
				case 'i':
					if (image != null && frame.roiToolkitDialog != null &&
						frame.roiToolkitDialog.isVisible())
					{
						frame.startCreatingROI(IrregularROI.class);
					}
					else
					{
						Beep.boop();
						frame.showStatus("invalid action");
					}
					break;
				// Refresh works with no image and no toolkit open.
				case 'a':
					frame.refreshImageState();
					break;
				case 'o':
					if (image != null && frame.roiToolkitDialog != null &&
						frame.roiToolkitDialog.isVisible())
					{
						frame.startCreatingROI(OpenSplineROI.class);
					}
					else
					{
						frame.showStatus("invalid action");
					}
					break;
				case 's':
					if (image != null && frame.roiToolkitDialog != null &&
						frame.roiToolkitDialog.isVisible())
					{
						frame.startCreatingROI(SplineROI.class);
					}
					else
					{
						frame.showStatus("invalid action");
					}
					break;
				case 'v':
					if (image != null && frame.roiToolkitDialog != null &&
						frame.roiToolkitDialog.isVisible())
					{
						frame.startCreatingROI(CurvedLineROI.class);
					}
					else
					{
						Beep.boop();
						frame.showStatus("invalid action");
					}
					break;
				// Single-slice steps need no image or toolkit check here.
				case 'n':
					frame.displaySliceLinked(1);
					break;
				case 'p':
					frame.displaySliceLinked(-1);
					break;
				case 'w':
					// The button is only clicked when enabled, so its own handler and state rules
					// apply.
					if (image != null && frame.roiToolkitDialog != null &&
						frame.roiToolkitDialog.isVisible() &&
						frame.roiToolkitDialog.smoothButton.isEnabled())
						frame.roiToolkitDialog.smoothButton.doClick();
					else
						frame.showStatus("invalid action");
					break;
				case 'e':
					if (image != null && frame.roiToolkitDialog != null &&
						frame.roiToolkitDialog.isVisible() &&
						frame.roiToolkitDialog.editButton.isEnabled())
						frame.roiToolkitDialog.editButton.doClick();
					else
						frame.showStatus("invalid action");
					break;
			}
			// Runs after every key in this mode, matched or not.
			frame.refreshDisplay(true);
		}
		else // interaction mode
		{
			// check for text input
			if (frame.interactionType == InteractionType.CLICK_TYPE)
			{
				frame.showStatus("type text - press <Enter> to finish; Esc to cancel");
				try
				{
					if (image.addTextROI(frame,
						frame.layoutPanel.getCanvas().getGraphics(),
						null,
						false, // the new Text ROI is not selected
					    e.getKeyChar()) != null)
					{
						frame.cancelROIAction();
						frame.showStatus("text added");
					}
				}
				catch (ROIException e1)
				{
					frame.cancelROIAction();
					frame.showStatus("text creation failed: " + e1.getMessage());
				}
				catch (NoSliceSelectedException e1)
				{
					frame.cancelROIAction();
					frame.showStatus("text creation failed: " + e1.getMessage());
				}
			}
			// check for finishing contour by typing z
			else if (frame.roiClassToCreate == ContourROI.class && key == 'z')
			{
				frame.contourAtPoint(true);
				frame.lastClickPoint = null;
			}
			else if (frame.interactionType == InteractionType.CLICK_OUTLINE && key == 'z')
			{
				// Create outline ROI from point on a contour.
				try
				{
					frame.busyCursors();
					frame.showStatus("computing ROI statistics ...");
					// first create the normal ROI
					frame.getViewableImage().createOutlineROI(
						frame.currentROIType,
						frame,
						frame.layoutPanel.getCanvas().getGraphics(),
						frame.pointOfInterest,
						false, // the new ROI is not selected
						frame.roiToolkitDialog.getNewROIFlag(),
						false); // create a RegionROI by contouring
					// now get it to draw its outlines
					frame.getViewableImage().createOutlineROI(
						frame.currentROIType,
						frame,
						frame.layoutPanel.getCanvas().getGraphics(),
						frame.pointOfInterest,
						false, // the new ROI is not selected
						frame.roiToolkitDialog.getNewROIFlag(),
						true); // show outline ROIs
					frame.showStatus("ROI added; drag handles to reshape; shift-drag to rotate");
				}
				catch (final ROIException ROIe)
				{
					frame.showError(ROIe.getMessage());
					frame.showStatus(ROIe.getMessage());
					frame.redraw();  // get rid of any temporary drawing
					return;
				}
				catch (final NoSliceSelectedException ne)
				{
					frame.showStatus("definition of ROI cancelled");
					frame.redraw();  // get rid of any temporary drawing
					return;
				}
				catch (final CancelledException ce)
				{
					frame.showStatus("definition of ROI cancelled");
					frame.redraw();  // get rid of any temporary drawing
					return;
				}
				finally
				{
					frame.showStatusBarMessageString(null);
					frame.readyCursors();
				}
			}
			// check for finishing normal ROIs by typing z
			else if (frame.interactionType == InteractionType.CLICK_POINTS && key == 'z')
			{
				/*
				 * Create a region ROI from the points clicked on an image.
				 */
				final boolean filled = frame.currentROIType != OpenSplineROI.class;
				try
				{
					frame.busyCursors();
					frame.showStatus("computing ROI statistics ...");
					image.createROIFromPoints(frame,
						frame.layoutPanel.getCanvas().getGraphics(), // the canvas Graphics
						frame.pointOfInterest,
						false, // the new ROI is not selected
						frame.roiToolkitDialog.getNewROIFlag(),
						filled,                  // whether to initially create 'filled' ROI
						false);                  // just create normal ROI
					image.createROIFromPoints(frame,
						frame.layoutPanel.getCanvas().getGraphics(), // the canvas Graphics
						frame.pointOfInterest,
						false, // the new ROI is not selected
						frame.roiToolkitDialog.getNewROIFlag(),
						filled,                  // whether to initially create 'filled' ROI
						true);       // output outline ROIs
					frame.showStatus("ROI added; drag handles to reshape; shift-drag to rotate");
				}
				catch (final ROIException ROIe)
				{
					frame.showError(ROIe.getMessage());
					frame.showStatus(ROIe.getMessage());
					frame.redraw();
					return;
				}
				catch (final CancelledException ce)
				{ // Indicates contouring by clicks was interrupted
					frame.showStatus("definition of ROI cancelled");
					frame.redraw();
					return;
				}
				finally
				{
					frame.showStatusBarMessageString(null);
					frame.readyCursors();
				}
			}
			else  // just an erroneous key press
			{
				Beep.boop();
				frame.showStatus("invalid key typed during interaction; Esc to cancel interaction");
			}
		}
	} // keyTyped()

	@Override
	public void keyPressed(KeyEvent e)
	{
		// Every key-press action, Esc included, needs a loaded image.
		ViewableImage image = frame.getViewableImage();
		if (image != null)
		{
			int keyCode = e.getKeyCode();
			if (keyCode == KeyEvent.VK_ESCAPE)
			{
				frame.cancelROIAction(); // handle Esc key
			}
			else if (keyCode == KeyEvent.VK_SHIFT)
			{
				if (frame.isInteractiveMode() &&
					frame.interactionType == InteractionType.CLICK_OUTLINE)
				{
					// The override flag is set together with the shift cursor; keyReleased clears
					// both.
					frame.setCursor(Platform.outlineShiftCursor);
					frame.cursorOverride = true;
				}
			}
			else if (!frame.isInteractiveMode() ||
				frame.interactionType != InteractionType.CLICK_TYPE)
			{
				// cursor navigation
				boolean inTextField = frame.getFocusOwner() instanceof JTextField;
				if (!frame.isInteractiveMode())
				{
					switch (keyCode)
					{
						case KeyEvent.VK_UP:
						case KeyEvent.VK_DOWN:
						case KeyEvent.VK_LEFT:
						case KeyEvent.VK_RIGHT:
							if (!inTextField)
								image.handleKeyEvent(e);
							break;
						case KeyEvent.VK_PAGE_UP:
							if (!inTextField)
								frame.displaySliceLinked(-1);
							break;
						case KeyEvent.VK_PAGE_DOWN:
							if (!inTextField)
								frame.displaySliceLinked(1);
							break;
						case KeyEvent.VK_HOME:
							if (!inTextField)
							{
								if (image != null)
									frame.displaySliceLinked(-image.getCurrentSliceIndex());
							}
							break;
						case KeyEvent.VK_END:
							if (!inTextField)
							{
								if (image != null)
									frame.displaySliceLinked(image.getTotalNSlices() -
										image.getCurrentSliceIndex() - 1);
							}
							break;
						// Ctrl+A / Ctrl+C / Ctrl+D etc. for ROI toolkit
						default:
							// Ctrl shortcuts act only while the ROI toolkit is visible.
							if (frame.roiToolkitDialog != null &&
								frame.roiToolkitDialog.isVisible() &&
								e.isControlDown())
							{
								switch (keyCode)
								{
									case KeyEvent.VK_A:
										frame.selectAllROIs();
										break;
									case KeyEvent.VK_C:
										frame.copyROIs();
										break;
									case KeyEvent.VK_D:
										frame.applyMorphologicalOp(MorphologicalOperator.Op.DILATE);
										break;
									case KeyEvent.VK_E:
										frame.applyMorphologicalOp(MorphologicalOperator.Op.ERODE);
										break;
									case KeyEvent.VK_O:
										frame.editROIOutlines();
										break;
									case KeyEvent.VK_G:
										frame.groupSelectedROIs();
										break;
									case KeyEvent.VK_S:
										frame.roiToolkitDialog.saveROIs(false);
										break;
									case KeyEvent.VK_T:
										frame.performROIEdit("Smooth Outline");
										break;
									case KeyEvent.VK_U:
										frame.ungroupROIs();
										break;
									case KeyEvent.VK_V:
										frame.pasteROIs();
										break;
									case KeyEvent.VK_X:
										frame.cutROIs();
										break;
									case KeyEvent.VK_Z:
										frame.roiToolkitDialog.undo();
										break;
								}
							}
					}
				}
				else  // interactive mode
				{
					Beep.boop();
					frame.showStatus("invalid key pressed during interaction; Esc to cancel interaction");
				}
			}
			// Refreshes after every press while an image is loaded, even when no action matched.
			frame.refreshDisplay(true);

		}
		else
			frame.showStatus("no image is loaded");
	} // keyPressed()


	@Override
	public void keyReleased(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_SHIFT)
		{
			if (frame.isInteractiveMode() &&
				frame.interactionType == InteractionType.CLICK_OUTLINE)
			{
				// Shift released: the plain outline cursor comes back and the override is cleared.
				frame.setCursor(Platform.outlineCursor);
				frame.cursorOverride = false;
			}
			// cancel rotation of ROI (if it was in progress)
			else if (frame.lastHandle != null)
			{
				ViewableImage image = frame.getViewableImage();
				if (image != null)
				{
					image.cancelRotation();
					if (frame.lastROI != null && frame.lastROI instanceof
						RotatableROI)
					{
						image.drawROIs(frame.layoutPanel.getCanvas().getGraphics());
						frame.lastHandle = null;
						frame.lastROI = null;
						frame.showStatus("ROI rotation cancelled");
					}
				}
			}
		}
	} // keyReleased()


} // ImageKeyListener inner class
