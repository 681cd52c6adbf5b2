/*
 * Downloads a URL with a GET and writes the raw response bytes to a file under the app's private
 * files directory, then delivers that File to the listener. resolveFile is public and static, so
 * the same location can be worked out from the path without a request. Errors reach the listener
 * through the error half it gives Volley in the constructor.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDownloadRequest extends Request<File>
{
    private final FileResponseListener listener;
    private Context context;
    private String destinationPath;

    public interface FileResponseListener extends JsonRequest.ResponseListener<File> {}


    public FileDownloadRequest(Context context, String url, String destinationPath, FileResponseListener responseListener)
    {
        super(Method.GET, url, responseListener);

        // A null or empty destination is rejected at construction rather than failing later when
        // the file is written.
        if(TextUtils.isEmpty(destinationPath)){
            throw new IllegalArgumentException("No destination specified");
        }
        this.listener = responseListener;
        // Holding the application context means a short-lived context such as an Activity is not
        // kept alive while the request waits in the queue.
        this.context = context.getApplicationContext();
        this.destinationPath = destinationPath;
    }

    public static File resolveFile(Context context, String path){
        final File dataDir = context.getApplicationContext().getFilesDir();
        // The path is taken relative to the files directory, so "docs/a.pdf" maps to docs/a.pdf
        // inside it; parent directories are not created here.
        return new File(dataDir, path);
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response)
    {
        // build the file from scratch
        File f = resolveFile(context, destinationPath);
        try {

            // FileOutputStream truncates an existing file, so a repeat download to the same path
            // replaces the old contents.
            FileOutputStream fs = new FileOutputStream(f);
            fs.write(response.data);
            fs.close();

        } catch (IOException e) {
            // A write failure is reported as a ParseError, so the listener sees it through
            // onErrorResponse like any other failed response.
            VolleyError v = new ParseError(e);
            return Response.error(v);
        }

        return Response.success(f, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(File response) {
        listener.onResponse(response);
    }
}
