/*
 * Decides when to ask the user for a store rating and shows a two-step question dialog. One stored
 * timestamp in BaseApp's preferences drives both. startWhenNeeded restamps it when the interval
 * has passed, and the dialog pins it to Long.MAX_VALUE when the user declines at once or goes to
 * the store.
 */
package mobi.ixlarel.library.core.component;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;

import java.util.Date;

import mobi.ixlarel.library.core.R;
import mobi.ixlarel.library.core.utils.DateTime;
import mobi.ixlarel.library.core.utils.Utils;

public class RatingDialog extends AppCompatDialogFragment {
    public static final String PREF_KEY_RATING_DIALOG_DATE = "PREF_KEY_RATING_DIALOG_DATE";
    String tag = "Rating Dialog";
    private boolean _secondStep;

    public static boolean startWhenNeeded(AppCompatActivity activity) {
        Date date = new Date(BaseApp.Prefs.getLong(PREF_KEY_RATING_DIALOG_DATE, 0));

        // param_rating_dialog_days must parse as an int, or Integer.parseInt throws. The comparison
        // is strict: with 7, more than 7 elapsed days are needed.
        if (date.getTime() == 0 || DateTime.getElapsedTime(date).day > Integer.parseInt(activity.getString(R.string.param_rating_dialog_days))) {
            // The first call only records the current time and returns false. With 7 configured
            // days, a call 8 days later restamps the date, shows the dialog and returns true.
            BaseApp.Prefs.edit().putLong(PREF_KEY_RATING_DIALOG_DATE, new Date().getTime()).apply();

            if (date.getTime() != 0) {
                new RatingDialog().show(activity.getSupportFragmentManager(), null);
                return true;
            }
        }

        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.core_rating_dialog_q1)
                .setPositiveButton(R.string.core_rating_dialog_yes, null)
                .setNegativeButton(R.string.core_rating_dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining in the first step stops future prompts. Pressing the relabeled
                        // later button in the second step only dismisses, so the prompt comes back
                        // after the next interval.
                        if (!_secondStep) {
                            neverRatingAgain();
                        }
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {
                final AlertDialog dialog = (AlertDialog) dlg;
                final Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button btnNagative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!_secondStep) {
                            dialog.setMessage(getString(R.string.core_rating_dialog_q2));
                            btnPositive.setText(R.string.core_rating_dialog_ok);
                            btnNagative.setText(R.string.core_rating_dialog_later);
                            _secondStep = true;
                        } else {
                            dialog.dismiss();
                            neverRatingAgain();
                            Utils.openPlayStorePage(getContext());
                        }
                    }
                });
            }
        });

        return dialog;
    }

    private void neverRatingAgain() {
        // Long.MAX_VALUE is nonzero, so later calls never take the first-run branch.
        BaseApp.Prefs.edit().putLong(PREF_KEY_RATING_DIALOG_DATE, Long.MAX_VALUE).apply();
    }
}
