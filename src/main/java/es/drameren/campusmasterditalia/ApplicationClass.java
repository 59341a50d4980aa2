package es.drameren.campusmasterditalia;

import android.app.Application;

import com.onesignal.OneSignal;

//Clase principal donde se genera el objeto de app entera:
public class ApplicationClass extends Application {
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    /**
     * Runs once per process before any activity, so OneSignal is ready whichever screen opens
     * first.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // OneSignal Inicializatio
        OneSignal.initWithContext(this);
        // The app id must be set after initWithContext, so the SDK already holds the application
        // context when it starts with this id.
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        System.out.println("******************************* CARGA ONE SIGNAL EN ApplicationClass.java");
    }
}
