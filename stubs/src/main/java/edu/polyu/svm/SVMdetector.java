// Stand-in for the PolyU scream-detection library's SVMdetector (research code, on no registry): a detector over an
// SVM read from a model stream; its score is the SVM's score less the detector's threshold. Only the RBF SVM
// (edu.polyu.svm.RbfSVM) is here.
package edu.polyu.svm;

import java.io.IOException;
import java.io.InputStream;

public class SVMdetector {
    private final int dim;
    private final double threshold;
    private final RbfSVM svm;

    public SVMdetector(int dim, String svmClassName, double threshold) {
        if (!RbfSVM.class.getName().equals(svmClassName)) {
            throw new IllegalArgumentException("no such SVM here: " + svmClassName);
        }
        this.dim = dim;
        this.threshold = threshold;
        svm = new RbfSVM(dim);
    }

    public void createSVMdetector(InputStream model) throws IOException {
        svm.read(model);
    }

    public double getScore(double[] features) {
        if (features.length != dim) {
            throw new IllegalArgumentException(features.length + " features for an SVM of dimension " + dim);
        }
        return svm.score(features) - threshold;
    }
}
