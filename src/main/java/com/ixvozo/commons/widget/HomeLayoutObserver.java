/*
 * Callback interface with one method, used to report that a layout was invalidated.
 */
package com.ixvozo.commons.widget;

public interface HomeLayoutObserver {
	public void layoutInvalidated();
}
