/*
 * Shows the user's bidding balance and tops it up through a paid purchase. Each resume asks the
 * backend for the balance, and showBalance parses the JSON reply, stores the amount with PrefMgr
 * and shows it as currency, or shows the server's message when the status is not SERVER_OK. The
 * Buy button turns the typed dollar amount into cents and asks Billing for a purchase of that many
 * cents. Only a paid result sends the cents and the purchase token to the backend, and that
 * reply's new balance goes through showBalance again.
 */
package com.dralavan.worklypro.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;

import org.json.JSONObject;

import standin.billing.Billing;

/**
 * Adds money to the bidding balance. The amount is a purchase: only a paid answer from billing
 * lets the backend add it.
 */
public class ActivityAddFunds extends AppCompatActivity {

    TextView balanceCurrentTV, statusTV;
    EditText amountET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_funds);
        setTitle(getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.add_funds));

        balanceCurrentTV = findViewById(R.id.add_funds_balance_current_tv);
        amountET = findViewById(R.id.add_funds_amount_et);
        statusTV = findViewById(R.id.add_funds_status_tv);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume, so the figure is current after returning from another screen;
        // Util.user must already be set, as ActivityMain does in its onCreate.
        Util.serverGetUserBalance(Util.user.getUsername(), new Util.ServerBalanceCBListener() {
            @Override
            public void onServerBalance(String balanceJson) {
                showBalance(balanceJson);
            }
        });
    }

    /**
     * The balance is an int of cents, the unit formatCurrency expects. A failed connection arrives
     * as a SERVER_ERROR reply and shows its message; only a reply that is not JSON, or lacks
     * status or balance, reaches the generic text.
     */
    void showBalance(String balanceJson) {
        try {
            JSONObject balanceJO = new JSONObject(balanceJson);
            if ("SERVER_OK".equals(balanceJO.getString("status"))) {
                int balance = balanceJO.getInt("balance");
                PrefMgr.putBalance(balance);
                balanceCurrentTV.setText(Util.formatCurrency(balance));
            } else {
                statusTV.setText(balanceJO.optString("message"));
            }
        } catch (Exception e) {
            statusTV.setText("Oops, there was a server error!");
        }
    }

    public void onClickAddFunds_Buy(View view) {
        final int cents;
        try {
            // The text is trimmed, read as dollars and rounded to whole cents: "12.5" gives 1250
            // and "12.345" gives 1235. Empty or non-numeric text throws NumberFormatException and
            // shows the prompt.
            cents = (int) Math.round(Double.parseDouble(amountET.getText().toString().trim()) * 100);
        } catch (NumberFormatException e) {
            Toast.makeText(this, getResources().getString(R.string.enter_an_amount), Toast.LENGTH_SHORT).show();
            return;
        }
        // Zero and negative amounts get the same prompt; "0.004" rounds to 0 and is refused here.
        if (cents <= 0) {
            Toast.makeText(this, getResources().getString(R.string.enter_an_amount), Toast.LENGTH_SHORT).show();
            return;
        }

        Billing.purchase(cents, new Billing.PurchaseListener() {
            @Override
            public void onPurchaseResult(boolean paid, String purchaseToken) {
                if (!paid) {
                    statusTV.setText(R.string.payment_not_completed);
                    return;
                }
                // cents is final, so the callback reports exactly the amount Billing charged.
                Util.serverAddFunds(Util.user.getUsername(), cents, purchaseToken, new Util.ServerBalanceCBListener() {
                    @Override
                    public void onServerBalance(String balanceJson) {
                        // funds_added is set first, so a non-OK reply's message from showBalance
                        // replaces it.
                        statusTV.setText(R.string.funds_added);
                        showBalance(balanceJson);
                    }
                });
            }
        });
    }
}
