package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

/**
 * States of the plugin state machine. ORIGINAL is the initial and the reset state.
 */
public enum StatusEnum {
    ORIGINAL(0),
    INIT(1),
    DOWNLOADING(2),
    DOWNLOADCOMPLETE(3),
    LOAD(4);

    private final int value;

    StatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
