// Stand-in for the oiface service's callback type on OPPO devices (a system service, not part of
// this project): the service hands its status JSON to it.
package com.oppo.oiface;

public interface CallBack {
    void systemCallBack(String json);
}
