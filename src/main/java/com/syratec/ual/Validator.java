/*
 * Single-method check that reports whether a value of type T passes.
 */
package com.syratec.ual;

public interface Validator<T> {

	boolean validate(T value);

}
