package com.melvovel.aiqcore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.logging.AiqLogging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * IOUtils provides a collection of common useful operations which involve IO.
 */
public final class IOUtils {

    /**
     * Buffer size for reading from input streams.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private static final String TAG = IOUtils.class.getSimpleName();

    private static final String SHARED_PREFS_NAME = "ioutils_prefs";
    private static final String FUSE_PLANTED_PREF_KEY = "fuse_planted";
    private static final String SHARED_FOLDER_NAME = "shared";
    private static final String FUSE_FILENAME = "delete_me";

    /**
     * Utility class constructor - cannot instantiate utility class.
     */
    private IOUtils() {
    }

    /**
     * Copies the content of the source file into the target file.
     * Errors other than a missing file are rethrown once the streams have been closed.
     *
     * @param source      The source file - must already exist.
     * @param destination The destination file - may already exist.
     * @return <code>true</code> - if the copy operation was successful, <code>false</code> - if an error occurred.
     */
    public static boolean copy(final File source, final File destination) {
        // Only a warning: the copy below truncates and overwrites an existing destination.
        if (destination.exists()) {
            Log.w(TAG, "Destination file already exists, will be overwritten " + "[destination]: [" + destination.getPath() + "]");
        }

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean copied = false;
        // Holds any non-FileNotFoundException error so it can be rethrown only after both streams
        // are closed.
        Throwable failure = null;

        try {
            inputStream = new FileInputStream(source);
            outputStream = new FileOutputStream(destination);

            FileChannel in = inputStream.getChannel();
            FileChannel out = outputStream.getChannel();

            // transferTo may move fewer bytes than asked, so it is called until the whole file is
            // copied or it moves nothing more.
            long size = in.size();
            long position = 0;
            long count;
            while (position < size && (count = in.transferTo(position, size - position, out)) > 0) {
                position += count;
            }

            // Set only after the transfers return, and only when every byte was copied, so any
            // exception leaves the result false or rethrown.
            copied = position == size;
        } catch (final FileNotFoundException e) {
            // A missing source, or a destination that cannot be opened, ends up returning false
            // without throwing.
            Log.w(TAG, "Couldn't copy file", e);
        } catch (final Throwable e) {
            failure = e;
        }

        // Runs on every path, so streams opened before a failure are still closed; the input is
        // closed before the output.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (final IOException e) {
            Log.e(TAG, "Couldn't close streams", e);
            // A close failure returns false even after a successful transfer, and a stored failure
            // is then never rethrown.
            return false;
        }

        if (failure != null) {
            // Rethrows the original throwable unchanged, including checked exceptions that this
            // method does not declare.
            throw sneakyThrow(failure);
        }
        return copied;
    }

    /**
     * Copies the file at path into the "shared" folder under the app files dir, keeping the same
     * filename. Returns the new file, or null if path is empty or the copy fails.
     */
    public static File copyFileForSharing(final Context context, final String path) {
        if (TextUtils.isEmpty(path)) {
            Log.e(TAG, "Couldn't copy file to sharing storage, path param is empty!");
            return null;
        }

        File storageDir = context.getFilesDir();

        File sharedFolder = new File(storageDir.getAbsolutePath() + File.separator + SHARED_FOLDER_NAME);

        if (sharedFolder.exists() == false) {
            Log.i(TAG, "Shared folder doesn't exist, will try to create it");

            // A mkdirs failure is only logged; the copy below then fails to open the destination
            // and returns null.
            if (sharedFolder.mkdirs() == false) {
                Log.w(TAG, "Failed to create shared dir at " + sharedFolder.getAbsolutePath());
            }
        }

        // The filename is the text after the last '/', so "a/b/report.pdf" gives "report.pdf". Two
        // sources with the same filename overwrite each other.
        String[] split = path.split("/");
        String filename = split[split.length - 1];

        File sharedFile = new File(sharedFolder.getAbsolutePath() + File.separator + filename);

        boolean copyResult = IOUtils.copy(new File(path), sharedFile);

        if (copyResult) {
            return sharedFile;
        } else {
            return null;
        }
    }

    /**
     * Writes a byte array into a stream. Caller must still close the stream before exiting.
     *
     * @param source       The byte array that should be written into the target stream.
     * @param outputStream The target stream - may not be <code>null</code>.
     * @throws IOException If an exception occurs writing to the stream.
     */
    public static void copy(final byte[] source, final OutputStream outputStream) throws IOException {
        // Writes the whole array in one call; the stream is neither flushed nor closed here.
        outputStream.write(source);
    }

    /**
     * Reads from the input stream and writes the content into the output stream. Neither stream is closed; both have to be closed by the caller.
     *
     * @param inputStream  The input stream - may not be <code>null</code>.
     * @param outputStream The output stream - may not be <code>null</code>.
     * @throws IOException if an exception occurs reading or writing to any of the streams.
     */
    public static void copy(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int length = 0;

        // Copies until end of stream, 64 KB at a time; an empty stream writes nothing.
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
    }

    /**
     * Reads from the input stream and writes the content into the out file. The input stream is not closed and has to be closed by the caller.
     *
     * @param inputStream The input stream - may not be <code>null</code>.
     * @param outFile     The out file - may not be <code>null</code>.
     * @throws IOException if an exception occurs reading or writing to any of the streams.
     */
    public static void copy(final InputStream inputStream, final File outFile) throws IOException {
        File parent = outFile.getParentFile();
        // Throws NullPointerException if outFile has no parent. A mkdirs failure is only logged,
        // and the FileOutputStream below then throws.
        if (!parent.exists() && !parent.mkdirs()) {
            Log.w(TAG, "Failed to create parent directories for " + outFile.getAbsolutePath());
        }

        FileOutputStream outputStream = new FileOutputStream(outFile);
        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            // Only the output stream is closed; the input stream stays open for the caller.
            outputStream.close();
        }
    }

    /**
     * Deletes the file or directory and any files and directories it contains. Logs if the file could not be deleted.
     *
     * @param file File/directory to delete, must not be <code>null</code>.
     */
    public static void deleteRecursive(final File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                // listFiles can return null, for example on an I/O error, and the loop would then
                // throw.
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteRecursive(f);
                }
            }

            // Children are deleted first because File.delete fails on a non-empty directory.
            if (!file.delete()) {
                Log.w(TAG, "The file/directory could not be deleted " + "[file]: [" + file + "]");
            }
        }
    }

    /**
     * Clean sharing storage (Clean downloaded and decrypted attachments folder)
     *
     * @param context The context used to gain access to the file system
     */
    public static void cleanSharingStorage(final Context context) {
        Log.d(TAG, "Cleaning up shared storage");

        File internalStorageDir = context.getFilesDir();
        File sharedStorageDir = new File(internalStorageDir, SHARED_FOLDER_NAME);

        if (sharedStorageDir.exists() == false) {
            Log.d(TAG, "Shared folder doesn't exist, nothing to clean");
            return;
        }

        // Removes the "shared" folder itself along with everything in it, not just its contents.
        IOUtils.deleteRecursive(sharedStorageDir);
    }

    /**
     * Check if files has been tampered with in private storage.
     * If the fuse does not exists, for any reason, that is considered as a tamper attempt or an error.
     *
     * @param context    The context used to gain access to the file system
     * @param aiqAccount The account whose fuse should be tested
     * @return <code>true</code> - if files has been tampered with, <code>false</code> - if private file system can be trusted
     */
    public static boolean filesBeenTamperedWith(final Context context, final AiqAccount aiqAccount) {
        // The fuse lives at filesDir/<account hash code>/delete_me, so each account has its own
        // fuse.
        final File fuseFile = getStorageFuse(context, aiqAccount.getHashCode());

        // Only the file's presence counts; a missing fuse, whatever the reason, is reported as
        // tampering.
        return !fuseFile.exists();
    }

    /**
     * Plant a fuse that can be used to assess if files has been tampered with in the non-backup private storage
     *
     * @param context    The context used to gain access to the file system
     * @param aiqAccount The account whose fuse should be planted
     */
    public static void resetStorageFuse(final Context context, final AiqAccount aiqAccount) {
        boolean success = false;

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        File fuse = getStorageFuse(context, aiqAccount.getHashCode());

        try {
            Log.d(TAG, "Planting fuse...");

            // createNewFile returns false if the fuse already exists, so planting over an existing
            // fuse is logged and reported as a failure. It throws IOException if the account
            // directory is missing, because nothing here creates it.
            success = fuse.createNewFile();
            if (success) {
                // The pref is only ever set to true here; it is never read or cleared in this
                // class.
                sharedPreferences.edit().putBoolean(FUSE_PLANTED_PREF_KEY, true).apply();
            } else {
                Log.w(TAG, "Failed to create FS fuse!");
            }
        } catch (final IOException e) {
            Log.e(TAG, "Failed to create FS fuse", e);
        }

        if (!success) {
            // A failed plant is reported both when createNewFile returns false and when it throws.
            AiqLogging.getInstance().sendIssue("Could not plant storage fuse");
        }
    }

    /**
     * Gets a file extension from a filename (including file extension).
     *
     * @param fileNameIncludingExtension - Filename including file extension
     * @return {@code null} if no extension is found or a valid string if a file extension is found.
     */
    public static String getFileExtension(final String fileNameIncludingExtension) {
        // Only the last dot counts: "a.tar.gz" gives "gz", and "name." gives "".
        int dotIndex = fileNameIncludingExtension.lastIndexOf('.');

        if (dotIndex == -1) {
            // No extension found
            return null;
        }

        // A dot anywhere in the string counts, so a path like "dir.v2/file" gives "v2/file".
        return fileNameIncludingExtension.substring(dotIndex + 1);
    }

    /**
     * Turns a input stream containing a string into that corresponding string. The input stream is closed afterwards.
     *
     * @param inputStream - input stream carrying a string in a format that can be converted to string (data type can not be binary etc.)
     * @return The string read from the stream.
     */
    public static String streamToString(final InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            copy(inputStream, baos);
        } finally {
            inputStream.close();
        }

        // Decodes with the platform default charset, not WebUtils.CHARSET.
        return new String(baos.toByteArray());
    }

    /**
     * Checks if there is enough storage space by comparing available space to MIN_REQUIRED_FREE_SPACE_MB. If available space is lower send issue to Logging.
     *
     * @param context Android context (used to access storage)
     */
    public static void checkStorage(final Context context) {
        // The threshold is in MB, matching freeSpaceMB; the division below rounds down, so 199.9
        // MB reads as 199.
        final int MIN_REQUIRED_FREE_SPACE_MB = 200;

        // Bytes are divided by 1024 twice, so 314572800 bytes gives 300 MB.
        long freeSpaceMB = freeInternalMemory(context) / 1024 / 1024;

        Log.d(TAG, "Available megabytes for storage: " + freeSpaceMB);

        // Report the issue
        if (freeSpaceMB < MIN_REQUIRED_FREE_SPACE_MB) {
            AiqLogging.getInstance().sendIssue("Available storage space is less than " + MIN_REQUIRED_FREE_SPACE_MB + "MB" + " (" + freeSpaceMB + "MB)");
        }
    }

    /**
     * Getter for the file used as storage fuse
     *
     * @param context         The context used to gain access to the file system
     * @param appDirExtension The extension part of the directory for this app
     * @return The file itself
     */
    private static File getStorageFuse(final Context context, final String appDirExtension) {
        File appDir = new File(context.getFilesDir(), appDirExtension);
        return new File(appDir, FUSE_FILENAME);
    }

    /**
     * Get the free internal memory in bytes
     *
     * @param context The context used to get access to the file system
     * @return The free memory in bytes
     */
    @SuppressWarnings("deprecation")
    private static long freeInternalMemory(final Context context) {
        StatFs fs = new StatFs(context.getFilesDir().getAbsolutePath());

        // Casting to long before multiplying keeps a large block count times block size from
        // overflowing int.
        return (long) fs.getAvailableBlocks() * fs.getBlockSize();
    }

    /**
     * Throws the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        // Generics erasure lets a checked throwable escape unchecked. The method never returns,
        // and its RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) throwable;
    }

}
