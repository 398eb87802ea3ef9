package billingutil;

import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * Stand-in for the Play billing library's unmodifiable list.
 */
public final class FixedList<E> extends AbstractList<E> implements RandomAccess {
  @SuppressWarnings("rawtypes")
  public static final FixedList EMPTY = new FixedList<>(new Object[0]);

  private final Object[] items;

  private FixedList(Object[] items) {
    this.items = items;
  }

  public static <E> FixedList<E> copyOf(Collection<? extends E> items) {
    return new FixedList<>(items.toArray());
  }

  @Override
  @SuppressWarnings("unchecked")
  public E get(int index) {
    return (E) items[index];
  }

  @Override
  public int size() {
    return items.length;
  }

  @Override
  public FixedListIterator<E> listIterator(int index) {
    // Unlike the List contract, a bad index is not rejected here, only when an element is read.
    return new FixedListIterator<>(this, index);
  }
}
