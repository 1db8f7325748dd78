// Stand-in for Apollo's MSDK plug-in (sign-in service, not rebuilt): keeps the info it is handed.
package com.tsf4g.apollo.plugin.msdk;

public class ApolloPluginMsdk {
    public static ApolloPluginMsdk instance = new ApolloPluginMsdk();

    public ApolloPlatformInfo info;

    public void setMSDKInfo(ApolloPlatformInfo info) {
        this.info = info;
    }
}
