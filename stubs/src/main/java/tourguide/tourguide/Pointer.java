// Stand-in for worker8 TourGuide's Pointer (not served here): a white dot shown on the centre of the target view.
package tourguide.tourguide;

public class Pointer {
    int color = 0xCCFFFFFF;
}
