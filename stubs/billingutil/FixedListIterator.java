package billingutil;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Stand-in for the Play billing library's iterator of an unmodifiable list.
 */
public final class FixedListIterator<E> implements ListIterator<E> {
  private final FixedList<E> list;
  private int cursor;

  FixedListIterator(FixedList<E> list, int cursor) {
    this.list = list;
    this.cursor = cursor;
  }

  @Override
  public boolean hasNext() {
    return cursor < list.size();
  }

  @Override
  public E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return list.get(cursor++);
  }

  @Override
  public boolean hasPrevious() {
    return cursor > 0;
  }

  @Override
  public E previous() {
    if (!hasPrevious()) {
      throw new NoSuchElementException();
    }
    return list.get(--cursor);
  }

  @Override
  public int nextIndex() {
    return cursor;
  }

  @Override
  public int previousIndex() {
    return cursor - 1;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void set(E item) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void add(E item) {
    throw new UnsupportedOperationException();
  }
}
