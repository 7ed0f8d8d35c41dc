/*
 * Holds what a registration run produces: the warped input images, the registration target image
 * and, when present, the transforms and final template images. All five fields are final and set
 * once by one of three constructors. The public two-argument constructor leaves the optional
 * fields null. The package-private constructors also store the transforms and the final templates.
 */
package com.velsavia.apps.brainfu;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;

/**
 * Contains output images from the registration process.
 */
public class BrainFUOutputs
{
    /**
     * The warped input images.
     */
    public final WritableImage[][] warpedImages;

    /**
     * The registration target image.
     */
    public final ReadableImage templateImage;

    /**
     * The registration transforms, or null.
     */
    public final AffineTransform3D[] transforms;

    /**
     * The final template image, or null.
     */
    public final WritableImage outputTemplate;

    /**
     * The final template images, or null.
     */
    public final WritableImage[] outputTemplates;

    public BrainFUOutputs(WritableImage[][] warpedImages, ReadableImage templateImage)
    {
        this.warpedImages = warpedImages;
        this.templateImage = templateImage;
        this.transforms = null;
        this.outputTemplate = null;
        this.outputTemplates = null;
    }


    /**
     * Wraps the single template into a one-element outputTemplates array and leaves outputTemplate
     * null, so readers of an instance built this way find the template at outputTemplates[0].
     */
    BrainFUOutputs(WritableImage[][] warpedImages,
                   ReadableImage templateImage,
                   AffineTransform3D[] transforms,
                   WritableImage outputTemplate)
    {
        this.warpedImages = warpedImages;
        this.templateImage = templateImage;
        this.transforms = transforms;
        this.outputTemplate = null;
        this.outputTemplates = new WritableImage[]{outputTemplate};
    }


    /**
     * Stores every argument as given, so both the single template and the template array can be
     * set, and either may be null.
     */
    BrainFUOutputs(WritableImage[][] warpedImages,
                   ReadableImage templateImage,
                   AffineTransform3D[] transforms,
                   WritableImage outputTemplate,
                   WritableImage[] outputTemplates)
    {
        this.warpedImages = warpedImages;
        this.templateImage = templateImage;
        this.transforms = transforms;
        this.outputTemplate = outputTemplate;
        this.outputTemplates = outputTemplates;
    }
}
