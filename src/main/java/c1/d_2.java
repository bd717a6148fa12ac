package c1;

/**
 * Lets a function object report its own argument count.
 */
public interface d_2 extends kotlin.Function {
    int getArity();
}
