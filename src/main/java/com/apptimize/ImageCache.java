/*
 * Loads bitmaps for URIs and hands each result to FetchCallbacks, using one file per URI under the
 * app's files directory as a disk cache. Setup, single loads and prefetches are each submitted as
 * tasks to the supplied executor. loadImage tries the disk copy first for network URIs; otherwise
 * downloadBitmap fetches over a URLConnection, writes the raw bytes to disk and decodes them.
 * DiskCache records the use of each URI, and RequestConfig can block downloads. The disk helpers
 * relax StrictMode for the current thread and restore the previous policy afterwards.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Load images from URIs and return via a callback
 */
public class ImageCache {

  /**
   * Assigned only at the end of the static initialiser below, after the message table is filled.
   */
  private static final String TAG;
  /**
   * Nine strings filled by the static initialiser: slot 4 names the cache subdirectory, slots 7
   * and 8 are the schemes isNetworkUri accepts, and the rest are log messages.
   */
  private static final String[] messages;

  static {
    // Each pass of the outer loop turns one string into a char buffer and runs the character
    // transform over it. It then interns the result and stores it at the current index. The step
    // switch moves index and step forward until the table is complete.
    String[] table = new String[9];
    String[] target = table;
    int index = 0;
    String encoded = "";
    int next = -1;
    outer: while (true) {
      int step = next;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int phase;
      if (length == 1) {
        phase = 0;
      } else {
        phase = 1;
      }
      while (true) {
        if (phase == 0) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char ch = work[at];
            int key;
            // The key cycles with the position modulo 5, and each character is XORed with it in
            // place.
            switch (pos % 5) {
              case 0:
                key = 89;
                break;
              case 1:
                key = 57;
                break;
              case 2:
                key = 50;
                break;
              case 3:
                key = 58;
                break;
              default:
                key = 94;
                break;
            }
            work[at] = (char) (ch ^ key);
            pos++;
            if ((end = end) != 0) {
              break;
            }
            work = buffer;
            at = end;
          }
          phase = 1;
          continue;
        }
        if ((end = end) <= pos) {
          String decoded = new String(buffer).intern();
          int at = end;
          // Step begins at -1, so the default branch fills slot 0. Steps 0 to 6 then fill slots 1
          // to 7, and step 7 fills slot 8, publishes the table and sets TAG.
          switch (step) {
            case 0:
              target[index] = decoded;
              target = table;
              index = 2;
              encoded = "";
              next = 1;
              continue outer;
            case 1:
              target[index] = decoded;
              target = table;
              index = 3;
              encoded = "";
              next = 2;
              continue outer;
            case 2:
              target[index] = decoded;
              target = table;
              index = 4;
              encoded = "";
              next = 3;
              continue outer;
            case 3:
              target[index] = decoded;
              target = table;
              index = 5;
              encoded = "";
              next = 4;
              continue outer;
            case 4:
              target[index] = decoded;
              target = table;
              index = 6;
              encoded = "";
              next = 5;
              continue outer;
            case 5:
              target[index] = decoded;
              target = table;
              index = 7;
              encoded = "";
              next = 6;
              continue outer;
            case 6:
              target[index] = decoded;
              target = table;
              index = 8;
              encoded = "";
              next = 7;
              continue outer;
            case 7:
              target[index] = decoded;
              messages = table;
              TAG = ImageCache.class.getSimpleName();
              break outer;
            default:
              target[index] = decoded;
              target = table;
              index = 1;
              encoded = "";
              next = 0;
              continue outer;
          }
        }
        phase = 0;
      }
    }
  }

  /**
   * Usage index: it is consulted before downloading and marked after each load.
   */
  private final DiskCache diskIndex;
  private ExecutorService executor;
  private FetchCallbacks callback;
  /**
   * Gate checked before any network download.
   */
  private final RequestConfig connectivity;
  Context context;

  public ImageCache(FetchCallbacks callback, Context context, ExecutorService executor, RequestConfig connectivity, DiskCache diskIndex) {
    this.callback = callback;
    this.context = context;
    this.executor = executor;
    this.connectivity = connectivity;
    this.diskIndex = diskIndex;
    // Setup is only queued here, so the constructor can return before it has run.
    executor.submit(new ImageCacheSetupTask(this));
  }

  public void load(final URI uri) {
    executor.submit(new ImageLoadTask(this, uri));
  }

  /**
   * Only network URIs get the disk lookup; every other scheme goes straight to downloadBitmap.
   * When the download fails or is blocked, the callback receives a null bitmap, and the URI is
   * marked used in every case.
   */
  final void loadImage(final URI uri) {
    if (isNetworkUri(uri)) {
      Bitmap diskCacheBitmap = readFromDisk(uri);
      if (diskCacheBitmap != null) {
        diskIndex.markUsed(uri);
        callback.onImageLoaded(uri, diskCacheBitmap);
        return;
      }
    }

    Bitmap bitmap = downloadBitmap(uri);

    diskIndex.markUsed(uri);
    callback.onImageLoaded(uri, bitmap);
  }

  Bitmap downloadBitmap(URI uri) {
    // While downloads are blocked, this returns null before the disk index is even checked, so a
    // cached copy is not served through this path either.
    if (connectivity.isDownloadBlocked()) {
      // Skip the download while downloads are blocked
      Logger.logDebug(TAG, messages[2] + uri);
      return null;
    }
    // A URI already in the index is read back from its file instead of fetched. If that file is
    // missing or unreadable, the result is null and no download is attempted.
    if (diskIndex.contains(uri)) {
      diskIndex.touch(uri); // update
      return readFromDisk(uri);
    }
    // MalformedURLException and SocketTimeoutException both extend IOException, so they must be
    // caught ahead of the general IOException handler, which would otherwise absorb them. Each
    // failure is logged and yields null.
    try {
      // Connect and download
      StorageUtil.tagThreadForStats();
      URLConnection ucon = uri.toURL().openConnection();

      // 15000 ms (15 seconds) applies separately to connecting and to each blocking read.
      final int timeout = 15000;
      ucon.setConnectTimeout(timeout);
      ucon.setReadTimeout(timeout);
      ucon.connect();
      InputStream is = new BufferedInputStream(ucon.getInputStream());
      // Read bytes to a byte array
      byte[] data = ArgChecks.readAll(is);
      // Bytes are written before decoding, so the disk copy exists even when decodeByteArray
      // returns null for data that is not an image.
      writeToDisk(uri, data);
      // Convert bytes to bitmap
      return BitmapFactory.decodeByteArray(data, 0, data.length);
    } catch (MalformedURLException e) {
      Logger.logInfoForcedThrowable(TAG, messages[1], e);
      return null;
    } catch (SocketTimeoutException e) {
      Logger.logInfoForced(TAG, messages[0] + uri);
      return null;
    } catch (IOException e) {
      Logger.logWarningForcedThrowable(TAG, messages[3], e);
      return null;
    }
  }

  /**
   * Looks up the file named by toFileName inside the cache directory. Returns null when the file
   * is absent or decoding throws, and may also return null when decodeStream cannot decode the
   * contents. The saved StrictMode policy is restored in finally on every path, including the
   * early returns.
   */
  public Bitmap readFromDisk(URI uri) {
    File file = new File(getCacheDir(context), toFileName(uri));
    final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
    try {
      if (!file.exists()) return null;
      Bitmap bitmap = null;
      InputStream in = null;
      try {
        in = new BufferedInputStream(new FileInputStream(file));
        bitmap = BitmapFactory.decodeStream(in);
        in.close();
      } catch (Exception e) {
        Logger.logInfoForcedThrowable(TAG, messages[5] + uri, e);
        try {
          if (in != null) in.close();
        } catch (Exception ignored) {
        }
        return null;
      }
      return bitmap;
    } finally {
      StrictMode.setThreadPolicy(policy);
    }
  }

  /**
   * Overwrites any existing file for the key. Failures, including a cache directory that does not
   * exist yet, are logged and swallowed, so the caller's download still returns its bitmap.
   */
  public void writeToDisk(URI key, byte[] data) {
    File file = new File(getCacheDir(context), toFileName(key));
    try {
      final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
      try {
        try (FileChannel channel = new FileOutputStream(file).getChannel()) {
          channel.write(ByteBuffer.wrap(data));
        }
      } finally {
        StrictMode.setThreadPolicy(policy);
      }
    } catch (Exception e) {
      Logger.logInfoForcedThrowable(TAG, messages[6] + key, e);
    }
  }

  /**
   * Requires a URI with a scheme: getScheme returns null otherwise, and the equals call would
   * throw NullPointerException.
   */
  public boolean isNetworkUri(URI uri) {
    final String scheme = uri.getScheme();
    return scheme.equals(messages[7]) || scheme.equals(messages[8]);
  }

  /**
   * Static so it can be used without an instance. It only builds the path; creating the directory
   * is left to ensureCacheDir.
   */
  public static File getCacheDir(Context context) {
    final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
    try {
      return new File(context.getFilesDir().getPath(), messages[4]);
    } finally {
      StrictMode.setThreadPolicy(policy);
    }
  }

  final void ensureCacheDir() {
    final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
    try {
      // mkdir creates a single level and its result is ignored, so an existing directory is not an
      // error.
      getCacheDir(context).mkdir();
    } finally {
      StrictMode.setThreadPolicy(policy);
    }
  }

  /**
   * Escapes % first so later escapes are not re-escaped, and escapes _ before turning / into _, so
   * every _ in the output stands for a slash. Example: a/b_c%d becomes a/b_c%25d, then
   * a/b%5Fc%25d, then a_b%5Fc%25d.
   */
  final String toFileName(URI uri) { return uri.toString().replace("%", "%25").replace("_", "%5F").replace('/', '_'); }

  /**
   * The whole set is queued as a single task.
   */
  public void prefetch(final Set<URI> newImages) {
    executor.submit(new ImagePrefetchTask(this, newImages));
  }
}
