/*
 * Fills the view's area with a solid colour except for a smooth dip cut into the middle of its top
 * edge, drawn as two joined cubic Bézier curves. onSizeChanged derives a radius from the height
 * and places the eight curve points from it and the width. onDraw then rebuilds a closed path from
 * those points on every draw and fills it with a paint whose colour comes from the curveColor
 * attribute or stays black. The points are only computed on a size change, so before the first
 * layout the path collapses to the origin and nothing visible is filled. Setters only store values
 * and never request a redraw.
 */
package com.lorneza.custom;

import com.lorneza.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Intrinsics;


/**
 * This is normal linear layout and just draw curve to match with bottom navigation bar curve.
 */
public final class CurvedLinearLayout extends LinearLayout {

    /**
     * Starts at 256 in every constructor, but onSizeChanged overwrites it with height / 4.2 before
     * deriving the points, so it is only a fallback.
     */
    private int curveCircleRadius;
    private Path curvePath;
    private Paint paint;
    /**
     * Black unless the curveColor attribute supplies another colour. init copies it into the paint
     * once, so later changes to this field alone do not recolour the drawing.
     */
    private Integer color = Color.BLACK;
    /**
     * Copied from the view size in onSizeChanged and used by onDraw as the path's right and bottom
     * edges.
     */
    private int navigationBarWidth;
    private int navigationBarHeight;

    /**
     * The left curve runs from the top edge down to the bottom of the dip. onSizeChanged writes
     * into these objects with set() rather than replacing them.
     */
    private android.graphics.Point mFirstCurveStartPoint = new android.graphics.Point();
    private android.graphics.Point mFirstCurveEndPoint = new android.graphics.Point();
    private android.graphics.Point mFirstCurveControlPoint2 = new android.graphics.Point();
    private android.graphics.Point mFirstCurveControlPoint1 = new android.graphics.Point();

    /**
     * The right curve climbs from the dip back to the top edge. onDraw never reads the start
     * point, because its second cubicTo continues from the first curve's end.
     */
    private android.graphics.Point mSecondCurveStartPoint = new android.graphics.Point();
    private android.graphics.Point mSecondCurveEndPoint = new android.graphics.Point();
    private android.graphics.Point mSecondCurveControlPoint1 = new android.graphics.Point();
    private android.graphics.Point mSecondCurveControlPoint2 = new android.graphics.Point();


    /**
     * No attributes are read here, so the colour stays black.
     */
    public CurvedLinearLayout(Context context) {
        super(context);
        this.curveCircleRadius = 256;
        init();
    }

    public CurvedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default style arguments are 0, so only explicitly set attributes are read.
        TypedArray typedArray = context != null ? context.obtainStyledAttributes(attrs, R.styleable.CurvedLinearLayout, 0, 0) : null;
        this.color = typedArray != null ? typedArray.getColor(R.styleable.CurvedLinearLayout_curveColor, this.color) : null;
        if (typedArray != null) {
            // The TypedArray is released only after the colour has been read from it.
            typedArray.recycle();
        }
        this.curveCircleRadius = 256;
        init();
    }

    /**
     * defStyleAttr only reaches the base class, because the attribute lookup below passes 0 for
     * the default style.
     */
    public CurvedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context != null ? context.obtainStyledAttributes(attrs, R.styleable.CurvedLinearLayout, 0, 0) : null;
        this.color = typedArray != null ? typedArray.getColor(R.styleable.CurvedLinearLayout_curveColor, this.color) : null;
        if (typedArray != null) {
            typedArray.recycle();
        }
        this.curveCircleRadius = 256;
        init();
    }

    /**
     * Must run after the colour is resolved, because the paint takes its colour here and nowhere
     * else. The transparent background leaves only the filled path coloured.
     */
    private void init() {
        this.curvePath = new Path();
        this.paint = new Paint();
        Paint tempPaint = this.paint;
        if (tempPaint != null) {
            // FILL_AND_STROKE fills the interior of the closed outline built in onDraw.
            tempPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        if (this.paint != null) {
            this.paint.setColor(this.color.intValue());
        }
        this.setBackgroundColor(Color.TRANSPARENT);
    }


    /**
     * Traces the outline clockwise and fills it. The trace follows the top edge to the dip, down
     * and up the two curves, along the rest of the top edge, then the right side, the bottom, and
     * finally the left side via close().
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.curvePath != null) {
            // Clears the previous draw's segments, which would otherwise pile up in the reused
            // path.
            this.curvePath.reset();
        }

        if (this.curvePath != null) {
            this.curvePath.moveTo(0.0f, 0.0f);
        }

        if (this.curvePath != null) {
            this.curvePath.lineTo((float) this.mFirstCurveStartPoint.x, (float) this.mFirstCurveStartPoint.y);
        }

        if (this.curvePath != null) {
            this.curvePath.cubicTo((float) this.mFirstCurveControlPoint1.x, (float) this.mFirstCurveControlPoint1.y, (float) this.mFirstCurveControlPoint2.x, (float) this.mFirstCurveControlPoint2.y, (float) this.mFirstCurveEndPoint.x, (float) this.mFirstCurveEndPoint.y);
        }

        if (this.curvePath != null) {
            // Starts from the current point, the first curve's end at the bottom centre of the
            // dip.
            this.curvePath.cubicTo((float) this.mSecondCurveControlPoint1.x, (float) this.mSecondCurveControlPoint1.y, (float) this.mSecondCurveControlPoint2.x, (float) this.mSecondCurveControlPoint2.y, (float) this.mSecondCurveEndPoint.x, (float) this.mSecondCurveEndPoint.y);
        }

        if (this.curvePath != null) {
            this.curvePath.lineTo((float) this.navigationBarWidth, 0.0f);
        }

        if (this.curvePath != null) {
            this.curvePath.lineTo((float) this.navigationBarWidth, (float) this.navigationBarHeight);
        }

        if (this.curvePath != null) {
            this.curvePath.lineTo(0.0f, (float) this.navigationBarHeight);
        }

        if (this.curvePath != null) {
            // Closing adds the left edge back to the top-left corner.
            this.curvePath.close();
        }

        // Intrinsics.throwNpe throws a NullPointerException. init sets the path and paint in every
        // constructor and nothing reassigns them, so these checks do not fire.
        if (canvas != null) {
            if (this.curvePath == null) {
                Intrinsics.throwNpe();
            }
            if (this.paint == null) {
                Intrinsics.throwNpe();
            }
            canvas.drawPath(this.curvePath, this.paint);
        }

    }

    /**
     * Recomputes every point from the new size. This is the only place the shape is derived, so
     * setter changes to the radius or size do not move the points.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Worked example: height 210 and width 1080 give a radius of (int)(210 / 4.2F) = 50.
        this.curveCircleRadius = (int) ((float) this.getHeight() / 4.2F);
        this.navigationBarWidth = this.getWidth();
        this.navigationBarHeight = this.getHeight();
        // For the example: 540 - 100 - 16 = 424, since the integer 50 / 3 is 16. The matching
        // right end below is 540 + 116 = 656, so the dip spans 232 px.
        this.mFirstCurveStartPoint.set(this.navigationBarWidth / 2 - this.curveCircleRadius * 2 - this.curveCircleRadius / 3, 0);
        // For the example: (int)(50 + 33.33) = 83, so the dip is 83 px deep at x = 540.
        this.mFirstCurveEndPoint.set(this.navigationBarWidth / 2, (int) ((float) this.curveCircleRadius + (float) this.curveCircleRadius / 1.5F));
        // Both fields now hold the same Point object, so a later set() on either moves both.
        this.mSecondCurveStartPoint = this.mFirstCurveEndPoint;
        this.mSecondCurveEndPoint.set(this.navigationBarWidth / 2 + this.curveCircleRadius * 2 + this.curveCircleRadius / 3, 0);
        // For the example: the control points are (449, -8), (515, 95), (565, 95) and (631, -8).
        // The outer pair sits slightly above the top edge, and the inner pair sits below the dip's
        // lowest point.
        this.mFirstCurveControlPoint1.set(this.mFirstCurveStartPoint.x + this.curveCircleRadius / 2, this.mFirstCurveStartPoint.y - this.curveCircleRadius / 6);
        this.mFirstCurveControlPoint2.set(this.mFirstCurveEndPoint.x - this.curveCircleRadius / 2, this.mFirstCurveEndPoint.y + this.curveCircleRadius / 4);
        this.mSecondCurveControlPoint1.set(this.mSecondCurveStartPoint.x + this.curveCircleRadius / 2, this.mSecondCurveStartPoint.y + this.curveCircleRadius / 4);
        this.mSecondCurveControlPoint2.set(this.mSecondCurveEndPoint.x - this.curveCircleRadius / 2, this.mSecondCurveEndPoint.y - this.curveCircleRadius / 6);
    }

    public final int getCurveCircleRadius() {
        return this.curveCircleRadius;
    }

    /**
     * The next size change overwrites this value before it affects the shape.
     */
    public final void setCurveCircleRadius(int curveCircleRadius) {
        this.curveCircleRadius = curveCircleRadius;
    }

    /**
     * Getters return the live Point objects, so mutating one changes the next draw.
     */
    public final android.graphics.Point getMFirstCurveControlPoint1() {
        return this.mFirstCurveControlPoint1;
    }

    public final void setMFirstCurveControlPoint1(android.graphics.Point point) {
        // checkParameterIsNotNull rejects null by throwing. The given Point is kept, so
        // onSizeChanged later overwrites its coordinates in place.
        Intrinsics.checkParameterIsNotNull(point, "<set-?>");
        this.mFirstCurveControlPoint1 = point;
    }

    public final android.graphics.Point getMFirstCurveControlPoint2() {
        return this.mFirstCurveControlPoint2;
    }

    public final void setMFirstCurveControlPoint2(android.graphics.Point point) {
        Intrinsics.checkParameterIsNotNull(point, "<set-?>");
        this.mFirstCurveControlPoint2 = point;
    }

    public final android.graphics.Point getMFirstCurveEndPoint() {
        return this.mFirstCurveEndPoint;
    }

    public final void setMFirstCurveEndPoint(android.graphics.Point point) {
        Intrinsics.checkParameterIsNotNull(point, "<set-?>");
        this.mFirstCurveEndPoint = point;
    }

    public final android.graphics.Point getMFirstCurveStartPoint() {
        return this.mFirstCurveStartPoint;
    }

    public final void setMFirstCurveStartPoint(android.graphics.Point point) {
        Intrinsics.checkParameterIsNotNull(point, "<set-?>");
        this.mFirstCurveStartPoint = point;
    }

    public final int getNavigationBarHeight() {
        return this.navigationBarHeight;
    }

    /**
     * Only moves the bottom edge drawn by onDraw; the curve points are not recomputed, and the
     * next resize overwrites this.
     */
    public final void setNavigationBarHeight(int navigationBarHeight) {
        this.navigationBarHeight = navigationBarHeight;
    }

    public final int getNavigationBarWidth() {
        return this.navigationBarWidth;
    }

    /**
     * Only moves the right edge drawn by onDraw; the curve points stay where they were until the
     * next resize overwrites everything.
     */
    public final void setNavigationBarWidth(int navigationBarWidth) {
        this.navigationBarWidth = navigationBarWidth;
    }

    public final android.graphics.Point getMSecondCurveControlPoint1() {
        return this.mSecondCurveControlPoint1;
    }

    public final void setMSecondCurveControlPoint1(android.graphics.Point point) {
        Intrinsics.checkParameterIsNotNull(point, "<set-?>");
        this.mSecondCurveControlPoint1 = point;
    }

    public final android.graphics.Point getMSecondCurveControlPoint2() {
        return this.mSecondCurveControlPoint2;
    }

    public final void setMSecondCurveControlPoint2(android.graphics.Point point) {
        Intrinsics.checkParameterIsNotNull(point, "<set-?>");
        this.mSecondCurveControlPoint2 = point;
    }

    public final android.graphics.Point getMSecondCurveEndPoint() {
        return this.mSecondCurveEndPoint;
    }

    public final void setMSecondCurveEndPoint(android.graphics.Point point) {
        Intrinsics.checkParameterIsNotNull(point, "<set-?>");
        this.mSecondCurveEndPoint = point;
    }

    public final android.graphics.Point getMSecondCurveStartPoint() {
        return this.mSecondCurveStartPoint;
    }

    public final void setMSecondCurveStartPoint(android.graphics.Point point) {
        // onSizeChanged reassigns this field to the first curve's end point before reading it, and
        // onDraw never reads it, so a point set here only comes back from the getter.
        Intrinsics.checkParameterIsNotNull(point, "<set-?>");
        this.mSecondCurveStartPoint = point;
    }
}
