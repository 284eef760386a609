package app.codec;

import Q3.X_2;
import Q3.a0_2;
import Q3.f_2;
import Q3.k_2;
import Q3.m_2;
import Q3.t_2;

public final class ByteSourceChainAlt extends m_2 {
    public int mode;
    public byte[] data;

    /**
     * Builds the same shape as ByteSourceChain: data first, then the mode unless it is 12.
     */
    @Override
    public t_2 e() {
        f_2 b = new f_2(2);
        b.a(new X_2(this.data));
        int mode = this.mode;
        if (mode != 12) { // 12 is left out of the encoding
            b.a(new k_2(mode));
        }
        a0_2 node = new a0_2(b);
        // Set on every node built here, whatever the mode.
        node.O = -1;
        return node;
    }
}
