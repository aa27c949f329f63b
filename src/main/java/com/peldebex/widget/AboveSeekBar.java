/*
 * A custom ViewGroup inflates one LinearLayout holding a track image and a slider image, then
 * moves the slider sideways to follow touches. Measuring and layout are passed to that single
 * child, and onMeasure stores the track's measured width in trackWidth, which getProgress divides
 * the slider's x by. Each touch places the slider centred under the finger, clamped to the view's
 * edges. It then reports a progress fraction to the optional listener as a press, move or release,
 * depending on the event action.
 */
package com.peldebex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AboveSeekBar extends ViewGroup {
    private LinearLayout container;
    private ImageView slider;
    private ImageView background;
    /**
     * Zero until the first measure pass.
     */
    private int trackWidth;

    private OnSliderTouchListener listener;

    public AboveSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AboveSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflated with attachToRoot false, so addView below is the only attach; the cast requires
        // the layout's root to be a LinearLayout.
        container = (LinearLayout) LayoutInflater.from( context ).inflate(R.layout.view_above_seek_bar,this,false);
        addView(container);

        slider = container.findViewById(R.id.iv_slider);
        background = container.findViewById(R.id.iv_background);

        // Both drawable attributes are optional; a missing one leaves whatever image the inflated
        // layout already set.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AboveSeekBar, defStyleAttr, 0);
        Drawable seekDrawable = typedArray.getDrawable(R.styleable.AboveSeekBar_seekDrawable);
        if(seekDrawable != null){
            setSeekerDrawable(seekDrawable);
        }
        Drawable sliderDrawable = typedArray.getDrawable(R.styleable.AboveSeekBar_sliderDrawable);
        if(sliderDrawable != null){
            setSliderDrawable(sliderDrawable);
        }
        typedArray.recycle();
    }

    public double getProgress(){
        // E.g. slider x 150 over trackWidth 300 gives 0.5; results at or past either end are
        // pulled just inside the open range 0 to 1.
        double progress = (double) slider.getX() / trackWidth;
        if( progress >= 1 ) progress = 0.99f;
        if( progress <= 0 ) progress = 0.001f;
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        container.draw(canvas);
        canvas.save();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The container fills the whole view in local coordinates, so only width and height are
        // taken from l, t, r, b.
        container.layout(0,0,r - l,b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Specs go straight to the container, so this view takes exactly the container's measured
        // size.
        container.measure(widthMeasureSpec,heightMeasureSpec);
        setMeasuredDimension(container.getMeasuredWidth(),container.getMeasuredHeight());
        trackWidth = background.getMeasuredWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        int sliderWidth = slider.getWidth();
        // Three cases keep the slider inside the view. E.g. width 300, slider 40: x 10 becomes 0,
        // x 290 becomes 260, and x 100 becomes 80, so the slider's centre sits under the finger.
        if(x < sliderWidth/2){
            x = 0;
        } else if( x >= getWidth() - sliderWidth/2){
            x = getWidth() - sliderWidth;
        } else{
            x -= sliderWidth/2;
        }
        slider.setX(x);
        if(listener != null){
            // Uses the background's laid-out width and no clamping, so unlike getProgress this can
            // be exactly 0.
            double progress = (double) x/background.getWidth();
            // ACTION_CANCEL and every other non-DOWN, non-UP action falls into the default branch
            // and is reported as a move.
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    listener.onPress(this,progress);
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onRelease(this,progress);
                    break;
                default:
                    listener.onMove(this,progress);
                    break;
            }
        }
        // Always consuming the event keeps the following MOVE and UP events coming to this view.
        return true;
    }

    /**
     * The parameter type differs from View.setOnTouchListener, so this is an overload, not an
     * override.
     */
    public void setOnTouchListener(OnSliderTouchListener listener){
        this.listener = listener;
    }

    public void setSeekerDrawable(int resId){
        if(background!=null){
            background.setImageResource(resId);
        }
    }

    public void setSeekerDrawable(Drawable drawable){
        if(background != null){
            background.setImageDrawable(drawable);
        }
    }

    public void setSliderDrawable(int resId){
        if(slider!=null){
            slider.setImageResource(resId);
        }
    }

    public void setSliderDrawable(Drawable drawable){
        if( slider != null){
            slider.setImageDrawable(drawable);
        }
    }

    public interface OnSliderTouchListener{
        void onPress(AboveSeekBar seekBar, double progress);
        void onMove(AboveSeekBar seekBar, double progress);
        void onRelease(AboveSeekBar seekBar, double progress);
    }
}
