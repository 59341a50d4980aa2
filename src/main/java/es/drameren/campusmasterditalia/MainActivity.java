/*
 * Hosts the campus web site in one full-screen WebView and connects it to Android features.
 * onCreate picks the start URL from the launching intent, sets up the WebView, installs a chrome
 * client for file choosing and page permission requests, and registers two JavaScript bridges.
 * setWebView then decides for each link whether it loads inside the WebView or opens in another
 * app, and it also handles downloads. Static flags make a repeated launch bring the running task
 * forward and finish the copy. Instance flags, shared by onPageFinished, the OneSignal methods and
 * the JavaScript bridge, decide when push state and device data are pushed into the page with
 * evaluateJavascript.
 */
package es.drameren.campusmasterditalia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.jaredrummler.android.device.DeviceName;
import com.onesignal.OSDeviceState;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class MainActivity extends Activity {
    final Context context = this;
    WebView web;
    AlertDialog.Builder builder;
    /**
     * Request code sent with the storage permission request made in solicitarPermisos.
     */
    int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 123;
    /**
     * Single-URI callback from the legacy openFileChooser overloads, and the array callback from
     * onShowFileChooser. onActivityResult answers whichever one is pending and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessages;
    /**
     * Request code of the chooser started in openImageChooser, matched again in onActivityResult.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Request code that onActivityResult only logs.
     */
    private static final int PERMISSION_TO_SETTING = 2;
    private static final String URL = "https://learning.example/campusvirtual/";
    /**
     * Base URL of the campus. When it equals urlRed, onCreate turns on console logging and
     * getValoresOnesignal shows a debug toast.
     */
    private static final String urlReal = "https://learning.example/campusvirtual/";
    private static final String urlRed = "http://10.1.2.119:8080/campusvirtual/";
    /**
     * File URI the camera app is asked to write to. It is returned as the chosen file when the
     * picker result carries no intent.
     */
    private Uri mCapturedImageURI = null;
    /**
     * uidOS stays empty until getValoresOnesignal finds a subscribed device.
     * pantallaNotificacionesCargada only sends it to the page when it is not empty.
     */
    private String appVersion = "", uidOS = "";
    private int codeVersion;
    String userAgent;
    /**
     * Subscription state read from OneSignal. activarNotificaciones and cancelarNotificaciones
     * also set it by hand. It gates sendDataToWebView and is reported to the notifications page.
     */
    private boolean getSubscribedOS;
    boolean areNotificationsEnabledOS = false, isPushDisabledOS = false;

    /** Variables globales: */
    private Boolean permisosSolicitados = false, campusCargado = false, parametrosDispositivoEnviados = false, pantallaNotificacionesReady = false;
    // Si no quiero que la app tenga notificaciones (ocurre que necesito probar cosas), está variable tiene que ser "false":
    private final Boolean appTieneNotificaciones = false;

    /**
     * Gates every System.out trace in this class. onCreate sets it to true only when urlReal
     * equals urlRed.
     */
    private Boolean mostrarSysOuts = false;
    /**
     * These flags are static, so they outlive one instance within the process. activityStarted
     * becomes true once an onCreate passes the repeat-launch check. activityStartedBucle records
     * that a restart intent was already sent, so a later repeated instance only finishes itself.
     */
    private static boolean activityStarted;
    public static boolean activityStartedBucle;
    /**
     * Set by setOneSignalCargado. While it is false, onPageFinished calls getValoresOnesignal
     * again on each index.htm load.
     */
    private static boolean OneSignalCargado;
    /**
     * Obtengo la URL correcta del campus, dependieno si entro desde web, desde un intent o arranco el campus desde el destop
     */
    public String getCorrectCampusURL(Uri uriData) {
        // Default used when there is no intent data or the URI is opaque.
        String correctURLcampus = urlReal;
        if (uriData != null && uriData.isHierarchical()) {
            // The string is read from the activity's current intent, not from the uriData
            // argument.
            correctURLcampus = getIntent().getDataString();
            if (!correctURLcampus.startsWith(urlReal)) correctURLcampus = correctURLcampus.startsWith("http://learning.example/campusvirtual/")?correctURLcampus.replace("http://","https://"):urlReal + correctURLcampus.replace("campusmasterd://","");
        }
        return correctURLcampus;
    }

    /**
     * Finalizamos con indicar que el SDK de OneSignal está cargado:
     */
    public void setOneSignalCargado () {OneSignalCargado = true;}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Debug output is switched on only when the real URL and urlRed are the same string.
        if (urlReal.equals(urlRed)) mostrarSysOuts = true;
        if (mostrarSysOuts) System.out.println("************** EMPIEZA EL ON CREATE");
        super.onCreate(savedInstanceState);

        Uri uriData = getIntent().getData();

        String correctCampusURL = getCorrectCampusURL(uriData);

        // A second instance is detected when an earlier onCreate in this process already set
        // activityStarted and the new intent carries flags.
        if ((activityStarted) && (getIntent() != null) && (getIntent().getFlags() != 0)) {
            // Only the first repeated instance sends the restart intent. Because
            // activityStartedBucle stays true afterwards, later repeats go straight to finish.
            if (!activityStartedBucle) {
                // Para que cargue un rato el campus mientras se finaliza la instancia repetida:
                if (web!=null) {
                    web.evaluateJavascript("javascript: crearLoader()", null);
                    // Cargo el index del campus:
                    web.loadUrl(correctCampusURL);
                }
                // Obligamos a crear el activity nuevamente:
                Intent restartIntentActivity = new Intent(context, MainActivity.class);
                // A launcher MAIN intent with NEW_TASK and REORDER_TO_FRONT brings the existing
                // task's MainActivity to the front instead of stacking another copy.
                restartIntentActivity.setAction(Intent.ACTION_MAIN);
                restartIntentActivity.addCategory(Intent.CATEGORY_LAUNCHER);
                restartIntentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Set before startActivity, so the instance this intent may create takes the
                // finish-only path if it too is treated as a repeat.
                activityStartedBucle = true;
                startActivity(restartIntentActivity);
            }
            // Finalizamos la instancia:
            this.finish();
            // Returning here skips all WebView setup, because this instance is finishing.
            return;
        }
        // From here on, any later launch in this process with intent flags is treated as a repeat.
        activityStarted = true;

        // Carga el layoout principal:
        setContentView(R.layout.activity_main);

        // Inicializa la librería DeviceName:
        DeviceName.init(this);

        web = findViewById(R.id.webview);

        // The WebView used from now on is built in code. setContentView(web) at the end of
        // onCreate shows it in place of the layout.
        web = new WebView(context);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Añado al usuario agent un texto identificativo de la app de escritorio:
        web.getSettings().setUserAgentString(web.getSettings().getUserAgentString() + " AppESCampusMD");
        // Keeps the user agent with the app suffix. The download listener's lambda has its own
        // userAgent parameter that shadows this field.
        userAgent = web.getSettings().getUserAgentString();
        web.getSettings().setSaveFormData(true);
        web.getSettings().setDatabaseEnabled(true);
        web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(true);
        CookieManager.getInstance().acceptCookie();


        // Cargo el index del campus:
        web.loadUrl(correctCampusURL);


        WebSettings settings = web.getSettings();


        settings.setSupportZoom(false);
        // Allows the page to load file: and content: URIs.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Media playback in the page waits for a user tap.
        settings.setMediaPlaybackRequiresUserGesture(true);

        // Selector de archivos, vídeos a pantalla completa y permisos pedidos por la web:
        web.setWebChromeClient(new WebChromeClient() {
            // Legacy single-file overloads. They are not overrides, so the WebView reaches them by
            // signature. Each stores the callback that handleUploadMessage answers later.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                if (mostrarSysOuts) System.out.println("** openFileChooser1 " + acceptType);
                openImageChooser();
            }

            // Returning true tells the WebView that the app takes over the callback. It must be
            // answered once, which handleUploadMessages does.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mUploadMessages = filePathCallback;
                openImageChooser();
                return true;
            }

            // Routes to the two-argument overload with an empty accept type.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            // The capture hint is only logged. The call is routed through the two-argument
            // overload.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                if (mostrarSysOuts) System.out.println("** openFileChooser3 " + capture);
                openFileChooser(uploadMsg, acceptType);
            }

            // Only logs, then falls back to the default full-screen behaviour.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (mostrarSysOuts) System.out.println("---------------onShowCustomView");
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                if (mostrarSysOuts) System.out.println("---------------onHideCustomView");
                super.onHideCustomView();
            }

            // Decides page requests for resources such as camera or microphone.
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                if (mostrarSysOuts) System.out.println("---------------onPermissionRequest");
                // Solo se conceden los permisos pedidos desde ficheros locales:
                runOnUiThread(() -> {
                    if (request.getOrigin().toString().equals("file:///")) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                });
            }
        });

        // Añadimos el Interface de las funciones lanzadas desde Campus:
        web.addJavascriptInterface(new funcionesLlamadasDesdeCampus(), "AndroidFunction");
        // The page reaches funcionesLlamadasDesdeCampus as window.AndroidFunction and
        // JavaScriptInterface as window.Android.
        web.addJavascriptInterface(new JavaScriptInterface(context), "Android");

        if (mostrarSysOuts) System.out.println("************** TERMINA EL ON CREATE");
        // Replaces the layout set earlier with the WebView built above.
        setContentView(web);
        // Installs the WebViewClient and the download listener on the same WebView.
        setWebView(context);

    }

    /**
     * Enviamos al Campus los datos del dispositivo:
     */
    private void sendDataToWebView() {
        // Only a subscribed device sends its data, because the page pairs it with the OneSignal
        // id.
        if(getSubscribedOS) {
            String releaseVersion = Build.VERSION.RELEASE;
            try {
                // If the package lookup fails, appVersion and codeVersion keep their previous
                // values ("" and 0 at first).
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
                codeVersion = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String deviceName;
            try {
                // Uses the local name builder first. If it throws, the name comes from the
                // DeviceName library.
                deviceName = getDeviceName();
            } catch (Exception e) {
                e.printStackTrace();
                deviceName = DeviceName.getDeviceName();
            }
            // Example: Locale.toString() gives "es_ES" and getCountry() gives "ES".
            String language = Locale.getDefault().toString();
            String country = context.getResources().getConfiguration().locale.getCountry();
            // Calls the page function with eight string arguments, in this order: uid, "Android",
            // OS release, versionName, versionCode, device name, locale, country.
            web.evaluateJavascript("javascript: setUidDeviceAndroid(\"" + uidOS + "\", \"Android\", \"" + releaseVersion + "\", \"" + appVersion + "\", \"" + codeVersion + "\", \"" + deviceName + "\", \"" + language +"\", \"" + country + "\")", null);
        }
    }

    private void solicitarPermisos(){
        // Returns without asking on API levels above S_V2, that is API 33 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) return;
        // Asks only when the permission is not yet granted. The answer arrives through the
        // activity's permission-result callback.
        if(ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // request for permission
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
        }
    }
    /**
     * Obtenemos los valores de suscripción a notificaciones de OneSignal que comunicaremos al Campus
     */
    public void getValoresOnesignal () {
        if (mostrarSysOuts) System.out.println("************** EMPIEZA EL getValoresOnesignal");
        // Marks the SDK as loaded whatever getDeviceState returns. onPageFinished therefore calls
        // this method again only while OneSignalCargado is false.
        OSDeviceState device = OneSignal.getDeviceState();
        this.setOneSignalCargado();
        if(device != null) {
            if (mostrarSysOuts) System.out.println("*********************************" + device);
            if (mostrarSysOuts) System.out.println("*********************************" + device.isSubscribed());
            // When the device is not subscribed, uidOS and the other flags keep their previous
            // values and no open handler is installed.
            getSubscribedOS = device.isSubscribed();

            if (mostrarSysOuts) System.out.println(" ** getSubscribedOS -> " + getSubscribedOS);
            if (getSubscribedOS) {
                // The toast appears only in the debug configuration, where urlReal equals urlRed.
                if (urlReal.equals(urlRed)) Toast.makeText(context, "ONE SIGNAL CARGADO", Toast.LENGTH_LONG).show();
                uidOS = device.getUserId();
                String pushToken = device.getPushToken();
                areNotificationsEnabledOS = device.areNotificationsEnabled();
                isPushDisabledOS = device.isPushDisabled();
                if (mostrarSysOuts) System.out.println(" ** userId -> " + uidOS);
                if (mostrarSysOuts) System.out.println(" ** pushToken -> " + pushToken);
                if (mostrarSysOuts) System.out.println(" ** areNotificationsEnabled -> " + areNotificationsEnabledOS);
                if (mostrarSysOuts) System.out.println(" ** isPushDisabledOS -> " + isPushDisabledOS);

                // Gestionamos las acciones al abrir una notificación:
                OneSignal.setNotificationOpenedHandler(
                        new OneSignal.OSNotificationOpenedHandler() {
                            @Override
                            public void notificationOpened(OSNotificationOpenedResult result) {
                                // The notification's additional data is read here. It may be null,
                                // and it is checked before use.
                                JSONObject data = result.getNotification().getAdditionalData();
                                String actionId = result.getAction().getActionId();
                                OSNotificationAction.ActionType actionType = result.getAction().getType();
                                String action = String.valueOf(result.getAction().getType());
                                String title = result.getNotification().getTitle();
                                String urlNotification = result.getNotification().getLaunchURL();

                                if (mostrarSysOuts)
                                    System.out.println("** OSNotificationOpenedHandler actionId -> " + actionId);
                                if (mostrarSysOuts)
                                    System.out.println("** OSNotificationOpenedHandler type -> " + action);
                                if (mostrarSysOuts)
                                    System.out.println("** OSNotificationOpenedHandler title -> " + title);
                                if (mostrarSysOuts)
                                    System.out.println("** OSNotificationOpenedHandler urlNotification -> " + urlNotification);
                                // Reseteamos activityStartedBucle para futuras aperturas:
                                activityStartedBucle = false;

                                // ActionTaken means one of the notification's buttons was pressed.
                                // Button "600" with a "comoLlegar" value opens directions in maps.
                                if (actionType == OSNotificationAction.ActionType.ActionTaken) {
                                    if (data != null) {
                                        switch (actionId) {
                                            case "600":
                                                // optString with a null fallback returns null when
                                                // the key is missing, so maps is launched only when
                                                // a destination is present.
                                                String comoLlegar = data.optString("comoLlegar", null);
                                                if (comoLlegar != null) {
                                                    // Set before lanzarMaps so that, if this activity is
                                                    // launched again, onCreate finishes that instance
                                                    // without sending another restart.
                                                    activityStartedBucle = true;
                                                    lanzarMaps(comoLlegar);
                                                }
                                                break;
                                        }
                                    }
                                } else {
                                    // A tap on the notification body uses the same repeat-launch
                                    // test as onCreate, then loads the launch URL into the
                                    // existing WebView behind a page loader.
                                    if ((activityStarted) && (getIntent() != null) && (getIntent().getFlags() != 0)) {
                                        if (!activityStartedBucle) {
                                            if (web!=null) {
                                                web.evaluateJavascript("javascript: crearLoader()", null);
                                                // Cargo la URL de la notificación:
                                                web.loadUrl(urlNotification);
                                            }
                                        }
                                    }
                                }

                            }
                        });
            }
        }

    }

    public void startActivityIntent(String urldescarga) {
        if (mostrarSysOuts) System.out.println("---------------startActivityIntent --> " + urldescarga);
        // Hands the URL to any app that can view it. If no app matches, startActivity throws
        // ActivityNotFoundException to the caller.
        Uri uri = Uri.parse(urldescarga);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    @Override
    public void onResume() {
        if (mostrarSysOuts) System.out.println("---------------onResume");
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Pending callbacks exist only between openImageChooser and this result. The single-URI
        // callback is answered in preference to the array one.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage && null == mUploadMessages) return;
            if (null != mUploadMessage) {
                handleUploadMessage(requestCode, resultCode, intent);
            } else
                handleUploadMessages(requestCode, resultCode, intent);

        } else if (requestCode == PERMISSION_TO_SETTING) {
            if (mostrarSysOuts) System.out.println("LLEGA A - onActivityResult - PERMISSION_TO_SETTING");
        }

    }

    private void handleUploadMessage(int requestCode, int resultCode, Intent intent){
        Uri result = null;
        try {
            // Any result other than RESULT_OK delivers null, which the WebView treats as a
            // cancelled choice. A null intent means the camera wrote to mCapturedImageURI.
            if (resultCode == RESULT_OK) {
                result = intent == null ? mCapturedImageURI : intent.getData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared after delivery, so a later result is never sent to an old callback.
        mUploadMessage.onReceiveValue(result);
        mUploadMessage = null;
    }

    private void handleUploadMessages(int requestCode, int resultCode, Intent intent){
        Uri[] results = null;
        try {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    // A multi-select answer comes as ClipData, with one Uri per item.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    // A data string replaces the ClipData results when both are present. For
                    // example, three clip items plus a data string yield a single Uri.
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                } else {
                    // With no result intent, the photo just taken at mCapturedImageURI is
                    // returned.
                    results = new Uri[]{mCapturedImageURI};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null results are delivered on cancel or error, so the page's file input is always
        // released.
        mUploadMessages.onReceiveValue(results);
        mUploadMessages = null;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Manufacturer "acme" with model "acme phone 5" gives "Acme
        // Phone 5". Manufacturer "acme" with model "X1" gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String str) {
        // Null and empty strings are returned unchanged.
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            // Uppercases the first letter at the start and after each whitespace. Non-letters do
            // not use up the flag, so "hello 2nd" becomes "Hello 2Nd".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }


    private void openImageChooser() {
        try {
            // Photos go to a "FolderName" folder under the public Pictures directory, which is
            // created if missing.
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "FolderName");
            if (!imageStorageDir.exists()) {
                boolean createdDir = imageStorageDir.mkdirs();
                if (mostrarSysOuts) System.out.println(createdDir);
            }
            // The millisecond timestamp makes each capture file name distinct, for example
            // "IMG_1700000000000.jpg".
            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + System.currentTimeMillis() + ".jpg");
            // Saved so the result handlers can return this file when the camera answers without an
            // intent.
            mCapturedImageURI = Uri.fromFile(file);
            final Intent captureIntent = new Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // Asks the camera app to write the full image to the prepared file.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");//need to change to specific type like pdf/img
            // The chooser lists content pickers for any type, and the camera intent is added as an
            // extra first option.
            Intent chooserIntent = Intent.createChooser(i,
                    "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Parcelable[]{captureIntent});
            // Any exception while building the intents is only printed, and no chooser is shown.
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setWebView(Context context) {
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (mostrarSysOuts) System.out.println("---------------shouldOverrideUrlLoading: --> " + url);
                // The lowercase copy is used only for the host comparison below.
                String urlLowCase = url.toLowerCase();//to get initial of url
                if (mostrarSysOuts) System.out.println("** setWebView " + " -> " + urlLowCase);

                // These account and video prefixes are loaded by the WebView itself.
                if ((url.startsWith("https://accounts.google.com/ServiceLogin?service=youtube")) || (url.startsWith("https://accounts.youtube.com")) || (url.startsWith("https://www.youtube.com/signin")) || (url.startsWith("https://www.youtube.com/watch?"))) {
                    // El login de Google y YouTube los carga el propio WebView:
                    return false;
                } else if ((url.startsWith("https://xpdd3.app.goo.gl")) || (url.startsWith("https://w2atb.app.goo.gl")) || (url.startsWith("https://calendar.google.com/calendar"))) {
                    // Estos enlaces se abren fuera de la app:
                    startActivityIntent(url);
                } else if (url.contains("scheme=org.jitsi.meet")) {
                    //// ******  LINEAS PARA LANZAR JITSI NATIVO  *********
                    lanzarJitsi(url);
                } else if(url.startsWith("blob")) {
                    // Blob URLs exist only inside the page, so a page script fetches the file.
                    descargarBlob(url);
                } else if ("learning.example".equals(Uri.parse(urlLowCase).getHost())) {
                    // Las páginas y documentos del campus se cargan en la app:
                    view.loadUrl(url);
                } else {
                    // Si es cualquier otra cosa que no debe abrir la App ni el Mediplayer de la app, se abre en el navegador:
                    startActivityIntent(url);
                }
                // Every branch except the first claims the URL, including campus pages loaded
                // explicitly with view.loadUrl.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bare campus root URL skips all the work below, including the super call.
                if (url.endsWith("/campusvirtual/")) {
                    // En la página principal no se hace nada:
                } else {

                    super.onPageFinished(view, url);
                    if (mostrarSysOuts) System.out.println("** onPageFinished  -> " + url);

                    // Runs once per instance, on the first login form load. permisosSolicitados
                    // blocks any repeat.
                    if ((url.contains("/campusvirtual/loginform.jsp")) && (!permisosSolicitados)) {
                        permisosSolicitados = true;
                        solicitarPermisos();
                        // Si no quiero que la app tenga notificaciones (ocurre que necesito probar cosas), está variable tiene que ser "false":
                        if (appTieneNotificaciones) MainActivity.this.getValoresOnesignal();
                    } else if (url.contains("campusvirtual/index.htm")) {
                        // Device data is sent once, on an index load, after the page has called
                        // setCampusLoaded and the device is subscribed.
                        if (appTieneNotificaciones) {
                            // Controlo si el One Signal se ha cargado o no, por si al no haber red, al no devolver nada y quedarse nulo, comprobar más abajo que getSubscribedOS = false y así reintentar a partir de esta segunda oportunidad:
                            if (!OneSignalCargado) MainActivity.this.getValoresOnesignal();
                            if (getSubscribedOS && campusCargado && !parametrosDispositivoEnviados) {
                                if (mostrarSysOuts)
                                    System.out.println("------ TRAZA AS 7: ENTRA sendDataToWebView");
                                parametrosDispositivoEnviados = true;
                                sendDataToWebView();
                            }
                        }

                    } else if (appTieneNotificaciones && pantallaNotificacionesReady) {
                        pantallaNotificacionesReady = false;
                        // Le manda a la función del Campus si este móvil está suscrito o no:
                        web.evaluateJavascript("javascript: establecerEstadoSuscripcionDispositivoANotificaciones(\"" + getSubscribedOS + "\", \"" + uidOS + "\")", null);
                    }
                }
            }
        });
        web.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {

            // Below Android Q without storage permission, the URL is handed to a viewer app
            // instead of being downloaded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, R.string.acepta_permisos, Toast.LENGTH_LONG).show();
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } else {
                if (url.startsWith("blob")) {
                    // Descargamos el pdf blob:
                    web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    // Blob downloads are turned back into a call to a page function, as in
                    // descargarBlob.
                    web.evaluateJavascript("javascript: getBlobPdfApp(\""+url+"\")",null);
                    // Fin descargamos el pdf blob
                } else {
                    final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setMimeType(mimetype);
                    // The WebView's cookies and user agent are copied so the download request
                    // carries the same session as the page.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookie);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Descargando archivo...");
                    // The name is guessed from the URL, Content-Disposition and MIME type. For
                    // example, attachment; filename="a.pdf" gives "a.pdf".
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    // The file is saved to the public Downloads directory under the guessed name.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    // get download service and enqueue file

                    final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    // enqueue is run on a separate thread, while the snackbar and iframe close
                    // happen right away on this one.
                    new Thread("Descarga") {
                        public void run() {
                            dm.enqueue(request);
                        }
                    }.start();

                    // Creo y visualizo el snackBar para avisar al usuario:
                    generarSnackBar("La descarga ha comenzado", "ACEPTAR", "#FFFFFFFF", "#FFFFFFFF", "#FF3875d7");

                    // Cerramos el iframe de la custom app tras la descarga:
                    web.evaluateJavascript("javascript: cerrarIframeCustomApp()",null);
                    // Fin descarga
                }



            }
        });


    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // On the campus index.htm, Back does nothing and the activity stays open, because super is
        // not called. Elsewhere it goes back in the WebView history.
        if (!(web.getUrl().equals(urlReal + "index.htm"))) web.goBack();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void lanzarJitsi(String urlJitsi) {
        Intent intent = null;

        try {
            Context context = web.getContext();
            // URI_INTENT_SCHEME turns an "intent:" link into an Intent and throws
            // URISyntaxException when it cannot parse it.
            intent = Intent.parseUri(urlJitsi, Intent.URI_INTENT_SCHEME);

            if (intent != null) {
                // Solo se abren actividades que aceptan enlaces del navegador:
                intent.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).setFlags(0).setSelector(null);
                // Stops the WebView from trying to load the intent link itself.
                web.stopLoading();
                PackageManager packageManager = context.getPackageManager();
                // If nothing can handle the meeting intent, the store page for the meeting app is
                // opened instead.
                ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info != null) {
                    context.startActivity(intent);
                } else {
                    startActivityIntent("https://play.google.com/store/apps/details?id=org.jitsi.meet");
                }
            }
        } catch (URISyntaxException e) {
            // Parse errors are only logged, and the link is dropped.
            if (mostrarSysOuts) System.out.println("errror--> " + e);
        }
    }

    public void descargarBlob(String urlblob) {
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Hands the blob URL to a page function that reads the blob inside the page.
        web.evaluateJavascript("javascript: getBlobPdfApp(\""+urlblob+"\")",null);
    }

    public void lanzarMaps(String comoLlegar) {// Google Maps
        // Debe indicar el destino:
        String uriToPlace = "geo:" + comoLlegar;
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse(uriToPlace);
        // For example, comoLlegar "40.4,-3.7" gives the URI "geo:40.4,-3.7".
        Intent viewMap = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        viewMap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        viewMap.setData(gmmIntentUri);
        // Restricts the intent to the Google Maps package.
        viewMap.setPackage("com.google.android.apps.maps");

        // Starts the map only when that package can handle the intent. Otherwise nothing happens.
        if (getPackageManager().resolveActivity(viewMap, 0) != null) {
            startActivity(viewMap);
        }
    }

    public void generarSnackBar(String texto, String txtBoton, String colorTexto, String colorBoton, String colorFondo) {
        // LENGTH_INDEFINITE keeps the bar visible until its button is pressed.
        Snackbar snackbar = Snackbar.make(web, texto, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(txtBoton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acción tras cerrar el snack
            }
        });

        View sbView = snackbar.getView();
        TextView actionTextView = sbView.findViewById(com.google.android.material.R.id.snackbar_action);
        actionTextView.setTypeface(actionTextView.getTypeface(), Typeface.BOLD);
        // Colors are parsed as "#AARRGGBB" or "#RRGGBB", such as "#FF3875d7". A malformed string
        // makes Color.parseColor throw IllegalArgumentException.
        int colorButtonAction = Color.parseColor(colorBoton);
        snackbar.setActionTextColor(colorButtonAction);
        // Change snackbar text color
        TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        int color = Color.parseColor(colorTexto);
        textView.setTextColor(color);

        // Change snackbar background color
        sbView.setBackgroundColor(Color.parseColor(colorFondo));

        snackbar.show();
    }


    /**
     * The WebView calls these methods on its own background thread, not the UI thread. That is why
     * WebView work here is posted back with web.post.
     */
    public class funcionesLlamadasDesdeCampus {

        // *** El parámetro code es necesario, pero realmente no lo usamos para nada ***
        @JavascriptInterface
        public void exitApp(String code) {
            // ********* Obligamos al campus a que se cierre y no siga en segundo plano:
            android.os.Process.killProcess(android.os.Process.myPid() );
            // The process is killed before this line, so the app does not stay in the background.
            System.exit(1);
        }

        @JavascriptInterface
        public void setCampusLoaded(String userId) {
            // This flag unlocks sendDataToWebView in the next onPageFinished for index.htm.
            campusCargado = true;
            // Solo se pasa a OneSignal un userId numérico:
            if (!Objects.equals(userId, "campusCargado")) if (!Double.isNaN(Double.parseDouble(userId))) OneSignal.setExternalUserId(userId);
        }

        @JavascriptInterface
        public void activarNotificaciones (String msg) {
            // Si no quiero que la app tenga notificaciones (ocurre que necesito probar cosas), está variable tiene que ser "false":
            if (appTieneNotificaciones) {
                OneSignal.disablePush(false);
                // The flag is set before the user answers the system prompt, so the page sees the
                // device as subscribed right away.
                getSubscribedOS = true;

                if (mostrarSysOuts) System.out.println("#### activarNotificaciones -> " + msg +" -> getSubscribed MANUAL: " + getSubscribedOS);
                OneSignal.promptForPushNotifications();
            }
        }

        @JavascriptInterface
        public void cancelarNotificaciones (String msg) {
            // Si no quiero que la app tenga notificaciones (ocurre que necesito probar cosas), está variable tiene que ser "false":
            if (appTieneNotificaciones) {
                // Push is disabled and the local flag is cleared, so later page reports show the
                // device as not subscribed.
                OneSignal.disablePush(true);
                getSubscribedOS = false;
                if (mostrarSysOuts)
                    System.out.println("#### desactivarNotificaciones -> " + msg + " -> getSubscribed MANUAL: " + getSubscribedOS);
            }
        }

        @JavascriptInterface
        public void pantallaNotificacionesCargada (String msg) {
            // Si no quiero que la app tenga notificaciones (ocurre que necesito probar cosas), está variable tiene que ser "false":
            if (appTieneNotificaciones) {
                // Marks the notifications page as ready, so the next onPageFinished on another
                // page sends the subscription state.
                pantallaNotificacionesReady = true;
                // evaluateJavascript must run on the UI thread, so the call is posted from this
                // bridge thread.
                if (!Objects.equals(uidOS, "")) web.post(() -> web.evaluateJavascript("javascript: get_UUID_Device_JS_Android(\"" + uidOS + "\")",null));
            }
        }

        @JavascriptInterface
        public void abrirDetallesAplicacion(String msg) {
            // Opens the system settings screen of this package, where the user can change
            // permissions.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public void mostrarDialogoCerrarApp(String title, String message, String btnOk, String btnCancelar) {
            // Mostramos diálogo para que el usuario confirme si se cierra la app:
            Context context = web.getContext();
            builder = new AlertDialog.Builder(context);
            // The dialog cannot be dismissed from outside. The positive button finishes the
            // activity, and the negative one only closes the dialog.
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(btnOk, (dialog, id) -> {
                        MainActivity.this.finish();
                    })
                    .setNegativeButton(btnCancelar, (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.show();
        }

        @JavascriptInterface
        public void generarSnackBarDesdeCampus(String texto, String txtBoton, String colorTexto, String colorBoton, String colorFondo) {
            // Lets the page show the same styled snackbar used for downloads, with its own text
            // and colors.
            generarSnackBar(texto, txtBoton, colorTexto, colorBoton, colorFondo);
        }

    }

}
