/*
 * Lets the web layer pick one file through the system picker and get back its metadata plus a copy
 * in the app cache. execute stores the callback and checkAndRequestPermissions either opens the
 * picker at once or asks for permissions first, continuing in onRequestPermissionResult.
 * chooseFile launches the picker and keeps the call open, then onActivityResult reads the returned
 * URI and replies. getFileMetadata and copyFileToCache build that reply. The callback field is the
 * state these asynchronous steps share, and a second "open" before a result replaces it.
 */
package com.fenvidor.cordova;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class FileChooser extends CordovaPlugin {

    private static final String TAG = "FileChooser";
    private static final String ACTION_OPEN = "open";
    /**
     * onActivityResult ignores any code but this one and onRequestPermissionResult ignores any but
     * the next, so the two must differ.
     */
    private static final int PICK_FILE_REQUEST = 1;
    private static final int PERMISSION_REQUEST_CODE = 2;
    /**
     * Null until the first "open". It is read later from the permission and activity callbacks,
     * long after execute has returned.
     */
    private CallbackContext callback;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "=== Execute called with action: " + action);
        if (action.equals(ACTION_OPEN)) {
            this.callback = callbackContext;
            checkAndRequestPermissions();
            return true;
        }
        return false;
    }

    private void checkAndRequestPermissions() {
        Log.d(TAG, "=== Verificando permisos ===");
        Log.d(TAG, "Android Version: " + Build.VERSION.SDK_INT);

        // Each branch below either requests permissions and returns, leaving
        // onRequestPermissionResult to open the picker, or calls chooseFile directly when
        // everything is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            Log.d(TAG, "Android 13+: Verificando permisos granulares");

            boolean hasImages = cordova.hasPermission(Manifest.permission.READ_MEDIA_IMAGES);
            boolean hasVideo = cordova.hasPermission(Manifest.permission.READ_MEDIA_VIDEO);
            boolean hasAudio = cordova.hasPermission(Manifest.permission.READ_MEDIA_AUDIO);

            Log.d(TAG, "Permisos - Images: " + hasImages + ", Video: " + hasVideo + ", Audio: " + hasAudio);

            // A single missing media permission is enough to request all three again.
            if (!hasImages || !hasVideo || !hasAudio) {
                Log.d(TAG, "Solicitando permisos de medios para Android 13+");
                String[] perms = {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
                };
                // The return stops the picker from opening now; it opens only after the permission
                // answer arrives.
                cordova.requestPermissions(this, PERMISSION_REQUEST_CODE, perms);
                return;
            }
            Log.d(TAG, "Permisos OK, abriendo selector");
            chooseFile();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10-12
            Log.d(TAG, "Android 10-12: Verificando READ_EXTERNAL_STORAGE");
            boolean hasRead = cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            Log.d(TAG, "READ_EXTERNAL_STORAGE: " + hasRead);

            if (!hasRead) {
                Log.d(TAG, "Solicitando READ_EXTERNAL_STORAGE");
                String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                cordova.requestPermissions(this, PERMISSION_REQUEST_CODE, perms);
                return;
            }
            Log.d(TAG, "Permisos OK, abriendo selector");
            chooseFile();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6-9
            Log.d(TAG, "Android 6-9: Verificando permisos de almacenamiento");
            boolean hasRead = cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean hasWrite = cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            Log.d(TAG, "READ: " + hasRead + ", WRITE: " + hasWrite);

            // Both read and write are required on this range even though the picker only reads.
            if (!hasRead || !hasWrite) {
                Log.d(TAG, "Solicitando permisos de almacenamiento");
                String[] perms = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                cordova.requestPermissions(this, PERMISSION_REQUEST_CODE, perms);
                return;
            }
            Log.d(TAG, "Permisos OK, abriendo selector");
            chooseFile();
        }
        else {
            // Android < 6 - no hay permisos en runtime
            Log.d(TAG, "Android < 6: No requiere permisos en runtime");
            chooseFile();
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        Log.d(TAG, "=== onRequestPermissionResult ===");

        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                Log.d(TAG, "Permiso " + permissions[i] + ": " +
                      (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "CONCEDIDO" : "DENEGADO"));
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }

            // On Android 13+ the picker opens even if media permissions were refused. On older
            // versions one refusal fails the call, e.g. [GRANTED, DENIED] gives "Permisos
            // denegados". An empty grantResults leaves allGranted true and opens the picker.
            if (allGranted || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Log.d(TAG, "Abriendo selector");
                chooseFile();
            } else {
                callback.error("Permisos denegados");
            }
        }
    }

    private void chooseFile() {
        Log.d(TAG, "=== chooseFile iniciado ===");

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Log.d(TAG, "Intent configurado, iniciando Activity for result");

        cordova.startActivityForResult(this, intent, PICK_FILE_REQUEST);

        Log.d(TAG, "startActivityForResult ejecutado");

        // NO_RESULT with keepCallback true keeps the JavaScript callback registered. Without it,
        // the success or error sent later from onActivityResult would have nowhere to go.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callback.sendPluginResult(pluginResult);

        Log.d(TAG, "NO_RESULT enviado al callback");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "========================================");
        Log.d(TAG, "=== onActivityResult ===");
        Log.d(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode);
        Log.d(TAG, "data is null: " + (data == null));
        Log.d(TAG, "callback is null: " + (callback == null));
        Log.d(TAG, "========================================");

        // A null callback means no "open" is pending, so the result is only logged.
        if (requestCode == PICK_FILE_REQUEST && callback != null) {
            Log.d(TAG, "Comparando resultCode:");
            Log.d(TAG, "  resultCode == RESULT_OK (-1): " + (resultCode == Activity.RESULT_OK));
            Log.d(TAG, "  resultCode == RESULT_CANCELED (0): " + (resultCode == Activity.RESULT_CANCELED));
            Log.d(TAG, "  resultCode == RESULT_FIRST_USER (1): " + (resultCode == Activity.RESULT_FIRST_USER));
            Log.d(TAG, "  resultCode value: " + resultCode);

            // Si tenemos data con URI, procesarlo sin importar el resultCode
            if (data != null && data.getData() != null) {
                Log.d(TAG, "Tenemos data con URI, procesando sin importar resultCode...");
                Uri uri = data.getData();
                Log.d(TAG, "URI: " + uri.toString());

                try {
                    JSONObject metadata = getFileMetadata(uri);
                    // A failed copy returns null and the reply still succeeds, just without a
                    // localPath key.
                    String localPath = copyFileToCache(uri, metadata.getString("name"));

                    if (localPath != null) {
                        metadata.put("localPath", localPath);
                        Log.d(TAG, "Archivo copiado a: " + localPath);
                    }

                    Log.d(TAG, "Enviando SUCCESS con datos: " + metadata.toString());
                    callback.success(metadata);
                    Log.d(TAG, "SUCCESS enviado");
                } catch (Exception e) {
                    Log.e(TAG, "Error procesando archivo", e);
                    // Any failure while building metadata or copying ends the call with the
                    // exception message.
                    callback.error("Error: " + e.getMessage());
                }
            }
            else if (resultCode == Activity.RESULT_OK) {
                Log.e(TAG, "RESULT_OK pero data es null");
                callback.error("No se obtuvo URI del archivo");
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "Usuario canceló la selección");
                // NO_RESULT without keepCallback closes the call, so a cancel fires neither
                // success nor error on the JavaScript side.
                callback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
            }
            else {
                Log.w(TAG, "Resultado inesperado: " + resultCode + ", data: " + (data != null));
                callback.error("Resultado inesperado: " + resultCode);
            }
        } else {
            Log.w(TAG, "Request no coincide o callback nulo");
        }
    }

    private JSONObject getFileMetadata(Uri uri) throws JSONException {
        Log.d(TAG, "--- getFileMetadata ---");
        JSONObject obj = new JSONObject();

        obj.put("uri", uri.toString());

        String displayName = null;
        String mimeType = null;
        String fileExtension = null;
        // Stays 0 when the provider has no SIZE column or returns no row, so "size" can be 0 for a
        // non-empty file.
        long size = 0;

        if (uri.toString().startsWith("content://")) {
            Cursor cursor = null;

            try {
                cursor = cordova.getActivity().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        displayName = cursor.getString(nameIndex);
                        Log.d(TAG, "Display name: " + displayName);
                    }

                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (sizeIndex != -1) {
                        size = cursor.getLong(sizeIndex);
                        Log.d(TAG, "File size: " + size);
                    }
                }

                mimeType = cordova.getActivity().getContentResolver().getType(uri);
                Log.d(TAG, "MIME type: " + mimeType);

            } catch (Exception e) {
                // Query errors are swallowed so the picker result still succeeds with default
                // metadata.
                Log.e(TAG, "Error obteniendo metadata", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if (uri.toString().startsWith("file://")) {
            File file = new File(uri.getPath());
            displayName = file.getName();
            size = file.length();

            fileExtension = getFileExtension(displayName);
            if (fileExtension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
            }
        }

        // The extension mapped from the MIME type wins over the name's own suffix. For example
        // "report.PDF" with application/pdf reports "pdf".
        if (mimeType != null) {
            fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        // Falls back to the name's suffix when there is no MIME type or the map knows no extension
        // for it.
        if (fileExtension == null && displayName != null) {
            fileExtension = getFileExtension(displayName);
        }

        obj.put("name", displayName != null ? displayName : "archivo");
        obj.put("mimeType", mimeType != null ? mimeType : "application/octet-stream");
        obj.put("extension", fileExtension != null ? fileExtension : "");
        obj.put("size", size);
        obj.put("sizeReadable", formatFileSize(size));

        return obj;
    }

    private String copyFileToCache(Uri uri, String fileName) {
        Log.d(TAG, "--- copyFileToCache ---");
        try {
            // The copy is named after the display name, so picking two files with the same name
            // overwrites the earlier copy.
            File cacheDir = cordova.getActivity().getCacheDir();
            // Keep only the last path segment so the copy stays inside the cache directory
            File outputFile = new File(cacheDir, new File(fileName).getName());

            InputStream inputStream = cordova.getActivity()
                .getContentResolver()
                .openInputStream(uri);

            if (inputStream == null) {
                Log.e(TAG, "InputStream es null");
                return null;
            }

            // try-with-resources closes both streams even when a read or write throws; that
            // IOException is caught below and yields null.
            try (inputStream; FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;

                // Only bytesRead bytes are written, so a short final chunk is not padded with
                // stale buffer contents.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            Log.d(TAG, "Archivo copiado: " + outputFile.getAbsolutePath());
            return outputFile.getAbsolutePath();

        } catch (IOException e) {
            Log.e(TAG, "Error copiando archivo", e);
            return null;
        }
    }

    /**
     * Returns the text after the last dot, so "a.tar.gz" gives "gz" and "name." gives an empty
     * string. Null is returned only when there is no dot.
     */
    private String getFileExtension(String fileName) {
        if (fileName != null && fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        return null;
    }

    private String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        // 63 minus the leading zeros is the index of the highest set bit, and dividing by 10 picks
        // the power of 1024. For 1536 the bit index is 10, so unitIndex is 1, the letter is 'K'
        // and the result is "1.5 KB". Index 0 of the unit string is never reached because sizes
        // below 1024 return earlier, negatives included. The decimal separator follows the default
        // locale.
        int unitIndex = (63 - Long.numberOfLeadingZeros(size)) / 10;
        return String.format("%.1f %sB", (double)size / (1L << (unitIndex*10)), " KMGTPE".charAt(unitIndex));
    }
}
