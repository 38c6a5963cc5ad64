/*
 * Base activity for screens that use Dropbox, keeping a linked flag and the OAuth2 access token in
 * the private "PebSleeSettings" preferences. linkToDropbox sets the flag and starts the Dropbox
 * sign-in. On a later onResume, fetchAccessToken takes the token from preferences, or else from
 * Auth, stores it and sets up the clients. Subclasses supply loadSharedData, which runs whenever
 * the client reports changed data.
 */
package com.teldabex.pebsleecompanion.activities.material;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBarActivity;

import com.dropbox.core.android.Auth;
import com.teldabex.pebsleecompanion.R;
import com.teldabex.pebsleecompanion.dropbox.DropboxClientFactory;
import com.teldabex.pebsleecompanion.dropbox.DropboxPinsleepClient;

/**
 * Helper class, which handles unified DropboxAPI linking and authentication process
 */

public abstract class DropboxActivity extends ActionBarActivity {
    @Override
    protected void onResume() {
        super.onResume();
        // Resume does nothing while the flag is false; linkToDropbox sets it before sign-in, so
        // the flow is picked up when the activity resumes.
        if(isLinkedToDropbox())
            fetchAccessToken();
    }

    protected void fetchAccessToken() {
        SharedPreferences prefs = getSharedPreferences("PebSleeSettings", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        // With no stored token, Auth gives the result of a just-finished sign-in or null, in which
        // case nothing is loaded.
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                initAndLoadData(accessToken);
            }
        } else {
            initAndLoadData(accessToken);
        }
    }

    /**
     * Clears both the flag and the token, so later resumes skip fetching.
     */
    protected void unlinkFromDropbox(){
        SharedPreferences prefs = getSharedPreferences("PebSleeSettings", MODE_PRIVATE);
        prefs.edit().putBoolean("linkedToDropbox", false).apply();
        prefs.edit().remove("access-token").apply();
    }

    protected void linkToDropbox(Context context){
        SharedPreferences prefs = getSharedPreferences("PebSleeSettings", MODE_PRIVATE);
        prefs.edit().putBoolean("linkedToDropbox", true).apply();
        Auth.startOAuth2Authentication(context, getString(R.string.app_key));
    }

    /**
     * Sets the flag again so a stored token alone marks the app linked; the listener sends client
     * change notices to the subclass's loadSharedData.
     */
    private void initAndLoadData(String accessToken) {
        SharedPreferences prefs = getSharedPreferences("PebSleeSettings", MODE_PRIVATE);
        prefs.edit().putBoolean("linkedToDropbox", true).apply();

        DropboxClientFactory.init(accessToken);
        DropboxPinsleepClient.init(getApplicationContext(), DropboxClientFactory.getClient(), new DropboxPinsleepClient.ChangeListener() {
            @Override
            public void onDataChanged() {
                loadSharedData();
            }
        });
    }

    public abstract void loadSharedData();

    /**
     * Checks only for a stored token, not the linked flag.
     */
    public boolean hasToken() {
        SharedPreferences prefs = getSharedPreferences("PebSleeSettings", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);

        return accessToken!=null;
    }

    public boolean isLinkedToDropbox(){
        SharedPreferences prefs = getSharedPreferences("PebSleeSettings", MODE_PRIVATE);
        return prefs.getBoolean("linkedToDropbox", false);
    }
}
