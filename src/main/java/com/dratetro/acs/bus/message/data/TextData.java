/*
 * Wraps an immutable string and parses it on request into a boolean, a number or a date, turning
 * parse failures into DataFormatException.
 */
package com.dratetro.acs.bus.message.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class TextData extends BaseData<String> implements SimpleTypeData {

  /**
   * This is the format shared by all BaseData subclasses, so the lock below serializes parsing
   * across every TextData and DateData.
   */
  private final DateFormat dateFormat = createDateFormat();

  public TextData(@Nonnull String string) {
    super(string);
  }

  @Override
  @Nonnull
  public String asText() {

    return data;
  }

  @Override
  public boolean asBoolean() {

    // Gives true only for "true" in any letter case; any other text, such as "yes" or "1", gives
    // false without an error.
    return Boolean.valueOf(data).booleanValue();
  }

  @Override
  public int asInt() {
    try {
      // Text such as "12.5" or "abc" fails here and is rethrown as DataFormatException with the
      // original cause; the long, float and double parsers below follow the same pattern.
      return Integer.valueOf(data).intValue();

    } catch (NumberFormatException e) {
      throw new DataFormatException(String.format("Cannot represent '%s' as an int", data), e);
    }
  }

  @Override
  public long asLong() {
    try {
      return Long.valueOf(data).longValue();

    } catch (NumberFormatException e) {
      throw new DataFormatException(String.format("Cannot represent '%s' as a long", data), e);
    }
  }

  @Override
  public float asFloat() {
    try {
      return Float.valueOf(data).floatValue();

    } catch (NumberFormatException e) {
      throw new DataFormatException(String.format("Cannot represent '%s' as a float", data), e);
    }
  }

  @Override
  public double asDouble() {
    try {
      return Double.valueOf(data).doubleValue();

    } catch (NumberFormatException e) {
      throw new DataFormatException(String.format("Cannot represent '%s' as a double", data), e);
    }
  }

  @Override
  @Nonnull
  public Date asDate() {

    // DateFormat keeps state while it parses, so parsing runs while holding the format object's
    // lock, and callers using the same format object wait their turn.
    synchronized (dateFormat) {
      try {
        return dateFormat.parse(data);

      } catch (ParseException e) {
        throw new DataFormatException(String.format("Cannot represent '%s' as a date", data), e);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
