package com.baidu.scancode.datamodel;

import java.io.Serializable;

/**
 * The merchant order made for a pay code, waiting for the user's payment password.
 */
public class ScanCodeTransInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String sp_no;

	public String order_no;

	public String pay_code;

	public String goods_name;

	/** Fen. */
	public String pay_amount;

	/** Fen; differs from pay_amount when there is a discount. */
	public String total_amount;

	public String notify;

	public String score_tip;

	public String paytype_desc;
}
