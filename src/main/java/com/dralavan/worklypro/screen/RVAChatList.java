/*
 * Lists chat contacts in a RecyclerView, showing each POJOService either as a pro row or as a
 * client row. A pro row has a picture, title, description and call button; a client row has a
 * first name and username. The row type depends only on whether agentName is non-empty;
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder by that
 * same type before binding. Both holders forward short and long taps on the whole row to the one
 * ItemClickListener set through setClickListener, passing the adapter position and a hold flag,
 * and getItem maps that position back to the entry's title.
 */
package com.dralavan.worklypro.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.POJOService;
import com.dralavan.worklypro.support.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RVAChatList extends RecyclerView.Adapter{

    private List<POJOService> mChatList;
    /**
     * Null until setClickListener is called; the holders check it on each tap, so taps made before
     * then are dropped.
     */
    private ItemClickListener mClickListener;
    private LayoutInflater mInflater;
    private Context mContext;
    private static final int VIEW_TYPE_CHAT_PRO = 1;
    private static final int VIEW_TYPE_CHAT_CLIENT = 2;

    RVAChatList(Context context, List<POJOService> chatList) {
        mContext = context;
        mChatList = chatList;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getItemCount() {
        return mChatList.size();
    }

    // totally dodgy but fast
    @Override
    public int getItemViewType(int position) {
        POJOService chat = mChatList.get(position);

        // agentName must be non-null. An empty name gives a client row, and a name of one
        // character or more gives a pro row.
        if (chat.agentName.length() > 0) {
            // entry has an agent name, so it is a pro
            return VIEW_TYPE_CHAT_PRO;
        } else {
            // otherwise it is a client
            return VIEW_TYPE_CHAT_CLIENT;
        }
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == VIEW_TYPE_CHAT_CLIENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_chat_list_client, parent, false);
            return new ChatListClientHolder(view);
        } else if (viewType == VIEW_TYPE_CHAT_PRO) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_chat_list_pro, parent, false);
            return new ChatListProHolder(view);
        }

        return null;
    }

    // Binds the chat list entry to the layout
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        POJOService chat = mChatList.get(position);

        // The holder's stored type is the one chosen in onCreateViewHolder, so each cast below
        // matches the holder class created for it.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_CHAT_CLIENT:
                ((ChatListClientHolder) holder).bind(chat);
                break;
            case VIEW_TYPE_CHAT_PRO:
                ((ChatListProHolder) holder).bind(chat);
        }
    }

    // convenience method for getting data at click position
    String getItem(int id) {
        POJOService chat = mChatList.get(id);
        return chat.title;
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    private class ChatListClientHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        TextView tvClientFirstname;
        TextView tvClientUsername;
        TextView tvLastChat;
        TextView tvLastChatDate;

        ChatListClientHolder(View itemView) {
            super(itemView);
            tvClientFirstname = itemView.findViewById(R.id.row_chat_list_client_firstname_tv);
            tvClientUsername = itemView.findViewById(R.id.row_chat_list_client_username_tv);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        void bind(POJOService pojoService) {
            tvClientFirstname.setText(pojoService.firstname);
            tvClientUsername.setText(pojoService.username);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or before layout finishes, and that value is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition(), true);
            // Returning true marks the long press as handled, so a short click does not also fire
            // for the same gesture.
            return true;
        }
    }

    private class ChatListProHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        ImageView ivProfile;
        TextView tvUserAgentName;
        TextView tvTitle;
        TextView tvDescr;
        Button bPhone;
        TextView tvLastChat;
        TextView tvLastChatDate;

        ChatListProHolder(View itemView) {
            super(itemView);

            ivProfile = itemView.findViewById(R.id.row_chat_list_pro_profile_iv);
            tvUserAgentName = itemView.findViewById(R.id.row_chat_list_pro_agent_name_tv);
            tvTitle = itemView.findViewById(R.id.row_chat_list_pro_title_tv);
            tvDescr = itemView.findViewById(R.id.row_chat_list_pro_descr_tv);
            bPhone = itemView.findViewById(R.id.row_chat_list_pro_phone_number_b);
            // The button text holds the phone number set in bind, so the listener dials the number
            // of whichever row the recycled holder currently shows.
            bPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Util.doPhoneCall(((Button) v).getText().toString());
                    } catch(SecurityException e) {
                    }
                }
            });

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        void bind(POJOService pojoService) {
            String agentName = pojoService.agentName;
            tvUserAgentName.setText(agentName);
            tvTitle.setText(pojoService.title);
            tvDescr.setText(pojoService.descr);

            bPhone.setText(pojoService.phone);

            String allPics = pojoService.allPicsCSV;
            String picStr = Util.getPic(allPics, "_profile.jpg");
            // The URL is serverUrl("usrs/") followed by username, dtCreated and the file name
            // Util.getPic picks from allPicsCSV for "_profile.jpg", joined by slashes. For
            // example, username u7 and dtCreated d1 give a path ending in u7/d1/ followed by that
            // name.
            String url = Util.serverUrl("usrs/") + pojoService.username + "/" + pojoService.dtCreated + "/" + picStr;
            // Picasso cancels any earlier request aimed at the same ImageView, so a recycled row
            // does not later receive the previous row's image. fit() waits for the view's measured
            // size, and centerCrop fills it by trimming the edges.
            Picasso.get().load(url).centerCrop().fit().into(ivProfile);
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no short click follows on release.
            if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition(), true);
            return true;
        }
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        /**
         * isHold is true for long presses and false for plain taps; position is the adapter
         * position at the moment of the tap.
         */
        void onItemClick(View view, int position, boolean isHold);
    }
}
