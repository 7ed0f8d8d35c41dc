/*
 * Builds the settings form for a diffeomorphic registration from eight sub-panels, each created
 * with the shared register window and the preferences node at PREFERENCES_NODE_PATH, and stacks
 * them in one column. startRegistration gathers the images and settings from the window and the
 * sub-panels, passes them to a DiffeoRegisterWorker, registers that worker with the window and
 * starts it. savePreferences and setDefaults pass their call on to all eight sub-panels in layout
 * order, while setPanelsEnabled toggles five of them. Error messages are shown through the window.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.apps.register.RegisterFrame;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The main panel that holds all elements for the Diffeo Register application.
 */
public class DiffeoRegisterPanel extends JPanel implements PreferencesSettable
{
    /**
     * Path of the user preferences node opened by both the constructor and savePreferences, so the
     * settings handed to the sub-panels at construction and the ones saved later share one node;
     * Preferences.node creates the node if it does not yet exist.
     */
    static final String PREFERENCES_NODE_PATH = "com/velsavia/apps/diffeoregister";

    /**
     * Shared window that supplies the images, interpolation type, Fourier limit and save-to-disk
     * choice, and receives the worker, the status text and error messages; every sub-panel is
     * constructed with it.
     */
    private final RegisterFrame registerWindow;

    /**
     * Supplies the optional deformation image and its inversion flag; when it returns an image,
     * most other settings are left at their defaults in startRegistration.
     */
    public final DeformationPanel inputPanel;

    private final ThresholdMaskPanel maskPanel;

    /**
     * Supplies the apply-affine choice and the fixed-to-moving transform, which startRegistration
     * reads on every run, with or without a deformation image.
     */
    private final AffinePanel transformPanel;

    /**
     * Creates the panel with all its settings sub-panels.
     */
    public DiffeoRegisterPanel(RegisterFrame registerWindow)
    {
        this.registerWindow = registerWindow;
        // Opened once here and given to every sub-panel constructor, so all of them work from the
        // same node that savePreferences later writes to.
        Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_PATH);

        this.inputPanel = new DeformationPanel(this.registerWindow, prefs);
        this.maskPanel = new ThresholdMaskPanel(this.registerWindow, prefs, false);
        // Only the mask panel is given a titled border here; the other panels are added as their
        // constructors built them.
        this.maskPanel.setBorder(new TitledBorder("Fixed image mask"));
        this.transformPanel = new AffinePanel(this.registerWindow, prefs);
        this.regularisationPanel = new RegularisationPanel(this.registerWindow, prefs);
        this.resolutionPanel  = new ResolutionPanel(this.registerWindow, prefs);
        this.initialisationPanel = new InitialisationPanel(this.registerWindow, prefs);
        this.intensityPanel  = new BiasCorrectionPanel(this.registerWindow, prefs);
        this.advancedPanel  = new AdvancedPanel(this.registerWindow, prefs);


        // layout components
        this.setLayout(new GridBagLayout());
        // Each constrain call puts a panel in column 0 with a RELATIVE row, which places it below
        // the previously added component, so the order of these calls is the top-to-bottom order
        // on screen; horizontal fill with a west anchor stretches each panel across the column.
        int y = GridBagConstraints.RELATIVE;
        GridBagConstrainer.constrain(this, this.inputPanel,
                                     0, y, 1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        // y is set to RELATIVE again before each call, so inserting a new panel only needs another
        // constrain call at the point where it should appear.
        y = GridBagConstraints.RELATIVE;
        GridBagConstrainer.constrain(this, this.maskPanel,
                                     0, y, 1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        y = GridBagConstraints.RELATIVE;
        GridBagConstrainer.constrain(this, this.transformPanel,
                                     0, y, 1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        y = GridBagConstraints.RELATIVE;
        GridBagConstrainer.constrain(this, this.regularisationPanel,
                                     0, y, 1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        y = GridBagConstraints.RELATIVE;
        GridBagConstrainer.constrain(this, this.resolutionPanel,
                                     0, y, 1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        y = GridBagConstraints.RELATIVE;
        GridBagConstrainer.constrain(this, this.initialisationPanel,
                                     0, y, 1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        y = GridBagConstraints.RELATIVE;
        GridBagConstrainer.constrain(this, this.intensityPanel,
                                     0, y, 1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        y = GridBagConstraints.RELATIVE;
        GridBagConstrainer.constrain(this, this.advancedPanel,
                                     0, y, 1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

    } // constructor


    /**
     * Enable or disable the mask, regularisation, resolution, initialisation and advanced settings.
     *
     * @param enable true to enable, false to disable
     */
    public void setPanelsEnabled(boolean enable)
    {
        // Only these five are toggled: the input, transform and intensity panels keep their state,
        // and the advanced panel is switched through setOptionsEnabled rather than setEnabled.
        this.maskPanel.setEnabled(enable);
        this.regularisationPanel.setEnabled(enable);
        this.resolutionPanel.setEnabled(enable);
        this.initialisationPanel.setEnabled(enable);
        this.advancedPanel.setOptionsEnabled(enable);
    } // setPanelsEnabled()


    /**
     * Start the registration.
     *
     * @throws InvalidArgumentException if an incorrect parameter was specified. An explanatory message will be included.
     */
    public void startRegistration()
        throws InvalidArgumentException
    {
        WritableImage newMovingImage = this.registerWindow.getFixedImage();
        ReadableImage[] fixedImages = this.registerWindow.getMovingImages();
        // The affine choice and transform are read before the deformation-image check, so they
        // reach the worker even when a deformation image is supplied.
        boolean applyAffine = this.transformPanel.isApplyingAffine();
        AffineTransform3D fixedToMovingTransform = this.transformPanel.loadAffineTransform();

        ReadableImage fixedMaskImage = null;
        File fixedMaskFile = null;
        Double fixedMaskThreshold = null;
        boolean fixedMaskInverse = false;
        // These values are what the worker receives whenever a deformation image is given, because
        // the block below then leaves them untouched; costFunction and fourierLimit stay null in
        // that case.
        int multiResRescaleMaxFOV = 256;
        int multiResRescaleCoarsest = 16;
        double alpha = 0.5;
        double beta = 0.5;
        double gamma = 0.5;
        double delta = 0.5;
        Float fourierLimit = null;
        CostFunction costFunction = null;
        int steps = 100;
        boolean eulerAlgorithm = false;

        boolean saveResolutionMovie = false;
        boolean saveJacobiMovie = false;

        // the remaining registration settings are only read when no deformation image is supplied
        ReadableImage deformationImage = this.inputPanel.getDeformationImage();
        boolean invertDeformation = this.inputPanel.isInverted();
        // With no deformation image, each setting declared above is overwritten from the
        // sub-panels or the window; for example steps becomes resolutionPanel.getSteps() in place
        // of 100, and alpha becomes the membrane energy in place of 0.5.
        if (deformationImage == null)
        {
            fixedMaskImage = this.maskPanel.getMaskImage();
            fixedMaskFile = this.maskPanel.getROIMaskFile();
            fixedMaskThreshold = this.maskPanel.getThreshold();
            // The mask inversion flag comes from the window, while the mask image, ROI file and
            // threshold come from maskPanel.
            fixedMaskInverse = this.registerWindow.isFixedMaskInverted();
            multiResRescaleMaxFOV = this.resolutionPanel.getMultiResRescaleMaxFOV();
            multiResRescaleCoarsest = this.resolutionPanel.getMultiResRescaleCoarsest();
            alpha = this.regularisationPanel.getMembraneEnergy();
            beta = this.regularisationPanel.getBendingEnergy();
            gamma = this.regularisationPanel.getLinearElasticity();
            delta = this.regularisationPanel.getDivergence();
            costFunction = this.initialisationPanel.getCostFunction();
            // The Fourier sampling limit is read from a panel held by the window, not from one of
            // this panel's own sub-panels.
            fourierLimit = this.registerWindow.fourierLimitPanel.getSampling();
            steps = this.resolutionPanel.getSteps();
            eulerAlgorithm = this.resolutionPanel.isEulerAlgorithm();
            saveResolutionMovie = this.advancedPanel.isSaveResolutionMovie();
            saveJacobiMovie = this.advancedPanel.isSaveJacobiMovie();
        }
        // These are read whatever the deformation image, so the bias order, save options, movie
        // frame count and interpolation type always reach the worker.
        Integer intensityBias = this.intensityPanel.getBiasOrder();
        boolean saveVectorFields = this.advancedPanel.isSaveVectorFields();
        boolean saveDeformedImages = this.advancedPanel.isSaveDeformedImages();
        Integer numberOfMovieFrames = this.advancedPanel.getNumberOfMovieFrames();
        InterpolationType interpolationType = this.registerWindow.getInterpolationType();
        // Both delete flags take the same value from the window's save-to-disk button.
        boolean deleteMovingImage = this.registerWindow.saveToDiskButton.isSelected();
        boolean deleteMovingImageIfAborted = this.registerWindow.saveToDiskButton.isSelected();

        {
            DiffeoRegisterWorker registerWorker = null;
            // Arguments are positional, so their order must match the worker constructor exactly;
            // many neighbours share a type, such as the four doubles alpha to delta and the run of
            // booleans, so a swap would still compile.
            registerWorker = new DiffeoRegisterWorker(newMovingImage,
                                                      fixedImages,
                                                      applyAffine,
                                                      fixedToMovingTransform,
                                                      saveVectorFields,
                                                      fixedMaskImage,
                                                      fixedMaskFile,
                                                      fixedMaskInverse,
                                                      multiResRescaleMaxFOV,
                                                      fixedMaskThreshold,
                                                      multiResRescaleCoarsest,
                                                      alpha,
                                                      beta,
                                                      gamma,
                                                      delta,
                                                      fourierLimit,
                                                      interpolationType,
                                                      saveResolutionMovie,
                                                      deformationImage,
                                                      invertDeformation,
                                                      deleteMovingImage,
                                                      this.registerWindow,
                                                      null,
                                                      eulerAlgorithm,
                                                      numberOfMovieFrames,
                                                      saveDeformedImages,
                                                      saveJacobiMovie,
                                                      intensityBias,
                                                      costFunction,
                                                      steps,
                                                      deleteMovingImageIfAborted,
                                                      false);
            // The worker is registered with the window before execute() is called, so the window
            // already holds it when it starts.
            this.registerWindow.addActionWorker(registerWorker);
            registerWorker.execute();

            this.registerWindow.showStatus("registration started ...");
        }
    } // startRegistration()


    @Override
    public void savePreferences(Preferences prefs)
        throws InvalidArgumentException
    {
        // settings are always stored in this panel's own node
        Preferences diffeoRegisterPrefs = Preferences.userRoot().node(PREFERENCES_NODE_PATH);
        // The prefs argument is not used; every sub-panel writes into diffeoRegisterPrefs. If one
        // throws InvalidArgumentException, the sub-panels after it in this sequence are not saved.
        this.inputPanel.savePreferences(diffeoRegisterPrefs);
        this.maskPanel.savePreferences(diffeoRegisterPrefs);
        this.transformPanel.savePreferences(diffeoRegisterPrefs);
        this.regularisationPanel.savePreferences(diffeoRegisterPrefs);
        this.resolutionPanel.savePreferences(diffeoRegisterPrefs);
        this.initialisationPanel.savePreferences(diffeoRegisterPrefs);
        this.intensityPanel.savePreferences(diffeoRegisterPrefs);
        this.advancedPanel.savePreferences(diffeoRegisterPrefs);
    } // savePreferences()


    @Override
    public void setDefaults()
    {
        // Each of the eight sub-panels resets itself, in the same order as the layout and
        // savePreferences.
        this.inputPanel.setDefaults();
        this.maskPanel.setDefaults();
        this.transformPanel.setDefaults();
        this.regularisationPanel.setDefaults();
        this.resolutionPanel.setDefaults();
        this.initialisationPanel.setDefaults();
        this.intensityPanel.setDefaults();
        this.advancedPanel.setDefaults();
    } // setDefaults()


    @Override
    public void showError(String message)
    {
        // Delegates so that messages appear through the shared window rather than through this
        // panel.
        this.registerWindow.showError(message);
    } // showError()

    /**
     * Like the panels above, these are final and set once in the constructor, so a new sub-panel
     * must be created there, laid out, and added to savePreferences and setDefaults to be saved
     * and reset.
     */
    private final RegularisationPanel regularisationPanel;

    private final ResolutionPanel resolutionPanel;

    private final InitialisationPanel initialisationPanel;

    private final BiasCorrectionPanel intensityPanel;

    private final AdvancedPanel advancedPanel;


} // class DiffeoRegisterPanel
