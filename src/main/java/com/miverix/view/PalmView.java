/*
 * A vertical LinearLayout that inflates palm_layout into itself and keeps references to a log
 * TextView, an image view, a camera SurfaceView and a button from that layout. Callers read the
 * image and surface views through getters, may swap the held references with setters, and add
 * timestamped lines to the log through refreshLogView. The draw, measure and layout overrides only
 * call the superclass.
 */
package com.miverix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miverix.palm.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PalmView extends LinearLayout {


    private TextView logView;
    private ImageView showImageView;
    private SurfaceView cameraSurfaceView;

    private Button switchBtn;
    private final String TAG = "ZTPalmDebugView";

    public PalmView(Context context) {
        super(context);
        // Passing this as the root attaches the layout's children to this view, so the
        // findViewById lookups below must come after it.
        LayoutInflater.from(context).inflate(R.layout.palm_layout, this);
        setOrientation(VERTICAL);
        this.logView = findViewById(R.id.logView);
        // Bottom gravity keeps the newest appended lines at the lower edge, and the scrolling
        // movement method lets the user scroll back through older lines.
        logView.setGravity(Gravity.BOTTOM);
        logView.setMovementMethod(ScrollingMovementMethod.getInstance());

        this.showImageView = findViewById(R.id.show_palm_view);
        this.cameraSurfaceView = findViewById(R.id.surface_view);

        this.switchBtn = findViewById(R.id.switch_btn);
    }



    public ImageView getShowImageView() {
        return showImageView;
    }

    /**
     * Only the field is replaced; the inflated view stays in the layout, so later getter calls
     * return the new object while the screen keeps showing the old one.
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

    @SuppressLint("SimpleDateFormat")
    public void refreshLogView(String text){
        // A new formatter on each call gives a timestamp in year-month-day hour:minute:second
        // form, so passing "ready" appends a new line holding that timestamp followed by ":
        // ready".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String dateStr = sdf.format(date);
        // Each entry starts with a newline, so the first entry leaves an empty line above it.
        logView.append("\n" + dateStr + ": " + text);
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
