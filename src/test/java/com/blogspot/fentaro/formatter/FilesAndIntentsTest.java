/*
 * Tests how MainActivity takes text in and hands it out. Text arrives by share intents, view
 * intents with content or file URIs, clip data, and an import through a document picker that needs
 * the storage permission. It leaves by an export through a chooser carrying a FileProvider URI,
 * and the my-apps entry falls back from a store app to a web page to nothing.
 */
package com.blogspot.fentaro.formatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.blogspot.fentaro.formatter.util.FormatterUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

public class FilesAndIntentsTest extends AppTest {

    /** A two-line document in the app's files, and its content:// URI from the FileProvider. */
    private Uri document(String name) {
        // The authority must match a FileProvider declared for the app, or getUriForFile cannot
        // map the file.
        FormatterUtils.writeFile(RuntimeEnvironment.getApplication(), "{\"a\":1,\n\"b\":2}", name);
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.blogspot.fentaro.formatter.fileprovider",
                new File(RuntimeEnvironment.getApplication().getFilesDir(), name));
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void sharedTextAndDocumentsAreShownWithLineNumbers() {
        launch("{\"shared\":1}");
        assertEquals("{\"shared\":1}", text(R.id.tv));
        // One line of text gives one numbered row with no block mark.
        assertEquals("1 \n", text(R.id.tvLines));

        // A new share replaces the text in the running activity; a share typed image/png is
        // ignored and the text stays.
        controller.newIntent(share("[2]"));
        idle();
        assertEquals("[2]", text(R.id.tv));
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "png"));
        idle();
        assertEquals("[2]", text(R.id.tv));

        grantStorage();
        Uri content = document("doc.json");
        launch(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/json"));
        // Read from a document the text gains a final newline, so three rows are numbered, with
        // the block's start and end marked on rows 1 and 2.
        assertEquals("{\"a\":1,\n\"b\":2}\n", text(R.id.tv));
        assertEquals("1\u25bc\n2\u25b2\n3 \n", text(R.id.tvLines));

        document("file.json");
        launch(new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(activity.getFilesDir(), "file.json"))));
        assertEquals("{\"a\":1,\n\"b\":2}\n", text(R.id.tv));

        Intent clip = new Intent(Intent.ACTION_SEND).setType("application/json");
        // Clip data carrying only a URI, with no extra text, is read like the content URI above.
        clip.setClipData(ClipData.newRawUri("doc", document("clip.json")));
        launch(clip);
        assertEquals("{\"a\":1,\n\"b\":2}\n", text(R.id.tv));
    }

    @Test
    public void exportWritesTheFileAndOffersItToTheAppsThatTakeIt() {
        // The app itself takes application/json shares, so there is always one.
        launch("{\"x\":1}");
        click(R.id.side_export);
        // The written file ends with a newline; the chooser wraps a send intent with the JSON
        // type, a read grant and a content URI under the provider's files path.
        assertEquals("{\"x\":1}\n", FormatterUtils.readFile(activity, "JSON_Formatter.txt"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.blogspot.fentaro.formatter.fileprovider/files/JSON_Formatter.txt", stream.toString());
    }

    @Test
    public void importAsksForDocumentAndForPermissionThenShowsIt() throws Exception {
        launch("old");
        click(R.id.side_import);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Import asks for an openable document under request code 42; a cancelled result changes
        // nothing.
        assertEquals(42, request.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertTrue(request.intent.hasCategory(Intent.CATEGORY_OPENABLE));

        Uri doc = document("import.json");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("old", text(R.id.tv));
        // An accepted document is not read yet: the app first asks for READ_EXTERNAL_STORAGE under
        // code 67.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(doc));
        idle();
        assertEquals("old", text(R.id.tv));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(67, asked.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        activity.onRequestPermissionsResult(67, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial no second request is made, as the last request is still the same object.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        grantStorage();
        activity.onRequestPermissionsResult(67, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("{\"a\":1,\n\"b\":2}\n", text(R.id.tv));

        // A result under code 44 writes into the returned document, which then starts with
        // Overwritten by.
        activity.onActivityResult(44, Activity.RESULT_OK, new Intent().setData(doc));
        assertTrue(FormatterUtils.readFile(activity, "import.json").startsWith("Overwritten by "));
    }

    /**
     * With no handler nothing starts; an https browser gets the web search for the publisher, and
     * an installed store then takes the market search instead.
     */
    @Test
    public void myAppsOpensStoreSearchThenWebPageThenNothing() throws Exception {
        launch();
        click(R.id.side_my_apps);
        assertNull(shadowOf(activity).getNextStartedActivity());
        installApp("browser", viewScheme("https"));
        click(R.id.side_my_apps);
        assertEquals("https://play.google.com/store/search?q=pub:Example%20Publisher", shadowOf(activity).getNextStartedActivity().getDataString());
        installApp("store", viewScheme("market"));
        click(R.id.side_my_apps);
        assertEquals("market://search?q=pub:Example%20Publisher", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
