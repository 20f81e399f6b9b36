package com.lorberix.model;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorberix.CircleDrawable;
import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.SpeechBubbleDrawable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * List adapter for the chat screen. It reads the message list ChatFragment owns (so
 * notifyDataSetChanged shows its changes): my messages sit on the right in a right-tailed speech
 * bubble with my round picture, the other person's on the left with theirs, and date-stamp rows
 * (status messages) are centred lines of text. A pending message is drawn faded with "Sending…"
 * in place of its time; the special greeting has a bubble of its own colour and no time.
 */
public class ChatAdapter extends BaseAdapter {
    private static final String TAG = "ChatAdapter";

    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_STATUS = 1;

    /**
     * Pending bubbles are drawn half opaque.
     */
    private static final float PENDING_ALPHA = 0.5f;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ArrayList<Message> mMessages;
    private final String mOtherPictureUrl;
    private final String mMyPictureUrl;
    private final DateFormat mTimeFormat;
    private final DisplayImageOptions mImageOptions;

    private final int mCornerRadius;
    private final int mBackgroundColor;
    private final int mMineColor;
    private final int mOtherColor;
    private final int mSpecialColor;

    /** The views of one message row. */
    private static class Holder {
        LinearLayout row;
        ImageView otherPicture;
        ImageView myPicture;
        LinearLayout bubble;
        TextView message;
        TextView time;
    }

    /**
     * @param context         the activity the list lives in
     * @param messages        the list to show; the adapter keeps this reference, it does not copy it
     * @param otherPictureUrl the other person's picture, or null for the placeholder
     * @param myPictureUrl    my picture, or null for the placeholder
     */
    public ChatAdapter(Context context, ArrayList<Message> messages, String otherPictureUrl, String myPictureUrl) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // A null list gives an empty list of the adapter's own, which no caller can add to.
        mMessages = messages != null ? messages : new ArrayList<Message>();
        mOtherPictureUrl = otherPictureUrl;
        mMyPictureUrl = myPictureUrl;
        // Follows the device's locale and 12/24-hour setting.
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

        Resources res = context.getResources();
        mCornerRadius = res.getDimensionPixelSize(R.dimen.chat_bubble_corner_radius);
        mBackgroundColor = res.getColor(R.color.chat_background);
        mMineColor = res.getColor(R.color.chat_bubble_mine);
        mOtherColor = res.getColor(R.color.chat_bubble_other);
        mSpecialColor = res.getColor(R.color.chat_bubble_special);

        // Pictures are cached in memory only and decoded at power-of-two downscales. An empty URL
        // or a failed load shows empty_profile. The view is not reset before loading, so a
        // recycled row shows its old picture until the new one is in.
        mImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .displayer(CircleDrawable.DISPLAYER)
                .showImageForEmptyUri(R.drawable.empty_profile)
                .showImageOnFail(R.drawable.empty_profile)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .resetViewBeforeLoading(false)
                .build();
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Message getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when messages are inserted above a row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match TYPE_MESSAGE and TYPE_STATUS. Views are recycled only within a type, so
        // getMessageView never gets a status row, whose tag is not a Holder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isStatusMessage() ? TYPE_STATUS : TYPE_MESSAGE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Together with isEnabled, this makes no row clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Chat rows are not clickable.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = getItem(position);
        if (message.isStatusMessage()) {
            return getStatusView(message, convertView, parent);
        }
        return getMessageView(message, convertView, parent);
    }

    private View getStatusView(Message message, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.chat_status_item, parent, false);
        }
        TextView text = (TextView) view.findViewById(R.id.chat_status_text);
        text.setText(message.getMessage());
        return view;
    }

    private View getMessageView(Message message, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.chat_item, parent, false);
            holder = new Holder();
            holder.row = (LinearLayout) view.findViewById(R.id.chat_row);
            holder.otherPicture = (ImageView) view.findViewById(R.id.chat_other_picture);
            holder.myPicture = (ImageView) view.findViewById(R.id.chat_my_picture);
            holder.bubble = (LinearLayout) view.findViewById(R.id.chat_bubble);
            holder.message = (TextView) view.findViewById(R.id.chat_message);
            holder.time = (TextView) view.findViewById(R.id.chat_time);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        boolean mine = message.isMine();
        boolean special = message.isSpecial();

        // Mine go to the right, the other person's to the left, and both are aligned to the bottom
        // of the row.
        holder.row.setGravity((mine ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM);

        // A new drawable each time: the bubble keeps its direction and size per row.
        int color = special ? mSpecialColor : (mine ? mMineColor : mOtherColor);
        SpeechBubbleDrawable.Direction direction = mine ? SpeechBubbleDrawable.Direction.Right
                : SpeechBubbleDrawable.Direction.Left;
        holder.bubble.setBackgroundDrawable(new SpeechBubbleDrawable(color, mBackgroundColor, mCornerRadius, direction));

        String text = message.getMessage();
        // Null text is shown as empty so a recycled row never keeps the previous message.
        holder.message.setText(text != null ? text : "");
        holder.message.setTextColor(mContext.getResources().getColor(
                mine ? R.color.chat_text_mine : R.color.chat_text_other));

        // Every branch sets visibility because rows are recycled. Pending wins over the special
        // greeting and over a missing date.
        if (message.isPending()) {
            holder.time.setText(R.string.chat_sending);
            holder.time.setVisibility(View.VISIBLE);
        } else if (special || message.getDate() == null) {
            holder.time.setVisibility(View.GONE);
        } else {
            holder.time.setText(formatTime(message.getDate()));
            holder.time.setVisibility(View.VISIBLE);
        }
        // Reset to 1 for sent messages, since a recycled row may have been pending. ViewHelper
        // also sets alpha on platform versions without View.setAlpha.
        ViewHelper.setAlpha(holder.bubble, message.isPending() ? PENDING_ALPHA : 1f);

        // Both pictures get a visibility each time, because a recycled row may have shown the
        // other side.
        if (mine) {
            holder.otherPicture.setVisibility(View.GONE);
            holder.myPicture.setVisibility(View.VISIBLE);
            showPicture(holder.myPicture, mMyPictureUrl);
        } else {
            holder.myPicture.setVisibility(View.GONE);
            holder.otherPicture.setVisibility(View.VISIBLE);
            showPicture(holder.otherPicture, mOtherPictureUrl);
        }
        return view;
    }

    private String formatTime(Date date) {
        return mTimeFormat.format(date);
    }

    /**
     * Loads url into the view as a circle; a null url (or no image loader) shows the placeholder.
     */
    private void showPicture(ImageView view, String url) {
        ImageLoader loader = ImageLoader.getInstance();
        // The image loader is used only once it has been initialised. Otherwise the placeholder is
        // shown.
        if (url == null || url.isEmpty() || !loader.isInited()) {
            if (loader.isInited()) {
                // A recycled row may still be waiting for another picture.
                loader.cancelDisplayTask(view);
            }
            view.setImageResource(R.drawable.empty_profile);
            return;
        }
        try {
            loader.displayImage(url, view, mImageOptions);
        } catch (RuntimeException e) {
            LOG.w(TAG, "Could not show picture " + url, e);
            view.setImageResource(R.drawable.empty_profile);
        }
    }
}
