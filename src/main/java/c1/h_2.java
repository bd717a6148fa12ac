package c1;

import java.io.Serializable;

/**
 * Mutable single-value holder; toString prints "null" while empty.
 */
public final class h_2 implements Serializable {
    public Object a;

    @Override
    public final String toString() {
        return String.valueOf(this.a);
    }
}
