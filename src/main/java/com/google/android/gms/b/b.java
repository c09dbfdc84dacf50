package com.google.android.gms.b;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

/**
 * A task whose result is set once by its completion source {@link c}.
 */
public abstract class b
{
	/** Adds a completion listener that runs on the given executor. */
	@NonNull
	public abstract b a(@NonNull final Executor executor, @NonNull final a listener);

	/** True once the task has completed without an exception. */
	public abstract boolean a();

	/** The exception the task failed with, or null. */
	@Nullable
	public abstract Exception b();
}
