package com.mivorio.dev137436.app443465;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by a SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	/**
	 * Each thread holds its own flag, so one thread's transaction state is never seen by another.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
