package com.dralavan.worklypro.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.POJOArea;
import com.dralavan.worklypro.support.POJOService;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// FragProList is a list of featured professionals.
// A tap on one of them leads the user to FragProService fragment for more information about the professional,
// and the service they feature.
// FragProList.onItemClick is where the fragment switch instruction is initiated.
public class FragProList extends Fragment implements RVAProList.ItemClickListener
{
	Context context;
	BroadcastReceiver mBroadcastReceiver;
	private OnFragmentInteractionListener mListener;
	/**
	 * Location defaults are 0 until onCreateView reads them from preferences. They are sent to the
	 * server as the search centre and radius.
	 */
	Double mLat = 0.0, mLng = 0.0;
	int mRadius = 0;
	String mCityState = "";

	
	public static FragProList newInstance(String param1)
	{
		FragProList fragment = new FragProList();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * The progress circle of this fragment's view.
	 */
	FrameLayout progressCircleFL;
	RecyclerView proListRV;
	TextView proListEmptyTV;
	RVAProList proListRVA;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragView = inflater.inflate(R.layout.frag_pro_list, container, false);
		
		// Recall the location parameters of the user stored in the preferences
		mLat = PrefMgr.getDouble(PrefMgr.KEY_GPS_LAT, 0.0);
		mLng = PrefMgr.getDouble(PrefMgr.KEY_GPS_LNG, 0.0);
		mRadius = PrefMgr.getInt(PrefMgr.KEY_GPS_RADIUS, 0);
		mCityState = PrefMgr.getString(PrefMgr.KEY_GPS_CITY_STATE);

		// Reset the service array list in AppState, which is shared by multiple screens,
		// so the proper content gets prepared on screen
		AppState.serviceAL = new ArrayList<>();

		// Initialize the recycler view that holds the service thumbnails
		proListRV = fragView.findViewById(R.id.pro_list_rv);
		// context is set in onAttach, which runs before onCreateView, so it is not null here.
		proListRV.setLayoutManager(new LinearLayoutManager(context));
		proListEmptyTV = fragView.findViewById(R.id.pro_list_empty_tv);
		// AppState.serviceAL was just replaced with an empty list, so this first call always shows
		// the empty text until the server answers.
		updateProList();
		
		final String questWord = AppState.questWord;
		progressCircleFL = fragView.findViewById(R.id.pro_list_circle_fl);
		progressCircleFL.setVisibility(View.VISIBLE);
		// The callback posts its view changes through runOnUiThread, so populateProList must reach
		// views only the same way.
		Util.serverGetProList(PrefMgr.getUser().getUsername(), questWord, mLat, mLng, mRadius, new Util.ProListCBListener()
		{
			@Override
			public void onProList(String resultJson)
			{
				// A screen already left has no activity and nothing to show the list on
				if (getActivity() == null) return;
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progressCircleFL.setVisibility(View.GONE);
					}
				});
				populateProList(resultJson);
			}
		});

		// This receiver only shows a toast. It is registered only between onResume and onPause, so
		// a list that arrives while paused shows no toast.
		mBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{

				String action = intent.getAction();
				// The filter admits only this action, so getAction is not null here.
				if (action.equals("com.dralavan.worklypro.IACTION_PRO_LIST"))
				{
					Toast.makeText(context, getResources().getString(R.string.pro_list), Toast.LENGTH_SHORT).show();
				}
			}
		};

		return fragView;
	}

	// Update the content of service thumbnails
	public void updateProList()
	{
		// An adapter is built and given the click listener only when there is at least one
		// service.
		if (AppState.serviceAL.size() > 0)
		{
			proListRVA = new RVAProList(context, AppState.serviceAL);
			proListRVA.setClickListener(this);
			proListRV.setAdapter(proListRVA);
			proListRV.setVisibility(View.VISIBLE);
			proListEmptyTV.setVisibility(View.GONE);
		}
		else
		{
			// Without entries, an adapter is kept but detached and its listener cleared, so no tap
			// reaches onItemClick.
			if (proListRVA == null)
			{
				proListRVA = new RVAProList(context, AppState.serviceAL); // Make a dummy recyclerView adapter on which clickers don't operate
			}
			proListRV.setAdapter(null);
			proListRVA.setClickListener(null);
			proListRV.setVisibility(View.GONE);
			proListEmptyTV.setVisibility(View.VISIBLE);
		}
	}


	// Register the custom broadcast listener that listens out for a custom action that marks the
	// arrival of the pro list
	@Override
	public void onResume()
	{
		super.onResume();
		// This must stay paired with the unregister in onPause, or the receiver would be
		// registered twice.
		LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
				new IntentFilter("com.dralavan.worklypro.IACTION_PRO_LIST"));
	}


	// Unregister the custom broadcast listener
	@Override
	public void onPause()
	{

		LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);

		super.onPause();
	}


	public interface OnFragmentInteractionListener
	{
		void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		this.context = context;
		// The host activity must implement the listener, or attaching fails at once.
		if (context instanceof OnFragmentInteractionListener)
		{
			mListener = (OnFragmentInteractionListener) context;
		}
		else
		{
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	// An item of the recycler view that holds the service thumbnails has been tapped.
	// Select the corresponding service, and instruct fragment switch towards the
	// professional service screen
	@Override
	public void onItemClick(View view, int position, boolean isHold)
	{
        // Long presses are ignored.
        if (!isHold) {
            // servicePOJO must be set before the broadcast, because FragProService reads it as
            // soon as its view is built.
            AppState.servicePOJO = AppState.serviceAL.get(position);
            Intent intent = new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH");
            // The receiver of IACTION_FRAG_SWITCH picks the screen from iparam_id. The index lets
            // FragProService read the same entry of AppState.serviceAL.
            intent.putExtra("iparam_id", -8);
            intent.putExtra("iparam_list_index", position);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
	}

	// Parse the server response of the pro list into AppState.serviceAL, refresh the list on screen
	// and announce the completion with a custom broadcast
	void populateProList(String resultJson)
	{
		try
		{
			// The list is cleared before refilling, so a repeated response does not duplicate
			// entries.
			AppState.serviceAL.clear();
			String status = "";
			JSONObject jsonRoot = null;
			// Unparsable JSON or a missing status leaves status empty. Then nothing is added, the
			// view is not refreshed and no broadcast is sent.
			try
			{
				jsonRoot = new JSONObject(resultJson);
				status = jsonRoot.getString("status");
			}
			catch (Exception e)
			{
			}
			// Only a SERVER_OK status is parsed. Any other status leaves serviceAL empty.
			if ("SERVER_OK".equals(status))
			{
				JSONArray proListAL = jsonRoot.getJSONArray("pro_list");
				for (int i = 0; i < proListAL.length(); i++)
				{
					// Each key is required. One missing or mistyped field throws JSONException,
					// which ends the whole loop, and entries added before it stay in serviceAL
					// without a view refresh.
					JSONObject jsonObj = proListAL.getJSONObject(i);
					String pro_username = jsonObj.getString("username");
					String active = jsonObj.getString("active");
					String agent_name = jsonObj.getString("agent_name");
					String title = jsonObj.getString("title");
					String descr = jsonObj.getString("descr");
					String phone = jsonObj.getString("phone");
					String website = jsonObj.getString("website");
					String bidding = jsonObj.getString("bidding");
					double lat = jsonObj.getDouble("lat");
					double lng = jsonObj.getDouble("lng");
					int radius = jsonObj.getInt("radius");
					String city_state = jsonObj.getString("city_state");
					String pic_order = jsonObj.getString("pic_order");
					String dt_created = jsonObj.getString("dt_created");
					String dt_updated = jsonObj.getString("dt_updated");
					double dis = jsonObj.getDouble("dis");
					int bid_amt = jsonObj.getInt("bid_amt");
					String bid_word = jsonObj.getString("bid_word");

					POJOArea areaPOJO = new POJOArea(lat, lng, radius, city_state);
					// The -1 and the null arguments are fields that the list response does not
					// carry.
					POJOService servicePOJO = new POJOService(pro_username, active, agent_name, title, descr,
							phone, website, bidding, areaPOJO, pic_order, -1, dt_created, dt_updated,
							null, null, dis, bid_amt, bid_word, null);
					AppState.serviceAL.add(servicePOJO);
				}
				// The adapter reads AppState.serviceAL, so the refresh must run on the UI thread
				// after the loop finishes.
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						updateProList();
					}
				});

				// Declare the server response completion with the custom broadcast
				Intent intent = new Intent("com.dralavan.worklypro.IACTION_PRO_LIST");
				// This broadcast triggers the toast in mBroadcastReceiver if the fragment is
				// resumed.
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}//endof public class FragProList
