package q;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import u.m;

/**
 * Helper for accessing features in {@link Typeface}.
 */
@SuppressWarnings("deprecation")
public class k_2 {
  public ConcurrentHashMap<Long, p.d_2.c> a = new ConcurrentHashMap<>();

  /**
   * Score is the weight gap doubled, plus 1 for an italic mismatch. For example, with BOLD wanted,
   * a 600 upright item scores 200 and a 700 italic item scores 1, so the second wins. Ties keep
   * the first item. An empty array returns null.
   */
  public static <T> T e(T[] items, int style,  b_2<T> accessor) {
    final boolean isBold = (style & Typeface.BOLD) != 0;
    final int desiredWeight = isBold ? 700 : 400;
    final boolean isItalic = (style & Typeface.ITALIC) != 0;
    T bestMatch = null;
    int bestScore = Integer.MAX_VALUE;

    for (T item : items) {
      final int weightScore = Math.abs(accessor.a(item) - desiredWeight) * 2;
      final int totalScore = weightScore + (accessor.b(item) == isItalic ? 0 : 1);
      if (bestMatch == null || bestScore > totalScore) {
        bestMatch = item;
        bestScore = totalScore;
      }
    }
    return bestMatch;
  }

  /**
   * Abstraction for accessing font attributes.
   */
  public interface b_2<T> {
    int a(T t);
    boolean b(T t);
  }

  public m f(m[] fonts, int style) {
    return e(fonts, style, new k_2$a());
  }

  /**
   * The base version throws NullPointerException; subclasses override it.
   */
  public Typeface a(Context context, p.d_2.c entry, Resources resources, int style) {
    throw null;
  }

  /**
   * Copies the stream to a temp file and loads it. The file is always deleted. Returns null if no
   * temp file can be made, the copy fails, or loading throws.
   */
  public Typeface c(Context context, InputStream is) {
    File tmpFile = l_2.d(context);
    if (tmpFile == null) {
      return null;
    }

    try {
      if (!l_2.c(tmpFile, is)) {
        return null;
      }

      return Typeface.createFromFile(tmpFile.getPath());
    } catch (RuntimeException e) {
      // Thrown by Typeface.createFromFile when the typeface could not be loaded.
      return null;
    } finally {
      tmpFile.delete();
    }
  }

  /**
   * A method that creates a Typeface object from FontInfo object.
   *
   * @param context a application context.
   * @param fonts   an array of FontInfo.
   * @param style   a typeface style.
   * @return a Typeface object.
   */
  public Typeface b(Context context, m[] fonts, int style) {
    throw null;
  }

  /**
   * Same temp-file path as c, but the source is a raw resource.
   */
  public Typeface d(Context context, Resources resources, int id, java.lang.String path, int style) {
    File tmpFile = l_2.d(context);
    if (tmpFile == null) {
      return null;
    }

    try {
      if (!l_2.b(tmpFile, resources, id)) {
        return null;
      }

      return Typeface.createFromFile(tmpFile.getPath());
    } catch (RuntimeException e) {
      // Thrown by Typeface.createFromFile when the typeface could not be loaded.
      return null;
    } finally {
      tmpFile.delete();
    }
  }

}
