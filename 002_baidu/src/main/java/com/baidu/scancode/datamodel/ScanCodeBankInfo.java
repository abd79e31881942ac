package com.baidu.scancode.datamodel;

import java.io.Serializable;

/**
 * One funding source for the next pay code (a bound card, or the balance wrapped by the screen).
 */
public class ScanCodeBankInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** "1" selectable. */
	public String enabled;

	public String display_name;

	/** "1" the server's default. */
	public String selected;

	/** Sent back on refresh; "1" for the balance. */
	public String pay_type;

	/** Sent back on refresh. */
	public String card_no;

	public boolean isBankCard;

	public ScanCodeBankInfo() {
	}
}
