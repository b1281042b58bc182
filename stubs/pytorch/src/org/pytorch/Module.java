/* Stand-in for PyTorch Mobile (served only with Android native libraries, which do not load here): only what the project calls. */
package org.pytorch;

import java.io.File;

/**
 * The feature model: forward takes a 1x3xHxW image tensor and returns a 1x512 feature, the mean
 * of each cell of a 16x32 grid over the image, centred and scaled to unit length. The same image
 * gives the same feature, and different images give different ones.
 */
public class Module {
    private static final int ROWS = 16;
    private static final int COLS = 32;

    private Module() {
    }

    public static Module load(String modelPath) {
        File file = new File(modelPath);
        // Checks only that the file exists and is non-empty and never reads it, unlike PyTorch,
        // which loads a TorchScript model from it.
        if (!file.isFile() || file.length() == 0) {
            throw new IllegalArgumentException("Cannot load model file " + modelPath);
        }
        return new Module();
    }

    /**
     * Runs no model and reads only the first input, unlike PyTorch, which runs the loaded
     * TorchScript graph.
     */
    public IValue forward(IValue... inputs) {
        Tensor input = inputs[0].toTensor();
        long[] shape = input.shape();
        int channels = (int) shape[1];
        int height = (int) shape[2];
        int width = (int) shape[3];
        float[] data = input.getDataAsFloatArray();
        float[] feature = new float[ROWS * COLS];
        float mean = 0;
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                int y0 = row * height / ROWS, y1 = Math.max(y0 + 1, (row + 1) * height / ROWS);
                int x0 = col * width / COLS, x1 = Math.max(x0 + 1, (col + 1) * width / COLS);
                double sum = 0;
                int count = 0;
                for (int c = 0; c < channels; c++) {
                    for (int y = y0; y < y1 && y < height; y++) {
                        for (int x = x0; x < x1 && x < width; x++) {
                            sum += data[(c * height + y) * width + x];
                            count++;
                        }
                    }
                }
                feature[row * COLS + col] = count == 0 ? 0 : (float) (sum / count);
                mean += feature[row * COLS + col];
            }
        }
        mean /= feature.length;
        double norm = 0;
        for (int i = 0; i < feature.length; i++) {
            feature[i] -= mean;
            norm += feature[i] * feature[i];
        }
        norm = Math.sqrt(norm);
        for (int i = 0; i < feature.length; i++) {
            feature[i] = norm == 0 ? 0 : (float) (feature[i] / norm);
        }
        return IValue.from(Tensor.fromBlob(feature, new long[] {1, feature.length}));
    }
}
