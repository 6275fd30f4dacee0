/*
 * Downloads attachments over HTTP with one asynchronous call per attachment. Calls are keyed by
 * solution, document id and name, so a request for an attachment already in flight is refused.
 * downloadAttachment resolves the URL, picks a destination file and registers the call.
 * DownloadCompleteCallback then writes the body to disk and unzips web apps into their document
 * folder. It then saves the outcome through the attachment manager, notifies registered callbacks
 * and broadcasts a sync event. The singleton must be initialized with a context and an account
 * before downloads start. The calls map is shared with the callbacks under the instance lock.
 */
package com.melvovel.aiqcore.networking;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.managers.AttachmentFileManager;
import com.melvovel.aiqcore.managers.AttachmentManagerImpl;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.managers.SyncStatusStore;
import com.melvovel.aiqcore.managers.SyncStatusStoreImpl;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.DownloadStatus;
import com.melvovel.aiqcore.sync.SyncManagerImpl;
import com.melvovel.aiqcore.sync.notification.SyncEvent;
import com.melvovel.aiqcore.sync.notification.SyncEventBroadcaster;
import com.melvovel.aiqcore.utils.IOUtils;
import com.melvovel.aiqcore.utils.WebUtils;
import com.melvovel.aiqcore.utils.ZipFileExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AttachmentDownloaderImpl implements AttachmentDownloader {
    private static final String TAG = AttachmentDownloaderImpl.class.getSimpleName();

    /**
     * Actions of the local broadcasts sent when a download is enqueued and while a web app
     * downloads; the extras identify the attachment, and the progress extra is only added to
     * progress broadcasts.
     */
    public static final String ATTACHMENT_ENQUEUED = "attachment-download-enqueued";
    public static final String ATTACHMENT_PROGRESS = "attachment-download-progress";
    public static final String EXTRA_ATTACHMENT_NAME = "attachment-name";
    public static final String EXTRA_ATTACHMENT_TYPE = "attachment-type";
    public static final String EXTRA_ATTACHMENT_DOCID = "attachment-docid";
    public static final String EXTRA_ATTACHMENT_SOLUTION = "attachment-solution";
    public static final String EXTRA_ATTACHMENT_PROGRESS = "attachment-progress";

    /**
     * Process-wide instance, created lazily by getInstance and dropped by deinitialize.
     */
    private static AttachmentDownloaderImpl instance;

    private Context context;
    /**
     * Supplies the base address that each attachment's remote url is resolved against.
     */
    private SyncStatusStore syncStatusStore;
    /**
     * Built in initialize, once the context is known.
     */
    private SyncEventBroadcaster syncEventBroadcaster;
    private AttachmentFileManager attachmentFileManager;
    private AttachmentManagerImpl attachmentManager;
    private DocumentManagerImpl documentManager;
    /**
     * Also built in initialize.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Running calls keyed by download tag. An entry lives from enqueue until its callback removes
     * it or cancelAllDownloads clears the map; while it exists, a repeat request returns false.
     */
    private final ConcurrentHashMap<String, Call> calls = new ConcurrentHashMap<>();
    /**
     * Listeners told of each successful download; the synchronized list lets them be added and
     * removed from other threads.
     */
    private final List<AttachmentDownloadCallback> downloadCallbacks = Collections.synchronizedList(new ArrayList<AttachmentDownloadCallback>());

    private AttachmentDownloaderImpl() {

    }

    public static AttachmentDownloaderImpl getInstance() {
        if (instance == null) {
            instance = new AttachmentDownloaderImpl();
        }
        return instance;
    }

    /**
     * Must run before any download. It creates both broadcasters and, when an account is given,
     * the file, status, attachment and document managers bound to that account; with a null
     * account those managers stay unset.
     */
    public void initialize(Context context, AiqAccount account) {
        this.context = context;
        syncEventBroadcaster = new SyncEventBroadcaster(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        if (account != null) {
            attachmentFileManager = new AttachmentFileManager(context, account.getHashCode());
            syncStatusStore = new SyncStatusStoreImpl(context, account);
            attachmentManager = new AttachmentManagerImpl(context, attachmentFileManager);
            documentManager = new DocumentManagerImpl(context);
        } else {
            Log.w(TAG, "Couldn't initialize, account is null");
        }
    }

    /**
     * Only forgets the singleton, so the next getInstance returns a new instance that needs
     * initialize again; running calls are not cancelled here.
     */
    public void deinitialize() {
        Log.d(TAG, "Deinitializing");
        instance = null;
    }

    /**
     * Enqueues the given Attachment for download. The download URL is resolved from the attachment's remote url
     * against the current next download URL.
     * <p>
     * Web applications are downloaded as a .zip file, extracted into the document's path and reported with
     * progress broadcasts.
     *
     * @param attachment Attachment to be downloaded
     * @return True if the download was enqueued, false if it is already in progress or the attachment has a null
     * remote url
     */
    @Override
    public synchronized boolean downloadAttachment(final Attachment attachment) {
        // Tag format is solution:docId:name, e.g. solution "sales", docId "42" and name "a.pdf"
        // give "sales:42:a.pdf".
        String downloadTag = getDownloadTag(attachment);
        if (calls.containsKey(downloadTag)) {
            return false;
        }

        if (attachment.getRemoteUrl() == null) {
            Log.w(TAG, "Cannot enqueue Attachment with null remote url for download " +
                    "[attachmentName, docId, solution]: [" + attachment.getName() + ", " + attachment.getDocId() + ", " + attachment.getSolution() + "]");
            return false;
        }

        final String remoteUrl = this.syncStatusStore.getNextDownloadUrl();
        // A relative remote url is resolved the way URI.resolve does, replacing the base's last
        // path segment; an absolute remote url is used unchanged.
        final String documentUrl = URI.create(remoteUrl).resolve(attachment.getRemoteUrl()).toString();

        File destination = null;
        // The content type must be non-null here, since equals is called on it.
        final boolean isWebapp = attachment.getContentType().equals("application/vnd.appear.webapp");
        if (isWebapp) {
            String webAppPath = attachmentFileManager.getPathByDocumentAndSolution(attachment.getDocId(), attachment.getSolution());
            // Creates the parent of the web app folder, which is where the zip is written.
            createParentIfNeeded(new File(webAppPath));
            // Drops the last character of the folder path and appends .zip, e.g. ".../doc42/"
            // becomes ".../doc42.zip", a file beside the folder the zip is later extracted into.
            String filePath = webAppPath.substring(0, webAppPath.length() - 1) + ".zip";
            destination = new File(filePath);
        } else {
            String attachmentPath = attachmentFileManager.getAttachmentPath(attachment);
            destination = new File(attachmentPath);
            createParentIfNeeded(destination);
        }

        ConnectionBuilder.GetBuilder getBuilder = new ConnectionBuilder().get(documentUrl);
        // Report download progress for web app downloads
        if (isWebapp) {
            // With a listener set, ConnectionBuilder builds the call on a client that wraps the
            // response body to count bytes read.
            getBuilder.onProgress(new DownloadProgressListener(attachment));
        }
        // Returns at once; DownloadCompleteCallback later handles both the response and network
        // failures on an OkHttp thread.
        Call call = getBuilder.executeAsync(new DownloadCompleteCallback(
                attachment,
                destination,
                isWebapp
        ));
        // Registered after enqueue; the callbacks wait for this synchronized method before they
        // remove it.
        calls.put(downloadTag, call);
        // The enqueue broadcast carries the four identifying extras but no progress value.
        sendAttachmentEventMessage(ATTACHMENT_ENQUEUED, attachment.getName(), attachment.getContentType(), attachment.getDocId(), attachment.getSolution());
        Log.i(TAG, "Downloading attachment for document [docId, attachmentName]: [" + attachment.getDocId() + ", " + attachment.getName() + "]");
        return true;
    }

    @Override
    public void downloadAttachments(Attachment[] attachments) {
        // Return values are ignored, so attachments already downloading or lacking a remote url
        // are skipped silently.
        for (Attachment attachment : attachments) {
            downloadAttachment(attachment);
        }
    }

    @Override
    public void downloadAttachments(List<Attachment> attachments) {
        // Same per-item behaviour as the array overload.
        for (Attachment attachment : attachments) {
            downloadAttachment(attachment);
        }
    }

    /**
     * Re-enqueues the downloads of failed or interrupted Attachments. Attachments that cannot be enqueued because
     * their remote url is null are removed, and a new datasync is requested.
     */
    @Override
    public void resumeFailedDownloads() {
        // Picks attachments whose last attempt asked for a retry or that never started; FAILED and
        // FINISHED ones are left alone.
        List<Attachment> failedAttachments = attachmentManager.get().withDownloadStatus(DownloadStatus.SHOULD_RETRY, DownloadStatus.NOT_STARTED).fetch();
        if (!failedAttachments.isEmpty()) {
            boolean needDatasync = false;
            Log.i(TAG, "Resuming " + failedAttachments.size() + " failed/interrupted Attachment downloads");
            for (Attachment attachment : failedAttachments) {
                boolean didStart = downloadAttachment(attachment);
                // False can also mean the download is already running, so the null remote url
                // check keeps those attachments from being removed.
                if (!didStart && attachment.getRemoteUrl() == null) {
                    // Found an attachment that has invalid remote URL
                    // To resolve this, remove the Attachment and run datasync
                    // to re-download the document and attachment
                    Log.d(TAG, "Found attachment with null remote url, will remove it and restart datasync");
                    attachmentManager.remove(attachment);
                    needDatasync = true;
                }
            }

            // A single sync request covers every attachment removed in the loop.
            if (needDatasync) {
                SyncManagerImpl.getInstance().clearSyncLinks();
                SyncManagerImpl.getInstance().requestDelayedSync();
            }
        }
    }

    @Override
    public void addAttachmentDownloadCallback(AttachmentDownloadCallback callback) {
        // Duplicates by equals are ignored, so a callback registered twice is still notified once
        // per download.
        if (!downloadCallbacks.contains(callback)) {
            this.downloadCallbacks.add(callback);
        }
    }

    @Override
    public void removeAttachmentDownloadCallback(AttachmentDownloadCallback callback) {
        this.downloadCallbacks.remove(callback);
    }

    @Override
    public synchronized void cancelAllDownloads() {
        // OkHttp reports each cancelled call to onFailure with isCanceled true, which still marks
        // the attachment SHOULD_RETRY and broadcasts it as unavailable.
        for (Call call: calls.values()) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
        // Clearing right away lets the same attachments be enqueued again before the cancelled
        // callbacks run; those only remove their own call's tag.
        calls.clear();
    }

    private String getDownloadTag(Attachment attachment) {
        // Null parts appear as the text "null" in the tag.
        return attachment.getSolution() + ":" + attachment.getDocId() + ":" + attachment.getName();
    }

    private void createParentIfNeeded(File file) {
        // getParentFile is null for a bare file name, and then nothing is created; a failed mkdirs
        // is only logged, so the later FileOutputStream throws instead.
        File parentPath = file.getParentFile();
        if (parentPath != null && !parentPath.exists()) {
            Log.v(TAG, "The parent directory for attachment does not exist and will be created [path]: [" + parentPath.getPath() + "]");
            if (!parentPath.mkdirs()) {
                Log.w(TAG, "Failed to create parent directory [path]: [" + parentPath.getPath() + "]");
            }
        }
    }

    /**
     * Unpacks the downloaded zip into the document's folder and returns that folder's absolute
     * path, which becomes the attachment's local path.
     */
    private String extractWebApp(Attachment attachment, File file) throws IOException {
        Log.d(TAG, "Extracting web application [id]: [" + attachment.getDocId() + "]");
        File docPath = new File(attachmentFileManager.getPathByDocumentAndSolution(attachment.getDocId(), attachment.getSolution()));
        if (docPath.exists()) {
            Log.d(TAG, "Attachment path already exists, deleting old contents [docPath]: [" + docPath + "]");
            // Recursively delete all files except the icon folder
            for (File oldFile : docPath.listFiles()) {
                // The icon entry is kept across web app updates; every other entry in the folder
                // is replaced by the new archive's contents.
                if (!oldFile.getName().equals("icon")) {
                    IOUtils.deleteRecursive(oldFile);
                }
            }
        } else {
            if (!docPath.mkdirs()) {
                Log.w(TAG,"Failed to create parent directories for docPath: " + docPath.getAbsolutePath());
            }
        }

        try {
            // First, extract the .zip contents to the path above
            new ZipFileExtractor(file).extractTo(docPath);

            // Then, delete the .zip file once extraction has completed
            if (!file.delete()) {
                Log.w(TAG, "Failed to delete webapp .zip file at " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            // Rethrown so onResponse handles a bad archive like a network failure; the zip file is
            // left in place because the delete only runs after a successful extraction.
            Log.e(TAG, "Couldn't extract zip file for webapp", e);
            throw e;
        }
        return docPath.getAbsolutePath();
    }

    /**
     * Builds a fresh intent for each event with the four identifying extras and sends it through
     * the app-local broadcast manager.
     */
    private void sendAttachmentEventMessage(String eventId, String attachmentName, String type, String docId, String solution) {
        Intent progressMessage = new Intent(eventId);
        progressMessage.putExtra(EXTRA_ATTACHMENT_NAME, attachmentName);
        progressMessage.putExtra(EXTRA_ATTACHMENT_TYPE, type);
        progressMessage.putExtra(EXTRA_ATTACHMENT_DOCID, docId);
        progressMessage.putExtra(EXTRA_ATTACHMENT_SOLUTION, solution);
        localBroadcastManager.sendBroadcast(progressMessage);
    }

    /**
     * OkHttp callback for one download. In order, it records the outcome on the attachment,
     * persists it, frees the download tag and broadcasts a sync event.
     */
    private class DownloadCompleteCallback implements Callback {
        private Attachment attachment;
        private String downloadTag;
        private File destination;
        private boolean isWebApp;
        /**
         * Type of the parent document, looked up once when the callback is built; if the document
         * is missing it stays null and is sent as null with every sync event.
         */
        private String documentType;

        public DownloadCompleteCallback(Attachment attachment, File destination, boolean isWebApp) {
            this.attachment = attachment;
            this.downloadTag = getDownloadTag(attachment);
            this.destination = destination;
            this.isWebApp = isWebApp;

            Document parentDocument = documentManager.get(attachment.getDocId(), attachment.getSolution());
            if (parentDocument != null) {
                this.documentType = parentDocument.getType();
            } else {
                Log.w(TAG, "Failed to retrieve parent Document for Attachment " +
                        "[attachmentName, documentId, documentSolution]: [" + attachment.getName() + ", " + attachment.getDocId() + ", " + attachment.getSolution());
            }
        }

        /**
         * Also reached from onResponse when writing or extracting fails. Cancelled and failed
         * calls both end as SHOULD_RETRY with an AttachmentUnavailable event, so
         * resumeFailedDownloads picks them up again.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            if (call.isCanceled()) {
                Log.i(TAG, "Attachment download cancelled [docId, attachmentName]: [" + attachment.getDocId() + ", " + attachment.getName() + "]");
            } else {
                Log.e(TAG, "Network error while downloading attachment [docId, attachmentName]: [" + attachment.getDocId() + ", " + attachment.getName() + "]", e);
            }
            attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
            attachmentManager.update(attachment);
            removeCall(call);

            syncEventBroadcaster.sendMessage(SyncEvent.AttachmentUnavailable, attachment.getDocId(), documentType, attachment.getSolution(), attachment.getName());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String docId = attachment.getDocId();
            String attachmentName = attachment.getName();
            int eventType;
            // For non-2xx responses the body is closed unread and only the status code picks the
            // outcome, e.g. 401 and 503 retry, 404 fails for good, 500 retries.
            if (!response.isSuccessful()) {
                response.close();
                int status = response.code();
                // 401 is tested before the general 4xx branch; otherwise it would be marked
                // FAILED.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Download can be retried once the token is valid again
                    Log.i(TAG, "Unauthorized while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
                    attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
                } else if (status / 100 == 4) {
                    // Permanent error - client errors, i.e., cannot retry
                    Log.e(TAG, "Permanent error while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
                    attachment.setDownloadStatus(DownloadStatus.FAILED);
                } else if (status == HttpURLConnection.HTTP_UNAVAILABLE){
                    // Service unavailable, the download is left waiting for a retry
                    Log.w(TAG, "Service unavailable error while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
                    attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
                } else {
                    // Other error (assumed to be temporary), the download is left waiting for a retry
                    Log.w(TAG, "Temporary error while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
                    attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
                }
                // Only FAILED maps to AttachmentFailed; every retry case is reported as
                // unavailable.
                eventType = attachment.getDownloadStatus() == DownloadStatus.FAILED ? SyncEvent.AttachmentFailed : SyncEvent.AttachmentUnavailable;
            } else {
                // The revision is read from the response headers before the body is consumed, and
                // it is stored only on success.
                long revision = WebUtils.getRevision(response);
                try {
                    // The file is closed before a web app zip is extracted from it.
                    try (OutputStream output = new FileOutputStream(destination)) {
                        // Streams the whole body into the destination, overwriting any earlier
                        // file; for web apps this is the zip, and reading it drives the progress
                        // listener.
                        IOUtils.copy(response.body().byteStream(), output);
                    }
                    if (isWebApp) {
                        String localPath = extractWebApp(attachment, destination);
                        attachment.setLocalPath(localPath);
                    } else {
                        attachment.setLocalPath(destination.getAbsolutePath());
                    }
                } catch (IOException e) {
                    // A failed copy or extraction ends as a failed download, so it is retried.
                    response.close();
                    // onFailure does the status update, tag removal and event, so the return skips
                    // the success path below.
                    onFailure(call, e);
                    return;
                }
                response.close();
                // Callbacks run on the HTTP callback thread with the local path already set, but
                // before the revision and FINISHED status are set and saved.
                for (AttachmentDownloadCallback callback : downloadCallbacks) {
                    callback.onAttachmentDownloaded(attachment);
                }
                Log.d(TAG, "Finished downloading attachment [docId, attachmentName, revision]: [" + docId + ", " + attachmentName + "," + revision + "]");
                attachment.setRevision(revision);
                attachment.setDownloadStatus(DownloadStatus.FINISHED);
                eventType = SyncEvent.AttachmentAvailable;
            }
            // The outcome from either branch is persisted before the tag is released, so the
            // attachment cannot be re-enqueued while its outcome is unsaved.
            attachmentManager.update(attachment);
            removeCall(call);
            syncEventBroadcaster.sendMessage(eventType, docId, documentType, attachment.getSolution(), attachmentName);
        }

        /**
         * Taken under the downloader's lock, so it runs after downloadAttachment has put the tag,
         * and only removes the tag of this call, not of a newer one.
         */
        private void removeCall(Call call) {
            synchronized (AttachmentDownloaderImpl.this) {
                calls.remove(downloadTag, call);
            }
        }
    }

    /**
     * Reports web app download progress as a percentage over local broadcasts; one intent is
     * reused, and only its progress extra changes between sends.
     */
    private class DownloadProgressListener implements ConnectionBuilder.ProgressListener {
        private Intent progressMessage;

        public DownloadProgressListener(Attachment attachment) {
            progressMessage = new Intent(ATTACHMENT_PROGRESS);
            progressMessage.putExtra(EXTRA_ATTACHMENT_NAME, attachment.getName());
            progressMessage.putExtra(EXTRA_ATTACHMENT_TYPE, attachment.getContentType());
            progressMessage.putExtra(EXTRA_ATTACHMENT_DOCID, attachment.getDocId());
            progressMessage.putExtra(EXTRA_ATTACHMENT_SOLUTION, attachment.getSolution());
        }

        @Override
        public void update(long bytesRead, long contentSize, boolean done) {
            // The end-of-stream read is not broadcast, so the last percentage sent comes from the
            // final chunk that carried data.
            if (!done) {
                // Rounded to the nearest integer, e.g. 512 of 2048 bytes gives 25; an unknown
                // length (OkHttp reports -1) or nothing read yet gives 0.
                int progress = (bytesRead > 0 && contentSize > 0) ? Math.round((float) (100 * bytesRead) / contentSize) : 0;
                progressMessage.putExtra(EXTRA_ATTACHMENT_PROGRESS, progress);
                localBroadcastManager.sendBroadcast(progressMessage);
            }
        }
    }
}
