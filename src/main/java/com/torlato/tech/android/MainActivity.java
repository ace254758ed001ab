/*
 * Hosts a JavaScript-enabled WebView and acts as the native side of its pages. Navigations to
 * command URLs such as load:, storelink:, verify: and unlink: are caught in
 * shouldOverrideUrlLoading and run as native actions instead of page loads. Linked accounts and
 * device identity live in one ProfileSettings object that LoadAccounts reads and SaveAccounts
 * rewrites after every change. Launch links and scanned QR text both go through DoNavigation to
 * pick the first page. PDF downloads arrive as data URLs, are saved under the name set by
 * setdocumentname, and are opened through GenericFileProvider once write permission exists.
 */
package com.torlato.tech.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private final String BaseUrl = "https://mobile-ui.example";
    private final String configFile = "config.data";
    private WebView myWebView;
    /**
     * Replaced wholesale by LoadAccounts; every command that changes accounts calls SaveAccounts
     * afterwards so the file matches memory.
     */
    private ProfileSettings Settings = new ProfileSettings();
    private TextView Text;
    private Button button;
    /**
     * Set to this near the end of onCreate; the mailto handler, the download listener, the scanner
     * and the permission request all go through it.
     */
    private Activity activity;
    /**
     * Only AskWritePermission and onRequestPermissionsResult set it, and only to true; nothing
     * resets it to false.
     */
    private Boolean HasSavePermission = false;
    /**
     * File name for the next saved PDF, relative to external storage; set by the setdocumentname
     * command and read by the download listener.
     */
    public String PdfName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Obtain a reference to the webview object and setup the basic settings
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setBackgroundColor(Color.parseColor("#f5f5f5"));

        // Make sure the directory for the settings file exists
        if(!getApplicationContext().getFilesDir().exists())
            getApplicationContext().getFilesDir().mkdirs();

        // Load the existing accounts that are stored in the local file
        LoadAccounts();

        // Retrieve the hardware details so we can identify the device later
        if(Settings.AndroidID == null) {
            // Filled only when the loaded settings carry no ID, so the value stays the same across
            // launches; it reaches the file on the next SaveAccounts call.
            Settings.AndroidID = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID);
            Settings.DeviceName = Build.MODEL;
        }

        // Override the url loading so we can respond to certain commands
        myWebView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading the URL because native code handled
            // it; returning false lets the WebView load it normally.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {

                // If the url ends in document.pdf then its making a request for a pdf
                if(url.endsWith("document.pdf")) return false;

                // Otherwise we must respond to background commands
                Boolean Handled = true;
                // The command is everything before the first colon, so "verify:42,tok" gives
                // "verify"; ordinary links give schemes such as "https" that fall to default and
                // load normally.
                String task = url.substring(0, url.indexOf(":"));
                switch(task) {
                    case "load": {
                        // Device identity and the FCM token go on every landing load; UrlEncode
                        // turns a missing token into its fallback text.
                        String parameters = MessageFormat.format("&deviceid={0}&devicetype=1&fcmid={1}&devicename={2}",
                                UrlEncode(Settings.AndroidID),
                                UrlEncode(GetFcmId()),
                                UrlEncode(Settings.DeviceName)
                        );
                        if (Settings.Accounts.size() > 0) {
                            int counter = 0;
                            // Only accounts with a bearer and IsActive set are sent, numbered by
                            // counter rather than list position; with accounts [A inactive, B
                            // active with bearer] the suffix is
                            // "&email0=B&bearer0=...&isactive0=1".
                            for (StoredAccount acc : Settings.Accounts) {
                                if (acc.Bearer != null && acc.IsActive == true) {
                                    String encodedEmail = UrlEncode(acc.Email);
                                    String encodedBearer = UrlEncode(acc.Bearer);
                                    parameters += MessageFormat.format("&email{0}={1}&bearer{0}={2}&isactive{0}={3}", counter, encodedEmail, encodedBearer, acc.IsActive ? 1 : 0);
                                    counter++;
                                }
                            }

                            // has=1 means at least one verified account was sent; has=0 covers
                            // both an empty list and a list with no active account.
                            if(counter > 0) {
                                myWebView.loadUrl(BaseUrl + "/mobile/1/landing?has=1" + parameters);
                            } else {
                                myWebView.loadUrl(BaseUrl + "/mobile/1/landing?has=0" + parameters);
                            }
                        } else {
                            myWebView.loadUrl(BaseUrl + "/mobile/1/landing?has=0" + parameters);
                        }
                        break;
                    }

                    case "unlink": {
                        String EmailsToRemove = url.substring(url.indexOf(":") + 1);
                        String[] unlinksplit = EmailsToRemove.split(",");
                        // Matches are collected first and removed afterwards because removing from
                        // Settings.Accounts inside its for-each loop would throw
                        // ConcurrentModificationException; a repeated match just makes the second
                        // remove a no-op.
                        ArrayList<StoredAccount> accountsForRemoval = new ArrayList<StoredAccount>();
                        for(String email : unlinksplit) {
                            for (StoredAccount acc : Settings.Accounts) {
                                if (acc.Email.equals(email)) {
                                    accountsForRemoval.add(acc);
                                }
                            }
                        }
                        for (StoredAccount acc : accountsForRemoval) {
                            Settings.Accounts.remove(acc);
                        }
                        SaveAccounts();
                        myWebView.loadUrl(BaseUrl + "/mobile/2/landing");
                        break;
                    }

                    case "showalert": {
                        String msg = url.substring(url.indexOf(":") + 1);
                        // The text after the colon is shown exactly as it appears in the URL; this
                        // code does not URL-decode it.
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        break;
                    }

                    case "tel": {
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed.
                        Intent phone = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        MainActivity.this.startActivity(phone);
                        break;
                    }

                    case "mailto": {
                        // MailTo splits address, subject, body and cc out of the URL; CC is passed
                        // as null rather than an empty array when absent.
                        MailTo mt = MailTo.parse(url);
                        Intent mail = new Intent(Intent.ACTION_SEND);
                        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                        mail.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                        mail.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                        mail.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
                        // Asks the system for apps that handle email messages.
                        mail.setType("message/rfc822");
                        activity.startActivity(mail);
                        break;
                    }

                    case "scan": {
                        // The scan result comes back later through onActivityResult, not here.
                        openQrScanner();
                        break;
                    }

                    case "verify": {
                        // Expects "verify:<userId>,<bearer>"; "verify:42,tok" gives userID "42"
                        // and bearer "tok". Every account with that ID is marked active, and an
                        // unknown ID changes nothing but still saves and reloads.
                        String userID = url.substring(url.indexOf(":") + 1, url.indexOf(","));
                        String bearer = url.substring(url.indexOf(",") + 1);
                        for(StoredAccount acc : Settings.Accounts) {
                            if(acc.UserId.equals(userID)) { acc.IsActive = true; acc.Bearer = bearer; }
                        }
                        SaveAccounts();
                        myWebView.loadUrl(BaseUrl + "/mobile/0/landing");
                        break;
                    }

                    case "storelink": {
                        // Expects "storelink:<userId>,<privateKey>,<email>"; an account with the
                        // same ID gets its key and email replaced, otherwise a new inactive
                        // account without a bearer is appended, which load skips until a verify
                        // command arrives.
                        String data = url.substring(url.indexOf(":") + 1);
                        String[] split = data.split(",");
                        String userID = split[0];
                        String privatekey = split[1];
                        String email = split[2];
                        Boolean found = false;
                        for(StoredAccount acc : Settings.Accounts) {
                            if(acc.UserId.equals(userID)) { acc.PrivateKey = privatekey; acc.Email = email; found = true; }
                        }
                        if(found == false) {
                            Settings.Accounts.add(new StoredAccount(userID, privatekey, email));
                        }
                        SaveAccounts();
                        break;
                    }

                    case "externallink": {
                        // Hands the rest of the URL to whichever app handles it, so external pages
                        // open outside this WebView.
                        String extlink = url.substring(url.indexOf(":") + 1);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(extlink));
                        startActivity(i);
                        break;
                    }

                    case "setdocumentname": {
                        // No page load follows; the name matters only for the next download.
                        PdfName = url.substring(url.indexOf(":") + 1);
                        break;
                    }

                    default: {
                        Handled = false;
                        break;
                    }
                }

                return Handled;
            }
        });

        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Without permission the download is not queued: permission is requested and the
                // page must trigger the download again.
                if(HasSavePermission) {
                    try {
                        // The URL is a data URL such as "data:application/pdf;base64,<payload>";
                        // everything after the first comma is decoded as Base64.
                        String base64Pdf = url.substring(url.indexOf(",") + 1);
                        File baseDir = Environment.getExternalStorageDirectory();
                        File pdfFile = new File(baseDir,PdfName);
                        // Requires the resolved file to sit below the storage root: "../x.pdf"
                        // resolves outside it, and an empty PdfName resolves to the root itself,
                        // which lacks the trailing separator, so both throw and end in the error
                        // toast.
                        if (!pdfFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                            throw new IllegalArgumentException("Invalid document name: " + PdfName);
                        }
                        byte[] pdfAsBytes = Base64.decode(base64Pdf, Base64.DEFAULT);
                        // append=false overwrites any earlier file with the same name.
                        try (FileOutputStream os = new FileOutputStream(pdfFile, false)) {
                            os.write(pdfAsBytes);
                            os.flush();
                        }

                        Intent openPdf = new Intent(Intent.ACTION_VIEW);
                        openPdf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // getUriForFile throws unless a provider with this authority, the package
                        // name plus ".provider", is declared; the content URI plus the read grant
                        // lets a PDF viewer open a file it could not read by path.
                        Uri pdfUri = GenericFileProvider.getUriForFile(
                                activity.getApplicationContext(),
                                activity.getApplicationContext().getPackageName() + ".provider", pdfFile);
                        openPdf.setDataAndType(pdfUri, "application/pdf");
                        openPdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Started from the application context, which is why
                        // FLAG_ACTIVITY_NEW_TASK is set above.
                        activity.getApplicationContext().startActivity(openPdf);
                    } catch (Exception e) {
                        // Any failure, from a rejected name or bad Base64 to no app able to show
                        // PDFs, ends in this same toast.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "The pdf could not be saved or opened", Toast.LENGTH_LONG).show();
                    }
                } else {
                    AskWritePermission();
                }
            }
        });

        // Go to the correct page if there was a specific directive
        if (savedInstanceState == null) {
            // Only a fresh start navigates; after recreation the page comes back through
            // onRestoreInstanceState instead.
            Uri data = getIntent().getData();
            if (data != null) {
                DoNavigation(data.toString());
            } else {
                DoNavigation(null);
            }
        }

        // Assigned after the listeners are registered but before AskWritePermission, which needs
        // it; the listeners read it only when they fire later.
        activity = this;

        AskWritePermission();
    }

    /**
     * Sets HasSavePermission at once when already granted; otherwise requests it with request code
     * 1, and the answer arrives in onRequestPermissionsResult.
     */
    private void AskWritePermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(getApplicationContext(), "Explination required...", Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            HasSavePermission = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted, so it is treated
                // like a refusal.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    HasSavePermission = true;
                }
                else {
                    Toast.makeText(getApplicationContext(), "In order to open an pdf a device write permission is required", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history and page in the bundle so onRestoreInstanceState can
        // rebuild it instead of navigating again.
        myWebView.saveState(outState);
    }

    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        myWebView.restoreState(savedInstanceState);
    }

    /**
     * Returns the UTF-8 form encoding, e.g. "a b@x" becomes "a+b%40x"; any exception, including
     * the NullPointerException from a null value such as a missing FCM ID, yields the literal
     * fallback string.
     */
    private String UrlEncode(String value) {
        String encoded = "UrlEncodingFailed";
        try {
            encoded = URLEncoder.encode(value, "utf-8");
        } catch (Exception e) {
        }
        return encoded;
    }

    /**
     * Picks the first page from an app link or scanned text; null goes straight to the standard
     * landing page.
     */
    private void DoNavigation(String destination) {

        if(destination != null){
            // Decode the URL back to human readable
            try {
                // On a decoding failure the raw string is kept and parsing continues.
                destination = URLDecoder.decode(destination, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }

            if(destination.startsWith("torlato:")) {
                // Strip the scheme prefix from the start
                destination = destination.substring(destination.indexOf(":") + 1);
            }

            // With no colon the task is empty and destination keeps its full text, since indexOf
            // gives -1 and substring(0) is the whole string; "torlato:verify:42&abc" becomes task
            // "verify" and destination "42&abc".
            String task = destination.contains(":") ? destination.substring(0, destination.indexOf(":")) : "";
            destination = destination.substring(destination.indexOf(":") + 1);

            switch(task) {
                case "verify": {
                    // Splits at the first ampersand, so "42&abc" gives userid "42" and authcode
                    // "abc"; the last stored account with that ID supplies the private key.
                    String userid = destination.substring(0, destination.indexOf("&"));
                    String authcode = destination.substring(destination.indexOf("&") + 1);
                    String privateKey = "";
                    for(StoredAccount account : Settings.Accounts) {
                        if(account.UserId.equals(userid)) {
                            privateKey = account.PrivateKey;
                        }
                    }

                    // An empty key means no stored account matched, so the connect page opens
                    // without an auth code.
                    if(privateKey.equals("")) {
                        myWebView.loadUrl(BaseUrl + "/mobile/connect");
                    } else {
                        myWebView.loadUrl(BaseUrl + "/mobile/connect?authcode=" + UrlEncode(authcode) + "&privatekey=" + UrlEncode(privateKey));
                    }
                    break;
                }

                default: {
                    // Just go to the standard landing page
                    myWebView.loadUrl(BaseUrl + "/mobile/0/landing");
                    // Let the user know the request is not understood
                    Toast.makeText(this, "Unknown Request: " + destination, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        } else {
            // Just go to the standard landing page
            myWebView.loadUrl(BaseUrl + "/mobile/0/landing");
        }
    }

    /**
     * Configures a QR-only, silent, orientation-locked scan whose result is delivered to
     * onActivityResult.
     */
    private void openQrScanner()
    {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setPrompt("");
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // parseActivityResult returns null for results not from the scanner, which then go to the
        // superclass; null contents mean the user backed out.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null) {
            if(result.getContents() == null) {
                Toast.makeText(this, "Scan Cancelled", Toast.LENGTH_LONG).show();
            } else {
                // Scanned text takes the same path as launch links, so a QR code can carry a
                // verify directive.
                DoNavigation(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the token SmsServ.onNewToken stores; null until FCM has issued one.
     */
    public String GetFcmId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("registration_id", null);
    }

    /**
     * Writes the whole Settings object in place of the file's previous contents; exceptions are
     * caught and ignored, so callers get no signal of failure.
     */
    public void SaveAccounts() {
        Context context = getApplicationContext();
        FileOutputStream fos = null;
        try {
            // Falls back to the application context when the activity's own call cannot open the
            // file.
            fos = openFileOutput(configFile, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            try {
                fos = context.openFileOutput(configFile, Context.MODE_PRIVATE);
            } catch (Exception ex) {
            }
        }
        try {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(Settings);
            os.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces Settings with the file's contents, creating the file from the current in-memory
     * settings when it is missing.
     */
    public void LoadAccounts() {
        Context context = getApplicationContext();
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(configFile);
        } catch (FileNotFoundException e) {
            // Writes the current settings first so the second open finds a file.
            SaveAccounts();
            try {
                fis = context.openFileInput(configFile);
            } catch (Exception ex) {
            }
        }
        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            Settings = (ProfileSettings) is.readObject();
            is.close();
            fis.close();
        } catch(Exception e) {
            // Any read or cast failure, such as a file written from incompatible classes, resets
            // to empty settings and overwrites the file, dropping every stored account.
            try { fis.close(); } catch (Exception ex) { }
            Settings = new ProfileSettings();
            SaveAccounts();
        }
    }
}
