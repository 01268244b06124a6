/*
 * Lets the user edit a list of word bids that arrives as JSON in the "iparam_bidding" extra, and
 * sends the edited list back as JSON in the same extra with RESULT_OK when Save is pressed. The
 * list lives in the shared static Util.biddingAL, which the adapter, the static setBidAmountSearch
 * and the delete broadcast receiver all change. The static view fields must therefore be set by
 * onCreate before those static methods run. A delete goes through a yes/no dialog whose delete
 * action reaches the receiver, which is registered only between onResume and onPause. onResume
 * also asks the server for the user's balance and shows it.
 */
package com.dralavan.worklypro.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.intellisense.Intellisense;
import com.dralavan.worklypro.intellisense.IntellisenseAdapter;
import com.dralavan.worklypro.support.App;
import com.dralavan.worklypro.support.POJOBidding;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityBidding extends AppCompatActivity implements RVABidding.ItemClickListener  {

	public static final String TAG = "ActivityBidding";

	private String mListBidding;
	TextView balanceCurrentTV;

	/**
	 * Static so that the static setBidAmountSearch and showBiddingListEmpty can reach them; they
	 * hold the views of the most recently created instance.
	 */
	static TextView list_empty, select_bid_to_;

	Button saveB;

	static public RecyclerView biddingListRV;
	static public RVABidding biddingListRVA;

	static EditText etSearchBid;
	static AutoCompleteTextView actvSearchWord;

	BroadcastReceiver mBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bidding);

		ActionBar ab = getSupportActionBar();
		Bitmap bgBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.onepixel_1421411_2000x452);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bgBitmap);
		bitmapDrawable.setTileModeX(Shader.TileMode.MIRROR);
		ab.setBackgroundDrawable(bitmapDrawable);

		showTitle(R.string.word_bidding);

		Intent intent = getIntent();
		// The fallback JSON is used only when there is no intent; an intent without the extra
		// leaves mListBidding null.
		if(intent!=null) {
			mListBidding = intent.getStringExtra("iparam_bidding");
		}
		else {
			mListBidding = "{'bids':[]}";
		}

		// Replaces the shared list, so any bids left from an earlier screen are dropped.
		Util.biddingAL = Util.biddingJSONToAL(mListBidding);

		etSearchBid = findViewById(R.id.bidding_search_bid_amount_et);
		actvSearchWord = findViewById(R.id.bidding_search_word_actv);
		actvSearchWord.setEnabled(true);

		setupIntellisense();
		actvSearchWord.setText("");

		list_empty = findViewById(R.id.bidding_list_is_empty_tv);
		select_bid_to_ = findViewById(R.id.bidding_select_bid_to_tv);

		biddingListRV = findViewById(R.id.bidding_rv);
		biddingListRV.setLayoutManager(new LinearLayoutManager(this));
		biddingListRVA = new RVABidding(this, Util.biddingAL);
		biddingListRVA.setClickListener(this);
		biddingListRV.setAdapter(biddingListRVA);
		// Must run after list_empty and select_bid_to_ are found, since it changes their
		// visibility.
		showBiddingListEmpty();

		saveB = findViewById(R.id.bidding_save_b);
		saveB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				String listString = Util.biddingALToJSON(Util.biddingAL, false);
				intent.putExtra("iparam_bidding", listString);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		balanceCurrentTV = findViewById(R.id.bidding_bidding_balance_current_tv);

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action.equals("com.dralavan.worklypro.IACTION_BID_WORD_DELETE")) {
					// The extra is read as the row index that onItemClick sent as the dialog
					// message; a non-numeric value throws NumberFormatException here.
					int deletePosition = Integer.parseInt(intent.getStringExtra("iparam_dialog_params"));

					Util.biddingAL.remove(deletePosition);
					// Setting the adapter again makes the RecyclerView rebind every row, so
					// positions after the removed one are shown correctly.
					biddingListRV.setAdapter(biddingListRVA);
					showBiddingListEmpty();
				}
			}
		};

	}

	@Override
	public void onResume() {
		super.onResume();

		// On a failed or malformed response the stored balance is kept and shown.
		Util.serverGetUserBalance(Util.user.getUsername(), new Util.ServerBalanceCBListener() {
			@Override
			public void onServerBalance(final String balanceJson) {
				// The stored balance is the default; only a reply whose status is "SERVER_OK"
				// replaces it.
				int balance = PrefMgr.getBalance();
				try {
					JSONObject balanceJO = new JSONObject(balanceJson);
					if("SERVER_OK".equals(balanceJO.getString("status"))) {
						balance = balanceJO.getInt("balance");
					}
				}
				catch (Exception e) {}
				//save client balance
				PrefMgr.putBalance(balance);
				final int balanceFinal = balance;
				// View changes must happen on the UI thread; runOnUiThread posts the update there,
				// or runs it at once if already on it.
				ActivityBidding.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						balanceCurrentTV.setText(Util.formatCurrency(balanceFinal));
					}
				});
			}
		});
		//register broadcast receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
				new IntentFilter("com.dralavan.worklypro.IACTION_BID_WORD_DELETE"));
	}

	@Override
	public void onPause() {
		// Paired with the registration in onResume, so delete broadcasts sent while the screen is
		// paused are not received.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	String intellisenseText;
	IntellisenseAdapter intellisenseAdapter;
	private void setupIntellisense() {
		//start personal word suggestions
		actvSearchWord.setThreshold(0);

		List<Intellisense> intellisenseList = new ArrayList<>();

		// Each word in Util.serviceBidWordAL becomes one suggestion.
		for(int i=0; i < Util.serviceBidWordAL.size(); i++) {
			intellisenseList.add(new Intellisense(Util.serviceBidWordAL.get(i)));

		}
		//=end personal word suggestions

		intellisenseText = "";

		intellisenseAdapter = new IntellisenseAdapter(this, intellisenseList);

		actvSearchWord.setAdapter(intellisenseAdapter);

		actvSearchWord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position counts rows of the filtered list shown in the dropdown, not of the
				// full list, so the lookup uses filteredIntellisenseList.
				String selectedString = intellisenseAdapter.filteredIntellisenseList.get(position).toString();
				actvSearchWord.setText(selectedString);
				actvSearchWord.setSelection(selectedString.length());
			}
		});
		actvSearchWord.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Keeps the text as it was just before each edit.
				intellisenseText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				//called after text field changes
			}
		});
	}

	/**
	 * Builds the title as the app name, " - ", then the given string resource.
	 */
	private void showTitle(int resid) {
		String titleString = getResources().getString(R.string.app_name) + " - ";
		titleString += getResources().getString(resid);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(titleString);
	}

	// rv item click listener
	//** interface
	@Override
	public void onItemClick(View view, int position, boolean delete) {
		// Only clicks marked as delete act; other row clicks are ignored.
		if(delete) {
			String message = position + "";
			String title = getResources().getString(R.string.delete_);
			String noText = getResources().getString(R.string.no);
			String yesText = getResources().getString(R.string.yes);
			// The row position travels as the dialog message text; the delete action is passed
			// next to the yes text and the no-op next to the no text.
			Util.dialogTwoOptions(ActivityBidding.this, message, title, noText, yesText,
					"com.dralavan.worklypro.IACTION_NOOP", "com.dralavan.worklypro.IACTION_BID_WORD_DELETE");
		}
	}

	/**
	 * Adds a bid from the amount and the trimmed word fields. A bid with the same word is removed
	 * first, so it ends up at the end of the list: [a:5, b:3] plus a:7 gives [b:3, a:7]. If the
	 * amount is not an integer, the exception is caught and nothing changes.
	 */
	public static void setBidAmountSearch() {
		try {
			int amount = Integer.parseInt(etSearchBid.getText().toString());
			String word = actvSearchWord.getText().toString().trim();
			//test if word is already in list
			int wordIndex = -1;

			for(int i=0; i < Util.biddingAL.size(); i++) {
				if(Util.biddingAL.get(i).word.equals(word)) {
					wordIndex = i;
					break;
				}
			}

			if(wordIndex >= 0) {
				//remove duplicate
				Util.biddingAL.remove(wordIndex);

				//warn replace
				String message = App.context.getResources().getString(R.string.word_bid_was_replaced);
				Toast.makeText(App.context, message, Toast.LENGTH_SHORT).show();
			}

			// An id of -1 marks a bid that was added on this screen.
			Util.biddingAL.add(new POJOBidding(amount, word, -1)); //insert id as -1 for new words
			// Clearing the adapter and setting it again forces a full rebind after the list
			// changes.
			biddingListRV.setAdapter(null);
			biddingListRV.setAdapter(biddingListRVA);
			showBiddingListEmpty();
			etSearchBid.setText("");
			actvSearchWord.setText("");
		}
		catch (Exception e) {}
	}

	//*********
	//** OnClick
	public void onClickBidding_SetBidAmountSearch(View view) {
		setBidAmountSearch();
	}

	public void onClickBidding_AddFundsToBidding(View view) {
		Intent intent = new Intent(this, ActivityAddFunds.class);
		startActivity(intent);
	}

	public void onClickBidding_Cancel(View view) {
		finish();
	}

	/**
	 * Shows the empty-list notice when there are no bids, and the select-a-bid hint otherwise.
	 */
	public static void showBiddingListEmpty() {
		if(Util.biddingAL.size() > 0) {
			list_empty.setVisibility(View.GONE);
			select_bid_to_.setVisibility(View.VISIBLE);
		}
		else {
			list_empty.setVisibility(View.VISIBLE);
			select_bid_to_.setVisibility(View.GONE);
		}
	}

}
