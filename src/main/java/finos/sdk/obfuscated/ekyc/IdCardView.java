package finos.sdk.obfuscated.ekyc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors;

/**
 * ID-1 card illustration, drawn to fill the view: the front shows a portrait box and text lines,
 * the back the gold chip and three MRZ lines. Used where no card photo exists yet.
 */
public class IdCardView extends View {
    private CardSide side = CardSide.FRONT;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public IdCardView(Context context) {
        super(context);
    }

    public CardSide getSide() {
        return side;
    }

    public void setSide(CardSide side) {
        this.side = side;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        EKPalette palette = ThemeColors.buildPalette(getContext());
        float w = getWidth();
        float h = getHeight();
        float radius = h * 0.08f;

        // Card body: teal on the front, cream on the back.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(side == CardSide.FRONT ? palette.cardTeal : palette.cardCream);
        rect.set(0f, 0f, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);

        int lineColor = Color.argb(90, 20, 30, 40);
        float lineH = h * 0.06f;
        if (side == CardSide.FRONT) {
            // Portrait box on the left third, four text lines to its right.
            paint.setColor(Color.argb(70, 255, 255, 255));
            rect.set(w * 0.06f, h * 0.22f, w * 0.32f, h * 0.84f);
            canvas.drawRoundRect(rect, radius / 2f, radius / 2f, paint);
            paint.setColor(lineColor);
            float[] lengths = {0.50f, 0.42f, 0.46f, 0.30f};
            for (int i = 0; i < lengths.length; i++) {
                float top = h * (0.26f + i * 0.15f);
                rect.set(w * 0.38f, top, w * (0.38f + lengths[i]), top + lineH);
                canvas.drawRoundRect(rect, lineH / 2f, lineH / 2f, paint);
            }
        } else {
            // Gold chip at the top left, three MRZ lines along the bottom.
            paint.setColor(Color.parseColor("#E5BF74"));
            rect.set(w * 0.08f, h * 0.18f, w * 0.26f, h * 0.44f);
            canvas.drawRoundRect(rect, radius / 2f, radius / 2f, paint);
            paint.setColor(lineColor);
            for (int i = 0; i < 3; i++) {
                float top = h * (0.60f + i * 0.11f);
                rect.set(w * 0.08f, top, w * 0.92f, top + lineH);
                canvas.drawRoundRect(rect, lineH / 2f, lineH / 2f, paint);
            }
        }
    }
}
