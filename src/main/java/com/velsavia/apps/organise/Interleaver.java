/*
 * Starts the Interleaver tool. It sets up the platform and checks the licence, then parses the
 * command line and takes one of two paths. In batch mode it builds an InterleaverWorker on the
 * input images, starts it and waits for its result, turning each failure into its own ExitStatus
 * code with a message on standard error. In GUI mode it opens an InterleaveOptions window and
 * polls that window's quitMe flag. Each path ends in System.exit.
 */
package com.velsavia.apps.organise;

import com.velsavia.display.ImageViewer;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * The Interleaver application, run either from the command line or with its GUI.
 */
public abstract class Interleaver extends ToolApplication
{
    /**
     * The name of this application.
     */
    public static final String programName = "Interleaver";

    /**
     * Product name passed to License.acquire together with the build's major version.
     */
    private static final String licenseProduct = "JimTools";
    /**
     * Option to keep the spacing between slices the same.
     */
    static final Option keepZSizeOption =
            OptionBuilder.hasArg(false)
                    .withDescription("Keep the spacing between slices the same as the first input image.")
                    .withLongOpt("keep-z-size")
                    .create("k");

    /**
     * Runs when the class is initialised, before main starts, so the tool name and the keep-z-size
     * option are in place when parseArgs reads the command line.
     */
    static
    {
        toolName = programName;
        commandLineOptions.addOption(keepZSizeOption);
    }

    // constructor
    private Interleaver()
    {
    }

    /**
     * Main method for the application.
     *
     * @param args the command line arguments.
     */
    public static void main(final String[] args)
    {
        Platform.initialise();

        final License license = License.acquire(licenseProduct,
                                                Build.getMajorVersion());
        // Without a licence the program stops with the NO_LICENSE status before any argument is
        // parsed.
        if (license == null)
        {
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        }
        Platform.registerApplication(programName,
                                  license);

        parseArgs(args);

        // Batch mode: every setting comes from the command line and no window is opened.
        if (batchMode) // fixed parameters on command line
        {
            InterleaverWorker worker = null;
            try
            {
                worker = new InterleaverWorker(openInputImages(),
                                               outputImageName,
                                               keepZSize,
                                               verbose);
            }
            catch (InvalidArgumentException e)
            {
                System.err.println(programName + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            catch (IOException e)
            {
                System.err.println(programName + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.IO_ERROR.getStatus());
            }
            catch (CancelledException e)
            {
                System.err.println(programName + ": cancelled.");
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            // Each catch above ends in System.exit, so worker is non-null once control reaches
            // this call.
            worker.execute();

            try
            {
                final ExitStatus exitStatus = worker.get();
                // The worker can finish with a message as well as a status, and the message is
                // printed before the program exits with that status.
                if (worker.errorMessage != null)
                    System.err.println(programName + ": ERROR: " + worker.errorMessage + ".");
                System.exit(exitStatus.getStatus());
            }
            catch (InterruptedException | CancellationException e)
            {
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            catch (ExecutionException e)
            {
                System.err.println(programName + ": ERROR: " + e.getMessage() + ".");
                e.printStackTrace();
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
        }
        else // no fixed parameters, run GUI
        {
            // GUI mode: the options window is opened with no parent ImageViewer, and main then
            // waits for it.
            final InterleaveOptions options = new InterleaveOptions((ImageViewer) null);
            options.setVisible(true);

            // Polls every 100 ms instead of going on, because the System.exit below would end the
            // program with the window still open; an interrupt only starts the next poll.
            while (!options.quitMe)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        System.exit(ExitStatus.NORMAL.getStatus());
    }
}
