/*
 * Events that the plugin state machine reacts to; getValue gives the int that PluginStateMachine
 * compares with a transition's event.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

/**
 * Events of the plugin state machine.
 */
public enum EventEnum {
    EVENT_INIT(1),
    EVENT_SLIENTDOWNLOAD(2),
    EVENT_FORCEDOWNLOAD(3),
    EVENT_LOAD(4),
    EVENT_DOWNLOADCOMPLETE(5);

    private final int value;

    EventEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
