/*
 * Helpers for loading fonts. They copy raw resources or streams into uniquely named files in the
 * cache directory, create those files, close streams while ignoring errors, and memory-map a
 * content URI as read-only. copyToFile and getTempFile give back false or null on failure rather
 * than throwing an IOException.
 */
package q;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class TypefaceCompatUtil {
  private static final String TAG = "TypefaceCompatUtil";

  /**
   * Copies the raw resource contents into the given file.
   */
  public static boolean copyToFile(File file, Resources res, int id) {
    // If openRawResource throws, the stream stays null and closeQuietly does nothing.
    InputStream is = null;
    try {
      is = res.openRawResource(id);
      return copyToFile(file, is);
    } finally {
      closeQuietly(is);
    }
  }

  public static boolean copyToFile(File file, InputStream is) {
    // Disk writes are allowed under StrictMode for the copy, and the previous policy is restored
    // in finally even if the copy fails.
    StrictMode.ThreadPolicy prevPolicy = StrictMode.allowThreadDiskWrites();
    FileOutputStream os = null;
    try {
      // Passing false truncates any existing file contents.
      os = new FileOutputStream(file, false);
      byte[] buffer = new byte[1024];
      int readLen;
      // Copies in 1024-byte chunks until read returns -1 at end of stream.
      while ((readLen = is.read(buffer)) != -1) {
        os.write(buffer, 0, readLen);
      }
      return true;
    } catch (IOException e) {
      Log.e(TAG, "Error copying resource contents to temp file: " + e.getMessage());
      // Only the output stream is closed here; the input stream stays open for the caller to
      // close.
      return false;
    } finally {
      closeQuietly(os);
      StrictMode.setThreadPolicy(prevPolicy);
    }
  }

  public static File getTempFile(Context context) {
    File cacheDir = context.getCacheDir();
    if (cacheDir == null) {
      return null;
    }
    // The name includes the process and thread ids, so concurrent callers get different names; for
    // example, pid 1234 and tid 1240 give ".font1234-1240-0".
    final String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
    int count = 0;
    while (true) {
      File tmpFile = new File(cacheDir, prefix + count);
      try {
        // createNewFile returns false when the name already exists, and the loop then tries the
        // next number.
        if (tmpFile.createNewFile()) {
          return tmpFile;
        }
      } catch (IOException e) {
        // Try the next name.
      }
      count++;

      // ensure that loop will end.
      if (count >= 100) {
        return null;
      }
    }
  }

  public static void closeQuietly(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * A mapped buffer stays valid after its channel and descriptor are closed. A null descriptor or
   * any IOException, including FileNotFoundException, returns null.
   */
  public static ByteBuffer mmap(Context context, Uri uri) {
    try (ParcelFileDescriptor pfd =
             Api19Impl.openFileDescriptor(context.getContentResolver(), uri, "r", null)) {
      if (pfd == null) {
        return null;
      }
      try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
        FileChannel channel = fis.getChannel();
        final long size = channel.size();
        final MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
        return buffer;
      }
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Wrapper for ContentResolver#openFileDescriptor.
   */
  public static final class Api19Impl {
    /**
     * FileNotFoundException from the resolver is passed on to the caller unchanged.
     */
    public static ParcelFileDescriptor openFileDescriptor(
        ContentResolver resolver, Uri uri, String mode, CancellationSignal cancellationSignal)
        throws FileNotFoundException {
      return resolver.openFileDescriptor(uri, mode, cancellationSignal);
    }
  }
}
