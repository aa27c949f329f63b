/*
 * An image view that, once rounding is enabled, draws according to shapeType: 0 keeps the normal
 * image drawing and strokes a rectangular border over it, 2 fills a rounded rectangle, and every
 * other value fills a circle. For the filled shapes the drawable is turned into a bitmap, wrapped
 * in a clamped BitmapShader and scaled through a matrix; fillPaint paints the shape with it and
 * borderPaint strokes the outline. onMeasure squares the view for shape 1 and onSizeChanged
 * prepares the rectangles. onDraw rebuilds the shader and paints on every frame. With rounding
 * disabled it draws like the base image view.
 */
package com.peldebex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class RoundImageView extends AppCompatImageView {
    private static final String TAG = RoundImageView.class.getSimpleName();
    /**
     * Bitmaps made from non-bitmap drawables use ARGB_8888, which keeps an alpha channel.
     */
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private RectF roundRect;
    private boolean roundEnable = false;
    private RectF borderRect;
    /**
     * Corner radius in pixels for shape 2, defaulting to 10dp; for circles, onMeasure and onDraw
     * overwrite it with half the diameter.
     */
    private int radius;

    private Paint borderPaint;
    private Paint fillPaint;
    private Shader shader;
    private Matrix matrix;

    private int shapeType = 0;
    /**
     * Side of the square a circle is drawn in; updateShader scales shape 1 bitmaps so their
     * shorter side matches it.
     */
    private int diameter;
    private int borderWidth;
    private int borderColor;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView, defStyleAttr, 0);
        radius = array.getDimensionPixelSize(R.styleable.RoundImageView_radius,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        borderWidth = array.getDimensionPixelSize(R.styleable.RoundImageView_borderWidth, 0);
        shapeType = array.getInt(R.styleable.RoundImageView_shapeType, 0);
        // Border colour defaults to opaque white and border width to 0 when the attributes are
        // absent.
        borderColor = array.getColor(R.styleable.RoundImageView_borderColor, 0xffffffff);
        array.recycle();
        matrix = new Matrix();
        fillPaint = new Paint();
        borderPaint = new Paint();
    }

    /**
     * BitmapDrawables return their own bitmap. Other drawables are rendered into a new bitmap at
     * their intrinsic size, except ColorDrawables, which get a 2x2 bitmap filled with their
     * colour. Any exception, such as createBitmap rejecting a non-positive intrinsic size, is
     * printed and yields null, leaving fillPaint with its previous shader.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if(drawable == null) return null;
        if(drawable instanceof BitmapDrawable){
            return ((BitmapDrawable) drawable).getBitmap();
        }else{
            try{
                Bitmap bitmap = null;
                if( drawable instanceof ColorDrawable){
                    bitmap = Bitmap.createBitmap(2,2, BITMAP_CONFIG);
                } else{
                    bitmap = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
                }
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            } catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }
    }

    private void updateShader() {
        Drawable drawable = getDrawable();
        if(drawable == null) return;
        fillPaint.setAntiAlias(true);
        // Goes through the override below, which forces CENTER_CROP when rounding is on and the
        // shape is not 0.
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setAntiAlias(true);

        Bitmap bitmap = toBitmap(drawable);
        if(bitmap != null){
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale = 1.0f;
            // Shape 1 scales the bitmap's shorter side to the diameter, e.g. a 200x100 bitmap with
            // diameter 50 gets 0.5. Shape 2 takes the larger axis ratio so the bitmap covers the
            // view, e.g. a 300x100 view with a 100x100 bitmap gets max(3, 1) = 3. Other shapes
            // keep 1.
            if( shapeType == 1 ){
                int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                scale = 1.0f * diameter / size;
            } else if( shapeType == 2 ){
                scale = Math.max(getWidth()*1.0f/bitmap.getWidth(),getHeight()*1.0f/bitmap.getHeight());
            }
            matrix.setScale(scale,scale);
            shader.setLocalMatrix(matrix);
            fillPaint.setShader(shader);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(!roundEnable) {
            super.onDraw(canvas);
            return;
        }
        // Rebuilt on every frame, so new border colours, border widths and drawables apply without
        // separate update paths.
        updateShader();

        // Shape 0 lets the base class draw the image, then strokes a border along the canvas
        // edges.
        if( shapeType == 0 ){
            super.onDraw(canvas);
            if( borderPaint != null){
                canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(),borderPaint);
            }
        } else{
            // Without a drawable, the filled shapes draw nothing at all, border included.
            if(getDrawable() == null) return;
            if( shapeType == 2 ){
                if( roundRect == null ){
                    roundRect = new RectF(0,0,getWidth(),getHeight());
                }
                canvas.drawRoundRect( roundRect,radius,radius,fillPaint);
                if( borderPaint != null ){
                    // borderRect is created here if rounding was enabled after onSizeChanged ran.
                    if( borderRect == null ){
                        borderRect = new RectF(borderWidth / 2, borderWidth / 2, getWidth() - borderWidth /2, getHeight() - borderWidth /2);
                    }
                    // The border is stroked on a rectangle inset by half its width, with a corner
                    // radius 5 pixels smaller than the fill's.
                    canvas.drawRoundRect(borderRect,radius - 5, radius - 5, borderPaint);
                }
            } else{
                // Recomputed here because onMeasure squares only shape 1. E.g. a 120x80 view gives
                // diameter 80 and radius 40, centred at (40, 40). The fill shrinks by the whole
                // border width and the stroke by half, so the stroke's outer edge touches the
                // square's sides and its inner edge meets the fill.
                diameter = Math.min(getMeasuredWidth(), getMeasuredHeight());
                radius = diameter / 2;
                canvas.drawCircle(radius,radius,radius - borderWidth,fillPaint);
                if( borderPaint != null ){
                    canvas.drawCircle(radius,radius,radius - borderWidth/2,borderPaint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measure runs first; for circles the result is then cut to a square of its
        // shorter side, e.g. 120x80 becomes 80x80.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if( roundEnable ){
            if( shapeType == 1 ){
                diameter = Math.min(getMeasuredWidth(), getMeasuredHeight());
                radius = diameter / 2;
                setMeasuredDimension(diameter, diameter);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH){
        super.onSizeChanged(w, h, oldW, oldH);
        // Rectangles are rebuilt only when rounding is already on; borderRect is inset by half the
        // stroke so the stroke stays inside the view.
        if( roundEnable ){
            if( shapeType == 2 ){
                roundRect = new RectF(0,0,getWidth(),getHeight());
            }
            borderRect = new RectF(borderWidth / 2, borderWidth / 2, getWidth() - borderWidth /2, getHeight() - borderWidth /2);
        }
    }

    public void setBorderColor(int borderColor) {
        if (this.borderColor != borderColor) {
            this.borderColor = borderColor;
            postInvalidate();
        }
    }

    public void setBorderWidth(int borderWidth) {
        if (this.borderWidth != borderWidth) {
            this.borderWidth = borderWidth;
            // Rebuilt here because its inset is half the border width.
            borderRect = new RectF(this.borderWidth / 2, this.borderWidth / 2, getWidth() - this.borderWidth / 2, getHeight() - this.borderWidth / 2);
            postInvalidate();
        }
    }

    public void setRoundEnable(boolean roundEnable){
        // Nothing is invalidated or re-measured; onMeasure and onSizeChanged read this flag, so it
        // takes full effect when set before the first measure pass, as ColorSeeker does in its
        // constructor.
        this.roundEnable = roundEnable;
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // With rounding off the call passes through. With rounding on, shape 0 ignores the
        // request, and other shapes always end up CENTER_CROP, any other requested type being
        // printed as an exception rather than thrown.
        if (!roundEnable) {
            super.setScaleType(scaleType);
        } else if (shapeType != 0) {
            try {
                if (ScaleType.CENTER_CROP != scaleType) {
                    throw new IllegalArgumentException("scaleType of RoundImageView must be ScaleType.CENTER_CROP");
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            super.setScaleType(ScaleType.CENTER_CROP);
        }
    }

    public void setType(int type) {
        // Only redraws; with no requestLayout, the squaring that onMeasure does for shape 1
        // follows at the next measure pass.
        if( shapeType != type ){
            shapeType = type;
            postInvalidate();
        }
    }
}
