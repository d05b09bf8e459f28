/*
 * Draws a rounded grey outline around whichever view has focus in a window, as an overlay on the
 * decor view. install attaches one outline per window and refreshes it before every draw. Views
 * whose background was registered through preserve, SurfaceViews, and disabled or hidden views get
 * no outline.
 */
package com.lorrorex.games;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

final class DialogFocusOutline extends Drawable {
    /**
     * Weak sets, so registered backgrounds and windows don't keep their dialogs alive after they
     * close.
     */
    private static final Set<Drawable> existing =
        Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Window> installed =
        Collections.newSetFromMap(new WeakHashMap<>());
    private final ViewGroup root;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect current = new Rect();
    private final Rect next = new Rect();
    private final float inset, radius;
    static void preserve(Drawable drawable) { existing.add(drawable); }
    private DialogFocusOutline(ViewGroup root) {
        this.root = root;
        float density = root.getResources().getDisplayMetrics().density;
        inset = 2f * density;
        radius = 6f * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(inset);
        paint.setColor(0xffd0d3d8);
    }
    static void install(Window window) {
        // A repeated install for the same window returns at once, so listeners and overlays are
        // never added twice.
        if(!installed.add(window)) return;
        ViewGroup root = (ViewGroup)window.getDecorView();
        DialogFocusOutline drawable = new DialogFocusOutline(root);
        root.getOverlay().add(drawable);
        // Returning true lets every frame proceed. update only invalidates when the rectangle or
        // the root size changed.
        root.getViewTreeObserver().addOnPreDrawListener(() -> {
            drawable.update();
            return true;
        });
    }
    private void update() {
        View focus = root.findFocus();
        // A focused ListView is outlined around its selected row rather than the whole list.
        if(focus instanceof ListView) focus = ((ListView)focus).getSelectedView();
        next.setEmpty();
        if(root.hasWindowFocus() && focus != null && focus != root && focus.isShown()
        && focus.isEnabled() && !existing.contains(focus.getBackground())
        && !(focus instanceof SurfaceView)) {
            focus.getDrawingRect(next);
            root.offsetDescendantRectToMyCoords(focus, next);
            // Clips the rectangle to the root, so a partly scrolled-off view is outlined only
            // where it is visible.
            next.intersect(0, 0, root.getWidth(), root.getHeight());
        }
        if(current.equals(next) && getBounds().width() == root.getWidth()
        && getBounds().height() == root.getHeight()) return;
        current.set(next);
        setBounds(0, 0, root.getWidth(), root.getHeight());
        invalidateSelf();
    }
    @Override public void draw(Canvas canvas) {
        if(current.isEmpty()) return;
        // The rectangle is pulled in by the stroke width, so the 2dp line stays inside the focused
        // view's bounds.
        canvas.drawRoundRect(current.left + inset, current.top + inset, current.right - inset,
            current.bottom - inset, radius, radius, paint);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
