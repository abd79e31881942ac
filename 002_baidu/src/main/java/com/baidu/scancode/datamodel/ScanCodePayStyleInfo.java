package com.baidu.scancode.datamodel;

import java.io.Serializable;

/**
 * Funding sources offered for the pay code: the wallet balance and the bound cards.
 */
public class ScanCodePayStyleInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public ScanCodeBankInfo[] easypay;

	public BalanceInfo balance;

	/**
	 * The wallet balance as a funding source.
	 */
	public static class BalanceInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		public String enabled;

		public String display_name;

		public String selected;
	}
}
