/*
 * Settings screen showing a distance-unit spinner backed by PrefMgr, the current bidding balance
 * and the app version name. The unit is read from PrefMgr when the view is built and written back
 * on each selection, by checking whether the chosen entry starts with "K". The balance is
 * requested from the server on each onResume; the callback stores it in PrefMgr and rebroadcasts
 * it as "iaction_show_balance", which mBroadcastReceiver, registered in onResume and removed in
 * onPause, turns into the balance text. Restoring view state broadcasts a navigation-switch action
 * with iparam_id -2.
 */
package com.dralavan.worklypro.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.App;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FragSettings extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static final String TAG = "FragSettings";

    private String mParam1;
    private String mParam2;
    /**
     * Static and rebuilt on each onCreateView; the spinner listener reads the selected entry from
     * it by position.
     */
    static List<String> measureList;

    Context context;
    Spinner measureS;
    TextView balanceCurrentTV;
    TextView fcmTokenTV;
    TextView appVersionTV;

    private OnFragmentInteractionListener mListener;
    public FragSettings() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragSettings.
     */
    public static FragSettings newInstance(String param1, String param2) {
        FragSettings fragment = new FragSettings();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_settings, container, false);

        // Loaded through App.context rather than the fragment's context, then copied into a
        // modifiable list for the adapter.
        String[] measureArray = App.context.getResources().getStringArray(R.array.measure_list);
        measureList = new ArrayList<>(Arrays.asList(measureArray));

        ArrayAdapter<String> dataAdapter;
        dataAdapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_spinner_item,
                measureList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner s = view.findViewById(R.id.settings_measure_s);
        s.setAdapter(dataAdapter);

        String measure = PrefMgr.getMeasure();
        // Picks index 1 for a stored unit starting with "K" and 0 otherwise, which matches the
        // listener below only if entry 1 of measure_list is the one starting with "K".
        if (measure.startsWith("K")) {
            s.setSelection(1);
        } else {
            s.setSelection(0);
        }

        // A Spinner also calls onItemSelected for its initial selection after layout, so the
        // stored unit is written once on startup with the value just shown, and the text styling
        // below is applied to it.
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String measure = measureList.get(position);

                if (measure.startsWith("K")) {
                    PrefMgr.putMeasure(PrefMgr.KEY_KILOMETERS);

                } else {
                    PrefMgr.putMeasure(PrefMgr.KEY_MILES);
                }

                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView) parent.getChildAt(0)).setTextSize(18);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        balanceCurrentTV = view.findViewById(R.id.settings_bidding_balance_current_tv);
        fcmTokenTV = view.findViewById(R.id.settings_fcm_token_tv);
        fcmTokenTV.setVisibility(View.GONE);

        appVersionTV = view.findViewById(R.id.settings_app_version_tv);
        // A missing package only logs the exception and leaves the version text as laid out.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            appVersionTV.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Forwards to the host activity; it does nothing after onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public void onClickSettings_AddFundsToBidding(View view) {
    }

    public void onClickSettings_LiveChat(View view) {
    }

    public void onClickSettings_ChatWithAnAgent(View view) {
    }

    public void onClickSettings_DralavanLink(View view) {
    }

    public void onClickSettings_Logout(View view) {
    }

    /**
     * Keeps the context for adapters, toasts and broadcasts, and throws if the host activity does
     * not implement OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof FragSettings.OnFragmentInteractionListener) {
            mListener = (FragSettings.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the request starts, so the broadcast sent from its callback finds a
        // receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                mBroadcastReceiver,
                new IntentFilter("iaction_show_balance"));

        Util.serverGetUserBalance(
                Util.user.getUsername(),
                new Util.ServerBalanceCBListener() {
                    @Override
                    public void onServerBalance(String response) {
                        // Stays the stored balance when the request fails or the response cannot
                        // be parsed, so a failure neither loses nor zeroes it.
                        int balance = PrefMgr.getBalance();
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            if ("SERVER_OK".equals(jsonObject.getString("status"))) {
                                balance = jsonObject.getInt("balance");
                            }

                        } catch (Exception e) {

                        }

                        // Saved and broadcast even when unchanged, so the balance text is
                        // refreshed on each resume.
                        PrefMgr.putBalance(balance);
                        Intent intent = new Intent("iaction_show_balance");
                        intent.putExtra("iparam_balance", balance);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    }
                });
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    /**
     * Created with the fragment, so the field already exists when onResume registers it.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "iaction_show_balance")) {
                // A broadcast without the extra shows a balance of 0.
                int balance = intent.getIntExtra(
                        "iparam_balance", 0);

                balanceCurrentTV.setText(Util.formatCurrency(balance));
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Runs each time the view is created or recreated; the broadcast uses the application context
     * from App.getInstance().
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Intent intent = new Intent("com.dralavan.worklypro.IACTION_NAV_SWITCH");
        intent.putExtra("iparam_id", -2);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    /**
     * Any exception from reading or setting the selection is caught and shown as the
     * bid_is_invalid string in a toast.
     */
    public void setMeasure() {
        try {
            measureS.getSelectedItem().toString();
            measureS.setSelection(0);
        } catch (Exception e) {
            String message = context.getResources().getString(R.string.bid_is_invalid);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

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
