/* Stand-in for PyTorch Mobile (served only with Android native libraries, which do not load here): only what the project calls. */
package org.pytorch;

public class IValue {
    private final Object value;

    private IValue(Object value) {
        this.value = value;
    }

    public static IValue from(Tensor tensor) {
        return new IValue(tensor);
    }

    public Tensor toTensor() {
        return (Tensor) value;
    }

    /**
     * Always throws here: only tensors are wrapped, unlike PyTorch IValue.
     */
    public double[] toDoubleList() {
        if (!(value instanceof double[])) {
            throw new IllegalStateException("Expected IValue type DoubleList, actual type " + value.getClass().getSimpleName());
        }
        return (double[]) value;
    }
}
