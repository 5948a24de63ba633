package com.example.bignote;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** Shared document decoding and encoding identification decisions. */
final class TextEncoding {
  static final Charset UTF32_LE = Charset.forName("UTF-32LE");
  static final Charset UTF32_BE = Charset.forName("UTF-32BE");
  private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

  private TextEncoding() {}

  static Detection detect(byte[] bytes, boolean partial) {
    if (prefix(bytes, 0xFF, 0xFE, 0x00, 0x00)) return bom(bytes, UTF32_LE, 4, partial);
    if (prefix(bytes, 0x00, 0x00, 0xFE, 0xFF)) return bom(bytes, UTF32_BE, 4, partial);
    if (prefix(bytes, 0xEF, 0xBB, 0xBF)) return bom(bytes, StandardCharsets.UTF_8, 3, partial);
    if (prefix(bytes, 0xFF, 0xFE)) return bom(bytes, StandardCharsets.UTF_16LE, 2, partial);
    if (prefix(bytes, 0xFE, 0xFF)) return bom(bytes, StandardCharsets.UTF_16BE, 2, partial);
    if (knownBinarySignature(bytes)) return new Detection(StandardCharsets.ISO_8859_1, 0, true);
    String utf8 = tryDecode(bytes, 0, StandardCharsets.UTF_8, partial);
    if (utf8 != null && !containsNul(utf8)) {
      boolean looksBinary = suspiciousText(utf8);
      return new Detection(
          looksBinary ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8, 0, looksBinary);
    }
    Charset wide = guessWideEncoding(bytes, partial);
    if (wide != null) return new Detection(wide, 0, false);
    if (utf8 != null) return new Detection(StandardCharsets.ISO_8859_1, 0, true);
    Charset charset = WINDOWS_1252;
    String text = tryDecode(bytes, 0, charset, false);
    if (text == null) charset = StandardCharsets.ISO_8859_1;
    if (text == null) text = new String(bytes, charset);
    boolean looksBinary = suspiciousText(text);
    return new Detection(looksBinary ? StandardCharsets.ISO_8859_1 : charset, 0, looksBinary);
  }

  private static Detection bom(byte[] bytes, Charset charset, int length, boolean partial) {
    String text = tryDecode(bytes, length, charset, partial);
    if (text == null && unitWidth(charset) > 1)
      return new Detection(StandardCharsets.ISO_8859_1, 0, true);
    return new Detection(charset, length, text == null || suspiciousText(text));
  }

  private static Charset guessWideEncoding(byte[] bytes, boolean partial) {
    if (bytes.length < 2) return null;
    for (Charset charset : new Charset[] {UTF32_LE, UTF32_BE}) {
      if (!partial && bytes.length % 4 != 0) continue;
      boolean little = isLittleEndian(charset);
      int units = bytes.length / 4;
      if (units == 0) continue;
      int supplementary = 0;
      for (int i = 0; i + 4 <= bytes.length; i += 4) {
        boolean zeroHigh = bytes[i + (little ? 3 : 0)] == 0;
        int second = bytes[i + (little ? 2 : 1)] & 0xFF;
        if (zeroHigh && second <= 0x10) supplementary++;
      }
      if (supplementary * 10 >= units * 9) {
        String text = tryDecode(bytes, 0, charset, partial);
        if (text != null && !text.isEmpty() && !suspiciousText(text)) return charset;
      }
    }
    if (!partial && bytes.length % 2 != 0) return null;
    int pairs = bytes.length / 2;
    int zeroLe = 0, zeroBe = 0, asciiLe = 0, asciiBe = 0;
    for (int i = 0; i + 1 < bytes.length; i += 2) {
      int low = bytes[i] & 0xFF, high = bytes[i + 1] & 0xFF;
      if (low == 0) zeroBe++;
      if (high == 0) zeroLe++;
      if (high == 0 && (low == '\t' || low == '\n' || low == '\r' || low == ' ')) asciiLe++;
      if (low == 0 && (high == '\t' || high == '\n' || high == '\r' || high == ' ')) asciiBe++;
    }
    Charset charset;
    if (zeroLe >= (pairs <= 2 ? 1 : 2) && zeroLe * 4 >= pairs && zeroBe * 10 <= pairs) {
      charset = StandardCharsets.UTF_16LE;
    } else if (zeroBe >= (pairs <= 2 ? 1 : 2) && zeroBe * 4 >= pairs && zeroLe * 10 <= pairs) {
      charset = StandardCharsets.UTF_16BE;
    } else if (asciiLe >= 2 && asciiBe == 0) {
      charset = StandardCharsets.UTF_16LE;
    } else if (asciiBe >= 2 && asciiLe == 0) {
      charset = StandardCharsets.UTF_16BE;
    } else {
      return null;
    }
    String text = tryDecode(bytes, 0, charset, partial);
    return (text == null || text.isEmpty() || suspiciousText(text)) ? null : charset;
  }

  static String decode(byte[] bytes, int offset, Charset charset, boolean partial)
      throws CharacterCodingException {
    CharsetDecoder decoder =
        charset
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
    ByteBuffer input = ByteBuffer.wrap(bytes, offset, bytes.length - offset);
    CharBuffer output = CharBuffer.allocate(Math.max(2, bytes.length - offset + 2));
    CoderResult result = decoder.decode(input, output, !partial);
    if (result.isError()) result.throwException();
    if (!partial) {
      result = decoder.flush(output);
      if (result.isError()) result.throwException();
    }
    ((Buffer) output).flip();
    return output.toString();
  }

  private static String tryDecode(byte[] bytes, int offset, Charset charset, boolean partial) {
    try {
      return decode(bytes, offset, charset, partial);
    } catch (CharacterCodingException e) {
      return null;
    }
  }

  private static boolean containsNul(String value) {
    return value.indexOf('\u0000') >= 0;
  }

  private static boolean suspiciousText(String value) {
    if (value.isEmpty()) return false;
    int controls = 0;
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == 0) return true;
      if ((ch < 0x20
              && ch != 0x07
              && ch != 0x08
              && ch != 0x09
              && ch != 0x0A
              && ch != 0x0B
              && ch != 0x0C
              && ch != 0x0D
              && ch != 0x1A
              && ch != 0x1B)
          || ch == 0xFFFE
          || ch == 0xFFFF) controls++;
    }
    return controls > 0 && controls * 20L >= value.length();
  }

  private static boolean knownBinarySignature(byte[] bytes) {
    return prefix(bytes, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        || // PNG
        prefix(bytes, 0xFF, 0xD8, 0xFF)
        || // JPEG
        prefix(bytes, 0x50, 0x4B, 0x03, 0x04)
        || prefix(bytes, 0x50, 0x4B, 0x05, 0x06)
        || prefix(bytes, 0x50, 0x4B, 0x07, 0x08)
        || // ZIP
        prefix(bytes, 0x1F, 0x8B)
        || // GZIP
        prefix(bytes, 0x7F, 0x45, 0x4C, 0x46)
        || // ELF
        prefix(bytes, 0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1)
        || // CFB
        prefix(bytes, 0x47, 0x49, 0x46, 0x38, 0x37, 0x61)
        || prefix(bytes, 0x47, 0x49, 0x46, 0x38, 0x39, 0x61)
        || // GIF
        prefix(bytes, 0x25, 0x50, 0x44, 0x46, 0x2D); // PDF
  }

  private static boolean prefix(byte[] bytes, int... expected) {
    if (bytes.length < expected.length) return false;
    for (int i = 0; i < expected.length; i++) {
      if ((bytes[i] & 0xFF) != expected[i]) return false;
    }
    return true;
  }

  static int unitWidth(Charset charset) {
    if (charset.equals(StandardCharsets.UTF_16LE) || charset.equals(StandardCharsets.UTF_16BE)) {
      return 2;
    }
    return (charset.equals(UTF32_LE) || charset.equals(UTF32_BE)) ? 4 : 1;
  }

  static boolean isLittleEndian(Charset charset) {
    return charset.equals(StandardCharsets.UTF_16LE) || charset.equals(UTF32_LE);
  }

  static int unitValue(byte[] bytes, int offset, int width, boolean little) {
    int value = 0;
    for (int i = 0; i < width; i++) {
      int b = little ? offset + width - 1 - i : offset + i;
      value = (value << 8) | (bytes[b] & 0xFF);
    }
    return value;
  }

  /** Encoding, byte-order-mark length and binary flag chosen for a document. */
  static final class Detection {
    final Charset charset;
    final int bomLength;
    final boolean binary;

    Detection(Charset charset, int bomLength, boolean binary) {
      this.charset = charset;
      this.bomLength = bomLength;
      this.binary = binary;
    }
  }

  /** Streaming reader of fixed-width code units. */
  static final class Units {
    long consumed;
    final byte[] bytes = new byte[4];
    final int width;
    final private byte[] buffer = new byte[65536];
    private final InputStream input;
    private int position;
    private int limit;
    private final boolean little;

    Units(InputStream input, Charset charset) {
      this.input = input;
      this.width = TextEncoding.unitWidth(charset);
      this.little = TextEncoding.isLittleEndian(charset);
    }

    int next() throws IOException {
      int first = nextByte();
      if (first < 0) return -1;
      bytes[0] = (byte) first;
      for (int i = 1; i < width; i++) {
        int value = nextByte();
        if (value < 0)
          throw new IOException(
              "The document ends inside a Unicode character. Choose the correct encoding.");
        bytes[i] = (byte) value;
      }
      consumed += width;
      int value = unitValue(bytes, 0, width, little);
      if (width == 4
          && (value < 0 || value > 0x10FFFF || (value >= 0xD800 && value <= 0xDFFF))) {
        throw new IOException("Invalid UTF-32 character. Choose the correct encoding.");
      }
      return value;
    }

    private int nextByte() throws IOException {
      while (position == limit) {
        if (Thread.currentThread().isInterrupted())
          throw new InterruptedIOException("Document operation cancelled.");
        limit = input.read(buffer);
        position = 0;
        if (limit < 0) return -1;
      }
      return buffer[position++] & 0xFF;
    }
  }
}
