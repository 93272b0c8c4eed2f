/*
 * Checks the popup module's three request builders against a local host. logIn sets HOST and the
 * login state before each test and builds the shared query of game_id, install_id, os and version.
 * getInfo is a GET with an empty body, while queryCondition and reportData POST JSON bodies. Each
 * URI ends in a sig, the MD5 of path, query, any body and the SDK key. The default locale is saved
 * and restored after each test, since one test changes it.
 */
package com.syrotro.gcloud.msdk.popup.network;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.syrotro.gcloud.msdk.popup.base.MSDKPopupLoginState;
import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfig;
import com.syrotro.gcloud.msdk.popup.utils.Md5;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** Plays the popup module's caller: login state and config set, then the three requests built. */
@RunWith(RobolectricTestRunner.class)
public class MSDKPopupUriUtilsTest {
    private final Locale locale = Locale.getDefault();
    private final MSDKPopupLoginState login = MSDKPopupLoginState.getInstance();
    private String query;

    @Before
    public void logIn() {
        // HOST is static, so it is set for every test.
        MSDKPopupUriConstants.HOST = "http://localhost:8080";
        login.gameID = "1106";
        login.sdkKey = "KEY";
        login.channelID = "2";
        login.gOpenID = "OPEN";
        login.token = "TOK";
        login.jwtToken = "JWT";
        // Compared as a plain string, so the parameter order must match the builder's exactly.
        query = "game_id=1106&install_id=" + login.getInstallId() + "&os=1&version=1.0.0";
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void buildsTheThreeSignedRequestsFromLoginStateAndConfig() throws Exception {
        MSDKPopupUriUtils.MSDKRequest info = MSDKPopupUriUtils.getInfo();
        assertEquals(MSDKPopupUriUtils.RequestType.GET, info.requestType);
        assertEquals("", info.postData);
        // A GET signs path, query and key with no body: md5("/popup/get_info?" + query + "KEY").
        assertEquals("http://localhost:8080/popup/get_info?" + query + "&sig="
                + Md5.md5("/popup/get_info?" + query + "KEY"), info.uri.toString());

        MSDKPopupConfig config = new MSDKPopupConfig();
        config.popID = "p7";
        config.scene = "login";
        config.checkUrl = "http://localhost:8080/popup/check";
        config.reportUrl = "http://localhost:8080/popup/report?from=app";

        MSDKPopupUriUtils.MSDKRequest check = MSDKPopupUriUtils.queryCondition(config);
        assertEquals(MSDKPopupUriUtils.RequestType.POST, check.requestType);
        JSONObject body = new JSONObject(check.postData);
        assertEquals("2|OPEN|TOK|p7|login|JWT", String.join("|", body.getString("channel_id"), body.getString("gopenid"),
                body.getString("token"), body.getString("pop_id"), body.getString("scene"), body.getString("jwt_token")));
        // A POST puts its JSON body between query and key in the signed string.
        assertEquals(config.checkUrl + "?" + query + "&sig=" + Md5.md5("/popup/check?" + query + check.postData + "KEY"),
                check.uri.toString());

        // An endpoint with its own query is joined with "&", and that query is left out of the sig.
        MSDKPopupUriUtils.MSDKRequest report = MSDKPopupUriUtils.reportData(config, "clicked");
        assertEquals(MSDKPopupUriUtils.RequestType.POST, report.requestType);
        assertEquals("clicked", new JSONObject(report.postData).getString("data"));
        Uri uri = report.uri;
        assertEquals("app", uri.getQueryParameter("from"));
        assertEquals(config.reportUrl + "&" + query + "&sig=" + Md5.md5("/popup/report?" + query + report.postData + "KEY"),
                uri.toString());
    }

    @Test
    public void signsLowerCaseHexMd5WithAsciiDigitsInAnyLocale() {
        // The well-known MD5 of "abc", in lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.md5("abc"));
        // Thai digits in the default locale must not change the number written for os, which stays
        // the ASCII "1".
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"));
        assertEquals("1", MSDKPopupUriUtils.getInfo().uri.getQueryParameter("os"));
    }
}
