package com.dralavan.worklypro.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.POJOArea;
import com.dralavan.worklypro.support.POJOBidding;
import com.dralavan.worklypro.support.POJOService;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link FragServiceEdit#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FragServiceEdit extends Fragment
{
	// Input parameters
	private int mListIndex;
	private String mListBidding;

	static View fragView;
	static FrameLayout progressCircleFL;
	Context context;

	// Profile picture
	public static HorizontalScrollView profilePicHSV;
	public static LinearLayout profilePicLL;
   Button profilePicB;

	// Work pics
	public static HorizontalScrollView workPicsHSV;
	public static LinearLayout workPicsLL;
	Button workPicsB;

	// Agent; name, title, description
	EditText agentNameET, titleET, descrET;
	TextView activeTV;
	String activeStatus;

	// Phone, website
	EditText phoneET, websiteET;

	private OnFragmentInteractionListener mListener;

	// Service area
	Button serviceAreaB;
	ImageView serviceAreaIV;
	TextView serviceAreaTV;
   double mLat; double mLng; int mRadius; String mCityState;
   String mAllPicsCSVAtEntry;

	// Bidding
	Button biddingB;
	TextView biddingTV;

	// Active
	private String mListingType; // Not used for services.

	// Hours/min to repost
	RelativeLayout hoursMinToRepostRL;
	TextView hoursMinToRepostTV;

	// Bid/credit
	TextView balanceCurrentTV, fundYourBalanceTV;
	Button toggleActiveB;

	// Done
	Button doneB;

	BroadcastReceiver mBroadcastReceiver;
	// ----------------------------------------------------
	public FragServiceEdit(){}

	/**
	 * Builds the fragment with its arguments. param1 is the list index, and -1 means a new post.
	 * param2 is the bidding JSON and may be null, in which case onCreateView uses the current
	 * global bidding list.
	 */
	public static FragServiceEdit newInstance(int param1, String param2)
   {
		FragServiceEdit fragment = new FragServiceEdit();
		Bundle args = new Bundle();
		args.putInt("iparam_list_index", param1);
		args.putString("iparam_bidding", param2);

		fragment.setArguments(args);
		return fragment;
   }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	} // ---------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState)
   { // ------ Listeners
		fragView = inflater.inflate(R.layout.frag_service_edit, container, false);

		if (getArguments() != null)
		{
			mListIndex   = getArguments().getInt("iparam_list_index");
			mListBidding = getArguments().getString("iparam_bidding");

			// No bidding passed: use the current bidding list
			if (null==mListBidding)
			{
				 // With no bidding passed, the current global Util.biddingAL is serialized so that
				 // mListBidding always holds JSON from here on.
				 mListBidding = Util.biddingALToJSON(Util.biddingAL, true);
			} // -------- null==mListBidding
		} // --------- getArguments() != null
		else
		{
			String errmsg = getResources().getString(R.string.oops_app_scenario_error);
			Util.dialogPlain(context, errmsg);
		} // ---------------- Error (shouldn't happen)

		activeTV = fragView.findViewById(R.id.service_edit_active_yn_tv);
      agentNameET = fragView.findViewById(R.id.service_edit_agent_name_et);
      titleET  = fragView.findViewById(R.id.service_edit_title_et);
      descrET  = fragView.findViewById(R.id.service_edit_descr_et);

      phoneET = fragView.findViewById(R.id.service_edit_phone_et);
      websiteET = fragView.findViewById(R.id.service_edit_website_et);

      // Profile pic
      profilePicB = fragView.findViewById(R.id.service_edit_profile_pic_b);
		profilePicHSV = fragView.findViewById(R.id.service_edit_profile_hsv);
      profilePicLL = fragView.findViewById(R.id.service_edit_profile_ll);

		// Work pics
		workPicsB = fragView.findViewById(R.id.service_edit_work_pics_b);
		workPicsHSV = fragView.findViewById(R.id.service_edit_work_pics_hsv);
      workPicsLL = fragView.findViewById(R.id.service_edit_work_pics_ll);

		// Service area
		serviceAreaTV = fragView.findViewById(R.id.service_edit_service_area_provide_tv);
		serviceAreaTV.setText(getResources().getString(R.string.radius_area_travel));

		serviceAreaB = fragView.findViewById(R.id.service_edit_service_area_b);
		serviceAreaB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Read his setting from Edit Service
				AppState.seekLatitude = mLat;
				AppState.seekLongitude = mLng;
				AppState.seekRadius = mRadius;
				AppState.seekCityState = mCityState;

				Intent intent = new Intent(getActivity(),
                                       ActivityRadiusArea.class);

            intent.putExtra("iparam_list_index", mListIndex);
				intent.putExtra("iparam_request_code", 7);
				intent.putExtra("iparam_create_datetime", Util.createDatetime);
				getActivity().startActivityForResult(intent, 7);
			} // --------- onClick
		}); // ------------ serviceAreaB.setOnClickListener

		serviceAreaIV = fragView.findViewById(R.id.service_edit_service_area_selected_iv);

		// Bidding
		biddingB = fragView.findViewById(R.id.service_edit_bidding_b);
		biddingB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(getActivity(),
					ActivityBidding.class);

				intent.putExtra("iparam_bidding", mListBidding);
				// The result comes back to the host activity under request code 8, separate from
				// the area picker's 7.
				getActivity().startActivityForResult(intent, 8);
			} // ---------- onClick
		}); // ------------- biddingB.setOnClickListener

		balanceCurrentTV = fragView.findViewById(R.id.service_edit_bidding_balance_current_tv);
		fundYourBalanceTV = fragView.findViewById(R.id.service_edit_fund_your_balance__tv);

		hoursMinToRepostRL = fragView.findViewById(R.id.service_edit_hours_min_to_repost_rl);
		hoursMinToRepostTV = fragView.findViewById(R.id.service_edit_hours_min_to_repost_tv);

		// Active
		toggleActiveB = fragView.findViewById(R.id.service_edit_toggle_active_b);
		toggleActiveB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Util.serverAsyncServiceActiveToggle(Util.serverUrl("v0/service_edit_active_toggle.php"),
						 "com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_EDIT_ACTIVE_TOGGLE",
						 Util.createDatetime);
			} // ---------------- onClick

		}); // ---------------------- toggleActiveB.setOnClickListener

		// Done
		doneB = fragView.findViewById(R.id.service_edit_done_b);
		doneB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The circle is shown before saving. If validation fails it is hidden right away;
				// otherwise the upload callback hides it.
				progressCircleFL.setVisibility(View.VISIBLE);

				// Post service
				if (false == saveServicePost())
				{
					progressCircleFL.setVisibility(View.GONE);
				} // ---------- !saveServicePost()
			} // ------------- onClick
		}); // --------------- doneB.setOnClickListener

      // This must be assigned before the existing-post branch below, which shows the circle while
      // pics download.
      progressCircleFL = fragView.findViewById(R.id.service_edit_circle_fl);

		// Start with no active status
		activeStatus = "";

		// Current service area
		mLat 	   = AppState.seekLatitude;
		mLng 	   = AppState.seekLongitude;
		mRadius 	= AppState.seekRadius;
		mCityState= AppState.seekCityState;

		// Collect existing and added (with pic)
		Util.profilePicAL.clear();
		Util.workPicsAL.clear();
		Util.areaMapAL.clear();
		// The empty snapshot means that, for a new post, every pic added later counts as new and
		// is uploaded after a successful save.
		mAllPicsCSVAtEntry = "";

		// A list index of -1 marks a new post, which gets a fresh createDatetime. Any other index
		// must be valid in AppState.serviceAL, and the post keeps its stored dtCreated.
		if (-1 == mListIndex)
		{
			// Create new unique datetime
			Util.createDatetime = Util.getCreateDatetime();

			// NEW POST: starts active
			showStatus("Y");
		} // --------- 0 > mListIndex; NEW POST
		else
		{
			POJOService postServ = AppState.serviceAL.get(mListIndex);
			// Util.createDatetime identifies the post on the server and names its local pic
			// directory, username/createDatetime.
			Util.createDatetime = postServ.dtCreated;

			String active = postServ.active;
			showStatus(active);

			agentNameET.setText(postServ.agentName);
			titleET.setText(postServ.title);
			descrET.setText(postServ.descr);

			phoneET.setText(postServ.phone);
			websiteET.setText(postServ.website);

			// The stored bidding of an existing post replaces any bidding passed as an argument.
			mListBidding = postServ.bidding;

			// Restore min to repost, as read from the datastore
			int minuteRemaining = 0, minuteUsedCumulative;
			minuteUsedCumulative = postServ.repostMin;
			// 360 minutes is the full repost period; used minutes are clamped so the remainder
			// never goes negative. For example, repostMin 100 leaves 260 minutes, and 400 leaves
			// 0.
			if (360 <= minuteUsedCumulative)
			{
				minuteRemaining = 0;
			} // --- (360 <= postServ.repostMin)
			else
			{
				minuteRemaining  = 360 - minuteUsedCumulative;
			}

			String hoursMinToRepost = Util.hoursMinToRepost(minuteRemaining);
			hoursMinToRepostTV.setText(hoursMinToRepost);

         // Collect existing and added (with pic)
			String picsCSV = postServ.allPicsCSV;

         // Tokenize
         if ((null!=picsCSV) && (0<picsCSV.length()))
         {
				// Convert to AL
				String[] arrPics = picsCSV.split(",");
				// Pics are sorted by file-name suffix: "_profile.jpg" goes to the profile list,
				// "_map.jpg" to the area map list, and every other name to work pics.
				for (int i = 0; i < arrPics.length; i++)
				{
					String pic1 = arrPics[i];

					if (pic1.endsWith("_profile.jpg"))
					{
						Util.profilePicAL.add(pic1);
					}
					else if (pic1.endsWith("_map.jpg"))
					{
						Util.areaMapAL.add(pic1);
					} // _map.jpg
					else
					{
						Util.workPicsAL.add(pic1);
					}
				} // ------- for

            // Get all pics to the path
            ArrayList<String> alPic1 = new ArrayList<>(Arrays.asList(arrPics));
            if (alPic1.size() > 0)
            {
					String fileDatetime = postServ.dtCreated;

					// Blank dir for serverDownloadPicsPerDir()
					String picDir = null;

					// Indicate activity by circling
					progressCircleFL.setVisibility(View.VISIBLE);
					Util.util.serverDownloadPicsPerDir(picDir,
						Util.user.getUsername(), fileDatetime, alPic1,
						new Util.PicsDownloadedCBListener()
						{
							@Override
							public void onPicsScheduledToDownload(Integer scheduledCount)
							{
								// This snapshot of the pic names present at entry is compared
								// after a successful save. Only pics whose names do not appear in
								// it are uploaded.
								mAllPicsCSVAtEntry = getAllPicsCSV();

								dataSignaturePicProfile();
								dataSignaturePicWork();
								// true asks for the area map to be shown on serviceAreaIV once its
								// local file can be read.
								dataSignaturePicAreaMap(picsCSV, true);

								// Indicate end of circling
								progressCircleFL.setVisibility(View.GONE);
							} // -- onPicsScheduledToDownload
					}); // -------- serverDownloadPicsPerDir
            } // ------------ if (alPic1.size() > 0)
         } // -------- if (0<picsCSV.length())
		} // ---------- POST EXISTING

		biddingTV = fragView.findViewById(R.id.service_edit_bidding_synopsis_tv);

		// Show bidding synopsis
		String biddingList = updateBiddingList();
		biddingTV.setText(biddingList);

		// Server responses and commands for this fragment
		mBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals("com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_EDIT_DELETE"))
				{
					String msg;

					// Get server response
					String action = intent.getStringExtra("iparam_action");
					if ((null!=action) && ("OK_DELETE".equals(action)))
					{
						// The post is removed by the index it was opened with, and the screen is
						// then left.
						AppState.serviceAL.remove(mListIndex);
						msg = getResources().getString(R.string.service_is_deleted);
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						getActivity().onBackPressed();
					}
					else
					{
						msg = "Oops, there was a server error!";
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				} // com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_EDIT_DELETE
				else if (intent.getAction().equals("com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_EDIT_ACTIVE_TOGGLE"))
				{
					String msg;

					// Get server response
					String action = intent.getStringExtra("iparam_action");
					if ((null!=action) && ("OK_ACTIVE_TOGGLE".equals(action)))
					{
						// Get active status
						String active = intent.getStringExtra("iparam_active");

						// Reflect it on screen display
						String activeOutgoing = showStatus(active);

						// MESSAGE: user just toggled active status
						msg = getResources().getString(R.string.service_active_status_is_toggled)
							+ ": " + activeOutgoing;
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					} // -------- OK: !=null and action is in menu
					else
					{
						msg = "Oops, there was a server error!";
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					} // ------- NOK: ==null or action is not in menu
				} // ---------- "com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_EDIT_ACTIVE_TOGGLE"
				else if (intent.getAction().equals("com.dralavan.worklypro.IACTION_SAVE_SERVICE_POST"))
				{
					// The host can trigger a save by broadcast, without going through the Done
					// button.
					saveServicePost();
				} // ---------- Is on-click command to save service post?
				else if (intent.getAction().equals("com.dralavan.worklypro.IACTION_SERVICE_EDIT_EXIT"))
				{
					getActivity().onBackPressed();
				}  // ----------------- SERVICE_EDIT_EXIT
				else if (intent.getAction().equals("com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_EDIT"))
				{
					JSONObject dataFromServer;

					// Get server response
					String serverResponse = intent.getStringExtra("iparam_server_response");
					try
					{
						dataFromServer = new JSONObject(serverResponse);
						String status = dataFromServer.getString("status");
						if ((null!=status) && ("SERVER_OK".equals(status)))
						{
							// Added pics that were not saved
							ArrayList<String> alAllPics = collectPics();

							// The pics are compared against the names of the entry snapshot, which
							// is a comma-joined string of names.
							List<String> picsAtEntry = Arrays.asList(mAllPicsCSVAtEntry.split(","));
							ArrayList<String> alPicsToUpload = new ArrayList<>();
							for (String pic1 : alAllPics)
							{
								if (false == picsAtEntry.contains(pic1))
								{
									alPicsToUpload.add(pic1);
								}
							} // -------------- pics

							// Upload pics; no CB handling yet
							if (alPicsToUpload.size() > 0)
							{
								String username = PrefMgr.getUser().getUsername();

								for (int i = 0; i < alPicsToUpload.size(); i++)
								{
									String pic = alPicsToUpload.get(i);
									// Each new pic is uploaded under the same username and
									// createDatetime as the post fields, so it is filed with this
									// post.
									Util.serverUploadPic(username, Util.createDatetime, pic,
										new Util.UploadPicCBListener()
									{
										@Override
										public void onUploadPic(String serverReply)
										{
											try
											{
												JSONObject dataFromServer = new JSONObject(serverReply);
												String status = dataFromServer.getString("status");
												if ((null!=status) && ("SERVER_OK".equals(status)))
												{

												}
											} catch (Exception e) {}
										} // ------ onUploadPic
									}); // -------- serverUploadPic
								} // ----------- for
							} // ------------- if (alPicsToUpload.size() > 0)

							// Exit the fragment
							doExit_ServiceIsPosted();
						} // ----------- !=null && SERVER_OK
						else
						{
							Toast.makeText(context, "Oops, there was a server error!", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "Oops, there was a server error!", Toast.LENGTH_SHORT).show();
					}
				} // ----------------- RESPONSE_SERVICE_EDIT
			}
		}; // -------------------------------------- mBroadcastReceiver = new BroadcastReceiver()

		// Return the fragment view
		return fragView;
	} // ---------------------------------------------------------------------------

	@Override
	public void onResume()
	{
		super.onResume();

		// Ready broadcast listerners
		setupReceivers();

		// Refresh the bid balance
		updateUI4BidBalance();
	} // ---------------------------------------------------------------------------

	@Override
	public void onPause()
	{
		// Unregister since the activity is paused.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);

		super.onPause();
	} // ---------------------------------------------------------------------------

	@Override
	public void onStop()
	{
		super.onStop();
	} // ---------------------------------------------------------------------------

	public void onButtonPressed(Uri uri)
	{
		if (mListener != null)
		{
			mListener.onFragmentInteraction(uri);
		}
	} // ---------------------------------------------------------------------------

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// The context is kept here because onCreateView, the receivers and the server callbacks
		// all use it, and onAttach runs before them.
		this.context = context;

		if (context instanceof OnFragmentInteractionListener)
		{
			mListener = (OnFragmentInteractionListener) context;
		}
		else
		{
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	} // ---------------------------------------------------------------------------

	@Override
	public void onDetach()
	{
		// Leaving the screen removes the local copy of this post's pics, the same
		// username/createDatetime directory the map is read from.
		Util.localDirectoryDelete(true, Util.user.getUsername() + "/" + Util.createDatetime);

		mListener = null;
		super.onDetach();
	} // ---------------------------------------------------------------------------

	public interface OnFragmentInteractionListener
    {
		void onFragmentInteraction(Uri uri);
	} // ---------------------------------------------------------------------------

	void showMessage(String message, int duration)
   {
      getActivity().runOnUiThread(new Runnable()
      {
         public void run()
         {
				Toast.makeText(context, message, duration).show();
         }
      });
   } // ---------------------------------------------------------------------------

	private void doExit_ServiceIsPosted()
   {
	   // MESSAGE: Service is now posted
      String msg = context.getResources().getString(R.string.service_is_posted);
      Toast.makeText(context,  msg, Toast.LENGTH_SHORT).show();

      progressCircleFL.setVisibility(View.GONE);

      // Ask the host to switch fragments
		Intent intent = new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH");
		// The host reads iparam_id to choose which fragment to switch to.
		intent.putExtra("iparam_id", -6);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	} // ---------------------------------------------------------------------------

	private void updateUI4BidBalance()
   {
      Util.serverGetUserBalance(Util.user.getUsername(), new Util.ServerBalanceCBListener()
      {
         @Override
         public void onServerBalance(String serverReply)
         {
				// These defaults stand if the reply cannot be parsed. A bad reply then shows the
				// error branch with an empty message.
				String status 		= "SERVER_ERROR";
				int userAvailBid  = 0;
				String message 	= "";

            try
            {
               JSONObject dataFromServer = new JSONObject(serverReply);
					status = dataFromServer.getString("status");
					userAvailBid = dataFromServer.getInt("balance");
					message = dataFromServer.getString("message");
            } catch (Exception e) {}

            // Now take care of UI
            final String statusFinal = status;
            final int userAvailBidFinal = userAvailBid;
            final String messageFinal = message;
            // The balance callback may run off the main thread, so the views are updated on the UI
            // thread. A screen already left has no activity and no views to update.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable()
            {
               public void run()
               {
						if ("SERVER_OK".equals(statusFinal))
						{
							// Update PrefMgr on user availability in case it has changed
							PrefMgr.putBalance(userAvailBidFinal);

							String bidAmt = Util.formatCurrency(userAvailBidFinal);
							balanceCurrentTV.setText(bidAmt);

							// With a positive balance, the funding prompt and the repost timer are
							// both hidden. At zero or below, the timer is shown, and the funding
							// prompt appears only when there is a bidding list to fund.
							if (0 < userAvailBidFinal)
							{
								// Balance available: hide funding prompt and repost timer
								fundYourBalanceTV.setVisibility(View.GONE);
								hoursMinToRepostRL.setVisibility(View.GONE);
							} // ----------- 0 < userAvailBid
							else
							{
								// Util.biddingAL was refreshed by updateBiddingList during
								// onCreateView, so it reflects this post's bidding.
								if (0 < Util.biddingAL.size())
								{
									fundYourBalanceTV.setVisibility(View.VISIBLE);
								} // -------- bidding list is non empty
								else
								{
									fundYourBalanceTV.setVisibility(View.GONE);
								} // ------- !(bidding list is non empty)

								hoursMinToRepostRL.setVisibility(View.VISIBLE);
							} // ----------- 0 >= userAvailBid
						} // -- (statusFinal == SERVER_OK)
						else
						{
							// MESSAGE: could not retrieve account balance
							Toast.makeText(context, messageFinal, Toast.LENGTH_SHORT).show();
						}
               } // ---------------------------------------- run
            }); // ----------------------------------- getActivity().runOnUiThread
         } // ------------------------------------- onServerBalance
      });
   } // ---------------------------------------------------------------------------

   // Setup receivers for this fragment
   synchronized void setupReceivers()
	{
		// One receiver is registered under every action it handles. The service-area action is
		// registered but has no branch in onReceive, so it does nothing here.
		LocalBroadcastManager.getInstance(context).registerReceiver(
			mBroadcastReceiver, new IntentFilter("com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_EDIT"));

		LocalBroadcastManager.getInstance(context).registerReceiver(
			mBroadcastReceiver, new IntentFilter("com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_EDIT_ACTIVE_TOGGLE"));

		LocalBroadcastManager.getInstance(context).registerReceiver(
			mBroadcastReceiver, new IntentFilter("com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_EDIT_DELETE"));

		LocalBroadcastManager.getInstance(context).registerReceiver(
			mBroadcastReceiver, new IntentFilter("com.dralavan.worklypro.IACTION_SAVE_SERVICE_POST"));

		LocalBroadcastManager.getInstance(context).registerReceiver(
			mBroadcastReceiver, new IntentFilter("com.dralavan.worklypro.IACTION_UPDATE_SERVICE_AREA_SERVICE_EDIT"));

		LocalBroadcastManager.getInstance(context).registerReceiver(
				mBroadcastReceiver, new IntentFilter("com.dralavan.worklypro.IACTION_SERVICE_EDIT_EXIT"));
	} // ---------------------------------------------------------------------------

	/**
	 * Returns true only when the fields were complete and the upload was started. On false the
	 * caller hides the progress circle, since no callback will.
	 */
	private boolean saveServicePost()
   {
      // Whether the post was sent to the server
      boolean showResponse = false;

		// Collect user's entry
		POJOService newServ = new POJOService(agentNameET.getText().toString().trim(),
                                            titleET.getText().toString().trim(),
													                    descrET.getText().toString().trim());

		// Stop: service post is incomplete
		if ((0 >= newServ.agentName.length()) ||
				 (0 >= newServ.title.length())  ||
				 (0 >= newServ.descr.length()))
		{
			// Agent name, title and description are trimmed first, so input made only of spaces
			// counts as empty.
			showResponse = false;

			// MESSAGE: {Agent name, title and description} cannot be empty
			String msg = getResources().getString(R.string.agent_name_title_and_description_);
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} // ---------- input incomplete
		else
		{
			showResponse = true;

			// Status is always active
			newServ.active = "Y";

			// Get rest of entry, rest of entry is always valid
			newServ.phone = phoneET.getText().toString().trim();
			newServ.website = websiteET.getText().toString().trim();

			HashMap<String, Object> params = new HashMap<>();
			params.put("username", PrefMgr.getUser().getUsername());
			params.put("active", newServ.active);
			params.put("agent_name", newServ.agentName);
			params.put("title", newServ.title);
			params.put("descr", newServ.descr);
			params.put("phone", newServ.phone);
			params.put("website", newServ.website);

			// Make it user's current bidding list
			newServ.bidding = mListBidding;

			params.put("bidding", newServ.bidding);

			// Area of service
			newServ.pojoArea = new POJOArea(mLat, mLng, mRadius, mCityState);

			params.put("lat", newServ.pojoArea.lat);
			params.put("lng", newServ.pojoArea.lng);
			params.put("radius", newServ.pojoArea.radius);
			params.put("city_state", newServ.pojoArea.cityState);

			// Pic
			newServ.allPicsCSV = getAllPicsCSV();

			// Pic order
			params.put("pic_order", newServ.allPicsCSV);

			// Signature datetime (used to serialize)
			params.put("create_datetime", Util.createDatetime);

			Util.serverUploadServiceEditFields(params,
                 new Util.UploadServiceEditCBListener()
            {
					public void onUploadServiceEdit(String serverReply)
					{
						// The upload callback may run off the main thread. The circle is hidden on
						// the UI thread, and the reply is broadcast to this fragment's own
						// receiver, which handles it under IACTION_RESPONSE_SERVICE_EDIT. A screen
						// already left has no activity and takes no reply.
						if (getActivity() == null) return;
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								progressCircleFL.setVisibility(View.GONE);
							} // -------- run
						}); // ----- runOnUiThread

						// Receiver in this fragment
	               Intent intent = new Intent("com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_EDIT");
	               intent.putExtra("iparam_server_response", serverReply);
	               LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            	} // ----------- onUploadServiceEdit
				}); // --------------- Util.serverUploadServiceEditFields
		} // -------- Agent name, title and description are in place

		return showResponse;
	} // ---------------------------------------------------------------------------

	public void onClickServiceEdit_Bidding(View view) {
	}  // ------------------------------------------

	public void onClickServiceEdit_DeletePost(View view) {
	}  // ------------------------------------------

	public void onClickServiceEdit_ProfilePic(View view) {}

	public void onClickServiceEdit_ServiceArea(View view) {
	}  // ------------------------------------------

	public void onClickServiceEdit_ToggleActivate(View view) {
	}  // ------------------------------------------

	public void onClickServiceEdit_WorkPics(View view) {}

	public void setGPS(double lat, double lng, int radius, String cityState, String pic)
   {
      // Collect these for posting
      mLat = lat;
      mLng = lng;
      mRadius = radius;
      mCityState = cityState;

		// Pic of selected area must appear on imageview, unless no map file is given
		String staticMap = "_map.jpg";
		// A pic equal to the bare suffix "_map.jpg" means no map file was given. In that case the
		// area fields still change, but the image and the map list stay as they were.
		if (!staticMap.equals(pic))
		{
			Bitmap bmpToPreload = Util.localGetBitmapFromPathFile(pic);
			serviceAreaIV.setImageBitmap(bmpToPreload);

			// Collect area map pic (1 at most)
			String[] tokens = pic.split("/");
			int count = tokens.length;
			String justPic1 = tokens[count - 1];

			// There is at most one area map, so a new one replaces any earlier one.
			Util.areaMapAL.clear();
			Util.areaMapAL.add(justPic1);
		}
	} // ---------------------------------------------------------------------------

	public void setBidding(String bidding)
	{
		mListBidding = bidding;
		// Rebuilding the synopsis also refreshes the global Util.biddingAL from the new JSON.
		biddingTV.setText(updateBiddingList());
	} // ------------------------------------------------------------------------

   private String updateBiddingList()
   {
		String biddingListMsg = getResources().getString(R.string.bidding_list_is_empty_);

      // This updates the global AL
      Util.biddingAL = Util.biddingJSONToAL(mListBidding);

      // Check emptiness of bidding list
      if (0 < Util.biddingAL.size())
      {
			// Go through the bidding list and generate what he bids for
			StringBuffer biddingSB = new StringBuffer();
			for (int i = 0; i < Util.biddingAL.size(); i++)
			{
				if (0 < i)
				{
					biddingSB.append("\n");
				} // 0 < i

				// [amount,word]
				POJOBidding bid = Util.biddingAL.get(i);
				String amt = Util.formatCurrency(bid.amt);
				// Each bid is shown as "[amount,word]", one per line. For example, two bids give
				// "[$1.00,a]\n[$2.00,b]".
				biddingSB.append("[" + amt + "," + bid.word + "]");
			} // --------------- bidding list
			biddingListMsg = biddingSB.toString();
		} // ----------------------- bidding exists

		// Return what to display on screen
		return biddingListMsg;
   } // ------------------------------------------------------------------------

	private String showStatus(String status)
	{
		// Change label and color based on status
		String msg;
		int color;
		// Only "Y" counts as active; any other value, null included, is shown as inactive.
		if ("Y".equals(status))
		{
			msg = getResources().getString(R.string.active);
			color = getResources().getColor(android.R.color.holo_green_light);
		} // active
		else
		{
			msg = getResources().getString(R.string.inactive);
			color = getResources().getColor(android.R.color.holo_red_light);
		} // ------------------------- non active

		activeTV.setText(msg);
		activeTV.setTextColor(color);

		// Update
		activeStatus = status;

		// Return string msg displayed
		return msg;
	} // ---------------------------------------------------------------------------

	private ArrayList<String> collectPics()
   {
      ArrayList<String> alPic = new ArrayList<>();
		// The order is profile, then work pics, then area map, and it becomes the saved pic order.
		alPic.addAll(Util.profilePicAL);
		alPic.addAll(Util.workPicsAL);
		alPic.addAll(Util.areaMapAL);
		return alPic;
	} // ------------------------------------------------------------------------

	private String getAllPicsCSV()
	{
        // Get all pics
		ArrayList<String> allPicsAL = collectPics();

		// Add commas
		return Util.ALToCSV(allPicsAL);
	} // ------------------------------------------------------------------------

	private void dataSignaturePicProfile()
	{
		ActivityMain host = (ActivityMain) getActivity();
		if (null!=host)
		{
			boolean fromServer = true;
			int thumbIndex = -1;

			int mode = 3; // Profile pic mode
			String dirName = null;
			String username  = Util.user.getUsername();
			String createDatetime  = Util.createDatetime;

			// A len of 1 is passed to loadPics for the profile pic, against 7 for work pics.
			int len = 1;
			// Pull images from server and refresh UI
			host.loadPics(fromServer, thumbIndex, mode, dirName, username, createDatetime, len);
		} // --------- (null!=host)
	} // ---------------------------------------------------------------------------

	private void dataSignaturePicWork()
	{
		ActivityMain host = (ActivityMain) getActivity();
		if (null!=host)
		{
			boolean fromServer = true;
			int thumbIndex = -1;

			int mode = 4; // Work pics mode
			String dirName = null;
			String username  = Util.user.getUsername();
			String createDatetime  = Util.createDatetime;

			int len = 7;
			// Pull images from server and refresh UI
			host.loadPics(fromServer, thumbIndex, mode, dirName, username, createDatetime, len);
		} // --------- (null!=host)
	} // ---------------------------------------------------------------------------

	// Get src path/file and display it
	private void dataSignaturePicAreaMap(String picsCSV, boolean showMap)
   {
		String pic = Util.getPic(picsCSV, "_map.jpg");

		try
		{
			// Read selected pic
			String dirName = Util.user.getUsername() + "/" + Util.createDatetime;
			File localDir = context.getExternalFilesDir(dirName);

			// Display it
			File localFile = new File(localDir.toString(), pic);
			String src = localFile.getAbsoluteFile().toString();
			Bitmap bmp = Util.localGetBitmapFromPathFile(src);
			// A map that is missing or unreadable leaves the image view unchanged. Any failure
			// here, such as no map pic, is ignored.
			if (null != bmp)
			{
				if (showMap)
				{
					serviceAreaIV.setImageBitmap(bmp);
				} // ----------- Show map
			}
		} catch (Exception e) {}
	} // --------------------------------------------------------------------------
} // -------------------------------------------------------------------------
