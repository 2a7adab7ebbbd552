/*
 * Walks the token assignment screen: it first shows the no-token label, and its assign button
 * starts GSTActivity for a result. The PAN in that result is then stored under ASSIGNED_TOKEN and
 * shown on the screen. The card activity is also built from the started intent to check its state
 * without an NFC reader.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.norlalin.htd.android.lib.gst.GSTActivity;
import de.norlalin.htd.android.lib.util.AppPrefs;

/** NFC token, opened as the navigator's own target title_assign_token (nothing calls it). */
public class AssignTokenFragmentTest extends AccountJobsBase {

	@Test
	public void tokenReadByTheCardActivityIsStored() throws Exception {
		startInRegion();
		navigator().navigateToId(R.string.title_assign_token, null);
		settle();
		assertEquals(controller.get().getString(R.string.lbl_assigned_token_none),
				((TextView) controller.get().findViewById(R.id.txt_assigned_token)).getText().toString());
		controller.get().findViewById(R.id.btn_Assign_Token).performClick();
		settle();
		// The button's intent is taken from the shadow's queue rather than run, so the test can
		// inspect the card activity and feed the result back itself.
		Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(GSTActivity.class.getName(), started.getComponent().getClassName());
		// no NFC reader here: the card activity waits without an adapter
		GSTActivity gst = Robolectric.buildActivity(GSTActivity.class, started).setup().get();
		assertNull(gst.nfcAdapter);
		assertEquals("Initialized", ((TextView) gst.findViewById(R.id.tvText)).getText().toString());
		// the card's answer, as GSTActivity.showResult returns it
		shadowOf(controller.get()).receiveResult(started, 1, new Intent()
				.putExtra("PAN", "92760012345678901234").putExtra("TSI", "x").putExtra("TxnReceipt", "y"));
		settle();
		// Both the preference and the label must show the PAN, so the result handler is checked
		// for storing the value and for refreshing the screen.
		assertEquals("92760012345678901234", AppPrefs.getPreferences().getString("ASSIGNED_TOKEN", ""));
		assertEquals("92760012345678901234", ((TextView) controller.get().findViewById(R.id.txt_assigned_token)).getText().toString());
	}
}
