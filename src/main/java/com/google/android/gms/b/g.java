/*
 * Keeps a lock-guarded FIFO queue of f listeners and drains it whenever a task is announced. Flag
 * c lets only one thread drain at a time. A concurrent call returns at once, and the active drain
 * picks up any listener queued meanwhile.
 */
package com.google.android.gms.b;

import android.support.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Queue;

final class g
{
	private final Object a = new Object();
	private Queue b;
	private boolean c;

	public final void a(@NonNull final b task)
	{
		synchronized (a)
		{
			if (b == null)
			{
				return;
			}
			if (!c)
			{
				c = true;
			} else
			{
				return;
			}
		}
		// Drain the queued listeners, notifying each outside the lock
		do
		{
			f listener;
			synchronized (a)
			{
				// Polling removes each listener, so every queued listener is notified at most once
				// per add.
				listener = (f)b.poll();
				if (listener == null)
				{
					c = false;
					return;
				}
			}
			listener.a(task);
		} while (true);
	}

	public final void a(@NonNull final f listener)
	{
		synchronized (a)
		{
			if (b == null)
			{
				b = new ArrayDeque();
			}
			b.add(listener);
		}
	}
}
