package com.melvovel.aiqcore.providers;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Holds only constants and static builders, grouped by provider into nested classes.
 */
public class ProviderContracts {
    // prevent instances of this class from being created
    private ProviderContracts() {
    }

    /**
     * Launchable fields
     */
    public static interface LaunchableColumns extends DocumentColumns {

        /**
         * Name of launchable
         */
        public static final String NAME = "name";

        /**
         * The path the content of a launchable
         */
        public static final String CONTENT_PATH = "url";

        /**
         * The download progress of the launchable.
         */
        public static final String DOWNLOAD_PROGRESS = "progress";

        /**
         * The notification message for the launchable.
         */
        public static final String NOTIFICATION_MESSAGE = "message";

        /**
         * The icon of the launchable.
         */
        public static final String ICON_PATH = "icon";

        /**
         * Specifies whether the launchable is in mock mode
         */
        public static final String MOCK_MODE = "mock";

    }

    /**
     * Document fields
     */
    public static interface DocumentColumns extends BaseColumns {
        /**
         * Global ID of document. Use {@link #_ID} for local ID.
         */
        public static final String ID = "id";

        /**
         * Item status
         */
        public static final String STATUS = "status";

        /**
         * Type column in relational database.
         */
        public static final String CONTENT_TYPE = "type";

        /**
         * Solution the document belongs to.
         */
        public static final String SOLUTION = "solution";

        /**
         * Launchable the document belongs to.
         */
        public static final String LAUNCHABLE = "launchable";

        /**
         * Revision of object in back-end.
         */
        public static final String REVISION = "rev";

        /**
         * Data containing any other fields.
         */
        public static final String DATA = "data";
    }

    /**
     * Adds nothing to BaseColumns, so attachment and message rows are described only by _ID and
     * _COUNT.
     */
    public interface AttachmentColumns extends BaseColumns {
    }

    public interface MessageColumns extends BaseColumns {
    }

    public static final class Attachments {
        /**
         * This is the single segment after the authority that every attachment URI starts with.
         */
        public static final String PATH = "attachments";

        /**
         * Appends ".attachments" to the package name, so com.example gives
         * com.example.attachments; getContentUri does not call this.
         */
        public static String getContentAuthority(String packageName) {
            return packageName + ".attachments";
        }

        public static Uri getContentUri(String packageName) {
            return buildContentUri(packageName, PATH);
        }

        /**
         * Gives attachments/{solution}/{documentId}/{attachmentName}, the order in which
         * AttachmentsProvider reads the segments back.
         */
        public static Uri buildAttachmentUri(String packageName, String attachmentName, String documentId, String solution) {
            // The parameters arrive as name, document, solution, but they are appended in the
            // reverse order, so swapping arguments silently yields a different path.
            return getContentUri(packageName).buildUpon().appendPath(solution).appendPath(documentId).appendPath(attachmentName).build();
        }
    }

    public static final class Messages {
        public static final String PATH = "messages";
        public static final String CLIENT_MESSAGES_PATH = "clientmessages";
        public static final String ATTACHMENTS_PATH = "messageattachments";

        public static String getContentAuthority(String packageName) {
            return packageName + ".messages";
        }

        public static Uri getContentUri(String packageName) {
            return buildContentUri(packageName, PATH);
        }

        /**
         * Gives messages/{solution}/{messageId}, the order in which MessagesProvider reads the
         * segments back.
         */
        public static Uri buildMessageUri(String packageName, String solution, String messageId) {
            return getContentUri(packageName).buildUpon().appendPath(solution).appendPath(messageId).build();
        }

        public static Uri getClientMessagesUri(String packageName) {
            return buildContentUri(packageName, CLIENT_MESSAGES_PATH);
        }

        public static Uri getAttachmentsUri(String packageName) {
            return buildContentUri(packageName, ATTACHMENTS_PATH);
        }
    }

    public static final class Launchables {
        /**
         * MIME types in the Android cursor convention: dir for a set of rows, item for a single
         * row.
         */
        public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.appear.launchable";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.appear.launchable";
        public static final String PATH = "launchables";
        public static final String PROGRESS_PATH = "progress";

        public static String getContentAuthority(String packageName) {
            return packageName + ".launchables";
        }

        public static Uri getContentUri(String packageName) {
            return buildContentUri(packageName, PATH);
        }

        public static Uri buildLaunchableUri(String packageName, String launchableId, String solutionId) {
            // Gives launchables/{solutionId}/{launchableId}; the solution comes first even though
            // it is the last parameter.
            return getContentUri(packageName).buildUpon().appendPath(solutionId).appendPath(launchableId).build();
        }

        public static Uri buildBaseProgressUri(String packageName) {
            return buildBaseContentUri(packageName).buildUpon().appendPath(PATH).appendPath(PROGRESS_PATH).build();
        }

        public static Uri buildProgressUri(String packageName, String launchableId, String solutionId) {
            return buildBaseProgressUri(packageName).buildUpon().appendPath(solutionId).appendPath(launchableId).build();
        }
    }

    /**
     * Unlike the other contract classes, this one has no getContentAuthority.
     */
    public static final class Documents {
        public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.appear.document";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.appear.document";
        public static final String PATH = "documents";

        public static Uri getContentUri(String packageName) {
            return buildContentUri(packageName, PATH);
        }

        public static Uri buildDocumentUri(String packageName, String documentId, String solutionId) {
            // Same order as the launchable URI: documents/{solutionId}/{documentId}.
            return getContentUri(packageName).buildUpon().appendPath(solutionId).appendPath(documentId).build();
        }
    }

    /**
     * Context URIs share no path prefix; global and local values sit directly under the authority.
     */
    public static final class Context {
        public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.appear.context";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.appear.context";

        public static String getContentAuthority(String packageName) {
            return packageName + ".context";
        }

        public static Uri getGlobalContextUri(String packageName) {
            return getGlobalContextUri(packageName, null);
        }

        public static Uri getGlobalContextUri(String packageName, String key) {
            Uri uri = buildContentUri(packageName, "global");
            if (!TextUtils.isEmpty(key)) {
                uri = uri.buildUpon().appendPath(key).build();
            }

            return uri;
        }

        public static Uri getLocalContextUri(String packageName) {
            return getLocalContextUri(packageName, null);
        }

        public static Uri getLocalContextUri(String packageName, String key) {
            Uri uri = buildContentUri(packageName, "local");
            if (!TextUtils.isEmpty(key)) {
                uri = uri.buildUpon().appendPath(key).build();
            }

            return uri;
        }
    }

    /**
     * The argument is used verbatim as the URI authority; every caller in this class passes the
     * package name.
     */
    public static Uri buildBaseContentUri(String authority) {
        return Uri.parse("content://" + authority);
    }

    public static Uri buildContentUri(String authority, String path) {
        // appendPath encodes its value, so a path such as a/b becomes the single segment a%2Fb
        // rather than two segments.
        return buildBaseContentUri(authority).buildUpon().appendPath(path).build();
    }
}
