package com.velsavia.apps.jim;

import com.velsavia.geom3d.ImageDisplayFrame3D;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.Util;

import java.awt.Frame;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * The top-level Jim3D application class.
 * This simply checks the license, and invokes the ImageDisplayFrame3D class.
 *
 */
final class Jim3D
{
	final static String programName = "Jim3D";
	/**
	 * The license is acquired under this product name but registered under programName.
	 */
	private final static String licenseProductName = "JimTools";  // the name of the product that is licensed for this application to run


	/**
	 * The main method for Jim3D.
	 */
	public static void main(final String[] args)
    {
		Platform.initialise();

		final License license = License.acquire(Jim3D.licenseProductName, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerLicense(Jim3D.programName, license);

        // see if the user has previously accepted the disclaimer; if not then pop up the disclaimer dialog
        if (!Preferences.userRoot().node(Jim.PREFS_PATH).getBoolean("disclaimerAcknowledged", false))
        {
            new DisclaimerDialog((Frame)null);
        }


        // see if we were given an image file name (first argument) at the command line
        // if so set the current directory, based on this
        java.io.File lastDirectory = null;
        if (args != null)
            if (args.length > 0)
            {
                // A file argument selects its parent directory, e.g. /data/scan.img gives /data. A
                // bare name such as scan.img has no parent, so it yields null and the preferred
                // startup directory is used instead.
                lastDirectory = new java.io.File(args[0]);
                if (!lastDirectory.exists())
                    lastDirectory = null; // odd - the file supplied on the command line doesn't exist
                else if (!lastDirectory.isDirectory()) // if the file isn't a directory
                    lastDirectory = lastDirectory.getParentFile(); // use the parent directory
            }


        // The preferred directory is applied only if it exists and is a directory. A directory
        // taken from the argument is applied as it stands.
        if (lastDirectory == null)
        { // set the default directory to the preferred startup directory
            lastDirectory = Util.getPreferredStartupDirectory();
            if (lastDirectory != null)
                if (lastDirectory.exists() && lastDirectory.isDirectory())
                    System.setProperty("user.dir", lastDirectory.getPath());
        }
        else
            System.setProperty("user.dir", lastDirectory.getPath());

        // create the main display frame
        final ImageDisplayFrame3D frame = new ImageDisplayFrame3D();
        frame.setVisible(true);

        // bring the frame to the front
        SwingUtilities.invokeLater(
                new Runnable()
                {
                    // toFront runs on the event dispatch thread after the frame is already
                    // visible.
                    public void run()
                    {
                        frame.toFront();
                    }
                });

        // wait until the frame asks to quit, then exit
        while (!frame.quitMe)
            try
            {
                // Polls every 100 ms until the frame sets quitMe. Interrupts are ignored.
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            }

        System.exit(ExitStatus.NORMAL.getStatus());
    }
}
