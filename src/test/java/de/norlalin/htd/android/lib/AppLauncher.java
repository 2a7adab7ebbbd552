package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import de.norlalin.htd.android.lib.config.ExternalConnector;

/**
 * The start command (README), the host's part only: the server stand-in on loopback, the app
 * pointed at it through its meta-data targetUrl, the launcher intent's activity started, the
 * main looper run; then the visible texts are printed and target/launch.png is written.
 * Optional: -Dconnector=N (an EXTERNAL_CONNECTOR start function), -Ddrawer=LABEL (a drawer entry).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent intent = launcherIntent();
		String function = System.getProperty("connector", "");
		if (!function.isEmpty()) {
			ExternalConnector connector = new ExternalConnector();
			connector.setStartFunction(Integer.parseInt(function));
			intent.putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, connector);
		}
		launch(intent);
		String entry = System.getProperty("drawer", "");
		if (!entry.isEmpty()) {
			clickText(entry);
		}
		View root = controller.get().getWindow().getDecorView();
		for (String text : texts(root)) {
			System.out.println(text);
		}
		File png = new File("target/launch.png");
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG: " + png.getAbsolutePath());
	}
}
