/*
 * Collects an eight-digit activation code typed as key events, checks it online, and on success
 * saves it with the returned customer number in the default shared preferences, fills the local
 * currency table and opens MainActivity. Control runs from onKeyUp to AddChar or the delete and
 * Enter branches, then to VerifyKey, GetCurrencies and setDataFinished, each started from the
 * previous request's success callback. VerifyKey creates the service and connection helper that
 * the two later steps reuse, so they can only run after it. enteredValue, startEdit and
 * gettingData are shared by all steps: the failure paths reset them, while gettingData blocks
 * input during requests.
 */
package com.lorneno.ezcurrencydisplay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lorneno.database.Currencies;
import com.lorneno.database.Database;
import com.lorneno.database.EZDataService;
import com.lorneno.database.GetOnlineData;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationCode extends Activity {

    /**
     * Local store opened in onCreate; it supplies the tbl_currency version and receives the
     * currency rows and the last version.
     */
    Database db;
    private VerticalCCWTextView codeTxt;
    private Button okButton;
    /**
     * False while codeTxt shows a prompt; the first digit or Enter clears the field and sets it,
     * and the failure paths clear it again so the prompt can return.
     */
    private boolean startEdit = false;
    /**
     * Set by VerifyKey and cleared only by failure paths; while true, onKeyUp swallows every key
     * and VerifyKey returns at once. After a successful download it stays true, since the screen
     * is left for MainActivity.
     */
    private boolean gettingData = false;
    /**
     * Digits typed so far, at most eight. All three requests send it as tvKey, and it is stored as
     * ActivationCode on success.
     */
    private String enteredValue = "";
    private EZDataService service;
    ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    private final String VERIF_TAG = "creds";
    GetOnlineData getOnlineData;
    private LinearLayout indicatorLayout;
    boolean bGetData, enableDebug = true;
    String TAG = "getData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored code means activation already succeeded, so MainActivity is started with the
        // task cleared; the layout below is still set up afterwards.
        String activationCode = sharedPreferences.getString("ActivationCode", null);
        if (activationCode != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        setContentView(R.layout.activity_activation_code);
        codeTxt = findViewById(R.id.codeTxt);
        okButton = findViewById(R.id.okButton);
        // Enabled only once exactly eight digits are held; each edit that drops below eight
        // disables it again.
        okButton.setEnabled(false);
        db = new Database(this, 0);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While a request is pending, every key is consumed without effect.
        if (gettingData) return true;
        // Returns true for every key, handled or not, so Back is not passed on to close the
        // activity.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_NUMPAD_0:
                AddChar("0");
                break;
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_NUMPAD_1:
                AddChar("1");
                break;
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_NUMPAD_2:
                AddChar("2");
                break;
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_NUMPAD_3:
                AddChar("3");
                break;
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_NUMPAD_4:
                AddChar("4");
                break;
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_NUMPAD_5:
                AddChar("5");
                break;
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_NUMPAD_6:
                AddChar("6");
                break;
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_NUMPAD_7:
                AddChar("7");
                break;
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_NUMPAD_8:
                AddChar("8");
                break;
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_NUMPAD_9:
                AddChar("9");
                break;
            // Back and Delete both drop the last character, read from the view rather than from
            // enteredValue; for example 1234 becomes 123, and a single digit becomes empty.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL:
                // Before editing starts, the field holds the prompt, which must not be trimmed.
                if (startEdit) {
                    if (codeTxt != null) {
                        enteredValue = codeTxt.getText().toString();
                        if (enteredValue.length() > 1) {
                            String val = enteredValue.substring(0, enteredValue.length() - 1);
                            codeTxt.setText(val);
                            enteredValue = val;
                        } else {
                            enteredValue = "";
                            codeTxt.setText(enteredValue);
                        }
                        okButton.setEnabled(false);
                    }
                }
                break;
            // The first Enter only clears the prompt; once editing, Enter verifies only when
            // exactly eight digits are present and is ignored otherwise.
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (codeTxt != null) {
                    if (startEdit) {
                        if (enteredValue.length() == 8) {
                            VerifyKey();
                        }
                    } else {
                        codeTxt.setText("");
                        startEdit = true;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * The first digit replaces the prompt text. Digits past the eighth are dropped: with 1234567
     * held, 8 gives 12345678 and enables OK, and a further 9 is ignored.
     */
    public void AddChar(String chr) {
        if (codeTxt != null) {
            if (!startEdit) {
                codeTxt.setText("");
                startEdit = true;
            }
            if (enteredValue.length() < 8) {
                enteredValue += chr;
                codeTxt.setText(enteredValue);
                if (enteredValue.length() == 8) {
                    okButton.setEnabled(true);
                }
            }
        }
    }

    void VerifyKey() {
        if (gettingData) return;
        gettingData = true;
        // service and getOnlineData are created here and reused by GetCurrencies and
        // setDataFinished.
        getOnlineData = new GetOnlineData("https://currency-api.example/api.php","APIKEY",this);
        indicatorLayout = findViewById(R.id.indicatorLayout);
        indicatorLayout.setVisibility(View.VISIBLE);
        // The check request carries tag=creds and the typed code as tvKey.
        String url = "https://currency-api.example/api.php?tag=" + VERIF_TAG;
        url += "&tvKey=" + enteredValue;
        service = new EZDataService(this);
        Log.d("VerifKey", "Verification");
        final Boolean[] isValid = {false};
        // Offline means both flags from isConnected are false. The busy state is cleared but the
        // digits and editing state are kept, so a later Enter can retry at once.
        if (!getOnlineData.isConnected()[0] && !getOnlineData.isConnected()[1]) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
            isValid[0] = false;
            gettingData = false;
            indicatorLayout.setVisibility(View.INVISIBLE);
        } else {
            service.getOnlineData(url, new EZDataService.OnDataResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    System.out.println(response);
                    try {
                        // A reply without success makes getBoolean throw, which lands in the catch
                        // below.
                        boolean resultApi = response.getBoolean("success");
                        if (resultApi) {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ActivationCode.this);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // If customer is missing, getInt throws before apply, so neither value
                            // is saved and the catch resets the screen.
                            editor.putString("ActivationCode", enteredValue);
                            editor.putInt("CustomerCode", response.getInt("customer"));
                            editor.apply();
                            isValid[0] = true;
                            progressDialog = new ProgressDialog(ActivationCode.this);
                            progressDialog.setMessage(getString(R.string.downloading_data));
                            // The dialog cannot be cancelled by the user. The last-version answer
                            // or error, or a failed download in GetCurrencies dismisses it.
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            GetCurrencies();
                        } else {
                            // Rejected code: the server's jsonError text is shown, and the screen
                            // returns to the prompt with an empty entry.
                            Toast.makeText(ActivationCode.this, response.getString("jsonError"), Toast.LENGTH_LONG).show();
                            isValid[0] = false;
                            gettingData = false;
                            codeTxt.setText(getString(R.string.entercode));
                            startEdit = false;
                            enteredValue = "";
                            indicatorLayout.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isValid[0] = false;
                        gettingData = false;
                        okButton.setEnabled(false);
                        codeTxt.setText(getString(R.string.entercode));
                        startEdit = false;
                        enteredValue = "";
                        indicatorLayout.setVisibility(View.INVISIBLE);
                        Toast.makeText(ActivationCode.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // A network failure resets the screen like a rejection; the response body,
                    // when present, goes to the error log.
                    Log.d("TAG", "onErrorResponse: " + error.getLocalizedMessage());
                    isValid[0] = false;
                    gettingData = false;
                    codeTxt.setText(getString(R.string.entercode));
                    startEdit = false;
                    enteredValue = "";
                    indicatorLayout.setVisibility(View.INVISIBLE);
                    okButton.setEnabled(false);
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        String errorResponse = new String(error.networkResponse.data);
                        Log.e("ErrorResponse", errorResponse);
                    }
                }
            });
        }
    }

    private void GetCurrencies() {
        // The request carries the local version of tbl_currency read from the database.
        String url = "https://currency-api.example/api.php?tvKey=" + enteredValue + "&tag=getcurrencies";
        url += "&version=" + db.GetTableVersions("tbl_currency");
        // Offline here leaves the saved activation code in place; only the screen and dialog are
        // reset.
        if (!getOnlineData.isConnected()[0] && !getOnlineData.isConnected()[1]) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
            gettingData = false;
            codeTxt.setText(getString(R.string.entercode));
            startEdit = false;
            enteredValue = "";
            indicatorLayout.setVisibility(View.INVISIBLE);
            progressDialog.dismiss();
        } else {
            service.getOnlineData(url, new EZDataService.OnDataResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    System.out.println(response);
                    final int[] treatedCounter = {0};
                    // A reply with success is a status, not rows; true or false, setDataFinished
                    // runs. For example {success:false, jsonError:...} logs the message and still
                    // finishes.
                    if (response.has("success")) {
                        LogMsg("GetCurrencies", "Response has success");
                        boolean resultApi;
                        try {
                            resultApi = response.getBoolean("success");
                            if (!resultApi) {
                                LogMsg("GetCurrencies", response.getString("jsonError"));
                            }
                        } catch (JSONException e) {
                            LogMsg("GetCurrencies", "Error Response");
                            e.printStackTrace();
                        }
                        bGetData = true;
                        setDataFinished();
                    } else {
                        System.out.println(response);
                        // Otherwise rows are keyed 0, 1, 2 and so on, one key per row, up to
                        // response.length(). An empty object runs no iteration, so nothing
                        // finishes or resets.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject currencyData = response.getJSONObject(String.valueOf(i));
                                Currencies currency = new Currencies();
                                currency.setId_auto(currencyData.getInt("id_auto"));
                                currency.setOrdre(currencyData.getInt("ordre"));
                                currency.setDescription(currencyData.getString("Description"));
                                currency.setActive(currencyData.getInt("active"));
                                currency.setUnite(currencyData.getInt("unite"));
                                currency.setAchat((float) currencyData.getDouble("achat"));
                                currency.setVente((float) currencyData.getDouble("vente"));
                                currency.setCodeIso(currencyData.getString("codeIso"));
                                currency.setVersion(currencyData.getInt("version"));
                                currency.setFixed(currencyData.getInt("fixed"));
                                // The flag name is built from codeIso, so USD gives USD.png.
                                currency.setDrapeau(currencyData.getString("codeIso") + ".png");

                                // Rows are matched on id_auto: an unknown id is inserted and a
                                // known one updated. Both branches count the row even when the
                                // database write fails.
                                if (!db.existRecord("tbl_currency", currency.getId_auto())) {
                                    if (db.InsertCurrencyData(currency)) {
                                        LogMsg(TAG, "Added: " + currency.getId_auto());
                                    } else {
                                        LogMsg(TAG, "Error Adding");
                                    }
                                    treatedCounter[0]++;
                                    // setDataFinished runs once, when the count reaches the number
                                    // of keys; with three rows it fires on the third.
                                    if (treatedCounter[0] == response.length()) {
                                        LogMsg(TAG, "currency Finished: ");
                                        setDataFinished();
                                    }
                                } else {
                                    if (db.UpdateCurrencyData(currency)) {
                                        LogMsg(TAG, "Updated: " + currency.getId_auto());
                                    } else {
                                        LogMsg(TAG, "Error Update");
                                    }
                                    treatedCounter[0]++;
                                    if (treatedCounter[0] == response.length()) {
                                        LogMsg(TAG, "Menu Config Finished: ");
                                        setDataFinished();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                gettingData = false;
                                codeTxt.setText(getString(R.string.entercode));
                                startEdit = false;
                                enteredValue = "";
                                indicatorLayout.setVisibility(View.INVISIBLE);
                                progressDialog.dismiss();
                            }
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    LogMsg("TAG", "onErrorResponse: " + error.getLocalizedMessage());
                    gettingData = false;
                    codeTxt.setText(getString(R.string.entercode));
                    startEdit = false;
                    enteredValue = "";
                    indicatorLayout.setVisibility(View.INVISIBLE);
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Debug logging, gated by enableDebug.
     */
    private void LogMsg(String Tag, String Msg) {
        if (enableDebug) {
            Log.d(Tag, Msg);
        }
    }

    /**
     * Sets dataUpdated and then asks for the latest version. Any parsed reply, successful or not,
     * dismisses the dialog and opens MainActivity with the task cleared. Without a network or on a
     * network error the rows are stored already, so the board opens the same way, without the
     * version.
     */
    private void setDataFinished() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("dataUpdated", true);
        editor.apply();
        String url = "https://currency-api.example/api.php?tvKey=" + enteredValue + "&tag=getlastversion";
        if (!getOnlineData.isConnected()[0] && !getOnlineData.isConnected()[1]) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            service.getOnlineData(url, new EZDataService.OnDataResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    System.out.println(response);
                    // The version is read from jsonError as a long only when success is true; any
                    // parse error is just logged, and the board still opens below.
                    if (response.has("success")) {
                        LogMsg("TAG1", "Response has success");
                        boolean resultApi;
                        try {
                            resultApi = response.getBoolean("success");
                            if (resultApi) {
                                Long lastVersion = response.getLong("jsonError");
                                db.UpdateLastVersions(lastVersion,"");
                                LogMsg("TAG1", "Response last version " + lastVersion);
                            }
                        } catch (JSONException e) {
                            LogMsg("TAG1", "Error Response");
                            e.printStackTrace();
                        }
                    }
                    progressDialog.dismiss();
                    // Clearing the task removes this screen from the back stack, so Back from
                    // MainActivity does not return here.
                    Intent intent = new Intent(ActivationCode.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                @Override
                public void onError(VolleyError error) {
                    LogMsg("TAG", "onErrorResponse: " + error.getLocalizedMessage());
                    progressDialog.dismiss();
                    startActivity(new Intent(ActivationCode.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            });
        }
    }
}
