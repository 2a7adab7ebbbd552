/*
 * Shows one slide image in a fragment, taking its URL from the fragment arguments in onCreate.
 * onCreateView either reuses a cached copy of the image or starts an ImageDownloadTask, passing
 * this fragment as its response handler. Both paths end in put, which decodes the file, hides the
 * progress bar and falls back to the placeholder drawable.
 */
package de.norlalin.htd.android.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.adapter.ImageDownloadTask;
import de.norlalin.htd.android.lib.client.api.ResponseHandler;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FileUtils;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.io.File;
import java.util.Calendar;

public class ImageSlideFragment extends Fragment implements ResponseHandler<File> {

    /**
     * Set from the "via_image_extra" argument in onCreate; when it is null or blank, onCreateView
     * shows the placeholder and neither checks the cache nor downloads.
     */
    public String viaImageUrl;

    public ImageView imageView;

    public ProgressBar progressBar;

    /**
     * A null argument is not put into the bundle, so its key is absent and onCreate leaves the
     * matching field untouched.
     */
    public static ImageSlideFragment newInstance(final String startExtra, final String viaImageUrl) {
        final Bundle args = new Bundle();

        if (startExtra != null) {
            args.putString("start_extra", startExtra);
        }

        if (viaImageUrl != null) {
            args.putString("via_image_extra", viaImageUrl);
        }

        final ImageSlideFragment fragment = new ImageSlideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("start_extra")) {
                args.getString("start_extra");
            }

            if (args.containsKey("via_image_extra")) {
                viaImageUrl = args.getString("via_image_extra");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.item_slide, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.image);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        if (!StringUtils.isBlank(viaImageUrl)) {
            progressBar.setVisibility(View.VISIBLE);
            // The cache file name is derived from the URL, so the same URL maps to the same file
            // each time.
            final File imageFile = FileUtils.getCacheFile(getContext(), FileUtils.nameFromUrl(viaImageUrl));
            final long today = Calendar.getInstance().getTimeInMillis();
            // A cached copy is reused only while DateUtil.daysBetween its modification time and
            // now is below 2; any other result starts a new download.
            if (imageFile != null && DateUtil.daysBetween(imageFile.lastModified(), today) < 2) {
                // A cache hit goes through the same put path as a finished download, so the
                // progress bar and the decoding behave identically; put ignores the empty content
                // type.
                put("", imageFile);
            } else {
                new ImageDownloadTask(this, getContext(), viaImageUrl).execute();
            }
        } else {
            imageView.setImageResource(R.drawable.image_placeholder);
        }
        return rootView;
    }

    @Override
    public void put(final String contentType, final File response) {
        // decodeFile returns null when the file cannot be decoded as an image, and the else branch
        // then shows the placeholder.
        final Bitmap b = BitmapFactory.decodeFile(response.getAbsolutePath());
        progressBar.setVisibility(View.GONE);
        if (b != null) {
            imageView.setImageBitmap(b);
        } else {
            imageView.setImageResource(R.drawable.image_placeholder);
        }
    }

    /**
     * Text responses are ignored; only file responses update this view.
     */
    @Override
    public void putText(final String s, final String contentType) {
    }

}
