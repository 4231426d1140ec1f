/*
 * Signs in and out against a CloudServiceStandIn on port 18080 that holds user u1001, driving the
 * LoginActivity's WebView by hand. The test plays each page load through the WebViewClient, posts
 * the login form itself over HTTP, and feeds the answer page to the yflib script object in place
 * of the page's script. The profile tests start from AboutmeActivity, whose welcome popup leads to
 * the login screen for a result that is then handed back. Other tests cover the failure toast, a
 * retry, sign-out clearing the token, file downloads through yflib, and the brand and restriction
 * checks that decide whether customers are fetched.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.CloudSyncTest;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.WebScriptObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.CloudServiceStandIn;

/** Sign-in through the web login page of the cloud service stand-in, and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Started fresh for each test and stopped after it, so users and customers put in one test do
     * not carry into the next.
     */
    private CloudServiceStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        // Registers an external storage directory with Robolectric before any activity resolves
        // storage paths.
        ShadowEnvironment.addExternalDir("sdcard");
        cloud = CloudServiceStandIn.start(18080);
        // The brand (fourth argument, wy) and the sixth argument (8) are what the last test
        // varies: u2002 with brand yf is signed out again, and u3003 with 7 stays signed in but
        // gets nothing fetched.
        cloud.putUser("u1001", "secret", "张三", "wy", "一号店", "8", "13800000000");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Plays the browser: the page a form post of name and password to the login address loads. */
    public static String submitLoginForm(String url, String name, String password) throws Exception {
        // setDoOutput makes this a POST, and the body is n and pw joined as a form, with the
        // values written as given.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("n=" + name + "&pw=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request and waits for the answer; the page is decoded
        // as UTF-8 so the Chinese user and shop names arrive intact in getHtmlContent.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** Loads the login page twice (form, then the form's answer) and hands the dumped page over. */
    static void signInOnPage(LoginActivity login, String name, String password) throws Exception {
        WebView web = login.findViewById(R.id.login_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // Setup must already have loaded login_url, and every later step reuses this URL because
        // the form's answer is expected at the same address.
        assertEquals(login.getString(R.string.login_url), url);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // This first started and finished pair stands for the blank form page loading.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // The test posts the form itself, since Robolectric's WebView runs no page content; the
        // second started and finished pair then stands for the answer page loading at the same
        // URL.
        String answer = submitLoginForm(url, name, password);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // After a finished load the client must inject a call to window.yflib.getHtmlContent; the
        // test then makes that call itself with the answer page, and that page decides success or
        // failure.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.yflib.getHtmlContent"));
        ((WebScriptObject) shadowOf(web).getJavascriptInterface("yflib")).getHtmlContent(answer);
    }

    @Test
    public void profileSignsInThroughTheLoginScreenAndShowsTheUser() throws Exception {
        AboutmeActivity about = Robolectric.buildActivity(AboutmeActivity.class).setup().get();
        // With nobody signed in, the action button's welcome popup and its tv_later choice lead to
        // the login screen, started for a result.
        about.findViewById(R.id.btn_action).performClick();
        PopupWindow welcome = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        welcome.getContentView().findViewById(R.id.tv_later).performClick();

        Intent asked = shadowOf(about).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), asked.getComponent().getClassName());
        // Built from the very intent the profile asked with, so extras such as canBack reach the
        // login screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
        signInOnPage(login, "u1001", "secret");

        assertTrue(login.isFinishing());
        // Robolectric does not route results between separately built activities, so the login's
        // result code is handed back by hand; the profile then fills tv_name, tv_user_name and
        // tv_shop_name from u1001's record.
        shadowOf(about).receiveResult(asked, shadowOf(login).getResultCode(), null);
        assertEquals("张三", ((TextView) about.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("u1001", ((TextView) about.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("一号店", ((TextView) about.findViewById(R.id.tv_shop_name)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheFailureAndStays() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInOnPage(login, "u1001", "wrong");
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(YfApplication.getInstance().getUserManager().isLoggedIn());
    }

    @Test
    public void aRightPasswordAfterAWrongOneSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInOnPage(login, "u1001", "wrong");
        assertFalse(login.isFinishing());

        // the answer page holds the form again; its submit loads the login address once more
        WebView web = login.findViewById(R.id.login_web_view);
        String url = login.getString(R.string.login_url);
        String answer = submitLoginForm(url, "u1001", "secret");
        // Without this load the last URL would still be the javascript call from the failed
        // attempt, and the check below would pass even if the client injected nothing again.
        web.loadUrl(url);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.yflib.getHtmlContent"));
        ((WebScriptObject) shadowOf(web).getJavascriptInterface("yflib")).getHtmlContent(answer);
        assertTrue(login.isFinishing());
        assertTrue(YfApplication.getInstance().getUserManager().isLoggedIn());
    }

    @Test
    public void signingOutFromTheWelcomePromptClearsTheUser() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInOnPage(login, "u1001", "secret");
        assertTrue(YfApplication.getInstance().getUserManager().isLoggedIn());

        AboutmeActivity about = Robolectric.buildActivity(AboutmeActivity.class).setup().get();
        // When signed in, the same button and tv_later choice sign the user out and open the login
        // screen again.
        about.findViewById(R.id.btn_action).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_later).performClick();

        assertFalse(YfApplication.getInstance().getUserManager().isLoggedIn());
        // The token is cleared from the PreferenceStore as well as from the user manager.
        assertEquals("", PreferenceStore.get().getString("userToken", ""));
        Intent asked = shadowOf(about).getNextStartedActivityForResult().intent;
        // The default of true makes this check fail when the extra is absent, so the login screen
        // must be told explicitly that it cannot go back.
        assertFalse(asked.getBooleanExtra("canBack", true));
    }

    @Test
    public void aFileThePageDownloadedIsFoundTheNextTimeItAsks() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = login.findViewById(R.id.login_web_view);
        WebScriptObject yflib = (WebScriptObject) shadowOf(web).getJavascriptInterface("yflib");
        String remote = "http://localhost:18080/mobi/download/magazine/magazine.zip";
        // The first call only starts the download and returns the file name; the outcome arrives
        // later through the named JavaScript callback, saved.
        assertEquals("magazine.zip", yflib.downloadFile(remote, "magazine.zip", "saved"));
        // Polls for up to 200 rounds of 25 ms, about five seconds, idling the main looper each
        // round so that the callback posted after the download gets loaded.
        for (int i = 0; i < 200 && !shadowOf(web).getLastLoadedUrl().startsWith("javascript:saved"); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The callback receives the file name and the status ok as two quoted string arguments.
        assertEquals("javascript:saved('magazine.zip','ok')", shadowOf(web).getLastLoadedUrl());
        // Asked again for the same name, downloadFile returns a path to the file already on disk
        // instead of the bare name.
        assertTrue(new File(yflib.downloadFile(remote, "magazine.zip", "saved")).isFile());
    }

    /** Signs in on the login screen that the profile's welcome prompt opens, and hands the result back. */
    private static AboutmeActivity signInFromProfile(String name, String password) throws Exception {
        AboutmeActivity about = Robolectric.buildActivity(AboutmeActivity.class).setup().get();
        about.findViewById(R.id.btn_action).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_later).performClick();
        Intent asked = shadowOf(about).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
        signInOnPage(login, name, password);
        shadowOf(about).receiveResult(asked, shadowOf(login).getResultCode(), null);
        return about;
    }

    @Test
    public void afterSignInTheBrandCheckAndTheRestrictionDecideWhatIsFetched() throws Exception {
        // Customer 1001 is held for u1001 before sign-in, so the fetch that follows a successful
        // sign-in has one record to bring in.
        cloud.putCustomer("u1001", false, CloudSyncTest.customer("1001", "王五", "待量尺"));
        signInFromProfile("u1001", "secret");
        // The fetch runs in the background, so the test polls for up to about five seconds for the
        // formal customer list to fill.
        for (int i = 0; i < 200 && CustomerDao.loadFormalCustomers().isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, CustomerDao.loadFormalCustomers().size());

        // an account of another brand is signed out again and asked to sign in anew
        cloud.putUser("u2002", "secret", "李四", "yf", "", "8", "");
        signInFromProfile("u2002", "secret");
        assertFalse(YfApplication.getInstance().getUserManager().isLoggedIn());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // a restricted account stays signed in, but nothing is fetched
        cloud.putUser("u3003", "secret", "王五", "wy", "", "7", "");
        cloud.putCustomer("u3003", false, CloudSyncTest.customer("3001", "周八", "待量尺"));
        signInFromProfile("u3003", "secret");
        assertTrue(YfApplication.getInstance().getUserManager().isLoggedIn());
        // Absence cannot be polled for, so the test waits a fixed 300 ms and idles once, then
        // checks that customer 3001 was never stored.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(null, CustomerDao.findFormalCustomer("3001"));
    }
}
