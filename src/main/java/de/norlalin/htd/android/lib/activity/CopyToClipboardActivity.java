package de.norlalin.htd.android.lib.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.norlalin.htd.android.lib.R;

/**
 * Offered beside the share targets when a coupon is shared: picking it copies the coupon code to
 * the clipboard and closes again.
 */
public class CopyToClipboardActivity extends Activity {

    public static final String EXTRA_CODE = "code";

    /**
     * Opens the share chooser for the text, with this activity as the first entry copying the code.
     */
    public static void start(Context context, String shareText, String code) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareText);

        Intent copy = new Intent(context, CopyToClipboardActivity.class);
        copy.putExtra(EXTRA_CODE, code);

        Intent chooser = Intent.createChooser(share, context.getString(R.string.lbl_dialog_purchase_share));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{copy});
        context.startActivity(chooser);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", getIntent().getStringExtra(EXTRA_CODE)));
        finish();
    }
}
