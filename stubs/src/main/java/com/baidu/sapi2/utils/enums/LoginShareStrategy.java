/*
 * Stand-in for the account SDK (com.baidu.sapi2, not the real one): login sharing between apps.
 */
package com.baidu.sapi2.utils.enums;

/** Login sharing between apps; DISABLED: the stand-in never adopts a session from elsewhere. */
public enum LoginShareStrategy {
    DISABLED
}
