/*
 * Draws a TextView's text turned 90 degrees counterclockwise, so it reads upward. Measurement
 * swaps width and height; the constructor turns the gravity into vertical and horizontal flags
 * once, and onDraw uses them to pick an offset before rotating the canvas and drawing the text
 * layout. When the animated attribute is set, onDraw also scrolls the text along its length frame
 * by frame, using currentScrollX and isAnimating, which the start and stop methods control.
 */
package com.lorneno.ezcurrencydisplay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalCCWTextView extends AppCompatTextView {
    /**
     * At most one flag of each group is set in the constructor; if the gravity matches none,
     * onDraw keeps offsets of zero.
     */
    boolean isUp=false,isDown=false,isVCenter = false,isLeft = false,isRight = false,isHCenter = false;
    private String animated;
    /**
     * Scroll offset along the text's own direction, lowered by 2 on each animated frame.
     */
    private float currentScrollX = 0;
    private boolean isAnimating = true;

    public VerticalCCWTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
        // The flags are computed once here from the XML gravity; a later setGravity does not
        // change them.
        int gravity = getGravity();
        if (Gravity.isVertical(gravity) && ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)) {
            isDown =  true;
        } else if (Gravity.isVertical(gravity) && ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP)) {
            isUp = true;
        } else if (Gravity.isVertical(gravity) && ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)) {
            isVCenter =  true;
        }
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            isLeft =  true;
        } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            isRight =  true;
        } else if (Gravity.isHorizontal(gravity) && ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)) {
            isHCenter =  true;
        }
    }

    private void init(AttributeSet attrs) {
        // animated is null when the attribute is absent, which keeps the text still.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VerticalCCWTextView);

        //Fetching animated Text value from layout xml
        animated = a.getString(R.styleable.VerticalCCWTextView_animated);
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are swapped going in and the result swapped back: text needing 200 by 30 makes
        // the view 30 wide and 200 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final TextPaint textPaint = getPaint();
        String text = getText().toString();
        final float textWidth = textPaint.measureText(text);
        final Paint.FontMetrics metrics = textPaint.getFontMetrics();
        final float textHeight = metrics.descent - metrics.ascent;
        float dx=0,dy=0;
        int txtMargin = 2;
        int txtLineMargin = 14;

        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        // After rotate(-90), text runs upward from the translated point, so dy marks where it
        // starts: top-left starts at textWidth so it ends at the top edge, and bottom-left starts
        // at the bottom edge.
        if (isDown) {
            if (isLeft) {
                dx = -txtMargin;
                dy = getHeight();
            } else if (isRight) {
                dx = textHeight - txtMargin;
                dy = getHeight() + textWidth - txtMargin;
            } else if (isHCenter) {
                dx = ((getWidth() - textHeight - txtMargin)/2);
                dy = (getHeight() + ((getHeight() - textWidth)/2));
            }
        } else if (isUp){
            if (isLeft) {
                dx = -txtMargin;
                dy = textWidth;
            } else if (isRight) {
                dx = textHeight - txtMargin;
                dy = getHeight();
            } else if (isHCenter) {
                dx = (getWidth() - textHeight - txtLineMargin)/2;
                dy = (getHeight() - textWidth)/2 + textWidth + txtLineMargin;
            }
        } else if (isVCenter){
            if (isLeft) {
                dx = -txtMargin;
                dy = getHeight() - (getHeight()-textWidth)/2;
            } else if (isRight) {
                dx = textHeight - txtMargin;
                dy = getHeight() + ((getHeight() - textWidth)/2);
            } else if (isHCenter) {
                dx = ((getWidth() - textHeight - txtLineMargin)/2);
                dy = getHeight();
            }
        }

        canvas.translate(dx, dy);
        canvas.rotate(-90.0f);
        // Padding is applied after the rotation, so left padding moves the text along its length,
        // upward on screen.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());


        // Each frame shifts the text 2 px and requests another draw, so it redraws continuously
        // while animated is non-null, until stopMarqueeAnimation. For example, with a text width
        // of 200 and a line height of 30, it wraps at -250 back to 280.
        if (animated != null && isAnimating) {
            // Scrolling effect for the text
            canvas.translate(currentScrollX, 0);
            currentScrollX -= 2; // Adjust the speed of the scrolling effect

            // Restart the animation when the text has completely scrolled out
            invalidate(); // This will trigger the onDraw method again
            // invalidate has already queued the next frame, so the wrapped value takes effect
            // there.
            if (currentScrollX <= -getTextWidth() - 50) {
                currentScrollX = getTextWidth() + textHeight + 50; // Start from the right
            }
        }
        getLayout().draw(canvas);
        canvas.restore();
    }


    /**
     * Resumes from the stored offset; invalidate is needed because onDraw stops scheduling frames
     * while stopped.
     */
    public void startMarqueeAnimation() {
        isAnimating = true;
        invalidate();
    }

    /**
     * Without the scroll translate, the next redraw shows the text at its resting place, while
     * currentScrollX keeps its value for a later start.
     */
    public void stopMarqueeAnimation() {
        isAnimating = false;
    }

    public String getAnimated() {
        return animated;
    }

    public void setAnimated(String animated) {
        this.animated = animated;
        invalidate();
    }

    private int getTextWidth() {
        TextPaint textPaint = getPaint();
        return Math.round(textPaint.measureText(getText().toString()));
    }
}
