/*
 * Exposes a local document and attachment store to web pages through JavaScript-callable methods.
 * It also relays background sync notifications to the page as JavaScript events. Each entry point
 * logs its call, then hands a runnable to beginAsync; the runnable checks its arguments and
 * reports through the success, failure or error callback it was given. Every operation is scoped
 * to the solution passed to the constructor. The constructor registers two broadcast receivers
 * with the local broadcast manager, and destroy must later be called to unregister them. Deletions
 * are soft when the item has already reached the server and immediate otherwise.
 */
package com.melvovel.aiqcordova.jsapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.AttachmentFileManager;
import com.melvovel.aiqcore.managers.AttachmentManagerImpl;
import com.melvovel.aiqcore.managers.AutoSyncAttachmentManager;
import com.melvovel.aiqcore.managers.AutoSyncDocumentManager;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.DownloadStatus;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.melvovel.aiqcore.sync.SyncManagerImpl;
import com.melvovel.aiqcore.sync.notification.SyncEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public final class DataSyncBridge extends Bridge
{
	private static final String TAG = DataSyncBridge.class.getSimpleName();
	public static final String JS_NAMESPACE = "DataSync";
	/**
	 * Receivers are built once at field initialization so that the instances registered in the
	 * constructor are the same ones destroy unregisters, which the local broadcast manager
	 * requires.
	 */
	private final SyncEventReceiver syncEventReceiver = new SyncEventReceiver();
	private final SyncFinishedReceiver syncFinishedReceiver = new SyncFinishedReceiver();
	private final LocalBroadcastManager localBroadcastManager;
	/**
	 * Both managers are created once per bridge and shared by every runnable this class starts.
	 */
	private final DocumentManagerImpl documentManager;
	private final AttachmentManagerImpl attachmentManager;

	/**
	 * Base for the operations that modify a document. Such an operation must finish through
	 * setResponse(response, id) so that the affected document id is recorded for onSuccess.
	 */
	private abstract class DataSyncRunnable extends BridgeRunnable
	{
		/**
		 * Set only by the two-argument setResponse; it stays null if a subclass calls only the
		 * inherited setResponse.
		 */
		private String id;

		public DataSyncRunnable( String method, String callback, String failureCallback, String errorCallback )
		{
			super( method, callback, failureCallback, errorCallback );
		}

		@Override
		protected abstract boolean tryExecute() throws Exception;

		@Override
		protected void onSuccess()
		{
			// A null response becomes the empty string before the base success handling runs. For
			// example, deleteDocument passes null and the page receives "".
			if ( super.getResponse() == null )
			{
				setResponse( "" );
			}
			super.onSuccess();
			// every data sync operation must report the document it affected
			if ( TextUtils.isEmpty( id ) )
			{
				// This check runs after super.onSuccess, so the success handling has already
				// happened when a missing id raises this exception.
				throw new UnsupportedOperationException( "The data sync operation did not specify a document ID" );
			}
		}

		/**
		 * Stores the payload through the base class and remembers which document the operation
		 * affected.
		 */
		protected void setResponse( String response, String id )
		{
			super.setResponse( response );
			this.id = id;
		}
	}

	public DataSyncBridge( WebViewController web, String solution )
	{
		super( web, solution );

		// The controller field comes from the base class, which the super call has just
		// initialized.
		final Context androidContext = controller.getContext();
		localBroadcastManager = LocalBroadcastManager.getInstance( androidContext );
		// Two action names are listened for separately. Per-item events arrive as "sync-event" and
		// the end of a whole run arrives as "sync-finished".
		localBroadcastManager.registerReceiver( syncEventReceiver, new IntentFilter( "sync-event" ) );
		localBroadcastManager.registerReceiver( syncFinishedReceiver, new IntentFilter( "sync-finished" ) );

		documentManager = new AutoSyncDocumentManager( androidContext );
		// Attachment files are partitioned by the hash code of the account returned here, so an
		// account must already be available when the bridge is built.
		final AttachmentFileManager fileSystemMan = new AttachmentFileManager( androidContext, AiqAccountManagerImpl.getInstance().getAccount().getHashCode() );
		attachmentManager = new AutoSyncAttachmentManager( androidContext, fileSystemMan );
	}

	@Override
	public void destroy()
	{
		// Base cleanup runs first, and then both receivers are detached so that no further events
		// reach a destroyed bridge.
		super.destroy();
		localBroadcastManager.unregisterReceiver( syncEventReceiver );
		localBroadcastManager.unregisterReceiver( syncFinishedReceiver );
	}

	@JavascriptInterface
	public void getDocument( final String id, final String callback, final String failureCallback, final String errorCallback )
	{
		Log.d( TAG, "getDocument called [id, success, failure, error]: [" + id + ", " + callback + ", " + failureCallback + ", " + errorCallback + "]" );

		beginAsync( new BridgeRunnable( "getDocument", callback, failureCallback, errorCallback )
		{
			@Override
			protected boolean tryExecute() throws Exception
			{
				if ( TextUtils.isEmpty( id ) )
				{
					setFailureResponse( "Identifier not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				// A soft-deleted document can still be returned by the lookup, so the isDeleted
				// check makes it look absent to the page.
				final Document doc = documentManager.get( id, solution );
				if ( doc == null || doc.isDeleted() )
				{
					setFailureResponse( "Document not found", new AiqError( AiqError.IdNotFoundError ) );
					return false;
				}
				controller.setResponse( callback, doc.asJson().toString() );
				return true;
			}
		} );
	}

	@JavascriptInterface
	public void getDocuments( final String type, final String filter, final String callback, final String failureCallback, final String errorCallback )
	{
		Log.d( TAG, "getDocuments called [type, success, failure, error]: [" + type + ", " + callback + ", " + failureCallback + ", " + errorCallback + "]" );

		beginAsync( new BridgeRunnable( "getDocuments", callback, failureCallback, errorCallback )
		{
			@Override
			protected boolean tryExecute() throws Exception
			{
				// An empty type is rejected outright, and types beginning with an underscore are
				// refused as restricted, so pages cannot list them.
				if ( TextUtils.isEmpty( type ) )
				{
					setFailureResponse( "Type not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				else if ( type.startsWith( "_" ) )
				{
					setFailureResponse( "Restricted type", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}

				try
				{
					// An empty filter leaves jsonFilter null. Invalid JSON makes JsonParser throw,
					// and because only PatternSyntaxException is caught below, that exception
					// leaves tryExecute unhandled here.
					JsonElement jsonFilter = null;
					if ( !TextUtils.isEmpty( filter ) )
					{
						jsonFilter = new JsonParser().parse( filter );
					}
					// status 1 marks documents deleted locally
					final DocumentManagerImpl.DocumentsFilter docFilter = documentManager.get().byType( type ).fromSolution( solution )
					        .withoutStatus( SyncStatus.DELETED ).applyFilter( jsonFilter );

					// The query is limited to the requested type within this solution and skips
					// the status named in withoutStatus. Each match is serialized with asJson into
					// one JSON array string.
					final List<Document> list = docFilter.fetch();
					final JsonArray docsJson = new JsonArray();
					for ( Document d : list )
					{
						docsJson.add( d.asJson() );
					}
					controller.setResponse( callback, docsJson.toString() );
					return true;
				}
				catch ( PatternSyntaxException e )
				{
					// A PatternSyntaxException thrown while the filter is applied is reported as
					// an invalid argument that quotes the faulty pattern.
					setFailureResponse( "Invalid filter: " + e.getPattern(), new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
			}
		} );
	}

	@JavascriptInterface
	public void createDocument( final String type, final String content, final String callback, final String failureCallback, final String errorCallback )
	{
		Log.d( TAG, "createDocument called [type, success, failure, error]: [" + type + ", " + callback + ", " + failureCallback + ", " + errorCallback + "]" );

		beginAsync( new DataSyncRunnable( "createDocument", callback, failureCallback, errorCallback )
		{
			@Override
			protected boolean tryExecute() throws Exception
			{
				if ( TextUtils.isEmpty( type ) )
				{
					setFailureResponse( "Type not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				if ( TextUtils.isEmpty( content ) )
				{
					setFailureResponse( "Fields not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}

				// The id is taken from the content's "_id" member when present; otherwise a random
				// UUID string is used. For example, {"_id":"a1","x":2} gives "a1", while {"x":2}
				// gives a freshly generated id.
				JsonObject docContent = null;
				String id = null;
				try
				{
					docContent = new JsonParser().parse( content ).getAsJsonObject();
					if ( docContent.has( "_id" ) )
					{
						id = docContent.get( "_id" ).getAsString();
					}
					else
					{
						id = UUID.randomUUID().toString();
					}
				}
				catch ( JsonParseException jpe )
				{
					// Malformed JSON text raises a JsonParseException from the parser, and it is
					// reported with the same message as missing content.
					setFailureResponse( "Fields not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}

				// No isDeleted check is made here, so an id still held by a soft-deleted document
				// also counts as a duplicate.
				if ( documentManager.get( id, solution ) != null )
				{
					setFailureResponse( "Duplicate document identifier", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				// The new document records the currently running application and starts in CREATED
				// status, which marks it for upload on the next sync.
				final Document doc = new Document.Builder().withId( id ).ofType( type ).inSolution( solution )
				        .belongingToLaunchable( WebViewController.getCurrentApplicationId() ).withContent( docContent ).withStatus( new SyncStatus( SyncStatus.CREATED ) )
				        .build();

				// The id passed with setResponse lets the DataSyncRunnable base confirm which
				// document was created.
				documentManager.insert( doc );
				setResponse( doc.asJson().toString(), doc.getId() );
				return true;
			}
		} );
	}

	@JavascriptInterface
	public void updateDocument( final String id, final String content, final String callback, final String failureCallback, final String errorCallback )
	{
		Log.d( TAG, "updateDocument called [id, success, failure, error]: [" + id + ", " + callback + ", " + failureCallback + ", " + errorCallback + "]" );
		beginAsync( new DataSyncRunnable( "updateDocument", callback, failureCallback, errorCallback )
		{
			@Override
			protected boolean tryExecute() throws Exception
			{
				if ( TextUtils.isEmpty( id ) )
				{
					setFailureResponse( "Identifier not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				if ( TextUtils.isEmpty( content ) )
				{
					setFailureResponse( "Fields not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}

				final Document doc = documentManager.get( id, solution );
				if ( doc == null || doc.isDeleted() )
				{
					setFailureResponse( "Document not found", new AiqError( AiqError.IdNotFoundError ) );
					return false;
				}
				// The whole content is replaced rather than merged. parseTypeFromContent runs
				// after setContent so that it reads the new fields.
				doc.setContent( new JsonParser().parse( content ).getAsJsonObject() );
				doc.parseTypeFromContent();
				// Marking the document UPDATED before the store write means the stored copy is
				// picked up as a pending change.
				doc.setSyncStatus( new SyncStatus( SyncStatus.UPDATED ) );
				if ( documentManager.update( doc ) )
				{
					// On success only the content object is returned, not the full document JSON
					// that createDocument returns.
					setResponse( doc.getContent().toString(), id );
					return true;
				}
				else
				{
					setFailureResponse( "Error updating document store", new AiqError( AiqError.ContainerError ) );
					return false;
				}
			}
		} );
	}

	@JavascriptInterface
	public void deleteDocument( final String id, final String callback, final String failureCallback, final String errorCallback )
	{
		Log.d( TAG, "deleteDocument called [id, success, failure, error]: [" + id + ", " + callback + ", " + failureCallback + ", " + errorCallback + "]" );
		beginAsync( new DataSyncRunnable( "deleteDocument", callback, failureCallback, errorCallback )
		{
			@Override
			protected boolean tryExecute() throws Exception
			{
				if ( TextUtils.isEmpty( id ) )
				{
					setFailureResponse( "Identifier not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				final Document doc = documentManager.get( id, solution );
				if ( doc == null || doc.isDeleted() )
				{
					setFailureResponse( "Document not found", new AiqError( AiqError.IdNotFoundError ) );
					return false;
				}

				// a document without revision was never synchronized and can be dropped locally
				if ( doc.getRevision() == 0L )
				{
					documentManager.remove( doc );
				}
				else
				{
					doc.setDeleted( true );
					doc.setSyncStatus( new SyncStatus( SyncStatus.DELETED ) );
					if ( !documentManager.update( doc ) )
					{
						setFailureResponse( "Error updating document store", new AiqError( AiqError.ContainerError ) );
						return false;
					}
				}
				// A null response is turned into "" by DataSyncRunnable.onSuccess, and the id
				// satisfies its document-id requirement.
				setResponse( null, id );
				return true;
			}
		} );
	}

	@JavascriptInterface
	public void getAttachments( final String id, final String callback, final String failureCallback, final String errorCallback )
	{
		Log.d( TAG, "getAttachments called [id, success, failure, error]: [" + id + ", " + callback + ", " + failureCallback + ", " + errorCallback + "]" );
		beginAsync( new BridgeRunnable( "getAttachments", callback, failureCallback, errorCallback )
		{
			@Override
			protected boolean tryExecute() throws Exception
			{
				if ( TextUtils.isEmpty( id ) )
				{
					setFailureResponse( "Identifier not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				// The document must exist and not be deleted before its attachments are listed.
				// Otherwise the page gets IdNotFoundError instead of an empty array.
				final Document doc = documentManager.get( id, solution );
				if ( doc == null || doc.isDeleted() )
				{
					setFailureResponse( "Document not found", new AiqError( AiqError.IdNotFoundError ) );
					return false;
				}

				final List<Attachment> attachments = attachmentManager.get().fromSolution( solution ).belongingToDocument( id ).fetch();
				final JsonArray result = new JsonArray();
				for ( Attachment a : attachments )
				{
					// Attachments marked DELETED are waiting for sync and are hidden, so a
					// document whose attachments are all deleted yields "[]".
					if ( a.getSyncStatus().equals( SyncStatus.DELETED ) )
					{
						continue;
					}
					result.add( Bridge.createAttachmentResult( a, true ) );
				}
				setResponse( result.toString() );
				return true;
			}
		} );
	}

	@JavascriptInterface
	public void getAttachment( final String id, final String name, final String callback, final String failureCallback, final String errorCallback )
	{
		Log.d( TAG, "getAttachment called [id, success, failure, error]: [" + id + ", " + callback + ", " + failureCallback + ", " + errorCallback + "]" );
		beginAsync( new BridgeRunnable( "getAttachment", callback, failureCallback, errorCallback )
		{
			@Override
			protected boolean tryExecute() throws Exception
			{
				if ( TextUtils.isEmpty( id ) )
				{
					setFailureResponse( "Identifier not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				if ( TextUtils.isEmpty( name ) )
				{
					setFailureResponse( "Name not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				final Document doc = documentManager.get( id, solution );
				if ( doc == null || doc.isDeleted() )
				{
					setFailureResponse( "Document not found", new AiqError( AiqError.IdNotFoundError ) );
					return false;
				}

				// The attachment is looked up by solution, owning document and name together, so
				// names only need to be unique within one document.
				final Attachment attachment = attachmentManager.get().fromSolution( solution ).belongingToDocument( id ).withName( name ).fetch();
				if ( attachment == null || attachment.getSyncStatus().equals( SyncStatus.DELETED ) )
				{
					setFailureResponse( "Attachment not found", new AiqError( AiqError.NameNotFoundError ) );
					return false;
				}
				setResponse( Bridge.createAttachmentResult( attachment, true ).toString() );
				return true;
			}
		} );
	}

	@JavascriptInterface
	public void createAttachment( final String id, final String jsonAttachment, final String callback, final String failureCallback, final String errorCallback )
	{
		Log.d( TAG, "createAttachment called [id, success, failure, error]: [" + id + ", " + callback + ", " + failureCallback + ", " + errorCallback + "]" );
		beginAsync( new BridgeRunnable( "createAttachment", callback, failureCallback, errorCallback )
		{
			@Override
			protected boolean tryExecute() throws Exception
			{
				if ( TextUtils.isEmpty( id ) )
				{
					setFailureResponse( "Identifier not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				if ( TextUtils.isEmpty( jsonAttachment ) )
				{
					setFailureResponse( "Descriptor not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}

				// The descriptor is parsed with org.json. Text that is not a JSON object throws
				// from the constructor and is not converted into a failure response here.
				final JSONObject json = new JSONObject( jsonAttachment );
				final String contentType = json.optString( "contentType", null );
				if ( TextUtils.isEmpty( contentType ) )
				{
					setFailureResponse( "Content type not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				// Content type and resource URL are both checked before the document lookup. A
				// descriptor missing either of them fails without touching the store.
				final String url = json.optString( "resourceUrl", null );
				if ( TextUtils.isEmpty( url ) )
				{
					setFailureResponse( "Resource not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				final Document doc = documentManager.get( id, solution );
				if ( doc == null || doc.isDeleted() )
				{
					setFailureResponse( "Document not found", new AiqError( AiqError.IdNotFoundError ) );
					return false;
				}

				// Without a "name" member a random UUID is used as the attachment name.
				final String name = json.optString( "name", UUID.randomUUID().toString() );
				Attachment attachment = attachmentManager.get().fromSolution( solution ).belongingToDocument( id ).withName( name ).fetch();
				// Only a live attachment with the same name blocks creation. A DELETED one is kept
				// in attachment and reused below.
				if ( attachment != null && !attachment.getSyncStatus().equals( SyncStatus.DELETED ) )
				{
					setFailureResponse( "Duplicate attachment name", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}

				InputStream resourceStream = null;
				// The URL is normalized by sanitizeResourceURL before its scheme is inspected. The
				// "content" scheme is read through the app's ContentResolver, and any other scheme
				// is opened with java.net.URL.
				final Uri uri = sanitizeResourceURL( url );
				try
				{
					if ( uri.getScheme().equals( "content" ) )
					{
						resourceStream = controller.getContext().getContentResolver().openInputStream( uri );
					}
					else
					{
						resourceStream = new URL( uri.toString() ).openStream();
					}
					// a deleted attachment with the same name is overwritten instead of inserted
					if ( attachment == null )
					{
						// The stream is passed open to the manager and is closed in the finally
						// block only after insert or update returns, so the manager must finish
						// reading it within that call.
						attachmentManager.insert( name, resourceStream, contentType, id, solution );
					}
					else
					{
						attachmentManager.update( attachment, resourceStream, contentType );
					}
				}
				catch ( FileNotFoundException fnfe )
				{
					// A FileNotFoundException from opening or reading the resource becomes
					// ResourceNotFoundError. Other I/O exceptions propagate, while the finally
					// block still closes the stream.
					setFailureResponse( "Resource not found", new AiqError( AiqError.ResourceNotFoundError ) );
					return false;
				}
				finally
				{
					if ( resourceStream != null )
					{
						resourceStream.close();
					}
				}

				if ( attachment == null )
				{
					// A newly inserted attachment is fetched again so the result describes the
					// stored record. A reused one is changed in memory only, so that the returned
					// result shows the new content type, UPDATED status and finished download.
					attachment = attachmentManager.get().fromSolution( solution ).belongingToDocument( id ).withName( name ).fetch();
				}
				else
				{
					attachment.setContentType( contentType );
					attachment.setSyncStatus( new SyncStatus( SyncStatus.UPDATED ) );
					attachment.setDownloadStatus( DownloadStatus.FINISHED );
				}
				setResponse( Bridge.createAttachmentResult( attachment, true ).toString() );
				return true;
			}
		} );
	}

	@JavascriptInterface
	public void updateAttachment( final String id, final String name, final String jsonAttachment, final String callback, final String failureCallback,
	        final String errorCallback )
	{
		Log.d( TAG, "updateAttachment called [id, name, success, failure, error]: [" + id + ", " + name + ", " + callback + ", " + failureCallback + ", " + errorCallback +
		        "]" );
		beginAsync( new BridgeRunnable( "updateAttachment", callback, failureCallback, errorCallback )
		{
			@Override
			protected boolean tryExecute() throws Exception
			{
				if ( TextUtils.isEmpty( id ) )
				{
					setFailureResponse( "Identifier not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				if ( TextUtils.isEmpty( name ) )
				{
					setFailureResponse( "Name not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				if ( TextUtils.isEmpty( jsonAttachment ) )
				{
					setFailureResponse( "Descriptor not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}

				final JSONObject json = new JSONObject( jsonAttachment );
				final String contentType = json.optString( "contentType", null );
				if ( TextUtils.isEmpty( contentType ) )
				{
					setFailureResponse( "Content type not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				final String url = json.optString( "resourceUrl", null );
				if ( TextUtils.isEmpty( url ) )
				{
					setFailureResponse( "Resource not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				final Document doc = documentManager.get( id, solution );
				if ( doc == null || doc.isDeleted() )
				{
					setFailureResponse( "Document not found", new AiqError( AiqError.IdNotFoundError ) );
					return false;
				}
				// Unlike createAttachment, an update needs a live attachment with this name, so a
				// DELETED one is reported as not found.
				final Attachment attachment = attachmentManager.get().fromSolution( solution ).belongingToDocument( id ).withName( name ).fetch();
				if ( attachment == null || attachment.getSyncStatus().equals( SyncStatus.DELETED ) )
				{
					setFailureResponse( "Attachment not found", new AiqError( AiqError.NameNotFoundError ) );
					return false;
				}

				final Uri uri = sanitizeResourceURL( url );
				InputStream resourceStream = null;
				try
				{
					if ( uri.getScheme().equals( "content" ) )
					{
						resourceStream = controller.getContext().getContentResolver().openInputStream( uri );
					}
					else
					{
						resourceStream = new URL( uri.toString() ).openStream();
					}
					// Content and content type are replaced through the manager while the stream
					// is still open. The stream is closed afterwards in the finally block.
					attachmentManager.update( attachment, resourceStream, contentType );
				}
				catch ( FileNotFoundException fnfe )
				{
					setFailureResponse( "Resource not found", new AiqError( AiqError.ResourceNotFoundError ) );
					return false;
				}
				finally
				{
					if ( resourceStream != null )
					{
						resourceStream.close();
					}
				}

				// These setters change only the in-memory object, so that the response reflects
				// the state just written.
				attachment.setContentType( contentType );
				attachment.setSyncStatus( new SyncStatus( SyncStatus.UPDATED ) );
				attachment.setDownloadStatus( DownloadStatus.FINISHED );
				setResponse( Bridge.createAttachmentResult( attachment, true ).toString() );
				return true;
			}
		} );
	}

	@JavascriptInterface
	public void deleteAttachment( final String id, final String name, final String callback, final String failureCallback, final String errorCallback )
	{
		Log.d( TAG, "deleteAttachment called [id, success, failure, error]: [" + id + ", " + callback + ", " + failureCallback + ", " + errorCallback + "]" );
		beginAsync( new BridgeRunnable( "deleteAttachment", callback, failureCallback, errorCallback )
		{
			@Override
			protected boolean tryExecute() throws Exception
			{
				if ( TextUtils.isEmpty( id ) )
				{
					setFailureResponse( "Identifier not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				if ( TextUtils.isEmpty( name ) )
				{
					setFailureResponse( "Name not specified", new AiqError( AiqError.InvalidArgumentError ) );
					return false;
				}
				final Document doc = documentManager.get( id, solution );
				// Unlike the other methods, this one checks the document's sync status for DELETED
				// rather than calling isDeleted.
				if ( doc == null || doc.getSyncStatus().equals( SyncStatus.DELETED ) )
				{
					setFailureResponse( "Document not found", new AiqError( AiqError.IdNotFoundError ) );
					return false;
				}
				final Attachment attachment = attachmentManager.get().fromSolution( solution ).belongingToDocument( id ).withName( name ).fetch();
				if ( attachment == null || attachment.getSyncStatus().equals( SyncStatus.DELETED ) )
				{
					setFailureResponse( "Attachment not found", new AiqError( AiqError.NameNotFoundError ) );
					return false;
				}
				// attachments not yet synchronized are removed right away, others are marked deleted
				if ( attachment.getSyncStatus().equals( SyncStatus.CREATED ) )
				{
					attachmentManager.remove( attachment );
				}
				else
				{
					attachment.setSyncStatus( new SyncStatus( SyncStatus.DELETED ) );
					attachmentManager.update( attachment );
				}
				// The plain setResponse is used because this runnable is a BridgeRunnable, which
				// does not require a document id.
				setResponse( "" );
				return true;
			}
		} );
	}

	@JavascriptInterface
	public void synchronize()
	{
		Log.d( TAG, "synchronize() called" );
		// No callbacks are supplied, so the page gets no reply. The outcome is only visible later
		// through sync events.
		beginAsync( new BridgeRunnable( "synchronize" )
		{
			@Override
			protected boolean tryExecute() throws Exception
			{
				// Only a delayed sync is requested, and the actual run happens later in the sync
				// manager.
				SyncManagerImpl.getInstance().requestDelayedSync();
				Log.d( TAG, "synchronize() succeeded" );
				setResponse( "" );
				return true;
			}
		} );
	}

	/**
	 * Turns each "sync-event" broadcast into a JavaScript event for the page, provided it belongs
	 * to this bridge's solution.
	 */
	public final class SyncEventReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// The event type defaults to -1 when the extra is missing, and that value reaches the
			// default branch, which only logs a warning.
			final int type = intent.getIntExtra( "eventType", -1 );
			final String docId = intent.getStringExtra( "docId" );
			final String docType = intent.getStringExtra( "docType" );
			final String eventSolution = intent.getStringExtra( "solution" );
			final String attachmentName = intent.getStringExtra( "attachmentName" );

			// A broadcast without a solution extra gives null, which never equals the bridge's
			// solution, so such broadcasts are ignored too.
			if ( !solution.equals( eventSolution ) )
			{
				return;
			}
			Log.d( TAG, "Processing sync event [type]: [" + SyncEvent.format( type ) + "]" );
			// The event payload always starts with the document id. The attachment name is
			// appended only when present, so document events carry one element and attachment
			// events two.
			final JsonArray paramList = new JsonArray();
			paramList.add( docId );
			if ( !TextUtils.isEmpty( attachmentName ) )
			{
				paramList.add( attachmentName );
			}

			switch ( type )
			{
				// Document events are keyed by the document type, while attachment events below
				// are keyed by the document id. SynchronizationComplete carries neither a key nor
				// a payload.
				case SyncEvent.DocumentCreated:
					triggerJavascriptEvent( "document-created", docType, paramList, false, true );
					break;
				case SyncEvent.DocumentUpdated:
					triggerJavascriptEvent( "document-updated", docType, paramList, false, true );
					break;
				case SyncEvent.DocumentDeleted:
					triggerJavascriptEvent( "document-deleted", docType, paramList, false, true );
					break;
				case SyncEvent.DocumentSynchronized:
					triggerJavascriptEvent( "document-synchronized", docType, paramList, false, true );
					break;
				case SyncEvent.DocumentRejected:
					triggerJavascriptEvent( "document-rejected", docType, paramList, false, true );
					break;
				case SyncEvent.AttachmentAvailable:
					triggerJavascriptEvent( "attachment-available", docId, paramList, false, true );
					break;
				case SyncEvent.AttachmentUnavailable:
					triggerJavascriptEvent( "attachment-unavailable", docId, paramList, false, true );
					break;
				case SyncEvent.AttachmentFailed:
					triggerJavascriptEvent( "attachment-failed", docId, paramList, false, true );
					break;
				case SyncEvent.AttachmentSynchronized:
					triggerJavascriptEvent( "attachment-synchronized", docId, paramList, false, true );
					break;
				case SyncEvent.AttachmentRejected:
					triggerJavascriptEvent( "attachment-rejected", docId, paramList, false, true );
					break;
				case SyncEvent.SynchronizationComplete:
					triggerJavascriptEvent( "synchronization-complete", null, null, false, false );
					break;
				default:
					Log.w( TAG, "Unknown sync event received: " + SyncEvent.format( type ) );
					break;
			}
		}
	}

	/**
	 * Fires the completion event for every "sync-finished" broadcast. No extras are read and no
	 * solution check is made, and the key is the literal "all".
	 */
	public final class SyncFinishedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			triggerJavascriptEvent( "synchronization-complete", "all", null, false, false );
		}
	}
}
