package app.ui;

public abstract class VisibilityBinder {
    public static final void bindVisibility(StyleApplier applier, InsetsBehavior behavior) {
        applier.bindWithSemantics(Semantics.Companion.getDefault(), behavior, (semantics, state) -> evaluateCondition((Semantics) semantics, (InsetsState) state));
    }

    /**
     * The result depends only on state.isVisible(); the semantics argument is ignored.
     */
    private static final boolean evaluateCondition(Semantics semantics, InsetsState state) {
        return state.isVisible();
    }
}
