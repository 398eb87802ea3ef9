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

import p.d_2;
import u.m;

/** The typeface helpers, on a copy of Debian's DejaVu Sans Mono (res/font in the tests). */
@RunWith(RobolectricTestRunner.class)
public class TypefaceTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final int font = context.getResources().getIdentifier("dejavu_sans_mono", "font", context.getPackageName());

  @Test
  public void aFontFamilyEntryKeepsTheFilesThatLoad() {
    d_2.c entry = new d_2.c();
    entry.a = new d_2.d_3[] {file(R.layout.activity_main, 400), file(font, 700)};
    assertEquals(700, new j_2().a(context, entry, context.getResources(), Typeface.BOLD).getStyle());
    entry.a = new d_2.d_3[] {file(R.layout.activity_main, 400)};
    assertNull(new j_2().a(context, entry, context.getResources(), Typeface.BOLD));
  }

  @Test
  public void fontInfosAreReadThroughTheContentResolver() throws Exception {
    m found = info(copy("mono.ttf"), 700, false);
    m missing = info(Uri.parse("content://com.ralsaria.weihnachten_a.fileprovider/files/missing.ttf"), 400, false);
    assertNotNull(new j_2().b(context, new m[] {missing, found}, Typeface.BOLD));
    assertNull(new j_2().b(context, new m[] {missing}, Typeface.BOLD));
  }

  @Test
  public void aStreamIsLoadedFromATempFileThatGoes() throws Exception {
    try (InputStream in = context.getResources().openRawResource(font)) {
      assertNotNull(new k_2().c(context, in));
    }
    assertArrayEquals(new String[0], context.getCacheDir().list((dir, name) -> name.startsWith(".font")));
    assertThrows(RuntimeException.class, () -> new j_2().c(context, new ByteArrayInputStream(new byte[0])));
  }

  @Test
  public void aFontResourceGivesATypefaceOfItsOwnStyle() {
    assertEquals(400, new j_2().d(context, context.getResources(), font, "", Typeface.BOLD).getStyle());
    assertNull(new j_2().d(context, context.getResources(), R.layout.activity_main, "", Typeface.BOLD));
    assertNotNull(new k_2().d(context, context.getResources(), font, "", Typeface.BOLD));
  }

  @Test
  public void theClosestFontWinsAndTiesKeepTheFirst() {
    m semiBold = info(null, 600, false);
    m boldItalic = info(null, 700, true);
    m regular = info(null, 400, false);
    assertSame(boldItalic, new k_2().f(new m[] {semiBold, boldItalic}, Typeface.BOLD));
    assertSame(regular, new k_2().f(new m[] {regular, info(null, 400, false)}, Typeface.NORMAL));
    assertNull(k_2.e(new m[0], Typeface.NORMAL, new k_2$a()));
    assertThrows(RuntimeException.class, () -> new j_2().f(new m[] {regular}, Typeface.NORMAL));
    assertEquals(5, j_2.h(new FontStyle(700, FontStyle.FONT_SLANT_ITALIC), new FontStyle(400, FontStyle.FONT_SLANT_UPRIGHT)));
    assertEquals(0, j_2.h(new FontStyle(450, FontStyle.FONT_SLANT_UPRIGHT), new FontStyle(400, FontStyle.FONT_SLANT_UPRIGHT)));
  }

  @Test
  public void tempFilesAreFreshAndCopiesOverwrite() throws Exception {
    File first = l_2.d(context);
    File second = l_2.d(context);
    assertNotEquals(first, second);
    Files.writeString(first.toPath(), "a longer old text");
    assertTrue(l_2.c(first, new ByteArrayInputStream("new".getBytes())));
    assertEquals("new", Files.readString(first.toPath()));
    assertFalse(l_2.c(first, new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("broken");
      }
    }));
    assertTrue(l_2.b(second, context.getResources(), font));
    try (InputStream in = context.getResources().openRawResource(font)) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(second.toPath()));
    }
  }

  @Test
  public void aContentUriIsMappedReadOnly() throws Exception {
    Uri uri = copy("mapped.ttf");
    ByteBuffer buffer = l_2.e(context, uri);
    assertTrue(buffer.isReadOnly());
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    try (InputStream in = context.getResources().openRawResource(font)) {
      assertArrayEquals(in.readAllBytes(), bytes);
    }
    assertNull(l_2.e(context, Uri.parse("content://com.ralsaria.weihnachten_a.fileprovider/files/missing.ttf")));
  }

  /** The test font, copied into the app's files and served by the app's FileProvider. */
  private Uri copy(String name) throws IOException {
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    File file = new File(context.getExternalFilesDir(null), name);
    try (InputStream in = context.getResources().openRawResource(font)) {
      Files.copy(in, file.toPath());
    }
    return FileProvider.getUriForFile(context, "com.ralsaria.weihnachten_a.fileprovider", file);
  }

  private static m info(Uri uri, int weight, boolean italic) {
    m info = new m();
    info.a = uri;
    info.c = weight;
    info.d = italic;
    return info;
  }

  private static d_2.d_3 file(int id, int weight) {
    d_2.d_3 file = new d_2.d_3();
    file.f = id;
    file.b = weight;
    return file;
  }
}
