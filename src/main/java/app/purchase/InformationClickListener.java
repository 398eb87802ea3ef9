/*
 * Closes the dialog, then asks the host activity to run JavaScript that sets window.location to
 * information.html.
 */
package app.purchase;

import android.content.DialogInterface;

import com.ralsaria.weihnachten_a.MainActivity;

public final class InformationClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public InformationClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.runJavascript("window.location='information.html';");
    }
}
