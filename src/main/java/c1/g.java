package c1;

/**
 * Equality and hash follow only the wrapped Class, so two wrappers of one class are
 * interchangeable as map keys.
 */
public final class g implements a_2 {
    public final Class a;

    public g(Class classReference) {
        e_2.e(classReference, "jClass");
        this.a = classReference;
    }

    @Override
    public final Class a() {
        return this.a;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof g) {
            Class classReference = ((g) obj).a;
            Class cls = this.a;
            if (e_2.a(cls, classReference)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.a.hashCode();
    }

    @Override
    public final String toString() {
        // The class name comes first, followed by a fixed marker text.
        return this.a.toString() + " (Kotlin reflection is not available)";
    }
}
