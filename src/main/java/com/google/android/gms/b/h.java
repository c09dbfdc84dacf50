/*
 * Holds the one-time completion state of a b: done flag c, exception e and result d, all guarded
 * by lock a. Each completer sets state under the lock, then drains queue g outside it, so
 * listeners never run while the lock is held.
 */
package com.google.android.gms.b;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

final class h extends b
{
	private final Object a = new Object();
	private final g b = new g();
	private Object d;
	private Exception e;
	private boolean c;

	private void d()
	{
		com.google.android.gms.common.internal.e.a(!c, "Task is already complete");
	}

	@Override
	@NonNull
	public final b a(@NonNull final Executor executor,
														@NonNull final a listener)
	{
		b.a(new d(executor, listener));
		boolean flag;
		synchronized (a)
		{
			flag = c;
		}
		// A listener added after completion is drained at once. If completion lands between the
		// add and this check, the completing call drains it instead.
		if (flag)
		{
			b.a(this);
		}
		return this;
	}

	public final void a(@NonNull final Exception exception)
	{
		com.google.android.gms.common.internal.e.a(exception, "Exception must not be null");
		synchronized (a)
		{
			d();
			c = true;
			this.e = exception;
		}
		b.a(this);
	}

	@Override
	public final boolean a()
	{
		synchronized (a)
		{
			// Success means complete with no stored exception. An incomplete task reports false.
			if (c)
				return e == null;
			return false;
		}
	}

	@Override
	@Nullable
	public final Exception b()
	{
		synchronized (a)
		{
			return e;
		}
	}

	public final boolean b(@NonNull final Exception exception)
	{
		com.google.android.gms.common.internal.e.a(exception, "Exception must not be null");
		synchronized (a)
		{
			// Unlike a(Exception), a second completion yields false rather than calling d().
			if (c)
			{
				return false;
			}
			c = true;
			this.e = exception;
		}
		b.a(this);
		return true;
	}

	public final void c()
	{
		synchronized (a)
		{
			d();
			c = true;
			d = null;
		}
		b.a(this);
	}
}
