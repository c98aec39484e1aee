/*
 * Loads a beep sound from a raw resource into a MediaPlayer once, at construction, and replays it
 * on demand. The player is prepared up front at a tenth of full volume and rewound after each
 * playback. It is left null if loading fails, and then playBeep does nothing.
 */
package com.teltaria.engine.widget.barcode2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import app.res.LayoutResources;

import java.io.IOException;

public class BeepPlayer {


    private boolean soundEnabled = true;
    private boolean feedbackEnabled = true;

    private MediaPlayer player;



    public BeepPlayer(Context context) {

        if ( player == null )
            player = createPlayer(context);

    }


    private static MediaPlayer createPlayer(Context context) {

        // Creates the player for the beep sound

        MediaPlayer p = new MediaPlayer( );

        p.setAudioStreamType( AudioManager.STREAM_MUSIC );
        // Rewinding on completion lets the next start() replay the sound from the beginning
        // without preparing it again.
        p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion( MediaPlayer m ) {
                m.seekTo( 0 );
            }

        });

        AssetFileDescriptor descriptor = context.getResources().openRawResourceFd( LayoutResources.beepSound);

        try
        {
            p.setDataSource( descriptor.getFileDescriptor( ), descriptor.getStartOffset( ),
            descriptor.getLength( ) );
            descriptor.close();


            p.setVolume(0.1f, 0.1f);


            p.prepare( );
        } catch ( IOException e )
        {
            // On a read or prepare failure the method returns null; playBeep checks for null, so
            // the beep is silently skipped.
            p = null;
        }

        return p;

    }



    /* non-private */ void playBeep() {
        if (this.soundEnabled && this.player != null) {
            this.player.start();
        }
    }

}
