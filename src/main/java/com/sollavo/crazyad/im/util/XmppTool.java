package com.sollavo.crazyad.im.util;

import com.sollavo.crazyad.Config;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class XmppTool {
    private static XMPPConnection con = null;

    public static void closeConnection() {
        if (con != null) {
            con.disconnect();
            con = null;
        }
    }

    public static XMPPConnection getConnection() {
        if (con == null || !con.isConnected()) {
            openConnection();
        }
        return con;
    }

    public static String getOpenFireUserId(String userId) {
        return userId.replaceAll("@", "_") + "@crazyad";
    }

    private static void openConnection() {
        try {
            ConnectionConfiguration conf = new ConnectionConfiguration(Config.IM_HOST, 5222);
            conf.setSendPresence(false);
            conf.setSASLAuthenticationEnabled(false);
            conf.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            con = new XMPPConnection(conf);
            con.connect();

        } catch (XMPPException e) {
            e.printStackTrace();
            con = null;
        }

    }
}
