/*
 * Filters system broadcasts down to connectivity changes and forwards each change as a
 * network-type int to one statically held listener. When no listener is set, the change is
 * dropped.
 */
package com.zenvetia.patient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.utils.NetworkUtil;

/**
 * 网络状态变化广播, 把当前网络类型 (NetworkUtil.getNetworkType) 交给 MainActivity.mNetEvent
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    public interface NetChangeListener {
        void onNetChange(int netType);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            int netType = NetworkUtil.getNetworkType(context);
            // The static field is null while no listener is registered, and this check keeps that
            // case from throwing.
            if (MainActivity.mNetEvent != null) {
                MainActivity.mNetEvent.onNetChange(netType);
            }
        }
    }
}
