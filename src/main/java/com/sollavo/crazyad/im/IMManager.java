/*
 * Keeps one XMPP session for the logged-in member. A background thread logs in; if that fails, it
 * registers the account and tries once more, then drains offline messages and attaches a chat
 * listener for live ones. Every incoming message, offline or live, is offered to the registered
 * listeners in order, and if none claims it, it is stored as unread through MsgDAO. Outgoing
 * messages are sent on their own thread, with one re-login and retry on failure, and the outcome
 * goes to a callback. The instance is held statically, and reset() drops it and closes the shared
 * connection and database so the next member starts fresh.
 */
package com.sollavo.crazyad.im;

import android.content.Context;
import android.util.Log;

import com.sollavo.crazyad.im.dao.BaseDAO;
import com.sollavo.crazyad.im.dao.MsgDAO;
import com.sollavo.crazyad.im.model.Msg;
import com.sollavo.crazyad.im.util.MsgUtils;
import com.sollavo.crazyad.im.util.TimeUtils;
import com.sollavo.crazyad.im.util.XmppTool;
import com.sollavo.crazyad.model.PersonalInfoModel;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.packet.DelayInfo;

public class IMManager
{
    /**
     * Callback for sendMessage. It runs on the sending thread, not the caller's, and gets back the
     * caller's index and message unchanged.
     */
    public interface OnMessageSentListener
    {
        public void onMessageSent(boolean isSuccess, int id, Message msg);
    }

    /**
     * Returning true from either method claims the message: later listeners are not offered it and
     * it is not written to the database.
     */
    public interface OnMessageReceivedListener
    {
        public boolean offlineMessageReceived(Msg msg);

        public boolean onlineMessageReceived(Msg msg);
    }

    /**
     * These credentials are reused by every login and registration attempt, including the re-login
     * in sendMessage. getInstance passes the member id as both.
     */
    private String account;

    private String pwd;

    private Context mContext;

    /**
     * Attached to the chat manager by initMessageReceiver. Every chat the manager creates,
     * including those opened by sendMsg, gets a listener that turns each Smack message into a Msg.
     */
    private ChatManagerListener chartListener = new ChatManagerListener() {
        @Override
        public void chatCreated(Chat chat, boolean arg1)
        {
            chat.addMessageListener(new MessageListener() {
                @Override
                public void processMessage(Chat arg0, Message msg)
                {
                    Log.e("!!!!!!","--type--"+msg.getProperty("content_type"));
                    Log.e("!!!!!!", "--tags-to--" + msg.getTo());
                    Log.e("!!!!!!", "--tags-from--" + msg.getFrom());
                    Log.e("!!!!!!", "--tags-subject--" + msg.getSubject());
                    Log.e("!!!!!!", "--tags-message--" + msg.getBody());
                    
                    // The subject becomes the chat room id. The message gets direction "IN", the
                    // current time, status "unread", and content type and length taken from
                    // message properties cast to String. The last field starts as "false".
                    Msg msgDb = new Msg(MsgUtils.genMsgId(),
                            msg.getSubject(), "IN", msg.getBody(),
                            TimeUtils.getCurTimeString(), "unread",(String)msg.getProperty("content_type"),(String)msg.getProperty("content_length"),"false");
                    
                    
                    
                    // The message is stored only when no listener claims it.
                    if(!processOnlineMessageReceived(msgDb))
                    MsgDAO.insertMsg(mContext, msgDb);
                }
            });
        }
    };

    // 0 = 已登录, 1 = 未登录, 2 = 登录线程运行中
    private volatile int initResult = 1;

    /**
     * A CopyOnWriteArrayList, so listeners can be added or removed while a receiving thread
     * iterates over them.
     */
    private List<OnMessageReceivedListener> mOnMessageReceivedListener;

    private static IMManager sIMManager;

    /**
     * Construction starts the background login at once, so the instance is returned before it is
     * logged in.
     */
    private IMManager(Context context, String account, String pwd)
    {
        this.mContext = context;
        this.account = account;
        this.pwd = pwd;
        this.mOnMessageReceivedListener=new CopyOnWriteArrayList<IMManager.OnMessageReceivedListener>();
        init();
    }

    /**
     * Expects an instance to exist, since it is dereferenced first. Afterwards getInstance builds
     * a new one from the current PersonalInfoModel member.
     */
    public static void reset()
    {
        sIMManager.mOnMessageReceivedListener.clear();
        sIMManager = null;
        // the next member logs in on a new connection and opens his own database
        XmppTool.closeConnection();
        if (BaseDAO.dao != null)
            BaseDAO.dao.close();
    }

    /**
     * Always builds a new instance and starts its login, replacing any existing instance without
     * clearing that one's listeners or connection.
     */
    public static IMManager Initialization(Context context, String account,
            String pwd)
    {
        sIMManager = new IMManager(context, account, pwd);
        Log.e("!!!!!","Initialization IM, account="+account);
        return sIMManager;
    }
    
    /**
     * Creates the instance lazily, with the member id as both account and password. When the last
     * attempt ended in state 1 (failed), a new attempt starts. The call returns without waiting,
     * so the session may still be logging in.
     */
    public static IMManager getInstance(Context context)
    {
        if (sIMManager == null)
        {
            final String account = PersonalInfoModel.sPerson.getId();
            sIMManager = IMManager.Initialization(context, account, account);
        }
        if (sIMManager.initResult == 1)
        {
            sIMManager.init();
        }
        return sIMManager;
    }

    /**
     * Fetches the messages the server stored while the member was away and pushes each through the
     * listeners or into the database. Deletion on the server happens only after the whole loop
     * finishes.
     */
    private void getOfflineMessages()
    {
        Log.e("!!!!!!"+  toString(),"getOfflineMessages");

        OfflineMessageManager offlineMessageManager = new OfflineMessageManager(
                XmppTool.getConnection());
        try
        {
            Iterator<Message> it = offlineMessageManager.getMessages();
            Log.e("!!!!!!"+  toString(), "离线消息数量: " + offlineMessageManager.getMessageCount());
            while (it.hasNext())
            {
                Message message = it.next();
                Log.e("!!!!!!"+  toString(), "收到离线消息, Received from 【"
                        + message.getFrom() + "】 message: " + message.getBody());

                // Prefers the urn:xmpp:delay stamp. With a stamp, timeStr is its epoch
                // milliseconds as a decimal string; without one, the current time string is used.
                DelayInfo timestamp = (DelayInfo) message.getExtension("delay",
                        "urn:xmpp:delay");
                if (timestamp == null)
                {
                    // 兼容旧的 jabber:x:delay 扩展
                    timestamp = (DelayInfo) message.getExtension("x",
                            "jabber:x:delay");
                }

                String timeStr = timestamp != null ? Long
                        .toString(timestamp.getStamp().getTime())
                        : TimeUtils.getCurTimeString();

                 Msg msg = new Msg(MsgUtils.genMsgId(),
                         message.getSubject(), "IN", message.getBody(), timeStr,
                         "unread",(String)message.getProperty("content_type"),(String)message.getProperty("content_length"),"false");
                 if(!processOfflineMessageReceived(msg))
                 MsgDAO.insertMsg(mContext, msg);
            }
            // Any exception before this line skips the deletion, so the messages stay on the
            // server and come again at the next login.
            offlineMessageManager.deleteMessages();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 初始化文件夹
     */
    private void initDirs()
    {
        // Makes sure the send-file and audio folders exist before login. mkdirs creates any
        // missing parent folders.
        File f = new File("/sdcard/sollavo/crazyad/send_files");
        if (!f.exists() || f.isFile())
        {
            f.mkdirs();
        }
        f = new File("/sdcard/sollavo/crazyad/audios");
        if (!f.exists() || f.isFile())
        {
            f.mkdirs();
        }
        // Creates an empty file in the app folder; an IOException is only logged.
        f = new File("/sdcard/sollavo/crazyad/.nonmedia");
        if (!f.exists() || !f.isFile())
        {
            try
            {
                f.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts one background attempt unless the instance is already logged in (0). Setting state 2
     * first keeps getInstance, which only restarts at 1, from starting a second attempt. Flow: log
     * in; on failure register, and if the account was created (1) or already exists (2), log in
     * again; every other outcome leaves state 1 so the next getInstance retries.
     */
    private void init()
    {
        if (initResult != 0)
        {
            initResult = 2;
            new Thread(new Runnable() {
                public void run()
                {
                    initDirs();
                    if (login(account, pwd))
                    {
                        initResult = 0;
                    }
                    else
                    {
                        // Stays -1 when register throws, and is then treated like any other failed
                        // registration.
                        int ret = -1;
                        try
                        {
                            ret = register(account, pwd);
                        }
                        catch (Exception e)
                        {

                        }

                        // The retry runs on a new connection, because a failed login closes the
                        // old one.
                        if (ret == 1 || ret == 2)
                        {
                            if (login(account, pwd))
                            {
                                initResult = 0;
                            }
                            else
                            {
                                initResult = 1;
                            }
                        }
                        else
                        {
                            initResult = 1;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Adds the listener only while the chat manager has none. Repeated logins on the same
     * connection therefore do not deliver each message twice. The check counts any listener, not
     * only this one.
     */
    private void initMessageReceiver()
    {
        ChatManager chatmanager = XmppTool.getConnection().getChatManager();
        if (chatmanager.getChatListeners().size() <= 0)
        {
            chatmanager.addChatListener(chartListener);
        }
    }
    
    /**
     * Offers the message to listeners in registration order, skipping nulls; the first that
     * returns true ends the loop. With no listeners it returns false, so the caller stores the
     * message.
     */
    private boolean processOfflineMessageReceived(Msg msg)
    {
        // 离线消息群发，如果有一个处理就不在发其他监听器
        for (OnMessageReceivedListener offlineMessageReceivedListener : mOnMessageReceivedListener)
        {
            if (offlineMessageReceivedListener != null)
            {
                if (offlineMessageReceivedListener.offlineMessageReceived(msg))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean processOnlineMessageReceived(Msg msg)
    {
        // 在线消息群发，如果有一个处理就不在发其他监听器
        for (OnMessageReceivedListener onlineMessageReceivedListener : mOnMessageReceivedListener)
        {
            if (onlineMessageReceivedListener != null)
            {
                if (onlineMessageReceivedListener.onlineMessageReceived(msg))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Opens a fresh chat to the recipient for every message. Any exception, including one from a
     * missing connection, is logged and turned into false.
     */
    private boolean sendMsg(Message message)
    {
        try
        {
            ChatManager chartmanager = XmppTool.getConnection()
                    .getChatManager();
            Chat chart = chartmanager.createChat(message.getTo(), null);
            chart.sendMessage(message);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
        }
        return false;
    }

    /**
     * Polls XmppTool for a connected connection up to three times, sleeping one second each time,
     * so it waits about three seconds at most. Even a connection that is already up costs one
     * sleep. It then proceeds whether or not it is connected.
     */
    public boolean login(String name, String password)
    {
        try
        {
            Log.e("!!!!!","try to login");
            
            int i = 0;
            XMPPConnection connection;
            do
            {
                connection = XmppTool.getConnection();
                
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                i++;
                if (i>=3)
                {
                    break;
                }
            }
            while (connection==null||!connection.isConnected());

            // Only the first login on a connection authenticates, drains offline messages and
            // attaches the chat listener. Later calls just resend presence.
            if (!XmppTool.getConnection().isAuthenticated())
            {
                // If not, log in to the server.
                XmppTool.getConnection().login(name, password);
                Log.e("!!!!!","Logged in as "+ XmppTool.getConnection().getUser());

                    // Offline messages are drained before the live listener is attached, so stored
                    // messages go through the offline path.
                    getOfflineMessages();
                    initMessageReceiver();
            }
            // Presence "available" is sent on every successful call, including when the connection
            // was already authenticated.
            Presence presence = new Presence(Presence.Type.available);
            XmppTool.getConnection().sendPacket(presence);
            
        }
        catch (Exception e1)
        {
            // a connection keeps a failed SASL login: the next login (after registering) goes on a new one
            XmppTool.closeConnection();
            return false;
        }
        return true;
    }

    // 注册新用户
    public int register(String userName, String password)
    {
        // Sends an in-band registration request and waits up to Smack's reply timeout. It returns
        // 0 with no connection or no reply, 1 when the server created the account, 2 when the
        // error text is "conflict(409)" (the account already exists), and 3 for any other error.
        if (XmppTool.getConnection() == null)
            return 0;
        Registration reg = new Registration();
        reg.setType(IQ.Type.SET);
        reg.setTo(XmppTool.getConnection().getServiceName());
        java.util.Map<String, String> attributes = new java.util.HashMap<String, String>();
        attributes.put("username", userName);
        attributes.put("password", password);
        attributes.put("android", "geolo_createUser_android");
        reg.setAttributes(attributes);
        // The collector matches the reply by packet id and IQ type. It is created before sending
        // so the reply cannot arrive unobserved.
        AndFilter filter = new AndFilter(new PacketIDFilter(
                reg.getPacketID()), new PacketTypeFilter(IQ.class));
        PacketCollector collector = XmppTool.getConnection().createPacketCollector(
                filter);
        XmppTool.getConnection().sendPacket(reg);
        IQ result = (IQ) collector.nextResult(SmackConfiguration
                .getPacketReplyTimeout());
        // Cancelled after the reply or the timeout, so the collector stops gathering packets.
        collector.cancel();
        if (result == null)
        {
            Log.e("!!!!!!", "No response from server.");
            return 0;
        }
        else if (result.getType() == IQ.Type.RESULT)
        {
            return 1;
        }
        else
        {
            // The error is compared by its string form, ignoring case.
            if (result.getError().toString().equalsIgnoreCase("conflict(409)"))
            {
                Log.e("!!!!", "IQ.Type.ERROR: "
                        + result.getError().toString());
                return 2;
            }
            else
            {
                Log.e("!!!!", "IQ.Type.ERROR: "
                        + result.getError().toString());
                return 3;
            }
        }
    }
    
    /**
     * 注册监听器
     * @param listener
     */
    public void registerMessageListener(OnMessageReceivedListener listener)
    {
        // A null listener is ignored. The contains check means a listener is offered each message
        // once even if registered twice.
        if(listener!=null)
        {
            // 避免重复注册
            if(!this.mOnMessageReceivedListener.contains(listener))
            this.mOnMessageReceivedListener.add(listener);
        }
    }

    
    /**
     * 取消注册消息监听器
     * @param listener
     */
    public void unregisterMessageListener(OnMessageReceivedListener listener)
    {
         // Removing a listener that was never registered does nothing.
         this.mOnMessageReceivedListener.remove(listener);
    }

    /**
     * Runs on a new thread. If the first send fails, it logs in again with the stored credentials
     * and sends once more. The listener, if any, gets only the final result.
     */
    public void sendMessage(final int msgIndex, final Message message,
            final OnMessageSentListener lisener)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                boolean isSuccess = sendMsg(message);
                if (!isSuccess)
                {
                    login(account, pwd);
                    isSuccess = sendMsg(message);
                }
                if (lisener != null)
                {
                    lisener.onMessageSent(isSuccess, msgIndex, message);
                }
            }
        }).start();
    }

}
