/*
 * Stand-in for the account SDK (com.baidu.sapi2, not the real one): social account binding mode.
 */
package com.baidu.sapi2.utils.enums;

/** Social account binding mode; only stored. */
public enum BindType {
    IMPLICIT
}
