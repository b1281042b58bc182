/*
 * Registers a React Native view type that wraps a PalmCameraView in a RelativeLayout. The camera
 * view's own surface callbacks hand the surface to the module. REACT_CLASS ties the JavaScript
 * name to this manager, and the prop setter finds the camera view as child 0.
 */
package com.bririnia

import android.widget.RelativeLayout
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

@ReactModule(name = PalmCameraViewManager.REACT_CLASS)
class PalmCameraViewManager : SimpleViewManager<RelativeLayout>() {

    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): RelativeLayout {
        android.util.Log.i("PalmCameraView", "Creating PalmCameraView within a RelativeLayout")
        val palmCameraView = PalmCameraView(reactContext)
        val relativeLayout = RelativeLayout(reactContext)
        // MATCH_PARENT in both directions makes the texture fill the layout. As the only child
        // added, it sits at index 0, where setUseFrontCamera looks for it.
        relativeLayout.addView(palmCameraView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        return relativeLayout
    }

    @ReactProp(name = "useFrontCamera", defaultBoolean = true)
    fun setUseFrontCamera(viewGroup: RelativeLayout, useFrontCamera: Boolean) {
        // The as? cast gives null if index 0 is empty or holds another view type, and then the let
        // block is skipped.
        val palmCameraView = viewGroup.getChildAt(0) as? PalmCameraView
        palmCameraView?.let {
            // The value is only logged; it is not forwarded to the camera.
            android.util.Log.i("PalmCameraView", "setUseFrontCamera called with: $useFrontCamera for view $it")
        }
    }

    companion object {
        const val REACT_CLASS = "PalmCameraView"
    }
}
