/*
 * Static helpers that turn a numeric config flag plus fields held in ReportConfig into
 * four-character pattern codes, remap codes for network SDK types, and test the current package
 * name against two fixed lists. getCode and mapForNetwork read global ReportConfig state, so their
 * results depend on that state being set before the call.
 */
package com.tencent.kgvmp.handler;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.proxy.SdkType;
import com.tencent.kgvmp.report.ReportConfig;

public class ModeCodeHelper {
    private static final String logTag = Constants.LOG_PREFIX;

    /**
     * originalConfig must parse as an int, or NumberFormatException is thrown. Only the two listed
     * packages with platformType "7" produce a code. Flags 1 and -1 each test their fields in a
     * fixed order, and the first match wins: flag 1 with modeCode "30" gives "1XXX" whatever the
     * bit flags hold, while modeCode "60" with bitFlagW "2" gives "XX1X". Any other flag, package
     * or unmatched state returns null.
     */
    public static String getCode(String originalConfig) {
        int modeFlag = Integer.parseInt(originalConfig);
        String packageName = ReportConfig.getPackageName();
        
        // 检查是否支持的包名
        boolean isSupportedPackage = false;
        switch (packageName) {
            case "com.tencent.tmgp.sgame":
            case "com.tencent.tmgp.sgamece":
                isSupportedPackage = true;
                break;
            default:
                isSupportedPackage = false;
                break;
        }
        
        if (isSupportedPackage && ReportConfig.platformType.equals("7")) {
            if (modeFlag == 1) {
                if (ReportConfig.modeCode.equals("30")) {
                    return "1XXX";
                } else if (ReportConfig.bitFlagW.equals("2")) {
                    return "XX1X";
                } else if (ReportConfig.bitFlagW.equals("1")) {
                    return "XX0X";
                } else if (ReportConfig.bitFlagX.equals("2")) {
                    return "XXX1";
                } else if (ReportConfig.bitFlagX.equals("1")) {
                    return "XXX0";
                } else if (ReportConfig.bitFlagV.equals("0")) {
                    return "X1XX";
                }
            } else if (modeFlag == -1) {
                if (ReportConfig.bitFlagV.equals("1")) {
                    return "X0XX";
                } else if (ReportConfig.bitFlagW.equals("0")) {
                    return "XX1X";
                } else if (ReportConfig.bitFlagW.equals("1")) {
                    return "XX2X";
                } else if (ReportConfig.bitFlagX.equals("0")) {
                    return "XXX1";
                } else if (ReportConfig.bitFlagX.equals("1")) {
                    return "XXX2";
                } else if (ReportConfig.modeCode.equals("60")) {
                    return "0XXX";
                }
            }
        }
        
        return null;
    }

    /**
     * With mapping disabled the input comes back unchanged. For example, SOCKET with "5"
     * normalizes to "3", and with no networkProcessor "3" is returned. If the processor returns
     * null, the original "5" is returned, not the normalized value.
     */
    public static String mapForNetwork(String originalCode, SdkType sdkType) {
        if (!ReportConfig.isNetworkMapEnabled()) {
            return originalCode;
        }
        
        String mappedCode = originalCode;
        // SOCKET类型的特殊处理
        switch (sdkType) {
            case SOCKET:
                // 标准化代码映射
                mappedCode = normalizeCode(originalCode);
                break;
                
            default:
                // 其他SDK类型，保持原有代码
                break;
        }

        // 应用自定义网络处理逻辑，处理结果为空时退回原始代码
        if (ReportConfig.networkProcessor != null) {
            String processedCode = ReportConfig.networkProcessor.process(mappedCode);
            if (processedCode != null) {
                return processedCode;
            }
            return originalCode;
        }
        
        return mappedCode;
    }
    
    /**
     * 检查当前包名是否支持
     */
    public static boolean isSupportedPackage() {
        String packageName = ReportConfig.getPackageName();
        switch (packageName) {
            case "com.tencent.tmgp.sgame":
            case "com.tencent.tmgp.sgamece":
                return true;
            default:
                return false;
        }
    }
    
    /**
     * 标准化代码映射
     */
    private static String normalizeCode(String code) {
        // Codes 1, 2, 3, 5 and 6 collapse to "3", "4" becomes "0" and "8" becomes "9". "7" and any
        // unlisted code pass through unchanged.
        switch (code) {
            case "4":
                return "0";
            case "1":
            case "2":
            case "3":
            case "5":
            case "6":
                return "3";
            case "7":
                return "7";
            case "8":
                return "9";
            default:
                return code;
        }
    }

    /**
     * 检查当前包名是否在白名单中
     */
    public static boolean isWhitelistedPackage() {
        // This list is separate from isSupportedPackage, and no package appears in both.
        String packageName = ReportConfig.getPackageName();
        switch (packageName) {
            case "com.tencent.tmgp.nssGame":
            case "com.tencent.tmgp.speedmobile":
            case "com.tencent.tmgp.speedmobilece":
            case "com.tencent.kgvmptest1":
                return true;
            default:
                return false;
        }
    }
}
