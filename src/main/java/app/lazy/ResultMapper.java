package app.lazy;

import kotlin.jvm.functions.Function1;

class ResultMapper implements Function1 {

    private final ResultMapping delegate;


    public ResultMapper(ResultMapping delegate) {
        this.delegate = delegate;
    }

    /**
     * A value that is not an Ra.a_2 throws ClassCastException here.
     */
    @Override
    public final Object invoke(Object value) {
        return ResultMapping.map(this.delegate, (Ra.a_2) value);
    }
}
