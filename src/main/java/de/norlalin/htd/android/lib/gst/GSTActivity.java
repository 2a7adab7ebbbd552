/*
 * Reads card data from an NFC IsoDep tag and hands it back to the calling activity. Foreground
 * dispatch is switched on in onResume and off in onPause, so while the screen is shown, new tags
 * arrive through onNewIntent; the tag intent that launched the activity is handled from onResume
 * or onCreateOptionsMenu. resolveIntent connects and sends a fixed first command; only when the
 * reply matches one of two expected byte strings does it send a second command built from
 * fixedPart and a SHA-256 digest. A long enough reply goes to showResult, which cuts it into
 * fields, shows them, returns them as result extras and finishes.
 */
package de.norlalin.htd.android.lib.gst;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.LogHelper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GSTActivity extends BaseActivity {
	/**
	 * Null when the device has no NFC adapter; onPause and onResume then skip the dispatch calls.
	 */
	public NfcAdapter nfcAdapter;
	public PendingIntent pendingIntent;
	public IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
	public IntentFilter[] intentFilters;
	public String[][] techLists;
	public TextView statusView;
	public TextView panView;
	public TextView endDateView;
	public TextView tsiView;
	public TextView txnReceiptView;

	public String pan;
	public String tsi;
	public String txnReceipt;

	/**
	 * Used both inside the second command and as the suffix of tsi, so a change here affects both.
	 */
	public String fixedPart = "0100000100000D";
	/**
	 * Uppercase hex of the last reply passed to showResult.
	 */
	public String rawData = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gst);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		try {
			// Matches any MIME type; the checked exception is rethrown unchecked, which stops
			// onCreate.
			techFilter.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException ex) {
			throw new RuntimeException("fail", ex);
		}
		intentFilters = new IntentFilter[] { techFilter };
		// Only tags that list IsoDep among their technologies are dispatched here.
		techLists = new String[][] {new String[] {IsoDep.class.getName()}};

		// FLAG_ACTIVITY_SINGLE_TOP makes a tag intent reach this running instance through
		// onNewIntent instead of starting a new one.
		Intent intent = new Intent(this, GSTActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		statusView = (TextView) this.findViewById(R.id.tvText);
		statusView.setText("Initialized");
		panView = (TextView) this.findViewById(R.id.tvPAN);
		endDateView = (TextView) this.findViewById(R.id.tvEndDate);
		tsiView = (TextView) this.findViewById(R.id.tvTSI);
		txnReceiptView = (TextView) this.findViewById(R.id.tvTxnReceipt);

		TextView tvOutput = (TextView) this.findViewById(R.id.tvOutput);
		LinearLayout llGSTData = (LinearLayout) this.findViewById(R.id.llGSTData);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_gst, menu);
		// Handles a tag intent that launched the activity; if onResume already handled it, the
		// action is null by now and only the error log runs.
		resolveIntent(getIntent());
		return true;
	}

	/**
	 * Selects the application on the discovered IsoDep tag, sends the hashed request
	 * and shows the returned card data.
	 */
	public void resolveIntent(Intent intent) {
		LogHelper.info("resolveIntent", "Start");
		// Parse the intent
		String action = intent.getAction();
		final Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		// Sent first; only the two reply strings compared below let the exchange go on.
		byte[] appId = fromHex("00A4040006A0000005282E00");
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			// The intent is handled once; later calls with the same intent take the else branch.
			intent.setAction(null);
			// Wraps the tag from the intent extra; the connection opened next is closed in the
			// finally block on every path.
			final IsoDep tech = IsoDep.get((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
			try {
				tech.connect();
				// The timeout is in milliseconds, so each transceive waits up to 5 seconds.
				tech.setTimeout(5000);
				byte[] result = tech.transceive(appId);
				LogHelper.info("Tag", "Result " + toHex(result));
				// Compared as uppercase hex from toHex, so these literals must stay uppercase.
				if (toHex(result).equals("6F128409A0000005282E010100A5059F7D0201009000") || toHex(result).equals("6F128409A0000005282E010100A5059F7D0211009000")) {
					long timeStamp = System.currentTimeMillis() / 1000;
					byte[] receipt = fromHex("514813590000000001455552");
					try {
						MessageDigest digest = MessageDigest.getInstance("SHA-256");
						byte[] sha256Result = digest.digest(receipt);
						String hexString = toHex(sha256Result);
						// Second command as hex: 10 prefix chars + 14 of fixedPart + 64 of the
						// 32-byte digest + 2 trailing chars = 90 chars, which fromHex turns into
						// 45 bytes.
						hexString = "80FA000027" + fixedPart + hexString + "00";
						sha256Result = fromHex(hexString);
						LogHelper.info("Tag", "sha256Result " + toHex(sha256Result));
						result = tech.transceive(sha256Result);
						String strResult = toHex(result);
						LogHelper.info("Tag", "2nd Result " + toHex(result));

						// showResult slices up to hex position 70, so it needs at least 35 bytes;
						// a shorter reply is only logged and the activity stays open.
						if (result.length >= 35) {
							showResult(result);
						}
						String strPAN = panView.getText().toString();
					} catch (NoSuchAlgorithmException ex) {
						ex.printStackTrace();
					}
				}
			} catch (IOException ex) {
				// Transport errors are only printed; the views keep their previous values.
				ex.printStackTrace();
			} finally {
				try {
					tech.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			// Also reached when an already handled intent comes back, because its action was
			// cleared.
			LogHelper.error(GSTActivity.class.getName(), "Unknown intent " + intent);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogHelper.info("Foreground dispatch", "Discovered tag with intent: " + intent);
		resolveIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			// Foreground dispatch enabled in onResume has to be disabled here, before the activity
			// leaves the foreground.
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters,
				techLists);
		}
		// Handles the launching tag intent; resolveIntent clears its action so it is not processed
		// twice.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())) {
			resolveIntent(getIntent());
		}
	}

	/**
	 * Two uppercase hex chars per byte; masking with 0xFF maps negative bytes to 128..255, e.g.
	 * byte -1 gives "FF" and 10 gives "0A". An empty array gives an empty string.
	 */
	public static String toHex(byte[] bytes) {
			char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
			char[] hexChars = new char[bytes.length * 2];
			int v;
			for(int j = 0;j < bytes.length;j++) {
					v = bytes[j] & 0xFF;
					hexChars[j * 2] = hexArray[v >>> 4];
					hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			}
			return new String(hexChars);
	}
	/**
	 * Reads two hex characters per byte, high nibble first, e.g. "0A" gives 10; both letter cases
	 * work. The string needs an even length, otherwise charAt(i + 1) throws on the last character.
	 */
	public static byte[] fromHex(String hex)
			{

					byte[] bytes = new byte[hex.length() / 2];
					for (int i = 0; i < hex.length(); i += 2)
					{
							bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i),16) << 4)
											+ Character.digit(hex.charAt(i + 1),16));
					}
					return bytes;
			}
	/**
	 * Slices the reply's hex by character position: pan 0–20, endDate 20–28, tsi 32–50 plus
	 * fixedPart, txnReceipt 50–70; chars 28–32 and anything past 70 are ignored. The values go to
	 * the views and into PAN, TSI and TxnReceipt extras with result code 1, then finish closes the
	 * activity.
	 */
	public void showResult(byte[] result) {
		rawData = toHex(result);
		pan = rawData.substring(0, 20);
		String endDate = rawData.substring(20, 28);
		tsi = rawData.substring(32, 50) + fixedPart;
		txnReceipt = rawData.substring(50, 70);
		// Logs only whether the value exists, not the value itself.
		LogHelper.info("PAN", "received: " + (pan != null));
		LogHelper.info("Enddate", endDate);
		LogHelper.info("TSI", tsi);
		LogHelper.info("TxnReceipt", "received: " + (txnReceipt != null));
		panView.setText(pan);

		endDateView.setText(endDate);
		tsiView.setText(tsi);
		txnReceiptView.setText(txnReceipt);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("PAN", pan);
		returnIntent.putExtra("TSI", tsi);
		returnIntent.putExtra("TxnReceipt", txnReceipt);
		setResult(1, returnIntent);
		finish();
	}
}
