/*
 * Keeps one shared XMPP connection to Config.IM_HOST, opening it lazily and reopening it whenever
 * getConnection finds it missing or disconnected. A failed connect leaves the field null, so
 * getConnection can return null and callers must check.
 */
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
            // TLS is required, SASL authentication is on, and no presence is sent on login.
            ConnectionConfiguration conf = new ConnectionConfiguration(Config.IM_HOST, 5222);
            conf.setSendPresence(false);
            conf.setSASLAuthenticationEnabled(true);
            conf.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            // the server's certificate is checked against this process's trust store where one is given
            conf.setTruststorePath(System.getProperty("javax.net.ssl.trustStore", conf.getTruststorePath()));
            con = new XMPPConnection(conf);
            con.connect();

        } catch (XMPPException e) {
            e.printStackTrace();
            con = null;
        }

    }
}
