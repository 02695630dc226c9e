/*
 * Declares what a masking strategy must provide: character tests on a MaskBytes buffer, reads from
 * a read-ahead stream, and writes of masked or unmasked output. EBCDICNormalMask keeps one byte
 * per character, while EBCDICStringifiedMask keeps each character as two hex characters and
 * doubles the index itself.
 */
package com.zendanix.jsapi.util;

import java.io.ByteArrayOutputStream;

public interface IMaskStrategy {
  boolean isDigit(MaskBytes s, int index);
  boolean isAlpha(MaskBytes s, int index);
  
  boolean isPWMaskStartChar(MaskBytes unmaskedBytes);
  boolean isPWMaskableChar(MaskBytes unmaskedBytes, int index);
  boolean isPWMaskEndChar(MaskBytes unmaskedBytes, int index);
  boolean isDLE(MaskBytes unmaskedBytes);
  boolean isPeriod(MaskBytes unmaskedBytes, int index);
  boolean isSpace(MaskBytes unmaskedBytes, int index);
  boolean isChar(MaskBytes unmaskedBytes, int index, char expectedChar);
  /**
   * Tests only the first character; a DLE entry in the list makes the following entry the one
   * compared.
   */
  boolean isDigitMaskNonTerminationChar(MaskBytes unmaskedBytes, char[] nonTerminationChars);

  boolean isAvailable(ReadAheadByteArrayInputStream unmaskedBytes, int count);
  MaskBytes readBytes(ReadAheadByteArrayInputStream unmaskedBytes, int count);

  void copyNextUnmasked(ReadAheadByteArrayInputStream unmaskedBytes, ByteArrayOutputStream maskedBytes);
  void writeUnmasked(MaskBytes unmaskedBytes, int count, ByteArrayOutputStream maskedBytes);
  
  void writeMaskedPasswordBlock(MaskBytes unmaskedBytes, ByteArrayOutputStream maskedBytes);
  void writePWMaskByte(MaskBytes unmaskedBytes, ByteArrayOutputStream maskedBytes);
  void writeDigitMaskByte(MaskBytes unmaskedBytes, ByteArrayOutputStream maskedBytes);

}
