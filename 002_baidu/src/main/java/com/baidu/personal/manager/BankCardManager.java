package com.baidu.personal.manager;

import com.baidu.wallet.base.datamodel.CardData;

/**
 * Hands the tapped card from the card list to the card detail page.
 */
public final class BankCardManager {

    private static BankCardManager instance;

    private CardData.BondCard bondCard;

    private BankCardManager() {
    }

    public static synchronized BankCardManager getInstance() {
        if (instance == null) {
            instance = new BankCardManager();
        }
        return instance;
    }

    public void setBondCard(CardData.BondCard card) {
        bondCard = card;
    }

    public CardData.BondCard getBondCard() {
        return bondCard;
    }
}
