package com.baidu.balance;

/**
 * The points page under the name WalletNavigator.openBalancePage starts; the same page as
 * BaizhuanfenActivityNew.
 */
public class BaizhuanfenActivity extends BaizhuanfenActivityNew {
}
