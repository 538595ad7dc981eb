package app.messaging;

/**
 * Banner size given as width and height.
 */
public class AdSize {
    /**
     * Defines banner of size 300x250
     */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    /**
     * Defines banner of size 320x50
     */
    public static final AdSize BANNER = new AdSize(320, 50);
    /**
     * Defines banner of size 728x90
     */
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    /**
     * Defines banner of size 160x600
     */
    public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600);

    /**
     * Public mutable fields: assigning to one of the shared constants changes that size everywhere
     * it is used.
     */
    public int width;
    public int height;

    /**
     * Width and height are stored as given, with no range check, so zero or negative values are
     * kept.
     */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
