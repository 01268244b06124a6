/*
 * Shows a chat conversation as a RecyclerView list in which each ChatMessage becomes one row, laid
 * out either as sent or as received. getItemViewType compares the message sender with the username
 * read at construction, onCreateViewHolder inflates the matching row layout for that type, and
 * onBindViewHolder casts the holder back by the same type and fills in the text and the time. The
 * message list is kept by reference, so the owner changes that list and notifies the adapter for
 * rows to update.
 */
package com.dralavan.worklypro.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.ChatMessage;
import com.dralavan.worklypro.support.Util;

import java.util.List;

public class RVAChat extends RecyclerView.Adapter{
    private List<ChatMessage> mMessageList;
    private Context mContext;
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    String userCurrent;
    String chatUsername;
    Bitmap chatBitmap;

    public RVAChat(Context context, List<ChatMessage> messageList) {
        mContext = context;
        mMessageList = messageList;
        // The username is read once here, so every later sent/received decision compares against
        // the user who was current when the adapter was built.
        userCurrent = Util.user.getUsername();

        // get chat bitmap from createDatetime
        chatUsername = AppState.chatUserFrom;
        chatBitmap = Util.localGetBitmapFromCreateDatetime("temp_dir", chatUsername, AppState.chatDTCreated, "_profile.jpg");
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = mMessageList.get(position);

        // This is an exact, case-sensitive string match, and user_from must be non-null because
        // equals is called on it. If userCurrent is null, no message matches and every row is
        // shown as received.
        if (message.user_from.equals(userCurrent)) {
            // If the current user is the sender of the message
            return VIEW_TYPE_MESSAGE_SENT;
        } else {
            // If some other user sent the message
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_chat_message_sent, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_chat_message_received, parent, false);
            return new ReceivedMessageHolder(view);
        }

        return null;
    }

    // Passes the message object to a ViewHolder so that the contents can be bound to UI.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = mMessageList.get(position);

        // holder.getItemViewType() returns the type the holder was created with, so each cast
        // matches the class built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message);
        }
    }

    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView timeText;

        SentMessageHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
        }

        /**
         * dt_created is shown exactly as stored, with no date formatting applied.
         */
        void bind(ChatMessage message) {
            messageText.setText(message.message);
            timeText.setText(message.dt_created);
        }
    }

    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView timeText;

        ReceivedMessageHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
        }

        /**
         * Binds the same two fields as the sent holder; only the inflated layout differs, so both
         * layouts need views with the ids text_message_body and text_message_time.
         */
        void bind(ChatMessage message) {
            messageText.setText(message.message);
            timeText.setText(message.dt_created);
        }
    }

}
