/*
 * Calls EntryPoint.stub(22) on class load and declares one native method taking a Context.
 */
package com;

import android.content.Context;

import np.dcc.protect.EntryPoint;

public class cb {

    static {
        EntryPoint.stub(22);
    }

    public static native void a(Context context);
}
