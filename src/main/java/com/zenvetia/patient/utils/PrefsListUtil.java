/*
 * Appends a string to a list stored as a serialized object under a key, starting a new list when
 * none is stored; the whole list is read, extended and written back, so duplicates are kept.
 */
package com.zenvetia.patient.utils;

import android.content.Context;

import java.util.ArrayList;

public class PrefsListUtil {
    public static void appendToList(Context context, String list_key, String item) {
        // A non-ArrayList object stored under the key makes this cast throw.
        ArrayList<String> oldList = (ArrayList<String>) PrefsUtil.getObject(context, list_key);
        if (oldList == null) {
            oldList = new ArrayList<>();
        }
        oldList.add(item);
        PrefsUtil.putObject(context, list_key, oldList);
    }
}
