// Stand-in for Meizu push's SubAliasStatus (vendor push service, not rebuilt): the app only logs it.
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
}
