/*
 * Wraps a password EditText in a FrameLayout with an eye-shaped ImageButton laid over its right
 * edge, which switches the text between masked and plain. The button's Eye drawable holds a
 * visible flag that follows the input's transformation method. Only the hide runnable and the
 * click listener change that flag. Focus links and a key listener let a D-pad move between the
 * field and the button and leave the pair vertically. Losing window focus masks the text again.
 */
package com.lorrorex.games;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/** Keyboard-friendly in-field reveal toggle. */
final class PasswordVisibility {
    /**
     * Returns the holder, which the caller places in its layout instead of the input. addView
     * reparents the input, so the input must not already have a parent.
     */
    static View wrap(EditText input) {
        float density = input.getResources().getDisplayMetrics().density;
        int edge = Math.round(48 * density);
        FrameLayout holder = new FrameLayout(input.getContext());
        holder.setMinimumHeight(Math.round(56 * density));
        input.setSaveEnabled(false); // keep credentials out of saved view state
        // The extra right padding equals the button width (96 px at density 2.0), so typed text
        // never runs under the button.
        input.setPadding(input.getPaddingLeft(), input.getPaddingTop(),
                input.getPaddingRight() + edge, input.getPaddingBottom());
        holder.addView(input, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ImageButton reveal = new ImageButton(input.getContext());
        reveal.setId(View.generateViewId());
        int pad = Math.round(12 * density);
        reveal.setPadding(pad, pad, pad, pad);
        StateListDrawable state = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches. Focused therefore comes before
        // pressed, and the empty catch-all comes last; moving the catch-all earlier would make it
        // match every state.
        int[] states = {android.R.attr.state_focused, android.R.attr.state_pressed, 0};
        for (int candidate : states) {
            GradientDrawable shape = new GradientDrawable();
            // Resting state is transparent; focused and pressed get a filled, outlined shape.
            shape.setColor(candidate == 0 ? Color.TRANSPARENT : 0xff12364b);
            shape.setCornerRadius(10 * density);
            if (candidate != 0) shape.setStroke(Math.round(2 * density), 0xff69f4ff);
            state.addState(candidate == 0 ? new int[] {} : new int[] {candidate}, shape);
        }
        DialogFocusOutline.preserve(state);
        reveal.setBackground(state);

        final class Eye extends Drawable {
            private boolean visible;
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            /**
             * Shapes are drawn in a 24-unit square scaled to the bounds, so 36 px bounds give 1.5
             * px per unit. save and restore keep the translate and scale out of the rest of the
             * button's drawing.
             */
            @Override public void draw(Canvas canvas) {
                canvas.save();
                canvas.translate(getBounds().left, getBounds().top);
                canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
                paint.setColor(0xffa8efff);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.8f);
                Path eye = new Path();
                eye.moveTo(2f, 12f);
                eye.cubicTo(7f, 3f, 17f, 3f, 22f, 12f);
                eye.cubicTo(17f, 21f, 7f, 21f, 2f, 12f);
                canvas.drawPath(eye, paint);
                canvas.drawCircle(12f, 12f, 3f, paint);
                if (visible) canvas.drawLine(3f, 3f, 21f, 21f, paint);
                canvas.restore();
            }
            @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter filter) {
                paint.setColorFilter(filter);
            }
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        }
        final Eye eye = new Eye();
        reveal.setImageDrawable(eye);
        String label = input.getHint() == null ? "senha" : input.getHint().toString();
        // Sets mask, icon and description back to the hidden state together. Running it once at
        // setup makes all three agree however the EditText was configured.
        final Runnable hide = () -> {
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            eye.visible = false;
            eye.invalidateSelf();
            reveal.setContentDescription("Mostrar " + label);
        };
        hide.run();
        reveal.setOnClickListener(ignored -> {
            // Switching the transformation method can move the cursor, so the selection is
            // captured first. It is restored afterwards, clamped to the current length, unless
            // either end was negative.
            int start = input.getSelectionStart();
            int end = input.getSelectionEnd();
            eye.visible = !eye.visible;
            input.setTransformationMethod(eye.visible
                    ? null : PasswordTransformationMethod.getInstance());
            if (start >= 0 && end >= 0) {
                input.setSelection(Math.min(start, input.length()),
                        Math.min(end, input.length()));
            }
            reveal.setContentDescription((eye.visible ? "Ocultar " : "Mostrar ") + label);
            eye.invalidateSelf();
        });
        holder.addView(reveal, new FrameLayout.LayoutParams(edge, edge,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        // The reverse link needs an id on the input, so one is generated when it has none.
        input.setNextFocusRightId(reveal.getId());
        if (input.getId() == View.NO_ID) input.setId(View.generateViewId());
        reveal.setNextFocusLeftId(input.getId());
        // Up and down on the button search from the input's position, so focus moves to the
        // neighbouring field instead of stopping here. When the search returns nothing or the
        // button itself, the event is not consumed.
        reveal.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN
                    || (keyCode != KeyEvent.KEYCODE_DPAD_UP
                            && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)) return false;
            View next = input.focusSearch(keyCode == KeyEvent.KEYCODE_DPAD_UP
                    ? View.FOCUS_UP : View.FOCUS_DOWN);
            return next != null && next != reveal && next.requestFocus();
        });
        holder.getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
            if (!focused) hide.run();
        });
        return holder;
    }
}
