/* Stand-in for PyTorch Mobile (served only with Android native libraries, which do not load here): only what the project calls. */
package org.pytorch;

public class Tensor {
    private final float[] data;
    private final long[] shape;

    private Tensor(float[] data, long[] shape) {
        this.data = data;
        this.shape = shape;
    }

    public static Tensor fromBlob(float[] data, long[] shape) {
        long size = 1;
        for (long dim : shape) {
            size *= dim;
        }
        if (size != data.length) {
            throw new IllegalArgumentException("shape does not match the data");
        }
        return new Tensor(data, shape);
    }

    /**
     * Returns the array it was given, not a copy as PyTorch does.
     */
    public float[] getDataAsFloatArray() {
        return data;
    }

    public long[] shape() {
        return shape.clone();
    }
}
