// Stand-in for Yozio's YozioMetaDataCallbackable (Yozio's SDK is a vendor jar, not served on any registry): the callback that receives a new install's link metadata.
package com.yozio.android.interfaces;

import android.content.Context;

import java.util.HashMap;

public interface YozioMetaDataCallbackable {
    void onCallback(Context context, String targetActivityClassName, HashMap<String, Object> metaData);
}
