package com.velsavia.apps.picture;

import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.util.Build;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import lombok.SneakyThrows;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains static methods to load picture files into the desired image type for editing and
 * saving.
 */
public class PictureLoader {

  /**
   * Number of millimetres in an inch.
   */
  private final static float MM_PER_INCH = 25.4f;

  /**
   * Loads a file or files into an image of the desired type.
   * <p>
   * This method returns an image object of type imageType, which is set to the format indicated.
   * The image's fields are initialised, creation, acquisition and patient info are set.
   *
   * @param files       the list of picture files to load (may be a single file).  Note that picture files containing
   *                    multiple slices are loaded slice-by-slice such that they are all loaded into a single image set,
   *                    as separate frames.
   * @param type        the image type.
   * @param pixelSize   The pixel size for the image(s) (mm). If null, it will try to guess the size
   *                    from the metadata of the the first of files.
   * @param imageBORs   The BORs for the image, if known. Set this to null if note required.
   * @param sliceSpace  The slice spacing for the data (mm).
   * @param modality    The modality used to create the image(s). Set this to null if not required.
   * @param bodyPart    The body part of interest in the image(s). Set this to null if not required.
   * @param laterality  The laterality of the body part imaged. Set this to null if not required.
   * @param patientName Patient name.  Set to null if not known.
   * @param patientID   Patient ID.  Set to null if not known.
   * @param patientPosn The patient's position in the scanner.  Set this to null if not required.
   * @param patientDoB  The patient's date of birth.  Set this to null if not required.
   * @param studyID     An arbitrary string defining an ID for this study.  Set this to null if not required.
   * @param seriesNo    An arbitrary integer defining a series number for the image(s).  Set this to null if not required.
   * @param mostLikePlane   The most-like plane for the image(s), if known. Set this to null if note required.
   * @param description A description of the image(s) acquisition (e.g. "MPRAGE sequence, TE=2.5ms").
   *                    Set this to null if not required.
   * @param parent      the  parent component (e.g. to act as parent for error message dialogs).
   * @param worker      the Worker to check for cancellation, or null.
   * @return The image.
   */
  @SneakyThrows
  public static WritableImage loadImage(final File[] files,
                                        final Class<? extends WritableImage> type,
                                        float[] pixelSize,
                                        final float[] imageBORs,
                                        final Float sliceSpace,
                                        final Modality modality,
                                        final BodyPart bodyPart,
                                        final Laterality laterality,
                                        final String patientName,
                                        final String patientID,
                                        final PatientPosition patientPosn,
                                        final Date patientDoB,
                                        final String studyID,
                                        final Integer seriesNo,
                                        final MostLikePlane mostLikePlane,
                                        final String description,
                                        final Component parent,
                                        final MonitorWorker worker) {

    // read the first file to get the size set up
    ImageStack imageStack = readPictureSequence(files[0], pixelSize, imageBORs);

    // append the images read from subsequent files
    for (int inx = 1; inx < files.length; inx++) {
      // files must hold at least one entry, as files[0] is read before this loop. Cancellation is
      // checked before each further file.
      if (worker != null)
        worker.checkCancelled();
      imageStack.append(readPictureSequence(files[inx], pixelSize, imageBORs));
    }

    WritableImage loadedImage;

    // Greyscale and size come from the whole stack and decide the pixel format for every output
    // type.
    boolean isGreyScale = imageStack.isGrayscale();

    int width = imageStack.getWidth();
    int height = imageStack.getHeight();
    int depth = imageStack.getImageCount();

    if (depth < 1)
      throw new InvalidArgumentException("not a recognised picture format");

    if (type == UNCImage.class) {
      // have an UNC image extracted from file
      int[] finalDims;
      int dataDim;
      // Dimensions are listed as depth, height, width; a single slice makes a 2-D image rather
      // than a 3-D one of depth 1.
      if (depth > 1) {
        dataDim = 3;
        finalDims = new int[]{depth, height, width};
      } else { // depth == 1
        dataDim = 2;
        finalDims = new int[]{height, width};
      }

      if (isGreyScale) {
        loadedImage = new UNCImage(UNCPixFormat.SHORT, dataDim, finalDims);
      } else { // colour picture file - load as colour
        loadedImage = new UNCImage(UNCPixFormat.COLORPACKED, dataDim, finalDims);
      }
    } else if (type == NIFTIImage.class) {
      // have an NIFTI image extracted from file
      if (isGreyScale) {
        // Each dimension must be at most 32767: the short casts wrap larger values, so 40000
        // becomes -25536.
        loadedImage = new NIFTIImage(ANZPixFormat.SHORT,
                (short) width,
                (short) height,
                (short) depth,
                (short) 1);
      } else { // colour picture file - load as colour
        loadedImage = new NIFTIImage(ANZPixFormat.RGB,
                (short) width,
                (short) height,
                (short) depth,
                (short) 1);

      }
    } else if (type == Analyze75Image.class) {
      // have an Analyze image extracted from file
      if (isGreyScale) {
        loadedImage = new Analyze75Image(ANZPixFormat.SHORT,
                (short) width,
                (short) height,
                (short) depth,
                (short) 1);
      } else { // colour picture file - load as colour
        loadedImage = new Analyze75Image(ANZPixFormat.RGB,
                (short) width,
                (short) height,
                (short) depth,
                (short) 1);

      }
    } else if (type == DCMImage.class) {
      // have a DICOM image extracted from file
      if (isGreyScale) {
        // Depth is passed with a frame count of 1; greyscale is stored as unsigned short, colour
        // as interlaced RGB.
        loadedImage = DCMImage.newInstance(width, height, // size of image slice in pixels
                depth, 1, // depth and number of frames of image
                PixelDataType.USHORT, // data type of pixel data
                modality,
                bodyPart,
                laterality,
                patientName,
                patientID,
                patientPosn,
                patientDoB,
                studyID,
                seriesNo,
                mostLikePlane,
                parent);
      } else { // colour picture file - load as colour
        loadedImage = DCMImage.newInstance(width, height, // size of image slice in pixels
                depth, 1, // depth and number of frames of image
                PixelDataType.RGB_INTERLACED, // data type of pixel data
                modality,
                bodyPart,
                laterality,
                patientName,
                patientID,
                patientPosn,
                patientDoB,
                studyID,
                seriesNo,
                mostLikePlane,
                parent);
      }
    } else {
      // Any other class, or null, is refused.
      throw new InvalidArgumentException("could not create a " + type + " image");
    }

    // ensure we check for cancellation first
    if (worker != null)
      worker.checkCancelled();

    // set image dimension details
    loadedImage.setPixelSpacing(new Float[]{imageStack.getPixelWidth(), imageStack.getPixelHeight(), sliceSpace});

    // Null arguments skip their setters rather than clearing the field.
    if (modality != null)
      loadedImage.setModality(modality);
    if (bodyPart != null)
      loadedImage.setBodyPart(bodyPart);
    if (laterality != null)
      loadedImage.setLaterality(laterality);
    if (patientName != null)
      loadedImage.setPatientName(patientName);
    if (patientID != null)
      loadedImage.setPatientID(patientID);
    if (patientPosn != null)
      loadedImage.setPatientPosition(patientPosn);
    if (patientDoB != null)
      loadedImage.setPatientDoB(patientDoB);
    if (studyID != null)
      loadedImage.setStudyID(studyID);
    if (seriesNo != null)
      loadedImage.setSeriesNumber(seriesNo);

    // set the pixel spacing if not already known
    if (pixelSize == null && imageBORs != null)
      pixelSize = new float[]{imageBORs[0] / width, imageBORs[1] / height};
    else if (pixelSize == null && imageBORs == null)
      pixelSize = new float[]{imageStack.getPixelWidth(), imageStack.getPixelHeight()};


    // set image orientation and position from data
    if (mostLikePlane != null) {
      // Here pixelSize is the caller's, or the BORs over the pixel counts (BORs {256, 192} over
      // 512 x 384 pixels give {0.5, 0.5} mm), or the stack's own spacing. sliceSpace must be
      // non-null on this path, as it is unboxed.
      Point3f startLoc;
      Vector3f[] dicomOrientation = mostLikePlane.getImageOrientationPatient();
      switch (mostLikePlane) {
        case CORONAL:
          // The first pixel sits half the extent from the origin, so the volume is centred on
          // zero: 256 columns of 1 mm give -127.5 along the row direction.
          startLoc = new Point3f(-pixelSize[0] * ((float) (width - 1) / 2.0f),
                  -sliceSpace * ((float) (depth - 1) / 2.0f),
                  pixelSize[1] * ((float) (height - 1) / 2.0f));
          break;
        case SAGITTAL:
          // For sagittal the slice axis comes first and the columns run along the second axis.
          startLoc = new Point3f(-sliceSpace * ((float) (depth - 1) / 2.0f),
                  -pixelSize[0] * ((float) (width - 1) / 2.0f),
                  pixelSize[1] * ((float) (height - 1) / 2.0f));
          break;
        default: // transverse
          // Transverse puts all three offsets negative, unlike coronal and sagittal, where the row
          // offset is positive.
          startLoc = new Point3f(-pixelSize[0] * ((float) (width - 1) / 2.0f),
                  -pixelSize[1] * ((float) (height - 1) / 2.0f),
                  -sliceSpace * ((float) (depth - 1) / 2.0f));
          break;
      }

      // set the image orientation and position, without deriving a most-like plane
      if (dicomOrientation != null)
        loadedImage.setImageOrientationPositionPatient(dicomOrientation, startLoc, false);
    }


    // add audit info
    loadedImage.appendAuditInfo("Vendor", "Example_Vendor");
    loadedImage.appendAuditInfo("Class that created this image", PictureLoader.class.getName());
    loadedImage.appendAuditInfo("Build version", Build.getVersion());
    if (files.length == 1)
      loadedImage.appendAuditInfo("Input file", files[0].getPath());
    else {
      // Several inputs are recorded as one comma-separated list under a plural key.
      StringBuilder inputFiles = new StringBuilder(files[0].getPath());
      for (int inx = 1; inx < files.length; inx++)
        inputFiles.append("," + files[inx].getPath());
      loadedImage.appendAuditInfo("Input files", inputFiles.toString());
    }

    // add image description
    if (loadedImage instanceof MultiSliceImage)
      ((MultiSliceImage) loadedImage).setTitle(description);

    // copy image data
    PixelDataType pixelDataType = loadedImage.getPixelDataType();
    // One slice buffer is allocated once and refilled for every slice before putSlice.
    Object pixels = pixelDataType.getPixels(null, width * height);
    // Start at the extremes so the first grey value sets both limits.
    int minPixValue = Integer.MAX_VALUE;
    int maxPixValue = Integer.MIN_VALUE;

    for (int slice = 0; slice < depth; slice++) {
      // check for cancellation
      if (worker != null)
        worker.checkCancelled();

      // load the pixels for each slice in turn
      BufferedImage nextSlice = imageStack.getImage(slice);

      // read the pixels from the source image
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // getRGB returns packed ARGB at 8 bits per channel whatever the source depth, so grey
          // lies in 0 to 255; Color(int) ignores the alpha byte, so transparency is dropped.
          int intValue = nextSlice.getRGB(x, y);
          Color loadedColor = new Color(intValue);
          if (isGreyScale) {
            // use the red component as the grey value; an 8-bit one-band (grey) picture gives its
            // samples as they are, since getRGB converts them from linear grey to sRGB
            int grey = nextSlice.getRaster().getNumBands() == 1 && nextSlice.getColorModel().getComponentSize(0) == 8 ?
                    nextSlice.getRaster().getSample(x, y, 0) : loadedColor.getRed();

            // set the value in the output image
            pixelDataType.setValue(pixels, y * width + x, grey);

            // update min and max values
            if (grey < minPixValue)
              minPixValue = grey;
            if (grey > maxPixValue)
              maxPixValue = grey;

          } else {
            // Colour images get a fixed 0 to 255 range afterwards, matching the 8-bit channels.
            pixelDataType.setColorValue(pixels, loadedColor, y * width + x);
          }
        } // end of loop over x
      } // end of loop over y

      // add the new slice to the image
      loadedImage.putSlice(pixels, slice);

    } // end of loop over slices

    // set min and max values
    if (isGreyScale)
      loadedImage.setMinMax(minPixValue, maxPixValue);
    else
      loadedImage.setMinMax(0, 255);

    return loadedImage;

  } // end of loadImage() method


  /**
   * Read in a sequence of images from a picture file.
   * <p>
   * More sophisticated than just reading the image with ImageIO, we can handle images with multiple frames, such
   * as GIFs and multi-frame TIFFs.
   * <p>
   * If ImageIO is not able to read the picture file, we fall back on this package's own decoders for TIFF and
   * PNM files.
   *
   * @param file      the picture file to read.
   * @param pixelSize the float[2] array of {pixel width, pixel height}, or null to guess the pixel size from
   *                  the file metadata.
   * @param imageBORs the BORs for the image, or null.
   * @return an ImageStack object.
   * @throws InvalidImageException  if we can't read the image file properly.
   * @throws IOException if we can't open the image file.
   */
  public static ImageStack readPictureSequence(final File file, float[] pixelSize, final float[] imageBORs)
          throws InvalidImageException, IOException {
    // first try the general ImageIO class
    try (FileImageInputStream inputStream = new FileImageInputStream(file)) {
      // get a reader
      Iterator<ImageReader> readers = ImageIO.getImageReaders(inputStream);
      // Any IOException in this block, including this one and a failure to open the file, moves on
      // to the package decoders in the catch below.
      if (!readers.hasNext()) {
        throw new IOException("cannot be read using ImageIO");
      }
      // Only the first reader offered is tried.
      ImageReader reader = readers.next();
      reader.setInput(inputStream);

      // find the number of images
      int nImages = reader.getNumImages(true);

      // set pixel size if not set
      if (pixelSize == null && imageBORs == null) {
        // get the metadata
        IIOMetadata metaData = reader.getImageMetadata(0); // metadata can vary slice by slice
        // Pixel size is guessed from the first image's standard-format metadata, whose
        // HorizontalPixelSize and VerticalPixelSize are in millimetres.
        IIOMetadataNode root = (IIOMetadataNode) metaData.getAsTree("javax_imageio_1.0");
        Node node = root.getElementsByTagName("Dimension").item(0);

        // Reassigning pixelSize changes only this method's copy; the caller's argument is
        // untouched.
        Float horizontal = readFloatAttribute((IIOMetadataNode) node, "HorizontalPixelSize");
        Float vertical = readFloatAttribute((IIOMetadataNode) node, "VerticalPixelSize");
        if (horizontal != null && vertical != null)
          pixelSize = new float[]{horizontal, vertical};
      }

      // read in the image sequence
      ImageStack imageStack = null;

      String format = reader.getFormatName();

      try {
        // ImageIO's format name, such as "png" or "gif", is mapped by substring; an unmapped name
        // becomes an IOException so the fallback runs.
        PictureFormat pictureFormat = PictureFormat.formatFromName(format);
        for (int index = 0; index < nImages; index++) {
          BufferedImage nextImage = reader.read(index);

          if (index == 0)
            // first image: instantiate the ImageStack object
            imageStack = new ImageStack(nextImage, pixelSize, imageBORs, pictureFormat);
          else
            imageStack.addImage(nextImage);
        } // end of loop over images
      } catch (PictureFormatException e) {
        throw new IOException("cannot read using ImageIO");
      }
      // Null when the reader reports no images.
      return imageStack;
    } catch (IOException e) {
      // try with this package's decoders, if we can recognise the file format

      // recognise the picture file format
      PictureFormat format;
      try {
        // The fallback identifies the file by its magic bytes, not by ImageIO's answer.
        format = PictureFormat.detectFormat(file);
      } catch (PictureFormatException ipfe) {
        throw new IOException(ipfe.getMessage());
      }

      // Only formats with a decoder in createReader are attempted; others fail here.
      if (format != PictureFormat.TIFF &&
              format != PictureFormat.PNM &&
              format != PictureFormat.PBM &&
              format != PictureFormat.PGM &&
              format != PictureFormat.PPM)
        throw new IOException("cannot read this type of picture");

      try (FileInputStream fis = new FileInputStream(file)) {
        // Images and properties are read through two separate openings of the file.
        ArrayList<BufferedImage> bufferedImages = PictureDecoder.readImages(fis, file.toString());

        // read the picture properties
        PictureInfo pictureInfo = PictureDecoder.readPicture(file);

        if (pixelSize == null && imageBORs == null) { // set a default pixel size based on resolution
          // The value is treated as dots per inch: 254 gives 25.4 / 254 = 0.1 mm. A zero or
          // negative value leaves pixelSize null.
          int horizontal_resolution = pictureInfo.getPhysicalWidthDpi();
          int vertical_resolution = pictureInfo.getPhysicalHeightDpi();
          if (horizontal_resolution > 0 && vertical_resolution > 0) {
            pixelSize = new float[]{
                    1.0F / (horizontal_resolution / MM_PER_INCH),
                    1.0F / (vertical_resolution / MM_PER_INCH)
            };
          }
        }

        // now read in the images using the pixel sizes set from the metadata
        ImageStack imageStack = null;
        for (int i = 0; i < bufferedImages.size(); i++) {
          BufferedImage nextImage = bufferedImages.get(i);

          if (i == 0) { // first image: instantiate the ImageStack
            // The format recorded in the stack comes from PictureInfo, not from the magic-byte
            // check above.
            PictureFormat pictureFormat = pictureInfo.getFormat();
            imageStack = new ImageStack(nextImage, pixelSize, imageBORs, pictureFormat);
          } else {
            imageStack.addImage(nextImage);
          }
        }

        // Null if the decoder returned no images.
        return imageStack;
      } catch (PictureFormatException e2) {
        throw new IOException(e2.getMessage());
      }
    } // end of catch IOException block
  } // end of readPictureSequence() method


  /**
   * Reads a float attribute from an IIOMetadataNode.
   *
   * @param rootNode      the IIOMetadataNode to process.
   * @param attributeName the name of the attribute, which must be contained in a named tag.
   * @return the Float value of the attribute, or null if it is not present.
   */
  private static Float readFloatAttribute(IIOMetadataNode rootNode, String attributeName) {
    // Takes the first element with this tag anywhere below the node.
    NodeList metaNodeList = rootNode.getElementsByTagName(attributeName);

    IIOMetadataNode metaNode = null;
    if (metaNodeList.getLength() > 0)
      metaNode = (IIOMetadataNode) metaNodeList.item(0);

    if (metaNode == null)
      return null;

    String valueString = metaNode.getAttribute("value");
    // A missing or non-numeric value attribute makes parseFloat throw NumberFormatException.
    return Float.parseFloat(valueString);
  }


  /**
   * Load a thumbnail preview of a picture file.
   *
   * @param file the picture file to preview.
   * @return the Thumbnail.
   */
  static Thumbnail loadThumbnail(final File file) {
    // A fixed 1 mm pixel size skips the metadata lookup, which only runs when both pixelSize and
    // imageBORs are null.
    float[] pixelSize = new float[]{1.0f, 1.0f}; // default pixel size
    ImageStack imageStack;
    try {
      imageStack = PictureLoader.readPictureSequence(file, pixelSize, null);
    } catch (IOException | InvalidImageException e) {
      // Any read failure yields a Thumbnail built from a null stack instead of propagating.
      return new Thumbnail((ImageStack) null);
    }

    return new Thumbnail(imageStack);

  } // end of loadThumbnail
}
