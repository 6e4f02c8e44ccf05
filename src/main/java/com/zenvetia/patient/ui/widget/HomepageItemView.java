/*
 * Builds a home page card with a title row, a person row of avatar, name, level and hospital, and
 * optional adept, experience and remark sections, all from the item_home_page layout. The
 * constructor inflates and binds every child view, so the setters can be called in any order
 * afterwards. The setters follow two patterns. Title, avatar, name, level and hospital ignore
 * blank input and keep whatever was shown before. Label, more, adept, experience and remark hide
 * their view or row when given blank text and show it again otherwise.
 */
package com.zenvetia.patient.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.utils.ImageOptions;
import com.zenvetia.patient.utils.TimeUtils;

public class HomepageItemView extends RelativeLayout {
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 状态标签
     */
    private TextView labelView;
    /**
     * 查看更多
     */
    private TextView moreView;
    /**
     * 头像
     */
    private ImageView avatarView;
    /**
     * 姓名
     */
    private TextView nameView;
    /**
     * 等级
     */
    private TextView levelView;
    /**
     * 来源
     */
    private TextView hospitalView;

    private LinearLayout adeptLayout;
    /**
     * 擅长
     */
    private TextView adeptView;

    private LinearLayout experienceLayout;
    /**
     * 经验
     */
    private TextView experienceView;
    /**
     * 备注
     */
    private TextView remarkView;

    private Context context;
    private LayoutInflater inflater;

    public HomepageItemView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 初始化
     */
    private void initView(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // The layout is inflated without a parent, so its root's own layout parameters are
        // dropped; the addView call below supplies full width and wrap-content height instead.
        View view = inflater.inflate(R.layout.item_home_page, null);

        titleView = (TextView) view.findViewById(R.id.tv_title);
        labelView = (TextView) view.findViewById(R.id.tv_label);
        moreView = (TextView) view.findViewById(R.id.tv_more);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        levelView = (TextView) view.findViewById(R.id.tv_level);
        hospitalView = (TextView) view.findViewById(R.id.tv_hospital);

        adeptLayout = (LinearLayout) view.findViewById(R.id.ll_adept);
        adeptView = (TextView) view.findViewById(R.id.tv_adept);

        experienceLayout = (LinearLayout) view.findViewById(R.id.ll_experience);
        experienceView = (TextView) view.findViewById(R.id.tv_experience);

        remarkView = (TextView) view.findViewById(R.id.tv_remark);

        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 设置Title
     *
     * @param title
     */
    public void setTitle(String title) {
        // Blank means whatever TimeUtils.isBlank reports. In that case the previous title stays,
        // which matters when one card is refilled with new data.
        if (!TimeUtils.isBlank(title)) {
            titleView.setText(title);
        }
    }

    /**
     * 设置字体大小
     */
    public void emphasizeTitle() {
        // The size is in sp, the TextView default unit; bold is synthesised through the paint
        // rather than by changing the typeface.
        titleView.setTextSize(16);
        titleView.getPaint().setFakeBoldText(true);
    }

    /**
     * 设置标签
     *
     * @param label
     */
    public void setLabel(String label) {
        // GONE rather than INVISIBLE, so the label takes no space and the row closes up around it.
        if (TimeUtils.isBlank(label)) {
            labelView.setVisibility(GONE);
        } else {
            labelView.setVisibility(VISIBLE);
            labelView.setText(label);
        }
    }

    /**
     * 设置查看更多
     *
     * @param more
     */
    public void setMoreMsg(String more) {
        if (TimeUtils.isBlank(more)) {
            moreView.setVisibility(GONE);
        } else {
            moreView.setVisibility(VISIBLE);
            moreView.setText(more);
        }
    }

    /**
     * 设置头像
     *
     * @param avatarMsg
     */
    public void setAvatar(String avatarMsg) {
        if (!TimeUtils.isBlank(avatarMsg)) {
            // The image goes through the app-wide image loader with the avatar display options; a
            // blank URL leaves the current image in place.
            AppContext.imageLoader.displayImage(avatarMsg, avatarView, ImageOptions.getAvatarOptions());
        }
    }

    /**
     * 设置名字
     *
     * @param nameMsg
     */
    public void setName(String nameMsg) {
        if (!TimeUtils.isBlank(nameMsg)) {
            nameView.setText(nameMsg);
        }
    }

    /**
     * 设置等级
     *
     * @param levelMsg
     */
    public void setLevel(String levelMsg) {
        if (!TimeUtils.isBlank(levelMsg)) {
            levelView.setText(levelMsg);
        }
    }

    /**
     * 设置 医院来源
     *
     * @param hospitalMsg
     */
    public void setHospital(String hospitalMsg) {
        if (!TimeUtils.isBlank(hospitalMsg)) {
            hospitalView.setText(hospitalMsg);
        }
    }

    /**
     * 设置擅长
     *
     * @param adeptMsg
     */
    public void setAdept(String adeptMsg) {
        if (TimeUtils.isBlank(adeptMsg)) {
            // The whole LinearLayout holding the text is hidden, not just the text view itself.
            adeptLayout.setVisibility(GONE);
        } else {
            adeptLayout.setVisibility(VISIBLE);
            adeptView.setText(adeptMsg);
        }
    }

    /**
     * 设置经验
     *
     * @param experienceMsg
     */
    public void setExperience(String experienceMsg) {
        if (TimeUtils.isBlank(experienceMsg)) {
            experienceLayout.setVisibility(GONE);
        } else {
            experienceLayout.setVisibility(VISIBLE);
            experienceView.setText(experienceMsg);
        }
    }

    /**
     * 设置备注
     *
     * @param remarkMsg
     */
    public void setRemark(String remarkMsg) {
        if (TimeUtils.isBlank(remarkMsg)) {
            // Unlike adept and experience, only the text view itself is hidden here.
            remarkView.setVisibility(GONE);
        } else {
            remarkView.setVisibility(VISIBLE);
            remarkView.setText(remarkMsg);
        }
    }
}
