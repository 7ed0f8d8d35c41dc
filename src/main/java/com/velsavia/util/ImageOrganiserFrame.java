package com.velsavia.util;

import com.velsavia.display.ImageViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * An abstract base class of a group of similar GUI tools for processing and/or reorganising images.
 */
public abstract class ImageOrganiserFrame extends JFrame
	implements MessageShower, PreferencesSettable
{
	/**
	 * The {@link ImageViewer} with the input image on which the ImageOrganiser is operating.
	 */
	public ImageViewer imageDisplayer = null;

	/**
	 * The {@link JScrollPane} which contains the scrollable contents of the frame.
	 */
	private final JScrollPane scrollableContentsPane;
	
	/**
	 * The status line text field, which we use to show progress and error messages.
	 */
	public JTextField statusText = new JTextField();

	/**
	 * The panel holding the result options.
	 */
	public JPanel                   outputPanel           = new JPanel();

	/**
	 * The radio button to load the result into the viewer.
	 */
	public JRadioButton             loadResultButton      = new JRadioButton();

	/**
	 * The radio button to save the result to disk.
	 */
	public JRadioButton             saveToDiskButton      = new JRadioButton();

  /**
   * The Do It button.
   */
  public JButton doItButton = new JButton("Do It");

	/**
	 * The Done button.
	 */
	public JButton doneButton = new JButton();
	
	/**
	 * A list of active action SwingWorkers.
	 */
	private final List<SwingWorker> actionWorkers = new LinkedList<>();
	
	/**
	 * A flag which is set when the frame is hidden with no action workers in progress.
	 */
  public volatile boolean quitMe = false;

  /**
   * The Do It, Done buttons, the status line display, and preferences panel (if any).
   */
  public JPanel bottomPanel = new JPanel();
  
  /**
   * The description of the action(s) carried out by this frame. 
   */
  String actionDescription = "Operation";
  
  /** A {@link PreferencesPanel} with buttons to default or save, allowing the user to apply the preferences outside the main frame. */
  private final PreferencesPanel preferencesPanel;

  /**
	 * Constructor to set up a relatively empty GUI with no image loaded from the start, but allowing the image to be added later.
	 *
	 * @param toolName The name of the tool displayed in the title.
	 * @param preferencesNode The name of the preferences node for this application.
	 */
	public ImageOrganiserFrame(final String toolName, final String preferencesNode)
	{
		// With no viewer there is no viewer frame, so the result options are never shown and the
		// result goes to disk.
		this(null, toolName, true, preferencesNode);
	}
	
	/**
	 * Constructor to set up a GUI operating on the image in an {@link ImageViewer}.
	 *
	 * @param toolName The name of the tool displayed in the title.
	 * @param imageViewer The {@link ImageViewer} with the input image on which the ImageOrganiser is operating.
	 * @param preferencesNode The name of the preferences node for this application.
	 */
	public ImageOrganiserFrame(final ImageViewer imageViewer,
								  				final String toolName,
								  				final String preferencesNode)
	{
		this(imageViewer, toolName, true, preferencesNode);
	}
	
	/**
	 * Constructor to set up a GUI operating on the image in an {@link ImageViewer}.
	 *
	 * @param toolName The name of the tool displayed in the title.
	 * @param imageViewer The {@link ImageViewer} with the input image on which the ImageOrganiser is operating.
	 * @param showResultOptions if true display the result options (load result/save to disk buttons).
	 * @param preferencesNode The name of the preferences node for this application.
	 */
	public ImageOrganiserFrame(final ImageViewer imageViewer,
								  				final String toolName,
								  				final boolean showResultOptions,
								  				final String preferencesNode)
	{
		super(toolName);
		// The title gets the viewer's getSliceIndex() value in parentheses after the tool name.
		if (imageViewer != null)
			this.setTitle(toolName + " (" + imageViewer.getSliceIndex() + ")");
		
		this.imageDisplayer = imageViewer;
		
		// init the preferences panel
		
		if (preferencesNode != null)
			this.preferencesPanel = new PreferencesPanel(this, preferencesNode);
		else
			this.preferencesPanel = null;
		
		// Both final panes are created before initComponents(), which places the preferences panel
		// in the bottom panel. If it were still null there, it would silently be left out.
		this.scrollableContentsPane = new JScrollPane();
		
		// init GUI components
		
		this.initComponents(imageViewer == null ? null : imageViewer.getFrame(), showResultOptions);
		
		// show the current status
		
		this.showStatus();
	} // constructor
  
  /**
	 * Initialises the GUI components.
	 *
	 * @param viewerFrame the frame of the image viewer, or null if there is none.
	 * @param showResultOptions if true (and viewerFrame is non-null) display the result options
	 *                          (load result/save to disk buttons).
	 */
	void initComponents(final JFrame viewerFrame, final boolean showResultOptions)
	{
    // Result panel
    this.outputPanel.setLayout(new GridBagLayout());
		// Result options need both a viewer frame to load into and showResultOptions. Otherwise
		// saving to disk is selected and the buttons are never added.
		if (viewerFrame != null && showResultOptions)
		{
			ButtonGroup resultButtonGroup = new ButtonGroup();
			// Inside the group the two buttons are mutually exclusive, and loading is the default.
			this.loadResultButton.setSelected(true);
			resultButtonGroup.add(this.loadResultButton);
			resultButtonGroup.add(this.saveToDiskButton);
			this.loadResultButton.setToolTipText("Select if you want to load the result");
			this.loadResultButton.setText("Load result");
			this.saveToDiskButton.setToolTipText("Select if you want to save the result to disk");
			this.saveToDiskButton.setText("Save to disk");
			GridBagConstrainer.constrain(this.outputPanel,
										      this.loadResultButton,
					                  0, 0,
						                1, 1,
						                GridBagConstraints.NONE,
						                GridBagConstraints.WEST,
						                0.0, 0.0,
						                0, 0, 0, 0);
      GridBagConstrainer.constrain(this.outputPanel,
										      this.saveToDiskButton,
					                  GridBagConstraints.RELATIVE, 0,
						                1, 1,
						                GridBagConstraints.NONE,
						                GridBagConstraints.WEST,
						                0.0, 0.0,
						                0, 0, 0, 0);
			// An empty filler with weightx 1.0 takes up the spare width, keeping the two radio
			// buttons packed at the left.
			GridBagConstrainer.constrain(this.outputPanel,
										      new JPanel(),
					                  GridBagConstraints.RELATIVE, 0,
						                1, 1,
						                GridBagConstraints.HORIZONTAL,
						                GridBagConstraints.WEST,
						                1.0, 0.0,
						                0, 0, 0, 0);
		}
		else
		{
			this.saveToDiskButton.setSelected(true);
		}

		// the statusText text field
		this.statusText.setEditable(false);
    this.statusText.setBackground(Color.white);
		this.showStatus("");
		
		// Do it button
		this.doItButton.setToolTipText("Perform the action");
		this.doItButton.setMargin(ComponentUtils.NULL_INSETS);
		this.doItButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
        	doItButtonActionPerformed(e);
        }
      });

    this.doneButton.setText("Done");
    this.doneButton.setToolTipText("Finish with this tool");
    this.doneButton.setMargin(ComponentUtils.NULL_INSETS);
    this.doneButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          doneButtonActionPerformed(e);
        }
      });

		// display the status panel and Do It and Done buttons
	  this.bottomPanel.setLayout(new GridBagLayout());
	  // The preferences panel, if present, spans three columns on row 0. The status field and the
	  // two buttons then share the next row; otherwise they take row 0.
	  int row = 0;
	  
	  if (this.preferencesPanel != null)
		{
			GridBagConstrainer.constrain(this.bottomPanel,
																this.preferencesPanel,
																0, row,
																3, 1,
																GridBagConstraints.HORIZONTAL,
																GridBagConstraints.WEST,
																1.0, 0.0,
																0, 0, 0, 0);
			row++;
		}
  	// weightx 1.0 lets the status field absorb all extra width, so the buttons keep their natural
  	// size at the right.
  	GridBagConstrainer.constrain(this.bottomPanel,
			                        this.statusText,
				                      0, row,
				                      1, 1,
				                      GridBagConstraints.HORIZONTAL,
				                      GridBagConstraints.WEST,
				                      1.0, 0.0,
				                      0, 0, 0, 0);
  	GridBagConstrainer.constrain(this.bottomPanel,
			                      this.doItButton,
				                    GridBagConstraints.RELATIVE, row,
				                    1, 1,
				                    GridBagConstraints.NONE,
				                    GridBagConstraints.EAST,
				                    0.0, 0.0,
				                    0, 0, 0, 0);
  	GridBagConstrainer.constrain(this.bottomPanel,
			                      this.doneButton,
				                    GridBagConstraints.RELATIVE, row,
				                    1, 1,
				                    GridBagConstraints.NONE,
				                    GridBagConstraints.EAST,
				                    0.0, 0.0,
				                    0, 0, 0, 2);
	}
	
	/**
	 * Gets the scroll pane.
	 *
	 * @return The scroll pane containing the display- a {@link JScrollPane} displaying the contained component.
	 */
	public JScrollPane getScrollPane()
	{
		return this.scrollableContentsPane;
	}
	
	/**
	 * Sets the scrollable contents of this frame.
	 * 
	 * @param c the content for this JFrame.
	 */
	public void setScrollableContent(Component c)
	{
		this.scrollableContentsPane.setViewportView(c);
	}
	
	
	/**
	 * Only InvalidArgumentException is caught and shown as an error dialog. Anything else doIt()
	 * throws propagates to the event thread.
	 */
	final void doItButtonActionPerformed(ActionEvent event)
	{
		try
		{
			this.doIt();
		}
		catch (InvalidArgumentException argE)
		{
			
			this.showError(argE.getMessage());
			return;
		}
	}
	
  /**
   * Implements the Do It button action.
   *
   * @throws InvalidArgumentException if there is a problem with the settings.
   */
  public abstract void doIt() throws InvalidArgumentException;

	/**
	 * Goes through the overridden setVisible(), so Done is refused while any worker is still
	 * running.
	 */
	final void doneButtonActionPerformed(ActionEvent event)
	{
		this.setVisible(false);
	}
	
	/**
	 * Shows or hides the component depending on the boolean
	 * flag visible before pulling the frame to the front if it is visible.
	 *
	 * @param visible boolean flag; if <code>true</code>,
	 *  shows this component; otherwise, hides this component.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		// Hiding is refused while any registered worker is unfinished: a warning is shown, the
		// frame stays visible and quitMe is left unchanged. Finished and null entries are pruned
		// along the way.
		if (!visible)
		{
			synchronized(this.actionWorkers)
			{
		  	for (Iterator<SwingWorker> itr = this.actionWorkers.iterator(); itr.hasNext();)
		  	{
		  		SwingWorker actionWorker = itr.next();
			  	
		  		if (actionWorker != null)
		  		{
		  			if (!actionWorker.isDone())
		  			{
				      JOptionPane.showMessageDialog(this,
												              new String[] {"Attention: " + this.actionDescription + " is in progress.", "Please cancel or wait for completion."},
				                                      this.actionDescription + " is busy",
				                                      JOptionPane.WARNING_MESSAGE);
				      
				      return;	      
		  			}
		  			else
		  			{
		  				// the worker is finished, remove it
			  			itr.remove();
		  			}
		  		}
		  		else
		  		{
		  			// the worker is null so remove it
		  			itr.remove();
		  		}
		  	}
			}
	    
	    // Only reached when every worker has finished, so quitMe means the frame was hidden with
	    // nothing in progress.
	    this.quitMe = true;
		}
		
		super.setVisible(visible);
		
		// toFront() is queued until after the frame is shown, so it acts on a visible window.
		if (visible)
		{
			// pull the frame to the front
			SwingUtilities.invokeLater(new Runnable()
										   {
											   @Override
											   public void run()
											   {
												   ImageOrganiserFrame.this.toFront();
											   }
										   }
								   );
		}
	}

	/**
	 * Adds an action SwingWorker for this ImageOrganiser.
	 *
	 * @param worker the SwingWorker to add.
	 */
	public void addActionWorker(SwingWorker worker)
	{
		synchronized(this.actionWorkers)
		{
			this.actionWorkers.add(worker);
		}
	}
	
	/**
	 * Removes an action SwingWorker for this ImageOrganiser.
	 *
	 * @param worker the SwingWorker to remove.
	 */
	public void removeActionWorker(SwingWorker worker)
	{
		synchronized(this.actionWorkers)
		{
	  	// Removes only the first entry equal to the worker; duplicates added twice need two calls.
	  	for (Iterator<SwingWorker> itr = this.actionWorkers.iterator(); itr.hasNext();)
	  	{
	      if (itr.next().equals(worker))
	      {
	      	// found our match
	      	itr.remove();
	      	break;
	      }
	  	}
		}
	}
	
	/**
	 * Checks whether there are any action workers in progress.
	 *
	 * @return true if there are active action workers.
	 */
	public boolean hasActionWorkers()
	{
		if (this.actionWorkers != null)
		{
			// check to see if we have any SwingWorkers that are not done
			synchronized(this.actionWorkers)
			{
		  	// Pruning is a side effect. The scan stops at the first unfinished worker, so finished
		  	// entries after it stay in the list.
		  	for (Iterator<SwingWorker> itr = this.actionWorkers.iterator(); itr.hasNext();)
		  	{
		  		SwingWorker worker = itr.next();
			  	
		  		if (worker != null)
		  		{
		  			if (!worker.isDone())
			  			return true;
		  			else
		  			{
		  				// the worker is finished, remove it
			  			itr.remove();
		  			}
		  		}
		  		else
		  		{
		  			// the worker is null so remove it
		  			itr.remove();
		  		}
		  	}
			}
		}
		
		return false;
	}
	
	/**
	 * Stops all action workers.
	 *
	 * This method cancels any action workers that are in progress.
	 */
	public void stopActionWorkers()
	{
		// cancel any action workers
		if (this.actionWorkers != null)
		{
			// Cancel all current workers
			synchronized(this.actionWorkers)
			{
		  	// Every entry is removed, including workers still running. cancel(false) does not
		  	// interrupt them, so they run until they notice the cancellation. Meanwhile
		  	// hasActionWorkers() already returns false and setVisible(false) no longer waits for
		  	// them.
		  	for (Iterator<SwingWorker> itr = this.actionWorkers.iterator(); itr.hasNext();)
		  	{
		  		SwingWorker worker = itr.next();
		  		if (worker != null)
		  		{
		  			if (!worker.isDone())
		  				worker.cancel(false);
		  		}
	  			itr.remove();
		  	}
			}
		}

	}
	
	/**
	 * Shows the current status including any progress.
	 */
	public void showStatus()
	{
		this.showStatus("");
	}

	/**
	 * Shows a new status message in the status bar at the bottom of the window.
	 * @param message the status message to display.
	 */
	@Override
	public abstract void showStatus(String message);
	
	/**
	 * Sets a description of the operation carried out by this frame.
	 *
	 * @param actionDescription the description of the action.
	 */
	public void setActionDescription(String actionDescription)
	{
		this.actionDescription = actionDescription;
	}

	/**
	 * Shows a pop-up error message.
	 *
	 * @param message the error message to show.
	 */
	@Override
	public void showError(final String message)
	{
		Beep.boop();
		this.showStatus("ERROR: " + message);
    JOptionPane.showMessageDialog(this,
                                  "Error: " + message + '.',
                                  "Error!",
                                  JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows a list of pop-up error messages.
	 *
	 * @param messages the list of messages.
	 */
	@Override
	public void showError(final String[] messages)
	{
		Beep.boop();
		// Edits the caller's array in place and needs at least one element; an empty array throws
		// ArrayIndexOutOfBoundsException. With one element both edits apply, so {"bad"} becomes
		// "Error: bad.".
		messages[0] = "Error: " + messages[0];
		messages[messages.length - 1] = messages[messages.length - 1] + ".";
		// The status line shows only the first message, followed by " ..." to mark that more
		// follow.
		this.showStatus("ERROR: " + messages[0] + " ...");
    JOptionPane.showMessageDialog(this,
                                  messages,
                                  "Error!",
                                  JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows a pop-up error message with the option to not show the message in the future.
	 *
	 * @param message the error message to show.
	 * @return true if the selected checkbox (against showing such messages in the future) was selected.
	 */
	@Override
	public boolean showSuppressibleError(final String message)
	{
		return showSuppressibleError(this, message);
	}

	/**
	 * Shows a pop-up error message with the option to not show the message in the future.
	 *
	 * @param parentComponent the parent component for the dialog.
	 * @param message the error message to show.
	 * @return true if the selected checkbox (against showing such messages in the future) was selected.
	 */
	public static boolean showSuppressibleError(final Component parentComponent, final String message)
	{
		Beep.boop();
		JCheckBox notAgainCB = new JCheckBox("Do not show this message again");
		notAgainCB.setToolTipText("<html>Select if you do not want this message to be shown again in this session");
		TogglerActionListener listener = new TogglerActionListener(notAgainCB);
		notAgainCB.addActionListener(listener);
		String dialogMessage = "Error: " + message + '.';

		// The dialog is modal, so the checkbox state is final by the time the listener's value is
		// read below.
		JOptionPane.showMessageDialog(parentComponent,
				                                     new Object[] {dialogMessage, notAgainCB},
				                                     "Error!",
				                                     JOptionPane.ERROR_MESSAGE);
		// The checkbox is new and unselected, so this is false unless the user ticked it.
		return listener.selected;
	} // showSuppressibleError() method

	/**
	 * Shows a pop-up warning message.
	 *
	 * @param message the warning message to show.
	 */
	public void showWarning(final String message)
	{
		Beep.boop();
		this.showStatus("WARNING: " + message);
    JOptionPane.showMessageDialog(this,
									                  "Warning: " + message + '.',
									                  "Warning!",
									                  JOptionPane.WARNING_MESSAGE);
	} // showWarning(String) method

	/**
	 * Static class to monitor the state of a checkbox, and return it after
	 * the checkbox has been action-ed on.
	 */
	static class TogglerActionListener implements ActionListener
	{
		final JCheckBox cb;
		Boolean selected;

		TogglerActionListener(final JCheckBox cb)
		{
			this.cb = cb;
			this.selected = cb.isSelected();
		} // constructor
		
		@Override
		public void actionPerformed(final ActionEvent evt)
		{			
			this.selected = this.cb.isSelected();
		} // actionPerformed() method
	} // Toggler inner class
	
	/**
	 * Gets the ImageViewer object displaying the current image in this frame.
	 *
	 * @return the currently displayed image's ImageViewer object, or null if none present.
	 */
	public ImageViewer getDisplayer()
	{
		return this.imageDisplayer;
	} // getDisplayer() method
	
	/**
	 * Sets the busy cursors.
	 */
	@Override
	public void busyCursors()
	{
		// Disabling goes through the override below, so the preferences panel is disabled too.
		this.setEnabled(false);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		if (this.imageDisplayer != null)
			this.imageDisplayer.busyCursors();
	}
	
	/**
	 * Resets the cursors to default.
	 */
	@Override
	public void readyCursors()
	{
		this.setEnabled(true);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		if (this.imageDisplayer != null)
			this.imageDisplayer.readyCursors();
	}
	
	/**
	 * Gets the parent {@link Component} for GUI components
	 * such as {@link javax.swing.JOptionPane} dialogs or {@link javax.swing.JFileChooser}.
	 *
	 * @return this frame.
	 */
	@Override
	public Component getParentComponent()
	{
		return this;
	}
	
	/**
	 * Gets the {@link JFrame} associated with this ImageOrganiserFrame.
	 *
	 * @return the JFrame.
	 */
	public JFrame getJFrame()
	{
		return this;
	}
		
	/**
	 * Enables (or disables) this frame and its preferences panel, if any.
	 * @param enabled if true, enable this frame as well as the preferences panel.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		// Keeps the preferences panel's enabled state in step with the frame, since the panel can
		// save or reset settings independently.
		super.setEnabled(enabled);
		if (this.preferencesPanel != null)
			this.preferencesPanel.setEnabled(enabled);
	}
	
	/**
	 * Sets the defaults in GUI components.
	 * <p>
	 * This method should be over-ridden by sub-classes to set the default values in their
	 * specialised panels.
	 */
	@Override
	public void setDefaults()
	{
	}
	
	/**
	 * Saves the user's preferences from GUI components.
	 *
	 * @param prefs the Preferences node to save the preferences to.
	 * @throws InvalidArgumentException if any of the preferences are invalid.
	 */
	@Override
	public void savePreferences(Preferences prefs)
		throws InvalidArgumentException
	{
	}
	
} // class ImageOrganiserFrame
