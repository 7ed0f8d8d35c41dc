/*
 * Lets the user pick a tool's input either as one image or as a list of images, using two radio
 * buttons that swap which selection panel fills the centre. The chosen mode is read from a user
 * preferences node at construction and written back on every switch, so the next panel built with
 * the same node name opens in the same mode. getInputImages reads only the panel being shown,
 * while clearFiles and setEnabled act on both panels.
 */
package com.velsavia.image;

import com.velsavia.io.UnsetImageException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel for choosing the input images of a tool either as one (multi-dimensional) image, or as several images.
 * The choice between the two is kept in the user's preferences.
 */
public class SingleOrMultipleInputImageSelectionPanel extends JPanel
{
	/**
	 * Key of the boolean preference: true means several images. An absent key reads as false, so
	 * single mode is the default.
	 */
	private static final String MULTIPLE_PREFERENCE_NAME = "multipleInputImages";

	private final Preferences prefs;
	private final JRadioButton singleButton = new JRadioButton("One image");
	private final JRadioButton multipleButton = new JRadioButton("Several images");
	private final InputImageSelectionPanel singlePanel;
	private final MultipleImageSelectionPanel multiplePanel;
	private final JPanel cards = new JPanel(new BorderLayout());

	/**
	 * @param parentComponent shows messages for this panel.
	 * @param prefsNodeName   the user preferences node in which the choice is kept.
	 */
	public SingleOrMultipleInputImageSelectionPanel(final MessageShower parentComponent, final String prefsNodeName)
	{
		super(new BorderLayout());
		this.prefs = Preferences.userRoot().node(prefsNodeName);
		this.singlePanel = new InputImageSelectionPanel(parentComponent);
		// The multiple-image panel takes the shower's underlying component rather than the shower
		// itself; a null shower gives it null.
		this.multiplePanel = new MultipleImageSelectionPanel(parentComponent == null ? null :
															 parentComponent.getParentComponent());
		final ButtonGroup group = new ButtonGroup();
		group.add(this.singleButton);
		group.add(this.multipleButton);
		final JPanel buttons = new JPanel();
		buttons.add(this.singleButton);
		buttons.add(this.multipleButton);
		this.add(buttons, BorderLayout.NORTH);
		this.add(this.cards, BorderLayout.CENTER);
		this.singleButton.addActionListener(e -> this.showChoice());
		this.multipleButton.addActionListener(e -> this.showChoice());
		if (this.prefs.getBoolean(MULTIPLE_PREFERENCE_NAME, false))
			this.multipleButton.setSelected(true);
		else
			this.singleButton.setSelected(true);
		// Calling setSelected does not fire the buttons' action listeners, so the chosen panel is
		// shown here explicitly. Without this call the centre stays empty until the user clicks a
		// button.
		this.showChoice();
	}

	/**
	 * Shows the panel for the chosen way, and keeps the choice.
	 */
	private void showChoice()
	{
		final boolean multiple = this.multipleButton.isSelected();
		this.prefs.putBoolean(MULTIPLE_PREFERENCE_NAME, multiple);
		// The centre always holds exactly one panel. It is emptied before the chosen panel is
		// added, and revalidate and repaint make the swap appear in a window that is already
		// shown.
		this.cards.removeAll();
		this.cards.add(multiple ? this.multiplePanel : this.singlePanel, BorderLayout.CENTER);
		this.revalidate();
		this.repaint();
	}

	/**
	 * Opens the chosen images for reading.
	 *
	 * @return the images: one, or several.
	 * @throws InvalidArgumentException if no image is chosen, or one cannot be read.
	 */
	public ReadableImage[] getInputImages()
			throws InvalidArgumentException
	{
		try
		{
			if (!this.multipleButton.isSelected())
				return new ReadableImage[]{this.singlePanel.getReadableImage()};
			if (this.multiplePanel.getNImages() == 0)
				throw new InvalidArgumentException("no input images selected");
			return this.multiplePanel.getReadableImages();
		}
		catch (UnsetImageException e)
		{
			// An unset image in either panel is reported as no selection. An empty list is
			// rejected above instead of returning an empty array.
			throw new InvalidArgumentException("no input image selected", e);
		}
		catch (InvalidImageException | IOException e)
		{
			throw new InvalidArgumentException("cannot read input image: " + e.getMessage(), e);
		}
	}

	/**
	 * Clears the chosen images.
	 */
	public void clearFiles()
	{
		this.singlePanel.setFileText("");
		this.multiplePanel.clearFiles();
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		this.singleButton.setEnabled(enabled);
		this.multipleButton.setEnabled(enabled);
		// The hidden panel is enabled or disabled as well, so switching mode never shows a panel
		// in the wrong state.
		this.singlePanel.setEnabled(enabled);
		this.multiplePanel.setEnabled(enabled);
	}
}
