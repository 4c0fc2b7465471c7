/*
 * Shows a chat-style message list in a RecyclerView, choosing for each Msg which of three row
 * areas (left, right, center) and which content view (text, image, audio) to show. Msg.getType
 * picks the area and send state: 1 received, 2 still arriving with a shimmer placeholder, 3
 * sending with a spinner, 4 sent, 5 failed with a failure icon, and anything else a centered line.
 * Image content is passed through DataUtil.hexStringToBytes and then decoded into a Bitmap, and
 * audio rows pass the same conversion of their content to AudioRecorder.playVoice on tap. The
 * adapter keeps the list object it is given, so setData and the caller append to one shared list.
 */
package com.hoho.android.usbserial.examples.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.hoho.android.usbserial.examples.R;
import com.hoho.android.usbserial.examples.base.Constant;
import com.hoho.android.usbserial.examples.bean.Msg;
import com.hoho.android.usbserial.examples.util.AudioRecorder;
import com.hoho.android.usbserial.examples.util.BitmapUtil;
import com.hoho.android.usbserial.examples.util.DataUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceControlAdapter extends RecyclerView.Adapter<DeviceControlAdapter.ViewHolder> {
    /**
     * Starts as an empty list, but the constructor assigns the caller's list here, so from then on
     * this is the same object the creator of the adapter holds.
     */
    private List<Msg> messageList = new ArrayList<>();
    Context context;

    /**
     * Appends to the shared list only; no notify call is made here, so the caller has to tell the
     * RecyclerView about the insert for the new row to be shown reliably.
     */
    public void setData(Msg msg) {
        messageList.add(msg);
    }

    /**
     * Covers the given view with a shimmer placeholder built from skeleton_text_item, until the
     * returned screen is hidden.
     */
    SkeletonScreen setSkeletonScreenView(View view) {
        return Skeleton.bind(view)
                .color(R.color.shimmer_color)
                .load(R.layout.skeleton_text_item)
                .show();
    }

    /**
     * Looks up every subview of item_message_layout once per inflated row; the same holder is
     * rebound to different messages as rows scroll, so each bind has to set every view it relies
     * on.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View myView;
        LinearLayout left_layout;
        RelativeLayout right_layout;
        LinearLayout center_layout;
        TextView left_msg;
        TextView right_msg;
        TextView center_msg;
        ProgressBar progressBar;
        ImageView sendFail;
        ImageView left_image;
        ImageView right_image;
        TextView left_audio;
        TextView right_audio;
        /**
         * Placeholder covering left_msg, set only by a type 2 bind and null otherwise; kept on the
         * holder so a later bind of this recycled row can hide it.
         */
        SkeletonScreen skeletonScreen;

        public ViewHolder(View view) {
            super(view);
            myView = view;
            left_layout = view.findViewById(R.id.left_layout);
            right_layout = view.findViewById(R.id.right_layout);
            center_layout = view.findViewById(R.id.center_layout);
            left_msg = view.findViewById(R.id.left_msg);
            right_msg = view.findViewById(R.id.right_msg);
            center_msg = view.findViewById(R.id.center_msg);
            progressBar = view.findViewById(R.id.progress);
            sendFail = view.findViewById(R.id.send_fail);
            left_image = view.findViewById(R.id.left_image);
            right_image = view.findViewById(R.id.right_image);
            left_audio = view.findViewById(R.id.left_audio);
            right_audio = view.findViewById(R.id.right_audio);
        }
    }

    public DeviceControlAdapter(Context context, List<Msg> msgList) {
        this.context = context;
        messageList = msgList;
    }

    @Override
    public DeviceControlAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored: every row inflates the same layout holding all three areas, and
        // onBindViewHolder decides which are visible.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_message_layout, parent, false);
        return new DeviceControlAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceControlAdapter.ViewHolder holder, int position) {
        Msg msg = messageList.get(position);
        // A loading row's placeholder is taken away, so left_msg stands in the row again.
        if (holder.skeletonScreen != null) holder.skeletonScreen.hide();
        // Cleared right after hiding so that only a type 2 bind below leaves a placeholder
        // attached to this holder.
        holder.skeletonScreen = null;
        // Each branch shows exactly one of the three layouts and hides the other two. Example: a
        // Msg with type 5 and a text data type ends with right_layout and sendFail visible,
        // progressBar hidden and right_msg holding its content.
        if (msg.getType() == 1) {
            //如果是收到的消息，则显示左边消息布局，隐藏右边布局
            holder.left_layout.setVisibility(View.VISIBLE);
            holder.right_layout.setVisibility(View.GONE);
            holder.center_layout.setVisibility(View.GONE);
            // getDataType is called with equals against the image and audio constants, so it must
            // not be null for any right- or left-side message.
            if (msg.getDataType().equals(Constant.Companion.getCMD_TYPE_IMAGE())) {
                holder.left_msg.setVisibility(View.GONE);
                holder.left_image.setVisibility(View.VISIBLE);
                holder.left_audio.setVisibility(View.GONE);
                // Image content is held as a string; it is converted to bytes and decoded into a
                // Bitmap on every bind of this row.
                byte[] bytes = DataUtil.hexStringToBytes(msg.getContent());
                Bitmap bitmap = BitmapUtil.convertByteArrayToBitmap(bytes);
                holder.left_image.setImageBitmap(bitmap);
            } else if (msg.getDataType().equals(Constant.Companion.getCMD_TYPE_AUDIO())) {
                holder.left_msg.setVisibility(View.GONE);
                holder.left_image.setVisibility(View.GONE);
                holder.left_audio.setVisibility(View.VISIBLE);
            } else {
                holder.left_msg.setVisibility(View.VISIBLE);
                holder.left_image.setVisibility(View.GONE);
                holder.left_audio.setVisibility(View.GONE);
                Log.e("TAG", "onBindViewHolder TYPE_RECEIVED: " + msg.getDataType() + "," + msg.getContent());
                holder.left_msg.setText(msg.getContent());
            }
        } else if (msg.getType() == 2) {
            Log.e("TAG", "onBindViewHolder TYPE_RECEIVING: " + msg.getDataType() + "," + msg.getDataType());
            // A message still arriving shows no content: image and audio views are hidden and a
            // shimmer skeleton is drawn over left_msg until the holder is rebound.
            holder.left_layout.setVisibility(View.VISIBLE);
            holder.right_layout.setVisibility(View.GONE);
            holder.center_layout.setVisibility(View.GONE);
            holder.left_image.setVisibility(View.GONE);
            holder.left_audio.setVisibility(View.GONE);
            // Stored in the holder so the hide at the top of the next bind can remove it.
            holder.skeletonScreen = setSkeletonScreenView(holder.left_msg);
        } else if (msg.getType() == 4) {
            //如果是发出的消息，显示右边消息布局，隐藏左边布局
            holder.left_layout.setVisibility(View.GONE);
            holder.center_layout.setVisibility(View.GONE);
            holder.right_layout.setVisibility(View.VISIBLE);
            // A sent message shows neither the spinner nor the failure icon, whatever its data
            // type.
            holder.progressBar.setVisibility(View.GONE);
            holder.sendFail.setVisibility(View.GONE);
            if (msg.getDataType().equals(Constant.Companion.getCMD_TYPE_IMAGE())) {
                holder.right_msg.setVisibility(View.GONE);
                holder.right_image.setVisibility(View.VISIBLE);
                holder.right_audio.setVisibility(View.GONE);
                byte[] bytes = DataUtil.hexStringToBytes(msg.getContent());
                Bitmap bitmap = BitmapUtil.convertByteArrayToBitmap(bytes);
                holder.right_image.setImageBitmap(bitmap);
            } else if (msg.getDataType().equals(Constant.Companion.getCMD_TYPE_AUDIO())) {
                holder.right_layout.setVisibility(View.VISIBLE);
                holder.right_msg.setVisibility(View.GONE);
                holder.right_image.setVisibility(View.GONE);
                holder.right_audio.setVisibility(View.VISIBLE);
            } else {
                holder.right_layout.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.sendFail.setVisibility(View.GONE);
                holder.right_msg.setVisibility(View.VISIBLE);
                holder.right_image.setVisibility(View.GONE);
                holder.right_audio.setVisibility(View.GONE);
                holder.right_msg.setText(msg.getContent());
            }
        } else if (msg.getType() == 3) {
            //如果是发出的消息，显示右边消息布局，隐藏左边布局
            holder.left_layout.setVisibility(View.GONE);
            holder.right_layout.setVisibility(View.VISIBLE);
            holder.center_layout.setVisibility(View.GONE);
            if (msg.getDataType().equals(Constant.Companion.getCMD_TYPE_IMAGE())) {
                holder.right_msg.setVisibility(View.GONE);
                holder.right_image.setVisibility(View.VISIBLE);
                holder.right_audio.setVisibility(View.GONE);
                byte[] bytes = DataUtil.hexStringToBytes(msg.getContent());
                Bitmap bitmap = BitmapUtil.convertByteArrayToBitmap(bytes);
                holder.right_image.setImageBitmap(bitmap);
            } else if (msg.getDataType().equals(Constant.Companion.getCMD_TYPE_AUDIO())) {
                holder.right_msg.setVisibility(View.GONE);
                holder.right_image.setVisibility(View.GONE);
                holder.right_audio.setVisibility(View.VISIBLE);
            } else {
                holder.right_msg.setVisibility(View.VISIBLE);
                holder.right_image.setVisibility(View.GONE);
                holder.right_audio.setVisibility(View.GONE);
            }
            //消息刚发出时应该是正在发送中，因此progressBar需要显示，sendFailed要隐藏
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.sendFail.setVisibility(View.GONE);
            // Text is set for every data type, including image and audio rows where right_msg
            // stays hidden.
            holder.right_msg.setText(msg.getContent());
        } else if (msg.getType() == 5) {
            //如果是发送失败的消息，progressBar隐藏，sendFalied显示
            holder.center_layout.setVisibility(View.GONE);
            holder.left_layout.setVisibility(View.GONE);
            holder.right_layout.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.sendFail.setVisibility(View.VISIBLE);
            if (msg.getDataType().equals(Constant.Companion.getCMD_TYPE_IMAGE())) {
                holder.right_msg.setVisibility(View.GONE);
                holder.right_image.setVisibility(View.VISIBLE);
                holder.right_audio.setVisibility(View.GONE);
                byte[] bytes = DataUtil.hexStringToBytes(msg.getContent());
                Bitmap bitmap = BitmapUtil.convertByteArrayToBitmap(bytes);
                holder.right_image.setImageBitmap(bitmap);
            } else if (msg.getDataType().equals(Constant.Companion.getCMD_TYPE_AUDIO())) {
                holder.right_msg.setVisibility(View.GONE);
                holder.right_image.setVisibility(View.GONE);
                holder.right_audio.setVisibility(View.VISIBLE);
            } else {
                holder.right_msg.setVisibility(View.VISIBLE);
                holder.right_image.setVisibility(View.GONE);
                holder.right_audio.setVisibility(View.GONE);
            }
            // As in the sending branch, the text is set even when right_msg is hidden for image or
            // audio content.
            holder.right_msg.setText(msg.getContent());
        } else {
            // Any other type, including 0 or negative values, lands here as a centered line with
            // the raw content.
            holder.center_layout.setVisibility(View.VISIBLE);
            holder.left_layout.setVisibility(View.GONE);
            holder.right_layout.setVisibility(View.GONE);
            holder.center_msg.setText(msg.getContent());
        }
        // The audio listeners are replaced on every bind so each anonymous class captures this
        // row's msg; otherwise a recycled holder would play the audio of the message it showed
        // before. Both are set for every type, even when the audio views are hidden.
        holder.left_audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Content is converted at tap time rather than at bind, so the conversion runs
                // only for clips that are actually played.
                AudioRecorder.playVoice(DataUtil.hexStringToBytes(msg.getContent()));
            }
        });
        holder.right_audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioRecorder.playVoice(DataUtil.hexStringToBytes(msg.getContent()));
            }
        });
    }

    @Override
    public int getItemCount() {
        // Size of the shared list, so appends through setData or by the caller count as soon as
        // they happen.
        return messageList.size();
    }
}
