/*
 * Shows a full-screen dialog of toggleable disease tags built from a caller-supplied list, and on
 * booking saves the chosen names and opens a web page for them. The dialog keeps a reference to
 * the caller's list and its DiseaseBean objects, so toggling a tag flips that bean's select flag
 * in place and the caller sees the change. refreshDiseaseTags draws the tags from those flags in
 * onCreate. Later, the booking listener reads the same flags to build a space-separated name
 * string, stores it in preferences, sets a shared flag in AppContext and launches
 * CommonWebViewActivity with that string in the URL.
 */
package com.zenvetia.patient.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.patient.R;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.bean.DiseaseBean;
import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;
import com.zenvetia.patient.utils.PrefsUtil;

import java.util.ArrayList;

public class DiseaseSelectDialog extends Dialog {
    private Context context;
    private ArrayList<DiseaseBean> diseases;
    private WordWrapViewGroup tagContainer;
    private Button bookingButton;
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
    private View.OnClickListener bookingListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Joins the names of the selected diseases in list order, each followed by one space;
            // for example, selecting A and C out of A, B, C gives "A C ".
            StringBuilder selectDiseaseString = new StringBuilder();
            for (int i = 0; i < diseases.size(); i++) {
                if (diseases.get(i).isSelect()) {
                    selectDiseaseString.append(diseases.get(i).getName()).append(" ");
                }
            }
            // Drops the trailing space left by the loop, so "A C " becomes "A C". With nothing
            // selected the string stays empty, and this check keeps deleteCharAt from being called
            // with index -1.
            if (selectDiseaseString.length() > 0) {
                selectDiseaseString.deleteCharAt(selectDiseaseString.length() - 1);
            }
            // The empty string is still saved and the flag still set when no tag is selected,
            // because booking has no early return.
            PrefsUtil.putString(context, "XZ_SELECT_DISEASE", selectDiseaseString.toString());
            AppContext.isDiseaseSelected = true;
            Intent intent = new Intent();
            // The joined names go into the URL fragment as they are, so a selection of A and C
            // yields a URL ending in "#/p-recommend/A C".
            intent.putExtra("url", ApiConfig.baseUrl + "#/p-recommend/" + selectDiseaseString.toString());
            intent.setClass(context, CommonWebViewActivity.class);
            context.startActivity(intent);
            dismiss();
        }
    };

    /**
     * The context must be an Activity, because the cast for setOwnerActivity throws
     * ClassCastException otherwise.
     */
    public DiseaseSelectDialog(Context context, ArrayList<DiseaseBean> diseases) {
        super(context, R.style.Transparent_Dialog);
        this.setOwnerActivity((Activity) context);
        this.context = context;
        this.diseases = diseases;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView. After the content is set, the
        // window is stretched to fill the screen in both directions.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_select_disease);
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        findViewById(R.id.iv_cancel).setOnClickListener(cancelListener);
        tagContainer = (WordWrapViewGroup) findViewById(R.id.viewgroup_disease);
        bookingButton = (Button) findViewById(R.id.btn_booking);
        bookingButton.setOnClickListener(bookingListener);
        // Tags are drawn only after tagContainer has been found, since refreshDiseaseTags
        // dereferences it.
        refreshDiseaseTags();
    }

    private void refreshDiseaseTags() {
        // Clearing first lets this method run again without duplicating tags.
        tagContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < diseases.size(); i++) {
            final DiseaseBean disease = diseases.get(i);
            // Inflated with a null parent, so layout params declared on the item's root view in
            // XML are not applied when the item is added.
            View item = inflater.inflate(R.layout.item_select_dialog, null);
            final TextView tagView = (TextView) item.findViewById(R.id.tv_name);
            tagView.setText(disease.getName());
            // The initial style mirrors the bean's current flag, so tags the caller preselected
            // appear as on.
            if (disease.isSelect()) {
                tagView.setBackgroundResource(R.drawable.bg_select_dialog_item_on);
                tagView.setTextColor(context.getResources().getColor(R.color.text_color_white));
            } else {
                tagView.setBackgroundResource(R.drawable.bg_select_dialog_item_off);
                tagView.setTextColor(context.getResources().getColor(R.color.common_blue));
            }
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the shared bean first and then restyles from the new value, which
                    // keeps the view and the bean in agreement.
                    disease.setSelect(!disease.isSelect());
                    if (disease.isSelect()) {
                        tagView.setBackgroundResource(R.drawable.bg_select_dialog_item_on);
                        tagView.setTextColor(context.getResources().getColor(R.color.text_color_white));
                    } else {
                        tagView.setBackgroundResource(R.drawable.bg_select_dialog_item_off);
                        tagView.setTextColor(context.getResources().getColor(R.color.common_blue));
                    }
                }
            });
            tagContainer.addView(item);
        }
    }
}
