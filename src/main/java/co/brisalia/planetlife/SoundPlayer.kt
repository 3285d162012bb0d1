/*
 * Plays named audio assets through one cached, prepared MediaPlayer per name, each loaded from
 * Game/audio/<name>.mp3. A name's type is recorded only when play is called while that type is
 * enabled, and the bulk pause, stop and start calls act only on names recorded with the matching
 * type. Turning sounds off rewinds them; turning music off pauses it, and turning it back on
 * resumes every recorded music track.
 */
package co.brisalia.planetlife

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import java.io.IOException

class SoundPlayer(private val context: Context) {
    enum class Type {
        Sound,
        Music
    }

    private val players = HashMap<String, MediaPlayer>()

    private val types = HashMap<String, Type>()

    private var soundsEnabled = true

    private var musicEnabled = true

    fun typeEnabled(type: Type): Boolean {
        return when (type) {
            Type.Sound -> soundsEnabled
            Type.Music -> musicEnabled
        }
    }

    /**
     * Returns null when the asset cannot be opened; otherwise the player is prepared synchronously
     * and kept for all later calls with that name.
     */
    private fun getPlayer(name: String): MediaPlayer? {
        val cachedPlayer = players[name]

        if (cachedPlayer != null) {
            return cachedPlayer
        }
        var afd: AssetFileDescriptor

        try {
            afd = context.assets.openFd("Game/audio/$name.mp3")
        } catch (e: IOException) {
            return null
        }

        val player = MediaPlayer()

        player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        afd.close()

        player.prepare()

        players[name] = player

        return player
    }

    fun setEnabled(type: Type, enabled: Boolean) {
        when (type) {
            Type.Sound -> {
                soundsEnabled = enabled

                if (!enabled) {
                    stopAll(Type.Sound)
                }
            }
            Type.Music -> {
                musicEnabled = enabled

                if (enabled) {
                    startAll(Type.Music)
                } else {
                    pauseAll(Type.Music)
                }
            }
        }
    }

    /**
     * Returns before recording the type when disabled, so a track first requested while music was
     * off is not resumed when music is enabled again; a missing asset still gets its type
     * recorded.
     */
    fun play(name: String, type: Type) {
        if (!typeEnabled(type)) {
            return
        }

        val player = getPlayer(name)

        if (player != null) {
            player.start()
        }

        types[name] = type

        if (type == Type.Music) {
            getPlayer(name)?.isLooping = true
        }
    }

    fun prepare(name: String) {
        getPlayer(name)
    }

    fun stop(name: String) {
        val player = getPlayer(name)

        if (player != null) {
            player.pause()
        }
    }

    /**
     * Pausing then seeking to 0 makes the next play start from the beginning, unlike stop, which
     * keeps the position.
     */
    fun reset(name: String) {
        val player = getPlayer(name)

        if (player != null) {
            player.pause()
        }
        getPlayer(name)?.seekTo(0)
    }

    fun pauseAll(type: Type) {
        forEachOfType(type) { _, player ->
            player.pause()
        }
    }

    fun stopAll(type: Type) {
        forEachOfType(type) { _, player ->
            player.pause()
            player.seekTo(0)
        }
    }

    fun startAll(type: Type) {
        forEachOfType(type) { _, player ->
            player.start()
        }
    }

    private fun forEachOfType(type: Type, action: (key: String, value: MediaPlayer) -> Unit) {
        for ((name, player) in players) {
            if (types[name] != type) {
                continue
            }

            action(name, player)
        }
    }
}
