/*
 * Builds and runs a Swing window that masks an input image using either a second image or the ROIs
 * read from a file. The constructor creates the two image panels, then lays out the rest of the
 * window. It restores the last-used options from one preferences node and places the window on
 * screen. When the user applies, doIt reads the input, the mask source, the background value and
 * the mask action and mode, then hands them all to a MaskerWorker that runs in the background.
 * busyCursors and readyCursors bracket that step. savePreferences and setDefaults write back or
 * reset the same options.
 */
package com.velsavia.apps.mask;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The MaskingFrame applies masks to images.
 */
public final class MaskingFrame extends ImageOrganiserFrame implements PreferencesSettable
{
	/**
	 * Use image or roi keys for the last-used options
	 */
	private final static String MASK_USING_IMAGE_KEY = "maskUsingImage";
	/**
	 * Mask pixels outside the ROI key for the last-used ROI options.
	 */
	private final static String MASK_OUTSIDE_KEY     = "maskOutside";
	/**
	 * Mask value key for the last-used ROI options.
	 */
	private final static String MASK_VALUE_KEY       = "maskValue";
	/**
	 * Binary masked image key for the last-used ROI options.
	 */
	private final static String BINARY_MASKED_IMAGE_KEY = "binaryMaskedImage";
	/**
	 * The label for the background value field.
	 */
	final              JLabel     backgroundLabel    = new JLabel( "Background pixel value: " );
	/**
	 * The text field for setting the background (i.e. mask) value.
	 */
	final              JTextField backgroundField    = new JTextField();
	/**
	 * The checkbox for whether to always create a binary output image.
	 */
	final              JCheckBox  binaryOutputCheckBox  = new JCheckBox( "Always create a binary output (masked) image" );
	/**
	 * The input image selection panel.
	 */
	private final InputImageSelectionPanel inputImagePanel;
	/**
	 * The "mask using a mask image" button.
	 */
	final JRadioButton maskImageButton = new JRadioButton( "Mask using an image" );
	/**
	 * The "mask using ROIs button.
	 */
	private final JRadioButton maskRoisButton = new JRadioButton( "Mask using ROIs" );
	/**
	 * The JPanel to select how to combine the masks.
	 */
	private CombineMode.Panel combineModePanel;

	/**
	 * The mask image selection panel.
	 */
	final InputImageSelectionPanel maskImagePanel;
	/**
	 * The ROI file selection panel.
	 */
	ROIFileSelectionPanel roiFilePanel;
	/**
	 * Mask the inside of the image button.
	 */
	private final JRadioButton maskInsideButton  = new JRadioButton( MaskAction.MASK_INSIDE.toString() );
	/**
	 * Mask the outside of the image button.
	 */
	private final JRadioButton maskOutsideButton = new JRadioButton( MaskAction.MASK_OUTSIDE.toString() );
	/**
	 * Mask the inside of the image button, soft masked at the border.
	 */
	private final JRadioButton maskInsideSoftButton = new JRadioButton( MaskAction.MASK_INSIDE_SOFT.toString() );
	/**
	 * Mask the outside of the image button, soft masked at the border.
	 */
	private final JRadioButton maskOutsideSoftButton = new JRadioButton( MaskAction.MASK_OUTSIDE_SOFT.toString() );
	/**
	 * The JPanel to select the mask mode.
	 */
	private MaskMode.Panel maskModePanel;

	/**
	 * Constructs the image masking frame without an image displayer.
	 */
	public MaskingFrame()
	{
		// Passes no viewer, which makes the main constructor place the frame near the top centre
		// of the screen rather than relative to a viewer window.
		this( ( ImageViewer ) null );
	}

	/**
	 * Constructs the image masking frame.
	 *
	 * @param imageDisplayer where to display the top level image.
	 */
	public MaskingFrame( final ImageViewer imageDisplayer )
	{
		// The preference path passed here is the same node that buildComponents reads the
		// last-used masking options from.
		super( imageDisplayer,
			   "Image Masking",
			   "com/velsavia/apps/mask" );

		this.setIconImages( MaskIcons.getImages() );

		// Both image panels are final and must exist before buildComponents, which gives them
		// borders and places them in the content pane.
		this.inputImagePanel = new InputImageSelectionPanel( this );
		this.maskImagePanel = new InputImageSelectionPanel( this );
		this.buildComponents();
		// pack comes before getSize, so frameSize below holds the laid-out size that the
		// positioning uses.
		this.pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		if ( imageDisplayer == null )
		{
			// position it in the middle horizontally, and 25 below the top vertically
			this.setLocation( ( screenSize.width - frameSize.width ) / 2, 25 );
		}
		else
		{
			Point displayerLocation = imageDisplayer.getFrame().getLocation();
			Dimension displayerSize = imageDisplayer.getFrame().getSize();
			// x is half of (screen width minus the viewer's right edge plus the frame width). For
			// example, a 1920 screen, a viewer at x=100 of width 800 and a frame of width 500 give
			// (1920 - 400) / 2 = 760.
			int spaceRight = ( int ) ( screenSize.width - ( displayerLocation.getX() + displayerSize.width - frameSize.width ) );
			this.setLocation( spaceRight / 2, 25 );

		}
		FrameUtils.makeFullyVisible( this );

		this.showStatus();

	} // MaskingFrame() constructor


	/**
	 * Builds the frame components.
	 */
	private void buildComponents()
	{
		// set up the text and labels
		this.setActionDescription( "image masking" );
		this.doItButton.setText( "Apply" );
		this.doItButton.setToolTipText( "Apply the mask" );
		this.doneButton.setToolTipText( "Finish with Image Masking" );

		// The ROI panel is created here rather than in the constructor, and the combine-mode and
		// mask-mode panels are added inside it further down.
		this.roiFilePanel = new ROIFileSelectionPanel( this, "contains the mask ROIs" );
		this.roiFilePanel.setBorder( new TitledBorder( "ROI masking" ) );
		this.roiFilePanel.setToolTipText( "contains the ROIs used for masking" );

		JPanel backgroundPanel = new JPanel();
		backgroundPanel.setLayout( new GridBagLayout() );

		// Three options come back from this node, each with a default: background 0.0, mask
		// outside true, and mask using an image true.
		Preferences prefs = Preferences.userRoot().node( "com/velsavia/apps/mask" );
		// The saved double is shown in Double.toString form, so the default appears as "0.0".
		this.backgroundField.setText( Double.toString( prefs.getDouble( MASK_VALUE_KEY, 0.0 ) ) );
		this.backgroundField.setColumns( 10 );
		this.backgroundField.setToolTipText( "Pixels that are not part of the mask are set to this value" );
		this.binaryOutputCheckBox.setToolTipText( "<html>Select to produce an output (masked) image where:" +
			"<ul><li>Pixels inside the mask have an intensity value of 1.</li>" +
			"<li>Pixels outside the mask have an intensity value of 0.</li></ul>" );
		this.binaryOutputCheckBox.addActionListener( new DisableOnSelectListener( this ) );
		// Row 0 holds the label, then the field, then an empty stretching panel that takes spare
		// width so the label and field stay packed to the left. Row 1 holds the binary-output
		// checkbox across the full width.
		GridBagConstrainer.constrain( backgroundPanel,
									  this.backgroundLabel,
									  GridBagConstraints.RELATIVE,
									  0,
									  1,
									  1,
									  GridBagConstraints.NONE,
									  GridBagConstraints.WEST,
									  0.0,
									  0.0,
									  0,
									  5,
									  0,
									  0 );
		GridBagConstrainer.constrain( backgroundPanel,
									  this.backgroundField,
									  GridBagConstraints.RELATIVE,
									  0,
									  1,
									  1,
									  GridBagConstraints.NONE,
									  GridBagConstraints.WEST,
									  0.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( backgroundPanel,
									  new JPanel(),
									  GridBagConstraints.RELATIVE,
									  0,
									  1,
									  1,
									  GridBagConstraints.BOTH,
									  GridBagConstraints.WEST,
									  1.0,
									  1.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( backgroundPanel,
									  this.binaryOutputCheckBox,
									  0,
									  1,
									  GridBagConstraints.REMAINDER,
									  1,
									  GridBagConstraints.NONE,
									  GridBagConstraints.WEST,
									  0.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );

		// The four action buttons sit in two rows, hard actions above and soft actions below. A
		// filler in column 2 spans both rows.
		JPanel maskActionPanel = new JPanel();
		maskActionPanel.setLayout( new GridBagLayout() );
		maskActionPanel.setBorder( new TitledBorder( "Mask action" ) );
		// One group holds all four action buttons, so selecting any one of them clears the other
		// three.
		ButtonGroup maskActionGroup = new ButtonGroup();
		maskActionGroup.add( this.maskOutsideButton );
		maskActionGroup.add( this.maskInsideButton );
		maskActionGroup.add ( this.maskOutsideSoftButton );
		maskActionGroup.add ( this.maskInsideSoftButton );
		this.maskOutsideButton.setToolTipText( "Set pixels outside the mask to the background value" );
		this.maskInsideButton.setToolTipText( "Set pixels inside the mask to the background value" );
		this.maskOutsideSoftButton.setToolTipText( "<html>Set pixels outside the mask to the background value with<br>" +
			"soft masking at the borders (<b>applies to masking with ROIs only</b>)" );
		this.maskInsideSoftButton.setToolTipText( "<html>Set pixels inside the mask to the background value with<br>" +
				"soft masking at the borders (<b>applies to masking with ROIs only</b>)" );
		// Only the two hard actions are restored. The same key and default are read twice, so
		// exactly one of outside or inside starts selected.
		this.maskOutsideButton.setSelected( prefs.getBoolean( MASK_OUTSIDE_KEY, true ) );
		this.maskInsideButton.setSelected( !prefs.getBoolean( MASK_OUTSIDE_KEY, true ) );
		GridBagConstrainer.constrain( maskActionPanel,
									  this.maskOutsideButton,
									  GridBagConstraints.RELATIVE,
									  0,
									  1,
									  1,
									  GridBagConstraints.NONE,
									  GridBagConstraints.WEST,
									  0.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( maskActionPanel,
									  this.maskInsideButton,
									  GridBagConstraints.RELATIVE,
									  0,
									  1,
									  1,
									  GridBagConstraints.NONE,
									  GridBagConstraints.WEST,
									  0.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( maskActionPanel,
				this.maskOutsideSoftButton,
				0,
				1,
				1,
				1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0,
				0.0,
				0,
				0,
				0,
				0 );
		GridBagConstrainer.constrain( maskActionPanel,
				this.maskInsideSoftButton,
				GridBagConstraints.RELATIVE,
				1,
				1,
				1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0,
				0.0,
				0,
				0,
				0,
				0 );
		GridBagConstrainer.constrain( maskActionPanel,
									  new JPanel(),
									  2,
									  0,
									  1,
									  2,
									  GridBagConstraints.BOTH,
									  GridBagConstraints.WEST,
									  1.0,
									  1.0,
									  0,
									  0,
									  0,
									  0 );

		// The mask-source panel stacks the image/ROI choice, then the background panel, then the
		// action panel.
		JPanel maskSourcePanel = new JPanel();
		maskSourcePanel.setLayout( new GridBagLayout() );
		ButtonGroup maskUsingGroup = new ButtonGroup();
		maskUsingGroup.add( this.maskImageButton );
		maskUsingGroup.add( this.maskRoisButton );
		this.maskImageButton.setToolTipText( "Select to use an image as the mask" );
		this.maskRoisButton.setToolTipText( "Select to use ROIs for masking" );
		GridBagConstrainer.constrain( maskSourcePanel,
									this.maskImageButton,
									0,
									0,
									1,
									1,
									GridBagConstraints.NONE,
									GridBagConstraints.WEST,
									0.0,
									0.0,
									0,
									0,
									0,
									0 );
		GridBagConstrainer.constrain( maskSourcePanel,
									  this.maskRoisButton,
									  1,
									  0,
									  1,
									  1,
									  GridBagConstraints.NONE,
									  GridBagConstraints.WEST,
									  0.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( maskSourcePanel,
				new JPanel(),
				2,
				0,
				1,
				1,
				GridBagConstraints.BOTH,
				GridBagConstraints.CENTER,
				1.0,
				1.0,
				0,
				0,
				0,
				0 );
		GridBagConstrainer.constrain( maskSourcePanel,
									  backgroundPanel,
									  0,
									  1,
									  GridBagConstraints.REMAINDER,
									  1,
									  GridBagConstraints.BOTH,
									  GridBagConstraints.CENTER,
									  1.0,
									  1.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( maskSourcePanel,
									  maskActionPanel,
									  0,
									  GridBagConstraints.RELATIVE,
									  GridBagConstraints.REMAINDER,
									  1,
									  GridBagConstraints.BOTH,
									  GridBagConstraints.WEST,
									  1.0,
									  1.0,
									  0,
									  0,
									  0,
									  0 );
		VisibilityToggleListener maskSourceListener = new VisibilityToggleListener(this);
		this.maskImageButton.addActionListener( maskSourceListener );
		this.maskRoisButton.addActionListener( maskSourceListener );
		// doClick rather than setSelected, so the VisibilityToggleListener added just above receives the
		// same action event that a user click would send. The listener must be added before this
		// point, or it would not see the restored choice.
		if ( prefs.getBoolean( MASK_USING_IMAGE_KEY, true ) )
		{
			this.maskImageButton.doClick();
		}
		else
		{
			this.maskRoisButton.doClick();
		}
		this.inputImagePanel.setBorder( new TitledBorder( "Input image" ) );
		this.maskImagePanel.setBorder( new TitledBorder( "Mask image" ) );

		// Both mode panels get this preferences node and a default value, and their setDefaults
		// and savePreferences are called from this frame's matching methods.
		this.combineModePanel = new CombineMode.Panel( prefs, MaskerWorker.defaultCombineMode );
		this.maskModePanel = new MaskMode.Panel( prefs, MaskMode.HALF );
		// The RELATIVE row places each mode panel below whatever the ROI file panel already holds,
		// so both appear inside the "ROI masking" border.
		GridBagConstrainer.constrain( this.roiFilePanel,
									  this.combineModePanel,
									  0,
									  GridBagConstraints.RELATIVE,
									  GridBagConstraints.REMAINDER,
									  1,
									  GridBagConstraints.HORIZONTAL,
									  GridBagConstraints.WEST,
									  1.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( this.roiFilePanel,
				this.maskModePanel,
				0,
				GridBagConstraints.RELATIVE,
				GridBagConstraints.REMAINDER,
				1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0,
				0.0,
				0,
				0,
				0,
				0 );

		// The content pane is one column: output options, input image, mask source, mask image,
		// ROI file, a vertical filler, and the bottom panel.
		this.getContentPane().setLayout( new GridBagLayout() );
		GridBagConstrainer.constrain( this.getContentPane(),
									  this.outputPanel,
									  0,
									  GridBagConstraints.RELATIVE,
									  1,
									  1,
									  GridBagConstraints.HORIZONTAL,
									  GridBagConstraints.CENTER,
									  1.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( this.getContentPane(),
									  this.inputImagePanel,
									  0,
									  GridBagConstraints.RELATIVE,
									  1,
									  1,
									  GridBagConstraints.HORIZONTAL,
									  GridBagConstraints.CENTER,
									  1.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( this.getContentPane(),
									  maskSourcePanel,
									  0,
									  GridBagConstraints.RELATIVE,
									  1,
									  1,
									  GridBagConstraints.HORIZONTAL,
									  GridBagConstraints.CENTER,
									  1.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( this.getContentPane(),
									  this.maskImagePanel,
									  0,
									  GridBagConstraints.RELATIVE,
									  1,
									  1,
									  GridBagConstraints.HORIZONTAL,
									  GridBagConstraints.CENTER,
									  1.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( this.getContentPane(),
									  this.roiFilePanel,
									  0,
									  GridBagConstraints.RELATIVE,
									  1,
									  1,
									  GridBagConstraints.HORIZONTAL,
									  GridBagConstraints.CENTER,
									  1.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		// This empty panel is the only row with vertical weight, so extra height goes here and the
		// bottom panel stays at the bottom edge.
		GridBagConstrainer.constrain( this.getContentPane(),
									  new JPanel(),
									  0,
									  GridBagConstraints.RELATIVE,
									  1,
									  1,
									  GridBagConstraints.BOTH,
									  GridBagConstraints.CENTER,
									  1.0,
									  1.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( this.getContentPane(),
									  this.bottomPanel,
									  0,
									  GridBagConstraints.RELATIVE,
									  1,
									  1,
									  GridBagConstraints.HORIZONTAL,
									  GridBagConstraints.CENTER,
									  1.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );

	} // buildComponents()

	@Override
	public void setVisible( final boolean show )
	{
		super.setVisible( show );
		// The selections are cleared only on a hide request that actually left the frame hidden,
		// and only when the global clear-on-close preference is on. The ROI file is cleared along
		// with both images.
		if ( !show && !this.isVisible() && Util.getPreferredClearInputFieldOnToolClose() )
		{
			this.inputImagePanel.setFile( ( File ) null );
			this.maskImagePanel.setFile( ( File ) null );
			this.roiFilePanel.setFile( ( File ) null );
		}
	} // setVisible()


	/**
	 * Sets the fields and other attributes to their default state.
	 */
	@Override
	public void setDefaults()
	{
		// Only the on-screen controls are reset here; nothing is written to preferences until
		// savePreferences runs.
		super.setDefaults();

		this.backgroundField.setText( Double.toString( 0.0 ) );
		this.binaryOutputCheckBox.setSelected( false );
		// doClick is used rather than setSelected so the mask-source listener sees the change, the
		// same way it does during construction.
		this.maskImageButton.doClick();
		this.maskOutsideButton.setSelected( true );
		this.combineModePanel.setDefaults();
		this.maskModePanel.setDefaults();

		this.showStatus( "defaults set" );
	} // setDefaults()


	/**
	 * Saves the preferences associated with <code>MaskingFrame</code>.
	 *
	 * @param prefs the Preferences object in which to save the preferences.
	 */
	@Override
	public void savePreferences( Preferences prefs )
	throws InvalidArgumentException
	{
		super.savePreferences( prefs );
		// The background is parsed first. If the field holds text such as "abc", the exception
		// leaves every later key, both mode panels and the status unwritten.
		prefs.putDouble( MASK_VALUE_KEY, getBackgroundValue() );
		prefs.putBoolean( BINARY_MASKED_IMAGE_KEY, this.binaryOutputCheckBox.isSelected() );
		prefs.putBoolean( MASK_USING_IMAGE_KEY, maskImageButton.isSelected() );
		prefs.putBoolean( MASK_OUTSIDE_KEY, maskOutsideButton.isSelected() );
		this.combineModePanel.savePreferences( prefs );
		this.maskModePanel.savePreferences( prefs );
		this.showStatus( "settings saved" );
	} // savePreferences()


	/**
	 * Shows status information in the task status area.
	 *
	 * @param status if not <code>null</code> then this status information is shown after the task prefix.
	 */
	public void showStatus( String status )
	{
		// A null status still shows the "Mask: " prefix with nothing after it.
		if ( status != null )
			this.statusText.setText( "Mask: " + status );
		else
		{
			this.statusText.setText( "Mask: " );
		}
	} // showStatus()


	/**
	 * Called when the "Apply" is selected.
	 * Applies the mask to the input image, if possible.
	 *
	 * @throws InvalidArgumentException if the mask passed fields were incorrect.
	 */
	public void doIt()
	throws InvalidArgumentException
	{
		// Disables the file panels. The finally block re-enables them on every exit path,
		// including the early return after an unexpected ROI error.
		this.busyCursors();

		// The images are declared outside the try so the outer catch can close whichever ones were
		// opened before a failure.
		ReadableImage inputImage = null;
		ReadableImage maskImage = null;
		try
		{
			// The background is checked before any image is opened, so bad text fails without
			// opening a file.
			double background = this.getBackgroundValue();
			try
			{
				// Only an unset input is turned into a specific message here; any other failure
				// from this call goes to the outer handler.
				inputImage = this.inputImagePanel.getReadableImage();
			}
			catch ( UnsetImageException ex )
			{
				this.showStatus( "set input image" );
				throw new InvalidArgumentException( "please set the image to be masked" );
			}

			List<ROI> rois = null;
			String roiFilename = null;
			// After this branch, image masking leaves rois and roiFilename null, and ROI masking
			// leaves maskImage null.
			if ( maskImageButton.isSelected() )
			{
				try
				{
					maskImage = this.maskImagePanel.getReadableImage();
				}
				catch ( UnsetImageException ex )
				{
					this.showStatus( "set mask image" );
					throw new InvalidArgumentException( "please set the mask image" );
				}
				catch ( InvalidImageException ex2 )
				{
					this.showStatus( "couldn't open mask image" );
					throw new InvalidArgumentException( "could not open mask image: " + ex2.getMessage(), ex2 );
				}
			}
			else
			{
				try
				{
					// The ROIs are read against the input image's pixel sizes and dimensions,
					// which is why the input image must be opened before this branch.
					roiFilename = this.roiFilePanel.getFile().getCanonicalPath();
					Float pixelXSize = inputImage.getPixelXSize();
					Float pixelYSize = inputImage.getPixelYSize();
					Integer cols = inputImage.getNCols();
					Integer rows = inputImage.getNRows();
					rois = ROI.getROIs( new File( roiFilename ), pixelXSize, pixelYSize, cols, rows );
					// Removing through the iterator avoids a ConcurrentModificationException while
					// filtering the list in place.
					if ( rois != null )
					{
						// remove deleted ROIs
						for ( Iterator<ROI> it = rois.iterator(); it.hasNext(); )
						{
							ROI roi = it.next();
							if ( roi.isDeleted() )
							{
								it.remove();
							}
						}

					}
					// A file whose three ROIs are all marked deleted ends up empty here and is
					// rejected the same way as a file with none.
					if ( rois == null || rois.size() == 0 )
						throw new InvalidArgumentException( "ROI file contains no ROIs" );

				}
				catch ( UnsetFileException ex )
				{
					showStatus( ex.getMessage() );
					throw new InvalidArgumentException( ex.getMessage() );
				}
				catch ( IOException ex )
				{
					showStatus( "couldn't read ROIs" );
					throw new InvalidArgumentException( "couldn't read ROIs: " + ex.getMessage(), ex );
				}
				catch ( ParameterNotSetException ex )
				{
					showStatus( "couldn't read ROIs" );
					throw new InvalidArgumentException( "couldn't read ROIs: " + ex.getMessage(), ex );
				}
				catch ( Throwable t )
				{
					// The catch-all also catches the InvalidArgumentException thrown just above,
					// so that one is rethrown unchanged rather than reported.
					if ( t instanceof InvalidArgumentException )
						throw ( InvalidArgumentException ) t;
					// Any other failure is reported and shown, and doIt then returns normally with
					// no worker started.
					ErrorReporter.report( t );
					this.showError( t.getMessage() );
					return;
				}
			}

			CombineMode combineMode = this.combineModePanel.getCombineMode();
			MaskAction maskAction;
			// The buttons are tested in a fixed order. The group allows at most one to be
			// selected, so the final else runs only when none is.
			if ( this.maskInsideButton.isSelected() )
				maskAction = MaskAction.MASK_INSIDE;
			else if ( this.maskOutsideButton.isSelected() )
				maskAction = MaskAction.MASK_OUTSIDE;
			else if ( this.maskInsideSoftButton.isSelected() )
				maskAction = MaskAction.MASK_INSIDE_SOFT;
			else if ( this.maskOutsideSoftButton.isSelected() )
				maskAction = MaskAction.MASK_OUTSIDE_SOFT;
			else
			{
				this.showStatus( "unknown mask action" );
				throw new InvalidArgumentException( "unknown mask action" );
			}
			boolean alwaysBinaryOutputImage = this.binaryOutputCheckBox.isSelected();
			// Binary output overrides the field. For example, with "5.5" entered and the box
			// ticked, the worker receives 0.0.
			if ( alwaysBinaryOutputImage )
				background = 0.0;

			// Every gathered setting goes to the worker, along with this frame, the viewer and the
			// save-to-disk choice. One of maskImage or rois is null, depending on the source
			// chosen.
			MaskerWorker worker = new MaskerWorker( inputImage,
													maskImage,
													rois,
													roiFilename,
													background,
													combineMode,
													maskAction,
													this.maskModePanel.getMaskMode(),
													alwaysBinaryOutputImage,
													this,
													this.imageDisplayer,
													this.saveToDiskButton.isSelected() );
			// The worker is registered with the frame before it is started.
			this.addActionWorker( worker );
			worker.execute();
			this.showStatus( "masking started ..." );
		}
		catch ( Throwable rt )
		{
			// Close errors are ignored here so that the original failure is the one reported.
			if ( inputImage != null )
			{
				try
				{
					inputImage.close();
				}
				catch ( InvalidImageException | IOException ex )
				{
				}
			}
			if ( maskImage != null )
			{
				try
				{
					maskImage.close();
				}
				catch ( InvalidImageException | IOException ex )
				{
				}
			}

			// Every failure, including an InvalidArgumentException, is wrapped in a new
			// InvalidArgumentException that keeps the original message and cause.
			throw new InvalidArgumentException( rt.getMessage(), rt );
		}
		finally
		{
			this.readyCursors();
		}

	} // doIt()


	/**
	 * Gets the background value for the images.
	 *
	 * @return the background value.
	 * @throws InvalidArgumentException if the background value is invalid.
	 */
	private double getBackgroundValue()
	throws InvalidArgumentException
	{
		double background;
		try
		{
			// Surrounding spaces are trimmed, so " 5 " gives 5.0. An empty field raises
			// NumberFormatException and is reported as invalid.
			background = Double.parseDouble( this.backgroundField.getText().trim() );
		}
		catch ( NumberFormatException ex )
		{
			this.showStatus( "invalid background value" );
			throw new InvalidArgumentException( "invalid background value" );
		}

		return background;
	}


	/**
	 * Sets the frame into a busy state.
	 */
	@Override
	public void busyCursors()
	{
		// The three file panels are disabled on top of whatever the superclass does for the busy
		// state. readyCursors reverses the same three.
		this.inputImagePanel.setEnabled( false );
		this.maskImagePanel.setEnabled( false );
		this.roiFilePanel.setEnabled( false );
		super.busyCursors();
	}


	/**
	 * Sets the frame into a ready state.
	 */
	@Override
	public void readyCursors()
	{
		this.inputImagePanel.setEnabled( true );
		this.maskImagePanel.setEnabled( true );
		this.roiFilePanel.setEnabled( true );
		super.readyCursors();
	}


} // class MaskingFrame
