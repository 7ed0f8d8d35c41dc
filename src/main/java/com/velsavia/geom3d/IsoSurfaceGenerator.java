package com.velsavia.geom3d;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import lombok.SneakyThrows;

/**
 * Reads a 3D image, and generates an iso-surface.
 */
public class IsoSurfaceGenerator extends ImageGeometryGenerator
{
	/** The maximum number of dots to put in the progress bar. */
	private static final int MAX_DOTS = 30;

	/** The iso-surface for the current iso-surface value, if available. */
	private IndexedTriangleArray isoSurface = null;

	/**
	 * A reference to the SelectionDialog (may be null).
	 */
	private final IsoSurfaceSelectionDialog selectionDialog;

	/** The floating point pixel values from the image. */
	final float[] pixels;

	/** A volume interpolator. */
	private final VolumeInterpolator interpolator;

	/** The default number of smoothing iterations. */
	private static final int DEFAULT_N_SMOOTHING_ITER = 5;

	/**
	 * Creates a new IsoSurfaceGenerator.
	 * @param im          the ReadableImage to use.
	 * @param selectionDialog  a reference to the SelectionDialog (may be null).
	 */
	public IsoSurfaceGenerator(final ReadableImage im,
							   final IsoSurfaceSelectionDialog selectionDialog)
		throws InstantiationException
	{
		super(im);

		this.selectionDialog = selectionDialog;
		this.pixels = this.dataType.getPixelsAsFloat(im.getPix(true));

		// setNormals samples one pixel beyond each vertex, so samples can fall outside the volume.
		// The fixed boundary value of 0 is used there.
		this.interpolator = VolumeInterpolator.getInstance(this.pixels, PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices,
																	this.pixelXSize, this.pixelYSize, this.pixelZSize, BoundaryCondition.FIXED,
																	Float.valueOf(0.0f),
																	InterpolationType.LINEAR);
	}

	/**
	 * Sets the iso-surface level, and generates the iso-surface.
	 * @param level             the iso-surface level.
	 * @param nSmoothingIter    the number of smoothing iterations (may be zero).
	 * @param cancelFlag  A CancellationFlag to allow the user to cancel the operation (may be null).
	 */
	public void setLevel(final float level,
						 final int nSmoothingIter,
						 final CancellableThread.Flag cancelFlag)
	{
		// A range of -MAX_VALUE to MAX_VALUE lets every slab pass the z test in the general
		// setLevel.
		this.setLevel(level, -Float.MAX_VALUE, Float.MAX_VALUE, nSmoothingIter, cancelFlag);
	}

	/**
	 * Method to obtain the geometry for this generator.
	 * @param rois         a list of ROIs to restrict the area from which the geometry
	 *                     will be constructed.
	 * @param cancelFlag   a CancellableThread.Flag to allow the user to cancel the operation
	 *                     (may be null).
	 * @return             a list of javax.media.j3d.IndexedTriangleArray objects.
	 */
	public List<IndexedTriangleArray> getGeometry(final List<ROI> rois,
												  final CancellableThread.Flag cancelFlag)
		throws CancelledException, ROIException, InstantiationException
	{
		// convert masked area to UNCImage byte pixels
		try (UNCImage maskImage = new UNCImage(UNCPixFormat.BYTE, 3, new int[]{this.nSlices, this.nRows, this.nCols}))
		{
			// Spacing is given in x, y, z order while the dimensions are given slices, rows, cols.
			maskImage.setPixelSpacing(new Float[]{this.pixelXSize, this.pixelYSize, this.pixelZSize});
			PixelDataType maskImageDataType = maskImage.getPixelDataType();
			Float maskZMin = Float.MAX_VALUE;
			Float maskZMax = -Float.MAX_VALUE;
			byte[] pixels = new byte[this.nCols*this.nRows];
			for (int slice=0; slice<this.nSlices; slice++)
			{
				if (cancelFlag != null && cancelFlag.isSet())
					throw new CancelledException("cancelled");
				List<ROI> masks = new LinkedList<>();
				// A marker is always the first entry, so the list passed to getStats is never
				// empty, even on slices with no ROI.
				masks.add(new Marker(0.0, 0.0));
				for (ROI roi:rois)
				{
					if (cancelFlag != null && cancelFlag.isSet())
						throw new CancelledException("cancelled");
					// Deleted ROIs and ROIs on other slices do not contribute to this slice's
					// mask.
					if (roi.getSlice() == slice && !roi.isDeleted())
					{
						masks.add(roi);
						// maskZMin is set once, at the first slice carrying an ROI, while maskZMax
						// follows the last such slice. If no slice has an ROI, they stay at
						// MAX_VALUE and -MAX_VALUE, no slab passes the range test, and the
						// empty-surface placeholder results.
						if (maskZMin == Float.MAX_VALUE)
							maskZMin = (float)ROI.pixPosToMm((float)slice+0.5f, this.nSlices, this.pixelZSize);
						maskZMax = (float)ROI.pixPosToMm((float)slice+0.5f, this.nSlices, this.pixelZSize);
					}
				}
				// The buffer is reused for every slice, so it must be refilled before getStats
				// writes this slice's mask into it.
				Arrays.fill(pixels, (byte)0xff);
				ROI.getStats(masks, pixels, maskImageDataType, this.nCols, this.nRows, 0, this.pixelXSize, this.pixelYSize, CombineMode.UNION, MaskAction.MASK_OUTSIDE_SOFT,
							 MaskMode.HALF, 0.0, ComplexMode.MAGNITUDE);
				if (cancelFlag != null && cancelFlag.isSet())
					throw new CancelledException("cancelled");
				maskImage.putSlice(pixels, slice);
			}

			/* create a new ImageGeometryGenerator for the ROI area only */
			IsoSurfaceGenerator isoSurfaceGenerator = new IsoSurfaceGenerator(maskImage, this.selectionDialog);
			// Half of the 0xff fill value, 127.5, so the surface lies midway between pixels
			// holding 0xff and pixels holding zero. Only slabs within the ROI slice range are
			// searched.
			isoSurfaceGenerator.setLevel((float)0xff/2, maskZMin, maskZMax, DEFAULT_N_SMOOTHING_ITER, cancelFlag);
			// This replaces the whole-image surface, so later cut-away calls work on the ROI
			// surface.
			this.isoSurface = isoSurfaceGenerator.isoSurface;

			List<IndexedTriangleArray> newGeom = new LinkedList<>();
			newGeom.add(this.isoSurface);
			return newGeom;
		}
	}

	/**
	 * Sets the iso-surface level, and generates the iso-surface.
	 * @param level             the iso-surface level.
	 * @param zMin              the minimum z plane position in mm (-Float.MAX_VALUE to start at the first slice).
	 * @param zMax              the maximum z plane position in mm (Float.MAX_VALUE for end of range).
	 * @param nSmoothingIter    the number of smoothing iterations (may be zero).
	 * @param cancelFlag  A CancellationFlag to allow the user to cancel the operation (may be null).
	 */
	@SneakyThrows
	void setLevel(final float level,
				  final float zMin,
				  final float zMax,
				  final int nSmoothingIter,
				  final CancellableThread.Flag cancelFlag)
	{
		ArrayList<Triangle> triangles = new ArrayList<Triangle>();

		// this slice and next are the first and second z planes which enclose the
		// iso-surface to be found
		int thisSlice = 0;
		// The start slice is only computed when a lower limit was given. floor picks the slice at
		// or below zMin.
		if (zMin > -Float.MAX_VALUE)
			thisSlice = (int)Math.floor(ROI.mmPosToPix(zMin, this.pixelZSize, this.nSlices));
		// Position in mm of the centre of the start slice. It is advanced by pixelZSize per slice
		// below.
		float thisSlicePos = (float)ROI.pixPosToMm((float)thisSlice+0.5f, this.nSlices, this.pixelZSize);

		/* set up some threads to process the slices */
		int availProcessors = Runtime.getRuntime().availableProcessors();
		List<SliceTrianglesGeneratorThread> threads = new LinkedList<>();

		// Each thread works on the slab between slice and slice+1, so the last slice is never a
		// starting plane.
		for (int slice=thisSlice; slice<this.nSlices-1; slice++)
		{
			if (this.selectionDialog != null)
			{
				StringBuilder stringBuilder = new StringBuilder("creating iso-surface");
				stringBuilder.append(" .");
				// For example, with 30 dots, thisSlice 0, nSlices 21 and slice 10, this gives
				// 30*10/21 = 14 dots. The loop body never runs when thisSlice >= nSlices, so the
				// divisor is never zero here.
				int nDots = (IsoSurfaceGenerator.MAX_DOTS * (slice-thisSlice))/(this.nSlices-thisSlice);
				for (int i=0; i<nDots; i++)
					stringBuilder.append(".");
				this.selectionDialog.showStatus(stringBuilder.toString());
			}

			// A slab is used only if its lower plane is at or above zMin and its upper plane is
			// at or below zMax. For example, with 2 mm slices, zMin 0 and zMax 10, slabs starting
			// at 0, 2, 4, 6 and 8 mm qualify.
			if (thisSlicePos >= zMin && thisSlicePos+this.pixelZSize <= zMax)
			{
				/* wait for a thread to finish, if the queue is full */
				while (threads.size() >= availProcessors)
				{
					try
					{
						threads.get(0).join();
					}
					catch (InterruptedException e)
					{
						throw new CancelledException("cancelled");
					}
					threads.remove(0);
				}

				// All threads append to the same triangles list. Triangles are only read after
				// every thread has been joined.
				SliceTrianglesGeneratorThread thread = new SliceTrianglesGeneratorThread(this, slice, level, triangles, thisSlicePos, this.nCols, this.nRows,
																						 this.pixelXSize, this.pixelYSize, this.pixelZSize, cancelFlag);
				thread.start();
				threads.add(thread);
				if (cancelFlag != null && cancelFlag.isSet())
					throw new CancelledException("cancelled");
			}
			thisSlicePos += this.pixelZSize;
		}

		/* wait for the threads to finish */
		while (threads.size() > 0)
		{
			try
			{
				threads.get(0).join();
			}
			catch (InterruptedException e)
			{
				throw new CancelledException("cancelled");
			}
			// Cancellation is checked after each join, so threads not yet joined may still be
			// running when the exception is thrown.
			if (cancelFlag != null && cancelFlag.isSet())
				throw new CancelledException("cancelled");
			threads.remove(0);
		}

		// The TreeSet merges vertices that triangles share into single entries using
		// ComparablePoint3f ordering. That same order is what the binary searches below depend on.
		TreeSet<ComparablePoint3f> sortedVertices = new TreeSet<ComparablePoint3f>();

		int tricounter = 0;
		int n_triangles = triangles.size();
		for (Triangle t : triangles)
		{
			if (tricounter % 10000 == 0)
			{
				if (this.selectionDialog != null)
				{
					StringBuilder stringBuilder = new StringBuilder("sorting triangles");
					stringBuilder.append(" .");
					int nDots = (IsoSurfaceGenerator.MAX_DOTS * tricounter) / n_triangles;
					for (int i = 0; i < nDots; i++)
						stringBuilder.append(".");
					this.selectionDialog.showStatus(stringBuilder.toString());
				}
				if (cancelFlag != null && cancelFlag.isSet())
					throw new CancelledException("cancelled");
			}
			tricounter++;
			sortedVertices.add(t.v[0]);
			sortedVertices.add(t.v[1]);
			sortedVertices.add(t.v[2]);
		}

		int n_vertices = sortedVertices.size();
		// With no vertices, a placeholder triangle is built instead, so callers always receive a
		// non-empty IndexedTriangleArray.
		if (n_vertices > 0)
		{
			// set up triangle array
			// needs read access to the count, coordinates, normals and coordinate indices
			this.isoSurface = new IndexedTriangleArray(n_vertices, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.USE_COORD_INDEX_ONLY,
					3 * n_triangles);
			this.isoSurface.setCapability(GeometryArray.ALLOW_COUNT_READ);
			this.isoSurface.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
			this.isoSurface.setCapability(GeometryArray.ALLOW_NORMAL_READ);
			this.isoSurface.setCapability(IndexedTriangleArray.ALLOW_COORDINATE_INDEX_READ);

			// set up coordinates indexes
			Point3f[] sortedV = ComparablePoint3f.toVerticesArray(sortedVertices);

			this.isoSurface.setCoordinates(0, sortedV);
			int[] coordinateIndices = new int[3 * n_triangles];
			int ii = 0;
			for (Triangle t : triangles)
			{
				// ii advances by 3 per triangle, so it is a multiple of 10000 only at multiples of
				// 30000. That is, progress and cancellation are checked every 10000 triangles.
				if (ii % 10000 == 0)
				{
					if (this.selectionDialog != null)
					{
						StringBuilder stringBuilder = new StringBuilder("indexing triangles");
						stringBuilder.append(" .");
						// ii counts indices, three per triangle, hence the extra division by 3.
						// For example, ii = 30000 of 3*50000 gives 30*30000/50000/3 = 6 dots.
						int nDots = (IsoSurfaceGenerator.MAX_DOTS * ii) / n_triangles / 3;
						for (int i = 0; i < nDots; i++)
							stringBuilder.append(".");
						this.selectionDialog.showStatus(stringBuilder.toString());
					}
					if (cancelFlag != null && cancelFlag.isSet())
						throw new CancelledException("cancelled");
				}

				// find index of matching vertex
				coordinateIndices[ii++] = Arrays.binarySearch(sortedV, 0, n_vertices, t.v[0]);
				coordinateIndices[ii++] = Arrays.binarySearch(sortedV, 0, n_vertices, t.v[1]);
				coordinateIndices[ii++] = Arrays.binarySearch(sortedV, 0, n_vertices, t.v[2]);
			}
			this.isoSurface.setCoordinateIndices(0, coordinateIndices);

			// set up normals
			IsoSurfaceGenerator.setNormals(this.isoSurface, this.interpolator, this.pixelXSize, this.pixelYSize, this.pixelZSize, this.selectionDialog, cancelFlag);

			// setNormals must run before smoothing, since smooth moves each vertex along its
			// current normal.
			if (nSmoothingIter > 0)
			{
				IsoSurfaceGenerator.smooth(this.isoSurface, nSmoothingIter, this.interpolator, this.pixelXSize, this.pixelYSize, this.pixelZSize, this.selectionDialog, cancelFlag);
				IsoSurfaceGenerator.setNormals(this.isoSurface, this.interpolator, this.pixelXSize, this.pixelYSize, this.pixelZSize, this.selectionDialog, cancelFlag);
			}

			if (this.selectionDialog != null) this.selectionDialog.showStatus("done");
		}
		else // empty isoSurface - make a null triangle:
		{
			if (this.selectionDialog != null) this.selectionDialog.showStatus("empty iso-surface");

			// set up triangle array
			// needs read access to the count, coordinates, normals and coordinate indices
			this.isoSurface = new IndexedTriangleArray(3, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.USE_COORD_INDEX_ONLY, 3);
			this.isoSurface.setCapability(GeometryArray.ALLOW_COUNT_READ);
			this.isoSurface.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
			this.isoSurface.setCapability(GeometryArray.ALLOW_NORMAL_READ);
			this.isoSurface.setCapability(IndexedTriangleArray.ALLOW_COORDINATE_INDEX_READ);

			// set up coordinates indexes
			Point3f[] sortedV = new Point3f[3];
			sortedV[0] = new Point3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
			sortedV[1] = new Point3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
			sortedV[2] = new Point3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
			this.isoSurface.setCoordinates(0, sortedV);
			int[] coordinateIndices = new int[3];
			coordinateIndices[0] = 0;
			coordinateIndices[1] = 1;
			coordinateIndices[2] = 2;
			this.isoSurface.setCoordinateIndices(0, coordinateIndices);
			Vector3f[] normals = new Vector3f[3];
			// The gradient cannot be sampled at these positions, so a fixed unit normal is used.
			normals[0] = new Vector3f(1.0f, 0.0f, 0.0f);
			normals[1] = new Vector3f(1.0f, 0.0f, 0.0f);
			normals[2] = new Vector3f(1.0f, 0.0f, 0.0f);
			this.isoSurface.setNormals(0, normals);

		}
	}

	/**
	 * Sets the normals to the current coordinates.
	 * @param array        the IndexedTriangleArray whose normals are set.
	 * @param interpolator the VolumeInterpolator to use (must have been initialised with the volume).
	 * @param pixelXSize   the pixel size in the X dimension in mm.
	 * @param pixelYSize   the pixel size in the Y dimension in mm.
	 * @param pixelZSize   the pixel size in the Z dimension in mm.
	 * @param dialog       the IsoSurfaceSelectionDialog (may be null).
	 * @param cancelFlag   a Flag to enable cancellation of this operation (may be null).
	 */
	@SneakyThrows
	private static void setNormals(final IndexedTriangleArray array,
								   final VolumeInterpolator interpolator,
								   final float pixelXSize, final float pixelYSize, final float pixelZSize,
								   final IsoSurfaceSelectionDialog dialog,
								   final CancellableThread.Flag cancelFlag)
	{
		float[] gridPrevPrev = new float[3];
		float[] gridThisPrev = new float[3];
		float[] gridNextPrev = new float[3];
		float[] gridPrevThis = new float[3];
		float[] gridThisThis = new float[3];
		float[] gridNextThis = new float[3];
		float[] gridPrevNext = new float[3];
		float[] gridThisNext = new float[3];
		float[] gridNextNext = new float[3];

		float[] gridPrevPrevPrev = new float[3];
		float[] gridThisPrevPrev = new float[3];
		float[] gridNextPrevPrev = new float[3];
		float[] gridPrevThisPrev = new float[3];
		float[] gridThisThisPrev = new float[3];
		float[] gridNextThisPrev = new float[3];
		float[] gridPrevNextPrev = new float[3];
		float[] gridThisNextPrev = new float[3];
		float[] gridNextNextPrev = new float[3];

		float[] gridPrevPrevNext = new float[3];
		float[] gridThisPrevNext = new float[3];
		float[] gridNextPrevNext = new float[3];
		float[] gridPrevThisNext = new float[3];
		float[] gridThisThisNext = new float[3];
		float[] gridNextThisNext = new float[3];
		float[] gridPrevNextNext = new float[3];
		float[] gridThisNextNext = new float[3];
		float[] gridNextNextNext = new float[3];

		// pack all the points together
		float[] bigGrid = new float[27*3];
		float[] bigGridValues = new float[27];

		int nVertices = array.getVertexCount();
		Point3f thisPoint = new Point3f();
		for (int i = 0; i < nVertices; i++)
		{
			if (i % 10000 == 0)
			{
				if (dialog != null)
				{
					StringBuilder stringBuilder = new StringBuilder("setting normals");
					stringBuilder.append(" .");
					int nDots = (IsoSurfaceGenerator.MAX_DOTS * i) / nVertices;
					for (int j = 0; j < nDots; j++)
						stringBuilder.append(".");
					dialog.showStatus(stringBuilder.toString());
				}
				if (cancelFlag != null && cancelFlag.isSet())
					throw new CancelledException("cancelled");
			}

			array.getCoordinate(i, thisPoint);

			// get (exact) points to sample the image at
			float x = thisPoint.x;
			float y = thisPoint.y;
			float z = thisPoint.z;

			// The first nine samples all lie one pixel below z, despite their two-part names. The
			// ...Prev group lies at z itself and the ...Next group one pixel above, so slot k is
			// at x offset k%3, y offset (k/3)%3 and z offset k/9, each minus one.
			gridPrevPrev[0] = x-pixelXSize;  gridPrevPrev[1] = y-pixelYSize;  gridPrevPrev[2] = z-pixelZSize;
			gridThisPrev[0] = x;             gridThisPrev[1] = y-pixelYSize;  gridThisPrev[2] = z-pixelZSize;
			gridNextPrev[0] = x+pixelXSize;  gridNextPrev[1] = y-pixelYSize;  gridNextPrev[2] = z-pixelZSize;
			gridPrevThis[0] = x-pixelXSize;  gridPrevThis[1] = y;             gridPrevThis[2] = z-pixelZSize;
			gridThisThis[0] = x;             gridThisThis[1] = y;             gridThisThis[2] = z-pixelZSize;
			gridNextThis[0] = x+pixelXSize;  gridNextThis[1] = y;             gridNextThis[2] = z-pixelZSize;
			gridPrevNext[0] = x-pixelXSize;  gridPrevNext[1] = y+pixelYSize;  gridPrevNext[2] = z-pixelZSize;
			gridThisNext[0] = x;             gridThisNext[1] = y+pixelYSize;  gridThisNext[2] = z-pixelZSize;
			gridNextNext[0] = x+pixelXSize;  gridNextNext[1] = y+pixelYSize;  gridNextNext[2] = z-pixelZSize;

			gridPrevPrevPrev[0] = x-pixelXSize;  gridPrevPrevPrev[1] = y-pixelYSize;  gridPrevPrevPrev[2] = z;
			gridThisPrevPrev[0] = x;             gridThisPrevPrev[1] = y-pixelYSize;  gridThisPrevPrev[2] = z;
			gridNextPrevPrev[0] = x+pixelXSize;  gridNextPrevPrev[1] = y-pixelYSize;  gridNextPrevPrev[2] = z;
			gridPrevThisPrev[0] = x-pixelXSize;  gridPrevThisPrev[1] = y;             gridPrevThisPrev[2] = z;
			gridThisThisPrev[0] = x;             gridThisThisPrev[1] = y;             gridThisThisPrev[2] = z;
			gridNextThisPrev[0] = x+pixelXSize;  gridNextThisPrev[1] = y;             gridNextThisPrev[2] = z;
			gridPrevNextPrev[0] = x-pixelXSize;  gridPrevNextPrev[1] = y+pixelYSize;  gridPrevNextPrev[2] = z;
			gridThisNextPrev[0] = x;             gridThisNextPrev[1] = y+pixelYSize;  gridThisNextPrev[2] = z;
			gridNextNextPrev[0] = x+pixelXSize;  gridNextNextPrev[1] = y+pixelYSize;  gridNextNextPrev[2] = z;

			gridPrevPrevNext[0] = x-pixelXSize;  gridPrevPrevNext[1] = y-pixelYSize;  gridPrevPrevNext[2] = z+pixelZSize;
			gridThisPrevNext[0] = x;             gridThisPrevNext[1] = y-pixelYSize;  gridThisPrevNext[2] = z+pixelZSize;
			gridNextPrevNext[0] = x+pixelXSize;  gridNextPrevNext[1] = y-pixelYSize;  gridNextPrevNext[2] = z+pixelZSize;
			gridPrevThisNext[0] = x-pixelXSize;  gridPrevThisNext[1] = y;             gridPrevThisNext[2] = z+pixelZSize;
			gridThisThisNext[0] = x;             gridThisThisNext[1] = y;             gridThisThisNext[2] = z+pixelZSize;
			gridNextThisNext[0] = x+pixelXSize;  gridNextThisNext[1] = y;             gridNextThisNext[2] = z+pixelZSize;
			gridPrevNextNext[0] = x-pixelXSize;  gridPrevNextNext[1] = y+pixelYSize;  gridPrevNextNext[2] = z+pixelZSize;
			gridThisNextNext[0] = x;             gridThisNextNext[1] = y+pixelYSize;  gridThisNextNext[2] = z+pixelZSize;
			gridNextNextNext[0] = x+pixelXSize;  gridNextNextNext[1] = y+pixelYSize;  gridNextNextNext[2] = z+pixelZSize;

			// pack them all together, x varying fastest, then y, then z
			System.arraycopy(gridPrevPrev, 0, bigGrid, 3*0, 3);
			System.arraycopy(gridThisPrev, 0, bigGrid, 3*1, 3);
			System.arraycopy(gridNextPrev, 0, bigGrid, 3*2, 3);
			System.arraycopy(gridPrevThis, 0, bigGrid, 3*3, 3);
			System.arraycopy(gridThisThis, 0, bigGrid, 3*4, 3);
			System.arraycopy(gridNextThis, 0, bigGrid, 3*5, 3);
			System.arraycopy(gridPrevNext, 0, bigGrid, 3*6, 3);
			System.arraycopy(gridThisNext, 0, bigGrid, 3*7, 3);
			System.arraycopy(gridNextNext, 0, bigGrid, 3*8, 3);

			System.arraycopy(gridPrevPrevPrev, 0, bigGrid, 3*9, 3);
			System.arraycopy(gridThisPrevPrev, 0, bigGrid, 3*10, 3);
			System.arraycopy(gridNextPrevPrev, 0, bigGrid, 3*11, 3);
			System.arraycopy(gridPrevThisPrev, 0, bigGrid, 3*12, 3);
			System.arraycopy(gridThisThisPrev, 0, bigGrid, 3*13, 3);
			System.arraycopy(gridNextThisPrev, 0, bigGrid, 3*14, 3);
			System.arraycopy(gridPrevNextPrev, 0, bigGrid, 3*15, 3);
			System.arraycopy(gridThisNextPrev, 0, bigGrid, 3*16, 3);
			System.arraycopy(gridNextNextPrev, 0, bigGrid, 3*17, 3);

			System.arraycopy(gridPrevPrevNext, 0, bigGrid, 3*18, 3);
			System.arraycopy(gridThisPrevNext, 0, bigGrid, 3*19, 3);
			System.arraycopy(gridNextPrevNext, 0, bigGrid, 3*20, 3);
			System.arraycopy(gridPrevThisNext, 0, bigGrid, 3*21, 3);
			System.arraycopy(gridThisThisNext, 0, bigGrid, 3*22, 3);
			System.arraycopy(gridNextThisNext, 0, bigGrid, 3*23, 3);
			System.arraycopy(gridPrevNextNext, 0, bigGrid, 3*24, 3);
			System.arraycopy(gridThisNextNext, 0, bigGrid, 3*25, 3);
			System.arraycopy(gridNextNextNext, 0, bigGrid, 3*26, 3);

			// get the grid
			bigGridValues = interpolator.interpolate(bigGrid, bigGridValues);

			// These are 3x3x3 Sobel-style kernels. Each takes the difference of the +1 and -1
			// planes along one axis, weighting the cross-section 1-2-1 by 2-4-2 by 1-2-1. For v =
			// a*x the weights on each side sum to 16, so dvdx = 16*2*a*pixelXSize/pixelXSize =
			// 32a. The constant scale does not matter because the normal is normalised.
			float dvdx = (-1.0f*bigGridValues[0]
							+bigGridValues[2]
							-2.0f*bigGridValues[3]
							+2.0f*bigGridValues[5]
							-1.0f*bigGridValues[6]
							+1.0f*bigGridValues[8]
							-2.0f*bigGridValues[9]
							+2.0f*bigGridValues[11]
							-4.0f*bigGridValues[12]
							+4.0f*bigGridValues[14]
							-2.0f*bigGridValues[15]
							+2.0f*bigGridValues[17]
							-1.0f*bigGridValues[18]
							+1.0f*bigGridValues[20]
							-2.0f*bigGridValues[21]
							+2.0f*bigGridValues[23]
							-1.0f*bigGridValues[24]
							+1.0f*bigGridValues[26]) / pixelXSize;
			float dvdy = (-1.0f*bigGridValues[0]
							-2.0f*bigGridValues[1]
							-1.0f*bigGridValues[2]
							+1.0f*bigGridValues[6]
							+2.0f*bigGridValues[7]
							+1.0f*bigGridValues[8]
							-2.0f*bigGridValues[9]
							-4.0f*bigGridValues[10]
							-2.0f*bigGridValues[11]
							+2.0f*bigGridValues[15]
							+4.0f*bigGridValues[16]
							+2.0f*bigGridValues[17]
							-1.0f*bigGridValues[18]
							-2.0f*bigGridValues[19]
							-1.0f*bigGridValues[20]
							+1.0f*bigGridValues[24]
							+2.0f*bigGridValues[25]
							+1.0f*bigGridValues[26]) / pixelYSize;
			float dvdz = (-1.0f*bigGridValues[0]
							-2.0f*bigGridValues[1]
							-1.0f*bigGridValues[2]
							-2.0f*bigGridValues[3]
							-4.0f*bigGridValues[4]
							-2.0f*bigGridValues[5]
							-1.0f*bigGridValues[6]
							-2.0f*bigGridValues[7]
							-1.0f*bigGridValues[8]
							+1.0f*bigGridValues[18]
							+2.0f*bigGridValues[19]
							+1.0f*bigGridValues[20]
							+2.0f*bigGridValues[21]
							+4.0f*bigGridValues[22]
							+2.0f*bigGridValues[23]
							+1.0f*bigGridValues[24]
							+2.0f*bigGridValues[25]
							+1.0f*bigGridValues[26]) / pixelZSize;

			// set the normal
			Vector3f normal = new Vector3f(-dvdx, -dvdy, -dvdz);
			// The normal is the negated gradient, pointing toward lower values. Where the gradient
			// is zero, the vertex keeps whatever normal it already had.
			if (normal.length() > 0.0f)
			{
				normal.normalize();
				array.setNormal(i, normal);
			}
		}
	}

	/**
	 * Smooths the iso-surface, and recalculates the normals.
	 * @param array         the IndexedTriangleArray to smooth.
	 * @param nSteps        the number of smoothing steps to perform.
	 * @param interpolator  the VolumeInterpolator (must have been initialised with the volume).
	 * @param pixelXSize    the pixel size in the X dimension in mm (used for calculating the normals).
	 * @param pixelYSize    the pixel size in the Y dimension in mm (used for calculating the normals).
	 * @param pixelZSize    the pixel size in the Z dimension in mm (used for calculating the normals).
	 * @param dialog        the IsoSurfaceSelectionDialog (may be null).
	 * @param cancelFlag    a Flag to enable cancellation of this operation (may be null).
	 */
	@SneakyThrows
	private static void smooth(final IndexedTriangleArray array,
							   int nSteps,
							   final VolumeInterpolator interpolator,
							   final float pixelXSize, final float pixelYSize, final float pixelZSize,
							   final IsoSurfaceSelectionDialog dialog,
							   final CancellableThread.Flag cancelFlag)
	{
		int nVertices = array.getVertexCount();

		// get vertices, and initiate the adjacent vertices
		Point3f[] vertices = new Point3f[nVertices];
		Vector3f[] adjacents = new Vector3f[nVertices];
		int nTriangles = array.getIndexCount() / 3;
		Vector3f vector = new Vector3f();
		// Counts are held in a byte, so they are meaningful only up to 127. That is 63 triangle
		// incidences per vertex, since each adds 2.
		byte[] nNeighbours = new byte[nVertices];

		for (int i = 0; i < nVertices; i++)
		{
			vertices[i] = new Point3f();
			array.getCoordinate(i, vertices[i]);
			adjacents[i] = new Vector3f();
		}

		int step = 0;
		while (nSteps-- > 0)
		{
			if (cancelFlag != null && cancelFlag.isSet())
				throw new CancelledException("cancelled");

			if (dialog != null)
			{
				StringBuilder stringBuilder = new StringBuilder("smoothing");
				stringBuilder.append(" .");
				for (int i = 0; i < step; i++)
					stringBuilder.append(".");
				dialog.showStatus(stringBuilder.toString());
				step++;
			}

			// sum up the vertices for each adjacent vertex
			for (int i = 0; i < nTriangles; i++)
			{
				if (cancelFlag != null && cancelFlag.isSet())
					throw new CancelledException("cancelled");

				int index0 = array.getCoordinateIndex(3 * i);
				int index1 = array.getCoordinateIndex(3 * i + 1);
				int index2 = array.getCoordinateIndex(3 * i + 2);
				adjacents[index0].add(vertices[index1]);
				adjacents[index0].add(vertices[index2]);
				// Each triangle adds its other two vertices. A neighbour across an interior edge
				// is therefore counted once per triangle sharing that edge, and nNeighbours is
				// twice the number of triangles at the vertex.
				nNeighbours[index0] += 2;
				adjacents[index1].add(vertices[index0]);
				adjacents[index1].add(vertices[index2]);
				nNeighbours[index1] += 2;
				adjacents[index2].add(vertices[index0]);
				adjacents[index2].add(vertices[index1]);
				nNeighbours[index2] += 2;
			}

			// move each vertex along its normal by the normal component of the displacement
			for (int i = 0; i < nVertices; i++)
			{
				// More than 8 means more than four triangles meet here. Vertices with fewer, such
				// as those on open edges, are never moved.
				if (nNeighbours[i] > 8)
				{
					// The mean of the neighbours minus the vertex gives the displacement toward
					// the local average.
					adjacents[i].scale(1.0f / (float)nNeighbours[i]);
					adjacents[i].sub(vertices[i]);
					if (adjacents[i].length() > 0.0f)
					{
						array.getNormal(i, vector);
						// Only the component along the unit normal is applied, so the vertex
						// slides along the normal and its tangential drift is discarded. For
						// example, a displacement of (1, 2, 0) with normal (0, 1, 0) moves the
						// vertex by (0, 2, 0).
						float distance = adjacents[i].dot(vector);
						vector.scale(distance);
						vertices[i].add(vector);
					}
				}
				// The accumulators are reset for every vertex, moved or not, because the next step
				// sums into them again.
				adjacents[i].set(0.0f, 0.0f, 0.0f);
				nNeighbours[i] = 0;
			}

			// All neighbour sums were taken before any vertex moved, so every step works from the
			// previous step's positions.
			array.setCoordinates(0, vertices, 0, nVertices);
			// Normals must follow the moved vertices, because the next step projects onto them.
			IsoSurfaceGenerator.setNormals(array, interpolator, pixelXSize, pixelYSize, pixelZSize, dialog, cancelFlag);
		}
	}

	/**
	 * Method to obtain the geometry for this generator.
	 * @param point1       the point in space at which the cut-out planes intersect (x, y and z
	 *                     coordinates in mm).
	 * @param cutOutType   a CutOutType, specifying which side of the planes intersecting
	 *                     point1 to cut away.
	 * @param cancelFlag   a CancellableThread.Flag to allow the user to cancel the operation
	 *                     (may be null).
	 * @return             a list of javax.media.j3d.IndexedTriangleArray, javax.media.j3d.TriangleArray
	 *                     or javax.media.j3d.PointArray objects.
	 */
	@Override
	@SneakyThrows
	public synchronized List<javax.media.j3d.Geometry> getGeometry(final Point3f point1,
																   final CutOutType cutOutType,
																   final CancellableThread.Flag cancelFlag)
	{
		if (this.selectionDialog != null)
		{
			// Cutting away only happens when there is a dialog that asks for it. Otherwise the
			// stored surface is returned whole.
			if (this.selectionDialog.getCutAway())
			{
				Point3f v0 = new Point3f();
				Point3f v1 = new Point3f();
				Point3f v2 = new Point3f();
				Vector3f n0 = new Vector3f();
				Vector3f n1 = new Vector3f();
				Vector3f n2 = new Vector3f();
				// isoSurface must already have been built by setLevel or the ROI getGeometry.
				int nTriangles = this.isoSurface.getIndexCount() / 3;
				float[] coordinates = new float[nTriangles * 3 * 3];
				float[] normals = new float[nTriangles * 3 * 3];

				int counter = 0;
				for (int i = 0; i < nTriangles; i++)
				{
					if (cancelFlag != null && cancelFlag.isSet())
						throw new CancelledException("cancelled");

					boolean toAdd = true;
					int i1 = this.isoSurface.getCoordinateIndex(3 * i);
					int i2 = this.isoSurface.getCoordinateIndex(3 * i + 1);
					int i3 = this.isoSurface.getCoordinateIndex(3 * i + 2);
					this.isoSurface.getCoordinate(i1, v0);
					this.isoSurface.getCoordinate(i2, v1);
					this.isoSurface.getCoordinate(i3, v2);

					switch (cutOutType)
					{
						case REAR_LEFT_TOP:
							// A triangle is dropped if any one of its vertices lies strictly
							// inside the cut-away octant. Vertices exactly on a plane do not count
							// as inside.
							if ((v0.x > point1.x && v0.y > point1.y && v0.z > point1.z) ||
								(v1.x > point1.x && v1.y > point1.y && v1.z > point1.z) ||
								(v2.x > point1.x && v2.y > point1.y && v2.z > point1.z))
								toAdd = false;
							break;
						case REAR_RIGHT_TOP:
							if ((v0.x < point1.x && v0.y > point1.y && v0.z > point1.z) ||
								(v1.x < point1.x && v1.y > point1.y && v1.z > point1.z) ||
								(v2.x < point1.x && v2.y > point1.y && v2.z > point1.z))
								toAdd = false;
							break;
						case FRONT_RIGHT_TOP:
							if ((v0.x < point1.x && v0.y < point1.y && v0.z > point1.z) ||
								(v1.x < point1.x && v1.y < point1.y && v1.z > point1.z) ||
								(v2.x < point1.x && v2.y < point1.y && v2.z > point1.z))
								toAdd = false;
							break;
						case FRONT_LEFT_TOP:
							if ((v0.x > point1.x && v0.y < point1.y && v0.z > point1.z) ||
								(v1.x > point1.x && v1.y < point1.y && v1.z > point1.z) ||
								(v2.x > point1.x && v2.y < point1.y && v2.z > point1.z))
								toAdd = false;
							break;
						case REAR_LEFT_BOTTOM:
							if ((v0.x > point1.x && v0.y > point1.y && v0.z < point1.z) ||
								(v1.x > point1.x && v1.y > point1.y && v1.z < point1.z) ||
								(v2.x > point1.x && v2.y > point1.y && v2.z < point1.z))
								toAdd = false;
							break;
						case REAR_RIGHT_BOTTOM:
							if ((v0.x < point1.x && v0.y > point1.y && v0.z < point1.z) ||
								(v1.x < point1.x && v1.y > point1.y && v1.z < point1.z) ||
								(v2.x < point1.x && v2.y > point1.y && v2.z < point1.z))
								toAdd = false;
							break;
						case FRONT_RIGHT_BOTTOM:
							if ((v0.x < point1.x && v0.y < point1.y && v0.z < point1.z) ||
								(v1.x < point1.x && v1.y < point1.y && v1.z < point1.z) ||
								(v2.x < point1.x && v2.y < point1.y && v2.z < point1.z))
								toAdd = false;
							break;
						case FRONT_LEFT_BOTTOM:
							if ((v0.x > point1.x && v0.y < point1.y && v0.z < point1.z) ||
								(v1.x > point1.x && v1.y < point1.y && v1.z < point1.z) ||
								(v2.x > point1.x && v2.y < point1.y && v2.z < point1.z))
								toAdd = false;
							break;
						default:
							throw new InternalError("cut out type " + cutOutType + " is not implemented");
					}

					if (toAdd)
					{
						this.isoSurface.getNormal(i1, n0);
						this.isoSurface.getNormal(i2, n1);
						this.isoSurface.getNormal(i3, n2);

						coordinates[3 * counter + 0] = v0.x;
						coordinates[3 * counter + 1] = v0.y;
						coordinates[3 * counter + 2] = v0.z;
						normals[3 * counter + 0] = n0.x;
						normals[3 * counter + 1] = n0.y;
						normals[3 * counter + 2] = n0.z;
						counter++;
						coordinates[3 * counter + 0] = v1.x;
						coordinates[3 * counter + 1] = v1.y;
						coordinates[3 * counter + 2] = v1.z;
						normals[3 * counter + 0] = n1.x;
						normals[3 * counter + 1] = n1.y;
						normals[3 * counter + 2] = n1.z;
						counter++;
						coordinates[3 * counter + 0] = v2.x;
						coordinates[3 * counter + 1] = v2.y;
						coordinates[3 * counter + 2] = v2.z;
						normals[3 * counter + 0] = n2.x;
						normals[3 * counter + 1] = n2.y;
						normals[3 * counter + 2] = n2.z;
						counter++;
					}
				}

				// counter counts vertices, three per kept triangle, and is the TriangleArray
				// vertex count.
				if (counter > 0)
				{
					TriangleArray cutOutTriArray = new TriangleArray(counter, GeometryArray.COORDINATES | GeometryArray.NORMALS);
					// readable once shown, so that the cut surface can be saved as VRML
					cutOutTriArray.setCapability(GeometryArray.ALLOW_COUNT_READ);
					cutOutTriArray.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
					cutOutTriArray.setCapability(GeometryArray.ALLOW_NORMAL_READ);
					if (cancelFlag != null && cancelFlag.isSet())
						throw new CancelledException("cancelled");
					cutOutTriArray.setCoordinates(0, coordinates, 0, counter);
					if (cancelFlag != null && cancelFlag.isSet())
						throw new CancelledException("cancelled");
					cutOutTriArray.setNormals(0, normals, 0, counter);

					List<javax.media.j3d.Geometry> newGeom = new LinkedList<>();
					newGeom.add(cutOutTriArray);
					return newGeom;
				}
				else // empty cut away geometry
				{
					this.selectionDialog.showStatus("empty iso-surface");
					// A single point far outside the volume stands in for empty geometry, so
					// callers always get one element.
					PointArray emptyPoint = new PointArray(1, GeometryArray.COORDINATES);
					// set up point outside the box:
					emptyPoint.setCoordinate(0, new Point3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE));

					List<javax.media.j3d.Geometry> newGeom = new LinkedList<>();
					newGeom.add(emptyPoint);
					return newGeom;
				}
			}
		}

		/* we are showing the whole thing - just return the original geometry */
		List<javax.media.j3d.Geometry> newGeom = new LinkedList<>();
		// This is null if no surface has been generated yet.
		newGeom.add(this.isoSurface);
		return newGeom;
	}

	/**
	 * Test code.
	 * Takes two arguments: input image filename and the IsoSurface level; writes the result to isosurface.wrl.
	 */
	public static void main(String[] args)
	{
		System.out.println ("Testing IsoSurfaceGenerator:");
		try
		{
			ReadableImage image = ImageUtils.getReadableImage(args[0]);
			IsoSurfaceGenerator isoSurfaceGenerator = new IsoSurfaceGenerator(image, null);

			// Zero smoothing iterations means normals are set once and vertices are not moved.
			isoSurfaceGenerator.setLevel(Float.parseFloat(args[1]), 0, null);

			try (VRMLWriter vrmlWriter = new VRMLWriter("isosurface.wrl"))
			{
				// With no dialog, the three-argument getGeometry returns the stored surface
				// unchanged, so the point and cut-out type may be null.
				vrmlWriter.writeVRML(new IndexedTriangleArrayVRMLWriter((IndexedTriangleArray)isoSurfaceGenerator.getGeometry(null,
					null, null).get(0)));
			}
			System.out.println("Wrote " + "isosurface.wrl");
			System.out.println("***PASSED***");
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (InvalidImageException e)
		{
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (CancelledException e)
		{
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
	}

} // end of class IsoSurfaceGenerator
