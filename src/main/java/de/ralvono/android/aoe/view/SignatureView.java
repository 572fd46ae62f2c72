/*
 * A custom View that records finger strokes as an ordered list of points and draws them as one
 * anti-aliased stroked path. Each touch goes through addPoint, which appends the point, extends
 * the shared Path and widens the running bounds held in mLeft, mRight, mTop and mBottom.
 * setPointList and clear reset the list, path and bounds together, so these three stay in step.
 * Points are kept across state saves as parallel x, y and action arrays in a Bundle. Static
 * helpers copy, measure and rescale point lists to fit a target size.
 */
package de.ralvono.android.aoe.view;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.ralvono.android.aoe.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This view displays a signature field on the screen where the user can draw his/her signature using his/her finger.
 */
public class SignatureView extends View {
    public final static String TAG = "de.ralvono.android.aoe.view.SignatureView";

    final int DEFAULT_STROKE_COLOR = Color.WHITE;
    /**
     * Multiplied by the display density in the constructor, so 1 dip gives 1 px at density 1 and 3
     * px at density 3.
     */
    final int DEFAULT_STROKE_WIDTH_DIPS = 1;

    /**
     * Called at the end of onRestoreInstanceState with a copy of the points held after the
     * restore.
     */
    public interface OnRestoreInstanceStateListener {
        void onRestore(List<Point> pointList);
    }

    /**
     * One touch sample; action holds the MotionEvent action code that addPoint uses to choose
     * between starting a new subpath, extending it, or drawing nothing.
     */
    public static class Point implements Serializable {
        public float x;
        public float y;
        public int action;

        /**
         * Copy constructor used by addPoint, copyPointList and getPointList, so stored points and
         * the caller's points are separate objects.
         */
        public Point(Point otherPoint) {
            this(otherPoint.x, otherPoint.y, otherPoint.action);
        }

        /**
         * Only the coordinates of the first pointer are taken; the raw action code is kept for
         * addPoint.
         */
        public Point(MotionEvent event) {
            this.x = event.getX();
            this.y = event.getY();
            this.action = event.getAction();
        }

        public Point(float x, float y, int action) {
            super();
            this.x = x;
            this.y = y;
            this.action = action;
        }
    }

    /**
     * Bounding box stored as its left and top corner plus width and height.
     */
    public static class Rectangle implements Serializable {
        public float x, y, width, height;

        public Rectangle() {
            super();
        }
        public Rectangle(float x, float y, float width, float height) {
            super();
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    final Paint mPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    final Path mPath = new Path();
    /**
     * Ordered history of every added point; order matters because replaying it through addPoint
     * rebuilds the same path.
     */
    final List<Point> mPointList = new ArrayList<>();

    final int mStrokeColor;
    final float mStrokeWidth;

    /**
     * Running bounds of added points; clear and setPointList put them back to these starting
     * values, and getRectangle reads them.
     */
    float mLeft = Float.MAX_VALUE, mRight = Float.MIN_VALUE, mTop = Float.MAX_VALUE, mBottom = Float.MIN_VALUE;

    /**
     * While false, touches are not recorded and a finger lift triggers performClick instead.
     */
    boolean mEditable = true;

    OnRestoreInstanceStateListener mRestoreInstanceStateListener;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Theme theme = context.getTheme();
        // Reads the custom strokeColor and strokeWidth attributes; the TypedArray must be recycled
        // once read, as done below.
        final TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.SignatureView, 0, 0);

        mStrokeColor = a.getColor(R.styleable.SignatureView_strokeColor, DEFAULT_STROKE_COLOR);
        // getDimension returns pixels, so the density-scaled default matches a value given in the
        // layout.
        mStrokeWidth = a.getDimension(R.styleable.SignatureView_strokeWidth, getResources().getDisplayMetrics().density * DEFAULT_STROKE_WIDTH_DIPS);
        a.recycle();

        mPaint.setColor(mStrokeColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        // While editable, this listener feeds onTouchEvent itself and returns true, so the
        // framework does not call onTouchEvent a second time and record each point twice. While
        // not editable it returns false, and the framework's own call reaches the early return in
        // onTouchEvent.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mEditable && event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }

                if (mEditable) {
                    onTouchEvent(event);
                }

                return mEditable;
            }
        });
    }

    public void setEditable(boolean val) { mEditable = val; }
    public boolean getEditable() { return mEditable; }

    /**
     * Rescales the given points in place so their bounding box fits width by height minus padding
     * on each side, keeping the aspect ratio and centering the result. Example: points spanning
     * 100 by 50, target 300 by 300, padding 10: factors 2.8 and 5.6, so 2.8 is used, the box
     * becomes 280 by 140 and is shifted by 10 horizontally and 80 vertically.
     */
    public static void scalePointList(int width, int height, int padding, List<Point> pointList) {
        final Rectangle rectangle = extractRectangle(pointList);

        // make sure the rectangle has positive width and height
        if (rectangle.width <= 0) {
            rectangle.width = 1;
        }
        if (rectangle.height <= 0) {
            rectangle.height = 1;
        }

        // A single point gives a 1x1 box, so the factor becomes the full inner
        // width or height.
        float widthFactor = (width - padding * 2) / rectangle.width;
        float heightFactor = (height - padding * 2) / rectangle.height;
        float factor = Math.min(widthFactor, heightFactor);

        // Each point is moved to the box origin, scaled, then offset by half the unused space on
        // each axis.
        for(SignatureView.Point point : pointList) {
            point.x -= rectangle.x;
            point.y -= rectangle.y;

            point.x *= factor;
            point.y *= factor;

            point.x += (width - rectangle.width * factor) / 2;
            point.y += (height - rectangle.height * factor) / 2;
        }
    }
    /**
     * Bounding box of the points in one pass; for an empty list width and height come out
     * negative, which scalePointList then sets to 1.
     */
    public static Rectangle extractRectangle(List<Point> pointList) {
        float left = Float.MAX_VALUE, right = Float.MIN_VALUE, top = Float.MAX_VALUE, bottom = Float.MIN_VALUE;

        for (Point point : pointList) {
            if (left > point.x) {
                left = point.x;
            }
            if (right < point.x) {
                right = point.x;
            }
            if (bottom < point.y) {
                bottom = point.y;
            }
            if (top > point.y) {
                top = point.y;
            }
        }

        return new Rectangle(left, top, right - left, bottom - top);
    }

    /**
     * Deep copy, so changing the result leaves the source points untouched.
     */
    public static List<Point> copyPointList(List<Point> pointList) {
        final List<Point> result = new ArrayList<>();
        for (Point point : pointList) {
            result.add(new Point(point));
        }

        return result;
    }

    /**
     * The points come from getPointList() and are already copies, so scaling them does not move
     * the stored or drawn points.
     */
    public List<Point> getPointList(int width, int height, int padding) {
        final List<Point> result = new ArrayList<>();

        for (Point point : getPointList()) {
            result.add(point);
        }

        SignatureView.scalePointList(width, height, padding, result);

        return result;
    }
    public List<Point> getPointList(int width, int height) {
        return getPointList(width, height, 0);
    }
    /**
     * Returns copies so callers cannot change the points backing the drawn path.
     */
    public List<Point> getPointList() {
        final List<Point> result = new ArrayList<>();

        for (Point point : mPointList) {
            result.add(new Point(point));
        }

        return result;
    }
    /**
     * Rebuilds the path by replaying each point through addPoint, which clones it; postInvalidate
     * can be called from any thread.
     */
    public void setPointList(List<Point> pointList) {
        mPointList.clear();
        mPath.rewind();

        mLeft = Float.MAX_VALUE; mRight = Float.MIN_VALUE; mTop = Float.MAX_VALUE; mBottom = Float.MIN_VALUE;

        for (Point point : pointList) {
            addPoint(point);
        }

        postInvalidate();
    }

    /**
     * Built from the running bounds; before any point is added it reflects the reset starting
     * values.
     */
    public Rectangle getRectangle() {
        return new Rectangle(mLeft, mTop, mRight - mLeft, mBottom - mTop);
    }

    public boolean hasData() {
        return mPointList.size() > 0;
    }

    public void clear() {
        mPointList.clear();
        mPath.rewind();

        mLeft = Float.MAX_VALUE; mRight = Float.MIN_VALUE; mTop = Float.MAX_VALUE; mBottom = Float.MIN_VALUE;

        postInvalidate();
    }

    /**
     * Records the event as a point and schedules a redraw at most 100 ms later instead of drawing
     * on every sample.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEditable) {
            return true;
        }

        Point point = new Point(event);

        addPoint(point);

        postInvalidateDelayed(100);

        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * The parent state goes under "super", and the points go in as three parallel arrays plus
     * their count.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable parentState = super.onSaveInstanceState();
        final Bundle b = new Bundle();

        b.putParcelable("super", parentState);

        b.putInt("size", mPointList.size());

        float x[] = new float[mPointList.size()];
        float y[] = new float[mPointList.size()];
        int a[] = new int[mPointList.size()];

        for (int i = 0; i < mPointList.size(); i++) {
            Point point = mPointList.get(i);

            x[i] = point.x;
            y[i] = point.y;
            a[i] = point.action;
        }

        b.putFloatArray("x", x);
        b.putFloatArray("y", y);
        b.putIntArray("a", a);

        return b;
    }

    public void setRestoreInstanceStateListener(OnRestoreInstanceStateListener listener) {
        mRestoreInstanceStateListener = listener;
    }

    /**
     * Expects the Bundle built by onSaveInstanceState. Restored points are appended to the current
     * list without cloning, since they are newly created here.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        final Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("super"));

        int size = b.getInt("size");
        float x[] = b.getFloatArray("x");
        float y[] = b.getFloatArray("y");
        int a[] = b.getIntArray("a");

        for (int i = 0; i < size; i++) {
            addPoint(new Point(x[i], y[i], a[i]), false);
        }

        if (mRestoreInstanceStateListener != null) {
            mRestoreInstanceStateListener.onRestore(getPointList());
        }
    }

    public void addPoint(Point point) {
        addPoint(point, true);
    }

    /**
     * With cloneIt false the given object itself is stored, so later changes to it alter the
     * stored point but not the already built path.
     */
    public void addPoint(Point point, boolean cloneIt) {
        if (cloneIt) {
            point = new Point(point);

            mPointList.add(point);
        }
        else {
            mPointList.add(point);
        }

        // Down starts a new subpath and adds a radius-1 circle so a single tap shows as a dot;
        // move extends the line; other actions such as up are stored but add nothing to the path.
        switch (point.action) {
            case MotionEvent.ACTION_DOWN: {
                mPath.moveTo(point.x, point.y);
                mPath.addCircle(point.x, point.y, 1, Path.Direction.CCW);
                break;
            }
            case android.view.MotionEvent.ACTION_MOVE: {
                mPath.lineTo(point.x, point.y);
                break;
            }
        }

        // Widen the running bounds to include this point.
        if (mLeft > point.x) {
            mLeft = point.x;
        }
        if (mRight < point.x) {
            mRight = point.x;
        }
        if (mBottom < point.y) {
            mBottom = point.y;
        }
        if (mTop > point.y) {
            mTop = point.y;
        }
    }
}
