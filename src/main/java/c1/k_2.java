package c1;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;

public abstract class k_2 {
    /** Throws unless obj is null or a function taking two arguments. */
    public static void a(Object obj) {
        // Arity: d_2 reports its own; Function0 is 0, Function1 1, Function2 2; any other Function gets -1 and
        // always fails.
        if (obj != null && (!(obj instanceof kotlin.Function) || (obj instanceof d_2 ? ((d_2) obj).getArity()
                : obj instanceof kotlin.jvm.functions.Function0 ? 0 : obj instanceof Function1 ? 1 : obj instanceof Function2 ? 2 : -1) != 2)) {
            ClassCastException classCastException = new ClassCastException(obj.getClass().getName() + " cannot be cast to kotlin.jvm.functions.Function2");
            TypeIntrinsics.throwCce(classCastException);
            throw classCastException;
        }
    }
}
