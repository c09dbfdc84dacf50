/*
 * Packages one listener d with its task b so that an executor can run the delivery later as a
 * Runnable.
 */
package com.google.android.gms.b;

/**
 * Runs a completion listener of {@link d} on its executor, unless it was removed meanwhile.
 */
final class e implements Runnable
{
	private final d a;
	private final b b;

	e(final d listener, final b task)
	{
		a = listener;
		b = task;
	}

	@Override
	public final void run()
	{
		// Testing and calling a.c while holding a.b keeps the null check and the call together, so
		// a thread that takes the same lock cannot clear a.c between them.
		synchronized (a.b)
		{
			if (a.c != null)
			{
				a.c.a(b);
			}
		}
	}
}
