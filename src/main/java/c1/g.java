package c1;

import kotlin.jvm.KotlinReflectionNotSupportedError;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;

/**
 * Equality and hash follow only the wrapped Class, so two wrappers of one class are
 * interchangeable as map keys.
 */
public final class g implements ClassBasedDeclarationContainer {
    public final Class a;

    public g(Class classReference) {
        Intrinsics.checkNotNullParameter(classReference, "jClass");
        this.a = classReference;
    }

    @Override
    public final Class getJClass() {
        return this.a;
    }

    @Override public final java.util.Collection getMembers() { throw new KotlinReflectionNotSupportedError(); }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof g) {
            Class classReference = ((g) obj).a;
            Class cls = this.a;
            if (Intrinsics.areEqual(cls, classReference)) {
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
