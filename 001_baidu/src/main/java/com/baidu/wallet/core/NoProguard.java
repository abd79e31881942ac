package com.baidu.wallet.core;

/**
 * Marks classes whose names and fields must stay as written (reflection and JSON mapping).
 */
public interface NoProguard {
}
