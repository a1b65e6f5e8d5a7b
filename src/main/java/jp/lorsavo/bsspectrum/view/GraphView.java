/*
 * Holds the size, margins and value ranges that a subclass needs to map data onto a drawable
 * rectangle. onLayout stores the view size only when it changes and then calls setScale. setScale
 * converts the margin ratios into pixel offsets, derives the inner graph width and height, and
 * requests a redraw; subclasses extend it to refresh size-dependent drawing state.
 */
package jp.lorsavo.bsspectrum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GraphView extends View
{
    public int   width  = 0;
    public int   height = 0;
    public float offsetLeftRatio   = 0.0f;		// 左オフセット
    public float offsetRightRatio  = 0.0f;		// 右オフセット
    public float offsetTopRatio	   = 0.0f;		// 上オフセット
    public float offsetBottomRatio = 0.0f;		// 下オフセット
    public float xValueRate;
    public float xMinimumValue;				// x最小値
    public float xMaximumValue;				// x最大値
    public float yMinimumValue;				// y最小値
    public float yMaximumValue;				// y最大値
    protected float offsetLeft   = 0.0f;
    protected float offsetRight  = 0.0f;
    protected float offsetTop    = 0.0f;
    protected float offsetBottom = 0.0f;
    protected float graphWidth   = 0.0f;
    protected float graphHeight  = 0.0f;

    public GraphView(Context context)
    {
        this(context, null);
    }
    public GraphView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    public GraphView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Comparing against the stored size keeps setScale from running on layouts that did not
        // resize; since both fields start at 0, a 0-by-0 layout never triggers it.
        if(width != getWidth() || height != getHeight())
        {
            width  = getWidth();
            height = getHeight();
            setScale();
        }
    }

    protected void setScale()
    {
        // Ratios are fractions of the view size, e.g. a width of 1000 with a left ratio of 0.1 and
        // a right ratio of 0.05 leaves a graph width of 850.
        this.offsetLeft = width * offsetLeftRatio;
        this.offsetRight = width * offsetRightRatio;
        this.offsetTop = height * offsetTopRatio;
        this.offsetBottom = height * offsetBottomRatio;
        graphWidth  = width  - offsetLeft  - offsetRight;
        graphHeight = height - offsetTop   - offsetBottom;
        invalidate();
    }
}
