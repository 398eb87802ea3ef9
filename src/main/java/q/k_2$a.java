package q;

import u.m;

/**
 * Exposes m.c as the weight and m.d as the italic flag for k_2.e.
 */
public final class k_2$a implements k_2.b_2<m> {
  @Override
  public final int a(m font) {
    return font.c;
  }

  @Override
  public final boolean b(m font) {
    return font.d;
  }
}
