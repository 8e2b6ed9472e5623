package app.ui;

public abstract class StyleableIds {
    /**
     * Index of {@code civ_border_color} in {@link #CircleImageView}.
     */
    public static final int CircleImageView_civ_border_color = 0;
    /**
     * Index of {@code civ_border_overlay} in {@link #CircleImageView}.
     */
    public static final int CircleImageView_civ_border_overlay = 1;
    /**
     * Index of {@code civ_border_width} in {@link #CircleImageView}.
     */
    public static final int CircleImageView_civ_border_width = 2;
    /**
     * Index of {@code civ_circle_background_color} in {@link #CircleImageView}.
     */
    public static final int CircleImageView_civ_circle_background_color = 3;

    /**
     * Entry order must match the CircleImageView_* index constants above; moving an entry without
     * renumbering makes TypedArray lookups return another attribute's value.
     */
    public static final int[] CircleImageView = {
            app.R.attr.civ_border_color,
            app.R.attr.civ_border_overlay,
            app.R.attr.civ_border_width,
            app.R.attr.civ_circle_background_color
    };
}
