/*
 * Builds a title bar by inflating a layout into itself, then sets its back icon, title and a
 * right-side slot from XML attributes. The right slot shows either a text or an icon, chosen by an
 * integer mode attribute. onDraw fills the whole canvas before the children are drawn. Callers
 * attach click handlers to the three clickable children through the setter methods.
 */
package com.evdalio.pics.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdalio.pics.R;

public class CustomTitleBar extends RelativeLayout {
    private ImageView ivBack;
    private TextView tvTitle;
    private TextView tvMore;
    private ImageView ivMore;

    public CustomTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * 初始化视图
     */
    private void initView(Context context, AttributeSet attrs) {
        // With a non-null root, the inflated layout is attached to this bar and the bar itself is
        // returned, so the lookups below search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.title, this);
        this.ivBack = view.findViewById(R.id.iv_back);
        this.tvTitle = view.findViewById(R.id.tv_title);
        this.tvMore = view.findViewById(R.id.tv_more);
        this.ivMore = view.findViewById(R.id.iv_more);
        // Runs last because init writes into the four views found above.
        init(context, attrs);
    }

    /**
     * 初始化自定义属性并把初始化获得的值配置给控件
     */
    public void init(Context context, AttributeSet attrs) {
        // The styleable comes from the com.evdalio.ebook R class, not this package's R.
        TypedArray ta = context.obtainStyledAttributes(attrs, com.evdalio.ebook.R.styleable.CustomTitleBar);
        //1. 获取自定义属性值
        String title = ta.getString(com.evdalio.ebook.R.styleable.CustomTitleBar_title_text);
        // A missing left or right icon attribute falls back to the same return_back drawable.
        int leftIcon = ta.getResourceId(com.evdalio.ebook.R.styleable.CustomTitleBar_left_icon, R.drawable.return_back);
        int rightIcon = ta.getResourceId(com.evdalio.ebook.R.styleable.CustomTitleBar_right_icon, R.drawable.return_back);
        String rightText = ta.getString(com.evdalio.ebook.R.styleable.CustomTitleBar_right_text);
        // 10：右侧显示文字，11：右侧显示图标
        int currentShow = ta.getInt(com.evdalio.ebook.R.styleable.CustomTitleBar_show_view, 10);
        //2. 视图赋值
        tvTitle.setText(title);
        ivBack.setImageResource(leftIcon);
        tvMore.setText(rightText);
        ivMore.setImageResource(rightIcon);
        // With no show_view attribute the value is 10, so the text is visible and the icon is
        // gone. Any value other than 10 or 11 hides both.
        if (currentShow == 10) {
            ivMore.setVisibility(GONE);
            tvMore.setVisibility(VISIBLE);
        } else if (currentShow == 11) {
            tvMore.setVisibility(GONE);
            ivMore.setVisibility(VISIBLE);
        } else {
            //默认先不显示
            tvMore.setVisibility(GONE);
            ivMore.setVisibility(GONE);
        }
        // Released after the last read; the array must not be used afterwards.
        ta.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Paint paint = new Paint();
        int startColor = Color.parseColor("#FAFAFA"); // 渐变色开始颜色
        int  endColor = Color.parseColor("#FAFAFA"); // 渐变色结束颜色
        //两种颜色分别位于渐变线的起点和终点
        float[] stops = {0.0f, 1.0f};
        // Both stops use the same color, so the diagonal gradient fills the canvas as one solid
        // color.
        LinearGradient linearGradient = new LinearGradient(0, 0, width, height, new int[]{startColor,  endColor}, stops, Shader.TileMode.CLAMP);
        paint.setShader(linearGradient);
        // Drawn after super.onDraw, so it covers whatever that drew. The children are drawn later
        // and stay on top.
        canvas.drawRect(0, 0, width, height, paint);
    }

    public void setLeftIconOnClickListener(OnClickListener listener) {
        ivBack.setOnClickListener(listener);
    }

    public void setRightIconOnClickListener(OnClickListener listener) {
        // ivMore is GONE unless show_view is icon, and while GONE it receives no clicks.
        ivMore.setOnClickListener(listener);
    }

    /**
     * tvMore is GONE unless show_view is 10 or unset, and while GONE it receives no clicks.
     */
    public void setRightTextOnClickListener(OnClickListener listener) {
        tvMore.setOnClickListener(listener);
    }
}
