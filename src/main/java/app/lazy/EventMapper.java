package app.lazy;

import Ra.y_2;

import kotlin.jvm.functions.Function1;

class EventMapper implements Function1 {

    private final EventMapping delegate;


    public EventMapper(EventMapping delegate) {
        this.delegate = delegate;
    }

    /**
     * A value that is not a y_2 throws ClassCastException here.
     */
    @Override
    public final Object invoke(Object value) {
        return EventMapping.map(this.delegate, (y_2) value);
    }
}
