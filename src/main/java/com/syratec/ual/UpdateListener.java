/*
 * Callback interface that receives an updated value of type T.
 */
package com.syratec.ual;

public interface UpdateListener<T> {

	void onUpdate(T property);

}
