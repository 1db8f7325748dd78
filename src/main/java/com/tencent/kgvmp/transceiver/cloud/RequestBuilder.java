/*
 * Builds the JSON body of the cloud task query from the values given at construction, under the
 * keys openid, source, netprotocol, netaccess and packagename.
 */
package com.tencent.kgvmp.transceiver.cloud;

import com.tencent.kgvmp.log.StringUtil;

import org.json.JSONObject;

/** The body of the cloud task query. */
public class RequestBuilder {
    private final String openId;
    private final String source;
    private final String netProtocolType;
    private final String netAccessType;
    private final String packageName;

    public RequestBuilder(String openId, String source, String netProtocolType, String netAccessType, String packageName) {
        this.openId = openId;
        this.source = source;
        this.netProtocolType = netProtocolType;
        this.netAccessType = netAccessType;
        this.packageName = packageName;
    }

    /** The JSON body, or null without an openId or package name to ask for. */
    public String build() {
        // Checked first, so no body is built when StringUtil.isEmpty holds for the openId or the
        // package name.
        if (StringUtil.isEmpty(openId) || StringUtil.isEmpty(packageName)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("openid", openId);
            // org.json drops a key whose value is null, so a null source or network type is left
            // out of the body rather than sent as null.
            json.put("source", source);
            json.put("netprotocol", netProtocolType);
            json.put("netaccess", netAccessType);
            json.put("packagename", packageName);
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
