/*
 * A Java 3D mouse behaviour that wakes only on wheel events. It moves the objects along z of the
 * transform group's parent coordinates by the notches turned times a settable factor.
 * processStimulus applies each wheel event of a wake-up through zoom and then re-arms the wake-up.
 */
package com.velsavia.geom3d;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Enumeration;

import javax.media.j3d.Transform3D;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.vecmath.Vector3d;

import com.sun.j3d.utils.behaviors.mouse.MouseBehavior;

/**
 * Zooms by moving the objects towards or away from the viewer as the mouse wheel turns.
 */
class VelsaviaMouseWheelZoom extends MouseBehavior
{
	/**
	 * The distance moved for each notch of the wheel.
	 */
	private double factor = 1.0;

	/**
	 * Creates the behaviour; set its transform group before use.
	 */
	VelsaviaMouseWheelZoom()
	{
		// No MouseBehavior flags are set.
		super(0);
	}

	/**
	 * Sets the distance moved for each notch of the wheel (negative to reverse the direction).
	 *
	 * @param factor the distance.
	 */
	void setFactor(final double factor)
	{
		this.factor = factor;
	}

	@Override
	public void initialize()
	{
		// Replaces MouseBehavior's criteria, so only wheel events wake this behaviour.
		this.mouseEvents = new WakeupCriterion[]{new WakeupOnAWTEvent(MouseEvent.MOUSE_WHEEL)};
		this.mouseCriterion = new WakeupOr(this.mouseEvents);
		this.wakeupOn(this.mouseCriterion);
	}

	@Override
	public void processStimulus(final Enumeration criteria)
	{
		while (criteria.hasMoreElements())
		{
			final Object criterion = criteria.nextElement();
			if (criterion instanceof WakeupOnAWTEvent)
				for (AWTEvent event : ((WakeupOnAWTEvent) criterion).getAWTEvent())
					if (event instanceof MouseWheelEvent)
						this.zoom(((MouseWheelEvent) event).getWheelRotation());
		}
		this.wakeupOn(this.mouseCriterion);
	}

	/**
	 * Moves the objects along the line of sight.
	 *
	 * @param notches the notches turned.
	 */
	void zoom(final int notches)
	{
		final Transform3D translation = new Transform3D();
		// Example: 3 notches with factor 2 move the objects 6 units along +z; AWT counts rotation
		// towards the user as positive.
		translation.set(new Vector3d(0.0, 0.0, notches * this.factor));
		// Needs the transform group to have been set, as the constructor's comment asks.
		this.transformGroup.getTransform(this.currXform);
		// Pre-multiplying applies the translation after the existing transform, so the motion is
		// along the parent's z-axis however the objects are rotated.
		this.currXform.mul(translation, this.currXform);
		this.transformGroup.setTransform(this.currXform);
	}
}
