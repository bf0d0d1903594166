/*
 * Queries MediaStore for external audio files sorted by title and turns each row into a MusicInfo
 * holding the id, the title and a content uri built from the id.
 */
package com.taldarix.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import com.taldarix.entity.MusicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the audio files that MediaStore knows; empty when there are none.
 */
public class MusicLoader {
	private ContentResolver contentResolver;

	private MusicLoader(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	/**
	 * Each call returns a new loader; nothing is cached.
	 */
	public static MusicLoader instance(ContentResolver contentResolver) {
		return new MusicLoader(contentResolver);
	}

	public List<MusicInfo> getMusicList() {
		List<MusicInfo> list = new ArrayList<MusicInfo>();
		Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE }, null, null,
				MediaStore.Audio.Media.TITLE);
		if (cursor == null) {
			// A null cursor yields an empty list.
			return list;
		}
		while (cursor.moveToNext()) {
			MusicInfo music = new MusicInfo();
			music.setId(cursor.getLong(0));
			music.setTitle(cursor.getString(1));
			// Appends the id to the audio content uri, so id 42 gives that uri followed by /42.
			music.setUrl(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					music.getId()).toString());
			list.add(music);
		}
		cursor.close();
		return list;
	}
}
