package com.teltarel.rxpharmacy.network;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack the Volley queue of RequestManager sends its requests through.
 */
public class HttpStack extends HurlStack {
}
