/*
 * Static helpers that turn NV21 frames, compressed bytes and two hand landmarks into bitmaps and
 * small palm crops, score those crops, and feed them to a PyTorch module. The crop code scales two
 * normalized landmarks to pixels and builds a quadrilateral from them. A four-point Matrix then
 * maps that quadrilateral onto a 128x128 square or a 192x128 rectangle. The precheck methods score
 * the crop with getBitmapLuminance, getBitmapNoise or the Sobel measure, and the getFeature
 * methods normalize a crop into a tensor and return the module's output as a flat float array. The
 * only mutable shared state is the static mMatrix, which each crop replaces with a fresh Matrix,
 * and rotateBitmap(Bitmap, float) recycles its input whenever it returns a new bitmap.
 */
package com.miverix.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.google.mediapipe.formats.proto.LandmarkProto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.pytorch.IValue;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;

public class BitmapUtils {

    /**
     * Log tag used by the feature, precheck, noise and Sobel methods; the save methods log under
     * their own literal tag instead.
     */
    private static String TAG = "BitmapUtils getFeature";
    /**
     * Shared by every landmark crop method, each of which assigns a new Matrix before calling
     * setPolyToPoly, so no mapping carries over from one call to the next; after a call it holds
     * that call's mapping.
     */
    private static Matrix mMatrix;
    /**
     * Output height of every crop and the width of the square ones; the extended crops use
     * IMAGEBOUND * 1.5 = 192 as their width.
     */
    public static final int IMAGEBOUND = 128; //ROI图幅
    public static final int PIC_COMPRESS_SIZE = 4; //将原图压缩的尺寸大小
    public static final int MAXLENTH = 1024;//超过这个长度就使用压缩

    /**
     * 根据两个手掌关键点，截取192x128的扩展掌心区域
     * */
    public static Bitmap getROIEX(Context context, Bitmap _itmpPalm, LandmarkProto.NormalizedLandmark _b0, LandmarkProto.NormalizedLandmark _b1, int _width, int _height) {
        mMatrix = new Matrix();
        float[] bmp_p_0;
        float[] bmp_p_1;
        // Ordering by x keeps the crop's orientation the same whichever order the landmarks arrive
        // in; on equal x, _b1 is taken first. Multiplying by _width and _height turns normalized
        // values into pixel positions in _itmpPalm, so these must match that bitmap's size for the
        // crop to land in the right place.
        if (_b0.getX() < _b1.getX()) {
            bmp_p_0 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
            bmp_p_1 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
        }
        else {
            bmp_p_0 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
            bmp_p_1 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
        }
        // 计算两点之间的距离
        double dr0r1 = distance(bmp_p_0, bmp_p_1);
        // If both landmarks map to the same pixel, the distance is 0, the divisions below give
        // NaN, and so does every corner of the quad.
        float co0 = bmp_p_1[0] - bmp_p_0[0]; // x1 - x2
        // 方向单位向量
        double st0 = co0 / dr0r1;
        float co1 = bmp_p_1[1] - bmp_p_0[1]; // y1 - y2
        double st1 = co1 / dr0r1;
        // With ext added at both ends the top edge spans 1.5 distances, matching w = 1.5 * h;
        // offset, 0.45 of the distance, is how far that edge sits from the landmark line.
        double ext = 0.25 * dr0r1;
        double offset = 1.5 * dr0r1 * 0.3;
        // 沿两点连线方向向两端各延长四分之一
        double[] bmp_p_tmp = new double[]{bmp_p_0[0] - ext * st0, bmp_p_0[1] - ext * st1};
        double[] bmp_p_end = new double[]{bmp_p_1[0] + ext * st0, bmp_p_1[1] + ext * st1};

        // 沿垂直方向平移得到上边，再向下平移一个两点距离得到下边
        double[] bmp_p_top_0 = new double[]{bmp_p_tmp[0] + offset * st1, bmp_p_tmp[1] - offset * st0};
        // Adding offset times (st1, -st0) moves a point perpendicular to the line; in image
        // coordinates, where y grows downward, that is above the line when it runs left to right.
        double[] bmp_p_top_1 = new double[]{bmp_p_end[0] + offset * st1, bmp_p_end[1] - offset * st0};
        // The quad is thus 1.5d by d, the same 3:2 shape as 192x128, so the mapping scales both
        // axes by 128 / d and does not stretch the palm.
        double[] bmp_p_bottom_0 = new double[]{bmp_p_top_0[0] - st1 * dr0r1, bmp_p_top_0[1] + dr0r1 * st0};
        double[] bmp_p_bottom_1 = new double[]{bmp_p_top_1[0] - st1 * dr0r1, dr0r1 * st0 + bmp_p_top_1[1]};

        // 组织图片顶点
        float[] th_vs = new float[]{
                (float) (bmp_p_top_0[0]), (float) (bmp_p_top_0[1]),
                (float) (bmp_p_top_1[0]), (float) (bmp_p_top_1[1]),
                (float) (bmp_p_bottom_1[0]), (float) (bmp_p_bottom_1[1]),
                (float) (bmp_p_bottom_0[0]), (float) (bmp_p_bottom_0[1])};
        int h = IMAGEBOUND;
        // The target corners are listed in the same order as th_vs, top-left, top-right,
        // bottom-right, bottom-left, so each source corner lands on its matching output corner.
        int w = (int) (IMAGEBOUND * 1.5f);
        float[] thd = new float[]{
                0, 0,
                w, 0,
                w, h,
                0, h};
        // With four point pairs setPolyToPoly computes a perspective mapping from source pixels to
        // output pixels, so drawBitmap can draw the whole source straight through it.
        mMatrix.setPolyToPoly(th_vs, 0, thd, 0, 4);
        Bitmap tmpBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        // Only the part of the source that falls inside the quad reaches the canvas; parts of the
        // quad beyond the source's edges stay transparent black, which the luminance and Sobel
        // measures read as luma 0.
        canvas.drawBitmap(_itmpPalm, mMatrix, paint);
        return tmpBitmap;

    }

    /**
     * 根据两个手掌关键点，截取128x128的掌心区域
     * */
    public static Bitmap getROI(Context context, Bitmap _itmpPalm, LandmarkProto.NormalizedLandmark _b0, LandmarkProto.NormalizedLandmark _b1, int _width, int _height) {
        // Maps a d by d square whose top edge is the landmark segment itself onto 128x128. Traced
        // with (100,200) and (200,200): d = 100, corners (100,200), (200,200), (200,300) and
        // (100,300), scale 1.28. Unlike getROIEX nothing is added past the landmarks, and the
        // square lies entirely on one side of the line.
        mMatrix = new Matrix();
        float[] bmp_p_0;
        float[] bmp_p_1;
        if (_b0.getX() < _b1.getX()) {
            bmp_p_0 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
            bmp_p_1 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
        }
        else {
            bmp_p_0 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
            bmp_p_1 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
        }
        // 计算两点之间的距离
        double dr0r1 = distance(bmp_p_0, bmp_p_1);
        float co0 = bmp_p_1[0] - bmp_p_0[0]; // x1 - x2
        float co1 = bmp_p_1[1] - bmp_p_0[1]; // y1 - y2
        // 变化率
        double st0 = co0 / dr0r1;
        double st1 = co1 / dr0r1;
        // st0t and st1t equal the deltas co0 and co1 up to rounding, so (-st1t, st0t) is the
        // perpendicular of length d, pointing below the segment when it runs left to right.
        double st0t = st0 * dr0r1;
        double st1t = st1 * dr0r1;
        // tmp and end are the bottom-left and bottom-right corners; th_vs lists them after the two
        // landmarks so its order matches thd.
        double[] bmp_p_tmp = new double[]{bmp_p_0[0] - st1t, bmp_p_0[1] + st0t};
        double[] bmp_p_end = new double[]{bmp_p_1[0] - st1t, bmp_p_1[1] + st0t};
        // 组织图片顶点
        float[] th_vs = new float[]{
                bmp_p_0[0], bmp_p_0[1],
                bmp_p_1[0], bmp_p_1[1],
                (float) (bmp_p_end[0]), (float) (bmp_p_end[1]),
                (float) (bmp_p_tmp[0]), (float) (bmp_p_tmp[1])
        };
        int h = IMAGEBOUND;
        float[] thd = new float[]{
                0, 0,
                h, 0,
                h, h,
                0, h
        };
        mMatrix.setPolyToPoly(th_vs, 0, thd, 0, 4);
        Bitmap tmpBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        canvas.drawBitmap(_itmpPalm, mMatrix, paint);
        return tmpBitmap;

    }

    /**
     * 獲取圖片特征值（有顔色）
     *
     * @param _itmpPalm 圖片
     * @return 返回float型特征值數組
     */
    public static float[] getFeatureRGB(Context context, org.pytorch.Module pytorchModule, Bitmap _itmpPalm) {
        // bitmapToFloat32Tensor scales each channel to 0..1, subtracts the given per-channel mean
        // and divides by the per-channel standard deviation, producing a 1x3xHxW tensor with red,
        // green and blue planes; H and W follow the bitmap, and the module's output is flattened
        // into one float array.
        Log.i(TAG, "xyz:开始获取特征！");
        //把图片按照指定的均值和标准差归一化
        Tensor imgData = TensorImageUtils.bitmapToFloat32Tensor(_itmpPalm, new float[]{0.6004045f, 0.46047258f, 0.41917497f}, new float[]{0.12221428f, 0.13002576f, 0.12304955f});
        // Logs the first normalized value, which is the red channel of the top-left pixel.
        Log.i(TAG, "xyz:开始获取特征！"+imgData.getDataAsFloatArray()[0]);
        Tensor imgResult = pytorchModule.forward(IValue.from(imgData)).toTensor();
        return imgResult.getDataAsFloatArray();
    }

    /**
     * 獲取圖片特征值（灰度）
     *
     * @param _itmpPalm 圖片
     * @return 返回float型特征值數組
     */
    public static float[] getFeature(Context context, org.pytorch.Module pytorchModule, Bitmap _itmpPalm) {
        Log.i(TAG, "xyz:开始获取特征！");
        // After the gray conversion the three tensor planes are identical; mean and std of 0.5 map
        // channel values 0..255 onto -1..1, e.g. 255 gives (1 - 0.5) / 0.5 = 1 and 0 gives -1.
        Bitmap grayBitmap = getGrayBitmap(_itmpPalm);
        //把图片按照指定的均值和标准差归一化
        Tensor imgData = TensorImageUtils.bitmapToFloat32Tensor(grayBitmap, new float[]{0.5f, 0.5f, 0.5f}, new float[]{0.5f, 0.5f, 0.5f});
        Log.i(TAG, "xyz:开始获取特征！"+imgData.getDataAsFloatArray()[0]);
        Tensor imgResult = pytorchModule.forward(IValue.from(imgData)).toTensor();
        return imgResult.getDataAsFloatArray();
    }

    /**
     * Runs the same gray conversion and normalization as getFeature and differs only in its log
     * text; the tensor shape follows the bitmap, e.g. 1x3x128x192 for a 192x128 crop from
     * getROIEX.
     */
    public static float[] getFeatureEX(Context context, org.pytorch.Module pytorchModule, Bitmap _itmpPalm) {
        Log.i(TAG, "xyz:开始获取特征ex！");
        //把图片按照指定的均值和标准差归一化
        Bitmap grayBitmap = getGrayBitmap(_itmpPalm);
        Tensor imgData = TensorImageUtils.bitmapToFloat32Tensor(grayBitmap, new float[]{0.5f, 0.5f, 0.5f}, new float[]{0.5f, 0.5f, 0.5f});
        Log.i(TAG, "xyz:开始获取特征ex！"+imgData.getDataAsFloatArray()[0]);
        Tensor imgResult = pytorchModule.forward(IValue.from(imgData)).toTensor();
        return imgResult.getDataAsFloatArray();
    }

    /**
     * Same per-channel normalization and forward pass as getFeatureRGB, without the log of the
     * first value.
     */
    public static float[] getFeatureEXRGB(Context context, org.pytorch.Module pytorchModule, Bitmap _itmpPalm) {
        Log.i(TAG, "xyz:开始获取特征！");
        //把图片按照指定的均值和标准差归一化
        Tensor imgData = TensorImageUtils.bitmapToFloat32Tensor(_itmpPalm, new float[]{0.6004045f, 0.46047258f, 0.41917497f}, new float[]{0.12221428f, 0.13002576f, 0.12304955f});
        Tensor imgResult = pytorchModule.forward(IValue.from(imgData)).toTensor();
        return imgResult.getDataAsFloatArray();
    }
    /**
     * 图片预检测，返回掌心区域的平均亮度。
     *
     * @param inputBitmap 图片
     */
    public static double precheckBitmapData(Context context, Bitmap inputBitmap, LandmarkProto.NormalizedLandmark _b0, LandmarkProto.NormalizedLandmark _b1, int _width, int _height) {
        // Crops the same 128x128 square as getROI and returns its mean Rec. 709 luma from
        // getBitmapLuminance, in 0..255. Parts of the square outside the input count as 0, so a
        // square running off the frame lowers the score.
        mMatrix = new Matrix();
        float[] bmp_p_0;
        float[] bmp_p_1;
        if (_b0.getX() < _b1.getX()) {
            bmp_p_0 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
            bmp_p_1 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
        }
        else {
            bmp_p_0 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
            bmp_p_1 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
        }
        Log.i(TAG, "xyzdealPalmS bmp_p_0 x : " + bmp_p_0[0] + "   y : "+bmp_p_0[1]);
        Log.i(TAG, "xyzdealPalmS bmp_p_1 x : " + bmp_p_1[0] + "   y : "+bmp_p_1[1]);
        // 计算两点之间的距离
        double dr0r1 = distance(bmp_p_0, bmp_p_1);
        float co0 = bmp_p_1[0] - bmp_p_0[0]; // x1 - x2
        float co1 = bmp_p_1[1] - bmp_p_0[1]; // y1 - y2
        // 变化率
        double st0 = co0 / dr0r1;
        double st1 = co1 / dr0r1;
        double st0t = st0 * dr0r1;
        double st1t = st1 * dr0r1;
        double[] bmp_p_tmp = new double[]{bmp_p_0[0] - st1t, bmp_p_0[1] + st0t};
        double[] bmp_p_end = new double[]{bmp_p_1[0] - st1t, bmp_p_1[1] + st0t};
        // 组织图片顶点
        float[] th_vs = new float[]{
                bmp_p_0[0], bmp_p_0[1],
                bmp_p_1[0], bmp_p_1[1],
                (float) (bmp_p_end[0]), (float) (bmp_p_end[1]),
                (float) (bmp_p_tmp[0]), (float) (bmp_p_tmp[1])
        };
        int h = IMAGEBOUND;
        float[] thd = new float[]{
                0, 0,
                h, 0,
                h, h,
                0, h
        };

        mMatrix.setPolyToPoly(th_vs, 0, thd, 0, 4);
        Bitmap tmpBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        canvas.drawBitmap(inputBitmap, mMatrix, paint);
        double curLuminance = getBitmapLuminance(tmpBitmap);
        Log.i(TAG,"luminance123=" + curLuminance);
        return curLuminance;
    }

    /**
     * Same 128x128 crop as getROI, scored by getBitmapNoise with logging off; the result is the
     * root-mean-square distance of smoothed luma from the crop's mean, so strong contrast raises
     * it as well as grain.
     */
    public static double precheckBitmapNoiseData(Context context, Bitmap inputBitmap, LandmarkProto.NormalizedLandmark _b0, LandmarkProto.NormalizedLandmark _b1, int _width, int _height) {
        mMatrix = new Matrix();
        float[] bmp_p_0;
        float[] bmp_p_1;
        if (_b0.getX() < _b1.getX()) {
            bmp_p_0 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
            bmp_p_1 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
        }
        else {
            bmp_p_0 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
            bmp_p_1 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
        }
        // 计算两点之间的距离
        double dr0r1 = distance(bmp_p_0, bmp_p_1);
        float co0 = bmp_p_1[0] - bmp_p_0[0]; // x1 - x2
        float co1 = bmp_p_1[1] - bmp_p_0[1]; // y1 - y2
        // 变化率
        double st0 = co0 / dr0r1;
        double st1 = co1 / dr0r1;
        double st0t = st0 * dr0r1;
        double st1t = st1 * dr0r1;
        double[] bmp_p_tmp = new double[]{bmp_p_0[0] - st1t, bmp_p_0[1] + st0t};
        double[] bmp_p_end = new double[]{bmp_p_1[0] - st1t, bmp_p_1[1] + st0t};
        // 组织图片顶点
        float[] th_vs = new float[]{
                bmp_p_0[0], bmp_p_0[1],
                bmp_p_1[0], bmp_p_1[1],
                (float) (bmp_p_end[0]), (float) (bmp_p_end[1]),
                (float) (bmp_p_tmp[0]), (float) (bmp_p_tmp[1])
        };
        int h = IMAGEBOUND;
        float[] thd = new float[]{
                0, 0,
                h, 0,
                h, h,
                0, h
        };
        mMatrix.setPolyToPoly(th_vs, 0, thd, 0, 4);
        Bitmap tmpBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        canvas.drawBitmap(inputBitmap, mMatrix, paint);

        return getBitmapNoise(tmpBitmap, false);
    }

    /**
     * Same 128x128 crop as getROI, scored by the mean Sobel gradient magnitude: a flat crop scores
     * 0 and stronger edges score higher.
     */
    public static double precheckBitmapSharpnessData(Context context, Bitmap inputBitmap, LandmarkProto.NormalizedLandmark _b0, LandmarkProto.NormalizedLandmark _b1, int _width, int _height) {
        mMatrix = new Matrix();
        float[] bmp_p_0;
        float[] bmp_p_1;
        if (_b0.getX() < _b1.getX()) {
            bmp_p_0 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
            bmp_p_1 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
        }
        else {
            bmp_p_0 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
            bmp_p_1 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
        }
        // 计算两点之间的距离
        double dr0r1 = distance(bmp_p_0, bmp_p_1);
        float co0 = bmp_p_1[0] - bmp_p_0[0]; // x1 - x2
        float co1 = bmp_p_1[1] - bmp_p_0[1]; // y1 - y2
        // 变化率
        double st0 = co0 / dr0r1;
        double st1 = co1 / dr0r1;
        double st0t = st0 * dr0r1;
        double st1t = st1 * dr0r1;
        double[] bmp_p_tmp = new double[]{bmp_p_0[0] - st1t, bmp_p_0[1] + st0t};
        double[] bmp_p_end = new double[]{bmp_p_1[0] - st1t, bmp_p_1[1] + st0t};
        // 组织图片顶点
        float[] th_vs = new float[]{
                bmp_p_0[0], bmp_p_0[1],
                bmp_p_1[0], bmp_p_1[1],
                (float) (bmp_p_end[0]), (float) (bmp_p_end[1]),
                (float) (bmp_p_tmp[0]), (float) (bmp_p_tmp[1])
        };
        int h = IMAGEBOUND;
        float[] thd = new float[]{
                0, 0,
                h, 0,
                h, h,
                0, h
        };
        mMatrix.setPolyToPoly(th_vs, 0, thd, 0, 4);
        Bitmap tmpBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        canvas.drawBitmap(inputBitmap, mMatrix, paint);

        return calculateSharpness(tmpBitmap, false);
    }

    /**
     * Same 192x128 extended crop as getROIEX, scored with the Sobel measure; the average here runs
     * over 190 x 126 interior pixels instead of 126 x 126.
     */
    public static double precheckBitmapEXSharpnessData(Context context, Bitmap inputBitmap, LandmarkProto.NormalizedLandmark _b0, LandmarkProto.NormalizedLandmark _b1, int _width, int _height) {
        mMatrix = new Matrix();
        float[] bmp_p_0;
        float[] bmp_p_1;
        if (_b0.getX() < _b1.getX()) {
            bmp_p_0 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
            bmp_p_1 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
        }
        else {
            bmp_p_0 = new float[]{_b1.getX() * _width, _b1.getY() * _height};
            bmp_p_1 = new float[]{_b0.getX() * _width, _b0.getY() * _height};
        }
        // 计算两点之间的距离
        double dr0r1 = distance(bmp_p_0, bmp_p_1);
        float co0 = bmp_p_1[0] - bmp_p_0[0]; // x1 - x2
        // 方向单位向量
        double st0 = co0 / dr0r1;
        float co1 = bmp_p_1[1] - bmp_p_0[1]; // y1 - y2
        double st1 = co1 / dr0r1;
        double ext = 0.25 * dr0r1;
        double offset = 1.5 * dr0r1 * 0.3;
        // 沿两点连线方向向两端各延长四分之一
        double[] bmp_p_tmp = new double[]{bmp_p_0[0] - ext * st0, bmp_p_0[1] - ext * st1};
        double[] bmp_p_end = new double[]{bmp_p_1[0] + ext * st0, bmp_p_1[1] + ext * st1};

        // 沿垂直方向平移得到上边，再向下平移一个两点距离得到下边
        double[] bmp_p_top_0 = new double[]{bmp_p_tmp[0] + offset * st1, bmp_p_tmp[1] - offset * st0};
        double[] bmp_p_top_1 = new double[]{bmp_p_end[0] + offset * st1, bmp_p_end[1] - offset * st0};
        double[] bmp_p_bottom_0 = new double[]{bmp_p_top_0[0] - st1 * dr0r1, bmp_p_top_0[1] + dr0r1 * st0};
        double[] bmp_p_bottom_1 = new double[]{bmp_p_top_1[0] - st1 * dr0r1, dr0r1 * st0 + bmp_p_top_1[1]};

        // 组织图片顶点
        float[] th_vs = new float[]{
                (float) (bmp_p_top_0[0]), (float) (bmp_p_top_0[1]),
                (float) (bmp_p_top_1[0]), (float) (bmp_p_top_1[1]),
                (float) (bmp_p_bottom_1[0]), (float) (bmp_p_bottom_1[1]),
                (float) (bmp_p_bottom_0[0]), (float) (bmp_p_bottom_0[1])};
        int h = IMAGEBOUND;
        int w = (int) (IMAGEBOUND * 1.5f);
        float[] thd = new float[]{
                0, 0,
                w, 0,
                w, h,
                0, h};
        mMatrix.setPolyToPoly(th_vs, 0, thd, 0, 4);
        Bitmap tmpBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        canvas.drawBitmap(inputBitmap, mMatrix, paint);
        return calculateSharpness(tmpBitmap, false);

    }


    /**
     * Euclidean distance between two [x, y] pairs, computed in double; e.g. (0,0) and (3,4) give
     * 5. Only the first two elements of each array are read.
     */
    public static double distance(float[] r0, float[] r1) {
        double dx = r1[0] - r0[0];
        double dy = r1[1] - r0[1];
        return Math.sqrt(dx * dx + dy * dy);
    }


    /**
     * 对输入的Bitmap图像应用仿射变换。
     * 仿射变换矩阵的参数决定了变换的方式，包括旋转、缩放、平移等。
     *
     * @param originalBitmap 原始Bitmap图像，即待变换的图像。
     * @param affineMatrix 变换矩阵的参数数组，包含9个元素。
     * @return 经过仿射变换后的Bitmap图像。
     */
    public static Bitmap applyAffineTransform(Bitmap originalBitmap, float[] affineMatrix) {
        // 创建仿射变换矩阵对象
        Matrix matrix = new Matrix();
        // 设置仿射变换矩阵的参数
        matrix.setValues(affineMatrix);
        // 应用仿射变换矩阵，生成变换后的Bitmap图像
        return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, false);
    }

    /**
     * 计算图像的清晰度。
     *
     * @param bitmap   待测量清晰度的图像的位图对象。
     * @param printLog 是否打印第一个像素的调试日志。
     * @return 图像Sobel梯度幅值的平均值，数值越大表示图像越清晰。
     */
    public static double calculateSharpness(Bitmap bitmap, boolean printLog) {
        // sobelBitmapXY reads one pixel per kernel tap with getPixel, so a 128x128 input costs 126
        // * 126 * 9 = 142884 reads.
        return sobelBitmapXY(bitmap, printLog);
    }

    /**
     * Builds a new bitmap of the same size holding Rec. 601 gray (0.299, 0.587, 0.114) in all
     * three channels while keeping alpha; the input is not modified. These weights differ from the
     * Rec. 709 ones in the luminance, noise and Sobel measures, so for colored pixels the gray
     * here and the luma there do not match.
     */
    public static Bitmap getGrayBitmap(Bitmap mBitmap) {
        int bitmapWidth = mBitmap.getWidth();
        int bitmapHeight = mBitmap.getHeight();
        Bitmap bmpReturn = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        for (int h = 0; h < bitmapHeight; h++) {
            for (int w = 0; w < bitmapWidth; w++) {
                int color = mBitmap.getPixel(w, h);
                int red = (color >> 16) & 0x00ff;
                int green = (color >> 8) & 0x0000ff;
                int blue = (color) & 0x000000ff;
                // The mask drops the sign bits that >> copies in when alpha is above 127, leaving
                // 0..255.
                int alpha = (color >> 24) & 0x00ff;
                // The cast truncates: pure red (255,0,0) gives 76.245, stored as 76.
                int gray = (int) (red * 0.299 + green * 0.587 + blue * 0.114);
                bmpReturn.setPixel(w, h, Color.argb(alpha, gray, gray, gray));
            }
        }
        return bmpReturn;
    }

    /**
     * Averages the Sobel gradient magnitude of Rec. 709 luma over interior pixels; the one-pixel
     * border is skipped because its 3x3 window would leave the bitmap. A vertical step from luma 0
     * to 255 gives 255 * (1 + 2 + 1) = 1020 at the pixel on each side of it, and a flat area gives
     * 0.
     */
    public static double sobelBitmapXY(Bitmap bitmap, boolean printLog) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int count = 0;
        int xsobel[][] =
                {{-1, 0, 1},
                        {-2, 0, 2},
                        {-1, 0, 1}};
        int ysobel[][] =
                {{-1, -2, -1},
                        {0, 0, 0},
                        {1, 2, 1}};
        double sobelSum = 0;
        for (int w = 1; w < bitmapWidth - 1; w++) {
            for (int h = 1; h < bitmapHeight - 1; h++) {
                double xall = 0;
                double yall = 0;

                for (int x = -1; x <= 1; x++) {
                    for (int y = -1; y <= 1; y++) {
                        int color = bitmap.getPixel(w + x, h + y);
                        int red = (color >> 16) & 0x00ff;
                        int green = (color >> 8) & 0x0000ff;
                        int blue = (color) & 0x000000ff;
                        double sobelGray = red * 0.2126 + green * 0.7152 + blue * 0.0722;

                        // The kernels are read as kernel[x + 1][y + 1] with x as the column
                        // offset, so xsobel's weights vary with the row offset and ysobel's with
                        // the column offset; the magnitude sqrt(xall * xall + yall * yall) is the
                        // same either way, so the result is the usual Sobel magnitude.
                        xall += xsobel[x + 1][y + 1] * sobelGray;
                        yall += ysobel[x + 1][y + 1] * sobelGray;

                        // Only the first interior pixel, (1,1), is logged: count stays 0 through
                        // all nine of its taps, each logged, and becomes 1 after its totals are
                        // logged.
                        if (count == 0 && printLog) {
                            Log.i(TAG, "dealPalmS bmpSobelGray = " + sobelGray);
                            Log.i(TAG, "dealPalmS bmpSobelGray x = " + xsobel[x + 1][y + 1] * sobelGray);
                            Log.i(TAG, "dealPalmS bmpSobelGray y = " + ysobel[x + 1][y + 1] * sobelGray);
                        }
                    }
                }

                double xyValue = Math.sqrt(xall * xall + yall * yall); // 图像中边的幅度
                if (count == 0 && printLog) {
                    Log.i(TAG, "dealPalmS bmpSobel xall = " + xall);
                    Log.i(TAG, "dealPalmS bmpSobel yall = " + yall);
                    Log.i(TAG, "dealPalmS bmpSobelxyValue = " + xyValue);
                    count += 1;
                }

                sobelSum += xyValue;
            }
        }
        // The divisor is the interior pixel count, e.g. 126 * 126 = 15876 for a 128x128 crop; a
        // width or height of 2 makes it 0, and 0.0 / 0 gives NaN.
        return sobelSum / ((bitmapWidth - 2) * (bitmapHeight - 2));
    }

    /**
     * 通过高斯滤波后的灰度值与平均亮度的偏差计算相机的噪声
     */
    public static double getBitmapNoise(Bitmap bitmap, boolean printLog) {
        //计算灰度平均值
        double avgGrayValue = getBitmapLuminance(bitmap);
        // Returns the root-mean-square deviation of 3x3-smoothed luma from the bitmap's mean luma.
        // The mean covers every pixel, border included, while the smoothed values come only from
        // interior pixels. A bitmap whose left half has luma 0 and right half 200 has a mean of
        // 100, and pixels away from the split smooth to about 0 or 200, so the result is close to
        // 100; a flat bitmap gives about 0.
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // 3*3高斯滤波模板
        double[][] gauss = {{0.057117998600006104, 0.12476000189781189, 0.057117998600006104},
                {0.12476000189781189, 0.27250000834465027, 0.12476000189781189},
                {0.057117998600006104, 0.12476000189781189, 0.057117998600006104}};

        //开始计算偏差
        int count = 0;
        // The nine kernel weights sum to about 1.000012, so smoothing keeps a flat area's level
        // and such an area adds almost nothing to varSum.
        double varSum = 0;
        for (int w = 1; w < bitmapWidth - 1; w++) {
            for (int h = 1; h < bitmapHeight - 1; h++) {
                double gValue = 0;

                for (int x = -1; x <= 1; x++) {
                    for (int y = -1; y <= 1; y++) {
                        int color = bitmap.getPixel(w + x, h + y);
                        int red = (color >> 16) & 0x00ff;
                        int green = (color >> 8) & 0x0000ff;
                        int blue = (color) & 0x000000ff;
                        gValue += (red * 0.2126 + green * 0.7152 + blue * 0.0722) * gauss[x + 1][y + 1];
                    }
                }

                bitmap.getPixel(w, h);
                double varValue = gValue - avgGrayValue;
                varValue = varValue * varValue;
                // As in sobelBitmapXY, only the first interior pixel is logged.
                if (count == 0 && printLog) {
                    Log.i(TAG, "dealPalmS gauss gValue = " + gValue);
                    Log.i(TAG, "dealPalmS gauss varValue = " + varValue);
                    count += 1;
                }
                varSum += varValue;
            }
        }
        // The square root turns the mean squared deviation into luma units (0..255); the divisor
        // and its NaN case are the same as in sobelBitmapXY.
        return Math.sqrt(varSum / ((bitmapWidth - 2) * (bitmapHeight - 2)));
    }

    /**
     * Mean Rec. 709 luma over every pixel, in 0..255; alpha is ignored, so transparent black
     * counts as 0. All-white (255,255,255) gives 255 * (0.2126 + 0.7152 + 0.0722) = 255.
     */
    public static double getBitmapLuminance(Bitmap bitmap){
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int totalPixels = bitmapWidth * bitmapHeight;
        double totalGrayValue = 0;

        for (int y = 0; y < bitmapHeight; y++) {
            for (int x = 0; x < bitmapWidth; x++) {
                int pixel = bitmap.getPixel(x, y);
                totalGrayValue += 0.2126 * Color.red(pixel) +
                        0.7152 * Color.green(pixel) +
                        0.0722 * Color.blue(pixel);
            }
        }

        double avgGrayValue = totalGrayValue / totalPixels;
        // Every summed term is nonnegative, so this guard matters only for a NaN average, which it
        // turns into 0.0.
        avgGrayValue = avgGrayValue > 0.0 ? avgGrayValue : 0.0;
        return avgGrayValue;
    }


    /**
     * 计算传入图像的平均亮度（多线程分段计算）
     *
     * @param bitmap 待计算平均亮度的图像
     * @return 图像的平均亮度值
     */
    public static float calculateAverageBrightness(Bitmap bitmap) {
        // Mean Rec. 601 luma (0.299, 0.587, 0.114) over all pixels, in 0..255, so for colored
        // images it differs from getBitmapLuminance's Rec. 709 value; alpha is ignored. A null
        // bitmap is rejected here with IllegalArgumentException.
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap不能为空");
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int totalPixels = width * height;

        // 创建一个一维数组来存储所有像素的颜色值
        final int[] pixels = new int[totalPixels];
        // getPixels with stride width copies the image row by row, so pixel (x, y) sits at y *
        // width + x, and the slices below are runs of whole and partial rows.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // 计算处理器核心数以配置线程池大小
        final int corePoolSize = Runtime.getRuntime().availableProcessors();
        // 创建线程池
        ExecutorService executor = Executors.newFixedThreadPool(corePoolSize);

        // 分配任务给线程
        final int workPerThread = totalPixels / corePoolSize;
        // Each task sums a contiguous slice of workPerThread pixels, and the last also takes the
        // remainder. For 128x128 = 16384 pixels on 6 cores the slices hold 2730 pixels, with the
        // last running from 13650 to 16384 (2734 pixels). With fewer pixels than cores
        // workPerThread is 0, and the last task does all the work.
        Future<Double>[] futures = new Future[corePoolSize];
        for (int i = 0; i < corePoolSize; i++) {
            final int start = i * workPerThread;
            final int end = (i == corePoolSize - 1) ? totalPixels : start + workPerThread;

            // The tasks only read the pixels array, which is filled before any task is submitted,
            // and each keeps its own running sum.
            futures[i] = executor.submit(new Callable<Double>() {
                @Override
                public Double call() {
                    double localSum = 0;
                    for (int j = start; j < end; j++) {
                        int pixel = pixels[j];
                        localSum += 0.299 * ((pixel >> 16) & 0xFF) // Red
                                + 0.587 * ((pixel >> 8) & 0xFF)  // Green
                                + 0.114 * (pixel & 0xFF);         // Blue
                    }
                    return localSum;
                }
            });
        }

        // 汇总结果
        double totalLuminance = 0;
        // A new pool is created on every call and shut down on both paths; get() waits on the
        // slices in order, and the first failure prints its trace, shuts the pool down and throws
        // a RuntimeException, discarding the remaining partial sums.
        for (int i = 0; i < corePoolSize; i++) {
            try {
                totalLuminance += futures[i].get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                executor.shutdown();
                throw new RuntimeException("亮度计算过程中出现错误");
            }
        }

        // 关闭线程池
        executor.shutdown();

        // 计算平均亮度
        return (float) (totalLuminance / totalPixels);
    }


    /**
     * Counts pixels whose red + green + blue exceeds 762 out of a maximum of 765, so only sums
     * from 763 to 765 count: (255, 255, 253) counts, while (254, 254, 254) does not. Alpha is
     * ignored.
     */
    public static int getBitmapWhite(Bitmap bitmap) {
        //计算白色块值的大小
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int count = 0;
        for (int h = 0; h < bitmapHeight; h++) {
            for (int w = 0; w < bitmapWidth; w++) {
                int tmpPixel = bitmap.getPixel(w, h);
                int red = (tmpPixel >> 16) & 0x00ff;
                int green = (tmpPixel >> 8) & 0x0000ff;
                int blue = (tmpPixel) & 0x000000ff;
                int whiteSum = red + green + blue;
                if (whiteSum > 762) {// 接近纯白的像素
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 裁剪图片，保留中心部分
     *
     * @param bitmap     原图片
     * @param targetSize 裁剪后保留的尺寸
     * @return 裁剪后的图片
     */
    public static Bitmap cropBitmapCenter(Bitmap bitmap, int targetSize) {
        // Integer division rounds the margins down, so an odd surplus leaves the extra pixel on
        // the right or bottom: 201x151 cropped to 128 starts at (36, 11), leaving 37 columns on
        // the right and 12 rows at the bottom. A targetSize larger than either side gives a
        // negative offset, which Bitmap.createBitmap rejects with IllegalArgumentException.
        int left = (bitmap.getWidth() - targetSize) / 2;
        int top = (bitmap.getHeight() - targetSize) / 2;
        return Bitmap.createBitmap(bitmap, left, top, targetSize, targetSize);
    }

    /**
     * Cuts the largest centered square, whose side is the shorter dimension: a 480x640 image gives
     * the square at (0, 80) with side 480. A square input takes the else branch with x = 0 and
     * covers the whole image.
     */
    public static Bitmap cropBitmapCenter(Bitmap bitmap) {
        // 获取原图的宽度和高度
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        if (originalHeight > originalWidth) {
            int x = 0;
            int y = (originalHeight - originalWidth) / 2;
            int width = originalWidth;
            int height = originalWidth;
            return Bitmap.createBitmap(bitmap, x, y, width, height);
        }
        else {
            int x = (originalWidth - originalHeight) / 2;
            int y = 0;
            int width = originalHeight;
            int height = originalHeight;
            return Bitmap.createBitmap(bitmap, x, y, width, height);
        }
    }

    /**
     * 以指定比例放大或缩小Bitmap
     * @param bitmap 需要处理的位图
     * @param ratio 放大或缩小的比例。大于1表示放大，0到1之间表示缩小
     * @return 处理后的位图
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float ratio) {
        // A null input returns null, and a ratio of 0 or less throws. The scale goes through a
        // matrix with filtering on, and createBitmap sizes the result from the mapped bounds, so
        // 0.5 on 1000x800 gives 500x400.
        if (bitmap == null) {
            return null;
        }
        if (ratio <= 0) {
            throw new IllegalArgumentException("缩放系数必须大于0");
        }
        int bitmapW = bitmap.getWidth();
        int bitmapH = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmapW, bitmapH, matrix, true);
    }

    /**
     * Unlike scaleBitmap, the target size is set directly by truncating width * ratio and height *
     * ratio: 0.3 on 101x50 gives 30x15.
     */
    public static Bitmap scaleBitmapSimple(Bitmap bitmap, float ratio){
        if (bitmap == null) {
            return null;
        }
        if (ratio <= 0) {
            throw new IllegalArgumentException("缩放系数必须大于0");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        return Bitmap.createScaledBitmap(bitmap, (int) (width * ratio), (int) (height * ratio), true);
    }

    /**
     * save down bitmap as file
     * @param filename filename to save
     * @param bmp content to save
     */
    public static void saveUploadBitmap(String filename, Bitmap bmp, Context context) {

        // Writes JPEG at quality 100, which keeps no alpha, to the app's files directory under
        // upload/ with the given filename, replacing any file with that name; the directory is
        // created when FileUtils reports it missing.
        Log.d("Save Bitmap", "Ready to save picture");

        //targetPath
        String targetPath = context.getFilesDir() + "/upload/";

        Log.d("Save Bitmap", "Save Path=" + targetPath);

        //create the dir when it is missing
        if (!FileUtils.fileIsExist(targetPath)) {
            Log.d("Save Bitmap", "TargetPath isn't exist");
            new File(targetPath).mkdirs();
        }

        //file name
        File fileImage = new File(targetPath, filename);
        try {
            // If the stream cannot be opened, the error is only printed.
            FileOutputStream out = new FileOutputStream(fileImage);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Log.d("Save Bitmap", "The picture is save to your phone!");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same directory and steps as saveUploadBitmap, but it encodes PNG, which is lossless and
     * keeps alpha, so the quality value of 100 has no effect; the filename is used as given.
     */
    public static void saveCropBitmap(String filename, Bitmap bmp, Context context) {

        Log.d("Save Bitmap", "Ready to save picture");

        //targetPath
        String targetPath = context.getFilesDir() + "/upload/";

        Log.d("Save Bitmap", "Save Path=" + targetPath);

        //create the dir when it is missing
        if (!FileUtils.fileIsExist(targetPath)) {
            Log.d("Save Bitmap", "TargetPath isn't exist");
            new File(targetPath).mkdirs();
        }

        //file name
        File fileImage = new File(targetPath, filename);
        try {
            FileOutputStream out = new FileOutputStream(fileImage);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            Log.d("Save Bitmap", "The picture is save to your phone!");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotates about the origin without filtering, and createBitmap shifts the result to start at
     * (0, 0), so a 90 degree turn of 640x480 gives 480x640. When a new bitmap comes back, the
     * input is recycled and the caller must not use picBitmap afterwards; the float-first overload
     * below leaves its input alone.
     */
    public static Bitmap rotateBitmap(Bitmap picBitmap, float degree) {
        if (picBitmap == null) return null;

        int picBitmapWidth = picBitmap.getWidth();
        int picBitmapHeight = picBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        Bitmap rotateBitmap = Bitmap.createBitmap(picBitmap, 0, 0, picBitmapWidth, picBitmapHeight, matrix, false);
        if (rotateBitmap.equals(picBitmap)) { // 旋转角度为360的情况下，经过Bitmap.createBitmap方法后，返回的图片将是picBitmap自身的一个重复引用，并没有重新生成Bitmap
            return rotateBitmap;
        }
        picBitmap.recycle();
        return rotateBitmap;
    }

    /**
     * Inserts a MediaStore image entry under Pictures/IdentifyPictures/ and writes PNG into it
     * through the ContentResolver. If insert returns null nothing is written, and an IOException
     * during the write is caught and ignored, so the caller gets no result either way.
     */
    public static void savePassBitmap(String filename, Bitmap bmp, Context context) {

        Log.d("Save Bitmap", "Ready to save picture");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        String path = String.format("%s/IdentifyPictures/", Environment.DIRECTORY_PICTURES);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, path);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try {
                OutputStream outputStream = resolver.openOutputStream(uri);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Same MediaStore insert and PNG write as savePassBitmap, into Pictures/RegistPictures/
     * instead.
     */
    public static void saveRegistBitmap(String filename, Bitmap bmp, Context context) {

        Log.d("Save Bitmap", "Ready to save picture");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        String path = String.format("%s/RegistPictures/", Environment.DIRECTORY_PICTURES);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, path);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try {
                OutputStream outputStream = resolver.openOutputStream(uri);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * NV21 stores w * h luma bytes followed by interleaved V,U pairs, one pair per 2x2 block, so
     * vstart 0 and ustart 1 take V from the first byte of each pair and U from the second; the
     * array needs at least w * h * 3 / 2 bytes.
     */
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height){
        return spToBitmap(nv21, width, height, 1, 0);
    }

    // 半平面YUV（NV21为VU交错）转换为像素数组
    private static Bitmap spToBitmap(byte[] dat, int w, int h, int ustart, int vstart){
        // uvp starts at the first chroma byte, right after the w * h luma plane, and steps through
        // the chroma rows while yp steps through every pixel.
        int uvp = w * h;
        int[] pix = new int[uvp];
        int yp = 0;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Luma is video range: 16 is black and 235 white.
                int y = Math.max(0, (0xff & dat[yp]) - 16);
                // Chroma is centered on 128, so u and v range from -128 to 127.
                int u = (0xff & dat[uvp + ustart]) - 128;
                int v = (0xff & dat[uvp + vstart]) - 128;

                // The factors are in units of 1/1024: 1192 / 1024 is about 1.164, which stretches
                // the 219 luma steps from 16 to 235 to about 255.
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // 262143 is 2^18 - 1, so after clamping bits 10 to 17 hold at most 255 and no
                // channel spills into its neighbour after the shift.
                final int max = 262143;
                r = (r < 0) ? 0 : ((r > max) ? max : r);
                g = (g < 0) ? 0 : ((g > max) ? max : g);
                b = (b < 0) ? 0 : ((b > max) ? max : b);

                // Each channel value sits in units of 1/1024, so bits 10 to 17 hold the 8-bit
                // result: red moves up 6 to bits 16 to 23, green down 2 to bits 8 to 15, blue down
                // 10 to bits 0 to 7, and alpha is opaque. For example, a luma byte of 128 with
                // u=v=0 gives 133504 per channel, which is 130 after the shift.
                pix[yp] = 0xff000000 | ((r << 6) & 0xff0000) |
                        ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
                // 每两个像素共用一组UV
                if ((yp & 1) == 1) {
                    uvp += 2;
                }
                yp++;
            }
            // 每两行共用一行UV
            if ((j & 1) == 0) {
                // With w = 4 and h = 4, uvp starts at 16. Row 0 reads chroma at 16 for pixels 0
                // and 1 and at 18 for pixels 2 and 3, ending at 20, and the rewind after even row
                // 0 returns it to 16, so row 1 reuses those pairs. After odd row 1 it stays at 20
                // for row 2. The pairing follows yp's parity, which matches the column's only when
                // w is even.
                uvp = uvp - w;
            }
        }
        // Get bitmap
        return Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Decodes compressed bytes in two passes: a bounds-only pass fills outWidth and outHeight,
     * computeSampleSize picks a power-of-two or multiple-of-8 subsample, and the real pass decodes
     * at that size before rotateBitmap(float, Bitmap) turns it. For 4000x3000, lowerBound is
     * ceil(sqrt(12000000 / 1048576)) = 4, and upperBound min(2, 1) = 1 is smaller, so 4 is used
     * and the decode is 1000x750.
     */
    public static Bitmap createBitmap(byte[] imageContent, float rotation, int outWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmp = null;
        Bitmap bmpFinal;
        try {
            int maxWidth = 2000;
            int maxHeight = 2000;

            // outSize is the minimum side length passed to computeInitialSampleSize, and ioSize is
            // its pixel cap.
            int outSize = Math.min(maxWidth, maxHeight);
            int ioSize = 1024 * 1024; // 最大像素数

            // With inJustDecodeBounds set, decodeByteArray returns null and only fills outWidth
            // and outHeight, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(imageContent, 0, imageContent.length, options);
            int sampleSize = computeSampleSize(options, outSize, ioSize);

            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;

            // decodeByteArray returns null for bytes it cannot decode; with rotation 0 that null
            // is returned unchanged.
            bmp = BitmapFactory.decodeByteArray(imageContent, 0, imageContent.length, options);
            bmpFinal = rotateBitmap(rotation, bmp);
        } catch (OutOfMemoryError ooe) {
            ooe.printStackTrace();
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            // failedSize is the sample size set for the attempt that ran out of memory.
            int failedSize = options.inSampleSize;

            options.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(imageContent, 0, imageContent.length, options);
            // The retry drops the side limit and caps pixels at a quarter of the count this bounds
            // pass reports, which gives an initial size of 2, and samples at least twice as
            // coarsely as the failed decode. If the retry also runs out of memory, the error
            // propagates.
            int sampleSize = computeSampleSize(options, -1,
                    options.outWidth * options.outHeight / 4);

            options.inSampleSize = Math.max(sampleSize, failedSize * 2);
            options.inJustDecodeBounds = false;

            bmp = BitmapFactory.decodeByteArray(imageContent, 0, imageContent.length, options);

            bmpFinal = rotateBitmap(rotation, bmp);
        }
        // 旋转后生成了新图时回收原图
        if (bmpFinal != bmp && bmp != null) {
            // In the retry path bmp holds the second decode, so the bitmap recycled in the catch
            // is not touched again here.
            bmp.recycle();
        }
        return bmpFinal;
    }

    /**
     * Returns the same object when rotation is exactly 0; otherwise it returns a new filtered,
     * rotated copy. It never recycles its input, leaving that to the caller, as createBitmap does.
     */
    public static Bitmap rotateBitmap(float rotation, Bitmap bmp){
        Matrix matrix = new Matrix();
        if (rotation != 0f) {
            matrix.setRotate(rotation);
            Bitmap bmpRet = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                    bmp.getHeight(), matrix, true);
            return bmpRet;
        }
        return bmp;
    }

    /**
     * 将初始采样率取整为2的幂（不超过8时）或8的倍数。
     */
    public static int computeSampleSize(BitmapFactory.Options options,int outWidth, int outHeight) {
        // Traced: an initial size of 1 stays 1, 3 becomes 4, 5 becomes 8, 9 becomes 16 and 17
        // becomes 24; the result is never below 1, even when the initial size is 0.
        int mInitialSize = computeInitialSampleSize(options, outWidth, outHeight);

        int roundedSize;
        if (mInitialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < mInitialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (mInitialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * 根据最小边长（outWidth）和最大像素数（outHeight）计算初始采样率，-1表示不限制。
     */
    public static int computeInitialSampleSize(BitmapFactory.Options options, int outWidth,
                                               int outHeight) {
        // lowerBound is the smallest factor that keeps the decoded pixel count within outHeight,
        // and upperBound is the largest that keeps both sides at least outWidth. For the retry's
        // cap of a quarter of the pixels, 4000x3000 gives ceil(sqrt(4)) = 2. For 4001x3001 the cap
        // truncates to 3001750, the ratio is slightly above 4 and the result is 3, which
        // computeSampleSize rounds to 4.
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (outHeight == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / outHeight));

        int upperBound = (outWidth == -1) ? 128 : (int) Math
                .min(Math.floor(w / outWidth), Math.floor(h / outWidth));

        // When no factor meets both limits, the pixel cap wins and lowerBound is returned, even
        // though it leaves a side shorter than outWidth.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // With both limits at -1 the result is 1, with only the side limit at -1 it is lowerBound,
        // and otherwise it is upperBound, the coarsest sampling that still keeps both sides at
        // least outWidth.
        if ((outHeight == -1) && (outWidth == -1)) {
            return 1;
        } else if (outWidth == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * bitmap转base64
     * */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Encodes the bitmap as lossless PNG in memory and returns it as Base64 with NO_WRAP, so
        // the string contains no line breaks.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bmpBytes = bos.toByteArray();
        if (bmpBytes == null) {
            return null;
        }
        return Base64.encodeToString(bmpBytes, Base64.NO_WRAP);
    }

    /**
     * base64转图片
     * */
    public static Bitmap base64ToBitmap(String base64Data) {
        // DEFAULT decoding accepts input with or without line breaks, so strings from
        // bitmapToBase64 decode as well. Malformed Base64 throws IllegalArgumentException, and
        // bytes that are not an image make decodeByteArray return null.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
