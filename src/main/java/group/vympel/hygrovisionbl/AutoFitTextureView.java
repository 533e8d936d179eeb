/*
 * Sizes a TextureView so its measured box keeps a chosen width-to-height ratio within the space
 * its parent offers. setAspectRatio stores the ratio and asks for a new layout pass, and onMeasure
 * fits the box to the ratio and then copies the resulting height into the view's ConstraintLayout
 * parameters.
 */
package group.vympel.hygrovisionbl;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {

    /**
     * A zero in either ratio field means no ratio is set, and onMeasure then takes the full
     * offered size.
     */
    private int mRatioWidth=0;
    private int mRatioHeight=0;

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Negative values throw; passing zero for either value turns ratio fitting off again.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        Log.d("AUTOFITTEXTUREVIEW","setAspectRatio" + " width = " + width + " height = " + height);
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        Log.d("AUTOFITTEXTUREVIEW","onMeasure widthMeasureSpec = " + widthMeasureSpec + " heightMeasureSpec = " + heightMeasureSpec);
        Log.d("AUTOFITTEXTUREVIEW","onMeasure" + " width = " + width + " height = " + height);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Integer math: offered 1080x1920 at ratio 4:3 gives 1920*4/3=2560, which exceeds
            // 1080, so the width stays and the height becomes 1080*3/4=810; offered 2000x900 gives
            // 1200, under 2000, so the result is 1200x900.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }


        // The cast needs a ConstraintLayout parent, or it throws ClassCastException; the height is
        // pinned to the measured height.
        ConstraintLayout.LayoutParams lp=(ConstraintLayout.LayoutParams) getLayoutParams();
        lp.height=getMeasuredHeight();
        Log.d("AUTOFITTEXTUREVIEW","onMeasure LayoutParams width = " + lp.width + " height = " + lp.height);
        setLayoutParams(lp);


    }



}
