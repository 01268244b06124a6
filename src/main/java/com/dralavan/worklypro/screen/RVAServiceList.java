/*
 * Lists services and their bids in a RecyclerView, one row_service_list row per POJOService.
 * onBindViewHolder parses each entry's bidding JSON through Util. It writes two newline-joined
 * columns, formatted USD amounts and bid words, into separate TextViews, so the nth line of each
 * belongs to the same bid. Row taps and long presses go to the ItemClickListener set with
 * setClickListener. A touch on the horizontal bid-word scroller that ends within 15 pixels of
 * where it began is also reported as a short click. The touch start and end points are kept in
 * static fields, so all rows and adapter instances share them.
 */
package com.dralavan.worklypro.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.POJOBidding;
import com.dralavan.worklypro.support.POJOService;
import com.dralavan.worklypro.support.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class RVAServiceList extends RecyclerView.Adapter<RVAServiceList.ViewHolder>{

    /**
     * These hold the last ACTION_DOWN and ACTION_UP coordinates, in the touched view's local
     * pixels, and only the bid-word touch listener writes them.
     */
    static float xDown;
    static float yDown;
    static float xUp;
    static float yUp;
    /**
     * The largest movement in pixels on each axis, exclusive, that still counts as a tap.
     */
    private static float SAME_POINT_DELTA = 15.0f;

    private LayoutInflater mInflater;
    private List<POJOService> mData;
    private Context context;
    private ItemClickListener mClickListener;
    ImageLoader imageLoader;

    RVAServiceList(Context context, List<POJOService> data) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.row_service_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StringBuffer sbAmt = new StringBuffer();
        StringBuffer sbWord = new StringBuffer();

        // A null result leaves both buffers empty, so the bid columns are set to empty text and no
        // text is kept from a recycled row.
        ArrayList<POJOBidding> alBidding = Util.biddingJSONToAL(mData.get(position).bidding);

        if (null != alBidding) {
            float amt;
            for (POJOBidding pojoBidding : alBidding) {
                // amt is taken as cents, so 1250 becomes 12.5f and is shown as "$12.50" in a US
                // locale; other default locales place the USD symbol and separators in their own
                // way.
                amt = ((pojoBidding.amt * 1.0f) / 100f);
                NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
                nf.setCurrency(Currency.getInstance("USD"));
                // Forces two decimals, so 300 cents prints as 3.00 rather than 3.
                nf.setMinimumFractionDigits(2);
                // Each amount and each word ends with a newline, including the last one, so two
                // bids give "$12.50\n$3.00\n" and the two columns stay line-aligned.
                sbAmt.append(nf.format(amt) + "\n");

                sbWord.append(pojoBidding.word + "\n");
            }
        }
        holder.tvAgentName.setText(mData.get(position).agentName);
        holder.tvTitle.setText(mData.get(position).title);
        holder.tvDescr.setText(mData.get(position).descr);

        holder.tvBidAmtList.setText(sbAmt.toString());
        holder.tvBidWordList.setText(sbWord.toString());

        String allPics = mData.get(position).allPicsCSV;
        String picStr = Util.getPic(allPics, "_profile.jpg");
        String url = Util.serverUrl("usrs/") + mData.get(position).username + "/" + mData.get(position).dtCreated + "/" + picStr;
        // Picasso cancels any earlier request for this ImageView, so a recycled row does not
        // receive the previous row's logo. fit() waits for the view's size, and centerCrop fills
        // it.
        Picasso.get().load(url).centerCrop().fit().into(holder.ivLogo);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        ImageView ivLogo;
        TextView tvAgentName;
        TextView tvTitle;
        TextView tvDescr;
        TextView tvBidAmtList;
        TextView tvBidWordList;
        HorizontalScrollView hsvBidWord;

        ViewHolder(View itemView) {
            super(itemView);
            ivLogo = itemView.findViewById(R.id.row_service_list_logo_iv);
            tvAgentName = itemView.findViewById(R.id.row_service_list_agent_name_tv);
            tvTitle = itemView.findViewById(R.id.row_service_list_title_tv);
            tvDescr = itemView.findViewById(R.id.row_service_list_descr_tv);
            tvBidAmtList = itemView.findViewById(R.id.row_service_list_bid_amt_tv);
            tvBidWordList = itemView.findViewById(R.id.row_service_list_bid_word_tv);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            hsvBidWord = itemView.findViewById(R.id.row_service_list_bid_word_hsv);
            // treat a touch that ends near where it started as a row click
            hsvBidWord.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        xDown = event.getX();
                        yDown = event.getY();
                    } else if(event.getAction() == MotionEvent.ACTION_UP) {
                        xUp = event.getX();
                        yUp = event.getY();

                        float xDelta = Math.abs(xUp - xDown);
                        float yDelta = Math.abs(yUp - yDown);

                        // Example: a touch going down at (100,40) and up at (110,45) gives deltas
                        // 10 and 5, both under 15, so it counts as a click. A touch coming up at
                        // (130,40) gives an x delta of 30 and counts as a scroll.
                        if (xDelta < SAME_POINT_DELTA &&
                                yDelta < SAME_POINT_DELTA) {
                            // Reports a short click with tvBidAmtList as the view, through the
                            // same path as a tap on the row.
                            onClick(tvBidAmtList);
                        }
                    }
                    // Returning false in every case leaves the event to the HorizontalScrollView,
                    // so scrolling still works while the tap test runs alongside it.
                    return false;
                }
            });
        }


        @Override
        public void onClick(View view) {
            // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and that value reaches the listener unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition(), true);
            // Returning true consumes the long press, so no short click follows on release.
            return true;
        }
    }

    // convenience method for getting data at click position
    String getItem(int id) {
        // Returns the service title at that position; an out-of-range position throws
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
