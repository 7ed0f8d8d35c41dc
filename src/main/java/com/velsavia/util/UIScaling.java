package com.velsavia.util;

import com.velsavia.platform.Platform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;

/**
 * Utilities for UI scaling.
 */
public class UIScaling
{
    /** The Preference key for which to save #savePreferredScaleUIToScreenSize. */
    private static final String SCALE_UI_TO_SCREEN_SIZE_PREFERENCE_NAME = "scaleUIToScreenSize";

    /** The default value for whether the UI is scaled to screen size or not. */
    public static final boolean DEFAULT_SCALE_UI_TO_SCREEN_SIZE = true;


    /** Screen height at which to apply unity scaling. */
    private static final int HEIGHT_FOR_UNITY_SCALING = 1080;

    /** The design DPI of the UI. */
    private static final int DESIGN_DPI = 96;

    /** The UIScale factor to apply. */
    private static final float UI_SCALE;

    /**
     * This runs once at class load, so a changed scaling preference only takes effect after a
     * restart.
     */
    static
    {
        if (getPreferredScaleUIToScreenSize())
        {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

            if (GraphicsEnvironment.isHeadless())
            {
                // no display, so scaling not required
                UI_SCALE = 1.0f;
            }
            else
            {
                GraphicsDevice[] gs = ge.getScreenDevices();
                // get the largest height
                int maxHeight = 0;
                // When several screens are attached, the tallest one decides the scale.
                for (GraphicsDevice gd : gs)
                {
                    DisplayMode mode = gd.getDisplayMode();
                    if (mode.getHeight() > maxHeight)
                    {
                        maxHeight = mode.getHeight();
                    }
                }
                float scale = 1.0f;

                if (maxHeight != 0)
                {
                    // For example, a 2160-pixel screen gives 2^0.85, about 1.80, and a 720-pixel
                    // screen gives about 0.71. Because the exponent is below 1, the scale changes
                    // more slowly than the height.
                    scale = (float) Math.pow((float) maxHeight / (float) HEIGHT_FOR_UNITY_SCALING, 0.85);
                    // A 600-pixel screen would give about 0.61, so it is raised to 0.7. This limit
                    // applies before DPI scaling, so the final value can still be lower.
                    if (scale < 0.7)
                        scale = 0.7f;  // don't reduce by more than 30%
                }

                // add DPI scaling where the platform needs it
                if (Platform.needsDPIScaling())
                {
                    int systemDPI = Toolkit.getDefaultToolkit().getScreenResolution();
                    // For example, at 144 DPI the scale is multiplied by 96/144, about 0.67.
                    scale *= (float) DESIGN_DPI / systemDPI;
                }
                UI_SCALE = scale;
            }
        }
        else
            UI_SCALE = 1.0f;
    }

    /**
     * Gets the UI scale factor.
     *
     * @return the UI scale factor in use.
     */
    public static float getUIScale()
    {
        return UI_SCALE;
    }

    /**
     * Get a scaled line thickness.
     * The thickness is increased when the scale is &gt; 1, but
     * not as much as the scale would imply. Reduced when scale is &lt; 1,
     * but not as much as would be implied by the scale.
     */
    public static float getScaledLineThickness()
    {
        // For example, a scale of 1.8 gives a thickness of about 1.34, and a scale of 0.7 gives
        // about 0.84.
        return (float) Math.sqrt(UI_SCALE);
    }

    /**
     * Scale a given int value.
     *
     * @param x the value to scale.
     * @return the scaled value.
     */
    public static int scaleInt(int x)
    {
        // For example, 10 at a scale of 1.25 gives 13, since 12.5 rounds up.
        int result = Math.round(x * UI_SCALE);

        // make sure a nonzero value never gets rounded to zero
        if (x != 0 && result == 0)
            result = 1;

        return result;
    }

    /**
     * Scale a given int value to have an odd value.
     *
     * @param x the value to scale.
     * @return the scaled value.
     */
    public static int scaleOddInt(int x)
    {
        // For example, 10 at 1.25 rounds to 13, which is already odd. 8 at 1.25 gives 10, which
        // becomes 9.
        int result = Math.round(x * UI_SCALE);

        // make sure the value is odd
        if (result % 2 == 0)
        {
            // With a positive scale, an even result moves down by one, never up.
            if (UI_SCALE > 0)
                result--;
            else
                result++; // shouldn't happen
        }

        return result;
    }

    /**
     * Scale a given Dimension object, just taking into account the width of the height values.
     * The Dimension is scaled and a new copy is returned.
     *
     * @param d the Dimension to scale.
     * @return the scaled Dimension.
     */
    public static Dimension scaleDimension(Dimension d)
    {
        // Math.round of an int leaves it unchanged, and the product is truncated. For example, 101
        // at a scale of 1.25 gives 126.25, which becomes 126. A new Dimension is always returned.
        return new Dimension((int) (UI_SCALE * Math.round(d.width)),
                (int) (UI_SCALE * Math.round(d.height)));
    }

    /**
     * Scale an Insets object.
     *
     * @param insets the Insets to scale.
     * @return the scaled Insets.
     */
    public static Insets scaleInsets(Insets insets)
    {
        // Each side is truncated after scaling, so 3 at 1.25 gives 3.
        return new Insets((int) (UI_SCALE * Math.round(insets.top)),
                (int) (UI_SCALE * Math.round(insets.left)),
                (int) (UI_SCALE * Math.round(insets.bottom)),
                (int) (UI_SCALE * Math.round(insets.right)));
    }

    /**
     * Scale an Image.
     *
     * @param image the image to be scaled.
     * @return the scaled image.
     */
    public static BufferedImage scaleImage(BufferedImage image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        float uiScale = getUIScale();

        // resize the image
        BufferedImage resizedImage = image;
        // At exactly 1.0 the same image object is returned, not a copy.
        if (uiScale != 1.0f)
        {
            int scaledWidth = Math.round(width * getUIScale());
            int scaledHeight = Math.round(height * getUIScale());
            resizedImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics g = resizedImage.getGraphics();
            g.setColor(new Color(0, 0, 0, 0));
            g.fillRect(0, 0, scaledWidth, scaledHeight);
            // Transparent source pixels are drawn over the white background colour passed here, so
            // they come out white.
            g.drawImage(image, 0, 0, scaledWidth, scaledHeight, Color.WHITE, null);
        }
        return resizedImage;
    }

    /**
     * Rescale an icon.
     *
     * @param image the ImageIcon to be rescaled.
     * @return A rescaled version of the ImageIcon.
     */
    public static ImageIcon scaleImage(ImageIcon image)
    {
        int width = image.getIconWidth();
        int height = image.getIconHeight();
        float scale = UIScaling.getUIScale();

        // resize the image
        Image newImage = image.getImage();
        // At exactly 1.0, or for an icon whose picture didn't load (no size), the original icon is
        // returned.
        if (scale != 1.0f && width > 0 && height > 0)
        {
            int newWidth = Math.round(width * getUIScale());
            int newHeight = Math.round(height * getUIScale());
            BufferedImage bufImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
            bufImage.getGraphics().drawImage(newImage, 0, 0, newWidth, newHeight, Color.WHITE, null);
            return new ImageIcon(bufImage);
        }
        else
            return image;
    }

    /**
     * Gets the currently preferred value of the "scale UI to screen size" setting.
     *
     * @return The preferred value.
     */
    public static boolean getPreferredScaleUIToScreenSize()
    {
        // This shares the util preferences node with Util.
        Preferences prefs = Preferences.userRoot().node(Util.PREFERENCES_NODE_NAME);

        return prefs.getBoolean(SCALE_UI_TO_SCREEN_SIZE_PREFERENCE_NAME, DEFAULT_SCALE_UI_TO_SCREEN_SIZE);
    }

    /**
     * Saves the specified value of the "scale UI to screen size" setting as the preferred value.
     *
     * @param scaleUi The specified value of the "scale UI to screen size" setting
     */
    public static void savePreferredScaleUIToScreenSize(boolean scaleUi)
    {
        Preferences prefs = Preferences.userRoot().node(Util.PREFERENCES_NODE_NAME);

        prefs.putBoolean(SCALE_UI_TO_SCREEN_SIZE_PREFERENCE_NAME, scaleUi);
    }

    /**
     * For test purposes only.
     */
    public static void main(String[] args)
    {
        System.out.println("UI Scale=" + getUIScale());
    }
}
