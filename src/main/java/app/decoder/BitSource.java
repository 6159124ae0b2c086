/*
 * Reads bit fields of up to 32 bits from a byte array, taking the most significant bit of each
 * byte first and returning them big-endian. byteOffset and bitOffset together mark the next unread
 * bit, and bitOffset always stays between 0 and 7. Every readBits call moves them forward.
 */
package app.decoder;

public final class BitSource {

  private final byte[] bytes;

  private int bitOffset;

  private int byteOffset;

  // 初始化比特源
  public BitSource(byte[] bytes) {
    this.bytes = bytes;
  }

  // 计算当前偏移量之后的可用比特数
  public int available() {
    return 8 * (bytes.length - byteOffset) - bitOffset;
  }

  public int getBitOffset() {
    return bitOffset;
  }

  // 当前字节的位置
  public int getByteOffset() {
    return byteOffset;
  }

  // 从内部比特序列中读取位数不大于32的n位
  public int readBits(int numBits) {
    // A count below 1, above 32 or above the bits that remain is rejected, so a read never runs
    // past the end of the array.
    if (numBits < 1 || numBits > 32 || numBits > available()) {
      throw new IllegalArgumentException(String.valueOf(numBits));
    }

    int result = 0;

    // First, read remainder from current byte
    if (bitOffset > 0) {
      int bitsLeft = 8 - bitOffset;
      int toRead = numBits < bitsLeft ? numBits : bitsLeft;
      int bitsToNotRead = bitsLeft - toRead;
      // For example, with bitOffset 3 and numBits 2: bitsLeft is 5, toRead is 2 and bitsToNotRead
      // is 3, so the mask is 0x18 and bits 4 and 3 of the byte become the result.
      int mask = (0xFF >> (8 - toRead)) << bitsToNotRead;
      result = (bytes[byteOffset] & mask) >> bitsToNotRead;
      numBits -= toRead;
      bitOffset += toRead;
      if (bitOffset == 8) {
        bitOffset = 0;
        byteOffset++;
      }
    }

    // Next read whole bytes
    if (numBits > 0) {
      while (numBits >= 8) {
        result = (result << 8) | (bytes[byteOffset] & 0xFF);
        byteOffset++;
        numBits -= 8;
      }

      // Finally read a partial byte
      if (numBits > 0) {
        int bitsToNotRead = 8 - numBits;
        int mask = (0xFF >> bitsToNotRead) << bitsToNotRead;
        result = (result << numBits) | ((bytes[byteOffset] & mask) >> bitsToNotRead);
        bitOffset += numBits;
      }
    }

    return result;
  }

}
