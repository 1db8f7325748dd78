package com.tencent.kgvmp.common;

public class Constants {
    public static final String LOG_TAG = "TGPA";
}
