package com.baidu.wallet.core.plugins;

import static org.junit.Assert.assertEquals;

import com.baidu.wallet.core.fsm.PluginStateMachine;
import com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers.EventEnum;
import com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers.StatusEnum;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugin state machine with PluginLoader's transition table; each role's handler records its
 * name, and the init role answers with the event a test chooses, as PluginLoadHandler does.
 */
public class PluginStateMachineTest {

    private final List<String> ran = new ArrayList<String>();
    private PluginStateMachine fsm;
    /** The event the init handler sends from inside handle(). */
    private EventEnum initAnswer;

    @Before
    public void buildTable() {
        fsm = new PluginStateMachine(StatusEnum.ORIGINAL.getValue());
        add(StatusEnum.ORIGINAL, StatusEnum.INIT, EventEnum.EVENT_INIT, new PluginStateMachine.StateHandler() {
            @Override
            public void handle() {
                ran.add("init");
                fsm.sendEvent(initAnswer.getValue());
            }
        });
        add(StatusEnum.INIT, StatusEnum.DOWNLOADING, EventEnum.EVENT_SLIENTDOWNLOAD, recorder("silent"));
        add(StatusEnum.INIT, StatusEnum.LOAD, EventEnum.EVENT_LOAD, recorder("load"));
        add(StatusEnum.INIT, StatusEnum.DOWNLOADING, EventEnum.EVENT_FORCEDOWNLOAD, recorder("force"));
        add(StatusEnum.DOWNLOADING, StatusEnum.DOWNLOADING, EventEnum.EVENT_INIT, recorder("downloadingInit"));
        add(StatusEnum.DOWNLOADING, StatusEnum.DOWNLOADCOMPLETE, EventEnum.EVENT_DOWNLOADCOMPLETE,
                new PluginStateMachine.StateHandler() {
                    @Override
                    public void handle() {
                        ran.add("copy");
                        fsm.fireEvent(EventEnum.EVENT_LOAD.getValue());
                    }
                });
        add(StatusEnum.DOWNLOADCOMPLETE, StatusEnum.LOAD, EventEnum.EVENT_LOAD, recorder("loadAfterDownload"));
    }

    @Test
    public void initLoadsWhenNoUpdateIsNeeded() {
        initAnswer = EventEnum.EVENT_LOAD;
        fsm.handleEvent(EventEnum.EVENT_INIT.getValue());
        // In LOAD nothing reacts to INIT until the machine is reset.
        fsm.handleEvent(EventEnum.EVENT_INIT.getValue());
        assertEquals("[init, load]", ran.toString());

        fsm.setState(StatusEnum.ORIGINAL.getValue());
        fsm.handleEvent(EventEnum.EVENT_INIT.getValue());
        assertEquals("[init, load, init, load]", ran.toString());
    }

    @Test
    public void silentDownloadThenReopenWhileDownloading() {
        initAnswer = EventEnum.EVENT_SLIENTDOWNLOAD;
        fsm.handleEvent(EventEnum.EVENT_INIT.getValue());
        fsm.handleEvent(EventEnum.EVENT_INIT.getValue());
        assertEquals("[init, silent, downloadingInit]", ran.toString());
    }

    @Test
    public void forcedDownloadCompletesIntoLoad() {
        initAnswer = EventEnum.EVENT_FORCEDOWNLOAD;
        fsm.handleEvent(EventEnum.EVENT_INIT.getValue());
        // A LOAD while downloading has no transition and is ignored.
        fsm.handleEvent(EventEnum.EVENT_LOAD.getValue());
        fsm.handleEvent(EventEnum.EVENT_DOWNLOADCOMPLETE.getValue());
        fsm.handleEvent(EventEnum.EVENT_DOWNLOADCOMPLETE.getValue());
        assertEquals("[init, force, copy, loadAfterDownload]", ran.toString());
    }

    private void add(StatusEnum from, StatusEnum to, EventEnum event, PluginStateMachine.StateHandler h) {
        fsm.addTransition(fsm.new Transition(from.getValue(), to.getValue(), event.getValue(), h));
    }

    private PluginStateMachine.StateHandler recorder(final String name) {
        return new PluginStateMachine.StateHandler() {
            @Override
            public void handle() {
                ran.add(name);
            }
        };
    }
}
