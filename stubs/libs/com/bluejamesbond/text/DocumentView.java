// Stand-in for TextJustify-Android's DocumentView (not served on Maven Central): a small view that draws its text justified, every line of a paragraph but the last stretched to the full width.
package com.bluejamesbond.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DocumentView extends View {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private final List<String[]> lines = new ArrayList<String[]>();
    /** Per line: whether it ends its paragraph, and so is left aligned instead of stretched. */
    private final List<Boolean> paragraphEnds = new ArrayList<Boolean>();
    private int laidOutWidth = -1;

    public DocumentView(Context context) {
        this(context, null);
    }

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            setText(a.getText(0));
            a.recycle();
        }
    }

    public void setText(CharSequence text) {
        if (TextUtils.equals(this.text, text)) {
            return;
        }
        this.text = text == null ? "" : text;
        laidOutWidth = -1;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) Math.ceil(paint.measureText(text.toString())) + getPaddingLeft() + getPaddingRight();
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        breakLines(width - getPaddingLeft() - getPaddingRight());
        int height = lines.size() * lineHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private int lineHeight() {
        return (int) Math.ceil(paint.getFontSpacing());
    }

    private void breakLines(int available) {
        if (available == laidOutWidth) {
            return;
        }
        laidOutWidth = available;
        lines.clear();
        paragraphEnds.clear();
        float space = paint.measureText(" ");
        for (String paragraph : text.toString().split("\n")) {
            List<String> line = new ArrayList<String>();
            float lineWidth = 0;
            for (String word : paragraph.trim().split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                float wordWidth = paint.measureText(word);
                if (!line.isEmpty() && lineWidth + space + wordWidth > available) {
                    lines.add(line.toArray(new String[line.size()]));
                    paragraphEnds.add(false);
                    line.clear();
                    lineWidth = 0;
                }
                lineWidth += (line.isEmpty() ? 0 : space) + wordWidth;
                line.add(word);
            }
            lines.add(line.toArray(new String[line.size()]));
            paragraphEnds.add(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        breakLines(available);
        float space = paint.measureText(" ");
        float baseline = getPaddingTop() - paint.ascent();
        for (int i = 0; i < lines.size(); i++) {
            String[] words = lines.get(i);
            float wordsWidth = 0;
            for (String word : words) {
                wordsWidth += paint.measureText(word);
            }
            float gap = space;
            if (!paragraphEnds.get(i) && words.length > 1) {
                gap = (available - wordsWidth) / (words.length - 1);
            }
            float x = getPaddingLeft();
            for (String word : words) {
                canvas.drawText(word, x, baseline, paint);
                x += paint.measureText(word) + gap;
            }
            baseline += lineHeight();
        }
    }
}
