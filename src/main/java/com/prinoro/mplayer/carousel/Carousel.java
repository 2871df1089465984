/*
 * Shows a Gallery whose children overlap through negative spacing and are pushed back in depth in
 * proportion to their distance from the center. The selected child is drawn last so it appears on
 * top, and touches and scrolls are resolved against that overlapping layout. onSizeChanged stores
 * the center and half width that getChildStaticTransformation, pointToPosition and onScroll all
 * read, so their results depend on a size change having happened. Every constructor enables static
 * transformations, which makes Gallery call getChildStaticTransformation for each child.
 */
package com.prinoro.mplayer.carousel;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class Carousel extends Gallery {
    private final Camera mCamera = new Camera();
    /**
     * Camera depth applied at a distance of one half width from the center; it grows linearly with
     * that distance.
     */
    private static final float mDepthZ  = 600f;
    private float mCarouselCenterX;
    private float mCarouselCenterY;
    private float mCarouselHalfWidth;
    private int mSpacing;

    public Carousel(final Context context) {
        super(context);
        // Without this Gallery would not call getChildStaticTransformation.
        this.setStaticTransformationsEnabled(true);
    }

    public Carousel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setStaticTransformationsEnabled(true);
    }

    public Carousel(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.setStaticTransformationsEnabled(true);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        final int width = w - this.getPaddingLeft() - this.getPaddingRight();
        final int height = h - this.getPaddingTop() - this.getPaddingBottom();

        mCarouselHalfWidth = width / 2f;
        mCarouselCenterX = this.getPaddingLeft() + mCarouselHalfWidth;
        mCarouselCenterY = this.getPaddingTop() + height / 2f;
        
        // Example: a content height of 360 gives spacing -200, so neighbouring children overlap by
        // 200 px.
        mSpacing = (int)(-height / 1.8f);
        this.setSpacing(mSpacing); // negative spacing leads to overlapping of the images  
    }

    @Override
    protected boolean getChildStaticTransformation(final View child, final Transformation t) {
        final float childCenterX = getViewCenterX(child);
        final float distanceFromCenter = childCenterX - mCarouselCenterX;
        final boolean result;
        // Four half widths is two full carousel widths from the center.
        if (distanceFromCenter == 0 || Math.abs(distanceFromCenter) > 4 * mCarouselHalfWidth) {
            // don't do any smushy stuff if the child is dead center, or way off screen
            result = false;
        } else {
            // Example: half width 240 and distance 120 give 0.5, so the child is pushed back 300.
            final float percentFromCenter = Math.abs(distanceFromCenter / mCarouselHalfWidth);
            
            t.clear();
            t.setTransformationType(Transformation.TYPE_MATRIX);
    
            // push the child back in depth the farther it is from the center
            
			final Matrix m = t.getMatrix();
			// save and restore leave the shared camera unchanged between children.
			mCamera.save();
			mCamera.translate(0, 0, mDepthZ * percentFromCenter);

			mCamera.getMatrix(m); // modifies m

            mCamera.restore();
            
            // apply the depth transformation around a pivot that depends on the side of the child
            final float rotationPivotX = (distanceFromCenter > 0) ? mCarouselCenterX + 20 : mSpacing + 50;
            
            // Moving the pivot to the origin before the camera matrix and back afterwards makes
            // the depth shrink toward the pivot, not toward the view origin.
            m.preTranslate(-rotationPivotX, -mCarouselCenterY);
            m.postTranslate(rotationPivotX, mCarouselCenterY);
    
            result = true;
        }
        
        return result;
    }

    @Override
    protected int getChildDrawingOrder(final int childCount, final int i) {
        // Selected position converted to a child index.
        final int selectedViewIndex = this.getSelectedItemPosition() - this.getFirstVisiblePosition();
        final int result;
        if (selectedViewIndex < 0) {
            // When the selected position lies before the visible range, or nothing is selected,
            // the default order is kept.
            result = i;
        } else if (i == selectedViewIndex) {
            // Example with 5 children and selected index 2: steps 0..4 draw children 0, 1, 4, 3,
            // 2, so right-hand children go from far to near and the selected child comes last.
            result = childCount - 1;
        } else if (i >= selectedViewIndex) {
            result = childCount - 1 - (i - selectedViewIndex);
        } else {
            result = i;
        }
        
        return result;
    }

    /**
     * Children overlap, so hit testing starts at the selected child, which is drawn on top. It
     * walks toward the touched side and takes the first child whose horizontal bounds hold touchX.
     * If the walk leaves the visible range, or no child is selected, Gallery decides. A touch
     * exactly at the center walks left.
     */
    @Override
    public int pointToPosition(final int touchX, final int touchY) {
        final int first = this.getFirstVisiblePosition();
        final int last = this.getLastVisiblePosition();
        final int selected = this.getSelectedItemPosition();
        
        final int result;
        if (touchX > mCarouselCenterX) {
            int i = selected;
            View view;
            do {
                // The right-hand walk is bounded by both ends of the visible range.
                if (i < first || i > last) {
                    result = super.pointToPosition(touchX, touchY);
                    break;
                }
                
                // Child indexes are positions relative to the first visible one.
                view = this.getChildAt(i - first);
                if (touchX >= view.getLeft() && touchX <= view.getRight()) {
                    result = i;
                    break;
                }
                
                ++i;
            } while(true);
        } else {
            int i = selected;
            View view;
            do {
                if (i < first) {
                    result = super.pointToPosition(touchX, touchY);
                    break;
                }
                
                view = this.getChildAt(i - first);
                if (touchX >= view.getLeft() && touchX <= view.getRight()) {
                    result = i;
                    break;
                }
                
                --i;
            } while(true);
        }
        
        return result;
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // Gallery scrolls first; the selection is then snapped to whichever child now covers the
        // center more.
        super.onScroll(e1, e2, distanceX, distanceY);

        final int first = this.getFirstVisiblePosition();
        final int last = this.getLastVisiblePosition();
        final int selected = this.getSelectedItemPosition();
        
        int shiftTo = selected;
        // Example: center 240, right neighbour's right edge at 400 gives 160, selected child's
        // left edge at 60 gives 180; 160 < 180, so the neighbour is selected.
        if (distanceX > 0.0f && selected < last) {
            // scrolling to the right side
            final View rightSide = this.getChildAt(selected - first + 1);
            final float rightHalfWidth = rightSide.getRight() - mCarouselCenterX;
            final float leftHalfWidth = mCarouselCenterX - this.getChildAt(selected - first).getLeft();
            
            if (rightHalfWidth < leftHalfWidth) {
                shiftTo = selected + 1;
            }
        } else if (distanceX < 0.0f && selected > first) {
            // scrolling to the left side
            final float leftHalfWidth = mCarouselCenterX - this.getChildAt(selected - first - 1).getLeft();
            final float rightHalfWidth = this.getChildAt(selected - first).getRight() - mCarouselCenterX;
            
            if (rightHalfWidth > leftHalfWidth) {
                shiftTo = selected - 1;
            }
        }
        
        if (shiftTo != selected) {
            // The animated selection moves the carousel to the chosen child.
            this.setSelection(shiftTo, true);
        }
        
        // The scroll is always reported as handled.
        return true;
    }

    private static float getViewCenterX(final View view) {
        // Uses layout bounds only, not the static transformation.
        return view.getLeft() + view.getWidth() / 2f;
    }
}
