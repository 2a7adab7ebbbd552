/*
 * Loads the logo PNG for the active key stored in preferences from app file storage and shows it
 * in an ImageView. loadLogo reads and decodes the file synchronously. loadLogoAsync runs that work
 * on a new thread and posts the view update to the main thread through handler.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

public final class LogoLoader {
	public LogoLoader(Context context, ImageView imageView) {
		this.context = context;
		this.imageView = imageView;
	}

	public Context context;
	public ImageView imageView;

	/**
	 * Returns -1 when no ACTIVE_KVP value has been stored, which loadLogo treats as no logo.
	 */
	public final int getActiveKvp() {
		return AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
	}

	public final Drawable loadLogo() {
		final Integer kvp = getActiveKvp();
		if (kvp < 0) {
			return null;
		}
		FileInputStream in = null;
		String fileName = "logo_" + AppPrefs.leftPadNumber(kvp, 5) + ".png";
		try {
			in = FileUtils.openInputStream(context, fileName);
			final Bitmap png = BitmapFactory.decodeStream(in);
			// decodeStream returns null for data it cannot decode, which is reported as no logo
			// rather than as an error.
			if (png == null) {
				return null;
			}
			png.setDensity(0); // avoid image scaling by density-depended image
			// placement!
			return new BitmapDrawable(context.getResources(), png);
		} catch (IOException ioe) {
			LogHelper.error("LogoUpdater", "Datei nicht gefunden: " + fileName);
			return null;
		} finally {
			// The stream is closed on every path, including the early null return, and a close
			// failure is only logged.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					LogHelper.error("LogoUpdater", ex.getMessage());
				}
			}
		}
	}

	public final Handler handler = new Handler(Looper.getMainLooper());

	public void loadLogoAsync() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Nothing is loaded or changed when imageView is null. The view itself is only
				// touched inside runnables posted to the main looper, as Android requires.
				if (imageView != null) {
					final Drawable logo = loadLogo();
					if (logo != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								imageView.setVisibility(View.VISIBLE);
								imageView.setImageDrawable(logo);
							}
						});

					} else {
						// No logo leaves the view INVISIBLE, which keeps its layout space, instead
						// of GONE.
						handler.post(new Runnable() {
							@Override
							public void run() {
								imageView.setVisibility(View.INVISIBLE);
							}
						});
					}
				}
			}
		});
		thread.start();
	}
}
