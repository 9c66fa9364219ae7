/*
 * Pull-to-refresh chat list that pages older messages of one chatroom from the database into a
 * ChatListAdapter. init must be called first, since it creates the adapter every other method
 * delegates to, and it triggers the first load. Each pull starts a background thread that reads
 * ten rows from the adapter's current offset and posts them to mHandler, which prepends them and
 * ends the refresh.
 */
package com.sollavo.crazyad.im.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.Toast;

import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.im.dao.MsgDAO;
import com.sollavo.crazyad.im.model.Msg;
import com.sollavo.crazyad.im.util.AudioUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sollavo.crazyad.utils.DialogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatListView extends PullToRefreshListView {
    private List<Msg> msgList = new ArrayList<Msg>();
    private ChatListAdapter mAdapter;
    private String chatroom;
    /**
     * Set while a page query is in flight; only the thread that wins compareAndSet runs the query
     * and handleMessage clears it, so overlapping pulls run one query.
     */
    private final AtomicBoolean isRequesting = new AtomicBoolean();
    private Context mContext;
    /**
     * Created without a looper argument, so messages run on the thread that built the view, where
     * the adapter is updated.
     */
    Handler mHandler = new Handler(){
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            List<Msg> result = (List<Msg>) msg.obj;
            
            if (result != null && result.size() > 0) {
                // Switching from always-scroll to normal transcript mode keeps the list from
                // jumping to the bottom when older rows are prepended.
                getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                msgList.addAll(result);
                mAdapter.addMessagesFromDb(result);
            }
            else
            {
                // An empty page shows the no-more toast only when something is already listed, so
                // an empty chat shows nothing.
                if(mAdapter.getCount() > 0)
                {
                    DialogFactory.showToast(mContext, "没有更多了", Toast.LENGTH_SHORT).show();
                }
            }

            onRefreshComplete();
            isRequesting.set(false);
        }
    };
    
    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mContext = context;
        setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                requestData();
            }

        });
        getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        
        ILoadingLayout loadingLayout = getLoadingLayoutProxy();
        loadingLayout.setPullLabel("下拉加载更多聊天记录");
        loadingLayout.setReleaseLabel("放开加载");
    }
    
    /**
     * The offset read and the query run off the UI thread; a pull arriving while a query runs
     * drops out without posting anything.
     */
    private void requestData() {
        Runnable requestRun = new Runnable() { 
            @Override
            public void run() {
                //prevent request repeatly
                if(isRequesting.compareAndSet(false, true))
                {
                    Message msg = new Message();
                    List<Msg> recentMsg = MsgDAO.getMsgListWithfilterNum(mContext,chatroom,
                            mAdapter.getMsgFilterIndexInDb(),10);
                    msg.obj = recentMsg;
                    mHandler.sendMessage(msg);
                }
            }
        };
        new Thread(requestRun).start();
    }
    public int addNewMessage(Msg m)
    {
        return mAdapter.addNewMessage(m);
    }
    public void init(String chatroom,ImageFetcher imageFether,AudioUtils mAudioUtils) {
        this.chatroom = chatroom;
        mAdapter = new ChatListAdapter(mContext,imageFether,mAudioUtils);
        
        this.setAdapter(mAdapter);
        
        // msgList is filled only by handleMessage, so a second init re-feeds the pages already
        // loaded into the new adapter instead of querying.
        if (msgList == null || msgList.size() == 0) {
            requestData();
        } else {
            mAdapter.addMessagesFromDb(msgList);
        }   
    }
    public void removeMsg(Msg m) {
        mAdapter.removeMsg(m);
    }
    
    public void setOnMsgLongClickedListener(ChatListAdapter.OnMsgLongClickedListener l) {
        mAdapter.setOnMsgLongClickedListener(l);
    }   
    
    public void setTranscriptMode(int mode) {
        getRefreshableView().setTranscriptMode(mode);
    }
    
    public void updateMessageProgressing(int pos, String progressing) {
        mAdapter.updateMessageProgressing(pos, progressing);
    }
    
    public void updateMessageStatus(int pos, String status) {
        mAdapter.updateMessageStatus(pos, status);
    }
}
