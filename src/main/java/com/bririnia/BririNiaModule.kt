/*
 * Connects a React Native app to a palm-recognition SDK and a Camera2 preview, and forwards SDK
 * results to JavaScript as device events. setEventEmitterCallBackX registers a callback that emits
 * palm, gesture, device and registration events. The same callback stores the last palm circle in
 * sdkCrPoint. enroll, identify and precheck each ask a server for a session and, when one comes
 * back, start the matching SDK operation. startDirectCamera starts the camera proxy with a frame
 * listener, and the start is deferred until attachTextureView supplies a surface. Each frame's
 * Y-plane luma is measured around the stored palm circle or the image centre; when the proxy's
 * exposure check passes, the frame becomes a rotated ARGB bitmap for the SDK.
 */
package com.bririnia

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.media.Image
import android.media.ImageReader
import android.util.Log
import android.view.TextureView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.miverix.bean.DataPalmBean
import com.miverix.bean.EnrollBean
import com.miverix.bean.HeartBean
import com.miverix.bean.PalmInfo
import com.miverix.http.RetrofitManager
import com.miverix.palm.Camera2Proxy
import com.miverix.sdk.PalmICallback
import com.miverix.sdk.PalmManager
import retrofit2.Call
import retrofit2.Response
import kotlin.jvm.JvmStatic
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

// MARK: - Module Definition
@ReactModule(name = BririNiaModule.NAME)
class BririNiaModule private constructor(reactContext: ReactApplicationContext) :
  NativeBririNiaSpec(reactContext) {

    /**
     * getInstance compares this context by identity to decide whether to reuse the instance.
     * sendEvent and initZTPalm also go through it.
     */
    private val mContext: ReactApplicationContext = reactContext

  /**
   * There is one SDK manager per module instance. setEventEmitterCallBackX registers callbacks on
   * it, and enroll, identify, precheck and the frame listener all drive it.
   */
  internal val palmManager = PalmManager()
  /**
   * The proxy is given the activity current when this instance is built; later getInstance calls
   * with the same React context do not replace it.
   */
  private val camera2Proxy = Camera2Proxy(reactContext.currentActivity)

  private var cameraCallback: Callback? = null
  private var isProcessingFrame = false

  // Camera start requested before a preview surface was attached; run once the surface arrives.
  private var pendingCameraStart: (() -> Unit)? = null

  // Palm center x, center y and radius last reported by the SDK (all zero when no palm).
  private var sdkCrPoint = floatArrayOf(0.0f, 0.0f, 0.0f)

  /**
   * The preview [SurfaceTexture] handed over through [attachTextureView].
   */
  private var previewSurfaceTexture: SurfaceTexture? = null

  override fun getName(): String {
    return NAME
  }


  // MARK: - TurboModule Methods
  override fun initZTPalm(
    baseURI: String,
    brightLower: Double,
    brightUpper: Double,
    sharpness: Double,
    sharpnessEx: Double,
    cleanMin: Double,
    isUpload: Boolean
  ) {
    // Each JS number is truncated toward zero by toInt, so a brightLower of 80.9 reaches the SDK
    // as 80. Only cleanMin keeps its fraction, as a Float.
    palmManager.initZTPalm(
      mContext,
      baseURI,
      brightLower.toInt(),
      brightUpper.toInt(),
      sharpness.toInt(),
      sharpnessEx.toInt(),
      cleanMin.toFloat(),
      isUpload
    )
  }

  /**
   * Hands a caller-built bitmap straight to the SDK along with the shared camera proxy. It skips
   * the luma measurement and exposure check that the frame listener applies before its own
   * startCamera call.
   */
  fun nativeRawStartCamera(bitmap: Bitmap) {
    palmManager.startCamera(camera2Proxy, bitmap)
    Log.i(NAME, "Bitmap forwarded to Palm SDK via Camera2Proxy")
  }

  /**
   * Events go out through the JS device event emitter under the given name. A null params map
   * emits the event with no payload, as the init and test callbacks do.
   */
  private fun sendEvent(eventName: String, params: WritableMap?) {
    mContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  /**
   * Registers one callback object on the SDK that turns each report into a JS event. Until this
   * runs, sdkCrPoint keeps its zeros and the frame listener measures luma around the image centre
   * instead of the palm.
   */
  override fun setEventEmitterCallBackX() {
      palmManager.setCallBackX(object : PalmICallback {
          override fun palmState(code: Int, msg: String, bitmap: Bitmap?, info: PalmInfo?) {
              val params = Arguments.createMap().apply {
                  putInt("code", code)
                  putString("msg", msg)
              }
              sendEvent("onPalmState", params)

              // The palm circle is kept only when info is present, its luma is above 5 and the
              // code is not 1001. The radius is widened by 1.2, so a reported cr of 50 is stored
              // as 60. Every other report zeroes all three values, which the frame listener treats
              // as no palm.
              if (info != null && info.luma > 5 && code != 1001) {
                  sdkCrPoint[0] = info.cx
                  sdkCrPoint[1] = info.cy
                  sdkCrPoint[2] = info.cr * 1.2f
              } else {
                  sdkCrPoint[0] = 0f
                  sdkCrPoint[1] = 0f
                  sdkCrPoint[2] = 0f
              }
              // For codes 1018 and 1023, the SDK's own luma is truncated to an Int and passed to
              // the proxy as the calibration target. Without info there is no luma to pass, so
              // only a warning is logged.
              if (info != null && (code == 1018 || code == 1023)) {
                  Log.i(
                      NAME,
                      "onPalmState: code $code (TooDark/TooBright), palmInfo.luma=${info.luma}. Calling calibrationTargetLuma."
                  )
                  camera2Proxy.calibrationTargetLuma(info.luma.toInt())
              } else if (info == null && (code == 1018 || code == 1023)) {
                  Log.w(
                      NAME,
                      "onPalmState: code $code (TooDark/TooBright) but palmInfo is null, cannot calibrate luma."
                  )
              }
          }

          // The JS listener receives the keys "s" and "palmId"; onIdentifyResult below uses the
          // same two keys, so renaming either changes what both events carry.
          override fun registPalm(vcode: String, palmId: String) {
              val params = Arguments.createMap().apply {
                  putString("s", vcode)
                  putString("palmId", palmId)
              }
              sendEvent("onRegisterPalm", params)
          }

          override fun identifyResult(vcode: String, palmId: String) {
              val params = Arguments.createMap().apply {
                  putString("s", vcode)
                  putString("palmId", palmId)
              }
              sendEvent("onIdentifyResult", params)
          }

          // The palm list is not forwarded; JS only learns that a test result arrived.
          override fun testResult(palms: ArrayList<DataPalmBean>) {
              sendEvent("onTestResult", null)
          }

          override fun initSuccess() {
              sendEvent("onInitSuccess", null)
          }

          override fun initFail() {
              sendEvent("onInitFail", null)
          }

          // The gesture index and its state arrive in JS under the keys "i" and "i1", and
          // deviceState reuses "i" for its single value.
          override fun gestureState(gestureIndex: Int, state: Int) {
              val params = Arguments.createMap().apply {
                  putInt("i", gestureIndex)
                  putInt("i1", state)
              }
              sendEvent("onGestureState", params)
          }

          override fun deviceState(state: Int) {
              val params = Arguments.createMap().apply {
                  putInt("i", state)
              }
              sendEvent("onDeviceState", params)
          }
      })
  }

  /**
   * Requests a session with bizType VERIFY and, when one arrives, starts SDK enrollment with that
   * session, the device id and 1000. onComplete receives exactly one string: "complete",
   * "beanError", a "responseError" line or "onFailure".
   */
  override fun enroll(deviceId: String, onComplete: Callback) {
    val enrollBean = EnrollBean()
    enrollBean.deviceId = deviceId
    enrollBean.bizType = "VERIFY"
    // Each call builds a new client from serverUrl. That property is read on every access, so a
    // changed system property applies from the next request on.
    val retrofitManager = RetrofitManager(serverUrl)
    retrofitManager.beginGetSessionRequest(enrollBean, object : retrofit2.Callback<HeartBean> {
      override fun onResponse(call: Call<HeartBean>, response: Response<HeartBean>) {
        // isSuccessful covers only HTTP status 200 to 299. A 2xx reply whose body is missing, or
        // whose code is not 0, still ends as "beanError".
        if (response.isSuccessful) {
          val data = response.body()
          if (data != null) {
            if (data.code == 0) {
              data.data?.let { dataResult ->
                dataResult.sessionId?.let {
                  // startEnroll runs and "complete" is reported only when both data and sessionId
                  // are non-null; otherwise, as with a null body, "beanError" is reported.
                  this@BririNiaModule.palmManager.startEnroll(it, deviceId, 1000)
                  onComplete.invoke("complete")
                }
              } ?: onComplete.invoke("beanError")
            } else {
              onComplete.invoke("beanError")
            }
          } else {
            onComplete.invoke("beanError")
          }
        } else {
          // The error text joins the raw HTTP response (status and request URL) with the bizType
          // and device id that were sent.
          onComplete.invoke("responseError ${response.raw()} ${enrollBean.bizType} ${enrollBean.deviceId}")
        }
      }

      // Transport failures such as no connection report only "onFailure"; the Throwable is neither
      // logged nor passed on.
      override fun onFailure(call: Call<HeartBean>, t: Throwable) {
        onComplete.invoke("onFailure")
      }
    })
  }

  /**
   * Same session flow as enroll but with bizType SCAN. startIdentify receives only the session id,
   * and success invokes the callback with no arguments, so JS can tell success from the error
   * strings by the missing argument.
   */
  override fun identify(deviceId: String, onComplete: Callback) {
    val identifyBean = EnrollBean()
    identifyBean.deviceId = deviceId
    identifyBean.bizType = "SCAN"
    val retrofitManager = RetrofitManager(serverUrl)
    retrofitManager.beginGetSessionRequest(identifyBean, object : retrofit2.Callback<HeartBean> {
      override fun onResponse(call: Call<HeartBean>, response: Response<HeartBean>) {
        if (response.isSuccessful) {
          val data = response.body()
          if (data != null) {
            if (data.code == 0) {
              data.data?.let { dataResult ->
                dataResult.sessionId?.let {
                  this@BririNiaModule.palmManager.startIdentify(it)
                  // Invoked with no arguments once the session has started; errors are reported
                  // as in enroll.
                  onComplete.invoke()
                }
              } ?: onComplete.invoke("beanError")
            } else {
              onComplete.invoke("beanError")
            }
          } else {
            onComplete.invoke("beanError")
          }
        } else {
          onComplete.invoke("responseError ${response.raw()} ${identifyBean.bizType} ${identifyBean.deviceId}")
        }
      }

      override fun onFailure(call: Call<HeartBean>, t: Throwable) {
        onComplete.invoke("onFailure")
      }
    })
  }

  /**
   * Requests the same VERIFY session as enroll, then runs the SDK's device precheck. Unlike
   * enroll, each "beanError" string here also carries the raw response.
   */
  override fun precheck(deviceId: String, onComplete: Callback) {
    val enrollBean = EnrollBean()
    enrollBean.deviceId = deviceId
    enrollBean.bizType = "VERIFY"
    val retrofitManager = RetrofitManager(serverUrl)
    retrofitManager.beginGetSessionRequest(enrollBean, object : retrofit2.Callback<HeartBean> {
      override fun onResponse(call: Call<HeartBean>, response: Response<HeartBean>) {
        if (response.isSuccessful) {
          val data = response.body()
          if (data != null) {
            if (data.code == 0) {
              data.data?.let { dataResult ->
                dataResult.sessionId?.let {
                  this@BririNiaModule.palmManager.precheckDevice(it, deviceId)
                  onComplete.invoke("complete")
                }
              } ?: onComplete.invoke("beanError ${response.raw()}")
            } else {
              onComplete.invoke("beanError ${response.raw()}")
            }
          } else {
            onComplete.invoke("beanError ${response.raw()}")
          }
        } else {
          onComplete.invoke("responseError ${response.raw()} ${enrollBean.bizType} ${enrollBean.deviceId}")
        }
      }

      override fun onFailure(call: Call<HeartBean>, t: Throwable) {
        onComplete.invoke("onFailure")
      }
    })
  }

  // MARK: - Camera Control Methods
  @ReactMethod
  override fun setupCameraPreview(reactTag: Double, promise: Promise) {
    // Resolves at once without touching the camera; the preview surface reaches this module
    // through attachTextureView instead.
    promise.resolve(null)
  }

  /**
   * Starts the camera either right away or once a surface is attached. Either way the promise
   * settles on the UI queue thread, and a startCamera exception becomes a START_CAM_ERR rejection.
   */
  @ReactMethod
  override fun startDirectCamera(useFrontCamera: Boolean, promise: Promise) {
    Log.i(NAME, "startDirectCamera called, useFrontCamera=$useFrontCamera, textureAvailable=${previewSurfaceTexture != null}")
    
    // If no surface is available yet, defer camera start until surface arrives
    if (previewSurfaceTexture == null) {
      // An earlier deferred start still runs, so its promise is settled too.
      val earlierStart = pendingCameraStart
      // When two starts arrive before any surface, the newer closure invokes the older one first.
      // Both promises therefore settle in call order once the surface arrives, and each start
      // builds its own frame listener.
      pendingCameraStart = {
        earlierStart?.invoke()
        Log.i(NAME, "pendingCameraStart executing - surface now available")
        val listener = createFrameListener()
        mContext.runOnUiQueueThread {
          try {
            // This is checked again on the UI queue thread because setPreviewSurfaceTexture may
            // have cleared the surface meanwhile. In that case the camera is not started, but the
            // promise still resolves with null.
            if (previewSurfaceTexture != null) {
              Log.i(NAME, "camera2Proxy.startCamera triggered (deferred)")
              camera2Proxy.startCamera(useFrontCamera, listener)
            }
            promise.resolve(null)
          } catch (e: Exception) {
            promise.reject("START_CAM_ERR", e)
          }
        }
      }
      return
    }
    
    // A fresh frame listener is built for every start; all of them share sdkCrPoint and the same
    // proxy.
    val listener = createFrameListener()
    mContext.runOnUiQueueThread {
      try {
        Log.i(NAME, "camera2Proxy.startCamera triggered (immediate)")
        camera2Proxy.startCamera(useFrontCamera, listener)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("START_CAM_ERR", e)
      }
    }
  }

  @ReactMethod
  override fun adjustExposure(exposureValue: Double, promise: Promise) {
    // Resolves without acting. Exposure is steered instead by checkAdjustManualExposure in the
    // frame listener and by calibrationTargetLuma in the SDK callback.
    promise.resolve(null)
  }


  @ReactMethod
  override fun pauseCamera(promise: Promise) {
    // Unlike startDirectCamera, this calls the proxy on the caller's thread. Any exception becomes
    // a PAUSE_CAM_ERR rejection, just as resumeCamera maps its failures to RESUME_CAM_ERR.
    try {
      camera2Proxy.onPause()
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("PAUSE_CAM_ERR", e)
    }
  }

  @ReactMethod
  override fun resumeCamera(promise: Promise) {
    try {
      camera2Proxy.onResume()
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("RESUME_CAM_ERR", e)
    }
  }

  private var isShouldFinishAccept = false

  /**
   * Per frame: measure average Y-plane luma in a region around the palm or the image centre, ask
   * the proxy whether that luma is acceptable, and only then convert the frame into a bitmap for
   * the SDK. Any error skips that frame, and the image is closed in every case.
   */
  private fun createFrameListener(): ImageReader.OnImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
      var img: Image? = null
      try {
        // acquireLatestImage returns the newest queued image and drops older ones, so a slow
        // listener skips frames instead of falling behind.
        img = reader.acquireLatestImage()
        if (img == null) return@OnImageAvailableListener
        val planes = img.planes
        val width = img.width
        val height = img.height
        val buffer = planes[0].buffer
        val rowStride = planes[0].rowStride // Y plane stride
        // The Y buffer position is saved here and put back after the luma pass, so later readers
        // of this plane start from the same place.
        val currentPos = buffer.position()
        
        // Decide which ROI (center + radius) to use. If SDK already reported a valid palm center, use it.
        // Otherwise fall back to a region around the image center.
        val sdkHasValidCenter = sdkCrPoint[0] > 0.1f 
        // Valid means an SDK x above 0.1. The zeros written by the callback, or a palm at x 0,
        // select the centre fallback.
        val centerToUse: FloatArray
        val roiSourceLog: String

        // Example for a 640-wide frame: an SDK point (200, 100) with radius 60 maps to Y-plane
        // column 639 - 100 = 539, row 200, radius 60. The radius is unchanged because rotation
        // keeps distances.
        if (sdkHasValidCenter) {
            // The SDK saw the bitmap turned by convertYUV420ToARGB8888: its point (x, y) is Y
            // plane column width - 1 - y, row x.
            centerToUse = floatArrayOf(width - 1 - sdkCrPoint[1], sdkCrPoint[0], sdkCrPoint[2])
            roiSourceLog = "SDK"
        } else {
            val fallbackCenterX = width / 2f
            val fallbackCenterY = height / 2f
            // For a 640x480 frame the fallback circle is centre (320, 240) with radius 96.
            val fallbackRadius = min(width, height) * 0.2f
            centerToUse = floatArrayOf(fallbackCenterX, fallbackCenterY, fallbackRadius)
            roiSourceLog = "DefaultCenter"
        }

        val avgLumaValue = calculateLumaFromYPlane(
            yBuffer = buffer, 
            width = width,
            height = height,
            yRowStride = rowStride,
            cr = centerToUse 
        )
        buffer.position(currentPos)

        Log.i(NAME, "LUMA_FEEDBACK: Source=$roiSourceLog, CR=[${centerToUse[0].toInt()},${centerToUse[1].toInt()},${centerToUse[2].toInt()}], AvgLuma=$avgLumaValue")
        
        // Only frames whose luma the proxy accepts are converted. The SDK receives a mutable copy
        // of the bitmap, falling back to ARGB_8888 when the bitmap reports no config.
        if (camera2Proxy.checkAdjustManualExposure(avgLumaValue)) {
          val bmp = imageToBitmap(img)
          if (bmp != null) {
            palmManager.startCamera(camera2Proxy, bmp.copy(bmp.config ?: Bitmap.Config.ARGB_8888, true))
          } else {
            Log.w(NAME, "Frame processed but bitmap conversion failed (after imageToBitmap call)")
          }
        } else {
          Log.i(NAME, "LUMA_FEEDBACK: checkAdjustManualExposure(avgLuma=$avgLumaValue) returned false. Skipping frame.")
          img.close()
          return@OnImageAvailableListener
        }

      } catch (t: Throwable) {
        Log.w(NAME, "frame processing error: ${t.message}", t)
      } finally {
        // An Image left open keeps one of the reader's limited buffers, after which new frames can
        // no longer be acquired.
        img?.close() // Ensure image is always closed if acquired.
      }
    }

  /**
   * Averages Y-plane bytes in a square box whose half-side is 0.6 times the radius, clipped to the
   * frame and sampled on a 4-pixel grid. Example with cr [320, 240, 100]: half-side 60, x 260 to
   * 379, y 180 to 299, giving 30 by 30 = 900 samples.
   */
  private fun calculateLumaFromYPlane(
    yBuffer: java.nio.ByteBuffer, width: Int, height: Int, yRowStride: Int, cr: FloatArray
  ): Int {

      // Sample every fourth pixel in x and y for speed.
      val step = max(1, (1f / 0.25f).toInt())
      // The sum is a Long so that large regions of bytes up to 255 cannot overflow it.
      var sum = 0L
      var count = 0

      val centerX = cr[0].toInt()
      val centerY = cr[1].toInt()
      val roiImageRadius = ceil(cr[2] * 0.6f).toInt()

      // Define the bounding box for the ROI
      val roiLeft = max(0, centerX - roiImageRadius)
      // Clipping can make the box empty, for instance when the centre lies outside the frame; then
      // no sample is taken and 0 is returned.
      val roiRight = min(width, centerX + roiImageRadius)
      val roiTop = max(0, centerY - roiImageRadius)
      val roiBottom = min(height, centerY + roiImageRadius)

      // The duplicate shares the bytes but has its own position. All reads below use absolute
      // indices, so the caller's buffer position is left alone.
      val bufferCopy = yBuffer.duplicate()

      for (y in roiTop until roiBottom step step) {
          for (x in roiLeft until roiRight step step) {
              // A sample index at or past the buffer's capacity is skipped and not counted, so it
              // cannot lower the average.
              val index = (y * yRowStride) + x
              if (index < bufferCopy.capacity()) {
                  // Masking with 0xFF turns the signed byte into 0 to 255, so a stored -1 counts
                  // as 255.
                  val yValue = bufferCopy.get(index).toInt() and 0xFF
                  sum += yValue
                  count++
              }
          }
      }
      // Integer division drops the fraction: a sum of 1000 over 3 samples yields 333.
      return if (count > 0) (sum.toFloat() / count).toInt() else 0
  }

  /**
   * Packs the image into a tight planar buffer: width×height Y bytes, then two chroma planes of
   * (width/2)×(height/2) bytes each, at the offsets convertYUV420ToARGB8888 reads. For 640x480
   * that is 307200 + 76800 + 76800 = 460800 bytes. Returns null with fewer than three planes, an
   * empty Y plane or any buffer error.
   */
  private fun extractYuvBytes(image: Image): ByteArray? {
    if (image.planes.size < 3) {
      Log.w(NAME, "extractYuvBytes: Not enough planes, found ${image.planes.size}")
      return null
    }

    val yPlaneBuffer = image.planes[0].buffer.duplicate() // Use duplicate to not affect original buffer positions
    val uPlaneBuffer = image.planes[1].buffer.duplicate()
    val vPlaneBuffer = image.planes[2].buffer.duplicate()

    Log.d(NAME, "extractYuvBytes: Y plane - pos: ${yPlaneBuffer.position()}, lim: ${yPlaneBuffer.limit()}, cap: ${yPlaneBuffer.capacity()}, rem: ${yPlaneBuffer.remaining()}")
    Log.d(NAME, "extractYuvBytes: U plane - pos: ${uPlaneBuffer.position()}, lim: ${uPlaneBuffer.limit()}, cap: ${uPlaneBuffer.capacity()}, rem: ${uPlaneBuffer.remaining()}")
    Log.d(NAME, "extractYuvBytes: V plane - pos: ${vPlaneBuffer.position()}, lim: ${vPlaneBuffer.limit()}, cap: ${vPlaneBuffer.capacity()}, rem: ${vPlaneBuffer.remaining()}")

    val ySize = yPlaneBuffer.remaining()
    val uRemaining = uPlaneBuffer.remaining()
    val vRemaining = vPlaneBuffer.remaining()
    
    if (ySize == 0) {
      Log.w(NAME, "extractYuvBytes: Y plane has no remaining data.")
      return null
    }
    // Empty U/V planes are only reported; conversion continues with the Y data.
    if (uRemaining == 0 || vRemaining == 0) {
        Log.w(NAME, "extractYuvBytes: U or V plane has no remaining data. U: $uRemaining, V: $vRemaining. This might be a monochrome image or an unexpected format.")
    }


    val imageWidth = image.width
    val imageHeight = image.height
    val ySourceRowStride = image.planes[0].rowStride
    val ySourcePixelStride = image.planes[0].pixelStride
    val uvSourcePixelStride = image.planes[1].pixelStride // Assuming U and V have same pixel stride
    val uvSourceRowStride = image.planes[1].rowStride     // Assuming U and V have same row stride
    val isNv21Like = uPlaneBuffer === vPlaneBuffer

    Log.d(NAME, "extractYuvBytes: Format detection - isSemiPlanar(buffer equality)=${isNv21Like}, yStride=$ySourceRowStride, uvRowStride=$uvSourceRowStride, uvPixelStride=$uvSourcePixelStride")

    // Odd sizes are truncated: a 5x3 frame gets 2 by 1 = 2 bytes per chroma plane.
    val ySize_ = imageWidth * imageHeight
    val chromaSize = (imageWidth / 2) * (imageHeight / 2) // For U and V separately
    val totalSize = ySize_ + chromaSize + chromaSize

    val yuvBytes = ByteArray(totalSize)
    var offset = 0

    Log.d(NAME, "extractYuvBytes: Allocating - ySize=${ySize_}, chromaSizePerPlane=${chromaSize}, total=${totalSize}")

    try {
      // Copy Y plane; row by row if strides are not pixel-tight
      yPlaneBuffer.position(0)
      // A tight plane is copied in one bulk read. Otherwise each row starts at row × rowStride and
      // only width bytes are taken, so with a stride of 704 and a width of 640, 64 padding bytes
      // per row are skipped.
      if (ySourcePixelStride == 1 && ySourceRowStride == imageWidth) {
         yPlaneBuffer.get(yuvBytes, offset, ySize_)
      } else {
        for (row in 0 until imageHeight) {
          yPlaneBuffer.position(row * ySourceRowStride) // Set position for start of current row in source
          yPlaneBuffer.get(yuvBytes, row * imageWidth, imageWidth)
        }
      }
      offset += ySize_
      Log.d(NAME, "extractYuvBytes: Y plane copied.")

      uPlaneBuffer.position(0) // Reset U position
      vPlaneBuffer.position(0) // Reset V position

      // Each iteration writes a V byte and then a U byte, so the loop fills exactly the 2 ×
      // chromaSize bytes after the Y plane.
      if (uvSourcePixelStride == 2 && uPlaneBuffer !== vPlaneBuffer && image.planes[2].buffer === image.planes[1].buffer) {
        Log.w(NAME, "extractYuvBytes: Detected uvPixelStride = 2 with separate U/V buffers but V buffer is same as U. Treating as NV21-like.")
        // Write chroma interleaved as V,U pairs after the Y plane
        for (row in 0 until imageHeight / 2) {
            for (col in 0 until imageWidth / 2) {
                val chromaPixelInPlaneIndex = row * uvSourceRowStride + col * uvSourcePixelStride
                yuvBytes[offset++] = vPlaneBuffer.get(chromaPixelInPlaneIndex)
                yuvBytes[offset++] = uPlaneBuffer.get(chromaPixelInPlaneIndex + 1)
            }
        }
        Log.d(NAME, "extractYuvBytes: UV planes copied as interleaved V,U (assuming NV21-like from separate but identical buffers with uvPixelStride=2)")

      } else if (uvSourcePixelStride == 2 && uPlaneBuffer === vPlaneBuffer) {
        Log.d(NAME, "extractYuvBytes: UV planes are same buffer with uvPixelStride 2 (likely NV21). Extracting V then U.")
        for (row in 0 until imageHeight / 2) {
            for (col in 0 until imageWidth / 2) {
                val pixelBaseIndex = row * uvSourceRowStride + col * uvSourcePixelStride
                yuvBytes[offset + chromaSize + (row * (imageWidth/2)) + col] = uPlaneBuffer.get(pixelBaseIndex + 1) 
                yuvBytes[offset + (row * (imageWidth/2)) + col] = vPlaneBuffer.get(pixelBaseIndex) // V comes first in source
            }
        }
        Log.d(NAME, "extractYuvBytes: U and V planes copied (NV21-like semi-planar V,U)")

      } else if (uvSourcePixelStride == 1) {
        // Standard Planar YUV420 (YYYY UU VV)
        Log.d(NAME, "extractYuvBytes: UV Pixel Stride is 1. Assuming standard planar (I420).")
        // U plane
        var chromaOffset = offset
        // Rows are copied one at a time from row × rowStride, taking width/2 bytes each, which
        // drops any padding at the end of each source row.
        for (row in 0 until imageHeight / 2) {
            uPlaneBuffer.position(row * uvSourceRowStride) // Use uvSourceRowStride for U/V planes
            uPlaneBuffer.get(yuvBytes, chromaOffset, imageWidth / 2)
            chromaOffset += imageWidth / 2
        }
        offset += chromaSize
        // V plane
        chromaOffset = offset
        for (row in 0 until imageHeight / 2) {
            vPlaneBuffer.position(row * image.planes[2].rowStride) // Use V plane's own row stride
            vPlaneBuffer.get(yuvBytes, chromaOffset, imageWidth / 2)
            chromaOffset += imageWidth / 2
        }
        Log.d(NAME, "extractYuvBytes: U and V planes copied separately (standard planar I420)")
      } else {
        // Fallback: copy U and V pixel by pixel using each plane's strides, 127 where out of range
        Log.d(NAME, "extractYuvBytes: Fallback for planar with uvPixelStride=$uvSourcePixelStride (e.g. Pixel 3XL like)")
        // These lists only feed the debug log and hold at most the first 5 samples of each plane.
        val collectedUForLog = mutableListOf<Byte>()
        val collectedVForLog = mutableListOf<Byte>()

        // For linear destination U plane then V plane
        var currentUDestOffset = offset // Start of U plane in output
        var currentVDestOffset = offset + chromaSize   // Start of V plane in output

        val uSrcRowStride = image.planes[1].rowStride 
        val vSrcRowStride = image.planes[2].rowStride 
        
        // U and V are read at row × rowStride + col × pixelStride with absolute gets, each plane
        // using its own row stride. Any index at or past capacity yields 127.
        for (row in 0 until imageHeight / 2) {
            for (col in 0 until imageWidth / 2) {
                val uSrcIdx = row * uSrcRowStride + col * uvSourcePixelStride
                val uByte: Byte
                if (uSrcIdx < uPlaneBuffer.capacity()) {
                    uByte = uPlaneBuffer.get(uSrcIdx)
                    if (collectedUForLog.size < 5) collectedUForLog.add(uByte)
                } else {
                    uByte = 127.toByte()
                }
                yuvBytes[currentUDestOffset++] = uByte // Write to destination U plane location
                
                val vSrcIdx = row * vSrcRowStride + col * uvSourcePixelStride
                var vByte = 127.toByte()
                if (vSrcIdx < vPlaneBuffer.capacity()) {
                    vByte = vPlaneBuffer.get(vSrcIdx)
                    if (collectedVForLog.size < 5) collectedVForLog.add(vByte)
                }
                yuvBytes[currentVDestOffset++] = vByte // Write to destination V plane location
            }
        }
        Log.d(NAME, "extractYuvBytes (Fallback): First 5 U values: $collectedUForLog")
        Log.d(NAME, "extractYuvBytes (Fallback): First 5 V values: $collectedVForLog")
        Log.d(NAME, "extractYuvBytes: U and V planes copied (fallback for uvPixelStride=$uvSourcePixelStride)")
      }
      
      Log.d(NAME, "extractYuvBytes: Successfully extracted YUV data")
      return yuvBytes
    } catch (e: Exception) {
      // An exception here, such as a row running past the buffer limit, returns null.
      // imageToBitmap then returns null, and the frame never reaches the SDK.
      Log.e(NAME, "Error in extractYuvBytes during buffer operations: ${e.message}", e)
      return null
    }
  }

  /**
   * Accepts only YUV_420_888 and returns null otherwise, or when extraction fails. The stride
   * values passed on describe the camera image, not the packed array.
   */
  private fun imageToBitmap(image: Image): Bitmap? {
    val format = image.format
    val width = image.width
    val height = image.height
    val planes = image.planes

    Log.d(NAME, "imageToBitmap START: Image WxH: ${width}x${height}, Format: $format")
    if (planes.size >= 3) {
        Log.d(NAME, "imageToBitmap: Plane[0] (Y) - PixelStride: ${planes[0].pixelStride}, RowStride: ${planes[0].rowStride}")
        Log.d(NAME, "imageToBitmap: Plane[1] (U) - PixelStride: ${planes[1].pixelStride}, RowStride: ${planes[1].rowStride}")
        Log.d(NAME, "imageToBitmap: Plane[2] (V) - PixelStride: ${planes[2].pixelStride}, RowStride: ${planes[2].rowStride}")
    } else {
        Log.w(NAME, "imageToBitmap: Not enough planes to log strides, found ${planes.size}")
    }

    if (format == ImageFormat.YUV_420_888) {
      val yuvBytes = extractYuvBytes(image)
      
      if (yuvBytes == null) {
        Log.w(NAME, "imageToBitmap: extractYuvBytes returned null. Cannot convert to Bitmap.")
        return null
      }
      Log.d(NAME, "imageToBitmap: yuvBytes extracted, length: ${yuvBytes.size}")
      
      return convertYUV420ToARGB8888(yuvBytes, width, height, planes[0].rowStride, planes[1].rowStride, planes[1].pixelStride)
    } else {
      Log.w(NAME, "imageToBitmap: Unexpected format $format, expected YUV_420_888. Aborting conversion.")
      return null
    }
  }

  private fun convertYUV420ToARGB8888(yuvData: ByteArray, width: Int, height: Int, yRowStride: Int, uRowStride: Int, uPixelStride: Int): Bitmap {
    // Output bitmap is rotated, so width and height are swapped
    val bmp = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888)
    // Each source pixel fills exactly one slot, so width×height ints cover the whole rotated
    // bitmap.
    val pixelsOut = IntArray(width * height)

    // Standard planar offsets
    val ySize = width * height
    // These offsets match the packed layout from extractYuvBytes: U starts right after the Y
    // plane, and V follows one chroma plane later.
    val chromaDim = (width / 2) * (height / 2)
    val uStart = ySize
    val vStart = ySize + chromaDim

    Log.d(NAME, "convertYUV420ToARGB8888: Processing YUV data - ySize=$ySize, chromaSizePerPlane=$chromaDim, totalSize=${yuvData.size}")

    // Each 2x2 block of Y samples shares one U and one V value, since both chroma indices use
    // srcRow / 2 and srcCol / 2.
    for (srcRow in 0 until height) {
        for (srcCol in 0 until width) {
            val yIndex = srcRow * width + srcCol  // Y plane is srcWidth x srcHeight
            // Skipped pixels keep the array's default 0, which the bitmap shows as transparent
            // black.
            if (yIndex >= yuvData.size) continue

            val yVal = yuvData[yIndex].toInt() and 0xFF

            // Index into the tightly packed U and V planes ((width/2) x (height/2) each)
            val uvRowIndex = (srcRow / 2) * (width / 2)
            val uvColIndex = (srcCol / 2)
            
            val uIndex = uStart + uvRowIndex + uvColIndex
            val vIndex = vStart + uvRowIndex + uvColIndex

            if (uIndex >= yuvData.size || vIndex >= yuvData.size) continue

            // Centering the chroma bytes on 128 makes U=V=128 give zero colour, so Y 128 with
            // neutral chroma yields grey (128, 128, 128).
            val uVal = (yuvData[uIndex].toInt() and 0xFF) - 128
            val vVal = (yuvData[vIndex].toInt() and 0xFF) - 128

            // These are the common full-range YCbCr to RGB coefficients. Example: Y 100 with V 228
            // (vVal 100) gives r = 100 + 140.2 = 240, and results outside 0 to 255 are clamped.
            val r = (yVal + 1.402f * vVal).toInt().coerceIn(0, 255)
            val g = (yVal - 0.344136f * uVal - 0.714136f * vVal).toInt().coerceIn(0, 255)
            val b = (yVal + 1.772f * uVal).toInt().coerceIn(0, 255)

            // Alpha is always 0xFF, so every converted pixel is opaque.
            val rgb = 0xff000000.toInt() or (r shl 16) or (g shl 8) or b
            
            // Rotate 90 degrees counter-clockwise into an output of height x width:
            // out_x = srcRow, out_y = width - 1 - srcCol, row stride is height
            val outX = srcRow
            val outY = width - 1 - srcCol
            // Example with width 4 and height 2: source (row 0, col 0) lands at outX 0, outY 3,
            // index 3 × 2 + 0 = 6, the bottom-left of a bitmap 2 wide and 4 tall.
            val outIndex = outY * height + outX

            if (outIndex >= 0 && outIndex < pixelsOut.size) {
                pixelsOut[outIndex] = rgb
            }
        }
    }
    // The stride and size passed here must match the height×width bitmap created above, or
    // setPixels would write outside it.
    bmp.setPixels(pixelsOut, 0, height, 0, 0, height, width) // stride is height, width is height, height is width
    Log.d(NAME, "convertYUV420ToARGB8888: Successfully created bitmap ${bmp.width}x${bmp.height}") 
    return bmp
  }

  companion object {
    const val NAME = "BririNia"

      /**
       * Volatile lets the unlocked first read in getInstance see an instance that another thread
       * has fully published.
       */
      @Volatile
      private var INSTANCE: BririNiaModule? = null

    /** A new React context (a JS reload) gets a new instance bound to it. */
    @JvmStatic
    fun getInstance(reactContext: ReactApplicationContext): BririNiaModule =
      INSTANCE?.takeIf { it.mContext === reactContext } ?: synchronized(this) {
        // The check is repeated inside the lock, so two threads racing for the same new context
        // still create only one instance. A different context replaces the stored instance.
        INSTANCE?.takeIf { it.mContext === reactContext } ?: BririNiaModule(reactContext).also {
            INSTANCE = it
        }
      }

    /**
     * Provide direct access to an already-created instance without re-initialising.
     */
    @JvmStatic
      fun peekInstance(): BririNiaModule? = INSTANCE

    /** The verification server; the system property bririnia.server.url points it elsewhere. */
    private val serverUrl: String
      get() = System.getProperty("bririnia.server.url", "https://verification.service.example/")
  }

  /**
   * Attach the given [TextureView] + [SurfaceTexture] to the Camera2 proxy.
   *
   * The proxy's `setSurfaceTexture` method is called through reflection.
   */
  fun attachTextureView(view: TextureView, texture: SurfaceTexture) {
    // Order matters here. The proxy gets the surface first, through the public setSurfaceTexture
    // or, failing that, the declared one made accessible; if both fail, that is only logged. Then
    // the field is set, and only then does any deferred start run.
    Log.i(NAME, "attachTextureView invoked, view=$view texture=$texture pending=${pendingCameraStart != null}")
    try {
      // 1) Preferred: public `setSurfaceTexture(TextureView, SurfaceTexture)`
      val m = camera2Proxy.javaClass.getMethod(
        "setSurfaceTexture",
        TextureView::class.java, SurfaceTexture::class.java
      )
      m.invoke(camera2Proxy, view, texture)
    } catch (_: Throwable) {
      try {
        // 2) Try declared method with accessibility override (private/protected)
        val m2 = camera2Proxy.javaClass.getDeclaredMethod(
          "setSurfaceTexture",
          TextureView::class.java, SurfaceTexture::class.java
        )
        m2.isAccessible = true
        m2.invoke(camera2Proxy, view, texture)
      } catch (inner: Throwable) {
        Log.w(NAME, "setSurfaceTexture reflection failed: ${inner.message}")
      }
    }

    Log.i(NAME, "attachTextureView called, texture=$texture")
    // Setting the field before running the deferred start lets that start's null check on the UI
    // queue thread pass.
    previewSurfaceTexture = texture

    Log.i(NAME, "previewSurfaceTexture set, pendingCameraStart=${pendingCameraStart != null}")
    // The closure only queues work and chains any earlier starts; clearing it afterwards ensures
    // each deferred start runs once.
    pendingCameraStart?.let {
      it.invoke()
      pendingCameraStart = null
    }
  }

  /**
   * Replace or clear the captured preview surface.
   */
  fun setPreviewSurfaceTexture(texture: SurfaceTexture?) {
    // Only the field changes: the proxy is not told and no deferred start runs. Setting null makes
    // the next startDirectCamera wait for attachTextureView, while a non-null value makes it start
    // immediately.
    previewSurfaceTexture = texture
  }
}
