package com.lorneno.database;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * Fetches a JSON object from the server with a Volley GET. The answer, or the error, comes back on
 * the main thread through OnDataResponse.
 */
public class EZDataService {
    private final RequestQueue queue;

    public EZDataService(Context ctx) {
        this.queue = Volley.newRequestQueue(ctx);
    }

    public interface OnDataResponse {
        void onResponse(JSONObject response);

        void onError(VolleyError error);
    }

    public void getOnlineData(String url, OnDataResponse onDataResponse) {
        queue.add(new JsonObjectRequest(Request.Method.GET, url, null, onDataResponse::onResponse, onDataResponse::onError));
    }
}
