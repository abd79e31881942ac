/*
 * Stand-in for the account SDK (com.baidu.sapi2, not the real one): an on/off option.
 */
package com.baidu.sapi2.utils.enums;

/** An on/off option of the configuration. */
public enum Switch {
    ON,
    OFF
}
