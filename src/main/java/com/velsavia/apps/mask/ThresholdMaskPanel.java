package com.velsavia.apps.mask;

import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.dynamic.DynamicMaskSelectorWorker.Panel;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Panel that pairs an optional intensity threshold with the mask selector panel.
 * ThresholdActionListener keeps the two choices apart, so a threshold and a mask source are not
 * both selected through the interface.
 */
public class ThresholdMaskPanel extends JPanel implements PreferencesSettable
{
	/**
	 * The preference key for whether to apply an intensity threshold.
	 */
	static final String applyThresholdKey = "applyThreshold";
	/**
	 * The object to show error messages to.
	 */
	private final MessageShower messageShower    ;
	/**
	 * Package-visible so that ThresholdActionListener can clear its selection and ask whether one
	 * of its mask checkboxes is selected.
	 */
	final         Panel         maskSelectorPanel;
	/**
	 * The checkbox to apply an intensity threshold.
	 */
	final JCheckBox applyThresholdCheckBox = new JCheckBox( "Apply intensity threshold" );
	/**
	 * The label for the threshold text field.
	 */
	final JLabel thresholdLabel = new JLabel( "Threshold:" );
	/**
	 * The text field for the threshold value.
	 */
	final JTextField thresholdField = new JTextField( 6 );
	/**
	 * When false, isUsingBrainFinder always returns false and getBrainFinderBT always returns
	 * null, whatever the selector panel reports.
	 */
	private final boolean brainFinderAvailable;

	/**
	 * Constructs a <code>ThresholdMaskPanel</code> with the default properties.
	 *
	 * @param messageShower object to show error messages to.
	 * @param preferences   where to stash the user's preferred settings.
	 */
	public ThresholdMaskPanel( final MessageShower messageShower,
							   final Preferences preferences,
							   final boolean brainFinderAvailable )
	{
		super();

		this.messageShower = messageShower;
		this.brainFinderAvailable = brainFinderAvailable;

		this.maskSelectorPanel = new Panel( messageShower, preferences, brainFinderAvailable );

		// build the threshold panel
		JPanel thresholdPanel = new JPanel();
		thresholdPanel.setLayout( new GridBagLayout() );
		thresholdPanel.setToolTipText( "<html>Use to set a threshold mask for the input image, so that<br>"
										   + "pixel values below the threshold are not used."
		);
		this.applyThresholdCheckBox.setToolTipText( "Select to apply an intensity threshold to create the mask" );
		this.thresholdField.setToolTipText( "<html>Only pixels with intensity at or above this threshold<br>"
												+ "will be used to create the mask" );
		GridBagConstrainer.constrain( thresholdPanel,
									  this.applyThresholdCheckBox,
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
		GridBagConstrainer.constrain( thresholdPanel,
									  this.thresholdLabel,
									  1,
									  0,
									  1,
									  1,
									  GridBagConstraints.NONE,
									  GridBagConstraints.WEST,
									  0.0,
									  0.0,
									  0,
									  10,
									  0,
									  0 );
		GridBagConstrainer.constrain( thresholdPanel,
									  this.thresholdField,
									  2,
									  0,
									  1,
									  1,
									  GridBagConstraints.HORIZONTAL,
									  GridBagConstraints.WEST,
									  1.0,
									  0.0,
									  0,
									  5,
									  0,
									  0 );
		GridBagConstrainer.constrain( thresholdPanel,
									  new JPanel(),
									  3,
									  0,
									  1,
									  1,
									  GridBagConstraints.HORIZONTAL,
									  GridBagConstraints.WEST,
									  1.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		// A new checkbox starts unselected, so the label and field start hidden. The saved
		// preference read further down sets their visibility again.
		this.thresholdLabel.setVisible( this.applyThresholdCheckBox.isSelected() );
		this.thresholdField.setVisible( this.applyThresholdCheckBox.isSelected() );

		this.setBorder( new TitledBorder( "Input image mask" ) );
		this.setLayout( new GridBagLayout() );
		this.maskSelectorPanel.setMaskImageToolTipText( "<html>Select to create the mask using a mask image" );
		this.maskSelectorPanel.setMaskROIsToolTipText( "<html>Select to create the mask using an ROI file" );
		this.maskSelectorPanel.setBrainFinderToolTipText( "<html>Select to create the mask using Brain Finder" );
		GridBagConstrainer.constrain( this,
									  thresholdPanel,
									  1,
									  0,
									  1,
									  1,
									  GridBagConstraints.HORIZONTAL,
									  GridBagConstraints.WEST,
									  1.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );
		GridBagConstrainer.constrain( this,
									  this.maskSelectorPanel,
									  1,
									  1,
									  1,
									  1,
									  GridBagConstraints.HORIZONTAL,
									  GridBagConstraints.WEST,
									  1.0,
									  0.0,
									  0,
									  0,
									  0,
									  0 );

		// Restoring a saved "apply threshold" state clears any mask selection. The panel therefore
		// never opens with both a threshold and a mask source chosen, and createMask would reject
		// that combination anyway.
		boolean applyThreshold = preferences.getBoolean( applyThresholdKey, false );
		this.applyThresholdCheckBox.setSelected( applyThreshold );
		this.thresholdLabel.setVisible( applyThreshold );
		this.thresholdField.setVisible( applyThreshold );
		if ( applyThreshold )
			this.maskSelectorPanel.deselectAll();

		// One listener serves both the threshold checkbox and the selector's mask-type controls,
		// so a choice made on either side can clear the other.
		ThresholdActionListener listener = new ThresholdActionListener( this, this );
		this.applyThresholdCheckBox.addActionListener( listener );
		this.maskSelectorPanel.addMaskTypeSelectionActionListener( listener );
	}

	/**
	 * Gets the mask threshold.
	 *
	 * @return if the "apply threshold" checkbox is selected, the threshold value entered in the text field
	 * is returned as a Double.  Returns the <code>null</code> if the checkbox is not selected.
	 * @throws InvalidArgumentException if the input text was not a valid number.
	 */
	public Double getThreshold()
	throws InvalidArgumentException
	{
		// Returns null both when the checkbox is cleared and when the field is blank or only
		// spaces. A blank field means "no threshold" rather than an error.
		if ( this.applyThresholdCheckBox.isSelected() )
		{
			String thresholdString = this.thresholdField.getText().trim();
			if ( thresholdString.length() > 0 )
			{
				try
				{
					// Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity", and
					// these are returned as they are.
					return Double.valueOf( thresholdString );
				}
				catch ( NumberFormatException e )
				{
					throw new InvalidArgumentException( "invalid threshold value" );
				}
			}

		}

		return null;
	} // getThreshold()

	/**
	 * Gets the mask image.
	 *
	 * @return the mask image, or <code>null</code> if a mask image is not to be used.
	 * @throws InvalidArgumentException if a mask image is to be used, but it could not be read in.
	 */
	public ReadableImage getMaskImage()
	throws InvalidArgumentException
	{
		return this.maskSelectorPanel.getMaskImage();
	}

	/**
	 * Gets the ROI mask file.
	 *
	 * @return the name of the file containing the ROI mask, or <code>null</code> if an ROI file is not to be used.
	 * @throws InvalidArgumentException if an ROI file is to be used, but it could not be opened or was invalid.
	 */
	public File getROIMaskFile()
	throws InvalidArgumentException
	{
		return this.maskSelectorPanel.getROIMaskFile();
	}

	/**
	 * Brain Finder counts as in use only if it was available when the panel was built and is also
	 * selected in the selector panel.
	 */
	public boolean isUsingBrainFinder()
	{
		return this.brainFinderAvailable && this.maskSelectorPanel.getUseBrainFinder();
	}
	/**
	 * Returns null when Brain Finder is unavailable. Otherwise returns the selector panel's value
	 * and passes on its exception.
	 */
	public Float getBrainFinderBT() throws InvalidArgumentException
	{
		if ( this.brainFinderAvailable )
			return this.maskSelectorPanel.getBT();

		return null;
	}


	/**
	 * Create a mask image, using a threshold, maskFile or brainfinder if set.
	 *
	 * @param frame            calling frame, to position task windows, or null if not known.
	 * @param title            the title to give the task window.
	 * @param image            the image used to create the mask image.
	 * @param threshold        the threshold to use, or <code>null</code> if not used.
	 * @param mask             an optional mask image, or <code>null</code> if not used.
	 * @param roiMaskFile      an optional mask ROI file, or <code>null</code> if not used.
	 * @param useBrainFinder   whether to use Brain Finder to create a mask
	 * @param bt               the Brain Finder B<sub>T</sub> factor.
	 * @param monitorWorker    a worker thread that can be monitored, or <code>null</code> if there
	 *                         isn't one.
	 * @param interactive      whether to work interactively.
	 * @return the mask image, or <code>null</code> if <code>threshold</code>, <code>mask</code>,
	 * <code>roiMaskFile</code> and <code>useBrainFinder</code> are all unset.
	 * @throws CancelledException if the user cancels task creation.
	 * @throws InvalidArgumentException if the settings conflict or the mask could not be created.
	 */
	public static ReadableImage createMask( final ImageOrganiserFrame frame,
											final String title,
									  		final ReadableImage image,
											final Double threshold,
											final ReadableImage mask,
											final File roiMaskFile,
											final boolean useBrainFinder,
											final Float bt,
											final MonitorWorker monitorWorker,
											final boolean interactive )
	throws CancelledException
	{
		try
		{
			// With no source set at all, no mask is made and null is returned.
			if ( ( threshold == null ) && ( mask == null ) && ( roiMaskFile == null ) && !useBrainFinder )
				return null;

			// A mask image excludes every other source. Conflicts are rejected before the image is
			// used.
			if ( mask != null )
			{
				if ( threshold != null )
					throw new InvalidArgumentException( "a mask image and a threshold may not be used together" );

				if ( roiMaskFile != null )
					throw new InvalidArgumentException( "a mask image and a mask ROI file may not be used together" );

				if ( useBrainFinder )
					throw new InvalidArgumentException( "a mask image and Brain Finder may not be used together" );

				try
				{
					// The supplied mask image is returned in writable form. Read failures are
					// reported as InvalidArgumentException, keeping the original cause.
					return ImageUtils.getWritableImage( mask );
				}
				catch ( InvalidImageException ex )
				{
					throw new InvalidArgumentException( ex.getMessage(), ex );
				}
			}

			// After these checks and the one below, at most one of threshold, ROI file and Brain
			// Finder is set.
			if ( threshold != null )
			{
				if ( roiMaskFile != null )
					throw new InvalidArgumentException( "a threshold and a mask ROI file may not be used together" );

				if ( useBrainFinder )
					throw new InvalidArgumentException( "a threshold and Brain Finder may not be used together" );
			}

			if ( roiMaskFile != null && useBrainFinder )
				throw new InvalidArgumentException( "a mask ROI file and Brain Finder may not be used together" );

			try
			{
				// The worker is given only the single input image. The threshold, ROI file or
				// Brain Finder settings pass straight through, and any of them may be null or
				// unset.
				DynamicMaskSelectorWorker maskSelectorWorker = new DynamicMaskSelectorWorker(
					frame,
					title,
					new ReadableImage[]{image},
					useBrainFinder,
					bt,
					roiMaskFile,
					threshold,
					1,
					image.getNSlices(),
					false,
					0,
					0,
					monitorWorker,
					interactive );
				// get waits for the worker to finish. The returned exit status then decides
				// whether a mask, a cancellation or an error comes back.
				maskSelectorWorker.execute();
				ExitStatus status = maskSelectorWorker.get();
				switch ( status )
				{
					case NORMAL:
						return maskSelectorWorker.getMaskImage();

					// A user cancel becomes CancelledException, the only checked exception this
					// method declares.
					case CANCELLED_BY_USER:
						throw new CancelledException();

					// Any other status reports the worker's own error message.
					default:
						throw new InvalidArgumentException( maskSelectorWorker.errorMessage );

				}
			}
			catch ( InvalidImageException ex )
			{
				throw new InvalidArgumentException( "mask creation failed: " + ex.getMessage() );
			}
			catch ( InterruptedException ex )
			{
				throw new InvalidArgumentException( "mask creation failed: " + ex.getMessage() );
			}
			catch ( ExecutionException ex )
			{
				throw new InvalidArgumentException( "mask creation failed: " + ex.getMessage() );
			}
		}
		catch ( InvalidArgumentException ex )
		{
			// passed on to the caller without being declared
			throw sneakyThrow( ex );
		}
	} // createMask()

	/**
	 * Throws the given throwable without the compiler requiring it to be declared.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown )
	throws T
	{
		// The cast to T is erased at run time, so the original exception is thrown unchanged. The
		// RuntimeException return type is never produced; it lets callers write "throw
		// sneakyThrow(ex)" so the compiler treats that path as ending.
		throw ( T ) thrown;
	}

	/**
	 * Sets the state (enabled/disabled) of the panel.
	 *
	 * @param enabled a boolean indicating whether to enable or disable.
	 */
	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		this.applyThresholdCheckBox.setEnabled( enabled );
		this.thresholdLabel.setEnabled( enabled );
		this.thresholdField.setEnabled( enabled );

		// The selector panel follows the same enabled state as the threshold controls.
		this.maskSelectorPanel.setEnabled( enabled );
		this.thresholdLabel.setEnabled( enabled );
		this.thresholdField.setEnabled( enabled );
	}

	/**
	 * Set the panel to its default values.
	 */
	@Override
	public void setDefaults()
	{
		this.applyThresholdCheckBox.setSelected( false );
		this.maskSelectorPanel.setDefaults();
	} // setDefaults()


	/**
	 * Save the current setting for threshold masking/mask image to user preferences
	 *
	 * @param prefs the user preferences to save to.
	 */
	@Override
	public void savePreferences( Preferences prefs )
	throws InvalidArgumentException
	{
		// Only whether the threshold is applied is stored. The threshold value itself is not
		// saved, so the field starts empty each time.
		prefs.putBoolean( applyThresholdKey, this.applyThresholdCheckBox.isSelected() );
		this.maskSelectorPanel.savePreferences( prefs );
	}


	/**
	 * Displays an error message.
	 *
	 * @param message the message to display.
	 */
	@Override
	public void showError( String message )
	{
		this.messageShower.showError( message );
	}

} // class ThresholdMaskPanel
