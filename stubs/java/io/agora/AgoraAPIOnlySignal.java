// Stand-in for Agora's signalling client (io.agora.AgoraAPIOnlySignal) and its callback type, written
// from the project's callers (app/AgoraEngine, app/SignalCallback). It is its own small signalling
// service in this process: the server's state changes inside each call, and the resulting events
// reach the callback later on one background thread, in order, never inside the call (an event that
// finds no callback set waits for callbackSet). Everything the app sends is recorded in `sent`.
// A second party (a doctor) is made with peer(account, uid); it can invite the logged-in account to
// a channel, end that call and send it instant messages, and queryUserStatus reports it online.
package io.agora;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AgoraAPIOnlySignal {

    /** The events of the signalling service. Each does nothing unless overridden. */
    public static class CallBack {
        public void onLoginSuccess(int uid) {
        }

        public void onLoginFailed(int ecode) {
        }

        public void onLogout(int ecode) {
        }

        /** `account` invites the logged-in account into `channelID`. */
        public void onInviteReceived(String channelID, String account, int uid, String extra) {
        }

        /** `account` ended the call it invited to. */
        public void onInviteEndByPeer(String channelID, String account, int uid, String extra) {
        }

        public void onMessageInstantReceive(String account, int uid, String msg) {
        }

        /** status is "1" when `name` is online, "0" when not. */
        public void onQueryUserStatusResult(String name, String status) {
        }
    }

    /** One call the app made: method name, the account it names, the channel, and the text sent. */
    public static class Sent {
        public final String method;
        public final String account;
        public final String channel;
        public final String text;

        Sent(String method, String account, String channel, String text) {
            this.method = method;
            this.account = account;
            this.channel = channel;
            this.text = text;
        }

        @Override
        public String toString() {
            return method + "(" + account + ", " + channel + ", " + text + ")";
        }
    }

    /** A second party on the service, such as a doctor. */
    public static class Peer {
        public final String account;
        public final int uid;
        /** Whether queryUserStatus reports this party online. */
        public volatile boolean online = true;

        Peer(String account, int uid) {
            this.account = account;
            this.uid = uid;
        }

        /** Invites the logged-in account into channelID; false when no account is logged in. */
        public boolean invite(final String channelID, final String extra) {
            return deliverToLoggedIn(new Event() {
                @Override
                public void run(CallBack cb) {
                    cb.onInviteReceived(channelID, account, uid, extra);
                }
            });
        }

        /** Ends the call this party invited the logged-in account to; false when none is logged in. */
        public boolean endCall(final String channelID, final String extra) {
            return deliverToLoggedIn(new Event() {
                @Override
                public void run(CallBack cb) {
                    cb.onInviteEndByPeer(channelID, account, uid, extra);
                }
            });
        }

        /** Sends an instant message to the logged-in account; false when none is logged in. */
        public boolean sendMessage(final String msg) {
            return deliverToLoggedIn(new Event() {
                @Override
                public void run(CallBack cb) {
                    cb.onMessageInstantReceive(account, uid, msg);
                }
            });
        }
    }

    private interface Event {
        void run(CallBack cb);
    }

    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "agora-signal-events");
            t.setDaemon(true);
            return t;
        }
    });

    /** Everything the app sent, oldest first (for tests). */
    public static final List<Sent> sent = Collections.synchronizedList(new ArrayList<Sent>());

    private static final Map<String, Peer> peers = new HashMap<>();

    private static AgoraAPIOnlySignal instance;

    private final Context context;
    private String appId;
    /** The logged-in account, null when none. */
    private String account;
    private volatile CallBack callback;
    private final List<Event> pending = new ArrayList<>();

    private AgoraAPIOnlySignal(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public static synchronized AgoraAPIOnlySignal getInstance(Context context, String appId) {
        if (instance == null) {
            instance = new AgoraAPIOnlySignal(context, appId);
        }
        instance.appId = appId;
        return instance;
    }

    /** The party with this account, made (online) on first use. */
    public static Peer peer(String account, int uid) {
        synchronized (peers) {
            Peer p = peers.get(account);
            if (p == null) {
                p = new Peer(account, uid);
                peers.put(account, p);
            }
            return p;
        }
    }

    /** Blocks until every event queued so far has been delivered (for tests). */
    public static void awaitCallbacks() throws Exception {
        EVENTS.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
    }

    private static boolean deliverToLoggedIn(Event event) {
        AgoraAPIOnlySignal client;
        synchronized (AgoraAPIOnlySignal.class) {
            client = instance;
        }
        if (client == null) {
            return false;
        }
        synchronized (client) {
            if (client.account == null) {
                return false;
            }
            client.post(event);
        }
        return true;
    }

    private static Peer onlinePeer(String account) {
        synchronized (peers) {
            Peer p = peers.get(account);
            return p != null && p.online ? p : null;
        }
    }

    private void post(final Event event) {
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                CallBack cb;
                synchronized (pending) {
                    cb = callback;
                    if (cb == null) {
                        pending.add(event);
                        return;
                    }
                }
                event.run(cb);
            }
        });
    }

    public void callbackSet(CallBack cb) {
        synchronized (pending) {
            callback = cb;
        }
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                List<Event> waiting;
                CallBack cb;
                synchronized (pending) {
                    cb = callback;
                    if (cb == null) {
                        return;
                    }
                    waiting = new ArrayList<>(pending);
                    pending.clear();
                }
                for (Event e : waiting) {
                    e.run(cb);
                }
            }
        });
    }

    /** Logs `account` in; it fails without an app id, account or token. */
    public synchronized void login2(String appId, final String account, String token, int uid, String deviceID,
                                    int retryTimeInS, int retryCount) {
        sent.add(new Sent("login2", account, null, null));
        if (appId == null || appId.isEmpty() || account == null || account.isEmpty() || token == null || token.isEmpty()) {
            post(new Event() {
                @Override
                public void run(CallBack cb) {
                    cb.onLoginFailed(1); // invalid login
                }
            });
            return;
        }
        this.account = account;
        final int loginUid = uid != 0 ? uid : (account.hashCode() & 0x7fffffff);
        post(new Event() {
            @Override
            public void run(CallBack cb) {
                cb.onLoginSuccess(loginUid);
            }
        });
    }

    public synchronized void logout() {
        sent.add(new Sent("logout", account, null, null));
        if (account == null) {
            return;
        }
        account = null;
        post(new Event() {
            @Override
            public void run(CallBack cb) {
                cb.onLogout(0); // logged out by the user
            }
        });
    }

    /** Recorded in `sent`; the app listens for no send result, so none is reported. */
    public synchronized void messageInstantSend(String account, int uid, String msg, String msgID) {
        sent.add(new Sent("messageInstantSend", account, null, msg));
    }

    public synchronized void channelInviteAccept(String channelID, String account, int uid) {
        sent.add(new Sent("channelInviteAccept", account, channelID, null));
    }

    public synchronized void channelInviteRefuse(String channelID, String account, int uid, String extra) {
        sent.add(new Sent("channelInviteRefuse", account, channelID, extra));
    }

    public synchronized void channelInviteEnd(String channelID, String account, int uid) {
        sent.add(new Sent("channelInviteEnd", account, channelID, null));
    }

    /** Answered through onQueryUserStatusResult when logged in. */
    public synchronized void queryUserStatus(final String account) {
        sent.add(new Sent("queryUserStatus", account, null, null));
        if (this.account == null) {
            return;
        }
        final String status = onlinePeer(account) != null ? "1" : "0";
        post(new Event() {
            @Override
            public void run(CallBack cb) {
                cb.onQueryUserStatusResult(account, status);
            }
        });
    }
}
