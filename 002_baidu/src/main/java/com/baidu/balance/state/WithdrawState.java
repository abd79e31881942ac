/*
 * Holds a withdrawal's outcome in a lazily created process-wide singleton: the password screen
 * writes success, amount or fail message, and any non-empty estimated message, and the result
 * screen reads them back. Values persist between withdrawals until reset clears all four fields.
 */
package com.baidu.balance.state;

public  final  class WithdrawState {

    private  static  WithdrawState  instance = null;

    private   boolean success;

    private   String  failMessage;

    private   String  amount;

    private   String  estimatedMsg;

    private WithdrawState() {

    }

    /**
     * The lazy check has no synchronization.
     */
    public static WithdrawState getInstance() {
        if (instance == null){
            instance = new WithdrawState();
        }

        return  instance;
    }

    public void  setSuccess(final  boolean success){
        this.success = success;
    }

    public boolean getSuccess(){
        return success;
    }

    /**
     * Stored only on failure by WithdrawPwdCheckActivity.navigateToResult. A success leaves any
     * earlier message in place unless reset runs.
     */
    public  void setFailMessage(final String fialMessage){
        this.failMessage = fialMessage;
    }

    public  String getFailMessage(){
        return failMessage;
    }

    public void  setAmount(final String amount){
        this.amount = amount;
    }

    public String getEstimatedMsg() {
        return estimatedMsg;
    }

    public void setEstimatedMsg(final  String estimatedMsg) {
        this.estimatedMsg = estimatedMsg;
    }

    /**
     * Returns every field to its default state, false or null, so one withdrawal's result can't
     * show up in the next.
     */
    public void reset(){
        success = false;
        failMessage = null;
        amount = null;
        estimatedMsg = null;
    }
}
