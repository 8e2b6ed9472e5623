// Stand-in for the PolyU scream-detection library's VoiceQuality (research code, on no registry): jitter (how much
// the pitch period changes from frame to frame) and shimmer (how much the peak amplitude does), over the voiced
// frames (pitch > 0) of a history, each relative to its mean; 0 with fewer than two voiced frames.
package edu.polyu.pitch;

import org.apache.commons.collections.Buffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VoiceQuality {
    private VoiceQuality() {
    }

    /** pitches: Hz per frame, oldest first */
    public static double getJitter(Buffer pitches) {
        List<Double> periods = new ArrayList<>();
        for (Object pitch : pitches) {
            if (((Number) pitch).doubleValue() > 0) {
                periods.add(1 / ((Number) pitch).doubleValue());
            }
        }
        return relativeChange(periods);
    }

    /** pitches and peaks: per frame, oldest first, the same frames in both */
    public static double getShimmer(Buffer pitches, Buffer peaks) {
        List<Double> amplitudes = new ArrayList<>();
        Iterator<?> peak = peaks.iterator();
        for (Object pitch : pitches) {
            double amplitude = ((Number) peak.next()).doubleValue();
            if (((Number) pitch).doubleValue() > 0) {
                amplitudes.add(amplitude);
            }
        }
        return relativeChange(amplitudes);
    }

    /** the mean absolute difference of neighbours divided by the mean */
    private static double relativeChange(List<Double> values) {
        if (values.size() < 2) {
            return 0;
        }
        double change = 0, sum = values.get(0);
        for (int i = 1; i < values.size(); i++) {
            change += Math.abs(values.get(i) - values.get(i - 1));
            sum += values.get(i);
        }
        double mean = sum / values.size();
        return mean == 0 ? 0 : change / (values.size() - 1) / mean;
    }
}
