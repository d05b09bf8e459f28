/*
 * The host's part (what Android's system does, not app code): runs the app's activities under
 * Robolectric as a device would. It starts the activities the app asks for, finishes and resumes
 * them, and lets a person or a test read the screen (the texts of the visible views of the front
 * activity and of a showing dialog, with the focused view marked), tap a view or list item by its
 * text, type into a field found by its hint or description, press keys and let the app's clock run.
 */
package com.lorrorex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public final class Screen {
    private final Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Screens created without being resumed (see create). */
    private final List<ActivityController<? extends Activity>> held = new ArrayList<>();
    /** Screens that, when the app starts them, are created the same way. */
    private final List<Class<?>> holding = new ArrayList<>();

    /** Later starts of these screens create them without resuming them, as create does. */
    public void hold(Class<?>... types) {
        holding.addAll(java.util.Arrays.asList(types));
    }

    public Screen(Application app) {
        this.app = app;
    }

    /** Starts an activity as the launcher or the system would, then settles. */
    public Activity launch(Intent intent) {
        open(intent);
        settle();
        return front();
    }

    /**
     * Creates a screen that comes after sign-in without resuming it, so the licence check that
     * runs on resume (SessionWatch) neither passes nor sends it away.
     */
    @SuppressWarnings("unchecked")
    public Activity create(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).visible();
            held.add(controller);
            stack.add(controller);
            controller.windowFocusChanged(true); // its window is in front
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
                for (ActivityController<? extends Activity> c : stack) c.get().finish();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                for (ActivityController<? extends Activity> c : stack)
                    if (c.get().getClass() == type && !c.get().isFinishing()) {
                        for (ActivityController<? extends Activity> above : stack.subList(stack.indexOf(c) + 1, stack.size()))
                            above.get().finish();
                        c.newIntent(intent);
                        return;
                    }
            // As on a device, the new activity starts before the one it covers stops.
            ActivityController<? extends Activity> top = top();
            if (top != null && !held.contains(top)) top.pause();
            if (holding.contains(type)) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).visible();
                held.add(controller);
                stack.add(controller);
                controller.windowFocusChanged(true);
            } else stack.add(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
            if (top != null) top.stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    private ActivityController<? extends Activity> top() {
        for (int i = stack.size() - 1; i >= 0; i--)
            if (!stack.get(i).get().isFinishing()) return stack.get(i);
        return null;
    }

    /** The activity in front, or null when the app has closed. */
    public Activity front() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    /** Runs what is due on the main thread, starts requested activities and closes finished ones. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() == null || !isActivity(next)) continue;
                open(next);
                changed = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    // As on a device, the activity beneath comes back before the finished one stops.
                    boolean wasTop = c == stack.get(stack.size() - 1);
                    stack.remove(c);
                    if (!held.contains(c)) c.pause();
                    ActivityController<? extends Activity> top = top();
                    if (wasTop && top != null && top == stack.get(stack.size() - 1)) {
                        top.restart().start();
                        if (!held.contains(top)) top.resume().visible();
                        top.windowFocusChanged(true);
                    }
                    c.stop().destroy();
                    held.remove(c);
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    private boolean isActivity(Intent intent) {
        try {
            return Activity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Settles until the condition holds, letting background work run (real time, at most 15 s). */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("A tela não chegou ao estado esperado:\n" + show());
            Thread.sleep(20);
        }
    }

    /** Waits until some visible text contains the given text. */
    public void waitForText(String text) throws InterruptedException {
        waitFor(() -> show().contains(text));
    }

    /** Lets the app's clock run, settling as it goes. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** The dialog in front: the latest one still showing. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        Activity front = front();
        return front == null ? null : front.getWindow().getDecorView();
    }

    /** The screen as text: the front activity, then a showing dialog; '>' marks the focused view. */
    public String show() {
        StringBuilder out = new StringBuilder();
        Activity front = front();
        out.append("[").append(front == null ? "app fechado" : front.getClass().getSimpleName()).append("]\n");
        if (front != null) texts(front.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("[diálogo]\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String mark = view.isFocused() ? "> " : "  ";
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append(mark).append("[").append(field.getHint()).append(": ").append(field.getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(mark).append(((TextView) view).getText()).append('\n');
        } else if (view.getContentDescription() != null && view.isClickable()) {
            out.append(mark).append("(").append(view.getContentDescription()).append(")\n");
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++)
                if (list.getChildCount() == 0) out.append("  • ").append(list.getItemAtPosition(i)).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    private static View find(View view, java.util.function.Predicate<View> match) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the view whose text or description is the given one, or a list item with it. */
    public void tap(String text) {
        Dialog before = dialog();
        View root = root();
        java.util.function.Predicate<View> named = v -> v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().trim().equals(text)
                || text.contentEquals(String.valueOf(v.getContentDescription())) && v.isClickable();
        // A view that can be tapped (itself, an ancestor, or a list row) wins over a plain label.
        View view = find(root, v -> named.test(v) && tappable(v));
        if (view == null) view = find(root, named);
        if (view != null) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
            }
            closed(before);
            return;
        }
        ListView list = (ListView) find(root, v -> v instanceof ListView);
        if (list != null) for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).trim().equals(text)) {
                shadowOf(list).performItemClick(i);
                closed(before);
                return;
            }
        throw new AssertionError("Nada para tocar com o texto \"" + text + "\":\n" + show());
    }

    /** Settles; when the tap closed the last dialog, the front activity's window gets focus back. */
    private void closed(Dialog before) {
        settle();
        ActivityController<? extends Activity> top = top();
        if (before != null && dialog() == null && top != null) {
            top.windowFocusChanged(true);
            settle();
        }
    }

    private static boolean tappable(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.getParent() instanceof AdapterView) return true;
        }
        return false;
    }

    /** Types into the field found by its hint or content description. */
    public void type(String hint, String text) {
        View field = find(root(), v -> v instanceof EditText && (hint.contentEquals(String.valueOf(((EditText) v).getHint()))
                || hint.contentEquals(String.valueOf(v.getContentDescription()))));
        if (field == null) throw new AssertionError("Nenhum campo \"" + hint + "\":\n" + show());
        field.requestFocus();
        ((EditText) field).setText(text);
        settle();
    }

    public EditText field(String hint) {
        return (EditText) find(root(), v -> v instanceof EditText && hint.contentEquals(String.valueOf(((EditText) v).getHint())));
    }

    /** Presses and releases a key on the dialog in front, else on the front activity. */
    public void key(int code) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(now, now, action, code, 0);
            Dialog dialog = dialog();
            if (dialog != null) dialog.getWindow().getDecorView().dispatchKeyEvent(event);
            else if (front() != null) front().getWindow().getDecorView().dispatchKeyEvent(event);
            settle();
        }
    }

    /** Closes every activity, as the system does when the app goes away. */
    public void close() {
        for (ActivityController<? extends Activity> c : stack) c.get().finish();
        settle();
    }
}
