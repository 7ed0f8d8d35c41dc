/*
 * Holds what every ROI kind shares (slice, state, colour, annotation, group and history) and the
 * machinery that works on their shapes. Each kind supplies its shape in mm through getShape and in
 * image pixels through recalculateShape. Drawing caches the displayed outline that hit-testing,
 * selection and handles then use, so draw must run before selectDeselect or getHandleUnderPoint
 * can succeed. Statistics and masking scan every pixel against the combined region of several
 * ROIs. Writing and reading ROI files run the same Adler32 checksum over each shape's saved text
 * and its slice, so edits can be detected on load.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.dicom.Uid;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * The base of all Regions of Interest (ROIs).
 * <p>
 * A ROI lies on one slice of an image, and its geometry is held in millimetres, with the origin
 * at the centre of the slice: a pixel position p (in pixel widths from the left edge of an image
 * of n pixels, so that pixel i spans p = i to i + 1) is at (p - n / 2) * w mm for pixels w mm
 * wide. A ROI has a state, a user colour, an annotation and a history, and can be written to and
 * read from a ROI file, masked into an image and measured.
 * <p>
 * A ROI file is text. Each ROI stands in a block
 * <pre>
 * ROI Rectangular
 * X=-5.000000; Y=-5.000000; Width=10.000000; Height=10.000000
 * Slice=1
 * Colour=2
 * Annotation="liver"
 * Created "14 Dec 2026 15:00:00" by Operator ID="jim"
 * End
 * </pre>
 * in which the line after the type name is the shape, and the lines after it are optional. A
 * <code>Source="..."</code> line before the blocks names where the ROIs came from, lines starting
 * with '#' are comments, and a <code>Checksum=...</code> line may end the file.
 */
public abstract class ROI implements Cloneable
{
	/**
	 * The default colour of ROI annotation text.
	 */
	public static final Color DEFAULT_TEXT_COLOR = Color.YELLOW;

	/**
	 * The default size of ROI annotation text, in points.
	 */
	static final int DEFAULT_TEXT_SIZE = 12;

	/**
	 * The preferences node of the ROI package.
	 */
	static final String PREFERENCES_NODE = "/com/velsavia/multisliceimage/roi";

	// keywords of the ROI file
	static final String ROI_TOKEN = "ROI";
	/**
	 * Keywords are matched case-insensitively when read, but always written with exactly this
	 * spelling.
	 */
	static final String END_TOKEN = "End";
	static final String SLICE_TOKEN = "Slice";
	static final String COLOUR_TOKEN = "Colour";
	static final String ANNOTATION_TOKEN = "Annotation";
	static final String GROUP_TOKEN = "Group";
	static final String STATS_TOKEN = "Stats";
	static final String SOURCE_TOKEN = "Source";
	static final String CHECKSUM_TOKEN = "Checksum";

	/**
	 * The colour of annotation text.
	 */
	private static Color textColor;

	/**
	 * The size of annotation text, in points.
	 */
	private static int textSize;

	static
	{
		// Read once, when the class loads; the setters then change only the values in memory until
		// savePreferences writes them back.
		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
		// Stored as a packed RGB int, and new Color(int) sets alpha to 255, so the text colour is
		// always opaque.
		ROI.textColor = new Color(prefs.getInt("textColour", DEFAULT_TEXT_COLOR.getRGB()));
		ROI.textSize = prefs.getInt("textSize", DEFAULT_TEXT_SIZE);
	}

	/**
	 * The index of the user-chosen colour, or zero for none.
	 */
	byte userColour;

	/**
	 * Drives the selection, editing and deletion tests and the drawing colour.
	 */
	private ROIState state;
	/**
	 * Counted from zero; files store it plus one.
	 */
	private int slice = 0;
	private String annotation = null;
	private Uid groupUid = null;
	private String imageSource = null;
	/**
	 * Set only by the file reader.
	 */
	private boolean reloaded = false;

	/**
	 * Null for a ROI read from a file that had no Created line, so the writer checks it first.
	 */
	private HistoryItem creationHistory;
	/**
	 * Holds only history read from a file. A new edit goes to latestModificationHistory, which is
	 * replaced rather than appended, so repeated moves before a save record one modification.
	 */
	private List<HistoryItem> modificationHistory = new ArrayList<HistoryItem>();
	private HistoryItem latestModificationHistory = null;
	private HistoryItem deletionHistory = null;

	/**
	 * The outline as last drawn, in display coordinates.
	 */
	private ROIArea displayedRoiArea = null;

	/**
	 * The handles as last drawn, in display coordinates, or null.
	 */
	Handle[] handles = null;

	/**
	 * Constructs a ROI in the NORMAL state with no user colour.
	 */
	ROI()
	{
		this((byte)0, ROIState.NORMAL);
	}

	/**
	 * Constructs a ROI.
	 *
	 * @param userColour the index of the user-chosen colour, or zero for none.
	 * @param state      the ROI state.
	 */
	ROI(byte userColour, ROIState state)
	{
		this.userColour = userColour;
		this.state = state;
		// Every new ROI records its creation at construction; the file reader discards this item
		// and uses the file's own.
		this.creationHistory = new HistoryItem(HistoryType.CREATE);
	}

	// ------------------------------------------------------------------ geometry of each kind

	/**
	 * Checks that the geometry makes a valid ROI.
	 *
	 * @throws ROIException if it doesn't.
	 */
	abstract void checkIntegrity() throws ROIException;

	/**
	 * Moves the ROI.
	 *
	 * @param dx the change in x, in mm.
	 * @param dy the change in y, in mm.
	 */
	public abstract void move(double dx, double dy);

	/**
	 * Moves and scales the ROI about its centre. ROIs that can't be scaled are only moved.
	 *
	 * @param dx the change in x, in mm.
	 * @param dy the change in y, in mm.
	 * @param sx the x-scale factor.
	 * @param sy the y-scale factor.
	 */
	public void move(double dx, double dy, double sx, double sy)
	{
		// The default ignores sx and sy, so a kind that can be scaled must override this.
		this.move(dx, dy);
	}

	/**
	 * Records that the geometry is about to change.
	 */
	void move()
	{
		// Replaces any earlier unsaved modification item and drops the cached display outline, so
		// selectDeselect returns false until the ROI is drawn again.
		this.latestModificationHistory = new HistoryItem(HistoryType.MODIFY);
		this.displayedRoiArea = null;
	}

	/**
	 * Flips the ROI about a horizontal line through a point.
	 *
	 * @param p the point, in mm.
	 */
	public abstract void flipVertical(Point2D p);

	/**
	 * Flips the ROI about a vertical line through a point.
	 *
	 * @param p the point, in mm.
	 */
	public abstract void flipHorizontal(Point2D p);

	/**
	 * Returns the region of the ROI in pixel coordinates of an image.
	 *
	 * @param nCols the number of columns of the image.
	 * @param nRows the number of rows of the image.
	 * @param pixelWidth  the pixel width, in mm.
	 * @param pixelHeight the pixel height, in mm.
	 */
	abstract ROIArea recalculateShape(int nCols, int nRows, float pixelWidth, float pixelHeight);

	/**
	 * Returns the region of the ROI, in mm.
	 */
	abstract ROIArea getShape();

	/**
	 * Returns ROIs made by dilating this one.
	 *
	 * @param distance   the distance, in mm; negative to erode.
	 * @param nDilated   a counter of the ROIs made, or null.
	 * @param cancelFlag a flag that cancels the work, or null.
	 */
	List<ROI> dilate(double distance, AtomicInteger nDilated, CancellableThread.Flag cancelFlag)
	{
		// A kind may override this; the default works from the ROI's region through the
		// general-path code.
		return IrregularGeneralPath.dilate(this, distance, nDilated);
	}

	/**
	 * Reads the shape from a ROI file.
	 *
	 * @param st the tokenizer, placed before the shape.
	 * @return true if a shape was read.
	 * @throws IOException if the shape is malformed.
	 */
	abstract boolean setShape(ROIStreamTokenizer st) throws IOException;

	/**
	 * Returns the shape as written to a ROI file, and feeds its values to a checksum.
	 *
	 * @param spec     the text placed at the start of the description.
	 * @param checksum the checksum to update.
	 */
	abstract String getSaveDescription(String spec, Adler32 checksum);

	/**
	 * Draws the ROI in an orthogonal view of the image.
	 */
	public abstract void drawInOrthoView(Image image, Point3f ID, Transform3D transform,
										 int imageWidth, int imageHeight, int zoomSetting,
										 float w, float h, boolean showIfWithinPlane);

	/**
	 * Returns the minimum and maximum Feret diameters.
	 */
	public abstract Feret getFeret();

	/**
	 * Returns the perimeter, in mm.
	 */
	public abstract double getPerimeter();

	/**
	 * Returns the centroid, in mm.
	 */
	public abstract Point2d getCentroid();

	/**
	 * Returns the points along the perimeter, in mm.
	 */
	abstract List<Point2d> getPerimeterPoints();

	/**
	 * Returns true if the given ROI lies wholly inside this one.
	 */
	public boolean contains(ROI roi)
	{
		// The test works on regions in mm, so both ROIs are taken to share one slice's
		// coordinates; their slices are not compared.
		return IrregularGeneralPath.contains(this.getShape(), roi);
	}

	/**
	 * Returns the ROIs that make the intersection of this ROI with another.
	 */
	public List<ROI> intersect(ROI roi)
	{
		return IrregularGeneralPath.intersect(this, roi);
	}

	/**
	 * Sets the geometry of this ROI to that of another of the same kind.
	 */
	public abstract void set(ROI roi);

	/**
	 * Returns a copy in the NORMAL state, with this ROI's annotation, colour and slice.
	 */
	public ROI getCopy()
	{
		// clone copies the modification list and clears the handles, so the copy's history list
		// can change without touching this ROI's.
		ROI copy = this.clone();
		copy.setState(ROIState.NORMAL);
		return copy;
	}

	/**
	 * Checks that the geometry of this ROI can be set from another's, before it is.
	 *
	 * @throws ClassCastException if the other is not of this ROI's kind.
	 */
	void checkKind(ROI roi)
	{
		// isInstance lets a subclass through: a SplineROI may be set from an OpenSplineROI, but
		// not the reverse.
		if (!this.getClass().isInstance(roi))
			throw new ClassCastException("cannot set the geometry of a " + this.getClass().getSimpleName() +
				" ROI from a " + roi.getClass().getSimpleName() + " ROI");
		// Passing the check records a pending modification and clears the display cache before any
		// geometry is copied.
		this.move();
	}

	/**
	 * Returns the name of the kind of ROI.
	 */
	public abstract String getDescription();

	/**
	 * Returns where the annotation stands with respect to its position.
	 */
	abstract Anchor getAnnotationAnchor();

	/**
	 * Returns the margins around the annotation.
	 */
	abstract Insets getAnnotationMargins();

	/**
	 * Returns the area, in square mm.
	 */
	public double getSquareArea()
	{
		// The result is in mm² because getShape is in mm; for example, a 10 by 10 mm rectangle
		// gives 100.
		return ROI.getArea(this.getShape());
	}

	/**
	 * Returns ROIs made by dilating this one.
	 *
	 * @param distance the distance, in mm; negative to erode.
	 * @return the dilated ROIs, none if the ROI vanishes.
	 */
	public List<ROI> dilate(double distance)
	{
		// The casts pick the package-private overload, with no counter and no cancel flag.
		return this.dilate(distance, (AtomicInteger)null, (CancellableThread.Flag)null);
	}

	/**
	 * Returns true if this ROI and another overlap.
	 */
	public boolean intersects(ROI roi)
	{
		// Area.intersect changes a in place; a is only used to test for emptiness.
		Area a = this.getShape();
		a.intersect(roi.getShape());
		if (!a.isEmpty())
			return true;
		// ROIs without area (lines and markers) overlap when one contains the other
		return this.contains(roi) || roi.contains(this);
	}

	/**
	 * Returns the bounds of the ROI in pixel coordinates of an image.
	 */
	public Rectangle2D getBoundingRectangle(int nCols, int nRows, float pixelWidth, float pixelHeight)
	{
		// The bounds are in pixel widths from the image's left and top edges, taken from the shape
		// recalculated for this image.
		return this.recalculateShape(nCols, nRows, pixelWidth, pixelHeight).getBounds2D();
	}

	/**
	 * Returns the bounds of several ROIs in pixel coordinates of an image, or null if there are none.
	 */
	public static Rectangle2D getBoundingRectangle(List<ROI> rois, int nCols, int nRows, float pixelWidth, float pixelHeight)
	{
		Rectangle2D result = null;
		for (ROI roi : rois)
		{
			Rectangle2D b = roi.getBoundingRectangle(nCols, nRows, pixelWidth, pixelHeight);
			// The first ROI's rectangle becomes the result and is then grown by add, so that
			// rectangle is altered. For example, (0,0,2,2) and (5,5,1,1) give (0,0,6,6). An empty
			// list returns null.
			if (result == null)
				result = b;
			else
				result.add(b);
		}
		return result;
	}

	/**
	 * Returns the outline as last drawn, in display coordinates, or null.
	 */
	ROIArea getDisplayedRoiArea()
	{
		return this.displayedRoiArea;
	}

	/**
	 * Records the outline as drawn, in display coordinates.
	 */
	void setDisplayedRoiArea(ROIArea area)
	{
		this.displayedRoiArea = area;
	}

	/**
	 * Returns the bounds of the outline as last drawn, in display coordinates, or null.
	 */
	public Rectangle2D getDisplayedBounds2D()
	{
		return (this.displayedRoiArea == null) ? null : this.displayedRoiArea.getBounds2D();
	}

	// ------------------------------------------------------------------ coordinates

	/**
	 * Converts a pixel position to mm.
	 *
	 * @param pos       the position, in pixel widths from the edge of the image.
	 * @param n         the number of pixels across the image.
	 * @param pixelSize the pixel size, in mm.
	 * @return the position in mm from the centre of the image.
	 */
	public static double pixPosToMm(double pos, int n, float pixelSize)
	{
		// For example, the centre of pixel 0 in a 256-column image with 0.5 mm pixels is (0.5 -
		// 128) * 0.5 = -63.75 mm, and the image centre, pos 128, maps to 0.
		return (pos - (n / 2.0)) * pixelSize;
	}

	/**
	 * Converts a position in mm to a pixel position.
	 *
	 * @param mm        the position in mm from the centre of the image.
	 * @param pixelSize the pixel size, in mm.
	 * @param n         the number of pixels across the image.
	 * @return the position, in pixel widths from the edge of the image.
	 */
	public static double mmPosToPix(double mm, float pixelSize, int n)
	{
		// This is the inverse of pixPosToMm: -63.75 / 0.5 + 128 = 0.5, the centre of pixel 0
		// again.
		return (mm / pixelSize) + (n / 2.0);
	}

	/**
	 * Converts a length in mm to pixel widths.
	 */
	static double mmToPix(double mm, float pixelSize)
	{
		return mm / pixelSize;
	}

	/**
	 * Returns the area of a region, in its own units squared.
	 */
	static double getArea(Area area)
	{
		// Applies the shoelace formula over the flattened outline. Each edge from (lx, ly) to (x,
		// y) adds lx*y - x*ly, and half the total is the area.
		double sum = 0.0;
		double[] c = new double[6];
		double x0 = 0.0, y0 = 0.0, lx = 0.0, ly = 0.0;
		// A flatness of 1e-3 turns curves into short line segments, so only MOVETO, LINETO and
		// CLOSE segments can occur.
		for (PathIterator it = area.getPathIterator(null, 1.0e-3); !it.isDone(); it.next())
		{
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO)
			{
				x0 = lx = c[0];
				y0 = ly = c[1];
			}
			else if (type == PathIterator.SEG_LINETO)
			{
				// For example, the square (0,0),(2,0),(2,2),(0,2) gives the terms 0, 4 and 4 plus
				// a closing 0, so 8 / 2 = 4.
				sum += (lx * c[1]) - (c[0] * ly);
				lx = c[0];
				ly = c[1];
			}
			else if (type == PathIterator.SEG_CLOSE)
			{
				// Adds the closing edge back to the start of the subpath.
				sum += (lx * y0) - (x0 * ly);
				lx = x0;
				ly = y0;
			}
		}
		// abs makes the result independent of the direction in which the outline runs.
		return Math.abs(sum / 2.0);
	}

	/**
	 * Feeds a value to a checksum, as it is written in the given format.
	 */
	static void updateChecksum(Adler32 checksum, double value, NumberFormat format)
	{
		// The value is hashed as formatted text, not in its binary form, so writer and reader
		// agree when both format it to the same digits; a null checksum does nothing.
		if (checksum != null)
			checksum.update(format.format(value).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Feeds an integer value to a checksum.
	 */
	static void updateChecksum(Adler32 checksum, int value)
	{
		if (checksum != null)
			checksum.update(Integer.toString(value).getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ state and attributes

	/**
	 * Returns the slice, counted from zero.
	 */
	public int getSlice()
	{
		return this.slice;
	}

	/**
	 * Sets the slice, counted from zero.
	 */
	public void setSlice(int slice)
	{
		this.slice = slice;
	}

	/**
	 * Returns the state.
	 */
	public ROIState getState()
	{
		return this.state;
	}

	/**
	 * Sets the state.
	 */
	public void setState(ROIState state)
	{
		this.state = state;
	}

	/**
	 * Returns the index of the user-chosen colour, or zero for none.
	 */
	public byte getUserColour()
	{
		return this.userColour;
	}

	/**
	 * Sets the index of the user-chosen colour; zero for none.
	 */
	public void setUserColour(byte userColour)
	{
		this.userColour = userColour;
	}

	/**
	 * Returns the annotation, or null.
	 */
	public String getAnnotation()
	{
		return this.annotation;
	}

	/**
	 * Sets the annotation; null for none.
	 */
	public void setAnnotation(String annotation)
	{
		this.annotation = annotation;
	}

	/**
	 * Returns the UID of the group this ROI belongs to, or null.
	 */
	public Uid getGroupUid()
	{
		return this.groupUid;
	}

	/**
	 * Puts the ROI in a group; null for none.
	 */
	public void setGroupUid(Uid groupUid)
	{
		this.groupUid = groupUid;
	}

	/**
	 * Returns where the ROI came from, as named in its ROI file, or null.
	 */
	public String getImageSource()
	{
		return this.imageSource;
	}

	/**
	 * Returns true if the ROI was read from a file.
	 */
	public boolean isReloaded()
	{
		return this.reloaded;
	}

	/**
	 * Returns true if the ROI is marked deleted.
	 */
	public boolean isDeleted()
	{
		return this.state == ROIState.DELETED || this.state == ROIState.DELETED_SELECTED;
	}

	/**
	 * Returns true if the ROI is selected.
	 */
	public boolean isSelected()
	{
		// EDITABLE and EDIT_OUTLINE also count as selected, so an add-to-selection click in
		// selectDeselect toggles an editable ROI off.
		return this.state == ROIState.SELECTED || this.state == ROIState.DELETED_SELECTED ||
			this.state == ROIState.EDITABLE || this.state == ROIState.EDIT_OUTLINE;
	}

	/**
	 * Returns true if the ROI can be edited through its handles.
	 */
	public boolean isEditable()
	{
		return this.state == ROIState.EDITABLE || this.state == ROIState.EDIT_OUTLINE;
	}

	/**
	 * Marks the ROI deleted, so that it is kept in its file as deleted.
	 */
	public void markDeleted()
	{
		// The ROI is kept and only its state changes, so write still emits it, with a deletion
		// line.
		this.state = ROIState.DELETED;
		this.deletionHistory = new HistoryItem(HistoryType.DELETE);
	}

	/**
	 * Forgets that the ROI was deleted.
	 */
	public void clearDeletionHistory()
	{
		this.deletionHistory = null;
	}

	/**
	 * Returns the creation history item.
	 */
	public HistoryItem getCreationHistory()
	{
		return this.creationHistory;
	}

	/**
	 * Returns the modifications read from the ROI's file.
	 */
	public List<HistoryItem> getModificationHistory()
	{
		return this.modificationHistory;
	}

	/**
	 * Returns the latest modification not yet saved, or null.
	 */
	public HistoryItem getLatestModificationHistory()
	{
		return this.latestModificationHistory;
	}

	/**
	 * Returns the deletion history item, or null.
	 */
	public HistoryItem getDeletionHistory()
	{
		return this.deletionHistory;
	}

	/**
	 * Selects or deselects the ROI if a point lies inside it.
	 *
	 * @param p               the point, in display coordinates.
	 * @param editable        if true, a selected ROI becomes editable.
	 * @param addToSelection  if true, the ROI is added to the selection, or taken out of it.
	 * @param nSelected       the number of ROIs already selected.
	 * @return true if the point lies inside the ROI.
	 */
	public boolean selectDeselect(Point p, boolean editable, boolean addToSelection, int nSelected)
	{
		// With no drawn outline the ROI can't be hit, so a ROI that was never drawn, or has been
		// moved since, is not selected.
		if (this.displayedRoiArea == null || !this.isUnder(p))
			return false;
		boolean deleted = this.isDeleted();
		// Adding to the selection toggles a selected ROI back to NORMAL or DELETED. A deleted ROI
		// becomes DELETED_SELECTED and is never made editable. Any other ROI becomes EDITABLE only
		// if editing is asked for and it will be the only selected ROI (a plain click, or an add
		// when none is selected); otherwise it becomes SELECTED.
		if (addToSelection && this.isSelected())
			this.state = deleted ? ROIState.DELETED : ROIState.NORMAL;
		else if (deleted)
			this.state = ROIState.DELETED_SELECTED;
		else
			this.state = (editable && (!addToSelection || nSelected == 0)) ? ROIState.EDITABLE : ROIState.SELECTED;
		return true;
	}

	/**
	 * Returns true if a point, in display coordinates, lies on the ROI as last drawn.
	 */
	boolean isUnder(Point p)
	{
		// A point also hits when the outline crosses a 5 by 5 box starting 2 pixels up and left of
		// p, so thin outlines can be picked.
		return this.displayedRoiArea.contains(p) ||
			this.displayedRoiArea.intersects(p.x - 2, p.y - 2, 5, 5);
	}

	/**
	 * Returns the handles as last drawn, or an empty array.
	 */
	public Handle[] getHandles()
	{
		// handles is null unless drawHandles last ran on an editable ROI, but callers always get
		// an array.
		return (this.handles == null) ? new Handle[0] : this.handles;
	}

	/**
	 * Returns the handle under a point, in display coordinates, or null.
	 */
	public Handle getHandleUnderPoint(Point p)
	{
		// Where handles overlap, the first in makeHandles order wins, so the centre handle takes
		// priority.
		for (Handle h : this.getHandles())
			if (h.isUnder(p))
				return h;
		return null;
	}

	// ------------------------------------------------------------------ groups

	/**
	 * Puts ROIs into one new group.
	 */
	public static void group(List<ROI> rois)
	{
		// Each call makes one new UID, shared by all the given ROIs; any earlier group of each is
		// replaced.
		Uid uid = new Uid("ROI group UID");
		for (ROI roi : rois)
			roi.groupUid = uid;
	}

	/**
	 * Takes ROIs out of their groups.
	 *
	 * @return the number of slices of the ROIs that were in a group.
	 */
	public static int ungroup(List<ROI> rois)
	{
		List<Integer> slices = new ArrayList<Integer>();
		for (ROI roi : rois)
			if (roi.groupUid != null)
			{
				// slices holds Integers, so contains compares values, and each slice is counted
				// once. For example, grouped ROIs on slices 2, 2 and 5 give 2.
				if (!slices.contains(roi.slice))
					slices.add(roi.slice);
				roi.groupUid = null;
			}
		return slices.size();
	}

	/**
	 * Joins ROIs that overlap into single ROIs.
	 *
	 * @param rois the ROIs, all on one slice.
	 * @return the joined ROIs.
	 * @throws ROIException if the ROIs lie on more than one slice.
	 */
	public static List<ROI> join(List<ROI> rois) throws ROIException
	{
		// An empty list gives an empty list, with no slice to check.
		if (rois.isEmpty())
			return new LinkedList<ROI>();
		Area a = new Area();
		// All the other ROIs must match the first ROI's slice, and every result is given that
		// slice.
		int slice = rois.get(0).getSlice();
		for (ROI roi : rois)
		{
			if (roi.getSlice() != slice)
				throw new ROIException("cannot join ROIs in that are in different image slices");
			// All the regions are unioned in mm before any ROI is built from the union.
			a.add(roi.getShape());
		}
		List<ROI> result = IrregularGeneralPath.getROIs(a);
		for (ROI roi : result)
		{
			roi.setSlice(slice);
			// The results take the first input's colour and annotation; those of the other inputs
			// are dropped.
			roi.setUserColour(rois.get(0).getUserColour());
			roi.setAnnotation(rois.get(0).getAnnotation());
		}
		return result;
	}

	/**
	 * Returns the union of ROIs in the same slices that overlap, as the fewest ROIs.
	 */
	public static List<ROI> addMorphological(List<ROI> rois)
	{
		List<ROI> result = new LinkedList<ROI>();
		List<ROI> left = new LinkedList<ROI>(rois);
		// Builds clusters by flood fill. Each cluster keeps absorbing any remaining ROI on the
		// same slice that overlaps any member, pass after pass, until a pass adds nothing. So a
		// chain A–B–C is joined even when A and C don't overlap.
		while (!left.isEmpty())
		{
			List<ROI> cluster = new LinkedList<ROI>();
			// The first remaining ROI seeds each new cluster, so every input ends up in exactly
			// one cluster.
			cluster.add(left.remove(0));
			boolean grown = true;
			while (grown)
			{
				grown = false;
				for (java.util.Iterator<ROI> it = left.iterator(); it.hasNext(); )
				{
					ROI r = it.next();
					for (ROI c : cluster)
						if (c.getSlice() == r.getSlice() && c.intersects(r))
						{
							// Adding to cluster while iterating over it works only because break
							// follows at once, before that iterator moves on.
							cluster.add(r);
							it.remove();
							grown = true;
							break;
						}
				}
			}
			try
			{
				// A single ROI is passed through unchanged rather than rebuilt by join.
				result.addAll((cluster.size() == 1) ? cluster : ROI.join(cluster));
			}
			catch (ROIException e)
			{
				// the ROIs of a cluster are all on one slice
				throw new InternalError(e.getMessage());
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ drawing

	/**
	 * Returns the colour of annotation text.
	 */
	public static Color getTextColor()
	{
		return ROI.textColor;
	}

	/**
	 * Sets the colour of annotation text.
	 */
	public static void setTextColor(Color c)
	{
		ROI.textColor = c;
	}

	/**
	 * Sets the size of annotation text, in points.
	 */
	public static void setTextSize(int size)
	{
		// Takes effect at the next drawAnnotation and is not kept until savePreferences runs.
		ROI.textSize = size;
	}

	/**
	 * Saves the text colour and size in the preferences.
	 */
	public static void savePreferences()
	{
		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
		prefs.putInt("textColour", ROI.textColor.getRGB());
		prefs.putInt("textSize", ROI.textSize);
	}

	/**
	 * Draws the outline of the ROI.
	 *
	 * @param g           the Graphics to draw in.
	 * @param r           the part of the image shown, in pixels.
	 * @param viewWidth   the width of the view of r.
	 * @param viewHeight  the height of the view of r.
	 * @param originX     the x-position of the view in the Graphics.
	 * @param originY     the y-position of the view in the Graphics.
	 * @param nCols       the number of columns of the image.
	 * @param nRows       the number of rows of the image.
	 * @param w           the pixel width, in mm.
	 * @param h           the pixel height, in mm.
	 * @param noHandles   used by the kinds of ROI: if true, the annotation is drawn.
	 * @return true if the ROI lies in the view.
	 */
	public boolean draw(Graphics g, Rectangle r, int viewWidth, int viewHeight, int originX, int originY,
						int nCols, int nRows, float w, float h, boolean noHandles)
	{
		AffineTransform t = ROI.getViewTransform(r, viewWidth, viewHeight, originX, originY);
		Shape outline = this.getOutline(nCols, nRows, w, h);
		Shape drawn = t.createTransformedShape(outline);
		// a line is picked within a few pixels of it
		this.displayedRoiArea = new ROIArea((outline instanceof Area) ? drawn : new BasicStroke(5.0F).createStrokedShape(drawn));
		Rectangle2D view = new Rectangle2D.Double(originX, originY, viewWidth, viewHeight);
		Rectangle2D bounds = this.displayedRoiArea.getBounds2D();
		// The bounds are padded by 1 on each side, so an outline lying exactly along the edge of
		// the view still counts as visible.
		if (!view.intersects(bounds.getX() - 1, bounds.getY() - 1, bounds.getWidth() + 2, bounds.getHeight() + 2))
			return false;
		Graphics2D g2 = (Graphics2D)g;
		// The state chooses the colour, given the user colour index.
		g2.setColor(this.state.getDrawColor(this.userColour));
		g2.setStroke(new BasicStroke(UIScaling.getScaledLineThickness()));
		g2.draw(drawn);
		return true;
	}

	/**
	 * Returns the outline drawn, in pixel coordinates of an image: the region, or a line for a
	 * ROI that is a line.
	 */
	Shape getOutline(int nCols, int nRows, float w, float h)
	{
		// The default returns the ROIArea, which is an Area, so draw hit-tests it by its interior.
		return this.recalculateShape(nCols, nRows, w, h);
	}

	/**
	 * Returns the transform from image pixel coordinates to display coordinates.
	 */
	static AffineTransform getViewTransform(Rectangle r, int viewWidth, int viewHeight, int originX, int originY)
	{
		// Applied to a point in the reverse order of these calls: shift r's corner to zero, scale
		// by view size over r's size, then shift by the origin. For example, r = (100,100,50,50)
		// shown 200 by 200 at (10,10) sends pixel (110,120) to (10+40, 10+80) = (50,90).
		AffineTransform t = new AffineTransform();
		t.translate(originX, originY);
		t.scale(viewWidth / r.getWidth(), viewHeight / r.getHeight());
		t.translate(-r.getX(), -r.getY());
		return t;
	}

	/**
	 * Makes and draws the handles, if the ROI is editable.
	 *
	 * @param g         the Graphics to draw in.
	 * @param displayed the outline as drawn.
	 */
	void drawHandles(Graphics g, Area displayed)
	{
		// A ROI that is not editable drops its handles, so getHandleUnderPoint finds none.
		if (!this.isEditable())
		{
			this.handles = null;
			return;
		}
		this.handles = this.makeHandles(displayed);
		for (Handle handle : this.handles)
			handle.draw(g);
	}

	/**
	 * Makes the handles of the outline as drawn: the centre, and the eight compass handles of a
	 * stretchable ROI.
	 */
	Handle[] makeHandles(Area displayed)
	{
		// Handles sit at the rounded left, centre and right x and the top, centre and bottom y of
		// the drawn bounds. For example, bounds (10.4, 20, 30, 40) give x 10, 25, 40 and y 20, 40,
		// 60.
		Rectangle2D b = displayed.getBounds2D();
		int x0 = (int)Math.round(b.getX()), x1 = (int)Math.round(b.getCenterX()), x2 = (int)Math.round(b.getMaxX());
		int y0 = (int)Math.round(b.getY()), y1 = (int)Math.round(b.getCenterY()), y2 = (int)Math.round(b.getMaxY());
		if (!(this instanceof StretchableROI))
			return new Handle[] { new CentreHandle(x1, y1) };
		return new Handle[]
			{
				new CentreHandle(x1, y1),
				new NorthWestHandle(x0, y0), new NorthHandle(x1, y0), new NorthEastHandle(x2, y0),
				new EastHandle(x2, y1), new SouthEastHandle(x2, y2), new SouthHandle(x1, y2),
				new SouthWestHandle(x0, y2), new WestHandle(x0, y1)
			};
	}

	/**
	 * Draws the annotation, if there is one, at a point in display coordinates.
	 */
	void drawAnnotation(Graphics g, int x, int y)
	{
		if (this.annotation == null || this.annotation.isEmpty())
			return;
		// The font and colour are set on g itself, so they stay in effect for whatever g draws
		// next.
		g.setFont(g.getFont().deriveFont(Font.PLAIN, (float)ROI.textSize));
		g.setColor(ROI.textColor);
		FontMetrics fm = g.getFontMetrics();
		Insets m = this.getAnnotationMargins();
		if (m == null)
			m = new Insets(0, 0, 0, 0);
		// A CENTRE anchor puts the middle of the text on (x, y), with half the ascent used to
		// centre it vertically. Any other anchor puts the start of the baseline m.left right of x
		// and m.bottom above y.
		if (this.getAnnotationAnchor() == Anchor.CENTRE)
			g.drawString(this.annotation, x - (fm.stringWidth(this.annotation) / 2), y + (fm.getAscent() / 2));
		else
			g.drawString(this.annotation, x + m.left, y - m.bottom);
	}

	// ------------------------------------------------------------------ statistics and masks

	/**
	 * Returns the value of a pixel of a slice.
	 *
	 * @param pixels      the pixels.
	 * @param type        their type.
	 * @param complexMode how complex values are read.
	 * @param x           the column.
	 * @param y           the row.
	 * @param nCols       the number of columns.
	 * @param nRows       the number of rows.
	 * @param offset      the index of the slice's first pixel.
	 */
	public static double getPixelValue(Object pixels, PixelDataType type, ComplexMode complexMode,
									   int x, int y, int nCols, int nRows, int offset)
	{
		// The raw stored value is read first, then turned into a double, with complexMode choosing
		// how complex data becomes one number.
		return type.getDoubleValue(type.getPixelValue(pixels, x, y, nCols, nRows, offset), complexMode);
	}

	/**
	 * Returns the statistics of the pixels inside this ROI.
	 *
	 * @param pixels the pixels, or null for the area alone.
	 * @see #getStats(List, Object, PixelDataType, int, int, int, float, float, CombineMode, MaskAction, MaskMode, double, ComplexMode)
	 */
	public ROIStats getStats(Object pixels, PixelDataType type, int nCols, int nRows, int offset,
							 float pixelWidth, float pixelHeight, ComplexMode complexMode)
	{
		// Uses a single ROI's own region, with no masking and the half-area rule; the mask value
		// is never applied.
		return ROI.getStats(Collections.singletonList(this), pixels, type, nCols, nRows, offset,
			pixelWidth, pixelHeight, CombineMode.UNION, MaskAction.NONE, MaskMode.HALF, 0.0, complexMode);
	}

	/**
	 * Returns the statistics of the pixels inside the combined region of several ROIs, and masks
	 * the pixels as asked.
	 *
	 * @param rois        the ROIs, all on the slice of the pixels.
	 * @param pixels      the pixels, or null for the area alone.
	 * @param type        the type of the pixels.
	 * @param nCols       the number of columns of the slice.
	 * @param nRows       the number of rows of the slice.
	 * @param offset      the index in pixels of the slice's first pixel.
	 * @param pixelWidth  the pixel width, in mm.
	 * @param pixelHeight the pixel height, in mm.
	 * @param combineMode how the regions of the ROIs are combined.
	 * @param maskAction  which pixels are set to the mask value.
	 * @param maskMode    which pixels count as inside.
	 * @param maskValue   the value given to masked pixels.
	 * @param complexMode how complex values are read.
	 * @return the statistics; the area is in square mm.
	 */
	public static ROIStats getStats(List<? extends ROI> rois, Object pixels, PixelDataType type,
									int nCols, int nRows, int offset, float pixelWidth, float pixelHeight,
									CombineMode combineMode, MaskAction maskAction, MaskMode maskMode,
									double maskValue, ComplexMode complexMode)
	{
		return ROI.getStats(rois, pixels, type, nCols, nRows, offset, pixelWidth, pixelHeight, combineMode,
			maskAction, maskMode, maskValue, (PrintStream)null, false, complexMode);
	}

	/**
	 * Returns the statistics of the pixels inside this ROI, masks them as asked, and prints them.
	 *
	 * @param stream           if not null, each pixel inside is printed to it as "x y value".
	 * @param worldCoordinates if true, x and y are printed in mm; otherwise as column and row.
	 * @see #getStats(List, Object, PixelDataType, int, int, int, float, float, CombineMode, MaskAction, MaskMode, double, ComplexMode)
	 */
	public ROIStats getStats(Object pixels, PixelDataType type, int nCols, int nRows, int offset,
							 float pixelWidth, float pixelHeight, MaskAction maskAction, MaskMode maskMode,
							 double maskValue, PrintStream stream, boolean worldCoordinates, ComplexMode complexMode)
	{
		// This overload passes on the mask and printing arguments, and for one ROI the UNION is
		// just its own region.
		return ROI.getStats(Collections.singletonList(this), pixels, type, nCols, nRows, offset, pixelWidth,
			pixelHeight, CombineMode.UNION, maskAction, maskMode, maskValue, stream, worldCoordinates, complexMode);
	}

	private static ROIStats getStats(List<? extends ROI> rois, Object pixels, PixelDataType type,
									 int nCols, int nRows, int offset, float pixelWidth, float pixelHeight,
									 CombineMode combineMode, MaskAction maskAction, MaskMode maskMode,
									 double maskValue, PrintStream stream, boolean worldCoordinates,
									 ComplexMode complexMode)
	{
		// With no pixels only the area is wanted. combine with nCols 0 works in mm, so this area
		// is exact in mm² rather than counted from whole pixels.
		if (pixels == null)
		{
			Area mm = ROI.combine(rois, combineMode, 0, 0, 0.0F, 0.0F);
			return new ROIStats(ROI.getArea(mm));
		}
		// In pixel coordinates one unit is one pixel, so pixel (i, j) is the unit square whose
		// corner is at (i, j).
		Area region = ROI.combine(rois, combineMode, nCols, nRows, pixelWidth, pixelHeight);
		Rectangle2D bounds = region.getBounds2D();
		int n = 0;
		double sum = 0.0, sumSq = 0.0;
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		// Starts at 16 and doubles as needed, so it may end longer than n; only the first n values
		// go into the histogram.
		float[] values = new float[16];
		// Every pixel of the slice is visited, not just those in the bounds, because an outside
		// mask must also change pixels beyond the region.
		for (int j = 0; j < nRows; j++)
			for (int i = 0; i < nCols; i++)
			{
				// The bounds test is a cheap early reject. HALF tests the pixel's centre, so pixel
				// (3, 4) is inside if (3.5, 4.5) is in the region; ANY counts the pixel if any
				// part of its square overlaps the region.
				boolean inside = bounds.intersects(i, j, 1.0, 1.0) && ((maskMode == MaskMode.ANY) ?
					region.intersects(i, j, 1.0, 1.0) : region.contains(i + 0.5, j + 0.5));
				if (inside)
				{
					double v = ROI.getPixelValue(pixels, type, complexMode, i, j, nCols, nRows, offset);
					n++;
					sum += v;
					sumSq += v * v;
					min = Math.min(min, v);
					max = Math.max(max, v);
					// Checked after n++, so when n reaches 17 the array grows to 32 before
					// values[16] is written.
					if (n > values.length)
						values = java.util.Arrays.copyOf(values, 2 * values.length);
					values[n - 1] = (float)v;
					// World positions are the pixel centres in mm, from the same mapping as
					// pixPosToMm.
					if (stream != null)
						stream.println(worldCoordinates ?
							ROI.pixPosToMm(i + 0.5, nCols, pixelWidth) + " " + ROI.pixPosToMm(j + 0.5, nRows, pixelHeight) + " " + v :
							i + " " + j + " " + v);
				}
				// Masking comes after v is read, so the statistics use the original values even
				// where this pixel is then masked.
				if (maskAction != MaskAction.NONE)
					ROI.mask(region, inside, pixels, type, i, j, nCols, offset, maskAction, maskValue);
			}
		// The area is the count of inside pixels times one pixel's area, so it depends on the mask
		// mode. For example, 40 pixels of 0.5 by 0.5 mm give 10 mm².
		double area = n * (double)pixelWidth * pixelHeight;
		// With no pixels inside, only the area is given and there are no intensity values.
		if (n == 0)
			return new ROIStats(area);
		double mean = sum / n;
		// The population SD is the square root of mean(v²) - mean²; the max with zero stops
		// rounding from putting a negative under the root, as can happen when all values are
		// equal.
		double sd = Math.sqrt(Math.max(0.0, (sumSq / n) - (mean * mean)));
		return new ROIStats(area, mean, sd, min, max,
			new Histogram(java.util.Arrays.copyOf(values, n), PixelDataType.FLOAT));
	}

	/**
	 * Sets a pixel to the mask value, or blends it with that value at the edge of a soft mask.
	 */
	private static void mask(Area region, boolean inside, Object pixels, PixelDataType type, int i, int j,
							 int nCols, int offset, MaskAction action, double maskValue)
	{
		// Row-major index into the whole pixel array, with offset picking the slice; for example,
		// slice 2 of a 256 by 256 image starts at 131072.
		int index = offset + (j * nCols) + i;
		if (!action.isSoft())
		{
			// Hard masks set the pixel only on the masked side, using the same inside test as the
			// statistics: inside pixels for inside actions, outside pixels for outside actions.
			if (inside == action.isInside())
				type.setValue(pixels, index, maskValue);
			return;
		}
		// the fraction of the pixel inside the region, from 4 x 4 samples
		int nIn = 0;
		// Soft masks ignore the inside flag and sample a 4 by 4 grid of points at 1/8, 3/8, 5/8
		// and 7/8 across the pixel.
		for (int sy = 0; sy < 4; sy++)
			for (int sx = 0; sx < 4; sx++)
				if (region.contains(i + ((sx + 0.5) / 4.0), j + ((sy + 0.5) / 4.0)))
					nIn++;
		// masked is the fraction to replace. For example, 12 of 16 samples inside give 0.75 for an
		// inside action and 0.25 for an outside one.
		double masked = action.isInside() ? nIn / 16.0 : 1.0 - (nIn / 16.0);
		// Pixels wholly on the unmasked side are left untouched.
		if (masked > 0.0)
		{
			double v = type.getDoubleValue(pixels, index);
			// Linear blend: with masked 0.25, a value of 100 and a mask value of 0, the pixel
			// becomes 75.
			type.setValue(pixels, index, (v * (1.0 - masked)) + (maskValue * masked));
		}
	}

	/**
	 * Returns the combined region of ROIs: in pixel coordinates of an image, or in mm if nCols is 0.
	 */
	static Area combine(List<? extends ROI> rois, CombineMode combineMode, int nCols, int nRows,
						float pixelWidth, float pixelHeight)
	{
		// The fold starts from a copy of the first region, so the later intersect, exclusiveOr or
		// add never alters a ROI's own shape. Any mode other than INTERSECTION or XOR is a union.
		Area result = null;
		for (ROI roi : rois)
		{
			// nCols 0 selects mm, and nRows and the pixel sizes are then unused.
			Area a = (nCols == 0) ? roi.getShape() : roi.recalculateShape(nCols, nRows, pixelWidth, pixelHeight);
			if (result == null)
				result = new Area(a);
			else if (combineMode == CombineMode.INTERSECTION)
				result.intersect(a);
			else if (combineMode == CombineMode.XOR)
				result.exclusiveOr(a);
			else
				result.add(a);
		}
		// No ROIs give an empty region, so statistics over none count no pixels.
		return (result == null) ? new Area() : result;
	}

	/**
	 * Prints a row of statistics of this ROI, with the columns asked for, joined by a separator.
	 *
	 * @param stream    where to print.
	 * @param pixels    the pixels of the image, or null for no intensity statistics.
	 * @param separator the separator of the columns.
	 */
	public void printStats(PrintStream stream, Object pixels, int nCols, int nRows, float pixelWidth,
						   float pixelHeight, PixelDataType type, ComplexMode complexMode,
						   boolean printColour, boolean printAnnotation, boolean printSlice, boolean printArea,
						   boolean printMean, boolean printStdDev, boolean printMin, boolean printMax,
						   boolean printMedian, boolean printLineLength, boolean printPerimeter,
						   boolean printMinFeret, boolean printMaxFeret, String separator)
	{
		List<String> columns = new ArrayList<String>();
		if (printColour)
			columns.add(Integer.toString(this.userColour));
		if (printAnnotation)
			columns.add((this.annotation == null) ? "" : this.annotation);
		if (printSlice)
			columns.add(Integer.toString(this.slice + 1));
		// The offset picks this ROI's slice in a pixel array holding all slices back to back; for
		// example, slice 3 of a 100 by 100 image starts at 30000.
		ROIStats stats = this.getStats(pixels, type, nCols, nRows, this.slice * nCols * nRows, pixelWidth,
			pixelHeight, complexMode);
		boolean intensity = (pixels != null);
		// Intensity columns are asked for only when pixels were given, while the area may always
		// be printed.
		List<String> values = stats.getWriteDescription(printArea, intensity && printMean, intensity && printStdDev,
			intensity && printMin, intensity && printMax, intensity && printMedian, type, complexMode);
		columns.addAll(values);
		// the intensity columns of a ROI without pixels inside it
		int missing = (intensity && !stats.validIntensityStats) ?
			(printMean ? 1 : 0) + (printStdDev ? 1 : 0) + (printMin ? 1 : 0) + (printMax ? 1 : 0) + (printMedian ? 1 : 0) : 0;
		// Padding keeps every row the same width when a ROI has no pixels inside; for example,
		// asking for mean and max adds two N/A.
		for (int i = 0; i < missing; i++)
			columns.add("N/A");
		// Only linear ROIs have a length, and others get N/A so the column count stays fixed.
		if (printLineLength)
			columns.add((this instanceof LinearROI) ?
				LocaleIndependentFormats.SIX_DP_FORMAT.format(((LinearROI)this).getLength()) : "N/A");
		if (printPerimeter)
			columns.add(LocaleIndependentFormats.SIX_DP_FORMAT.format(this.getPerimeter()));
		if (printMinFeret || printMaxFeret)
		{
			// The Feret diameters are computed once for both columns.
			Feret f = this.getFeret();
			if (printMinFeret)
				columns.add(LocaleIndependentFormats.SIX_DP_FORMAT.format(f.getMin()));
			if (printMaxFeret)
				columns.add(LocaleIndependentFormats.SIX_DP_FORMAT.format(f.getMax()));
		}
		stream.println(String.join(separator, columns));
	}

	// ------------------------------------------------------------------ files

	/**
	 * Writes ROIs to a ROI file, with the statistics of each if pixels are given.
	 *
	 * @param rois        the ROIs.
	 * @param writer      where to write them.
	 * @param source      where the ROIs came from.
	 * @param pixels      the pixels of the image, or null.
	 * @param nCols       the number of columns of the image.
	 * @param nRows       the number of rows of the image.
	 * @param pixelWidth  the pixel width, in mm.
	 * @param pixelHeight the pixel height, in mm.
	 * @param type        the type of the pixels.
	 * @param complexMode how complex values are read.
	 * @throws IOException if the ROIs couldn't be written.
	 */
	public static void write(List<ROI> rois, Writer writer, String source, Object pixels,
							 int nCols, int nRows, float pixelWidth, float pixelHeight,
							 PixelDataType type, ComplexMode complexMode)
		throws IOException
	{
		final String nl = Platform.LINE_SEPARATOR;
		// One checksum runs over every ROI's shape text and zero-based slice, in file order, and
		// getROIs recomputes it the same way. Changing shapes, slices or their order changes the
		// value, while colours, annotations, groups, history and stats are not covered.
		Adler32 checksum = new Adler32();
		writer.write("# Region-of-Interest (ROI) file" + nl);
		// Source is written before any block, so the reader applies it to every ROI.
		if (source != null)
			writer.write(SOURCE_TOKEN + "=" + ROI.quote(source) + nl);
		for (ROI roi : rois)
		{
			writer.write(ROI_TOKEN + " " + roi.getDescription() + nl);
			writer.write(roi.getSaveDescription("", checksum));
			// The slice is written counted from 1 but checksummed counted from zero, which matches
			// the reader, since it checksums after subtracting 1.
			writer.write(SLICE_TOKEN + "=" + (roi.getSlice() + 1) + nl);
			ROI.updateChecksum(checksum, roi.getSlice());
			// Colour 0 means none and is not written; a missing Colour line reads back as 0 from
			// the constructor.
			if (roi.getUserColour() != 0)
				writer.write(COLOUR_TOKEN + "=" + roi.getUserColour() + nl);
			if (roi.getAnnotation() != null)
				writer.write(ANNOTATION_TOKEN + "=" + ROI.quote(roi.getAnnotation()) + nl);
			if (roi.getGroupUid() != null)
				writer.write(GROUP_TOKEN + "=" + ROI.quote(roi.getGroupUid().toString()) + nl);
			// The creation item is null for a ROI read from a file without a Created line.
			if (roi.getCreationHistory() != null)
				writer.write(ROI.historyLine(roi.getCreationHistory()));
			for (HistoryItem item : roi.getModificationHistory())
				writer.write(ROI.historyLine(item));
			// An unsaved edit is written after the history read in, so when the file is read back
			// it joins the modification list.
			if (roi.getLatestModificationHistory() != null)
				writer.write(ROI.historyLine(roi.getLatestModificationHistory()));
			// A deleted ROI always gets a deletion line; one is made now if none was recorded, as
			// after setState(DELETED).
			if (roi.isDeleted())
				writer.write(ROI.historyLine((roi.getDeletionHistory() != null) ?
					roi.getDeletionHistory() : new HistoryItem(HistoryType.DELETE)));
			// Stats are left out for Text and RadialDivider ROIs and when no image is given; the
			// offset picks the ROI's slice in the full pixel array.
			if (pixels != null && nCols > 0 && !(roi instanceof Text) && !(roi instanceof RadialDivider))
			{
				ROIStats stats = roi.getStats(pixels, type, nCols, nRows, roi.getSlice() * nCols * nRows,
					pixelWidth, pixelHeight, complexMode);
				// The stats line is for reading by people or other tools; read skips it.
				writer.write(STATS_TOKEN + " " + stats.getSaveDescription(type, complexMode) + nl);
			}
			writer.write(END_TOKEN + nl);
		}
		// The checksum ends the file, so the reader compares it once every ROI has been fed in.
		writer.write(CHECKSUM_TOKEN + "=" + checksum.getValue() + nl);
		writer.flush();
	}

	/**
	 * Returns a string in quotes, with quotes and backslashes escaped.
	 */
	private static String quote(String s)
	{
		// Backslashes must be escaped first; escaping quotes first would double the backslashes
		// just added before them.
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * Returns the line of a history item.
	 */
	private static String historyLine(HistoryItem item)
	{
		// Keyword, quoted time stamp, then "by Operator ID=" and the quoted ID (empty when there
		// is none): the exact sequence read parses.
		return item.getActionString().trim() + " " + ROI.quote(item.getTimeStampString()) + " by Operator ID=" +
			ROI.quote((item.getID() == null) ? "" : item.getID()) + Platform.LINE_SEPARATOR;
	}

	/**
	 * Reads ROIs from a file: a ROI file, a ZIP archive of ImageJ ROIs or an ImageJ ROI file.
	 *
	 * @param file        the file.
	 * @param pixelWidth  the pixel width of the image, in mm.
	 * @param pixelHeight the pixel height of the image, in mm.
	 * @param nCols       the number of columns of the image.
	 * @param nRows       the number of rows of the image.
	 * @return the ROIs.
	 * @throws IOException if the file can't be read or is malformed.
	 */
	public static List<ROI> getROIs(File file, float pixelWidth, float pixelHeight, int nCols, int nRows)
		throws IOException
	{
		// A name ending in .zip, in any case, goes to ImageJROI without its contents being
		// examined.
		if (file.getName().toLowerCase().endsWith(".zip"))
			return ImageJROI.getFromZip(file, pixelWidth, pixelHeight, nCols, nRows);
		byte[] magic = new byte[4];
		int n;
		try (InputStream in = new FileInputStream(file))
		{
			// read may return fewer than 4 bytes, or -1 for an empty file, and only a full 4-byte
			// match selects the other reader.
			n = in.read(magic);
		}
		if (n == 4 && magic[0] == 'I' && magic[1] == 'o' && magic[2] == 'u' && magic[3] == 't')
			try
			{
				return ImageJROI.getROIs(file, pixelWidth, pixelHeight, nCols, nRows);
			}
			catch (ROIException e)
			{
				// ROIException is rewrapped so that every format fails with IOException.
				throw new IOException(e.getMessage());
			}
		// The file is reopened from the start, since the first stream was closed after the
		// signature was read.
		try (InputStream in = new FileInputStream(file))
		{
			return ROI.getROIs(in);
		}
	}

	/**
	 * Reads ROIs from a ROI file.
	 *
	 * @param in the stream of the file.
	 * @return the ROIs.
	 * @throws IOException if the stream can't be read or is malformed; the message names the line.
	 */
	public static List<ROI> getROIs(InputStream in) throws IOException
	{
		ROIStreamTokenizer st = new ROIStreamTokenizer(new InputStreamReader(new BufferedInputStream(in), StandardCharsets.UTF_8));
		List<ROI> rois = new ArrayList<ROI>();
		Adler32 checksum = new Adler32();
		// source applies to every ROI read after a Source line, until another Source line replaces
		// it.
		String source = null;
		// The top level accepts only Source, Checksum and ROI keywords, in any case; anything
		// else, including a number, stops reading with an error.
		while (st.nextToken() != ROIStreamTokenizer.TT_EOF)
		{
			if (st.ttype != ROIStreamTokenizer.TT_WORD)
				throw new IOException("expected keyword \"" + ROI_TOKEN + "\", got " + st.toString());
			if (st.sval.equalsIgnoreCase(SOURCE_TOKEN))
				source = st.getQuoted(SOURCE_TOKEN);
			else if (st.sval.equalsIgnoreCase(CHECKSUM_TOKEN))
			{
				// The comparison is with the ROIs read so far, so a Checksum line partway through
				// covers only the earlier ROIs. A mismatch only warns, and reading goes on.
				st.expect('=', CHECKSUM_TOKEN);
				long expected = (long)st.getNumber("checksum");
				if (expected != checksum.getValue())
					System.err.println("WARNING: ROI checksum " + expected + " does not match the ROIs read (" +
						checksum.getValue() + "): the file may have been edited.");
			}
			else if (st.sval.equalsIgnoreCase(ROI_TOKEN))
			{
				// Each ROI is fed to the checksum by regenerating its save text from the parsed
				// shape, as write did, so the check passes only if the shape's values format to
				// the same text again.
				ROI roi = ROI.read(st);
				roi.imageSource = source;
				roi.getSaveDescription("", checksum);
				ROI.updateChecksum(checksum, roi.getSlice());
				rois.add(roi);
			}
			else
				throw new IOException("expected keyword \"" + ROI_TOKEN + "\", got " + st.toString());
		}
		return rois;
	}

	/**
	 * Reads one ROI, after its "ROI" keyword.
	 */
	private static ROI read(ROIStreamTokenizer st) throws IOException
	{
		// The line of the ROI keyword is kept for error messages after the tokenizer has moved on.
		int line = st.lineno();
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD)
			throw new IOException("expected the kind of ROI, got " + st.toString());
		ROI roi = ROI.newInstance(st.sval);
		if (roi == null)
			throw new IOException("unknown kind of ROI \"" + st.sval + "\" at " + st.toString());
		// The shape is read first, then checked, before any optional line.
		roi.setShape(st);
		try
		{
			roi.checkIntegrity();
		}
		catch (ROIException e)
		{
			throw new IOException(e.getMessage() + " in the ROI at line " + line);
		}
		// Marks the ROI reloaded and drops the creation item its constructor made, so it has one
		// only if its file has a Created line.
		roi.reloaded = true;
		roi.creationHistory = null;
		while (true)
		{
			// Running out of input inside a block is an error that names the ROI's starting line.
			if (st.nextToken() == ROIStreamTokenizer.TT_EOF)
				throw new IOException("the file ends without \"" + END_TOKEN + "\" of the ROI at line " + line);
			if (st.ttype != ROIStreamTokenizer.TT_WORD)
				throw new IOException("expected a keyword or \"" + END_TOKEN + "\", got " + st.toString());
			String key = st.sval;
			if (key.equalsIgnoreCase(END_TOKEN))
				break;
			else if (key.equalsIgnoreCase(SLICE_TOKEN))
			{
				st.expect('=', SLICE_TOKEN);
				// Stored counted from zero: Slice=1 gives 0.
				roi.slice = st.getInteger("slice number") - 1;
			}
			else if (key.equalsIgnoreCase(COLOUR_TOKEN))
			{
				st.expect('=', COLOUR_TOKEN);
				// The cast to byte keeps the low 8 bits, so 300 reads as 44.
				roi.userColour = (byte)st.getInteger("colour");
			}
			else if (key.equalsIgnoreCase(ANNOTATION_TOKEN))
				roi.annotation = st.getQuoted(ANNOTATION_TOKEN);
			else if (key.equalsIgnoreCase(GROUP_TOKEN))
				try
				{
					// A malformed UID is reported as IOException with the tokenizer's position.
					roi.groupUid = Uid.fromString(st.getQuoted(GROUP_TOKEN), false);
				}
				catch (IllegalArgumentException e)
				{
					throw new IOException(e.getMessage() + " at " + st.toString());
				}
			else if (key.equalsIgnoreCase(STATS_TOKEN))
			{
				// the statistics are measured anew when needed; skip them
				while (st.nextToken() != ROIStreamTokenizer.TT_EOF &&
					!(st.ttype == ROIStreamTokenizer.TT_WORD && st.sval.equalsIgnoreCase(END_TOKEN)))
				{
				}
				// End is pushed back so the next turn of the loop reads it and finishes the ROI.
				// At end of file, that read raises the missing-End error.
				st.pushBack();
			}
			else if (ROI.historyType(key) != null)
			{
				HistoryType type = ROI.historyType(key);
				if (st.nextToken() != '"')
					throw new IOException("expected the date of \"" + key + "\", got " + st.toString());
				// An unreadable date gives null rather than an error.
				Date date = ROI.parseDate(st.sval);
				// The next three words must be by, Operator and ID, in any case, before the quoted
				// operator ID.
				if (st.nextToken() != ROIStreamTokenizer.TT_WORD || !st.sval.equalsIgnoreCase("by") ||
					st.nextToken() != ROIStreamTokenizer.TT_WORD || !st.sval.equalsIgnoreCase("Operator") ||
					st.nextToken() != ROIStreamTokenizer.TT_WORD || !st.sval.equalsIgnoreCase("ID"))
					throw new IOException("expected \"by Operator ID\", got " + st.toString());
				HistoryItem item = new HistoryItem(type, date, st.getQuoted("ID"));
				if (type == HistoryType.CREATE)
					roi.creationHistory = item;
				else if (type == HistoryType.MODIFY)
					roi.modificationHistory.add(item);
				else
				{
					// A deletion line also sets the state to DELETED, so isDeleted is true for the
					// reloaded ROI.
					roi.deletionHistory = item;
					roi.state = ROIState.DELETED;
				}
			}
			else
				throw new IOException("unknown keyword \"" + key + "\" in " + roi.getDescription() + " ROI at " + st.toString());
		}
		return roi;
	}

	/**
	 * Returns the history type named by a keyword, or null.
	 */
	private static HistoryType historyType(String key)
	{
		for (HistoryType type : HistoryType.values())
			if (type.toString().trim().equalsIgnoreCase(key))
				return type;
		return null;
	}

	/**
	 * Parses the date of a history item, or returns null if it can't be read.
	 */
	private static Date parseDate(String s)
	{
		try
		{
			// Two formats are tried in turn, and null is returned only if neither parses.
			return ActionHistoryItem.getDateTimeFormat().parse(s);
		}
		catch (ParseException e)
		{
			try
			{
				return HistoryItem.getDateTimeFormatVersion1().parse(s);
			}
			catch (ParseException e2)
			{
				return null;
			}
		}
	}

	/**
	 * Returns a new, empty ROI of the kind with the given name, or null if there is none.
	 */
	static ROI newInstance(String name)
	{
		// Names are compared case-insensitively with each kind's getName. An unlisted name gives
		// null, which read turns into an unknown-kind error.
		if (name.equalsIgnoreCase(RectangularROI.getName()))
			return new RectangularROI();
		else if (name.equalsIgnoreCase(EllipticalROI.getName()))
			return new EllipticalROI();
		else if (name.equalsIgnoreCase(IrregularROI.getName()))
			return new IrregularROI();
		else if (name.equalsIgnoreCase(ContourROI.getName()))
			return new ContourROI();
		else if (name.equalsIgnoreCase(SplineROI.getName()))
			return new SplineROI();
		else if (name.equalsIgnoreCase(OpenSplineROI.getName()))
			return new OpenSplineROI();
		else if (name.equalsIgnoreCase(CurvedLineROI.getName()))
			return new CurvedLineROI();
		else if (name.equalsIgnoreCase(LineROI.getName()))
			return new LineROI();
		else if (name.equalsIgnoreCase(HollowROI.getName()))
			return new HollowROI();
		else if (name.equalsIgnoreCase(Marker.getName()))
			return new Marker();
		else if (name.equalsIgnoreCase(Text.getName()))
			return new Text();
		else if (name.equalsIgnoreCase(RadialDivider.getName()))
			return new RadialDivider();
		return null;
	}

	// ------------------------------------------------------------------ Object

	@Override
	public ROI clone()
	{
		try
		{
			ROI out = (ROI)super.clone();
			// The list is copied, so adding history to either ROI doesn't show in the other,
			// though the HistoryItem objects are shared.
			out.modificationHistory = new ArrayList<HistoryItem>(this.modificationHistory);
			// The clone has no handles until it is drawn while editable.
			out.handles = null;
			return out;
		}
		catch (CloneNotSupportedException e)
		{
			// Can't happen, because ROI implements Cloneable.
			throw new InternalError(e.getMessage());
		}
	}
}
