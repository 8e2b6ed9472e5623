// Stand-in for the PolyU scream-detection library's Vec (research code, on no registry): vector helpers, and the
// input vector of the SVMs built from the per-frame features of an event.
package edu.polyu.utils;

import java.util.ArrayList;

public class Vec {
    private Vec() {
    }

    public static double[] concateVectors(double[]... vectors) {
        int length = 0;
        for (double[] vector : vectors) {
            length += vector.length;
        }
        double[] all = new double[length];
        int at = 0;
        for (double[] vector : vectors) {
            System.arraycopy(vector, 0, all, at, vector.length);
            at += vector.length;
        }
        return all;
    }

    /**
     * frames: double[] per frame, cepstral blocks of equal size (MFCC, delta, delta-delta), each led by its c0,
     * then one voice-quality value (jitter, shimmer) per entry of low and high. The c0s are left out, which leaves
     * dim cepstral values. Result (2 * dim + 2 * low.length values): their means, their standard deviations, then for
     * each voice-quality value its mean and the share of frames where it lies in [low[k], high[k]].
     */
    public static double[] getInputVector(ArrayList frames, int dim, double[] low, double[] high) {
        int quality = low.length;
        int cepstral = ((double[]) frames.get(0)).length - quality, blocks = cepstral - dim;
        if (blocks <= 0 || cepstral % blocks != 0) {
            throw new IllegalArgumentException("frames of " + (cepstral + quality) + " values don't hold " + dim + " cepstral values");
        }
        int blockSize = cepstral / blocks;
        double[] sum = new double[dim + 2 * quality], squares = new double[dim];
        for (Object object : frames) {
            double[] frame = (double[]) object;
            for (int i = 0, k = 0; i < cepstral; i++) {
                if (i % blockSize != 0) {
                    sum[k] += frame[i];
                    squares[k++] += frame[i] * frame[i];
                }
            }
            for (int k = 0; k < quality; k++) {
                double value = frame[cepstral + k];
                sum[dim + 2 * k] += value;
                sum[dim + 2 * k + 1] += value >= low[k] && value <= high[k] ? 1 : 0;
            }
        }
        int n = frames.size();
        double[] input = new double[2 * dim + 2 * quality];
        for (int k = 0; k < dim; k++) {
            input[k] = sum[k] / n;
            input[dim + k] = Math.sqrt(Math.max(0, squares[k] / n - input[k] * input[k]));
        }
        for (int k = 0; k < 2 * quality; k++) {
            input[2 * dim + k] = sum[dim + k] / n;
        }
        return input;
    }
}
