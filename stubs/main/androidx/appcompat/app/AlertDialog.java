/*
 * Unlike appcompat, both classes extend the platform dialog types.
 */
package androidx.appcompat.app;

import android.content.Context;

/**
 * Stand-in for appcompat's AlertDialog, which no registry serves here: the platform dialog and
 * its builder do the work.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
