package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.model2.AccountEntity;

/**
 * The accounts the app is signed into (the client profile's accounts menu, whose badge counts
 * their unread items): each shows its org and name, with its own unread count; a tap opens that
 * account (AccountManager.switchAccount).
 */
public class AccountActivity extends AppCompatActivity {

    public static void start(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AccountActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<AccountEntity> accounts = new ArrayList<>(AccountManager.getInstance().getAccounts());
        List<String> rows = new ArrayList<>();
        for (AccountEntity account : accounts) {
            String row = account.getOrgDisplayName() + " - " + account.getDisplayName();
            if (account.getBadgeNum() > 0) {
                row += " (" + account.getBadgeNum() + ")";
            }
            rows.add(row);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            AccountManager.getInstance().switchAccount(this, accounts.get(position));
            finish();
        });
        setContentView(list);
    }
}
