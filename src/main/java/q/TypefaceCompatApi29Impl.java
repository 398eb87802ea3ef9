/*
 * Builds Typeface objects with the platform Font and FontFamily builders, from either font
 * resource entries or content-provider FontInfo records. Both multi-font paths load every font,
 * skip those that throw IOException, and gather the rest into one family. They then use
 * findBaseFont and getMatchScore to choose the member closest to the requested style, and that
 * member's style becomes the typeface style. When no font loads, or any other exception occurs,
 * the result is null.
 */
package q;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

/**
 * Builds typefaces through the Font and FontFamily builders. createFromInputStream and findBestInfo
 * always throw here, so callers on this path must not use them.
 */
public final class TypefaceCompatApi29Impl extends TypefaceCompatBaseImpl {
  @Override
  public final Typeface createFromFontFamilyFilesResourceEntry(
      Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
    // The outer catch turns any failure while building the family or typeface into a null result
    // instead of an exception.
    try {
      FontFamily.Builder familyBuilder = null;
      for (FontFileResourceEntry fontFileEntry :
           entry.getEntries()) {
        try {
          Font font =
              new Font.Builder(resources, fontFileEntry.getResourceId())
                  .setWeight(fontFileEntry.getWeight())
                  .setSlant(fontFileEntry.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                  .setTtcIndex(fontFileEntry.getTtcIndex())
                  .setFontVariationSettings(fontFileEntry.getVariationSettings())
                  .build();
          // FontFamily.Builder needs a starting font, so the first font that loads seeds the
          // builder and later fonts are added to it.
          if (familyBuilder == null) {
            familyBuilder = new FontFamily.Builder(font);
          } else {
            familyBuilder.addFont(font);
          }
        } catch (IOException e) {
          // Ignore.
        }
      }
      // Reached when the entry list is empty or every font failed to load.
      if (familyBuilder == null) {
        return null;  // None of resources loaded successfully.
      }
      FontFamily family = familyBuilder.build();
      Typeface.CustomFallbackBuilder builder = new Typeface.CustomFallbackBuilder(family)
          .setStyle(findBaseFont(family, style).getStyle());
      return builder.build();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Integer division counts only whole hundreds of weight difference, and a slant mismatch adds 2.
   * For example, 700 italic against 400 upright scores 3 + 2 = 5, while 450 against 400 scores 0.
   */
  public static int getMatchScore(FontStyle a, FontStyle b) {
    int weightDistance = Math.abs(a.getWeight() - b.getWeight()) / 100;
    boolean slantEq = a.getSlant() == b.getSlant();
    return weightDistance + (slantEq ? 0 : 2);
  }

  /**
   * Maps the BOLD bit to weight 700 (otherwise 400) and the ITALIC bit to the italic slant. The
   * family must hold at least one font, which both callers guarantee because they build it only
   * after adding a font.
   */
  public final Font findBaseFont(FontFamily family, int style) {
    boolean isBold = (style & Typeface.BOLD) != 0;
    boolean isItalic = (style & Typeface.ITALIC) != 0;
    FontStyle targetStyle = new FontStyle(isBold ? 700 : 400, isItalic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);

    Font closestFont = family.getFont(0);
    int minDistance = getMatchScore(targetStyle, closestFont.getStyle());

    // Try to find the best match
    for (int i = 1; i < family.getSize(); i++) {
      Font font = family.getFont(i);
      int distance = getMatchScore(targetStyle, font.getStyle());
      // The comparison is strict, so on a tie the earlier font in the family wins.
      if (distance < minDistance) {
        closestFont = font;
        minDistance = distance;
      }
    }

  return closestFont;
  }

  @Override
  public final Typeface createFromFontInfo(
      Context context, FontInfo[] fonts, int style) {
    ContentResolver resolver = context.getContentResolver();
    try {
      FontFamily.Builder familyBuilder = null;
      for (FontInfo font :
          fonts) {
        // Try-with-resources closes each descriptor after its Font is built, and descriptors that
        // come back null are skipped.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(font.getUri(), "r", null)) {
          if (fd == null) {
            continue;
          }

          // Unlike the resource path, no font variation settings are applied here.
          Font f = new Font.Builder(fd)
                .setWeight(font.getWeight())
                .setSlant(font.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
              .setTtcIndex(font.getTtcIndex())
              .build();
          if (familyBuilder == null) {
            familyBuilder = new FontFamily.Builder(f);
          } else {
            familyBuilder.addFont(f);
          }
        } catch (IOException e) {
          // Ignore.
        }
      }
      if (familyBuilder == null) {
        return null;  // None of resources loaded successfully.
      }

      FontFamily family = familyBuilder.build();
      Typeface.CustomFallbackBuilder builder = new Typeface.CustomFallbackBuilder(family)
          .setStyle(findBaseFont(family, style).getStyle());
      return builder.build();
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public final Typeface createFromInputStream(Context context,
      InputStream is) {
    throw new RuntimeException("Do not use this function in API 29 or later.");
  }

  @Override
  public final FontInfo findBestInfo(FontInfo[] fonts, int style) {
    throw new RuntimeException("Do not use this function in API 29 or later.");
  }

  @Override
  public final Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
    try {
      Font font = new Font.Builder(resources, id).build();
      FontFamily family = new FontFamily.Builder(font).build();
      Typeface.CustomFallbackBuilder builder = new Typeface.CustomFallbackBuilder(family)
          .setStyle(font.getStyle());
      return builder.build();
    } catch (Exception e) {
      // Ignore.
    }
    return null;
  }
}
