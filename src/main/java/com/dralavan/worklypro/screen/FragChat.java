/*
 * Shows one conversation and sends new messages in it. onCreateView splits the partner out of
 * user_data, loads the history from the backend into messageAL, and builds a receiver for pushed
 * chat records. The receiver is active only between onResume and onPause, the same span that
 * isFragVisible is true. Sent messages are appended only after the backend confirms them with a
 * chat record.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.fcm.MyNotificationManager;
import com.dralavan.worklypro.support.ChatMessage;
import com.dralavan.worklypro.support.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat between the user and one partner, named by user_data "username,name". The messages come
 * from the backend; while this screen is open, pushed messages arrive by IACTION_ADD_ONE_CHAT.
 */
public class FragChat extends Fragment {

    // True only while a chat screen is resumed; the messaging service then delivers here
    public static boolean isFragVisible;

    private OnFragmentInteractionListener mListener;
    Context context;
    /**
     * The first half of user_data, compared with user_from on incoming pushes.
     */
    String partnerUsername;
    String partnerName;
    /**
     * The adapter is given this same list, so every change is followed by notifyDataSetChanged in
     * showMessages.
     */
    ArrayList<ChatMessage> messageAL = new ArrayList<>();
    RecyclerView chatRV;
    RVAChat chatRVA;
    EditText messageET;
    BroadcastReceiver mBroadcastReceiver;

    public FragChat() {
        // Required empty public constructor
    }

    public static FragChat newInstance(String userData) {
        FragChat fragment = new FragChat();
        Bundle args = new Bundle();
        args.putString("user_data", userData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_chat, container, false);

        // The limit of 2 keeps commas inside the name: "u1,Ann B, Jr." gives "u1" and "Ann B,
        // Jr.", while "u1" alone uses the username as the name; a missing argument leaves an empty
        // username.
        String[] userData = getArguments().getString("user_data", "").split(",", 2);
        partnerUsername = userData[0];
        partnerName = userData.length > 1 ? userData[1] : userData[0];
        TextView chatWithTV = view.findViewById(R.id.chat_with_tv);
        chatWithTV.setText(getResources().getString(R.string.chat_with) + " " + partnerName);

        chatRV = view.findViewById(R.id.chat_rv);
        // context comes from onAttach, which runs before onCreateView.
        chatRV.setLayoutManager(new LinearLayoutManager(context));
        chatRVA = new RVAChat(context, messageAL);
        chatRV.setAdapter(chatRVA);

        messageET = view.findViewById(R.id.chat_message_et);
        view.findViewById(R.id.chat_send_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        Util.serverGetChats(Util.user.getUsername(), partnerUsername, new Util.ChatsCBListener() {
            @Override
            public void onChats(String serverResponse) {
                // Cleared before parsing, so an error reply, which has no chat_list, leaves the
                // chat empty.
                messageAL.clear();
                try {
                    JSONArray chats = new JSONObject(serverResponse).getJSONArray("chat_list");
                    for (int i = 0; i < chats.length(); i++) {
                        messageAL.add(toChatMessage(chats.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    // No list: the chat shows empty
                }
                showMessages();
            }
        });

        // Built here but registered only in onResume.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    ChatMessage message = toChatMessage(new JSONObject(intent.getStringExtra("iparam_chat_list_json")));
                    // The record's own message field is replaced by the decoded text carried in a
                    // separate extra.
                    message.message = intent.getStringExtra("iparam_chat_msg_decoded");
                    // Only the partner's messages belong to this chat; another's is notified
                    if (partnerUsername.equals(message.user_from)) {
                        messageAL.add(message);
                        showMessages();
                    } else {
                        // The raw record JSON and the decoded text are passed on to the
                        // notification manager.
                        MyNotificationManager.getInstance(context).displayNotification(
                                intent.getStringExtra("iparam_chat_list_json"), message.message);
                    }
                } catch (Exception e) {
                    // Not a chat record
                }
            }
        };
        return view;
    }

    /**
     * opt getters turn missing fields into "" instead of throwing.
     */
    private ChatMessage toChatMessage(JSONObject jso) {
        ChatMessage message = new ChatMessage();
        message.user_from = jso.optString("user_from");
        message.user_to = jso.optString("user_to");
        message.message = jso.optString("message");
        message.dt_created = jso.optString("dt_created");
        return message;
    }

    private void showMessages() {
        chatRVA.notifyDataSetChanged();
        // Scrolls to the newest message; an empty list is skipped, since position -1 does not
        // exist.
        if (messageAL.size() > 0) chatRV.scrollToPosition(messageAL.size() - 1);
    }

    // An empty message is not sent
    void sendMessage() {
        String message = messageET.getText().toString().trim();
        if (message.isEmpty()) return;

        Util.serverSendChat(Util.user.getUsername(), partnerUsername, message, new Util.ChatsCBListener() {
            @Override
            public void onChats(String serverResponse) {
                try {
                    JSONObject reply = new JSONObject(serverResponse);
                    // The message and the cleared input follow only a SERVER_OK reply, so on
                    // failure the typed text stays for another try.
                    if ("SERVER_OK".equals(reply.getString("status"))) {
                        messageAL.add(toChatMessage(reply.getJSONObject("chat")));
                        messageET.setText("");
                        showMessages();
                    } else {
                        Toast.makeText(context, reply.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, "Oops, there was a server error!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragVisible = true;
        // Paired with the unregister in onPause, so a paused chat receives nothing and the
        // messaging service notifies instead.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter("com.dralavan.worklypro.IACTION_ADD_ONE_CHAT"));
    }

    @Override
    public void onPause() {
        isFragVisible = false;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement the interface or attaching fails; ActivityMain does.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
