package com.velsavia.video;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import com.velsavia.geom3d.ImageDisplayFrame3D;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MessageShower;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.media.NoDataSinkException;
import javax.media.NoProcessorException;
import javax.media.protocol.FileTypeDescriptor;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * An interactive class to control and save real-time video.
 */
public class VideoRecorderDialog extends JDialog implements RecordingView, MessageShower
{
	/**
	 * The icons. The artwork is missing, so these are blank placeholders.
	 */
	private static final ImageIcon RECORD_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	private static final ImageIcon PAUSE_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	private static final ImageIcon SAVE_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	private static final ImageIcon CANCEL_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	private static final ImageIcon QUICK_TIME_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	private static final ImageIcon AVI_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	/**
	 * Path to preferences node.
	 */
	static final String PREFS_PATH = "/com/velsavia/recorder";
	
	/**
	 * Title of the dialog.
	 */
	public static final String TITLE = "Record cine ...";
	
	/**
	 * Preferences key for the movie type.
	 */
	private static final String MOVIE_TYPE_KEY = "movieType";
	
	/**
	 * Preferences key for the frame rate.
	 */
	private static final String FPS_KEY = "fps";
	
	/**
	 * Minimum number of frames per second.
	 */
	private static final int MIN_FPS = 1;
	
	/** Maximum number of frames per second. */
	private static final int MAX_FPS = 30;
	
	/**
	 * Default number of frames per second.
	 */
	private static final int DEFAULT_FPS = 10;
		
	/**
	 * Text for the record button.
	 */
	private static final String RECORD_LABEL = "Record";
	
	/** Text for the pause button. */
	private static final String PAUSE_LABEL = "Pause";
	
	/**
	 * The Frame that contains the 3D ImageDisplayFrame to movie.
	 */
	private final ImageDisplayFrame3D frame;
	
	/**
	 * The frame rate slider.
	 */
	private final JSlider fpsSlider;
	
	/**
	 * The file selection panel for Quick Time movies.
	 */
	final FileSelectionPanel quickTimeFileSelector;
	
	/**
	 * The file selection panel for AVI movies.
	 */
	final FileSelectionPanel aviFileSelector;
	
	/**
	 * The Quick Time checkbox.
	 */
	private final JCheckBox quickTimeCheckBox = new JCheckBox("Quick Time");
	
	/**
	 * The AVI checkbox.
	 */
	private final JCheckBox aviCheckBox = new JCheckBox("AVI");
	
	/**
	 * The record button.  Pressing this will start recording, pause
	 * the recording, or resume the recording, as appropriate.
	 */
	final JToggleButton recordButton;
	
	/**
	 * The save button.  Pressing this will stop the recording and
	 * save the image.
	 */
	private final JButton saveButton;
	
	/**
	 * The cancel button.  Pressing this will stop the recording and
	 * discard any recorded frames.
	 */
	private final JButton cancelButton;
	
	/**
	 * The done button.
	 */
	private final DoneButton doneButton;
	
	/**
	 * The recording indicator.
	 */
	RecordingIndicator recordingIndicator;
	
	/**
	 * Text field for status.
	 */
	private final JTextField statusField;
	
	/**
	 * The MovieRecorder object.
	 */
	MovieRecorder recorder;
	
	/**
	 * Constructor.
	 * @param frame contains the 3D movie to record.
	 */
	public VideoRecorderDialog(final ImageDisplayFrame3D frame)
	{
		super(frame, "Create Video");
		
		// create Swing components as appropriate ...
		this.recordButton = new JToggleButton(RECORD_LABEL, UIScaling.scaleImage(RECORD_ICON));
		// Null insets keep the icon-and-text button compact; Save and Cancel get the same margins
		// further down.
		this.recordButton.setMargin(ComponentUtils.NULL_INSETS);
		
		// The group keeps the two format check-boxes exclusive, so clicking one clears the other.
		ButtonGroup formatButtonGrp = new ButtonGroup();
		formatButtonGrp.add(this.quickTimeCheckBox);
		formatButtonGrp.add(this.aviCheckBox); 

		this.saveButton = new JButton("Save", UIScaling.scaleImage(SAVE_ICON));
		this.cancelButton = new JButton("Cancel", UIScaling.scaleImage(CANCEL_ICON));
		// Save and Cancel stay disabled until a recording starts; stopRecording and
		// cancelRecording disable them again.
		this.saveButton.setEnabled(false);
		this.cancelButton.setEnabled(false);

		this.recordingIndicator = new RecordingIndicator();
		this.statusField = new JTextField();
		// A null recorder means no recording is in progress; RecordToggleAction relies on this to
		// choose between starting and resuming.
		this.recorder = null;
		this.frame = frame;
		
		// get the defaults from Preferences
		Preferences prefs = Preferences.userRoot().node(PREFS_PATH);
		// The stored rate is only ever written from this slider in startRecording, so it normally
		// lies within MIN_FPS to MAX_FPS, the range JSlider requires of its initial value.
		int defaultFPS = prefs.getInt(FPS_KEY, DEFAULT_FPS);
		this.fpsSlider = new JSlider(JSlider.HORIZONTAL, MIN_FPS, MAX_FPS, defaultFPS);
		this.fpsSlider.setPaintLabels(true);
		// Label keys are slider values; only the top label carries the unit, giving 1, 5, 10, 20
		// and 30fps.
		Dictionary<Integer, Component> labels = new Hashtable<>();
		labels.put(Integer.valueOf(MIN_FPS), new JLabel(Integer.toString(MIN_FPS)));
		labels.put(Integer.valueOf(5), new JLabel(Integer.toString(5)));
		labels.put(Integer.valueOf(10), new JLabel(Integer.toString(10)));
		labels.put(Integer.valueOf(20), new JLabel(Integer.toString(20)));
		labels.put(Integer.valueOf(MAX_FPS), new JLabel(Integer.toString(MAX_FPS) + "fps"));
		this.fpsSlider.setLabelTable(labels);
		// The listener fires on every value change, including while the knob is being dragged.
		this.fpsSlider.addChangeListener(new FrameRateListener(this));
		
		// set up the recording panel
		this.quickTimeFileSelector = new FileSelectionPanel(this, new String[]{".mov"},
		                                                    UIScaling.scaleImage(QUICK_TIME_ICON),
		                                                    "Quick Time Video",
		                                                    "is for saving a Quick Time movie",
		                                                    false);
		this.aviFileSelector = new FileSelectionPanel(this, new String[]{".avi"},
		                                              UIScaling.scaleImage(AVI_ICON),
		                                              "Microsoft AVI",
		                                              "is for saving an AVI movie",
		                                              false);
		FileTypeDescriptor movieType;
		// The type is stored as its descriptor's string form and compared without regard to case.
		String movieTypeName = prefs.get(MOVIE_TYPE_KEY, VideoDataSource.defaultType.toString());
		// Quick Time is the fallback: a stored name matching neither type still selects Quick
		// Time, so exactly one check-box starts selected and exactly one file selector starts
		// visible.
		movieType = VideoDataSource.quickTimeType;
		if (movieTypeName.equalsIgnoreCase(VideoDataSource.quickTimeType.toString()))
			movieType = VideoDataSource.quickTimeType;
		if (movieTypeName.equalsIgnoreCase(VideoDataSource.aviType.toString()))
			movieType = VideoDataSource.aviType;
		// Only the file selector for the selected format is visible; the two select actions keep
		// this in step when the user switches format.
		this.quickTimeCheckBox.setSelected(movieType == VideoDataSource.quickTimeType);
		this.quickTimeFileSelector.setVisible(movieType == VideoDataSource.quickTimeType);
		this.aviCheckBox.setSelected(movieType == VideoDataSource.aviType);
		this.aviFileSelector.setVisible(movieType == VideoDataSource.aviType);		
		
		// add the listeners
		this.quickTimeCheckBox.addActionListener(new QuickTimeSelectAction(this));
		this.aviCheckBox.addActionListener(new AviSelectAction(this));
		this.doneButton = new DoneButton(this);
		this.saveButton.setMargin(ComponentUtils.NULL_INSETS);
		this.cancelButton.setMargin(ComponentUtils.NULL_INSETS);
		// One toggle button drives start, pause and resume; RecordToggleAction picks which from
		// its selection and the recorder.
		this.recordButton.addActionListener(new RecordToggleAction(this));
		this.saveButton.addActionListener(new SaveAction(this));
		this.cancelButton.addActionListener(new CancelAction(this));
		
		// make display non-editable
		this.statusField.setEditable(false);
		this.statusField.setBackground(Color.white);

		// tool tips
		this.fpsSlider.setToolTipText("Set the target frame rate for the video recording");
		this.quickTimeCheckBox.setToolTipText("Select to create a Quick Time movie (recommended)");
		this.aviCheckBox.setToolTipText("Select to create an AVI movie");
		this.recordingIndicator.setToolTipText("Indicates recording activity");
		this.recordButton.setToolTipText("Click to start recording");
		this.saveButton.setToolTipText("Click to stop recording and save the movie to disk");
		this.cancelButton.setToolTipText("Click to stop recording and discard the movie");
		this.doneButton.setToolTipText("Click to cancel any recording and close this dialog");

		// set up the panels
		JPanel formatPanel = new JPanel();
		formatPanel.setBorder(new TitledBorder("Video format"));
		formatPanel.setLayout(new GridBagLayout());
		JLabel quickTimeLabel = new JLabel(UIScaling.scaleImage(QUICK_TIME_ICON), SwingConstants.CENTER);
		JLabel aviLabel = new JLabel(UIScaling.scaleImage(AVI_ICON), SwingConstants.CENTER);
		GridBagConstrainer.constrain(formatPanel, quickTimeLabel,
									 0, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.NONE,	// fill
									 GridBagConstraints.WEST,	// anchor
									 0.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 5,	// left padding
									 0,	// bottom padding
									 0);// right padding
		GridBagConstrainer.constrain(formatPanel, this.quickTimeCheckBox,
									 1, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.NONE,	// fill
									 GridBagConstraints.WEST,	// anchor
									 0.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 5,	// left padding
									 0,	// bottom padding
									 0);// right padding
		GridBagConstrainer.constrain(formatPanel, aviLabel,
									 2, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.NONE,	// fill
									 GridBagConstraints.WEST,	// anchor
									 0.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 15,	// left padding
									 0,	// bottom padding
									 0);// right padding
		GridBagConstrainer.constrain(formatPanel, this.aviCheckBox,
									 3, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.NONE,	// fill
									 GridBagConstraints.WEST,	// anchor
									 0.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 5,	// left padding
									 0,	// bottom padding
									 0);// right padding
		// This empty filler takes all extra width (weightx 1.0), keeping the icons and check-boxes
		// packed to the left.
		GridBagConstrainer.constrain(formatPanel, new JPanel(),
									 4, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,	// fill
									 GridBagConstraints.WEST,	// anchor
									 1.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 5,	// left padding
									 0,	// bottom padding
									 0);// right padding
		// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so each file selector spans the
		// whole row beneath the format choices.
		GridBagConstrainer.constrain(formatPanel, this.quickTimeFileSelector,
									 0, 1,	// gridx, gridy
									 0, 1,	// gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,	// fill
									 GridBagConstraints.WEST,	// anchor
									 1.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 0,	// left padding
									 0,	// bottom padding
									 0);// right padding
		// Both selectors have their own row but only one is visible; GridBagLayout gives no space
		// to invisible components, so the hidden row collapses.
		GridBagConstrainer.constrain(formatPanel, this.aviFileSelector,
									 0, 2,	// gridx, gridy
									 0, 1,	// gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,	// fill
									 GridBagConstraints.WEST,	// anchor
									 1.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 0,	// left padding
									 0,	// bottom padding
									 0);// right padding

		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(statusPanel, this.statusField,
									 0, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,	// fill
									 GridBagConstraints.WEST,	// anchor
									 1.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 0,	// left padding
									 0,	// bottom padding
									 0);// right padding
		GridBagConstrainer.constrain(statusPanel, this.doneButton,
									 1, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.NONE,	// fill
									 GridBagConstraints.EAST, // anchor
									 0.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 0,	// left padding
									 0,	// bottom padding
									 2);// right padding

		JPanel fpsPanel = new JPanel();
		fpsPanel.setLayout(new GridBagLayout());
		fpsPanel.setBorder(new TitledBorder("Recording frames per second"));
		GridBagConstrainer.constrain(fpsPanel, this.fpsSlider,
									 0, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 1.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 0,	// left padding
									 0,	// bottom padding
									 0);// right padding

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(buttonPanel, new JPanel(),
									 GridBagConstraints.RELATIVE, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.NONE,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 0.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 0,	// left padding
									 0,	// bottom padding
									 0);// right padding
		GridBagConstrainer.constrain(buttonPanel, this.recordingIndicator,
									 GridBagConstraints.RELATIVE, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.NONE,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 0.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 0,	// left padding
									 0,	// bottom padding
									 5);// right padding
		GridBagConstrainer.constrain(buttonPanel, this.recordButton,
									 GridBagConstraints.RELATIVE, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.NONE,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 0.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 2,	// left padding
									 0,	// bottom padding
									 2);// right padding
		GridBagConstrainer.constrain(buttonPanel, this.saveButton,
									 GridBagConstraints.RELATIVE, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.NONE,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 0.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 2,	// left padding
									 0,	// bottom padding
									 2);// right padding
		GridBagConstrainer.constrain(buttonPanel, this.cancelButton,
									 GridBagConstraints.RELATIVE, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.NONE,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 0.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 10,	// left padding
									 0,	// bottom padding
									 0);// right padding
		GridBagConstrainer.constrain(buttonPanel, new JPanel(),
									 GridBagConstraints.RELATIVE, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.NONE,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 0.0, 0.0,	// weightx, weighty
									 0,	// top padding
									 0,	// left padding
									 0,	// bottom padding
									 0);// right padding
		
		// now add the components onto the dialog
		Container contentPane = this.getContentPane();

		// JDialog forwards setLayout to its content pane, so the constraints below apply to
		// contentPane.
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(contentPane, formatPanel,
									 0, 0,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 1.0, 0.0,	// weightx, weighty
									 0, 0, 0, 0);	// top, left, bottom, right
		// Rows from here use gridy RELATIVE, so each is placed below the previous one in the order
		// added.
		GridBagConstrainer.constrain(contentPane, new VideoSizePanel(this, frame),
									 0, GridBagConstraints.RELATIVE,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 1.0, 0.0,	// weightx, weighty
									 0, 0, 0, 0);	// top, left, bottom, right
		GridBagConstrainer.constrain(contentPane, fpsPanel,
									 0, GridBagConstraints.RELATIVE,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 1.0, 0.0,	// weightx, weighty
									 0, 0, 0, 0);	// top, left, bottom, right
		// This empty panel is the only row with weighty 1.0, so it absorbs extra height, keeping
		// the settings at the top and the buttons and status at the bottom.
		GridBagConstrainer.constrain(contentPane, new JPanel(),
									 0, GridBagConstraints.RELATIVE,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.BOTH,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 1.0, 1.0,	// weightx, weighty
									 0, 0, 0, 0);	// top, left, bottom, right
		GridBagConstrainer.constrain(contentPane, buttonPanel,
									 0, GridBagConstraints.RELATIVE,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 1.0, 0.0,	// weightx, weighty
									 2, 0, 2, 0);	// top, left, bottom, right
		GridBagConstrainer.constrain(contentPane, statusPanel,
									 0, GridBagConstraints.RELATIVE,	// gridx, gridy
									 1, 1,	// gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,	// fill
									 GridBagConstraints.CENTER,	// anchor
									 1.0, 0.0,	// weightx, weighty
									 0, 0, 0, 0);	// top, left, bottom, right

		// The first pack gives the record button a real size; before layout its size is zero wide
		// and zero high.
		this.pack();
		this.clearStatus();
		
		// resize the recording buttons
		Dimension buttonSize = this.recordButton.getSize();
		this.recordButton.setPreferredSize(buttonSize);
		this.saveButton.setPreferredSize(buttonSize);
		this.saveButton.setSize(buttonSize);
		this.cancelButton.setPreferredSize(buttonSize);
		this.cancelButton.setSize(buttonSize);
		
		// Pack again so the layout uses the new preferred sizes.
		this.pack();
	} // constructor
	
	/**
	 * Override setVisible to cancel recording when the dialog is hidden.
	 * @param visible Whether the dialog is visible or not.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		// Hiding the dialog cancels any recording in progress; with no recorder this only resets
		// the controls and shows the cancelled status.
		super.setVisible(visible);
		
		if (!visible)
			cancelRecording();
	} // setVisible
	
	/**
	 * Enable or disable the fps slider, the file selectors and the format check-boxes.
	 * @param enable whether to enable the controls.
	 */
	private void setControlsEnabled(boolean enable)
	{
		// These settings are read once when a recording starts, so they are locked while a
		// recorder exists and unlocked again on stop or cancel.
		this.fpsSlider.setEnabled(enable);
		this.quickTimeFileSelector.setEnabled(enable);
		this.aviFileSelector.setEnabled(enable);		
		this.quickTimeCheckBox.setEnabled(enable);
		this.aviCheckBox.setEnabled(enable);
		
	} // setControlsEnabled
	
	final int getFramesPerSecond()
	{
		// Always within MIN_FPS to MAX_FPS, so never zero; MovieRecorder divides by this value.
		return this.fpsSlider.getValue();
	} // getFramesPerSecond

	/**
	 * Get the movie type (Quick Time, AVI, etc.)
	 * @return the movie type.
	 */
	private FileTypeDescriptor getMovieType()
	{
		// The button group normally keeps one box selected, so the default type is only a
		// fallback.
		if (this.quickTimeCheckBox.isSelected())
			return VideoDataSource.quickTimeType;
		else if (this.aviCheckBox.isSelected())
			return VideoDataSource.aviType;
		else // shouldn't happen
			return VideoDataSource.defaultType;
	} // getMovieType
	
	/**
	 * Gets the movie file name.
	 * @return the movie file name as a String.
	 * @throws UnsetFileException if the file is unset.
	 * @throws IOException if there is an other file error.
	 */
	private String getMovieFileName() 
		throws UnsetFileException, IOException
	{
		// Follows the same selection as getMovieType; anything other than Quick Time reads the AVI
		// selector. getFile throws UnsetFileException when no file has been chosen.
		if (this.quickTimeCheckBox.isSelected())
			return this.quickTimeFileSelector.getFile().toString();
		else // aviCheckBox.isSelected() is true
			return this.aviFileSelector.getFile().toString();
	} // getMovieFileName


	/**
	 * Starts recording.
	 */
	void startRecording()
	{
		try
		{
			// All arguments are evaluated and the writer built before assignment, so an unset file
			// name or a writer failure leaves recorder null and the next Record press tries a
			// fresh start.
			this.recorder = new MovieRecorder(frame.getCanvas3D(), 
		                                      this, 
		                                      this.getFramesPerSecond(),
		                                      this.getMovieType(),
		                                      this.getMovieFileName(),
		                                      this.recordingIndicator);
			// Launches the capture thread; frames are taken on that thread, not on the caller's.
			this.recorder.start2();
			
			// reset the record button
			this.recordButton.setIcon(UIScaling.scaleImage(PAUSE_ICON));
			this.recordButton.setText(PAUSE_LABEL);
			
			// enable the movie buttons
			this.saveButton.setEnabled(true);
			this.cancelButton.setEnabled(true);
			// disable the fps slider and the file selectors
			this.setControlsEnabled(false);
			
			this.recordButton.setToolTipText("Click to pause recording");
			
			// save the preferences
			Preferences prefs = Preferences.userRoot().node(PREFS_PATH);
			// Preferences are written only after a successful start, so a failed attempt leaves
			// the stored defaults unchanged.
			prefs.putInt(FPS_KEY, this.getFramesPerSecond());
			prefs.put(MOVIE_TYPE_KEY, this.getMovieType().toString());		
		}
		catch (UnsetFileException ex)
		{
			// Deselect the toggle so the button state matches the absence of a recording.
			this.recordButton.setSelected(false);
			this.showStatus("set the movie file name");
			this.showError("the movie file name is not set");
		}
		catch (NoProcessorException | NoDataSinkException | IOException ex)
		{
			this.recordButton.setSelected(false);
			this.showStatus(ex.getMessage());
			this.showError(ex.getMessage());
		}
	} // startRecording
	

	void pauseRecording()
	{
		this.recordButton.setSelected(false);
		this.recordButton.setIcon(UIScaling.scaleImage(RECORD_ICON));
		this.recordButton.setText(RECORD_LABEL);
		
		// Save and Cancel stay enabled so a paused recording can still be saved or discarded.
		this.saveButton.setEnabled(true);
		this.cancelButton.setEnabled(true);
		
		// With no recorder this only updates the controls.
		if (this.recorder != null)
			this.recorder.pause();

		this.recordButton.setToolTipText("Click to resume recording");
	} // pauseRecording

	void resumeRecording()
	{
		this.recordButton.setSelected(true);
		this.recordButton.setIcon(UIScaling.scaleImage(PAUSE_ICON));
		this.recordButton.setText(PAUSE_LABEL);
		
		this.saveButton.setEnabled(true);
		this.cancelButton.setEnabled(true);
		
		if (this.recorder != null)
			this.recorder.resume();

		this.recordButton.setToolTipText("Click to pause recording");
	} // resumeRecording

	/**
	 * Saving is handed to the capture thread: stop only sets the STOPPED state, and the thread
	 * finishes the movie when it next tests its loop.
	 */
	void stopRecording()
	{
		this.recordButton.setSelected(false);
		this.recordButton.setIcon(UIScaling.scaleImage(RECORD_ICON));
		this.recordButton.setText(RECORD_LABEL);
		
		// disable stop/cancel buttons
		this.saveButton.setEnabled(false);
		this.cancelButton.setEnabled(false);
		
		// stop the thread capturing the frames
		if (this.recorder != null)
		{
			this.recorder.stop();
			// Dropping the recorder makes the next Record press start a new recording rather than
			// resume.
			this.recorder = null;
		}
		
		// enable the fps slider and the file selectors
		this.setControlsEnabled(true);

		this.recordButton.setToolTipText("Click to start recording");
	} // stopRecording
	
	/**
	 * Also called from CaptureThread when a frame cannot be added or its sleep is interrupted, so
	 * it runs on that thread as well as the event thread.
	 */
	void cancelRecording()
	{
		this.recordButton.setSelected(false);
		this.recordButton.setIcon(UIScaling.scaleImage(RECORD_ICON));
		this.recordButton.setText(RECORD_LABEL);
		
		// disable stop/cancel buttons
		this.saveButton.setEnabled(false);
		this.cancelButton.setEnabled(false);
		
		// cancel the recording thread
		if (this.recorder != null)
		{
			// cancel only sets the CANCELLED state; the capture thread then finishes the movie as
			// discarded.
			this.recorder.cancel();
			this.recorder = null;
		}
		
		// enable the fps slider and the file selectors
		this.setControlsEnabled(true);
		this.recordButton.setToolTipText("Click to start recording");

		this.showStatus("recording cancelled");
	} // cancelRecording
	
	/**
	 * @return this dialog.
	 */
	@Override
	public Component getParentComponent()
	{
		return (Component)this;
	} // getParentComponent
	

	/**
	 * Set the status display to blank.
	 */
	public void clearStatus()
	{
		this.showStatus("");
	} // clearStatus
	
	/**
	 * Show program status messages.
	 * @param status the status message.
	 */
	@Override
	public void showStatus(final String status)
	{
		// Every status line carries the "Recorder: " prefix, e.g. "Recorder: recording paused".
		this.statusField.setText("Recorder: " + status);
	} // showStatus
		
	/**
	 * Show an error message in a pop-up dialog.
	 *
	 * @param message The error message to display.
	 */
	@Override
	public void showError(final String message)
	{
		// Unlike the array form, this leaves the status field unchanged.
		Beep.boop();
		JOptionPane.showMessageDialog(this, "Error: " + message + ".", "Error!", JOptionPane.ERROR_MESSAGE);
	} // showError


	/**
	 * Show an error message in a pop-up dialog.
	 *
	 * @param message The error message to display, in the form of an array of strings, one per line.
	 */
	@Override
	public void showError(final String[] message)
	{
		// The caller's array is modified in place and must hold at least one line. A single line
		// {"disk full"} shows as "Error: disk full." and the status reads "Recorder: ERROR: Error:
		// disk full. ...".
		Beep.boop();
		
		// prepend error to first line
		message[0] = "Error: " + message[0];
		
		// append period to last line
		message[message.length - 1] = message[message.length - 1] + ".";
		
		JOptionPane.showMessageDialog(this, message, "Error!", JOptionPane.ERROR_MESSAGE);

		// show the first line on the status bar
		this.showStatus("ERROR: " + message[0] + " ...");
	} // showError

	/**
	 * Show an suppressible error message in a pop-up dialog.
	 * This is a message which may appear easily, but which the user may suppress
	 * from further showing.
	 *
	 * @param message The error message to display.
	 * @return true if all further such messages should be shown.
	 */
	@Override
	public boolean showSuppressibleError(final String message)
	{
		return ImageOrganiserFrame.showSuppressibleError(this, message);
	} // showSuppressibleError

	/**
	 * Sets the cursor of this dialog to a busy cursor.
	 */
	@Override
	public void busyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	} // busyCursors

	/**
	 * Sets the cursor of this dialog to the ready (i.e. default) cursor.
	 */
	@Override
	public void readyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	} // readyCursors

} // VideoRecorderDialog class

/* end of VideoRecorderDialog class */
