/*
 * Wraps a Fresco SimpleDraweeView, inflated from a layout inside a LinearLayout, and forwards
 * image and rounding settings to it.
 */
package com.dalretro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dalretro.R;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

public class FrescoView  extends LinearLayout {
    //包含一个SimpleDraweeView
    private SimpleDraweeView mDraweeView;
    public FrescoView(Context context) {
        // Chains to the two-argument constructor so initView runs exactly once on either path.
        this(context,null);
    }

    public FrescoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**初始化* */
    private void initView() {
        //1、加载布局
        View.inflate(getContext(), R.layout.item_fresco_view,this);
        //2、关联布局
        mDraweeView = findViewById(R.id.my_image_view);
    }

    /**
     * 设置图片
     * @param uri
     */
    public void setImageURI(Uri uri) {
        mDraweeView.setImageURI(uri);
    }
    public void setRoundAsCircle(Boolean roundAsCircle) {
        // Each call builds fresh params with a 5-unit corner radius and a 1-unit border in
        // colorWarn; circle mode replaces the corner rounding when it is enabled.
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(5f);
        roundingParams.setBorder(getResources().getColor(R.color.colorWarn), 1.0f);
        // Boolean.TRUE.equals turns a null argument into false, which gives rounded corners
        // instead of a circle.
        roundingParams.setRoundAsCircle(Boolean.TRUE.equals(roundAsCircle));
        // 设置圆角或圆形
        mDraweeView.getHierarchy().setRoundingParams(roundingParams);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setImage(){
        // Shows a bundled drawable in place of any URI set earlier.
        mDraweeView.setImageResource(R.mipmap.head_icon2);
    }

}
