/*
 * LinearLayout wrapper around a Fresco SimpleDraweeView inflated from a layout; its setters
 * forward image sources and rounding settings to that inner view.
 */
package com.dalrelia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.dalretro.R;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

public class FrescoView extends LinearLayout {

    private SimpleDraweeView mDraweeView;

    public FrescoView(Context context) {
        this(context,null);
    }

    public FrescoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflating with this as root adds the layout's views as children, so findViewById can
        // then find the drawee.
        View.inflate(getContext(), R.layout.item_fresco_view, this);
        mDraweeView = findViewById(R.id.my_image_view);
    }

    public void setImageURI(Uri uri){
        mDraweeView.setImageURI(uri);
    }

    /**
     * 设置为圆形
     */
    public void setRoundAsCircle(Boolean roundAsCircle) {
        // Builds fresh params on every call: 5-pixel corners and a 1-pixel border in the warn
        // color; TRUE turns it into a circle, while false or null keep the rounded rectangle,
        // since equals guards against null.
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(5f);
        roundingParams.setBorder(getResources().getColor(R.color.colorWarn),1.0f);
        roundingParams.setRoundAsCircle(Boolean.TRUE.equals(roundAsCircle));
        mDraweeView.getHierarchy().setRoundingParams(roundingParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setImage(){
        mDraweeView.setImageResource(R.mipmap.head_icon2);
    }
}
