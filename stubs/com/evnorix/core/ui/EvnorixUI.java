// Stand-in for the Evnorix flight SDK's UI library, whose screens are not rebuilt: it has nothing
// to set up.
package com.evnorix.core.ui;

import android.content.Context;

public final class EvnorixUI {
    public static void initialize(Context context) {
    }
}
