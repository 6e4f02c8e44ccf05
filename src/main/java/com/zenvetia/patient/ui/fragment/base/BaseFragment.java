/*
 * Stores the host activity, cast to BaseActivity, in mActivity during onCreate; hosts must
 * therefore extend BaseActivity.
 */
package com.zenvetia.patient.ui.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenvetia.patient.ui.activity.base.BaseActivity;

public class BaseFragment extends Fragment {
    public BaseActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
    }
}
