package c1;

import b1.l_2;
import b1.p_2;

public abstract class k_2 {
    /** Throws unless obj is null or a function taking two arguments. */
    public static void a(Object obj) {
        // Arity: d_2 reports its own; b1.a_2 is 0, l_2 1, p_2 2; any other P0.a_2 gets -1 and
        // always fails.
        if (obj != null && (!(obj instanceof P0.a_2) || (obj instanceof d_2 ? ((d_2) obj).getArity()
                : obj instanceof b1.a_2 ? 0 : obj instanceof l_2 ? 1 : obj instanceof p_2 ? 2 : -1) != 2)) {
            ClassCastException classCastException = new ClassCastException(obj.getClass().getName() + " cannot be cast to kotlin.jvm.functions.Function2");
            e_2.f(classCastException, k_2.class.getName());
            throw classCastException;
        }
    }
}
