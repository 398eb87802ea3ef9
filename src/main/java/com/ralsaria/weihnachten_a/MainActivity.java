package com.ralsaria.weihnachten_a;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.Purchase;

import receivers.BroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import billing.AcknowledgeParams;
import billing.BillingConnection;
import billing.BillingResponse;
import billing.BillingResults;
import billing.BillingTask;
import billing.PlayBillingClient;
import billing.ProductInfo;
import billing.PurchaseUpdateListener;
import billing.PurchaseUpdateReceiver;
import billing.TimeoutTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.purchase.AudioPermissionListener;
import app.purchase.BillingSetupListener;
import app.purchase.DismissDialogListener;
import app.purchase.InformationClickListener;
import app.purchase.MixCallback;
import app.purchase.PurchaseClickListener;
import app.purchase.PurchaseUpdateHandler;

import billingutil.BillingLog;
import billingutil.FixedList;

import ffmpeg.CommandRunner;

import tasks.FFmpegTask;

/**
 * Each player setup path registers this activity as prepared and completion listener, and the
 * billing client built in onCreate is given this activity as its purchase listener.
 */
public class MainActivity extends AppCompatActivity implements PurchaseUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Assigned in onCreate; every runJavascript call and the back handling go through it, so those
     * must not run before onCreate.
     */
    public WebView webView = null;
    /**
     * Non-null only while a take is being recorded: the record command creates it, and the pause
     * command stops, releases and clears it before the peak check.
     */
    public MediaRecorder recorder;
    /**
     * Holds the current take; preparePlayer0 points it at records/Recording<index>.m4a, and seekTo
     * shifts it against the other players by audioOffset.
     */
    public MediaPlayer player0 = new MediaPlayer();
    /**
     * Players 1 to 4 are loaded by the setupplayer command from the audios or records folder, and
     * only their durations are reported to the page.
     */
    public MediaPlayer player1 = new MediaPlayer();
    public MediaPlayer player2 = new MediaPlayer();
    public MediaPlayer player3 = new MediaPlayer();
    public MediaPlayer player4 = new MediaPlayer();
    /**
     * Number of the selected song, set by setsong; it is spliced into the names Recording<n>.m4a,
     * Audio<n>_1 to _3.m4a and NotenExport<n>.pdf.
     */
    public int recordingIndex;
    /**
     * Decoded song title from setsong, used for the shared score PDF and the mix file name; it
     * stays null until the first setsong.
     */
    public String songName;

    /**
     * Set by setcalibration and cleared by setsong and deleteRecording; positive values delay the
     * take against the backing tracks, negative values delay the backing tracks.
     */
    public int audioOffset = 0; // offset of the recording in milliseconds

    /**
     * True while a download dialog opened by a missing audio file is waiting; it keeps a second
     * dialog from opening and makes the later button send the page to gesungenes.html.
     */
    public boolean downloadPending = false;

    /**
     * Id returned by DownloadManager.enqueue; downloadReceiver ignores completion broadcasts
     * carrying any other id.
     */
    public long downloadId;
    public static final int DEFAULT_INDEX = 0;

    //billing
    public PlayBillingClient billingClient;
    /**
     * Passed to the purchase query; queryPurchases throws on null and reports an empty list when
     * it is empty.
     */
    public String productType = "inapp";
    /**
     * handlePurchase acts only on purchases whose product list contains this id; other products
     * are ignored.
     */
    public String productId = "com.example.christmas.full";

    public ProductInfo purchaseListener = null;

    public String pendingInfo = "";

    /**
     * Receives acknowledgement results, including the direct calls handlePurchase makes when an
     * acknowledgement cannot be started.
     */
    public PurchaseUpdateHandler purchaseCallback = new PurchaseUpdateHandler(this);


    /**
     * Looked up or created on the first service connection on API 26 and later; both unzip
     * notifications post to its id christklang.
     */
    public NotificationChannel notificationChannel;
    /**
     * Assigned when the user starts the download; downloadReceiver queries it, so it holds a value
     * only after that click.
     */
    public DownloadManager downloadManager;

    /**
     * Last volume given to each player through setPlayerVolume, with 1.00 meaning unchanged; the
     * mix command builds its FFmpeg volume filters from these values.
     */
    public float volume0 = 1.00f;
    public float volume1 = 1.00f;
    public float volume2 = 1.00f;
    public float volume3 = 1.00f;

    /**
     * Set in onPrepared and cleared whenever a player is reset; start, pause and seek calls are
     * guarded by these flags because a MediaPlayer rejects them before it is prepared.
     */
    public boolean isPlayer0Ready = false;
    public boolean isPlayer1Ready = false;
    public boolean isPlayer2Ready = false;
    public boolean isPlayer3Ready = false;
    public boolean isPlayer4Ready = false;

    // Is Downloading
    public boolean isDownloading = false;


    /**
     * Handles the DownloadManager completion broadcast registered in showDownloadDialog, and
     * unregisters itself on both outcomes so the next download can register it again.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context mContext, Intent intent) {

            /* Fetching the download id received with the broadcast */
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            /* Checking if the received broadcast is for our enqueued download by matching download id */
            if (downloadId == id) {
                /* A failed or cancelled download stays needed and is offered again */
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                // The status row is read by id; an empty cursor counts as failure, so
                // needsDownload stays true and the dialog can be offered again.
                boolean successful = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                cursor.close();
                if (!successful) {
                    // isDownloading is cleared so a later missing file can reopen the dialog.
                    unregisterReceiver(downloadReceiver);
                    MainActivity.this.isDownloading = false;
                    return;
                }

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                sharedPreferences.edit().putBoolean("needsDownload", false).apply();
                // Version 6 marks the current archive; onCreate and unlockFullVersion compare
                // against it to decide whether a download is still needed.
                sharedPreferences.edit().putInt("downloadVersion", 6).apply();

                Log.d("weihnacht", "Audio download complete, Unzip");
                unregisterReceiver(downloadReceiver);

                // Unpacking runs on UnzipTask's background thread; from here on only the
                // isunzipping flag and the archive's presence let onCreate resume an interrupted
                // run.
                UnzipTask unzipTask = new UnzipTask();
                unzipTask.execute("");
            }
        }
    };

    /**
     * Bound by UnzipTask.onPreExecute and unbound in its onPostExecute; on connect it also starts
     * KillNotificationService and posts the ongoing notification 777 that onPostExecute cancels.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // startService can throw IllegalStateException when the app may not start services;
            // the error is logged and the notification is still posted.
            try {
                Intent serviceIntent = new Intent(MainActivity.this, KillNotificationService.class);
                startService(serviceIntent);
            } catch (IllegalStateException ex) {
                Log.e("weihnacht", "Illegal State Exception on connecting service");
            }

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from API 26; on older versions the builder's
            // channel id is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel = manager.getNotificationChannel("christklang");
                // The channel is created once; later connections reuse the registered one.
                if (notificationChannel == null) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    notificationChannel = new NotificationChannel("christklang", "ChristKlang", importance);
                    notificationChannel.setDescription("ChristKlang");
                    notificationChannel.enableVibration(false);
                    manager.createNotificationChannel(notificationChannel);
                }
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this, "christklang");
            mBuilder.setContentTitle("ChristKlang");
            mBuilder.setContentText("Entzippe Daten");
            // Ongoing, so it cannot be swiped away while unzipping; id 777 is the one cancelled
            // after the unzip ends.
            mBuilder.setOngoing(true);
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_download));

            manager.notify(777, mBuilder.build());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // NO-OP
        }
    };

    /**
     * Maps the digit strings 0 to 4 to the five players and returns null for anything else, so a
     * caller with another digit gets a null player.
     */
    public final MediaPlayer getPlayer(String player) {
        MediaPlayer thePlayer = null;
        switch (player) {
            case "0":
                thePlayer = player0;
                break;
            case "1":
                thePlayer = player1;
                break;
            case "2":
                thePlayer = player2;
                break;
            case "3":
                thePlayer = player3;
                break;
            case "4":
                thePlayer = player4;
                break;
        }
        return thePlayer;
    }

    /**
     * Unlocks the full version for a purchase of productId and, when it is marked unacknowledged,
     * sends an acknowledgement whose result reaches purchaseCallback; onPurchasesUpdated calls it
     * for each purchase of an OK or already-owned update.
     */
    public final void handlePurchase(Purchase purchase) {
        Log.e("weihnacht", "Handling purchase: " + purchase.a);

        ArrayList<String> products = new ArrayList<>();

        JSONObject info = purchase.c;

        // From JSON
        if (info.has("productIds")) {
            // A productIds array takes precedence over a single productId key; with neither, the
            // list stays empty and nothing happens.
            JSONArray jsonArray = info.optJSONArray("productIds");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    products.add(jsonArray.optString(i));
                }
            }
        } else if (info.has("productId")) {
            products.add(info.optString("productId"));
        }


        for (String prod : products) {

            if (prod.equals(productId)) {

                JSONObject jo = purchase.c;
                // A missing purchaseState reads as 1; state 4 maps to 2 and is skipped, every
                // other state maps to 1 and unlocks, so 0 and 1 both unlock.
                int purchaseState = jo.optInt("purchaseState", 1);
                int purchaseStateValue = (purchaseState != 4) ? 1 : 2;
                int PURCHASE_STATE_PURCHASED = purchaseStateValue;


                if (PURCHASE_STATE_PURCHASED == 1) { // Purchase is valid
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(jo.optLong("purchaseTime"));
                    // The log time uses the locale's medium date and short time pattern, prefixed
                    // with the abbreviated weekday name.
                    SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                    String pattern = sdf.toLocalizedPattern();
                    final SimpleDateFormat sdf1 = new SimpleDateFormat("EEE, " + pattern, Locale.getDefault());
                    Log.e("weihnacht", "Purchase confirmed at time = " + sdf1.format(cal.getTime()));


                    // evaluateJavascript must run on the UI thread, so the page call is posted
                    // there rather than made directly.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // UNLOCK FEATURES!!
                            runJavascript("UnlockFullVersion();");
                        }
                    });

                    // Stores the unlock marker and may open the download dialog; unlike the page
                    // call it runs on the current thread.
                    unlockFullVersion();

                    // A missing acknowledged key reads as true, so only purchases explicitly
                    // marked unacknowledged are acknowledged.
                    if (!jo.optBoolean("acknowledged", true)) {
                        // The token comes from token, falling back to purchaseToken, and to an
                        // empty string when neither exists.
                        final String PURCHASE_TOKEN = jo.optString("token", jo.optString("purchaseToken"));
                        if (PURCHASE_TOKEN == null) {
                            throw new IllegalArgumentException("Purchase token must be set");
                        }


                        AcknowledgeParams params = new AcknowledgeParams();
                        params.purchaseToken = PURCHASE_TOKEN;

                        final PlayBillingClient google = billingClient;
                        // Each path that cannot start the acknowledgement still calls
                        // onAcknowledgePurchaseResponse, so the callback runs whether or not the
                        // request is sent.
                        if (!google.isReady()) {
                            BillingResponse apache = BillingResults.SERVICE_DISCONNECTED;
                            PurchaseUpdateHandler stopCallback = purchaseCallback;
                            stopCallback.onAcknowledgePurchaseResponse();
                        } else if (TextUtils.isEmpty(params.purchaseToken)) {
                            BillingLog.warn("BillingClient", "Please provide a valid purchase token.");
                            BillingResponse facebook = BillingResults.EMPTY_PURCHASE_TOKEN;
                            PurchaseUpdateHandler stopCallback = purchaseCallback;
                            stopCallback.onAcknowledgePurchaseResponse();
                        } else if (!google.ackSupported) {
                            BillingResponse apache2 = BillingResults.FEATURE_NOT_SUPPORTED;
                            PurchaseUpdateHandler stopCallback = purchaseCallback;
                            stopCallback.onAcknowledgePurchaseResponse();
                        } else {
                            // Task type 3 is queued with a 30000 ms timeout handled by
                            // TimeoutTask; a null result from executeAsync means it was not
                            // queued.
                            if (google.executeAsync(new BillingTask(google, params, purchaseCallback, 3), 30000L, new TimeoutTask(purchaseCallback, 3), google.callbackHandler()) == null) {
                                BillingResponse amazon = google.connectionTimeoutResult();
                                PurchaseUpdateHandler stopCallback = purchaseCallback;
                                stopCallback.onAcknowledgePurchaseResponse();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Raises Temp.m4a by the peak headroom minus 3 dB into Recording<index>.m4a; for a peak of
     * -12.5 dB, maxVolume is 12.5 and the gain 9.5 dB, so the new peak lands near -3 dB.
     */
    public final void normalizeRecording(float maxVolume) {
        float newVolume = maxVolume - 3.00f;

        Log.e("weihnacht", "Noramlizing with gain: " + newVolume);

        String tempPath = getExternalFilesDir(null).getAbsolutePath() + "/records/Temp.m4a";
        String finalPath = getExternalFilesDir(null).getAbsolutePath() + "/records/Recording" + recordingIndex + ".m4a";

        // FFmpeg's volume filter applies the gain in dB; the result is read from
        // CommandRunner.lastReturnCode right after the call.
        CommandRunner.execute("-i " + tempPath + " -af volume=" + newVolume + "dB " + finalPath);

        int rc = CommandRunner.lastReturnCode;
        if (rc == 0) {
            Log.i("mobile-ffmpeg", "Command execution completed successfully.");
            // Temp.m4a is deleted only after success; a failure falls back to finishRecording,
            // which moves the unnormalized take into place.
            File tempFile = new File(getExternalFilesDir(null) + "/records/Temp.m4a");
            tempFile.delete();

            preparePlayer0();

        } else if (rc == 255) {
            Log.i("mobile-ffmpeg", "Command execution cancelled by user.");
        } else {
            Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", rc));
            Log.i("mobile-ffmpeg", CommandRunner.lastOutput());

            finishRecording();
        }

        Log.e("weihnacht", "Normalized");
    }


    /**
     * Dispatches on the billing response code: 0 and 7 hand every purchase to handlePurchase, the
     * other codes are only logged.
     */
    @Override
    public final void onPurchasesUpdated(BillingResponse billingResult, List<Purchase> purchases) {

        switch (billingResult.responseCode) {
            case 0:
                // An OK result with a null list falls through to the unhandled-code log.
                if (purchases != null) {
                    Log.e("weihnacht", "Number of purchases on purchse updated: " + purchases.size());
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                    break;
                }
                Log.e("weihnacht", "**** Purchase updated with unhandled response code: " + billingResult.responseCode);
                break;
            case 1:
                // Handle an error caused by a user cancelling the purchase flow.
                Log.e("weihnacht", "User cancelled purchase");
                break;
            // An already-owned result still runs each purchase through handlePurchase, so an owner
            // who tries to buy again is unlocked as well.
            case 7:
                Log.e("weihnacht", "Already owned");
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
                break;
            case 2:
                // service unavailable right now. Please try later
                Log.e("weihnacht", "**** In-App service unavailable");
                break;
            case 4:
                // Chosen product not available for purchase for this user
                Log.e("weihnacht", "**** Requested purchase is unavailable");
                break;
            default:
                // Handle any other error codes.
                Log.e("weihnacht", "**** Purchase updated with unhandled response code: " + billingResult.responseCode);
        }
    }


    /**
     * Back walks the page history first and closes the activity only when the page has none.
     */
    @Override
    public final void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Any player reaching its end pauses every prepared player and tells the page through
     * audioEnded, so the first track to finish ends playback for all.
     */
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {

        if (isPlayer0Ready) player0.pause();
        if (isPlayer1Ready) player1.pause();
        if (isPlayer2Ready) player2.pause();
        if (isPlayer3Ready) player3.pause();
        if (isPlayer4Ready) player4.pause();

        runJavascript("audioEnded();");

    }

    /**
     * Starts every prepared player, from 4 down to 0; the record command calls it just before
     * recorder.start.
     */
    public final void playAll() {
        // Play All
        if (isPlayer4Ready) player4.start();
        if (isPlayer3Ready) player3.start();
        if (isPlayer2Ready) player2.start();
        if (isPlayer1Ready) player1.start();
        if (isPlayer0Ready) player0.start();
    }


    /**
     * Moves Temp.m4a to Recording<index>.m4a unchanged and reloads player 0 with it; used when no
     * normalization is needed or when measuring or normalizing fails.
     */
    public final void finishRecording() {
        File tempFile = new File(getExternalFilesDir(null) + "/records/Temp.m4a");
        File destFile = new File(getExternalFilesDir(null) + "/records/Recording" + recordingIndex + ".m4a");
        tempFile.renameTo(destFile);
        preparePlayer0();
    }


    /**
     * Requests owned purchases of productType with a fresh PurchaseUpdateHandler; when the client
     * is not ready, the type is empty or the task cannot be queued, the handler gets an empty list
     * instead.
     */
    public final void queryPurchases() {
        PlayBillingClient client = billingClient;
        String type = productType;
        if (type == null) {
            throw new IllegalArgumentException("Product type must be set");
        }
        PurchaseUpdateHandler callback = new PurchaseUpdateHandler(this);
        if (!client.isReady()) {
            callback.onPurchasesUpdated(FixedList.EMPTY);
        } else if (TextUtils.isEmpty(type)) {
            BillingLog.warn("BillingClient", "Please provide a valid product type.");
            callback.onPurchasesUpdated(FixedList.EMPTY);
        } else if (client.executeAsync(new BillingTask(client, type, callback, 1), 30000L, new TimeoutTask(callback, 0), client.callbackHandler()) == null) {
            client.connectionTimeoutResult();
            callback.onPurchasesUpdated(FixedList.EMPTY);
        }
    }


    /**
     * Configures the WebView, connects billing, installs the command URL handler, creates folders
     * and copies bundled audio, loads the page with its query flags, then resumes an unzip, offers
     * the download and opens a file passed by intent, in that order.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        // JavaScript is needed both for the page itself and for every runJavascript call back into
        // it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        WebView.setWebContentsDebuggingEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Lets media in the page start without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // BILLING
        billingClient = new PlayBillingClient(true, this, this);

        BillingSetupListener dialogsListener = new BillingSetupListener(this);

        // The client is built anew on each onCreate; state 1 means connecting and 3 closed, and
        // only other states, such as 0 after a failed attempt, start a new connection.
        if (billingClient.isReady()) {
            BillingLog.verbose("BillingClient", "Service connection is valid. No need to re-initialize.");
            dialogsListener.onBillingSetupFinished(BillingResults.ALREADY_CONNECTED);
        } else if (billingClient.connectionState == 1) {
            BillingLog.warn("BillingClient", "Client is already in the process of connecting to billing service.");
            dialogsListener.onBillingSetupFinished(BillingResults.CLIENT_CONNECTING);
        } else if (billingClient.connectionState == 3) {
            BillingLog.warn("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
            dialogsListener.onBillingSetupFinished(BillingResults.SERVICE_DISCONNECTED);
        } else {
            // Marked as connecting before any binding, so a repeat call during setup lands in the
            // connecting branch.
            billingClient.connectionState = 1;
            BroadcastManager connector = billingClient.broadcastManager;
            Objects.requireNonNull(connector);
            IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            intentFilter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
            PurchaseUpdateReceiver receiver = (PurchaseUpdateReceiver) connector.receiver;
            Context context = (Context) connector.context;
            // The registered flag keeps the purchase receiver from being registered twice.
            if (!receiver.registered) {
                context.registerReceiver((PurchaseUpdateReceiver) receiver.manager.receiver, intentFilter);
                receiver.registered = true;
            }
            BillingLog.verbose("BillingClient", "Starting in-app billing setup.");
            billingClient.serviceConnection = new BillingConnection(billingClient, dialogsListener);
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            // Resolves the billing service by its bind intent; the first match must belong to the
            // expected package and name a class, otherwise billing is reported unavailable.
            List<ResolveInfo> queryIntentServices = billingClient.context.getPackageManager().queryIntentServices(intent, 0);
            if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
                ServiceInfo serviceInfo = queryIntentServices.get(0).serviceInfo;
                if (serviceInfo != null) {
                    String packageName = serviceInfo.packageName;
                    String serviceName = serviceInfo.name;
                    if (!"com.android.vending".equals(packageName) || serviceName == null) {
                        BillingLog.warn("BillingClient", "The device doesn't have valid Play Store.");
                        billingClient.connectionState = 0;
                        BillingLog.verbose("BillingClient", "Billing service unavailable on device.");
                        dialogsListener.onBillingSetupFinished(BillingResults.BILLING_UNAVAILABLE);
                    } else {
                        ComponentName componentName = new ComponentName(packageName, serviceName);
                        Intent intent2 = new Intent(intent);
                        intent2.setComponent(componentName);
                        intent2.putExtra("playBillingLibraryVersion", billingClient.libraryVersion);
                        // Flag 1 is Context.BIND_AUTO_CREATE; a false return means the bind was
                        // refused, and the state falls back to 0.
                        if (billingClient.context.bindService(intent2, billingClient.serviceConnection, 1)) {
                            BillingLog.verbose("BillingClient", "Service was bonded successfully.");
                        } else {
                            BillingLog.warn("BillingClient", "Connection to Billing service is blocked.");
                            billingClient.connectionState = 0;
                            BillingLog.verbose("BillingClient", "Billing service unavailable on device.");
                            dialogsListener.onBillingSetupFinished(BillingResults.BILLING_UNAVAILABLE);
                        }
                    }
                } else {
                    // Each unavailable path resets the state to 0, so a later onCreate may try
                    // again, and reports BILLING_UNAVAILABLE to the listener.
                    billingClient.connectionState = 0;
                    BillingLog.verbose("BillingClient", "Billing service unavailable on device.");
                    dialogsListener.onBillingSetupFinished(BillingResults.BILLING_UNAVAILABLE);
                }
            } else {
                billingClient.connectionState = 0;
                BillingLog.verbose("BillingClient", "Billing service unavailable on device.");
                dialogsListener.onBillingSetupFinished(BillingResults.BILLING_UNAVAILABLE);
            }
        }

        // Commands sent by the web page as pseudo urls
        webView.setWebViewClient(new WebViewClient() {

            // Treats navigations whose URL starts with a known command word as commands and
            // cancels them by returning true. Prefixes are tested in this order, so a new command
            // that begins with an earlier word, for example anything starting with play, would be
            // caught by that earlier branch.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                Log.v("weihnacht", "shouldOverrideUrlLoading url:" + url);

                if (url.startsWith("setupplayer")) {


                    // After the prefix the first character is the player digit; exactly two
                    // characters mean reset only, longer strings carry a URL-encoded file name
                    // from the third character on, so 1/Audio1_1.m4a loads Audio1_1.m4a into
                    // player 1.
                    url = url.replace("setupplayer:", "");
                    MediaPlayer thePlayer = getPlayer("" + url.charAt(0));

                    if (url.length() == 2) {

                        Log.v("weihnacht", "Set up player: " + url.charAt(0));

                        thePlayer.setOnPreparedListener(MainActivity.this);

                        // Reset returns the player to idle so it can take a new data source; the
                        // ready flag is cleared below to match.
                        thePlayer.reset();

                        // The reset also restores full volume and stores it in the matching volume
                        // field.
                        setPlayerVolume(Integer.parseInt("" + url.charAt(0)), 1.00f);

                        thePlayer.setOnCompletionListener(MainActivity.this);

                        if (thePlayer == player0) {
                            isPlayer0Ready = false;
                        } else if (thePlayer == player1) {
                            isPlayer1Ready = false;
                        } else if (thePlayer == player2) {
                            isPlayer2Ready = false;
                        } else if (thePlayer == player3) {
                            isPlayer3Ready = false;
                        } else if (thePlayer == player4) {
                            isPlayer4Ready = false;
                        }

                    } else {

                        String fileName = url.substring(2);
                        try {
                            // A decoding failure is printed and the raw name is used.
                            fileName = URLDecoder.decode(fileName, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        Log.v("weihnacht", "Set up player: " + url.charAt(0) + " : " + fileName);

                        try {
                            File checkFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/audios/" + fileName);

                            // The audios folder is searched before records, so a recording named
                            // like a backing file is shadowed by it.
                            if (checkFile.exists()) {
                                thePlayer.setDataSource(getExternalFilesDir(null).getAbsolutePath() + "/audios/" + fileName);
                                // Preparation is asynchronous; the ready flag is set later in
                                // onPrepared.
                                thePlayer.prepareAsync();
                            } else {
                                checkFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/records/" + fileName);

                                if (checkFile.exists()) {

                                    thePlayer.setDataSource(getExternalFilesDir(null).getAbsolutePath() + "/records/" + fileName);
                                    thePlayer.prepareAsync();
                                } else {
                                    Log.e("weihnacht", "File does not exist: " + checkFile.getName());


                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                                    // Unzip & Download pending?
                                    if (!isDownloading && !downloadPending && sharedPreferences.getBoolean("needsDownload", false)) {
                                        // The dialog opens only when no download or unzip is
                                        // running, none is already waiting and needsDownload is
                                        // set, so a run of missing files shows it once.
                                        downloadPending = true;
                                        showDownloadDialog();
                                    }


                                }
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                } else if (url.startsWith("mail")) {
                    String urlDecoded = null;
                    try {
                        urlDecoded = URLDecoder.decode(url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (urlDecoded != null) {
                        // Parse the url
                        String content = urlDecoded.split("mail://")[1];

                        String[] contentSplit = content.split("\\$"); // Braucht man die escape-sequenz...

                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/html");

                        /* Fill it with Data */
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{contentSplit[0]});

                        // Title?
                        if (contentSplit.length > 1)
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, contentSplit[1]);

                        if (contentSplit.length > 2)
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, contentSplit[2]);

                        /* Send it off to the Activity-Chooser */
                        startActivity(Intent.createChooser(intent, "Send eMail"));
                    }

                } else if (url.startsWith("play")) {

                    // Starts the prepared players without recording.
                    playAll();

                } else if (url.startsWith("pause")) {

                    // Pause also ends a running recording: the recorder is stopped and released,
                    // then checkRecordingVolume normalizes or moves Temp.m4a and reloads player 0.
                    if (isPlayer0Ready) player0.pause();
                    if (isPlayer1Ready) player1.pause();
                    if (isPlayer2Ready) player2.pause();
                    if (isPlayer3Ready) player3.pause();
                    if (isPlayer4Ready) player4.pause();

                    if (recorder != null) {
                        try {
                            recorder.stop();
                            recorder.release();
                            // Cleared before the peak check, so a second pause finds no recorder
                            // to stop.
                            recorder = null;
                            checkRecordingVolume();

                        } catch (Exception e) {
                            // If stopping throws, the peak check is skipped and Temp.m4a stays as
                            // it is.
                            Log.e("weihnacht", "Media Recorder can not stop: " + e.getMessage());
                        }
                    }

                } else if (url.startsWith("rewind")) {


                    // Rewind goes through seekTo so audioOffset is applied.
                    seekTo(0);

                } else if (url.startsWith("setvolume")) {
                    // Drops the ten-character prefix setvolume:, so setvolume:2/0.5 sets player 2
                    // to half volume.
                    url = url.substring(10);
                    String[] splitUrl = url.split("/");

                    setPlayerVolume(Integer.parseInt(splitUrl[0]), Float.parseFloat(splitUrl[1]));

                } else if (url.startsWith("purchase")) {

                    // Button ids -1, -2 and -3 are AlertDialog's positive, negative and neutral
                    // slots.
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle(getString(R.string.purchase));
                    String purchaseText = getString(R.string.purchasetext);
                    alertDialog.setMessage(purchaseText);
                    alertDialog.setCancelable(true);
                    alertDialog.setButton(-1, getString(R.string.purchasenow), new PurchaseClickListener(MainActivity.this));
                    alertDialog.setButton(-2, getString(R.string.voucher), new InformationClickListener(MainActivity.this));
                    alertDialog.setButton(-3, getString(R.string.later), new DismissDialogListener());
                    alertDialog.show();

                } else if (url.toLowerCase().startsWith("dogoodstuff")) {

                    // Matched case-insensitively, unlike the other commands, and calls
                    // unlockFullVersion directly.
                    unlockFullVersion();

                } else if (url.startsWith("sharescore")) {

                    // The score is copied from the asset Web/NotenExport<index>.pdf to the files
                    // root, renamed to <songName>.pdf and shared through the FileProvider
                    // authority, which grants the receiving app read access.
                    File file = new File(getExternalFilesDir(null) + "/NotenExport" + recordingIndex + ".pdf");
                    File theScriptFile = new File(getExternalFilesDir(null) + "/" + songName + ".pdf");


                    // Passing false makes copyAssetToStorage strip Web/ from the destination, so
                    // the copy lands where file points.
                    copyAssetToStorage("Web/NotenExport" + recordingIndex + ".pdf", false);
                    file.renameTo(theScriptFile);

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("application/pdf");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.ralsaria.weihnachten_a.fileprovider", theScriptFile);
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

                    startActivity(Intent.createChooser(shareIntent, "Noten teilen mit:"));


                } else if (url.startsWith("sharesong")) {
                    // The rest of the URL is used as a file name inside records without URL
                    // decoding.
                    url = url.replace("sharesong:", "");

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("audio/m4a");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.ralsaria.weihnachten_a.fileprovider", new File(getExternalFilesDir(null).getAbsolutePath() + "/records/" + url));
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(shareIntent, "Noten teilen mit:"));

                } else if (url.startsWith("deletesong")) {
                    // Deletes records/<name> without decoding; File.delete returns false for a
                    // missing file and nothing else happens.
                    url = url.replace("deletesong:", "");

                    File f = new File(getExternalFilesDir(null) + "/records/" + url);
                    f.delete();

                } else if (url.startsWith("rename")) {
                    // rename:a.m4a/b.m4a renames a.m4a to b.m4a inside records; only the first two
                    // slash-separated parts are used.
                    url = url.replace("rename:", "");
                    String[] urlSplit = url.split("/");

                    File f = new File(getExternalFilesDir(null) + "/records/" + urlSplit[0]);
                    f.renameTo(new File(getExternalFilesDir(null) + "/records/" + urlSplit[1]));

                } else if (url.startsWith("setsong")) {

                    // Selecting a song drops the calibration offset and any loaded take;
                    // setsong:3/My%20Song selects index 3 with the title My Song, and player 0 is
                    // prepared only if Recording3.m4a exists.
                    audioOffset = 0;


                    url = url.replace("setsong:", "");
                    String[] urlSplit = url.split("/");

                    recordingIndex = Integer.parseInt(urlSplit[0]);
                    try {
                        // On a decoding failure the previous songName is kept.
                        songName = URLDecoder.decode(urlSplit[1], "UTF-8");
                    } catch (Exception ignored) {
                    }

                    // Leaves player 0 idle and not ready, so play and seek skip it when the song
                    // has no take.
                    resetPlayer0();


                    // setup player0

                    File checkFile = new File(getExternalFilesDir(null) + "/records/Recording" + recordingIndex + ".m4a");

                    if (checkFile.exists()) {
                        preparePlayer0();
                    }


                } else if (url.startsWith("triggerpermissions")) {
                    // Only asks for microphone access; the returned value is not used here.
                    checkRecordPermission();

                } else if (url.startsWith("deleterecording")) {

                    // Removes the current song's take and resets player 0 if one existed.
                    deleteRecording();

                } else if (url.startsWith("record")) {


                    // Initiate a check, if permission is granted
                    boolean permissionToRecordAccepted = checkRecordPermission();

                    // Without permission nothing is recorded this time; the explanation or request
                    // started by checkRecordPermission lets a later record command succeed.
                    if (permissionToRecordAccepted) {

                        // Delete old recording file
                        deleteRecording();

                        // The previous take of this song is deleted first, which also resets the
                        // offset and player 0.
                        Log.e("weihnacht", "Start Recording");


                        // Mono AAC in an MPEG-4 container at 44100 Hz and 195000 bit/s, written to
                        // records/Temp.m4a until the pause command stops it.
                        recorder = new MediaRecorder();
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                        recorder.setAudioChannels(1);
                        recorder.setAudioSamplingRate(44100);
                        recorder.setAudioEncodingBitRate(195000);
                        recorder.setOutputFile(getExternalFilesDir(null).getAbsolutePath() + "/records/Temp.m4a");


                        try {
                            recorder.prepare();

                            // Prepared players start just before recorder.start, so the take
                            // begins together with playback.
                            playAll();

                            recorder.start();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else {
                        // Permission was not granted
                        Log.e("weihnacht", "No permissions, return.");
                    }

                } else if (url.startsWith("mix")) {

                    // Mixes the take with the song's three backing stems into records/<NNNN>
                    // <songName>.m4a on an FFmpegTask, with MixCallback handling the end.
                    String recordingPath = getExternalFilesDir(null).getAbsolutePath() + "/records/Recording" + recordingIndex + ".m4a";

                    String stem1Path = getExternalFilesDir(null).getAbsolutePath() + "/audios/Audio" + recordingIndex + "_1.m4a";
                    String stem2Path = getExternalFilesDir(null).getAbsolutePath() + "/audios/Audio" + recordingIndex + "_2.m4a";
                    String stem3Path = getExternalFilesDir(null).getAbsolutePath() + "/audios/Audio" + recordingIndex + "_3.m4a";


                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // A counter in preferences numbers the mixes: with 6 stored, this mix becomes
                    // 7, saved as 0007 <songName>.m4a and announced to the page as relateSong(7,
                    // index).
                    int songNumbering = sharedPreferences.getInt("songNumbering", 0);
                    songNumbering += 1;


                    String outputFileName = String.format("%04d", songNumbering) + " " + songName + ".m4a";

                    runJavascript("relateSong(" + songNumbering + "," + recordingIndex + ");");

                    String outputFileNameFull = getExternalFilesDir(null).getAbsolutePath() + "/records/" + outputFileName;

                    // UPDATE SETTINGS
                    sharedPreferences.edit().putInt("songNumbering", songNumbering).apply();

                    // The volumes are copied so the floor below changes the mix only: a take set
                    // below 0.3 is raised to 0.3 here while volume0 keeps its value.
                    float fVolume0 = volume0;
                    float fVolume1 = volume1;
                    float fVolume2 = volume2;
                    float fVolume3 = volume3;

                    // Keep the recording audible in the mix
                    if (fVolume0 < 0.3f) fVolume0 = 0.3f;

                    List<String> list = new ArrayList<>();
                    // -y lets FFmpeg overwrite an existing output of the same name.
                    list.add("-y");

                    list.add("-i");
                    list.add(recordingPath);

                    list.add("-i");
                    list.add(stem1Path);

                    list.add("-i");
                    list.add(stem2Path);

                    list.add("-i");
                    list.add(stem3Path);

                    // Inputs 0 to 3 are the take and the three stems; each gets its own volume,
                    // amerge joins their channels into one stream, volume=4 raises the sum, and
                    // pan adds channels c0 to c7 into both left and right.
                    String filterString = "[0:a]volume=" + fVolume0 + "[a1];" +
                            "[1:a]volume=" + fVolume1 + "[a2];" +
                            "[2:a]volume=" + fVolume2 + "[a3];" +
                            "[3:a]volume=" + fVolume3 + "[a4];" +
                            "[a1][a2][a3][a4]amerge=inputs=4,volume=4,pan=stereo|FL<c0+c1+c2+c3+c4+c5+c6+c7|FR<c0+c1+c2+c3+c4+c5+c6+c7[out]";

                    // A positive offset delays the take on both adelay channels; with audioOffset
                    // 120 the take starts 120 ms later than the stems.
                    if (audioOffset > 0) {
                        filterString = "[0:a]adelay=" + audioOffset + "|" + audioOffset + ",volume=" + fVolume0 + "[a1];" +
                                "[1:a]volume=" + fVolume1 + "[a2];" +
                                "[2:a]volume=" + fVolume2 + "[a3];" +
                                "[3:a]volume=" + fVolume3 + "[a4];" +
                                "[a1][a2][a3][a4]amerge=inputs=4,volume=4,pan=stereo|FL<c0+c1+c2+c3+c4+c5+c6+c7|FR<c0+c1+c2+c3+c4+c5+c6+c7[out]";
                    }

                    // A negative offset delays the three stems instead; with -80 each stem starts
                    // 80 ms later and the take stays at zero.
                    if (audioOffset < 0) {

                        int audioOffsetPositive = -audioOffset;

                        filterString = "[0:a]volume=" + fVolume0 +
                                "[a1];[1:a]adelay=" + audioOffsetPositive + "|" + audioOffsetPositive + ",volume=" + fVolume1 +
                                "[a2];[2:a]adelay=" + audioOffsetPositive + "|" + audioOffsetPositive + ",volume=" + fVolume2 +
                                "[a3];[3:a]adelay=" + audioOffsetPositive + "|" + audioOffsetPositive + ",volume=" + fVolume3 +
                                "[a4];[a1][a2][a3][a4]amerge=inputs=4,volume=4,pan=stereo|FL<c0+c1+c2+c3+c4+c5+c6+c7|FR<c0+c1+c2+c3+c4+c5+c6+c7[out]";

                    }

                    list.add("-filter_complex");


                    list.add(filterString);
                    list.add("-map");
                    list.add("[out]");

                    list.add(outputFileNameFull);

                    // toArray fills the presized array and returns it.
                    String[] complexCommand = new String[list.size()];
                    complexCommand = list.toArray(complexCommand);

                    FFmpegTask asyncFFMpegTask = new FFmpegTask(new MixCallback(MainActivity.this));
                    asyncFFMpegTask.execute(complexCommand);

                } else if (url.startsWith("getfiles")) {
                    // Sends the names in records to the page as setFiles('[...]') holding a JSON
                    // array of URL-decoded names; names beginning with a dot are left out, and
                    // names that fail to decode are sent as they are.
                    String endString = "');";

                    File folder = new File(getExternalFilesDir(null), "records");
                    File[] listOfFiles = folder.listFiles();

                    String retString = "[";
                    // True until the first name is added, so the comma goes only between entries.
                    boolean firstDone = true;
                    for (File file : listOfFiles) {
                        if (!file.getName().startsWith(".")) {
                            if (!firstDone) retString += ", ";
                            try {
                                retString += JSONObject.quote(URLDecoder.decode(file.getName(), "UTF-8"));
                            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                e.printStackTrace();
                                retString += JSONObject.quote(file.getName());
                            }
                            firstDone = false;
                        }
                    }

                    retString += "]";

                    // Backslashes and single quotes are escaped because the JSON array sits inside
                    // a single-quoted JavaScript string; a name it's becomes it\'s.
                    final String finalString = "setFiles('" + retString.replace("\\", "\\\\").replace("'", "\\'") + endString;
                    runJavascript(finalString);

                } else if (url.startsWith("setcalibration")) {

                    url = url.replace("setcalibration:", "");

                    // A value of 50 means no shift and each step is 10 ms, so 60 gives +100 ms and
                    // 40 gives -100 ms.
                    int calibration = (Integer.parseInt(url) - 50) * 10;

                    audioOffset = calibration;

                    // Seeking to zero applies the new offset to the players at once.
                    seekTo(0);


                } else if (url.startsWith("seekto")) {
                    url = url.replace("seekto:", "");

                    // The value is in tenths of a second, so seekto:25 seeks to 2500 ms.
                    seekTo(Integer.parseInt(url) * 100);
                } else if (url.startsWith("shareplaylist")) {
                    try {
                        // Drops the fourteen-character prefix shareplaylist:; the decoded text is
                        // written to ChristKlang.geplantes and shared as application/christklang.
                        String playlist = url.substring(14);

                        playlist = URLDecoder.decode(playlist, "UTF-8");

                        File file = new File(getExternalFilesDir(null).getAbsolutePath() + "/" + "ChristKlang.geplantes");
                        file.createNewFile();
                        writeTextFile(playlist, file);

                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setType("application/christklang");
                        Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.ralsaria.weihnachten_a.fileprovider", file);
                        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

                        startActivity(Intent.createChooser(shareIntent, "Zeremonie teilen mit:"));

                    } catch (Exception e) {
                        Log.e("weihnacht", e.getMessage());
                        e.printStackTrace();
                    }


                } else {
                    // Returning false lets the WebView load URLs that are not commands.
                    return false;
                }

                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient());


        // Query flags appended below pass platform, version, language and the unlock state to the
        // page.
        String url = "file:///android_asset/Web/index.html?platform=android";

        url += "&version=1.1.0";

        //language
        String language = "de";
        // The language is fixed to de.
        url += "&lang=" + language;

        // get InApp purchase information
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int timeCalibration = sharedPreferences.getInt("timeCalibration", 0);

        // purch becomes 1 only when the stored value equals the marker written by
        // unlockFullVersion, and 0 for any other value including the default.
        if (timeCalibration == 1346274) {
            timeCalibration = 1;
        } else {
            timeCalibration = 0;
        }

        url += "&purch=" + timeCalibration;


        // CREATE FOLDERS
        File folder = new File(getExternalFilesDir(null), "audios");
        // Both folders exist before any asset copy or player setup refers to them; mkdirs does
        // nothing when they already exist.
        folder.mkdirs();
        folder = new File(getExternalFilesDir(null), "records");
        folder.mkdirs();

        // The bundled stems of songs 1 and 2 are copied on every start, replacing earlier copies;
        // other songs come from the downloaded archive.
        copyAssetToStorage("audios/Audio1_1.m4a", true);
        copyAssetToStorage("audios/Audio1_2.m4a", true);
        copyAssetToStorage("audios/Audio1_3.m4a", true);
        copyAssetToStorage("audios/Audio2_1.m4a", true);
        copyAssetToStorage("audios/Audio2_2.m4a", true);
        copyAssetToStorage("audios/Audio2_3.m4a", true);

        // Load the url
        webView.loadUrl(url);


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        // Resume an interrupted unzip
        File file = new File(getExternalFilesDir(null).getAbsolutePath() + "/", "Audio.zip");
        // A set isunzipping flag with the archive still present means an earlier unzip did not
        // reach onPostExecute, so it starts again.
        if (sharedPreferences.getBoolean("com.example.christmas.isunzipping", false) && file.exists()) {
            UnzipTask t = new UnzipTask();
            t.execute("");
        }


        // Show Download-Dialog
        if (timeCalibration == 1 && sharedPreferences.getInt("downloadVersion", 0) != 6 || sharedPreferences.getBoolean("needsDownload", false)) {
            // Reached when (unlocked and downloadVersion not 6) or needsDownload holds; the flag
            // is stored so a dismissed dialog returns on the next start.
            sharedPreferences.edit().putBoolean("needsDownload", true).apply();
            showDownloadDialog();
        }


        // Open a shared file passed in by intent
        Intent intent = getIntent();
        Uri data = intent.getData();
        // Only content URIs are read; their lines are joined without separators before JSON
        // parsing.
        if (data != null && data.getScheme().startsWith("content")) {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(data)));


                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            String content = "" + sb.toString();
            try {
                Log.v("weihnacht", content);

                // The content is parsed as one JSON value and turned back into a JavaScript
                // literal: strings are re-quoted, while objects, arrays, numbers and booleans use
                // their JSON text.
                Object value = new JSONTokener(content).nextValue();
                String literal;
                if (value instanceof String) {
                    literal = JSONObject.quote((String) value);
                } else {
                    literal = String.valueOf(value);
                }

                Handler handler = new Handler();
                // The page call is posted 1000 ms later on a Handler of the main thread, after
                // loadUrl above has been started.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        runJavascript("setAndroidGeplantes(" + literal + ");");
                    }
                }, 1000);

            } catch (Exception e) {
                Log.e("weihnacht", "Could not encode ... ");
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads Recording<index>.m4a into player 0 at full volume; readiness follows in onPrepared,
     * and a missing file only logs an exception.
     */
    public final void preparePlayer0() {

        File checkFile = new File(getExternalFilesDir(null) + "/records/Recording" + recordingIndex + ".m4a");

        Log.v("weihnacht", "Set up player: 0");

        player0.reset();
        player0.setOnPreparedListener(MainActivity.this);
        setPlayerVolume(0, 1.00f);
        player0.setOnCompletionListener(MainActivity.this);

        isPlayer0Ready = false;

        try {
            player0.setDataSource(checkFile.getAbsolutePath());
            player0.prepareAsync();
        } catch (Exception e) {
            Log.e("weihnacht", "Exception while setting up recorded mediaplayer0: " + e.getMessage());
        }
    }

    /**
     * Sets both channels of the given player and stores the value for players 0 to 3; player 4 has
     * no stored field, and a number outside 0 to 4 gives a null player from getPlayer.
     */
    public final void setPlayerVolume(int player, float volume) {
        MediaPlayer thePlayer = getPlayer("" + player);
        thePlayer.setVolume(volume, volume);
        switch (player) {
            case 0:
                volume0 = volume;
                break;
            case 1:
                volume1 = volume;
                break;
            case 2:
                volume2 = volume;
                break;
            case 3:
                volume3 = volume;
                break;
        }
    }

    /**
     * Returns player 0 to idle at full volume with no data source; used when a song changes or its
     * take is deleted.
     */
    public final void resetPlayer0() {
        player0.setOnPreparedListener(MainActivity.this);
        player0.reset();
        setPlayerVolume(0, 1.00f);
        player0.setOnCompletionListener(MainActivity.this);

        isPlayer0Ready = false;
    }

    /**
     * Deletes the current song's take; only when one existed are the offset and player 0 reset.
     */
    public final void deleteRecording() {

        File currentTakeFile = new File(getExternalFilesDir(null) + "/records/Recording" + recordingIndex + ".m4a");
        if (currentTakeFile.exists()) {
            currentTakeFile.delete();
            audioOffset = 0; // reset calibration offset

            resetPlayer0();
        }
    }

    /**
     * The result callback is null, so values returned by the page are dropped; callers off the UI
     * thread wrap this in runOnUiThread.
     */
    public final void runJavascript(final String javascript) {

        webView.evaluateJavascript(javascript, null);

    }

    /**
     * Measures the peak of Temp.m4a with FFmpeg's volumedetect, discarding media output through
     * the null muxer, then normalizes when the peak is below -3 dB and otherwise moves the take
     * unchanged.
     */
    public final void checkRecordingVolume() {

        String recordingPath = getExternalFilesDir(null).getAbsolutePath() + "/records/Temp.m4a";

        CommandRunner.execute("-i " + recordingPath + " -af volumedetect -vn -sn -dn -f null /dev/null");

        int rc = CommandRunner.lastReturnCode;
        if (rc == 0) {
            Log.i("mobile-ffmpeg", "Command execution completed successfully.");

            String output = CommandRunner.lastOutput();

            Log.e("weihnacht", "Checked audio successfull: ");
            Log.e("weihnacht", output);


            // The output holds a line like max_volume: -12.5 dB; the number starts 12 characters
            // after max_volume and ends one before dB, giving -12.5.
            String findStr = "max_volume";
            int lastIndex = output.indexOf(findStr);

            String max_volume_String = output.substring(lastIndex);

            findStr = "dB";
            int dbIndex = max_volume_String.indexOf(findStr);

            String max_db = max_volume_String.substring(12, dbIndex - 1);

            Log.e("weihnacht", "Max Volume = " + max_db);

            // Only a negative peak can be raised; 0 dB or more goes straight to finishRecording.
            boolean maxIsNegative = max_db.startsWith("-");
            if (maxIsNegative) {
                max_db = max_db.replace("-", "");

                float maxVolume = 0.0f;

                try {
                    maxVolume = Float.parseFloat(max_db);

                    // A peak of -2 dB is within 3 dB of full scale and kept as is; -12.5 dB is
                    // normalized with 9.5 dB of gain.
                    if (maxVolume > 3.00f) {
                        normalizeRecording(maxVolume);
                    } else {
                        //normalization is not needed
                        finishRecording();
                    }

                } catch (Exception e) {
                    Log.e("weihnacht", "Exception while normalizing: " + e.getMessage());
                    e.printStackTrace();

                    finishRecording();
                }

            } else {
                // positive or 0
                finishRecording();
            }

        } else if (rc == 255) {
            // Cancellation only logs, as in normalizeRecording.
            Log.i("mobile-ffmpeg", "Command execution cancelled by user.");
        } else {
            Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", rc));
            Log.i("mobile-ffmpeg", CommandRunner.lastOutput());

            finishRecording();
        }

        Log.e("weihnacht", "Checked audio");

    }

    /**
     * Marks whichever player finished preparing as ready; durations of players 1 to 4 go to the
     * page through setDuration, while the take's length is not reported.
     */
    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {

        if (mediaPlayer == player0) {
            isPlayer0Ready = true;
        } else if (mediaPlayer == player1) {
            isPlayer1Ready = true;
        } else if (mediaPlayer == player2) {
            isPlayer2Ready = true;
        } else if (mediaPlayer == player3) {
            isPlayer3Ready = true;
        } else if (mediaPlayer == player4) {
            isPlayer4Ready = true;
        }


        int duration = mediaPlayer.getDuration();

        if (mediaPlayer != player0) {
            runJavascript("setDuration(" + duration + ");");
        }
    }

    /**
     * Seeks every prepared player so take and backing keep the audioOffset gap: with offset 100
     * and target 2500, player 0 goes to 2500 and the others to 2600; with -100, player 0 goes to
     * 2600 and the others to 2500.
     */
    public final void seekTo(int milliSeconds) {

        try {
            Log.v("weihnacht", "OFFSET: " + audioOffset);

            if (audioOffset < 0) {

                if (isPlayer0Ready) player0.seekTo(-audioOffset + milliSeconds);
                if (isPlayer1Ready) player1.seekTo(milliSeconds);
                if (isPlayer2Ready) player2.seekTo(milliSeconds);
                if (isPlayer3Ready) player3.seekTo(milliSeconds);
                if (isPlayer4Ready) player4.seekTo(milliSeconds);
            } else if (audioOffset > 0) {

                if (isPlayer0Ready) player0.seekTo(milliSeconds);
                if (isPlayer1Ready) player1.seekTo(audioOffset + milliSeconds);
                if (isPlayer2Ready) player2.seekTo(audioOffset + milliSeconds);
                if (isPlayer3Ready) player3.seekTo(audioOffset + milliSeconds);
                if (isPlayer4Ready) player4.seekTo(audioOffset + milliSeconds);
            } else {

                if (isPlayer0Ready) player0.seekTo(milliSeconds);
                if (isPlayer1Ready) player1.seekTo(milliSeconds);
                if (isPlayer2Ready) player2.seekTo(milliSeconds);
                if (isPlayer3Ready) player3.seekTo(milliSeconds);
                if (isPlayer4Ready) player4.seekTo(milliSeconds);
            }
        } catch (Exception e) {
            Log.e("weihnacht", "Could not rewind: " + e.getMessage());
        }


    }


    /**
     * Ends a ready billing connection: the purchase receiver is unregistered, the connection loses
     * its listener, the service is unbound and the executor stopped; the client ends in state 3
     * even when a step throws.
     */
    @Override
    public final void onStop() {


        PlayBillingClient dismissBillingClient = this.billingClient;

        if (dismissBillingClient != null && dismissBillingClient.isReady()) {

            PlayBillingClient unbindBillingClient = billingClient;
            Objects.requireNonNull(unbindBillingClient);
            try {
                // Unregister the purchases listener.
                unbindBillingClient.broadcastManager.unregister();


                if (unbindBillingClient.serviceConnection != null) {
                    BillingConnection betaZen = unbindBillingClient.serviceConnection;
                    // The listener and the disconnected flag are changed together under the
                    // connection's lock.
                    synchronized (betaZen.lock) {
                        betaZen.listener = null;
                        betaZen.disconnected = true;
                    }
                }
                // Unbinding happens only when a service was connected; the connection reference is
                // dropped afterwards.
                if (unbindBillingClient.serviceConnection != null && unbindBillingClient.service != null) {
                    BillingLog.verbose("BillingClient", "Unbinding from service.");
                    unbindBillingClient.context.unbindService(unbindBillingClient.serviceConnection);
                    unbindBillingClient.serviceConnection = null;
                }
                unbindBillingClient.service = null;
                ExecutorService executorService = unbindBillingClient.executor;
                if (executorService != null) {
                    // shutdownNow drops waiting billing tasks and interrupts running ones.
                    executorService.shutdownNow();
                    unbindBillingClient.executor = null;
                }
            } catch (Exception exc) {
                BillingLog.warnWithException("BillingClient", "There was an exception while ending connection!", exc);
            } finally {
                unbindBillingClient.connectionState = 3;
            }

        }

        super.onStop();
    }

    /**
     * Offers the download of the audio archive: Jetzt laden starts it through DownloadManager,
     * Später laden dismisses and, when the dialog came from a missing file, sends the page to
     * gesungenes.html.
     */
    public final void showDownloadDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle("Audio-Files downloaden");
        alertDialog.setMessage("Damit Sie die  App vollumfänglich nutzen können, müssen ca. 350 MB Daten geladen werden. Bitte lassen Sie so lange die App im Vordergrund geöffnet.");
        alertDialog.setCancelable(true);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Jetzt laden", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("https://audio.example/Audio.zip");
                MainActivity.this.isDownloading = true;

                // Any older Audio.zip is deleted before the new one is requested to the same path.
                File file = new File(getExternalFilesDir(null) + File.separator + "Audio.zip");
                if (file.exists()) {
                    Log.v("weihnacht", "Old file exists ... delete it before download");
                    file.delete();
                }

                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setTitle(getString(R.string.app_name));
                request.setDescription("Download von Audio-Dateien");
                request.setDestinationInExternalFilesDir(MainActivity.this, null, "Audio.zip");
                long downloadID = downloadManager.enqueue(request);

                /* Registering the BroadcastReceiver for the Download Complete Broadcast */
                IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                // The receiver is registered after enqueue and downloadId is set right after;
                // downloadReceiver unregisters itself when the matching broadcast arrives.
                registerReceiver(downloadReceiver, intentFilter);

                downloadId = downloadID;


            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Später laden", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (downloadPending) {
                    runJavascript("window.location='gesungenes.html';");

                    downloadPending = false;
                }
            }
        });

        alertDialog.show();

    }


    /**
     * Returns true below API 23 or when RECORD_AUDIO is granted; otherwise it shows the
     * explanation dialog or the system request with request code 1 and returns false, so the
     * caller records nothing this time.
     */
    public final boolean checkRecordPermission() {
        boolean permissionToRecordAccepted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(Manifest.permission.RECORD_AUDIO, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {

                    // Explain why the microphone is needed before asking again
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setMessage("Um Audios aufnehmen zu können, braucht diese App Zugriff auf Ihr Mikrofon.");
                    AudioPermissionListener okListener = new AudioPermissionListener(this);
                    builder.setPositiveButton(getText(android.R.string.ok), okListener);
                    builder.setCancelable(false);
                    builder.create().show();

                } else {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            1);
                }

                permissionToRecordAccepted = false;
            } else {
                Log.e("weihnacht", "Record permission granted");
            }
        } else {
            Log.e("weihnacht", "Record permission granted");
        }


        return permissionToRecordAccepted;
    }

    /**
     * Stores the unlock marker that onCreate turns into purch=1 and, unless the version 6 archive
     * was already downloaded, marks the download as needed and offers it; the default of -1 counts
     * as not downloaded.
     */
    public final void unlockFullVersion() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        sharedPreferences.edit().putInt("timeCalibration", 1346274).apply();

        // Show Download-Dialog
        if (sharedPreferences.getInt("downloadVersion", -1) != 6) {
            sharedPreferences.edit().putBoolean("needsDownload", true).apply();
            showDownloadDialog();
        }

    }

    /**
     * Unpacks Audio.zip into the audios folder on a background thread while a bound service and an
     * ongoing notification are held; the isunzipping preference is set before and cleared after,
     * so onCreate can resume an interrupted run.
     */
    public class UnzipTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            MainActivity.this.isDownloading = true;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // Written before any work starts, so a process that dies mid-unzip leaves it set.
            sharedPreferences.edit().putBoolean("com.example.christmas.isunzipping", true).apply();


            Intent serviceIntent = new Intent(MainActivity.this, KillNotificationService.class);
            // Binding runs serviceConnection, which starts the service and posts the ongoing
            // notification 777.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);//Binds to the service.


        }

        @Override
        public Object doInBackground(final Object[] params) {
            Log.d("weihnacht", "Start unziping");

            File file = new File(getExternalFilesDir(null).getAbsolutePath() + "/", "Audio.zip");
            // Without the archive the task returns false, which onPostExecute treats as failure
            // and flags the download as needed again.
            if (!file.exists()) return false;

            final String zipFilePath = getExternalFilesDir(null).getAbsolutePath() + "/";
            boolean unzipResult = false;

            try (FileInputStream fileInputStream = new FileInputStream(zipFilePath + "Audio.zip");
                 ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(fileInputStream))) {
                Log.v("weihnacht", "Starting unzipping");

                ZipEntry zipEntry = null;

                byte[] buffer = new byte[1024];

                File f = new File(zipFilePath + "audios/");
                if (!f.exists()) {
                    f.mkdirs();
                }

                // getNextEntry positions the stream at the next entry and read returns -1 at that
                // entry's end, so each pass copies exactly one file.
                while ((zipEntry = inputStream.getNextEntry()) != null) {


                    String entryName = zipEntry.getName();
                    // Entries under __MACOSX and anything not ending in .m4a or .mp3 are skipped.
                    if (!entryName.contains("__MACOSX")) {
                        if (entryName.endsWith(".m4a") || entryName.endsWith(".mp3")) {

                            // Keep each entry inside the audio folder
                            String audiosPath = new File(zipFilePath + "audios").getCanonicalPath() + File.separator;
                            // An entry such as ../x.m4a resolves outside audios/ and throws
                            // ZipException, which is an IOException, so the catch marks the whole
                            // unzip as failed.
                            if (!new File(zipFilePath + "audios/" + entryName).getCanonicalPath().startsWith(audiosPath)) {
                                throw new ZipException("Entry outside the audio folder: " + entryName);
                            }

                            if (zipEntry.isDirectory()) {
                                f = new File(zipFilePath + "audios/" + entryName);

                                f.mkdirs();
                            } else {
                                try (FileOutputStream fileOutputStream = new FileOutputStream(zipFilePath + "audios/" + entryName)) {
                                    int len;
                                    while ((len = inputStream.read(buffer)) != -1) {
                                        fileOutputStream.write(buffer, 0, len);
                                    }
                                }
                                inputStream.closeEntry();
                            }
                        }
                    }
                }

                Log.v("weihnacht", "Finished unzipping");

                // Reached only when every entry was handled without an IOException.
                unzipResult = true;

            } catch (IOException e) {
                e.printStackTrace();

                unzipResult = false;

            }

            if (unzipResult) {

                // The archive is deleted only after success; a failed run leaves it on disk.
                file = new File(getExternalFilesDir(null).getAbsolutePath() + "/", "Audio.zip");
                if (file.exists()) file.delete();

                Log.d("weihnacht", "Unzip complete");
            } else {
                Log.d("weihnacht", "Unzip with errors");
            }

            return unzipResult;
        }

        @Override
        public void onPostExecute(Object result) {
            // result is the Boolean from doInBackground; both outcomes clear isDownloading and
            // isunzipping, cancel notification 777 and unbind.
            if ((Boolean) result) {
                MainActivity.this.isDownloading = false;


                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                sharedPreferences.edit().putBoolean("com.example.christmas.isunzipping", false).apply();

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                manager.cancel(777);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this, "christklang");
                mBuilder.setContentTitle("ChristKlang");
                mBuilder.setContentText("Download abgeschlossen. Sie können nun alle Lieder benutzen.");
                mBuilder.setOngoing(false);
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_download_done));

                // Id 101 differs from 777, so the finished notice stays after the ongoing one is
                // cancelled.
                manager.notify(101, mBuilder.build()); //fires the notification


                Log.v("weihnacht", "Audio-Download finished");


            } else {
                // A failed unzip is done too: the download is offered again
                MainActivity.this.isDownloading = false;
                // Failure sets needsDownload again, so the next start or missing file offers the
                // download.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("com.example.christmas.isunzipping", false).putBoolean("needsDownload", true).apply();
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(777);
            }
            if (!isDestroyed()) unbindService(serviceConnection); // a destroyed activity's bindings are gone

            super.onPostExecute(result);
        }


    }


    /**
     * Copies an asset to the same relative path under the external files directory; the flag only
     * decides whether Web/ is removed from that path, and an existing file is replaced either way.
     * Errors are logged and the copy is abandoned.
     */
    public final void copyAssetToStorage(String assetName, boolean overwriteFile) {

        AssetManager assetManager = getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(assetName);

            if (!overwriteFile) assetName = assetName.replace("Web/", "");

            String outName = getExternalFilesDir(null).getAbsolutePath() + "/" + assetName;

            out = new FileOutputStream(outName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            Log.e("weihnacht", e.getMessage());
        }

    }


    /**
     * Writes the text with the default charset, replacing the file's content; the stream is closed
     * even when writing fails, and an IOException is only logged.
     */
    public final void writeTextFile(String data, File fileToWrite) {
        try {
            FileOutputStream fileout = new FileOutputStream(fileToWrite);
            try {
                fileout.write(data.getBytes());
            } finally {
                fileout.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

}
