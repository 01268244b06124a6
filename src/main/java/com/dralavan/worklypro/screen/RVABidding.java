/*
 * RecyclerView adapter that shows one row per POJOBidding, with its amount formatted as US dollars
 * in the device locale and its word next to it. Each row reports both plain and long presses to
 * one ItemClickListener, with the adapter position and a long-press flag. getItem gives an
 * "amt-word" string for a position, e.g. amt 1250 and word "Roofing" give "1250-Roofing".
 */
package com.dralavan.worklypro.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.POJOBidding;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class RVABidding extends RecyclerView.Adapter<RVABidding.ViewHolder> {

    private List<POJOBidding> mData;
    private LayoutInflater mInflater;
    private RVABidding.ItemClickListener mClickListener;

    // data is passed into the constructor
    RVABidding(Context context, List<POJOBidding> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public RVABidding.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.row_bid, parent, false);
        RVABidding.ViewHolder viewHolder = new RVABidding.ViewHolder(view);
        return viewHolder;
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(RVABidding.ViewHolder holder, int position) {
        // amount is stored in cents
        float amount = mData.get(position).amt * 1.0F / 100.0F;
        // Formats cents as dollars, e.g. amt 1250 becomes 12.5f and then "$12.50" in a US locale;
        // other locales place the symbol and separators their own way. A new formatter is built on
        // every bind.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance("USD"));
        format.setMinimumFractionDigits(2);
        String bid = format.format(amount);
        String service = mData.get(position).word;

        holder.tvBid.setText(bid);
        holder.tvWord.setText(service);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,
                    View.OnLongClickListener {
        TextView tvBid;
        TextView tvWord;

        ViewHolder(View itemView) {
            super(itemView);

            tvBid = itemView.findViewById(R.id.row_bid_bid_tv);
            tvWord = itemView.findViewById(R.id.row_bid_word_tv);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout change is
                // pending, and the listener then receives -1.
                mClickListener.onItemClick(view, getAdapterPosition(), false);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getAdapterPosition(), true);
            }

            // Returning true consumes the long press, so the plain click handler does not also
            // fire for it.
            return true;
        }
    }

    String getItem(int id) {
        return mData.get(id).amt + "-" +  mData.get(id).word;
    }

    void setClickListener(RVABidding.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position, boolean longClick);
    }
}
