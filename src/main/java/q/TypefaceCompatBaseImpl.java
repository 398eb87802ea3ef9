package q;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

/**
 * Helper for accessing features in {@link Typeface}.
 */
@SuppressWarnings("deprecation")
public class TypefaceCompatBaseImpl {
  public ConcurrentHashMap<Long, FontFamilyFilesResourceEntry> fontFamilies = new ConcurrentHashMap<>();

  /**
   * Score is the weight gap doubled, plus 1 for an italic mismatch. For example, with BOLD wanted,
   * a 600 upright item scores 200 and a 700 italic item scores 1, so the second wins. Ties keep
   * the first item. An empty array returns null.
   */
  public static <T> T findBestFont(T[] items, int style, StyleExtractor<T> accessor) {
    final boolean isBold = (style & Typeface.BOLD) != 0;
    final int desiredWeight = isBold ? 700 : 400;
    final boolean isItalic = (style & Typeface.ITALIC) != 0;
    T bestMatch = null;
    // The null check on bestMatch makes the first item win regardless of the starting score.
    int bestScore = Integer.MAX_VALUE;

    for (T item : items) {
      // Weight dominates, because any gap counts double against an italic mismatch of 1. For
      // example, with 400 upright wanted, 401 upright scores 2 and 400 italic scores 1.
      final int weightScore = Math.abs(accessor.getWeight(item) - desiredWeight) * 2;
      final int totalScore = weightScore + (accessor.isItalic(item) == isItalic ? 0 : 1);
      // A strict comparison, so on equal scores the earlier item stays.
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
  public interface StyleExtractor<T> {
    int getWeight(T t);
    boolean isItalic(T t);
  }

  /**
   * Exposes the font info's weight and italic flag for findBestFont.
   */
  public static final class FontInfoStyleExtractor implements StyleExtractor<FontInfo> {
    @Override
    public final int getWeight(FontInfo font) {
      return font.getWeight();
    }

    @Override
    public final boolean isItalic(FontInfo font) {
      return font.isItalic();
    }
  }

  public FontInfo findBestInfo(FontInfo[] fonts, int style) {
    // A fresh extractor per call. It holds no state, so sharing one would change nothing.
    return findBestFont(fonts, style, new FontInfoStyleExtractor());
  }

  /**
   * The base version throws NullPointerException; subclasses override it.
   */
  public Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
    throw null;
  }

  /**
   * Copies the stream to a temp file and loads it. The file is always deleted. Returns null if no
   * temp file can be made, the copy fails, or loading throws.
   */
  public Typeface createFromInputStream(Context context, InputStream is) {
    // Null when there is no cache dir or all 100 names are taken.
    File tmpFile = TypefaceCompatUtil.getTempFile(context);
    if (tmpFile == null) {
      return null;
    }

    try {
      if (!TypefaceCompatUtil.copyToFile(tmpFile, is)) {
        return null;
      }

      return Typeface.createFromFile(tmpFile.getPath());
    } catch (RuntimeException e) {
      // Thrown by Typeface.createFromFile when the typeface could not be loaded.
      return null;
    } finally {
      // Runs on every return path, so a partial copy left by a failed write is removed too.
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
  public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
    // throw null raises a NullPointerException, so only a subclass that overrides this can be
    // used.
    throw null;
  }

  /**
   * Same temp-file path as createFromInputStream, but the source is a raw resource.
   */
  public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
    File tmpFile = TypefaceCompatUtil.getTempFile(context);
    if (tmpFile == null) {
      return null;
    }

    try {
      // This overload opens and closes the resource stream itself.
      if (!TypefaceCompatUtil.copyToFile(tmpFile, resources, id)) {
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
