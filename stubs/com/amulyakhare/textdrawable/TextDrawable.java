// Stand-in for the TextDrawable library (com.amulyakhare.textdrawable), which is not served.
// Written from the app's callers: TextDrawable.builder().beginConfig().bold().fontSize(n)
// .textColor(c).endConfig().buildRound(text, colour) gives a Drawable that fills an oval with the
// colour and draws the text centred on it.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private final String text;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int fontSize;

    private TextDrawable(Builder b, String text, int color) {
        this.text = text == null ? "" : text;
        this.fontSize = b.fontSize;
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(color);
        // Without a chosen text colour, pick black or white, whichever reads better on the fill.
        int textColor = b.textColor != null ? b.textColor : (isLight(color) ? Color.BLACK : Color.WHITE);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, b.bold ? Typeface.BOLD : Typeface.NORMAL));
        textPaint.setFakeBoldText(b.bold);
    }

    public static Builder builder() {
        return new Builder();
    }

    private static boolean isLight(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        canvas.drawOval(new RectF(bounds), shapePaint);
        int size = fontSize > 0 ? fontSize : Math.min(bounds.width(), bounds.height()) / 2;
        textPaint.setTextSize(size);
        // Centre the text box vertically: the baseline sits half the ascent+descent below the centre.
        float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** One object serves both the config step (beginConfig ... endConfig) and the build step. */
    public static class Builder {
        private boolean bold;
        private int fontSize = -1;
        private Integer textColor;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
