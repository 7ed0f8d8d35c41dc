/*
 * Reads a time step and two plain-text R1 files (whole blood, then tissue) from the command line,
 * turns them into an arterial input function and a tissue curve, fits a DCE-MRI model and prints
 * the fitted parameters. main only builds an instance; the constructor calls parseArguments, which
 * fills the curve, timing and option fields or ends the process, and then hands the curves to the
 * model's fit. Both curves are cut to the points from contrast arrival onward and have the mean
 * pre-arrival R1 subtracted. The static option set is shared by parsing and printUsage. Most bad
 * input ends the JVM through System.exit with a specific exit status rather than throwing.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.dynamic.DynamicResult;
import com.velsavia.fourier.FitException;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.plot.TableSeparator;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * A class for analyzing pre-calculated R1 values for whole blood and
 * tissue for a DCE-MRI study, and determining perfusion parameters for
 * the selected model (e.g. TOFTS).
 * <p>
 * Input file names and parameters values are given using
 * command-line options. Use Ktrans -h for help.
 */
public class Ktrans
{
   /**
    * The name of this application.
    */
   final static String PROGRAM_NAME = "Ktrans";

   /**
    * The name of the package.
    */
   private final static String JIM_TOOLS_NAME = "JimTools";

   /**
    * All the work, including printing and any System.exit, happens inside the constructor; no
    * instance is kept.
    */
   public static void main(String[] argv)
   {
      new Ktrans(argv);
   }

   /**
    * Image number of contrast arrival, 1-based until parseArguments decrements it unconditionally,
    * so the default 2 becomes index 1, i.e. one baseline point.
    */
   private int contrastArrival = 2;
   /**
    * Number of samples by which the AIF is delayed; values of zero or below leave the AIF
    * unshifted.
    */
   private int lag = 0;
   /**
    * Blood excess R1 is divided by (1 - haematocrit); with the default 0.45 that is a division by
    * 0.55.
    */
   private float haematocrit = 0.45f;

   /**
    * Set to the default model class in the constructor before parsing, so a model option can
    * replace it.
    */
   private DCEMRIModel model = null;

   /**
    * Null means the curves are not truncated; when set it is first a 0-based image index and is
    * later turned into a curve length.
    */
   private Integer aifEndPoint = null;
   private boolean verbose = false;
   /**
    * Excess R1 of blood and of tissue from contrast arrival on; parseArguments ends the process
    * unless both have the same length of at least 3.
    */
   private float[] aif = null;
   private float[] tissueCurve = null;
   /**
    * Negative placeholder until parsed; parsing rejects values of zero or below.
    */
   private float timeBetweenImages = -1.0f;

   /**
    * Shared by parseArguments and printUsage, so an option added here is both accepted and listed
    * in the help text.
    */
   private static final Options options;

   static
   {
      options = new Options();
      options.addOption(Perfusion.AIF_FINAL_TIME_POINT_OPTION);
      options.addOption(CommonOptions.HELP);
      options.addOption(CommonOptions.VERSION);
      options.addOption(CommonOptions.VERBOSE);
      options.addOption(Perfusion.CONTRAST_ARRIVAL_OPTION);
      options.addOption(Perfusion.AIF_LAG_OPTION);
      options.addOption(Perfusion.HAEMATOCRIT_OPTION);
      options.addOption(DCEMRIModel.MODEL_OPTION);
   }

   /**
    * Constructor.
    *
    * @param args input file names and parameters. Use -h for help.
    */
   private Ktrans(String[] args)
   {
      // initialise the platform library
      Platform.initialise(true);
      Platform.registerProgram(PROGRAM_NAME, (License)null);

      // Run after the static block has filled the option set, so every registered option is
      // checked.
      CommonOptions.checkForDuplicateOptions(options);

      // try to create the default model
      try
      {
         // Created before parsing so that a run without a model option still has a model; the
         // checked reflection exceptions are rethrown as InternalError.
         this.model = DCEMRIModel.DEFAULT_MODEL_CLASS.newInstance();
      }
      catch (InstantiationException e)
      {
         throw new InternalError(e.getMessage());
      }
      catch (IllegalAccessException e)
      {
         throw new InternalError(e.getMessage());
      }

      // On return aif, tissueCurve and timeBetweenImages are set and valid, because every failing
      // path inside calls System.exit.
      this.parseArguments(args);

      try
      {
         ArterialInputFunction aif = ArterialInputFunction.newInstance(this.timeBetweenImages, this.aif);
         this.model.setInputFunction(aif, this.timeBetweenImages);
         // AIF lag has already been applied by shifting the array in parseArguments, so the fit is
         // called with zero averaging, lead and lag, no noise estimate and no monitor.
         DynamicResult result = this.model.fit(this.tissueCurve,
                                               0, // no averaging
                                               0, // lead
                                               0, // lag
                                               (AutoCorrelationEstimate)null,
                                               (MonitorWorker)null);
         if (this.verbose)
         {
            System.out.println("# " + new ActionHistoryItem("DCE-MRI analysis performed").toString());
            System.out.println("# Build version=\"" + Build.getVersion() + "\"");
            // The file paths are taken from the last two raw arguments, which matches the layout
            // timeBetweenImages R1BloodFile R1TissueFile when options come first.
            System.out.println("# File containing whole-blood R1 values=" + new File(args[args.length - 2]).getAbsolutePath());
            System.out.println("# File containing tissue R1 values=" + new File(args[args.length - 1]).getAbsolutePath());
            System.out.println("# Time between images=" + this.timeBetweenImages + "s");
            // Stored 0-based, so 1 is added back; a stored index of 1 prints image number 2.
            System.out.println("# Image number at contrast arrival=" + (this.contrastArrival + 1));
            System.out.println("# Lag of tissue response behind AIF=" + this.lag);
            if (this.aifEndPoint != null)
               System.out.println("# Final time point of AIF=" + Integer.toString(this.aifEndPoint + 1)); // cancel earlier subtraction
            System.out.println("# Model used=" + this.model);
         }
         String separator = TableSeparator.loadPreference().separator;
         float[] fittedVarValues = result.getFittedVarValues();
         String[] varNames = result.getVarNames();
         String[] varUnits = result.getVarUnits();
         // Names, units and values are parallel arrays read by the same index, each value printed
         // to six decimal places.
         for (int i = 0; i < fittedVarValues.length; i++)
            System.out.println("# " + varNames[i] + "=" +
                    LocaleIndependentFormats.SIX_DP_FORMAT.format(fittedVarValues[i]) + " " + varUnits[i]);
         System.out.println("# RMS error=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(result.getRMSError()));
         if (this.verbose)
         {
            System.out.println("# AIF:");
            // An explicit zero point at time 0 is printed first; sample i then goes at (i + 1) *
            // timeBetweenImages, so with 2.5 s the first sample is at 2.500.
            System.out.println("0.000 0.0000");
            for (int i = 0; i < this.aif.length; i++)
               System.out.println(LocaleIndependentFormats.THREE_DP_FORMAT.format((i + 1) * this.timeBetweenImages) +
                       separator + LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.aif[i]));
            // "&" ends each data set so the AIF, tissue and fitted curves print as separate
            // series.
            System.out.println("&");
            System.out.println("# Ct:");
            System.out.println("0.000 0.0000");
            // Bounded by the AIF length, which equals the tissue curve length because
            // parseArguments enforces equal lengths and truncates both alike.
            for (int i = 0; i < this.aif.length; i++)
               System.out.println(LocaleIndependentFormats.THREE_DP_FORMAT.format((i + 1) * this.timeBetweenImages) +
                       separator + LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.tissueCurve[i]));
            System.out.println("&");
            float[] fittedCurve = result.getFittedCurve();
            // A model may give no fitted curve, in which case this series is left out.
            if (fittedCurve != null)
            {
               System.out.println("# Fitted Ct:");
               System.out.println("0.000 0.0000");
               for (int i = 0; i < fittedCurve.length; i++)
                  System.out.println(LocaleIndependentFormats.THREE_DP_FORMAT.format((i + 1) * this.timeBetweenImages) +
                          separator + LocaleIndependentFormats.FOUR_DP_FORMAT.format(fittedCurve[i]));
               System.out.println("&");
            }
         }
      }
      catch (ArithmeticException e)
      {
         // Numerical and fitting failures share one exit status; cancellation gets its own.
         System.err.println("Ktrans: " + e.getMessage() + ".");
         System.exit(ExitStatus.NUMERICAL_ERROR.getStatus());
      }
      catch (FitException e)
      {
         System.err.println("Ktrans: fitting failed: " + e.getMessage() + ".");
         System.exit(ExitStatus.NUMERICAL_ERROR.getStatus());
      }
      catch (CancelledException e)
      {
         System.err.println("Ktrans: cancelled.");
         System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
      }
   }

   /**
    * Parse the command-line arguments.
    *
    * @param argv the command-line supplied arguments.
    */
   private void parseArguments(String[] argv)
   {
      // The GnuParser consumes the registered options; whatever is left is read later through
      // getArgs as the positional arguments.
      CommandLineParser parser = new GnuParser();
      try
      {
         CommandLine line = parser.parse(options,
                                         argv);
         // Help and version are checked first and exit at once, before any other option value is
         // validated.
         if (line.hasOption(CommonOptions.HELP.getOpt()))
         {
            Ktrans.printUsage();
            System.exit(ExitStatus.HELP_REQUESTED.getStatus());
         }
         if (line.hasOption(CommonOptions.VERSION.getOpt()))
         {
            Build.printVersion();
            System.exit(ExitStatus.NORMAL.getStatus());
         }
         if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
            this.verbose = true;
         if (line.hasOption(Perfusion.CONTRAST_ARRIVAL_OPTION.getOpt()))
         {  // specified the image number at which contrast arrives
            try
            {
               this.contrastArrival = Integer.parseInt(line.getOptionValue(Perfusion.CONTRAST_ARRIVAL_OPTION.getOpt()));
               // 1 is the smallest accepted value and gives index 0, so no baseline points are
               // averaged and the baseline R1 stays 0.
               if (this.contrastArrival < 1)
               {
                  System.err.println("Ktrans: ERROR: invalid image number at contrast arrival; must be 1 or more.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            catch (NumberFormatException e)
            {
               System.err.println("Ktrans: ERROR: could not get image number at contrast arrival: " + e.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }
         if (line.hasOption(Perfusion.AIF_LAG_OPTION.getOpt()))
         {
            try
            {
               // Any integer parses here, but only positive lags change the AIF later.
               this.lag = Integer.parseInt(line.getOptionValue(Perfusion.AIF_LAG_OPTION.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println("Ktrans: ERROR: invalid AIF lead/lag value: " + e.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }
         if (line.hasOption(Perfusion.AIF_FINAL_TIME_POINT_OPTION.getOpt()))
         {  // is there an AIF final time point?
            try
            {
               this.aifEndPoint = Integer.parseInt(line.getOptionValue(Perfusion.AIF_FINAL_TIME_POINT_OPTION.getOpt()));
               // A final time point of 20 becomes array index 19.
               this.aifEndPoint--; // to translate into (integer) offset into data array

            }
            catch (NumberFormatException e)
            {
               System.err.println("Ktrans: ERROR: invalid AIF final time point: " + e.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }
         if (line.hasOption(DCEMRIModel.MODEL_OPTION.getOpt()))
         {  // a model type was specified
            // try to create the model
            String type = line.getOptionValue(DCEMRIModel.MODEL_OPTION.getOpt());
            try
            {
               // An unknown model type lists the available models on standard error and exits.
               this.model = DCEMRIModel.newInstance(type);
            }
            catch (InvalidArgumentException e)
            {  // unknown model type
               DCEMRIModel.printAvailableModels(System.err, "Ktrans");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }
         if (line.hasOption(Perfusion.HAEMATOCRIT_OPTION.getOpt()))
         {
            try
            {
               this.haematocrit = Float.parseFloat(line.getOptionValue(Perfusion.HAEMATOCRIT_OPTION.getOpt()));
               // 1 and above are rejected because the AIF divides by (1 - haematocrit), which
               // would be zero or negative.
               if (this.haematocrit < 0.0f || this.haematocrit >= 1.0f)
               {
                  System.err.println("Ktrans: ERROR: arterial haematocrit (must be between 0 and 1).");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            catch (NumberFormatException e)
            {
               System.err.println("Ktrans: ERROR: could not get arterial haematocrit: " +
                       e.getMessage());
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }
         // Done after all options so the default and a user value are both converted to a 0-based
         // index.
         this.contrastArrival--;   // because array indices start at 0

         // now parse the remaining ones (time between images and the two R1 files)
         String[] otherArgs = line.getArgs();
         // Exactly three positional arguments are required: the time step, the blood file and the
         // tissue file.
         if (otherArgs == null || otherArgs.length < 3)
         {
            System.err.println("Ktrans: ERROR: not enough arguments.");
            Ktrans.printUsage();
            System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
         }
         if (otherArgs.length > 3)
         {
            System.err.println("Ktrans: ERROR: too many arguments.");
            Ktrans.printUsage();
            System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
         }
         if (otherArgs.length < 3)
         {
            System.err.println("Ktrans: ERROR: not enough arguments.");
            Ktrans.printUsage();
            System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
         }

         // read in timeBetweenImages
         try
         {
            this.timeBetweenImages = Float.parseFloat(otherArgs[0]);
         }
         catch (NumberFormatException e)
         {
            System.err.println("Ktrans: ERROR invalid time between images: " + otherArgs[0] + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }

         // Zero and negative steps are rejected because the step sets the AIF sampling and the
         // printed time axis.
         if (this.timeBetweenImages <= 0.0f)
         {
            System.err.println("Ktrans: ERROR invalid time between images: " +
                    this.timeBetweenImages + " (must be positive).");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }

         // we now loop round for the two R1 files.

         StreamTokenizer streamTokenizer = null;
         // fileIndex 0 reads the blood file from otherArgs[1] and builds the AIF; fileIndex 1
         // reads the tissue file from otherArgs[2].
         for (int fileIndex = 0; fileIndex < 2; fileIndex++)
         {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(otherArgs[1 + fileIndex]))))
            {
               streamTokenizer = new StreamTokenizer(bufferedReader);
               streamTokenizer.parseNumbers();
               // End-of-line tokens are returned so that extra text after a value on the same line
               // can be detected; lines starting with # or // are skipped as comments.
               streamTokenizer.eolIsSignificant(true);
               streamTokenizer.slashSlashComments(true);
               streamTokenizer.commentChar('#');
               List<Float> values = new LinkedList<Float>();  // R1 vales read in
               Float value = null;
               while (streamTokenizer.nextToken() != StreamTokenizer.TT_EOF)   // go through all values
               {
                  if (streamTokenizer.ttype == StreamTokenizer.TT_NUMBER)
                  {  // we have an R1 value
                     // A word token right after a number is appended to its text before
                     // conversion, so input 1.5e-3, tokenized as 1.5 and "e-3", is read back as
                     // 1.5e-3.
                     String numStr = Double.toString(streamTokenizer.nval);
                     int nextToken = streamTokenizer.nextToken();
                     if (nextToken == StreamTokenizer.TT_WORD)
                     {
                        numStr = numStr + streamTokenizer.sval;
                        nextToken = streamTokenizer.nextToken();
                     }
                     value = Float.valueOf(numStr);
                     values.add(value);
                     // Only an end of line or end of file may follow a value, so each line holds
                     // at most one number.
                     if (nextToken != StreamTokenizer.TT_EOL && nextToken != StreamTokenizer.TT_EOF)
                     {
                        System.err.println("Ktrans: ERROR: parsing R1 value; unexpected text after" +
                                " numeric value: " +
                                streamTokenizer.toString() +
                                " in file " +
                                otherArgs[fileIndex + 1] +
                                ".");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                     }
                  }
                  else if (streamTokenizer.ttype == StreamTokenizer.TT_EOL)
                     ; // we ignore end-of-lines
                  else
                  {  // we have a problem
                     System.err.println("Ktrans: ERROR: parsing R1 value: expected numeric value, got " +
                             streamTokenizer.toString() +
                             " in file " + otherArgs[fileIndex + 1] + ".");
                     System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                  }
               }

               int numImages = values.size();
               // At least one value must lie at or after contrast arrival, otherwise the curve
               // would be empty.
               if (this.contrastArrival >= numImages)
               {
                  System.err.println("Ktrans: ERROR: data point number for contrast arrival is invalid for input R1 data.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
               // Each pre-arrival value is divided by the count before summing; with index 2 and
               // values 1.0 and 1.2 the baseline is 0.5 + 0.6 = 1.1.
               float r10 = 0.0f; // average baseline R1 value
               for (int i = 0; i < this.contrastArrival; i++)
                  r10 += values.get(i) / this.contrastArrival;

               switch (fileIndex)
               {
                  case 0:  // calculate the arterial input function as the excess R1 divided by (1 - haematocrit)
                     this.aif = new float[numImages - this.contrastArrival];
                     for (int i = this.contrastArrival; i < numImages; i++)
                     {  // for each R1 value (excluding the points before contrast arrival)
                        // With value 2.2, baseline 1.1 and haematocrit 0.45 the AIF point is 1.1 /
                        // 0.55 = 2.0; negative results are clamped to 0.
                        this.aif[i - this.contrastArrival] = (values.get(i) - r10) /
                                (1.0f - this.haematocrit);
                        if (this.aif[i - this.contrastArrival] < 0.0f)
                           this.aif[i - this.contrastArrival] = 0.0f;
                     }
                     break;
                  case 1:  // calculate the tissue curve as the excess R1
                     this.tissueCurve = new float[numImages - this.contrastArrival];
                     for (int i = this.contrastArrival; i < numImages; i++)
                     {  // for each R1 value (excluding the points before contrast arrival)
                        // Tissue uses the plain excess over its own baseline, without the
                        // haematocrit factor, and is clamped at 0 as well.
                        this.tissueCurve[i - this.contrastArrival] = values.get(i) - r10;
                        if (this.tissueCurve[i - this.contrastArrival] < 0.0f)
                           this.tissueCurve[i - this.contrastArrival] = 0.0f;
                     }
                     break;

                  default:
                     assert false : "Ktrans: ERROR: invalid fileIndex " + fileIndex;
                     break;
               }
            }
            catch (FileNotFoundException e)
            {
               System.err.println("Ktrans: ERROR: couldn't open " + (fileIndex == 0 ? "R1 (blood)" : "R1 (tissue)") + " file: " + e.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            catch (IOException e)
            {
               System.err.println("Ktrans: ERROR: reading " + (fileIndex == 0 ? "R1 (blood)" : "R1 (tissue)") + " values from file: " + e.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // The model convolves the AIF with the tissue samples point by point, so both files must
         // give the same number of post-arrival values.
         if (this.aif.length != this.tissueCurve.length)
         {
            System.err.println("Ktrans: ERROR: number of values in R1 blood file (" +
                    this.aif.length + ") does not match number on R1 tissue file (" +
                    this.tissueCurve.length + ").");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }

         if (this.lag > 0)
         {  // want to adjust all values in the AIF by the lag offset
            // Copies run from the end downward so each source value is read before it is
            // overwritten; with lag 2, aif[5] takes aif[3], the first two points become 0 and the
            // last two original values are dropped.
            for (int i = this.aif.length - 1; i >= this.lag; i--)
               this.aif[i] = this.aif[i - this.lag];
            // set initial points to zero
            for (int i = 0; i < this.lag; i++)
               this.aif[i] = 0.0f;
         }

         /* If they have set an AIF final time point, implement it by truncating the AIF array
            and the Pixel Curve array.
          */
         if (this.aifEndPoint != null)
         {
            // Turns the 0-based end index into a count of points from contrast arrival; end index
            // 19 with arrival index 1 gives 19 points, plus the lag when it is positive.
            this.aifEndPoint = this.aifEndPoint - this.contrastArrival + 1; // allow for images before contrast arrival
            if (this.lag > 0)
               this.aifEndPoint += this.lag; // allow for lag
            // Arrays.copyOf pads with zeros when the requested length exceeds the current one, and
            // cuts the curve when it is shorter.
            this.aif = Arrays.copyOf(this.aif, this.aifEndPoint);
            this.tissueCurve = Arrays.copyOf(this.tissueCurve, this.aifEndPoint);
         }


         // Fewer than three points after truncation are rejected before any fit is attempted.
         if (this.aif.length < 3)
         {
            System.err.println("Ktrans: ERROR: number of data points between contrast arrival" +
                    " and end of data (" + this.aif.length + ").");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }
      }
      catch (UnrecognizedOptionException e)
      {
         // Unrecognized options are caught before the general parse error but lead to the same
         // output and exit status.
         System.err.println(e.getMessage());
         Ktrans.printUsage();
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
      catch (ParseException e)
      {
         System.err.println(e.getMessage());
         Ktrans.printUsage();
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }

      return;
   }

   /**
    * Prints out usage information for the Ktrans program.
    */
   static void printUsage()
   {
      // Lists the same static options the parser accepts, followed by the positional arguments in
      // the order parseArguments reads them.
      CommonOptions.printUsage(PROGRAM_NAME, options, "timeBetweenImages R1BloodFile R1TissueFile");
      System.out.println("");
      System.out.println("Time between images is in seconds.");
      System.out.println("R1BloodFile and R1TissueFile are plain text files containing a single");
      System.out.println("column of numbers that are the R1 values for whole blood (AIF) and");
      System.out.println("tissue respectively. Comment lines can be introduced by # or //.");
   }

}
