/*
 * Lets the user pick a color as hue (angle around an outer ring), saturation (distance from the
 * ring centre, mode 1 only) and brightness (vertical seeker position), held in the fields angel,
 * radio and linePercent. Touches on the ring and seeker update those fields, move the markers with
 * animators or direct position sets, then build an HSB UIColor and dispatch it to the registered
 * ColorListeners with a flag that is true on release. The public setters check the range, store
 * the value and post the marker animation and notification to the main looper. Layout-change
 * listeners re-apply the stored values once the inner layouts have real sizes, and measure and
 * layout keep the content at a 9:10 width-to-height ratio, centred.
 */
package com.oe.platform.android.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oe.platform.android.R;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.ByteReader;
import com.ws.utils.CallbackHolder;
import com.ws.utils.MathUtil;
import com.ws.utils.Util;
import com.ws.utils.Util.UIColor;

public class SimpleColorPicker extends ViewGroup {
    private final static String TAG = SimpleColorPicker.class.getSimpleName();
    private View seekerLay;
    private ImageView brtSeeker;
    private RelativeLayout brtLay;
    private RelativeLayout angelLay;
    private View switchMode;
    private View selectedColorBoard;
    private View insideCirBoard;
    private View centerColorDot;
    /**
     * Mode 1 shows the saturation marker and lets ring touches set saturation; mode 0 hides it,
     * shows the colour boards and pins saturation at 1.
     */
    private int mode = 1;
    private View rootView;
    public final CallbackHolder<ColorListener> colorListeners = new CallbackHolder<>();
    private ImageView outsideCircle;
    private ImageView selectCircle;
    private ImageView brtToken;
    private ImageView brtLine;
    private ImageView insideCircle;

    /**
     * Hue in degrees, kept in 0..360; it is divided by 360 wherever a UIColor is built.
     */
    private double angel = 0;
    /**
     * Brightness fraction 0..1 from the seeker: 1 at the top of its travel, 0 at the bottom.
     */
    private double linePercent = 1;
    /**
     * Saturation fraction 0..1: the distance of the touch from the ring centre divided by half the
     * ring width.
     */
    private double radio = 1;

    public SimpleColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated without attaching; the view is added as the only child at the end of the
        // constructor, after setMode has configured it.
        rootView = LayoutInflater.from(context).inflate(R.layout.simple_color_picker, this, false);
        outsideCircle = (ImageView) rootView.findViewById(R.id.outside_circle);
        insideCircle = (ImageView) rootView.findViewById(R.id.inside_circle);
        selectCircle = (ImageView) rootView.findViewById(R.id.select_circle);
        brtToken = (ImageView) rootView.findViewById(R.id.brt_token);
        brtLine = (ImageView) rootView.findViewById(R.id.brt_line);
        brtSeeker = (ImageView) rootView.findViewById(R.id.brt_seeker);
        seekerLay = rootView.findViewById(R.id.seeker_lay);
        brtLay = (RelativeLayout) rootView.findViewById(R.id.brt_lay);
        angelLay = (RelativeLayout) rootView.findViewById(R.id.angel_lay);


        switchMode = rootView.findViewById(R.id.switch_mode);
        switchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the switch alternates the mode: 1 becomes 0 and 0 becomes 1.
                setMode((mode + 1) % 2);
            }
        });



        selectedColorBoard = rootView.findViewById(R.id.selected_color_board);
        insideCirBoard = rootView.findViewById(R.id.inside_cir_board);

        // Touch handling, animators and layout listeners are set up only at run time, not in the
        // layout preview.
        if (!isInEditMode()) {
            outsideCircle.setOnTouchListener(touchListener);
            seekerLay.setOnTouchListener(touchListener);
            // The 0,0 values are placeholders; each use passes a single end value to
            // setFloatValues, so the animation runs from the view's current property value to that
            // target.
            rotationAnimator = ObjectAnimator.ofFloat(insideCircle, "rotation", 0, 0);
            rotationAnimator.setDuration(100);

            seekerYAnimator = ObjectAnimator.ofFloat(brtSeeker, "y", 0, 0);
            seekerYAnimator.setDuration(100);

            // The marker animators keep the default duration, unlike the 100 ms rotation and
            // seeker animators.
            selectXAnimator = ObjectAnimator.ofFloat(selectCircle, "x", 0, 0);
            selectYAnimator = ObjectAnimator.ofFloat(selectCircle, "y", 0, 0);

            // Positions read by setAngel, setRadio and setLinePercent are zero until these layouts
            // are laid out, so the stored values are applied again on their first layout.
            brtLay.addOnLayoutChangeListener(layoutListener);
            seekerLay.addOnLayoutChangeListener(layoutListener);
        }


        centerColorDot = rootView.findViewById(R.id.center_color_dot);

        setMode(mode);
        addView(rootView);
    }

    /**
     * Fires once per registered view, then detaches. brt_lay re-applies the hue (setAngel also
     * moves the saturation marker), and seeker_lay re-applies the brightness with the seeker's
     * real height.
     */
    private final OnLayoutChangeListener layoutListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            switch (v.getId()) {
                case R.id.select_circle: {
                    setRadio(radio);
                    break;
                }
                case R.id.brt_lay: {
                    setAngel(angel);
                    break;
                }
                case R.id.seeker_lay: {
                    setLinePercent(linePercent);
                    break;
                }
            }
            // The centre dot is painted here with saturation fixed at 1, whatever radio holds.
            centerColorDot.setBackgroundColor(new Util.UIColor(angel / 360, 1, linePercent).toColorInt());
            v.removeOnLayoutChangeListener(this);
        }
    };



    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            double hue, saturation, brightness;
            // Becomes true only on ACTION_UP and is passed to listeners to mark the released,
            // final choice; moves report false.
            ByteReader.BoolRef fix = new ByteReader.BoolRef(false);
            touchSwitch:
            switch (v.getId()) {
                case R.id.outside_circle: {
                    switch (event.getAction()) {
                        // ACTION_UP falls through on purpose, so the release point is applied like
                        // a move before listeners are told the choice is final.
                        case MotionEvent.ACTION_UP:
                            fix.value = true;
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE: {
                            break;
                        }
                        default: {
                            // other actions only notify the listeners
                            break touchSwitch;
                        }
                    }
                    // The ring centre is the view's position plus half its size; the touch point
                    // is the event's own coordinates.
                    double ox, oy, ex, ey;
                    ox = v.getX() + (v.getWidth() / 2.0);
                    oy = v.getY() + (v.getHeight() / 2.0);
                    ex = event.getX();
                    ey = event.getY();
                    // Shifting by 90 and adding 360 to negatives keeps the hue in 0..360; for
                    // example, a result of -135 becomes -45 and then 315.
                    angel = MathUtil.atan2Degrees(ex - ox, ey - oy);
                    angel = angel + 90;
                    if (angel < 0) angel += 360;
                    double enter_x = ex, enter_y = ey;
                    if (mode == 1) {
                        // The Euclidean distance from the centre is scaled by half the width and
                        // clamped: on a 400 px ring, a touch 100 px out gives 100 / 400 * 2 = 0.5.
                        radio = Math.abs(ox - ex);
                        radio = Math.pow(radio * radio + (oy - ey) * (oy - ey), 0.5);
                        radio = radio / v.getWidth() * 2;
                        if (radio <= 0) radio = 0;
                        if (radio >= 1) radio = 1;
                        // Undoes the +90 shift so cos and sin point at the touch. The marker
                        // travels within the radius minus 0.6 of its width, so it stays inside the
                        // ring, and half its size is subtracted to turn a centre point into a
                        // top-left position.
                        double angel = SimpleColorPicker.this.angel - 90;
                        double radius = outsideCircle.getWidth() / 2.0;
                        double offset = selectCircle.getWidth() * 0.6;
                        enter_x = radio * (radius - offset) * Math.cos(angel / 180 * Math.PI) + ox - selectCircle.getWidth() * 0.5;
                        enter_y = radio * (radius - offset) * Math.sin(angel / 180 * Math.PI) + oy - selectCircle.getHeight() * 0.5;
                    }
                    // A press animates markers to the new spot to smooth the jump. Moves and
                    // releases set positions directly and cancel any running marker animation,
                    // which would otherwise overwrite them.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        rotationAnimator.setFloatValues((float) angel);
                        rotationAnimator.start();
                        if (mode == 1) {
                            selectXAnimator.setFloatValues((float) enter_x);
                            selectYAnimator.setFloatValues((float) enter_y);
                            selectXAnimator.start();
                            selectYAnimator.start();
                        }
                    } else {
                        insideCircle.setRotation((float) angel);
                        if (selectXAnimator.isRunning()) selectXAnimator.cancel();
                        if (selectYAnimator.isRunning()) selectYAnimator.cancel();
                        selectCircle.setX((float) enter_x);
                        selectCircle.setY((float) enter_y);
                    }
                    break;
                }
                case R.id.seeker_lay: {
                    double start_y, height, end_y, enter_y, x;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            fix.value = true;
                            // On release, the seeker also plays an animation from ToastHelper
                            // before the shared handling below.
                            ToastHelper.Animations.animate(brtSeeker).start();
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE: {

                            break;
                        }
                        default: {
                            // other actions only notify the listeners
                            break touchSwitch;
                        }
                    }
                    // The seeker's travel runs from the layout's top to its height minus the
                    // seeker's own height. For example, with the top at 0 and a travel of 200, a
                    // touch at 150 gives (200 - 150) / 200 = 0.25.
                    start_y = seekerLay.getY();
                    enter_y = event.getY();
                    height = seekerLay.getHeight() - brtSeeker.getHeight();
                    end_y = start_y + height;
                    if (enter_y <= start_y) {
                        linePercent = 1;
                    } else if (enter_y >= end_y) {
                        linePercent = 0;
                    } else {
                        linePercent = (end_y - enter_y) / height;
                    }
                    // Any nonzero brightness below this fixed minimum is raised to it; exactly 0
                    // stays 0.
                    if (linePercent > 0 && linePercent <= 0.01568627450980392)
                        linePercent = 0.01568627450980392;
                    // Converts the fraction back to the seeker's top y, so it sits on the clamped
                    // value rather than under the finger.
                    x = linePercent * height;
                    x = end_y - x;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        seekerYAnimator.setFloatValues((float) x);
                        seekerYAnimator.start();
                    } else {
                        brtSeeker.setY((float) x);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // The color is always built from the stored fields, so events that skipped the
            // geometry (other actions or other views) re-send the current color.
            double angel = SimpleColorPicker.this.angel;
            double farther = radio, linePercent = SimpleColorPicker.this.linePercent;
            hue = angel / 360;
            saturation = farther;
            brightness = linePercent;
            double hueFinal = hue;
            double saturationFinal = saturation;
            double brightnessFinal = brightness;
            ByteReader.BoolRef fixFinal = fix;
            // Each listener callback builds the UIColor, repaints the centre dot and reports the
            // color with the release flag.
            colorListeners.dispatch(listener -> {
                UIColor color = new UIColor(hueFinal, saturationFinal, brightnessFinal);
                centerColorDot.setBackgroundColor(color.toColorInt());
                listener.onColorChanged(color, fixFinal.value);
            });
            return true;
        }
    };

    public double getAngel() {
        return angel;
    }

    public double getLinePercent() {
        return linePercent;
    }

    public int getMode() {
        return mode;
    }

    public double getRadio() {
        return radio;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The inflated root is drawn directly onto this view's canvas.
        rootView.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // If taller than 10:9, height shrinks to width / 0.9 and is centred vertically; otherwise
        // width becomes 0.9 * height, centred horizontally. For example, 900 x 1200 gives a height
        // of 1000 and oy = 100.
        if (changed) {
            double width = right - left;
            double height = bottom - top;
            double ox = 0;
            double oy = 0;
            if (height / width > (10.0 / 9.0)) {
                height = 1.0 * width / 0.9;
                oy = (bottom - top - height) / 2;
            } else {
                width = height * 0.9 / 1;
                ox = (right - left - width) / 2;
            }
            rootView.layout((int) ox, (int) oy, (int) (width + ox), (int) (height + oy));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        double width = getMeasuredWidth();
        double height = getMeasuredHeight();
        // Same 9:10 fit as onLayout. Only the child is measured with the fitted size and the
        // original spec modes; this view keeps the size super measured.
        if (height / width > (10.0 / 9.0)) {
            height = width * 1 / 0.9;
        } else {
            width = height * 0.9 / 1;
        }
        int xMode = MeasureSpec.getMode(widthMeasureSpec);
        int yMode = MeasureSpec.getMode(heightMeasureSpec);
        int xSpec = MeasureSpec.makeMeasureSpec((int) width, xMode);
        int ySpec = MeasureSpec.makeMeasureSpec((int) height, yMode);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, xSpec, ySpec);
        }
    }

    /**
     * Out-of-range values, including NaN, are ignored. The work runs later on the main thread and
     * reads angel and radio when it runs, so several quick calls all animate to the latest hue.
     */
    public void setAngel(double value) {
        if (!(value >= 0 && value <= 360))
            return;
        this.angel = value;

        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator.ofFloat(insideCircle, "rotation", insideCircle.getRotation(), (float) angel).start();
                    UIColor color = new UIColor(angel / 360, radio, linePercent);
                    centerColorDot.setBackgroundColor(color.toColorInt());
                    colorListeners.dispatch(new CallbackHolder.Receiver<ColorListener>() {
                        @Override
                        public void receive(ColorListener listener) {
                            listener.onColorChanged(color, true);
                        }
                    });
                    // Moves the saturation marker to the new angle; in mode 1 this also notifies
                    // listeners, after the notification above.
                    setRadio(radio);
                }
            });
        }
    }

    /**
     * Ignores values outside 0..1. The seeker geometry is read at call time, before layout may
     * have sized it, but the target y uses linePercent as it stands when the posted task runs.
     */
    public void setLinePercent(double value) {
        if (!(value >= 0 && value <= 1))
            return;
        linePercent = value;
        double start_y = seekerLay.getY();
        double height = seekerLay.getHeight() - brtSeeker.getHeight();
        double end_y = start_y + height;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator.ofFloat(brtSeeker, "y", brtSeeker.getY(), (float) (end_y - linePercent * height)).start();
                UIColor color = new UIColor(angel / 360, radio, linePercent);
                centerColorDot.setBackgroundColor(color.toColorInt());
                colorListeners.dispatch(new CallbackHolder.Receiver<ColorListener>() {
                    @Override
                    public void receive(ColorListener listener) {
                        listener.onColorChanged(color, true);
                    }
                });
            }
        });
    }

    public void setMode(int newMode) {
        // The range check is on the current mode. Only newMode 0 or 1 changes the views.
        if (mode >= 0 && mode < 2) {
            switch (newMode) {
                case 0: {
                    outsideCircle.setImageResource(R.drawable.picker_outside_color_small);
                    selectedColorBoard.setVisibility(View.VISIBLE);
                    insideCirBoard.setVisibility(View.VISIBLE);
                    selectCircle.setVisibility(View.INVISIBLE);
                    // Mode 0 forces full saturation, so colors reported from here on have
                    // saturation 1.
                    radio = 1;
                    break;
                }
                case 1: {
                    outsideCircle.setImageResource(R.drawable.hsb_circle_hard_small);
                    selectedColorBoard.setVisibility(View.INVISIBLE);
                    insideCirBoard.setVisibility(View.INVISIBLE);
                    selectCircle.setVisibility(View.VISIBLE);
                    // Set before setRadio, which only moves the marker and notifies listeners
                    // while mode is 1.
                    mode = newMode;
                    setRadio(radio);
                    break;
                }
            }
            mode = newMode;
        }
    }

    /**
     * Ignores values outside 0..1. In mode 0 it only stores the value; in mode 1 it places the
     * marker using the ring's position within its parent, animates it there and notifies listeners
     * with fix = true.
     */
    public void setRadio(double value) {
        if (!(value >= 0 && value <= 1))
            return;
        radio = value;
        if (mode == 1) {
            double angel = this.angel - 90,
                    ox = outsideCircle.getWidth() / 2.0,
                    oy = outsideCircle.getHeight() / 2.0,
                    offset = selectCircle.getWidth() * 0.6,
                    enter_x = ox + outsideCircle.getX() + radio * (ox - offset) * Math.cos(angel / 180 * Math.PI) - selectCircle.getWidth() * 0.5,
                    enter_y = Math.sin(angel / 180 * Math.PI) * ((ox - offset) * radio) + (oy + outsideCircle.getY()) - selectCircle.getHeight() * 0.5;
            selectXAnimator.setFloatValues((float) enter_x);
            selectYAnimator.setFloatValues((float) enter_y);
            selectXAnimator.start();
            selectYAnimator.start();
            UIColor color = new UIColor(this.angel / 360, radio, linePercent);
            centerColorDot.setBackgroundColor(color.toColorInt());
            colorListeners.dispatch(new CallbackHolder.Receiver<ColorListener>() {
                @Override
                public void receive(ColorListener listener) {
                    listener.onColorChanged(color, true);
                }
            });
        }
    }

    /**
     * A class with an empty callback, so listeners override only what they need.
     */
    public static class ColorListener {
        public void onColorChanged(UIColor color, boolean fix) {

        }
    }

    /**
     * Created only outside edit mode; every animated marker move reuses these four.
     */
    ObjectAnimator rotationAnimator, seekerYAnimator, selectXAnimator, selectYAnimator;


}
