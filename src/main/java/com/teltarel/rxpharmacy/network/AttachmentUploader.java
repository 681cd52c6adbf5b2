/*
 * Uploads one file as a multipart/form-data POST to a conversation's message attachment endpoint
 * and reports the outcome to a ResponseListener. upload hands the Callable from createUploadTask
 * to RxHelper.runSingle. That task calls sendRequest, which opens an HttpURLConnection, writes the
 * body through writeMultipart and reads the reply text back. The task turns the JSON reply into an
 * UploadResult, and upload's consumer passes either the server's message id to onResponse or a
 * VolleyError to onErrorResponse. The boundary is made once in the constructor and shared by the
 * Content-Type header and the body markers.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import io.reactivex.functions.Consumer;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.rx.RxHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentUploader {

    /**
     * Alphabet for generateBoundary, 64 characters in all: 26 lower-case letters, 26 upper-case
     * letters, '-', '_' and 10 digits.
     */
    private static final char[] BOUNDARY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_1234567890".toCharArray();

    private Context appContext;
    private Account account;
    private String conversationId;
    private File file;
    /**
     * Created once per uploader. contentTypeHeader and both boundary lines read this same value,
     * so it must stay unchanged between writing the header and writing the body.
     */
    private String boundary;
    private JsonRequest.ResponseListener<String> callback;

    public AttachmentUploader(Context context, Account account,
                              File file, String conversationId, JsonRequest.ResponseListener<String> listener) {
        // Keeps the application context rather than the passed one, which may be an Activity, so
        // the uploader does not hold that Activity while the upload runs.
        this.appContext = context.getApplicationContext();
        this.account = account;
        this.conversationId = conversationId;
        this.file = file;
        this.boundary = generateBoundary();
        callback = listener;
    }

    public void upload() {
        RxHelper.runSingle(createUploadTask(),
                new Consumer<UploadResult>() {
                    @Override
                    public void accept(UploadResult uploadResult) {
                        // A successful result can still carry a null message id when the reply has
                        // no message_id, and that null is passed on to onResponse.
                        if (uploadResult.isSuccess()) {
                            callback.onResponse(uploadResult.getMessageId());
                        } else {
                            callback.onErrorResponse(
                                    new VolleyError("Unable to send attachment"));
                        }
                    }
                });
    }

    private String generateBoundary() {
        StringBuilder boundary = new StringBuilder();
        Random rand = new Random();

        // Boundary can only be up to 70 characters
        int length = rand.nextInt(11) + 30; // length of boundary string is 30-40 characters
        int numChars = AttachmentUploader.BOUNDARY_CHARS.length;
        for (int i = 0; i < length; i++) {
            // nextInt(64) picks any index from 0 to 63 with equal chance; for example, index 26
            // yields 'A'.
            int randomIndex = rand.nextInt(numChars);
            char ch = AttachmentUploader.BOUNDARY_CHARS[randomIndex];
            boundary.append(ch);
        }
        return boundary.toString();
    }

    private Callable<UploadResult> createUploadTask() {
        return new Callable<UploadResult>() {
            @Override
            public UploadResult call() throws JSONException {
                String response;
                try {
                    // Any exception here becomes a failed UploadResult instead of reaching the
                    // caller. This includes an IOException raised when the input stream is opened
                    // for an error status.
                    response = sendRequest();
                }  catch (Exception e) {
                    return new UploadResult();
                }
                // A null reply, which sendRequest returns when the context or account is missing,
                // also counts as a failure.
                if (TextUtils.isEmpty(response)) {
                    return  new UploadResult();
                }

                // A reply that is not valid JSON is not caught here, so the JSONException leaves
                // call() instead of producing a failed result.
                JSONObject obj = new JSONObject(response);
                boolean success = JsonUtils.getRequiredBoolean(obj, "success");
                String messageId = JsonUtils.getOptionalStringOrDefault(obj, "message_id", null);

                return new UploadResult(success, messageId);
            }
        };
    }

    private String sendRequest() throws IOException {
        if (appContext == null || account == null) {
            return null;
        }

        // Uri.Builder encodes each appendPath segment, giving
        // base/version/inbox/conversation/{conversationId}/message/attachment.
        String url = Uri.parse(appContext.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(appContext.getString(R.string.rx_api_version))
                .appendPath("inbox")
                .appendPath("conversation")
                .appendPath(conversationId)
                .appendPath("message")
                .appendPath("attachment")
                .build().toString();

        URL targetUrl = new URL(url);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) targetUrl.openConnection();

        String authString = DateFormats.buildAuthorizationHeader(appContext, account);
        // All request headers are set before getOutputStream, because HttpURLConnection rejects
        // property changes once the connection is open.
        httpUrlConnection.setRequestMethod("POST");
        httpUrlConnection.setRequestProperty("Authorization", authString);
        httpUrlConnection.setRequestProperty("Accept", "application/json");
        httpUrlConnection.setRequestProperty("Content-Type", contentTypeHeader());

        DataOutputStream request = null;
        BufferedInputStream responseStream = null;

        try {
            // Send a Multi-part POST request
            httpUrlConnection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size. The body then streams without
            // the file size being known in advance and without holding the whole file in memory.
            httpUrlConnection.setChunkedStreamingMode(0);
            request = new DataOutputStream(
                    new BufferedOutputStream(httpUrlConnection.getOutputStream()));

            // Write the attachment file to the stream
            writeMultipart(request);

            // Get the response if any
            httpUrlConnection.getResponseCode();
            // The getResponseCode call just before this completes the request. getInputStream
            // throws an IOException for error statuses, and the task reports that as a failed
            // upload.
            responseStream = new BufferedInputStream(httpUrlConnection.getInputStream());
            return readStream(responseStream);
        } finally {
            // On the normal path writeMultipart has already closed this stream. These closes cover
            // an exception thrown part way through.
            if (request != null) {
                request.close();
            }

            if (responseStream != null) {
                responseStream.close();
            }

            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    private String readStream(InputStream stream) throws IOException {
        StringBuilder textBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            // Each line is joined back with '\n', so any non-empty reply ends in a newline;
            // JSONObject ignores that trailing whitespace.
            while ((line = reader.readLine()) != null) {
                textBuilder.append(line).append("\n");
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return textBuilder.toString();
    }

    private void writeMultipart(DataOutputStream outputStream) throws IOException {
        // The MIME type is read from the file's own leading bytes before any body bytes are
        // written. This opens the file separately from copyFileTo.
        String mimeType = detectMimeType();
        String type =  "Content-Type: " + mimeType + "\r\n";

        String bodyContent = contentDisposition() + type;

        // Body layout: the boundary line, the Content-Disposition and Content-Type headers, a
        // blank line that ends the part headers, the raw file bytes, a CRLF, then the closing
        // boundary with a trailing '--'. With the boundary 'abc', the body starts with '--abc' and
        // ends with '--abc--'.
        outputStream.writeBytes(startBoundaryLine());
        outputStream.writeBytes(bodyContent);
        outputStream.writeBytes("\r\n");
        copyFileTo(outputStream);
        outputStream.writeBytes("\r\n");
        outputStream.writeBytes(endBoundaryLine());
        // Flushing and closing pushes the buffered body to the connection, so the request body is
        // finished before sendRequest asks for the response code.
        outputStream.flush();
        outputStream.close();
    }

    private void copyFileTo(OutputStream stream) throws IOException {
        // With no file the part carries zero bytes, but its headers and both boundaries are still
        // written.
        if (file == null) {
            return;
        }

        BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(file));
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int b;
        // read returns the number of bytes it actually filled, and only that many are written, so
        // the last partial buffer is not padded.
        while ((b = fileStream.read(buffer)) != -1) {
            stream.write(buffer, 0, b);
        }
    }

    private String detectMimeType() throws IOException {
        // A missing file yields an empty type, so the part header becomes 'Content-Type: ' with no
        // value.
        if (file == null) {
            return "";
        }

        String mimeType;

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        byte[] bytes = new byte[4];
        // Only the first two of the four bytes are compared. For a file shorter than two bytes,
        // the unfilled slots stay 0, match no signature and fall to the JPEG default.
        bis.read(bytes, 0, 4);
        bis.close();

        // Java bytes are signed, so 0x89 reads as -119; masking with 0xff gives 137, which the int
        // literals below can match.
        int byte0 = unsignedByte(bytes[0]);
        int byte1 = unsignedByte(bytes[1]);
        // Compares against the leading bytes of the PNG, JPEG, GIF and PDF signatures; anything
        // else is labelled image/jpeg.
        if (byte0 == 0x89 && byte1 == 0x50) {
            mimeType = "image/png";
        } else if (byte0 == 0xFF && byte1 == 0xD8) {
            mimeType = "image/jpeg";
        } else if (byte0 == 0x47 && byte1 == 0x49) {
            mimeType = "image/gif";
        } else if (byte0 == 0x25 && byte1 == 0x50) {
            mimeType = "application/pdf";
        } else {
            mimeType = "image/jpeg";
        }

        return mimeType;
    }

    private int unsignedByte(byte b) {
        return b & 0xff;
    }

    private String startBoundaryLine() {
        return "--" + boundary + "\r\n";
    }

    private String endBoundaryLine() {
        return "--" + boundary + "--\r\n";
    }

    private String contentTypeHeader()  {
        return "multipart/form-data; boundary=" + boundary;
    }

    private String contentDisposition()  {
        // Without a file the part still gets the fixed filename attachment_file. The form field
        // name is always attachment.
        String filename = file != null ? file.getName() : "attachment_file";
        return "Content-Disposition: form-data; name=attachment; filename=\"" + filename + "\"\r\n";
    }

    /**
     * Carries the outcome from the background task to upload's consumer. The no-argument form
     * means failure with no message id.
     */
    private static class UploadResult {
        private boolean success;
        private String messageId;

        public UploadResult() {
            success = false;
            messageId = null;
        }

        public UploadResult(boolean success, String messageId) {
            this.success = success;
            this.messageId = messageId;
        }

        public String getMessageId() {
            return messageId;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
