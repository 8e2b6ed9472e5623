// Stand-in for the PolyU scream-detection library's RbfSVM (research code, on no registry): a support vector machine
// with a radial basis function kernel: score(x) = sum of coef_i * exp(-gamma * |sv_i - x|^2) + bias.
// Model text: '#' lines are comments; then gamma, bias, and per support vector its coefficient and its dim values,
// all separated by white space.
package edu.polyu.svm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RbfSVM {
    private final int dim;
    private double gamma, bias;
    private double[][] vectors = new double[0][];
    private double[] coefficients = new double[0];

    public RbfSVM(int dim) {
        this.dim = dim;
    }

    public void read(InputStream in) throws IOException {
        List<Double> numbers = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            for (String token : line.split("\\s+")) {
                try {
                    numbers.add(Double.parseDouble(token));
                } catch (NumberFormatException e) {
                    throw new IOException("not a number in the SVM model: " + token);
                }
            }
        }
        int count = (numbers.size() - 2) / (dim + 1);
        if (count < 1 || numbers.size() != 2 + count * (dim + 1)) {
            throw new IOException("SVM model of " + numbers.size() + " numbers doesn't fit dimension " + dim);
        }
        gamma = numbers.get(0);
        bias = numbers.get(1);
        vectors = new double[count][dim];
        coefficients = new double[count];
        for (int i = 0, at = 2; i < count; i++) {
            coefficients[i] = numbers.get(at++);
            for (int k = 0; k < dim; k++) {
                vectors[i][k] = numbers.get(at++);
            }
        }
    }

    public double score(double[] x) {
        double score = bias;
        for (int i = 0; i < vectors.length; i++) {
            double distance = 0;
            for (int k = 0; k < dim; k++) {
                double d = vectors[i][k] - x[k];
                distance += d * d;
            }
            score += coefficients[i] * Math.exp(-gamma * distance);
        }
        return score;
    }
}
