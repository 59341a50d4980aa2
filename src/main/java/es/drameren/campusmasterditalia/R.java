package es.drameren.campusmasterditalia;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static final int colorAccent = 0x7f050031;
        public static final int colorPrimary = 0x7f050032;
        public static final int colorPrimaryDark = 0x7f050033;
        public static final int ic_launcher_background = 0x7f05006f;

    }
    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher_background = 0x7f07009f;
        public static final int ic_launcher_foreground = 0x7f0700a0;
        public static final int ic_onesignal_large_icon_default = 0x7f0700a8;
        public static final int ic_onesignal_learnnity_large_icon_default = 0x7f0700a9;
        public static final int ic_stat_icononotificacionlearnnity = 0x7f0700ac;
        public static final int ic_stat_onesignal_default = 0x7f0700ad;
        public static final int icono = 0x7f0700ae;

    }
    public static final class id {
        private id() {}
        public static final int layout = 0x7f0800f1;
        public static final int webview = 0x7f0801f8;

    }
    public static final class layout {
        private layout() {}
        public static final int activity_main = 0x7f0b001c;

    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_round = 0x7f0d0001;

    }
    public static final class string {
        private string() {}
        public static final int acepta_permisos = 0x7f10001b;
        public static final int app_name = 0x7f10001d;
        public static final int descargando = 0x7f10003c;
        public static final int dialog_message = 0x7f10003d;
        public static final int dialog_title = 0x7f10003e;
        public static final int permiso_notificaciones_texto = 0x7f1000b9;
        public static final int permiso_notificaciones_titulo = 0x7f1000ba;
        public static final int sin_conexion = 0x7f1000c4;

    }
    public static final class style {
        private style() {}
        public static final int AppTheme = 0x7f110009;

    }
    public static final class xml {
        private xml() {}
        public static final int filepaths = 0x7f130000;
        public static final int provider_paths = 0x7f130002;

    }
}
