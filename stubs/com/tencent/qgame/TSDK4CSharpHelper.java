// Stand-in for the TSDK C# bridge helper (outside SDK, not served): the context the game hands it.
package com.tencent.qgame;

import android.content.Context;

public class TSDK4CSharpHelper {
    public static Context mContext;
}
