// Stand-in for Material Components' R: the ids of the snackbar's text and action views, which the
// Snackbar stand-in gives the views it builds.
package com.google.android.material;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static final int snackbar_action = 0x7f0a0001;
        public static final int snackbar_text = 0x7f0a0002;
    }
}
