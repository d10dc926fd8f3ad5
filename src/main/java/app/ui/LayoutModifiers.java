package app.ui;

import c0.k_2;

public abstract class LayoutModifiers {
    public static final int paddingFor(int which) {
        return computePadding(which);
    }
    /**
     * NONE returns the modifier unchanged; otherwise the insets element is chained before
     * TrailingModifier.
     */
    public static final E0.m_2 applyInsets(E0.m_2 modifier, InsetsState insets, InsetsBehavior behavior) {
        return behavior == InsetsBehavior.NONE
                ? modifier
                : modifier.B1(new InsetsElement(insets, behavior)).B1(TrailingModifier.INSTANCE);
    }
    /**
     * Gives 32 or 64 for the two matched values and 96 for anything else.
     */
    private static final int computePadding(int which) {
        k_2.a_2 companion = k_2.a;
        return k_2.d(which, companion.b()) ? 32 : k_2.d(which, companion.a()) ? 64 : 96;
    }
}
