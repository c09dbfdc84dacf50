/*
 * Declares the single callback that receives a finished task b.
 */
package com.google.android.gms.b;

import android.support.annotation.NonNull;

/**
 * Listener told when a task completes, whether it succeeded or failed.
 */
public interface a
{
	public abstract void a(@NonNull final b task);
}
