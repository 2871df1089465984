/*
 * search() is the only way into the picker. It passes this dialog as the listener, so each
 * downloaded file comes back through onAlbumArtDownloaded, which appends to mCandidates and
 * rebuilds the carousel adapter. The OK button maps the carousel's current position into
 * mCandidates, while the restore button bypasses the candidates. mListener is called only after a
 * change has reached the store.
 */
package com.prinoro.mplayer.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.carousel.AlbumCarouselAdapter;
import com.prinoro.mplayer.carousel.Carousel;
import com.prinoro.mplayer.utils.AlbumArtPicker;
import com.prinoro.mplayer.utils.AlbumInfo;
import com.prinoro.mplayer.utils.BitmapUtils;
import com.prinoro.mplayer.utils.MusicStoreManager;
import com.prinoro.mplayer.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches art for one album with the AlbumArtPicker, shows each downloaded file in a carousel,
 * and sets the chosen one as the album's art, or restores the art the album had before.
 */
public class AlbumUpdateDialog extends Dialog implements AlbumArtPicker.Listener {

    public interface Listener {
        void onAlbumArtChanged(long albumId);
    }

    /**
     * Width and height passed to BitmapUtils.decode for the preview of the album's current art.
     */
    private static final int ART_SIZE = 256;

    private final AlbumArtPicker mPicker;
    private final AlbumInfo mAlbum;
    private final Listener mListener;
    private final EditText mAlbumNameEdit;
    private final EditText mArtistNameEdit;
    private final Carousel mGallery;
    /**
     * Carousel positions index this list, so it only grows between rebuilds, except when search
     * clears it for new names.
     */
    private final List<AlbumInfo> mCandidates = new ArrayList<AlbumInfo>();
    private AlbumCarouselAdapter mAdapter;
    private String mSearchedAlbumName;
    private String mSearchedArtist;

    public AlbumUpdateDialog(Context context, AlbumArtPicker picker, AlbumInfo album,
            Listener listener) {
        super(context);
        mPicker = picker;
        mAlbum = album;
        mListener = listener;

        setTitle(R.string.search_album_art);
        setContentView(R.layout.dlg_album_update);

        Bitmap art = BitmapUtils.decode(context, album.albumArt, ART_SIZE, ART_SIZE, 0, 0f, true);
        if (art == null) {
            art = BitmapUtils.loadResource(context, R.drawable.def_album_large);
        }
        ((ImageView) findViewById(R.id.album_art)).setImageBitmap(art);

        mAlbumNameEdit = (EditText) findViewById(R.id.album_name_edit_text);
        mAlbumNameEdit.setText(album.title);
        mArtistNameEdit = (EditText) findViewById(R.id.artist_name_edit_text);
        mArtistNameEdit.setText(album.artist);

        mGallery = (Carousel) findViewById(R.id.album_art_gallery);

        findViewById(R.id.dlg_album_update_search).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search();
            }
        });

        View okButton = findViewById(R.id.dlg_album_update_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setSelectedArt();
            }
        });

        // The restore button exists only when the store reports that a reset is possible; it is
        // added to the OK button's container.
        if (MusicStoreManager.canResetAlbumArt(context.getContentResolver(), album.id)) {
            Button restore = new Button(context);
            restore.setText(R.string.restore_albumart);
            restore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The listener hears of the reset only when it succeeded; the dialog closes
                    // either way.
                    if (MusicStoreManager.resetAlbumArt(getContext(), mAlbum.id)) {
                        mListener.onAlbumArtChanged(mAlbum.id);
                    }
                    dismiss();
                }
            });
            ((ViewGroup) okButton.getParent()).addView(restore);
        }
    }

    /**
     * The first search starts the picker; a later one asks it for the next page, which starts over
     * when the names were changed. The picker then writes over the earlier candidates' files, so
     * they are dropped.
     */
    private void search() {
        String albumName = mAlbumNameEdit.getText().toString();
        String artist = mArtistNameEdit.getText().toString();
        // Both names are required; if either is empty, the picker is not touched.
        if (albumName.length() == 0 || artist.length() == 0) {
            Toast.makeText(getContext(), R.string.error_empty_album_or_artist_name,
                    Toast.LENGTH_LONG).show();
        } else if (mSearchedAlbumName == null) {
            mSearchedAlbumName = albumName;
            mSearchedArtist = artist;
            // The result count is read from resources and given only to start; loadNextPage takes
            // none.
            int count = getContext().getResources().getInteger(R.integer.album_art_search_count);
            mPicker.start(mAlbum.id, albumName, artist, count, this);
        } else {
            // Example: after a search for North by Ann, changing the album field to South clears
            // the candidates and records South, so the next page is fetched for the new names.
            if (!albumName.equals(mSearchedAlbumName) || !artist.equals(mSearchedArtist)) {
                mCandidates.clear();
                mSearchedAlbumName = albumName;
                mSearchedArtist = artist;
            }
            mPicker.loadNextPage(albumName, artist);
        }
    }

    @Override
    public void onAlbumArtDownloaded(long albumId, String filename) {
        // Each candidate is a copy of the album with the downloaded file as its art, so the
        // carousel adapter draws it like any album.
        mCandidates.add(new AlbumInfo(mAlbum.id, mAlbum.songCount, mAlbum.title, mAlbum.artist,
                filename, mAlbum.year));
        // The user's place is read before the adapter is replaced and set again afterwards if it
        // is still in range; position 0 is not set again.
        int selected = mGallery.getSelectedItemPosition();
        if (mAdapter != null) {
            mAdapter.release(false);
        }
        mAdapter = new AlbumCarouselAdapter(getContext(),
                mCandidates.toArray(new AlbumInfo[mCandidates.size()]));
        mGallery.setAdapter(mAdapter);
        if (selected > 0 && selected < mCandidates.size()) {
            mGallery.setSelection(selected);
        }
    }

    /**
     * Copies the chosen file out of the picker's cache, so the next search cannot overwrite it.
     */
    private void setSelectedArt() {
        int pos = mGallery.getSelectedItemPosition();
        // A negative or out-of-range position changes nothing, and the dialog still closes.
        if (pos >= 0 && pos < mCandidates.size()) {
            File file = Utils.getAvailableAlbumArtFileName(mAlbum.id);
            // The store is updated only if the copy succeeded; when either step fails, the target
            // file is deleted so that no partial or unused copy stays behind.
            if (copy(new File(mCandidates.get(pos).albumArt), file)
                    && MusicStoreManager.updateAlbumArt(getContext(), mAlbum.id, file.getPath())) {
                mListener.onAlbumArtChanged(mAlbum.id);
            } else {
                file.delete();
            }
        }
        dismiss();
    }

    /**
     * Copies in 8 KB chunks. The nested finally blocks close the output before the input, and
     * still close the input when the output cannot be opened. Any IOException, whether from
     * opening, reading, writing or closing, is logged and reported as false.
     */
    private static boolean copy(File from, File to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = new FileInputStream(from);
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onStop() {
        // The picker is stopped and the adapter released whenever the dialog stops, whether by OK,
        // restore or cancel.
        mPicker.stop();
        if (mAdapter != null) {
            mAdapter.release(false);
        }
        super.onStop();
    }
}
