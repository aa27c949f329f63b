/*
 * Static helpers build and show a custom-styled toast: a toast_layout view with an optional icon,
 * coloured text and a nine-patch frame that can be tinted. One Toast object is created on first
 * use and reused. Each buildToast call therefore replaces its view and duration and returns that
 * same shared object. showToast builds through makeErrorToast from the stored context, so
 * setAppContext must run first. getDrawableCompat and setViewBackground pick APIs by SDK level.
 */
package com.peldebex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("InflateParams")
public class ToastUtils {

    /**
     * Set through setAppContext and read by showToast; null until then.
     */
    private static Context appContext = null;
    private static Toast toast;
    private static Handler handler = new Handler(Looper.getMainLooper());

    private static final int colorWhite = Color.parseColor("#FFFFFF");
    private static final int colorRed = Color.parseColor("#FD4C5B");
    private static final int colorIndigo = Color.parseColor("#3F51B5");
    private static final int colorGreen = Color.parseColor("#388E3C");
    private static final int colorOrange = Color.parseColor("#FFA900");

    public static Context getAppContext() {
        return appContext;
    }

    public static final Drawable tintedToastFrame(Context context, int toastColor){
        // The cast requires toast_frame to be a nine-patch; SRC_IN keeps the frame's alpha shape
        // and replaces its colours with toastColor.
        NinePatchDrawable mutated = (NinePatchDrawable) getDrawableCompat(context, R.drawable.toast_frame);
        mutated.setColorFilter(new PorterDuffColorFilter(toastColor, PorterDuff.Mode.SRC_IN));
        return mutated;
    }

    public static Toast makeErrorToast(Context context, String message, int duration, boolean withIcon){
        return buildToast(context,
                message,
                getDrawableCompat(context, R.drawable.ic_clear_white_48dp),
                colorWhite,
                colorRed,
                duration,
                withIcon,
                true);
    }

    public static Toast buildToast(Context context,
                                   String message,
                                   Drawable iconResId,
                                   int textColorInt,
                                   int frameColorInt,
                                   int duration,
                                   boolean withIcon,
                                   boolean tintFrameBg) {
        // Created with the first caller's context and kept for later calls, whatever context they
        // pass.
        if (toast == null) {
            toast = new Toast(context);
        }
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the root element's layout parameters are not applied; the
        // class-level SuppressLint covers this.
        View layout = inflater.inflate(R.layout.toast_layout, null);

        ImageView toast_icon = layout.findViewById(R.id.toast_icon);
        TextView toast_text = layout.findViewById(R.id.toast_text);
        // With tintFrameBg false the frame keeps its own colours and frameColorInt goes unused.
        Drawable frameDrawable = tintFrameBg ?
                tintedToastFrame(context, frameColorInt) : getDrawableCompat(context, R.drawable.toast_frame);
        setViewBackground(layout, frameDrawable);

        if (withIcon) {
            // The icon is set as the ImageView's background, not its image; a null icon with
            // withIcon true throws before any text is set.
            if (iconResId == null)
                throw new IllegalArgumentException("Avoid passing 'icon' as null if 'withIcon' is set to true");
            else
                setViewBackground(toast_icon, iconResId);
        } else {
            // GONE also removes the icon's space from the layout.
            toast_icon.setVisibility(View.GONE);
        }
        toast_text.setTextColor(textColorInt);
        toast_text.setText(message);

        toast_text.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        toast.setView(layout);
        // duration is passed through unchanged; Toast takes LENGTH_SHORT or LENGTH_LONG.
        toast.setDuration(duration);
        return toast;
    }

    public static void setAppContext(Context context) {
        ToastUtils.appContext = context;
    }

    public static final void setViewBackground(View view, Drawable background) {
        // View.setBackground exists from API 16; older levels use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    public static void showToast(String msg, int duration) {
        // Without a prior setAppContext, the null context fails once makeErrorToast uses it.
        makeErrorToast(getAppContext(), msg, duration, true).show();
    }

    public static final Drawable getDrawableCompat(Context context, int drawableResId) {
        // Context.getDrawable arrived in API 21; before that, Resources.getDrawable is used
        // without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(drawableResId);
        } else {
            return context.getResources().getDrawable(drawableResId);
        }
    }
}
