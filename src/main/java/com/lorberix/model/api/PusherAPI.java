/*
 * Keeps one process-wide Pusher client that subscribes a private send channel and a private
 * receive channel, named by prefixing the given names with "private-". setup creates and connects
 * the client on first use (later calls only connect again), stores the callbacks and raw names,
 * then calls setupChannel. unsubscribeAll unbinds, unsubscribes and disconnects, and reset
 * reconnects with the stored names. Incoming "client-new-message" events on the receive channel
 * reach ReceiveCallback through an inner listener, and send triggers that same event on the send
 * channel. SetupCallback.onComplete fires when the send channel reports its subscription, or at
 * once when that channel was already subscribed.
 */
package com.lorberix.model.api;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;
import com.lorberix.Assert;
import com.lorberix.Config;
import com.lorberix.LOG;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class PusherAPI implements ConnectionEventListener, PrivateChannelEventListener {
    // Singleton
    private static PusherAPI sPusherAPI = null;
    private static int MAX_RETRIES = 10;
    private final static ScheduledExecutorService connectionAttemptsWorker = Executors.newSingleThreadScheduledExecutor();
    private Pusher pusher = null;
   
    private ConnectionState targetState = ConnectionState.DISCONNECTED;
    private int failedConnectionAttempts = 0;   
 
    private static String TAG = "PusherAPI";
    private static String SEND_CHANNEL = "stage_change";
    private static String RECEIVE_CHANNEL = "client-new-message";

    /**
     * Channel objects and their full "private-" names; a non-null name marks a subscription that
     * unsubscribeAll must undo.
     */
    PrivateChannel mSendchannel = null;
    PrivateChannel mReceivechannel = null;
    String mSendchannelName = null;
    String mReceivechannelName = null;

    private ReceiveCallback mReceiveCallback = null;
    private SetupCallback mReturnCallback = null;
    /**
     * Held so unsubscribeAll can unbind the exact listener instance that setupChannel bound.
     */
    PrivateChannelEventListener mReceivebind = null;
    
    /**
     * Raw names without the prefix from the last setup, reused by reset.
     */
    private String mstrSendChannel = null;
	private String mstrReceiveChannel = null;
	private boolean mfGo = false;

    public void checkState() {
    	// Needs setup to have created the client first; it only logs the state.
    	ConnectionState currentState = pusher.getConnection().getState();
        LOG.d(TAG, "State = " + currentState);
    }
    
    public void print() {
        if (mSendchannel != null) {
        	LOG.d(TAG, "Send:" + mSendchannel.getName() + "," + mSendchannel.toString() + "," + mSendchannel.hashCode());
        }
        if (mReceivechannel != null) {
        	LOG.d(TAG, "Receive:" + mReceivechannel.getName() + "," + mReceivechannel.toString() + "," + mReceivechannel.hashCode());
        }
        if (mReceivebind != null) {
            LOG.d(TAG, "Receive:" + mReceivebind.toString() + "," + mReceivebind.hashCode());
        }
    }


    /**
     * Each channel is handled only if its name is set. The fields are cleared even when
     * unsubscribe throws, so the null assertions in a following setupChannel hold.
     */
    public void unsubscribeAll() {
    	LOG.d(TAG, "PusherAPI: UnsubscribeAll()");
    	
    	if (mSendchannelName != null) {
            if (mSendchannel != null) {
                // Unbinds the same literal event name and listener that setupChannel bound on the
                // send channel.
                mSendchannel.unbind("SEND_CHANNEL", this);
            }
    		try {
                LOG.d(TAG, "Trying to unsubscribe (send):" + mSendchannelName);
    			pusher.unsubscribe(mSendchannelName);
                LOG.d(TAG, "successfully unsubscribe " + mSendchannelName);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			
    			LOG.e(TAG, "failed to unsubscribe from send channel: " + mSendchannelName);
    		}
    		
    		mSendchannel = null;
    		mSendchannelName = null;
    	}
    	
    	if (mReceivechannelName != null) {
            if (mReceivechannel != null) {
                mReceivechannel.unbind(RECEIVE_CHANNEL, mReceivebind);
            }
    		try {
                LOG.d(TAG, "Trying to unsubscribe (receive):" + mReceivechannelName);
    			pusher.unsubscribe(mReceivechannelName);
                LOG.d(TAG, "successfully unsubscribe " + mReceivechannelName);
    		} catch (Exception ex) {
        		ex.printStackTrace();
        		LOG.d(TAG, "failed to unsubscribe from push");
    			LOG.e(TAG, "failed to unsubscribe from receive channel: " + mReceivechannelName);
    		}
    		
    		mReceivechannel = null;
    		mReceivechannelName = null;
    	}
        // The client object itself is kept, so a later setup only calls connect() on it.
        targetState = ConnectionState.DISCONNECTED;
        if (pusher != null)
            pusher.disconnect();
    }
    
    public void receiveMsg(String event, String msg) {
    	Assert.isTrue(TAG, mReceiveCallback != null);
        // A message arriving before any setup stored a callback is dropped here.
        if (mReceiveCallback != null) {
        	LOG.d(TAG, "PusherAPI:ReceiveMsg() - Calling onRecieve callback, event = " + event + " msg = " + msg);
            mReceiveCallback.onReceive(msg);
        }
    }

    public static PusherAPI get() {
        if (sPusherAPI == null) {
            sPusherAPI = new PusherAPI();
        }
        return sPusherAPI;
    }
    
    public void reset() {
    	// Reuses the names from the last setup(). The previous channels must already be
    	// unsubscribed; unsubscribeAll also disconnected, so the client connects again as in setup().
    	targetState = ConnectionState.CONNECTED;
    	pusher.connect();
    	setupChannel(mstrSendChannel, mstrReceiveChannel);
    }

    public void setup(String sendChannel, String receiveChannel, ReceiveCallback callback, SetupCallback returnCallback) {
        LOG.d(TAG, "PUSHER setup");
    // Only the first call builds the client, with an HTTP authorizer that private channels need
    // for subscription.
    if ( pusher == null )
    {
    HttpAuthorizer authorizer = new HttpAuthorizer(Config.local("https://api.example/auth"));
    PusherOptions options = new PusherOptions().setAuthorizer(authorizer);
    if (Config.server() != null) {
        // The live chat stand-in listens on the port after the server setting's.
        String[] server = Config.server().split(":");
        // For a server setting such as "devhost:8080", this gives host "devhost", WebSocket port
        // 8081 and an unencrypted connection.
        options.setHost(server[0]).setWsPort(Integer.parseInt(server[1]) + 1).setEncrypted(false);
    }

        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
        // This object is registered for every connection state change, which
        // onConnectionStateChange and onError log.
        pusher.connect(this, ConnectionState.ALL);
    } else
    {
        pusher.connect();
    }

        targetState = ConnectionState.CONNECTED;

        // The callbacks must be stored before setupChannel, since its catch branch calls
        // mReturnCallback directly.
        mReceiveCallback = callback;
        mReturnCallback = returnCallback;
    	mstrSendChannel = sendChannel;
    	mstrReceiveChannel = receiveChannel;
        setupChannel(mstrSendChannel, mstrReceiveChannel);
    }

    public void setupChannel(String sendChannel, String receiveChannel) {
    	
    	// The previous session's channels must have been cleared by unsubscribeAll before setup or
    	// reset runs again.
    	Assert.isNull(TAG, mSendchannel, "send channel not cleaned up, calling setup without subscribing from last session.");
    	Assert.isNull(TAG, mReceivechannel, "receive channel not cleaned up");
    	
        LOG.d(TAG, "subscribing to send channel: " + sendChannel);
        // For example, "abc" becomes "private-abc".
        mSendchannelName = new String("private-"+sendChannel);
		try {
			// This object is the send channel's listener, so its onSubscriptionSucceeded below
			// triggers onComplete.
			mSendchannel = pusher.subscribePrivate(mSendchannelName, this);
		} catch (IllegalArgumentException ex) {
			LOG.w(TAG, "Exception", ex);
			
		    LOG.d(TAG, "Calling onComplete()");
		    // Pusher refuses a channel that is still subscribed; that subscription is used and,
		    // as it succeeded before, completion is signalled here.
		    mSendchannel = pusher.getPrivateChannel(mSendchannelName);
		    mReturnCallback.onComplete();
		}
		
        LOG.d(TAG, "subscribing to receive channel: " + receiveChannel);
        mReceivechannelName = new String("private-"+receiveChannel);
		try {
			// Subscribed without a listener; event handling is attached by the bind call after the
			// inner listener is built.
			mReceivechannel = pusher.subscribePrivate(mReceivechannelName);
		} catch (IllegalArgumentException ex) {
			LOG.w(TAG, "Exception", ex);
			mReceivechannel = pusher.getPrivateChannel(mReceivechannelName);
		}

        final PusherAPI api = this;
        // Forwards each received event to receiveMsg. This listener never calls onComplete, so
        // completion is signalled only through the send channel.
        mReceivebind = new PrivateChannelEventListener() {
            @Override
            public void onEvent(String channel, String event, String data) {
                LOG.d(TAG, "Received binding event with data: " + data);
                api.receiveMsg(event, data);
            }

            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                LOG.w(TAG, "Authentication failure to Pusher", e);
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
                LOG.d(TAG, "Subscription succeeded to Pusher for receive");
            }
        };

		// RECEIVE_CHANNEL holds the event name "client-new-message", the same event send triggers.
		mReceivechannel.bind(RECEIVE_CHANNEL, mReceivebind);
        mSendchannel.bind("SEND_CHANNEL", this);

		LOG.d(TAG, "PusherAPI:Setup() - Successfully setup channel between " + sendChannel + " and " + receiveChannel);
        LOG.d(TAG, "Send:" + mSendchannel.getName() + "," + mSendchannel.toString() + "," + mSendchannel.hashCode());
        LOG.d(TAG, "Receive:" + mReceivechannel.getName() + "," + mReceivechannel.toString() + "," + mReceivechannel.hashCode());
        LOG.d(TAG, "Receive:" + mReceivebind.toString() + "," + mReceivebind.hashCode());
    }

    public void send(String msg) {
        // The message goes out as {"text": msg}.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("text", msg);
        } catch (JSONException e) {
        	LOG.e(TAG, "Failed to set text: " + msg, e);
        }
        LOG.d(TAG, "PusherAPI:Send() - message sent=" + jobj.toString());
        // Requires a set-up send channel. Pusher only allows events named with the "client-"
        // prefix to be triggered from a client, and only on private or presence channels.
        mSendchannel.trigger("client-new-message", jobj.toString());
    }

    /**
     * Connection state listener methods
     */
    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        String msg = String.format("PusherAPI: onConnectionStateChange - Connection state changed from [%s] to [%s]",
                        change.getPreviousState(), change.getCurrentState());
    	LOG.d(TAG, msg);
    }

    @Override
    public void onError(String message, String code, Exception e) {
    	String msg = String.format("Connection error: [%s] [%s]", message, code);
        LOG.w(TAG, msg, e);
    }
    
    /**
     * Channel event listener methods
     */
    @Override
    public void onEvent(String channelName, String eventName, String data) {
    	String msg = String.format("Event received: [%s] [%s] [%s]", channelName, eventName, data);
        LOG.d(TAG, msg);
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
    	String msg = String.format("Subscription succeeded for [%s]", channelName);
        LOG.d(TAG, msg);
        LOG.d(TAG, "NOTIFYING caller");
        if (mReturnCallback != null) {
    	    mReturnCallback.onComplete();
        }
    }

    @Override
    public void onAuthenticationFailure(String message, Exception e) {
        LOG.d(TAG, String.format("Authentication failure due to [%s], exception was [%s]", message, e));
    }
    
    /**
     * Receives the raw event data string, unparsed.
     */
    public interface ReceiveCallback {
        public void onReceive(String message);
    }
    
    /**
     * Called once the send channel subscription is in place.
     */
    public interface SetupCallback {
        public void onComplete();
    }
}
