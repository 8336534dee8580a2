/*
 * Claims the headset media buttons by keeping its own MediaSessionCompat active while it plays a
 * raw silence resource. Presses are then turned into user-chosen actions sent to another player's
 * controller. ControllersHandler supplies that controller and, on each session change, triggers
 * getKeyEventControl, which restarts the silence playback. KeyEventHandler times presses: a second
 * ACTION_DOWN within 700 ms runs the quad action, while a lone press runs the double action once
 * 700 ms have passed. close releases the session and player, unregisters the sessions listener,
 * and blocks any later rebuild through isClosed.
 */
package ru.norrimex.podscontrol.core.key.event;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.R;
import ru.norrimex.podscontrol.core.Settings;
import ru.norrimex.podscontrol.core.util.Logger;
import ru.norrimex.podscontrol.struct.Action;

public class KeyEventManager implements AutoCloseable {
    private MediaSessionCompat session;
    private MediaPlayer player;

    private ControllersHandler controllersHandler;
    private KeyEventHandler handler;

    /**
     * getKeyEventControl checks this flag, so a session-change callback arriving after close
     * cannot rebuild the session.
     */
    private boolean isClosed = false;

    public KeyEventManager() {
        setupSession();

        // Both the session and the handler exist before getKeyEventControl starts playback, which
        // is what makes button events start arriving.
        controllersHandler = new ControllersHandler(new Listener());
        handler = new KeyEventHandler();

        getKeyEventControl();
    }

    @Override
    public void close() {
        // The flag is set before anything is released, so a later getKeyEventControl returns
        // instead of creating a new session.
        isClosed = true;

        if (session != null) {
            session.release();
            session = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Unregisters the active-sessions listener.
        controllersHandler.close();
    }

    public void setUserAction(Action action, boolean doubleClick) {
        Logger.log("Действие поменялось на " + action.toString() + ". Двойное действие? " + doubleClick);

        // Takes effect on the next press. true replaces the action run for a lone press, and false
        // replaces the one run for two quick presses.
        if (doubleClick)
            handler.doubleAction = action;
        else
            handler.quadAction = action;
    }

    private void setupSession() {
        session = new MediaSessionCompat(App.getInstance(), "Service.KeyEventManager");
        session.setCallback(new ButtonsCallback());
        // These flags ask for media button and transport control callbacks through
        // ButtonsCallback.
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setActive(true);
        session.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        // The published state advances from connecting, to buffering after prepare, to playing in
        // onPrepared, and to paused on completion.
        session.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_CONNECTING));
        // No media button receiver is registered, so button events reach this session only through
        // its callback.
        session.setMediaButtonReceiver(null);
    }

    /**
     * Этот метод необходим для назначения сессии,
     * чтобы получать доступ к кнопкам управления плеером,
     * а также узнавать текущий плеер (сессию).
     * Для назначения текущей сессии необходимо быть плеером и иметь доступ к аудиопотоку.
     */
    private void getKeyEventControl() {
        // This runs again on every session change, and each time it releases the previous player
        // and creates a new one over the raw silence resource. Playing audio is what lets this
        // session claim the media buttons.
        synchronized (this) {
            if (isClosed)
                return;

            if (session == null)
                setupSession();
        }

        try {
            if (player != null)
                player.release();
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().
                    setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).
                    setLegacyStreamType(AudioManager.STREAM_MUSIC).
                    build());
            // The descriptor may be closed as soon as setDataSource returns, and
            // try-with-resources does exactly that.
            try (AssetFileDescriptor afd = App.getInstance().getResources().openRawResourceFd(R.raw.silence)) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            // prepare is synchronous, so a failure here lands in the catch below.
            player.prepare();

            session.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_BUFFERING));

            player.setOnPreparedListener(new OnPreparedListenerImpl());
            player.setOnCompletionListener(new OnCompletionListenerImpl());
        } catch (Throwable e) {
            Logger.log("Не удалось проиграть музыку, " + e);
        }
    }

    private PlaybackStateCompat buildPlaybackState(int state) {
        return new PlaybackStateCompat.Builder().
                setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_FAST_FORWARD
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP).
                setState(state, 0, 1.0f).
                build();
    }

    class Listener {
        void onSessionChanged() {
            // Called by ControllersHandler after each session change, so this session reclaims
            // button control.
            getKeyEventControl();
        }
    }

    class OnPreparedListenerImpl implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.log("OnPrepared!");
            // session is null after close, so callbacks arriving after close neither start
            // playback nor publish state.
            if (session != null) {
                mp.start();
                session.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_PLAYING));
            }
        }
    }

    class OnCompletionListenerImpl implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.log("OnCompletion!");

            if (session != null) {
                mp.reset();
                mp.release();
                session.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_PAUSED));
            }
        }
    }

    class ButtonsCallback extends MediaSessionCompat.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // The extra may be missing, and process treats a null event as unhandled.
            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Returns false when there is no event or no current controller, which reports the
            // button as not handled.
            return handler.process(keyEvent, controllersHandler.getCurrentController());
        }
    }

    /**
     * Должен срабатывать при нажатии наушника
     * Поскольку сессия у нас всегда активна, то событие будет срабатывать на любое нажатие
     */
    private class KeyEventHandler {
        /**
         * Initial actions are read from Settings when the handler is built. Later changes arrive
         * through setUserAction.
         */
        private Action doubleAction = Settings.getUserAction(true), quadAction = Settings.getUserAction(false);
        private boolean wasFirstTap = false;

        private synchronized boolean process(KeyEvent event, MediaController mediaController) {
            if (event == null || mediaController == null) {
                Logger.log("Кнопка нажата, но действие не обработалось: " + event);
                return false;
            }

            Logger.log("Получена команда: " + event);

            // Only ACTION_DOWN is counted. Other actions, such as ACTION_UP, return true without
            // any effect.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Suppose presses land at 0 ms and 400 ms. The second press clears the flag and
                // runs the quad action, and the timer thread finds the flag false at 700 ms and
                // does nothing. With a single press, the thread finds the flag still true at 700
                // ms, clears it and runs doubleAction.
                if (wasFirstTap) {
                    wasFirstTap = false;
                    doUserQuadAction(mediaController);
                } else {
                    wasFirstTap = true;

                    // Each first press starts its own timer thread.
                    new Thread(() -> {
                        SystemClock.sleep(700);

                        // Locks the same monitor as the synchronized process, so the timer and a
                        // second press cannot both act on one tap.
                        synchronized (KeyEventHandler.this) {
                            if (wasFirstTap) {
                                wasFirstTap = false;
                                doUserAction(mediaController);
                            }
                        }
                    }).start();
                }
            }

            return true;
        }

        private void doUserAction(MediaController mediaController) {
            Logger.log("Сработало Двойное нажатие");

            // Action.None means the user chose no action, so nothing is dispatched.
            if (!doubleAction.equals(Action.None))
                doAction(doubleAction.getCode(), mediaController);
        }

        private void doUserQuadAction(MediaController mediaController) {
            Logger.log("Сработало Четверное нажатие");

            if (!quadAction.equals(Action.None))
                doAction(quadAction.getCode(), mediaController);
        }

        private void doAction(int keyCode, MediaController mediaController) {
            // The Action's code is used directly as the key code. A down event and then an up
            // event are sent to the chosen player's controller.
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }
}
