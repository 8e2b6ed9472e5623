// Stand-in for worker8 TourGuide's ToolTip (not served here): the box of title and description beside the target;
// the gravity puts it above (TOP) or below, and left (LEFT), right (RIGHT) or in the middle of the target.
package tourguide.tourguide;

import android.view.Gravity;

public class ToolTip {
    String title;
    String description;
    int backgroundColor = 0xFF3F51B5;
    boolean shadow;
    int gravity = Gravity.CENTER;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }
}
