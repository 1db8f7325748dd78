package com.tencent.kgvmp.proxy;

/**
 * A link of the vendor chain: checks its vendor and hands on to the next when it is absent.
 */
public interface Successor {
    void check();
}
