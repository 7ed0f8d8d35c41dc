package com.velsavia.apps.register;

import com.velsavia.multisliceimage.ImageName;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A JFileChooser for the transformation files - i.e. .rtp files.
 */
class TransformFileChooser extends JFileChooser
{
    /**
     * Constructor, with an optional image name.
     */
    public TransformFileChooser(String imageName)
    {
        // Browsing starts in the current working directory.
        super(new File(System.getProperty("user.dir")));
        this.setDialogTitle("Load Transform file");
        this.setApproveButtonText("Load");
        TransformFileFilter filter = new TransformFileFilter();
        // If an image name is given, the file of that name with the rtp extension is preselected.
        if (imageName != null)
        {
            this.selectFileNamed(imageName);
        }
        this.addChoosableFileFilter(filter);
    }

    /**
     * Convenience method: selects the transform file that has the same name as the image.
     *
     * @param imageName the name of the image.
     */
    public void selectFileNamed(String imageName)
    {
        this.setSelectedFile(
            new File(ImageName.addExtension(imageName, TransformFileFilter.EXTENSION)));
    } // selectFileNamed
}
