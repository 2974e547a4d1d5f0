/*
 * Drives the FileChooser plugin through the app's Cordova bridge under Robolectric, checking the
 * permissions it requests, the picker intent it starts and its replies. The open helper runs the
 * plugin's open action, pick grants the media permissions and feeds a picker result back, and
 * picked parses the JSON of a successful reply. Replies are matched in Cordova's encoded form: S
 * or F for success or failure, a keep-callback digit, the status code, the callback id, then the
 * payload.
 */
package com.fenvidor.cordova;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.cordova.RunningApp;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    /**
     * Order matters: answer compares this array element by element with the requested permissions.
     */
    private static final String[] MEDIA = {READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO};
    /**
     * JUnit makes a new test instance per test, so each test starts its own app.
     */
    private final RunningApp app = new RunningApp();

    /** Stands in for a device's documents provider: one document with a name, a type and bytes. */
    public static class Documents extends ContentProvider {
        /**
         * Set by document after registration; query and openFile read them on each call, so they
         * must be set before the plugin reads the URI.
         */
        String name;
        String type;
        File content;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return type; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // SIZE is the backing file's length, so it matches the bytes written by document.
            cursor.addRow(new Object[] {name, content.length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(content, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The intent the app last started for a result: the system picker, if FileChooser opened it. */
    private Intent picker() {
        // Null when nothing was started for a result, which then fails the test here.
        return shadowOf(app.activity).getNextStartedActivityForResult().intent;
    }

    private Intent open() throws Exception {
        // Null means nothing was queued at once, so the callback is left pending.
        assertNull(app.exec("FileChooser", "open"));
        return picker();
    }

    /** Opens the picker with the permissions held and answers it as the system picker would. */
    private String pick(int resultCode, Intent data) throws Exception {
        // Held permissions keep the plugin from requesting any, so open finds the picker already
        // started.
        shadowOf(app.activity.getApplication()).grantPermissions(MEDIA);
        shadowOf(app.activity).receiveResult(open(), resultCode, data);
        return app.messages();
    }

    private JSONObject picked(Uri uri) throws Exception {
        String messages = pick(Activity.RESULT_OK, new Intent().setData(uri));
        // Success, callback not kept, status OK, then a JSON object as payload.
        assertTrue(messages, messages.contains(" S01 cb1 {"));
        // The payload begins at the first brace, after the length prefix and header.
        return new JSONObject(messages.substring(messages.indexOf('{')));
    }

    private void document(String name, String type, byte[] bytes) throws Exception {
        // Registers the provider for the docs authority that the test URIs use.
        Documents documents = Robolectric.setupContentProvider(Documents.class, "docs");
        documents.name = name;
        documents.type = type;
        documents.content = File.createTempFile("doc", null);
        Files.write(documents.content.toPath(), bytes);
    }

    @Test
    public void openWithPermissionsHeldStartsThePickerAndKeepsTheCallback() throws Exception {
        shadowOf(app.activity.getApplication()).grantPermissions(MEDIA);
        Intent picker = open();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertNull(app.messages());
    }

    @Test
    public void pickedDocumentGivesItsMetadataAndACopyInTheCache() throws Exception {
        // 1536 is exactly 1.5 × 1024, giving 1.5 KB; the one non-zero byte makes the copy
        // comparison check content, not just length.
        byte[] bytes = new byte[1536];
        bytes[7] = 42;
        document("informe.pdf", "application/pdf", bytes);
        JSONObject file = picked(Uri.parse("content://docs/1"));
        assertEquals("content://docs/1", file.getString("uri"));
        assertEquals("informe.pdf", file.getString("name"));
        assertEquals("application/pdf", file.getString("mimeType"));
        assertEquals("pdf", file.getString("extension"));
        assertEquals(1536, file.getLong("size"));
        assertEquals("1.5 KB", file.getString("sizeReadable"));
        File copy = new File(file.getString("localPath"));
        assertEquals(app.activity.getCacheDir(), copy.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void documentExtensionComesFromItsTypeAndItsCopyStaysInTheCache() throws Exception {
        // Only png is mapped and the name ends in .jpeg, so the png extension asserted below comes
        // from the provider's type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // The name has directory parts; the expected copy keeps only its last segment, inside the
        // cache directory.
        document("../fotos/foto.jpeg", "image/png", new byte[] {1, 2});
        JSONObject file = picked(Uri.parse("content://docs/2"));
        assertEquals("png", file.getString("extension"));
        assertEquals(new File(app.activity.getCacheDir(), "foto.jpeg").getPath(), file.getString("localPath"));
    }

    @Test
    public void pickedFileGivesItsOwnMetadataAndACopy() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        // A file URI has no provider behind it, so these values come from the file itself.
        File notes = new File(app.activity.getFilesDir(), "notas.txt");
        Files.write(notes.toPath(), "hola".getBytes());
        JSONObject file = picked(Uri.fromFile(notes));
        assertEquals("notas.txt", file.getString("name"));
        assertEquals("text/plain", file.getString("mimeType"));
        assertEquals("txt", file.getString("extension"));
        assertEquals(4, file.getLong("size"));
        assertEquals("hola", new String(Files.readAllBytes(new File(file.getString("localPath")).toPath())));
    }

    /** Answers the app's one permission request, which must ask for the given permissions. */
    private void answer(String[] permissions, int answer) {
        // Replies to the last recorded request with its own request code, as the framework would.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, answer);
        app.activity.onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    @Test
    public void onAndroid13MediaPermissionsAreAskedAndThePickerOpensEvenWhenDenied() throws Exception {
        // Nothing is granted here, so open requests permissions instead of starting the picker.
        assertNull(app.exec("FileChooser", "open"));
        answer(MEDIA, PackageManager.PERMISSION_DENIED);
        assertEquals(Intent.ACTION_GET_CONTENT, picker().getAction());
    }

    @Test
    @Config(sdk = 28)
    public void beforeAndroid13StoragePermissionsAreAskedAndADenialFails() throws Exception {
        String[] storage = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
        app.exec("FileChooser", "open");
        answer(storage, PackageManager.PERMISSION_DENIED);
        // A denial fails the callback with status 9 and a string message.
        assertTrue(app.messages().endsWith(" F09 cb1 sPermisos denegados"));
        // Opening again, this time with storage granted, reaches the picker.
        app.exec("FileChooser", "open");
        answer(storage, PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_GET_CONTENT, picker().getAction());
    }

    @Test
    public void pickerWithoutAFileEndsTheCallbackAsItsResultSays() throws Exception {
        // Each pick opens a new picker: a cancel ends with status 0, no result, while OK without a
        // URI and code 5 fail with status 9.
        assertTrue(pick(Activity.RESULT_CANCELED, null).endsWith(" S00 cb1 sNo result"));
        assertTrue(pick(Activity.RESULT_OK, null).endsWith(" F09 cb1 sNo se obtuvo URI del archivo"));
        assertTrue(pick(5, null).endsWith(" F09 cb1 sResultado inesperado: 5"));
    }

    @Test
    public void unknownActionGivesCordovasInvalidActionError() throws Exception {
        // Cordova itself answers status 7, invalid action, when the plugin does not handle the
        // action.
        assertTrue(app.exec("FileChooser", "save").endsWith(" F07 cb1 sInvalid action"));
    }
}
