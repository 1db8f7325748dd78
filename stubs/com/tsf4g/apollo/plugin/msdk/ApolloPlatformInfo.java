// Stand-in for Apollo's MSDK platform info (sign-in service, not rebuilt): the five fields the game sets.
package com.tsf4g.apollo.plugin.msdk;

public class ApolloPlatformInfo {
    public String qqAppId;
    public String qqAppKey;
    public String wxAppId;
    public String msdkKey;
    public String offerId;
}
