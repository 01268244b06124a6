/*
 * Shows the service held in AppState.servicePOJO (title, description, phone and website) with
 * buttons that dial, open a browser or start a chat. When built with a list index, it also takes
 * that entry of AppState.serviceAL, labels the chat button with its agent name, sorts its picture
 * names by kind into Util's shared lists, empties temp_dir and downloads the pictures there. Once
 * the download is scheduled, ActivityMain.loadPics fills the static picture containers.
 * AppState.servicePOJO and AppState.serviceAL must be set before this view is built.
 */
package com.dralavan.worklypro.screen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.App;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.POJODatePics;
import com.dralavan.worklypro.support.POJOService;
import com.dralavan.worklypro.support.Util;

import java.util.ArrayList;
import java.util.Arrays;

// FragProService presents information about a professional, such as the title and description of their service,
// their phone, web site etc., and lets the user start a chat with them.
//
// The pictures of the service are downloaded into a temp directory, and then presented
// on screen through ActivityMain.loadPics.
//
// The picture containers are static so that they can be reached from outside this fragment
// when the downloaded pictures are loaded.
public class FragProService extends Fragment
{
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Each onCreateView overwrites these with the views of the newest layout, so outside code
	 * always reaches the screen built last.
	 */
	public static HorizontalScrollView profilePicHSV;
	public static LinearLayout profilePicLL;
	public static HorizontalScrollView workPicsHSV;
	public static LinearLayout workPicsLL;

	private OnFragmentInteractionListener mListener;
	private String mParam1;
	private String mParam2;

	Context context;
    String username, dt_created;
	TextView titleTV;
	Button phoneB, websiteB, chatB;
	TextView descrTV;
	/**
	 * Position in AppState.serviceAL, read from the arguments in onCreateView.
	 */
	int mListIndex;

	/**
	 * The index is stored under "iparam_list_index", the same key onCreateView reads back.
	 */
	public static FragProService newInstance(int listIndex)
	{
		FragProService fragment = new FragProService();
		Bundle args = new Bundle();
		args.putInt("iparam_list_index", listIndex);
		fragment.setArguments(args);
		return fragment;
	}

	public FragProService()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_pro_service, container, false);

		phoneB = view.findViewById(R.id.pro_service_phone_b);
		// Phone, title, description and website all come from AppState.servicePOJO, so it must be
		// non-null here or inflating the view fails.
		phoneB.setText(AppState.servicePOJO.phone);
		phoneB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials whatever text the button shows, which is the phone set when the view was
				// built.
				String phone = ((Button)v).getText().toString();
				Util.doPhoneCall(phone);
			}
		});

		titleTV = view.findViewById(R.id.pro_service_title_tv);
		titleTV.setText(AppState.servicePOJO.title);

		chatB = view.findViewById(R.id.pro_service_chat_with_b);
		chatB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAChat();
			}
		});

		descrTV = view.findViewById(R.id.pro_service_descr_tv);
		descrTV.setText(AppState.servicePOJO.descr);

		websiteB = view.findViewById(R.id.pro_service_website_b);
		websiteB.setText(AppState.servicePOJO.website);
		websiteB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = AppState.servicePOJO.website;
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
		});

		profilePicHSV = view.findViewById(R.id.pro_service_profile_hsv);
		profilePicLL = view.findViewById(R.id.pro_service_profile_ll);

		workPicsHSV = view.findViewById(R.id.pro_service_work_pics_hsv);
		workPicsLL = view.findViewById(R.id.pro_service_work_pics_ll);


		// Without arguments only the texts above are filled; the chat label and the pictures are
		// left as they are.
		if (getArguments() != null)
		{
			mListIndex = getArguments().getInt("iparam_list_index");

			final String chatWith = getResources().getString(R.string.chat_with);
			// The index must lie within serviceAL, or get throws; this entry, not servicePOJO,
			// supplies the agent name and pictures.
			POJOService servicePOJO = AppState.serviceAL.get(mListIndex);
			String agentName = servicePOJO.agentName;
			chatB.setText(chatWith + "\n" + agentName);

            // First, sort the pictures of the service by kind: profile, area map or work pictures
            Util.profilePicAL.clear();
            Util.workPicsAL.clear();
            Util.areaMapAL.clear();
            String allPics = servicePOJO.allPicsCSV;
            if ((allPics != null) && (allPics.length() > 0))
            {
                String[] gatherPics = allPics.split(",");
                for (String adPic : gatherPics)
                {
                    // For example "x_profile.jpg" goes to the profile list, "x_map.jpg" to the
                    // area map list and any other name to the work pictures; the lists are cleared
                    // first so names from a service viewed earlier don't remain.
                    if (adPic.endsWith("_profile.jpg"))
                        Util.profilePicAL.add(adPic);
                    else if (adPic.endsWith("_map.jpg"))
                        Util.areaMapAL.add(adPic);
                    else
                        Util.workPicsAL.add(adPic);
                }
            }

            // Second, download the pictures into a freshly emptied temp directory, then present them
			final POJODatePics datePicsPOJO = new POJODatePics(servicePOJO.username, servicePOJO.dtCreated, servicePOJO.allPicsCSV);
            username = datePicsPOJO.username;
            dt_created = datePicsPOJO.dt_created;
			// loadPics reads from temp_dir, so files left by a service viewed earlier would
			// otherwise be picked up along with the new ones.
			Util.localDirectoryDelete(true, this.context.getExternalFilesDir("temp_dir"));
			// Splitting "p1.jpg,p2.jpg" gives two names to download into temp_dir; a null CSV gives
			// none.
			String[] al_pics = (datePicsPOJO.allPicsCSV == null) ? new String[0] : datePicsPOJO.allPicsCSV.split(",");
			ArrayList<String> pics_al = new ArrayList<String>(Arrays.asList(al_pics));
            Util.util.serverDownloadPicsPerDir("temp_dir", datePicsPOJO.username, datePicsPOJO.dt_created, pics_al, new Util.PicsDownloadedCBListener() {
                @Override
                public void onPicsScheduledToDownload(Integer nFilesScheduled)
                {
                    // The callback can arrive after the fragment has left its activity, so the
                    // activity is looked up and null-checked before each of the two loadPics
                    // calls.
                    ActivityMain activityMain = (ActivityMain) getActivity();
                    if (activityMain != null) {
                        activityMain.loadPics(true, -1, 1, "temp_dir", username, dt_created, 1);
                    }
                    activityMain = (ActivityMain) getActivity();
                    if (activityMain != null) {
                        activityMain.loadPics(true, -1, 2, "temp_dir", username, dt_created, 7);
                    }
                }
            });
		}
		return view;
	}

	/**
	 * Static, and broadcasts through App.getInstance(), so it needs no fragment instance. For a
	 * service with username "u1" and agent "Agent One", user_data becomes "u1,Agent One".
	 */
	public static void startAChat()
	{
		AppState.chatUserFrom = AppState.servicePOJO.agentName;
		AppState.chatDTCreated = AppState.servicePOJO.dtCreated;
		AppState.chatBidAmt = AppState.servicePOJO.bidAmt;
		AppState.chatBidWord = AppState.servicePOJO.bidWord;

		Intent intent = new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH");
		intent.putExtra("iparam_id", -7);
		intent.putExtra("user_data", AppState.servicePOJO.username + "," + AppState.servicePOJO.agentName);
		LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
	}
	
	/**
	 * Forwards only while attached; onDetach clears mListener, so later calls do nothing.
	 */
	public void onButtonPressed(Uri uri)
	{
		if (mListener != null)
		{
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		this.context = context;
		// The host must implement OnFragmentInteractionListener; attaching to any other context
		// throws, so the fragment cannot be added there.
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
		
	public interface OnFragmentInteractionListener
	{
		void onFragmentInteraction(Uri uri);
	}

	public void onClickProfilePro_WebSite(View view)
	{
	}

	public void onClickProService_Chat(View view)
	{
	}
	
	public void onClickProService_PostRequest(View view)
	{
	}
}//endof public class FragProService
