/*
 * Talks to a remote API whose base address and key are fixed at construction: it reports the
 * device's network state, runs a credentials check, and writes bitmaps to JPEG files. The
 * credentials request goes through an EZDataService built from the same Context, and its answer
 * arrives in a callback. On success the activation data is stored in the default shared
 * preferences. When called off the main thread, verifyCredentials waits on a latch so it can
 * return that callback's result directly.
 */
package com.lorneno.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOnlineData {
    /**
     * Log tag used when the credentials request fails.
     */
    public static final String TAG = "EZSERVICE";
    private final String CURRENCIES_TAG ="plat";
    private final String MENU_TAG ="menu";
    /**
     * Sent as the tag query parameter to select the credentials check on the server.
     */
    private final String VERIF_TAG ="creds";

    private String APIUrl;
    private String APIKey;
    private String URL;
    private String requestTag;

    private final EZDataService service;
    Context ctx;

    Database db;

    public GetOnlineData(String APIUrl, String APIKey, Context ctx) {
        this.APIUrl = APIUrl;
        this.APIKey = APIKey;
        // Base for every request this class builds; callers append more parameters with '&'. For
        // example, base "u" and key "k" give "u?api_key=k", and verifyCredentials then adds
        // "&tag=creds".
        this.URL = this.APIUrl +"?api_key="+ this.APIKey;
        this.ctx = ctx;
        this.service = new EZDataService(ctx);
        this.db = new Database(ctx,1);
    }

    /**
     * Returns a pair: mobile gives {true,false}, Wi-Fi {true,true}, any other connected type
     * {false,true}, and an active but unconnected network or no active network {false,false}.
     */
    public boolean[] isConnected(){
        // getActiveNetworkInfo gives null when there is no default network, which the outer else
        // turns into {false,false}.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo  activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if(activeNetwork.isConnected()){
                // Only the mobile and Wi-Fi type constants are told apart; any other connected
                // type, such as ethernet, yields {false,true}. Callers that OR both flags still
                // treat it as online.
                switch (activeNetwork.getType()){
                    case ConnectivityManager.TYPE_MOBILE:
                        return  new boolean[]{true, false};
                    case ConnectivityManager.TYPE_WIFI:
                        return new boolean[]{true, true};
                    default:
                        return new boolean[]{false, true};
                }

            }else return new boolean[]{false, false};
        }else return new boolean[]{false, false};
    }

    /**
     * Returns true only when the server answers with success true. It returns false when offline,
     * on an error reply, on unparsable JSON, or on the main thread before the answer has come.
     */
    public Boolean verifyCredentials(String tvKey){
        String url = this.URL + "&tag="+VERIF_TAG;
        // An empty key leaves out the tvKey parameter, so only the tag is sent.
        if (!"".equals(tvKey)){url += "&tvKey="+tvKey;}
        // One-element array so the anonymous callback can set the result. The answer comes on the
        // main thread, so a caller on another thread waits for it; on the main thread the method
        // cannot wait and returns false at once.
        final Boolean[] isValid = {false};
        final CountDownLatch answered = new CountDownLatch(1);
        // Either flag counts as online, so any connected network passes; offline callers get a
        // toast and false.
        if (isConnected()[0]||isConnected()[1]) {
            service.getOnlineData(url, new EZDataService.OnDataResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The stored activation code is the key passed in, not a value from
                            // the response, while the TV number and customer code come from the
                            // response.
                            editor.putString("ActivationCode", tvKey);
                            editor.putInt("TVNum", response.getInt("tvNum"));
                            editor.putInt("CustomerCode", response.getInt("customer"));
                            editor.apply();
                            Toast.makeText(ctx, response.getString("Msg"), Toast.LENGTH_LONG).show();
                            isValid[0] = true;
                        } else {
                            // Handle the case where success is false
                            String key = response.getString("jsonError");
                            Toast.makeText(ctx, key, Toast.LENGTH_LONG).show();
                            isValid[0] = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isValid[0] = false;
                    }
                    // Reached after both branches and after the catch, so a caller waiting on the
                    // latch is released on every parsed or failed reply.
                    answered.countDown();
                }

                @Override
                public void onError(VolleyError error) {
                    Log.d(TAG, "onErrorResponse: " + error.getLocalizedMessage());
                    isValid[0] = false;
                    answered.countDown();
                }
            });
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    answered.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the method then returns whatever isValid holds,
                    // which is false unless the answer already arrived.
                    Thread.currentThread().interrupt();
                }
            }
        }else Toast.makeText(ctx, R.string.not_connected, Toast.LENGTH_LONG).show();
        return isValid[0];
    }

    /**
     * With fullPath false the file goes under Pictures/EZDSImages with an "EZDS_" prefix; with
     * true, fileName is the whole path and no directory is created. Returns null when that
     * directory cannot be made or the image cannot be written.
     */
    public String saveImage(Bitmap image, Context mContext, String fileName, boolean fullPath,int imgQuality) {
        String savedImagePath = null;
        String imageFileName;
        boolean success = true;
        // Computed even when fullPath is true, but used only for relative names.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/EZDSImages");
        if (!fullPath) {
            // An empty name becomes EZDS_<yyyyMMdd>_<HHmmss>_.jpg. A non-empty name only gets the
            // prefix and keeps its own extension, so "logo.jpg" becomes "EZDS_logo.jpg", and a
            // null name, which is not equal to "", becomes "EZDS_null".
            if (Objects.equals(fileName, "")) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                imageFileName = "EZDS_" + timeStamp + "_.jpg";
            }else {
                imageFileName = "EZDS_" + fileName;
            }
            // mkdirs also creates missing parents; when the directory already exists, success
            // stays true.
            if (!storageDir.exists()) {
                success = storageDir.mkdirs();
            }
        }else imageFileName=fileName;
        if (success) {
            File imageFile;
            if (!fullPath) {
                imageFile = new File(storageDir, imageFileName);
            } else {
                imageFile = new File(imageFileName);
            }
            // The path is set before writing so it is returned on success; the catch resets it to
            // null.
            savedImagePath = imageFile.getAbsolutePath();
            try {
                // An existing file is deleted first so the new image replaces it.
                if (imageFile.exists()) imageFile.delete();
                OutputStream fOut = new FileOutputStream(imageFile);
                // imgQuality is the JPEG quality hint passed to compress, on its 0–100 scale.
                image.compress(Bitmap.CompressFormat.JPEG, imgQuality, fOut);
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
                savedImagePath = null;
            }
        }
        return savedImagePath;
    }
}
