/*
 * Turns clicks and drags on a small round panel into a unit light direction, and tells registered
 * ChangeListeners each time it changes. Mouse presses and drags both call pointAt. pointAt maps
 * the pixel to a point on a unit disc and lifts it onto the hemisphere facing away from the
 * viewer. It then stores the result in the shared direction vector, repaints and fires the event.
 * paintComponent reads the same vector back to draw a yellow dot where the light appears to come
 * from.
 */
package com.velsavia.geom3d;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.vecmath.Vector3f;

import com.velsavia.util.UIScaling;

/**
 * A small disc on which the user clicks or drags to point the directional light: the point on the
 * disc is where the light appears to come from, seen from the viewer, and the light always shines
 * away from the viewer.
 */
class LightDirectionWidget extends JPanel
{
	/**
	 * Preferred width and height, scaled for the screen; the disc radius itself follows the actual
	 * panel size through getRadius.
	 */
	private static final int SIZE = UIScaling.scaleInt(48);

	private final EventListenerList listeners = new EventListenerList();

	/**
	 * The direction in which the light shines, a unit vector.
	 */
	private final Vector3f direction = getDefaultLightDirection();

	/**
	 * Creates the widget, with the light in its default direction.
	 */
	LightDirectionWidget()
	{
		this.setPreferredSize(new Dimension(SIZE, SIZE));
		this.setToolTipText("Click or drag to set where the light comes from");
		final MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(final MouseEvent e)
			{
				LightDirectionWidget.this.pointAt(e.getX(), e.getY());
			}

			@Override
			public void mouseDragged(final MouseEvent e)
			{
				LightDirectionWidget.this.pointAt(e.getX(), e.getY());
			}
		};
		this.addMouseListener(mouse);
		this.addMouseMotionListener(mouse);
	}

	/**
	 * @return the default light direction: from the upper left, in front, shining into the scene.
	 */
	static Vector3f getDefaultLightDirection()
	{
		final Vector3f direction = new Vector3f(1.0f, -1.0f, -1.0f);
		direction.normalize();
		return direction;
	}

	/**
	 * @return the direction in which the light shines, a unit vector.
	 */
	Vector3f getLightDirection()
	{
		// A copy, so callers can't alter the stored direction and must call again after each
		// change to see the new one.
		return new Vector3f(this.direction);
	}

	/**
	 * Adds a listener told when the direction changes.
	 *
	 * @param listener the listener.
	 */
	void addChangeListener(final ChangeListener listener)
	{
		this.listeners.add(ChangeListener.class, listener);
	}

	/**
	 * Points the light from a point on the disc.
	 *
	 * @param px the x-coordinate of the point, in pixels.
	 * @param py the y-coordinate of the point, in pixels.
	 */
	void pointAt(final int px, final int py)
	{
		final float radius = this.getRadius();
		// Disc coordinates in units of the radius: u grows to the left of centre and v downwards,
		// the same signs paintComponent undoes when it places the dot.
		float u = (this.getWidth() / 2.0f - px) / radius;
		float v = (py - this.getHeight() / 2.0f) / radius;
		final float r2 = u * u + v * v;
		// Points outside the disc are pulled back onto its rim: for example u = 1.2 and v = 1.6
		// give r2 = 4, so both are halved to 0.6 and 0.8, and z becomes 0.
		if (r2 > 1.0f)
		{
			u /= (float) Math.sqrt(r2);
			v /= (float) Math.sqrt(r2);
		}
		// z is taken negative so the light always shines into the scene; the max keeps 1 - u² - v²
		// from dipping below zero through rounding on the rim.
		this.direction.set(u, v, -(float) Math.sqrt(Math.max(0.0f, 1.0f - u * u - v * v)));
		this.direction.normalize();
		this.repaint();
		// Listeners run after the repaint request on the same thread, so getLightDirection already
		// returns the new direction to them.
		final ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : this.listeners.getListeners(ChangeListener.class))
			listener.stateChanged(event);
	}

	private float getRadius()
	{
		// Two pixels inside the smaller half-extent, but never below 1, so the divisions in
		// pointAt stay finite even while the panel has zero size.
		return Math.max(1.0f, Math.min(this.getWidth(), this.getHeight()) / 2.0f - 2.0f);
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		super.paintComponent(g);
		final float radius = this.getRadius();
		final int cx = this.getWidth() / 2, cy = this.getHeight() / 2, r = Math.round(radius);
		g.setColor(Color.DARK_GRAY);
		g.fillOval(cx - r, cy - r, 2 * r, 2 * r);
		g.setColor(Color.YELLOW);
		final int x = Math.round(cx - this.direction.x * radius), y = Math.round(cy + this.direction.y * radius);
		g.fillOval(x - 3, y - 3, 7, 7);
	}
}
