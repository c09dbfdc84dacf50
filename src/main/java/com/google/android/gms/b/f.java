/*
 * The callback each queued listener implements to receive the finished task.
 */
package com.google.android.gms.b;

import android.support.annotation.NonNull;

/**
 * One queued completion listener, told of the task once it completes.
 */
interface f
{
	public abstract void a(@NonNull final b task);
}
