package com.melvovel.aiqcordova.jsapi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.AttachmentFileManager;
import com.melvovel.aiqcore.managers.AttachmentManager;
import com.melvovel.aiqcore.managers.AutoSyncAttachmentManager;
import com.melvovel.aiqcore.managers.DocumentManager;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.managers.StoreException;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.utils.BitmapUtils;
import com.melvovel.aiqcore.utils.IOUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge that maps Java API functions to JS bridge function.
 */
public final class ImagingBridge extends Bridge {
	public static final String JS_NAMESPACE = "Imaging";

	/** The folder to use for temporary files. */
	public static final String TEMPORARY_FOLDER = "imaging";

	/** Max size of captured images in pixels. */
	private static final int MAX_SIZE = 1600;
	/** JPEG quality (when compressing) of saved images as a percentage (0..100), where 0 means compress for the smallest size */
	private static final int JPEG_QUALITY = 90;
	/** The default mask for accepting images. */
	private static final String IMAGE_CONTENT_TYPE_MASK = "image/*";
	/** The default name of files saved to the camera, before the image capture tool takes over. */
	private static final String TEMPORARY_FILE_NAME = "aiq-capture.jpg";
	/** The default format of attachment names. */
	private static final String ATTACHMENT_DEFAULT_NAME = "image-%d.%s";
	/** The capture sources accepted by getImage. */
	private static final String CAPTURE_SOURCE_CAMERA = "camera", CAPTURE_SOURCE_LIBRARY = "library";
	/** The key where a serialized version of this bridge will put its callback queues. */
	private static final String SAVED_CALLBACKS = "callbacks";
	/** A key in results from intents that indicate cancellation. */
	private static final String RESULT_CANCEL = "cancel";

	private static final String TAG = ImagingBridge.class.getSimpleName();

	private final DocumentManager documentManager;
	private final AttachmentManager attachmentManager;
	private final ContentResolver contentResolver;

	/**
	 * Pending requests keyed by the request code returned from startActivityForResult; an entry is
	 * removed when its activity result arrives, so each result is handled at most once.
	 */
	private final TreeMap<Integer, ImagingCallback> callbacks = new TreeMap<Integer, ImagingCallback>();

	/**
	 * Read once at construction; getImage falls back to the gallery when this is false, whatever
	 * source was asked for.
	 */
	private final boolean isCameraAvailable;

	public ImagingBridge(WebViewController webViewController, String solution) {
		super(webViewController, solution);
		contentResolver = controller.getContext().getContentResolver();
		documentManager = new DocumentManagerImpl(controller.getContext());
		attachmentManager = new AutoSyncAttachmentManager(controller.getContext(),
				new AttachmentFileManager(controller.getContext(), AiqAccountManagerImpl.getInstance().getAccount().getHashCode()));
		isCameraAvailable = webViewController.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Retreives a single image using the default image capture tool on the phone. Said tool may be a camera or gallery application.
	 * <p>
	 * The camera or gallery will be opened; use the standard camera or gallery to retreive an image. When an image has been selected in the gallery app, or
	 * when the image is captured successfully in the camera app, the image will be attached to the specified document and returned.
	 * <p>
	 * The successCallack will be invoked with the JavaScript representation of the image attachment, if successful.
	 * <p>
	 * The failureCallback will be invoked with a JavaScript string if the document cannot be resolved.
	 * <p>
	 * The errorCallback will be invoked if another exception occurs.
	 * 
	 * @param id
	 *            the ID of the document where the image should be saved.
	 * @param source
	 *            optional hint as to what kind of image capture, the user prefers. One of {@link #CAPTURE_SOURCE_CAMERA}, {@link #CAPTURE_SOURCE_LIBRARY} should
	 *            be specified, if any.
	 * @param successCallback
	 *            a JS callback pointer.
	 * @param failureCallback
	 *            a JS callback pointer.
	 * @param errorCallback
	 *            a JS callback pointer.
	 */
	@JavascriptInterface
	public void getImage(final String id, final String source, final String successCallback, final String failureCallback, final String errorCallback) {
		Log.d(TAG, "getImage called [id, source, success, failure, error]: [" + id + ", " + source + ", " + successCallback + ", " + failureCallback + ", "
				+ errorCallback + "]");
		beginAsync(new SimpleRunnable("getImage", errorCallback) {
			@Override
			protected void tryExecute() throws Exception {
				// An empty or null id skips the existence check, so the image is captured without
				// a target document.
				if (!TextUtils.isEmpty(id) && documentManager.get(id, solution) == null) {
					Log.w(TAG, "getImage failed (document does not exist) [id]: [" + id + "]");
					invokeCallback(failureCallback, convertStringToJsonString("Document does not exist"));
					return;
				}

				if (CAPTURE_SOURCE_LIBRARY.equals(source)) {
					startLibraryCapture(id, successCallback, failureCallback, errorCallback);
				} else {
					// Any source other than "library", including null, takes the camera path; only
					// an unrecognised non-camera value is logged.
					if (!CAPTURE_SOURCE_CAMERA.equals(source)) {
						Log.w(TAG, "getImage called with invalid parameter [source]: [" + source + "]");
					}

					// Check availability of Camera
					if (!isCameraAvailable) {
						Log.w(TAG, "getImage called for camera, but not available on this device, reverting to gallery.");
						startLibraryCapture(id, successCallback, failureCallback, errorCallback);
					} else {
						startCameraCapture(id, successCallback, failureCallback, errorCallback);
					}
				}
			}
		});
	}

	@Override
	public void cleanup() {
		super.cleanup();
	}

	@Override
	public Bundle saveInstanceState() {
		// Only pending callbacks are saved, so an activity recreated while the camera or gallery
		// is open can still route its result back to JavaScript.
		if (!callbacks.isEmpty()) {
			final Bundle bundle = new Bundle();
			final ArrayList<ImagingCallback> list = new ArrayList<ImagingCallback>(callbacks.values());
			bundle.putParcelableArrayList(SAVED_CALLBACKS, list);
			return bundle;
		}

		return super.saveInstanceState();
	}

	@Override
	public void restoreInstanceState(Bundle savedState) {
		// Restored entries are merged into the existing map by request code, replacing any entry
		// with the same code.
		final ArrayList<ImagingCallback> list = savedState.getParcelableArrayList(SAVED_CALLBACKS);
		if (list != null) {
			for (ImagingCallback callback : list) {
				callbacks.put(callback.requestId, callback);
			}
		}
	}

	/**
	 * This bridge monitors activity result from the getImage API.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes not registered by this bridge return false so other bridges can claim the
		// result.
		if (callbacks.containsKey(requestCode)) {
			// Remove the callback information
			final ImagingCallback callback = callbacks.remove(requestCode);

			try {
				// This typically means that the activity has been canceled
				if (resultCode != Activity.RESULT_OK) {
					Log.d(TAG, "getImage was canceled.");
					final JSONObject error = new JSONObject();
					error.put(RESULT_CANCEL, true);
					invokeCallback(callback.failureCallback, error.toString());
					return true;
				}

				// Do work on another thread
				executorService.submit(new FinishGetImageRunnable(callback, data));
			} catch (Exception e) {
				Log.e(TAG, "Exception while processing result of getImage:", e);
				invokeCallback(callback.errorCallback, convertExceptionToJsonString(e));
			}

			return true;
		}

		return false;
	}

	/**
	 * Launches the preferred camera application (that is, what the user has set as their preferred camera())
	 */
	private void startCameraCapture(final String id, final String successCallback, final String failureCallback, final String errorCallback) {
		// Prepare a camera intent
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Create a media store entry so the camera intent can store the result
		final ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, TEMPORARY_FILE_NAME);

		// The camera writes its output into this media store entry, and its URI is kept in the
		// callback because the camera result intent is not read for it.
		final Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		// Launch the platform's camera tool
		final int requestCode = getController().startActivityForResult(intent);
		// The callback is registered after the activity is started, keyed by the code the
		// controller returned.
		callbacks.put(requestCode, new ImagingCallback(requestCode, id, uri.toString(), successCallback, failureCallback, errorCallback));
	}

	/**
	 * Launches the preferred gallery application (That is, what the user has selected as their default image gallery/library())
	 */
	private void startLibraryCapture(final String id, final String successCallback, final String failureCallback, final String errorCallback) {

		// Prepare an image picker intent
		final Intent intent = new Intent();
		intent.setType(IMAGE_CONTENT_TYPE_MASK);
		intent.setAction(Intent.ACTION_GET_CONTENT);

		// Launch the platform's image picker tool
		final Context context = getController().getContext();
		final int resId = context.getResources().getIdentifier("webapp_select_image", "string", context.getPackageName());
		// The chooser title comes from the "webapp_select_image" string resource looked up by name
		// at run time.
		final int requestCode = controller.startActivityForResult(Intent.createChooser(intent, getController().getContext().getString(resId)));
		// A null imageUri marks a gallery request, so FinishGetImageRunnable takes the URI from
		// the result intent instead.
		callbacks.put(requestCode, new ImagingCallback(requestCode, id, null, successCallback, failureCallback, errorCallback));
	}

	/**
	 * Finishes a getImage request from an activity result: copies the image to a temporary file,
	 * corrects rotation and size, then attaches it or returns its path.
	 */
	private class FinishGetImageRunnable implements Runnable {

		private final ImagingCallback callback;
		private final Intent data;

		public FinishGetImageRunnable(ImagingCallback callback, Intent data) {
			this.callback = callback;
			this.data = data;
		}

		@Override
		public void run() {
			final Uri originalUri;

			// A stored URI means a camera request; otherwise the gallery's intent data carries the
			// URI.
			if (callback.imageUri != null) {
				// The saved URI in the callback is from the camera, which is the preferred option because of EXIF data
				originalUri = Uri.parse(callback.imageUri);
			} else {
				// The URI in the intent is from the photo gallery.
				originalUri = data.getData();
			}

			if (originalUri == null) {
				final String message = "No URI received from result of image capture activity. Possibly using a broken camera/gallery app.";
				Log.e(TAG, message);
				invokeCallback(callback.errorCallback, Bridge.convertStringToJsonString(message));
				return;
			}

			// *** Find the content type of the image
			String contentType = "";

			final Cursor cursor = contentResolver.query(originalUri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The SDK comes with field constants that support this -- on later platforms.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						int contentTypeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
						if (contentTypeIndex >= 0) {
							contentType = cursor.getString(contentTypeIndex);
						}
					} else {
						// On older platforms, the content type is found by the file name extension instead.
						final boolean isContentUri = originalUri.getScheme().equals(ContentResolver.SCHEME_CONTENT);

						// Convert the full URI into a file name
						final String fileName = isContentUri ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : originalUri.getPath();

						contentType = getMimeType(fileName);
					}
				}

				// The cursor is closed whether or not a row was found; with no row the content
				// type stays empty.
				cursor.close();
			}

			String tempFile;
			try {
				// Get the stream from the URI given in the intent data or the uri generated by the camera intent
				final InputStream inputStream = getResolver().openInputStream(originalUri);
				tempFile = storeTemporaryResource(inputStream);
			} catch (IOException e) {
				Log.e(TAG, "Exception in thread while processing result of getImage:", e);
				invokeCallback(callback.errorCallback, convertExceptionToJsonString(e));
				return;
			}

			File imageFile = new File(tempFile);
			// Rotation is corrected in place before attaching, so the stored attachment holds the
			// corrected file.
			correctImageRotation(imageFile);

			// If a document identifier was passed, try to attach it
			if (!TextUtils.isEmpty(callback.documentId)) {
				try {
					attachImageToDocAndInvokeCallback(callback.documentId, imageFile, contentType);
				} catch (StoreException | IOException | JSONException e) {
					Log.e(TAG, "Exception in thread while processing result of getImage:", e);
					invokeCallback(callback.errorCallback, convertExceptionToJsonString(e));
				}
			} else {
				// Return the file name in the callback
				JSONObject result = new JSONObject();
				try {
					result.put("contentType", contentType);
					result.put("resourceUrl", tempFile);
				} catch (JSONException e) {
					Log.e(TAG, "Exception in thread while processing result of getImage:", e);
					invokeCallback(callback.errorCallback, convertExceptionToJsonString(e));
				}

				// The success callback is invoked even when building the result failed and the
				// error callback already fired.
				invokeCallback(callback.successCallback, result.toString());
			}
		}

		private String storeTemporaryResource(InputStream resource) throws IOException {
			// Every captured image is copied into the "imaging" subfolder of the controller's
			// temporary folder.
			final File temporaryFolder = new File(getController().getTemporaryFolder(), TEMPORARY_FOLDER);

			// Ensure that the temporary folder exists
			if (!temporaryFolder.exists()) {
				// mkdirs() will return false if something goes wrong
				if (!temporaryFolder.mkdirs()) {
					throw new IOException("Could not create folder " + temporaryFolder);
				}
			}

			// A random UUID name keeps concurrent captures from overwriting each other's files.
			final File file = new File(temporaryFolder, UUID.randomUUID().toString());

			IOUtils.copy(resource, file);

			return file.getAbsolutePath();
		}

		private void attachImageToDocAndInvokeCallback(String documentId, File imageFile, String contentType) throws StoreException, IOException, JSONException {
			// Fetch the named document.
			Log.i(TAG, "Attaching image to document [id]: [" + documentId + "]");

			// The document is looked up again here because it may have been deleted since getImage
			// checked it.
			final Document document = documentManager.get(documentId, solution);

			if (document == null) {
				Log.w(TAG, "getImage failed (document does not exist) [id]: [" + documentId + "]");
				// As in the early check in getImage, this failure message is converted to a JSON
				// string.
				invokeCallback(callback.failureCallback, convertStringToJsonString("Document does not exist"));
				return;
			}

			final String attachmentName = attachImageToDocument(documentId, document.getAttachments(), imageFile, contentType);

			Log.i(TAG, "getImage succeeded [id, attachmentName]: [" + documentId + ", " + attachmentName + "]");

			// The helper method in the DataSyncBridge can provide the metadata format that is expected.
			final JsonObject result = DataSyncBridge.createAttachmentResult(attachmentManager.get(attachmentName, documentId, solution), true);

			invokeCallback(callback.successCallback, result.toString());
		}

		private void correctImageRotation(final File imageFile) {
			try {
				// Images are scaled so neither side exceeds 1600 pixels and re-encoded at JPEG
				// quality 90; failures are only logged, leaving the file as copied.
				BitmapUtils.correctImageRotationAndSize(imageFile.getPath(), MAX_SIZE, JPEG_QUALITY);
			} catch (Exception e) {
				Log.e(TAG, "Exception while correcting for image rotation", e);
			}
		}

		private String attachImageToDocument(String documentId, Attachment[] attachments, File imageFile, String contentType) throws IOException, StoreException {
			// The first free name image-1.<ext>, image-2.<ext>, ... among the document's attachments,
			// those from the server and those added on the device.
			final String extension = contentType.substring(contentType.lastIndexOf('/') + 1);
			String name;
			int index = 0;
			do {
				name = String.format(ATTACHMENT_DEFAULT_NAME, ++index, extension);
			} while (hasAttachment(attachments, name) || attachmentManager.get(name, documentId, solution) != null);

			final InputStream stream = new FileInputStream(imageFile);
			try {
				attachmentManager.insert(name, stream, contentType, documentId, solution);
			} finally {
				stream.close();
			}
			return name;
		}

		private boolean hasAttachment(Attachment[] attachments, String name) {
			for (Attachment attachment : attachments) {
				if (attachment.getName().equals(name)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Used to track ongoing calls to this API.
	 */
	private static class ImagingCallback implements Parcelable {
		/** The id of the activity in both enligting/capturing a photo (this matches with the id passed to startActivityForResult). */
		private final int requestId;
		/** Optional id of the document to attach the file to. */
		private final String documentId;
		/** The absolute URI pointing to a file (possibly) on the sdcard, associated with the activity. */
		private final String imageUri;
		/** The callbacks that will signal the outcome of a pending activity. */
		private final String successCallback, failureCallback, errorCallback;

		public ImagingCallback(int requestId, String documentId, String imageUri, String successCallback, String failureCallback, String errorCallback) {
			this.requestId = requestId;
			this.documentId = documentId;
			this.imageUri = imageUri;
			this.successCallback = successCallback;
			this.failureCallback = failureCallback;
			this.errorCallback = errorCallback;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// Field order here must match the read order in createFromParcel.
			out.writeInt(requestId);
			out.writeString(documentId);
			out.writeString(imageUri);
			out.writeString(successCallback);
			out.writeString(failureCallback);
			out.writeString(errorCallback);
		}

		public static final Parcelable.Creator<ImagingCallback> CREATOR = new Parcelable.Creator<ImagingCallback>() {
			@Override
			public ImagingCallback createFromParcel(Parcel in) {
				final int requestId = in.readInt();
				final String documentId = in.readString();
				final String imageUri = in.readString();
				final String successCallback = in.readString();
				final String failureCallback = in.readString();
				final String errorCallback = in.readString();
				return new ImagingCallback(requestId, documentId, imageUri, successCallback, failureCallback, errorCallback);
			}

			@Override
			public ImagingCallback[] newArray(int length) {
				return new ImagingCallback[length];
			}
		};
	}

	private static String getAttachmentName(String basePath, String originalFileName, List<Attachment> attachments) {
		final String extension = IOUtils.getFileExtension(originalFileName);
		String name = originalFileName;
		// Numbering starts at the attachment count; with 3 attachments and a clash, "image-3.jpg"
		// is tried next, then "image-4.jpg".
		int number = attachments.size();
		// Pick a numbered default name until it collides neither with a file nor with an existing attachment
		while (new File(basePath, name).exists() || attachmentAlreadyExists(attachments, name)) {
			Log.d(TAG, "Rejected attachment name (already exists) [name]: [" + name + "]");
			name = String.format(ATTACHMENT_DEFAULT_NAME, number, extension);
			number++;
		}
		return name;
	}

	private static boolean attachmentAlreadyExists(List<Attachment> attachments, String name) {
		for (Attachment attachment : attachments) {
			if (name.equalsIgnoreCase(attachment.getName())) {
				return true;
			}
		}
		return false;
	}

	private static String getMimeType(String fileName) {
		final String ext = IOUtils.getFileExtension(fileName);
		final MimeTypeMap map = MimeTypeMap.getSingleton();
		// Returns null for an unknown extension, so the content type may be null on older
		// platforms.
		return map.getMimeTypeFromExtension(ext.toLowerCase());
	}
}
