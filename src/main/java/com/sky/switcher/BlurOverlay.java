/*
 * Shows a caller-supplied layout full screen in a borderless translucent Dialog whose window
 * background can be blurred across windows on API 31 and above. create builds and shows the
 * overlay; it returns null on older platforms or when any runtime error occurs, releasing whatever
 * was already built. updateBlur recomputes the blur radius from three flags: whether the system
 * currently allows cross-window blur (tracked through a listener), a failure flag that stays set
 * once set, and the hidden flag. release removes the listener, turns the blur off, dismisses the
 * dialog and detaches the layout, and after that every later blur update does nothing.
 */
package com.sky.switcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.function.Consumer;

final class BlurOverlay {

    /**
     * Radius in pixels passed to Window.setBackgroundBlurRadius.
     */
    static final int BLUR_RADIUS = 80;

    private final WindowManager windowManager;
    private final Dialog dialog;
    private final FrameLayout contentLayout;
    /**
     * Kept in a field so the same listener instance can be unregistered in release.
     */
    private final Consumer<Boolean> blurListener;
    private int blurRadius;
    private boolean released;
    private boolean blurEnabled;
    private boolean blurFailed;
    private boolean hidden;
    private boolean blurListening;

    private BlurOverlay(Context context, WindowManager windowManagerRef, FrameLayout layout,
                        float radiusPx) {
        windowManager = windowManagerRef;
        contentLayout = layout;
        // Callbacks that arrive after release are ignored; a null value counts as blur disabled.
        blurListener = enabled -> {
            if (released) return;
            blurEnabled = Boolean.TRUE.equals(enabled);
            updateBlur();
        };
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Touches outside the window go straight to the content layout, so the dialog's
                // own outside-touch handling never sees them.
                if (ev.getActionMasked() == MotionEvent.ACTION_OUTSIDE) return contentLayout.dispatchTouchEvent(ev);
                return super.dispatchTouchEvent(ev);
            }
        };
        // The overlay cannot be dismissed with Back or by tapping outside; only release closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // Thrown inside create's try block, so create returns null instead of failing.
        if (window == null) throw new IllegalStateException("overlay_window_missing");
        GradientDrawable background = new GradientDrawable();
        // Fully transparent, so the only visible background is the blur, with corners rounded to
        // radiusPx.
        background.setColor(0x00000000);
        background.setCornerRadius(radiusPx);
        window.setBackgroundDrawable(background);
        window.setElevation(0F);
        // 清除 DecorView 的内边距
        window.getDecorView().setPadding(0, 0, 0, 0);
        // Lets the content lay out behind the system bars on API 30 and above.
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
        dialog.setContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    boolean isBlurEnabled() {
        return blurEnabled;
    }

    WindowManager.LayoutParams getWindowParams() {
        // Assumes the dialog still has a window, which the constructor has checked.
        return dialog.getWindow().getAttributes();
    }

    int getBlurRadius() {
        return blurRadius;
    }

    /**
     * Works on a copy, so the caller's params object is never changed, and forces hardware
     * acceleration, no window animation and no dimming behind the window.
     */
    void applyLayoutParams(WindowManager.LayoutParams params) {
        WindowManager.LayoutParams nextParams = new WindowManager.LayoutParams();
        nextParams.copyFrom(params);
        nextParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // 关闭窗口动画
        nextParams.windowAnimations = 0;
        nextParams.dimAmount = 0F;
        dialog.getWindow().setAttributes(nextParams);
        // 透明系统栏，内容铺满屏幕
        Window window = dialog.getWindow();
        if (window == null) return;
        // Together with the transparent bar colours below, this lets the content extend under the
        // status and navigation bars.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        );
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        );
        window.setStatusBarColor(0x00000000);
        window.setNavigationBarColor(0x00000000);
        // Without this, the system may add a contrast scrim behind the bars on API 29 and above.
        if (Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
        window.getDecorView().setPadding(0, 0, 0, 0);
    }

    static BlurOverlay create(Context context, WindowManager windowManager,
                              FrameLayout contentLayout,
                              WindowManager.LayoutParams params, float radiusPx) {
        // Callers must handle null, which is also the result on any platform below API 31.
        if (Build.VERSION.SDK_INT < 31) return null;
        BlurOverlay overlay = null;
        try {
            overlay = new BlurOverlay(context, windowManager, contentLayout, radiusPx);
            overlay.showWindow(params);
            return overlay;
        } catch (RuntimeException error) {
            // overlay is non-null only if the constructor succeeded, so a failure in showWindow
            // still dismisses the dialog and detaches the layout.
            if (overlay != null) overlay.release();
            return null;
        }
    }

    void release() {
        // Safe to call more than once; only the first call does any work.
        if (released) return;
        released = true;
        if (Build.VERSION.SDK_INT >= 31) {
            // The listener is removed only if showWindow marked it as registered.
            if (blurListening) {
                blurListening = false;
                try {
                    windowManager.removeCrossWindowBlurEnabledListener(blurListener);
                } catch (RuntimeException ignored) {
                }
            }
            try {
                dialog.getWindow().setBackgroundBlurRadius(0);
            } catch (RuntimeException ignored) {
            }
        }
        // Reset whether or not clearing the window blur succeeded.
        blurRadius = 0;
        try {
            dialog.dismiss();
        } catch (RuntimeException ignored) {
        }
        // A View can have only one parent, so detaching the layout lets it be attached somewhere
        // else afterwards.
        if (contentLayout.getParent() instanceof ViewGroup parent) parent.removeView(contentLayout);
    }

    private void showWindow(WindowManager.LayoutParams params) {
        // The params are applied once before show and again after it, so they are set on the
        // window once it has been added.
        applyLayoutParams(params);
        dialog.show();
        applyLayoutParams(params);
        if (Build.VERSION.SDK_INT >= 31) {
            // The current state is read first; the listener then reports later changes.
            blurEnabled = windowManager.isCrossWindowBlurEnabled();
            // Set before registering, so release will still try to remove the listener if
            // registration throws.
            blurListening = true;
            windowManager.addCrossWindowBlurEnabledListener(blurListener);
        }
        updateBlur();
    }

    void setHidden(boolean value) {
        hidden = value;
        updateBlur();
    }

    private void updateBlur() {
        if (released) return;
        if (Build.VERSION.SDK_INT >= 31) {
            // The radius is BLUR_RADIUS only when blur is allowed, has not failed and the overlay
            // is not hidden. For example, enabled and not failed but hidden gives 0.
            int nextRadius = blurEnabled && !blurFailed && !hidden ? BLUR_RADIUS : 0;
            try {
                dialog.getWindow().setBackgroundBlurRadius(nextRadius);
                blurRadius = nextRadius;
            } catch (RuntimeException error) {
                // Once set this flag is never cleared, so every later update keeps the radius at
                // 0.
                blurFailed = true;
                blurRadius = 0;
                try {
                    dialog.getWindow().setBackgroundBlurRadius(0);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }
}
