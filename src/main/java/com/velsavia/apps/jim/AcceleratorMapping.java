package com.velsavia.apps.jim;

import com.velsavia.platform.ExitStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to store alternative keys for keyboard accelerators.
 * <p>
 * <b>Case sensitivity</b>
 * <p>
 * Most accelerators are case-insensitive. The scroll and slice navigation accelerators are case-sensitive,
 * since the upper-case key moves by a larger step than the lower-case key.
 * <p>
 * <b>Reserved keys</b>
 * <p>
 * The Delete key and the digits 0-8 inclusive are reserved: they may not be remapped, nor be used as
 * default keys.
 * <p>
 * <b>Resolving remapped keys</b>
 * <p>
 * {@link #resolveKey(char)} translates a remapped key into its default equivalent.
 */
public class AcceleratorMapping
{
    /** The DELETE key, which is not remappable. */
    static final char DELETE_KEY = (char)127;
    /** The '0' key, which is not remappable. */
    static final char ZERO_KEY = '0';
    /** The reserved keys, which may not be remapped. */
    static final char[] RESERVED_KEYS = {DELETE_KEY, ZERO_KEY, '1', '2', '3', '4', '5', '6', '7', '8'};

    /** The mapped key text if no mapping. */
    static final String NONE = "none";
    /** The prefix in the preferences to identify remapped keys. */
    private static final String keyRemappingPrefix = "keyRemapping_";

    /** The default zoom-in key. */
    static final char ZOOM_IN_KEY = '+';
    /** The default zoom-out key. */
    static final char ZOOM_OUT_KEY = '-';
    /** The default no-zoom key. */
    static final char NO_ZOOM_KEY = '=';
    /** The default scroll right key. */
    static final char SCROLL_RIGHT_KEY = 'r';
    /** The default scroll right more key. */
    static final char SCROLL_RIGHT_MORE_KEY = 'R';
    /** The default scroll left key. */
    static final char SCROLL_LEFT_KEY = 'l';
    /** The default scroll left more key. */
    static final char SCROLL_LEFT_MORE_KEY = 'L';
    /** The default scroll down key. */
    static final char SCROLL_DOWN_KEY = 'd';
    /** The default scroll down more key. */
    static final char SCROLL_DOWN_MORE_KEY = 'D';
    /** The default scroll up key. */
    static final char SCROLL_UP_KEY = 'u';
    /** The default scroll up more key. */
    static final char SCROLL_UP_MORE_KEY = 'U';
    /** The default link key. */
    static final char LINK_KEY = 'a';
    /** The default contour key. */
    static final char CONTOUR_KEY = 'c';
    /** The default eraser key. */
    static final char ERASER_KEY = 'e';
    /** The default pixel paint key. */
    static final char PIXEL_PAINT_KEY = 'w';
    /** The default fuzzy key. */
    static final char FUZZY_KEY = 'f';
    /** The default irregular key. */
    static final char IRREGULAR_KEY =  'i';
    /** The default overlapping ROIs key. */
    static final char OVERLAPPING_ROIS_KEY = 'j';
    /** The default curved line key. */
    static final char CURVED_LINE_KEY = 'v';
    /** The default marker key. */
    static final char MARKER_KEY = 'm';
    /** The default next slice key. */
    static final char NEXT_SLICE_KEY = 'n';
    /** The default next page key. */
    static final char NEXT_PAGE_KEY = 'N';
    /** The default previous slice key. */
    static final char PREVIOUS_SLICE_KEY = 'p';
    /** The default previous page key. */
    static final char PREVIOUS_PAGE_KEY = 'P';
    /** The default spline key. */
    static final char SPLINE_KEY = 's';
    /** The default open spline key. */
    static final char OPEN_SPLINE_KEY = 'o';
    /** The default text key. */
    static final char TEXT_KEY = 't';
    /** The default finalize key. */
    static final char FINALIZE_KEY = 'z';
    /** The default previous ROI key. */
    static final char PREVIOUS_ROI_KEY = '<';
    /** The default next ROI key. */
    static final char NEXT_ROI_KEY = '>';

    /** Zoom-in accelerator. */
    private final static AcceleratorMapping$MappableKey ZOOM_IN = new AcceleratorMapping$MappableKey("Zoom in", '+', false);
    /** Zoom-out accelerator. */
    private final static AcceleratorMapping$MappableKey ZOOM_OUT = new AcceleratorMapping$MappableKey("Zoom out", '-', false);
    /** No-zoom accelerator. */
    private final static AcceleratorMapping$MappableKey NO_ZOOM = new AcceleratorMapping$MappableKey("No zoom", '=', false);


    /** Scroll right accelerator. */
    private final static AcceleratorMapping$MappableKey SCROLL_RIGHT = new AcceleratorMapping$MappableKey("Scroll right", 'r', true);
    /** Scroll right more accelerator, i.e. use larger increment. */
    private final static AcceleratorMapping$MappableKey SCROLL_RIGHT_MORE = new AcceleratorMapping$MappableKey("Scroll right more", 'R', true);
    /** Scroll left accelerator. */
    private final static AcceleratorMapping$MappableKey SCROLL_LEFT = new AcceleratorMapping$MappableKey("Scroll left", 'l', true);
    /** Scroll left more accelerator, i.e. use larger increment. */
    private final static AcceleratorMapping$MappableKey SCROLL_LEFT_MORE = new AcceleratorMapping$MappableKey("Scroll left more", 'L', true);

    /** Scroll down accelerator. */
    private final static AcceleratorMapping$MappableKey SCROLL_DOWN = new AcceleratorMapping$MappableKey("Scroll down", 'd', true);
    /** Scroll down more accelerator, i.e. use larger increment. */
    private final static AcceleratorMapping$MappableKey SCROLL_DOWN_MORE = new AcceleratorMapping$MappableKey("Scroll down more", 'D', true);
    /** Scroll up accelerator. */
    private final static AcceleratorMapping$MappableKey SCROLL_UP = new AcceleratorMapping$MappableKey("Scroll up", 'u', true);
    /** Scroll up more accelerator, i.e. use larger increment. */
    private final static AcceleratorMapping$MappableKey SCROLL_UP_MORE = new AcceleratorMapping$MappableKey("Scroll up more", 'U', true);


    /** Magnification link accelerator. */
    private final static AcceleratorMapping$MappableKey LINK_MAGNIFICATION = new AcceleratorMapping$MappableKey("Link magnification and scroll", LINK_KEY, false);

    /** Contour accelerator. */
    private final static AcceleratorMapping$MappableKey CONTOUR_ROI = new AcceleratorMapping$MappableKey("Create a Contour ROI", CONTOUR_KEY, false);

    /** Eraser accelerator. */
    private final static AcceleratorMapping$MappableKey ERASER = new AcceleratorMapping$MappableKey("Activate Eraser", ERASER_KEY, false);
    /** Pixel paint accelerator. */
    private final static AcceleratorMapping$MappableKey PIXEL_PAINT = new AcceleratorMapping$MappableKey("Activate Pixel Paint", PIXEL_PAINT_KEY, false);

    /** "Fuzzy" ROI accelerator. */
    private final static AcceleratorMapping$MappableKey FUZZY_ROI = new AcceleratorMapping$MappableKey("Create a Fuzzy ROI", FUZZY_KEY, false);

    /** "Irregular" ROI accelerator. */
    private final static AcceleratorMapping$MappableKey IRREGULAR_ROI = new AcceleratorMapping$MappableKey("Create an Irregular ROI", IRREGULAR_KEY, false);

    /** "Curved Line" ROI accelerator. */
    private final static AcceleratorMapping$MappableKey CURVED_LINE_ROI = new AcceleratorMapping$MappableKey("Create a CurvedLine ROI", CURVED_LINE_KEY, false);

    /** "Marker" ROI accelerator. */
    private final static AcceleratorMapping$MappableKey MARKER_ROI = new AcceleratorMapping$MappableKey("Create a Marker ROI", MARKER_KEY, false);

    /** Finalize ROI accelerator. */
    private final static AcceleratorMapping$MappableKey FINALIZE_ROI = new AcceleratorMapping$MappableKey("Finalize an ROI", FINALIZE_KEY, false);

    /** Slice scroll down accelerator. */
    private final static AcceleratorMapping$MappableKey NEXT_SLICE = new AcceleratorMapping$MappableKey("Go to the next slice", NEXT_SLICE_KEY, true);
    /** Page of slices scroll down accelerator. */
    private final static AcceleratorMapping$MappableKey NEXT_SLICE_PAGE = new AcceleratorMapping$MappableKey("Go to the next page of slices",
            NEXT_PAGE_KEY, true);
    /** Slice scroll up accelerator. */
    private final static AcceleratorMapping$MappableKey PREVIOUS_SLICE = new AcceleratorMapping$MappableKey("Go to the previous slice",
            PREVIOUS_SLICE_KEY, true);
    /** Page of slices scroll up accelerator. */
    private final static AcceleratorMapping$MappableKey PREVIOUS_SLICE_PAGE = new AcceleratorMapping$MappableKey("Go to the previous page of slices",
            PREVIOUS_PAGE_KEY, true);

    /** Spline ROI accelerator. */
    private final static AcceleratorMapping$MappableKey SPLINE_ROI = new AcceleratorMapping$MappableKey("Create a Spline ROI", SPLINE_KEY, false);

    /** Open spline ROI accelerator. */
    private final static AcceleratorMapping$MappableKey OPEN_SPLINE_ROI = new AcceleratorMapping$MappableKey("Create an OpenSpline ROI", OPEN_SPLINE_KEY, false);

    /** Text ROI accelerator. */
    private final static AcceleratorMapping$MappableKey TEXT_ROI = new AcceleratorMapping$MappableKey("Create a Text ROI", TEXT_KEY, false);

    /** Previous ROI accelerator. */
    private final static AcceleratorMapping$MappableKey PREVIOUS_ROI = new AcceleratorMapping$MappableKey("Select the previous ROI", PREVIOUS_ROI_KEY, false);

    /** Next ROI accelerator. */
    private final static AcceleratorMapping$MappableKey NEXT_ROI = new AcceleratorMapping$MappableKey("Select the next ROI", NEXT_ROI_KEY, false);

    /** Overlapping ROIs selector accelerator. */
    private final static AcceleratorMapping$MappableKey OVERLAPPING_ROIS =
        new AcceleratorMapping$MappableKey("Select overlapping ROIs", OVERLAPPING_ROIS_KEY, false);

    /** All possible key mappings. */
    static final List<AcceleratorMapping$MappableKey> MAPPABLE_KEYS = new ArrayList<AcceleratorMapping$MappableKey>(30);
    /**
     * These checks run when the class loads. A reserved or duplicated default key throws
     * InternalError, so the class cannot be used at all.
     */
    static
    {
        // The remapping table shows its rows in this order, because the model indexes
        // MAPPABLE_KEYS by row. resolveKey also returns the first match in this order.
        MAPPABLE_KEYS.add(ZOOM_IN);
        MAPPABLE_KEYS.add(ZOOM_OUT);
        MAPPABLE_KEYS.add(NO_ZOOM);
        MAPPABLE_KEYS.add(SCROLL_RIGHT);
        MAPPABLE_KEYS.add(SCROLL_RIGHT_MORE);
        MAPPABLE_KEYS.add(SCROLL_LEFT);
        MAPPABLE_KEYS.add(SCROLL_LEFT_MORE);
        MAPPABLE_KEYS.add(SCROLL_DOWN);
        MAPPABLE_KEYS.add(SCROLL_DOWN_MORE);
        MAPPABLE_KEYS.add(SCROLL_UP);
        MAPPABLE_KEYS.add(SCROLL_UP_MORE);
        MAPPABLE_KEYS.add(LINK_MAGNIFICATION);
        MAPPABLE_KEYS.add(NEXT_SLICE);
        MAPPABLE_KEYS.add(NEXT_SLICE_PAGE);
        MAPPABLE_KEYS.add(PREVIOUS_SLICE);
        MAPPABLE_KEYS.add(PREVIOUS_SLICE_PAGE);
        MAPPABLE_KEYS.add(ERASER);
        MAPPABLE_KEYS.add(PIXEL_PAINT);
        MAPPABLE_KEYS.add(CONTOUR_ROI);
        MAPPABLE_KEYS.add(FUZZY_ROI);
        MAPPABLE_KEYS.add(IRREGULAR_ROI);
        MAPPABLE_KEYS.add(CURVED_LINE_ROI);
        MAPPABLE_KEYS.add(MARKER_ROI);
        MAPPABLE_KEYS.add(FINALIZE_ROI);
        MAPPABLE_KEYS.add(SPLINE_ROI);
        MAPPABLE_KEYS.add(OPEN_SPLINE_ROI);
        MAPPABLE_KEYS.add(TEXT_ROI);
        MAPPABLE_KEYS.add(PREVIOUS_ROI);
        MAPPABLE_KEYS.add(NEXT_ROI);
        MAPPABLE_KEYS.add(OVERLAPPING_ROIS);

        // check that there are no duplicates by testing for a class error on class init
        for (AcceleratorMapping$MappableKey mappableKey : MAPPABLE_KEYS)
        {
            // check for reserved keys
            for (char reservedKey : RESERVED_KEYS)
                if (mappableKey.defaultKey.charValue() == reservedKey)
                    throw new InternalError("default key for " + mappableKey + " is reserved");

            // Every key is compared with every other one, about 900 comparisons for 30 keys.
            // Defaults are compared after the constructor has lowered case-insensitive upper-case
            // letters. A new case-insensitive key that differs only in case from an existing
            // default would therefore fail here.
            for (AcceleratorMapping$MappableKey otherMappableKey : MAPPABLE_KEYS)
            {
                if (!mappableKey.equals(otherMappableKey) &&
                    mappableKey.defaultKey.equals(otherMappableKey.defaultKey))
                    throw new InternalError("duplicate default key for " + mappableKey + " and " + otherMappableKey);
            }
        }
    } // static initialiser


    /** Is the given key a reserved key? */
    static boolean isReservedKey(final char key)
    {
        // This is a linear scan over the ten reserved characters.
        for (char reservedKey: RESERVED_KEYS)
            if (key == reservedKey) return true;
        return false;
    } // isReservedKey()


    /**
     * Resolve the possibly remapped key into the key that can be processed by the program action processor.
     *
     * @param keyChar the potentially remapped key.
     *
     * @return the resolved key; if 0, consume the key action
     */
    public static char resolveKey(final char keyChar)
    {
        char thisKeyChar = keyChar;

        // For case-insensitive actions, upper-case letters resolve as their lower-case forms, so
        // Shift+C acts like 'c'. Case-sensitive defaults such as 'R' keep their own meaning.
        if (keyChar >= 'A' && keyChar <= 'Z')
            // if it's an upper-case character, try again with lower-case
        {
            // The case folding covers ASCII only: 'C' (67) + 32 = 'c' (99). Letters outside
            // 'A'..'Z' are never folded.
            final char lowerCaseKey = (char)(keyChar + 'a' - 'A');

            // search for a remapped *lower case* key first
            for (AcceleratorMapping$MappableKey mappableKey : MAPPABLE_KEYS)
            {
                // The recursion is only one level deep, because the lower-case argument fails the
                // 'A'..'Z' test.
                if (mappableKey.remappedKey != null && // not null if remapped
                    !mappableKey.caseSensitive && // case-insensitive
                    mappableKey.remappedKey.charValue() == lowerCaseKey)
                    return resolveKey(lowerCaseKey); // return the resolution of the lower case key
            }

            // search for a default *lower case* key next
            for (AcceleratorMapping$MappableKey mappableKey : MAPPABLE_KEYS)
            {
                // For example, 'E' resolves as 'e'. If the eraser has been remapped elsewhere, 'e'
                // yields 0, so Shift+E is blocked as well.
                if (!mappableKey.caseSensitive && // case-insensitive
                    mappableKey.defaultKey.charValue() == lowerCaseKey)
                    return resolveKey(lowerCaseKey); // return the resolution of the lower case key
            }
        }

        // look first for remapped keys
        for (AcceleratorMapping$MappableKey mappableKey : MAPPABLE_KEYS)
        {
            // A remapped key takes precedence over a default of the same character. If the eraser
            // is remapped to 'c', pressing 'c' gives 'e', not the contour action.
            if (mappableKey.remappedKey != null && // not null if remapped
                mappableKey.remappedKey.charValue() == thisKeyChar)
                return mappableKey.defaultKey;
        }

        // now test for remapped default keys
        for (AcceleratorMapping$MappableKey mappableKey : MAPPABLE_KEYS)
        {
            // Once an action has moved to another key, its old default key returns 0, so it no
            // longer fires the action.
            if (mappableKey.defaultKey.charValue() == thisKeyChar && mappableKey.remappedKey != null)
                return 0; // don't process - the key has been remapped
        }

        // Keys that are not mapped, including the reserved digits and DELETE, pass through
        // unchanged.
        return thisKeyChar;
    } // resolveKey()

    /**
     * Is the given default key case sensitive?
     *
     * @param defaultKey the default key.
     *
     * @return true if there is a mappable key with that default member, and case sensitivity has been set.
     */
    static boolean isCaseSensitive(final Character defaultKey)
    {
        // Stored defaults are lower-case for case-insensitive actions. So an upper-case query such
        // as 'C' finds no match and gets false.
        for (AcceleratorMapping$MappableKey mappableKey : MAPPABLE_KEYS)
            if (mappableKey.defaultKey.equals(defaultKey))
                return mappableKey.caseSensitive;

        return false;
    } // isCaseSensitive()


    /** Test harness. */
    public static void main(String[] args)
    {
        System.out.println("Testing " + AcceleratorMapping$MappableKey.class + ":");

        try
        {
            // Each key is listed with the remapping it loaded from preferences.
            for (AcceleratorMapping$MappableKey mappableKey : MAPPABLE_KEYS)
                System.out.println("  " + mappableKey);
        }
        catch (InternalError e)
        {
            System.err.println(e.getMessage());
            System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
        }

        System.out.println("Done.");
        System.exit(ExitStatus.NORMAL.getStatus());
    } // main

} // class AcceleratorMapping
