package com.velsavia.geom3d;

import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;
import com.sun.j3d.utils.behaviors.mouse.MouseZoom;
import com.sun.j3d.utils.geometry.Text2D;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * The <code>ImageDisplayCanvas3D</code> class is the 3D canvas object that
 * displays the images.
 */

@SuppressWarnings("serial")
public class ImageDisplayCanvas3D extends Canvas3D
{
	Color3f AXIS_COLOUR = new Color3f(Color.YELLOW);
	
	private static final int LABEL_FONT_SIZE = 50;
		
	private static final float SMALL_ANGLE = 0.0017453292f; // 0.1 degrees
	private static final float MAX_PHI = 3.1398475f; // pi - SMALL_ANGLE
	
	final static int DESIGN_DEFAULT_SIZE = 512;
	final static int DEFAULT_SIZE = UIScaling.scaleInt(DESIGN_DEFAULT_SIZE);

	final static float DEFAULT_AMBIENT_LIGHT_BRIGHTNESS = 0.5f;
	final static float DEFAULT_DIRECTIONAL_LIGHT_BRIGHTNESS = 0.5f;

	// local attributes:
	
	private final AmbientLight ambientLight = new AmbientLight(new Color3f(DEFAULT_AMBIENT_LIGHT_BRIGHTNESS,
																		   DEFAULT_AMBIENT_LIGHT_BRIGHTNESS,
																		   DEFAULT_AMBIENT_LIGHT_BRIGHTNESS));
	
	private final DirectionalLight directionalLight = new DirectionalLight(new Color3f(DEFAULT_DIRECTIONAL_LIGHT_BRIGHTNESS,
																					   DEFAULT_DIRECTIONAL_LIGHT_BRIGHTNESS,
																					   DEFAULT_DIRECTIONAL_LIGHT_BRIGHTNESS),
																					   LightDirectionWidget.getDefaultLightDirection());
	
	/**
	 * A sphere of radius Float.MAX_VALUE lets the lights and mouse behaviours act wherever the
	 * view is.
	 */
	private final static BoundingSphere INFINITE_BOUNDS = new BoundingSphere(new Point3d(0.0, 0.0, 0.0),
			  Float.MAX_VALUE);
	
	private final static Color3f BLACK = new Color3f(0.0f, 0.0f, 0.0f);
	private final static Color3f WHITE = new Color3f(1.0f, 1.0f, 1.0f);
	
	final ImageDisplayFrame3D parentFrame;
	
	private final BranchGroup objRoot = new BranchGroup(); // scene graph branch group for the image objects
	private final TransformGroup transformGroup = new TransformGroup(); // the transform group for rotations, translations and zoom
	private final Transform3D currentFlipTransform = new Transform3D(); // the currently applied flip transform

	final BranchGroup imageObjectGroup = new BranchGroup(); // the group of all of the current image objects
	
	private final BranchGroup boundingBoxBranchGroup = new BranchGroup();
	
	private final TransformGroup axesTransformGroup = new TransformGroup();

	/**
	 * Null whenever no object has a positive size. Callers of getBoundingBox must handle null.
	 */
	private Cuboid boundingBox = null; // null if no objects
	private boolean showBoundingBox = false; // by default we don't show the bounding box
	
	private boolean showAxes = false; // by default we don't show axes
	
	private CutOutUpdaterThread cutOutUpdaterThread = null;

	private final VelsaviaMouseRotate rotateBehavior;
	
	/**
	 * Set from the checkbox in the handedness warning dialog, and only ever read by warnFlipZ.
	 */
	boolean doNotWarnAboutHandedness = false;

	/**
	 * Constructor
	 * @param parentFrame the <code>ImageDisplayFrame3D</code> instance which contains us.
	 */
	public ImageDisplayCanvas3D(ImageDisplayFrame3D parentFrame, GraphicsConfiguration gc)
	{
		super(gc, false);
		
		this.parentFrame = parentFrame;

		this.setDoubleBufferEnable(true);

		// set capabilities of object root so that image objects can be
		// attached at run-time:
		
		this.objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		// These capabilities must be set before objRoot is compiled and made live. Without
		// ALLOW_CHILDREN_WRITE and ALLOW_CHILDREN_EXTEND, adding or removing objects and box
		// outlines at run time would throw.
		this.imageObjectGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		this.imageObjectGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		this.imageObjectGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		this.boundingBoxBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		this.boundingBoxBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		this.boundingBoxBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		
		this.axesTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		this.axesTransformGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		this.axesTransformGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

		// The mouse behaviours and setView and setFlipTransform read and write this transform
		// while it is live.
		this.transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		this.transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		this.transformGroup.addChild(imageObjectGroup); // the image objects
		this.transformGroup.addChild(boundingBoxBranchGroup); // the bounding box
		this.transformGroup.addChild(axesTransformGroup); // the axes (initially empty)

		this.objRoot.addChild(this.transformGroup); // attach to objRoot 

		// add the lights:
		this.ambientLight.setInfluencingBounds(INFINITE_BOUNDS);
		// Colour write is needed because the brightness setters change the light after it is live.
		this.ambientLight.setCapability(AmbientLight.ALLOW_COLOR_WRITE);
		this.objRoot.addChild(this.ambientLight);
		
		this.directionalLight.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
		this.directionalLight.setCapability(DirectionalLight.ALLOW_COLOR_WRITE);
		this.directionalLight.setInfluencingBounds(INFINITE_BOUNDS);
		this.objRoot.addChild(this.directionalLight);


		// add behaviours to manipulate image using the mouse

		
		// VelsaviaMouseRotate instance allows rotation constrained to certain axes
		this.rotateBehavior = new VelsaviaMouseRotate(); 
		rotateBehavior.setTransformGroup(this.transformGroup);
		rotateBehavior.setSchedulingBounds(INFINITE_BOUNDS);
		transformGroup.addChild(rotateBehavior);
		
		MouseTranslate translateBehavior = new MouseTranslate();
		translateBehavior.setFactor(0.5);
		translateBehavior.setTransformGroup(this.transformGroup);
		translateBehavior.setSchedulingBounds(INFINITE_BOUNDS);
		transformGroup.addChild(translateBehavior);

		// the zoom direction is reversed on some platforms
		float zoomFactor = 5 * (Platform.isMac() ? -1 : 1);

		MouseZoom zoomBehavior = new MouseZoom();
		zoomBehavior.setFactor(zoomFactor);
		zoomBehavior.setTransformGroup(this.transformGroup);
		zoomBehavior.setSchedulingBounds(INFINITE_BOUNDS);
		transformGroup.addChild(zoomBehavior);

		VelsaviaMouseWheelZoom mouseWheelZoomBehavior = new VelsaviaMouseWheelZoom();
		mouseWheelZoomBehavior.setFactor(zoomFactor);
		mouseWheelZoomBehavior.setTransformGroup(this.transformGroup);
		mouseWheelZoomBehavior.setSchedulingBounds(INFINITE_BOUNDS);
		transformGroup.addChild(mouseWheelZoomBehavior);

		// let Java3D perform optimizations on this scene graph
		this.objRoot.compile();
		
		// create a SimpleUniverse object
		SimpleUniverse universe = new SimpleUniverse(this);
		
		// add the scene graph branch group to the universe
		universe.addBranchGraph(this.objRoot);
		// Back and front clip distances differ by a factor of 10^7, so large and very close
		// objects are not clipped.
		universe.getViewer().getView().setBackClipDistance(1e6);
		universe.getViewer().getView().setFrontClipDistance(1e-1);
		
		// display in default view
		resetView();

	} // constructor
	
	/**
	 * Sets the axis for constrained rotation.
	 * @param axis the axis around which rotation should be constrained.
	 */
	void setConstrainedRotate(Vector3d axis)
	{
		this.rotateBehavior.setConstrainedRotate(axis);
	}
	
	/**
	 * Sets the ambient light brightness.
	 * @param brightness the brightness, between 0.0 and 1.0 inclusive.
	 */
	void setAmbientLightBrightness(float brightness)
	{
		// Expected to be between 0 and 1. The same value is used for all three colour components,
		// giving a grey light.
		this.ambientLight.setColor(new Color3f(brightness, brightness, brightness));
	}
	
	/**
	 * Sets the directional light brightness.
	 * @param brightness the brightness, between 0.0 and 1.0 inclusive.
	 */
	void setDirectionalLightBrightness(float brightness)
	{
		this.directionalLight.setColor(new Color3f(brightness, brightness, brightness));
	}
	
	/**
	 * Sets the directional light direction.
	 * @param direction the direction of the light, a unit vector.
	 */
	void setDirectionalLightDirection(Vector3f direction)
	{
		this.directionalLight.setDirection(direction);
	}
	

	/**
	 * Adds a new image object to an existing object, replacing the existing one.
	 * @param oldImageObjectGroup the old image object <code>BranchGroup</code> to be replaced (null if none).
	 * @param gGen the <code>GeometryGenerator</code> subclass which generates the new image object geometry.
	 * @param colour the object colour (null to use the geometry colours).
	 * @param shininess the material shininess, from 0.0 to 1.0 inclusive.
	 * @param transparency the transparency, from 0.0 (not transparent) to 1.0 (totally transparent) inclusive.
	 * @param polyMode one of PolygonAttributes.POLYGON_POINT, PolygonAttributes.POLYGON_FILL, PolygonAttributes.POLYGON_LINE.
	 * @param cancelledFlag flag to allow this slow method to be cancelled
	 * @return the new object <code>BranchGroup</code>.
	 */
	public BranchGroup replaceGeometry(BranchGroup oldImageObjectGroup,
									   GeometryGenerator gGen,
			                     	   Color3f colour,
			                     	   float shininess,
			                     	   float transparency,
			                     	   int polyMode,
			                     	   CancellableThread.Flag cancelledFlag)
	{
		// The old object is removed first, so the bounding box recomputed for the new one does not
		// include the old object's size.
		if (oldImageObjectGroup != null)
			this.removeImageObject(oldImageObjectGroup);
		BranchGroup newBG = this.addGeometry(gGen, colour, shininess, transparency, polyMode, cancelledFlag);
		// The view is reset only when the first object arrives in an empty scene. Replacing an
		// object keeps the user's current view.
		if (this.imageObjectGroup.numChildren() == 1 && // this is the only image object
			oldImageObjectGroup == null) // we want to reset the view each time a new object is loaded
			this.resetView();
		return newBG;

	} // replaceGeometry()

	
	/**
	 * Adds a new image object.
	 * @param gGen the <code>GeometryGenerator</code> subclass which generates the new image object geometry.
	 * @param colour the object colour (null to use the geometry colours).
	 * @param shininess the material shininess, from 0.0 to 1.0 inclusive.
	 * @param transparency the transparency, from 0.0 (not transparent) to 1.0 (totally transparent) inclusive.
	 * @param polyMode one of PolygonAttributes.POLYGON_POINT, PolygonAttributes.POLYGON_FILL, PolygonAttributes.POLYGON_LINE.
	 * @param cancelledFlag flag to allow this slow method to be cancelled
	 * @return the new object <code>BranchGroup</code>.
	 */
	BranchGroup addGeometry(GeometryGenerator gGen,
							Color3f colour,
							float shininess,
							float transparency,
							int polyMode,
							CancellableThread.Flag cancelledFlag)
	{
		// The handedness prompt runs first, because a "Yes" answer changes the window's flips
		// before this object is generated and shown.
		this.warnFlipZ(gGen);
		
		BranchGroup geomBG = new BranchGroup();
		geomBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		geomBG.setCapability(BranchGroup.ALLOW_DETACH);
		geomBG.setCollidable(false);
		// add additional appearance information for the shape:
		Appearance appear = new Appearance();
		
		appear.setCapability(Appearance.ALLOW_MATERIAL_WRITE); // for dynamic change of object material properties
		appear.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE); // for dynamic change of polygon mode (point/line/fill)
		appear.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE); // for dynamic change of object opacity
		
		// make sure bounding box is up to date. 
		this.updateBoundingBox(gGen);
		
		// The box was sized with gGen passed in explicitly, because newBG only becomes a child of
		// imageObjectGroup further down.
		for (Geometry geom: gGen.getGeometry(parentFrame.controlPanel3D.getCutOutPoint(),
											 parentFrame.controlPanel3D.getCutOutType(),
										     cancelledFlag))
		{
			// All shapes of one object share a single Appearance, so a change made through any one
			// of them applies to all of them.
			Shape3D shape = new Shape3D(geom, appear);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			geomBG.addChild(shape);
		}
		
		// Every image object has the structure newBG, then geomBG as child 0, then Shape3D
		// children. setMaterial, setTransparency, setPolyAttributes and CutOutUpdaterThread all
		// rely on this layout.
		BranchGroup newBG = new BranchGroup(); 
		newBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		newBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		newBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		newBG.setCapability(BranchGroup.ALLOW_DETACH);
		
		
		newBG.addChild(geomBG); // add the geometry BranchGroup
		// Every child of imageObjectGroup must carry its GeometryGenerator as user data.
		// updateBoundingBox and CutOutUpdaterThread cast it without a check.
		newBG.setUserData(gGen); // save generator which created this object

		// set material properties
		ImageDisplayCanvas3D.setMaterial(newBG, colour, shininess);
		
		ImageDisplayCanvas3D.setTransparency(newBG, transparency);

		ImageDisplayCanvas3D.setPolyAttributes(newBG, polyMode);
		
		this.imageObjectGroup.addChild(newBG);
		
		return newBG;

	} // addGeometry() method
	
	/**
	 * Replaces the old orthogonal planes BG with a new one from the GeometryGenerator.
	 * @param oldOrthoPlanesBG an existing orthogonal planes BranchGroup.
	 * @param gGen the GeometryGenerator to use.
	 * @param transparencyValue the transparency to be applied, between 0.0 (not transparent) and 1.0 (totally transparent) inclusive.
	 * @return the new orthogonal planes BranchGroup;
	 */
	BranchGroup replaceOrthoPlanes(BranchGroup oldOrthoPlanesBG,
								   GeometryGenerator gGen,
								   float transparencyValue)
	{
		if (oldOrthoPlanesBG != null)
			this.removeImageObject(oldOrthoPlanesBG);
		BranchGroup newBG = this.addOrthoPlanes(gGen, transparencyValue);
		if (this.imageObjectGroup.numChildren() == 1 && // this is the only image object
			oldOrthoPlanesBG == null) // we want to reset the view each time a new object is loaded
			this.resetView();
		return newBG;
	} // replaceOrthoPlanes()

	private BranchGroup addOrthoPlanes(GeometryGenerator gGen,
								 	   float transparency)
	{
		this.warnFlipZ(gGen);
		
		// set shape appearance
		Appearance appear = new Appearance();
		// Unlike addGeometry, ALLOW_MATERIAL_WRITE is not set here, so the material must be fixed
		// before newBG becomes live. That is why setMaterial is called before addChild.
		appear.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE); // for dynamic change of polygon mode (point/line/fill)
		appear.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE); // for dynamic change of object opacity

		BranchGroup geomBG = new BranchGroup();
		geomBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		geomBG.setCollidable(false);
		geomBG.setCapability(BranchGroup.ALLOW_DETACH);
		
		// make sure bounding box is up to date. 
		this.updateBoundingBox(gGen);
		
		// No cancel flag is passed, so building the ortho planes cannot be cancelled.
		for (Geometry geom: gGen.getGeometry(parentFrame.controlPanel3D.getCutOutPoint(),
				 							 parentFrame.controlPanel3D.getCutOutType(),
				 							 null))
		{
			Shape3D shape = new Shape3D(geom, appear);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			geomBG.addChild(shape);
		}
		
		BranchGroup newBG = new BranchGroup(); 
		newBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		newBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		newBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		newBG.setCapability(BranchGroup.ALLOW_DETACH);
		newBG.addChild(geomBG);
		newBG.setUserData(gGen);  // save generator which created this object
		
		// set material properties - colour of ortho planes is always red
		ImageDisplayCanvas3D.setTransparency(newBG, transparency);
		// Ortho planes are always red with full shininess and filled polygons, whatever the
		// caller's display settings.
		ImageDisplayCanvas3D.setMaterial(newBG, new Color3f(1.0f, 0.0f, 0.0f), 1.0f);
		ImageDisplayCanvas3D.setPolyAttributes(newBG, PolygonAttributes.POLYGON_FILL);
				
		// add BranchGroup to the image objects
		this.imageObjectGroup.addChild(newBG);

		return newBG;
		
	} // addOrthoPlanes() method


	private void warnFlipZ(GeometryGenerator gGen)
	{
		CoordinateHandedness shouldBe = gGen.getCoordinateHandedness();

		if (!this.doNotWarnAboutHandedness) // unless the user has turned this warning off
		{
			// work out which is the current coordinate handedness setting
			Vector3d currentFlips = parentFrame.controlPanel3D.getFlipVector();
			CoordinateHandedness current = CoordinateHandedness.RIGHT_HANDED;
			// Each flipped axis reverses handedness, so an odd number of flips (a negative
			// product) gives a left-handed system. For example, (1,1,-1) gives -1, LEFT_HANDED,
			// while (-1,-1,1) gives +1, RIGHT_HANDED.
			double prodFlips = currentFlips.x * currentFlips.y * currentFlips.z;
			if (prodFlips < 0.0)
				current = CoordinateHandedness.LEFT_HANDED;
	
			if ((shouldBe != CoordinateHandedness.UNKNOWN) &&
				(current != shouldBe)) // we warn about it now
			{
				final String warningMessage = "<html>The image appears to have a " + shouldBe +
												" coordinate system,<br>" +
											  "but the current settings are for a " + current +
											  " coordinate system.<br>" +
											  "Would you like to toggle the &quot;Flip Z&quot; setting?";

				final JCheckBox doNotWarn = new JCheckBox("Do not show this message again");
				doNotWarn.setToolTipText("<html>Select if you do not want this message to be shown again in this session");
				doNotWarn.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// The flag changes as soon as the box is ticked, whatever button the user
						// then presses. It lasts as long as this canvas does.
						doNotWarnAboutHandedness = doNotWarn.isSelected();
					}
				});

				// The dialog is modal, so the calling thread waits here before any geometry is
				// built.
				int choice = JOptionPane.showConfirmDialog(this,
														   new Object[]{warningMessage, doNotWarn},
														   "Different coordinate handedness!",
														   JOptionPane.YES_NO_OPTION,
														   JOptionPane.WARNING_MESSAGE);
				
				if (choice == JOptionPane.YES_OPTION) // toggle the Z flip
				{
					// Negating the Z flip changes the sign of the product, so the settings then
					// match the image's handedness. The new vector is applied through the control
					// panel to the whole window.
					currentFlips.z *= -1.0; // change the Z flip
					parentFrame.controlPanel3D.setFlipVector(currentFlips);	// sets it for everything in this window
				}
			}
		}
	}
	
	/**
	 * Sets the slice to appear on the display.  Note that this method is
	 * slow! A thread is spawned to do the work, and the thread referenced
	 * in cutOutUpdaterThread is cancelled if one exists.
	 * @param cutOutPoint the point (in model coordinates) which the cut-out plane
	 *        passes through.
	 * @param cutOutType one of the defined types.
	 */
	void setCutOut(Point3f cutOutPoint, CutOutType cutOutType)
	{
		// if it's already running, stop it:
		if ((this.cutOutUpdaterThread != null) && this.cutOutUpdaterThread.isAlive())
		{
			try
			{
				this.cutOutUpdaterThread.cancel(); // flag the thread to stop itself at the next opportunity
				this.cutOutUpdaterThread.join(); // wait for the thread to stop
			}
			catch (InterruptedException e)
			{
			}
		}
		
		// start up a new CutOutUpdaterThread to update the slice:
		this.cutOutUpdaterThread = new CutOutUpdaterThread(this, cutOutPoint, cutOutType);
		this.cutOutUpdaterThread.setPriority(Thread.NORM_PRIORITY);
		this.cutOutUpdaterThread.start();
		
	} // setCutOut()
	


	/**
	 * Sets the material properties for a BranchGroup
	 * @param bg the branchgroup. NB: the geometry is in the child BranchGroup.
	 * @param colour the colour to set (null to use the geometry colours).
	 * @param shininess the material shininess, between 0.0 and 1.0 inclusive.
	 */
	static void setMaterial(BranchGroup bg, Color3f colour, float shininess)
	{
		BranchGroup geomBG = (BranchGroup) bg.getChild(0);
		
		int numChildren = geomBG.numChildren(); // get no. of children

		// for all children
		for (int i = 0; i < numChildren; i++)   
		{
			Node currentNode = geomBG.getChild(i); // get the next child
			if (currentNode instanceof Shape3D) // if it's a shape
			{
				Shape3D shape = (Shape3D) currentNode;
				Appearance appear = shape.getAppearance();
				// With no colour, the material is white and its colour target is
				// AMBIENT_AND_DIFFUSE, so per-vertex geometry colours drive the lit colour.
				Color3f ambient = (colour == null) ? WHITE : colour;
				Color3f emissive = BLACK;
				Color3f diffuse = (colour == null) ? WHITE : colour;
				Color3f specular = WHITE;
				
				Material material = new Material(ambient, emissive, diffuse, specular, shininess);
				if (colour == null)
					material.setColorTarget(Material.AMBIENT_AND_DIFFUSE);
						
				appear.setMaterial(material); // set material properties
				// now set colour of any line arrays:
				if (colour != null)
				{
					if (shape.getGeometry() instanceof LineArray)
					{
						LineArray lineArray = (LineArray) shape.getGeometry();
						// Only line arrays created with ALLOW_COLOR_WRITE are recoloured. Other
						// line arrays keep their own vertex colours.
						if (lineArray.getCapability(GeometryArray.ALLOW_COLOR_WRITE))
						{
							int n = lineArray.getVertexCount();
							for (int j=0; j<n; j++)
								lineArray.setColor(j,
												   colour);
						}
					}
					else if (shape.getGeometry() instanceof IndexedLineArray)
					{
						IndexedLineArray indexedLineArray = (IndexedLineArray) shape.getGeometry();
						if (indexedLineArray.getCapability(GeometryArray.ALLOW_COLOR_WRITE))
						{
							int n = indexedLineArray.getVertexCount();
							for (int j=0; j<n; j++)
								indexedLineArray.setColor(j,
														  colour);
						}
					}
					else if (shape.getGeometry() instanceof LineStripArray)
					{
						LineStripArray lineStripArray = (LineStripArray) shape.getGeometry();
						if (lineStripArray.getCapability(GeometryArray.ALLOW_COLOR_WRITE))
						{
							int n = lineStripArray.getVertexCount();
							for (int j=0; j<n; j++)
								lineStripArray.setColor(j,
													    colour);
						}
					}
				}
			} // end if is shape
		} // end for all children
	} // setMaterial()
	
	/**
	 * Sets the material transparency for a BranchGroup
	 * @param bg the branchgroup.
	 * @param transparency the transparency, between 0.0 (no transparency) and 1.0 (fully transparent) inclusive.
	 */
	static void setTransparency(BranchGroup bg, float transparency)
	{
		// Out-of-range values are clamped. For example, -0.2 becomes 0.0 and 1.5 becomes 1.0.
		if (transparency < 0.0f)
			transparency = 0.0f;
		if (transparency > 1.0f)
			transparency = 1.0f;
		
		BranchGroup geomBG = (BranchGroup) bg.getChild(0);

		int numChildren = geomBG.numChildren(); // get no. of children
		// for all children
		for (int i = 0; i < numChildren; i++)   
		{
			Node currentNode = geomBG.getChild(i); // get the next child
			if (currentNode instanceof Shape3D) // if it's a shape
			{
				Shape3D shape = (Shape3D) currentNode;
				TransparencyAttributes transAtt;
				// An opaque object gets NONE, so it is drawn without blending. Any non-zero value
				// uses NICEST.
				if (transparency == 0.0f)
					transAtt = new TransparencyAttributes(TransparencyAttributes.NONE,
														  transparency);
				else
					transAtt = new TransparencyAttributes(TransparencyAttributes.NICEST,
														  transparency);


				shape.getAppearance().setTransparencyAttributes(transAtt); // set transparency properties
			} // end if is shape
		} // end for all children
	} // setTransparency()

	
	/**
	 * Sets the polygon attributes for a BranchGroup
	 * @param bg the branchgroup.
	 * @param polyMode one of PolygonAttributes.POLYGON_POINT, PolygonAttributes.POLYGON_FILL, PolygonAttributes.POLYGON_LINE.
	 */
	static void setPolyAttributes(BranchGroup bg, int polyMode)
	{
		BranchGroup geomBG = (BranchGroup) bg.getChild(0);
		
		int numChildren = geomBG.numChildren(); // get no. of children
		PolygonAttributes polyAtt;
			
		// for all children
		for (int i = 0; i < numChildren; i++)   
		{
			Node currentNode = geomBG.getChild(i); // get the next child
			if (currentNode instanceof Shape3D) // if it's a shape
			{
				Shape3D shape = (Shape3D) currentNode;
								
				// CULL_NONE makes both faces of each polygon visible, for example the inside of a
				// surface opened by a cut-out.
				polyAtt = new PolygonAttributes(polyMode, PolygonAttributes.CULL_NONE, 0.0f);
				shape.getAppearance().setPolygonAttributes(polyAtt);
			} // end if is shape
		} // end for all children
	} // setPolyAttributes() method

	
	/**
	 * Removes an image object.
	 * @param bg the object BranchGroup to remove from the scene graph.
	 */
	public void removeImageObject(BranchGroup bg)
	{
		// The box is recomputed from the objects that remain. Removing the last object sets it to
		// null.
		this.imageObjectGroup.removeChild(bg); // delete the object from the scene graph

		// update the bounding box	

		this.updateBoundingBox((GeometryGenerator) null); // no additional generator
	} // removeImageObject() method
	
	/**
	 * Displays the image and objects in their default view.
	 */
	void resetView()
	{
		Point3d eye;
		// The eye sits at -1.25 times the field of view in x and y and +0.25 times it in z. For
		// example, a 200 x 200 x 100 box gives an eye at (-250, -250, 25).
		if (this.boundingBox != null)
			eye = new Point3d(-this.boundingBox.getPixelXSize() *
									this.boundingBox.getNCols() * 1.25,
							  -this.boundingBox.getPixelYSize() *
									this.boundingBox.getNRows() * 1.25,
							  this.boundingBox.getPixelZSize() *
									this.boundingBox.getNSlices() * 0.25);
		else // no bounding box, so just use some silly numbers
			eye = new Point3d(Float.MAX_VALUE,
							  Float.MAX_VALUE,
							  Float.MAX_VALUE);
		this.setView(eye,
					 new Vector3d(0.0, 0.0, 1.0));

	} // resetView()
	
	/**
	 * Sets the view to the given elevation and azimuth.
	 * @param radius the radius of the viewpoint from the centre.
	 * @param theta the azimuth of the viewpoint.
	 * @param phi the viewpoint elevation.
	 */
	void setView(float radius,
				 float theta,
				 float phi)
	{
		// At exactly plus or minus 90 degrees of elevation the eye direction would be parallel to
		// the up vector (0,0,1), so lookAt has no unique orientation. Elevations within
		// SMALL_ANGLE (0.1 degrees) of either pole are pushed out to the nearer edge of that band.
		// For example, phi = pi/2 - 0.0005 becomes pi/2 - 0.0017453292, and pi/2 + 0.0005 becomes
		// pi/2 + 0.0017453292. Elevations outside the band are left unchanged.
		if ((phi > Math.PI/2.0 - SMALL_ANGLE) && (phi < Math.PI/2.0 + SMALL_ANGLE)) // approaching +90 degrees phi
		{
			if (phi < Math.PI/2.0)
				phi = (float) (Math.PI/2.0 - SMALL_ANGLE);
			else
				phi = (float) (Math.PI/2.0 + SMALL_ANGLE);
		}
		else if ((phi < -Math.PI/2.0 + SMALL_ANGLE) && (phi > -Math.PI/2.0 - SMALL_ANGLE)) // approaching -90 degrees phi
		{
			if (phi > -Math.PI/2.0)
				phi = (float) (-Math.PI/2.0 + SMALL_ANGLE);
			else
				phi = (float) (-Math.PI/2.0 - SMALL_ANGLE);
		}
		
		// Spherical to Cartesian, with theta measured in the x-y plane and phi up from it. For
		// example, radius 100, theta 0 and phi 0 give an eye at (100, 0, 0); phi = pi/2 -
		// SMALL_ANGLE gives an eye close to (0, 0, 100).
		double eyeX = radius * Math.cos(theta) * Math.cos(phi);
		double eyeY = radius * Math.sin(theta) * Math.cos(phi);
		double eyeZ = radius * Math.sin(phi);

		Vector3d upVector = new Vector3d(0.0, 0.0, 1.0);
		// Once the eye has passed over a pole, the up vector is reversed so the image does not
		// turn over as phi crosses plus or minus 90 degrees.
		if ((phi > Math.PI/2.0) || (phi < -Math.PI/2.0))
			upVector = new Vector3d(0.0, 0.0, -1.0);

		this.setView(new Point3d(eyeX, eyeY, eyeZ),
				     upVector);

	} // setView()
	
	/**
	 * Sets the viewpoint.
	 * @param eyeLocation the location from which the object is viewed.
	 * @param upVector the upwards-vector.
	 */
	void setView(Point3d eyeLocation, Vector3d upVector)
	{
		Transform3D newTransform = new Transform3D();
		newTransform.lookAt(eyeLocation,
				    	    new Point3d(0.0, 0.0, 0.0),
				    	    upVector);
		// The flip is multiplied on the model side of the view, so every view change keeps
		// whatever flips are in force.
		newTransform.mul(this.currentFlipTransform); // make sure we don't lose any flips!

		// send the transform to the Transform Group
		this.transformGroup.setTransform(newTransform);

	} // setView(Point3d, Vector3d)
	
	/**
	 * Sets the flip transform.
	 * @param desiredFlips a vector describing the desired flips for each axis.
	 */
	void setFlipTransform(Vector3d desiredFlips)
	{
		Transform3D newFlipTransform = new Transform3D();
		newFlipTransform.setScale(desiredFlips);
		// The transform group already holds view times old flip. Multiplying by inverse(old flip)
		// times new flip leaves view times new flip, so the user's rotation, translation and zoom
		// survive a flip change. Flip scales are plus or minus 1, so each flip is its own inverse.
		// For example, going from (1,1,1) to (1,1,-1) gives a combined scale of (1,1,-1).
		if (!newFlipTransform.equals(this.currentFlipTransform)) // are the flips different?
		{
			// invert the current transform, get the combined transform:
			Transform3D combinedTransform = new Transform3D();
			combinedTransform.invert(this.currentFlipTransform);
			combinedTransform.mul(newFlipTransform);

			// update the transform group
			Transform3D currentTransform = new Transform3D();
			// The read, multiply and write of the transform and the record of the new flip are
			// done under one lock on transformGroup, so code that also locks it never sees one
			// updated without the other.
			synchronized (this.transformGroup)
			{
				this.transformGroup.getTransform(currentTransform);
				currentTransform.mul(combinedTransform);
				this.transformGroup.setTransform(currentTransform);
				this.currentFlipTransform.set(newFlipTransform);
			}

		}
		    
	} // setFlipTransform()
	
	/**
	 * Updates the bounding box to a size big enough to contain all image objects.
	 * Also updates the axes as required.
	 * @param ignoreGenerator a GeometryGenerator whose object size should also be included, or null for none.
	 */
	private void updateBoundingBox(GeometryGenerator ignoreGenerator)
	{
		
		// Each axis takes the largest field of view found among the objects and the extra
		// generator, independently of the others. For example, (200,200,100) and (150,250,120)
		// give a box of (200,250,120).
		float xSize = 0.0f, ySize = 0.0f, zSize = 0.0f;
		if (ignoreGenerator != null)
		{
			xSize = ignoreGenerator.getFoVX();
			ySize = ignoreGenerator.getFoVY();
			zSize = ignoreGenerator.getFoVZ();
		}
		
		Enumeration<Node> iom = imageObjectGroup.getAllChildren();

		int i = 0;
		if (iom != null)
		{
			// go through all of the image objects, and set the
			// size of the bounding box accordingly:

			while(iom.hasMoreElements())
			{
				Node node = iom.nextElement(); // this is the BranchGroup holding our current object, but the geometry is held in one below.
				i++;

				GeometryGenerator gGen = (GeometryGenerator) node.getUserData();
				
				float thisXSize = gGen.getFoVX();
				float thisYSize = gGen.getFoVY();
				float thisZSize = gGen.getFoVZ();
				if (thisXSize > xSize)
					xSize = thisXSize;
				if (thisYSize > ySize)
					ySize = thisYSize;
				if (thisZSize > zSize)
					zSize = thisZSize;
			}
		}

		// When every size is zero (no objects, or only zero-sized ones), boundingBox becomes null.
		// resetView and updateAxes both test for that.
		if ((xSize > 0) || (ySize > 0) || (zSize > 0))
		{
			// create a bounding box for the image:
			this.boundingBox = new Cuboid(0.0f, 0.0f, 0.0f,
					   new Vector3f(xSize, 0.0f, 0.0f),
					   new Vector3f(0.0f, ySize, 0.0f),
					   new Vector3f(0.0f, 0.0f, zSize),
					   1,
					   1,
					   1);
		}
		else
		{
			this.boundingBox = null;
		}
		
		// The displayed box is always cleared, and rebuilt only when showBoundingBox is set and a
		// box exists.
		this.boundingBoxBranchGroup.removeAllChildren(); // remove any existing bounding box

		if ((this.boundingBox != null) &&
			  this.showBoundingBox)
		{
			// create appearance for bounding box:
			Appearance boundingBoxAppear = new Appearance();
			PolygonAttributes polyAtt = new PolygonAttributes(PolygonAttributes.POLYGON_LINE,
					 										 PolygonAttributes.CULL_NONE,
					 										 0.0f);
			boundingBoxAppear.setPolygonAttributes(polyAtt);
			LineAttributes lineAttributes = new LineAttributes(0.5f, // line width
		                                              LineAttributes.PATTERN_DASH,
	                                                  true); // antialiased
			boundingBoxAppear.setLineAttributes(lineAttributes);
	
			// create branchgroup for bounding box:
			
			BranchGroup boundingBoxBG = new BranchGroup(); 
			boundingBoxBG.setCollidable(false);
			boundingBoxBG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			boundingBoxBG.addChild(new Shape3D(this.boundingBox.getGeometry(),
											   boundingBoxAppear));
			this.boundingBoxBranchGroup.addChild(boundingBoxBG); // add BranchGroup to the bounding box group

		}
		
		// update the axes as well:
		this.updateAxes();
		
	} // updateBoundingBox()
	
	/**
	 * Updates the axes as required.
	 */
	void updateAxes()
	{
		this.axesTransformGroup.removeAllChildren(); // remove any existing axes
		
		if (this.showAxes &&
			(this.boundingBox != null))
		{
     		// make sure we apply any transform from current image flip when
     		// drawing the axes:
     		Transform3D inverseFlipTransform = new Transform3D();
     		// axesTransformGroup sits under transformGroup, which includes the flip. The inverse
     		// flip keeps the axes pointing along the unflipped directions.
     		inverseFlipTransform.invert(this.currentFlipTransform);
     		this.axesTransformGroup.setTransform(inverseFlipTransform);
     		
			// create appearance for axes:
			Appearance axesAppear = new Appearance();
			PolygonAttributes polyAtt = new PolygonAttributes(PolygonAttributes.POLYGON_LINE,
					                                          PolygonAttributes.CULL_NONE,
					                                          0.0f);
			axesAppear.setPolygonAttributes(polyAtt);
			LineAttributes lineAttributes = new LineAttributes(0.5f, // line width
	                                              LineAttributes.PATTERN_SOLID,
	                                              true); // antialiased
	        axesAppear.setLineAttributes(lineAttributes);
			
			// create branchgroup for axes:
			
			BranchGroup axesBG = new BranchGroup();
			axesBG.setCollidable(false);
			axesBG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			
			// Six vertices make three segments, (0,1), (2,3) and (4,5), each running from the
			// origin along x, y and z.
			LineArray axes = new LineArray(6, LineArray.COORDINATES | LineArray.COLOR_3);
			// determine the size of the bounding box:
			
			Point3f boundCorners[] = this.boundingBox.getCorners();
			
			// The box has one corner at the origin, so this is the largest field of view on any
			// axis. For example, a box of (200,250,120) gives 250 and an axis length of 262.5.
			float maxSize = -Float.MAX_VALUE;
			for (int i=0; i<boundCorners.length; i++)
			{
				if (boundCorners[i].x > maxSize)
					maxSize = boundCorners[i].x;
				if (boundCorners[i].y > maxSize)
					maxSize = boundCorners[i].y;
				if (boundCorners[i].z > maxSize)
					maxSize = boundCorners[i].z;
			}
			
			float axisLengthFactor = 1.05f; // make axes a little bit bigger than the bounding box
	
			float axisLength = maxSize * axisLengthFactor; 
			Point3f anAxisPoint = new Point3f();
			anAxisPoint.set(0.0f,
					        0.0f,
					        0.0f);
			axes.setCoordinate(0, anAxisPoint); // set the first vertex of the first axis
			anAxisPoint.set(axisLength,
					        0.0f,
					        0.0f);
			axes.setCoordinate(1, anAxisPoint); // set the second vertex of the first axis
			anAxisPoint.set(0.0f,
					        0.0f,
					        0.0f);
			axes.setCoordinate(2, anAxisPoint); // set the first vertex of the second axis
			anAxisPoint.set(0.0f,
					        axisLength,
					        0.0f);
			axes.setCoordinate(3, anAxisPoint); // set the second vertex of the second axis
			anAxisPoint.set(0.0f,
					        0.0f,
					        0.0f);
			axes.setCoordinate(4, anAxisPoint); // set the first vertex of the third axis
			anAxisPoint.set(0.0f,
					        0.0f,
					        axisLength);
			axes.setCoordinate(5, anAxisPoint); // set the second vertex of the third axis
			
			for (int i=0; i<6; i++)
				axes.setColor(i, this.AXIS_COLOUR);

			axesBG.addChild(new Shape3D(axes, axesAppear));
			axesBG.setCapability(BranchGroup.ALLOW_DETACH);

			this.axesTransformGroup.addChild(axesBG);
			
			// add axes labels

			PolygonAttributes polyAttributes = new PolygonAttributes();
			polyAttributes.setCullFace(PolygonAttributes.CULL_NONE);

			BranchGroup labelBranchGroup = new BranchGroup();
			labelBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
			
			Transform3D rotation = new Transform3D();

			Text2D xLabel = new Text2D("x",
									   this.AXIS_COLOUR,
									   "SansSerif",
									   LABEL_FONT_SIZE,
									   Font.PLAIN);
			
			xLabel.getAppearance().setPolygonAttributes(polyAttributes);
			Transform3D translateAndScale = new Transform3D();
			// Labels scale with the axis length. For example, 262.5 gives a scale of 87.5.
			translateAndScale.setScale(axisLength/3); // shrink the labels to 1/3
			translateAndScale.setTranslation(new Vector3f(axisLength, 0.0f, 0.0f));
			TransformGroup xLabelTransformGroup = new TransformGroup(translateAndScale);
			xLabelTransformGroup.addChild(xLabel);
			labelBranchGroup.addChild(xLabelTransformGroup);
			
			Text2D yLabel = new Text2D("y",
									   this.AXIS_COLOUR,
									   "SansSerif",
									   LABEL_FONT_SIZE,
									   Font.PLAIN);
			yLabel.getAppearance().setPolygonAttributes(polyAttributes);
			// The same Transform3D is cleared and reused for each label.
			translateAndScale.setIdentity();
			translateAndScale.setScale(axisLength/3);
			// Rotations are multiplied after the scale, and the translation is set last.
			// setTranslation replaces only the translation part, so the scale and rotation are
			// kept.
			rotation.rotX(Math.PI/2.0);
			translateAndScale.mul(rotation);
			rotation.rotY(Math.PI/2);
			translateAndScale.mul(rotation);
			translateAndScale.setTranslation(new Vector3f(0.0f, axisLength, 0.0f));
			TransformGroup yLabelTransformGroup = new TransformGroup(translateAndScale);
			yLabelTransformGroup.addChild(yLabel);
			labelBranchGroup.addChild(yLabelTransformGroup);
	
			Text2D zLabel = new Text2D("z",
									   this.AXIS_COLOUR,
									   "SansSerif",
									   LABEL_FONT_SIZE,
									   Font.PLAIN);
			zLabel.getAppearance().setPolygonAttributes(polyAttributes);
			translateAndScale.setIdentity();
			translateAndScale.setScale(axisLength/3);
			rotation.rotX(Math.PI/2.0);
			translateAndScale.mul(rotation);
			rotation.rotY(Math.PI);
			translateAndScale.mul(rotation);
			translateAndScale.setTranslation(new Vector3f(LABEL_FONT_SIZE * axisLength * zLabel.getRectangleScaleFactor()/4, // hack!
										      0.0f,
										      axisLength));

			TransformGroup zLabelTransformGroup = new TransformGroup(translateAndScale);
			zLabelTransformGroup.addChild(zLabel);
			labelBranchGroup.addChild(zLabelTransformGroup);
					
			this.axesTransformGroup.addChild(labelBranchGroup);

		} // if axes must be displayed
		
	} // updateAxes()
	
	/**
	 * Overrides the Component getPreferredSize() method.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		// 512 design pixels, scaled for the display by UIScaling.
		return new Dimension(ImageDisplayCanvas3D.DEFAULT_SIZE,
					         ImageDisplayCanvas3D.DEFAULT_SIZE);
	}

	/**
	 * Gets a reference to the bounding box.
	 * @return a reference to the bounding box, null if none.
	 */
	Cuboid getBoundingBox()
	{
		return this.boundingBox;
	}
	
	/**
	 * Sets whether the bounding box is shown.
	 * @param showBoundingBox true to show the bounding box, false for not.
	 */
	void setShowBoundingBox(boolean showBoundingBox)
	{
		this.showBoundingBox = showBoundingBox;
		
		// Rebuilding also refreshes the axes, because updateBoundingBox ends with updateAxes.
		this.updateBoundingBox((GeometryGenerator) null); // no additional generator
	}
	
	/**
	 * Gets whether the bounding box is shown.
	 * @return true if the bounding box is shown, false for not.
	 */

	boolean getShowBoundingBox()
	{
		return this.showBoundingBox;
	}
	
	/**
	 * Sets whether the axes are shown.
	 * @param showAxes true to show the axes, false for not.
	 */
	void setShowAxes(boolean showAxes)
	{
		this.showAxes = showAxes;
		
		this.updateAxes();
	}
	
	/**
	 * Gets whether the axes are shown.
	 * @return true if the axes are shown, false for not.
	 */

	boolean getShowAxes()
	{
		return this.showAxes;
	}


} // class ImageDisplayCanvas3D
