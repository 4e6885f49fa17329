package com.sky.switcher;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small overlay questions with two answers, shown over the game. */
final class Prompts {
    static View shown;

    private Prompts() {}

    /** Asks whether the badge arrived; does nothing when the overlay window cannot be added. */
    static void show(Context context, String kind, final PromptCallback callback) {
        if (!"dispatch".equals(kind) || shown != null) return;
        final WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(12 * density);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEE202020);
        background.setCornerRadius(12 * density);
        box.setBackground(background);
        TextView question = new TextView(context);
        question.setText("游戏里收到这枚徽章了吗？");
        question.setTextColor(0xFFFFFFFF);
        box.addView(question);
        LinearLayout answers = new LinearLayout(context);
        box.addView(answers);
        for (final boolean arrived : new boolean[] {true, false}) {
            Button button = new Button(context);
            button.setText(arrived ? "收到了" : "没收到");
            button.setOnClickListener(v -> {
                try { windows.removeView(box); } catch (RuntimeException ignored) {}
                shown = null;
                callback.onAnswer(arrived);
            });
            answers.addView(button);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = Math.round(48 * density);
        try {
            windows.addView(box, params);
            shown = box;
        } catch (RuntimeException error) {
            TapDiagnostics.logEvent(context, "prompt-failed", "kind", kind, "error", error.getClass().getSimpleName());
        }
    }
}
