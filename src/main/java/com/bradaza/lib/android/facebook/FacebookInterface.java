/*
 * Connects native game code to the Facebook Android SDK through static methods and shared static
 * state. Calls coming from native code (login, share, like checks, friend and picture downloads)
 * are posted to the UI thread, where they drive LoginManager, ShareDialog or Graph API requests.
 * Their results come back through notifier methods that post to the GL thread and call the
 * matching native method. initialize must run before login or share results can be delivered,
 * because it creates the CallbackManager that onActivityResult forwards to and registers the login
 * and share callbacks. The access token, profile and friend table are cached in static fields;
 * reset clears them, and the callbacks and trackers fill them again.
 */
package com.bradaza.lib.android.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bradaza.tools.Misc;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.renroto.peanuts.MainActivity;

import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInterface
{
	/**
	 * Set only at the end of initialize and cleared by reset. initInterface reads it to tear down
	 * a previous setup before building a new one.
	 */
	static boolean initialized = false;
	static AccessTokenTracker accessTokenTracker;
	static ProfileTracker profileTracker;
	static CallbackManager callbackManager;
	static ShareDialog shareDialog;
	/**
	 * The cached token is read by isLoggedIn, hasPermission and getUserId and is passed to every
	 * Graph request. The login callback and the access token tracker refresh it.
	 */
	static AccessToken accessToken;
	static Profile profile;
	/**
	 * Maps friend ids to names and is filled page by page by requestFriendsInfo. Each reset
	 * replaces it with a new empty table.
	 */
	static Hashtable<String,String> friendsTable;

	/**
	 * These codes go unchanged to the native callbacks. Each group has its own numbering, so 0
	 * means failed for login but completed for share.
	 */
	static public final int FBLoginFailed = 0;
	static public final int FBLoginCancelled = 1;
	static public final int FBLoginSuccessful = 2;

	static public final int FBShareCompleted = 0;
	static public final int FBShareCancelled = 1;
	static public final int FBShareFailed = 2;

	static public final int FBLikeCheckFound = 0;
	static public final int FBLikeCheckNotFound = 1;
	static public final int FBLikeCheckFailed = 2;

	public static void onCreate()
	{
		// A full reset also drops the callback manager, share dialog and trackers, so
		// initInterface must still run before any login or share result can arrive.
		reset(true);
	}

	public static void onDestroy()
	{
		if (profileTracker != null)
		{
			profileTracker.stopTracking();
		}
		if (accessTokenTracker != null)
		{
			accessTokenTracker.stopTracking();
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Before initialize, or after a full reset, the callback manager is null and login or
		// share results from the returning activity are dropped.
		if (callbackManager != null)
		{
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onPause()
	{

	}

	public static void onResume()
	{

	}

	// Interface methods
	public static void initInterface()
	{
		// On a repeat call, the old trackers are stopped and the cached state is cleared before
		// initialize makes new ones.
		if (initialized)
		{
			reset(true);
		}
		initialize();
	}

	public static void login(final String[] permissions)
	{
		// The login flow is started on the UI thread. Its outcome arrives through onActivityResult
		// and the login callback registered in initialize.
		Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginManager.getInstance().logInWithReadPermissions(Misc.ACTIVITY_CONTEXT, Arrays.asList(permissions));
			}
		});
	}

	public static void logout()
	{
		// Only the cached token, profile and friends are cleared here. The trackers and callbacks
		// stay registered, so a later login still reports through them.
		reset(false);
		Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginManager.getInstance().logOut();
			}
		});
	}

	public static boolean isLoggedIn()
	{
		// A token that exists but has expired counts as logged out.
		if (accessToken != null)
		{
			return !accessToken.isExpired();
		}
		return false;
	}

	public static boolean hasPermission(final String permission)
	{
		if (isLoggedIn())
		{
			// Checks the permission set granted to the cached token. When logged out, the result
			// is always false.
			return accessToken.getPermissions().contains(permission);
		}
		return false;
	}

	public static String getUserId()
	{
		if (isLoggedIn())
		{
			return accessToken.getUserId();
		}
		// When logged out, an empty string is returned rather than null.
		return "";
	}

    public static String getUserName()
    {
        // The profile is set separately from the token, by the login callback or the profile
        // tracker, so the name can be empty while isLoggedIn is true.
        if (profile != null)
        {
            return profile.getName();
        }
        return "";
    }

	public static void checkLikes(final String itemId)
	{
		Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				requestLikes(itemId);
			}
		});
	}

	public static void shareLink(final String contentTitle, final String contentDescription, final String contentUrl, final String imageUrl)
	{
		Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If no dialog can be shown or initialize has not run, nothing happens and no
				// share result is reported.
				if (ShareDialog.canShow(ShareLinkContent.class)
						&& FacebookInterface.shareDialog != null)
				{
					ShareLinkContent content = new ShareLinkContent.Builder()
							.setQuote(contentTitle)
							.setQuote(contentDescription)
							.setContentUrl(Uri.parse(contentUrl))
							.build();
					shareDialog.show(content);
				}
			}
		});
	}

	public static void shareImage(final String caption, final String imageUrl)
	{
		Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ShareDialog.canShow(SharePhotoContent.class)
						&& FacebookInterface.shareDialog != null)
				{
					// The photo is passed by its URL, not as a bitmap. The outcome arrives through
					// the share callback registered in initialize.
					SharePhoto photo = new SharePhoto.Builder()
							.setImageUrl(Uri.parse(imageUrl))
							.setUserGenerated(true)
							.setCaption(caption)
							.build();
					SharePhotoContent content = new SharePhotoContent.Builder()
							.addPhoto(photo)
							.build();
					shareDialog.show(content);
				}
			}
		});
	}

	public static void openFacebookPage(final String id, final String url)
	{
		Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String strUri = "fb://profile/" + id;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
				if (intent.resolveActivity(Misc.ACTIVITY_CONTEXT.getPackageManager()) != null)
				{
					Misc.ACTIVITY_CONTEXT.startActivity(intent);
				}
				else
				{
					Misc.openUrl(url);
				}
			}
		});
	}

    public static void downloadFriends(final int start, final int amount)
    {
        Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestFriendsInfo(start, amount);
            }
        });
    }

    public static String[] getFriendList()
    {
        // Flattens the table into pairs: each even index holds an id and the next index holds its
        // name. For example, two friends give [id1, name1, id2, name2]. The order follows the
        // Hashtable's key iteration.
        String[] output = new String[friendsTable.size() * 2];
        int index = 0;
        for (String key : friendsTable.keySet())
        {
            output[index] = key;
            index++;
            output[index] = friendsTable.get(key);
            index++;
        }
        return output;
    }

    public static void downloadProfileImage(final String userId, final int width, final int height, final boolean callDelegate)
    {
        Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestProfilePictureUrl(userId, width, height, callDelegate);
            }
        });
    }

	public static void facebookLoginDidFinish(final int reason)
	{
		// Each notifier posts to the GL thread before calling into native code, whatever thread
		// the SDK callback ran on.
		MainActivity activity = (MainActivity)Misc.ACTIVITY_CONTEXT;
		activity.runOnGLThread(new Runnable() {
			public void run() {
				nativeFacebookLoginDidFinish(reason);
			}
		});
	}

	public static void facebookProfilePictureDidFinishDownloading(final String userId, final boolean didFinish)
	{
		MainActivity activity = (MainActivity)Misc.ACTIVITY_CONTEXT;
		activity.runOnGLThread(new Runnable() {
			public void run() {
				nativeFacebookProfilePictureDidFinishDownloading(userId, didFinish);
			}
		});
	}

	public static void facebookFriendListDidFinishDownloading(final boolean didFinish)
	{
		MainActivity activity = (MainActivity)Misc.ACTIVITY_CONTEXT;
		activity.runOnGLThread(new Runnable() {
			public void run() {
				nativeFacebookFriendListDidFinishDownloading(didFinish);
			}
		});
	}

	public static void facebookLikeCheckDidFinish(final int reason)
	{
		MainActivity activity = (MainActivity)Misc.ACTIVITY_CONTEXT;
		activity.runOnGLThread(new Runnable() {
			public void run() {
				nativeFacebookLikeCheckDidFinish(reason);
			}
		});
	}

	public static void facebookShareDidFinish(final int result)
	{
		MainActivity activity = (MainActivity)Misc.ACTIVITY_CONTEXT;
		activity.runOnGLThread(new Runnable() {
			public void run() {
				nativeFacebookShareDidFinish(result);
			}
		});
	}

	public static void facebookProfileDidBecomeAvailable()
	{
		MainActivity activity = (MainActivity)Misc.ACTIVITY_CONTEXT;
		activity.runOnGLThread(new Runnable() {
			public void run() {
				nativeFacebookProfileDidBecomeAvailable();
			}
		});
	}

	// Facebook related methods
	public static void initialize()
	{
		// One callback manager collects both login and share results, so onActivityResult can
		// route either to the matching callback.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Both values are read from the SDK's current state, not from loginResult.
				FacebookInterface.accessToken = AccessToken.getCurrentAccessToken();
                FacebookInterface.profile = Profile.getCurrentProfile();
				facebookLoginDidFinish(FBLoginSuccessful);
			}

			@Override
			public void onCancel() {
				facebookLoginDidFinish(FBLoginCancelled);
			}

			@Override
			public void onError(FacebookException error) {
				facebookLoginDidFinish(FBLoginFailed);
			}
		});
		shareDialog = new ShareDialog(Misc.ACTIVITY_CONTEXT);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				facebookShareDidFinish(FBShareCompleted);
			}

			@Override
			public void onCancel() {
				facebookShareDidFinish(FBShareCancelled);
			}

			@Override
			public void onError(FacebookException error) {
				facebookShareDidFinish(FBShareFailed);
			}
		});
		// When the profile becomes null it is stored, but native code is not notified.
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
				FacebookInterface.profile = newProfile;
				if (FacebookInterface.profile != null)
				{
                    facebookProfileDidBecomeAvailable();
				}
			}
		};
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
				// Reads the SDK's current token instead of using the newAccessToken argument.
				FacebookInterface.accessToken = AccessToken.getCurrentAccessToken();
			}
		};
		// Picks up any session the SDK already holds, so isLoggedIn can be true without calling
		// login.
		accessToken = AccessToken.getCurrentAccessToken();
		profile = Profile.getCurrentProfile();
		initialized = true;
	}

	public static void reset(boolean resetTrackers)
	{
		initialized = false;
		accessToken = null;
		profile = null;
        if (friendsTable != null)
        {
            friendsTable.clear();
        }
        friendsTable = new Hashtable<String,String>();
		// With false, as logout passes, the trackers, share dialog and callback manager are kept.
		if (!resetTrackers)
		{
			return;
		}
		callbackManager = null;
		shareDialog = null;
		if (profileTracker != null)
		{
			profileTracker.stopTracking();
			profileTracker = null;
		}
		if (accessTokenTracker != null)
		{
			accessTokenTracker.stopTracking();
			accessTokenTracker = null;
		}
	}

    private static void requestProfilePictureUrl(final String userId, final int width, final int height, final boolean callDelegate)
    {
        // Asks the Graph picture edge for its URL as JSON (redirect false) at the given size.
        // DownloadImageTask then fetches data.url and reports the final result.
        String node = "/" + userId + "/picture";
        Bundle parameters = new Bundle();
        parameters.putString("fields", "url");
        parameters.putBoolean("redirect", false);
        parameters.putString("type", "normal");
        parameters.putInt("width", width);
        parameters.putInt("height", height);
        new GraphRequest(accessToken, node, parameters, HttpMethod.GET, new GraphRequest.Callback() {
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null)
				{
					if (callDelegate)
					{
						facebookProfilePictureDidFinishDownloading(userId, false);
					}
					return;
				}
				JSONObject json = response.getJSONObject();
				try {
					if (json != null)
					{
                        JSONObject data = json.getJSONObject("data");
                        String imageUrl = data.getString("url");
						(new DownloadImageTask(userId, width, height, callDelegate)).execute(imageUrl);
					}
                    else if (callDelegate)
					{
						facebookProfilePictureDidFinishDownloading(userId, false);
					}
				} catch (JSONException e) {
					// A missing data object or url field reports failure when the delegate flag is
					// set.
					if (callDelegate)
					{
						facebookProfilePictureDidFinishDownloading(userId, false);
					}
				}
			}
		}).executeAsync();
    }

    private static void requestFriendsInfo(final int start, final int amount)
    {
        String node = "/me/friends";
        Bundle parameters = new Bundle();
        // offset and limit page through the friend list. For example, start 0 and amount 25 asks
        // for the first 25 friends.
        parameters.putInt("offset", start);
        parameters.putInt("limit", amount);
        parameters.putString("fields", "id,name");
        new GraphRequest(accessToken, node, parameters, HttpMethod.GET, new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null)
                {
                    facebookFriendListDidFinishDownloading(false);
                }
                JSONObject json = response.getJSONObject();
                if (json != null)
                {
                    try {
                        JSONArray data = json.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++)
                        {
                            JSONObject item = data.getJSONObject(i);
                            String id = item.getString("id");
                            String name = item.getString("name");
                            friendsTable.put(id, name);
                        }
                        // A full page means there may be more friends to fetch
                        if (data.length() == amount)
                        {
                            // Asks for the next page, for example at offsets 0, then 25, then 50,
                            // until a page shorter than amount arrives. Every page adds to the
                            // same friendsTable, and only the last one reports success.
                            requestFriendsInfo(start + amount, amount);
                        }
                        else
                        {
                            facebookFriendListDidFinishDownloading(true);
                        }
                    } catch (JSONException e) {
                        facebookFriendListDidFinishDownloading(false);
                    }
                }
            }
        }).executeAsync();
    }

	private static void requestLikes(final String itemId)
	{
		// Asks whether the user likes the given item.
		String node = "/me/likes/" + itemId;
		new GraphRequest(
				FacebookInterface.accessToken,
				node,
				null,
				HttpMethod.GET,
				new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null)
                        {
                            facebookLikeCheckDidFinish(FBLikeCheckFailed);
                        }
                        JSONObject json = response.getJSONObject();
                        if (json != null)
                        {
                            try {
                                JSONArray data = json.getJSONArray("data");
                                // Any entry in data counts as found. For example, one returned
                                // like gives FBLikeCheckFound and an empty array gives
                                // FBLikeCheckNotFound.
                                int result = (data.length() > 0) ? FBLikeCheckFound : FBLikeCheckNotFound;
                                facebookLikeCheckDidFinish(result);
                            } catch (JSONException e) {
                                facebookLikeCheckDidFinish(FBLikeCheckFailed);
                            }
                        }
                    }
				}
		).executeAsync();
	}

	// Implemented in native code
	public native static void nativeFacebookLoginDidFinish(int reason);
	/**
	 * This class calls each of these natives only from its notifier method, on the GL thread.
	 */
	public native static void nativeFacebookProfilePictureDidFinishDownloading(String userId, boolean didFinish);
	public native static void nativeFacebookFriendListDidFinishDownloading(boolean didFinish);
	public native static void nativeFacebookLikeCheckDidFinish(int reason);
	public native static void nativeFacebookShareDidFinish(int result);
	public native static void nativeFacebookProfileDidBecomeAvailable();
}
