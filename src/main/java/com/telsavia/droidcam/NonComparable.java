package com.telsavia.droidcam;

/** Instances of this type support neither equals nor hashCode. */
public final class NonComparable {
  /**
   * Both equals and hashCode throw, so instances must not be compared or used as keys in
   * hash-based collections.
   */
  @Override
  public final boolean equals(Object obj) {
    throw new NoSuchMethodError();
  }

  @Override
  public final int hashCode() {
    throw new NoSuchMethodError();
  }
}
