package com.velsavia.geom3d;

import java.util.Iterator;
import java.util.TreeSet;

import javax.vecmath.Point3f;

/**
 * A 3D point with float x, y, z which is comparable for sorting.
 */
class ComparablePoint3f extends Point3f implements Comparable
{
  ComparablePoint3f() { super(); }

  ComparablePoint3f(Point3f p)
  {
    super(p);
  }

  /**
   * Convert a TreeSet which contains points to an array of vertices in the correct order.
   *
   * @param points a set of points to be converted.
   *
   * @return an array of vertices in the correct order.
   */
  static Point3f[] toVerticesArray(TreeSet<ComparablePoint3f> points)
  {
    // The array holds the set's own point objects, in its iteration order. With natural ordering
    // that is descending z, then y, then x. An empty set gives an empty array.
    Point3f[] vertices = new Point3f[points.size()];
    int i = 0;
    Iterator it = points.iterator();
    while (it.hasNext())
    {
      vertices[i] = (ComparablePoint3f ) it.next();
      ++i;
    }
    return vertices;
  }

  /**
   * Compare two points for ordering. Points are ordered by descending z, then descending y, then descending x.
   *
   * @param o the object to compare with.
   *
   * @return 1 if the specified point is <i>greater</i> than this point <i>p</i>; -1 if the specified point is
   * <i>less</i> than <i>p</i>; 0 if <i>p</i> is <i>equal</i> to the specified object.
   */
  @Override
  public int compareTo(Object o)
  {
    // Any Point3f can be compared, while other types throw ClassCastException.
    Point3f otherPoint = (Point3f) o;

    if (otherPoint.z > this.z)
      return 1;
    if (otherPoint.z < this.z)
      return -1;

    if (otherPoint.y > this.y)
      return 1;
    if (otherPoint.y < this.y)
      return -1;

    if (otherPoint.x > this.x)
      return 1;
    if (otherPoint.x < this.x)
      return -1;

    // This returns zero only when all three coordinates are equal, so a TreeSet keeps one point
    // per position. Because z is compared first, (9,0,5) sorts before (0,0,1).
    return 0;

  } // compareTo()

} // ComparablePoint3f
