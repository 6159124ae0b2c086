package app.decoder;

import com.google.zxing.DecodeHintType;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Guesses a charset name for raw bytes, and a CHARACTER_SET hint wins outright. Otherwise a single
 * pass tracks at the same time whether the bytes can still be UTF-8, ISO-8859-1 or Shift_JIS, and
 * counts how typical each reading looks. The pass stops once all three are ruled out. A fixed
 * order of tests then picks UTF8, SJIS or ISO8859_1, or else falls back to the platform default
 * charset.
 */
public final class TextEncodingDetector {

  /**
   * 返回系统默认设置的编码
   */
  private static final String defaultEncoding = Charset.defaultCharset().name();

  //defaultEncoding是否是日本的SJIS或者EUC_JP编码
  private static final boolean isDefaultJapanese = "SJIS".equalsIgnoreCase(defaultEncoding) ||
          "EUC_JP".equalsIgnoreCase(defaultEncoding);

  /**
   * 探测二维码的文本编码
   *
   * @param bytes 二维码的字节数组
   * @param hints 解码提示设置
   */
  public static String detectEncoding(byte[] bytes, Map<DecodeHintType, ?> hints) {

//    如果设置了编码类型，直接返回提示中设置的编码
    if (hints != null && hints.containsKey(DecodeHintType.CHARACTER_SET)) {
      return hints.get(DecodeHintType.CHARACTER_SET).toString();
    }
    final int length = bytes.length;

    //同时检查UTF-8、ISO-8859-1和Shift_JIS三种编码的可能性，最后根据统计结果选出最可能的编码
    int maxBytesToCheck = length;//检查整个字节数组

    boolean canBeISO88591 = true;
    boolean canBeShiftJIS = true;
    boolean canBeUTF8 = true;

    //当前UTF-8多字节字符还需要的后续字节数
    int utf8BytesLeft = 0;
    //UTF-8多字节字符的个数
    int utf8LowChars = 0;

    int sjisBytesLeft = 0;
    int sjisKatakanaChars = 0;

    //字节数组是否以UTF-8的BOM（EF BB BF）开头
    boolean utf8bom = bytes.length > 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF;

    int sjisCurKatakanaWordLength = 0;
    int sjisCurDoubleBytesWordLength = 0;
    int sjisMaxKatakanaWordLength = 0;
    int sjisMaxDoubleBytesWordLength = 0;

    //ISO-8859-1中0xA0~0xBF以及0xD7、0xF7这些非字母字符的个数
    int isoHighOther = 0;

    for (int i = 0; i < maxBytesToCheck; i++) {
      int value = bytes[i] & 0xFF;//取得字节的无符号值

      if (canBeUTF8) {
        if (utf8BytesLeft > 0) {
          //后续字节的最高位必须为1
          if ((value & 0x80) != 0) {
            utf8BytesLeft--;
          } else {
            canBeUTF8 = false;
          }
        } else if ((value & 0x80) != 0) {
          //根据首字节的高位判断多字节字符的长度
          if ((value & 0x40) != 0) {
            utf8BytesLeft++;
            if ((value & 0x20) == 0) {
              utf8LowChars++;//双字节字符
            } else {
              utf8BytesLeft++;
              if ((value & 0x10) == 0) {
                utf8LowChars++;//三字节字符
              } else {
                utf8BytesLeft++;
                if ((value & 0x08) == 0) {
                  utf8LowChars++;//四字节字符
                } else {
                  canBeUTF8 = false;
                }
              }
            }
          } else {
            canBeUTF8 = false;
          }
        }
      }

      if (canBeISO88591) {
        //0x80~0x9F不会出现在ISO-8859-1文本中
        if (value > 0x7f && value < 0xa0) {
          canBeISO88591 = false;
        } else if (value > 0x9f) {
          if (value < 0xc0 || value == 0xd7 || value == 0xf7) {
            isoHighOther++;
          }
        }
      }

      //检查是否可能是Shift_JIS
      if (canBeShiftJIS) {
        if (sjisBytesLeft > 0) {
          if (value < 0x40 || value == 0x7f || value > 0xfc) {
            canBeShiftJIS = false;
          } else {
            sjisBytesLeft--;
          }
        } else if (value == 0x80 || value == 0xa0 || value > 0xef) {
          canBeShiftJIS = false;
        } else if (value > 0xa0 && value < 0xe0) {
          //半角片假名
          sjisKatakanaChars++;
          sjisCurDoubleBytesWordLength = 0;
          sjisCurKatakanaWordLength++;
          if (sjisCurKatakanaWordLength > sjisMaxKatakanaWordLength) {
            sjisMaxKatakanaWordLength = sjisCurKatakanaWordLength;
          }
        } else if (value > 0x7f) {
          //双字节字符的首字节
          sjisBytesLeft++;
          sjisCurKatakanaWordLength = 0;
          sjisCurDoubleBytesWordLength++;
          if (sjisCurDoubleBytesWordLength > sjisMaxDoubleBytesWordLength) {
            sjisMaxDoubleBytesWordLength = sjisCurDoubleBytesWordLength;
          }
        } else {
          //单字节ASCII字符
          sjisCurKatakanaWordLength = 0;
          sjisCurDoubleBytesWordLength = 0;
        }
      }

      if (!(canBeISO88591 || canBeShiftJIS || canBeUTF8)) {
        break;
      }
    }

    //多字节字符未结束时不可能是该编码
    if (utf8BytesLeft > 0) {
      canBeUTF8 = false;
    }
    if (sjisBytesLeft > 0) {
      canBeShiftJIS = false;
    }

    // Plain ASCII passes all three checks but has no multi-byte UTF-8 character. Without a
    // Japanese default or long runs, it reaches the third test and comes out as ISO8859_1.
    if (canBeUTF8 && (utf8bom || utf8LowChars > 0)) {
      return "UTF8";
    } else if (canBeShiftJIS &&
               (isDefaultJapanese || (sjisMaxKatakanaWordLength >= 3 || sjisMaxDoubleBytesWordLength >= 3))) {
      return "SJIS";
    } else if (canBeISO88591 && canBeShiftJIS) {
      // Exactly two katakana characters in total, or symbol bytes making up at least a tenth of
      // the array, choose SJIS; for example, 2 symbols in 20 bytes give 2*10 >= 20. An empty array
      // gives 0 >= 0, so it also yields SJIS.
      return (sjisMaxKatakanaWordLength == 2 && sjisKatakanaChars == 2) || isoHighOther * 10 >= length
          ? "SJIS" : "ISO8859_1";
    } else if (canBeISO88591) {
      return "ISO8859_1";
    } else if (canBeShiftJIS) {
      return "SJIS";
    } else if (canBeUTF8) {
      return "UTF8";
    }
    //都无法确定时返回系统默认编码
    return defaultEncoding;
  }

}
