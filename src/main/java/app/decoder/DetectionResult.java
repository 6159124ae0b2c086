/*
 * Pairs a sampled BitMatrix with the ResultPoint positions found for it; both are stored and
 * returned as the same references.
 */
package app.decoder;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public class DetectionResult {

    private final BitMatrix mBits;
    private final ResultPoint[] mPoints;

//    添加二位图，以及二维码坐标点位置（定位标志）
    public DetectionResult(BitMatrix bits, ResultPoint[] points) {
        mBits = bits;
        mPoints = points;
    }

    public final BitMatrix getBits() {
        return mBits;
    }

    public final ResultPoint[] getPoints() {
        return mPoints;
    }

}
