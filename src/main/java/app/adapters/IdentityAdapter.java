package app.adapters;

import d3.g_2;

/**
 * Overrides k so that it always returns its argument unchanged, after passing it to J3.d_2.Y.
 */
public final class IdentityAdapter extends g_2 {
    public IdentityAdapter(b3.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object k(Object obj) {
        J3.d_2.Y(obj);
        return obj;
    }
}
