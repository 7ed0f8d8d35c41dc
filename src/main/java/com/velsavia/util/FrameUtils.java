package com.velsavia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Utility methods for Frames.
 *
 *
 */
public class FrameUtils
{
	/**
	 * Centres a component in the centre of its parent JFrame.
	 * <p>
	 * If null is specified as the parent, the child component is centred on the screen.
	 *
	 * @param child  the child component to centre.
	 * @param parent the parent component into which it should be centred.
	 */
	public static void centreComponent(Component child, JFrame parent)
	{
		centreComponent(child, (Component) parent);
	} // centreComponent

	/**
	 * Centres a component in the centre of its parent JDialog.
	 * <p>
	 * If null is specified as the parent, the child component is centred on the screen.
	 *
	 * @param child  the child component to centre.
	 * @param parent the parent component into which it should be centred.
	 */
	public static void centreComponent(Component child, JDialog parent)
	{
		centreComponent(child, (Component) parent);
	} // centreComponent

	/**
	 * Centre the child component in the centre of the parent component. If the parent component is null, centres the child component on the desktop
	 * screen.
	 * <p>
	 * The child is repositioned so that all of it lies within the maximum window bounds. This can mean that it is not completely centred over the parent. In fact the
	 * child could completely overlap the parent.
	 *
	 * @param child  the child component to centre.
	 * @param parent the parent component into which it should be centred.
	 */
	public static void centreComponent(Component child, Component parent)
	{
		if (child != null)
		{
			// The usable desktop area, excluding screen insets such as task bars; positions are
			// clamped into it.
			final Rectangle desktopRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			final Dimension childSize = child.getSize();

			if (parent != null)
			{
				final Dimension parentSize = parent.getSize();
				Point parentLocation = null;
				// getLocation is in the parent's container coordinates, which are screen
				// coordinates only for a top-level window.
				if (parent.isVisible())
					parentLocation = parent.getLocationOnScreen();
				else
					// parent is not yet visible so it does not have a location on the screen
					parentLocation = parent.getLocation();
				// Example: a parent at (100,100) sized 400x300 has centre (300,250); a 200x100
				// child goes to (200,200).
				final Point parentCentrePoint = new Point((int) (parentLocation.getX() + parentSize.width / 2.0f), (int) (parentLocation.getY() + parentSize.height / 2.0f));
				int newX = (int) (parentCentrePoint.getX() - childSize.width / 2.0f);
				int newY = (int) (parentCentrePoint.getY() - childSize.height / 2.0f);

				// Right and bottom edges are clamped before left and top, so a child larger than
				// the desktop keeps its top-left corner visible.
				if (newX + childSize.width > desktopRect.x + desktopRect.width)
					newX = desktopRect.x + desktopRect.width - childSize.width;
				if (newY + childSize.height > desktopRect.y + desktopRect.height)
					newY = desktopRect.y + desktopRect.height - childSize.height;
				if (newX < desktopRect.x)
					newX = desktopRect.x;
				if (newY < desktopRect.y)
					newY = desktopRect.y;
				child.setLocation(newX, newY);
			} // parent supplied
			else
			{
				// no parent: centre on screen
				child.setLocation((desktopRect.x + desktopRect.width - childSize.width) / 2, (desktopRect.y + desktopRect.height - childSize.height) / 2);
			}
		} // if child not null
	} // centreComponent

	/**
	 * Make a component fully visible on the current desktop.
	 *
	 * @param component the component to check
	 */
	public static void makeFullyVisible(Component component)
	{
		final Rectangle desktopRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		final Dimension componentSize = component.getSize();
		Point location = null;
		if (component.isVisible())
			location = component.getLocationOnScreen();
		else
			// component is not yet visible so it does not have a location on the screen
			location = component.getLocation();
		// Same clamping order as centreComponent: the top-left corner wins when the component is
		// larger than the desktop.
		if (location.x + componentSize.width > desktopRect.x + desktopRect.width)
			location.x = desktopRect.x + desktopRect.width - componentSize.width;
		if (location.y + componentSize.height > desktopRect.y + desktopRect.height)
			location.y = desktopRect.y + desktopRect.height - componentSize.height;
		if (location.x < desktopRect.x)
			location.x = desktopRect.x;
		if (location.y < desktopRect.y)
			location.y = desktopRect.y;
		component.setLocation(location);
	} // makeFullyVisible()

	/**
	 * Pack the Window containing a component.
	 *
	 * @param component a JPanel, or something like that.
	 */
	public static void packContainingWindow(Component component)
	{
		// Does nothing if the component has not yet been added to a window.
		Window window = FrameUtils.getContainingWindow(component);
		if (window != null)
			window.pack();
	} // packContainingWindow()

	/**
	 * Get the Window containing a component.
	 *
	 * @param component a JPanel, or something like that.
	 * @return the Window containing the component, or null if the component is not contained in a Window.
	 */
	public static Window getContainingWindow(Component component)
	{
		Component aComponent = component;
		// The search starts at the parent, so the component itself is never returned; component
		// must not be null.
		Container parent = aComponent.getParent();

		while (parent != null)
		{
			if ((parent instanceof Window))
			{
				return (Window) parent;
			}
			aComponent = parent;
			parent = aComponent.getParent();
		}
		return (Window) null;
	} // getContainingWindow()

} // class FrameUtils
