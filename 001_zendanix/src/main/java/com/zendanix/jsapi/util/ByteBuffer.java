/*
 * Growable byte array that stores primitives in big-endian order and presents its content as
 * bytes, strings, hex text or a hex dump. The content is value[0..count). append, insert and
 * delete reshape it, and those that add bytes first grow the array through ensureCapacity. The At
 * getters and setters read or overwrite fixed positions without moving anything. A separate read
 * cursor and write cursor let read and write walk the existing content like a stream; initRead and
 * initWrite reset them, and neither cursor changes count. Most methods are synchronized on the
 * buffer, and append(ByteBuffer) also locks the source buffer.
 */
package com.zendanix.jsapi.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

public final class ByteBuffer implements Cloneable, Serializable, Streamable {
   /**
    * Backing array; only the first count bytes are content, and its length is the capacity, which
    * can exceed count.
    */
   private byte[] value;
   /**
    * Number of content bytes; every bounds check and every string or hex form is measured against
    * it.
    */
   private int count;
   /**
    * Position of the next byte read() returns; append, insert and delete do not move it.
    */
   private int readCounter;
   /**
    * Position of the next byte write() overwrites; write never goes past count, so it can only
    * replace bytes already present.
    */
   private int writeCounter;
   static final long serialVersionUID = -351860872411752043L;

   public ByteBuffer() {
      // Starts with 16 bytes of room and no content.
      this(16);
   }

   public ByteBuffer(byte[] buf) {
      // Reserves 16 spare bytes beyond the array so a few appends fit before the first growth.
      this(buf.length + 16);
      this.append(buf);
   }

   public ByteBuffer(char[] chars) {
      // Sizes by char count plus 16; a char whose high byte is set takes two bytes, so the array
      // may grow during this copy.
      this(chars.length + 16);
      this.append(chars);
   }

   public ByteBuffer(int length) {
      this.value = new byte[length];
   }

   public synchronized ByteBuffer append(byte[] buf) {
      int len = buf.length;
      // Growth happens before the copy so arraycopy never writes past the array.
      this.ensureCapacity(this.count + len);
      System.arraycopy(buf, 0, this.value, this.count, len);
      this.count += len;
      return this;
   }

   public synchronized ByteBuffer append(byte[] buf, int offset, int len) {
      // offset and len are checked only by arraycopy, which throws on a bad range after capacity
      // may already have grown but before count changes.
      this.ensureCapacity(this.count + len);
      System.arraycopy(buf, offset, this.value, this.count, len);
      this.count += len;
      return this;
   }

   public synchronized ByteBuffer append(char[] chars) {
      for(int i = 0; i < chars.length; ++i) {
         this.append(chars[i]);
      }

      return this;
   }

   public synchronized ByteBuffer append(ByteBuffer buffer) {
      // Locks the source too so its value and count can't change between the capacity check and
      // the copy.
      synchronized(buffer) {
         this.ensureCapacity(this.count + buffer.count);
         System.arraycopy(buffer.value, 0, this.value, this.count, buffer.count);
         this.count += buffer.count;
         return this;
      }
   }

   public synchronized ByteBuffer append(byte b) {
      this.ensureCapacity(this.count + 1);
      this.value[this.count++] = b;
      return this;
   }

   /**
    * Writes the high byte only when it is non-zero, then the low byte: 'A' (0x0041) becomes the
    * single byte 41, while 0x20AC becomes 20 AC. How many bytes were written is not recorded, so
    * reading back needs outside knowledge.
    */
   public synchronized ByteBuffer append(char c) {
      byte b = (byte)(c >> 8);
      int length = 1;
      if (b != 0) {
         ++length;
      }

      this.ensureCapacity(this.count + length);
      if (b != 0) {
         this.value[this.count++] = b;
      }

      this.value[this.count++] = (byte)c;
      return this;
   }

   public synchronized ByteBuffer append(int n) {
      this.ensureCapacity(this.count + 4);
      // Big-endian: 0x12345678 becomes 12 34 56 78.
      this.value[this.count++] = (byte)(n >> 24);
      this.value[this.count++] = (byte)(n >> 16);
      this.value[this.count++] = (byte)(n >> 8);
      this.value[this.count++] = (byte)n;
      return this;
   }

   public synchronized ByteBuffer append(long l) {
      this.ensureCapacity(this.count + 8);
      // Same layout as append(int) but eight bytes from the top bits down; each cast keeps the low
      // 8 bits of the shifted value.
      this.value[this.count++] = (byte)((int)(l >> 56));
      this.value[this.count++] = (byte)((int)(l >> 48));
      this.value[this.count++] = (byte)((int)(l >> 40));
      this.value[this.count++] = (byte)((int)(l >> 32));
      this.value[this.count++] = (byte)((int)(l >> 24));
      this.value[this.count++] = (byte)((int)(l >> 16));
      this.value[this.count++] = (byte)((int)(l >> 8));
      this.value[this.count++] = (byte)((int)l);
      return this;
   }

   public synchronized ByteBuffer append(short s) {
      this.ensureCapacity(this.count + 2);
      this.value[this.count++] = (byte)(s >> 8);
      this.value[this.count++] = (byte)s;
      return this;
   }

   public synchronized byte byteAt(int index) {
      // Only indices below count are valid, even when the array is larger.
      if (index >= 0 && index < this.count) {
         return this.value[index];
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

   public byte getByteAt(int index) {
      return this.byteAt(index);
   }

   public int capacity() {
      return this.value.length;
   }

   /**
    * The copy's capacity equals count exactly, and its read and write cursors start at zero rather
    * than copying this buffer's.
    */
   public synchronized Object clone() {
      ByteBuffer rval = new ByteBuffer(this.count);
      rval.count = this.count;
      System.arraycopy(this.value, 0, rval.value, 0, this.count);
      return rval;
   }

   public synchronized ByteBuffer delete(int start, int end) {
      if (start < 0) {
         throw new ArrayIndexOutOfBoundsException(start);
      } else {
         // An end past the content is clamped instead of rejected, so delete(start,
         // Integer.MAX_VALUE) cuts off everything from start.
         if (end > this.count) {
            end = this.count;
         }

         if (start > end) {
            throw new ArrayIndexOutOfBoundsException();
         } else {
            int len = end - start;
            if (len > 0) {
               // Shifts the tail left over the gap: with count 10, delete(2, 5) moves bytes 5..9
               // to 2..6 and leaves count 7; start == end removes nothing.
               System.arraycopy(this.value, start + len, this.value, start, this.count - end);
               this.count -= len;
            }

            return this;
         }
      }
   }

   public synchronized ByteBuffer deleteByteAt(int index) {
      if (index >= 0 && index < this.count) {
         // Moves the bytes after index one place left; the old last byte stays in the array beyond
         // count.
         System.arraycopy(this.value, index + 1, this.value, index, this.count - index - 1);
         --this.count;
         return this;
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

   public synchronized void ensureCapacity(int minimumCapacity) {
      int maxCapacity = this.value.length;
      if (minimumCapacity > maxCapacity) {
         // Grows to double the old capacity plus two, or to the requested size if that is larger:
         // capacity 16 needing 17 becomes 34, needing 100 becomes 100.
         int newCapacity = (maxCapacity + 1) * 2;
         if (minimumCapacity > newCapacity) {
            newCapacity = minimumCapacity;
         }

         byte[] newValue = new byte[newCapacity];
         // Copies only the content bytes; anything stored past count is dropped.
         System.arraycopy(this.value, 0, newValue, 0, this.count);
         this.value = newValue;
      }
   }

   public synchronized void getBytes(int srcBegin, int srcEnd, byte[] dst, int dstBegin) {
      // srcBegin must name an existing byte, so an empty buffer throws even for an empty range;
      // srcEnd may equal count, and srcEnd <= srcBegin copies nothing.
      if (srcBegin >= 0 && srcBegin < this.count) {
         if (srcEnd < 0 || srcEnd > this.count) {
            throw new ArrayIndexOutOfBoundsException(srcEnd);
         }

         if (srcBegin < srcEnd) {
            System.arraycopy(this.value, srcBegin, dst, dstBegin, srcEnd - srcBegin);
         }

      } else {
         throw new ArrayIndexOutOfBoundsException(srcBegin);
      }
   }

   public synchronized ByteBuffer insert(int offset, byte[] buf) {
      // offset == count is allowed and behaves like an append.
      if (offset >= 0 && offset <= this.count) {
         int len = buf.length;
         this.ensureCapacity(this.count + len);
         // Moves the tail right first, then fills the opened gap; arraycopy handles the
         // overlapping ranges.
         System.arraycopy(this.value, offset, this.value, offset + len, this.count - offset);
         System.arraycopy(buf, 0, this.value, offset, len);
         this.count += len;
         return this;
      } else {
         throw new ArrayIndexOutOfBoundsException(offset);
      }
   }

   public synchronized ByteBuffer insert(int offset, byte b) {
      // Here offset is checked only by arraycopy, which throws when it is negative or beyond
      // count.
      this.ensureCapacity(this.count + 1);
      System.arraycopy(this.value, offset, this.value, offset + 1, this.count - offset);
      this.value[offset] = b;
      ++this.count;
      return this;
   }

   public synchronized ByteBuffer insert(int offset, int n) {
      this.ensureCapacity(this.count + 4);
      // Same shift-then-fill as insert(int, byte), four bytes in big-endian order.
      System.arraycopy(this.value, offset, this.value, offset + 4, this.count - offset);
      this.value[offset++] = (byte)(n >> 24);
      this.value[offset++] = (byte)(n >> 16);
      this.value[offset++] = (byte)(n >> 8);
      this.value[offset] = (byte)n;
      this.count += 4;
      return this;
   }

   public synchronized ByteBuffer insert(int offset, long l) {
      this.ensureCapacity(this.count + 8);
      System.arraycopy(this.value, offset, this.value, offset + 8, this.count - offset);
      this.value[offset++] = (byte)((int)(l >> 56));
      this.value[offset++] = (byte)((int)(l >> 48));
      this.value[offset++] = (byte)((int)(l >> 40));
      this.value[offset++] = (byte)((int)(l >> 32));
      this.value[offset++] = (byte)((int)(l >> 24));
      this.value[offset++] = (byte)((int)(l >> 16));
      this.value[offset++] = (byte)((int)(l >> 8));
      this.value[offset] = (byte)((int)l);
      this.count += 8;
      return this;
   }

   public synchronized ByteBuffer insert(int offset, short s) {
      this.ensureCapacity(this.count + 2);
      System.arraycopy(this.value, offset, this.value, offset + 2, this.count - offset);
      this.value[offset++] = (byte)(s >> 8);
      this.value[offset] = (byte)s;
      this.count += 2;
      return this;
   }

   public int length() {
      return this.count;
   }

   public synchronized void readOn(InputStream is) throws IOException {
      if (this.length() > 0) {
         // Fills the first length() bytes from the stream without changing length(); the loop
         // repeats because one read may return fewer bytes than asked. A closed stream throws EOFException.
         for(int dataRemaining = this.length(), n; dataRemaining > 0; dataRemaining -= n) {
            if ((n = is.read(this.value, this.length() - dataRemaining, dataRemaining)) < 0) throw new java.io.EOFException();
         }
      }

   }

   public synchronized void setByteAt(int index, byte b) {
      if (index >= 0 && index < this.count) {
         this.value[index] = b;
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

   public synchronized void setShortAt(int index, short s) {
      // index < count - 1 makes sure both index and index + 1 are content bytes.
      if (index >= 0 && index < this.count - 1) {
         this.value[index++] = (byte)(s >> 8);
         this.value[index] = (byte)s;
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

   public synchronized short getShortAt(int index) {
      if (index >= 0 && index < this.count - 1) {
         // Masks each byte with 255 so the low byte is not sign-extended: bytes FF 10 give 0xFF10,
         // which as a short is -240.
         return (short)((this.value[index] & 255) << 8 | this.value[index + 1] & 255);
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

	synchronized public void setIntAt(int index, int i) {
		// index must leave room for four content bytes, so the last valid index is count - 4.
		if (index < 0 || index >= count - 3)
			throw new ArrayIndexOutOfBoundsException(index);

		value[index++] = (byte) (i >> 24);
		value[index++] = (byte) (i >> 16);
		value[index++] = (byte) (i >> 8);
		value[index] = (byte) i;
	}

	synchronized public int getIntAt(int index) {
		if (index < 0 || index >= count - 3)
			throw new ArrayIndexOutOfBoundsException(index);

		int rval = 0;
		// & 0xFF strips sign extension before each shift: bytes 00 00 01 80 give 384.
		rval = value[index] & 0xFF;
		rval = (rval << 8) | (value[index + 1] & 0xFF);
		rval = (rval << 8) | (value[index + 2] & 0xFF);
		rval = (rval << 8) | (value[index + 3] & 0xFF);
		return rval;
	}
   
   public synchronized void setLongAt(int index, long l) {
      // index < count - 7 keeps all eight bytes inside the content.
      if (index >= 0 && index < this.count - 7) {
         this.value[index++] = (byte)((int)(l >> 56));
         this.value[index++] = (byte)((int)(l >> 48));
         this.value[index++] = (byte)((int)(l >> 40));
         this.value[index++] = (byte)((int)(l >> 32));
         this.value[index++] = (byte)((int)(l >> 24));
         this.value[index++] = (byte)((int)(l >> 16));
         this.value[index++] = (byte)((int)(l >> 8));
         this.value[index] = (byte)((int)l);
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

   public synchronized long getLongAt(int index) {
      if (index >= 0 && index < this.count - 7) {
         long rval = 0L;
         // Each step shifts in the next byte, masked as a long so a negative byte can't set the
         // higher bits.
         rval = rval << 8 | ((long)this.value[index] & 255L);
         rval = rval << 8 | ((long)this.value[index + 1] & 255L);
         rval = rval << 8 | ((long)this.value[index + 2] & 255L);
         rval = rval << 8 | ((long)this.value[index + 3] & 255L);
         rval = rval << 8 | ((long)this.value[index + 4] & 255L);
         rval = rval << 8 | ((long)this.value[index + 5] & 255L);
         rval = rval << 8 | ((long)this.value[index + 6] & 255L);
         rval = rval << 8 | ((long)this.value[index + 7] & 255L);
         return rval;
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

   public synchronized void setLength(int newLength) {
      if (newLength < 0) {
         throw new ArrayIndexOutOfBoundsException(newLength);
      } else {
         // Growing zero-fills every new byte up to newLength; shrinking only lowers count and
         // leaves the old bytes in the array.
         this.ensureCapacity(newLength);
         if (this.count < newLength) {
            while(this.count < newLength) {
               this.value[this.count] = 0;
               ++this.count;
            }
         }

         this.count = newLength;
      }
   }

   public synchronized void writeOn(OutputStream os) throws IOException {
      // Writes only the content bytes, never the spare capacity.
      os.write(this.value, 0, this.length());
   }

   /**
    * Compares content bytes only, ignoring capacity and both cursors.
    */
   public boolean equals(Object obj) {
      boolean rval = false;
      if (obj instanceof ByteBuffer) {
         ByteBuffer buf = (ByteBuffer)obj;
         if (this.count == buf.count) {
            rval = true;

            for(int i = 0; rval && i < this.count; ++i) {
               if (this.value[i] != buf.value[i]) {
                  rval = false;
               }
            }
         }
      }

      return rval;
   }

   public int hashCode() {
      // Seeds with the class name's hash, then for each content byte multiplies by 3 and XORs in
      // the sign-extended byte, so equal contents give equal hashes.
      int rval = this.getClass().getName().hashCode();

      for(int i = 0; i < this.count; ++i) {
         rval *= 3;
         rval ^= this.value[i];
      }

      return rval;
   }

   public synchronized String toString() {
      // Decodes with the platform default charset.
      return new String(this.value, 0, this.count);
   }

   public synchronized String toMaskedString() {
      // Masks under the name "Cp037", which maskBuffer does not treat as ISO8859_1, then decodes
      // the result with the default charset.
      byte[] maskedBuffer = this.maskBuffer("Cp037");
      return new String(maskedBuffer, 0, this.count);
   }

   public synchronized String toString(String encoding) throws UnsupportedEncodingException {
      return new String(this.value, 0, this.count, encoding);
   }

   public synchronized String toMaskedString(String encoding) throws UnsupportedEncodingException {
      byte[] maskedBuffer = this.maskBuffer("Cp037");
      return new String(maskedBuffer, 0, this.count, encoding);
   }

   public synchronized String toHexString() {
      // Produces "{ 0a ff }" for bytes 0A FF, and "{  }" when empty.
      return this._toHexString(this.value);
   }

   public synchronized String toHexMaskedString() {
      byte[] maskedBuffer = this.maskBuffer("Cp037");
      return this._toHexString(maskedBuffer);
   }

   private String _toHexString(byte[] buffer) {
      StringBuffer rval = new StringBuffer();
      rval.append("{ ");
      // Stops at the shorter of count and the given array's length.
      int length = Math.min(this.count, buffer.length);

      for(int i = 0; i < length; ++i) {
         if (i > 0) {
            rval.append(' ');
         }

         // & 255 turns the signed byte into 0..255 so toHexString gives at most two digits; a
         // leading 0 pads single digits.
         String num = Integer.toHexString(buffer[i] & 255);
         if (num.length() < 2) {
            rval.append('0');
         }

         rval.append(num);
      }

      rval.append(" }");
      return rval.toString();
   }

   public synchronized String toHexStringStripped() {
      // Same lowercase pairs without braces or spaces: bytes 0A FF give "0aff".
      return this._toHexStringStripped(this.value);
   }

   public synchronized String toHexMaskedStringStripped() {
      byte[] maskedBuffer = this.maskBuffer("Cp037");
      return this._toHexStringStripped(maskedBuffer);
   }

   private String _toHexStringStripped(byte[] buffer) {
      StringBuffer rval = new StringBuffer();

      for(int i = 0; i < this.count; ++i) {
         String num = Integer.toHexString(buffer[i] & 255);
         if (num.length() < 2) {
            rval.append('0');
         }

         rval.append(num);
      }

      return rval.toString();
   }

   public synchronized byte[] toByteArray() {
      byte[] rval = new byte[this.count];
      if (this.count > 0) {
         System.arraycopy(this.value, 0, rval, 0, this.count);
      }

      return rval;
   }

   public String toHexDumpString(String encoding) {
      return this._toHexDumpString(encoding, this.value);
   }

   public String toHexMaskedDumpString(String encoding) {
      byte[] maskedBuffer = this.maskBuffer(encoding);
      return this._toHexDumpString(encoding, maskedBuffer);
   }

   public String toHexDumpString() {
      // ISO8859_1 maps each byte to one char, so the character column lines up with the hex bytes.
      return this.toHexDumpString("ISO8859_1");
   }

   public String toHexMaskedDumpString() {
      return this.toHexMaskedDumpString("ISO8859_1");
   }

   private synchronized String _toHexDumpString(String encoding, byte[] buffer) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      char[] maskedChars = null;

      try {
         // Decodes the whole array, not just count bytes; an unsupported encoding falls back to
         // the default charset.
         maskedChars = (new String(buffer, encoding)).toCharArray();
      } catch (UnsupportedEncodingException e) {
         maskedChars = (new String(buffer)).toCharArray();
      }

      pw.println("         | 0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F| |0123456789ABCDEF|");
      pw.print("======== |== == == == == == == == == == == == == == == ==| |================|");
      int length = Math.min(this.count, buffer.length);

      for(int group = 0; group < length; group += 16) {
         pw.println();
         StringBuffer sb = new StringBuffer();
         // The row offset is left-padded to eight uppercase hex digits, so the second row starts
         // "00000010".
         String offset = Integer.toHexString(group).toUpperCase();

         for(int i = offset.length(); i < 8; ++i) {
            pw.print('0');
         }

         pw.print(offset);
         pw.print(" |");
         int grpSize = length - group;
         if (grpSize > 16) {
            grpSize = 16;
         }

         for(int i = 0; i < grpSize; ++i) {
            if (i > 0) {
               pw.print(' ');
            }

            byte b = buffer[group + i];
            String hex = Integer.toHexString(b & 255).toUpperCase();
            if (hex.length() < 2) {
               pw.print('0');
            }

            pw.print(hex);
            char c = ' ';
            if (group + i < maskedChars.length) {
               c = maskedChars[group + i];
            }

            // Only printable ASCII from space to tilde is shown; anything else becomes a dot.
            if (c >= ' ' && c <= '~') {
               sb.append(c);
            } else {
               sb.append('.');
            }
         }

         // Pad a short last row so the character column stays aligned.
         for(; grpSize < 16; ++grpSize) {
            pw.print("   ");
            sb.append(' ');
         }

         pw.print("| |");
         pw.print(sb.toString());
         pw.print("|");
      }

      pw.flush();
      pw.close();
      return sw.toString();
   }

   private byte[] maskBuffer(String encoding) {
      // Only "ISO8859_1", in any case, sets the flag passed to Masker.mask; every other name,
      // including "Cp037", passes false.
      boolean isASCII = "ISO8859_1".equalsIgnoreCase(encoding);
      return Masker.mask(this.value, 0, this.count, isASCII, false);
   }

   public synchronized void initRead() {
      this.readCounter = 0;
   }

   public synchronized void initWrite() {
      this.writeCounter = 0;
   }

   public synchronized boolean isReadComplete() {
      // True once read() has consumed every content byte.
      return this.readCounter == this.count;
   }

   public synchronized boolean isWriteComplete() {
      return this.writeCounter == this.count;
   }

   public synchronized byte read() throws StreamException {
      // Reading stops at count, not at capacity.
      if (this.readCounter >= this.count) {
         throw new StreamException("The ByteBuffer is empty.");
      } else {
         return this.value[this.readCounter++];
      }
   }

   public synchronized void write(byte b) throws StreamException {
      // write only overwrites existing content and never grows the buffer; append or setLength
      // must make room first.
      if (this.writeCounter >= this.count) {
         throw new StreamException("The ByteBuffer is full.");
      } else {
         this.value[this.writeCounter++] = b;
      }
   }

   public synchronized void write(byte[] b) throws StreamException {
      // Bytes are written one by one, so those before the overflow stay written when the exception
      // is thrown.
      for(int i = 0; i < b.length; ++i) {
         if (this.writeCounter >= this.count) {
            throw new StreamException("The ByteBuffer is full.");
         }

         this.value[this.writeCounter++] = b[i];
      }

   }

   public synchronized void write(byte[] src, int srcPos, int length) {
      // Replaces the content: count becomes length and src is copied to the start, so earlier
      // bytes beyond length are cut off.
      this.setLength(length);
      System.arraycopy(src, srcPos, this.value, 0, length);
   }

   public synchronized void write(byte[] src, int srcPos, int dstPos, int length) {
      // Content becomes dstPos + length bytes; bytes before dstPos are kept, or zero-filled by
      // setLength if they lay beyond the old count.
      this.setLength(length + dstPos);
      System.arraycopy(src, srcPos, this.value, dstPos, length);
   }

   public void appendInt(int value) {
      // Resolves to append(int), four big-endian bytes.
      this.append(value);
   }

   public void appendShort(short value) {
      this.append(value);
   }

   public void insertInt(int offset, int value) {
      this.insert(offset, value);
   }
}
