package app.ui;

import A1.k_2;

import M0.t1_2;

import kotlin.jvm.functions.Function2;

import l0.A_2;

/**
 * Every color setter takes a long rather than an int. setGradient and bindWithSemantics also take
 * an InsetsBehavior.
 */
public interface StyleApplier extends A_2, B1.d_2 {
    void bindWithSemantics(Semantics semantics, InsetsBehavior behavior, Function2 block);
    void setAlignment(int alignment);
    void setTextStyle(t1.t_2 style);
    void setColorFilter(k_2 filter);
    void setShadow(float radius, long color);
    void setMaxLines(int maxLines);
    void setTextAlign(t1.i_2 align);
    void setBackgroundColor(long color);
    void setBorderColor(long color);
    void setAlpha(float alpha);
    void setTextDecoration(t1_2 decoration);
    void setGradient(u.k_2 gradient, InsetsBehavior behavior);
    void setTintColor(long color);
    void setTextColor(long color);
}
