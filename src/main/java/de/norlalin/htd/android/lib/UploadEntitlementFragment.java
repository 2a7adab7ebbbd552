/*
 * Lets the user collect up to five files, picked from storage or taken with the camera, and upload
 * them as entitlements. onClick checks permissions and the attachment count, then starts a chooser
 * (request 332) or a camera capture (request 333). onActivityResult checks each result's size and
 * extension before adding it to AttachmentAdapter, and the adapter calls onConfirm on every add or
 * delete so the empty view follows the list. The upload button hands the adapter's files to
 * UploadEntitlementsTask, whose outcome arrives in onError.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.task.ErrorListener;
import de.norlalin.htd.android.lib.task.UploadEntitlementsTask;
import de.norlalin.htd.android.lib.util.FileUtils;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class UploadEntitlementFragment extends BaseFragment implements View.OnClickListener, ConfirmListener, ErrorListener {

    /**
     * buttonsContainer and newButtonsContainer are shown alternately: the new-file button switches
     * to the second panel, and back or continue switch back.
     */
    public FrameLayout buttonsContainer;
    public FrameLayout newButtonsContainer;
    public TextView emptyView;

    public AttachmentAdapter attachmentAdapter;
    /**
     * Set only by the one-argument constructor; onCreateView reads it to show or hide the start
     * message.
     */
    public boolean showStartMessage;
    public LinearLayout startMessageContainer;
    /**
     * Camera capture whose file exists before the camera starts. A request 333 result adds it only
     * while it is non-null, and a chooser result clears it.
     */
    public Attachment pendingAttachment;

    public UploadEntitlementFragment () {
    }

    @SuppressWarnings("unused")
    public UploadEntitlementFragment ( boolean showStartMessage ) {
        this.showStartMessage = showStartMessage;
    }

    @Override
    public String getScreenName() {
        return "UploadEntitlement";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        // Inflate the layout for this fragment
        final View view = pInflater.inflate( R.layout.frag_upload_entitlement, pContainer, false );
        // Each created view gets a new empty adapter, so attachments from an earlier view are not
        // shown again.
        attachmentAdapter = new AttachmentAdapter( new ArrayList<Attachment>(), this );
        ListView listView = view.findViewById( R.id.entitlement_list );
        listView.setAdapter( attachmentAdapter );

        buttonsContainer = view.findViewById( R.id.buttons_container );
        newButtonsContainer = view.findViewById( R.id.new_buttons_container );
        startMessageContainer = view.findViewById( R.id.entitlement_start_message_container );
        startMessageContainer.setVisibility( showStartMessage ? View.VISIBLE : View.GONE );
        view.findViewById ( R.id.btn_upload_filesystem ).setOnClickListener( this );
        view.findViewById ( R.id.btn_upload_start ).setOnClickListener( this );
        view.findViewById ( R.id.btn_new_file ).setOnClickListener( this );
        view.findViewById( R.id.btn_take_photo ).setOnClickListener( this );
        view.findViewById( R.id.btn_back ).setOnClickListener( this );
        view.findViewById( R.id.btn_continue_entitlement ).setOnClickListener( this );
        view.findViewById( R.id.btn_cancel ).setOnClickListener( this );
        emptyView = view.findViewById( R.id.empty_view );
        // Must run after emptyView is assigned, since updateEmptyView dereferences it.
        updateEmptyView();

        return view;
    }

    /**
     * Shows the empty view when there is no adapter or the adapter holds no attachments.
     */
    public final void updateEmptyView() {
        emptyView.setVisibility( attachmentAdapter == null || attachmentAdapter.getCount() == 0 ? View.VISIBLE : View.GONE );
    }

    /**
     * Collects the missing storage permissions, plus CAMERA when requestStorage is true, and
     * requests them together under requestId. Returns true when nothing is missing or there is no
     * activity to request through. Otherwise it returns false after asking, and the caller does
     * nothing further on this click.
     */
    public final boolean checkPermissions(boolean requestStorage, int requestId) {
        ArrayList<String> permissions = new ArrayList<>();
        if ( ContextCompat.checkSelfPermission( getContext() , Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add( Manifest.permission.READ_EXTERNAL_STORAGE );
        }
        if ( ContextCompat.checkSelfPermission( getContext() , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
        }
        if (requestStorage && ContextCompat.checkSelfPermission( getContext() , Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {
            permissions.add( Manifest.permission.CAMERA);
        }

        boolean result = getActivity() == null || permissions.size() <= 0;

        if ( !result ) {
            ActivityCompat.requestPermissions( getActivity(), permissions.toArray( new String[0] ), requestId);
        }

        return result;
    }

    @Override
    public void onConfirm() {
        updateEmptyView();
    }

    /**
     * Receives the upload outcome. A string that StringUtils.isValid accepts becomes the title of
     * an error dialog; anything else counts as success, and dismissing the success dialog calls
     * the system listener's onBackPressed when there is one.
     */
    @Override
    public void onError ( String errorString ) {

        if ( StringUtils.isValid( errorString ) ) {

            final ErrorDialogModel errorModel = new ErrorDialogModel.ErrorDialogBuilder()
                .setContext( getContext() )
                .setSubMessage( "entitlements" )
                .setTitle( errorString )
                .build();

            ErrorDialogs.showError( errorModel );
        } else {

            CommonDialogs.showUploadSuccessDialog( getContext(), new DefaultDialogListener() {
                @Override
                public void onDismiss () {
                    SystemListener sl = getSystemCallbackA ();
                    if ( sl != null ) {
                        sl.onBackPressed ();
                    }
                }
            });
        }

    }

    /**
     * getFileName and setFileName share the filePath field, and getFilePath and setFilePath share
     * fileName. Callers store the absolute path through setFileName and the bare name through
     * setFilePath, so getFileName yields the path and getFilePath the name.
     */
    public class Attachment {
        public String fileName;
        public String filePath;

        public String getFileName() {
            return filePath;
        }

        public String getFilePath() {
            return fileName;
        }

        public void setFileName(String value) {
            this.filePath = value;
        }

        public void setFilePath(String value) {
            this.fileName = value;
        }
    }

    /**
     * Holds the list the fragment shows. Every add or delete calls listener.onConfirm and then
     * notifyDataSetChanged, so the fragment refreshes its empty view.
     */
    public class AttachmentAdapter extends BaseAdapter {
        public List<Attachment> attachments = new ArrayList<>();
        public ConfirmListener listener;

        public AttachmentAdapter(List<Attachment> attachments, ConfirmListener listener) {
            // Replaces the list made by the field initializer, so the list passed in is the one
            // that gets mutated.
            this.attachments = attachments;
            this.listener = listener;
        }

        public void addAttachment( Attachment attachment ) {
            attachments.add( attachment );
            listener.onConfirm();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public Attachment getItem(int position) {
            return attachments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Attachment does not override hashCode, so ids are identity hashes and two
            // attachments with the same path still get distinct ids.
            return getItem(position).hashCode();
        }

        @Override
        public View getView( final int position, View view, ViewGroup parent) {

            // Declare a ViewHolder and populate it with the required components
            class ItemViewHolder {
                TextView title;
                ImageView deleteButton;
            }

            Attachment attachment = getItem (position);

            ItemViewHolder holder;

            // Check if an existing view is being reused, otherwise inflate the view
            if (view == null) {
                // Create new ViewHolder
                holder = new ItemViewHolder();

                // getContext here resolves to the enclosing fragment, as BaseAdapter declares
                // none.
                LayoutInflater inflater = LayoutInflater.from( getContext() );
                view = inflater.inflate( R.layout.entitlement_listitem, null );

                holder.title = view.findViewById( R.id.title );
                holder.deleteButton = view.findViewById( R.id.delete_btn );

                // We can associate the ViewHolder with the view via setTag
                view.setTag ( holder );
            } else {
                // A view already exists, so we can retrieve the ViewHolder that has already been instantiated
                holder = (ItemViewHolder) view.getTag ();
            }

            // Populate the holder with data
            holder.title.setText( attachment.getFilePath() );
            // The listener is set again on each bind, so a recycled row removes the index it
            // currently shows; removal is by index, not by object.
            holder.deleteButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachments.remove( position );
                    listener.onConfirm();
                    notifyDataSetChanged();
                }
            });

            return view;
        }

        /**
         * Builds one File per attachment from its absolute path, in list order.
         */
        public List<File> getFiles() {
            List<File> files = new ArrayList<>();
            for( Attachment attachment : attachments ) {
                files.add( new File( attachment.getFileName() ) );
            }
            return files;
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if ( id == R.id.btn_new_file ) {
            buttonsContainer.setVisibility( View.GONE );
            newButtonsContainer.setVisibility( View.VISIBLE );
        } else if ( id == R.id.btn_upload_start ) {
            // Uploading needs at least one attachment; the working dialog is handed to the task
            // along with the files.
            if ( attachmentAdapter.getCount() > 0 ) {
                Dialog dialog = ProgressDialogs.createWorkingDialog( getActivity() );
                new UploadEntitlementsTask( getContext(), this, attachmentAdapter.getFiles(), dialog ).execute();
            } else {
                InfoDialogs.showAttachFile( getContext() );
            }
        } else if ( id == R.id.btn_upload_filesystem ) {
            // Both add paths open the chooser or the camera only when permissions are already
            // granted and fewer than five attachments exist. Request code 332 marks a chooser
            // result.
            if ( checkPermissions( false, 101 ) ) {
                if ( attachmentAdapter.getCount() < 5 ) {
                    Intent chooseFile = new Intent();
                    chooseFile.setAction( Intent.ACTION_GET_CONTENT );
                    chooseFile.setType( "*/*" );
                    startActivityForResult( chooseFile, 332 );
                } else {
                    InfoDialogs.showFileLimit( getContext() );
                }
            }
        } else if ( id == R.id.btn_take_photo ) {
            if ( checkPermissions( true, 101 ) ) {

                if ( attachmentAdapter.getCount() < 5 ) {

                    Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

                    try {
                        // The image file is created before the camera starts, and its absolute
                        // path and bare name are kept in pendingAttachment for request 333. If
                        // creation throws, the click ends without sending any intent.
                        File photoFile = createImageFile();
                        Uri fileUri = Uri.fromFile ( photoFile );
                        pendingAttachment = new Attachment();
                        pendingAttachment.setFileName( photoFile.getAbsolutePath() );
                        pendingAttachment.setFilePath( photoFile.getName() );

                        takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, fileUri );

                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy( builder.build() );
                    } catch ( IOException e ) {
                        e.printStackTrace();
                        return;
                    }

                    // Ensure that there's a camera activity to handle the intent
                    if ( takePictureIntent.resolveActivity( getContext().getPackageManager() ) != null ) {
                        startActivityForResult( takePictureIntent, 333 );
                    }
                } else {
                    InfoDialogs.showFileLimit( getContext() );
                }
            }
        } else if ( id == R.id.btn_back ) {
            buttonsContainer.setVisibility( View.VISIBLE );
            newButtonsContainer.setVisibility( View.GONE );
        } else if ( id == R.id.btn_cancel ) {
            SystemListener sl = getSystemCallbackA ();
            if ( sl != null ) {
                sl.onBackPressed();
            }
        } else if ( id == R.id.btn_continue_entitlement ) {
            buttonsContainer.setVisibility( View.VISIBLE );
            newButtonsContainer.setVisibility( View.GONE );
            startMessageContainer.setVisibility( View.GONE );
        }

    }

    /**
     * File.createTempFile inserts a random part between the prefix and ".jpg", so two photos taken
     * in the same second still get distinct names. If getExternalFilesDir returns null,
     * createTempFile uses the default temporary directory.
     */
    public final File createImageFile () throws IOException {

        // Create a uniquely named image file
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFilePrefix = "JPEG_" + timeStamp;
        File image = File.createTempFile( imageFilePrefix, ".jpg", getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) );

        return image;

    }

    /**
     * Lower-cases the whole name and tests its ending, so "Scan.PDF" passes and "photo.gif" does
     * not; a null name throws.
     */
    public final boolean isAllowedFileType ( String fileName ) {
        String ext = fileName.toLowerCase();

        return  ext.endsWith( ".pdf" ) ||
                ext.endsWith( ".jpg" ) ||
                ext.endsWith( ".jpeg" ) ||
                ext.endsWith( ".png" ) ||
                ext.endsWith( ".jpe" ) ||
                ext.endsWith( ".jfif" );
    }

    /**
     * Accepts files of at most 5,000,000 bytes: 5,000,000 passes and 5,000,001 fails. A path that
     * does not exist also fails.
     */
    public final boolean isFileSizeOk ( String filePath ) {
        boolean result = false;
        File file = new File( filePath );
        if ( file.exists() ) {
            long size = file.length();
            result = size < 5000001L;
        }
        return result;
    }

    public final void showErrorMessage( String message ) {
        InfoDialogs.createInfoDialog( getContext(), message );
    }

    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent intent ) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Chooser result. A null File gives the failed-to-get-file message. Size is checked before
        // type, so a file that is both too large and of a disallowed type reports the size error.
        if ( requestCode == 332 && resultCode == Activity.RESULT_OK ) {
            pendingAttachment = null;

            // Get file from result
            Uri fileUri = intent.getData ();
            File file = FileUtils.getFileFromUri( getContext(), fileUri );

            //checking that we got the file
            if ( file != null ) {
                if ( !isFileSizeOk( file.getAbsolutePath() ) ) {
                    showErrorMessage( getString(R.string.ent_max_size_err) );
                } else if ( isAllowedFileType( file.getName() ) ) {
                    //Now we put the file path into our attachment list
                    Attachment attachment = new Attachment();
                    attachment.setFilePath( file.getName () );
                    attachment.setFileName( file.getAbsolutePath() );

                    attachmentAdapter.addAttachment( attachment );
                } else {
                    showErrorMessage( getString(R.string.ent_file_not_allowed_err) );
                }
            } else {
                showErrorMessage( getString(R.string.ent_failed_to_get_file_err) );
            }

        } else if ( requestCode == 333 && resultCode == Activity.RESULT_OK && pendingAttachment != null ) {
            // Camera result. getFilePath holds the bare name, which ends in ".jpg" from
            // createImageFile; the size is read through the filePath field, which holds the
            // absolute path. An oversized photo is deleted before the error shows, so it never
            // enters the list.
            if ( !isAllowedFileType( pendingAttachment.getFilePath() ) ) {
                showErrorMessage( getString(R.string.ent_file_not_allowed_err) );
            } else {
                if ( !isFileSizeOk( pendingAttachment.filePath ) ) {
                    FileUtils.deleteFile( new File( pendingAttachment.getFileName() ) );
                    showErrorMessage( getString(R.string.ent_max_size_err) );
                } else {
                    attachmentAdapter.addAttachment ( pendingAttachment );
                }
            }
        }
    }

}
