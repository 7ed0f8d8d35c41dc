package com.velsavia.multisliceimage.roi;

import java.awt.geom.Point2D;

/**
 * A ROI whose outline is edited through handles on its vertices.
 */
public interface EditableOutlineROI
{
	/**
	 * Deletes the vertex of a handle.
	 *
	 * @return true if it was deleted.
	 */
	boolean deleteVertex(Handle handle);

	/**
	 * Inserts a vertex on each side of the vertex of a handle.
	 *
	 * @return true if they were inserted.
	 */
	boolean insertTwoVertices(Handle handle);

	/**
	 * Returns the handle of the vertex before that of a handle, or null.
	 */
	Handle getPrecedingVisibleHandle(Handle handle);

	/**
	 * Returns the handle of the vertex after that of a handle, or null.
	 */
	Handle getFollowingVisibleHandle(Handle handle);

	/**
	 * Moves the vertex of a handle to a point.
	 *
	 * @param p           the point, in pixels of the image.
	 * @param handle      the handle of the vertex.
	 * @param nCols       the number of columns of the image.
	 * @param nRows       the number of rows of the image.
	 * @param w           the pixel width, in mm.
	 * @param h           the pixel height, in mm.
	 * @param snapToPixel if true, the point moves to the centre of its pixel.
	 * @throws ROIException if the vertex can't be moved.
	 */
	void moveVertex(Point2D.Double p, Handle handle, int nCols, int nRows, float w, float h, boolean snapToPixel)
		throws ROIException;
}
