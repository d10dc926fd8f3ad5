package app.lazy;

class ComputeSupplier implements la.a_2 {

    private final LazyContext target;

    private final Ba.g_2 arg;


    public ComputeSupplier(LazyContext target, Ba.g_2 arg) {
        this.target = target;
        this.arg = arg;
    }

    /**
     * Calls LazyComputations.compute on every invoke; the result is never cached.
     */
    @Override
    public final Object invoke() {
        return LazyComputations.compute(this.target, this.arg);
    }
}
