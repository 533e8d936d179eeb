/*
 * Turns a two-finger pinch on a view into zoom steps. Down and up events record the positions of
 * pointer ids 0 and 1, and each sets startDist to their distance, or -1 while either finger is
 * missing. Each move event measures the current distance and, when both distances are valid,
 * reports half the difference from startDist to ZoomCallback.onZoom. startDist changes only on
 * down and up events, so each report is measured from the pinch's starting distance, not from the
 * previous move.
 */
package group.vympel.hygrovisionbl;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ZoomTouch implements View.OnTouchListener {
    private ZoomCallback mZoomCallback;
    private final String TAG = "ZoomTouch";

    /**
     * -1 marks an unset coordinate. dist also treats 0 as unset, so a finger exactly on the left
     * or top edge does not count.
     */
    private float x1 = -1;
    private float y1 = -1;
    private float x2 = -1;
    private float y2 = -1;
    private float startDist = -1;

    ZoomTouch()
    {

    }

    public void registerOnZoomCallback(ZoomCallback arg)
    {
        mZoomCallback = arg;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int actionIndex = motionEvent.getActionIndex();
        int numPointers = motionEvent.getPointerCount();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only pointer ids 0 and 1 are tracked; a third finger is ignored.
                if (motionEvent.getPointerId(actionIndex) == 0) {
                    x1 = motionEvent.getX(actionIndex);
                    y1 = motionEvent.getY(actionIndex);
                    Log.d(TAG, "onTouch ACTION_POINTER_DOWN x1= " + x1 + " y1 = " + y1);
                    // Stays -1 until both fingers are down.
                    startDist = dist(x1, y1, x2, y2);
                }
                if (motionEvent.getPointerId(actionIndex) == 1) {
                    x2 = motionEvent.getX(actionIndex);
                    y2 = motionEvent.getY(actionIndex);
                    Log.d(TAG, "onTouch ACTION_POINTER_DOWN x2= " + x2 + " y2 = " + y2);
                    startDist = dist(x1, y1, x2, y2);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                if (motionEvent.getPointerId(actionIndex) == 0) {
                    x1 = -1;
                    y1 = -1;
                    // Lifting either finger makes startDist -1, which stops zoom reports until
                    // both fingers are down again.
                    startDist = dist(x1, y1, x2, y2);
                }
                if (motionEvent.getPointerId(actionIndex) == 1) {
                    x2 = -1;
                    y2 = -1;
                    startDist = dist(x1, y1, x2, y2);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float xa = -1;
                float ya = -1;
                float xb = -1;
                float yb = -1;

                // With a single pointer, the four values stay -1, so curDist is -1 and nothing is
                // reported.
                if (numPointers > 1)
                for (int i=0;i<numPointers;i++) {
                    Log.d(TAG, "onTouch Move i = " + i + " x = " + motionEvent.getX(i) );

                    if (motionEvent.getPointerId(i) == 0) {xa = motionEvent.getX(i); ya = motionEvent.getY(i);}
                    if (motionEvent.getPointerId(i) == 1) {xb = motionEvent.getX(i); yb = motionEvent.getY(i);}
                }

                float curDist = dist(xa, ya, xb, yb);

                if (curDist > 0 && startDist > 0)
                {
                    // For example, fingers 200 px apart at the start and 300 px now give
                    // onZoom(50).
                    mZoomCallback.onZoom(((curDist - startDist)/2));
                }

                break;
        }
        // Returning true consumes every event, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    // distance between two points, or -1 if any coordinate is unset
    private float dist(float xa, float ya, float xb, float yb) {
        if (xa > 0 && ya > 0 && xb > 0 && yb > 0)
        {
            float dx = xa - xb;
            float dy = ya - yb;

            return (float) Math.sqrt(dx*dx+dy*dy);
        }
        else return -1;
    }

    /**
     * Only onZoom is called from ZoomTouch.
     */
    public interface ZoomCallback {
        public void onZoom(float percent);
        public void onTEvent(MotionEvent mTEvent);
    }
}
