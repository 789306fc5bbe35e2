/*
 * Carries the values a list request sends. fromBundleOrIntent fills the public fields from a
 * Bundle or, failing that, an Intent. buildQuery turns those fields plus the device locale and
 * MCC/MNC into the form body that PostJsonRequest posts. RequestFactory reads serHot separately as
 * the host.
 */
package com.pridevan.plus.net;

import lib.base.common.util.TelephonyUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Request parameters.
 * 
 */
public class RequestParams implements Serializable {

    public RequestParams() {
    }

    /**
     * Creates param object from bundle or intent.
     */
    public final static RequestParams fromBundleOrIntent(Bundle bundle, Intent intent) {
        RequestParams params = new RequestParams();
        // A non-null bundle wins even if an intent is also given; its missing keys default to
        // empty strings, except cid, which defaults to "0".
        if (bundle != null) {
            params.fid = bundle.getString("param_fid", "");
            params.cid = bundle.getString("param_cid", "0");
            params.scid = bundle.getString("param_scid", "");
            params.cliId = bundle.getString("param_cli_Id", "");
            params.vc = bundle.getString("param_vc", "");
            params.rm = bundle.getString("param_rm", "");
            params.serHot = bundle.getString("param_ser_hot", "");
        } else if (intent != null) {
            // Intent extras get no defaults here, so any missing key leaves its field null.
            params.fid = intent.getStringExtra("param_fid");
            params.cid = intent.getStringExtra("param_cid");
            params.scid = intent.getStringExtra("param_scid");
            params.cliId = intent.getStringExtra("param_cli_Id");
            params.vc = intent.getStringExtra("param_vc");
            params.rm = intent.getStringExtra("param_rm");
            params.serHot = intent.getStringExtra("param_ser_hot");
        } else {
            // With neither source the method returns null, not an empty object.
            params = null;
        }
        return params;
    }

    /**
     * From id
     */
    public String fid;

    /**
     * CID
     */
    public String cid;
    
    /**
     * SCID
     */
    public String scid;

    /**
     * Client id
     */
    public String cliId;

    /**
     * Version code
     */
    public String vc;

    /**
     * Region
     */
    public String rm;

    /**
     * Server host used to build the request URL
     */ 
    public String serHot;

    public String buildQuery(Context context) {
        String query = "";
        try {
            String mccmnc = TelephonyUtils.getMccMnc(context);
            String lang = Locale.getDefault().toString();
            
            // The whole formatted string, separators included, goes through URLEncoder with UTF-8.
            // A null field appears as the text "null", and rm is sent as rgmccmnc.
            query = URLEncoder.encode(String.format(Locale.US,
                    "clientid=%s&lang=%s&mccmnc=%s&rgmccmnc=%s&vc=%s&cid=%s&scid=%s",
                    cliId, lang, mccmnc, rm, vc, cid, scid), "UTF-8");
        } catch (Exception e) {
        }
        // Stays empty if anything above throws.
        return query;
    }

    @Override
    public String toString() {
        // fid and serHot appear here but are not part of the query.
        return "@data: #f=" + fid + "#c=" + cid + "#s=" + scid + "#vc=" + vc
                + "#r=" + rm + "#cl=" + cliId + "#ser=" + serHot + " @addr: " + super.toString();
    }

}
