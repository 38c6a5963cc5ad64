/*
 * Stand-in for the support library's SwipeRefreshLayout (the only support-v4 served lacks
 * setColorScheme): a FrameLayout that calls its listener when its content is pulled down from
 * the top, and draws a bar in the first scheme colour while refreshing.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL_DISTANCE_DP = 64;

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY = -1;
    private final Paint barPaint = new Paint();

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Colour resource ids; the first one colours the refresh bar.
     */
    public void setColorScheme(int... colorResIds) {
        if (colorResIds.length > 0) {
            barPaint.setColor(getResources().getColor(colorResIds[0]));
        }
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    private boolean canChildScrollUp() {
        View child = getChildAt(0);
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            downY = -1;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                return downY >= 0 && ev.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop();
            default:
                downY = -1;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || downY < 0) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            float pulled = ev.getY() - downY;
            if (pulled > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                downY = -1;
                if (listener != null) {
                    // Unlike the support library, which sets itself refreshing before it calls the
                    // listener, this stub leaves isRefreshing false, so the listener has to call
                    // setRefreshing(true) itself.
                    listener.onRefresh();
                }
            } else if (action == MotionEvent.ACTION_UP) {
                downY = -1;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            downY = -1;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing) {
            canvas.drawRect(0, 0, getWidth(), 4 * getResources().getDisplayMetrics().density, barPaint);
        }
    }
}
