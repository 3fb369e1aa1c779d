package app.cast.ui;

import android.os.Handler;
import android.os.Message;

import com.pelnovio.free.fragment.AppPreferencesFragment;

/**
 * Adapts AppPreferencesFragment.PreferencesHandler to Handler.Callback by passing each message to
 * handlePreferenceMessage.
 */
public final class PreferenceMessageHandler implements Handler.Callback {
    public final AppPreferencesFragment.PreferencesHandler listener;

    public PreferenceMessageHandler(AppPreferencesFragment.PreferencesHandler preferencechangedlistener) {
        listener = preferencechangedlistener;
    }

    @Override
    public final boolean handleMessage(Message message) {
        listener.handlePreferenceMessage(message);
        // Returning false tells the Handler that the message is not fully handled, so the
        // Handler's own handleMessage runs as well.
        return false;
    }
}
