/*
 * Draws one or two short glowing bars that run around the view's border, and hides the view when
 * the run ends. A one-second ValueAnimator bouncing between 0 and 30 serves only as a clock. Each
 * change of its value makes onAnimationUpdate call setupShader, which moves the bars 20 px along
 * the perimeter, and then redraws, so drawEdge paints the bars from the stored offsets. Positions
 * are distances along the perimeter from the top-left corner. The first bar goes clockwise; the
 * second, drawn only with two edge colors, goes counter-clockwise.
 */
package com.galverix.glance;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.galverix.glance.util.Logger;

public class RunningEdgeView extends EdgeView implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener{

    private int repeatCount;
    /**
     * The clockwise bar spans headOffset to tailOffset along the perimeter (top, right, bottom,
     * left). Both grow by 20 per step, so the bar stays 320 px long. joinOffset equals headOffset
     * while the bar lies on one side and differs from it while the bar crosses a corner.
     */
    private int joinOffset = 0;
    private int headOffset = 0;
    private int tailOffset = 320;


    /**
     * Same scheme for the counter-clockwise bar, whose perimeter runs left, bottom, right, top.
     */
    private int altJoinOffset = 0;
    private int altHeadOffset = 0;
    private int altTailOffset = 320;;

    public RunningEdgeView(Context context, EdgeViewBuilder style) {
        super(context, style);
        bitmapEnabled = false;

        // Software layer so the blur mask filter below takes effect; hardware-accelerated drawing
        // does not apply mask filters on every Android version.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The blur radius equals the stroke width, and INNER keeps the blur inside each bar's
        // rectangle.
        BlurMaskFilter blurFilter = new BlurMaskFilter(style.getStrokeWidth(), BlurMaskFilter.Blur.INNER);
        paint.setMaskFilter(blurFilter);
    }

    @Override
    protected void setupAnimator() {
        // The animated value is not used as a position; only its changes count as steps, and each
        // step moves the bars 20 px.
        animator = ValueAnimator.ofInt(0, 30);
        animator.setDuration(1000);
        // Integer division sets the number of extra runs, e.g. duration 7000 gives 7 repeats, so 8
        // one-second runs in all; 7999 also gives 7.
        repeatCount = style.getDuration()/1000;
        animator.setRepeatCount(repeatCount);
        // Reversing keeps the value changing when a run turns around, so the bars keep stepping on
        // every run.
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.addListener(this);
    }

    @Override
    protected void setupShader(float width, float height, float currentPosition) {

        // The first color runs clockwise from the top-left corner; joinOffset differs from
        // headOffset while the segment wraps around a corner.
        headOffset+=20;
        tailOffset+=20;
        if(this.tailOffset <= width){
            this.joinOffset = this.headOffset;
        }else if(this.tailOffset <= height + width){
            if(this.headOffset >= width){
                this.joinOffset = this.headOffset;
            }else{
                this.joinOffset = (int)width - this.headOffset;
            }
        }else if(this.tailOffset <= 2*width + height){
            if(this.headOffset >= width + height){
                this.joinOffset = this.headOffset;
            }else{
                this.joinOffset = (int)(width + height) - this.headOffset;
            }
        }else if(this.tailOffset <= (width+height)*2){
            if(this.headOffset >= 2*width + height){
                this.joinOffset = this.headOffset;
            }else{
                this.joinOffset = (int)(2*width + height) - this.headOffset;
            }
        }else if(this.tailOffset > (width+height)*2){
            // Once the head passes the full perimeter 2 * (width + height), both ends drop back by
            // that amount, which keeps the bar length and bounds the offsets. E.g. with perimeter
            // 6160, head 6160 and tail 6480 become 0 and 320.
            if(this.headOffset >= (width+height)*2){
                this.headOffset = this.headOffset - (int)((width + height)*2);
                this.tailOffset = this.tailOffset - (int)((width + height)*2);
                this.joinOffset = this.headOffset;
            }else{
                this.joinOffset = (int)((width + height)*2) - this.headOffset;
            }
        }

        // The second color runs counter-clockwise from the top-left corner.
        if(style.getEdgeColors().length > 1){
            altHeadOffset+=20;
            altTailOffset+=20;
            // These checks mirror the clockwise ones with width and height swapped, since this bar
            // goes down the left side first.
            if(this.altTailOffset <= height){
                this.altJoinOffset = this.altHeadOffset;
            }else if(this.altTailOffset <= width + height){
                if(this.altHeadOffset >= height){
                    this.altJoinOffset = this.altHeadOffset;
                }else {
                    this.altJoinOffset = (int)height - this.altHeadOffset;
                }
            }else if(this.altTailOffset <= 2*height + width){
                if(this.altHeadOffset >= width + height){
                    this.altJoinOffset = this.altHeadOffset;
                }else {
                    this.altJoinOffset = (int)(width + height) - this.altHeadOffset;
                }
            }else if(this.altTailOffset <= (width+height)*2){
                if(this.altHeadOffset >= 2*height + width){
                    this.altJoinOffset = this.altHeadOffset;
                }else {
                    this.altJoinOffset = (int)(2*height + width) - this.headOffset;
                }
            }else if(this.altTailOffset > (width+height)*2){
                if(this.altHeadOffset >= (width+height)*2){
                    this.altHeadOffset = this.altHeadOffset - (int)((width + height)*2);
                    this.altTailOffset = this.altTailOffset - (int)((width + height)*2);
                    this.altJoinOffset = this.altHeadOffset;
                }else{
                    this.altJoinOffset = (int)((width + height)*2) - this.altHeadOffset;
                }
            }
        }
    }

    @Override
    protected void drawEdge(Canvas canvas, Paint paint) {
        paint.setColor(style.getEdgeColors()[0]);
        final float strokeWidth = style.getStrokeWidth();

        if(this.joinOffset == this.headOffset) {

            if (this.headOffset < width) {
                canvas.drawRect(this.headOffset, 0, this.tailOffset, strokeWidth, paint);
            } else if(this.headOffset < width + height){

                //right
                canvas.drawRect(this.width - strokeWidth, this.headOffset - this.width,this.width, this.tailOffset - this.width, paint);

            }else if(this.headOffset < width*2 + height){

                //bottom
                canvas.drawRect(this.width*2 + this.height - this.tailOffset,
                        this.height - strokeWidth,
                        this.width*2 + this.height - this.headOffset,
                        this.height, paint);

            }else if(this.headOffset < (width+height)*2){

                //left
                canvas.drawRect(0,
                        (this.width+this.height)*2 - this.tailOffset,
                        strokeWidth,
                        (this.width+this.height)*2 - this.headOffset, paint);

            }
        }else{
            // Corner case: one rectangle runs from the head to the end of its side, and a second
            // runs from the corner to the tail on the next side.
            if (this.headOffset < width) {
                canvas.drawRect(this.headOffset, 0, this.width, strokeWidth, paint);
                canvas.drawRect(this.width - strokeWidth, 0, this.width, this.tailOffset - this.width, paint);

            } else if(this.headOffset < width + height){

                //right
                canvas.drawRect(this.width - strokeWidth, this.headOffset - this.width,this.width, this.height, paint);

                //bottom
                canvas.drawRect(this.width*2 + this.height - this.tailOffset,
                        this.height - strokeWidth,
                        this.width, this.height, paint);

            }else if(this.headOffset < width*2 + height){

                //bottom
                canvas.drawRect(0, this.height - strokeWidth,this.width*2 + this.height - this.headOffset, this.height, paint);

                //left
                canvas.drawRect(0,
                        (this.width+this.height)*2 - this.tailOffset,
                        strokeWidth,
                        this.height, paint);
            }else if(this.headOffset < (width+height)*2){

                //left
                canvas.drawRect(0, 0, strokeWidth, (this.width+this.height)*2 - this.headOffset,  paint);

                //top
                canvas.drawRect(0, 0,
                        this.tailOffset - (this.width+this.height)*2,
                        strokeWidth, paint);

            }
        }


        // The counter-clockwise bar uses its own mapping: left y = offset, bottom x = offset -
        // height, right y = 2*height + width - offset, top x = 2*(width + height) - offset.
        if(style.getEdgeColors().length > 1){
            paint.setColor(style.getEdgeColors()[1]);

            if(this.altJoinOffset == this.altHeadOffset) {

                if (this.altHeadOffset < height) {
                    canvas.drawRect(0, this.altHeadOffset, strokeWidth, this.altTailOffset, paint);
                } else if(this.altHeadOffset < width + height){

                    //bottom
                    canvas.drawRect(this.altHeadOffset - this.height, this.height - strokeWidth,this.altTailOffset - this.height, this.height, paint);

                }else if(this.altHeadOffset < height*2 + width){

                    //right
                    canvas.drawRect(this.width - strokeWidth,
                            this.height*2 + this.width - this.altTailOffset,
                            this.width,
                            this.height*2 + this.width - this.altHeadOffset, paint);

                }else if(this.altHeadOffset < (width+height)*2){

                    //top
                    canvas.drawRect((this.width+this.height)*2 - this.altTailOffset,
                            0,
                            (this.width+this.height)*2 - this.altHeadOffset,
                            strokeWidth, paint);

                }
            }else{
                // Across a corner, the bar is drawn as the piece before the corner plus the piece
                // after it.
                if (this.altHeadOffset < height) {
                    canvas.drawRect(0, this.headOffset, strokeWidth, this.height, paint);
                    canvas.drawRect(0, this.height - strokeWidth, this.altTailOffset - this.height, this.height, paint);

                } else if(this.altHeadOffset < width + height){

                    //bottom
                    canvas.drawRect(this.altHeadOffset - this.height, this.height - strokeWidth, this.width, this.height, paint);

                    //right
                    canvas.drawRect(this.width - strokeWidth, this.height*2 + this.width - this.altTailOffset, this.width, this.height, paint);

                }else if(this.altHeadOffset < height*2 + width){

                    //right
                    canvas.drawRect(this.width - strokeWidth, 0, this.width, this.height*2 + this.width - this.altHeadOffset, paint);

                    //top
                    canvas.drawRect((this.width+this.height)*2 - this.altTailOffset, 0, this.width, strokeWidth, paint);

                }else if(this.altHeadOffset < (width+height)*2){

                    //top
                    canvas.drawRect(0, 0, (this.width+this.height)*2 - this.altHeadOffset, strokeWidth, paint);

                    //left
                    canvas.drawRect(0, 0, strokeWidth, this.altTailOffset - (this.width + this.height)*2,  paint);
                }
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // GONE takes the view out of layout once all runs finish, so it neither draws nor takes
        // space.
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Cancelling hides the view the same way as finishing.
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Several frames can report the same int, so the bars step only when the value differs from
     * lastValue. This ties movement to the number of value changes rather than to the frame rate.
     * Exceptions are logged so that a failing frame does not escape the animator callback.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        try {
            Object value = this.animator.getAnimatedValue();
            if (value != null) {
                int currentPos = Integer.class.cast(value);
                if (this.lastValue != currentPos) {
                    this.lastValue = currentPos;
                    setupShader(width, height, currentPos);
                    // Redraws the whole view area after the offsets move.
                    this.invalidate(0, 0, width, height);
                }
            }
        }catch (Exception ex){
            Logger.logException(ex.getMessage(), ex);
        }
    }
}
