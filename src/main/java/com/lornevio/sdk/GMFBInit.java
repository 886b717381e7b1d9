/*
 * Wraps Facebook sharing, app invites and friend lookup for one Activity. Share and Invite first
 * load an event's JSON through GMEvent and build dialog content from its Title, Description, Image
 * and Url keys. getFriends logs in when there is no access token and then queries the Graph API
 * for mutual friends. Results reach the caller through the FBResult held in the shared FBRESULT
 * field, and the share and login callbacks are registered on FBCallbackManager, which must receive
 * the hosting Activity's activity results for those callbacks to fire.
 */
package com.lornevio.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GMFBInit {
    private ShareDialog FBShareDialog;
    /**
     * Created once per instance; both the share callback and the login callback are registered on
     * it.
     */
    public CallbackManager FBCallbackManager;
    private String TAG="GM Facebook";
    private Context mContext;
    private GMEvent gmEvent;
    public GMFBInit(Context context){
        mContext=context;
        // The Context must be an Activity, or the cast below throws ClassCastException; the SDK is
        // initialised before the dialog and the callback manager are created.
        FacebookSdk.sdkInitialize(mContext);
        FBShareDialog = new ShareDialog((Activity)mContext);
        FBCallbackManager = CallbackManager.Factory.create();
        gmEvent =new GMEvent(context);
    }

    /**
     * Holds the callback of the latest Share or getFriends call; a new call replaces it, so a
     * result still pending from an earlier call goes to the newer callback.
     */
    private FBResult FBRESULT;
    /**
     * The event id is passed to getEvent.
     */
    public void Share(String eventId,FBResult callBack){
        FBRESULT = callBack;
        gmEvent.getEvent(eventId, new GMEvent.Listener() {
            @Override
            public void Callback(String data) {

                if (data==null||data.equals("")||data.length()<=0){
                    FBRESULT.OnError("no data");
                }else {
                    try {
                        if (ShareDialog.canShow(ShareLinkContent.class)) {
                            // optString yields "" for absent keys, so missing fields give an empty
                            // title, description or URI rather than an exception; invalid JSON
                            // throws and ends in the catch below.
                            JSONObject eventJson=new JSONObject(data);
                            String Title = eventJson.optString("Title");
                            String Description = eventJson.optString("Description");
                            String Image = eventJson.optString("Image");
                            String Url = eventJson.optString("Url");

                            ShareLinkContent content = new ShareLinkContent.Builder()
                                    .setContentTitle(Title)
                                    .setContentDescription(Description)
                                    .setImageUrl(Uri.parse(Image))
                                    .setContentUrl(Uri.parse(Url))
                                    .build();
                            FBShareDialog.show(content);
                            // The result callback is registered after the dialog is shown, and
                            // registered again on every Share, always on the same callback
                            // manager.
                            FBShareDialog.registerCallback(FBCallbackManager, new FacebookCallback<Sharer.Result>() {
                                @Override
                                public void onSuccess(Sharer.Result result) {
                                    Log.d(TAG, "GMLog_ share success");
                                    String post_id = "";
                                    // A share without a post id still counts as success and
                                    // reports "1", so OnSuccess always receives a non-null string.
                                    if (result.getPostId() == null) {
                                        post_id = "1";
                                    } else {
                                        post_id = result.getPostId();
                                    }
                                    FBRESULT.OnSuccess(post_id);
                                }

                                @Override
                                public void onCancel() {
                                    Log.d(TAG, "GMLog_ share cancel");
                                    FBRESULT.OnError("share cancel");
                                }

                                @Override
                                public void onError(FacebookException e) {
                                    Log.d(TAG, "GMLog_ share error");
                                    FBRESULT.OnError("share error");
                                }
                            });
                        }else{
                            FBRESULT.OnError("FB share dialog can not show");
                        }
                    } catch (Exception e) {
                        Log.e(TAG,"GMLog_"+e.getMessage());
                        FBRESULT.OnError(e.getMessage());
                    }
                }
            }
        });
    }

    public void Invite(String eventId){
        // Nothing is reported back to the caller: if the invite dialog cannot show, nothing
        // happens, and any exception from parsing or showing is only logged.
        gmEvent.getEvent(eventId, new GMEvent.Listener() {
            @Override
            public void Callback(String data) {
                try {
                    if (AppInviteDialog.canShow()) {
                        JSONObject eventJson=new JSONObject(data);
                        String AppLinkUrl = eventJson.optString("Url");
                        String PreviewImageUrl = eventJson.optString("Image");
                        String Promocode ="123456789";
                        AppInviteContent content = new AppInviteContent.Builder()
                                .setApplinkUrl(AppLinkUrl)
                                .setPreviewImageUrl(PreviewImageUrl)
                                .setPromotionDetails("giftcode", Promocode)
                                .build();
                        // Uses the same Activity cast as the constructor, and is called from the
                        // thread GMEvent started.
                        AppInviteDialog.show((Activity)mContext, content);
                    }
                } catch (Exception e) {
                    Log.e(TAG,"GMLog_ "+e.getMessage());
                }
            }
        });

    }

    /**
     * 请求Facebook 朋友List
     *
     * @param callback
     */
    public void getFriends(FBResult callback) {
        FBRESULT =callback;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without a current token the method logs out, starts a read-permission login and returns
        // at once; the friend request then runs only from the login success callback.
        if (accessToken == null) {
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions((Activity)mContext, Arrays.asList("public_profile", "email", "user_friends"));
            // Registered after the login has started; cancel and error are reported as "cancel
            // login" and "login error".
            LoginManager.getInstance().registerCallback(FBCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    FBFriendGraphRequest(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    FBRESULT.OnError("cancel login");
                }

                @Override
                public void onError(FacebookException exception) {
                    FBRESULT.OnError("login error");
                }
            });
            return;
        }

        FBFriendGraphRequest(accessToken);

    }

    private void FBFriendGraphRequest(AccessToken token) {
        Bundle params = new Bundle();
        // Requests the user's own node with the context field, whose mutual_friends data array is
        // the value returned to the caller.
        params.putString("fields", "id,name,link,context");
        new GraphRequest(
                token,
                "/" + token.getUserId(),
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        /* handle the result */
                        try {
                            // A missing object anywhere along context, mutual_friends, data throws
                            // JSONException, which becomes OnError with its message; on success
                            // the JSONArray itself is passed on.
                            JSONArray friendArray = response.getJSONObject().getJSONObject("context").getJSONObject("mutual_friends").getJSONArray("data");
                            FBRESULT.OnSuccess(friendArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FBRESULT.OnError(e.getMessage());
                        }
                    }
                }
        ).executeAsync();
    }

    /**
     * OnSuccess receives a post id String from Share and a JSONArray from getFriends; OnError
     * receives a short message.
     */
    public interface FBResult {
        void OnSuccess(Object Result);
        void OnError(String Result);
    }
}
