package com.baidu.personal.datamodel;

import java.io.Serializable;

/**
 * One transaction record: the list shows sp_url, goods_name, goods_amount, mCreateTime and
 * state_name; the detail and transfer pages read the rest. The server sends the list's short
 * time under the key mCreateTime and the full time under create_time.
 */
public class TransRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 1 to pay, 9 to receive / in progress, 2 and 3 processing / done, 5 closed. */
    public int state;

    public String state_name;

    /** 5 phone bill, 6 data plan, 9 transfer to card, 10 transfer to account, 11 received. */
    public int biz_type;

    public String sp_url;

    public String goods_name;

    /** Yuan text, may start with a sign. */
    public String goods_amount;

    public String mCreateTime;

    public String goods_desc;

    public String goods_url;

    public String sp_name;

    public String trans_type_name;

    public String create_time;

    public String trans_di;

    public String pay_info;

    public String order_no;

    public String service_tel;

    public String pay_url;

    public String off_msg;

    public String save_amount;

    public String fee_amount;

    public String expected_time;

    public String remark_k;

    public String remark_v;

    public String mobile_number;

    public String recv_name;

    public String recv_bank_name;

    public String recv_card_num;

    public String payee_recv_type;

    /** "0" receive with an SMS step, "1" directly. */
    public String received_flag;

    public String recv_mobile;

    /** "yyyy-MM-dd HH:mm:ss". */
    public String pay_time;

    /** "yyyy-MM-dd HH:mm:ss". */
    public String end_time;
}
