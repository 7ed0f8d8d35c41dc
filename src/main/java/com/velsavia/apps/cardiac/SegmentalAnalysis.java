package com.velsavia.apps.cardiac;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PreferencesSettable;
import java.util.List;

import javax.swing.JPanel;

/**
 * Interface that any class that wants to offer up a segmental analysis of cardiac data images needs to implement.
 */
public interface SegmentalAnalysis
{

	/** The name of this type of analysis. */
	String NAME = "Segmental Analysis";


	/**
	 * Get the name of this analysis.
	 *
	 * @return the name of this analysis
	 */
	public String getAnalysisName();

	/**
	 * Get a description of what this analysis does.
	 *
	 * @return the description of this analysis
	 */
	public String getAnalysisDescription();


	/**
	 * Perform the analysis.
	 *
	 * @param frame         the parent frame, for error messages.
	 * @param dividers      the RadialDividers to be used for each slice.
	 * @param splitPercent  if non-null, the endo- / epi-cardial split percentage in range 1..99.
	 * @param rois          the ROIs for each slice/time point combination.
	 * @param inputImages   the input images.
	 * @param sliceMajor    true is the slice dimension is major.
	 * @param startSlice    slice number of first slice.
	 * @param xMin          left-most displayed x-pixel coordinate.
	 * @param xMax          right-most displayed x-pixel coordinate.
	 * @param yMin          the scale minimum.
	 * @param yMax          the scale maximum.
	 * @param monitorWorker  where to report progress to.
	 *
	 * @throws CancelledException       if the user cancelled the operation before it was completed.
	 * @throws InvalidArgumentException if there is a problem with the arguments; the exception contains an error message.
	 */
	void doAnalysis(final CardiacSegmentalAnalysisFrame frame,
					final RadialDivider[] dividers,
					final Integer splitPercent,
					final ROI[][][] rois,
					final ReadableImage[] inputImages,
					final boolean sliceMajor,
					final int startSlice,
					final int xMin,
					final int xMax,
					final float yMin,
					final float yMax,
					final MonitorWorker monitorWorker)
		throws CancelledException, InvalidArgumentException;


	/**
	 * Report the results.
	 *
	 * @param frame  (optional) if provided, then errors will be displayed with this frame as the parent.
	 */
	void reportAnalysis(CardiacSegmentalAnalysisFrame frame);

	/**
	 * Adds lines describing how the analysis is done, for an information file.
	 *
	 * @param messageLines the lines to add to.
	 */
	void addInfo(List<String> messageLines);

	/**
	 * An abstract class for specifying specifications for these tasks.
	 */
	public abstract static class SpecifierPanel extends JPanel implements PreferencesSettable
	{
		/** The parent frame of the SpecifierPanel, for GUI apps only. */
		protected final CardiacSegmentalAnalysisFrame parentFrame;


		/**
		 * General constructor for this class.
		 *
		 * @param parentFrame the parent frame.
		 */
		protected SpecifierPanel(final CardiacSegmentalAnalysisFrame parentFrame)
		{
			// Final, so it is set once here and never replaced; subclasses always refer to the frame
			// the panel was created for.
			this.parentFrame = parentFrame;

		} // SpecifierPanel()


		/**
		 * Get the SegmentalAnalysis task that we have specified.
		 *
		 * @return the SegmentalAnalysis task.
		 *
		 * @throws InvalidArgumentException if the analysis cannot be specified.
		 */
		public abstract SegmentalAnalysis getAnalysis()
			throws InvalidArgumentException;


	} // SpecifierPanel abstract class.
} // SegmentalAnalysis interface.
