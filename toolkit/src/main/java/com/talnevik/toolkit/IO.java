/*
 * Reads and writes values in fixed binary layouts. Each has a ByteBuffer variant and most also
 * have a DataInputStream or DataOutputStream variant, which lay out the same bytes when the buffer
 * is in its default big-endian order. Strings are an int length followed by UTF-16 chars, with -1
 * marking null. Small byte arrays and enums use a single length or ordinal byte, and UUIDs are two
 * longs, with all zeros meaning null. encodedLength gives the size of a string encoding so buffers
 * can be sized before writing, and reads of short strings reuse a per-thread char buffer.
 */
package com.talnevik.toolkit;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * IO Utilities
 *
 */
public class IO {
  private static final int CHAR_BUFFER_SIZE = 256;
  /**
   * One buffer per thread, so concurrent readers never share it; the String constructor copies the
   * chars out, so the buffer can be reused once the read returns.
   */
  private static final ThreadLocal<char[]> CHAR_BUFFER = new ThreadLocal<char[]>() {
    @Override
    protected char[] initialValue() {
      return new char[CHAR_BUFFER_SIZE];
    }
  };

  public static short readVersion(DataInputStream dataInput, short expectedMin, short expectedMax, Object object) throws IOException {
    final short version = dataInput.readShort();
    // Both bounds are inclusive, and the message names the bound that was violated.
    if (version < expectedMin) {
      throw new IOException(object + " has version " + version + " (expected " + expectedMin + ")");
    } else if (version > expectedMax) {
      throw new IOException(object + " has version " + version + " (expected " + expectedMax + ")");
    }
    return version;
  }

  /**
   * Takes 4 + 2 * length bytes, matching encodedLength; the buffer must have that much room or
   * putInt or putChar throws BufferOverflowException.
   */
  public static void write(String s, ByteBuffer byteBuffer) {
    if (s == null) {
      byteBuffer.putInt(-1);
    } else {
      final int len = s.length();
      byteBuffer.putInt(len);
      for (int i = 0; i < len; i++) {
        byteBuffer.putChar(s.charAt(i));
      }
    }
  }

  public static void write(String s, DataOutputStream output) throws IOException {
    if (s == null) {
      output.writeInt(-1);
    } else {
      output.writeInt(s.length());
      // writeChars writes each char as two bytes, high byte first, which matches putChar on a
      // big-endian buffer.
      output.writeChars(s);
    }
  }
  
  public static String readString(ByteBuffer byteBuffer) {
    final int len = byteBuffer.getInt();
    if (len == -1) {
      return null;
    }
    if (len < 0) {
      throw new IllegalArgumentException("Invalid string length: " + len);
    }
    // Each char takes 2 bytes, so the check runs before getCharBuffer allocates; with 100 bytes
    // left, a length of 1000 fails here instead of allocating 1000 chars.
    if (len > byteBuffer.remaining() / 2) {
      throw new BufferUnderflowException();
    }
    final char[] buffer = getCharBuffer(len);
    for (int i=0; i<len; i++) {
      buffer[i] = byteBuffer.getChar();
    }
    return new String(buffer, 0, len);
  }

  public static String readString(DataInputStream input) throws IOException {
    final int len = input.readInt();
    if (len == -1) {
      return null;
    }
    if (len < 0) {
      throw new IOException("Invalid string length: " + len);
    }
    // A stream cannot report how much input remains, so long strings are built as chars arrive,
    // and truncated input ends with the EOFException from readChar rather than with a large
    // allocation made up front.
    if (len > CHAR_BUFFER_SIZE) {
      final StringBuilder builder = new StringBuilder(CHAR_BUFFER_SIZE);
      for (int i = 0; i < len; i++) {
        builder.append(input.readChar());
      }
      return builder.toString();
    }
    final char[] buffer = getCharBuffer(len);
    for (int i=0; i<len; i++) {
      buffer[i] = input.readChar();
    }
    return new String(buffer, 0, len);
  }

  /**
   * A null marker of -1 and an empty string both skip nothing past the length int; a skip beyond
   * the buffer limit makes position throw IllegalArgumentException.
   */
  public static void skipString(ByteBuffer byteBuffer) {
    final int len = byteBuffer.getInt();
    if (len > 0) {
      byteBuffer.position(byteBuffer.position() + (len * 2));
    }
  }

  /**
   * "abc" gives 4 + 3 * 2 = 10 bytes, and null gives 4 for the -1 marker alone.
   */
  public static int encodedLength(String s) {
    if (s == null) {
      return 4;
    } else {
      return 4 + (s.length() * 2);
    }
  }

  /**
   * Big-endian, so 0x1234 is written as the bytes 0x12 then 0x34.
   */
  public static void writeU16(int value, ByteBuffer byteBuffer) {
    if (value >= 0 && value <= 0xFFFF) {
      byteBuffer.put((byte) (value >>> 8));
      byteBuffer.put((byte) value);
    } else {
      throw new IllegalArgumentException("Invalid value for 16bit unsigned int: " + value);
    }
  }

  public static int readU16(ByteBuffer byteBuffer) {
    // Masking each byte with 0xFF undoes sign extension, keeping the result in 0..65535.
    return (0xFF & byteBuffer.get()) << 8
        | (0xFF & byteBuffer.get());
  }

  public static void write(boolean value, ByteBuffer byteBuffer) {
    if (value) {
      byteBuffer.put((byte) 1);
    } else {
      byteBuffer.put((byte) 0);
    }
  }

  public static boolean readBool(ByteBuffer byteBuffer) {
    // Any byte other than 1 reads as false.
    return byteBuffer.get() == 1;
  }

  public static void writeSmallArray(byte[] array, ByteBuffer byteBuffer) {
    // null and an empty array both write a zero length, so either one reads back as an empty
    // array.
    if (array == null) {
      byteBuffer.put((byte) 0);
    } else {
      if (array.length > 0xFF) {
        throw new IllegalArgumentException("Array too big: " + array.length);
      }
      // A length of 255 is stored as the byte -1, and readSmallArray masks it back to 255.
      byteBuffer.put((byte) array.length);
      byteBuffer.put(array);
    }
  }

  public static byte[] readSmallArray(ByteBuffer byteBuffer) {
    final int len = (0xFF & byteBuffer.get());
    final byte[] array = new byte[len];
    for (int i = 0; i < len; i++) {
      array[i] = byteBuffer.get();
    }
    return array;
  }

  public static void writeSmallArray(byte[] array, DataOutputStream output) throws IOException {
    if (array == null) {
      output.write(0);
    } else {
      if (array.length > 0xFF) {
        throw new IllegalArgumentException("Array too big: " + array.length);
      }
      output.write((byte) array.length);
      output.write(array);
    }
  }

  public static byte[] readSmallArray(DataInputStream dataInput) throws IOException {
    final int len = dataInput.readUnsignedByte();
    final byte[] array = new byte[len];
    dataInput.readFully(array, 0, len);
    return array;
  }

  public static void writeEnum(Enum<?> value, ByteBuffer byteBuffer) {
    if (value == null) {
      byteBuffer.put((byte) -1);
    } else {
      final int ordinal = value.ordinal();
      // The byte 0xFF is the null marker, so ordinals are limited to 0..254.
      if (ordinal > 0xFE) {
        throw new IllegalArgumentException("Enum value ordinal too big: " + ordinal);
      }
      byteBuffer.put((byte) ordinal);
    }
  }

  public static <T extends Enum<T>> T readEnum(Class<T> enumType, ByteBuffer byteBuffer, T defaultValue) {
    final int ordinal = (0xFF & (int) byteBuffer.get());
    T enumValue = defaultValue;
    final T[] enumConstants = enumType.getEnumConstants();
    // The null marker 255 and any ordinal past the enum's constants both return defaultValue.
    if (ordinal < enumConstants.length) {
      enumValue = enumConstants[ordinal];
    }
    return enumValue;
  }

  public static void writeEnum(Enum<?> value, DataOutputStream output) throws IOException {
    if (value == null) {
      output.writeByte((byte) 0xFF);
    } else {
      final int ordinal = value.ordinal();
      if (ordinal > 0xFE) {
        throw new IllegalArgumentException("Enum value ordinal too big: " + ordinal);
      }
      output.writeByte((byte) ordinal);
    }
  }

  public static <T extends Enum<T>> T readEnum(Class<T> enumType, DataInputStream byteBuffer, T defaultValue) throws IOException {
    final int ordinal = (0xFF & (int) byteBuffer.readByte());
    T enumValue = defaultValue;
    final T[] enumConstants = enumType.getEnumConstants();
    if (ordinal < enumConstants.length) {
      enumValue = enumConstants[ordinal];
    }
    return enumValue;
  }

  private static char[] getCharBuffer(int len) {
    final char[] buffer;
    // Lengths above CHAR_BUFFER_SIZE get a new array; callers use only the first len chars,
    // because the shared buffer may be longer.
    if (len > CHAR_BUFFER_SIZE) {
      buffer = new char[len];
    } else {
      buffer = CHAR_BUFFER.get();
    }
    return buffer;
  }

  public static void writeId(UUID id, DataOutputStream output) throws IOException {
    // All zeros stand for null, so a UUID whose two halves are both zero also reads back as null.
    if (id == null) {
      output.writeLong(0L);
      output.writeLong(0L);
    } else {
      output.writeLong(id.getMostSignificantBits());
      output.writeLong(id.getLeastSignificantBits());
    }
  }

  public static void writeId(UUID id, ByteBuffer byteBuffer) {
    if (id == null) {
      byteBuffer.putLong(0L);
      byteBuffer.putLong(0L);
    } else {
      byteBuffer.putLong(id.getMostSignificantBits());
      byteBuffer.putLong(id.getLeastSignificantBits());
    }
  }

  public static UUID readId(DataInputStream input) throws IOException {
    final long mostSigBits = input.readLong();
    final long leastSigBits = input.readLong();
    if (mostSigBits == 0L && leastSigBits == 0L) {
      return null;
    } else {
      return new UUID(mostSigBits, leastSigBits);
    }
  }

  public static UUID readId(ByteBuffer byteBuffer) {
    final long mostSigBits = byteBuffer.getLong();
    final long leastSigBits = byteBuffer.getLong();
    if (mostSigBits == 0L && leastSigBits == 0L) {
      return null;
    } else {
      return new UUID(mostSigBits, leastSigBits);
    }
  }

  public static void writeStrArray(String[] values, DataOutputStream output) throws IOException {
    if (values == null) {
      output.writeInt(-1);
    } else {
      output.writeInt(values.length);
      for (String value : values) {
        IO.write(value, output);
      }
    }
  }

  public static void writeStrArray(String[] values, ByteBuffer byteBuffer) {
    if (values == null) {
      byteBuffer.putInt(-1);
    } else {
      byteBuffer.putInt(values.length);
      for (String value : values) {
        IO.write(value, byteBuffer);
      }
    }
  }

  public static String[] readStrArray(DataInputStream input) throws IOException {
    final int length = input.readInt();
    final String[] values;
    if (length == -1) {
      values = null;
    } else {
      if (length < 0) {
        throw new IOException("Invalid array length: " + length);
      }
      // The list grows only as elements are read, so a large length taken from corrupt input fails
      // at end of stream instead of on allocation.
      final List<String> list = new ArrayList<>();
      for (int i = 0; i < length; i++) {
        list.add(IO.readString(input));
      }
      values = list.toArray(new String[0]);
    }
    return values;
  }

  public static String[] readStrArray(ByteBuffer byteBuffer) {
    final int length = byteBuffer.getInt();
    final String[] values;
    if (length == -1) {
      values = null;
    } else {
      if (length < 0) {
        throw new IllegalArgumentException("Invalid array length: " + length);
      }
      // Every element needs at least its 4-byte length, so with 40 bytes left at most 10 elements
      // can fit.
      if (length > byteBuffer.remaining() / 4) {
        throw new BufferUnderflowException();
      }
      values = new String[length];
      for (int i = 0; i < length; i++) {
        values[i] = readString(byteBuffer);
      }
    }
    return values;
  }

  /**
   * {"ab", null} gives 4 + (4 + 4) + 4 = 16 bytes.
   */
  public static int encodedLength(String[] values) {
    if (values == null) {
      return 4;
    } else {
      int len = 4;
      for (String value : values) {
        len += encodedLength(value);
      }
      return len;
    }
  }

}
