/*
 * Checks the typeface helpers in package q against a real font resource and against activity_main,
 * a layout standing where a font should be. Typefaces are built four ways: from font family
 * entries, from font infos read through the content resolver, from input streams, and from single
 * resource files. Separate checks cover picking the closest font, temporary files and copying, and
 * read-only memory mapping of content URIs. copy puts the font behind the app's FileProvider, so
 * the content URI paths see a real file; info and file build the entries.
 */
package q;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.FontStyle;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

import com.ralsaria.weihnachten_a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/** The typeface helpers, on a copy of Debian's DejaVu Sans Mono (res/font in the tests). */
@RunWith(RobolectricTestRunner.class)
public class TypefaceTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The font is looked up by name when the test runs. getIdentifier gives 0 if no such font
   * resource exists.
   */
  private final int font = context.getResources().getIdentifier("dejavu_sans_mono", "font", context.getPackageName());

  @Test
  public void aFontFamilyEntryKeepsTheFilesThatLoad() {
    // The first file is a layout and cannot load as a font. The test expects the result to come
    // from the 700 file that does load.
    FontFamilyFilesResourceEntry entry = new FontFamilyFilesResourceEntry(new FontFileResourceEntry[] {file(R.layout.activity_main, 400), file(font, 700)});
    assertEquals(700, new TypefaceCompatApi29Impl().createFromFontFamilyFilesResourceEntry(context, entry, context.getResources(), Typeface.BOLD).getStyle());
    entry = new FontFamilyFilesResourceEntry(new FontFileResourceEntry[] {file(R.layout.activity_main, 400)});
    // When no file loads, the result is null rather than an exception.
    assertNull(new TypefaceCompatApi29Impl().createFromFontFamilyFilesResourceEntry(context, entry, context.getResources(), Typeface.BOLD));
  }

  @Test
  public void fontInfosAreReadThroughTheContentResolver() throws Exception {
    FontInfo found = info(copy("mono.ttf"), 700, false);
    // This URI points to a file that is never created. The found info still yields a typeface
    // after it, and alone it gives null.
    FontInfo missing = info(Uri.parse("content://com.ralsaria.weihnachten_a.fileprovider/files/missing.ttf"), 400, false);
    assertNotNull(new TypefaceCompatApi29Impl().createFromFontInfo(context, new FontInfo[] {missing, found}, Typeface.BOLD));
    assertNull(new TypefaceCompatApi29Impl().createFromFontInfo(context, new FontInfo[] {missing}, Typeface.BOLD));
  }

  @Test
  public void aStreamIsLoadedFromATempFileThatGoes() throws Exception {
    try (InputStream in = context.getResources().openRawResource(font)) {
      // The stream is loaded through a temporary file in the cache folder. The next line checks
      // that no file starting with ".font" is left behind.
      assertNotNull(new TypefaceCompatBaseImpl().createFromInputStream(context, in));
    }
    assertArrayEquals(new String[0], context.getCacheDir().list((dir, name) -> name.startsWith(".font")));
    // An empty stream makes the API 29 version throw instead of returning null.
    assertThrows(RuntimeException.class, () -> new TypefaceCompatApi29Impl().createFromInputStream(context, new ByteArrayInputStream(new byte[0])));
  }

  @Test
  public void aFontResourceGivesATypefaceOfItsOwnStyle() {
    // The call asks for bold but the test expects 400, so the weight comes from the font file, not
    // from the style argument.
    assertEquals(400, new TypefaceCompatApi29Impl().createFromResourcesFontFile(context, context.getResources(), font, "", Typeface.BOLD).getStyle());
    // A resource that is not a font gives null.
    assertNull(new TypefaceCompatApi29Impl().createFromResourcesFontFile(context, context.getResources(), R.layout.activity_main, "", Typeface.BOLD));
    assertNotNull(new TypefaceCompatBaseImpl().createFromResourcesFontFile(context, context.getResources(), font, "", Typeface.BOLD));
  }

  @Test
  public void theClosestFontWinsAndTiesKeepTheFirst() {
    FontInfo semiBold = info(Uri.EMPTY, 600, false);
    FontInfo boldItalic = info(Uri.EMPTY, 700, true);
    FontInfo regular = info(Uri.EMPTY, 400, false);
    // For a bold request the base version picks 700 italic over 600 upright: the exact weight wins
    // despite the wrong slant.
    assertSame(boldItalic, new TypefaceCompatBaseImpl().findBestInfo(new FontInfo[] {semiBold, boldItalic}, Typeface.BOLD));
    // Two equally good matches: the one listed first is returned.
    assertSame(regular, new TypefaceCompatBaseImpl().findBestInfo(new FontInfo[] {regular, info(Uri.EMPTY, 400, false)}, Typeface.NORMAL));
    assertNull(TypefaceCompatBaseImpl.findBestFont(new FontInfo[0], Typeface.NORMAL, new TypefaceCompatBaseImpl.FontInfoStyleExtractor()));
    assertThrows(RuntimeException.class, () -> new TypefaceCompatApi29Impl().findBestInfo(new FontInfo[] {regular}, Typeface.NORMAL));
    // The expected scores fit 3 for a 300 weight gap, counted in steps of 100, plus 2 for a slant
    // mismatch. A 50 gap counts 0.
    assertEquals(5, TypefaceCompatApi29Impl.getMatchScore(new FontStyle(700, FontStyle.FONT_SLANT_ITALIC), new FontStyle(400, FontStyle.FONT_SLANT_UPRIGHT)));
    assertEquals(0, TypefaceCompatApi29Impl.getMatchScore(new FontStyle(450, FontStyle.FONT_SLANT_UPRIGHT), new FontStyle(400, FontStyle.FONT_SLANT_UPRIGHT)));
  }

  @Test
  public void tempFilesAreFreshAndCopiesOverwrite() throws Exception {
    File first = TypefaceCompatUtil.getTempFile(context);
    File second = TypefaceCompatUtil.getTempFile(context);
    // Each call must give a new file, so two helpers never share a temporary file.
    assertNotEquals(first, second);
    // The old text is longer than the new, so reading back exactly "new" shows that the copy
    // replaces the file rather than writing over its start.
    Files.writeString(first.toPath(), "a longer old text");
    assertTrue(TypefaceCompatUtil.copyToFile(first, new ByteArrayInputStream("new".getBytes())));
    assertEquals("new", Files.readString(first.toPath()));
    // A stream that fails on read makes copyToFile return false instead of throwing.
    assertFalse(TypefaceCompatUtil.copyToFile(first, new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("broken");
      }
    }));
    assertTrue(TypefaceCompatUtil.copyToFile(second, context.getResources(), font));
    try (InputStream in = context.getResources().openRawResource(font)) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(second.toPath()));
    }
  }

  @Test
  public void aContentUriIsMappedReadOnly() throws Exception {
    Uri uri = copy("mapped.ttf");
    // The buffer covers the whole file: all its remaining bytes must equal the font resource.
    ByteBuffer buffer = TypefaceCompatUtil.mmap(context, uri);
    assertTrue(buffer.isReadOnly());
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    try (InputStream in = context.getResources().openRawResource(font)) {
      assertArrayEquals(in.readAllBytes(), bytes);
    }
    assertNull(TypefaceCompatUtil.mmap(context, Uri.parse("content://com.ralsaria.weihnachten_a.fileprovider/files/missing.ttf")));
  }

  /** The test font, copied into the app's files and served by the app's FileProvider. */
  private Uri copy(String name) throws IOException {
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    // Before this, FileProvider's static cache is emptied, so a path setup cached by an earlier
    // test, with that test's folders, is not reused. Files.copy fails if the name already exists,
    // so each caller uses its own name.
    File file = new File(context.getExternalFilesDir(null), name);
    try (InputStream in = context.getResources().openRawResource(font)) {
      Files.copy(in, file.toPath());
    }
    // The authority must be the one the app's FileProvider is declared under. The missing-file
    // URIs above copy its form with a name that was never written.
    return FileProvider.getUriForFile(context, "com.ralsaria.weihnachten_a.fileprovider", file);
  }

  private static FontInfo info(Uri uri, int weight, boolean italic) {
    // ttc index 0 and result code 0; the tests vary only the URI, weight and slant.
    return new FontInfo(uri, 0, weight, italic, 0);
  }

  private static FontFileResourceEntry file(int id, int weight) {
    // Empty file name, upright, no variation settings and ttc index 0; only the weight and the
    // resource id matter to these tests.
    return new FontFileResourceEntry("", weight, false, null, 0, id);
  }
}
