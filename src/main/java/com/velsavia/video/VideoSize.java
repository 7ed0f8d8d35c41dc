package com.velsavia.video;

/**
 * Holds information about a video size.
 */
class VideoSize
{
    /**
     * The key string for the width in the Preferences.
     */
    private static final String WIDTH_KEY = "videoWidth";

    /**
     * The key string for the height in the Preferences.
     */
    private static final String HEIGHT_KEY = "videoHeight";

    /**
     * The key string for the video size in the Preferences.
     */
    private static final String SIZE_KEY = "videoSize";

    /**
     * The minimum video width in pixels.
     */
    private static final int MIN_WIDTH = 426;

    /**
     * The maximum video width in pixels.
     */
    private static final int MAX_WIDTH = 2560;

    /**
     * The minimum video height in pixels.
     */
    private static final int MIN_HEIGHT = 240;

    /**
     * The maximum video height in pixels.
     */
    private static final int MAX_HEIGHT = 1440;

    /**
     * The default width.
     */
    private static final int DEFAULT_WIDTH = 854;

    /**
     * The default height.
     */
    private static final int DEFAULT_HEIGHT = 480;

    /**
     * The 240P video size.
     */
    static final VideoSize SIZE_240P       = new VideoSize(426, 240, "240p");

    /**
     * The 360P video size.
     */
    static final VideoSize SIZE_360P       = new VideoSize(640, 360, "360p");

    /**
     * The 480P video size.
     */
    static final VideoSize SIZE_480P       = new VideoSize(DEFAULT_WIDTH, DEFAULT_HEIGHT, "480p");

    /**
     * The 720P video size.
     */
    static final VideoSize SIZE_720P       = new VideoSize(1280, 720, "720p");

    /**
     * The default video size.
     */
    static final VideoSize DEFAULT = SIZE_480P;

    /**
     * The video size presets.
     */
    private static final VideoSize PRESETS[] = new VideoSize[]
               {
                   SIZE_240P,
                   SIZE_360P,
                   SIZE_480P,
                   SIZE_720P
               };

    /**
     * The horizontal size of the video in pixels.
     */
    final int width;

    /**
     * The vertical size of the video in pixels.
     */
    final int height;

    /**
     * The label for the image size.
     */
    final String label;

    /**
     * Constructs a {@code VideoSize} with the specified {@code width} and {@code height} in pixels.
     *
     * @param width the video width in pixels.
     * @param height the video height in pixels.
     */
    VideoSize(final int width,
              final int height)
    {
        // Sizes built with this constructor are labelled "Custom", so fromLabel never matches them
        // to a preset.
        this(width,
             height,
             "Custom");
    }

    /**
     * Constructs a {@code VideoSize} with the specified {@code width}, {@code height} and {@code label} in pixels.
     *
     * @param width the video width in pixels.
     * @param height the video height in pixels.
     * @param label the label.
     */
    private VideoSize(final int width,
                      final int height,
                      final String label)
    {
        this.width = width;
        this.height = height;
        this.label = label;
    }

    /**
     * Gets the preset {@code VideoSize} that has the given label, or a custom size
     * with zero width and height if it doesn't match any preset.
     *
     * @param label the sought label.
     *
     * @return the {@code VideoSize} that has the given label.
     */
    static VideoSize fromLabel(final String label)
    {
        // Labels match presets ignoring case, so "480P" finds the 480p preset.
        for (int i = 0; i < PRESETS.length; i++)
            if (PRESETS[i].label.equalsIgnoreCase(label))
                return PRESETS[i];

        // An unmatched label, "Custom" included, gives a 0 × 0 custom size. Callers needing real
        // custom dimensions must take them from elsewhere.
        return new VideoSize(0, 0); // zero width and height for custom sizes
    }

}
