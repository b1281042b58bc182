/*
 * Opens one Android camera through Camera2, streams it to a preview surface and a YUV ImageReader,
 * and drives exposure with its own software loop unless the device is flagged for the camera's
 * auto exposure. Callers pass the TextureView and its SurfaceTexture to setSurfaceTexture before
 * startCamera. startCamera picks the camera, output size and exposure limits, then opens the
 * device. The open callback creates the session, whose configured callback builds one manual
 * request and starts it repeating through toManualExposure. The caller then feeds each frame's
 * luma to checkAdjustManualExposure, which computes a new ISO and exposure time and sends them as
 * a new repeating request; callbacks run on the background HandlerThread and share m_exposure and
 * the frame-skip counter with the caller's thread.
 */
package com.miverix.palm;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Camera2Proxy
{

    /**
     * Starts a dedicated HandlerThread whose looper serves the device, session, capture and image
     * callbacks registered in this class; it keeps running until release or stopBackgroundThread
     * joins it.
     */
    public Camera2Proxy(Activity activity)
    {
        this.activity = activity;
        backgroundThread = new HandlerThread("Camera2BackgroundThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private static final String TAG = "Camera2Proxy";
    /**
     * Set true as soon as openCamera has been requested, before the device has actually opened,
     * and cleared only if creating the capture session throws.
     */
    public boolean camera2proxyOk = false;
    /**
     * Set by checkNeedAWBGain from the manufacturer and model; when true, toManualExposure writes
     * gains into the request as color correction gains.
     */
    boolean needAWBGain = false;
    /**
     * Set by checkNeedAWBGain for one model; when true, toManualExposure leaves exposure to the
     * camera and the computed ISO and time are only logged.
     */
    boolean needAE = false;
    RggbChannelVector gains;
    /**
     * Holds -1, 0 or 1 as chosen by adjustManualExposure at the ends of the exposure range;
     * toManualExposure writes it into the request as the AE compensation value.
     */
    public int aeCompensation = 0;//ae补偿
    protected final String LOGTAG = "gyfCamera2Check";
    private Activity activity;
    private String cameraId;
    private CameraCharacteristics cameraCharacteristics = null;
    private int sensorOrientation; // 相机传感器方向
    private CameraDevice cameraDevice; // 连接至 Camera
    private CameraCaptureSession cameraCaptureSession;// 连接至 CameraDevice
    private CaptureRequest.Builder captureRequestBuilder;// 连接至 CameraDevice
    private CaptureResult captureResult = null;
    private SurfaceTexture surfaceTexture; // 显示预览
    private Surface previewSurface;//预览
    private ImageReader imageReader; // 捕获数据
    private HandlerThread backgroundThread = null; // 后台线程处理回调
    /**
     * The constructor body runs after field initializers, so this handler is replaced there by one
     * bound to the background thread.
     */
    private Handler backgroundHandler = new Handler();
    private TextureView textureView;
    private boolean front;// 是否为前置摄像头
    /**
     * Chosen in startCamera and used for both the SurfaceTexture buffer and the ImageReader, so
     * preview and captured frames share one size.
     */
    private Size bestSize = null;// best preview size
    /**
     * Defaults until startCamera reads the sensor's sensitivity range; TargetExposure's
     * no-argument constructor takes its ISO from minISO.
     */
    private int minISO = 50, maxISO = 3000, nowISO = 100;

    public int getMinISO()
    {
        return minISO;
    }

    public int getMaxISO()
    {
        return maxISO;
    }

    public int getNowISO()
    {
        return nowISO;
    }

    /**
     * curr_luma is the latest luma reported by the caller; target_luma is what the exposure loop
     * aims for, kept within 90..140 by calibrationTargetLuma.
     */
    private int curr_luma = 0, target_luma = 125;

    public void setCurrLuma(int curr_luma)
    {
        this.curr_luma = curr_luma;
    }

    /**
     * Empty until startCamera picks a camera, and cleared again by onPause.
     */
    public String getCameraId()
    {
        return cameraId;
    }


    /**
     * Shifts the target by the luma drift since a first reading and clamps it to 90..140; a zero
     * first reading resets it to 125. For example target 125, current 130 and first 110 give 125 +
     * 20 = 145, clamped to 140. The result depends on curr_luma, so the current reading must
     * already have been stored through setCurrLuma or checkAdjustManualExposure.
     */
    public void calibrationTargetLuma(int first_curr_luma)
    {
        if (first_curr_luma == 0)
        {
            target_luma = 125;
            return;
        }
        target_luma = target_luma + (curr_luma - first_curr_luma);

        if (target_luma > 140)
        {
            target_luma = 140;
        }

        if (target_luma < 90)
        {
            target_luma = 90;
        }
    }

    public int getTargetLuma()
    {
        return target_luma;
    }

    /**
     * The device's AE compensation range, read in startCamera; both stay zero before that, so
     * changeExposureCompensation then clamps every value to 0.
     */
    private int minCompensation = 0, maxCompensation = 0;// 范围

    /**
     * An ISO and exposure-time pair, with the time in nanoseconds as Camera2 expects; it is an
     * inner class so the no-argument constructor can read the outer minISO.
     */
    public class TargetExposure
    {
        public TargetExposure(float iso, float itime)
        {
            this.iso = iso;
            this.itime = itime;
        }

        /**
         * Starts at the lowest known ISO with a 20 ms exposure; AE_Init installs this as the first
         * current exposure.
         */
        public TargetExposure()
        {
            iso = getMinISO();
            setItimeMs(20);
        }

        public void setItimeMs(float f)
        {// 毫秒x10^6
            // Converts milliseconds to nanoseconds, e.g. 20 ms becomes 20,000,000 ns.
            itime = (f * 1000 * 1000);
        }

        public void setISO(int Iso)
        {
            iso = Iso;
        }

        public float exposure()
        {// 曝光量
            // Total exposure as ISO times nanoseconds, e.g. ISO 100 at 20 ms gives 2e9;
            // calculateExposureItime scales this number by the luma ratio and splits it back into
            // ISO and time.
            return iso * itime;
        }

        @Override
        public String toString()
        {
            // Prints ISO with no decimals and the time in milliseconds with two, e.g. "(100 ,
            // 20.00ms) "; adjustManualExposure compares these strings to decide whether the
            // exposure changed.
            return String.format("(%-4.0f , %-4.2fms) ", iso, itime / 1000.0 / 1000.0);
        }

        public float iso;                    // ISO 
        public float itime;                // 曝光时间，单位为纳秒
    }

    /**
     * m_exposure is the exposure the loop believes is applied, and the capture callback also
     * overwrites it with what the sensor reports; the min and max pair bound every value
     * calculateExposureItime returns.
     */
    private TargetExposure m_exposure = null;//当前曝光
    private TargetExposure m_min_exposure = null;//最小曝光值
    private TargetExposure m_max_exposure = null;//最大曝光值
    /**
     * Needs cameraCharacteristics, so it runs in startCamera after they are read and before the
     * device opens. The minimum pairs the sensor's lowest ISO with its shortest exposure; the
     * maximum pairs the highest ISO with a 20 ms cap. An ISO ceiling above 1600 is cut to 60
     * percent, e.g. 3200 becomes 1920.
     */
    public void AE_Init()
    {

        // 获取相机支持的曝光时间范围
        Range<Long> exposureRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        // 获取相机支持的ISO感光度范围
        Range<Integer> isoRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

        // The sensor's lower time bound is already in nanoseconds, so it goes straight into the
        // constructor rather than through setItimeMs.
        m_min_exposure = new TargetExposure(isoRange.getLower(), exposureRange.getLower());

        m_max_exposure = new TargetExposure(isoRange.getUpper(), exposureRange.getUpper());
        m_max_exposure.setItimeMs(20);
        m_exposure = new TargetExposure();//默认这个

        //ISO 上限高于1600时取其60%
        if (m_max_exposure.iso > 1600)
        {
            m_max_exposure.setISO((int)(isoRange.getUpper() * 0.6f));
        }

        Log.i(LOGTAG, "曝光时间范围:" + exposureRange.toString() + " ISO范围:" + isoRange.toString());
        Log.i(LOGTAG, "AE Info Cur:" + m_exposure.toString() + " Min:" + m_min_exposure.toString() + " Max:" + m_max_exposure.toString());

    }

    public String getAeCurrExp()
    {
        return m_exposure.toString();
    }

    public String getAeDebugInfo()
    {
        // Bounds, current exposure, then current luma and target, joined into one log string.
        return "Min:" + m_min_exposure.toString() + " Max:" + m_max_exposure.toString() + " =>" + m_exposure.toString() + "luma:" + curr_luma + "=>" + getTargetLuma();
    }

    // 优先以最小ISO修改曝光时间, 如果无法达到目标亮度, 再修改ISO
    public TargetExposure calculateExposureItime(int luma, int curr_luma, TargetExposure curr, TargetExposure min, TargetExposure max)
    {

        // Scales the current ISO-time product by target over current luma; a non-positive luma
        // counts as 1 so the division always has a divisor. Example: ISO 100 at 20 ms (2e9) with
        // luma 100 and target 125 gives 2.5e9.
        float need_exposure = curr.exposure() * ((float)luma / (curr_luma <= 0 ? 1 : curr_luma));
        // Exposure time needed at the lowest ISO, in nanoseconds. With 2.5e9 and a minimum ISO of
        // 50 this is 50,000,000 ns, i.e. 50 ms.
        long v1 = Math.round(need_exposure / (min.iso));
        // The time fits the allowed range, so only the shutter changes and ISO stays at its floor.
        if (v1 >= min.itime && v1 <= max.itime)
        {
            return new TargetExposure(min.iso, v1);
        }
        else if (v1 < min.itime)
        {
            // Even the shortest time at the lowest ISO is too bright, so ISO is solved for the
            // shortest time and pinned to the minimum pair when it falls below the floor. Example:
            // need 2e6 with a 100,000 ns minimum gives ISO 20, below 50, so the result is (50, 0.1
            // ms).
            float iso = need_exposure / min.itime;
            if (iso < min.iso)
            {
                return new TargetExposure(min.iso, min.itime);
            }
            else
            {
                if (iso > max.iso)
                {
                    iso = max.iso;
                }
            }
            return new TargetExposure(iso, min.itime);

        }
        else if (v1 > max.itime)
        {
            // The time is capped, so ISO makes up the rest. Continuing the earlier example, 2.5e9
            // over a 20 ms cap needs ISO 125, within range, so the result is (125, 20 ms).
            float itime = max.itime;
            float iso = need_exposure / max.itime;
            if (iso > max.iso)
            {
                //ISO 已到上限，需要调整时间
                iso = max.iso;
                // ISO is capped too, so the time is recomputed at the highest ISO and clamped to
                // the time bounds; the frame can then stay darker than the target.
                itime = Math.round(need_exposure / iso);
                if (itime > max.itime)
                {
                    itime = max.itime;
                }
                else if (itime < min.itime)
                {
                    itime = min.itime;
                }
            }
            else
            {
                if (iso < min.iso)
                {
                    iso = min.iso;
                }
            }
            return new TargetExposure(iso, itime);
        }

        return new TargetExposure(min.iso, min.itime);
    }


    /// <summary>
    ///根据当前亮度，调整ISO和快门时间
    /// </summary>
    /// <returns>是否调整了曝光</returns>
    public boolean adjustManualExposure()
    {
        // Works from curr_exp, a snapshot of m_exposure. When exposure is saturated it first
        // widens or narrows the time cap and sets aeCompensation, then solves for the new
        // exposure.
        TargetExposure curr_exp = m_exposure;
        int ref_luma = curr_luma;
        // At the ISO ceiling the time cap rises to 50 ms so dark scenes get longer exposures;
        // below it the cap returns to 20 ms. The max exposure object is shared, so this change
        // also limits later calls.
        if (curr_exp.iso >= m_max_exposure.iso)
        {
            m_max_exposure.setItimeMs(50);
            if (curr_exp.itime >= m_max_exposure.itime)
            {
                // With ISO and time both at their caps, luma more than 30 below target asks for +1
                // compensation and luma more than 40 above clears it; between the two the previous
                // value stays.
                if (ref_luma < (getTargetLuma() - 30))
                {
                    aeCompensation = 1;
                }
                else if (ref_luma > (getTargetLuma() + 40))
                {
                    aeCompensation = 0;
                }
            }
        }
        else
        {
            m_max_exposure.setItimeMs(20);
            // Mirror case at the bright end: at minimum ISO and shortest time, luma more than 40
            // above target sets -1 and luma more than 30 below clears it.
            if (curr_exp.iso == m_min_exposure.iso && curr_exp.itime <= m_min_exposure.itime)
            {
                if (ref_luma > (getTargetLuma() + 40))
                {
                    aeCompensation = -1;
                }
                else if (ref_luma < (getTargetLuma() - 30))
                {
                    aeCompensation = 0;
                }
            }
        }

        // The computed exposure becomes current whether or not it differs; the string comparison
        // below then decides whether the camera needs a new request.
        TargetExposure exp = calculateExposureItime(getTargetLuma(), ref_luma, curr_exp, m_min_exposure, m_max_exposure);//返回结果倾向于修改快门时间
        m_exposure = exp;

        // Comparing the formatted strings means a change smaller than one ISO step or 0.01 ms
        // counts as converged, so no request is resent for rounding noise.
        if (curr_exp.toString().equals(exp.toString()) == false)
        {
            // The new values are sent with abort true, so in-flight captures are discarded before
            // the new repeating request starts.
            Log.i(LOGTAG, "Exposure Luma set:" + String.format("%-3d -> %-3d", curr_luma, getTargetLuma()) + ", AE: " + curr_exp.toString() + " => " + exp.toString());
            //这里要abort，立即生效
            toManualExposure((long)exp.itime, (int)exp.iso, desiredFocusDistance, true);

            return true;//不收敛，仍然需要继续尝试
        }
        return false;//自动曝光已收敛
    }

    /**
     * Frames still to ignore after an exposure change; it is also read by the capture callback on
     * the background thread.
     */
    private int wait_exposure_skip_fram_cnt = 0;
    /**
     根据当前亮度检查是否需要调整曝光
     */
    public boolean checkAdjustManualExposure(int curr_luma)
    {
        // A zero luma returns true without being stored.
        if (curr_luma == 0)
        {
            return true;
        }
        setCurrLuma(curr_luma);

        // Within 25 of the target the exposure counts as settled: the skip counter is cleared and
        // true is returned. The log line marks convergence reached while frames were still being
        // skipped.
        if (Math.abs(curr_luma - getTargetLuma()) < 25)
        {
            if (wait_exposure_skip_fram_cnt > 0)
            {
                Log.i(LOGTAG, "++++++++++++++++++++++++++++++++++++++");
            }
            wait_exposure_skip_fram_cnt = 0;
            return true;
        }

        // While frames are being skipped, each call uses up one frame and returns false without
        // adjusting.
        if (wait_exposure_skip_fram_cnt > 0)
        {

            wait_exposure_skip_fram_cnt--;
            return false;
        }

        // A second band, centred 10 below the target, also returns true without adjusting. With
        // target 125 the first test passes 101 to 149 and this one 90 to 140, so luma 90 to 149
        // returns true, while 89 or 150 triggers an adjustment.
        if (Math.abs(curr_luma - (getTargetLuma() - 10)) > 25)
        {
            if (adjustManualExposure())
            {
                wait_exposure_skip_fram_cnt = 8;//调整过曝光，至少等待8帧
            }

            // Returns false even when adjustManualExposure found nothing to change; no skip frames
            // are set in that case.
            return false;
        }
        return true;
    }


    /**
     * Runs on the background thread once the preview and reader surfaces are configured into a
     * session.
     */
    private CameraCaptureSession.StateCallback captureSessionStateCallback = new CameraCaptureSession.StateCallback()
    {

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession)
        {
            try
            {
                Log.e("setCameraExposureAndISO", "  初始化");
                // The session must be stored before the request is built, because
                // getCaptureRequestBuilder ends in toManualExposure, which stops repeating and
                // starts the repeating request on this session.
                Camera2Proxy.this.cameraCaptureSession = cameraCaptureSession;

                captureRequestBuilder = getCaptureRequestBuilder();

                CaptureRequest captureRequest = captureRequestBuilder.build();

                // Issues one extra single capture of the same request on top of the repeating one
                // already started.
                cameraCaptureSession.capture(captureRequest, captureCallback, backgroundHandler);

            }
            catch (CameraAccessException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession)
        {
            Log.e(TAG, "onConfigureFailed: ====> Capture session configuration failed");
        }
    };

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
    {

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
        {
            super.onCaptureStarted(session, request, timestamp, frameNumber);

        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult)
        {
            super.onCaptureProgressed(session, request, partialResult);

            // Only stored; each partial result replaces the previous one.
            captureResult = partialResult;

        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {

            super.onCaptureCompleted(session, request, result);

            // Reads what the sensor actually used for this frame, rather than what was requested.
            Object focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
            int iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            long itime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            TargetExposure currIso = new TargetExposure(iso, itime);
            Log.d(LOGTAG, "Exposure Luma get:" + String.format("%-3d -> %-3d", curr_luma, getTargetLuma()) + ", AE: " + m_exposure.toString() + " => " + currIso.toString() + " f:" + String.format("%.2f", focusDistance) + " ev:" + aeCompensation);

            // While the skip counter is positive, the computed target stays in m_exposure. Once
            // the counter reaches zero, the next adjustment starts from the reported values, which
            // can differ from the request, for example when needAE hands exposure to the camera.
            if (wait_exposure_skip_fram_cnt <= 0)
            {
                m_exposure = currIso;
            }

        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
        {
            super.onCaptureFailed(session, request, failure);
        }
    };

    private ImageView imvProcess;

    private float viewScaleX;
    private float viewScaleY;

    private ImageReader.OnImageAvailableListener imageAvailableListener;

    /**
     * Builds the one request used for the whole session, stores it in captureRequestBuilder and
     * returns it; later exposure changes modify this same builder. It needs cameraDevice,
     * previewSurface, imageReader and m_exposure, and it is called only from the session
     * configured callback.
     */
    private CaptureRequest.Builder getCaptureRequestBuilder()
    {
        try
        {
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            Rect sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Log.i(LOGTAG, "sensorSize left top right bottom: " + Integer.toString(sensorSize.left) + " " + Integer.toString(sensorSize.top) + " " + Integer.toString(sensorSize.right) + " " + Integer.toString(sensorSize.bottom));

            // The AF region is the middle 40 percent of the active array on each axis; for a
            // 4000x3000 array that is left 1200, top 900, right 2800, bottom 2100.
            int left0 = (int)(sensorSize.width() * 0.30);
            int top0 = (int)(sensorSize.height() * 0.30);
            int right0 = (int)(sensorSize.width() * 0.70);
            int bottom0 = (int)(sensorSize.height() * 0.70);

            Log.i(LOGTAG, "left top right bottom: " + Integer.toString(left0) + " " + Integer.toString(top0) + " " + Integer.toString(right0) + " " + Integer.toString(bottom0));

            sensorSize.left = left0;
            sensorSize.right = right0;
            sensorSize.top = top0;
            sensorSize.bottom = bottom0;

            MeteringRectangle meteringRectangle = new MeteringRectangle(sensorSize, 1000);

            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] {meteringRectangle});

            // Noise reduction is turned off only when CheckCrmeraSupportFunction found the off
            // mode in the camera's list.
            if (supportsNoiseReduction && noiseReductionCanBeDisabled)
            {
                Log.i(LOGTAG, "NOISE_REDUCTION_MODE: 0");//关闭降噪
                captureRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
            }

            if (supportsManualFocus)
            {
                // Focus is set to a third of the closest focus distance, both in diopters, so a
                // 10-diopter minimum gives 3.33, a point farther away than the closest. The clamp
                // keeps the value between 0 and that minimum.
                desiredFocusDistance = minFocusDistance / 3.0f;
                desiredFocusDistance = Math.max(0, Math.min(desiredFocusDistance, minFocusDistance)); // 确保值在有效范围内

                Log.i(LOGTAG, "LENS_FOCUS_DISTANCE: " + desiredFocusDistance);
                captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, desiredFocusDistance);
            }
            else if (supportsAutoFocus)
            {
                Log.i(LOGTAG, "CONTROL_AF_MODE: [CONTROL_AF_MODE_CONTINUOUS_PICTURE]=" + CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }

            // These settings override the AF choice above, and toManualExposure, called last, sets
            // the control and AF modes again, so its values are the ones the session runs with.
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF);

            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

            // Both targets are also the surfaces passed to createCaptureSession, so each frame
            // goes to the preview and to the ImageReader.
            captureRequestBuilder.addTarget(previewSurface);

            captureRequestBuilder.addTarget(imageReader.getSurface());

            Log.i(LOGTAG, "gyfinitcam itime: " + String.valueOf((long)m_exposure.itime) + " iso:" + String.valueOf((int)m_exposure.iso));
            // Abort is false here because nothing is in flight yet, so stopRepeating is used
            // before the first repeating request starts.
            toManualExposure((long)m_exposure.itime, (int)m_exposure.iso, desiredFocusDistance, false);

        }
        catch (CameraAccessException e)
        {
            throw new RuntimeException(e);
        }

        Log.i(LOGTAG, "captureRequestBuilder: " + captureRequestBuilder);
        return captureRequestBuilder;
    }
    /**
     * Sets flags by case-insensitive substring match on the manufacturer and model, and sets them
     * only to true. For models outside the list, gains keep the 5500 K preset that startCamera
     * assigns before calling this.
     */
    private void checkNeedAWBGain()
    {
        String manufacturer = Build.MANUFACTURER.toLowerCase(); // 获取制造商信息  
        String model = Build.MODEL.toLowerCase();               // 获取设备型号  

        // 对特定型号使用自动曝光
        if (model.contains("sm-a25"))
        {
            needAE = true;
        }

        // 这些机型需要 AWB 增益
        if (manufacturer.contains("samsung") ||
            model.contains("pixel") ||
            model.contains("poco") ||
            model.contains("v2426"))
        {
            needAWBGain = true;
            if (model.contains("sm-s9") ||
                model.contains("sm-a5") ||
                model.contains("sm-a25") ||
                model.contains("sm-f7"))
            {
                // 这些机型使用 6500K 的增益
                gains = calculateWBGains(6500);
            }
            else
            {
                // 其余机型使用统一的预设
                gains = calculateWBGains(5500);
            }
        }

    }
    /**
     * Maps a color temperature to one of three fixed RGGB gain sets, with green at 1 in both green
     * channels: below 4000 K red 1.7 and blue 1.3, up to 6000 K both 1.5, above that red 1.3 and
     * blue 1.7. So 5500 gives 1.5/1.5 and 6500 gives 1.3/1.7.
     */
    private RggbChannelVector calculateWBGains(int colorTemperature)
    {
        float greenGain = 1.0f;
        float redGain, blueGain;

        if (colorTemperature < 4000)
        {
            redGain = 1.7f;
            blueGain = 1.3f;
        }
        else if (colorTemperature <= 6000)
        {
            redGain = 1.5f;
            blueGain = 1.5f;
        }
        else
        {
            redGain = 1.3f;
            blueGain = 1.7f;
        }

        return new RggbChannelVector(redGain, greenGain, greenGain, blueGain);
    }
    /**
     * quitSafely lets queued callbacks finish, then join waits for the thread; the fields are
     * cleared only after a successful join, so an interrupted wait leaves them set.
     */
    private void stopBackgroundThread()
    {
        if (backgroundThread != null)
        {
            backgroundThread.quitSafely();
            try
            {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "Failed to stop background thread: " + e.getMessage());
            }
        }
    }

    /**
     * Must be called before startCamera, which sizes this texture's buffer and builds the preview
     * surface from it, and before onResume, which does nothing without a TextureView.
     */
    public void setSurfaceTexture(TextureView textureView, SurfaceTexture surfaceTexture)
    {
        this.textureView = textureView;
        this.surfaceTexture = surfaceTexture;
    }

    //是否支持自动对焦
    boolean supportsAutoFocus = false;

    //是否支持手动对焦
    boolean supportsManualFocus = false;

    //最小对焦距离
    Float minFocusDistance = 0.0f;

    //是否支持调整色温
    boolean supportsColorTemp = false;

    //检查是否支持这些功能
    public void CheckCrmeraSupportFunction()
    {
        // 检查是否支持降噪
        int[] noiseReductionModes = cameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        // The capability flags here are only ever set to true, so values found for an earlier
        // camera remain if this runs again.
        if (noiseReductionModes != null && noiseReductionModes.length > 0)
        {
            supportsNoiseReduction = true;
            // 检查是否可以关闭降噪
            for (int mode : noiseReductionModes)
            {
                if (mode == CameraCharacteristics.NOISE_REDUCTION_MODE_OFF)
                {
                    noiseReductionCanBeDisabled = true;
                    break;
                }
            }
        }

        // 检查是否支持自动对焦
        int[] afModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (afModes != null)
        {
            for (int mode : afModes)
            {
                // Any one of these modes, OFF included, marks autofocus as supported.
                if (mode == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE || mode == CameraCharacteristics.CONTROL_AF_MODE_AUTO || mode == CameraCharacteristics.CONTROL_AF_MODE_MACRO || mode == CameraCharacteristics.CONTROL_AF_MODE_OFF)
                {
                    supportsAutoFocus = true;
                    break;
                }
            }
        }

        // 检查是否支持手动对焦
        Float minFocusDistanceTemp = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // A positive closest focus distance counts as manual focus support; a zero or missing
        // value leaves minFocusDistance at 0.
        if (minFocusDistanceTemp != null && minFocusDistanceTemp > 0)
        {
            supportsManualFocus = true;
            minFocusDistance = minFocusDistanceTemp;
        }

        Log.i(LOGTAG, "前置摄像头支持信息:");
        Log.i(LOGTAG, "是否支持降噪: " + supportsNoiseReduction);
        if (supportsNoiseReduction)
        {
            Log.i(LOGTAG, "是否可以关闭降噪: " + noiseReductionCanBeDisabled);
        }
        Log.i(LOGTAG, "是否支持自动对焦: " + supportsAutoFocus);
        Log.i(LOGTAG, "是否支持手动对焦: " + supportsManualFocus);
        if (supportsManualFocus)
        {
            Log.i(LOGTAG, "最小焦距: " + minFocusDistance);
        }

        // 获取支持的帧率范围  
        Range<Integer>[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // The frame-rate ranges are only logged.
        if (fpsRanges != null)
        {
            for (Range<Integer> range : fpsRanges)
            {
                Log.i(LOGTAG, "支持的帧率范围: " + range.toString());
            }
        }

    }

    /**
     * Synchronized, and a non-empty cameraId means the camera was already started, so a repeat
     * call returns early; onPause clears the id so onResume can start it again. White-balance
     * flags and gains are recomputed on every call, the early-return ones included. A
     * CameraAccessException is rethrown as a RuntimeException.
     */
    public synchronized void startCamera(boolean isFront, ImageReader.OnImageAvailableListener listener)
    {

        gains = calculateWBGains(5500);
        checkNeedAWBGain();

        Log.d(TAG, "startCamera");

        if (!TextUtils.isEmpty(cameraId))
        {//如果已经有此摄像头了，就不再次打开
            Log.d(TAG, "camera id is not null not open");
            return;
        }

        this.imageAvailableListener = listener;
        front = isFront;

        CameraManager cameraManager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE); // 获取Camera服务

        try
        {
            cameraId = getCameraId(cameraManager, isFront); // 获取Camera ID
            cameraCharacteristics = cameraManager.getCameraCharacteristics(this.cameraId); // 获取摄像头配置信息

            CheckCrmeraSupportFunction();//支持的功能
            // 尝试获取 ISO range
            Range<Integer> sensitivityRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if (sensitivityRange != null)
            {
                minISO = sensitivityRange.getLower();
                maxISO = sensitivityRange.getUpper();
                Log.d(TAG, "ISO Range: Min ISO = " + minISO + ", Max ISO = " + maxISO);
            }
            else
            {
                Log.d(TAG, "ISO Range is not supported.");
            }

            {//获取AE compensation range
                Range<Integer> range = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                minCompensation = range.getLower();
                maxCompensation = range.getUpper();
            }


            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            {
                bestSize = null;
                Size[] previews = map.getOutputSizes(ImageReader.class);// ImageReader 支持的输出尺寸
                if (previews != null)
                {
                    List<Size> sizes = Arrays.asList(previews);
                    // Sorts by height and then width, both ascending, so the first match below is
                    // the smallest qualifying size.
                    Collections.sort(sizes, new Comparator<Size>()
                    {//按照高、宽升序排列
                        @Override
                        public int compare(Size o1, Size o2)
                        {
                            return o1.getHeight() != o2.getHeight() ? (o1.getHeight() - o2.getHeight()) : (o1.getWidth() - o2.getWidth());
                        }
                    });

                    for (Size s : sizes)
                    {//从升序排列的尺寸中过滤出高度大于700，且宽高比在1.5到2.2之间的尺寸
                        // Example: 1280x720 qualifies, since 720 is above 700 and 1280 lies
                        // between 1080 and 1584, while 1440x1080 fails with a ratio of 1.33.
                        if (s.getHeight() > 700 && s.getWidth() > s.getHeight() * 1.5 && s.getWidth() < s.getHeight() * 2.2)
                        {
                            bestSize = s;
                            break;
                        }
                    }
                    if (bestSize == null)
                    {//以上过滤不到尺寸，直接取最大的尺寸
                        // With no qualifying size, the last entry after sorting, the tallest and
                        // then widest, is used.
                        bestSize = sizes.get(sizes.size() - 1);
                    }
                }
                if (bestSize == null)
                {//没有获取到尺寸，使用 textureView 的尺寸
                    // Reached only when the reader reports no output sizes at all.
                    bestSize = new Size(textureView.getWidth(), textureView.getHeight());
                }
            }

            surfaceTexture.setDefaultBufferSize(bestSize.getWidth(), bestSize.getHeight());

            Log.i(TAG, String.format("bestSize:%dx%d textureView:%dx%d", bestSize.getWidth(), bestSize.getHeight(), textureView.getWidth(), textureView.getHeight()));

            RelativeLayout textureViewParent = (RelativeLayout)textureView.getParent();

            previewSurface = new Surface(surfaceTexture);

            // YUV_420_888 with at most two images held at once; the listener must close each image
            // it acquires, or the reader cannot hand out more.
            imageReader = ImageReader.newInstance(bestSize.getWidth(), bestSize.getHeight(), ImageFormat.YUV_420_888, 2);

            imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

            // AE_Init must come before openCamera, because the open callback leads to
            // getCaptureRequestBuilder, which reads m_exposure.
            AE_Init();

            // Opening is asynchronous: onOpened runs later on the background thread and goes on to
            // create the session. On disconnect or error the device is closed and dropped, with no
            // retry.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback()
            {
                @Override
                public void onOpened(CameraDevice camera)
                {
                    cameraDevice = camera;
                    createCameraPreviewSession(); // 创建 Preview Cession
                }

                @Override
                public void onDisconnected(CameraDevice camera)
                {
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error)
                {
                    camera.close();
                    cameraDevice = null;
                }
            }, backgroundHandler);

            camera2proxyOk = true;
            Log.d(TAG, "startCamera2Proxy success!");

        }
        catch (CameraAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    // 当要摄像头是前置时，返回的id也是前置摄像头的，反之要是后置摄像头。
    private String getCameraId(CameraManager cameraManager, boolean isFront) throws CameraAccessException
    {
        // Returns the first camera whose facing matches; when none matches, the first camera in
        // the list is used whatever its facing.
        String[] cameraIdList = cameraManager.getCameraIdList();
        for (String id : cameraIdList)
        {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (isFront && facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT)
            {
                return id;
            }
            else if (!isFront && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)
            {
                return id;
            }
        }
        return cameraIdList[0];
    }

    /**
     * Runs on the background thread from onOpened, and the sleep loop blocks until previewSurface
     * is assigned. The session gets exactly the two surfaces the request later targets.
     */
    private void createCameraPreviewSession()
    {
        // 添加此循环确保 previewSurface 就绪
        while (previewSurface == null)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        // 创建捕获路线，所有的数据从 Camera 经 Preview Surface 和 ImageReader Surface 达到一个或多个显示 的View上面（显示）和内存。
        try
        {
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), captureSessionStateCallback, backgroundHandler);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
            // On failure only the flag is cleared and the stack trace printed; the session
            // callbacks are not reached.
            camera2proxyOk = false;
        }
    }


    /**
     * Reads the value held in the shared builder, i.e. what the next built request will carry, or
     * 0 before the session is configured.
     */
    public int getCurrentExposureCompensation()
    {
        if (captureRequestBuilder != null)
        {
            return captureRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        }
        return 0;
    }

    /**
     * Pins value to min..max, e.g. clamp(20, -12, 12) returns 12.
     */
    private int clamp(int value, int min, int max)
    {
        if (value > max)
        {
            return max;
        }
        else if (value < min)
        {
            return min;
        }
        return value;
    }

    /**
     * Clamps to the range read in startCamera, so 20 in a -12..12 range becomes 12, then replaces
     * the repeating request. The next toManualExposure writes aeCompensation over this value
     * unless needAE is set.
     */
    public void changeExposureCompensation(int ev)
    {
        // 限制 EV 补偿值在设备支持的范围内  
        ev = Math.max(minCompensation, Math.min(ev, maxCompensation));
        try
        {
            Log.i(LOGTAG, "CONTROL_AE_EXPOSURE_COMPENSATION:" + ev);

            // 设置 AE 补偿值  
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev);

            // 重新设置 CaptureSession 以应用新的设置  
            CaptureRequest request = captureRequestBuilder.build();
            cameraCaptureSession.setRepeatingRequest(request, captureCallback, backgroundHandler);
        }
        catch (CameraAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
    /**
     * Reads directly from the characteristics, so startCamera must have run first.
     */
    public Range<Integer> getSensitivityRange()
    {
        return cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    }
    /**
     * Set by CheckCrmeraSupportFunction and read by getCaptureRequestBuilder.
     */
    boolean supportsNoiseReduction = false; //是否支持降噪
    boolean noiseReductionCanBeDisabled = false; //是否可以关闭降噪
    /**
     * Set in getCaptureRequestBuilder when manual focus is supported, otherwise left at 0;
     * adjustManualExposure passes it back into every manual update.
     */
    private float desiredFocusDistance;//设置对焦距离
    //abort 为 true 时先中止进行中的捕获，使新设置立即生效，否则先停止重复请求
    public void toManualExposure(long itime, int iso, float desiredFocusDistance, boolean abort)
    {
        try
        {
            if (abort)
            {
                cameraCaptureSession.abortCaptures();
            }
            else
            {
                cameraCaptureSession.stopRepeating();
            }

            // 设置 CaptureRequest  
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF);

            // Autofocus is switched off and the lens held at the given distance on every update,
            // so the focus chosen in getCaptureRequestBuilder is reapplied each time.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, desiredFocusDistance);

            // 设置白平衡为自动模式  
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

            // Gains are written only for flagged devices, while the AWB mode set above stays auto.
            if (needAWBGain)
            {
                captureRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, gains);
            }
            // On models flagged needAE, auto exposure is used, and the itime and iso arguments
            // only reach the log. Auto exposure runs only with the overall control mode on auto.
            if (needAE)
            {
                Log.i(LOGTAG, "gyf: needAE");
                //使用自动曝光
                captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            }
            else
            {
                // 设置手动曝光时间和ISO  
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);

                // Exposure time in nanoseconds and ISO, as produced by calculateExposureItime and
                // truncated to long and int by the caller.
                captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, itime);
                captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);

                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, aeCompensation);
            }

            Log.i(LOGTAG, "gyfinitcam manual: exposureTime" + String.valueOf(itime) + " iso:" + String.valueOf(iso));

            // 重新设置 CaptureSession 以应用新的设置  
            CaptureRequest request = captureRequestBuilder.build();
            // setRepeatingRequest replaces any repeating request already running; captureCallback
            // then reports each frame's actual values.
            cameraCaptureSession.setRepeatingRequest(request, captureCallback, backgroundHandler);


        }
        catch (CameraAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hands focus and exposure back to the camera's own control and removes the manual lens, time
     * and ISO values. The next adjustment from checkAdjustManualExposure switches back to manual
     * through toManualExposure.
     */
    public void toAutoExposure()
    {
        // 涉及到修改captureRequestBuilder的参数
        try
        {
            // 重置 CaptureSession  
            cameraCaptureSession.stopRepeating();
            // 恢复自动对焦 
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // 设置自动曝光  
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // 清除手动对焦、曝光和 ISO 设置  
            captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, null);
            captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, null);
            captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, null);
            // 重新设置 CaptureSession 以应用自动曝光设置  
            CaptureRequest request = captureRequestBuilder.build();


            cameraCaptureSession.setRepeatingRequest(request, captureCallback, backgroundHandler);
        }
        catch (CameraAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
    public void release()
    {
        // Closes the device and the reader and preview surface, then stops the callback thread
        // and waits for it to finish. The handler is null afterwards.
        if (cameraDevice != null)
        {
            cameraDevice.close();
            cameraDevice = null;
        }
        closeOutputs();
        if (backgroundThread != null)
        {
            backgroundThread.quitSafely();
            try
            {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "Failed to stop background thread: " + e.getMessage());
            }
        }
    }

    /**
     * Closes the device and outputs but keeps the background thread, so onResume can start the
     * camera again on the same handler. Clearing cameraId is what lets the next startCamera get
     * past its early return.
     */
    public void onPause()
    {
        Log.d(TAG, "onPause");
        if (cameraDevice != null)
        {
            cameraDevice.close();
        }
        // startCamera makes a new reader and preview surface, so these are closed here.
        closeOutputs();
        cameraDevice = null;
        cameraId = null;
    }

    /**
     * Each output is closed only if it was created.
     */
    private void closeOutputs()
    {
        if (imageReader != null)
        {
            imageReader.close();
        }
        if (previewSurface != null)
        {
            previewSurface.release();
        }
    }

    /**
     * Starts again with the facing and image listener from the last startCamera call, and does
     * nothing until setSurfaceTexture has supplied a TextureView.
     */
    public void onResume()
    {
        Log.d(TAG, "onResume 1");
        if (textureView == null)
        {
            Log.d(TAG, "onResume 2");
            return;
        }
        Log.d(TAG, "onResume 3");
        startCamera(front, imageAvailableListener);


    }
}
