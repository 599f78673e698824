/*
 * Holds what one account row shows: a name, a title, the Android Account and the row's position.
 */
package it.evvaria.ui;

import android.accounts.Account;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class AccountEntry {
    private Drawable icon;
    private String name;
    private String title;
    private int position;
    private Resources resources;
    private int index;
    private Account account;

    /**
     * Keeps name, title, resources, the Account and imgIndex, the last stored in the index field;
     * position stays 0 until setPosition is called.
     */
    public AccountEntry(Resources r, String name, String title, String cin, int index, int imgIndex, Account account) {
        this.name = name;
        this.title = title;
        this.resources = r;
        this.index = imgIndex;
        this.account = account;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public Account getAccount() {
        return account;
    }
}
