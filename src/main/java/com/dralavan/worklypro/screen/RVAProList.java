/*
 * Shows a list of professionals, binding each POJOService to one row layout with name, title,
 * description, phone button, distance and profile picture. Row taps and long presses go to the
 * ItemClickListener set through setClickListener. A phone button tap passes the number shown on
 * the button to Util, and a chat button tap sends a local broadcast asking for a screen switch.
 * The chat button finds its row's user through the view tag written in each onBindViewHolder, not
 * through the adapter position.
 */
package com.dralavan.worklypro.screen;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.POJOService;
import com.dralavan.worklypro.support.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RVAProList extends RecyclerView.Adapter<RVAProList.ViewHolder>{

    private LayoutInflater mInflater;
    private List<POJOService> mData;
    private Context mContext;
    /**
     * Null until setClickListener is called; row taps made before then do nothing.
     */
    private ItemClickListener mClickListener;

    RVAProList(Context context, List<POJOService> data) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.row_pro_list, parent, false);
        return new ViewHolder(view);
    }

    // binds data to the textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String agentName = mData.get(position).agentName;
        holder.tvUserAgentName.setText(agentName);
        holder.tvTitle.setText(mData.get(position).title);
        holder.tvDescr.setText(mData.get(position).descr);

        // tag the chat button with "username,agentName" for the chat switch
        String chatKey = mData.get(position).username + ","
                + mData.get(position).agentName;
        // The key is rewritten on every bind, so a recycled holder's chat button always carries
        // the row now on screen rather than the row it showed before.
        holder.ibChat.setTag(chatKey);

        holder.bPhone.setText(mData.get(position).phone);

        // dis is passed unchanged, with an empty first argument, to Util.distanceFromProgress, and
        // the string it returns is shown as is.
        double dis = mData.get(position).dis;

        // display current distance in view
        holder.tvDistance.setText(Util.distanceFromProgress("", dis));

        String allPics = mData.get(position).allPicsCSV;
        String picStr = Util.getPic(allPics, "_profile.jpg");
        // Same path shape as the other lists: serverUrl("usrs/") + username + "/" + dtCreated +
        // "/" + the name Util.getPic picks for "_profile.jpg".
        String url = Util.serverUrl("usrs/") + mData.get(position).username + "/" + mData.get(position).dtCreated + "/" + picStr;
        // Picasso replaces any pending request for this ImageView, so fast scrolling does not
        // leave an earlier row's picture in a recycled holder.
        Picasso.get().load(url).centerCrop().fit().into(holder.ivProfile);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        ImageView ivProfile;
        TextView tvUserAgentName;
        TextView tvTitle;
        TextView tvDescr;
        Button bPhone;
        TextView tvDistance;
        ImageButton ibChat;

        ViewHolder(View itemView) {
            super(itemView);

            ivProfile = itemView.findViewById(R.id.row_pro_list_profile_iv);
            tvUserAgentName = itemView.findViewById(R.id.row_pro_list_agent_name_tv);
            tvTitle = itemView.findViewById(R.id.row_pro_list_title_tv);
            tvDescr = itemView.findViewById(R.id.row_pro_list_descr_tv);
            bPhone = itemView.findViewById(R.id.row_pro_list_phone_number_b);
            bPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The number is read back from the button text set in onBindViewHolder, so
                        // it always matches the row the holder currently shows.
                        Util.doPhoneCall(((Button) v).getText().toString());
                    } catch(SecurityException e) {
                    }
                }
            });
            tvDistance = itemView.findViewById(R.id.row_pro_list_distance_tv);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            ibChat = itemView.findViewById(R.id.row_pro_list_chat_bubble_ib);
            ibChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // switch to chat form
                    Intent intentSwitch = new Intent("com.dralavan.worklypro.IACTION_FRAG_SWITCH");
                    // The broadcast carries -7 as iparam_id and the row's "username,agentName" tag
                    // as user_data. Only receivers registered for that action with this process's
                    // LocalBroadcastManager get it.
                    intentSwitch.putExtra("iparam_id", -7);
                    intentSwitch.putExtra("user_data", (String) v.getTag());

                    // Uses the context passed to the constructor, so the broadcast goes through
                    // the same LocalBroadcastManager instance the app registers its receivers
                    // with.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentSwitch);
                }
            });
        }

        // if a row view is clicked, this method is executed
        @Override
        public void onClick(View view) {
            // getAdapterPosition may be RecyclerView.NO_POSITION (-1) during removal or before
            // layout, and the listener receives that value unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition(), true);
            // Returning true consumes the long press, so the short-click path does not also run.
            return true;
        }
    }

    // convenience method for getting data at click position
    String getItem(int id) {
        // Returns the title of the entry at that position; an out-of-range position throws
        // IndexOutOfBoundsException.
        return mData.get(id).title;
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position, boolean isHold);
    }
}
