/*
 * Holds the outcome of one decode: the raw bytes, the decoded text, the byte segments, the ecLevel
 * string, and the structured append sequence and parity. Most fields are fixed at construction.
 * Only the bit count and the user data can change afterwards, through their setters.
 */
package app.decoder;

import java.util.List;

public final class DecodeResult {

    private Object mUserData;
    private final byte[] mRawBytes;
    private int mNumBits;
    private final String mText;
    private final List<byte[]> mByteSegments;
    private final String mEcLevel;
    private final int mStructuredAppendParity;
    private final int mStructuredAppendIndex;

    public DecodeResult(byte[] rawBytes,
                        String text,
                        List<byte[]> byteSegments,
                        String ecLevel) {
        // The short form passes -1 for both sequence and parity, so hasStructuredAppend reports
        // false.
        this(rawBytes, text, byteSegments, ecLevel, -1, -1);
    }

    public List<byte[]> getByteSegments() {
        return mByteSegments;
    }

    public String getEcLevel() {
        return mEcLevel;
    }

    public int getNumBits() {
        return mNumBits;
    }

    public Object getUserData() {
        return mUserData;
    }

    public byte[] getRawBytes() {
        return mRawBytes;
    }

    public int getStructuredAppendIndex() {
        return mStructuredAppendIndex;
    }

    public int getStructuredAppendParity() {
        return mStructuredAppendParity;
    }

    public String getText() {
        return mText;
    }

    public boolean hasStructuredAppend() {
        // Both values must be zero or more; the -1 set by the short constructor marks that they
        // are absent.
        return mStructuredAppendIndex >= 0 && mStructuredAppendParity >= 0;
    }

    public void setErasureCount(Integer erasureCount) {
    }

    public void setErrorCount(Integer errorCount) {
    }

    public void setNumBits(int numBits) {
//        位数
        mNumBits = numBits;
    }

    public void setUserData(Object userData) {
        mUserData = userData;
    }

//    带位置以及范围的解码结果
    public DecodeResult(byte[] rawBytes,
                        String text,
                        List<byte[]> byteSegments,
                        String ecLevel,
                        int saSequence,
                        int saParity) {
        mRawBytes = rawBytes;
        // The bit count starts at eight per raw byte, so 3 bytes give 24, and it is 0 when there
        // are no raw bytes. setNumBits can change it later.
        mNumBits = rawBytes == null ? 0 : 8 * rawBytes.length;
        mText = text;
        mByteSegments = byteSegments;
        mEcLevel = ecLevel;
        mStructuredAppendIndex = saSequence;
        mStructuredAppendParity = saParity;
    }

}
