/*
 * Shows the service posts for the username from PrefMgr in a list, fetched from the server each
 * time the view is created. The fetch callback does not parse the reply: it hides the progress
 * circle on the UI thread and rebroadcasts the raw response locally, and mBroadcastReceiver parses
 * it into the shared AppState.serviceAL and calls updateServiceList. A long press opens a yes/no
 * dialog whose yes action broadcasts the row index back to the same receiver, which asks the
 * server to delete that post. A short press stores the post's area in AppState and broadcasts a
 * screen switch. The adapter, the delete path and both click paths all index serviceAL by
 * position, so they rely on it not changing between a click and its handling.
 */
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's ItemClickListener so row presses arrive in onItemClick with the row
 * position and a long-press flag.
 */
public class FragServiceList extends Fragment
        implements RVAServiceList.ItemClickListener {
    private String mListingType;

    /**
     * Static, so every instance of this fragment shares it; each onCreateView reassigns it to the
     * newly inflated view, and both the fetch callback and the receiver hide it.
     */
    static FrameLayout progressCircleFL;
    Button newPostB;

    RecyclerView serviceListRV;
    RVAServiceList serviceListRVA;
    TextView serviceListTV;

    RelativeLayout listCountRL;
    TextView listCountTV;

    ImageView serviceArea;

    /**
     * One receiver handles three actions by comparing the action string. It is built in
     * onCreateView, registered in onResume and unregistered in onPause, so broadcasts sent while
     * the fragment is paused are not handled here.
     */
    BroadcastReceiver mBroadcastReceiver;
    /**
     * Set in onAttach and used for the layout manager, adapters, toasts and LocalBroadcastManager,
     * so those calls only work while the fragment is attached.
     */
    Context context;
    private FragServiceList.OnFragmentInteractionListener mListener;

    public FragServiceList() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragServiceList.
     */
    public static FragServiceList newInstance(String listingType) {
        FragServiceList fragment = new FragServiceList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frag_service_list, container, false);

        newPostB = view.findViewById(R.id.service_list_add_a_new_service_post_b);
        newPostB.setText(getResources().getString(R.string.post_a_new_service));

        serviceListRV = view.findViewById(R.id.service_list_rv);
        serviceListTV = view.findViewById(R.id.service_list_tv);
        serviceListRV.setLayoutManager(new LinearLayoutManager(context));

        listCountRL = view.findViewById(R.id.service_list_count_rl);
        listCountTV = view.findViewById(R.id.service_list_count_tv);

        // Draws whatever serviceAL already holds before the fetch starts, so entries from an
        // earlier load stay visible until the new response replaces them.
        updateServiceList();

        progressCircleFL = view.findViewById(R.id.service_list_circle_fl);
        progressCircleFL.setVisibility(View.VISIBLE);

        // The callback changes views only through runOnUiThread and passes the data on as a local
        // broadcast; LocalBroadcastManager delivers it on the main thread, where onReceive parses
        // it and touches the list.
        Util.serverGetServiceList(
                PrefMgr.getUser().getUsername(),
                new Util.ServiceListCBListener() {
                    @Override
                    public void onServiceList(final String serverResponse) {
                        // A screen already left has no activity and nothing to update
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressCircleFL.setVisibility(View.GONE);
                            }
                        });

                        // The action string must match the filter registered in onResume, or the
                        // response is never parsed.
                        Intent intent = new Intent(
                                "com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_LIST");
                        intent.putExtra("iparam_server_response",
                                serverResponse);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                });

        // Clears the seek state and sends the same switch action that onItemClick sends, but with
        // -1 in place of a row position.
        newPostB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.resetSeek();
                Intent intent = new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH");
                intent.putExtra("iparam_id", -9);
                intent.putExtra("iparam_list_index", -1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        "com.dralavan.worklypro.IACTION_UPDATE_SERVICE_AREA_FIND_A_PRO")) {
                    String serviceAreaMapPathFile = intent.getStringExtra(
                            "iparam_service_area_map_course");

                    // "_map.jpg" with nothing in front of it is skipped, so no bitmap is loaded
                    // for that exact path. This screen's layout has no area image, so
                    // serviceArea stays unassigned and the map is not shown.
                    if (serviceArea != null && !"_map.jpg".equals(serviceAreaMapPathFile)) {
                        Bitmap serviceAreaMapBitmap = Util.localGetBitmapFromPathFile(
                                serviceAreaMapPathFile);
                        serviceArea.setImageBitmap(serviceAreaMapBitmap);
                    }

                } else if (intent.getAction().equals(
                        "com.dralavan.worklypro.IACTION_SERVICE_LIST_DELETE_ROW")) {
                    // The string is the dialogParameters passed to the dialog in onItemClick, the
                    // row position as decimal text, e.g. "2" becomes 2; text that is not a number
                    // makes Integer.valueOf throw.
                    String posString = intent.getStringExtra("iparam_dialog_params");
                    int pos = Integer.valueOf(posString);

                    // The index is looked up again only now, after the dialog is confirmed, so it
                    // points at the pressed row only if serviceAL has not changed in between.
                    POJOService pojoService = AppState.serviceAL.get(pos);
                    // The post's username and creation time are sent to the server to say which
                    // post to delete.
                    serverDeleteService(
                            pos,
                            pojoService.username,
                            pojoService.dtCreated);

                } else if (intent.getAction().equals(
                        "com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_LIST")) {
                    progressCircleFL.setVisibility(View.GONE);

                    String serverResponse =
                            intent.getStringExtra("iparam_server_response");
                    JSONObject jsonResponse;

                    try {
                        // Emptied before parsing, so if the response is not JSON, or its status is
                        // not SERVER_OK, the old entries are gone; the view is redrawn either way.
                        AppState.serviceAL.clear();

                        // A missing key in any array element throws out of the loop, so elements
                        // parsed before it stay in serviceAL and the rest are dropped.
                        jsonResponse = new JSONObject(serverResponse);
                        String status = jsonResponse.getString("status");
                        if ("SERVER_OK".equals(status)) {
                            JSONArray jsonArray = jsonResponse.getJSONArray("service_list");
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject jsonObjectService = jsonArray.getJSONObject(i);

                                String active = jsonObjectService.getString("active");
                                String agentName = jsonObjectService.getString("agent_name");
                                String title = jsonObjectService.getString("title");
                                String descr = jsonObjectService.getString("descr");
                                String phone = jsonObjectService.getString("phone");
                                String website = jsonObjectService.getString("website");
                                String bidding = jsonObjectService.getString("bidding");
                                double areaLatDb = jsonObjectService.getDouble("lat");
                                double areaLngDb = jsonObjectService.getDouble("lng");
                                int areaRadiusDb = jsonObjectService.getInt("radius");
                                String cityStateDb = jsonObjectService.getString("city_state");
                                String picOrder = jsonObjectService.getString("pic_order");
                                int repostMin = jsonObjectService.getInt("repost_min");
                                String dtCreated = jsonObjectService.getString("dt_created");
                                String dtUpdated = jsonObjectService.getString("dt_updated");
                                double distance = jsonObjectService.getDouble("dis");

                                // The area is kept with each post so a short press can hand its
                                // radius, position and city to AppState.setSeek.
                                POJOArea pojoArea = new POJOArea(
                                        areaLatDb,
                                        areaLngDb,
                                        areaRadiusDb,
                                        cityStateDb);
                                // The username comes from Util.user, not from the response; fields
                                // the list response does not carry are passed as null, -1 or an
                                // empty string.
                                POJOService pojoService = new POJOService(
                                        Util.user.getUsername(),
                                        active,
                                        agentName,
                                        title,
                                        descr,
                                        phone,
                                        website,
                                        bidding,
                                        pojoArea,
                                        picOrder,
                                        repostMin,
                                        dtCreated,
                                        dtUpdated,
                                        null,
                                        null,
                                        distance,
                                        -1,
                                        "",
                                        null
                                );
                                AppState.serviceAL.add(pojoService);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs whether the parse succeeded or not, so the screen always matches what
                    // serviceAL holds after this response.
                    updateServiceList();

                    Toast.makeText(context, getResources().getString(R.string.my_service_list),
                            Toast.LENGTH_SHORT).show();
                }
            }

        };

        return view;
    }

    /**
     * Deletes one post on the server and, once the server confirms it, removes index pos from
     * serviceAL.
     */
    void serverDeleteService(final int pos, String username, String dtCreated) {
        Util.serverDeleteService(
                username,
                dtCreated,
                new Util.DeleteServiceCBListener() {
                    @Override
                    public void onDeleteService(String response) {
                        // A screen already left has nothing to update. A failed delete keeps the
                        // row, as the post is still on the server.
                        if (getActivity() == null) return;
                        // Starts empty so a response that is not JSON, or has no status, counts as
                        // a failure.
                        String status = "";
                        try {
                            status = new JSONObject(response).getString("status");
                        } catch (JSONException e) {
                        }
                        if (!"SERVER_OK".equals(status)) {
                            Toast.makeText(context, "Oops, there was a server error!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // remove(int) removes by index; later rows move up by one, e.g. removing 1
                        // from [a, b, c] leaves c at 1, and updateServiceList then builds a new
                        // adapter so positions match again.
                        AppState.serviceAL.remove(pos);
                        updateServiceList();
                    }
                });
    }

    /**
     * Posts the redraw to the UI thread via getActivity, so it needs the fragment attached. With
     * entries it builds a fresh adapter over serviceAL each time; with none it detaches the
     * adapter and shows the empty-list text instead.
     */
    public void updateServiceList() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int postCount = AppState.serviceAL.size();

                if (postCount > 0) {
                    serviceListRVA = new RVAServiceList(context, AppState.serviceAL);
                    serviceListRV.setAdapter(serviceListRVA);

                    serviceListRVA.setClickListener(FragServiceList.this);

                    serviceListRV.setVisibility(View.VISIBLE);
                    listCountRL.setVisibility(View.VISIBLE);
                    listCountTV.setText("" + postCount);
                    serviceListTV.setVisibility(View.GONE);

                } else {
                    // Created only so that setClickListener(null) below has an object to call on
                    // when the list was empty from the start.
                    if (serviceListRVA == null) {
                        serviceListRVA = new RVAServiceList(context, AppState.serviceAL);
                    }

                    // Removing the adapter clears any rows drawn from the previous non-empty
                    // state.
                    serviceListRV.setAdapter(null);

                    serviceListRVA.setClickListener(null);

                    serviceListRV.setVisibility(View.GONE);
                    listCountRL.setVisibility(View.GONE);
                    serviceListTV.setVisibility(View.VISIBLE);
                }
                // At most 5 service posts may be listed
                showNewPost(postCount < 5);
            }
        });
    }

    /**
     * Disables the button and greys its text once the limit is reached, e.g. 4 posts keep it
     * enabled and 5 disable it.
     */
    private void showNewPost(boolean enable) {
        int colorRef = enable ?
                R.color.textview_color : android.R.color.darker_gray;
        newPostB.setEnabled(enable);
        newPostB.setTextColor(getResources().getColor(colorRef));
    }

    public void onClickFindAPro_ServiceArea(View view) {
    }

    /**
     * Forwards to the host activity; mListener is null after onDetach, so nothing is sent then.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public void onClickFindAPro_PostRequestToAllListed(View view) {

    }

    public void onClickFindAPro_SearchPros(View view) {

    }

    /**
     * The same receiver is registered under three filters; the single unregisterReceiver call in
     * onPause removes all three registrations together.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(
                getContext()).registerReceiver(
                mBroadcastReceiver,
                new IntentFilter("com.dralavan.worklypro.IACTION_SERVICE_LIST_DELETE_ROW"));

        LocalBroadcastManager.getInstance(context).registerReceiver(
                mBroadcastReceiver,
                new IntentFilter("com.dralavan.worklypro.IACTION_UPDATE_SERVICE_AREA_FIND_A_PRO"));

        LocalBroadcastManager.getInstance(context).registerReceiver(
                mBroadcastReceiver,
                new IntentFilter("com.dralavan.worklypro.IACTION_RESPONSE_SERVICE_LIST"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onItemClick(View view, int position, boolean longClick) {
        if (longClick) {
            // The position travels through the dialog as text and is parsed back in the DELETE_ROW
            // branch of mBroadcastReceiver.
            String dialogParameters = "" + position;

            String message = getResources().getString(R.string.delete_selected_service_);
            String yes = getResources().getString(R.string.yes);
            String no = getResources().getString(R.string.no);
            // The labels are passed in the same order as their actions: "no" sends a no-op action
            // and "yes" sends DELETE_ROW to this fragment's receiver.
            Util.dialogTwoOptions(
                    context,
                    dialogParameters,
                    message,
                    no,
                    yes,
                    "com.dralavan.worklypro.IACTION_NOOP",
                    "com.dralavan.worklypro.IACTION_SERVICE_LIST_DELETE_ROW");
        } else {
            POJOService pojoService = AppState.serviceAL.get(position);
            // Stores the pressed post's area in AppState before the switch broadcast, whose list
            // index and bidding extras identify the post.
            AppState.setSeek(
                    pojoService.pojoArea.radius,
                    pojoService.pojoArea.lat,
                    pojoService.pojoArea.lng,
                    pojoService.pojoArea.cityState);

            Intent intent = new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH");
            intent.putExtra("iparam_id", -9);
            intent.putExtra("iparam_list_index", position);
            intent.putExtra("iparam_bidding", pojoService.bidding);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof FragServiceList.OnFragmentInteractionListener) {
            mListener = (FragServiceList.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Only the listener is cleared; context keeps the detached activity.
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
