/*
 * Wraps each single insert, update and delete from a subclass in its own SQLite transaction and
 * then notifies observers of the URI. applyBatch opens one transaction for the whole batch and
 * sets a per-thread flag, so the operations it runs call the subclass hooks directly, with no
 * transaction or notification of their own. After commit it notifies each URI in the batch once.
 * onCreate must run before any database access, because it creates the helper.
 */
package com.mivorio.dev137436.app443465;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base class for content providers backed by a SQLite database.
 * Every insert, update and delete runs in a transaction; a batch runs in one transaction, and
 * observers hear about its changes once, after it commits.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	/**
	 * Kept per thread, so a batch running on one thread does not change how calls on other threads
	 * behave; an unset value counts as false.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
	private SQLiteOpenHelper openHelper;

	protected abstract SQLiteOpenHelper createDatabaseHelper(Context context);
	protected abstract Uri insertInTransaction(Uri uri, ContentValues values);
	protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);
	protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

	@Override
	public boolean onCreate() {
		openHelper = createDatabaseHelper(getContext());
		return true;
	}

	protected SQLiteDatabase getDatabase() {
		return openHelper.getWritableDatabase();
	}

	private boolean isInTransaction() {
		return Boolean.TRUE.equals(inTransaction.get());
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inside a batch, the enclosing transaction covers this call and applyBatch sends the
		// notification later.
		if (isInTransaction()) {
			return insertInTransaction(uri, values);
		}
		SQLiteDatabase db = getDatabase();
		Uri result;
		db.beginTransaction();
		try {
			result = insertInTransaction(uri, values);
			db.setTransactionSuccessful();
		} finally {
			// If insertInTransaction throws, setTransactionSuccessful is skipped, so ending the
			// transaction rolls it back, and the exception propagates before any notification.
			db.endTransaction();
		}
		// Insert notifies whatever URI it returns, while update and delete notify only when at
		// least one row changed.
		notifyChange(uri);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (isInTransaction()) {
			return updateInTransaction(uri, values, selection, selectionArgs);
		}
		SQLiteDatabase db = getDatabase();
		int count;
		db.beginTransaction();
		try {
			count = updateInTransaction(uri, values, selection, selectionArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (isInTransaction()) {
			return deleteInTransaction(uri, selection, selectionArgs);
		}
		SQLiteDatabase db = getDatabase();
		int count;
		db.beginTransaction();
		try {
			count = deleteInTransaction(uri, selection, selectionArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = getDatabase();
		ContentProviderResult[] results;
		db.beginTransaction();
		inTransaction.set(true);
		try {
			// The base applyBatch applies each operation through insert, update and delete, which
			// see the flag and join this transaction.
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			// Cleared before the transaction ends and also on failure, so later calls on this
			// thread get their own transactions again.
			inTransaction.set(false);
			db.endTransaction();
		}
		// Drops duplicate URIs and keeps first-seen order: operations on A, A and B send two
		// notifications, A then B.
		Set<Uri> changed = new LinkedHashSet<Uri>();
		for (ContentProviderOperation operation : operations) {
			changed.add(operation.getUri());
		}
		for (Uri uri : changed) {
			notifyChange(uri);
		}
		return results;
	}
}
