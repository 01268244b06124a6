/*
 * Shows the signed-in user's chat partners as a list and lets the user delete one or open a chat
 * with it. Shared static AppState holds the list and the selected entry, and the adapter reads
 * that same list. onResume registers a local broadcast receiver and asks the server for the list.
 * The server callback rebroadcasts the reply, and the receiver parses it into POJOService objects
 * and redraws. A row tap either opens a yes/no dialog whose delete action the same receiver
 * handles, or selects the entry and broadcasts a fragment switch to the chat screen.
 */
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
import com.dralavan.worklypro.support.App;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.POJOArea;
import com.dralavan.worklypro.support.POJOService;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter rows call back into onItemClick through RVAChatList.ItemClickListener; the hosting
 * context must implement OnFragmentInteractionListener or onAttach throws.
 */
public class FragChatList extends Fragment implements RVAChatList.ItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Set in onAttach and used for the layout manager, adapters, toasts and every
     * LocalBroadcastManager call, so none of those work before attach.
     */
    Context context;

    TextView  proCountTV;
    RecyclerView proListRV;
    RVAChatList proListRVA;
    TextView proListEmptyTV;
    FrameLayout progressCircleFL;

    /**
     * Built in onCreateView, registered for both chat actions in onResume and unregistered in
     * onPause, so broadcasts sent while paused are dropped.
     */
    BroadcastReceiver mBroadcastReceiver;


    public FragChatList() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragChatList.
     */
    public static FragChatList newInstance(String param1, String param2) {
        // onCreate reads the two strings back from the arguments under the same ARG_PARAM keys.
        FragChatList fragment = new FragChatList();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    // container: If non-null, this is the parent view that the fragment's UI should be attached to.
    // savedInstanceState: If non-null, this fragment is being re-constructed from a previous saved state.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.frag_chat_list, container, false);

        proCountTV = v.findViewById(R.id.chat_list_count_tv);
        // Each new view starts from a fresh shared list, and the adapter below is given this same
        // list object, so later changes to AppState.serviceAL are what the adapter shows.
        AppState.serviceAL = new ArrayList<>();


        proListRV = v.findViewById(R.id.chat_list_rv);

        // note the context used for the activity class
        proListRV.setLayoutManager(new LinearLayoutManager(context));
        proListRVA = new RVAChatList(context, AppState.serviceAL);
        proListRVA.setClickListener(this);
        proListRV.setAdapter(proListRVA);
        
        proListEmptyTV = v.findViewById(R.id.chat_list_list_tv);

        progressCircleFL = v.findViewById(R.id.chat_list_circle_fl);

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // dialog delete
                if (intent.getAction().equals("com.dralavan.worklypro.IACTION_CHATS_DELETE")) {

                    // The extra is the row index as a string, since onItemClick passes position +
                    // "" to the dialog; a non-numeric value throws NumberFormatException, and an
                    // index past the list end makes get throw.
                    int position = Integer.parseInt(intent.getStringExtra("iparam_dialog_params"));
                    // The username is read before remove(), which shifts later rows down; it is
                    // the partner sent to the server delete below.
                    String username = AppState.serviceAL.get(position).username;
                    AppState.serviceAL.remove(position);
                    // Re-setting the same adapter makes the list redraw from the shrunk
                    // AppState.serviceAL, which the adapter shares rather than copies; the count
                    // and the empty view follow it.
                    proListRV.setAdapter(proListRVA);
                    proCountTV.setText(getResources().getString(R.string.total_count_) + " " +
                            AppState.serviceAL.size());
                    // Redraws with a new adapter or the empty view; deleting the only row, for
                    // example, leaves size 0 and shows the empty text.
                    updateProChats();
                    // The row is removed locally first, without waiting for the server, and the
                    // server's reply goes to the no-op action.
                    serverChatsDelete(username);
                }
                // response to Chats get
                else if (intent.getAction().equals("com.dralavan.worklypro.IACTION_RESPONSE_PRO_CHATS")) {
                    progressCircleFL.setVisibility(View.GONE);
                    String responseStr;
                    // Cleared before parsing so a failed or non-OK reply leaves an empty list
                    // rather than stale rows.
                    AppState.serviceAL.clear();

                    // Never null, because serverGetProChats passes the reply through
                    // Util.nullToEmpty; an empty string makes the JSONObject constructor throw,
                    // which is caught below.
                    responseStr = intent.getStringExtra("iparam_server_response");
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        String ret, username, active, agentName, title, descr, phone, website,
                                cityState, picOrder, dtCreated, dtUpdated,
                                firstname;
                        double lat, lng;
                        int radius, repostMin;

                        ret = jsonObject.getString("status");
                        // Rows are added only for status SERVER_OK; any other status leaves the
                        // list empty.
                        if ("SERVER_OK".equals(ret)) {
                            JSONArray jsonArray = jsonObject.getJSONArray("service_list");
                            // A missing key or wrong type in entry i throws JSONException and ends
                            // the loop, so entries 0 to i-1 stay in the list; a failure at entry 3
                            // keeps three rows.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject_i = jsonArray.getJSONObject(i);
                                username = jsonObject_i.getString("username");
                                active = jsonObject_i.getString("active");
                                agentName = jsonObject_i.getString("agent_name");
                                title = jsonObject_i.getString("title");
                                descr = jsonObject_i.getString("descr");
                                phone = jsonObject_i.getString("phone");
                                website = jsonObject_i.getString("website");

                                lat = jsonObject_i.getDouble("lat");
                                lng = jsonObject_i.getDouble("lng");
                                radius = jsonObject_i.getInt("radius");
                                cityState = jsonObject_i.getString("city_state");
                                picOrder = jsonObject_i.getString("pic_order");
                                repostMin = jsonObject_i.getInt("repost_min");
                                dtCreated = jsonObject_i.getString("dt_created");
                                dtUpdated = jsonObject_i.getString("dt_updated");

                                firstname =jsonObject_i.getString("firstname");

                                POJOArea areaPOJO = new POJOArea(lat, lng, radius, cityState);

                                // Fields this reply does not carry are filled with empty strings,
                                // nulls and zeros, and firstname is set separately after
                                // construction.
                                POJOService servicePOJO = new POJOService(username,
                                        active, agentName,  title, descr, phone, website, "",
                                        areaPOJO, picOrder, repostMin, dtCreated, dtUpdated, null,
                                        null, 0.0, 0, "",null);
                                servicePOJO.firstname = firstname;

                                AppState.serviceAL.add(servicePOJO);
                            }
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The toast and count are shown whether or not parsing succeeded.
                    Toast.makeText(context,
                            getResources().getString(R.string.my_service_list),
                            Toast.LENGTH_SHORT).show();

                    String msg = getResources().getString(R.string.total_count_) + " " +
                            AppState.serviceAL.size();
                    proCountTV.setText(msg);
                    updateProChats();
                }

            }
        };

        return v;
    }

    /**
     * A non-empty list gets a new adapter over the same shared list with this fragment as
     * listener. An empty list detaches the adapter and swaps the list for the empty text.
     */
    public void updateProChats()
    {
        if (AppState.serviceAL.size() > 0) {
            proListRVA = new RVAChatList(context, AppState.serviceAL);
            proListRV.setAdapter(proListRVA);
            proListRVA.setClickListener(this);
            proListRV.setVisibility(View.VISIBLE);
            proListEmptyTV.setVisibility(View.GONE);
        }
        else {
            proListRV.setAdapter(null);
            // proListRVA is never null here because onCreateView creates it before the receiver
            // can fire.
            proListRVA.setClickListener(null);
            proListRV.setVisibility(View.GONE);
            proListEmptyTV.setVisibility(View.VISIBLE);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void serverGetProChats()
    {
        // The spinner stays up until the response broadcast arrives and the receiver hides it.
        progressCircleFL.setVisibility(View.VISIBLE);

        // The username comes from PrefMgr, while serverChatsDelete reads Util.user for the same
        // role.
        String username = PrefMgr.getUser().getUsername();
        Util.serverGetProChats(username, new Util.ProChatsCBListener() {
            @Override
            public void onProChats(String serverResponse) {
                // The callback does not touch views directly; it reaches them by broadcast, which
                // only gets through while the receiver is registered.
                Intent intent = new Intent("com.dralavan.worklypro.IACTION_RESPONSE_PRO_CHATS");
                intent.putExtra("iparam_server_response", Util.nullToEmpty(serverResponse));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

    }

    @Override
    public void onItemClick(View v, int position, boolean isDelete) {

        if (isDelete) {
            String title = getResources().getString(R.string.delete_);
            String yesText = getResources().getString(R.string.yes);
            // "No" goes with the no-op action and "yes" with the delete action.
            String noText = getResources().getString(R.string.no);

            Util.dialogTwoOptions(context, position + "",
                    title, noText, yesText,
                    "com.dralavan.worklypro.IACTION_NOOP",
                    "com.dralavan.worklypro.IACTION_CHATS_DELETE");
        }
        else {
            // startAChat reads AppState.servicePOJO, so it must be set before the call.
            AppState.servicePOJO = AppState.serviceAL.get(position);
            startAChat();
        }

    }

    // start chat-to
    public static void startAChat()
    {
        // Copies the selected entry's chat fields into AppState, where the chat screen can read
        // them; AppState.servicePOJO must be non-null.
        AppState.chatUserFrom = AppState.servicePOJO.agentName;
        AppState.chatDTCreated = AppState.servicePOJO.dtCreated;
        AppState.chatBidAmt = AppState.servicePOJO.bidAmt;
        AppState.chatBidWord = AppState.servicePOJO.bidWord;

        Intent intent = new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH");
        // The host's receiver for this action uses iparam_id to choose the fragment to show.
        intent.putExtra("iparam_id", -7);

        // For username "bob", agentName "Acme" and firstname "Bob" this gives "bob,Bob"; with an
        // empty firstname it stays "bob,Acme".
        String userData = AppState.servicePOJO.username + "," +
                AppState.servicePOJO.agentName;
        if (AppState.servicePOJO.firstname.length() > 0)
            userData = AppState.servicePOJO.username + "," +
                    AppState.servicePOJO.firstname;
        intent.putExtra("user_data", userData);

        // The method is static and has no fragment context, so it broadcasts through
        // App.getInstance().
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    private void serverChatsDelete(String toUsername)
    {
        // The endpoint path is turned into a full URL by Util.serverUrl.
        String url = Util.serverUrl("v0/chats_delete.php");

        // The reply is routed to the no-op action, so this screen never reacts to the delete's
        // result.
        String READY_IACTION = "com.dralavan.worklypro.IACTION_NOOP";
        String fromUsername = Util.user.getUsername();  // the consumer username
        Util.serverChatsDelete(url, READY_IACTION, fromUsername, toUsername);
    }

    @Override
    public void onResume(){
        super.onResume();

        // The same receiver is registered twice, once per action; the single unregisterReceiver in
        // onPause removes both registrations.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter("com.dralavan.worklypro.IACTION_CHATS_DELETE"));
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter("com.dralavan.worklypro.IACTION_RESPONSE_PRO_CHATS"));

        // Fetched on each resume, once the receiver is registered, so a reply that came while
        // paused is asked for again.
        serverGetProChats();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so no broadcast reaches the receiver after the
        // fragment stops being resumed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    /**
     * Forwards to the host only while attached, since onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Saved first because the layout manager, adapters and broadcasts in later callbacks all
        // use it.
        this.context = context;

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host that does not implement the interface fails at attach time rather than later
            // at onButtonPressed.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference makes onButtonPressed a no-op after detach.
        mListener = null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Ask the host to switch its navigation to this screen

        Intent intent = new Intent("com.dralavan.worklypro.IACTION_NAV_SWITCH");
        // Sent each time view state is restored; the host's receiver uses iparam_id to pick which
        // navigation entry to select.
        intent.putExtra("iparam_id", -3);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


}
