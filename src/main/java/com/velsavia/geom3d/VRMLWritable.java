package com.velsavia.geom3d;

import java.io.PrintStream;

/**
 * A shape that can write its geometry as a VRML 2.0 node; {@link VRMLWriter} writes the enclosing Shape.
 */
public interface VRMLWritable
{
	/**
	 * Writes the geometry field of a VRML Shape node (for example "geometry IndexedFaceSet { ... }").
	 *
	 * @param out the stream to write to.
	 */
	void writeVRML(PrintStream out);
}
