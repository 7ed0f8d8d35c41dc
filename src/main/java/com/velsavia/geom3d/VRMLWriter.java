/*
 * Opens a VRML 2.0 file and writes its header at once; each writeVRML call then wraps one shape's
 * geometry in a Shape node. Being AutoCloseable, it fits try-with-resources, and close flushes and
 * closes the file.
 */
package com.velsavia.geom3d;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.commons.cli.Option;

/**
 * Writes shapes to a VRML 2.0 (VRML97) file: the file header, then a Shape node around the geometry
 * of each {@link VRMLWritable}, as {@link TessellatedSphere#getFromVRML(java.io.InputStream)} reads it.
 */
public class VRMLWriter implements AutoCloseable
{
	/**
	 * The command-line option asking for a VRML file of the shape found.
	 */
	public static final Option VRML_OPTION = new Option("vrml", "vrml", false, "Write the 3-D shape to a VRML file.");

	/**
	 * The stream of the file.
	 */
	private final PrintStream out;

	/**
	 * Creates the file and writes its header.
	 *
	 * @param file the file.
	 * @throws FileNotFoundException if the file can't be created.
	 */
	public VRMLWriter(final File file) throws FileNotFoundException
	{
		// PrintStream does not throw IOException on writes; errors after the file is opened only
		// set its error flag.
		this.out = new PrintStream(new FileOutputStream(file));
		// The header must be the file's first line for VRML readers to accept it.
		this.out.println("#VRML V2.0 utf8");
	}

	/**
	 * Creates the file and writes its header.
	 *
	 * @param fileName the name of the file.
	 * @throws FileNotFoundException if the file can't be created.
	 */
	public VRMLWriter(final String fileName) throws FileNotFoundException
	{
		this(new File(fileName));
	}

	/**
	 * Writes a shape.
	 *
	 * @param shape the shape.
	 */
	public void writeVRML(final VRMLWritable shape)
	{
		this.out.println("Shape {");
		shape.writeVRML(this.out);
		this.out.println("}");
	}

	@Override
	public void close()
	{
		this.out.close();
	}
}
