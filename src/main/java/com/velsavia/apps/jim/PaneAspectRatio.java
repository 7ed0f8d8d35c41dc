package com.velsavia.apps.jim;

import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A class for storing the different types of multi-pane aspect ratio.
 * <p>
 * It is also used to display the different multi-pane aspect ratio to a user.
 * <p>
 * The instances are created once, as the public static constants (e.g. ONE_TO_TWO),
 * and all of them are returned by {@link #values()}.
 */
final class PaneAspectRatio implements Icon 
{
    // static stuff
    private static final int iconHeight = 24;
    private static final int iconWidth = 60;

    // class stuff
    static public PaneAspectRatio AUTO, ONE_TO_ONE, THREE_TO_FOUR, ONE_TO_TWO, FOUR_TO_THREE, TWO_TO_ONE;
    /**
     * Each code selects both the label in the constructor and the ratio in computeAspect(), so a
     * new code needs a case in both switches and in paintIcon().
     */
    static private final int codeAuto = 1;
    static private final int codeOneToOne = 2;
    static private final int codeThreeToFour = 3;
    static private final int codeOneToTwo = 4;
    static private final int codeFourToThree = 5;
    static private final int codeTwoToOne = 6;
    static private PaneAspectRatio[] all;

    /**
     * Returns all the possible PaneAspectRatios.
     * @return an array containing all the PaneAspectRatios.
     */
    static PaneAspectRatio[] values()
    {
        // This is the internal array itself, so a caller that writes to it changes what every
        // later call returns.
        return all;
    }

    static {
		try
		{
			AUTO = new PaneAspectRatio(codeAuto);
			ONE_TO_ONE = new PaneAspectRatio(codeOneToOne);
			THREE_TO_FOUR = new PaneAspectRatio(codeThreeToFour);
			ONE_TO_TWO = new PaneAspectRatio(codeOneToTwo);
			FOUR_TO_THREE = new PaneAspectRatio(codeFourToThree);
			TWO_TO_ONE = new PaneAspectRatio(codeTwoToOne);
			all = new PaneAspectRatio[] {AUTO, ONE_TO_ONE, THREE_TO_FOUR, ONE_TO_TWO, FOUR_TO_THREE, TWO_TO_ONE};
		}
		catch (InstantiationException e)
		{	// it is impossible to get here - all the codes used are legal
            // If this were reached, the remaining constants and the array would stay null.
            System.err.println("ERROR instantiating PixelAspectRatio: " + e.getMessage());
		}
    }

    /**
     * The code specifying the type of aspect ratio. This should take one of the
     * class constants.
     */
    private int code;

    /**
     * A string describing the pane aspect ratio, for display purposes.
     */
    private String label = "Undefined";

	/**
	 * The constructor for this class.
	 * @param code            the type of aspect ratio to use.
	 * @throws InstantiationException if the code is illegal.
	 */
	private PaneAspectRatio(int code)
		throws InstantiationException
	{
		switch (code)
		{
            case codeAuto:
                this.label = "AUTO";
                break;
			case codeOneToOne:
				this.label = "1:1";
				break;
			case codeThreeToFour:
				this.label = "3:4";
				break;
			case codeOneToTwo:
				this.label = "1:2";
				break;
            case codeFourToThree:
                this.label = "4:3";
                break;
            case codeTwoToOne:
                this.label = "2:1";
                break;
			default:
				throw new InstantiationException("illegal PaneAspectRatio code: " + code);
		}
		this.code = code;
	} // end of constructor

    /**
     * Computes the aspect ratio of the display image.
     * @param width the display width, in pixels.
     * @param height the display height, in pixels.
     * @return the aspect ratio.
     */
    float computeAspect(float width, float height)
    {
        switch (this.code)
        {
            case codeAuto:
                // Equal sizes return exactly 1, which also avoids 0/0 = NaN when both are zero. A
                // zero height with a non-zero width gives Infinity, because float division does
                // not throw.
                if (width == height)
                    return 1.0f;
                else
                    return width / height;
            case codeOneToOne:
                return 1.0f;
            case codeThreeToFour:
                // Ratios are width divided by height, so "3:4" is 3/4 = 0.75.
                return 0.75f;
            case codeOneToTwo:
                return 0.5f;
            case codeFourToThree:
                return 4.0f / 3.0f;
            case codeTwoToOne:
                return 2.0f;
            default:
                System.err.println("ERROR: illegal PaneAspectRatio code: " + this.code);
                return 1.0f;
        }
    }


	/**
	 * Gets a string describing the aspect ratio, for display purposes.
	 * @return an aspect ratio displayable string, e.g. <CODE>"4:3"</CODE>
	 */
	@Override
	public String toString()
	{
		return this.label;
	}

    @Override
    public int getIconHeight()
    {
        return UIScaling.scaleInt(iconHeight);
    }

    @Override
    public int getIconWidth()
    {
        return UIScaling.scaleInt(iconWidth);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        int w, h;
        // Black is used only when painting without a component.
        Color colour = Color.BLACK;
        if (c != null)
            colour = c.getForeground();

        w = this.getIconWidth();
        h = this.getIconHeight();

        // At scale 1 and h = 24, AUTO and 1:1 draw a 22x22 square, 3:4 draws 18x22, 1:2 draws
        // 12x22, 4:3 draws 22x18 and 2:1 draws 22x12.
        int renderedWidth = h-UIScaling.scaleInt(2);
        int renderedHeight = h-UIScaling.scaleInt(2);
        switch (this.code)
        {
            case codeThreeToFour:
                renderedWidth = 3*h / 4;
                break;
            case codeOneToTwo:
                renderedWidth = h / 2;
                break;
            case codeFourToThree:
                renderedHeight = 3*h / 4;
                break;
            case codeTwoToOne:
                renderedHeight = h / 2;
                break;
            default:
                break;
        }
        g.setColor(colour);
        // The shape is centred horizontally on x + 12 (scaled) and centred vertically in the icon.
        g.drawRect(x-renderedWidth / 2 + UIScaling.scaleInt(12), y+(h-renderedHeight) / 2, renderedWidth, renderedHeight);

        // At scale 1 this gives (24 - 1) / 2 = 11 points. The label is right-aligned 2 pixels in
        // from the right edge, with its baseline at y + 17.
        int fontSize = (h-UIScaling.scaleInt(1)) / 2;
        g.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
        int fontWidth = g.getFontMetrics().stringWidth(this.toString());
        g.drawString(this.toString(), x+w-fontWidth-UIScaling.scaleInt(2), y+(h+fontSize)/2);


    }
}
