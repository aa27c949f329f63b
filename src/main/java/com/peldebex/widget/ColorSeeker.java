/*
 * A touch-driven horizontal slider sits over a background image, built from one inflated layout
 * whose RoundImageView slider draws a white circle with a coloured border. Progress is a fraction
 * of the free travel, which is the container width minus the slider width. Each change of position
 * asks the OnSeekListener for the new border colour. If setProgress runs before the slider has
 * been measured, it only stores the value and raises a pending flag, and onDraw replays it once
 * sizes exist.
 */
package com.peldebex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Color picker bar: the slider's border color follows the slider's position, taken from the
 * listener's onSeek.
 */
public class ColorSeeker extends ViewGroup {
    private static final String TAG = ColorSeeker.class.getSimpleName();

    /**
     * Fraction of travel: 0 with the slider at the left edge, 1 when it touches the right edge.
     */
    private float progress = 0f;
    /**
     * Set when setProgress ran before the slider had a width; onDraw clears it after replaying,
     * using the fromUser value saved in pendingFromUser.
     */
    private boolean pendingUpdate = false;
    private boolean pendingFromUser = false;
    /**
     * Recorded in onMeasure; setProgress multiplies the free travel derived from it by progress.
     */
    private int containerWidth;

    private ViewGroup container;
    private ImageView background;
    private RoundImageView slider;

    private OnSeekListener seekListener;

    public ColorSeeker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeeker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.lay_color_seeker, this, false);
        addView(container);

        background = (ImageView) container.findViewById(R.id.iv_bg);
        slider = (RoundImageView) container.findViewById(R.id.iv_slider);

        slider.setRoundEnable(true);
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.shape_circle);
        // Tint -1 is 0xFFFFFFFF, opaque white, so the circle's fill is white and only the border
        // carries the chosen colour.
        DrawableCompat.setTint(drawable, -1);
        slider.setImageDrawable(drawable);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ColorSeeker, defStyleAttr, 0);
        // With the attribute absent the border colour is 0, fully transparent; the background
        // falls back to rgb_bar.
        slider.setBorderColor(typedArray.getColor(R.styleable.ColorSeeker_initialSliderColor, 0));
        background.setImageResource(typedArray.getResourceId(R.styleable.ColorSeeker_seekBackground, R.drawable.rgb_bar));

        typedArray.recycle();
        // a ViewGroup skips onDraw unless told otherwise, and onDraw replays a pending progress
        setWillNotDraw(false);
    }

    public void setProgress(float progress, boolean fromUser){
        this.progress = progress;
        // A zero measured width means no measure pass has run yet, so the position would come from
        // zero sizes; the listener is not asked for a colour in this branch either.
        if( slider.getMeasuredWidth() == 0){
            pendingUpdate = true;
            pendingFromUser = fromUser;
        } else{
            // E.g. containerWidth 300, slider 40, progress 0.5 puts the slider's left edge at 130,
            // centred in the bar.
            slider.setX( (containerWidth - slider.getMeasuredWidth())*progress );
            if(seekListener != null){
                slider.setBorderColor(seekListener.onSeek(progress, fromUser));
            }
        }
    }

    public void setValue(float progress, boolean fromUser){
        setProgress(progress, fromUser);
    }

    public float getProgress(){
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Replaying before container.draw lets this same frame show the slider at the stored
        // progress.
        if( pendingUpdate ){
            setProgress(progress, pendingFromUser);
            pendingUpdate = false;
        }
        container.draw(canvas);
        canvas.save();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        container.layout(0,0,r - l,b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the inflated root and also the two inner views with this view's specs;
        // containerWidth becomes the width setProgress uses for travel.
        measureChild(container,widthMeasureSpec,heightMeasureSpec);
        measureChild(background,widthMeasureSpec,heightMeasureSpec);
        measureChild(slider,widthMeasureSpec,heightMeasureSpec);
        containerWidth = container.getMeasuredWidth();
        setMeasuredDimension(containerWidth,container.getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops parent views from intercepting the rest of this gesture, so a scrolling parent
        // does not take over a drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX();
        // Only touches that keep the slider fully inside move it; touches within half a slider
        // width of either edge change nothing. E.g. width 300, slider 40: x must lie in [20, 280),
        // and x 100 puts the slider at 80 with progress 80/260, about 0.31.
        if(x >= slider.getWidth() * 0.5f && x < getWidth() - slider.getWidth() *0.5f){
            slider.setX(x - slider.getWidth()*0.5f);
            progress = slider.getX() / (getWidth() - slider.getWidth() );
            if(seekListener != null){
                slider.setBorderColor(seekListener.onSeek(progress, true));
            }
        }

        // Start and end are signalled even when the touch fell outside the movable range.
        if(seekListener != null){
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                seekListener.onSeekStart();
            } else if(event.getAction() == MotionEvent.ACTION_UP){
                seekListener.onSeekEnd();
            }
        }
        return true;
    }

    @Override
    public void setBackgroundResource(int resid) {
        background.setImageResource(resid);
    }

    public void setBorderColor(int color){
        slider.setBorderColor(color);
    }

    public void setOnSeekListener(OnSeekListener listener){
        seekListener = listener;
    }

    public interface OnSeekListener {
        void onSeekStart();
        /** Returns the slider's border color for the given progress. */
        int onSeek(float progress, boolean fromUser);
        void onSeekEnd();
    }
}
