/*
 * Draws a status card with the current time, date and access expiry on top of strips taken from
 * the bitmap shown by a given ImageView. All drawing uses a 445 by 151 design space scaled to the
 * view's size. refresh() reads the clock and the stored expiry, updates the accessibility
 * description when any text changed, and requests a redraw. The displayed text only changes when
 * refresh is called.
 */
package com.lorrorex.games;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class HomeStatusView extends View {
  private final ImageView composition;
  /**
   * One Paint serves every shape, so shader and style changes must be undone after use, as onDraw
   * does.
   */
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
      | Paint.ANTI_ALIAS_FLAG);
  private String time = "", date = "";
  private String expiry = "";

  HomeStatusView(Context context, ImageView composition) {
    super(context);
    this.composition = composition;
    setFocusable(false);
    setClickable(false);
  }

  void refresh() {
    Date now = new Date();
    String nextTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now);
    String nextDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(now);
    // Stored in seconds, hence the factor of 1000; 0 or an absent key shows the placeholder text.
    long until = Store.prefs(getContext()).getLong("display_access_until", 0L);
    String nextExpiry = until > 0L
        ? new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(until * 1000L))
        : "a confirmar online";

    // The description is rebuilt only when some text changed, but the view is redrawn on every
    // call.
    boolean changed = !nextTime.equals(time) || !nextDate.equals(date)
        || !nextExpiry.equals(expiry);
    time = nextTime;
    date = nextDate;
    expiry = nextExpiry;
    if (changed) setContentDescription("Hora " + time + ". Data " + date
        + ". Vencimento " + expiry);
    invalidate();
  }

  private void background(Canvas canvas, Bitmap source, RectF target) {
    canvas.save();
    canvas.clipRect(target);
    // Takes a strip from the top-left of the source in proportion to a 1280 by 720 layout: on a
    // 1280x720 bitmap that is 445 by 22 pixels, and never less than one pixel high.
    Rect tile = new Rect(0, 0,
        Math.round(source.getWidth() * 445f / 1280f),
        Math.max(1, Math.round(source.getHeight() * 22f / 720f)));
    // Repeats the strip in 22-unit rows at y 0, 22, up to 132; the clip keeps only the part inside
    // target.
    for (float y = 0; y < 154; y += 22) {
      canvas.drawBitmap(source, tile, new RectF(0, y, 445, y + 22), paint);
    }
    canvas.restore();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    // Maps the 445 by 151 design space onto the view.
    canvas.scale(getWidth() / 445f, getHeight() / 151f);

    // Tile strips of the composition bitmap behind the card, or fill a solid
    // colour when no bitmap is available.
    if (composition.getDrawable() instanceof BitmapDrawable) {
      Bitmap base = ((BitmapDrawable) composition.getDrawable()).getBitmap();
      background(canvas, base, new RectF(0, 26, 441, 87));
      background(canvas, base, new RectF(0, 87, 415, 121));
      background(canvas, base, new RectF(0, 121, 395, 140));
    } else {
      paint.setColor(0xFF242629);
      canvas.drawRect(0, 26, 441, 140, paint);
    }

    RectF frame = new RectF(20, 8, 377, 145);
    paint.setShader(new LinearGradient(20, 8, 377, 145,
        new int[]{0xFF143F83, 0xFF102958, 0xFF0B1B3C},
        null, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(frame, 12, 12, paint);
    // Clearing the shader keeps the later border, text and divider from being drawn with the
    // gradient.
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.5f);
    paint.setColor(0xFF588DCC);
    canvas.drawRoundRect(frame, 12, 12, paint);
    // Back to fill so the text below is not stroked.
    paint.setStyle(Paint.Style.FILL);

    paint.setColor(0xFF65D9FF);
    canvas.drawRoundRect(new RectF(37, 25, 40, 64), 1.5f, 1.5f, paint);
    paint.setColor(0xFFFFFFFF);
    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    paint.setTextSize(37);
    canvas.drawText(time, 53, 53, paint);
    paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    paint.setTextSize(17);
    paint.setColor(0xFFC4DCF5);
    canvas.drawText(date, 53, 79, paint);
    paint.setColor(0xFF3A5A85);
    canvas.drawRect(38, 93, 359, 94, paint);
    paint.setColor(0xFFD9E9FA);
    paint.setTextSize(16);
    canvas.drawText("Vencimento: " + expiry, 38, 122, paint);
    canvas.restore();
  }
}
