/*
 * Shows the home screen and, each time its view is created, asks the server for the latest app
 * version through Util.serverAppUpgrade. If the installed version code is lower, it opens a
 * two-option dialog whose message has its placeholders filled in; a required upgrade pairs the
 * upgrade choice with exiting the app, an optional one pairs it with later. Each choice comes with
 * a broadcast action name. On view state restore it broadcasts a nav switch with id -1, and the
 * host activity must implement OnFragmentInteractionListener.
 */
package com.dralavan.worklypro.screen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.Util;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FragHome.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FragHome#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragHome extends Fragment
{
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set in onAttach; the upgrade callback uses it to read the package info and to build the
     * dialog.
     */
    Context context;

    public FragHome()
    {

    }

    /**
     * Stores both parameters in the arguments Bundle, which onCreate reads back.
     */
    public static FragHome newInstance(String param1, String param2)
    {
        FragHome fragment = new FragHome();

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
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rtnView = inflater.inflate(R.layout.frag_home, container, false);
        // The check runs on every view creation, so returning to this screen can show the dialog
        // again.
        checkAppUpgrade();
        return rtnView;
    }

    public void onClickHome_PostAnAdList(View view)
    {
    }

    public void onClickHome_FindAPro(View view)
    {
    }

    public void onClickHome_ServiceListAd(View view)
    {
    }

    public void onClickHome_ServiceListPro(View view)
    {
    }

    public void onClickHome_HeyICanBeAProToo(View view)
    {
    }

    private void checkAppUpgrade()
    {
        Util.serverAppUpgrade(new Util.ServerAppUpgradeCBListener()
        {
            @Override
            public void onAppUpgrade(String requiredFlag, int latestVersionCode, String latestVersionName, String appUpgradeTitle, String appUpgradeMsg)
            {
                // Any exception in this block, such as getResources after the fragment has
                // detached, ends the callback silently and no dialog appears.
                try
                {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    int installedVersionCode = pInfo.versionCode;
                    String installedVersionName = pInfo.versionName;

                    String requiredOptionalStr;
                    // Only the exact string "Y" counts as required; any other value, null
                    // included, is treated as optional.
                    if ("Y".equals(requiredFlag))
                    {
                        requiredOptionalStr = getResources().getString(R.string.z_install_required);
                    }
                    else
                    {
                        requiredOptionalStr = getResources().getString(R.string.z_install_optional);
                    }

                    // Fills the server's placeholders with the installed version name, the latest
                    // version name and the required or optional wording.
                    String upgradeMsg = appUpgradeMsg.replace("--app_version_installed--", installedVersionName);
                    upgradeMsg = upgradeMsg.replace("--app_version_latest--", latestVersionName);
                    upgradeMsg = upgradeMsg.replace("--required_or_optional--", requiredOptionalStr);

                    final String upgrade = getResources().getString(R.string.upgrade);
                    final String later = getResources().getString(R.string.later);
                    final String exitApp = getResources().getString(R.string.exit_app);
                    // Compares version codes, not names; an equal or higher installed code shows
                    // no dialog.
                    if (installedVersionCode < latestVersionCode )
                    {
                        if ("Y".equals(requiredFlag))
                        {
                            // The required case pairs upgrading with exiting the app, passing the
                            // FINISH and APP_UPGRADE actions next to their labels.
                            Util.dialogTwoOptions(context, appUpgradeTitle, upgradeMsg, exitApp, upgrade, "com.dralavan.worklypro.IACTION_FINISH", "com.dralavan.worklypro.IACTION_APP_UPGRADE");
                        }
                        else //non-required
                        {
                            // The optional case pairs upgrading with later, where later maps to
                            // the NOOP action.
                            Util.dialogTwoOptions(context, appUpgradeTitle, upgradeMsg, later, upgrade, "com.dralavan.worklypro.IACTION_NOOP", "com.dralavan.worklypro.IACTION_APP_UPGRADE");
                        }
                    }
                } catch (Exception e)
                {
                }

            }
        });
    }

    /**
     * Forwards the uri to the host listener only while the fragment is attached.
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
        // The host activity must implement the listener, or attaching throws.
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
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
        Intent intent = new Intent("com.dralavan.worklypro.IACTION_NAV_SWITCH");
        // Broadcasts a nav switch with id -1 whenever the view state is restored.
        intent.putExtra("iparam_id", -1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }
}
