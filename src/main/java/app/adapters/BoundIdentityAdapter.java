package app.adapters;

import b3.i;

public final class BoundIdentityAdapter extends d3.c_2 {
    public BoundIdentityAdapter(b3.d_2 completion, i registry) {
        super(completion, registry);
    }

    @Override
    public final Object k(Object obj) {
        J3.d_2.Y(obj);
        return obj;
    }
}
