package com.velsavia.image;

import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PulseSequencePreferences;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.BodyPart;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.multisliceimage.roi.ROI;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * An image that only allows read access to its data and properties.
 * It implements AutoCloseable so that it can be closed to release resources - e.g. memory or file accesses.
 */
public interface ReadableImage extends AutoCloseable
{
  /**
   * Returns the nature of the pixel data.
   *
   * @return pixel nature.
   */
  public PixelDataType getPixelDataType();

  /**
   * Returns the number of dimensions of the image object.
   *
   * @return number of dimensions.
   */
  public int getNDim();

  /**
   * Returns the size of the image object along each dimension.
   *
   * @return the size in pixels of the image object along each dimension.
   */
  public int[] getDims();

  /**
   * Returns the number of columns (x dimension) in the image object.
   *
   * @return number of columns in the image object.
   */
  public int getNCols();

  /**
   * Returns the number of rows (y dimension) in the image object.
   *
   * @return number of rows in the image object.
   */
  public int getNRows();

  /**
   * Returns the number of slices (z dimension) in the image object.
   *
   * @return number of slices in the image object.
   */
  public int getNSlices();

  /**
   * Returns the number of frames in the image object.
   *
   * @return number of frames in the image object.
   */
  public int getNFrames();

  /**
   * Returns the number of slice locations in the image.
   * If this is not a 3D image, or not all the slices have a defined position and orientation, return getNSlices().
   *
   * @return the number of slices, taking into account their locations.
   */
  public default int getNSliceLocations()
  {
    // Only 3-D images are counted by location; any other dimensionality reports getNSlices().
    int nSlices = this.getNSlices();
    if (this.getNDim() == 3)
    {
      // slices at the same location compare as equal, so are counted once
      TreeSet<Position> positions = new TreeSet<Position>();
      // find all the slice image positions
      for (int n = 0; n < nSlices; n++)
      {
        Point3f imagePositionPatient = this.getImagePositionPatient(n);
        Vector3f[] imageOrientationPatient = this.getImageOrientationPatient(n);
        // If any slice lacks a position or an orientation, location counting is abandoned and the
        // plain slice count is returned.
        if (imagePositionPatient == null || imageOrientationPatient == null)
          return nSlices;
        Position imagePosition = new Position(imagePositionPatient, imageOrientationPatient);
        // A position that compares equal to one already in the set is not added, so duplicates do
        // not raise the count.
        positions.add(imagePosition);
      } // for
      return positions.size();
    }
    else
      return nSlices;
  } // getNSliceLocations()

  /**
   * Returns the total number of image slices.
   *
   * @return the total number of image slices.
   */
  public int getTotalNSlices();

  /**
   * Gets the minimum pixel value of the image.
   *
   * @return the minimum pixel value, or null if this is unknown.
   *
   * @throws InvalidImageException if the minimum cannot be determined.
   */
  public Double getMin()
          throws InvalidImageException;

  /**
   * Gets the maximum pixel value of the image.
   *
   * @return the maximum pixel value, or null if this is unknown.
   *
   * @throws InvalidImageException if the maximum cannot be determined.
   */
  public Double getMax()
          throws InvalidImageException;

  /**
   * Gets the entire image pixels, unsigned corrected if necessary.
   *
   * @return an array containing the entire image pixels, unsigned converted if required.
   */
  public Object getPix();

  /**
   * Gets the entire image pixels, with the sign matching the flag.
   *
   * @param getSigned flag to indicate that signed data is required.
   *
   * @return the entire image pixels.
   */
  public Object getPix(boolean getSigned);

  /**
   * Gets a pixel at some location in the image, specified by coordinates,
   * in the form of an array of ints, with one element for each coordinate.
   *
   * @param coords array of coordinates to specify a pixel.
   *
   * @return the pixel value as an Object.
   */
  public Object getPix(int[] coords);

  /**
   * Gets a contiguous set of pixels in the image, starting at coords with the dimensions dims.
   *
   * @param coords 1-D int array of coordinates.
   * @param dims   dimensions of the contiguous set, in pixels, along each image dimension.
   *
   * @return a one-dimensional array of pixels, of a type depending on the image type.
   */
  public Object getPix(int[] coords, int[] dims);

  /**
   * Gets a contiguous set of pixels, with unsigned corrected values as necessary.
   * This method recycles the specified array if possible.
   *
   * @param pixels	existing array to re-use for output. Can be null.
   * @param coords array of coordinates.
   * @param dims   array of dimensions, with one element corresponding to each coordinate. This specifies the
   *                       number of pixels to get from each dimension.
   *
   * @return a one-dimensional array of pixels, of a type depending on the image type.
   */
  public Object getPix(Object pixels, int[] coords, int[] dims);

  /**
   * Gets a slice through the image volume, with unsigned corrected values as necessary.
   * This method recycles the specified array if possible.
   *
   * @param data array to recycle for the output data. Can be null.
   * @param slice the index of the selected slice. Must be in the range 0 &lt;= slice &lt; getNSlices().
   *
   * @return a one-dimensional array of pixels, of a type depending on the image type.
   */
  public Object getSlice(Object data, int slice);

  /**
   * Gets a slice through the image volume, with unsigned corrected values as necessary.
   *
   * @param slice the index of the selected slice. Must be in the range 0 &lt;= slice &lt; getNSlices().
   *
   * @return a one-dimensional array of pixels, of a type depending on the image type.
   */
  public Object getSlice(int slice);

  /** Gets the x size of a pixel.
   *  @return pixel x size.
   *  @throws ParameterNotSetException if the x size of the pixel is not set in the image header
   */
  public float getPixelXSize()
    throws ParameterNotSetException;

  /** Gets the y size of a pixel.
   *  @return pixel y size.
   *  @throws ParameterNotSetException if the y size of the pixel is not set in the image header
   */
  public float getPixelYSize()
    throws ParameterNotSetException;

  /** Gets z pixel size.
	* @return pixel z size.
	* @throws ParameterNotSetException if the z size of the pixel is not set in the image header
	*/
  public float getPixelZSize()
	throws ParameterNotSetException;

  /** Gets time between frames.
	* @return time between frames.
	* @throws ParameterNotSetException if the time between frames parameter is not set in the image header
	*/
  public float getTimeBetweenFrames()
	throws ParameterNotSetException;

  /**
   * Returns the slice thickness.
   *
   * @return slice thickness, or null if no thickness is available.
   */
  public Float getSliceThickness();

  /**
   * Gets the title associated with this image.
   *
   * @return the image title, null if not set.
   */
  public String getTitle();

  /**
   * Gets the native colour mapping for this image.
   *
   * @return the colour mapping.
   *
   * @throws InvalidColourMappingException if there is no colour mapping for this image.
   */
  public ColourMapping getNativeColourMapping()
	throws InvalidColourMappingException;

  /**
   * Returns the patient's name, or null if the name is unknown.
   *
   * @return the patient's name.
   */
  public String getPatientName();

  /**
   * Returns the patient's ID, or null if the Patient ID is unknown.
   *
   * @return the patient's ID.
   */
  public String getPatientID();

  /**
   * Gets the Date of Birth of the patient
   *
   * @return patient Date of Birth, or null if this is unknown
   */
  public Date getPatientDoB();

  /**
   * Gets the sex of the patient
   *
   * @return patient sex
   */
  public PatientSex getPatientSex();

  /**
   * Gets the patient position in the scanner
   *
   * @return patient position
   */
  public PatientPosition getPatientPosition();

  /**
   * Returns the Study ID, or null if the Study ID is unknown.
   *
   * @return the Study ID.
   */
  public String getStudyID();

  /**
   * Returns the Series Number, or null if the Series Number is unknown.
   *
   * @return the Series Number.
   */
  public Integer getSeriesNumber();

  /** Returns a description of the series, if known.
   *  @return the series description.
   */
  public String getSeriesDescription();

  /**
   * Returns, if possible, the date of the acquisition of the scan.
   * If the required information is not available, the method returns null.
   *
   * @return the date of the scan.
   */
  public Date getScanDate();

  /**
   * Returns an enumerated type, one of sagittal, coronal or axial, indicating
   * the plane to which this image is most like.
   *
   * @return the most like plane.
   */
  public MostLikePlane getMostLikePlane();

  /**
   * Returns the ImagePositionPatient of the whole image.
   *
   * @return the image position, in world coordinates, or null if it is not defined.
   */
  public Point3f getImagePositionPatient();

  /**
   * Returns the ImagePositionPatient of a slice.
   *
   * @param slice    index of the slice.
   *
   * @return the slice position, in world coordinates, or null if it is not defined.
   */
  public Point3f getImagePositionPatient(int slice);

  /**
   * Returns the ImageOrientationPatient of the whole image.
   *
   * @return the row, column and slice direction vectors, or null if they are not defined.
   */
  public Vector3f[] getImageOrientationPatient();

  /**
   * Returns the ImageOrientationPatient of a slice.
   *
   * @param slice index of the slice.
   *
   * @return the row, column and slice direction vectors, or null if they are not defined.
   */
  public Vector3f[] getImageOrientationPatient(int slice);

  /**
   * Returns the 3D affine mapping from voxel index x,y,z to world coordinate system x,y,z
   * for the whole image.
   *
   * @return the 3D affine transformation.
   */
  public default AffineTransform3D getAffineTransform()
  {
    // A null frame selects the transform of the whole image rather than of a single slice.
    return getAffineTransform((Integer)null);
  }

  /**
   * Returns the 3D affine mapping from voxel index x,y,z to world coordinate system x,y,z.
   *
   * @param frame index of the chosen slice, or null for the whole image.
   *
   * @return the 3D affine transformation.
   */
  public default AffineTransform3D getAffineTransform(Integer frame)
  {
    // Everything is inside one try block so that the checked InvalidImageException thrown below
    // can leave through rethrow(), even though this method does not declare it.
    try
    {
      // pixel sizes default to 1
      float sx = 1f;
      // A pixel size that is not set in the header leaves the default of 1.
      try
      {
        sx = this.getPixelXSize();
      }
      catch (ParameterNotSetException e)
      {
      }
      float sy = 1f;
      try
      {
        sy = this.getPixelYSize();
      }
      catch (ParameterNotSetException e)
      {
      }
      float sz = 1f;
      try
      {
        sz = this.getPixelZSize();
      }
      catch (ParameterNotSetException e)
      {
      }
      // A zero size becomes 1 and a negative size is made positive. The scale is therefore never
      // zero, and direction comes only from the orientation vectors.
      if (sx == 0f)
        sx = 1f;
      else if (sx < 0f)
        sx = -sx;
      if (sy == 0f)
        sy = 1f;
      else if (sy < 0f)
        sy = -sy;
      if (sz == 0f)
        sz = 1f;
      else if (sz < 0f)
        sz = -sz;

      Point3f imagePositionPatient = null;
      if (frame == null)
      {
        imagePositionPatient = this.getImagePositionPatient();
        if (imagePositionPatient == null)
          throw new InvalidImageException("image position is not defined for whole image");
      }
      else
      {
        imagePositionPatient = this.getImagePositionPatient(frame.intValue());
        if (imagePositionPatient == null)
          throw new InvalidImageException("image position is not defined for slice " + (frame.intValue() + 1));
      }
      Vector3f imageOrientationPatient[] = null;
      if (frame == null)
      {
        imageOrientationPatient = this.getImageOrientationPatient();
        if (imageOrientationPatient == null)
          throw new InvalidImageException("image orientation is not defined for whole image");
      }
      else
      {
        imageOrientationPatient = this.getImageOrientationPatient(frame.intValue());
        if (imageOrientationPatient == null)
          throw new InvalidImageException("image orientation is not defined for slice " + (frame.intValue() + 1));
      }
      // The missing normal is filled in before the normalize loop, which would otherwise reach a
      // null element. The cross product need not have unit length, because it is normalized next.
      if (imageOrientationPatient[2] == null)
      { // calculate the slice normal from the row and column vectors
        imageOrientationPatient[2] = new Vector3f();
        imageOrientationPatient[2].cross(imageOrientationPatient[0], imageOrientationPatient[1]);
      } // if
      // now normalize all these vectors
      for (Vector3f v : imageOrientationPatient)
        v.normalize();
      // After normalizing, each axis vector's length equals the voxel size along that axis. For
      // example, a row vector of (1,0,0) with sx of 0.5 becomes (0.5,0,0).
      imageOrientationPatient[0].scale(sx);
      imageOrientationPatient[1].scale(sy);
      imageOrientationPatient[2].scale(sz);

      // shift the origin back by half a voxel along each axis
      Vector3f inorm0 = new Vector3f(imageOrientationPatient[0]);
      Vector3f inorm1 = new Vector3f(imageOrientationPatient[1]);
      Vector3f inorm2 = new Vector3f(imageOrientationPatient[2]);

      // The copies are scaled, not the axis vectors themselves, so the matrix columns keep the
      // full voxel size. For example, with axis-aligned 2 mm voxels the origin moves by
      // (-1,-1,-1).
      inorm0.scale(-0.5f);
      inorm1.scale(-0.5f);
      inorm2.scale(-0.5f);
      imagePositionPatient.add(inorm0);
      imagePositionPatient.add(inorm1);
      imagePositionPatient.add(inorm2);

      // The 3x4 matrix is given row by row. The first three columns are the scaled column, row and
      // slice axes, and the last column is the shifted origin.
      return new AffineTransform3D(new float[]{imageOrientationPatient[0].x, imageOrientationPatient[1].x, imageOrientationPatient[2].x, imagePositionPatient.x,
                                    imageOrientationPatient[0].y, imageOrientationPatient[1].y, imageOrientationPatient[2].y, imagePositionPatient.y,
                                    imageOrientationPatient[0].z, imageOrientationPatient[1].z, imageOrientationPatient[2].z, imagePositionPatient.z});
    }
    catch (Throwable thrown)
    {
      // This passes the throwable on unchanged, whether checked or unchecked.
      throw rethrow(thrown);
    }

  } // getAffineTransform()

  /**
   * Returns the modality used to obtain the image.
   *
   * @return modality of image.
   */
  public Modality getModality();

  /**
   * Returns the body part examined, if defined in the image header.
   *
   * @return the body part, or null if it is undefined.
   */
  public BodyPart getBodyPart();

  /**
   * Returns the side (left or right) from which the data to form the image was obtained, if defined in the image header.
   *
   * @return the laterality, or null if it is undefined.
   */
  public Laterality getLaterality();

  /**
   * Gets the repetition time (TR) of the scan, or null if not known.
   * @return the repetition time.
   */
  public Float getScanTR();

  /**
   * Gets the echo time (TE) of the scan, or null if not known.
   * @return the echo time.
   */
  public Float getScanTE();

  /**
   *  Gets the TE value for a particular frame of the scan.
   *
   *  @param frame the index of the frame, 0 &lt;= frame &lt; getNFrames().
   *  @return the echo time.
   */
  public Float getScanTE(int frame);

  /**
   * Gets the inversion time (TI) of the scan, or null if not known.
   * @return the inversion time.
   */
  public Float getScanTI();

  /**
   * Gets the flip angle of the scan, or null if not known.
   *
   * @return the flip angle.
   */
  public Float getFlipAngle();

  /**
   * Gets the diffusion weighting b-value for a particular slice, if known.
   *
   * @param slice the index of the slice, 0 &lt;= slice &lt; getNSlices().
   *
   * @return the diffusion weighting b-value, or null if not set.
   */
  public Float getSliceDWbValue(int slice);

  /**
   * Gets the diffusion weighting b-value for a particular frame, if known.
   *
   * @param frame the index of the frame, 0 &lt;= frame &lt; getNFrames().
   *
   * @return the diffusion weighting b-value, or null if not set.
   */
  public Float getFrameDWbValue(int frame);

  /**
   * Gets the diffusion weighting gradient vector for a particular slice.
   *
   * @param slice index of the slice.
   *
   * @return the Vector3f, null if unset.
   */
  public Vector3f getSliceDWGradientVector(int slice);

  /**
   * Gets the diffusion weighting gradient vector for a particular frame.
   *
   * @param frame index of the frame.
   *
   * @return the Vector3f, null if unset.
   */
  public Vector3f getFrameDWGradientVector(int frame);

  /**
   * Gets the diffusion weighting b-matrix for a particular slice, if set.
   *
   * @param slice the index of the slice, 0 &lt;= slice &lt; getNSlices().
   *
   * @return the b-matrix, null if it is not present.
   */
  public float[] getSliceDWBMatrix(int slice);

  /**
   * Gets the diffusion weighting b-matrix for a particular frame, if set.
   *
   * @param frame the index of the frame,  0 &lt;= frame &lt; getNFrames().
   *
   * @return the b-matrix, null if it is not present.
   */
  public float[] getFrameDWBMatrix(int frame);

  /**
   * Returns the MR pulse sequence used to generate the image data,
   * if defined in the image header.
   *
   * @return a string describing the MR pulse sequence,
   *         null if the pulse sequence is not set in the image header.
   */
  public String getPulseSequence();

  /**
   * Returns the scanning sequence, if defined in the image header.
   *
   * @return the scanning sequence, null if the scanning sequence is unknown.
   */
  public PulseSequencePreferences getScanningSequence();

  /**
   * Returns the sequence variant, if defined in the image header.
   *
   * @return the sequence variant.
   */
  public SequenceVariant getSequenceVariant();

  /**
   * Gets the Frame of Reference UID of the image.
   * @return the Frame of Reference UID, or null if the UID is not defined.
   */
  public Uid getFrameOfReferenceUID();

  /**
   * Returns the units of any rescaled intercept and slope values.
   *
   * @return the units of the intercept and slope values
   */
  public RescaleUnits getRescaleUnits();

  /**
   * Gets the value(s) required to rescale the image intensities.
   *
   * @return an array of rescaling values, or null if none apply.
   */
  public float[] getIntensityRescale();

  /**
   * Returns a String containing any native vendor header.
   *
   * @return the native header.
   */
  public String getNativeHeader();

  /**
   * Returns a short image description.
   *
   * @return a string description of the image.
   */
  public String getDescription();

  /**
   * Returns a short image description.
   *
   * @param verboseLevel the level of detail.
   *
   * @return a string description of the image.
   */
  public String getDescription(int verboseLevel);

  /**
   * Gets a description of the image as an HTML string.
   *
   * @return a HTML string containing details of the image.
   */
  public String getHTMLDescription();

  /**
   * Gets a description of the image as an HTML string.
   *
   * @param verboseLevel the level of detail.
   *
   * @return a HTML string containing details of the image.
   */
  public String getHTMLDescription(int verboseLevel);

  /**
   * Get a suggested file name for this image.
   *
   * @return a suggested file name.
   */
  public String getSuggestedFileName();

  /**
   * Gets any regions of interest stored with the image.
   *
   * @return a list of ROIs.
   * @throws IOException if an I/O error occurs whilst retrieving the regions of interest.
   */
  public List<ROI> getROIs()
    throws IOException;

  /**
   * Closes any open streams and releases any image memory.
   * This method should be called when the image is no longer required.
   *
   * @throws IOException if an error occurs closing down the image.
   */
  @Override
  public void close()
    throws IOException;

  /**
   * Indicates if the image is still open.
   *
   * @return true if the image is still open.
   */
  public boolean isOpen();

  /**
   * Gets a copy of the image.
   *
   * @return a copy of this image object.
   *
   * @throws IOException if the copy cannot be created.
   */
  public ReadableImage getCopy()
          throws IOException;

  /**
   * Disposes of the image data. After this method is called, the image becomes useless.
   */
  public void disposeImageData();

  /**
   * Throws the given throwable without requiring it to be declared.
   *
   * @param thrown the throwable to throw.
   * @return never returns normally.
   * @throws T always.
   */
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as it
    // is. The RuntimeException return type lets callers write "throw rethrow(e)", so the compiler
    // sees that the method ends there.
    throw (T)thrown;
  }

  /**
   * Class to hold the position of an image.
   * This class wraps a Point3f and a Vector3f array representing the ImagePositionPatient
   * and ImageOrientationPatient of an image, respectively.
   */
  public class Position implements Comparable<Position>
  {
    /**
     * The position and orientation are stored by reference, not copied.
     */
    private final Point3f position;
    private final Vector3f[] orientation;

    /**
     * Constructor.
     *
     * @param position the ImagePositionPatient.
     * @param orientation the ImageOrientationPatient.
     */
    Position(Point3f position, Vector3f[] orientation)
    {
      this.position = position;
      this.orientation = orientation;
    } // constructor

    /**
     * Positions closer than 0.001 compare equal. Otherwise they are ordered by the one coordinate
     * normal to the plane that this position's orientation is most like. For example, axial slices
     * at z = 0 and z = 5 compare as -1. Positions that differ only along the other two axes also
     * compare as 0.
     */
    @Override
    public int compareTo(Position that)
    {
      MostLikePlane plane = MostLikePlane.getInstance(this.orientation);
      if (this.position.distance(that.position) > 0.001f)
      {
        switch (plane)
        {
          case SAGITTAL:
            if (this.position.x > that.position.x)
              return 1;
            else  if (this.position.x < that.position.x)
                return -1;
            break;
          case CORONAL:
            if (this.position.y > that.position.y)
              return 1;
            else  if (this.position.y < that.position.y)
                return -1;
            break;
          case AXIAL:
            if (this.position.z > that.position.z)
              return 1;
            else  if (this.position.z < that.position.z)
                return -1;
            break;
          // An orientation that is not sagittal, coronal or axial leaves any two positions
          // comparing as equal.
          default:
            break;
        } // switch
      } // if

       return 0;
    } // compareTo()

  } // class Position

} // interface ReadableImage
