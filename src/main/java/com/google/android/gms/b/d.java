/*
 * Binds a listener to an Executor. When notified of a task, it runs an e built from itself and the
 * task on that executor, unless c has been cleared under lock b.
 */
package com.google.android.gms.b;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

final class d implements f
{
	private final Executor a;
	final Object b = new Object();
	a c;

	public d(@NonNull final Executor executor, @NonNull final a listener)
	{
		a = executor;
		c = listener;
	}

	@Override
	public final void a(@NonNull final b task)
	{
		synchronized (b)
		{
			if (c == null)
			{
				return;
			}
		}
		a.execute(new e(this, task));
	}
}
