/*
 * Lazily creates one shared helper that resolves a resource into a reused TypedValue and returns
 * its number truncated to an int.
 */
package com.fenlavik.qaapp.utils;

import android.content.Context;
import android.util.TypedValue;

public class TypedValueHelper {

    private TypedValue mTmpValue = new TypedValue();

    private static TypedValueHelper typedValueHelper;

    public static TypedValueHelper getInstance() {
        if (typedValueHelper == null) {
            synchronized (TypedValueHelper.class) {
                // A second null check under the class lock stops two threads that both passed the
                // first check from each creating an instance.
                if (typedValueHelper == null) {
                    typedValueHelper = new TypedValueHelper();
                }
            }
        }
        return typedValueHelper;
    }

    public int getXmlDef(Context context, int resId) {
        context.getResources().getValue(resId, this.mTmpValue, true);
        // complexToFloat returns the number in the resource's own unit without converting it to
        // pixels, so 12.7dp returns 12.
        return (int) TypedValue.complexToFloat(this.mTmpValue.data);
    }
}
