package com.telsavia.droidcam;

/**
 * TypePairConverter represents a converter between a pair of types A and B.
 *
 * @param <A> The first type.
 * @param <B> The second type.
 */
public interface TypePairConverter<A, B> {

  /**
   * @return the class of type A.
   */
  Class<A> getInputClass();

  /**
   * @return the class of type B.
   */
  Class<B> getOutputClass();

  /**
   * @param in the input object of type A which must be converted into an object of type B.
   * @return an object of type B converted from the input type A object.
   */
  B convert(TypedValue<A> in);
}
