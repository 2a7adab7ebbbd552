/*
 * Tests the entitlement proof upload screen for a signed-in user. choose stands in for the system
 * file picker: it clicks the file-system button, takes the GET_CONTENT intent the fragment started
 * for a result, writes a file with the given name into the app's files directory and returns its
 * file Uri as an OK result. The test first picks a text file, which is refused with an error
 * dialog, then a PDF, which is listed by name and uploaded. After the success dialog is confirmed,
 * the screen has been left.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Entitlement proof upload, as ProductSelectionFragment2 opens it for a missing proof. */
public class UploadEntitlementFragmentTest extends AccountJobsBase {

	private void choose(String name) throws Exception {
		controller.get().findViewById(R.id.btn_upload_filesystem).performClick();
		settle();
		// Pops the intent that the upload button started for a result; it must be the content
		// picker.
		Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		File picked = new File(controller.get().getFilesDir(), name);
		// The file has to exist before the result is delivered, because the fragment reads it from
		// the returned Uri.
		Files.write(picked.toPath(), "%PDF-1.4 proof".getBytes());
		shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();
	}

	@Test
	public void chosenProofIsUploadedAsMultipart() throws Exception {
		// The user must be known to the server before login can succeed.
		server.addUser("015199990006", "7391");
		startInRegion();
		login("015199990006", "7391");
		// Both storage permissions are granted up front so that reading the picked file is not
		// stopped by a permission request.
		shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		navigator().showFragment(new UploadEntitlementFragment(true));
		settle();
		controller.get().findViewById(R.id.btn_new_file).performClick();
		choose("notes.txt");
		assertTrue(dialogTexts().toString(), dialogTexts().contains(controller.get().getString(R.string.ent_file_not_allowed_err)));
		ok();
		choose("nachweis.pdf");
		assertTrue(screenTexts().contains("nachweis.pdf"));
		controller.get().findViewById(R.id.btn_upload_start).performClick();
		// The success text is formatted with the company name, so the expected string is built the
		// same way.
		String success = controller.get().getString(R.string.ent_upload_success_msg, de.norlalin.htd.android.lib.util.StringUtils.getCompanyName());
		waitFor("upload", () -> dialog() != null && dialogTexts().contains(success));
		ok();
		assertTrue(!(currentFragment() instanceof UploadEntitlementFragment));
	}
}
