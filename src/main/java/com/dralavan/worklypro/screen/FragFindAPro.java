/*
 * Lets the user pick a search area and a search word, then hands the search off to other screens
 * through local broadcasts. onCreateView wires the buttons and, when preferences hold an earlier
 * area, reloads the word, coordinates, radius and map, then fetches the words used in that area.
 * setGPS takes a newly chosen area: it stores and shows it, persists it and refreshes the area's
 * words. enableSearch shows one of two search buttons, based on enableSearchRationale, which needs
 * a loaded map and a non-empty trimmed word. The receiver built in onCreateView is registered in
 * onResume and unregistered in onPause, which also saves the current word.
 */
package com.dralavan.worklypro.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.intellisense.Intellisense;
import com.dralavan.worklypro.intellisense.IntellisenseAdapter;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FragFindAPro.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FragFindAPro#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragFindAPro extends Fragment
{
    /**
     * Set in onAttach to the host activity and cleared in onDetach, so it is null while the
     * fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    View fragView;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * searchB and searchDisabledB take turns: enableSearch makes one visible and the other GONE.
     */
    Button searchB, searchDisabledB, radiusAreaB;
    /**
     * The search word field of this fragment's current view.
     */
    AutoCompleteTextView actvSearchWord;
    /**
     * Assigned in onAttach and used for toasts and the LocalBroadcastManager, so it must be set
     * before onCreateView runs.
     */
    Context context;
    BroadcastReceiver mBroadcastReceiver;
    IntellisenseAdapter intellisenseAdapter;
    ImageView radiusAreaIV;
    TextView foundSearchWordsTV;
    String mServiceRequest;
    String mSearchWord;
    /**
     * Becomes true only when a non-null map bitmap is loaded; onCreateView resets it to false, so
     * search starts disabled until a map appears again.
     */
    boolean hasMap;
    /**
     * Default to 0.0, or to -1.0 when restored from preferences that lack the key.
     */
    double mLat, mLng;
    int mRadius;
    String mCityState;
    /**
     * Looked up by the same id as actvSearchWord, so both fields hold the same widget.
     */
    TextView dummyFocusACTV;
    /**
     * Kept so that setupIntellisense can remove the previous watcher before adding a new one.
     */
    TextWatcher searchWordWatcher;

    public FragFindAPro()
    {

    }

    /**
     * Stores both parameters in the arguments Bundle, which onCreate reads back.
     */
    public static FragFindAPro newInstance(String param1, String param2)
    {
        FragFindAPro fragment = new FragFindAPro();

        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the bare constructor instead of
        // newInstance.
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reset on each new view, so a recreated view does not enable search before its map is
        // loaded again.
        hasMap = false;
        fragView = inflater.inflate(R.layout.frag_find_a_pro, container, false);
        searchB = fragView.findViewById(R.id.find_a_pro_search_b);
        searchB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Util.hideKeyboard(getActivity());
                // The word is saved to preferences first; with a null argument savePrefSearch
                // reads the field and also updates mSearchWord.
                savePrefSearch(null);
                mSearchWord = getSearchWord();
                serverGetProList(mSearchWord);
            }
        });
        searchDisabledB = fragView.findViewById(R.id.find_a_pro_search_x_b);
        searchDisabledB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Tells the user why search is unavailable, using the same text that enableSearch
                // shows.
                String errStr = enableSearchRationale();
                Toast.makeText(context, errStr, Toast.LENGTH_SHORT).show();
            }
        });
        dummyFocusACTV = fragView.findViewById(R.id.find_a_pro_search_word_actv);

        actvSearchWord = fragView.findViewById(R.id.find_a_pro_search_word_actv);
        actvSearchWord.setEnabled(true);

        radiusAreaB = fragView.findViewById(R.id.find_a_pro_radius_area_b);
        radiusAreaB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //put variables into Appstate
                AppState.seekLatitude = mLat;
                AppState.seekLongitude = mLng;
                AppState.seekRadius = mRadius;

                Intent intent = new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH");
                intent.putExtra("iparam_id", -10);
                intent.putExtra("iparam_create_datetime", "find_a_pro");
                intent.putExtra("iparam_list_index", -1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        radiusAreaIV = fragView.findViewById(R.id.find_a_pro_service_location_selected_iv);
        foundSearchWordsTV = fragView.findViewById(R.id.find_a_pro_search_words_tv);
        // Defaults used when no earlier area is stored in preferences.
        mSearchWord = "";
        mLat= 0.0;
        mLng = 0.0;
        mRadius = 0;
        mCityState = "";

        //if anything was in pref from other search with gps client used, pre-load data into fields
        if (PrefMgr.getFindAProGPSIsSet())
        {
            mSearchWord =PrefMgr.getValueFromKey(PrefMgr.KEY_FIND_A_PRO_SEARCH_WORD);
            if (mSearchWord != null){
                actvSearchWord.setText(mSearchWord);
            }
            // Missing keys yield -1.0 for the coordinates and -1 for the radius.
            mLat = PrefMgr.getDouble(PrefMgr.KEY_GPS_LAT, -1.0);
            mLng = PrefMgr.getDouble(PrefMgr.KEY_GPS_LNG, -1.0);
            mRadius = PrefMgr.getInt(PrefMgr.KEY_GPS_RADIUS, -1);
            mCityState = PrefMgr.getValueFromKey(PrefMgr.KEY_GPS_CITY_STATE);
            // The bitmap can be null, for example when the stored path no longer loads; hasMap is
            // then left false and search stays disabled.
            Bitmap bitmap = Util.localGetBitmapFromPathFile(PrefMgr.getFindAProGPSPathFile());
            radiusAreaIV.setImageBitmap(bitmap);
            if (bitmap != null) hasMap = true;
            enableSearch();
            mServiceRequest = PrefMgr.getValueFromKey(PrefMgr.KEY_SERVICE_REQUEST);
            serverGetRadiusAreaSearchWords(mLat, mLng, mRadius);
        }
        // Runs whether or not preferences were loaded; with no map it shows the disabled button
        // along with a toast.
        enableSearch();

        /*
        Create local BroadcastReceiver; it is registered in onResume
         */
        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // An intent with no action is reported to the user as a server error.
                if (action == null) {
                    Toast.makeText(context, "Oops, there was a server error!", Toast.LENGTH_SHORT).show();
                } else if (action.equals("com.dralavan.worklypro.IACTION_UPDATE_SERVICE_AREA_FIND_A_PRO")) {
                    String areaMapPathFile = intent.getStringExtra("iparam_service_area_map_course");
                    // A path equal to "_map.jpg" is ignored, leaving the current map and button
                    // state unchanged.
                    if (! "_map.jpg".equals(areaMapPathFile)) {
                        Bitmap map = Util.localGetBitmapFromPathFile(areaMapPathFile);
                        radiusAreaIV.setImageBitmap(map);
                        if (map != null) hasMap = true;
                        enableSearch();
                    }
                }
            }
        };
        return fragView;
    }

    public void onClickFindAPro_PostRequestToAllListed(View view)
    {
    }

    public void onClickFindAPro_SearchPros(View view)
    {
    }

    /**
     * Makes no request itself: it stores the trimmed field text in AppState.questWord and
     * broadcasts a frag switch with id -12.
     */
    private void serverGetProList(String searchWord)
    {
        AppState.questWord = actvSearchWord.getText().toString().trim();
        Intent intent = new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH");
        intent.putExtra("iparam_id", -12);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void setupIntellisense(ArrayList<String> intellisenseWordsAL)
    {
        // AutoCompleteTextView raises thresholds below 1 to 1, so suggestions start after the
        // first typed character.
        actvSearchWord.setThreshold(0);
        List<Intellisense> intellisenseList = new ArrayList<>();

        // Each call builds a new adapter and replaces the TextWatcher of an earlier call, so
        // repeated area refreshes keep one listener on the field.
        for (int i = 0; i < intellisenseWordsAL.size(); i++)
        {
            intellisenseList.add(new Intellisense(intellisenseWordsAL.get(i)));
        }

        intellisenseAdapter = new IntellisenseAdapter(context,intellisenseList);
        actvSearchWord.setAdapter(intellisenseAdapter);
        actvSearchWord.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes the adapter's filtered list, because the dropdown shows only
                // the filtered items.
                String selectedWord = intellisenseAdapter.filteredIntellisenseList.get(position).toString();
                actvSearchWord.setText(selectedWord);
                // Moves the caret to the end of the inserted word.
                actvSearchWord.setSelection(selectedWord.length());
            }
        });
        if (searchWordWatcher != null) actvSearchWord.removeTextChangedListener(searchWordWatcher);
        searchWordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit updates mSearchWord and re-evaluates the buttons, so an empty field
                // disables search and shows a toast.
                mSearchWord = s.toString();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        enableSearch();
                    }
                });
            }
        };
        actvSearchWord.addTextChangedListener(searchWordWatcher);
        actvSearchWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int action, KeyEvent event) {
                // Only the IME action bits are kept; any non-zero action closes the dropdown, and
                // returning false leaves the default editor handling in place.
                final int c = action & EditorInfo.IME_MASK_ACTION;
                if (c != 0) {
                    actvSearchWord.dismissDropDown();
                }
                return false;
            }
        });
    }

    /**
     * A null argument means: take the trimmed field text and also copy it into mSearchWord; a
     * non-null word is stored unchanged.
     */
    private void savePrefSearch(String searchWord)
    {
        if (null == searchWord) {
            searchWord = actvSearchWord.getText().toString().trim();
            mSearchWord = searchWord;
        }
        PrefMgr.putString(PrefMgr.KEY_FIND_A_PRO_SEARCH_WORD, searchWord);
    }

    /*
    This is the overall gatekeeper of whether all req's fields are filled in
     */
    private boolean enableSearch()
    {
        // An empty rationale means every requirement is met.
        String errStr = this.enableSearchRationale();
        if (errStr.length() <= 0)
        {
            searchB.setVisibility(View.VISIBLE);
            searchDisabledB.setVisibility(View.GONE);
            return true;
        }
        else
        {
            searchB.setVisibility(View.GONE);
            searchDisabledB.setVisibility(View.VISIBLE);
            // A centered toast appears on every call that finds search disabled, including calls
            // made while the user is typing.
            Toast toast = Toast.makeText(context, errStr, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
    }
    /*
    Determine if there is a sensible search string in the seach words box
     */
    private String enableSearchRationale()
    {
        // The map is checked first, so without a map the missing-word message is not shown.
        if (! hasMap)
        {
            return getResources().getString(R.string.select_a_radius_area);
        }
        // Also refreshes mSearchWord from the field as a side effect.
        mSearchWord = getSearchWord();
        if (mSearchWord.length() <= 0)
        {
            return getResources().getString(R.string.provide_a_search_word);
        }
        return "";
    }

    private String getSearchWord()
    {
        return actvSearchWord.getText().toString().trim();
    }

    public void onButtonPressed(Uri uri)
    {
        if (mListener != null)
        {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The same receiver is registered for two actions; the single unregisterReceiver call in
        // onPause removes both registrations.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("com.dralavan.worklypro.IACTION_UPDATE_SERVICE_AREA_FIND_A_PRO"));
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("com.dralavan.worklypro.IACTION_RESPONSE_PRO_LIST"));
    }

    @Override
    public void onPause()
    {
        // The receiver is removed before the word is saved, so no area update arrives while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        savePrefSearch(null);
        super.onPause();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        // The host activity must implement the listener, or attaching throws.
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

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // On each view state restore it broadcasts a nav switch with id -4; the receiver of that
        // action decides what to show.
        Intent intent = new Intent("com.dralavan.worklypro.IACTION_NAV_SWITCH");
        intent.putExtra("iparam_id", -4);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /*
    Stores the selected search area and refreshes the search words for it.
     */
    public void setGPS(double lat, double lng, int radius, String cityState, String areaMapPathFile)
    {
        mLat = lat;
        mLng = lng;
        mRadius = radius;
        mCityState = cityState;
        // As in the receiver, the "_map.jpg" value skips loading the map but still updates and
        // persists the coordinates.
        if ( ! "_map.jpg".equals(areaMapPathFile) )
        {
            Bitmap map = Util.localGetBitmapFromPathFile(areaMapPathFile);
            radiusAreaIV.setImageBitmap(map);
            if (map != null) hasMap = true;
            //remember the map file name
            String[] tArr = areaMapPathFile.split("/");
            int size = tArr.length;
            String areaMapTail = tArr[size-1];
            Util.areaMapAL.add(areaMapTail);
        }
        // Persisted so that onCreateView can restore this area the next time the view is created.
        PrefMgr.putDouble(PrefMgr.KEY_GPS_LAT, mLat);
        PrefMgr.putDouble(PrefMgr.KEY_GPS_LNG, mLng);
        PrefMgr.putInt(PrefMgr.KEY_GPS_RADIUS, mRadius);
        PrefMgr.putString(PrefMgr.KEY_GPS_CITY_STATE, mCityState);
        PrefMgr.putString(PrefMgr.KEY_SERVICE_REQUEST, mServiceRequest);
        PrefMgr.putString(PrefMgr.KEY_GPS_PATHFILE, areaMapPathFile);
        enableSearch();
        serverGetRadiusAreaSearchWords(mLat, mLng, mRadius);
    }

    void serverGetRadiusAreaSearchWords(double lat, double lng, int radius)
    {
        // The server call is keyed by the stored user's username plus the area.
        String userName = PrefMgr.getUser().getUsername();
        Util.serverGetRadiusAreaSearchWords(userName, lat, lng, radius, new Util.RadiusAreaSearchWordsCBListener() {
            @Override
            public void onRadiusAreaSearchWords(String rawJson)
            {
                final HashMap<String, Integer> wordHMFinal = new HashMap<>();
                try
                {
                    JSONObject jsonTop = new JSONObject(rawJson);
                    String status = jsonTop.getString("status");
                    // Any status other than SERVER_OK returns without touching the UI.
                    if (! "SERVER_OK".equals(status)) return;

                    // Each element of bidding_arr holds a bidding array whose objects have a word
                    // field; a missing key throws JSONException and drops the whole response.
                    JSONArray biddingArr = jsonTop.getJSONArray("bidding_arr");
                    for(int i = 0; i < biddingArr.length(); i++)
                    {
                        JSONArray biddingArr2 = biddingArr.getJSONObject(i).getJSONArray("bidding");
                        for(int j=0; j < biddingArr2.length(); j++)
                        {
                            JSONObject word = biddingArr2.getJSONObject(j);
                            String wordStr = word.getString("word");
                            // Counts how often each word occurs, e.g. plumb, paint, plumb gives
                            // plumb→2 and paint→1.
                            if (wordHMFinal.containsKey(wordStr)) //squash duplicates and sum integer in value
                            {
                                wordHMFinal.put(wordStr, wordHMFinal.get(wordStr) + 1);
                            } else {
                                wordHMFinal.put(wordStr, 1);
                            }
                        }
                    }
                    // The callback may run off the UI thread, so widget updates are posted to it.
                    // A screen already left has no activity and no widgets to update.
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // An empty result only replaces the text with a placeholder; the
                            // earlier suggestions adapter stays in place.
                            if (wordHMFinal.size() > 0)
                            {
                                ArrayList<String> wordsAL = new ArrayList<>();
                                String wordsStr = "";
                                Set<String> wordHashMapKeySet = wordHMFinal.keySet();
                                for (String uniqueWord : wordHashMapKeySet) {
                                    wordsAL.add(uniqueWord);
                                    Integer val = wordHMFinal.get(uniqueWord);
                                    if (val != null) {
                                        // Repeated words get their count and a comma plus space,
                                        // single ones just a comma; HashMap order is unspecified,
                                        // so the listing order varies.
                                        if (1 < val) {
                                            wordsStr += uniqueWord + "(" + val + "), ";
                                        } else {
                                            wordsStr += uniqueWord + ",";
                                        }
                                    }
                                }
                                int strLen = wordsStr.length();
                                // Drops the last character: "plumb(2), paint," becomes "plumb(2),
                                // paint", but "paint,plumb(2), " becomes "paint,plumb(2),".
                                if (strLen > 0) wordsStr = wordsStr.substring(0, strLen - 1);
                                setupIntellisense(wordsAL);
                                foundSearchWordsTV.setText(wordsStr);
                            }
                            else
                            {
                                foundSearchWordsTV.setText(getResources().getString(R.string.empty_));
                            }
                        }
                    });
                } catch (JSONException e)
                {
                    //malformed response is ignored
                }
            }
        });
    }

    public void onClickFindAPro_ServiceArea(View view)
    {
    }

    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }
}
