/*
 * Provides static file helpers over the app's private storage. Named files in the files directory
 * are written, read, listed and deleted through the Context, while downloads and copied
 * attachments go to the cache directory. readFile and getFileFromUri both use readAll, which reads
 * a whole stream into memory. Failures mostly end in a log line and an empty or null result rather
 * than an exception.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the app (templates, logos, line plans) in its private files directory, cached images
 * and picked attachments in its cache directory.
 */
public class FileUtils {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static File getFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    public static File getCacheFile(Context context, String fileName) {
        return new File(context.getCacheDir(), fileName);
    }

    public static String nameFromUrl(String url) {
        // Keeps the last path segment and drops the query, so "a/img/logo.png?v=3" gives
        // "logo.png". A URL without "/" is taken whole, and one ending in "/" gives "".
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        return query >= 0 ? name.substring(0, query) : name;
    }

    public static void writeFile(Context context, String fileName, byte[] data) {
        // Private mode replaces any existing file of that name. A write error is only logged, so
        // callers cannot tell that it failed.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data);
        } catch (IOException e) {
            LogHelper.error("FileUtils", "write " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Unlike readFile, a missing file reaches the caller as FileNotFoundException, and the caller
     * must close the stream.
     */
    public static FileInputStream openInputStream(Context context, String fileName) throws FileNotFoundException {
        return context.openFileInput(fileName);
    }

    /**
     * Returns the file's text, or "" when it cannot be read.
     */
    public static String readFile(Context context, String fileName) {
        try (InputStream in = context.openFileInput(fileName)) {
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean deleteFile(Context context, String fileName) {
        return context.deleteFile(fileName);
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static void deleteFilesWithPrefix(Context context, String prefix) {
        // Only the files directory is scanned: prefix "logo_" removes "logo_a.png" there but
        // nothing in the cache directory.
        String[] names = context.fileList();
        for (String name : names) {
            if (name.startsWith(prefix)) {
                context.deleteFile(name);
            }
        }
    }

    /**
     * Copies the content behind the uri into the cache directory, under its display name.
     * Returns null when it cannot be read.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        // The last path segment is the fallback name when the provider gives no display name or
        // the query fails.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.getString(index) != null) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            LogHelper.error("FileUtils", "query " + uri + ": " + e.getMessage());
        }
        // getName strips any directory part, so "a/b.pdf" is stored as "b.pdf" directly in the
        // cache directory. A later pick with the same name overwrites the earlier copy.
        File file = getCacheFile(context, new File(name == null ? "attachment" : name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            out.write(readAll(in));
            return file;
        } catch (IOException e) {
            LogHelper.error("FileUtils", "copy " + uri + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Offers the file to other apps through the app's FileProvider.
     */
    public static void shareFile(String path, Context context) {
        // The authority must match the provider declared for this package, and the path must lie
        // under one of its configured roots, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".htdfileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without a storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        // Needed when the context is not an activity, such as the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and leaves closing the stream to the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
