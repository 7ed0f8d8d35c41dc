package com.velsavia.geom3d;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ColourVolumeInterpolator;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Geometry;
import javax.media.j3d.QuadArray;
import javax.vecmath.Point3f;

import lombok.SneakyThrows;

/**
 * Generates the orthogonal planes geometry for an image.
 *
 */
class OrthoPlanesGenerator extends ImageGeometryGenerator
{
   /**
    * The QuadArray containing the coordinates and colours.
    */
   private final QuadArray quadArray;

   /**
    * Interpolator for the volume.
    */
   private final VolumeInterpolator interpolator;

   /**
    * Interpolator for the colour volume.
    */
   private final ColourVolumeInterpolator colourInterpolator;

   /**
    * The colour mapping for this image.
    */
   private ColourMapping colourMapping;

   /**
    * Flag set if the colour map is to be inverted.
    */
   private boolean inverted;

   /**
    * The minimum value for the colour map.
    */
   private double min;

   /**
    * The maximum value for the colour map.
    */
   private double max;

   /**
    * The background threshold value (used to segment the object).
    */
   private Double backgroundThreshold = null;

   /**
    * The last cut out point used.
    */
   private Point3f lastCutOutPoint = null;

   /**
    * Identifier for XY plane.
    */
   static private final int XY = 0;

   /**
    * Identifier for XZ plane.
    */
   static private final int XZ = 1;

   /**
    * Identifier for YZ plane.
    */
   static private final int YZ = 2;

   /**
    * The number of corners needed per image pixel.
    */
   static private final int CORNERS_PER_PIXEL = 4;

   /**
    * The number of co-ordinates needed per point.
    */
   static private final int COORDS_PER_POINT = 3;

   /**
    * The number of bytes per colour.
    */
   static private final int BYTES_PER_COLOUR = 3;

   /**
    * An opaque alpha value.
    */
   static private final byte OPAQUE = (byte)0xff;

   /**
    * Constructor for this object that sets the colour map and initialises the QuadArray.
    *
    * @param image         The image to be turned into an sequence of flat planes.
    * @param worker        The worker that is running this ImageGeometryGenerator.
    * @param colourMapping The colour mapping.
    * @param inverted      Set false if the colour map is not to be inverted, true otherwise.
    * @param minMax        The minimum and maximum values of the colour map.
    */
   OrthoPlanesGenerator( final ReadableImage image,
                         final ImageLoaderWorker worker,
                         final ColourMapping colourMapping,
                         final boolean inverted,
                         final double[] minMax )
      throws InstantiationException
   {
      super( image );
      this.colourMapping = colourMapping;
      this.inverted = inverted;
      // minMax must hold at least two values, min first then max.
      this.min = minMax[ 0 ];
      this.max = minMax[ 1 ];

      // set up the QuadArray
      final int nVertices = CORNERS_PER_PIXEL * ( ( this.nCols * this.nRows ) + ( this.nCols * this.nSlices ) +
            ( this.nRows * this.nSlices ) );
      // One quad per pixel of each of the three planes, stored back to back as XY, then XZ, then
      // YZ. For 256 x 256 x 20 this is 4 x (65536 + 5120 + 5120) = 303104 vertices. setPlane's
      // write offsets rely on this order.
      this.quadArray = new QuadArray( nVertices, 5 );
      this.quadArray.setCapability( 1 );
      this.quadArray.setCapability( 3 );
      this.quadArray.setCapability( 18 );

      // Exactly one of the two interpolators is non-null. setPlane picks its branch by testing
      // interpolator, so this split decides how every plane is coloured.
      if ( this.dataType.isColourType() )
      {
         // Colour types must supply their pixels as a byte array. Nearest-neighbour sampling gives
         // each quad the value of a single voxel; points outside the volume read as black.
         this.colourInterpolator = new ColourVolumeInterpolator( ( byte[] )image.getPix( true ), this.dataType,
                                                                 this.nCols, this.nRows, this.nSlices,
                                                                 this.pixelXSize,
                                                                 this.pixelYSize,
                                                                 this.pixelZSize,
                                                                 BoundaryCondition.FIXED,
                                                                 Color.BLACK,
                                                                 InterpolationType.NEAREST_NEIGHBOUR );
         this.interpolator = null;
      }
      else
      {
         // Points outside the volume read as 0.
         this.interpolator = VolumeInterpolator.getInstance( image.getPix( true ),
                                                             this.dataType,
                                                             this.nCols, this.nRows, this.nSlices,
                                                             this.pixelXSize, this.pixelYSize,
                                                             this.pixelZSize,
                                                             BoundaryCondition.FIXED,
                                                             0.0f,
                                                             InterpolationType.NEAREST_NEIGHBOUR );
         this.colourInterpolator = null;
      }
   }

   /**
    * Gets the geometry for the image.
    *
    * @param cutOutPoint the x, y and z positions at which to put to cut-out.
    * @param type        the type of cut-out to be done (ignored).
    * @param interrupter a holder class for monitoring if user wants us to stop.
    * @return an List containing the volume geometry as a QuadArray.
    */
   @Override
   public List< Geometry > getGeometry( final Point3f cutOutPoint,
                                        final CutOutType type,
                                        final CancellableThread.Flag interrupter )
   {
      final List< Geometry > list = new LinkedList<>();

      // A null point returns an empty list and clears lastCutOutPoint. The next non-null point
      // then rebuilds all three planes. While it is null, the setters only store their new values.
      if ( cutOutPoint != null )
      {
         // determine if we've moved the z plane
         if ( ( this.lastCutOutPoint == null ) ||
               ( cutOutPoint.z != this.lastCutOutPoint.z ) )
         {
            // Exact float comparison: any change in z, however small, rebuilds XY. An unchanged z
            // leaves XY as it was.
            setPlane( cutOutPoint, interrupter, XY );
         }

         // determine if we've moved the y plane
         if ( ( this.lastCutOutPoint == null ) ||
               ( cutOutPoint.y != this.lastCutOutPoint.y ) )
         {
            setPlane( cutOutPoint, interrupter, XZ );
         }

         // determine if we've moved the x plane
         if ( ( this.lastCutOutPoint == null ) ||
               ( cutOutPoint.x != this.lastCutOutPoint.x ) )
         {
            setPlane( cutOutPoint, interrupter, YZ );
         }

         // The same QuadArray instance is returned on every call and is updated in place.
         list.add( this.quadArray );
      }
      // Recorded even when null, so later setter calls know whether there is anything to rebuild.
      this.lastCutOutPoint = cutOutPoint;

      return list;
   }

   /**
    * Calculates the coordinates and colours to be written into the QuadArray for one plane.
    *
    * @param cutOutPoint the x, y and z positions at which to put to cut-out.
    * @param interrupter a holder class for monitoring if user wants us to stop.
    * @param whichPlane  which plane to calculate coords for (must be XY, XZ or YZ)
    */
   @SneakyThrows
   private synchronized void setPlane( final Point3f cutOutPoint,
                                       final CancellableThread.Flag interrupter,
                                       final int whichPlane )
   {
      // The plane's two in-plane axes are U and V; W is the axis it is cut across. uCoord, vCoord
      // and wCoord map them to x, y, z slots (0, 1, 2) in each point triple.
      int U,                                            // the number of columns
            V,                                         // the number of rows
            uCoord,                                   // the u co-ordinate of the coordinates array
            vCoord,                                   // the v co-ordinate of the coordinates array
            wCoord;                                   // the w co-ordinate of the coordinates array
      float FoVU,                                      // the field of view along U
            FoVV,                                      // the field of view along V
            pixelUSize,                                // the pixel size along U
            pixelVSize,                                // the pixel size along V
            wPosition;                                 // the position along W

      switch ( whichPlane )
      {
         case XY:  // this is the XY plane
            U = this.nCols;
            V = this.nRows;
            FoVU = this.getFoVX();
            FoVV = this.getFoVY();
            pixelUSize = this.pixelXSize;
            pixelVSize = this.pixelYSize;
            uCoord = 0;
            vCoord = 1;
            wCoord = 2;
            wPosition = cutOutPoint.z;
            break;

         case XZ:  // this is the XZ plane
            U = this.nCols;
            V = this.nSlices;
            FoVU = this.getFoVX();
            FoVV = this.getFoVZ();
            pixelUSize = this.pixelXSize;
            pixelVSize = this.pixelZSize;
            uCoord = 0;
            vCoord = 2;
            wCoord = 1;
            wPosition = cutOutPoint.y;
            break;

         case YZ:  // this is the YZ plane
            U = this.nRows;
            V = this.nSlices;
            FoVU = this.getFoVY();
            FoVV = this.getFoVZ();
            pixelUSize = this.pixelYSize;
            pixelVSize = this.pixelZSize;
            uCoord = 1;
            vCoord = 2;
            wCoord = 0;
            wPosition = cutOutPoint.x;
            break;

         default:
            // Only XY, XZ and YZ are valid.
            throw new InternalError( "bad plane identifier" );
      }

      int index = 0;
      float[] coords;
      byte[] colourBytes = null; // colour interleaved bytes
      // 12 floats per pixel: 4 corners of 3 coordinates, hence the index * 12 strides below.
      coords = new float[ COORDS_PER_POINT * CORNERS_PER_PIXEL * U * V ];
      colourBytes = new byte[ BYTES_PER_COLOUR * CORNERS_PER_PIXEL * U * V ];
      // One sample point per pixel, at the quad's centre, 3 floats each.
      float[] interpolationPoints = new float[ COORDS_PER_POINT * U * V ];
      // Quads start at -FoV/2 on both axes and step by one pixel size, giving one quad per pixel.
      float iStartV = -FoVV / 2.0f;
      for ( int v = 0; v < V; v++ )
      {
         float iStart = -FoVU / 2.0f;
         // Cancellation is checked once per row. The QuadArray is only written after all loops
         // finish, so a cancelled call leaves this plane's previous geometry and colours
         // unchanged.
         if ( interrupter != null && interrupter.isSet() ) throw new CancelledException( "cancelled" );
         for ( int u = 0; u < U; u++ )
         {
            // first point
            coords[ index * 12 + uCoord ] = iStart;
            // Corners go (u, v), (u+1, v), (u+1, v+1), (u, v+1), so every quad has the same
            // winding.
            coords[ index * 12 + vCoord ] = iStartV;
            coords[ index * 12 + wCoord ] = wPosition;

            // second point on the u+1 side
            coords[ index * 12 + 3 + uCoord ] = iStart + pixelUSize;
            coords[ index * 12 + 3 + vCoord ] = iStartV;
            coords[ index * 12 + 3 + wCoord ] = wPosition;

            //  third point on the u+1, v+1 corner
            coords[ index * 12 + 3 + 3 + uCoord ] = iStart + pixelUSize;
            coords[ index * 12 + 3 + 3 + vCoord ] = iStartV + pixelVSize;
            coords[ index * 12 + 3 + 3 + wCoord ] = wPosition;

            // and the fourth point on the v+1 side
            coords[ index * 12 + 3 + 3 + 3 + uCoord ] = iStart;
            coords[ index * 12 + 3 + 3 + 3 + vCoord ] = iStartV + pixelVSize;
            coords[ index * 12 + 3 + 3 + 3 + wCoord ] = wPosition;

            // record the centre point in the interpolation points array
            interpolationPoints[ index * 3 + uCoord ] = iStart + pixelUSize / 2.0f;
            interpolationPoints[ index * 3 + vCoord ] = iStartV + pixelVSize / 2.0f;
            interpolationPoints[ index * 3 + wCoord ] = wPosition;

            // index runs v * U + u; the colour loops below depend on this order.
            index++;
            iStart += pixelUSize;
         } // for U
         iStartV += pixelVSize;
      } // for V

      // Greyscale path: sample values are mapped through the colour map. The else branch handles
      // colour data types.
      if ( this.interpolator != null )
      {
         // interpolate the pixel values
         final float[] voxelValues = this.interpolator.interpolate( interpolationPoints, ( float[] )null );

         // work out the colours corresponding to the voxel values
         final byte[] colourIndices = new byte[ U * V ];
         this.colourMapping.colourLookup( U, V,
                                          voxelValues,
                                          0,
                                          PixelDataType.FLOAT,
                                          colourIndices,
                                          this.min,
                                          this.max,
                                          this.inverted,
                                          ( BitSet )null,
                                          false,
                                          ( ComplexMode )null );

         index = 0; // index into colours
         // The loop counters are unused and only the running index matters. So colours and
         // coordinates line up with the v-outer, u-inner order used to build the coords, whatever
         // the loop nesting.
         for ( int u = 0; u < U; u++ )
         {
            for ( int v = 0; v < V; v++ )
            {
               // use the index to get the colour...
               Color colour = this.colourMapping.getColour( ( short )( colourIndices[ index ] & 0xff ) );
               byte r = ( byte )( colour.getRed() & 0xff );
               byte g = ( byte )( colour.getGreen() & 0xff );
               byte b = ( byte )( colour.getBlue() & 0xff );

               // put the colours into the colourBytes array
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 0 ] = r;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 1 ] = g;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 2 ] = b;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 0 ] = r;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 1 ] = g;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 2 ] = b;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 0 ] = r;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 1 ] = g;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 2 ] = b;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 3 + 0 ] = r;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 3 + 1 ] = g;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 3 + 2 ] = b;

               // If the voxel value is below the background threshold, the pixel is hidden by moving its corners away
               if ( this.backgroundThreshold != null )
               {
                  double voxelVal = voxelValues[ index ];
                  // Only values strictly below the threshold are hidden; a value equal to it stays
                  // visible.
                  if ( voxelVal < this.backgroundThreshold )
                  {
                     coords[ index * 12 + 3 + 3 + 3 + wCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + 3 + 3 + vCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + 3 + 3 + uCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + 3 + wCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + 3 + vCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + 3 + uCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + wCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + vCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + uCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + wCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + vCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + uCoord ] = Float.MAX_VALUE;
                  }
               }
               index++;
            } // for V
         } // for U
      }
      else // colour image
      {
         // interpolate the pixel values
         final byte[] voxelValues = this.colourInterpolator.interpolate( interpolationPoints, ( byte[] )null );

         // work out the colours corresponding to the voxel values
         final int[] convertedCols = new int[ U * V ];
         switch ( this.dataType )
         {
            case RGB_INTERLACED:
               // min and max are cast to short for the colour-data lookups.
               ColourMapping.colourLookupRGBInterlaced( U, V, voxelValues, 0, convertedCols,
                                                        ( short )this.min,
                                                        ( short )this.max,
                                                        this.inverted,
                                                        ( BitSet )null,
                                                        false, OPAQUE, false );
               break;

            case RGB_BY_PLANE:
               ColourMapping.colourLookupRGBByPlane( U, V, voxelValues, 0, convertedCols,
                                                     ( short )this.min,
                                                     ( short )this.max,
                                                     this.inverted,
                                                     ( BitSet )null,
                                                     false, OPAQUE, false );
               break;

            case COLOURPACKED:
               ColourMapping.colourLookupColourPacked( U, V, voxelValues, 0, convertedCols,
                                                       ( short )this.min,
                                                       ( short )this.max,
                                                       this.inverted,
                                                       ( BitSet )null,
                                                       false, OPAQUE, false );
               break;

            default:
               assert ( false ) : this.dataType.toString() + " not implemented in " + this.getClass();
         }

         index = 0; // index into colours
         // As above, only the running index is used, so pixel order matches the coordinate and
         // interpolation arrays.
         for ( int u = 0; u < U; u++ )
         {
            for ( int v = 0; v < V; v++ )
            {
               int convertedCol = convertedCols[ index ];

               // use the index to get the colour...
               byte r = ( byte )( ( convertedCol >> 16 ) & 0xff );
               byte g = ( byte )( ( convertedCol >> 8 ) & 0xff );
               byte b = ( byte )( ( convertedCol >> 0 ) & 0xff );

               // put the colours into the colourBytes array
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 0 ] = r;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 1 ] = g;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 2 ] = b;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 0 ] = r;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 1 ] = g;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 2 ] = b;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 0 ] = r;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 1 ] = g;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 2 ] = b;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 3 + 0 ] = r;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 3 + 1 ] = g;
               colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 3 + 3 + 3 + 2 ] = b;

               // If the voxel luminance is below the background threshold, the pixel is hidden by moving its corners away
               if ( this.backgroundThreshold != null )
               {
                  // Luminance is taken from the bytes just written, so the threshold applies to
                  // the displayed colour.
                  double voxelLuminance = PixelDataType.toLuminance( colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL ],
                                                                     colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 1 ],
                                                                     colourBytes[ index * BYTES_PER_COLOUR * CORNERS_PER_PIXEL + 2 ] );
                  if ( voxelLuminance < this.backgroundThreshold )
                  {
                     coords[ index * 12 + 3 + 3 + 3 + wCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + 3 + 3 + vCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + 3 + 3 + uCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + 3 + wCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + 3 + vCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + 3 + uCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + wCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + vCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + 3 + uCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + wCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + vCoord ] = Float.MAX_VALUE;
                     coords[ index * 12 + uCoord ] = Float.MAX_VALUE;
                  }
               }
               index++;
            } // for V
         } // for U
      }

      // update the QuadArray
      switch ( whichPlane )
      {
         case XY:  // this is the XY plane
            this.quadArray.setCoordinates( 0, coords );
            this.quadArray.setColors( 0, colourBytes );
            break;

         case XZ:  // this is the XZ plane
            // XZ starts after the XY quads. For 256 x 256 x 20 this is 4 x 65536 = 262144.
            this.quadArray.setCoordinates( CORNERS_PER_PIXEL * ( this.nCols * this.nRows ), coords );
            this.quadArray.setColors( CORNERS_PER_PIXEL * ( this.nCols * this.nRows ), colourBytes );
            break;

         case YZ:  // this is the YZ plane
            // YZ starts after the XY and XZ quads. For 256 x 256 x 20 this is 4 x (65536 + 5120) =
            // 282624.
            this.quadArray.setCoordinates( CORNERS_PER_PIXEL * ( ( this.nCols * this.nRows ) + ( this.nCols * nSlices ) ), coords );
            this.quadArray.setColors( CORNERS_PER_PIXEL * ( ( this.nCols * this.nRows ) + ( this.nCols * nSlices ) ), colourBytes );
            break;
      } // switch
   } // setPlane()

   /**
    * Sets the minimum, maximum and background threshold values.
    *
    * @param min               the minimum value of the colour map
    * @param max               the maximum value of the colour map
    * @param backgroundThreshold  the background threshold.
    * @param interrupter a holder class for monitoring if user wants us to stop.
    */
   void setMinMaxThreshold( final double min,
                            final double max,
                            final Double backgroundThreshold,
                            final CancellableThread.Flag interrupter )
   {
      // The new values are stored before rebuilding. If a rebuild is cancelled, they stay in
      // force. Planes rebuilt before the cancel show them, and the rest keep their old colours
      // until rebuilt.
      this.min = min;
      this.max = max;
      this.backgroundThreshold = backgroundThreshold;
      try
      {
         // lets the compiler accept the catch of the sneakily thrown exception
         if ( false )
         {
            throw ( CancelledException )null;
         }
         if ( this.lastCutOutPoint != null )
         {
            // Each plane is rebuilt at the last cut-out point so the new range and threshold take
            // effect without moving the cut.
            this.setPlane( this.lastCutOutPoint, interrupter, XY );
            this.setPlane( this.lastCutOutPoint, interrupter, XZ );
            this.setPlane( this.lastCutOutPoint, interrupter, YZ );
         }
      }
      catch ( CancelledException ce )
      {
         // Cancellation is swallowed; the caller gets no indication.
         return;
      }
   }

   /**
    * Sets the new colour mapping object for this object.
    *
    * @param cfunc    the new colour mapping function.
    * @param inverted set true if the colour map is to be inverted.
    */
   void setColourMapping( ColourMapping cfunc, boolean inverted )
   {
      this.colourMapping = cfunc;
      this.inverted = inverted;
      try
      {
         // lets the compiler accept the catch of the sneakily thrown exception
         if ( false )
         {
            throw ( CancelledException )null;
         }
         if ( this.lastCutOutPoint != null )
         {
            // A null interrupter means these rebuilds cannot be cancelled, so all three planes
            // always finish.
            this.setPlane( this.lastCutOutPoint, null, XY );
            this.setPlane( this.lastCutOutPoint, null, XZ );
            this.setPlane( this.lastCutOutPoint, null, YZ );
         }
      }
      catch ( CancelledException ce )
      {
         return;
      }
   }
} // class OrthoPlanesGenerator
