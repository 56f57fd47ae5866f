/*
 * Runs a polling loop that, every updateInterval milliseconds unless paused, asks the API for
 * currency rows newer than the local table version. Each returned row is inserted into or updated
 * in the local Database, and the outcome goes to a DataCallback. Pause, resume and stop are
 * volatile flags read by run, so they take effect on the next loop pass. After the last row of a
 * response is stored, setDataFinished marks dataUpdated in preferences, requests the server's last
 * version and reports true. Failures report false, so the callback must be set before results
 * arrive.
 */
package com.lorneno.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 The `UpdateThread` class is a thread used for periodically updating a local database.
 It runs in the background and updates the database at a specified interval.
 It can be paused and resumed, and it supports interruption for terminating the thread.
 */
public class UpdateThread implements Runnable {
    private static final String API_URL = "https://service.example/api.php";
    private static final String API_KEY = "APIKEY";

    private final long updateInterval; // The interval (in milliseconds) at which the database is updated.
    private volatile boolean isPaused = false; // Flag indicating whether the update thread is paused.
    private volatile boolean isInterrupted = false; // Flag indicating whether the update thread is interrupted.
    /**
     * Sent as the tvKey parameter on each request this class builds.
     */
    private final String tvKey;

    /**
     * Used for the Database, the preferences and the data service.
     */
    private Context ctx;

    /**
     * Receives true after a completed pass and false for each failure found.
     */
    private DataCallback callback;

    /**
     * Used in this class only for its isConnected check.
     */
    GetOnlineData getOnlineData;

    Database db;

    private EZDataService service;

    public UpdateThread(long updateInterval, String tvKey, Context ctx) {
        this.updateInterval = updateInterval;
        this.tvKey = tvKey;
        this.ctx = ctx;
        this.getOnlineData = new GetOnlineData(API_URL,API_KEY,ctx);
        this.service = new EZDataService(ctx);
    }

    // Method to pause the update thread.
    public void pauseThread() {
        isPaused = true;
    }

    // Method to resume the update thread.
    public void resumeThread() {
        isPaused = false;
    }

    // Method to interrupt the update thread, which terminates it.
    public void interrupt() {
        isInterrupted = true;
    }

    // Method to set the data callback.
    public void setCallback(DataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // A stop set during the sleep takes effect only when the sleep ends, so stopping can take
        // up to one interval.
        while (!isInterrupted) { // Continue the loop as long as the thread is not interrupted.
            // If the thread is not paused, update the local database.
            if (!isPaused) {
                // Results of the pass come later through the response callbacks, not from this
                // call.
                updateLocalDatabase();
            }
            try {
                Thread.sleep(updateInterval); // Sleep for the specified update interval.
            } catch (InterruptedException e) {
                // Interrupting the sleeping thread only logs and loops again; the loop ends only
                // through the isInterrupted flag.
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the Database with argument 0 on each pass and asks only for rows newer than the local
     * version.
     */
    private void updateLocalDatabase() {
        //Get all currencys

        this.db = new Database(this.ctx, 0);
        // Define the URL for currency data.
        String requestTag ="getcurrencies";
        // With table version 12 and key K the URL ends "?tvKey=K&tag=getcurrencies&version=12";
        // the API key is not appended here.
        String SyncURL = API_URL + "?tvKey=" + tvKey + "&tag=" + requestTag;
        SyncURL += "&version=" + this.db.GetTableVersions("tbl_currency");

        // Offline passes report false at once and make no request.
        if (getOnlineData.isConnected()[0]||getOnlineData.isConnected()[1]) {
            service.getOnlineData(SyncURL, new EZDataService.OnDataResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    System.out.println(response);
                    // Array so the anonymous callback can count the rows it has stored.
                    final int[] treatedCounter = new int[]{0};
                    /*In case of Error response is  {"success":false,"jsonError":"Message"} */
                    if (response.has("success")) {
                        LogMsg("GetCurrencies","Response has success");
                        try {
                            boolean resultApi = response.getBoolean("success");
                            if (!resultApi) {
                                LogMsg("GetCurrencies",response.getString("jsonError"));}
                        } catch (JSONException e) {
                            LogMsg("GetCurrencies","Error Response");
                            e.printStackTrace();
                        }
                        LogMsg("GetCurrencies","False Pos1");
                        callback.onDataReceived(false);
                    }else { // If response data doesn't contain json Success with true, this means normal response
                            // Rows are keyed "0", "1", … and length() counts all keys. A reply
                            // with three rows must use keys 0 to 2; any other key makes
                            // getJSONObject throw. An empty object {} skips the loop and calls the
                            // callback not at all.
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject currencyData = response.getJSONObject(String.valueOf(i));
                                    Currencies cu = new Currencies();
                                    cu.setId_auto(currencyData.getInt("id_auto"));
                                    cu.setOrdre(currencyData.getInt("ordre"));
                                    cu.setDescription(currencyData.getString("Description"));
                                    cu.setActive(currencyData.getInt("active"));
                                    cu.setUnite(currencyData.getInt("unite"));
                                    cu.setAchat((float) currencyData.getDouble("achat"));
                                    cu.setVente((float) currencyData.getDouble("vente"));
                                    cu.setCodeIso(currencyData.getString("codeIso"));
                                    cu.setVersion(currencyData.getInt("version"));
                                    // The flag file name comes from the ISO code, e.g. "EUR" gives
                                    // "EUR.png".
                                    cu.setDrapeau(currencyData.getString("codeIso") +".png");
                                    cu.setFixed(currencyData.getInt("fixed"));

                                    // The id_auto decides between insert and update, so a row
                                    // already stored is overwritten with the new values.
                                    if (!db.existRecord("tbl_currency", cu.getId_auto())) {
                                        if (db.InsertCurrencyData(cu)) {
                                            LogMsg("TAG","Added: " + cu.getId_auto());
                                        } else LogMsg("TAG","Error Adding");
                                        // Counted even when the insert fails, so a database error
                                        // does not stop the pass from finishing.
                                        treatedCounter[0]++;
                                        // True only on the last row when no earlier row threw. One
                                        // bad row keeps setDataFinished from running for this
                                        // pass.
                                        if (treatedCounter[0] == response.length()) {
                                            LogMsg("TAG","currency Finished: ");
                                            setDataFinished();
                                        }
                                    } else {
                                        if (db.UpdateCurrencyData(cu)) {
                                            LogMsg("TAG","Updated: " + cu.getId_auto());
                                        } else LogMsg("TAG","Error Update");
                                        treatedCounter[0]++;
                                        if (treatedCounter[0] == response.length()) {
                                            setDataFinished();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogMsg("GetCurrencies","False Pos2");
                                    // Runs once per bad row, so one pass can report false several
                                    // times.
                                    callback.onDataReceived(false);
                                }
                            }
                        }

                }

                @Override
                public void onError(VolleyError error) {
                    LogMsg("GetCurrencies","False Pos3");
                    callback.onDataReceived(false); // Indicate an error
                }
            });
        }else {
            LogMsg("GetCurrencies","False Pos4");
            callback.onDataReceived(false); // Indicate an error
        }

    }

    private void LogMsg(String Tag, String Msg){Log.d(Tag, Msg);}

    /**
     * Sets dataUpdated, then requests the server's last version, and reports true without waiting
     * for that answer.
     */
    private void setDataFinished() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("dataUpdated", true);
        editor.apply();
        String requestTag ="getlastversion";
        String getLastVersion =
                API_URL + "?tvKey=" + tvKey + "&tag=" + requestTag;
        if (getOnlineData.isConnected()[0]||getOnlineData.isConnected()[1]) {
            service.getOnlineData(getLastVersion, new EZDataService.OnDataResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    System.out.println(response);
                    /*In case of Error response is  {"success":false,"jsonError":"Message"} */
                    if (response.has("success")) {
                        LogMsg("TAG1","Response has success");
                        try {
                            boolean resultApi = response.getBoolean("success");
                            if (resultApi) {
                                // On success the version number is read from the jsonError key and
                                // stored with an empty second argument.
                                Long lastVersion =  response.getLong("jsonError");
                                db.UpdateLastVersions(lastVersion,"");
                                LogMsg("TAG1","Response last version "+ lastVersion);
                            }
                        } catch (JSONException e) {
                            LogMsg("TAG1","Error Response");
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // Errors on the version request are only logged; the pass has already reported
                    // true.
                    Log.d("TAG", "onErrorResponse: " + error.getLocalizedMessage());
                }
            });
        }
        // Reported even when the version request was skipped for being offline.
        callback.onDataReceived(true);

    }
}
