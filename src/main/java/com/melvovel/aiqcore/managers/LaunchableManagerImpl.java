/*
 * Stores and reads Launchable objects through a content provider and joins each one with its
 * attachments, which live under a separate attachments authority keyed by document id and
 * solution. get makes one query for the launchable and a second for its attachments. getAll reads
 * both tables whole and pairs attachments with launchables in memory. Inserts, updates and
 * removals touch only the launchable row, by id and solution, and get() returns a
 * LaunchablesFilter builder.
 */
package com.melvovel.aiqcore.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.Launchable;
import com.melvovel.aiqcore.providers.ProviderContracts.Attachments;
import com.melvovel.aiqcore.providers.ProviderContracts.Launchables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link com.melvovel.aiqcore.managers.DocumentManager} that uses a {@code ContentProvider} to
 * hold objects locally.
 *
 */

public class LaunchableManagerImpl extends DocumentManager<Launchable> {

	private final static String TAG = LaunchableManagerImpl.class
			.getSimpleName();

	public LaunchableManagerImpl(final Context context) {
		super(context);
		// Assigns the inherited authority field the launchables authority, derived from the string
		// resource that contentAuthorityId names, so every launchable URI in this class targets
		// that provider.
		this.contentAuthority = Launchables.getContentAuthority(context
				.getString(this.contentAuthorityId));
	}

	@Override
	public Launchable get(final String id, final String solution) {
		// Stays null when no launchable row exists; attachments are queried only after a row is
		// found.
		Launchable launchable = null;
		final Uri uri = Launchables.buildLaunchableUri(contentAuthority, id,
				solution);
		final Cursor docCursor = contentResolver.query(uri, null, null, null,
				null);
		try {
			if ((null != docCursor) && docCursor.moveToFirst()) {
				launchable = Launchable.fromCursor(docCursor);
				// The attachment query filters by the requested id and solution. The inner finally
				// closes this cursor before the outer finally closes the launchable cursor.
				final Cursor attCursor = contentResolver.query(
						Attachments.getContentUri(attachmentsContentAuthority),
						null, "documentId = ? AND solution = ?", new String[] {
								id, solution }, null);
				try {
					if ((null != attCursor) && attCursor.moveToFirst()) {
						do {
							launchable.addAttachment(Attachment
									.fromCursor(attCursor));
						} while (attCursor.moveToNext());
					} else {
						Log.i(TAG, "No attachments found on call to get()");
					}
				} finally {
					if (null != attCursor) {
						attCursor.close();
					}
				}
			}
		} finally {
			if (null != docCursor) {
				docCursor.close();
			}
		}
		return launchable;
	}

	@Override
	public LaunchablesFilter get() {
		return new LaunchablesFilter(contentResolver, contentAuthority);
	}

	@Override
	public List<Launchable> getAll() {
		List<Launchable> launchables;
		// Both cursors are opened before either is checked, so the finally closes both, even on
		// the early empty-list return.
		final var docCursor = contentResolver.query(
				Launchables.getContentUri(contentAuthority), null, null, null,
				null);
		final var attCursor = contentResolver.query(
				Attachments.getContentUri(attachmentsContentAuthority), null,
				null, null, null);
		try {
			if ((null != docCursor) && docCursor.moveToFirst()) {
				launchables = createLaunchablesFromCursor(docCursor);
				// Attachments are added only when both tables have rows; with launchables but no
				// attachments the plain list is returned.
				if ((null != attCursor) && attCursor.moveToFirst()) {
					launchables = addAttachmentsToLaunchablesFromCursor(launchables, attCursor);
				} else {
					Log.i(TAG, "No attachments found on call to getAll()");
				}
			} else {
				Log.d(TAG, "No launchables found on call to getAll()");
				return Collections.emptyList();
			}
		} finally {
			if (null != docCursor) {
				docCursor.close();
			}
			if (null != attCursor) {
				attCursor.close();
			}
		}
		return launchables;
	}

	@Override
	public void insert(final Launchable document) {
		final Uri uri = Launchables.getContentUri(contentAuthority);
		contentResolver.insert(uri, document.asContentValues());
	}

	@Override
	public boolean update(final Launchable document) {
		final Uri uri = Launchables.buildLaunchableUri(contentAuthority,
				document.getId(), document.getSolution());
		final int rows = contentResolver.update(uri,
				document.asContentValues(), null, null);
		return (0 != rows);
	}

	@Override
	public boolean remove(final Launchable document) {
		final Uri uri = Launchables.buildLaunchableUri(contentAuthority,
				document.getId(), document.getSolution());
		final int deleted = contentResolver.delete(uri, null, null);
		return (0 != deleted);
	}

	/**
	 * Expects the cursor on its first row, because the do-while reads the current row before
	 * advancing.
	 */
	private List<Launchable> createLaunchablesFromCursor(Cursor docCursor) {
		final var documents = new ArrayList<Launchable>(docCursor.getCount());
		do {
			documents.add(Launchable.fromCursor(docCursor));
		} while (docCursor.moveToNext());
		return documents;
	}

	/**
	 * For each attachment row, scans the launchables for the first with an equal id and solution
	 * and adds the attachment there. An attachment whose pair matches no launchable is dropped.
	 * The scan costs attachments × launchables comparisons, for example 50 × 200 = 10000.
	 */
	private List<Launchable> addAttachmentsToLaunchablesFromCursor(List<Launchable> launchables, Cursor attCursor) {
		do {
			Attachment attachment = Attachment.fromCursor(attCursor);
			String docId = attachment.getDocId();
			String solution = attachment.getSolution();
			for (Launchable launchable : launchables) {
				if (launchable.getId().equals(docId)
						&& launchable.getSolution().equals(solution)) {
					launchable.addAttachment(attachment);
					break;
				}
			}
		} while (attCursor.moveToNext());
		return launchables;
	}

	public static class LaunchableFilter extends
			GenericDocumentFilter<LaunchableFilter> {

		/**
		 * Holds the id passed to withId.
		 */
		String id;

		LaunchableFilter(final ContentResolver resolver,
						 final String contentAuthority, final String id) {
			super(resolver, contentAuthority);
			this.id = id;
		}
	}

	public static class LaunchablesFilter extends
			GenericDocumentFilter<LaunchablesFilter> {

		LaunchablesFilter(final ContentResolver resolver,
						  final String contentAuthority) {
			super(resolver, contentAuthority);
		}

		/**
		 * Starts a new builder that carries over the resolver and authority and holds the given
		 * id.
		 */
		public LaunchableFilter withId(final String id) {
			return new LaunchableFilter(contentResolver, contentAuthority, id);
		}

	}

}
