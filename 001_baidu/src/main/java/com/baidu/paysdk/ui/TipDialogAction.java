package com.baidu.paysdk.ui;

/** An action run by a button of the update-card tip dialog (34). */
public interface TipDialogAction {

    void execute();
}
