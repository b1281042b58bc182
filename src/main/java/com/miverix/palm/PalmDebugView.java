/*
 * Vertical debug panel inflated from palm_debug_layout, holding a scrolling log, an image view, a
 * camera surface and a button. refreshLogView appends timestamped lines to the log, and the
 * getters hand the image and surface views to callers.
 */
package com.miverix.palm;

import android.content.Context;
import android.graphics.Canvas;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PalmDebugView extends LinearLayout {

    private final String TAG = "ZTPalmDebugView";

    private TextView logView;
    private ImageView showImageView;
    private SurfaceView cameraSurfaceView;
    private Button switchBtn;

    public PalmDebugView(Context context) {
        super(context);
        // Inflating with this as root attaches the layout's views directly to the panel, so the
        // findViewById calls below resolve.
        LayoutInflater.from(context).inflate(R.layout.palm_debug_layout,this);
        this.setOrientation(LinearLayout.VERTICAL);
        logView = findViewById(R.id.logView);
        // Bottom gravity keeps the text anchored to the lower edge, and the movement method lets
        // it be scrolled by touch.
        logView.setGravity(Gravity.BOTTOM);
        logView.setMovementMethod(ScrollingMovementMethod.getInstance());
        showImageView = findViewById(R.id.show_palm_view);
        cameraSurfaceView = findViewById(R.id.surface_view);
        switchBtn = findViewById(R.id.switch_btn);
        switchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public ImageView getShowImageView() {
        return showImageView;
    }

    /**
     * Replaces only the field; the view shown in the layout stays where it was.
     */
    public void setShowImageView(ImageView showImageView) {
        this.showImageView = showImageView;
    }

    public SurfaceView getCameraSurfaceView() {
        return cameraSurfaceView;
    }

    public void setCameraSurfaceView(SurfaceView cameraSurfaceView) {
        this.cameraSurfaceView = cameraSurfaceView;
    }

    public void refreshLogView(String logStr){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Each entry starts on a new line with the local time in yyyy-MM-dd HH:mm:ss form. As a
        // TextView change, it must run on the UI thread.
        logView.append("\n" + df.format(new Date()) + ": " + logStr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

}
