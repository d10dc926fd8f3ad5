package app.lazy;

class LookupSupplier implements la.a_2 {

    private final LazyContext target;

    private final Ca.h_2 arg;


    public LookupSupplier(LazyContext target, Ca.h_2 arg) {
        this.target = target;
        this.arg = arg;
    }

    /**
     * Calls LazyComputations.lookup on every invoke; the result is never cached.
     */
    @Override
    public final Object invoke() {
        return LazyComputations.lookup(this.target, this.arg);
    }
}
