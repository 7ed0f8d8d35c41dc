/*
 * Lays out a variable number of input-image rows under a spinner. Each row has an
 * InputImageSelectionPanel and, if a generator is given, a settings component beside it. The
 * spinner and setNImages drive each other, and setNImages keeps imagePanels and userComponents the
 * same length and in the same order. Edit listeners are stored so that every row gets them,
 * whether it exists yet or not.
 */
package com.velsavia.image;

import com.velsavia.io.UnsetImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/**
 * A panel for choosing a number of input images, each with an {@link InputImageSelectionPanel} and a component
 * for settings of that image (made by a generator). A spinner sets the number of images.
 */
public class ImageSelectionGroupPanel extends JPanel
{
	private final MessageShower parentComponent;
	private final Supplier<? extends Component> generator;
	private final double rowWeight;
	private final JSpinner nImagesSpinner;
	private final JPanel rowsPanel = new JPanel(new GridBagLayout());
	/**
	 * These lists are kept in step: entry i of userComponents belongs to entry i of imagePanels,
	 * and userComponents stays empty when generator is null.
	 */
	private final List<InputImageSelectionPanel> imagePanels = new ArrayList<>();
	private final List<Component> userComponents = new ArrayList<>();
	/**
	 * Every listener added so far, so rows made later are given them too.
	 */
	private final List<ChangeListener> editListeners = new ArrayList<>();

	/**
	 * @param parentComponent shows messages for this panel.
	 * @param minImages       the least number of images.
	 * @param generator       makes the settings component for each image (may be null, for none).
	 * @param rowWeight       the vertical weight of each image's row in the layout.
	 */
	public ImageSelectionGroupPanel(final MessageShower parentComponent, final int minImages,
									final Supplier<? extends Component> generator, final double rowWeight)
	{
		super(new GridBagLayout());
		this.parentComponent = parentComponent;
		this.generator = generator;
		this.rowWeight = rowWeight;
		// The spinner's minimum is minImages, and setNImages clamps to that same minimum.
		this.nImagesSpinner = new JSpinner(new SpinnerNumberModel(minImages, minImages, Integer.MAX_VALUE, 1));
		// Changing the spinner calls setNImages, which may set the spinner back. That recursion
		// ends at the early return in setNImages.
		this.nImagesSpinner.addChangeListener(e -> this.setNImages((Integer)this.nImagesSpinner.getValue()));
		GridBagConstrainer.constrain(this, new JLabel("Number of images: "), 0, 0, 1, 1, GridBagConstraints.NONE,
									 GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.nImagesSpinner, 1, 0, 1, 1, GridBagConstraints.NONE,
									 GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.rowsPanel, 0, 1, 2, 1, GridBagConstraints.BOTH,
									 GridBagConstraints.NORTH, 1.0, 1.0, 0, 0, 0, 0);
		// This builds the first minImages rows.
		this.setNImages(minImages);
	}

	/**
	 * Sets the number of images, keeping the choices of those that remain.
	 *
	 * @param nImages the number of images (at least the least number).
	 */
	public void setNImages(final int nImages)
	{
		final SpinnerNumberModel model = (SpinnerNumberModel)this.nImagesSpinner.getModel();
		// Requests below the minimum are raised to it. For example, with a minimum of 2, asking
		// for 0 gives 2.
		final int n = Math.max(nImages, (Integer)model.getMinimum());
		// Returning here when nothing changes keeps the choices as they are and ends the loop with
		// the spinner listener.
		if (n == this.imagePanels.size())
			return;
		// Rows are removed from the end, so the rows that remain keep their files.
		while (this.imagePanels.size() > n)
		{
			this.imagePanels.remove(this.imagePanels.size() - 1);
			// This check is needed because userComponents is empty when there is no generator.
			if (this.userComponents.size() > this.imagePanels.size())
				this.userComponents.remove(this.userComponents.size() - 1);
		}
		while (this.imagePanels.size() < n)
		{
			// New rows are numbered from 1 and given every stored edit listener.
			final InputImageSelectionPanel panel = new InputImageSelectionPanel(this.parentComponent);
			panel.setFileLabel("Image " + (this.imagePanels.size() + 1) + ": ");
			for (ChangeListener listener : this.editListeners)
				panel.addFileChangeCommitListener(listener);
			this.imagePanels.add(panel);
			if (this.generator != null)
				this.userComponents.add(this.generator.get());
		}
		// Every row is laid out again from the lists, so the layout always matches them.
		this.rowsPanel.removeAll();
		for (int i = 0; i < n; i++)
		{
			GridBagConstrainer.constrain(this.rowsPanel, this.imagePanels.get(i), 0, i, 1, 1,
										 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, this.rowWeight,
										 0, 0, 0, 0);
			if (this.generator != null)
				GridBagConstrainer.constrain(this.rowsPanel, this.userComponents.get(i), 1, i, 1, 1,
											 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, this.rowWeight,
											 0, 0, 0, 0);
		}
		// When setNImages is called directly, this syncs the spinner. Its change event comes back
		// here and returns early.
		if ((Integer)this.nImagesSpinner.getValue() != n)
			this.nImagesSpinner.setValue(n);
		this.revalidate();
		this.repaint();
	}

	/**
	 * @return the number of images.
	 */
	public int getNImages()
	{
		return this.imagePanels.size();
	}

	/**
	 * @return the settings component of each image, in order.
	 */
	public Component[] getUserComponents()
	{
		// The array is empty when generator is null.
		return this.userComponents.toArray(new Component[0]);
	}

	/**
	 * Opens one of the chosen images for reading.
	 *
	 * @param index the image's index, from 0.
	 * @return the image.
	 * @throws UnsetImageException   if the image is not chosen.
	 * @throws InvalidImageException if the image cannot be read.
	 */
	public ReadableImage getReadableImage(final int index)
			throws UnsetImageException, InvalidImageException
	{
		return this.imagePanels.get(index).getReadableImage();
	}

	/**
	 * Clears the choice of every image.
	 */
	public void clearAllImages()
	{
		// Only the text is set, so no commit listeners are told.
		for (InputImageSelectionPanel panel : this.imagePanels)
			panel.setFileText("");
	}

	/**
	 * @param listener a listener to hear when the choice of any image is committed.
	 */
	public void addFileTextEditListener(final ChangeListener listener)
	{
		// The listener is also kept for rows added later.
		this.editListeners.add(listener);
		for (InputImageSelectionPanel panel : this.imagePanels)
			panel.addFileChangeCommitListener(listener);
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		// Enabling or disabling passes down to the spinner, every row and every settings
		// component.
		super.setEnabled(enabled);
		this.nImagesSpinner.setEnabled(enabled);
		for (InputImageSelectionPanel panel : this.imagePanels)
			panel.setEnabled(enabled);
		for (Component component : this.userComponents)
			component.setEnabled(enabled);
	}
}
