/*
 * Converts image files either from the command line or through a GUI, choosing the mode from
 * Platform.isCommandLineMode(). Static initialisers run in text order: they list the writable
 * image classes and their common names, build each option, then assemble OPTIONS with descriptions
 * that enumerate the allowed values. The constructor acquires a licence and applies the optional
 * OutputType system property, then calls parseArguments to fill the instance fields. In
 * command-line mode it scans a DICOMDIR or the given files into a tree and passes that tree to
 * ImageImporter.convertTree. In GUI mode it opens the converter frame and polls until the frame
 * asks to quit, and every path ends in System.exit with an ExitStatus code.
 */
package com.velsavia.apps.convert;

import com.velsavia.importer.DicomDirReader;
import com.velsavia.importer.ImageImporter;
import com.velsavia.importer.ImageOverwriteBehaviour;
import com.velsavia.importer.ImportException;
import com.velsavia.importer.SeriesTree;
import com.velsavia.importer.TimePointSplit;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.WritableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * <p>Image file format converter. </p>
 *
 */
public class Converter {

  /**
   * Program name.
   */
  public static final String APP_NAME = "Converter";
  // name of license product
  private static final String LICENSE_PRODUCT = "JimTools";

  /**
   * Preferences node name.
   */
  static final String PREFERENCES_NODE = "/com/velsavia/apps/convert/Converter";

  // default directory within which to save images
  static final File DEFAULT_DIRECTORY = new File(System.getProperty("user.dir"));

  // get a list of the writable image classes (this is useful in a few places)
  private final static List<Class<? extends WritableImage>> WRITABLE_IMAGE_CLASSES = ImageUtils.getWritableImageClasses();

  /**
   * The preferred image class.
   */
  public final static Class<? extends WritableImage> PREFERRED_IMAGE_CLASS = ImageUtils.getPreferredImageClass();

  // get a corresponding array of the common names (used in error messages)
  private final static String[] WRITABLE_IMAGE_NAMES = new String[WRITABLE_IMAGE_CLASSES.size()];

  static {
    // WRITABLE_IMAGE_NAMES stays parallel to WRITABLE_IMAGE_CLASSES by index, so the name at index
    // i is the class at index i. The constructor and imageClassForName both rely on this when they
    // turn a name into a class. This block must run before the OPTIONS block, which reads the
    // names.
    for (int i = 0; i < WRITABLE_IMAGE_CLASSES.size(); i++)
      WRITABLE_IMAGE_NAMES[i] = ImageUtils.getWritableImageCommonName(WRITABLE_IMAGE_CLASSES.get(i));
  }

  /**
   * Command line options: directory.
   */
  public static final Option DIRECTORY_OPTION = (Option) QueryRetrieve.DATA_DIRECTORY_OPTION.clone();

  /**
   * Command line options: list only.
   */
  private static final Option LIST_OPTION;

  static {
    // OptionBuilder keeps its settings in static state that create() consumes and resets. Every
    // setting call for one option must therefore come directly before that option's create() call,
    // with no other option built in between.
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Lists the images without performing a conversion.");
    OptionBuilder.withLongOpt("list");
    OptionBuilder.withType("");
    LIST_OPTION = OptionBuilder.create("l");
  }

  /**
   * Command line options: anonymise.
   */
  private static final Option ANONYMISE_OPTION;

  static {
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Anonymises the images on conversion.");
    OptionBuilder.withLongOpt("anonymise");
    OptionBuilder.withType("");
    ANONYMISE_OPTION = OptionBuilder.create("a");
  }

  /**
   * Command line option: b-files.
   */
  private static final Option B_FILES_OPTION;

  static {
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Creates b-values, b-vectors and b-matrices files for diffusion-weighted images on conversion.");
    OptionBuilder.withLongOpt("b-files");
    OptionBuilder.withType("");
    B_FILES_OPTION = OptionBuilder.create("b");
  }

  /**
   * Command line options: split type.
   */
  private static final Option SPLIT_OPTION;

  static {
    // No description is given here; the OPTIONS block sets it later from the TimePointSplit
    // values. The overwrite and output-type options are handled the same way.
    OptionBuilder.hasArg(true);
    OptionBuilder.withLongOpt("split");
    OptionBuilder.withType("");
    OptionBuilder.withArgName("type");
    SPLIT_OPTION = OptionBuilder.create("s");
  }

  /**
   * Command line options: overwrite behaviour.
   */
  private static final Option OVERWRITE_OPTION;

  static {
    OptionBuilder.hasArg(true);
    OptionBuilder.withLongOpt("overwrite");
    OptionBuilder.withType("");
    OptionBuilder.withArgName("behaviour");
    OVERWRITE_OPTION = OptionBuilder.create("o");
  }


  /**
   * Command line options: output type.
   */
  public static final Option OUTPUT_TYPE_OPTION;

  static {
    OptionBuilder.hasArg(true);
    OptionBuilder.withLongOpt("output-type");
    OptionBuilder.withType("");
    OptionBuilder.withArgName("image-type");
    OUTPUT_TYPE_OPTION = OptionBuilder.create("u");
  }

  /**
   * OPTIONS is filled in a static block placed after every option field. A block placed earlier
   * would read those fields while they were still null.
   */
  private static final Options OPTIONS;

  static {
    // command line options
    OPTIONS = new Options();
    OPTIONS.addOption(CommonOptions.HELP);
    OPTIONS.addOption(CommonOptions.VERSION);
    OPTIONS.addOption(CommonOptions.VERBOSE);
    // The description is set on this class's clone, so it names this program's default directory.
    DIRECTORY_OPTION.setDescription("Specify the directory for converted image storage (default: \"" + DEFAULT_DIRECTORY + "\").");
    OPTIONS.addOption(DIRECTORY_OPTION);
    OPTIONS.addOption(LIST_OPTION);
    OPTIONS.addOption(ANONYMISE_OPTION);
    OPTIONS.addOption(B_FILES_OPTION);
    // The help text lists every TimePointSplit value, each followed by a space, and then the
    // default. With two values A and B it reads "...one of: A B (default: A)." when A is the
    // default.
    String tmp = "Specify the way of splitting images with multiple time points. <type> must be one of: ";
    for (TimePointSplit splitPolicy : TimePointSplit.values())
      tmp = tmp + splitPolicy.toString() + " ";
    tmp = tmp + "(default: " + TimePointSplit.DEFAULT.toString() + ").";
    SPLIT_OPTION.setDescription(tmp);
    OPTIONS.addOption(SPLIT_OPTION);
    tmp = "Specify the behaviour when the converted image already exists on disk. <behaviour> must be one of: ";
    for (ImageOverwriteBehaviour behaviour : ImageOverwriteBehaviour.values())
      tmp = tmp + behaviour.toString() + " ";
    tmp = tmp + "(default: " + ImageOverwriteBehaviour.DEFAULT.toString() + ").";
    OVERWRITE_OPTION.setDescription(tmp);
    OPTIONS.addOption(OVERWRITE_OPTION);

    tmp = "Specify the type <image-type> of output image created. Must be one of: ";
    try {
      // A comma follows every name except the last, and a space follows every name. Names X, Y and
      // Z give "X, Y, Z " before the default clause.
      for (int i = 0; i < WRITABLE_IMAGE_NAMES.length; i++) {
        tmp += WRITABLE_IMAGE_NAMES[i];
        if (i != WRITABLE_IMAGE_NAMES.length - 1)
          tmp += ",";
        tmp += " ";
      }
      // The preferred class is instantiated reflectively only to read its type name. A reflection
      // failure becomes an InternalError, which stops the Converter class from initialising at
      // all.
      tmp = tmp + "(default [from user preferences]: " + ImageUtils.getPreferredImageClass().newInstance().getImageTypeName() + ").";
    } catch (InstantiationException ex) {
      throw new InternalError(ex.getMessage());
    } catch (IllegalAccessException ex) {
      throw new InternalError(ex.getMessage());
    }
    OUTPUT_TYPE_OPTION.setDescription(tmp);
    OPTIONS.addOption(OUTPUT_TYPE_OPTION);
  }

  /**
   * splitType and overwriteBehaviour stay null until parseArguments replaces a missing value with
   * the enum's DEFAULT.
   */
  private TimePointSplit splitType = null;
  private ImageOverwriteBehaviour overwriteBehaviour = null;
  private File dataDirectory = DEFAULT_DIRECTORY;
  private boolean listOnly = false;
  private boolean anonymise = false;
  private boolean createBFiles = false;
  private boolean verbose = false;

  // the input files specified so far
  private File[] inputFiles = null;

  // flag: true if we are running from the command line
  private boolean commandLine = Platform.isCommandLineMode();

  /**
   * The image format to use.
   */
  Class<? extends WritableImage> outputClass = PREFERRED_IMAGE_CLASS;

  /**
   * Run the application.
   *
   * @param args the command line arguments.
   */
  public static void main(String[] args) {
    // All work happens in the constructor, which ends the JVM through System.exit. The object is
    // never kept.
    new Converter(args);
  }

  /**
   * Construct a Converter.
   *
   * @param args command line args.
   */
  private Converter(String[] args) {
    // The program exits with NO_LICENSE before reading any property or argument if no licence is
    // granted.
    Platform.initialise();
    License license = License.acquire(LICENSE_PRODUCT, Build.getMajorVersion());
    if (license == null)
      System.exit(ExitStatus.NO_LICENSE.getStatus());
    Platform.registerApplication(APP_NAME, license);
    CommonOptions.checkForDuplicateOptions(OPTIONS);

    // get the OutputType property if explicitly set on the command line
    String prop = System.getProperty("OutputType");
    // The OutputType property must exactly match a common name, case-sensitively. Because
    // parseArguments runs afterwards, an --output-type option overrides this property. An unknown
    // value lists the valid names and exits with INVALID_PROPERTY_VALUE.
    if (prop != null) {
      boolean unrecognised = true;
      for (int i = 0; i < WRITABLE_IMAGE_CLASSES.size(); i++) {
        if (prop.equals(WRITABLE_IMAGE_NAMES[i])) {
          this.outputClass = WRITABLE_IMAGE_CLASSES.get(i);
          unrecognised = false;
          break;
        }
      }
      if (unrecognised) {
        System.err.println("Unrecognised OutputType: " + prop);
        System.err.print("Specify one of: ");
        for (int i = 0; i < WRITABLE_IMAGE_NAMES.length; i++)
          System.err.print(WRITABLE_IMAGE_NAMES[i] + " ");
        System.err.println();
        System.exit(ExitStatus.INVALID_PROPERTY_VALUE.getStatus());
      }
    }

    // parseArguments can end the JVM. On return, splitType and overwriteBehaviour are non-null,
    // and dataDirectory has either passed its checks or been replaced by user.dir.
    this.parseArguments(args);

    // create the converter list and do the conversion
    if (this.commandLine) {
      // scan the given directories and construct the conversion tree
      if (this.verbose)
        System.out.println(APP_NAME + ": scanning images ...");
      DefaultMutableTreeNode conversionTree = new DefaultMutableTreeNode(); // the tree to build
      // A DICOMDIR is used only when it is the single input. The name is upper-cased with
      // Locale.US so case mapping does not depend on the default locale. Any name starting that
      // way, such as "dicomdir.old", also matches.
      if (this.inputFiles.length == 1 &&
              this.inputFiles[0].getName().toUpperCase(Locale.US).startsWith("DICOMDIR")) {
        // read the DICOMDIR
        try {
          if (this.verbose)
            System.out.println(APP_NAME + ": reading DICOMDIR ...");
          // An IOException here is only reported. Whatever the reader added still goes on to the
          // empty-tree check below.
          DicomDirReader.readDicomDir(conversionTree, this.inputFiles[0], System.err);
        } catch (IOException ioe) {
          System.err.println(APP_NAME + ": " + ioe.getMessage() + ".");
        }
      } else {
        // scan the given input files or directories
        try {
          // Cancelling the scan exits at once with CANCELLED_BY_USER.
          SeriesTree.scanFiles(conversionTree, this.inputFiles, System.out, System.err, this.verbose);
        } catch (CancelledException ce) {
          System.err.println(APP_NAME + ": cancelled.");
          System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
        }
      }

      // An empty tree prints a message, but the process still ends with the NORMAL status below.
      if (conversionTree.getChildCount() == 0) {
        System.err.println(APP_NAME + ": no images found.");
      } else { // we have something to convert
        try {
          // An ImportException exits with IO_ERROR. Cancelling during conversion only prints a
          // message and then reaches the NORMAL exit, unlike cancelling during the scan.
          ImageImporter.convertTree(conversionTree,
                  this.outputClass,
                  this.splitType,
                  this.overwriteBehaviour,
                  this.anonymise,
                  this.createBFiles,
                  this.listOnly,
                  dataDirectory, System.out,
                  System.err,
                  this.verbose);
        } catch (ImportException ie) {
          System.err.println(APP_NAME + ": ERROR: " + ie.getMessage() + ".");
          System.exit(ExitStatus.IO_ERROR.getStatus());
        } catch (CancelledException ce) {
          System.err.println(APP_NAME + ": cancelled.");
        }
      }
    } else { // GUI mode
      // A single directory argument takes precedence over the preferred startup directory, and
      // either one is applied by overwriting the user.dir property. DEFAULT_DIRECTORY was computed
      // from user.dir when the class initialised, so this change does not affect it.
      if (this.inputFiles != null && this.inputFiles.length == 1 && this.inputFiles[0].isDirectory())
        // single directory given, so start from it
        System.setProperty("user.dir", this.inputFiles[0].toString());
      else {
        // load the predefined user startup directory, if there is one
        File startupDir = Util.getPreferredStartupDirectory();
        if (startupDir != null && startupDir.exists() && startupDir.isDirectory())
          System.setProperty("user.dir", startupDir.getPath());
      }
      // The frame is created with a null image displayer and given the directory chosen by
      // parseArguments.
      ImageConverterFrame frame = ImageConverterFrame.getInstance(null);
      frame.setDataDirectory(this.dataDirectory);
      frame.setVisible(true);
      // The main thread polls quitMe every 100 ms and ignores interruptions. When the flag turns
      // true it falls through to System.exit, which ends the JVM.
      while (!frame.quitMe) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException ie) {
        }
      }
    }
    System.exit(ExitStatus.NORMAL.getStatus());
  }

  /**
   * Parse the command line arguments into the associated fields.
   */
  private void parseArguments(String[] args) {
    // Help and version are checked before any other option. Each one exits at once, so any other
    // options on the same line have no effect.
    CommandLineParser parser = new GnuParser();
    try {
      CommandLine line = parser.parse(OPTIONS, args);

      if (line.hasOption(CommonOptions.HELP.getOpt())) {
        CommonOptions.printUsage(APP_NAME, OPTIONS, "{file1 [file2] [file3] ... | DICOMDIR}");
        System.exit(ExitStatus.HELP_REQUESTED.getStatus());
      }

      if (line.hasOption(CommonOptions.VERSION.getOpt())) {
        Build.printVersion();
        System.exit(ExitStatus.NORMAL.getStatus());
      }

      if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
        this.verbose = true;

      // list only
      if (line.hasOption(LIST_OPTION.getOpt()))
        this.listOnly = true;

      // anonymise
      if (line.hasOption(ANONYMISE_OPTION.getOpt()))
        this.anonymise = true;

      // maybe create b-files
      if (line.hasOption(B_FILES_OPTION.getOpt()))
        this.createBFiles = true;

      // set the data storage directory
      if (line.hasOption(DIRECTORY_OPTION.getOpt()))
        this.dataDirectory = new File(line.getOptionValue(DIRECTORY_OPTION.getOpt()));

      // get the time point split type
      if (line.hasOption(SPLIT_OPTION.getOpt())) {
        // Split type names are matched case-insensitively against each value's toString(), and the
        // first match wins.
        String tMode = line.getOptionValue(SPLIT_OPTION.getOpt());
        for (TimePointSplit splitPolicy : TimePointSplit.values()) {
          if (splitPolicy.toString().equalsIgnoreCase(tMode)) {
            this.splitType = splitPolicy;
            break;
          }
        }
        // A split type that matches nothing lists the valid values and exits with
        // INVALID_ARGUMENT.
        if (this.splitType == null) { // unrecognised split type
          System.err.println(APP_NAME + ": invalid time point split type; must be one of:");
          System.err.print(APP_NAME + ": ");
          for (TimePointSplit splitPolicy : TimePointSplit.values())
            System.err.print("\"" + splitPolicy.toString() + "\" ");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      }
      if (this.splitType == null)
        this.splitType = TimePointSplit.DEFAULT; // set to default

      // get the behaviour when conversion is about to overwrite an existing file
      if (line.hasOption(OVERWRITE_OPTION.getOpt())) {
        String action = line.getOptionValue(OVERWRITE_OPTION.getOpt());
        for (ImageOverwriteBehaviour behaviour : ImageOverwriteBehaviour.values()) {
          if (behaviour.toString().equalsIgnoreCase(action)) {
            this.overwriteBehaviour = behaviour;
            break;
          }
        }
        // An unmatched overwrite behaviour is rejected the same way as an unmatched split type.
        if (this.overwriteBehaviour == null) { // unrecognised
          System.err.println(APP_NAME + ": invalid image overwrite behaviour; must be one of:");
          System.err.print(APP_NAME + ": ");
          for (ImageOverwriteBehaviour behaviour : ImageOverwriteBehaviour.values())
            System.err.print("\"" + behaviour.toString() + "\" ");
          System.err.println();
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      }
      if (this.overwriteBehaviour == null)
        this.overwriteBehaviour = ImageOverwriteBehaviour.DEFAULT; // set to default

      // get the output image type
      if (line.hasOption(OUTPUT_TYPE_OPTION.getOpt()))
        this.outputClass = imageClassForName(line.getOptionValue(OUTPUT_TYPE_OPTION.getOpt()));

      // check the storage directory is writable
      if (!this.dataDirectory.exists()) {
        System.err.println(APP_NAME + ": WARNING: data storage directory " + this.dataDirectory.getPath() +
                " does not exist. Using " + (new File(System.getProperty("user.dir"))).getPath());
        this.dataDirectory = new File(System.getProperty("user.dir"));
      }
      if (!this.dataDirectory.isDirectory()) {
        System.err.println(APP_NAME + ": WARNING: image storage directory " + this.dataDirectory.getPath() +
                " is not a directory. Using " + (new File(System.getProperty("user.dir"))).getPath());
        this.dataDirectory = new File(System.getProperty("user.dir"));
      }
      if (!this.dataDirectory.canWrite()) {
        System.err.println(APP_NAME + ": ERROR: cannot write to data storage directory " + this.dataDirectory.getPath() +
                "; using " + (new File(System.getProperty("user.dir"))).getPath());
        this.dataDirectory = new File(System.getProperty("user.dir"));
      }

      // any file arguments?
      String[] fileArgs = line.getArgs();
      // Only command-line mode requires file arguments. In GUI mode an empty argument list gives
      // an empty inputFiles array.
      if (this.commandLine && (fileArgs == null || fileArgs.length < 1)) {
        // no arguments specified
        System.err.println(APP_NAME + ": ERROR: not enough arguments; no images to convert.");
        System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
      }
      // yes, so process them
      this.inputFiles = new File[fileArgs.length];
      int count = 0;
      for (String arg : fileArgs) {
        this.inputFiles[count] = new File(arg);
        count++;
      }
    } catch (UnrecognizedOptionException uoe) {
      System.err.println(uoe.getMessage());
      CommonOptions.printUsage(APP_NAME, OPTIONS, "{file1 [file2] [file3] ...} | DICOMDIR }");
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    } catch (ParseException pe) {
      System.err.println(pe.getMessage());
      CommonOptions.printUsage(APP_NAME, OPTIONS, "{file1 [file2] [file3] ...} | DICOMDIR}");
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }
  }

  /**
   * Return the WritableImage class whose common name is given. Exits if the name is not recognised.
   *
   * @param name the common name of one of the writable image classes.
   * @return the {@link WritableImage} class corresponding to the name.
   */
  public static Class<? extends WritableImage> imageClassForName(String name) {
    // This is a linear search with an exact, case-sensitive match, unlike the case-insensitive
    // split and overwrite matching.
    for (int i = 0; i < WRITABLE_IMAGE_CLASSES.size(); i++)
      if (name.equals(WRITABLE_IMAGE_NAMES[i]))
        return (WRITABLE_IMAGE_CLASSES.get(i));

    System.err.println("Unrecognised output image type: " + name);
    System.err.print("Specify one of: ");
    for (int i = 0; i < WRITABLE_IMAGE_NAMES.length; i++)
      System.err.print(WRITABLE_IMAGE_NAMES[i] + " ");
    System.err.println();
    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
    // System.exit does not return, so this return exists only to satisfy the compiler.
    return null;
  }

}
