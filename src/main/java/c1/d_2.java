package c1;

/**
 * Lets a function object report its own argument count.
 */
public interface d_2 extends P0.a_2 {
    int getArity();
}
