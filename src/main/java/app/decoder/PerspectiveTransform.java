/*
 * Builds and applies two-dimensional perspective transforms, each stored as a 3x3 matrix.
 * quadrilateralToQuadrilateral maps four source corners to four destination corners by way of the
 * unit square. squareToQuadrilateral solves the square-to-corners matrix directly,
 * quadrilateralToSquare inverts one through its adjoint, and times joins the two. transformPoints
 * then maps packed x,y pairs in place. Instances are immutable, and every operation returns a new
 * one.
 */
package app.decoder;

/**
 * <p>This class implements a perspective transform in two dimensions. Given four source and four
 * destination points, it will compute the transformation implied between them.</p>
 */

//这个类在实现二维的透视转换。在给定的四个源（原始坐标）和四个目标（校正后的坐标）点坐标之后，它将计算它们之间隐含的转换。
public final class PerspectiveTransform {

    /**
     * A point is treated as the row vector (x, y, 1) times this matrix. x' comes from column 1
     * (m11, m21, m31), y' from column 2, and the divisor from column 3.
     */
    private final float m11;  // (0，0) 数字图像处理中这个就是对应的M[0]
    private final float m21;  // (0，1) M[1]
    private final float m31;  // (0，2) M[2]
    private final float m12;  // (1，0) M[3]
    private final float m22;  // (1，1) M[4]
    private final float m32;  // (1，2) M[5]
    private final float m13;  // (2，0) M[6]
    private final float m23;  // (2，1) M[7]
    private final float m33;  // (2，2) M[8] 上述是透视变换公式

//    初始化的时候会将上述的九个点按照3*3排列
    private PerspectiveTransform(float a11, float a21, float a31,
                                 float a12, float a22, float a32,
                                 float a13, float a23, float a33) {
        m11 = a11;
        m21 = a21;
        m31 = a31;
        m12 = a12;
        m22 = a22;
        m32 = a32;
        m13 = a13;
        m23 = a23;
        m33 = a33;
    }

    //创建一个把四边形转换到四边形的变换，参数形式1(x0, y0)→(x0p, y0p)，(x1, y1) →(x1p, y1p)，(x2, y2) →(x2p, y2p)，(x3, y3) →(x3p, y3p)，
    // 其中x0, y1...是原图像的空间的四边形，x0p, y0p…是目标空间的四边形
    public static PerspectiveTransform quadrilateralToQuadrilateral(float x0, float y0,
                                                                    float x1, float y1,
                                                                    float x2, float y2,
                                                                    float x3, float y3,
                                                                    float x0p, float y0p,
                                                                    float x1p, float y1p,
                                                                    float x2p, float y2p,
                                                                    float x3p, float y3p) {
        // times applies its argument first, so the result sends the source corners to the unit
        // square and then the square to the destination corners.
        PerspectiveTransform qToS = quadrilateralToSquare(x0, y0, x1, y1, x2, y2, x3, y3);
        PerspectiveTransform sToQ = squareToQuadrilateral(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p);
        return sToQ.times(qToS);
    }

    //创建一个把一个四边形转换为正方形的变换
    public static PerspectiveTransform quadrilateralToSquare(float x0, float y0,
                                                             float x1, float y1,
                                                             float x2, float y2,
                                                             float x3, float y3) {
        // Here, the adjoint serves as the inverse:
        return squareToQuadrilateral(x0, y0, x1, y1, x2, y2, x3, y3).buildAdjoint();
    }

    //创建一个把正方形转换为四边形的变换，x0, y0, x1, x1.. x3, y3是目标空间的四边形，这个转换实现在上一个过程的reverse
    public static PerspectiveTransform squareToQuadrilateral(float x0, float y0,
                                                             float x1, float y1,
                                                             float x2, float y2,
                                                             float x3, float y3) {
        // The unit square's corners (0,0), (1,0), (1,1) and (0,1) go to points 0 to 3. dx3 and dy3
        // are zero only for a parallelogram, for example (0,0), (2,0), (3,1), (1,1), where 0-2+3-1
        // = 0. In that case no perspective terms are needed.
        float dx3 = x0 - x1 + x2 - x3;
        float dy3 = y0 - y1 + y2 - y3;
        if (dx3 == 0.0f && dy3 == 0.0f) {
            // 如果变换的两个空间都是仿射情况下（都是平行四边形，x0 ~ x3,y0 ~ y1）
            return new PerspectiveTransform(x1 - x0, x2 - x1, x0,
                                            y1 - y0, y2 - y1, y0,
                                            0.0f,        0.0f, 1.0f);
        } else {
            float dx1 = x1 - x2;
            float dx2 = x3 - x2;
            float dy1 = y1 - y2;
            float dy2 = y3 - y2;
            // The denominator is the cross product of the edges from corner 2 to corners 1 and 3.
            // It is zero when those edges are parallel, and float division then gives infinity or
            // NaN instead of throwing.
            float denominator = dx1 * dy2 - dx2 * dy1;
            // a13 and a23 are the projective terms that make the square's corner (1,1) land on
            // (x2, y2); they also scale the first two columns.
            float a13 = (dx3 * dy2 - dx2 * dy3) / denominator;
            float a23 = (dx1 * dy3 - dx3 * dy1) / denominator;
            return new PerspectiveTransform(x1 - x0 + a13 * x1, x3 - x0 + a23 * x3, x0,
                                            y1 - y0 + a13 * y1, y3 - y0 + a23 * y3, y0,
                                                           a13,                a23, 1.0f);
        }
    }

    /**
     * The adjoint equals the determinant times the inverse. Because mapped points are divided by
     * their third coordinate, that scale cancels out.
     */
    PerspectiveTransform buildAdjoint() {
        // Adjoint is the transpose of the cofactor matrix:
        return new PerspectiveTransform(m22 * m33 - m23 * m32,
                                        m23 * m31 - m21 * m33,
                                        m21 * m32 - m22 * m31,
                                        m13 * m32 - m12 * m33,
                                        m11 * m33 - m13 * m31,
                                        m12 * m31 - m11 * m32,
                                        m12 * m23 - m13 * m22,
                                        m13 * m21 - m11 * m23,
                                        m11 * m22 - m12 * m21);
    }

    /**
     * The result applies other first and this second to a point, so a.times(b) maps through b and
     * then through a.
     */
    PerspectiveTransform times(PerspectiveTransform other) {
        return new PerspectiveTransform(m11 * other.m11 + m21 * other.m12 + m31 * other.m13,
                                        m11 * other.m21 + m21 * other.m22 + m31 * other.m23,
                                        m11 * other.m31 + m21 * other.m32 + m31 * other.m33,
                                        m12 * other.m11 + m22 * other.m12 + m32 * other.m13,
                                        m12 * other.m21 + m22 * other.m22 + m32 * other.m23,
                                        m12 * other.m31 + m22 * other.m32 + m32 * other.m33,
                                        m13 * other.m11 + m23 * other.m12 + m33 * other.m13,
                                        m13 * other.m21 + m23 * other.m22 + m33 * other.m23,
                                        m13 * other.m31 + m23 * other.m32 + m33 * other.m33);
    }

    /**
     * points holds pairs packed as x0, y0, x1, y1 and so on. Each pair is overwritten with its
     * image after dividing by the third coordinate.
     */
    public void transformPoints(float[] points) {
        int max = points.length;
//        这里i,i+1分别是x和y每次递增，将x和y的位置与透视变换矩阵的M值带入计算
        float m11 = this.m11;
        float m12 = this.m12;
        float m13 = this.m13;
        float m21 = this.m21;
        float m22 = this.m22;
        float m23 = this.m23;
        float m31 = this.m31;
        float m32 = this.m32;
        float m33 = this.m33;
        for (int i = 0; i < max; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            float denominator = m13 * x + m23 * y + m33;
            points[i] = (m11 * x + m21 * y + m31) / denominator;
            points[i + 1] = (m12 * x + m22 * y + m32) / denominator;
        }
    }
}
