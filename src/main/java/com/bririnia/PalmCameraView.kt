package com.bririnia

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import com.facebook.react.bridge.ReactContext

class PalmCameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {

    // Whether the surface went to the module, which then holds it.
    private var surfaceForwarded = false

    init {
        // Receive surface lifecycle callbacks on this view itself.
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        android.util.Log.i("PalmCameraView", "SurfaceTexture available w=$width h=$height")
        val ctx = context
        // This flag is only logged.
        val isCtxReact = ctx is ReactContext
        android.util.Log.i("PalmCameraView", "ctxClass=${context.javaClass.name}, hasReactCtx=$isCtxReact")
        // If the module does not exist yet, this surface is never forwarded, because this callback
        // fires only once per surface.
        val sdk = BririNiaModule.peekInstance()
        if (sdk != null) {
            android.util.Log.i("PalmCameraView", "peekInstance success \u2013 forwarding surface")
            sdk.attachTextureView(this, surface)
            surfaceForwarded = true
        } else {
            android.util.Log.w("PalmCameraView", "BririNiaModule not yet initialized")
        }
    }

    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself, so whoever holds
     * it must release it; a surface the module never got is released by TextureView.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = !surfaceForwarded

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
