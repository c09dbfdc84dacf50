/*
 * Two static guards. One throws IllegalStateException when a condition is false; the other throws
 * NullPointerException for a null reference and otherwise returns it, so it can be used inline.
 */
package com.google.android.gms.common.internal;

/**
 * State and argument checks.
 */
public final class e
{
	public static void a(final boolean expression, final Object message)
	{
		if (!expression)
		{
			// String.valueOf turns a null message into the text "null" instead of failing.
			throw new IllegalStateException(String.valueOf(message));
		}
	}

	public static <T> T a(final T reference, final Object message)
	{
		if (reference == null)
		{
			throw new NullPointerException(String.valueOf(message));
		}
		return reference;
	}
}
