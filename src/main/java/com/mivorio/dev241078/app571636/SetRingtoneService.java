package com.mivorio.dev241078.app571636;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: the track (an asset of the
 * playlist's folder, its cached download or the remote file) is copied to the folder the platform
 * keeps sounds of that type in, registered with the media store as that type and set through
 * RingtoneManager. Ends with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_FOLDER");
        final int type = intent.getIntExtra("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Uri soundUri = null;
        // A live stream has no end to copy, so it fails like a missing file.
        if (item != null && !item.type.isLive()) {
            try {
                soundUri = storeSound(item, folder, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (soundUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            broadcast("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET");
        } else {
            broadcast("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR");
        }
    }

    // Copies the track into the type's sound folder and returns its media store URI
    private Uri storeSound(AudioItem item, String folder, int type) throws IOException {
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        final String fileName = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
        final ContentResolver resolver = getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file in the folder and hands out its stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
                return uri;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            in.close();
        }
    }

    // An asset when the item is one, else the cached download if there is one, else the remote file
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        File cached = cache != null && cache.isCached(item.uri) ? new File(cache.getFilePath(item.uri)) : null;
        if (cached != null && cached.exists()) {
            return new FileInputStream(cached);
        }
        return HttpDownloads.openConnection(item.uri, null, null, 30000, 60000).getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private void broadcast(String action) {
        final Intent intent = new Intent();
        intent.setAction(action);
        broadcastManager.sendBroadcast(intent);
    }
}
