/*
 * Wraps an immutable number and converts it on request to text, a boolean, a primitive number or a
 * date.
 */
package com.dratetro.acs.bus.message.data;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class NumberData<T extends Number> extends BaseData<T> implements SimpleTypeData {

  public NumberData(@Nonnull T data) {
    super(data);
  }

  @Override
  @Nonnull
  public String asText() {

    return String.valueOf(data);
  }

  @Override
  public boolean asBoolean() {

    if (data instanceof Integer || data instanceof Short || data instanceof Byte) {
      return data.intValue() != 0;

    } else if (data instanceof BigInteger) {
      return !data.equals(BigInteger.ZERO);

    } else if (data instanceof Long) {
      return data.longValue() != 0L;

    } else if ((data instanceof Double) || (data instanceof BigDecimal)) {
      // Testing the bit pattern means only positive zero gives false: -0.0 has a nonzero pattern
      // and gives true, as does NaN. A BigDecimal too small for a double, such as 1E-400, turns
      // into 0.0 and gives false.
      return Double.doubleToLongBits(data.doubleValue()) != 0L;

    } else if (data instanceof Float) {
      return Float.floatToIntBits(data.floatValue()) != 0L;

    } else {
      // Other number types are compared by their double value
      return Double.doubleToLongBits(data.doubleValue()) != 0L;
    }
  }

  @Override
  public int asInt() {

    return data.intValue();
  }

  @Override
  public long asLong() {

    return data.longValue();
  }

  @Override
  public float asFloat() {

    return data.floatValue();
  }

  @Override
  public double asDouble() {

    return data.doubleValue();
  }

  @Override
  @Nonnull
  public Date asDate() {

    // Only a Long is read as milliseconds since the epoch; an Integer such as 5 throws even though
    // it would fit.
    if (data instanceof Long) {
      return new Date(data.longValue());

    } else {
      throw new DataFormatException(
          String.format("Cannot represent '%s' as a date", String.valueOf(data)));
    }
  }

}
