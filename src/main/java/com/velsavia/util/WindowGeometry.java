package com.velsavia.util;

import com.velsavia.platform.ExitStatus;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * A WindowGeometry object specifies the X Window System geometry string for a window.
 * <p>
 * Used in conjunction with the <code>-g</code> command-line option,
 * e.g. <code>"-g 256x256"</code>.
 */
public class WindowGeometry
{
   /**
    * The width of the window, in pixels.
    */
   private final int width;

   /**
    * The height of the window, in pixels.
    */
   private final int height;

   /**
    * The xoffset of the window, in pixels, from the top-left of the screen.
    */
   private final Integer xOffset;

   /**
    * The yoffset of the window, in pixels, from the top-left of the screen.
    */
   private final Integer yOffset;

   /**
    * Flag indicating if the X offset sign is minus.
    */
   private final boolean negX;

   /**
    * Flag indicating if the Y offset sign is minus.
    */
   private final boolean negY;

   /**
    * Create a window geometry specifying the default size of the window.
    *
    * @param defaultWidth  default width of window, in pixels.
    * @param defaultHeight default height of window, in pixels.
    * @throws IllegalArgumentException if the width or height parameters are invalid.
    */
   public WindowGeometry(final int defaultWidth,
                         final int defaultHeight)
      throws IllegalArgumentException
   {
      // Both sizes must be positive. Offsets stay null, so setLocation centres the window on the
      // screen.
      if (defaultWidth <= 0)
         throw new IllegalArgumentException("invalid width in window geometry: " + defaultWidth);
      if (defaultHeight <= 0)
         throw new IllegalArgumentException("invalid height in window geometry: " + defaultHeight);
      this.width = defaultWidth;
      this.height = defaultHeight;
      this.xOffset = null;
      this.yOffset = null;
      this.negX = false;
      this.negY = false;
   } // constructor WindowGeometry(int, int)

   /**
    * Parse an X Window System geometry string.
    *
    * @param geometryParam the geometry parameter value, as set on the command line.
    * @param defaultWidth  a default width of the window, to be used if none is specified in the geometry parameter.
    * @param defaultHeight a default height of the window, to be used if none is specified in the geometry parameter.
    * @throws InvalidArgumentException if the geometry parameter string is invalid and cannot be parsed.
    */
   public WindowGeometry(final String geometryParam,
                         final int defaultWidth,
                         final int defaultHeight)
      throws InvalidArgumentException
   {
      // remove all white space from geometryParam
      final String trimmed = geometryParam.trim().toLowerCase();
      // Whitespace is removed from inside the string as well as the ends, so "125 x 96" parses
      // like "125x96". Lower-casing lets 'X' act as the size separator.
      final StringBuffer trimmedSB = new StringBuffer();
      for (int i = 0; i < trimmed.length(); i++)
      {
         final char ch = trimmed.charAt(i);
         if (!Character.isWhitespace(ch))
         {
            trimmedSB.append(ch);
         }
      } // for
      String geometry = trimmedSB.toString();

      // optionally remove any preceding '='
      int index = geometry.indexOf('=');
      if (index >= 0)
      {
         // A single leading '=' is accepted and dropped, as in "=125x96+10+20". An '=' anywhere
         // else is rejected, so "-12x30=-2-0" fails.
         if (index == 0)
         {
            geometry = geometry.substring(1);
         }
         else
         {
            throw new InvalidArgumentException("invalid window geometry specifier: " + geometryParam);
         }
      }

      // extract the width and height
      index = geometry.indexOf('x');
      int index2;
      if (index >= 0)
      {
         // there is a width specified
         final String widthStr = geometry.substring(0, index);
         // An 'x' with nothing before it has no width and is rejected.
         if (index == 0)
         {
            throw new InvalidArgumentException("invalid window geometry specifier: " + geometryParam);
         }

         // find the next index
         index2 = geometry.indexOf("+");
         final int index3 = geometry.indexOf("-");
         String heightStr;
         // The height ends at the first '+' or '-' after the 'x'. A sign before the 'x' matches no
         // branch and is rejected, so "-16x60" fails. In "32x-30" the height string is empty and
         // fails the number parse.
         if (index2 < 0 && index3 < 0)
         {
            // no offsets
            heightStr = geometry.substring(index + 1);
            // After the size is removed, geometry holds only the offset part, or is empty.
            geometry = geometry.substring(geometry.length());
         }
         else if (index2 >= 0 && index2 > index && (index3 < 0 || index3 > index2))
         {
            // found a plus
            heightStr = geometry.substring(index + 1, index2);
            geometry = geometry.substring(index2);
         }
         else if (index3 >= 0 && index3 > index && (index2 < 0 || index2 > index3))
         {
            // found a minus
            heightStr = geometry.substring(index + 1, index3);
            geometry = geometry.substring(index3);
         }
         else
         {
            throw new InvalidArgumentException("invalid window geometry specifier: " + geometryParam);
         }

         // check the width is valid
         try
         {
            this.width = Integer.valueOf(widthStr);
            if (this.width <= 0)
            {
               throw new InvalidArgumentException("invalid non-positive window geometry width specifier: " + this.width);
            }
         }
         catch (NumberFormatException e)
         {
            throw new InvalidArgumentException("invalid width in window geometry specifier " + geometryParam);
         }

         // check the height is valid
         try
         {
            this.height = Integer.valueOf(heightStr);
            if (this.height <= 0)
            {
               throw new InvalidArgumentException("invalid non-positive window geometry height specifier: " + this.height);
            }
         }
         catch (NumberFormatException e)
         {
            throw new InvalidArgumentException(
                  "invalid height in window geometry specifier: " + geometryParam);
         }
      }
      else // no width specified, use default
      {
         // Without an 'x' the defaults are used as given, and any remaining text is read as
         // offsets, as in "+101+201".
         this.width = defaultWidth;
         this.height = defaultHeight;
      }

      // check for offsets
      if (geometry.length() > 0)
      {
         // The offset part must start with its own sign. That sign decides whether the X offset is
         // measured from the left or the right edge.
         if ((geometry.charAt(0) == '+') || (geometry.charAt(0) == '-'))
         {
            if (geometry.charAt(0) == '-')
            {
               this.negX = true;
            }
            else
            {
               this.negX = false;
            }
            // The search starts at index 1 to skip the X sign. A '+' is searched for before a '-'.
            // In "+-10" the X digits are empty, so the number parse fails.
            index2 = geometry.indexOf('+', 1);
            if (index2 < 0)
               index2 = geometry.indexOf('-', 1);
            if (index2 >= 0)
            {
               try
               {
                  this.xOffset = Integer.valueOf(geometry.substring(1, index2));
               }
               catch (NumberFormatException e)
               {
                  throw new InvalidArgumentException(
                        "invalid xoffset in window geometry specifier: " +
                              geometryParam);
               }
               // yOffsetSpec keeps its leading sign; the sign sets negY and the digits after it
               // give the offset.
               final String yOffsetSpec = geometry.substring(index2);
               if (yOffsetSpec.charAt(0) == '-')
               {
                  this.negY = true;
               }
               else
               {
                  this.negY = false;
               }
               try
               {
                  this.yOffset = Integer.valueOf(yOffsetSpec.substring(1));
               }
               catch (NumberFormatException e)
               {
                  throw new InvalidArgumentException("invalid yoffset in window geometry specifier: " + geometryParam);
               }

            }
            else
            {
               // An X offset with no following Y offset is rejected. Offsets are always set as a
               // pair or not at all.
               throw new InvalidArgumentException("invalid yoffset in window geometry specifier: " + geometryParam);
            }
         }
         else
         {
            throw new InvalidArgumentException("invalid xoffset in window geometry specifier: " + geometryParam);
         }
      }
      else // geometry has zero length
      {
         // use defaults
         this.xOffset = null;
         this.yOffset = null;
         this.negX = false;
         this.negY = false;
      }
   } // constructor WindowGeometry(String, int, int)

   /**
    * Get the geometry window width.
    *
    * @return the window width, in pixels.
    */
   public int getWidth()
   {
      return this.width;
   } // getWidth()


   /**
    * Get the geometry window height.
    *
    * @return the window height, in pixels.
    */
   public int getHeight()
   {
      return this.height;
   } // getHeight()


   /**
    * Sets the size of the given component to the window geometry width and height.
    *
    * @param comp The Component to size.
    * @see java.awt.Component#setSize
    */
   public void setSize(final Component comp)
   {
      comp.setSize(new Dimension(this.width, this.height));
   } // setSize()


   /**
    * Set the location of the given component.
    *
    * @param component the Component for which the location is to be set.
    */
   public void setLocation(final Component component)
   {
      final Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
      final int frameWidth = component.getWidth();
      final int frameHeight = component.getHeight();
      int x;
      if (this.xOffset == null)
      {
         // A null offset centres along that axis. Example: screen 1920, frame 400 gives x = 760.
         x = ((int) screenDimension.getWidth() - frameWidth) / 2;
      }
      else
      {
         x = this.xOffset;
      }
      int y;
      if (this.yOffset == null)
      {
         y = ((int) screenDimension.getHeight() - frameHeight) / 2;
      }
      else
      {
         y = this.yOffset;
      }
      // invert coordinate system if required
      if (this.negX)
      {
         // A '-' offset is measured from the right edge to the window's right side. Example:
         // screen 1920, frame 400, "-10" gives x = 1510.
         x = (int) screenDimension.getWidth() - frameWidth - x;
      }
      if (this.negY)
      {
         y = (int) screenDimension.getHeight() - frameHeight - y;
      }

      // last ditch checks
      if (x + frameWidth > screenDimension.getWidth())
      {
         x = (int) screenDimension.getWidth() - frameWidth;
      }
      if (y + frameHeight > screenDimension.getHeight())
      {
         y = (int) screenDimension.getHeight() - frameHeight;
      }
      if (x < 0)
      {
         x = 0;
      }
      if (y < 0)
      {
         y = 0;
      }
      component.setLocation(x, y);
   } // setLocation()


   /**
    * Gets the window geometry in X Windows parlance.
    * This will be in the form 100x200+1280-600, for a window with dimensions 100x200 pixels offset from
    * the left and bottom by 1280 and 600 pixels respectively.
    *
    * @return the window geometry in X Windows parlance
    */
   @Override
   public String toString()
   {
      String result = Integer.toString(this.width) + "x" + Integer.toString(this.height);
      // Offsets are written only as a pair, matching the parser. "125x96-10-20" prints back
      // unchanged.
      if ((this.xOffset != null && this.yOffset != null))
      {
         String xOffsetPart;
         if (this.negX)
            xOffsetPart = result + "-";
         else
            xOffsetPart = result + "+";
         xOffsetPart += Integer.toString(this.xOffset);

         String yOffsetPart;
         if (this.negY)
            yOffsetPart = xOffsetPart + "-";
         else
            yOffsetPart = xOffsetPart + "+";
         yOffsetPart += Integer.toString(this.yOffset);
         result = yOffsetPart;
      }
      return result;
   }

   /**
    * Command-line option for specifying a window geometry.
    */
   public static final Option OPTION;

   /**
    * Gets the parameter string format, suitable for use in help.
    *
    * @return the parameter string format.
    */
   public static String getFormat()
   {
      return "[<width>x<height>][{+-}<xoffset>{+-}<yoffset>]";
   }

   /**
    * OptionBuilder keeps its settings in static state until create() is called. These calls must
    * therefore run in this order, with no other builder use in between.
    */
   static
   {
      // standard options
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Sets the geometry of the display; format: " + getFormat() + ".");
      OptionBuilder.withLongOpt("geometry");
      // The type argument must be an object. A minimal 1x1 geometry passes the positive-size check
      // of the int constructor.
      OptionBuilder.withType(new WindowGeometry(1, 1));
      OptionBuilder.withArgName("geom");
      OPTION = OptionBuilder.create("g");
   }

   /**
    * Test harness for <code>WindowGeometry</code>.
    *
    * @param argv command-line parameters.
    */
   public static void main(final String[] argv)
   {
      // Every entry here must parse. The first failure exits with the unit-test failure status.
      final String[] testSpecs = {
            "",
            "1250x960",
            "+101+201",
            "125x96+10+20",
            "125x96-10-20",
            "=",
            "=1250x960",
            "=+101+201",
            "=125x96+10+20",
            "=125x96-10-20"

      };
      // Every entry here must throw. Reaching the print after construction counts as a test
      // failure.
      final String[] invalidTestSpecs = {
            "+-10",
            "-16x60",
            "32x-30",
            "-12x30=-2-0",
            "=widthxheight",
            "=10:10" // colon not recognized as offset indicator separator
      };

      System.out.println("Testing " + WindowGeometry.class.getSimpleName());
      // test valid geometries
      for (final String spec : testSpecs)
      {
         WindowGeometry windowGeometry = null;
         try
         {
            windowGeometry = new WindowGeometry(spec, 512, 512);
            System.out.println("\"" + spec + "\" -> \"" + windowGeometry.toString() + "\"");
         }
         catch (InvalidArgumentException e)
         {
            System.err.println("ERROR: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
      }
      // test invalid geometries
      for (final String spec : invalidTestSpecs)
      {
         WindowGeometry windowGeometry = null;
         try
         {
            windowGeometry = new WindowGeometry(spec, 512, 512);
            // if we arrive here, there is a problem
            System.err.println("ERROR: window geometry \"" + spec + "\" is invalid and should cause an Exception to be thrown, but instead got " + windowGeometry +
                  ".");
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
         catch (InvalidArgumentException e)
         {
            System.out.println("\"" + spec + "\" gave error message " + e.getMessage());
         }
      }

      System.out.println(WindowGeometry.class.getSimpleName() + " *** PASSED ***");
   } // main()

} // class WindowGeometry
