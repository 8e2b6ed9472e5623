// Stand-in for worker8 TourGuide's ChainTourGuide (not served here): a TourGuide that waits for its view
// (playLater) and is played as one step of a Sequence.
package tourguide.tourguide;

import android.app.Activity;
import android.view.View;

public class ChainTourGuide extends TourGuide {
    View target;

    private ChainTourGuide(Activity activity) {
        super(activity);
    }

    public static ChainTourGuide init(Activity activity) {
        return new ChainTourGuide(activity);
    }

    @Override
    public ChainTourGuide setToolTip(ToolTip toolTip) {
        super.setToolTip(toolTip);
        return this;
    }

    public ChainTourGuide playLater(View view) {
        target = view;
        return this;
    }

    public ChainTourGuide playInSequence(Sequence sequence) {
        sequence.next();
        return this;
    }
}
