package com.baidu.transfer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.transfer.manager.TransferDataManager;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the payee's bank from a fixed list (string arrays of names and codes), filtered by a
 * search box. The choice goes to TransferDataManager and the page closes without RESULT_OK: the
 * form shares request code 15 with its confirm page, where RESULT_OK means a finished transfer.
 */
public class BankSearchActivity extends PluginBeanActivity {

    private String[] bankNames;
    private String[] bankCodes;
    /** Indexes into bankNames of the rows shown, in order. */
    private final List<Integer> shown = new ArrayList<Integer>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout(mAct, "wallet_transfer_bank_search"));
        initActionBar("wallet_transfer_select_bank_title");
        bankNames = stringArray("wallet_transfer_bank_names");
        bankCodes = stringArray("wallet_transfer_bank_codes");

        adapter = new ArrayAdapter<String>(mAct, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(ResUtils.id(mAct, "bd_wallet_bank_list"));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 || position >= shown.size()) {
                    return;
                }
                int index = shown.get(position);
                TransferDataManager.getInstance().setSelectedBank(bankNames[index],
                        index < bankCodes.length ? bankCodes[index] : "");
                finish();
            }
        });

        EditText search = (EditText) findViewById(ResUtils.id(mAct, "bd_wallet_bank_search"));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString().trim());
            }
        });
        filter("");
    }

    /** Shows the banks whose name contains the text (all for an empty text). */
    private void filter(String text) {
        shown.clear();
        adapter.clear();
        for (int i = 0; i < bankNames.length; i++) {
            if (text.length() == 0 || bankNames[i].contains(text)) {
                shown.add(i);
                adapter.add(bankNames[i]);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private String[] stringArray(String name) {
        int id = mAct.getResources().getIdentifier(name, "array", mAct.getPackageName());
        return id == 0 ? new String[0] : mAct.getResources().getStringArray(id);
    }

    @Override
    public void handleResponse(int beanId, Object response, String msg) {
    }
}
