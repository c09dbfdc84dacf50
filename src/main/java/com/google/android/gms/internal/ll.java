/*
 * Declares a single callback that receives one boolean value.
 */
package com.google.android.gms.internal;

public interface ll
{
	public abstract void a(boolean value);
}
