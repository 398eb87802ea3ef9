package u;

import android.net.Uri;

/**
 * A font file found through a font provider.
 */
public final class m {
  /** The font file's content URI. */
  public Uri a;
  /** The index of the font in a TrueType collection. */
  public int b;
  /** The weight, 100 to 900. */
  public int c;
  /** Whether the font is italic. */
  public boolean d;
}
