/*
 * Generates marching-cubes triangles for the layer of cubes between one image slice and the next,
 * running as a cancellable thread. The constructor turns the slice number into flat offsets into
 * the generator's pixel array. run() walks each cell, fills its eight corner points and values,
 * and gathers the triangles from MarchingCube into a local list. At the end it appends that list
 * to the shared triangles list while holding the list's lock, so several such threads can fill one
 * list.
 */
package com.velsavia.geom3d;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancellableThread.Flag;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A thread class to generate all of the IsoSurface triangles associated with a slice.
 *
 */
class SliceTrianglesGeneratorThread extends CancellableThread
{
    private final IsoSurfaceGenerator generator;
    /**
     * The triangles to include in the surface.
     */
    private final ArrayList<Triangle> triangles;
    private final float z;
    private final float level;
    private final int nCols;
    private final int nRows;
    private final float pixelXSize;
    private final float pixelYSize;
    private final int sliceOffset;
    private final int slicePlus1Offset;
    private final Flag cancelFlag;

    SliceTrianglesGeneratorThread(IsoSurfaceGenerator generator, int slice, float level, ArrayList triangles, float z,
                               int ncols, int nrows, float pixelXSize, float pixelYSize, float pixelZSize, Flag cancelFlag)
    {
        super();
        this.generator = generator;
        this.setName(this.getClass().getSimpleName());
        // Pixels are stored slice by slice, then row by row. For example, slice 2 of a 4x3 image
        // gives sliceOffset 24 and slicePlus1Offset 36, so the pixel data must extend past the
        // next slice.
        final int nVoxels = ncols * nrows;
        this.sliceOffset = (slice * nVoxels);
        this.slicePlus1Offset = this.sliceOffset + nVoxels;
        this.level = level;
        this.triangles = triangles;
        this.z = z;
        this.nCols = ncols;
        this.nRows = nrows;
        this.pixelXSize = pixelXSize;
        this.pixelYSize = pixelYSize;
        this.cancelFlag = cancelFlag;
    }

    @Override
    public void run()
    {
        // These arrays are reused for every cube in the slice instead of being allocated per cell.
        ComparablePoint3f[] points = new ComparablePoint3f[8];
        float[] values = new float[8];
        for (int i = 0; i < points.length; i++)
            points[i] = new ComparablePoint3f();

        ArrayList<Triangle> sliceTriangles = new ArrayList<Triangle>();

        float y = (float)ROI.pixPosToMm(0, this.nRows, this.pixelYSize);
        float nextZ = this.z + generator.pixelZSize;
        // Both loops stop one short of the last row and column because each cube also reads the
        // pixels at row+1 and col+1.
        for (int row = 0; row < (this.nRows - 1); row++)
        {
            // Cancellation is checked once per row. Returning here leaves the shared list
            // untouched, because this slice's triangles are only added at the very end.
            if (this.cancelFlag != null && this.cancelFlag.isSet())
            {
                return;
            }
            int rowOffset = row * this.nCols;
            float x = (float)ROI.pixPosToMm(0, this.nCols, this.pixelXSize);
            float nextY = y + this.pixelYSize;
            for (int col = 0; col < (this.nCols - 1); col++)
            {
                // Corners 0-3 lie on this slice and corners 4-7 on the next, in the same x/y
                // order. Each values[k] below is read for the same corner as points[k].
                points[0].set(x,                 y,              this.z);
                points[1].set(x + this.pixelXSize, y,              this.z);
                points[2].set(x + this.pixelXSize, nextY,          this.z);
                points[3].set(x,                 nextY,          this.z);
                points[4].set(x,                 y,              nextZ);
                points[5].set(x + this.pixelXSize, y,              nextZ);
                points[6].set(x + this.pixelXSize, nextY,          nextZ);
                points[7].set(x,                 nextY,          nextZ);
                int index = rowOffset + col;
                // For row 1, col 2 of a 4-column image, index is 6 and bottomRowOffset is 10, so
                // values[0] and values[2] come from offsets 6 and 11 within the slice.
                int bottomRowOffset = index + this.nCols;
                values[0] = generator.pixels[this.sliceOffset + index];
                values[1] = generator.pixels[this.sliceOffset + index + 1];
                values[2] = generator.pixels[this.sliceOffset + bottomRowOffset + 1];
                values[3] = generator.pixels[this.sliceOffset + bottomRowOffset];
                values[4] = generator.pixels[this.slicePlus1Offset + index];
                values[5] = generator.pixels[this.slicePlus1Offset + index + 1];
                values[6] = generator.pixels[this.slicePlus1Offset + bottomRowOffset + 1];
                values[7] = generator.pixels[this.slicePlus1Offset + bottomRowOffset];

                // deal with NaN values by flipping them to 0
                for (int valIdx = 0; valIdx < 8; valIdx++)
                {
                    // Replacing NaN with 0 gives every corner a real number before it is compared
                    // against the level.
                    if (Float.isNaN(values[valIdx]))
                        values[valIdx] = 0.0f;
                }
                LinkedList<Triangle> cubeTriangles = MarchingCube.getTriangles(points, values, this.level);
                if (cubeTriangles != null)
                    sliceTriangles.addAll(cubeTriangles);

                x += this.pixelXSize;
            }
            y += this.pixelYSize;
        }
        // The local list keeps the lock down to a single addAll per slice, however many cubes
        // produced triangles.
        synchronized(this.triangles)
        {
            this.triangles.addAll(sliceTriangles);
        }
    }

}
