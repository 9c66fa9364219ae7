/*
 * Backs the chat ListView with an in-memory list of Msg, keeps the database in step with it and
 * builds one bubble row per message. Older pages are prepended through addMessagesFromDb and new
 * messages appended through addNewMessage; msgFilterIndexInDb counts the rows held so ChatListView
 * can use it as the next database page offset. Rows carry the Msg and a Message holder as tags,
 * which the click listeners read to open a picture or play audio with the shared AudioUtils.
 */
package com.sollavo.crazyad.im.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.cache.ImageWorker;
import com.sollavo.crazyad.im.PicDetailActivity;
import com.sollavo.crazyad.im.dao.MsgDAO;
import com.sollavo.crazyad.im.model.Msg;
import com.sollavo.crazyad.im.util.AudioUtils;
import com.sollavo.crazyad.im.util.TimeUtils;
import com.sollavo.crazyad.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {
    public interface OnMsgLongClickedListener {
        public void OnMsgLongClicked(View v, Msg m);
    }
    
    private ImageFetcher mImageFether;
    private List<Msg> listMsg = new ArrayList<Msg>();
    private Context context;
    private LayoutInflater inflater;
    private AudioUtils mAudioUtils;
    /**
     * Reads the Msg from the plain tag and the holder from the keyed tag set in getView. For
     * audio, the message text is the URL and the animation is the right-hand compound drawable on
     * outgoing rows and the left-hand one on incoming rows, matching getView; for pictures the
     * text is passed to PicDetailActivity as the picture URL.
     */
    View.OnClickListener msgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("!!!!!","msg onclicked---"+v.getClass().getName());
            Msg msg = (Msg) v.getTag();
            if("audio".equals(msg.getContentType()))
            {
                Message rowView = (Message)v.getTag(R.id.formclient_row_msg);
                if("OUT".equals(msg.getType()))
                {
                    mAudioUtils.startPlayUrl(msg.getMsg(), (AnimationDrawable)rowView.msg.getCompoundDrawables()[2], rowView.progress);
                }
                else
                {
                    mAudioUtils.startPlayUrl(msg.getMsg(), (AnimationDrawable)rowView.msg.getCompoundDrawables()[0], rowView.progress);
                }
            }
            else if("pic".equals(msg.getContentType()))
            {
                Intent intent = new Intent();  
                intent.setClass(context, PicDetailActivity.class);  
                intent.putExtra(
                        "picURL",
                        msg.getMsg());
                context.startActivity(intent);
            }
        }
        
    };
    /**
     * Wide images get a width of 200 dip, others 100 dip, and the height keeps the aspect ratio: a
     * 400x300 bitmap becomes 200 by 150 dip, a 300x600 one 100 by 200 dip; extractThumbnail then
     * scales and crops to that size.
     */
    private ImageWorker.ResizeImageView resizer = new ImageWorker.ResizeImageView() {
        /*
         * will return width, height
         */
        private int[] measureWidthAndHeight(Bitmap b) {
            int max;
            int bw = b.getWidth();
            int bh = b.getHeight();

            if(bw > bh) {
                max = Utils.dipToPixel(200);
            } else {
                max = Utils.dipToPixel(100);
            }
            
            int[] ret = new int[2];
            ret[0] = max;
            ret[1] = (int)((float)bh / (float)bw * ret[0]);

            return ret;
        }

        @Override
        public Bitmap resizeImageView(ImageView iv, Bitmap b) {
            int[] size = measureWidthAndHeight(b);
            return ThumbnailUtils.extractThumbnail(b, size[0] , size[1]);
        }
    };
    /**
     * Count of messages held, used by ChatListView as the offset of the next older database page;
     * prepending, appending and removing all adjust it.
     */
    private int msgFilterIndexInDb;
    
    private OnMsgLongClickedListener mOnMsgLongClickedListener;
    
    View.OnLongClickListener msgLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mOnMsgLongClickedListener != null) {
                Msg msg = (Msg) v.getTag();
                mOnMsgLongClickedListener.OnMsgLongClicked(v, msg);
            }
            
            //if true,then can't call onClickListener
            return false;
        }
    };
    public ChatListAdapter(Context context, ImageFetcher imageFether,AudioUtils mAudioUtils) {
        this.context = context;
        this.mAudioUtils = mAudioUtils; 
        this.mImageFether = imageFether;
        msgFilterIndexInDb = 0;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Inflates the incoming or outgoing layout; only outgoing rows have the send-result icon, so
     * sentResult stays null on incoming ones. The holder is stored on the row under
     * R.id.formclient_row_msg.
     */
    private View genBubbleView(String type)
    {
        View rowView = null;
        Message  msg = new Message();
        if ("IN".equals(type)) {
            rowView = inflater.inflate(R.layout.im_incomming_msg_view, null);
        }else {
            rowView = inflater.inflate(R.layout.im_outgoing_msg_view, null);
            msg.sentResult = (ImageView) rowView.findViewById(R.id.send_result);
        }
        msg.date = (TextView) rowView.findViewById(R.id.formclient_row_date);
        msg.msg = (TextView) rowView.findViewById(R.id.formclient_row_msg);
        msg.pic = (ImageView) rowView.findViewById(R.id.pic_msg);
        msg.progress = (ProgressBar) rowView.findViewById(R.id.progress);
        msg.dateStamp = (LinearLayout) rowView.findViewById(R.id.date_stamp);
        rowView.setTag(R.id.formclient_row_msg,msg);
        
        return rowView;
    }
    /**
     * Prepends the page in the given order and advances the offset by its size so the next query
     * skips these rows.
     */
    public void addMessagesFromDb(List<Msg> msgFromDb) {
        synchronized (listMsg) {
            msgFilterIndexInDb += msgFromDb.size();
            listMsg.addAll(0, msgFromDb);
            notifyDataSetChanged();
        }
    }

    /*
     * add new msg, store it and refresh; also advances msgFilterIndexInDb
     */
    public int addNewMessage(Msg m) {
        synchronized (listMsg) {
            msgFilterIndexInDb++;
            listMsg.add(m);
            MsgDAO.insertMsg(context, m);
            notifyDataSetChanged();

            // Msg does not override equals, so indexOf finds this exact object; the index stays
            // valid for the update methods only until rows are prepended or an earlier one is
            // removed.
            return listMsg.indexOf(m);
        }
    }

    public int getCount() {
        return listMsg.size();
    }

    public Object getItem(int position) {
        return listMsg.get(position);
    }

    public long getItemId(int pos) {
        return pos;
    }
    public int getMsgFilterIndexInDb() {
        return msgFilterIndexInDb;
    }

    /**
     * Always inflates a fresh row rather than reusing convertView, then tags the container for the
     * click listeners.
     */
    public View getView(int pos, View convertView, ViewGroup parent) {
        Message rowView;
        Msg msgLine = listMsg.get(pos);
        View bubbleView = genBubbleView(msgLine.getType());
        rowView = (Message)bubbleView.getTag(R.id.formclient_row_msg);
        
        LinearLayout container = (LinearLayout) bubbleView.findViewById(R.id.msg_container);
        container.setOnClickListener(msgClickListener);
        container.setOnLongClickListener(msgLongClickListener);
        container.setTag(msgLine);
        container.setTag(R.id.formclient_row_msg, rowView);

        // The first row passes an empty previous time and always gets a stamp; later rows get one
        // only when at least a minute follows the row above.
        String stamp = TimeUtils.getTimeStamp(msgLine.getDate(),pos>0?listMsg.get(pos-1).getDate():"");
        if(TextUtils.isEmpty(stamp))
        {
            rowView.dateStamp.setVisibility(View.GONE);
        }
        else
        {
            rowView.dateStamp.setVisibility(View.VISIBLE);
            rowView.date.setText(stamp);
        }

        if ("OUT".equals(msgLine.getType())) {
            if ("error".equals(msgLine.getStatus())) {
                rowView.sentResult.setVisibility(View.VISIBLE);
            } else {
                rowView.sentResult.setVisibility(View.GONE);
            }
        }
        if ("true".equals(msgLine.getProgressing())) {
            rowView.progress.setVisibility(View.VISIBLE);
        } else {
            rowView.progress.setVisibility(View.GONE);
        }
        if("pic".equals(msgLine.getContentType()))
        {
            rowView.pic.setVisibility(View.VISIBLE);
            rowView.msg.setVisibility(View.GONE);
            mImageFether.loadImage(msgLine.getMsg(), rowView.pic, null, null,resizer);
        }
        else if("audio".equals(msgLine.getContentType()))
        {
            rowView.pic.setVisibility(View.GONE);
            rowView.msg.setVisibility(View.VISIBLE);
            // The animation goes right of the text on outgoing rows and left on incoming rows, the
            // slots msgClickListener reads back.
            if ("OUT".equals(msgLine.getType())) {
                rowView.msg.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.anim.audio_self_animation), null); 
            }
            else
            {
                rowView.msg.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.anim.audio_animation), null, null, null);
            }
            rowView.msg.setText(AudioUtils.durationToString(msgLine.getContentLength()));            
        }
        else
        {
            rowView.pic.setVisibility(View.GONE);
            rowView.msg.setVisibility(View.VISIBLE);
            rowView.msg.setText(msgLine.getMsg());
        }
        
        rowView.msg.requestLayout();
        return bubbleView;
    }
    
    /**
     * Removes by object identity, deletes the database row by message id and moves the offset back
     * by one.
     */
    public void removeMsg(Msg m) {
        synchronized (listMsg) {
            msgFilterIndexInDb--;
            listMsg.remove(m);
            MsgDAO.deleteMsg(context, m.getMsgid());
            notifyDataSetChanged();
        }
    }
    
    public void setOnMsgLongClickedListener(OnMsgLongClickedListener l) {
        mOnMsgLongClickedListener = l;
    }
    
    /**
     * Not locked like add and remove; pos must be a current index, such as one from addNewMessage,
     * or get throws.
     */
    public void updateMessageProgressing(int pos, String progressing) {
        listMsg.get(pos).setProgressing(progressing);
        MsgDAO.updateMsgProgressing(context, listMsg.get(pos).getMsgid(), progressing);
        notifyDataSetChanged();
    }
    
    public void updateMessageStatus(int pos, String status) {
        listMsg.get(pos).setStatus(status);
        MsgDAO.updateMsgStatus(context, listMsg.get(pos).getMsgid(), status);
        notifyDataSetChanged();
    }

    static class Message {
        ImageView pic;
        TextView msg;
        TextView date;
        ImageView sentResult;
        ProgressBar progress;
        LinearLayout dateStamp;
    }

    
}
