/*
 * Cycles through a list of strings in a TextSwitcher, sliding each new line up into place at a
 * fixed interval and reporting taps as list positions. setTextStyle must come before setAnimTime,
 * because setAnimTime installs makeView as the factory and the two child TextViews take the style
 * as it is at that moment. setTextStillTime creates the Handler that drives the loop, so it must
 * run before startScrolling. setTextList can replace the content at any time.
 */
package com.zenvetia.patient.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zenvetia.patient.R;

import java.util.ArrayList;

/**
 * 自动滚动TextView
 */
public class AutoScrollTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private Context context;
    private float textSize = 16;// 字体的大小
    private int textColor = Color.BLACK;// 字体的颜色
    private ArrayList<String> textList;// 用于切换的文字组
    private int currentIndex = -1;// 当前的下标
    private Handler handler;
    private int padding = 5;
    private OnItemClickListener itemClickListener;

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        textList = new ArrayList<>();
    }

    public void setTextStyle(float textSize, int padding, int textColor) {
        this.textSize = textSize;
        this.padding = padding;
        this.textColor = textColor;
    }

    public AutoScrollTextView(Context context) {
        this(context, null);
        this.context = context;
    }

    /**
     * animTime is used both as the duration in milliseconds and as the slide distance in pixels:
     * with 400, new text starts 400 px below and rises into place in 400 ms while the old text
     * moves 400 px up.
     */
    public void setAnimTime(long animTime) {
        /*
         * textView 出现的动画效果
         */
        setFactory(this);
        Animation in = new TranslateAnimation(0, 0, animTime, 0);

        in.setDuration(animTime);
        in.setInterpolator(new AccelerateInterpolator());

        // 设置文字消失的动画
        Animation out = new TranslateAnimation(0, 0, 0, -animTime);
        out.setDuration(animTime);
        out.setInterpolator(new AccelerateInterpolator());
        // 设置动画
        setInAnimation(in);
        setOutAnimation(out);
    }

    public void setTextStillTime(final long stillTime) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (textList.size() > 0) {
                            // currentIndex only grows and is reduced modulo the list size when
                            // read, so with three items successive ticks show items 0, 1, 2, then
                            // 0 again.
                            currentIndex++;
                            setText(textList.get(currentIndex % textList.size()));
                        }
                        // Reschedules even when the list is empty, so the loop keeps ticking until
                        // message 1 removes it or the view leaves its window.
                        handler.sendEmptyMessageDelayed(0, stillTime);
                        break;
                    case 1:
                        handler.removeMessages(0);
                        break;
                }
            }
        };
    }


    public void setTextList(ArrayList<String> textList) {
        this.textList.clear();
        this.textList.addAll(textList);
        // Resetting to -1 makes the next tick show the first item and makes taps do nothing until
        // that tick.
        currentIndex = -1;
    }

    public void startScrolling() {
        // Shows the first item at once; each later tick follows after the still time.
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            handler.removeMessages(0);
        }
    }

    @Override
    public View makeView() {
        // ViewSwitcher calls this for each of its two children, so both get the same style, icon
        // and click handler.
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);// 设置文本位置
        textView.setMaxLines(1);// 单行显示

        textView.setPadding(padding, padding, padding, padding);

        textView.setTextColor(textColor);
        textView.setTextSize(textSize);

        Drawable drawable = getResources().getDrawable(R.mipmap.icon_news);
        /// 这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
        textView.setCompoundDrawablePadding(13);
        textView.setClickable(true);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the first tick is ignored; after it, the same modulo the ticker
                // uses turns the tick count back into the position of the text on screen.
                if (itemClickListener != null && textList.size() > 0 && currentIndex != -1) {
                    itemClickListener.onItemClick(currentIndex % textList.size());
                }
            }
        });
        return textView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
