package p;

/**
 * The font-family entries of a font resource.
 */
public final class d_2 {

  /**
   * A font family given as font files.
   */
  public static final class c {
    /** The family's font files. */
    public d_3[] a;
  }

  /**
   * One font file of a family.
   */
  public static final class d_3 {
    /** The weight, 100 to 900. */
    public int b;
    /** Whether the font is italic. */
    public boolean c;
    /** The font variation settings, such as "'wght' 700". */
    public String d;
    /** The index of the font in a TrueType collection. */
    public int e;
    /** The font file's resource id. */
    public int f;
  }
}
