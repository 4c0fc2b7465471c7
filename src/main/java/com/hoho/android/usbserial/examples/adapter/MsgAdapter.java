/*
 * Binds a list of Msg objects to a simpler chat row: type 1 shows the text on the left, type 4 on
 * the right, and any other type leaves both layouts as the recycled holder last had them. Tapping
 * a row shows a toast with that message's time.
 */
package com.hoho.android.usbserial.examples.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.hoho.android.usbserial.examples.R;
import com.hoho.android.usbserial.examples.bean.Msg;

import java.util.List;

public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.ViewHolder>{
    private List<Msg> msgList;

    static class ViewHolder extends RecyclerView.ViewHolder{
        View myView;
        LinearLayout left_layout;
        LinearLayout right_layout;
        TextView left_msg;
        TextView right_msg;

        public ViewHolder(View view){
            super(view);
            myView=view;
            left_layout=view.findViewById(R.id.left_layout);
            right_layout=view.findViewById(R.id.right_layout);
            left_msg=view.findViewById(R.id.left_msg);
            right_msg=view.findViewById(R.id.right_msg);
        }
    }

    public MsgAdapter(List<Msg> msgList){
        this.msgList=msgList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message_layout,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Msg msg=msgList.get(position);
        // The two checks are separate ifs rather than else-if; since a type cannot be both 1 and
        // 4, at most one of them runs.
        if(msg.getType()==1){
            //如果是收到的消息，则显示左边消息布局，隐藏右边布局
            holder.left_layout.setVisibility(View.VISIBLE);
            holder.right_layout.setVisibility(View.GONE);
            holder.left_msg.setText(msg.getContent());
        }
        if(msg.getType()==4){
            //如果是发出的消息，显示右边消息布局，隐藏左边布局
            holder.right_layout.setVisibility(View.VISIBLE);
            holder.left_layout.setVisibility(View.GONE);
            holder.right_msg.setText(msg.getContent());
        }
        // A new listener is set on every bind, replacing the one left from the holder's previous
        // message.
        holder.myView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than captured at bind, so the
                // toast reflects the entry now at this row even after inserts or removals.
                int clickedPosition = holder.getAdapterPosition();
                //得到被点击的msg对象
                Msg clickedMsg = msgList.get(clickedPosition);
                Toast.makeText(v.getContext(),"消息时间：" + clickedMsg.getTime(),Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return msgList.size();
    }
}
