package com.velsavia.importer;

import com.velsavia.dicom.DCMImage;
import com.velsavia.i.bruker.BrukerImage;
import com.velsavia.importimage.minc.ImportableMincImage;
import com.velsavia.genesis.header.ImportableNiftiImage;
import com.velsavia.importimage.tiff.ImportableTiffImage;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.Platform;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Base class for image importers.
 * 
 */
public abstract class ImageImporter
{
	public static final String IMPORT_PATH = "/com/velsavia/importimage";

	/**
     * The smallest reasonable size of an image in bytes.
     */
    private static final int MIN_IMAGE_SIZE = 1024;  // 1 k

    /**
     * Constructors for the image reader classes.
     */
    static Constructor[] importerConstructors = null;

    /**
     * Formatter for dates.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy_HH.mm.ss");

    /**
     * The argument types of the image reader constructors.
     */
    static Class[] constructorArgTypes;

    // set up importerConstructors and their arguments for reflection
    static
    {
        // create lists of the arguments for the image reader constructors
        constructorArgTypes = new Class[2];
        // This order is only the starting trial order, because readImageFile moves each successful
        // reader to the front. The first reader whose constructor succeeds wins, so a format that
        // two readers can accept goes to whichever is tried first.
        Class imageImporterClasses[] = // known ImageImporter classes
                {
                        DCMImage.class,
                        ImportableNiftiImage.class,
                        ImportableMincImage.class,
                        BrukerImage.class,
                        ImportableTiffImage.class
                };

        // first reflect on the known ImageImporter classes to generate a list of the constructors
        // for constructors that take a File, and a Boolean as arguments

        // set up the first argument of constructorArgTypes, of type java.io.File
        try
        {
            // getConstructor matches declared parameter types exactly. Each reader therefore needs
            // a public constructor taking (java.io.File, java.lang.Boolean); one taking a
            // primitive boolean would not be found.
            constructorArgTypes[0] = Class.forName("java.io.File");
        }
        catch (ClassNotFoundException e)
        {
            System.err.println("Warning: class java.io.File not found.");
        }

        // set up the second argument of constructorArgTypes, of type java.lang.Boolean
        try
        {
            constructorArgTypes[1] = Class.forName("java.lang.Boolean");
        }
        catch (ClassNotFoundException e)
        {
            System.err.println("Warning: class java.lang.Boolean not found.");
        }

        // set up the Constructor array for each of the ImageImporter classes
        importerConstructors = new Constructor[imageImporterClasses.length];

        for (int i = 0; i < imageImporterClasses.length; i++)
        {
            try
            {
                // If the lookup fails, this slot stays null, and readImageFile skips it. The
                // reader is then never tried rather than stopping the class from loading.
                importerConstructors[i] = imageImporterClasses[i].getConstructor(constructorArgTypes);
            }
            catch (NoSuchMethodException e)
            {
                // should never get here
                System.err.println("Error during static initialisation of ImportableImage Class:");
                System.err.println(imageImporterClasses[i].getName() +
                        " could not be instantiated with arguments: ");
                for (int i2 = 0; i2 < constructorArgTypes.length; i2++)
                    System.err.print(constructorArgTypes[i2].getName() + " ");
                System.err.println("Please provide a constructor with these argument types for " +
                        imageImporterClasses[i].getName() + ".");
            }
        }
    } // end of static section


    /**
     * The constructor is package-private, so only classes in this package can extend this class.
     */
    ImageImporter()
    {
    }


    /**
     * Attempts to read image data from a specified file.
     * <p>
     * This method iterates over the known types of ImportableImage instance until it finds one that can accept
     * the file as an instance of that type. If an instance can be found that accepts the file, then an instance
     * of ImportableImage will be returned. This can then be used to extract the image header and image data.
     *
     * @param filename    The name of the image file (could be a directory name for e.g. DICOM images)
     * @param worker      MonitorWorker instance. May be null.
     *
     * @return An instance of ImportableImage that contains the read image.
     * @throws FileNotFoundException if the file could not be found.
     * @throws InvalidImageException if the file could not be read as a valid image file.
     */
    public static ImportableImage readImage(final String filename, final MonitorWorker worker)
        throws InvalidImageException, FileNotFoundException
    {
        return readImageFile(new File(filename), worker, true);
    }


    /**
     * Attempts to read image data, and optionally any pixel data from a specified file.
     * <p>
     * This method iterates over the known types of ImportableImage instance until it finds one that can accept
     * the file as an instance of that type. If an instance can be found that accepts the file, then an instance
     * of ImportableImage will be returned. This can then be used to extract the image header and image data.
     *
     * @param file        The image file (could be a directory for e.g. DICOM images)
     * @param worker      MonitorWorker instance. May be null.
     * @param readPixels  if true, reads the pixel data from the file. Otherwise, only reads the header information
     *                    (for speed).
     * @return An instance of ImportableImage that contains the read image.
     * @throws FileNotFoundException if the file could not be found.
     * @throws InvalidImageException if the file could not be read as a valid image file.
     */
    public static ImportableImage readImageFile(final File file, final MonitorWorker worker, final boolean readPixels)
            throws InvalidImageException, FileNotFoundException
    {
        if (!file.exists())
        {
            throw new FileNotFoundException(file.toString() + ": file not found");
        }

        // Anything other than a directory whose length() is under 1024 bytes is rejected before any reader is tried.
        if (!file.isDirectory() && file.length() < MIN_IMAGE_SIZE)
        {
            throw new InvalidImageException(file.toString() + " is too small to be an image");
        }

        // loop over the known ImportableImage types:
        Boolean readPixelsObj = Boolean.valueOf(readPixels);
        // The values must be in the same order as constructorArgTypes: the File first, then the
        // boxed Boolean.
        Object constructorArgVals[] = new Object[2];
        constructorArgVals[0] = file;
        constructorArgVals[1] = readPixelsObj;

        // The successful reader is swapped to the front of this shared static array below, so
        // every read locks on it. Without the lock, two concurrent reads could swap the same slots
        // and leave a reader listed twice and another one lost. The lock also means only one file
        // is probed at a time across all threads.
        synchronized (importerConstructors)
        {
            for (int i = 0; i < importerConstructors.length; i++)
            {
                if (importerConstructors[i] != null)
                {
                    try
                    {
                        // Reflection wraps any exception thrown inside a reader's constructor,
                        // including its rejection of the file, in InvocationTargetException. That
                        // case is caught below and treated like any other rejection, so the next
                        // reader is tried.
                        ImportableImage newImage = (ImportableImage) importerConstructors[i].newInstance(constructorArgVals);
                        if (newImage == null)
                        {
                            throw new InvalidImageException(file.toString() + " doesn't contain an image of this type");
                        }

                        // A successful read - note optimisation and return the result

                        if (i != 0)
                        {
                            // move the ImageImporter which succeeded to the head of the list
                            Constructor temp = importerConstructors[0];
                            // This is a swap, not a rotation, so the readers in between keep their
                            // places. For example, with readers [A, B, C, D, E], a successful read
                            // by C gives [C, B, A, D, E]. The next file of the same type is then
                            // tried against C first.
                            importerConstructors[0] = importerConstructors[i];
                            importerConstructors[i] = temp;
                        }

                        return newImage;

                    }
                    catch (InvalidImageException e)
                    {
                        // continue - this is not a known image type (at least one which we can read)
                    }
                    catch (InstantiationException e)
                    {
                        // continue
                    }
                    catch (IllegalAccessException e)
                    {
                        // continue
                    }
                    catch (InvocationTargetException e)
                    {
                        // continue
                    }
                }
            }

            // none of the known ImportableImage types could read the image:
            throw new InvalidImageException(file.toString() + " is not a recognised image format");
        }
    }


    /**
     * Converts an entire acquisition tree to a single image in memory.
     * <p>
     * Theoretically, this should work for any combination of tree elements.
     * Practically, it will only be used when the tree specifies exactly one patient,
     * one series and one acquisition record.
     *
     * @param tree       The tree to be converted, under which the elements must be of the form:
     *                   Patients / Series / Acquisition Records / Images.
     * @param outClass   The class of the writable image to be created.
     * @param split      The type of conversion - determines how 3D and 4D DICOM images are
     *                   treated.
     * @param overwrite  indicates the behaviour if the output image file already exists.
     * @param readPixels If true, pixel data will be read.
     * @param printInfo  passed on to the conversion of the image.
     * @param selected   An array of the nodes that are marked as selected in the tree (and are therefore to be
     *                   included), or null if the whole tree is to be converted regardless of selection.
     * @param worker     MonitorWorker instance to allow cancelling. May be null.
     * @param frame      enables the cursor to set to the Busy cursor during the conversion, if not null.
     * @return The resultant image, or null if it couldn't be created.
     * @throws ImportCountException if the tree branch does not contain exactly one image to be converted.
     * @throws ImportException      if the conversion cannot be set up.
     * @throws CancelledException   if the user cancelled the process (by killing the indeterminate monitor).
     */
    public static ReadableImage convertTreeToImage(final DefaultMutableTreeNode tree,
                                                   final Class<? extends WritableImage> outClass,
                                                   TimePointSplit split,
                                                   final ImageOverwriteBehaviour overwrite,
                                                   final boolean readPixels,
                                                   final boolean printInfo,
                                                   final TreePath[] selected,
                                                   final MonitorWorker worker,
                                                   final ImageOrganiserFrame frame)
            throws ImportCountException, ImportException, CancelledException
    {
        // 1. check that the split type is valid
        if (split == TimePointSplit.SEPARATE)
        {
            // a single image is wanted, so time points are not split into separate images
            split = TimePointSplit.THREE_D;
        }

        // 2. check by dry-run that only one image will result
        int numImages = convertNodes(tree, outClass, split, overwrite, readPixels, printInfo,
                false, selected, null, null, frame, null, null,
                null, false, true);
        if (numImages > 1)
        {
            throw new ImportCountException("the selected tree branch contains more than one image (" + numImages + ")");
        }
        else if (numImages < 1)
        {
            throw new ImportCountException("no images are selected from the tree");
        }

        // 3. go ahead and convert
        if (worker != null)
        {
            // Setting this monitor makes convertGroup check for cancellation without passing a
            // progress count.
            worker.indeterminateMonitor = new IndeterminateProgressMonitor(frame, "Creating image ...", "Image Conversion");
        }
        // One slot matches the single image that the check above guarantees.
        ReadableImage[] outputImage = new ReadableImage[1];
        convertNodes(tree, outClass, split, overwrite, readPixels, printInfo,
                false, selected, null, outputImage, frame, null, null,
                worker, false, false);

        // This returns null if the image could not be created and the error was only reported.
        return outputImage[0];
    }


    /**
     * Converts an entire acquisition tree.
     * <p>
     * Theoretically, this should work for any combination of tree elements.
     * However, it is expected to be used for a full tree (of prepared nodes)
     * with nodes Patients / Series / Acquisition Records / Images.
     *
     * @param tree        The tree to be converted, under which the elements must be of the form:
     *                    Patients / Series / Acquisition Records / Images.
     * @param outClass    The class of the writable image to be created.
     * @param split       The type of conversion - determines how 3D and 4D DICOM images are
     *                    treated.
     * @param overwrite   Indicates the behaviour if the output image file already exists.
     * @param readPixels  If true, pixel data will be read.
     * @param printInfo   If true, information about each written image will be printed to "err" if not null.
     * @param printErrors if true, the images that would be created are only listed to "out", and their number
     *                    is returned.
     * @param outputDir   The output directory to receive the images.
     * @param out         If not null, patient and series information will be printed to "out".
     * @param err         If not null, errors will be printed to "err".
     * @param showProgress if true, image creation progress is reported.
     * @return The number of images created.
     * @throws ImportException    if the tree is not in the required format.
     * @throws CancelledException if the user cancelled the process (by killing the indeterminate monitor).
     */
    public static int convertTree(final DefaultMutableTreeNode tree,
                                  final Class<? extends WritableImage> outClass,
                                  final TimePointSplit split,
                                  final ImageOverwriteBehaviour overwrite,
                                  final boolean readPixels,
                                  final boolean printInfo,
                                  final boolean printErrors,
                                  final File outputDir,
                                  final PrintStream out,
                                  final PrintStream err,
                                  final boolean showProgress)
            throws ImportException, CancelledException
    {
        // No selection is passed, so every child is converted; with no frame and no worker,
        // nothing is shown graphically.
        return convertTreeBranch(tree, outClass, split, overwrite, readPixels, printInfo, printErrors, null, outputDir,
                null, out, err, null, showProgress);
    }


    /**
     * Converts a tree branch (or entire tree) to a list of images.
     *
     * @param tree         The tree (or sub-)branch to be converted, under which
     *                     the elements must be of the form: Patients / Series / Acquisition Records / Images.
     * @param outClass     The class of the writable image to be created.
     * @param split        The type of conversion - determines how 3D and 4D DICOM images are
     *                     treated.
     * @param overwrite    indicates the behaviour if the output image file already exists.
     * @param readPixels   If true, pixel data will be read.
     * @param printInfo    If true, information about each written image will be printed to "err" if not null.
     * @param printErrors  if true, the images that would be created are only listed to "out", and their number
     *                     is returned.
     * @param selected     An array of the nodes that are marked as selected in the tree (and are therefore
     *                     to be included), or null if the whole tree is to be converted regardless of selection.
     * @param outputDir    the directory holding the written files.
     * @param frame        ImageOrganiserFrame being used (which we can report progress and errors to
     *                     graphically, while enabling Cursors to show that we're busy)
     * @param out          If not null, patient and series information will be printed to "out".
     * @param err          If not null, error information will be printed to "err".
     * @param worker       MonitorWorker instance to allow monitoring/cancelling. May be null.
     * @param showProgress if true, image creation progress is reported.
     * @return The number of images created.
     * @throws ImportException    if there is a destination directory problem.
     * @throws CancelledException if the process is cancelled by the user (by killing the indeterminate monitor).
     */
    public static int convertTreeBranch(final DefaultMutableTreeNode tree,
                                        final Class<? extends WritableImage> outClass,
                                        final TimePointSplit split,
                                        final ImageOverwriteBehaviour overwrite,
                                        final boolean readPixels,
                                        final boolean printInfo,
                                        final boolean printErrors,
                                        final TreePath[] selected,
                                        final File outputDir,
                                        final ImageOrganiserFrame frame,
                                        final PrintStream out,
                                        final PrintStream err,
                                        final MonitorWorker worker,
                                        final boolean showProgress)
            throws ImportException, CancelledException
    {
        // No output array is passed, so images are written as files into outputDir.
        return convertNodes(tree, outClass, split, overwrite, readPixels, printInfo, printErrors, selected, outputDir,
                null, frame, out, err, worker, showProgress, false);
    }


    /**
     * Converts a tree branch (or entire tree) to a list of images.
     *
     * @param tree        The tree (or sub-)branch to be converted, under which
     *                    the elements must be of the form: Patients / Series / Acquisition Records / Images.
     * @param outClass    The class of the writable image to be created.
     * @param split       The type of conversion - determines how 3D and 4D DICOM images are
     *                    treated.
     * @param overwrite   indicates the behaviour if the output image file already exists.
     * @param readPixels  If true, pixel data will be read.
     * @param printInfo   If true, information about each written image will be printed to "err" if not null.
     * @param printErrors if true, the images that would be created are only listed to "out", and their number
     *                    is returned.
     * @param selected    An array of the nodes that are marked as selected in the tree (and are therefore
     *                    to be included), or null if the whole tree is to be converted regardless of selection.
     * @param outputDir   the directory holding the written files.
     * @param outFiles    an array to receive the in-memory images, or null if the images are to be written
     *                    to files
     * @param frame       ImageOrganiserFrame being used (which we can report progress and errors to
     *                    graphically, while enabling Cursors to show that we're busy)
     * @param out         If not null, patient and series information will be printed to "out".
     * @param err         If not null, error information will be printed to "err".
     * @param worker      MonitorWorker instance to allow monitoring/cancelling. May be null.
     * @param showProgress if true, image creation progress is reported.
     * @param countOnly   if true, just count the number of images and return.
     * @return The number of images created.
     * @throws ImportException    if there is a destination directory problem.
     * @throws CancelledException if the process is cancelled by the user (by killing the indeterminate monitor).
     */
    private static int convertNodes(final DefaultMutableTreeNode tree,
                                    final Class<? extends WritableImage> outClass,
                                    final TimePointSplit split,
                                    final ImageOverwriteBehaviour overwrite,
                                    final boolean readPixels,
                                    final boolean printInfo,
                                    final boolean printErrors,
                                    final TreePath[] selected,
                                    final File outputDir,
                                    final ReadableImage[] outFiles,
                                    final ImageOrganiserFrame frame,
                                    final PrintStream out,
                                    final PrintStream err,
                                    final MonitorWorker worker,
                                    final boolean showProgress,
                                    final boolean countOnly)
            throws ImportException, CancelledException
    {
        // first check the parameters
        if (tree == null)
        {
            // A null tree returns 0 before the destination checks, even when images were meant to
            // be written.
            return 0; // nothing to convert
        }
        else if (!countOnly && outputDir == null && outFiles == null)
        {
            // Destination checks apply only when images are really created. A count-only call may
            // pass neither a directory nor an array.
            throw new ImportException("destinaton for images is not specified");
        }
        else if (!countOnly && outputDir != null && !outputDir.isDirectory())
        {
            final String msg = "invalid destination directory: " + outputDir.toString();
            throw new ImportException(msg);
        }
        else if (!countOnly && outputDir != null && !outputDir.canWrite())
        {
            final String msg = "cannot write files to destination directory " + outputDir.toString();
            throw new ImportException(msg);
        }

        // The count is taken by calling this method again with countOnly true. That inner call
        // skips this block, so there is only ever one level of dry run. The dry run never reads
        // files, so it counts every group that has files, even ones whose real write later fails.
        if (!countOnly)
        {
            // first do a dry run to count the number of images in advance
            int numImagesToCreate = convertNodes(tree, outClass, split, overwrite, readPixels, printInfo,
                    printErrors, selected, outputDir, outFiles, frame, out, err, worker, showProgress, true);
            // In listing mode the dry run has already printed patient and series details, because
            // printing is enabled when printErrors is true. Nothing is written.
            if (printErrors)
            {
                // only listing the images
                return numImagesToCreate;
            }
            // The caller must size outFiles to exactly the dry-run count. convertTreeToImage does
            // this by passing an array of length 1 after checking that the count is 1.
            if (outFiles != null && outFiles.length != numImagesToCreate)
            {
                throw new ImportException("number of in-memory images to create does not match space reserved");
            }

            // prepare the monitor progressbar
            if (worker != null)
            {
                worker.setAction("Creating images", 0, numImagesToCreate);
            }
        }

        // number of images created
        int numImages = 0;

        // The finally block restores the cursor even when a CancelledException or runtime error
        // leaves the loop early.
        try
        {
            // change the cursor to a busy one, if a frame has been specified
            if (frame != null)
            {
                frame.busyCursors();
            }

            // iterate through the tree elements to create images for each unique
            // Acquisition record

            for (Enumeration patientsEnum = tree.children(); patientsEnum.hasMoreElements(); )
            {
                // Patient details are printed once per patient, and only when the patient has at
                // least one studies child.
                boolean first = true;
                DefaultMutableTreeNode patientsNode = (DefaultMutableTreeNode) patientsEnum.nextElement();
                // These two letters make the clash suffix, starting at "aa". They are shared by
                // every group under this patient, so the suffix keeps advancing across that
                // patient's series, and it restarts at "aa" for the next patient.
                char[] cands = new char[]{'a', 'a'}; // independent name suffix counter for each patients node
                for (Enumeration studiesEnum = patientsNode.children();
                     studiesEnum.hasMoreElements();
                    )
                {
                    if (first)
                    {
                        printFileInfo(out, (Patient) patientsNode.getUserObject(), printErrors || !countOnly);
                        first = false;
                    }
                    // get the Studies node
                    final DefaultMutableTreeNode studiesNode = (DefaultMutableTreeNode) studiesEnum.nextElement();

                    // enumerate over the series nodes looking for images
                    Enumeration seriesEnum = studiesNode.children();
                    TimePointSplit seriesSplit = split;

                    // With SEPARATE, each series node is converted on its own and split by time
                    // point. Otherwise, all selected images of every series under this studies
                    // node are merged into one group and one image.
                    if (split == TimePointSplit.SEPARATE)
                    {
                        // run the loop over the series nodes here
                        List<DefaultMutableTreeNode> seriesNodes = new LinkedList<DefaultMutableTreeNode>();
                        while (seriesEnum.hasMoreElements())
                        {
                            DefaultMutableTreeNode seriesNode = (DefaultMutableTreeNode) seriesEnum.nextElement();
                            // The list is reused, so it is cleared first and then holds only the
                            // current series. As a result, printSeriesInfo reports a single
                            // acquisition record.
                            seriesNodes.clear();
                            seriesNodes.add(seriesNode);
                            List<DefaultMutableTreeNode> seriesImagesNodes = selectChildren(seriesNode, selected);
                            // numImages is passed in so that progress messages show the running
                            // total across all groups, not just this group's count.
                            int numCreated = convertGroup(seriesImagesNodes, outClass, seriesSplit, overwrite,
                                    readPixels, printInfo, printErrors, outputDir, outFiles,
                                    frame, out, err, worker, showProgress,
                                    countOnly, tree, patientsNode, studiesNode,
                                    seriesNodes, cands, numImages);
                            numImages += numCreated;
                        }
                    }
                    else // regroup the series into a new node to be converted
                    {
                        List<DefaultMutableTreeNode> seriesNodes = new LinkedList<DefaultMutableTreeNode>();
                        List<DefaultMutableTreeNode> seriesImagesNodes = new LinkedList<DefaultMutableTreeNode>();
                        while (seriesEnum.hasMoreElements())
                        {
                            DefaultMutableTreeNode seriesNode = (DefaultMutableTreeNode) seriesEnum.nextElement();
                            seriesNodes.add(seriesNode);
                            seriesImagesNodes.addAll(selectChildren(seriesNode, selected));
                        }
                        // A studies node with no selected images is skipped. In the SEPARATE
                        // branch, convertGroup returns 0 for an empty list instead.
                        if (seriesImagesNodes.size() <= 0) continue; // no images
                        int numCreated = convertGroup(seriesImagesNodes, outClass, seriesSplit, overwrite,
                                readPixels, printInfo, printErrors, outputDir, outFiles,
                                frame, out, err, worker, showProgress,
                                countOnly, tree, patientsNode, studiesNode,
                                seriesNodes, cands, numImages);
                        numImages += numCreated;
                    }
                }
            }// end iterating over patients nodes
        }
        finally
        {
            // return the cursor to the ready one (whatever happens)
            if (frame != null)
            {
                frame.readyCursors();
            }
        }

        return numImages;

    } // end of convertNodes(DefaultMutableTreeNode tree ...)


    /**
     * Converts a group of image nodes to one image, or splits them up into one 3D image per time point,
     * depending on the value of the split parameter.
     *
     * @return the number of images created.
     */
    private static int convertGroup(final List<DefaultMutableTreeNode> seriesImagesNodes,
                                    final Class<? extends WritableImage> outClass, final TimePointSplit seriesSplit, final ImageOverwriteBehaviour overwrite,
                                    final boolean readPixels, final boolean printInfo, final boolean printErrors,
                                    final File outputDir, final ReadableImage[] outFiles,
                                    final ImageOrganiserFrame frame, final PrintStream out,
                                    final PrintStream err, final MonitorWorker worker,
                                    final boolean showProgress,
                                    final boolean dryRun,
                                    final DefaultMutableTreeNode tree,
                                    final DefaultMutableTreeNode patientsNode, final DefaultMutableTreeNode studiesNode,
                                    final List<DefaultMutableTreeNode> seriesNodes, final char[] cands, final int numImages)
            throws CancelledException
    {
        String imageLabel = null;
        boolean firstAR = true;
        TimePointSplit split = seriesSplit;
        int numImagesCreated = 0;

        if (seriesImagesNodes.size() > 0)
        {
            // get all float times
            Float[] times = collectFloatTimes(seriesImagesNodes);
            Integer[] timeIndices = collectIntegerTimes(seriesImagesNodes);
            // A null array means some entry lacked that kind of time. With fewer than two distinct
            // float times and fewer than two distinct integer indices, the group is written as one
            // 3D image even if SEPARATE or FOUR_D was requested.
            if ((times == null || times.length < 2) &&
                    (timeIndices == null || timeIndices.length < 2))
            {
                // only one time point, so we can treat it the same as a 3D image
                split = TimePointSplit.THREE_D;
            }

            imageLabel = getImageName(seriesNodes, readPixels);
            // A suffix is added only when the series have children and their label belongs to more
            // than one series in the whole tree. A label used by this series alone is kept as it
            // is.
            if (countChildren(seriesNodes) > 0 && !isUniqueName(tree, imageLabel, readPixels))
            {  // image name isn't unique within the tree, so need to add a suffix to avoid clashes
                String suffixedLabel = imageLabel + "_" + cands[0] + cands[1];
                // The suffix advances until no image of outClass exists under that name. The
                // sequence runs "aa", "ab" … "az", then "ba". cands is not advanced after a name
                // is taken; the next clashing group moves past it only once an image exists under
                // that name. When outputDir is null, new File(null, name) is just the name, so the
                // check is made against the working directory.
                while (ImageUtils.imageExists(new File(outputDir, suffixedLabel).toString(), outClass))
                {
                    if (cands[1] == 'z')
                    {
                        cands[0] += 1;
                        cands[1] = 'a';
                    }
                    else
                        cands[1] += 1;
                    suffixedLabel = imageLabel + "_" + cands[0] + cands[1];
                }
                imageLabel = suffixedLabel;
            }
            switch (split)
            {
                case THREE_D:
                case FOUR_D:
                    // first find the files of interest
                    final ImageFileNode[] imageFiles = selectFilesByInteger(seriesImagesNodes, (Integer) null);
                    if (imageFiles.length <= 0) break;
                    // firstAR is reset on every call, so the series line is printed once per
                    // convertGroup call.
                    if (firstAR)
                    {  // print the AR # only once (in case of separate series)
                        printSeriesInfo(out, (SeriesNodeInfo) studiesNode.getUserObject(), seriesNodes,
                                printErrors || !dryRun);
                        firstAR = false;
                    }
                    try
                    {
                        // Cancellation is checked before each write, so a cancel stops the run
                        // before another file is read.
                        if (worker != null)
                        {
                            worker.checkCancelled();
                        }

                        writeImage(imageFiles, split, overwrite, readPixels, printInfo, err, worker, outputDir, imageLabel, outClass, outFiles, dryRun);
                        numImagesCreated++;
                        if (worker != null)
                        {
                            // When an indeterminate monitor has been set (as convertTreeToImage
                            // does), no count is passed. Otherwise the running total across all
                            // groups is reported, for example 3 earlier plus 2 here gives "Created
                            // 5 images".
                            if (worker.indeterminateMonitor != null)
                            {
                                worker.checkCancelled();
                            }
                            else
                            {
                                worker.checkCancelled("Created " + Integer.toString(numImagesCreated + numImages) + " images",
                                        Integer.valueOf(numImagesCreated + numImages));
                            }
                        }
                        if (frame != null && !dryRun)
                        {
                            frame.showStatus("created " + imageLabel);
                        }
                    }
                    catch (ImportException importException)
                    {
                        // something went wrong: report it and continue
                        String message = importException.getMessage();
                        // A failed image is reported and skipped. It is not counted, so the
                        // returned total counts only successful images.
                        if (err != null)
                        {
                            synchronized (err)
                            {
                                err.println("Converter: ERROR: for file " + imageFiles[0].getFile().toString() +
                                        ": " + message + ".");
                            }
                        }
                        if (frame != null)
                        {
                            frame.showStatus(message);
                            // confirmation dialog
                            Object[] options = new Object[]{"OK", "Cancel conversion"};
                            Beep.boop();
                            // Choosing "Cancel conversion" ends the whole conversion through
                            // CancelledException. Closing the dialog has the same effect as "OK":
                            // the next image is attempted.
                            switch (JOptionPane.showOptionDialog(frame,
                                    "Error: " + message + ".",
                                    "Conversion Error",
                                    JOptionPane.OK_CANCEL_OPTION,
                                    JOptionPane.ERROR_MESSAGE,
                                    (Icon) null, options, options[0]))
                            {
                                case 0: // OK
                                    break;
                                case 1: // Cancel
                                    throw new CancelledException("image conversion cancelled");
                                default: // dialog closed
                                    break;
                            }
                        }
                    }
                    break;

                case SEPARATE:
                    ImageFileNode[][] separateImageFiles = (ImageFileNode[][]) null;
                    int s = 0;
                    // Integer indices are used when float times are missing or there is only one.
                    // This branch is reached only when the chosen array has at least two entries;
                    // otherwise the split would already have been changed to THREE_D.
                    if (times == null || times.length <= 1)
                    {
                        separateImageFiles = new ImageFileNode[timeIndices.length][];
                        for (Integer timeIndex : timeIndices)
                        {
                            separateImageFiles[s++] = selectFilesByInteger(seriesImagesNodes, timeIndex);
                        }
                    }
                    else
                    {
                        separateImageFiles = new ImageFileNode[times.length][];
                        for (Float time : times)
                        {
                            separateImageFiles[s++] = selectFilesByFloat(seriesImagesNodes, time);
                        }
                    }

                    if (firstAR)
                    {  // print the AR # only once (in case of separate series)
                        printSeriesInfo(out, (SeriesNodeInfo) studiesNode.getUserObject(), seriesNodes,
                                printErrors || !dryRun);
                        firstAR = false;
                    }
                    for (int j = 0; j < separateImageFiles.length; j++)
                    {
                        // Every time value was read from one of these nodes, so each selection
                        // holds at least one file and element [0] exists. The label of that first
                        // file gives the name suffix for the time point.
                        final String separateImageLabel = imageLabel + "_" + separateImageFiles[j][0].getLabel();
                        try
                        {
                            // Each time point is written as its own 3D image.
                            writeImage(separateImageFiles[j], TimePointSplit.THREE_D, overwrite, readPixels, printInfo, err, worker, outputDir, separateImageLabel, outClass, outFiles, dryRun);
                            numImagesCreated++;
                            if (worker != null)
                            {
                                // Progress is always reported with a count here.
                                // convertTreeToImage never reaches SEPARATE, because it changes
                                // that split to THREE_D.
                                worker.checkCancelled("Created " + Integer.toString(numImagesCreated + numImages) + " images",
                                        Integer.valueOf(numImagesCreated + numImages));
                            }
                            if (frame != null && !dryRun)
                            {
                                frame.showStatus("created " + separateImageLabel);
                            }
                        }
                        catch (ImportException importException)
                        {
                            // something went wrong: report it and continue
                            String message = importException.getMessage();
                            if (err != null)
                            {
                                synchronized (err)
                                {
                                    err.println("Converter: ERROR: for file " +
                                            separateImageFiles[j][0].getFile().toString() +
                                            ": " + message + ".");
                                }
                            }
                            if (frame != null)
                            {
                                frame.showStatus(message);
                                // confirmation dialog
                                Beep.boop();
                                Object[] options = new Object[]{"OK", "Cancel conversion"};
                                switch (JOptionPane.showOptionDialog(frame,
                                        "Error: " + message + ".",
                                        "Conversion Error",
                                        JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.ERROR_MESSAGE,
                                        (Icon) null, options, options[0]))
                                {
                                    case 0: // OK
                                        break;
                                    case 1: // Cancel
                                        throw new CancelledException("image conversion cancelled");
                                    default: // dialog closed
                                        break;
                                }
                            }
                        }
                    }
                    break;

                default:
                    // This is reached only for a TimePointSplit value not handled above.
                    throw new InternalError("unknown time point split type: " + split);

            } // end switch (split)
        } // end if (seriesImagesNodes.size() > 0)

        return numImagesCreated;

    }

    /**
     * Counts the total number of child nodes in a List of DefaultMutableTreeNode's.
     */
    private static int countChildren(List<DefaultMutableTreeNode> treeNodes)
    {
        int numChildren = 0;
        for (DefaultMutableTreeNode treeNode : treeNodes)
        {
            numChildren += treeNode.getChildCount();
        }

        return numChildren;
    }


    /**
     * Collects all float times from a list of tree nodes.
     *
     * @return an array of all the distinct float times in ascending order, or null if any float times are missing
     *         or the list is empty.
     */
    private static Float[] collectFloatTimes(List<DefaultMutableTreeNode> nodes)
    {
        if (nodes.size() == 0) return (Float[]) null; // catch trivial case

        // collect all possible times in the series
        Set<Float> foundTimes = new TreeSet<Float>();
        Float foundTimeFloat = null;
        for (DefaultMutableTreeNode node : nodes)
        {
            ImageFileNode imageFileNode = (ImageFileNode) node.getUserObject();
            int numCols = imageFileNode.getNumCols();
            int numRows = imageFileNode.getNumRows();
            // Each node holds numCols × numRows time entries; for example, 2 × 3 gives 6 entries
            // to check.
            int numTimes = numCols * numRows;
            for (int a = 0; a < numTimes; a++)
            {
                foundTimeFloat = imageFileNode.getTimeFloat(a);
                if (foundTimeFloat == null)
                    return (Float[]) null;  // bail out - can't do anything reasonable if a time is missing
                // The TreeSet drops duplicates and keeps the times in ascending order. Float
                // comparison treats 0.0 and -0.0 as distinct times.
                foundTimes.add(foundTimeFloat);
            }
        }

        // make and return the resulting array of found times
        return foundTimes.toArray(new Float[foundTimes.size()]);
    }


    /**
     * Collects all integer time indices from a list of tree nodes.
     *
     * @return an array of all the distinct indices in the order found, or null if any indices are missing
     *         or the list is empty.
     */
    private static Integer[] collectIntegerTimes(List<DefaultMutableTreeNode> nodes)
    {
        if (nodes.size() == 0) return (Integer[]) null; // catch trivial case

        // collect all possible indices in the series
        List<Integer> foundIndices = new LinkedList<Integer>();
        Integer foundIndex = null;
        for (DefaultMutableTreeNode node : nodes)
        {
            ImageFileNode imageFileNode = (ImageFileNode) node.getUserObject();
            int numCols = imageFileNode.getNumCols();
            int numRows = imageFileNode.getNumRows();
            int numIndices = numCols * numRows;
            for (int a = 0; a < numIndices; a++)
            {
                foundIndex = imageFileNode.getTimeInteger(a);
                if (foundIndex == null)
                    return (Integer[]) null;  // bail out - can't do anything reasonable if an index is missing
                // The order of first appearance is kept, and duplicates are dropped. The contains
                // check is a linear scan, so the cost grows with the square of the number of
                // distinct indices.
                if (!foundIndices.contains(foundIndex))
                    foundIndices.add(foundIndex);
            }
        }

        // make and return the resulting array of found indices
        return foundIndices.toArray(new Integer[foundIndices.size()]);
    }


    /**
     * Selects all the ImageFileNode user objects for a list of nodes, that match a given integer index.
     *
     * @param nodes the list of nodes to search for the given times
     * @param index the index to match. If it is null, all nodes are selected.
     * @return the matching nodes as an array of ImageFileNode's.
     */
    private static ImageFileNode[] selectFilesByInteger(List<DefaultMutableTreeNode> nodes, Integer index)
    {
        // find all the images that match the given index
        List<ImageFileNode> matchingNodes = new LinkedList<ImageFileNode>();
        for (DefaultMutableTreeNode node : nodes)
        {
            ImageFileNode imageFileNode = (ImageFileNode) node.getUserObject();
            int numCols = imageFileNode.getNumCols();
            int numRows = imageFileNode.getNumRows();
            int numIndices = numCols * numRows;
            for (int a = 0; a < numIndices; a++)
            {
                Integer foundIndex = imageFileNode.getTimeInteger(a);
                // Each file node is added once, however many of its entries match. When index is
                // non-null, this is called only after collectIntegerTimes found every index
                // present, so foundIndex is not null here.
                if ((index == null || foundIndex.equals(index)) && !matchingNodes.contains(imageFileNode))
                {
                    matchingNodes.add(imageFileNode);
                }
            }
        }

        return matchingNodes.toArray(new ImageFileNode[matchingNodes.size()]);

    }


    /**
     * Selects all the ImageFileNode user objects for a list of nodes, that match a given float time.
     *
     * @param nodes the list of nodes to search for the given times
     * @param time  the time to match. If it is null, all nodes are selected.
     * @return the matching nodes as an array of ImageFileNode's.
     */
    private static ImageFileNode[] selectFilesByFloat(List<DefaultMutableTreeNode> nodes, Float time)
    {
        // find all the images that match the given time
        List<ImageFileNode> matchingNodes = new LinkedList<ImageFileNode>();
        Float foundTimeFloat = null;
        for (DefaultMutableTreeNode node : nodes)
        {
            ImageFileNode imageFileNode = (ImageFileNode) node.getUserObject();
            int numCols = imageFileNode.getNumCols();
            int numRows = imageFileNode.getNumRows();
            int numTimes = numCols * numRows;
            for (int i = 0; i < numTimes; i++)
            {
                foundTimeFloat = imageFileNode.getTimeFloat(i);
                // As with integer indices, each node is added once. A non-null time is passed only
                // after collectFloatTimes found every time present.
                if ((time == null || foundTimeFloat.equals(time)) && !matchingNodes.contains(imageFileNode))
                {
                    matchingNodes.add(imageFileNode);
                }
            }
        }

        return matchingNodes.toArray(new ImageFileNode[matchingNodes.size()]);
    }


    /**
     * Selects the children from a given node.
     *
     * @param treeNode a given tree node with children
     * @param selected selected tree nodes from which selected children must be extracted (who's parents are the same as
     *                 node) or
     *                 null if all children must be selected.
     * @return a list of (selected) children from the node.
     */
    private static List<DefaultMutableTreeNode> selectChildren(DefaultMutableTreeNode treeNode, TreePath[] selected)
    {
        List<DefaultMutableTreeNode> seriesImagesNodes = new LinkedList<DefaultMutableTreeNode>();

        if (selected == null)
        { // add all children
            int numChildren = treeNode.getChildCount();
            for (int a = 0; a < numChildren; a++)
            {
                seriesImagesNodes.add((DefaultMutableTreeNode) treeNode.getChildAt(a));
            }
        }
        else // this is the AcquisitionRecord of the parent node
        { // add only the selected children
            // With a selection, the node's user object must be an AcquisitionRecord. Each selected
            // path must have at least two elements so that it has a parent path.
            AcquisitionRecord parentAR = (AcquisitionRecord) treeNode.getUserObject();
            for (int b = 0; b < selected.length; b++)
            {
                DefaultMutableTreeNode seriesParent = (DefaultMutableTreeNode) selected[b].getParentPath().getLastPathComponent();
                Object acquisitionRecord = seriesParent.getUserObject();
                if (acquisitionRecord instanceof AcquisitionRecord)
                {
                    AcquisitionRecord selectedAR = (AcquisitionRecord) acquisitionRecord;
                    // Records are matched by compareTo, not identity, so a selected image under an
                    // equal record in another node also counts as a child here.
                    if (selectedAR.compareTo(parentAR) == 0)
                    {
                        seriesImagesNodes.add((DefaultMutableTreeNode) selected[b].getLastPathComponent());
                    }
                }
            }
        }

        return seriesImagesNodes;
    } // end of selectChildren() method


    /**
     * Writes an image to file OR create an in-memory image.
     *
     * @param imageFiles       a list of files, one for each of the slices in the Z-direction
     * @param split            the style of splitting time
     * @param overWrite        the behaviour if the output image already exists
     * @param readPixels       if true, pixel data will be read.
     * @param verbose          if true, sends information about the written image to the PrintStream err (if not null).
     * @param err              a PrintStream to print to. e.g. System.err
     * @param worker           MonitorWorker instance to allow monitoring/cancelling. May be null.
     * @param outputDir        the output directory to receive the files
     * @param imageLabel       the image label
     * @param outClass         the (WritableImage) Class to create
     * @param outputImage      if not null, an in-memory image is created rather than a file
     * @param computeOnly      if true, no real work is done
     * @throws ImportException if a problem is encountered during an import or write operation.
     */
    private static void writeImage(final ImageFileNode[] imageFiles,
                                   final TimePointSplit split,
                                   final ImageOverwriteBehaviour overWrite,
                                   final boolean readPixels,
                                   final boolean verbose,
                                   final PrintStream err,
                                   final MonitorWorker worker,
                                   final File outputDir,
                                   final String imageLabel,
                                   final Class<? extends WritableImage> outClass,
                                   final ReadableImage[] outputImage,
                                   final boolean computeOnly)
            throws ImportException
    {
        // An empty file list writes nothing and leaves outputImage unchanged.
        if (imageFiles.length <= 0) return; // nothing to do

        if (outputImage != null)
        {
            // The result is cleared first, so a failed read or write leaves null for
            // convertTreeToImage to return.
            outputImage[0] = null; // make sure output image is empty
        }

        try
        {

            // read the images from disk
            if (computeOnly)
            {
                // do nothing - we are just counting images to create
            }
            else
            {
                File[] files = new File[imageFiles.length];
                for (int a = 0; a < files.length; a++)
                {
                    files[a] = imageFiles[a].getFile();
                }
                List<ImportedImage> importedImages = ImportedImage.readFiles(files, split, readPixels, worker);

                // make sure we've got only one image
                if (importedImages.size() != 1)
                {
                    // The assignment inside the assert runs only when assertions are enabled, so
                    // the file list is printed only then. With assertions off, the run continues
                    // and the first image of the list is used.
                    boolean debug = false;
                    assert debug = true;
                    if (debug)
                    {
                        for (ImageFileNode imageFile : imageFiles)
                        {
                            System.err.println("file: " + imageFile.getFile());
                        }
                    }
                    // else just assume we have one object anyway
                    assert false : "for files listed above, resulting list of ImportedImages has unexpected length " +
                            importedImages.size() + " (expected just 1). Split type is " + split + "." + Platform.NEW_LINE +
                            "The most likely cause is mixed image matrix sizes within a series." + Platform.NEW_LINE +
                            "If you are converting DICOM images using a DICOMDIR file, try instead reading the folder containing the DICOM files.";
                }

                if (outputImage == null)
                {  // save the image to a file
                    String imageName = new File(outputDir, imageLabel).getPath();

                    // check whether it exists
                    if (ImageUtils.imageExists(imageName, outClass))
                    {
                        // A DO_NOT_OVERWRITE clash is raised as an ImportException. convertGroup
                        // reports it and moves on to the next image.
                        switch (overWrite)
                        {
                            case DO_NOT_OVERWRITE:
                                throw new ImportException("image " + imageName + " already exists");

                            case OVERWRITE:
                                // The existing image is deleted before the new one is written, so
                                // a failed write leaves neither image.
                                ImageUtils.deleteImage(imageName, outClass);
                                break;

                            case CREATE_COPY_FILENAME:
                                // The copy name comes from makeCopyFilename, for example "scan"
                                // becomes "scan_copy_1".
                                imageName = makeCopyFilename(imageName, outClass);
                                break;

                            default:
                                assert false : "unimplemented ImageOverwriteBehaviour: " + overWrite; // should never get here
                        }
                    }

                    // create and write the new image
                    ImportedImage importedImage = importedImages.get(0);
                    ImageWriter.write(importedImage, imageName, outClass, false);
                    if (verbose)
                    {
                        // Information is printed before close, because printInfo reads from the
                        // imported image.
                        importedImage.printInfo(imageName, err);
                    }
                    importedImage.close();
                }
                else
                {  // just return the in-memory image
                    // The in-memory image is not closed here; the caller that receives it owns it.
                    outputImage[0] = importedImages.get(0); // return the in-memory image
                }

            }// end of writing an image from the read data

        }
        catch (FileNotFoundException e)
        {
            // Read and write failures are all turned into ImportException, so convertGroup's
            // per-image handler reports them and continues.
            throw new ImportException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new ImportException(e.getMessage(), e);
        }
        catch (InvalidImageException e)
        {
            throw new ImportException(e.getMessage(), e);
        }

    }  // end of writeImage(...)


    /**
     * A helper method to print info about a patient to out, if print is true.
     */
    private static void printFileInfo(PrintStream out, Patient pat, boolean print)
    {
        if (print && out != null)
        {
            // Locking the stream keeps each patient line whole when several conversions share it.
            synchronized (out)
            {
                out.println(pat.toString());
            }
        }
    }


    /**
     * A helper method to print info about a selected series to out, if print is true.
     */
    private static void printSeriesInfo(PrintStream out, SeriesNodeInfo seriesNodeInfo,
                                        List<DefaultMutableTreeNode> seriesNodes, boolean print)
    {
        if (print && out != null)
        { // report the series being converted to the output window
            synchronized (out)
            {
                AcquisitionRecord firstAR, lastAR;
                // seriesNodes must be non-empty and hold AcquisitionRecord user objects. A merged
                // group is shown as a first -- last range.
                if (seriesNodes.size() == 1)
                {
                    firstAR = (AcquisitionRecord) seriesNodes.get(0).getUserObject();
                    out.println(" " + seriesNodeInfo.toString() + " " + firstAR.toString());
                }
                else
                {
                    firstAR = (AcquisitionRecord) seriesNodes.get(0).getUserObject();
                    lastAR = (AcquisitionRecord) seriesNodes.get(seriesNodes.size() - 1).getUserObject();
                    out.println(" " + seriesNodeInfo.toString() +
                            " " + firstAR.toString() + " -- " + lastAR.toString());
                }
            }
        }
    }


    /**
     * Checks whether a name is not unique within a branch of a tree.
     *
     * @param parentNode the parent node to start the search from.
     * @param name       the name to search for.
     * @param readPixels passed on to the label source of each node.
     * @return false if the name is not unique, true otherwise.
     */
    private static boolean isUniqueName(DefaultMutableTreeNode parentNode, String name, boolean readPixels)
    {
        int matches = 0;

        // enumerate over the series looking for images
        for (Enumeration ePatients = parentNode.children(); ePatients.hasMoreElements(); )
        {
            DefaultMutableTreeNode patientsNode = (DefaultMutableTreeNode) ePatients.nextElement();
            for (Enumeration eStudies = patientsNode.children();
                 eStudies.hasMoreElements();
                )
            {
                DefaultMutableTreeNode studiesNode = (DefaultMutableTreeNode) eStudies.nextElement();
                for (Enumeration eSeries = studiesNode.children();
                     eSeries.hasMoreElements();
                    )
                {
                    DefaultMutableTreeNode seriesNode = (DefaultMutableTreeNode) eSeries.nextElement();
                    List<DefaultMutableTreeNode> seriesImagesNodes = new LinkedList<DefaultMutableTreeNode>();
                    seriesImagesNodes.add(seriesNode);

                    // Only series nodes three levels down are compared, and names are compared
                    // case-sensitively. The group's own series always matches once, so false is
                    // returned only on a second match.
                    if (getImageName(seriesImagesNodes, readPixels).equals(name)) // check if the names match
                        if (++matches > 1)
                            return false;
                }
            }
        }

        return true;
    }


    /**
     * Gets the image name from the first of a list of tree nodes.
     *
     * @return a sensible name for the image, based on the contents of the tree
     */
    private static String getImageName(List<DefaultMutableTreeNode> imageNodes, boolean readPixels)
    {
        // Only the first node gives the name. The list must be non-empty, and its first user
        // object must be an ImageLabelSource.
        ImageLabelSource firstTreeNode = (ImageLabelSource) imageNodes.get(0).getUserObject();
        return firstTreeNode.getLabel(readPixels);
    }


    /**
     * Makes a filename for a copy of the contents of a given file.
     * <p>
     * This is just the given filename, but with "_copy_" and a number at the end
     * to make it unique.
     *
     * @param origFilename the original filename for the file to be copied.
     * @param outClass     the Class of the eventual WritableImage to be created.
     * @return a new filename for the copied file.
     */
    private static String makeCopyFilename(String origFilename, final Class<? extends WritableImage> outClass)
    {
        int suffix = 1;
        String suffixedFilename;

        do
        {
            // Numbering starts at 1 and increases until no image of outClass exists under that
            // name, for example "scan_copy_1", then "scan_copy_2".
            suffixedFilename = origFilename + "_copy_" + Integer.toString(suffix);
            suffix += 1;
        }
        while (ImageUtils.imageExists(suffixedFilename, outClass));

        return suffixedFilename;
    }


} // end of ImageImporter abstract class
