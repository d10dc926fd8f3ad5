package app.lazy;

import Ra.u_2;

class ForwardSupplier implements la.a_2 {

    private final Forwarder target;

    private final u_2 arg;


    public ForwardSupplier(Forwarder target, u_2 arg) {
        this.target = target;
        this.arg = arg;
    }

    /**
     * Calls Forwarder.forward on every invoke; the result is never cached.
     */
    @Override
    public final Object invoke() {
        return Forwarder.forward(this.target, this.arg);
    }
}
