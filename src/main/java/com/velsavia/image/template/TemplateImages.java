package com.velsavia.image.template;

import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Provides access to template images supplied with this package.
 * <p>
 * The images are read as entries from the jar files on the class path.
 * </p>
 */

public abstract class TemplateImages {
    /**
     * The resource name of the MS PD image.
     */
    public static final String MS_PD_TEMPLATE = "MSPD";

    /**
     * The resource name of the MS lesion probability image.
     */
    private static final String MS_PROB_TEMPLATE = "MSProb";

    /**
     * The resource name of the MS correlation image.
     */
    private static final String MS_CORREL_TEMPLATE = "MSCorrel";

    /**
     * The resource name of the T1-weighted 3D template image.
     */
    private static final String T1_TEMPLATE = "T1";

    /**
     * The resource name of the T2-weighted 3D template image.
     */
    private static final String T2_TEMPLATE = "T2";

    /**
     * The resource name of the proton-density 3D template image.
     */
    private static final String PD_TEMPLATE = "PD";

    /**
     * The resource name of the grey matter 3D template image.
     */
    private static final String GREY_MATTER_TEMPLATE = "grey";

    /**
     * The resource name of the white matter 3D template image.
     */
    private static final String WHITE_MATTER_TEMPLATE = "white";

    /**
     * The resource name of the Cerebrospinal fluid 3D template image.
     */
    private static final String CSF_TEMPLATE = "csf";

    /**
     * The resource name of the lateral ventricle 3D template image.
     */
    private static final String LV_TEMPLATE = "lv";

    /**
     * The resource name of the lesion 3D template image.
     */
    private static final String LESION_TEMPLATE = "lesion";


    /**
     * The resource name of the ICC mesh file.
     */
    private static final String ICC_MESH_FILE = "ICCMesh.wrl";

    /**
     * Cannot be instantiated.
     */
    private TemplateImages() {

    }// end of TemplateImages constructor


    /**
     * Get the MS PD image as a UNC image.
     *
     * @param arrangeForViewing if <code>true</code> then the slice order of the image will be reversed.
     * @return a UNC image containing the template.
     * @throws IOException if there was problem reading the image.
     */
    public static WritableImage getMSPD(boolean arrangeForViewing) throws IOException {
        return TemplateImages.loadTemplate(MS_PD_TEMPLATE, arrangeForViewing);
    }


    /**
     * Get the MS lesion probability image as a UNC image.
     *
     * @param arrangeForViewing if <code>true</code> then the slice order of the image will be reversed.
     * @return a UNC image containing the template.
     * @throws IOException if there was problem reading the image.
     */
    public static WritableImage getMSProb(boolean arrangeForViewing) throws IOException {
        return TemplateImages.loadTemplate(MS_PROB_TEMPLATE, arrangeForViewing);
    }


    /**
     * Get the MS correlation image as a UNC image.
     *
     * @param arrangeForViewing if <code>true</code> then the slice order of the image will be reversed.
     * @return a UNC image containing the template.
     * @throws IOException if there was problem reading the image.
     */
    public static WritableImage getMSCorrel(boolean arrangeForViewing) throws IOException {
        return TemplateImages.loadTemplate(MS_CORREL_TEMPLATE, arrangeForViewing);
    }


    /**
     * Get a 3D template image of given weighting as a UNC image.
     *
     * @param weighting the weighting of the desired image.
     * @return a UNC image containing the template.
     * @throws IOException if there was problem reading the image.
     */
    public static WritableImage getTemplate(Weighting weighting) throws IOException {
        // Only T1 and T2 are matched explicitly; every other weighting loads the PD template.
        switch (weighting) {
            case T1:
                return TemplateImages.loadTemplate(T1_TEMPLATE, false);

            case T2:
                return TemplateImages.loadTemplate(T2_TEMPLATE, false);

            default:
                return TemplateImages.loadTemplate(PD_TEMPLATE, false);
        }

    }// end of getTemplate()


    /**
     * Get the grey-matter fuzzy classification 3D template image as a UNC image.
     *
     * @return a UNC image containing the grey matter fuzzy classification template.
     * @throws IOException if there was problem reading the image.
     */
    public static WritableImage getGreyMatterTemplate() throws IOException {
        return TemplateImages.loadTemplate(GREY_MATTER_TEMPLATE, false);
    }// end of getGreyMatterTemplate()


    /**
     * Get the white-matter fuzzy classification 3D template image as a UNC image.
     *
     * @return a UNC image containing the white matter fuzzy classification template.
     * @throws IOException if there was problem reading the image.
     */
    public static WritableImage getWhiteMatterTemplate() throws IOException {
        return TemplateImages.loadTemplate(WHITE_MATTER_TEMPLATE, false);
    }


    /**
     * Get the Cerebrospinal Fluid fuzzy classification 3D template image as a UNC image.
     *
     * @return a UNC image containing the CSF fuzzy classification template.
     * @throws IOException if there was problem reading the image.
     */
    public static WritableImage getCsfTemplate() throws IOException {
        return TemplateImages.loadTemplate(CSF_TEMPLATE, false);
    }// end of getCsfTemplate()


    /**
     * Get the lateral ventricle fuzzy classification 3D template image as a UNC image.
     *
     * @return a UNC image containing the lateral ventricle template.
     * @throws IOException if there was problem reading the image.
     */
    public static WritableImage getLvTemplate() throws IOException {
        return TemplateImages.loadTemplate(LV_TEMPLATE, false);
    }// end of getLvTemplate()


    /**
     * Get the Lesion fuzzy classification template image as a UNC image.
     *
     * @return a UNC image containing the Lesion fuzzy classification template.
     * @throws IOException if there was problem reading the image.
     */
    public static WritableImage getLesionTemplate() throws IOException {
        return TemplateImages.loadTemplate(LESION_TEMPLATE, false);
    }// end of getLesionTemplate()


    /**
     * Load a template image given its resource name.
     *
     * @param name              the name of the template to load.
     * @param arrangeForViewing if <code>true</code> then the slice order of the image will be reversed.
     * @return the loaded template image.
     * @throws IOException if there was an error accessing the image resource.
     */
    private static WritableImage loadTemplate(String name, boolean arrangeForViewing)
            throws IOException {

        WritableImage image;

        // Only the jar files named in java.class.path are searched.
        String pathList = System.getProperties().getProperty("java.class.path");
        StringTokenizer st = new StringTokenizer(pathList, File.pathSeparator);

        // search the jar files on the class path for the resource
        image = null;
        // The search stops at the first jar that yields an image. When several jars hold the same
        // entry, class-path order decides which one is used.
        while (st.hasMoreTokens() && image == null) {
            String path = st.nextToken();
            // The suffix test uses Locale.US so that lower-casing does not depend on the default
            // locale. Directories and other class-path entries are skipped.
            if (path.toLowerCase(Locale.US).endsWith(".jar")) { // only search jar files
                // see if the resource is in this jar file
                File file = new File(path);
                // Class-path entries that do not exist are skipped silently.
                if (file.exists() == true) {
                    // Each jar is closed after it has been examined. A jar that cannot be opened
                    // throws IOException, which ends the whole search.
                    try (final JarFile jarFile = new JarFile(path)) {
                        // The entry is looked up by its bare name at the root of the jar, for
                        // example "MSPD".
                        ZipEntry zipEntry = jarFile.getEntry(name);
                        if (zipEntry != null) {
                            try (InputStream inputStream = jarFile.getInputStream(zipEntry)) {
                                image = UNCImage.newInstance(inputStream);
                                if (arrangeForViewing) {
                                    image = ImageUtils.getWritableImage(image);

                                    // reverse the slice order
                                    int nSlices = image.getNSlices();
                                    // Pairs are swapped from both ends. With nSlices = 5, slices 0
                                    // and 4 swap, then 1 and 3, and slice 2 stays in place. Both
                                    // slices are read before either is written.
                                    for (int slice = 0; slice < nSlices / 2; slice++) {
                                        Object pix1 = image.getSlice(slice);
                                        Object pix2 = image.getSlice(nSlices - 1 - slice);
                                        image.putSlice(pix1, nSlices - 1 - slice);
                                        image.putSlice(pix2, slice);
                                    }
                                } // end if
                            } catch (UNCException uncex) {
                                // Image-format errors are reported as IOException, carrying only
                                // the message of the original exception.
                                throw new IOException("error opening " + name + " template image: " + uncex.getMessage());
                            } catch (InvalidImageException iiex) {
                                throw new IOException("error reading " + name + " template image: " + iiex.getMessage());
                            }
                        } // end if
                    } // end of try-with-resources block
                } // end if
            } // end if
        } // end while()

        // This is also reached when the class path holds no jars at all.
        if (image == null) {
            throw new IOException("could not find " + name + " image in jar file");
        }

        return image;
    }// end of loadTemplate()


    /**
     * Returns an ICC mesh as a TessellatedSphere.
     *
     * @return the mesh as a TessellatedSphere.
     * @throws IOException if there was an error reading the mesh data.
     */
    public static TessellatedSphere getIccMesh() throws IOException {


        // This uses the same class-path jar search as loadTemplate, applied to the mesh entry.
        String pathList = System.getProperties().getProperty("java.class.path");
        StringTokenizer st = new StringTokenizer(pathList, File.pathSeparator);

        // search the jar files on the class path for the mesh resource
        TessellatedSphere mesh = null;
        while (st.hasMoreTokens() && mesh == null) {
            String path = st.nextToken();
            if (path.toLowerCase(Locale.US).endsWith(".jar")) { // only search jar files
                // see if the mesh is in this jar file
                File file = new File(path);
                if (file.exists() == true) {
                    try (final JarFile jarFile = new JarFile(path)) {
                        ZipEntry zipEntry = jarFile.getEntry(TemplateImages.ICC_MESH_FILE);
                        if (zipEntry != null) {
                            try (InputStream textureMeshInputStream = jarFile.getInputStream(zipEntry)) {
                                // If this returns null, the loop moves on to the next jar.
                                mesh = TessellatedSphere.getFromVRML(textureMeshInputStream);
                            }
                        } // end if
                    } // end of try-with-resources block
                } // end if
            } // end if
        } // end while()

        if (mesh == null) {
            throw new IOException("could not find ICC mesh in jar file");
        } // end if

        return mesh;
    }// end of getIccMesh()


}// end of TemplateImages class()
