/*
 * Command-line tool that averages rigid or affine transforms read from files. The constructor runs
 * the whole job: interpretOptions sets the invert flag and fills txList by passing each named file
 * through AffineTransform3DParser. The constructor then optionally inverts every transform,
 * combines them with AffineTransform3D.average, and prints a single "AffineTransform=" line in the
 * same text form the parser reads. Help, version, missing arguments and any unreadable file end
 * the process with an ExitStatus code before anything is averaged.
 */
package com.velsavia.geom3d;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * An application which averages a list of rigid/affine transform files and writes the result to standard output.
 */
public class AverageTransform
{
  private static String PROGNAME = "AverageTransform";

  /**
   * All work happens inside the constructor, so command-line mode is set before it runs.
   */
  public static void main(String[] args)
  {
    Platform.setCommandLineMode(true);
    new AverageTransform(args);
  }

  /**
   * Command-line option to invert the transforms before averaging.
   */
  private static final Option INVERT_OPTION;
  /**
   * Static blocks run in textual order, so this one must stay above the OPTIONS block; otherwise
   * INVERT_OPTION would still be unset when OPTIONS adds it.
   */
  static
  {
    // OptionBuilder keeps its settings in static state until create() consumes them, so these
    // calls must stay together ahead of create.
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Invert all transforms before averaging.");
    OptionBuilder.withLongOpt("invert");
    INVERT_OPTION = OptionBuilder.create("i");
  }
  /**
   * Command-line options.
   */
  private final static Options OPTIONS;
  static
  {
    OPTIONS = new Options();
    OPTIONS.addOption(CommonOptions.HELP);
    OPTIONS.addOption(CommonOptions.VERSION);
    OPTIONS.addOption(INVERT_OPTION);
  }

  /**
   * The list of transforms to average.
   */
  private List<AffineTransform3D> txList = new LinkedList<>();

  /**
   * Command-line option invert the transforms before averaging.
   */
  private boolean invert = false;

  /**
   * Private constructor, which interprets the command-line options, averages the transforms and prints the result.
   *
   * @param args the command-line options.
   */
  private AverageTransform(String[] args)
  {
    CommonOptions.checkForDuplicateOptions(OPTIONS);
    // interpret the command-line options
    this.interpretOptions(args);

    // Inversion runs only after every file has parsed, so the -i flag applies to all inputs alike
    // before they are averaged.
    if (this.invert)
      for (AffineTransform3D tx : this.txList)
        tx.invert();

    // txList is never empty here, because interpretOptions exits when no file names are given or
    // when any file fails to load.
    AffineTransform3D avgTx = AffineTransform3D.average(this.txList);

    // print the result to stdout
    System.out.println("AffineTransform=" + avgTx.toPrintString());
  } // constructor

  /**
   * Interpret the command-line options.
   *
   * @param args the command-line arguments.
   */
  private void interpretOptions(String[] args)
  {
    CommandLineParser commandLineParser = new GnuParser();

    try
    {
      // parse the command line.
      CommandLine line = commandLineParser.parse(OPTIONS, args);

      // Help is checked before version, and both exit at once, so any file arguments on the same
      // command line are ignored.
      if (line.hasOption(CommonOptions.HELP.getOpt()))
      {
        CommonOptions.printUsage(PROGNAME, OPTIONS, "transformFile1 [transformFile2 transformFile3 ...]");
        System.exit(ExitStatus.HELP_REQUESTED.getStatus());
      }

      if (line.hasOption(CommonOptions.VERSION.getOpt()))
      {
        Build.printVersion();
        System.exit(ExitStatus.NORMAL.getStatus());
      }

      if (line.hasOption(INVERT_OPTION.getOpt()))
        this.invert = true;

      // get the arguments
      String[] transformFiles = line.getArgs();
      // With zero file names the process exits here, before any file is opened.
      if (transformFiles.length == 0)
      {
        System.err.println("ERROR: no transform files supplied.");
        System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
      }
      for (String transformFileName : transformFiles)
      {
        // Try-with-resources closes each stream once it has been parsed. The first failing file
        // exits the process, so no partial average is ever printed.
        try (FileInputStream fis = new FileInputStream(transformFileName))
        {
          // The parser constructor throws ParseException when no AffineTransform entry is found,
          // so the transform added here is not null.
          AffineTransform3D tx = (new AffineTransform3DParser(fis)).getAffineTransform();
          this.txList.add(tx);
        }
        catch (FileNotFoundException fnfe)
        {
          System.err.println("ERROR: " + transformFileName + ": transform file not found.");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
        catch (IOException ioe)
        {
          System.err.println("ERROR: " + transformFileName + ": transform could not be read: " + ioe.getMessage() + ".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
        catch (ParseException pe)
        {
          System.err.println("ERROR: could not read transform from file " + transformFileName + ": " + pe.getMessage() + ".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      }


      if (transformFiles.length < 1)
      {
        System.err.println(PROGNAME + ": please specify a list of transform files to average.");
        CommonOptions.printUsage(PROGNAME, OPTIONS, "transformFile1 [transformFile2 transformFile3 ...]");
        System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
      }

    }
    catch (UnrecognizedOptionException uoe)
    {
      // UnrecognizedOptionException is a subclass of the commons-cli ParseException, so it must be
      // caught first to print its own exit status; Java rejects a catch of the superclass placed
      // ahead of it.
      System.err.println(uoe.getMessage());
      CommonOptions.printUsage(PROGNAME, OPTIONS, "transformFile1 [transformFile2 transformFile3 ...]");
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }
    catch (org.apache.commons.cli.ParseException pe)
    {
      System.err.println(pe.getMessage());
      CommonOptions.printUsage(PROGNAME, OPTIONS, "transformFile1 [transformFile2 transformFile3 ...]");
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }

  } // interpretOptions()
} // class AverageTransform
