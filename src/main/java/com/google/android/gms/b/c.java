/*
 * Wraps one h instance, forwards each completion call to it, and hands that same instance out
 * through b() as a b.
 */
package com.google.android.gms.b;

import android.support.annotation.NonNull;

public final class c
{
	private final h a = new h();

	public final void a()
	{
		a.c();
	}

	public final void a(@NonNull final Exception exception)
	{
		a.a(exception);
	}

	@NonNull
	public final b b()
	{
		return a;
	}

	/**
	 * Unlike a(Exception), this returns false instead of calling h's d() when h is already
	 * complete.
	 */
	public final boolean b(@NonNull final Exception exception)
	{
		return a.b(exception);
	}
}
