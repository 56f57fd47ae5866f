/*
 * Runs a full-screen currency rate board. It loads currencies from Database and builds one
 * inflated line view per currency, plus empty padding lines up to whole pages of 15, placed side
 * by side by left margin. Runnables on one main-thread Handler tick a clock each second, flip
 * pages every 10 s when there are more than 15 currencies, and, with the values GetPreferences
 * sets, hide and restore the board every 2 minutes. Remote-control keys switch an edit mode that
 * pauses those runnables: the selected cell is typed into, saved through Database, or swapped with
 * its neighbour, and leaving edit mode resumes them. Views are found again by string tags
 * (line_data_N, unite_N, achat_N, vente_N, devise_N) whose N must match the currency's index in
 * the list.
 */
package com.lorneno.ezcurrencydisplay;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lorneno.database.Currencies;
import com.lorneno.database.DataCallback;
import com.lorneno.database.Database;
import com.lorneno.database.EZDataService;
import com.lorneno.database.GetOnlineData;
import com.lorneno.database.UpdateThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements DataCallback so that UpdateThread can hand its update results to onDataReceived.
 */
public class MainActivity extends Activity implements DataCallback{
    private SharedPreferences sharedPreferences;
    private EZDataService service;
    private CompanionDeviceManager deviceManager;

    private final static int REQUEST_CODE_COMPANION_DEVICE = 1;
    private static final int REQUEST_BLUETOOTH_PERMISSION = 3;
    private boolean netUpdate;
    private int netUpdateDelay;
    private String tvKey;
    private BroadcastReceiver dataReceiver;
    int hideDelay;
    private boolean activateScreenSaver;
    private boolean showAchat;
    private boolean showVente;
    int showDelay;
    private int screenSaverDelay;
    UpdateThread updateThread;
    private BufferedReader inputReader;
    private Socket clientSocket;
    private ServerSocket serverSocket;

    /**
     * Currency rows in display order; the row at list index i is shown by the view tagged
     * line_data_i, and CreateLines and the swap keys rewrite each ordre to match that index.
     */
    List<Currencies> currencies = new ArrayList<>();
    /**
     * Set when a long Back press is handled in edit mode, so that onKeyUp swallows the Back
     * release that follows instead of deleting a character.
     */
    private boolean isLongPress = false; // Flag variable
    /**
     * Advanced by the clock runnable once a second and reset to 0 after it passes 1000.
     */
    private int counter = 0;
    private FrameLayout mainView;
    /**
     * Created on the thread that constructs the activity, the main thread, so every runnable
     * posted here, view changes included, runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Width in pixels of each line, 97 scaled by vZoomFactor; marge is the gap, 3 scaled the same
     * way.
     */
    private int cellHeight;
    private FrameLayout mainFrame;
    private int marge;
    /**
     * Count of line views built, currency lines plus empty padding lines, tagged line_data_0 up to
     * line_data_(nbLignes-1); UpdateValues reuses it as a running index and leaves it at the count
     * of lines it found.
     */
    private int nbLignes;
    boolean enableDebug = true;
    /**
     * Page shown now, 0-based; page p shows lines p*15 to p*15+14.
     */
    private int pageNum = 0;
    Runnable pageChanger;
    /**
     * Last page index; it stays 0 when everything fits on one page, and PauseThreads and
     * ResumeThreads then skip the page runnable.
     */
    private int maxPageNum = 0;
    private int delayPageNum;
    private float vZoomFactor;
    private float hZoomFactor;
    private Resources resources;
    private boolean startEdit = false;
    private Timer timer;
    /**
     * lineIndex is the selected slot on the current page, 0 to 14; ctrlIndex is its list index,
     * lineIndex + pageNum*15, so slot 3 on page 1 is currency 18.
     */
    private int lineIndex = 0;
    private int ctrlIndex = 0;
    /**
     * Cell being edited, highlighted light blue; null outside edit mode, which the timeout task
     * checks before saving.
     */
    private VerticalCCWTextView activeVTC;
    /**
     * Line view of the selected row; the edit keys do nothing while it is null.
     */
    private View taggedView;
    /**
     * Highest slot index on a page, so each page holds maxLines+1 = 15 lines, the figure most
     * index arithmetic below uses.
     */
    private int maxLines = 14;
    /**
     * lastValue is the cell text when it was selected or last saved; enteredValue is the text
     * being typed and starts as that same text, so digits are appended to the old value rather
     * than replacing it.
     */
    private String lastValue="";
    private String enteredValue="";
    /**
     * Column being edited: 0 is the unit (tag prefix unite_), 1 achat, 2 vente; editCellTag is the
     * matching prefix, joined to ctrlIndex to find the cell.
     */
    private String editCellTag = "unite_";
    private int editCell = 0;
    Database db;
    GetOnlineData getOnlineData;
    /**
     * Maps a line index to a key: the currency's id_auto for filled lines and a filler value for
     * empty ones (i+3 in CreateLines and UpdateValues, 0 in CreateEmptyLine).
     */
    SparseIntArray viewKeyMap = new SparseIntArray();
    /**
     * Background of mainFrame, kept so each screensaver run can restore it after painting the
     * frame black.
     */
    private Drawable savedBackground;
    Runnable screenSaver;
    View wholeView;
    /**
     * Shared by every image load below; each load reopens it and closes it after decoding.
     */
    InputStream inputStream = null;
    AssetManager assetManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView(R.layout.activity_main);
        resources = getResources();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fills the settings fields that the paging, screensaver and update setup below reads, so
        // it must run before them; with no stored code it opens the activation screen in a cleared
        // task.
        GetPreferences();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("Sizes ","W: "+metrics.widthPixels + " H: "+metrics.heightPixels);

        // The layout is sized for 1920x1080; on a 1280x720 screen both factors are 0.6667, giving
        // cellHeight (int)(97*0.6667) = 64 and marge 2.
        vZoomFactor = metrics.widthPixels / 1920f;
        hZoomFactor = metrics.heightPixels / 1080f;


        assetManager = getAssets();
        wholeView = findViewById(R.id.wholeView);

        ImageView imageView = findViewById(R.id.logo_banque);
        Drawable imageDrawable = null;
        try {
            // The logo comes from the app's assets; if it cannot be opened a short toast is shown
            // and the ImageView keeps whatever the layout gave it.
            inputStream = assetManager.open("biat.webp");

            imageDrawable = Drawable.createFromStream(inputStream, null);
            imageView.setImageDrawable(imageDrawable);
            inputStream.close();

        } catch (IOException e) {
            Toast.makeText(this, "Erreur Image", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        mainView = findViewById(R.id.main_browse_fragment);
        mainFrame = findViewById(R.id.main_view);
        // Read before any screensaver run paints mainFrame black.
        savedBackground = mainFrame.getBackground();

        // BLUETOOTH_CONNECT exists from Android 12 (S), hence the version check; each answer
        // arrives later in onRequestPermissionsResult under its own request code.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT_PERMISSION);
        }

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH}, REQUEST_BLUETOOTH_PERMISSION);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED}, REQUEST_BOOT_PERMISSION);
        }

        // Slot n starts at n*(cellHeight+2*marge)+marge, so at full size slot 1 starts at 106 px
        // and slot 14 at 1445 px, each line cellHeight wide.
        cellHeight = (int) (97*vZoomFactor);
        marge = (int) (3*vZoomFactor);

        db = new Database(this, 0);
        // Display paths load with true and edit paths with false; the loaded order becomes the
        // on-screen order.
        currencies = db.DisplayCurrencyAll(true);

        // All line views are built before paging starts, since the page runnable and GenerateLines
        // look lines up by tag.
        CreateLines();

        // Paging starts only when there are more than 15 currencies. maxPageNum is the last page,
        // (size-1)/15, so 30 currencies give pages 0 and 1, 31 pages 0 to 2. The first flip comes
        // after delayPageNum, 10000 ms.
        if(currencies.size()>(maxLines+1)){
            pageNum = 0;
            maxPageNum = (currencies.size()-1)/(maxLines+1);
            pageChanger = new Runnable() {
                @Override
                public void run() {
                    // Wraps after the last page, so with maxPageNum 2 the pages cycle 0, 1, 2, 0.
                    pageNum++;
                    if(pageNum>maxPageNum){
                        pageNum = 0;
                    }

                    // Lays out the new page's 15 lines in slots 0 to 14 and hides the rest.
                    GenerateLines();

                    // Schedule the runnable again for the next interval
                    handler.postDelayed(this, delayPageNum);
                }
            };

            // Start the runnable for the first time
            handler.postDelayed(pageChanger, delayPageNum);

        }

        // Built once and reused on every tick by the clock runnable, which runs only on the main
        // thread.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        // Set the formatted date in the TextView
        TextView timeTxt = findViewById(R.id.timeTxt);
        TextView dateTxt = findViewById(R.id.dateTxt);

        // Clock: writes the date and time and reposts itself every 1000 ms; the first tick comes
        // after 10 ms, so the text fills almost at once.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Date currentTime = new Date();
                String formattedTime = stf.format(currentTime);
                String formattedDate = sdf.format(currentTime);
                dateTxt.setText(formattedDate);
                timeTxt.setText(formattedTime);

                counter++; // Increment the counter
                if (counter > 1000) {
                    counter = 0;
                }

                // Schedule the runnable again for the next interval
                handler.postDelayed(this, 1000);
            }
        };

        // Start the runnable for the first time
        handler.postDelayed(runnable, 10);

        if (activateScreenSaver) {
            // Hide phase: wholeView slides down by the full screen height while fading to
            // transparent, both animators running together over hideDelay (1000 ms).
            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(wholeView, "translationY", 0f, metrics.heightPixels);
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(wholeView, View.ALPHA, 1f, 0f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(translationAnimator,alphaAnimation);
            animatorSet.setDuration(hideDelay);

            Animation fadeInAnimation = new AlphaAnimation(0, 1);
            fadeInAnimation.setDuration(1000);
            // Each run hides the board and paints the frame black; at showDelay (2000 ms) it
            // restores alpha, translation and background and fades in over 1000 ms, so the board
            // is off screen for about 1000 ms after the slide ends, and the next run follows
            // screenSaverDelay (120000 ms) after this one started.
            screenSaver = new Runnable() {
                @Override
                public void run() {
                    animatorSet.start();
                    mainFrame.setBackgroundColor(Color.BLACK);

                    // Resets the values the animators left behind, transparent and one screen
                    // height down, before the fade-in, since ObjectAnimator keeps its end values
                    // on the view.
                    handler.postDelayed(() -> {
                        wholeView.setAlpha(1f);
                        mainView.clearAnimation();
                        mainFrame.setBackground(savedBackground);
                        wholeView.setTranslationY(0f);
                        wholeView.startAnimation(fadeInAnimation);
                    }, showDelay);
                    // Schedule the runnable again for the next interval
                    handler.postDelayed(this, screenSaverDelay);
                }
            };
            // Start the runnable for the first time
            handler.postDelayed(screenSaver, screenSaverDelay);
        }

        if (netUpdate){
            // Start the background update thread
            updateThread = new UpdateThread(netUpdateDelay,tvKey,MainActivity.this);
            // setCallback is called before start(), so the callback is in place before the thread
            // runs.
            Thread thread = new Thread(updateThread);
            updateThread.setCallback(this);
            thread.start();
        }

        // Logs what a client sends on TCP port 8080.
        new Thread(new ServerThread()).start();
    } // end onCreate

    @Override
    protected void onDestroy() {
        // The clock, page and screensaver runnables repost themselves: they end with the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns true and sets fixed display settings when a stored ActivationCode exists. Otherwise
     * it opens ActivationCode with NEW_TASK and CLEAR_TASK, which clears the task this activity is
     * in, and returns false with the settings left at their field defaults, false and 0, so no
     * screensaver is set up.
     */
    private boolean GetPreferences() {
        // Create or open the SharedPreferences file

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        tvKey = sharedPreferences.getString("ActivationCode", null);

        if (tvKey == null) {

            // Key doesn't exist, prompt user for input
            Intent intent = new Intent(MainActivity.this, ActivationCode.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return false;
        }else{
            // Pages flip every 10000 ms, only the achat column is shown, the network update is off
            // with a 60000 ms period, and the screensaver runs every 120000 ms with 1000 ms hide
            // and 2000 ms restore times.
            delayPageNum = 10000;
            showAchat = true;
            showVente = false;
            netUpdate = false;
            netUpdateDelay = 60000;
            activateScreenSaver = true;
            screenSaverDelay = 120000;
            hideDelay = 1000;
            showDelay = 2000;
            return true;
        }
    }

    public void GenerateLines(){
        System.gc();
        Log.d(" GenerateLines " , String.valueOf(nbLignes));
        for (int i = 0; i < nbLignes; i++) {
            View customControl = mainView.findViewWithTag("line_data_" + i);
            customControl.setVisibility(View.INVISIBLE);
        }

        int startV = pageNum*(maxLines+1);
        int endV = startV+maxLines;
        int slot = 0;

        Log.d(" GenerateLines Loop I" , String.valueOf(startV)+" / "+String.valueOf(endV));

        for (int i = startV; i <= endV; i++){

            View customControl = mainView.findViewWithTag("line_data_" + i);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = slot*(cellHeight+marge)+marge+marge*slot;
            params.width = cellHeight;
            customControl.setLayoutParams(params);

            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

            customControl.setVisibility(View.VISIBLE);
            customControl.setAnimation(fadeInAnimation);

            // Invalidates are spread 150 ms apart, from 0 to 2100 ms across the 15 slots.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainView.invalidate();
                }
            }, slot*150);

            slot++;
        }

    } //public void GenerateLines(){

    /**
     * Builds one inflated line per currency, then pads with empty lines up to a whole number of
     * pages of 15. It also rewrites each currency's ordre to its list index and saves it, so afterwards
     * the orders run 0..n-1.
     */
    public void CreateLines(){

        nbLignes = 0;

        // In this loop nbLignes and i advance together, so line n shows currency n.
        for (int i = 0; i < currencies.size(); i++) {
            currencies.get(i).setOrdre(i);
            db.UpdateCurrencyData(currencies.get(i));

            // Inflated with no parent; layout params are set by hand below and the view is
            // attached to mainView later.
            View customControl = LayoutInflater.from(this).inflate(R.layout.template_1, null);
            customControl.setTag("line_data_" + nbLignes);
            viewKeyMap.put(nbLignes,currencies.get(i).getId_auto());
            RelativeLayout mainTempLayout = customControl.findViewById(R.id.mainTempLayout);

            // Backgrounds alternate by line index, even and odd.
            if (nbLignes%2==0) {
                mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_0);
            } else {
                mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_1);
            }

            // getIdentifier returns 0 when the layout has no view of that name, and the column is
            // then skipped; prices use three decimals with a point, as Locale.US formats 1.5 as
            // 1.500.
            int viewId = resources.getIdentifier("text_achat", "id", this.getPackageName());
            if (showAchat && (viewId != 0)) {
                TextView titleTextView = customControl.findViewById(viewId);
                float vl = currencies.get(i).getAchat();
                titleTextView.setText(String.format(Locale.US,"%.3f",vl));
                titleTextView.setTag("achat_"+nbLignes);
            }
            viewId = resources.getIdentifier("text_vente", "id", this.getPackageName());
            if (showVente && (viewId != 0)) {
                TextView titleTextView = customControl.findViewById(viewId);
                float vl = currencies.get(i).getVente();
                titleTextView.setText(String.format(Locale.US,"%.3f",vl));
                titleTextView.setTag("vente_"+nbLignes);
            }

            TextView titleTextView=customControl.findViewById(R.id.text_unite);
            titleTextView.setText(String.valueOf(currencies.get(i).getUnite()));
            titleTextView.setTag("unite_"+nbLignes);

            titleTextView=customControl.findViewById(R.id.devise);
            titleTextView.setText(currencies.get(i).getCodeIso());
            titleTextView.setTag("devise_"+nbLignes);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = nbLignes*(cellHeight+marge)+marge+marge*nbLignes;
            params.width = cellHeight;

            customControl.setLayoutParams(params);

            ImageView image = customControl.findViewById(R.id.imageView);
            image.setVisibility(View.VISIBLE);
            inputStream = null;
            try {
                // The flag file name is the currency's drapeau; when it cannot be opened
                // flagNotF.png is used, and if that fails too the RuntimeException is thrown out
                // of this method.
                inputStream = assetManager.open("flags/" + currencies.get(i).getDrapeau());

                Drawable imageDrawable = Drawable.createFromStream(inputStream, null);
                image.setImageDrawable(imageDrawable);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    inputStream = assetManager.open("flags/flagNotF.png");
                    Drawable imageDrawable = Drawable.createFromStream(inputStream, null);
                    image.setImageDrawable(imageDrawable);
                    inputStream.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }

            // Lines past the first page, i above 14, are attached at once but hidden; the first 15
            // are attached 150 ms apart so their fade-ins run left to right.
            if (i>maxLines) {
                customControl.setVisibility(View.INVISIBLE);
                mainView.addView(customControl);
            }else {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                customControl.setAnimation(fadeInAnimation);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainView.addView(customControl);
                        mainView.invalidate();
                    }
                }, nbLignes * 150);
            }
            nbLignes++;
        }

        // emptyLines ends as the number of lines wanted, the currencies then the empty lines.
        int emptyLines = 0;

        if(currencies.size()>(maxLines+1)){
            emptyLines = ((currencies.size()-1)/(maxLines+1)+1)*(maxLines+1);
            emptyLines = emptyLines - currencies.size();
            emptyLines+=nbLignes;
        }else{
            emptyLines = maxLines+1;
        }

        Log.d("emptyLines ",String.valueOf(emptyLines));

        for (int i = nbLignes; i < emptyLines; i++) {

            // Empty lines use the same template and tags as currency lines but blank text and a
            // hidden flag, so GenerateLines and UpdateValues treat every line alike.
            View customControl = LayoutInflater.from(this).inflate(R.layout.template_1, null);
            customControl.setTag("line_data_" + i);
            viewKeyMap.put(i,i+3);
            RelativeLayout mainTempLayout = customControl.findViewById(R.id.mainTempLayout);

            if (i%2==0) {
                mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_0);
            } else {
                mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_1);
            }

            int viewId = resources.getIdentifier("text_achat", "id", this.getPackageName());
            if (showAchat && (viewId != 0)) {
                TextView titleTextView = customControl.findViewById(viewId);
                titleTextView.setText("");
                titleTextView.setTag("achat_"+i);
            }
            viewId = resources.getIdentifier("text_vente", "id", this.getPackageName());
            if (showVente && (viewId != 0)) {
                TextView titleTextView = customControl.findViewById(viewId);
                titleTextView.setText("");
                titleTextView.setTag("vente_"+i);
            }

            TextView titleTextView=customControl.findViewById(R.id.text_unite);
            titleTextView.setText("");
            titleTextView.setTag("unite_"+i);

            titleTextView = customControl.findViewById(R.id.devise);
            titleTextView.setText("");
            titleTextView.setTag("devise_"+i);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = i*(cellHeight+marge)+marge+marge*i;
            params.width = cellHeight;
            customControl.setLayoutParams(params);

            ImageView image = customControl.findViewById(R.id.imageView);
            image.setVisibility(View.INVISIBLE);

            if (i>maxLines) {
                customControl.setVisibility(View.INVISIBLE);
                mainView.addView(customControl);
            }else {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                customControl.setAnimation(fadeInAnimation);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainView.addView(customControl);
                        mainView.invalidate();
                    }
                }, i * 150);
            }
            nbLignes++;
        } //for (int i = nbLignes; i < emptyLines; i++) {

        Log.d("Lines", ""+nbLignes);

    } // public void CreateLines(){

    /**
     * Refreshes the existing line views from currencies instead of rebuilding them: it first grows
     * or shrinks the line count to size plus padding, a whole number of pages, then writes each
     * currency into the line with its index and blanks the rest. Margins and visibility are set
     * from the line index, which matches page 0; callers that follow with GenerateLines lay out
     * the current page.
     */
    public void UpdateValues() {
        // Rebuilt below from the current list, so keys of removed lines do not stay behind.
        viewKeyMap.clear();

        int paddingLines = 0;

        // When the list fits on one page, paddingLines is 15 minus size, so 10 currencies give 5.
        // For longer lists it is 15 minus size%15, so 17 gives 13; it is 0 when size is a multiple
        // of 15.
        if(currencies.size()>(maxLines+1)){
            paddingLines = currencies.size()%(maxLines+1);
            if (paddingLines>0) paddingLines = maxLines+1-paddingLines;
        }else{
            paddingLines = maxLines+1 - currencies.size();
        }
        Log.d("Loop I" , String.valueOf(nbLignes)+" / "+String.valueOf(currencies.size()+paddingLines-1));

        // Too many lines: the extra views are removed from the end, e.g. 30 lines with 10
        // currencies (padding 5) lose line_data_29 down to line_data_15. Too few: empty lines are
        // appended. nbLignes is not lowered on removal; it is recounted below.
        if (nbLignes>(currencies.size()+paddingLines-1)){
            for (int i = nbLignes - 1; i >= currencies.size()+paddingLines; i--) {
                View customControl = mainView.findViewWithTag("line_data_" + i);
                mainView.removeView(customControl);
            }
        }else if (nbLignes<(currencies.size()+paddingLines)){
            for (int i = nbLignes; i < currencies.size()+paddingLines; i++) {
                CreateEmptyLine(i);
                nbLignes++;
            }
        }

        // linesBefore keeps the line count so the loop below can blank the lines after the last
        // currency.
        int linesBefore = nbLignes;
        // nbLignes now serves as the running line index and advances only when a line with that
        // tag is found.
        nbLignes = 0;

        for (int i = 0; i < currencies.size(); i++) {
            View customControl = mainView.findViewWithTag("line_data_" + nbLignes);
            if (customControl != null) {
                customControl.setTag("line_data_" + nbLignes);
                viewKeyMap.put(nbLignes,currencies.get(i).getId_auto());
                RelativeLayout mainTempLayout = customControl.findViewById(R.id.mainTempLayout);

                if (nbLignes % 2 == 0) {
                    mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_0);
                } else {
                    mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_1);
                }

                int viewId = resources.getIdentifier("text_achat", "id", this.getPackageName());
                if (showAchat && (viewId != 0)) {
                    TextView titleTextView = customControl.findViewById(viewId);
                    float vl = currencies.get(i).getAchat();
                    titleTextView.setText(String.format(Locale.US, "%.3f", vl));
                    titleTextView.setTag("achat_" + nbLignes);
                }
                viewId = resources.getIdentifier("text_vente", "id", this.getPackageName());
                if (showVente && (viewId != 0)) {
                    TextView titleTextView = customControl.findViewById(viewId);
                    float vl = currencies.get(i).getVente();
                    titleTextView.setText(String.format(Locale.US, "%.3f", vl));
                    titleTextView.setTag("vente_" + nbLignes);
                }

                TextView titleTextView = customControl.findViewById(R.id.text_unite);
                titleTextView.setText(String.valueOf(currencies.get(i).getUnite()));
                titleTextView.setTag("unite_" + nbLignes);

                titleTextView = customControl.findViewById(R.id.devise);
                titleTextView.setText(currencies.get(i).getCodeIso());
                titleTextView.setTag("devise_" + nbLignes);

                // Inactive currencies (active 0) get a red background on their code cell; the
                // others get a transparent one, which also clears red left from an earlier refresh
                // of this view.
                if (currencies.get(i).getActive() == 0) {
                    titleTextView.setBackgroundColor(Color.argb(255, 255, 100, 100));
                } else {
                    titleTextView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = nbLignes * (cellHeight + marge) + marge + marge * nbLignes;
                params.width = cellHeight;

                customControl.setLayoutParams(params);

                ImageView image = customControl.findViewById(R.id.imageView);
                image.setVisibility(View.VISIBLE);
                inputStream = null;
                try {
                    inputStream = assetManager.open("flags/" + currencies.get(i).getDrapeau());

                    Drawable imageDrawable = Drawable.createFromStream(inputStream, null);
                    image.setImageDrawable(imageDrawable);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        inputStream = assetManager.open("flags/flagNotF.png");
                        Drawable imageDrawable = Drawable.createFromStream(inputStream, null);
                        image.setImageDrawable(imageDrawable);
                        inputStream.close();
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                if (i > maxLines) {
                    customControl.setVisibility(View.INVISIBLE);
                } else {
                    customControl.setVisibility(View.VISIBLE);
                }

                nbLignes++;
            }
        }
        // Blanks every line after the last currency; the loop runs to linesBefore inclusive, and
        // the null check skips tags with no view, such as line_data_linesBefore and any removed
        // above.
        for (int i = nbLignes; i<= linesBefore; i++){
            View customControl = mainView.findViewWithTag("line_data_" + i);
            if (customControl != null) {
                customControl.setTag("line_data_" + i);
                viewKeyMap.put(i,i+3);
                RelativeLayout mainTempLayout = customControl.findViewById(R.id.mainTempLayout);

                if (i % 2 == 0) {
                    mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_0);
                } else {
                    mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_1);
                }

                int viewId = resources.getIdentifier("text_achat", "id", this.getPackageName());
                if (showAchat && (viewId != 0)) {
                    TextView titleTextView = customControl.findViewById(viewId);
                    titleTextView.setText("");
                    titleTextView.setTag("achat_" + i);
                }
                viewId = resources.getIdentifier("text_vente", "id", this.getPackageName());
                if (showVente && (viewId != 0)) {
                    TextView titleTextView = customControl.findViewById(viewId);
                    titleTextView.setText("");
                    titleTextView.setTag("vente_" + i);
                }

                TextView titleTextView = customControl.findViewById(R.id.text_unite);
                titleTextView.setText("");
                titleTextView.setTag("unite_" + i);

                titleTextView = customControl.findViewById(R.id.devise);
                titleTextView.setText("");
                titleTextView.setTag("devise_" + i);
                // Clears red left from when this line held an inactive currency.
                titleTextView.setBackgroundColor(Color.argb(0, 0, 0, 0));

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = i * (cellHeight + marge) + marge + marge * i;
                params.width = cellHeight;
                customControl.setLayoutParams(params);

                ImageView image = customControl.findViewById(R.id.imageView);
                image.setVisibility(View.INVISIBLE);

                if (i > maxLines) {
                    customControl.setVisibility(View.INVISIBLE);
                } else {
                    customControl.setVisibility(View.VISIBLE);
                }

                nbLignes++;

            }
        }

    } //public void UpdateValues() {

    /**
     * Tilts w by 5 degrees about its centre: a 1000 ms RotateAnimation shows the turn, and the
     * view-property animation leaves it at 5 degrees afterwards; it also sets the view's top to 0
     * and its left to its own width.
     */
    public void RotateView(View w){
        Matrix matrix = new Matrix();
        float degrees = 5;
        float pivotX = w.getWidth() / 2f;
        float pivotY = w.getHeight() / 2f;
        matrix.postRotate(degrees, pivotX, pivotY);
// Set the pivot point for the rotation
        w.setPivotX(pivotX);
        w.setPivotY(pivotY);
        long duration = 1000; // Duration of the animation in milliseconds
// Set up the rotation animation
        RotateAnimation rotateAnimation = new RotateAnimation(0, degrees, pivotX, pivotY);
        rotateAnimation.setDuration(duration);
// Start the animation on the target view
        w.startAnimation(rotateAnimation);
        w.setTop(0);
        w.setLeft(w.getWidth());
        w.animate().rotation(degrees).start();

    } //public void RotateView(View w){
    /**
     * Request codes 2 for BLUETOOTH_CONNECT and 44 for RECEIVE_BOOT_COMPLETED, with 3 for
     * BLUETOOTH, let onRequestPermissionsResult tell the answers apart.
     */
    private static final int REQUEST_BLUETOOTH_CONNECT_PERMISSION = 2;
    private static final int REQUEST_BOOT_PERMISSION = 44;
    /**
     * Answers are matched by request code, and an empty grantResults, as when the request is
     * interrupted, is ignored; only the BLUETOOTH_CONNECT branch can ask again, and only if on
     * Android 12 or later the permission still reads as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_BLUETOOTH_CONNECT_PERMISSION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT_PERMISSION);
                }
            }
        }

        if (requestCode == REQUEST_BLUETOOTH_PERMISSION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH);
            }
        }

        if (requestCode == REQUEST_BOOT_PERMISSION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }

    }

    /**
     * Reached through DataCallback; when data changed it reloads the display list and refreshes
     * the lines in place with UpdateValues, without calling GenerateLines.
     */
    @Override
    public void onDataReceived(boolean isUpdated) {
        if(isUpdated){
            currencies = db.DisplayCurrencyAll(true);
            UpdateValues();
        }
        System.out.println("Received data: " + isUpdated);
    }

    /**
     * Acts only on long presses of Back; other keys and short Back presses go to the Activity
     * default.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.isLongPress()) {
                // In edit mode a long Back toggles the selected currency's active flag (0 becomes
                // 1, anything else 0), saves it, redraws and leaves edit mode; isLongPress then
                // makes onKeyUp swallow the Back release.
                if (startEdit){
                    isLongPress = true;
                    Log.d("Deleted","isLongPress");
                    // The timeout is stopped first and started again below only when no line is
                    // selected.
                    CancelTimer();
                    if (taggedView != null) {
                        if (event.isLongPress()) {
                            int active = currencies.get(ctrlIndex).getActive();
                            if (active == 0) {
                                active = 1;
                            } else {
                                active = 0;
                            }
                            currencies.get(ctrlIndex).setActive(active);
                            db.UpdateCurrencyData(currencies.get(ctrlIndex));
                            // Reloads with true, the display list, since edit mode ends here.
                            currencies = db.DisplayCurrencyAll(true);
                            activeVTC.setBackgroundColor(Color.argb(0, 0, 0, 0));
                            Log.d("Deleted", "LineInactive");
                            UpdateValues();
                            GenerateLines();
                            activeVTC = null;
                            lastValue = "";
                            startEdit = false;

                            ResumeThreads();

                            return true;
                        }
                    }

                    ScheduleTimer();

                    return true; // Handle the long press event

                }else{
                    // Outside edit mode a long Back closes the screen and ends the process with
                    // System.exit(0), which also ends the update and socket threads.
                    finish();
                    System.exit(0);
                    return true; // Handle the long press event
                }
            }
            else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reposts the page and screensaver runnables with their full delays and resumes the update
     * thread. Each call adds one more posting, so it must follow a PauseThreads; the callers here
     * call it when leaving edit mode, which Enter began with PauseThreads.
     */
    private void ResumeThreads() {
        if (maxPageNum>0) {
            if(pageChanger != null){
                handler.postDelayed(pageChanger, delayPageNum);
            }
        }

        if (activateScreenSaver) {
            if(screenSaver != null){
                handler.postDelayed(screenSaver, screenSaverDelay);
            }
        }
        if (netUpdate) {
            if(updateThread != null) {
                updateThread.resumeThread();
            }
        }
    }

    /**
     * Edit keys act on release. Every key is consumed, listed or not, so none reach the Activity
     * default; a short Back outside edit mode therefore does nothing.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("Deleted", "dispatchKeyEvent: " + keyCode);
        switch (keyCode){
            // Top-row and keypad digits are appended to the edited cell through AddChar.
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_NUMPAD_0:
                AddChar("0");
                return true; // Event consumed
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_NUMPAD_1:
                AddChar("1");
                return true; // Event consumed
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_NUMPAD_2:
                AddChar("2");
                return true; // Event consumed
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_NUMPAD_3:
                AddChar("3");
                return true; // Event consumed
            case KeyEvent.KEYCODE_NUMPAD_4:
            case KeyEvent.KEYCODE_4:
                AddChar("4");
                return true; // Event consumed
            case KeyEvent.KEYCODE_NUMPAD_5:
            case KeyEvent.KEYCODE_5:
                AddChar("5");
                return true; // Event consumed
            case KeyEvent.KEYCODE_NUMPAD_6:
            case KeyEvent.KEYCODE_6:
                AddChar("6");
                return true; // Event consumed
            case KeyEvent.KEYCODE_NUMPAD_7:
            case KeyEvent.KEYCODE_7:
                AddChar("7");
                return true; // Event consumed
            case KeyEvent.KEYCODE_NUMPAD_8:
            case KeyEvent.KEYCODE_8:
                AddChar("8");
                return true; // Event consumed
            case KeyEvent.KEYCODE_NUMPAD_9:
            case KeyEvent.KEYCODE_9:
                AddChar("9");
                return true; // Event consumed

            // These keys type a decimal point, only in a price column (editCell above 0) and only
            // once per value; the unit column takes whole numbers, parsed with Integer.parseInt on
            // save.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_NUMPAD_DOT:
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_GUIDE:
                if (!enteredValue.contains(".") && editCell>0) AddChar(".");
                return true; // Event consumed

            // Up saves the cell and moves one slot up on the same page, wrapping from slot 0 to
            // 14, same column. On page 1 with 17 currencies, slot 0 up gives slot 14, index 29,
            // clamped to index 16 in slot 1.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                if (startEdit && taggedView != null) {
                    SaveEnteredValue();

                    lineIndex--;
                    if(lineIndex < 0){
                        lineIndex = maxLines;
                    }
                    ctrlIndex = lineIndex+pageNum*(maxLines+1);
                    // Wrap to the last currency instead of an empty line
                    if(ctrlIndex>=currencies.size() ) {
                        ctrlIndex = currencies.size()-1;
                        lineIndex = ctrlIndex-pageNum*(maxLines+1);
                    }
                    taggedView = mainView.findViewWithTag("line_data_" + ctrlIndex);
                    activeVTC = taggedView.findViewWithTag(editCellTag+ctrlIndex);
                    activeVTC.setBackgroundColor(Color.argb(255, 129, 193, 252));
                    lastValue = activeVTC.getText().toString();
                    enteredValue = lastValue;
                    ReScheduleTimer();
                }
                return true; // Event consumed

            // Left saves, then steps the column 0, 2, 1, 0, skipping hidden columns: with achat
            // shown and vente hidden, from the unit column it wraps to 2, drops to 1 and lands on
            // achat.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                if (startEdit && taggedView != null) {
                    SaveEnteredValue();

                    editCell--;
                    if(editCell<0) editCell = 2;
                    if (editCell == 2){
                        if (showVente) {
                            editCellTag = "vente_";
                        }else {
                            editCell--;
                        }
                    }
                    if (editCell == 1){
                        if (showAchat) {
                            editCellTag = "achat_";
                        }else {
                            editCell--;
                        }
                    }

                    if (editCell == 0) editCellTag = "unite_";

                    activeVTC = taggedView.findViewWithTag(editCellTag+ctrlIndex);
                    activeVTC.setBackgroundColor(Color.argb(255, 129, 193, 252));
                    lastValue =activeVTC.getText().toString();

                    enteredValue = lastValue;
                    ReScheduleTimer();
                }
                break;

            // Right steps 0, 1, 2, 0 the same way; with vente hidden, from achat it reaches 2 and
            // wraps back to the unit column.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                if (startEdit && taggedView != null) {
                    SaveEnteredValue();

                    editCell++;
                    if(editCell>2) editCell = 0;

                    if (editCell == 0) {
                        editCellTag = "unite_";
                    }
                    if (editCell == 1){
                        if (showAchat) {
                            editCellTag = "achat_";
                        }else {
                            editCell++;
                        }
                    }
                    if (editCell == 2){
                        if (showVente) {
                            editCellTag = "vente_";
                        }else {
                            editCell=0;
                            editCellTag = "unite_";
                        }
                    }

                    activeVTC = taggedView.findViewWithTag(editCellTag+ctrlIndex);
                    activeVTC.setBackgroundColor(Color.argb(255, 129, 193, 252));
                    lastValue =activeVTC.getText().toString();

                    enteredValue = lastValue;
                    ReScheduleTimer();
                }
                return true; // Event consumed

            // Down moves one slot down, wrapping after 14; past the last currency it returns to
            // slot 0 of the page, so on page 1 with 17 currencies index 16 goes to index 15.
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                if (startEdit && taggedView != null) {
                    SaveEnteredValue();

                    lineIndex++;
                    if(lineIndex > maxLines){
                        lineIndex = 0;
                    }
                    ctrlIndex = lineIndex+pageNum*(maxLines+1);
                    if(ctrlIndex>=currencies.size() ) {
                        lineIndex = 0;
                        ctrlIndex = lineIndex+pageNum*(maxLines+1);
                    }
                    taggedView = mainView.findViewWithTag("line_data_" + ctrlIndex);
                    activeVTC = taggedView.findViewWithTag(editCellTag+ctrlIndex);
                    activeVTC.setBackgroundColor(Color.argb(255, 129, 193, 252));
                    lastValue = activeVTC.getText().toString();
                    enteredValue = lastValue;
                    ReScheduleTimer();
                }
                return true; // Event consumed
            // Enter toggles edit mode on slot lineIndex of the current page, moved to slot 0 when
            // that slot has no currency; lineIndex is kept between sessions, so editing resumes on
            // the last selected slot.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                ctrlIndex = lineIndex+pageNum*(maxLines+1);
                if(ctrlIndex>=currencies.size() ) {
                    lineIndex = 0;
                    ctrlIndex = lineIndex+pageNum*(maxLines+1);
                }
                taggedView = mainView.findViewWithTag("line_data_" + ctrlIndex);
                if (taggedView != null) {
                    // Leaving: saves the cell, stops the timeout, reloads the display list,
                    // redraws the page and restarts the paused work.
                    if(startEdit) {
                        SaveEnteredValue();
                        CancelTimer();
                        currencies = db.DisplayCurrencyAll(true);
                        UpdateValues();
                        GenerateLines();
                        activeVTC = null;
                        lastValue = "";
                        ResumeThreads();
                    }else {
                        // Entering: the page flips, screensaver and update are paused first, so
                        // pageNum, on which ctrlIndex depends, stays fixed; then the edit list is
                        // loaded with false and the cell in the current column is highlighted
                        // before the 10 s timeout starts.
                        PauseThreads();

                        currencies = db.DisplayCurrencyAll(false);
                        UpdateValues();
                        GenerateLines();

                        activeVTC = taggedView.findViewWithTag(editCellTag+ctrlIndex);
                        lastValue =activeVTC.getText().toString();
                        enteredValue = lastValue;
                        activeVTC.setBackgroundColor(Color.argb(255, 129, 193, 252));

                        ScheduleTimer();
                    }
                }
                startEdit = !startEdit;
                return true; // Event consumed

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL:
                // On the release after a handled long press this only clears isLongPress;
                // otherwise in edit mode it drops the last character, so 1.50 becomes 1.5 and a
                // one-character value becomes empty, which SaveEnteredValue stores as 1 or 0.
                if (startEdit || isLongPress) {
                    if (isLongPress) {
                        isLongPress = false;
                        return true; // Event consumed
                    } else {
                        ReScheduleTimer();

                        if (taggedView != null) {
                            Log.d("Deleted", "ShortPress");
                            enteredValue = activeVTC.getText().toString();

                            if (enteredValue.length() > 1) {
                                enteredValue = enteredValue.substring(0, enteredValue.length() - 1);
                                activeVTC.setText(enteredValue);
                            } else {
                                enteredValue = "";
                                activeVTC.setText("");
                            }

                        }
                    }
                }
                return true; // Handle the short press event

            // Channel down moves the selected currency one place later, channel up one place
            // earlier; ordre is first renumbered 0..n-1 so the two values SwapViews exchanges
            // equal the list positions.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (startEdit) {
                    for (int i = 0; i < currencies.size(); i++) {
                        currencies.get(i).setOrdre(i);
                        db.UpdateCurrencyData(currencies.get(i));
                    }
                    if (taggedView != null) {
                        CancelTimer();
                        SwapViews(true);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (startEdit) {
                    for (int i = 0; i < currencies.size(); i++) {
                        currencies.get(i).setOrdre(i);
                        db.UpdateCurrencyData(currencies.get(i));
                    }

                    if (taggedView != null) {
                        CancelTimer();
                        SwapViews(false);
                    }

                }
                return true;
        }
        return true;
    }

    // Swaps the selected line with its next (moveDown) or previous neighbour
    private void SwapViews(boolean moveDown) {
        // oldPos and oldLineIndex keep the selected line's list index and page slot. After the
        // step, ctrlIndex and lineIndex point at the neighbour, with ctrlIndex clamped to
        // 0..size-1.
        int oldPos = ctrlIndex;
        int oldLineIndex = lineIndex;

        // Down is clamped only to the last currency, so from slot 14 of a full page it reaches the
        // first line of the next page; up stops at slot 0. At a limit the neighbour is the
        // selected line itself: moving up from slot 0 leaves ctrlIndex equal to oldPos.
        if (moveDown) {
            lineIndex++;
            if(lineIndex+pageNum*(maxLines+1) > (currencies.size()-1)) lineIndex = currencies.size()-1-pageNum*(maxLines+1);
        }else {
            lineIndex--;
            if(lineIndex < 0) lineIndex = 0;
        }

        ctrlIndex = lineIndex + pageNum*(maxLines+1);

        // The neighbour is looked up before any tag changes; after both retags the selected view
        // carries ctrlIndex and the neighbour oldPos, so each tag again names a list position.
        View otherTaggedView = mainView.findViewWithTag("line_data_" + ctrlIndex);
        otherTaggedView.setTag("line_data_"+oldPos);

        Log.d("Idx","Old "+oldPos+" New "+ctrlIndex);

        // With orders renumbered before the call, moving index 3 down gives currency 4 ordre 3 and
        // currency 3 ordre 4, both saved.
        currencies.get(ctrlIndex).setOrdre(oldPos);
        db.UpdateCurrencyData(currencies.get(ctrlIndex));
        currencies.get(oldPos).setOrdre(ctrlIndex);
        db.UpdateCurrencyData(currencies.get(oldPos));
        taggedView.setTag("line_data_"+ctrlIndex);

        currencies = db.DisplayCurrencyAll(false);
        activeVTC.setBackgroundColor(Color.argb(0, 0, 0, 0));

        // Each view takes the other's slot margin, so the swap shows at once.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = lineIndex*(cellHeight+marge)+marge+marge*lineIndex;
        params.width = cellHeight;
        taggedView.setLayoutParams(params);

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.leftMargin = oldLineIndex*(cellHeight+marge)+marge+marge*oldLineIndex;
        params2.width = cellHeight;
        otherTaggedView.setLayoutParams(params2);

        // UpdateValues refills the lines by their new tags and rewrites the cell tags, so
        // activeVTC, still inside taggedView, now carries editCellTag+ctrlIndex and is highlighted
        // again; the timeout stays cancelled until a key reschedules it.
        UpdateValues();
        GenerateLines();

        activeVTC.setBackgroundColor(Color.argb(255, 129, 193, 252));


    }


    /**
     * Removes the page and screensaver runs still waiting and pauses the update thread; a restore
     * step already posted by a screensaver run is a separate runnable and still runs.
     */
    private void PauseThreads() {
        if (activateScreenSaver) {
            if(screenSaver != null){
                handler.removeCallbacks(screenSaver);
            }
        }

        if (maxPageNum>0) {
            if(pageChanger != null){
                handler.removeCallbacks(pageChanger);
            }
        }

        if (netUpdate) {
            if(updateThread != null) {
                updateThread.pauseThread();
            }
        }
    }

    /**
     * Writes the edited cell back to the selected currency and to the database; it needs activeVTC
     * and ctrlIndex set, as they are in edit mode. Price text is reformatted to three decimals, so
     * 12. becomes 12.000.
     */
    private void SaveEnteredValue() {
            activeVTC.setBackgroundColor(Color.argb(0, 0, 0, 0));
            lastValue = activeVTC.getText().toString();
            // An emptied cell, or one holding only the point, is saved as "1" in the unit column
            // and as "0" in the achat or vente columns.
            if (lastValue.length() == 0 || lastValue.equals(".")) {
                if (editCell>0) lastValue = "0";
                else lastValue = "1";
            }
            // editCell is always 0 to 2, so this covers both price columns.
            if((editCell>0) && (editCell <3)) {
                float vl = Float.parseFloat(lastValue);
                activeVTC.setText(String.format(Locale.US,"%.3f",vl));
            }

            switch (editCell) {
                case 0:
                    currencies.get(ctrlIndex).setUnite(Integer.parseInt(lastValue));
                    break;
                case 1:
                    currencies.get(ctrlIndex).setAchat(Float.parseFloat(lastValue));
                    break;
                case 2:
                    currencies.get(ctrlIndex).setVente(Float.parseFloat(lastValue));
                    break;
            }

        db.UpdateCurrencyData(currencies.get(ctrlIndex));
    }

    /**
     * Appends one character while editing and while the value has fewer than 6 characters: 1.500
     * takes one more digit to 1.5002, 12.345 takes none until one is deleted. Outside edit mode it
     * still restarts the timeout, whose task does nothing while activeVTC is null.
     */
    public void AddChar(String chr) {
        ReScheduleTimer();

        if(startEdit && (enteredValue.length()<6)) {
            if (taggedView != null) {
                enteredValue += chr;
                activeVTC.setText(enteredValue);
            }
        }
    }

    /**
     * After 10000 ms without a key, the task saves the cell and leaves edit mode as Enter would,
     * but it does not reload the list. The task hands its work to the UI thread, which alone may
     * change the views.
     */
    public void ScheduleTimer() {
        // Each call makes a new Timer and overwrites the field, so only the latest one can be
        // cancelled later.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread; runOnUiThread moves the save and
                // view changes to the UI thread, and a null activeVTC means edit mode has already
                // ended.
                runOnUiThread(() -> {
                if (activeVTC != null){
                    SaveEnteredValue();
                    lastValue = "";
                    startEdit = false;
                    activeVTC = null;
                    ResumeThreads();
                }
                });
            }
        }, 10000); // delay in milliseconds
    } //public void ScheduleTimer() {

    /**
     * Called on each edit key, so the 10 s timeout counts from the last key press.
     */
    public void ReScheduleTimer() {
        CancelTimer();
        ScheduleTimer();
    }

    public void CancelTimer(){
        if (timer!=null) timer.cancel();
    }

    /**
     * Logs only while enableDebug is true, as it starts.
     */
    private void LogMsg( String Tag,String Msg){
        if (enableDebug==true){
            Log.d(Tag,Msg);
        }
    }

    /**
     * Builds and attaches the line for currency i, its flag scaled by vZoomFactor. The outer tag
     * and the attach delay (nbLignes*150 ms) use nbLignes, while the cell tags, key and margin use
     * i, so callers keep nbLignes equal to i.
     */
    public void CreateLine(int i) {

        View customControl = LayoutInflater.from(this).inflate(R.layout.template_1, null);
        customControl.setTag("line_data_" + nbLignes);
        viewKeyMap.put(i,currencies.get(i).getId_auto());
        RelativeLayout mainTempLayout = customControl.findViewById(R.id.mainTempLayout);

        if (i%2==0) {
            mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_0);
        } else {
            mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_1);
        }

        int viewId = resources.getIdentifier("text_achat", "id", this.getPackageName());
        if (showAchat && (viewId != 0)) {
            TextView titleTextView = customControl.findViewById(viewId);
            float vl = currencies.get(i).getAchat();
            titleTextView.setText(String.format(Locale.US,"%.3f",vl));
            titleTextView.setTag("achat_"+i);
        }
        viewId = resources.getIdentifier("text_vente", "id", this.getPackageName());
        if (showVente && (viewId != 0)) {
            TextView titleTextView = customControl.findViewById(viewId);
            float vl = currencies.get(i).getVente();
            titleTextView.setText(String.format(Locale.US,"%.3f",vl));
            titleTextView.setTag("vente_"+i);
        }

        TextView titleTextView=customControl.findViewById(R.id.text_unite);
        titleTextView.setText(String.valueOf(currencies.get(i).getUnite()));
        titleTextView.setTag("unite_"+i);

        titleTextView=customControl.findViewById(R.id.devise);
        titleTextView.setText(currencies.get(i).getCodeIso());
        titleTextView.setTag("devise_"+i);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = i*(cellHeight+marge)+marge+marge*i;
        params.width = cellHeight;

        customControl.setLayoutParams(params);
        ImageView image = customControl.findViewById(R.id.imageView);
        image.setVisibility(View.VISIBLE);
        inputStream = null;
        try {
            inputStream = assetManager.open("flags/"+currencies.get(i).getDrapeau());
            Drawable imageDrawable = Drawable.createFromStream(inputStream, null);
            image.setImageDrawable(imageDrawable);
            inputStream.close();
            image.setScaleX(vZoomFactor);
            image.setScaleY(vZoomFactor);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                inputStream = assetManager.open("flags/flagNotF.png");
                Drawable imageDrawable = Drawable.createFromStream(inputStream, null);
                image.setImageDrawable(imageDrawable);
                inputStream.close();
                image.setScaleX(vZoomFactor);
                image.setScaleY(vZoomFactor);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        if (i>maxLines) {
            customControl.setVisibility(View.INVISIBLE);
            mainView.addView(customControl);
        }else {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            customControl.setAnimation(fadeInAnimation);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainView.addView(customControl);
                    mainView.invalidate();
                }
            }, nbLignes * 150);
        }
    }

    /**
     * Builds blank line i with key 0 and a hidden flag and attaches it, at once but hidden past
     * slot 14, or after i*150 ms with a fade-in; UpdateValues calls it to pad to whole pages and
     * counts it in nbLignes itself.
     */
    private void CreateEmptyLine(int i) {
        View customControl = LayoutInflater.from(this).inflate(R.layout.template_1, null);
        customControl.setTag("line_data_" + i);
        viewKeyMap.put(i,0);
        RelativeLayout mainTempLayout = customControl.findViewById(R.id.mainTempLayout);

        if (i%2==0) {
            mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_0);
        } else {
            mainTempLayout.setBackgroundResource(R.mipmap.t1_backr_1);
        }

        int viewId = resources.getIdentifier("text_achat", "id", this.getPackageName());
        if (showAchat && (viewId != 0)) {
            TextView titleTextView = customControl.findViewById(viewId);
            titleTextView.setText("");
            titleTextView.setTag("achat_"+i);
        }
        viewId = resources.getIdentifier("text_vente", "id", this.getPackageName());
        if (showVente && (viewId != 0)) {
            TextView titleTextView = customControl.findViewById(viewId);
            titleTextView.setText("");
            titleTextView.setTag("vente_"+i);
        }

        TextView titleTextView=customControl.findViewById(R.id.text_unite);
        titleTextView.setText("");
        titleTextView.setTag("unite_"+i);

        titleTextView=customControl.findViewById(R.id.devise);
        titleTextView.setText("");
        titleTextView.setTag("devise_"+i);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = i*(cellHeight+marge)+marge+marge*i;
        params.width = cellHeight;
        customControl.setLayoutParams(params);

        ImageView image = customControl.findViewById(R.id.imageView);
        image.setVisibility(View.INVISIBLE);

        if (i>maxLines) {
            customControl.setVisibility(View.INVISIBLE);
            mainView.addView(customControl);
        }else {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            customControl.setAnimation(fadeInAnimation);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainView.addView(customControl);
                    mainView.invalidate();
                }
            }, i*150);
            }
    }

    /**
     * Listens on TCP port 8080, takes one client, logs each text line it sends until the stream
     * ends, then closes the reader and both sockets and the thread ends, so only one client is
     * served. The local serverSocket hides the field of that name, while the reader and client
     * socket go into fields.
     */
    private class ServerThread implements Runnable {
        @Override
        public void run() {
            ServerSocket serverSocket = null;
            try {
                // Gives this thread a Looper; no loop is started here.
                Looper.prepare();
                serverSocket = new ServerSocket(8080);
                // accept blocks this thread until a client connects.
                clientSocket = serverSocket.accept();
                Log.d("ServerThread", "Client connected");
                inputReader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                String data;
                // readLine returns null when the client closes its side, which ends the loop.
                while ((data = inputReader.readLine()) != null) {
                    Log.d("ServerThread", "Received data: " + data);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs whether reading ended or failed; a failing close is only printed.
                try {
                    if (inputReader != null) {
                        inputReader.close();
                    }
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
