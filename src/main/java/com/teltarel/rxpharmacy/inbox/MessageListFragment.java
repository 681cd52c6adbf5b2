/*
 * Shows the messages of one inbox conversation and lets the user send text or a single image
 * attachment taken from the camera or picked from the gallery. setInbox sets the conversation id
 * and restarts two loaders: one delivers the conversation and recipient profile, which feed the
 * title and analytics contexts, and the other delivers a message cursor to MessageAdapter, while a
 * third loader supplies the account. Server fetches all go through fetchMessages, which is
 * triggered by an account change, a new inbox, scrolling to the top, a finished upload and a
 * 10-second poller, and fetchInFlight keeps them to one at a time. The image flows through one
 * reused file: createAttachmentFile resets it, the camera or copyAttachment fills it,
 * loadAttachmentPreview shows it, and sendPendingAttachment uploads it. sendInFlight ties a send
 * to the next cursor reload so the list jumps to the newest message.
 */
package com.teltarel.rxpharmacy.inbox;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.barcode.camera.CameraSupport;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.database.ImageLoader;
import com.teltarel.rxpharmacy.database.loader.AccountLoader;
import com.teltarel.rxpharmacy.database.loader.ConversationLoader;
import com.teltarel.rxpharmacy.database.loader.MessageListLoader;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.AppEvent;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.analytics.contexts.InboxMessageContext;
import com.teltarel.rxpharmacy.analytics.contexts.InboxMessagePushContext;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Conversation;
import com.teltarel.rxpharmacy.model.ConversationDetail;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.network.AttachmentUploader;
import com.teltarel.rxpharmacy.network.CreateMessageRequest;
import com.teltarel.rxpharmacy.network.GetMessagesRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.network.MarkMessageViewedRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle order matters here: onAttach builds the analytics contexts and onCreateView builds the
 * adapter, so setInbox, which writes to both, only works after those two have run.
 */
public class MessageListFragment extends Fragment {

    /**
     * Application context used for loaders, file paths, requests and image loading, so none of
     * them hold on to the activity.
     */
    private Context appContext;

    private MessageAdapter messageAdapter;
    /**
     * Conversation from ConversationLoader. It stays null until that load finishes, and
     * sendMessage, sendPendingAttachment and sendAttachmentMessage all return early while it is
     * null.
     */
    private Conversation threadSummary;
    /**
     * Recipient profile from the same load. It supplies the default location id for the adapter
     * and the analytics contexts, and trackInboxView waits for it.
     */
    private Profile recipient;
    /**
     * Current account from AccountLoader. While it is null, fetches and sends return without doing
     * anything.
     */
    private Account account;

    /**
     * A new instance is made each time the view is created and is handed to every
     * GetMessagesRequest built by fetchMessages.
     */
    private ConversationPaging pendingRequests;

    private RecyclerView messageList;
    private View loadingSpinner;
    private ImageView imagePreview;
    private View imagePreviewContainer;
    private View imageSendingContainer;
    private View cancelAttachButton;
    private FrameLayout imagePreviewHolder;
    private EditText messageInput;
    private View sendButton;
    private View sendContainer;
    private View addImageButton;
    /**
     * Absolute path of the one attachment file. createAttachmentFile sets it, and both the preview
     * and the upload read from it.
     */
    private String attachmentPath;
    /**
     * Becomes true only when the image loader reports the preview ready. sendMessage uses it to
     * decide whether to upload the attachment.
     */
    private boolean previewShowing = false;
    /**
     * Set when the attachment file is recreated, so that the next preview load skips the memory
     * cache for a path that may already be cached with an older image.
     */
    private boolean attachmentPending = false;
    private boolean fetchInFlight;
    /**
     * Set when a text or attachment send starts. It is cleared on send or fetch errors, and by
     * scrollToLatest once a cursor reload arrives.
     */
    private boolean sendInFlight = false;

    /**
     * These three contexts are shared by every user-event log and are filled in as the inbox id
     * and recipient arrive.
     */
    private LocationContext eventProperties;
    private ProfileContext eventTarget;
    private InboxMessageContext eventPayload;
    private boolean pageViewPending;

    private String inboxId;
    private String inboxTitle;

    /**
     * Single-thread scheduler that drives the background refresh. It is replaced by startPolling
     * and stopped in onDestroy or by itself.
     */
    private ScheduledThreadPoolExecutor pollExecutor;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeping only the application context avoids holding a reference to the activity after it
        // is destroyed.
        appContext = context.getApplicationContext();

        eventTarget = new ProfileContext();
        eventProperties = new LocationContext();
        eventPayload = new InboxMessageContext();

        // Marks the page-open timing as due. It is logged later, once the recipient has loaded.
        pageViewPending = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);

        // Each new view gets a fresh paging object, which is then passed to every fetch made
        // through it.
        pendingRequests = new ConversationPaging();

        bindViews(view);

        // Cleared with each new view so that the first fetch for it is not blocked by an earlier
        // flag.
        fetchInFlight = false;

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the poller started in onActivityCreated. Without this, the poller would keep running until a tick
        // found no activity.
        if (pollExecutor != null) {
            pollExecutor.shutdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-arms the open timing after a resume. It only fires on the next conversation load,
        // because that is the only place trackInboxView is called.
        pageViewPending = true;
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_MESSAGE_LIST);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Account loader. The id must stay distinct from 10 and 12, which initLoaders reuses for
        // the two conversation loaders.
        getLoaderManager().initLoader(13, null, new LoaderCallbacks<Account>() {
            @Override
            public Loader<Account> onCreateLoader(int id, Bundle args) {
                return new AccountLoader(appContext);
            }

            @Override
            public void onLoaderReset(Loader<Account> loader) {

            }

            @Override
            public void onLoadFinished(Loader<Account> loader, Account data) {
                // accountChanged is true only when the new id is non-null and differs from the old
                // one. For example, a change from null to "a" refreshes, "a" to "a" does not, and
                // anything to null does not, although account is still replaced.
                String oldId = null;
                if (account != null) {
                    oldId = account.getAccountId();
                }
                String newId = null;
                if (data != null) {
                    newId = data.getAccountId();
                }
                boolean accountChanged = false;
                if (newId != null) {
                    accountChanged = !newId.equals(oldId);
                }
                account = data;
                // The adapter gets the account on every load, even when the id is unchanged.
                messageAdapter.setPatient(account);

                if (accountChanged) {
                    // An account change triggers a refresh that shows the spinner. Fetches made
                    // before the account arrived returned early, so this is the first one that can
                    // run.
                    refreshMessages();
                }
            }
        });
        // Both loaders take inboxId when they are created. If it is still null here, setInbox
        // later calls restartLoader so they are rebuilt with the real id.
        getLoaderManager().initLoader(10, null, messageLoaderCallbacks);
        getLoaderManager().initLoader(12, null, cursorLoaderCallbacks);

        // Polling starts with the activity, and each tick skips the fetch until both an account
        // and an inbox id are present.
        startPolling();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 2 matches the one used in requestCameraPermission. An empty grantResults array,
            // which comes from an interrupted request, counts as a denial.
            case 2:
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User has granted permission, so start camera.
                    launchCamera();
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // On denial the dialog only explains why the camera is needed. Its button and
                    // cancel do nothing, and the camera is not launched.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity,
                            android.R.style.Theme_Material_Light_Dialog);
                    builder.setTitle(R.string.camera_permission_rejected_dialog_title);
                    builder.setMessage(R.string.inbox_camera_permission_rationale);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    Dialog dialog = builder.create();
                    // The window feature has to be requested before show is called.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    dialog.show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes route the result back to its source: 33 comes from launchImagePicker and
        // 34 from launchCamera.
        switch (requestCode) {
            case 33:
                // Image from gallery.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // The gallery returns a content URI, which is copied into the local attachment
                    // file before the preview loads.
                    copyAttachment(data.getData());
                }
                break;
            case 34:
                // Image from camera.
                if (resultCode == Activity.RESULT_CANCELED) {
                    previewShowing = false;
                    imagePreviewContainer.setVisibility(View.GONE);
                    return;
                }
                loadAttachmentPreview();
                break;
        }
    }

    /**
     * Asks for camera permission when it is missing. Otherwise it starts a capture that writes to
     * the attachment file, and does nothing if no app can handle the capture intent.
     */
    private void launchCamera() {
        if (getActivity() == null) {
            return;
        }

        int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // The file is reset and its path recorded before the camera writes into it, so
                // onActivityResult knows where to find the photo.
                File imageFile = createAttachmentFile();
                // FileProvider turns the private path into a content URI that the camera app can
                // write to. The authority must match the provider declared in the manifest.
                Uri imageUri = FileProvider.getUriForFile(appContext, "com.teltarel.a1587993880.fileprovider", imageFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, 34);
            }
        }
    }

    /**
     * Undoes showSendingOverlay. Hiding the sending container also re-enables
     * sendPendingAttachment, which uses its visibility as a busy check.
     */
    private void hidePreviewOverlay() {
        imagePreviewHolder.setForeground(null);
        imageSendingContainer.setVisibility(View.GONE);
    }

    private void trackInboxView() {
        // Timing is logged once per pending flag. The flag is set on attach and in onResume, and only
        // fires once the recipient profile has loaded.
        if (pageViewPending && recipient != null) {
            AnalyticsTracker.getInstance().trackTimingWithContexts(AppEvent.INBOX_MESSAGE_LIST_OPEN,
                    AnalyticsTracker.getInstance().buildPrivacyContext(),
                    eventTarget,
                    eventProperties,
                    eventPayload
            );
            pageViewPending = false;
        }
    }

    /**
     * Title fallback chain: the given text, then inboxTitle, then the default string. For example,
     * an empty subject with the inbox title "Refills" shows "Refills", and both empty show
     * messages_title. It does nothing without an AppCompat host or an action bar.
     */
    private void updateTitle(String text) {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }
        androidx.appcompat.app.ActionBar appCompatActionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (appCompatActionBar == null) {
            return;
        }
        String title = text;
        if (TextUtils.isEmpty(title)) {
            title = inboxTitle;
        }
        if (TextUtils.isEmpty(title)) {
            appCompatActionBar.setTitle(R.string.messages_title);
        } else {
            appCompatActionBar.setTitle(title);
        }
    }

    /**
     * Looks up every view and wires its listeners. It returns with nothing bound if the inflated
     * view is null.
     */
    private void bindViews(View container) {
        if (container == null) {
            return;
        }

        messageList = container.findViewById(R.id.message_list);
        View emptyView = container.findViewById(R.id.empty_state);
        loadingSpinner = container.findViewById(R.id.loading_spinner);
        messageInput = container.findViewById(R.id.message_input);
        sendButton = container.findViewById(R.id.send_button);
        addImageButton = container.findViewById(R.id.add_image_button);
        imagePreviewContainer = container.findViewById(R.id.image_preview_container);
        imagePreview = container.findViewById(R.id.image_preview);
        cancelAttachButton = container.findViewById(R.id.cancel_attach_button);
        imagePreviewHolder = container.findViewById(R.id.image_preview_holder);
        imageSendingContainer = container.findViewById(R.id.image_sending_container);
        sendContainer = container.findViewById(R.id.send_container);

        LinearLayoutManager layout = new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps short lists pinned to the bottom, next to the input, as in a
        // chat.
        layout.setStackFromEnd(true);
        messageList.setLayoutManager(layout);

        messageAdapter = new MessageAdapter();
        messageList.setAdapter(messageAdapter);

        // Consume clicks on the send container.
        sendContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Logs the event first, then sends. sendMessage itself decides whether an attachment,
        // text, or both go out.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackScreenViewWithContexts(UserEvent.USER_SEND_MESSAGE,
                        eventTarget,
                        eventProperties,
                        eventPayload,
                        AnalyticsTracker.getInstance().buildPrivacyContext()
                );
                sendMessage();
            }
        });
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackScreenViewWithContexts(UserEvent.USER_ADD_ATTACHMENT,
                        eventTarget,
                        eventProperties,
                        eventPayload
                );
                showImageSourceDialog();
            }
        });
        // Cancel only hides the preview and clears previewShowing. The file stays on disk until
        // the next createAttachmentFile deletes it.
        cancelAttachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackScreenViewWithContexts(UserEvent.USER_CANCEL_ATTACHMENT,
                        eventTarget,
                        eventProperties,
                        eventPayload
                );
                previewShowing = false;
                imagePreviewContainer.setVisibility(View.GONE);
            }
        });

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // At top of list.
                if (!recyclerView.canScrollVertically(-1)) {
                    refreshMessages();
                }
            }
        });
    }

    /**
     * Uses one fixed file name, so only one attachment exists at a time. mkdirs creates the
     * pictures directory if needed, and delete clears the previous image so a stale file can't be
     * previewed.
     */
    private File createAttachmentFile() {
        File file = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "attachment_file");
        file.getParentFile().mkdirs();
        file.delete();
        // Flag the next preview load as a fresh file.
        attachmentPending = true;
        attachmentPath = file.getAbsolutePath();
        return file;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. It closes neither stream, and a null
     * stream on either side copies nothing.
     */
    private void copyStream(InputStream inputStream, OutputStream fileStream) throws IOException {
        if (inputStream == null || fileStream == null) {
            return;
        }
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            fileStream.write(buffer, 0, length);
        }
    }

    /**
     * Copies the picked image into a fresh attachment file and then previews it.
     */
    private void copyAttachment(Uri attachmentUri) {
        File attachmentFile = createAttachmentFile();
        try {
            InputStream inputStream = appContext.getContentResolver().openInputStream(attachmentUri);
            FileOutputStream fileStream = new FileOutputStream(attachmentFile);
            copyStream(inputStream, fileStream);
            if (inputStream != null) {
                inputStream.close();
            }
            fileStream.close();
        } catch (IOException e) {
            // After a copy error the snackbar is shown, but the preview is still attempted. A
            // missing or empty file ends in onLoadFailed, which hides the container.
            SnackbarUtils.showShort(getActivity(), loadingSpinner, R.string.image_transfer_error);
        }
        loadAttachmentPreview();
    }

    private void loadAttachmentPreview() {
        // previewShowing stays false until the loader confirms the image, so a send made meanwhile
        // uploads nothing.
        previewShowing = false;
        if (TextUtils.isEmpty(attachmentPath)) {
            return;
        }
        // INVISIBLE rather than GONE keeps the container in the layout while it is hidden, until a
        // callback makes it visible or removes it.
        imagePreviewContainer.setVisibility(View.INVISIBLE);
        ImageLoader.with(appContext)
                .load(attachmentPath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(attachmentPending)
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        imagePreview.setBackground(null);
                        previewShowing = false;
                        imagePreviewContainer.setVisibility(View.GONE);
                        // Returning false lets the loader go on with its default error handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                            com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        previewShowing = true;
                        imagePreviewContainer.setVisibility(View.VISIBLE);
                        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_INBOX_ATTACHMENT_SEND_PREVIEW);
                        // Returning false lets the loader put the drawable into imagePreview
                        // itself.
                        return false;
                    }
                }).into(imagePreview);
        // Cleared once the request has been issued, so a later reload of the same file may be
        // served from the memory cache.
        attachmentPending = false;
    }

    /**
     * Opens the source chooser, or goes straight to the picker when there is no camera. It returns
     * quietly if the activity is gone or finishing, or if the views were never bound.
     */
    public void showImageSourceDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing() || imagePreview == null) {
            return;
        }
        if (!CameraSupport.isCameraAvailable(appContext)) {
            // No camera support, so just launch image picker
            launchImagePicker();
            return;
        }
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity,
                android.R.style.Theme_Material_Light_Dialog);
        alertDialogBuilder.setTitle(R.string.image_capture_dialog_title);
        alertDialogBuilder.setItems(R.array.image_capture_dialog_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Item positions must follow the order of image_capture_dialog_items: 0 is the
                    // camera and 1 is the gallery.
                    case 0:
                        AnalyticsTracker.getInstance().trackScreenViewWithContexts(UserEvent.USER_TAKE_PHOTO,
                                eventTarget,
                                eventProperties,
                                eventPayload
                        );
                        launchCamera();
                        break;
                    case 1:
                        AnalyticsTracker.getInstance().trackScreenViewWithContexts(UserEvent.USER_CHOOSE_PHOTO,
                                eventTarget,
                                eventProperties,
                                eventPayload
                        );
                        launchImagePicker();
                        break;
                }
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final Dialog imageCaptureDialog = alertDialogBuilder.create();
        imageCaptureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageCaptureDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        imageCaptureDialog.show();
    }

    /**
     * Replaces any earlier poller with a single-thread one that first runs 10 seconds after start
     * and then 10 seconds after each tick ends.
     */
    private void startPolling() {
        if (pollExecutor != null) {
            pollExecutor.shutdown();
        }
        pollExecutor = new ScheduledThreadPoolExecutor(1);
        pollExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // The tick runs off the main thread. With no activity left the poller shuts itself
                // down, and otherwise it hops to the UI thread to fetch without showing the
                // spinner.
                Activity activity = getActivity();
                if (activity == null) {
                    if (pollExecutor != null) {
                        pollExecutor.shutdown();
                    }
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchMessages(false);
                    }
                });
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Reloads only when the id is non-null and different from the current one. Calling it again
     * with the same id just stores the new title and payload, and the action bar is not updated. A
     * null id clears the fields without reloading.
     */
    public void setInbox(String inboxId, String title) {
        boolean isNewInbox;

        isNewInbox = (inboxId != null && !inboxId.equals(this.inboxId));

        this.inboxId = inboxId;
        this.inboxTitle = title;

        // Update event payload with conversation id.
        eventPayload.setConversationId(inboxId);

        if (isNewInbox) {
            // The order matters: clear the old messages and title, rebuild the loaders for the new
            // id, then fetch from the server.
            resetMessages();
            initLoaders();
            refreshMessages();
        }
    }

    /**
     * updateTitle(null) falls back to the inbox title that setInbox has just stored. Swapping in a
     * null cursor empties the list while the new loader runs.
     */
    private void resetMessages() {
        updateTitle(null);
        messageAdapter.swapCursor(null);
    }

    /**
     * Created with the fragment and reading inboxId when a loader is built, which is why
     * initLoaders uses restartLoader after the id changes.
     */
    LoaderCallbacks<ConversationDetail> messageLoaderCallbacks = new LoaderCallbacks<ConversationDetail>() {
        @Override
        public Loader<ConversationDetail> onCreateLoader(int id, Bundle args) {
            return new ConversationLoader(appContext, inboxId);
        }

        @Override
        public void onLoaderReset(Loader<ConversationDetail> loader) {

        }

        @Override
        public void onLoadFinished(Loader<ConversationDetail> loader, ConversationDetail data) {
            threadSummary = data.getConversation();
            recipient = data.getProfile();

            String locationId = null;

            if (recipient != null) {
                locationId = recipient.getDefaultLocationId();
                // Update target context.
                eventTarget.setProfileId(recipient.getProfileId());
                // Update location context.
                eventProperties.setLocationId(locationId);
            }

            // The adapter receives the recipient's default location id, or null when no profile
            // loaded.
            messageAdapter.setSelectedId(locationId);

            trackInboxView();

            String title = null;

            if (threadSummary != null) {
                title = threadSummary.getSubjectText();
            }

            // The subject wins when it is present. Otherwise updateTitle falls back to the inbox
            // title or the default string.
            updateTitle(title);
        }
    };

    LoaderCallbacks<Cursor> cursorLoaderCallbacks = new LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new MessageListLoader(appContext, inboxId);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Releases the cursor when the loader resets, so the adapter never reads from a closed
            // cursor.
            messageAdapter.swapCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            messageAdapter.swapCursor(data);

            // The list jumps to the newest message only while a send is pending. Reloads from
            // polling leave the user's scroll position alone.
            if (sendInFlight) {
                scrollToLatest();
            }
        }
    };

    /**
     * Requests the permission directly when no rationale is needed. Otherwise it shows an
     * indefinite snackbar whose action makes the request, with code 2 in both cases.
     */
    private void requestCameraPermission() {
        if (getActivity() == null) {
            return;
        }

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            requestPermissions(permissions, 2);
            return;
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                requestPermissions(permissions, 2);
            }
        };

        SnackbarUtils.showIndefiniteWithAction(getActivity(), loadingSpinner, R.string.inbox_camera_permission_rationale, listener);
    }

    private void refreshMessages() {
        // User-driven refreshes show the spinner, while poller ticks call fetchMessages(false) and
        // don't.
        fetchMessages(true);
    }

    /**
     * Asks the server for messages when an activity, account and inbox id are all present. Both
     * callbacks clear fetchInFlight and hide the spinner, even for poller fetches that never
     * showed it.
     */
    private void fetchMessages(final boolean showLoading) {
        final FragmentActivity activity = getActivity();
        if (activity == null || account == null || inboxId == null) {
            return;
        }

        // Make sure only one fetch is in flight.
        if (fetchInFlight) {
            return;
        }

        fetchInFlight = true;
        if (showLoading) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }

        GetMessagesRequest getRequest = new GetMessagesRequest(activity, account, inboxId, pendingRequests, new JsonRequest.ResponseListener<String>() {

            @Override
            public void onError(VolleyError error) {
                fetchInFlight = false;
                hideLoading();
                // A failed fetch also clears sendInFlight, so the next cursor reload won't scroll
                // to the bottom.
                sendInFlight = false;
            }

            @Override
            public void onSuccess(String response) {
                fetchInFlight = false;
                hideLoading();
                // The response string is passed to sendAttachmentMessage, which uses it as a
                // message id to mark viewed. An empty response sends nothing.
                sendAttachmentMessage(response);
            }
        });
        RequestManager.getInstance().addRequest(appContext, getRequest);
    }

    /**
     * Clears the pending-send flag and scrolls to the last index. With 12 items, for example, it
     * scrolls to position 11.
     */
    private void scrollToLatest() {
        sendInFlight = false;
        int position = messageAdapter.getItemCount();
        messageList.scrollToPosition(position - 1);
    }

    private void sendMessage() {
        // A showing attachment is uploaded on its own request before the text is checked. Empty
        // text then returns below, so only the image goes out.
        if (previewShowing) {
            sendPendingAttachment();
        }

        FragmentActivity activity = getActivity();
        if (activity == null || account == null || inboxId == null || threadSummary == null) {
            return;
        }

        final String profileId = threadSummary.getProfileId();
        String messageText = messageInput.getText().toString();

        if (TextUtils.isEmpty(profileId) ||
                TextUtils.isEmpty(messageText)) {
            return;
        }

        // The visible spinner acts as a busy flag, so a send is refused while another send or a
        // refresh is running.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        // Fresh contexts are built for each send and captured by the callbacks, so later changes
        // to the shared fields don't affect what this send logs.
        final LocationContext locationContext = new LocationContext();
        final ProfileContext profileContext = new ProfileContext();
        profileContext.setProfileId(profileId);
        final InboxMessagePushContext pushContext = AnalyticsTracker.getInstance().buildPrivacyContext();
        final InboxMessageContext inboxContext = new InboxMessageContext();
        inboxContext.setConversationId(inboxId);

        if (recipient != null) {
            locationContext.setLocationId(recipient.getDefaultLocationId());
        }

        sendInFlight = true;

        CreateMessageRequest createRequest = new CreateMessageRequest(activity, account, inboxId, profileId, messageText, new JsonRequest.ResponseListener<String>() {
            @Override
            public void onError(VolleyError error) {
                hideLoading();
                sendInFlight = false;
                AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.CREATE_MESSAGE,
                        locationContext, profileContext, pushContext, inboxContext);
                showSendFailure();
            }

            @Override
            public void onSuccess(String response) {
                hideLoading();
                // The input is cleared only on success, so the text survives a failure and the
                // user can send it again.
                messageInput.setText("");
                // The response is recorded as the new message id before the async analytics call.
                inboxContext.setMessageId(response);

                AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.CREATE_MESSAGE,
                        locationContext, profileContext, pushContext, inboxContext);
            }
        });
        RequestManager.getInstance().addRequest(appContext, createRequest);
    }

    /**
     * Greys out the preview and shows the sending indicator. That indicator's visibility is what
     * sendPendingAttachment checks to refuse a second upload.
     */
    private void showSendingOverlay() {
        ColorDrawable sendingOverlayColor = new ColorDrawable(appContext.getResources().getColor(R.color.darker_gray_overlay));
        imagePreviewHolder.setForeground(sendingOverlayColor);
        imageSendingContainer.setVisibility(View.VISIBLE);
    }

    private void showSendFailure() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The snackbar is anchored to the spinner view, the same anchor used for other messages on
        // this screen.
        SnackbarUtils.showShort(activity, loadingSpinner, R.string.send_message_failure);
    }

    /**
     * Uploads the previewed file when an account, inbox id, conversation and showing preview are
     * all present and no upload is already running.
     */
    private void sendPendingAttachment() {
        if (getActivity() == null || account == null) {
            return;
        }

        if (TextUtils.isEmpty(inboxId) || !previewShowing) {
            return;
        }

        if (threadSummary == null) {
            return;
        }

        // Don't retry if sending is in progress.
        if (imageSendingContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        showSendingOverlay();

        final ProfileContext profileContext = new ProfileContext();
        profileContext.setProfileId(threadSummary.getProfileId());
        final LocationContext locationContext = new LocationContext();
        final InboxMessagePushContext pushContext = AnalyticsTracker.getInstance().buildPrivacyContext();
        final InboxMessageContext inboxContext = new InboxMessageContext();
        inboxContext.setConversationId(inboxId);

        if (recipient != null) {
            locationContext.setLocationId(recipient.getDefaultLocationId());
        }

        sendInFlight = true;

        AttachmentUploader attachmentUploader = new AttachmentUploader(appContext, account, new File(attachmentPath), inboxId, new JsonRequest.ResponseListener<String>() {
            @Override
            public void onError(VolleyError error) {
                // On error the preview stays up with previewShowing unchanged, so the next Send
                // retries the same file.
                hidePreviewOverlay();
                sendInFlight = false;
                showSendFailure();
                AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.SEND_ATTACHMENT,
                        profileContext, locationContext, pushContext, inboxContext);
            }

            @Override
            public void onSuccess(String response) {
                hidePreviewOverlay();
                // On success the preview is hidden and a refresh with the spinner pulls in the new
                // message.
                previewShowing = false;
                imagePreviewContainer.setVisibility(View.GONE);
                inboxContext.setMessageId(response);
                AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.SEND_ATTACHMENT,
                        profileContext, locationContext, pushContext, inboxContext);
                refreshMessages();
            }
        });

        attachmentUploader.upload();
    }

    private void launchImagePicker() {
        Intent launchIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        launchIntent.setType("image/*");
        // Opens a chooser over any app that returns image content. Its result comes back under
        // code 33.
        startActivityForResult(Intent.createChooser(launchIntent, null), 33);
    }

    /**
     * Used by the fetch, send and upload callbacks to end the busy state that sendMessage checks.
     */
    protected void hideLoading() {
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Takes the string from a successful fetch as the message id and, for the current
     * conversation, sends a MarkMessageViewedRequest. Both callbacks are empty, so the outcome is
     * ignored.
     */
    private void sendAttachmentMessage(String attachmentId) {
        FragmentActivity activity = getActivity();

        if (activity == null ||
                account == null ||
                threadSummary == null ||
                TextUtils.isEmpty(attachmentId)) {
            return;
        }

        // Marking the message viewed needs both a non-empty id and a conversation id. Otherwise nothing
        // is sent.
        if (TextUtils.isEmpty(threadSummary.getConversationId())) {
            return;
        }

        MarkMessageViewedRequest request = new MarkMessageViewedRequest(activity, account, threadSummary, attachmentId, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {

            }

            @Override
            public void onSuccess(Void response) {

            }
        });

        RequestManager.getInstance().addRequest(appContext, request);
    }

    private void initLoaders() {
        // Restarting, rather than reusing, the loaders makes them rebuild with the current
        // inboxId. The ids must match those in onActivityCreated.
        getLoaderManager().restartLoader(10, null, messageLoaderCallbacks);
        // The restarted cursor loader builds a new MessageListLoader, whose first result replaces
        // the cursor that resetMessages cleared.
        getLoaderManager().restartLoader(12, null, cursorLoaderCallbacks);
    }
}
