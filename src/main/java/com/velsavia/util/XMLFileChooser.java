package com.velsavia.util;

import com.velsavia.multisliceimage.ImageName;

import java.io.File;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * This JFileChooser subclass is customized for .xml files. It is used to
 * pop up a file chooser dialog and allow the user to interactively choose a file with a .xml extension.
 */
public class XMLFileChooser extends JFileChooser
{
   /**
    * Constructor of a file chooser for XML files.
    *
    * @param save     if true, present a Save dialog, otherwise a Load dialog.
    * @param fileName the name of the file (may be null), used to set the default file name.
    *                 The default extension will be added if necessary.
    */
   public XMLFileChooser(boolean save,
                         String fileName)
   {
      // The dialog opens in the process working directory.
      super(new File(System.getProperty("user.dir")));
      // The title and button text are set before any file is selected.
      this.setSave(save);

      if (fileName != null)
      {
         this.setSelectedFile(fileName);
      }

      // The filter is added to the choosable list and also made the active filter, so XML files
      // are shown first.
      this.addChoosableFileFilter(XMLFileChooser.XML_FILE_FILTER);
      this.setFileView(new XMLFileView());
      this.setFileFilter(XMLFileChooser.XML_FILE_FILTER);
   } // constructor XMLFileChooser()


   /**
    * Set the JFileChooser to either Load or Save.
    *
    * @param isSave if true, set it to Save.
    */
   public void setSave(boolean isSave)
   {
      if (isSave)
      {
         this.setDialogTitle("Save to XML disk file");
         this.setApproveButtonText("Save");
      }
      else
      {
         this.setDialogTitle("Load from XML disk file");
         this.setApproveButtonText("Load");
      }
   } // setSave()


   /**
    * Set the selected file from a path and file name.
    * The default extension (.xml) is checked for and added if necessary.
    *
    * @param name the path and file name.
    */
   public void setSelectedFile(String name)
   {
      // ".xml" is added unless the name already ends with it in any case. For example, "scan"
      // becomes "scan.xml", while "SCAN.XML" is left as it is.
      if (!(name.toLowerCase().endsWith(XMLFileFilter.FILE_EXTENSION)))
         name = ImageName.addExtension(name, XMLFileFilter.FILE_EXTENSION);
      // This calls the File overload, not this method again.
      this.setSelectedFile(new File(name));
   } // setSelectedFile()


   /**
    * File filter for XML files.
    */
   static final XMLFileFilter XML_FILE_FILTER = new XMLFileFilter();

   private static class XMLFileFilter extends FileFilter
   {
      public XMLFileFilter()
      {
         super();
      }


      @Override
      public boolean accept(File f)
      {
         if (f != null)
         {
            // Directories are always accepted so the user can browse into them.
            if (f.isDirectory())
            {
               return true;
            }
            String name = f.getAbsolutePath();
            if (name.toLowerCase(Locale.US).endsWith(XMLFileFilter.FILE_EXTENSION))
            {
               return true;
            }
         }
         return false;
      } // accept()

      @Override
      public String getDescription()
      {
         return "Extensible Markup Language (XML) Files";
      } // getDescription()

      public static final String FILE_EXTENSION = ".xml";
   }


   private static class XMLFileView extends FileView
   {
      @Override
      public String getTypeDescription(File f)
      {
         // Returning null leaves directories and non-XML files to the chooser's default view.
         if (f.isDirectory())
            return null;
         if (XMLFileChooser.XML_FILE_FILTER.accept(f))
            return "Extensible Markup Language (XML) File";
         return null;
      }

      @Override
      public Icon getIcon(File f)
      {
         if (f.isDirectory())
            return null;
         if (XMLFileChooser.XML_FILE_FILTER.accept(f))
            return UIScaling.scaleImage(XMLFileChooser.XML_ICON);
         return null;
      }
   } // private class XMLFileView

   /**
    * The icon shown for XML files in the chooser, built from the embedded image bytes.
    */
   public static final ImageIcon XML_ICON = new ImageIcon(new byte[]{
         (byte) 71, (byte) 73, (byte) 70, (byte) 56, (byte) 57, (byte) 97, (byte) 16, (byte) 0, (byte) 16, (byte) 0, (byte) -95, (byte) 0, (byte) 0, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 90,
         (byte) 0, (byte) -35, (byte) -35, (byte) -35, (byte) -21, (byte) -64, (byte) -93, (byte) 44, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 16, (byte) 0, (byte) 16, (byte) 0, (byte) 0,
         (byte) 2, (byte) 49, (byte) -108, (byte) -113, (byte) 105, (byte) -63, (byte) -19, (byte) -66, (byte) -98, (byte) 100, (byte) 113, (byte) -66, (byte) 106, (byte) 27, (byte) -50, (byte) 33,
         (byte) -126, (byte) 1, (byte) 4, (byte) -31, (byte) -88, (byte) 9, (byte) -52, (byte) 55, (byte) 2, (byte) 36, (byte) 101, (byte) 6, (byte) -32, (byte) 32, (byte) -86, (byte) 98, (byte) 121,
         (byte) -126, (byte) -94, (byte) 29, (byte) -78, (byte) -11, (byte) -120, (byte) -53, (byte) 91, (byte) -10, (byte) -77, (byte) 4, (byte) 39, (byte) 67, (byte) -119, (byte) -30, (byte) -120,
         (byte) 40, (byte) 0, (byte) 0, (byte) 59
   });
} // public class XMLFileChooser
