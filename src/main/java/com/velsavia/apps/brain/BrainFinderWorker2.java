package com.velsavia.apps.brain;

import com.velsavia.apps.diffeoregister.DiffeoRegisterWorker;
import com.velsavia.apps.diffeoregister.VectorField;
import com.velsavia.apps.register.AffineParameters;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.RegistrationException;
import com.velsavia.display.ImageViewer;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.Histogram;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.image.template.TemplateImages;
import com.velsavia.image.template.Weighting;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Performs brain extraction, starting from a template mesh registered to the image.
 */
class BrainFinderWorker2 extends BrainFinderWorker
{
	/**
	 * The default initial threshold value.
	 */
	private static final float DEFAULT_THRESHOLD = 0.5f;

	/**
	 * The maximum number of iterations.
	 */
	private static final int MAX_ITERATIONS = 500;

	/**
	 * The relative tolerance.
	 */
	private static final float TOLERANCE = 0.005f;

	/**
	 * Control point spacing for diffeomorphic registration.
	 */
	private static final int CONTROL_SPACING = 32;

	/**
	 * Number of pyramid levels for diffeomorphic registration.
	 */
	private static final int PYRAMID_LEVELS = 2;

	/**
	 * Maximum of iterations for diffeomorphic registration.
	 */
	private static final int MAX_REGISTRATION_STEPS = 150;

	/**
	 * Smoothness, strain, shear and minimum-step modifiers passed to every diffeomorphic
	 * registration in prepareSphere.
	 */
	private static final double SMOOTHNESS = 0.1;
	private static final double STRAIN_WEIGHT = 5.0;
	private static final double SHEAR_WEIGHT = 5.0;
	private static final double MIN_STEP = 0.1;

	private final Weighting templateSource;
	/**
	 * These three fields are set only by prepareSphere and handed to every
	 * MaskedSphereSampleThread, so prepareSphere must run before createSliceTask.
	 */
	private float gmStdDev;
	private float gmMaxIntensity;
	private BitSet nonBrainMask;

	/**
	 * Constructor.
	 *
	 * @param pixelImage         required.
	 * @param file               required.
	 * @param verbose            verbose mode.
	 * @param weighting          the MR weighting used to select the template.
	 * @param correctUniformity  set to true to correct the image for non-uniformity prior to brain finding.
	 * @param checkSelfIntersection True to check for self intersection.
	 * @throws AlreadyProcessedException if the initial brain mask has already been calculated.
	 * @throws InvalidArgumentException  if there was an invalid argument.
	 */
	BrainFinderWorker2(final ReadableImage pixelImage,
					   final File file,
					   final boolean verbose,
					   final Weighting weighting,
					   final boolean correctUniformity,
					   final boolean checkSelfIntersection)
		throws AlreadyProcessedException, InvalidArgumentException
	{
		// With no frame, the status messages and frame-guarded cancellation checks in
		// prepareSphere are skipped.
		this((ImageOrganiserFrame)null,
			 null,
			 pixelImage,
			 file,
			 verbose,
			 weighting,
			 correctUniformity,
			 checkSelfIntersection);
	}


	/**
	 * Constructor.
	 *
	 * @param frame              the ImageOrganiserFrame to request the image from.
	 * @param pixelImage         required.
	 * @param file               required.
	 * @param verbose            verbose mode.
	 * @param weighting          the MR weighting used to select the template.
	 * @param correctUniformity  set to correct the image for non-uniformity prior to brain finding.
	 * @throws AlreadyProcessedException if the initial brain mask has already been calculated.
	 * @throws InvalidArgumentException  if there was an invalid argument.
	 */
	BrainFinderWorker2(final ImageOrganiserFrame frame,
					   final ReadableImage pixelImage,
					   final File file,
					   final boolean verbose,
					   final Weighting weighting,
					   final boolean correctUniformity)
		throws AlreadyProcessedException, InvalidArgumentException
	{
		// Self-intersection checking is always off on this path.
		this(frame,
			 null,
			 pixelImage,
			 file,
			 verbose,
			 weighting,
			 correctUniformity,
			 false);
	} // Constructor


	/**
	 * Constructor.
	 *
	 * @param frame              the ImageOrganiserFrame to request the image from.
	 * @param viewer             the ImageViewer to request the image from.
	 * @param pixelImage         required.
	 * @param verbose            verbose mode.
	 * @param weighting          the MR weighting used to select the template.
	 * @param correctUniformity  set to correct the image for non-uniformity prior to brain finding.
	 * @throws AlreadyProcessedException if the initial brain mask has already been calculated.
	 * @throws InvalidArgumentException  if there was an invalid argument.
	 */
	BrainFinderWorker2(final ImageOrganiserFrame frame,
					   final ImageViewer viewer,
					   final ReadableImage pixelImage,
					   final boolean verbose,
					   final Weighting weighting,
					   final boolean correctUniformity)
		throws AlreadyProcessedException, InvalidArgumentException
	{
		// No file is given on this path.
		this(frame,
			 viewer,
			 pixelImage,
			 null,
			 verbose,
			 weighting,
			 correctUniformity,
			 false);
	} // Constructor

	/**
	 * Constructor.
	 *
	 * @param frame              the ImageOrganiserFrame to request the image from, or display error messages in.
	 * @param viewer             the ImageViewer to request the image from, or display error messages in.
	 * @param pixelImage         required.
	 * @param file               required.
	 * @param verbose            verbose mode.
	 * @param weighting          the MR weighting used to select the template.
	 * @param correctUniformity  set to true to correct the image for non-uniformity prior to brain finding.
	 * @param checkSelfIntersection True to check for self intersection.
	 * @throws AlreadyProcessedException if the initial brain mask has already been calculated.
	 * @throws InvalidArgumentException  if there was an invalid argument.
	 */
	private BrainFinderWorker2(final ImageOrganiserFrame frame,
							   final ImageViewer viewer,
							   final ReadableImage pixelImage,
							   final File file,
							   final boolean verbose,
							   final Weighting weighting,
							   final boolean correctUniformity,
							   final boolean checkSelfIntersection)
		throws AlreadyProcessedException, InvalidArgumentException
	{
		super(frame,
			  viewer,
			  "BrainFinder2",
			  null,
			  pixelImage,
			  file,
			  verbose,
			  DEFAULT_THRESHOLD,
			  MAX_ITERATIONS,
			  correctUniformity,
			  false,
			  true,
			  checkSelfIntersection);
		// Selects which template image is affinely and diffeomorphically registered in
		// prepareSphere.
		this.templateSource = weighting;
	}

	/**
	 * The order matters. The template is registered affinely and then diffeomorphically. The
	 * template mesh is warped by the same transforms. The GM, WM and CSF templates are brought
	 * into image space with the same transforms, and their statistics set the fields used by the
	 * slice tasks.
	 */
	@Override
	void prepareSphere() throws InvalidImageException, CancelledException
	{
		try
		{
			Histogram histogram;
			try
			{
				histogram = new Histogram(pixels, pixelType);
			}
			catch (InvalidImageException e)
			{
				// A histogram of the worker's own pixels is expected always to succeed, so failure
				// is treated as an internal error.
				throw new InternalError(e.getMessage(), e);
			}
			// smoothing holds the intensity at the 2% cumulative point; verbose output labels it
			// "2%ile".
			smoothing = (float)histogram.getCumulativeIntensity(0.02f, false);
			WritableImage templateImage = TemplateImages.getTemplate(this.templateSource);
			// The mesh starts as the tessellated ICC template mesh, in template space.
			this.sphere = TemplateImages.getIccMesh().tessellate();
			ExitStatus exitStatus;
			// These stay null until their stage ends normally. Any other exit throws, so later
			// stages never see null.
			AffineTransform3D transform = null;
			WritableImage registeredImage = null;
			ReadableImage templateVectorFields = null;
			try
			{
				if (this.verbose)
					System.out.print("BrainFinder2: affine registering template image ...");
				if (this.frame != null)
				{
					this.frame.showStatus("affine registering template");
					this.checkCancelled("Affine registering ...");
				}
				// The template is moved onto the image, and the result is used for both the
				// transform and the registered image.
				RegisterWorker registerWorker =
					new RegisterWorker(this.image, // basis
									   templateImage, // to be registered
									   new AffineParameters("A"),
									   false, // optimise scale
									   true, // optimise first stage quickly
									   null, // no model of anisotropy
									   CostFunction.NORMALISED_CORRELATION,
									   TOLERANCE,
									   InterpolationType.LINEAR,
									   true, // compute transform only
									   false, // no brain masking
									   false, // no registration viewer
									   null, // no initial transformation
									   1.0f, // cost penalty fraction for template fitting
									   false, // no cropping
									   this.frame, // message frame
									   this, // the SwingWorker
									   false); // no debugging for now
				registerWorker.execute();
				// Blocks until the registration worker has finished.
				exitStatus = registerWorker.get();
				if (exitStatus == ExitStatus.NORMAL)
				{
					if (this.verbose)
						System.out.println(" done.");
					transform = registerWorker.getTransform();
					registeredImage = registerWorker.getRegisteredImage();
					// Releases the worker so its memory can be reclaimed before the diffeomorphic
					// stage.
					registerWorker = null;
				}
				else if (exitStatus == ExitStatus.CANCELLED_BY_USER)
					throw new CancelledException("cancelled");
				else
					throw new RegistrationException("when affine registering to template: " + registerWorker.errorMessage);
			}
			catch (ExecutionException e)
			{
				// Registration failures become RegistrationException and surface from this method
				// as InvalidImageException.
				throw new RegistrationException("could not register: " + e.getMessage());
			}
			catch (InterruptedException | CancellationException e)
			{
				// Interruption and future cancellation are both reported as a user cancel.
				throw new CancelledException("cancelled");
			}
			// perform diffeomorphic registration
			try
			{
				if (this.frame != null)
				{
					this.frame.showStatus("diffeo registering template");
					this.checkCancelled("Diffeo registering ...");
				}
				// The input is the affinely registered template, so the vector fields describe
				// only the non-linear residual after the affine step.
				DiffeoRegisterWorker diffeoWorker = new DiffeoRegisterWorker(this.image, // target image
																			 new ReadableImage[]{registeredImage}, // basis images (subject to transforms)
																			 false, // non-linear only
																			 null, // use identity transform as starting point
																			 false, // no masking
																			 null, // no source mask
																			 null, // no vector field file
																			 true, // calculate vector fields
																			 CONTROL_SPACING, // control point spacing
																			 null, // noise sd
																			 PYRAMID_LEVELS, // pyramid levels
																			 SMOOTHNESS, // smoothness modifier
																			 STRAIN_WEIGHT, // strain modifier
																			 SHEAR_WEIGHT, // shear modifier
																			 MIN_STEP, // minimum step size
																			 null, // no tolerance
																			 InterpolationType.LINEAR, // interpolation type
																			 false, // no crop
																			 null,
																			 false, // no registration viewer
																			 false, // no additional log
																			 this.frame,
																			 this,  // SwingWorker to check for cancellation
																			 false, // no debugging for now
																			 null, // don't use first slice
																			 false,
																			 false,
																			 null, // no output space
																			 com.velsavia.apps.diffeoregister.CostFunction.NORMALISED_CORRELATION,
																			 MAX_REGISTRATION_STEPS, // force maximal number of iterations
																			 false,
																			 false);
				diffeoWorker.execute();
				if (this.verbose)
					System.out.print("BrainFinder2: diffeomorphically registering template ...");
				exitStatus = diffeoWorker.get();
				if (exitStatus == ExitStatus.NORMAL)
				{
					if (this.verbose)
						System.out.println(" done.");
					templateVectorFields = diffeoWorker.getVectorFields();
					// The affinely registered image is no longer needed once the vector fields
					// exist.
					registeredImage = null;
					diffeoWorker = null;
				}
				else if (exitStatus == ExitStatus.CANCELLED_BY_USER)
					throw new CancelledException("cancelled");
				else
					throw new RegistrationException("template image: " + diffeoWorker.errorMessage);
			}
			catch (InvalidArgumentException | ExecutionException e)
			{
				throw new RegistrationException("could not diffeomorphically register: " + e.getMessage());
			}
			catch (InterruptedException | CancellationException e)
			{
				throw new CancelledException("cancelled");
			}

			// transform the sphere with the template images
			final int nodeCount = this.sphere.getVertexCount();
			// getCoordinates fills existing Point3f objects, so every element is allocated first.
			Point3f[] spherePoints = new Point3f[nodeCount];
			for (int i = 0; i < spherePoints.length; i++)
				spherePoints[i] = new Point3f();
			sphere.getCoordinates(0, spherePoints);
			int lastSlice[] = new int[1];
			VectorField[] vectorFields = VectorField.fromImage(templateVectorFields, lastSlice, false);
			for (int vertex = 0; vertex < spherePoints.length; vertex++)
			{
				// The affine transform is applied first, then vectorFields[1], then
				// vectorFields[0]; reordering would move vertices to different positions.
				transform.transform(spherePoints[vertex]);
				spherePoints[vertex] = vectorFields[1].transformPoint(0.0f, 0.5f, 1, spherePoints[vertex]);
				spherePoints[vertex] = vectorFields[0].transformPoint(0.5f, 0.0f, 1, spherePoints[vertex]);
				// Cancellation is checked per vertex, but only when there is a frame.
				if (this.frame != null)
					this.checkCancelled("Transforming mesh ...");
			}
			sphere.setCoordinates(0, spherePoints);
			// register the tissue classes images to the target
			if (this.frame != null)
				this.frame.showStatus("registering tissue classes");
			// The index order is fixed: 0 is GM, 1 is WM, 2 is CSF. The pixel reads below depend
			// on it.
			ReadableImage[] classImages = new ReadableImage[3]; // [GM,WM,CSF]
			for (int classIndex = 0; classIndex < 3; classIndex++)
			{
				switch (classIndex)
				{
					case 0:
						if (this.verbose)
							System.out.print("BrainFinder2: registering GM image ...");
						classImages[classIndex] = TemplateImages.getGreyMatterTemplate();
						break;
					case 1:
						if (this.verbose)
							System.out.print("BrainFinder2: registering WM image ...");
						classImages[classIndex] = TemplateImages.getWhiteMatterTemplate();
						break;
					case 2:
						if (this.verbose)
							System.out.print("BrainFinder2: registering CSF image ...");
						classImages[classIndex] = TemplateImages.getCsfTemplate();
						break;
				}
				if (this.frame != null)
					checkCancelled("Transforming ...");
				// first transform affinely
				try
				{
					// Each class template starts from the template's affine transform, so it lands
					// where the template did.
					RegisterWorker transformWorker = new RegisterWorker(this.image,
																		classImages[classIndex],
																		null,
																		false, // no scaling
																		false, // accurate optimisation first
																		null, // isotropic
																		null, // no cost function
																		TOLERANCE, // tolerance
																		InterpolationType.LINEAR, // interpolation type
																		true,
																		false, // no masking
																		false, // no viewer
																		transform, // initial transform
																		1.0F,  // cost penalty coefficient
																		false, // no crop
																		this.frame, // send messages to this frame
																		this,  // SwingWorker parent - for cancellation
																		false); // no debugging for now
					transformWorker.execute();
					exitStatus = transformWorker.get();
					if (exitStatus == ExitStatus.NORMAL)
					{
						classImages[classIndex] = transformWorker.getRegisteredImage();
						transformWorker = null;
					}
					else if (exitStatus == ExitStatus.CANCELLED_BY_USER)
						throw new CancelledException("cancelled");
					else
						throw new RegistrationException("when diffeomorphically registering to template: " + transformWorker.errorMessage);
				}
				catch (ExecutionException e)
				{
					throw new RegistrationException("could not register: " + e.getMessage());
				}
				catch (InterruptedException | CancellationException e)
				{
					throw new CancelledException("cancelled");
				}
				try
				{
					// Reusing the template vector fields warps each class image consistently with
					// the template and the mesh.
					DiffeoRegisterWorker diffeoWorker =
						new DiffeoRegisterWorker(this.image, // target image
												 new ReadableImage[]{classImages[classIndex]}, // basis images (subject to transforms)
												 false, // non-linear only
												 null, // use identity transform as starting point
												 false, // no masking
												 null, // no source mask
												 null, // no vector field file
												 true, // calculate vector fields
												 CONTROL_SPACING, // control point spacing
												 null, // noise sd
												 PYRAMID_LEVELS, // pyramid levels
												 SMOOTHNESS, // smoothness modifier
												 STRAIN_WEIGHT, // strain modifier
												 SHEAR_WEIGHT, // shear modifier
												 MIN_STEP, // minimum step size
												 null, // no tolerance
												 InterpolationType.LINEAR, // interpolation type
												 false, // no crop
												 templateVectorFields, // vector fields from the template registration
												 false, // no registration viewer
												 false, // no additional log
												 this.frame,
												 this,  // SwingWorker to check for cancellation
												 false, // no debugging for now
												 null, // don't use first slice
												 false,
												 false,
												 null, // no output space
												 com.velsavia.apps.diffeoregister.CostFunction.NORMALISED_CORRELATION,
												 MAX_REGISTRATION_STEPS, // force maximal number of iterations
												 false,
												 false);
					diffeoWorker.execute();
					exitStatus = diffeoWorker.get();
					if (exitStatus == ExitStatus.NORMAL)
					{
						if (this.verbose)
							System.out.println(" done.");
						classImages[classIndex] = diffeoWorker.getRegisteredImage();
						diffeoWorker = null;
					}
					else if (exitStatus == ExitStatus.CANCELLED_BY_USER)
						throw new CancelledException("cancelled");
					else
						throw new RegistrationException("template image: " + diffeoWorker.errorMessage);
				}
				catch (InvalidArgumentException | ExecutionException e)
				{
					throw new RegistrationException("could not diffeomorphically register: " + e.getMessage());
				}
				catch (InterruptedException | CancellationException e)
				{
					throw new CancelledException("cancelled");
				}
			}
			// need to do statistics - on GM, CSF and the combined brain intensities
			final int imageSize = this.cols * this.rows * this.slices;
			// Voxels outside a class keep the value 0 in these arrays.
			float[] gmIntensities = new float[imageSize];
			float[] csfIntensities = new float[imageSize];
			float[] brainIntensities = new float[imageSize];
			// The class images must hold byte pixels, or these casts fail.
			final byte[] grey = (byte[])classImages[0].getPix(true);
			final byte[] white = (byte[])classImages[1].getPix(true);
			final byte[] csf = (byte[])classImages[2].getPix(true);
			final float[] floatPix = this.image.getPixelDataType().getPixelsAsFloat(this.image.getPix(true));
			int gmCount = 0;
			int csfCount = 0;
			this.nonBrainMask = new BitSet(imageSize);
			for (int index = 0; index < imageSize; index++)
			{
				// Masking with 0xFF reads the byte as 0–255, so 200 counts as above 127 instead of
				// the signed -56.
				if ((grey[index] & 0xFF) > 127)
				{
					gmIntensities[index] = floatPix[index];
					// A voxel in both GM and CSF is written twice to brainIntensities with the
					// same value.
					brainIntensities[index] = floatPix[index];
				}
				if ((csf[index] & 0xFF) > 127)
				{
					csfIntensities[index] = floatPix[index];
					brainIntensities[index] = floatPix[index];
				}
			}
			for (ReadableImage classImage : classImages)
				classImage.close();
			classImages = null;
			Histogram gmHistogram = new Histogram(gmIntensities, PixelDataType.FLOAT);
			Histogram csfHistogram = new Histogram(csfIntensities, PixelDataType.FLOAT);
			Histogram brainHistogram = new Histogram(brainIntensities, PixelDataType.FLOAT);
			// minRadius holds the 98% cumulative brain intensity. maxRadius lies one tenth of the
			// way up from smoothing; for example, 100 + 0.1 × (1100 − 100) = 200.
			this.minRadius = (float)brainHistogram.getCumulativeIntensity(0.98f, true);
			this.maxRadius = smoothing + 0.1f * (this.minRadius - smoothing);
			this.gmStdDev = (float)gmHistogram.getSD(true);
			// gmMaxIntensity is the 99.5% cumulative GM intensity; it bounds GM in the slice tasks
			// and gates the non-brain mask.
			this.gmMaxIntensity = (float)gmHistogram.getCumulativeIntensity(0.995f, true);
			// radiusStep holds the median GM intensity, as the verbose output states.
			this.radiusStep = (float)gmHistogram.getMedian(true);
			if (this.verbose)
			{
				System.out.println(this.getProgName() + ": 2%ile=" + this.smoothing + "; 98%ile=" + this.minRadius + "; threshold=" + this.maxRadius);
				System.out.println(this.getProgName() + ": approx. median GM intensity=" + this.radiusStep);
				System.out.println(this.getProgName() + ": GM s.d.=" + this.gmStdDev);
				System.out.println(this.getProgName() + ": max. allowed GM intensity=" + this.gmMaxIntensity);
			}
			if (this.frame != null)
				this.frame.showStatus("approx. median brain intensity=" + this.radiusStep);
			// create the non-brain mask
			for (int index = 0; index < imageSize; index++)
			{
				// A voxel is non-brain only when GM+WM+CSF is below 127 (for example, 40+30+20=90)
				// and its intensity exceeds gmMaxIntensity.
				if (((grey[index] & 0xFF) + (white[index] & 0xFF) + (csf[index] & 0xFF)) < 127 &&
					pixelType.getDoubleValue(pixels, index) > this.gmMaxIntensity)
					this.nonBrainMask.set(index);
			}
		}
		catch (RegistrationException | IOException e)
		{
			// All registration failures reach callers as InvalidImageException.
			throw new InvalidImageException(e.getMessage());
		}
		return;
	}

	/**
	 * Returns the maximal SD of GM intensities under the sphere at the given vertex.
	 *
	 * @param vIndex the index of the vertex on the tessellated sphere.
	 * @return the maximal SD of GM intensities at the given vertex.
	 */
	public float maxSdAt(final int vIndex)
	{
		// The same value is returned for every vertex; vIndex is not used.
		return 5.0f;
	}

	/**
	 * Returns the maximum outer radius at the given vertex.
	 *
	 * @param vIndex the index of the vertex on the tessellated sphere.
	 * @return the maximum outer radius at the given vertex.
	 */
	@Override
	public float outerRadiusAt(final int vIndex)
	{
		// The same value is returned for every vertex; vIndex is not used.
		return 15.0f;
	}

	@Override
	public SphereSampleThread createSliceTask(final TessellatedSphere sphere,
											  final int startSlice,
											  final int endSlice,
											  final int[][] neighbourIndices,
											  final Vector3f[] sphereVertexNormals,
											  final float[] weights,
											  final Point3f[] newSpherePoints)
	{
		// Every slice task receives the statistics and non-brain mask computed in prepareSphere.
		return new MaskedSphereSampleThread(this.pixels,
											this.pixelType,
											this.cols,
											this.rows,
											this.slices,
											this.pixelWidth,
											this.pixelHeight,
											this.sliceThickness,
											sphere,
											neighbourIndices,
											sphereVertexNormals,
											weights,
											this.maxRadius,
											this.radiusStep,
											this.smoothing,
											this.minVoxelSize,
											this.lMean,
											this.meanScale,
											this.scaleSpan,
											startSlice,
											endSlice,
											newSpherePoints,
											this.gmStdDev,
											this.gmMaxIntensity,
											this.nonBrainMask);
	}
} // class BrainFinderWorker2
