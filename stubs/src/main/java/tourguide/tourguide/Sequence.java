// Stand-in for worker8 TourGuide's Sequence (not served here): plays its ChainTourGuides one after another; a step
// without its own overlay or pointer gets the defaults, and with ContinueMethod.OVERLAY a click on the overlay
// goes on to the next step (after the last one, the guide is gone).
package tourguide.tourguide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sequence {
    public enum ContinueMethod {
        OVERLAY
    }

    private final List<ChainTourGuide> guides;
    private final Overlay defaultOverlay;
    private final Pointer defaultPointer;
    private final ContinueMethod continueMethod;
    private int current = -1;

    private Sequence(SequenceBuilder builder) {
        guides = builder.guides;
        defaultOverlay = builder.defaultOverlay;
        defaultPointer = builder.defaultPointer;
        continueMethod = builder.continueMethod;
    }

    void next() {
        if (current >= 0 && current < guides.size()) {
            guides.get(current).cleanUp();
        }
        while (++current < guides.size()) {
            ChainTourGuide guide = guides.get(current);
            if (guide.target == null) {
                continue;
            }
            if (guide.mOverlay == null) {
                guide.setOverlay(defaultOverlay);
            }
            if (guide.mPointer == null) {
                guide.setPointer(defaultPointer);
            }
            if (continueMethod == ContinueMethod.OVERLAY && guide.mOverlay != null) {
                guide.mOverlay.setOnClickListener(v -> next());
            }
            guide.playOn(guide.target);
            return;
        }
    }

    public static class SequenceBuilder {
        private final List<ChainTourGuide> guides = new ArrayList<>();
        private Overlay defaultOverlay;
        private Pointer defaultPointer;
        private ContinueMethod continueMethod;

        public SequenceBuilder add(ChainTourGuide... guides) {
            this.guides.addAll(Arrays.asList(guides));
            return this;
        }

        public SequenceBuilder setDefaultOverlay(Overlay overlay) {
            defaultOverlay = overlay;
            return this;
        }

        public SequenceBuilder setDefaultPointer(Pointer pointer) {
            defaultPointer = pointer;
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod continueMethod) {
            this.continueMethod = continueMethod;
            return this;
        }

        public Sequence build() {
            return new Sequence(this);
        }
    }
}
