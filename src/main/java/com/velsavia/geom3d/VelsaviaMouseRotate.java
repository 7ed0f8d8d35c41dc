/*
 * Extends Java 3D's MouseRotate with an optional fixed axis. While no axis is set, every wake-up
 * goes to MouseRotate. Once setConstrainedRotate gives an axis, processStimulus handles the mouse
 * events itself, and rotate turns the transform group about that axis by the horizontal drag.
 */
package com.velsavia.geom3d;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Transform3D;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Vector3d;

import com.sun.j3d.utils.behaviors.mouse.MouseRotate;

/**
 * A mouse rotation that can be constrained to turn the objects only about one of their own axes,
 * by the horizontal drag of the left button; unconstrained, it rotates as {@link MouseRotate} does.
 */
class VelsaviaMouseRotate extends MouseRotate
{
	/**
	 * The axis of constrained rotation, or null.
	 */
	private Vector3d axis = null;

	/**
	 * Constrains the rotation.
	 *
	 * @param axis the axis, in the objects' coordinates, or null to remove the constraint.
	 */
	void setConstrainedRotate(final Vector3d axis)
	{
		// Copied, so later changes to the caller's vector don't move the axis.
		this.axis = axis == null ? null : new Vector3d(axis);
	}

	@Override
	public void processStimulus(final Enumeration criteria)
	{
		// Read once, so one batch of events uses one axis throughout this call.
		final Vector3d about = this.axis;
		if (about == null)
		{
			super.processStimulus(criteria);
			return;
		}
		while (criteria.hasMoreElements())
		{
			final Object criterion = criteria.nextElement();
			if (criterion instanceof WakeupOnAWTEvent)
				for (AWTEvent event : ((WakeupOnAWTEvent) criterion).getAWTEvent())
					if (event instanceof MouseEvent)
						this.rotate((MouseEvent) event, about);
		}
		// Re-arms the wake-up; without it the behaviour receives no further events.
		this.wakeupOn(this.mouseCriterion);
	}

	/**
	 * Turns the objects about the axis by a drag.
	 */
	void rotate(final MouseEvent event, final Vector3d about)
	{
		final int x = event.getX();
		// Left-button drags only: AWT marks right-button events with meta down and middle-button
		// events with alt down.
		if (event.getID() == MouseEvent.MOUSE_DRAGGED && !event.isMetaDown() && !event.isAltDown())
		{
			final Transform3D rotation = new Transform3D();
			// Angle in radians from the horizontal motion since the last event, scaled by
			// MouseRotate's x factor.
			rotation.set(new AxisAngle4d(about, (x - this.x_last) * this.getXFactor()));
			this.transformGroup.getTransform(this.currXform);
			// Post-multiplying applies the turn before the existing transform, so the axis is in
			// the objects' own coordinates.
			this.currXform.mul(rotation);
			this.transformGroup.setTransform(this.currXform);
		}
		// Updated for every mouse event, presses included, so the first drag measures from where
		// the button went down.
		this.x_last = x;
		this.y_last = event.getY();
	}
}
