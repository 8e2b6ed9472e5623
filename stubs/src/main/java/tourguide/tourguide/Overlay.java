// Stand-in for worker8 TourGuide's Overlay (not served here): the dimmed layer over the screen with a hole over the
// target view. A touch in the hole goes through to the target; a click anywhere else goes to the listener.
package tourguide.tourguide;

import android.view.View;

public class Overlay {
    int backgroundColor = 0x99000000;
    View.OnClickListener onClickListener;

    public Overlay setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
        return this;
    }
}
