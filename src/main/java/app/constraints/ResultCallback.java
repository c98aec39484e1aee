/*
 * Generic single-method callback that receives one value of type T.
 */
package app.constraints;

public interface ResultCallback<T> {
    void accept(T value);
}
