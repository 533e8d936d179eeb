package group.vympel.hygrovisionbl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every size change through CustomCallBack.
 */
public class CustomScrollView extends ScrollView {

    //конструктор с параметрами
    public CustomScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    //конструктор с параметрами
    public CustomScrollView(Context context) {
        this(context, null);
    }

    private CustomCallBack mCustomCallBack;

    //интерфейс для колбэка изменения размера
    interface CustomCallBack
    {
        void sizeChange();
    }

    public void registerCustomCallback(CustomCallBack instance) {
        this.mCustomCallBack = instance;
    }

    //конструктор с параметрами
    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //по сути изменения размера экрана - с колбэком
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Called unconditionally, so registerCustomCallback must run before the first layout pass.
        mCustomCallBack.sizeChange();
    }

}
