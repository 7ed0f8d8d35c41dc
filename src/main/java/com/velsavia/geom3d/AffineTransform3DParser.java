package com.velsavia.geom3d;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.Build;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.text.ParseException;

/**
 * Parser class for a 3D transform (including, rotation, scaling and translation)
 * which has been written out to file in human-readable text format.
 */
public class AffineTransform3DParser
{
  /** Constant representing the comment character in the parsed text. */
  private final static int COMMENT_CHAR = 0x23; // #

  /** Constant representing the quote character in the parsed text. */
  private final static int QUOTE_CHAR = 0x22;   // "

  /** Constant representing the backslash character in the parsed text. */
  private final static int BACKSLASH_CHAR = 0x5C;  // "\"

  /** Constant representing the forward slash character in the parsed text. */
  private final static int FORWARDSLASH_CHAR = 0x2F;  // "/"

  /** Constant representing the equals character in the parsed text. */
  private final static int EQUALS_CHAR = 0x3D;  // "="

  /** Constant representing the colon character in the parsed text. */
  private final static int COLON_CHAR = 0x3A;   // ":"

  /** Constant representing the semicolon character in the parsed text. */
  private final static int SEMICOLON_CHAR = 0x3B;  // ";"

  /** Constant representing the left bracket character in the parsed text. */
  private final static int LEFT_BRACKET_CHAR = 0x5B; // [

  /** Constant representing the right bracket character in the parsed text. */
  private final static int RIGHT_BRACKET_CHAR = 0x5D; // ]

  /** Constant representing the affine transform token in the parsed text. */
  public final static String AFFINE_TOKEN = "AffineTransform";

  /** Constant representing the intensity scale token in the parsed text. */
  public final static String INTENSITY_SCALE_TOKEN = "IntensityScale";

  /** Transform which was read from the file. */
  AffineTransform3D affineTransform = null;

  /** Intensity scale which was read from the file. */
  float intensityScale = 1f; // default value

  /**
   * Constructor from an input stream.
   *
   * @param inputStream the input stream.
   *
   * @throws ParseException if the transform cannot be read or parsed.
   */
  public AffineTransform3DParser(InputStream inputStream)
          throws ParseException
  {
    // Only a failure to close the reader reaches this catch, because read errors during tokenizing
    // are caught inside. That is why this path reports offset 0.
    try
    {
      // Closing this reader also closes the caller's input stream.
      try  (
              InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
              )
      {
        // The tokenizer's defaults still apply. Digits, '.' and '-' form numbers, letters form
        // words, and '"' delimits quoted strings. '=', '[' and ']' are returned as their own
        // character codes.
        StreamTokenizer streamTokenizer = new StreamTokenizer(inputStreamReader);
        // Words are lower-cased, so the token names must be matched ignoring case. An exponent
        // written as "E-5" arrives as "e-5".
        streamTokenizer.lowerCaseMode(true);
        // This skips the "# " header lines that writeTransform writes.
        streamTokenizer.commentChar(COMMENT_CHAR);
        // By default the tokenizer treats '/' as a comment start, which would drop the rest of any
        // line containing a path.
        streamTokenizer.ordinaryChar(FORWARDSLASH_CHAR);
        streamTokenizer.ordinaryChar(BACKSLASH_CHAR);
        streamTokenizer.ordinaryChar(COLON_CHAR);
        streamTokenizer.eolIsSignificant(false);
        streamTokenizer.ordinaryChar(FORWARDSLASH_CHAR);
        streamTokenizer.ordinaryChar(BACKSLASH_CHAR);
        streamTokenizer.eolIsSignificant(false);
        int token;
        String errorMessage = "unknown error";
        try
        {
          // Unrecognised tokens are skipped. If a name appears more than once, the last value
          // parsed wins.
          while ((token = streamTokenizer.nextToken()) != StreamTokenizer.TT_EOF)
          {
            if (token == StreamTokenizer.TT_WORD)
            {
              if (streamTokenizer.sval.equalsIgnoreCase(AFFINE_TOKEN))
              {
                this.affineTransform = AffineTransform3DParser.parseAffineTransform(streamTokenizer);
              }
              else if (streamTokenizer.sval.equalsIgnoreCase(INTENSITY_SCALE_TOKEN))
              {
                this.intensityScale = AffineTransform3DParser.parseIntensityScale(streamTokenizer);
              }
            }
          } // while (true)
        }
        catch (IOException e)
        {
          // A parse failure stops the scan, but it is reported only if no transform has been read.
          // A bad scale after a good transform leaves the scale at its previous value.
          errorMessage = e.getMessage();
        }
        catch (ParseException e)
        {
          errorMessage = e.getMessage();
        }
        // The error offset is the tokenizer's line number, not a character offset.
        if (this.affineTransform == null)
          throw new ParseException("unable to parse Affine Transform: " + errorMessage, streamTokenizer.lineno());
      }
    }
    catch (IOException e)
    {
      throw new ParseException("unable to read Affine Transform: " + e.getMessage(), 0);
    }
  } // constructor

  /**
   * Parse an affine transform from a stream tokenizer.
   *
   * @param streamTokenizer the stream tokenizer containing the parsed text.
   *
   * @return the parsed transform.
   *
   * @throws IOException if a parsing error occurred.
   * @throws ParseException if a parsing error occurred.
   */
  private static AffineTransform3D parseAffineTransform(StreamTokenizer streamTokenizer)
          throws IOException,
          ParseException
  {
    // The expected text is "= [[m00] [m01] [m02] [m03]] [[m10] ...] [[m20] ... [m23]]": three rows
    // of four bracketed numbers, stored row-major. For example, row 2, column 3 goes to index 11.
    // No fourth matrix row is read.
    float[] elements = new float[12];
    int token = streamTokenizer.nextToken();
    if (token != EQUALS_CHAR)
      throw new ParseException("expected \"=\" got \"" + streamTokenizer.toString() + "\"", streamTokenizer.lineno());
    for (int row=0; row<3; ++row)
    {
      token = streamTokenizer.nextToken();
      if (token != LEFT_BRACKET_CHAR)
        throw new ParseException("expected \"[\" got \"" + streamTokenizer.toString() + "\"", streamTokenizer.lineno());
      for (int col=0; col<4; ++col)
      {
        token = streamTokenizer.nextToken();
        if (token != LEFT_BRACKET_CHAR)
          throw new ParseException("expected \"[\" got \"" + streamTokenizer.toString() + "\"", streamTokenizer.lineno());
        token = streamTokenizer.nextToken();
        if (token != StreamTokenizer.TT_NUMBER)
          throw new ParseException("expected numerical value got \"" + streamTokenizer.toString() + "\"", streamTokenizer.lineno());
        // The tokenizer ends a number at the exponent letter and returns the rest as a word. For
        // example, "1.5e-3" arrives as 1.5 then "e-3" and is rejoined here as "1.5e-3".
        String numberString = Double.toString(streamTokenizer.nval);
        // Whichever branch runs, token ends up holding the token after the number, and that token
        // must be ']'.
        token = streamTokenizer.nextToken();
        if (token == StreamTokenizer.TT_WORD) // exponent has been detected
        {
          numberString += streamTokenizer.sval;
          token = streamTokenizer.nextToken();
        }
        try
        {
          // The value is narrowed to float, so precision beyond float is lost.
          elements[row*4 + col] = Float.parseFloat(numberString);
        }
        catch (NumberFormatException nfe)
        {
          throw new ParseException("expected numerical value got \"" + numberString + "\"", streamTokenizer.lineno());
        }
        if (token != RIGHT_BRACKET_CHAR)
          throw new ParseException("expected \"]\" got \"" + streamTokenizer.toString() + "\"", streamTokenizer.lineno());
      }
      token = streamTokenizer.nextToken();
      if (token != RIGHT_BRACKET_CHAR)
        throw new ParseException("expected \"]\" got \"" + streamTokenizer.toString() + "\"", streamTokenizer.lineno());
    }
    return new AffineTransform3D(elements);
  } // parseAffineTransform()

  /**
   * Parse a float scalarnumber from a stream tokenizer.
   *
   * @param streamTokenizer the stream tokenizer containing the parsed text.
   *
   * @return the parsed number.
   *
   * @throws IOException if a parsing error occurred.
   * @throws ParseException if a parsing error occurred.
   */
  private static float parseIntensityScale(StreamTokenizer streamTokenizer)
          throws IOException,
          ParseException
  {
    int token = streamTokenizer.nextToken();
    if (token != EQUALS_CHAR)
      throw new ParseException("expected \"=\" got \"" + streamTokenizer.toString() + "\"", streamTokenizer.lineno());
    token = streamTokenizer.nextToken();
    if (token != StreamTokenizer.TT_NUMBER)
      throw new ParseException("expected numerical value got \"" + streamTokenizer.toString() + "\"", streamTokenizer.lineno());
    // The exponent is rejoined the same way as in parseAffineTransform.
    String numberString = Double.toString(streamTokenizer.nval);
    // One token after the value is always read and discarded, so whatever directly follows the
    // scale is lost.
    token = streamTokenizer.nextToken();
    if (token == StreamTokenizer.TT_WORD) // exponent has been detected
    {
      numberString += streamTokenizer.sval;
      token = streamTokenizer.nextToken();
    }
    try
    {
      return Float.parseFloat(numberString);
    }
    catch (NumberFormatException nfe)
    {
      throw new ParseException("expected numerical value got \"" + numberString + "\"", streamTokenizer.lineno());
    }
  } // parseIntensityScale()

  /**
   * Return the parsed transform.
   *
   * @return the parsed Affine transform.
   */
  public AffineTransform3D getAffineTransform()
  {
    // This is never null after construction, because the constructor throws when no transform was
    // parsed.
    return this.affineTransform;
  }

  /**
   * Return the parsed intensity scale.
   */
  public float getIntensityScale()
  {
    // This is 1 when the text had no IntensityScale entry.
    return this.intensityScale;
  }

  /**
   * Write the transform string to a file.
   *
   * @param baseImage       the base image from which the transform was derived.
   * @param transformSource the source of the transform.
   * @param affineTransform the Affine affineTransform.
   * @param intensityScale  the intensity scale transform.
   * @param verbose         verbose output.
   *
   * @throws FileNotFoundException if the output file cannot be created.
   */
  public static void writeTransform(final ReadableImage baseImage, final String transformSource,
                                    final AffineTransform3D affineTransform, final float intensityScale,
                                    final boolean verbose)
          throws FileNotFoundException
  {
    // The output name is transformSource with an "rtp" extension. An existing file is overwritten.
    String outputName = ImageName.addExtension(transformSource, "rtp");
    // PrintStream does not throw on write errors, so only a failure to create the file is
    // reported.
    try (PrintStream rtpStream = new PrintStream(new FileOutputStream(outputName, false));
            )
    {
      // write the transform to the rtp file
      rtpStream.println("# " + new ActionHistoryItem("Transform written").toString());
      rtpStream.println("# Vendor=\"Acme_Imaging_Co\"");
      rtpStream.println("# Build version=\"" + Build.getVersion() + "\"");
      rtpStream.println("# Base image=\"" + baseImage.getSuggestedFileName() + "\"");
      rtpStream.println("# Image source=\"" + transformSource + "\"");
      // This line must follow the grammar read by parseAffineTransform.
      rtpStream.println(AFFINE_TOKEN + "=" + affineTransform.toPrintString());
      // This line stays last because parsing the scale consumes the token after it. Float.toString
      // may give exponent form such as "1.0E-5", which the parser lower-cases and rejoins.
      rtpStream.println(INTENSITY_SCALE_TOKEN + "=" + Float.toString(intensityScale));
    }
    if (verbose)
      System.out.println("written to " + outputName);
  } // writeTransform()

} // class AffineTransfrom3DParser
