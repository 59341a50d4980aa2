package es.drameren.campusmasterditalia;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Interface "Android" del campus: recibe el contenido de los pdf blob que pide getBlobPdfApp:
public class JavaScriptInterface {
    private final Context context;

    public JavaScriptInterface(Context context) {
        this.context = context;
    }

    /**
     * Guarda en Descargas, como un pdf nuevo, el data URL en base64 (data:application/pdf;base64,...)
     * que lee el FileReader del campus:
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {
        // Without a comma, indexOf gives -1 and the whole string is decoded, so a bare base64
        // string also works.
        byte[] pdf = Base64.decode(base64Data.substring(base64Data.indexOf(',') + 1), Base64.DEFAULT);
        File descargas = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        descargas.mkdirs();
        // createTempFile adds a unique part to the name, so saving the same blob twice gives two
        // files instead of one overwriting the other.
        File file = File.createTempFile("documento_", ".pdf", descargas);
        try (FileOutputStream salida = new FileOutputStream(file)) {
            salida.write(pdf);
        }
        // El campus llama desde su propio hilo: el aviso se muestra en el hilo principal:
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.descargando, Toast.LENGTH_LONG).show());
    }
}
