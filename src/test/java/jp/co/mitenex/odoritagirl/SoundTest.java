package jp.co.mitenex.odoritagirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.mitenex.odoritagirl.libs.MusicPlayer;
import jp.co.mitenex.odoritagirl.sound.IdableMusicPlayer;
import jp.co.mitenex.odoritagirl.sound.IdableSEPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.Host;

/** BGM, BGM mute and sound effects. */
public class SoundTest extends AppTest {
    private static final String BGM = "sounds/bgm/bgm01.ogg";

    /**
     * A null URL opens nothing and only observes. In both cases it pumps 20 ms so the command has
     * been handled before the BGM players are listed.
     */
    private List<String> bgm(String url) {
        if (url != null) host.open(url);
        host.pump(20);
        return host.players("mMusicPlayer");
    }

    private static List<String> one(String state) {
        return Collections.singletonList(BGM + " id 1: " + state);
    }

    /**
     * A begin sent during the splash stays PAUSED and starts within 2 s after the splash is gone.
     * loop_count=-1 loops, and rewind leaves the music started. Leaving pauses and returning
     * resumes. end removes the player, and loop_count=0 gives a player that does not loop.
     */
    @Test
    public void bgmIsHeldDuringSplashThenFollowsThePageAndTheActivity() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        assertEquals(one("PAUSED looping"), bgm("odori-sound://begin_bgm?file=bgm01&id=1&loop_count=-1"));
        assertTrue(host.waitForEvent("splash gone", 4000));
        assertTrue(host.waitFor(() -> host.players("mMusicPlayer").equals(one("STARTED looping")), 2000));
        assertEquals(one("PAUSED looping"), bgm("odori-sound://pause_bgm?file=bgm01&id=1"));
        assertEquals(one("STARTED looping"), bgm("odori-sound://resume_bgm?file=bgm01&id=1"));
        assertEquals(one("STARTED looping"), bgm("odori-sound://rewind_bgm?file=bgm01&id=1"));
        assertEquals(one("PAUSED looping"), bgm("odori-sound://pause_all_bgm"));
        assertEquals(one("STARTED looping"), bgm("odori-sound://resume_all_bgm"));
        host.leave();
        assertEquals(one("PAUSED looping"), bgm(null));
        host.comeBack();
        assertEquals(one("STARTED looping"), bgm(null));
        assertEquals(Collections.emptyList(), bgm("odori-sound://end_bgm?file=bgm01&id=1"));
        assertEquals(one("STARTED"), bgm("odori-sound://begin_bgm?file=bgm01&id=1&loop_count=0"));
        assertEquals(Collections.emptyList(), bgm("odori-sound://end_all_bgm"));
    }

    @Test
    public void muteIsStoredKeptOverRestartAndReported() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        // Waits out the splash plus 600 ms so that a paused state seen later comes from the mute
        // setting, not from music held during the splash.
        host.waitForEvent("splash gone", 4000);
        host.pump(600);
        bgm("odori-sound://begin_bgm?file=bgm01&id=1");
        assertEquals(one("PAUSED looping"), bgm("odori-sound-setting://mute_bgm?mute=1"));
        assertTrue(host.activity.getSharedPreferences(host.activity._userDataKey, Context.MODE_PRIVATE).getBoolean("isMuteBGM", false));
        host.restart();
        host.waitForEvent("splash gone", 4000);
        host.pump(600);
        // The stored mute preference survives the restart, so a new begin stays paused. Reload
        // reports the current mute flag to the page as '1' and, after unmuting, '0'.
        assertEquals(one("PAUSED looping"), bgm("odori-sound://begin_bgm?file=bgm01&id=1"));
        bgm("odori-sound-setting://reload");
        assertTrue(host.events.contains("jsCall: MaruGlobal.reloadBGM('1');"));
        assertEquals(one("STARTED looping"), bgm("odori-sound-setting://mute_bgm?mute=0"));
        bgm("odori-sound-setting://reload");
        assertTrue(host.events.contains("jsCall: MaruGlobal.reloadBGM('0');"));
    }

    /**
     * host.effects prints the effects map, keyed by file path and then by id. Pause and resume
     * commands leave the map unchanged, end_se removes only id 2, and loading a new page empties
     * the map.
     */
    @Test
    public void effectsPlayOnTheWorkerByFileAndIdAndAreUnloadedByANewPage() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        host.open("odori-sound://begin_se?file=se01&id=2");
        // Effects are played on a worker, so the test polls with waitFor instead of asserting at
        // once.
        assertTrue(host.waitFor(() -> host.effects().equals("{sounds/se/se01.ogg={2=1}}"), 2000));
        host.open("odori-sound://begin_se?file=se01&id=3");
        assertTrue(host.waitFor(() -> host.effects().equals("{sounds/se/se01.ogg={2=1, 3=1}}"), 2000));
        for (String command : new String[] {"pause_se", "resume_se", "pause_all_se", "resume_all_se"}) {
            host.open("odori-sound://" + command + "?file=se01&id=2");
        }
        host.open("odori-sound://end_se?file=se01&id=2");
        assertEquals("{sounds/se/se01.ogg={3=1}}", host.effects());
        host.open("http://127.0.0.1:8400/next");
        host.pump(50);
        assertEquals("{}", host.effects());
    }

    @Test
    public void musicPlayerPlaysLoopCountExtraTimes() throws Exception {
        // Media info with a 1000 ms duration lets the shadow player prepare, so playback can reach
        // STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MusicPlayer player = new MusicPlayer(RuntimeEnvironment.getApplication());
        // A loop count of 2 does not set looping. Instead the music plays 1 + 2 = 3 times: it
        // restarts after the first two completions and stays PLAYBACK_COMPLETED after the third. A
        // loop count of -1 then sets looping on the same MediaPlayer.
        player.playBackgroundMusic(BGM, 2);
        MediaPlayer mp = (MediaPlayer) Host.read(player, "mBackgroundMediaPlayer");
        assertFalse(mp.isLooping());
        for (int i = 0; i < 3; i++) {
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
            shadowOf(mp).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
            shadowOf(mp).invokeCompletionListener();
        }
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(mp).getState());
        player.playBackgroundMusic(BGM, -1);
        assertTrue(mp.isLooping());
    }

    @Test
    public void musicPlayerClosesTheFileAndReleasesThePlayerOfAFailedLoad() throws Exception {
        List<MediaPlayer> created = new java.util.ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> created.add(mp));
        // A null media info makes each load fail. The first call uses a one-byte cache file that
        // exists, and the second uses an asset path that does not.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        File rejected = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rejected.ogg");
        java.nio.file.Files.write(rejected.toPath(), new byte[] {1});
        MusicPlayer player = new MusicPlayer(RuntimeEnvironment.getApplication());
        player.playBackgroundMusic(rejected.getPath(), 0);
        player.playBackgroundMusic("sounds/bgm/none.ogg", 0);
        // No open descriptor in /proc/self/fd may point at the rejected file after its load has
        // failed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("the file is closed", rejected.getCanonicalPath(), fd.getCanonicalPath());
        }
        // One player is created per call, and both must be released (END) after their loads fail.
        assertEquals(2, created.size());
        for (MediaPlayer mp : created) assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void idableMusicPlayerKeepsOneStrongPlayerAndReleasesUnusedOnes() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IdableMusicPlayer players = new IdableMusicPlayer(RuntimeEnvironment.getApplication());
        players.playBackgroundMusic(BGM, 1, -1, false);
        players.playBackgroundMusic(BGM, 2, -1, false);
        // ids is the same map object the player keeps for this path, so removals made later show
        // up in it.
        java.util.Map<?, ?> ids = (java.util.Map<?, ?>) ((java.util.Map<?, ?>) Host.read(players, "mPathIdentifiedPlayerMap")).get(BGM);
        // For one path, only the most recently played id keeps a strong MusicPlayer, and the
        // earlier id is held through a SoftReference.
        assertTrue(ids.get(1) instanceof java.lang.ref.SoftReference);
        assertTrue(ids.get(2) instanceof MusicPlayer);
        players.pauseBackgroundMusic(BGM, 1);
        players.releaseUnusedMusics();
        // Once id 1 is paused, releaseUnusedMusics drops it and only id 2 remains.
        assertEquals(Collections.singleton(2), ids.keySet());
        players.stopAllBackgroundMusic();
        assertFalse(players.isAnyBackgroundMusicPlaying());
    }

    @Test
    public void idableSEPlayerStopsTheEarlierStreamOfTheSameFileAndId() throws Exception {
        // Playing the same file with the same id again stops the earlier stream, so the stream
        // list keeps one entry. A new id adds an entry, giving the two recorded stream IDs 1 and
        // 1.
        IdableSEPlayer player = new IdableSEPlayer(RuntimeEnvironment.getApplication(), 4);
        player.playEffect("sounds/se/se01.ogg", 1);
        player.playEffect("sounds/se/se01.ogg", 1);
        assertEquals(Arrays.asList(1), Host.read(player, "mStreamIDs"));
        player.playEffect("sounds/se/se01.ogg", 2);
        assertEquals(Arrays.asList(1, 1), Host.read(player, "mStreamIDs"));
    }
}
