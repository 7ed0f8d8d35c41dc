package com.velsavia.license;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;

import java.awt.HeadlessException;

import javax.swing.JOptionPane;

/**
 * Refresh a local license on the client machine.
 */
public class LocalLicenseClientThread extends Thread
{
   /**
    * Time between successful refreshes: 30000 ms, i.e. 30 seconds.
    */
   private static final int RECHECK_INTERVAL_MS = 30000;

   // captured for future reference
   private final String user;
   private final String version;
   private final boolean demoMode;
   private final boolean debug = License.isDebugEnabled();

   /**
    * Set by the first successful construction and never cleared in this class, so any later
    * construction in the same JVM throws.
    */
   private static LocalLicenseClientThread runningInstance = null;

   /**
    * Creates, but does not start, a local license client.
    *
    * @param user     name of the user running the application.
    * @param version  the version of the application.
    * @param demoMode if true, then we are running in demo mode.
    * @throws InstantiationException if another LocalLicenseClientThread is already running.
    */
   LocalLicenseClientThread(final String user,
                            final String version,
                            final boolean demoMode)
      throws InstantiationException
   {
      // Fields are assigned only on this path. The other path throws before this instance is
      // registered.
      if (LocalLicenseClientThread.runningInstance == null)
      {
         this.setName(this.getClass().getSimpleName());

         this.user = user;
         this.version = version;
         this.demoMode = demoMode;
         LocalLicenseClientThread.runningInstance = this;
      }
      else
         throw new InstantiationException("LocalLicenseClientThread already running");
   }

   /**
    * Main runtime method.  Refreshes the local license every 30 seconds, retrying at
    * short intervals if the refresh fails.
    */
   @Override
   public void run()
   {
      // The first refresh comes only after a full interval, not at start-up.
      int sleepInt = RECHECK_INTERVAL_MS;
      boolean isConsoleOnly = Platform.isConsoleOnly();
      // Loops until the JVM exits; nothing in this class stops it.
      while (true)
      {
         try
         {
            Thread.sleep(sleepInt);
         }
         catch (InterruptedException e)
         {
            if (debug)
               System.out.println("License debug: ERROR: " + e.getMessage() + ".");
            if (isConsoleOnly)
               System.err.println("License: ERROR: " + e.getMessage() + ".");
            // Only Retry (option 0, equal to YES_OPTION) continues. Exit, or closing the dialog,
            // ends the JVM with the no-license status.
            try
            {
               String[] options = {"Retry", "Exit"};
               if (JOptionPane.showOptionDialog(null,
                                                "ERROR: " + e.getMessage() + ". Retry?",
                                                "Licensing Error",
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.ERROR_MESSAGE,
                                                null,
                                                options,
                                                options[0]) != JOptionPane.YES_OPTION)
                  System.exit(ExitStatus.NO_LICENSE.getStatus());
            }
            catch (HeadlessException e1)
            {
               // if we get a HeadlessException, then we cannot display the dialog, so just exit
               System.exit(ExitStatus.NO_LICENSE.getStatus());
            }
         }
         // Set before refreshing: a failure leaves 100 ms so the next attempt follows soon after
         // Retry, and success restores 30000 ms.
         sleepInt = 100; // retry quickly if the refresh fails

         // An interrupted sleep that the user chose to retry still falls through to this refresh
         // attempt.
         if (License.acquireLicense(user, version, demoMode) == null)
         {
            // Could not acquire the license. Need to inform user.
            if (debug)
               System.out.println("License debug: ERROR: could not refresh license.");
            if (isConsoleOnly)
               System.err.println("License: ERROR: could not refresh license.");
            try
            {
               String[] options = {"Retry", "Exit"};
               if (JOptionPane.showOptionDialog(null,
                                                "ERROR: could not refresh license. Retry?",
                                                "Licensing Error",
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.ERROR_MESSAGE,
                                                null,
                                                options,
                                                options[0]) != JOptionPane.YES_OPTION)
                  System.exit(ExitStatus.NO_LICENSE.getStatus());
            }
            catch (HeadlessException e1)
            {
               // if we get a HeadlessException, then we cannot display the dialog, so just exit
               System.exit(ExitStatus.NO_LICENSE.getStatus());
            }
         }
         else  // we successfully refreshed the license
            sleepInt = RECHECK_INTERVAL_MS;
      }
   }

   /**
    * Testing.
    */
   public static void main(String[] args)
   {
      System.out.println("Testing LocalLicenseClient.");
      LocalLicenseClientThread thread = null;

      try
      {
         thread = new LocalLicenseClientThread("testuser", "7.0", false);
         thread.start();
         System.out.println("LocalLicenseClient: acquired license.");
         try
         {
            // Waits 31 seconds, one second past the interval, so at least one refresh runs.
            Thread.sleep(RECHECK_INTERVAL_MS + 1000);
         }
         catch (InterruptedException e)
         {
            System.out.println("interrupted");
         }
         System.out.println("LocalLicenseClient: license relinquished. PASSED.");
      }
      catch (InstantiationException e)
      {
         System.out.println("License denied: " + e.getMessage());
         System.exit(ExitStatus.NO_LICENSE.getStatus());
      }
      // The refresh thread is not made a daemon and loops forever, so the JVM has to be ended
      // explicitly.
      System.exit(0);
   }
}
